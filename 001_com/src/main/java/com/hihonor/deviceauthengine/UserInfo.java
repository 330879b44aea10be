/*
 * Carries a service type and an auth id across the binder. writeToParcel and the CREATOR both use
 * the order service type, then auth id.
 */
package com.hihonor.deviceauthengine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user of the device auth service: its auth id and service type.
 */
public class UserInfo implements Parcelable {
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            // Reads in the order written by writeToParcel, which matches the constructor's
            // argument order.
            return new UserInfo(source.readString(), source.createByteArray());
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    private byte[] mAuthId;

    private String mServiceType;

    /**
     * Leaves both fields null; the parcel writes accept a null string and a null array.
     */
    public UserInfo() {
    }

    public UserInfo(String serviceType, byte[] authId) {
        mAuthId = authId;
        mServiceType = serviceType;
    }

    public byte[] getAuthId() {
        return mAuthId;
    }

    /**
     * Stores the given array itself, without a copy.
     */
    public void setAuthId(byte[] authId) {
        mAuthId = authId;
    }

    public String getServiceType() {
        return mServiceType;
    }

    public void setServiceType(String serviceType) {
        mServiceType = serviceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mServiceType);
        dest.writeByteArray(mAuthId);
    }
}
