package jp.co.fenrovex.android.print.ij.sdk;

/**
 * The Device Status.
 *
 * @see CanonPrinterStatus
 */
public enum CanonPrintDevice$DeviceStatus {
	/** Idle */
	Idle,

	/** Printing */
	Printing,

	/** Busy */
	Busy,

	/** Paper Empty */
	PaperEmpty,

	/** Paper Jammed */
	PaperJammed,

	/** Cover Opened */
	CoverOpened,

	/** General Error */
	GeneralError,

	/** Canceled */
	Canceled,

	/** Unknown */
	Unknown
}
