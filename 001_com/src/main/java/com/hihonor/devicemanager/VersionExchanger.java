package com.hihonor.devicemanager;

import android.os.IBinder;

import unnamed.IDeviceManager;
import unnamed.Logger2;

/**
 * Queued through runExclusive by BinderConnectionHandler once a non-null binder arrives.
 */
public final class VersionExchanger implements Runnable {
    public final DeviceManager2.ServiceReadyListener callback;
    public final IBinder binder;
    public final BinderConnectionHandler owner;

    public VersionExchanger(BinderConnectionHandler binderConnectionHandler, IBinder iBinder, DeviceManager2.ServiceReadyListener serviceReadyListener) {
        this.owner = binderConnectionHandler;
        this.binder = iBinder;
        this.callback = serviceReadyListener;
    }

    @Override
    public final void run() {
        BinderConnectionHandler binderConnectionHandler = this.owner;
        // Acts as a null check on owner before any manager state is changed.
        binderConnectionHandler.getClass();
        IDeviceManager asInterface = IDeviceManager.DeviceManagerStub.asInterface(this.binder);
        DeviceManager2 deviceManager2 = binderConnectionHandler.manager;
        deviceManager2.service = asInterface;
        // The listener and executor are set before the service, and all three before the version
        // check. A failed check is only logged, and the service stays installed.
        deviceManager2.clientStub.setReadyListener(this.callback);
        deviceManager2.clientStub.setExecutor(deviceManager2.executorService);
        deviceManager2.clientStub.start(deviceManager2.service);
        try {
            deviceManager2.checkServiceVersion();
        } catch (DeviceException e) {
            Logger2.error("DevMgr", "exchangeVersion failed: " + e.getErrorCode());
        }
    }
}
