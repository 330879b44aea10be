package com.hihonor.hwddmp.printer.job;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Job
 */
public abstract class Job implements Parcelable {
    /**
     * printer job flag
     */
    public static final int JOB_PRINT = 1;

    /**
     * scanner job flag
     */
    public static final int JOB_SCAN = 2;

    /**
     * custom job flag
     */
    public static final int JOB_CUSTOM = 3;

    /**
     * -1 marks a job that has no id yet. The copy methods assign one through setJobId.
     */
    protected int jobId = -1;
    public final int jobType;

    public Job(int type) {
        jobType = type;
    }

    /**
     * Subclass parcel constructors call this first, so jobId and jobType are always the first two
     * ints in the parcel.
     */
    protected Job(Parcel in) {
        jobId = in.readInt();
        jobType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must keep the same order as the reads in the parcel constructor, or every later field is
        // read from the wrong position.
        dest.writeInt(jobId);
        dest.writeInt(jobType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * get job type, the print job type is{@link #JOB_PRINT}, the scan job type is {@link #JOB_SCAN},the custom job type is {@link #JOB_CUSTOM}
     * @return job type
     */
    public int getJobType() {
        return jobType;
    }

    protected void setJobId(int jobId) {
        this.jobId = jobId;
    }

    /**
     * get job id
     * @return job id
     */
    public int getJobId() {
        return this.jobId;
    }

    /**
     * toJsonString
     *
     * @return String
     */
    @Deprecated
    public abstract String toJsonString();
}
