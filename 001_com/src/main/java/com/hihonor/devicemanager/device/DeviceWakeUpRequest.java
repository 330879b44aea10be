/*
 * Parcelable request to wake a device, carrying its id and a binder written as a strong reference.
 * Its only constructor reads from a Parcel, so instances come through CREATOR.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * DeviceWakeUpRequest
 *
 */
public class DeviceWakeUpRequest implements Parcelable {
    private String deviceId;
    private IBinder binder;

    protected DeviceWakeUpRequest(Parcel in) {
        // Reads deviceId and then binder, the same order in which writeToParcel writes them.
        deviceId = in.readString();
        binder = in.readStrongBinder();
    }

    public static final Creator<DeviceWakeUpRequest> CREATOR = new Creator<DeviceWakeUpRequest>() {
        @Override
        public DeviceWakeUpRequest createFromParcel(Parcel in) {
            return new DeviceWakeUpRequest(in);
        }

        @Override
        public DeviceWakeUpRequest[] newArray(int size) {
            return new DeviceWakeUpRequest[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeStrongBinder(binder);
    }
}
