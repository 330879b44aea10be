package com.hihonor.hwddmp.health.callback;

interface HealthClearCallback {
    void onSuccess();

    void onFailed(String uniqueID, int errorCode, String errorMsg);
}
