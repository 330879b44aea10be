/*
 * Parcelable creator that rebuilds a PrintCapabilitiesInfo through its protected Parcel
 * constructor and allocates arrays of that type.
 */
package com.hihonor.hwddmp.printer.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * PrintCapabilitiesInfo Creator.
 */
class PrintCapabilitiesInfoCreator implements Parcelable.Creator {
    @Override
    public PrintCapabilitiesInfo createFromParcel(Parcel source) {
        return new PrintCapabilitiesInfo(source);
    }

    @Override
    public PrintCapabilitiesInfo[] newArray(int size) {
        return new PrintCapabilitiesInfo[size];
    }
}
