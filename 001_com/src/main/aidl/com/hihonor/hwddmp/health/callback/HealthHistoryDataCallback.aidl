package com.hihonor.hwddmp.health.callback;

import com.hihonor.hwddmp.health.data.HealthData;

interface HealthHistoryDataCallback {
    void onHistoryData(String channelKey, in List<HealthData> historyData);

    void onFailed(String channelKey, int errorCode, String extensionInfo);
}
