/*
 * A Consumer that takes a DeviceCallback observer and passes it, together with the stored hub and
 * the stored callback consumer, to DeviceObserverHub.postObserverTask.
 */
package unnamed;

import java.util.function.Consumer;

public final class DeviceCallbackForwarder implements Consumer {
    public final Object target;
    public final Object callback;

    public DeviceCallbackForwarder(Object target, Object callback) {
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final void accept(Object observer) {
        // The casts fail with ClassCastException when accept runs, not when the forwarder is
        // built.
        DeviceObserverHub.postObserverTask((DeviceObserverHub) this.target, (Consumer) this.callback, (DeviceCallback) observer);
    }
}
