package com.hihonor.hwddmp.deviceinfo;

/**
 * Outcome of an operation with no result value, such as unbinding a device.
 */
interface CommonCallback {
    void onSuccess();

    void onFailure(int errCode);
}
