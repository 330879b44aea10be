/*
 * Parcelable creator for PageRanges: rebuilds an instance through its protected Parcel constructor
 * and allocates typed arrays.
 */
package com.hihonor.hwddmp.printer.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * PageRanges Creator
 */
class PageRangesCreator implements Parcelable.Creator {
    @Override
    public PageRanges createFromParcel(Parcel source) {
        return new PageRanges(source);
    }

    @Override
    public PageRanges[] newArray(int size) {
        return new PageRanges[size];
    }
}
