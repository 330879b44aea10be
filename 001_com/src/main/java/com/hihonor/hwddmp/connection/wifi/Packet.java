package com.hihonor.hwddmp.connection.wifi;

import com.hihonor.hwddmp.connection.util.DataHeader;

/**
 * The receive state of one socket: first the 24-byte header, then the body it announces.
 * dataLen is what is still to be read into data from offset on.
 */
class Packet {
    byte[] data;

    DataHeader dataHeader;

    int dataLen;

    int offset;

    boolean isHeader;

    Packet() {
        reset();
    }

    /**
     * Starts over at a fresh header.
     */
    void reset() {
        data = new byte[DataHeader.HEADER_LEN];
        dataHeader = null;
        dataLen = DataHeader.HEADER_LEN;
        offset = 0;
        isHeader = true;
    }
}
