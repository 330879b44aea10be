package com.hihonor.deviceauthengine.callback;

/**
 * Tells a caller of HnDeviceAuthManager that the device auth service is bound or lost.
 */
public interface DevAuthConnectionCallback {
    void onServiceConnected();

    void onServiceDisconnected();
}
