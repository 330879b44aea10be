/*
 * Names the roles a device can take, each with a numeric roleValue, and builds a static map from
 * roleValue to role. The parcel does not use roleValue. It writes the ordinal, so ST_DEVICE
 * travels as 3 even though its roleValue is 8.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * 设备角色。
 *
 */
public enum DeviceRole implements Parcelable {
    /**
     * 默认角色
     */
    DEFAULT_ROLE(0),
    /**
     * 从属控制设备
     */
    SLAVE_CONTROL_DEVICE(1),
    /**
     * 主控设备
     */
    MASTER_CONTROL_DEVICE(2),

    /**
     * ST 设备
     */
    ST_DEVICE(8),
    /**
     * Ends the list at four constants, so valid ordinals run from 0 to 3.
     */
    ;

    private static final HashMap<Integer, DeviceRole> roleMap = new HashMap<>();

    static {
        // Filled in a static block because the constants are built before roleMap is initialized,
        // so the constructor could not add to it. The four distinct values 0, 1, 2 and 8 give four
        // entries.
        for (DeviceRole role : DeviceRole.values()) {
            roleMap.put(role.roleValue, role);
        }
    }

    private int roleValue;

    private DeviceRole(int roleValue) {
        this.roleValue = roleValue;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<DeviceRole> CREATOR = new Creator<DeviceRole>() {
        @Override
        public DeviceRole createFromParcel(Parcel source) {
            int index = source.readInt();
            // Any value of 4 or more reads back as DEFAULT_ROLE.
            return index < DeviceRole.values().length ?
                    DeviceRole.values()[index] : DeviceRole.DEFAULT_ROLE;
        }

        @Override
        public DeviceRole[] newArray(int size) {
            return new DeviceRole[size];
        }
    };

}
