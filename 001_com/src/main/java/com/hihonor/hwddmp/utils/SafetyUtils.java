package com.hihonor.hwddmp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys, random numbers and tokens of the link hand-shake with wearables, and the per-device keys
 * and bond ids kept in this app's private preferences.
 */
public final class SafetyUtils {
    private static final String TAG = "SafetyUtils";

    private static final String PREFS_KEYS = "hwddmp_link_keys";

    private static final String PREFS_BOND_IDS = "hwddmp_bond_ids";

    private static final int LINK_KEY_BYTES = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    private SafetyUtils() {
    }

    /**
     * @throws NoSuchAlgorithmException when the platform has no strong random source
     */
    public static byte[] generateRandomBytes(int length) throws NoSuchAlgorithmException {
        byte[] out = new byte[length];
        SecureRandom.getInstance("SHA1PRNG").nextBytes(out);
        return out;
    }

    public static byte[] getRandomBytes(int length) {
        byte[] out = new byte[length];
        RANDOM.nextBytes(out);
        return out;
    }

    /**
     * HMAC-SHA256 of the message; an empty array on failure.
     */
    public static byte[] hMacSha256(byte[] key, byte[] message) {
        if (key == null || key.length == 0 || message == null) {
            return new byte[0];
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "hMacSha256 failed: " + e.getClass().getSimpleName());
            return new byte[0];
        }
    }

    /**
     * The token that proves this app to the peer: hex HMAC-SHA256, keyed with the app factor and
     * this app's package, over randomA then randomB.
     *
     * @return the token hex, or null on bad input
     */
    public static String getAuthenticTokenValue(String appFactor, String randomA, String randomB,
            Context context, int authVer) {
        if (appFactor == null || randomA == null || randomB == null || context == null) {
            return null;
        }
        byte[] key = (appFactor + context.getPackageName()).getBytes(StandardCharsets.UTF_8);
        byte[] token = hMacSha256(key, HexUtils.hexToBytes(randomA + randomB));
        return token.length == 0 ? null : HexUtils.byteToHex(token);
    }

    /**
     * Makes a new link key for the device, keeps it under the device address, and returns it as
     * hex; with an IV, the IV hex comes first.
     */
    public static String createKey(Context context, String deviceAddress, byte[] iv) {
        String keyHex = HexUtils.byteToHex(getRandomBytes(LINK_KEY_BYTES));
        setKeyToSharedpreferences(deviceAddress, keyHex, context);
        return iv == null ? keyHex : HexUtils.byteToHex(iv) + keyHex;
    }

    public static String getKeyFromSharedpreferences(String deviceAddress, Context context) {
        return read(context, PREFS_KEYS, deviceAddress);
    }

    /**
     * An empty key removes the device's key.
     */
    public static void setKeyToSharedpreferences(String deviceAddress, String key, Context context) {
        write(context, PREFS_KEYS, deviceAddress, key);
    }

    public static String getBondIdKeyFromSharedpreferences(String bondIdKey, Context context) {
        return read(context, PREFS_BOND_IDS, bondIdKey);
    }

    public static void setBondIdKeyToSharedpreferences(String bondIdKey, String bondId, Context context) {
        write(context, PREFS_BOND_IDS, bondIdKey, bondId);
    }

    private static String read(Context context, String file, String key) {
        if (context == null || key == null) {
            return "";
        }
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
    }

    private static void write(Context context, String file, String key, String value) {
        if (context == null || key == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        if (value == null || value.isEmpty()) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }
}
