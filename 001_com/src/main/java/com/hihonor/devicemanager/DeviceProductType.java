/*
 * Lists device product types and parcels each one as its ordinal, from TV at 0 to EarPhone at 11.
 * Reading a value outside 0 to 11 gives Unknown. Reordering or inserting constants changes what
 * parcels already written mean.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

public enum DeviceProductType implements Parcelable {

    TV,
    Phone,
    Watch,
    PC,
    Pad,
    Unknown,
    TripartiteBleDevice,
    SelfProducedBleDevice,
    FoldPhone,
    Car,
    Printer,
    EarPhone;

    public static final Creator<DeviceProductType> CREATOR = new Creator<DeviceProductType>() {
        @Override
        public DeviceProductType createFromParcel(Parcel source) {
            int index = source.readInt();
            if (index < 0 || index >= DeviceProductType.values().length) {
                // For example, reading 12 or -1 gives Unknown rather than an exception.
                return Unknown;
            }
            return DeviceProductType.values()[index];
        }

        @Override
        public DeviceProductType[] newArray(int size) {
            return new DeviceProductType[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
