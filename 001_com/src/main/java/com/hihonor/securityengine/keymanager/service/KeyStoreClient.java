/*
 * Serves one client package's key operations: each request arrives as a Bundle at the inner binder
 * object, which checks it, picks a path from its "algorithm" string and hands off to the X25519,
 * Ed25519 or AssetEd25519 code. Operations on AssetEd25519 first run a one-time setup that creates
 * the package's database table and its keystore key, guarded by a lock and a flag kept in the
 * binder object. Every rejected request returns ErrorCode.ERROR_ASSET_RESULT instead of throwing.
 * The outer object keeps the package name and binder token used by all calls, and finish detaches
 * it from that token.
 */
package com.hihonor.securityengine.keymanager.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hihonor.securityengine.keymanager.constants.ErrorCode;
import com.hihonor.securityengine.keymanager.cryption.CryptoEngine;
import com.hihonor.securityengine.keymanager.cryption.algorithm.AlgEd25519;
import com.hihonor.securityengine.keymanager.cryption.algorithm.AlgX25519;
import com.hihonor.securityengine.keymanager.cryption.algorithm.AssetEd25519;
import com.hihonor.securityengine.keymanager.cryption.androidkeystore.KeyStoreHelper;
import com.hihonor.securityengine.keymanager.database.KeyData;
import com.hihonor.securityengine.keymanager.database.KeyDataController;
import com.hihonor.securityengine.keymanager.entity.AssetResult;
import com.hihonor.securityengine.keymanager.utils.BundleUtils;
import com.hihonor.securityengine.keymanager.utils.ErrorMessagePrinter;
import com.hihonor.securityengine.keymanager.utils.HnLog;
import com.hihonor.securityengine.keymanager.utils.ValidateArgsUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import unnamed.ExceptionFormatter;

public class KeyStoreClient {
    private static final String TAG = "Client";
    /**
     * The only derivation algorithm keyDerive accepts, and also the value used when the bundle has
     * no "deriveAlg" entry.
     */
    private static final String DEFAULT_DERIVE_ALGORITHM = "HN_DERIVE_KEY_ALGO_HKDF";
    /**
     * Label used by keyDerive when the bundle has no "deriveLabel" entry.
     */
    private static final String DEFAULT_DERIVE_LABEL = "hichain_tmp_auth_enc_key";
    /**
     * Flags argument passed to unlinkToDeath.
     */
    private static final int DEFAULT_DEATH_FLAG = 0;
    /**
     * Fill value used to wipe the decrypted key bytes after derivation.
     */
    private static final byte EMPTY_BYTE = 0;
    /**
     * Created once in the constructor; getBinder returns this same instance every time.
     */
    private final KeyStoreClientBinder mClientBinder;
    private final String mPackageName;
    private final IBinder mToken;

    public KeyStoreClient(@NonNull final IBinder token, final String packageName) {
        this.mClientBinder = new KeyStoreClientBinder();
        HnLog.info(TAG, "Generate a new client");
        this.mPackageName = packageName;
        this.mToken = token;
    }

    /**
     * Creates the package's table, then generates its keystore key. If the database helper is
     * missing, both steps are skipped and only an error is logged. It is only called from the
     * binder, under its lock.
     */
    private void initDbAndKeyStore(String packageName) {
        HnLog.info(TAG, "initDbAndKeyStore KeyStoreClientManager start");
        KeyDataController keyDataController = KeyStoreClientManager.getInstance().getKeyStoreDataHelper();
        if (keyDataController == null) {
            HnLog.error(TAG, "Database helper invalid, init failed!");
            return;
        }
        keyDataController.createTable(packageName);
        KeyStoreHelper.generateKey(packageName);
    }

    /**
     * The unlink runs only if this object is an IBinder.DeathRecipient. unlinkToDeath throws
     * NoSuchElementException when the recipient was never linked or is already unlinked, and that
     * case is logged as an already closed client.
     */
    public void finish() {
        HnLog.info(TAG, "Remove algorithms of this client");
        try {
            if (this instanceof IBinder.DeathRecipient) {
                mToken.unlinkToDeath((IBinder.DeathRecipient) (this), DEFAULT_DEATH_FLAG);
            } else {
                HnLog.info(TAG, "Client is already closed, this is not IBinder.DeathRecipient");
            }
        } catch (NoSuchElementException ex) {
            HnLog.info(TAG, "Client is already closed");
        }
    }

    public KeyStoreClientBinder getBinder() {
        return this.mClientBinder;
    }

    /**
     * Inner class, so each method reaches the outer client's package name and initDbAndKeyStore.
     * mIsInit records whether the one-time setup was attempted, and it is only read or written
     * while holding mLock.
     */
    public class KeyStoreClientBinder {
        private boolean mIsInit;
        private final Object mLock;

        public KeyStoreClientBinder() {
            this.mIsInit = false;
            this.mLock = new Object();
        }

        /**
         * Shared entry check for delete, insert and getKeyAndAttr. It returns false for a null
         * bundle or for any algorithm other than exactly "AssetEd25519", and runs the one-time
         * setup before returning true.
         */
        private boolean initForAssetEd25519(Bundle bundle) {
            if (bundle == null) {
                ErrorMessagePrinter.emptyParameters(TAG);
                return false;
            }
            if (!"AssetEd25519".equals(bundle.getString("algorithm"))) {
                HnLog.info(TAG, "Wrong algorithm!");
                return false;
            }
            // Checking and setting the flag inside the lock keeps two concurrent first calls from
            // both running the setup. The flag is set even when initDbAndKeyStore returned early,
            // so a failed setup is not retried on this binder.
            synchronized (this.mLock) {
                if (!this.mIsInit) {
                    KeyStoreClient.this.initDbAndKeyStore(KeyStoreClient.this.mPackageName);
                    this.mIsInit = true;
                }
                return true;
            }
        }

        /**
         * Only AssetEd25519 keys can be deleted. Any other algorithm value is rejected by
         * initForAssetEd25519.
         */
        public AssetResult delete(Bundle bundle) throws RemoteException {
            HnLog.info(TAG, "delete");
            if (!this.initForAssetEd25519(bundle)) {
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            return AssetEd25519.delete(KeyStoreClient.this.mPackageName, bundle);
        }

        public AssetResult generateKeyPair(Bundle bundle) throws RemoteException {
            HnLog.info(TAG, "generateKeyPair");
            if (bundle == null) {
                ErrorMessagePrinter.emptyParameters(TAG);
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            // The null check must come before the switch, because a switch on a null String throws
            // NullPointerException.
            String algorithm = bundle.getString("algorithm");
            if (algorithm == null) {
                ErrorMessagePrinter.algorithmNotSupported(TAG);
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            // Logs the algorithm together with the full bundle contents.
            HnLog.info(TAG, ExceptionFormatter.concatToBuilder("generateKeyPair -- algorithm: ", algorithm, " -- bundle:")
                    .append(bundle.toString()).toString());
            switch (algorithm) {
                case "X25519":
                    return AlgX25519.generateKeyPair();
                case "Ed25519":
                    return AlgEd25519.generateKeyPair();
                case "AssetEd25519":
                    // Same one-time setup as initForAssetEd25519, written inline here because
                    // X25519 and Ed25519 go through this method without needing it.
                    synchronized (this.mLock) {
                        HnLog.info(TAG, "generateKeyPair -- ASSET synchronized: " + this.mIsInit);
                        if (!this.mIsInit) {
                            KeyStoreClient.this.initDbAndKeyStore(KeyStoreClient.this.mPackageName);
                            this.mIsInit = true;
                        }
                    }
                    HnLog.info(TAG, "AssetEd25519.generateKeyPair --start");
                    return AssetEd25519.generateKeyPair(KeyStoreClient.this.mPackageName, bundle);
                default:
                    ErrorMessagePrinter.algorithmNotSupported(TAG);
                    return ErrorCode.ERROR_ASSET_RESULT;
            }
        }

        public AssetResult getKeyAndAttr(Bundle bundle) throws RemoteException {
            HnLog.info(TAG, "getKeyAndAttr");
            if (!this.initForAssetEd25519(bundle)) {
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            return AssetEd25519.getKeyAndAttr(KeyStoreClient.this.mPackageName, bundle);
        }

        /**
         * Needs a non-empty "srcData" array and the algorithm "X25519". The data is checked before
         * the algorithm, so an empty srcData reports that error even when the algorithm is also
         * wrong.
         */
        public AssetResult hash2Point(Bundle bundle) throws RemoteException {
            HnLog.info(TAG, "hash2Point");
            if (bundle == null) {
                ErrorMessagePrinter.emptyParameters(TAG);
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            byte[] bytes = bundle.getByteArray("srcData");
            if (bytes == null || bytes.length == 0) {
                HnLog.error(TAG, "RandomBytes is empty");
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            if (!"X25519".equals(bundle.getString("algorithm"))) {
                ErrorMessagePrinter.algorithmNotSupported(TAG);
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            return AlgX25519.hash2Point(bundle);
        }

        public AssetResult insert(Bundle bundle) throws RemoteException {
            HnLog.info(TAG, "insert");
            if (!this.initForAssetEd25519(bundle)) {
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            return AssetEd25519.insert(KeyStoreClient.this.mPackageName, bundle);
        }

        /**
         * Accepts only X25519, which works on the bundle alone, and AssetEd25519, which runs the
         * setup and uses the package's stored keys. Ed25519 falls through to the
         * unsupported-algorithm result.
         */
        public AssetResult keyAgreement(Bundle bundle) throws RemoteException {
            if (bundle == null) {
                ErrorMessagePrinter.emptyParameters(TAG);
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            HnLog.info(TAG, "keyAgreement");
            String algorithm = bundle.getString("algorithm");
            if (algorithm == null) {
                ErrorMessagePrinter.algorithmNotSupported(TAG);
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            if (algorithm.equals("X25519")) {
                return AlgX25519.keyAgreement(bundle);
            }
            if (algorithm.equals("AssetEd25519")) {
                synchronized (this.mLock) {
                    if (!this.mIsInit) {
                        KeyStoreClient.this.initDbAndKeyStore(KeyStoreClient.this.mPackageName);
                        this.mIsInit = true;
                    }
                }
                return AssetEd25519.keyAgreement(KeyStoreClient.this.mPackageName, bundle);
            }
            ErrorMessagePrinter.algorithmNotSupported(TAG);
            return ErrorCode.ERROR_ASSET_RESULT;
        }

        /**
         * Looks up the alias in this package's records, checks the key type, decrypts the stored
         * key, derives new bytes through CryptoEngine.keyDerive, and returns them as a one-element
         * string list. It does not run the one-time setup and reads the database through
         * getAssetInfo.
         */
        public AssetResult keyDerive(Bundle bundle) throws RemoteException {
            HnLog.info(TAG, "keyDerive");
            if (bundle == null) {
                ErrorMessagePrinter.algorithmNotSupported(TAG);
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            String alias = bundle.getString("alias");
            if (ValidateArgsUtil.hasEmptyString(alias)) {
                HnLog.error(TAG, "Alias is empty");
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            // Bundle.getString with a default returns the default only when the key is absent or
            // maps to null, so any explicit other value is rejected.
            String deriveAlg = bundle.getString("deriveAlg", DEFAULT_DERIVE_ALGORITHM);
            if (!DEFAULT_DERIVE_ALGORITHM.equals(deriveAlg)) {
                HnLog.error(TAG, "Only support HN_DERIVE_KEY_ALGO_HKDF");
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            // A missing salt becomes an empty array, so derivation always gets a non-null salt.
            byte[] salt = BundleUtils.getByteArray(bundle, "deriveSalt");
            if (salt == null) {
                salt = new byte[0];
            }
            String deriveLabel = bundle.getString("deriveLabel", DEFAULT_DERIVE_LABEL);
            if (deriveLabel == null) {
                deriveLabel = "";
            }
            // The lookup is scoped to the calling package, so an alias owned by another package is
            // not found.
            KeyData keyData = getAssetInfo(alias, KeyStoreClient.this.mPackageName);
            if (keyData == null) {
                HnLog.error(TAG, "Can not get key for alias " + alias);
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            // only keys of type 2 may be used for derivation
            if (keyData.getKeyType() != 2) {
                HnLog.error(TAG, "This key can not be used in deriving key.");
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            // For this key type the public-key field holds the encrypted key. The AAD is built
            // from the record's owner, algorithm and size, and decryption needs the same values
            // that were used when the key was encrypted. An empty result is treated as a failed
            // decrypt.
            byte[] encryptKey = keyData.getPublicKey();
            String aad = KeyStoreHelper.generateAad(keyData.getOwnerPkgName(), keyData.getKeyAlg(), keyData.getKeySize());
            byte[] plainKey = KeyStoreHelper.decrypt(encryptKey, KeyStoreClient.this.mPackageName, aad);
            if (plainKey.length == 0) {
                HnLog.error(TAG, "Decrypt failed.");
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            byte[] rootKey =
                    CryptoEngine.keyDerive(plainKey, deriveLabel.getBytes(StandardCharsets.ISO_8859_1), salt);
            if (rootKey.length == 0) {
                HnLog.error(TAG, "Derive key failed");
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            ArrayList<String> result = new ArrayList<String>();
            result.add(new String(rootKey, StandardCharsets.ISO_8859_1));
            // Overwrites the decrypted key with zeros once the derived bytes have been copied into
            // the result string.
            Arrays.fill(plainKey, EMPTY_BYTE);
            return new AssetResult(0, result, 0);
        }

        /**
         * Needs a non-empty "privateKey" array and the algorithm "X25519". The key is checked
         * before the algorithm.
         */
        public AssetResult publicFromPrivate(Bundle bundle) throws RemoteException {
            HnLog.info(TAG, "publicFromPrivate");
            if (bundle == null) {
                ErrorMessagePrinter.emptyParameters(TAG);
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            byte[] bytes = bundle.getByteArray("privateKey");
            if (bytes == null || bytes.length == 0) {
                HnLog.error(TAG, "PrivateKey is empty");
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            if (!"X25519".equals(bundle.getString("algorithm"))) {
                ErrorMessagePrinter.algorithmNotSupported(TAG);
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            return AlgX25519.publicFromPrivate(bundle);
        }

        /**
         * X25519 is rejected outright. Ed25519 signs with what the bundle carries, while
         * AssetEd25519 runs the setup first and signs with the package's stored key.
         */
        public AssetResult sign(Bundle bundle) throws RemoteException {
            if (bundle == null) {
                ErrorMessagePrinter.emptyParameters(TAG);
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            HnLog.info(TAG, "sign");
            String algorithm = bundle.getString("algorithm");
            if (algorithm == null) {
                ErrorMessagePrinter.algorithmNotSupported(TAG);
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            switch (algorithm) {
                case "X25519":
                    HnLog.error(TAG, "X25519 cannot sign");
                    return ErrorCode.ERROR_ASSET_RESULT;
                case "Ed25519":
                    return AlgEd25519.sign(bundle);
                case "AssetEd25519":
                    synchronized (this.mLock) {
                        if (!this.mIsInit) {
                            KeyStoreClient.this.initDbAndKeyStore(KeyStoreClient.this.mPackageName);
                            this.mIsInit = true;
                        }
                    }
                    return AssetEd25519.sign(KeyStoreClient.this.mPackageName, bundle);
                default:
                    ErrorMessagePrinter.algorithmNotSupported(TAG);
                    return ErrorCode.ERROR_ASSET_RESULT;
            }
        }

        /**
         * Same dispatch as sign: X25519 is rejected, Ed25519 verifies from the bundle, and
         * AssetEd25519 runs the one-time setup before verifying with the package's stored key.
         */
        public AssetResult verify(Bundle bundle) throws RemoteException {
            HnLog.info(TAG, "verify");
            if (bundle == null) {
                ErrorMessagePrinter.emptyParameters(TAG);
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            String algorithm = bundle.getString("algorithm");
            if (algorithm == null) {
                ErrorMessagePrinter.algorithmNotSupported(TAG);
                return ErrorCode.ERROR_ASSET_RESULT;
            }
            switch (algorithm) {
                case "X25519":
                    HnLog.error(TAG, "X25519 cannot sign");
                    ErrorMessagePrinter.algorithmNotSupported(TAG);
                    return ErrorCode.ERROR_ASSET_RESULT;
                case "Ed25519":
                    return AlgEd25519.verify(bundle);
                case "AssetEd25519":
                    synchronized (this.mLock) {
                        if (!this.mIsInit) {
                            KeyStoreClient.this.initDbAndKeyStore(KeyStoreClient.this.mPackageName);
                            this.mIsInit = true;
                        }
                    }
                    return AssetEd25519.verify(KeyStoreClient.this.mPackageName, bundle);
                default:
                    ErrorMessagePrinter.algorithmNotSupported(TAG);
                    return ErrorCode.ERROR_ASSET_RESULT;
            }
        }

        /**
         * Returns the record only when exactly one row matches the alias and owner. A missing
         * database helper, no match or several matches each return null, so duplicates are
         * rejected rather than one being picked.
         */
        @Nullable
        private KeyData getAssetInfo(String alias, String ownerPkgName) {
            KeyDataController keyDataController = KeyStoreClientManager.getInstance().getKeyStoreDataHelper();
            if (keyDataController == null) {
                HnLog.error(TAG, "Database open error!");
                return null;
            }
            List<KeyData> keyDataList = keyDataController.queryByKeyAlias(alias, ownerPkgName);
            if (keyDataList == null || keyDataList.size() == 0) {
                HnLog.info(TAG, "get key failed by alias " + alias);
                return null;
            } else if (keyDataList.size() != 1) {
                HnLog.info(TAG, "get more than one data");
                return null;
            }
            return keyDataList.get(0);
        }
    }
}
