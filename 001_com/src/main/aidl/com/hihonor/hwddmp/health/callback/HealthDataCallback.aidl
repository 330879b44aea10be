package com.hihonor.hwddmp.health.callback;

import com.hihonor.hwddmp.health.data.HealthData;

interface HealthDataCallback {
    void onDataChanged(String uniqueID, in HealthData healthData);

    void onProgressChanged(String uniqueID, in HealthData healthData);

    void onFailed(String uniqueID, int errorCode, String errorMsg);
}
