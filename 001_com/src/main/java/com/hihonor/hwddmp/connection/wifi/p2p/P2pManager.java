/*
 * Tracks the TCP sockets of P2P links by socket fd and turns TcpManager callbacks into connection
 * events. Every startListening overload binds a server with the shared p2pListener. openConnection
 * opens an outbound fd, records a client-side TcpConnection and, when the caller gave a client
 * listener, a pending ConnectionInfo. A later onConnected for that fd tells the opener that the
 * connection is enabled; any other fd becomes a new server-side connection, which is reported to
 * the listener set by init. onDisconnected with a negative fd tears down every tracked and pending
 * entry.
 */
package com.hihonor.hwddmp.connection.wifi.p2p;

import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.connection.wifi.TcpConnection;
import com.hihonor.hwddmp.connection.wifi.TcpManager;
import com.hihonor.hwddmp.link.wifi.p2p.P2pUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes TCP events for P2P links to a single IConnectionListener. connectionList and
 * clientListenerList are both keyed by socket fd; clientListenerList holds the opener's
 * ConnectionInfo with its client listener. A client listener exists only between openConnection
 * and the first onConnected or onDisconnected for that fd.
 */
public class P2pManager {
    private static final String TAG = "P2pManager";
    /**
     * Applied through setKeepAlive only to connections built in onConnected; TcpConnection objects
     * from openConnection never get it.
     */
    private static final int CONN_KEEP_ALIVE_TIME = 10;

    /**
     * ConcurrentHashMap lets callbacks and public calls read and remove entries without a shared
     * lock; an entry stays until onDisconnected removes it or a negative fd clears the map.
     */
    private ConcurrentHashMap<Integer, TcpConnection> connectionList = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, ConnectionInfo> clientListenerList = new ConcurrentHashMap<>();
    /**
     * Every use checks it for null, so listener events that arrive before init or after deInit are
     * dropped rather than thrown.
     */
    private IConnectionListener listener;
    private TcpManager tcpManager = new TcpManager();

    private P2pManager() {
    }

    /**
     * volatile makes the double-checked lazy init in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile P2pManager instance = null;

    /**
     * P2P管理类单例
     *
     * @return P2P管理类的单例
     */
    public static P2pManager getInstance() {
        // Once the instance exists this path takes no lock; the second null check under the lock
        // stops two racing first callers from each building one.
        if (instance != null) {
            return instance;
        }
        synchronized (P2pManager.class) {
            if (instance == null) {
                instance = new P2pManager();
            }
        }
        return instance;
    }

    /**
     * One listener object is handed to every startListening overload.
     */
    private TcpManager.Listener p2pListener = new TcpManager.Listener() {
        @Override
        public void onDisconnected(int fd) {
            if (fd < 0) {
                // fd小于0时，通知所有连接不可用并清空连接列表
                for (Integer pendingFd : clientListenerList.keySet()) {
                    // Removing inside the loop means each pending opener gets onOpenFailed with -1
                    // at most once.
                    ConnectionInfo pendingInfo = clientListenerList.remove(pendingFd);
                    if (pendingInfo != null) {
                        pendingInfo.getClientListener().onOpenFailed(pendingInfo, -1);
                    }
                }
                // Every tracked fd is reported here, including outbound ones still waiting for
                // onConnected, after their openers have been failed.
                for (TcpConnection conn : connectionList.values()) {
                    if (conn != null && listener != null) {
                        listener.onConnectionDisabled(conn);
                    }
                }
                connectionList.clear();
                return;
            }
            // An outbound fd that drops before onConnected tells its opener that opening failed.
            ConnectionInfo pendingInfo = clientListenerList.remove(fd);
            if (pendingInfo != null) {
                pendingInfo.getClientListener().onOpenFailed(pendingInfo, -1);
            }
            // After a normal onConnected the opener entry is already gone, so only
            // onConnectionDisabled fires; an untracked fd produces no callback at all.
            TcpConnection tcpConnection = connectionList.get(fd);
            connectionList.remove(fd);
            if (tcpConnection != null && listener != null) {
                listener.onConnectionDisabled(tcpConnection);
            }
        }

        @Override
        public void onConnected(String ip, int fd) {
            if (fd < 0) {
                Utils.loge(TAG, "onConnected error: fd = " + fd);
                return;
            }
            // An fd opened by openConnection with a client listener has an entry in both maps, and
            // only that case selects the first branch.
            TcpConnection tcpConnection = connectionList.get(fd);
            ConnectionInfo clientInfo = clientListenerList.get(fd);
            IConnectionClientListener clientListener = clientInfo == null ? null : clientInfo.getClientListener();
            // 连接已经存在，则直接修改可用状态
            if (tcpConnection != null && clientListener != null) {
                // openConnection never sets availability; the pending entry is removed before the
                // callback, so a later drop of this fd reports onConnectionDisabled instead of
                // onOpenFailed.
                tcpConnection.setAvailable(true);
                clientListenerList.remove(fd);
                clientListener.onConnectionEnabled(tcpConnection);
            } else {
                // 新连接的建立
                TcpConnection connection = new TcpConnection(ip, fd);
                // Uses the same type code that openConnection stores; setServer(true) is what
                // marks connections created here apart from outbound ones.
                connection.setType(50397184);
                connection.setServer(true);
                connection.setAvailable(true);
                connection.setKeepAlive(CONN_KEEP_ALIVE_TIME);
                // put replaces any entry for this fd, such as an outbound connection that was
                // opened without a client listener.
                connectionList.put(fd, connection);
                if (listener != null) {
                    listener.onConnectionEnabled(connection);
                }
            }
        }

        @Override
        public void onDataReceived(int connFd, int subId, long time, byte[] data) {
            // The lookup result is forwarded as it is, null included when the fd is not tracked;
            // on a miss, the log line is the only extra effect.
            TcpConnection tcpConnection = connectionList.get(connFd);
            if (tcpConnection == null) {
                Utils.loge(TAG, "onDataReceived: connection = null!");
            }
            if (listener != null) {
                listener.onDataReceived(tcpConnection, subId, time, data);
            }
        }
    };

    /**
     * Sets the single receiver for enabled, disabled and data events; no listening starts here.
     */
    public void init(IConnectionListener conListener) {
        this.listener = conListener;
    }

    public int startListening() {
        // Binds on the local address from P2pUtils.getIpAddress(false) and returns TcpManager's
        // result unchanged.
        String ip = P2pUtils.getIpAddress(false);
        return tcpManager.startListening(ip, p2pListener);
    }

    public int startListening(String preferAddress) {
        return tcpManager.startListening(preferAddress, p2pListener);
    }

    public int startListening(int serverPort) {
        // Uses the same local address as the no-argument overload, with the caller's port.
        String ip = P2pUtils.getIpAddress(false);
        return tcpManager.startListening(ip, serverPort, p2pListener);
    }

    public int startListening(String preferAddress, int serverPort) {
        return tcpManager.startListening(preferAddress, serverPort, p2pListener);
    }

    public void stopListening() {
        Utils.logi(TAG, "stopListening: enter.");
        tcpManager.stopListening();
        Utils.logi(TAG, "stopListening: leave.");
    }

    public void openConnection(ConnectionInfo info) {
        // A null info carries no client listener to notify, so only a log line is written.
        if (info == null) {
            Utils.loge(TAG, "openConnection: info = null!");
            return;
        }
        IConnectionClientListener clientListener = info.getClientListener();
        String address = info.getPeerIp();
        int port = info.getPeerPort();
        // openFd only yields the fd, and success is reported later through onConnected. For
        // example, if openFd returns -1, onOpenFailed(info, -1) runs and neither map changes.
        int fd = tcpManager.openFd(address, port);
        if (fd < 0) {
            Utils.loge(TAG, "openConnection: error, fd = " + fd);
            if (clientListener != null) {
                clientListener.onOpenFailed(info, fd);
            }
            return;
        }
        // Without a client listener no pending record exists, so onConnected later treats this fd
        // as a new server-side connection.
        if (clientListener != null) {
            clientListenerList.put(fd, info);
        }
        TcpConnection connection = new TcpConnection(address, fd);
        connection.setType(50397184);
        connection.setServer(false);
        connectionList.put(fd, connection);
    }

    public void closeConnection(IConnection connection) {
        // 连接不可用时，返回
        if (connection == null || !connection.isAvailable()) {
            Utils.loge(TAG, "closeConnection: connection = null or unavailable!");
            return;
        }
        // Neither map is touched here; entries leave them only when onDisconnected runs for this
        // fd.
        int fd = connection.getFd();
        tcpManager.delTrigger(fd);
        tcpManager.closeFd(fd);
    }

    public void deInit() {
        // Only the listener is cleared; listening, open fds and both maps stay as they are.
        listener = null;
    }
}
