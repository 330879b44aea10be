/*
 * String constants that name columns in key-data records. Most of them match a KeyData field, for
 * example DATA_OWNER_PUBLIC_KEY for the owner public key and PKG_NAME for the owner package name.
 * TABLE_NAME and DATA_OWNER have no KeyData counterpart. The values are case-sensitive names, so
 * each must match exactly where it is used.
 */
package com.hihonor.securityengine.keymanager.database;

public class KeyDataColumnName {
    public static final String TABLE_NAME = "TableName"; // 所属表名
    public static final String ALIAS = "alias";
    public static final String KEY_TYPE = "keyType";
    public static final String KEY_ATTR = "keyAttr";
    public static final String DATA_OWNER_PUBLIC_KEY = "dataOwnerPubKey";
    public static final String DATA_OWNER = "dataOwner";
    public static final String PKG_NAME = "PkgName";
    public static final String SERVICE_TYPE = "serviceType";
    public static final String PUBLIC_KEY = "publicKey";
    public static final String PRIVATE_KEY = "privateKey";
    public static final String AUTH_ID = "authId";
    public static final String EXT_INFO = "extInfo";
    public static final String KEY_ALG = "keyAlg";
    public static final String KEY_SIZE = "keySize";
    public static final String KEY_DIGEST = "keyDigest";
    public static final String KEY_PURPOSE = "keyPurpose";
    public static final String ALG_EXT_INFO = "algExtInfo";
    public static final String DATA_CREATOR = "dataCreator";

    /**
     * Holds constants only, so it cannot be instantiated.
     */
    private KeyDataColumnName() {

    }
}
