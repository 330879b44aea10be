package com.hihonor.hwddmp.discover;

/**
 * The way a found device can be reached; each ConnectAddr carries one. The ordinal travels in
 * parcels.
 */
public enum ConnectType {
    BLE,
    BR,
    COAP,
    LAN,
    P2P,
    MQTT,
    MAGICLINK_AP,
    MAGICLINK_BLE,
    MAGICLINK_BLE_PROXY,
    MAGICLINK_COAP,
    MAGICLINK_IPP,
    MAGICLINK_IPPS,
    MAGICLINK_USCAN,
    MAGICLINK_USCANS,
    MAGICLINK_MDNS_PRINTER_TCP,
    MATTER_BLE,
    MATTER_MDNS,
    THIRD_PARTY_ROUTER,
    THIRD_PART_SDK,
    TRANSPARENT_BLE,
    TRANSPARENT_BR
}
