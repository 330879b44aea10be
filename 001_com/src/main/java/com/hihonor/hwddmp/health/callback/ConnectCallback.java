package com.hihonor.hwddmp.health.callback;

/**
 * Result of connecting or disconnecting a health device.
 */
public interface ConnectCallback {
    void onSuccess();

    void onFailed(int errorCode, String extensionInfo);
}
