/*
 * Two-valued status sent across Parcels as its ordinal int, so Online travels as 0 and Offline as
 * 1. When reading, any ordinal at or past the number of constants becomes Online instead of an
 * index error. Because of this, the order of the constants fixes the wire format.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

public enum OnlineStatus implements Parcelable {
    Online, Offline;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }

    public static final Parcelable.Creator<OnlineStatus> CREATOR = new Creator<OnlineStatus>() {
        @Override
        public OnlineStatus createFromParcel(Parcel parcel) {
            int ordinal = parcel.readInt();
            return ordinal >= OnlineStatus.values().length
                    ? OnlineStatus.Online
                    : OnlineStatus.values()[ordinal];
        }

        @Override
        public OnlineStatus[] newArray(int size) {
            return new OnlineStatus[size];
        }
    };
}
