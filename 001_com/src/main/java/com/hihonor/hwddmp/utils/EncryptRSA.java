package com.hihonor.hwddmp.utils;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with OAEP (SHA-1) padding for report messages.
 */
public final class EncryptRSA {
    private static final String TAG = "EncryptRSA";

    private EncryptRSA() {
    }

    /**
     * @param publicKey X.509-encoded RSA public key
     * @return the ciphertext, or null on failure
     */
    public static byte[] encryptMessageWithECBSHA1(byte[] plain, byte[] publicKey) {
        if (plain == null || publicKey == null) {
            return null;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(plain);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "encryptMessageWithECBSHA1 failed: " + e.getClass().getSimpleName());
            return null;
        }
    }
}
