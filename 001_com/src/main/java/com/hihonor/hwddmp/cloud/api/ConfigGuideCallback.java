package com.hihonor.hwddmp.cloud.api;

/**
 * Result of CloudDeviceController.getConfigInfo: the configuration guide as JSON, or an error.
 */
public interface ConfigGuideCallback {
    void onSuccess(String configJson);

    void onFailure(int errCode, String errInfo);
}
