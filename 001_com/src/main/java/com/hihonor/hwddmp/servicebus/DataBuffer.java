/*
 * Wraps a little-endian ByteBuffer that grows to hold packets, where used counts the bytes held
 * from the front. Capacity starts at the power-of-two multiple of 4096 at or above the requested
 * size less OVERHEAD_SIZE, plus OVERHEAD_SIZE. resize drops a consumed prefix and makes room for a
 * packet of a given length.
 */
package com.hihonor.hwddmp.servicebus;

import com.hihonor.hwddmp.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataBuffer {
    private static final String TAG = "DataBuffer";
    /**
     * Extra bytes added on top of the power-of-two data area, so the default capacity is 4096 + 44
     * = 4140.
     */
    public static final int OVERHEAD_SIZE = 44;

    private static final int MIN_BUF_SIZE = 4096;
    public static final int MAX_BUF_SIZE = (4 * 1024 * 1024);

    private ByteBuffer bb = null;
    private int size = 0;
    private int used = 0; // offset of buf available for write.

    /**
     * Creates an empty <code>dataBuffer</code> with the default capacity.
     */
    public DataBuffer() {
        this(MIN_BUF_SIZE + OVERHEAD_SIZE);
    }

    /**
     * Creates an empty <code>dataBuffer</code> with the specified capacity.
     *
     * @param bufferSize
     *            the initial capacity of the bufferSize in bytes.
     */
    public DataBuffer(int bufferSize) {
        // If allocation is refused, bb stays null and size is 0, and getBuf then returns null.
        bb = this.allcateBuffer(bufferSize);
        if (bb != null) {
            this.size = bb.array().length;
        } else {
            this.size = 0;
        }
        this.used = 0;
    }

    /**
     * Sizes round up by doubling. A request of 10044 leaves 10000, which goes 4096 to 8192 to
     * 16384, giving 16428. Any request at or below 4140, including one that is negative after the
     * subtraction, gives 4140. A data part over 4 MiB is refused.
     */
    private ByteBuffer allcateBuffer(int bufferSize) {
        int realSize = bufferSize - OVERHEAD_SIZE;
        if (realSize > MAX_BUF_SIZE) {
            LogUtil.e(TAG, "allcateBuffer: too large bufferSize=" + realSize);
            return null;
        }

        int n = MIN_BUF_SIZE;
        while (n < realSize) {
            n = (n << 1);
        }

        n += OVERHEAD_SIZE;

        ByteBuffer bb = ByteBuffer.allocateDirect(n);
        if (bb != null) {
            bb.order(ByteOrder.LITTLE_ENDIAN);
            LogUtil.i(TAG, new StringBuilder().append("allocateBuffer: newSize=").
                append(n).append(" real=").append(bb.array().length).toString());
        } else {
            LogUtil.e(TAG, "allocateBuffer: failed, newSize=" + n);
        }
        return bb;
    }

    public byte[] getBuf() {
        if (bb == null) {
            return null;
        }
        return bb.array();
    }

    public int getUsed() {
        return this.used;
    }

    public int getSize() {
        return this.size;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    /**
     * offset is the number of bytes consumed from the front, and pktLen is the capacity the next
     * packet needs. It returns -1 for a null buffer, a negative offset or pktLen, or an offset
     * past used.
     */
    public int resize(int offset, int pktLen) {
        if (this.bb == null || offset < 0 || offset > this.used || pktLen < 0) {
            LogUtil.e(TAG, "resize: invalid param");
            return -1;
        }

        // remove data in bufer if have
        this.used -= offset;

        // apply new message room
        // 1) room enough for new msg
        if (this.size >= pktLen) {
            // pktLen is compared with the whole capacity. Trace: with used 100, offset 60 and size
            // 4140, used becomes 40, and bytes 60 to 99 move to 0 to 39.
            if (offset != 0 && this.used != 0) {
                // remove previouse msg
                byte[] buf = bb.array();
                System.arraycopy(buf, offset, buf, 0, this.used);
            }
            return 0;
        }

        // 2) room is not enough, reallocate buffer
        ByteBuffer bb;
        // The new buffer is exactly pktLen bytes, with no power-of-two rounding and no overhead
        // added, and the leftover bytes are copied to its start.
        bb = ByteBuffer.allocateDirect(pktLen);
        if (bb == null) {
            LogUtil.e(TAG, "resize: allocate failed, pktLen=" + pktLen);
            return -1;
        }

        // copy data in buf first
        byte[] buf = bb.array();
        int newSize = buf.length;
        if (this.used != 0) {
            System.arraycopy(this.bb.array(), offset, buf, 0, this.used);
        }

        LogUtil.i(TAG, "resize: size=" + this.size + " to newSize=" + newSize);
        this.bb = bb;
        this.size = newSize;

        return 0;
    }
}
