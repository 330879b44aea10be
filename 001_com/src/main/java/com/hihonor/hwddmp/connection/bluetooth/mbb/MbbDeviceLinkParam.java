/*
 * Plain mutable holder: each getter and setter passes the value straight through with no checks or
 * ranges. Unset numbers read 0, randA reads null and HiChain support reads false.
 */
package com.hihonor.hwddmp.connection.bluetooth.mbb;

/**
 * The link parameters the peer answers with: protocol version, frame size, MTU, send interval, auth version with random A, and HiChain support.
 */
public class MbbDeviceLinkParam {
    private int linkProtoVer;

    private int maxFrameSize;

    private int mtu;

    private int interval;

    private int authVer;

    /**
     * Stored and returned as the same String reference. Nothing here parses, copies or checks it,
     * so any format rule rests with whoever sets it.
     */
    private String randA;

    private boolean supportHiChain;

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

    public int getAuthVer() {
        return authVer;
    }

    public void setAuthVer(int authVer) {
        this.authVer = authVer;
    }

    public String getRandA() {
        return randA;
    }

    public void setRandA(String randA) {
        this.randA = randA;
    }

    public boolean isSupportHiChain() {
        return supportHiChain;
    }

    public void setSupportHiChain(boolean supportHiChain) {
        this.supportHiChain = supportHiChain;
    }
}
