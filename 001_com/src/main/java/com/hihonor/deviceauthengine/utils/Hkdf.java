package com.hihonor.deviceauthengine.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * hkdf
 *
 */
public class Hkdf {
    private Hkdf() {
    }

    /**
     * Resetting drops any leftover input, so each call hashes only data under the key set at init.
     */
    private static byte[] getHashResult(Mac hmac, byte[] data) {
        // Reset the mac before reusing it
        hmac.reset();

        // Update the hmac for doFinal
        hmac.update(data);
        return hmac.doFinal();
    }

    /**
     * SecretKeySpec rejects a null or empty key. That is only logged, so the Mac is returned
     * uninitialised and the later update throws IllegalStateException.
     */
    private static Mac getHmac(byte[] key)
        throws NoSuchAlgorithmException, InvalidKeyException {
        Mac hmac = Mac.getInstance("hmacSHA256");
        String macName = "hmacSHA256";

        SecretKeySpec secretKey = null;
        try {
            secretKey = new SecretKeySpec(key, macName);
        } catch (IllegalArgumentException exception) {
            LogUtils.error("HichainDevAuthTask", "illegal salt of hkdf");
        }

        if (secretKey != null) {
            hmac.init(secretKey);
        }

        return hmac;
    }

    /**
     * hkdf expand
     *
     * @param prk prk
     * @param info info
     * @param okmLen okm len
     * @return bytes value
     * @throws NoSuchAlgorithmException the no such algorithm exception
     * @throws InvalidKeyException the invalid key exception
     */
    public static byte[] hkdfExpand(byte[] prk, byte[] info, int okmLen)
        throws NoSuchAlgorithmException, InvalidKeyException {
        // A zero or negative length yields an empty array.
        if (okmLen <= 0) {
            LogUtils.error("HichainDevAuthTask", "invalid key length");
            return new byte[0];
        }

        // rkmLen is okmLen, limited to 1024.
        int rkmLen = 1024;
        if (okmLen <= rkmLen) {
            rkmLen = okmLen;
        }

        Mac hmac = getHmac(prk);
        int defaultOutLen = 32;
        // Each HMAC-SHA256 block gives 32 bytes, so the round count is rounded up: 40 bytes need 2
        // rounds.
        int round = rkmLen / defaultOutLen;
        if (rkmLen % defaultOutLen != 0) {
            round = round + 1;
        }

        byte[] rk = new byte[0];
        byte[] lastRound = new byte[0];
        int index = 0;
        while (index < round) {
            index++;
            // Block i is HMAC(prk, previous block | info | i), with the first block having no
            // previous part. The counter goes through a hex string, so 1 becomes {0x01} and 16
            // becomes {0x10}. At most 32 rounds keeps it one byte.
            byte[] data = CommonUtils.concatenateAll(lastRound, info,
                CommonUtils.toBytesFromHex(Integer.toHexString(index)));
            lastRound = getHashResult(hmac, data);
            rk = CommonUtils.concatenateAll(rk, lastRound);
        }

        byte[] okm = new byte[rkmLen];
        System.arraycopy(rk, 0, okm, 0, rkmLen);

        return okm;
    }

    /**
     * hkdf extract
     *
     * @param salt salt
     * @param ikm ikm
     * @return bytes value
     * @throws NoSuchAlgorithmException the no such algorithm exception
     * @throws InvalidKeyException the invalid key exception
     */
    public static byte[] hkdfExtract(byte[] salt, byte[] ikm)
        throws NoSuchAlgorithmException, InvalidKeyException {
        // ikm is the HMAC key and salt is the message. Swapping them changes every derived key.
        Mac hmac = getHmac(ikm);
        return getHashResult(hmac, salt);
    }
}
