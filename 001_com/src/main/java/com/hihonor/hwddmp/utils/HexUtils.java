package com.hihonor.hwddmp.utils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Hex text of bytes and numbers, as the link protocols build their TLV messages.
 */
public final class HexUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private HexUtils() {
    }

    /**
     * Upper-case hex of the bytes; "" for null.
     */
    public static String byteToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(out);
    }

    /**
     * Bytes of a hex string; an odd last digit is dropped, a non-hex digit counts as 0. Empty for
     * null.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            out[i] = (byte) (((hi < 0 ? 0 : hi) << 4) | (lo < 0 ? 0 : lo));
        }
        return out;
    }

    /**
     * The low byte of the value as two hex digits.
     */
    public static String intToHex(int value) {
        return String.format(Locale.ROOT, "%02X", value & 0xFF);
    }

    /**
     * The low 16 bits of the value as four hex digits, high byte first.
     */
    public static String int16ToHex(int value) {
        return String.format(Locale.ROOT, "%04X", value & 0xFFFF);
    }

    /**
     * The value as an unsigned 16-bit number in four hex digits, high byte first.
     */
    public static String intToUint16Hex(int value) {
        return int16ToHex(value);
    }

    /**
     * Hex of the UTF-8 bytes of the text; "" for null.
     */
    public static String stringToHex(String text) {
        if (text == null) {
            return "";
        }
        return byteToHex(text.getBytes(StandardCharsets.UTF_8));
    }
}
