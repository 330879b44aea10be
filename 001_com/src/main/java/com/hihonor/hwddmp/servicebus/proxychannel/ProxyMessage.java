/*
 * Builds and reads proxy channel frames. Each frame is an 8-byte header followed by a body. The
 * header holds a packed version/type byte, a flags byte, two 16-bit channel IDs and a client ID.
 * The body is encrypted when an IAuthConnection is attached. parseMessage turns received bytes
 * into a ProxyMessage, after which decrypt replaces the body with plaintext. packMessage goes the
 * other way: it encrypts and writes the header in the byte order the connection type requires, and
 * both directions check channel IDs against ProxyChannelManager through isValid. Static helpers
 * encode and decode the JSON bodies of the handshake, handshake-ack, identity and error-code
 * exchanges to and from an AppInfo.
 */
package com.hihonor.hwddmp.servicebus.proxychannel;

import android.util.Base64;

import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.ddmpdfx.HiTraceWrapper;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

/**
 * Instances are mutable: decrypt, setData and reverseToReset change the body, cipher, type and IDs
 * in place.
 */
public class ProxyMessage {
    private static final String TAG = "ProxyMessage";

    /**
     * Bits of the header flags byte; AUTH_SERVER_SIDE and USE_BLE_CIPHER are written and read only
     * for encrypted HANDSHAKE frames.
     */
    private static final byte ENCRYPTED = 0x01;
    private static final byte AUTH_SERVER_SIDE = 0x02;
    private static final byte USE_BLE_CIPHER = 0x04;

    /**
     * Bytes before the body: version/type, flags, two 2-byte IDs and the client ID; parseMessage
     * requires strictly more than this many bytes.
     */
    private static final int HEAD_LEN = 8;
    /**
     * parseMessage accepts only frames whose high nibble equals this.
     */
    private static final int VERSION = 1;
    private static final int VERSION_SHIFT = 4;
    private static final int FOUR_BIT_MASK = 0x0F;
    /** 新版的消息标识，该标识标识消息可优先发送且允许发送 */
    private static final int USE_PRIORITY = 1;

    /**
     * Sent as PKG_PEER_NAME in every NORMAL handshake, whatever AppInfo holds.
     */
    private static final String PEER_PACKAGE_NAME = "hihonor.magiclinksdk";

    private MsgType type;
    private long srcId;
    private long dstId;
    private byte[] data;

    /**
     * Encrypts the body in packMessage when non-null; parsed messages start without one until
     * decrypt sets it.
     */
    private IAuthConnection cipher;

    /** 消息完成接收的序列号*/
    private long completeSeq;

    /** 此消息分了多少片*/
    private int sliceNum;

    /**
     * Set only by parseMessage from the received flags; locally built messages keep false.
     */
    private boolean isEncrypted;
    private boolean isFromAuthServer;
    private boolean useBleCipher;

    /**
     * 普通消息构造函数
     */
    public ProxyMessage(long srcId, long dstId, IAuthConnection cipher, byte[] data, long seq, int sliceNum) {
        // Normal messages carry the reassembly sequence and slice count; the other constructors
        // leave both at 0.
        this(MsgType.NORMAL, srcId, dstId, cipher, data);
        completeSeq = seq;
        this.sliceNum = sliceNum;
    }

    /**
     * 握手消息构造函数
     */
    public ProxyMessage(long srcId, IAuthConnection cipher, byte[] data) {
        // Handshakes are addressed to -1 because isDstIdValid rejects any other destination for
        // HANDSHAKE.
        this(MsgType.HANDSHAKE, srcId, -1, cipher, data);
    }

    public ProxyMessage(MsgType type, long srcId, long dstId, IAuthConnection cipher, byte[] data) {
        this.type = type;
        this.srcId = srcId;
        this.dstId = dstId;
        this.cipher = cipher;
        this.data = data;
        this.isEncrypted = false;
        this.isFromAuthServer = false;
        this.useBleCipher = false;
    }

    /**
     * HANDSHAKE must target -1; every other type, RESET and DFX_MESSAGE included, needs a
     * destination the manager knows as a channel ID.
     */
    private boolean isDstIdValid() {
        ProxyChannelManager manager = ProxyChannelManager.getInstance();
        if (type == MsgType.HANDSHAKE) {
            if (dstId != -1) {
                LogUtil.e(TAG, TextBuilders.appendObject(this, new StringBuilder("invalid handshake message, ")));
                return false;
            }
        } else {
            if (!manager.isValidChannelId(dstId)) {
                LogUtil.e(TAG, TextBuilders.appendObject(this,
                    new StringBuilder("invalid message, destination ID error, ")));
                return false;
            }
        }
        return true;
    }

    private boolean isSrcIdValid() {
        ProxyChannelManager manager = ProxyChannelManager.getInstance();
        // RESET may come from -1, which is what a handshake's -1 destination becomes after
        // reverseToReset swaps the IDs.
        if (type == MsgType.RESET) {
            if (!manager.isValidChannelId(srcId) && srcId != -1) {
                LogUtil.e(TAG, TextBuilders.appendObject(this, new StringBuilder("invalid reset message, ")));
                return false;
            }
        } else {
            // DFX messages skip the source check entirely, but the destination is still checked.
            if (type == MsgType.DFX_MESSAGE) {
                return true;
            }
            if (!manager.isValidChannelId(srcId)) {
                LogUtil.e(TAG, TextBuilders.appendObject(this,
                    new StringBuilder("invalid message, source ID error, ")));
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects a null or empty body before the ID checks; the null case logs a plain string because
     * toString reads data.length.
     */
    private boolean isValid() {
        if (data == null) {
            LogUtil.e(TAG, "invalid message");
            return false;
        }
        if (data.length == 0) {
            LogUtil.e(TAG, TextBuilders.appendObject(this, new StringBuilder("invalid message, ")));
            return false;
        }
        if (!isSrcIdValid()) {
            return false;
        }
        return isDstIdValid();
    }

    /**
     * Serializes the local side of a handshake as UTF-8 JSON and returns an empty array on any
     * failure, so callers must test the length, not null. Common fields go first; NORMAL then adds
     * identity, session and trace fields, AUTH adds the request ID and package, and other types
     * add only the Base64 session key.
     */
    public static byte[] packHandshakeMsg(AppInfo appInfo) {
        if (appInfo == null) {
            return new byte[0];
        }

        // Created up front so a NORMAL handshake can carry its trace ID; a NORMAL handshake fails
        // if none is available.
        HiTraceWrapper traceWrapper = new HiTraceWrapper();
        byte[] identity;
        AppInfo.AppType appType = appInfo.getAppType();
        if (appType == AppInfo.AppType.NOT_CARE) {
            LogUtil.e(TAG, "packHandshakeMsg: unsupported app type, " + appType);
            return new byte[0];
        }
        try {
            JSONObject object = new JSONObject();
            object.put("TYPE", appType.ordinal());
            object.put("IDENTITY", appInfo.getIdentity());
            object.put("DEVICE_ID", appInfo.getMyDeviceId());
            object.put("SRC_BUS_NAME", appInfo.getMyBusName());
            object.put("DST_BUS_NAME", appInfo.getPeerBusName());
            // Always true, since USE_PRIORITY is 1; the peer's unpack methods turn it into the
            // priority flag.
            object.put("HAS_PRIORITY", (USE_PRIORITY == 1));
            if (appType == AppInfo.AppType.NORMAL) {
                if (appInfo.getSessionKey() == null) {
                    LogUtil.e(TAG, "packHandshakeMsg: get sessionKey error");
                    return new byte[0];
                }
                if (traceWrapper.getTraceid() == null) {
                    LogUtil.e(TAG, "packHandshakeMsg: get traced error");
                    return new byte[0];
                }
                object.put("UID", appInfo.getMyUid());
                object.put("PID", appInfo.getMyPid());
                object.put("GROUP_ID", appInfo.getGroupId());
                object.put("PKG_NAME", appInfo.getMyPkgName());
                object.put("PKG_PEER_NAME", PEER_PACKAGE_NAME);
                // NO_WRAP keeps the Base64 text on one line so it sits in the JSON as a plain
                // string.
                object.put("SESSION_KEY", Base64.encodeToString(appInfo.getSessionKey(),Base64.NO_WRAP));
                object.put("IS_FOR_ST", appInfo.isForST());
                object.put("SESSION_TYPE", appInfo.getSessionType());
                object.put("TRACE_ID", Base64.encodeToString(traceWrapper.getTraceid(), Base64.NO_WRAP));
            } else if (appType == AppInfo.AppType.AUTH) {
                object.put("REQUEST_ID", appInfo.getRequestId());
                object.put("PKG_NAME", appInfo.getMyPkgName());
            } else {
                if (appInfo.getSessionKey() == null) {
                    LogUtil.e(TAG, "packHandshakeMsg: get sessionKey error");
                    return new byte[0];
                }
                object.put("SESSION_KEY", Base64.encodeToString(appInfo.getSessionKey(),Base64.NO_WRAP));
            }
            // getBytes with a charset name declares UnsupportedEncodingException, hence the
            // combined catch.
            identity = object.toString().getBytes("UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            LogUtil.e(TAG, CommonHelpers.appendError(e, new StringBuilder("packHandshakeMsg: ")));
            return new byte[0];
        }

        return identity;
    }

    /**
     * Reverse of packHandshakeMsg: fills appInfo with the peer's view, storing SRC_BUS_NAME as the
     * peer bus and DST_BUS_NAME as this side's bus. Returns 0 or -1; fields set before a failure
     * stay set in appInfo.
     */
    public static int unpackHandshakeMsg(byte[] data, AppInfo appInfo) {
        if (data == null || appInfo == null) {
            return -1;
        }

        String identity;
        int appTypeNum;
        try {
            JSONObject object = new JSONObject(new String(data, StandardCharsets.UTF_8));
            appTypeNum = object.getInt("TYPE");
            // TYPE must lie strictly above NOT_CARE and no higher than INNER, which also keeps the
            // values() index below in range; a TYPE equal to NOT_CARE's ordinal is rejected.
            if (appTypeNum <= AppInfo.AppType.NOT_CARE.ordinal() || appTypeNum > AppInfo.AppType.INNER.ordinal()) {
                LogUtil.e(TAG, "unpackHandshakeMsg: unsupported app type, " + appTypeNum);
                return -1;
            }
            AppInfo.AppType type = AppInfo.AppType.values()[appTypeNum];
            appInfo.setAppType(type);
            identity = object.getString("IDENTITY");
            appInfo.setIdentity(identity);
            appInfo.setPeerDeviceId(object.getString("DEVICE_ID"));
            appInfo.setPeerBusName(object.getString("SRC_BUS_NAME"));
            appInfo.setMyBusName(object.getString("DST_BUS_NAME"));
            appInfo.setPriority(object.optBoolean("HAS_PRIORITY", false));
            if (type == AppInfo.AppType.NORMAL) {
                appInfo.setPeerUid(object.getInt("UID"));
                appInfo.setPeerPid(object.getInt("PID"));
                appInfo.setGroupId(object.getString("GROUP_ID"));
                appInfo.setPeerPkgName(object.getString("PKG_NAME"));
                appInfo.setSessionKey(Base64.decode(object.getString("SESSION_KEY"), Base64.NO_WRAP));
                // Optional keys fall back to defaults when absent (IS_FOR_ST false, SESSION_TYPE
                // -1), so a payload without them still parses.
                boolean isForST = object.optBoolean("IS_FOR_ST", false);
                int sessionType = object.optInt("SESSION_TYPE", -1);
                appInfo.setIsForST(isForST);
                appInfo.setSessionType(sessionType);
                String traceId = object.optString("TRACE_ID");
                // Starts tracing with the trace ID received from the peer.
                HiTraceWrapper traceWrapper = new HiTraceWrapper(Base64.decode(traceId, Base64.NO_WRAP));
                traceWrapper.startTrace();
            } else if (type == AppInfo.AppType.AUTH) {
                appInfo.setRequestId(object.getString("REQUEST_ID"));
                appInfo.setPeerPkgName(object.getString("PKG_NAME"));
            } else {
                appInfo.setSessionKey(Base64.decode(object.getString("SESSION_KEY"), Base64.NO_WRAP));
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.format(e, new StringBuilder("unpackHandshakeMsg: ")));
            return -1;
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, CommonHelpers.appendError(e, new StringBuilder("unpackHandshakeMsg: ")));
            return -1;
        }

        return 0;
    }

    /**
     * Reply to a handshake: echoes IDENTITY so the initiator can match it, plus this side's device
     * ID and priority. NORMAL and AUTH add package details; other types send nothing more.
     */
    public static byte[] packHandshakeAckMsg(AppInfo appInfo) {
        if (appInfo == null) {
            return new byte[0];
        }

        byte[] identity;

        AppInfo.AppType appType = appInfo.getAppType();
        if (appType == AppInfo.AppType.NOT_CARE) {
            LogUtil.e(TAG, "packHandshakeAckMsg: unsupported app type, " + appType);
            return new byte[0];
        }
        try {
            JSONObject object = new JSONObject();
            object.put("IDENTITY", appInfo.getIdentity());
            object.put("DEVICE_ID", appInfo.getMyDeviceId());
            object.put("HAS_PRIORITY", (USE_PRIORITY == 1));
            if (appType == AppInfo.AppType.NORMAL) {
                object.put("UID", appInfo.getMyUid());
                object.put("PID", appInfo.getMyPid());
                object.put("PKG_NAME", appInfo.getMyPkgName());
                object.put("IS_FOR_ST", appInfo.isForST());
            } else if (appType == AppInfo.AppType.AUTH) {
                object.put("PKG_NAME", appInfo.getMyPkgName());
            }
            identity = object.toString().getBytes("UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            LogUtil.e(TAG, CommonHelpers.appendError(e, new StringBuilder("packHandshakeAckMsg: ")));
            return new byte[0];
        }

        return identity;
    }

    /**
     * Relies on appInfo already holding the app type and identity used when this side sent the
     * handshake; the ack is rejected unless its IDENTITY equals that identity.
     */
    public static int unpackHandshakeAckMsg(byte[] data, AppInfo appInfo) {
        if (data == null || appInfo == null) {
            return -1;
        }

        String identity;
        AppInfo.AppType appType = appInfo.getAppType();
        if (appType == AppInfo.AppType.NOT_CARE) {
            LogUtil.e(TAG, "unpackHandshakeAckMsg: unsupported app type, " + appType);
            return -1;
        }
        try {
            JSONObject object = new JSONObject(new String(data, StandardCharsets.UTF_8));
            identity = object.getString("IDENTITY");
            if (!identity.equals(appInfo.getIdentity())) {
                LogUtil.e(TAG, "unpackHandshakeAckMsg: identity not match");
                return -1;
            }
            appInfo.setPeerDeviceId(object.getString("DEVICE_ID"));
            // Is priority than other connection
            if (object.optBoolean("HAS_PRIORITY", false) || (object.optInt("HAS_PRIORITY", 0) == 1)) {
                appInfo.setPriority(true);
            } else {
                appInfo.setPriority(false);
            }
            if (appType == AppInfo.AppType.NORMAL) {
                appInfo.setPeerUid(object.getInt("UID"));
                appInfo.setPeerPid(object.getInt("PID"));
                appInfo.setPeerPkgName(object.getString("PKG_NAME"));
                appInfo.setIsForST(object.optBoolean("IS_FOR_ST", false));
            } else if (appType == AppInfo.AppType.AUTH) {
                appInfo.setPeerPkgName(object.getString("PKG_NAME"));
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.format(e, new StringBuilder("unpackHandshakeAckMsg: ")));
            return -1;
        }

        return 0;
    }

    /**
     * Carries the identity together with the error code to report for it.
     */
    public static byte[] packIdentity(AppInfo appInfo) {
        if (appInfo == null) {
            return new byte[0];
        }

        byte[] identity;
        try {
            JSONObject object = new JSONObject();
            object.put("IDENTITY", appInfo.getIdentity());
            object.put("ERR_CODE", appInfo.getErrCode());
            identity = object.toString().getBytes("UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            LogUtil.e(TAG, CommonHelpers.appendError(e, new StringBuilder("packIdentity: ")));
            return new byte[0];
        }

        return identity;
    }

    /**
     * Accepts only a payload for the identity already in appInfo; a missing ERR_CODE is stored as
     * 0.
     */
    public static int unpackIdentity(byte[] data, AppInfo appInfo) {
        if (data == null || appInfo == null) {
            return -1;
        }

        String identity;
        try {
            JSONObject object = new JSONObject(new String(data, StandardCharsets.UTF_8));
            identity = object.getString("IDENTITY");
            if (!appInfo.getIdentity().equals(identity)) {
                LogUtil.e(TAG, "unpackIdentity: identity error");
                return -1;
            }
            appInfo.setErrCode(object.optInt("ERR_CODE"));
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.format(e, new StringBuilder("unpackIdentity: ")));
            return -1;
        }

        return 0;
    }

    /**
     * 解析消息<br>
     * 解析一个完成的消息，该数据已经从ut包中取出
     *
     * @param data        消息体
     * @param connection  解析函数，根据连接类型来对消息头部进行解析，解析的数据实际上是相同的，但是涉及到高H字节序和低L字节序的问题
     * @return 消息
     */
    public static ProxyMessage parseMessage(byte[] data, IConnection connection) {
        if (data == null) {
            LogUtil.e(TAG, "parseMessage: invalid parm");
            return null;
        }

        // At least one body byte must follow the header.
        if (data.length <= HEAD_LEN) {
            LogUtil.e(TAG, "parseMessage: invalid message length, " + data.length);
            return null;
        }

        if (connection == null) {
            LogUtil.e(TAG, "parseMessage connection is null");
            return null;
        }

        // Big-endian is the ByteBuffer default; the three connection types below switch to
        // little-endian, and packMessage applies the same rule.
        ByteBuffer buf = ByteBuffer.wrap(data, 0, data.length);
        // 这些连接类型使用小端字节序
        if (connection.getType() == 134217728
            || connection.getType() == 117440512
            || connection.getType() == 100663296) {
            buf.order(ByteOrder.LITTLE_ENDIAN);
        }

        // 版本和类型
        byte versionAndType = buf.get();
        // The mask removes the sign extension that >>> gives a byte. For example, 0x13 gives
        // version 1 and type 3 (RESET). A type of 7 or more is past the seven MsgType values and
        // is rejected.
        int version = (versionAndType >>> VERSION_SHIFT) & FOUR_BIT_MASK;
        int type = versionAndType & FOUR_BIT_MASK;
        if (version != VERSION || type < 0 || type >= MsgType.values().length) {
            LogUtil.e(TAG, TextBuilders.concatIntPair("parseMessage: unsupported message,"
                + " version: ", version, ", type: ", type));
            return null;
        }

        // message
        byte flags = buf.get();  // 标记(PRI, ENC) + USEBLE
        // getShort sign-extends, so 0xFFFF reads as -1 and is kept as the -1 sentinel. Any other
        // value is offset by 4294967296: 5 becomes 4294967301, and 0x8000 (-32768) becomes
        // 4294934528.
        long srcId = buf.getShort();
        if (srcId != -1) {
            srcId = srcId + 4294967296L;
        }
        long dstId = buf.getShort();
        if (dstId != -1) {
            dstId = dstId + 4294967296L;
        }
        // Bytes from offset 6 up to HEAD_LEN, where packMessage writes the client ID, are not read
        // here; the body is copied from offset HEAD_LEN.
        byte[] tmpData = new byte[data.length - HEAD_LEN];
        System.arraycopy(data, HEAD_LEN, tmpData, 0, data.length - HEAD_LEN);
        // No cipher yet; the body stays as received until decrypt is called.
        ProxyMessage message = new ProxyMessage(MsgType.values()[type], srcId, dstId, null, tmpData);
        if (!message.isValid())  {
            return null;
        }
        // Flags are applied only after validation; the server-side and BLE bits count only for an
        // encrypted HANDSHAKE.
        message.isEncrypted = (flags & ENCRYPTED) != 0;
        if (message.type == MsgType.HANDSHAKE && message.isEncrypted) {
            message.isFromAuthServer = (flags & AUTH_SERVER_SIDE) != 0;
            message.useBleCipher = (flags & USE_BLE_CIPHER) != 0;
        }

        return message;
    }

    /**
     * 解密消息
     */
    public int decrypt(IAuthConnection cipher) {
        // The cipher is stored before the null check, so a later packMessage encrypts with it; on
        // a failed decrypt, data keeps its old bytes.
        this.cipher = cipher;
        if (cipher == null) {
            LogUtil.e(TAG, "decrypt: invalid cipher");
            return -1;
        }

        if (data == null) {
            LogUtil.e(TAG, "decrypt: invalid data");
            return -1;
        }
        byte [] decryptedData = cipher.decrypt(data, 0, data.length);
        if (decryptedData == null) {
            LogUtil.e(TAG, "decrypt fail");
            return -1;
        }

        this.data = decryptedData;

        return 0;
    }

    public long getCompleteSeq() {
        return completeSeq;
    }

    public byte[] getData() {
        return data;
    }

    public long getDstId() {
        return dstId;
    }

    public MsgType getMsgType() {
        return type;
    }

    public int getSliceNum() {
        return sliceNum;
    }

    public long getSrcId() {
        return srcId;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public boolean isFromAuthServer() {
        // Also guarded by isEncrypted, so the bit means nothing on a plain frame.
        if (!isEncrypted) {
            return false;
        }
        return isFromAuthServer;
    }

    /**
     * 打包消息<br>
     *     消息头 + 消息体
     *
     * @return 打包生成的消息
     */
    public ByteBuffer packMessage(IConnection connection) {
        // Validation runs on the plaintext body before encryption; a failed encrypt returns null
        // rather than packing the plaintext.
        if (!isValid()) {
            return null;
        }
        if (connection == null) {
            return null;
        }

        int dataLen;
        byte[] encryptedData = null;
        if (cipher != null) {
            encryptedData = cipher.encrypt(data, 0, data.length);
            if (encryptedData == null) {
                LogUtil.e(TAG, "packMessage: encryt failed");
                return null;
            }
            dataLen = encryptedData.length;
        } else {
            dataLen = data.length;
        }
        // Sized for the header plus the encrypted body, whose length may differ from the
        // plaintext.
        ByteBuffer buf = ByteBuffer.allocate(HEAD_LEN + dataLen);

        // 这些连接类型使用小端字节序
        if (connection.getType() == 134217728
            || connection.getType() == 117440512
            || connection.getType() == 100663296) {
            buf.order(ByteOrder.LITTLE_ENDIAN);
        }

        // 版本和类型
        byte versionAndType = (byte) (((VERSION << VERSION_SHIFT) & FOUR_BIT_MASK << VERSION_SHIFT)
            | (type.ordinal() & FOUR_BIT_MASK));
        buf.put(versionAndType);
        // 标记(ENC, 服务端, BLE加密)
        byte flags = 0;
        // Mirrors parseMessage: ENCRYPTED is set whenever a cipher is attached, and the
        // server-side and cipher-type bits only on handshakes.
        if (cipher != null) {
            flags |= ENCRYPTED;
            if (type == MsgType.HANDSHAKE) {
                if (cipher.isServerSide()) {
                    flags |= AUTH_SERVER_SIDE;
                }
                if (cipher.getCipherType() == 3) {
                    flags |= USE_BLE_CIPHER;
                }
            }
        }
        buf.put(flags);
        // 消息
        buf.putShort((short) srcId);
        buf.putShort((short) dstId);
        // The client ID follows the two IDs at offset 6; the body below is copied to offset
        // HEAD_LEN however many bytes this writes.
        buf.put(SystemUtils.getClientId());
        // The body is copied straight into the backing array at HEAD_LEN, which does not move the
        // buffer's position.
        if (cipher != null) {
            System.arraycopy(encryptedData, 0, buf.array(), HEAD_LEN, dataLen);
        } else {
            System.arraycopy(data, 0, buf.array(), HEAD_LEN, dataLen);
        }

        return buf;
    }

    /**
     * Turns a received message, in place, into a RESET addressed back to its sender by swapping
     * source and destination; the same object is returned.
     */
    public ProxyMessage reverseToReset() {
        long tmpId = srcId;
        srcId = dstId;
        dstId = tmpId;
        type = MsgType.RESET;
        return this;
    }

    public void setCompleteSeq(long seq) {
        completeSeq = seq;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setSliceNum(int sliceNum) {
        this.sliceNum = sliceNum;
    }

    @Override
    public String toString() {
        // Used in validation logs; it reads data.length, so it needs a non-null body.
        return TextBuilders.appendIntString(
            new StringBuilder("Message:{type:").append(type).append(";src:").append(srcId).append(";dst:")
                .append(dstId).append(";dataLen:"),
            data.length, "}");
    }

    public boolean useBleCipher() {
        // Same guard as isFromAuthServer: the BLE bit is only meaningful on an encrypted frame.
        if (!isEncrypted) {
            return false;
        }
        return useBleCipher;
    }

    /**
     * Parse error code
     * @param data Data to be unpacked.
     * @param appInfo App information.
     * @return Returns unpacked errorCode on success, or -1 on failure.
     */
    public static int unpackErrCode(byte[] data, AppInfo appInfo) {
        // Reads the lowercase errcode key, unlike ERR_CODE in unpackIdentity. A missing key gives
        // 0; null input or unparsable JSON gives -1.
        if (data == null || appInfo == null) {
            return -1;
        }

        try {
            JSONObject jsonObject = new JSONObject(new String(data, StandardCharsets.UTF_8));
            int errorCode = jsonObject.optInt("errcode", 0);
            LogUtil.i(TAG, "unpackErrCode: " + errorCode);
            return errorCode;
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.format(e, new StringBuilder("unpackIdentity: ")));
        }
        return -1;
    }

    /**
     * The header type nibble is the ordinal, so reordering or inserting constants changes the
     * values on the wire; parseMessage rejects ordinals at or above the constant count.
     */
    public enum MsgType {
        // 普通消息 (消息体就是应用消息）
        NORMAL,
        // 握手消息 (消息体为JSON信息）
        HANDSHAKE,
        // 握手确认消息
        HANDSHAKE_ACK,
        // 复位消息
        RESET,
        // 心跳保活消息
        KEEPALIVE,
        // 心跳保活ACK消息
        KEEPALIVE_ACK,
        // DFX信息
        DFX_MESSAGE
    }
}
