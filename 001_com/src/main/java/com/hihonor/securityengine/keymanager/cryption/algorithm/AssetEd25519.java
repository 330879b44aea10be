/*
 * Serves per-package Ed25519 key operations: creating and importing keys, querying and deleting
 * them, signing, verifying, and agreeing a shared secret. Each public method reads its inputs from
 * the caller's Bundle. It builds or looks up a KeyData row through the process-wide
 * KeyDataController held by KeyStoreClientManager, and answers with an AssetResult. Any failure
 * returns the shared ErrorCode.ERROR_ASSET_RESULT. Secret bytes go through encrypt before store
 * and through decrypt after find, and sign and keyAgreement zero the plain copies after use.
 */
package com.hihonor.securityengine.keymanager.cryption.algorithm;

import android.os.Bundle;

import com.hihonor.securityengine.keymanager.constants.CryptoParams;
import com.hihonor.securityengine.keymanager.constants.ErrorCode;
import com.hihonor.securityengine.keymanager.cryption.CryptoEngine;
import com.hihonor.securityengine.keymanager.cryption.androidkeystore.KeyStoreHelper;
import com.hihonor.securityengine.keymanager.database.KeyData;
import com.hihonor.securityengine.keymanager.database.KeyDataController;
import com.hihonor.securityengine.keymanager.entity.AssetResult;
import com.hihonor.securityengine.keymanager.entity.AsymKeyPair;
import com.hihonor.securityengine.keymanager.service.KeyStoreClientManager;
import com.hihonor.securityengine.keymanager.utils.BundleUtils;
import com.hihonor.securityengine.keymanager.utils.HnLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Ed25519 keys stored in the caller package's own table. Secret parts (the private key of a key
 * pair, a pre-shared key) are stored encrypted with the package's keystore key; the AAD is made
 * of the owner, the algorithm and the key size, as KeyStoreClient.keyDerive expects.
 */
public class AssetEd25519 {
    private static final String TAG = "AssetEd25519";

    /**
     * Algorithm id stored with the key (HnAssetManager.KM_ALGORITHM_ED25519).
     */
    private static final int KEY_ALG_ED25519 = 4;

    /**
     * Written as the key size of every row this class builds, and fed with the algorithm id into
     * the AAD that encrypt uses.
     */
    private static final int KEY_SIZE_BITS = 256;

    private AssetEd25519() {}

    /**
     * Needs a non-empty alias in the bundle. Only the encrypted private key and the plain public
     * key are stored, and only the public key is returned. A failed encryption shows up as a
     * zero-length array and stops the method before anything is stored.
     */
    public static AssetResult generateKeyPair(String pkgName, Bundle bundle) {
        String alias = bundle.getString(CryptoParams.KEY_ALIAS);
        if (alias == null || alias.isEmpty()) {
            HnLog.error(TAG, "Alias is empty");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        AsymKeyPair keyPair = CryptoEngine.generateKeyPair(CryptoEngine.ALGORITHM_ED25519);
        if (keyPair == null) {
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        KeyData keyData = buildKeyData(pkgName, bundle, alias, CryptoParams.KEY_TYPE_KEY_PAIR);
        byte[] encrypted = encrypt(keyPair.getPrivateKey(), pkgName);
        if (encrypted.length == 0) {
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        keyData.setPrivateKey(encrypted);
        keyData.setPublicKey(keyPair.getPublicKey());
        // store returns false both when no controller has been set and when the insert is
        // rejected, so either case ends here.
        if (!store(keyData, pkgName)) {
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        return single(keyPair.getPublicKey());
    }

    /**
     * Imports key material the caller supplies. A bundle without a key type is treated as
     * KEY_TYPE_PUBLIC_KEY. The row's metadata is built first, and each case then fills only the
     * columns its type uses.
     */
    public static AssetResult insert(String pkgName, Bundle bundle) {
        String alias = bundle.getString(CryptoParams.KEY_ALIAS);
        if (alias == null || alias.isEmpty()) {
            HnLog.error(TAG, "Alias is empty");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        int keyType = bundle.getInt(CryptoParams.KEY_KEY_TYPE, CryptoParams.KEY_TYPE_PUBLIC_KEY);
        byte[] publicKey = BundleUtils.getByteArray(bundle, CryptoParams.KEY_PUBLIC_KEY);
        byte[] privateKey = BundleUtils.getByteArray(bundle, CryptoParams.KEY_PRIVATE_KEY);
        KeyData keyData = buildKeyData(pkgName, bundle, alias, keyType);
        switch (keyType) {
            case CryptoParams.KEY_TYPE_PUBLIC_KEY:
                if (isEmpty(publicKey)) {
                    HnLog.error(TAG, "Public key is empty");
                    return ErrorCode.ERROR_ASSET_RESULT;
                }
                keyData.setPublicKey(publicKey);
                break;
            case CryptoParams.KEY_TYPE_KEY_PAIR:
                if (isEmpty(publicKey) || isEmpty(privateKey)) {
                    HnLog.error(TAG, "Key pair is incomplete");
                    return ErrorCode.ERROR_ASSET_RESULT;
                }
                keyData.setPublicKey(publicKey);
                byte[] encryptedKey = encrypt(privateKey, pkgName);
                if (isEmpty(encryptedKey)) {
                    return ErrorCode.ERROR_ASSET_RESULT;
                }
                keyData.setPrivateKey(encryptedKey);
                break;
            // The pre-shared key may arrive in either field. A non-empty private key field wins,
            // so if a bundle carries both, only the private key bytes are kept.
            case CryptoParams.KEY_TYPE_PSK:
                // a pre-shared key is kept, encrypted, in the public key column (see keyDerive)
                byte[] psk = isEmpty(privateKey) ? publicKey : privateKey;
                if (isEmpty(psk)) {
                    HnLog.error(TAG, "Pre-shared key is empty");
                    return ErrorCode.ERROR_ASSET_RESULT;
                }
                byte[] encryptedPsk = encrypt(psk, pkgName);
                if (isEmpty(encryptedPsk)) {
                    return ErrorCode.ERROR_ASSET_RESULT;
                }
                keyData.setPublicKey(encryptedPsk);
                break;
            // An unknown type is rejected before anything is stored.
            default:
                HnLog.error(TAG, "Unknown key type " + keyType);
                return ErrorCode.ERROR_ASSET_RESULT;
        }
        if (!store(keyData, pkgName)) {
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        // An import returns no values, only the default count.
        return new AssetResult(ErrorCode.RESULT_CODE_SUCCESS, Collections.emptyList(), ErrorCode.DEFAULT_RESULT_COUNT);
    }

    /**
     * Removes the alias's rows from the caller's table and reports how many were deleted. Deleting
     * zero rows counts as a failure, so an alias that does not exist is reported as an error.
     */
    public static AssetResult delete(String pkgName, Bundle bundle) {
        KeyDataController controller = KeyStoreClientManager.getInstance().getKeyStoreDataHelper();
        String alias = bundle.getString(CryptoParams.KEY_ALIAS);
        if (controller == null || alias == null) {
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        int deleted = controller.deleteByKeyAlias(alias, pkgName);
        if (deleted <= 0) {
            HnLog.error(TAG, "Nothing deleted for alias " + alias);
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        return new AssetResult(ErrorCode.RESULT_CODE_SUCCESS, Collections.emptyList(), deleted);
    }

    /**
     * Each key found adds its attribute, and with QUERY_TYPE_WITH_PUBLIC_KEY also its public key,
     * to the result list. Secret parts are never returned.
     */
    public static AssetResult getKeyAndAttr(String pkgName, Bundle bundle) {
        KeyDataController controller = KeyStoreClientManager.getInstance().getKeyStoreDataHelper();
        if (controller == null) {
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        String alias = bundle.getString(CryptoParams.KEY_ALIAS);
        // With an alias, only that alias is looked up. Without one, the other bundle fields are
        // matched through queryByUnionFields.
        List<KeyData> keys = alias != null ? controller.queryByKeyAlias(alias, pkgName)
                : controller.queryByUnionFields(bundle, pkgName);
        if (keys == null || keys.isEmpty()) {
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        // A bundle without a query type gets public keys as well.
        boolean withPublicKey = bundle.getInt(CryptoParams.KEY_QUERY_TYPE, CryptoParams.QUERY_TYPE_WITH_PUBLIC_KEY)
                == CryptoParams.QUERY_TYPE_WITH_PUBLIC_KEY;
        List<String> result = new ArrayList<>();
        for (KeyData key : keys) {
            // A null attribute becomes "", so each key always adds the same number of strings: two
            // with public keys, one without. For example, 3 keys with public keys give 6 strings
            // and a count of 3.
            result.add(key.getKeyAttribute() == null ? "" : key.getKeyAttribute());
            if (withPublicKey) {
                // A PSK row keeps its encrypted secret in the public key column, so "" goes in its
                // place, which keeps the attribute/key pairing intact.
                result.add(key.getKeyType() == CryptoParams.KEY_TYPE_PSK ? "" : key.getStringPublicKey());
            }
        }
        return new AssetResult(ErrorCode.RESULT_CODE_SUCCESS, result, keys.size());
    }

    /**
     * find must return exactly one row, and it must be a key pair. The private key is decrypted
     * with the AAD rebuilt from that row, used for a single signature, then zeroed.
     */
    public static AssetResult sign(String pkgName, Bundle bundle) {
        byte[] srcData = BundleUtils.getByteArray(bundle, CryptoParams.KEY_SOURCE_DATA);
        KeyData keyData = find(pkgName, bundle.getString(CryptoParams.KEY_ALIAS));
        if (keyData == null || keyData.getKeyType() != CryptoParams.KEY_TYPE_KEY_PAIR) {
            HnLog.error(TAG, "No key pair to sign with");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        byte[] privateKey = decrypt(keyData, keyData.getPrivateKey(), pkgName);
        byte[] signature = CryptoEngine.sign(srcData, privateKey);
        // The plain private key is zeroed before the result is checked, so it is cleared on the
        // failure path as well.
        Arrays.fill(privateKey, (byte) 0);
        if (signature.length == 0) {
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        return single(signature);
    }

    /**
     * Public-key rows and key-pair rows can both verify, since both keep a plain public key. PSK
     * rows are refused because their public key column holds an encrypted secret.
     */
    public static AssetResult verify(String pkgName, Bundle bundle) {
        KeyData keyData = find(pkgName, bundle.getString(CryptoParams.KEY_ALIAS));
        if (keyData == null || keyData.getKeyType() == CryptoParams.KEY_TYPE_PSK) {
            HnLog.error(TAG, "No public key to verify with");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        boolean valid = CryptoEngine.verify(BundleUtils.getByteArray(bundle, CryptoParams.KEY_SOURCE_DATA),
                BundleUtils.getByteArray(bundle, CryptoParams.KEY_SIGNATURE), keyData.getPublicKey());
        // A bad signature is reported with the same generic error as a missing key.
        if (!valid) {
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        return new AssetResult(ErrorCode.RESULT_CODE_SUCCESS, Collections.emptyList(), ErrorCode.DEFAULT_RESULT_COUNT);
    }

    /**
     * Agrees a secret between the stored key pair (alias) and the peer's public key, and stores it
     * as a pre-shared key under the target alias, from where keyDerive can use it.
     */
    public static AssetResult keyAgreement(String pkgName, Bundle bundle) {
        String targetAlias = bundle.getString(CryptoParams.KEY_TARGET_ALIAS);
        byte[] peerPublicKey = BundleUtils.getByteArray(bundle, CryptoParams.KEY_PUBLIC_KEY);
        KeyData keyData = find(pkgName, bundle.getString(CryptoParams.KEY_ALIAS));
        // The target alias is required up front, because the agreed secret is stored under it.
        if (keyData == null || keyData.getKeyType() != CryptoParams.KEY_TYPE_KEY_PAIR || targetAlias == null) {
            HnLog.error(TAG, "keyAgreement: no key pair or target alias");
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        byte[] privateKey = decrypt(keyData, keyData.getPrivateKey(), pkgName);
        byte[] secret = CryptoEngine.computeSharedSecret(CryptoEngine.ALGORITHM_ED25519, privateKey, peerPublicKey);
        // The private key is zeroed as soon as the secret is computed, whether or not that
        // succeeded.
        Arrays.fill(privateKey, (byte) 0);
        if (secret.length == 0) {
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        // The new PSK row takes its metadata from the same bundle, but uses the target alias in
        // place of the source alias.
        KeyData psk = buildKeyData(pkgName, bundle, targetAlias, CryptoParams.KEY_TYPE_PSK);
        byte[] encryptedSecret = encrypt(secret, pkgName);
        // The plain secret is cleared right after encryption, before the encryption result is
        // checked.
        Arrays.fill(secret, (byte) 0);
        if (isEmpty(encryptedSecret)) {
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        // As with a PSK in insert, the encrypted secret goes in the public key column, so
        // getKeyAndAttr and verify treat this row as a PSK.
        psk.setPublicKey(encryptedSecret);
        if (!store(psk, pkgName)) {
            return ErrorCode.ERROR_ASSET_RESULT;
        }
        return new AssetResult(ErrorCode.RESULT_CODE_SUCCESS, Collections.emptyList(), ErrorCode.DEFAULT_RESULT_COUNT);
    }

    /**
     * Algorithm and size are always this class's constants, and the caller package is both owner
     * and data creator. A digest or purpose missing from the bundle is read as 0. Callers set the
     * key columns afterwards.
     */
    private static KeyData buildKeyData(String pkgName, Bundle bundle, String alias, int keyType) {
        return new KeyData.Builder(alias)
                .setKeyType(keyType)
                .setKeyAttribute(bundle.getString(CryptoParams.KEY_KEY_ATTR))
                .setOwnerPkgName(pkgName)
                .setOwnerPubKey(BundleUtils.getByteArray(bundle, CryptoParams.KEY_DATA_OWNER_PUBLIC_KEY))
                .setServiceType(bundle.getString(CryptoParams.KEY_SERVICE_TYPE))
                .setAuthId(bundle.getString(CryptoParams.KEY_AUTH_ID))
                .setExtInfo(bundle.getString(CryptoParams.KEY_EXT_INFO))
                .setKeyAlg(KEY_ALG_ED25519)
                .setKeySize(KEY_SIZE_BITS)
                .setKeyDigest(bundle.getInt(CryptoParams.KEY_DIGEST_ALGO))
                .setKeyPurpose(bundle.getInt(CryptoParams.KEY_PURPOSE))
                .setAlgExtInfo(bundle.getString(CryptoParams.KEY_ALGO_EXT_INFO))
                .setDataCreator(pkgName)
                .build();
    }

    /**
     * Returns null unless exactly one row matches, so a missing alias, no row and duplicate rows
     * all fail in the same way.
     */
    private static KeyData find(String pkgName, String alias) {
        KeyDataController controller = KeyStoreClientManager.getInstance().getKeyStoreDataHelper();
        if (controller == null || alias == null) {
            return null;
        }
        List<KeyData> keys = controller.queryByKeyAlias(alias, pkgName);
        return keys == null || keys.size() != 1 ? null : keys.get(0);
    }

    /**
     * A row counts as stored only when insert returns neither INSERT_FAIL nor 0.
     */
    private static boolean store(KeyData keyData, String pkgName) {
        KeyDataController controller = KeyStoreClientManager.getInstance().getKeyStoreDataHelper();
        if (controller == null) {
            HnLog.error(TAG, "Database helper invalid");
            return false;
        }
        int result = controller.insert(keyData, pkgName);
        return result != KeyDataController.INSERT_FAIL && result != 0;
    }

    /**
     * The AAD is built from the caller package, the Ed25519 id and 256 bits. These are the values
     * buildKeyData writes into the row, so decrypt can rebuild the same AAD from the stored row.
     */
    private static byte[] encrypt(byte[] plain, String pkgName) {
        return KeyStoreHelper.encrypt(plain, pkgName,
                KeyStoreHelper.generateAad(pkgName, KEY_ALG_ED25519, KEY_SIZE_BITS));
    }

    /**
     * The AAD is rebuilt from the row's own owner, algorithm and size. A null or empty cipher
     * gives an empty array, so callers can zero the result without a null check.
     */
    private static byte[] decrypt(KeyData keyData, byte[] cipher, String pkgName) {
        if (cipher == null || cipher.length == 0) {
            return new byte[0];
        }
        return KeyStoreHelper.decrypt(cipher, pkgName,
                KeyStoreHelper.generateAad(keyData.getOwnerPkgName(), keyData.getKeyAlg(), keyData.getKeySize()));
    }

    private static boolean isEmpty(byte[] data) {
        return data == null || data.length == 0;
    }

    /**
     * ISO-8859-1 maps each byte value 0 to 255 to exactly one char, so a 32-byte key becomes a
     * 32-char string from which the receiver can get the same bytes back.
     */
    private static AssetResult single(byte[] value) {
        List<String> list = new ArrayList<>();
        list.add(new String(value, StandardCharsets.ISO_8859_1));
        return new AssetResult(ErrorCode.RESULT_CODE_SUCCESS, list, ErrorCode.RESULT_COUNT_SINGLE_VALUE);
    }
}
