package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ReportData {
    protected String appVersion;
    protected String channel;
    protected String deviceModel;
    protected String extraInfo;
    protected String operation;
    protected String payload;
    protected String sessionId;
    protected String tagName;
    protected long timestamp = 0;

    /**
     * Appends to the list under tag, creating it on first use; existing values must be Lists.
     */
    public static void addToMap(HashMap map, ReportData reportEntity, String tag) {
        List list = (List) map.get(tag);
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(reportEntity);
        map.put(tag, list);
    }
}
