package com.hihonor.hwddmp.authmanager.bluetooth;

/**
 * A Bluetooth auth manager as the trust engine sees it.
 */
public interface IBTAuthManager {
    void setDeviceUntrusted(String deviceId);
}
