/*
 * Carries the preview's print choices to the printing screen as a Parcelable: the printer
 * attributes plus copies, page ranges and the orientation, filling and paper codes, each stored as
 * set with no checks.
 */
package com.hihonor.print.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.print.PageRange;

import com.hihonor.print.HnPrintAttributes;

/**
 * The print settings chosen on the preview screen: the printer attributes, copies, pages,
 * orientation, filling mode and paper type. Handed from the preview to the printing screen.
 */
public class HonorPrintAttributes implements Parcelable {
    /**
     * Rebuilds an instance through the private parcel constructor.
     */
    public static final Creator<HonorPrintAttributes> CREATOR = new Creator<HonorPrintAttributes>() {
        @Override
        public HonorPrintAttributes createFromParcel(Parcel parcel) {
            return new HonorPrintAttributes(parcel);
        }

        @Override
        public HonorPrintAttributes[] newArray(int size) {
            return new HonorPrintAttributes[size];
        }
    };

    private HnPrintAttributes mHnPrintAttributes;
    private int mCopies;
    /**
     * May be null; writeTypedArray and createTypedArray carry a null array through the parcel as
     * null.
     */
    private PageRange[] mPageRanges;
    private int mOrientationMode;
    private int mFillingMode;
    private int mPaperType;

    public HonorPrintAttributes() {
    }

    private HonorPrintAttributes(Parcel parcel) {
        // The read order must match writeToParcel exactly, so a new field goes at the same
        // position in both.
        mHnPrintAttributes = parcel.readParcelable(HnPrintAttributes.class.getClassLoader(), HnPrintAttributes.class);
        mCopies = parcel.readInt();
        mPageRanges = parcel.createTypedArray(PageRange.CREATOR);
        mOrientationMode = parcel.readInt();
        mFillingMode = parcel.readInt();
        mPaperType = parcel.readInt();
    }

    public HnPrintAttributes getHnPrintAttributes() {
        return mHnPrintAttributes;
    }

    public void setHnPrintAttributes(HnPrintAttributes hnPrintAttributes) {
        mHnPrintAttributes = hnPrintAttributes;
    }

    public int getCopies() {
        return mCopies;
    }

    public void setCopies(int copies) {
        mCopies = copies;
    }

    public PageRange[] getPageRanges() {
        return mPageRanges;
    }

    public void setPageRanges(PageRange[] pageRanges) {
        mPageRanges = pageRanges;
    }

    public int getOrientationMode() {
        return mOrientationMode;
    }

    public void setOrientationMode(int orientationMode) {
        mOrientationMode = orientationMode;
    }

    public int getFillingMode() {
        return mFillingMode;
    }

    public void setFillingMode(int fillingMode) {
        mFillingMode = fillingMode;
    }

    public int getPaperType() {
        return mPaperType;
    }

    public void setPaperType(int paperType) {
        mPaperType = paperType;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A null mHnPrintAttributes is written and read back as null.
        parcel.writeParcelable(mHnPrintAttributes, flags);
        parcel.writeInt(mCopies);
        parcel.writeTypedArray(mPageRanges, flags);
        parcel.writeInt(mOrientationMode);
        parcel.writeInt(mFillingMode);
        parcel.writeInt(mPaperType);
    }
}
