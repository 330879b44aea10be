package com.hihonor.hwddmp.health.callback;

interface HealthExtendCmdCallback {
    void onResponse(int code, String cmd, String resultJson);
}
