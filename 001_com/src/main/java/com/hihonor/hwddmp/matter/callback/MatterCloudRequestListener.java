package com.hihonor.hwddmp.matter.callback;

import com.hihonor.hwddmp.matter.model.MatterNocRequest;

/**
 * Asks the cloud for the certificates that commissioning a Matter device needs.
 */
public interface MatterCloudRequestListener {
    /**
     * A node operational certificate (NOC) is needed for a device being commissioned.
     */
    void onNocRequestNeeded(MatterNocRequest nocRequest, MatterNocCallback callback);

    /**
     * The product attestation authority (PAA) certificate with this subject key id is needed.
     */
    void onPAARequestNeeded(String skid, MatterPAACallback callback);
}
