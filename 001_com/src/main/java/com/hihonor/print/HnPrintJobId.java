/*
 * Holds one non-null id string, which comes from a random UUID, a given value or a spooler
 * PrintJobId. Equality, hashing and parcelling all use only that string, and flattenToString
 * returns it as is.
 */
package com.hihonor.print;

import android.os.Parcel;
import android.os.Parcelable;
import android.print.PrintJobId;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.UUID;

/**
 * Id of a print job of the print API. A job that comes from the system print spooler keeps the
 * spooler's id, so both sides name the same job.
 */
public final class HnPrintJobId implements Parcelable {
    public static final Parcelable.Creator<HnPrintJobId> CREATOR = new Parcelable.Creator<HnPrintJobId>() {
        @Override
        public HnPrintJobId createFromParcel(Parcel parcel) {
            // Reads back the single string that writeToParcel wrote. If that string is null, the
            // constructor throws.
            return new HnPrintJobId(parcel.readString());
        }

        @Override
        public HnPrintJobId[] newArray(int size) {
            return new HnPrintJobId[size];
        }
    };

    @NonNull
    private final String mValue;

    public HnPrintJobId() {
        this(UUID.randomUUID().toString());
    }

    public HnPrintJobId(@NonNull String value) {
        // requireNonNull keeps mValue non-null, which equals and hashCode rely on when they call
        // methods on it.
        mValue = Objects.requireNonNull(value, "value cannot be null");
    }

    public HnPrintJobId(@NonNull PrintJobId aospJobId) {
        this(readAospValue(aospJobId));
    }

    private static String readAospValue(PrintJobId aospJobId) {
        // PrintJobId parcels its value as a single string.
        Parcel parcel = Parcel.obtain();
        try {
            aospJobId.writeToParcel(parcel, 0);
            // Writing leaves the data position at the end, so it is reset to 0 before the string
            // is read back. Recycling in finally returns the parcel to the pool even if reading
            // throws.
            parcel.setDataPosition(0);
            return parcel.readString();
        } finally {
            parcel.recycle();
        }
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
        return mValue.equals(((HnPrintJobId) obj).mValue);
    }

    @Override
    public int hashCode() {
        // Equal values give equal hashes, to match equals. For example, the value "a" hashes to 31
        // + 97 = 128.
        return 31 + mValue.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "HnPrintJobId{" + mValue + "}";
    }
}
