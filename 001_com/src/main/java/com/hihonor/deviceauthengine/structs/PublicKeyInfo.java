/*
 * Pairs an auth id with its public key; both arrays are kept as passed and returned as stored,
 * without copies.
 */
package com.hihonor.deviceauthengine.structs;

/**
 * An auth id with its long-term public key.
 */
public class PublicKeyInfo {
    private final byte[] authId;

    private final byte[] publicKey;

    public PublicKeyInfo(byte[] authId, byte[] publicKey) {
        this.authId = authId;
        this.publicKey = publicKey;
    }

    public byte[] getAuthId() {
        return authId;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }
}
