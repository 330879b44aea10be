/*
 * Parses and validates the fixed 24-byte little-endian header that precedes every payload on a
 * session. The header holds a 4-byte magic number, a 4-byte module id, an 8-byte sequence, 4-byte
 * flags and a 4-byte payload length. parseHead reads the header only, and the caller then reads
 * dataLen bytes of payload. SessionConn.packBytes writes the same layout.
 */
package com.hihonor.hwddmp.authmanager;

import com.hihonor.hwddmp.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Packet {
    public static final int MAGIC_NUMBER = 0xBABEFACE;

    public static final int PACKET_SIZE = 64 * 1024;

    public static final int PACKET_HEAD_SIZE = 24;

    /**
     * 65536 - 24 = 65512 bytes is the largest payload a header may announce.
     */
    public static final int PACKET_DATA_SIZE = PACKET_SIZE - PACKET_HEAD_SIZE;

    private static final String TAG = "Packet";

    private int dataLen;

    private int flags;

    private int module;

    private boolean serverSide;

    private long seq;

    private Packet(int module, int flags, long seq, int dataLen) {
        this.module = module;
        this.flags = flags;
        this.seq = seq;
        this.dataLen = dataLen;
        // The low bit of the sequence marks the server side, so seq 0x...03 counts as from the
        // server and 0x...02 does not.
        this.serverSide = (seq & 0x01) != 0;
    }

    public static Packet parseHead(byte[] data, int offset, int len) {
        // A negative or wrapped sum of offset and len is rejected. len only has to cover the
        // header, not the payload.
        if (data == null || offset < 0 || len < PACKET_HEAD_SIZE ||
            (offset + len) <= 0 || (offset + len) > data.length) {
            LogUtil.e(TAG, "data=" + data + " offset=" + offset + " length=" + len);
            LogUtil.e(TAG, "parseHead: invalid parm");
            return null;
        }

        ByteBuffer buffer = ByteBuffer.wrap(data, offset, PACKET_HEAD_SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        int magicNumber = buffer.getInt();
        if (magicNumber != MAGIC_NUMBER) {
            LogUtil.e(TAG, "parseHead: magicNumber=" + magicNumber);
            return null;
        }
        int module = buffer.getInt();
        long seq = buffer.getLong();
        int flags = buffer.getInt();
        int dataLen = buffer.getInt();
        // Zero-length and oversized payloads are both refused. A header announcing 65513 bytes
        // returns null just as a bad magic number does.
        if (dataLen <= 0 || dataLen > PACKET_DATA_SIZE) {
            LogUtil.e(TAG, "parseHead: dataLen=" + dataLen);
            return null;
        }

        return new Packet(module, flags, seq, dataLen);
    }

    public boolean fromServer() {
        return serverSide;
    }

    public int getDataLen() {
        return dataLen;
    }

    public int getFlags() {
        return flags;
    }

    public int getModule() {
        return module;
    }

    public long getSeq() {
        return seq;
    }
}
