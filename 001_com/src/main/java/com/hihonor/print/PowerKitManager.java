package com.hihonor.print;

import android.content.Context;
import android.os.PowerManager;

import com.hihonor.print.util.HnPrintSdkLog;

/**
 * Keeps the device awake while print jobs run: between startKeepAlive and stopKeepAlive a
 * partial wake lock is held.
 */
public final class PowerKitManager {
    private static final String TAG = "PowerKitManager";
    private static final String WAKE_LOCK_TAG = "HonorPrint:keepAlive";
    private static volatile PowerKitManager sInstance;

    private PowerManager.WakeLock mWakeLock;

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
     * Prepares the wake lock; the first call wins.
     *
     * @param context any context of the app
     */
    public synchronized void init(Context context) {
        if (mWakeLock != null || context == null) {
            return;
        }
        PowerManager powerManager = (PowerManager) context.getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
            mWakeLock.setReferenceCounted(false);
        }
    }

    public synchronized void startKeepAlive() {
        if (mWakeLock == null) {
            HnPrintSdkLog.w(TAG, "startKeepAlive: not initialized");
            return;
        }
        mWakeLock.acquire();
    }

    public synchronized void stopKeepAlive() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
