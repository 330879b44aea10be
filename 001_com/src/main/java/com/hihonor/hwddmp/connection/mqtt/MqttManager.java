/*
 * Maps each peer cloud device id to an MqttConnection, all over one lazily bound CloudLink.
 * openConnection binds the link on first need and creates or reuses the peer's connection. Once
 * the link service connects, LinkCallback subscribes to this device's topic. onMessage splits each
 * arriving payload and queues it on the sender's connection, creating the connection and telling
 * the listener when it is new. Caller threads and link callbacks share connectionList, cloudLink
 * and listener.
 */
package com.hihonor.hwddmp.connection.mqtt;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.cloudlink.ActionCallback;
import com.hihonor.hwddmp.cloudlink.CloudLink;
import com.hihonor.hwddmp.cloudlink.CloudLinkCallback;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.util.DataHeader;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.servicebus.DataBusService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connections to cloud devices over the cloud MQTT link, one {@link MqttConnection} per peer
 * cloud device id. Messages to this device arrive on its own topic; each carries the sender's
 * cloud id (48 bytes), the 24-byte data header and the data, and goes to the sender's connection,
 * which is created when a peer speaks first.
 */
public class MqttManager {
    private static final String TAG = "MqttManager";

    private static final String MODULE_NAME = "com.hihonor.hwddmp.connection.mqtt";

    private static final String TOPIC = "/magiclink/dev/channel/";

    private static final int CLOUD_DEVID_LEN = 48;

    private static final int ERROR_NO_CLOUD_LINK = -1;

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile MqttManager instance;

    private final ConcurrentHashMap<String, MqttConnection> connectionList = new ConcurrentHashMap<>();

    private volatile IConnectionListener listener;

    /**
     * Created by getCloudLink and cleared by deInit, and written only under this object's lock.
     */
    private CloudLink cloudLink;

    private MqttManager() {
    }

    public static MqttManager getInstance() {
        if (instance == null) {
            synchronized (MqttManager.class) {
                if (instance == null) {
                    instance = new MqttManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only sets the listener. Connections capture the listener value when they are created, so
     * connections made before this call keep the value set then.
     */
    public void init(IConnectionListener connectionListener) {
        listener = connectionListener;
    }

    /**
     * Order matters. Each connection is disconnected while the listener is still set, so
     * onConnectionDisabled arrives for every peer. Only then is the link unbound and the listener
     * cleared. The ConcurrentHashMap key view tolerates the removals made during the loop.
     */
    public synchronized void deInit() {
        for (String peer : connectionList.keySet()) {
            connectionDisconected(peer);
        }
        if (cloudLink != null) {
            cloudLink.unbindCloudLink();
            cloudLink = null;
        }
        listener = null;
    }

    /**
     * Returns null when there is no context. bindCloudLink runs once, at creation, and the topic
     * subscription follows later in the service-connected callback.
     */
    private synchronized CloudLink getCloudLink() {
        if (cloudLink == null) {
            Context context = DataBusService.getContext();
            if (context == null) {
                return null;
            }
            cloudLink = new CloudLink(context, MODULE_NAME, new LinkCallback());
            cloudLink.bindCloudLink();
        }
        return cloudLink;
    }

    /**
     * Called only with this object's lock held, from openConnection or onMessage, so two threads
     * cannot create two connections for one peer.
     */
    private MqttConnection createConnection(String peerCloudDevId, CloudLink link) {
        MqttConnection connection = new MqttConnection(listener);
        connection.init();
        connection.setMqttConnection(link);
        connection.setPeerCloudDevId(peerCloudDevId);
        connection.setAvailable(true);
        connectionList.put(peerCloudDevId, connection);
        return connection;
    }

    public synchronized void openConnection(ConnectionInfo info) {
        IConnectionClientListener clientListener = info.getClientListener();
        String peer = info.getPeerCloudDevId();
        // An empty peer id fails without binding the link at all.
        CloudLink link = TextUtils.isEmpty(peer) ? null : getCloudLink();
        if (link == null) {
            Utils.loge(TAG, "openConnection: no peer cloud id or no cloud link.");
            if (clientListener != null) {
                clientListener.onOpenFailed(info, ERROR_NO_CLOUD_LINK);
            }
            return;
        }
        MqttConnection connection = connectionList.get(peer);
        if (connection == null) {
            connection = createConnection(peer, link);
        }
        // The auth flag is reset on every open, including on a reused connection. It is true only
        // when the type equals 134217728.
        connection.setAuthConn(info.getAuthConnType() == 134217728);
        if (clientListener != null) {
            // Only the caller's client listener hears about this open. The shared listener is told
            // only of connections created by incoming messages.
            clientListener.onConnectionEnabled(connection);
        }
    }

    public void closeConnection(IConnection connection) {
        if (connection == null) {
            return;
        }
        for (String peer : connectionList.keySet()) {
            if (connectionList.get(peer) == connection) {
                connectionDisconected(peer);
                return;
            }
        }
    }

    /**
     * The cloud device is gone: its connection closes and the listener is told.
     */
    public void connectionDisconected(String peerCloudDevId) {
        if (peerCloudDevId == null) {
            return;
        }
        // Removing first means a later message from this peer creates a fresh connection instead
        // of reaching the closed one.
        MqttConnection connection = connectionList.remove(peerCloudDevId);
        if (connection == null) {
            Utils.loge(TAG, "connectionDisconected: no connection.");
            return;
        }
        connection.setAvailable(false);
        connection.closeConnection();
        // Read once into a local, so a concurrent deInit cannot null the listener between the
        // check and the call.
        IConnectionListener l = listener;
        if (l != null) {
            l.onConnectionDisabled(connection);
        }
    }

    private void onMessage(byte[] payload) {
        // Needs at least 72 bytes: 48 for the sender id plus the 24-byte header.
        if (payload == null || payload.length < CLOUD_DEVID_LEN + DataHeader.HEADER_LEN) {
            Utils.loge(TAG, "onMessage: payload too short.");
            return;
        }
        // trim strips characters up to space, zero bytes included. A 20-byte id padded with 28
        // zero bytes therefore gives a 20-character key.
        String peer = new String(Arrays.copyOf(payload, CLOUD_DEVID_LEN), StandardCharsets.UTF_8).trim();
        DataHeader header = new DataHeader(
            Arrays.copyOfRange(payload, CLOUD_DEVID_LEN, CLOUD_DEVID_LEN + DataHeader.HEADER_LEN));
        if (!header.isValid) {
            Utils.loge(TAG, "onMessage: invalid header.");
            return;
        }
        MqttConnection connection;
        boolean isNew = false;
        synchronized (this) {
            connection = connectionList.get(peer);
            // Once deInit has cleared the link, no connection is created and the message is
            // dropped.
            if (connection == null && cloudLink != null) {
                connection = createConnection(peer, cloudLink);
                isNew = true;
            }
        }
        if (connection == null) {
            return;
        }
        IConnectionListener l = listener;
        if (isNew && l != null) {
            l.onConnectionEnabled(connection);
        }
        MqttConnection.RecItem item = connection.new RecItem();
        item.module = header.module;
        item.seqNum = header.seqNum;
        // The body is everything after byte 72. The header's dataLen is not used to cut it.
        item.data = Arrays.copyOfRange(payload, CLOUD_DEVID_LEN + DataHeader.HEADER_LEN, payload.length);
        connection.putDataToQueue(item);
    }

    private void subscribe() {
        CloudLink link = cloudLink;
        if (link == null || TextUtils.isEmpty(link.getLocalDevId())) {
            Utils.loge(TAG, "subscribe: no local cloud id.");
            return;
        }
        // The topic is the fixed prefix plus the local cloud id, so only messages sent to this
        // device arrive.
        link.subscribe(TOPIC + link.getLocalDevId(), 0, new ActionCallback.Stub() {
            @Override
            public void onActionSuccess() {
                Utils.logi(TAG, "subscribe: success.");
            }

            @Override
            public void onActionFailure(String msg, int errorCode) {
                Utils.loge(TAG, "subscribe: failed, " + errorCode);
            }
        });
    }

    private class LinkCallback extends CloudLinkCallback.Stub {
        @Override
        public void messageArrived(String topic, byte[] payload) {
            onMessage(payload);
        }

        /**
         * Subscribing here and in connectComplete renews the subscription after the service binds
         * and after each connect or reconnect.
         */
        @Override
        public void onServiceConnected() {
            subscribe();
        }

        @Override
        public void onServiceDisconnected() {
            Utils.loge(TAG, "cloud link service disconnected.");
        }

        @Override
        public void connectionLost(String msg, int code) {
            Utils.loge(TAG, "connectionLost: " + code);
        }

        @Override
        public void connectComplete(boolean reconnect) {
            subscribe();
        }
    }
}
