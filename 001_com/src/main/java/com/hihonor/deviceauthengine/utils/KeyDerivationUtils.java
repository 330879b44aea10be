package com.hihonor.deviceauthengine.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * key derivation utils
 *
 */
public class KeyDerivationUtils {
    private static final String DEFAULT_INFO = "hichain_hkdf_info";

    private KeyDerivationUtils() {
    }

    /**
     * hkdf algorithm with input salt, msg and info
     *
     * @param salt salt value
     * @param msg msg value
     * @param info info value
     * @param outLen out len
     * @return bytes value
     * @throws InvalidKeyException the invalid key exception
     * @throws NoSuchAlgorithmException the no such algorithm exception
     */
    public static byte[] hkdf(byte[] salt, byte[] msg, byte[] info, int outLen)
        throws InvalidKeyException, NoSuchAlgorithmException {
        // Extract then expand, giving outLen bytes.
        byte[] prk = Hkdf.hkdfExtract(salt, msg);
        return Hkdf.hkdfExpand(prk, info, outLen);
    }

    /**
     * hmac
     *
     * @param hmacKey the hmac key
     * @param msg msg value
     * @return return the value
     * @throws NoSuchAlgorithmException the no such algorithm exception
     * @throws InvalidKeyException the invalid key exception
     */
    public static byte[] hmac(byte[] hmacKey, byte[] msg)
        throws NoSuchAlgorithmException, InvalidKeyException {
        // Unlike Hkdf's internal key setup, a rejected key throws here instead of being logged.
        String macName = "hmacSHA256";

        Mac mac = Mac.getInstance(macName);
        mac.init(new SecretKeySpec(hmacKey, macName));
        mac.update(msg);

        return mac.doFinal();
    }

    /**
     * hkdf algorithm with input salt; the random bytes and info used are appended to the result
     *
     * @param salt salt value
     * @param outLen out len
     * @return bytes value
     * @throws InvalidKeyException the invalid key exception
     * @throws NoSuchAlgorithmException the no such algorithm exception
     */
    public static byte[] hkdf(byte[] salt, int outLen)
        throws InvalidKeyException, NoSuchAlgorithmException {
        // Sixteen fresh random bytes are the extract input, and the UTF-8 of "hichain_hkdf_info"
        // is the expand info. The result is okm | random | info, outLen + 33 bytes long. Passing
        // everything after okm as msg to hkdf(salt, msg, outLen) re-derives the same okm.
        byte[] info = CommonUtils.getRandomBytes(16);
        byte[] newInfo = CommonUtils.stringToBytes(DEFAULT_INFO);
        byte[] prk = Hkdf.hkdfExtract(salt, info);
        byte[] result = Hkdf.hkdfExpand(prk, newInfo, outLen);
        return CommonUtils.concatenateAll(result, info, newInfo);
    }

    /**
     * hkdf algorithm with input salt and msg
     *
     * @param salt salt value
     * @param msg msg value, its first 16 bytes are the extract input and the rest is the info
     * @param outLen out len
     * @return return the value
     * @throws InvalidKeyException the invalid key exception
     * @throws NoSuchAlgorithmException the no such algorithm exception
     */
    public static byte[] hkdf(byte[] salt, byte[] msg, int outLen)
        throws InvalidKeyException, NoSuchAlgorithmException {
        // msg must hold at least 16 bytes, or the array size goes negative and this throws. The
        // first 16 bytes are the extract input and the rest is the expand info.
        byte[] info = new byte[16];
        byte[] newMsg = new byte[msg.length - info.length];
        System.arraycopy(msg, 0, info, 0, info.length);
        System.arraycopy(msg, info.length, newMsg, 0, newMsg.length);
        byte[] prk = Hkdf.hkdfExtract(salt, info);
        return Hkdf.hkdfExpand(prk, newMsg, outLen);
    }
}
