/*
 * Holds the three addresses of a peer to wake (udid, IP and BR MAC) and moves them between
 * processes as a Parcelable. The fields are final and set only in the constructor; in the parcel
 * they are just the three strings in a fixed order.
 */
package com.hihonor.hwddmp.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable address of a peer to wake up: its udid, IP and BR MAC.
 */
public class DeviceInfoForWakeUp implements Parcelable {
    public static final Creator<DeviceInfoForWakeUp> CREATOR = new Creator<DeviceInfoForWakeUp>() {
        @Override
        public DeviceInfoForWakeUp createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads land in udid, peerIp and
            // peerBrMac, the order in which writeToParcel writes them; reordering either side
            // swaps fields.
            return new DeviceInfoForWakeUp(in.readString(), in.readString(), in.readString());
        }

        @Override
        public DeviceInfoForWakeUp[] newArray(int size) {
            return new DeviceInfoForWakeUp[size];
        }
    };

    private final String udid;

    private final String peerIp;

    private final String peerBrMac;

    public DeviceInfoForWakeUp(String udid, String peerIp, String peerBrMac) {
        this.udid = udid;
        this.peerIp = peerIp;
        this.peerBrMac = peerBrMac;
    }

    public String getUdid() {
        return udid;
    }

    public String getPeerIp() {
        return peerIp;
    }

    public String getPeerBrMac() {
        return peerBrMac;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any of the three may be null; writeString accepts null, and readString gives it back as
        // null.
        dest.writeString(udid);
        dest.writeString(peerIp);
        dest.writeString(peerBrMac);
    }
}
