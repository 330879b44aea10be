package com.hihonor.hwddmp.health.callback;

/**
 * The answer to an extended command.
 */
public interface ExtendCmdCallback {
    void onResponse(int code, String cmd, String resultJson);
}
