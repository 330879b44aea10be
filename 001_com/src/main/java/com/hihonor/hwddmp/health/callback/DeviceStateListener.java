package com.hihonor.hwddmp.health.callback;

/**
 * State changes of a device.
 */
public interface DeviceStateListener {
    void onStateChange(int status, String extensionInfo);
}
