/*
 * Holds one scan job's data and sends it across processes as a Parcelable. It is built through a
 * public no-argument constructor and setters. writeToParcel and the Parcel constructor share the
 * same field order.
 */
package com.hihonor.print;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A scan job of the print API: id, printer, settings and state (0 created, 1 scanning,
 * 2 done, 3 failed, ...).
 */
public final class HnScanJobInfo implements Parcelable {
    public static final Parcelable.Creator<HnScanJobInfo> CREATOR = new Parcelable.Creator<HnScanJobInfo>() {
        @Override
        public HnScanJobInfo createFromParcel(Parcel parcel) {
            return new HnScanJobInfo(parcel);
        }

        @Override
        public HnScanJobInfo[] newArray(int size) {
            return new HnScanJobInfo[size];
        }
    };

    private HnScanJobId mId;
    private PrinterId mPrinterId;
    private String mPrinterName;
    private long mCreationTime;
    private HnScanSettings mScanSettings;
    /**
     * The state starts at 0 from the no-argument constructor, and setState stores any int as
     * given.
     */
    private int mState;

    public HnScanJobInfo() {
    }

    private HnScanJobInfo(Parcel parcel) {
        // readParcelable with each class's loader pairs with writeParcelable. writeParcelable
        // records the class and accepts null, so an unset id, printer id or settings reads back as
        // null.
        mId = parcel.readParcelable(HnScanJobId.class.getClassLoader());
        mPrinterId = parcel.readParcelable(PrinterId.class.getClassLoader());
        mPrinterName = parcel.readString();
        // The creation time travels as a long, between the printer name and the settings. Moving a
        // read here needs the same move in writeToParcel.
        mCreationTime = parcel.readLong();
        mScanSettings = parcel.readParcelable(HnScanSettings.class.getClassLoader());
        mState = parcel.readInt();
    }

    public HnScanJobId getId() {
        return mId;
    }

    public void setId(HnScanJobId id) {
        mId = id;
    }

    public PrinterId getPrinterId() {
        return mPrinterId;
    }

    public void setPrinterId(PrinterId printerId) {
        mPrinterId = printerId;
    }

    public void setPrinterName(String printerName) {
        mPrinterName = printerName;
    }

    public void setCreationTime(long creationTime) {
        mCreationTime = creationTime;
    }

    public HnScanSettings getScanSettings() {
        return mScanSettings;
    }

    public void setScanSettings(HnScanSettings scanSettings) {
        mScanSettings = scanSettings;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(mId, flags);
        parcel.writeParcelable(mPrinterId, flags);
        parcel.writeString(mPrinterName);
        parcel.writeLong(mCreationTime);
        parcel.writeParcelable(mScanSettings, flags);
        parcel.writeInt(mState);
    }

    @Override
    public String toString() {
        return "HnScanJobInfo{id=" + mId + ", printerId=" + mPrinterId + ", printerName=" + mPrinterName
                + ", state=" + mState + "}";
    }
}
