/*
 * Wraps one socket descriptor and its peer IP as a connection that can send framed data. postBytes
 * puts a DataHeader in front of the payload and writes the whole buffer through the native session
 * layer under a lock, then reports success or failure for that sequence number to the listener.
 * Several identity getters return fixed empty or zero values, and the owner sets type, server role
 * and availability through setters.
 */
package com.hihonor.hwddmp.connection.wifi;

import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.connection.util.DataHeader;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.servicebus.DataBusSessionNative;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class TcpConnection implements IConnection {
    private static final String TAG = "TcpConnection";

    private boolean isAvailable;

    private boolean isServer;

    private final ReentrantLock sendLock = new ReentrantLock();

    private int type;

    private String ip;

    private int fd;

    /**
     * Only the peer IP and descriptor are set here; availability stays false until the owner calls
     * setAvailable(true).
     */
    public TcpConnection(String ip, int fd) {
        this.ip = ip;
        this.fd = fd;
    }

    @Override
    public boolean getAuth() {
        return false;
    }

    @Override
    public int getFd() {
        return fd;
    }

    @Override
    public long getGlobalSeqNum() {
        return 0;
    }

    @Override
    public String getPeerDeviceID() {
        return "";
    }

    @Override
    public String getPeerIP() {
        return ip;
    }

    @Override
    public String getPeerMac() {
        return "";
    }

    @Override
    public String getPeerSsid() {
        return "";
    }

    @Override
    public long getSeqNum() {
        return 0;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public boolean isAvailable() {
        return isAvailable;
    }

    @Override
    public boolean isServer() {
        return isServer;
    }

    @Override
    public void postBytes(int module, long seqNum, int type, byte[] raw, ISendListener listener) {
        Utils.logi(TAG, "postBytes: enter.");
        if (raw == null) {
            Utils.loge(TAG, "postBytes: raw = null!");
            return;
        }
        // the data header takes 24 bytes
        byte[] header = DataHeader.formHeader(module, seqNum, type, raw.length);
        byte[] data = new byte[raw.length + DataHeader.HEADER_LEN];
        System.arraycopy(header, 0, data, 0, DataHeader.HEADER_LEN);
        System.arraycopy(raw, 0, data, DataHeader.HEADER_LEN, raw.length);

        long ret;
        // The lock makes native writes on this connection run one at a time, so each header and
        // body pair is written by a single call without another sender's call in between.
        sendLock.lock();
        try {
            ret = DataBusSessionNative.sendDataNative(fd, data, 0, data.length, 1000);
        } finally {
            sendLock.unlock();
        }
        Utils.logd(TAG, "postBytes: ret = " + ret);
        // Only a return equal to the full buffer length counts as success and is reported as 0. A
        // short write or a negative native result is reported as -1. With a null listener the
        // outcome is only logged.
        if (ret != data.length) {
            Utils.loge(TAG, "postBytes: error occured, ret = " + ret);
            if (listener != null) {
                listener.onResult(seqNum, -1);
            }
        } else {
            if (listener != null) {
                listener.onResult(seqNum, 0);
            }
        }
    }

    public void setAvailable(boolean available) {
        isAvailable = available;
    }

    /**
     * A negative descriptor is skipped; the native result is only logged and not returned.
     */
    public void setKeepAlive(int time) {
        int ret;
        if (fd >= 0) {
            ret = DataBusSessionNative.setKeepAliveNative(fd, time);
            Utils.logi(TAG, "setKeepAlive: ret = " + ret);
        }
    }

    public void setServer(boolean isServer) {
        this.isServer = isServer;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void postBytes(int module, long seqNum, int type, byte[] raw, ISendListener listener, Map<String, Object> extra) {
        postBytes(module, seqNum, type, raw, listener);
    }
}
