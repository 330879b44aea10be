/*
 * Parcelable value pairing a display name with a quality code, where only the code decides
 * equality and the hash. An instance read from a Parcel must carry code 3, 4 or 5 (the DRAFT,
 * NORMAL and HIGH constants), or construction throws IllegalArgumentException. The public
 * two-argument constructor stores whatever code it is given.
 */
package com.hihonor.print;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 输出品质参数定义
 *
 * @see android.os.Parcelable
 */
public class HnPrintQuality implements Parcelable {
    /**
     * 低输出品质
     */
    public static final int PRINT_QUALITY_DRAFT = 3;
    /**
     * 普通输出品质
     */
    public static final int PRINT_QUALITY_NORMAL = 4;
    /**
     * 高输出品质
     */
    public static final int PRINT_QUALITY_HIGH = 5;
    /**
     * Both factory paths go through the Parcel constructor, so each unparcelled instance is
     * validated.
     */
    public static final Parcelable.Creator<HnPrintQuality> CREATOR =
            new Parcelable.Creator<HnPrintQuality>() {
                @Override
                public HnPrintQuality createFromParcel(Parcel source) {
                    return new HnPrintQuality(source);
                }

                @Override
                public HnPrintQuality[] newArray(int size) {
                    return new HnPrintQuality[size];
                }
            };
    private final String mPrintQualityName;
    private final int mPrintQualityCode;

    public HnPrintQuality(String printQualityName, int printQualityCode) {
        mPrintQualityName = printQualityName;
        mPrintQualityCode = printQualityCode;
    }

    /**
     * Reads the name and then the code, the same order writeToParcel writes them; any other order
     * would misread the parcel.
     */
    public HnPrintQuality(Parcel in) {
        mPrintQualityName = in.readString();
        mPrintQualityCode = checkQuality(in.readInt());
    }

    /**
     * Returns 3, 4 or 5 unchanged; any other value, such as 0, throws.
     */
    private static int checkQuality(int printQuality) {
        switch (printQuality) {
            case PRINT_QUALITY_DRAFT:
            case PRINT_QUALITY_NORMAL:
            case PRINT_QUALITY_HIGH:
                return printQuality;
            default:
                throw new IllegalArgumentException("printQuality is invalid.");
        }
    }

    public String getPrintQualityName() {
        return mPrintQualityName;
    }

    public int getPrintQualityCode() {
        return mPrintQualityCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "HnPrintQuality{" + "mPrintQualityName='" + mPrintQualityName + '\''
                + ", mPrintQualityCode=" + mPrintQualityCode + '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        HnPrintQuality printQuality = (obj instanceof HnPrintQuality) ? (HnPrintQuality) obj : null;
        if (printQuality == null) {
            return false;
        }

        // Names are ignored, so ("Draft", 3) equals ("Low", 3).
        return mPrintQualityCode == printQuality.mPrintQualityCode;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Yields 31 + code, e.g. 34 for code 3; this matches equals because both depend only on
        // the code.
        return prime + mPrintQualityCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with the Parcel constructor: string first, then int.
        dest.writeString(mPrintQualityName);
        dest.writeInt(mPrintQualityCode);
    }
}
