package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReportConfigManager {
    private static ReportConfigManager instance;
    private String configTag;
    private Map<String, Map<String, List<ReportData>>> pendingMaps;

    /**
     * Lazily creates the single shared instance, checking again under the class lock.
     */
    public static ReportConfigManager getInstance() {
        if (instance == null) {
            synchronized (ReportConfigManager.class) {
                if (instance == null) {
                    instance = new ReportConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * A tag's batch is removed right after it is handed off, so it is sent once; a missing or
     * empty batch is only logged.
     */
    private void dispatchTag(String str, HashMap hashMap) {
        Map<String, List<ReportData>> tagMap = this.pendingMaps.get(str);
        if (tagMap != null && tagMap.size() > 0) {
            EventJson.reportToSecondary(new FlushTask(tagMap, str, this.configTag, hashMap));
            ErrorLogger.logStep();
            this.pendingMaps.remove(str);
            return;
        }
        ErrorLogger.logStep();
    }

    /**
     * Replaces all pending batches with the caller's map, kept by reference, not copied.
     */
    public final void setConfig(HashMap hashMap, String str) {
        this.pendingMaps = hashMap;
        hashMap.size();
        ErrorLogger.logStep();
        this.configTag = str;
    }

    /**
     * Before setConfig, this only logs and returns. For "abc", it sends "abc-oper", "abc-maint"
     * and "abc-diffprivacy"; "_default_config_tag" is sent unchanged.
     */
    public final synchronized void flush(String str, HashMap hashMap) {
        if (this.pendingMaps == null) {
            ErrorLogger.logConfigMissing();
            return;
        }
        if (!"_default_config_tag".equals(str)) {
            dispatchTag(str + "-oper", hashMap);
            dispatchTag(str + "-maint", hashMap);
            str = str + "-diffprivacy";
        }
        dispatchTag(str, hashMap);
    }

    public static final class FlushTask implements TaskRunnable {
        private Map<String, List<ReportData>> tagMap;
        private String tag;
        private String channel;
        private Map<String, String> extras;

        FlushTask(Map map, String str, String str2, HashMap hashMap) {
            this.tagMap = map;
            this.tag = str;
            this.channel = str2;
            this.extras = hashMap;
        }

        @Override
        public final void run() {
            ErrorLogger.logStep();
            // One ReportSender per inner entry, each with that entry's list as an array.
            for (Map.Entry<String, List<ReportData>> entry : this.tagMap.entrySet()) {
                ReportData[] rds = new ReportData[entry.getValue().size()];
                new ReportSender(DeviceIdProvider.getAppContext(), this.tag, entry.getValue().toArray(rds), this.channel, "", this.extras).send();
            }
        }
    }
}
