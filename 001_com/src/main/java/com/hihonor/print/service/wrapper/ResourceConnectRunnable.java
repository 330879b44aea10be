package com.hihonor.print.service.wrapper;

import com.hihonor.hwddmp.discover.ConnectInfo;
import com.hihonor.hwddmp.resourcemanage.ResourceState;

/**
 * Selector 0 passes a ResourceState to a CloudResourceLoadManager target. Any other value
 * disconnects the ConnectInfo on a NearbyDeviceWrapper. Target and argument must fit the chosen
 * branch, or the casts throw ClassCastException.
 */
public final class ResourceConnectRunnable implements Runnable {
    public final int selector;
    public final Object target;
    public final Object argument;

    public ResourceConnectRunnable(int selector, Object target, Object argument) {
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
                CloudResourceLoadManager.runOnResult((CloudResourceLoadManager) target, (ResourceState) argument);
                return;
            default:
                NearbyDeviceWrapper.invokeDisconnectDevice((NearbyDeviceWrapper) target, (ConnectInfo) argument);
                return;
        }
    }
}
