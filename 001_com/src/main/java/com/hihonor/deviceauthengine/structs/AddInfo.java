package com.hihonor.deviceauthengine.structs;

/**
 * A party to add to the trusted list of the peer: its type, auth id, public key and permission.
 */
public class AddInfo {
    private final int addType;

    private final byte[] addId;

    private final byte[] addPublickey;

    private final int permission;

    public AddInfo(int addType, byte[] addId, byte[] addPublickey, int permission) {
        this.addType = addType;
        this.addId = addId;
        this.addPublickey = addPublickey;
        this.permission = permission;
    }

    public int getAddType() {
        return addType;
    }

    public byte[] getAddId() {
        return addId;
    }

    public byte[] getAddPublickey() {
        return addPublickey;
    }

    public int getPermission() {
        return permission;
    }
}
