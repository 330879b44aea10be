/*
 * Holds the data type and raw bytes of a HiChain response; mDataType stays 0 and mData null until
 * their setters run.
 */
package com.hihonor.hwddmp.connection.bluetooth.mbb;

public class MbbHiChainResponse {

    private int mDataType;

    private byte[] mData;

    public int getDataType() {
        return mDataType;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        this.mData = data;
    }

    public void setDataType(int type) {
        this.mDataType = type;
    }
}
