package com.hihonor.hwddmp.deviceinfo;

/**
 * Outcome of asking a peer to show its PIN: 0 on success, else an error code.
 */
interface RequestPinCallback {
    void onRequestPinResult(int errCode);
}
