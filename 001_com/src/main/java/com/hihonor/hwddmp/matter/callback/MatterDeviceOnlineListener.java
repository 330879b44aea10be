package com.hihonor.hwddmp.matter.callback;

/**
 * Online and offline changes of one Matter device.
 */
public interface MatterDeviceOnlineListener {
    void postOffline();

    void postOnline();
}
