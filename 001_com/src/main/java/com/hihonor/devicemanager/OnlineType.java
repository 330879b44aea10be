/*
 * Ways a device can be online, each parcelled as the constant's ordinal, so inserting or
 * reordering constants changes the number it travels as. Both ends of the Parcel must therefore
 * share this exact order of fourteen constants.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

public enum OnlineType implements Parcelable {
    AP_ONLINE,
    COAP_ONLINE,
    MQTT_ONLINE,

    BLE_ONLINE,
    WIFI_ONLINE,
    BR_ONLINE,

    MQTT_THIRD_ONLINE,

    MATTER_ONLINE,
    MOPRIA_ONLINE,
    PRINTER_TCP_ONLINE,
    PROXY_APP_ONLINE,
    TWS_DIRECT,
    TWS_BROADCAST,
    TWS_PROXY;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }

    public static final Parcelable.Creator<OnlineType> CREATOR = new Creator<OnlineType>() {
        @Override
        public OnlineType createFromParcel(Parcel parcel) {
            int ordinal = parcel.readInt();
            // For example, 13 reads back as TWS_PROXY, while 14 or any larger value falls back to
            // AP_ONLINE.
            return ordinal >= OnlineType.values().length
                    ? OnlineType.AP_ONLINE
                    : OnlineType.values()[ordinal];
        }

        @Override
        public OnlineType[] newArray(int size) {
            return new OnlineType[size];
        }
    };
}
