package com.hihonor.hwddmp.utils;

import android.content.Context;
import android.util.Log;

/**
 * Entry to the white-box decryption of the product keys, done by the platform's native library
 * "whitebox". Where that library is not present, decrypt gives null and the keys stay unknown.
 */
public final class WhiteBoxNative {
    private static final String TAG = "WhiteBoxNative";

    private static boolean loaded;

    static {
        try {
            System.loadLibrary("whitebox");
            loaded = true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.w(TAG, "no white-box library");
        }
    }

    private WhiteBoxNative() {
    }

    /**
     * @return the plain key, or null where the native library is missing
     */
    public static String decrypt(Context context, byte[] data) {
        if (!loaded || context == null || data == null) {
            return null;
        }
        return nativeDecrypt(data);
    }

    private static native String nativeDecrypt(byte[] data);
}
