package com.hihonor.hwddmp.fitness.callback;

/**
 * The result of an extended command sent to a fitness device: 0 when the device took it, -1 when not.
 */
public interface ExtendCmdCallback {
    void onResponse(int code, String response);
}
