package com.hihonor.hwddmp.discover.protocolshelfmanager.matcher;

import com.hihonor.hwddmp.discover.DeviceInfo;

/**
 * Receives the devices a matcher recognised by name.
 */
public interface DeviceMatchCallback {
    /**
     * @param deviceInfo the matched device
     */
    void onDeviceMatched(DeviceInfo deviceInfo);
}
