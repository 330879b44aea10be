package com.hihonor.devicemanager;

import android.os.RemoteException;

import com.hihonor.devicemanager.device.PropertyGetRequest;

import java.util.concurrent.atomic.AtomicReference;

public final class PropertyRequestTask implements DeviceManager2.RemoteAction {
    public final int mode;
    public final DeviceManager2 manager;
    public final Object argument;
    public final Object result;

    /**
     * argument is the request and result the result holder. For mode 0 they must be a PropertyGetRequest
     * and an AtomicReference, otherwise a String and a RegisterCallback, or run() throws
     * ClassCastException.
     */
    public PropertyRequestTask(DeviceManager2 manager, Object argument, Object result, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.argument = argument;
        this.result = result;
    }

    // Mode 0 reads a device property, any other mode unregisters a proxy.
    @Override
    public final void run() throws RemoteException, DeviceException {
        switch (this.mode) {
            case 0:
                DeviceManager2.getDeviceProperty(this.manager, (PropertyGetRequest) this.argument, (AtomicReference) this.result);
                return;
            default:
                DeviceManager2.unregisterProxyRequest(this.manager, (String) this.argument, (DeviceManager2.RegisterCallback) this.result);
                return;
        }
    }
}
