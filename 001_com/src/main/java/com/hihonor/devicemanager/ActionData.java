/*
 * Holds one entry of an action's input or output: an index, a property id and a value of any type.
 * Only index and value go to and from JSON, because fastjson skips propertyId in both directions.
 * The parcel still carries propertyId, written after index and before value.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.devicemanager.utils.DeepCloneable;

public class ActionData extends DeepCloneable implements Parcelable {

    @JSONField(name = "index")
    private int index;

    /**
     * Starts as an empty string, so toString and the parcel get a non-null id unless one is
     * assigned.
     */
    @JSONField(deserialize = false, serialize = false)
    private String propertyId = "";

    @JSONField(name = "value")
    private Object value;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        return "{" + "idx=" + this.index + ", pId=" + "\'" + this.propertyId + ", pVal=" + this.value + '}';
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.index);
        dest.writeString(this.propertyId);
        // writeValue stores a type tag with the value, so it accepts only types that Parcel knows
        // how to write.
        dest.writeValue(this.value);
    }

    public ActionData() {
    }

    protected ActionData(Parcel in) {
        this.index = in.readInt();
        this.propertyId = in.readString();
        // This class's loader resolves any Parcelable or Serializable value that is read back.
        this.value = in.readValue(getClass().getClassLoader());
    }

    public static final Creator<ActionData> CREATOR = new Creator<ActionData>() {
        @Override
        public ActionData createFromParcel(Parcel in) {
            return new ActionData(in);
        }

        @Override
        public ActionData[] newArray(int size) {
            return new ActionData[size];
        }
    };
}
