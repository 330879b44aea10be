/*
 * Holds the shared constants of the discover package: payload size limits, bit masks, identifiers,
 * map keys, result codes, and the service UUIDs kept both as UUID and as ParcelUuid. Each UUID
 * string has the Bluetooth base-UUID form, which widens a 16-bit value to 128 bits. The members
 * are package-private for use by other classes in the package; for example,
 * UniBleApi.getScanParameter reads SCAN_PARAMETER.
 */
package com.hihonor.hwddmp.discover;

import android.os.ParcelUuid;

import java.util.UUID;

class UniBleConstants {
    static final int ADVERTISEDATA_MAX_LEN = 24;

    static final int ADVERTISE_INTERVAL = 32;

    static final String ALI_PAY_STRING_UUID_CLOSERANGE = "00003802-0000-1000-8000-00805F9B34FB";

    static final int BROADCAST_MAX_LEN = 51;

    static final int BROADCAST_TL_LEN = 1;

    static final int BYTE_LENGTH = 8;

    /**
     * Keeps the low 8 bits of an int, so 0x1FF & 255 gives 0xFF.
     */
    static final int BYTE_MASK = 255;

    static final String COMMON_DEVICE_INFO_KEY_DEVICE_ID_HASH = "DeviceIdHash";

    static final String COMMON_DEVICE_INFO_KEY_DEVICE_NAME = "DeviceName";

    static final String COMMON_DEVICE_INFO_KEY_DEVICE_TYPE = "DeviceType";

    static final int CUST_DATA_MAX_LEN = 14;

    /**
     * This mask and DATA_TYPE_MASK split one byte into halves. 15 (0x0F) keeps the low four bits
     * and 240 (0xF0) the high four, so 0x3A gives 0x0A and 0x30.
     */
    static final int DATA_LENGTH_MASK = 15;

    static final int DATA_TYPE_MASK = 240;

    static final String DEFAULT_DEVICE_NAME = "unknow";

    static final int DEVICE_NAME_MAX_LEN = 15;

    static final byte DEVICE_NAME_TERMINATOR = 0;

    static final int ERROR = -1;

    static final int HONOR_COMPANY_ID = 637;

    static final int HONOR_MANUFACTURE_ID = 2502;

    static final String HONOR_STRING_UUID_CLOSERANGE = "0000FCF8-0000-1000-8000-00805F9B34FB";

    static final String MAGICLINK_DEVICE_INFO_KEY = "MagicLink";

    static final long MAX_REPLY_MILLIS = 6000L;

    static final int MLINK_VERSION = 0;

    static final String NO_ACCOUNT = "0000";

    static final int SCANRESPONSEDATA_MAX_LEN = 27;

    static final int SCAN_INTERVAL_POSITION = 2;

    static final int SCAN_MODE_POSITION = 0;

    static final boolean SCAN_PARMS_CONNECTABLE = true;

    static final boolean SCAN_PARMS_SCANNABLE = true;

    static final int SCAN_WINDOW_POSITION = 1;

    static final int SHORT_USER_ID_HASH_LEN = 2;

    static final String STRING_UUID_CLOSERANGE = "0000FDEE-0000-1000-8000-00805F9B34FB";

    static final int SUCCESS = 0;

    private static final String TAG = "UniBleConstants";

    static final int TERMINATOR_LEN = 1;

    static final int VALID_RSSI_LOW_VALUE = -87;

    static final int VERSION = 0x04;

    /**
     * Parsed during class initialization. A malformed string would make UUID.fromString throw
     * IllegalArgumentException and fail class loading.
     */
    static final UUID UUID_CLOSERANGE = UUID.fromString(STRING_UUID_CLOSERANGE);

    static final ParcelUuid PARCEL_UUID_CLOSERANGE =
            new ParcelUuid(UUID_CLOSERANGE);

    static final UUID ALI_PAY_UUID_CLOSERANGE = UUID.fromString(ALI_PAY_STRING_UUID_CLOSERANGE);

    static final ParcelUuid ALI_PAY_PARCEL_UUID_CLOSERANGE =
            new ParcelUuid(ALI_PAY_UUID_CLOSERANGE);

    static final UUID HONOR_UUID_CLOSERANGE = UUID.fromString(HONOR_STRING_UUID_CLOSERANGE);

    static final ParcelUuid HONOR_PARCEL_UUID_CLOSERANGE =
            new ParcelUuid(HONOR_UUID_CLOSERANGE);


    /**
     * Indexed by ExchangeFreq ordinal in UniBleApi.getScanParameter, so the entries must follow
     * the order of that enum's constants.
     */
    static final int[] SCAN_PARAMETER = {
            1003,
            1011,
            1015,
            1019,
            1020
    };
    /**
     * Must stay below the ParcelUuid fields it lists. Static fields initialize in textual order,
     * so if this were moved above them it would hold nulls.
     */
    static final ParcelUuid[] UUID_LIST = new ParcelUuid[]{
            PARCEL_UUID_CLOSERANGE,
            ALI_PAY_PARCEL_UUID_CLOSERANGE
    };

    /**
     * Result codes 1 to 7, a separate range from UniBleApi's 10001-based codes.
     */
    static class DiscoverResult {

        public static final int BT_OFF = 6;
        public static final int BT_PERMISSION_DENIED = 7;

        public static final int HANDLER_NOT_INIT = 5;

        public static final int MODE_ILLEGAL = 4;

        public static final int PARAMS_ERROR = 1;
        public static final int REPEAT_INVOKE = 3;

        public static final int SUBSCRIBE_INFO_MAP_ERROR = 2;
    }
}
