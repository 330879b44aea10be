package com.hihonor.hwddmp.printer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

/**
 * Hosts the printer service (PrinterServiceCore): print, scan and custom jobs on connected
 * printers, for the clients that bind it through PrinterManager.
 */
public class PrinterService extends Service {
    private PrinterServiceCore mServiceCore;

    @Override
    public void onCreate() {
        super.onCreate();
        mServiceCore = new PrinterServiceCore(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mServiceCore;
    }

    @Override
    public void onDestroy() {
        mServiceCore.onDestroy();
        super.onDestroy();
    }
}
