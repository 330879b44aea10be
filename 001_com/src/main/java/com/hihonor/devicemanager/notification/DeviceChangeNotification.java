/*
 * Packs a change kind, two ids and a nested Parcelable into one parcel for sending between
 * processes. The kind travels as its enum position, with -1 standing for null. The data is written
 * with its class name, so any Parcelable, such as the info classes of this package, can ride in
 * it.
 */
package com.hihonor.devicemanager.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A change the device-manager service reports to its clients: what changed (a), for which cloud
 * id (b) and node id (c), with the change's data (d).
 */
public class DeviceChangeNotification implements Parcelable {
    public static final Creator<DeviceChangeNotification> CREATOR = new Creator<DeviceChangeNotification>() {
        @Override
        public DeviceChangeNotification createFromParcel(Parcel in) {
            // A negative position means no kind was set and becomes null. A position at or past
            // the number of constants (18) makes values()[type] throw
            // ArrayIndexOutOfBoundsException.
            int type = in.readInt();
            // Reads in the written order: kind, cloud id, node id, data. This class's loader is
            // used to find the data's class from the name written with it.
            return new DeviceChangeNotification(type < 0 ? null : DeviceChangeType.values()[type], in.readString(),
                in.readString(), in.readParcelable(DeviceChangeNotification.class.getClassLoader()));
        }

        @Override
        public DeviceChangeNotification[] newArray(int size) {
            return new DeviceChangeNotification[size];
        }
    };

    private final DeviceChangeType changeType;

    private final String cloudId;

    private final String nodeId;

    private final Parcelable data;

    public DeviceChangeNotification(DeviceChangeType changeType, String cloudId, String nodeId, Parcelable data) {
        this.changeType = changeType;
        this.cloudId = cloudId;
        this.nodeId = nodeId;
        this.data = data;
    }

    public DeviceChangeType a() {
        return changeType;
    }

    public String b() {
        return cloudId;
    }

    public String c() {
        return nodeId;
    }

    public Parcelable d() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null kind is written as -1, which createFromParcel turns back into null. For example,
        // ProfileChanged is written as 3.
        dest.writeInt(changeType == null ? -1 : changeType.ordinal());
        dest.writeString(cloudId);
        dest.writeString(nodeId);
        dest.writeParcelable(data, flags);
    }

    /**
     * The kinds of change; clients dispatch on the position, so the order is part of the protocol.
     */
    public enum DeviceChangeType {
        OnlineStatusChanged,
        DeviceRegistered,
        DeviceUnregistered,
        ProfileChanged,
        ServiceReady,
        DeviceNodeChanged,
        OtaCheckResult,
        OtaProgress,
        OtaNewVersion,
        OtaVersionInfo,
        OtaDownloadStatus,
        OtaInstallStatus,
        DeviceNameChanged,
        DeviceStateChanged,
        CharacteristicChanged,
        LinkStateChanged,
        EarphoneCfgChanged,
        DeviceListChanged
    }
}
