package com.hihonor.hwddmp.matter.cert;

/**
 * The controller certificates of this app for one home or user: NOC, issuing CA certificate
 * (ICAC), fabric and node ids, and the encrypted identity protection key with its IV.
 */
public class MatterControllerCertEntity {
    public String mAppDevId;

    public String mHomeId;

    public String mUserId;

    public String mNoc;

    public String mIcac;

    public String mIpk;

    public String mIpkIv;

    public long mFabricId;

    public long mNodeId;

    public MatterControllerCertEntity() {
    }
}
