/*
 * Holds a device-type byte array used as a filter, built through the nested Builder and sent
 * between processes as a Parcelable.
 */
package com.hihonor.hwddmp.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class DeviceFilter implements Parcelable {
    public static final Creator<DeviceFilter> CREATOR = new Creator<DeviceFilter>() {
        @Override
        public DeviceFilter createFromParcel(Parcel in) {
            return new DeviceFilter(in);
        }

        @Override
        public DeviceFilter[] newArray(int size) {
            return new DeviceFilter[size];
        }
    };
    private byte[] deviceType;

    private DeviceFilter(byte[] deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Reads the count written by writeToParcel first, so the array has the right size before
     * readByteArray fills it.
     */
    protected DeviceFilter(Parcel in) {
        int length = in.readInt();
        deviceType = new byte[length];
        in.readByteArray(deviceType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the stored array itself, so the caller shares it with this filter.
     */
    public byte[] getDeviceType() {
        return this.deviceType;
    }

    void setDeviceType(byte[] deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * A null deviceType is written as an empty array, so the receiving side gets a zero-length
     * array rather than null.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        byte[] bytes = deviceType != null ? deviceType : new byte[0];
        dest.writeInt(bytes.length);
        dest.writeByteArray(bytes);
    }

    public static final class Builder {
        private byte[] deviceType;

        public DeviceFilter build() {
            return new DeviceFilter(this.deviceType);
        }

        public Builder setDeviceType(byte[] deviceType) {
            this.deviceType = deviceType;
            return this;
        }
    }
}
