package com.hihonor.securityengine.keymanager.utils;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * util for bundle
 *
 */
public class BundleUtils {
    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private BundleUtils() {

    }

    /**
     * get byte array by key
     *
     * @param bundle input bundle
     * @param key    input key in bundle
     * @return the bundle's value for the key, or an empty byte array if the key is empty,
     * the bundle is null or reading fails
     */
    public static byte[] getByteArray(Bundle bundle, String key) {
        // The empty array is returned for an empty key or a null bundle, and kept when the read
        // throws.
        byte[] byteArray = new byte[0];
        if (TextUtils.isEmpty(key) || bundle == null) {
            return byteArray;
        }
        try {
            // If this read throws, byteArray keeps the empty array assigned above.
            byteArray = bundle.getByteArray(key);
        } catch (ArrayIndexOutOfBoundsException e) {
            // reading failed, fall back to the empty byte array
        }
        return byteArray;
    }

    /**
     * get string array by key
     *
     * @param bundle input bundle
     * @param key    input key in bundle
     * @return the bundle's value for the key, or an empty string array if the key is empty,
     * the bundle is null or reading fails
     */
    public static String[] getStringArray(Bundle bundle, String key) {
        String[] stringArray = new String[0];
        if (TextUtils.isEmpty(key) || bundle == null) {
            return stringArray;
        }
        try {
            // If this read throws, stringArray keeps the empty array assigned above.
            stringArray = bundle.getStringArray(key);
        } catch (ArrayIndexOutOfBoundsException e) {
            // reading failed, fall back to the empty string array
        }
        return stringArray;
    }
}
