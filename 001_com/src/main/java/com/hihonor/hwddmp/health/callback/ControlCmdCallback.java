package com.hihonor.hwddmp.health.callback;

/**
 * Progress and result of a control command.
 */
public interface ControlCmdCallback {
    void onProcess(int reqId, String cmdType, String process);

    void onFailed(int reqId, String cmdType, String extensionInfo);

    void onSuccess(String cmdType, String resultInfo);
}
