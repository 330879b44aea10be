package com.hihonor.hwddmp.wakeup;

/**
 * wakeup result callback
 *
 */
public interface WakeUpResultCallback {
    /**
     * wifi wake up result
     *
     * @param packageName packageName
     * @param status status
     * @param wakeUpErrorMsg wakeUpErrorMsg
     */
    void onWifiWakeUpSuccess(String packageName, int status, String wakeUpErrorMsg);

    /**
     * wifi wake up result
     *
     * @param packageName packageName
     * @param status status
     * @param wakeUpErrorMsg wakeUpErrorMsg
     */
    void onWifiWakeUpFailed(String packageName, int status, String wakeUpErrorMsg);

    /**
     * bluetooth wake up result
     *
     * @param packageName packageName
     * @param status status
     * @param wakeUpErrorMsg wakeUpErrorMsg
     */
    void onBrWakeUpSuccess(String packageName, int status, String wakeUpErrorMsg);

    /**
     * bluetooth wake up result
     *
     * @param packageName packageName
     * @param status status
     * @param wakeUpErrorMsg wakeUpErrorMsg
     */
    void onBrWakeUpFailed(String packageName, int status, String wakeUpErrorMsg);
}
