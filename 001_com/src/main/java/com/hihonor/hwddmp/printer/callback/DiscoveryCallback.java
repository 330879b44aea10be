package com.hihonor.hwddmp.printer.callback;

import com.hihonor.hwddmp.printer.data.PrinterDevice;

/**
 * Printer discovery events of a printer device manager (app side or plug-in).
 */
public interface DiscoveryCallback {
    void onDiscoveryStart();

    void onDeviceFound(PrinterDevice printerDevice);

    void onDiscoveryFailed(Throwable throwable);

    void onDiscoveryStop();
}
