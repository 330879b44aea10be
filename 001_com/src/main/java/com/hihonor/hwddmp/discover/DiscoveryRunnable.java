/*
 * Holds one discovery notification as a Runnable, so it can be posted to another thread and run
 * later. The type picks the call: 0 reports discovery started with target as a String, 1 reports a
 * lost DeviceInfo to a MopriaDiscovery listener, and any other value passes a found NsdServiceInfo
 * to MLinkMdnsDiscovery.notifyServiceFound.
 */
package com.hihonor.hwddmp.discover;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

public final class DiscoveryRunnable implements Runnable {
    public final int type;

    public final Object target;

    public final NsdManager.DiscoveryListener listener;

    public DiscoveryRunnable(NsdManager.DiscoveryListener listener, Object target, int type) {
        this.type = type;
        this.listener = listener;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                MLinkMdnsDiscovery.DiscoveryListener.notifyDiscoveryStarted(this.listener, (String) this.target);
                return;
            case 1:
                MopriaDiscovery.DiscoveryListener.notifyServiceLost((MopriaDiscovery.DiscoveryListener) this.listener, (DeviceInfo) this.target);
                return;
            default:
                MLinkMdnsDiscovery.notifyServiceFound(this.listener, (NsdServiceInfo) this.target);
                return;
        }
    }
}
