package com.hihonor.nearbyprint.scan;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.hwddmp.printer.data.ScanCapabilitiesInfo;

/**
 * Capabilities of scanner.
 */
public class ScannerCapabilities implements Parcelable {
    private String[] colorModes;
    private String[] contentTypes;
    private String[] documentFormats;
    private String[] resolutions;
    private int maxWidth;
    private int minWidth;
    private int minHeight;
    private int maxHeight;
    private String name;
    private String model;
    private String location;
    private String defaultResolution;
    private String defaultColorMode;
    private String defaultContentType;
    private String defaultDocumentFormat;


    /**
     * All sizes start at 0, which lets each size setter accept its first positive value.
     */
    public ScannerCapabilities() {
    }

    /**
     * set colorModes
     *
     * @param colorModes colorModes
     */
    public final void setColorModes(String[] colorModes) {
        this.colorModes = colorModes;
    }

    /**
     * set contentTypes
     *
     * @param contentTypes contentTypes
     */
    public final void setContentTypes(String[] contentTypes) {
        this.contentTypes = contentTypes;
    }

    /**
     * set name
     *
     * @param name name
     */
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * set model
     *
     * @param model model
     */
    public final void setModel(String model) {
        this.model = model;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * set location
     *
     * @param location location
     */
    public final void setLocation(String location) {
        this.location = location;
    }

    /**
     * set defaultResolution
     *
     * @param defaultResolution defaultResolution
     */
    public final void setDefaultResolution(String defaultResolution) {
        this.defaultResolution = defaultResolution;
    }

    /**
     * set documentFormats
     *
     * @param documentFormats documentFormats
     */
    public final void setDocumentFormats(String[] documentFormats) {
        this.documentFormats = documentFormats;
    }

    /**
     * set max height
     *
     * @param maxHeight maxHeight
     */
    public final void setMaxHeight(int maxHeight) {
        // Each of the four size setters keeps the first positive value. Once a dimension is above
        // zero, later calls are ignored, while a zero or negative value can still be replaced.
        if (this.maxHeight > 0) {
            return;
        }
        this.maxHeight = maxHeight;
    }

    /**
     * set min width
     *
     * @param minWidth minWidth
     */
    public final void setMinWidth(int minWidth) {
        // Keeps the first positive value, like setMaxHeight.
        if (this.minWidth > 0) {
            return;
        }
        this.minWidth = minWidth;
    }

    /**
     * set min height
     *
     * @param minHeight minHeight
     */
    public final void setMinHeight(int minHeight) {
        // Keeps the first positive value, like setMaxHeight.
        if (this.minHeight > 0) {
            return;
        }
        this.minHeight = minHeight;
    }

    /**
     * set max width
     *
     * @param maxWidth maxWidth
     */
    public final void setMaxWidth(int maxWidth) {
        // Keeps the first positive value, like setMaxHeight.
        if (this.maxWidth > 0) {
            return;
        }
        this.maxWidth = maxWidth;
    }

    /**
     * set resolutions
     *
     * @param resolutions resolutions
     */
    public final void setResolutions(String[] resolutions) {
        this.resolutions = resolutions;
    }

    public final void setDefaultColorMode(String defaultColorMode) {
        this.defaultColorMode = defaultColorMode;
    }

    public final void setDefaultContentType(String defaultContentType) {
        this.defaultContentType = defaultContentType;
    }

    public final void setDefaultDocumentFormat(String defaultDocumentFormat) {
        this.defaultDocumentFormat = defaultDocumentFormat;
    }

    /**
     * change ScannerCapabilities to ScanCapabilitiesInfo
     *
     * @return ScanCapabilitiesInfo
     */
    public final ScanCapabilitiesInfo toCapabilitiesInfo() {
        // name, model and location are not carried over; only the formats, the sizes and the
        // defaults reach the info object.
        ScanCapabilitiesInfo info = new ScanCapabilitiesInfo();
        info.setColorModes(colorModes);
        info.setContentTypes(contentTypes);
        info.setDocumentFormats(documentFormats);
        info.setResolutions(resolutions);
        info.setMinWidth(minWidth);
        info.setMaxWidth(maxWidth);
        info.setMinHeight(minHeight);
        info.setMaxHeight(maxHeight);
        info.setDefaultResolution(defaultResolution);
        info.setDefaultColorMode(defaultColorMode);
        info.setDefaultContentType(defaultContentType);
        info.setDefaultDocumentFormat(defaultDocumentFormat);
        return info;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Write order is the four string arrays, then the ints maxWidth, minWidth, minHeight and
        // maxHeight, then the seven strings. The Parcel constructor reads in this same order, so
        // any change must be made on both sides.
        dest.writeStringArray(colorModes);
        dest.writeStringArray(contentTypes);
        dest.writeStringArray(documentFormats);
        dest.writeStringArray(resolutions);
        dest.writeInt(this.maxWidth);
        dest.writeInt(this.minWidth);
        dest.writeInt(this.minHeight);
        dest.writeInt(this.maxHeight);
        dest.writeString(name);
        dest.writeString(model);
        dest.writeString(location);
        dest.writeString(defaultResolution);
        dest.writeString(defaultColorMode);
        dest.writeString(defaultContentType);
        dest.writeString(defaultDocumentFormat);
    }

    public static final Creator<ScannerCapabilities> CREATOR = new Creator<ScannerCapabilities>() {
        @Override
        public final ScannerCapabilities createFromParcel(Parcel parcel) {
            return new ScannerCapabilities(parcel);
        }

        @Override
        public final ScannerCapabilities[] newArray(int size) {
            return new ScannerCapabilities[size];
        }
    };

    /**
     * Mirrors writeToParcel field by field. The ints come as maxWidth, minWidth, minHeight,
     * maxHeight, not as width and height pairs.
     */
    public ScannerCapabilities(Parcel parcel) {
        this.colorModes = parcel.createStringArray();
        this.contentTypes = parcel.createStringArray();
        this.documentFormats = parcel.createStringArray();
        this.resolutions = parcel.createStringArray();

        this.maxWidth = parcel.readInt();
        this.minWidth = parcel.readInt();
        this.minHeight = parcel.readInt();
        this.maxHeight = parcel.readInt();

        this.name = parcel.readString();
        this.model = parcel.readString();
        this.location = parcel.readString();
        this.defaultResolution = parcel.readString();
        this.defaultColorMode = parcel.readString();
        this.defaultContentType = parcel.readString();
        this.defaultDocumentFormat = parcel.readString();
    }
}
