package com.hihonor.hwddmp.printer.callback;

import com.hihonor.hwddmp.discover.DeviceInfo;

interface DeviceInfoCallback {
    void onDeviceInfoGot(in DeviceInfo deviceInfo);
}
