/*
 * Parcelable progress report for one print job: its state, a reason code and text, queue position,
 * page and copy progress, custom text, an error code and an optional file descriptor. The Parcel
 * constructor reads the twelve fields in the same order writeToParcel writes them, so any added
 * field must go into both methods at the same position.
 */
package com.hihonor.hwddmp.printer.status;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

/**
 * STATUS_ values are not in lifecycle order: printing is 1 while waiting is 2, and canceling is 6
 * before canceled at 7, so compare states by equality, not by range.
 */
public class PrintStatus implements Parcelable {
    /**
     * 等待打印
     */
    public static final int STATUS_WAITING = 2;
    /**
     * 打印中
     */
    public static final int STATUS_PRINTING = 1;
    /**
     * 打印堵塞
     */
    public static final int STATUS_BLOCKED = 3;
    /**
     * 打印失败，打印装置不可用，下发打印流程错误
     */
    public static final int STATUS_FAILED = 4;
    /**
     * 打印成功，作业完成
     */
    public static final int STATUS_FINISHED = 5;
    /**
     * 已取消，作业取消
     */
    public static final int STATUS_CANCELED = 7;
    /**
     * 正在取消，作业已安全发送到打印机，不能取消
     */
    public static final int STATUS_CANCELING = 6;
    /**
     * 初始状态，尚未下发打印任务
     */
    public static final int STATUS_UNAVAILABLE = 8;
    /**
     * 只读文件,需要同步到print fwk私有目录后再进行打印
     */
    public static final int STATUS_SYNC_PRINT_CONTENT = 9;
    /**
     * 自定义错误码起始值
     */
    public static final int STATUS_CUSTOM_START = 100;

    public static final Creator<PrintStatus> CREATOR = new Creator<PrintStatus>() {
        @Override
        public PrintStatus createFromParcel(Parcel source) {
            return new PrintStatus(source);
        }

        @Override
        public PrintStatus[] newArray(int size) {
            return new PrintStatus[size];
        }
    };

    /**
     * -1 marks an instance whose job id was never set.
     */
    private int jobId = -1;

    /**
     * Starts at STATUS_UNAVAILABLE (8), the state before any job is sent.
     */
    private int status = STATUS_UNAVAILABLE;

    /**
     * Travels inside the parcel as a descriptor; null round-trips as null through writeParcelable
     * and readParcelable.
     */
    private ParcelFileDescriptor fileDescriptor;

    /**
     * Set and read as a plain int; nothing here checks it against StatusParams or any other code
     * table.
     */
    private int reason;

    private String reasonStr;

    private int queuePlace;

    /**
     * currentPage and pages, like currentCopy and copies, are independent ints with no check that
     * the current value stays within the total, e.g. page 3 of 10 on copy 1 of 2.
     */
    private int currentPage;

    private int pages;

    private int currentCopy;

    private int copies;

    private String customInfo;

    private int dfxErrorCode;

    public PrintStatus() {
    }

    protected PrintStatus(Parcel in) {
        this.jobId = in.readInt();
        this.status = in.readInt();
        // Needs the framework class loader to rebuild the ParcelFileDescriptor that
        // writeParcelable stored.
        this.fileDescriptor = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
        this.reason = in.readInt();
        this.reasonStr = in.readString();
        this.queuePlace = in.readInt();
        this.currentPage = in.readInt();
        this.pages = in.readInt();
        this.currentCopy = in.readInt();
        this.copies = in.readInt();
        this.customInfo = in.readString();
        this.dfxErrorCode = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.jobId);
        dest.writeInt(this.status);
        // ParcelFileDescriptor closes its own descriptor after writing when flags include
        // PARCELABLE_WRITE_RETURN_VALUE, so the field may hold a closed descriptor after this
        // object is returned from a Binder call.
        dest.writeParcelable(this.fileDescriptor, flags);
        dest.writeInt(this.reason);
        dest.writeString(this.reasonStr);
        dest.writeInt(this.queuePlace);
        dest.writeInt(this.currentPage);
        dest.writeInt(this.pages);
        dest.writeInt(this.currentCopy);
        dest.writeInt(this.copies);
        dest.writeString(this.customInfo);
        dest.writeInt(this.dfxErrorCode);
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

    public void setFileDescriptor(ParcelFileDescriptor fd) {
        fileDescriptor = fd;
    }

    public ParcelFileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return this.status;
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

    public void setQueuePlace(int place) {
        this.queuePlace = place;
    }

    public int getQueuePlace() {
        return this.queuePlace;
    }

    public void setCurrentPage(int page) {
        this.currentPage = page;
    }

    public int getCurrentPage() {
        return this.currentPage;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public int getPages() {
        return this.pages;
    }

    public void setCurrentCopy(int copy) {
        this.currentCopy = copy;
    }

    public int getCurrentCopy() {
        return this.currentCopy;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public int getCopies() {
        return this.copies;
    }

    public void setCustomInfo(String info) {
        this.customInfo = info;
    }

    public String getCustomInfo() {
        return this.customInfo;
    }

    public int getDfxErrorCode() {
        return dfxErrorCode;
    }

    public void setDfxErrorCode(int dfxErrorCode) {
        this.dfxErrorCode = dfxErrorCode;
    }
}
