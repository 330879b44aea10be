package com.hihonor.deviceauthengine;

import com.hihonor.deviceauthengine.ConfirmParams;

interface ICallbackMethods {
    void onOperationFinished(String sessionId, int operationCode, int result);

    void onOperationFinishedWithData(String sessionId, int operationCode, int result, in byte[] data);

    boolean onPassthroughDataGenerated(String sessionId, in byte[] data);

    ConfirmParams onReceiveRequest(String sessionId, int operationCode);

    void onSessionKeyReturned(String sessionId, in byte[] sessionKey);
}
