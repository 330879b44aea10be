package com.hihonor.hwddmp.servicebus.superbroadcast;

import android.bluetooth.le.ScanSettings;

/**
 * Maps the vendor's extra BLE scan modes onto the platform's modes.
 */
public final class BleSuperBroadcastHwScanMode {
    private BleSuperBroadcastHwScanMode() {
    }

    /**
     * Modes above low latency become low latency, modes below opportunistic become low power.
     */
    public static int convertScanMode(int scanMode) {
        if (scanMode > ScanSettings.SCAN_MODE_LOW_LATENCY) {
            return ScanSettings.SCAN_MODE_LOW_LATENCY;
        }
        if (scanMode < ScanSettings.SCAN_MODE_OPPORTUNISTIC) {
            return ScanSettings.SCAN_MODE_LOW_POWER;
        }
        return scanMode;
    }
}
