package com.hihonor.hwddmp.health.callback;

interface HealthDeviceStateListener {
    void onStateChange(int status, String extensionInfo);
}
