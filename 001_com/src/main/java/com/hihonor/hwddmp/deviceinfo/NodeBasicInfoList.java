/*
 * Wraps a list of NodeBasicInfo so it can cross Binder as one object. writeTypedList on the write
 * side and createTypedArrayList with NodeBasicInfo.CREATOR on the read side must stay paired.
 */
package com.hihonor.hwddmp.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable list of remote nodes, the form in which the device monitor service returns them.
 */
public class NodeBasicInfoList implements Parcelable {
    public static final Creator<NodeBasicInfoList> CREATOR = new Creator<NodeBasicInfoList>() {
        @Override
        public NodeBasicInfoList createFromParcel(Parcel in) {
            return new NodeBasicInfoList(in.createTypedArrayList(NodeBasicInfo.CREATOR));
        }

        @Override
        public NodeBasicInfoList[] newArray(int size) {
            return new NodeBasicInfoList[size];
        }
    };

    private final List<NodeBasicInfo> list;

    public NodeBasicInfoList(List<NodeBasicInfo> list) {
        // A null list becomes an empty list, so getList never returns null. A given list is kept
        // by reference, so later changes to it show through this object.
        this.list = list == null ? new ArrayList<>() : list;
    }

    public List<NodeBasicInfo> getList() {
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(list);
    }
}
