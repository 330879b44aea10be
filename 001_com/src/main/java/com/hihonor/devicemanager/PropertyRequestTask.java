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
     * obj is the request and obj2 the result holder. For mode 0 they must be a PropertyGetRequest
     * and an AtomicReference, otherwise a String and a RegisterCallback, or run() throws
     * ClassCastException.
     */
    public PropertyRequestTask(DeviceManager2 manager, Object obj, Object obj2, int i) {
        this.mode = i;
        this.manager = manager;
        this.argument = obj;
        this.result = obj2;
    }

    // Mode 0 reads a device property, any other mode registers a proxy request.
    @Override
    public final void run() throws RemoteException, DeviceException {
        int i = this.mode;
        DeviceManager2 deviceManager2 = this.manager;
        Object obj = this.result;
        Object obj2 = this.argument;
        switch (i) {
            case 0:
                DeviceManager2.getDeviceProperty(deviceManager2, (PropertyGetRequest) obj2, (AtomicReference) obj);
                return;
            default:
                DeviceManager2.registerProxyRequest(deviceManager2, (String) obj2, (DeviceManager2.RegisterCallback) obj);
                return;
        }
    }
}
