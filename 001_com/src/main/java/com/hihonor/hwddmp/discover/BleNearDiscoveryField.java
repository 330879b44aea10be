package com.hihonor.hwddmp.discover;

/**
 * Fields of the near-discovery BLE extension: each is one type byte followed by a value of a fixed
 * length. UNKNOWN (length 0) stands for a type byte this side does not know, so only that byte is
 * skipped.
 */
public enum BleNearDiscoveryField {
    MODEL_ID(0x01, 3),
    NEW_MODEL_ID(0x02, 4),
    SUB_MODEL_ID(0x03, 1),
    DEVICE_ICON(0x04, 2),
    CUST_DATA(0x05, 4),
    PAIRED_DEVICE_ID(0x06, 6),
    PAIRED_DEVICE_NUM(0x07, 1),
    CONNECTED_DEVICE_NUM(0x08, 1),
    MAX_CONNECT_NUM(0x09, 1),
    MAX_PAIRED_NUM(0x0A, 1),
    DUAL_MODE_DEVICE_CODE(0x0B, 6),
    TOTAL_BATTERY(0x0C, 1),
    LEFT_EAR_BATTERY(0x0D, 1),
    RIGHT_EAR_BATTERY(0x0E, 1),
    CHARGING_BOX_POWER(0x0F, 1),
    BLUETOOTH_BASIC_FEATURES(0x10, 1),
    BROADCAST_SEQUENCE_NUM(0x11, 1),
    I_CONNECT(0x12, 1),
    RSSI(0x13, 1),
    MACRO_ADV_POWER(0x14, 1),
    UNKNOWN(-1, 0);

    private final int mType;

    private final int mLength;

    BleNearDiscoveryField(int type, int length) {
        mType = type;
        mLength = length;
    }

    /**
     * @return length of the value in bytes
     */
    public int getLength() {
        return mLength;
    }

    /**
     * @param type the field's type byte
     * @return the field, or UNKNOWN
     */
    public static BleNearDiscoveryField getTypeByByte(byte type) {
        for (BleNearDiscoveryField field : values()) {
            if (field.mType == (type & 0xFF)) {
                return field;
            }
        }
        return UNKNOWN;
    }
}
