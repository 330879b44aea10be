/*
 * Opens connections by joining a peer's access point through ApLinkManager and, once linked,
 * building a MagiclinkConnection to the remote IP. openConnection stores the caller's listener
 * under the SSID and starts the join; ApLinkCallback then creates and registers the connection or
 * reports the failure. Each connection is kept in this manager's own map and in one of the shared
 * MagiclinkManager maps (auth or regular), all keyed by remote IP. init must run before any other
 * call, because it creates the maps and fetches the shared manager.
 */
package com.hihonor.hwddmp.connection.wifi.magiclinkap;

import android.net.Network;

import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.link.wifi.ApLinkManager;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

import unnamed.MessageJoiner;

public class MagiclinkApManager extends MagiclinkManager {
    private static final String MODULENAME = "com.hihonor.hwddmp.connection.wifi.magiclinkap";
    private static final String TAG = "MagiclinkApManager";
    /**
     * Connections opened through this manager, keyed by remote IP; closeConnection closes the soft
     * AP once this map becomes empty.
     */
    private ConcurrentHashMap<String, MagiclinkConnection> connectionList;
    /**
     * Pending open listeners keyed by SSID; each is removed before it is called, so a caller hears
     * the result at most once.
     */
    private ConcurrentHashMap<String, IConnectionClientListener> clientListenerList;
    /**
     * The ConnectionInfo from the latest openConnection call; every callback reads this one field,
     * so a newer open changes the info and auth type that earlier pending joins see.
     */
    private ConnectionInfo connectionInfo;
    private static volatile MagiclinkApManager instance;
    private MagiclinkManager magiclinkManager;

    /**
     * Double-checked locking on the volatile field, so only the first callers take the class lock.
     */
    public static MagiclinkApManager getInstance() {
        if (null != instance) {
            return instance;
        }

        synchronized (MagiclinkApManager.class) {
            if (null == instance) {
                instance = new MagiclinkApManager();
            }
            return instance;
        }
    }

    private class ApLinkCallback implements ApLinkManager.ApListener {

        @Override
        public void onConnectFailed(String ssid, int reason) {
            LogUtil.e(TAG, "ConnectMagiclinkAp: onConnectFailed: requestId = , ssid = "
                    + DeviceInfoUtils.toFrontHalfStrForPrint(ssid) + ", reason = " + reason);
            IConnectionClientListener listener = clientListenerList.get(ssid);
            if (listener != null) {
                clientListenerList.remove(ssid);
                listener.onOpenFailed(connectionInfo, reason);
            }
        }

        @Override
        public void onConnected(String ssid, String localIP, String remoteIP) {
            LogUtil.i(TAG, new String[] { "ConnectMagiclinkAp: onConnected enter, ssid:"
                    + DeviceInfoUtils.toFrontHalfStrForPrint(ssid) + ", localIP:"
                    + DeviceInfoUtils.toFrontHalfStrForPrint(localIP) + ", remoteIP:"
                    + DeviceInfoUtils.toFrontHalfStrForPrint(remoteIP) });
            // An empty SSID or IP ends the callback without creating a connection, and the pending
            // client listener stays registered.
            if (ssid.isEmpty() || localIP.isEmpty() || remoteIP.isEmpty()) {
                Utils.loge(TAG, "onConnected error");
                return;
            }

            /* create connection */
            MagiclinkConnection conn = new MagiclinkConnection(magiclinkManager.listener);
            conn.setAvailable(true);
            conn.setPeerIp(remoteIP);
            conn.setPeerSsid(ssid);
            conn.clientInit(remoteIP);

            // The auth connection type chooses which shared map gets the connection; the auth flag
            // set here later decides which map closeConnection searches.
            if (connectionInfo.getAuthConnType() == 100663296) {
                conn.setAuthConn(true);
                magiclinkManager.authConnectionList.put(remoteIP, conn);
            } else {
                conn.setAuthConn(false);
                magiclinkManager.connectionList.put(remoteIP, conn);
            }

            connectionList.put(remoteIP, conn);
            // The caller's own listener is notified first, then the shared listener, when one is
            // set.
            IConnectionClientListener listener = clientListenerList.get(ssid);
            if (listener != null) {
                clientListenerList.remove(ssid);
                listener.onConnectionEnabled(conn);
            }
            if (magiclinkManager.listener != null) {
                magiclinkManager.listener.onConnectionEnabled(conn);
            }
        }

        @Override
        public void onDisconnected(String ip, int reason) {
            LogUtil.e(TAG, MessageJoiner.appendFrontHalf(ip,
                    new StringBuilder("ConnectMagiclinkAp: onDisconnected, ip = ")));
            // The regular map is checked before the auth map, and both maps are cleared for the IP
            // on either branch. The shared listener is called without a null check.
            if (magiclinkManager.connectionList.containsKey(ip)) {
                magiclinkManager.listener.onConnectionDisabled(
                        magiclinkManager.connectionList.get(ip));
                magiclinkManager.connectionList.remove(ip);
                magiclinkManager.authConnectionList.remove(ip);
            } else if (magiclinkManager.authConnectionList.containsKey(ip)) {
                magiclinkManager.listener.onConnectionDisabled(
                        magiclinkManager.authConnectionList.get(ip));
                magiclinkManager.connectionList.remove(ip);
                magiclinkManager.authConnectionList.remove(ip);
            } else {
                LogUtil.e(TAG, MessageJoiner.appendFrontHalf(ip,
                        new StringBuilder("disconnect can not find ip:")));
            }

            // The local entry is removed whether or not a shared entry was found.
            connectionList.remove(ip);
        }

        @Override
        public void onNetworkBinded(Network network) {
            LogUtil.i(TAG, new String[] { "onNetworkBinded, network = " + network });
        }
    }

    @Override
    public void closeConnection(IConnection conn) {
        if (conn == null || !conn.isAvailable()) {
            Utils.loge(TAG, "closeConnection: connection = null or unavailable!");
            return;
        }

        MagiclinkConnection connection = null;
        String peerIp = conn.getPeerIP();

        if (magiclinkManager.connectionList == null || magiclinkManager.authConnectionList == null) {
            Utils.loge(TAG, "connectionList is null");
            return;
        }

        if (conn.getAuth()) {
            LogUtil.i(TAG, new String[] { "close auth connection" });
            connection = magiclinkManager.authConnectionList.get(peerIp);
        } else {
            LogUtil.i(TAG, new String[] { "close connection" });
            connection = magiclinkManager.connectionList.get(peerIp);
        }

        if (connection == null) {
            LogUtil.e(TAG, "connection has removed!");
            return;
        }

        connectionList.remove(peerIp);

        /* close ap connection */
        if (connectionList.isEmpty()) {
            connection.softApClose(true);
        }

        /* close ddmp connection */
        connection.closeConnection();

        /* post connection down */
        connection.setAvailable(false);

        magiclinkManager.listener.onConnectionDisabled(connection);
        magiclinkManager.connectionList.remove(peerIp);
        magiclinkManager.authConnectionList.remove(peerIp);
    }

    /**
     * Creates fresh maps, which drops any connections or listeners recorded before.
     */
    public void init() {
        connectionList = new ConcurrentHashMap<>();
        clientListenerList = new ConcurrentHashMap<>();
        magiclinkManager = MagiclinkManager.getInstance();
    }

    @Override
    public void openConnection(ConnectionInfo info) {
        if (info == null) {
            Utils.loge(TAG, "openConnection: info = null!");
            return;
        }
        connectionInfo = info;

        IConnectionClientListener clientListener = info.getClientListener();
        String ssid = info.getPeerSsid();
        if (clientListener != null) {
            clientListenerList.put(ssid, clientListener);
        }

        ApLinkCallback linkCallback = new ApLinkCallback();
        ApLinkManager.getInstance().connectOpenedAP(MODULENAME, ssid, linkCallback,
                info.getProductId());
    }

}
