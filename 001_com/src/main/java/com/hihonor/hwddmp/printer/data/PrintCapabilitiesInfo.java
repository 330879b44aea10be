/*
 * Holds a printer's capabilities and passes them between processes as a Parcelable. Arrays, ints
 * and the custom string go through Parcel's own methods. The default media size, minimum margins,
 * and each resolution and media size are instead wrapped in a PrintAttributes built with only that
 * value, then unwrapped when read. The Parcel constructor, called from
 * PrintCapabilitiesInfoCreator, must read fields in exactly the order writeToParcel writes them.
 */
package com.hihonor.hwddmp.printer.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.print.PrintAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrintCapabilitiesInfo implements Parcelable {
    /**
     * @see Creator
     */
    public static final Creator CREATOR = new PrintCapabilitiesInfoCreator();

    /**
     * The raw-typed setters store any List here; writeToParcel casts each element, so a wrong
     * element type fails there with ClassCastException.
     */
    private List<PrintAttributes.Resolution> resolutions;

    private List<PrintAttributes.MediaSize> mediaSizes;

    private PrintAttributes.MediaSize defaultMediaSize;

    private PrintAttributes.Margins minMargins;

    private String customPrintCapabilities;

    private String[] colorModes;

    private String[] duplexModes;

    private String[] mediaTypes;

    private String[] borderModes;

    /**
     * All four media bounds stay -1 until setMediaSizeRange is called.
     */
    private int minMediaWidth = -1;

    private int maxMediaWidth = -1;

    private int minMediaHeight = -1;

    private int maxMediaHeight = -1;

    private int[] supportPrintQuality;

    public PrintCapabilitiesInfo() {
    }

    /**
     * Reads four string arrays, the quality int array, four bounds, the custom string, two
     * single-value PrintAttributes and then two lists, mirroring writeToParcel.
     */
    protected PrintCapabilitiesInfo(Parcel in) {
        colorModes = in.createStringArray();
        duplexModes = in.createStringArray();
        mediaTypes = in.createStringArray();
        borderModes = in.createStringArray();
        supportPrintQuality = in.createIntArray();

        minMediaWidth = in.readInt();
        maxMediaWidth = in.readInt();
        minMediaHeight = in.readInt();
        maxMediaHeight = in.readInt();
        customPrintCapabilities = in.readString();

        // writeToParcel always writes a wrapper even when defaultMediaSize is null, so
        // getMediaSize() can return null here.
        PrintAttributes defaultMediaSizeAttr = in.readParcelable(PrintAttributes.class.getClassLoader());
        defaultMediaSize = defaultMediaSizeAttr == null ? null : defaultMediaSizeAttr.getMediaSize();

        PrintAttributes minMarginsAttr = in.readParcelable(PrintAttributes.class.getClassLoader());
        minMargins = minMarginsAttr == null ? null : minMarginsAttr.getMinMargins();

        // writeToParcel always writes a list, empty when the field was null, so a null list comes
        // back as an empty one.
        List<PrintAttributes> listResolutions = in.readArrayList(PrintAttributes.class.getClassLoader());
        if (listResolutions == null) {
            resolutions = null;
        } else {
            resolutions = new ArrayList<>();
            for (PrintAttributes resolutionAttrs : listResolutions) {
                // Each wrapper carries only a resolution, so only that attribute is taken from it.
                resolutions.add(resolutionAttrs.getResolution());
            }
        }

        List<PrintAttributes> listMediaSizes = in.readArrayList(PrintAttributes.class.getClassLoader());
        if (listResolutions == null) {
            mediaSizes = null;
        } else {
            mediaSizes = new ArrayList<>();
            for (PrintAttributes mediaSizeAttr : listMediaSizes) {
                mediaSizes.add(mediaSizeAttr.getMediaSize());
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format; any change must be mirrored in the Parcel constructor or
        // every later field is misread.
        dest.writeStringArray(colorModes);
        dest.writeStringArray(duplexModes);
        dest.writeStringArray(mediaTypes);
        dest.writeStringArray(borderModes);
        dest.writeIntArray(supportPrintQuality);

        // Bounds go out as min width, max width, min height, max height, which differs from the
        // argument order of setMediaSizeRange.
        dest.writeInt(minMediaWidth);
        dest.writeInt(maxMediaWidth);
        dest.writeInt(minMediaHeight);
        dest.writeInt(maxMediaHeight);
        dest.writeString(customPrintCapabilities);

        // The media size and margins travel inside a PrintAttributes, which Parcel can write; the
        // reader pulls the single value back out.
        dest.writeParcelable(new PrintAttributes.Builder().setMediaSize(defaultMediaSize).build(), flags);
        dest.writeParcelable(new PrintAttributes.Builder().setMinMargins(minMargins).build(), flags);

        // A null resolutions list is written as an empty list.
        List<PrintAttributes> listResolutions = new ArrayList<>();
        if (this.resolutions != null) {
            for (PrintAttributes.Resolution resolution : this.resolutions) {
                listResolutions.add(new PrintAttributes.Builder().setResolution(resolution).build());
            }
        }
        dest.writeList(listResolutions);

        List<PrintAttributes> listMediaSizes = new ArrayList<>();
        if (this.mediaSizes != null) {
            for (PrintAttributes.MediaSize mediaSize : this.mediaSizes) {
                listMediaSizes.add(new PrintAttributes.Builder().setMediaSize(mediaSize).build());
            }
        }
        dest.writeList(listMediaSizes);
    }

    /**
     * These setters and getters store and return the caller's arrays and lists themselves, without
     * copying.
     */
    public void setColorModes(String[] colorModes) {
        this.colorModes = colorModes;
    }

    public String[] getColorModes() {
        return this.colorModes;
    }

    public void setDuplexModes(String[] duplexModes) {
        this.duplexModes = duplexModes;
    }

    public String[] getDuplexModes() {
        return this.duplexModes;
    }

    public void setMediaTypes(String[] mediaTypes) {
        this.mediaTypes = mediaTypes;
    }

    public String[] getMediaTypes() {
        return this.mediaTypes;
    }

    public void setBorderModes(String[] borderModes) {
        this.borderModes = borderModes;
    }

    public String[] getBorderModes() {
        return this.borderModes;
    }

    public void setSupportPrintQuality(int[] supportPrintQuality) {
        this.supportPrintQuality = supportPrintQuality;
    }

    public int[] getSupportPrintQuality() {
        return this.supportPrintQuality;
    }

    /**
     * set media size range
     *
     * @param minMediaWidth  min media width
     * @param minMediaHeight min media height
     * @param maxMediaWidth  max media width
     * @param maxMediaHeight max media height
     */
    public void setMediaSizeRange(int minMediaWidth, int minMediaHeight, int maxMediaWidth, int maxMediaHeight) {
        this.minMediaWidth = minMediaWidth;
        this.minMediaHeight = minMediaHeight;
        this.maxMediaWidth = maxMediaWidth;
        this.maxMediaHeight = maxMediaHeight;
    }

    public int getMinMediaWidth() {
        return minMediaWidth;
    }

    public int getMinMediaHeight() {
        return minMediaHeight;
    }

    public int getMaxMediaWidth() {
        return maxMediaWidth;
    }

    public int getMaxMediaHeight() {
        return maxMediaHeight;
    }

    public void setDefaultMediaSize(PrintAttributes.MediaSize defaultMediaSize) {
        this.defaultMediaSize = defaultMediaSize;
    }

    public PrintAttributes.MediaSize getDefaultMediaSize() {
        return defaultMediaSize;
    }

    /**
     * Elements must be PrintAttributes.MediaSize; the raw List is only checked when writeToParcel
     * iterates it.
     */
    public void setMediaSizes(List mediaSizes) {
        this.mediaSizes = mediaSizes;
    }

    public List getMediaSizes() {
        return mediaSizes;
    }

    public void setMinMargins(PrintAttributes.Margins minMargins) {
        this.minMargins = minMargins;
    }

    public PrintAttributes.Margins getMinMargins() {
        return minMargins;
    }

    /**
     * Elements must be PrintAttributes.Resolution, checked only when writeToParcel iterates the
     * list.
     */
    public void setResolutions(List resolutions) {
        this.resolutions = resolutions;
    }

    public List getResolutions() {
        return resolutions;
    }

    public void setCustomPrintCapabilities(String customPrintCapabilities) {
        this.customPrintCapabilities = customPrintCapabilities;
    }

    public String getCustomPrintCapabilities() {
        return customPrintCapabilities;
    }

    @Override
    public String toString() {
        return "PrintCapabilitiesInfo{"
                + "minMargins=" + minMargins
                + ", defaultMediaSize=" + defaultMediaSize
                + ", mediaSizes=" + mediaSizes
                + ", resolutions=" + resolutions
                + ", colorModes=" + Arrays.toString(colorModes)
                + ", duplexModes=" + Arrays.toString(duplexModes)
                + ", mediaTypes=" + Arrays.toString(mediaTypes)
                + ", borderModes=" + Arrays.toString(borderModes)
                + ", supportPrintQuality=" + Arrays.toString(supportPrintQuality)
                + ", minMediaWidth=" + minMediaWidth
                + ", maxMediaWidth=" + maxMediaWidth
                + ", minMediaHeight=" + minMediaHeight
                + ", maxMediaHeight=" + maxMediaHeight
                + ", customPrintCapabilities='" + customPrintCapabilities + '\''
                + '}';
    }
}
