/*
 * Wakes and detects nearby devices over Bluetooth BR through one handler thread shared by all
 * instances, along two paths. In the MAC path, startBrDiscoverWithMacST queues a request with a
 * detect payload. The handler runs one request at a time as currentWakeUpCommand, opens a BR
 * connection and sends the payload, and handleBrDiscoveryWithMac answers a detect with an ack or
 * reports an ack's sender, provided the account hashes match. Failure, the discover timeout or
 * handleBrDiscoverSuccess ends the request and starts the next one. In the UUID path,
 * startDiscoveryST opens one inner channel per device, and its listener reports the device once
 * the channel opens.
 */
package com.hihonor.hwddmp.devicemonitor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.connection.bluetooth.br.BrConnection;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.service.DeviceRepository;
import com.hihonor.hwddmp.service.NodeInfo;
import com.hihonor.hwddmp.servicebus.proxychannel.IInnerChannelListener;
import com.hihonor.hwddmp.servicebus.proxychannel.ProxyChannelManager;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.wakeup.WakeUpResultCallback;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;
import unnamed.TextBuilders;

public class BrMonitorST extends DeviceMonitor {
    private static final String TAG = "BrMonitorST";

    /**
     * The same name identifies the channels opened in startDiscoveryInner and the listener
     * registered in registerInfoChangeListener.
     */
    private static final String CHANNEL_NAME = BrMonitorST.class.getName();

    /**
     * Message codes for sBrHandler; DEVICE_DETECT carries the device UUID in its data bundle under
     * the key deviceUuid.
     */
    private static final int DEVICE_DETECT = 0;

    private static final int DETECT_ACK = 1;

    /**
     * Both this code and CMD_START_WAKE_UP make the handler take the next queued request when none
     * is in flight; this one is sent after a request ends, the other by startBrDiscoverWithMacST.
     */
    private static final int DEVICE_WAKE_UP_WITH_MAC = 2;

    /**
     * On arrival the handler reports the current request as failed; both wake-up outcome handlers
     * cancel a pending one.
     */
    private static final int DEVICE_WAKE_UP_TIMEOUT = 3;

    /**
     * Posted 2 seconds after the payload is sent; unless handleBrDiscoverSuccess cancels it first,
     * the connection is closed and the next request starts.
     */
    private static final int DEVICE_DISCOVER_TIMEOUT = 4;

    private static final int CMD_START_WAKE_UP = 5;

    /**
     * Carries the BrConnection in msg.obj; posted by handleBrDiscoverSuccess with a 5-second
     * delay.
     */
    private static final int CMD_CLOSE_CONNECTION = 6;

    /**
     * Static, so all instances share one handler; each constructor replaces it with a handler
     * bound to the new instance, and later posts from any instance go to that newest handler.
     */
    private static BrHandler sBrHandler;

    /**
     * One looper thread for every instance, recreated by initHandler only if it is missing or has
     * died.
     */
    private static HandlerThread sBrThread;

    /**
     * How long an inner channel opened by startDiscoveryInner may stay pending, 20 seconds, before
     * its timeout closes it.
     */
    private final int TIMEOUT_MS = 20000;

    /**
     * Pending inner channels keyed by device UUID, at most one entry per device, guarded by
     * synchronizing on the map itself.
     */
    private final HashMap<String, ChannelInfo> channelInfoMap = new HashMap<>();

    /**
     * MAC wake-up requests waiting to run; offered on the caller's thread by
     * startBrDiscoverWithMacST and polled on the handler thread, which is why a concurrent queue
     * is used.
     */
    private ConcurrentLinkedQueue<BrConnectionInfo> unhandledBrWakeUpCommand = new ConcurrentLinkedQueue<>();

    /**
     * Used to report a discovery failure when an inner channel cannot be opened.
     */
    private ReportConstructErrorType mReportConstructErrorType = null;

    private DeviceRepository deviceRepo;

    /**
     * The single request in flight; while it is non-null the handler leaves the queue alone. It is
     * cleared by handleWakeUpFail, handleBrDiscoverTimeout and handleBrDiscoverSuccess, each of
     * which then sends DEVICE_WAKE_UP_WITH_MAC to start the next request.
     */
    private BrConnectionInfo currentWakeUpCommand;

    /**
     * Source of the user id and of the JSON payload; it is dereferenced without a null check, so
     * setNodeInfo must run before startBrDiscoverWithMacST or handleBrDiscoveryWithMac.
     */
    private NodeInfo mNodeInfo = null;

    /**
     * Delay before a connection is closed after discover success.
     */
    private static final int TIMEOUT_CLOSE_CONNECTION = 5 * 1000;
    /**
     * Connect timeout handed to each BR connection attempt.
     */
    private static final int TIMEOUT_BR_CONNECT_WITH_MAC = 5 * 1000;
    /**
     * Time allowed after sending the payload for handleBrDiscoverSuccess to be called before the
     * connection is dropped.
     */
    private static final int TIMEOUT_BR_DISCOVER_WITH_MAC = 2 * 1000;
    /**
     * Keys and role values of the wake-up payload: a detect message is answered with an ack, and
     * both carry the sender's device id and a 6-character account hash.
     */
    private static final String KEY_ROLE = "role";
    private static final String KEY_ACCOUNT_HASH = "accountHash";
    private static final String ROLE_DETECT = "detect";
    private static final String ROLE_ACK = "ack";
    private static final String KEY_DEVICE_ID = "deviceId";

    /**
     * One queued MAC wake-up request: who asked (package name and request id), where to connect,
     * the outcome callback, the detect payload to send, and the connection once it is open.
     */
    private class BrConnectionInfo {
        private WakeUpResultCallback wakeUpResult;

        private String mac;

        private String packageName;

        private int requestId;

        private IConnection connection;

        private byte[] data;

        public IConnection getConnection() {
            return connection;
        }

        public byte[] getData() {
            return data;
        }

        public String getMac() {
            return mac;
        }

        public String getPackageName() {
            return packageName;
        }

        public int getRequestId() {
            return requestId;
        }

        public WakeUpResultCallback getWakeUpResult() {
            return wakeUpResult;
        }

        public void setConnection(IConnection connection) {
            this.connection = connection;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setRequestId(int requestId) {
            this.requestId = requestId;
        }

        public void setWakeUpResult(WakeUpResultCallback callback) {
            this.wakeUpResult = callback;
        }
    }

    /**
     * Bookkeeping for one pending inner channel: its id, so onChannelClosed can tell a stale close
     * from the live channel, and the timeout task to cancel when the channel resolves.
     */
    private class ChannelInfo {
        private long channelId = 0L;

        private Runnable timeoutRunnable;

        ChannelInfo() {}

        long getChannelId() {
            return channelId;
        }

        Runnable getTimeoutRunnable() {
            return timeoutRunnable;
        }

        void setChannelId(long id) {
            channelId = id;
        }

        void setTimeoutRunnable(Runnable timeoutRunnable) {
            this.timeoutRunnable = timeoutRunnable;
        }
    }

    /**
     * initHandler runs first, so the static handler points at this instance from construction on.
     */
    public BrMonitorST(Context context, PublishInfo publishInfo, OnDeviceFoundListener listener,
                       DeviceRepository deviceRepo) {
        super(TAG, context, publishInfo, listener);
        initHandler();
        mReportConstructErrorType = new ReportConstructErrorType();
        this.deviceRepo = deviceRepo;
    }

    /**
     * Both channel callbacks hop onto sBrHandler, so they run one at a time with
     * startDiscoveryInner and the channel timeouts.
     */
    private IInnerChannelListener deviceChangeListener = new IInnerChannelListener() {
        @Override
        public void onChannelClosed(long channelId, final String deviceId) {
            sBrHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.i(TAG, TextBuilders.appendFrontHalf(deviceId,
                            new StringBuilder("onChannelClosed, channelId: ").append(channelId)
                                    .append(", deviceId:")));
                    synchronized (channelInfoMap) {
                        ChannelInfo channelInfo = channelInfoMap.get(deviceId);
                        if (null == channelInfo) {
                            LogUtil.i(TAG, "onChannelClosed channel info null,"
                                    + " device id: " + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId)
                                    + ", channelId: " + channelId);
                            return;
                        }

                        // A close for an older channel id must not drop the entry of a channel
                        // opened since then for the same device.
                        if (channelInfo.getChannelId() != channelId) {
                            LogUtil.i(TAG, "onChannelClosed find new channel, device id: "
                                    + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId)
                                    + ", old channelId: " + channelId + ", new channelId: "
                                    + channelInfo.getChannelId());
                            return;
                        }

                        // Cancelling the timeout keeps it from later removing a newer entry stored
                        // under this device's UUID.
                        channelInfoMap.remove(deviceId);
                        sBrHandler.removeCallbacks(channelInfo.getTimeoutRunnable());
                        LogUtil.i(TAG, "close channel, device id: " + DeviceInfoUtils
                                .toFrontHalfStrForPrint(deviceId) + ", channelId: " + channelId);
                    }
                }
            });
        }

        @Override
        public void onChannelOpened(final long channelId, final String deviceId, boolean isServer) {
            final String shortDeviceId = DeviceInfoUtils.toFrontHalfStrForPrint(deviceId);
            LogUtil.i(TAG, "onChannelOpened, device id: " + shortDeviceId + ", channelId: "
                    + channelId + ", isServer: " + isServer);
            sBrHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (channelInfoMap) {
                        // Without stored device info the channel is left open and its entry kept,
                        // so the 20-second timeout closes it later.
                        Optional<DeviceInfo> deviceInfoOptional = deviceRepo.getDeviceInfo(deviceId);
                        DeviceInfo deviceInfo = deviceInfoOptional.orElse(null);
                        if (deviceInfo == null) {
                            LogUtil.i(TAG, "sendDeviceInfo deviceInfo null,"
                                    + " device id: " + shortDeviceId);
                            return;
                        }

                        // An opened channel counts as the device being found: it is reported under
                        // the short form of its UDID and the channel is then closed right away.
                        reportDiscovery(CommonUtils.getShortDeviceId(deviceInfo.getDeviceUdid()));

                        int ret = ProxyChannelManager.getInstance().closeChannel(channelId);
                        LogUtil.i(TAG, "close channel, device id: " + shortDeviceId
                                + ", channelId: " + channelId + ", ret: " + ret);
                        // Removing the entry lets a later startDiscoveryST for this device open a
                        // fresh channel; the timeout is cancelled so it does not fire for a
                        // channel already closed.
                        ChannelInfo channelInfo = channelInfoMap.get(deviceId);
                        channelInfoMap.remove(deviceId);
                        if (channelInfo != null) {
                            sBrHandler.removeCallbacks(channelInfo.getTimeoutRunnable());
                        }
                    }
                }
            });
        }

        @Override
        public void onMessageReceived(long channelId, final String deviceId, byte[] bytes) {
        }
    };

    public static void ignoreWakeUpMsg(long day, int value) {
        doIgnoreWakeUpMsg(day, value);
    }

    private static void doIgnoreWakeUpMsg(long day, int value) {
    }

    /**
     * Hex-encodes the hash bytes for the user id and keeps the first 6 hex characters, that is 3
     * bytes; a 40-character hex string becomes its first 6 characters, while an empty or shorter
     * string is returned unchanged. handleBrDiscoveryWithMac compares received hashes with this
     * value, so changing the length changes what counts as a match.
     */
    private String convertUserIdtoHashVal(long userId) {
        Log.i(TAG, "convertUserIdtoHashVal");
        String accountHash = CommonUtils.bytesToHexString(CommonUtils.getCurUserIDHashBytes(userId));
        if (!TextUtils.isEmpty(accountHash) && accountHash.length() >= 6) {
            accountHash = accountHash.substring(0, 6);
        }
        Log.i(TAG, "convertUserIdtoHashVal, accountHash : " + accountHash);
        return accountHash;
    }

    /**
     * Builds a found-device record from a peer's ack: the whole JSON text, the short form of its
     * deviceId field, type 3 and the peer's BR MAC.
     */
    private void reportBrWakeUpDiscovery(String brMac, JSONObject jsonObject) {
        String deviceId = CommonUtils.getShortDeviceId(jsonObject.optString(KEY_DEVICE_ID));
        PublishInfo info = new PublishInfo(jsonObject.toString(), deviceId, true);
        info.setType(3);
        info.setBrMac(brMac);
        getOnDeviceFoundListener().onDeviceFound(info);
    }

    /**
     * Called when the connection to the current request's MAC opens. Every queued request for the
     * same MAC is answered as successful too and removed from the queue. currentWakeUpCommand is
     * not cleared here; it stays in flight until handleBrDiscoverSuccess or the discover timeout.
     * For example, with A1 current and A2 and B1 queued, A1 and A2 succeed and only B1 remains.
     */
    private void handleWakeUpSuccess() {
        LogUtil.i(TAG, "wake up success");
        if (sBrHandler.hasMessages(DEVICE_WAKE_UP_TIMEOUT)) {
            sBrHandler.removeMessages(DEVICE_WAKE_UP_TIMEOUT);
        }
        currentWakeUpCommand.getWakeUpResult().onBrWakeUpSuccess(currentWakeUpCommand.getPackageName(),
                currentWakeUpCommand.getRequestId(), currentWakeUpCommand.getMac());
        for (BrConnectionInfo info : unhandledBrWakeUpCommand) {
            if (info.getMac().equals(currentWakeUpCommand.getMac())) {
                info.getWakeUpResult().onBrWakeUpSuccess(info.getPackageName(),
                        info.getRequestId(), info.getMac());
            }
        }
        unhandledBrWakeUpCommand.removeIf(brConnectionInfo -> isSameMacAsCurrent(brConnectionInfo));
    }

    private boolean isSameMacAsCurrent(BrConnectionInfo info) {
        return info.getMac().equals(currentWakeUpCommand.getMac());
    }

    /**
     * Reports the current request as failed and frees the slot, and the handler then starts the
     * next queued request. With no current request it only cancels the wake-up timeout.
     */
    private void handleWakeUpFail() {
        LogUtil.i(TAG, "wake up fail");
        if (sBrHandler.hasMessages(DEVICE_WAKE_UP_TIMEOUT)) {
            sBrHandler.removeMessages(DEVICE_WAKE_UP_TIMEOUT);
        }
        if (currentWakeUpCommand == null) {
            LogUtil.i(TAG, "command is null");
            return;
        }
        currentWakeUpCommand.getWakeUpResult().onBrWakeUpFailed(currentWakeUpCommand.getPackageName(),
                currentWakeUpCommand.getRequestId(), currentWakeUpCommand.getMac());
        currentWakeUpCommand = null;
        sBrHandler.sendEmptyMessage(DEVICE_WAKE_UP_WITH_MAC);
    }

    /**
     * handleMessage runs on the shared looper thread, so every case, and every channel timeout
     * posted to this handler, runs one at a time.
     */
    private class BrHandler extends Handler {
        private BrMonitorST brMonitor;

        BrHandler(Looper looper) {
            super(looper);
        }

        synchronized void setBrMonitor(BrMonitorST monitor) {
            brMonitor = monitor;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages arriving before initHandler has called setBrMonitor are dropped.
            if (brMonitor == null) {
                Log.i(TAG, "handleMessage: brMonitorST is null");
                return;
            }
            switch (msg.what) {
                case DEVICE_WAKE_UP_WITH_MAC:
                    // Only one request is in flight; this message is sent again whenever the
                    // current one ends, so the queued request still runs later.
                    if (currentWakeUpCommand != null) {
                        LogUtil.e(TAG, " wait....");
                        return;
                    }
                    currentWakeUpCommand = unhandledBrWakeUpCommand.poll();
                    if (currentWakeUpCommand == null) {
                        LogUtil.e(TAG, " command null return ....");
                        return;
                    }
                    String peerMac = currentWakeUpCommand.getMac();
                    startDiscoveryWithMacInner(peerMac);
                    break;
                case DEVICE_WAKE_UP_TIMEOUT:
                    handleWakeUpFail();
                    break;
                case DEVICE_DISCOVER_TIMEOUT:
                    handleBrDiscoverTimeout();
                    break;
                case DEVICE_DETECT:
                    String deviceUuid = msg.getData().getString("deviceUuid");
                    brMonitor.startDiscoveryInner(deviceUuid, msg.what);
                    break;
                case CMD_CLOSE_CONNECTION:
                    LogUtil.i(TAG, "close connection");
                    Object obj = msg.obj;
                    // Anything else, including a null obj, is ignored.
                    if(!(obj instanceof BrConnection)) {
                        LogUtil.e(TAG, "type error, ignore it");
                        return;
                    }
                    BrConnection connection = (BrConnection) obj;
                    ConnectionManager.getInstance().closeConnection(connection);
                    break;
                case CMD_START_WAKE_UP:
                    if (currentWakeUpCommand != null) {
                        LogUtil.e(TAG, " wait....");
                        return;
                    }
                    currentWakeUpCommand = unhandledBrWakeUpCommand.poll();
                    if (currentWakeUpCommand == null) {
                        LogUtil.e(TAG, " command null return ....");
                        return;
                    }
                    String mac = currentWakeUpCommand.getMac();
                    startDiscoveryWithMacInner(mac);
                    break;
                default:
                    break;
            }
        }
    }

    private void initHandler() {
        // The thread is started only when missing or dead; getLooper blocks until its looper is
        // ready.
        if (sBrThread == null || !sBrThread.isAlive()) {
            sBrThread = new HandlerThread(getName());
            sBrThread.start();
        }
        // the inner handler works on the instance that created it, so each monitor gets its own
        sBrHandler = new BrHandler(sBrThread.getLooper());
        sBrHandler.setBrMonitor(this);
    }

    @Override
    public void startDiscovery(StartDiscoveryListener startDiscoveryListener) {
    }

    @Override
    public void stopDiscovery(StopDiscoveryListener stopDiscoveryListener) {
    }

    @Override
    public void deviceMonitorEnable(DeviceMonitorListener deviceMonitorListener,
                                    boolean enable) {
    }

    @Override
    public void setRequestFlag(boolean needDeviceInfo) {
        super.setRequestFlag(needDeviceInfo);
    }

    /**
     * Sends the payload on the given connection with its current sequence number; used both for
     * the outgoing detect and for the ack reply.
     */
    private void sendWakeUpMsg(IConnection connection, byte[] data) {
        connection.postBytes(21, connection.getSeqNum(), 0, data, new TextBuilders());
    }

    /**
     * Queues a wake-up request for mac with a detect payload holding the local device id, the
     * 6-character account hash and role detect, then signals the handler. If another request is in
     * flight, the handler returns and this one waits for the next DEVICE_WAKE_UP_WITH_MAC.
     */
    public void startBrDiscoverWithMacST(String packageName, int requestId, String mac,
                                         WakeUpResultCallback wakeUpResult) {
        LogUtil.i(TAG, CommonHelpers.appendSecureMac(mac, new StringBuilder("start discover with mac : ")));
        BrConnectionInfo brInfo = new BrConnectionInfo();
        brInfo.setMac(mac);
        brInfo.setPackageName(packageName);
        brInfo.setRequestId(requestId);
        brInfo.setWakeUpResult(wakeUpResult);
        HashMap<String, String> map = new HashMap<>();
        map.put(KEY_DEVICE_ID, CommonUtils.getLocalDeviceId());
        map.put(KEY_ACCOUNT_HASH, convertUserIdtoHashVal(mNodeInfo.getUserId()));
        map.put(KEY_ROLE, ROLE_DETECT);
        // The payload is built now, so it carries the account hash as it is at queue time, not
        // when the connection opens.
        brInfo.setData(mNodeInfo.getInfoJsonString(map).getBytes(StandardCharsets.UTF_8));
        unhandledBrWakeUpCommand.offer(brInfo);
        Message message = sBrHandler.obtainMessage();
        message.what = CMD_START_WAKE_UP;
        sBrHandler.sendMessage(message);
    }

    /**
     * Handles a payload from a peer. A detect whose account hash equals ours gets an ack sent back
     * on the same connection, and an ack with a matching hash reports the peer as found under the
     * connection's peer MAC. A differing hash or an unknown or missing role (optString yields an
     * empty string) ends without a reply; text that is not a JSON object throws JSONException,
     * which is caught.
     */
    public void handleBrDiscoveryWithMac(IConnection connection, int direction, long channelId,
                                         byte[] data) {
        try {
            LogUtil.i(TAG, "on data received");
            String recvInfo = new String(data, StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(recvInfo);
            String role = jsonObject.optString(KEY_ROLE);
            String accountHash = jsonObject.optString(KEY_ACCOUNT_HASH);
            switch (role) {
                case ROLE_DETECT:
                    if (!accountHash.equals(convertUserIdtoHashVal(mNodeInfo.getUserId()))) {
                        LogUtil.e(TAG, " accountHash is not same! return "
                                + accountHash + " local : " + mNodeInfo.getUserId());
                        return;
                    }
                    HashMap<String, String> fields = new HashMap<>();
                    fields.put(KEY_ACCOUNT_HASH, convertUserIdtoHashVal(mNodeInfo.getUserId()));
                    fields.put(KEY_ROLE, ROLE_ACK);
                    fields.put(KEY_DEVICE_ID, CommonUtils.getLocalDeviceId());
                    sendWakeUpMsg(connection, mNodeInfo.getInfoJsonString(fields).getBytes(StandardCharsets.UTF_8));
                    break;
                case ROLE_ACK:
                    if (!accountHash.equals(convertUserIdtoHashVal(mNodeInfo.getUserId()))) {
                        LogUtil.e(TAG, " accountHash is not same! return "
                                + accountHash + " local : " + mNodeInfo.getUserId());
                        return;
                    }
                    reportBrWakeUpDiscovery(connection.getPeerMac(), jsonObject);
                    // The request itself is not finished here; that is left to
                    // handleBrDiscoverSuccess or the discover timeout.
                    if (currentWakeUpCommand == null) {
                        LogUtil.i(TAG, "command is null");
                        return;
                    }
                    break;
                default:
                    LogUtil.e(TAG, "unexpected role, not to handle it");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a BR connection of type 16777216 to mac with a 5-second connect limit; the listener
     * turns an open into success for the current request and a failed open into handleWakeUpFail.
     */
    private void startDiscoveryWithMacInner(String mac) {
        ConnectionInfo info = new ConnectionInfo();
        info.setType(16777216);
        info.setClientListener(new IConnectionClientListener() {
            @Override
            public void onConnectionEnabled(IConnection iConnection) {
                LogUtil.i(TAG, "on connection enabled");
                if (iConnection == null) {
                    LogUtil.e(TAG, "connectDevice: onConnectionEnabled: connection = null!");
                    return;
                }

                // Connections of another type, or for a MAC other than the current request's, are
                // ignored, so a late callback from an earlier request cannot act on the current
                // one.
                if (iConnection.getType() != 16777216) {
                    LogUtil.d(TAG, "connectBr: not expected BR connection.");
                    return;
                }
                if (currentWakeUpCommand == null || !currentWakeUpCommand.getMac().equals(iConnection.getPeerMac())) {
                    LogUtil.i(TAG, "command is null");
                    return;
                }
                // The connection is stored before handleWakeUpSuccess so the discover timeout can
                // close it, and the 2-second timeout is armed before the payload goes out so an
                // early success call can cancel it.
                if (currentWakeUpCommand.getData() != null) {
                    LogUtil.i(TAG, "need to send msg to remote");
                    currentWakeUpCommand.setConnection(iConnection);
                    handleWakeUpSuccess();
                    sBrHandler.sendEmptyMessageDelayed(DEVICE_DISCOVER_TIMEOUT,
                            TIMEOUT_BR_DISCOVER_WITH_MAC);
                    sendWakeUpMsg(iConnection, currentWakeUpCommand.getData());
                }
            }

            @Override
            public void onOpenFailed(ConnectionInfo connectionInfo, int i) {
                LogUtil.i(TAG, "on connection failed");
                handleWakeUpFail();
            }
        });
        info.setPeerMac(mac);
        info.setBrConnectionTimeout(TIMEOUT_BR_CONNECT_WITH_MAC);
        ConnectionManager.getInstance().openConnection(info);
    }

    /**
     * Runs when no discover success came within 2 seconds: closes the connection at once, frees
     * the slot and starts the next request. Does nothing if no request is in flight.
     */
    public void handleBrDiscoverTimeout() {
        LogUtil.i(TAG, "br discover timeout");
        if (currentWakeUpCommand != null) {
            ConnectionManager.getInstance().closeConnection(currentWakeUpCommand.getConnection());
            currentWakeUpCommand = null;
            sBrHandler.sendEmptyMessage(DEVICE_WAKE_UP_WITH_MAC);
        }
    }

    /**
     * Ends the current request on success. A call for a different MAC is ignored. With a matching
     * MAC the discover timeout is cancelled, the connection is closed 5 seconds later through
     * CMD_CLOSE_CONNECTION rather than at once, and the next request starts. With no current
     * request it only cancels a pending discover timeout.
     */
    public void handleBrDiscoverSuccess(String peerMac) {
        LogUtil.i(TAG, "br discover success");
        if (currentWakeUpCommand != null && !peerMac.equals(currentWakeUpCommand.getMac())) {
            LogUtil.i(TAG, "mac not match current command");
            return;
        }
        if (sBrHandler.hasMessages(DEVICE_DISCOVER_TIMEOUT)) {
            sBrHandler.removeMessages(DEVICE_DISCOVER_TIMEOUT);
        }
        if (currentWakeUpCommand != null) {
            if (peerMac.equals(currentWakeUpCommand.getMac())) {
                Message msg = sBrHandler.obtainMessage(CMD_CLOSE_CONNECTION, currentWakeUpCommand.getConnection());
                sBrHandler.sendMessageDelayed(msg, TIMEOUT_CLOSE_CONNECTION);
            }
            currentWakeUpCommand = null;
            sBrHandler.sendEmptyMessage(DEVICE_WAKE_UP_WITH_MAC);
        }
    }

    /**
     * Reports a device found through an inner channel with only its id hash and type 3; without a
     * listener it logs and drops the report.
     */
    private void reportDiscovery(String deviceId) {
        OnDeviceFoundListener onDeviceFoundListener = getOnDeviceFoundListener();
        if (onDeviceFoundListener == null) {
            Log.e(TAG, "deviceFoundListener:info is null.");
            return;
        }
        PublishInfo info = new PublishInfo("", 0);
        info.setType(3);
        info.setDeviceIdHash(deviceId);
        onDeviceFoundListener.onDeviceFound(info);
    }

    /**
     * Runs on the handler thread. A device that already has a pending channel is skipped, so
     * repeated requests for it within the 20-second window open nothing new; type is only logged.
     */
    private void startDiscoveryInner(final String deviceUuid, int type) {
        final String shortDeviceId = DeviceInfoUtils.toFrontHalfStrForPrint(deviceUuid);
        synchronized (channelInfoMap) {
            ChannelInfo channelInfo = channelInfoMap.get(deviceUuid);
            if (null == channelInfo) {
                final long channelId = ProxyChannelManager.getInstance()
                        .openBrInnerChannel(CHANNEL_NAME, deviceUuid);
                // A channel id of -1 means the open failed: it is reported as a discovery failure
                // and no entry is stored, so a later request retries.
                if (-1 == channelId) {
                    LogUtil.e(TAG, "openInnerChannel fail, device id: " + shortDeviceId);
                    if (null != mReportConstructErrorType) {
                        mReportConstructErrorType.reportDiscoveryFailed(ReportEvent.DiscoveryErrorCode.
                                BR_SENDUNICAST_FAILED.getErrorCode());
                    }
                    return;
                }
                LogUtil.i(TAG, "BrDiscovery open channel, device id: " + shortDeviceId + ", type: " +
                        type + ", channelId: " + channelId);
                // If neither channel callback resolves the channel within TIMEOUT_MS, this closes
                // it and drops the entry so the device can be tried again.
                Runnable timeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        int ret = ProxyChannelManager.getInstance().closeChannel(channelId);
                        LogUtil.e(TAG, "openInnerChannel timeout, device id: " + shortDeviceId
                                + ", channelId: " + channelId + ", ret: " + ret);
                        synchronized (channelInfoMap) {
                            channelInfoMap.remove(deviceUuid);
                        }
                    }
                };

                ChannelInfo newChannel = new ChannelInfo();
                newChannel.setChannelId(channelId);
                newChannel.setTimeoutRunnable(timeoutRunnable);
                channelInfoMap.put(deviceUuid, newChannel);
                sBrHandler.postDelayed(timeoutRunnable, TIMEOUT_MS);
            }
        }
    }

    /**
     * Hands the UUID to the handler in a bundle; the channel work itself happens in
     * startDiscoveryInner on the handler thread.
     */
    public void startDiscoveryST(String deviceUuid) {
        Message msg = sBrHandler.obtainMessage();
        msg.what = DEVICE_DETECT;
        Bundle bundle = new Bundle();
        bundle.putString("deviceUuid", deviceUuid);
        msg.setData(bundle);
        sBrHandler.sendMessage(msg);
    }

    public void registerInfoChangeListener() {
        // Registers deviceChangeListener under CHANNEL_NAME; the return code is only logged.
        int ret = ProxyChannelManager.getInstance().registerInnerChannelListener(CHANNEL_NAME, deviceChangeListener);
        LogUtil.i(TAG, TextBuilders.concat("registerInfoChangeListener: ", ret));
    }

    /**
     * Replaces the node info used for later payloads and hash checks; requests already queued keep
     * the payload built from the earlier value.
     */
    public void setNodeInfo(NodeInfo nodeInfo) {
        mNodeInfo = nodeInfo;
    }
}
