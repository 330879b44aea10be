package com.hihonor.hwddmp.cloud.utils;

import android.text.TextUtils;

/**
 * Masks ids, tokens and MAC addresses before they are logged.
 */
public final class AnonymousPrintUtils {
    private static final int KEEP = 4;

    private static final String MASK = "****";

    private AnonymousPrintUtils() {
    }

    /**
     * Keeps the first and last four characters; text of eight characters or fewer is fully masked.
     */
    public static String toFrontBackFourForPrint(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        if (text.length() <= KEEP * 2) {
            return MASK;
        }
        return text.substring(0, KEEP) + MASK + text.substring(text.length() - KEEP);
    }

    /**
     * Keeps the first and the last byte of a MAC address, for example "AA:**:**:**:**:FF".
     */
    public static String toMacForPrint(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return "";
        }
        String[] parts = mac.split(":");
        if (parts.length < 2) {
            return toFrontBackFourForPrint(mac);
        }
        StringBuilder builder = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length - 1; i++) {
            builder.append(":**");
        }
        return builder.append(':').append(parts[parts.length - 1]).toString();
    }
}
