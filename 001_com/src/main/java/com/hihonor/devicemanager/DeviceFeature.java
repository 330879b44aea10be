/*
 * Lists the feature kinds a device can declare when it registers. Each constant is parceled as its
 * ordinal and mapped back on reading, and any value out of range becomes NONE. The order of the
 * constants is therefore part of the parcel format.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * 注册设备需要设置的参数
 *
 */
public enum DeviceFeature implements Parcelable {
    /**
     * 普通设备
     */
    NONE,

    /**
     * 折叠设备
     */
    FOLD_SCREEN;

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * 将 DeviceFeature 对象写入序列化
     *
     * @param dest  目标对象
     * @param flags 标记位信息
     */
    @Override
    public final void writeToParcel(@NonNull Parcel dest, int flags) {
        // NONE writes 0 and FOLD_SCREEN writes 1; adding a constant before FOLD_SCREEN would
        // change these numbers.
        dest.writeInt(ordinal());
    }

    public static final Creator<DeviceFeature> CREATOR = new Creator<DeviceFeature>() {
        /**
         * 反序列化 DeviceFeature 对象
         * @param source 待序列化的数据
         * @return 待序列化成 DeviceFeature 的对象
         */
        @Override
        public DeviceFeature createFromParcel(Parcel source) {
            int index = source.readInt();
            // With two constants, a value such as -1 or 2 falls back to NONE instead of throwing.
            if (index < 0 || index >= DeviceFeature.values().length) {
                return NONE;
            }
            return DeviceFeature.values()[index];
        }

        @Override
        public DeviceFeature[] newArray(int size) {
            return new DeviceFeature[size];
        }
    };
}
