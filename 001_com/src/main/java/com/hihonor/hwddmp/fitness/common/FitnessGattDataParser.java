/*
 * Decodes little-endian unsigned and two's-complement signed integers of one to four bytes from a
 * byte array. It returns -1 when the array is null or too short, or when the format code is
 * unknown. The low four bits of a format code give the byte count that getIntValue checks before
 * reading, and the high nibble picks unsigned (1) or signed (2) decoding. The private helpers
 * first assemble the unsigned value and then sign-extend it when needed.
 */
package com.hihonor.hwddmp.fitness.common;

import com.hihonor.hwddmp.utils.LogUtil;

public class FitnessGattDataParser {
    /**
     * The low nibble of each format code is its length in bytes: 18 & 0xF = 2, 19 & 0xF = 3, and
     * 36 & 0xF = 4.
     */
    public static final int INT_FROM_2_BYTES = 18;
    public static final int INT_FROM_3_BYTES = 19;
    public static final int INT_FROM_4_BYTES = 20;
    public static final int INT_FROM_BYTE = 17;
    public static final int SIGNED_FROM_2_BYTES = 34;
    public static final int SIGNED_FROM_4_BYTES = 36;
    public static final int SIGNED_FROM_BYTE = 33;
    protected static final int ERROR_CODE = -1;
    protected static final int INT_0XF = 15;
    private static final int BYTE_DIGITS_16 = 16;
    private static final int BYTE_DIGITS_1 = 1;
    private static final int BYTE_DIGITS_24 = 24;
    private static final int BYTE_DIGITS_8 = 8;
    private static final int BYTE_DIGITS_32 = 32;
    private static final int INT_0XFF = 255;
    private static final int OFFSET_1 = 1;
    private static final int OFFSET_2 = 2;
    private static final int OFFSET_3 = 3;
    private static final int FACTOR = -1;
    private static final String TAG = "GattDataParser";

    public int getInt(byte[] srcBytes, int type) {
        return getIntValue(srcBytes, type, 0);
    }

    public int getIntValue(byte[] srcBytes, int type, int offset) {
        // Example: type 20 needs 4 bytes, so offset 3 on a 6-byte array fails (4 + 3 > 6), while
        // offset 2 passes.
        if (srcBytes == null || getTypeLength(type) + offset > srcBytes.length) {
            return -1;
        }
        switch (type) {
            case INT_FROM_BYTE:
                return unsignedByteToInt(srcBytes[offset]);
            case INT_FROM_2_BYTES:
                return unsignedBytesToInt(srcBytes[offset], srcBytes[offset + 1]);
            case INT_FROM_3_BYTES:
                return unsignedBytesToInt(srcBytes[offset], srcBytes[offset + 1],
                        srcBytes[offset + OFFSET_2]);
            case INT_FROM_4_BYTES:
                return unsignedBytesToInt(srcBytes[offset],
                        srcBytes[offset + 1], srcBytes[offset + OFFSET_2],
                        srcBytes[offset + OFFSET_3]);
            case SIGNED_FROM_BYTE:
                return unsignedToSigned(unsignedByteToInt(srcBytes[offset]), BYTE_DIGITS_8);
            case SIGNED_FROM_2_BYTES:
                return unsignedToSigned(unsignedBytesToInt(srcBytes[offset],
                        srcBytes[offset + 1]), BYTE_DIGITS_16);
            case SIGNED_FROM_4_BYTES:
                return unsignedToSigned(unsignedBytesToInt(srcBytes[offset],
                        srcBytes[offset + 1], srcBytes[offset + OFFSET_2],
                        srcBytes[offset + OFFSET_3]), BYTE_DIGITS_32);
            // A code such as 35 passes the length check as 3 bytes but has no case here, so it
            // returns -1.
            default:
                LogUtil.e(TAG, "no format Type");
                return -1;
        }
    }

    /**
     * Always reads three unsigned bytes, the same as INT_FROM_3_BYTES, with its own bounds check
     * of offset + 3.
     */
    public int getIntValue(byte[] srcBytes, int offset) {
        if (srcBytes == null || offset + OFFSET_3 > srcBytes.length) {
            return -1;
        }

        return unsignedBytesToInt(srcBytes[offset], srcBytes[offset + 1],
                srcBytes[offset + OFFSET_2]);
    }

    private int getTypeLength(int type) {
        return type & INT_0XF;
    }

    private int unsignedByteToInt(byte src) {
        return src & INT_0XFF;
    }

    private int unsignedBytesToInt(byte byte0, byte byte1) {
        // The first byte is the least significant, so the bytes 0x34, 0x12 give 0x1234 = 4660.
        return unsignedByteToInt(byte0) + (unsignedByteToInt(byte1) << BYTE_DIGITS_8);
    }

    private int unsignedBytesToInt(byte byte0, byte byte1, byte byte2) {
        return unsignedByteToInt(byte0) + (unsignedByteToInt(byte1) << BYTE_DIGITS_8)
                + (unsignedByteToInt(byte2) << BYTE_DIGITS_16);
    }

    private int unsignedBytesToInt(byte byte0, byte byte1, byte byte2, byte byte3) {
        return unsignedByteToInt(byte0) + (unsignedByteToInt(byte1) << BYTE_DIGITS_8)
                + (unsignedByteToInt(byte2) << BYTE_DIGITS_16)
                + (unsignedByteToInt(byte3) << BYTE_DIGITS_24);
    }

    private int unsignedToSigned(int unsigned, int size) {
        // Sign-extends by testing bit size-1. For size 8 and 0xFE (254), bit 7 is set, so the
        // result is -(128 - (127 & 254)) = -(128 - 126) = -2. A value without the top bit set is
        // returned unchanged.
        if ((unsigned & (BYTE_DIGITS_1 << size - BYTE_DIGITS_1)) != 0) {
            unsigned = FACTOR * ((BYTE_DIGITS_1 << size - BYTE_DIGITS_1)
                    - (((BYTE_DIGITS_1 << size - BYTE_DIGITS_1) - 1) & unsigned));
        }
        return unsigned;
    }
}
