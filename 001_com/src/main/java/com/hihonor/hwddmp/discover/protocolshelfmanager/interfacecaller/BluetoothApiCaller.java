package com.hihonor.hwddmp.discover.protocolshelfmanager.interfacecaller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.hihonor.hwddmp.discover.IUniBrScanCallback;
import com.hihonor.hwddmp.discover.UniBrApi;
import com.hihonor.hwddmp.discover.commom.bluetooth.factory.UtilsFactory;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

/**
 * Bluetooth scans of one protocol-shelf discoverer: a BLE scan through the shared ScanManager and
 * a classic (BR) inquiry through UniBrApi. Results go to the discoverer's IBluetoothScanCallback.
 * Each method returns 0 on success.
 */
public class BluetoothApiCaller {
    private static final String TAG = "BluetoothApiCaller";

    private IBluetoothScanCallback mScanCallback;

    private final ScanCallback mBleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            IBluetoothScanCallback callback = mScanCallback;
            if (callback != null && result != null) {
                callback.onBleScanFound(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            LogUtil.e(TAG, "onScanFailed: " + errorCode);
        }
    };

    private final IUniBrScanCallback mBrScanCallback = device -> {
        IBluetoothScanCallback callback = mScanCallback;
        if (callback != null && device != null) {
            callback.onBrScanFound(device);
        }
    };

    public BluetoothApiCaller(IBluetoothScanCallback scanCallback) {
        mScanCallback = scanCallback;
    }

    public void setScanCallback(IBluetoothScanCallback scanCallback) {
        mScanCallback = scanCallback;
    }

    public int startBleScan() {
        ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        int result = UtilsFactory.getScanManager().startScan(null, settings, mBleScanCallback);
        LogUtil.i(TAG, "startBleScan: " + result);
        return result;
    }

    public int stopBleScan() {
        return UtilsFactory.getScanManager().stopScan(mBleScanCallback);
    }

    public int startBrScan() {
        int result = UniBrApi.getInstance(SystemUtils.getMyContext()).startScan(mBrScanCallback);
        LogUtil.i(TAG, "startBrScan: " + result);
        return result;
    }

    public int stopBrScan() {
        UniBrApi.getInstance(SystemUtils.getMyContext()).stopScan(mBrScanCallback);
        return 0;
    }

    /**
     * Receives the scan results; a discoverer overrides the kinds it scans for.
     */
    public interface IBluetoothScanCallback {
        /**
         * @param scanResult a BLE scan result
         */
        default void onBleScanFound(ScanResult scanResult) {
        }

        /**
         * @param device a device found by the classic inquiry
         */
        default void onBrScanFound(BluetoothDevice device) {
        }
    }
}
