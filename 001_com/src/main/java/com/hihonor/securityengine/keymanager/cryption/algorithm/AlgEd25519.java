/*
 * Adapts Ed25519 key generation, signing and verification from Bundle input to AssetResult output,
 * leaving the cryptography to CryptoEngine. Byte arrays are returned as ISO-8859-1 strings, which
 * map each byte to one char in 0..255, so getBytes(ISO_8859_1) recovers them exactly. Every
 * failure, from a null bundle to a native error, returns the shared ErrorCode.ERROR_ASSET_RESULT.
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
import java.util.Collections;
import java.util.List;

/**
 * Ed25519算法
 *
 */
public class AlgEd25519 {
    private static final String TAG = "AlgEd25519";

    /**
     * Capacity for the two-element list, with the public key first and the private key second.
     */
    private static final int KEY_PAIR_LIST_SIZE = 2;

    private AlgEd25519() {}

    /**
     * On success returns code 0, the list [publicKey, privateKey] and count 1.
     */
    public static AssetResult generateKeyPair() {
        HnLog.info(TAG, "generateKeypair");
        AsymKeyPair keyPair = CryptoEngine.generateKeyPair(CryptoEngine.ALGORITHM_ED25519);

        if (keyPair == null) {
            HnLog.error(TAG, "Generate keyPair failed!");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        List<String> keyPairList = new ArrayList<>(KEY_PAIR_LIST_SIZE);
        // ISO-8859-1 keeps every byte value: byte 0xE9 becomes char U+00E9 and converts back to
        // 0xE9, which decoding as UTF-8 would not guarantee.
        keyPairList.add(new String(keyPair.getPublicKey(), StandardCharsets.ISO_8859_1));
        keyPairList.add(new String(keyPair.getPrivateKey(), StandardCharsets.ISO_8859_1));
        return new AssetResult(ErrorCode.RESULT_CODE_SUCCESS, keyPairList, ErrorCode.RESULT_COUNT_SINGLE_VALUE);
    }

    public static AssetResult sign(Bundle bundle) {
        HnLog.info(TAG, "sign");
        if (bundle == null) {
            HnLog.error(TAG, "Empty parameters!");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        // Inputs are read through BundleUtils and checked here before CryptoEngine checks them
        // again; source data is checked first, then the private key.
        final byte[] srcData = BundleUtils.getByteArray(bundle, CryptoParams.KEY_SOURCE_DATA);
        if (srcData == null || srcData.length == 0) {
            HnLog.error(TAG, "Source data is empty");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        final byte[] priKeyArr = BundleUtils.getByteArray(bundle, CryptoParams.KEY_PRIVATE_KEY);
        if (priKeyArr == null || priKeyArr.length == 0) {
            HnLog.error(TAG, "Private key is empty");
            return ErrorCode.ERROR_ASSET_RESULT;
        }

        // CryptoEngine.sign never returns null, only an empty array on failure, so a length check
        // is enough.
        byte[] signature = CryptoEngine.sign(srcData, priKeyArr);
        if (signature.length == 0) {
            HnLog.error(TAG, "Sign failed");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        List<String> signList = new ArrayList<>();
        signList.add(new String(signature, StandardCharsets.ISO_8859_1));
        return new AssetResult(ErrorCode.RESULT_CODE_SUCCESS, signList, ErrorCode.DEFAULT_RESULT_COUNT);
    }

    /**
     * Success is code 0 with an empty list and count 0, so the caller sees only the code.
     */
    public static AssetResult verify(Bundle bundle) {
        HnLog.info(TAG, "verify");
        if (bundle == null) {
            HnLog.error(TAG, "Empty parameters!");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        // Checked in order: source data, then signature, then public key; the first one missing
        // ends the call.
        final byte[] srcData = BundleUtils.getByteArray(bundle, CryptoParams.KEY_SOURCE_DATA);
        if (srcData == null || srcData.length == 0) {
            HnLog.error(TAG, "Source data is empty");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        final byte[] signatureValue = BundleUtils.getByteArray(bundle, CryptoParams.KEY_SIGNATURE);
        if (signatureValue == null || signatureValue.length == 0) {
            HnLog.error(TAG, "Signature is empty");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        final byte[] publicKey = BundleUtils.getByteArray(bundle, CryptoParams.KEY_PUBLIC_KEY);
        if (publicKey == null || publicKey.length == 0) {
            HnLog.error(TAG, "Public key is empty");
            return ErrorCode.ERROR_ASSET_RESULT;
        }

        boolean verifyresult = CryptoEngine.verify(srcData, signatureValue, publicKey);
        if (verifyresult) {
            HnLog.info(TAG, "verify success");
            return new AssetResult(ErrorCode.RESULT_CODE_SUCCESS, Collections.emptyList(),
                ErrorCode.DEFAULT_RESULT_COUNT);
        }
        // Reached when CryptoEngine.verify returns false, which covers a mismatched signature as
        // well as a native failure.
        return ErrorCode.ERROR_ASSET_RESULT;
    }
}
