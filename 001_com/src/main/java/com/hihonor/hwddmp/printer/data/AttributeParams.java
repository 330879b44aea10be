/*
 * Re-exports eight of the platform's ISO A and B paper sizes as constants, so the app and its
 * plug-ins name the same MediaSize objects; the private constructor keeps the class from being
 * instantiated.
 */
package com.hihonor.hwddmp.printer.data;

import android.print.PrintAttributes;

/**
 * Print attribute values shared by the app and its printer plug-ins.
 */
public final class AttributeParams {
    /**
     * Each constant is the platform object itself, so reference and equals comparisons with
     * PrintAttributes.MediaSize values both hold.
     */
    public static final PrintAttributes.MediaSize MEDIA_SIZE_ISO_A2 = PrintAttributes.MediaSize.ISO_A2;
    public static final PrintAttributes.MediaSize MEDIA_SIZE_ISO_A3 = PrintAttributes.MediaSize.ISO_A3;
    public static final PrintAttributes.MediaSize MEDIA_SIZE_ISO_A4 = PrintAttributes.MediaSize.ISO_A4;
    public static final PrintAttributes.MediaSize MEDIA_SIZE_ISO_A5 = PrintAttributes.MediaSize.ISO_A5;
    public static final PrintAttributes.MediaSize MEDIA_SIZE_ISO_A6 = PrintAttributes.MediaSize.ISO_A6;
    public static final PrintAttributes.MediaSize MEDIA_SIZE_ISO_B3 = PrintAttributes.MediaSize.ISO_B3;
    public static final PrintAttributes.MediaSize MEDIA_SIZE_ISO_B4 = PrintAttributes.MediaSize.ISO_B4;
    public static final PrintAttributes.MediaSize MEDIA_SIZE_ISO_B5 = PrintAttributes.MediaSize.ISO_B5;

    private AttributeParams() {
    }
}
