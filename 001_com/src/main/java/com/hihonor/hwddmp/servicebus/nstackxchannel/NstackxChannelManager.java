/*
 * Manages nstackx data channels between this device and peers. It allocates channel ids,
 * negotiates each open or close over an authenticated connection, drives the native nstackx
 * session and passes outcomes to ChannelListenerManager. An open starts in openNstackxChannel,
 * which registers a client channel and posts an auth-connection open. NstackxConnListener then
 * posts sendNstackxRequestInfo; the peer's onMessageReceived handles the request, creates the
 * matching server channel and replies on the same auth connection. The reply comes back through
 * onMessageReceived to processMsgReply, which finishes the local state change; closing reuses the
 * same exchange with the channel type set to close. Channels live in channelMap by id, their ids
 * stay reserved in channelIdSet until released, and native session events reach NstackSdkListener
 * and are matched to channels by session id.
 */
package com.hihonor.hwddmp.servicebus.nstackxchannel;

import com.hihonor.hwddmp.authmanager.AuthConnListener;
import com.hihonor.hwddmp.authmanager.BaseCipher;
import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.authmanager.ISessionKey;
import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.authmanager.message.Message;
import com.hihonor.hwddmp.authmanager.message.MsgExchangeNstackx;
import com.hihonor.hwddmp.authmanager.message.Transport;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.ddmpdfx.HiTraceWrapper;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.link.wifi.p2p.P2pUtils;
import com.hihonor.hwddmp.nstackxsdk.NstackxAvlBandwidth;
import com.hihonor.hwddmp.nstackxsdk.NstackxSessionNative;
import com.hihonor.hwddmp.nstackxsdk.NstackxStateCallback;
import com.hihonor.hwddmp.report.TransEventWrapper;
import com.hihonor.hwddmp.servicebus.ChannelListenerManager;
import com.hihonor.hwddmp.servicebus.SessionAttribute;
import com.hihonor.hwddmp.servicebus.StubMessage;
import com.hihonor.hwddmp.smartcomm.SmartCommunication;
import com.hihonor.hwddmp.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

/**
 * Singleton obtained through getInstance; all channel state is held per instance in channelMap and
 * channelIdSet.
 */
public class NstackxChannelManager {
    /**
     * The CONN_TYPE codes record what the pending auth connection is for and pick the branch in
     * NstackxConnListener.onAuthConnOpened; openNstackxChannel sets the open codes and
     * closeChannel sets the close codes.
     */
    private static final int CONN_TYPE_INVALID = -1;

    private static final int CONN_TYPE_P2P_CLOSE = 4;

    private static final int CONN_TYPE_P2P_OPEN = 3;

    private static final int CONN_TYPE_WIFI_CLOSE = 2;

    private static final int CONN_TYPE_WIFI_OPEN = 1;

    private static final int WAIT_DATA_MS = 5000;

    private static final String TAG = "NstackxChannelManager";

    /**
     * Passed to IAuthConnection.getSessionKey in generateSessionKey as how long to wait for the
     * key.
     */
    private static final int WAIT_AUTH_MS = 2000;

    /**
     * Valid channel ids lie within BASE..MAX inclusive (see isValidChannelId); ids outside this
     * range are rejected before any map lookup or removal.
     */
    public static final long NSTACKX_CHANNELID_BASE = 0x500000000L;

    /**
     * Returned by openNstackxChannel and generateNstackxChannelId to signal failure; being
     * negative, it also fails isValidChannelId.
     */
    public static final long NSTACKX_CHANNELID_INVALID = -1L;

    public static final long NSTACKX_CHANNELID_MAX = 0x5FFFFFFFFL;

    /**
     * Channel type values stored in AppInfo; processNstackxChannelState switches on them, and a
     * value it has no case for, UPDATE included, takes the default branch and yields -1.
     */
    public static final int NSTACKX_CHANNEL_OPEN = 1;

    public static final int NSTACKX_CHANNEL_CLOSE = 2;

    public static final int NSTACKX_CHANNEL_UPDATE = 3;

    /**
     * The index starts at START_VAL and moves by STEP per allocation, so on an empty set the first
     * three ids are BASE, BASE+2 and BASE+4.
     */
    private static final int NSTACKX_CHANNEL_ID_START_VAL = 0;

    private static final int NSTACKX_CHANNEL_ID_STEP = 2;

    /** nstackx mode **/
    public static final int NSTACKX_MODE_DIRECT = 0;

    /**
     * openNstackxChannel sets PROXY on each channel it opens, and processNstackxChannelState opens
     * or connects the native session only in PROXY mode.
     */
    public static final int NSTACKX_MODE_PROXY = 1;

    public static final int NSTACKX_MODE_BOTH = 2;

    /** nstackx conntype **/
    public static final int NSTACKX_CONN_TYPE_P2P_5G = 0;

    /**
     * These values are passed to the native bandwidth query and stored in AppInfo;
     * openNstackxChannel derives the P2P and WLAN ones from the connection's band, and
     * disConnectP2p and processMsgOpenRequest treat the two P2P values as P2P routes.
     */
    public static final int NSTACKX_CONN_TYPE_P2P_24G = 1;

    public static final int NSTACKX_CONN_TYPE_WLAN_5G = 2;

    public static final int NSTACKX_CONN_TYPE_WLAN_24G = 3;

    public static final int NSTACKX_CONN_TYPE_ETH = 4;

    public static final int NSTACKX_CONN_TYPE_USB = 5;

    public static final int NSTACKX_CONN_TYPE_BR = 6;

    public static final int NSTACKX_CONN_TYPE_BLE = 7;

    /**
     * Byte length of the session key kept in AppInfo: generateSessionKey truncates a SHA-256
     * digest to it, and processMsgOpenRequest cuts a received key of twice this length down to it.
     */
    private static final int SESSION_KEY_LEN = 16; // 128-bit

    /**
     * Read and written only inside the synchronized getInstance, so the instance is created and
     * init is run once.
     */
    private static volatile NstackxChannelManager instance;

    /**
     * The read/write lock guards put, get and remove on channelMap; getNstackxChannelSession
     * iterates the map without it, relying on ConcurrentHashMap's own iteration.
     */
    private ReentrantReadWriteLock channelLock = new ReentrantReadWriteLock();

    private final Lock readLock = channelLock.readLock();

    private final Lock writeLock = channelLock.writeLock();

    /**
     * Next offset for generateNstackxChannelId; it is read and advanced only inside that
     * synchronized method.
     */
    private AtomicInteger channelIdIndex = new AtomicInteger(0);

    /**
     * Ids currently reserved; generateNstackxChannelId adds and releaseNstackxChannelId removes,
     * and both synchronize on this manager.
     */
    private Set<Long> channelIdSet = new HashSet<>();

    /**
     * Live channels by channel id; an id is reserved in channelIdSet before its channel is added,
     * and the two are released in separate steps.
     */
    private Map<Long, NstackxChannel> channelMap = new ConcurrentHashMap<>();

    /**
     * Registered with the native layer in init; receives session errors, connect results and send
     * and receive results.
     */
    private NstackSdkListener nstackxSdkListener = new NstackSdkListener();

    /**
     * Stores the channel under its id, replacing any earlier entry with the same id, and returns 0
     * in every case.
     */
    private int addNstackxChannel(NstackxChannel channel) {
        LogUtil.i(TAG, "addNstackxChannel channelId=" + channel.getId());

        writeLock.lock();
        try {
            channelMap.put(channel.getId(), channel);
        } finally {
            writeLock.unlock();
        }

        return 0;
    }

    /**
     * Stops early when BusManager no longer knows the channel's device; otherwise it only logs for
     * a channel whose nstackx type is one of the two P2P values and whose state type is close, and
     * it changes no state.
     */
    private void disConnectP2p(NstackxChannel channel) {
        AppInfo appInfo = channel.getAppInfo();
        if (BusManager.getDeviceInfo(channel.getDeviceId()) == null) {
            LogUtil.e(TAG, "disconnectP2p: channelId=" + channel.getId() + " deviceInfo is null");
            return;
        }
        int nstackxConnType = appInfo.getNstackxConnType();
        if ((nstackxConnType == NSTACKX_CONN_TYPE_P2P_24G || nstackxConnType == NSTACKX_CONN_TYPE_P2P_5G)
                && (channel.getStateType() == NSTACKX_CHANNEL_CLOSE)) {
            LogUtil.i(TAG, "disconnectP2p: channelId=" + channel.getId());
        }
    }

    // generated (client) channel ids are even; the peer's server channel id is the odd id + 1.
    private synchronized long generateNstackxChannelId() {
        // Loops until the index yields an id not in channelIdSet, then reserves it. Example: with
        // BASE and BASE+2 taken and the index at 0, it tries BASE, then BASE+2, and returns
        // BASE+4, leaving the index at 6. The isRepeated flag allows one reset of the index to the
        // start value before the method gives up with the invalid id.
        boolean isRepeated = false;

        long channelId = 0;

        do {
            if (channelIdIndex.get() == Integer.MAX_VALUE) {
                if (isRepeated) {
                    return NSTACKX_CHANNELID_INVALID;
                }

                channelIdIndex.set(NSTACKX_CHANNEL_ID_START_VAL);
                isRepeated = true;
            }

            channelId = channelIdIndex.getAndAdd(NSTACKX_CHANNEL_ID_STEP);
            channelId += NSTACKX_CHANNELID_BASE;
        } while (channelIdSet.contains(channelId));

        channelIdSet.add(channelId);

        return channelId;
    }

    /**
     * Derives the per-channel key from the auth connection's session key and this side's bus name.
     * It returns -1 only when no session key arrives within WAIT_AUTH_MS; on success it stores the
     * key in appInfo, which packRequest then reads.
     */
    private int generateSessionKey(IAuthConnection authConn, AppInfo appInfo) {
        long channelId = appInfo.getMyChannelId();
        ISessionKey sessionKeyObj = authConn.getSessionKey(WAIT_AUTH_MS);
        if (sessionKeyObj == null) {
            LogUtil.e(TAG, "generateSessionKey: getSessionKey failed channelId=" + channelId + " authConn="
                    + authConn.toString());
            return -1;
        }
        String sessionName = appInfo.getMyBusName();

        // The input is the auth key bytes followed by the UTF-8 bus name. For example, a 32-byte
        // auth key and the 5-byte name "demo1" give 37 bytes, which SHA-256 turns into 32 bytes,
        // of which the first 16 are kept.
        byte[] localKey = new byte[sessionKeyObj.getKey().length
                + sessionName.getBytes(StandardCharsets.UTF_8).length];
        byte[] byteName = sessionName.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(sessionKeyObj.getKey(), 0, localKey, 0, sessionKeyObj.getKey().length);
        System.arraycopy(byteName, 0, localKey, sessionKeyObj.getKey().length, byteName.length);

        byte[] sessionKey = new byte[SESSION_KEY_LEN];
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(localKey);
            byte[] sha256Key = sha.digest();
            sessionKey = Arrays.copyOf(sha256Key, SESSION_KEY_LEN);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(TAG, "generateSessionKey: SHA256 fail");
        }

        // Only lengths are logged, so no key bytes reach the log.
        LogUtil.i(TAG, "generateSessionKey: channelId=" + channelId + " sessionNameLen=" + sessionName.length()
                + " authConnKeyLen=" + sessionKeyObj.getKey().length + " sessionKeyLen=" + sessionKey.length);

        appInfo.setSessionKey(sessionKey);

        return 0;
    }

    /**
     * Builds a channel whose server flag comes from the parity of the id already set in appInfo,
     * then registers it in channelMap; connInfo is null for server channels created from a peer
     * request.
     */
    private NstackxChannel genernalNstackxChannel(AppInfo appInfo, ConnectionInfo connInfo) {
        long channelId = appInfo.getMyChannelId();
        boolean isServer = isServerChannelId(channelId);

        NstackxChannel channel = new NstackxChannel(appInfo, connInfo, isServer);

        int err = addNstackxChannel(channel);
        if (err != 0) {
            LogUtil.e(TAG, "genernalChannel addNstackxChannelfailed channelId=" + channelId);
            return null;
        }

        return channel;
    }

    /**
     * Creates the manager and runs init under the same class lock, so no other caller of
     * getInstance gets the instance before the native listener is registered.
     */
    public static synchronized NstackxChannelManager getInstance() {
        if (instance == null) {
            instance = new NstackxChannelManager();
            instance.init();
        }

        return instance;
    }

    /**
     * Queries the native layer for available bandwidth and picks the figure for connType; a failed
     * query returns -1, which is below any minimum of zero or more.
     */
    private int getNstackxAvlBandwith(int connType) {
        NstackxAvlBandwidth bandwidth = new NstackxAvlBandwidth();

        int ret = NstackxSessionNative.getAvailableBandwidth(bandwidth);
        if (ret != 0) {
            LogUtil.e(TAG, "get NstackxAvlBandwith failed: ret" + ret);
            return -1;
        }

        int avlBandwith = bandwidth.getAvlBandwidth(connType);
        LogUtil.i(TAG, "get NstackxAvlBandwith: " + avlBandwith);

        return avlBandwith;
    }

    /**
     * Ids outside the valid range return null without touching the map, so callers treat invalid
     * and unknown ids alike.
     */
    private NstackxChannel getNstackxChannel(long channelId) {
        LogUtil.i(TAG, "getNstackxChannel channelId=" + channelId);

        if (!isValidChannelId(channelId)) {
            LogUtil.e(TAG, "get channel: invalid channel id(" + channelId + ")");
            return null;
        }

        readLock.lock();
        try {
            return channelMap.get(channelId);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Lets ChannelListenerManager fill in entry details for the channel;
     * processNstackxChannelState treats a non-zero result as a channel error.
     */
    private int getNstackxChannelEntryInfo(NstackxChannel channel) {
        AppInfo appInfo = channel.getAppInfo();

        // get channel entry info from channel listener manager
        return ChannelListenerManager.getInstance().getNstackxChannelEntryInfo(appInfo, channel.isServer());
    }

    /**
     * Linear scan for the channel bound to a native session id; if several match, the one seen
     * last in iteration order is returned, and null means no match.
     */
    private NstackxChannel getNstackxChannelSession(long sessionId) {
        LogUtil.i(TAG, "getNstackxChannelSession sessionId=" + sessionId);

        NstackxChannel channel = null;
        for (Map.Entry<Long, NstackxChannel> entry : channelMap.entrySet()) {
            if (entry.getValue().getSessionId() == sessionId) {
                channel = entry.getValue();
            }
        }

        return channel;
    }

    /**
     * Loads the JNI library and, only if that works, initialises the native stack with the SDK
     * listener; it returns 0 either way, so a load failure shows only in the log.
     */
    private int init() {
        if (!NstackxSessionNative.loadJni()) {
            LogUtil.e(TAG, "load jni faild.");
        } else {
            NstackxSessionNative.nstackxInit(nstackxSdkListener);
        }

        return 0;
    }

    // odd channel ids belong to the server side.
    private boolean isServerChannelId(long channelId) {
        // Example: BASE+4 is even and so a client id, while BASE+5 is a server id.
        return (((channelId % 2) != 0) ? true : false);
    }

    /**
     * Inclusive range check: BASE and MAX themselves pass, while BASE-1 and MAX+1 fail.
     */
    private boolean isValidChannelId(long channelId) {
        if (channelId < NSTACKX_CHANNELID_BASE || channelId > NSTACKX_CHANNELID_MAX) {
            return false;
        }

        return true;
    }

    /**
     * Tears down a channel whose open failed after its request went out: it closes the native
     * side, drops the channel from the map, frees its id, then reports the error code stored in
     * appInfo to the application.
     */
    private int notifyChannelOpenFailed(NstackxChannel channel) {
        channel.closeChannel();
        removeNstackxChannel(channel.getId());
        releaseNstackxChannelId(channel.getId());

        AppInfo appInfo = channel.getAppInfo();
        disConnectP2p(channel);
        // notify channel open or update error to applications

        ChannelListenerManager.getInstance().onNstackxChannelError(appInfo, appInfo.getErrCode());

        return 0;
    }

    /**
     * Passes a completed close to the application layer and returns its status.
     */
    private int onNstackxChannelClosed(NstackxChannel channel) {
        // notify channel closed to applications
        return ChannelListenerManager.getInstance().onNstackxChannelClosed(channel.getAppInfo());
    }

    /**
     * Full teardown for a channel in error. It ends the transfer record as failed, closes the
     * native session, drops the channel and frees its id, reports an open-session event for
     * channels opened over Wi-Fi or P2P, then notifies the application with the given error.
     */
    private int onNstackxChannelError(NstackxChannel channel, int error) {
        TransEventWrapper.getInstance().finishRecord(channel.getId(), false);

        // close
        channel.closeChannel();

        // remove channel from channel map
        removeNstackxChannel(channel.getId());

        // release nstackx channel id
        releaseNstackxChannelId(channel.getId());

        // for p2p
        disConnectP2p(channel);

        // notify channel error to applications
        AppInfo appInfo = channel.getAppInfo();
        if (appInfo != null) {
            if (channel.getConnType() == CONN_TYPE_WIFI_OPEN) {
                ReportConstructErrorType.getOpenSessionExReporter()
                        .setErrorCode(13).setMySessionName(appInfo.getMyBusName())
                        .setPeerSessionName(appInfo.getPeerBusName()).setNodeID(appInfo.getPeerDeviceId())
                        .setSessionType(appInfo.getSessionType()).reportEvent();
            } else if (channel.getConnType() == CONN_TYPE_P2P_OPEN) {
                ReportConstructErrorType.getOpenSessionExReporter()
                        .setErrorCode(14).setMySessionName(appInfo.getMyBusName())
                        .setPeerSessionName(appInfo.getPeerBusName()).setNodeID(appInfo.getPeerDeviceId())
                        .setSessionType(appInfo.getSessionType()).reportEvent();
            } else {
                LogUtil.i(TAG, "no report app connType: " + channel.getConnType());
            }
        }
        return ChannelListenerManager.getInstance().onNstackxChannelError(channel.getAppInfo(), error);
    }

    /**
     * Passes received data with its transaction id to the application layer.
     */
    private int onNstackxChannelMsgRecvResult(NstackxChannel channel, int transId, byte[] data) {
        return ChannelListenerManager.getInstance().onNstackxChannelMsgRecvResult(channel.getAppInfo(), transId, data);
    }

    /**
     * Passes a send completion with its transaction id and error to the application layer.
     */
    private int onNstackxChannelMsgSendResult(NstackxChannel channel, int transId, int error) {
        return ChannelListenerManager.getInstance().onNstackxChannelMsgSendResult(channel.getAppInfo(), transId, error);
    }

    /**
     * Marks the transfer record successful before telling the application the channel is open,
     * passing whether this side is the server.
     */
    private int onNstackxChannelOpened(NstackxChannel channel) {
        // notify channel opened succeed to applications
        TransEventWrapper.getInstance().finishRecord(channel.getId(), true);

        return ChannelListenerManager.getInstance().onNstackxChannelOpened(channel.getAppInfo(), channel.isServer());
    }

    /**
     * Handles a peer reply: replyMsgToAppInfo finds the local channel and merges the reply into
     * it, then processMsgReply applies the open or close. Failures are only logged, because
     * nothing is sent back for a reply.
     */
    private void onReplyMsgRecv(JSONObject json) {
        AppInfo appInfo = new AppInfo();
        int ret = replyMsgToAppInfo(json, appInfo);
        if (ret != 0) {
            LogUtil.e(TAG, "onMessageReceived: processMsgReply failed");
            return;
        }

        ret = processMsgReply(appInfo);
        if (ret != 0) {
            LogUtil.e(TAG, "onMessageReceived: processMsgReply failed");
            return;
        }

        return;
    }

    /**
     * Handles a peer request and answers on the same auth connection with message type 18, flag 1
     * and the request's seq, so the sender routes the answer to onReplyMsgRecv. The only case with
     * no answer is when packing the success reply fails.
     */
    private void onRequestMsgRecv(IAuthConnection authConn, long seq, JSONObject json) {
        AppInfo appInfo = new AppInfo();
        int ret = MsgExchangeNstackx.unpackRequest(json, appInfo);
        if (ret != 0) {
            LogUtil.e(TAG, "MsgExchangeNstackx: unpack failed");
            // reply paket error
            JSONObject transRelyJson = Message.packError(7, ret, "unpackRequest failed");
            Transport.getInstance().postMessage(authConn, 18, 1, seq, transRelyJson);
            return;
        }

        LogUtil.i(TAG, "onMessageReceived: Get_Request myChannelId=" + appInfo.getMyChannelId());

        int nstackxErr = processMsgRequest(appInfo, authConn);
        if (nstackxErr != 0) {
            LogUtil.e(TAG, "onMessageReceived: processMsgRequest failed");

            // Once the request is decoded, the error reply carries the peer's channel id so the
            // sender can match it to its channel.
            JSONObject errorReply = MsgExchangeNstackx.packError(appInfo.getPeerChannelId(), 7,
                    nstackxErr, "processMsgRequest failed");
            Transport.getInstance().postMessage(authConn, 18, 1, seq, errorReply);

            return;
        }

        JSONObject transRelyJson = MsgExchangeNstackx.packReply(appInfo);
        if (transRelyJson == null) {
            LogUtil.e(TAG, "MsgExchangeNstackx: pack reply failed");
            return;
        }

        boolean ifSucc = Transport.getInstance().postMessage(authConn, 18, 1, seq, transRelyJson);
        LogUtil.i(TAG, "MsgExchangeNstackx: postMessage result=" + ifSucc);

        return;

    }

    /**
     * Posts the auth-connection open to NstackxHandler so the caller returns at once; the outcome
     * arrives later on the channel's NstackxConnListener. A non-zero result means only that
     * posting failed.
     */
    private int openAuthConn(long channelId) {
        NstackxChannel channel = getNstackxChannel(channelId);
        if (channel == null) {
            LogUtil.e(TAG, "openAuthConn: getNstackxChannel failed channelId=" + channelId);
            return -1;
        }

        ConnectionInfo connInfo = channel.getConnInfo();

        NstackxConnListener connListener = new NstackxConnListener(channel);

        final HiTraceWrapper traceId = new HiTraceWrapper();

        // The trace wrapper is started inside the runnable, so the trace covers the work done on
        // the handler thread.
        int err = NstackxHandler.postRunnable(new Runnable() {
            @Override
            public void run() {
                traceId.startTrace();
                BusManager.openAuthConn(connInfo, connListener);
            }
        });

        if (err != 0) {
            LogUtil.e(TAG, "openAuthConn: post handshake runnable failed channelId=" + channelId);
        } else {
            LogUtil.d(TAG, "openAuthConn: post handshake runnable channelId=" + channelId);
        }

        return err;
    }

    /**
     * For a close request, looks up the local channel and copies the requested channel type into
     * it, so processNstackxChannelState takes the close branch. It also fills appInfo with the
     * local package, uid, pid and peer channel id for the reply, and returns null for an unknown
     * channel.
     */
    private NstackxChannel processMsgCloseRequest(AppInfo appInfo) {
        NstackxChannel channel = getNstackxChannel(appInfo.getMyChannelId());
        if (channel == null) {
            LogUtil.e(TAG, "processMsgCloseRequest: getNstackxChannel failed channlId=" + appInfo.getMyChannelId());

            return channel;
        }

        channel.getAppInfo().setChannelType(appInfo.getChannelType());
        appInfo.setMyPkgName(channel.getAppInfo().getMyPkgName());
        appInfo.setMyUid(channel.getAppInfo().getMyUid());
        appInfo.setMyPid(channel.getAppInfo().getMyPid());
        appInfo.setPeerChannelId(channel.getAppInfo().getPeerChannelId());

        return channel;
    }

    /**
     * Builds the server-side channel for an open request. It returns null when bandwidth is too
     * low, no local IP is found or registration fails, and processMsgRequest turns that null into
     * an error reply.
     */
    private NstackxChannel processMsgOpenRequest(AppInfo appInfo, IAuthConnection authConn) {
        // server channel
        appInfo.setMyChannelId(appInfo.getPeerChannelId() + 1);

        // The server id is the client's id plus one, so BASE+4 becomes BASE+5. A received key of
        // any length other than 32 bytes is used unchanged.
        if (appInfo.getSessionKey().length == (SESSION_KEY_LEN * 2)) {
            // keep only the first SESSION_KEY_LEN bytes
            byte[] sessionKey = appInfo.getSessionKey();
            byte[] subsessionKey = new byte[SESSION_KEY_LEN];
            System.arraycopy(sessionKey, 0, subsessionKey, 0, SESSION_KEY_LEN);
            appInfo.setSessionKey(subsessionKey);
        }

        LogUtil.i(TAG, "processMsgOpenRequest: channlId=" + appInfo.getMyChannelId() + " deviceId="
                + authConn.getDeviceId());

        // set AppInfo local ip address
        String localIp;
        // P2P types take the P2P interface address and route type 2, while every other type uses
        // the bus local IP and route type 1; closeChannel later maps these route types back to
        // close codes.
        if ((appInfo.getNstackxConnType() == NSTACKX_CONN_TYPE_P2P_24G)
                || (appInfo.getNstackxConnType() == NSTACKX_CONN_TYPE_P2P_5G)) {
            localIp = P2pUtils.getIpAddress(false);
            appInfo.setRouteType(2); // set app route type;
        } else {
            localIp = BusManager.getLocalIp();
            appInfo.setRouteType(1); // set app route type;
        }
        
        // The bandwidth check runs before the IP check, so a low-bandwidth request fails even when
        // the IP is also missing; both paths return null.
        int avlBandwith = getNstackxAvlBandwith(appInfo.getNstackxConnType());
        if (avlBandwith < appInfo.getMinBandwidth()) {
            LogUtil.e(TAG, "processMsgOpenRequest: open nstackx channel: not enough bandwith");
            return null;
        }
        
        if (localIp == null) {
            LogUtil.e(TAG, "processMsgOpenRequest: invalid local ip channlId=" + appInfo.getMyChannelId());
            return null;
        }
        appInfo.setMyIp(localIp);
        appInfo.setPeerDeviceId(authConn.getDeviceId());

        NstackxChannel channel = genernalNstackxChannel(appInfo, null);
        if (channel == null) {
            LogUtil.e(TAG, "processMsgOpenRequest: genernalNstackxChannel failed channlId=" + appInfo.getMyChannelId());
            return channel;
        }
        // Records the requesting device; processMsgRequest compares it with the device of later
        // close requests for this channel.
        channel.setDeviceId(authConn.getDeviceId());
        channel.setTraceId(new HiTraceWrapper());

        return channel;
    }

    /**
     * Called on the requesting side when the reply arrives. It applies the channel's stored type
     * and closes the auth connection whether or not that succeeds, since the exchange is over
     * either way.
     */
    private int processMsgReply(AppInfo appInfo) {
        NstackxChannel channel = getNstackxChannel(appInfo.getMyChannelId());
        if (channel == null) {
            LogUtil.e(TAG, "processMsgReply: getNstackxChannel failed channlId=" + appInfo.getMyChannelId());

            return -1;
        }

        int nstackxErr = processNstackxChannelState(channel);
        if (nstackxErr != 0) {
            LogUtil.e(TAG, "processMsgReply: processNstackxChannelState failed channlId=" + appInfo.getMyChannelId());
            BusManager.closeAuthConn(channel.getAuthConn());

            return -1;
        }

        // close authConn at sender side.
        BusManager.closeAuthConn(channel.getAuthConn());

        return 0;
    }

    /**
     * Dispatches a decoded request by channel type: open creates a server channel, and any other
     * type is handled as a close. A close that names an existing channel owned by another device
     * is refused before any state changes.
     */
    private int processMsgRequest(AppInfo appInfo, IAuthConnection authConn) {
        LogUtil.i(TAG, "processMsgRequest: start channlId=" + appInfo.getMyChannelId());

        NstackxChannel channel = null;
        if (appInfo.getChannelType() == NSTACKX_CHANNEL_OPEN) {
            channel = processMsgOpenRequest(appInfo, authConn);
        } else {
            NstackxChannel target = getNstackxChannel(appInfo.getMyChannelId());
            // When no channel matches, processMsgCloseRequest also finds nothing, and the request
            // fails there.
            if (target != null && !Objects.equals(target.getDeviceId(), authConn.getDeviceId())) {
                LogUtil.e(TAG, "processMsgRequest: close request from another device channlId="
                        + appInfo.getMyChannelId());
                return -1;
            }
            channel = processMsgCloseRequest(appInfo);
        }

        if (channel == null) {
            LogUtil.e(TAG, "processMsgRequest: processMsgRequest type=" + appInfo.getChannelType()
                    + "failed channlId=" + appInfo.getMyChannelId());

            return -1;
        }

        // cfg nstackx sdk && get local nstakx info 
        int ret = processNstackxChannelState(channel);
        if (ret != 0) {
            LogUtil.e(TAG, "processMsgRequest: processNstackxChannelState failed channlId=" + appInfo.getMyChannelId());
            return -1;
        }

        // Reached only when ret is 0.
        appInfo.setMyCloseState(ret);
        return 0;
    }

    /**
     * Applies the channel type stored in the channel's AppInfo. For an open it records the peer
     * id; in PROXY mode the server opens a native session, while the client connects to the server
     * and returns, so only the server goes on to fetch entry info. For a close it closes natively,
     * frees the channel and its id, and notifies the application.
     */
    private int processNstackxChannelState(NstackxChannel channel) {
        LogUtil.i(TAG, "processNstackxChannelState start " + channel.toString());
        AppInfo appInfo = channel.getAppInfo();
        int ret = -1;

        switch (appInfo.getChannelType()) {
            case NSTACKX_CHANNEL_OPEN:
                channel.setPeerId(appInfo.getPeerChannelId());

                // On the client this returns connectServer's result; if that failed,
                // onNstackxChannelError has already torn the channel down.
                if (appInfo.getNstackxMode() == NSTACKX_MODE_PROXY) {
                    int sessionId = -1;
                    if (channel.isServer()) {
                        sessionId = channel.openChannel();
                    } else {
                        ret = channel.connectServer();
                        if (ret != 0) {
                            LogUtil.e(TAG, "connectServer failed: " + "channelId=" + channel.getId()
                            + " invalid sessionId=" + channel.getSessionId() + " ret=" + ret);
                            ReportConstructErrorType.getOpenSessionExReporter()
                            .setErrorCode(16)
                            .setMySessionName(appInfo.getMyBusName())
                            .setPeerSessionName(appInfo.getPeerBusName())
                            .setNodeID(appInfo.getPeerDeviceId())
                            .setSessionType(appInfo.getSessionType()).reportEvent();
                            onNstackxChannelError(channel, ret);
                        }
                        return ret;
                    }


                    // A server session id of 0 or less undoes the open: the native side is closed
                    // and the channel removed from the map.
                    if (sessionId <= 0 && channel.isServer()) {
                        LogUtil.e(TAG, "openChannel failed: " + "channelId=" + channel.getId()
                        + " invalid sessionId=" + sessionId);
                        ReportConstructErrorType.getOpenSessionExReporter()
                            .setErrorCode(17)
                            .setMySessionName(appInfo.getMyBusName())
                            .setPeerSessionName(appInfo.getPeerBusName())
                            .setNodeID(appInfo.getPeerDeviceId())
                            .setSessionType(appInfo.getSessionType()).reportEvent();
                        channel.closeChannel();
                        removeNstackxChannel(channel.getId());
                        return -1;
                    } else if (sessionId <= 0 && !channel.isServer()) {
                        LogUtil.e(TAG, "openChannel failed: " + "channelId=" + channel.getId()
                        + " invalid sessionId=" + sessionId);
                        ReportConstructErrorType.getOpenSessionExReporter()
                            .setErrorCode(15)
                            .setMySessionName(appInfo.getMyBusName())
                            .setPeerSessionName(appInfo.getPeerBusName())
                            .setNodeID(appInfo.getPeerDeviceId())
                            .setSessionType(appInfo.getSessionType()).reportEvent();
                        return -1;
                    }
                    // The server's native session id is stored in the channel's AppInfo.
                    appInfo.setMyNstackxSessionId(sessionId);
                }

                // An entry-info failure runs the full teardown in onNstackxChannelError, and the
                // code is still returned, so the request is answered with an error.
                int errCode = getNstackxChannelEntryInfo(channel);
                if (errCode != 0) {
                    onNstackxChannelError(channel, errCode);
                }

                return errCode;
            case NSTACKX_CHANNEL_CLOSE:

                // The channel is closed, removed and its id freed before the application is
                // notified, so by then it can no longer be looked up.
                channel.closeChannel();

                disConnectP2p(channel);

                // remove channel from channel map
                removeNstackxChannel(channel.getId());

                // release nstackx channel id
                releaseNstackxChannelId(channel.getId());

                ret = onNstackxChannelClosed(channel);
                if (ret != 0) {
                    LogUtil.e(TAG, "processNstackChannelState: onNstackxChannelClosed channelId=" + channel.getId());
                }

                return ret;
            default:
                LogUtil.e(TAG, "processNstackChannelState: invalid nstackx channel type, channelId=" + channel.getId()
                + " channelType=" + appInfo.getChannelType());

                return -1;
        }
    }

    /**
     * Frees the id for reuse by generateNstackxChannelId; an id that is not in the set is ignored.
     */
    private synchronized void releaseNstackxChannelId(long channelId) {
        channelIdSet.remove(channelId);
    }

    /**
     * Removes and returns the channel under the write lock; returns null for out-of-range or
     * unknown ids.
     */
    private NstackxChannel removeNstackxChannel(long channelId) {
        LogUtil.i(TAG, "removeNstackxChannel channelId=" + channelId);

        if (!isValidChannelId(channelId)) {
            LogUtil.e(TAG, "get channel: invalid channel id(" + channelId + ")");
            return null;
        }

        writeLock.lock();
        NstackxChannel channel = null;
        try {
            channel = channelMap.get(channelId);
            if (channel != null) {
                channelMap.remove(channelId);
            }

            return channel;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Decodes a reply into a fresh AppInfo to find the local channel, then decodes it again into
     * the channel's own AppInfo so its stored state reflects the reply. When the first decode
     * fails and the channel is known, the pending open is failed through notifyChannelOpenFailed.
     */
    private int replyMsgToAppInfo(JSONObject json, AppInfo appInfo) {
        int ret = MsgExchangeNstackx.unpackReply(json, appInfo);
        if (ret != 0) {
            NstackxChannel channel = getNstackxChannel(appInfo.getMyChannelId());
            if (channel != null) {
                notifyChannelOpenFailed(channel);
            }
            LogUtil.e(TAG, "replyMsgToAppInfo: unpack failed err=" + ret);
            return -1;
        }

        // The reply names the peer's id, and the local id is its partner: peer BASE+5 (odd, so
        // server) gives BASE+4, and peer BASE+4 gives BASE+5.
        if (isServerChannelId(appInfo.getPeerChannelId())) {
            appInfo.setMyChannelId(appInfo.getPeerChannelId() - 1);
        } else {
            appInfo.setMyChannelId(appInfo.getPeerChannelId() + 1);
        }
        LogUtil.i(TAG, "replyMsgToAppInfo: Get_reply myChannelId=" + appInfo.getMyChannelId());

        NstackxChannel channel = getNstackxChannel(appInfo.getMyChannelId());
        if (channel == null) {
            LogUtil.e(TAG, "replyMsgToAppInfo: getNstackxChannel failed channelId=" + appInfo.getMyChannelId());

            return -1;
        }
        channel.setPeerId(appInfo.getPeerChannelId());

        HiTraceWrapper traceId = channel.getTraceId();

        // Ends the negotiation record started in startexchangeNstackxInfo, as successful.
        TransEventWrapper.getInstance().finishRecordOfNeg(String.valueOf(channel.getId()), true);

        ret = MsgExchangeNstackx.unpackReply(json, channel.getAppInfo());
        if (ret != 0) {
            LogUtil.e(TAG, "replyMsgToAppInfo: unpack failed");
            return -1;
        }

        return 0;
    }

    /**
     * Runs on NstackxHandler after the auth connection opens. For an open, it derives the session
     * key and opens the native session first, because the request carries both; a close request
     * skips both steps. It then posts the request with type 18, flag 0 and a new seq from
     * Transport, and returns -1 on any failure without tearing the channel down.
     */
    private int sendNstackxRequestInfo(NstackxChannel channel) {
        LogUtil.i(TAG, "sendNstackxRequestInfo: start channelId=" + channel.getId());

        IAuthConnection authConn = channel.getAuthConn();

        AppInfo appInfo = channel.getAppInfo();

        TransEventWrapper.getInstance().addNegoFlag(String.valueOf(channel.getId()), appInfo);

        if (appInfo.getChannelType() == NSTACKX_CHANNEL_OPEN) {
            int ret = generateSessionKey(authConn, appInfo);
            if (ret != 0) {
                LogUtil.e(TAG, "sendNstackxRequestInfo: generateSessionKey failed channelId=" + channel.getId());
                return -1;
            }

            // get session id
            int nstackxSessionId = channel.openChannel();
            // A session id of 0 or less counts as failure, and the reported code depends on which
            // side this channel is.
            if (nstackxSessionId <= 0) {
                LogUtil.e(TAG, "sendNstackxRequestInfo: channelId=" + channel.getId()
                        + " invalid sessionId=" + nstackxSessionId);
                if (channel.isServer()) {
                    ReportConstructErrorType.getOpenSessionExReporter()
                            .setErrorCode(17)
                            .setMySessionName(appInfo.getMyBusName())
                            .setPeerSessionName(appInfo.getPeerBusName())
                            .setNodeID(appInfo.getPeerDeviceId())
                            .setSessionType(appInfo.getSessionType()).reportEvent();
                } else {
                    ReportConstructErrorType.getOpenSessionExReporter()
                            .setErrorCode(15)
                            .setMySessionName(appInfo.getMyBusName())
                            .setPeerSessionName(appInfo.getPeerBusName())
                            .setNodeID(appInfo.getPeerDeviceId())
                            .setSessionType(appInfo.getSessionType()).reportEvent();
                }
                return -1;
            }
            appInfo.setMyNstackxSessionId(nstackxSessionId);
        }

        JSONObject request = MsgExchangeNstackx.packRequest(appInfo);
        if (request == null) {
            LogUtil.e(TAG, "sendNstackxRequestInfo: packRequest failed channelId=" + channel.getId());
            return -1;
        }

        Transport transport = Transport.getInstance();

        boolean ifSucc = transport.postMessage(authConn, 18, 0, transport.getSeq(authConn.isServerSide()), request);
        if (!ifSucc) {
            LogUtil.i(TAG, "sendNstackxRequestInfo: failed channelId=" + channel.getId());
            return -1;
        }

        LogUtil.i(TAG, "sendNstackxRequestInfo: succ channelId=" + channel.getId());

        return 0;
    }

    /**
     * Starts an asynchronous close. It picks the close code from the route type set at open time
     * (2 for P2P, 1 for Wi-Fi, anything else rejected), switches the channel type to close,
     * fetches a fresh connection to the device and opens an auth connection. The channel stays in
     * the map until the reply completes the close.
     */
    public int closeChannel(long channelId) {
        LogUtil.i(TAG, "closeChannel start channelId=" + channelId);

        // get channel
        NstackxChannel channel = getNstackxChannel(channelId);
        if (channel == null) {
            LogUtil.e(TAG, "closeChannel failed: channel does not exist channelId=" + channelId);
            return -1;
        }

        AppInfo appInfo = channel.getAppInfo();

        int connType = CONN_TYPE_WIFI_CLOSE;
        int routeType = appInfo.getRouteType();

        if (routeType == 2) {
            connType = CONN_TYPE_P2P_CLOSE;
        } else if (routeType == 1) {
            connType = CONN_TYPE_WIFI_CLOSE;
        } else {
            LogUtil.e(TAG, "closeChannel: invalid routeType=" + routeType);
            return -1;
        }

        appInfo.setChannelType(NSTACKX_CHANNEL_CLOSE);

        channel.setConnType(connType);

        SessionAttribute sessionAttr = new SessionAttribute(appInfo.getSessionType());
        ConnectionInfo connInfo = SmartCommunication.getInstance().getConnectionInfo(
                channel.getDeviceId(), -1, sessionAttr, "");
        // A connection type of -1 is treated the same as having no connection info.
        if (connInfo == null || connInfo.getType() == -1) {
            LogUtil.e(TAG, "closeChannel: get connection info failed channelId=" + appInfo.getMyChannelId());
            return -1;
        }

        LogUtil.i(TAG, "closeChannel: channlId=" + appInfo.getMyChannelId() + " connectionInfo=" + connInfo.toString());

        channel.setConnInfo(connInfo);

        int ret = openAuthConn(channelId);
        if (ret != 0) {
            LogUtil.e(TAG, "closeChannel: openAuthConn faild channelId=" + channelId);
            return -1;
        }
        return ret;
    }

    /**
     * Returns the channel's QoE text, or an empty string when the id is out of range or no channel
     * exists for it.
     */
    public String  getNstackxQoEInfo(long channelId) {
        // get channel
        NstackxChannel channel = getNstackxChannel(channelId);
        if (channel == null) {
            LogUtil.e(TAG, "sendMessage failed: channel does not exist channelId=" + channelId);
            return "";
        }
        return channel.getQoEInfo();
    }

    /**
     * Entry point for messages arriving on an auth connection. The payload is decoded to JSON, and
     * bit 0 of flags selects reply handling when set and request handling when clear, matching the
     * flag values this class posts.
     */
    public void onMessageReceived(IAuthConnection authConn, int flags, long seq, byte[] data) {
        LogUtil.i(TAG, "onMessageReceived: enter.");

        JSONObject json = BaseCipher.bytesToJson(data);
        if (json == null) {
            LogUtil.e(TAG, "onMessageReceived: bytesToJson failed");
            return;
        }

        if ((flags & 1) != 0) {
            onReplyMsgRecv(json);
        } else {
            onRequestMsgRecv(authConn, seq, json);
        }
    }

    /**
     * Opens a client channel: it validates input, maps the connection to nstackx and internal
     * types, checks bandwidth, reserves an even id, registers the channel and posts the
     * auth-connection open. It returns the new id at once while the open completes asynchronously;
     * NSTACKX_CHANNELID_INVALID means it failed before anything was posted.
     */
    public long openNstackxChannel(AppInfo appInfo, ConnectionInfo connInfo) {
        if (appInfo == null || connInfo == null) {
            LogUtil.e(TAG, "open nstackx channel: invalid para");
            return NSTACKX_CHANNELID_INVALID;
        }

        int connType;
        int nstackxConnType;
        int connTypeInfo = connInfo.getType();
        int wlanType = connInfo.getWlanType();
        // The first connection type value is handled as P2P and the second as WLAN. In both, WLAN
        // type 1 selects 2.4 GHz and 2 selects 5 GHz; any other value is logged and falls back to
        // 2.4 GHz.
        if (connTypeInfo == 50331648) {
            if (wlanType == 1) {
                nstackxConnType = NSTACKX_CONN_TYPE_P2P_24G;
            } else if (wlanType == 2) {
                nstackxConnType = NSTACKX_CONN_TYPE_P2P_5G;
            } else {
                LogUtil.e(TAG, "openNstackChannel: invalid wlanType " + wlanType);
                nstackxConnType = NSTACKX_CONN_TYPE_P2P_24G;
            }
            connType = CONN_TYPE_P2P_OPEN;
            appInfo.setRouteType(2);
        } else if (connTypeInfo == 33554432) {
            if (wlanType == 1) {
                nstackxConnType = NSTACKX_CONN_TYPE_WLAN_24G;
            } else if (wlanType == 2) {
                nstackxConnType = NSTACKX_CONN_TYPE_WLAN_5G;
            } else {
                LogUtil.e(TAG, "openNstackChannel: invalid wlanType " + wlanType);
                nstackxConnType = NSTACKX_CONN_TYPE_WLAN_24G;
            }
            connType = CONN_TYPE_WIFI_OPEN;
            appInfo.setRouteType(1);
        } else {
            LogUtil.e(TAG, "openNstackChannel: invalid connType");
            return NSTACKX_CHANNELID_INVALID;
        }

        // Bandwidth is checked before an id is reserved, so a rejection here leaves no state
        // behind.
        int avlBandwith = getNstackxAvlBandwith(nstackxConnType);
        if (avlBandwith < appInfo.getMinBandwidth()) {
            LogUtil.e(TAG, "open nstackx channel: not enough bandwith");
            return NSTACKX_CHANNELID_INVALID;
        }

        appInfo.setNstackxConnType(nstackxConnType); // set app connect type;
        appInfo.setNstackxMode(NSTACKX_MODE_PROXY);
        appInfo.setChannelType(NSTACKX_CHANNEL_OPEN);
        appInfo.setPeerIp(connInfo.getPeerIp());

        long channelId = generateNstackxChannelId();

        TransEventWrapper.getInstance().addRecord(channelId);
        TransEventWrapper.getInstance().addConnectFlagByConnectType(channelId, connInfo);
        
        appInfo.setMyChannelId(channelId);

        // generate nstackx channel
        NstackxChannel channel = genernalNstackxChannel(appInfo, connInfo);
        if (channel == null) {
            LogUtil.e(TAG, "openNstackChannel: genernalNstackxChannel faild channelId=" + channelId);
            return NSTACKX_CHANNELID_INVALID;
        }

        // cfg nstackx
        channel.setConnType(connType); // set channle connect type;
        // The device id is kept on the channel so that closeChannel can reach the same device
        // again.
        channel.setDeviceId(connInfo.getDeviceInfo().getDeviceId());
        channel.setTraceId(new HiTraceWrapper());

        // If posting the auth open fails, the channel is removed and its id freed, so nothing
        // stays reserved.
        int ret = openAuthConn(channelId);
        if (ret != 0) {
            LogUtil.e(TAG, "openNstackChannel: openAuthConn faild channelId=" + channelId);
            removeNstackxChannel(channelId);
            releaseNstackxChannelId(channelId);
            return NSTACKX_CHANNELID_INVALID;
        }
        return channelId;
    }

    /**
     * Sends through the channel's native session and records timing, connection, size and IPC
     * details whatever the outcome, reporting an event for negative results. It returns the
     * channel's result unchanged, or -1 for a null message or unknown channel.
     */
    public int sendMessage(long channelId, StubMessage msg) {
        if (msg == null) {
            LogUtil.e(TAG, "sendMessage: invalid param channelId=" + channelId);
            return -1;
        }
        // get channel
        NstackxChannel channel = getNstackxChannel(channelId);
        if (channel == null) {
            LogUtil.e(TAG, "sendMessage failed: channel does not exist channelId=" + channelId);
            return -1;
        }

        long startSendTime = System.currentTimeMillis();
        // send message
        int ret = channel.sendMessage(msg);
        
        TransEventWrapper.getInstance().addRecordWithTime(ret, startSendTime);

        TransEventWrapper.getInstance().addConnectFlagWithAppInfo(ret, channel.getAppInfo());

        TransEventWrapper.getInstance().addSizeFlagBySize(ret, msg.getLength());

        TransEventWrapper.getInstance().addRecordOfIpc(msg);

        if (ret < 0) {
            LogUtil.e(TAG,
                    "sendMessage failed: channelId=" + channelId + " return=" + ret);

            AppInfo appInfo = channel.getAppInfo();
            if (appInfo != null) {
                ReportConstructErrorType.getOpenSessionExReporter()
                        .setErrorCode(24)
                        .setMySessionName(appInfo.getMyBusName())
                        .setPeerSessionName(appInfo.getPeerBusName())
                        .setNodeID(appInfo.getPeerDeviceId())
                        .setSessionType(appInfo.getSessionType()).reportEvent();
            }

            return ret;
        }

        return ret;
    }

    /**
     * Callback for the auth connection opened by openAuthConn; it holds its channel so each
     * callback knows which exchange to continue.
     */
    public class NstackxConnListener implements AuthConnListener, IConnectionListener {
        public NstackxChannel channel;

        public NstackxConnListener(NstackxChannel channel) {
            this.channel = channel;
        }

        private void connectP2p() {
            // The request id keeps the low 32 bits of the channel id, so BASE+4 gives 4.
            Long n = new Long(channel.getId());
            int requestID = n.intValue();
            LogUtil.i(TAG, "connectP2p: channelId=" + channel.getId() + "requestID=" + requestID);

            ConnectionInfo connInfo = channel.getConnInfo();
            AppInfo appInfo = channel.getAppInfo();
            IAuthConnection authConn = channel.getAuthConn();

            return;
        }

        private void disconnectP2p() {
            LogUtil.i(TAG, "disconnectP2p: channelId=" + channel.getId());

            AppInfo appInfo = channel.getAppInfo();
            IAuthConnection authConn = channel.getAuthConn();

            return;
        }

        /**
         * Posts sendNstackxRequestInfo onto NstackxHandler so the request is built off the
         * callback thread; a failure there is only logged, and the channel is left as it is.
         */
        private void startexchangeNstackxInfo() {
            final HiTraceWrapper traceId = new HiTraceWrapper();

            int err = NstackxHandler.postRunnable(new Runnable() {
                @Override
                public void run() {
                    traceId.startTrace();
                    TransEventWrapper.getInstance().addRecordOfNego(String.valueOf(channel.getId()));

                    int ret = sendNstackxRequestInfo(channel);
                    if (ret != 0) {
                        LogUtil.e(TAG, "sendNstackxRequestInfo: failed channelId=" + channel.getId());
                    }
                }
            });

            if (err != 0) {
                LogUtil.e(TAG, "openAuthConn: post handshake runnable failed channelId=" + channel.getId());
            } else {
                LogUtil.d(TAG, "openAuthConn: post handshake runnable channelId=" + channel.getId());
            }
        }

        /**
         * Stores the auth connection on the channel first, because sendNstackxRequestInfo and
         * processMsgReply read it from there. It then continues by connType: Wi-Fi open and close
         * refresh the local IP and send the request, P2P close logs and sends, and P2P open goes
         * to connectP2p.
         */
        @Override
        public void onAuthConnOpened(IAuthConnection authConn) {
            HiTraceWrapper traceId = channel.getTraceId();
            LogUtil.i(TAG, "onAuthConnOpened: channelId=" + channel.getId());

            // set auth connection 
            channel.setAuthConn(authConn);

            AppInfo appInfo = channel.getAppInfo();
            int connType = channel.getConnType();
            switch (connType) {
                case CONN_TYPE_WIFI_OPEN:
                case CONN_TYPE_WIFI_CLOSE:
                    appInfo.setMyIp(BusManager.getLocalIp()); // set local ip
                    startexchangeNstackxInfo();
                    break;
                case CONN_TYPE_P2P_OPEN:
                    connectP2p();
                    break;
                case CONN_TYPE_P2P_CLOSE:
                    disconnectP2p();
                    startexchangeNstackxInfo();
                    break;
                default:
                    LogUtil.i(TAG, "onAuthConnOpened: connType is invalid");
            }

            return;
        }

        /**
         * Treats a failed auth-connection open as a channel error with code -1, which tears the
         * channel down and notifies the application; this runs on the calling thread, not on
         * NstackxHandler.
         */
        @Override
        public void onOpenFailed() {
            HiTraceWrapper traceId = channel.getTraceId();
            LogUtil.e(TAG, "onOpenFailed: channelId=" + channel.getId());

            onNstackxChannelError(channel, -1);
            return;
        }

        @Override
        public void onDataReceived(IConnection connection, int flags, long seq, byte[] data) {
        }

        @Override
        public void onConnectionEnabled(IConnection connection) {
        }

        @Override
        public void onConnectionDisabled(IConnection connection) {
        }
    }

    /**
     * Receives native callbacks keyed by session id and maps each one to its channel through
     * getNstackxChannelSession; events for unknown sessions are logged and dropped.
     */
    private class NstackSdkListener implements NstackxStateCallback {

        /**
         * Reports the error event, then posts the teardown onto NstackxHandler, where the other
         * channel steps in this class also run.
         */
        @Override
        public void onError(int sessionId, int error) {
            LogUtil.i(TAG, "NstackxSdkListener onError: sessionId=" + sessionId + " errorCode=" + error);

            // get channel by sessionId
            final NstackxChannel channel = getNstackxChannelSession(sessionId);
            if (channel == null) {
                LogUtil.e(TAG, "NstackxSdkListener getNstackxChannelSession is NULL");
                return;
            }

            AppInfo appInfo = channel.getAppInfo();
            if (appInfo != null) {
                ReportConstructErrorType.getOpenSessionExReporter()
                        .setErrorCode(18)
                        .setMySessionName(appInfo.getMyBusName())
                        .setPeerSessionName(appInfo.getPeerBusName())
                        .setNodeID(appInfo.getPeerDeviceId())
                        .setSessionType(appInfo.getSessionType()).reportEvent();
            }

            HiTraceWrapper traceId = channel.getTraceId();

            int err = NstackxHandler.postRunnable(new Runnable() {
                @Override
                public void run() {
                    traceId.startTrace();
                    onNstackxChannelError(channel, error);
                }
            });

            if (err != 0) {
                LogUtil.e(TAG, "onNstackxChannelError: post handshake runnable failed channelId="
                        + channel.getId());
            } else {
                LogUtil.d(TAG, "onNstackxChannelError: post handshake runnable channelId=" + channel.getId());
            }

            return;
        }

        /**
         * A connect result for a known session is passed on to the application as the channel
         * being opened.
         */
        @Override
        public void onConnectResult(int sessionId, int error) {
            LogUtil.i(TAG, "NstackxSdkListener onConnectResult: sessionId=" + sessionId + " errorCode=" + error);

            // get channel by sessionId
            NstackxChannel channel = getNstackxChannelSession(sessionId);
            if (channel == null) {
                LogUtil.e(TAG, "NstackxSdkListener getNstackxChannelSession is NULL");
                return;
            }

            HiTraceWrapper traceId = channel.getTraceId();

            int ret = onNstackxChannelOpened(channel);
            if (ret != 0) {
                LogUtil.e(TAG, "onNstackxChannelOpened failed channelId=" + channel.getId() + "ret=" + ret);
            }

            return;
        }

        @Override
        public void onSendResult(int sessionId, int transactionId,
                int error) {
            LogUtil.i(TAG, "NstackxSdkListener onSendResult: sessionId=" + sessionId + " transId=" + transactionId
                    + " errorCode=" + error);

            // The transfer record is finished by transaction id before the lookup, so it is closed
            // even when the session is no longer known.
            TransEventWrapper.getInstance().finishRecord(transactionId, true);

            // get channel by sessionId
            NstackxChannel channel = getNstackxChannelSession(sessionId);
            if (channel == null) {
                LogUtil.e(TAG, "NstackxSdkListener getNstackxChannelSession is NULL");
                return;
            }

            HiTraceWrapper traceId = channel.getTraceId();

            int ret = onNstackxChannelMsgSendResult(channel, transactionId, error);
            if (ret != 0) {
                LogUtil.e(TAG, "onNstackxChannelMsgSendResult failed channelId=" + channel.getId() + "ret=" + ret);
            }

            return;
        }

        /**
         * Received data for a known session is passed to the application with its transaction id;
         * data for an unknown session is logged and dropped.
         */
        @Override
        public void onReciveResult(int sessionId, int transactionId,
                byte[] data, int error) {
            LogUtil.i(TAG, "NstackxSdkListener onReciveResult: sessionId=" + sessionId + " transId=" + transactionId
                    + " messageLen=" + data.length + " errorCode=" + error);

            // get channel by sessionId
            NstackxChannel channel = getNstackxChannelSession(sessionId);
            if (channel == null) {
                LogUtil.e(TAG, "NstackxSdkListener getNstackxChannelSession is NULL");
                return;
            }

            HiTraceWrapper traceId = channel.getTraceId();

            int ret = onNstackxChannelMsgRecvResult(channel, transactionId, data);
            if (ret != 0) {
                LogUtil.e(TAG, "onNstackxChannelMsgRecvResult failed channelId=" + channel.getId() + "ret=" + ret);
            }

            return;
        }

    }

}
