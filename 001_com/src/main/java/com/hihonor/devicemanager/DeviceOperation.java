/*
 * Binds one DeviceManager2 and an untyped argument to both remote-call shapes. get() casts the
 * argument to String and returns fetchUdid's result, while run() casts it to DeviceUpdateRequest
 * and calls setDeviceProperty.
 */
package com.hihonor.devicemanager;

import android.os.RemoteException;

import com.hihonor.devicemanager.device.DeviceUpdateRequest;

public final class DeviceOperation implements DeviceManager2.RemoteCall<Object>, DeviceManager2.RemoteAction {
    /**
     * Only the method whose cast matches this value's real type can be called; the other throws
     * ClassCastException.
     */
    public final Object argument;
    public final DeviceManager2 manager;

    public DeviceOperation(DeviceManager2 manager, Object argument) {
        this.manager = manager;
        this.argument = argument;
    }

    @Override
    public final Object get() throws RemoteException, DeviceException {
        return DeviceManager2.fetchUdid(this.manager, (String) this.argument);
    }

    @Override
    public final void run() throws RemoteException, DeviceException {
        DeviceManager2.setDeviceProperty(this.manager, (DeviceUpdateRequest) this.argument);
    }
}
