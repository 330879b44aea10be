package com.hihonor.deviceauthengine.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * hash utils
 *
 */
public class HashUtils {
    private HashUtils() {
    }

    /**
     * sha256 input the datas
     *
     * @param data the data want to sha256
     * @return return the hash values
     */
    public static byte[] sha256(byte[] data) {
        // If SHA-256 is unavailable, an empty array comes back instead of an exception, so callers
        // must check for a length of 0 rather than 32.
        MessageDigest sha256 = null;

        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            LogUtils.error("HichainDevAuthTask", "SHA-256 is not supported");
        }
        if (sha256 == null) {
            return new byte[0];
        }

        return sha256.digest(data);
    }

    /**
     * sha256 input the datas
     *
     * @param data the data want to sha256
     * @return return the hash values
     */
    public static byte[] sha256(String data) {
        // Text is hashed as its UTF-8 bytes. A null string throws here before any digest is made.
        byte[] bytesData = data.getBytes(StandardCharsets.UTF_8);
        MessageDigest sha256 = null;

        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            LogUtils.error("HichainDevAuthTask", "SHA-256 is not supported");
        }
        if (sha256 == null) {
            return new byte[0];
        }

        return sha256.digest(bytesData);
    }
}
