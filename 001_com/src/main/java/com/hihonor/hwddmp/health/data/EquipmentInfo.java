/*
 * Describes a piece of equipment with six strings (manufacturer, model, serial number, firmware
 * and hardware versions, and extInfo) and moves them between processes as a Parcelable. Every
 * field is a String, so writeToParcel and the Parcel constructor must agree on position alone. A
 * mismatch would not fail; it would put, say, the model into the manufacturer field.
 */
package com.hihonor.hwddmp.health.data;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.CommonHelpers;

public class EquipmentInfo implements Parcelable {
    public static final Creator<EquipmentInfo> CREATOR = new Creator<EquipmentInfo>() {
        @Override
        public EquipmentInfo createFromParcel(Parcel in) {
            return new EquipmentInfo(in);
        }

        @Override
        public EquipmentInfo[] newArray(int size) {
            return new EquipmentInfo[size];
        }
    };

    /**
     * The fields are declared alphabetically, which is not the parcel order; writeToParcel sets
     * the parcel order.
     */
    private String extInfo;

    private String firmwareVersion;

    private String hardwareVersion;

    private String manufacturer;

    private String model;

    private String serialNumber;

    /**
     * All six strings start null.
     */
    public EquipmentInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getExtInfo() {
        return this.extInfo;
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public String getHardwareVersion() {
        return this.hardwareVersion;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public String getModel() {
        return this.model;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * A null field appears as null inside the quotes, since StringBuilder.append prints a null
     * String that way.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("EquipmentInfo{manufacturer='");
        sb.append(this.manufacturer);
        sb.append("', model='");
        sb.append(this.model);
        sb.append("', serialNumber='");
        sb.append(this.serialNumber);
        sb.append("', firmwareVersion='");
        sb.append(this.firmwareVersion);
        sb.append("', hardwareVersion='");
        sb.append(this.hardwareVersion);
        sb.append("', extInfo='");
        return CommonHelpers.appendTwo(sb, this.extInfo, "'}");
    }

    /**
     * Writes manufacturer, model, serialNumber, firmwareVersion, hardwareVersion, then extInfo;
     * null strings are written as null markers and read back as null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.manufacturer);
        parcel.writeString(this.model);
        parcel.writeString(this.serialNumber);
        parcel.writeString(this.firmwareVersion);
        parcel.writeString(this.hardwareVersion);
        parcel.writeString(this.extInfo);
    }

    /**
     * Reads the six strings in the order writeToParcel wrote them, so a new field must be added at
     * the same point on both sides.
     */
    protected EquipmentInfo(Parcel parcel) {
        this.manufacturer = parcel.readString();
        this.model = parcel.readString();
        this.serialNumber = parcel.readString();
        this.firmwareVersion = parcel.readString();
        this.hardwareVersion = parcel.readString();
        this.extInfo = parcel.readString();
    }
}
