/*
 * Holds one authentication-layer message and converts it to and from a 24-byte little-endian
 * header followed by a payload. fromBytes accepts only the listed DATA_TYPE values and a length
 * that fits the given array; toBytes writes the fields back in the order of the layout comment.
 */
package com.hihonor.hwddmp.authmanager;

import com.hihonor.hwddmp.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AuthData {
    private static final String TAG = "AuthData";

    /**
     * 4 bytes type, 4 module, 8 seq, 4 flags and 4 length add up to 24.
     */
    private static final int DATA_HEADER_SIZE = 24;

    public static final int DATA_TYPE_AUTH = -65535;
    public static final int DATA_TYPE_SYNC = -65534;
    public static final int DATA_TYPE_DEVICE_ID = -65533;
    public static final int DATA_TYPE_CONNECTION = -65532;
    public static final int DATA_TYPE_CLOSE_ACK = -65531;
    public static final int DATA_TYPE_REQUSET_PIN = -65530;
    public static final int DATA_TYPE_PAKE_AUTH_PIN = -65529;
    public static final int DATA_TYPE_PAKE_AUTH_CODE = -65528;
    public static final int DATA_TYPE_DFX = -65527;

    /*
     * +---------------+---------------+-----------------------------------+
     * |   datatype    |    module     |               seq                 +
     * +---------------+---------------+-----------------------------------+
     * |     flags     |   datalen     |
     * +---------------+---------------+ ......
    */
    public int dataType;
    public int module;
    public long seq;
    public int flags;
    public int dataLen;
    public byte[] data;

    public AuthData() {
    }

    public AuthData(int dataType, int module, long seq, int flags, int dataLen, byte[] data) {
        this.dataType = dataType;
        this.module = module;
        this.seq = seq;
        this.flags = flags;
        this.dataLen = dataLen;
        this.data = data;
    }

    /**
     * Needs more than 24 bytes, so at least one payload byte must be present. Fields are left
     * unchanged when the type is unknown, but are partly overwritten if only dataLen is bad.
     */
    public boolean fromBytes(byte[] bytes) {
        if (bytes.length <= DATA_HEADER_SIZE) {
            LogUtil.e(TAG, "wrong data header len=" + bytes.length);
            return false;
        }

        ByteBuffer buf = ByteBuffer.wrap(bytes, 0, DATA_HEADER_SIZE);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        int type = buf.getInt();
        switch (type) {
            case DATA_TYPE_AUTH:
            case DATA_TYPE_SYNC:
            case DATA_TYPE_DEVICE_ID:
            case DATA_TYPE_CONNECTION:
            case DATA_TYPE_CLOSE_ACK:
            case DATA_TYPE_REQUSET_PIN:
            case DATA_TYPE_PAKE_AUTH_PIN:
            case DATA_TYPE_PAKE_AUTH_CODE:
            case DATA_TYPE_DFX:
                break;
            default:
                LogUtil.e(TAG, "data type error " + type);
                return false;
        }
        dataType = type;
        module = buf.getInt();
        seq = buf.getLong();
        flags = buf.getInt();
        dataLen = buf.getInt();
        // dataLen must be at least 1 and fit in the bytes after the header. Trailing extra bytes
        // are allowed and ignored; for example, 40 bytes with dataLen 10 copy bytes 24 to 33.
        if (dataLen <= 0 || dataLen > bytes.length - DATA_HEADER_SIZE) {
            LogUtil.e(TAG, "wrong dataLen " + dataLen);
            return false;
        }
        data = Arrays.copyOfRange(bytes, DATA_HEADER_SIZE, DATA_HEADER_SIZE + dataLen);

        return true;
    }

    /**
     * The buffer is sized from data.length, while the header carries the dataLen field as stored,
     * so callers set both consistently.
     */
    public byte[] toBytes() {
        ByteBuffer buf = ByteBuffer.allocate(DATA_HEADER_SIZE + data.length);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.putInt(dataType);
        buf.putInt(module);
        buf.putLong(seq);
        buf.putInt(flags);
        buf.putInt(dataLen);
        buf.put(data);

        return buf.array();
    }

}
