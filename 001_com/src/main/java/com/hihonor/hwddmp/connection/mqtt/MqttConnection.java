/*
 * Carries framed bytes between this device and one peer over a cloud publish/subscribe link.
 * postBytes prefixes each payload with a data header and with the local device id padded to 48
 * bytes, then queues it. A single send thread publishes queued items to a topic named after the
 * peer, and a single receive thread hands queued incoming items to the listener. init must run
 * before anything is sent or delivered, and the link and peer id must be set first for a send to
 * succeed. closeConnection queues a stop marker on both queues; the send thread then posts
 * CMD_CLOSED, and the close state shuts both threads down and quits the state machine.
 */
package com.hihonor.hwddmp.connection.mqtt;

import android.os.Message;

import com.hihonor.hwddmp.cloudlink.ActionCallback;
import com.hihonor.hwddmp.cloudlink.CloudLink;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.connection.util.DataHeader;
import com.hihonor.hwddmp.connection.util.State;
import com.hihonor.hwddmp.connection.util.StateMachine;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class MqttConnection implements IConnection {
    /**
     * Width of the device id prefix: Arrays.copyOf pads a shorter id with zero bytes and cuts a
     * longer one to 48 bytes.
     */
    private static final int CLODUD_DEVID_LEN_EX = 48;

    private static final int CMD_CLOSED = 1;

    private static final int MAX_RECEIVE_ITEM_NUM = 50;

    private static final String TAG = "MqttConnection";

    /**
     * The peer cloud device id is appended to this prefix to form the publish topic.
     */
    private static final String topic = "/magiclink/dev/channel/";

    private State closeState;

    private IConnectionListener listener;

    private State openState;

    private String peerCloudDevId = null;

    private StateMachine stateMachine;

    private DataHeader dataHeader;

    private byte[] data;

    private CloudLink mqttConnection = null;

    private boolean isAuthConn = false;

    private ExecutorService sendExecutor = Executors.newSingleThreadExecutor();

    private ExecutorService receiveExecutor = Executors.newSingleThreadExecutor();

    /**
     * Holds at most 50 items; addLast throws IllegalStateException when it is full, and the
     * callers catch it, log it and drop that item.
     */
    private LinkedBlockingDeque<SendItem> dataQueue = new LinkedBlockingDeque(50);

    /**
     * Same capacity of 50 and the same drop-on-full rule as the send queue.
     */
    private LinkedBlockingDeque<RecItem> receiveDeque = new LinkedBlockingDeque(50);

    /**
     * Random 32-bit value drawn once per connection; it becomes the upper half of every global
     * sequence number.
     */
    private long seqNumBase;

    private AtomicLong localSeqNum = new AtomicLong(0);

    private AtomicLong globalSeqNum = new AtomicLong(0);

    private AtomicInteger referenceNum = new AtomicInteger(0);

    private AtomicBoolean isAvailable = new AtomicBoolean(false);

    private byte[] header = new byte[DataHeader.HEADER_LEN];

    /**
     * The state machine starts in openState and only a CMD_CLOSED message moves it to closeState.
     */
    public MqttConnection(IConnectionListener connListener) {
        listener = connListener;
        seqNumBase = new SecureRandom() .nextInt();

        stateMachine = new StateMachine(TAG);
        openState = new openState();
        closeState = new closeState();

        stateMachine.addState(openState, closeState);
        stateMachine.setInitState(openState);
    }

    /**
     * getPriority
     *
     * @param priority
     * @return Priority
     */
    private int getPriority(int priority) {
        // Maps priority 1 to 64, 2 and 4 to 8, and every other value, such as 0 or 3, to 1.
        switch (priority) {
            case 1: {
                return 64;
            }
            case 2 :
            case 4 : {
                return 8;
            }
            default : {
                return 1;
            }
        }
    }

    /**
     * Each stop marker goes behind items already queued, so pending data is still handled first; a
     * marker that hits a full queue is only logged, and that thread keeps running.
     */
    public void closeConnection() {
        RecItem recItem = new RecItem();
        recItem.closeConnection = true;
        try {
            receiveDeque.addLast(recItem);
        } catch (IllegalStateException illegalStateException) {
            Utils.loge(TAG, "closeConnection fail: " + illegalStateException.getMessage());
        }

        SendItem sendItem = new SendItem();
        sendItem.closeConnection = true;
        try {
            dataQueue.addLast(sendItem);
        } catch (IllegalStateException illegalStateException) {
            Utils.loge(TAG, "closeConnection fail: " + illegalStateException.getMessage());
        }
    }

    /**
     * shutdownNow interrupts the worker threads, and nulling the fields makes a second call do
     * nothing.
     */
    public void deInit() {
        if ((sendExecutor != null) && (!sendExecutor.isShutdown())) {
            sendExecutor.shutdownNow();
            sendExecutor = null;
        }

        if ((receiveExecutor != null) && (!receiveExecutor.isShutdown())) {
            receiveExecutor.shutdownNow();
            receiveExecutor = null;
        }
    }

    @Override
    public boolean getAuth() {
        return isAuthConn;
    }

    @Override
    public int getFd() {
        return -1;
    }

    /**
     * Example: base 5 and counter 3 give 0x0000000500000003, and the next call gives
     * 0x0000000500000004.
     */
    @Override
    public long getGlobalSeqNum() {
        // The base fills the upper 32 bits and the counter, masked to its low 32 bits, fills the
        // lower 32 bits, so different counters give different numbers.
        return (seqNumBase << 32) | (globalSeqNum.getAndAdd(1) & 0xffffffffL);
    }

    @Override
    public String getPeerDeviceID() {
        return peerCloudDevId;
    }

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
    public long getSeqNum() {
        // Starts at 0 and counts separately from the global counter.
        return localSeqNum.getAndAdd(1);
    }

    @Override
    public int getType() {
        return 0x8000000;
    }

    /**
     * Each executor has one thread, so items are published, and received items delivered, strictly
     * in queue order.
     */
    public void init() {
        sendExecutor.execute(new SendTask());
        receiveExecutor.execute(new ReceiveTask());
    }

    @Override
    public boolean isAvailable() {
        return isAvailable.get();
    }

    @Override
    public boolean isServer() {
        return false;
    }

    @Override
    public void postBytes(int module, long seqNum, int pri, byte[] raw, ISendListener listener,
        Map<String, Object> extraInfo) {
        // Only a Long is accepted; a missing key or, say, an Integer 7 both leave
        // Integer.MAX_VALUE as the sequence reported to the send listener.
        Object seqNumTemp = extraInfo.getOrDefault("MSG_MQTT_COMPLETE_PKG_SEQ", Integer.MAX_VALUE);
        long completePkgSeq;
        if (seqNumTemp instanceof Long) {
            completePkgSeq = (long) seqNumTemp;
        } else {
            completePkgSeq = Integer.MAX_VALUE;
        }

        // Every early return below reports its own error code to the listener before logging, so
        // the caller always hears about a rejected send.
        if (raw == null) {
            if (listener != null) {
                listener.onResult(completePkgSeq,
                    ISendListener.SendMsgErrorCode.MSG_POST_BYTE_RAW_ERROR.getErrorCode());
            }
            Utils.loge(TAG, "postBytes: raw = null!");
            return;
        } else {
            // The frame is the header followed by the raw bytes; a 10-byte raw gives a frame of
            // HEADER_LEN + 10 bytes.
            byte[] headerBytes = DataHeader.formHeader(module, seqNum, pri, raw.length);
            int frameLen = raw.length + DataHeader.HEADER_LEN;
            byte[] frame = new byte[frameLen];
            System.arraycopy(headerBytes, 0, frame, 0, DataHeader.HEADER_LEN);
            System.arraycopy(raw, 0, frame, DataHeader.HEADER_LEN, raw.length);

            if (mqttConnection == null) {
                if (listener != null) {
                    listener.onResult(completePkgSeq,
                        ISendListener.SendMsgErrorCode.MSG_POST_BYTE_MQTTCONN_ERROR.getErrorCode());
                }
                Utils.loge(TAG, "postBytes mqttConnection is null");
                return;
            }
            // The sender id is read from the link on each call, not cached here.
            String localDevId = mqttConnection.getLocalDevId();
            if (localDevId == null) {
                if (listener != null) {
                    listener.onResult(completePkgSeq,
                        ISendListener.SendMsgErrorCode.MSG_POST_BYTE_LOCALID_ERROR.getErrorCode());
                }
                Utils.loge(TAG, "postbyte can not get local device id");
                return;
            } else {
                // getBytes uses the platform default charset, so the id's byte length, and where
                // it is cut, can depend on it.
                byte[] mqttData =
                    Arrays.copyOf(localDevId.getBytes(), CLODUD_DEVID_LEN_EX);
                // Payload is 48 id bytes plus the frame; a 10-byte raw gives 58 + HEADER_LEN
                // bytes.
                int mqttDataLen = mqttData.length + frameLen;
                byte[] mqttPayload = new byte[mqttDataLen];
                System.arraycopy(mqttData, 0, mqttPayload, 0, mqttData.length);
                System.arraycopy(frame, 0, mqttPayload, mqttData.length, frameLen);
                Utils.logi(TAG,
                    "postBytes: seq:" + seqNum + ",completeSeq:" + completePkgSeq + " flag:" + pri + " len:" + mqttDataLen);
                SendItem sendItem = new SendItem();
                sendItem.closeConnection = false;
                sendItem.data = mqttPayload;
                sendItem.completePkgSeq = completePkgSeq;
                sendItem.mSendListener = listener;
                // Success is reported later by the PublishListener; if the queue is full the item
                // is dropped here and the listener is never called.
                try {
                    dataQueue.addLast(sendItem);
                } catch (IllegalStateException illegalStateException) {
                    Utils.loge(TAG, "put postBytes to queue fail: " + illegalStateException.getMessage());
                }

                return;
            }
        }
    }

    @Override
    public void postBytes(int module, long seqNum, int pri, byte[] raw,
        ISendListener listener) {
        postBytes(module, seqNum, pri, raw, listener, new HashMap<>());
    }

    /**
     * Entry point for incoming items; the receive thread delivers them to the listener in the
     * order they were added.
     */
    public void putDataToQueue(MqttConnection.RecItem item) {
        try {
            receiveDeque.addLast(item);
        } catch (IllegalStateException e) {
            Utils.loge(TAG, "put receive queue Exception: " + e.getMessage());
        }
    }

    public void setAuthConn(boolean isAuth) {
        isAuthConn = isAuth;
    }

    /**
     * Only stored here; nothing in this class changes it.
     */
    public void setAvailable(boolean available) {
        isAvailable.set(available);
    }

    public void setMqttConnection(CloudLink connection) {
        mqttConnection = connection;
    }

    public void setPeerCloudDevId(String devId) {
        peerCloudDevId = devId;
    }

    /**
     * Entered only from openState on CMD_CLOSED; it stops both threads, drops any further pending
     * CMD_CLOSED and quits, while later messages are only logged.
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
        public void processMessage(Message msg) {
            Utils.logi(TAG, "closeState: processMessage: msg.what = " + msg.what);
        }
    }

    /**
     * The initial state; it logs every message and acts only on CMD_CLOSED.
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

    /**
     * One instance per published item carries that item's sequence and listener, so the result of
     * the asynchronous publish reaches the right caller; on failure the link's error code is
     * passed through unchanged.
     */
    class PublishListener extends ActionCallback.Stub {
        private long completePkgSeq;

        private ISendListener sendListener;

        public long getCompletePkgSeq() {
            return completePkgSeq;
        }

        public ISendListener getSendListener() {
            return sendListener;
        }

        @Override
        public void onActionFailure(String localDevId, int errorCode) {
            Utils.logd(TAG, "Publish fail:" + localDevId + "(" + String.valueOf(errorCode) + ")");
            if (sendListener != null) {
                sendListener.onResult(getCompletePkgSeq(), errorCode);
            }
        }

        @Override
        public void onActionSuccess() {
            Utils.logd(TAG, "Publish success");
            if (sendListener != null) {
                sendListener.onResult(getCompletePkgSeq(), ISendListener.SendMsgErrorCode.SEND_SUCCESS.getErrorCode());
            }
        }

        public void setCompletePkgSeq(long seq) {
            completePkgSeq = seq;
        }

        public void setSendListener(ISendListener resultListener) {
            sendListener = resultListener;
        }
    }

    /**
     * When closeConnection is true the item is only a stop signal and its other fields are
     * ignored.
     */
    public class RecItem {
        byte[] data;
        int module;
        long seqNum;

        boolean closeConnection = false;
    }

    private class ReceiveTask implements Runnable {
        @Override
        public void run() {
            RecItem item;

            Utils.logi(TAG, "ReceiveTask: begin.");
            // Blocks until an item arrives; the loop ends on a stop marker, on an interrupt such
            // as the one from shutdownNow, or at the first item that finds the listener null.
            while (true) {
                try {
                    item = receiveDeque.takeFirst();
                    if (item.closeConnection) {
                        break;
                    }
                    if (listener == null) {
                        Utils.loge(TAG, "ReceiveTask: listener = null!");
                        return;
                    }
                    listener.onDataReceived(MqttConnection.this, item.module, item.seqNum,
                        item.data);
                } catch (InterruptedException e) {
                    Utils.loge(TAG, "get receive queue: Exception: " + e.getMessage());
                    break;
                }
            }
        }
    }

    private class SendItem {
        long completePkgSeq;

        byte[] data;

        ISendListener mSendListener;

        boolean closeConnection;
    }

    /**
     * Takes one item at a time; a stop marker makes it post CMD_CLOSED to the state machine before
     * it leaves the loop.
     */
    private class SendTask implements Runnable {
        @Override
        public void run() {
            SendItem item = new SendItem();
            Utils.logi(TAG, "SendTask: begin.");

            while (true) {
                try {
                    item = dataQueue.takeFirst();
                    if (item.closeConnection) {
                        stateMachine.sendMessage(CMD_CLOSED);
                        break;
                    }
                    long completePkgSeq = item.completePkgSeq;
                    ISendListener mSendListener = item.mSendListener;
                    byte[] data = item.data;
                    // The link is checked again here because it can be cleared after postBytes
                    // queued the item.
                    if (mqttConnection == null) {
                        Utils.loge(TAG, "mqttConnection is null");
                        if (mSendListener != null) {
                            mSendListener.onResult(completePkgSeq,
                                ISendListener.SendMsgErrorCode.MSG_SEND_MQTT_NULL_ERROR.getErrorCode());
                        }
                    } else {
                        PublishListener publishListener = new PublishListener();
                        // The topic is built at send time, so the peer id current at publish is
                        // used, not the one set when the item was queued.
                        String topicName = topic + peerCloudDevId;
                        publishListener.setCompletePkgSeq(completePkgSeq);
                        publishListener.setSendListener(mSendListener);
                        Utils.loge(TAG, "send topicName: " + DeviceInfoUtils.toFrontHalfStrForPrint(
                            topicName));
                        // The call returns before the outcome is known; publishListener reports
                        // success or the error code to the caller's listener.
                        mqttConnection.publish(topicName, data, 0, publishListener);
                        Utils.logi(TAG, "SendTask: after write." + data.length + " isServer:" + isServer());
                    }
                } catch (InterruptedException e) {
                    // Unlike the receive loop, an interrupt here is only logged and the loop goes
                    // back to take the next item.
                    Utils.loge(TAG, "get send queue: Exception: " + e.getMessage());
                }
            }
        }
    }
}
