package com.hihonor.hwddmp.connection.wifi.magiclinkap;

import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.util.Utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The CoAP links of the soft-AP and CoAP managers, kept in one place by peer IP: data
 * connections and auth connections, and the listener told when one goes down. The AP and CoAP
 * managers extend it and open and close their own kind of link.
 */
public class MagiclinkManager {
    private static final String TAG = "MagiclinkManager";

    /** How often, in milliseconds, a channel's CoAP link sends its keep-alive. */
    private static final long HEART_BEAT_INTERVAL = 10 * 1000L;

    private static volatile MagiclinkManager instance;

    volatile IConnectionListener listener;

    final ConcurrentHashMap<String, MagiclinkConnection> connectionList = new ConcurrentHashMap<>();

    final ConcurrentHashMap<String, MagiclinkConnection> authConnectionList = new ConcurrentHashMap<>();

    protected MagiclinkManager() {
    }

    public static MagiclinkManager getInstance() {
        if (instance == null) {
            synchronized (MagiclinkManager.class) {
                if (instance == null) {
                    instance = new MagiclinkManager();
                }
            }
        }
        return instance;
    }

    public void init(IConnectionListener connectionListener) {
        listener = connectionListener;
    }

    public void deInit() {
        listener = null;
    }

    public void openConnection(ConnectionInfo info) {
        Utils.loge(TAG, "openConnection: use the AP or CoAP manager.");
    }

    public void closeConnection(IConnection conn) {
        Utils.loge(TAG, "closeConnection: use the AP or CoAP manager.");
    }

    /**
     * The peer at this IP is gone: its connections are taken down and the listener is told.
     */
    public void connectionDisconected(String ip) {
        if (ip == null) {
            return;
        }
        MagiclinkConnection connection = connectionList.remove(ip);
        MagiclinkConnection authConnection = authConnectionList.remove(ip);
        for (MagiclinkConnection conn : new MagiclinkConnection[] {connection, authConnection}) {
            if (conn == null) {
                continue;
            }
            conn.closeConnection();
            conn.setAvailable(false);
            IConnectionListener l = listener;
            if (l != null) {
                l.onConnectionDisabled(conn);
            }
        }
    }

    /**
     * Starts the CoAP keep-alive of the data connection to this IP for one channel. The client
     * side sends it; the server side answers.
     */
    public void startHeartBeat(long channelId, String ip, boolean isServer) {
        MagiclinkConnection connection = ip == null ? null : connectionList.get(ip);
        if (connection == null) {
            Utils.loge(TAG, "startHeartBeat: no connection for channel " + channelId);
            return;
        }
        connection.startCoapHeartBeat(HEART_BEAT_INTERVAL, String.valueOf(channelId), !isServer);
    }
}
