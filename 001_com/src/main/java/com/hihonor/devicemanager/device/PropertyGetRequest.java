/*
 * Parcelable request to read properties of one device. filters holds string lists keyed by string,
 * and properties and errorCode hold what was read. A caller builds the request with the device id,
 * then sets the session and filters and may clear mode and config before it is written.
 * readFromParcel reloads an existing instance from a Parcel, after which getProperties and
 * getErrorCode return the values read.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.ErrorCode;
import com.hihonor.devicemanager.GetPropertyConfig;
import com.hihonor.devicemanager.Property;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 属性获取请求
 *
 */
public class PropertyGetRequest implements Parcelable {
    private String deviceId;
    private Map<String, List<String>> filters;
    private Map<String, List<Property>> properties;
    private String sessionId;
    private int mode;
    private GetPropertyConfig config;
    private ErrorCode errorCode;

    /**
     * sessionId, config and errorCode stay null and mode stays 0 until set or read. Both maps
     * start empty, so a fresh request writes empty maps.
     */
    public PropertyGetRequest(String deviceId) {
        filters = new HashMap<>();
        properties = new HashMap<>();
        this.deviceId = deviceId;
    }

    public final ErrorCode getErrorCode() {
        return errorCode;
    }

    public final Map<String, List<Property>> getProperties() {
        return properties;
    }

    public final void readFromParcel(Parcel in) {
        deviceId = in.readString();
        filters = in.readHashMap(null);
        // properties is filled in place, so entries already in the map that are absent from the
        // Parcel remain. filters, by contrast, is replaced by a new map.
        in.readMap((HashMap<String, List<Property>>) properties, Property.class.getClassLoader());
        sessionId = in.readString();
        mode = in.readInt();
        config = in.readParcelable(GetPropertyConfig.class.getClassLoader());
        errorCode = in.readParcelable(ErrorCode.class.getClassLoader());
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Resets mode to 0, the value a new instance starts with.
     */
    public final void clearMode() {
        mode = 0;
    }

    public final void clearConfig() {
        config = null;
    }

    /**
     * The raw HashMap type means the compiler does not check that the keys and values are strings
     * and string lists. The map is stored by reference.
     */
    public final void setFilters(HashMap filters) {
        this.filters = filters;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeMap(filters);
        dest.writeMap(properties);
        dest.writeString(sessionId);
        dest.writeInt(mode);
        dest.writeParcelable(config, 0);
        dest.writeParcelable(errorCode, 0);
    }

    protected PropertyGetRequest(Parcel in) {
        deviceId = in.readString();
        filters = in.readHashMap(null);
        properties = new HashMap<String, List<Property>>();
        in.readMap((HashMap<String, List<Property>>) properties, Property.class.getClassLoader());
        sessionId = in.readString();
        mode = in.readInt();
        config = in.readParcelable(GetPropertyConfig.class.getClassLoader());
        errorCode = in.readParcelable(ErrorCode.class.getClassLoader());
    }

    public static final Creator<PropertyGetRequest> CREATOR = new Creator<PropertyGetRequest>() {
        @Override
        public PropertyGetRequest createFromParcel(Parcel in) {
            return new PropertyGetRequest(in);
        }

        @Override
        public PropertyGetRequest[] newArray(int size) {
            return new PropertyGetRequest[size];
        }
    };
}
