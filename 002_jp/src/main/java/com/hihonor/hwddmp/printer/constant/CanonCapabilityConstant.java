/*
 * Defines the fixed vocabulary of print capabilities for one printer family. It holds string keys
 * for media types, color modes, duplex modes and orientation, plus PrintAttributes.MediaSize
 * values. The ISO sizes reuse the AttributeParams instances, and the remaining sizes are built
 * here from an id, a label and a width and height in mils. Everything is static final and there
 * are no methods or mutable state, so all values are fixed once the class has been initialized.
 */
package com.hihonor.hwddmp.printer.constant;

import android.print.PrintAttributes;

import com.hihonor.hwddmp.printer.data.AttributeParams;

public class CanonCapabilityConstant {
	/**
	 * Generic media categories use lowercase values, like the color, duplex and orientation keys
	 * below, unlike the upper-case vendor media type strings that follow.
	 */
	public static final String MEDIA_TYPE_DOCUMENT = "media_document";
	public static final String MEDIA_TYPE_PHOTO = "media_photo";
	/**
	 * Vendor media type keys in upper case; compare them with equals, since strings built at run
	 * time are not the same instances as these constants.
	 */
	public static final String CANON_MEDIA_TYPE_PLAIN = "CANON_MEDIA_TYPE_PLAIN";
	public static final String CANON_MEDIA_TYPE_LABEL_PAPER = "CANON_MEDIA_TYPE_LABEL_PAPER";
	public static final String CANON_MEDIA_TYPE_INK_JET_HAGAKI = "CANON_MEDIA_TYPE_INK_JET_HAGAKI";
	public static final String CANON_MEDIA_TYPE_HAGAKI = "CANON_MEDIA_TYPE_HAGAKI";
	public static final String CANON_MEDIA_TYPE_PHOTO_PAPER = "CANON_MEDIA_TYPE_PHOTO_PAPER";
	public static final String CANON_MEDIA_TYPE_OTHER_PHOTO_PAPER = "CANON_MEDIA_TYPE_OTHER_PHOTO_PAPER";
	public static final String CANON_MEDIA_TYPE_GLOSSY_PHOTO_PAPER = "CANON_MEDIA_TYPE_GLOSSY_PHOTO_PAPER";
	public static final String CANON_MEDIA_TYPE_GREETING_CARDS = "CANON_MEDIA_TYPE_GREETING_CARDS";
	public static final String CANON_MEDIA_TYPE_PHOTO_PAPER_PLUS_GLOSSY = "CANON_MEDIA_TYPE_PHOTO_PAPER_PLUS_GLOSSY";
	public static final String CANON_MEDIA_TYPE_PHOTO_PAPER_PLUS_GLOSSY_II = "CANON_MEDIA_TYPE_PHOTO_PAPER_PLUS_GLOSSY_II";
	public static final String CANON_MEDIA_TYPE_PHOTO_PAPER_PRO = "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO";
	public static final String CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_II = "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_II";
	public static final String CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_PLATINUM = "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_PLATINUM";
	public static final String CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_LUSTER = "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_LUTSTER";
	public static final String CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_PLATINUM_N = "CANON_MEDIA_TYPE_PHOTO_PAPER_PRO_PLATINUM_N";
	public static final String CANON_MEDIA_TYPE_CARD_STOCK = "CANON_MEDIA_TYPE_CARD_STOCK";
	public static final String CANON_MEDIA_TYPE_MATTE_PHOTO_PAPER = "CANON_MEDIA_TYPE_MATTE_PHOTO_PAPER";
	public static final String CANON_MEDIA_TYPE_PHOTO_PLUS_SEMIGLOSS = "CANON_MEDIA_TYPE_PHOTO_PLUS_SEMIGLOSS";
	public static final String CANON_MEDIA_TYPE_HIGH_RESOLUTION_PAPER = "CANON_MEDIA_TYPE_HIGH_RESOLUTION_PAPER";
	/**
	 * The two tinted monochrome modes use upper-case vendor strings, whereas plain monochrome and
	 * color use lowercase color_ values, so the four color keys do not share one naming scheme.
	 */
	public static final String CANON_COLOR_MODE_MONOCHROME_COLD = "CANON_COLOR_MODE_MONOCHROME_COLD";
	public static final String CANON_COLOR_MODE_MONOCHROME_WARM = "CANON_COLOR_MODE_MONOCHROME_WARM";
	public static final String CANON_COLOR_MODE_MONOCHROME = "color_monochrome";
	public static final String CANON_COLOR_MODE_COLOR = "color_color";
	public static final String CANON_DUPLEX_MODE_NONE = "duplex_none";
	public static final String CANON_DUPLEX_MODE_LONG_EDGE = "duplex_long_edge";
	public static final String CANON_DUPLEX_MODE_SHORT_EDGE = "duplex_short_edge";
	/**
	 * This orientation key holds AUTO, an upper-case value without the orientation_ prefix carried
	 * by the landscape and portrait keys.
	 */
	public static final String CANON_PAPER_ORIENTATION = "AUTO";
	public static final String CANON_PAPER_ORIENTATION_LANDSCAPE = "orientation_landscape";
	public static final String CANON_PAPER_ORIENTATION_PORTRAIT = "orientation_portrait";

	/**
	 * The ISO A and B sizes are the very objects held by AttributeParams, not copies, so both
	 * classes expose identical instances.
	 */
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_A2 = AttributeParams.MEDIA_SIZE_ISO_A2;
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_A3 = AttributeParams.MEDIA_SIZE_ISO_A3;
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_A4 = AttributeParams.MEDIA_SIZE_ISO_A4;
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_A5 = AttributeParams.MEDIA_SIZE_ISO_A5;
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_A6 = AttributeParams.MEDIA_SIZE_ISO_A6;
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_B3 = AttributeParams.MEDIA_SIZE_ISO_B3;
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_B4 = AttributeParams.MEDIA_SIZE_ISO_B4;
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_B5 = AttributeParams.MEDIA_SIZE_ISO_B5;
	/**
	 * Sizes from here on use the MediaSize constructor taking id, label, width and height in mils,
	 * with the id also passed as the label. At 1000 mils to the inch, 2130 by 3390 is 2.13 by 3.39
	 * inches. The constructor throws IllegalArgumentException for an empty id or label or a width
	 * or height of zero or less, and here that would fail the loading of this class.
	 */
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_CREDIT_CARD =
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_CREDIT_CARD",
					"CANON_MEDIA_SIZE_CREDIT_CARD", 2130, 3390);

	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_CARD =
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_CARD",
					"CANON_MEDIA_SIZE_CARD", 2170, 3580);
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_HAGAKI =
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_HAGAKI",
					"CANON_MEDIA_SIZE_HAGAKI", 3940, 5830);
	/**
	 * 8460 by 13580 mils, or 8.46 by 13.58 inches; this is close to M_OFICIO's 8500 by 13430, so
	 * exact dimension matching still keeps the two apart.
	 */
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_LEGAL_INDIA=
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_LEGAL_INDIA",
					"CANON_MEDIA_SIZE_LEGAL_INDIA", 8460, 13580);
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_M_OFICIO=
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_M_OFICIO",
					"CANON_MEDIA_SIZE_M_OFICIO", 8500, 13430);
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_WIDE=
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_WIDE",
					"CANON_MEDIA_SIZE_WIDE", 4000, 7100);
	/**
	 * Square sizes have equal width and height: 5000 mils is 5 inches a side here, and the sizes
	 * below are 12, 3.5 and 4 inches a side.
	 */
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_SQUARE_127=
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_SQUARE_127",
					"CANON_MEDIA_SIZE_SQUARE_127", 5000, 5000);
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_SQUARE_12=
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_SQUARE_12",
					"CANON_MEDIA_SIZE_SQUARE_12", 12000, 12000);
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_SQUARE_89=
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_SQUARE_89",
					"CANON_MEDIA_SIZE_SQUARE_89", 3500, 3500);
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_SQUARE_4=
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_SQUARE_4",
					"CANON_MEDIA_SIZE_SQUARE_4", 4000, 4000);

	/**
	 * 3500 by 5000 mils is 3.5 by 5 inches; 2L below is 5000 by 7010, slightly taller than the
	 * 5X7_INCH size at 5000 by 7000.
	 */
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_L =
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_L",
					"CANON_MEDIA_SIZE_L", 3500, 5000);

	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_2L =
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_2L",
					"CANON_MEDIA_SIZE_2L", 5000, 7010);

	/**
	 * For the _INCH sizes the name states the inches directly; 4X6 is 4000 by 6000 mils.
	 */
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_4X6_INCH =
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_4X6_INCH",
					"CANON_MEDIA_SIZE_4X6_INCH", 4000, 6000);

	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_5X7_INCH =
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_5X7_INCH",
					"CANON_MEDIA_SIZE_5X7_INCH", 5000, 7000);

	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_8X10_INCH =
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_8X10_INCH",
					"CANON_MEDIA_SIZE_8X10_INCH", 8000, 10000);

	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_7X10_INCH =
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_7X10_INCH",
					"CANON_MEDIA_SIZE_7X10_INCH", 7000, 10000);

	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_10X12_INCH =
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_10X12_INCH",
					"CANON_MEDIA_SIZE_10X12_INCH", 10000, 12000);

	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_14X17_INCH =
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_14X17_INCH",
					"CANON_MEDIA_SIZE_14X17_INCH", 14000, 17000);

	/**
	 * 13000 by 19000 mils is 13 by 19 inches, larger than the A3 instance taken from
	 * AttributeParams.
	 */
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_A3PLUS =
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_A3PLUS",
					"CANON_MEDIA_SIZE_A3PLUS", 13000, 19000);

	/**
	 * B_OFICIO has the same 8500 by 14000 mils as LEGAL below; they differ only in id and label,
	 * so code telling them apart must compare ids rather than dimensions.
	 */
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_B_OFICIO =
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_B_OFICIO",
					"CANON_MEDIA_SIZE_B_OFICIO", 8500, 14000);

	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_FOOLSCAP =
				new PrintAttributes.MediaSize(
						"CANON_MEDIA_SIZE_FOOLSCAP",
						"CANON_MEDIA_SIZE_FOOLSCAP", 8500, 13000);

	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_LETTER =
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_LETTER",
					"CANON_MEDIA_SIZE_LETTER", 8500, 11000);
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_LEGAL =
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_LEGAL",
					"CANON_MEDIA_SIZE_LEGAL", 8500, 14000);
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_OFICIO =
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_OFICIO",
					"CANON_MEDIA_SIZE_OFICIO", 8500, 12500);

	/**
	 * 11000 by 17000 mils is 11 by 17 inches, the largest size here apart from A3PLUS, 14X17_INCH
	 * and SQUARE_12.
	 */
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_LEDGER =
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_LEDGER",
					"CANON_MEDIA_SIZE_LEDGER", 11000, 17000);

	/**
	 * 7250 by 10500 mils is 7.25 by 10.5 inches; like every size built in this class, its height
	 * is at least its width, so MediaSize reports it as portrait.
	 */
	public static final PrintAttributes.MediaSize CANON_MEDIA_SIZE_EXECUTIVE =
			new PrintAttributes.MediaSize(
					"CANON_MEDIA_SIZE_EXECUTIVE",
					"CANON_MEDIA_SIZE_EXECUTIVE", 7250, 10500);
}
