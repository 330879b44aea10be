/*
 * Runs one logical channel between a local id and a peer id over a shared proxy connection:
 * opening handshake, keepalive aging, reset handling, data delivery and teardown. A client
 * (constructed with peerId -1) sends a handshake from survive() and arms a close timer. A valid
 * HANDSHAKE_ACK then records the peer id, swaps the close timer for an aging timer and reports the
 * open to the listener. A server opens at once and acknowledges. Incoming messages enter through
 * onMessageReceived, where NORMAL data goes to the listener and everything else goes to the
 * control handlers. Any failure either resets the peer or closes the channel through
 * ProxyChannelManager.
 */
package com.hihonor.hwddmp.servicebus.proxychannel;

import android.os.Binder;
import android.os.SystemClock;

import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.connection.wifi.magiclinkap.MagiclinkManager;
import com.hihonor.hwddmp.ddmpdfx.HiTraceWrapper;
import com.hihonor.hwddmp.ddmpdfx.WiFiReportKey;
import com.hihonor.hwddmp.ddmpdfx.WifiDateReport;
import com.hihonor.hwddmp.report.SendMsgDataReport;
import com.hihonor.hwddmp.servicebus.DataBusService;
import com.hihonor.hwddmp.servicebus.StubMessage;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.UUID;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

class ProxyChannel {
    /**
     * Both the delay of the aging timer and the idle threshold it checks: 43,200,000 ms is 12
     * hours.
     */
    private static final int AGING_TIMEOUT = 43200000;

    /**
     * Grace period of 19 seconds. A handshake ack or keepalive ack must cancel it in time, or the
     * channel is closed.
     */
    private static final int CLOSE_TIMEOUT = 19000;

    private static final String TAG = "ProxyChannel";

    // for session key expired
    private static final int SESSION_KEY_EXPIRED = 401;

    // for session no peer id
    private static final int SESSION_NO_PEERID = 31;

    /**
     * Local channel id. It is the source id of every outgoing message and the key passed to
     * ProxyChannelManager.closeChannel.
     */
    private long id;

    /**
     * -1 means no peer is known yet. Sending data, keepalives and resets all refuse to act while
     * it is -1. On the client it is set only by a valid handshake ack. Volatile because posted
     * runnables and send callbacks also read it.
     */
    private volatile long peerId;

    private AppInfo appInfo;

    private IProxyConnection connection;

    /**
     * Null until setCipher is called. It is handed to every outgoing ProxyMessage and used to
     * decrypt incoming encrypted ones.
     */
    private IAuthConnection cipher;

    private ProxyChannelListener channelListener;

    /**
     * Fixed in the constructor from whether a peer id was supplied, and never changed afterwards.
     */
    private boolean isServer;

    /**
     * Holds at most one pending timer, either aging or close. Each post overwrites it, so a new
     * timer must be preceded by cancelTimeoutRunnable or the old one keeps running unreferenced.
     */
    private volatile Future<?> timeoutFuture;

    /**
     * Refreshed by NORMAL traffic in either direction and by received keepalives. The aging
     * runnable compares elapsed time against it.
     */
    private volatile long lastRefreshTimeMillis;

    /**
     * Refreshed only by NORMAL data sent or received, unlike lastRefreshTimeMillis, which
     * keepalives also refresh.
     */
    private volatile long lastActiveTimeMillis;

    private HiTraceWrapper traceId;

    /**
     * A peerId of -1 makes this the client side, and the given AppInfo is then mutated with a
     * fresh identity. That identity is a random UUID with its four dashes stripped, so 36
     * characters become 32 hex digits. Both timestamps start at construction time.
     */
    public ProxyChannel(long id, long peerId, AppInfo appInfo, IProxyConnection connection,
                        ProxyChannelListener listener) {
        this.id = id;
        this.peerId = peerId;
        this.appInfo = appInfo;
        this.connection = connection;
        this.channelListener = listener;
        this.timeoutFuture = null;
        this.cipher = null;

        if (peerId == -1) {
            isServer = false;
            this.appInfo.setIdentity(UUID.randomUUID().toString().replace("-", ""));
        } else {
            isServer = true;
        }

        lastRefreshTimeMillis = SystemClock.elapsedRealtime();
        lastActiveTimeMillis = lastRefreshTimeMillis;
    }

    /**
     * Server reply to a handshake, carrying this side's AppInfo. It uses sendListener, so a failed
     * send closes the channel.
     */
    private void ackHandshake() {
        ProxyMessage msg = new ProxyMessage(ProxyMessage.MsgType.HANDSHAKE_ACK, id, peerId, cipher,
                ProxyMessage.packHandshakeAckMsg(appInfo));
        connection.sendMsg(msg, 1, sendListener);
    }

    /**
     * Answers a peer keepalive with our identity. A failed send closes the channel through
     * sendListener.
     */
    private void ackKeepalive() {
        if (peerId == -1) {
            LogUtil.e(TAG, "ack keepalive with peer, but peer is available");
            return;
        }

        ProxyMessage msg = new ProxyMessage(ProxyMessage.MsgType.KEEPALIVE_ACK, id, peerId, cipher,
                ProxyMessage.packIdentity(appInfo));
        connection.sendMsg(msg, 1, sendListener);
    }

    /**
     * Cancels only a future that is still pending. cancel(false) does not interrupt a runnable
     * that is already running. The field is cleared either way, so callers can always post a new
     * timer afterwards.
     */
    private void cancelTimeoutRunnable() {
        if ((timeoutFuture != null) && (!timeoutFuture.isDone()) && (!timeoutFuture.isCancelled())) {
            LogUtil.d(TAG, "cancel timeout runnable for channel(ID: " + id + ")");
            if (!timeoutFuture.cancel(false)) {
                LogUtil.e(TAG, "cancel timeout runnable failed for channel(ID: " + id + ")");
            }
        }
        timeoutFuture = null;
    }

    /**
     * Once the aging runnable fires, it reposts itself if there was traffic within the last 12
     * hours. Otherwise it sends a keepalive and arms the 19 s close timer, which a keepalive ack
     * then replaces with a new aging timer. Example: traffic 1 h after posting leaves 11 h elapsed
     * at the 12 h check, so the runnable reposts. The next check then sees 23 h and sends the
     * keepalive.
     */
    private void createAgingRunnable() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "execute aging timeout runnable for channel(ID: " + id + ")");

                if ((SystemClock.elapsedRealtime() - lastRefreshTimeMillis) > AGING_TIMEOUT) {
                    keepalive();
                    // Overwrites timeoutFuture with the close timer. The aging future has already
                    // finished at this point.
                    createCloseRunnable(id);
                } else {
                    createAgingRunnable();
                }
            }
        };

        // For route type 6, heartbeats are delegated to MagiclinkManager and no aging timer is
        // posted. timeoutFuture keeps whatever value it had.
        if (appInfo != null && appInfo.getRouteType() == 6) {
            LogUtil.d(TAG, "use coap heart kick instead of proxy channel");
            keepCoapAlive();
            return;
        }

        timeoutFuture = ProxyChannelHandler.postTimeoutRunnable(runnable, AGING_TIMEOUT);
        LogUtil.d(TAG, "create aging timeout runnable for channel(ID: " + id + ")");
    }

    /**
     * Posts a one-shot timer that closes the channel unless something cancels it within
     * CLOSE_TIMEOUT. The id is captured as a parameter for the runnable.
     */
    private void createCloseRunnable(final long channelId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LogUtil.e(TAG, "execute close runnable for channel(ID: " + channelId + ")");
                ProxyChannelManager.getInstance().closeChannel(channelId, false, true);
            }
        };

        timeoutFuture = ProxyChannelHandler.postTimeoutRunnable(runnable, CLOSE_TIMEOUT);
        LogUtil.d(TAG, "create close runnable for channel(ID: " + channelId + ")");
    }

    /**
     * Returns -1 when either the proxy connection or its underlying connection is absent. The
     * value is only used for the send report.
     */
    private int getConnectionType() {
        IConnection iCon;
        IProxyConnection proxy = this.getConnection();
        if (proxy == null) {
            LogUtil.e(TAG, "connection is null");
            return -1;
        }
        iCon = proxy.getConnection();
        if (iCon == null) {
            LogUtil.e(TAG, "iCon is null");
            return -1;
        }

        return iCon.getType();
    }

    /**
     * Every send result is reported. Any nonzero code closes the whole channel, so one failed data
     * or ack send ends the session.
     */
    private ISendListener sendListener = new ISendListener() {
        @Override
        public void onResult(long seq, int code) {
            SendMsgDataReport.getInstance().reportSendMsgData(getId(), seq, code, getConnectionType());
            if (code != 0) {
                LogUtil.e(TAG, "onResult: result = " + code + ", seq = " + seq);
                ProxyChannelManager.getInstance().closeChannel(id, false, true);
            }
        }
    };

    /**
     * Starts the external heartbeat toward the peer IP of the underlying connection. It does
     * nothing if that connection is missing.
     */
    private void keepCoapAlive() {
        if (connection.getConnection() == null) {
            LogUtil.e(TAG, "get connection fail");
            return;
        }

        String ip = connection.getConnection().getPeerIP();
        MagiclinkManager.getInstance().startHeartBeat(id, ip, isServer);
    }

    /**
     * Handles every non-NORMAL message type after decryption. The handshake ack result is also fed
     * into the success/failure report.
     */
    private void onControlMessageReceived(ProxyMessage msg) {
        if (msg == null) {
            return;
        }

        switch (msg.getMsgType()) {
            case HANDSHAKE_ACK:
                int ret = onHandshakeAckReceived(msg);
                onHandshakeAckRecordReport(msg, ret);
                break;
            case RESET:
                onResetReceived(msg);
                break;

            case KEEPALIVE:
                onKeepaliveReceived(msg);
                break;

            case KEEPALIVE_ACK:
                onKeepaliveAckReceived(msg);
                break;

            default:
                LogUtil.e(TAG, TextBuilders.appendMessage(msg, new StringBuilder("unknown control message received, ")));
        }
    }

    /**
     * Returns 0 on success and -1 on any validation failure. A listener result of -2 is reported
     * and turned into -1, and any other nonzero listener result is returned unchanged. The ack is
     * accepted only while the peer is unknown and the AppInfo unpacks. The peer id is then taken
     * from the message's source id.
     */
    private int onHandshakeAckReceived(ProxyMessage msg) {
        int ret = -1;
        if (msg == null) {
            return ret;
        }

        // A second ack after the peer is known is rejected, and a reset is sent to the current
        // peer.
        if (peerId != -1) {
            LogUtil.e(TAG, "onHandshakeAckReceived error, peerId:" + peerId + ", " + msg.toString());
            resetPeer();
            WifiDateReport.getInstance()
                    .reportFailed(new WiFiReportKey(String.valueOf(msg.getDstId()), "connect"),
                            DataBusService.getContext(), 500101,
                            "on Hand shakeAck Received error");
            return ret;
        }

        if (isServer) {
            LogUtil.e(TAG, TextBuilders.appendMessage(msg,
                    new StringBuilder("onHandshakeAckReceived error, server side, ")));
            resetPeer();
            return ret;
        }

        if (ProxyMessage.unpackHandshakeAckMsg(msg.getData(), appInfo) != 0) {
            LogUtil.e(TAG, TextBuilders.appendMessage(msg,
                    new StringBuilder("onHandshakeAckReceived error, unpackHandshakeAckMsg failed, ")));
            resetPeer();
            WifiDateReport.getInstance()
                    .reportFailed(new WiFiReportKey(String.valueOf(msg.getDstId()), "connect"),
                            DataBusService.getContext(), 500102,
                            "unpack Hand shakeAck Msg failed");
            return ret;
        }

        // Must be set before notifying the listener, since sendMessage refuses to send while
        // peerId is -1.
        peerId = msg.getSrcId();

        // Replaces the handshake close timer with the aging timer. Without the cancel, the 19 s
        // close timer would still tear down the new channel.
        cancelTimeoutRunnable();
        createAgingRunnable();

        ret = channelListener.onChannelOpened(id, appInfo, isServer);
        if (ret != 0) {
            if (ret == -2) {
                WifiDateReport.getInstance()
                        .reportFailed(new WiFiReportKey(String.valueOf(msg.getDstId()), "connect"),
                                DataBusService.getContext(), 500103,
                                "onChannelOpened failed: type not match");
                ret = -1;
            }
            // The channel is closed whenever the listener rejects the open. Only the -2 case gets
            // its own failure report.
            ProxyChannelManager.getInstance().closeChannel(id, true, false);
        }

        return ret;
    }

    /**
     * A success report is sent only for NORMAL apps with a zero result. Failures are only logged
     * here, because the ack handler already reported its own failure codes.
     */
    private void onHandshakeAckRecordReport(ProxyMessage msg, int ret) {
        WiFiReportKey key = new WiFiReportKey(String.valueOf(msg.getDstId()), "connect");
        if (ret != 0) {
            LogUtil.i(TAG,
                    TextBuilders.appendMessage(msg, new StringBuilder("big DataReport Failed, ")));
        } else {
            if (AppInfo.AppType.NORMAL == appInfo.getAppType()) {
                LogUtil.d(TAG, TextBuilders.appendMessage(msg, new StringBuilder("big DataReport Success, ")));
                WifiDateReport.getInstance().reportSuccess(key, DataBusService.getContext());
            } else {
                LogUtil.i(TAG, TextBuilders.appendMessage(msg, new StringBuilder("other DataReport Success, ")));
            }

        }
    }

    /**
     * A valid ack cancels the pending close timer and restarts aging. lastRefreshTimeMillis is
     * left unchanged, so without new data the next aging check sends another keepalive.
     */
    private void onKeepaliveAckReceived(ProxyMessage msg) {
        if (msg == null) {
            return;
        }

        if (msg.getSrcId() != peerId) {
            LogUtil.e(TAG, "onKeepaliveAckReceived error, peerId:" + peerId + ", " + msg.toString());
            resetPeer();
            return;
        }

        // Identity unpack failure resets the peer and leaves the close timer running.
        if (ProxyMessage.unpackIdentity(msg.getData(), appInfo) != 0) {
            LogUtil.e(TAG, TextBuilders.appendMessage(msg,
                    new StringBuilder("onKeepaliveAckReceived error, unpackIdentity failed, ")));
            resetPeer();
            return;
        }

        cancelTimeoutRunnable();
        createAgingRunnable();
    }

    /**
     * Answers the peer's keepalive and counts it as activity, but leaves this side's timers alone.
     */
    private void onKeepaliveReceived(ProxyMessage msg) {
        if (msg == null) {
            return;
        }

        if (msg.getSrcId() != peerId) {
            LogUtil.e(TAG, "onKeepaliveReceived error, peerId:" + peerId + ", " + msg.toString());
            resetPeer();
            return;
        }

        if (ProxyMessage.unpackIdentity(msg.getData(), appInfo) != 0) {
            LogUtil.e(TAG, TextBuilders.appendMessage(msg,
                    new StringBuilder("onKeepaliveReceived error, unpackIdentity failed, ")));
            resetPeer();
            return;
        }

        ackKeepalive();
        lastRefreshTimeMillis = SystemClock.elapsedRealtime();
    }

    /**
     * Error codes 401 (session key expired) and 31 (no peer id) skip both the source-id check and
     * the identity check. Other resets are ignored if a known peer id differs from the sender, or
     * if the identity does not unpack. An accepted reset notifies the listener with the error code
     * held in appInfo and closes the channel. For 401 it also starts device verification with the
     * peer UDID.
     */
    private void onResetReceived(ProxyMessage msg) {
        if (msg == null) {
            return;
        }

        int errCode = ProxyMessage.unpackErrCode(msg.getData(), appInfo);
        if ((errCode != SESSION_KEY_EXPIRED) && (errCode != SESSION_NO_PEERID) && (peerId != -1)
                && (msg.getSrcId() != peerId)) {
            LogUtil.e(TAG, "onResetReceived error, peerId:" + peerId + ", " + msg.toString());
            return;
        }

        if ((errCode != SESSION_KEY_EXPIRED) && (errCode != SESSION_NO_PEERID)
                && (ProxyMessage.unpackIdentity(msg.getData(), appInfo) != 0)) {
            LogUtil.e(TAG, TextBuilders.appendMessage(msg,
                    new StringBuilder("onResetReceived error, unpackIdentity failed, ")));
            return;
        }

        channelListener.onChannelEvent(id, appInfo.getErrCode());

        ProxyChannelManager.getInstance().closeChannel(id, false, true);

        if (errCode == SESSION_KEY_EXPIRED) {
            try {
                JSONObject data = new JSONObject();
                data.put("UDID", appInfo.getPeerDeviceId());
                BusManager.startDeviceVerify(data.toString());
            } catch (JSONException e) {
                LogUtil.e(TAG, ExceptionFormatter.appendException(e, new StringBuilder("get udid: ")));
            }
        }
    }

    /**
     * Sends a RESET with priority 4 and no send listener, so its failure is not acted on. It does
     * nothing while the peer is unknown.
     */
    private void resetPeer() {
        if (peerId == -1) {
            LogUtil.w(TAG, "reset peer, but peer is available");
            return;
        }

        ProxyMessage msg = new ProxyMessage(ProxyMessage.MsgType.RESET, id, peerId, cipher,
                ProxyMessage.packIdentity(appInfo));
        connection.sendMsg(msg, 4, null);
    }

    /**
     * Client handshake without a peer id. Send failures are not reported here, and the close timer
     * armed by survive() covers a missing ack.
     */
    private void shakeHand() {
        ProxyMessage msg = new ProxyMessage(id, cipher, ProxyMessage.packHandshakeMsg(appInfo));
        connection.sendMsg(msg, 1, null);
    }

    /**
     * INNER apps are checked against this process's own uid/pid, and other apps against the Binder
     * caller. For non-INNER apps this is only meaningful inside an incoming binder transaction.
     * Outside one, Binder returns this process's own identity.
     */
    public boolean checkPermission() {
        int uid = 0;
        int pid = 0;
        if (appInfo.getAppType() == AppInfo.AppType.INNER) {
            uid = android.os.Process.myUid();
            pid = android.os.Process.myPid();
        } else {
            uid = Binder.getCallingUid();
            pid = Binder.getCallingPid();
        }
        if ((appInfo.getMyUid() == uid) && (appInfo.getMyPid() == pid)) {
            return true;
        }
        LogUtil.e(TAG,
                new StringBuilder("permission check ").append("failed, ").append(uid).append(" ").append(pid).append(" ")
                        .append(appInfo.getMyUid()).append(" ").append(appInfo.getMyPid()).toString());
        return false;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public IProxyConnection getConnection() {
        return connection;
    }

    public long getId() {
        return id;
    }

    public long getLastActiveTimeMillis() {
        return lastActiveTimeMillis;
    }

    public long getPeerId() {
        return peerId;
    }

    /**
     * Creates the wrapper lazily and starts a trace on every call, including the call made for
     * each received message.
     */
    public HiTraceWrapper getTraceId() {
        if (traceId == null) {
            traceId = new HiTraceWrapper();
        }
        traceId.startTrace();
        return traceId;
    }

    public boolean isServer() {
        return isServer;
    }

    /**
     * Sent by the aging runnable when the channel has been idle. The reply is handled by
     * onKeepaliveAckReceived.
     */
    public void keepalive() {
        if (peerId == -1) {
            LogUtil.e(TAG, "keep alive, but peer is available");
            return;
        }

        ProxyMessage msg = new ProxyMessage(ProxyMessage.MsgType.KEEPALIVE, id, peerId, cipher,
                ProxyMessage.packIdentity(appInfo));
        connection.sendMsg(msg, 1, null);
    }

    public void onMessageReceived(ProxyMessage msg) {
        getTraceId();
        if (msg == null) {
            LogUtil.e(TAG, "onMessageReceived: invalid para");
            return;
        }
        // Decryption failure always drops the message. On route types 7 and 8 the channel is also
        // closed. A failed handshake ack is reported, and a failed RESET triggers device
        // re-verification.
        if (msg.isEncrypted() && (msg.decrypt(cipher) != 0)) {
            LogUtil.i(TAG, TextBuilders.appendMessage(msg, new StringBuilder("decrypt fail")));
            if (appInfo != null
                    && (appInfo.getRouteType() == 7 || appInfo.getRouteType() == 8)) {
                LogUtil.i(TAG, "close session if decrypt fail by coap or mqtt ");
                ProxyChannelManager.getInstance().closeChannel(id, false, true);
                if (msg.getMsgType() == ProxyMessage.MsgType.HANDSHAKE_ACK) {
                    WifiDateReport.getInstance()
                            .reportFailed(new WiFiReportKey(String.valueOf(msg.getDstId()), "connect"),
                                    DataBusService.getContext(), 500099,
                                    "decrypt fail by coap or mqtt channel");
                }
                if (msg.getMsgType() == ProxyMessage.MsgType.RESET) {
                    try {
                        LogUtil.e(TAG, "decrypt fail, reset to verify again");
                        JSONObject data = new JSONObject();
                        data.put("UDID", appInfo.getPeerDeviceId());
                        BusManager.startDeviceVerify(data.toString());
                        // report dec err
                        WifiDateReport.getInstance()
                                .reportFailed(new WiFiReportKey(String.valueOf(msg.getDstId()), "connect"),
                                        DataBusService.getContext(), 500100,
                                        "decrypt fail by coap or mqtt channel");
                    } catch (JSONException e) {
                        LogUtil.e(TAG, ExceptionFormatter.appendException(e, new StringBuilder("get udid: ")));
                    }
                }
            }
            LogUtil.e(TAG, "onMessageReceived: decrypt failed");
            return;
        }

        // Data is accepted only from the recorded peer. Delivery refreshes both timestamps, which
        // keeps aging from sending a keepalive.
        if (msg.getMsgType() == ProxyMessage.MsgType.NORMAL) {
            if (msg.getSrcId() != peerId) {
                LogUtil.e(TAG, "onMessageReceived: peerId:" + peerId + "; " + msg.toString());
                return;
            }

            LogUtil.i(TAG,
                    TextBuilders.appendMessage(msg, new StringBuilder("onMessageReceived:MsgType.NORMAL ,")));
            channelListener.onMessageReceived(id, appInfo.getPeerDeviceId(), msg.getData());
            lastRefreshTimeMillis = SystemClock.elapsedRealtime();
            lastActiveTimeMillis = lastRefreshTimeMillis;
        } else {
            onControlMessageReceived(msg);
        }
    }

    /**
     * Forwards a per-packet send status to the listener. It is dropped with a log if there is no
     * listener.
     */
    public void onSendMessageResult(long seq, long client_seq, int code) {
        if (channelListener == null) {
            LogUtil.e(TAG, "channelListener is null");
            return;
        }
        channelListener.onSendMsgStatusResult(seq, client_seq, code);
    }

    /**
     * Cancels the pending timer first so it cannot fire on a dead channel. The flags independently
     * choose whether to send a reset, notify the listener of closure and release the proxy
     * connection.
     */
    public void perish(boolean sentReset, boolean transportClose, boolean dustbin) {
        cancelTimeoutRunnable();

        // A client that never received a handshake ack has its cached entries on the connection
        // cleared.
        if (!isServer && (peerId == -1)) {
            connection.clearCache(id);
        }

        if (sentReset) {
            resetPeer();
        }

        if (transportClose) {
            channelListener.onChannelClosed(id, appInfo);
        }

        if (dustbin) {
            ProxyChannelTransceiver.getInstance().releaseProxyConnection(connection);
        }
    }

    /**
     * Returns -1 if the peer is unknown or the caller fails the uid/pid check. It also returns -1
     * unless the message spans its whole buffer: a 100-byte buffer with offset 0 and length 100
     * passes, while offset 4 fails. NORMAL apps send with a null cipher, and other types use the
     * channel cipher.
     */
    public int sendMessage(StubMessage msg, int priority) {
        if (peerId == -1) {
            LogUtil.e(TAG, "peer channel is unavailable");
            return -1;
        }

        if (!checkPermission()) {
            return -1;
        }

        byte[] buf = msg.getBuf();
        int offset = msg.getOffset();
        int length = msg.getLength();
        if ((buf == null) || (offset != 0) || (length != buf.length)) {
            LogUtil.e(TAG, "sendMessage: invalid message");
            return -1;
        }

        ProxyMessage proxyMessage;
        if (appInfo.getAppType() == AppInfo.AppType.NORMAL) {
            proxyMessage = new ProxyMessage(id, peerId, null, buf, msg.getCompletePkgSeq(),
                    msg.getSliceNum());
        } else {
            proxyMessage = new ProxyMessage(id, peerId, cipher, buf, msg.getCompletePkgSeq(),
                    msg.getSliceNum());
        }

        // Only a successful send counts as activity. The result delivered later to sendListener
        // can still close the channel.
        int ret = connection.sendMsg(proxyMessage, priority, sendListener);
        if (ret != 0) {
            LogUtil.e(TAG, "sendMessage: send failed");
        } else {
            lastRefreshTimeMillis = SystemClock.elapsedRealtime();
            lastActiveTimeMillis = lastRefreshTimeMillis;
        }
        return ret;
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public ProxyChannel setCipher(IAuthConnection cipher) {
        this.cipher = cipher;
        return this;
    }

    public void setTraceId(HiTraceWrapper traceId) {
        this.traceId = traceId;
    }

    /**
     * A server arms aging first, then asks the listener to open, and acknowledges the handshake
     * only when the listener returns 0. A client sends its handshake and arms the 19 s close
     * timer, and always returns 0.
     */
    public int survive() {
        if (isServer) {
            createAgingRunnable();
            int ret = channelListener.onChannelOpened(id, appInfo, isServer);
            if (ret == 0) {
                ackHandshake();
            }
            return ret;
        } else {
            shakeHand();
            createCloseRunnable(id);
            return 0;
        }
    }
}
