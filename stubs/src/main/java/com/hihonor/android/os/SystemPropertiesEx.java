/*
 * Stand-in for the vendor framework's SystemPropertiesEx: reads the platform's system properties.
 */
package com.hihonor.android.os;

import android.os.SystemProperties;

public class SystemPropertiesEx {
    private SystemPropertiesEx() {
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }
}
