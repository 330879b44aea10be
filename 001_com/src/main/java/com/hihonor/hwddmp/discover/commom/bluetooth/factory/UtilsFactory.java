/*
 * Lazily creates and caches one ScanManager and one StatusManager for the whole process. Both
 * getters are synchronized on the class, so concurrent first calls still build a single instance.
 * Nothing here ever clears or replaces the cached instances.
 */
package com.hihonor.hwddmp.discover.commom.bluetooth.factory;

import com.hihonor.hwddmp.discover.commom.bluetooth.scan.ScanManager;
import com.hihonor.hwddmp.discover.commom.bluetooth.status.StatusManager;

/**
 * Hands out the process-wide Bluetooth scan and switch-status managers, created on first use.
 */
public final class UtilsFactory {
    private static ScanManager sScanManager;

    private static StatusManager sStatusManager;

    private UtilsFactory() {
    }

    public static synchronized ScanManager getScanManager() {
        if (sScanManager == null) {
            sScanManager = new ScanManager();
        }
        return sScanManager;
    }

    public static synchronized StatusManager getStatusManager() {
        if (sStatusManager == null) {
            sStatusManager = new StatusManager();
        }
        return sStatusManager;
    }
}
