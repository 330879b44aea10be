/*
 * Keeps one reference-counted ProxyConnection per DeviceAddress and feeds incoming data from
 * ConnectionManager into ProxyChannelManager. init must run first: it registers connListener for
 * module 13. The listener parses received bytes into ProxyMessage objects, and it force-removes
 * the entry whose underlying connection is disabled. Each obtainProxyConnection must be paired
 * with a releaseProxyConnection, and the map entry is dropped when the count reaches zero. A
 * loopback connection is never stored in the map; it posts sent messages back to
 * ProxyChannelManager through ProxyChannelHandler.postRunnable.
 */
package com.hihonor.hwddmp.servicebus.proxychannel;

import android.text.TextUtils;

import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.TextBuilders;

/**
 * This class receive and send message with other module
 */
public class ProxyChannelTransceiver {
    private static final String TAG = "ProxyChannelTransceiver";

    /**
     * volatile is needed for the double-checked locking in getInstance, so no thread sees a partly
     * constructed instance.
     */
    private static volatile ProxyChannelTransceiver singleton = null;

    /**
     * Guards each compound change to connections together with the reference counts; the
     * concurrent map alone would not make get-then-put or count-then-remove atomic.
     */
    private final Object mapLock = new Object();

    private ConnectionManager connManager = null;

    /**
     * Holds at most one ProxyConnection per address key; in this class every put and remove
     * happens under mapLock.
     */
    private Map<DeviceAddress, ProxyConnection> connections = new ConcurrentHashMap<>();

    /**
     * getConnection and getAddress return null here, so callers must test isLoopback before using
     * either; releaseProxyConnection returns early for it.
     */
    private IProxyConnection loopbackConnection = new IProxyConnection() {
        @Override
        public boolean isLoopback() {
            return true;
        }

        @Override
        public IConnection getConnection() {
            return null;
        }

        @Override
        public DeviceAddress getAddress() {
            return null;
        }

        @Override
        public void setAddress(DeviceAddress address) {
        }

        @Override
        public int sendMsg(ProxyMessage msg, int timeout, ISendListener timeListener) {
            // The message comes back asynchronously with a null IConnection, and the value from
            // postRunnable becomes the send result; timeout and timeListener are not used.
            return ProxyChannelHandler.postRunnable(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG, new String[]{TextBuilders.appendMessage(msg, new StringBuilder(
                        "send loopback message: "))});
                    ProxyChannelManager.getInstance().onMessageReceived(msg, null);
                }
            });
        }

        @Override
        public void clearCache(long channelId) {
        }
    };

    private ProxyChannelTransceiver() {
    }

    public static ProxyChannelTransceiver getInstance() {
        if (singleton == null) {
            synchronized (ProxyChannelTransceiver.class) {
                if (singleton == null) {
                    singleton = new ProxyChannelTransceiver();
                }
            }
        }
        return singleton;

    }

    public IProxyConnection getLoopbackConnection() {
        return loopbackConnection;
    }
    /**
     * init : init and set listener
     */
    public void init() {
        // Until this runs, connListener is not registered, so no received data or disable events
        // reach this class.
        connManager = ConnectionManager.getInstance();
        connManager.setListener(13, connListener);
    }

    /**
     * obtainProxyConnection : create a proxy connection
     *
     * @param address device address
     * @return proxy connection
     */
    public IProxyConnection obtainProxyConnection(DeviceAddress address) {
        // Passes a null IConnection, so an existing entry keeps its underlying connection and a
        // new entry starts without one.
        return obtainProxyConnection(address, null);
    }

    /**
     * releaseProxyConnection : delete a proxy connection
     *
     * @param proxyConn connection
     */
    public void releaseProxyConnection(IProxyConnection proxyConn) {
        if (proxyConn == null) {
            LogUtil.e(TAG, "releaseProxyConnection: null connection");
            return;
        }
        if (proxyConn.isLoopback()) {
            return;
        }

        if (!(proxyConn instanceof ProxyConnection)) {
            LogUtil.e(TAG, "releaseProxyConnection: not proxy connection");
            return;
        }

        ProxyConnection connection = (ProxyConnection) proxyConn;
        synchronized (mapLock) {
            // Each obtain adds one to the count: after two obtains, the first release leaves 1 and
            // returns, and the second reaches 0 and removes the entry.
            if (connection.decRefCount() > 0) {
                return;
            }

            DeviceAddress address = connection.getAddress();
            if (address == null) {
                LogUtil.e(TAG, "releaseProxyConnection: connection has no address");
                return;
            }

            // Identity check, so a newer entry stored under the same address after a forced
            // removal is left in place.
            if (connections.get(address) == connection) {
                connections.remove(address);
                LogUtil.i(TAG, new String[]{"releaseProxyConnection: remove connection:" + address});
            }
        }

        // Runs outside the lock once the count reaches zero, even when the map entry was already
        // replaced or removed.
        connection.perish();
    }

    /**
     * obtainProxyConnection : create a proxy connection
     *
     * @param connection connection
     * @return proxy connection
     */
    public ProxyConnection obtainProxyConnection(IConnection connection) {
        if (connection == null) {
            return null;
        }

        // An unsupported connection type yields a null address and therefore a null result.
        DeviceAddress address = getDeviceAddress(connection);
        return obtainProxyConnection(address, connection);
    }

    private ProxyConnection obtainProxyConnection(
        DeviceAddress address, IConnection connection) {
        if (address == null) {
            LogUtil.e(TAG, "obtainProxyConnection: invalid parameters");
            return null;
        }

        ProxyConnection proxyConnection;
        synchronized (mapLock) {
            proxyConnection = connections.get(address);
            if (proxyConnection == null) {
                proxyConnection = new ProxyConnection(address, connection);
                connections.put(address, proxyConnection);
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append("obtainProxyConnection: create connection: ");
                strBuilder.append(address).append(" connection:").append(proxyConnection);
                LogUtil.i(TAG, new String[]{strBuilder.toString()});
            } else {
                // update address
                proxyConnection.setAddress(address);
            }
            // Counted for new and existing entries alike, so every successful obtain needs one
            // matching release.
            proxyConnection.addRefCount();

            // A non-null IConnection replaces whatever the existing entry holds. This happens under
            // the lock, so a forced release of the old connection sees the new one.
            if (connection != null && proxyConnection.getConnection() != connection) {
                proxyConnection.setConnection(connection);
                LogUtil.w(TAG, "obtainProxyConnection: update connection");
            }
        }

        return proxyConnection;
    }

    /**
     * Forced removal after the connection is disabled. It ignores the reference count and removes
     * the entry only if the entry still holds this exact IConnection.
     */
    private void releaseProxyConnection(IConnection connection) {
        if (connection == null) {
            return;
        }

        DeviceAddress address = getDeviceAddress(connection);
        if (address == null) {
            return;
        }

        ProxyConnection proxyConnection = null;
        synchronized (mapLock) {
            proxyConnection = connections.get(address);
            if (proxyConnection != null) {
                // The entry was given a newer connection by obtainProxyConnection, so the disable
                // of the old one must not drop it.
                if (proxyConnection.getConnection() != connection) {
                    LogUtil.w(TAG, "releaseProxyConnection: different connection");
                    return;
                }
                connections.remove(address);
                LogUtil.i(TAG, new String[]{"releaseProxyConnection: force remove connection:"
                    + address});
            }
        }

        if (proxyConnection != null) {
            // Shutdown is reported and the connection detached outside the lock, after the entry
            // has already left the map.
            ProxyChannelManager.getInstance()
                .onConnectionShutdown(proxyConnection);
            proxyConnection.rmvConnection(connection);
        }
    }

    private IConnectionListener connListener = new IConnectionListener() {
        @Override
        public void onConnectionEnabled(IConnection connection) {
        }

        @Override
        public void onConnectionDisabled(IConnection connection) {
            if (connection == null) {
                LogUtil.e(TAG, "onConnectionDisabled: invalid connection");
                return;
            }
            LogUtil.i(TAG,
                new String[]{"connection disabled, type: " + connection.getType()});
            releaseProxyConnection(connection);
        }

        @Override
        public void onDataReceived(IConnection connection, int channel, long sessionId,
                                   byte[] data) {
            if (connection == null) {
                LogUtil.e(TAG, "onDataReceived: invalid connection");
                return;
            }

            // only messages of module 13 belong to the proxy channel
            if (channel != 13) {
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append("onDataReceived invalid module:").append(channel);
                LogUtil.e(TAG, strBuilder.toString());
                return;
            }

            // The source connection goes into the parsed message and is passed on to
            // ProxyChannelManager with it.
            ProxyMessage proxyMsg = ProxyMessage.parseMessage(data, connection);
            if (proxyMsg == null) {
                LogUtil.e(TAG, "onDataReceived: parseMessage failed");
                return;
            }

            // sessionId is used only for logging; NORMAL messages are logged at debug level and
            // all other types at info.
            if (proxyMsg.getMsgType() == ProxyMessage.MsgType.NORMAL) {
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append("normal channel message received");
                strBuilder.append(", sequence: ").append(sessionId).append(", ");
                LogUtil.d(TAG, TextBuilders.appendMessage(proxyMsg, strBuilder));
            } else {
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append("message received");
                strBuilder.append(", sequence: ").append(sessionId).append(", ");
                LogUtil.i(TAG, new String[]{TextBuilders.appendMessage(proxyMsg, strBuilder)});
            }

            ProxyChannelManager.getInstance().onMessageReceived(proxyMsg, connection);
        }
    };

    private DeviceAddress getDeviceAddress(IConnection connection) {
        if (connection == null) {
            return null;
        }

        DeviceAddress address = null;

        // Each supported connection type builds a different address kind; any other type falls to
        // the default branch and yields null.
        switch (connection.getType()) {
            case 67108864:
                String bleDeviceId = CommonUtils.getShortDeviceId(connection.getPeerDeviceID());
                // The BLE branch needs a non-empty short device ID and returns null without one.
                if (TextUtils.isEmpty(bleDeviceId)) {
                    LogUtil.e(TAG, "getDeviceAddress: get BLE device ID hash failed");
                    return null;
                }

                address = DeviceAddress.createBleAddress(
                    connection.getPeerMac(), bleDeviceId);
                break;

            case 16777216:
                String brMac = connection.getPeerMac();
                if (TextUtils.isEmpty(brMac)) {
                    LogUtil.e(TAG, "getDeviceAddress: get br mac failed");
                    return null;
                }

                String brDeviceId = BusManager.getDeviceUdid(brMac);
                brDeviceId = CommonUtils.getShortDeviceId(brDeviceId);
                // Unlike the BLE branch, an empty BR device ID is only a warning, and the address
                // is still built from the MAC.
                if (TextUtils.isEmpty(brDeviceId)) {
                    LogUtil.w(TAG, "getDeviceAddress: get BR device ID hash failed");
                }

                address = DeviceAddress.createBrAddress(brMac, brDeviceId);
                break;

            case 100663296:
                address = DeviceAddress.createSoftApAddress(connection.getPeerSsid(),
                        connection.getPeerDeviceID());
                break;

            case 117440512:
                address = DeviceAddress.createCoapAddress(connection.getPeerIP(),
                        connection.getPeerPort(), connection.getPeerDeviceID());
                break;

            case 33619968:
                // The port is always 0 for this address kind, and the server flag is copied from
                // the connection when creation succeeds.
                address = DeviceAddress.createStaAddress(connection.getPeerIP(),
                        0, connection.getPeerDeviceID());
                if (address != null && connection.isServer()) {
                    address.setServer();
                }
                break;

            case 134217728:
                address = DeviceAddress.createmqttAddress(connection.getPeerDeviceID());
                break;

            default:
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append("getDeviceAddress: address not supported");
                strBuilder.append(", ").append(connection.getType());
                // Only logged; the null address makes both obtain and forced release stop without
                // touching the map.
                LogUtil.e(TAG, strBuilder.toString());
                break;
        }

        return address;
    }
}
