package com.hihonor.print.service.wrapper;

import com.hihonor.hwddmp.resourcemanage.DownloadInfo;

/**
 * Selector 0 passes DownloadInfo to ResourceNotifyCallback (DexResourceLoadManager's notifier). Any other value reports the load
 * result of a DexResourceLoadManager to the given LoadResultListener. Mismatched types fail at the
 * casts.
 */
public final class ResourceLoadRunnable implements Runnable {
    public final int selector;
    public final Object target;
    public final Object argument;

    public ResourceLoadRunnable(int selector, Object target, Object argument) {
        this.selector = selector;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int selector = this.selector;
        Object argument = this.argument;
        Object target = this.target;
        switch (selector) {
            case 0:
                ResourceNotifyCallback.runOnState((ResourceNotifyCallback) target, (DownloadInfo) argument);
                return;
            default:
                DexResourceLoadManager.runLoadDexResource((DexResourceLoadManager) target, (DexResourceLoadManager.LoadResultListener) argument);
                return;
        }
    }
}
