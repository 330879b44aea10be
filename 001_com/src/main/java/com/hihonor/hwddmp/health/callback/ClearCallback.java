package com.hihonor.hwddmp.health.callback;

/**
 * Result of clearing a device's history data.
 */
public interface ClearCallback {
    void onSuccess();

    void onFailed(String channelKey, int errorCode, String extensionInfo);
}
