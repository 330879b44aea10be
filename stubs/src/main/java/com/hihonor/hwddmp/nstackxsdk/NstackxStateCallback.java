/*
 * Stand-in for the nstackx session SDK's callback interface (the SDK is a native library).
 */
package com.hihonor.hwddmp.nstackxsdk;

public interface NstackxStateCallback {
    void onConnectResult(int sessionId, int error);

    void onError(int sessionId, int error);

    void onReciveResult(int sessionId, int transactionId, byte[] data, int error);

    void onSendResult(int sessionId, int transactionId, int error);
}
