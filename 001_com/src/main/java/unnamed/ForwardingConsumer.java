/*
 * Adapts a Consumer callback: accept casts the received value to DeviceListObserver and passes it,
 * with the bound hub and consumer, to DeviceObserverHub.postDeviceListTask.
 */
package unnamed;

import java.util.function.Consumer;

public final class ForwardingConsumer implements Consumer {
    public final Object target;

    public final Object consumer;



    public ForwardingConsumer(Object target, ListenerNotice consumer) {

        this.target = target;

        this.consumer = consumer;

    }



    @Override
    public final void accept(Object result) {

        DeviceObserverHub.postDeviceListTask((DeviceObserverHub) this.target, (Consumer) this.consumer, (DeviceListObserver) result);

    }
}
