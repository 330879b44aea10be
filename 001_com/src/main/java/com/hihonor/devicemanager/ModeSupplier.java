/*
 * Binds a DeviceManager2 and a mode into a RemoteCall; the mode is fixed at construction and
 * tested on each get(). Every mode other than 0, negative ones included, falls through to the
 * version query, and both results come back typed as Object.
 */
package com.hihonor.devicemanager;

import android.os.RemoteException;

public final class ModeSupplier implements DeviceManager2.RemoteCall<Object> {
    public final DeviceManager2 manager;
    public final int mode;

    public ModeSupplier(DeviceManager2 manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    // Mode 0 queries the connection state, any other mode the service version.
    @Override
    public final Object get() throws RemoteException, DeviceException {
        switch (this.mode) {
            case 0:
                return DeviceManager2.isConnected(this.manager);
            default:
                return DeviceManager2.getServiceVersion(this.manager);
        }
    }
}
