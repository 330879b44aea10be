package com.hihonor.hwddmp.health.callback;

interface HealthControlCmdCallback {
    void onSuccess(String uniqueID, String resultJson);

    void onFailed(int errorCode, String uniqueID, String errorMsg);

    void onProcess(int process, String uniqueID, String paramStr);
}
