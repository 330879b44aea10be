/*
 * Holds one action parameter as an index, a property id and a value, and travels by Android parcel
 * or by fastjson. The two forms carry different fields: JSON holds only index and value because
 * propertyId is excluded both ways, while the parcel holds all three. Action builds parameters
 * from Property objects through the id constructor, which leaves index at 0.
 */
package com.hihonor.hwddmp.control.meta;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.hwddmp.control.utils.DeepClone;

/**
 * 表示Action的参数
 */
public class ActionData extends DeepClone implements Parcelable {
    /**
     * index
     * <p>
     * 参数编号
     */
    @JSONField(name = "index")
    private int index;

    /**
     * propertyId
     * <p>
     * 参数属性名，属性id
     */
    @JSONField(serialize = false, deserialize = false)
    private String propertyId = "";

    /**
     * value
     * <p>
     * 当前参数属性值
     */
    @JSONField(name = "value")
    private Object value;

    public ActionData() {
    }

    public ActionData(int index, Object value) {
        this.index = index;
        this.value = value;
    }

    public ActionData(String propertyId, Object value) {
        this.propertyId = propertyId;
        this.value = value;
    }

    /**
     * Reads index, id and then value, the same order writeToParcel writes them. The value is
     * resolved with this class's own class loader.
     */
    protected ActionData(Parcel in) {
        index = in.readInt();
        propertyId = in.readString();
        value = in.readValue(this.getClass().getClassLoader());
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
        return "ActionData{" +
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
