/*
 * Decodes the fixed 16-byte header that comes before each payload: a check value, a sequence
 * number, a flag word and the payload length, each a little-endian 32-bit int read in that order.
 * parseHead checks the buffer bounds and those fields and returns a holder whose values only the
 * getters expose, or null when a check fails; the payload itself is left to the caller.
 */
package com.hihonor.hwddmp.servicebus;

import com.hihonor.hwddmp.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class Packet {
    public static final int FLAG_AUDIO = 11;
    public static final int FLAG_VIDEO = 12;

    public static final int FLAG_SET_LOW_LATENCY = 9;

    private static final String TAG = "Packet";

    /**
     * Compared against the first int of the header; any other leading four bytes make parseHead
     * return null.
     */
    public static final int MAGIC_NUMBER = -1161889074;

    /**
     * Four 4-byte ints: check value, seq, flags, dataLen.
     */
    public static final int PACKET_HEAD_SIZE = 16;

    public static final int FLAG_BYTES = 0;
    public static final int FLAG_ACK = 1;
    public static final int FLAG_MESSAGE = 2;
    public static final int FLAG_CMD = 10;
    public static final int FLAG_ASYNC_MESSAGE = 8;

    public static final int INVALID_SEQ = Integer.MAX_VALUE;

    /**
     * These share the flags field with the FLAG_ constants; parseHead stores whatever flag value
     * arrives without comparing it to any of them.
     */
    public static final int FILE_FIRST_FRAME = 3;
    public static final int FILE_ONGOINE_FRAME = 4;
    public static final int FILE_LAST_FRAME = 5;
    public static final int FILE_ONLYONE_FRAME = 6;
    public static final int FILE_ALLFILE_SENT = 7;

    private int seq;
    private int flags;
    private int dataLen;

    private Packet(int seq, int flags, int dataLen) {
        this.seq = seq;
        this.flags = flags;
        this.dataLen = dataLen;
    }

    /**
     * length is the number of bytes available from offset and must cover at least the header; only
     * the first 16 bytes are read.
     */
    public static Packet parseHead(byte[] data, int offset, int length) {
        // offset + length can overflow int to a negative value, which the <= 0 test rejects, and
        // the upper bound keeps the 16-byte wrap inside the array.
        if (data == null || offset < 0
                || length < PACKET_HEAD_SIZE || (offset + length) <= 0
                || (offset + length) > data.length) {
            LogUtil.e(TAG, "data=" + data + " offset=" + offset + " length=" + length);
            LogUtil.e(TAG, "parseHead: invalid parm");
            return null;
        }
        ByteBuffer headBuf = ByteBuffer.wrap(data, offset, PACKET_HEAD_SIZE);
        // ByteBuffer defaults to big-endian, so without this the bytes 10 00 00 00 would read as
        // 268435456 instead of dataLen 16.
        headBuf.order(ByteOrder.LITTLE_ENDIAN);

        int magicNumber = headBuf.getInt();
        if (magicNumber != MAGIC_NUMBER) {
            LogUtil.e(TAG, "parseHead: magicNumber=" + magicNumber);
            return null;
        }

        int seq = headBuf.getInt();
        int flags = headBuf.getInt();
        int dataLen = headBuf.getInt();

        // A header announcing zero or a negative payload length is rejected, so every returned
        // Packet has dataLen of at least 1.
        if (dataLen <= 0) {
            LogUtil.e(TAG, "parseHead: dataLen=" + dataLen);
            return null;
        }

        return new Packet(seq, flags, dataLen);
    }

    public int getDataLen() {
        return dataLen;
    }

    public int getFlags() {
        return flags;
    }

    public int getSeq() {
        return seq;
    }

}
