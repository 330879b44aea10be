/*
 * Parcelable request to refresh a device, carrying a mode int, a binder, the device id and an
 * extra string.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * DeviceRefreshRequest
 *
 */
public class DeviceRefreshRequest implements Parcelable {
    private IBinder binder;
    private String deviceId;
    private String extra;
    /**
     * Set only from a Parcel, since the class has no other constructor.
     */
    private int mode;

    protected DeviceRefreshRequest(Parcel in) {
        // mode is written and read first, ahead of the binder and the strings. Both methods must
        // keep this order, or the int would be read from string data.
        mode = in.readInt();
        binder = in.readStrongBinder();
        deviceId = in.readString();
        extra = in.readString();
    }

    public static final Creator<DeviceRefreshRequest> CREATOR = new Creator<DeviceRefreshRequest>() {
        @Override
        public DeviceRefreshRequest createFromParcel(Parcel in) {
            return new DeviceRefreshRequest(in);
        }

        @Override
        public DeviceRefreshRequest[] newArray(int size) {
            return new DeviceRefreshRequest[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mode);
        dest.writeStrongBinder(binder);
        dest.writeString(deviceId);
        dest.writeString(extra);
    }
}
