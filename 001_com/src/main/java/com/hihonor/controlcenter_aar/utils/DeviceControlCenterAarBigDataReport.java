/*
 * Each method writes one info line through DccAarLog. The line names the business id and whether
 * the command came from a remote device, which is passed in as text such as "true".
 */
package com.hihonor.controlcenter_aar.utils;

import android.content.Context;

import com.hihonor.controlcenter_aar.common.DccAarLog;

/**
 * Records the connect and disconnect commands dispatched to a business. Events go to the log.
 */
public final class DeviceControlCenterAarBigDataReport {
    private static final String TAG = "DccAarBigData";

    private DeviceControlCenterAarBigDataReport() {
    }

    public static void reportRemoteDeviceConnectDispatch(Context context, String isCalledByRemote, String businessId) {
        DccAarLog.info(TAG, "connect dispatch, remote=" + isCalledByRemote + ", business=" + businessId);
    }

    public static void reportRemoteDeviceDisConnect(Context context, String isCalledByRemote, String businessId) {
        DccAarLog.info(TAG, "disconnect dispatch, remote=" + isCalledByRemote + ", business=" + businessId);
    }
}
