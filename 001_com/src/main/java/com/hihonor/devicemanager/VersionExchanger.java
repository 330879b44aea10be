/*
 * Finishes setup once a binder has arrived. It wraps the binder as an IDeviceManager, stores it as
 * the manager's service, gives the client stub the ready listener and the manager's executor,
 * starts the stub, and then checks the service version. A DeviceException from the version check
 * is logged with its error code and not rethrown.
 */
package com.hihonor.devicemanager;

import android.os.IBinder;

import unnamed.IDeviceManager;
import unnamed.DeviceManagerSdkLog;

public final class VersionExchanger implements Runnable {
    public final DeviceManager2.ServiceReadyListener callback;
    public final IBinder binder;
    public final BinderConnectionHandler owner;

    public VersionExchanger(BinderConnectionHandler owner, IBinder binder, DeviceManager2.ServiceReadyListener callback) {
        this.owner = owner;
        this.binder = binder;
        this.callback = callback;
    }

    @Override
    public final void run() {
        BinderConnectionHandler binderConnectionHandler = this.owner;
        binderConnectionHandler.getClass();
        IDeviceManager service = IDeviceManager.DeviceManagerStub.asInterface(this.binder);
        DeviceManager2 deviceManager = binderConnectionHandler.manager;
        // Stored before start, which reads it back from deviceManager.service, so start receives
        // the newly wrapped service.
        deviceManager.service = service;
        deviceManager.clientStub.setReadyListener(this.callback);
        deviceManager.clientStub.setExecutor(deviceManager.executorService);
        deviceManager.clientStub.start(deviceManager.service);
        try {
            // Runs only after the stub has been started, so the version check happens with the
            // listener and executor already in place.
            deviceManager.checkServiceVersion();
        } catch (DeviceException e) {
            DeviceManagerSdkLog.error("DevMgr", "exchangeVersion failed: " + e.getErrorCode());
        }
    }
}
