/*
 * Keeps one shared cloud message link and a set of per-peer connections keyed by peer cloud device
 * id. The first openConnection creates the link, binds it on a background thread and waits up to
 * 2000 ms for the "/down" topic subscription before registering the peer; later opens only raise
 * that peer's use count. Incoming messages are split into a fixed-length sender id and the data
 * after a marker, then queued on the sender's connection, which is created and announced if
 * missing. closeConnection tears a connection down only when its use count reaches zero, and
 * sendMessage tags each payload with a running sequence number. init builds the maps and must be
 * called before any open, send or receive.
 */
package com.hihonor.hwddmp.connection.mqtt.thirddev;

import android.content.Context;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.hihonor.hwddmp.cloudlink.ActionCallback;
import com.hihonor.hwddmp.cloudlink.CloudLink;
import com.hihonor.hwddmp.cloudlink.CloudLinkCallback;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.ddmpdfx.EventType;
import com.hihonor.hwddmp.ddmpdfx.FaultReporter;
import com.hihonor.hwddmp.ddmpdfx.FaultType;
import com.hihonor.hwddmp.report.SendMsgDataReport;
import com.hihonor.hwddmp.servicebus.DataBusService;
import com.hihonor.hwddmp.servicebus.proxychannel.ProxyMessage;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ThirdDevManager {
    /**
     * The subscribed topic is this prefix, then the local cloud id, then "/down".
     */
    private static final String topic = "/magiclink/thirddev/channel/";
    private static final String TAG = "ThirdDevManager";
    private static final String moduleName = "com.hihonor.nearby.thirddev";
    /**
     * Byte length of the sender's cloud device id at the start of every incoming payload;
     * parseData copies exactly this many bytes.
     */
    private static final int CLODUD_DEVID_LEN = 44;
    private static final int CLODUD_DEVID_LEN_EX = 45;
    /**
     * The sequence starts at 1 and getSeq returns the value before adding this step, so the first
     * send uses 1 and the second uses 2.
     */
    private static final int SEQUENCE_STEP = 1;
    /**
     * Milliseconds the bind task waits for subscribeComplete; on timeout it still registers the
     * connection.
     */
    private static final int OPEN_CONNECTION_TIMEOUT = 2000;
    /**
     * Codes passed to onOpenFailed: -3 when the service disconnects and -4 when the subscription
     * fails.
     */
    private static final int CONNECTIONLOST = -1;
    private static final int ISNOTCONNECTED = -2;
    private static final int BINDCLOUDLINKFAIL = -3;
    private static final int SUBSCRIBEFAIL = -4;
    /**
     * volatile so the unlocked read in getInstance sees a fully built instance.
     */
    private static volatile ThirdDevManager instance = null;
    private IConnectionListener listener;
    private ConcurrentHashMap<String, ThirdDevConnection> connectionList;
    /**
     * Shares keys with connectionInfoList; notifyConnectionFail pairs the two maps by key.
     */
    private ConcurrentHashMap<String, IConnectionClientListener> clientListenerList;
    private ConcurrentHashMap<String,ConnectionInfo> connectionInfoList;
    /**
     * Use count per peer, kept in step with connectionList by openThirdDevConnection,
     * closeConnection and messageArrived.
     */
    private ConcurrentHashMap<String,Integer> connectionNumList;
    private CloudLink cloudLinkConnection = null;
    /**
     * parseData writes this for each incoming message, and messageArrived reads it right after to
     * pick the connection.
     */
    private String recPeerCloudDevId = null;
    private String localCloudDevId = null;
    /**
     * Created in openConnection before binding, and opened by SubscribeListener on success or on
     * failure, so the bind task stops waiting.
     */
    private ConditionVariable subscribeComplete;
    private AtomicInteger sequence = new AtomicInteger(SEQUENCE_STEP);
    /**
     * Shared by every send; only the three-argument onResult acts on a result.
     */
    private ISendListener sendListener = new ISendListener() {
        @Override
        public void onResult(long seq, int res) {

        }

        @Override
        public void onResult(long msgId, int errorId, long channelId) {
            // A zero result is recorded with the send report, and any other result is only logged.
            if (errorId == 0) {
                SendMsgDataReport.getInstance().reportSendMsgData(channelId, msgId, errorId,
                    134217728);
            } else {
                LogUtil.e(TAG, "onResult: result = " + errorId + ", seq = " + msgId
                        + ",channelId:" + channelId);
            }
        }
    };
    /**
     * Double-checked locking: a fast path without the lock, then a second null check inside it so
     * only one instance is built.
     */
    public static ThirdDevManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ThirdDevManager.class) {
            if (instance == null) {
                instance = new ThirdDevManager();
            }
        }
        return instance;
    }
    private int getSeq(){
        return sequence.getAndAdd(SEQUENCE_STEP);
    }

    /**
     * Reports the code to each client listener that has a ConnectionInfo under the same key;
     * entries missing either side are logged and skipped.
     */
    private void notifyConnectionFail(int code) {
        if (null == clientListenerList) {
            LogUtil.e(TAG, "clientListenerList is null");
            return;
        }
        for (String key : clientListenerList.keySet()) {
            IConnectionClientListener clientListener = clientListenerList.get(key);
            ConnectionInfo info = connectionInfoList.get(key);
            if (null != clientListener && null != info) {
                clientListener.onOpenFailed(info, code);
            } else {
                LogUtil.e(TAG, "notifyConnectionFail clientListener:" + clientListener + " " +
                        "connectionInfo:"+info);
            }
        }
    }
    /**
     * Tells the listener that every tracked connection is disabled, without removing the
     * connections from the map.
     */
    private void notifyConnectionLost() {
        if (null != connectionList && null != listener) {
            for (ThirdDevConnection thirdDevConn : connectionList.values()) {
                listener.onConnectionDisabled(thirdDevConn);
            }
        } else {
            LogUtil.e(TAG, "connectionList or listener is null");
        }
    }

    /**
     * Both outcomes open subscribeComplete so OpenConnectionTask wakes early; a failure also
     * reports -4 to the clients.
     */
    private class SubscribeListener extends ActionCallback.Stub {
        @Override
        public void onActionSuccess() {
            subscribeComplete.open();
            LogUtil.d(TAG, "subscribe success");
        }

        @Override
        public void onActionFailure(String msg, int errCode) {
            subscribeComplete.open();
            notifyConnectionFail(SUBSCRIBEFAIL);
            LogUtil.e(TAG, "subscribe fail:"+msg + "(" + errCode + ")");
        }
    }
    private class ClientConnectionLisener extends CloudLinkCallback.Stub {
        @Override
        public void messageArrived(String topic, byte[] payload) {
            LogUtil.d(TAG, "receive data from mqtt");
            if (null == payload || null == topic) {
                LogUtil.e(TAG, "receive invaild data");
                return;
            }
            if (null == connectionList) {
                LogUtil.e(TAG, "there is no connection");
                return;
            }
            ThirdDevConnection thirdDevConnection = null;
            // parseData also sets recPeerCloudDevId, so it must run before the lookup below.
            byte[] coapPayload = parseData(payload);
            // A payload shorter than 44 id bytes plus the 9 marker bytes, which is 53 bytes in
            // all, is dropped.
            if (null == coapPayload) {
                LogUtil.e(TAG, "receive data too short, len:" + payload.length);
                return;
            }
            if (connectionList.containsKey(recPeerCloudDevId)) {
                thirdDevConnection = connectionList.get(recPeerCloudDevId);
                if (null != thirdDevConnection) {
                    thirdDevConnection.putDataToQueue(coapPayload);
                } else {
                    LogUtil.e(TAG, "get connection fail when reveice coap data, peerDevId:"
                        + recPeerCloudDevId);
                }
            } else {
                // An unknown sender gets a new connection with use count 1 and no session name. It
                // is announced through onConnectionEnabled before its first data is queued.
                LogUtil.d(TAG, "there is no connection when receive data, create new connection");
                IConnectionListener connListener = listener;
                thirdDevConnection = new ThirdDevConnection(connListener);
                thirdDevConnection.init();
                thirdDevConnection.setThirdDevConnection(cloudLinkConnection);
                thirdDevConnection.setPeerCloudDevId(recPeerCloudDevId);
                thirdDevConnection.setAvailable(true);
                connectionList.put(recPeerCloudDevId,thirdDevConnection);
                connectionNumList.put(recPeerCloudDevId, 1);
                if (connListener != null) {
                    connListener.onConnectionEnabled(thirdDevConnection);
                }
                thirdDevConnection.putDataToQueue(coapPayload);
            }
        }

        @Override
        public void onServiceConnected() {
            // onServiceConnected and connectComplete both subscribe, so the topic is subscribed
            // again after each reconnect.
            localCloudDevId = cloudLinkConnection.getLocalDevId();
            // Returning here leaves subscribeComplete closed, so the bind task waits out the full
            // timeout.
            if (TextUtils.isEmpty(localCloudDevId)) {
                LogUtil.e(TAG, "can not get local cloud id when bind service");
                return;
            }
            String mqttTopic = topic + localCloudDevId + "/down";
            SubscribeListener listener = new SubscribeListener();
            cloudLinkConnection.subscribe(mqttTopic, 0, listener);
            LogUtil.i(TAG, "bind cloudlink service success, subscribe topic:" + mqttTopic);
        }

        @Override
        public void onServiceDisconnected() {
            LogUtil.e(TAG, "bind cloudlink service fail");
            notifyConnectionFail(BINDCLOUDLINKFAIL);
        }

        /**
         * Only logged; connections and use counts stay as they are.
         */
        @Override
        public void connectionLost(String msg, int code) {
            LogUtil.e(TAG, "connectionLost:" + msg + "(" + code + ")");
        }

        @Override
        public void connectComplete(boolean reconnect) {
            localCloudDevId = cloudLinkConnection.getLocalDevId();
            if (TextUtils.isEmpty(localCloudDevId)) {
                LogUtil.e(TAG, "get local cloud id fail when connect complete");
                return;
            }
            String mqttTopic = topic + localCloudDevId + "/down";
            SubscribeListener listener = new SubscribeListener();
            cloudLinkConnection.subscribe(mqttTopic, 0, listener);
            LogUtil.i(TAG, "connect connectComplete, subscribe topic:" + mqttTopic);

        }
    }
    /**
     * Runs under the instance lock, shared with openConnection, closeConnection and sendMessage. A
     * null id reports a fault and registers nothing. A known id only raises its count: two opens
     * for the same peer give a count of 2.
     */
    private synchronized void openThirdDevConnection(String peerCloudDevId,String sessionName){
        if (null == peerCloudDevId) {
            LogUtil.e(TAG, "cloud dev id is null");
            Context context = DataBusService.getContext();
            if (context != null) {
                FaultReporter.reportFault(context, EventType.MAGICLINK_SVC, FaultType
                        .MQTT_GET_CLOUDID_FAIL, "open coap fail", TAG, "openConnection");
            }
            return ;
        }
        if (connectionList.containsKey(peerCloudDevId)) {
            Integer connNum = connectionNumList.get(peerCloudDevId);
            // If a connection exists but has no count, the count is left unchanged.
            if (connNum == null) {
                LogUtil.e(TAG, "connNum is null");
                return;
            }
            connectionNumList.put(peerCloudDevId, connNum + 1);
            LogUtil.i(TAG, "connection created already");
            return ;
        }
        ThirdDevConnection thirdDevConnection = new ThirdDevConnection(listener);
        thirdDevConnection.init();
        thirdDevConnection.setThirdDevConnection(cloudLinkConnection);
        thirdDevConnection.setPeerCloudDevId(peerCloudDevId);
        thirdDevConnection.setAvailable(true);
        thirdDevConnection.setSessionName(sessionName);
        connectionList.put(peerCloudDevId, thirdDevConnection);
        connectionNumList.put(peerCloudDevId,1);
    }
    /**
     * Runs off the caller's thread, so openConnection returns at once while binding and the
     * subscribe wait take place here.
     */
    private class OpenConnectionTask implements Runnable{
        private String devId;
        private String sessionName;
        OpenConnectionTask(String devId,String sessionName){
            this.devId = devId;
            this.sessionName = sessionName;

        }
        @Override
        public void run() {
            LogUtil.i(TAG,"bind cloud link connection");
            cloudLinkConnection.bindCloudLink();
            // Returns false after 2000 ms if neither subscribe callback opened the condition; the
            // connection is registered in either case.
            boolean isSuc = subscribeComplete.block(OPEN_CONNECTION_TIMEOUT);
            if (!isSuc) {
                LogUtil.e(TAG, "subscribe timeout");
            }
            openThirdDevConnection(devId,sessionName);
        }
    }
    /**
     * cloudLinkConnection is set before the task starts, so later calls go straight to
     * openThirdDevConnection even while the first bind is still pending. subscribeComplete is
     * created only here, once.
     */
    public synchronized void openConnection(String peerCloudDevId,String sessionName){
        if (cloudLinkConnection == null) {
           LogUtil.i(TAG,"create cloud link connection");
           subscribeComplete = new ConditionVariable(false);
           ClientConnectionLisener connection = new ClientConnectionLisener();
           cloudLinkConnection = new CloudLink(DataBusService.getContext(), moduleName, connection);
           new Thread(new OpenConnectionTask(peerCloudDevId,sessionName)).start();
        } else {
            openThirdDevConnection(peerCloudDevId,sessionName);
        }
    }
    /**
     * Returns 0 only when the last user closes and the connection is removed; a missing entry, a
     * still-shared connection or an already removed connection gives -1. With count 2, the first
     * close stores 1 and returns -1, and the second close tears the connection down and returns 0.
     */
    public synchronized int closeConnection(String peerCloudDevId) {
        ThirdDevConnection thirdDevConnection = null;
        if (connectionList == null || connectionNumList == null) {
           Utils.loge(TAG, "connectionList is null");
           return -1;
        }
        if(!connectionNumList.containsKey(peerCloudDevId)) {
            Utils.loge(TAG, "connectionNumList can not find deviceid");
            return -1;
        }

        Integer connNum = connectionNumList.get(peerCloudDevId);
        if (null == connNum) {
            Utils.loge(TAG, "connectionNum is null");
            return -1;
        }

        connNum = connNum - 1;
        if (connNum > 0) {
            connectionNumList.put(peerCloudDevId,connNum);
            Utils.logi(TAG,"there is other module use this connection, num: "+connNum);
            return -1;
        }
        // The count entry is removed before the connection lookup, so it is gone even if the
        // connection turns out to be missing.
        connectionNumList.remove(peerCloudDevId);

        thirdDevConnection = connectionList.get(peerCloudDevId);
        if (null == thirdDevConnection) {
            Utils.loge(TAG, "connection has removed!");
            return -1;
        }
        // The connection is closed and marked unavailable before it leaves the map.
        thirdDevConnection.closeConnection();
        thirdDevConnection.setAvailable(false);
        connectionList.remove(peerCloudDevId);

        return 0;
    }
    /**
     * Returns 0 once the bytes are handed to postBytes; the send result arrives later at
     * sendListener.
     */
    public synchronized int sendMessage(String peerCloudDevId, byte [] payload,long messageId) {
        if (TextUtils.isEmpty(peerCloudDevId)) {
            LogUtil.e(TAG, "sendMessage device id is null");
            return -1;
        }
        ThirdDevConnection thirdDevConnection = connectionList.get(peerCloudDevId);
        if (null == thirdDevConnection) {
            LogUtil.e(TAG, "sendMessage connection is null");
            return -1;
        }
        // The sequence number is independent of messageId; messageId is stored as the channel id
        // after posting.
        long seq = getSeq();
        ProxyMessage msg = new ProxyMessage(messageId, 0, null, payload, seq, 1);
        SendMsgDataReport.getInstance().addSendMsgTask(msg,
            thirdDevConnection.getType(), thirdDevConnection.getSessionName(), true);
        thirdDevConnection.postBytes(0,seq,0,payload,sendListener);
        thirdDevConnection.setChanelId(messageId);

        return 0;
    }
    /**
     * With a 60-byte payload, bytes 0 to 43 become the sender id, bytes 44 to 52 are skipped
     * without being compared to the marker, and the last 7 bytes are returned.
     */
    private byte[] parseData(byte[] payload) {
        // payload layout: peer cloud device id, then the "&thirddev" marker, then the data
        int totalLen = CLODUD_DEVID_LEN + "&thirddev".getBytes().length;
        if (payload.length < totalLen) {
            return null;
        }
        byte[] subId = Arrays.copyOf(payload, CLODUD_DEVID_LEN);
        // Decodes the id bytes with the platform default charset.
        recPeerCloudDevId = new String(subId);
        Utils.logi(TAG, "receive peer cloud id:"
            + CommonUtils.toSecureStringDeviceID(recPeerCloudDevId) + " raw len:" + payload.length);

        return Arrays.copyOfRange(payload, totalLen, payload.length);

    }
    /**
     * Replaces every map, dropping any connections and counts held before.
     */
    public void init(IConnectionListener connectionListener){
        listener = connectionListener;
        connectionList = new ConcurrentHashMap<String, ThirdDevConnection>();
        clientListenerList = new ConcurrentHashMap<String,IConnectionClientListener>();
        connectionInfoList = new ConcurrentHashMap<String,ConnectionInfo>();
        connectionNumList = new ConcurrentHashMap<String,Integer>();
    }
    /**
     * Only clears the listener; the maps keep their connections, and later listener notifications
     * are skipped where the code checks for null.
     */
    public void deInit(){
        listener = null;
    }

    /**
     * Removes the connection only when a listener is set, and leaves its use count in place; a
     * later open for that id builds a fresh connection with count 1.
     */
    public void connectionDisconected(String peerCloudDevId) {
        if (connectionList.containsKey(peerCloudDevId) && listener != null) {
            listener.onConnectionDisabled(connectionList.get(peerCloudDevId));
            connectionList.remove(peerCloudDevId);
        } else {
            Utils.loge(TAG, "call connection disconnected fail, lisener:" + listener);
        }
    }

}
