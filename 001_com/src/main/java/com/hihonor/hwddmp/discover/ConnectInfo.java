/*
 * Holds one connection opened to a peer and passes it through parcels as the type's ordinal
 * followed by the connect id, the local address and the peer address. The Parcel constructor must
 * read these four values in the order writeToParcel writes them.
 */
package com.hihonor.hwddmp.discover;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A connection that the device monitor opened to a peer: its connect type, the id the connection
 * is known by (MAC, node id or SSID), and the local and peer addresses.
 */
public class ConnectInfo implements Parcelable {
    public static final Creator<ConnectInfo> CREATOR = new Creator<ConnectInfo>() {
        @Override
        public ConnectInfo createFromParcel(Parcel in) {
            return new ConnectInfo(in);
        }

        @Override
        public ConnectInfo[] newArray(int size) {
            return new ConnectInfo[size];
        }
    };

    private ConnectType mType;

    private String mConnectId;

    private String mLocalAddr;

    private String mPeerAddr;

    public ConnectInfo(ConnectType type, String connectId, String localAddr, String peerAddr) {
        mType = type;
        mConnectId = connectId;
        mLocalAddr = localAddr;
        mPeerAddr = peerAddr;
    }

    protected ConnectInfo(Parcel in) {
        int type = in.readInt();
        // A null type is written as -1, and this bound check turns it, or any ordinal this side's
        // ConnectType lacks, back into null.
        if (type >= 0 && type < ConnectType.values().length) {
            mType = ConnectType.values()[type];
        }
        mConnectId = in.readString();
        mLocalAddr = in.readString();
        mPeerAddr = in.readString();
    }

    public ConnectType getType() {
        return mType;
    }

    public String getConnectId() {
        return mConnectId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the type and the connect id have getters, so the two addresses reach readers only
        // through this parcel.
        dest.writeInt(mType == null ? -1 : mType.ordinal());
        dest.writeString(mConnectId);
        dest.writeString(mLocalAddr);
        dest.writeString(mPeerAddr);
    }
}
