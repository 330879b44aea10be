/*
 * Describes one event inside a product model, mapped to the JSON keys id, description, outDataList
 * and index. It is parcelled as index, eventId, description and then the list, and the Parcel
 * constructor reads them back in that same order.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.devicemanager.utils.DeepCloneable;

import java.util.List;

public class EventModel extends DeepCloneable implements Parcelable {

    @JSONField(name = "id")
    private String eventId;
    @JSONField(name = "description")
    private String description;
    @JSONField(name = "outDataList")
    private List<Object> outDataList;
    @JSONField(name = "index")
    private int index;

    public EventModel() {
    }

    public static final Creator<EventModel> CREATOR = new Creator<EventModel>() {
        @Override
        public EventModel createFromParcel(Parcel in) {
            return new EventModel(in);
        }

        @Override
        public EventModel[] newArray(int size) {
            return new EventModel[size];
        }
    };

    /**
     * The int is read first here, unlike Event, which starts with a string, so the two classes'
     * parcels cannot stand in for each other.
     */
    protected EventModel(Parcel in) {
        index = in.readInt();
        eventId = in.readString();
        description = in.readString();
        outDataList = in.readArrayList(null);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(eventId);
        dest.writeString(description);
        dest.writeList(outDataList);
    }
}
