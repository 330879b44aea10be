package com.hihonor.hwddmp.health.callback;

interface HealthConnectCallback {
    void onSuccess();

    void onFailed(int errorCode, String errorMsg);
}
