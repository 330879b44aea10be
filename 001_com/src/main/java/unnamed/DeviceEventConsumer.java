package unnamed;

import java.util.function.Consumer;

/**
 * Callback with fixed arguments: id 0 calls onDeviceRegistered, and every other id calls
 * onDeviceUpdated. The argument must be a DeviceCallback or the cast throws.
 */
public final class DeviceEventConsumer implements Consumer {
    public final int id;
    public final String firstArg;
    public final String secondArg;

    public DeviceEventConsumer(String str, String str2, int i) {
        this.id = i;
        this.firstArg = str;
        this.secondArg = str2;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.id) {
            case 0:
                ((DeviceCallback) obj).onDeviceRegistered(this.firstArg, this.secondArg);
                break;
            case 1:
                ((DeviceCallback) obj).onDeviceUpdated(this.firstArg, this.secondArg);
                break;
            default:
                ((DeviceCallback) obj).onDeviceUpdated(this.firstArg, this.secondArg);
                break;
        }
    }
}
