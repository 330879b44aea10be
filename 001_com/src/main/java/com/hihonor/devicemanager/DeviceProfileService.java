/*
 * Base Android Service for subclasses that supply a profile handler. onCreate logs and calls
 * createProfileHandler once per service instance, and onBind returns null, so clients cannot bind
 * to the service.
 */
package com.hihonor.devicemanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.AbstractService;
import unnamed.DeviceManagerLog;

public abstract class DeviceProfileService extends Service {
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        DeviceManagerLog.info("DevProfileSer", "onCreate");
        createProfileHandler();
    }

    /**
     * onCreate ignores the returned handler, so a subclass must keep its own reference if it needs
     * one.
     */
    protected abstract AbstractService createProfileHandler();

    @Override
    public final void onDestroy() {
        super.onDestroy();
        DeviceManagerLog.info("DevProfileSer", "onDestroy");
    }
}
