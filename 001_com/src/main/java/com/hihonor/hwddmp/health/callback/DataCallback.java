/*
 * Receives a running measurement's events for one channel key: changed data, progress, and a
 * failure with an error code and extra text.
 */
package com.hihonor.hwddmp.health.callback;

import com.hihonor.hwddmp.health.data.HealthData;

/**
 * Measurement data while a measurement runs.
 */
public interface DataCallback {
    void onDataChanged(String channelKey, HealthData healthData);

    void onProgressChanged(String channelKey, HealthData healthData);

    void onFailed(String channelKey, int errorCode, String extensionInfo);
}
