/*
 * Bound service whose only job is to return a LocalStub, through which ConnectLogStub reaches this
 * service as its Context.
 */
package com.hihonor.clouddevicemanager.sharelogs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

public class IConnectLogService extends Service {
    private static final String TAG = "IConnectLogService";

    private LocalStub binder = new LocalStub();

    final IConnectLogService owner = this;

    @Nullable
    @Override
    public final IBinder onBind(Intent intent) {
        Log.i(TAG, "Service onbind");
        return binder;
    }

    /**
     * As an inner class, the stub can return the outer service instance.
     */
    final class LocalStub extends ConnectLogStub {
        IConnectLogService getService() {
            return IConnectLogService.this;
        }
    }
}
