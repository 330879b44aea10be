package com.hihonor.hwddmp.connection.util;

import com.hihonor.hwddmp.connection.ISendListener;

/**
 * One framed message waiting to be written, with the listener told of its result.
 */
public class SendItem {
    private final long seq;

    private final byte[] data;

    private final ISendListener listener;

    public SendItem(long seq, byte[] data, ISendListener listener) {
        this.seq = seq;
        this.data = data;
        this.listener = listener;
    }

    public long getSeq() {
        return seq;
    }

    public byte[] getData() {
        return data;
    }

    public ISendListener getListener() {
        return listener;
    }
}
