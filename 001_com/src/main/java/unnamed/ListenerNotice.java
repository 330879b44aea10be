package unnamed;

import java.util.function.Consumer;

/**
 * Tells one DeviceListObserver that the device list changed.
 */
public final class ListenerNotice implements Consumer {
    @Override
    public final void accept(Object observer) {
        ((DeviceListObserver) observer).onDeviceListChanged();
    }
}
