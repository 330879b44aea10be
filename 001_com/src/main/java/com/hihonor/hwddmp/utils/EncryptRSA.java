package com.hihonor.hwddmp.utils;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA encryption with OAEP (SHA-1) padding for report messages.
 */
public final class EncryptRSA {
    private static final String TAG = "EncryptRSA";

    private EncryptRSA() {
    }

    /**
     * @param publicKey X.509-encoded RSA public key
     * @return the ciphertext, or null when the platform lacks the algorithm
     * @throws InvalidKeySpecException the key is not an X.509 RSA key
     */
    public static byte[] encryptMessageWithECBSHA1(byte[] plain, byte[] publicKey) throws InvalidKeySpecException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        if (plain == null || publicKey == null) {
            return null;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(plain);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            Log.e(TAG, "encryptMessageWithECBSHA1: " + e.getClass().getSimpleName());
            return null;
        }
    }
}
