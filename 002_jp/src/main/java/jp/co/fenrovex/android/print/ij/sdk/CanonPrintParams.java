/*
 * Integer codes for print settings, grouped by the CanonPrintJob.Configuration key they belong to:
 * paper size, media type, quality, colour mode, border, duplex, scaling, manual duplex and
 * orientation. Groups reuse the same small numbers; COLORMODE_Color, BORDERTYPE_Bordered and
 * DUPLEXMODE_Simplex are all 1, so a value has meaning only next to its key. Every code is 36 or
 * less, so none collides with PRINTJOB_INVALID_VALUE.
 */
package jp.co.fenrovex.android.print.ij.sdk;

public final class CanonPrintParams {

    /**
     * Paper sizes run without gaps from 1 to 36; the hex literals for the first nine and the
     * decimal ones after them form one sequence, so 0x09 is followed by 10.
     */
    public static final int PAPERSIZE_LETTER = 0x01;
    public static final int PAPERSIZE_A5 = 0x02;
    public static final int PAPERSIZE_A4 = 0x03;
    public static final int PAPERSIZE_A3 = 0x04;
    public static final int PAPERSIZE_A3PLUS = 0x05;
    public static final int PAPERSIZE_B5 = 0x06;
    public static final int PAPERSIZE_B4 = 0x07;
    public static final int PAPERSIZE_4X6 = 0x08;
    public static final int PAPERSIZE_5X7 = 0x09;
    public static final int PAPERSIZE_8X10 = 10;
    public static final int PAPERSIZE_10X12 = 11;
    public static final int PAPERSIZE_14X17 = 12;
    public static final int PAPERSIZE_L = 13;
    public static final int PAPERSIZE_2L = 14;
    public static final int PAPERSIZE_Hagaki = 15;
    public static final int PAPERSIZE_CreditCard = 16;
    public static final int PAPERSIZE_Card = 17;
    public static final int PAPERSIZE_Wide = 18;
    public static final int PAPERSIZE_Legal = 19;
    public static final int PAPERSIZE_Executive = 20;
    public static final int PAPERSIZE_A6 = 21;
    public static final int PAPERSIZE_Oficio = 22;
    public static final int PAPERSIZE_B_Oficio = 23;
    public static final int PAPERSIZE_M_Oficio = 24;
    public static final int PAPERSIZE_Foolscap = 25;
    public static final int PAPERSIZE_Legal_India = 26;
    public static final int PAPERSIZE_Square127 = 27;
    public static final int PAPERSIZE_7X10 = 28;
    public static final int PAPERSIZE_LEDGER = 29;
    public static final int PAPERSIZE_SQUARE_89 = 30;
    public static final int PAPERSIZE_SQUARE_4 = 31;
    public static final int PAPERSIZE_SQUARE_12 = 32;
    public static final int PAPERSIZE_ISO_A2 = 33;
    public static final int PAPERSIZE_B3 = 34;
    public static final int PAPERSIZE_17X22 = 35;
    public static final int PAPERSIZE_USERDEFINITION = 36;

    /**
     * Media types run from 0x01 to 0x16, that is 1 to 22, with no gaps.
     */
    public static final int MEDIATYPE_Plain = 0x01;
    public static final int MEDIATYPE_PhotoPaperPlusGlossyII = 0x02;
    public static final int MEDIATYPE_PhotoPaperProII = 0x03;
    public static final int MEDIATYPE_PhotoPaperProPlatinumN = 0x04;
    public static final int MEDIATYPE_PhotoPaperProPlatinum = 0x05;
    public static final int MEDIATYPE_PhotoPaperPro = 0x06;
    public static final int MEDIATYPE_PhotoPaperPlusGlossy = 0x07;
    public static final int MEDIATYPE_PhotoPaperPlusSemigloss = 0x08;
    public static final int MEDIATYPE_GlossyPhotoPaper = 0x09;
    public static final int MEDIATYPE_MattePhotoPaper = 0x0A;
    public static final int MEDIATYPE_PhotoPaper = 0x0B;
    public static final int MEDIATYPE_InkjetHagaki = 0x0C;
    public static final int MEDIATYPE_Hagaki = 0x0D;
    public static final int MEDIATYPE_HighResolutionPaper = 0x0E;
    public static final int MEDIATYPE_PhotoPaperProLuster = 0x0F;
    public static final int MEDIATYPE_OtherPhotoPaper = 0x10;
    public static final int MEDIATYPE_LabelPaper = 0x11;
    public static final int MEDIATYPE_GreetingCards = 0x12;
    public static final int MEDIATYPE_CardStock = 0x13;
    public static final int MEDIATYPE_PhotoPaperProCrystalGrade = 0x14;
    public static final int MEDIATYPE_OtherHighQualityPhotoPaper = 0x15;
    public static final int MEDIATYPE_GlossyHagaki = 0x16;


    /**
     * setDefaultPrintConfiguration maps the device's quality codes 0 to 4 onto these constants one
     * to one, so NOT_SUPPORT is a real value stored when the device reports 0, not a missing
     * setting.
     */
    public static final int QUALITY_NOT_SUPPORT = 0x00;
    public static final int QUALITY_AUTO = 0x01;
    public static final int QUALITY_BEST = 0x02;
    public static final int QUALITY_NORMAL = 0x03;
    public static final int QUALITY_DRAFT = 0x04;


    /**
     * Equal to the device's colorMode codes 1 to 4, which setDefaultPrintConfiguration copies
     * across; other device codes become the sentinel instead.
     */
    public static final int COLORMODE_Color = 0x01;
    public static final int COLORMODE_Monochrome = 0x02;
    public static final int COLORMODE_MonochromeWarm = 0x03;
    public static final int COLORMODE_MonochromeCold = 0x04;


    /**
     * These use the same numbers as the device's borderlessPrint codes 1 and 2.
     */
    public static final int BORDERTYPE_Bordered = 0x01;
    public static final int BORDERTYPE_Borderless = 0x02;


    /**
     * There is no code 2, so a device duplex value of 2 has no constant and is stored as
     * PRINTJOB_INVALID_VALUE.
     */
    public static final int DUPLEXMODE_Simplex = 0x01;
    public static final int DUPLEXMODE_DuplexLongEdge = 0x03;
    public static final int DUPLEXMODE_DuplexShortEdge = 0x04;


    public static final int SCALING_NONE = 1;
    public static final int SCALING_FIT = 2;


    /**
     * Only REVERSE_SIDE makes getManualDuplexPrintedPage return half of totalPage; OFF and
     * FRONT_SIDE give 0.
     */
    public static final int MANUAL_DUPLEX_SETTING_OFF = 0;
    public static final int MANUAL_DUPLEX_SETTING_FRONT_SIDE = 1;
    public static final int MANUAL_DUPLEX_SETTING_REVERSE_SIDE = 2;

    // 用紙回転クラス変数(整数)
    public static final int PAPERORIENTATION_PORTRAIT = 1;
    public static final int PAPERORIENTATION_LANDSCAPE = 2;
    public static final int PAPERORIENTATION_AUTOMATIC = 3;
}
