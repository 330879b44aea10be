/*
 * Holds a printer's print capabilities and carries them across processes as a Parcelable. A
 * Builder fills one instance through its add and set methods and returns it. The Parcel
 * constructor reads back what writeToParcel wrote, field by field and in the same order. Media
 * sizes and resolutions go through the private read and write helpers, while print qualities use
 * the typed-list support of their own CREATOR. getDefaults turns the stored default values into a
 * print attributes object.
 */
package com.hihonor.print;

import android.os.Parcel;
import android.os.Parcelable;
import android.print.PrintAttributes.Margins;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintAttributes.Resolution;

import java.util.ArrayList;
import java.util.List;

/**
 * What a printer can do: media sizes, resolutions, color and duplex modes, margins, custom size
 * limits (-1: none) and print qualities, with a default for each.
 */
public final class HnPrinterCapabilitiesInfo implements Parcelable {
    public static final Parcelable.Creator<HnPrinterCapabilitiesInfo> CREATOR =
            new Parcelable.Creator<HnPrinterCapabilitiesInfo>() {
                @Override
                public HnPrinterCapabilitiesInfo createFromParcel(Parcel parcel) {
                    return new HnPrinterCapabilitiesInfo(parcel);
                }

                @Override
                public HnPrinterCapabilitiesInfo[] newArray(int size) {
                    return new HnPrinterCapabilitiesInfo[size];
                }
            };

    /**
     * The getters return these lists directly, so a caller that changes a returned list changes
     * this object. The builder adds to them without duplicates.
     */
    private final List<MediaSize> mMediaSizes = new ArrayList<>();
    private final List<Resolution> mResolutions = new ArrayList<>();
    private final List<HnPrintQuality> mPrintQualities = new ArrayList<>();
    private Margins mMinMargins = Margins.NO_MARGINS;
    private int mColorModes;
    private int mDuplexModes;
    /**
     * These stay -1 unless a builder setter or a parcel gives a value.
     */
    private int mSupportMaxWidth = -1;
    private int mSupportMaxHeight = -1;
    private int mSupportMinWidth = -1;
    private int mSupportMinHeight = -1;
    /**
     * This stays null until an add call passes isDefault true. writeToParcel writes a 0 flag for
     * null, and the reader then leaves the field null.
     */
    private MediaSize mDefaultMediaSize;
    private Resolution mDefaultResolution;
    private int mDefaultColorMode;
    private int mDefaultDuplexMode;

    private HnPrinterCapabilitiesInfo() {
    }

    /**
     * This reads in exactly the order writeToParcel writes: counted sizes, counted resolutions,
     * typed qualities, four margins, both mode masks, four limits, flagged default size and
     * resolution, then the default color and duplex modes. A change on one side must be made on
     * the other.
     */
    private HnPrinterCapabilitiesInfo(Parcel parcel) {
        int mediaSizeCount = parcel.readInt();
        for (int i = 0; i < mediaSizeCount; i++) {
            mMediaSizes.add(readMediaSize(parcel));
        }
        int resolutionCount = parcel.readInt();
        for (int i = 0; i < resolutionCount; i++) {
            mResolutions.add(readResolution(parcel));
        }
        parcel.readTypedList(mPrintQualities, HnPrintQuality.CREATOR);
        // Java evaluates arguments left to right, so the four ints arrive as left, top, right and
        // bottom. This is the order in which writeToParcel writes the margins.
        mMinMargins = new Margins(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt());
        mColorModes = parcel.readInt();
        mDuplexModes = parcel.readInt();
        mSupportMaxWidth = parcel.readInt();
        mSupportMaxHeight = parcel.readInt();
        mSupportMinWidth = parcel.readInt();
        mSupportMinHeight = parcel.readInt();
        mDefaultMediaSize = parcel.readInt() != 0 ? readMediaSize(parcel) : null;
        mDefaultResolution = parcel.readInt() != 0 ? readResolution(parcel) : null;
        mDefaultColorMode = parcel.readInt();
        mDefaultDuplexMode = parcel.readInt();
    }

    /**
     * This reads one entry in writeMediaSize's layout: the id, then a standard flag. When the flag
     * is nonzero, an orientation flag follows and the size is rebuilt from the standard size for
     * that id. Otherwise a label, a width and a height in mils follow.
     */
    private static MediaSize readMediaSize(Parcel parcel) {
        String id = parcel.readString();
        if (parcel.readInt() != 0) {
            MediaSize standard = HnPrintAttributes.HnMediaSize.getStandardMediaSizeById(id);
            boolean isPortrait = parcel.readInt() != 0;
            // The orientation flag picks the portrait or landscape form, so a standard size
            // written in landscape comes back in landscape.
            return isPortrait ? standard.asPortrait() : standard.asLandscape();
        }
        return new MediaSize(id, parcel.readString(), parcel.readInt(), parcel.readInt());
    }

    private static void writeMediaSize(Parcel parcel, MediaSize size) {
        parcel.writeString(size.getId());
        // A standard size's label is a resource of the print framework: it travels by its id.
        if (HnPrintAttributes.HnMediaSize.isStandard(size)) {
            parcel.writeInt(1);
            parcel.writeInt(size.isPortrait() ? 1 : 0);
            return;
        }
        // A custom size carries every value the four-argument MediaSize constructor needs: its
        // label, its width and its height in mils.
        parcel.writeInt(0);
        parcel.writeString(size.getLabel(null));
        parcel.writeInt(size.getWidthMils());
        parcel.writeInt(size.getHeightMils());
    }

    private static Resolution readResolution(Parcel parcel) {
        return new Resolution(parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readInt());
    }

    private static void writeResolution(Parcel parcel, Resolution resolution) {
        parcel.writeString(resolution.getId());
        parcel.writeString(resolution.getLabel());
        parcel.writeInt(resolution.getHorizontalDpi());
        parcel.writeInt(resolution.getVerticalDpi());
    }

    public List<MediaSize> getMediaSizes() {
        return mMediaSizes;
    }

    public List<Resolution> getResolutions() {
        return mResolutions;
    }

    public List<HnPrintQuality> getSupportPrintQualitys() {
        return mPrintQualities;
    }

    public Margins getMinMargins() {
        return mMinMargins;
    }

    public int getColorModes() {
        return mColorModes;
    }

    public int getDuplexModes() {
        return mDuplexModes;
    }

    public int getSupportMaxWidth() {
        return mSupportMaxWidth;
    }

    public int getSupportMaxHeight() {
        return mSupportMaxHeight;
    }

    public int getSupportMinWidth() {
        return mSupportMinWidth;
    }

    public int getSupportMinHeight() {
        return mSupportMinHeight;
    }

    /**
     * The default attributes: default media size, resolution, color and duplex mode, the minimum
     * margins and the first print quality.
     *
     * @return the default attributes
     */
    public HnPrintAttributes getDefaults() {
        // The stored defaults go to the builder as they are. This includes a null media size or
        // resolution when no add call marked one as the default.
        HnPrintAttributes.Builder builder = new HnPrintAttributes.Builder()
                .setMediaSize(mDefaultMediaSize)
                .setResolution(mDefaultResolution)
                .setMinMargins(mMinMargins)
                .setColorMode(mDefaultColorMode)
                .setDuplexMode(mDefaultDuplexMode);
        // Only the first quality in list order is used, which is the first one added through the
        // builder or read from the parcel. With no qualities, the print quality is left unset.
        if (!mPrintQualities.isEmpty()) {
            builder.setPrintQuality(mPrintQualities.get(0).getPrintQualityCode());
        }
        return builder.build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Each list is preceded by its size so the reader knows how many entries follow. An empty
        // list writes just 0.
        parcel.writeInt(mMediaSizes.size());
        for (MediaSize size : mMediaSizes) {
            writeMediaSize(parcel, size);
        }
        parcel.writeInt(mResolutions.size());
        for (Resolution resolution : mResolutions) {
            writeResolution(parcel, resolution);
        }
        parcel.writeTypedList(mPrintQualities);
        parcel.writeInt(mMinMargins.getLeftMils());
        parcel.writeInt(mMinMargins.getTopMils());
        parcel.writeInt(mMinMargins.getRightMils());
        parcel.writeInt(mMinMargins.getBottomMils());
        parcel.writeInt(mColorModes);
        parcel.writeInt(mDuplexModes);
        parcel.writeInt(mSupportMaxWidth);
        parcel.writeInt(mSupportMaxHeight);
        parcel.writeInt(mSupportMinWidth);
        parcel.writeInt(mSupportMinHeight);
        // A 1 or 0 flag precedes each optional default so the reader knows whether an entry
        // follows.
        parcel.writeInt(mDefaultMediaSize != null ? 1 : 0);
        if (mDefaultMediaSize != null) {
            writeMediaSize(parcel, mDefaultMediaSize);
        }
        parcel.writeInt(mDefaultResolution != null ? 1 : 0);
        if (mDefaultResolution != null) {
            writeResolution(parcel, mDefaultResolution);
        }
        parcel.writeInt(mDefaultColorMode);
        parcel.writeInt(mDefaultDuplexMode);
    }

    /**
     * Builder of printer capabilities.
     */
    public static final class Builder {
        /**
         * This is the one instance the builder fills. build hands out this same object, so setter
         * calls made after build change what was returned.
         */
        private final HnPrinterCapabilitiesInfo mInfo = new HnPrinterCapabilitiesInfo();

        public Builder(PrinterId printerId) {
            // The id names the printer the capabilities belong to; the values do not depend on it.
        }

        /**
         * A size already in the list, judged by equals, is not added again, but isDefault still
         * applies. For example, addMediaSize(A4, false) followed by addMediaSize(A4, true) leaves
         * one A4 entry and makes A4 the default. A later default replaces an earlier one.
         */
        public Builder addMediaSize(MediaSize mediaSize, boolean isDefault) {
            if (!mInfo.mMediaSizes.contains(mediaSize)) {
                mInfo.mMediaSizes.add(mediaSize);
            }
            if (isDefault) {
                mInfo.mDefaultMediaSize = mediaSize;
            }
            return this;
        }

        public Builder addResolution(Resolution resolution, boolean isDefault) {
            if (!mInfo.mResolutions.contains(resolution)) {
                mInfo.mResolutions.add(resolution);
            }
            if (isDefault) {
                mInfo.mDefaultResolution = resolution;
            }
            return this;
        }

        /**
         * Duplicates, judged by equals, are skipped, and the order of first addition is kept. That
         * order decides which quality getDefaults uses.
         */
        public Builder addHnPrintQuality(HnPrintQuality printQuality) {
            if (!mInfo.mPrintQualities.contains(printQuality)) {
                mInfo.mPrintQualities.add(printQuality);
            }
            return this;
        }

        public Builder setMinMargins(Margins margins) {
            mInfo.mMinMargins = margins;
            return this;
        }

        /**
         * The supported modes and the default are set in one call, and a later call replaces both.
         */
        public Builder setColorModes(int colorModes, int defaultColorMode) {
            mInfo.mColorModes = colorModes;
            mInfo.mDefaultColorMode = defaultColorMode;
            return this;
        }

        public Builder setDuplexModes(int duplexModes, int defaultDuplexMode) {
            mInfo.mDuplexModes = duplexModes;
            mInfo.mDefaultDuplexMode = defaultDuplexMode;
            return this;
        }

        public Builder setSupportMaxWidth(int width) {
            mInfo.mSupportMaxWidth = width;
            return this;
        }

        public Builder setSupportMaxHeight(int height) {
            mInfo.mSupportMaxHeight = height;
            return this;
        }

        public Builder setSupportMinWidth(int width) {
            mInfo.mSupportMinWidth = width;
            return this;
        }

        public Builder setSupportMinHeight(int height) {
            mInfo.mSupportMinHeight = height;
            return this;
        }

        public HnPrinterCapabilitiesInfo build() {
            return mInfo;
        }
    }
}
