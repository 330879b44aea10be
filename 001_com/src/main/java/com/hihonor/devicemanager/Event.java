/*
 * Holds one device event in two wire forms: JSON through the field annotations, and Android Parcel
 * through CREATOR and writeToParcel. The parcel carries only eventId, eventDesc and outDataList,
 * in that order.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.hihonor.devicemanager.utils.DeepCloneable;

import java.util.List;
import java.util.Map;

public class Event extends DeepCloneable implements ISimpleGettableData {
    @JSONField(name = "eventId")
    private String eventId;
    @JSONField(name = "eventDesc")
    private String eventDesc;
    @JSONField(name = "outDataList")
    private Map<Integer, Object> outDataList;
    @JSONField(name = "reportId")
    private long reportId;
    /**
     * This list is left out of JSON output and is not written to the parcel, so it appears only in
     * toString.
     */
    @JSONField(serialize = false)
    private List<Property> attachedPropertyList;

    public Event() {
    }

    /**
     * Reads must follow writeToParcel's order of string, string, map; changing one side alone
     * shifts every later field.
     */
    protected Event(Parcel in) {
        eventId = in.readString();
        eventDesc = in.readString();
        outDataList = in.readHashMap(null);
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        return "{evtId='" + eventId + ", evtDes='" +
            eventDesc + ", outData=" +
            outDataList +
            ", pList=" + attachedPropertyList
            + ", rptId=" + reportId + '}';
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventId);
        dest.writeString(eventDesc);
        dest.writeMap(outDataList);
    }
}
