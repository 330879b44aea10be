package com.hihonor.hwddmp.connection.bluetooth.data;

/**
 * The link parameters a MagicLink peer answers with: protocol version, frame size, MTU, send
 * interval, how to authenticate (type, the peer's random, the id of the auth code) and its udid.
 */
public class DeviceLinkParam {
    private int linkProtoVer;

    private int maxFrameSize;

    private int mtu;

    private int interval;

    private int authType;

    private byte[] random;

    private String udid;

    private String authCodeId;

    public int getLinkProtoVer() {
        return linkProtoVer;
    }

    public void setLinkProtoVer(int linkProtoVer) {
        this.linkProtoVer = linkProtoVer;
    }

    public int getMaxFrameSize() {
        return maxFrameSize;
    }

    public void setMaxFrameSize(int maxFrameSize) {
        this.maxFrameSize = maxFrameSize;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public byte[] getRandom() {
        return random;
    }

    public void setRandom(byte[] random) {
        this.random = random;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getAuthCodeId() {
        return authCodeId;
    }

    public void setAuthCodeId(String authCodeId) {
        this.authCodeId = authCodeId;
    }
}
