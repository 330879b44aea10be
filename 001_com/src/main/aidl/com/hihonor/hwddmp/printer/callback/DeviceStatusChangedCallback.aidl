package com.hihonor.hwddmp.printer.callback;

import com.hihonor.hwddmp.printer.status.DeviceStatus;

interface DeviceStatusChangedCallback {
    void onDeviceStatusChanged(in DeviceStatus deviceStatus);
}
