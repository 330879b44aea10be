package com.hihonor.hwddmp.matter.callback;

/**
 * Answer to MatterCloudRequestListener.onNocRequestNeeded.
 */
public interface MatterNocCallback {
    /**
     * @param errorCode 0 on success
     * @param nocResult the cloud's answer (JSON with the certificates), or "" on failure
     */
    void onNocReady(int errorCode, String nocResult);
}
