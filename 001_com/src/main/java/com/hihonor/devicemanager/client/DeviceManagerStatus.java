/*
 * Defines the status codes that device manager calls return and carries them across Binder as
 * Parcelables. Each constant holds a numeric code and a message, and a static map indexes the
 * constants by that code. The parcel form uses the ordinal instead, so the declaration order is
 * the wire format both sides must share.
 */
package com.hihonor.devicemanager.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * 数据返回错误码
 */
public enum DeviceManagerStatus implements Parcelable {
    SUCCESS(0x0, "SUCCESS"),
    SERVICE_NOT_CONNECT(0x1, "SERVICE_NOT_CONNECT"),
    INVALID_ARGUMENT(0x2, "INVALID_ARGUMENT"),
    PERMISSION_DENIED(0x3, "PERMISSION_DENIED"),
    ALREADY_REGISTERED(0x4, "ALREADY_REGISTERED"),
    NO_DEVICE_CONNECTED_ERROR(0x5, "NO_DEVICE_CONNECTED_ERROR"),
    CALLBACK_NOT_REGISTERED(0x6, "CALLBACK_NOT_REGISTERED"),
    REMOTE_EXCEPTION(0x7, "REMOTE_EXCEPTION"),
    NO_DEVICE_EXCEPTION(0x8, "NO_DEVICE_EXCEPTION"),
    NOT_INITIALIZED(0x9, "NOT_INITIALIZED"),
    HTTPS_NOT_INITIALIZED(0x0A, "HTTPS_NOT_INITIALIZED"),
    NETWORK_ERROR(0x0B, "NETWORK_ERROR"),
    IO_EXCEPTION(0x0C, "IO_EXCEPTION"),
    JSON_EXCEPTION(0x0C, "JSON_EXCEPTION"),
    UNKNOWN_ERROR(0x64, "UNKNOWN_ERROR");

    public static final Creator<DeviceManagerStatus> CREATOR = new Creator<DeviceManagerStatus>() {
        @Override
        public DeviceManagerStatus createFromParcel(Parcel in) {
            // An ordinal past the last constant falls back to UNKNOWN_ERROR instead of indexing
            // out of range. With the fifteen constants declared here, a read value of 15 or more
            // gives UNKNOWN_ERROR.
            int datatypeOrdinal = in.readInt();
            if (datatypeOrdinal >= DeviceManagerStatus.values().length) {
                return DeviceManagerStatus.UNKNOWN_ERROR;
            }
            return DeviceManagerStatus.values()[datatypeOrdinal];
        }

        @Override
        public DeviceManagerStatus[] newArray(int size) {
            return new DeviceManagerStatus[size];
        }
    };

    /**
     * Raw map from errorCode, boxed as Integer, to its constant, filled once in the static block
     * below. HashMap.put lets a later constant with the same code replace an earlier one.
     */
    private static final HashMap codeLookup = new HashMap();

    private int errorCode;
    private String errorMsg;

    static {
        for (DeviceManagerStatus s : values()) {
            codeLookup.put(s.errorCode, s);
        }
    }

    DeviceManagerStatus(int code, String string) {
        errorCode = code;
        errorMsg = string;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Writes the ordinal, not errorCode, so inserting or reordering constants changes how a
        // reader built with the old order decodes a value.
        dest.writeInt(this.ordinal());
    }
}
