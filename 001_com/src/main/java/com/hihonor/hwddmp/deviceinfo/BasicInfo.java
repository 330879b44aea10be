/*
 * Parcelable value object holding a device's node id, name and one-byte type id. Parcel writing
 * and reading use the same field order (nodeId, deviceName, deviceTypeId), which CREATOR relies on
 * to rebuild an instance. The copy constructor copies the three fields.
 */
package com.hihonor.hwddmp.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class BasicInfo implements Parcelable
{
    /**
     * Parcel factory. It rebuilds an instance through the Parcel constructor, which reads the
     * fields in the order writeToParcel wrote them.
     */
    public static final Creator<BasicInfo> CREATOR = new Creator<BasicInfo>()
    {
        @Override
        public BasicInfo createFromParcel(Parcel source)
        {
            return new BasicInfo(source);
        }


        @Override
        public BasicInfo[] newArray(int size)
        {
            return new BasicInfo[size];
        }
    };

    /**
     * Number of leading characters getMask keeps before it appends six asterisks.
     */
    private static final int PLAIN_PREFIX_LEN = 4;
    private String nodeId;
    private String deviceName;
    private byte deviceTypeId;


    public BasicInfo()
    {
    }


    public BasicInfo(BasicInfo other)
    {
        nodeId = other.nodeId;
        deviceName = other.deviceName;
        deviceTypeId = other.deviceTypeId;
    }


    public BasicInfo(Parcel in)
    {
        readFromParcel(in);
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    public String getDeviceName()
    {
        return deviceName;
    }


    public byte getDeviceTypeId()
    {
        return deviceTypeId;
    }


    public String getNodeId()
    {
        return nodeId;
    }


    public void setDeviceName(String name)
    {
        deviceName = name;
    }


    public void setDeviceTypeId(byte id)
    {
        deviceTypeId = id;
    }


    public void setNodeId(String nodeId)
    {
        this.nodeId = nodeId;
    }


    /**
     * Keeps at most the first four characters and then appends "******". For example, "abcdef"
     * becomes "abcd******" and "ab" becomes "ab******". A null info would throw at info.length().
     */
    private String getMask(String info) {
        int usefulLen = info.length() <= PLAIN_PREFIX_LEN ? info.length() : PLAIN_PREFIX_LEN;
        String prefix = info.substring(0, usefulLen);
        StringBuilder builder = new StringBuilder();
        return builder.append(prefix).append("******").toString();
    }


    @Override
    public String toString()
    {
        // The type id is printed as hex padded to three digits. For example, 10 gives "00A", and a
        // negative byte is printed as its unsigned value, so -1 gives "0FF".
        return String.format(Locale.ENGLISH, "Basic(%s, %s, %03X)", nodeId,
                deviceName, deviceTypeId);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Field order here must match readFromParcel exactly, because a Parcel is read back
        // positionally.
        dest.writeString(nodeId);
        dest.writeString(deviceName);
        dest.writeByte(deviceTypeId);
    }


    private void readFromParcel(Parcel in)
    {
        nodeId = in.readString();
        deviceName = in.readString();
        deviceTypeId = in.readByte();
    }

}
