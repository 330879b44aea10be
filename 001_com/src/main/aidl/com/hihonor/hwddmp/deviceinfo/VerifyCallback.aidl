package com.hihonor.hwddmp.deviceinfo;

import com.hihonor.hwddmp.deviceinfo.BasicInfo;

/**
 * Outcome of a device verification (verify, bind).
 */
interface VerifyCallback {
    void onDeviceVerifyPass(in BasicInfo basicInfo);

    void onDeviceVerifyFail(String reason);
}
