package com.hihonor.print.util;

import android.text.TextUtils;

/**
 * common method util
 */
public class CommonUtils {
    private static final String UNKNOWN_DEVICE_ID = "unknown";

    private static final int DEVICE_ID_RETAIN_LENGTH = 4;

    private static final String DEVICE_ID_PLACEHOLDER = "********";

    /**
     * Eight characters is the shortest ID whose four-character head and tail do not overlap.
     */
    private static final int DEVICE_ID_MIN_LENGTH = DEVICE_ID_RETAIN_LENGTH * 2;

    /**
     * get secure device id with format:
     * first 4 char + 8 place holder char + last 4 char. if generate failed, return "unknown"
     *
     * @param deviceId device id
     * @return secure device id
     */
    public static String getSecureDeviceID(String deviceId) {
        // Null, empty and short IDs all give "unknown" instead of throwing. Example: "ABCDEFGHIJ"
        // becomes "ABCD********GHIJ".
        if (TextUtils.isEmpty(deviceId) || deviceId.length() < DEVICE_ID_MIN_LENGTH) {
            return UNKNOWN_DEVICE_ID;
        }
        return deviceId.substring(0, DEVICE_ID_RETAIN_LENGTH) +
            DEVICE_ID_PLACEHOLDER +
            deviceId.substring(deviceId.length() - DEVICE_ID_RETAIN_LENGTH);
    }
}
