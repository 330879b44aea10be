package com.hihonor.hwddmp.health.callback;

import com.hihonor.hwddmp.health.data.DeviceCapacity;

interface HealthDeviceCapacityCallback {
    void onSuccess(in DeviceCapacity deviceCapacity);

    void onFailed(int errorCode, String extensionInfo);
}
