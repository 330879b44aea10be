/*
 * Parcelable holding a request id and a query type byte, written as a long and then a byte and
 * read back in that order. Its constructor takes a Parcel, so instances are built through CREATOR.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class GetPropertyConfig implements Parcelable {
    public static final Creator<GetPropertyConfig> CREATOR = new Creator<GetPropertyConfig>() {
        @Override
        public GetPropertyConfig createFromParcel(Parcel in) {
            return new GetPropertyConfig(in);
        }

        @Override
        public GetPropertyConfig[] newArray(int size) {
            return new GetPropertyConfig[size];
        }
    };
    /**
     * The zero initial values are overwritten as soon as the Parcel constructor reads the stream.
     */
    private long requestId = 0L;
    private byte queryType = (byte) 0;

    protected GetPropertyConfig(Parcel in) {
        requestId = in.readLong();
        queryType = in.readByte();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeLong(requestId);
        dest.writeByte(queryType);
    }
}
