package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.hihonor.hwddmp.utils.LogUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto of the cloud device registration: random secrets, the server's RSA key, HMAC and device
 * key signatures, the device key's attestation chain, and the Android key store key that the
 * stored device data is encrypted with.
 */
public final class CommonUtils {
    private static final String TAG = "CommonUtils";

    private static final String KEY_STORE = "AndroidKeyStore";

    /** The AES key of the stored device data; CloudOperation decrypts with the same alias. */
    private static final String STORAGE_KEY_ALIAS = "alias_magiclink_device_manager";

    private static final String DEVICE_KEY_ALIAS = "alias_magiclink_device_sign";

    private static final SecureRandom RANDOM = new SecureRandom();

    private CommonUtils() {
    }

    public static byte[] generateRandomBytes(int length) {
        byte[] out = new byte[length];
        RANDOM.nextBytes(out);
        return out;
    }

    /**
     * Lower-case hex of the bytes.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The text form of a hash: Base64 without line breaks.
     */
    public static String encodeHashString(byte[] hash) {
        return Base64.encodeToString(hash, Base64.NO_WRAP);
    }

    /**
     * HMAC-SHA256 of the data, Base64 without line breaks; "" on failure.
     */
    public static String hmacSign(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(data), Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogUtil.e(TAG, "hmacSign failed: " + e.getClass().getSimpleName());
            return "";
        }
    }

    /**
     * Encrypts with the server's public key (Base64 X.509, from its challenge).
     *
     * @return the ciphertext, or null on failure
     */
    public static byte[] rsaEncrypt(String publicKey, byte[] data) {
        if (publicKey == null || data == null) {
            return null;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogUtil.e(TAG, "rsaEncrypt failed: " + e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * The attestation chain of the device key, each certificate Base64; null without a key store.
     */
    public static String[] getAttestationCerts() {
        try {
            KeyStore keyStore = deviceKeyStore();
            Certificate[] chain = keyStore.getCertificateChain(DEVICE_KEY_ALIAS);
            if (chain == null) {
                return null;
            }
            String[] out = new String[chain.length];
            for (int i = 0; i < chain.length; i++) {
                out[i] = Base64.encodeToString(chain[i].getEncoded(), Base64.NO_WRAP);
            }
            return out;
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            LogUtil.e(TAG, "getAttestationCerts failed: " + e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * SHA256withECDSA signature of the data with the device key, Base64; "" on failure.
     */
    public static String signWithDeviceKey(byte[] data) {
        try {
            PrivateKey key = (PrivateKey) deviceKeyStore().getKey(DEVICE_KEY_ALIAS, null);
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(key);
            signature.update(data);
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            LogUtil.e(TAG, "signWithDeviceKey failed: " + e.getClass().getSimpleName());
            return "";
        }
    }

    /**
     * Encrypts with the key store's storage key (AES-GCM).
     *
     * @return {iv, ciphertext}, or null on failure
     */
    public static byte[][] encryptToParts(byte[] data) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(STORAGE_KEY_ALIAS, null);
            if (key == null) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
                generator.init(new KeyGenParameterSpec.Builder(STORAGE_KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                key = generator.generateKey();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] cipherText = cipher.doFinal(data);
            return new byte[][] {cipher.getIV(), cipherText};
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            LogUtil.e(TAG, "encryptToParts failed: " + e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * The key store with the device's signing key, made with an attestation on first use.
     */
    private static KeyStore deviceKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        if (!keyStore.containsAlias(DEVICE_KEY_ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEY_STORE);
            generator.initialize(new KeyGenParameterSpec.Builder(DEVICE_KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(generateRandomBytes(16))
                    .build());
            generator.generateKeyPair();
        }
        return keyStore;
    }
}
