/*
 * Carries the outcome of a multi-link connect for one device across processes: the device id, then
 * a typed list of DeviceConnectInfo. ConnectTaskInfo creates one per device and appends to the
 * list that getConnectInfos returns, so the result fills in place.
 */
package com.hihonor.hwddmp.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable result of a multi-link connect request for one device: the device's node id and the
 * outcome on each link type that was asked for.
 */
public class ConnectResult implements Parcelable {
    public static final Creator<ConnectResult> CREATOR = new Creator<ConnectResult>() {
        @Override
        public ConnectResult createFromParcel(Parcel in) {
            ConnectResult result = new ConnectResult(in.readString());
            // Reads in the order writeToParcel writes, id first; the list is final and starts
            // empty, so it is filled in place rather than replaced.
            in.readTypedList(result.connectInfos, DeviceConnectInfo.CREATOR);
            return result;
        }

        @Override
        public ConnectResult[] newArray(int size) {
            return new ConnectResult[size];
        }
    };

    private final String deviceId;

    private final List<DeviceConnectInfo> connectInfos = new ArrayList<>();

    public ConnectResult(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the live list, not a copy; changes made through it show up in the next
     * writeToParcel.
     */
    public List<DeviceConnectInfo> getConnectInfos() {
        return connectInfos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeTypedList(connectInfos);
    }
}
