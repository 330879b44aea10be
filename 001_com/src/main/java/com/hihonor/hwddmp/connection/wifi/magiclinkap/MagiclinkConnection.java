/*
 * Wraps one native CoAP session as an IConnection and moves payloads through two bounded queues,
 * each drained by its own single-thread executor. postBytes puts a DataHeader in front of each
 * payload and queues it. SendTask takes the items in order, sends each to the peer IP in server
 * mode or over the session otherwise, and reports the outcome to the item's send listener.
 * Received items are pushed in by putDataToQueue, and ReceiveTask hands them one at a time to the
 * connection listener. Queued items only move once clientInit or serverInit has started both
 * tasks. closeConnection queues a close marker on both queues; when SendTask reaches its marker, a
 * small state machine moves from the open state to the close state, which tears down the
 * executors, the native session and, when allowed, the soft AP link.
 */
package com.hihonor.hwddmp.connection.wifi.magiclinkap;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.connection.ISendListener.SendMsgErrorCode;
import com.hihonor.hwddmp.connection.util.DataHeader;
import com.hihonor.hwddmp.connection.util.State;
import com.hihonor.hwddmp.connection.util.StateMachine;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.ddmpdfx.EventType;
import com.hihonor.hwddmp.ddmpdfx.FaultReporter;
import com.hihonor.hwddmp.ddmpdfx.FaultType;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.link.wifi.ApLinkManager;
import com.hihonor.hwddmp.servicebus.DataBusService;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The class of coap connection.
 */
public class MagiclinkConnection implements IConnection {
    private static final String TAG = "MagiclinkConnection";

    /**
     * Passed to ApLinkManager.disconnectAP in deInit as the module name of the caller.
     */
    private static final String MODULENAME = "com.hihonor.hwddmp.connection.wifi.magiclinkap";

    /**
     * Capacity of both queues; addLast throws IllegalStateException on a full queue, which every
     * caller here catches and logs, so the item is dropped.
     */
    private static final int MAX_RECEIVE_ITEM_NUM = 50;

    /**
     * Message code SendTask posts to the state machine; openState answers it by moving to
     * closeState.
     */
    private static final int CMD_CLOSED = 1;

    /**
     * Native send result that, beyond the normal failure handling, disables the connection and
     * starts the close.
     */
    private static final int COAP_ERROR_MESSAGE = -3;

    /**
     * Coap keepAlive time is 12 hours, unit is ms.
     */
    private static final long KEEPALIVE_TIMEOUT = 43200000;

    /**
     * Mode value passed to the native open calls when this side acts as a client.
     */
    private static final int COAP_STA_CLIENT = 0;

    /**
     * Random value fixed at construction; getGlobalSeqNum places it in the upper half of every
     * global sequence number.
     */
    private long seqNumBase;

    /**
     * Boxed flag that must not be set to null, because isServer() unboxes it on every send.
     */
    private Boolean isServer;

    /**
     * Counter behind getSeqNum, starting at 0.
     */
    private AtomicLong localSeqNum;

    private AtomicInteger referenceNum;

    /**
     * Coap identifies this connection.
     */
    private int coapHashCode;

    /**
     * Only stored and returned; no send path here reads it.
     */
    private int peerPort;

    private String ssid;

    /**
     * Destination of sends in server mode; an empty string until setPeerIp is called.
     */
    private String peerIp;

    /**
     * Counter that fills the lower 32 bits of getGlobalSeqNum.
     */
    private AtomicLong globalSeqNum;

    /**
     * Starts false and changes only through setAvailable.
     */
    private AtomicBoolean isAvailable;

    private int transProto = 0;

    private IConnectionListener listener;

    /**
     * Runs SendTask; deInit shuts it down and sets it to null, so an instance cannot be started
     * again after deInit.
     */
    private ExecutorService sendExecutor;

    private ExecutorService receiveExecutor;

    /**
     * FIFO of outgoing packets and the close marker, shared by postBytes, closeConnection and
     * SendTask.
     */
    private LinkedBlockingDeque<sendItem> dataQueue;

    /**
     * FIFO of incoming items and the close marker, drained by ReceiveTask.
     */
    private LinkedBlockingDeque<RecItem> receiveDeque;

    private State openState;

    private State closeState;

    private StateMachine stateMachine;

    /**
     * When true, clientInit with a port always opens the connection without keepalive.
     */
    private boolean isAuthConn;

    /**
     * Set by softApClose; deInit drops the AP link only when this is true.
     */
    private boolean softApCanbeClose;

    private byte[] data;

    private byte[] header;

    private DataHeader dataHeader;

    /**
     * Builds the connection in the open state with empty queues and all counters at zero; no
     * worker thread runs until an init method is called.
     */
    public MagiclinkConnection(IConnectionListener listener) {
        this.isAuthConn = false;
        this.transProto = 0;
        this.sendExecutor = Executors.newSingleThreadExecutor();
        this.receiveExecutor = Executors.newSingleThreadExecutor();
        this.dataQueue = new LinkedBlockingDeque<>(MAX_RECEIVE_ITEM_NUM);
        this.receiveDeque = new LinkedBlockingDeque<>(MAX_RECEIVE_ITEM_NUM);
        this.peerIp = "";
        this.localSeqNum = new AtomicLong(0L);
        this.globalSeqNum = new AtomicLong(0L);
        this.referenceNum = new AtomicInteger(0);
        this.isAvailable = new AtomicBoolean(false);
        this.header = new byte[DataHeader.HEADER_LEN];

        this.listener = listener;
        this.seqNumBase = new SecureRandom().nextInt();
        this.isServer = false;

        this.stateMachine = new StateMachine(TAG);
        this.openState = new openState();
        this.closeState = new closeState();
        this.stateMachine.addState(openState, closeState);
        // The machine starts in openState, whose only job is to wait for CMD_CLOSED.
        this.stateMachine.setInitState(openState);
        this.softApCanbeClose = false;
    }

    /**
     * Does not block; when 50 items are already waiting, the item is logged and dropped.
     */
    public void putDataToQueue(RecItem item) {
        try {
            receiveDeque.addLast(item);
        } catch (IllegalStateException e) {
            Utils.loge(TAG, "put receive queue Exception: " + e.getMessage());
        }
    }

    public void setServer(Boolean isServer) {
        this.isServer = isServer;
    }

    /**
     * Creates a native CoAP instance and opens a client connection. It returns the negative
     * InitCoap code, or -1 if the open fails (after a fault report when a context exists), or 0
     * once both worker tasks are started. On any failure the tasks are not started, so queued
     * items stay unsent.
     */
    public int clientInit(String magiclinkId) {
        coapHashCode = MagiclinkConnectionNative.InitCoap();
        if (coapHashCode < 0) {
            Utils.loge(TAG, "coap init fail: " + coapHashCode);
            return coapHashCode;
        }
        int ret = MagiclinkConnectionNative.OpenConnection(coapHashCode, COAP_STA_CLIENT, true, magiclinkId);
        if (ret != 0) {
            Utils.loge(TAG, "open coap fail");
            Context context = DataBusService.getContext();
            if (context != null) {
                FaultReporter.reportFault(context, EventType.MAGICLINK_SVC, FaultType.COAP_OPEN_CONNECTION_FAIL, "open coap fail",
                        "MagiclinkConnection", "clientInit");
            }
            return -1;
        }

        sendExecutor.execute(new SendTask());
        receiveExecutor.execute(new ReceiveTask());
        return 0;
    }

    /**
     * Same flow as the single-argument clientInit, but on an open failure it returns the native
     * error code itself rather than -1.
     */
    public int clientInit(String magiclinkId, int port, int keepAliveFlag) {
        Utils.loge(TAG, "coap with port, ip: " + DeviceInfoUtils.toBehindHalfStrForPrint(magiclinkId) + ", port: " + port);
        coapHashCode = MagiclinkConnectionNative.InitCoap();
        if (coapHashCode < 0) {
            Utils.loge(TAG, "coap with port init fail: " + coapHashCode);
            return coapHashCode;
        }

        // Keepalive is requested only when the flag is exactly 1 and this is not an auth
        // connection; for example a flag of 1 with isAuthConn true gives 0, and a flag of 2 also
        // gives 0.
        keepAliveFlag = (!isAuthConn && keepAliveFlag == 1) ? 1 : 0;
        int ret = MagiclinkConnectionNative.OpenConnectionWithPort(coapHashCode, COAP_STA_CLIENT, true, magiclinkId, port,
                keepAliveFlag == 1);
        if (ret != 0) {
            Utils.loge(TAG, "open coap with port fail:" + ret);
            Context context = DataBusService.getContext();
            if (context != null) {
                FaultReporter.reportFault(context, EventType.MAGICLINK_SVC, FaultType.COAP_OPEN_CONNECTION_FAIL, "open coap with port fail",
                        "MagiclinkConnection", "clientInit with port");
            }
            return ret;
        }

        sendExecutor.execute(new SendTask());
        receiveExecutor.execute(new ReceiveTask());
        return 0;
    }

    /**
     * Works on the session held in coapHashCode, so it must follow a successful init or
     * setHashCode; the timeout is always KEEPALIVE_TIMEOUT.
     */
    public void startCoapHeartBeat(long keepAliveInterval, String keepAliveString, boolean isLocalSend) {
        MagiclinkConnectionNative.SetCoapKeepAlive(coapHashCode, keepAliveInterval, KEEPALIVE_TIMEOUT, keepAliveString, isLocalSend);
    }

    /**
     * Only starts the two tasks and opens no native connection; sends then use whatever
     * coapHashCode was set through setHashCode.
     */
    public void serverInit() {
        sendExecutor.execute(new SendTask());
        receiveExecutor.execute(new ReceiveTask());
    }

    /**
     * Items already queued ahead of the markers are still processed before each task stops. If
     * either queue is full, that marker is dropped and that task keeps running.
     */
    public void closeConnection() {
        RecItem recItem = new RecItem();
        recItem.closeConnection = true;
        try {
            receiveDeque.addLast(recItem);
        } catch (IllegalStateException e) {
            Utils.loge(TAG, "closeConnection fail: " + e.getMessage());
        }
        sendItem item = new sendItem();
        item.closeConnection = true;
        try {
            dataQueue.addLast(item);
        } catch (IllegalStateException e) {
            Utils.loge(TAG, "closeConnection fail: " + e.getMessage());
        }
    }

    /**
     * shutdownNow interrupts the tasks blocked in takeFirst, so they leave their loops through
     * InterruptedException. Calling it again skips the nulled executors but calls CloseConnection
     * again.
     */
    public void deInit() {
        if (sendExecutor != null && !sendExecutor.isShutdown()) {
            sendExecutor.shutdownNow();
            sendExecutor = null;
        }
        if (receiveExecutor != null && !receiveExecutor.isShutdown()) {
            receiveExecutor.shutdownNow();
            receiveExecutor = null;
        }
        MagiclinkConnectionNative.CloseConnection(coapHashCode);
        // The AP link is dropped only when an SSID was set and softApClose(true) was called.
        if (ssid != null && softApCanbeClose) {
            ApLinkManager.getInstance().disconnectAP(MODULENAME, ssid);
        }
    }

    /**
     * An empty extra map makes the completion sequence default to Integer.MAX_VALUE.
     */
    @Override
    public void postBytes(int module, long seqNum, int flag, byte[] raw, ISendListener sendListener) {
        postBytes(module, seqNum, flag, raw, sendListener, new HashMap<>());
    }

    @Override
    public void postBytes(int module, long seqNum, int flag, byte[] raw, ISendListener sendListener, Map<String, Object> extraMap) {
        // Only a Long value is accepted; a missing key or a value of another type, such as Integer
        // 7, gives Integer.MAX_VALUE. extraMap must not be null.
        Object completeSeq = extraMap.getOrDefault("MSG_MQTT_COMPLETE_PKG_SEQ", Integer.MAX_VALUE);
        long localCompleteSeq;
        if (completeSeq instanceof Long) {
            localCompleteSeq = (Long) completeSeq;
        } else {
            localCompleteSeq = Integer.MAX_VALUE;
        }
        // A null payload is reported to the listener right away with MSG_COAP_SEND_RAW_NULL and
        // nothing is queued.
        if (raw == null) {
            if (sendListener != null) {
                sendListener.onResult(localCompleteSeq, SendMsgErrorCode.MSG_COAP_SEND_RAW_NULL.getErrorCode());
            }
            Utils.loge(TAG, "postBytes: raw = null!");
            return;
        }


        // The packet is the header followed by the payload, so a 10-byte payload gives a packet of
        // HEADER_LEN + 10 bytes.
        byte[] headerBytes = DataHeader.formHeader(module, seqNum, flag, raw.length);
        byte[] packet = new byte[DataHeader.HEADER_LEN + raw.length];
        System.arraycopy(headerBytes, 0, packet, 0, DataHeader.HEADER_LEN);
        System.arraycopy(raw, 0, packet, DataHeader.HEADER_LEN, raw.length);
        Utils.logi(TAG, "postBytes: seq:" + seqNum + ",completeSeq:" + localCompleteSeq
            + " flag:" + flag + " len:" + packet.length);

        sendItem item = new sendItem();
        item.closeConnection = false;
        item.data = packet;
        item.completePkgSeq = localCompleteSeq;
        item.sendListener = sendListener;
        // If the queue is full the packet is dropped after logging and the send listener is never
        // called.
        try {
            dataQueue.addLast(item);
        } catch (IllegalStateException e) {
            Utils.loge(TAG, "put postBytes to queue fail: " + e.getMessage());
        }
    }

    @Override
    public long getSeqNum() {
        // Returns the value before the increment, so the first call gives 0.
        return localSeqNum.getAndAdd(1);
    }

    /**
     * Returns the random base shifted into the upper 32 bits, OR-ed with the counter masked to 32
     * bits, so a base of 0x100 and a counter of 5 give 0x10000000005. The upper 32 bits carry the
     * low 32 bits of the base.
     */
    @Override
    public long getGlobalSeqNum() {
        return (seqNumBase << 32) | (globalSeqNum.getAndAdd(1) & 0xFFFFFFFFL);
    }

    @Override
    public int getFd() {
        // Always -1, since this connection exposes no file descriptor.
        return -1;
    }

    @Override
    public boolean isAvailable() {
        return isAvailable.get();
    }

    @Override
    public int getType() {
        // Returns one fixed type code when the SSID is null or empty and another one otherwise.
        if (TextUtils.isEmpty(ssid)) {
            return 117440512;
        }
        return 100663296;
    }

    @Override
    public boolean isServer() {
        return isServer;
    }

    @Override
    public String getPeerDeviceID() {
        return "";
    }

    @Override
    public String getPeerSsid() {
        return ssid;
    }

    @Override
    public String getPeerMac() {
        return "";
    }

    @Override
    public int getPeerPort() {
        return peerPort;
    }

    @Override
    public String getPeerIP() {
        return peerIp;
    }

    @Override
    public int getTransProto() {
        return transProto;
    }

    /**
     * Attaches this object to an existing native session; serverInit does not create one, so
     * server mode depends on this call.
     */
    public void setHashCode(int hashCode) {
        this.coapHashCode = hashCode;
    }

    @Override
    public void setPeerPort(int peerPort) {
        this.peerPort = peerPort;
    }

    public void setPeerSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setPeerIp(String peerIp) {
        this.peerIp = peerIp;
    }

    public void setAvailable(boolean isAvailable) {
        this.isAvailable.set(isAvailable);
    }

    @Override
    public void setTransProto(int proto) {
        this.transProto = proto;
    }

    public void setAuthConn(boolean isAuthConn) {
        this.isAuthConn = isAuthConn;
    }

    @Override
    public boolean getAuth() {
        return this.isAuthConn;
    }

    public void softApClose(boolean softApClose) {
        this.softApCanbeClose = softApClose;
    }

    private int getPriority(int priority) {
        int result = 1;
        switch (priority) {
            case 1:
                result = 64;
                break;
            case 2:
            case 4:
                result = 8;
                break;
            default:
                result = 1;
                break;
        }
        return result;
    }

    /**
     * Blocks on takeFirst and calls onDataReceived on the receive thread, one item at a time. It
     * exits on the close marker, on interruption, or when no listener is set; after such an exit,
     * later items stay in the queue.
     */
    private class ReceiveTask implements Runnable {
        @Override
        public void run() {
            Utils.logi(TAG, "ReceiveTask: begin.");
            while (true) {
                try {
                    RecItem item = receiveDeque.takeFirst();
                    if (item.closeConnection) {
                        // 退出信号
                        Utils.logi(TAG, "ReceiveTask exit");
                        return;
                    }
                    if (listener == null) {
                        Utils.loge(TAG, "ReceiveTask: listener = null!");
                        return;
                    }
                    listener.onDataReceived(MagiclinkConnection.this, item.module, item.seqNum, item.data);
                } catch (InterruptedException e) {
                    Utils.loge(TAG, "get receive queue: Exception: " + e.getMessage());
                    return;
                }
            }
        }
    }

    /**
     * Entered on the state machine's thread; it runs deInit, drops any further pending CMD_CLOSED
     * and stops the machine, so this state is final.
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
     * Initial state; CMD_CLOSED is the only message that moves it, to closeState.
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
     * Sends strictly in queue order on one thread, and all send listener callbacks run on that
     * thread.
     */
    private class SendTask implements Runnable {
        final String METHOD_NAME = "coapSend";

        @Override
        public void run() {
            Utils.logi(TAG, "SendTask: begin.");
            while (true) {
                try {
                    sendItem item = new sendItem();
                    item = dataQueue.takeFirst();
                    if (item.closeConnection) {
                        // 退出信号
                        stateMachine.sendMessage(CMD_CLOSED);
                        return;
                    }

                    int ret;
                    byte[] data = item.data;
                    long completePkgSeq = item.completePkgSeq;
                    ISendListener sendListener = item.sendListener;
                    // A server addresses the client by peerIp; a client sends over its own
                    // session.
                    if (isServer()) {
                        ret = MagiclinkConnectionNative.CoapServerSendToClient(
                            coapHashCode, data, data.length, peerIp);
                    } else {
                        ret = MagiclinkConnectionNative.CoapSend(coapHashCode, data, data.length);
                    }

                    // For a nonzero result a fault is reported when a context exists, and the
                    // listener gets MSG_COAP_SEND_MESSAGE_FAIL here and MSG_COAP_SEND_FAIL just
                    // below, so one failed item gives two results.
                    if (ret != 0) {
                        Context context = DataBusService.getContext();
                        if (context != null) {
                            FaultReporter.reportFault(context, EventType.MAGICLINK_SVC, FaultType.COAP_SEND_FAIL, "coap send message fail",
                                    "MagiclinkConnection", "coapSend");
                        }
                        if (sendListener != null) {
                            sendListener.onResult(completePkgSeq, SendMsgErrorCode.MSG_COAP_SEND_MESSAGE_FAIL.getErrorCode());
                        }
                    }

                    if (ret != 0 && sendListener != null) {
                        sendListener.onResult(completePkgSeq, SendMsgErrorCode.MSG_COAP_SEND_FAIL.getErrorCode());
                        Utils.loge(TAG, "coap send fail");
                    }

                    // A result of -3 also disables the connection, gives a third result and posts
                    // CMD_CLOSED, but only when a connection listener is set. The loop keeps
                    // taking items until deInit interrupts it.
                    if (ret == COAP_ERROR_MESSAGE) {
                        if (listener != null) {
                            listener.onConnectionDisabled(MagiclinkConnection.this);
                            if (sendListener != null) {
                                sendListener.onResult(completePkgSeq, SendMsgErrorCode.MSG_COAP_ERROR_MESSAGE.getErrorCode());
                            }
                            stateMachine.sendMessage(CMD_CLOSED);
                            Utils.loge(TAG, "coap send error message");
                        }
                    }

                    // Only a zero result counts as success.
                    if (ret == 0 && sendListener != null) {
                        sendListener.onResult(completePkgSeq, SendMsgErrorCode.SEND_SUCCESS.getErrorCode());
                    }

                    Utils.logi(TAG, "SendTask: after write." + data.length + " isServer:" + isServer());
                } catch (InterruptedException e) {
                    Utils.loge(TAG, "get send queue: Exception: " + e.getMessage());
                    return;
                }
            }
        }
    }

    /**
     * Either a close marker, or a framed packet together with its completion sequence and
     * callback.
     */
    private class sendItem {
        boolean closeConnection;
        byte[] data;
        long completePkgSeq;
        ISendListener sendListener;
    }

    /**
     * Public so that callers of putDataToQueue can build items; setting closeConnection turns the
     * item into the marker that stops ReceiveTask.
     */
    public class RecItem {
        boolean closeConnection = false;
        int module;
        long seqNum;
        byte[] data;
    }
}
