/*
 * Runnable that, when run, casts the stored item to DeviceListObserver and passes it to the
 * consumer; an item of any other type throws ClassCastException at run time.
 */
package unnamed;

import java.util.function.Consumer;

public final class ConsumerRunnable implements Runnable {
    public final Consumer consumer;
    public final Object item;

    public ConsumerRunnable(Consumer consumer, Object item) {
        this.consumer = consumer;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DeviceListObserver deviceListObserver = (DeviceListObserver) this.item;
        this.consumer.accept(deviceListObserver);
    }
}
