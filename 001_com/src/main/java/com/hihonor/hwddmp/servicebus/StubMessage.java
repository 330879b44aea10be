/*
 * Parcelable holder for bytes sent to the data bus. StubChannel and NstackxStubChannel fill buf
 * with a copied slice and set offset 0 and the slice length. The Creator reads the five fields in
 * the order writeToParcel writes them.
 */
package com.hihonor.hwddmp.servicebus;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message an app hands to the data bus: a buffer with offset and length, and for sliced
 * messages the sequence of the whole package and the number of slices.
 */
public class StubMessage implements Parcelable {
    public static final Parcelable.Creator<StubMessage> CREATOR = new Parcelable.Creator<StubMessage>() {
        @Override
        public StubMessage createFromParcel(Parcel in) {
            StubMessage message = new StubMessage();
            // The array must be read first because writeToParcel writes it before the ints.
            message.buf = in.createByteArray();
            message.offset = in.readInt();
            message.length = in.readInt();
            message.completePkgSeq = in.readLong();
            message.sliceNum = in.readInt();
            return message;
        }

        @Override
        public StubMessage[] newArray(int size) {
            return new StubMessage[size];
        }
    };

    private byte[] buf;
    private int offset;
    private int length;
    /**
     * completePkgSeq and sliceNum have no setters, so a message built in the app carries 0 for
     * both; only a parcel can give them other values.
     */
    private long completePkgSeq;
    private int sliceNum;

    public byte[] getBuf() {
        return buf;
    }

    public void setBuf(byte[] buf) {
        this.buf = buf;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public long getCompletePkgSeq() {
        return completePkgSeq;
    }

    public int getSliceNum() {
        return sliceNum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeByteArray(buf);
        out.writeInt(offset);
        out.writeInt(length);
        out.writeLong(completePkgSeq);
        out.writeInt(sliceNum);
    }
}
