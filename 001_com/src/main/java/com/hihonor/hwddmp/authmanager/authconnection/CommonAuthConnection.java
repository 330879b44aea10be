/*
 * Runs one side of a device authentication exchange over an IConnection. It swaps device
 * identifiers, requests or answers a PIN, stores session keys once authentication passes, then
 * sends the encrypted local device info and reads the peer's. Outbound messages are wrapped in
 * AuthData frames and posted through the shared connection while holding LOCK. Session keys live
 * in a bounded list guarded by SESSION_KEY_LOCK. A BitSet tracks four completion conditions:
 * authentication passing is reported once peer info and the close ack are both present, and the
 * physical connection is closed once all four are set. Every failure path, including a failed send
 * result, goes through handleAuthFail, which resets state and notifies the callback.
 */
package com.hihonor.hwddmp.authmanager.authconnection;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.hihonor.hwddmp.authmanager.AuthData;
import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.authmanager.BaseCipher;
import com.hihonor.hwddmp.authmanager.GlobalSeq;
import com.hihonor.hwddmp.authmanager.bluetooth.SessionKey;
import com.hihonor.hwddmp.authmanager.message.MsgGetDeviceId;
import com.hihonor.hwddmp.authmanager.message.MsgGetPin;
import com.hihonor.hwddmp.authmanager.message.MsgVerifyIp;
import com.hihonor.hwddmp.authmanager.message.Transport;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.ISendListener;
import com.hihonor.hwddmp.ddmpdfx.WiFiReportKey;
import com.hihonor.hwddmp.ddmpdfx.WifiDateReport;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.servicebus.BigDataErrorInfo;
import com.hihonor.hwddmp.servicebus.DataBusService;
import com.hihonor.hwddmp.servicebus.TypeAuthProgressState;
import com.hihonor.hwddmp.trustengine.TrustAuthPin;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

/**
 * Overrides BaseCipher's key, sequence and transport accessors; the encrypt, decrypt and
 * getEncryptOverhead calls below come from that base.
 */
public class CommonAuthConnection extends BaseCipher {
    private static final String TAG = "CommonAuthConnection";

    /**
     * Guards every read and write of mConnection and every post through it, so the availability
     * check and the post cannot be split by setConnection or closeConnection.
     */
    private final Object LOCK = new Object();
    // 单独给session key的读写加锁
    private final Object SESSION_KEY_LOCK = new Object();

    /**
     * Starts at 0. It is set to 2 when the device id sync starts, 3 when authentication passes, 4
     * when the pass is reported, and 5 on any failure.
     */
    private AtomicInteger mConnectionState = new AtomicInteger(0);

    /**
     * Backs getSeq; the first call returns 1, and each later call returns one more.
     */
    private AtomicLong mSeqCounterLocal = new AtomicLong(1);

    /**
     * Holds the last state passed to setAuthState; only 100 is treated as a pass.
     */
    private AtomicInteger mAuthState = new AtomicInteger(1);

    private IConnection mConnection;

    private SessionKeyList mSessionKeyList = new SessionKeyList();

    /**
     * Chooses the value returned by getCipherType and is passed unchanged to onAuthPassed.
     */
    private int mDiscoveryType;

    private DeviceInfo mLocalDeviceInfo;

    private DeviceInfo mPeerDeviceInfo;

    private String mPeerDeviceId = "";

    private String mP2pMac;

    private AuthManager.IConnectionAuthCallback mConnectionAuthCallback;

    /**
     * Only bits 1 to 4 are ever set, so a cardinality of CONDITION_NUMBER means every condition
     * has been met.
     */
    private BitSet mCloseFlagSet = new BitSet();

    /**
     * Passed to GlobalSeq.getSeq for most outbound frames; requestPin and syncAuthPin fix the side
     * themselves.
     */
    private boolean mIsServerSide = true;

    /**
     * A System.nanoTime reading, so it only means something when compared with other nanoTime
     * values; it stays 0 until the first reported pass.
     */
    private long mLastVerifyTime;

    private boolean isSendDeviceIdAck = false;


    /**
     * Peer device info that arrived before a usable session key. setAuthState replays it after a
     * pass, and handleAuthFail drops it.
     */
    private byte[] peerDeviceData;

    /**
     * ssid, peerIp, connectType and peerPort are copied from the connection in
     * handlePeerSyncDeviceInfo. They are kept in fields so that a replay with a null connection
     * still has them.
     */
    private String ssid = null;

    private String peerIp = null;

    private int peerPort = -1;

    private int connectType;

    /**
     * true 标识进行了完整认证流程
     */
    private boolean isFullProcess = false;

    /**
     * 认证端通过的方式，-1 未认证
     */
    private int authResultType = INVALID_AUTH_RESULT_TYPE;

    /**
     * -1 means unset. Once set, and when the connection type matches, it becomes the peer's
     * session port.
     */
    private int tcpPort = -1;

    /**
     * 接收到对端关闭ACK
     */
    private static final int RECV_CLOSE_ACK_FLAG = 0x04;

    /**
     * 标记接收到对端devInfo
     */
    private static final int RECV_PEER_DEVICE_INFO = 0x03;

    /**
     * 标记接收到本端的device id ack 本端关闭连接
     */
    private static final int CLIENT_SIDE_FLAG = 0x02;

    /**
     * 标记协议认证完成，需要关闭物理连接
     */
    private static final int HICHAIN_AUTH_FINISHED_FLAG = 0x01;

    /**
     * 完成条件的个数
     */
    private static final int CONDITION_NUMBER = 4;

    /**
     * A payload that decodes to exactly this many characters is taken as a bare identifier instead
     * of JSON.
     */
    private static final int DEVICE_ID_STR_LEN = 64;

    private static final int INVALID_AUTH_RESULT_TYPE = -1;

    /**
     * No connection is attached here; one arrives later through setConnection or the receive
     * handlers.
     */
    public CommonAuthConnection(DeviceInfo deviceInfo,
                                AuthManager.IConnectionAuthCallback callback) {
        LogUtil.v(TAG, "CommonAuthConnection");
        mLocalDeviceInfo = deviceInfo;
        mConnectionAuthCallback = callback;
    }

    /**
     * The seq argument is ignored; the most recently added key is returned, or null if the list is
     * empty.
     */
    @Override
    public SessionKey getSessionKey(long seq) {
        synchronized (SESSION_KEY_LOCK) {
            return mSessionKeyList.getSessionKey();
        }
    }

    @Override
    public SessionKey getSessionKey(int index, long seq) {
        synchronized (SESSION_KEY_LOCK) {
            return mSessionKeyList.getSessionKey(index);
        }
    }

    @Override
    public long getSeq() {
        return mSeqCounterLocal.getAndIncrement();
    }

    @Override
    public int getTcpPort() {
        return tcpPort;
    }

    @Override
    public String getDeviceId() {
        return mPeerDeviceId;
    }

    /**
     * Maps discovery type 3 to cipher type 2 and type 2 to 3. Any other type, for example 1, gives
     * 0.
     */
    @Override
    public int getCipherType() {
        int type = 0;
        switch (mDiscoveryType) {
            case 3:
                type = 2;
                break;
            case 2:
                type = 3;
                break;
            default:
                break;
        }
        return type;
    }

    @Override
    public String getP2pMacAddr() {
        return mP2pMac;
    }

    @Override
    public boolean isServerSide() {
        return mIsServerSide;
    }

    /**
     * Always returns false; JSON posting is not handled here.
     */
    @Deprecated
    @Override
    public boolean postMessage(int module, int subType, long seq, JSONObject json) {
        return false;
    }

    /**
     * Wraps raw in an AuthData frame whose header constant depends on module. Modules 15 to 18
     * have their payload encrypted first, and any other module is rejected. The frame is posted as
     * type 14 under LOCK. A true result only means the frame was handed to the connection; the
     * send outcome arrives later in mSendListener.
     */
    @Override
    public boolean postBytes(int module, int subType, long seq, byte[] raw) {
        LogUtil.i(TAG, new String[]{TextBuilders.concatInt("postBytes, module is ", module)});
        if (raw == null) {
            LogUtil.e(TAG, "postBytes: raw = null!");
            return false;
        }
        byte[] buffer;
        BigDataErrorInfo info = BigDataErrorInfo.getInstance();
        switch (module) {
            case 3:
                buffer = new AuthData(-65535, module, seq, subType,
                        raw.length, raw).toBytes();
                break;
            case 10:
                buffer = new AuthData(-65529, module, seq, subType,
                        raw.length, raw).toBytes();
                break;
            case 11:
                buffer = new AuthData(-65528, module, seq, subType,
                        raw.length, raw).toBytes();
                break;
            case 15:
            case 16:
            case 17:
            case 18:
                LogUtil.i(TAG, new String[]{"transport module post bytes"});
                // Encryption runs before LOCK is taken, so a null result returns without touching
                // the connection.
                byte[] connData = createConnectionSyncData(raw);
                if (connData == null) {
                    LogUtil.e(TAG, "create connection sync data fail");
                    return false;
                }
                buffer = new AuthData(-65532, module, seq,
                        subType, connData.length, connData).toBytes();
                break;
            default:
                LogUtil.w(TAG, "invalid module");
                return false;
        }
        synchronized (LOCK) {
            if (!isConnectionAvailable()) {
                if ((module == 10)
                        || (module == 10)) {
                    info.updateErrorInfo(mConnection, "isConnectionAvailable");
                }
                return false;
            }

            // The outer sequence comes from GlobalSeq, while the caller's seq travels inside the
            // AuthData frame.
            mConnection.postBytes(14, GlobalSeq.getSeq(mIsServerSide), 0
                    , buffer, mSendListener);
        }
        if ((module == 10)
                || (module == 10)) {
            info.updateAuthProgress(mConnection, TypeAuthProgressState.DATA_TYPE_PACKEX_SEND);
        }
        return true;
    }

    /**
     * Returns an empty array, not null, so callers that read the length do not fail.
     */
    @Deprecated
    @Override
    public byte[] sendBytes(int module, int subType, long seq, byte[] raw, int timeout) {
        LogUtil.e(TAG, "un support interface");
        return new byte[0];
    }

    @Deprecated
    @Override
    public JSONObject sendMessage(int module, int subType, long seq, JSONObject json,
                                  int timeout) {
        return null;
    }

    /**
     * Sets condition bit 1. The connection closes only if bits 2, 3 and 4 are already set;
     * otherwise a later receiveCloseAck does the closing.
     */
    @Override
    public void setAuthFinished() {
        LogUtil.i(TAG, new String[]{"receive auth finished callback, need to release connection"});
        mCloseFlagSet.set(HICHAIN_AUTH_FINISHED_FLAG);
        tryCloseConnection();
    }

    /**
     * Adopts conn as the current connection before any check, so it stays current even if
     * decryption then fails. The payload is decrypted, and Transport processing is handed to a new
     * thread so the caller is not blocked. A true result means the data was handed off, not that
     * it was processed.
     */
    public boolean handleConnectionSyncData(IConnection conn, int module, int subType,
                                            long seq, byte[] body) {
        LogUtil.i(TAG, new String[]{"receive connection data"});
        if (body == null || conn == null) {
            LogUtil.e(TAG, "receive connection info or connection is null");
            return false;
        }
        synchronized (LOCK) {
            mConnection = conn;
        }

        // The body must be longer than the cipher overhead. If the overhead were 16, a 16-byte
        // body is rejected and a 17-byte body goes on to decrypt.
        if (body.length - getEncryptOverhead() <= 0) {
            LogUtil.e(TAG, "data length error");
            return false;
        }

        byte[] raw = decrypt(body, 0, body.length);
        if (raw == null) {
            LogUtil.e(TAG, "decrypt fail");
            return false;
        }
        new Thread(() ->
                Transport.getInstance().onDataReceived(CommonAuthConnection.this, module, subType,
                        seq, raw)).start();
        return true;

    }

    public boolean isSendDeviceIdAck() {
        return isSendDeviceIdAck;
    }

    /**
     * Accepts two formats. A 64-character string is taken as a bare peer id: it switches to id
     * version 1 and drops all stored session keys. Anything else is parsed as JSON by
     * MsgGetDeviceId.unpackReply. A subType of 0 makes this side answer with its own id; any other
     * subType marks the client-side condition.
     */
    public void handleReceiveDevId(long seq, int subType, byte[] data) {
        BigDataErrorInfo info = BigDataErrorInfo.getInstance();

        if (data == null) {
            LogUtil.e(TAG, "handleReceiveDevId:data is null");
            info.updateErrorInfo(mConnection, "handleReceiveDevId:data is null");
            return;
        }
        // The length check counts characters after UTF-8 decoding, not raw bytes.
        String deviceId = new String(data, StandardCharsets.UTF_8);
        LogUtil.i(TAG, new String[]{"str size is " + deviceId.length()});
        if (deviceId.length() == DEVICE_ID_STR_LEN) {
            setDeviceIdTypeVersion(1);
            mPeerDeviceId = deviceId;
            setDeviceUdid(deviceId);
            // Keys left from an earlier handshake must not be used with this peer.
            synchronized (SESSION_KEY_LOCK) {
                mSessionKeyList.clear();
            }
        } else {
            JSONObject json = BaseCipher.bytesToJson(data);
            if (MsgGetDeviceId.unpackReply(json, this) < 0) {
                LogUtil.e(TAG, "003 package unpackDeviceId fail");
                // handleAuthFail resets the flags and keys and notifies the callback before the
                // error is logged to big data.
                handleAuthFail(seq, "003 package unpackDeviceId fail");
                info.updateErrorInfo(mConnection, "handleReceiveDevId:unpackDeviceId fail");
                return;
            }
        }
        LogUtil.i(TAG, new String[]{ExceptionFormatter.appendAndBuild(mPeerDeviceId, new StringBuilder(
                "receive remote device id, networkId is "))});
        if (subType == 0) {
            LogUtil.i(TAG, new String[]{"server" +
                    " side:receive client networkId, send local to client"});
            info.updateAuthProgress(mConnection,
                    TypeAuthProgressState.DATA_TYPE_SYNC_RECEIVED);
            // The reply uses subtype 1, so a peer running this handler takes the else branch and
            // sets its own CLIENT_SIDE_FLAG.
            if (!syncDeviceUuid(seq, 1, null)) {
                info.updateErrorInfo(mConnection
                        , "syncDeviceUuid send local to client send faile ");
            }
        } else {
            mCloseFlagSet.set(CLIENT_SIDE_FLAG);
        }
        LogUtil.i(TAG, new String[]{"handleReceiveDevId:in auth progress,clear session key"});
    }

    public void setSendDeviceIdAck(boolean flag) {
        isSendDeviceIdAck = flag;
    }

    /**
     * Sends the local id to the peer, using subtype 0 for a request and 1 for a reply. With id
     * version 1 the payload is the raw node id bytes; otherwise it is the JSON from
     * MsgGetDeviceId.packReply. It returns true once the frame is posted, and false with an error
     * report if the connection is missing or packing fails.
     */
    public boolean syncDeviceUuid(long seq, int subtype, WiFiReportKey report) {
        BigDataErrorInfo info = BigDataErrorInfo.getInstance();

        LogUtil.i(TAG, new String[]{"start sync device id "});
        if (report != null) {
            LogUtil.i(TAG, new String[]{"start sync device id report seq:" + report.getTraceid()});
        }
        // This first check runs without LOCK so that the failure can be reported. The check is
        // repeated under LOCK before posting because the connection can change in between.
        if (mConnection == null || !mConnection.isAvailable()) {
            LogUtil.e(TAG, "connection is null, can't send message");
            info.updateErrorInfo(mConnection, "connection is null, can't send message");
            WifiDateReport.getInstance().reportFailed(report, DataBusService.getContext(),
                    500056, "003 package physical link" +
                            " is not established or unavailable");
            return false;
        }
        // The state moves to 2 before the payload is built, so it stays 2 even if packing then
        // fails.
        setConnectionState(2);
        byte[] rawData;
        if (getDeviceIdTypeVersion() == 1) {
            LogUtil.i(TAG, new String[]{
                    "11.0 early version,use uuid for device verify"});
            // 11.0早期版本使用uuid确认设备身份
            rawData = this.mLocalDeviceInfo.getNodeId().getBytes(StandardCharsets.UTF_8);
        } else {
            JSONObject jsonObject = MsgGetDeviceId.packReply(mLocalDeviceInfo, this);
            if (jsonObject == null) {
                LogUtil.e(TAG, "packDeviceId fail");
                handleAuthFail(seq, "packDeviceId fail");
                info.updateErrorInfo(mConnection, "connection is null, can't send message");
                WifiDateReport.getInstance().reportFailed(report, DataBusService.getContext(),
                        500057, "phone info packDeviceId fail");
                return false;
            }

            rawData = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        }

        if (report != null) {
            LogUtil.d(TAG, " send  003 package reported key: " + report.getTraceid());
        }
        byte[] buffer = new AuthData(-65533, 0, seq, subtype,
                rawData.length, rawData).toBytes();
        synchronized (LOCK) {
            if (!isConnectionAvailable()) {
                info.updateErrorInfo(mConnection, "isConnectionAvailable = false");
                return false;
            }
            mConnection.postBytes(14, GlobalSeq.getSeq(mIsServerSide), 0, buffer, mSendListener);
            return true;
        }
    }

    /**
     * Handles the peer's encrypted device info. If no usable session key exists yet, the data is
     * stashed and false is returned without failing authentication. Otherwise it decrypts, unpacks
     * according to the id version, enriches the peer DeviceInfo with link details, sets the
     * peer-info condition, and sends the close ack. Decrypt and unpack failures go through
     * handleAuthFail.
     */
    public boolean handlePeerSyncDeviceInfo(IConnection conn, long seq, byte[] data, WiFiReportKey report) {
        BigDataErrorInfo info = BigDataErrorInfo.getInstance();

        // The cast keeps the low 32 bits, so a seq of 0x100000005 looks up key index 5.
        int index = (int) seq;
        LogUtil.i(TAG, new String[]{TextBuilders.concatLong("receive peer device sync info,"
                + "auth seq is ", seq)
                + ",index is " + index});
        if (report != null) {
            LogUtil.i(TAG, new String[]{"receive 002 package report seq: " + report.getTraceid()});
        }
        if (data == null) {
            LogUtil.e(TAG, "receive peer device info is null or connection is null");
            info.updateErrorInfo(conn, "receive peer device info is null or connection is null");
            // 上报失败结果
            WifiDateReport.getInstance().reportFailed(report, DataBusService.getContext(),
                    500078, "receive peer data is null");
            return false;
        }
        // conn is null when setAuthState replays stashed data, and the link details captured
        // earlier are kept.
        if (conn != null) {
            ssid = conn.getPeerSsid();
            peerIp = conn.getPeerIP();
            connectType = conn.getType();
            peerPort = conn.getPeerPort();
        }

        synchronized (SESSION_KEY_LOCK) {
            // For id version 1 or lower, any stored key is enough. For version 2 or higher, a key
            // whose index matches the low bits of seq is required.
            if (((getDeviceIdTypeVersion() <= 1) && mSessionKeyList.size() == 0)
                    || ((getDeviceIdTypeVersion() >= 2)
                    && mSessionKeyList.getSessionKey(index) == null)) {
                LogUtil.i(TAG, new String[]{"session key is not match, save data wait auth finished:"
                        + CommonUtils.byteArrayToHexString(data)});
                // Only the latest early payload is kept; a second early arrival replaces the
                // first.
                peerDeviceData = data;
                info.updateErrorInfo(conn, "session key is not match,");
                // 上报失败结果
                WifiDateReport.getInstance().reportFailed(report, DataBusService.getContext(),
                        500079, "session key is null");
                return false;
            }
        }
        if (data.length <= getEncryptOverhead()) {
            LogUtil.e(TAG, "data length error");
            info.updateErrorInfo(conn, "data length error");
            WifiDateReport.getInstance().reportFailed(report, DataBusService.getContext(),
                    500080, "data length error");
            return false;
        }
        // The connection is adopted only after the key and length checks pass, so rejected data
        // does not replace it.
        synchronized (LOCK) {
            if (conn != null) {
                LogUtil.i(TAG, new String[]{"connection is " + conn});
                mConnection = conn;
            }
        }
        byte[] raw = decrypt(data, 0, data.length);
        if (raw == null) {
            LogUtil.e(TAG, "decrypt fail");
            handleAuthFail(seq, "decrypt fail");
            info.updateErrorInfo(conn, "decrypt fail");
            WifiDateReport.getInstance().reportFailed(report, DataBusService.getContext(),
                    500081, "data decrypt fail");
            return false;
        }

        String json = new String(raw, StandardCharsets.UTF_8);
        if (getDeviceIdTypeVersion() == 1) {
            // 11.0 早期版本 适配
            LogUtil.i(TAG, new String[]{"11.0 version, use old info"});
            mPeerDeviceInfo = MsgVerifyBt.unpack(json);
        } else {
            LogUtil.i(TAG, new String[]{"use new info"});
            mPeerDeviceInfo = MsgVerifyIp.unpack(json, this);
        }

        if (mPeerDeviceInfo == null) {
            LogUtil.e(TAG, "unpack fail");
            handleAuthFail(seq, "unpack fail");
            info.updateErrorInfo(conn, "unpack fail");
            WifiDateReport.getInstance().reportFailed(report, DataBusService.getContext(),
                    500082, "data unpack fail");
            return false;
        }

        LogUtil.i(TAG, new String[]{"discovery type is " + mDiscoveryType});
        LogUtil.i(TAG, new String[]{"At this time, the online status of the device has not been set."});

        // The seq is what onAuthPassed later receives through getSeqNum. The attached key is the
        // newest in the list, which is not necessarily the one whose index matched.
        mPeerDeviceInfo.setSeqNum(seq);
        mPeerDeviceInfo.setSessionKey(getSessionKey(0L));
        if (ssid == null) {
            LogUtil.e(TAG, "handlePeerSyncDeviceInfo ssid is null");
        } else {
            mPeerDeviceInfo.setSsid(ssid);
        }

        // Address, port, transport and local Wi-Fi IP are filled in only for this connection type.
        // A set tcpPort also adds the session port and enables discovery type 14.
        if (connectType == 117440512) {
            if (!TextUtils.isEmpty(peerIp)) {
                mPeerDeviceInfo.setDeviceIp(peerIp);
            }
            mPeerDeviceInfo.setDevicePort(peerPort);
            mPeerDeviceInfo.setTransProto(getTransProto());
            String localWifiIp = SystemUtils.getLocalWifiIp();
            if (!TextUtils.isEmpty(localWifiIp)) {
                mPeerDeviceInfo.setLocalWifiIp(localWifiIp);
            }
            if (tcpPort != -1) {
                mPeerDeviceInfo.setSessionPort(tcpPort);
                mPeerDeviceInfo.setDiscoveryType(14, true);
            }
        }
        mP2pMac = mPeerDeviceInfo.getP2pMac();

        LogUtil.e(TAG, "auth result type:" + authResultType);
        // 设置信任关系(同账号)
        if (authResultType == 1) {
            LogUtil.e(TAG, "handlePeerSyncDeviceInfo auth type  is the same account");
            mPeerDeviceInfo.setGroupTypeTrusted(1);
        }
        // The pass is reported here only if the close ack has already arrived. The close ack goes
        // out last, and closing is left to a later tryCloseConnection call.
        mCloseFlagSet.set(RECV_PEER_DEVICE_INFO);
        isFullProcess = true;
        reportIfNeed();
        sendCloseAck();
        return true;
    }

    public boolean isFullVerifyProcess() {
        LogUtil.i(TAG, new String[]{"isFullVerifyProcess:" + isFullProcess});
        return isFullProcess;
    }

    /**
     * Sets condition bit 4. It reports a pass if peer info is present, then closes the connection
     * if all four conditions now hold.
     */
    public void receiveCloseAck() {
        LogUtil.i(TAG, new String[]{"receive close connection ack"});
        mCloseFlagSet.set(RECV_CLOSE_ACK_FLAG);
        reportIfNeed();
        tryCloseConnection();
    }

    /**
     * Skips the info exchange by taking the given DeviceInfo as the peer's. It sets bits 3 and 1,
     * so the pass is reported only if the close ack arrived earlier, and closing still needs bits
     * 2 and 4.
     */
    public void receiveCloseAck(DeviceInfo deviceInfo) {
        LogUtil.i(TAG, new String[]{"auth has succ, skip auth"});
        mPeerDeviceInfo = deviceInfo;
        sendCloseAck();
        mCloseFlagSet.set(RECV_PEER_DEVICE_INFO);
        mCloseFlagSet.set(HICHAIN_AUTH_FINISHED_FLAG);
        reportIfNeed();
        tryCloseConnection();
    }

    /**
     * Sends a one-byte payload of 0 with subtype 0. The sequence side is fixed to false, whatever
     * mIsServerSide says.
     */
    public boolean requestPin() {
        LogUtil.i(TAG, new String[]{"requestPin"});
        byte[] data = {0};
        synchronized (LOCK) {
            if (!isConnectionAvailable()) {
                return false;
            }
            byte[] buffer = new AuthData(-65530,
                    0, 0, 0, data.length, data).toBytes();
            mConnection.postBytes(14, GlobalSeq.getSeq(false), 0, buffer, mSendListener);
            return true;
        }
    }

    /**
     * With flag 0, this side builds a 6-digit PIN, each digit drawn uniformly from 0 to 9 by
     * SecureRandom. It sends the PIN with subtype 1 and stores it Base64-encoded in TrustAuthPin.
     * Any other flag parses the PIN message from data. data must be non-null even for flag 0,
     * where its contents are not read.
     */
    public boolean handleReceivePin(Context context, int flag, byte[] data) {
        LogUtil.i(TAG, new String[]{"handleReceivePin flag:" + flag});

        if (data == null) {
            LogUtil.e(TAG, "handleReceivePin:data is null");
            return false;
        }

        if (flag == 0) {
            Random random = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            String digits = "0123456789";
            int pinLength = 6;
            for (int i = 0; i < pinLength; i++) {
                int number = random.nextInt(digits.length());
                sb.append(digits.charAt(number));
            }
            String pin = sb.toString();
            LogUtil.i(TAG, new String[]{"server side:receive client pin request"});
            syncAuthPin(pin, 1);
            // The PIN holds only ASCII digits, so the platform default charset gives the same
            // bytes as ASCII.
            byte[] bytePin = pin.getBytes();
            TrustAuthPin.getInstance().setAuthPin(Base64.encodeToString(bytePin, Base64.NO_WRAP));
        } else {
            JSONObject json = BaseCipher.bytesToJson(data);
            if (MsgGetPin.unpack(json, this) < 0) {
                LogUtil.e(TAG, "unpackPinRequest fail");
                return false;
            }
            LogUtil.i(TAG, new String[]{"client side:receive server pin"});
        }
        return true;
    }

    /**
     * A key with the same index as an existing one replaces it; a null key is ignored.
     */
    public void setSessionKey(SessionKey key) {
        synchronized (SESSION_KEY_LOCK) {
            mSessionKeyList.add(key);
        }
    }

    public void setP2pMac(String p2pMac) {
        mP2pMac = p2pMac;
    }

    public DeviceInfo getPeerDeviceInfo() {
        return mPeerDeviceInfo;
    }

    public void setPeerDeviceInfo(DeviceInfo peerDeviceInfo) {
        mPeerDeviceInfo = peerDeviceInfo;
    }

    public int getDiscoveryType() {
        return mDiscoveryType;
    }

    public void setDiscoveryType(int discoveryType) {
        mDiscoveryType = discoveryType;
    }

    public IConnection getConnection() {
        synchronized (LOCK) {
            return mConnection;
        }
    }

    @Override
    public void setDeviceId(String deviceId) {
        mPeerDeviceId = deviceId;
    }

    public void setConnection(IConnection connection) {
        synchronized (LOCK) {
            mConnection = connection;
        }
    }

    public int getConnectionState() {
        return mConnectionState.get();
    }

    public void setConnectionState(int connectionState) {
        mConnectionState.set(connectionState);
    }

    public void setIsServerSide(boolean isServer) {
        mIsServerSide = isServer;
    }

    public void updateLocalDeviceInfo(DeviceInfo deviceInfo) {
        mLocalDeviceInfo = deviceInfo;
    }

    /**
     * A state of 100 with a key stores the key, moves to state 3, sends the local device info, and
     * replays any stashed peer data. Any other state moves to 5 and fails authentication. The key
     * is stored first so the replay's session key check can find it.
     */
    @Override
    public void setAuthState(long seq, int authState, byte[] sessionKey) {
        if (authState == 100 && sessionKey != null) {
            synchronized (SESSION_KEY_LOCK) {
                // 认证通过后保存会话密钥
                mSessionKeyList.add(new SessionKey(seq, sessionKey));
            }
        }
        LogUtil.i(TAG, new String[]{"setAuthState seq="
                + Long.toHexString(seq) + " ,state=" + authState + "index is " + ((int) seq)});
        mAuthState.getAndSet(authState);
        if (authState == 100) {
            mConnectionState.set(3);
            syncPeerDeviceInfo(seq);
            LogUtil.i(TAG, new String[]{TextBuilders.concatLong("setAuthState seq", seq)});
            if (peerDeviceData != null) {
                LogUtil.i(TAG, new String[]{"auth finished, handle peer device data"});
                // The replay passes a null connection and a null report, so it reuses the stored
                // link details and skips trace logging.
                handlePeerSyncDeviceInfo(null, seq, peerDeviceData, null);
                peerDeviceData = null;
            }
        } else {
            mConnectionState.set(5);
            handleAuthFail(seq, "device auth fail");
        }
    }

    @Override
    public void setAuthResultType(int authResultType) {
        LogUtil.i(TAG, new String[]{TextBuilders.concatInt("setAuthResultType: ", authResultType)});
        this.authResultType = authResultType;
    }

    @Override
    public void setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
    }

    /**
     * Builds the encrypted local device info. Id version 1 uses the old packing. Otherwise a
     * non-empty cloud device id selects packWithCloudDevID. Failures are reported under a key
     * built from the seq string and "verify", and null is returned.
     */
    private byte[] createSyncData(long seq) {
        WiFiReportKey report = new WiFiReportKey(String.valueOf(seq), "verify");

        byte[] buffer;
        JSONObject deviceInfoJson;
        if (getDeviceIdTypeVersion() == 1) {
            LogUtil.i(TAG, new String[]{"device id v1, use old info"});
            deviceInfoJson = MsgVerifyBt.pack(mLocalDeviceInfo);
        } else {
            if (TextUtils.isEmpty(getCloudDeviceId())) {
                deviceInfoJson = MsgVerifyIp.pack(mLocalDeviceInfo);
            }else {
                deviceInfoJson = MsgVerifyIp.packWithCloudDevID(mLocalDeviceInfo);
            }
        }

        if (deviceInfoJson == null) {
            LogUtil.e(TAG, "createMessage fail");
            WifiDateReport.getInstance().reportFailed(report, DataBusService.getContext(),
                    500076,  " create device info message fail");
            return null;
        }
        buffer = deviceInfoJson.toString().getBytes(StandardCharsets.UTF_8);

        byte[] data = encrypt(buffer, 0, buffer.length);
        if (data == null) {
            LogUtil.e(TAG, "encrypt fail");
            WifiDateReport.getInstance().reportFailed(report, DataBusService.getContext(),
                    500077, "data encrypt fail");
            return null;
        }
        return data;
    }

    // 获取加密后的连接数据
    private byte[] createConnectionSyncData(byte[] raw) {
        byte[] encryptedData = encrypt(raw, 0, raw.length);
        if (encryptedData == null) {
            LogUtil.e(TAG, "createConnectionSyncData encrypt fail");
            return null;
        }
        return encryptedData;
    }

    /**
     * Posts the encrypted local info with the auth seq inside the frame and a fresh GlobalSeq
     * value outside it. The sequence value is drawn before LOCK is taken, so one is used up even
     * when the post is then refused.
     */
    private boolean syncPeerDeviceInfo(long seq) {
        BigDataErrorInfo info = BigDataErrorInfo.getInstance();

        LogUtil.i(TAG, new String[]{"auth pass, need to sync peer device message"});
        if (mConnection == null) {
            LogUtil.e(TAG, "connection is null, can't send message");
            info.updateErrorInfo(mConnection, "syncPeerDeviceInfo connection is null");
            WifiDateReport.getInstance().reportFailed(new WiFiReportKey(String.valueOf(seq), "verify")
                    , DataBusService.getContext(),
                    500075, "connection is not Available");
            return false;
        }

        byte[] data = createSyncData(seq);
        if (data == null) {
            LogUtil.e(TAG, "create sync data fail");
            info.updateErrorInfo(mConnection, "syncPeerDeviceInfo create sync data fail");
            return false;
        }
        long sendSeq = GlobalSeq.getSeq(mIsServerSide);

        LogUtil.i(TAG, new String[]{TextBuilders.concatLong("syncPeerDeviceInfo:send seq is ", sendSeq)});
        byte[] buffer = new AuthData(-65534,
                0, seq, 0,
                data.length, data).toBytes();
        synchronized (LOCK) {
            if (!isConnectionAvailable()) {
                info.updateErrorInfo(mConnection, "isConnectionAvailable = false");
                return false;
            }
            mConnection.postBytes(14, sendSeq, 0, buffer, mSendListener);
        }
        info.updateAuthProgress(mConnection, TypeAuthProgressState.DATA_TYPE_SYNC_SEND);
        return true;
    }

    /**
     * The close ack payload is a single byte, the local client id. The progress update happens
     * inside LOCK, right after the post.
     */
    private void sendCloseAck() {
        BigDataErrorInfo info = BigDataErrorInfo.getInstance();

        synchronized (LOCK) {
            if (!isConnectionAvailable()) {
                info.updateErrorInfo(mConnection, "sendCloseAck isConnectionAvailable = false");
                return;
            }

            LogUtil.i(TAG, new String[]{"auth finished, send close ack"});
            byte[] buffer = new AuthData(-65531,
                    0, 0, 0, 1,
                    new byte[]{SystemUtils.getClientId()}).toBytes();
            mConnection.postBytes(14, GlobalSeq.getSeq(mIsServerSide), 0, buffer, mSendListener);
            info.updateAuthProgress(mConnection, TypeAuthProgressState.DATA_TYPE_CLOSE_ACK_SEND);
        }
    }

    /**
     * The PIN message is packed and posted while holding LOCK. The sequence side is fixed to true,
     * matching the side that answers a PIN request.
     */
    private boolean syncAuthPin(String pin, int subType) {
        byte[] data;
        JSONObject json;
        synchronized (LOCK) {
            if (!isConnectionAvailable()) {
                return false;
            }
            json = MsgGetPin.pack(pin);
            if (json == null) {
                LogUtil.e(TAG, "createPinData fail");
                return false;
            }
            data = json.toString().getBytes(StandardCharsets.UTF_8);
            byte[] buffer = new AuthData(-65530,
                    0, 0, subType, data.length, data).toBytes();
            mConnection.postBytes(14, GlobalSeq.getSeq(true), 0, buffer,
                    mSendListener);
        }
        return true;
    }

    /**
     * Not synchronized itself; every caller in this class holds SESSION_KEY_LOCK. It keeps at most
     * 10 keys, each with a distinct index, in insertion order.
     */
    private static class SessionKeyList {
        private LinkedList<SessionKey> sessionKeyList = new LinkedList<>();

        void add(SessionKey key) {
            if (key == null) {
                LogUtil.i(TAG, new String[]{"add SessionKey null"});
                return;
            }
            // Removes any entry with the same index first. For example, with indices [3, 5],
            // adding a new index 5 gives [3, 5] with the new key last.
            Iterator<SessionKey> iterator = sessionKeyList.iterator();
            while (iterator.hasNext()) {
                SessionKey item = iterator.next();
                if (item.getIndex() == key.getIndex()) {
                    LogUtil.e(TAG, "add SessionKey exist same index:" + item.getIndex());
                    iterator.remove();
                }
            }
            sessionKeyList.add(key);
            LogUtil.i(TAG, new String[]{"add SessionKey, index:" + key.getIndex() + ", list size:" + sessionKeyList.size()});
            // Adding an 11th key clears and removes the oldest, leaving 10.
            if (sessionKeyList.size() > 10) {
                LogUtil.i(TAG, new String[]{"list size > 10, remove the oldest"});
                SessionKey oldItem = sessionKeyList.get(0);
                if (oldItem != null) {
                    oldItem.clear();
                    sessionKeyList.remove(0);
                }
            }
        }

        void clear() {
            LogUtil.i(TAG, new String[]{"clear SessionKey list"});
            for (SessionKey item : sessionKeyList) {
                item.clear();
            }
            sessionKeyList.clear();
        }

        void dump(PrintWriter pw) {
            pw.print("index is : ");
            for (SessionKey item : sessionKeyList) {
                pw.print(item.getIndex() + " ");
            }
        }

        /**
         * Returns the last inserted key, which after a replacement is the replacing key rather
         * than the highest index.
         */
        SessionKey getSessionKey() {
            // 获取最新的SessionKey
            if (sessionKeyList == null) {
                LogUtil.e(TAG, "getSessionKey list is null");
                return null;
            }
            LogUtil.i(TAG, new String[]{"getSessionKey list size:" + sessionKeyList.size()});
            if (sessionKeyList.size() > 0) {
                SessionKey key = sessionKeyList.getLast();
                LogUtil.i(TAG, new String[]{"getSessionKey index:" + key.getIndex()});
                return key;
            } else {
                LogUtil.e(TAG, "getSessionKey null");
                return null;
            }
        }

        int size() {
            return sessionKeyList.size();
        }

        //在列表中获取与给定index匹配的SessionKey
        SessionKey getSessionKey(int index) {
            if (sessionKeyList == null) {
                LogUtil.e(TAG, CommonHelpers.joinWithInt("getSessionKey with index:", index, ", list is null"));
                return null;
            }
            LogUtil.i(TAG, new String[]{TextBuilders.builderWithInt("getSessionKey with index:", index, ", list size:").append(sessionKeyList.size()).toString()});
            for (SessionKey item : sessionKeyList) {
                if (item.getIndex() == index) {
                    return item;
                }
            }
            LogUtil.e(TAG, CommonHelpers.joinWithInt("getSessionKey with index:", index, " null"));
            return null;
        }
    }

    /**
     * Any nonzero status fails authentication. The seq the connection reports for the send is
     * passed on as the auth seq.
     */
    private ISendListener mSendListener = new ISendListener() {
        @Override
        public void onResult(long seq, int status) {
            LogUtil.i(TAG, new String[]{"connection send " + ":seq is " + seq + " ,result is " + status});
            if (status != 0) {
                LogUtil.e(TAG, "post bytes fail,auth fail");
                handleAuthFail(seq, "send data fail");
            }
        }
    };

    /**
     * Drops stashed data, stored keys and all condition bits, sets state 5, and notifies the
     * callback with the current connection. The connection itself is left open.
     */
    private void handleAuthFail(long authSeq, String reason) {
        LogUtil.i(TAG, new String[]{TextBuilders.concatLong("handle auth fail,auth seq is ", authSeq)});
        peerDeviceData = null;
        mConnectionState.set(5);
        synchronized (SESSION_KEY_LOCK) {
            mSessionKeyList.clear();
        }
        mCloseFlagSet.clear();
        isFullProcess = false;
        mConnectionAuthCallback.onAuthFail(authSeq, mConnection, reason);
    }

    /**
     * Every caller in this class holds LOCK, so the null check and the isAvailable call see the
     * same connection.
     */
    private boolean isConnectionAvailable() {
        if (mConnection == null) {
            LogUtil.i(TAG, new String[]{"connection is null"});
            return false;
        }
        if (!mConnection.isAvailable()) {
            LogUtil.i(TAG, new String[]{"connection is not available" + this.mConnection});
            return false;
        }
        return true;
    }

    /**
     * Needs both the close ack and peer info. A missing peer DeviceInfo only logs an error and
     * leaves state and callback untouched. The flags are left set; clearing them is done by
     * tryCloseConnection or handleAuthFail.
     */
    private void reportIfNeed() {
        LogUtil.i(TAG, new String[]{"ReportIfNeed: ack flag: " + mCloseFlagSet.get(RECV_CLOSE_ACK_FLAG) + " ,info flag："
                + mCloseFlagSet.get(RECV_PEER_DEVICE_INFO)});
        if (mCloseFlagSet.get(RECV_CLOSE_ACK_FLAG) && mCloseFlagSet.get(RECV_PEER_DEVICE_INFO)) {
            if (mPeerDeviceInfo == null) {
                LogUtil.e(TAG, "peer device is null");
                return;
            }
            mConnectionState.set(4);
            mConnectionAuthCallback.onAuthPassed(mPeerDeviceInfo.getSeqNum(), mDiscoveryType,
                    mConnection, mPeerDeviceInfo);
            mLastVerifyTime = System.nanoTime();
            LogUtil.i(TAG, new String[]{"auth finished, release connection,time stamp:" + mLastVerifyTime});
        }
    }

    /**
     * Closing needs all four bits. For example, the set {1, 3, 4} has a cardinality of 3 and the
     * connection stays open. Setting bit 2 does not call this method, so the close waits for the
     * next call. The mConnection reference is not cleared here.
     */
    private void tryCloseConnection() {
        int cardinality = mCloseFlagSet.cardinality();
        LogUtil.i(TAG, new String[]{TextBuilders.concatInt("cardinality number is", cardinality)});
        if (cardinality == CONDITION_NUMBER) {
            LogUtil.i(TAG, new String[]{"all condition suitable,close connection " + mConnection});
            ConnectionManager.getInstance().closeConnection(mConnection);
            mCloseFlagSet.clear();
            isFullProcess = false;
        }
    }

    /**
     * Clears the reference after closing, so later posts fail the availability check instead of
     * using the closed link.
     */
    public void closeConnection() {
        synchronized (LOCK) {
            if (mConnection != null) {
                ConnectionManager.getInstance().closeConnection(mConnection);
                mConnection = null;
            }
        }
    }

    public long getLastVerifyTime() {
        return mLastVerifyTime;
    }

    /**
     * Prints only key indices, not key material.
     */
    public void dump(PrintWriter pw) {
        synchronized (SESSION_KEY_LOCK) {
            mSessionKeyList.dump(pw);
        }
    }

    /**
     * Drops only the session keys; condition bits, state and connection are untouched.
     */
    public void clear() {
        LogUtil.v(TAG, "clear session key");
        synchronized (SESSION_KEY_LOCK) {
            mSessionKeyList.clear();
        }
    }
}
