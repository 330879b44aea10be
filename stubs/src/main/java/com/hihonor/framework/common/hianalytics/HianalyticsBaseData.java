/*
 * Stand-in for the vendor network kit's HianalyticsBaseData: the key/value pairs of one analytics
 * record.
 */
package com.hihonor.framework.common.hianalytics;

import java.util.LinkedHashMap;

public class HianalyticsBaseData {
    private final LinkedHashMap<String, String> data = new LinkedHashMap<>();

    public HianalyticsBaseData put(String key, String value) {
        if (key != null && value != null) {
            data.put(key, value);
        }
        return this;
    }

    public LinkedHashMap<String, String> get() {
        return new LinkedHashMap<>(data);
    }
}
