package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A BLE characteristic of a device: its service UUID (a), its own UUID (b) and its property
 * type (c; 3 and 4 are the kinds that report changes).
 */
public class Characteristic implements Parcelable {
    public static final Creator<Characteristic> CREATOR = new Creator<Characteristic>() {
        @Override
        public Characteristic createFromParcel(Parcel in) {
            return new Characteristic(in.readString(), in.readString(), in.readInt());
        }

        @Override
        public Characteristic[] newArray(int size) {
            return new Characteristic[size];
        }
    };

    public final String a;

    public final String b;

    public final int c;

    public Characteristic(String serviceUuid, String characteristicUuid, int type) {
        this.a = serviceUuid;
        this.b = characteristicUuid;
        this.c = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(a);
        dest.writeString(b);
        dest.writeInt(c);
    }
}
