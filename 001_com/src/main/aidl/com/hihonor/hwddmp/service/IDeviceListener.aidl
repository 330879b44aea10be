package com.hihonor.hwddmp.service;

import com.hihonor.hwddmp.deviceinfo.DeviceInfoType;
import com.hihonor.hwddmp.deviceinfo.NodeBasicInfo;

/**
 * Device changes by network id (the v1 listener family).
 */
interface IDeviceListener {
    void onDeviceOnline(in NodeBasicInfo deviceInfo);

    void onDeviceOffline(in NodeBasicInfo deviceInfo);

    void onDeviceInfoChanged(String networkId, in DeviceInfoType type);
}
