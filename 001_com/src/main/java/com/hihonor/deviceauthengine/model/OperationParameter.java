/*
 * Holds what one operation needs: a session id and service type fixed at construction, and a
 * callback and peer auth id that can be replaced afterwards.
 */
package com.hihonor.deviceauthengine.model;

import com.hihonor.deviceauthengine.callback.HnDevAuthCallback;

/**
 * One auth operation of a caller: session id, service type, the peer's auth id and the callback.
 */
public class OperationParameter {
    private final String mSessionId;

    private final String mServiceType;

    private HnDevAuthCallback mCallbackHandler;

    /**
     * Null until setPeerAuthId is called; the setter keeps the passed array and the getter returns
     * that same array, with no copy.
     */
    private byte[] mPeerAuthId;

    public OperationParameter(String sessionId, String serviceType, HnDevAuthCallback callbackHandler) {
        mSessionId = sessionId;
        mServiceType = serviceType;
        mCallbackHandler = callbackHandler;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getServiceType() {
        return mServiceType;
    }

    public HnDevAuthCallback getCallbackHandler() {
        return mCallbackHandler;
    }

    /**
     * Null is accepted; getCallbackHandler then returns null.
     */
    public void setCallbackHandler(HnDevAuthCallback callbackHandler) {
        mCallbackHandler = callbackHandler;
    }

    public byte[] getPeerAuthId() {
        return mPeerAuthId;
    }

    public void setPeerAuthId(byte[] peerAuthId) {
        mPeerAuthId = peerAuthId;
    }
}
