package com.hihonor.hwddmp.connection.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 24-byte header in front of every message on a connection, little-endian:
 * magic (int), module (int), seqNum (long), type (int), dataLen (int).
 */
public class DataHeader {
    public static final int HEADER_LEN = 24;

    public static final int MAGIC_NUMBER = -1161889074;

    public int module;

    public long seqNum;

    public int type;

    public int dataLen;

    public boolean isValid;

    public DataHeader() {
    }

    /**
     * Parses a received header. isValid is false when the bytes are too short, the magic does not
     * match or the length is negative.
     */
    public DataHeader(byte[] header) {
        if (header == null || header.length < HEADER_LEN) {
            isValid = false;
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(header, 0, HEADER_LEN).order(ByteOrder.LITTLE_ENDIAN);
        int magic = buffer.getInt();
        module = buffer.getInt();
        seqNum = buffer.getLong();
        type = buffer.getInt();
        dataLen = buffer.getInt();
        isValid = magic == MAGIC_NUMBER && dataLen >= 0;
        if (magic != MAGIC_NUMBER) {
            dataLen = -1;
        }
    }

    public static byte[] formHeader(int module, long seqNum, int type, int dataLen) {
        return ByteBuffer.allocate(HEADER_LEN).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(MAGIC_NUMBER).putInt(module).putLong(seqNum).putInt(type).putInt(dataLen).array();
    }
}
