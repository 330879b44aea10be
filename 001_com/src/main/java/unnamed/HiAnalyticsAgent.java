package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import androidx.core.content.PermissionChecker;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page timing is kept per tag in a static map shared by every caller; events are dropped while the
 * stored context is null.
 */
public final class HiAnalyticsAgent {
    private static HiAnalyticsAgent instance;
    /**
     * Holds the resume time per tag, or 0 once a pause has been reported for it.
     */
    private static HashMap startTimes = new HashMap();
    private Context context;
    private SessionConfig config = new SessionConfig();

    /**
     * Lazily creates the single instance under a class-level lock.
     */
    public static HiAnalyticsAgent getInstance() {
        HiAnalyticsAgent hiAnalyticsAgent;
        synchronized (HiAnalyticsAgent.class) {
            if (instance == null) {
                instance = new HiAnalyticsAgent();
            }
            hiAnalyticsAgent = instance;
        }
        return hiAnalyticsAgent;
    }

    /**
     * Reports an OnPause event carrying the time since the matching resume.
     */
    private static void sendPauseEvent(String str, Context context, String str2, LinkedHashMap<String, String> linkedHashMap) {
        boolean containsKey;
        long currentTimeMillis = System.currentTimeMillis();
        long longValue;
        // A missing tag and a stored 0 both give a duration of 0. For example, resuming at 10,000
        // ms and pausing at 12,500 ms reports 2,500 ms.
        if (startTimes.containsKey(str)) {
            longValue = ((Long) startTimes.get(str)).longValue();
            containsKey = true;
        } else {
            longValue = 0;
            containsKey = false;
        }
        if (!containsKey) {
            longValue = 0;
        } else if (0 != longValue) {
            longValue = currentTimeMillis - longValue;
        }
        sendPageEvent(str, context, str2, longValue, linkedHashMap, "$AppOnPause", "OnPause");
    }

    /**
     * str3 is the event name and str4 the activity action placed in the JSON body.
     */
    private static void sendPageEvent(String str, Context context, String str2, long j, LinkedHashMap<String, String> linkedHashMap, String str3, String str4) {
        JSONObject buildActivityEvent = EventJson.buildActivityEvent(str2, j, linkedHashMap, str4);
        EventJson.reportToSecondary(new EventRecord(context, str, str3, buildActivityEvent.toString(), System.currentTimeMillis()));
    }

    public final SessionConfig getConfig() {
        return this.config;
    }

    /**
     * Must run before any event method, since those drop events while the context is null.
     */
    public final void init(Context context) {
        this.context = context;
        ModuleConfig.applyConfig(ServiceRegistry.getInstance().getStore().getModuleConfig());
        ServiceRegistry.getInstance().getStore().setMagicVersion(com.hihonor.hianalytics.util.SystemPropertyReader.get("ro.build.version.magic"));
        String str = "";
        if (context != null) {
            try {
                // The version stays empty when the package info is null or the package is not
                // found.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (packageInfo != null) {
                    str = packageInfo.versionName;
                } else {
                    ErrorLogger.logMissingPackageInfo();
                }
            } catch (PackageManager.NameNotFoundException unused) {
                ErrorLogger.logError();
            }
        }
        ServiceRegistry.getInstance().getStore().setAppVersion(str);
        if (ReportSwitch.getInstance().isEnabled()) {
            // The previously stored version has to be read before it is overwritten, so
            // lastAppVersion holds the version from the prior run.
            String b = PrefsStore.getString("global_v2", "app_ver");
            PrefsStore.putString("global_v2", "app_ver", str);
            ServiceRegistry.getInstance().getStore().setLastAppVersion(b);
            EventJson.reportToSecondary(new AppVersionEvent(context));
            return;
        }
        ErrorLogger.logInfo();
    }

    /**
     * A null map is sent as an empty JSON object.
     */
    public final void onEvent2(String str, int i, String str2, LinkedHashMap<String, String> linkedHashMap) {
        if (this.context == null) {
            ErrorLogger.logWithTag("HianalyticsSDK", "onEvent() null mContext , SDK was not init.");
            return;
        }
        JSONObject b;
        if (linkedHashMap == null) {
            b = new JSONObject();
        } else {
            b = EventJson.mapToJson(linkedHashMap);
        }
        long currentTimeMillis = System.currentTimeMillis();
        // For type 2, the timestamp is passed through adjustTimestamp before sending.
        if (2 == i) {
            currentTimeMillis = EventTypeUtil.adjustTimestamp(currentTimeMillis);
        }
        EventJson.reportToSecondary(new EventRecord(this.context, str, i, str2, b.toString(), currentTimeMillis));
    }

    public final void onEventConstants(String str, String str2, String str3) {
        if (this.context == null) {
            ErrorLogger.logWithTag("HianalyticsSDK", "onEvent() null mContext , SDK was not init.");
            return;
        }
        JSONObject jSONObject = new JSONObject();
        try {
            // The whole payload goes under the single key "_constants".
            jSONObject.put("_constants", str3);
            EventJson.reportToSecondary(new EventRecord(this.context, str, str2, jSONObject.toString(), System.currentTimeMillis()));
        } catch (JSONException unused) {
            ErrorLogger.logError();
        }
    }

    /**
     * A JSONException while building the extended event drops the event and is only logged.
     */
    public final void onEventEx2(String str, int i, String str2, LinkedHashMap linkedHashMap, HashMap hashMap, HashMap hashMap2) {
        if (this.context == null) {
            ErrorLogger.logWithTag("HianalyticsSDK", "onEventEx() null mContext , SDK was not init.");
            return;
        }
        JSONObject b;
        if (linkedHashMap == null) {
            b = new JSONObject();
        } else {
            b = EventJson.mapToJson(linkedHashMap);
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (2 == i) {
            currentTimeMillis = EventTypeUtil.adjustTimestamp(currentTimeMillis);
        }
        try {
            EventJson.reportToSecondary(new ExtendedEvent(this.context, str, i, str2, b.toString(), currentTimeMillis, hashMap, hashMap2));
        } catch (JSONException unused) {
            ErrorLogger.logError();
        }
    }

    /**
     * Sends at once through its own task instead of the shared report queue, and uses the type
     * name rather than the numeric type.
     */
    public final void onEventIm(String str, int i, String str2, LinkedHashMap<String, String> linkedHashMap) {
        if (this.context == null) {
            ErrorLogger.logWithTag("HianalyticsSDK", "onEventIM() null mContext , SDK was not init.");
            return;
        }
        JSONObject b;
        if (linkedHashMap == null) {
            b = new JSONObject();
        } else {
            b = EventJson.mapToJson(linkedHashMap);
        }
        String typeName = EventTypeUtil.toTypeName(i);
        new InstantEventTask(this.context, str, typeName, str2, b.toString()).execute();
    }

    public final void onPageResume(String str, Context context, LinkedHashMap<String, String> linkedHashMap) {
        // The start time is recorded even when the resume event cannot be sent, so a later pause
        // can still measure its duration.
        startTimes.put(str, Long.valueOf(System.currentTimeMillis()));
        if (context == null || this.context == null) {
            ErrorLogger.logError();
        } else {
            sendPageEvent(str, this.context, context.getClass().getCanonicalName(), 0, linkedHashMap, "$AppOnResume", "OnResume");
        }
    }

    /**
     * Records the start time and sends the event without checking either context.
     */
    public final void onPageResumeByName(LinkedHashMap linkedHashMap, String str, String str2) {
        startTimes.put(str, Long.valueOf(System.currentTimeMillis()));
        sendPageEvent(str, this.context, str2, 0, linkedHashMap, "$AppOnResume", "OnResume");
    }

    public final void onPageResumeSimple(Context context, String str) {
        if (context == null || this.context == null) {
            ErrorLogger.logError();
            return;
        }
        // The start time is recorded only after both contexts are known to be non-null.
        startTimes.put(str, Long.valueOf(System.currentTimeMillis()));
        sendPageEvent(str, this.context, context.getClass().getCanonicalName(), 0, null, "$AppOnResume", "OnResume");
    }

    public final void onPageStart(String str, Context context) {
        if (context == null || this.context == null) {
            ErrorLogger.logError();
            return;
        }
        sendPauseEvent(str, this.context, context.getClass().getCanonicalName(), null);
        // Set to 0 after sending, so a second pause without a new resume reports 0 duration.
        startTimes.put(str, Long.valueOf(0));
    }

    public final void onPageStartByName(LinkedHashMap linkedHashMap, String str, String str2) {
        if (this.context == null) {
            ErrorLogger.logError();
            return;
        }
        sendPauseEvent(str, this.context, str2, linkedHashMap);
        startTimes.put(str, Long.valueOf(0));
    }

    public final void onPageStartWithMap(String str, Context context, LinkedHashMap<String, String> linkedHashMap) {
        if (context == null || this.context == null) {
            ErrorLogger.logError();
            return;
        }
        sendPauseEvent(str, this.context, context.getClass().getCanonicalName(), linkedHashMap);
        startTimes.put(str, Long.valueOf(0));
    }

    public final void onStreamEvent(String str, int i, String str2, LinkedHashMap linkedHashMap, HashMap hashMap, HashMap hashMap2) {
        if (this.context == null) {
            ErrorLogger.logWithTag("HianalyticsSDK", "onStreamEventEx() null mContext , SDK was not init.");
            return;
        }
        JSONObject b;
        if (linkedHashMap == null) {
            b = new JSONObject();
        } else {
            b = EventJson.mapToJson(linkedHashMap);
        }
        try {
            new StreamEvent(str, EventTypeUtil.toTypeName(i), str2, b.toString(), this.context, hashMap, hashMap2).execute();
        } catch (JSONException unused) {
            ErrorLogger.logError();
        }
    }

    /**
     * Reports for the given type under the app key, subject to the network check.
     */
    public final void reportByType(int i, String str) {
        String b = EventTypeUtil.toTypeName(i);
        reportIfNetworkOk(this.context, str, b, DeviceIdProvider.getAppKey());
    }

    public final void reportConfig(String str, String str2) {
        long currentTimeMillis = System.currentTimeMillis();
        // A stored time of 0 means no report yet. With a last report at 100,000 ms and now 125,000
        // ms, the gap of 25,000 is skipped; exactly 30,000 is skipped as well.
        long longValue = DeviceIdProvider.getLongValue(str, str2);
        // Skip reporting when the last report for this tag was less than 30 seconds ago.
        if (0 == longValue || 30000 < currentTimeMillis - longValue) {
            ErrorLogger.logReportStart();
            // The default config tag keeps its own timestamp; every other tag is stored per tag
            // and type.
            if (!TextUtils.isEmpty(str) && str.equals("_default_config_tag")) {
                DeviceIdProvider.setDefaultUpdateTime(currentTimeMillis);
            } else {
                DeviceIdProvider.setUpdateTime(currentTimeMillis, str, str2);
            }
            reportIfNetworkOk(this.context, str, str2, DeviceIdProvider.getAppKey());
            return;
        }
        ErrorLogger.logReportSkipped();
    }

    /**
     * Both the passed context and the initialized one must be non-null; otherwise the call only
     * logs.
     */
    public final void reportIfNetworkOk(Context context, String str, String str2, String str3) {
        if (context != null && this.context != null) {
            ErrorLogger.logInfo();
            String networkType;
            // Without the network-state permission the type stays empty, so nothing is reported.
            if (PermissionChecker.checkSelfPermission(context, "android.permission.ACCESS_NETWORK_STATE") != 0) {
                ErrorLogger.logError();
                networkType = "";
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                NetworkInfo activeNetworkInfo;
                if (connectivityManager != null && (activeNetworkInfo = connectivityManager.getActiveNetworkInfo()) != null
                        && activeNetworkInfo.isConnected()) {
                    // 1 is Wi-Fi, 0 mobile and 9 Ethernet in ConnectivityManager's type constants.
                    if (activeNetworkInfo.getType() == 1) {
                        networkType = "WIFI";
                    } else if (activeNetworkInfo.getType() == 0) {
                        networkType = activeNetworkInfo.getSubtypeName();
                        ErrorLogger.logInfo();
                        // Subtypes follow TelephonyManager network types: 13 is LTE, and the 2G
                        // group covers GPRS, EDGE, CDMA, 1xRTT and iDEN.
                        switch (activeNetworkInfo.getSubtype()) {
                            case 0:
                                networkType = "UNKNOWN";
                                break;
                            case 1:
                            case 2:
                            case 4:
                            case 7:
                            case 11:
                                networkType = "2G";
                                break;
                            case 3:
                            case 5:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                            case 12:
                            case 14:
                            case 15:
                                networkType = "3G";
                                break;
                            case 13:
                                networkType = "4G";
                                break;
                            default:
                                // Subtypes not listed keep the platform subtype name and are still
                                // reported, unless that name marks a 3G technology.
                                if (!networkType.equalsIgnoreCase("TD-SCDMA") && !networkType.equalsIgnoreCase("WCDMA")
                                        && !networkType.equalsIgnoreCase("CDMA2000")) {
                                    break;
                                }
                                networkType = "3G";
                                break;
                        }
                    } else if (activeNetworkInfo.getType() == 16) {
                        ErrorLogger.logInfo();
                        networkType = "COMPANION_PROXY";
                    } else if (activeNetworkInfo.getType() == 9) {
                        ErrorLogger.logInfo();
                        networkType = "ETHERNET";
                    } else {
                        activeNetworkInfo.getType();
                        ErrorLogger.logInfo();
                        networkType = "OTHER_NETWORK_TYPE";
                    }
                } else {
                    networkType = "";
                }
            }
            // Only report on a known network that is better than 2G.
            if (!TextUtils.isEmpty(networkType) && !"2G".equals(networkType)) {
                EventJson.reportToSecondary(new ReportTask(context, str, str2, str3));
            } else {
                ErrorLogger.logFormatted("The network is bad., TAG: %s,TYPE: %s", str, str2);
            }
            return;
        }
        ErrorLogger.logFormatted("onReport() null context or SDK was not init., TAG: %s,TYPE: %s", str, str2);
    }
}
