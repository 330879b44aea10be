package com.hihonor.print.ui.util;

import android.content.Context;
import android.print.PrintAttributes.MediaSize;

/**
 * The known media sizes of the print screens. Each has a code (1 and up, by position) and a
 * name (its media size id). Kept once per configuration: clearInstance drops it.
 */
public final class MediaSizes {
    private static final MediaSize[] KNOWN_SIZES = {
        MediaSize.ISO_A3, MediaSize.ISO_A4, MediaSize.ISO_A5, MediaSize.ISO_A6, MediaSize.ISO_B5,
        MediaSize.JIS_B5, MediaSize.NA_LETTER, MediaSize.NA_LEGAL, MediaSize.NA_INDEX_3X5,
        MediaSize.NA_INDEX_4X6, MediaSize.NA_INDEX_5X8, MediaSize.PRC_16K, MediaSize.JPN_HAGAKI
    };

    private static volatile MediaSizes sInstance;

    private MediaSizes() {
    }

    /**
     * The instance for the current configuration.
     *
     * @param context context
     * @return MediaSizes
     */
    public static synchronized MediaSizes getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaSizes();
        }
        return sInstance;
    }

    /**
     * Drops the instance, so the next getInstance builds it again.
     */
    public static synchronized void clearInstance() {
        sInstance = null;
    }

    /**
     * The name of a media code.
     *
     * @param mediaCode code from toMediaCode
     * @return the media size id, or null for an unknown code
     */
    public static String toMediaName(int mediaCode) {
        if (mediaCode < 1 || mediaCode > KNOWN_SIZES.length) {
            return null;
        }
        return KNOWN_SIZES[mediaCode - 1].getId();
    }

    /**
     * The code of a media size: its id, or else its dimensions in either orientation, match a
     * known size.
     *
     * @param mediaSize media size
     * @return the code, 0 when the size is not a known one
     */
    public int toMediaCode(MediaSize mediaSize) {
        if (mediaSize == null) {
            return 0;
        }
        for (int i = 0; i < KNOWN_SIZES.length; i++) {
            if (KNOWN_SIZES[i].getId().equals(mediaSize.getId())) {
                return i + 1;
            }
        }
        MediaSize portrait = mediaSize.asPortrait();
        for (int i = 0; i < KNOWN_SIZES.length; i++) {
            if (KNOWN_SIZES[i].getWidthMils() == portrait.getWidthMils()
                    && KNOWN_SIZES[i].getHeightMils() == portrait.getHeightMils()) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * The known media size of a name.
     *
     * @param mediaName name from toMediaName
     * @return the media size, or null when the name is not a known one
     */
    public MediaSize toMediaSize(String mediaName) {
        for (MediaSize size : KNOWN_SIZES) {
            if (size.getId().equals(mediaName)) {
                return size;
            }
        }
        return null;
    }
}
