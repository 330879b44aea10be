/*
 * Manages TCP connections over a shared WLAN and reports them to one IConnectionListener. Outbound
 * opens go through openConnection, which records a not-yet-available connection and its
 * ConnectionInfo under the new fd; inbound peers first appear in onConnected. tcpListener is the
 * single path by which TcpManager's events reach the two maps: onConnected completes or creates a
 * connection, onDisconnected fails pending opens and disables live ones, and onDataReceived
 * forwards bytes to the listener. tcpListener is handed to TcpManager only in startListening, and
 * events are reported only between init and deInit.
 */
package com.hihonor.hwddmp.connection.wifi.wlan;

import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.connection.wifi.TcpConnection;
import com.hihonor.hwddmp.connection.wifi.TcpManager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * TCP links over the WLAN the devices share: listens on the local address for peers and opens
 * connections to a peer's address and port. Connections are kept by socket fd; an opener's client
 * listener is told once its fd is connected.
 */
public class WlanManager {
    private static final String TAG = "WlanManager";

    /**
     * Set as the type of every connection this class makes, whether accepted or opened.
     */
    private static final int LINK_TYPE_WLAN = 33554432;

    /**
     * Passed to setKeepAlive only for accepted connections; connections made by openConnection are
     * not given it here.
     */
    private static final int CONN_KEEP_ALIVE_TIME = 10;

    private static volatile WlanManager instance;

    /**
     * Every connection known to this class, keyed by socket fd, including opened ones still
     * waiting for onConnected and so not yet available.
     */
    private final ConcurrentHashMap<Integer, TcpConnection> connectionList = new ConcurrentHashMap<>();

    /**
     * ConnectionInfo of each open still in progress, keyed by fd; an entry leaves on onConnected
     * (success) or onDisconnected (failure).
     */
    private final ConcurrentHashMap<Integer, ConnectionInfo> pendingList = new ConcurrentHashMap<>();

    private final TcpManager tcpManager = new TcpManager();

    private volatile IConnectionListener listener;

    private final TcpManager.Listener tcpListener = new TcpManager.Listener() {
        @Override
        public void onConnected(String ip, int fd) {
            // A negative fd names no socket, so nothing is stored or reported.
            if (fd < 0) {
                Utils.loge(TAG, "onConnected: fd = " + fd);
                return;
            }
            ConnectionInfo info = pendingList.remove(fd);
            TcpConnection connection = connectionList.get(fd);
            // Both lookups must succeed for an opened connection to complete; any other case, such
            // as an fd with no pending open, is handled as a peer that connected to the listening
            // socket.
            if (info != null && connection != null) {
                connection.setAvailable(true);
                IConnectionClientListener clientListener = info.getClientListener();
                if (clientListener != null) {
                    clientListener.onConnectionEnabled(connection);
                }
            } else {
                connection = new TcpConnection(ip, fd);
                connection.setType(LINK_TYPE_WLAN);
                connection.setServer(true);
                connection.setAvailable(true);
                connection.setKeepAlive(CONN_KEEP_ALIVE_TIME);
                connectionList.put(fd, connection);
            }
            // Read once into a local so that a deInit on another thread between the null check and
            // the call cannot cause a NullPointerException; both branches report the connection
            // here.
            IConnectionListener l = listener;
            if (l != null) {
                l.onConnectionEnabled(connection);
            }
        }

        @Override
        public void onDisconnected(int fd) {
            // A negative fd is taken as the loss of every socket: each pending open fails with its
            // own fd, then every kept connection is disabled and the map is cleared.
            if (fd < 0) {
                for (Integer pendingFd : pendingList.keySet()) {
                    ConnectionInfo pendingInfo = pendingList.remove(pendingFd);
                    if (pendingInfo != null && pendingInfo.getClientListener() != null) {
                        pendingInfo.getClientListener().onOpenFailed(pendingInfo, pendingFd);
                    }
                }
                for (TcpConnection connection : connectionList.values()) {
                    notifyDisabled(connection);
                }
                connectionList.clear();
                return;
            }
            // An fd that is still pending never connected, so its opener hears onOpenFailed; the
            // connection entry stored by openConnection is then removed and disabled as well.
            ConnectionInfo info = pendingList.remove(fd);
            if (info != null && info.getClientListener() != null) {
                info.getClientListener().onOpenFailed(info, fd);
            }
            TcpConnection connection = connectionList.remove(fd);
            if (connection != null) {
                notifyDisabled(connection);
            }
        }

        @Override
        public void onDataReceived(int fd, int module, long seqNum, byte[] raw) {
            TcpConnection connection = connectionList.get(fd);
            IConnectionListener l = listener;
            // Data for an fd not in the map, or arriving before init or after deInit, is logged
            // and dropped.
            if (connection == null || l == null) {
                Utils.loge(TAG, "onDataReceived: no connection or listener for fd " + fd);
                return;
            }
            l.onDataReceived(connection, module, seqNum, raw);
        }
    };

    private WlanManager() {
    }

    public static WlanManager getInstance() {
        // Double-checked locking on the volatile field builds the single instance once, even when
        // threads race on first use.
        if (instance == null) {
            synchronized (WlanManager.class) {
                if (instance == null) {
                    instance = new WlanManager();
                }
            }
        }
        return instance;
    }

    private void notifyDisabled(TcpConnection connection) {
        // Marked unavailable before the listener runs, so a listener that calls isAvailable
        // already sees false.
        connection.setAvailable(false);
        IConnectionListener l = listener;
        if (l != null) {
            l.onConnectionDisabled(connection);
        }
    }

    public void init(IConnectionListener connectionListener) {
        listener = connectionListener;
    }

    public void deInit() {
        listener = null;
    }

    /**
     * @return the port listened on, or a value <= 0 on failure
     */
    public int startListening(String ip) {
        return tcpManager.startListening(ip, tcpListener);
    }

    public void stopListening() {
        tcpManager.stopListening();
    }

    public void openConnection(ConnectionInfo info) {
        IConnectionClientListener clientListener = info.getClientListener();
        // A negative fd means no socket was made; that value is passed to onOpenFailed unchanged.
        int fd = tcpManager.openFd(info.getPeerIp(), info.getPeerPort());
        if (fd < 0) {
            Utils.loge(TAG, "openConnection: fd = " + fd);
            if (clientListener != null) {
                clientListener.onOpenFailed(info, fd);
            }
            return;
        }
        // Stays unavailable until onConnected for this fd marks it available and tells the
        // opener's client listener.
        TcpConnection connection = new TcpConnection(info.getPeerIp(), fd);
        connection.setType(LINK_TYPE_WLAN);
        connection.setServer(false);
        connectionList.put(fd, connection);
        pendingList.put(fd, info);
    }

    public void closeConnection(IConnection connection) {
        // Rejects null, and also an opened connection still waiting for onConnected, because that
        // connection is not yet available.
        if (connection == null || !connection.isAvailable()) {
            Utils.loge(TAG, "closeConnection: connection = null or unavailable!");
            return;
        }
        int fd = connection.getFd();
        tcpManager.delTrigger(fd);
        tcpManager.closeFd(fd);
        // Only a connection still in the map is reported disabled, so a close and an
        // onDisconnected for the same fd report it once.
        TcpConnection removed = connectionList.remove(fd);
        if (removed != null) {
            notifyDisabled(removed);
        }
    }
}
