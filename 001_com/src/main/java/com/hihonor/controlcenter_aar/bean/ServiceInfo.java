package com.hihonor.controlcenter_aar.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A running business of this device and the peer devices it is connected with (id to name).
 */
public class ServiceInfo {
    /**
     * The business has no connected device.
     */
    public static final int STATUS_IDLE = 0;

    /**
     * The business is connected with at least one device.
     */
    public static final int STATUS_CONNECTED = 1;

    private final String businessId;

    private final Map<String, String> connectedDevIdNameMap = new LinkedHashMap<>();

    public ServiceInfo(String businessId) {
        this.businessId = businessId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public Map<String, String> getConnectedDevIdNameMap() {
        return connectedDevIdNameMap;
    }

    public int getStatus() {
        return connectedDevIdNameMap.isEmpty() ? STATUS_IDLE : STATUS_CONNECTED;
    }
}
