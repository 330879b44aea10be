/*
 * Carries the state of one scan job between processes: the id, a status code, an optional
 * ParcelFileDescriptor, a numeric reason, a vendor reason string and vendor status text. Status
 * codes 1 to 6 are predefined, and values from STATUS_CUSTOM_START (100) upward are left for
 * vendors. writeToParcel and the Parcel constructor handle the six fields in one fixed order, and
 * CREATOR rebuilds the object on the receiving side.
 */
package com.hihonor.hwddmp.printer.status;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

/**
 * 扫描的状态，用于扫描功能
 */
public class ScanStatus implements Parcelable {
    /**
     * 序列化，用于ipc调用时使用
     */
    public static final Creator<ScanStatus> CREATOR = new Creator<ScanStatus>() {
        @Override
        public ScanStatus createFromParcel(Parcel in) {
            return new ScanStatus(in);
        }

        @Override
        public ScanStatus[] newArray(int size) {
            return new ScanStatus[size];
        }
    };

    /**
     * 扫描中
     */
    public static final int STATUS_SCANNING = 1;

    /**
     * 扫描完成，用户可读取文件了
     */
    public static final int STATUS_FINISHED = 2;

    /**
     * 扫描失败
     */
    public static final int STATUS_FAILED = 3;

    /**
     * 取消中
     */
    public static final int STATUS_CANCELLING = 4;

    /**
     * 扫描被请求取消完成
     */
    public static final int STATUS_CANCELLED = 5;

    /**
     * 扫描功能不可用
     */
    public static final int STATUS_UNAVAILABLE = 6;

    /**
     * 厂商自定义状态信息起始位置，自定义状态应该大于等于此值
     */
    public static final int STATUS_CUSTOM_START = 100;

    /**
     * 任务Id
     */
    private int jobId = -1;

    /**
     * 扫描状态
     */
    private int status = STATUS_UNAVAILABLE;

    /**
     * 文件描述符，通过此返回需要转换内容，二进制返回
     */
    private ParcelFileDescriptor fileDescriptor;

    /**
     * 状态原因
     */
    private int reason;

    /**
     * 状态原因：厂商定制
     */
    private String reasonStr;

    /**
     * 厂商自定义状态信息
     */
    private String customInfo;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, status, descriptor, reason, reasonStr, customInfo, and the Parcel
        // constructor must read them in exactly this order.
        dest.writeInt(jobId);
        dest.writeInt(status);
        // ParcelFileDescriptor writes its descriptor into the parcel and closes it afterwards when
        // flags contain PARCELABLE_WRITE_RETURN_VALUE; a null field is written as a null marker.
        dest.writeParcelable(fileDescriptor, flags);
        dest.writeInt(reason);
        dest.writeString(reasonStr);
        dest.writeString(customInfo);
    }

    /**
     * 获取厂商自定义状态信息
     *
     * @return 厂商自定义状态信息
     */
    public String getCustomInfo() {
        return customInfo;
    }

    /**
     * 设置厂商自定义状态信息
     *
     * @param customInfo 厂商自定义状态信息
     */
    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    /**
     * 设置扫描任务Id
     *
     * @param jobId 扫描任务Id
     */
    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    /**
     * 设置扫描状态
     *
     * @param status 扫描状态，参考：
     * <ul>
     *     <li>{@link #STATUS_SCANNING}</li>
     *     <li>{@link #STATUS_FINISHED}</li>
     *     <li>{@link #STATUS_FAILED}</li>
     *     <li>{@link #STATUS_CANCELLING}</li>
     *     <li>{@link #STATUS_UNAVAILABLE}</li>
     *     <li>{@link #STATUS_CANCELLED}</li>
     * </ul>
     */
    public void setStatus(int status) {
        // No range check is made, so any int is stored, including vendor values of 100 or more.
        this.status = status;
    }

    /**
     * 设置状态原因
     *
     * @param reason 状态原因
     */
    public void setReason(int reason) {
        this.reason = reason;
    }

    /**
     * 设置状态原因，厂商自行定制
     *
     * @param reasonStr 状态原因，厂商自行定制
     */
    public void setReasonStr(String reasonStr) {
        this.reasonStr = reasonStr;
    }

    /**
     * 设置文件描述符
     *
     * @param fileDescriptor 文件描述符，通过此返回需要转换内容，二进制返回
     */
    public void setFileDescriptor(ParcelFileDescriptor fileDescriptor) {
        // Leave this null when no content is returned; both the writer and the reader handle null.
        this.fileDescriptor = fileDescriptor;
    }

    /**
     * 获取扫描的任务Id
     *
     * @return 扫描的任务Id
     */
    public int getJobId() {
        return jobId;
    }

    /**
     * 获取扫描状态
     *
     * @return 扫描状态
     */
    public int getStatus() {
        return status;
    }

    /**
     * 获取扫描的文件描述符
     *
     * @return 扫描的文件描述符
     */
    public ParcelFileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }

    /**
     * 获取状态原因
     *
     * @return 状态原因
     */
    public int getReason() {
        return reason;
    }

    /**
     * 获取状态原因，厂商自行定制
     *
     * @return 状态原因，厂商自行定制
     */
    public String getReasonStr() {
        return reasonStr;
    }

    /**
     * Reads back in writer order; whatever the parcel holds overwrites the default jobId of -1 and
     * the STATUS_UNAVAILABLE status.
     */
    protected ScanStatus(Parcel in) {
        this.jobId = in.readInt();
        this.status = in.readInt();
        // The class loader lets readParcelable find the ParcelFileDescriptor creator; a null
        // marker yields null.
        this.fileDescriptor = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
        this.reason = in.readInt();
        this.reasonStr = in.readString();
        this.customInfo = in.readString();
    }

    /**
     * A new instance reports jobId -1 and STATUS_UNAVAILABLE until the setters run.
     */
    public ScanStatus() {
    }
}
