/*
 * A Parcelable with no fields: writeToParcel writes nothing and CREATOR ignores the source Parcel.
 * Every rebuilt instance is therefore a new, empty object.
 */
package com.hihonor.nearbyprint.scan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Scanner job information.
 */
public class ScanJobInfo implements Parcelable {

    protected ScanJobInfo() {
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<ScanJobInfo> CREATOR = new Creator<ScanJobInfo>() {
        @Override
        public final ScanJobInfo createFromParcel(Parcel source) {
            return new ScanJobInfo();
        }

        @Override
        public final ScanJobInfo[] newArray(int size) {
            return new ScanJobInfo[size];
        }
    };

}
