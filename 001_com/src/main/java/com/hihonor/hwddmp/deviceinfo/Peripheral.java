/*
 * Describes an accessory attached to a node and carries it across Binder as four strings, in the
 * order id, name, type, device id. The creator passes them back through the constructor in that
 * same order. Equality and hashing use id, type and device id but not name. Two reports of the
 * same accessory under different names are therefore equal and match in hash-based sets and in
 * list lookups.
 */
package com.hihonor.hwddmp.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Parcelable accessory that a node reports as attached to it (its peripheral). Two peripherals are
 * the same when their id, type and owning device are the same, so a repeated report replaces none
 * and a removal finds the reported one.
 */
public class Peripheral implements Parcelable, Cloneable {
    public static final Creator<Peripheral> CREATOR = new Creator<Peripheral>() {
        @Override
        public Peripheral createFromParcel(Parcel in) {
            return new Peripheral(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Peripheral[] newArray(int size) {
            return new Peripheral[size];
        }
    };

    private final String id;

    private final String name;

    private final String type;

    private final String deviceId;

    public Peripheral(String id, String name, String type, String deviceId) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.deviceId = deviceId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public Peripheral clone() {
        // Builds a new object from the same four strings instead of calling Object.clone, so no
        // CloneNotSupportedException can arise and callers need no cast.
        return new Peripheral(id, name, type, deviceId);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Peripheral)) {
            return false;
        }
        Peripheral that = (Peripheral) other;
        // The name is not compared, and Objects.equals lets a null field match a null field.
        return Objects.equals(id, that.id) && Objects.equals(type, that.type) && Objects.equals(deviceId, that.deviceId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal peripherals always hash
        // alike, as HashSet and HashMap require.
        return Objects.hash(id, type, deviceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(deviceId);
    }
}
