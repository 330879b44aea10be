/*
 * Runs a listening socket for peer sessions and takes each connection through an encrypted
 * open-channel handshake before the channel goes to ChannelListenerManager. init starts the
 * listener. processConnectEvent wraps accepted sockets in SessionConn objects kept in fdMap.
 * processDataEvent routes later readiness events by fd, either to startVerifySession on EPOLLOUT
 * or to the packet reader. Packets are read as a fixed head plus body and dispatched by module,
 * and open-channel JSON messages are split into requests and replies by the SERVER_SEQ_MASK flag
 * bit. fdMap is guarded by a read-write lock and the listen address by the instance monitor, and
 * every connection ends through closeConn.
 */
package com.hihonor.hwddmp.authmanager;

import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.authmanager.message.Message;
import com.hihonor.hwddmp.authmanager.message.MsgOpenChannel;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.ddmpdfx.HiTraceWrapper;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.servicebus.ChannelListenerManager;
import com.hihonor.hwddmp.servicebus.DataBuffer;
import com.hihonor.hwddmp.trustengine.AuthInterface;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SessionListener extends BaseListener {
    private static final String TAG = "SessionListener";

    /**
     * Flag bit that marks a reply. processOpenDataBusRequest sets it on the replies it posts, and
     * onMessageReceived and processPacket test it to tell replies from requests.
     */
    protected static final int SERVER_SEQ_MASK = 1;

    /**
     * Length in bytes of the random session key that startVerifySession stores in AppInfo before
     * packing the request.
     */
    protected static final int SESSION_KEY_LEN = 32;

    protected static final int WAIT_DATA_MS = 5000;

    /**
     * A connection's packet, head plus body, must fit in these 131072 bytes, so a body may be at
     * most 131072 minus Packet.PACKET_HEAD_SIZE bytes.
     */
    private static final int BUF_SIZE = 128 * 1024;

    /**
     * Thread counts that init passes to startListener.
     */
    private static final int REQUEST_THREAD_NUM = 1;

    private static final int RESPONSE_THREAD_NUM = 8;

    /**
     * init stores this before starting the listener. processOpenDataBusRequest copies it into each
     * AppInfo that it creates.
     */
    private int routeType = -1;

    /**
     * Connections keyed by socket fd, at most one per fd. Lookups take readLock, while inserts and
     * removals take writeLock.
     */
    private Map<Integer, SessionConn> fdMap = new HashMap<>();

    /**
     * listenIp and listenPort are guarded by synchronized(this). A listenPort of 0 or less means
     * no listener is running, and init checks this before starting one.
     */
    private String listenIp = null;

    private int listenPort = -1;

    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    private final Lock readLock = rwLock.readLock();

    private final Lock writeLock = rwLock.writeLock();

    /**
     * Uses the auth connection cached on conn, or asks the subclass for one by peer IP, flags and
     * seq and caches it so later packets skip the lookup. A null result, from a missing connection
     * or a failed decrypt, makes onDataReceived close the connection.
     */
    private JSONObject decryptMessage(SessionConn conn,
                              int flags, long seq, byte[] buf) {
        IAuthConnection aconn = conn.getAuthConn();
        if (aconn == null) {
            aconn = getOnlineAuthConn(conn.getIp(), flags, seq);
            if (aconn == null) {
                LogUtil.e(TAG, "decryptMessage no authconn");
                return null;
            }
            conn.setAuthConn(aconn);
        }
        byte[] oriMessage = aconn.decrypt(buf, 0, buf.length);
        if (oriMessage == null) {
            LogUtil.e(TAG, "decryptMessage fail");
            return null;
        }
        return BaseCipher.bytesToJson(oriMessage);
    }

    /**
     * Takes only the read lock, so event threads can look up connections at the same time while
     * addConn and closeConn wait for the write lock.
     */
    private SessionConn getConnByFd(int cfd) {
        readLock.lock();
        try {
            return fdMap.get(cfd);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Shares the getAndSetShouldNotify(false) guard with notifyChannelOpened, so at most one of
     * the opened and failed notices goes out. Server-side connections clear the flag but send
     * nothing.
     */
    private void notifyChannelOpenFailed(SessionConn conn) {
        if (!conn.getAndSetShouldNotify(false)) {
            LogUtil.i(TAG, new String[]{"notifyChannelOpenFailed: should not notify" + conn.toString()});
            return;
        }
        if (!conn.isServerSide()) {
            AppInfo appInfo = conn.getAppInfo();
            ChannelListenerManager.getInstance().onOpenDataBusFailed(conn.getChannelId(), appInfo);
        }
    }

    /**
     * Returns -1 if the notify flag was already cleared. On the client side the auth connection is
     * closed through BusManager first. Otherwise it returns whatever onOpenDataBus reports, and a
     * positive value leads processOpenDataBusRequest to set up server auth state.
     */
    private int notifyChannelOpened(SessionConn conn) {
        if (!conn.getAndSetShouldNotify(false)) {
            LogUtil.e(TAG, "notifyChannelOpened: should not notify" + conn.toString());
            return -1;
        }
        if (!conn.isServerSide()) {
            IAuthConnection aconn = conn.getAuthConn();
            BusManager.closeAuthConn(aconn);
        }
        return ChannelListenerManager.getInstance().onOpenDataBus(conn.getChannelId(),
                conn.getFd(), conn.getAppInfo(), conn.isServerSide());
    }

    private void onAuthFail(SessionConn conn) {
        LogUtil.i(TAG, new String[]{"onAuthFail " + conn.toString()});
        closeConn(conn);
    }

    /**
     * The connection is closed in both cases, and only the flag passed to close differs.
     * notifyChannelOpened has already cleared the notify flag, so closeConn sends no failure
     * notice here.
     */
    private void onAuthPass(SessionConn conn) {
        int result = notifyChannelOpened(conn);
        if (result != 0) {
            closeConn(conn);
        } else {
            closeConn(conn, false);
        }
        LogUtil.i(TAG, new String[]{"onAuthPass onOpenDataBus result=" + result});
    }

    /**
     * Module 6 bodies are decrypted to JSON and handled as messages, 2 and 3 go to AuthInterface
     * unchanged, and any other module closes the connection. Returns 0 when the body is handed on
     * and -1 after a close.
     */
    private int onDataReceived(SessionConn conn,
                        int module, int flags, long seq, byte[] buf) {
        switch (module) {
            case 6:
                JSONObject json = decryptMessage(conn, flags, seq, buf);
                if (json == null) {
                    LogUtil.e(TAG, conn.toString()
                            + "decryptMessage module=" + module
                            + " seq=" + seq + " failed");
                    closeConn(conn);
                    return -1;
                }
                onMessageReceived(conn, flags, seq, json);
                break;

            case 2:
            case 3:
                AuthInterface.onDataReceived(conn, module, seq, buf);
                break;

            default:
                LogUtil.e(TAG, "onDataReceived unexpected module=" + module
                        + " seq=" + seq);
                closeConn(conn);
                return -1;
        }
        return 0;
    }

    /**
     * A message without an integer CODE is logged and dropped, and the connection stays open.
     */
    private void onMessageReceived(SessionConn conn,
                           int flags, long seq, JSONObject object) {
        int code;
        try {
            code = object.getInt("CODE");
        } catch (JSONException err) {
            LogUtil.e(TAG, conn.toString() + "onMessageReceived parseMsg:"
                    + err.getMessage());
            return;
        }
        LogUtil.d(TAG, conn.toString() + "onMessageReceived seq=" + seq
                + " code=" + code);
        switch (code) {
            case 1:
                // Code 1 is the open-channel message. For example, flags 1 make it a reply and
                // flags 0 a request.
                if ((flags & SERVER_SEQ_MASK) != 0) {
                    onOpenDataBusReply(conn, seq, object);
                } else {
                    onOpenDataBusRequest(conn, flags, seq, object);
                }
                break;

            default:
                LogUtil.e(TAG, conn.toString() + "onMessageReceived flags="
                        + flags + " seq=" + seq + " code=" + code);
                break;
        }
    }

    /**
     * A negative result closes with notice, and 0 closes without it. A positive value keeps the
     * connection open, for instance after verifyDeviceSessLvl passes, so that onAuthStateChanged
     * can settle it later.
     */
    private void onOpenDataBusReply(SessionConn conn, long seq,
                            JSONObject object) {
        int result = processOpenDataBusReply(conn, seq, object);
        if (result < 0) {
            closeConn(conn);
        } else if (result == 0) {
            closeConn(conn, false);
        } else {
            LogUtil.i(TAG, new String[]{"onOpenDataBusReply: ret="
                    + result});
        }
    }

    /**
     * Same result mapping as onOpenDataBusReply, applied to a peer's request.
     */
    private void onOpenDataBusRequest(SessionConn conn, int flags, long seq, JSONObject object) {
        int result = processOpenDataBusRequest(conn, flags, seq, object);
        if (result < 0) {
            closeConn(conn);
        } else if (result == 0) {
            closeConn(conn, false);
        } else {
            LogUtil.i(TAG, new String[]{"onOpenDataBusRequest: "
                    + "ret=" + result});
        }
    }

    private int processOpenDataBusRequest(SessionConn conn, int flags, long seq, JSONObject object) {
        AppInfo appInfo = conn.getAppInfo();
        // The first request builds AppInfo from the local device id and IP, the peer's device id
        // and IP, and routeType. A repeated request reuses the stored one.
        if (appInfo == null) {
            appInfo = new AppInfo();
            conn.setAppInfo(appInfo);
            appInfo.setMyDeviceId(BusManager.getLocalDeviceId(2));
            appInfo.setPeerDeviceId(conn.getDeviceId());
            appInfo.setRouteType(routeType);
            appInfo.setMyIp(BusManager.getLocalIp());
            appInfo.setPeerIp(conn.getIp());
        }
        int result = MsgOpenChannel.unpackRequest(object, appInfo);
        if (result != 0) {
            LogUtil.e(TAG, "processOpenDataBusRequest unpackRequest failed");
            return -1;
        }

        conn.setTraceId(new HiTraceWrapper());
        result = notifyChannelOpened(conn);
        // The peer still gets an answer: an error with the same seq and the reply bit added, so
        // request flags 0 give reply flags 1.
        if (result < 0) {
            LogUtil.e(TAG, "processOpenDataBusRequest failed" +
                    " result=" + result);
            object = Message.packError(1,
                    result, "notifyChannelOpened");
            conn.postMessage(6,
                    flags | SERVER_SEQ_MASK, seq, object);
            return -1;
        }

        // The server auth state is built from the group id and the peer's auth state, and it
        // travels back in the reply. The positive result then keeps the connection open.
        if (result > 0) {
            String myState = AuthInterface.initServerAuthState(conn, seq, appInfo.getGroupId(),
                        appInfo.getPeerAuthState());
            if (TextUtils.isEmpty(myState)) {
                LogUtil.e(TAG, "processOpenDataBusRequest initServerAuthState failed "
                        + conn.toString());
                return -1;
            }
            appInfo.setMyAuthState(myState);
        }
        object = MsgOpenChannel.packReply(appInfo);
        if (object == null) {
            LogUtil.e(TAG, "processOpenDataBusRequest packReply failed");
            return -1;
        }
        if (!conn.postMessage(6,
                flags | SERVER_SEQ_MASK, seq, object)) {
            LogUtil.e(TAG, "processOpenDataBusRequest postMessage failed");
            return -1;
        }

        return result;
    }

    /**
     * Reads into the connection's DataBuffer in two stages, head first and then head plus body. A
     * short read at either stage returns 0 and leaves the bytes in the buffer, so a later data
     * event continues the same packet.
     */
    private int processPacket(SessionConn conn, DataBuffer dataBuffer) {
        int packetHeadLen = Packet.PACKET_HEAD_SIZE;
        int recvLen = recvPacket(conn, dataBuffer, packetHeadLen);
        if (recvLen < 0) {
            LogUtil.e(TAG, "recv packet head failed");
            return -1;
        }

        if (recvLen < packetHeadLen) {
            return 0;
        }

        byte[] buf = dataBuffer.getBuf();
        Packet packet = Packet.parseHead(buf, 0, recvLen);
        if (packet == null) {
            LogUtil.e(TAG, "read packet head failed");
            closeConn(conn);
            ReportConstructErrorType reportConstructErrorType = new ReportConstructErrorType();
            reportConstructErrorType.reportDBSTransportEvent(351);
            return -1;
        }
        int dataLen = packet.getDataLen();
        // Checked before the body is read so that the whole packet fits. With the 131072-byte
        // buffer, a dataLen of 131072 is rejected because the head also needs room.
        if (dataLen < 0 || dataLen > buf.length - packetHeadLen) {
            LogUtil.e(TAG, "invalid packet data len=" + dataLen);
            closeConn(conn);
            return -1;
        }
        int needRecvLen = dataLen + packetHeadLen;
        recvLen = recvPacket(conn, dataBuffer, needRecvLen);
        if (recvLen < 0) {
            LogUtil.e(TAG, "recv packet body failed");
            return -1;
        }

        if (recvLen < needRecvLen) {
            return 0;
        }

        int module = packet.getModule();
        int flags = packet.getFlags();
        long seq = packet.getSeq();
        LogUtil.i(TAG, new String[]{"Packet from " + conn.toString()
                + " module=" + module + " flags=" + flags + " seq=" + seq
                + " len=" + dataLen});
        byte[] data = new byte[dataLen];
        System.arraycopy(buf, packetHeadLen, data, 0, dataLen);
        // Reset only after the body is copied out, so the next packet starts at offset 0.
        dataBuffer.setUsed(0);
        // If the connection queues replies, a reply is stored on conn instead of being dispatched.
        // The -1 makes processPackets return without re-arming the trigger.
        if (conn.isReplyToQueue() && (flags & SERVER_SEQ_MASK) != 0) {
            conn.setFuturePacket(module, data);
            return -1;
        }
        LogUtil.i(TAG, new String[]{"onDataReceived " + conn.toString() + " seq=" + seq});
        return onDataReceived(conn, module, flags, seq, data);
    }

    /**
     * Stops on 0, which covers both an incomplete packet and a dispatched one, and then re-arms
     * the fd with modTrigger. A negative result returns at once, after a close or a queued reply.
     */
    private void processPackets(SessionConn conn) {
        DataBuffer dataBuffer = conn.getDataBuffer(BUF_SIZE);
        // No packet can be read without a buffer, so the connection is closed.
        if (dataBuffer == null) {
            closeConn(conn);
            return;
        }
        int ret;
        do {
            ret = processPacket(conn, dataBuffer);
            if (ret < 0) {
                return;
            }
        } while (ret != 0);
        modTrigger(conn.getFd(), 2);
    }

    /**
     * Fills the buffer until it holds len bytes, counting bytes that earlier calls left there. A
     * recv result of 0 ends the loop with a short count, and a negative one closes the connection
     * and returns -1. Example: 10 bytes held, len 30, recv returns 12 and then 0, so 22 is
     * recorded and returned.
     */
    private int recvPacket(SessionConn conn, DataBuffer dataBuffer, int len) {
        byte[] buf = dataBuffer.getBuf();
        int usedLen = dataBuffer.getUsed();
        while (usedLen < len) {
            long ret = conn.recv(buf, usedLen, len - usedLen, 0);
            if (ret < 0) {
                closeConn(conn);
                return -1;
            }
            if (ret == 0) {
                break;
            }
            usedLen += ret;
        }
        dataBuffer.setUsed(usedLen);
        return usedLen;
    }

    /**
     * Runs at most once per connection because of getAndSetAuthStarted. It needs an AppInfo with
     * route type 14 and otherwise returns without closing. Each request gets a fresh 32-byte
     * session key and a new global seq, and flags 0 leave the reply bit clear so the peer handles
     * it as a request.
     */
    private void startVerifySession(SessionConn conn) {
        if (conn.getAndSetAuthStarted(true)) {
            LogUtil.d(TAG, "startVerifySession already started, skip");
            return;
        }
        AppInfo appInfo = conn.getAppInfo();
        if (appInfo == null) {
            LogUtil.e(TAG, "appInfo is null");
            return;
        }
        if (appInfo.getRouteType() != 14) {
            LogUtil.e(TAG, "aconn is null");
            return;
        }
        long seq = GlobalSeq.getSeq(false);
        appInfo.setSessionKey(BaseCipher.getRandomBytes(SESSION_KEY_LEN));

        JSONObject object = MsgOpenChannel.packRequest(appInfo);
        if (object == null) {
            LogUtil.e(TAG, "startVerifySession packRequest failed "
                    + conn.toString());
            closeConn(conn);
            return;
        }
        if (!conn.postMessage(6, 0, seq, object)) {
            LogUtil.e(TAG, "startVerifySession postMessage failed");
            closeConn(conn);
        }
    }

    /**
     * Rejects null, a negative fd and an fd already in fdMap. It returns true once the entry is
     * stored, even if addTrigger fails. In that case the trigger state stays false, so closeConn
     * will not call delTrigger.
     */
    protected boolean addConn(SessionConn conn, int events) {
        if (conn == null) {
            return false;
        }

        int fd = conn.getFd();
        if (fd < 0) {
            LogUtil.e(TAG, "addConn: invalid conn");
            return false;
        }
        boolean ret = false;
        writeLock.lock();
        try {
            if (fdMap.get(fd) == null) {
                fdMap.put(fd, conn);
                if (addTrigger(fd, events)) {
                    conn.setTriggerState(true);
                }
                ret = true;
            }
        } finally {
            writeLock.unlock();
        }
        LogUtil.d(TAG, conn.toString() + "addConn result=" + ret);
        return ret;
    }

    /**
     * Clearing the port lets the next init start a new listener.
     */
    public void clean() {
        synchronized (this) {
            stopListener();
            listenIp = null;
            listenPort = -1;
        }
    }

    protected boolean closeConn(SessionConn conn) {
        return closeConn(conn, true);
    }

    protected String getListenIp() {
        synchronized (this) {
            return listenIp;
        }
    }

    /**
     * Starts a listener only when none is running, so later calls return the existing port and
     * ignore the new ip and routeType. The thread name comes from routeType, for example 14 gives
     * sess14. On failure listenIp is reset so that a later call can retry.
     */
    public int init(String ip, int routeType) {
        if (TextUtils.isEmpty(ip)) {
            LogUtil.e(TAG, "init invalid ip");
            return -1;
        }
        synchronized (this) {
            if (listenPort <= 0) {
                this.routeType = routeType;
                String threadName = "sess" + routeType;
                listenIp = ip;
                listenPort = startListener(ip, 0,
                        REQUEST_THREAD_NUM, RESPONSE_THREAD_NUM, threadName);
                if (listenPort <= 0) {
                    listenIp = null;
                }
            }
            return listenPort;
        }
    }

    /**
     * Only new states 3 and 100 act: 3 closes through onAuthFail, and 100 reports the channel
     * opened through onAuthPass. Any other state is logged and ignored.
     */
    public void onAuthStateChanged(SessionConn conn, long seq, int lastState,
                    int newState) {
        LogUtil.i(TAG, new String[]{"seq=" + seq + " authstate " + lastState
                + " changed to " + newState + conn.toString()});
        switch (newState) {
            case 3:
                onAuthFail(conn);
                break;

            case 100:
                onAuthPass(conn);
                break;

            default:
                LogUtil.e(TAG, "setAuthState: invalid newState=" + newState
                        + conn.toString());
                break;
        }
    }

    @Override
    protected void processConnectEvent(int events, int cfd, String remoteIp) {
        if ((events & 0x18) != 0) {
            LogUtil.e(TAG, "processConnectEvent received events=" + events + " cfd=" + cfd);
            if (cfd < 0) {
                clean();
            }
        } else {
            if (cfd < 0 || remoteIp == null) {
                return;
            }

            SessionConn conn = new SessionConn(cfd, true);
            conn.setIp(remoteIp);
            if (!addConn(conn, 2)) {
                closeConn(conn);
            }
        }
    }

    @Override
    protected void processDataEvent(int events, int fd) {
        LogUtil.d(TAG, "processDataEvent fd=" + fd + " events=" + events);
        if (fd < 0) {
            return;
        }

        SessionConn conn = getConnByFd(fd);
        if (conn == null) {
            return;
        }

        if ((events & 0x18) != 0) {
            LogUtil.e(TAG, "processDataEvent disconnected " + conn.toString());
            closeConn(conn);
        } else {
            HiTraceWrapper traceId = conn.getTraceId();
            traceId.startTrace();
            if ((events & EPOLLOUT) != 0) {
                modTrigger(conn.getFd(), 2);
                startVerifySession(conn);
                return;
            }
            processPackets(conn);
            traceId.endTrace();
        }
    }

    /**
     * With myApiVersion above 1, a peer at version 1 makes this side drop to 1 and report the
     * channel opened, and an empty peer auth state also reports it opened. Otherwise the peer
     * state must pass verifyDeviceSessLvl, and 1 keeps the connection open. With myApiVersion 1 or
     * less it returns 0, so the caller closes without notice.
     */
    protected int processOpenDataBusReply(SessionConn conn, long seq, JSONObject object) {
        AppInfo appInfo = conn.getAppInfo();
        int result = MsgOpenChannel.unpackReply(object, appInfo);
        if (result != 0) {
            LogUtil.e(TAG, "processOpenDataBusReply unpackReply failed"
                    + " err=" + result);
            notifyChannelOpenFailed(conn, result);
            return -1;
        }

        if (appInfo.getMyApiVersion() > 1) {
            if (appInfo.getPeerApiVersion() == 1) {
                appInfo.setMyApiVersion(1);
                return notifyChannelOpened(conn);
            }
            String peerState = appInfo.getPeerAuthState();
            if (TextUtils.isEmpty(peerState)) {
                return notifyChannelOpened(conn);
            }
            if (!AuthInterface.verifyDeviceSessLvl(conn, seq,
                    appInfo.getGroupId(), peerState)) {
                LogUtil.e(TAG, "processOpenDataBusReply verifyDeviceSessLvl failed "
                        + conn.toString());
                return -1;
            }
            return 1;
        }
        return 0;
    }

    protected boolean closeConn(SessionConn conn, boolean shouldNotify) {
        if (conn == null) {
            return false;
        }

        int fd = conn.getFd();
        // addConn never stores a negative fd, so there is no entry to remove and the conn is only
        // closed.
        if (fd < 0) {
            conn.close(shouldNotify);
            return false;
        }

        // Sends the failure notice before the entry is removed. Nothing is sent if the opened
        // notice already cleared the flag.
        notifyChannelOpenFailed(conn);
        writeLock.lock();
        try {
            // Removes the entry only if it still maps to this conn, so closing a stale conn cannot
            // drop a newer one on the same fd. getAndSetTriggerState lets delTrigger run only
            // once.
            if (fd >= 0 && fdMap.get(fd) == conn) {
                if (conn.getAndSetTriggerState(false)) {
                    delTrigger(fd);
                }
                fdMap.remove(fd);
            }
        } finally {
            writeLock.unlock();
        }
        conn.close(shouldNotify);
        return true;
    }

    /**
     * Unlike the one-argument form, it passes the unpack error code on and does not skip
     * server-side connections.
     */
    private void notifyChannelOpenFailed(SessionConn conn, int errorCode) {
        if (!conn.getAndSetShouldNotify(false)) {
            return;
        }
        ChannelListenerManager.getInstance().onOpenDataBusFailed(conn.getChannelId(),
                conn.getAppInfo(), errorCode);
    }

    /**
     * Called when a conn has no auth connection yet. A null result makes decryptMessage fail and
     * the connection close.
     */
    protected abstract IAuthConnection getOnlineAuthConn(String peerIp, int flags, long seq);
}
