package com.hihonor.hwddmp.configmanage;

/**
 * A product found by its network (hotspot) name, with the BSSID it was seen under.
 */
public class NetworkProductInfo {
    private final String productId;

    private final String bssid;

    public NetworkProductInfo(String productId, String bssid) {
        this.productId = productId;
        this.bssid = bssid;
    }

    public String getProductId() {
        return productId;
    }

    public String getBssid() {
        return bssid;
    }
}
