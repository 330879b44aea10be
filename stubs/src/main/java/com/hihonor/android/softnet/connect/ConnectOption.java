/*
 * Stand-in for the vendor soft-network framework's ConnectOption: strategy and extra info of a
 * connection request.
 */
package com.hihonor.android.softnet.connect;

public class ConnectOption {
    private final Strategy strategy;

    private final String extInfo;

    private ConnectOption(Strategy strategy, String extInfo) {
        this.strategy = strategy;
        this.extInfo = extInfo;
    }

    public Strategy getStrategy() {
        return strategy;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public static class Builder {
        private Strategy strategy = Strategy.COAP;

        private String extInfo = "";

        public Builder strategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public Builder extInfo(String extInfo) {
            this.extInfo = extInfo;
            return this;
        }

        public ConnectOption build() {
            return new ConnectOption(strategy, extInfo);
        }
    }
}
