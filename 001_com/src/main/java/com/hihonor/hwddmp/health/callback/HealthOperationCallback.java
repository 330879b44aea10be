package com.hihonor.hwddmp.health.callback;

/**
 * Progress and result of configuring a device.
 */
public interface HealthOperationCallback {
    void onSuccess();

    void onProcess(int progress);

    void onFailure(String code, String failReason);
}
