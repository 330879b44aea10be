/*
 * Parcelable query for devices that match a DeviceFilter, tagged with a session id and a caller
 * id. The public constructor builds one for sending, and the Parcel constructor rebuilds it on the
 * other side.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.DeviceFilter;

/**
 * DeviceGetRequest
 *
 */
public class DeviceGetRequest implements Parcelable {
    private DeviceFilter filter;
    private String sessionId;
    private String callerId;

    public DeviceGetRequest(DeviceFilter filter, String sessionId, String callerId) {
        this.filter = filter;
        this.sessionId = sessionId;
        this.callerId = callerId;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Passes the caller's write flags on to the nested filter, whereas the other requests here
        // write their nested parcelables with 0.
        dest.writeParcelable(filter, flags);
        dest.writeString(sessionId);
        dest.writeString(callerId);
    }

    public static final Creator<DeviceGetRequest> CREATOR = new Creator<DeviceGetRequest>() {
        @Override
        public DeviceGetRequest createFromParcel(Parcel in) {
            return new DeviceGetRequest(in);
        }

        @Override
        public DeviceGetRequest[] newArray(int size) {
            return new DeviceGetRequest[size];
        }
    };

    /**
     * The read order filter, sessionId, callerId must mirror writeToParcel.
     */
    protected DeviceGetRequest(Parcel in) {
        filter = in.readParcelable(DeviceFilter.class.getClassLoader());
        sessionId = in.readString();
        callerId = in.readString();
    }
}
