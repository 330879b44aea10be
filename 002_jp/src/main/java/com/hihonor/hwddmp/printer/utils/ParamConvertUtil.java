/*
 * Translates print settings in both directions between string keys ("color_color", "duplex_none",
 * "media_document", CANON_* names and others) and CanonPrintParams integer codes. The convert
 * methods take a string and return a code, falling back to 0, to A4 for paper size, or to bordered
 * for borders. The convertBack methods take a code and return the string or
 * CanonCapabilityConstant MediaSize, or null when no case matches; CapabilitiesExtractUtil relies
 * on that null to drop unknown codes. Paper sizes are matched by MediaSize id going in and by
 * integer equality coming back, and the same set of sizes appears in both directions. The class
 * holds no state.
 */
package com.hihonor.hwddmp.printer.utils;

import android.print.PrintAttributes;

import com.hihonor.hwddmp.printer.constant.CanonCapabilityConstant;

import jp.co.fenrovex.android.print.ij.sdk.CanonPrintParams;

public class ParamConvertUtil {

    /**
     * hmos的参数转成canon参数
     */
    public static int convertColorMode(String colorMode) {
        // Matching is exact and case-sensitive, and colorMode must not be null because equals is
        // called on it. Any other string, such as a lowercase "canon_color_mode_monochrome_cold",
        // returns the literal 0 rather than a CanonPrintParams constant.
        if (colorMode.equals("color_color")) {
            return CanonPrintParams.COLORMODE_Color;
        } else if (colorMode.equals("color_monochrome")) {
            return CanonPrintParams.COLORMODE_Monochrome;
        } else if (colorMode.equals("CANON_COLOR_MODE_MONOCHROME_COLD")) {
            return CanonPrintParams.COLORMODE_MonochromeCold;
        } else if (colorMode.equals("CANON_COLOR_MODE_MONOCHROME_WARM")) {
            return CanonPrintParams.COLORMODE_MonochromeWarm;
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
        // A null size gets the same A4 code as an unknown one.
        if (null == printPaper) {
            return CanonPrintParams.PAPERSIZE_A4;
        }
        // Ids are compared with the constant's id on the left of equals. So a MediaSize built
        // elsewhere with the same id still matches, and a size whose id is null falls through to
        // the A4 default instead of throwing.
        String paperId = printPaper.getId();
        // Checks run top to bottom, and the first matching id wins.
        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_A2.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_ISO_A2;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_A3.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_A3;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_A4.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_A4;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_A5.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_A5;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_A6.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_A6;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_B3.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_B3;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_B4.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_B4;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_B5.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_B5;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_2L.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_2L;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_4X6_INCH.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_4X6;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_5X7_INCH.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_5X7;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_7X10_INCH.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_7X10;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_8X10_INCH.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_8X10;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_10X12_INCH.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_10X12;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_14X17_INCH.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_14X17;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_A3PLUS.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_A3PLUS;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_B_OFICIO.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_B_Oficio;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_CARD.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_Card;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_CREDIT_CARD.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_CreditCard;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_EXECUTIVE.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_Executive;
        }
        // The lookup continues in convertRemainingPaperSize, which also falls back to 3.
        return convertRemainingPaperSize(paperId);
    }

    /**
     * Second half of the id lookup, with the same pattern: Foolscap, Hagaki, the Legal and Oficio
     * variants, L, Letter, the square sizes and Wide.
     */
    private static int convertRemainingPaperSize(String paperId) {
        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_FOOLSCAP.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_Foolscap;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_HAGAKI.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_Hagaki;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_LEDGER.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_LEDGER;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_LEGAL.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_Legal;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_LEGAL_INDIA.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_Legal_India;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_L.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_L;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_LETTER.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_LETTER;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_M_OFICIO.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_M_Oficio;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_OFICIO.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_Oficio;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_SQUARE_4.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_SQUARE_4;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_SQUARE_12.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_SQUARE_12;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_SQUARE_89.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_SQUARE_89;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_SQUARE_127.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_Square127;
        }

        if (CanonCapabilityConstant.CANON_MEDIA_SIZE_WIDE.getId().equals(paperId)) {
            return CanonPrintParams.PAPERSIZE_Wide;
        }
        // An id matched in neither method, for example a custom MediaSize, is sent as A4.
        return CanonPrintParams.PAPERSIZE_A4;
    }

    /**
     * canon参数转成hmos参数
     */
    public static PrintAttributes.MediaSize convertBackPaperSize(int paperSize) {
        // Reverse of convertPaperSize. Any code without a case returns null, so the caller leaves
        // that size out.
        if (paperSize == CanonPrintParams.PAPERSIZE_ISO_A2) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_A2;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_A3) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_A3;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_A4) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_A4;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_A5) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_A5;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_A6) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_A6;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_B3) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_B3;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_B4) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_B4;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_B5) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_B5;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_L) {
            // The L returned here is one of the two sizes that CapabilitiesExtractUtil always adds
            // together with Hagaki.
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_L;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_2L) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_2L;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_4X6) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_4X6_INCH;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_5X7) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_5X7_INCH;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_7X10) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_7X10_INCH;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_8X10) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_8X10_INCH;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_10X12) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_10X12_INCH;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_14X17) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_14X17_INCH;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_A3PLUS) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_A3PLUS;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_B_Oficio) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_B_OFICIO;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_Card) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_CARD;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_CreditCard) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_CREDIT_CARD;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_Executive) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_EXECUTIVE;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_Foolscap) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_FOOLSCAP;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_Hagaki) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_HAGAKI;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_LEDGER) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_LEDGER;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_Legal) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_LEGAL;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_Legal_India) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_LEGAL_INDIA;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_LETTER) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_LETTER;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_M_Oficio) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_M_OFICIO;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_Oficio) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_OFICIO;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_SQUARE_4) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_SQUARE_4;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_SQUARE_12) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_SQUARE_12;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_SQUARE_89) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_SQUARE_89;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_Square127) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_SQUARE_127;
        } else if (paperSize == CanonPrintParams.PAPERSIZE_Wide) {
            return CanonCapabilityConstant.CANON_MEDIA_SIZE_WIDE;
        }
        // Returning null keeps an unsupported code out of the capability lists instead of turning
        // it into A4 as convertPaperSize does.
        return null;
    }

    /**
     * hmos的参数转成canon参数
     */
    public static int convertDuplexValue(String duplexValue) {
        // Exact, case-sensitive match on the three duplex keys. Null input throws
        // NullPointerException, and any other string returns 0.
        if (duplexValue.equals("duplex_none")) {
            return CanonPrintParams.DUPLEXMODE_Simplex;
        } else if (duplexValue.equals("duplex_long_edge")) {
            return CanonPrintParams.DUPLEXMODE_DuplexLongEdge;
        } else if (duplexValue.equals("duplex_short_edge")) {
            return CanonPrintParams.DUPLEXMODE_DuplexShortEdge;
        } else {
            return 0;
        }

    }

    public static int convertMediaTypeValue(String mediaTypeValue) {
        // A String switch throws NullPointerException on null. Two pairs of keys share a code:
        // "media_photo" and "CANON_MEDIA_TYPE_PHOTO_PAPER" both give photo paper, and
        // "CANON_MEDIA_TYPE_PLAIN" and "media_document" both give plain. convertBackMediaTypeValue
        // returns only the "media_" form for these, so "CANON_MEDIA_TYPE_PLAIN" comes back as
        // "media_document".
        switch (mediaTypeValue) {
            case "CANON_MEDIA_TYPE_PHOTO_PAPER_PLUS_GLOSSY_II":
                return CanonPrintParams.MEDIATYPE_PhotoPaperPlusGlossyII;
            case "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_II":
                return CanonPrintParams.MEDIATYPE_PhotoPaperProII;
            case "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_PLATINUM_N":
                return CanonPrintParams.MEDIATYPE_PhotoPaperProPlatinumN;
            case "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_PLATINUM":
                return CanonPrintParams.MEDIATYPE_PhotoPaperProPlatinum;
            case "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO":
                return CanonPrintParams.MEDIATYPE_PhotoPaperPro;
            case "CANON_MEDIA_TYPE_PHOTO_PAPER_PLUS_GLOSSY":
                return CanonPrintParams.MEDIATYPE_PhotoPaperPlusGlossy;
            case "CANON_MEDIA_TYPE_PHOTO_PLUS_SEMIGLOSS":
                return CanonPrintParams.MEDIATYPE_PhotoPaperPlusSemigloss;
            case "CANON_MEDIA_TYPE_GLOSSY_PHOTO_PAPER":
                return CanonPrintParams.MEDIATYPE_GlossyPhotoPaper;
            case "CANON_MEDIA_TYPE_MATTE_PHOTO_PAPER":
                return CanonPrintParams.MEDIATYPE_MattePhotoPaper;
            case "media_photo":
            case "CANON_MEDIA_TYPE_PHOTO_PAPER":
                return CanonPrintParams.MEDIATYPE_PhotoPaper;
            case "CANON_MEDIA_TYPE_INK_JET_HAGAKI":
                return CanonPrintParams.MEDIATYPE_InkjetHagaki;
            case "CANON_MEDIA_TYPE_HAGAKI":
                return CanonPrintParams.MEDIATYPE_Hagaki;
            case "CANON_MEDIA_TYPE_HIGH_RESOLUTION_PAPER":
                return CanonPrintParams.MEDIATYPE_HighResolutionPaper;
            // This key must match the string in convertBackMediaTypeValue letter for letter,
            // "LUTSTER" included, for the round trip to hold.
            case "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_LUTSTER":
                return CanonPrintParams.MEDIATYPE_PhotoPaperProLuster;
            case "CANON_MEDIA_TYPE_OTHER_PHOTO_PAPER":
                return CanonPrintParams.MEDIATYPE_OtherPhotoPaper;
            case "CANON_MEDIA_TYPE_LABEL_PAPER":
                return CanonPrintParams.MEDIATYPE_LabelPaper;
            case "CANON_MEDIA_TYPE_GREETING_CARDS":
                return CanonPrintParams.MEDIATYPE_GreetingCards;
            case "CANON_MEDIA_TYPE_CARD_STOCK":
                return CanonPrintParams.MEDIATYPE_CardStock;
            case "CANON_MEDIA_TYPE_PLAIN":
            case "media_document":
                return CanonPrintParams.MEDIATYPE_Plain;
            default:
                // Unknown media names fall back to 0.
                return 0;
        }

    }

    public static int convertBorderValue(String borderValue) {

        // Only "border_borderless" selects borderless. "border_bordered", any unknown string and
        // the empty string all give bordered, while null throws NullPointerException from the
        // String switch.
        switch (borderValue) {
            case "border_borderless":
                return CanonPrintParams.BORDERTYPE_Borderless;
            default:
                return CanonPrintParams.BORDERTYPE_Bordered;

        }
    }

    public static int convertOrientationValue(String orientationValue) {
        // "AUTO" is matched in uppercase as written, unlike the lowercase "orientation_" keys, so
        // "auto" returns 0 like any other unmatched string. This class has no convertBack
        // counterpart for orientation.
        if (orientationValue.equals("orientation_portrait")) {
            return CanonPrintParams.PAPERORIENTATION_PORTRAIT;
        } else if (orientationValue.equals("orientation_landscape")) {
            return CanonPrintParams.PAPERORIENTATION_LANDSCAPE;
        } else if (orientationValue.equals("AUTO")) {
            return CanonPrintParams.PAPERORIENTATION_AUTOMATIC;
        }
        return 0;
    }

    /**
     * canon参数转成hmos参数
     */
    public static String convertBackColorMode(int colorMode) {
        // Inverse of convertColorMode: each of the four codes returns the exact string that method
        // accepts, so a color mode survives a round trip. Any other code gives null.
        if (colorMode == CanonPrintParams.COLORMODE_Color) {
            return "color_color";
        } else if (colorMode == CanonPrintParams.COLORMODE_Monochrome) {
            return "color_monochrome";
        } else if (colorMode == CanonPrintParams.COLORMODE_MonochromeCold) {
            return "CANON_COLOR_MODE_MONOCHROME_COLD";
        } else if (colorMode == CanonPrintParams.COLORMODE_MonochromeWarm) {
            return "CANON_COLOR_MODE_MONOCHROME_WARM";
        } else {
            return null;
        }
    }

    /**
     * canon参数转成hmos参数
     */
    public static String convertBackDuplexValue(int duplexValue) {
        // Inverse of convertDuplexValue for the three modes. Any other code gives null, which
        // drops it from the reported duplex modes.
        if (duplexValue == CanonPrintParams.DUPLEXMODE_Simplex) {
            return "duplex_none";
        } else if (duplexValue == CanonPrintParams.DUPLEXMODE_DuplexLongEdge) {
            return "duplex_long_edge";
        } else if (duplexValue == CanonPrintParams.DUPLEXMODE_DuplexShortEdge) {
            return "duplex_short_edge";
        } else {
            return null;
        }

    }

    /**
     * canon参数转成hmos参数
     */
    public static String convertBackMediaTypeValue(int mediaTypeValue) {
        // Case labels in an int switch must be compile-time constants, so these CanonPrintParams
        // fields are constant ints. Plain and photo paper come back as "media_document" and
        // "media_photo". Each other type returns its CANON_MEDIA_TYPE_ name, which
        // convertMediaTypeValue maps back to the same code.
        switch (mediaTypeValue) {
            case CanonPrintParams.MEDIATYPE_Plain:
                return "media_document";
            case CanonPrintParams.MEDIATYPE_PhotoPaperPlusGlossyII:
                return "CANON_MEDIA_TYPE_PHOTO_PAPER_PLUS_GLOSSY_II";
            case CanonPrintParams.MEDIATYPE_PhotoPaperProII:
                return "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_II";
            case CanonPrintParams.MEDIATYPE_PhotoPaperProPlatinumN:
                return "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_PLATINUM_N";
            case CanonPrintParams.MEDIATYPE_PhotoPaperProPlatinum:
                return "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_PLATINUM";
            case CanonPrintParams.MEDIATYPE_PhotoPaperPro:
                return "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO";
            case CanonPrintParams.MEDIATYPE_PhotoPaperPlusGlossy:
                return "CANON_MEDIA_TYPE_PHOTO_PAPER_PLUS_GLOSSY";
            case CanonPrintParams.MEDIATYPE_PhotoPaperPlusSemigloss:
                return "CANON_MEDIA_TYPE_PHOTO_PLUS_SEMIGLOSS";
            case CanonPrintParams.MEDIATYPE_GlossyPhotoPaper:
                return "CANON_MEDIA_TYPE_GLOSSY_PHOTO_PAPER";
            case CanonPrintParams.MEDIATYPE_MattePhotoPaper:
                return "CANON_MEDIA_TYPE_MATTE_PHOTO_PAPER";
            case CanonPrintParams.MEDIATYPE_PhotoPaper:
                return "media_photo";
            case CanonPrintParams.MEDIATYPE_InkjetHagaki:
                return "CANON_MEDIA_TYPE_INK_JET_HAGAKI";
            case CanonPrintParams.MEDIATYPE_Hagaki:
                return "CANON_MEDIA_TYPE_HAGAKI";
            case CanonPrintParams.MEDIATYPE_HighResolutionPaper:
                return "CANON_MEDIA_TYPE_HIGH_RESOLUTION_PAPER";
            case CanonPrintParams.MEDIATYPE_PhotoPaperProLuster:
                return "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_LUTSTER";
            case CanonPrintParams.MEDIATYPE_OtherPhotoPaper:
                return "CANON_MEDIA_TYPE_OTHER_PHOTO_PAPER";
            case CanonPrintParams.MEDIATYPE_LabelPaper:
                return "CANON_MEDIA_TYPE_LABEL_PAPER";
            case CanonPrintParams.MEDIATYPE_GreetingCards:
                return "CANON_MEDIA_TYPE_GREETING_CARDS";
            case CanonPrintParams.MEDIATYPE_CardStock:
                return "CANON_MEDIA_TYPE_CARD_STOCK";
            default:
                // Unlisted codes yield null, so CapabilitiesExtractUtil leaves them out.
                return null;
        }

    }

    /**
     * canon参数转成hmos参数
     */
    public static String convertBackBorderValue(int borderValue) {
        // Both border codes get a string, though only "border_borderless" changes the result of
        // convertBorderValue. Other codes give null.
        switch (borderValue) {
            case CanonPrintParams.BORDERTYPE_Borderless:
                return "border_borderless";
            case CanonPrintParams.BORDERTYPE_Bordered:
                return "border_bordered";
            default:
                return null;

        }
    }

}
