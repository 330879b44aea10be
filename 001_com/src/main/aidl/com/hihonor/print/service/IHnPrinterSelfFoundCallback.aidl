package com.hihonor.print.service;

import com.hihonor.print.HnPrinterInfo;

// Events of printers that the share service found by itself (control-centre printers).
interface IHnPrinterSelfFoundCallback {
    void onSelfFoundPrinterOnline(in HnPrinterInfo printer);
    void onSelfFoundPrinterOffline(in HnPrinterInfo printer);
    void onSelfFoundPrinterConnected(in HnPrinterInfo printer, boolean foreground);
    void onSelfFoundPrinterDisconnected(in HnPrinterInfo printer);
}
