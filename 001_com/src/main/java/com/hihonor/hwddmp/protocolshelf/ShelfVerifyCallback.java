package com.hihonor.hwddmp.protocolshelf;

import com.hihonor.hwddmp.deviceinfo.DeviceInfo;

/**
 * Result of verifying (binding) a protocol-shelf device.
 */
public interface ShelfVerifyCallback {
    /**
     * @param reason reason of the failure
     */
    void onDeviceVerifyFail(String reason);

    /**
     * @param deviceInfo the verified device as the device monitor keeps it
     */
    void onDeviceVerifyPass(DeviceInfo deviceInfo);
}
