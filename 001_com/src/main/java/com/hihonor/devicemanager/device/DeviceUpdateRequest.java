/*
 * Parcelable request to update properties of one device within a session, with the property lists
 * grouped by service id. Callers fill a Builder with per-service lists and call build, and the
 * result crosses Binder through writeToParcel and the Parcel constructor. readFromParcel reloads
 * an existing instance from a Parcel, after which getErrorCode returns the error code that was
 * read.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.ErrorCode;
import com.hihonor.devicemanager.Property;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.IDeviceCallback;

/**
 * 设备更新请求
 *
 */
public class DeviceUpdateRequest implements Parcelable {
    private String deviceId;
    private Map<String, List<Property>> properties;
    private String sessionId;
    private IDeviceCallback callback;
    private ErrorCode errorCode;

    /**
     * Leaves callback null and errorCode unset. The map is kept by reference, so later changes to
     * the caller's map show in this request.
     */
    public DeviceUpdateRequest(String deviceId, HashMap<String, List<Property>> properties, String sessionId) {
        this.deviceId = deviceId;
        this.properties = properties;
        this.sessionId = sessionId;
        this.callback = null;
    }

    public static final class Builder {
        private final String deviceId;
        private final HashMap<String, List<Property>> properties;
        private final String sessionId;

        public Builder(String deviceId, String sessionId) {
            this.properties = new HashMap<>();
            this.deviceId = deviceId;
            this.sessionId = sessionId;
        }

        /**
         * Every result of build shares the Builder's single map, so a putProperty after build also
         * changes requests already built.
         */
        public final DeviceUpdateRequest build() {
            return new DeviceUpdateRequest(this.deviceId, this.properties, this.sessionId);
        }

        /**
         * Stores a one-element immutable list and replaces any list already held for serviceId.
         * Two calls with the same serviceId therefore keep only the second property.
         */
        public final void putProperty(String serviceId, Property property) {
            this.properties.put(serviceId, Collections.singletonList(property));
        }

        /**
         * Also replaces any earlier entry for serviceId, and stores the list as given.
         */
        public final void putProperties(String serviceId, List<Property> properties) {
            this.properties.put(serviceId, properties);
        }
    }

    public final ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * 从parcel里读数据
     *
     * @param in 数据来源
     */
    public final void readFromParcel(Parcel in) {
        deviceId = in.readString();
        // Unlike the Parcel constructor, this replaces properties with the new map that
        // readHashMap returns instead of filling the existing one.
        HashMap<String, List<Property>> propertyList = in.readHashMap(Property.class.getClassLoader());
        properties = propertyList;
        sessionId = in.readString();
        callback = (IDeviceCallback) in.readStrongBinder();
        errorCode = in.readParcelable(ErrorCode.class.getClassLoader());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeMap(properties);
        dest.writeString(sessionId);
        dest.writeStrongBinder(callback);
        dest.writeParcelable(errorCode, 0);
    }

    protected DeviceUpdateRequest(Parcel in) {
        deviceId = in.readString();
        properties = new HashMap<>();
        in.readMap((HashMap<String, List<Property>>) properties, Property.class.getClassLoader());
        sessionId = in.readString();
        callback = (IDeviceCallback) in.readStrongBinder();
        errorCode = in.readParcelable(getClass().getClassLoader());
    }

    public static final Creator<DeviceUpdateRequest> CREATOR = new Creator<DeviceUpdateRequest>() {
        @Override
        public DeviceUpdateRequest createFromParcel(Parcel in) {
            return new DeviceUpdateRequest(in);
        }

        @Override
        public DeviceUpdateRequest[] newArray(int size) {
            return new DeviceUpdateRequest[size];
        }
    };
}
