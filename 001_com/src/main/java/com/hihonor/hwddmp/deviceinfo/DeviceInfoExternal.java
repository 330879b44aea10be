/*
 * Describes a remote device by id, name, type and Wi-Fi address, and passes it between processes
 * as a Parcelable. Identity rests on the device id alone. equals and hashCode ignore the other
 * fields, so two objects with the same id match even if their names or addresses differ. Every
 * constructor and the parcel path store the fields through initMembers.
 */
package com.hihonor.hwddmp.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfoExternal implements Parcelable {
    public static final int DEVICE_INFO_TYPE_BASIC = 1;

    public static final int DEVICE_INFO_TYPE_NETWORK = 2;

    public static final int DEVICE_INFO_TYPE_TRUST = 3;

    public static final int NETWORK_TYPE_ST_TWS_BROADCAST = 26;

    public static final int NETWORK_TYPE_ST_TWS_DIRECT = 25;

    public static final int NETWORK_TYPE_ST_TWS_PROXY = 27;

    public static final int NETWORK_TYPE_BR = 3;

    public static final int NETWORK_TYPE_BLE = 2;

    public static final int NETWORK_TYPE_MOPRIA = 12;

    public static final int NETWORK_TYPE_PRINTER = 13;

    public static final int NETWORK_TYPE_MESH_PROXY = 28;

    public static final int NETWORK_TYPE_PROXY_APP = 24;

    public static final String KEY_ABILITY = "ABILITY";

    public static final String KEY_ALL_ONLINE_TYPE = "ALL_ONLINE_TYPE";

    public static final String KEY_CLOUD_DEVID = "CLOUD_DEVID";

    public static final String KEY_DEVICE_BLEMAC = "BLE_MAC";

    public static final String KEY_DEVICE_BRMAC = "BR_MAC";

    public static final String KEY_DEVICE_CAPIBILITY = "CONN_CAP";

    public static final String KEY_DEVICE_NAME = "DEVICE_NAME";

    public static final String KEY_DEVICE_TYPE = "DEVICE_TYPE";

    public static final String KEY_GROUP_INFO = "GROUP_INFO";

    public static final String KEY_IS_ACCOUNT_TRUST = "IS_ACCOUNT_TRUST";

    public static final String KEY_IS_BLE_ENABLED = "IS_BLE_ENABLED";

    public static final String KEY_IS_P2P_ENABLED = "IS_P2P_ENABLED";

    public static final String KEY_IS_SUPPORT_BLE = "IS_SUPPORT_BLE";

    public static final String KEY_IS_SUPPORT_P2P = "IS_SUPPORT_P2P";

    public static final String KEY_NETWORK_TYPE = "NETWORK_TYPE";

    public static final String KEY_ONLINE_TYPE = "ONLINE_TYPE";

    public static final String KEY_PEER_IP = "PEER_IP";

    public static final String KEY_PRODUCT_ID = "PRODUCT_ID";

    public static final String KEY_VERSION_TYPE = "VERSION_TYPE";

    public static final int NETWORK_TYPE_WIFI = 1;

    public static final Creator<DeviceInfoExternal> CREATOR = new Creator<DeviceInfoExternal>() {
        @Override
        public DeviceInfoExternal createFromParcel(Parcel in) {
            return new DeviceInfoExternal(in);
        }

        @Override
        public DeviceInfoExternal[] newArray(int size) {
            return new DeviceInfoExternal[size];
        }
    };
    private String deviceId;
    private String deviceIp;
    private String deviceName;
    private String deviceType;

    /**
     * Missing fields default to empty strings rather than null; the same holds for the IP in the
     * three-argument constructor.
     */
    public DeviceInfoExternal() {
        initMembers("", "", "", "");
    }

    public DeviceInfoExternal(String deviceId, String deviceName, String deviceType) {
        initMembers(deviceId, deviceName, deviceType, "");
    }

    public DeviceInfoExternal(String deviceId, String deviceName, String deviceType,
                              String deviceIp) {
        initMembers(deviceId, deviceName, deviceType, deviceIp);
    }

    /**
     * All four fields come from the parcel, never from defaults.
     */
    private DeviceInfoExternal(Parcel in) {
        readFromParcel(in);
    }

    private void initMembers(String deviceId, String deviceName, String deviceType,
                             String deviceIp) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.deviceIp = deviceIp;
    }

    /**
     * Java evaluates arguments left to right, so the four reads land in id, name, type, IP order,
     * matching writeToParcel.
     */
    private void readFromParcel(Parcel in) {
        this.initMembers(in.readString(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Objects are equal when they are the same instance or their ids are equal. A null id is equal
     * only to its own instance, while two default-constructed objects are equal because both ids
     * are the empty string.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof DeviceInfoExternal) {
            DeviceInfoExternal target = ((DeviceInfoExternal) other);
            if (deviceId != null && deviceId.equals(target.getDeviceId())) {
                return true;
            }
        }
        return false;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    /**
     * Returns deviceIp, the value given as the fourth constructor argument.
     */
    public String getWlanIp() {
        return this.deviceIp;
    }

    /**
     * Matches equals: the hash comes from deviceId only and is 0 for a null id, so objects that
     * are equal by id share a hash.
     */
    @Override
    public int hashCode() {
        if (deviceId == null) {
            return 0;
        }
        return deviceId.hashCode();
    }

    /**
     * Prints the name, type and IP but leaves out deviceId.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DeviceInfoExternal");
        sb.append("{deviceName='").append(deviceName).append('\'');
        sb.append(", deviceType='").append(deviceType).append('\'');
        sb.append(", deviceIp ='").append(deviceIp).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * The field order here defines the parcel layout that readFromParcel relies on.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deviceId);
        dest.writeString(this.deviceName);
        dest.writeString(this.deviceType);
        dest.writeString(this.deviceIp);
    }
}
