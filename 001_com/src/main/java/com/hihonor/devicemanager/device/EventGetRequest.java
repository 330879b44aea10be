/*
 * Parcelable query for the events of one device, carrying a filter map of string lists and a map
 * of Event objects keyed by string.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.Event;

import java.util.HashMap;
import java.util.List;

/**
 * EventGetRequest
 *
 */
public class EventGetRequest implements Parcelable {
    private String deviceId;
    private HashMap<String, List<String>> filters = new HashMap<>();
    private HashMap<String, Event> events = new HashMap<>();

    protected EventGetRequest(Parcel in) {
        deviceId = in.readString();
        // readHashMap replaces the default map. A null loader suffices here because the values are
        // lists of strings, which need no class lookup.
        filters = in.readHashMap(null);
        // events, by contrast, is filled in place and needs Event's loader to rebuild its values.
        in.readMap(events, Event.class.getClassLoader());
    }

    public static final Creator<EventGetRequest> CREATOR = new Creator<EventGetRequest>() {
        @Override
        public EventGetRequest createFromParcel(Parcel in) {
            return new EventGetRequest(in);
        }

        @Override
        public EventGetRequest[] newArray(int size) {
            return new EventGetRequest[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeMap(filters);
        dest.writeMap(events);
    }
}
