/*
 * Collects the Bundle key strings under which request fields such as source data, keys, signature,
 * alias and derivation inputs are passed down to the algorithm classes. It also holds the integer
 * codes for key type and query type. AlgEd25519 and AlgX25519 read their byte arrays from a Bundle
 * under these keys.
 */
package com.hihonor.securityengine.keymanager.constants;

/**
 * 下层透传的请求参数
 *
 */
public class CryptoParams {
    public static final String KEY_SERVICE_TYPE = "serviceType";

    public static final String KEY_ALGORITHM = "algorithm";

    /**
     * Holds the bytes to sign or verify in AlgEd25519, and the input bytes that
     * AlgX25519.hash2Point maps to a point.
     */
    public static final String KEY_SOURCE_DATA = "srcData";

    public static final String KEY_DIGEST_ALGO = "digestAlgo";

    /**
     * Read by AlgEd25519.verify as the verifying key, and by AlgX25519.keyAgreement as the peer's
     * public key.
     */
    public static final String KEY_PUBLIC_KEY = "publicKey";

    /**
     * Read by AlgEd25519.sign, AlgX25519.keyAgreement and AlgX25519.publicFromPrivate.
     */
    public static final String KEY_PRIVATE_KEY = "privateKey";

    public static final String KEY_PEER_PUBLIC_KEY = "peerPublicKey";

    public static final String KEY_KEY_ATTR = "keyAttr";

    public static final String KEY_KEY_TYPE = "keyType";

    public static final String KEY_QUERY_TYPE = "queryType";

    public static final String KEY_DERIVE_ALG = "deriveAlg";

    public static final String KEY_DERIVE_LABEL = "deriveLabel";

    public static final String KEY_DERIVE_SALT = "deriveSalt";

    public static final String KEY_ALIAS = "alias";

    public static final String KEY_TARGET_ALIAS = "targetAlias";

    public static final String KEY_SIGNATURE = "signature";

    public static final String KEY_ALGO_EXT_INFO = "algExtInfo";

    public static final String KEY_DATA_CREATOR = "dataCreator";

    public static final String KEY_DATA_OWNER = "dataOwner";

    public static final String KEY_DATA_OWNER_PUBLIC_KEY = "dataOwnerPubKey";

    public static final String KEY_EXT_INFO = "extInfo";

    public static final String KEY_PURPOSE = "keyPurpose";

    public static final String KEY_AUTH_ID = "authId";

    public static final String KEY_TRANS_TYPE = "transType";

    /**
     * Values for the KEY_KEY_TYPE entry: 0 for a key pair, 1 for a public key alone, 2 for PSK.
     */
    public static final int KEY_TYPE_KEY_PAIR = 0;

    public static final int KEY_TYPE_PUBLIC_KEY = 1;

    public static final int KEY_TYPE_PSK = 2;

    /**
     * Values for the KEY_QUERY_TYPE entry: 0 to query with the public key, 1 for attributes only.
     */
    public static final int QUERY_TYPE_WITH_PUBLIC_KEY = 0;

    public static final int QUERY_TYPE_ONLY_ATTRIBUTE = 1;

    /**
     * The private constructor keeps this a holder of constants only.
     */
    private CryptoParams() {}
}
