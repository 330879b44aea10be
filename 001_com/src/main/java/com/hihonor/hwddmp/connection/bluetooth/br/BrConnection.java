/*
 * Wraps one connected Bluetooth socket as an IConnection with a send pipeline, a receive pipeline
 * and a reference count kept in step with the peer. Outgoing payloads get a DataHeader prepended
 * and are queued per calling pid and priority in an EqualChanceQueue, which one SendTask drains to
 * the socket. A ReceiveTask reads header, then body, into a bounded deque that a DeliverTask
 * drains: module 11 JSON control frames go to the state machine and everything else goes to the
 * listener. Reference changes from open, close and the peer move the state machine from Available
 * through Closing to Closed. init must run, from the constructor or setSocket with a non-null
 * socket, before any method that touches the state machine.
 */
package com.hihonor.hwddmp.connection.bluetooth.br;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Binder;
import android.os.Message;

import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.connection.bluetooth.BluetoothUtils;
import com.hihonor.hwddmp.connection.util.DataHeader;
import com.hihonor.hwddmp.connection.util.EqualChanceQueue;
import com.hihonor.hwddmp.connection.util.ReceiveItem;
import com.hihonor.hwddmp.connection.util.SendItem;
import com.hihonor.hwddmp.connection.util.State;
import com.hihonor.hwddmp.connection.util.StateMachine;
import com.hihonor.hwddmp.connection.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of {@link IConnection} for br.
 */
public class BrConnection implements IConnection {
    /**
     * Delay between CMD_CLOSE and the CMD_RECOVERY it schedules, so ClosingState lasts about one
     * second unless CMD_CLOSED arrives first.
     */
    private static final long TIMEOUT_DISCONNECT = 1000L;

    private static final String TAG = "BrConnection";

    /**
     * Capacity of receiveDeque; once five items wait, ReceiveTask blocks in putFirst or putLast
     * until DeliverTask takes one.
     */
    private static final int MAX_RECEIVE_ITEM_NUM = 5;

    /**
     * One pool thread for DeliverTask and one for ReceiveTask.
     */
    private static final int THREAD_NUM = 2;

    /**
     * How long occupy() defers reference decrements before CMD_OCCUPY_RELEASE clears the flag.
     */
    private static final long TIMEOUT_OCCUPY = 60 * 1000L;

    /**
     * Delay before a deferred decrement is queued again while the connection is occupied.
     */
    private static final long TIMEOUT_TRY_AGAIN = 10 * 1000L;

    /**
     * Upper bound on the first body buffer; larger bodies grow the buffer as bytes arrive instead
     * of allocating the declared length up front.
     */
    private static final int BODY_BUFFER_CHUNK = 64 * 1024;

    /**
     * Values of KEY_METHOD in module 11 control frames, sent by notifyReference and
     * onNotifyRequest and read back by DeliverTask.
     */
    private static final class ConnectionMethod {
        public static final int NOTIFY_REQUEST = 1;

        public static final int NOTIFY_RESPONSE = 2;

        public static final int SHUT_DOWN = 3;
    }

    /**
     * JSON keys of control frame bodies; the same keys are read in DeliverTask.
     */
    private static final String KEY_METHOD = "KEY_METHOD";

    private static final String KEY_DELTA = "KEY_DELTA";

    private static final String KEY_REFERENCE_NUM = "KEY_REFERENCE_NUM";

    private String name;

    private IConnectionListener listener;

    private StateMachine stateMachine;

    private ExecutorService sendExecutor;

    private ExecutorService receiveExecutor;

    private BluetoothSocket socket;

    private String peerMac;

    /**
     * Once received a complete header, put header in dataHeader,
     * put data in a new byte[], offset is cleared to 0, dataLen is
     * set to the length of data.
     * Once received a complete data, make a new ReceiveItem
     * and clear data to null.
     */
    private DataHeader dataHeader;

    /**
     * New offset for header/data to read in.
     */
    private int offset;

    /**
     * New buffer size for each read.
     */
    private int dataLen;

    /**
     * Buffer for a header.
     */
    private byte[] header;

    /**
     * current dealing data.
     */
    private byte[] data;

    /**
     * Chooses whether ReceiveTask calls receiveHeader or receiveBody next.
     */
    private boolean isHeader;

    /**
     * Set by occupy(); while true, AvailableState postpones negative CMD_NOTIFY and
     * CMD_NOTIFY_REQUEST messages.
     */
    private boolean isOccupied;

    /**
     * In order to achieve equal chance to send data, use EqualChanceQueue.
     */
    private EqualChanceQueue dataQueue;

    /**
     * Completed frames waiting for DeliverTask; module 14 frames are put at the front and all
     * others at the back.
     */
    private LinkedBlockingDeque<ReceiveItem> receiveDeque;

    private State closedState;

    private State closingState;

    private State availableState;

    /**
     * Plain per-connection counter returned by getSeqNum, starting at 0.
     */
    private AtomicLong localSeqNum;

    /**
     * seqNum of socket, calculated by mac of bluetooth.
     */
    private long seqNumBase;

    /**
     * seqNum of command, self-added by connection.
     */
    private AtomicLong globalSeqNum;

    /**
     * Reference count that both sides change: local open/close deltas and the peer's reported
     * deltas are both added here, guarded by referenceLock.
     */
    private AtomicInteger referenceNum;

    private final Object referenceLock = new Object();

    /**
     * Cleared only by ClosedState; ends the SendTask loop and makes isAvailable() false.
     */
    private AtomicBoolean isAvailable;

    BrConnection(BluetoothSocket socket, IConnectionListener listener) {
        this.socket = socket;
        this.listener = listener;

        dataHeader = null;
        offset = 0;
        // Receive state starts expecting a full header at offset 0.
        dataLen = DataHeader.HEADER_LEN;
        header = new byte[DataHeader.HEADER_LEN];
        isHeader = true;
        isOccupied = false;
        name = TAG + ": " + this;
        dataQueue = new EqualChanceQueue();
        receiveDeque = new LinkedBlockingDeque<>(MAX_RECEIVE_ITEM_NUM);
        localSeqNum = new AtomicLong(0);
        globalSeqNum = new AtomicLong(0);
        referenceNum = new AtomicInteger(0);
        isAvailable = new AtomicBoolean(false);

        String localMac = BluetoothUtils.getBluetoothAddress();
        if (localMac != null && !localMac.equals("")) {
            // Colons are removed, the first four hex digits dropped and the remaining eight
            // shifted into the top 32 bits, e.g. AA:BB:CC:DD:EE:FF gives 0xCCDDEEFF00000000; with
            // no address it stays 0.
            seqNumBase = Long.valueOf(localMac.replace(":",""). substring(4), 16) << 32;
        }

        Utils.logd(name, "seqNumBase = " + seqNumBase);

        // With a null socket nothing starts until setSocket is called.
        if (socket != null) {
            init();
        }
    }

    /**
     * Maps the send type to the weight given to EqualChanceQueue: type 1 gives 64, types 2 and 4
     * give 8, any other type gives 1.
     */
    private int getPriority(int type) {
        int priority = 1;
        switch (type) {
            case 1:
                priority = 64;
                break;
            case 2:
            case 4:
                priority = 8;
                break;
            default:
                break;
        }
        return priority;
    }

    private void init() {
        stateMachine = new StateMachine(name);

        availableState = new AvailableState();
        closingState = new ClosingState();
        closedState = new ClosedState();

        // Allowed transitions; Closed can only go back to Available.
        stateMachine.addState(closedState, availableState);
        stateMachine.addState(availableState, closingState);
        stateMachine.addState(availableState, closedState);
        stateMachine.addState(closingState, availableState);
        stateMachine.addState(closingState, closedState);

        sendExecutor = Executors.newSingleThreadExecutor();
        receiveExecutor = Executors.newFixedThreadPool(THREAD_NUM);
        receiveExecutor.execute(new DeliverTask());
        receiveExecutor.execute(new ReceiveTask());

        // The connection starts Available with one reference standing for the open socket itself.
        stateMachine.setInitState(availableState);
        isAvailable.set(true);
        referenceNum.set(1);

        // An unconnected socket only queues CMD_CLOSED and setup continues; a null remote device
        // also returns early, leaving peerMac null.
        if (!socket.isConnected()) {
            Utils.loge(name, "init: socket is not connected!");
            stateMachine.sendMessage(CMD_CLOSED);
        }
        BluetoothDevice device = socket.getRemoteDevice();
        if (device == null) {
            Utils.loge(name, "init: device = null!");
            stateMachine.sendMessage(CMD_CLOSED);
            return;
        }
        peerMac = device.getAddress();
    }

    private void logNotifyReferenceResult(long seq, int ret) {
        Utils.logi(name, "notifyReference: seq = " + seq + ", ret = " + ret);
    }

    private void logNotifyRequestResult(long seq, int ret) {
        Utils.logi(name, "onNotifyRequest: onResult: seq = " + seq + ", ret = " + ret);
    }

    private static final int CMD_NOTIFY = 1;

    /**
     * notify peer that I have have added or dec a reference.
     * @param delta reference changed.
     */
    private void notifyReference(int delta) {
        // The lock keeps the count change and the frame reporting it together, so the peer sees
        // counts in the order they were applied.
        synchronized (referenceLock) {
            int refNum = referenceNum.addAndGet(delta);
            Utils.logi(name, "notifyReference: delta = " + delta + ", new referenceNum = " + refNum);
            if (refNum <= 0) {
                // Reaching zero starts closing, but the request below is still sent because module
                // 11 bypasses the closed check in postBytes; e.g. count 1 and close() give count
                // 0, CMD_CLOSE and a request with delta -1 and count 0.
                stateMachine.sendMessage(CMD_CLOSE);
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(KEY_METHOD, ConnectionMethod.NOTIFY_REQUEST);
                jsonObject.put(KEY_DELTA, delta);
                jsonObject.put(KEY_REFERENCE_NUM, refNum);
                postBytes(11, getSeqNum(), 0,
                    jsonObject.toString().getBytes(StandardCharsets.UTF_8), this::logNotifyReferenceResult);
            } catch (JSONException e) {
                Utils.loge(name, "notifyReference: Exception: " + e.getMessage());
            }
        }
    }

    private static final int CMD_NOTIFY_REQUEST = 2;

    /**
     * Applies a delta reported by the peer to the local count and decides how to answer it.
     */
    private void onNotifyRequest(int delta, int peerReferenceNum) {
        synchronized (referenceLock) {
            int myReferenceNum = referenceNum.addAndGet(delta);
            Utils.logi(name, "onNotifyRequest: delta = " + delta
                + ", peerRef = " + peerReferenceNum
                + ", myRef = " + myReferenceNum);

            // While the peer still holds references, nothing is sent back.
            if (peerReferenceNum > 0) {
                Utils.logi(name, "onNotifyRequest: peerRef > 0.");
            } else {
                Utils.logi(name, "onNotifyRequest: peerRef <= 0.");
                // Both counts at zero: the socket is closed at once, which fails the blocking read
                // in ReceiveTask and leads to CMD_CLOSED; e.g. both at 1, the peer closes, local 1
                // plus -1 gives 0.
                if (myReferenceNum <= 0) {
                    Utils.logi(name, "onNotifyRequest: close now.");
                    stateMachine.sendMessage(CMD_CLOSE);
                    closeNow();
                    return;
                }

                // The peer has dropped to zero but this side has gained a reference meanwhile, so
                // the local count is sent back to pull the peer out of ClosingState.
                Utils.logi(name, "onNotifyRequest: myRef > 0.");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(KEY_METHOD, ConnectionMethod.NOTIFY_RESPONSE);
                    jsonObject.put(KEY_REFERENCE_NUM, myReferenceNum);
                    postBytes(11, getSeqNum(), 0,
                        jsonObject.toString().getBytes(StandardCharsets.UTF_8),
                        this::logNotifyRequestResult);
                } catch (JSONException e) {
                    Utils.loge(name, "onNotifyRequest: Exception: " + e.getMessage());
                }
            }
        }
    }

    private static final int CMD_NOTIFY_RESPONSE = 3;

    /**
     * The reported count is only logged; CMD_RECOVERY returns ClosingState to Available.
     */
    private void onNotifyResponse(int peerReferenceNum) {
        Utils.loge(name, "onNotifyResponse: peerRef = " + peerReferenceNum);
        stateMachine.sendMessage(CMD_RECOVERY);
    }

    private static final int CMD_CLOSE = 5;

    /**
     * Closing the socket makes the reads in ReceiveTask throw, which is how the receive side is
     * stopped.
     */
    void closeNow() {
        Utils.loge(name, "closeNow: enter.");
        try {
            socket.close();
        } catch (IOException e) {
            Utils.loge(name, "closeNow: Exception: " + e.getMessage());
        }
    }

    private static final int CMD_CLOSED = 6;

    /**
     * @return -1 something wrong occurred.
     * 0 otherwise.
     */
    private int receiveHeader(InputStream inputStream) {
        Utils.logd(name, "receiveHeader: enter.");
        // Reached after ReceiveTask reset a negative dataLen to 0: resume the body of a known
        // header, or restart a header read.
        if (dataLen == 0) {
            Utils.loge(name, "already receive a whole header!");
            if (dataHeader != null) {
                dataLen = dataHeader.dataLen;
                isHeader = false;
                return 0;
            }
            dataLen = DataHeader.HEADER_LEN;
            return 0;
        }

        try {
            // A read may return fewer bytes than requested; offset and dataLen carry the remainder
            // to the next call.
            int ret = inputStream.read(header, offset, dataLen);
            offset += ret;
            dataLen -= ret;
        } catch (IOException ioException) {
            Utils.loge(name, "receiveHeader: Exception: " + ioException.getMessage());
            return -1;
        }

        // Partial header: return 0 so ReceiveTask loops and reads the rest.
        if (dataLen > 0) {
            Utils.logd(name, "receiveHeader: not enough header.");
            return 0;
        }

        dataHeader = new DataHeader(header);
        offset = 0;
        dataLen = dataHeader.dataLen;
        Utils.logi(name, "receiveHeader: a whole header, dataLen = " + dataLen);
        // A negative length returns -1, which ends ReceiveTask and closes the connection.
        if (dataLen < 0) {
            Utils.loge(name, "receiveHeader: invalid dataLen = " + dataLen);
            return -1;
        }
        // A header declaring 0 bytes leaves dataLen 0, so the next receiveBody call switches back
        // to header mode without queuing an item.
        data = new byte[Math.min(dataLen, BODY_BUFFER_CHUNK)];
        isHeader = false;
        return 0;
    }

    private int receiveBody(InputStream inputStream) {
        Utils.logd(name, "receiveBody: enter.");
        // Zero bytes remaining on entry: go straight back to expecting a header.
        if (dataLen == 0) {
            Utils.loge(name, "already receive a whole body!");
            isHeader = true;
            dataLen = DataHeader.HEADER_LEN;
            return 0;
        }

        try {
            if (data.length - offset <= 0) {
                // The buffer grows only when full, by the larger of its size and 64 KiB but never
                // past the remaining length, e.g. a 200000-byte body grows 65536 to 131072 to
                // 200000, so the final array equals the declared length.
                int grow = Math.min(dataLen, Math.max(offset, BODY_BUFFER_CHUNK));
                data = Arrays.copyOf(data, offset + grow);
            }
            // Each read is capped by both the bytes still owed and the free space in the buffer.
            int ret = inputStream.read(data, offset, Math.min(dataLen, data.length - offset));
            offset += ret;
            dataLen -= ret;
        } catch (IOException ioException) {
            Utils.loge(name, "receiveBody: Exception: " + ioException.getMessage());
            return -1;
        }

        if (dataLen > 0) {
            Utils.logd(name, "receiveBody: not enough body.");
            return 0;
        }

        ReceiveItem item = new ReceiveItem(dataHeader, data);
        Utils.logi(name, "receiveBody: a whole body, seq = " + dataHeader.seqNum);
        try {
            // Module 14 frames jump ahead of queued frames so DeliverTask hands them out next.
            if (dataHeader.module == 14) {
                receiveDeque.putFirst(item);
            } else {
                receiveDeque.putLast(item);
            }
        } catch (InterruptedException e) {
            Utils.loge(name, "receiveBody: Exception: " + e.getMessage());
        }
        // State is reset for the next header even if the put was interrupted and the item dropped.
        offset = 0;
        dataLen = DataHeader.HEADER_LEN;
        data = null;
        isHeader = true;
        return 0;
    }

    /**
     * Asynchronous: queues a -1 delta that only AvailableState acts on; ClosingState and
     * ClosedState ignore CMD_NOTIFY.
     */
    public void close() {
        stateMachine.sendMessage(CMD_NOTIFY, -1, 0);
        Utils.logi(name, "close: leave.");
    }

    @Override
    public boolean getAuth() {
        return false;
    }

    public int getConnectionRef() {
        return referenceNum.get();
    }

    @Override
    public int getFd() {
        return -1;
    }

    @Override
    public long getGlobalSeqNum() {
        // High 32 bits come from seqNumBase and low 32 bits from a counter that wraps, e.g. base
        // 0xCCDDEEFF00000000 and counter 5 give 0xCCDDEEFF00000005.
        return seqNumBase | (globalSeqNum.getAndAdd(1) & 0xffffffffL);
    }

    @Override
    public String getPeerDeviceID() {
        return "";
    }

    @Override
    public String getPeerIP() {
        return "";
    }

    @Override
    public String getPeerMac() {
        return peerMac;
    }

    @Override
    public String getPeerSsid() {
        return "";
    }

    @Override
    public long getSeqNum() {
        // Also consumed by this class's own control frames, so callers may see gaps.
        return localSeqNum.getAndAdd(1);
    }

    @Override
    public int getType() {
        return 16777216;
    }

    @Override
    public boolean isAvailable() {
        // Requires the state flag and a still-connected socket.
        if (isAvailable.get() && socket != null && socket.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    boolean isClosing() {
        // True once the reference count has reached zero or below.
        return referenceNum.get() <= 0;
    }

    @Override
    public boolean isServer() {
        return false;
    }

    synchronized void occupy() {
        // Cancelling the pending release first means each call restarts the full 60-second window.
        stateMachine.removeMessages(CMD_OCCUPY_RELEASE);
        isOccupied = true;
        stateMachine.sendMessageDelayed(CMD_OCCUPY_RELEASE, TIMEOUT_OCCUPY);
    }

    public boolean open() {
        Utils.logi(name, "open: enter.");
        synchronized (referenceLock) {
            // A connection whose count already reached zero cannot be reopened.
            if (referenceNum.get() <= 0) {
                return false;
            }
        }
        // The +1 is applied and sent to the peer later on the state machine thread; true only
        // means it was queued.
        stateMachine.sendMessage(CMD_NOTIFY, 1, 0);
        Utils.logi(name, "open: leave.");
        return true;
    }

    @Override
    public void postBytes(int module, long seqNum, int type, byte[] raw, ISendListener sendListener) {
        // A null payload is dropped without calling sendListener.
        if (raw == null) {
            Utils.loge(name, "postBytes: raw = null!");
            return;
        }

        // Once the count reaches zero, only module 11 control frames may still be sent; others get
        // result -8.
        if (module != 11 && referenceNum.get() <= 0) {
            Utils.loge(name, "postBytes: closing or closed, cannot send!");
            if (sendListener != null) {
                sendListener.onResult(seqNum, -8);
            }
            return;
        }

        byte[] header = DataHeader.formHeader(module, seqNum, type, raw.length);
        byte[] data = new byte[raw.length + DataHeader.HEADER_LEN];
        System.arraycopy(header, 0, data, 0, DataHeader.HEADER_LEN);
        System.arraycopy(raw, 0, data, DataHeader.HEADER_LEN, raw.length);

        SendItem item = new SendItem(seqNum, data, sendListener);
        // The queue groups items by calling Binder pid; outside a Binder call this is the current
        // process's pid.
        int pid = Binder.getCallingPid();
        Utils.logi(name, "postBytes: pid = " + pid);
        dataQueue.putItem(pid, getPriority(type), item);
    }

    /**
     * Installs a socket for a connection built with null and runs init on it.
     */
    public void setSocket(BluetoothSocket socket) {
        this.socket = socket;
        if (socket != null) {
            init();
        }
    }

    @Override
    public void postBytes(int module, long seqNum, int type, byte[] raw, ISendListener sendListener,
        Map<String, Object> extras) {
        // The extras map is not used.
        postBytes(module, seqNum, type, raw, sendListener);
    }

    private static final int CMD_RECOVERY = 4;

    private static final int CMD_OCCUPY_RELEASE = 7;

    private class AvailableState implements State {
        @Override
        public void enter() {
            Utils.logi(name, "AvailableState: enter.");

            // A pending CMD_RECOVERY is cancelled so it cannot fire after the state has been
            // re-entered.
            stateMachine.removeMessages(CMD_RECOVERY);
            isAvailable.set(true);

            // ClosedState shuts the send executor down, so a recovered connection needs a new one.
            if (sendExecutor.isShutdown()) {
                Utils.logi(name, "AvailableState: sendExecutor is shutdown.");
                sendExecutor = Executors.newSingleThreadExecutor();
            }
            // On each entry a SendTask is submitted; the executor is single-threaded, so a later
            // task waits until an earlier one returns.
            sendExecutor.execute(new SendTask());
        }

        @Override
        public void processMessage(Message msg) {
            Utils.logi(name, "AvailableState: processMessage: msg.what = " + msg.what);
            switch (msg.what) {
                case CMD_NOTIFY:
                    // Only decrements are deferred while occupied; increments are applied at once.
                    if (msg.arg1 < 0 && isOccupied) {
                        Utils.logi(name, "AvailableState: CMD_NOTIFY: isOccupied, process later.");
                        stateMachine.sendMessageDelayed(CMD_NOTIFY, Integer.valueOf(msg.arg1), TIMEOUT_TRY_AGAIN);
                    } else {
                        notifyReference(msg.arg1);
                    }
                    break;
                case CMD_NOTIFY_REQUEST:
                    if (msg.arg1 < 0 && isOccupied) {
                        Utils.logi(name, "AvailableState: CMD_NOTIFY_REQUEST: isOccupied, process later.");
                        stateMachine.sendMessageDelayed(CMD_NOTIFY_REQUEST, msg.arg1, msg.arg2, TIMEOUT_TRY_AGAIN);
                    } else {
                        onNotifyRequest(msg.arg1, msg.arg2);
                    }
                    break;
                case CMD_OCCUPY_RELEASE:
                    // The 60-second occupy window has ended.
                    isOccupied = false;
                    break;
                case CMD_CLOSE:
                    // Entering ClosingState and scheduling recovery gives the peer one second to
                    // confirm via CMD_CLOSED; otherwise CMD_RECOVERY returns to Available.
                    stateMachine.transition(closingState);
                    stateMachine.sendMessageDelayed(CMD_RECOVERY, TIMEOUT_DISCONNECT);
                    break;
                case CMD_CLOSED:
                    stateMachine.transition(closedState);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Waiting window after the count reached zero; CMD_NOTIFY is ignored here and peer requests
     * are handled without the occupy deferral.
     */
    private class ClosingState implements State {
        @Override
        public void enter() {
            Utils.logi(name, "ClosingState: enter.");
            return;
        }

        @Override
        public void processMessage(Message msg) {
            Utils.logi(name, "ClosingState: processMessage: msg.what = " + msg.what);
            switch (msg.what) {
                case CMD_NOTIFY_REQUEST:
                    onNotifyRequest(msg.arg1, msg.arg2);
                    break;
                case CMD_NOTIFY_RESPONSE:
                    onNotifyResponse(msg.arg1);
                    break;
                case CMD_RECOVERY:
                    stateMachine.transition(availableState);
                    break;
                case CMD_CLOSED:
                    stateMachine.transition(closedState);
                    break;
                case CMD_OCCUPY_RELEASE:
                    isOccupied = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Final state: tears down both pipelines and the socket.
     */
    private class ClosedState implements State {
        @Override
        public void enter() {
            Utils.logi(name, "ClosedState: enter, connection = " + BrConnection.this);
            // The listener is told before the send executor is shut down.
            isAvailable.set(false);
            if (listener != null) {
                listener.onConnectionDisabled(BrConnection.this);
            }
            // A one-byte module 11 item is queued, which postBytes accepts even at count zero,
            // before shutdownNow interrupts the send thread.
            postBytes(11, getSeqNum(), 1,
                new byte[1], null);
            sendExecutor.shutdownNow();

            // Pending messages are dropped and the state machine quits, so later sendMessage calls
            // have no effect here.
            stateMachine.removeMessages(CMD_CLOSE);
            stateMachine.removeMessages(CMD_NOTIFY_REQUEST);
            stateMachine.removeMessages(CMD_NOTIFY_RESPONSE);
            stateMachine.removeMessages(CMD_RECOVERY);
            stateMachine.removeMessages(CMD_CLOSED);
            stateMachine.quit();

            // A SHUT_DOWN frame at the back of the deque lets DeliverTask stop after the frames
            // ahead of it; putLast waits if five items are already queued.
            DataHeader header = new DataHeader();
            header.module = 11;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(KEY_METHOD, ConnectionMethod.SHUT_DOWN);
                ReceiveItem message = new ReceiveItem(header, jsonObject.toString().getBytes
                    (StandardCharsets.UTF_8));
                receiveDeque.putLast(message);
            } catch (InterruptedException | JSONException e) {
                Utils.loge(name, "ClosedState: enter: Exception: " + e.getMessage());
            }
            // Interrupts DeliverTask and ReceiveTask; closing the socket then also fails any
            // blocked read.
            receiveExecutor.shutdownNow();
            closeNow();
        }

        @Override
        public void processMessage(Message msg) {
            Utils.loge(name, "ClosedState: already closed, msg.what = " + msg.what);
            // Only CMD_RECOVERY leaves this state; every other message is only logged.
            if (msg.what == CMD_RECOVERY) {
                stateMachine.transition(availableState);
            }
        }
    }

    /**
     * Runs until SHUT_DOWN, a null listener, an interrupt or bad JSON, taking items in deque
     * order.
     */
    private class DeliverTask implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    ReceiveItem item = receiveDeque.takeFirst();
                    DataHeader header = item.getHeader();
                    // Module 11 bodies are JSON control messages and are turned into state machine
                    // messages rather than delivered.
                    if (header.module == 11) {
                        String data = new String(item.getData(), StandardCharsets.UTF_8);
                        Utils.logi(name, "DeliverTask: MODULE_CONNECTION: data: " + data);
                        JSONObject jsonObject = new JSONObject(data);
                        int method = jsonObject.optInt(KEY_METHOD, 0);
                        int delta;
                        int peerReferenceNum;
                        switch (method) {
                            case ConnectionMethod.NOTIFY_REQUEST:
                                delta = jsonObject.optInt(KEY_DELTA, 0);
                                // Missing count keys default to this side's current count.
                                peerReferenceNum = jsonObject.optInt(KEY_REFERENCE_NUM, referenceNum.get());
                                stateMachine.sendMessage(CMD_NOTIFY_REQUEST, delta, peerReferenceNum);
                                break;
                            case ConnectionMethod.NOTIFY_RESPONSE:
                                peerReferenceNum = jsonObject.optInt(KEY_REFERENCE_NUM, referenceNum.get());
                                stateMachine.sendMessage(CMD_NOTIFY_RESPONSE, peerReferenceNum, 0);
                                break;
                            // Sent only by ClosedState; ending here stops delivery without another
                            // CMD_CLOSED.
                            case ConnectionMethod.SHUT_DOWN:
                                Utils.loge(name, "DeliverTask: MODULE_CONNECTION: METHOD_SHUT_DOWN: shut down now.");
                                return;
                            default:
                                Utils.loge(name, "DeliverTask: MODULE_CONNECTION: unhandled message!");
                                break;
                        }
                    } else {
                        // With no listener the task ends and received data stays queued.
                        if (listener == null) {
                            Utils.loge(name, "DeliverTask: listener = null!");
                            return;
                        }
                        listener.onDataReceived(BrConnection.this, header.module, header.seqNum, item.getData());
                    }
                }
            } catch (InterruptedException | JSONException inteException) {
                // Interruption or a malformed control body closes the connection.
                Utils.loge(name, "DeliverTask: Exception: " + inteException.getMessage());
                stateMachine.sendMessage(CMD_CLOSED);
                return;
            }
        }
    }

    private class ReceiveTask implements Runnable {
        @Override
        public void run() {
            // The stream is closed when the loop ends, and the finally block sends CMD_CLOSED on
            // every exit path.
            try (InputStream inputStream = socket.getInputStream()) {
                while (true) {
                    // A negative dataLen is reset to 0 so the next call takes the dataLen == 0
                    // recovery path.
                    if (dataLen < 0) {
                        Utils.loge(name, "ReceiveTask: error occurred!");
                        dataLen = 0;
                        offset = 0;
                    }
                    int ret;
                    if (isHeader) {
                        ret = receiveHeader(inputStream);
                    } else {
                        ret = receiveBody(inputStream);
                    }
                    // Only a read error or an invalid header length gives a negative result.
                    if (ret < 0) {
                        return;
                    }
                }
            } catch (IOException ioException) {
                Utils.loge(name, "ReceiveTask: Exception: " + ioException.getMessage());
            } finally {
                stateMachine.sendMessage(CMD_CLOSED);
            }
        }
    }

    private class SendTask implements Runnable {
        @Override
        public void run() {
            Utils.logi(name, "SendTask: begin.");
            try {
                OutputStream outputStream = socket.getOutputStream();
                // The loop ends once ClosedState clears isAvailable.
                while (isAvailable.get()) {
                    SendItem item = dataQueue.getItem();
                    // Null items are skipped and the queue is polled again.
                    if (item == null || item.getData() == null) {
                        Utils.loge(name, "SendTask: item = null!");
                        continue;
                    }

                    ISendListener sendListener = item.getListener();

                    Utils.logi(name, "SendTask: before write, data'len = " + item.getData().length + ", seq = " +
                            item.getSeq());

                    // Each frame, header and payload together, is written in one call.
                    outputStream.write(item.getData());
                    Utils.logi(name, "SendTask: after write.");

                    // Result 0 is reported only after the write returned without throwing.
                    if (sendListener != null) {
                        sendListener.onResult(item.getSeq(), 0);
                    }
                }
                Utils.logi(name, "SendTask: end.");
            } catch (IOException ioException) {
                // A failed write closes the whole connection; items still queued get no result.
                Utils.loge(name, "SendTask: Exception: " + ioException.getMessage());
                stateMachine.sendMessage(CMD_CLOSED);
            }
        }
    }
}
