package com.hihonor.hwddmp.printer.callback;

import com.hihonor.hwddmp.printer.status.ScanStatus;

interface ScanStatusChangedCallback {
    void onScanStatusChanged(in ScanStatus scanStatus);
}
