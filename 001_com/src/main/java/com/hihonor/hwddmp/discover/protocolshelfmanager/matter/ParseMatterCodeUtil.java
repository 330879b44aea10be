/*
 * Turns a Matter pairing code into a MatterSetupPayload, choosing the path by the "MT:" prefix.
 * The QR path Base-38-decodes the text after the prefix into bytes, and a BitReader pulls
 * fixed-width fields from them in order. The manual path strips dashes and spaces, checks the
 * length, the digits and the Verhoeff check digit, then splits decimal chunks into bit fields.
 * Malformed input gives null. In its 11-digit form the manual path leaves vendor id, product id
 * and commission flow unset, and it always reports the discovery capability as unknown.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager.matter;

import android.text.TextUtils;

/**
 * Reads a Matter onboarding payload from the QR code text ("MT:" followed by Base-38) or from the
 * manual pairing code (11 or 21 digits), as the Matter specification defines them. The manual
 * code carries only the upper four bits of the discriminator (the short discriminator), and the
 * vendor and product ids only in its 21-digit form.
 */
public final class ParseMatterCodeUtil {
    private static final String QR_PREFIX = "MT:";

    private static final String BASE38_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-.";

    private static final int QR_PAYLOAD_BYTES = 11;

    private static final int SHORT_MANUAL_CODE_LEN = 11;

    private static final int LONG_MANUAL_CODE_LEN = 21;

    private static final int[][] VERHOEFF_D = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {1, 2, 3, 4, 0, 6, 7, 8, 9, 5}, {2, 3, 4, 0, 1, 7, 8, 9, 5, 6},
        {3, 4, 0, 1, 2, 8, 9, 5, 6, 7}, {4, 0, 1, 2, 3, 9, 5, 6, 7, 8}, {5, 9, 8, 7, 6, 0, 4, 3, 2, 1},
        {6, 5, 9, 8, 7, 1, 0, 4, 3, 2}, {7, 6, 5, 9, 8, 2, 1, 0, 4, 3}, {8, 7, 6, 5, 9, 3, 2, 1, 0, 4},
        {9, 8, 7, 6, 5, 4, 3, 2, 1, 0}};

    /**
     * Verhoeff permutation table: the digit at position i from the right goes through row i % 8,
     * since the permutation repeats every eight positions.
     */
    private static final int[][] VERHOEFF_P = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {1, 5, 7, 6, 2, 8, 3, 0, 9, 4}, {5, 8, 0, 3, 7, 9, 6, 1, 4, 2},
        {8, 9, 1, 6, 0, 4, 3, 5, 2, 7}, {9, 4, 5, 3, 1, 2, 7, 0, 6, 8}, {4, 2, 8, 6, 5, 7, 3, 9, 0, 1},
        {2, 7, 9, 3, 8, 0, 6, 4, 1, 5}, {7, 0, 4, 6, 9, 1, 3, 2, 5, 8}};

    private ParseMatterCodeUtil() {
    }

    /**
     * @param code QR code text or manual pairing code (dashes and spaces are ignored)
     * @return the payload, or null when the code is empty or malformed
     */
    public static MatterSetupPayload parseCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        String trimmed = code.trim();
        if (trimmed.startsWith(QR_PREFIX)) {
            return parseQrCode(trimmed.substring(QR_PREFIX.length()));
        }
        // Separators are removed only on the manual path, so "1234-5678-901" is checked as the 11
        // digits "12345678901".
        return parseManualCode(trimmed.replace("-", "").replace(" ", ""));
    }

    private static MatterSetupPayload parseQrCode(String base38) {
        // the QR text may carry optional TLV data after a '*'; only the fixed part is read
        int end = base38.indexOf('*');
        byte[] bytes = decodeBase38(end < 0 ? base38 : base38.substring(0, end));
        // The fields below take 3+16+16+2+8+12+27 = 84 bits, so 11 bytes are needed; a shorter
        // decode returns null before the BitReader could run past the array.
        if (bytes == null || bytes.length < QR_PAYLOAD_BYTES) {
            return null;
        }
        BitReader reader = new BitReader(bytes);
        MatterSetupPayload payload = new MatterSetupPayload();
        // Reads must keep this order and these widths: each read continues at the bit where the
        // previous one stopped, so changing one width shifts every later field.
        payload.setVersion(String.valueOf(reader.read(3)));
        payload.setVendorId(String.valueOf(reader.read(16)));
        payload.setProductId(String.valueOf(reader.read(16)));
        payload.setCommissionFlow((int) reader.read(2));
        payload.setDiscoveryCapabilities(toCapability(reader.read(8)));
        payload.setDiscriminator(String.valueOf(reader.read(12)));
        payload.setPasscode(String.valueOf(reader.read(27)));
        return payload;
    }

    /**
     * Collapses the mask to one value, checking BLE (0x02) first, then IP network (0x04), then
     * soft AP (0x01); a mask of 0x06 reports BLE only.
     */
    private static String toCapability(long bits) {
        if ((bits & 0x02) != 0) {
            return MatterSetupPayload.DISCOVERY_CAPABILITY_BLE;
        }
        if ((bits & 0x04) != 0) {
            return MatterSetupPayload.DISCOVERY_CAPABILITY_IP_NETWORK;
        }
        if ((bits & 0x01) != 0) {
            return MatterSetupPayload.DISCOVERY_CAPABILITY_SOFT_AP;
        }
        return MatterSetupPayload.DISCOVERY_CAPABILITY_UNKNOWN;
    }

    /**
     * Base-38: each group of 5, 4 or 2 characters (least significant first) gives 3, 2 or 1
     * bytes, little-endian.
     */
    private static byte[] decodeBase38(String text) {
        int length = text.length();
        int fullGroups = length / 5;
        int rest = length % 5;
        // Only full 5-character groups plus a final group of 4 or 2 characters are valid. Length 7
        // (rest 2) gives 3 + 1 = 4 bytes, while length 8 (rest 3) returns null.
        if (rest != 0 && rest != 2 && rest != 4) {
            return null;
        }
        int byteCount = fullGroups * 3 + (rest == 4 ? 2 : rest == 2 ? 1 : 0);
        byte[] out = new byte[byteCount];
        int outPos = 0;
        for (int pos = 0; pos < length; pos += 5) {
            int charCount = Math.min(5, length - pos);
            int bytesInGroup = charCount == 5 ? 3 : charCount == 4 ? 2 : 1;
            long value = 0;
            // Walks the group from its last character back, so the first character ends up as the
            // least significant digit.
            for (int i = charCount - 1; i >= 0; i--) {
                int digit = BASE38_CHARS.indexOf(text.charAt(pos + i));
                if (digit < 0) {
                    return null;
                }
                value = value * 38 + digit;
            }
            // 38^5 exceeds 2^24, so a 5-character group can encode more than 3 bytes hold; such
            // groups return null instead of losing their high bits.
            if (value >= (1L << (8 * bytesInGroup))) {
                return null;
            }
            for (int i = 0; i < bytesInGroup; i++) {
                out[outPos++] = (byte) (value >> (8 * i));
            }
        }
        return out;
    }

    private static MatterSetupPayload parseManualCode(String digits) {
        int length = digits.length();
        if ((length != SHORT_MANUAL_CODE_LEN && length != LONG_MANUAL_CODE_LEN) || !digits.matches("\\d+")
            || !isVerhoeffValid(digits)) {
            return null;
        }
        int chunk1 = Integer.parseInt(digits.substring(0, 1));
        int chunk2 = Integer.parseInt(digits.substring(1, 6));
        int chunk3 = Integer.parseInt(digits.substring(6, 10));
        // Bit 2 of the first digit flags the 21-digit form; a flag that disagrees with the actual
        // length returns null.
        boolean hasVidPid = (chunk1 & 0x04) != 0;
        if (hasVidPid != (length == LONG_MANUAL_CODE_LEN)) {
            return null;
        }
        // Example: first digit 1 and chunk2 32768 give ((1 & 3) << 2) | ((32768 >> 14) & 3) = 4 |
        // 2 = 6. The passcode then takes chunk2's low 14 bits (here 0), with chunk3 shifted above
        // them.
        int shortDiscriminator = ((chunk1 & 0x03) << 2) | ((chunk2 >> 14) & 0x03);
        long passcode = (chunk2 & 0x3FFF) | ((long) chunk3 << 14);
        MatterSetupPayload payload = new MatterSetupPayload();
        payload.setVersion("0");
        payload.setDiscriminator(String.valueOf(shortDiscriminator));
        payload.setPasscode(String.valueOf(passcode));
        payload.setDiscoveryCapabilities(MatterSetupPayload.DISCOVERY_CAPABILITY_UNKNOWN);
        if (hasVidPid) {
            payload.setVendorId(String.valueOf(Integer.parseInt(digits.substring(10, 15))));
            payload.setProductId(String.valueOf(Integer.parseInt(digits.substring(15, 20))));
            payload.setCommissionFlow(2);
        }
        return payload;
    }

    private static boolean isVerhoeffValid(String digits) {
        int check = 0;
        int length = digits.length();
        for (int i = 0; i < length; i++) {
            int digit = digits.charAt(length - 1 - i) - '0';
            check = VERHOEFF_D[check][VERHOEFF_P[i % 8][digit]];
        }
        return check == 0;
    }

    /**
     * Reads bit fields from a little-endian byte array, least significant bit first.
     */
    private static final class BitReader {
        private final byte[] mBytes;

        private int mBitPos;

        BitReader(byte[] bytes) {
            mBytes = bytes;
        }

        /**
         * Collects bitCount bits starting at the shared position, with the first bit read landing
         * at bit 0 of the result.
         */
        long read(int bitCount) {
            long value = 0;
            for (int i = 0; i < bitCount; i++) {
                int bytePos = mBitPos / 8;
                int bit = (mBytes[bytePos] >> (mBitPos % 8)) & 1;
                value |= (long) bit << i;
                mBitPos++;
            }
            return value;
        }
    }
}
