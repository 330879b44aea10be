/*
 * Parcelable progress report for one scan job, carrying its state, a reason code and text, custom
 * text and an optional file descriptor. Fields are unchecked set/get values, and the Parcel
 * constructor reads the six fields in the order writeToParcel writes them.
 */
package com.hihonor.hwddmp.printer.status;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

/**
 * Unlike PrintStatus, the idle state has the highest standard value, 6, and failure is 3; values
 * from 100 up are custom, so compare states by equality.
 */
public class ScanStatus implements Parcelable {
    /**
     * 扫描作业正在扫描
     */
    public static final int STATUS_SCANNING = 1;
    /**
     * 扫描作业完成
     */
    public static final int STATUS_FINISHED = 2;
    /**
     * 扫描作业失败
     */
    public static final int STATUS_FAILED = 3;
    /**
     * 取消扫描作业中
     */
    public static final int STATUS_CANCELLING = 4;
    /**
     * 扫描作业已取消
     */
    public static final int STATUS_CANCELLED = 5;
    /**
     * 扫描任务初始状态,表示空闲
     */
    public static final int STATUS_UNAVAILABLE = 6;
    /**
     * 自定义错误码起始值
     */
    public static final int STATUS_CUSTOM_START = 100;

    public static final Creator<ScanStatus> CREATOR = new Creator<ScanStatus>() {
        @Override
        public ScanStatus createFromParcel(Parcel source) {
            return new ScanStatus(source);
        }

        @Override
        public ScanStatus[] newArray(int size) {
            return new ScanStatus[size];
        }
    };

    /**
     * -1 until a job id is set; status likewise starts at STATUS_UNAVAILABLE (6), the idle state.
     */
    private int jobId = -1;

    private int status = STATUS_UNAVAILABLE;

    /**
     * Written with writeParcelable and read back with the framework class loader; null round-trips
     * as null.
     */
    private ParcelFileDescriptor fileDescriptor;

    private int reason;

    private String reasonStr;

    private String customInfo;

    public ScanStatus() {
    }

    /**
     * Field order must mirror writeToParcel: int, int, descriptor, int, string, string.
     */
    protected ScanStatus(Parcel in) {
        this.jobId = in.readInt();
        this.status = in.readInt();
        this.fileDescriptor = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
        this.reason = in.readInt();
        this.reasonStr = in.readString();
        this.customInfo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.jobId);
        dest.writeInt(this.status);
        // When flags include PARCELABLE_WRITE_RETURN_VALUE, ParcelFileDescriptor closes its
        // descriptor after writing it here.
        dest.writeParcelable(this.fileDescriptor, flags);
        dest.writeInt(this.reason);
        dest.writeString(this.reasonStr);
        dest.writeString(this.customInfo);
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

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }

    public void setFileDescriptor(ParcelFileDescriptor fd) {
        fileDescriptor = fd;
    }

    public ParcelFileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public int getReason() {
        return this.reason;
    }

    public void setReasonStr(String reason) {
        this.reasonStr = reason;
    }

    public String getReasonStr() {
        return this.reasonStr;
    }

    public void setCustomInfo(String info) {
        this.customInfo = info;
    }

    public String getCustomInfo() {
        return this.customInfo;
    }
}
