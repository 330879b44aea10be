/*
 * Wraps a list of printer infos so it can travel as one Parcelable. The constructor copies the
 * given list, and the parcel form is a typed list that CREATOR reads back with the printer info
 * creator.
 */
package com.hihonor.print;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of printers carried as one parcelable intent extra.
 */
public final class ParceledListSlice implements Parcelable {
    public static final Parcelable.Creator<ParceledListSlice> CREATOR =
            new Parcelable.Creator<ParceledListSlice>() {
                @Override
                public ParceledListSlice createFromParcel(Parcel parcel) {
                    return new ParceledListSlice(parcel.createTypedArrayList(HnPrinterInfo.CREATOR));
                }

                @Override
                public ParceledListSlice[] newArray(int size) {
                    return new ParceledListSlice[size];
                }
            };

    private final List<HnPrinterInfo> mList;

    public ParceledListSlice(List<HnPrinterInfo> list) {
        // The copy keeps later changes to the caller's list from showing here. A null list throws
        // NullPointerException from the ArrayList constructor.
        mList = new ArrayList<>(list);
    }

    public List<HnPrinterInfo> getList() {
        return mList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeTypedList(mList);
    }
}
