/*
 * Opens MagiclinkConnections straight to a peer IP and port over a given transport protocol,
 * starting a new thread for each request. A successful connection is registered in one of the
 * shared MagiclinkManager maps, chosen by auth type, and in this manager's own map, then announced
 * to the caller's listener and the shared listener. closeConnection finds the connection in the
 * shared maps by its auth flag, closes it and removes it from the local map. init must run first.
 */
package com.hihonor.hwddmp.connection.wifi.magiclinkap;

import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

public class MagiclinkCoapManager extends MagiclinkManager {
    private static final String TAG = "MagiclinkCoapManager";
    private static volatile MagiclinkCoapManager instance;
    /**
     * Connections opened here, keyed by peer IP.
     */
    private ConcurrentHashMap<String, MagiclinkConnection> connectionList;
    private MagiclinkManager magiclinkManager;
    /**
     * Return code from clientInit that means the connection opened.
     */
    private static final int SUCCESS = 0;

    public static MagiclinkCoapManager getInstance() {
        if (null != instance) {
            return instance;
        }
        synchronized (MagiclinkCoapManager.class) {
            if (null == instance) {
                instance = new MagiclinkCoapManager();
            }
            return instance;
        }
    }

    /**
     * Holds the request so it can run on its own thread; run either registers and announces a
     * connection or returns, and it reports to the caller only when clientInit fails.
     */
    private class OpenConnectionTask implements Runnable {
        private ConnectionInfo connInfo;

        OpenConnectionTask(ConnectionInfo info) {
            connInfo = info;
        }

        @Override
        public void run() {
            if (connInfo == null) {
                LogUtil.e(TAG, "openConnection: info = null!");
                return;
            }
            String ip = connInfo.getPeerIp();
            int port = connInfo.getPeerPort();
            int type = connInfo.getTransProto();

            if (ip == null) {
                LogUtil.e(TAG, "open connection can not get ip");
                return;
            }

            IConnectionClientListener clientListener = connInfo.getClientListener();

            /* create connection */
            MagiclinkConnection conn = new MagiclinkConnection(magiclinkManager.listener);
            conn.setAvailable(true);

            conn.setPeerIp(ip);
            conn.setPeerPort(port);
            conn.setTransProto(type);

            // Without a shared listener the task stops before clientInit and does not notify the
            // caller.
            if (magiclinkManager.listener == null) {
                LogUtil.e(TAG, "open connection can not get lisener");
                return;
            }

            int result = conn.clientInit(ip, port, type);
            // The nonzero result from clientInit is passed to onOpenFailed as the reason.
            if (result != SUCCESS) {
                if (clientListener != null) {
                    clientListener.onOpenFailed(connInfo, result);
                }
                return;
            }

            // The auth connection type chooses the shared map, and the auth flag set here is what
            // closeConnection later uses to find it.
            if (connInfo.getAuthConnType() == 117440512) {
                conn.setAuthConn(true);
                magiclinkManager.authConnectionList.put(ip, conn);
            } else {
                conn.setAuthConn(false);
                magiclinkManager.connectionList.put(ip, conn);
            }

            connectionList.put(ip, conn);

            if (clientListener != null) {
                /* success */
                clientListener.onConnectionEnabled(conn);
            }

            /* add connection so up success */
            magiclinkManager.listener.onConnectionEnabled(conn);
        }
    }

    /**
     * Each call starts its own thread, so several opens can run at the same time and finish in any
     * order.
     */
    @Override
    public void openConnection(ConnectionInfo info) {
        /* create new thread for open connection, it may block */
        new Thread(new OpenConnectionTask(info)).start();
    }

    /**
     * Returns early for a null or unavailable connection, missing shared maps, or a connection not
     * in the shared map that matches its auth flag. The shared listener is not notified here, and
     * only the local map entry is removed.
     */
    @Override
    public void closeConnection(IConnection conn) {
        if (conn == null || !conn.isAvailable()) {
            LogUtil.e(TAG, "closeConnection: connection = null or unavailable!");
            return;
        }
        String ip = conn.getPeerIP();
        MagiclinkConnection connection = null;

        if (magiclinkManager.connectionList == null || magiclinkManager.authConnectionList == null) {
            LogUtil.e(TAG, "connectionList is null");
            return;
        }

        if (conn.getAuth()) {
            LogUtil.i(TAG, new String[] { "close auth connection" });
            connection = magiclinkManager.authConnectionList.get(ip);
        } else {
            LogUtil.i(TAG, new String[] { "close connection" });
            connection = magiclinkManager.connectionList.get(ip);
        }

        if (connection == null) {
            LogUtil.e(TAG, "connection has removed!");
            return;
        }

        connection.closeConnection();
        /* post connection down */
        connection.setAvailable(false);
        connectionList.remove(ip);
    }

    /**
     * Must run before openConnection or closeConnection; it creates the local map and fetches the
     * shared manager that both use.
     */
    public void init() {
        connectionList = new ConcurrentHashMap<String, MagiclinkConnection>();
        magiclinkManager = MagiclinkManager.getInstance();
    }
}
