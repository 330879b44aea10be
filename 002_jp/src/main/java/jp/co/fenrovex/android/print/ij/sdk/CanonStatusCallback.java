package jp.co.fenrovex.android.print.ij.sdk;

/**
 * The default does nothing; override onGotStatus to receive the printer status.
 */
public class CanonStatusCallback {
    public void onGotStatus(CanonPrinterStatus status) {
    }
}
