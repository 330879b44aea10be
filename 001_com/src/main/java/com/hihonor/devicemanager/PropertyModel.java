/*
 * Schema entry for one property: its id, description, type string, access and index ints, min and
 * max bounds, maximum length, default value, and an optional list of allowed values held as
 * InnerValue pairs. It maps to JSON keys such as valueList and minValue, and parcels ten fields in
 * one fixed order that the Parcel constructor reads back the same way. The default value and the
 * allowed values travel as untyped values. toString prints only the id and the default.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.devicemanager.utils.DeepCloneable;

import java.util.List;

public class PropertyModel extends DeepCloneable implements Parcelable {
    @JSONField(name = "id")
    private String propertyId;
    @JSONField(name = "description")
    private String description;
    /**
     * Each element is an InnerValue; readArrayList uses InnerValue's class loader to rebuild them
     * from the parcel.
     */
    @JSONField(name = "valueList")
    private List<InnerValue> innerValidValues;
    @JSONField(name = "minValue")
    private int minValue;
    @JSONField(name = "maxValue")
    private int maxValue;
    @JSONField(name = "maxLength")
    private int maxLength;
    @JSONField(name = "defaultValue")
    private Object defaultValue;
    @JSONField(name = "index")
    private int index;
    @JSONField(name = "access")
    private int access;
    @JSONField(name = "type")
    private String type;

    public PropertyModel() {
    }

    /**
     * The parcel order differs from the declaration order: id, list, default, description, index,
     * access, type, min, max, maxLength. writeToParcel must use this same sequence, or every later
     * field shifts.
     */
    protected PropertyModel(Parcel in) {
        propertyId = in.readString();
        innerValidValues = in.readArrayList(InnerValue.class.getClassLoader());
        // The default can be any type writeValue supports, so it is read with the loader of this
        // object's runtime class.
        defaultValue = in.readValue(getClass().getClassLoader());
        description = in.readString();
        index = in.readInt();
        access = in.readInt();
        type = in.readString();
        minValue = in.readInt();
        maxValue = in.readInt();
        maxLength = in.readInt();
    }

    public static final Creator<PropertyModel> CREATOR = new Creator<PropertyModel>() {
        @Override
        public PropertyModel createFromParcel(Parcel in) {
            return new PropertyModel(in);
        }

        @Override
        public PropertyModel[] newArray(int size) {
            return new PropertyModel[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        return "{pId=" + propertyId + ", defVal=" + defaultValue + '}';
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(propertyId);
        // The list is written as a plain list of Parcelable values, not a typed list, which is why
        // the reader needs a class loader rather than a CREATOR.
        dest.writeList(innerValidValues);
        dest.writeValue(defaultValue);
        dest.writeString(description);
        dest.writeInt(index);
        dest.writeInt(access);
        dest.writeString(type);
        dest.writeInt(minValue);
        dest.writeInt(maxValue);
        dest.writeInt(maxLength);
    }

    /**
     * Pairs one allowed value with its description. It is parcelled as the value followed by the
     * description, and, like the outer class, only the value appears in toString.
     */
    private static class InnerValue extends DeepCloneable implements Parcelable {
        @JSONField(name = "value")
        Object value;

        @JSONField(name = "description")
        String description;

        public InnerValue() {
        }

        protected InnerValue(Parcel in) {
            // The untyped value is read with the loader of InnerValue's runtime class, matching
            // how the outer default value is read.
            value = in.readValue(getClass().getClassLoader());
            description = in.readString();
        }

        public static final Creator<InnerValue> CREATOR = new Creator<InnerValue>() {
            @Override
            public InnerValue createFromParcel(Parcel in) {
                return new InnerValue(in);
            }

            @Override
            public InnerValue[] newArray(int size) {
                return new InnerValue[size];
            }
        };

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final String toString() {
            return "{val=" + value + '}';
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(value);
            dest.writeString(description);
        }
    }
}
