/*
 * Binds one DeviceManager2 to both remote-call shapes: get() returns DeviceManager2.getLocalDevice
 * for it, and run() calls DeviceManager2.releaseResources on it. Neither method catches anything,
 * so RemoteException and DeviceException reach the caller.
 */
package com.hihonor.devicemanager;

import android.os.RemoteException;

public final class ManagerTask implements DeviceManager2.RemoteAction, DeviceManager2.RemoteCall<Object> {
    public final DeviceManager2 manager;

    public ManagerTask(DeviceManager2 manager) {
        this.manager = manager;
    }

    @Override
    public final Object get() throws RemoteException, DeviceException {
        return DeviceManager2.getLocalDevice(this.manager);
    }

    @Override
    public final void run() throws RemoteException, DeviceException {
        DeviceManager2.releaseResources(this.manager);
    }
}
