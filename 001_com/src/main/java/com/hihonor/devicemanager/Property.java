/*
 * A single property value keyed by its id, used both as a JSON object and as a Parcelable. Service
 * keys its property map by getPropertyId. toString passes the value through CloudHelper.maskLongId
 * before printing it.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.devicemanager.utils.DeepCloneable;

import java.util.Objects;

import unnamed.CloudHelper;

public class Property extends DeepCloneable implements ISimpleGettableData {
    @JSONField(name = "propertyId")
    private String propertyId;
    @JSONField(name = "propertyValue")
    private Object propertyValue;
    /**
     * Both serialize and deserialize are off, so a JSON round trip never sets this field and it
     * stays 0 unless assigned elsewhere.
     */
    @JSONField(serialize = false, deserialize = false, name = "reportId")
    private long reportId;

    public Property() {
    }

    public Property(String propertyId) {
        this.propertyId = propertyId;
    }

    public Property(String propertyId, Object propertyValue) {
        this.propertyId = propertyId;
        this.propertyValue = propertyValue;
    }

    protected Property(Parcel in) {
        propertyId = in.readString();
        // Mirrors writeToParcel: the id string comes first, then the value that writeValue tagged
        // with its type.
        propertyValue = in.readValue(null);
    }

    public static final Parcelable.Creator<Property> CREATOR = new Parcelable.Creator<Property>() {
        @Override
        public Property createFromParcel(Parcel in) {
            return new Property(in);
        }

        @Override
        public Property[] newArray(int size) {
            return new Property[size];
        }
    };

    public final String getPropertyId() {
        return this.propertyId;
    }

    public final Object getPropertyValue() {
        return this.propertyValue;
    }

    /**
     * The value type is not checked here; a type that Parcel.writeValue cannot handle only fails
     * once the property is parcelled.
     */
    public final void setPropertyValue(Object object) {
        this.propertyValue = object;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        return "{pId=" + propertyId + ", pVal=" + CloudHelper.maskLongId(Objects.toString(
            propertyValue)) + ", rptId=" + reportId + '}';
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(propertyId);
        // writeValue records the value's type along with the data, which is how readValue restores
        // a String, Integer or other supported type without being told which it is.
        dest.writeValue(propertyValue);
    }
}
