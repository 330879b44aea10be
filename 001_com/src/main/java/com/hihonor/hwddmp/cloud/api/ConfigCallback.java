package com.hihonor.hwddmp.cloud.api;

/**
 * Progress and result of CloudDeviceController.configDevice and of stopping it.
 */
public interface ConfigCallback {
    void onProcess(int status);

    void onSuccess(String thirdDevId);

    void onFailure(String errCode, String errInfo);

    void onStopSuccess();

    void onStopFailure(String errInfo);
}
