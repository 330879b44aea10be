package com.hihonor.hwddmp.printer.status;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

/**
 * 打印状态，用配打印功能
 */
public class PrintStatus implements Parcelable {
    /**
     * 序列化，用于ipc调用时使用
     */
    public static final Creator<PrintStatus> CREATOR = new Creator<PrintStatus>() {
        @Override
        public PrintStatus createFromParcel(Parcel in) {
            return new PrintStatus(in);
        }

        @Override
        public PrintStatus[] newArray(int size) {
            return new PrintStatus[size];
        }
    };

    /**
     * 打印中
     */
    public static final int STATUS_PRINTING = 1;

    /**
     * 打印阻塞
     */
    public static final int STATUS_BLOCKED = 3;

    /**
     * 任务执行成功
     */
    public static final int STATUS_FINISHED = 5;

    /**
     * 任务执行失败
     */
    public static final int STATUS_FAILED = 4;

    /**
     * 任务已发送，正在等待打印机应答
     */
    public static final int STATUS_WAITING = 2;

    /**
     * 任务正在取消中
     */
    public static final int STATUS_CANCELING = 6;

    /**
     * 任务已取消
     */
    public static final int STATUS_CANCELED = 7;

    /**
     * 当前连接不可用
     */
    public static final int STATUS_UNAVAILABLE = 8;

    /**
     * 同步任务内容中
     */
    public static final int STATUS_SYNC_PRINT_CONTENT = 9;

    /**
     * 任务开始执行
     */
    public static final int STATUS_START_PRINTING = 10;

    /**
     * 厂商自定义状态信息起始位置，自定义状态应该大于等于此值
     */
    public static final int STATUS_CUSTOM_START = 100;

    /**
     * 任务的Id
     */
    private int jobId = -1;

    /**
     * 打印任务状态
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

    /**
     * 队列位置
     */
    private int queuePlace;

    /**
     * 当前页面数量
     */
    private int currentPage;

    /**
     * 总页面数量
     */
    private int pages;

    /**
     * 当前拷贝数量
     */
    private int currentCopy;

    /**
     * 总拷贝数量
     */
    private int copies;

    /**
     * dfx文件填写对应错误码
     */
    private int dfxErrorCode;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format read back by PrintStatus(Parcel). customInfo is written
        // after the page and copy counters, even though it is declared earlier, and dfxErrorCode
        // last; the reader must keep those same positions.
        dest.writeInt(jobId);
        dest.writeInt(status);
        // The descriptor goes through writeParcelable, so null is allowed and reads back as null.
        // flags are passed on to ParcelFileDescriptor, which closes its local descriptor after
        // writing when PARCELABLE_WRITE_RETURN_VALUE is set.
        dest.writeParcelable(fileDescriptor, flags);
        dest.writeInt(reason);
        dest.writeString(reasonStr);
        dest.writeInt(queuePlace);
        dest.writeInt(currentPage);
        dest.writeInt(pages);
        dest.writeInt(currentCopy);
        dest.writeInt(copies);
        dest.writeString(customInfo);
        dest.writeInt(dfxErrorCode);
    }

    /**
     * 获取当前的拷贝数量
     *
     * @return 当前的拷贝数量
     */
    public int getCurrentCopy() {
        return currentCopy;
    }

    /**
     * 获取复制份数
     *
     * @return 复制份数
     */
    public int getCopies() {
        return copies;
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
     * 设置当前的拷贝数量
     *
     * @param currentCopy 当前的拷贝数量
     */
    public void setCurrentCopy(int currentCopy) {
        this.currentCopy = currentCopy;
    }

    /**
     * 设置复制份数
     *
     * @param copies 复制份数
     */
    public void setCopies(int copies) {
        this.copies = copies;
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
     * 设置打印任务Id
     *
     * @param jobId 打印任务Id
     */
    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    /**
     * 设置打印状态
     *
     * @param status 打印状态，参考：
     * <ul>
     *     <li>{@link #STATUS_PRINTING}</li>
     *     <li>{@link #STATUS_BLOCKED}</li>
     *     <li>{@link #STATUS_CANCELED}</li>
     *     <li>{@link #STATUS_FINISHED}</li>
     *     <li>{@link #STATUS_WAITING}</li>
     *     <li>{@link #STATUS_FAILED}</li>
     *     <li>{@link #STATUS_SYNC_PRINT_CONTENT}</li>
     *     <li>{@link #STATUS_START_PRINTING}</li>
     * </ul>
     */
    public void setStatus(int status) {
        // Stored without checking. The fixed codes are 1 printing, 2 waiting, 3 blocked, 4 failed
        // and 5 finished, then 6 to 10. Vendor codes start at STATUS_CUSTOM_START (100), and both
        // sides of the IPC must agree on the numbers.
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
     * 设置队列位置
     *
     * @param queuePlace 队列位置
     */
    public void setQueuePlace(int queuePlace) {
        this.queuePlace = queuePlace;
    }

    /**
     * 设置文件描述符
     *
     * @param fileDescriptor 文件描述符，通过此返回需要转换内容，二进制返回
     */
    public void setFileDescriptor(ParcelFileDescriptor fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
    }

    /**
     * 设置当前页面数量
     *
     * @param currentPage 当前页面数量
     */
    public void setCurrentPage(int currentPage) {
        // Nothing here ties this value to pages. Both are sent as given.
        this.currentPage = currentPage;
    }

    /**
     * 设置总页面数量
     *
     * @param pages 总页面数量
     */
    public void setPages(int pages) {
        this.pages = pages;
    }

    /**
     * 设置dfx文件填写对应错误码
     *
     * @param dfxErrorCode dfx文件填写对应错误码
     */
    public void setDfxErrorCode(int dfxErrorCode) {
        this.dfxErrorCode = dfxErrorCode;
    }

    /**
     * 获取打印任务的Id
     *
     * @return 打印任务的Id
     */
    public int getJobId() {
        return jobId;
    }

    /**
     * 获取打印任务状态
     *
     * @return 打印任务状态
     */
    public int getStatus() {
        return status;
    }

    /**
     * 获取文件描述符
     *
     * @return 文件描述符，通过此返回需要转换内容，二进制返回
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
     * 获取队列位置
     *
     * @return 队列位置
     */
    public int getQueuePlace() {
        return queuePlace;
    }

    /**
     * 获取当前页面数量
     *
     * @return 当前页面数量
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * 获取总页面数量
     *
     * @return 总页面数量
     */
    public int getPages() {
        return pages;
    }

    /**
     * 获取dfx文件填写对应错误码
     *
     * @return dfx文件填写对应错误码
     */
    public int getDfxErrorCode() {
        return dfxErrorCode;
    }

    /**
     * Used by CREATOR. It must read in write order, because five ints follow reasonStr back to
     * back and a shift would put one counter's value into another.
     */
    protected PrintStatus(Parcel in) {
        this.jobId = in.readInt();
        this.status = in.readInt();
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

    /**
     * An unset object reports job id -1 and STATUS_UNAVAILABLE, and its counters are 0.
     */
    public PrintStatus() {
    }
}
