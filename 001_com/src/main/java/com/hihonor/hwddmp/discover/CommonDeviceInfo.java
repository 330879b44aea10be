/*
 * Carries one string key and its string value across a Binder call. writeToParcel writes the key
 * and then the value, and CREATOR reads them back in that same order through the constructor, so
 * the two sides must change together.
 */
package com.hihonor.hwddmp.discover;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One key-value pair of the local device's common information (e.g. "DeviceType"), handed to the
 * BLE managers through IDiscoverService.setCommonDeviceInfo.
 */
public class CommonDeviceInfo implements Parcelable {
    public static final Creator<CommonDeviceInfo> CREATOR = new Creator<CommonDeviceInfo>() {
        @Override
        public CommonDeviceInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes the key and
            // the second the value, matching writeToParcel.
            return new CommonDeviceInfo(in.readString(), in.readString());
        }

        @Override
        public CommonDeviceInfo[] newArray(int size) {
            return new CommonDeviceInfo[size];
        }
    };

    private final String mKey;

    private final String mValue;

    public CommonDeviceInfo(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValve() {
        return mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mKey);
        dest.writeString(mValue);
    }
}
