package com.hihonor.hwddmp.printer.callback;

import com.hihonor.hwddmp.printer.data.PrinterDevice;

/**
 * Result of connecting a printer device: the connected device (with its capabilities) or the
 * failure.
 */
public interface ConnectionCallback {
    void onSuccess(PrinterDevice printerDevice);

    void onFailure(Throwable throwable);
}
