/*
 * Receives Bluetooth LE advertising-set callbacks and keeps the current AdvertisingSet and an
 * advertising flag. The package-private setters use them to push new advertising or scan-response
 * data. Callbacks and setters synchronize on this instance, so the set and the flag change
 * together. Data is forwarded only while a set is held and the flag is true; otherwise it is
 * dropped.
 */
package com.hihonor.hwddmp.discover;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.util.Log;

import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;

public class UniBleAdvertiser extends AdvertisingSetCallback {
    private static final String TAG = "UniBleAdvertiser";
    /**
     * 蓝牙广播的AdvertisingSet
     */
    private AdvertisingSet mAdvertisingSet = null;
    /**
     * Stored and returned as is; no callback here reads or changes it, and it is not guarded by
     * the instance lock.
     */
    private DeviceInfo deviceInfo;
    /**
     * 是否正在广播
     */
    private boolean mIsAdvertising = false;

    /**
     * Fetched once when the class loads and shared by all instances. It may be null, in which case
     * failures are not reported.
     */
    private static ReportConstructErrorType reportConstructErrorType =
            DeviceInfoUtils.getReportElements();

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    synchronized boolean isAdvertising() {
        return mIsAdvertising;
    }

    /**
     * 设置广播数据回调
     * @param set 广播的AdvertisingSet
     * @param status 设置状态
     */
    @Override
    public void onAdvertisingDataSet(AdvertisingSet set, int status) {
        Log.i(TAG, "onAdvertisingDataSet, status:" + status + " mAdvertisingSet:" + set);
        synchronized (this) {
            // Only a successful status replaces the held set; a failed update keeps the previous
            // one.
            if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                mAdvertisingSet = set;
            }
        }
    }

    /**
     * 广播启动回调
     * @param set 广播的AdvertisingSet
     * @param txPower 发射功率
     * @param status 设置状态
     */
    @Override
    public void onAdvertisingSetStarted(AdvertisingSet set, int txPower, int status) {
        Log.i(TAG, "onAdvertisingSetStarted, status:" + status + " mAdvertisingSet:" + set);
        synchronized (this) {
            // Success stores the set and turns the flag on. ALREADY_STARTED leaves both unchanged.
            // Every other status, listed or not, turns the flag off but keeps the held set.
            switch (status) {
                case AdvertisingSetCallback.ADVERTISE_SUCCESS:
                    mAdvertisingSet = set;
                    mIsAdvertising = true;
                    break;
                case AdvertisingSetCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                case AdvertisingSetCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                case AdvertisingSetCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                case AdvertisingSetCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                default:
                    mIsAdvertising = false;
                    // Only the too-many-advertisers case is reported, and only when a reporter was
                    // obtained.
                    if (status == ADVERTISE_FAILED_TOO_MANY_ADVERTISERS && (reportConstructErrorType != null)) {
                        reportConstructErrorType.reportBleBroadcastFailed(
                                ReportEvent.BleBroadcastFailed.TOO_MANY_BLE_BROADCAST.getErrorCode(),
                                TAG);
                    }
                    break;
                case AdvertisingSetCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                    Log.i(TAG, "onAdvertisingSetStarted: do nothing");
                    break;
            }
        }
    }

    /**
     * 广播stop时回调
     * @param set 广播的AdvertisingSet
     */
    @Override
    public void onAdvertisingSetStopped(AdvertisingSet set) {
        Log.i(TAG, "onAdvertisingSetStopped successfully.");
        synchronized (this) {
            // Clears both, so later data updates are dropped until a new set starts.
            mAdvertisingSet = null;
            mIsAdvertising = false;
        }
    }

    /**
     * ScanResponse设置回调
     * @param set 广播的AdvertisingSet
     * @param status 设置状态
     */
    @Override
    public void onScanResponseDataSet(AdvertisingSet set, int status) {
        Log.i(TAG, "onScanResponseDataSet, status:" + status + " mAdvertisingSet:" + set);
        synchronized (this) {
            if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                mAdvertisingSet = set;
            }
        }
    }

    /**
     * Lets the owner force the flag; setting it false makes both data setters drop updates even
     * while a set is held.
     */
    synchronized void setAdvertising(boolean isStartAdv) {
        mIsAdvertising = isStartAdv;
    }

    synchronized void setAdvertisingData(AdvertiseData data) {
        // A null set or null data is logged as an error, while a held set with the flag off is
        // skipped silently.
        if (mAdvertisingSet != null && data != null) {
            if (mIsAdvertising) {
                mAdvertisingSet.setAdvertisingData(data);
            }
        } else {
            Log.e(TAG, "setAdvertisingData: params has null");
        }
    }

    synchronized void setAdvertisingSet(AdvertisingSet set) {
        mAdvertisingSet = set;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    synchronized void setScanResponseData(AdvertiseData data) {
        // Unlike setAdvertisingData, null data is not checked here and is passed on while
        // advertising.
        if (mAdvertisingSet == null) {
            Log.e(TAG, "setScanResponseData: mAdvertisingSet is null");
            return;
        }
        if (mIsAdvertising) {
            mAdvertisingSet.setScanResponseData(data);
        }
    }
}
