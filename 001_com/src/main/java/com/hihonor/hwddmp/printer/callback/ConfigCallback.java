package com.hihonor.hwddmp.printer.callback;

/**
 * Progress and result of a printer network set-up.
 */
public interface ConfigCallback {
    void onSuccess();

    void onProcess(int process);

    void onFailure(String errorCode, String message);
}
