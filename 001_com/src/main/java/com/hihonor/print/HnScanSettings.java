/*
 * Holds the chosen content type, document format, color mode, resolution and scan area of one scan
 * job, and carries them across processes as a Parcelable. Callers fill a no-argument instance
 * through the setters. The receiving side rebuilds it through CREATOR, which reads the fields back
 * in the same order writeToParcel wrote them.
 */
package com.hihonor.print;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Settings of a scan job: content type, document format, color mode, resolution and scan area.
 */
public final class HnScanSettings implements Parcelable {
    public static final Parcelable.Creator<HnScanSettings> CREATOR = new Parcelable.Creator<HnScanSettings>() {
        @Override
        public HnScanSettings createFromParcel(Parcel parcel) {
            return new HnScanSettings(parcel);
        }

        @Override
        public HnScanSettings[] newArray(int size) {
            return new HnScanSettings[size];
        }
    };

    private String mContentType;
    private String mDocumentFormat;
    private String mColorMode;
    private String mResolution;
    /**
     * Width and height stay 0 until set, and the setters store any int as given.
     */
    private int mScanWidth;
    private int mScanHeight;

    public HnScanSettings() {
    }

    /**
     * The reads must follow writeToParcel's order exactly: four strings, then width, then height.
     * A Parcel has no field names, so swapping any two steps would put a value in the wrong field
     * with no error.
     */
    private HnScanSettings(Parcel parcel) {
        mContentType = parcel.readString();
        mDocumentFormat = parcel.readString();
        mColorMode = parcel.readString();
        mResolution = parcel.readString();
        mScanWidth = parcel.readInt();
        mScanHeight = parcel.readInt();
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public String getDocumentFormat() {
        return mDocumentFormat;
    }

    public void setDocumentFormat(String documentFormat) {
        mDocumentFormat = documentFormat;
    }

    public String getColorMode() {
        return mColorMode;
    }

    public void setColorMode(String colorMode) {
        mColorMode = colorMode;
    }

    public String getResolution() {
        return mResolution;
    }

    public void setResolution(String resolution) {
        mResolution = resolution;
    }

    public int getScanWidth() {
        return mScanWidth;
    }

    public void setScanWidth(int scanWidth) {
        mScanWidth = scanWidth;
    }

    public int getScanHeight() {
        return mScanHeight;
    }

    public void setScanHeight(int scanHeight) {
        mScanHeight = scanHeight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The strings may be null, since writeString and readString carry null through, so an
        // unset field arrives as null on the other side.
        parcel.writeString(mContentType);
        parcel.writeString(mDocumentFormat);
        parcel.writeString(mColorMode);
        parcel.writeString(mResolution);
        parcel.writeInt(mScanWidth);
        parcel.writeInt(mScanHeight);
    }
}
