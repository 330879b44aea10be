/*
 * Builds PrintJob objects for its CREATOR field; the Parcel constructor reads fields back in
 * exactly the order writeToParcel wrote them, ending with the print attributes.
 */
package com.hihonor.hwddmp.printer.job;

import android.os.Parcel;
import android.os.Parcelable;

class PrintJobCreator implements Parcelable.Creator<PrintJob> {
    @Override
    public PrintJob createFromParcel(Parcel source) {
        return new PrintJob(source);
    }

    @Override
    public PrintJob[] newArray(int size) {
        return new PrintJob[size];
    }
}
