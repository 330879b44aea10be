/*
 * A StubChannel that owns a native fd. Sending, receiving and closing go through
 * DataBusSessionNative on that fd, and the fd is parcelled ahead of the state the superclass
 * writes. onDataAvailable reads up to one buffer and hands the session an exactly sized copy.
 */
package com.hihonor.hwddmp.servicebus;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.hwddmp.sessionservice.SessionImpl;

/**
 * The app side of a direct channel: the app reads and writes the connected fd itself.
 */
public class DirectChannel extends StubChannel {
    public static final Parcelable.Creator<DirectChannel> CREATOR = new Parcelable.Creator<DirectChannel>() {
        @Override
        public DirectChannel createFromParcel(Parcel in) {
            DirectChannel channel = new DirectChannel();
            // The fd is read first, matching writeToParcel, which writes it before the superclass
            // fields. Changing either order requires changing the other.
            channel.fd = in.readInt();
            channel.readFromParcel(in);
            return channel;
        }

        @Override
        public DirectChannel[] newArray(int size) {
            return new DirectChannel[size];
        }
    };

    private static final int RECV_BUFFER = 4096;

    /**
     * -1 means no fd; close sets it back to -1 after closing the native fd.
     */
    private int fd = -1;

    public void setFileDescriptor(int fd) {
        this.fd = fd;
    }

    @Override
    protected int sendToBus(byte[] data, int offset, int len, int timeout) {
        return (int) DataBusSessionNative.sendDataNative(fd, data, offset, len, timeout);
    }

    @Override
    public int recv(byte[] buffer, int maxLen, int timeout) {
        // A null buffer, a non-positive length, a length past the buffer's end, or a channel that
        // is not alive returns -1 before the fd is touched.
        if (buffer == null || maxLen <= 0 || maxLen > buffer.length || !isAlive()) {
            return -1;
        }
        return (int) DataBusSessionNative.recvDataNative(fd, buffer, 0, maxLen, timeout);
    }

    /**
     * Reads what the fd holds now and hands it to the session.
     */
    @Override
    public int onDataAvailable(SessionImpl session) {
        byte[] buf = new byte[RECV_BUFFER];
        // The read uses timeout 0 and takes at most RECV_BUFFER bytes per call.
        int len = recv(buf, buf.length, 0);
        if (len <= 0 || session == null) {
            return -1;
        }
        // The copy trims the buffer to the bytes actually read, for example 300 of 4096.
        byte[] data = new byte[len];
        System.arraycopy(buf, 0, data, 0, len);
        return session.onBytesReceived(data);
    }

    @Override
    protected int closeOnBus() {
        // Nothing is released here; the fd is closed in close.
        return 0;
    }

    @Override
    public int close(boolean notifyPeer) {
        int ret = super.close(notifyPeer);
        // The native fd is closed only when the superclass close returns 0. Resetting fd to -1
        // keeps a second close from closing it again.
        if (ret == 0 && fd >= 0) {
            DataBusSessionNative.closeFdNative(fd);
            fd = -1;
        }
        return ret;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(fd);
        super.writeToParcel(out, flags);
    }
}
