package com.hihonor.hwddmp.discover;

import java.util.Locale;

/**
 * Kind of a found device. Each type has a one-byte code, used in BLE advertisements and CoAP
 * device descriptions (written as two hex digits), and a protocol-shelf name, used by the product
 * configuration.
 */
public enum DeviceType {
    SMART_PHONE((byte) 0x0E, "phone"),
    SMART_PAD((byte) 0x11, "pad"),
    SMART_TV((byte) 0x9C, "tv"),
    DESKTOP_PC((byte) 0x0C, "pc"),
    LAPTOP((byte) 0x0D, "laptop"),
    SMART_CAR((byte) 0x83, "car"),
    SPORT_HEALTH((byte) 0x06, "health"),
    AP_VIDEO((byte) 0x21, "video"),
    MAGIC_LINK_DEV((byte) 0x22, "magiclink"),
    MAGIC_LINK_PRINTER_MOPRIA((byte) 0x23, "mopria"),
    MAGIC_LINK_PRINTER_SDK((byte) 0x24, "printer"),
    MATTER((byte) 0x25, "matter");

    private final byte mCode;

    private final String mTypeStr;

    DeviceType(byte code, String typeStr) {
        mCode = code;
        mTypeStr = typeStr;
    }

    /**
     * @return the one-byte code of this type
     */
    public byte toByte() {
        return mCode;
    }

    /**
     * @return the code as two upper-case hex digits, e.g. "0D"
     */
    public String toHexString() {
        return String.format(Locale.ROOT, "%02X", mCode & 0xFF);
    }

    /**
     * @param code one-byte code
     * @return the type with this code, or null
     */
    public static DeviceType fromByte(byte code) {
        for (DeviceType type : values()) {
            if (type.mCode == code) {
                return type;
            }
        }
        return null;
    }

    /**
     * @param hex the code in hex, e.g. "0D" or "d"
     * @return the type with this code, or null when the string is not a known code
     */
    public static DeviceType fromHexString(String hex) {
        if (hex == null || hex.trim().isEmpty()) {
            return null;
        }
        try {
            int value = Integer.parseInt(hex.trim(), 16);
            if (value < 0 || value > 0xFF) {
                return null;
            }
            return fromByte((byte) value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @param typeStr a protocol-shelf type name from the product configuration (e.g. "video") or
     *     the constant's name
     * @return the matching type, or null
     */
    public static DeviceType fromDeviceTypeStr(String typeStr) {
        if (typeStr == null) {
            return null;
        }
        for (DeviceType type : values()) {
            if (type.mTypeStr.equalsIgnoreCase(typeStr) || type.name().equalsIgnoreCase(typeStr)) {
                return type;
            }
        }
        return null;
    }
}
