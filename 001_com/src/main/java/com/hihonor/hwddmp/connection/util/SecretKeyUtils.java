package com.hihonor.hwddmp.connection.util;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

/**
 * X25519 key agreement on raw 32-byte keys, as exchanged with a peer.
 */
public final class SecretKeyUtils {
    private static final String TAG = "SecretKeyUtils";

    private static final int KEY_LEN = 32;

    /** DER prefix of an X.509 SubjectPublicKeyInfo holding a raw X25519 public key. */
    private static final byte[] PUBLIC_PREFIX = {
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00
    };

    /** DER prefix of a PKCS#8 PrivateKeyInfo holding a raw X25519 private key. */
    private static final byte[] PRIVATE_PREFIX = {
        0x30, 0x2e, 0x02, 0x01, 0x00, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x04, 0x22, 0x04, 0x20
    };

    private SecretKeyUtils() {
    }

    /**
     * A key pair as raw bytes.
     */
    public static class KeyPairInfo {
        private final byte[] privateKeyBytes;

        private final byte[] publicKeyBytes;

        KeyPairInfo(byte[] privateKeyBytes, byte[] publicKeyBytes) {
            this.privateKeyBytes = privateKeyBytes;
            this.publicKeyBytes = publicKeyBytes;
        }

        public byte[] getPrivateKeyBytes() {
            return privateKeyBytes.clone();
        }

        public byte[] getPublicKeyBytes() {
            return publicKeyBytes.clone();
        }
    }

    public static KeyPairInfo generateX25519KeyPair() throws IOException {
        try {
            KeyPair pair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
            byte[] pub = pair.getPublic().getEncoded();
            byte[] pri = pair.getPrivate().getEncoded();
            return new KeyPairInfo(Arrays.copyOfRange(pri, pri.length - KEY_LEN, pri.length),
                Arrays.copyOfRange(pub, pub.length - KEY_LEN, pub.length));
        } catch (GeneralSecurityException e) {
            throw new IOException("X25519 key pair: " + e.getMessage(), e);
        }
    }

    /**
     * @return the shared secret of the peer's public key and the own private key, or an empty
     *     array if a key is not a valid raw X25519 key
     */
    public static byte[] getX25519SharedKey(byte[] peerPublicKey, byte[] privateKey) {
        if (peerPublicKey == null || privateKey == null
            || peerPublicKey.length != KEY_LEN || privateKey.length != KEY_LEN) {
            Utils.loge(TAG, "getX25519SharedKey: invalid key length");
            return new byte[0];
        }
        try {
            KeyFactory factory = KeyFactory.getInstance("X25519");
            PublicKey pub = factory.generatePublic(new X509EncodedKeySpec(concat(PUBLIC_PREFIX, peerPublicKey)));
            PrivateKey pri = factory.generatePrivate(new PKCS8EncodedKeySpec(concat(PRIVATE_PREFIX, privateKey)));
            KeyAgreement agreement = KeyAgreement.getInstance("X25519");
            agreement.init(pri);
            agreement.doPhase(pub, true);
            return agreement.generateSecret();
        } catch (GeneralSecurityException | IllegalStateException e) {
            Utils.loge(TAG, "getX25519SharedKey: " + e.getMessage());
            return new byte[0];
        }
    }

    private static byte[] concat(byte[] prefix, byte[] key) {
        byte[] out = Arrays.copyOf(prefix, prefix.length + key.length);
        System.arraycopy(key, 0, out, prefix.length, key.length);
        return out;
    }
}
