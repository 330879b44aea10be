/*
 * Pair of business id and device id. The no-argument constructor leaves both null, which
 * LinkDevice.isValidBusinessInfo rejects, as it does empty strings.
 */
package com.hihonor.controlcenter_aar.bean;

/**
 * A business that a linked device offers.
 */
public class HnBusinessInfo {
    private String businessId;

    private String deviceId;

    public HnBusinessInfo() {
    }

    public HnBusinessInfo(String businessId, String deviceId) {
        this.businessId = businessId;
        this.deviceId = deviceId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
