package com.hihonor.hwddmp.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;


/**
 * BinaryUtils
 *
 */
public class BinaryUtils {
    private static final int READ_INVALID_VALUE = -1;

    private BinaryUtils() {}

    /**
     * read bytes from input stream
     *
     * @param input input
     * @param length length
     * @return byte
     * @throws ArrayIndexOutOfBoundsException if the stream ends before length bytes are read
     */
    public static byte[] readByteArray(ByteArrayInputStream input, int length) throws ArrayIndexOutOfBoundsException {
        // A length of 0 or less returns an empty array. When the stream ends early, the bytes
        // already read stay consumed from input.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (int i = 0; i < length; i++) {
            // read() returns 0..255 or -1 at end of stream, so -1 is unambiguous.
            int tmpValue = input.read();
            if (tmpValue == READ_INVALID_VALUE) {
                throw new ArrayIndexOutOfBoundsException("input stream array out of bound.");
            }
            output.write(tmpValue);
        }
        return output.toByteArray();
    }

    /**
     * signed Long to bytes
     *
     * @param value value
     * @param bytesNum bytes num
     * @return converted bytes array
     */
    public static byte[] signedLong2Bytes(long value, int bytesNum) throws IllegalArgumentException {
        if (bytesNum < 1 || bytesNum > 8) {
            throw new IllegalArgumentException("Invalid numBytes. It should be between 1 and 8(inclusive).");
        }

        // '1 << (8 * numBytes - 1)' is the magnitude of the smallest signed value of (8*numBytes) bits.
        long lowerLimit = -(1L << (8 * bytesNum - 1));
        // For bytesNum 2 the range is -32768..32767. For 8, the shift gives Long.MIN_VALUE,
        // negating it stays MIN_VALUE, and subtracting 1 wraps to Long.MAX_VALUE, so the full long
        // range is accepted.
        long upperLimit = (1L << (8 * bytesNum - 1)) - 1;
        if (value < lowerLimit || value > upperLimit) {
            throw new IllegalArgumentException(new StringBuilder("Invalid value. It should be between ")
                    .append(lowerLimit).append(" and ").append(upperLimit).append(" (inclusive).").toString());
        }

        byte[] bytesResult = new byte[bytesNum];
        for (int i = 0; i < bytesNum; i++) {
            // The output is little-endian two's complement, so -2 with 2 bytes becomes {0xFE,
            // 0xFF}, and only the low bytesNum bytes of value are kept.
            bytesResult[i] = (byte) (value >> (8 * i));
        }

        return bytesResult;
    }

    /**
     * unsigned Long to bytes
     *
     * @param value value
     * @param bytesNum bytes num
     * @return converted bytes array
     */
    public static byte[] unsignedLong2Bytes(long value, int bytesNum) throws IllegalArgumentException {
        if (bytesNum < 1 || bytesNum > 8) {
            throw new IllegalArgumentException("Invalid numBytes. It should be between 1 and 8(inclusive).");
        }

        // '1 << (8 * numBytes)' is used to find the maximum value that can be represented by (8*numBytes) bits.
        long upperLimit = bytesNum == 8 ? Long.MAX_VALUE : (1L << (8 * bytesNum)) - 1;
        // For bytesNum 2 the accepted range is 0..65535.
        if (value < 0 || value > upperLimit) {
            throw new IllegalArgumentException("Invalid value. It should be between 0 and " + upperLimit
                    + " (inclusive).");
        }

        byte[] bytesResult = new byte[bytesNum];
        for (int i = 0; i < bytesNum; i++) {
            // The output is little-endian, so 0x1234 with 2 bytes becomes {0x34, 0x12}.
            bytesResult[i] = (byte) (value >> (8 * i) & 0xff);
        }

        return bytesResult;
    }
}
