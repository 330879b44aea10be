/*
 * Wraps a non-null string as the id of a scan job. The id is compared by value and sent across
 * processes as that single string.
 */
package com.hihonor.print;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.UUID;

/**
 * Id of a scan job of the print API.
 */
public final class HnScanJobId implements Parcelable {
    public static final Parcelable.Creator<HnScanJobId> CREATOR = new Parcelable.Creator<HnScanJobId>() {
        @Override
        public HnScanJobId createFromParcel(Parcel parcel) {
            // A null string read from the parcel makes the constructor throw NullPointerException.
            return new HnScanJobId(parcel.readString());
        }

        @Override
        public HnScanJobId[] newArray(int size) {
            return new HnScanJobId[size];
        }
    };

    @NonNull
    private final String mValue;

    /**
     * Each call makes a new random UUID string, so ids made this way differ from one another.
     */
    public HnScanJobId() {
        this(UUID.randomUUID().toString());
    }

    public HnScanJobId(@NonNull String value) {
        mValue = Objects.requireNonNull(value, "value cannot be null");
    }

    @NonNull
    public String flattenToString() {
        return mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mValue);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return mValue.equals(((HnScanJobId) obj).mValue);
    }

    @Override
    public int hashCode() {
        // The hash depends only on the string, which matches equals, since equals compares the
        // strings.
        return 31 + mValue.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "HnScanJobId{" + mValue + "}";
    }
}
