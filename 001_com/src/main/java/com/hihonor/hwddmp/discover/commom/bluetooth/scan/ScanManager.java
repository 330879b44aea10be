/*
 * Public entry point for clients: startScan checks scan permission, registers a ScanCaller for the
 * client's callback and makes sure the shared platform scan is running. stopScan stops and
 * unregisters that client's caller, and asks BluetoothApiCaller to stop only once no callers
 * remain. Results come back as SUCCESS, ERROR_NO_PERMISSION or ERROR_SCAN_FAIL, plus -1 for a null
 * callback in stopScan.
 */
package com.hihonor.hwddmp.discover.commom.bluetooth.scan;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.utils.BtPermissionUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.List;

public class ScanManager {

    private static final String MODULE = "Discovery";

    private static final String SUB_MODULE = "Utils";

    private static final String CLASS = "ScanManager";

    private static final String LOG_TITLE = String.format("[%s][%s][%s]", MODULE, SUB_MODULE, CLASS);

    private static final String TEMPLATE = String.format("%s %s", LOG_TITLE, "%s: %s, ERRNO=%s");

    private static final String TAG = "MagicLink";

    public static final int SUCCESS = 0;

    public static final int ERROR_NO_PERMISSION = 1;

    public static final int ERROR_SCAN_FAIL = 2;

    private final BluetoothApiCaller mBluetoothApiCaller;

    private final ScanCallerManager mScanCallerManager;

    public ScanManager() {
        mScanCallerManager = new ScanCallerManager();
        mBluetoothApiCaller = new BluetoothApiCaller(mScanCallerManager);
    }

    public ScanManager(@NonNull BluetoothApiCaller bluetoothApiCaller) {
        // Uses the registry already held by the given BluetoothApiCaller, so results that caller
        // receives reach the callers registered here.
        mScanCallerManager = bluetoothApiCaller.getScanCallerManager();
        mBluetoothApiCaller = bluetoothApiCaller;
    }

    public int startScan(List<ScanFilter> scanFilters, ScanSettings scanSettings, @NonNull ScanCallback scanCallback) {
        synchronized (this) {
            if (!BtPermissionUtils.checkScanPermission()) {
                LogUtil.e(TAG, "no permission discovery");
                return ERROR_NO_PERMISSION;
            }

            LogUtil.i(TAG, String.format("%s startScan: ", LOG_TITLE) + scanCallback);
            ScanCaller scanCaller = new ScanCaller(scanFilters, scanSettings, scanCallback);
            // The caller is registered before the platform start and is left registered if the
            // start fails, so the client still needs stopScan after ERROR_SCAN_FAIL.
            mScanCallerManager.addScanCaller(scanCaller);
            // The filters and settings stay in the ScanCaller; the platform scan is shared and
            // started without them, and returns immediately if a scan is already running.
            if (!mBluetoothApiCaller.startScan()) {
                return ERROR_SCAN_FAIL;
            }
            return SUCCESS;
        }
    }

    /**
     * 移除能力成功后(ScanCaller.set.clear()执行后)再call (BluetoothApiCaller)stopScan()
     */
    public int stopScan(@NonNull ScanCallback scanCallback) {
        synchronized (this) {
            if (scanCallback == null) {
                LogUtil.e(TAG, String.format("%s stopScan: callback null", LOG_TITLE));
                return -1;
            }

            LogUtil.i(TAG, String.format("%s stopScan: ", LOG_TITLE) + scanCallback);
            // An unknown callback is not an error: the removal does nothing and SUCCESS is still
            // returned.
            ScanCaller scanCaller = mScanCallerManager.getScanCaller(scanCallback);
            if (scanCaller != null) {
                scanCaller.stop();
            }
            mScanCallerManager.removeScanCaller(scanCallback);
            // Only the last client's stop reaches the platform, and even then BluetoothApiCaller
            // may wait up to 30 seconds before actually stopping.
            if (mScanCallerManager.isEmpty()) {
                mBluetoothApiCaller.stopScan();
                LogUtil.i(TAG, String.format("%s stopScan: ScanCallerManager is Empty, stop scan", LOG_TITLE));
            }
            return SUCCESS;
        }
    }
}
