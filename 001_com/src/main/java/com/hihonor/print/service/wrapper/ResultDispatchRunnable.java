package com.hihonor.print.service.wrapper;

import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.resourcemanage.DownloadInfo;
import com.hihonor.hwddmp.resourcemanage.ResourceState;

import java.util.function.Consumer;

/**
 * Selector 0 passes DownloadInfo to CloudResourceLoadManager, 1 passes a ResourceState to
 * ResourceNotifyCallback (DexResourceLoadManager's notifier). Any other value, 2 from NearbyPrinterWrapper, passes a DeviceInfo,
 * possibly null, to a Consumer. Mismatched types fail at the casts.
 */
public final class ResultDispatchRunnable implements Runnable {
    public final int selector;
    public final Object target;
    public final Object argument;

    public ResultDispatchRunnable(int selector, Object target, Object argument) {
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
                CloudResourceLoadManager.runOnState((CloudResourceLoadManager) target, (DownloadInfo) argument);
                return;
            case 1:
                ResourceNotifyCallback.runOnResult((ResourceNotifyCallback) target, (ResourceState) argument);
                return;
            default:
                NearbyPrinterWrapper.invokeAcceptDeviceInfo((Consumer) target, (DeviceInfo) argument);
                return;
        }
    }
}
