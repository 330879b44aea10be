/*
 * Carries a device id and a callback binder across a Parcel. createFromParcel reads the fields in
 * the order writeToParcel writes them, string first and binder second, so the two methods must
 * change together.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Asks the device-manager service to (un)register this client as proxy of a device; the service
 * answers through the binder.
 */
public class ProxyRegisterRequest implements Parcelable {
    public static final Creator<ProxyRegisterRequest> CREATOR = new Creator<ProxyRegisterRequest>() {
        @Override
        public ProxyRegisterRequest createFromParcel(Parcel in) {
            return new ProxyRegisterRequest(in.readString(), in.readStrongBinder());
        }

        @Override
        public ProxyRegisterRequest[] newArray(int size) {
            return new ProxyRegisterRequest[size];
        }
    };

    private final String deviceId;

    /**
     * Written as a strong binder, so the receiving process gets a binder object it can call back
     * through. A null callback is written and read back as null.
     */
    private final IBinder callback;

    public ProxyRegisterRequest(String deviceId, IBinder callback) {
        this.deviceId = deviceId;
        this.callback = callback;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public IBinder getCallback() {
        return callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeStrongBinder(callback);
    }
}
