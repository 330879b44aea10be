/*
 * Parcelable request to delete devices, carrying a tag, a list of device ids, a binder and a
 * one-byte flag.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * DeviceDeleteRequest
 *
 */
public class DeviceDeleteRequest implements Parcelable {
    private String tag;
    /**
     * Initialized here so that readList has a list to append to. It also means a request built
     * from a null Parcel holds an empty list instead of null.
     */
    private ArrayList<String> deviceIds = new ArrayList<>();
    private IBinder binder;
    private byte flag;

    protected DeviceDeleteRequest(Parcel in) {
        // A null Parcel leaves tag and binder null and flag 0. The matching null check in
        // writeToParcel writes nothing.
        if (in != null) {
            tag = in.readString();
            in.readList(deviceIds, String.class.getClassLoader());
            binder = in.readStrongBinder();
            flag = in.readByte();
        }
    }

    public static final Creator<DeviceDeleteRequest> CREATOR = new Creator<DeviceDeleteRequest>() {
        @Override
        public DeviceDeleteRequest createFromParcel(Parcel in) {
            return new DeviceDeleteRequest(in);
        }

        @Override
        public DeviceDeleteRequest[] newArray(int size) {
            return new DeviceDeleteRequest[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        if (dest != null) {
            dest.writeString(tag);
            dest.writeList(deviceIds);
            dest.writeStrongBinder(binder);
            dest.writeByte(flag);
        }
    }

}
