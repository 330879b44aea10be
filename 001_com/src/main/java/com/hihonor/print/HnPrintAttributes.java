package com.hihonor.print;

import android.os.Parcel;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.print.PrintAttributes.Margins;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintAttributes.Resolution;
import android.util.ArraySet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;

/**
 * Attributes of a print job: the system print attributes plus the print quality and the
 * borderless mode of the print assistant's printers.
 */
public final class HnPrintAttributes implements Parcelable {
    public static final Parcelable.Creator<HnPrintAttributes> CREATOR =
            new Parcelable.Creator<HnPrintAttributes>() {
                @Override
                public HnPrintAttributes createFromParcel(Parcel parcel) {
                    return new HnPrintAttributes(parcel);
                }

                @Override
                public HnPrintAttributes[] newArray(int size) {
                    return new HnPrintAttributes[size];
                }
            };

    private MediaSize mMediaSize;
    private Resolution mResolution;
    private Margins mMinMargins;
    private int mColorMode;
    private int mDuplexMode;
    private int mPrintQuality;
    private int mBorderless;

    public HnPrintAttributes() {
    }

    private HnPrintAttributes(Parcel parcel) {
        // The system attributes parcel media size, resolution, margins, color and duplex mode.
        PrintAttributes attributes = PrintAttributes.CREATOR.createFromParcel(parcel);
        mMediaSize = attributes.getMediaSize();
        mResolution = attributes.getResolution();
        mMinMargins = attributes.getMinMargins();
        mColorMode = attributes.getColorMode();
        mDuplexMode = attributes.getDuplexMode();
        mPrintQuality = parcel.readInt();
        mBorderless = parcel.readInt();
    }

    public MediaSize getMediaSize() {
        return mMediaSize;
    }

    public Resolution getResolution() {
        return mResolution;
    }

    public Margins getMinMargins() {
        return mMinMargins;
    }

    public int getColorMode() {
        return mColorMode;
    }

    public int getDuplexMode() {
        return mDuplexMode;
    }

    public int getPrintQuality() {
        return mPrintQuality;
    }

    public int getBorderless() {
        return mBorderless;
    }

    /**
     * The system print attributes of these attributes (without quality and borderless mode).
     *
     * @return the system print attributes
     */
    public PrintAttributes getPrintAttributes() {
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        if (mMediaSize != null) {
            builder.setMediaSize(mMediaSize);
        }
        if (mResolution != null) {
            builder.setResolution(mResolution);
        }
        if (mMinMargins != null) {
            builder.setMinMargins(mMinMargins);
        }
        if (mColorMode != 0) {
            builder.setColorMode(mColorMode);
        }
        if (mDuplexMode != 0) {
            builder.setDuplexMode(mDuplexMode);
        }
        return builder.build();
    }

    /**
     * Whether the media size is portrait; attributes without a media size count as portrait.
     *
     * @return true for portrait
     */
    public boolean isPortrait() {
        return mMediaSize == null || mMediaSize.isPortrait();
    }

    /**
     * A copy of these attributes with the media size in portrait.
     *
     * @return the portrait attributes
     */
    public HnPrintAttributes asPortrait() {
        HnPrintAttributes attributes = copy();
        if (mMediaSize != null) {
            attributes.mMediaSize = mMediaSize.asPortrait();
        }
        return attributes;
    }

    /**
     * A copy of these attributes with the media size in landscape.
     *
     * @return the landscape attributes
     */
    public HnPrintAttributes asLandscape() {
        HnPrintAttributes attributes = copy();
        if (mMediaSize != null) {
            attributes.mMediaSize = mMediaSize.asLandscape();
        }
        return attributes;
    }

    private HnPrintAttributes copy() {
        HnPrintAttributes attributes = new HnPrintAttributes();
        attributes.copyFrom(this);
        return attributes;
    }

    /**
     * Takes every value of the other attributes.
     *
     * @param other the attributes to copy
     */
    public void copyFrom(HnPrintAttributes other) {
        mMediaSize = other.mMediaSize;
        mResolution = other.mResolution;
        mMinMargins = other.mMinMargins;
        mColorMode = other.mColorMode;
        mDuplexMode = other.mDuplexMode;
        mPrintQuality = other.mPrintQuality;
        mBorderless = other.mBorderless;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        getPrintAttributes().writeToParcel(parcel, flags);
        parcel.writeInt(mPrintQuality);
        parcel.writeInt(mBorderless);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        HnPrintAttributes other = (HnPrintAttributes) obj;
        return mColorMode == other.mColorMode && mDuplexMode == other.mDuplexMode
                && mPrintQuality == other.mPrintQuality && mBorderless == other.mBorderless
                && Objects.equals(mMediaSize, other.mMediaSize)
                && Objects.equals(mResolution, other.mResolution)
                && Objects.equals(mMinMargins, other.mMinMargins);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mMediaSize, mResolution, mMinMargins, mColorMode, mDuplexMode,
                mPrintQuality, mBorderless);
    }

    @Override
    public String toString() {
        return "HnPrintAttributes{mediaSize=" + mMediaSize + ", resolution=" + mResolution
                + ", minMargins=" + mMinMargins + ", colorMode=" + mColorMode
                + ", duplexMode=" + mDuplexMode + ", printQuality=" + mPrintQuality
                + ", borderless=" + mBorderless + "}";
    }

    /**
     * Builder of print attributes.
     */
    public static final class Builder {
        private final HnPrintAttributes mAttributes = new HnPrintAttributes();

        public Builder setMediaSize(MediaSize mediaSize) {
            mAttributes.mMediaSize = mediaSize;
            return this;
        }

        public Builder setResolution(Resolution resolution) {
            mAttributes.mResolution = resolution;
            return this;
        }

        public Builder setMinMargins(Margins margins) {
            mAttributes.mMinMargins = margins;
            return this;
        }

        public Builder setColorMode(int colorMode) {
            mAttributes.mColorMode = colorMode;
            return this;
        }

        public Builder setDuplexMode(int duplexMode) {
            mAttributes.mDuplexMode = duplexMode;
            return this;
        }

        public Builder setPrintQuality(int printQuality) {
            mAttributes.mPrintQuality = printQuality;
            return this;
        }

        public Builder setBorderless(int borderless) {
            mAttributes.mBorderless = borderless;
            return this;
        }

        public HnPrintAttributes build() {
            return mAttributes.copy();
        }
    }

    /**
     * The predefined (standard) media sizes of the system print framework.
     */
    public static final class HnMediaSize {
        private static ArraySet<MediaSize> sPredefinedSizes;

        private HnMediaSize() {
        }

        /**
         * All standard media sizes: the public MediaSize constants of the print framework.
         *
         * @return the standard media sizes
         */
        public static synchronized ArraySet<MediaSize> getAllPredefinedSizes() {
            if (sPredefinedSizes == null) {
                ArraySet<MediaSize> sizes = new ArraySet<>();
                for (Field field : MediaSize.class.getFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == MediaSize.class) {
                        try {
                            sizes.add((MediaSize) field.get(null));
                        } catch (IllegalAccessException e) {
                            // public constants are always readable
                        }
                    }
                }
                sPredefinedSizes = sizes;
            }
            return new ArraySet<>(sPredefinedSizes);
        }

        /**
         * The standard media size with this id.
         *
         * @param id the media size id, such as "ISO_A4"
         * @return the size, or null when no standard size has this id
         */
        public static MediaSize getStandardMediaSizeById(String id) {
            for (MediaSize size : getAllPredefinedSizes()) {
                if (size.getId().equals(id)) {
                    return size;
                }
            }
            return null;
        }

        /**
         * Whether the size is one of the standard sizes (by id).
         *
         * @param mediaSize the size
         * @return true for a standard size
         */
        public static boolean isStandard(MediaSize mediaSize) {
            return mediaSize != null && getStandardMediaSizeById(mediaSize.getId()) != null;
        }
    }
}
