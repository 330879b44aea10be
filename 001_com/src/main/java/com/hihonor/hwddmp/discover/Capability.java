package com.hihonor.hwddmp.discover;

/**
 * Service capabilities that a device publishes or a subscriber looks for. The ordinal travels in
 * parcels, in BLE advertisements (one bit per ordinal in the capability byte) and as the id of
 * custom data, so the order of the constants is part of the wire format.
 */
public enum Capability {
    CAST_PLUS,
    DVKIT,
    PC_COLLABORATION,
    PC_COLLABORATION2,
    MBB,
    MLINK_BIND,
    MLINK_NET,
    MLINK_ALL_STATUS,
    CONFIG_NETWORK,
    MAGICHOME;

    /**
     * Maps a capability name, as written in CoAP service data, to its constant.
     *
     * @param name constant name, case-insensitive
     * @return the capability, or null when the name is unknown
     */
    public static Capability fromString(String name) {
        if (name == null) {
            return null;
        }
        for (Capability capability : values()) {
            if (capability.name().equalsIgnoreCase(name.trim())) {
                return capability;
            }
        }
        return null;
    }
}
