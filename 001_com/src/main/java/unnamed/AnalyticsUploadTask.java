/*
 * Collects pending report data for one tag from two stores, merges it, and sends it either as a
 * bulk flush through ReportConfigManager or as per-package report tasks, then calls the shared
 * dispatcher. run picks the mode first. A stored key time older than twelve hours, or an empty
 * event type and tag, selects the bulk path. Otherwise loading and sending are limited to one tag,
 * which may be joined with the event type. Cached entries are merged into the map loaded by
 * Segment, and only that map is used afterwards.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AnalyticsUploadTask implements TaskRunnable {
    private Context context;
    private String appTag;
    private String eventType;
    /**
     * Passed to ReportDispatcher.dispatch. It becomes 1 only when the key time has expired and
     * stays -1 on every other path, including the empty-tags path that also takes the bulk route.
     */
    private int sendMode = -1;
    private String serviceTag;

    public AnalyticsUploadTask(Context context, String appTag, String eventType, String serviceTag) {
        this.context = context;
        this.appTag = appTag;
        this.eventType = eventType;
        this.serviceTag = serviceTag;
    }

    @Override
    public final void run() {
        String tempAppTag;
        ErrorLogger.logTaskStart();
        tempAppTag = appTag;
        // The default for a missing key time is -1. isCacheEnabled may read a second store or
        // delete a prefs file, so this call has side effects before any branch runs.
        boolean cacheEnabled = isCacheEnabled(PrefsStore.getLong(-1L, "analytics_key", "flashKeyTime"));
        if (cacheEnabled) {
            sendMode = 1;
        } else {
            if (TextUtils.isEmpty(eventType) && TextUtils.isEmpty(appTag)) {
                cacheEnabled = true;
            } else {
                // A tag other than "_default_config_tag" with the event type "allType" ends the
                // task before anything is loaded or sent.
                if (!"_default_config_tag".equals(appTag) && "allType".equals(eventType)) {
                    ErrorLogger.logNotice();
                    return;
                }
                if (!"_default_config_tag".equals(appTag) && !"allType".equals(eventType)) {
                    tempAppTag = ExceptionFormatter.builderOf(appTag, "-").append(eventType).toString();
                }
            }
        }

        HashMap<String, Map<String, List<ReportData>>> cacheData = EventCache.load(context, tempAppTag, cacheEnabled);
        HashMap<String, Map<String, List<ReportData>>> databaseData = Segment.load(context, tempAppTag, cacheEnabled);
        // If either store fails to load, the whole run stops. Empty maps are not failures and go
        // on to the size check.
        if (cacheData == null || databaseData == null) {
            ErrorLogger.i("HianalyticsSDK", "Unknown anomaly,data error!");
            return;
        }
        if (cacheData.size() != 0 || databaseData.size() != 0) {
            for (Map.Entry<String, Map<String, List<ReportData>>> cacheEntry : cacheData.entrySet()) {
                String configTag = cacheEntry.getKey();
                Map<String, List<ReportData>> cacheReportData = cacheEntry.getValue();
                Map<String, List<ReportData>> databaseReportData = databaseData.get(configTag);
                // The merge happens in place. A config tag found only in the cache is copied over
                // whole. Otherwise each package list is appended to the matching database list, or
                // added if that list is missing, so lists can be shared with cacheData.
                if (databaseReportData == null) {
                    databaseData.put(configTag, cacheReportData);
                } else {
                    for (Map.Entry<String, List<ReportData>> entry : cacheReportData.entrySet()) {
                        String pkgName = entry.getKey();
                        List<ReportData> cacheList = entry.getValue();
                        List<ReportData> databaseList = databaseReportData.get(pkgName);
                        if (databaseList != null) {
                            databaseList.addAll(cacheList);
                        } else {
                            databaseReportData.put(pkgName, cacheList);
                        }
                    }
                }
            }
            if (cacheEnabled) {
                HashMap<String, String> userConfig = PrefsStore.toMap(PrefsStore.readValue("common_nc"));
                ReportConfigManager.getInstance().setConfig(databaseData, serviceTag);
                for (String configTag : (Set<String>) DeviceIdProvider.getConfigKeys()) {
                    ReportConfigManager.getInstance().flush(configTag, userConfig);
                }
            } else {
                Map<String, List<ReportData>> normalTypeData = databaseData.get(tempAppTag);
                if (normalTypeData != null) {
                    for (Map.Entry<String, List<ReportData>> entry : normalTypeData.entrySet()) {
                        List<ReportData> reportDataList = entry.getValue();
                        if (reportDataList != null && reportDataList.size() > 0) {
                            ReportData[] reportData = new ReportData[reportDataList.size()];
                            EventReportTask reportTask = new EventReportTask(context, tempAppTag,
                                    reportDataList.toArray(reportData), serviceTag, "",
                                    new HashMap<String, String>());
                            reportTask.execute();
                        }
                    }
                }
            }
            PrefsStore.markSent(tempAppTag, cacheEnabled);
            ReportDispatcher dispatcher = ReportDispatcher.getInstance(context);
            dispatcher.dispatch(sendMode, DeviceIdProvider.generateAesKey());
        } else {
            ErrorLogger.i("HianalyticsSDK", "Unknown anomaly,No data send!");
        }
    }

    private boolean isCacheEnabled(long flashKeyTime) {
        // -1 means the key time was not in "analytics_key", so "Privacy_MY" is read instead. When
        // the time was found, the shared-prefs XML named by PrefsStore.getPrefsName for
        // "analytics_key" is deleted. If neither store holds a time, now minus -1 is far above
        // 43200000, so the result is true.
        if (flashKeyTime == -1L) {
            flashKeyTime = PrefsStore.getLong(-1L, "Privacy_MY", "flashKeyTime");
        } else {
            Context context = DeviceIdProvider.getAppContext();
            File prefsFile = new File(context.getFilesDir(),
                    "../shared_prefs/" + PrefsStore.getPrefsName(context, "analytics_key") + ".xml");
            if (prefsFile.exists() && prefsFile.delete()) {
                ErrorLogger.logNotice();
            }
        }
        // 12 hours
        return System.currentTimeMillis() - flashKeyTime > 43200000L;
    }
}
