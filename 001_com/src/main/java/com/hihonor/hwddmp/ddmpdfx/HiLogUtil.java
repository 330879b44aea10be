package com.hihonor.hwddmp.ddmpdfx;

import com.hihonor.hwddmp.utils.LogUtil;

/**
 * The audit log of data sent over a link: which interface sent what kind of data.
 */
public final class HiLogUtil {
    private static final String TAG = "HiLogAuth";

    private HiLogUtil() {
    }

    public static void authPrintf(String interfaceName, String message) {
        LogUtil.i(true, TAG, interfaceName + ": " + message);
    }
}
