package com.hihonor.print.service;

import com.hihonor.print.HnPrinterInfo;

// Answers of the share service to a request for its self-found printers.
interface IHnRequestSelfFoundPrintersCallback {
    void getOnlineSelfFoundPrintersResult(in List<HnPrinterInfo> printers);
    void getConnectedSelfFoundPrintersResult(in HnPrinterInfo printer);
}
