package com.hihonor.hwddmp.ble;

import android.bluetooth.le.ScanSettings;

/**
 * The phone's own BLE scan modes beside the standard ones: a sleep mode that scans a short window
 * now and then, and a wake mode that scans at once. Where the platform takes no such mode, it is
 * converted to the nearest standard mode.
 */
public final class HwScanMode {
    /** Scans a short window after each long sleep. */
    public static final int SCAN_MODE_SLEEP = 1003;

    /** Scans at once, to wake a peer. */
    public static final int SCAN_MODE_WAKE = 1011;

    /** A window below this share of its period counts as a sleep scan. */
    private static final double SLEEP_DUTY_CYCLE = 0.1;

    private HwScanMode() {
    }

    /**
     * @return the standard mode nearest to the given one; standard modes stay as they are
     */
    public static int convertScanMode(int scanMode) {
        switch (scanMode) {
            case SCAN_MODE_WAKE:
                return ScanSettings.SCAN_MODE_LOW_LATENCY;
            case SCAN_MODE_SLEEP:
                return ScanSettings.SCAN_MODE_LOW_POWER;
            default:
                if (scanMode >= ScanSettings.SCAN_MODE_OPPORTUNISTIC
                    && scanMode <= ScanSettings.SCAN_MODE_LOW_LATENCY) {
                    return scanMode;
                }
                return ScanSettings.SCAN_MODE_BALANCED;
        }
    }

    /**
     * @return the sleep mode for a scan window that is short against its sleep interval, else the
     *     standard low-power mode
     */
    public static int getHwBleScanMode(int scanWindowMillis, int sleepIntervalMillis) {
        if (scanWindowMillis <= 0 || sleepIntervalMillis <= 0) {
            return ScanSettings.SCAN_MODE_LOW_POWER;
        }
        double duty = scanWindowMillis / (double) (scanWindowMillis + sleepIntervalMillis);
        return duty < SLEEP_DUTY_CYCLE ? SCAN_MODE_SLEEP : ScanSettings.SCAN_MODE_LOW_POWER;
    }
}
