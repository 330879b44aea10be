/*
 * Relays a BLE scan result to a manager chosen by type: 0 casts target to MLinkBleManager and
 * calls handleScanResult, and any other value casts it to UniBleManager and calls onScanResult.
 */
package com.hihonor.hwddmp.discover;

import android.bluetooth.le.ScanResult;

public final class BleScanResultRelay implements UniBleScanTask {
    public final int type;

    public final Object target;

    public BleScanResultRelay(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onScanResult(int i, ScanResult scanResult) {
        switch (this.type) {
            case 0:
                MLinkBleManager.handleScanResult((MLinkBleManager) this.target, i, scanResult);
                return;
            default:
                UniBleManager.onScanResult((UniBleManager) this.target, i, scanResult);
                return;
        }
    }
}
