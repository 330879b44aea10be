package com.hihonor.hwddmp.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Parcelable connect or disconnect request for one device: its node id and the link types asked
 * for, one bit each in the low five bits (bit 0 WLAN, bit 1 BR).
 */
public class DeviceInfoST implements Parcelable {
    /**
     * The five link-type bits a request may carry.
     */
    public static final int LINK_TYPE_ALL_SUPPORTED = 0x1F;

    public static final Creator<DeviceInfoST> CREATOR = new Creator<DeviceInfoST>() {
        @Override
        public DeviceInfoST createFromParcel(Parcel in) {
            return new DeviceInfoST(in.readString(), in.readInt());
        }

        @Override
        public DeviceInfoST[] newArray(int size) {
            return new DeviceInfoST[size];
        }
    };

    private final String nodeId;

    private final int linkType;

    public DeviceInfoST(String nodeId, int linkType) {
        this.nodeId = nodeId;
        this.linkType = linkType;
    }

    public String getNodeId() {
        return nodeId;
    }

    public int getLinkType() {
        return linkType;
    }

    public int getLinkTypeAllSupported() {
        return LINK_TYPE_ALL_SUPPORTED;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "DeviceInfoST(%s, 0x%x)", DeviceInfoUtils.toFrontHalfStrForPrint(nodeId),
            linkType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nodeId);
        dest.writeInt(linkType);
    }
}
