/*
 * Runs a listening endpoint through the inherited listener base and keeps receive state for each
 * connected descriptor. Incoming connections arrive through processConnectEvent. Outgoing ones
 * start in openFd and are finished by processDataEvent once the descriptor reports it is
 * established. Both paths create a Packet and notify the Listener before data events drive
 * receiveData, which rebuilds header-then-body frames across partial reads. packetList and fdMap
 * are shared by these event paths, and closeFd removes both entries before closing the native
 * descriptor.
 */
package com.hihonor.hwddmp.connection.wifi;

import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.BaseListener;
import com.hihonor.hwddmp.connection.util.DataHeader;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.ddmpdfx.HiLogUtil;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.servicebus.DataBusSessionNative;

import java.util.concurrent.ConcurrentHashMap;

public class TcpManager extends BaseListener {
    private static final String TAG = "TcpManager";

    private static final int REQUEST_THREAD_NUM = 1;

    private static final int RESPONSE_THREAD_NUM = 8;

    /**
     * Reassembly state per descriptor; an entry exists only after the connection has been reported
     * as connected, so receiveData ignores descriptors without one.
     */
    private ConcurrentHashMap<Integer, Packet> packetList = new ConcurrentHashMap<>();

    /**
     * Peer IP for each descriptor opened by openFd, used to name the peer in onConnected when the
     * outgoing connection completes.
     */
    private ConcurrentHashMap<Integer, String> fdMap = new ConcurrentHashMap<>();

    /**
     * A value of zero or less means not listening; both startListening methods start a listener
     * only in that state, and stopListening sets it back to -1.
     */
    private int port = -1;

    private String listenIP;

    private Listener listener;

    private synchronized String getListenIp() {
        return listenIP;
    }

    /**
     * Works as a state machine over the Packet, where dataLen counts the bytes still missing from
     * the current part. When a header is complete, it is parsed and the buffer is replaced by one
     * sized to the body. When the body is complete, it is delivered and reset() is called. A read
     * happens only while bytes are missing. Example: the header announces 50 bytes and the read
     * returns 30, so offset becomes 30 and dataLen 20; the next read of 20 completes the body.
     */
    private void receiveData(int fd) {
        Utils.logd(TAG, "receiveData: enter.");
        Packet packet = packetList.get(fd);
        if (packet == null) {
            Utils.loge(TAG, "receiveData: packet = null!");
            return;
        }
        while (true) {
            if (packet.dataLen == 0  && packet.isHeader) {
                Utils.logi(TAG, "receiveData: a whole header.");
                // a whole header
                DataHeader header = new DataHeader(packet.data);
                packet.dataHeader = header;
                if (!header.isValid) {
                    Utils.loge(TAG, "receiveData: invalid DataHeader!");
                    // After an invalid header, the loop continues from the reset packet instead of
                    // returning.
                    packet.reset();
                    continue;
                }
                // prepare buffer for recv
                packet.offset = 0;
                packet.dataLen = header.dataLen;
                packet.data = new byte[packet.dataLen];
                packet.isHeader = false;
            } else if (packet.dataLen == 0) {
                Utils.logi(TAG, "receiveData: a whole body.");
                // a whole body
                if (listener != null) {
                    DataHeader h = packet.dataHeader;
                    listener.onDataReceived(fd, h.module, h.seqNum, packet.data);
                }
                packet.reset();
            } else {
                long len = DataBusSessionNative.recvDataNative(fd, packet.data, packet.offset, packet.dataLen, 0);
                // no data
                if (len == 0) {
                    Utils.logi(TAG, "receiveData: no data.");
                    modTrigger(fd, 2);
                    break;
                }

                // A negative result, or one larger than requested, is treated as a broken
                // connection: the listener is told, the descriptor is closed and the loop stops.
                if (len < 0 || len > packet.dataLen) {
                    Utils.loge(TAG, "receiveData: error occurred!");
                    if (listener != null) {
                        listener.onDisconnected(fd);
                    }
                    closeFd(fd);
                    fdMap.remove(fd);
                    break;
                }

                packet.offset += len;
                packet.dataLen -= len;
            }
        }
    }

    public interface Listener {
        void onConnected(String ip, int fd);

        void onDisconnected(int fd);

        void onDataReceived(int fd, int module, long seqNum, byte[] raw);
    }

    /**
     * Both map entries are removed first. If neither existed, the descriptor counts as already
     * closed, so repeated calls close it natively only once, and receiveData then finds no packet
     * for it.
     */
    public void closeFd(int fd) {
        Utils.logi(TAG, "closeFd: enter.");
        Object pkt = packetList.remove(fd);
        String peer = fdMap.remove(fd);
        if (pkt == null && peer == null) {
            Utils.logi(TAG, "closeFd: already closed.");
            return;
        }
        delTrigger(fd);
        DataBusSessionNative.closeFdNative(fd);
    }

    /**
     * Returns -1 for an empty IP, a port of zero or less, or when no listen IP is set, meaning
     * startListening has not succeeded. The native open gets the peer IP and listen IP joined by a
     * space. A successful descriptor is recorded and registered, but onConnected waits until
     * processDataEvent sees the connection established.
     */
    public int openFd(String ip, int port) {
        if (TextUtils.isEmpty(ip) || port <= 0) {
            Utils.loge(TAG, "openFd: invalid param");
            return -1;
        }
        String listenIP = getListenIp();
        if (TextUtils.isEmpty(listenIP)) {
            Utils.loge(TAG, "openFd: invalid listenIP");
            return -1;
        }
        String ipport = ip + " " + listenIP;
        HiLogUtil.authPrintf("openFd", "WLAN网络连接传送数据,IP:" + DeviceInfoUtils.toBehindHalfStrForPrint(ip));
        int fd = DataBusSessionNative.openFdNative(ipport, port);
        if (fd < 0) {
            Utils.loge(TAG, "openFd: open failed, fd = " + fd);
            return fd;
        }
        fdMap.put(fd, ip);
        addTrigger(fd, 3);
        Utils.logi(TAG, "openFd: fd = " + fd);
        return fd;
    }

    @Override
    protected void processConnectEvent(int event, int cfd, String ip) {
        Utils.logi(TAG, "processConnectEvent: event = " + event + ", cfd = " + cfd);

        // EPOLLERR or EPOLLHUP
        if ((event & 0x18) != 0) {
            Utils.loge(TAG, "processConnectEvent: EPOLLERR or EPOLLHUP!");
            if (listener != null) {
                Utils.loge(TAG, "processConnectEvent: listener.onDisconnected !");
                listener.onDisconnected(cfd);
                if (cfd >= 0) {
                    closeFd(cfd);
                }
            } else {
                Utils.loge(TAG, "processConnectEvent: listener == null !");
            }
            if (cfd < 0) {
                Utils.loge(TAG, "processConnectEvent: cfd < 0!");
                stopListening();
            }
            return;
        }

        // For an accepted socket, the Packet is stored before onConnected and before the
        // descriptor is registered, so the first data event already finds its reassembly state.
        if (cfd < 0 || ip == null) {
            Utils.loge(TAG, "processConnectEvent: error!");
            return;
        }
        // set traffic class
        setTrafficClass(cfd, 0xf8);
        packetList.put(cfd, new Packet());
        if (listener != null) {
            listener.onConnected(ip, cfd);
        }
        addTrigger(cfd, 2);
    }

    @Override
    protected void processDataEvent(int event, int fd) {
        Utils.logi(TAG, "processDataEvent: event = " + event + ", fd = " + fd);
        if (fd < 0) {
            Utils.loge(TAG, "processDataEvent: fd < 0!");
            return;
        }
        // EPOLLERR or EPOLLHUP
        if ((event & 0x18) != 0) {
            Utils.loge(TAG, "processDataEvent: EPOLLERR or EPOLLHUP!");
            if (listener != null) {
                listener.onDisconnected(fd);
            }
            closeFd(fd);
            fdMap.remove(fd);
            return;
        }

        // outgoing connection is established
        if ((event & 4) != 0) {
            setTrafficClass(fd, 0xf8);
            packetList.put(fd, new Packet());
            if (listener != null) {
                listener.onConnected(fdMap.get(fd), fd);
            }
            modTrigger(fd, 2);
            return;
        }

        receiveData(fd);
    }

    /**
     * Calling it while already listening only replaces the listener and returns the current port.
     * If starting fails, listenIP is cleared again, so openFd keeps refusing.
     */
    public synchronized int startListening(String ip, Listener listener) {
        Utils.logi(TAG, "startListening: enter.");
        this.listener = listener;
        if (port <= 0) {
            Utils.logi(TAG, "startListening: not listening.");
            listenIP = ip;
            port = startListener(ip, 0, REQUEST_THREAD_NUM, RESPONSE_THREAD_NUM, "proxy");
            if (port <= 0) {
                listenIP = null;
            }
        }
        Utils.logi(TAG, "startListening: leave.");
        return port;
    }

    /**
     * Same as the two-argument form, but passes the requested port to startListener instead of 0.
     */
    public int startListening(String ip, int port, Listener listener) {
        synchronized (this) {
            Utils.logi(TAG, "startListening: enter.");
            this.listener = listener;
            if (this.port <= 0) {
                Utils.logi(TAG, "startListening: not listening.");
                listenIP = ip;
                this.port = startListener(ip, port, REQUEST_THREAD_NUM, RESPONSE_THREAD_NUM, "proxy");
                if (this.port <= 0) {
                    this.listenIP = null;
                }
            }
            Utils.logi(TAG, "startListening: leave.");
            return this.port;
        }
    }

    /**
     * Clearing the listener, listen IP and port lets a later startListening start again, and later
     * events no longer reach the old listener.
     */
    public synchronized void stopListening() {
        stopListener();
        listener = null;
        listenIP = null;
        port = -1;
    }
}
