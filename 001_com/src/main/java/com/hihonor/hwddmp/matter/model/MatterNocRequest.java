package com.hihonor.hwddmp.matter.model;

/**
 * What the cloud needs to issue a node operational certificate for a device being commissioned:
 * the device's vendor and product ids, attestation certificate id and CSR, and the registration
 * the request belongs to.
 */
public class MatterNocRequest {
    private String mVid;

    private String mPid;

    private String mDacId;

    private String mCsr;

    private String mRegId;

    private String mVerifyCode;

    private String mHomeId;

    public MatterNocRequest(String vid, String pid, String dacId, String csr) {
        mVid = vid;
        mPid = pid;
        mDacId = dacId;
        mCsr = csr;
    }

    public String getmVid() {
        return mVid;
    }

    public String getmPid() {
        return mPid;
    }

    public String getmDacId() {
        return mDacId;
    }

    public String getmCsr() {
        return mCsr;
    }

    public String getmRegId() {
        return mRegId;
    }

    public void setmRegId(String regId) {
        mRegId = regId;
    }

    public String getmVerifyCode() {
        return mVerifyCode;
    }

    public void setmVerifyCode(String verifyCode) {
        mVerifyCode = verifyCode;
    }

    public String getmHomeId() {
        return mHomeId;
    }

    public void setmHomeId(String homeId) {
        mHomeId = homeId;
    }
}
