/*
 * Holds a scanner's capabilities as a Parcelable: supported color modes, content types, document
 * formats and resolutions as string arrays, size bounds as ints, one default string per list and a
 * custom string. writeToParcel sends the fields one by one. The Parcel constructor, called from
 * ScanCapabilitiesInfoCreator, must read them back in exactly that order.
 */
package com.hihonor.hwddmp.printer.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ScanCapabilitiesInfo implements Parcelable {
    /**
     * @see Creator
     */
    public static final Creator CREATOR = new ScanCapabilitiesInfoCreator();

    /**
     * Null arrays survive the parcel: writeStringArray records a null marker and createStringArray
     * returns null for it.
     */
    private String[] colorModes;

    private String[] contentTypes;

    private String[] documentFormats;

    private String[] resolutions;

    /**
     * Size bounds default to 0 here, unlike the -1 default in PrintCapabilitiesInfo; no check
     * keeps min at or below max.
     */
    private int minWidth;

    private int maxWidth;

    private int minHeight;

    private int maxHeight;

    /**
     * Each default is a separate string; nothing checks that it appears in the matching array.
     */
    private String defaultColorMode;

    private String defaultContentType;

    private String defaultDocumentFormat;

    private String defaultResolution;

    private String customScanCapabilities;

    public ScanCapabilitiesInfo() {
    }

    /**
     * Reads four string arrays, four ints and five strings, the same sequence writeToParcel
     * writes.
     */
    protected ScanCapabilitiesInfo(Parcel in) {
        colorModes = in.createStringArray();
        contentTypes = in.createStringArray();
        documentFormats = in.createStringArray();
        resolutions = in.createStringArray();
        minWidth = in.readInt();
        maxWidth = in.readInt();
        minHeight = in.readInt();
        maxHeight = in.readInt();
        defaultColorMode = in.readString();
        defaultContentType = in.readString();
        defaultDocumentFormat = in.readString();
        defaultResolution = in.readString();
        customScanCapabilities = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order without changing the constructor shifts every later field on read.
        dest.writeStringArray(colorModes);
        dest.writeStringArray(contentTypes);
        dest.writeStringArray(documentFormats);
        dest.writeStringArray(resolutions);
        dest.writeInt(minWidth);
        dest.writeInt(maxWidth);
        dest.writeInt(minHeight);
        dest.writeInt(maxHeight);
        dest.writeString(defaultColorMode);
        dest.writeString(defaultContentType);
        dest.writeString(defaultDocumentFormat);
        dest.writeString(defaultResolution);
        dest.writeString(customScanCapabilities);
    }

    /**
     * Setters and getters keep and hand back the caller's arrays without copying.
     */
    public void setColorModes(String[] colorModes) {
        this.colorModes = colorModes;
    }

    public String[] getColorModes() {
        return colorModes;
    }

    public void setContentTypes(String[] contentTypes) {
        this.contentTypes = contentTypes;
    }

    public String[] getContentTypes() {
        return contentTypes;
    }

    public void setDocumentFormats(String[] documentFormats) {
        this.documentFormats = documentFormats;
    }

    public String[] getDocumentFormats() {
        return documentFormats;
    }

    /**
     * set resolutions
     * @param resolutions resolutions
     */
    public void setResolutions(String[] resolutions) {
        // Resolutions are opaque strings here, not PrintAttributes.Resolution objects, so they
        // parcel directly.
        this.resolutions = resolutions;
    }

    public String[] getResolutions() {
        return this.resolutions;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setDefaultColorMode(String defaultColorMode) {
        this.defaultColorMode = defaultColorMode;
    }

    public String getDefaultColorMode() {
        return defaultColorMode;
    }

    public void setDefaultContentType(String defaultContentType) {
        this.defaultContentType = defaultContentType;
    }

    public String getDefaultContentType() {
        return defaultContentType;
    }

    public void setDefaultDocumentFormat(String defaultDocumentFormat) {
        this.defaultDocumentFormat = defaultDocumentFormat;
    }

    public String getDefaultDocumentFormat() {
        return defaultDocumentFormat;
    }

    public void setDefaultResolution(String defaultResolution) {
        this.defaultResolution = defaultResolution;
    }

    public String getDefaultResolution() {
        return defaultResolution;
    }

    public void setCustomScanCapabilities(String customScanCapabilities) {
        this.customScanCapabilities = customScanCapabilities;
    }

    public String getCustomScanCapabilities() {
        return customScanCapabilities;
    }
}
