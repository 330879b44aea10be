package com.hihonor.hwddmp.discover;

/**
 * Business type carried in byte 1 of the close-range BLE service data.
 */
public enum UniProtocolType {
    NEAR_DISCOVERY(1),
    DISTRIBUTED(5),
    UNKNOWN(-1);

    private final int mValue;

    UniProtocolType(int value) {
        mValue = value;
    }

    /**
     * @param type business byte of the service data
     * @return its protocol type, UNKNOWN for any other value
     */
    public static UniProtocolType getUniProtocolType(byte type) {
        for (UniProtocolType protocolType : values()) {
            if (protocolType != UNKNOWN && protocolType.mValue == type) {
                return protocolType;
            }
        }
        return UNKNOWN;
    }
}
