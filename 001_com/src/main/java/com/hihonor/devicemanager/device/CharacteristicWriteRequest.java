/*
 * Parcelable request to write bytes to a device characteristic, also carrying an error code and a
 * success flag. The byte array is framed by an explicit length int followed by the array itself,
 * and the reader checks that the two agree before reading the trailing parcelables.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.Characteristic;
import com.hihonor.devicemanager.ErrorCode;
import com.hihonor.devicemanager.parcelabledata.ParcelableBoolean;

/**
 * CharacteristicWriteRequest
 *
 */
public class CharacteristicWriteRequest implements Parcelable {
    public String key;
    public Characteristic characteristic;
    public byte[] value;
    private ErrorCode errorCode;
    private ParcelableBoolean success;

    protected CharacteristicWriteRequest(Parcel in) {
        key = in.readString();
        characteristic = in.readParcelable(Characteristic.class.getClassLoader());
        // Reads the separate length prefix first. createByteArray then reads the array's own
        // length and its data.
        int bytesSize = in.readInt();
        value = in.createByteArray();
        // A null array or a mismatch aborts unparceling with a RuntimeException rather than
        // yielding a half-read object. For example, a prefix of 4 followed by a 3-byte array fails
        // here.
        if (value == null || value.length != bytesSize) {
            throw new RuntimeException("bad array lengths");
        }
        errorCode = in.readParcelable(ErrorCode.class.getClassLoader());
        success = in.readParcelable(ParcelableBoolean.class.getClassLoader());
    }

    public static final Creator<CharacteristicWriteRequest> CREATOR = new Creator<CharacteristicWriteRequest>() {
        @Override
        public CharacteristicWriteRequest createFromParcel(Parcel in) {
            return new CharacteristicWriteRequest(in);
        }

        @Override
        public CharacteristicWriteRequest[] newArray(int size) {
            return new CharacteristicWriteRequest[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeParcelable(characteristic, 0);
        // A null value is sent as length 0, so it reads back as an empty array rather than null.
        dest.writeInt((value == null) ? 0 : value.length);
        // an empty array keeps the written length and the array in step when value is null
        dest.writeByteArray((value == null) ? new byte[0] : value);
        dest.writeParcelable(errorCode, 0);
        dest.writeParcelable(success, 0);
    }
}
