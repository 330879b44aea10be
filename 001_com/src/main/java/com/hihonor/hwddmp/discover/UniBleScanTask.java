package com.hihonor.hwddmp.discover;

import android.bluetooth.le.ScanResult;

/**
 * Receives the BLE scan results that UniBleScanCallback gets from the system scanner.
 */
public interface UniBleScanTask {
    /**
     * @param callbackType callback type of the scan result
     * @param result the scan result
     */
    void onScanResult(int callbackType, ScanResult result);
}
