/*
 * Binds to HnPrintService as soon as it is constructed and exposes the bound instance through
 * getService, which stays null until the connection arrives. The constructor's callback runs once
 * the binder yields a non-null service, so callers can treat it as the signal that getService is
 * ready; destroy ends the binding.
 */
package com.hihonor.print.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.hihonor.print.util.HnPrintSdkLog;

/**
 * Print service provider
 *
 */
public class HnPrintServiceProvider implements ServiceConnection {
    private static final String TAG = "PrintServiceProvider";

    private final Context mContext;

    private final Runnable mCallback;

    private HnPrintService mService;

    /**
     * Set by the first destroy so that later calls skip a second unbindService.
     */
    private boolean mUnbound;

    public HnPrintServiceProvider(@NonNull Context context, @NonNull Runnable callback) {
        mContext = context;
        mCallback = callback;
        context.bindService(new Intent(context, HnPrintService.class), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds once, whether or not a service has connected. An unbind that the framework rejects
     * is logged instead of thrown.
     */
    public void destroy() {
        if (mUnbound) {
            return;
        }
        mUnbound = true;
        try {
            mContext.unbindService(this);
        } catch (IllegalArgumentException e) {
            HnPrintSdkLog.e(TAG, "unbind IllegalArgumentException " + e.getMessage());
        }
    }

    public HnPrintService getService() {
        return mService;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast assumes the binder is the service's local HnPrintManagerImpl object, which
        // holds only when the service runs in this process.
        HnPrintService.HnPrintManagerImpl printManagerImpl = (HnPrintService.HnPrintManagerImpl) service;
        HnPrintService printService = printManagerImpl.getService();
        mService = printService;
        if (printService != null) {
            mCallback.run();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only logs; mService keeps the last instance after a disconnect.
        HnPrintSdkLog.i(TAG, "onServiceDisconnected");
    }
}
