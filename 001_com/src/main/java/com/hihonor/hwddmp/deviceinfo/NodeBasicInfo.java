/*
 * Carries one node's network id, name, cloud id and device type across Binder. The creator reads
 * the fields back in exactly the order writeToParcel writes them, so the two methods must change
 * together. The optional device type travels as an int flag followed, only when the type is
 * present, by one byte.
 */
package com.hihonor.hwddmp.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.hwddmp.discover.DeviceType;

/**
 * Parcelable basic view of a node: its network id, name, cloud id and device type, handed to
 * clients of the device monitor service.
 */
public class NodeBasicInfo implements Parcelable {
    public static final Creator<NodeBasicInfo> CREATOR = new Creator<NodeBasicInfo>() {
        @Override
        public NodeBasicInfo createFromParcel(Parcel in) {
            // The constructor takes only the node id, so name and cloud id are set straight on the
            // fields here, in the same order writeToParcel wrote them.
            NodeBasicInfo info = new NodeBasicInfo(in.readString());
            info.deviceName = in.readString();
            info.cloudId = in.readString();
            // A 0 flag means no type byte follows, and reading one anyway would shift every later
            // read in the parcel. Any other flag value reads the type byte.
            info.deviceType = in.readInt() == 0 ? null : DeviceType.fromByte(in.readByte());
            return info;
        }

        @Override
        public NodeBasicInfo[] newArray(int size) {
            return new NodeBasicInfo[size];
        }
    };

    private String nodeId;

    private String deviceName;

    private String cloudId;

    private DeviceType deviceType;

    public NodeBasicInfo(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nodeId);
        dest.writeString(deviceName);
        dest.writeString(cloudId);
        // Writes 1 or 0 so the reader knows whether a type byte follows; a null type writes only
        // the 0.
        dest.writeInt(deviceType == null ? 0 : 1);
        if (deviceType != null) {
            dest.writeByte(deviceType.toByte());
        }
    }
}
