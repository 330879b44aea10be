package com.hihonor.securityengine.keymanager.entity;

/**
 * AsymKeyPair
 *
 * @see AsymKeyPair
 */
public class AsymKeyPair {
    /**
     * the constant of public key length.
     */
    private static final int PUBLIC_KEY_LEN = 32;

    /**
     * the constant of private key length.
     */
    private static final int PRIVATE_KEY_LEN = 32;

    /**
     * public key
     */
    private byte[] mPublicKey = new byte[PUBLIC_KEY_LEN];

    /**
     * private key
     */
    private byte[] mPrivateKey = new byte[PRIVATE_KEY_LEN];

    /**
     * AsymKeyPair Constructor
     */
    public AsymKeyPair() {}

    /**
     * get private key
     *
     * @return private key
     */
    public byte[] getPrivateKey() {
        // Returns a copy, so callers cannot change the stored key bytes.
        return mPrivateKey.clone();
    }

    /**
     * get public key
     *
     * @return public key
     */
    public byte[] getPublicKey() {
        return mPublicKey.clone();
    }

    /**
     * AsymKeyPair Constructor
     *
     * @param publicKey public key
     * @param privateKey private key
     * @see AsymKeyPair
     */
    public AsymKeyPair(byte[] publicKey, byte[] privateKey) {
        // Null gives an empty array rather than the 32-byte default. Inputs are cloned, so the
        // caller keeps ownership of its arrays.
        mPublicKey = (publicKey == null) ? new byte[0] : publicKey.clone();
        mPrivateKey = (privateKey == null) ? new byte[0] : privateKey.clone();
    }
}
