package com.hihonor.hwddmp.service;

/**
 * Hears battery, name and screen changes of a device, and requests to quit networking. The boolean
 * results tell whether the listener handled the change.
 */
public interface BatteryStateListener {
    boolean onStateChanged(String deviceId, int level, boolean isCharging);

    boolean onNameChanged(String deviceId, String deviceName);

    boolean onScreenChanged(String deviceId, boolean isScreenOn);

    void onTriggerQuitNetworking(String srcDeviceId, String targetDeviceId, int linkType);
}
