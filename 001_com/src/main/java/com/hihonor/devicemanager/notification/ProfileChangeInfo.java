/*
 * Sends a list of changed values as one parcel and reuses DeviceChangedInfo's own writeToParcel
 * and CREATOR for each element.
 */
package com.hihonor.devicemanager.notification;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Data of a profile change: the changed values (DeviceChangedInfo).
 */
public class ProfileChangeInfo implements Parcelable {
    public static final Creator<ProfileChangeInfo> CREATOR = new Creator<ProfileChangeInfo>() {
        @Override
        public ProfileChangeInfo createFromParcel(Parcel in) {
            // The list is created before reading, so an object built here never holds a null list.
            ArrayList<DeviceChangedInfo> list = new ArrayList<>();
            in.readTypedList(list, DeviceChangedInfo.CREATOR);
            return new ProfileChangeInfo(list);
        }

        @Override
        public ProfileChangeInfo[] newArray(int size) {
            return new ProfileChangeInfo[size];
        }
    };

    private final ArrayList<DeviceChangedInfo> changedInfos;

    public ProfileChangeInfo(ArrayList<DeviceChangedInfo> changedInfos) {
        this.changedInfos = changedInfos;
    }

    public ArrayList<DeviceChangedInfo> a() {
        return changedInfos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes each element without its class name, which is why the reader must
        // name DeviceChangedInfo.CREATOR for the element type.
        dest.writeTypedList(changedInfos);
    }
}
