package com.hihonor.hwddmp.servicebus.superbroadcast;

/**
 * What a super broadcast carries; its byte goes on the air.
 */
public enum SuperBroadcastType {
    CONNECTION_MODULE_DATA((byte) 1),
    APP_DATA((byte) 2),
    REMOTE_SERVICE_DATA((byte) 3);

    private final byte value;

    SuperBroadcastType(byte value) {
        this.value = value;
    }

    public byte toByte() {
        return value;
    }

    /**
     * The type of the byte, or null for an unknown byte.
     */
    public static SuperBroadcastType fromByte(byte value) {
        for (SuperBroadcastType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
