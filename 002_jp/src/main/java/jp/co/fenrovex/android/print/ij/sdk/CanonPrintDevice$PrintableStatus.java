package jp.co.fenrovex.android.print.ij.sdk;

/**
 * The Printable Status.
 */
public enum CanonPrintDevice$PrintableStatus {
	/**
	 * Returned by isPrintableConfiguration through PrintableStatusMapper.toPrintableStatus.
	 */
	OK,

	CONFLICT_BORDERLESS,

	CONFLICT_COLOR,

	CONFLICT_DUPLEX,

	CONFLICT_QUALITY,

	INAPPLICABLE_MEDIA,

	INAPPLICABLE_SIZE,

	INAPPLICABLE_COPIES,

	NULL_CAPABILITY,

	ERROR_CONFIGURATION,

	ERROR_USER_DEFINITION,

	OTHER
}
