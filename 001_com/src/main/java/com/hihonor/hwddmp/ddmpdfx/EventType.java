package com.hihonor.hwddmp.ddmpdfx;

/**
 * The analytics events of the device-ability statistics; the id is the event name the collector
 * receives.
 */
public enum EventType {
    BIG_DATA_DEVICE_DISCOVERY("device_discovery"),
    BIG_DATA_DEVICE_CAPABILITY_ENTRANCE("device_capability_entrance"),
    BIG_DATA_DEVICE_CONNECT("device_connect"),
    BIG_DATA_DEVICE_CONFIG_NETWORK("device_config_network"),
    BIG_DATA_DEVICE_VERIFY("device_verify"),
    BIG_DATA_DEVICE_REGISTER("device_register"),
    BIG_DATA_DEVICE_COMMON_FAULT("device_common_fault"),
    MAGICLINK_SVC("magiclink_svc");

    private final String id;

    EventType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
