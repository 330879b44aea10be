/*
 * Holds at most one IConnection to the peer at one DeviceAddress and sends proxy messages over it.
 * On the client side it opens a connection on demand. sendMsg posts packed bytes at once when a
 * connection exists. Otherwise it starts an asynchronous open and caches a handshake message, and
 * onConnectionEnabled or setConnection later installs the connection and flushes that cache. The
 * connection, isClient and the cache flush are guarded by lock, while isConnecting and isAbandoned
 * are atomics read without it. perish marks the object abandoned, after which sends fail and newly
 * opened connections are closed.
 */
package com.hihonor.hwddmp.servicebus.proxychannel;

import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.report.SendMsgDataReport;
import com.hihonor.hwddmp.report.TransEventWrapper;
import com.hihonor.hwddmp.utils.LogUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ProxyConnection implements IProxyConnection {

    private static final String TAG = "ProxyConnection";
    private final Object lock = new Object();
    private DeviceAddress address;
    /**
     * Keyed by the message's source id, so only one message per source id is kept and a newer one
     * replaces the older. The constructor assigns a fresh map again.
     */
    private Map<Long, ProxyMessage> cacheDeque = new ConcurrentHashMap<>();
    /**
     * Volatile so sendMsg can read it without the lock; outside the constructor, every write
     * happens under lock.
     */
    private volatile IConnection connection;
    /**
     * Numbers each ConnectionInfo built by getConnectionInfo, starting at 0.
     */
    private AtomicInteger requestID;
    /**
     * True from just before an open request until either listener callback runs, so a second open
     * is not requested while one is pending.
     */
    private AtomicBoolean isConnecting;
    /**
     * Set only by perish and never cleared here.
     */
    private AtomicBoolean isAbandoned;
    /**
     * Receives results of opens requested through getConnectionInfo, which attaches this listener
     * to every request.
     */
    private IConnectionClientListener clientListener = new IConnectionClientListener() {
        @Override
        public void onConnectionEnabled(IConnection newConnection) {
            if (newConnection == null) {
                LogUtil.e(TAG, "onConnectionEnabled: null connection");
            } else {
                LogUtil.i(TAG, new String[]{"onConnectionEnabled: type = " + newConnection.getType()});
                // The decision is taken under lock, but the close call runs after the lock is
                // released.
                boolean toClose = false;
                synchronized (lock) {
                    if (isAbandoned.get()) {
                        toClose = true;
                        LogUtil.i(TAG, new String[]{"onConnectionEnabled: i am abandoned, close connection, "
                            + address.getType()});
                    } else if (connection != null && connection != newConnection) {
                        toClose = true;
                        LogUtil.w(TAG, "onConnectionEnabled: connection already exists, close new one");
                    } else {
                        connection = newConnection;
                        // Marks the connection as one this side opened; perish uses it to decide
                        // whether to close links that are not STA, SOFT_AP, COAP or MQTT.
                        isClient = true;
                        sendCachedMsg();
                    }
                }
                if (toClose) {
                    ConnectionManager.getInstance().closeConnection(newConnection);
                }
            }
            // Reset on every path, including a null connection, so a later openConnection can try
            // again.
            isConnecting.set(false);
        }

        @Override
        public void onOpenFailed(ConnectionInfo connectionInfo, int errorCode) {
            isConnecting.set(false);
            LogUtil.e(TAG, "open connection failed, reason: " + errorCode);
        }
    };
    /**
     * Plain int with no locking; decRefCount keeps it from going below zero.
     */
    private int refCount = 0;
    private boolean isClient = false;

    public ProxyConnection(DeviceAddress addr, IConnection connection) {
        this.address = addr;
        this.connection = connection;
        this.requestID = new AtomicInteger(0);
        this.isConnecting = new AtomicBoolean(false);
        this.isAbandoned = new AtomicBoolean(false);
        this.cacheDeque = new ConcurrentHashMap<>();

        // Without a connection an open starts at once, though openConnection does nothing on the
        // server side.
        if (connection == null) {
            openConnection();
        }
    }

    /**
     * Keys are source ids from cacheEnqueue, so the channel id removes something only when it
     * equals a cached message's source id.
     */
    private void cacheDequeue(long channelId) {
        ProxyMessage msg = cacheDeque.remove(channelId);
        if (msg == null) {
            LogUtil.e(TAG, "cache dequeue: no cached message for " + channelId);
        } else {
            LogUtil.i(TAG, new String[]{"cache dequeue: cached message removed, " + msg});
        }
    }

    private void cacheEnqueue(ProxyMessage msg) {
        // put returns the replaced message, which is logged and dropped.
        ProxyMessage cachedMsg = cacheDeque.put(msg.getSrcId(), msg);
        if (cachedMsg != null) {
            LogUtil.e(TAG, "cache dequeue: previous cached message is " + cachedMsg);
        }
        LogUtil.i(TAG, new String[]{"cache enqueue: message cached, " + msg});
    }

    /**
     * Copies only the fields the transport type needs, e.g. TYPE_STA gives peer IP and port, while
     * TYPE_BLE gives MAC, device id and performance mode when set. Then common fields are added;
     * it returns null for an unsupported type.
     */
    private ConnectionInfo getConnectionInfo() {
        ConnectionInfo connectionInfo = new ConnectionInfo();
        switch (address.getType()) {
            case DeviceAddress.TYPE_BR:
                connectionInfo.setPeerMac(address.getPeerMac());
                break;
            case DeviceAddress.TYPE_STA:
                connectionInfo.setPeerIp(address.getPeerIp());
                connectionInfo.setPeerPort(address.getPeerPort());
                break;
            case DeviceAddress.TYPE_BLE:
                connectionInfo.setPeerMac(address.getPeerMac());
                connectionInfo.setPeerDeviceID(address.getDeviceId());
                if (address.isPerformanceMode()) {
                    connectionInfo.setPerformanceMode(true);
                }
                break;
            case DeviceAddress.TYPE_SOFT_AP:
                connectionInfo.setPeerSsid(address.getPeerSsid());
                break;
            case DeviceAddress.TYPE_COAP:
                connectionInfo.setPeerIp(address.getPeerIp());
                connectionInfo.setPeerPort(address.getPeerPort());
                LogUtil.d(TAG, "port: " + address.getPeerPort());
                DeviceInfo deviceInfo = BusManager.getDeviceInfo(address.getDeviceId());
                if (deviceInfo != null) {
                    connectionInfo.setTransProto(deviceInfo.getTransProto());
                }
                break;
            case DeviceAddress.TYPE_MQTT:
                connectionInfo.setPeerCloudDevId(address.getDeviceId());
                break;
            default:
                LogUtil.e(TAG, "getConnectionInfo: address not supported, " + address.getType());
                return null;
        }
        connectionInfo.setType(address.getType());
        connectionInfo.setMode(false);
        // 13 is also the first argument that sendMsg and sendCachedMsg pass to postBytes.
        connectionInfo.setModuleID(13);
        connectionInfo.setClientListener(this.clientListener);
        connectionInfo.setRequestID(this.requestID.getAndIncrement());
        return connectionInfo;
    }

    /**
     * Returns without acting when an open is pending, the address is server side, or the type is
     * unsupported.
     */
    private void openConnection() {
        if (isConnecting.get()) {
            return;
        }
        if (address.isServer()) {
            LogUtil.i(TAG, new String[]{"openConnection: do nothing on server side"});
            return;
        }
        ConnectionInfo connectionInfo = getConnectionInfo();
        if (connectionInfo == null) {
            return;
        }
        LogUtil.i(TAG, new String[]{"openConnection: open connection, " + connectionInfo.getType()});
        // Set before the request, so a callback that arrives during openConnection clears the flag
        // afterwards rather than being overwritten.
        isConnecting.set(true);
        ConnectionManager.getInstance().openConnection(connectionInfo);
    }

    /**
     * Called only while holding lock, from onConnectionEnabled and setConnection. Each message is
     * posted with encrypt flag 1 and no listener.
     */
    private void sendCachedMsg() {
        if (cacheDeque.isEmpty()) {
            return;
        }

        IConnection newConnection = this.connection;
        if (newConnection == null) {
            return;
        }

        for (ProxyMessage msg : cacheDeque.values()) {
            ByteBuffer buf = msg.packMessage(newConnection);
            if (buf == null) {
                LogUtil.e(TAG, "send cached message, packMessage failed, " + msg);
                continue;
            }

            long seqNum = newConnection.getGlobalSeqNum();
            newConnection.postBytes(13, seqNum, 1, buf.array(), null);
            LogUtil.i(TAG, new String[]{"send cached message, sequence: " + seqNum + ", " + msg});
        }
        // Clears every entry, so messages whose packing failed are dropped rather than retried.
        cacheDeque.clear();
    }

    public void addRefCount() {
        ++refCount;
    }

    @Override
    public void clearCache(long channelId) {
        // The id is checked with ProxyChannelManager before taking the lock.
        if (!ProxyChannelManager.getInstance().isValidChannelId(channelId)) {
            LogUtil.e(TAG, "clear cache: invalid channel id(" + channelId + ")");
            return;
        }

        synchronized (lock) {
            cacheDequeue(channelId);
        }
    }

    /**
     * Returns the count after decrementing; it stays 0 when already 0.
     */
    public int decRefCount() {
        if (refCount > 0) {
            --refCount;
        }
        return refCount;
    }

    @Override
    public DeviceAddress getAddress() {
        return this.address;
    }

    @Override
    public IConnection getConnection() {
        return this.connection;
    }

    @Override
    public boolean isLoopback() {
        return false;
    }

    /**
     * Closes the connection when isClient is true, or the type is STA, SOFT_AP, COAP or MQTT. A BR
     * or BLE link not opened here is left open.
     */
    public void perish() {
        IConnection existConnection = null;
        synchronized (lock) {
            isAbandoned.set(true);
            if (this.address.getType() == DeviceAddress.TYPE_STA
                || (address.getType() != DeviceAddress.TYPE_STA && isClient)
                || this.address.getType() == DeviceAddress.TYPE_SOFT_AP
                || this.address.getType() == DeviceAddress.TYPE_COAP
                || this.address.getType() == DeviceAddress.TYPE_MQTT) {
                existConnection = this.connection;
            }
        }

        if (existConnection != null) {
            ConnectionManager.getInstance().closeConnection(existConnection);
            LogUtil.i(TAG, new String[]{"perish: close connection, " + address.getType()});
        }
    }

    /**
     * Only forgets the stored connection; it does not close it.
     */
    public void rmvConnection(IConnection connection) {
        synchronized (lock) {
            if (this.connection == null) {
                LogUtil.i(TAG, new String[]{"rmvConnection: connection does not exist"});
                return;
            }

            // The stored connection is cleared only when the argument matches it.
            if (connection != this.connection) {
                LogUtil.e(TAG, "rmvConnection: different connections");
                return;
            }

            LogUtil.i(TAG, new String[]{"rmvConnection: remove connection"});
            this.connection = null;
        }
    }

    @Override
    public int sendMsg(ProxyMessage msg, int encrypt, ISendListener listener) {
        // Returns -1 on failure and 0 when the message was posted or cached.
        if (msg == null) {
            LogUtil.e(TAG, "sendMsg: null message");
            return -1;
        }

        if (isAbandoned.get()) {
            LogUtil.e(TAG, "sendMsg: connection is abandoned");
            // The manager is notified on every send attempted after perish.
            ProxyChannelManager.getInstance().onConnectionShutdown(this);
            return -1;
        }

        IConnection conn = this.connection;
        LogUtil.i(TAG, new String[]{"sendMsg connection: " + this.connection});
        if (conn == null) {
            // Rechecked under lock because another thread may have installed a connection
            // meanwhile.
            synchronized (lock) {
                conn = this.connection;
                if (conn == null) {
                    // Only handshake messages may trigger an open and be cached; any other type
                    // fails at once while there is no connection.
                    if (msg.getMsgType() != ProxyMessage.MsgType.HANDSHAKE) {
                        LogUtil.e(TAG, "sendMsg: no connection, " + msg.toString());
                        return -1;
                    } else {
                        TransEventWrapper.getInstance().addConnectFlagByAddress(msg.getSrcId(), address);
                    }

                    openConnection();

                    // Re-read because a callback on this thread may have installed the connection
                    // during openConnection, since the lock is re-entrant.
                    conn = this.connection;
                    if (conn == null) {
                        // Returning 0 means accepted, not sent. The message goes out later through
                        // sendCachedMsg, without this listener.
                        cacheEnqueue(msg);
                        return 0;
                    }
                }
            }
        }

        ByteBuffer emsgBuf = msg.packMessage(conn);
        if (emsgBuf == null) {
            LogUtil.e(TAG, "sendMsg: packMessage failed, " + msg);
            return -1;
        }

        // Each post takes its sequence number from the connection's global counter, so the number
        // is per connection.
        long seqNum = conn.getGlobalSeqNum();
        SendMsgDataReport.getInstance().addSendMsgTask(msg, conn.getType(), "", false);
        HashMap<String, Object> extraPara = new HashMap<>();
        // Passes the message's complete-packet sequence to the connection under this key.
        extraPara.put("MSG_MQTT_COMPLETE_PKG_SEQ", msg.getCompleteSeq());
        conn.postBytes(13, seqNum, encrypt, emsgBuf.array(), listener, extraPara);
        // Normal messages are logged at debug level; others are logged at info.
        if (msg.getMsgType() == ProxyMessage.MsgType.NORMAL) {
            LogUtil.d(TAG, "send normal message, sequence: " + seqNum + ", " + msg);
        } else {
            LogUtil.i(TAG, new String[]{"send normal message, sequence: " + seqNum + ", " + msg});
        }
        return 0;
    }

    @Override
    public void setAddress(DeviceAddress addr) {
        // A null address is ignored, keeping the previous one; the field is set without the lock.
        if (addr == null) {
            LogUtil.e(TAG, "setAddress: null address");
            return;
        }
        this.address = addr;
    }

    /**
     * A non-null connection is taken only when none exists, or when the address is STA. In the STA
     * case it replaces the old one, which is closed after the lock is released. Cached messages
     * are flushed through the new connection.
     */
    public void setConnection(IConnection conn) {
        if (conn == null) {
            LogUtil.e(TAG, "setConnection: connection is null");
            return;
        }

        LogUtil.i(TAG, new String[]{"setConnection: enter"});
        IConnection existConnection = null;
        synchronized (lock) {
            // Installing the same connection again changes nothing and does not flush the cache.
            if (conn == this.connection) {
                LogUtil.w(TAG, "setConnection: reduplicated");
                return;
            }

            if (this.connection != null) {
                if (address.getType() != DeviceAddress.TYPE_STA) {
                    LogUtil.w(TAG, "setConnection: connection already exists");
                    return;
                }
                LogUtil.e(TAG, "setConnection: connection already exists");
                existConnection = this.connection;
            }
            this.connection = conn;
            sendCachedMsg();
        }

        if (existConnection != null) {
            ConnectionManager.getInstance().closeConnection(existConnection);
        }
    }
}
