/*
 * Lists every statistics call a sink must accept. Most outcomes come as a Failed and Success pair
 * that takes a LinkedHashMap of fields, and iterating that map follows the order in which the
 * caller put the fields in. Only reportVerifySuccess has a body, so an implementation must supply
 * all the rest.
 */
package com.hihonor.hwddmp.ddmpdfx;

import android.content.Context;

import com.hihonor.hwddmp.deviceinfo.DeviceInfo;

import java.util.LinkedHashMap;

/**
 * A sink of the device-ability statistics: HA analytics (HaDfxEvent) or the system event log
 * (HiViewDfxEvent). BigDataReporter picks one.
 */
public interface DfxEvent {
    void setHAStatus(boolean status, String message);

    void reportBigData(Context context, EventType eventType, LinkedHashMap<String, String> map);

    /**
     * Takes the discover package's DeviceInfo, written out in full because the import brings in
     * the deviceinfo package's class of the same simple name, which reportConnectFailed uses.
     */
    void reportDeviceFound(Context context, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo);

    void reportEntrance(Context context, String stage, String productId, String deviceName, String module);

    void reportEntrance(Context context, LinkedHashMap<String, String> map);

    /**
     * This overload takes separate fields and a deviceinfo DeviceInfo; the overload below takes
     * fields already gathered into a map.
     */
    void reportConnectFailed(Context context, String module, String connectAddrType, int errorCode,
            DeviceInfo deviceInfo);

    void reportConnectFailed(Context context, LinkedHashMap<String, String> map);

    void reportConnectSuccess(Context context, LinkedHashMap<String, String> map);

    void reportConfigFailed(Context context, LinkedHashMap<String, String> map);

    void reportConfigSuccess(Context context, LinkedHashMap<String, String> map);

    void reportPrintFailed(Context context, LinkedHashMap<String, String> map);

    void reportPrintSuccess(Context context, LinkedHashMap<String, String> map);

    void reportScanFailed(Context context, LinkedHashMap<String, String> map);

    void reportScanSuccess(Context context, LinkedHashMap<String, String> map);

    void reportCancelPrintFailed(Context context, LinkedHashMap<String, String> map);

    void reportCancelPrintSuccess(Context context, LinkedHashMap<String, String> map);

    void reportCancelScanFailed(Context context, LinkedHashMap<String, String> map);

    void reportCancelScanSuccess(Context context, LinkedHashMap<String, String> map);

    void reportRegisterFailed(Context context, LinkedHashMap<String, String> map);

    void reportRegisterSuccess(Context context, LinkedHashMap<String, String> map);

    void reportRequestFailed(Context context, LinkedHashMap<String, String> map);

    void reportVerifyFailed(Context context, LinkedHashMap<String, String> map);

    /**
     * A sink that keeps no verify successes leaves this out.
     */
    default void reportVerifySuccess(Context context, LinkedHashMap<String, String> map) {
    }
}
