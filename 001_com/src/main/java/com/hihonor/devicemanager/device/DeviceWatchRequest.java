/*
 * Parcelable request to start watching a device, carrying a device id, a watch id, a binder and an
 * int of flags. It uses the same layout as DeviceUnwatchRequest.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * DeviceWatchRequest
 *
 */
public class DeviceWatchRequest implements Parcelable {
    private String deviceId;
    private String watchId;
    private IBinder binder;
    private int flags;

    /**
     * watchId starts null, and this class has no setter for it, so a request built here always
     * sends a null watch id.
     */
    public DeviceWatchRequest(String deviceId, IBinder binder, int flags) {
        this.deviceId = deviceId;
        this.watchId = null;
        this.binder = binder;
        this.flags = flags;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * The field is referenced as this.flags because the parameter of the same name would otherwise
     * hide it.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        if (dest != null) {
            dest.writeString(deviceId);
            dest.writeString(watchId);
            dest.writeStrongBinder(binder);
            dest.writeInt(this.flags);
        }
    }

    /**
     * A null Parcel leaves every field at its default: null strings and binder, and flags 0.
     */
    protected DeviceWatchRequest(Parcel in) {
        if (in != null) {
            deviceId = in.readString();
            watchId = in.readString();
            binder = in.readStrongBinder();
            this.flags = in.readInt();
        }
    }

    public static final Creator<DeviceWatchRequest> CREATOR = new Creator<DeviceWatchRequest>() {
        @Override
        public DeviceWatchRequest createFromParcel(Parcel in) {
            return new DeviceWatchRequest(in);
        }

        @Override
        public DeviceWatchRequest[] newArray(int size) {
            return new DeviceWatchRequest[size];
        }
    };
}
