/*
 * Stand-in for the vendor soft-network framework's PublishOption: strategy, service filters, mode and
 * the extra info (JSON) that the other devices see as this device's service data.
 */
package com.hihonor.android.softnet.connect;

import java.util.ArrayList;
import java.util.List;

public class PublishOption {
    private final Strategy strategy;

    private final List<ServiceFilter> serviceFilters;

    private final int mode;

    private final String extInfo;

    private PublishOption(Builder builder) {
        strategy = builder.strategy;
        serviceFilters = new ArrayList<>(builder.serviceFilters);
        mode = builder.mode;
        extInfo = builder.extInfo;
    }

    public Strategy getStrategy() {
        return strategy;
    }

    public List<ServiceFilter> getServiceFilters() {
        return new ArrayList<>(serviceFilters);
    }

    public int getPublishMode() {
        return mode;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public static class Builder {
        private Strategy strategy = Strategy.COAP;

        private List<ServiceFilter> serviceFilters = new ArrayList<>();

        private int mode;

        private String extInfo = "";

        public Builder strategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public Builder serviceFilters(List<ServiceFilter> filters) {
            this.serviceFilters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
            return this;
        }

        public Builder publishMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder extInfo(String extInfo) {
            this.extInfo = extInfo;
            return this;
        }

        public PublishOption build() {
            return new PublishOption(this);
        }
    }
}
