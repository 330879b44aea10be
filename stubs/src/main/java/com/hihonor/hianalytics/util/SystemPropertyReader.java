/*
 * Stand-in for the analytics SDK's SystemPropertyReader: reads a system property ("" when unset).
 */
package com.hihonor.hianalytics.util;

import android.os.SystemProperties;

public class SystemPropertyReader {
    private SystemPropertyReader() {
    }

    public static String get(String key) {
        return SystemProperties.get(key, "");
    }
}
