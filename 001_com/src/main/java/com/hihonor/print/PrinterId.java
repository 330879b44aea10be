/*
 * Identifies a printer by one non-null local id string. Two PrinterIds are equal exactly when
 * their strings are equal, so it can serve as a map key. It crosses processes as a Parcelable
 * holding just that string.
 */
package com.hihonor.print;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * Id of a printer known to the print assistant: its local id (node id, host or name).
 */
public final class PrinterId implements Parcelable {
    public static final Parcelable.Creator<PrinterId> CREATOR = new Parcelable.Creator<PrinterId>() {
        @Override
        public PrinterId createFromParcel(Parcel parcel) {
            return new PrinterId(parcel.readString());
        }

        @Override
        public PrinterId[] newArray(int size) {
            return new PrinterId[size];
        }
    };

    @NonNull
    private final String mLocalId;

    public PrinterId(@NonNull String localId) {
        // A null id fails here at construction, so equals, hashCode and writeToParcel can rely on
        // a non-null string.
        mLocalId = Objects.requireNonNull(localId, "localId cannot be null");
    }

    @NonNull
    public String getLocalId() {
        return mLocalId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mLocalId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return mLocalId.equals(((PrinterId) obj).mLocalId);
    }

    @Override
    public int hashCode() {
        // Example: for the local id "a", whose string hash is 97, hashCode returns 31 + 97 = 128.
        return 31 + mLocalId.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "PrinterId{localId=" + mLocalId + "}";
    }
}
