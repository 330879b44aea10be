/*
 * Routes asset-key requests (generate, insert, delete, select, sign/verify, transform, key
 * agreement) from a caller's Bundle to a KeyStoreAlgorithms handler obtained from HnKeyManager.
 * Each public operation follows the same path: reject a null Bundle with the shared
 * ERROR_ASSET_RESULT, validate the Bundle for the operation's internal opcode, map the algorithm
 * choice to a handler name, then delegate to one method on that handler. Whether the Bundle holds
 * an alias decides which of two validation tables is used. Callers must first obtain the singleton
 * through getInstance, which also refreshes the static HnKeyManager that every later lookup uses.
 */
package com.hihonor.securityengine.keymanager.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;

import com.hihonor.securityengine.keymanager.entity.AssetResult;
import com.hihonor.securityengine.keymanager.sdk.HnKeyManager.KeyStoreAlgorithms;
import com.hihonor.securityengine.keymanager.service.KeyStoreClient;
import com.hihonor.securityengine.keymanager.service.KeyStoreClient.KeyStoreClientBinder;
import com.hihonor.securityengine.keymanager.utils.HnLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;

/**
 * Hnsa API
 *
 * @see HnAssetManager
 */
public class HnAssetManager {
    /*  ERROR CODE  */
    /**
     * An exception occurred with incoming parameters.
     */
    public static final int ERROR_CODE_INVALID_ARGUMENT = -1;

    /**
     * The caller does not have sufficient access.
     */
    public static final int ERROR_CODE_PERMISSION_DENIED = -2;

    /**
     * The service is not initialized.
     */
    public static final int ERROR_CODE_UNINITIALIZED = -3;

    /**
     * An internal error occurred.
     */
    public static final int ERROR_CODE_DATABASE_ERROR = -4;

    /**
     * The device is in an unsecured status.
     */
    public static final int ERROR_CODE_UNSECURED_ENVIRONMENT = -5;

    /**
     * The function is successfully executed.
     */
    public static final int SUCCESS = 0;

    /**
     * System error.
     */
    public static final int ERROR_CODE_SYSTEM_ERROR = -10;

    /*  ASSET TYPE  */
    /**
     * Key pair type
     */
    public static final int KEY_TYPE_KEY_PAIR = 0;

    /**
     * Public key type
     */
    public static final int KEY_TYPE_PUBLIC_KEY = 1;

    /**
     * PSK type
     */
    public static final int KEY_TYPE_PSK = 2;

    /*  ASSET ALGORITHM  */
    /**
     * RSA algorithm type (not supported in the current version)
     */
    public static final int KM_ALGORITHM_RSA = 1;

    /**
     * EC algorithm type (not supported in the current version)
     */
    public static final int KM_ALGORITHM_EC = 3;

    /**
     * ED 25519 elliptic curve algorithm
     */
    public static final int KM_ALGORITHM_ED25519 = 4;

    /**
     * x25519 elliptic curve algorithm
     */
    public static final int KM_ALGORITHM_X25519 = 5;

    /**
     * AES algorithm type (not supported in the current version)
     */
    public static final int KM_ALGORITHM_AES = 0x20;

    /**
     * HMAC algorithm type (not supported in the current version)
     */
    public static final int KM_ALGORITHM_HMAC = 0x80;

    /**
     * HKDF algorithm type
     */
    public static final int KM_ALGORITHM_HKDF = 1001;

    /**
     * PBKDF2 algorithm type (not supported in the current version)
     */
    public static final int KM_ALGORITHM_PBKDF2 = 1000;

    /**
     * digest SHA2-256 algorithm type
     */
    public static final int KM_DIGEST_SHA_2_256 = 6;

    /*  ASSET PURPOSE  */
    /**
     * Encryption (Not supported in this version)
     */
    public static final int ASSET_PURPOSE_ENCRYPT = 1 << 0;

    /**
     * Decryption (Not supported in this version)
     */
    public static final int ASSET_PURPOSE_DECRYPT = 1 << 1;

    /**
     * Signature
     */
    public static final int ASSET_PURPOSE_SIGN = 1 << 2;

    /**
     * Verification
     */
    public static final int ASSET_PURPOSE_VERIFY = 1 << 3;

    /**
     * Key derivation
     */
    public static final int ASSET_PURPOSE_DERIVE_KEY = 1 << 4;

    /**
     * Key wrapping
     */
    public static final int ASSET_PURPOSE_WRAP = 1 << 5;

    /**
     * Unpack the key.
     */
    public static final int ASSET_PURPOSE_UNWRAP = 1 << 6;

    /*  ASSET QUERY TYPE  */
    /**
     * For querying, the return value includes the public key and attributes.
     */
    public static final int QUERY_TYPE_WITH_PUBLIC_KEY = 0;

    /**
     * For querying, the return value includes only attributes.
     */
    public static final int QUERY_TYPE_ONLY_ATTRIBUTE = 1;

    /*  ASSET TRANSFORM TYPE  */
    /**
     * Hash the source data and generate a point on the elliptic curve.
     */
    public static final int TRANSFORM_TYPE_HASH_TO_POINT = 0;

    /**
     * Generate a public key by using the private key of the elliptic curve.
     */
    public static final int TRANSFORM_TYPE_PUBKEY_FROM_PRIVATE = 1;

    /*  LOG  */
    private static final String TAG = "HnAssetManager";

    /*  SEPARATORS  */
    /**
     * Colon
     */
    private static final String COLON = String.valueOf(':');

    /**
     * Comma
     */
    private static final String COMMA = String.valueOf(',');

    /*  INPUT BUNDLE LABEL  */
    /**
     * Key alias
     */
    public static final String BUNDLE_ALIAS = "alias";

    /**
     * Data owner
     */
    public static final String BUNDLE_DATA_OWNER = "dataOwner";

    /**
     * Key type, refer to the KEY_TYPE_ prefix.
     */
    public static final String BUNDLE_KEY_TYPE = "keyType";

    /**
     * Key algorithm type, refer to the KM_ALGORITHM_ prefix.
     * Default when generating: Ed25519 algorithm.
     */
    public static final String BUNDLE_KEY_ALGO_TYPE = "algorithmType";

    /**
     * Key purpose, refer to the ASSET_PURPOSE_ prefix.
     */
    public static final String BUNDLE_KEY_PURPOSE = "keyPurpose";

    /**
     * Derive algorithm
     */
    public static final String BUNDLE_DERIVE_ALG = "deriveAlg";

    /**
     * Derive salt
     */
    public static final String BUNDLE_DERIVE_SALT = "deriveSalt";

    /**
     * Data being operated on
     */
    public static final String BUNDLE_SRC_DATA = "srcData";

    /**
     * Data signature
     */
    public static final String BUNDLE_SIGNATURE_DATA = "signature";

    /**
     * Digest algorithm type.
     */
    public static final String BUNDLE_KEY_DIGEST_ALGO = "digestAlgo";

    /**
     * Ext info extention field.
     */
    public static final String BUNDLE_EXT_INFO = "extInfo";

    /**
     * Indicates the query type, which is used to mask the query result.
     */
    public static final String BUNDLE_QUERY_TYPE = "queryType";

    /**
     * Deformation type.
     */
    public static final String BUNDLE_KEY_TRANS_TYPE = "transType";

    /**
     * Private key.
     */
    public static final String BUNDLE_PRIVATE_KEY = "privateKey";

    /**
     * Public key.
     */
    public static final String BUNDLE_PUBLIC_KEY = "publicKey";

    /**
     * Data owner public key.
     */
    public static final String BUNDLE_DATA_OWNER_PUBLIC_KEY = "dataOwnerPubKey";

    /**
     * Authentication ID [custom].
     */
    public static final String BUNDLE_AUTH_ID = "authId";

    /**
     * Service type.
     */
    public static final String BUNDLE_SERVICE_TYPE = "serviceType";

    /**
     * Target alias
     */
    public static final String BUNDLE_TARGET_ALIAS = "targetAlias";

    /*  INNER OPERATE CODE  */
    private static final int OPCODE_INSERT = 0;
    /**
     * Internal opcodes tell the validators which Bundle keys to demand; only OPCODE_OPERATE is
     * also written into the Bundle, by assetOperate.
     */
    private static final int OPCODE_DELETE = 1;
    private static final int OPCODE_SELECT = 2;
    private static final int OPCODE_GENERATE = 3;
    private static final int OPCODE_OPERATE = 4;
    private static final int OPCODE_ECDH = 5;
    private static final int OPCODE_TRANSFORM = 6;

    /*  INNER OPERATE BUNDLE LABEL  */
    private static final String BUNDLE_OPCODE = "opcode";
    /**
     * Private labels are invisible to Class.getFields, so they never appear in mBundleTags, unlike
     * the public BUNDLE_ constants.
     */
    private static final String BUNDLE_CONTEXT_PUB_KEY = "contextPubKey";

    /**
     * Instance
     *
     * @see HnAssetManager
     */
    private static volatile HnAssetManager sInstance = null;

    /**
     * Key manager
     *
     * @see HnKeyManager
     */
    private static volatile HnKeyManager hnKeyManager = null;

    /**
     * the error AssetResult returned when the input bundle is null
     */
    private static final AssetResult ERROR_ASSET_RESULT =
            new AssetResult(ERROR_CODE_INVALID_ARGUMENT, Collections.emptyList(), 0);

    /**
     * keystore server client
     */
    private KeyStoreClientBinder mKeyClient;

    /**
     * Bundle tag list
     */
    private final HashSet<String> mBundleTags = getBundleTags();

    /**
     * Private so that instances come only from getInstance.
     */
    private HnAssetManager() {}

    /**
     * Runs during field initialization, when mBundleTags is still null, so the early return is
     * skipped and the set is built once per instance.
     */
    private HashSet<String> getBundleTags() {
        if (mBundleTags != null) {
            return mBundleTags;
        }
        HashSet<String> tags = new HashSet<>();
        // getFields returns only public fields, so the private opcode and context key labels are
        // left out of the collected set.
        Field[] fields = HnAssetManager.class.getFields();
        for (Field field : fields) {
            String name = field.getName();
            // Matching is by substring of the field name, so any public field whose name contains
            // BUNDLE_ is read.
            if (name.contains("BUNDLE_")) {
                try {
                    // A null target works because the fields read here are static.
                    Object value = field.get(null);
                    if (value instanceof String) {
                        tags.add((String) value);
                    } else {
                        Log.e(TAG, "get bundle tags error" + COLON + " field.get(null) is not String");
                    }
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "get bundle tags error" + COLON + " " + e.getMessage());
                }
            }
        }
        return tags;
    }

    /**
     * Encodes text as UTF-8; a null argument is treated as an empty string, which yields a
     * zero-length array.
     */
    private byte[] getBytesHelper(String root) {
        return (root != null) ? root.getBytes(StandardCharsets.UTF_8) : "".getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds an identifier for the calling app from its first signing certificate: the X.509
     * public key is rendered with toString and encoded as UTF-8.
     */
    private byte[] getContextPubKey(Context context) {
        String publicKeyText = "";
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            // GET_SIGNATURES fills packageInfo.signatures; only the element at index zero is used.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            byte[] cert = packageInfo.signatures[0].toByteArray();
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            InputStream input = new ByteArrayInputStream(cert);
            Certificate parsedCertificate = certFactory.generateCertificate(input);
            X509Certificate certificate = null;
            if (parsedCertificate instanceof X509Certificate) {
                certificate = (X509Certificate) parsedCertificate;
            } else {
                Log.e(TAG, "get Context public key, certFactory.generateCertificate is not X509Certificate");
            }
            // The text form of the key, not its encoded bytes, is what gets sent; its exact format
            // depends on the provider's toString.
            publicKeyText = certificate.getPublicKey().toString();
        } catch (CertificateException | NameNotFoundException e) {
            Log.e(TAG, "get Context public key" + COLON + " " + e.getMessage());
        }
        return getBytesHelper(publicKeyText);
    }

    /**
     * Obtaining an Instance
     *
     * @param context Context
     * @return Instance
     */
    @Nullable
    public static HnAssetManager getInstance(Context context) {
        // Each call replaces the shared static HnKeyManager with one for the given context, so the
        // latest caller's manager serves all later algorithm lookups.
        hnKeyManager = HnKeyManager.getInstance(context);
        // A null manager makes this return null even when a singleton already exists.
        if (hnKeyManager == null) {
            return null;
        }
        // Double-checked locking; sInstance is volatile so a fully constructed instance is seen by
        // other threads.
        if (sInstance == null) {
            synchronized (HnAssetManager.class) {
                if (sInstance == null) {
                    sInstance = new HnAssetManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Validates the Bundle for the given opcode and turns the chosen algorithm name into a
     * handler; null means the Bundle failed validation or named an unsupported algorithm.
     */
    @Nullable
    private KeyStoreAlgorithms getKeyStoreAlgorithms(Context context, Bundle bundle, int opcode) {
        // Logs the alias even when absent; Bundle.getString then yields null.
        Log.d(TAG, "key alias" + COLON + " " + bundle.getString(BUNDLE_ALIAS));
        String algorithmsType = null;
        // Presence of the alias key, not its value, picks the table, so an alias mapped to null
        // still takes the alias branch.
        if (bundle.containsKey(BUNDLE_ALIAS)) {
            algorithmsType = isHaveAliasFromKeyStoreAlgorithms(bundle, opcode);
        } else {
            algorithmsType = isNoAliasFromKeyStoreAlgorithms(bundle, opcode);
        }
        if (algorithmsType == null) {
            return null;
        }
        // Example: alias present, algorithmType 4 (Ed25519), keyPurpose 4 (sign) and srcData
        // present gives "AssetEd25519", which is passed to getAlgorithms.
        return hnKeyManager.getAlgorithms(algorithmsType);
    }

    /**
     * Validation for requests that carry an alias; only Ed25519 is accepted, and it always maps to
     * "AssetEd25519".
     */
    @Nullable
    private String isHaveAliasFromKeyStoreAlgorithms(Bundle bundle, int opcode) {
        String algorithmsType = null;
        // Bundle.getInt returns 0 for a missing key, and 0 matches no case here, so an omitted
        // algorithm type is rejected.
        switch (bundle.getInt(BUNDLE_KEY_ALGO_TYPE)) {
            case KM_ALGORITHM_ED25519:
                // Purpose is compared for equality, so a combined mask such as sign plus verify
                // (12) skips both checks and still passes.
                if (bundle.getInt(BUNDLE_KEY_PURPOSE) == ASSET_PURPOSE_SIGN) {
                    if (!bundle.containsKey(BUNDLE_SRC_DATA)) {
                        Log.e(TAG, "Sign input bundle param missing!");
                        return algorithmsType;
                    }
                } else if (bundle.getInt(BUNDLE_KEY_PURPOSE) == ASSET_PURPOSE_VERIFY) {
                    if (!bundle.containsKey(BUNDLE_SRC_DATA) || !bundle.containsKey(BUNDLE_SIGNATURE_DATA)) {
                        Log.e(TAG, "Verify input bundle param missing!");
                        return algorithmsType;
                    }
                }
                // The ECDH check is independent of purpose and runs after it, so a key-agreement
                // request must also satisfy any sign or verify requirement it carries.
                if (opcode == OPCODE_ECDH) {
                    if (!bundle.containsKey(BUNDLE_TARGET_ALIAS) || !bundle.containsKey(BUNDLE_PUBLIC_KEY)) {
                        Log.e(TAG, "keyAgreement input bundle param missing!");
                        return algorithmsType;
                    }
                }
                // Reached only when every check for the given purpose and opcode passed.
                algorithmsType = "AssetEd25519";
                break;
            default:
                Log.e(TAG, "Unsupport algorithm!");
                break;
        }
        return algorithmsType;
    }

    /**
     * Validation for requests without an alias, where key material travels in the Bundle: Ed25519
     * maps to "Ed25519", while X25519 and transform requests map to "X25519".
     */
    @Nullable
    private String isNoAliasFromKeyStoreAlgorithms(Bundle bundle, int opcode) {
        String algorithmsType = null;
        switch (bundle.getInt(BUNDLE_KEY_ALGO_TYPE)) {
            case KM_ALGORITHM_ED25519:
                if (bundle.getInt(BUNDLE_KEY_PURPOSE) == ASSET_PURPOSE_SIGN) {
                    // Without an alias the private key must be supplied directly for signing,
                    // along with the data.
                    if (!bundle.containsKey(BUNDLE_PRIVATE_KEY) || !bundle.containsKey(BUNDLE_SRC_DATA)) {
                        Log.e(TAG, "Sign input bundle param missing!");
                        return algorithmsType;
                    }
                } else if (bundle.getInt(BUNDLE_KEY_PURPOSE) == ASSET_PURPOSE_VERIFY) {
                    // Verification without an alias needs the public key, the data and the
                    // signature all present.
                    if (!bundle.containsKey(BUNDLE_PUBLIC_KEY)
                           || !bundle.containsKey(BUNDLE_SRC_DATA)
                           || !bundle.containsKey(BUNDLE_SIGNATURE_DATA)) {
                        Log.e(TAG, "Verify input bundle param missing!");
                        return algorithmsType;
                    }
                }
                algorithmsType = "Ed25519";
                break;
            case KM_ALGORITHM_X25519:
                // Only key agreement adds requirements for X25519; other opcodes with this type
                // pass with no key checks.
                if (opcode == OPCODE_ECDH) {
                    if (!bundle.containsKey(BUNDLE_PUBLIC_KEY) || !bundle.containsKey(BUNDLE_PRIVATE_KEY)) {
                        Log.e(TAG, "keyAgreement input bundle param missing!");
                        return algorithmsType;
                    }
                }
                algorithmsType = "X25519";
                break;
            // A missing or unknown algorithm type lands here; it is still accepted for transform
            // requests, since those ignore the algorithm type.
            default:
                if (opcode == OPCODE_TRANSFORM) {
                    // A missing transType reads as 0, which is TRANSFORM_TYPE_HASH_TO_POINT, so
                    // srcData is then required.
                    int typeOpe = bundle.getInt(BUNDLE_KEY_TRANS_TYPE);
                    if (typeOpe == TRANSFORM_TYPE_HASH_TO_POINT) {
                        if (!bundle.containsKey(BUNDLE_SRC_DATA)) {
                            Log.e(TAG, "transform input bundle param missing!");
                            return algorithmsType;
                        }
                    } else if (typeOpe == TRANSFORM_TYPE_PUBKEY_FROM_PRIVATE) {
                        if (!bundle.containsKey(BUNDLE_PRIVATE_KEY)) {
                            Log.e(TAG, "transform input bundle param missing!");
                            return algorithmsType;
                        }
                    }
                    // Any other transform type also yields "X25519" here; assetTransform later
                    // returns an invalid-argument result for it.
                    algorithmsType = "X25519";
                } else {
                    Log.e(TAG, "Unsupport algorithm!");
                }
                break;
        }
        return algorithmsType;
    }

    /**
     * Delete asset.
     *
     * @param context Context
     * @param bundle Bundle
     * @return AssetResult
     */
    public AssetResult assetDelete(Context context, Bundle bundle) {
        // Every public operation returns ERROR_CODE_INVALID_ARGUMENT (-1) with an empty info list
        // and a count of 0 when validation fails.
        int errorCode;
        if (bundle == null) {
            Log.e(TAG, "assetDelete" + COLON + " bundle is null");
            return ERROR_ASSET_RESULT;
        }
        // OPCODE_DELETE adds no opcode-specific checks, so only the algorithm and purpose rules
        // apply.
        KeyStoreAlgorithms algorithms = getKeyStoreAlgorithms(context, bundle, OPCODE_DELETE);
        if (algorithms == null) {
            errorCode = ERROR_CODE_INVALID_ARGUMENT;
            return new AssetResult(errorCode, Collections.emptyList(), 0);
        }
        return algorithms.delete(bundle);
    }

    /**
     * Generate asset.
     *
     * @param context Context
     * @param bundle Asset's Bundle
     * @return AssetResult
     */
    public AssetResult assetGenerate(Context context, Bundle bundle) {
        // HKDF derivation goes straight to the key-store client; every other algorithm goes
        // through the shared validation and a handler's generateKeyPair.
        int errorCode;
        if (bundle == null) {
            Log.e(TAG, "assetGenerate" + COLON + " bundle is null");
            return ERROR_ASSET_RESULT;
        }
        // Defaults to Ed25519 (4) and writes that default back into the caller's Bundle, so the
        // validators and handler see an explicit algorithm type.
        int algType = bundle.getInt(BUNDLE_KEY_ALGO_TYPE, KM_ALGORITHM_ED25519);
        if (!bundle.containsKey(BUNDLE_KEY_ALGO_TYPE)) {
            bundle.putInt(BUNDLE_KEY_ALGO_TYPE, algType);
        }
        boolean containAlias = bundle.containsKey(BUNDLE_ALIAS);
        // Example: algorithmType 1001 with an alias derives through the client; 1001 without an
        // alias returns -1 without contacting it.
        if (algType == KM_ALGORITHM_HKDF) {
            if (containAlias) {
                // The client is created lazily on first HKDF use and reused by later calls on this
                // singleton.
                if (mKeyClient == null) {
                    // A fresh local Binder and the caller's package name identify this client to
                    // KeyStoreClient.
                    Binder binder = new Binder();
                    String packageName = context.getPackageName();
                    mKeyClient = new KeyStoreClient(binder, packageName).getBinder();
                }
                try {
                    return mKeyClient.keyDerive(bundle);
                } catch (RemoteException exception) {
                    HnLog.error(TAG, "generate HKDF failed");
                    return new AssetResult(ERROR_CODE_SYSTEM_ERROR, Collections.emptyList(), 0);
                }
            }
            errorCode = ERROR_CODE_INVALID_ARGUMENT;
            return new AssetResult(errorCode, Collections.emptyList(), 0);
        }
        // With the Ed25519 default and an alias, this resolves to "AssetEd25519"; without an alias
        // it resolves to "Ed25519".
        KeyStoreAlgorithms algorithms = getKeyStoreAlgorithms(context, bundle, OPCODE_GENERATE);
        if (algorithms == null) {
            errorCode = ERROR_CODE_INVALID_ARGUMENT;
            return new AssetResult(errorCode, Collections.emptyList(), 0);
        }
        return algorithms.generateKeyPair(bundle);
    }

    /**
     * Insert asset.
     *
     * @param context Context
     * @param bundle Asset's Bundle
     * @return AssetResult
     */
    public AssetResult assetInsert(Context context, Bundle bundle) {
        // OPCODE_INSERT adds no opcode-specific checks; the algorithm and purpose rules alone
        // decide acceptance.
        int errorCode;
        if (bundle == null) {
            Log.e(TAG, "assetInsert" + COLON + " bundle is null");
            return ERROR_ASSET_RESULT;
        }
        KeyStoreAlgorithms algorithms = getKeyStoreAlgorithms(context, bundle, OPCODE_INSERT);
        if (algorithms == null) {
            errorCode = ERROR_CODE_INVALID_ARGUMENT;
            return new AssetResult(errorCode, Collections.emptyList(), 0);
        }
        return algorithms.insert(bundle);
    }

    /**
     * Operate the asset, the following operation are supported:
     * 1. Sign
     * 2. Verify
     *
     * @param context Context
     * @param bundle Asset's Bundle
     * @return AssetResult
     */
    public AssetResult assetOperate(Context context, Bundle bundle) {
        // Sign and verify only; the purpose chooses which handler method runs.
        int errorCode;
        if (bundle == null) {
            Log.e(TAG, "assetOperate" + COLON + " bundle is null");
            return ERROR_ASSET_RESULT;
        }
        // The caller's Bundle is modified before validation, so it keeps the app identifier and
        // opcode entries even when the request is rejected.
        bundle.putByteArray(BUNDLE_CONTEXT_PUB_KEY, getContextPubKey(context));
        // The opcode is stored in the Bundle, presumably so the handler can tell an operate call
        // apart from others that share the same Bundle format.
        bundle.putInt(BUNDLE_OPCODE, OPCODE_OPERATE);
        KeyStoreAlgorithms algorithms = getKeyStoreAlgorithms(context, bundle, OPCODE_OPERATE);
        if (algorithms == null) {
            errorCode = ERROR_CODE_INVALID_ARGUMENT;
            return new AssetResult(errorCode, Collections.emptyList(), 0);
        }
        // Validation accepts any purpose, so purposes other than sign (4) and verify (8) reach
        // here and fall through to the invalid-argument result.
        if (bundle.getInt(BUNDLE_KEY_PURPOSE) == ASSET_PURPOSE_SIGN) {
            return algorithms.sign(bundle);
        } else if (bundle.getInt(BUNDLE_KEY_PURPOSE) == ASSET_PURPOSE_VERIFY) {
            return algorithms.verify(bundle);
        }
        errorCode = ERROR_CODE_INVALID_ARGUMENT;
        return new AssetResult(errorCode, Collections.emptyList(), 0);
    }

    /**
     * Query asset.
     *
     * @param context Context
     * @param bundle Asset's Bundle
     * @return AssetResult
     */
    public AssetResult assetSelect(Context context, Bundle bundle) {
        // The query mask in queryType is not checked here and goes to the handler unchanged.
        int errorCode;
        if (bundle == null) {
            Log.e(TAG, "assetSelect" + COLON + " bundle is null");
            return ERROR_ASSET_RESULT;
        }
        // OPCODE_SELECT adds no opcode-specific checks; the algorithm and purpose rules alone
        // decide acceptance.
        KeyStoreAlgorithms algorithms = getKeyStoreAlgorithms(context, bundle, OPCODE_SELECT);
        if (algorithms == null) {
            errorCode = ERROR_CODE_INVALID_ARGUMENT;
            return new AssetResult(errorCode, Collections.emptyList(), 0);
        }
        return algorithms.getKeyAndAttr(bundle);
    }

    /**
     * Obtaining the transformed abstract asset, the following operation are supported:
     * 1. hash to point
     * 2. generate pub key from private key
     *
     * @param context Context
     * @param bundle Bundle
     * @return AssetResult
     */
    public AssetResult assetTransform(Context context, Bundle bundle) {
        // Transform requests without an alias are accepted whatever their algorithm type; with an
        // alias they must name Ed25519.
        int errorCode;
        if (bundle == null) {
            Log.e(TAG, "assetTransform" + COLON + " bundle is null");
            return ERROR_ASSET_RESULT;
        }
        KeyStoreAlgorithms algorithms = getKeyStoreAlgorithms(context, bundle, OPCODE_TRANSFORM);
        if (algorithms == null) {
            errorCode = ERROR_CODE_INVALID_ARGUMENT;
            return new AssetResult(errorCode, Collections.emptyList(), 0);
        }
        // Reads the type again with the same default of 0, so a Bundle lacking transType runs
        // hash-to-point, matching what validation checked.
        int typeOpe = bundle.getInt(BUNDLE_KEY_TRANS_TYPE);
        if (typeOpe == TRANSFORM_TYPE_HASH_TO_POINT) {
            return algorithms.hash2Point(bundle);
        } else if (typeOpe == TRANSFORM_TYPE_PUBKEY_FROM_PRIVATE) {
            return algorithms.publicFromPrivate(bundle);
        }
        // Only types 0 and 1 are dispatched; any other value passes validation but ends here as
        // invalid.
        errorCode = ERROR_CODE_INVALID_ARGUMENT;
        return new AssetResult(errorCode, Collections.emptyList(), 0);
    }

    /**
     * Obtaining a shared secret key.
     *
     * @param context Context
     * @param bundle Bundle
     * @return AssetResult
     */
    public AssetResult keyAgreement(Context context, Bundle bundle) {
        // With an alias the request must name Ed25519 and carry targetAlias and publicKey; without
        // one it must name X25519 and carry publicKey and privateKey.
        int errorCode;
        if (bundle == null) {
            Log.e(TAG, "keyAgreement" + COLON + " bundle is null");
            return ERROR_ASSET_RESULT;
        }
        // An Ed25519 request without an alias also resolves here, since the no-alias Ed25519 rules
        // have no key-agreement check.
        KeyStoreAlgorithms algorithms = getKeyStoreAlgorithms(context, bundle, OPCODE_ECDH);
        if (algorithms == null) {
            errorCode = ERROR_CODE_INVALID_ARGUMENT;
            return new AssetResult(errorCode, Collections.emptyList(), 0);
        }
        return algorithms.keyAgreement(bundle);
    }
}
