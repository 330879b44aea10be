/*
 * Holds the id and type shared by print, scan and custom jobs, and writes them as the first two
 * ints of every job parcel. Each subclass calls the Parcel constructor first, so the base fields
 * are read before the subclass's own fields.
 */
package com.hihonor.hwddmp.printer.job;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * 打印作业的基类，打印任务继此类
 */
public abstract class Job implements Parcelable {
    /**
     * 打印任务
     */
    public static final int JOB_PRINT = 1;

    /**
     * 扫描任务
     */
    public static final int JOB_SCAN = 2;

    /**
     * 自定义（打印、扫描以为的任务）
     */
    public static final int JOB_CUSTOM = 3;

    /**
     * 任务
     */
    protected int jobId = -1;

    /**
     * 任务类型
     */
    public final int jobType;

    protected Job(Parcel in) {
        // Reads in the same order writeToParcel writes, id then type; the type is taken from the
        // parcel as written and is not checked against the subclass doing the reading.
        jobId = in.readInt();
        jobType = in.readInt();
    }

    /**
     * 获取任务Id
     *
     * @return 任务id
     */
    public int getJobId() {
        return jobId;
    }

    /**
     * 获取任务类型
     *
     * @return 任务类型
     */
    public int getJobType() {
        return jobType;
    }

    /**
     * 转换为json字符串
     *
     * @return json 字符串
     */
    @Deprecated
    public abstract String toJsonString();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(jobId);
        dest.writeInt(jobType);
    }

    protected void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public Job(int jobType) {
        this.jobType = jobType;
    }
}
