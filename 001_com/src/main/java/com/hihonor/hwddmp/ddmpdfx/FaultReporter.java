/*
 * Sends link fault codes to HiAnalytics as maintenance events (type 1). Each event carries the
 * fault code, module, interface, the fault's own log text followed by the caller's detail, and the
 * app version. Nothing happens until setHAStatus has stored a non-empty URL with status true,
 * because every other public entry point returns early otherwise. The analytics SDK is initialized
 * at most once, either by setContext or lazily by the Context overload of reportFault, under the
 * same lock that guards the URL and status. The Context-free overload neither initializes nor
 * reads the version itself, so it uses whatever setContext last cached.
 */
package com.hihonor.hwddmp.ddmpdfx;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.hihonor.hianalytics.v2.HiAnalytics;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.utils.IdentityUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsInitializer;
import unnamed.CommonHelpers;
import unnamed.StringHelpers;
import unnamed.TextBuilders;

/**
 * warning: It is only used for reporting link error codes,if you want to
 * report other big data such as pop window, please refer to BigDataReporter
 */
public final class FaultReporter {
    private static final String TAG = "FaultReporter";

    /**
     * Guards writes to HAUrl and HAStatus and the one-time initialization in initPoint, so a
     * concurrent setHAStatus cannot interleave with an init in progress.
     */
    private static final Object INITPOINT_LOCK = new Object();

    /**
     * Event category passed to HiAnalytics.onEvent, and also the key that getURI looks up in the
     * asset URI config.
     */
    private static final int OPERATION_MAINTENANCE = 1;

    /**
     * Stays empty until setContext runs with reporting enabled; only the Context-free reportFault
     * reads it.
     */
    private static String version = "";

    /**
     * HAUrl and HAStatus change only together and only when setHAStatus gets a non-empty URL, so
     * HAStatus can be true only while HAUrl is non-empty.
     */
    private static String HAUrl;

    private static boolean HAStatus;

    // isInitPoint: 只允许init一次
    private static boolean isInitPoint;

    /**
     * Uses the version cached by setContext and does no initialization of its own. Unlike the
     * Context overload, it calls onReport right after onEvent and stores the fault code in the map
     * unconverted. A null eventType still builds the map but sends nothing.
     */
    public static void reportFault(EventType eventType, FaultType faultType,
            String errorLog, String moudleName, String interfaceName) {
        if (!HAStatus) {
            return;
        }
        LinkedHashMap eventMap = new LinkedHashMap();
        eventMap.put("FAULT_TYPE", faultType.getFaultCode());
        eventMap.put("MOUNDLE_NAME", moudleName);
        eventMap.put("INTERFACE_NAME", interfaceName);
        eventMap.put("ERROR_LOG", faultType.getErrorLog() + errorLog);
        eventMap.put("PVERSIONID", version);

        if (eventType != null) {
            LogUtil.e(TAG, "reportFault: " + faultType.getFaultCode());
            HiAnalytics.onEvent(OPERATION_MAINTENANCE, eventType.getId(), eventMap);
            HiAnalytics.onReport();
        }
    }

    /**
     * init version and ha point by context
     *
     * @param context context
     */
    public static void setContext(Context context) {
        // Returns without caching anything when reporting is off, so setHAStatus(true, url) must
        // come first for the version and SDK to be set up here.
        if (!HAStatus) {
            return;
        }
        version = getVersionName(context);
        initPoint(context);
    }

    /**
     * set haUrl and ha status
     *
     * @param haStatus haStatus
     * @param haUrl haUrl
     */
    public static void setHAStatus(boolean haStatus, String haUrl) {
        LogUtil.i(TAG, CommonHelpers.concatBoolean("setHAStatus: ", haStatus));
        synchronized (INITPOINT_LOCK) {
            // A null or empty URL leaves both the previous URL and status unchanged; for example,
            // setHAStatus(false, "") cannot turn reporting off. A new URL set after initPoint has
            // run does not reach the SDK, because initialization is never repeated.
            if (haUrl != null && !"".equals(haUrl)) {
                // 有haUrl才允许设置
                HAUrl = haUrl;
                HAStatus = haStatus;
            }
        }
    }

    /**
     * change link error code to ha
     *
     * @param context context
     * @param eventType link subprio
     * @param faultType link code
     * @param errorLog errorCode log
     * @param moudleName moduleName: wifi
     * @param interfaceName interfaceName: fun1
     */
    public static void reportFault(Context context, EventType eventType, FaultType faultType,
            String errorLog, String moudleName, String interfaceName) {
        if (!HAStatus) {
            return;
        }
        // 确保打点工具已初始化
        initPoint(context);

        LinkedHashMap<String, String> eventMap = new LinkedHashMap<String, String>();
        eventMap.put("FAULT_TYPE", String.valueOf(faultType.getFaultCode()));
        eventMap.put("MOUNDLE_NAME", moudleName);
        eventMap.put("INTERFACE_NAME", interfaceName);
        eventMap.put("ERROR_LOG", faultType.getErrorLog() + errorLog);
        // Queried from PackageManager on every call rather than taken from the cached version
        // field.
        eventMap.put("PVERSIONID", getVersionName(context));
        if (eventType != null) {
            LogUtil.e(TAG, "reportFault: " + faultType.getFaultCode());
            // This overload only queues the event with onEvent; no onReport call follows.
            HiAnalytics.onEvent(OPERATION_MAINTENANCE, eventType.getId(), eventMap);
        }
    }

    // 获取apk的version
    private static String getVersionName(Context context) {
        // Returns "" when the package cannot be found, so callers never see the exception.
        String versionName = "";
        try {
            // 获取packagemanager的实例
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "NameNotFound");
        }
        return versionName;
    }

    // 初始化打点工具
    private static void initPoint(Context context) {
        // isInitPoint is checked and set inside the lock, so concurrent first callers initialize
        // the SDK only once.
        synchronized (INITPOINT_LOCK) {
            if (isInitPoint) {
                return;
            }
            String androidId = IdentityUtils.getInstance().getAndroidId(context);
            LogUtil.i(TAG, "androidId: " + DeviceInfoUtils.toFrontHalfStrForPrint(androidId));
            AnalyticsInitializer initializer = new AnalyticsInitializer(context);
            if (HAUrl == null || "".equals(HAUrl)) {
                // 如果HAurl为空则从Json配置文件里面取
                initializer.setCollectUrl(getURI(context, OPERATION_MAINTENANCE));
            } else {
                initializer.setCollectUrl(HAUrl);
            }
            initializer.setAppId(context.getApplicationContext().getPackageName());
            initializer.setAndroidId(androidId);
            initializer.initialize();
            // Set only after initialize() returns; if anything above throws, the flag stays false
            // and the next call tries again.
            isInitPoint = true;
        }
    }

    /**
     * Reads common_uri_config.json from assets, takes the object stored under the decimal form of
     * value, and returns its HAUri string; for value 1 it looks up key "1". Returns "" when the
     * file is empty, the key or field is absent, or reading or parsing fails.
     */
    private static String getURI(Context context, int value) {
        LogUtil.i(TAG, TextBuilders.appendInt("call get uri with value: ", value));
        String uri = "";
        try (InputStream is = context.getAssets().open("common_uri_config.json")) {
            int length = is.available();
            byte[] buffer = new byte[length];
            int result = is.read(buffer);
            // A read of zero or fewer bytes means nothing usable was read, so no JSON parse is
            // attempted.
            if (result <= 0) {
                return "";
            }
            String content = new String(buffer, 0, length, StandardCharsets.UTF_8);
            JSONObject rootObject = new JSONObject(content);
            JSONObject type = rootObject.optJSONObject(String.valueOf(value));
            if (type != null) {
                uri = type.optString("HAUri");
            }
        } catch (IOException exception) {
            LogUtil.i(TAG, CommonHelpers.appendExceptionMessage(exception,
                new StringBuilder("get uri from json failed with io exception: ")));
            exception.printStackTrace();
        } catch (JSONException exception) {
            LogUtil.i(TAG, StringHelpers.appendErrorMessage(exception,
                new StringBuilder("get uri from json failed with json exception: ")));
            exception.printStackTrace();
        }
        return uri;
    }
}
