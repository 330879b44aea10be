/*
 * Parcelable record of a session over a connected file descriptor, along with its peer facts: bus
 * name, device id, group, version, key, route type, uid and pid. It is filled through setters and
 * handed across processes. The Creator reads the ten fields in exactly the order writeToParcel
 * writes them, so a field added on one side must be added at the same position on the other.
 * close() releases the descriptor through the native call and marks it as gone.
 */
package com.hihonor.hwddmp.servicebus;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A data bus session over a connected fd, handed to the app that opened or accepted it.
 */
public class TcpSession implements Parcelable {
    public static final Parcelable.Creator<TcpSession> CREATOR = new Parcelable.Creator<TcpSession>() {
        @Override
        public TcpSession createFromParcel(Parcel in) {
            TcpSession session = new TcpSession();
            session.fd = in.readInt();
            session.acceptStatus = in.readInt() != 0;
            session.busName = in.readString();
            session.deviceId = in.readString();
            session.groupId = in.readString();
            session.busVersion = in.readInt();
            session.sessionKey = in.createByteArray();
            session.routeType = in.readInt();
            session.uid = in.readInt();
            session.pid = in.readInt();
            return session;
        }

        @Override
        public TcpSession[] newArray(int size) {
            return new TcpSession[size];
        }
    };

    /**
     * -1 means no descriptor; close acts only while fd is zero or above.
     */
    private int fd = -1;
    private boolean acceptStatus;
    private String busName;
    private String deviceId;
    private String groupId;
    private int busVersion;
    private byte[] sessionKey;
    private int routeType;
    /**
     * uid and pid stay -1 until they are set.
     */
    private int uid = -1;
    private int pid = -1;

    /**
     * Releases the fd; later calls do nothing.
     */
    public void close() {
        // Resetting fd to -1 after the native close makes a second close do nothing instead of
        // closing the same number twice.
        if (fd >= 0) {
            DataBusSessionNative.closeFdNative(fd);
            fd = -1;
        }
    }

    public void setFileDescriptor(int fd) {
        this.fd = fd;
    }

    public void setAcceptStatus(boolean acceptStatus) {
        this.acceptStatus = acceptStatus;
    }

    public void setBusName(String busName) {
        this.busName = busName;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setBusVersion(int busVersion) {
        this.busVersion = busVersion;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setRouteType(int routeType) {
        this.routeType = routeType;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The descriptor goes into the parcel as a plain int, the same number the sender holds.
        out.writeInt(fd);
        out.writeInt(acceptStatus ? 1 : 0);
        out.writeString(busName);
        out.writeString(deviceId);
        out.writeString(groupId);
        out.writeInt(busVersion);
        out.writeByteArray(sessionKey);
        out.writeInt(routeType);
        out.writeInt(uid);
        out.writeInt(pid);
    }
}
