package com.hihonor.hwddmp.printer.job;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Custom Job
 */
public class CustomJob extends Job {
    public static final Parcelable.Creator<CustomJob> CREATOR = new CustomJobCreator();

    private String jobInfo;

    /**
     * Reads fields in the same order writeToParcel writes them: the base Job fields first, then
     * jobInfo.
     */
    protected CustomJob(Parcel in) {
        super(in);
        jobInfo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(jobInfo);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    /**
     * Fixes jobType to JOB_CUSTOM. jobId stays -1 until setJobId is called.
     */
    public CustomJob() {
        super(JOB_CUSTOM);
    }

    /**
     * set job info
     *
     * @param jobInfo
     *            job info
     */
    public void setJobInfo(String jobInfo) {
        this.jobInfo = jobInfo;
    }

    /**
     * get job info
     *
     * @return Job info
     */
    public String getJobInfo() {
        return jobInfo;
    }

    /**
     * copy a custom job
     *
     * @param jobId
     *            job id
     * @return Job
     */
    public CustomJob copy(int jobId) {
        // The copy shares this job's jobInfo string and carries the given id instead of this
        // one's.
        CustomJob newJob = new CustomJob();
        newJob.setJobId(jobId);
        newJob.setJobInfo(this.jobInfo);
        return newJob;
    }

    /**
     * toJsonString
     *
     * @return String
     */
    @Deprecated
    public String toJsonString() {
        // Always returns null. This implements the abstract Job method.
        return null;
    }
}
