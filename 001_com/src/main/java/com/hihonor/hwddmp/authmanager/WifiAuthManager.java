/*
 * Handles the Wi-Fi side of device authentication. It listens on a local address, accepts or opens
 * sockets, keeps each one as an AuthConn keyed by its fd in fdMap, and splits incoming bytes into
 * packets that are routed by module number. An outgoing connection starts in openConn, and when
 * its socket becomes writable onEpollOut sends either the internal-channel handshake or the
 * auth-channel open request. Auth results come back through onAuthStateChanged; on a pass, the
 * initiator runs the IP-verify exchange, which reports the peer to BusManager. fdMap is guarded by
 * the read/write lock and the listen address by this object's monitor. init must succeed first,
 * because openConn refuses to run without a listen address.
 */
package com.hihonor.hwddmp.authmanager;

import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.authmanager.message.ConnInfo;
import com.hihonor.hwddmp.authmanager.message.Message;
import com.hihonor.hwddmp.authmanager.message.MsgGetDeviceId;
import com.hihonor.hwddmp.authmanager.message.MsgOpenAuthChannel;
import com.hihonor.hwddmp.authmanager.message.MsgVerifyIp;
import com.hihonor.hwddmp.authmanager.message.Transport;
import com.hihonor.hwddmp.blockchain.BlockChainSyncManager;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.ddmpdfx.HiLogUtil;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.P2pInfo;
import com.hihonor.hwddmp.link.wifi.p2p.P2pUtils;
import com.hihonor.hwddmp.servicebus.ChannelListenerManager;
import com.hihonor.hwddmp.servicebus.DataBuffer;
import com.hihonor.hwddmp.servicebus.DataBusSessionNative;
import com.hihonor.hwddmp.trustengine.AuthInterface;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

/**
 * A lazily created singleton. Socket triggers, the listener thread, scheduling and background
 * execution (addTrigger, modTrigger, delTrigger, startListener, schedule, execute) are inherited
 * calls used throughout; the callbacks of the IAuthManager interface that are only logged as
 * deprecated do nothing else.
 */
public class WifiAuthManager extends BaseListener implements IAuthManager {
    /**
     * Buffer size requested for each connection's DataBuffer in processDataEvent, 128 KiB; unread
     * tails of packets stay in this buffer between read events.
     */
    private static final int BUF_SIZE = 128 * 1024;
    /**
     * Values of the CODE field in module-5 JSON messages, dispatched by onMessageReceived: 1
     * starts the IP-verify exchange, 2 the device-id check.
     */
    private static final int CODE_VERIFY_DEVID = 2;
    private static final int CODE_VERIFY_IP = 1;
    /**
     * Length of the random device key created for app-level internal channels in doVerifyIp and
     * carried in the verify-IP request.
     */
    private static final int DEVICE_KEY_LEN = 32;
    /**
     * Length of the random offline code written into the local DeviceInfo when init starts the
     * listener.
     */
    private static final int OFFLINE_CODE_LEN = 4;
    /**
     * Request and response thread counts passed to startListener in init.
     */
    private static final int REQUEST_THREAD_NUM = 1;
    private static final int RESPONSE_THREAD_NUM = 8;
    private static final String TAG = "WifiAuthManager";
    /**
     * Timeout for the blocking sendMessage and sendBytes exchanges, which wait for the peer's
     * reply.
     */
    private static final int WAIT_DATA_MS = 5000;
    /**
     * Singleton created on first getInstance call.
     */
    private static WifiAuthManager instance = null;
    /**
     * Listen address and port, read and written only while holding this object's monitor; null and
     * -1 mean no listener, and init treats a positive port as "already started" and returns it
     * unchanged.
     */
    private String listenIp = null;
    private int listenPort = -1;
    /**
     * P2P MAC of this device, copied into localConn; set to an empty string when it cannot be read
     * so that it is never null after init.
     */
    private String localP2pMacAddr = null;
    /**
     * Connection object that stands for this device itself, with fd -1; it is never placed in
     * fdMap, and the online lookups return it when asked about the local listen IP.
     */
    private AuthConn localConn = null;
    /**
     * Keep-alive interval in seconds, applied to each fd when its trigger is registered; stays -1
     * until setHeartbeatInterval is called.
     */
    private int heartbeatInterval = -1;
    /**
     * Live connections keyed by socket fd. Every access holds readLock or writeLock; because a
     * read lock cannot be upgraded to the write lock, code that wants to close conns found while
     * iterating collects them first and closes them after unlocking.
     */
    private Map<Integer, AuthConn> fdMap = new HashMap<>();
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = this.rwLock.readLock();
    private final Lock writeLock = this.rwLock.writeLock();

    /**
     * Registers a new connection under its fd and arms its socket trigger. Returns false for a
     * null conn, a negative fd, an empty IP, or an fd already present in fdMap; in the last case
     * the existing entry is kept and the caller is expected to close the new conn.
     */
    private boolean addConn(AuthConn conn, int timerOffset) {
        boolean isSuccess = false;
        if (conn == null) {
            return false;
        }
        int cfd = conn.getFd();
        String ip = conn.getIp();
        if (cfd < 0 || TextUtils.isEmpty(ip)) {
            Log.e(TAG, "addConn: invalid conn");
            return false;
        }
        this.writeLock.lock();
        try {
            if (this.fdMap.get(Integer.valueOf(cfd)) == null) {
                this.fdMap.put(Integer.valueOf(cfd), conn);
                // Keep-alive is set, and the trigger state recorded, only when addTrigger
                // succeeded; closeConn later reads that state to decide whether delTrigger must be
                // called. A failed trigger still counts as a successful add.
                boolean isTriggered = addTrigger(cfd, timerOffset);
                isSuccess = true;
                if (isTriggered) {
                    DataBusSessionNative.setKeepAliveNative(cfd, this.heartbeatInterval);
                    conn.setTriggerState(true);
                }
            }
        } finally {
            this.writeLock.unlock();
        }
        Log.d(TAG, conn.toString() + "addConn result=" + isSuccess);
        return isSuccess;
    }

    /**
     * Target of the lambda in closeConns; closes with an empty reason, so any close notification
     * still fires.
     */
    private void doCloseConns(AuthConn conn) {
        closeConn(conn);
    }

    /**
     * Runs on the executor after the initiator's auth pass: performs the blocking IP-verify
     * exchange, then clears the handshake-started flag so that a later openInternalChannel, such
     * as the scheduled key update, is not skipped.
     */
    private void doOnAuthPass(AuthConn oldConn) {
        Log.d(TAG, "verifyIp after AUTH_PASS" + oldConn.toString());
        verifyIp(oldConn);
        oldConn.getAndSetAuthStarted(false);
    }

    /**
     * Body of the scheduled session-key update. The local conn has no peer, so it just gets a new
     * sequence and a random 32-byte key and goes back to state 100. Any other conn restarts the
     * internal-channel handshake, which is skipped if a handshake is already marked as started.
     */
    private void doScheduleUpdateSessionKey(AuthConn conn) {
        if (conn == this.localConn) {
            Log.d(TAG, "scheduleUpdateSessionKey local conn");
            long seq = GlobalSeq.getSeq(false);
            byte[] hmacKey = BaseCipher.getRandomBytes(32);
            this.localConn.setAuthState(seq, 100, hmacKey);
            return;
        }
        Log.d(TAG, "scheduleUpdateSessionKey " + conn.toString());
        openInternalChannel(conn);
    }

    /**
     * Static bridge that lets code outside the instance run the connect-timeout check for a conn.
     */
    public static void runVerifyDeviceIp(WifiAuthManager manager, AuthConn conn) {
        manager.doVerifyDeviceIp(conn);
    }

    /**
     * Connect-timeout check scheduled 5 s after verifyDeviceIp opens a socket: if the writable
     * event has not yet marked the conn connected, the conn is closed with a reason that closeConn
     * passes on to app-level failure listeners.
     */
    private void doVerifyDeviceIp(AuthConn oldConn) {
        if (!oldConn.isConnected()) {
            Log.e(TAG, "verifyDeviceIp: connect timeout, close");
            closeConn(oldConn, "connect:timeout");
        }
    }

    /**
     * Allows an auth-channel operation only when the current Binder caller's uid and pid both
     * equal those stored in the conn's AppInfo. A conn without AppInfo is always refused, which
     * includes accepted conns whose open request has not arrived yet.
     */
    private boolean checkPermission(AuthConn conn) {
        boolean isSuccess = false;
        if (conn == null) {
            return false;
        }
        AppInfo appInfo = conn.getAppInfo();
        if (appInfo == null) {
            return false;
        }
        int callingUid = Binder.getCallingUid();
        int callingPid = Binder.getCallingPid();
        if (appInfo.getMyUid() == callingUid && appInfo.getMyPid() == callingPid) {
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Looks up a conn by fd under the read lock; public channel ids are these fds cast from long.
     */
    private AuthConn getConnByFd(int cfd) {
        this.readLock.lock();
        try {
            return this.fdMap.get(Integer.valueOf(cfd));
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Returns the process-wide instance, creating it on first use.
     */
    public static synchronized WifiAuthManager getInstance() {
        WifiAuthManager wifiAuthManager;
        synchronized (WifiAuthManager.class) {
            if (instance == null) {
                instance = new WifiAuthManager();
            }
            wifiAuthManager = instance;
        }
        return wifiAuthManager;
    }

    /**
     * Fills localConn from the local DeviceInfo and the chosen ports. The existing object is
     * reused on re-init, so references held elsewhere stay valid.
     */
    private void initLocalConn(DeviceInfo devInfo, String ipAddr, int authPort, int sessionPort) {
        if (this.localConn == null) {
            this.localConn = new AuthConn(-1, false);
        }
        this.localConn.setDeviceId(devInfo.getDeviceId());
        this.localConn.setDeviceUdid(devInfo.getDeviceUdid());
        this.localConn.setIp(ipAddr);
        this.localConn.setAuthPort(authPort);
        this.localConn.setSessionPort(sessionPort);
        this.localConn.setP2pMacAddr(this.localP2pMacAddr);
        this.localConn.setBusVersion(2);
        this.localConn.setChannelType(AuthConn.CHANNEL_INTERNAL);
        // A fresh sequence and a random 32-byte key put the local conn directly into state 100,
        // the state logged elsewhere as AUTH_PASS, without any handshake.
        long seq = GlobalSeq.getSeq(false);
        byte[] hmacKey = BaseCipher.getRandomBytes(32);
        this.localConn.setAuthState(seq, 100, hmacKey);
        this.localConn.setOnlineState(AuthConn.ONLINE_YES);
    }

    /**
     * Returns the bytes unchanged for modules that travel in plain text; otherwise decrypts with
     * the conn's key. Returns null on decryption failure, which onDataReceived treats as a dropped
     * packet.
     */
    private byte[] decryptBytes(AuthConn conn, int module, byte[] data) {
        if (!AuthConn.moduleUseCipherText(module)) {
            return data;
        }
        byte[] plainText = conn.decrypt(data, 0, data.length);
        if (plainText == null) {
            Log.e(TAG, "decryptBytes fail");
        }
        return plainText;
    }

    /**
     * Initiator half of the IP-verify exchange, run after the auth pass. It sends module 5 with
     * CODE_VERIFY_IP describing this device and localConn, blocks up to WAIT_DATA_MS for the
     * reply, and unpacks the peer's data into peerInfo. It then marks the conn online and reports
     * the device to BusManager. Any failure returns false, and verifyIp then closes the conn.
     */
    private boolean doVerifyIp(AuthConn conn) {
        DeviceInfo localDevice = BusManager.getLocalDeviceInfo();
        if (localDevice == null) {
            ExceptionFormatter.logConnError(conn, new StringBuilder("doVerifyIp: getLocalDeviceInfo failed"), TAG);
            return false;
        }
        ConnInfo peerInfo = new ConnInfo();
        int channelType = conn.getChannelType();
        // Only app-level channels get a per-exchange random device key; it goes out in the request
        // and is later handed to notifyAppDeviceVerified.
        if (channelType == AuthConn.CHANNEL_INTERNAL_APP) {
            peerInfo.setDeviceKey(BaseCipher.getRandomBytes(DEVICE_KEY_LEN));
        }
        JSONObject msg = MsgVerifyIp.pack(peerInfo, localDevice, this.localConn, channelType);
        if (msg == null) {
            ExceptionFormatter.logConnError(conn, new StringBuilder("doVerifyIp: packRequest failed"), TAG);
            return false;
        }
        JSONObject value = conn.sendMessage(5, 0, conn.getSeq(), msg, WAIT_DATA_MS);
        if (value == null) {
            ExceptionFormatter.logConnError(conn, new StringBuilder("doVerifyIp: sendMessage failed"), TAG);
            return false;
        }
        int event = MsgVerifyIp.unpack(value, peerInfo, conn);
        if (event != 0) {
            ExceptionFormatter.logConnError(conn, new StringBuilder("doVerifyIp: unpack failed ret=").append(event), TAG);
            return false;
        }
        // The online state must be set before the notification, because the online lookups and
        // closeConn's flush logic key off it.
        conn.setOnlineState(AuthConn.ONLINE_YES);
        DeviceInfo devInfo = peerInfo.toDeviceInfo(conn);
        int authResultType = conn.getAuthResultType();
        CommonHelpers.logError("doVerifyIp:authResultType", authResultType, TAG);
        // Result type 1 marks the device as trusted through setGroupTypeTrusted; the log text
        // calls it the same account.
        if (authResultType == 1) {
            Log.e(TAG, "doVerifyIp:auth type  is the same account");
            devInfo.setGroupTypeTrusted(1);
        }
        if (channelType == AuthConn.CHANNEL_INTERNAL_APP) {
            // Clearing shouldNotify means a later closeConn on this conn will not report an app
            // verify failure for a device that was already reported as verified.
            conn.getAndSetShouldNotify(false);
            BusManager.notifyAppDeviceVerified(conn.getFeatureName(), devInfo, peerInfo.getDeviceKey(), conn);
        } else {
            BusManager.notifyDeviceVerified(devInfo);
        }
        Log.i(TAG, "doVerifyIp: success" + conn.toString());
        return true;
    }

    /**
     * Finds a client-side conn (one this device opened) with the given channel type, IP and auth
     * port; for app-level channels the feature name must also match. Returns the first match in
     * map order, or null for an empty IP, a non-positive port, or an app channel without a feature
     * name.
     */
    private AuthConn getAuthConnByIpPort(String remoteIp, int remotePort, int channelType, String featureName) {
        if (TextUtils.isEmpty(remoteIp) || remotePort <= 0) {
            return null;
        }
        if (channelType == AuthConn.CHANNEL_INTERNAL_APP && TextUtils.isEmpty(featureName)) {
            return null;
        }
        this.readLock.lock();
        try {
            for (AuthConn item : this.fdMap.values()) {
                if (item.getChannelType() == channelType && !item.isServerSide() && remoteIp.equals(item.getIp()) && remotePort == item.getAuthPort() && (channelType != AuthConn.CHANNEL_INTERNAL_APP || featureName.equals(item.getFeatureName()))) {
                    return item;
                }
            }
            return null;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Checks a conn against a device id and optional address filters. The device id must match and
     * must not be null. A null ip and a port of 0 or less act as wildcards, so match("A", null, 0,
     * conn) is true for any conn whose device id is "A".
     */
    private boolean match(String deviceId, String ip, int authPort, AuthConn conn) {
        if (!deviceId.equals(conn.getDeviceId())) {
            return false;
        }
        if (ip != null && !ip.equals(conn.getIp())) {
            ExceptionFormatter.logConnError(conn, new StringBuilder("ip not match"), TAG);
            return false;
        } else if (authPort <= 0 || authPort == conn.getAuthPort()) {
            return true;
        } else {
            ExceptionFormatter.logConnError(conn, new StringBuilder("port not match"), TAG);
            return false;
        }
    }

    /**
     * State 3 from onAuthStateChanged: the conn is dropped at once, and closeConn fires the usual
     * close notifications.
     */
    private void onAuthFail(AuthConn conn, long seq) {
        closeConn(conn, "auth:onError");
    }

    /**
     * State 2 from onAuthStateChanged: only the side that started the exchange with this seq
     * retries, by clearing the started flag and running the handshake again after 30 seconds.
     */
    private void onAuthFailNeedSync(AuthConn conn, long seq) {
        if (conn.isInitiator(seq)) {
            conn.getAndSetAuthStarted(false);
            scheduleUpdateSessionKey(conn, 30L, TimeUnit.SECONDS);
        }
    }

    /**
     * Module 9 payloads are opaque to this class and go straight to the channel listeners together
     * with the fd and the app info; they are the bytes a peer sent through sendAuthMsg.
     */
    private void onAuthMsgReceived(AuthConn conn, long seq, byte[] data) {
        ChannelListenerManager.getInstance().onAuthMsgReceived(conn.getFd(), conn.getAppInfo(), data);
    }

    /**
     * State 100 from onAuthStateChanged: only the initiator schedules the next key update, at the
     * delay the conn reports. For a peer conn, the initiator also starts the IP-verify exchange.
     */
    private void onAuthPass(AuthConn conn, long seq) {
        if (conn.isInitiator(seq)) {
            scheduleUpdateSessionKey(conn, conn.getNextAuthTime(), TimeUnit.MILLISECONDS);
            if (conn != this.localConn) {
                // doVerifyIp blocks in sendMessage for up to WAIT_DATA_MS, so it runs through
                // execute rather than on the thread that reported the auth result.
                execute(() -> doOnAuthPass(conn), false);
            }
        }
    }

    /**
     * Routes one complete packet by module. Modules 3, 4 and 9 are handed on raw before any
     * decryption. Modules 15 to 18 go to Transport after decryption. Every other module is
     * decrypted, parsed as JSON and dispatched by onModuleMessageReceived.
     */
    private void onDataReceived(AuthConn conn, int module, int flags, long seq, byte[] data) {
        // The first packet on a conn whose type is still unknown fixes its channel type, so this
        // must run before the module dispatch below.
        updateChannelType(conn, module);
        if (module == 3) {
            AuthInterface.onDataReceived(conn, module, seq, data);
            return;
        }
        if (module == 4) {
            // The reply to a module-4 packet reuses the request's seq with flags 1; sendAuthData
            // on the other device waits for exactly this reply.
            int ret = BlockChainSyncManager.getInstance().onAuthDataReceived(conn.getDeviceId(), data);
            Log.d(TAG, "onDataReceived: MODULE_HICHAIN_SYNC onAuthDataReceived seq=" + seq + " ret=" + ret);
            // reply 49 when the whole payload was consumed, otherwise 0
            conn.postBytes(module, 1, seq, new byte[]{ret != data.length ? (byte) 0 : (byte) 49});
            return;
        }
        if (module == 9) {
            onAuthMsgReceived(conn, seq, data);
            return;
        }
        // A null result means decryption failed; the packet is dropped but the conn stays open.
        byte[] plainText = decryptBytes(conn, module, data);
        if (plainText == null) {
            ExceptionFormatter.logConnError(conn, new StringBuilder("onDataReceived decryptBytes failed"), TAG);
            return;
        }
        // Modules 15 to 18 carry binary payloads that are not JSON, so they skip the JSON parsing.
        if (module != 15 && module != 16 && module != 17 && module != 18) {
            JSONObject msg = BaseCipher.bytesToJson(plainText);
            if (msg == null) {
                ExceptionFormatter.logConnError(conn, new StringBuilder("onDataReceived bytesToJson failed"), TAG);
                return;
            }
            onModuleMessageReceived(conn, module, flags, seq, msg);
            return;
        }
        Transport.getInstance().onDataReceived(conn, module, flags, seq, plainText);
    }

    /**
     * Called when a socket this device opened becomes writable. Marks the conn connected, which
     * the 5-second timeout check in doVerifyDeviceIp looks at, and then starts the handshake that
     * matches the channel type.
     */
    private void onEpollOut(AuthConn oldConn) {
        int channelType = oldConn.getChannelType();
        oldConn.setConnected(true);
        if (channelType == AuthConn.CHANNEL_INTERNAL || channelType == AuthConn.CHANNEL_INTERNAL_APP) {
            openInternalChannel(oldConn);
        } else if (channelType == AuthConn.CHANNEL_AUTH) {
            openAuthChannel(oldConn);
        } else {
            CommonHelpers.logError("onEpollOut: unknown channelType=", channelType, TAG);
        }
    }

    private void onModuleMessageReceived(AuthConn conn, int module, int flags, long seq, JSONObject msg) {
        // the lowest flag bit marks a reply
        if (module == 1) {
            if ((flags & 1) == 0) {
                onMsgOpenInternalChannelRequest(conn, seq, msg);
            } else {
                onMsgOpenInternalChannelReply(conn, seq, msg);
            }
        } else if (module == 5) {
            onMessageReceived(conn, seq, msg);
        } else if (module == 8) {
            if ((flags & 1) == 0) {
                onMsgOpenAuthChannelRequest(conn, seq, msg);
            } else {
                onMsgOpenAuthChannelReply(conn, seq, msg);
            }
        } else {
            CommonHelpers.logError("onModuleMessageReceived unhandled module=", module, TAG);
        }
    }

    /**
     * Initiator side of the auth-channel open: fills the conn's AppInfo from the peer's reply,
     * adopts the peer device id and tells the listeners that the channel is open (false marks this
     * device as the opener). Any failure closes the conn, and closeConn then reports the channel
     * as closed.
     */
    private void onMsgOpenAuthChannelReply(AuthConn inConn, long seq, JSONObject innerMessage) {
        ChannelListenerManager listenerManager = ChannelListenerManager.getInstance();
        AppInfo appInfo = inConn.getAppInfo();
        if (MsgOpenAuthChannel.unpackReply(innerMessage, appInfo) != 0) {
            ExceptionFormatter.logConnError(inConn, new StringBuilder("onMsgOpenAuthChannelReply: unpackReply failed"), TAG);
            closeConn(inConn);
            return;
        }
        // The device id must be set before onAuthChannelOpened so that listeners and later lookups
        // see the peer's identity.
        inConn.setDeviceId(appInfo.getPeerDeviceId());
        if (listenerManager.onAuthChannelOpened(inConn.getFd(), appInfo, false) != 0) {
            ExceptionFormatter.logConnError(inConn, new StringBuilder("onMsgOpenAuthChannelReply: onAuthChannelOpened failed"), TAG);
            closeConn(inConn);
        }
    }

    /**
     * Receiving side of the auth-channel open. An accepted conn has no AppInfo yet, so one is
     * created holding the local device id. The request is unpacked into it and the listeners are
     * told (true marks the receiving side). The outcome is then sent back as a module-8 reply.
     */
    private void onMsgOpenAuthChannelRequest(AuthConn conn, long seq, JSONObject request) {
        AppInfo appInfo = conn.getAppInfo();
        if (appInfo == null) {
            appInfo = new AppInfo();
            appInfo.setMyDeviceId(BusManager.getLocalDeviceId(3));
            conn.setAppInfo(appInfo);
        }
        int value = MsgOpenAuthChannel.unpackRequest(request, appInfo);
        if (value != 0) {
            Log.e(TAG, "onMsgOpenAuthChannelRequest: unpackRequest failed" + conn.toString());
            // On failure, an error reply carrying the failing step's return code is posted before
            // closing, so the opener gets a reply instead of only seeing the socket close.
            conn.postMessage(8, 1, seq, Message.packError(4, value, "unpackRequest"));
            closeConn(conn);
            return;
        }
        conn.setDeviceId(appInfo.getPeerDeviceId());
        int ret = ChannelListenerManager.getInstance().onAuthChannelOpened(conn.getFd(), appInfo, true);
        if (ret != 0) {
            Log.e(TAG, "onMsgOpenAuthChannelRequest: onAuthChannelOpened failed ret=" + ret);
            conn.postMessage(8, 1, seq, Message.packError(4, ret, "onAuthChannelOpened"));
            closeConn(conn);
        } else if (!conn.postMessage(8, 1, seq, MsgOpenAuthChannel.packReply(appInfo))) {
            Log.e(TAG, "onMsgOpenAuthChannelRequest: postMessage failed");
            closeConn(conn);
        }
    }

    /**
     * Initiator side of the internal-channel handshake: unpacking the reply fills in the peer's
     * identity on the conn, and verifyDeviceDevLvl then starts the auth step whose result later
     * arrives through onAuthStateChanged. A failure at either step closes the conn with a reason.
     */
    private void onMsgOpenInternalChannelReply(AuthConn inConn, long seq, JSONObject innerMessage) {
        if (MsgGetDeviceId.unpackReply(innerMessage, inConn) != 0) {
            ExceptionFormatter.logConnError(inConn, new StringBuilder("onMsgOpenInternalChannelReply: unpackReply failed"), TAG);
            closeConn(inConn, "auth:unpackReply failed");
        } else if (AuthInterface.verifyDeviceDevLvl(inConn, seq, (byte) 1, null) != 0) {
            Log.e(TAG, "onMsgOpenInternalChannelReply: verifyDeviceDevLvl failed");
            closeConn(inConn, "auth:verifyDeviceDevLvl failed");
        }
    }

    /**
     * Receiving side of the internal-channel handshake: the request fills in the peer's identity
     * on the conn, and the reply, with module 1 and flags 1 under the same seq, describes this
     * device. Any failure closes the conn.
     */
    private void onMsgOpenInternalChannelRequest(AuthConn conn, long seq, JSONObject request) {
        if (MsgGetDeviceId.unpackRequest(request, conn) != 0) {
            ExceptionFormatter.logConnError(conn, new StringBuilder("onMsgOpenInternalChannelRequest: unpackRequest failed"), TAG);
            closeConn(conn);
            return;
        }
        DeviceInfo localDevice = BusManager.getLocalDeviceInfo();
        if (localDevice == null) {
            ExceptionFormatter.logConnError(conn, new StringBuilder("onMsgOpenInternalChannelRequest: getLocalDeviceInfo failed"), TAG);
            closeConn(conn);
        } else if (!conn.postMessage(1, 1, seq, MsgGetDeviceId.packReply(localDevice, conn))) {
            Log.e(TAG, "onMsgOpenAuthChannelRequest: postMessage failed");
            closeConn(conn);
        }
    }

    /**
     * Answers a CODE_VERIFY_DEVID request only when the device id it carries equals the one stored
     * for this conn. A mismatch gets no reply, so a synchronous requester will not receive a
     * reply.
     */
    private void onVerifyDeviceId(AuthConn conn, long seq, JSONObject msg) {
        if (processVerifyDeviceMsg(conn, msg)) {
            conn.postMessage(5, 1, seq, packVerifyDeviceMsg());
        }
    }

    /**
     * Responder half of the IP-verify exchange. It unpacks the peer's description and P2P info,
     * replies with this device's description under the same seq, and only after a successful post
     * marks the conn online and notifies BusManager. Failures are logged and leave the conn open.
     */
    private void onVerifyIp(AuthConn conn, long seq, JSONObject request) {
        DeviceInfo localDevice = BusManager.getLocalDeviceInfo();
        if (localDevice == null) {
            ExceptionFormatter.logConnError(conn, new StringBuilder("onVerifyIp: getLocalDeviceInfo failed"), TAG);
            return;
        }
        ConnInfo peerInfo = new ConnInfo();
        int value = MsgVerifyIp.unpack(request, peerInfo, conn);
        if (value != 0) {
            ExceptionFormatter.logConnError(conn, new StringBuilder("onVerifyIp: unpack failed ret=").append(value), TAG);
            return;
        }
        // The P2P info is attached only on this side; the initiator's doVerifyIp does not read it.
        P2pInfo p2pInfo = new P2pInfo();
        if (MsgVerifyIp.unpackP2pInfo(request, p2pInfo) != 0) {
            Log.e(TAG, "onVerifyIp: unpackP2pInfo failed");
            return;
        }
        int channelType = conn.getChannelType();
        JSONObject response = MsgVerifyIp.pack(peerInfo, localDevice, this.localConn, channelType);
        if (response == null) {
            ExceptionFormatter.logConnError(conn, new StringBuilder("onVerifyIp: pack failed"), TAG);
        } else if (!conn.postMessage(5, 1, seq, response)) {
            ExceptionFormatter.logConnError(conn, new StringBuilder("onVerifyIp: postMessage failed"), TAG);
        } else {
            // Same sequence as in doVerifyIp: set online, build the DeviceInfo, apply result type
            // 1 as trusted, then notify; app-level channels also clear shouldNotify so a later
            // close does not report a failure.
            conn.setOnlineState(AuthConn.ONLINE_YES);
            DeviceInfo devInfo = peerInfo.toDeviceInfo(conn);
            devInfo.setP2pInfo(p2pInfo);
            int authResultType = conn.getAuthResultType();
            CommonHelpers.logError("doVerifyIp:authResultType", authResultType, TAG);
            if (authResultType == 1) {
                Log.e(TAG, "auth type is the same account" + authResultType);
                devInfo.setGroupTypeTrusted(1);
            }
            if (channelType == AuthConn.CHANNEL_INTERNAL_APP) {
                conn.getAndSetShouldNotify(false);
                BusManager.notifyAppDeviceVerified(conn.getFeatureName(), devInfo, peerInfo.getDeviceKey(), conn);
            } else {
                BusManager.notifyDeviceVerified(devInfo);
            }
            Log.i(TAG, "onVerifyIp: success" + conn.toString());
        }
    }

    /**
     * Sends the module-8 open request built from the AppInfo attached in openAuthMsgConn; the peer
     * answers in onMsgOpenAuthChannelRequest. Any failure closes the conn.
     */
    private void openAuthChannel(AuthConn oldConn) {
        JSONObject msg = MsgOpenAuthChannel.packRequest(oldConn.getAppInfo());
        if (msg == null) {
            ExceptionFormatter.logConnError(oldConn, new StringBuilder("openAuthChannel: packRequest failed"), TAG);
            closeConn(oldConn);
        } else if (!oldConn.postMessage(8, 0, oldConn.getSeq(), msg)) {
            ExceptionFormatter.logConnError(oldConn, new StringBuilder("openAuthChannel: postMessage failed"), TAG);
            closeConn(oldConn);
        }
    }

    /**
     * Opens an outgoing socket and registers it. The IP and port must be valid, app channels need
     * a feature name, a listen address must exist, and the target must differ from the local
     * listen IP. Returns the registered conn, or null when the native open or addConn fails.
     */
    private AuthConn openConn(String remoteIp, int remotePort, int channelType, String featureName, int timerOffset) {
        if (TextUtils.isEmpty(remoteIp) || remotePort <= 0) {
            Log.e(TAG, "openConn: invalid param");
            return null;
        } else if (channelType == AuthConn.CHANNEL_INTERNAL_APP && TextUtils.isEmpty(featureName)) {
            Log.e(TAG, "openConn: invalid featureName");
            return null;
        } else {
            String localIp = getListenIp();
            int localPort = getListenPort();
            if (TextUtils.isEmpty(localIp) || localPort <= 0) {
                Log.e(TAG, "openConn: invalid local ip/port");
                return null;
            } else if (remoteIp.equals(localIp)) {
                Log.e(TAG, "openConn: should not open self");
                return null;
            } else {
                // The native open receives the remote and local IPs in one space-separated string
                // together with the remote port; the remote IP is logged only through
                // toBehindHalfStrForPrint.
                String ipPair = ExceptionFormatter.joinStrings(remoteIp, " ", localIp);
                HiLogUtil.authPrintf("openConn",
                        "WLAN\u7f51\u7edc\u8fde\u63a5\u4f20\u9001\u6570\u636e,IP:"
                        + DeviceInfoUtils.toBehindHalfStrForPrint(remoteIp));
                int cfd = DataBusSessionNative.openFdNative(ipPair, remotePort);
                if (cfd < 0) {
                    return null;
                }
                AuthConn conn = new AuthConn(cfd, false);
                conn.setIp(remoteIp);
                conn.setAuthPort(remotePort);
                conn.setChannelType(channelType);
                if (channelType == AuthConn.CHANNEL_INTERNAL_APP) {
                    conn.setFeatureName(featureName);
                }
                // timerOffset 3 is used by callers that wait for the writable event: the conn
                // stays unconnected until onEpollOut, and the timeout check in doVerifyDeviceIp
                // relies on that flag.
                if (timerOffset != 3) {
                    conn.setConnected(true);
                }
                if (addConn(conn, timerOffset)) {
                    return conn;
                }
                // shouldNotify is cleared first so that closing a conn that never entered fdMap
                // sends no close notification.
                conn.getAndSetShouldNotify(false);
                closeConn(conn);
                return null;
            }
        }
    }

    /**
     * Starts the internal-channel handshake with a module-1 request. getAndSetAuthStarted makes it
     * a no-op while a previous handshake is still marked as running; the flag is cleared again in
     * doOnAuthPass and onAuthFailNeedSync.
     */
    private void openInternalChannel(AuthConn oldConn) {
        if (oldConn.getAndSetAuthStarted(true)) {
            Log.i(TAG, "openInternalChannel: auth started, skip");
            return;
        }
        DeviceInfo localDevice = BusManager.getLocalDeviceInfo();
        if (localDevice == null) {
            ExceptionFormatter.logConnError(oldConn, new StringBuilder("openInternalChannel: getLocalDeviceInfo failed"), TAG);
            closeConn(oldConn, "auth:getLocalDeviceInfo failed");
            return;
        }
        JSONObject msg = MsgGetDeviceId.packRequest(localDevice, oldConn);
        if (msg == null) {
            ExceptionFormatter.logConnError(oldConn, new StringBuilder("openInternalChannel: packRequest failed"), TAG);
            closeConn(oldConn, "auth:packRequest failed");
        } else if (!oldConn.postMessage(1, 0, GlobalSeq.getSeq(oldConn.isServerSide()), msg)) {
            ExceptionFormatter.logConnError(oldConn, new StringBuilder("openInternalChannel: postMessage failed"), TAG);
            closeConn(oldConn, "auth:postMessage failed");
        }
    }

    /**
     * Builds the CODE_VERIFY_DEVID message that carries this device's id; the same shape is used
     * both for the request and for the reply. Returns null if JSON building fails.
     */
    private JSONObject packVerifyDeviceMsg() {
        JSONObject msg = new JSONObject();
        try {
            msg.put("CODE", 2);
            msg.put("DEVICE_ID", BusManager.getLocalDeviceId(2));
            return msg;
        } catch (JSONException e) {
            CommonHelpers.logJsonError(e, new StringBuilder("packVerifyDeviceMsg:"), TAG);
            return null;
        }
    }

    /**
     * Consumes as many complete packets as the buffer holds and returns the offset of the first
     * unconsumed byte, or -1 when a head cannot be parsed. With the 24-byte head, length 100 and a
     * first packet of 30 data bytes, offset becomes 54; if the next head declares 40 bytes,
     * 54+24+40 = 118 is more than 100, so 54 is returned and the tail waits for more data.
     */
    private int processPackets(AuthConn conn, byte[] readBuf, int length) {
        int offset = 0;
        // every packet starts with a 24-byte head
        while (offset + Packet.PACKET_HEAD_SIZE < length) {
            Packet packet = Packet.parseHead(readBuf, offset, length - offset);
            if (packet == null) {
                Log.e(TAG, "read packet head failed");
                new ReportConstructErrorType().reportDBSTransportEvent(350);
                return -1;
            }
            int dataLen = packet.getDataLen();
            // A packet that is not fully received yet stops parsing; the caller moves the partial
            // bytes to the front and reads more.
            if (offset + Packet.PACKET_HEAD_SIZE + dataLen > length) {
                return offset;
            }
            byte[] packetData = new byte[dataLen];
            System.arraycopy(readBuf, offset + Packet.PACKET_HEAD_SIZE, packetData, 0, dataLen);
            int module = packet.getModule();
            int flags = packet.getFlags();
            long seq = packet.getSeq();
            Log.d(TAG, "Packet from " + conn.toString() + " module=" + module + " flags=" + flags + " seq=" + seq + " len=" + dataLen);
            // Packets that moduleUseFuturePacket selects are stored on the conn by module and seq
            // instead of being dispatched.
            if (AuthConn.moduleUseFuturePacket(module, flags)) {
                conn.setFuturePacket(module, seq, packetData);
            } else {
                Log.d(TAG, "onDataReceived " + conn.toString() + " seq=" + seq);
                onDataReceived(conn, module, flags, seq, packetData);
            }
            offset += dataLen + Packet.PACKET_HEAD_SIZE;
        }
        return offset;
    }

    /**
     * True when the message's DEVICE_ID equals the device id stored for the conn. Used both when
     * answering a request and when checking the reply in a synchronous verifyDeviceId; a missing
     * field counts as a mismatch.
     */
    private boolean processVerifyDeviceMsg(AuthConn conn, JSONObject msg) {
        try {
            String deviceId = msg.getString("DEVICE_ID");
            if (!deviceId.equals(conn.getDeviceId())) {
                Log.e(TAG, "processVerifyDeviceMsg invalid deviceId");
                return false;
            }
            return true;
        } catch (JSONException e) {
            Log.e(TAG, conn.toString() + "processVerifyDeviceMsg:" + e.getMessage());
            return false;
        }
    }

    /**
     * Only a conn whose type is still unknown is changed: a first packet with module 8 makes it an
     * auth channel, and any other module makes it an internal channel, so app-level channels are
     * never inferred here.
     */
    private void updateChannelType(AuthConn conn, int module) {
        if (conn.getChannelType() == AuthConn.CHANNEL_UNKNOWN) {
            if (module == 8) {
                conn.setChannelType(AuthConn.CHANNEL_AUTH);
            } else {
                conn.setChannelType(AuthConn.CHANNEL_INTERNAL);
            }
        }
    }

    /**
     * Runs doVerifyIp only when the conn is in state 100. Any other state is only logged. A failed
     * exchange closes the conn with a reason that reaches app-level failure listeners.
     */
    private void verifyIp(AuthConn conn) {
        if (conn == null) {
            Log.e(TAG, "verifyIp invalid conn");
        } else if (conn.getAuthState(-1) != 100) {
            Log.i(TAG, "verifyIp state is not AUTH_PASS");
        } else if (!doVerifyIp(conn)) {
            Log.e(TAG, "verifyIp failed");
            closeConn(conn, "auth:exchange deviceInfo");
        }
    }

    /**
     * Re-checks the newest online client-side and server-side conns for a device. Each returns 1
     * when verified (or, when not synchronous, when the request was posted), 0 when skipped and -1
     * on failure, which also closes that conn. For example, client 1 and server absent gives 1 and
     * returns true; both skipped gives 0 and returns false.
     */
    private boolean verifyOnlineConn(String ip, int port, String deviceId, boolean isSync) {
        Log.d(TAG, "verifyOnlineConn begin");
        int verifyPass = 0;
        AuthConn clientConn = getOnlineAuthConn(deviceId, ip, port, false);
        if (clientConn != null) {
            int ret = verifyDeviceId(clientConn, isSync);
            if (ret >= 0) {
                verifyPass += ret;
            } else {
                closeConn(clientConn);
            }
        }
        AuthConn serverConn = getOnlineAuthConn(deviceId, ip, port, true);
        if (serverConn != null) {
            int ret = verifyDeviceId(serverConn, isSync);
            if (ret < 0) {
                closeConn(serverConn);
            } else {
                verifyPass += ret;
            }
        }
        ExceptionFormatter.logIntValue("verifyOnlineConn end verifyPass=", verifyPass, TAG);
        return verifyPass > 0;
    }

    /**
     * With an empty ipAddr, the result is true whenever a listener address exists. With any other
     * value, the result is true only when it equals the current listen IP.
     */
    public boolean checkListenIp(String ipAddr) {
        boolean isMatch = true;
        synchronized (this) {
            Log.i(TAG, "ipAddr: " + DeviceInfoUtils.toBehindHalfStrForPrint(ipAddr) + ", local listenIp: " + DeviceInfoUtils.toBehindHalfStrForPrint(this.listenIp));
            if (!"".equals(ipAddr)) {
                isMatch = ipAddr.equals(this.listenIp);
            } else if (this.listenIp == null) {
                isMatch = false;
            }
        }
        return isMatch;
    }

    /**
     * Shuts down everything: the listener is stopped first, then every conn in fdMap and localConn
     * are closed directly, so no close notifications or device flushes happen. The monitor is
     * taken before the write lock here, and no method in this class takes them the other way
     * round.
     */
    public void clean() {
        synchronized (this) {
            stopListener();
            this.writeLock.lock();
            try {
                for (AuthConn conn : this.fdMap.values()) {
                    conn.close();
                }
                this.fdMap.clear();
            } finally {
                this.writeLock.unlock();
            }
            this.listenIp = null;
            this.listenPort = -1;
            if (this.localConn != null) {
                this.localConn.close();
                this.localConn = null;
            }
        }
    }

    /**
     * Closes an auth channel on behalf of the app that owns it. The id must name an existing conn
     * in fdMap of the auth channel type, and the Binder caller must match its AppInfo.
     * Notifications are suppressed, since the closing app already knows. Returns 0 on success and
     * -1 otherwise.
     */
    public int closeAuthMsgConn(long channelId) {
        Log.d(TAG, "enter closeAuthMsgConn");
        if (channelId < 0) {
            Log.e(TAG, "closeAuthMsgConn invalid param");
            return -1;
        }
        AuthConn conn = getConnByFd((int) channelId);
        if (conn == null) {
            Log.e(TAG, "closeAuthMsgConn channel not exist");
            return -1;
        } else if (conn.getChannelType() != AuthConn.CHANNEL_AUTH) {
            Log.e(TAG, "closeAuthMsgConn invalid channel type");
            return -1;
        } else if (!checkPermission(conn)) {
            Log.e(TAG, "closeAuthMsgConn permission denied");
            return -1;
        } else {
            conn.getAndSetShouldNotify(false);
            closeConn(conn);
            Log.d(TAG, "leave closeAuthMsgConn");
            return 0;
        }
    }

    /**
     * Closes every conn whose AppInfo names the given package and bus. Matches are gathered under
     * the read lock and closed afterwards, because closeConn takes the write lock. Does nothing if
     * either name is empty.
     */
    public void closeConns(String pkgName, String busName) {
        if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(busName)) {
            List<AuthConn> closeList = new ArrayList<>();
            this.readLock.lock();
            try {
                for (Map.Entry<Integer, AuthConn> entry : this.fdMap.entrySet()) {
                    AuthConn conn = entry.getValue();
                    AppInfo appInfo = conn.getAppInfo();
                    if (appInfo != null && pkgName.equals(appInfo.getMyPkgName()) && busName.equals(appInfo.getMyBusName())) {
                        closeList.add(conn);
                    }
                }
            } finally {
                this.readLock.unlock();
            }
            closeList.forEach(conn -> doCloseConns(conn));
        }
    }

    /**
     * Starts the listener on the device IP the first time it is called, creates a random offline
     * code and initialises localConn. Returns the listen port, or a value of 0 or less on failure.
     * Later calls return the existing port without rereading devInfo; only sessionPort and devInfo
     * are checked on every call.
     */
    public int init(DeviceInfo devInfo, int sessionPort) {
        if (devInfo == null || sessionPort <= 0) {
            Log.e(TAG, "init invalid param");
            return -1;
        }
        synchronized (this) {
            if (this.listenPort <= 0) {
                this.localP2pMacAddr = P2pUtils.getBaseMacAddress();
                if (TextUtils.isEmpty(this.localP2pMacAddr)) {
                    this.localP2pMacAddr = "";
                    Log.e(TAG, "getP2pMacAddr failed");
                }
                String listenIp = devInfo.getDeviceIp();
                if (TextUtils.isEmpty(listenIp)) {
                    Log.e(TAG, "getDeviceIp failed");
                    return -1;
                }
                devInfo.setOfflineCode(BaseCipher.getRandomBytes(OFFLINE_CODE_LEN));
                this.listenIp = listenIp;
                // Port 0 is passed to startListener and the returned port is stored; when it is
                // not positive, listenIp is reset so the manager again counts as not listening.
                this.listenPort = startListener(listenIp, 0, REQUEST_THREAD_NUM, RESPONSE_THREAD_NUM, "auth");
                if (this.listenPort > 0) {
                    initLocalConn(devInfo, this.listenIp, this.listenPort, sessionPort);
                } else {
                    this.listenIp = null;
                }
            }
            return this.listenPort;
        }
    }

    /**
     * Closes the client-side app-level conn for this feature and address without reporting a
     * failure. Returns true even when no such conn exists; only invalid arguments return false.
     */
    public boolean disconnectAppDevice(String featureName, String remoteIp, int remotePort) {
        if (TextUtils.isEmpty(featureName) || TextUtils.isEmpty(remoteIp) || remotePort <= 0) {
            Log.e(TAG, "disconnectAppDevice: invalid param");
            return false;
        }
        AuthConn oldConn = getAuthConnByIpPort(remoteIp, remotePort, 3, featureName);
        if (oldConn != null) {
            Log.i(TAG, "disconnectAppDevice: oldConn" + oldConn.toString());
            oldConn.getAndSetShouldNotify(false);
            closeConn(oldConn);
        } else {
            Log.i(TAG, "disconnectAppDevice: no oldConn");
        }
        return true;
    }

    /**
     * Writes localConn and then every fdMap entry, holding the read lock only around the map walk.
     */
    public void dump(PrintWriter writer) {
        AuthConn conn = this.localConn;
        if (conn != null) {
            conn.dump(writer);
        }
        this.readLock.lock();
        try {
            writer.println("----AuthConn fdMap------------------");
            for (Map.Entry<Integer, AuthConn> entry : this.fdMap.entrySet()) {
                AuthConn mappedConn = entry.getValue();
                if (mappedConn != null) {
                    mappedConn.dump(writer);
                } else {
                    writer.println("<null>");
                }
            }
            writer.println("------------------------------------");
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Re-checks a known device's online conns and, if none verifies, reports the bus disconnected
     * under the device's old sequence number. The flushing flag lets only one flush per device run
     * at a time; a concurrent call returns true at once. Returns false when the device is unknown
     * or has no id, IP or port.
     */
    public boolean flushDevice(String deviceId, boolean isSync) {
        if (TextUtils.isEmpty(deviceId)) {
            Log.e(TAG, "flushDevice invalid param");
            return false;
        }
        DeviceInfo devInfo = BusManager.getDeviceInfo(deviceId);
        if (devInfo == null) {
            Log.i(TAG, "flushDevice devInfo is null");
            return false;
        }
        // The sequence number is read before verification so that the disconnect event names the
        // instance that existed when the flush began.
        long oldInstanceId = devInfo.getSeqNum();
        String uuid = devInfo.getDeviceId();
        String deviceIp = devInfo.getDeviceIp();
        int devicePort = devInfo.getDevicePort();
        if (TextUtils.isEmpty(uuid)) {
            Log.i(TAG, "flushDevice invalid uuid");
            return false;
        }
        if (TextUtils.isEmpty(deviceIp)) {
            Log.i(TAG, "flushDevice invalid ip");
            return false;
        }
        if (devicePort <= 0) {
            Log.i(TAG, "flushDevice invalid port");
            return false;
        }
        if (devInfo.getAndSetFlushing(true)) {
            Log.i(TAG, "flushDevice is flushing, skip");
            return true;
        }
        if (!verifyOnlineConn(deviceIp, devicePort, uuid, isSync)) {
            BusManager.notifyBusDisconnected(deviceIp, oldInstanceId);
        }
        devInfo.setFlushing(false);
        return true;
    }

    /**
     * Kept for the interface only; auth state now arrives through onAuthStateChanged.
     */
    @Override
    public void setAuthState(IAuthConnection authConn, long seq, int authState, byte[] authData) {
        Log.e(TAG, "setAuthState: deprecated");
    }

    /**
     * Stores the interval for conns registered later and applies it at once to every registered
     * fd. A read lock is enough because the map itself is not changed.
     */
    public void setHeartbeatInterval(int heartbeatInterval) {
        Log.i(TAG, "setHeartbeatInterval " + heartbeatInterval + "s");
        this.heartbeatInterval = heartbeatInterval;
        this.readLock.lock();
        try {
            for (Map.Entry<Integer, AuthConn> entry : this.fdMap.entrySet()) {
                AuthConn conn = entry.getValue();
                if (!(conn == null || conn.getFd() < 0)) {
                    DataBusSessionNative.setKeepAliveNative(conn.getFd(), heartbeatInterval);
                }
            }
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Kept for the interface only; it only logs.
     */
    @Override
    public void setJoinState(IAuthConnection authConn, long seq, int fiStatus, byte[] deviceKey) {
        Log.e(TAG, "setJoinState: deprecated");
    }

    /**
     * Kept for the interface only; it always returns null.
     */
    @Override
    public IAuthConnection getAuthConnection(String ipAddr, int channelId) {
        Log.e(TAG, "getAuthConnection: deprecated");
        return null;
    }

    /**
     * Returns the newest online internal-channel conn for an IP from either side of the socket, or
     * localConn when the IP is the local listen address. Connect times are compared with <=, so
     * among equal times the last one met in map order wins.
     */
    public AuthConn getLatestOnlineAuthConn(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return null;
        }
        AuthConn newestConn = null;
        String localIp = getListenIp();
        this.readLock.lock();
        try {
            // The listen IP was read before the read lock was taken, so this monitor and the map
            // lock are never held together in this method.
            if (ip.equals(localIp)) {
                AuthConn local = this.localConn;
                if (local != null && local.getChannelType() == AuthConn.CHANNEL_INTERNAL && local.getOnlineState(-1) == AuthConn.ONLINE_YES && ip.equals(local.getIp())) {
                    newestConn = local;
                }
            } else {
                long targetTime = -1;
                for (AuthConn item : this.fdMap.values()) {
                    if (item.getChannelType() == AuthConn.CHANNEL_INTERNAL && item.getOnlineState(-1) == AuthConn.ONLINE_YES && ip.equals(item.getIp())) {
                        long connectTime = item.getConnectTime();
                        if (targetTime <= connectTime) {
                            newestConn = item;
                            targetTime = connectTime;
                        }
                    }
                }
            }
        } finally {
            this.readLock.unlock();
        }
        return newestConn;
    }

    /**
     * Both accessors return the listener values, so they are null and -1 before init and after
     * clean.
     */
    public String getLocalDeviceIp() {
        return getListenIp();
    }

    public int getLocalAuthPort() {
        return getListenPort();
    }

    /**
     * Prefers a conn this device opened and falls back to one it accepted; both must be online
     * internal channels matching the id, IP and port.
     */
    public AuthConn getOnlineAuthConn(String deviceId, String ip, int port) {
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(ip) && port > 0) {
            AuthConn clientConn = getOnlineAuthConn(deviceId, ip, port, false);
            return clientConn == null ? getOnlineAuthConn(deviceId, ip, port, true) : clientConn;
        }
        Log.e(TAG, "getOnlineAuthConn: invalid param");
        return null;
    }

    /**
     * Returns the newest online internal-channel conn on the requested side that passes match. For
     * the local listen IP, localConn is checked instead of the map, without regard to
     * isServerSide. Times are compared with <, so among equal connect times the first one in map
     * order is kept.
     */
    private AuthConn getOnlineAuthConn(String deviceId, String ip, int port, boolean isServerSide) {
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(ip) || port <= 0) {
            Log.e(TAG, "getOnlineAuthConn: invalid param");
            return null;
        }
        AuthConn newestConn = null;
        String localIp = getListenIp();
        this.readLock.lock();
        try {
            if (ip.equals(localIp)) {
                AuthConn local = this.localConn;
                if (local != null && local.getChannelType() == AuthConn.CHANNEL_INTERNAL && local.getOnlineState(-1) == AuthConn.ONLINE_YES && match(deviceId, ip, port, local)) {
                    newestConn = local;
                }
            } else {
                long targetTime = -1;
                for (AuthConn item : this.fdMap.values()) {
                    if (item.getChannelType() == AuthConn.CHANNEL_INTERNAL && item.isServerSide() == isServerSide && item.getOnlineState(-1) == AuthConn.ONLINE_YES && match(deviceId, ip, port, item)) {
                        long connectTime = item.getConnectTime();
                        if (targetTime < connectTime) {
                            newestConn = item;
                            targetTime = connectTime;
                        }
                    }
                }
            }
        } finally {
            this.readLock.unlock();
        }
        return newestConn;
    }

    /**
     * Same search as above, but by IP alone, without a device id or port filter.
     */
    public AuthConn getOnlineAuthConn(String ip, boolean isServerSide) {
        if (TextUtils.isEmpty(ip)) {
            return null;
        }
        AuthConn newestConn = null;
        String localIp = getListenIp();
        this.readLock.lock();
        try {
            if (ip.equals(localIp)) {
                AuthConn local = this.localConn;
                if (local != null && local.getChannelType() == AuthConn.CHANNEL_INTERNAL && local.getOnlineState(-1) == AuthConn.ONLINE_YES && ip.equals(local.getIp())) {
                    newestConn = local;
                }
            } else {
                long targetTime = -1;
                for (AuthConn item : this.fdMap.values()) {
                    if (item.getChannelType() == AuthConn.CHANNEL_INTERNAL && item.isServerSide() == isServerSide && item.getOnlineState(-1) == AuthConn.ONLINE_YES && ip.equals(item.getIp())) {
                        long connectTime = item.getConnectTime();
                        if (targetTime <= connectTime) {
                            newestConn = item;
                            targetTime = connectTime;
                        }
                    }
                }
            }
        } finally {
            this.readLock.unlock();
        }
        return newestConn;
    }

    /**
     * Finds an online internal-channel conn by peer P2P MAC, ignoring case; if several match, the
     * first in HashMap order is returned.
     */
    public AuthConn getOnlineAuthConnByP2pMac(String p2pMac, boolean isServerSide) {
        if (TextUtils.isEmpty(p2pMac)) {
            return null;
        }
        this.readLock.lock();
        try {
            for (AuthConn item : this.fdMap.values()) {
                if (item.getChannelType() == AuthConn.CHANNEL_INTERNAL && item.isServerSide() == isServerSide && item.getOnlineState(-1) == AuthConn.ONLINE_YES && p2pMac.equalsIgnoreCase(item.getP2pMacAddr())) {
                    return item;
                }
            }
            return null;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Entry point for auth results: state 2 retries later, state 3 closes the conn, state 100
     * counts as a pass. Any other value is only logged.
     */
    public void onAuthStateChanged(AuthConn conn, long seq, int oldState, int newState) {
        Log.i(TAG, "seq=" + seq + " authstate " + oldState + " changed to " + newState + conn.toString());
        if (newState == 2) {
            onAuthFailNeedSync(conn, seq);
        } else if (newState == 3) {
            onAuthFail(conn, seq);
        } else if (newState == 100) {
            onAuthPass(conn, seq);
        } else {
            ExceptionFormatter.logConnError(conn, new StringBuilder("setAuthState: invalid newState=").append(newState), TAG);
        }
    }

    /**
     * Public entry for app-level verification; it requires a feature name and passes channel type
     * 3 to the shared routine.
     */
    public boolean verifyAppDeviceIp(String featureName, String remoteIp, int remotePort) {
        if (!TextUtils.isEmpty(featureName) && !TextUtils.isEmpty(remoteIp) && remotePort > 0) {
            return verifyDeviceIp(remoteIp, remotePort, 3, featureName);
        }
        Log.e(TAG, "verifyAppDeviceIp: invalid param");
        return false;
    }

    /**
     * Synchronous device-id check of the online conns at this address; any verified conn makes it
     * true.
     */
    public boolean verifyDeviceId(String ip, int port, String deviceId) {
        if (ip != null && port > 0 && deviceId != null) {
            return verifyOnlineConn(ip, port, deviceId, true);
        }
        Log.d(TAG, "verifyDeviceId invalid param");
        return false;
    }

    /**
     * Checks one conn's device id. The result is 0 when its online state is not 1, 1 when the id
     * is confirmed (synchronous) or the request was posted (asynchronous), and -1 on failure.
     */
    private int verifyDeviceId(AuthConn conn, boolean isSync) {
        if (conn.getOnlineState(-1) != 1) {
            Log.d(TAG, conn.toString() + "verifyDeviceId not online, skip");
            return 0;
        }
        JSONObject msg = packVerifyDeviceMsg();
        if (msg == null) {
            Log.e(TAG, conn.toString() + "verifyDeviceId packVerifyDeviceMsg failed");
            return -1;
        }
        long seq = conn.getSeq();
        if (isSync) {
            JSONObject reply = conn.sendMessage(5, 0, seq, msg, WAIT_DATA_MS);
            if (reply == null) {
                Log.e(TAG, conn.toString() + "verifyDeviceId sendMessage failed");
                return -1;
            }
            // In synchronous mode the reply must carry the device id stored for this conn; a
            // mismatch counts as failure and the caller closes the conn.
            return processVerifyDeviceMsg(conn, reply) ? 1 : -1;
        }
        if (!conn.postMessage(5, 0, seq, msg)) {
            Log.e(TAG, conn.toString() + "verifyDeviceId postMessage failed");
            return -1;
        }
        return 1;
    }

    /**
     * Public entry for plain device verification; it passes channel type 1 and no feature name.
     */
    public boolean verifyDeviceIp(String remoteIp, int remotePort) {
        if (!TextUtils.isEmpty(remoteIp) && remotePort > 0) {
            return verifyDeviceIp(remoteIp, remotePort, 1, null);
        }
        Log.e(TAG, "verifyDeviceIp: invalid param");
        return false;
    }

    /**
     * Reuses an existing client-side conn to the address if there is one. If it already passed
     * auth, the handshake is restarted; if not, the call returns true and waits for the handshake
     * in progress. Otherwise it opens a new conn that waits for the writable event and schedules a
     * 5-second connect timeout. False means the open or the scheduling failed.
     */
    private boolean verifyDeviceIp(String remoteIp, int remotePort, int channelType, String featureName) {
        if (channelType == AuthConn.CHANNEL_INTERNAL_APP && TextUtils.isEmpty(featureName)) {
            Log.e(TAG, "verifyDeviceIp: invalid featureName");
            return false;
        }
        AuthConn oldConn = getAuthConnByIpPort(remoteIp, remotePort, channelType, featureName);
        if (oldConn != null) {
            if (oldConn.getAuthState(-1) != 100) {
                Log.i(TAG, "verifyDeviceIp: state is not AUTH_PASS");
                return true;
            }
            openInternalChannel(oldConn);
            return true;
        }
        AuthConn conn = openConn(remoteIp, remotePort, channelType, featureName, 3);
        if (conn == null) {
            Log.e(TAG, "verifyDeviceIp: openConn failed");
            return false;
        } else if (schedule(() -> doVerifyDeviceIp(conn), 5, TimeUnit.SECONDS, true) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Treats an untrusted device as offline: its conns are dropped and a bus disconnect is
     * reported.
     */
    @Override
    public void setDeviceUntrusted(String deviceId) {
        notifyDeviceOffline(deviceId);
    }

    /**
     * Closes every online conn at the address without notifications; invalid arguments are only
     * logged.
     */
    public void setDeviceOffline(String ip, int port) {
        if (!TextUtils.isEmpty(ip) && port > 0) {
            closeOnlineConn(ip, port);
            return;
        }
        Log.e(TAG, "setDeviceOffline invalid param");
    }

    /**
     * Schedules the key update and hands the returned task to the conn, so the conn holds the
     * pending update.
     */
    public void scheduleUpdateSessionKey(AuthConn conn, long delay, TimeUnit unit) {
        if (conn == null) {
            Log.e(TAG, "scheduleUpdateSessionKey invalid conn");
            return;
        }
        conn.updateKeyTask(schedule(() -> doScheduleUpdateSessionKey(conn), delay, unit, true));
    }

    /**
     * Sends a module-4 payload to the newest conn matching the device id (and the IP and port if
     * given) and waits for the one-byte reply. Returns data.length when the peer reports that all
     * of it was consumed, 0 when it reports otherwise, and -1 when there is no conn or no reply.
     */
    public int sendAuthData(String deviceId, String remoteIp, int remotePort, int module, byte[] data) {
        byte[] value;
        Log.d(TAG, TextBuilders.newBuilderIntString("sendAuthData: module=", module, " data.length=").append(data.length).toString());
        AuthConn conn = getUntrustedConn(deviceId, remoteIp, remotePort);
        if (conn == null) {
            Log.e(TAG, "sendAuthData: no conn");
            return -1;
        }
        long seq = conn.getSeq();
        value = conn.sendBytes(4, 0, seq, data, WAIT_DATA_MS);
        if (value == null || value.length <= 0) {
            Log.e(TAG, "sendAuthData: failed seq=" + seq);
            return -1;
        } else if (value[0] == 49) {
            return data.length;
        } else {
            return 0;
        }
    }

    /**
     * Sends an opaque module-9 message on an auth channel owned by the calling app; the peer
     * receives it in onAuthMsgReceived. Returns 0 once posted, -1 for bad arguments, an unknown
     * fd, a wrong channel type or a failed permission check.
     */
    public int sendAuthMsg(long channelId, byte[] msg) {
        if (channelId < 0 || msg == null || msg.length == 0) {
            Log.e(TAG, "sendAuthMsg invalid param");
            return -1;
        }
        AuthConn conn = getConnByFd((int) channelId);
        if (conn == null) {
            Log.e(TAG, TextBuilders.newBuilderLongString("sendAuthMsg channel not exist channelId=", channelId, ", data.length=").append(msg.length).toString());
            return -1;
        }
        int channelType = conn.getChannelType();
        if (channelType != AuthConn.CHANNEL_AUTH) {
            CommonHelpers.logError("sendAuthMsg invalid channel type=", channelType, TAG);
            return -1;
        } else if (!checkPermission(conn)) {
            Log.e(TAG, "sendAuthMsg permission denied");
            return -1;
        } else if (conn.postBytes(9, 0, conn.getSeq(), msg)) {
            return 0;
        } else {
            Log.e(TAG, "sendAuthMsg postbytes failed");
            return -1;
        }
    }

    /**
     * Opens an auth-message channel to a peer and returns its fd as the channel id, or -1. The
     * socket completes asynchronously, and the open request is sent from onEpollOut using the
     * AppInfo attached here.
     */
    public int openAuthMsgConn(AppInfo appInfo, String remoteIp, int remotePort) {
        Log.d(TAG, "enter openAuthMsgConn");
        if (!TextUtils.isEmpty(remoteIp) && remotePort > 0) {
            AuthConn conn = openConn(remoteIp, remotePort, 2, null, 3);
            if (conn == null) {
                Log.e(TAG, "openAuthMsgConn: failed to open");
                return -1;
            }
            conn.setAppInfo(appInfo);
            Log.d(TAG, "leave openAuthMsgConn");
            return conn.getFd();
        }
        Log.e(TAG, "openAuthMsgConn: invalid para");
        return -1;
    }

    /**
     * Returns the AppInfo of an auth channel owned by the caller, or null. On the opening side, an
     * internal-channel conn to the same IP and port that has not reached state 100 is first closed
     * silently.
     */
    public AppInfo prepareAuthDevice(long channelId) {
        AuthConn conn = getConnByFd((int) channelId);
        if (conn == null) {
            Log.e(TAG, "prepareAuthDevice: no channel for id=" + channelId);
            return null;
        }
        int channelType = conn.getChannelType();
        if (channelType != AuthConn.CHANNEL_AUTH) {
            CommonHelpers.logError("prepareAuthDevice: invalid channel type=", channelType, TAG);
            return null;
        } else if (!checkPermission(conn)) {
            Log.e(TAG, "prepareAuthDevice: permission denied");
            return null;
        } else {
            if (!conn.isServerSide()) {
                AuthConn oldConn = getAuthConnByIpPort(conn.getIp(), conn.getAuthPort(), 1, null);
                if (!(oldConn == null || oldConn.getAuthState(-1) == 100)) {
                    oldConn.getAndSetShouldNotify(false);
                    closeConn(oldConn);
                }
            }
            return conn.getAppInfo();
        }
    }

    /**
     * Both getters read under the monitor so they always see the values last written by init or
     * clean.
     */
    private int getListenPort() {
        int port;
        synchronized (this) {
            port = this.listenPort;
        }
        return port;
    }

    private String getListenIp() {
        String ip;
        synchronized (this) {
            ip = this.listenIp;
        }
        return ip;
    }

    /**
     * Handles events from the listening socket. An error on the listener itself (negative fd)
     * shuts the whole manager down. A new accepted socket becomes a server-side conn that is
     * already connected and is registered with trigger offset 2; if registration fails it is
     * closed without notification.
     */
    @Override
    protected void processConnectEvent(int epEvent, int cfd, String remoteIp) {
        // error or hang-up bits
        if ((epEvent & 24) != 0) {
            Log.e(TAG, "processConnectEvent received events=" + epEvent + " cfd=" + cfd);
            if (cfd < 0) {
                clean();
            }
        } else if (cfd >= 0 && remoteIp != null) {
            // The same traffic class is set on accepted sockets here and on opened sockets when
            // they become writable in processDataEvent.
            setTrafficClass(cfd, 248);
            AuthConn conn = new AuthConn(cfd, true);
            conn.setIp(remoteIp);
            conn.setConnected(true);
            if (!addConn(conn, 2)) {
                conn.getAndSetShouldNotify(false);
                closeConn(conn);
            }
        }
    }

    /**
     * Handles a readiness event on a connection. Errors close the conn. Writability is the first
     * event of an opened socket and starts its handshake. Otherwise the method reads repeatedly
     * into the conn's buffer, parses complete packets after each read, and stops when a read
     * returns 0.
     */
    @Override
    protected void processDataEvent(int epEvent, int cfd) {
        Log.d(TAG, "processDataEvent fd=" + cfd + " events=" + epEvent);
        if (cfd < 0) {
            return;
        }
        AuthConn conn = getConnByFd(cfd);
        if (conn == null) {
            return;
        }
        // error or hang-up bits
        if ((epEvent & 24) != 0) {
            ExceptionFormatter.logConnError(conn, new StringBuilder("processDataEvent disconnected "), TAG);
            closeConn(conn, "auth:connect failed");
            return;
        }
        // writable: the pending connect has completed
        if ((epEvent & EPOLLOUT) != 0) {
            setTrafficClass(cfd, 248);
            // The trigger is switched with modTrigger(fd, 2) before onEpollOut starts the
            // handshake; the read path below applies the same call when it has drained the socket.
            modTrigger(conn.getFd(), 2);
            onEpollOut(conn);
            return;
        }
        DataBuffer dataBuffer = conn.getDataBuffer(BUF_SIZE);
        if (dataBuffer == null) {
            closeConn(conn, "auth:getDataBuffer failed");
            return;
        }
        byte[] buf = dataBuffer.getBuf();
        // The buffer already holds the unparsed tail saved by the previous event, so new bytes are
        // appended after it.
        int used = dataBuffer.getUsed();
        int length = buf.length;
        while (true) {
            long recvLen = conn.recv(buf, used, length - used, 0);
            // A zero-length read saves the count of buffered bytes for the next event and re-arms
            // the trigger.
            if (recvLen == 0) {
                dataBuffer.setUsed(used);
                modTrigger(conn.getFd(), 2);
                return;
            }
            if (recvLen < 0) {
                closeConn(conn, "auth:disconnected");
                return;
            }
            used += (int) recvLen;
            // Packets are parsed after every read, so dispatch can run several times within one
            // event.
            int processed = processPackets(conn, buf, used);
            if (processed > 0) {
                // keep the unprocessed tail at the start of the buffer
                used -= processed;
                if (used != 0) {
                    System.arraycopy(buf, processed, buf, 0, used);
                }
            } else if (processed < 0) {
                closeConn(conn, "auth:processPackets failed");
                return;
            }
        }
    }

    /**
     * Closes the device's online conns at its stored address and then reports the bus disconnected
     * under its current sequence number; unknown devices are ignored.
     */
    private void notifyDeviceOffline(String deviceId) {
        DeviceInfo devInfo = BusManager.getDeviceInfo(deviceId);
        if (devInfo == null) {
            Log.i(TAG, "notifyDeviceOffline: no such device");
            return;
        }
        String deviceIp = devInfo.getDeviceIp();
        int devicePort = devInfo.getDevicePort();
        long oldInstanceId = devInfo.getSeqNum();
        setDeviceOffline(deviceIp, devicePort);
        BusManager.notifyBusDisconnected(deviceIp, oldInstanceId);
    }

    /**
     * Removes and closes, under the write lock, each online conn at this IP and auth port. This
     * path sends no close notifications and starts no flush, unlike closeConn; triggers are
     * removed only for conns that recorded one.
     */
    private void closeOnlineConn(String ip, int port) {
        this.writeLock.lock();
        try {
            Iterator<Map.Entry<Integer, AuthConn>> it = this.fdMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, AuthConn> item = it.next();
                int cfd = item.getKey().intValue();
                AuthConn entry = item.getValue();
                if (entry.getOnlineState(-1) == AuthConn.ONLINE_YES && ip.equals(entry.getIp()) && port == entry.getAuthPort()) {
                    if (entry.getAndSetTriggerState(false)) {
                        delTrigger(cfd);
                    }
                    it.remove();
                    entry.close();
                }
            }
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Close with an empty reason.
     */
    private void closeConn(AuthConn conn) {
        closeConn(conn, "");
    }

    /**
     * Closes a conn, notifying listeners at most once. Auth channels report the close to the
     * channel listeners. Internal channels that were online are flushed, and opening-side app
     * channels report a verify failure. The conn leaves fdMap only if it is the object registered
     * there.
     */
    private void closeConn(AuthConn conn, String reason) {
        if (conn == null) {
            return;
        }
        int cfd = conn.getFd();
        // Conns with no fd, such as localConn or a failed open, were never in fdMap, so they are
        // only closed.
        if (cfd < 0) {
            conn.close();
            return;
        }
        int channelType = conn.getChannelType();
        String toFlushDeviceId = null;
        // getAndSetShouldNotify makes the notifications fire once; callers that cleared the flag
        // beforehand suppress them.
        if (conn.getAndSetShouldNotify(false)) {
            if (channelType == AuthConn.CHANNEL_AUTH) {
                ChannelListenerManager.getInstance().onAuthChannelClosed(cfd, conn.getAppInfo());
            } else if (channelType == AuthConn.CHANNEL_INTERNAL) {
                // Only a transition from online to offline starts a flush, so a conn that never
                // finished verification does not trigger one.
                if (conn.getAndSetOnlineState(AuthConn.ONLINE_NO) == AuthConn.ONLINE_YES) {
                    toFlushDeviceId = conn.getDeviceId();
                }
            } else if (channelType != AuthConn.CHANNEL_INTERNAL_APP) {
                TextBuilders.logInt("closeConn: unknown channelType=", channelType, TAG);
            } else if (!conn.isServerSide()) {
                BusManager.notifyAppDeviceVerifyFailed(conn.getFeatureName(), reason);
            }
        }
        this.writeLock.lock();
        try {
            AuthConn connInMap = this.fdMap.get(Integer.valueOf(cfd));
            // The identity check leaves alone a different conn registered under the same fd.
            if (connInMap == conn) {
                if (connInMap.getAndSetTriggerState(false)) {
                    delTrigger(cfd);
                }
                this.fdMap.remove(Integer.valueOf(cfd));
            }
        } finally {
            this.writeLock.unlock();
        }
        conn.close();
        // The flush runs after this conn has left fdMap and been closed, so the device is
        // re-verified only through its remaining conns; if none verifies, flushDevice reports the
        // bus disconnected.
        if (!TextUtils.isEmpty(toFlushDeviceId)) {
            flushDevice(toFlushDeviceId, false);
        }
    }

    /**
     * Dispatches module-5 JSON by its CODE field: 1 to onVerifyIp, 2 to onVerifyDeviceId. Other
     * codes and a missing CODE are only logged.
     */
    private void onMessageReceived(AuthConn oldConn, long seq, JSONObject msg) {
        try {
            int code = msg.getInt("CODE");
            Log.d(TAG, oldConn.toString() + "onMessageReceived seq=" + seq + " code=" + code);
            if (code == CODE_VERIFY_IP) {
                onVerifyIp(oldConn, seq, msg);
            } else if (code != CODE_VERIFY_DEVID) {
                Log.e(TAG, oldConn.toString() + "onMessageReceived seq=" + seq + " code=" + code);
            } else {
                onVerifyDeviceId(oldConn, seq, msg);
            }
        } catch (JSONException e) {
            Log.e(TAG, oldConn.toString() + "onMessageReceived parseMsg:" + e.getMessage());
        }
    }

    /**
     * Returns the newest conn of any channel type or online state that matches the device id, with
     * the IP and port used as optional filters. Ties in connect time keep the first conn in map
     * order.
     */
    private AuthConn getUntrustedConn(String deviceId, String remoteIp, int remotePort) {
        if (TextUtils.isEmpty(deviceId)) {
            Log.e(TAG, "getUntrustedConn invalid param");
            return null;
        }
        AuthConn newestConn = null;
        long targetTime = -1;
        this.readLock.lock();
        try {
            for (AuthConn item : this.fdMap.values()) {
                if (match(deviceId, remoteIp, remotePort, item)) {
                    long connectTime = item.getConnectTime();
                    if (targetTime < connectTime) {
                        newestConn = item;
                        targetTime = connectTime;
                    }
                }
            }
            return newestConn;
        } finally {
            this.readLock.unlock();
        }
    }
}
