package com.hihonor.securityengine.keymanager.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 hash helpers
 *
 */
public class HashUtils {
    private static final String TAG = "HashUtils";

    private static final int MASK = 0xFF;

    private HashUtils() {

    }

    /**
     * calculate the hash value of a byte array
     *
     * @param unhashedData unhashed Data.
     * @return the hash result of the param data, or an empty array if SHA-256 is unavailable
     */
    public static byte[] sha256(byte[] unhashedData) {
        MessageDigest digest = null;
        try {
            // A missing SHA-256 provider leaves digest null, and the caller gets an empty array
            // instead of an exception.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            HnLog.error(TAG, "SHA-256 is not supported");
        }
        if (digest == null) {
            return new byte[0];
        }
        return digest.digest(unhashedData);
    }

    /**
     * calculate the hash value of a String
     *
     * @param unhashedStr unhashed String.
     * @return the hash result of the param unhashedStr as a lowercase hex string,
     * or null if the input is empty or hashing fails.
     */
    public static String sha256InString(String unhashedStr) {
        if (unhashedStr == null || unhashedStr.length() == 0) {
            return null;
        }

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(unhashedStr.getBytes(StandardCharsets.UTF_8));
            byte[] byteBuffer = messageDigest.digest();
            StringBuffer strHexString = new StringBuffer();
            for (int i = 0; i < byteBuffer.length; i++) {
                // The mask turns the signed byte into 0..255, so -1 becomes "ff" rather than
                // "ffffffff".
                String hex = Integer.toHexString(MASK & byteBuffer[i]);
                // Pads single digits, so 0x0a becomes "0a". The result is always 64 lowercase hex
                // chars.
                if (hex.length() == 1) {
                    strHexString.append('0');
                }
                strHexString.append(hex);
            }
            return strHexString.toString();
        } catch (NoSuchAlgorithmException e) {
            HnLog.info(TAG, "SHA256 encrypte failed");
        }
        return null;
    }
}
