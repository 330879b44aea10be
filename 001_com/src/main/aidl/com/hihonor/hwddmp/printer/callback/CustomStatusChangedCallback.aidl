package com.hihonor.hwddmp.printer.callback;

import com.hihonor.hwddmp.printer.status.CustomStatus;

interface CustomStatusChangedCallback {
    void onCustomStatusChanged(in CustomStatus customStatus);
}
