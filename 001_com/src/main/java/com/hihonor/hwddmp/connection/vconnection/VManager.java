/*
 * Singleton that keeps one VConnection per peer device id and passes connect and disconnect events
 * to an IConnectionListener and a VChannelListener. init must run first because it creates the map
 * that the other methods and the callbacks use. openConnection reads deviceId and myBusName from
 * the sessionInfo JSON, stores an unavailable VConnection and starts it with the inner Listener.
 * That listener marks the connection available on connect, or removes and disables it on
 * disconnect, and then notifies both listeners. sendMessage posts bytes only to a connection that
 * exists and is available.
 */
package com.hihonor.hwddmp.connection.vconnection;

import android.text.TextUtils;

import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.servicebus.vchannel.VChannelListener;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

public class VManager {
    private static final String TAG = "VManager";
    /**
     * volatile lets getInstance read the field without a lock on its fast path.
     */
    private static volatile VManager instance = null;
    /**
     * Set by setVChannelListener and cleared by removeVChannelListener. The inner callbacks call
     * it without a null check.
     */
    VChannelListener vChannelListener;
    /**
     * Keyed by deviceId and created by init. Only closeConnection checks for null before init.
     */
    private ConcurrentHashMap<String, VConnection> vConnectionMap;
    private IConnectionListener connectionListener;
    private final Listener listener = new Listener() {
        @Override
        public void onConnected(String sessionInfo, long channelId) {
            if (sessionInfo == null || channelId == -1) {
                LogUtil.e(TAG, "onConnected para error");
                return;
            }
            LogUtil.e(TAG, "onConnected");
            String nodeId;
            String name;
            try {
                JSONObject jsonObject = new JSONObject(sessionInfo);
                nodeId = jsonObject.getString("deviceId");
                name = jsonObject.getString("myBusName");
            } catch (JSONException e) {
                LogUtil.e(TAG, ExceptionFormatter.appendMessage(e, new StringBuilder("unpackChannelProp:")));
                return;
            }
            VConnection connection = vConnectionMap.get(nodeId);
            if (connection == null) {
                LogUtil.i(TAG, new String[]{TextBuilders.concatString("add connection, nodeId: ", nodeId)});
                connection = new VConnection(nodeId, name, sessionInfo, channelId);
                vConnectionMap.put(nodeId, connection);
            }
            connection.setAvailable(true);
            if (connectionListener != null) {
                connectionListener.onConnectionEnabled(connection);
            }
            vChannelListener.OnSessionSuccess(sessionInfo, channelId);
        }

        @Override
        public void onDisconnected(String sessionInfo, long channelId){
            if (sessionInfo == null || channelId == -1) {
                LogUtil.e(TAG, "onConnected para error");
                return;
            }
            String nodeId;
            try {
                JSONObject jsonObject = new JSONObject(sessionInfo);
                nodeId = jsonObject.getString("deviceId");
            } catch (JSONException e) {
                LogUtil.e(TAG, ExceptionFormatter.appendMessage(e, new StringBuilder().append("unpackChannelProp:")));
                return;
            }
            IConnection connection = vConnectionMap.get(nodeId);
            vConnectionMap.remove(nodeId);
            if (connection != null) {
                ((VConnection) connection).setAvailable(false);
            }

            if (connectionListener != null) {
                connectionListener.onConnectionDisabled(connection);
            }
            vChannelListener.OnSessionFailed(sessionInfo, channelId);
        }
    };

    public static VManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (VManager.class) {
            // The second check inside the lock stops two threads that both saw null from creating
            // two instances.
            if (instance == null)
                instance = new VManager();
        }
        return instance;
    }

    /**
     * Returns -1 if init has not run or nodeId has no entry, and 0 after disconnecting, marking
     * unavailable and removing the entry.
     */
    public synchronized int closeConnection(String nodeId) {
        if (vConnectionMap == null) {
            Utils.loge(TAG, "vConnectionMap is null");
            return -1;
        }
        IConnection connection = vConnectionMap.get(nodeId);
        if (connection == null) {
            Utils.loge(TAG, "connection has removed!");
            return -1;
        }
        ((VConnection) connection).closeConnection();
        ((VConnection) connection).setAvailable(false);
        vConnectionMap.remove(nodeId);
        return 0;
    }

    /**
     * Clears only the connection listener; the map and the channel listener stay as they are.
     */
    public void deInit() {
        connectionListener = null;
    }

    public void init(IConnectionListener listener) {
        connectionListener = listener;
        // Replaces the map, so any existing entries are dropped without being closed.
        vConnectionMap = new ConcurrentHashMap<>();
    }

    /**
     * Does nothing if deviceId already has an entry, even when channelId differs. The entry is
     * stored before openConnection so the connect callback finds it.
     */
    public synchronized void openConnection(String sessionInfo, long channelId) {
        if (sessionInfo == null || channelId == -1) {
            LogUtil.e(TAG, "openConnection fail to check para");
            return;
        }
        String nodeId;
        String name;
        try {
            JSONObject jsonObject = new JSONObject(sessionInfo);
            nodeId = jsonObject.getString("deviceId");
            name = jsonObject.getString("myBusName");
        } catch (JSONException e) {
            LogUtil.e(TAG, "unpackChannelProp:" + e.getMessage());
            return;
        }
        if (vConnectionMap.containsKey(nodeId)) {
            LogUtil.i(TAG, new String[]{"connection created already"});
            return;
        }
        VConnection vConnection = new VConnection(nodeId, name, sessionInfo, channelId);
        // Starts unavailable, so sendMessage refuses it until onConnected sets it true.
        vConnection.setAvailable(false);
        vConnectionMap.put(nodeId, vConnection);
        vConnection.openConnection(listener);
    }

    public void removeVChannelListener() {
        vChannelListener = null;
    }

    /**
     * Returns -1 for an empty nodeId, a missing entry or an unavailable connection. A return of 0
     * means only that the bytes were handed to postBytes; null data also returns 0, because
     * postBytes then only logs.
     */
    public synchronized int sendMessage(String nodeId, byte[] data,long channelId) {
        if (TextUtils.isEmpty(nodeId)) {
            LogUtil.e(TAG, "sendMessage nodeId null");
            return -1;
        }
        VConnection connection = vConnectionMap.get(nodeId);
        if (connection == null) {
            LogUtil.e(TAG, "sendMessage connection is null");
            return -1;
        }
        if (!connection.isAvailable()) {
            LogUtil.e(TAG, "sendMessage connection unavailable, nodeId: " + nodeId);
            return -1;
        }
        LogUtil.e(TAG, "sendMessage " + Arrays.toString(data));
        // No send listener is given, so the caller gets no per-message result.
        connection.postBytes(0, 0, 0, data, null);
        return 0;
    }

    public void setVChannelListener(VChannelListener vChannelListener) {
        this.vChannelListener = vChannelListener;
    }

    /**
     * Implemented by VManager's inner listener and called by VConnection with the sessionInfo and
     * channelId it was built with.
     */
    public static interface Listener {
        public void onConnected(String sessionInfo,long channelId);

        public void onDisconnected(String sessionInfo, long channelId);
    }
}
