/*
 * Parcels a text label with a selected flag. CREATOR rebuilds an instance from the same two
 * values, read in the order they are written.
 */
package com.hihonor.nearbyprint.scan;

import android.os.Parcel;
import android.os.Parcelable;

public class ScanBean implements Parcelable {
    public static final Creator<ScanBean> CREATOR = new Creator<ScanBean>() {
        @Override
        public final ScanBean createFromParcel(Parcel parcel) {
            return new ScanBean(parcel);
        }

        @Override
        public final ScanBean[] newArray(int size) {
            return new ScanBean[size];
        }
    };
    private String label;
    private boolean selected;

    protected ScanBean(Parcel parcel) {
        label = parcel.readString();
        // writeBoolean stores the flag as 0 or 1, and any non-zero value read back counts as true.
        selected = parcel.readByte() != 0;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeBoolean(selected);
    }
}
