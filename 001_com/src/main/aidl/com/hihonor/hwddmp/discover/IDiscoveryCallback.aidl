package com.hihonor.hwddmp.discover;

import com.hihonor.hwddmp.discover.DeviceInfo;

/**
 * Found devices and the outcome of a discovery started through IDiscoverService.
 */
oneway interface IDiscoveryCallback {
    void onDeviceFound(in DeviceInfo deviceInfo);

    void onDiscoverFailed(int subscribeId, String failReason);

    void onDiscoverySuccess(int subscribeId);
}
