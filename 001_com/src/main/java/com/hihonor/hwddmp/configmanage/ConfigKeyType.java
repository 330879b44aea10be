/*
 * Maps the integer keys of a config header to named constants and back. Each constant stores its
 * key in value, and getValue returns it. valueOf(int) does the reverse lookup with an explicit
 * switch rather than the ordinal, because the keys are sparse: they run 1 to 9, 11 to 16, 101, and
 * 103 to 118. Any integer that is not listed, such as 10, 102 or 0, resolves to INVALID. Adding a
 * constant therefore also needs a matching case in valueOf, or its key will decode as INVALID.
 */
package com.hihonor.hwddmp.configmanage;

/**
 * 表头信息内容枚举
 */
public enum ConfigKeyType {
    /**
     * Holds -1, but valueOf has no case for -1; valueOf(-1) still yields INVALID through the
     * default branch.
     */
    INVALID(-1),

    ALL_JSON_FILE_VERSION(1),

    ALL_PRODUCT_ID(2),

    ALL_PROTOCOL_SHELF_TYPE(3),

    ALL_BUSINESS_TYPE(4),

    ALL_DISCOVERY_TYPE(5),

    ALL_DATA_MTU(6),

    ALL_MATCH_TYPE(7),

    ALL_MATCH_PATTERN(8),

    ALL_MATCH_RULE(9),

    ALL_PAIR_TYPE(11),

    ALL_BIND_TYPE(12),

    ALL_CONFIG_NETWORK(13),

    ALL_CLOUD_REGISTER_TYPE(14),

    ALL_SHELF_VERSION(15),

    ALL_DEVICE_MODE(16),

    RESOURCE_JSON_FILE_VERSION(101),

    RESOURCE_ID(103),

    RESOURCE_VERSION(104),

    RESOURCE_DIGEST(105),

    RESOURCE_PUBLISH_MODE(106),

    RESOURCE_ENTRY_CLASS(107),

    RESOURCE_NAME(108),

    RESOURCE_SIZE(109),

    RESOURCE_PROTOCOL_TYPE(110),

    RESOURCE_SHELF_VERSION(111),

    RESOURCE_VERSION_ID(112),

    ALL_PARTNER_ID(113),

    IS_FROM_CLOUD(114),

    DEVICE_RSSI_REFERENCE(115),
    DEVICE_CONFIRM_RSSI_DIFF(116),
    DEVICE_CONFIRM_SCAN_MODE(117),
    DEVICE_CONFIRM_SCAN_SAMPLING_NUM(118);
    /**
     * The wire key for this constant, separate from ordinal(), so reordering the constants does
     * not change the keys.
     */
    private final int value;

    ConfigKeyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** valueOf
     *
     * @param value value
     * @return ConfigKeyType
     */
    public static ConfigKeyType valueOf(int value) {
        // Overloads the compiler-generated valueOf(String), which looks constants up by name; this
        // one looks them up by key. For example, valueOf(11) returns ALL_PAIR_TYPE and valueOf(10)
        // returns INVALID.
        switch (value) {
            case 1:
                return ALL_JSON_FILE_VERSION;
            case 2:
                return ALL_PRODUCT_ID;
            case 3:
                return ALL_PROTOCOL_SHELF_TYPE;
            case 4:
                return ALL_BUSINESS_TYPE;
            case 5:
                return ALL_DISCOVERY_TYPE;
            case 6:
                return ALL_DATA_MTU;
            case 7:
                return ALL_MATCH_TYPE;
            case 8:
                return ALL_MATCH_PATTERN;
            case 9:
                return ALL_MATCH_RULE;
            case 11:
                return ALL_PAIR_TYPE;
            case 12:
                return ALL_BIND_TYPE;
            case 13:
                return ALL_CONFIG_NETWORK;
            case 14:
                return ALL_CLOUD_REGISTER_TYPE;
            case 15:
                return ALL_SHELF_VERSION;
            case 16:
                return ALL_DEVICE_MODE;
            case 101:
                return RESOURCE_JSON_FILE_VERSION;
            case 103:
                return RESOURCE_ID;
            case 104:
                return RESOURCE_VERSION;
            case 105:
                return RESOURCE_DIGEST;
            case 106:
                return RESOURCE_PUBLISH_MODE;
            case 107:
                return RESOURCE_ENTRY_CLASS;
            case 108:
                return RESOURCE_NAME;
            case 109:
                return RESOURCE_SIZE;
            case 110:
                return RESOURCE_PROTOCOL_TYPE;
            case 111:
                return RESOURCE_SHELF_VERSION;
            case 112:
                return RESOURCE_VERSION_ID;
            case 113:
                return ALL_PARTNER_ID;
            case 114:
                return IS_FROM_CLOUD;
            case 115:
                return DEVICE_RSSI_REFERENCE;
            case 116:
                return DEVICE_CONFIRM_RSSI_DIFF;
            case 117:
                return DEVICE_CONFIRM_SCAN_MODE;
            case 118:
                return DEVICE_CONFIRM_SCAN_SAMPLING_NUM;
            default:
                return INVALID;
        }
    }
}
