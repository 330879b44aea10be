/*
 * Describes one reported event by its id, its description and an ordered list of EventData values,
 * and carries it by Android parcel and fastjson. Unlike Action, the data list has no initial
 * value, so it stays null until it is set or read in. getOutDataList returns that same list, not a
 * copy. The parcel constructor reads the fields in the order writeToParcel writes them.
 */
package com.hihonor.hwddmp.control.meta;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.hwddmp.control.utils.DeepClone;

import java.util.List;

import unnamed.TextBuilders;

public class Event extends DeepClone implements Parcelable {
    /**
     * eventId
     * <p>
     * 对应每个Event的唯一ID，字符串格式
     */
    @JSONField(name = "eventId")
    private String eventId;

    /**
     * eventDesc 事件描述
     */
    @JSONField(name = "eventDesc")
    private String eventDesc;

    /**
     * outDataList 事件参数(属性数组)
     */
    @JSONField(name = "outDataList")
    private List<EventData> outDataList;

    public Event() {
    }

    public Event(String eventId) {
        this.eventId = eventId;
    }

    protected Event(Parcel in) {
        eventId = in.readString();
        eventDesc = in.readString();
        // createTypedArrayList creates a new list, so no existing list is needed. A list that was
        // written as null comes back as null.
        outDataList = in.createTypedArrayList(EventData.CREATOR);
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    public String getEventDesc() {
        return eventDesc;
    }

    public String getEventId() {
        return eventId;
    }

    public List<EventData> getOutDataList() {
        return outDataList;
    }

    public void setEventDesc(String eventDesc) {
        this.eventDesc = eventDesc;
    }

    /**
     * Returns this so the call can be chained, as in new Event().setEventId(id). The other setters
     * return void.
     */
    public Event setEventId(String eventId) {
        this.eventId = eventId;
        return this;
    }

    public void setOutDataList(List<EventData> outDataList) {
        this.outDataList = outDataList;
    }

    @NonNull
    @Override
    public String toString() {
        // Builds the text up to "outDataList=" here. The rest is produced by
        // TextBuilders.appendListChar, which is given the list and '}'.
        StringBuilder strBuild = new StringBuilder("Event{eventId='");
        strBuild.append(eventId)
                .append("', eventDesc='").append(eventDesc).append("', outDataList=");
        return TextBuilders.appendListChar(strBuild, outDataList, '}');
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes id, description, then list: the order the Parcel constructor reads them back.
        dest.writeString(eventId);
        dest.writeString(eventDesc);
        dest.writeTypedList(outDataList);
    }
}
