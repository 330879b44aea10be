/*
 * Holds one CoAP scan message as plain mutable fields, each with a getter and a setter and no
 * checks. Each string (option, payload, destination address) sits beside its own length field.
 * Nothing here keeps a string and its length in step, so whoever sets one must set the other too.
 */
package com.hihonor.hwddmp.discover;

/**
 * One CoAP scan message of the protocol-shelf discovery as MLinkCoapNative sends it: header
 * fields, the request path (option), the payload and the destination address.
 */
public class ShelfCoapDiscoveryInfo {
    private int mCoapVersion;

    private int mCoapType;

    private int mCoapCode;

    private String mCoapOption;

    /**
     * Set separately from mCoapOption and never derived from it, so it keeps its last value if
     * only the option changes.
     */
    private int mCoapOptionLen;

    private String mCoapPayload;

    private int mCoapPayloadLen;

    private String mDstIpAddr;

    private int mDstIpAddrLen;

    /**
     * Leaves every int at 0 and every string null until the setters fill them.
     */
    public ShelfCoapDiscoveryInfo() {
    }

    public int getCoapVersion() {
        return mCoapVersion;
    }

    public void setCoapVersion(int coapVersion) {
        mCoapVersion = coapVersion;
    }

    public int getCoapType() {
        return mCoapType;
    }

    public void setCoapType(int coapType) {
        mCoapType = coapType;
    }

    public int getCoapCode() {
        return mCoapCode;
    }

    public void setCoapCode(int coapCode) {
        mCoapCode = coapCode;
    }

    public String getCoapOption() {
        return mCoapOption;
    }

    public void setCoapOption(String coapOption) {
        mCoapOption = coapOption;
    }

    public int getCoapOptionLen() {
        return mCoapOptionLen;
    }

    public void setCoapOptionLen(int coapOptionLen) {
        mCoapOptionLen = coapOptionLen;
    }

    public String getCoapPayload() {
        return mCoapPayload;
    }

    public void setCoapPayload(String coapPayload) {
        mCoapPayload = coapPayload;
    }

    public int getCoapPayloadLen() {
        return mCoapPayloadLen;
    }

    public void setCoapPayloadLen(int coapPayloadLen) {
        mCoapPayloadLen = coapPayloadLen;
    }

    public String getDstIpAddr() {
        return mDstIpAddr;
    }

    public void setDstIpAddr(String dstIpAddr) {
        mDstIpAddr = dstIpAddr;
    }

    public int getDstIpAddrLen() {
        return mDstIpAddrLen;
    }

    /**
     * Like the other length setters, this one stores the value as given, without comparing it to
     * mDstIpAddr.
     */
    public void setDstIpAddrLen(int dstIpAddrLen) {
        mDstIpAddrLen = dstIpAddrLen;
    }
}
