/*
 * Carries a filter, made of a protocol version, a byte array and a name, across processes. Callers
 * outside this class get a new filter only through Builder or through CREATOR. A Builder filter
 * starts with version 3 and a three-byte array. A parcel restores the three fields in the order
 * writeToParcel wrote them.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 过滤器实体。
 */
public class DeviceFilter implements Parcelable {
    private int protocolVersion = 3;
    private byte[] filterBytes;
    private String filterName;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.protocolVersion);
        dest.writeByteArray(this.filterBytes);
        dest.writeString(this.filterName);
    }

    /**
     * 构造新的实例。
     */
    private DeviceFilter() {
        // The only place that creates filterBytes for a new filter, since Builder has no setter
        // for it.
        filterBytes = new byte[3];
    }

    protected DeviceFilter(Parcel in) {
        this.protocolVersion = in.readInt();
        // createByteArray returns null if a null array was written, so filterBytes can be null
        // after reading from a parcel.
        this.filterBytes = in.createByteArray();
        this.filterName = in.readString();
    }

    public static final Creator<DeviceFilter> CREATOR = new Creator<DeviceFilter>() {
        @Override
        public DeviceFilter createFromParcel(Parcel source) {
            return new DeviceFilter(source);
        }

        @Override
        public DeviceFilter[] newArray(int size) {
            return new DeviceFilter[size];
        }
    };

    /**
     * {@link DeviceFilter} 的构造器。
     */
    public static final class Builder {
        /**
         * Each builder holds one instance, and every getFilter call returns that same object.
         * Calling setFilterName after getFilter therefore changes a filter that was already handed
         * out.
         */
        private DeviceFilter filter = new DeviceFilter();

        public Builder() {
        }

        public final void setFilterName(String value) {
            filter.filterName = value;
        }

        /**
         * 获得 {@link DeviceFilter} 实例。
         *
         * @return {@link DeviceFilter} 实例。
         */
        public final DeviceFilter getFilter() {
            return filter;
        }
    }
}
