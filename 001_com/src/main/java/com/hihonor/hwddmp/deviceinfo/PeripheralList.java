/*
 * Wraps a node's peripherals so they can cross Binder as one object. writeTypedList on the write
 * side and createTypedArrayList with Peripheral.CREATOR on the read side must stay paired.
 */
package com.hihonor.hwddmp.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable list of peripherals of a node, the form in which the device monitor service returns them.
 */
public class PeripheralList implements Parcelable {
    public static final Creator<PeripheralList> CREATOR = new Creator<PeripheralList>() {
        @Override
        public PeripheralList createFromParcel(Parcel in) {
            return new PeripheralList(in.createTypedArrayList(Peripheral.CREATOR));
        }

        @Override
        public PeripheralList[] newArray(int size) {
            return new PeripheralList[size];
        }
    };

    private final List<Peripheral> list;

    public PeripheralList(List<Peripheral> list) {
        // A null list becomes an empty list, so getList never returns null. A given list is kept
        // by reference, not copied.
        this.list = list == null ? new ArrayList<>() : list;
    }

    public List<Peripheral> getList() {
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(list);
    }
}
