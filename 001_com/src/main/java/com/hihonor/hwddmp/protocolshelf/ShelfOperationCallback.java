package com.hihonor.hwddmp.protocolshelf;

/**
 * Progress and result of an operation (e.g. network set-up) on a protocol-shelf device.
 */
public interface ShelfOperationCallback {
    /**
     * @param failureCode error code
     * @param failureInfo reason of the failure
     */
    void onFailure(String failureCode, String failureInfo);

    /**
     * @param process progress of the operation
     */
    void onProcess(int process);

    /**
     * The operation finished.
     */
    void onSuccess();
}
