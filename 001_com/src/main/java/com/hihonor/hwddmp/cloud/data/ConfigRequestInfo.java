package com.hihonor.hwddmp.cloud.data;

/**
 * The request of CloudShelfDeviceManager.getConfigInfo, read with Gson from the caller's JSON.
 */
public class ConfigRequestInfo {
    private String productId;

    private String uniqueId;

    public String getProductId() {
        return productId;
    }

    public String getUniqueId() {
        return uniqueId;
    }
}
