/*
 * Holds one discovery callback and its Parcelable payload as a Runnable, so it can run later on
 * another thread. Type 0 passes a found DeviceInfo to a MopriaDiscovery listener, 1 passes a lost
 * NsdServiceInfo to MLinkMdnsDiscovery, and any other value hands a DeviceInfo and an
 * InnerDiscoveryCallback target to MopriaDiscovery.notifyDeviceFound.
 */
package com.hihonor.hwddmp.discover;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Parcelable;

public final class ParcelableRunnable implements Runnable {
    public final int type;

    public final Parcelable parcelable;

    public final Object target;

    public ParcelableRunnable(Object target, Parcelable parcelable, int type) {
        this.type = type;
        this.target = target;
        this.parcelable = parcelable;
    }

    @Override
    public final void run() {
        // target and parcelable must be of the classes cast for the chosen type, or run throws
        // ClassCastException.
        switch (this.type) {
            case 0:
                MopriaDiscovery.DiscoveryListener.notifyServiceFound((MopriaDiscovery.DiscoveryListener) this.target, (DeviceInfo) this.parcelable);
                return;
            case 1:
                MLinkMdnsDiscovery.notifyServiceLost((NsdManager.DiscoveryListener) this.target, (NsdServiceInfo) this.parcelable);
                return;
            default:
                MopriaDiscovery.notifyDeviceFound((InnerDiscoveryCallback) this.target, (DeviceInfo) this.parcelable);
                return;
        }
    }
}
