package com.hihonor.hwddmp.discover;

/**
 * Types of the TLV entries in close-range BLE advertisements. The ordinal is the type written in
 * the high four bits of each entry's header byte, so there are at most 16 types and the order is
 * part of the wire format. UNKNOWN stands for a type this side does not know.
 */
public enum UniBleDataType {
    BR_MAC,
    DEVICE_TYPE,
    DEVICE_ID_HASH,
    PRODUCT_ID,
    DEVICE_NAME,
    CUST,
    USER_ID,
    DEVICE_STATE,
    DEVICE_IDENTITY,
    UNKNOWN;

    /**
     * @param value the type number
     * @return the type with this ordinal, or UNKNOWN
     */
    public static UniBleDataType fromByte(byte value) {
        if (value >= 0 && value < UNKNOWN.ordinal()) {
            return values()[value];
        }
        return UNKNOWN;
    }
}
