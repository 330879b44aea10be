package com.hihonor.hwddmp.service;

import com.hihonor.hwddmp.deviceinfo.DeviceInfoExternal;

/**
 * Device changes by device id (the v0 listener family).
 */
interface IDeviceChangeListener {
    void onDeviceOnline(in DeviceInfoExternal deviceInfo);

    void onDeviceOffline(in DeviceInfoExternal deviceInfo);

    void onDeviceInfoChanged(String deviceId, int type);

    void onDeviceNameChanged(String deviceId, String deviceName);
}
