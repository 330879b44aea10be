/*
 * Reports analytics events, page timings and upload requests, mostly by wrapping them in record or
 * task objects passed to EventJson.reportToSecondary; onEventIm and onStreamEvent execute their
 * task directly instead. Callers take the shared instance from getInstance and must call init
 * first, because it stores the Context that nearly every other method checks and sends with. Page
 * timing runs through the static startTimes map: the onPageResume methods stamp the current time
 * under a tag, and the onPageStart methods send an OnPause event carrying the time elapsed since
 * that stamp, then reset it to zero. Upload requests pass a 30-second throttle in reportConfig and
 * a network check in reportIfNetworkOk.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.PermissionChecker;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class HiAnalyticsAgent {
    /**
     * Assigned only on the first getInstance call.
     */
    private static HiAnalyticsAgent instance;
    /**
     * Per-tag start time in epoch milliseconds, set by the resume methods; 0 marks a page already
     * paused, and a missing tag means it was never resumed.
     */
    private static HashMap startTimes = new HashMap();
    /**
     * Null until init; the event methods test it to decide whether to send or drop with a log
     * line.
     */
    private Context context;
    private SessionConfig config = new SessionConfig();

    /**
     * Takes the class lock on every call, so two threads cannot create two instances.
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
     * Duration rule: a tag with no entry or a stored 0 reports 0, otherwise now minus the stored
     * start; a resume stamped at 1000 and a pause at 4500 report 3500 ms.
     */
    private static void sendPauseEvent(String tag, Context context, String viewName, LinkedHashMap<String, String> properties) {
        boolean containsKey;
        long currentTimeMillis = System.currentTimeMillis();
        long longValue;
        if (startTimes.containsKey(tag)) {
            longValue = ((Long) startTimes.get(tag)).longValue();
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
        sendPageEvent(tag, context, viewName, longValue, properties, "$AppOnPause", "OnPause");
    }

    /**
     * action is the activity action placed in the JSON body under eventName.
     */
    private static void sendPageEvent(String tag, Context context, String viewName, long duration, LinkedHashMap<String, String> properties, String eventName, String action) {
        JSONObject buildActivityEvent = EventJson.buildActivityEvent(viewName, duration, properties, action);
        // The event name goes on the record while the action sits in the JSON body; the record's
        // timestamp is the moment of sending, not of the page change.
        EventJson.reportToSecondary(new EventRecord(context, tag, eventName, buildActivityEvent.toString(), System.currentTimeMillis()));
    }

    public final SessionConfig getConfig() {
        return this.config;
    }

    /**
     * Must run before the event methods. With a null context it still applies config and stores
     * versions, leaving the app version empty.
     */
    public final void init(Context context) {
        this.context = context;
        ModuleConfig.applyConfig(ServiceRegistry.getInstance().getStore().getModuleConfig());
        ServiceRegistry.getInstance().getStore().setMagicVersion(com.hihonor.hianalytics.util.SystemPropertyReader.get("ro.build.version.magic"));
        // Stays empty when the context is null, the package info is missing or the package name is
        // not found.
        String appVersion = "";
        if (context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (packageInfo != null) {
                    appVersion = packageInfo.versionName;
                } else {
                    ErrorLogger.logMissingPackageInfo();
                }
            } catch (PackageManager.NameNotFoundException unused) {
                ErrorLogger.logError();
            }
        }
        ServiceRegistry.getInstance().getStore().setAppVersion(appVersion);
        if (ReportSwitch.getInstance().isEnabled()) {
            // The previous version is read before the current one is written; reversing these
            // lines would make lastAppVersion always equal the current version.
            String lastAppVersion = PrefsStore.getString("global_v2", "app_ver");
            PrefsStore.putString("global_v2", "app_ver", appVersion);
            ServiceRegistry.getInstance().getStore().setLastAppVersion(lastAppVersion);
            EventJson.reportToSecondary(new AppVersionEvent(context));
            return;
        }
        // With reporting switched off, the stored version and the app-version event are skipped.
        ErrorLogger.logInfo();
    }

    public final void onEvent2(String tag, int type, String eventId, LinkedHashMap<String, String> properties) {
        if (this.context == null) {
            ErrorLogger.logWithTag("HianalyticsSDK", "onEvent() null mContext , SDK was not init.");
            return;
        }
        JSONObject json;
        // Null properties become an empty JSON object, so the body is never null.
        if (properties == null) {
            json = new JSONObject();
        } else {
            json = EventJson.mapToJson(properties);
        }
        long currentTimeMillis = System.currentTimeMillis();
        // Only type 2 has its timestamp passed through EventTypeUtil.adjustTimestamp; other types
        // keep the raw clock.
        if (2 == type) {
            currentTimeMillis = EventTypeUtil.adjustTimestamp(currentTimeMillis);
        }
        EventJson.reportToSecondary(new EventRecord(this.context, tag, type, eventId, json.toString(), currentTimeMillis));
    }

    public final void onEventConstants(String tag, String eventId, String constants) {
        if (this.context == null) {
            ErrorLogger.logWithTag("HianalyticsSDK", "onEvent() null mContext , SDK was not init.");
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // The string becomes the whole body under _constants, sent through the record
            // constructor without a type, as the page events use.
            json.put("_constants", constants);
            EventJson.reportToSecondary(new EventRecord(this.context, tag, eventId, json.toString(), System.currentTimeMillis()));
        } catch (JSONException unused) {
            ErrorLogger.logError();
        }
    }

    public final void onEventEx2(String tag, int type, String eventId, LinkedHashMap properties, HashMap hashMap, HashMap hashMap2) {
        if (this.context == null) {
            ErrorLogger.logWithTag("HianalyticsSDK", "onEventEx() null mContext , SDK was not init.");
            return;
        }
        JSONObject json;
        if (properties == null) {
            json = new JSONObject();
        } else {
            json = EventJson.mapToJson(properties);
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (2 == type) {
            currentTimeMillis = EventTypeUtil.adjustTimestamp(currentTimeMillis);
        }
        try {
            // ExtendedEvent's constructor can throw JSONException, in which case the event is
            // logged and dropped.
            EventJson.reportToSecondary(new ExtendedEvent(this.context, tag, type, eventId, json.toString(), currentTimeMillis, hashMap, hashMap2));
        } catch (JSONException unused) {
            ErrorLogger.logError();
        }
    }

    public final void onEventIm(String tag, int type, String eventId, LinkedHashMap<String, String> properties) {
        if (this.context == null) {
            ErrorLogger.logWithTag("HianalyticsSDK", "onEventIM() null mContext , SDK was not init.");
            return;
        }
        JSONObject json;
        if (properties == null) {
            json = new JSONObject();
        } else {
            json = EventJson.mapToJson(properties);
        }
        // Unlike onEvent2, the type is sent as a name, the timestamp is not adjusted, and the task
        // runs directly instead of through reportToSecondary.
        String typeName = EventTypeUtil.toTypeName(type);
        new InstantEventTask(this.context, tag, typeName, eventId, json.toString()).execute();
    }

    public final void onPageResume(String tag, Context context, LinkedHashMap<String, String> properties) {
        // The start time is stamped before the null check, so the timer starts even when the
        // resume event itself cannot be sent.
        startTimes.put(tag, Long.valueOf(System.currentTimeMillis()));
        if (context == null || this.context == null) {
            ErrorLogger.logError();
        } else {
            sendPageEvent(tag, this.context, context.getClass().getCanonicalName(), 0, properties, "$AppOnResume", "OnResume");
        }
    }

    public final void onPageResumeByName(LinkedHashMap properties, String tag, String viewName) {
        startTimes.put(tag, Long.valueOf(System.currentTimeMillis()));
        // There is no context check here, so this.context is handed on as it is, even before init.
        sendPageEvent(tag, this.context, viewName, 0, properties, "$AppOnResume", "OnResume");
    }

    public final void onPageResumeSimple(Context context, String tag) {
        if (context == null || this.context == null) {
            ErrorLogger.logError();
            return;
        }
        // Here the check comes first, so with a null context no new start time is recorded.
        startTimes.put(tag, Long.valueOf(System.currentTimeMillis()));
        sendPageEvent(tag, this.context, context.getClass().getCanonicalName(), 0, null, "$AppOnResume", "OnResume");
    }

    public final void onPageStart(String tag, Context context) {
        if (context == null || this.context == null) {
            ErrorLogger.logError();
            return;
        }
        // The pause is sent before the reset below; in the other order every pause would report 0.
        sendPauseEvent(tag, this.context, context.getClass().getCanonicalName(), null);
        // Storing 0 makes a second call without a resume in between report a duration of 0.
        startTimes.put(tag, Long.valueOf(0));
    }

    public final void onPageStartByName(LinkedHashMap properties, String tag, String viewName) {
        if (this.context == null) {
            ErrorLogger.logError();
            return;
        }
        sendPauseEvent(tag, this.context, viewName, properties);
        startTimes.put(tag, Long.valueOf(0));
    }

    public final void onPageStartWithMap(String tag, Context context, LinkedHashMap<String, String> properties) {
        if (context == null || this.context == null) {
            ErrorLogger.logError();
            return;
        }
        // Same as onPageStart, with the caller's properties placed in the body.
        sendPauseEvent(tag, this.context, context.getClass().getCanonicalName(), properties);
        startTimes.put(tag, Long.valueOf(0));
    }

    public final void onStreamEvent(String tag, int type, String eventId, LinkedHashMap properties, HashMap hashMap, HashMap hashMap2) {
        if (this.context == null) {
            ErrorLogger.logWithTag("HianalyticsSDK", "onStreamEventEx() null mContext , SDK was not init.");
            return;
        }
        JSONObject json;
        if (properties == null) {
            json = new JSONObject();
        } else {
            json = EventJson.mapToJson(properties);
        }
        try {
            // A JSONException from building StreamEvent drops the event with a log line.
            new StreamEvent(tag, EventTypeUtil.toTypeName(type), eventId, json.toString(), this.context, hashMap, hashMap2).execute();
        } catch (JSONException unused) {
            ErrorLogger.logError();
        }
    }

    public final void reportByType(int type, String tag) {
        String typeName = EventTypeUtil.toTypeName(type);
        // The numeric type is turned into its name, and the upload goes straight to the network
        // check without the reportConfig throttle.
        reportIfNetworkOk(this.context, tag, typeName, DeviceIdProvider.getAppKey());
    }

    public final void reportConfig(String tag, String type) {
        long currentTimeMillis = System.currentTimeMillis();
        // 0 means no report has been recorded for this tag and type.
        long lastReportTime = DeviceIdProvider.getLongValue(tag, type);
        // Skip reporting when the last report for this tag was less than 30 seconds ago.
        if (0 == lastReportTime || 30000 < currentTimeMillis - lastReportTime) {
            // Example: a last report at 10000 with now at 35000 gives 25000, so it is skipped; at
            // 41000 the gap is 31000 and the report goes ahead; a gap of exactly 30000 is still
            // skipped.
            ErrorLogger.logReportStart();
            // The default tag keeps its own update time, stored without the type.
            if (!TextUtils.isEmpty(tag) && tag.equals("_default_config_tag")) {
                DeviceIdProvider.setDefaultUpdateTime(currentTimeMillis);
            } else {
                DeviceIdProvider.setUpdateTime(currentTimeMillis, tag, type);
            }
            // The time is saved before the network check, so a report refused for a bad network
            // still starts a new 30-second window.
            reportIfNetworkOk(this.context, tag, type, DeviceIdProvider.getAppKey());
            return;
        }
        ErrorLogger.logReportSkipped();
    }

    public final void reportIfNetworkOk(Context context, String tag, String type, String appKey) {
        // Both the passed context and the one stored by init must be non-null.
        if (context != null && this.context != null) {
            ErrorLogger.logInfo();
            String networkType;
            // Without ACCESS_NETWORK_STATE the type stays empty, so nothing is reported.
            if (PermissionChecker.checkSelfPermission(context, "android.permission.ACCESS_NETWORK_STATE") != PermissionChecker.PERMISSION_GRANTED) {
                ErrorLogger.logError();
                networkType = "";
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                NetworkInfo activeNetworkInfo;
                if (connectivityManager != null && (activeNetworkInfo = connectivityManager.getActiveNetworkInfo()) != null
                        && activeNetworkInfo.isConnected()) {
                    if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        networkType = "WIFI";
                    } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        // Starts from the subtype name so that subtypes not listed below keep it.
                        networkType = activeNetworkInfo.getSubtypeName();
                        ErrorLogger.logInfo();
                        switch (activeNetworkInfo.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                                // UNKNOWN is non-empty and not 2G, so it still passes the check
                                // below.
                                networkType = "UNKNOWN";
                                break;
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                networkType = "2G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                networkType = "3G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                networkType = "4G";
                                break;
                            default:
                                // Unlisted subtypes keep their subtype name, except TD-SCDMA,
                                // WCDMA and CDMA2000 in any case, which become 3G.
                                if (!networkType.equalsIgnoreCase("TD-SCDMA") && !networkType.equalsIgnoreCase("WCDMA")
                                        && !networkType.equalsIgnoreCase("CDMA2000")) {
                                    break;
                                }
                                networkType = "3G";
                                break;
                        }
                    } else if (activeNetworkInfo.getType() == 16) {
                        // The code labels connection type 16 as COMPANION_PROXY.
                        ErrorLogger.logInfo();
                        networkType = "COMPANION_PROXY";
                    } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        ErrorLogger.logInfo();
                        networkType = "ETHERNET";
                    } else {
                        activeNetworkInfo.getType();
                        ErrorLogger.logInfo();
                        networkType = "OTHER_NETWORK_TYPE";
                    }
                } else {
                    // No manager, no active network or a network that is not connected all give an
                    // empty type.
                    networkType = "";
                }
            }
            // Only report on a known network that is better than 2G.
            if (!TextUtils.isEmpty(networkType) && !"2G".equals(networkType)) {
                // ReportTask goes through the same reportToSecondary path as the events.
                EventJson.reportToSecondary(new ReportTask(context, tag, type, appKey));
            } else {
                ErrorLogger.logFormatted("The network is bad., TAG: %s,TYPE: %s", tag, type);
            }
            return;
        }
        // Reached when either context is null.
        ErrorLogger.logFormatted("onReport() null context or SDK was not init., TAG: %s,TYPE: %s", tag, type);
    }
}
