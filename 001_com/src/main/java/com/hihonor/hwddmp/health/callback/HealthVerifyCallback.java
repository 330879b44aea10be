package com.hihonor.hwddmp.health.callback;

/**
 * Progress and result of verifying a found device.
 */
public interface HealthVerifyCallback {
    void onDeviceVerifyPass();

    void onDeviceVerifyFail(String failReason);

    void onDeviceVerifyProcess(String code, String msg);
}
