/*
 * Static helpers for the trust engine: hex encoding and decoding, SHA-256 hashing, random id
 * generation and number parsing, plus a shared context and device id. setMyContext writes both
 * under initLock and the getters read them under the same lock; until setMyContext runs, both
 * getters return null.
 */
package com.hihonor.hwddmp.trustengine;

import android.content.Context;
import android.util.Log;

import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * TrustUtils is an util class for auth
 *
 */
class TrustUtils {
    private static final String TAG = "TrustUtils";

    private static final Object initLock = new Object();

    private static Context myContext = null;

    private static String myDeviceId = null;

    /**
     * Each byte becomes two upper-case hex digits, high nibble first; masking with 0xFF turns a
     * negative byte such as -1 into 255, so {0x0A, -1} gives "0AFF". An empty array gives an empty
     * string.
     */
    public static String byteArrayToHexStr(byte[] bytes) {
        final char[] hexArr = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int bytesLen = bytes.length;

        for (int i = 0; i < bytesLen; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[2 * i] = hexArr[v >>> 4];
            hexChars[2 * i + 1] = hexArr[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * generate authId
     *
     * @return authId
     */
    public static long genAuthId() {
        byte[] authIdBytes = new byte[Long.BYTES];
        TrustUtils.getRandBytes(authIdBytes);
        // Eight random bytes are read back as one long in the buffer's default big-endian order;
        // flip moves the position back to 0 after the put, since otherwise getLong would start at
        // the end and throw BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.put(authIdBytes);
        ((Buffer) buffer).flip();
        return buffer.getLong();
    }

    public static Context getMyContext() {
        synchronized (initLock) {
            return myContext;
        }
    }

    public static String getMyDeviceId() {
        synchronized (initLock) {
            return myDeviceId;
        }
    }

    /**
     * get random byte's
     *
     * @param bytes input random byte
     */
    public static void getRandBytes(byte[] bytes) {
        // A null array is only logged; otherwise every element is overwritten with SecureRandom
        // output.
        if (bytes == null) {
            Log.e(TAG, "hexStrToByteArray: str is null");
            return;
        }
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(bytes);
    }

    /**
     * gen sha256 String
     *
     * @return upper-case hex string of the SHA-256 digest
     */
    public static String getSha256String(byte[] src) {
        try {
            // Yields 64 upper-case hex characters for the 32-byte digest, or an empty string when
            // SHA-256 is unavailable.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            return byteArrayToHexStr(messageDigest.digest(src));
        } catch (NoSuchAlgorithmException nsae) {
            Log.e(TAG, "hexStrToByteArray: SHA256 fail");
            return new String();
        }
    }

    /**
     * hex string to byte array
     *
     * @param str string info
     * @return byte array info
     */
    public static byte[] hexStrToByteArray(String str) {
        if (str == null) {
            Log.e(TAG, "hexStrToByteArray: str is null");
            return new byte[0];
        }
        int strLen = str.length();
        // Odd and zero lengths give an empty array; a non-hex pair such as "0G" passes this check
        // and makes Integer.parseInt throw NumberFormatException, which is not caught here.
        if (strLen % 2 != 0 || strLen <= 0) {
            Log.e(TAG, "hexStrToByteArray: invalid string length");
            return new byte[0];
        }
        byte[] bytes = new byte[strLen / 2];
        for (int i = 0; i < strLen / 2; i++) {
            bytes[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * hex String to string
     *
     * @param str String info
     * @return converted string
     */
    public static String hexStrToStr(String str) {
        if (str == null) {
            Log.e(TAG, "hexStrToByteArray: str is null");
            return "";
        }
        int strLen = str.length();
        if (strLen % 2 != 0 || strLen <= 0) {
            Log.e(TAG, "hexStrToByteArray: invalid string length");
            return "";
        }
        StringBuilder temp = new StringBuilder();
        for (int i = 0; i < strLen; i += 2) {
            // Each hex pair becomes one char with value 0 to 255, so "4142" gives "AB"; bytes of a
            // multi-byte UTF-8 sequence come out as separate chars rather than being decoded.
            char tmp = (char) (Integer.parseInt(str.substring(i, i + 2), 16));
            temp.append(tmp);
        }
        return temp.toString();
    }

    /**
     * change long value to StringValue
     *
     * @param value long value
     * @return string value
     */
    public static String longToString(long value) {
        return String.valueOf(value);
    }

    public static void setMyContext(Context context) {
        synchronized (initLock) {
            TrustUtils.myContext = context;
            // The device id is taken from the new context inside the same lock, so the pair is
            // replaced in one step.
            TrustUtils.myDeviceId = DeviceInfoUtils.getDeviceID(myContext);
        }
    }

    /**
     * change string value to long value
     *
     * @return long value
     */
    public static long stringToLong(String str) {
        if (str == null) {
            Log.e(TAG, "hexStrToByteArray: str is null");
            return 0;
        }
        // Null gives 0; text that is not a decimal long, such as "abc", throws
        // NumberFormatException to the caller.
        return Long.parseLong(str);
    }
}
