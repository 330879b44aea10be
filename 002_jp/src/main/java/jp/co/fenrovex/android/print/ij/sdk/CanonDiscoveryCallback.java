package jp.co.fenrovex.android.print.ij.sdk;

/**
 * Receives the printers a discovery finds, then its end; the flag tells whether it was cancelled.
 */
public interface CanonDiscoveryCallback {
    void onFoundPrinter(CanonPrintDeviceBase device);

    void onFinished(boolean cancelled);
}
