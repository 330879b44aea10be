/*
 * Carries a snapshot of one printer's state across processes as a Parcelable. The Builder fills a
 * single instance through its setters. writeToParcel and the Parcel constructor share one field
 * order, with the printer id led by a presence flag.
 */
package com.hihonor.print;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Status of a monitored printer: state (0 unknown, 1 idle, 3 busy or error, 4 offline), ink and
 * toner state (0 none, 1 normal, 2 low, 3 empty), paper, battery level and the reason code.
 */
public final class HnPrinterStatus implements Parcelable {
    public static final Parcelable.Creator<HnPrinterStatus> CREATOR =
            new Parcelable.Creator<HnPrinterStatus>() {
                @Override
                public HnPrinterStatus createFromParcel(Parcel parcel) {
                    return new HnPrinterStatus(parcel);
                }

                @Override
                public HnPrinterStatus[] newArray(int size) {
                    return new HnPrinterStatus[size];
                }
            };

    /**
     * This may be null, since neither the constructor nor the builder checks it. The parcel form
     * then writes a 0 flag and no id.
     */
    private final PrinterId mId;
    /**
     * Int fields that are never set stay 0, and mIsOutOfPaper stays false. For the status and the
     * ink or toner state, 0 is the unknown or none value listed above.
     */
    private int mStatus;
    private int mInkState;
    private int mTonerState;
    private boolean mIsOutOfPaper;
    private int mBatteryLevel;
    private int mPrintStatusReason;

    private HnPrinterStatus(PrinterId id) {
        mId = id;
    }

    private HnPrinterStatus(Parcel parcel) {
        // This reads in writeToParcel's order: the id flag and the id, then status, ink, toner,
        // the paper flag, battery level and reason.
        mId = parcel.readInt() != 0 ? PrinterId.CREATOR.createFromParcel(parcel) : null;
        mStatus = parcel.readInt();
        mInkState = parcel.readInt();
        mTonerState = parcel.readInt();
        mIsOutOfPaper = parcel.readInt() != 0;
        mBatteryLevel = parcel.readInt();
        mPrintStatusReason = parcel.readInt();
    }

    public PrinterId getId() {
        return mId;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getInkState() {
        return mInkState;
    }

    public int getTonerState() {
        return mTonerState;
    }

    public boolean isOutOfPaper() {
        return mIsOutOfPaper;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public int getPrintStatusReason() {
        return mPrintStatusReason;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(mId != null ? 1 : 0);
        if (mId != null) {
            mId.writeToParcel(parcel, flags);
        }
        parcel.writeInt(mStatus);
        parcel.writeInt(mInkState);
        parcel.writeInt(mTonerState);
        // The boolean travels as an int: 1 means out of paper, and any nonzero value reads back as
        // true.
        parcel.writeInt(mIsOutOfPaper ? 1 : 0);
        parcel.writeInt(mBatteryLevel);
        parcel.writeInt(mPrintStatusReason);
    }

    @Override
    public String toString() {
        return "HnPrinterStatus{id=" + mId + ", status=" + mStatus + ", inkState=" + mInkState
                + ", tonerState=" + mTonerState + ", outOfPaper=" + mIsOutOfPaper
                + ", batteryLevel=" + mBatteryLevel + ", reason=" + mPrintStatusReason + "}";
    }

    /**
     * Builder of a printer status.
     */
    public static final class Builder {
        /**
         * build returns this same instance, so setters called after build change the returned
         * status.
         */
        private final HnPrinterStatus mPrinterStatus;

        public Builder(PrinterId id) {
            mPrinterStatus = new HnPrinterStatus(id);
        }

        public Builder setStatus(int status) {
            mPrinterStatus.mStatus = status;
            return this;
        }

        public Builder setInkState(int inkState) {
            mPrinterStatus.mInkState = inkState;
            return this;
        }

        public Builder setTonerState(int tonerState) {
            mPrinterStatus.mTonerState = tonerState;
            return this;
        }

        public Builder setOutOfPaper(boolean isOutOfPaper) {
            mPrinterStatus.mIsOutOfPaper = isOutOfPaper;
            return this;
        }

        public Builder setBatteryLevel(int batteryLevel) {
            mPrinterStatus.mBatteryLevel = batteryLevel;
            return this;
        }

        public Builder setPrintStatusReason(int reason) {
            mPrinterStatus.mPrintStatusReason = reason;
            return this;
        }

        public HnPrinterStatus build() {
            return mPrinterStatus;
        }
    }
}
