package com.hihonor.deviceauthengine.callback;

import com.hihonor.deviceauthengine.ConfirmParams;
import com.hihonor.deviceauthengine.constants.OperationCode;

/**
 * The caller's side of one auth session: sends the protocol data to the peer, answers incoming
 * requests and gets the session key and the outcome.
 */
public interface HnDevAuthCallback {
    boolean onDataTransmit(String sessionId, byte[] data);

    void onOperationFinished(String sessionId, OperationCode operationCode, int result, byte[] extInfo);

    ConfirmParams onReceiveRequest(String sessionId, OperationCode operationCode);

    void onSessionKeyReturned(String sessionId, byte[] sessionKey);
}
