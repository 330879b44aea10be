/*
 * Wraps native routines from the huks_hal library for X25519 and Ed25519 key pairs, shared
 * secrets, point hashing, key derivation, public-key recovery, signing and verification. A static
 * initializer loads the library when the class is first initialized. If loading fails, the error
 * is only logged, and later native calls would then throw UnsatisfiedLinkError. Each public method
 * rejects null or empty inputs before any native call. It turns a null or empty native result into
 * an empty array, or into null for generateKeyPair and false for verify. Callers therefore test
 * array results for length 0 rather than for null.
 */
package com.hihonor.securityengine.keymanager.cryption;

import androidx.annotation.Nullable;

import com.hihonor.securityengine.keymanager.entity.AsymKeyPair;
import com.hihonor.securityengine.keymanager.utils.HnLog;

/**
 * 底层已有算法能力
 *
 */
public class CryptoEngine {
    /**
     * Integer algorithm codes handed to the native layer; generateKeyPair and computeSharedSecret
     * accept only these two values.
     */
    public static final int ALGORITHM_ED25519 = 1;

    public static final int ALGORITHM_X25519 = 2;

    private static final String TAG = "CryptoEngine";

    private static CryptoEngine engine = null;

    static {
        try {
            // Done in the static block so the native methods are bound once, before any of them
            // can run.
            System.loadLibrary("huks_hal");
            HnLog.info(TAG, "load library success");
        } catch (UnsatisfiedLinkError e) {
            HnLog.error(TAG, "load huks_hal failed, " + e.getMessage());
        }
    }

    private CryptoEngine() {}

    /**
     * Any keyAlg other than 1 or 2 returns an empty array without logging; after that both keys
     * are checked, and an empty array signals every kind of failure.
     */
    public static byte[] computeSharedSecret(int keyAlg, byte[] priKeyArr, byte[] pubKeyArr) {
        if (keyAlg != ALGORITHM_ED25519 && keyAlg != ALGORITHM_X25519) {
            return new byte[0];
        }
        if (priKeyArr == null || priKeyArr.length == 0) {
            HnLog.error(TAG, "Private key is empty");
            return new byte[0];
        }
        if (pubKeyArr == null || pubKeyArr.length == 0) {
            HnLog.error(TAG, "Public key is empty");
            return new byte[0];
        }
        byte[] keyExchangedData = nativeComputeSharedSecret(keyAlg, priKeyArr, pubKeyArr);
        if (keyExchangedData == null || keyExchangedData.length == 0) {
            HnLog.error(TAG, "Generate shared key failed");
            return new byte[0];
        }
        return keyExchangedData;
    }

    /**
     * Returns null, not an empty object, on an unsupported algorithm or a native failure, so
     * callers must null-check.
     */
    @Nullable
    public static AsymKeyPair generateKeyPair(int algorithm) {
        HnLog.info(TAG, "generateKeyPair --start");
        if (algorithm != ALGORITHM_ED25519 && algorithm != ALGORITHM_X25519) {
            HnLog.error(TAG, "algorithm != ALGORITHM_ED25519 && algorithm != ALGORITHM_X25519");
            return null;
        }
        AsymKeyPair asymKeyPair = nativeGenerateKeyPair(algorithm);
        if (asymKeyPair == null) {
            HnLog.error(TAG, "Generate keyPair failed!");
            return null;
        }
        return asymKeyPair;
    }

    /**
     * Maps non-empty input bytes to a point through the native layer; returns an empty array on
     * empty input or failure.
     */
    public static byte[] hash2Point(byte[] randomArr) {
        if (randomArr == null || randomArr.length == 0) {
            HnLog.error(TAG, "empty randomBytes");
            return new byte[0];
        }
        byte[] point = nativeHash2Point(randomArr);
        if (point == null || point.length == 0) {
            HnLog.error(TAG, "Get point failed.");
            return new byte[0];
        }
        return point;
    }

    /**
     * 调用底层derive，推导出一个密钥
     * 传入协商密钥，label，salt。推导出一个派生密钥
     * 协商密钥范围：byte[]
     * label范围：byte[]
     * salt范围：byte[]
     */
    public static byte[] keyDerive(byte[] ikmArr, byte[] labelArr, byte[] saltArr) {
        // All three inputs must be non-empty; for example, an empty salt returns an empty array
        // before any native call.
        if (ikmArr == null || ikmArr.length == 0) {
            HnLog.error(TAG, "Input key is empty");
            return new byte[0];
        }
        if (labelArr == null || labelArr.length == 0) {
            HnLog.error(TAG, "Label is empty");
            return new byte[0];
        }
        if (saltArr == null || saltArr.length == 0) {
            HnLog.error(TAG, "Salt is empty");
            return new byte[0];
        }
        byte[] derivedKey = nativeKeyDerive(ikmArr, labelArr, saltArr);
        if (derivedKey == null || derivedKey.length == 0) {
            HnLog.error(TAG, "Derive key failed");
            return new byte[0];
        }
        return derivedKey;
    }

    /**
     * Returns an empty array on empty input or when the native call yields nothing.
     */
    public static byte[] publicFromPrivate(byte[] privateKeyArr) {
        if (privateKeyArr == null || privateKeyArr.length == 0) {
            HnLog.error(TAG, "empty privateKey");
            return new byte[0];
        }
        byte[] publicKey = nativePublicFromPrivate(privateKeyArr);
        if (publicKey == null || publicKey.length == 0) {
            HnLog.error(TAG, "Get public key failed.");
            return new byte[0];
        }
        return publicKey;
    }

    /**
     * Source data is checked before the key, so with both empty only the source-data error is
     * logged.
     */
    public static byte[] sign(byte[] srcData, byte[] privateKey) {
        if (srcData == null || srcData.length == 0) {
            HnLog.error(TAG, "Source data is empty");
            return new byte[0];
        }
        if (privateKey == null || privateKey.length == 0) {
            HnLog.error(TAG, "Private Key is empty");
            return new byte[0];
        }
        byte[] signatureValue = nativeSign(srcData, privateKey);
        if (signatureValue == null || signatureValue.length == 0) {
            HnLog.error(TAG, "Sign failed");
            return new byte[0];
        }
        return signatureValue;
    }

    /**
     * Returns false for empty inputs and for a signature that fails to verify alike; a failed
     * check is logged at info level, empty inputs at error level.
     */
    public static boolean verify(byte[] srcData, byte[] signatureValue, byte[] publicKey) {
        if (srcData == null || srcData.length == 0) {
            HnLog.error(TAG, "Source data is empty");
            return false;
        }
        if (signatureValue == null || signatureValue.length == 0) {
            HnLog.error(TAG, "Signature is empty");
            return false;
        }
        if (publicKey == null || publicKey.length == 0) {
            HnLog.error(TAG, "Public key is empty");
            return false;
        }
        boolean verifyResult = nativeVerify(srcData, signatureValue, publicKey);
        if (!verifyResult) {
            HnLog.info(TAG, "Verify failed");
            return false;
        }
        return true;
    }

    /**
     * native call
     */
    private static native byte[] nativeComputeSharedSecret(int keyAlg, byte[] priKeyArr, byte[] pubKeyArr);

    private static native AsymKeyPair nativeGenerateKeyPair(int algType);

    private static native byte[] nativeHash2Point(byte[] randomBytes);

    private static native byte[] nativeKeyDerive(byte[] ikmArr, byte[] labelArr, byte[] saltArr);

    private static native byte[] nativePublicFromPrivate(byte[] privateKeyArr);

    private static native byte[] nativeSign(byte[] srcData, byte[] privateKey);

    private static native boolean nativeVerify(byte[] srcData, byte[] signatureValue, byte[] publicKey);
}
