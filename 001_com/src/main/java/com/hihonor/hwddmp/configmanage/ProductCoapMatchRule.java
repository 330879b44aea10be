package com.hihonor.hwddmp.configmanage;

import com.google.gson.annotations.SerializedName;

/**
 * A product's CoAP shelf rule: the match rule JSON handed to the CoAP matcher, which parses it
 * back into this type to read the CoapDiscoverRule.
 */
public class ProductCoapMatchRule {
    private String productId;

    private String matchRule;

    @SerializedName("CoapDiscoverRule")
    private ProductCoapDiscoverRule coapDiscoverRule;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(String matchRule) {
        this.matchRule = matchRule;
    }

    public ProductCoapDiscoverRule getCoapDiscoverRule() {
        return coapDiscoverRule;
    }
}
