/*
 * A holder for the peer's bind state, filled through its setters. It checks no value, and each
 * field starts at zero.
 */
package com.hihonor.hwddmp.connection.bluetooth.mbb;

/**
 * The peer's bind state: status and its detail, bind version, MTU and the base of the encryption counter.
 */
public class MbbBindStateResp {
    private int bindStatus;

    private int bindStatusInfo;

    private int bindVersion;

    private int mtu;

    /**
     * A long, the same type that IDeviceService.setEncryptCounter takes.
     */
    private long baseCounter;

    public int getBindStatus() {
        return bindStatus;
    }

    public void setBindStatus(int bindStatus) {
        this.bindStatus = bindStatus;
    }

    public void setBindStatusInfo(int bindStatusInfo) {
        this.bindStatusInfo = bindStatusInfo;
    }

    public int getBindVersion() {
        return bindVersion;
    }

    public void setBindVersion(int bindVersion) {
        this.bindVersion = bindVersion;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public long getBaseCounter() {
        return baseCounter;
    }

    public void setBaseCounter(long baseCounter) {
        this.baseCounter = baseCounter;
    }
}
