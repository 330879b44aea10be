/*
 * Holds one value carried by an event, tagged with a position (index) and a property id, and moves
 * by Android parcel or fastjson. JSON holds only index and value: propertyId is excluded both ways
 * and keeps its empty default when read from JSON. The parcel holds all three. The parcel
 * constructor reads index, id and value in the order writeToParcel writes them.
 */
package com.hihonor.hwddmp.control.meta;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.hwddmp.control.utils.DeepClone;

public class EventData extends DeepClone implements Parcelable {
    /**
     * index
     * <p>
     * 字段顺序，表示事件携带数据的顺序
     */
    @JSONField(name = "index")
    private int index;

    /**
     * Id
     * <p>
     * 字段id 字符串格式
     */
    @JSONField(deserialize = false, serialize = false)
    private String propertyId = "";

    /**
     * value
     * <p>
     * 上报事件的字段值
     */
    @JSONField(name = "value")
    private Object value;

    public EventData() {
    }

    public EventData(int index, Object value) {
        this.index = index;
        this.value = value;
    }

    /**
     * Used when the property id is known; index then stays 0.
     */
    public EventData(String propertyId, Object value) {
        this.propertyId = propertyId;
        this.value = value;
    }

    protected EventData(Parcel in) {
        index = in.readInt();
        propertyId = in.readString();
        // The value is resolved with this class's own class loader.
        value = in.readValue(this.getClass().getClassLoader());
    }

    public static final Creator<EventData> CREATOR = new Creator<EventData>() {
        @Override
        public EventData createFromParcel(Parcel in) {
            return new EventData(in);
        }

        @Override
        public EventData[] newArray(int size) {
            return new EventData[size];
        }
    };

    public int getIndex() {
        return index;
    }

    public String getPropertyId() {
        return propertyId;
    }

    public Object getValue() {
        return value;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPropertyId(String propertyId) {
        this.propertyId = propertyId;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @NonNull
    @Override
    public String toString() {
        return "EventData{" +
                "index=" + index +
                ", propertyId='" + propertyId + '\'' +
                ", value=" + value +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(propertyId);
        // writeValue accepts only types that Parcel can write, so value must be one of them or the
        // write throws.
        dest.writeValue(value);
    }
}
