/*
 * Reports the progress of a custom job as a Parcelable: the job id, a vendor-parsed status string
 * and a finished flag. writeToParcel and the Parcel constructor move the three fields in the same
 * order, and CREATOR rebuilds instances on the receiving side.
 */
package com.hihonor.hwddmp.printer.status;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 自定义任务的状态
 */
public class CustomStatus implements Parcelable {
    /**
     * 序列化，用于ipc调用时使用
     */
    public static final Creator<CustomStatus> CREATOR = new Creator<CustomStatus>() {
        @Override
        public CustomStatus createFromParcel(Parcel in) {
            return new CustomStatus(in);
        }

        @Override
        public CustomStatus[] newArray(int size) {
            return new CustomStatus[size];
        }
    };

    /**
     * 任务id
     */
    private int jobId;

    /**
     * 厂商自己解析的状态信息
     */
    private String statusInfo;

    /**
     * 任务是否结束
     */
    private byte isFinished = 0;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(jobId);
        dest.writeString(statusInfo);
        // The flag travels as one byte; setIsFinished stores 1 or 0, and isFinished treats any
        // nonzero byte read from a parcel as true.
        dest.writeByte(isFinished);
    }

    /**
     * 设置任务id
     *
     * @param jobId 任务id
     */
    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    /**
     * 设置厂商自己解析的状态信息
     *
     * @param statusInfo 厂商自己解析的状态信息
     */
    public void setStatusInfo(String statusInfo) {
        this.statusInfo = statusInfo;
    }

    /**
     * 设置任务是否结束
     *
     * @param isFinished 任务是否结束
     */
    public void setIsFinished(boolean isFinished) {
        // Kept as a byte so writeToParcel can send it with writeByte and the Parcel constructor
        // can take it back unchanged.
        this.isFinished = (byte) (isFinished ? 1 : 0);
    }

    /**
     * 获取任务id
     *
     * @return 任务id
     */
    public int getJobId() {
        return jobId;
    }

    /**
     * 获取厂商自己解析的的状态信息
     *
     * @return 厂商自己解析的的状态信息
     */
    public String getStatusInfo() {
        return statusInfo;
    }

    /**
     * 获取任务是否结束
     *
     * @return 任务是否结束
     */
    public boolean isFinished() {
        return isFinished != 0;
    }

    protected CustomStatus(Parcel in) {
        this.jobId = in.readInt();
        this.statusInfo = in.readString();
        this.isFinished = in.readByte();
    }

    /**
     * Leaves jobId at 0, statusInfo null and the flag false until the setters run.
     */
    public CustomStatus() {
    }
}
