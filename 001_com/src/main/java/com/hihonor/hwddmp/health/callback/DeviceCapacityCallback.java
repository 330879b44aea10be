/*
 * Reports a device's capacity on success, or an error code with extra text on failure.
 */
package com.hihonor.hwddmp.health.callback;

import com.hihonor.hwddmp.health.data.DeviceCapacity;

/**
 * The capacity of a device.
 */
public interface DeviceCapacityCallback {
    void onSuccess(DeviceCapacity deviceCapacity);

    void onFailed(int errorCode, String extensionInfo);
}
