/*
 * Holds one version string and moves it across a Parcel as a single string, so the writer and the
 * reader need no other field order.
 */
package com.hihonor.devicemanager.ota;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A firmware version of a device that an update check found.
 */
public class DeviceVersion implements Parcelable {
    public static final Creator<DeviceVersion> CREATOR = new Creator<DeviceVersion>() {
        @Override
        public DeviceVersion createFromParcel(Parcel in) {
            return new DeviceVersion(in.readString());
        }

        @Override
        public DeviceVersion[] newArray(int size) {
            return new DeviceVersion[size];
        }
    };

    /**
     * Kept as free text and not parsed or compared here. A null version survives the round trip as
     * null.
     */
    private final String version;

    public DeviceVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(version);
    }
}
