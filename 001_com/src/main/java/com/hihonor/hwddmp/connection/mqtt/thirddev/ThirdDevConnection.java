/*
 * Connects one cloud-link peer to the connection interface by keeping a bounded queue for outgoing
 * data and another for incoming data, each drained by its own single-thread executor. postBytes
 * checks its input, puts a fixed marker in front of the payload and appends it to the send queue.
 * SendTask takes items in order and publishes each to a per-peer topic, and PublishListener
 * reports each result to the caller's send listener. Incoming bytes arrive through putDataToQueue,
 * and ReceiveTask hands them to the channel listener registered for the current session name.
 * closeConnection appends a close marker; when SendTask reaches it, the state machine moves from
 * openState to closeState, which shuts down both executors and quits.
 */
package com.hihonor.hwddmp.connection.mqtt.thirddev;

import android.os.Message;
import android.os.RemoteException;

import com.hihonor.hwddmp.cloudlink.ActionCallback;
import com.hihonor.hwddmp.cloudlink.CloudLink;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.connection.util.State;
import com.hihonor.hwddmp.connection.util.StateMachine;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.servicebus.ChannelListenerManager;
import com.hihonor.hwddmp.servicebus.IChannelListener;
import com.hihonor.hwddmp.servicebus.thirddevchannel.ThirdDevChannelManager;
import com.hihonor.hwddmp.utils.LogUtil;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ThirdDevConnection implements IConnection {
    private static final String TAG = "ThirdDevConnection";

    /**
     * Marker that packSendMessage puts in front of every outgoing payload; its bytes come from the
     * platform default charset.
     */
    private static final String msgId = "&thirddev";

    private static final int CMD_CLOSED = 1;
    /**
     * Topic prefix; SendTask appends the peer id and "/up", so peer "abc" publishes to
     * "/magiclink/thirddev/channel/abc/up".
     */
    private static final String topic = "/magiclink/thirddev/channel/";

    /**
     * Capacity of both deques; once 50 items are waiting, addLast throws IllegalStateException,
     * which every caller catches.
     */
    private static final int MAX_RECEIVE_ITEM_NUM = 50;


    /**
     * Peer id used to build the publish topic and released from ThirdDevChannelManager in
     * closeConnection.
     */
    private String peerCloudDevId = null;

    /**
     * postBytes refuses every send while this is null; SendTask reads it again for each item.
     */
    private CloudLink thirdDevConnection = null;

    /**
     * Passed to the channel listener with every delivered message and to send listeners with most
     * results.
     */
    private long channelId = 0;

    /**
     * Key used to look up the IChannelListener each time a message is delivered.
     */
    private String sessionName = null;

    /**
     * send executor instance
     */
    private ExecutorService sendExecutor = Executors.newSingleThreadExecutor();

    /**
     *  receive executor instance
     */
    private ExecutorService receiveExecutor = Executors.newSingleThreadExecutor();

    /**
     * send data queue
     */
    private LinkedBlockingDeque<sendItem> dataQueue = new LinkedBlockingDeque<>(MAX_RECEIVE_ITEM_NUM);

    /**
     * Incoming payloads from putDataToQueue, consumed by ReceiveTask in arrival order.
     */
    private LinkedBlockingDeque<byte[]> receiveDeque = new LinkedBlockingDeque<>(MAX_RECEIVE_ITEM_NUM);

    /**
     * Per-connection counter that starts at 0 and is handed out by getSeqNum.
     */
    private AtomicLong localSeqNum = new AtomicLong(0);

    private AtomicLong globalSeqNum = new AtomicLong(0);

    private AtomicInteger referenceNum = new AtomicInteger(0);

    /**
     * Availability flag, set only from outside through setAvailable.
     */
    private AtomicBoolean isAvailable = new AtomicBoolean(false);

    private long seqNumBase = Long.valueOf(new SecureRandom().nextInt());

    /**
     * Starts in openState; a CMD_CLOSED message moves it to closeState.
     */
    private StateMachine stateMachine = new StateMachine("MqttConnection");

    private State openState = new openState();

    private State closeState = new closeState();

    /**
     * One send-queue entry, which is either a close marker (closeConnection true, other fields
     * unused) or a payload with its sequence number and listener.
     */
    private class sendItem {
        boolean closeConnection;
        long completePkgSeq;
        ISendListener mSendListener;
        byte[] data;
    }

    public ThirdDevConnection(IConnectionListener listener){
        stateMachine.addState(openState, closeState);
        stateMachine.setInitState(openState);
    }


    /**
     * Starts both workers. Because each executor has one thread, sends are published and
     * deliveries are made strictly in queue order. Without this call, queued items are never
     * processed.
     */
    public void init() {
        sendExecutor.execute(new SendTask());
        receiveExecutor.execute(new ReceiveTask());
    }

    private class SendTask implements Runnable {

        @Override
        public void run() {
            Utils.logi(TAG, "SendTask: begin.");
            while (true) {
                sendItem item = new sendItem();
                try {
                    // Blocks until an item arrives and takes the oldest one first.
                    item = dataQueue.takeFirst();
                    // A close marker passes CMD_CLOSED to the state machine and ends this loop, so
                    // items queued after the marker are never published.
                    if (true == item.closeConnection) {
                        stateMachine.sendMessage(CMD_CLOSED);
                        break;
                    }

                    long completePkgSeq = item.completePkgSeq;
                    ISendListener mSendListener = item.mSendListener;
                    byte[] data = item.data;
                    // Copies the field into a local so that the null check and the publish use the
                    // same link, even if setThirdDevConnection changes it meanwhile.
                    CloudLink connection = thirdDevConnection;

                    // The link can be cleared after postBytes accepted the item; the caller then
                    // gets an error code without a channel id.
                    if (connection == null) {
                        Utils.loge(TAG, "mqttConnection is null");
                        if (mSendListener != null) {
                            mSendListener.onResult(completePkgSeq,
                                    ISendListener.SendMsgErrorCode.MSG_SEND_MQTT_NULL_ERROR.getErrorCode());
                        }
                        continue;
                    }
                    // A new listener for each item, so each publish result goes back to its own
                    // sequence number and caller.
                    PublishListener listener = new PublishListener();
                    String topicName = topic + peerCloudDevId + "/up";
                    listener.setCompletePkgSeq(completePkgSeq);
                    listener.setSendListener(mSendListener);
                    Utils.loge(TAG, "send topicName: "
                            + DeviceInfoUtils.toFrontHalfStrForPrint(topicName));
                    connection.publish(topicName, data,
                            0, listener);
                    Utils.logi(TAG, "SendTask: after write."
                            + data.length + " isServer:"
                            + isServer());
                } catch (InterruptedException e) {
                    Utils.loge(TAG, "get send queue: Exception: " + e.getMessage());
                }
            }
        }
    }

    private class ReceiveTask implements Runnable {

        @Override
        public void run() {
            Utils.logi(TAG, "ReceiveTask: begin.");
            byte[] data;
            while (true) {
                try {
                    // Delivers with the session name read at this moment, not the one in effect
                    // when the bytes arrived.
                    data = receiveDeque.takeFirst();
                    onDataReceived(sessionName, data);
                } catch (InterruptedException e) {
                    Utils.loge(TAG, "get receive queue: Exception: " + e.getMessage());
                    break;
                }
            }
        }
    }

    /**
     * The close marker goes at the tail, so items queued before it are still published first. If
     * the queue is full, addLast throws and the close request is only logged. The channel IDs
     * opened to the peer are freed here.
     */
    public void closeConnection(){
        ThirdDevChannelManager.getInstance().releaseDeviceIds(peerCloudDevId);
        sendItem item = new sendItem();
        item.closeConnection = true;
        try {
            dataQueue.addLast(item);
        } catch (IllegalStateException e) {
            Utils.loge(TAG, "closeConnection fail: " + e.getMessage());
        }
    }

    /**
     * shutdownNow interrupts both workers; the isShutdown checks stop a second call from acting
     * again.
     */
    public void deInit() {
        if (!sendExecutor.isShutdown()) {
            sendExecutor.shutdownNow();
        }
        if (!receiveExecutor.isShutdown()) {
            receiveExecutor.shutdownNow();
        }
    }

    /**
     * Final state: entering it stops the executors, removes any pending CMD_CLOSED so it is not
     * handled again, and quits the machine. Any later message is only logged.
     */
    private class closeState implements State {
        @Override
        public void enter() {
            Utils.logi(TAG, "closeState: enter.");
            deInit();
            stateMachine.removeMessages(CMD_CLOSED);
            stateMachine.quit();
        }

        @Override
        public void processMessage(Message message) {
            Utils.logi(TAG, "closeState: processMessage: msg.what = " + message.what);
        }
    }
    /**
     * Initial state; CMD_CLOSED is the only message that changes anything here.
     */
    private class openState implements State {
        @Override
        public void enter() {
            Utils.logi(TAG, "AvailableState: enter.");
        }

        @Override
        public void processMessage(Message msg) {
            Utils.logi(TAG, "AvailableState: processMessage: msg.what = " + msg.what);
            if (msg.what == CMD_CLOSED) {
                stateMachine.transition(closeState);
            }
        }
    }

    @Override
    public boolean isServer() {
        return false;
    }

    /**
     * This link type has no IP, MAC or SSID, so these getters return empty strings.
     */
    @Override
    public String getPeerIP() {
        return "";
    }

    @Override
    public String getPeerMac() {
        return "";
    }

    @Override
    public String getPeerSsid() {
        return "";
    }

    @Override
    public String getPeerDeviceID() {
        return peerCloudDevId;
    }

    @Override
    public int getType() {
        return 134217728;
    }

    /**
     * Returns the value before incrementing, so the first call gives 0 and the next gives 1.
     */
    @Override
    public long getSeqNum() {
        return localSeqNum.getAndAdd(1L);
    }

    @Override
    public long getGlobalSeqNum() {
        // The counter is masked to its low 32 bits before being added to the random base. For
        // example, base 0x100 and counter 5 give 0x105.
        return seqNumBase + (globalSeqNum.getAndAdd(1L) & 0xFFFFFFFFL);
    }

    @Override
    public boolean getAuth() {
        return false;
    }

    @Override
    public int getFd() {
        return -1;
    }

    @Override
    public boolean isAvailable() {
        return isAvailable.get();
    }

    /**
     * Null data, a missing connection or a full send queue are reported at once with the channel
     * id and nothing is queued. Otherwise the packed payload is sent later by SendTask, and the
     * result arrives through PublishListener.
     */
    @Override
    public void postBytes(int protocalType, long completeSeq, int flags, byte[] raw,
                          ISendListener sendListener) {
        if (raw == null) {
            if (sendListener != null) {
                sendListener.onResult(completeSeq,
                        ISendListener.SendMsgErrorCode.MSG_THIRD_DEV_SEND_RAW_NULL.getErrorCode(), getChanelId());
            }
            Utils.loge(TAG, "postBytes: raw = null!");
            return;
        }

        if (thirdDevConnection == null){
            if (sendListener != null) {
                sendListener.onResult(completeSeq,
                        ISendListener.SendMsgErrorCode.MSG_THIRD_DEV_CONNECTION_NULL.getErrorCode(),getChanelId());
            }
            Utils.loge(TAG, "postBytes thirdDevConnection is null");
            return;
        }

        Utils.logi(TAG, "postBytes: " + "channelId:" + getChanelId() + "," + "completeSeq:" +
                completeSeq);

        sendItem item = new sendItem();
        item.closeConnection = false;
        // The payload is stored with the marker already in front, so SendTask publishes it without
        // further changes.
        item.data = packSendMessage(raw);
        item.completePkgSeq = completeSeq;
        item.mSendListener = sendListener;
        try {
            dataQueue.addLast(item);
        } catch (IllegalStateException e) {
            Utils.loge(TAG, "put postBytes to queue fail: " + e.getMessage());
            if (sendListener != null) {
                sendListener.onResult(completeSeq,
                        ISendListener.SendMsgErrorCode.ACTION_FAIL_WITH_NO_EXCEPTION.getErrorCode(), getChanelId());
            }
        }
    }

    /**
     * The extra map is not used; the call goes to the five-argument overload unchanged.
     */
    @Override
    public void postBytes(int protocolType, long completePkgSeq, int flag,
          byte[] raw,ISendListener sendListener, Map<String, Object> encryptedAlgo) {
        postBytes(protocolType, completePkgSeq, flag,
                raw, sendListener);
    }

    /**
     * The listener is looked up for every message. If none is registered for the session, the
     * message is dropped after a log. A RemoteException is logged and the message is not delivered
     * again.
     */
    private void onDataReceived(String sessionName, byte[] raw) {
        IChannelListener channelListener =
                ChannelListenerManager.getInstance().getChannelListener(sessionName);
        if (channelListener == null) {
            LogUtil.e(TAG, "onDataReceived: no listener for " + sessionName);
            return;
        }

        try {
            channelListener.onMessageReceived(channelId, raw);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "bind listener onMessageReceived fail");
        }
    }

    /**
     * Builds the marker bytes followed by raw; for example, a 3-byte raw gives a 12-byte array
     * with raw starting at index 9.
     */
    private byte[] packSendMessage(byte[] raw) {
        byte[] mergedArray = new byte[msgId.getBytes().length + raw.length];
        System.arraycopy(msgId.getBytes(), 0, mergedArray, 0,
                msgId.getBytes().length);
        System.arraycopy(raw, 0, mergedArray, msgId.getBytes().length, raw.length);
        return mergedArray;
    }

    public long getChanelId() {
        return channelId;
    }

    public void setChanelId(long channelId) {
        this.channelId = channelId;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setPeerCloudDevId(String peerCloudDevId) {
        this.peerCloudDevId = peerCloudDevId;
    }

    public void setThirdDevConnection(CloudLink thirdDevConnection) {
        this.thirdDevConnection = thirdDevConnection;
    }


    /**
     * Entry point for incoming bytes. When 50 payloads are already waiting, the new one is dropped
     * and only logged.
     */
    public void putDataToQueue(byte[] raw){
        try {
            receiveDeque.addLast(raw);
        } catch (IllegalStateException e) {
            Utils.loge(TAG, "put receive queue Exception: " + e.getMessage());
        }
    }
    public String getSessionName() {
        return sessionName;
    }

    public void setAvailable(boolean isAvailable) {
        this.isAvailable.set(isAvailable);
    }

    /**
     * Receives the result of one publish. A failure passes on the cloud link's own error code
     * through the two-argument onResult, without a channel id. A success reports SEND_SUCCESS
     * together with the channel id.
     */
    class PublishListener extends ActionCallback.Stub {
        private long completePkgSeq;

        private ISendListener sendListener;

         /**
         * onActionFailure Callback
         *
         * @param errorInfo errorInfo
         * @param errorCode errorCode
         */
        @Override
        public void onActionFailure(String errorInfo, int errorCode) {
            Utils.logd(TAG, "Publish fail:" + errorInfo + "(" + String.valueOf(errorCode) + ")");

            if (sendListener != null) {
                sendListener.onResult(getCompletePkgSeq(), errorCode);
            }
        }

        /**
         * onActionSuccess Callback
         */
        @Override
        public void onActionSuccess() {
            Utils.logd(TAG, "Publish success");
            if (sendListener != null) {
                sendListener.onResult(getCompletePkgSeq(),
                        ISendListener.SendMsgErrorCode.SEND_SUCCESS.getErrorCode(),getChanelId());
            }
        }

        /**
         * setter
         *
         * @param completePkgSeq completePkgSeq
         */
        public void setCompletePkgSeq(long completePkgSeq) {
            this.completePkgSeq = completePkgSeq;
        }

        /**
         * getter
         *
         * @return completePkgSeq completePkgSeq
         */
        public long getCompletePkgSeq() {
            return completePkgSeq;
        }

        /**
         * setter
         *
         * @param listener listener
         */
        public void setSendListener(ISendListener listener) {
            this.sendListener = listener;
        }

        /**
         * getter
         *
         * @return sendListener listener
         */
        public ISendListener getSendListener() {
            return sendListener;
        }
    }

}
