/*
 * Pairs a property id with a value of any type and exposes them through obtainId and obtainValue,
 * so a Property can be compared by equal with other ISimpleGettableData. It is written to Android
 * parcels as id then value and read back in that order, and fastjson maps both fields under their
 * own names. Action converts its parameter lists to and from these objects.
 */
package com.hihonor.hwddmp.control.meta;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.hwddmp.control.utils.DeepClone;
import com.hihonor.hwddmp.control.utils.PrivacyPrintUtils;

import java.util.Objects;

/**
 * 属性定义
 */
public class Property extends DeepClone implements ISimpleGettableData {
    /**
     * propertyId 属性唯一Id
     */
    @JSONField(name = "propertyId")
    private String propertyId;

    /**
     * propertyValue 属性值
     */
    @JSONField(name = "propertyValue")
    private Object propertyValue;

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
        // No class loader is passed here, unlike ActionData and EventData.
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

    @Override
    public boolean equal(ISimpleGettableData other) {
        // Returns false for null. Otherwise the ids must match by equals and the values by
        // Objects.equals, so two null values count as equal. Example: ("p1", 25) against an object
        // giving "p1" and 25 is true, and against "p1" and 26 is false. This object's own
        // propertyId must be non-null at this point.
        if (other == null) {
            return false;
        }

        return this.propertyId.equals(other.obtainId()) && Objects.equals(this.propertyValue, other.obtainValue());
    }

    public String getPropertyId() {
        return propertyId;
    }

    public Object getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyId(String propertyId) {
        this.propertyId = propertyId;
    }

    public void setPropertyValue(Object propertyValue) {
        this.propertyValue = propertyValue;
    }

    @NonNull
    @Override
    public String toString() {
        // The id is printed as it is. The value first goes through Objects.toString, which turns
        // null into "null", and then through PrivacyPrintUtils.getPriPrint before it is shown.
        return "Property{" +
                "pid= " + propertyId +
                ", value= " + PrivacyPrintUtils.getPriPrint(Objects.toString(propertyValue)) +
                '}';
    }

    @Override
    public String obtainId() {
        return propertyId;
    }

    @Override
    public Object obtainValue() {
        return propertyValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Id comes before value, matching the order the Parcel constructor reads.
        dest.writeString(propertyId);
        dest.writeValue(propertyValue);
    }
}
