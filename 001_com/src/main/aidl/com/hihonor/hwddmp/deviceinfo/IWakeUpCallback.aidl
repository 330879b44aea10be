package com.hihonor.hwddmp.deviceinfo;

/**
 * Outcome of waking up a peer: the module (or device id), the scan source and the peer's udid.
 */
interface IWakeUpCallback {
    void onWakeUp(String did, int scanSource, String udidHash);

    void onWakeUpFailed(String did, int scanSource, String udidHash);
}
