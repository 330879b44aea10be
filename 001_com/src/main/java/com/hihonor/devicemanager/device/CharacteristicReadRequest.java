/*
 * Parcelable request to read a device characteristic, carrying a key string, a Characteristic
 * parcelable and a binder. Its only constructor reads from a Parcel, so instances come through
 * CREATOR.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.Characteristic;

/**
 * CharacteristicReadRequest
 *
 */
public class CharacteristicReadRequest implements Parcelable {
    private String key;
    private Characteristic characteristic;
    private IBinder binder;

    /**
     * Fields are read in the same order that writeToParcel writes them: key, characteristic,
     * binder. Changing one order without the other misaligns every later field.
     */
    protected CharacteristicReadRequest(Parcel in) {
        key = in.readString();
        // Characteristic's class loader is passed so the nested parcelable's class can be found.
        characteristic = in.readParcelable(Characteristic.class.getClassLoader());
        binder = in.readStrongBinder();
    }

    public static final Creator<CharacteristicReadRequest> CREATOR = new Creator<CharacteristicReadRequest>() {
        @Override
        public CharacteristicReadRequest createFromParcel(Parcel in) {
            return new CharacteristicReadRequest(in);
        }

        @Override
        public CharacteristicReadRequest[] newArray(int size) {
            return new CharacteristicReadRequest[size];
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
        dest.writeStrongBinder(binder);
    }
}
