package com.hihonor.hwddmp.discover;

/**
 * The medium a publish or a discovery runs on. The ordinal travels in parcels.
 */
public enum ExchangeMedium {
    AUTO,
    BLE,
    BT,
    COAP,
    MDNS,
    MAGICLINK_ALL,
    MAGICLINK_AP,
    MAGICLINK_BLE,
    MAGICLINK_COAP,
    THIRD_PARTY_SDK,
    THIRD_PARTY_ROUTER
}
