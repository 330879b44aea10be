package com.hihonor.hwddmp.printer;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.annotation.Nullable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Hosts the printer service (PrinterServiceCore): print, scan and custom jobs on connected
 * printers, for the clients that bind it through PrinterManager.
 */
public class PrinterService extends Service {
    private PrinterServiceCore mServiceCore;

    /** The core's handler thread: it reads each print file there until the client has written it. */
    private HandlerThread mCoreThread;

    @Override
    public void onCreate() {
        super.onCreate();
        mCoreThread = new HandlerThread("PrinterServiceCore");
        mCoreThread.start();
        // the core takes the looper of the thread that constructs it
        FutureTask<PrinterServiceCore> core = new FutureTask<>(() -> new PrinterServiceCore(this));
        new Handler(mCoreThread.getLooper()).post(core);
        try {
            mServiceCore = core.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mServiceCore;
    }

    @Override
    public void onDestroy() {
        mServiceCore.onDestroy();
        mCoreThread.quitSafely();
        super.onDestroy();
    }
}
