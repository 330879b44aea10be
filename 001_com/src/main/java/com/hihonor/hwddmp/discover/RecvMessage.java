/*
 * Holder that pairs one received BLE ScanRecord with its key, the DeviceInfo passed in and the
 * needBrMac flag; all values are set only in the constructor and read back through the getters.
 */
package com.hihonor.hwddmp.discover;

import android.bluetooth.le.ScanRecord;

class RecvMessage {
    private String mKey;

    private ScanRecord mScanRecord;

    private DeviceInfo mDeviceInfo;

    private boolean mNeedBrMac;

    RecvMessage(String key, ScanRecord scanRecord, DeviceInfo deviceInfo, boolean needBrMac) {
        mKey = key;
        mScanRecord = scanRecord;
        mDeviceInfo = deviceInfo;
        mNeedBrMac = needBrMac;
    }

    DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    boolean isNeedBrMac() {
        return mNeedBrMac;
    }

    String getKey() {
        return mKey;
    }

    ScanRecord getScanRecord() {
        return mScanRecord;
    }
}
