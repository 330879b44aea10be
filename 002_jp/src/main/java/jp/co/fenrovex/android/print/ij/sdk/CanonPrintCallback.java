package jp.co.fenrovex.android.print.ij.sdk;

/**
 * The defaults do nothing; override the methods to follow a print job and the printer's status
 * while it prints.
 */
public class CanonPrintCallback {
    public void onChangedJobStatus(CanonPrintJob job) {
    }

    public void onChangedPrinterStatus(CanonPrintJob job, CanonPrinterStatus status) {
    }
}
