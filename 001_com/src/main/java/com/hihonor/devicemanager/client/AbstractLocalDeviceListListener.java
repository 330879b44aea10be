/*
 * Exposes a bound Service whose binder takes device-list-changed calls and hands each one to the
 * subclass hook notifyListChanged. The reason and filter strings are not passed on.
 */
package com.hihonor.devicemanager.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import unnamed.IDeviceListListener;

/**
 * 集成该接口可实现device list 的监听
 */
public abstract class AbstractLocalDeviceListListener extends Service {
    @Override
    public final IBinder onBind(Intent intent) {
        // Each bind returns a new Stub instance, and the class keeps no state shared between them.
        return new IDeviceListListener.Stub() {
            @Override
            public final void onDeviceListChanged(String reason, String filter) throws RemoteException {
                notifyListChanged();
            }
        };
    }

    protected abstract void notifyListChanged();
}
