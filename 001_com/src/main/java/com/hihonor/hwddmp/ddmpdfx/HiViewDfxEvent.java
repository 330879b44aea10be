package com.hihonor.hwddmp.ddmpdfx;

import android.content.Context;

import com.hihonor.hwddmp.deviceinfo.DeviceInfo;

import java.util.LinkedHashMap;

/**
 * DfxEvent implementation for event report using HiView
 */
public class HiViewDfxEvent implements DfxEvent {
    /**
     * Shared by every instance. The start-time maps in HiViewBehaviorEvent are static, so an
     * entrance and its success pair up no matter which HiViewDfxEvent instance handles each call.
     */
    private static final HiViewFaultEvent HI_VIEW_FAULT_EVENT = new HiViewFaultEvent();
    private static final HiViewBehaviorEvent HI_VIEW_BEHAVIOR_EVENT = new HiViewBehaviorEvent();

    /**
     * Not used for HiView reporting
     *
     * @param report whether it is enable or not
     * @param message the HA message
     */
    @Override
    public void setHAStatus(boolean report, String message) {
    }

    /**
     * Verify failed, report fault event
     *
     * @param context Application Context for reporting
     * @param reportMap map to report
     */
    @Override
    public void reportVerifyFailed(Context context, LinkedHashMap<String, String> reportMap) {
        // Fault event 906012001. The map is reported as given, with link_version added and no
        // timestamps.
        HI_VIEW_FAULT_EVENT.reportVerifyFailed(context, reportMap);
    }

    /**
     * Not reported through HiView
     *
     * @param context Application Context for reporting
     * @param reportMap map to report
     */
    @Override
    public void reportRegisterFailed(Context context, LinkedHashMap<String, String> reportMap) {

    }

    /**
     * Not reported through HiView
     *
     * @param context Application Context for reporting
     * @param reportMap map to report
     */
    @Override
    public void reportRegisterSuccess(Context context, LinkedHashMap<String, String> reportMap) {

    }

    /**
     * Not reported through HiView
     *
     * @param context Application Context for reporting
     * @param honorPrdId device's honorPrdId
     * @param deviceModel device's deviceModel
     * @param hashedUdid device's hashedUdid
     * @param stage corresponding stage
     */
    @Override
    public void reportEntrance(Context context, String honorPrdId, String deviceModel, String hashedUdid,
                               String stage) {
    }

    /**
     * log entrance into a stage, recording its start time
     *
     * @param context Application Context for reporting
     * @param reportMap report map
     */
    @Override
    public void reportEntrance(Context context, LinkedHashMap<String, String> reportMap) {
        // Only this overload records a start time; the context is not used. The map loses its
        // job_id entry, so a map reused for the later success report no longer carries it.
        HI_VIEW_BEHAVIOR_EVENT.reportEntrance(reportMap);
    }

    /**
     * Not reported through HiView
     *
     * @param context Application Context for reporting
     * @param honorPrdId connected device's honorPrdId
     * @param deviceModel connected device's deviceModel
     * @param linkType connected device's linkType
     * @param deviceInfo connected device's info
     */
    @Override
    public void reportConnectFailed(Context context, String honorPrdId, String deviceModel, int linkType,
                                    DeviceInfo deviceInfo) {
    }

    /**
     * Not reported through HiView
     *
     * @param context Application Context for reporting
     * @param reportMap report map
     */
    @Override
    public void reportConnectFailed(Context context, LinkedHashMap<String, String> reportMap) {

    }

    /**
     * Not reported through HiView
     *
     * @param context Application Context for reporting
     * @param reportMap report map
     */
    @Override
    public void reportConnectSuccess(Context context, LinkedHashMap<String, String> reportMap) {

    }

    /**
     * Not reported through HiView
     *
     * @param context Application Context for reporting
     * @param reportMap map to report
     */
    @Override
    public void reportRequestFailed(Context context, LinkedHashMap<String, String> reportMap) {

    }

    /**
     * config device failed, report fault event
     *
     * @param context Application Context for reporting
     * @param reportMap report map
     */
    @Override
    public void reportConfigFailed(Context context, LinkedHashMap<String, String> reportMap) {
        // Fault event 906012002. It does not use up the entrance start time recorded for "config".
        HI_VIEW_FAULT_EVENT.reportConfigFailed(context, reportMap);
    }

    /**
     * config device successfully, report behavior event
     *
     * @param context Application Context for reporting
     * @param reportMap report map
     */
    @Override
    public void reportConfigSuccess(Context context, LinkedHashMap<String, String> reportMap) {
        // Uses up the start time recorded for stage "config" and reports event 991920127 with the
        // caller's map changed.
        HI_VIEW_BEHAVIOR_EVENT.reportConfigSuccess(context, reportMap);
    }

    /**
     * report device's found successfully
     *
     * @param context Application Context for reporting
     * @param deviceInfo found device's deviceInfo
     */
    @Override
    public void reportDeviceFound(Context context, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo) {
        // Takes the discover package's DeviceInfo, not the deviceinfo package's DeviceInfo
        // imported above. Devices whose first address has an unhandled connect type are not
        // reported.
        HI_VIEW_BEHAVIOR_EVENT.reportDeviceFound(context, deviceInfo);
    }

    /**
     * print failed, report fault event
     *
     * @param context Application Context for reporting
     * @param reportMap map to report
     */
    @Override
    public void reportPrintFailed(Context context, LinkedHashMap<String, String> reportMap) {
        // Fault event 906012003.
        HI_VIEW_FAULT_EVENT.reportPrintFailed(context, reportMap);
    }

    /**
     * print successfully, report behavior event
     *
     * @param context Application Context for reporting
     * @param reportMap report map
     */
    @Override
    public void reportPrintSuccess(Context context, LinkedHashMap<String, String> reportMap) {
        // Pairs with an entrance for stage "print" and reports event 991920128.
        HI_VIEW_BEHAVIOR_EVENT.reportPrintSuccess(context, reportMap);
    }

    /**
     * scan failed, report fault event
     *
     * @param context Application Context for reporting
     * @param reportMap map to report
     */
    @Override
    public void reportScanFailed(Context context, LinkedHashMap<String, String> reportMap) {
        // Fault event 906012004.
        HI_VIEW_FAULT_EVENT.reportScanFailed(context, reportMap);
    }

    /**
     * scan successfully, report behavior event
     *
     * @param context Application Context for reporting
     * @param reportMap report map
     */
    @Override
    public void reportScanSuccess(Context context, LinkedHashMap<String, String> reportMap) {
        // Pairs with an entrance for stage "scan" and reports event 991920129.
        HI_VIEW_BEHAVIOR_EVENT.reportScanSuccess(context, reportMap);
    }

    /**
     * cancel print failed, report fault event
     *
     * @param context Application Context for reporting
     * @param reportMap map to report
     */
    @Override
    public void reportCancelPrintFailed(Context context, LinkedHashMap<String, String> reportMap) {
        // Fault event 906012005.
        HI_VIEW_FAULT_EVENT.reportCancelPrintFailed(context, reportMap);
    }

    /**
     * cancel print successfully, report behavior event
     *
     * @param context Application Context for reporting
     * @param reportMap report map
     */
    @Override
    public void reportCancelPrintSuccess(Context context, LinkedHashMap<String, String> reportMap) {
        // Pairs with an entrance for stage "cancel_print" and reports event 991920130.
        HI_VIEW_BEHAVIOR_EVENT.reportCancelPrintSuccess(context, reportMap);
    }

    /**
     * cancel scan failed, report fault event
     *
     * @param context Application Context for reporting
     * @param reportMap map to report
     */
    @Override
    public void reportCancelScanFailed(Context context, LinkedHashMap<String, String> reportMap) {
        // Fault event 906012006.
        HI_VIEW_FAULT_EVENT.reportCancelScanFailed(context, reportMap);
    }

    /**
     * cancel scan successfully, report behavior event
     *
     * @param context Application Context for reporting
     * @param reportMap report map
     */
    @Override
    public void reportCancelScanSuccess(Context context, LinkedHashMap<String, String> reportMap) {
        // Pairs with an entrance for stage "cancel_scan" and reports event 991920131.
        HI_VIEW_BEHAVIOR_EVENT.reportCancelScanSuccess(context, reportMap);
    }

    /**
     * Not reported through HiView
     *
     * @param context Application Context for reporting
     * @param type corresponding EventType
     * @param reportMap reportMap
     */
    @Override
    public void reportBigData(Context context, EventType type, LinkedHashMap<String, String> reportMap) {
    }
}
