/*
 * Parcelable request to control one device, carrying its id, a map of named Action objects and an
 * operation string. The three are written and read in that fixed order.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.Action;

import java.util.HashMap;

/**
 * DeviceControlRequest
 *
 */
public class DeviceControlRequest implements Parcelable {
    private String deviceId;
    private HashMap<String, Action> actions;
    private String operation;

    protected DeviceControlRequest(Parcel in) {
        deviceId = in.readString();
        // The map is created first because readMap fills an existing map rather than returning
        // one. The Action values are rebuilt with Action's class loader.
        actions = new HashMap<String, Action>();
        in.readMap(actions, Action.class.getClassLoader());
        operation = in.readString();
    }

    public static final Creator<DeviceControlRequest> CREATOR = new Creator<DeviceControlRequest>() {
        @Override
        public DeviceControlRequest createFromParcel(Parcel in) {
            return new DeviceControlRequest(in);
        }

        @Override
        public DeviceControlRequest[] newArray(int size) {
            return new DeviceControlRequest[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        // writeMap writes each key and value through writeValue, so every Action value must be a
        // type that Parcel can write.
        dest.writeMap(actions);
        dest.writeString(operation);
    }
}
