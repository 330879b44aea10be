package com.hihonor.devicemanager;

import android.os.RemoteException;

public final class ModeSupplier implements DeviceManager2.RemoteCall<Object> {
    public final DeviceManager2 manager;
    public final int mode;

    /**
     * The result is returned as Object; the caller casts it to the type the chosen query produces.
     */
    public ModeSupplier(DeviceManager2 manager, int i) {
        this.mode = i;
        this.manager = manager;
    }

    // Mode 0 queries the connection state, any other mode the service version.
    @Override
    public final Object get() throws RemoteException, DeviceException {
        int i = this.mode;
        DeviceManager2 deviceManager2 = this.manager;
        switch (i) {
            case 0:
                return DeviceManager2.isConnected(deviceManager2);
            default:
                return DeviceManager2.getServiceVersion(deviceManager2);
        }
    }
}
