/*
 * Describes one address at which a found device can be reached, and moves it through parcels as
 * the connect type's ordinal, then the address string, then the port. The Parcel constructor reads
 * these three values back in the same order, so adding or moving a value on one side shifts every
 * value after it on the other.
 */
package com.hihonor.hwddmp.discover;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One address at which a found device can be reached: a connect type, an address in that type's
 * form (MAC, IP, SSID, URL, ...) and, where the type needs it, a port.
 */
public class ConnectAddr implements Parcelable {
    public static final Creator<ConnectAddr> CREATOR = new Creator<ConnectAddr>() {
        @Override
        public ConnectAddr createFromParcel(Parcel in) {
            return new ConnectAddr(in);
        }

        @Override
        public ConnectAddr[] newArray(int size) {
            return new ConnectAddr[size];
        }
    };

    private ConnectType mConnectType;

    private String mAddress;

    private int mPort;

    public ConnectAddr(ConnectType connectType, String address) {
        // The two-argument form leaves the port at 0.
        this(connectType, address, 0);
    }

    public ConnectAddr(ConnectType connectType, String address, int port) {
        mConnectType = connectType;
        mAddress = address;
        mPort = port;
    }

    protected ConnectAddr(Parcel in) {
        int type = in.readInt();
        // An ordinal outside ConnectType, including the -1 written for a null type, leaves
        // mConnectType null instead of throwing.
        if (type >= 0 && type < ConnectType.values().length) {
            mConnectType = ConnectType.values()[type];
        }
        mAddress = in.readString();
        mPort = in.readInt();
    }

    public ConnectType getConnectType() {
        return mConnectType;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mConnectType == null ? -1 : mConnectType.ordinal());
        dest.writeString(mAddress);
        dest.writeInt(mPort);
    }

    @Override
    public String toString() {
        // The address is left out of the text, so logs show only the type and port, for example
        // ConnectAddr{type=BLE, port=0}.
        return "ConnectAddr{type=" + mConnectType + ", port=" + mPort + "}";
    }
}
