/*
 * Reports behavior events through HiView. reportEntrance stores the current time for a stage under
 * two keys. When a success method runs later for that stage, setTimeStamp takes the stored time
 * back out and adds start and end times to the map, then reportData copies the map into a HiEvent
 * and sends it. reportDeviceFound builds its own map from the device's first connect address.
 * Stored times live in two static maps, so entrances and successes are matched across calls.
 */
package com.hihonor.hwddmp.ddmpdfx;

import android.content.Context;

import com.hihonor.android.app.HiEvent;
import com.hihonor.android.app.HiView;
import com.hihonor.hwddmp.discover.ConnectType;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

import unnamed.ExceptionFormatter;

/**
 * reporter for bigData behavior events
 */
public class HiViewBehaviorEvent {
    private static final String TAG = "HiViewBehaviorEvent";

    /**
     * Start times keyed by the plain concatenation prd + udid hash + job id + stage. A null part
     * is included as the text "null", so prd "P1", hash null, job "7" and stage "print" give
     * "P1null7print".
     */
    private static final HashMap<String, Long> START_TIME_MAP = new HashMap<>();
    /**
     * Start times keyed by ExceptionFormatter.joinKey(prd, jobId, stage). This key leaves out the
     * udid hash, so the entry is chosen when the success map sets is_need_config.
     */
    private static final HashMap<String, Long> NEED_CONFIG_START_TIME_MAP = new HashMap<>();

    /**
     * Copies every map entry into the event in insertion order and then adds link_version. A null
     * context or map logs an error and sends nothing.
     */
    private void reportData(Context context, int eventType, LinkedHashMap<String, String> reportMap) {
        if (context == null || reportMap == null) {
            LogUtil.e(TAG, "context or map is null.");
            return;
        }
        LogUtil.i(TAG, new String[]{"report data. report map:" + reportMap});
        HiEvent hiViewEvent = new HiEvent(eventType);
        reportMap.forEach(hiViewEvent::putString);
        hiViewEvent.putString("link_version", SystemUtils.getVersionName());
        HiView.report(hiViewEvent);
        LogUtil.i(TAG, new String[]{"report: " + eventType + " module: " + reportMap.get("device_ability_module")
            + " link version: " + SystemUtils.getVersionName()});
    }

    /**
     * eventType is the fixed stage name passed by each success method. It must equal the "stage"
     * value given to reportEntrance for the stored time to be found.
     */
    private synchronized void setTimeStamp(LinkedHashMap<String, String> reportMap, String eventType) {
        LogUtil.i(TAG, new String[]{"set time stamp. report map:" + reportMap.toString() + " stage:" + eventType});
        String prd = reportMap.get("device_honor_prd");
        String uHash = reportMap.get("udid_hash");
        // job_id and is_need_config are removed here, so they are only used for the lookup and
        // never reach the reported event.
        String pJobId = reportMap.remove("job_id");
        Long startTime;
        String isNeedConfig = reportMap.remove("is_need_config");
        // parseBoolean treats null or any text other than "true" as false, so a map without
        // is_need_config uses the udid-hash key.
        if (Boolean.parseBoolean(isNeedConfig)) {
            String key = ExceptionFormatter.joinKey(prd, pJobId, eventType);
            startTime = NEED_CONFIG_START_TIME_MAP.remove(key);
            START_TIME_MAP.remove(prd + uHash + pJobId + eventType);
        } else {
            String key = prd + uHash + pJobId + eventType;
            startTime = START_TIME_MAP.remove(key);
            NEED_CONFIG_START_TIME_MAP.remove(ExceptionFormatter.joinKey(prd, pJobId, eventType));
        }
        // With no matching entrance, or a second success for the same key after the entry was
        // removed, start_time and end_time are left out of the report.
        if (startTime != null) {
            reportMap.put("start_time", Long.toString(startTime));
            reportMap.put("end_time", Long.toString(System.currentTimeMillis()));
        }
    }

    /**
     * records the start time of a stage, later used when the stage succeeds
     *
     * @param reportMap map to report
     */
    public synchronized void reportEntrance(LinkedHashMap<String, String> reportMap) {
        // Changes the caller's map: job_id is taken out, while stage and the other fields stay in.
        LogUtil.i(TAG, new String[]{"report entrance. report map:" + reportMap.toString()});
        String pJobId = reportMap.remove("job_id");
        String prd = reportMap.get("device_honor_prd");
        String uHash = reportMap.get("udid_hash");
        String eventType = reportMap.get("stage");
        long systemTime = System.currentTimeMillis();
        START_TIME_MAP.put(prd + uHash + pJobId + eventType, systemTime);
        // Every entrance is written to both maps. On success the time is taken from the map chosen
        // by is_need_config, and the matching entry is removed from both maps.
        NEED_CONFIG_START_TIME_MAP.put(ExceptionFormatter.joinKey(prd, pJobId, eventType), systemTime);
    }

    /**
     * reports successful device discovery
     *
     * @param context mContext
     * @param deviceInfo device to report
     */
    public void reportDeviceFound(Context context, DeviceInfo deviceInfo) {
        if (deviceInfo == null || context == null) {
            LogUtil.e(TAG, "context or device is null.");
            return;
        }
        if (deviceInfo.getConnectAddrs() == null || deviceInfo.getConnectAddrs().isEmpty()) {
            LogUtil.e(TAG, "connect addrs is null or empty.");
            return;
        }
        // Only the first connect address decides the module and discovery type. Any address after
        // it is ignored.
        ConnectType connectType = deviceInfo.getConnectAddrs().get(0).getConnectType();
        BigDataReporter.ReportMapBuilder builder = new BigDataReporter.ReportMapBuilder();
        builder.setHonorPrdId(deviceInfo.getProductId()).setDeviceModel(deviceInfo.getDeviceModel())
            .setManufacturer(deviceInfo.getManufacturer()).setAndHideUdid(deviceInfo.getDevIdHash());
        switch (connectType) {
            case MAGICLINK_USCAN:
            case MAGICLINK_USCANS:
            case MAGICLINK_IPP:
            case MAGICLINK_IPPS:
                builder.setModule("p_shelf");
                builder.setDiscoveryType("shelf_mopria");
                break;
            case MAGICLINK_AP:
                builder.setModule("p_shelf");
                builder.setDiscoveryType("shelf_ap");
                break;
            case THIRD_PART_SDK:
                builder.setModule("p_shelf");
                builder.setDiscoveryType("3rd");
                break;
            // Any other connect type ends the method without a report.
            default:
                return;
        }
        reportData(context, 991920125, builder.build());
    }

    /**
     * reports successful print
     *
     * @param context mContext
     * @param reportMap map to report
     */
    public void reportPrintSuccess(Context context, LinkedHashMap<String, String> reportMap) {
        // Must come before setTimeStamp and reportData so the result flag goes into the event.
        // setTimeStamp must also run before reportData so the lookup fields are stripped and the
        // times are added first.
        reportMap.put("device_func_result", "1");
        setTimeStamp(reportMap, "print");
        reportData(context, 991920128, reportMap);
    }

    /**
     * reports successful config
     *
     * @param context mContext
     * @param reportMap map to report
     */
    public void reportConfigSuccess(Context context, LinkedHashMap<String, String> reportMap) {
        // Same flow as reportPrintSuccess, matched against entrances whose stage is "config".
        reportMap.put("device_func_result", "1");
        setTimeStamp(reportMap, "config");
        reportData(context, 991920127, reportMap);
    }

    /**
     * reports successful verify
     *
     * @param context mContext
     * @param reportMap map to report
     */
    public void reportVerifySuccess(Context context, LinkedHashMap<String, String> reportMap) {
        // Same flow, matched against entrances whose stage is "verify".
        reportMap.put("device_func_result", "1");
        setTimeStamp(reportMap, "verify");
        reportData(context, 991920126, reportMap);
    }

    /**
     * reports successful scan
     *
     * @param context mContext
     * @param reportMap map to report
     */
    public void reportScanSuccess(Context context, LinkedHashMap<String, String> reportMap) {
        // Same flow, matched against entrances whose stage is "scan".
        reportMap.put("device_func_result", "1");
        setTimeStamp(reportMap, "scan");
        reportData(context, 991920129, reportMap);
    }

    /**
     * reports successful cancel print
     *
     * @param context mContext
     * @param reportMap map to report
     */
    public void reportCancelPrintSuccess(Context context, LinkedHashMap<String, String> reportMap) {
        // Same flow, matched against entrances whose stage is "cancel_print".
        reportMap.put("device_func_result", "1");
        setTimeStamp(reportMap, "cancel_print");
        reportData(context, 991920130, reportMap);
    }

    /**
     * reports successful cancel scan
     *
     * @param context mContext
     * @param reportMap map to report
     */
    public void reportCancelScanSuccess(Context context, LinkedHashMap<String, String> reportMap) {
        // Same flow, matched against entrances whose stage is "cancel_scan".
        reportMap.put("device_func_result", "1");
        setTimeStamp(reportMap, "cancel_scan");
        reportData(context, 991920131, reportMap);
    }
}
