/*
 * Wraps a vendor-defined job whose parameters are one opaque string, so jobs other than print and
 * scan can cross processes as a Parcelable. The base Job writes the id and type first, then this
 * class appends jobInfo, and the Parcel constructor reads them back in that same order through
 * CREATOR.
 */
package com.hihonor.hwddmp.printer.job;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * 用于自定义打印任务实现，使用此方式时可以音序厂商不同的业务需求格式
 */
public class CustomJob extends Job {
    /**
     * 序列化Creator
     */
    public static final Creator<CustomJob> CREATOR = new Creator<CustomJob>() {
        @Override
        public CustomJob createFromParcel(Parcel in) {
            return new CustomJob(in);
        }

        @Override
        public CustomJob[] newArray(int size) {
            return new CustomJob[size];
        }
    };

    /**
     * 厂商自定义的任务参数
     */
    private String jobInfo;

    @Override
    @Deprecated
    public String toJsonString() {
        return null;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(jobInfo);
    }

    public CustomJob() {
        // Fixes the type to JOB_CUSTOM; the id stays at the base default of -1 until copy sets
        // one.
        super(JOB_CUSTOM);
    }

    protected CustomJob(Parcel in) {
        super(in);
        jobInfo = in.readString();
    }

    /**
     * copy方法，生成一个新的任务
     *
     * @param jobId 分配新的任务id
     * @return 新的任务对象
     */
    public CustomJob copy(int jobId) {
        // The copy keeps JOB_CUSTOM from its constructor and shares the same jobInfo string; only
        // the id differs.
        CustomJob copy = new CustomJob();
        copy.setJobId(jobId);

        copy.setJobInfo(jobInfo);
        return copy;
    }

    /**
     * 获取任务参数字符串
     *
     * @return 任务参数字符串
     */
    public String getJobInfo() {
        return jobInfo;
    }

    /**
     * 设置任务参数字符串
     *
     * @param jobInfo 任务参数字符串
     */
    public void setJobInfo(String jobInfo) {
        this.jobInfo = jobInfo;
    }
}
