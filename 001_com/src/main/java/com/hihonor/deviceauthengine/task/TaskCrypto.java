package com.hihonor.deviceauthengine.task;

import com.hihonor.deviceauthengine.utils.CommonUtils;
import com.hihonor.deviceauthengine.utils.HashUtils;
import com.hihonor.deviceauthengine.utils.KeyDerivationUtils;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The tasks' key work: X25519 ephemeral keys (raw 32-byte public values), the PIN's base point
 * for the PIN-based key agreement, HKDF and AES-GCM for the messages that carry keys or
 * signatures.
 */
public final class TaskCrypto {
    /** X.509 prefix of a raw 32-byte X25519 public value. */
    private static final byte[] X25519_X509_PREFIX = CommonUtils.toBytesFromHex("302a300506032b656e032100");

    /** X.509 prefix of a raw 32-byte Ed25519 public key. */
    private static final byte[] ED25519_X509_PREFIX = CommonUtils.toBytesFromHex("302a300506032b6570032100");

    private static final int RAW_LEN = 32;

    private static final int NONCE_LEN = 12;

    private TaskCrypto() {
    }

    /**
     * Keys, key agreement and signatures of one curve come from one provider, so that the key
     * objects of one are accepted by the other.
     */
    public static Provider provider(String algorithm, String engine) throws GeneralSecurityException {
        for (Provider provider : Security.getProviders()) {
            if (provider.getService("KeyFactory", algorithm) != null
                    && provider.getService("KeyPairGenerator", algorithm) != null
                    && provider.getService(engine, algorithm) != null) {
                return provider;
            }
        }
        throw new GeneralSecurityException("no provider of " + algorithm);
    }

    static KeyPair newEphemeral() throws GeneralSecurityException {
        return KeyPairGenerator.getInstance("XDH", provider("XDH", "KeyAgreement")).generateKeyPair();
    }

    static byte[] rawPublic(KeyPair pair) {
        byte[] encoded = pair.getPublic().getEncoded();
        byte[] raw = new byte[RAW_LEN];
        System.arraycopy(encoded, encoded.length - RAW_LEN, raw, 0, RAW_LEN);
        return raw;
    }

    /**
     * X25519 of the own private key and a raw public value (a peer key or a base point).
     */
    static byte[] agree(PrivateKey privateKey, byte[] rawPublic) throws GeneralSecurityException {
        if (rawPublic == null || rawPublic.length != RAW_LEN) {
            throw new GeneralSecurityException("bad X25519 public value");
        }
        Provider provider = provider("XDH", "KeyAgreement");
        KeyAgreement agreement = KeyAgreement.getInstance("XDH", provider);
        agreement.init(privateKey);
        agreement.doPhase(KeyFactory.getInstance("XDH", provider).generatePublic(
                new X509EncodedKeySpec(CommonUtils.concatenateAll(X25519_X509_PREFIX, rawPublic))), true);
        return agreement.generateSecret();
    }

    /**
     * The base point of the PIN-based agreement: the hash of the PIN and both salts as a
     * u-coordinate, so that only an end that knows the PIN gets the same shared secret.
     */
    static byte[] pinBase(String pin, byte[] salt) {
        byte[] base = HashUtils.sha256(CommonUtils.concatenateAll(CommonUtils.stringToBytes(pin), salt));
        base[RAW_LEN - 1] &= 0x7f;
        return base;
    }

    /**
     * Checks an Ed25519 signature against a raw 32-byte public key.
     */
    static boolean verify(byte[] publicKey, byte[] data, byte[] signature) throws GeneralSecurityException {
        Provider provider = provider("Ed25519", "Signature");
        Signature verifier = Signature.getInstance("Ed25519", provider);
        verifier.initVerify(KeyFactory.getInstance("Ed25519", provider).generatePublic(
                new X509EncodedKeySpec(CommonUtils.concatenateAll(ED25519_X509_PREFIX, publicKey))));
        verifier.update(data);
        return verifier.verify(signature);
    }

    static byte[] derive(byte[] salt, byte[] secret, String info, int length) throws GeneralSecurityException {
        return KeyDerivationUtils.hkdf(salt, secret, CommonUtils.stringToBytes(info), length);
    }

    static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
        return KeyDerivationUtils.hmac(key, data);
    }

    static byte[] encrypt(byte[] key, byte[] plain) throws GeneralSecurityException {
        byte[] nonce = CommonUtils.getRandomBytes(NONCE_LEN);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return CommonUtils.concatenateAll(nonce, cipher.doFinal(plain));
    }

    static byte[] decrypt(byte[] key, byte[] sealed) throws GeneralSecurityException {
        if (sealed == null || sealed.length <= NONCE_LEN) {
            throw new GeneralSecurityException("bad sealed data");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, sealed, 0, NONCE_LEN));
        return cipher.doFinal(sealed, NONCE_LEN, sealed.length - NONCE_LEN);
    }
}
