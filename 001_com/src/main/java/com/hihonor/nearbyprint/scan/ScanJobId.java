/*
 * Identifies a scan job by a string id, either given or drawn from a random UUID. Two instances
 * with the same id compare equal, and an instance travels through a Parcel as that single string.
 */
package com.hihonor.nearbyprint.scan;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.core.util.Preconditions;

import java.util.UUID;

/**
 *  Scanner job id.
 */
public final class ScanJobId implements Parcelable {
    @NonNull
    private final String jobId;

    /**
     * Each call draws a fresh random UUID, so instances made this way carry distinct ids.
     */
    public ScanJobId() {
        this(UUID.randomUUID().toString());
    }

    public ScanJobId(@NonNull String jobId) {
        this.jobId = jobId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ScanJobId other = (ScanJobId) obj;
        if (!jobId.equals(other.jobId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The result is 31 plus the id's hash, so an id hashing to 5 gives 36. It depends only on
        // jobId, which keeps it consistent with equals.
        result = prime + jobId.hashCode();
        return result;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(jobId);
    }

    @NonNull
    public static final Creator<ScanJobId> CREATOR = new Creator<ScanJobId>() {
        @SuppressLint("RestrictedApi")
        @Override
        public ScanJobId createFromParcel(Parcel parcel) {
            // A null string read from the Parcel makes checkNotNull throw instead of building an
            // instance with a null id.
            return new ScanJobId(Preconditions.checkNotNull(parcel.readString()));
        }

        @Override
        public ScanJobId[] newArray(int size) {
            return new ScanJobId[size];
        }
    };
}
