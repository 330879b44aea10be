/*
 * A lazily created, process-wide singleton whose power kit hooks are all empty. initPowerKit and
 * onDestroy do nothing, and IsUserSleeping always reports false, even though the last two declare
 * RemoteException.
 */
package com.hihonor.hwddmp.service;

import android.content.Context;
import android.os.RemoteException;

public class PowerKitManager {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to
     * threads that skip the synchronized block.
     */
    private static volatile PowerKitManager sSingleton = null;
    private static final String TAG = "PowerKitManager";

    /**
     * Get PowerKitManager singleton instance.
     */
    public static PowerKitManager getInstance() {
        if (sSingleton == null) {
            synchronized (PowerKitManager.class) {
                if (sSingleton == null) {
                    sSingleton = new PowerKitManager();
                }
            }
        }
        return sSingleton;
    }

    /**
     * Init power kit
     */
    public void initPowerKit(Context context, DeviceMonitorService.PowerKitInOutListener listener) {
    }

    /**
     * Deinit powerkit
     */
    void onDestroy() throws RemoteException {
    }

    /**
     * User is sleep
     */
    public boolean IsUserSleeping() throws RemoteException {
        return false;
    }
}
