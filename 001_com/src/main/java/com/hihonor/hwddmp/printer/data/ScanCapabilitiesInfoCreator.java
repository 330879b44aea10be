/*
 * Parcelable creator that rebuilds a ScanCapabilitiesInfo through its protected Parcel constructor
 * and allocates arrays of that type.
 */
package com.hihonor.hwddmp.printer.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ScanCapabilitiesInfo creator
 */
class ScanCapabilitiesInfoCreator implements Parcelable.Creator {
    @Override
    public ScanCapabilitiesInfo createFromParcel(Parcel source) {
        return new ScanCapabilitiesInfo(source);
    }

    @Override
    public ScanCapabilitiesInfo[] newArray(int size) {
        return new ScanCapabilitiesInfo[size];
    }
}
