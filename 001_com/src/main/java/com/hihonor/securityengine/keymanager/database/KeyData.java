/*
 * Mutable holder for one stored key's metadata and key material. It is built through the nested
 * Builder, which is seeded with the alias, and can be changed later through its setters. The
 * byte[] setters and getters copy their arrays, and the getters return an empty array instead of
 * null. A parallel set of String accessors converts the same fields with ISO-8859-1, which maps
 * each byte to one char, so bytes read as a String and set back come out unchanged. Null handling
 * varies by setter, as noted on each one.
 */
package com.hihonor.securityengine.keymanager.database;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class KeyData {
    private int mKeyAlg;
    private int mKeyType;
    private int mKeySize;
    private int mKeyDigest;
    private int mKeyPurpose;
    private String mKeyAlias;
    private String mKeyAttribute;
    private String mOwnerPkgName;
    private String mServiceType;
    private String mAuthId;
    private String mExtInfo;
    private String mAlgExtInfo;
    private String mDataCreator;
    /**
     * These stay null until set. The byte[] getters turn null into an empty array, while the
     * String getters return null.
     */
    private byte[] mOwnerPubKey;
    private byte[] mPrivateKey;
    private byte[] mPublicKey;

    public String getAlgExtInfo() {
        return mAlgExtInfo;
    }

    public String getAuthId() {
        return mAuthId;
    }

    public String getDataCreator() {
        return mDataCreator;
    }

    public String getExtInfo() {
        return mExtInfo;
    }

    public int getKeyAlg() {
        return mKeyAlg;
    }

    public String getKeyAlias() {
        return mKeyAlias;
    }

    public String getKeyAttribute() {
        return mKeyAttribute;
    }

    public int getKeyDigest() {
        return mKeyDigest;
    }

    public int getKeyPurpose() {
        return mKeyPurpose;
    }

    public int getKeySize() {
        return mKeySize;
    }

    public int getKeyType() {
        return mKeyType;
    }

    public String getOwnerPkgName() {
        return mOwnerPkgName;
    }

    public byte[] getOwnerPubKey() {
        // The clone stops callers from changing the stored key bytes through the returned array.
        return mOwnerPubKey == null ? new byte[0] : mOwnerPubKey.clone();
    }

    public byte[] getPrivateKey() {
        return mPrivateKey == null ? new byte[0] : mPrivateKey.clone();
    }

    public byte[] getPublicKey() {
        return mPublicKey == null ? new byte[0] : mPublicKey.clone();
    }

    public String getServiceType() {
        return mServiceType;
    }

    /**
     * Returns null, not an empty string, when unset, unlike getOwnerPubKey, which returns an empty
     * array.
     */
    public String getStringOwnerPubKey() {
        return mOwnerPubKey == null ? null : new String(mOwnerPubKey, StandardCharsets.ISO_8859_1);
    }

    public String getStringPrivateKey() {
        return mPrivateKey == null ? null : new String(mPrivateKey, StandardCharsets.ISO_8859_1);
    }

    public String getStringPublicKey() {
        return mPublicKey == null ? null : new String(mPublicKey, StandardCharsets.ISO_8859_1);
    }

    public void setAlgExtInfo(String algExtInfo) {
        mAlgExtInfo = algExtInfo;
    }

    public void setAuthId(String authId) {
        mAuthId = authId;
    }

    public void setDataCreator(String dataCreator) {
        mDataCreator = dataCreator;
    }

    public void setExtInfo(String extInfo) {
        mExtInfo = extInfo;
    }

    public void setKeyAlg(int keyAlg) {
        mKeyAlg = keyAlg;
    }

    public void setKeyAlias(String keyAlias) {
        mKeyAlias = keyAlias;
    }

    public void setKeyAttribute(String keyAttribute) {
        mKeyAttribute = keyAttribute;
    }

    public void setKeyDigest(int keyDigest) {
        mKeyDigest = keyDigest;
    }

    public void setKeyPurpose(int keyPurpose) {
        mKeyPurpose = keyPurpose;
    }

    public void setKeySize(int keySize) {
        mKeySize = keySize;
    }

    public void setKeyType(int keyType) {
        mKeyType = keyType;
    }

    public void setOwnerPkgName(String ownerPkgName) {
        mOwnerPkgName = ownerPkgName;
    }

    /**
     * A null argument is ignored, so the previous value is kept. Otherwise a copy is stored, so
     * later changes to the caller's array have no effect here.
     */
    public void setOwnerPubKey(byte[] ownerPubKey) {
        if (ownerPubKey == null) {
            return;
        }
        mOwnerPubKey = Arrays.copyOf(ownerPubKey, ownerPubKey.length);
    }

    public void setPrivateKey(byte[] privateKey) {
        if (privateKey == null) {
            return;
        }
        mPrivateKey = Arrays.copyOf(privateKey, privateKey.length);
    }

    public void setPublicKey(byte[] keyData) {
        if (keyData == null) {
            return;
        }
        mPublicKey = Arrays.copyOf(keyData, keyData.length);
    }

    public void setServiceType(String serviceType) {
        mServiceType = serviceType;
    }

    /**
     * Like setOwnerPubKey, null leaves the current value in place. By contrast,
     * setStringPrivateKey and setStringPublicKey clear their field on null.
     */
    public void setStringOwnerPubKey(String pubKey) {
        if (pubKey == null) {
            return;
        }
        mOwnerPubKey = pubKey.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Passing null clears the private key, so getPrivateKey then returns an empty array and
     * getStringPrivateKey returns null.
     */
    public void setStringPrivateKey(String privateKey) {
        mPrivateKey = privateKey == null ? null : privateKey.getBytes(StandardCharsets.ISO_8859_1);
    }

    public void setStringPublicKey(String publicKey) {
        mPublicKey = publicKey == null ? null : publicKey.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Takes the builder's arrays as they are, without copying again. The builder's setters already
     * made copies, but each KeyData built from the same builder shares those arrays with the
     * builder.
     */
    private KeyData(Builder builder) {
        mKeyAlias = builder.mKeyAlias;
        mKeyAttribute = builder.mKeyAttribute;
        mOwnerPkgName = builder.mOwnerPkgName;
        mOwnerPubKey = builder.mOwnerPubKey;
        mKeyType = builder.mKeyType;
        mServiceType = builder.mServiceType;
        mAuthId = builder.mAuthId;
        mPrivateKey = builder.mPrivateKey;
        mPublicKey = builder.mPublicKey;
        mExtInfo = builder.mExtInfo;
        mKeyAlg = builder.mKeyAlg;
        mKeySize = builder.mKeySize;
        mKeyDigest = builder.mKeyDigest;
        mKeyPurpose = builder.mKeyPurpose;
        mAlgExtInfo = builder.mAlgExtInfo;
        mDataCreator = builder.mDataCreator;
    }

    /**
     * Only the alias is required up front. Int fields default to 0 and reference fields to null
     * until their setters are called. Each setter returns this so calls can be chained before
     * build.
     */
    public static final class Builder {
        private int mKeyAlg;
        private int mKeyType;
        private int mKeySize;
        private int mKeyDigest;
        private int mKeyPurpose;
        private String mKeyAlias;
        private String mKeyAttribute;
        private String mOwnerPkgName;
        private String mServiceType;
        private String mAuthId;
        private String mExtInfo;
        private String mAlgExtInfo;
        private String mDataCreator;
        private byte[] mOwnerPubKey;
        private byte[] mPrivateKey;
        private byte[] mPublicKey;

        public Builder(String alias) {
            mKeyAlias = alias;
        }

        public KeyData build() {
            return new KeyData(this);
        }

        public Builder setAlgExtInfo(String algExtInfo) {
            mAlgExtInfo = algExtInfo;
            return this;
        }

        public Builder setAuthId(String authId) {
            mAuthId = authId;
            return this;
        }

        public Builder setDataCreator(String dataCreator) {
            mDataCreator = dataCreator;
            return this;
        }

        public Builder setExtInfo(String extInfo) {
            mExtInfo = extInfo;
            return this;
        }

        public Builder setKeyAlg(int keyAlg) {
            mKeyAlg = keyAlg;
            return this;
        }

        public Builder setKeyAttribute(String keyAttribute) {
            mKeyAttribute = keyAttribute;
            return this;
        }

        public Builder setKeyDigest(int keyDigest) {
            mKeyDigest = keyDigest;
            return this;
        }

        public Builder setKeyPurpose(int keyPurpose) {
            mKeyPurpose = keyPurpose;
            return this;
        }

        public Builder setKeySize(int keySize) {
            mKeySize = keySize;
            return this;
        }

        public Builder setKeyType(int keyType) {
            mKeyType = keyType;
            return this;
        }

        public Builder setOwnerPkgName(String ownerPkgName) {
            mOwnerPkgName = ownerPkgName;
            return this;
        }

        /**
         * Null is ignored and any earlier value stays in place.
         */
        public Builder setOwnerPubKey(byte[] ownerPubKey) {
            if (ownerPubKey == null) {
                return this;
            }
            mOwnerPubKey = Arrays.copyOf(ownerPubKey, ownerPubKey.length);
            return this;
        }

        public Builder setPrivateKey(byte[] privateKey) {
            if (privateKey == null) {
                return this;
            }
            mPrivateKey = Arrays.copyOf(privateKey, privateKey.length);
            return this;
        }

        public Builder setPublicKey(byte[] publicKey) {
            if (publicKey == null) {
                return this;
            }
            mPublicKey = Arrays.copyOf(publicKey, publicKey.length);
            return this;
        }

        public Builder setServiceType(String serviceType) {
            mServiceType = serviceType;
            return this;
        }

        /**
         * Unlike setOwnerPubKey, a null argument here resets the field to null.
         */
        public Builder setStringOwnerPubKey(String pubKey) {
            mOwnerPubKey = pubKey == null ? null : pubKey.getBytes(StandardCharsets.ISO_8859_1);
            return this;
        }

        public Builder setStringPrivateKey(String privateKey) {
            mPrivateKey = privateKey == null ? null : privateKey.getBytes(StandardCharsets.ISO_8859_1);
            return this;
        }

        public Builder setStringPublicKey(String publicKey) {
            mPublicKey = publicKey == null ? null : publicKey.getBytes(StandardCharsets.ISO_8859_1);
            return this;
        }
    }
}
