package com.hihonor.hwddmp.connection.bluetooth.mbb;

/**
 * The peer's answer to an auth type request (0133): the auth type, the pair type and the peer's auth id.
 */
public class MbbAuthTypeResponse {
    private int authType;

    private int pairType;

    private byte[] peerAuthId;

    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public int getPairType() {
        return pairType;
    }

    public void setPairType(int pairType) {
        this.pairType = pairType;
    }

    public void setPeerAuthId(byte[] peerAuthId) {
        this.peerAuthId = peerAuthId;
    }
}
