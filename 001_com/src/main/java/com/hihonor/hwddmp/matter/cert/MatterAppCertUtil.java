/*
 * Builds the app's controller key material inside the Android key store. generateNewCsr makes an
 * EC key pair under a prefixed alias, and buildCsr assembles a PKCS#10 request by hand from DER
 * pieces that der and concat produce, signing it with the new private key; the caller gets the
 * request in Base64. encrypt seals bytes with a single AES-GCM key that getOrCreateIpkKey makes on
 * first use and finds again on later calls, and it hands back the IV beside the ciphertext because
 * both are needed to decrypt. The only fields are constants.
 */
package com.hihonor.hwddmp.matter.cert;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.hihonor.hwddmp.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Key material of the app as a Matter controller: a P-256 key pair per home or user, whose
 * PKCS#10 certificate signing request goes to the cloud, and encryption of the identity
 * protection key before it is stored. Keys live in the Android key store.
 */
public final class MatterAppCertUtil {
    private static final String TAG = "MatterAppCertUtil";

    /**
     * Provider name used for the key pair generator, the AES key generator and the KeyStore
     * look-up, so every key made here is kept in that store.
     */
    private static final String KEY_STORE = "AndroidKeyStore";

    /**
     * One alias shared by every encrypt call, so all data passed to encrypt is sealed with the
     * same key.
     */
    private static final String IPK_KEY_ALIAS = "matter_ipk_key";

    /**
     * Each CSR key is stored under this prefix plus the caller's alias, so each home or user id
     * gets its own key pair.
     */
    private static final String CSR_KEY_PREFIX = "matter_controller_";

    private static final String AES_GCM = "AES/GCM/NoPadding";

    private static final byte[] OID_COMMON_NAME = {0x06, 0x03, 0x55, 0x04, 0x03};

    private static final byte[] OID_ECDSA_SHA256 = {0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04,
        0x03, 0x02};

    private MatterAppCertUtil() {
    }

    /**
     * Creates a new key pair for the alias (a home or user id) and returns its CSR.
     *
     * @return the DER CSR in Base64, or "" when no key can be made
     */
    public static String generateNewCsr(String alias) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEY_STORE);
            // The key may only sign, and only with SHA-256, which matches the SHA256withECDSA
            // signature that buildCsr makes.
            generator.initialize(new KeyGenParameterSpec.Builder(CSR_KEY_PREFIX + alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256).build());
            KeyPair keyPair = generator.generateKeyPair();
            // NO_WRAP keeps the Base64 text on one line with no newline characters.
            return Base64.encodeToString(buildCsr(keyPair, alias), Base64.NO_WRAP);
        } catch (GeneralSecurityException | RuntimeException e) {
            // Every failure is logged and turned into "", so callers check for an empty string
            // instead of catching an exception.
            LogUtil.e(TAG, "generateNewCsr failed: " + e.getMessage());
            return "";
        }
    }

    static byte[] buildCsr(KeyPair keyPair, String commonName) throws GeneralSecurityException {
        // Subject name is a SEQUENCE holding one SET, which holds a SEQUENCE of the common-name
        // attribute type and a UTF8String value; a null name is written as the text "null" through
        // String.valueOf.
        byte[] name = der(0x30, der(0x31, der(0x30, concat(OID_COMMON_NAME,
            der(0x0C, String.valueOf(commonName).getBytes(StandardCharsets.UTF_8))))));
        // CertificationRequestInfo is version INTEGER 0, the subject, the public key in its X.509
        // SubjectPublicKeyInfo encoding, and an empty [0] attributes element.
        byte[] info = der(0x30, concat(new byte[] {0x02, 0x01, 0x00}, name, keyPair.getPublic().getEncoded(),
            new byte[] {(byte) 0xA0, 0x00}));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keyPair.getPrivate());
        // Only the info bytes are signed, so they must be complete before this step.
        signature.update(info);
        byte[] signed = signature.sign();
        // The outer SEQUENCE is the info, the signature algorithm identifier, and the signature as
        // a BIT STRING whose first byte 0 says no bits are unused.
        return der(0x30, concat(info, der(0x30, OID_ECDSA_SHA256), der(0x03, concat(new byte[] {0x00}, signed))));
    }

    /**
     * Encrypts data with the app's AES-GCM key.
     *
     * @return {iv, ciphertext}, or null when the key store cannot encrypt
     */
    public static byte[][] encrypt(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(AES_GCM);
            // No IV is passed in, so the cipher creates one; getIV reads it back after doFinal,
            // and it must be kept with the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateIpkKey());
            byte[] cipherText = cipher.doFinal(data);
            return new byte[][] {cipher.getIV(), cipherText};
        } catch (GeneralSecurityException | RuntimeException | java.io.IOException e) {
            LogUtil.e(TAG, "encrypt failed: " + e.getMessage());
            return null;
        }
    }

    private static SecretKey getOrCreateIpkKey() throws GeneralSecurityException, java.io.IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // A KeyStore must be loaded before any look-up; for this store the parameter is null.
        keyStore.load(null);
        // An existing key is reused, so data encrypted earlier can still be decrypted with the
        // same alias.
        if (keyStore.containsAlias(IPK_KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(IPK_KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(IPK_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build());
        return generator.generateKey();
    }

    private static byte[] der(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        // Lengths below 0x80 take one byte; 0x80 to 0xFF take 0x81 plus one byte; larger ones take
        // 0x82 plus two bytes, high byte first. For example, 200 becomes 0x81 0xC8 and 300 becomes
        // 0x82 0x01 0x2C.
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length & 0xFF);
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Parts are joined in argument order with nothing between them.
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
