package com.hihonor.deviceauthengine.structs;

/**
 * A party to remove from the trusted list of the peer: its type and auth id.
 */
public class RemoveInfo {
    private final int removeType;

    private final byte[] removeId;

    public RemoveInfo(int removeType, byte[] removeId) {
        this.removeType = removeType;
        this.removeId = removeId;
    }

    public int getRemoveType() {
        return removeType;
    }

    public byte[] getRemoveId() {
        return removeId;
    }
}
