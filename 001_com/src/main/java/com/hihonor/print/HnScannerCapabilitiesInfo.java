/*
 * Describes a scanner's abilities: the allowed values for content type, document format, color
 * mode and resolution, a default for each, and the largest and smallest scan size. It is a mutable
 * bean filled through setters and moved between processes as a Parcelable. The protected parcel
 * constructor and writeToParcel must keep the same field order. Arrays are stored and returned by
 * reference, so a caller that changes a returned array changes this object too.
 */
package com.hihonor.print;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a scanner can do: content types, document formats, color modes and resolutions, with a
 * default for each, and the scan area limits.
 */
public class HnScannerCapabilitiesInfo implements Parcelable {
    /**
     * CREATOR rebuilds instances through the protected parcel constructor. newArray only allocates
     * an array of the given size with every slot null.
     */
    public static final Parcelable.Creator<HnScannerCapabilitiesInfo> CREATOR =
            new Parcelable.Creator<HnScannerCapabilitiesInfo>() {
                @Override
                public HnScannerCapabilitiesInfo createFromParcel(Parcel parcel) {
                    return new HnScannerCapabilitiesInfo(parcel);
                }

                @Override
                public HnScannerCapabilitiesInfo[] newArray(int size) {
                    return new HnScannerCapabilitiesInfo[size];
                }
            };

    /**
     * Each array lists the allowed values for one setting, and the matching default field below
     * names one value. Nothing here checks that the default appears in its array.
     */
    private String[] mContentTypes;
    private String[] mDocumentFormats;
    private String[] mColorModes;
    private String[] mSupportedResolutions;
    private String mDefaultContentType;
    private String mDefaultDocumentFormat;
    private String mDefaultColorMode;
    private String mDefaultResolution;
    /**
     * These four scan area limits are 0 until set or read from a parcel.
     */
    private int mMaxWidth;
    private int mMaxHeight;
    private int mMinWidth;
    private int mMinHeight;

    public HnScannerCapabilitiesInfo() {
    }

    /**
     * Reads in write order: four string arrays, four default strings, then max width, max height,
     * min width and min height. createStringArray returns null for an array written as null, so an
     * unset list stays null after the round trip.
     */
    protected HnScannerCapabilitiesInfo(Parcel parcel) {
        mContentTypes = parcel.createStringArray();
        mDocumentFormats = parcel.createStringArray();
        mColorModes = parcel.createStringArray();
        mSupportedResolutions = parcel.createStringArray();
        mDefaultContentType = parcel.readString();
        mDefaultDocumentFormat = parcel.readString();
        mDefaultColorMode = parcel.readString();
        mDefaultResolution = parcel.readString();
        mMaxWidth = parcel.readInt();
        mMaxHeight = parcel.readInt();
        mMinWidth = parcel.readInt();
        mMinHeight = parcel.readInt();
    }

    public String[] getContentTypes() {
        return mContentTypes;
    }

    public void setContentTypes(String[] contentTypes) {
        mContentTypes = contentTypes;
    }

    public String[] getDocumentFormats() {
        return mDocumentFormats;
    }

    public void setDocumentFormats(String[] documentFormats) {
        mDocumentFormats = documentFormats;
    }

    public String[] getColorModes() {
        return mColorModes;
    }

    public void setColorModes(String[] colorModes) {
        mColorModes = colorModes;
    }

    public String[] getSupportedResolutions() {
        return mSupportedResolutions;
    }

    public void setSupportedResolutions(String[] supportedResolutions) {
        mSupportedResolutions = supportedResolutions;
    }

    public String getDefaultContentType() {
        return mDefaultContentType;
    }

    public void setDefaultContentType(String defaultContentType) {
        mDefaultContentType = defaultContentType;
    }

    public String getDefaultDocumentFormat() {
        return mDefaultDocumentFormat;
    }

    public void setDefaultDocumentFormat(String defaultDocumentFormat) {
        mDefaultDocumentFormat = defaultDocumentFormat;
    }

    public String getDefaultColorMode() {
        return mDefaultColorMode;
    }

    public void setDefaultColorMode(String defaultColorMode) {
        mDefaultColorMode = defaultColorMode;
    }

    public String getDefaultResolution() {
        return mDefaultResolution;
    }

    public void setDefaultResolution(String defaultResolution) {
        mDefaultResolution = defaultResolution;
    }

    public int getMaxWidth() {
        return mMaxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
    }

    public int getMaxHeight() {
        return mMaxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
    }

    public int getMinWidth() {
        return mMinWidth;
    }

    public void setMinWidth(int minWidth) {
        mMinWidth = minWidth;
    }

    public int getMinHeight() {
        return mMinHeight;
    }

    public void setMinHeight(int minHeight) {
        mMinHeight = minHeight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This sequence is the wire format. A new field must be added at the same position in the
        // parcel constructor, or every field after it is read into the wrong member.
        parcel.writeStringArray(mContentTypes);
        parcel.writeStringArray(mDocumentFormats);
        parcel.writeStringArray(mColorModes);
        parcel.writeStringArray(mSupportedResolutions);
        parcel.writeString(mDefaultContentType);
        parcel.writeString(mDefaultDocumentFormat);
        parcel.writeString(mDefaultColorMode);
        parcel.writeString(mDefaultResolution);
        parcel.writeInt(mMaxWidth);
        parcel.writeInt(mMaxHeight);
        parcel.writeInt(mMinWidth);
        parcel.writeInt(mMinHeight);
    }
}
