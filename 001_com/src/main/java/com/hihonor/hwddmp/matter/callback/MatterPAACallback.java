package com.hihonor.hwddmp.matter.callback;

/**
 * Answer to MatterCloudRequestListener.onPAARequestNeeded.
 */
public interface MatterPAACallback {
    /**
     * @param errorCode 0 on success
     * @param paaCert the PAA certificate, or "" on failure
     */
    void onPAAReady(int errorCode, String paaCert);
}
