package unnamed;

import java.util.function.Consumer;

public final class ConsumerRunnable implements Runnable {
    public final Consumer consumer;
    public final Object item;

    public ConsumerRunnable(Consumer consumer, Object obj) {
        this.consumer = consumer;
        this.item = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The item must be a DeviceListObserver, or run throws ClassCastException.
        DeviceListObserver deviceListObserver = (DeviceListObserver) this.item;
        this.consumer.accept(deviceListObserver);
    }
}
