package com.hihonor.hwddmp.connection.bluetooth.auth;

/**
 * Told by an auth service what to send to the peer and how the authentication ended.
 */
public interface MbbAuthCallback {
    void onDataTransmit(String deviceId, byte[] data);

    void onAuthSuccess(String deviceId, byte[] sessionKey);

    void onAuthFailed(String deviceId, int errorCode, String errorMsg);
}
