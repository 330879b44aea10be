package com.hihonor.hwddmp.connection.util;

/**
 * One received message: its parsed header and its body.
 */
public class ReceiveItem {
    private final DataHeader header;

    private final byte[] data;

    public ReceiveItem(DataHeader header, byte[] data) {
        this.header = header;
        this.data = data;
    }

    public DataHeader getHeader() {
        return header;
    }

    public byte[] getData() {
        return data;
    }
}
