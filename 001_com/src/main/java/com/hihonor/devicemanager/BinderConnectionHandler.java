/*
 * Handles the remote service's binder connecting and disconnecting for one DeviceManager2, passing
 * the real work to runExclusive on that manager. On connect, a non-null binder goes to a
 * VersionExchanger together with the ready listener. On disconnect, the listener is cleared first
 * and then a mode 0 ModeRunnable drops the service.
 */
package com.hihonor.devicemanager;

import android.os.IBinder;

import unnamed.CloudHelper;
import unnamed.DeviceManagerSdkLog;
import unnamed.RemoteServiceConnector;

final class BinderConnectionHandler implements RemoteServiceConnector.ConnectionCallback2 {
    final DeviceManager2.ServiceReadyListener callback;
    final DeviceManager2 manager;

    BinderConnectionHandler(DeviceManager2 manager, DeviceManager2.ServiceReadyListener callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void onDisconnected() {
        DeviceManager2 deviceManager = this.manager;
        // The listener is cleared here, outside runExclusive, so it is already detached before the
        // queued ModeRunnable clears the service.
        deviceManager.clientStub.setReadyListener(null);
        deviceManager.runExclusive(new ModeRunnable(0, this));
    }

    @Override
    public final void onConnected(IBinder iBinder) {
        DeviceManager2 deviceManager = this.manager;
        DeviceManagerSdkLog.info("DevMgr", "clientId is: " + CloudHelper.maskLongId(deviceManager.clientId));
        // A null binder is only logged and no VersionExchanger is queued, so the manager's service
        // field is left as it was.
        if (iBinder == null) {
            DeviceManagerSdkLog.error("DevMgr", "binder is null in onEstablished");
        } else {
            deviceManager.runExclusive(new VersionExchanger(this, iBinder, this.callback));
        }
    }
}
