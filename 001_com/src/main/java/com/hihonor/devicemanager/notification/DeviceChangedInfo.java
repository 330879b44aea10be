/*
 * Carries one changed value, its change kind and its service id across a Parcel. The value goes
 * first through writeParcelable, which records its class, so the reader can rebuild whichever
 * Parcelable type it is. The two strings follow in the order that both methods use.
 */
package com.hihonor.devicemanager.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One changed value of a device profile: the value (a, a Property or an Event), the kind of
 * change (b) and the service it belongs to (c).
 */
public class DeviceChangedInfo implements Parcelable {
    public static final Creator<DeviceChangedInfo> CREATOR = new Creator<DeviceChangedInfo>() {
        @Override
        public DeviceChangedInfo createFromParcel(Parcel in) {
            // The value's class is looked up through this class's loader, so that type must be
            // loadable there. A null value is written and read back as null.
            return new DeviceChangedInfo(in.readParcelable(DeviceChangedInfo.class.getClassLoader()),
                in.readString(), in.readString());
        }

        @Override
        public DeviceChangedInfo[] newArray(int size) {
            return new DeviceChangedInfo[size];
        }
    };

    private final Parcelable value;

    private final String changeType;

    private final String serviceId;

    public DeviceChangedInfo(Parcelable value, String changeType, String serviceId) {
        this.value = value;
        this.changeType = changeType;
        this.serviceId = serviceId;
    }

    public Parcelable a() {
        return value;
    }

    public String b() {
        return changeType;
    }

    public String c() {
        return serviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(value, flags);
        dest.writeString(changeType);
        dest.writeString(serviceId);
    }
}
