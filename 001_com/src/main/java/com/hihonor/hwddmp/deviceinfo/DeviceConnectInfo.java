/*
 * Carries the outcome of one connection attempt between a local and a remote address, and passes
 * it across processes as a Parcelable. The link type, id and addresses are fixed at construction,
 * while the result code and reason are set afterward. toString hides most of the connection id.
 */
package com.hihonor.hwddmp.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class DeviceConnectInfo implements Parcelable {

    /**
     * Result codes for setConnectResult; an object built by the public constructor holds 0, which
     * is neither code.
     */
    public static final int CONNECT_SUCCESS = 1;

    public static final int CONNECT_FAIL = 2;

    public static final Creator<DeviceConnectInfo> CREATOR = new Creator<DeviceConnectInfo>() {
        @Override
        public DeviceConnectInfo createFromParcel(Parcel in) {
            return new DeviceConnectInfo(in);
        }

        @Override
        public DeviceConnectInfo[] newArray(int size) {
            return new DeviceConnectInfo[size];
        }
    };
    /**
     * Number of leading connectId characters that getMask leaves readable.
     */
    private static final int PLAIN_PREFIX_LEN = 4;

    private int linkType;
    private String connectId;
    private String localAddr;
    private String remoteAddr;
    private int connectResult;
    private String reason;

    public DeviceConnectInfo(int linkType, String connectId, String localAddr, String remoteAddr) {
        this.linkType = linkType;
        this.connectId = connectId;
        this.localAddr = localAddr;
        this.remoteAddr = remoteAddr;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other misaligns every later field.
     */
    private DeviceConnectInfo(Parcel in) {
        linkType = in.readInt();
        connectId = in.readString();
        localAddr = in.readString();
        remoteAddr = in.readString();
        connectResult = in.readInt();
        reason = in.readString();
    }

    /**
     * Keeps at most the first four characters and appends six asterisks: abcdefgh gives
     * abcd******, and ab gives ab******.
     */
    private String getMask(String source) {
        int prefixLen;
        if (source.length() <= PLAIN_PREFIX_LEN) {
            prefixLen = source.length();
        } else {
            prefixLen = PLAIN_PREFIX_LEN;
        }
        String prefix = source.substring(0, prefixLen);
        return prefix + "******";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getConnectId() {
        return connectId;
    }

    public int getConnectResult() {
        return connectResult;
    }

    public int getLinkType() {
        return linkType;
    }

    public String getLocalAddr() {
        return localAddr;
    }

    public String getReason() {
        return reason;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setConnectResult(int connectResult) {
        this.connectResult = connectResult;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Only connectId is masked; the addresses and the reason are printed as they are.
     */
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "DeviceConnectInfo(" +
                "linkType=%d, connectId=%s, localAddr=%s, remoteAddr=%s, " +
                "connectResult=%d, reason=%s)", linkType, getMask(connectId), localAddr, remoteAddr,
                connectResult, reason);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(linkType);
        dest.writeString(connectId);
        dest.writeString(localAddr);
        dest.writeString(remoteAddr);
        dest.writeInt(connectResult);
        dest.writeString(reason);
    }
}
