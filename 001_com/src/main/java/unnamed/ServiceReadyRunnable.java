package unnamed;

/**
 * Calls the listener held by the observer's outer object, if one is set.
 */
public final class ServiceReadyRunnable implements Runnable {
    public final ServiceConnector.ObserverStub notifier;

    public ServiceReadyRunnable(ServiceConnector.ObserverStub observerStub) {
        this.notifier = observerStub;
    }

    @Override
    public final void run() {
        ServiceConnector.ObserverStub observerStub = this.notifier;
        // The listener is read and invoked under listenerLock, so it cannot be swapped or cleared
        // mid-call.
        synchronized (observerStub.this$0.listenerLock) {
            if (observerStub.this$0.readyListener != null) {
                observerStub.this$0.readyListener.onServiceReady();
            }
        }
    }
}
