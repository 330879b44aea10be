/*
 * Parcelable holder for a job id, a free-form status string and a finished flag, passed between
 * processes; the Parcel constructor reads the fields back in exactly the order writeToParcel
 * writes them.
 */
package com.hihonor.hwddmp.printer.status;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomStatus implements Parcelable {
    public static final Creator<CustomStatus> CREATOR = new Creator<CustomStatus>() {
        @Override
        public CustomStatus createFromParcel(Parcel source) {
            return new CustomStatus(source);
        }

        @Override
        public CustomStatus[] newArray(int size) {
            return new CustomStatus[size];
        }
    };

    private int jobId;

    private String statusInfo;

    // byte 默认0
    private byte isFinished = 0;

    public CustomStatus() {
    }

    /**
     * Must read int, string, byte in the same order as writeToParcel; reordering either side
     * shifts every later field.
     */
    protected CustomStatus(Parcel in) {
        this.jobId = in.readInt();
        this.statusInfo = in.readString();
        this.isFinished = in.readByte();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.jobId);
        dest.writeString(this.statusInfo);
        dest.writeByte(this.isFinished);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setJobId(int id) {
        this.jobId = id;
    }

    public int getJobId() {
        return this.jobId;
    }

    public void setStatusInfo(String statusInfo) {
        this.statusInfo = statusInfo;
    }

    public String getStatusInfo() {
        return this.statusInfo;
    }

    public void setIsFinished(boolean isFinished) {
        // Stored as byte 1 or 0; isFinished() treats any nonzero byte as true, so a parcel byte of
        // 2 still reads as finished.
        this.isFinished = isFinished ? (byte) 1 : 0;
    }

    public boolean isFinished() {
        return this.isFinished != 0;
    }
}
