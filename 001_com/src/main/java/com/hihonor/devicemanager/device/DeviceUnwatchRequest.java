/*
 * Parcelable request to stop watching a device, carrying the device id, a watch id, a binder and
 * an int of flags. Its wire layout is the same as DeviceWatchRequest's.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 取消设备监听请求
 *
 */
public class DeviceUnwatchRequest implements Parcelable {
    private String deviceId;
    private String watchId;
    private IBinder binder;
    private int flags;

    /**
     * Sending-side constructor. watchId is left null and flags is set to 0, so only deviceId and
     * binder carry information.
     */
    public DeviceUnwatchRequest(String deviceId, IBinder binder) {
        this.deviceId = deviceId;
        this.watchId = null;
        this.binder = binder;
        this.flags = 0;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The flags parameter shadows the field, so this.flags is needed to send the request's own
        // flags rather than the parcel write flags.
        if (dest != null) {
            dest.writeString(deviceId);
            dest.writeString(watchId);
            dest.writeStrongBinder(binder);
            dest.writeInt(this.flags);
        }
    }

    /**
     * A null Parcel leaves the strings and binder null and flags 0.
     */
    protected DeviceUnwatchRequest(Parcel in) {
        if (in != null) {
            deviceId = in.readString();
            watchId = in.readString();
            binder = in.readStrongBinder();
            this.flags = in.readInt();
        }
    }

    public static final Creator<DeviceUnwatchRequest> CREATOR = new Creator<DeviceUnwatchRequest>() {
        @Override
        public DeviceUnwatchRequest createFromParcel(Parcel in) {
            return new DeviceUnwatchRequest(in);
        }

        @Override
        public DeviceUnwatchRequest[] newArray(int size) {
            return new DeviceUnwatchRequest[size];
        }
    };
}
