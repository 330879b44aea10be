/*
 * Holds pending report data grouped by tag in a process-wide singleton. setConfig must run first:
 * it stores the tag map and a config tag. flush turns each non-empty group into a FlushTask handed
 * to EventJson, then drops that group from the map. The task later sends one report per inner key.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReportConfigManager {
    private static ReportConfigManager instance;
    private String configTag;
    /**
     * Maps a tag to a map from key to the list of report data waiting under that key.
     */
    private Map<String, Map<String, List<ReportData>>> pendingMaps;

    public static ReportConfigManager getInstance() {
        // The second null check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (instance == null) {
            synchronized (ReportConfigManager.class) {
                if (instance == null) {
                    instance = new ReportConfigManager();
                }
            }
        }
        return instance;
    }

    private void dispatchTag(String tag, HashMap extras) {
        Map<String, List<ReportData>> tagMap = this.pendingMaps.get(tag);
        // A missing or empty group sends nothing. Removing the tag after scheduling keeps a later
        // flush from sending the same batch again.
        if (tagMap != null && tagMap.size() > 0) {
            EventJson.reportToSecondary(new FlushTask(tagMap, tag, this.configTag, extras));
            ErrorLogger.logStep();
            this.pendingMaps.remove(tag);
            return;
        }
        ErrorLogger.logStep();
    }

    public final void setConfig(HashMap maps, String configTag) {
        // The caller's map is kept by reference, so its later changes show up here.
        this.pendingMaps = maps;
        maps.size();
        ErrorLogger.logStep();
        this.configTag = configTag;
    }

    public final synchronized void flush(String tag, HashMap extras) {
        // Flushing before setConfig only logs a missing config.
        if (this.pendingMaps == null) {
            ErrorLogger.logConfigMissing();
            return;
        }
        // For example, flush("app", x) dispatches "app-oper", "app-maint" and then
        // "app-diffprivacy", while "_default_config_tag" dispatches only itself.
        if (!"_default_config_tag".equals(tag)) {
            dispatchTag(tag + "-oper", extras);
            dispatchTag(tag + "-maint", extras);
            tag = tag + "-diffprivacy";
        }
        dispatchTag(tag, extras);
    }

    public static final class FlushTask implements TaskRunnable {
        private Map<String, List<ReportData>> tagMap;
        private String tag;
        private String channel;
        private Map<String, String> extras;

        FlushTask(Map tagMap, String tag, String channel, HashMap extras) {
            this.tagMap = tagMap;
            this.tag = tag;
            this.channel = channel;
            this.extras = extras;
        }

        @Override
        public final void run() {
            ErrorLogger.logStep();
            // One ReportSender is created and sent per inner key, each carrying that key's list as
            // an array. Every sender shares the same tag, channel and extras.
            for (Map.Entry<String, List<ReportData>> entry : this.tagMap.entrySet()) {
                // Sizing the array to the list lets toArray fill it in place.
                ReportData[] rds = new ReportData[entry.getValue().size()];
                new ReportSender(DeviceIdProvider.getAppContext(), this.tag, entry.getValue().toArray(rds), this.channel, "", this.extras).send();
            }
        }
    }
}
