/*
 * Builds ScanJob objects for its CREATOR field; the Parcel constructor reads width before height,
 * the same order in which writeToParcel writes them.
 */
package com.hihonor.hwddmp.printer.job;

import android.os.Parcel;
import android.os.Parcelable;

class ScanJobCreator implements Parcelable.Creator<ScanJob> {
    @Override
    public ScanJob createFromParcel(Parcel source) {
        return new ScanJob(source);
    }

    @Override
    public ScanJob[] newArray(int size) {
        return new ScanJob[size];
    }
}
