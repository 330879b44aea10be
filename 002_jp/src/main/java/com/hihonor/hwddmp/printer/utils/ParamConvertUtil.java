package com.hihonor.hwddmp.printer.utils;

import android.print.PrintAttributes;

import com.hihonor.hwddmp.printer.constant.CanonCapabilityConstant;

/**
 * Two-way mapping between hmos values and Canon SDK integer codes. The forward methods return a
 * fallback code for unknown input. The convertBack methods return null for unknown codes, which
 * callers use to skip them.
 */
public class ParamConvertUtil {

    /**
     * hmos的参数转成canon参数
     */
    public static int convertColorMode(String colorMode) {
        // The argument must not be null, because equals is called on it. Unknown strings give 0.
        // Cold maps to 4 and warm to 3, the same pairs convertBackColorMode reads back.
        if (colorMode.equals("color_color")) {
            return 1;
        } else if (colorMode.equals("color_monochrome")) {
            return 2;
        } else if (colorMode.equals("CANON_COLOR_MODE_MONOCHROME_COLD")) {
            return 4;
        } else if (colorMode.equals("CANON_COLOR_MODE_MONOCHROME_WARM")) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Sizes are matched by getId(), not by equals. Null or unknown sizes give 3, the code
     * convertBackPaperSize turns into A4. A2 gives 33, the code convertBackPaperSize reads back as
     * A2. For example, A5 gives 2 and A4 gives 3.
     */
    public static int convertPaperSize(PrintAttributes.MediaSize printPaper) {
        if (null == printPaper) {
            return 3;
        }
        String paperId = printPaper.getId();
        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_A2.getId().equals(paperId)) {
            return 33;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_A3.getId().equals(paperId)) {
            return 4;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_A4.getId().equals(paperId)) {
            return 3;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_A5.getId().equals(paperId)) {
            return 2;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_A6.getId().equals(paperId)) {
            return 21;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_B3.getId().equals(paperId)) {
            return 34;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_B4.getId().equals(paperId)) {
            return 7;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_B5.getId().equals(paperId)) {
            return 6;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_2L.getId().equals(paperId)) {
            return 14;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_4X6_INCH.getId().equals(paperId)) {
            return 8;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_5X7_INCH.getId().equals(paperId)) {
            return 9;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_7X10_INCH.getId().equals(paperId)) {
            return 28;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_8X10_INCH.getId().equals(paperId)) {
            return 10;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_10X12_INCH.getId().equals(paperId)) {
            return 11;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_14X17_INCH.getId().equals(paperId)) {
            return 12;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_A3PLUS.getId().equals(paperId)) {
            return 5;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_B_OFICIO.getId().equals(paperId)) {
            return 23;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_CARD.getId().equals(paperId)) {
            return 17;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_CREDIT_CARD.getId().equals(paperId)) {
            return 16;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_EXECUTIVE.getId().equals(paperId)) {
            return 20;
        }
        // The lookup continues in convertRemainingPaperSize, which also falls back to 3.
        return convertRemainingPaperSize(paperId);
    }

    /**
     * Second half of the paper size lookup. It returns 3 when no id matches.
     */
    private static int convertRemainingPaperSize(String paperId) {
        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_FOOLSCAP.getId().equals(paperId)) {
            return 25;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_HAGAKI.getId().equals(paperId)) {
            return 15;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_LEDGER.getId().equals(paperId)) {
            return 29;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_LEGAL.getId().equals(paperId)) {
            return 19;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_LEGAL_INDIA.getId().equals(paperId)) {
            return 26;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_L.getId().equals(paperId)) {
            return 13;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_LETTER.getId().equals(paperId)) {
            return 1;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_M_OFICIO.getId().equals(paperId)) {
            return 24;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_OFICIO.getId().equals(paperId)) {
            return 22;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_SQUARE_4.getId().equals(paperId)) {
            return 31;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_SQUARE_12.getId().equals(paperId)) {
            return 32;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_SQUARE_89.getId().equals(paperId)) {
            return 30;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_SQUARE_127.getId().equals(paperId)) {
            return 27;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_WIDE.getId().equals(paperId)) {
            return 18;
        }
        return 3;
    }

    /**
     * canon参数转成hmos参数
     */
    public static PrintAttributes.MediaSize convertBackPaperSize(int paperSize) {
        // Reverse of convertPaperSize. Any code without a case returns null, so the caller leaves
        // that size out.
        if (paperSize == 33) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_A2;
        } else if (paperSize == 4) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_A3;
        } else if (paperSize == 3) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_A4;
        } else if (paperSize == 2) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_A5;
        } else if (paperSize == 21) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_A6;
        } else if (paperSize == 34) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_B3;
        } else if (paperSize == 7) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_B4;
        } else if (paperSize == 6) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_B5;
        } else if (paperSize == 13) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_L;
        } else if (paperSize == 14) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_2L;
        } else if (paperSize == 8) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_4X6_INCH;
        } else if (paperSize == 9) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_5X7_INCH;
        } else if (paperSize == 28) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_7X10_INCH;
        } else if (paperSize == 10) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_8X10_INCH;
        } else if (paperSize == 11) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_10X12_INCH;
        } else if (paperSize == 12) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_14X17_INCH;
        } else if (paperSize == 5) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_A3PLUS;
        } else if (paperSize == 23) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_B_OFICIO;
        } else if (paperSize == 17) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_CARD;
        } else if (paperSize == 16) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_CREDIT_CARD;
        } else if (paperSize == 20) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_EXECUTIVE;
        } else if (paperSize == 25) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_FOOLSCAP;
        } else if (paperSize == 15) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_HAGAKI;
        } else if (paperSize == 29) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_LEDGER;
        } else if (paperSize == 19) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_LEGAL;
        } else if (paperSize == 26) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_LEGAL_INDIA;
        } else if (paperSize == 1) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_LETTER;
        } else if (paperSize == 24) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_M_OFICIO;
        } else if (paperSize == 22) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_OFICIO;
        } else if (paperSize == 31) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_SQUARE_4;
        } else if (paperSize == 32) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_SQUARE_12;
        } else if (paperSize == 30) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_SQUARE_89;
        } else if (paperSize == 27) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_SQUARE_127;
        } else if (paperSize == 18) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_WIDE;
        }
        return null;
    }

    /**
     * hmos的参数转成canon参数
     */
    public static int convertDuplexValue(String duplexValue) {
        // The argument must not be null. Unknown strings give 0. Code 2 is not used in either
        // direction.
        if (duplexValue.equals("duplex_none")) {
            return 1;
        } else if (duplexValue.equals("duplex_long_edge")) {
            return 3;
        } else if (duplexValue.equals("duplex_short_edge")) {
            return 4;
        } else {
            return 0;
        }

    }

    /**
     * A switch on a null String throws NullPointerException. Unknown strings give 0. Two strings
     * share code 1 and two share code 11. A plain type read back through convertBackMediaTypeValue
     * comes out as "media_document", and photo paper as "media_photo".
     */
    public static int convertMediaTypeValue(String mediaTypeValue) {
        switch (mediaTypeValue) {
            case "CANON_MEDIA_TYPE_PHOTO_PAPER_PLUS_GLOSSY_II":
                return 2;
            case "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_II":
                return 3;
            case "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_PLATINUM_N":
                return 4;
            case "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_PLATINUM":
                return 5;
            case "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO":
                return 6;
            case "CANON_MEDIA_TYPE_PHOTO_PAPER_PLUS_GLOSSY":
                return 7;
            case "CANON_MEDIA_TYPE_PHOTO_PLUS_SEMIGLOSS":
                return 8;
            case "CANON_MEDIA_TYPE_GLOSSY_PHOTO_PAPER":
                return 9;
            case "CANON_MEDIA_TYPE_MATTE_PHOTO_PAPER":
                return 10;
            case "media_photo":
            case "CANON_MEDIA_TYPE_PHOTO_PAPER":
                return 11;
            case "CANON_MEDIA_TYPE_INK_JET_HAGAKI":
                return 12;
            case "CANON_MEDIA_TYPE_HAGAKI":
                return 13;
            case "CANON_MEDIA_TYPE_HIGH_RESOLUTION_PAPER":
                return 14;
            case "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_LUTSTER":
                return 15;
            case "CANON_MEDIA_TYPE_OTHER_PHOTO_PAPER":
                return 16;
            case "CANON_MEDIA_TYPE_LABEL_PAPER":
                return 17;
            case "CANON_MEDIA_TYPE_GREETING_CARDS":
                return 18;
            case "CANON_MEDIA_TYPE_CARD_STOCK":
                return 19;
            case "CANON_MEDIA_TYPE_PLAIN":
            case "media_document":
                return 1;
            default:
                return 0;
        }

    }

    /**
     * Every value except "border_borderless" maps to 1, including "border_bordered" and unknown
     * strings. A null argument throws NullPointerException.
     */
    public static int convertBorderValue(String borderValue) {

        switch (borderValue) {
            case "border_borderless":
                return 2;
            default:
                return 1;

        }
    }

    /**
     * "AUTO" is matched case-sensitively. Unknown strings give 0. There is no reverse method for
     * orientation.
     */
    public static int convertOrientationValue(String orientationValue) {
        if (orientationValue.equals("orientation_portrait")) {
            return 1;
        } else if (orientationValue.equals("orientation_landscape")) {
            return 2;
        } else if (orientationValue.equals("AUTO")) {
            return 3;
        }
        return 0;
    }

    /**
     * canon参数转成hmos参数
     */
    public static String convertBackColorMode(int colorMode) {
        // Reverse of convertColorMode. Code 0 and any other unlisted code return null.
        if (colorMode == 1) {
            return "color_color";
        } else if (colorMode == 2) {
            return "color_monochrome";
        } else if (colorMode == 4) {
            return "CANON_COLOR_MODE_MONOCHROME_COLD";
        } else if (colorMode == 3) {
            return "CANON_COLOR_MODE_MONOCHROME_WARM";
        } else {
            return null;
        }
    }

    /**
     * canon参数转成hmos参数
     */
    public static String convertBackDuplexValue(int duplexValue) {
        // Reverse of convertDuplexValue. Code 2 and any other unlisted code return null.
        if (duplexValue == 1) {
            return "duplex_none";
        } else if (duplexValue == 3) {
            return "duplex_long_edge";
        } else if (duplexValue == 4) {
            return "duplex_short_edge";
        } else {
            return null;
        }

    }

    /**
     * canon参数转成hmos参数
     */
    public static String convertBackMediaTypeValue(int mediaTypeValue) {
        // Code 1 reads back as "media_document" and 11 as "media_photo", the hmos names, not the
        // Canon names. Unlisted codes return null.
        switch (mediaTypeValue) {
            case 1:
                return "media_document";
            case 2:
                return "CANON_MEDIA_TYPE_PHOTO_PAPER_PLUS_GLOSSY_II";
            case 3:
                return "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_II";
            case 4:
                return "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_PLATINUM_N";
            case 5:
                return "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_PLATINUM";
            case 6:
                return "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO";
            case 7:
                return "CANON_MEDIA_TYPE_PHOTO_PAPER_PLUS_GLOSSY";
            case 8:
                return "CANON_MEDIA_TYPE_PHOTO_PLUS_SEMIGLOSS";
            case 9:
                return "CANON_MEDIA_TYPE_GLOSSY_PHOTO_PAPER";
            case 10:
                return "CANON_MEDIA_TYPE_MATTE_PHOTO_PAPER";
            case 11:
                return "media_photo";
            case 12:
                return "CANON_MEDIA_TYPE_INK_JET_HAGAKI";
            case 13:
                return "CANON_MEDIA_TYPE_HAGAKI";
            case 14:
                return "CANON_MEDIA_TYPE_HIGH_RESOLUTION_PAPER";
            case 15:
                return "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_LUTSTER";
            case 16:
                return "CANON_MEDIA_TYPE_OTHER_PHOTO_PAPER";
            case 17:
                return "CANON_MEDIA_TYPE_LABEL_PAPER";
            case 18:
                return "CANON_MEDIA_TYPE_GREETING_CARDS";
            case 19:
                return "CANON_MEDIA_TYPE_CARD_STOCK";
            default:
                return null;
        }

    }

    /**
     * canon参数转成hmos参数
     */
    public static String convertBackBorderValue(int borderValue) {
        // Only 1 and 2 are known. Any other code returns null, so the caller drops it.
        switch (borderValue) {
            case 2:
                return "border_borderless";
            case 1:
                return "border_bordered";
            default:
                return null;

        }
    }

}
