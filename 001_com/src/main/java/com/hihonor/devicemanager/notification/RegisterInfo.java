/*
 * Wraps a single registration id as a Parcelable that is written and read as one string.
 */
package com.hihonor.devicemanager.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data of a device registration: the id the device was registered under.
 */
public class RegisterInfo implements Parcelable {
    public static final Creator<RegisterInfo> CREATOR = new Creator<RegisterInfo>() {
        @Override
        public RegisterInfo createFromParcel(Parcel in) {
            return new RegisterInfo(in.readString());
        }

        @Override
        public RegisterInfo[] newArray(int size) {
            return new RegisterInfo[size];
        }
    };

    /**
     * createFromParcel reads the id back exactly as it was written, so an empty or null id passes
     * through unchanged.
     */
    private final String registeredId;

    public RegisterInfo(String registeredId) {
        this.registeredId = registeredId;
    }

    public String a() {
        return registeredId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(registeredId);
    }
}
