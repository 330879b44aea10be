package com.hihonor.hwddmp.utils;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in OFB mode for the short broadcast payloads. The message is the 16-byte IV followed by the
 * ciphertext.
 */
public final class EncryptOFB {
    private static final String TAG = "EncryptOFB";

    private static final String TRANSFORMATION = "AES/OFB/NoPadding";

    private static final int IV_LEN = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    private EncryptOFB() {
    }

    /**
     * @return IV and ciphertext, or an empty array on failure
     */
    public static byte[] encryptMessage(byte[] plain, byte[] key) {
        if (plain == null || key == null) {
            return new byte[0];
        }
        try {
            byte[] iv = new byte[IV_LEN];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain);
            byte[] out = new byte[IV_LEN + body.length];
            System.arraycopy(iv, 0, out, 0, IV_LEN);
            System.arraycopy(body, 0, out, IV_LEN, body.length);
            return out;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "encryptMessage failed: " + e.getClass().getSimpleName());
            return new byte[0];
        }
    }

    /**
     * @return the plain bytes, or an empty array when the message is too short or decryption fails
     */
    public static byte[] decryptMessage(byte[] message, byte[] key) {
        if (message == null || key == null || message.length <= IV_LEN) {
            return new byte[0];
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(message, 0, IV_LEN));
            return cipher.doFinal(message, IV_LEN, message.length - IV_LEN);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "decryptMessage failed: " + e.getClass().getSimpleName());
            return new byte[0];
        }
    }
}
