/*
 * Holds a result code with a byte array and moves them through a Parcel. CREATOR rebuilds
 * instances through the protected Parcel constructor, which reads the fields in the order
 * writeToParcel writes them.
 */
package com.hihonor.magiclinksdk.magiclinksdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * result including resultCode and resultData class.
 *
 */
public class ReturnPair implements Parcelable {
    private int resultCode;
    private byte [] resultData;


    public static final Creator<ReturnPair> CREATOR = new Creator<ReturnPair>() {
        @Override
        public final ReturnPair createFromParcel(Parcel parcel) {
            return new ReturnPair(parcel);
        }

        @Override
        public final ReturnPair[] newArray(int size) {
            return new ReturnPair[size];
        }
    };

    protected ReturnPair(Parcel parcel) {
        this.resultCode = parcel.readInt();
        this.resultData = parcel.createByteArray();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * The int must come before the array, since the constructor reads resultCode first.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flag) {
        dest.writeInt(resultCode);
        dest.writeByteArray(resultData);
    }
}
