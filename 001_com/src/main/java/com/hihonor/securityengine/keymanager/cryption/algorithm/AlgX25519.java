/*
 * Adapts X25519 operations from Bundle input to AssetResult output through CryptoEngine: key pair
 * generation, hashing bytes to a point, key agreement and public-key recovery. Each method checks
 * the bundle and its byte arrays, then calls one CryptoEngine method. A non-empty result yields
 * code 0, count 1 and a one-element list, or two elements for the key pair. Each byte array is
 * turned into an ISO-8859-1 string so that every byte maps to exactly one char. All failures
 * return the shared ErrorCode.ERROR_ASSET_RESULT.
 */
package com.hihonor.securityengine.keymanager.cryption.algorithm;

import android.os.Bundle;

import com.hihonor.securityengine.keymanager.constants.CryptoParams;
import com.hihonor.securityengine.keymanager.constants.ErrorCode;
import com.hihonor.securityengine.keymanager.cryption.CryptoEngine;
import com.hihonor.securityengine.keymanager.entity.AssetResult;
import com.hihonor.securityengine.keymanager.entity.AsymKeyPair;
import com.hihonor.securityengine.keymanager.utils.BundleUtils;
import com.hihonor.securityengine.keymanager.utils.HnLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * X25519算法
 *
 */
public class AlgX25519 {
    private static final String TAG = "AlgX25519";

    /**
     * Capacity for the list holding the public key, then the private key.
     */
    private static final int KEY_PAIR_LIST_SIZE = 2;

    private AlgX25519() {}

    /**
     * The list order is public key at index 0 and private key at index 1, the same as
     * AlgEd25519.generateKeyPair.
     */
    public static AssetResult generateKeyPair() {
        HnLog.info(TAG, "generateKeypair");
        AsymKeyPair keyPair = CryptoEngine.generateKeyPair(CryptoEngine.ALGORITHM_X25519);
        if (keyPair == null) {
            HnLog.error(TAG, "Generate keyPair failed!");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        byte[] pubKey = keyPair.getPublicKey();
        byte[] priKey = keyPair.getPrivateKey();
        List<String> keyPairList = new ArrayList<>(KEY_PAIR_LIST_SIZE);
        keyPairList.add(new String(pubKey, StandardCharsets.ISO_8859_1));
        keyPairList.add(new String(priKey, StandardCharsets.ISO_8859_1));
        return new AssetResult(ErrorCode.RESULT_CODE_SUCCESS, keyPairList, ErrorCode.RESULT_COUNT_SINGLE_VALUE);
    }

    public static AssetResult hash2Point(Bundle bundle) {
        HnLog.info(TAG, "hash2Point");
        if (bundle == null) {
            HnLog.error(TAG, "Empty parameters!");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        // Reads straight from the Bundle rather than through BundleUtils, as publicFromPrivate
        // also does.
        byte[] srcData = bundle.getByteArray(CryptoParams.KEY_SOURCE_DATA);
        if (srcData == null || srcData.length == 0) {
            HnLog.error(TAG, "empty randomBytes");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        // CryptoEngine.hash2Point returns an empty array, never null, on failure, so only the
        // length is tested.
        byte[] point = CryptoEngine.hash2Point(srcData);
        if (point.length == 0) {
            HnLog.error(TAG, "Get point failed.");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        List<String> pointList = new ArrayList<>();
        pointList.add(new String(point, StandardCharsets.ISO_8859_1));
        return new AssetResult(ErrorCode.RESULT_CODE_SUCCESS, pointList, ErrorCode.RESULT_COUNT_SINGLE_VALUE);
    }

    /**
     * Computes the shared secret from the caller's private key and the peer's public key; on
     * success returns the list [sharedSecret] with count 1.
     */
    public static AssetResult keyAgreement(Bundle bundle) {
        HnLog.info(TAG, "keyAgreement");
        if (bundle == null) {
            HnLog.error(TAG, "Empty parameters!");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        // Inputs come through BundleUtils; the private key is checked before the peer key.
        final byte[] privateKeyArr = BundleUtils.getByteArray(bundle, CryptoParams.KEY_PRIVATE_KEY);
        if (privateKeyArr == null || privateKeyArr.length == 0) {
            HnLog.error(TAG, "Private key is empty");
            return ErrorCode.ERROR_ASSET_RESULT;
        }

        // The peer's key is read under CryptoParams.KEY_PUBLIC_KEY.
        final byte[] peerPublicKey = BundleUtils.getByteArray(bundle, CryptoParams.KEY_PUBLIC_KEY);
        if (peerPublicKey == null || peerPublicKey.length == 0) {
            HnLog.error(TAG, "Public key is empty");
            return ErrorCode.ERROR_ASSET_RESULT;
        }

        // Passes the fixed X25519 code 2, so CryptoEngine's algorithm check always passes and
        // failure can come only from the keys or the native call.
        byte[] sharedSecret =
            CryptoEngine.computeSharedSecret(CryptoEngine.ALGORITHM_X25519, privateKeyArr, peerPublicKey);
        if (sharedSecret.length == 0) {
            HnLog.error(TAG, "Generate shared key failed");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        List<String> sharedSecretList = new ArrayList<>();
        sharedSecretList.add(new String(sharedSecret, StandardCharsets.ISO_8859_1));
        return new AssetResult(ErrorCode.RESULT_CODE_SUCCESS, sharedSecretList,
            ErrorCode.RESULT_COUNT_SINGLE_VALUE);
    }

    /**
     * Derives the public key that matches a given private key; on success returns the list
     * [publicKey] with count 1.
     */
    public static AssetResult publicFromPrivate(Bundle bundle) {
        HnLog.info(TAG, "publicFromPrivate");
        if (bundle == null) {
            HnLog.error(TAG, "Empty parameters!");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        byte[] privateKeyArr = bundle.getByteArray(CryptoParams.KEY_PRIVATE_KEY);
        if (privateKeyArr == null || privateKeyArr.length == 0) {
            HnLog.error(TAG, "empty privateKey");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        // An empty array here covers both a native failure and a null native result, since
        // CryptoEngine maps both to length 0.
        byte[] publicKey = CryptoEngine.publicFromPrivate(privateKeyArr);
        if (publicKey.length == 0) {
            HnLog.error(TAG, "Get public key failed.");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        List<String> publicKeyList = new ArrayList<>();
        publicKeyList.add(new String(publicKey, StandardCharsets.ISO_8859_1));
        return new AssetResult(ErrorCode.RESULT_CODE_SUCCESS, publicKeyList, ErrorCode.RESULT_COUNT_SINGLE_VALUE);
    }
}
