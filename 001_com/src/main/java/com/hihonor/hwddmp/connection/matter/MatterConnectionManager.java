/*
 * Process-wide singleton that tracks at most one MatterConnection per node id. init must run
 * first, because it sets the connection listener and creates the map that openConnection and
 * sendMessage use without a null check. openConnection parses deviceId and myBusName from JSON
 * session props, stores an unavailable connection and asks it to connect. The inner Listener
 * handles the device's callbacks: it marks the connection available or removes it, tells the
 * connection listener, and forwards the event to the Matter channel listener set through
 * setMatterChannelListener. sendMessage posts only to available connections, and closeConnection
 * disconnects and removes a connection by node id.
 */
package com.hihonor.hwddmp.connection.matter;

import android.text.TextUtils;

import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.deviceinfo.DeviceIdInterface;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.servicebus.DataBusService;
import com.hihonor.hwddmp.servicebus.matterchannel.MatterChannelManager;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MatterConnectionManager {
    private static final String TAG = "MatterConnectionManager";

    private static volatile MatterConnectionManager instance;
    private IConnectionListener connectionListener;
    MatterChannelManager.MatterChannelListener mMatterChannelListener;
    /**
     * Connections created here receive this listener, and it turns their connect events into
     * manager state. A null props string or a channel id of -1 is rejected before any parsing.
     */
    private final Listener listener = new Listener() {
        @Override
        public void onConnected(String sessionProps, long channelId) {
            if (sessionProps == null || channelId == -1) {
                LogUtil.e(TAG, "onConnected para error");
                return;
            }

            LogUtil.e(TAG, "onConnected");
            String nodeId = "";
            String sessionName = "";
            // getString throws when a key is missing, so both deviceId and myBusName must be
            // present. On failure, a report with code 600002 is sent and the event is dropped.
            try {
                final JSONObject updateInfo = new JSONObject(sessionProps);
                nodeId = updateInfo.getString("deviceId");
                sessionName = updateInfo.getString("myBusName");
            } catch (JSONException e) {
                LogUtil.e(TAG, "unpackChannelProp:" + e.getMessage());
                BigDataReporter.reportConnectFailed(DataBusService.getContext(), "p_shelf",
                    "shelf_matter", 600002, DeviceIdInterface.getDeviceInfo(nodeId));
                return;
            }

            MatterConnection connection = matterConnectionMap.get(nodeId);
            // If the node is not in the map, for example after closeConnection removed it, a fresh
            // connection is built from this event's props and channel id.
            if (connection == null) {
                LogUtil.i(TAG, "add connection, nodeId: " + nodeId);
                connection = new MatterConnection(nodeId, sessionName, sessionProps, channelId);
                matterConnectionMap.put(nodeId, connection);
            }

            connection.setAvailable(true);
            if (connectionListener != null) {
                connectionListener.onConnectionEnabled(connection);
            }

            // The channel listener is called without a null check, so setMatterChannelListener
            // must have run before events arrive.
            mMatterChannelListener.onSessionSuccess(sessionProps, channelId);
        }

        @Override
        public void onDisconnected(String sessionProps, long channelId) {
            if (sessionProps == null || channelId == -1) {
                LogUtil.e(TAG, "onConnected para error");
                return;
            }

            MatterConnection connection = null;
            String nodeId;
            // A disconnect needs only deviceId, unlike connect, which also needs myBusName.
            try {
                final JSONObject updateInfo = new JSONObject(sessionProps);
                nodeId = updateInfo.getString("deviceId");
            } catch (JSONException e) {
                LogUtil.e(TAG, "unpackChannelProp:" + e.getMessage());
                return;
            }

            // The entry is removed before listeners are notified. If the node was already gone,
            // onConnectionDisabled receives null.
            connection = matterConnectionMap.get(nodeId);
            matterConnectionMap.remove(nodeId);
            if (connection != null) {
                connection.setAvailable(false);
            }

            if (connectionListener != null) {
                connectionListener.onConnectionDisabled(connection);
            }

            mMatterChannelListener.onSessionFailed(sessionProps, channelId);
        }
    };
    /**
     * Keyed by node id. It is null until init and replaced by each init call.
     */
    private ConcurrentHashMap<String, MatterConnection> matterConnectionMap;

    /**
     * Double-checked locking on a volatile field ensures that a thread skipping the lock still
     * sees a fully built instance.
     */
    public static MatterConnectionManager getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (MatterConnectionManager.class) {
            if (instance == null) {
                instance = new MatterConnectionManager();
            }
        }
        return instance;
    }

    private void reportConnectFailed(String deviceId, int errorCode) {
        DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(deviceId);
        // No report is sent when the device info lookup returns null, for example for a null node
        // id.
        if (deviceInfo == null) {
            return;
        }
        BigDataReporter.reportConnectFailed(DataBusService.getContext(), "p_shelf",
            "shelf_matter", errorCode, deviceInfo);
    }

    /**
     * closeConnection
     * @param nodeId string
     * @return int
     */
    public synchronized int closeConnection(String nodeId) {
        // Returns -1 when init has not run or the node is unknown. Otherwise it disconnects, marks
        // the connection unavailable, removes it and returns 0.
        if (matterConnectionMap == null) {
            Utils.loge(TAG, "matterConnectionMap is null");
            return -1;
        }

        final MatterConnection connection = matterConnectionMap.get(nodeId);
        if (connection == null) {
            Utils.loge(TAG, "connection has removed!");
            return -1;
        }

        connection.closeConnection();
        connection.setAvailable(false);
        matterConnectionMap.remove(nodeId);
        return 0;
    }

    public void deInit() {
        // Only the listener is cleared, and tracked connections stay in the map.
        connectionListener = null;
    }

    /**
     * getConnectionChannelIdByNodeId
     * @param nodeId string
     * @return long
     */
    public long getConnectionChannelIdByNodeId(String nodeId) {
        // Returns -1 for an uninitialised map or an unknown node, and the stored channel id
        // otherwise.
        if (matterConnectionMap == null) {
            Utils.loge(TAG, "matterConnectionMap is null");
            return -1;
        }

        final MatterConnection connection = matterConnectionMap.get(nodeId);
        if (connection == null) {
            Utils.loge(TAG, "connection has removed!");
            return -1;
        }

        return connection.getChannelId();
    }

    public void init(IConnectionListener listener) {
        connectionListener = listener;
        // Each call starts an empty map and discards any connections tracked before.
        matterConnectionMap = new ConcurrentHashMap<>();
    }

    /**
     * openConnection
     * @param sessionProps string
     * @param channelId long
     */
    public synchronized void openConnection(String sessionProps, long channelId) {
        // Invalid arguments return silently, with no failure report.
        if (sessionProps == null || channelId == -1) {
            LogUtil.e(TAG, "openConnection fail to check para");
            return;
        }

        // If parsing fails before deviceId is read, nodeId stays null and the failure report is
        // skipped.
        String nodeId = null;
        String sessionName = "";
        try {
            final JSONObject updateInfo = new JSONObject(sessionProps);
            nodeId = updateInfo.getString("deviceId");
            sessionName = updateInfo.getString("myBusName");
        } catch (JSONException e) {
            LogUtil.e(TAG, "unpackChannelProp:" + e.getMessage());
            reportConnectFailed(nodeId, 600002);
            return;
        }

        // A second open for the same node reports code 600014 and leaves the existing connection
        // untouched.
        if (matterConnectionMap.containsKey(nodeId)) {
            LogUtil.i(TAG, "connection created already");
            reportConnectFailed(nodeId, 600014);
            return;
        }

        MatterConnection connection = new MatterConnection(nodeId,
            sessionName, sessionProps, channelId);
        // The connection stays unavailable until the device's onConnected callback marks it
        // available.
        connection.setAvailable(false);
        matterConnectionMap.put(nodeId, connection);
        connection.openConnection(listener);
    }

    public void removeMatterChannelListener() {
        mMatterChannelListener = null;
    }

    /**
     * sendMessage
     * @param nodeId string
     * @param message byte[]
     * @param token long
     * @return int
     */
    public synchronized int sendMessage(String nodeId, byte[] message, long token) {
        // Returns -1 for an empty node id, an unknown node or a not-yet-connected node. A return
        // of 0 only means postBytes was called: for example, a null message still returns 0,
        // because postBytes only logs it when there is no send listener.
        if (TextUtils.isEmpty(nodeId)) {
            LogUtil.e(TAG, "sendMessage nodeId null");
            return -1;
        }

        final MatterConnection connection = matterConnectionMap.get(nodeId);
        if (connection == null) {
            LogUtil.e(TAG, "sendMessage connection is null");
            return -1;
        }
        if (!connection.isAvailable()) {
            LogUtil.e(TAG, "sendMessage connection unavailable, nodeId: " + nodeId);
            return -1;
        }

        LogUtil.i(TAG, "sendMessage");
        connection.postBytes(0, 0, 0, message, null);
        return 0;
    }

    public void setMatterChannelListener(
        MatterChannelManager.MatterChannelListener matterChannelListener) {
        mMatterChannelListener = matterChannelListener;
    }

    /**
     * The callbacks each MatterConnection uses to report its session props and channel id back to
     * the manager.
     */
    public interface Listener {
        /**
         * onConnected
         * @param sessionProps string
         * @param channelId long
         */
        void onConnected(String sessionProps, long channelId);

        /**
         * onDisconnected
         * @param sessionProps string
         * @param channelId long
         */
        void onDisconnected(String sessionProps, long channelId);
    }
}
