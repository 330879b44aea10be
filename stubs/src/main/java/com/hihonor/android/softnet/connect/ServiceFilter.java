/*
 * Stand-in for the vendor soft-network framework's ServiceFilter: one service id.
 */
package com.hihonor.android.softnet.connect;

public class ServiceFilter {
    private final String serviceId;

    private ServiceFilter(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public static class Builder {
        private String serviceId;

        public Builder serviceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public ServiceFilter build() {
            return new ServiceFilter(serviceId);
        }
    }
}
