package com.hihonor.print.service.wrapper;

/**
 * Selector 0 calls the callback of ServiceBindCallback (DexResourceLoadManager's bind callback), 1 that of CloudResourceLoadManager,
 * and any other value runs a task on DexResourceLoadManager. The target type must fit the branch.
 */
public final class SingleArgSwitchRunnable implements Runnable {
    public final int selector;
    public final Object target;

    public SingleArgSwitchRunnable(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int selector = this.selector;
        Object target = this.target;
        switch (selector) {
            case 0:
                ServiceBindCallback.runOnServiceConnected((ServiceBindCallback) target);
                return;
            case 1:
                CloudResourceLoadManager.runPostedCallback((CloudResourceLoadManager) target);
                return;
            default:
                DexResourceLoadManager.runStartDownloadTaskReal((DexResourceLoadManager) target);
                return;
        }
    }
}
