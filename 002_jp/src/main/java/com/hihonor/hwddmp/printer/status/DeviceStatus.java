/*
 * Parcelable snapshot of one device's state: print and scan status with their StatusParams reason
 * codes, ink cartridge states, battery level, an out-of-paper flag and free-form custom text.
 * Fields are plain set/get values with no checks. The Parcel constructor rebuilds an instance by
 * reading the fields in the exact order writeToParcel writes them, so the two methods must change
 * together.
 */
package com.hihonor.hwddmp.printer.status;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceStatus implements Parcelable {
    /**
     * 空闲状态
     */
    public static final int STATUS_IDLE = 1;
    /**
     * 打印机忙
     */
    public static final int STATUS_BUSY = 2;
    /**
     * 打印机不可用（从未连接或连接已断开或打印机服务进程down）
     */
    public static final int STATUS_UNAVAILABLE = 3;
    /**
     * 打印机在线错误
     */
    public static final int STATUS_ERROR = 4;
    /**
     * 自定义错误码起始值
     */
    public static final int STATUS_CUSTOM_START = 100;

    public static final Creator<DeviceStatus> CREATOR = new Creator<DeviceStatus>() {
        @Override
        public DeviceStatus createFromParcel(Parcel source) {
            return new DeviceStatus(source);
        }

        @Override
        public DeviceStatus[] newArray(int size) {
            return new DeviceStatus[size];
        }
    };

    /**
     * Identifies the reporting device; it is null until set, and a null string round-trips through
     * the parcel as null.
     */
    private String nodeId;

    // 打印状态
    private int printStatus = STATUS_UNAVAILABLE;

    /**
     * Starts at STATUS_REASON_UNKNOWN (0) alongside printStatus at STATUS_UNAVAILABLE (3), so an
     * untouched instance reports an unavailable printer with an unknown reason.
     */
    private int printStatusReason = StatusParams.STATUS_REASON_UNKNOWN;

    // 扫描状态
    private int scanStatus = STATUS_UNAVAILABLE;

    /**
     * Same default pairing as the print fields: scanning is unavailable with reason 0 until set.
     */
    private int scanStatusReason = StatusParams.STATUS_REASON_UNKNOWN;

    // 上报所有墨盒状态
    private InkStatus[] inkStatus;

    /**
     * No default is given, so it stays 0 when never reported.
     */
    private int batteryLevel;

    private boolean isOutOfPaper;

    private String customInfo;

    public DeviceStatus() {
    }

    protected DeviceStatus(Parcel in) {
        this.nodeId = in.readString();
        this.printStatus = in.readInt();
        this.printStatusReason = in.readInt();
        this.scanStatus = in.readInt();
        this.scanStatusReason = in.readInt();
        // Reads the array written by writeTypedArray; a null array comes back as null rather than
        // empty, so callers of getInkStatus must allow for null.
        this.inkStatus = in.createTypedArray(InkStatus.CREATOR);
        this.batteryLevel = in.readInt();
        // The boolean travels as one byte: 1 for true, 0 for false, and any nonzero byte reads
        // back as true.
        this.isOutOfPaper = in.readByte() != 0;
        this.customInfo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.nodeId);
        dest.writeInt(this.printStatus);
        dest.writeInt(this.printStatusReason);
        dest.writeInt(this.scanStatus);
        dest.writeInt(this.scanStatusReason);
        dest.writeTypedArray(this.inkStatus, flags);
        dest.writeInt(this.batteryLevel);
        dest.writeByte((byte) (this.isOutOfPaper ? 1 : 0));
        dest.writeString(this.customInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setNodeId(String id) {
        nodeId = id;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setPrintStatus(int status) {
        printStatus = status;
    }

    public int getPrintStatus() {
        return printStatus;
    }

    public void setPrintStatusReason(int reason) {
        printStatusReason = reason;
    }

    public int getPrintStatusReason() {
        return printStatusReason;
    }

    public void setScanStatus(int status) {
        scanStatus = status;
    }

    public int getScanStatus() {
        return scanStatus;
    }

    public void setScanStatusReason(int reason) {
        scanStatusReason = reason;
    }

    public int getScanStatusReason() {
        return scanStatusReason;
    }

    public void setInkStatus(InkStatus[] status) {
        this.inkStatus = status;
    }

    /**
     * Returns the stored array itself, so changes made through it alter this object.
     */
    public InkStatus[] getInkStatus() {
        return this.inkStatus;
    }

    public void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setOutOfPaper(boolean outOfpaper) {
        isOutOfPaper = outOfpaper;
    }

    public boolean isOutOfPaper() {
        return isOutOfPaper;
    }

    public void setCustomInfo(String info) {
        customInfo = info;
    }

    public String getCustomInfo() {
        return customInfo;
    }
}
