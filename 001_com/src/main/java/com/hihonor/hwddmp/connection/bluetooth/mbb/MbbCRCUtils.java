package com.hihonor.hwddmp.connection.bluetooth.mbb;

import java.nio.ByteBuffer;

/**
 * The check value of an MBB link frame: CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) over the
 * frame bytes before it, written high byte first.
 */
public final class MbbCRCUtils {
    private MbbCRCUtils() {
    }

    /**
     * @param buffer the frame; its bytes from offset to offset + length are read by absolute index
     * @return the two CRC bytes
     */
    public static byte[] getCRC(ByteBuffer buffer, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (buffer.get(i) & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return new byte[] {(byte) (crc >>> 8), (byte) crc};
    }
}
