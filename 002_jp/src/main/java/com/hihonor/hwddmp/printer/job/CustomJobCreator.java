/*
 * Builds CustomJob objects for its CREATOR field by passing the Parcel to its constructor, which
 * reads the job id, type and info string in writeToParcel order.
 */
package com.hihonor.hwddmp.printer.job;

import android.os.Parcel;
import android.os.Parcelable;

class CustomJobCreator implements Parcelable.Creator<CustomJob> {
    @Override
    public CustomJob createFromParcel(Parcel source) {
        return new CustomJob(source);
    }

    @Override
    public CustomJob[] newArray(int size) {
        return new CustomJob[size];
    }
}
