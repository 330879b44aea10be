/*
 * Carries an event type, an event code and a raw byte payload across a Parcel. The Parcel
 * constructor and writeToParcel use the same field order, and CREATOR is the entry point Android
 * uses to rebuild instances.
 */
package com.hihonor.magiclinksdk.magiclinksdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *  Event Data for protocol stack.
 *
 */
public class EventData implements Parcelable {
    private int eventType;
    private int eventCode;
    private byte [] payload;

    /**
     * Reads in the exact order writeToParcel writes: type, code, then payload.
     */
    protected EventData(Parcel parcel) {
        this.eventType = parcel.readInt();
        this.eventCode = parcel.readInt();
        this.payload = parcel.createByteArray();
    }

    public static final Creator<EventData> CREATOR = new Creator<EventData>() {
        @Override
        public final EventData createFromParcel(Parcel parcel) {
            return new EventData(parcel);
        }

        @Override
        public final EventData[] newArray(int size) {
            return new EventData[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flag) {
        dest.writeInt(eventType);
        dest.writeInt(eventCode);
        dest.writeByteArray(payload);
    }
}
