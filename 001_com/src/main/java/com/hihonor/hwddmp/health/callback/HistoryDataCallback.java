/*
 * Delivers a device's stored history as a list of HealthData for one channel key, or a failure
 * code.
 */
package com.hihonor.hwddmp.health.callback;

import com.hihonor.hwddmp.health.data.HealthData;
import java.util.List;

/**
 * History data stored on a device.
 */
public interface HistoryDataCallback {
    void onHistoryData(String channelKey, List<HealthData> historyData);

    void onFailed(String channelKey, int errorCode, String extensionInfo);
}
