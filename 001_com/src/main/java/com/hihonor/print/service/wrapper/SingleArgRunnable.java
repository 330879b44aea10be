package com.hihonor.print.service.wrapper;

/**
 * Selector 0 targets ServiceBindCallback (DexResourceLoadManager's bind callback), 1 targets CloudResourceLoadManager, and any other
 * value targets NearbyDiscoveryWrapper. The target must fit the branch or the cast throws.
 */
public final class SingleArgRunnable implements Runnable {
    public final int selector;
    public final Object target;

    public SingleArgRunnable(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int selector = this.selector;
        Object target = this.target;
        switch (selector) {
            case 0:
                ServiceBindCallback.runOnServiceDisconnected((ServiceBindCallback) target);
                return;
            case 1:
                CloudResourceLoadManager.runPostedTask((CloudResourceLoadManager) target);
                return;
            default:
                NearbyDiscoveryWrapper.invokeHandleDestroy((NearbyDiscoveryWrapper) target);
                return;
        }
    }
}
