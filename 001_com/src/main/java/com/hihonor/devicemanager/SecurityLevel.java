/*
 * Four ordered security levels, each parcelled as its ordinal int, so SL1 travels as 0 and SL4 as
 * 3. Reading any ordinal of 4 or above yields SL1 instead of an out-of-range error.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

public enum SecurityLevel implements Parcelable {
    SL1,
    SL2,
    SL3,
    SL4;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }

    public static final Parcelable.Creator<SecurityLevel> CREATOR = new Creator<SecurityLevel>() {
        @Override
        public SecurityLevel createFromParcel(Parcel parcel) {
            int ordinal = parcel.readInt();
            return ordinal >= SecurityLevel.values().length
                    ? SecurityLevel.SL1
                    : SecurityLevel.values()[ordinal];
        }

        @Override
        public SecurityLevel[] newArray(int size) {
            return new SecurityLevel[size];
        }
    };
}
