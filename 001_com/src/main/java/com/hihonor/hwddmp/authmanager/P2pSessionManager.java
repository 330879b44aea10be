/*
 * Sets up direct Wi-Fi P2P data channels between devices on top of an already authenticated
 * connection. On the opening side, openDirectChannel hands back a channel id at once and starts a
 * task on a new thread. P2pListener then reacts to the auth connection opening by asking
 * P2pLinkManager to connect, and once connected tryOpenDirectChanel listens locally, swaps P2P IP
 * and port with the peer over the auth connection (message type 16, subtype 0), opens a native
 * socket and registers the session with a 5-second check. On the receiving side,
 * onVerifyP2pRequest listens locally and replies with subtype 1 and the same sequence number.
 * Failures after the call has returned reach callers through ChannelListenerManager, and one
 * shared instance hands out channel ids from an atomic counter.
 */
package com.hihonor.hwddmp.authmanager;

import android.text.TextUtils;
import android.util.Log;

import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.authmanager.message.MsgInitP2p;
import com.hihonor.hwddmp.authmanager.message.Transport;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.ddmpdfx.HiLogUtil;
import com.hihonor.hwddmp.ddmpdfx.HiTraceWrapper;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.link.wifi.p2p.P2pLinkManager;
import com.hihonor.hwddmp.link.wifi.p2p.P2pUtils;
import com.hihonor.hwddmp.report.TransEventWrapper;
import com.hihonor.hwddmp.servicebus.ChannelListenerManager;
import com.hihonor.hwddmp.servicebus.DataBusSessionNative;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import unnamed.ConnectTask;
import unnamed.ConnectedTask;
import unnamed.IntLogMessageHelper;
import unnamed.TryOpenDirectTask;
import unnamed.OpenDirectChannelTask;
import unnamed.IntLogStringBuilderHelper;

public class P2pSessionManager extends SessionListener {
    private static final String TAG = "P2pSessionManager";

    // base value for channel ids, above the 32-bit sequence range
    private static final long P2P_CHANNELID_BASE = 0x400000000L;

    private static final int TIMEOUT_CONNECT = 2000;
    /**
     * Shared counter behind getChannelId; getAndAdd gives each concurrent caller of
     * openDirectChannel its own value.
     */
    private AtomicInteger idSeq = new AtomicInteger(0);
    private static volatile P2pSessionManager instance = null;

    /**
     * Lazily creates the single instance; the method is synchronized so concurrent first calls
     * build only one object.
     */
    public static synchronized P2pSessionManager getInstance() {
        if (instance == null) {
            instance = new P2pSessionManager();
        }
        return instance;
    }

    /**
     * Masking with 0xFFFFFFFF reads the counter as unsigned, so ids stay within
     * 0x400000000..0x4FFFFFFFF even after it wraps. The first call gives 0x400000000. Once the
     * counter passes Integer.MAX_VALUE to -2147483648, the mask yields 0x80000000 and the id is
     * 0x480000000. After 2^32 calls the ids repeat.
     */
    private long getChannelId() {
        long bset = ((long) idSeq.getAndAdd(1) & 0xFFFFFFFFL);
        // avoid channelID < P2P_CHANNELID_BASE
        return bset + P2P_CHANNELID_BASE;
    }

    /**
     * 设置入参并执行关闭操作
     *
     * @param appInfo  Application信息
     * @param connInfo 连接信息
     * @return 成功为0，失败为-1
     */
    public int closeP2pChannel(AppInfo appInfo, ConnectionInfo connInfo) {
        if (appInfo == null || connInfo == null) {
            Log.e(TAG, "closeP2pChannel: invalid param");
            return -1;
        }

        // Channel id -1 and isConnect false make the listener disconnect P2P instead of connecting
        // once the auth connection opens, and keep onOpenFailed from reporting anything.
        P2pListener listener = new P2pListener(appInfo, connInfo, -1L, false);

        // The close runs on a new thread, so the returned 0 only means it was started; only null
        // arguments give -1.
        ConnectTask r = new ConnectTask(2, listener);
        new Thread(r).start();
        return 0;
    }

    /**
     * 设置入参后执行监听并进行打开流程操作
     *
     * @param appInfo  Application信息
     * @param connInfo 连接信息
     * @return channelId，失败为-1
     */
    public long openDirectChannel(AppInfo appInfo, ConnectionInfo connInfo) {
        if (appInfo == null || connInfo == null) {
            Log.e(TAG, "openDirectChannel: invalid param");
            return -1L;
        }

        // The id is returned before any connection work happens; later failures for it reach the
        // caller through ChannelListenerManager.onOpenDataBusFailed.
        long channelId = getChannelId();
        // 增加传输事件记录
        TransEventWrapper.getInstance().addRecord(channelId);
        // 增加连接动作标记
        TransEventWrapper.getInstance().addConnectFlagByConnectType(channelId, connInfo);

        P2pListener listener = new P2pListener(appInfo, connInfo, channelId, true);
        HiTraceWrapper traceId = new HiTraceWrapper();
        // The task gets its own trace wrapper, separate from the one the listener creates for its
        // callbacks.
        OpenDirectChannelTask r = new OpenDirectChannelTask(traceId, listener, appInfo, connInfo, 0);
        new Thread(r).start();
        return channelId;
    }

    /**
     * Builds the data socket over a P2P link that is already up: it listens on the local P2P IP,
     * swaps addresses with the peer over the auth connection, then connects to the peer's P2P IP
     * and port. Any failing step returns null, which tryOpenDirectChanel turns into error 401014.
     */
    private SessionConn openConn(AppInfo appInfo, DeviceInfo peerInfo, IAuthConnection aconn) {
        if (appInfo == null || peerInfo == null || aconn == null) {
            Log.e(TAG, "openConn: invalid param");
            return null;
        }
        String myIp = P2pUtils.getIpAddress(false);
        if (TextUtils.isEmpty(myIp)) {
            Log.e(TAG, "openConn: requestChannel ip is empty");
            return null;
        }
        // listen on the local p2p ip
        int listenPort = init(myIp, 2);
        if (listenPort <= 0) {
            Log.e(TAG, "openConn: listen p2p failed");
            return null;
        }

        // This must follow init so that the port sent is already listening; on success it fills
        // appInfo with the peer's P2P IP and port read just below.
        if (!verifyP2p(aconn, myIp, listenPort, appInfo)) {
            Log.e(TAG, "openConn: verifyP2p failed");
            return null;
        }

        // open socket
        String peerIp = appInfo.getP2pIp();
        int peerPort = appInfo.getP2pPort();
        if (TextUtils.isEmpty(peerIp) || peerPort <= 0) {
            Log.e(TAG, "openConn: invalid p2p ip,port");
            return null;
        }
        // The native call takes the peer IP and the local IP in one space-separated string, with
        // the peer IP first.
        String ipPort = peerIp + " " + myIp;

        HiLogUtil
            .authPrintf("openConn", "WLAN网络连接传送数据,IP:" + DeviceInfoUtils.toBehindHalfStrForPrint(peerIp));

        int fd = DataBusSessionNative.openFdNative(ipPort, peerPort);
        if (fd < 0) {
            Log.e(TAG, "openConn: openFdNative failed");
            return null;
        }
        // Device ids and route type 2 are set only once the socket exists; earlier failures leave
        // these fields untouched.
        appInfo.setMyDeviceId(BusManager.getLocalDeviceId(2));
        appInfo.setPeerDeviceId(peerInfo.getDeviceId());
        appInfo.setRouteType(2);

        SessionConn conn = new SessionConn(fd, false);
        conn.setAuthConn(aconn);
        conn.setAppInfo(appInfo);
        conn.setTraceId(new HiTraceWrapper());
        return conn;
    }

    // verify P2P message
    private boolean verifyP2p(IAuthConnection aconn, String myIp, int myPort, AppInfo appInfo) {
        // Sends the local listen address as message type 16, subtype 0, and waits for the reply
        // with a timeout of 5000. The reply's IP and port are unpacked into appInfo for openConn.
        JSONObject msgBody = MsgInitP2p.pack(myIp, myPort);
        if (msgBody == null) {
            Log.e(TAG, "verifyP2p: pack failed");
            return false;
        }
        Transport trans = Transport.getInstance();
        // The sequence number comes from the transport and depends on which side of the auth
        // connection this device is.
        JSONObject reply = trans.sendMessage(aconn, 16, 0,
            trans.getSeq(aconn.isServerSide()), msgBody, 5000);
        if (reply == null) {
            Log.e(TAG, "verifyP2p: sendMessage failed");
            return false;
        }
        if (MsgInitP2p.unpack(reply, appInfo) != 0) {
            Log.e(TAG, "verifyP2p: unpack failed");
            return false;
        }
        return true;
    }

    /**
     * Every message delivered here is handled as a P2P verify request; msgType and subType are not
     * checked.
     */
    public void onMessageReceived(IAuthConnection aconn, int msgType, int subType, long seq, JSONObject msdObj) {
        onVerifyP2pRequest(aconn, seq, msdObj);
    }

    /**
     * Receiving side of verifyP2p: it reads the initiator's P2P address, listens locally and
     * replies with its own. Each failure only logs and returns without sending a reply.
     */
    private void onVerifyP2pRequest(IAuthConnection aconn, long seq, JSONObject jsonObject) {
        Log.i(TAG, "onVerifyP2pRequest: enter.");
        AppInfo appInfo = new AppInfo();
        if (MsgInitP2p.unpack(jsonObject, appInfo) != 0) {
            Log.e(TAG, "onVerifyP2pRequest: unpack failed");
            return;
        }
        String peerIp = appInfo.getP2pIp();
        int peerPort = appInfo.getP2pPort();
        if (TextUtils.isEmpty(peerIp) || peerPort <= 0) {
            Log.e(TAG, "onVerifyP2pRequest: invalid p2p ip,port");
            return;
        }
        // listen on the local p2p ip
        String myIp = P2pUtils.getIpAddress(false);
        // Unlike openConn, this falls back to the local P2P IP stored in P2pLinkManager when the
        // interface lookup comes back empty.
        if (TextUtils.isEmpty(myIp)) {
            myIp = P2pLinkManager.getInstance().getLocalP2pIp();
            if (TextUtils.isEmpty(myIp)) {
                Log.e(TAG, "onVerifyP2pRequest: invalid p2p ip");
                return;
            }
        }
        int listenPort = init(myIp, 2);
        if (listenPort <= 0) {
            Log.e(TAG, "onVerifyP2pRequest: invalid p2p port");
            return;
        }
        // 记录发起方的peerIp与MAC
        P2pLinkManager.getInstance().setIpByMac(aconn.getP2pMacAddr(), peerIp);
        // reply msg include myIp and myPort
        JSONObject msgBody = MsgInitP2p.pack(myIp, listenPort);
        if (msgBody == null) {
            Log.e(TAG, "onVerifyP2pRequest: pack reply failed");
            return;
        }
        // send message
        Transport trans = Transport.getInstance();
        // The reply uses subtype 1 and echoes the request's seq; postMessage does not wait for an
        // answer, and its boolean becomes 0 or -1 for the log.
        int ret = trans.postMessage(aconn, 16, 1, seq, msgBody) ? 0 : -1;
        IntLogMessageHelper.logResult("onVerifyP2pRequest: postMessage result=", ret, TAG);
    }

    @Override
    protected IAuthConnection getOnlineAuthConn(String peerIp, int depLinkType, long flags) {
        // Bit 0 of flags marks a same-account peer, and the lookups below receive its inverse. A
        // depLinkType with the 2 bit set, e.g. 3, picks the BR connection; a value such as 1 or 0
        // picks Wi-Fi.
        boolean isSameAccount = (flags & 1L) != 0L;
        String peerMac = P2pLinkManager.getInstance().getMacByIp(peerIp);
        // Without a P2P MAC recorded for this IP there is nothing to look up, so null is returned.
        if (TextUtils.isEmpty(peerMac)) {
            Log.e(TAG, "getOnlineAuthConn: getMacByIp failed");
            return null;
        }
        IAuthConnection aconn = null;
        if ((depLinkType & 2) != 0) {
            Log.i(TAG, "getOnlineAuthConn: br");
            aconn = BusManager.getBrIAuthConnByP2pMac(peerMac, !isSameAccount);
        } else {
            Log.i(TAG, "getOnlineAuthConn: wifi");
            aconn = WifiAuthManager.getInstance().getOnlineAuthConnByP2pMac(peerMac, !isSameAccount);
        }
        if (aconn == null) {
            Log.e(TAG, "getOnlineAuthConnByP2pMac no conn");
        }
        return aconn;
    }

    /**
     * These public static entry points forward into the private flow: opening the auth connection,
     * the timed auth check, and opening the auth connection for a close.
     */
    public static void openDirectChannelTask(HiTraceWrapper mTraceId, P2pListener listener,
        AppInfo mAppInfo, ConnectionInfo mConnectionInfo) {
        runOpenDirectChannel(mTraceId, listener, mAppInfo, mConnectionInfo);
    }

    public static void tryOpenDirectChannelTask(P2pSessionManager instance, SessionConn mConn,
        AppInfo mAppInfo, ConnectionInfo mConnectionInfo) {
        instance.closeConnIfAuthNotStarted(mConn, mAppInfo, mConnectionInfo);
    }

    public static void closeP2pChannelTask(P2pListener listener) {
        openAuthConnForClose(listener);
    }

    // wait timeout abort all
    private void closeConnIfAuthNotStarted(SessionConn conn, AppInfo appInfo, ConnectionInfo connInfo) {
        // If auth has started on the connection, it is left as it is. Otherwise error 6 is
        // reported with the session names and the connection is closed.
        if (!conn.isAuthStarted()) {
            Log.e(TAG, "tryOpenDirectChanel: timeout, close");
            ReportConstructErrorType.getOpenSessionExReporter().setErrorCode(6)
                .setMySessionName(appInfo.getMyBusName()).setPeerSessionName(appInfo.getPeerBusName())
                .setNodeID(appInfo.getPeerDeviceId()).setSessionType(connInfo.getSessionType()).reportEvent();
            closeConn(conn);
        }
    }

    /**
     * P2P监听类
     */
    //CHECKSTYLE:OFF
    public class P2pListener implements AuthConnListener, P2pLinkManager.Listener {
        protected AppInfo appInfo;
        protected ConnectionInfo connInfo;
        public long channelId; // input channelId
        private IAuthConnection aconn; // auth conn
        /**
         * True for opens and false for closes; it decides both what onAuthConnOpened does and
         * whether onOpenFailed reports a failure.
         */
        private boolean isConnect;
        private HiTraceWrapper traceId;

        P2pListener(AppInfo appInfo, ConnectionInfo connInfo, long channelId, boolean isConnect) {
            this.appInfo = appInfo;
            this.connInfo = connInfo;
            this.channelId = channelId;
            this.isConnect = isConnect;
            this.traceId = new HiTraceWrapper();
        }

        /**
         * Static hook that resumes the open flow, on whichever thread calls it, after onConnected
         * has stored the IPs.
         */
        public static void runOnConnected(P2pListener p2pListener) {
            p2pListener.openDirectChannelAfterConnect();
        }

        private void connectP2p() {
            // intValue keeps only the low 32 bits, so an id of 0x400000005 would give request id
            // 5.
            Long myIdLong = new Long(appInfo.getMyChannelId());
            int requestId = myIdLong.intValue(); // use channelId as request Id
            Log.i(TAG, "connectP2p: channelId=" + appInfo.getMyChannelId() + "requestID=" + requestId);
            // Passing this registers the listener for the onConnected and onConnectFailed
            // callbacks.
            P2pLinkManager.getInstance().connectDevice(aconn, connInfo.getP2pRole(), requestId,
                appInfo.getMyPid(), this, true);
        }

        // disconnect P2P
        private void disconnectP2p() {
            Log.i(TAG, "disconnectP2p: channelId=" + appInfo.getMyChannelId());
            P2pLinkManager.getInstance().disconnectDevice(aconn, appInfo.getMyPid());
        }

        // if connect ok ,try open direct channel
        private void openDirectChannelAfterConnect() {
            traceId.startTrace();
            tryOpenDirectChanel(appInfo, connInfo, aconn, channelId);
        }

        // maps negative reasons into 401000..401999
        private int p2pErrReasonCvt(int error) {
            // Negative reasons are shifted up by 401000, e.g. -5 gives 401005 and -999 gives
            // 401999. A reason of -1000 or below, zero or any positive reason falls back to
            // 401000.
            if (error < 0) {
                int ret = 401000 - error;
                if (ret <= 401999) {
                    return ret;
                }
            }
            IntLogStringBuilderHelper.logInt("p2pErrReasonCvt: fail reason out of range, reason = ", error, TAG);

            return 401000;
        }

        @Override
        public void onAuthConnOpened(IAuthConnection aconn) {
            traceId.startTrace();
            IntLogStringBuilderHelper.logLong(new StringBuilder("onAuthConnOpened: channelId="), channelId, TAG);
            // The auth connection is stored before connecting, so the later steps and failure
            // paths can use it to disconnect or close.
            this.aconn = aconn;
            if (isConnect) {
                connectP2p();
            } else {
                disconnectP2p();
            }
        }

        @Override
        public void onOpenFailed() {
            traceId.startTrace();
            // Only opens report a failure, with code 401013; a failed close just ends here.
            if (isConnect) {
                Log.e(TAG, "onOpenFailed: channelId=" + channelId);
                notifyChannelOpenFailed(channelId, appInfo, null, 401013);
            }
        }

        @Override
        public void onConnected(int error, String myP2pIp, String peerP2pIp) {
            // The error argument is not checked. The IPs are stored in appInfo and the open
            // continues on a new thread.
            traceId.startTrace();
            Log.i(TAG, "onConnected: channelId=" + channelId + " localIP=" + DeviceInfoUtils
                .toBehindHalfStrForPrint(myP2pIp) + " peerIP=" + DeviceInfoUtils.toBehindHalfStrForPrint(peerP2pIp));
            appInfo.setMyIp(myP2pIp);
            appInfo.setPeerIp(peerP2pIp);
            ConnectedTask r = new ConnectedTask(1, this);
            new Thread(r).start();
        }

        @Override
        public void onConnectFailed(int error, String peerMac, int reason) {
            traceId.startTrace();
            Log.e(TAG, "onConnectFailed: channelId=" + channelId + " peerMac=" + DeviceInfoUtils
                .toBehindHalfStrForPrint(peerMac) + " reason=" + reason);
            // The auth connection is closed here and null is passed on, so notifyChannelOpenFailed
            // does not also try a P2P disconnect.
            notifyChannelOpenFailed(channelId, appInfo, null, p2pErrReasonCvt(reason));
            BusManager.closeAuthConn(aconn);
        }
    }

    //CHECKSTYLE:ON
    private void notifyChannelOpenFailed(long channelId, AppInfo appInfo, IAuthConnection aconn, int error) {
        // The channel listener is told first. The P2P link is torn down only when an auth
        // connection is given, which tryOpenDirectChanel does after the link is up.
        ChannelListenerManager.getInstance().onOpenDataBusFailed(channelId, appInfo, error);
        if (aconn != null) {
            Log.i(TAG, "notifyChannelOpenFailed disconnectP2p: channelId=" + appInfo.getMyChannelId());
            P2pLinkManager.getInstance().disconnectDevice(aconn, appInfo.getMyPid());
        }
    }

    // Disconnect P2P connected direct, by pid
    public void disconnectDevice(int pid) {
        // Uses only the pid, unlike the disconnects above, which also pass the auth connection.
        P2pLinkManager.getInstance().disconnectDevice(pid);
        Log.i(TAG, "disconnectDevice pid=" + pid);
    }

    private static void runOpenDirectChannel(HiTraceWrapper mTraceId, P2pListener listener,
        AppInfo mAppInfo, ConnectionInfo mConnectionInfo) {
        mTraceId.startTrace();
        // A nonzero result reports error 5; after a successful call the listener's callbacks drive
        // the rest of the open.
        if (BusManager.openAuthConn(listener.connInfo, listener) != 0) {
            ReportConstructErrorType.getOpenSessionExReporter()
                .setErrorCode(5)
                .setMySessionName(mAppInfo.getMyBusName())
                .setPeerSessionName(mAppInfo.getPeerBusName())
                .setNodeID(mAppInfo.getPeerDeviceId())
                .setSessionType(mConnectionInfo.getSessionType())
                .reportEvent();
        }
    }

    private static void openAuthConnForClose(P2pListener listener) {
        // The result is ignored; the close goes on only if onAuthConnOpened fires.
        BusManager.openAuthConn(listener.connInfo, listener);
    }

    // try open direct channel,
    private void tryOpenDirectChanel(AppInfo appInfo, ConnectionInfo connInfo, IAuthConnection aconn, long channelId) {
        // Runs after P2P has connected. If no socket can be built, error 401014 is reported and
        // the P2P link is disconnected through the passed aconn.
        SessionConn conn = openConn(appInfo, connInfo.getDeviceInfo(), aconn);
        if (conn == null) {
            Log.e(TAG, "tryOpenDirectChanel: openConn failed");
            notifyChannelOpenFailed(channelId, appInfo, aconn, 401014);
            return;
        }
        conn.setChannelId(channelId);
        conn.setReplyToQueue(false);
        // The connection is registered with type 3 before the timer is armed. If registration
        // fails, the socket is closed without notifying the channel listener.
        if (!addConn(conn, 3)) {
            Log.e(TAG, "tryOpenDirectChanel: addConn failed");
            closeConn(conn);
            return;
        }
        // The task is scheduled 5 seconds out with this manager and the connection, the same
        // arguments that tryOpenDirectChannelTask passes to closeConnIfAuthNotStarted.
        TryOpenDirectTask r = new TryOpenDirectTask(this, conn, appInfo, connInfo, 0);
        schedule(r, 5L, TimeUnit.SECONDS, true);
    }
}
