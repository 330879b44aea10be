/*
 * Implements DfxEvent by turning device discovery, capability entrance, and connect, config,
 * verify and register outcomes into HiAnalytics maintenance events. Every report goes through
 * reportBigData or reportBigDataWithoutPrdId. Both check that setHAStatus enabled reporting with a
 * URL, lazily build one shared analytics instance, require a device_ability_module value, add
 * common fields and send. A static START_TIME_MAP links stages: reportEntrance stores a start
 * time, and the matching success or failure call removes it and adds start and end times. Connect
 * failures for the mbblink and blelink modules also pass a 35-second duplicate check held in
 * static state.
 */
package com.hihonor.hwddmp.ddmpdfx;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.hihonor.hianalytics.process.HiAnalyticsInstance;
import com.hihonor.hianalytics.process.a;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.ConnectType;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.utils.IdentityUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;
import unnamed.StringHelpers;

/**
 * HA Data Part
 */
public class HaDfxEvent implements DfxEvent {
    private static final String TAG = "HaDfxEvent";

    private static final String HA_TAG = "link_ha_big_data";

    private static final String OS_TYPE = "android";

    private static final Object INIT_POINT_LOCK = new Object();

    private static final int OPERATION_MAINTENANCE = 1;

    /**
     * Written only by setHAStatus with a non-empty value and read once when the shared instance is
     * built, so later changes do not reach an existing instance.
     */
    private static String mHAUrl;

    /**
     * Stays false until setHAStatus(true, url) is called with a non-empty url; while it is false,
     * both report paths drop every event.
     */
    private static boolean mIsHaInit;

    /**
     * Volatile so the unlocked null check in initHaInstance sees a fully published instance. It
     * stays null if building failed, which makes the next report retry.
     */
    private static volatile HiAnalyticsInstance sInstance = null;

    /**
     * Filled when the instance is built; while it is empty, the report paths fall back to a fresh
     * PackageManager lookup.
     */
    private static String version = "";

    // 防止短时间内重复上报的间隔时间
    private static final int REPEAT_INTERVAL_TIME_MS = 35000;

    /**
     * Holds errorcode+udid_hash of the most recent mbblink or blelink connect failure, together
     * with the time it was recorded.
     */
    private static Pair<String, Long> mLastErrorCode = new Pair<>("", 0L);

    /**
     * Start times from reportEntrance, keyed by product id, device name and stage; every access
     * synchronizes on the map itself.
     */
    private static final HashMap<String, Long> START_TIME_MAP = new HashMap<>();

    /**
     * Runs on every connect failure. Example: module blelink with errorcode 5 and udid_hash h
     * fails at t=100000 ms; an identical failure at t=120000 ms is within 35000 ms, so its
     * device_func_result is overwritten.
     */
    private static void checkIsRepeatError(LinkedHashMap<String, String> map) {
        String module = map.get("device_ability_module");
        // 只处理ble和mbb防重复上报的逻辑。
        if ("mbblink".equals(module) || "blelink".equals(module)) {
            if (isRepeatError(map)) {
                LogUtil.e(TAG, "repeat report fail");
                map.put("device_func_result", "110007");
            }
            // The pair is stamped even for a repeat, so the window restarts from the latest
            // failure, and a steady stream of identical failures keeps being marked.
            mLastErrorCode = new Pair<>(map.get("errorcode") + map.get("udid_hash"),
                    System.currentTimeMillis());
        }
    }

    private static String getVersionName(Context context) {
        String versionName = "";
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "NameNotFound");
        }
        return versionName;
    }

    /**
     * Double-checked initialization: the first check skips locking once the instance exists, and
     * the second stops two threads that both saw null from building two instances.
     */
    private static boolean initHaInstance(Context context) {
        if (sInstance != null) {
            return true;
        }
        synchronized (INIT_POINT_LOCK) {
            if (sInstance != null) {
                return true;
            }
            String androidId = IdentityUtils.getInstance().getAndroidId(context);
            LogUtil.i(TAG, "androidId: " + DeviceInfoUtils.toFrontHalfStrForPrint(androidId));
            // Builds the instance from mHAUrl and the Android ID; a null result returns false
            // without touching sInstance or version.
            a.a_2 builder = new a.a_2();
            builder.e(mHAUrl);
            builder.d(androidId);
            a haConfig = builder.c();
            HiAnalyticsInstance.a instanceBuilder = new HiAnalyticsInstance.a(context);
            instanceBuilder.b(haConfig);
            HiAnalyticsInstance instance = instanceBuilder.a();
            if (instance == null) {
                LogUtil.i(TAG, "create ha instance get null");
                return false;
            }
            instance.setAppid(context.getApplicationContext().getPackageName());
            // The version is cached only once a non-null instance exists.
            version = getVersionName(context);
            sInstance = instance;
            return true;
        }
    }

    /**
     * True only when the concatenated key equals the last stored one and less than
     * REPEAT_INTERVAL_TIME_MS has passed. A null errorcode or udid_hash enters the key as the text
     * "null".
     */
    private static boolean isRepeatError(LinkedHashMap<String, String> map) {
        return mLastErrorCode.first.equals(map.get("errorcode")
                + map.get("udid_hash"))
                && System.currentTimeMillis() - mLastErrorCode.second < REPEAT_INTERVAL_TIME_MS;
    }

    /**
     * Applies the same gates and common fields as reportBigData, but without the product-id
     * requirement, the package-based wifi skip or the link_version field; reportRequestFailed uses
     * it.
     */
    private static void reportBigDataWithoutPrdId(Context context, EventType eventType,
            LinkedHashMap<String, String> map) {
        if (context == null || map == null) {
            LogUtil.e(TAG, "context or map is null.");
            return;
        }
        if (!mIsHaInit) {
            LogUtil.e(TAG, "HAStatus is false");
            return;
        }
        if (!initHaInstance(context)) {
            LogUtil.e(TAG, "ha util init fail");
            return;
        }

        String module = map.get("device_ability_module");
        if (TextUtils.isEmpty(module)) {
            LogUtil.e(TAG, "module is empty.");
            return;
        }
        // 填充通用字段
        map.put("pkg_name", context.getApplicationContext().getPackageName());
        map.put("ostype", OS_TYPE);
        // Uses the cached version when present; otherwise it looks the version up on each call.
        map.put("version",
                TextUtils.isEmpty(version) ? getVersionName(context) : version);
        map.put("brand", Build.BRAND);

        // A null eventType leaves the map filled in but sends nothing; otherwise onReport follows
        // each onEvent with the same maintenance type.
        if (eventType != null) {
            sInstance.onEvent(OPERATION_MAINTENANCE, eventType.getId(), map);
            sInstance.onReport(OPERATION_MAINTENANCE);
            LogUtil.d(TAG, "report:" + eventType.getId());
        }
    }

    /**
     * Gates run in this order: null arguments, reporting disabled, instance creation failure,
     * empty module, missing device_honor_prd for any module other than mbblink, then wifi reports
     * from one specific host package. Each failed gate logs and drops the event.
     */
    @Override
    public void reportBigData(Context context, EventType eventType, LinkedHashMap<String, String> map) {
        if (context == null || map == null) {
            LogUtil.e(TAG, "context or map is null.");
            return;
        }
        if (!mIsHaInit) {
            LogUtil.e(TAG, "HAStatus is false");
            return;
        }
        if (!initHaInstance(context)) {
            LogUtil.e(TAG, "ha util init fail");
            return;
        }

        String module = map.get("device_ability_module");
        if (TextUtils.isEmpty(module)) {
            LogUtil.e(TAG, "module is empty.");
            return;
        }
        String device_honor_prd = map.get("device_honor_prd");
        // Example: module wifi with an empty device_honor_prd is dropped, while module mbblink
        // with the same map goes on.
        if (!"mbblink".equals(module) && TextUtils.isEmpty(device_honor_prd)) {
            LogUtil.e(TAG, "not mbb but pid is null.");
            return;
        }
        String appPkgName = context.getApplicationContext().getPackageName();
        if ("wifi".equals(module) && "com.hihonor.health".equals(appPkgName)) {
            LogUtil.d(TAG, "not wifi report in the health app.");
            return;
        }
        // 填充通用字段
        map.put("pkg_name", context.getApplicationContext().getPackageName());
        // These puts change the caller's map in place and overwrite any same-named keys it already
        // had.
        map.put("ostype", OS_TYPE);
        map.put("version",
                TextUtils.isEmpty(version) ? getVersionName(context) : version);
        map.put("brand", Build.BRAND);
        // Only this path adds link_version, taken from SystemUtils.
        map.put("link_version", SystemUtils.getVersionName());

        if (eventType != null) {
            sInstance.onEvent(OPERATION_MAINTENANCE, eventType.getId(), map);
            sInstance.onReport(OPERATION_MAINTENANCE);
            LogUtil.d(TAG, "report: " + eventType.getId()
                    + " module: " + module
                    + " prdId: " + device_honor_prd
                    + " linkver: " + SystemUtils.getVersionName());
        }
    }

    /**
     * Only the first connect address decides the module and discovery type. Devices with no
     * addresses, or with a connect type setReportBuilder does not handle, are not reported.
     */
    @Override
    public void reportDeviceFound(Context context, DeviceInfo device) {
        if (device == null || context == null) {
            LogUtil.e(TAG, "context or device is null.");
            return;
        }
        if (device.getConnectAddrs() == null || device.getConnectAddrs().isEmpty()) {
            LogUtil.e(TAG, "connectaddrs is null or empty.");
            return;
        }

        ConnectAddr connectAddr = device.getConnectAddrs().get(0);
        ConnectType connectType = connectAddr.getConnectType();

        BigDataReporter.ReportMapBuilder builder = new BigDataReporter.ReportMapBuilder();
        builder.setHonorPrdId(device.getProductId()).setDeviceName(device.getDeviceName());

        if (!setReportBuilder(device, connectType, builder)) {
            return;
        }

        // The optional matter model is JSON; a missing vid or pid becomes an empty string, and
        // invalid JSON is logged while the report still goes out without them.
        String matterModel = device.getMatterModel();
        if (!TextUtils.isEmpty(matterModel)) {
            try {
                JSONObject json = new JSONObject(matterModel);
                String vid = json.optString("vid", "");
                String pid = json.optString("pid", "");
                builder.setMatterVid(vid).setMatterPid(pid);
            } catch (JSONException e) {
                LogUtil.e(TAG, "json parse exception");
            }
        }

        reportBigData(context, EventType.BIG_DATA_DEVICE_DISCOVERY, builder.build());
    }

    /**
     * Maps a connect type to a module and discovery type on the builder and returns false for any
     * type not listed. For example, MATTER_MDNS gives p_shelf, shelf_matter and sub-type
     * matter_mdns.
     */
    private boolean setReportBuilder(DeviceInfo device, ConnectType connectType,
                                     BigDataReporter.ReportMapBuilder builder) {
        switch (connectType) {
            case MAGICLINK_USCAN:
            case MAGICLINK_USCANS:
            case MAGICLINK_IPP:
            case MAGICLINK_IPPS:
                builder.setModule("p_shelf").setDiscoveryType("shelf_mopria");
                break;
            case MAGICLINK_BLE:
                builder.setModule("blelink").setDiscoveryType("ble_link");
                break;
            case MAGICLINK_BLE_PROXY:
                builder.setModule("dual_mode_ble").setDiscoveryType("ble_proxy");
                break;
            case MAGICLINK_COAP:
                builder.setModule("wifi").setDiscoveryType("sdk_coap");
                break;
            case MAGICLINK_AP:
                setDiscoveryAp(device.getPublishName(), builder);
                break;
            case TRANSPARENT_BLE:
                builder.setModule("p_shelf").setDiscoveryType("shelf_ble_prefix");
                break;
            case THIRD_PART_SDK:  // third_part
                builder.setModule("p_shelf").setDiscoveryType("3rd");
                break;
            case MATTER_BLE:
                builder.setModule("p_shelf").setDiscoveryType("shelf_matter")
                    .setDiscoverySubType("matter_ble");
                break;
            case MATTER_MDNS:
                builder.setModule("p_shelf").setDiscoveryType("shelf_matter")
                    .setDiscoverySubType("matter_mdns");
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Builds a key from device_honor_prd, device_name and stage and removes the matching start
     * time. Only the first completion after an entrance gets start_time and end_time; without a
     * stored time the map is left unchanged. Callers pass a fixed stage per report kind (connect,
     * config, verify or register), so an entrance must use that stage to be timed.
     */
    private void setTimeStamp(LinkedHashMap<String, String> map, String stage) {
        String key = CommonHelpers.appendTwo(
            new StringBuilder().append(map.get("device_honor_prd")),
            map.get("device_name"),
            stage);
        Long startTime;
        synchronized (START_TIME_MAP) {
            // remove rather than get, so each stored start time is used at most once.
            startTime = START_TIME_MAP.remove(key);
        }
        if (startTime != null) {
            map.put("start_time", Long.toString(startTime));
            map.put("end_time", Long.toString(System.currentTimeMillis()));
        }
    }

    private void setDiscoveryAp(String publishName, BigDataReporter.ReportMapBuilder builder) {
        // A publish name starting with "RY-" counts as wifi sdk_ap; any other name counts as
        // p_shelf shelf_ap.
        if (publishName.startsWith("RY-")) {
            builder.setModule("wifi").setDiscoveryType("sdk_ap");
        } else {
            builder.setModule("p_shelf").setDiscoveryType("shelf_ap");
        }
    }

    @Override
    public void reportEntrance(Context context, String stage, String deviceProductId, String deviceName, String module) {
        if (context == null) {
            LogUtil.e(TAG, "context is null.");
            return;
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("stage", stage);
        map.put("device_honor_prd", deviceProductId);
        map.put("device_name", deviceName);
        map.put("device_ability_module", module);
        // The start time is recorded before reporting, so timing still works even if the entrance
        // event itself is dropped by a gate in reportBigData.
        synchronized (START_TIME_MAP) {
            START_TIME_MAP.put(StringHelpers.appendThree(deviceProductId, deviceName, stage),
                System.currentTimeMillis());
        }
        reportBigData(context, EventType.BIG_DATA_DEVICE_CAPABILITY_ENTRANCE, map);
    }

    @Override
    public void reportEntrance(Context context, LinkedHashMap<String, String> map) {
        // Key parts missing from the map enter the key as the text "null".
        synchronized (START_TIME_MAP) {
            START_TIME_MAP.put(map.get("device_honor_prd") + map.get("device_name") + map.get("stage"),
                System.currentTimeMillis());
        }
        reportBigData(context, EventType.BIG_DATA_DEVICE_CAPABILITY_ENTRANCE, map);
    }

    /**
     * Converts the raw error code to a func result through BigDataErrorCodeMapper for the given
     * module and keeps the raw code as well. It then goes through the map-based
     * reportConnectFailed, so the repeat check and connect timing apply. A null deviceInfo reports
     * nothing.
     */
    @Override
    public void reportConnectFailed(Context context, String module, String connectAddrType,
                                    int errorCode, com.hihonor.hwddmp.deviceinfo.DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return;
        }

        BigDataReporter.ReportMapBuilder reportMap = new BigDataReporter.ReportMapBuilder().setModule(module)
                .setConnectType(connectAddrType)
                .setFuncResult(BigDataErrorCodeMapper.getErrorCode(module, errorCode))
                .setDeviceName(deviceInfo.getDeviceName())
                .setHonorPrdId(deviceInfo.getProductId())
                .setAndHideUdid(deviceInfo.getDeviceUdid())
                .setErrorCode(String.valueOf(errorCode));
        if (deviceInfo.getMatterDeviceInfo() != null) {
            reportMap.setMatterVid(deviceInfo.getMatterDeviceInfo().getVendorId())
                    .setMatterPid(deviceInfo.getMatterDeviceInfo().getProductId());
        }
        reportConnectFailed(context, reportMap.build());
    }

    @Override
    public void reportConnectSuccess(Context context, LinkedHashMap<String, String> map) {
        // Success sets device_func_result to 1 before timing; the failure paths keep whatever
        // value the caller supplied.
        map.put("device_func_result", "1");
        setTimeStamp(map, "connect");
        reportBigData(context, EventType.BIG_DATA_DEVICE_CONNECT, map);
    }

    @Override
    public void reportConnectFailed(Context context, LinkedHashMap<String, String> map) {
        // The repeat check runs before timing and reporting, so a marked duplicate is still sent,
        // just with the changed result.
        checkIsRepeatError(map);
        setTimeStamp(map, "connect");
        reportBigData(context, EventType.BIG_DATA_DEVICE_CONNECT, map);
    }

    @Override
    public void reportScanSuccess(Context context, LinkedHashMap<String, String> map) {
        // 暂时用不到
    }

    @Override
    public void reportScanFailed(Context context, LinkedHashMap<String, String> map) {
        // 暂时用不到
    }

    @Override
    public void reportConfigSuccess(Context context, LinkedHashMap<String, String> map) {
        map.put("device_func_result", "1");
        setTimeStamp(map, "config");
        reportBigData(context, EventType.BIG_DATA_DEVICE_CONFIG_NETWORK, map);
    }

    @Override
    public void reportConfigFailed(Context context, LinkedHashMap<String, String> map) {
        setTimeStamp(map, "config");
        reportBigData(context, EventType.BIG_DATA_DEVICE_CONFIG_NETWORK, map);
    }

    @Override
    public void setHAStatus(boolean isHaInit, String haUrl) {
        LogUtil.i(TAG, "setHAStatus: " + isHaInit + ", link version: " + SystemUtils.getVersionName());
        synchronized (INIT_POINT_LOCK) {
            // An empty haUrl leaves both fields as they were, so setHAStatus(false, "") does not
            // disable reporting.
            if (TextUtils.isEmpty(haUrl)) {
                LogUtil.e(TAG, "haUrl is invalid");
                return;
            }
            // 有haUrl才允许设置
            HaDfxEvent.mHAUrl = haUrl;
            HaDfxEvent.mIsHaInit = isHaInit;
        }
    }

    @Override
    public void reportVerifySuccess(Context context, LinkedHashMap<String, String> map) {
        map.put("device_func_result", "1");
        setTimeStamp(map, "verify");
        reportBigData(context, EventType.BIG_DATA_DEVICE_VERIFY, map);
    }

    @Override
    public void reportVerifyFailed(Context context, LinkedHashMap<String, String> map) {
        setTimeStamp(map, "verify");
        reportBigData(context, EventType.BIG_DATA_DEVICE_VERIFY, map);
    }

    @Override
    public void reportPrintSuccess(Context context, LinkedHashMap<String, String> map) {
        // 暂时用不到
    }

    @Override
    public void reportPrintFailed(Context context, LinkedHashMap<String, String> map) {
        // 暂时用不到
    }

    @Override
    public void reportCancelPrintSuccess(Context context, LinkedHashMap<String, String> map) {
        // 暂时用不到
    }

    @Override
    public void reportCancelPrintFailed(Context context, LinkedHashMap<String, String> map) {
        // 暂时用不到
    }

    @Override
    public void reportCancelScanSuccess(Context context, LinkedHashMap<String, String> map) {
        // 暂时用不到
    }

    @Override
    public void reportCancelScanFailed(Context context, LinkedHashMap<String, String> map) {
        // 暂时用不到
    }

    @Override
    public void reportRegisterSuccess(Context context, LinkedHashMap<String, String> map) {
        map.put("device_func_result", "1");
        setTimeStamp(map, "register");
        reportBigData(context, EventType.BIG_DATA_DEVICE_REGISTER, map);
    }

    @Override
    public void reportRegisterFailed(Context context, LinkedHashMap<String, String> map) {
        setTimeStamp(map, "register");
        reportBigData(context, EventType.BIG_DATA_DEVICE_REGISTER, map);
    }

    @Override
    public void reportRequestFailed(Context context, LinkedHashMap<String, String> map) {
        // Takes the path without the product-id and package checks, using the common-fault event
        // type.
        reportBigDataWithoutPrdId(context, EventType.BIG_DATA_DEVICE_COMMON_FAULT, map);
    }
}
