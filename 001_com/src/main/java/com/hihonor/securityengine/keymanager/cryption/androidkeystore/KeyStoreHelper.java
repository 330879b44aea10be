/*
 * Encrypts and decrypts byte arrays with AES-GCM keys held in the Android Keystore under a
 * caller-chosen alias, and binds each operation to an associated-data (aad) string. generateKey
 * creates a 256-bit AES key for GCM with no padding, but only when loadAppSecretKey finds no
 * secret key under that alias; encrypt and decrypt load the key the same way. encrypt returns the
 * IV followed by the GCM output, and decrypt splits that layout apart again. The caught
 * cryptographic failures are logged and reported as an empty array instead of being thrown, and
 * decryption only succeeds with the same alias and aad used to encrypt.
 */
package com.hihonor.securityengine.keymanager.cryption.androidkeystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import com.hihonor.securityengine.keymanager.utils.HnLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * KeyStore Helper
 *
 */
public class KeyStoreHelper {
    /**
     * Log tag
     */
    private static final String TAG = "KeyStoreHelper";

    /**
     * Default: Initialization vector for gcm, BIT
     */
    private static final int DEFAULT_IV_SIZE = 96;

    /**
     * Default: Bit size, default is 256.
     */
    private static final int DEFAULT_KEY_SIZE = 256;

    /**
     * algorithm, fixedly equals to AES/GCM/NoPadding
     */
    private static final String AES_GCM_NOPADDING = "AES/GCM/NoPadding";

    /**
     * Bits per byte, used to turn bit sizes into byte counts.
     */
    private static final int MULTIPLE_SIZE = 8;

    /**
     * empty byte
     */
    private static final byte EMPTY_BYTE = 0;

    /**
     * AndroidKeyStore cryption
     */
    private static final String ANDROID_KEYSTORE_PROVIDER = "AndroidKeyStore";

    /**
     * the CERTIFICATION_LABEL's size
     */
    private static final int CERTIFICATION_LABEL_SIZE = 128;

    /**
     * Static helpers only, so instances are not allowed.
     */
    private KeyStoreHelper() {
    }

    /**
     * Expects the layout produced by encrypt, with a 12-byte IV followed by the ciphertext and its
     * 128-bit tag. Returns an empty array if aad is empty, if no key exists under the alias, or if
     * a caught crypto exception occurs, including a tag check failure.
     */
    public static byte[] decrypt(byte[] cipher, String keyAlias, String aad) {
        if (TextUtils.isEmpty(aad)) {
            HnLog.error(TAG, "Invalid aad");
            return new byte[0];
        }

        HnLog.info(TAG, "Decrypt data.");
        SecretKey secKey = KeyStoreHelper.loadAppSecretKey(keyAlias);
        if (secKey == null) {
            HnLog.info(TAG, "secKey = null");
            return new byte[0];
        }
        try {
            Cipher aesCipher = Cipher.getInstance(AES_GCM_NOPADDING);
            // 96 bits / 8 = 12 bytes, which must match the length of the IV that encrypt placed in
            // front.
            byte[] iv = new byte[DEFAULT_IV_SIZE / MULTIPLE_SIZE];
            System.arraycopy(cipher, 0, iv, 0, iv.length);
            // A 128-bit tag length means the last 16 bytes of the input are the tag. If the data,
            // IV or aad differ from what was encrypted, doFinal throws a BadPaddingException
            // subtype and the catch below handles it.
            GCMParameterSpec spec = new GCMParameterSpec(CERTIFICATION_LABEL_SIZE, iv);
            aesCipher.init(Cipher.DECRYPT_MODE, secKey, spec);
            // Both directions encode aad as ISO-8859-1, so the same string yields the same bytes.
            aesCipher.updateAAD(aad.getBytes(StandardCharsets.ISO_8859_1));
            // For a 40-byte input, 40 - 12 = 28 bytes of ciphertext plus tag remain after the IV.
            byte[] cipherText = new byte[cipher.length - (DEFAULT_IV_SIZE / MULTIPLE_SIZE)];
            System.arraycopy(cipher, (DEFAULT_IV_SIZE / MULTIPLE_SIZE), cipherText, 0, cipherText.length);
            byte[] plainText = aesCipher.doFinal(cipherText);
            // Encrypting zero bytes also decrypts to an empty result, which this branch reports as
            // a failure.
            if (plainText == null || plainText.length == 0) {
                HnLog.info(TAG, "Decrypt failed.");
                return new byte[0];
            }
            // Only the temporary copies are cleared; the returned plaintext belongs to the caller.
            Arrays.fill(cipherText, EMPTY_BYTE);
            Arrays.fill(iv, EMPTY_BYTE);
            return plainText;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException
                | IllegalBlockSizeException | InvalidKeyException | InvalidAlgorithmParameterException exp) {
            HnLog.error(TAG, "Error happens in decrypting.");
        }
        return new byte[0];
    }

    /**
     * The output is the IV followed by the ciphertext and tag. For example, with a 12-byte IV and
     * a 16-byte tag, a 16-byte plaintext gives 12 + 32 = 44 bytes. Returns an empty array for an
     * empty aad, a missing key, or a caught exception.
     */
    public static byte[] encrypt(byte[] plainText, String keyAlias, String aad) {
        if (TextUtils.isEmpty(aad)) {
            HnLog.error(TAG, "Invalid aad");
            return new byte[0];
        }

        HnLog.info(TAG, "Encrypt data.");
        SecretKey secKey = KeyStoreHelper.loadAppSecretKey(keyAlias);
        if (secKey == null) {
            HnLog.info(TAG, "secKey = null");
            return new byte[0];
        }
        try {
            Cipher aesCipher = Cipher.getInstance(AES_GCM_NOPADDING);

            // No parameter spec is passed, so the provider picks the IV. It is read back with
            // getIV after doFinal.
            aesCipher.init(Cipher.ENCRYPT_MODE, secKey);
            aesCipher.updateAAD(aad.getBytes(StandardCharsets.ISO_8859_1));
            byte[] cipher = aesCipher.doFinal(plainText);

            byte[] iv = aesCipher.getIV();
            if (cipher == null || cipher.length == 0 || iv == null || iv.length == 0) {
                HnLog.error(TAG, "Error happens in encryption.");
                return new byte[0];
            }
            // The IV goes first because decrypt reads its first 12 bytes as the IV.
            byte[] ciphertext = new byte[cipher.length + iv.length];
            System.arraycopy(iv, 0, ciphertext, 0, iv.length);
            System.arraycopy(cipher, 0, ciphertext, iv.length, cipher.length);
            // The separate IV and ciphertext buffers are wiped after being merged into the
            // returned array.
            Arrays.fill(cipher, EMPTY_BYTE);
            Arrays.fill(iv, EMPTY_BYTE);
            return ciphertext;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException
                | BadPaddingException | IllegalBlockSizeException | InvalidKeyException exp) {
            HnLog.error(TAG, "Error happens in encryption.");
        }
        return new byte[0];
    }

    /**
     * Plain string concatenation with no separator, e.g. ("u1", 23, 4) gives "u1234". The result
     * must be rebuilt the same way for decrypt to succeed.
     */
    public static String generateAad(String airUserId, int appId, int keyId) {
        return airUserId + appId + keyId;
    }

    /**
     * Returns early when a secret key already exists under the alias, so an existing key is never
     * replaced and data encrypted with it stays readable. Generation errors are only logged, so
     * the only sign of failure is that a later load returns null.
     */
    public static void generateKey(String keyAlias) {
        HnLog.info(TAG, "Android generateKey start\uff0calias is " + keyAlias);
        SecretKey secKey = KeyStoreHelper.loadAppSecretKey(keyAlias);
        if (secKey != null) {
            HnLog.info(TAG, "Master key is already generated");
            return;
        }
        try {
            KeyGenerator keyGen =
                    KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE_PROVIDER);
            // The key parameters (AES, GCM, no padding, encrypt and decrypt purposes) must match
            // the AES/GCM/NoPadding transformation used by encrypt and decrypt.
            keyGen.init(new KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(DEFAULT_KEY_SIZE)
                    .build());
            keyGen.generateKey();
        } catch (NoSuchAlgorithmException | NoSuchProviderException |
                InvalidAlgorithmParameterException exp) {
            HnLog.error(TAG, "Error happens in generating key.");
        }
    }

    /**
     * Opens the Android Keystore with a null load parameter and fetches the entry with no
     * password. Returns null when the alias is absent (getKey gives null), when the entry is not a
     * SecretKey, or when a listed exception occurs.
     */
    private static SecretKey loadAppSecretKey(String keyAlias) {
        try {
            KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER);
            ks.load(null);
            HnLog.info(TAG, "loadAppSecretKey: " + keyAlias);
            Key key = ks.getKey(keyAlias, null);
            if (key instanceof SecretKey) {
                HnLog.info(TAG, "loadAppSecretKey: keyStore.getKey --" + key.getAlgorithm());
                return (SecretKey) key;
            }

            HnLog.error(TAG, "loadAppSecretKey: keyStore.getKey -- key is not SecretKey");
            return null;
        } catch (IOException | CertificateException |
                NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException exp) {
            HnLog.error(TAG, "Load app secret key failed");
            return null;
        }
    }
}
