package com.hihonor.hwddmp.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Kind of device info that changed, as told to device listeners: basic info (name),
 * network (links, capabilities) or trust. The numbers are DeviceInfoExternal's
 * DEVICE_INFO_TYPE_* values.
 */
public enum DeviceInfoType implements Parcelable {
    BASIC(DeviceInfoExternal.DEVICE_INFO_TYPE_BASIC),
    NETWORK(DeviceInfoExternal.DEVICE_INFO_TYPE_NETWORK),
    TRUST(DeviceInfoExternal.DEVICE_INFO_TYPE_TRUST);

    public static final Creator<DeviceInfoType> CREATOR = new Creator<DeviceInfoType>() {
        @Override
        public DeviceInfoType createFromParcel(Parcel in) {
            return fromInt(in.readInt());
        }

        @Override
        public DeviceInfoType[] newArray(int size) {
            return new DeviceInfoType[size];
        }
    };

    private final int value;

    DeviceInfoType(int value) {
        this.value = value;
    }

    /**
     * Returns null for a number that names no type.
     */
    public static DeviceInfoType fromInt(int value) {
        for (DeviceInfoType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
    }
}
