/*
 * Describes the shape of an action: its index, id, description, integer lists for its inputs and
 * outputs, and a cache setting. Fastjson binds each field to the key named in its annotation. The
 * parcel methods write and read the six fields in one fixed order, so the writer and the
 * constructor must change together.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.devicemanager.utils.DeepCloneable;

import java.util.List;

public class ActionModel extends DeepCloneable implements Parcelable {

    @JSONField(name = "index")
    private int index;

    @JSONField(name = "id")
    private String id;

    @JSONField(name = "description")
    private String description;

    /**
     * Has no initial value, so it stays null unless JSON or a parcel supplies it; writeList and
     * readArrayList carry a null list through as null.
     */
    @JSONField(name = "inDataList")
    private List<Integer> inDataList;

    @JSONField(name = "outDataList")
    private List<Integer> outDataList;

    /**
     * Uses the same -1 default as Action.useCache.
     */
    @JSONField(name = "useCache")
    private int useCache = -1;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.index);
        dest.writeString(this.id);
        dest.writeString(this.description);
        dest.writeList(this.inDataList);
        dest.writeList(this.outDataList);
        dest.writeInt(this.useCache);
    }

    public ActionModel() {
    }

    protected ActionModel(Parcel in) {
        this.index = in.readInt();
        this.id = in.readString();
        this.description = in.readString();
        // A null class loader is enough here because the list elements are Integer, a core class.
        this.inDataList = in.readArrayList(null);
        this.outDataList = in.readArrayList(null);
        this.useCache = in.readInt();
    }

    public static final Creator<ActionModel> CREATOR = new Creator<ActionModel>() {
        @Override
        public ActionModel createFromParcel(Parcel in) {
            return new ActionModel(in);
        }

        @Override
        public ActionModel[] newArray(int size) {
            return new ActionModel[size];
        }
    };
}
