/*
 * When run, tells the hub's readyListener that the service is ready, doing nothing if none is set.
 * The null check and the call are made under the hub's listenerLock, so they stay consistent with
 * code that changes the listener under that lock.
 */
package unnamed;

public final class ServiceReadyRunnable implements Runnable {
    public final DeviceObserverHub.ObserverStub notifier;

    public ServiceReadyRunnable(DeviceObserverHub.ObserverStub observerStub) {
        this.notifier = observerStub;
    }

    @Override
    public final void run() {
        DeviceObserverHub.ObserverStub observerStub = this.notifier;
        synchronized (observerStub.hub.listenerLock) {
            if (observerStub.hub.readyListener != null) {
                observerStub.hub.readyListener.onServiceReady();
            }
        }
    }
}
