/*
 * Carries three integer device settings and an extInfo string across processes as a Parcelable.
 * writeToParcel and the Parcel constructor use the same order: weightUnit, numericalPrecision,
 * screenOffTime, extInfo.
 */
package com.hihonor.hwddmp.health.data;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.CommonHelpers;

public class DeviceParameter implements Parcelable {
    public static final Creator<DeviceParameter> CREATOR = new Creator<DeviceParameter>() {
        @Override
        public DeviceParameter createFromParcel(Parcel in) {
            return new DeviceParameter(in);
        }

        @Override
        public DeviceParameter[] newArray(int size) {
            return new DeviceParameter[size];
        }
    };

    /**
     * The fields are package-private, so other classes in this package can read or change them
     * without the setters.
     */
    String extInfo;

    int numericalPrecision;

    int screenOffTime;

    int weightUnit;

    /**
     * Leaves all three integers at 0 and extInfo null.
     */
    public DeviceParameter() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getExtInfo() {
        return this.extInfo;
    }

    public int getNumericalPrecision() {
        return this.numericalPrecision;
    }

    public int getScreenOffTime() {
        return this.screenOffTime;
    }

    public int getWeightUnit() {
        return this.weightUnit;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public void setNumericalPrecision(int numericalPrecision) {
        this.numericalPrecision = numericalPrecision;
    }

    public void setScreenOffTime(int screenOffTime) {
        this.screenOffTime = screenOffTime;
    }

    public void setWeightUnit(int weightUnit) {
        this.weightUnit = weightUnit;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DeviceParameter{weightUnit=");
        sb.append(this.weightUnit);
        sb.append(", numericalPrecision=");
        sb.append(this.numericalPrecision);
        sb.append(", screenOffTime=");
        sb.append(this.screenOffTime);
        sb.append(", extInfo='");
        return CommonHelpers.appendTwo(sb, this.extInfo, "'}");
    }

    /**
     * Each int takes one four-byte slot. Changing the order here without changing the Parcel
     * constructor would, for example, put the screenOffTime value into numericalPrecision.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.weightUnit);
        parcel.writeInt(this.numericalPrecision);
        parcel.writeInt(this.screenOffTime);
        parcel.writeString(this.extInfo);
    }

    /**
     * The argument order matches the parcel order.
     */
    public DeviceParameter(int weightUnit, int numericalPrecision, int screenOffTime, String extInfo) {
        this.weightUnit = weightUnit;
        this.numericalPrecision = numericalPrecision;
        this.screenOffTime = screenOffTime;
        this.extInfo = extInfo;
    }

    /**
     * Reads in the order writeToParcel wrote; extInfo comes back null if it was null when written.
     */
    protected DeviceParameter(Parcel parcel) {
        this.weightUnit = parcel.readInt();
        this.numericalPrecision = parcel.readInt();
        this.screenOffTime = parcel.readInt();
        this.extInfo = parcel.readString();
    }
}
