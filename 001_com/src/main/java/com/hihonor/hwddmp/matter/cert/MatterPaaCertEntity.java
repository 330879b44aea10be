package com.hihonor.hwddmp.matter.cert;

/**
 * One product attestation authority certificate, keyed by its subject key id.
 */
public class MatterPaaCertEntity {
    public String mSkid;

    public String mPaa;

    public MatterPaaCertEntity() {
    }
}
