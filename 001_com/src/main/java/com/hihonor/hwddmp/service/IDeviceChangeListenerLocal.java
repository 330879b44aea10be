package com.hihonor.hwddmp.service;

import com.hihonor.hwddmp.deviceinfo.DeviceInfoExternal;

/**
 * In-process listener of devices going online and offline.
 */
public interface IDeviceChangeListenerLocal {
    void onDeviceOnline(DeviceInfoExternal deviceInfo);

    void onDeviceOffline(DeviceInfoExternal deviceInfo);
}
