package com.hihonor.hwddmp.control.utils;

/**
 * Masks values before they are logged: only the first half of a value is shown.
 */
public final class PrivacyPrintUtils {
    private PrivacyPrintUtils() {
    }

    public static String getPriPrint(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        int shown = value.length() / 2;
        StringBuilder builder = new StringBuilder(value.substring(0, shown));
        for (int i = shown; i < value.length(); i++) {
            builder.append('*');
        }
        return builder.toString();
    }
}
