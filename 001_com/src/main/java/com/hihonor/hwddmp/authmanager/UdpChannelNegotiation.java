/*
 * Negotiates the opening and closing of UDP channels by exchanging one request and reply with the
 * peer over a short-lived auth connection, then passes the outcome to the subclass hooks
 * onUdpChannelOpened and onUdpChannelClosed. On the initiating side, openUdpChannel or
 * closeUdpChannel fills in the AppInfo and a background thread opens the auth connection. Its
 * UdpConnListener records the local address and starts another thread, which leads to
 * exchangeUdpInfo. On the responding side, onMessageReceived unpacks the request, applies it and
 * replies on the same sequence number. Channel ids come from a static counter and a static set,
 * shared by all instances under the class lock.
 */
package com.hihonor.hwddmp.authmanager;

import android.text.TextUtils;
import android.util.Log;

import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.authmanager.message.Message;
import com.hihonor.hwddmp.authmanager.message.MsgExchangeUdpInfo;
import com.hihonor.hwddmp.authmanager.message.Transport;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.link.wifi.p2p.P2pUtils;
import com.hihonor.hwddmp.servicebus.ChannelListenerManager;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import unnamed.CallbackTask;
import unnamed.CommonHelpers;
import unnamed.TextBuilders;

/**
 * Subclasses supply the two hooks, and their return values come back through
 * processUdpChannelState. A negative value there makes the negotiation fail.
 */
public abstract class UdpChannelNegotiation extends SessionListener {
    private static final int CONN_TYPE_INVALID = -1;

    private static final int CONN_TYPE_P2P_CLOSE = 4;

    private static final int CONN_TYPE_P2P_OPEN = 3;

    private static final int CONN_TYPE_WIFI_CLOSE = 2;

    private static final int CONN_TYPE_WIFI_OPEN = 1;

    private static final int SERVER_SEQ_MASK = 1;
    private static final String TAG = "UdpChannelNegotiation";
    private static final int TIMEOUT_CONNECT = 2000;
    /**
     * Added to the counter value, so every channel id is above 2^33 and larger than any int. The
     * first id is 8589934592 + 1 = 8589934593.
     */
    private static final long UDP_CHANNEL_ID_BASE = 8589934592L;
    private static final long UDP_CHANNEL_ID_INVALID = -1L;
    private static final int UDP_CHANNEL_ID_START_VAL = 1;
    private static final int WAIT_DATA_MS = 5000;
    private static AtomicInteger channelIdIndex;
    /**
     * Ids currently in use across all instances. Outside the static initializer, this set and
     * channelIdIndex are touched only inside synchronized (UdpChannelNegotiation.class) blocks, so
     * allocation and release do not race.
     */
    private static Set<Long> channelIdSet;

    static {
        channelIdIndex = new AtomicInteger(UDP_CHANNEL_ID_START_VAL);
        channelIdSet = new HashSet<>();
    }

    /**
     * Callback for the auth connection opened for one open or close request. It keeps the AppInfo
     * and the udp connection type (1 to 4) chosen by openUdpChannel or closeUdpChannel.
     */
    public class UdpConnListener implements AuthConnListener {
        private IAuthConnection aconn;
        public AppInfo appInfo;
        private ConnectionInfo connInfo;
        private int udpConnType;

        UdpConnListener(AppInfo appInfo, ConnectionInfo connectionInfo, int udpConnType) {
            this.appInfo = appInfo;
            this.connInfo = connectionInfo;
            this.udpConnType = udpConnType;
        }

        private void doExchangeUdpInfo() {
            exchangeUdpInfo(this.aconn, this.appInfo);
        }

        /**
         * Runs on its own thread named exchangeUdpInfo, so onAuthConnOpened returns without
         * blocking on the exchange.
         */
        private void startexchangeUdpInfo() {
            CallbackTask task = new CallbackTask(3, this);
            new Thread(task, "exchangeUdpInfo").start();
        }

        public static void runExchangeUdpInfo(UdpConnListener listener) {
            listener.doExchangeUdpInfo();
        }

        @Override
        public void onAuthConnOpened(IAuthConnection authConnection) {
            StringBuilder sb = new StringBuilder("onAuthConnOpened: channelId=");
            sb.append(this.appInfo.getMyChannelId());
            sb.append(", udpConnType=");
            TextBuilders.logBuilderInt(sb, this.udpConnType, TAG);
            // Stored so that doExchangeUdpInfo, which runs later on another thread, sends over
            // this connection.
            this.aconn = authConnection;
            int connType = this.udpConnType;
            // The WLAN types 1 and 2 use the local address, the P2P types 3 and 4 the P2P address.
            if (connType == CONN_TYPE_WIFI_OPEN || connType == CONN_TYPE_WIFI_CLOSE) {
                this.appInfo.setMyIp(BusManager.getLocalIp());
                startexchangeUdpInfo();
                return;
            }
            if (connType == CONN_TYPE_P2P_OPEN || connType == CONN_TYPE_P2P_CLOSE) {
                this.appInfo.setMyIp(P2pUtils.getIpAddress(false));
                startexchangeUdpInfo();
                return;
            }
            // Any other type starts no exchange and does not close the connection here.
            Log.i(TAG, "onAuthConnOpened: udpConnType is invalid");
        }

        @Override
        public void onOpenFailed() {
            int connType = this.udpConnType;
            // Only open requests (types 1 and 3) act on failure. A failed close is dropped without
            // releasing the id or calling a hook.
            if (connType == CONN_TYPE_WIFI_OPEN || connType == CONN_TYPE_P2P_OPEN) {
                StringBuilder sb = new StringBuilder("onOpenFailed: channelId=");
                sb.append(this.appInfo.getMyChannelId());
                Log.e(TAG, sb.toString());
                UdpChannelNegotiation udpChannelNegotiation = UdpChannelNegotiation.this;
                udpChannelNegotiation.notifyChannelOpenFailed(this.appInfo, null);
            }
        }
    }

    /**
     * Returns true only if every step succeeds. Every exit, success included, closes the auth
     * connection, so the connection serves only this one exchange. Each failure first releases the
     * channel id and calls onUdpChannelClosed through notifyChannelOpenFailed.
     */
    private boolean exchangeUdpInfo(IAuthConnection aconn, AppInfo appInfo) {
        Log.i(TAG, "exchangeUdpInfo: enter.");
        // A fresh 32-byte random session key is set for each negotiation, before packRequest reads
        // the AppInfo.
        appInfo.setSessionKey(BaseCipher.getRandomBytes(32));
        JSONObject msg = MsgExchangeUdpInfo.packRequest(appInfo);
        if (msg == null) {
            Log.e(TAG, "exchangeUdpInfo: pack failed");
            notifyChannelOpenFailed(appInfo, aconn);
            BusManager.closeAuthConn(aconn);
            return false;
        }
        Transport inst = Transport.getInstance();
        // The sequence number depends on whether this side is the server side of the auth
        // connection. onExchangeUdpInfo replies using the seq it is handed.
        long seq = inst.getSeq(aconn.isServerSide());
        // Type 17 with flag 0 is the request, and the responder answers with type 17 and flag 1.
        // WAIT_DATA_MS (5000) is passed as the wait.
        JSONObject reply = inst.sendMessage(aconn, 17, 0, seq, msg, WAIT_DATA_MS);
        if (reply == null) {
            Log.e(TAG, "exchangeUdpInfo: sendMessage failed");
            notifyChannelOpenFailed(appInfo, aconn);
            BusManager.closeAuthConn(aconn);
            return false;
        }
        int ret = MsgExchangeUdpInfo.unpackReply(reply, appInfo);
        // A nonzero unpack code goes to the three-argument notifyChannelOpenFailed, which also
        // reports it to ChannelListenerManager.
        if (ret != 0) {
            CommonHelpers.logError("exchangeUdpInfo: unpack failed err=", ret, TAG);
            notifyChannelOpenFailed(appInfo, aconn, ret);
            BusManager.closeAuthConn(aconn);
            return false;
        }
        // isServer is false because the initiator's id was already set in openUdpChannel. For a
        // close request, this call releases the id and calls onUdpChannelClosed.
        int stateResult = processUdpChannelState(appInfo, false);
        if (stateResult < 0) {
            Log.e(TAG, "exchangeUdpInfo: processUdpChannelState failed");
            notifyChannelOpenFailed(appInfo, aconn);
            BusManager.closeAuthConn(aconn);
            return false;
        }
        BusManager.closeAuthConn(aconn);
        return true;
    }

    /**
     * Returns the base plus the next counter value whose id is not in use, and marks that id as
     * used. Example: with 8589934593 and 8589934594 in use and the counter at 1, the loop tries
     * offsets 1 and 2, returns 8589934595 and leaves the counter at 4.
     */
    private long generateUdpChannelId() {
        synchronized (UdpChannelNegotiation.class) {
            long id;
            do {
                // The counter resets before it could pass Integer.MAX_VALUE, so offsets stay
                // between 1 and Integer.MAX_VALUE - 1.
                if (channelIdIndex.get() == Integer.MAX_VALUE) {
                    channelIdIndex.set(UDP_CHANNEL_ID_START_VAL);
                }
                id = UDP_CHANNEL_ID_BASE + (long) channelIdIndex.getAndIncrement();
            } while (channelIdSet.contains(Long.valueOf(id)));
            channelIdSet.add(Long.valueOf(id));
            return id;
        }
    }

    /**
     * A nonzero result from openAuthConn counts as failure. For open requests it reports error
     * code 7 (WLAN) or 8 (P2P); close requests are only logged.
     */
    private static void openAuthConnWithReport(ConnectionInfo connectionInfo, UdpConnListener listener, int connType,
            AppInfo appInfo) {
        if (BusManager.openAuthConn(connectionInfo, listener) != 0) {
            if (connType == CONN_TYPE_WIFI_OPEN) {
                ReportConstructErrorType.getOpenSessionExReporter().setErrorCode(7)
                        .setMySessionName(appInfo.getMyBusName()).setPeerSessionName(appInfo.getPeerBusName())
                        .setNodeID(appInfo.getPeerDeviceId()).setSessionType(connectionInfo.getSessionType())
                        .reportEvent();
            } else if (connType == CONN_TYPE_P2P_OPEN) {
                ReportConstructErrorType.getOpenSessionExReporter().setErrorCode(8)
                        .setMySessionName(appInfo.getMyBusName()).setPeerSessionName(appInfo.getPeerBusName())
                        .setNodeID(appInfo.getPeerDeviceId()).setSessionType(connectionInfo.getSessionType())
                        .reportEvent();
            } else {
                LogUtil.i(TAG, new String[]{TextBuilders.concatInt("no report connType: ", connType)});
            }
        }
    }

    /**
     * Frees the channel id and tells the subclass that the channel is closed.
     */
    private void notifyChannelOpenFailed(AppInfo appInfo, IAuthConnection aconn) {
        releaseUdpChannelId(appInfo.getMyChannelId());
        onUdpChannelClosed(appInfo);
        appInfo.getUdpConnType();
    }

    /**
     * Responder side of exchangeUdpInfo. It builds a new AppInfo from the request, applies it with
     * isServer true and replies on the same seq. An unpack failure or a missing local address
     * returns without any reply.
     */
    private void onExchangeUdpInfo(IAuthConnection aconn, long seq, JSONObject json) {
        Log.i(TAG, "onExchangeUdpInfo: enter.");
        AppInfo peerAppInfo = new AppInfo();
        if (MsgExchangeUdpInfo.unpackRequest(json, peerAppInfo) != 0) {
            Log.e(TAG, "onExchangeUdpInfo: unpack failed");
            return;
        }
        // For an open request, the peer's udpConnType picks the address, mirroring openUdpChannel.
        // A value of 1 means P2P with route type 2; any other value means the local WLAN address
        // with route type 1.
        if (peerAppInfo.getChannelType() == 1) {
            String myIp = null;
            if (peerAppInfo.getUdpConnType() == 1) {
                myIp = P2pUtils.getIpAddress(false);
                peerAppInfo.setRouteType(2);
            } else {
                myIp = BusManager.getLocalIp();
                peerAppInfo.setRouteType(1);
            }
            if (myIp == null) {
                Log.e(TAG, "onExchangeUdpInfo: invalid local ip");
                return;
            }
            peerAppInfo.setMyIp(myIp);
        }
        // The peer device id is taken from the auth connection the request arrived on, not from
        // the message.
        peerAppInfo.setPeerDeviceId(aconn.getDeviceId());
        int ret = processUdpChannelState(peerAppInfo, true);
        if (ret < 0) {
            Log.e(TAG, "onExchangeUdpInfo: processUdpChannelState failed");
            // The negative code from processUdpChannelState is sent back before any id allocated
            // for this request is freed.
            JSONObject replyErr = Message.packError(1, ret, "processUdpChannelState failed");
            Transport.getInstance().postMessage(aconn, 17, 1, seq, replyErr);
            notifyChannelOpenFailed(peerAppInfo, aconn);
            return;
        }
        JSONObject replyReq = MsgExchangeUdpInfo.packReply(peerAppInfo);
        if (replyReq == null) {
            Log.e(TAG, "onExchangeUdpInfo: pack reply failed");
            return;
        }
        StringBuilder sb = new StringBuilder("onExchangeUdpInfo: postMessage result=");
        sb.append(Transport.getInstance().postMessage(aconn, 17, 1, seq, replyReq));
        Log.i(TAG, sb.toString());
    }

    /**
     * The auth connection opens on a new thread named authConn_udp, so the open and close calls
     * return before the negotiation runs.
     */
    private void openAuthConnForUdpNegotiation(AppInfo appInfo, ConnectionInfo connectionInfo, int udpConnType) {
        UdpConnListener udpConnListener = new UdpConnListener(appInfo, connectionInfo, udpConnType);
        Runnable task = () -> openAuthConnWithReport(connectionInfo, udpConnListener, udpConnType, appInfo);
        new Thread(task, "authConn_udp").start();
    }

    /**
     * isServer is true on the responding side, which allocates its own channel id here. The initiator
     * already got one in openUdpChannel. A close always releases the id.
     */
    private int processUdpChannelState(AppInfo appInfo, boolean isServer) {
        int channelType = appInfo.getChannelType();
        if (channelType == 1) {
            if (isServer) {
                appInfo.setMyChannelId(generateUdpChannelId());
            }
            return onUdpChannelOpened(appInfo, isServer);
        } else if (channelType == 2) {
            releaseUdpChannelId(appInfo.getMyChannelId());
            return onUdpChannelClosed(appInfo);
        } else {
            CommonHelpers.logError("processUdpChannelState: invalid udp channel type, channelType=", channelType, TAG);
            return -1;
        }
    }

    private void releaseUdpChannelId(long channelId) {
        synchronized (UdpChannelNegotiation.class) {
            channelIdSet.remove(Long.valueOf(channelId));
        }
    }

    protected int closeUdpChannel(AppInfo appInfo, ConnectionInfo connectionInfo) {
        if (appInfo == null || connectionInfo == null) {
            Log.e(TAG, "closeUdpChannel: invalid param");
            return -1;
        }
        int routeType = appInfo.getRouteType();
        // Maps the route type set when the channel was opened back to a close type: 1 gives WLAN
        // close (2), 2 gives P2P close (4), and any other value is rejected.
        int udpConnType = routeType != 1 ? routeType != 2 ? CONN_TYPE_INVALID : CONN_TYPE_P2P_CLOSE : CONN_TYPE_WIFI_CLOSE;
        if (udpConnType == CONN_TYPE_INVALID) {
            Log.e(TAG, "closeUdpChannel: invalid routeType");
            return -1;
        }
        // Channel type 2 makes processUdpChannelState on both sides take the close branch.
        appInfo.setChannelType(2);
        openAuthConnForUdpNegotiation(appInfo, connectionInfo, udpConnType);
        return 0;
    }

    @Override
    protected IAuthConnection getOnlineAuthConn(String udpEndpointDeviceId, int additions, long options) {
        IAuthConnection aconn;
        boolean useExistLink = (1 & options) != 0;
        // The peer address is never resolved here, so the lookup below always fails.
        String peerIp = null;
        if (TextUtils.isEmpty(peerIp)) {
            Log.e(TAG, "getOnlineAuthConn: getMacByIp failed");
            return null;
        }
        // The mask 2 is tested as a bit of additions, not as a connection type. When it is set,
        // the BR lookup is used; otherwise the WLAN lookup is used.
        if ((additions & CONN_TYPE_WIFI_CLOSE) != 0) {
            Log.i(TAG, "getOnlineAuthConn: br");
            aconn = BusManager.getBrIAuthConnByP2pMac(peerIp, !useExistLink);
        } else {
            Log.i(TAG, "getOnlineAuthConn: wifi");
            aconn = WifiAuthManager.getInstance().getOnlineAuthConnByP2pMac(peerIp, !useExistLink);
        }
        if (aconn == null) {
            Log.e(TAG, "getOnlineAuthConnByP2pMac no conn");
        }
        return aconn;
    }

    /**
     * Called for close requests, where its result is returned, and after every failed negotiation,
     * where its result is ignored.
     */
    protected abstract int onUdpChannelClosed(AppInfo appInfo);

    protected abstract int onUdpChannelOpened(AppInfo appInfo, boolean isServer);

    /**
     * Every message delivered here is handled as a UDP info request.
     */
    public void onMessageReceived(IAuthConnection aconn, long seq, JSONObject json) {
        onExchangeUdpInfo(aconn, seq, json);
    }

    /**
     * Returns the new channel id at once, or -1 for null arguments or an unsupported connection
     * type. Any later failure surfaces only through notifyChannelOpenFailed.
     */
    protected long openUdpChannel(AppInfo appInfo, ConnectionInfo connectionInfo) {
        if (appInfo == null || connectionInfo == null) {
            Log.e(TAG, "openUdpChannel: invalid param");
            return UDP_CHANNEL_ID_INVALID;
        }
        int connType = connectionInfo.getType();
        // Only connection types 33554432 and 50331648 are accepted. They map to WLAN open (1) and
        // P2P open (3).
        int udpConnType = connType != 33554432 ? connType != 50331648 ? CONN_TYPE_INVALID : CONN_TYPE_P2P_OPEN : CONN_TYPE_WIFI_OPEN;
        if (udpConnType == CONN_TYPE_INVALID) {
            Log.e(TAG, "openUdpChannel: invalid connType");
            return UDP_CHANNEL_ID_INVALID;
        }
        // These values let the responder pick the matching address and let closeUdpChannel choose
        // the close type. P2P stores 1 and 2, and WLAN stores 0 and 1.
        if (udpConnType == CONN_TYPE_P2P_OPEN) {
            appInfo.setUdpConnType(1);
            appInfo.setRouteType(2);
        } else {
            appInfo.setUdpConnType(0);
            appInfo.setRouteType(1);
        }
        long myChannelId = generateUdpChannelId();
        appInfo.setMyChannelId(myChannelId);
        appInfo.setChannelType(1);
        openAuthConnForUdpNegotiation(appInfo, connectionInfo, udpConnType);
        return myChannelId;
    }

    /**
     * Same as the two-argument form, but it also passes the peer's error code and the channel id
     * to onOpenDataBusFailed.
     */
    private void notifyChannelOpenFailed(AppInfo appInfo, IAuthConnection aconn, int ret) {
        releaseUdpChannelId(appInfo.getMyChannelId());
        ChannelListenerManager.getInstance().onOpenDataBusFailed(appInfo.getMyChannelId(), appInfo, ret);
        onUdpChannelClosed(appInfo);
        appInfo.getUdpConnType();
    }
}
