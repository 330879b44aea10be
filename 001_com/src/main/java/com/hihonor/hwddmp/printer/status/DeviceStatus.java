package com.hihonor.hwddmp.printer.status;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 连接设备状态对象，二合一设备需要同时返回打印功能的状态和扫描功能的状态
 */
public class DeviceStatus implements Parcelable {
    /**
     * 序列化，用于ipc调用时使用
     */
    public static final Creator<DeviceStatus> CREATOR = new Creator<DeviceStatus>() {
        @Override
        public DeviceStatus createFromParcel(Parcel in) {
            return new DeviceStatus(in);
        }

        @Override
        public DeviceStatus[] newArray(int size) {
            return new DeviceStatus[size];
        }
    };

    /**
     * 空闲状态
     */
    public static final int STATUS_IDLE = 1;

    /**
     * 打印任务繁忙（使用中）
     */
    public static final int STATUS_BUSY = 2;

    /**
     * 连接不可用，连接中断或者连接断开
     */
    public static final int STATUS_UNAVAILABLE = 3;

    /**
     * 设备错误，用户需要检查设备
     */
    public static final int STATUS_ERROR = 4;

    /**
     * 厂商自定义状态值起始状态，定制状态大于等于此值
     */
    public static final int STATUS_CUSTOM_START = 100;

    /**
     * 设备节点ID
     */
    private String nodeId;

    /**
     * 打印功能的状态
     */
    private int printStatus = STATUS_UNAVAILABLE;

    /**
     * 打印功能的打印状态原因
     */
    private int printStatusReason = 0;

    /**
     * 扫描功能的状态
     */
    private int scanStatus = STATUS_UNAVAILABLE;

    /**
     * 扫描功能的状态原因
     */
    private int scanStatusReason = 0;

    /**
     * 墨水状态信息
     */
    private InkStatus[] inkStatus;

    /**
     * 电池电量
     */
    private int batteryLevel;

    /**
     * 是否缺纸
     */
    private boolean isOutOfPaper;

    /**
     * 厂商自定义状态解析
     */
    private String customInfo;

    /**
     * 获取ID
     *
     * @return 节点ID
     */
    public String getNodeId() {
        return nodeId;
    }

    /**
     * 获取打印功能的状态
     *
     * @return 打印功能的状态，参考：
     * <ul>
     *     <li>{@link #STATUS_IDLE}</li>
     *     <li>{@link #STATUS_BUSY}</li>
     *     <li>{@link #STATUS_ERROR}</li>
     *     <li>{@link #STATUS_UNAVAILABLE}</li>
     *     <li>{@link #STATUS_CUSTOM_START}</li>
     * </ul>
     */
    public int getPrintStatus() {
        return printStatus;
    }

    /**
     * 获取打印功能的状态原因
     *
     * @return 打印功能的状态原因
     */
    public int getPrintStatusReason() {
        return printStatusReason;
    }

    /**
     * 获取扫描功能的状态
     *
     * @return 扫描功能的状态，参考：
     * <ul>
     *     <li>{@link #STATUS_IDLE}</li>
     *     <li>{@link #STATUS_BUSY}</li>
     *     <li>{@link #STATUS_ERROR}</li>
     *     <li>{@link #STATUS_UNAVAILABLE}</li>
     *     <li>{@link #STATUS_CUSTOM_START}</li>
     * </ul>
     */
    public int getScanStatus() {
        return scanStatus;
    }

    /**
     * 获取扫描功能的状态原因
     *
     * @return 扫描功能的状态原因
     */
    public int getScanStatusReason() {
        return scanStatusReason;
    }

    /**
     * 获取墨水状态信息
     *
     * @return 墨水状态信息
     */
    public InkStatus[] getInkStatus() {
        return inkStatus;
    }

    /**
     * 获取电池状态信息
     *
     * @return 电池状态信息
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * 获取是否缺纸
     *
     * @return 是否缺纸
     */
    public boolean isOutOfPaper() {
        return isOutOfPaper;
    }

    /**
     * 获取厂商自定义状态解析
     *
     * @return 厂商自定义状态解析
     */
    public String getCustomInfo() {
        return customInfo;
    }

    /**
     * 设置ID
     *
     * @param nodeId 节点id
     */
    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * 设置打印功能的状态
     *
     * @param printStatus 打印功能的状态，参考：
     * <ul>
     *     <li>{@link #STATUS_IDLE}</li>
     *     <li>{@link #STATUS_BUSY}</li>
     *     <li>{@link #STATUS_ERROR}</li>
     *     <li>{@link #STATUS_UNAVAILABLE}</li>
     *     <li>{@link #STATUS_CUSTOM_START}</li>
     * </ul>
     */
    public void setPrintStatus(int printStatus) {
        // Stored without a range check. Values from STATUS_CUSTOM_START (100) upward are
        // vendor-defined, and 1 to 4 are the fixed codes.
        this.printStatus = printStatus;
    }

    /**
     * 设置打印功能的状态原因
     *
     * @param printStatusReason 打印功能的状态原因
     */
    public void setPrintStatusReason(int printStatusReason) {
        this.printStatusReason = printStatusReason;
    }

    /**
     * 设置扫描功能的状态
     *
     * @param scanStatus 扫描功能的状态，参考：
     * <ul>
     *     <li>{@link #STATUS_IDLE}</li>
     *     <li>{@link #STATUS_BUSY}</li>
     *     <li>{@link #STATUS_ERROR}</li>
     *     <li>{@link #STATUS_UNAVAILABLE}</li>
     *     <li>{@link #STATUS_CUSTOM_START}</li>
     * </ul>
     */
    public void setScanStatus(int scanStatus) {
        this.scanStatus = scanStatus;
    }

    /**
     * 设置扫描功能的状态原因
     *
     * @param scanStatusReason 扫描功能的状态原因
     */
    public void setScanStatusReason(int scanStatusReason) {
        this.scanStatusReason = scanStatusReason;
    }

    /**
     * 设置墨水状态信息
     *
     * @param inkStatus 墨水状态信息
     */
    public void setInkStatus(InkStatus[] inkStatus) {
        this.inkStatus = inkStatus;
    }

    /**
     * 设置电池电量
     *
     * @param batteryLevel 电池电量
     */
    public void setBatteryLevel(int batteryLevel) {
        // Stored as given. No unit or range is applied here.
        this.batteryLevel = batteryLevel;
    }

    /**
     * 设置是否缺纸
     *
     * @param isOutOfPaper 是否缺纸
     */
    public void setOutOfPaper(boolean isOutOfPaper) {
        this.isOutOfPaper = isOutOfPaper;
    }

    /**
     * 设置厂商自定义状态信息
     *
     * @param customInfo 厂商自定义状态信息
     */
    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format shared with DeviceStatus(Parcel): node id, print status
        // and reason, scan status and reason, ink array, battery, paper flag, custom info. Keep
        // both sides in step.
        dest.writeString(nodeId);
        dest.writeInt(printStatus);
        dest.writeInt(printStatusReason);
        dest.writeInt(scanStatus);
        dest.writeInt(scanStatusReason);
        // A typed array is written as its length followed by each element. A null array is written
        // with length -1, and createTypedArray turns it back into null.
        dest.writeTypedArray(inkStatus, flags);
        dest.writeInt(batteryLevel);
        // The flag is sent as the byte 1 or 0. The reader treats any nonzero byte as true.
        dest.writeByte((byte) (isOutOfPaper ? 1 : 0));
        dest.writeString(customInfo);
    }

    protected DeviceStatus(Parcel in) {
        this.nodeId = in.readString();
        this.printStatus = in.readInt();
        this.printStatusReason = in.readInt();
        this.scanStatus = in.readInt();
        this.scanStatusReason = in.readInt();
        // InkStatus.CREATOR builds each element. This read pairs only with writeTypedArray,
        // because writeParcelableArray uses a different layout that includes class names.
        this.inkStatus = in.createTypedArray(InkStatus.CREATOR);
        this.batteryLevel = in.readInt();
        this.isOutOfPaper = in.readByte() != 0;
        this.customInfo = in.readString();
    }

    /**
     * Print and scan status both start as STATUS_UNAVAILABLE, reasons and battery as 0, and the
     * paper flag as false. A status that was never set therefore never reads as idle.
     */
    public DeviceStatus() {
    }
}
