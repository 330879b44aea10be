/*
 * Parcelable request to subscribe to property changes of one device. It carries the device id,
 * properties grouped by string key, a session id and an error code.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.ErrorCode;
import com.hihonor.devicemanager.Property;

import java.util.HashMap;
import java.util.List;

/**
 * 属性订阅请求
 *
 */
public class PropertySubRequest implements Parcelable {
    private String deviceId;
    private HashMap<String, List<Property>> properties;
    private String sessionId;
    private ErrorCode errorCode;

    /**
     * This public constructor is the only one. A null Parcel yields an empty properties map and
     * null for the other fields, while a real Parcel replaces that map with the one readHashMap
     * returns.
     */
    public PropertySubRequest(Parcel in) {
        properties = new HashMap<String, List<Property>>();
        if (in != null) {
            deviceId = in.readString();
            properties = in.readHashMap(getClass().getClassLoader());
            sessionId = in.readString();
            errorCode = in.readParcelable(getClass().getClassLoader());
        }
    }

    public static final Creator<PropertySubRequest> CREATOR = new Creator<PropertySubRequest>() {
        @Override
        public PropertySubRequest createFromParcel(Parcel in) {
            return new PropertySubRequest(in);
        }

        @Override
        public PropertySubRequest[] newArray(int size) {
            return new PropertySubRequest[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // A null dest writes nothing, mirroring the null check on read.
        if (dest != null) {
            dest.writeString(deviceId);
            dest.writeMap(properties);
            dest.writeString(sessionId);
            dest.writeParcelable(errorCode, 0);
        }
    }
}
