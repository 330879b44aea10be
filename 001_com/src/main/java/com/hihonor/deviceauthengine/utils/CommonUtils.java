package com.hihonor.deviceauthengine.utils;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * common utils
 *
 */
public final class CommonUtils {
    private static final String TAG = "HiChainDeviceAuthUtils";

    private static final int DATA_NOT_EXIST = -1;

    private static final int SENSITIVE_DATA_LEN = 8;

    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    private CommonUtils() {
    }

    /**
     * bytes to int
     *
     * @param value bytes value
     * @return integer value
     */
    public static int bytesToInt(byte[] value) {
        // Null or empty input returns -1, which is also what the four bytes ff ff ff ff decode to.
        if (value == null || value.length == 0) {
            return DATA_NOT_EXIST;
        }

        byte[] fourValue = value;
        // Input shorter than four bytes is padded with leading zeros and read big-endian, so
        // {0x01, 0x02} gives 0x00000102 = 258. Longer input is read from its first four bytes
        // only.
        if (fourValue.length < 4) {
            byte[] zeroBytes = new byte[4 - fourValue.length];
            fourValue = CommonUtils.concatenateAll(zeroBytes, fourValue);
        }
        int ret = 0;
        // Masking with 0xff keeps negative bytes from sign-extending into the higher bits.
        ret |= (fourValue[3] & 0xff);
        ret |= (fourValue[2] & 0xff) << 8;
        ret |= (fourValue[1] & 0xff) << 16;
        ret |= (fourValue[0] & 0xff) << 24;

        return ret;
    }

    /**
     * bytes to string
     *
     * @param bytes bytes value
     * @return string value
     */
    public static String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * bytes to string 8859
     *
     * @param bytes bytes value
     * @return string value
     */
    public static String bytesToString8859(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * Concatenate all byte values
     *
     * @param byteOne byte one
     * @param otherByte other byte
     * @return result byte value
     */
    public static byte[] concatenateAll(byte[] byteOne, @NonNull byte[]... otherByte) {
        // A null first array counts as empty, and null arrays among the rest are skipped.
        byte[] result = byteOne == null ? new byte[0] : byteOne.clone();

        // The first pass only sizes the result, so the array grows once before the second pass
        // fills it in order.
        int totalLength = result.length;
        for (byte[] array : otherByte) {
            if (array != null) {
                totalLength += array.length;
            }
        }

        int offset = result.length;
        result = Arrays.copyOf(result, totalLength);

        for (byte[] array : otherByte) {
            if (array != null) {
                System.arraycopy(array, 0, result, offset, array.length);
                offset += array.length;
            }
        }
        return result;
    }

    /**
     * copy byte array
     *
     * @param src src byte
     * @param srcPos src pos
     * @param dst dst byte
     * @param dstPos dst pos
     * @param length copy length
     * @return boolean
     */
    public static boolean copyByteArray(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        if (src == null || dst == null) {
            return false;
        }

        // Returns false without copying when either array has fewer than length bytes from its
        // start position.
        if (src.length - srcPos < length || dst.length - dstPos < length) {
            return false;
        }
        System.arraycopy(src, srcPos, dst, dstPos, length);
        return true;
    }

    /**
     * get random bytes
     *
     * @param length get length
     * @return random bytes
     */
    public static byte[] getRandomBytes(int length) {
        // Zero or negative length yields an empty array.
        if (length <= 0) {
            return new byte[0];
        }

        SecureRandom random = new SecureRandom();
        byte[] ret = new byte[length];
        random.nextBytes(ret);

        return ret;
    }

    /**
     * integer to bytes
     *
     * @param intValue the integer value
     * @return return the byte
     */
    public static byte[] intToBytes(int intValue) {
        // Big-endian, the inverse of bytesToInt: 258 gives {0, 0, 1, 2}.
        byte[] intBytes = new byte[4];
        intBytes[0] = (byte)(intValue >> 24 & 0xFF);
        intBytes[1] = (byte)(intValue >> 16 & 0xFF);
        intBytes[2] = (byte)(intValue >> 8 & 0xFF);
        intBytes[3] = (byte)(intValue & 0xFF);
        return intBytes;
    }

    /**
     * sensitive data with mask
     *
     * @param sensitiveData sensitive data
     * @return sensitive data with mask
     */
    public static String sensitiveDataWithMask(byte[] sensitiveData) {
        // Shows the first four and last four bytes as hex with "****" between them. For example,
        // ten bytes 00..09 give "00010203****06070809".
        if (sensitiveData == null || sensitiveData.length == 0) {
            return "";
        }

        byte[] leftBytes = new byte[SENSITIVE_DATA_LEN / 2];
        byte[] rightBytes = new byte[SENSITIVE_DATA_LEN / 2];
        byte[] sensitiveDataBytes = sensitiveData;
        int baseLength = sensitiveDataBytes.length;

        // Input under eight bytes is padded to eight with the XOR of all its bytes. This keeps
        // both halves defined: {0x01, 0x02} pads with 0x03 and gives "01020303****03030303".
        if (sensitiveDataBytes.length < SENSITIVE_DATA_LEN) {
            byte tempByte = (byte) 0;
            byte[] leftTempBytes = new byte[SENSITIVE_DATA_LEN];
            copyByteArray(sensitiveDataBytes, 0, leftTempBytes, 0, sensitiveDataBytes.length);
            for (byte loopByte : sensitiveDataBytes) {
                tempByte ^= loopByte;
            }
            int loopIndex = sensitiveDataBytes.length;
            while (loopIndex < SENSITIVE_DATA_LEN) {
                leftTempBytes[loopIndex] = tempByte;
                loopIndex++;
            }
            sensitiveDataBytes = leftTempBytes;
            baseLength = SENSITIVE_DATA_LEN;
        }

        copyByteArray(sensitiveDataBytes, 0, leftBytes, 0, SENSITIVE_DATA_LEN / 2);
        copyByteArray(sensitiveDataBytes, baseLength - SENSITIVE_DATA_LEN / 2, rightBytes, 0,
            SENSITIVE_DATA_LEN / 2);

        return toHexString(leftBytes) + "****" + toHexString(rightBytes);
    }

    /**
     * string to bytes
     *
     * @param str str value
     * @return str bytes
     */
    public static byte[] stringToBytes(String str) {
        if (str == null) {
            return new byte[0];
        }
        return str.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * string to bytes 8859
     *
     * @param str str value
     * @return str bytes
     */
    public static byte[] stringToBytes8859(String str) {
        if (str == null) {
            return new byte[0];
        }
        return str.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * to bytes from hex
     *
     * @param hexStr hex string
     * @return bytes value
     */
    public static byte[] toBytesFromHex(String hexStr) {
        if (hexStr == null) {
            return new byte[0];
        }
        int inputLength = hexStr.length();
        if (inputLength == 0) {
            return new byte[0];
        }

        String paddedHex = hexStr;
        // An odd-length string gets a leading "0", so "abc" gives {0x0a, 0xbc}.
        if (inputLength % 2 != 0) {
            paddedHex = "0" + paddedHex;
            inputLength = paddedHex.length();
        }
        byte[] outputBytes = new byte[inputLength / 2];

        for (int i = 0; i < inputLength; i += 2) {
            int high = Character.digit(paddedHex.charAt(i), 16);
            int low = Character.digit(paddedHex.charAt(i + 1), 16);
            // Character.digit accepts both cases. Any non-hex character makes the whole result
            // empty rather than partial.
            if (high == -1 || low == -1) {
                LogUtils.error("HiChainDeviceAuthUtils", "toBytesFromHex: Invalid input string");
                return new byte[0];
            }
            int half = (high << 4) + low;
            outputBytes[i / 2] = (byte) half;
        }

        return outputBytes;
    }

    /**
     * to hex string
     *
     * @param bytes input bytes value
     * @return hex string
     */
    public static String toHexString(byte[] bytes) {
        // Null stays null and empty gives "". Otherwise the output is lowercase, two characters
        // per byte.
        if (bytes == null) {
            return null;
        }

        if (bytes.length == 0) {
            return "";
        }

        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The 0..255 value makes both nibble lookups stay within the 16-entry table.
            int intValue = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_ARRAY[intValue >>> 4];
            hexChars[(i * 2) + 1] = HEX_ARRAY[intValue & 0x0F];
        }
        return new String(hexChars);
    }
}
