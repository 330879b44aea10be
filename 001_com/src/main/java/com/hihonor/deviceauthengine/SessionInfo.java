/*
 * Carries one auth session across the binder. writeToParcel writes the request id, service type,
 * token, peer auth id and owner package in that order, and the CREATOR reads them back in the same
 * order. The first three are fixed at construction; the peer id and owner package are set
 * afterwards.
 */
package com.hihonor.deviceauthengine;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One auth session as a caller hands it to the device auth service: request id, service type,
 * the caller's token and the peer's auth id.
 */
public class SessionInfo implements Parcelable {
    public static final Creator<SessionInfo> CREATOR = new Creator<SessionInfo>() {
        @Override
        public SessionInfo createFromParcel(Parcel source) {
            // The reads must follow the write order in writeToParcel exactly. The constructor
            // takes the first three values and the other two are assigned directly.
            SessionInfo info = new SessionInfo(source.readString(), source.readString(), source.readStrongBinder());
            // createByteArray gives null when a null array was written, so an unset peer id stays
            // null after the round trip.
            info.mPeerAuthId = source.createByteArray();
            info.mOwnerPkgName = source.readString();
            return info;
        }

        @Override
        public SessionInfo[] newArray(int size) {
            return new SessionInfo[size];
        }
    };

    private final String mReqId;

    private final String mServiceType;

    private final IBinder mToken;

    private byte[] mPeerAuthId;

    private String mOwnerPkgName;

    /**
     * Leaves the peer auth id and owner package null until their setters run.
     */
    public SessionInfo(String reqId, String serviceType, IBinder token) {
        mReqId = reqId;
        mServiceType = serviceType;
        mToken = token;
    }

    public String getReqId() {
        return mReqId;
    }

    public String getServiceType() {
        return mServiceType;
    }

    public IBinder getToken() {
        return mToken;
    }

    public byte[] getPeerAuthId() {
        return mPeerAuthId;
    }

    /**
     * Stores the caller's array itself, so later changes to it show through here.
     */
    public void setPeerAuthId(byte[] peerAuthId) {
        mPeerAuthId = peerAuthId;
    }

    public String getOwnerPkgName() {
        return mOwnerPkgName;
    }

    public void setOwnerPkgName(String ownerPkgName) {
        mOwnerPkgName = ownerPkgName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mReqId);
        dest.writeString(mServiceType);
        // Sends the binder object, so the receiving side gets a reference to the caller's token.
        dest.writeStrongBinder(mToken);
        dest.writeByteArray(mPeerAuthId);
        dest.writeString(mOwnerPkgName);
    }
}
