/*
 * Wraps one boolean as a Parcelable and encodes it as an int, because the parcel is written with
 * writeInt.
 */
package com.hihonor.devicemanager.parcelabledata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A boolean that the device-manager service fills in as a result.
 */
public class ParcelableBoolean implements Parcelable {
    public static final Creator<ParcelableBoolean> CREATOR = new Creator<ParcelableBoolean>() {
        @Override
        public ParcelableBoolean createFromParcel(Parcel in) {
            // Any nonzero int reads as true, so both 1 and 2 come back true, and only 0 reads as
            // false.
            return new ParcelableBoolean(in.readInt() != 0);
        }

        @Override
        public ParcelableBoolean[] newArray(int size) {
            return new ParcelableBoolean[size];
        }
    };

    private final boolean value;

    public ParcelableBoolean(boolean value) {
        this.value = value;
    }

    public boolean a() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value ? 1 : 0);
    }
}
