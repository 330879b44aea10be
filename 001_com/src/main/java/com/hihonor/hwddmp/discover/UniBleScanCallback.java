/*
 * Forwards each single scan result from the platform callback to the UniBleScanTask given at
 * construction, and drops results when that task is null. A scanning flag is kept under the
 * callback's own lock so that callers can set and read it.
 */
package com.hihonor.hwddmp.discover;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

class UniBleScanCallback extends ScanCallback {

    private static final String TAG = "UniBleScanCallback";

    private boolean mIsScanning = false;

    private UniBleScanTask mScanTask;

    UniBleScanCallback(UniBleScanTask scanTask) {
        mScanTask = scanTask;
    }

    synchronized boolean isScanning() {
        return mIsScanning;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        Log.i(TAG, "onScanResult");
        if (null == mScanTask) {
            return;
        }
        mScanTask.onScanResult(callbackType, result);
    }

    synchronized void setScanning(boolean isScanning) {
        mIsScanning = isScanning;
    }
}
