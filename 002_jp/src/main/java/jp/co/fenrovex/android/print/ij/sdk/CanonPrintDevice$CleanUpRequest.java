/*
 * Pairs a job with the callback that a clean-up thread reports to.
 */
package jp.co.fenrovex.android.print.ij.sdk;

class CanonPrintDevice$CleanUpRequest {
	public CanonCleanUpCallback callback;
	public CanonPrintJob job;
}
