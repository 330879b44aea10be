package com.hihonor.hwddmp.printer.callback;

import com.hihonor.hwddmp.printer.status.PrintStatus;

interface PrintStatusChangedCallback {
    void onPrintStatusChanged(in PrintStatus printStatus);
}
