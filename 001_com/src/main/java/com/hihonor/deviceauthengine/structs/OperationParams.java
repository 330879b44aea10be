/*
 * Carries the parameters of one device-auth operation: request id, service type, binder token and
 * peer id from the session. It also holds caller details filled in through setters: package name,
 * package sign, pin, callback handler and key info size. It can be seeded from a SessionInfo or
 * from a bare request id. getSessionInfo rebuilds a SessionInfo from the stored request id,
 * service type and token.
 */
package com.hihonor.deviceauthengine.structs;

import android.os.IBinder;

import com.hihonor.deviceauthengine.ICallbackMethods;
import com.hihonor.deviceauthengine.SessionInfo;

public class OperationParams {
    /**
     * session info
     */
    private String mReqId;

    private String mServiceType;

    private IBinder mToken;

    private byte[] mPeerId;

    /**
     * caller callback handler.
     */
    private ICallbackMethods mCallbackHandler;

    /**
     * caller's package name
     */
    private String mOwnerPkgName;

    /**
     * caller's package sign value
     */
    private String mPackageSign;

    /**
     * pin
     */
    private String mPin;

    /**
     * size of key infromation
     */
    private int mKeyInfoSize;

    /**
     * session info constructor
     *
     * @param sessionInfo
     */
    public OperationParams(SessionInfo sessionInfo) {
        this.mReqId = sessionInfo.getReqId();
        this.mServiceType = sessionInfo.getServiceType();
        this.mToken = sessionInfo.getToken();
        this.mPeerId = sessionInfo.getPeerAuthId();
    }

    /**
     * session info constructor
     *
     * @param reqId
     */
    public OperationParams(String reqId) {
        // Only the request id is set here; service type, token and peer id stay null until their
        // setters run.
        this.mReqId = reqId;
    }

    public ICallbackMethods getCallbackHandler() {
        return mCallbackHandler;
    }

    public int getKeyInfoSize() {
        return mKeyInfoSize;
    }

    public String getOwnerPkgName() {
        return mOwnerPkgName;
    }

    public String getPackageSign() {
        return mPackageSign;
    }

    /**
     * Returns a copy so callers cannot alter the stored id; when no peer id was ever set, as after
     * the request-id constructor, an empty array comes back instead of null.
     */
    public byte[] getPeerId() {
        if (this.mPeerId != null) {
            return this.mPeerId.clone();
        }
        return new byte[0];
    }

    public String getPin() {
        return mPin;
    }

    public String getReqId() {
        return mReqId;
    }

    public String getServiceType() {
        return mServiceType;
    }

    public SessionInfo getSessionInfo() {
        // The peer id is not among the values passed on.
        return new SessionInfo(this.mReqId, this.mServiceType, this.mToken);
    }

    public IBinder getToken() {
        return mToken;
    }

    public void setCallbackHandler(ICallbackMethods callbackHandler) {
        this.mCallbackHandler = callbackHandler;
    }

    public void setKeyInfoSize(int keyInfoSize) {
        this.mKeyInfoSize = keyInfoSize;
    }

    public void setOwnerPkgName(String ownerPkgName) {
        this.mOwnerPkgName = ownerPkgName;
    }

    public void setPackageSign(String packageSign) {
        this.mPackageSign = packageSign;
    }

    /**
     * Null clears the peer id to an empty array, which getPeerId then returns as a zero-length
     * copy.
     */
    public void setPeerId(byte[] authId) {
        if (authId != null) {
            this.mPeerId = authId.clone();
        } else {
            this.mPeerId = new byte[0];
        }
    }

    public void setPin(String pin) {
        this.mPin = pin;
    }

    public void setReqId(String reqId) {
        this.mReqId = reqId;
    }

    public void setServiceType(String serviceType) {
        this.mServiceType = serviceType;
    }

    public void setToken(IBinder token) {
        this.mToken = token;
    }
}
