package com.hihonor.print;

import android.content.Context;
import android.os.RemoteException;

import com.hihonor.android.powerkit.HiHonorPowerKit;
import com.hihonor.print.util.HnPrintSdkLog;

/**
 * Keeps the app running while print jobs run: between startKeepAlive and stopKeepAlive the phone's
 * power kit (HiHonorPowerKit) lets it use the CPU and the network in the background.
 */
public final class PowerKitManager {
    private static final String TAG = "PowerKitManager";
    private static final String RESOURCE_NAME = "HonorPrint:keepAlive";
    private static final long KEEP_ALIVE_RESOURCES = HiHonorPowerKit.RES_TYPE_CPU | HiHonorPowerKit.RES_TYPE_NETWORK;
    private static volatile PowerKitManager sInstance;

    private HiHonorPowerKit mPowerKit;

    private PowerKitManager() {
    }

    public static PowerKitManager getInstance() {
        if (sInstance == null) {
            synchronized (PowerKitManager.class) {
                if (sInstance == null) {
                    sInstance = new PowerKitManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Connects to the power kit; the first call wins.
     *
     * @param context any context of the app
     */
    public synchronized void init(Context context) {
        if (mPowerKit != null || context == null) {
            return;
        }
        mPowerKit = HiHonorPowerKit.getInstance(context.getApplicationContext(), null);
    }

    public synchronized void startKeepAlive() {
        if (mPowerKit == null) {
            HnPrintSdkLog.w(TAG, "startKeepAlive: not initialized");
            return;
        }
        try {
            mPowerKit.applyForResourceUse(RESOURCE_NAME, HiHonorPowerKit.EVENT_TYPE_EXIT, KEEP_ALIVE_RESOURCES,
                "print job");
        } catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "startKeepAlive failed: " + e.getMessage());
        }
    }

    public synchronized void stopKeepAlive() {
        if (mPowerKit == null) {
            return;
        }
        try {
            mPowerKit.unapplyForResourceUse(RESOURCE_NAME, HiHonorPowerKit.EVENT_TYPE_EXIT);
        } catch (RemoteException e) {
            HnPrintSdkLog.e(TAG, "stopKeepAlive failed: " + e.getMessage());
        }
    }
}
