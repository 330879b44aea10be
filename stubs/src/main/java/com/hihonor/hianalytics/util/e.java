/*
 * Stand-in for the analytics SDK's property helper (obfuscated name "e"): f reads a system property
 * ("" when unset).
 */
package com.hihonor.hianalytics.util;

public class e {
    private e() {
    }

    public static String f(String key) {
        return SystemPropertyReader.get(key);
    }
}
