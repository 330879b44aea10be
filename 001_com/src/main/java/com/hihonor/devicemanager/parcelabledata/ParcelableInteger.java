/*
 * Wraps one int as a Parcelable, written and read as a single int, so the value crosses the parcel
 * unchanged, negatives included.
 */
package com.hihonor.devicemanager.parcelabledata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An int sent by the device-manager service (such as an update status or progress).
 */
public class ParcelableInteger implements Parcelable {
    public static final Creator<ParcelableInteger> CREATOR = new Creator<ParcelableInteger>() {
        @Override
        public ParcelableInteger createFromParcel(Parcel in) {
            return new ParcelableInteger(in.readInt());
        }

        @Override
        public ParcelableInteger[] newArray(int size) {
            return new ParcelableInteger[size];
        }
    };

    /**
     * Fixed once built. The full int range, such as -1 or Integer.MAX_VALUE, is carried without
     * any conversion.
     */
    private final int value;

    public ParcelableInteger(int value) {
        this.value = value;
    }

    public int a() {
        return value;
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
