/*
 * Wraps a list of DeviceInfoExternal so it can cross processes as one Parcelable; writeToParcel
 * writes only the typed list, and createFromParcel reads it back into a new wrapper.
 */
package com.hihonor.hwddmp.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable list of devices, the form in which the device monitor service returns them.
 */
public class DeviceInfoExternalList implements Parcelable {
    public static final Creator<DeviceInfoExternalList> CREATOR = new Creator<DeviceInfoExternalList>() {
        @Override
        public DeviceInfoExternalList createFromParcel(Parcel in) {
            // If the parcel holds a null list, createTypedArrayList returns null and the
            // constructor swaps in an empty list.
            return new DeviceInfoExternalList(in.createTypedArrayList(DeviceInfoExternal.CREATOR));
        }

        @Override
        public DeviceInfoExternalList[] newArray(int size) {
            return new DeviceInfoExternalList[size];
        }
    };

    private final List<DeviceInfoExternal> list;

    public DeviceInfoExternalList(List<DeviceInfoExternal> list) {
        // getList therefore never returns null; a non-null list is kept as given, not copied.
        this.list = list == null ? new ArrayList<>() : list;
    }

    public List<DeviceInfoExternal> getList() {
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
