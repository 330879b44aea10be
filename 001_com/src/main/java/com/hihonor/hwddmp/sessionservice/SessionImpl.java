/*
 * SessionImpl wraps one IChannel and two optional listeners, and acts as the session object handed
 * to applications. Outgoing calls check their payload size, then forward to the channel. Incoming
 * callbacks (received data, send results, close) go to the ST listener, the plain listener, or
 * both, depending on the method. Most channel-backed methods copy the channel field into a local
 * once. When no channel is set they log and return a sentinel (-1, null, "" or false). Commands
 * carry a 16-byte trace id: sendCommand appends it and onCommandReceived strips it off the end.
 */
package com.hihonor.hwddmp.sessionservice;

import android.text.TextUtils;

import com.hihonor.hwddmp.ddmpdfx.HiTraceWrapper;
import com.hihonor.hwddmp.servicebus.IChannel;
import com.hihonor.hwddmp.servicebus.IChannelExBle;
import com.hihonor.hwddmp.servicebus.MLCharacteristic;
import com.hihonor.hwddmp.servicebus.NstackxStubChannel;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.List;

import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

public class SessionImpl implements Session, SessionST {
    /**
     * Cap for sendAudio and for the characteristic-based sendMessage: 4194304 bytes, which is 4 *
     * 1024 * 1024 (4 MiB). The bytes and video caps below use the same value.
     */
    private static final int MAX_AUDIO_LENGTH = 4194304;

    private static final int MAX_BYTES_LENGTH = 4194304;

    /**
     * Applies to the caller's command before the 16-byte trace id is appended, so a maximal
     * command reaches the channel as 4112 bytes.
     */
    private static final int MAX_CMD_LENGTH = 4096;

    /**
     * Kept as a double because getMaxLengthBySessionName returns a double. sendMessage compares
     * the int array length against it after widening.
     */
    private static final double MAX_MESSAGE_LENGTH_FROM_ROUTER = 65024.0d;

    /**
     * Default sendMessage cap for every session whose own name is not the router name, including
     * when the name cannot be read.
     */
    private static final int MAX_MESSAGE_LENGTH = 4096;

    private static final int MAX_VIDEO_LENGTH = 4194304;

    private static final String TAG = "SessionImpl";

    /**
     * Null until setChannel and again after close. Most getters and senders return a sentinel
     * value instead of touching a null channel.
     */
    private IChannel channel = null;

    /**
     * Only stored and returned here; this class gives the value no meaning.
     */
    private int flags = 0;

    private String appName;

    /**
     * Reads and writes go through cacheLock, so a cache set on one thread is seen by getDataCache
     * on another.
     */
    private Session.IDataCache dataCache = null;

    private final Object cacheLock = new Object();

    /**
     * Receives close, the bus-version-1 data-available callback, the BLE characteristic callbacks,
     * and the fallback for bytes and messages when no ST listener is set.
     */
    private ISessionListener userListener = null;

    /**
     * Takes priority over userListener for bytes and messages. It is the only target for audio,
     * video, commands and the int-sequence send results.
     */
    private ISessionListenerST userListenerST;

    //计算 最大长度
    private double getMaxLengthBySessionName() {
        // Reads the session name from the channel, so a null channel gives a null name and falls
        // back to 4096. Example: a session named "RouterRemoteControl" may send 65024 bytes; any
        // other name is capped at 4096.
        String sessionName = getMySessionName();
        if (TextUtils.isEmpty(sessionName)) {
            LogUtil.e(TAG, "mySessionName is null");
            return MAX_MESSAGE_LENGTH;
        } else if (!sessionName.equals("RouterRemoteControl")) {
            return MAX_MESSAGE_LENGTH;
        }
        return MAX_MESSAGE_LENGTH_FROM_ROUTER;
    }

    /**
     * The ST listener, when present, is notified first, then the plain listener. The return value
     * reflects only the plain listener, so -1 is returned even if the ST listener was already
     * told.
     */
    private int onSessionClosed() {
        if (userListenerST != null) {
            LogUtil.i(TAG, TextBuilders.appendSession(this, new StringBuilder("onSessionClosed: ")));
            userListenerST.onSessionClosed(this);
        }
        if (this.userListener == null) {
            LogUtil.e(TAG, TextBuilders.appendSession(this, new StringBuilder("onSessionClosed: no listener")));
            return -1;
        }
        LogUtil.i(TAG, TextBuilders.appendSession(this, new StringBuilder("onSessionClosed: ")));
        this.userListener.onSessionClosed(this);
        return 0;
    }

    /**
     * silent suppresses the close callback when true, and notifyPeer is passed straight to the
     * channel's close. disable() runs first, and listeners are notified only when not silent and
     * disable() returned 0, so a channel that fails to disable closes without a callback.
     */
    protected void close(boolean silent, boolean notifyPeer) {
        LogUtil.i(TAG, TextBuilders.appendSession(this, new StringBuilder("close silent=").append(silent)));
        // Working on a local copy means the teardown below acts on one channel even though the
        // field is cleared at the end.
        IChannel iChannel = this.channel;
        if (iChannel != null) {
            int enable = iChannel.disable();
            if (!silent && enable == 0) {
                onSessionClosed();
            }
            // The channel is closed whether or not disable succeeded; only the callback depends on
            // that result.
            iChannel.close(notifyPeer);
        }
        // Clearing the channel and both listeners means later calls return their null-channel
        // sentinels, and late callbacks report no listener instead of reaching the old user.
        this.channel = null;
        this.userListener = null;
        this.userListenerST = null;
    }

    @Override
    public byte[] decrypt(byte[] data, int offset, int len) {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "decrypt: channel is null");
            return null;
        }
        // The trailing -1 is passed unchanged, exactly as in encrypt below.
        return iChannel.decrypt(data, offset, len, -1);
    }

    /**
     * Counterpart of the disable call in close. It returns -1 without a channel, otherwise
     * whatever status the channel reports.
     */
    protected int enable() {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "enable: channel is null");
            return -1;
        }
        return iChannel.enable();
    }

    @Override
    public byte[] encrypt(byte[] data, int offset, int len) {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "encrypt: channel is null");
            return null;
        }
        return iChannel.encrypt(data, offset, len, -1);
    }

    public String getAppName() {
        return this.appName;
    }

    @Override
    public int getBusVersion() {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "getBusVersion: channel is null");
            return -1;
        }
        return iChannel.getBusVersion();
    }

    public IChannel getChannel() {
        return this.channel;
    }

    @Override
    public long getChannelId() {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "getChannelId: channel is null");
            return -1L;
        }
        return iChannel.getChannelId();
    }

    /**
     * Unlike most getters, this returns 0 rather than -1 when there is no channel.
     */
    public int getChannelType() {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "getChannelType: channel is null");
            return 0;
        }
        return iChannel.getChannelType();
    }

    @Override
    public IDataCache getDataCache() {
        // Synchronized with setDataCache on the same lock, so the returned reference is the latest
        // one set.
        synchronized (this.cacheLock) {
            return this.dataCache;
        }
    }

    @Override
    public int getEncryptOverhead() {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "getEncryptOverhead: channel is null");
            return -1;
        }
        return iChannel.getEncryptOverhead();
    }

    @Override
    public int getFlags() {
        return this.flags;
    }

    @Override
    public String getGroupId() {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "getGroupId: channel is null");
            return null;
        }
        return iChannel.getGroupId();
    }

    @Override
    public String getMyIp() {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "getMyIP: channel is null");
            return "";
        }
        return iChannel.getMyIp();
    }

    @Override
    public String getMySessionName() {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "getMySessionName: channel is null");
            return null;
        }
        return iChannel.getMyBusName();
    }

    @Override
    public String getPeerCert() {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "getPeerCert: channel is null");
            return null;
        }
        return iChannel.getPeerCert();
    }

    @Override
    public String getPeerDeviceId() {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "getPeerDeviceId: channel is null");
            return null;
        }
        return iChannel.getPeerDeviceId();
    }

    @Override
    public String getPeerIp() {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "getPeerIP: channel is null");
            return "";
        }
        return iChannel.getPeerIp();
    }

    @Override
    public int getPeerPid() {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "getPeerPid: channel is null");
            return -1;
        }
        return iChannel.getPeerPid();
    }

    @Override
    public String getPeerSessionName() {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "getPeerSessionName: channel is null");
            return null;
        }
        return iChannel.getPeerBusName();
    }

    @Override
    public int getPeerUid() {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "getPeerUid: channel is null");
            return -1;
        }
        return iChannel.getPeerUid();
    }

    @Override
    public String getQoEInfo() {
        IChannel byteChannel = this.channel;
        // instanceof is false for null, so a missing channel also ends up here and returns the
        // empty string.
        if (!(byteChannel instanceof NstackxStubChannel)) {
            LogUtil.e(TAG, "not a NstackxStubChannel obj return empty");
            return "";
        }
        return ((NstackxStubChannel)byteChannel).getQoEInfo();
    }

    @Override
    public int getRouteType() {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "getRouteType: channel is null");
            return -1;
        }
        return iChannel.getRouteType();
    }

    @Override
    public boolean isAlive() {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "isAlive: channel is null");
            return false;
        }
        return iChannel.isAlive();
    }

    /**
     * Silent variant: no log line when the channel is missing, just false.
     */
    public boolean isForST() {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            return false;
        }
        return iChannel.isForST();
    }

    @Override
    public boolean isReusedConnection() {
        // Constant true; it does not consult the channel.
        return true;
    }

    @Override
    public boolean isServerSide() {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "isServerSide: channel is null");
            return false;
        }
        return iChannel.isServerSide();
    }

    /**
     * Audio is delivered only to the ST listener. With only a plain listener set, the data is
     * dropped and -1 returned.
     */
    public int onAudioReceived(byte[] data) {
        if (data != null && data.length != 0) {
            if (this.userListenerST == null) {
                LogUtil.e(TAG, TextBuilders.appendSession(this, new StringBuilder("onAudioReceived: no listener")));
                return -1;
            }
            LogUtil.d(TAG, "onAudioReceived: length=" + data.length + toString());
            this.userListenerST.onAudioReceived(this, data);
            return 0;
        } else {
            LogUtil.e(TAG, "onAudioReceived: empty data");
            return -1;
        }
    }

    /**
     * When both listeners are set, only the ST listener receives the bytes. The plain listener is
     * used only if no ST listener exists.
     */
    public int onBytesReceived(byte[] data) {
        if (data == null || data.length == 0) {
            LogUtil.e(TAG, "onBytesReceived: empty data");
            return -1;
        }
        if (this.userListenerST != null) {
            LogUtil.d(TAG, "onBytesReceived: length=" + data.length + toString());
            this.userListenerST.onBytesReceived(this, data);
            return 0;
        }
        ISessionListener iSessionListener = this.userListener;
        if (iSessionListener != null) {
            LogUtil.d(TAG, "onBytesReceived: length=" + data.length + toString());
            iSessionListener.onBytesReceived(this, data);
            return 0;
        }
        LogUtil.e(TAG, TextBuilders.appendSession(this, new StringBuilder("onBytesReceived: no listener")));
        return -1;
    }

    /**
     * The listener is checked before the length, so a missing listener gives -1 even for malformed
     * data.
     */
    public int onCommandReceived(byte[] data) {
        if (data != null && data.length != 0) {
            if (this.userListenerST == null) {
                LogUtil.d(TAG, TextBuilders.appendSession(this, new StringBuilder("onCommandReceived: no listener")));
                return -1;
            }
            LogUtil.d(TAG, "onCommandReceived: length=" + data.length + toString());
            // Anything shorter than 16 bytes cannot hold the trailing trace id. Exactly 16 bytes
            // yields an empty command that is still delivered.
            if (data.length < 16) {
                LogUtil.e(TAG, "onCommandReceived: invalid data length");
                return -1;
            }
            // Example: a 20-byte frame gives traceId from bytes 16..19 and a 4-byte command from
            // bytes 0..3, matching the layout sendCommand builds.
            byte[] traceId = new byte[16];
            byte[] command = new byte[data.length - 16];
            System.arraycopy(data, data.length - 16, traceId, 0, 16);
            System.arraycopy(data, 0, command, 0, data.length - 16);
            // The trace is started from the sender's id before the listener runs, so the
            // listener's work belongs to the same trace.
            HiTraceWrapper hiTraceWrapper = new HiTraceWrapper(traceId);
            hiTraceWrapper.startTrace();
            hiTraceWrapper.tracelog(3, "onCommandReceived: length=%d", command.length);
            hiTraceWrapper.tracelog(2, "onCommandReceived: send length=%d", command.length);
            this.userListenerST.onCommandReceived(this, command);
            return 0;
        } else {
            LogUtil.d(TAG, "onCommandReceived: empty data");
            return -1;
        }
    }

    /**
     * For bus version 1, the int is handed to the plain listener, and a false return from it maps
     * to -1. For any other version it is a status that must be 0, after which the channel itself
     * reads data for this session.
     */
    public int onDataAvailable(int i) {
        // getBusVersion returns -1 with no channel, so a null channel takes the non-version-1
        // path. With status 0 it reaches the null-channel log.
        if (getBusVersion() == 1) {
            if (this.userListener == null) {
                LogUtil.e(TAG, TextBuilders.appendSession(this, new StringBuilder("onDataAvailable: no listener")));
                return -1;
            }
            if (!this.userListener.onDataAvailable(this, i)) {
                LogUtil.e(TAG, TextBuilders.appendSession(this, new StringBuilder("onDataAvailable: failed")));
                return -1;
            }
            return 0;
        } else if (i != 0) {
            LogUtil.e(TAG, TextBuilders.appendSession(this, new StringBuilder("onDataAvailable: status=").append(i)));
            return -1;
        } else {
            IChannel iChannel = this.channel;
            if (iChannel == null) {
                LogUtil.e(TAG, TextBuilders.appendSession(this, new StringBuilder("onDataAvailable: channel is null")));
                return -1;
            }
            return iChannel.onDataAvailable(this);
        }
    }

    /**
     * Same priority as onBytesReceived: the ST listener if set, otherwise the plain listener,
     * otherwise -1.
     */
    public int onMessageReceived(byte[] data) {
        if (data == null || data.length == 0) {
            LogUtil.e(TAG, "onMessageReceived: empty data");
            return -1;
        }
        if (this.userListenerST != null) {
            LogUtil.d(TAG, "onMessageReceived: length=" + data.length + toString());
            this.userListenerST.onMessageReceived(this, data);
            return 0;
        }
        ISessionListener iSessionListener = this.userListener;
        if (iSessionListener != null) {
            LogUtil.d(TAG, "onMessageReceived: length=" + data.length + toString());
            iSessionListener.onMessageReceived(this, data);
            return 0;
        }
        LogUtil.e(TAG, TextBuilders.appendSession(this, new StringBuilder("onMessageReceived: no listener")));
        return -1;
    }

    public int onSendAudioResult(int seq, int errorCode) {
        if (this.userListenerST == null) {
            LogUtil.e(TAG, TextBuilders.appendSession(this, new StringBuilder("onSendCommandResult: no listener ")));
            return -1;
        }
        LogUtil.d(TAG, TextBuilders.appendSession(this, new StringBuilder("onSendCommandResult: audioId=").append(seq).append(" errorCode=").append(errorCode)));
        this.userListenerST.onSendCommandResult(this, seq, errorCode);
        return 0;
    }

    public int onSendBytesResult(int seq, int errorCode) {
        if (this.userListenerST == null) {
            LogUtil.e(TAG, TextBuilders.appendSession(this, new StringBuilder("onSendBytesResult: no listener ")));
            return -1;
        }
        LogUtil.d(TAG, TextBuilders.appendSession(this, new StringBuilder("onSendBytesResult: bytesId=").append(seq).append(" errorCode=").append(errorCode)));
        this.userListenerST.onSendBytesResult(this, seq, errorCode);
        return 0;
    }

    public int onSendCommandResult(int seq, int errorCode) {
        if (this.userListenerST == null) {
            LogUtil.e(TAG, TextBuilders.appendSession(this, new StringBuilder("onSendCommandResult: no listener ")));
            return -1;
        }
        LogUtil.d(TAG, TextBuilders.appendSession(this, new StringBuilder("onSendCommandResult: cmdId=").append(seq).append(" errorCode=").append(errorCode)));
        this.userListenerST.onSendCommandResult(this, seq, errorCode);
        return 0;
    }

    /**
     * Uses the plain listener with a long sequence number, whereas onSendMessageResult below uses
     * the ST listener with an int.
     */
    public void onSendMessageLinkResult(long seq, int errCode) {
        if (this.userListener == null) {
            LogUtil.e(TAG, TextBuilders.appendSession(this, new StringBuilder("onSendMessageLinkResult: no listener")));
            return;
        }
        // The logged msgId is the channel id, not the sequence number.
        LogUtil.d(TAG, "onSendMessageLinkResult: msgId=" + getChannelId() + ",seq:" + seq + ",errorCode=" + errCode);
        try {
            this.userListener.onSendMessageResult(this, seq, errCode);
        } catch (AbstractMethodError e) {
            String sessionName = getMySessionName();
            if (sessionName == null) {
                // Guards the concatenation below against a null session name when the channel is
                // gone.
                sessionName = "";
            }
            LogUtil.e(TAG, ExceptionFormatter.concat(sessionName, ":warning, must update link aar version to avoid this err:") + e.getMessage());
        }
    }

    public int onSendMessageResult(int seq, int errorCode) {
        if (this.userListenerST == null) {
            LogUtil.e(TAG, TextBuilders.appendSession(this, new StringBuilder("onSendMessageResult: no listener ")));
            return -1;
        }
        LogUtil.d(TAG, TextBuilders.appendSession(this, new StringBuilder("onSendMessageResult: msgId=").append(seq).append(" errorCode=").append(errorCode)));
        this.userListenerST.onSendMessageResult(this, seq, errorCode);
        return 0;
    }

    public int onSendVideoResult(int seq, int errorCode) {
        if (this.userListenerST == null) {
            LogUtil.e(TAG, TextBuilders.appendSession(this, new StringBuilder("onSendVideoResult: no listener ")));
            return -1;
        }
        LogUtil.d(TAG, TextBuilders.appendSession(this, new StringBuilder("onSendVideoResult: videoId=").append(seq).append(" errorCode=").append(errorCode)));
        this.userListenerST.onSendVideoResult(this, seq, errorCode);
        return 0;
    }

    public int onVideoReceived(byte[] data) {
        if (data == null || data.length == 0) {
            LogUtil.e(TAG, "onVideoReceived: empty data");
            return -1;
        }
        if (this.userListenerST == null) {
            LogUtil.e(TAG, TextBuilders.appendSession(this, new StringBuilder("onVideoReceived: no listener")));
            return -1;
        }
        LogUtil.d(TAG, "onVideoReceived: length=" + data.length + toString());
        this.userListenerST.onVideoReceived(this, data);
        return 0;
    }

    /**
     * Passes straight through to the channel; the -1 sentinel for a missing channel collides with
     * any -1 the channel itself returns.
     */
    @Override
    public int recv(byte[] data, int offset, int length) {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "recv: channel is null");
            return -1;
        }
        return iChannel.recv(data, offset, length);
    }

    @Override
    public int send(byte[] data, int offset, int length) {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "send: channel is null");
            return -1;
        }
        // The trailing 2 is passed to the channel unchanged.
        return iChannel.send(data, offset, length, 2);
    }

    @Override
    public int sendAudio(byte[] data) {
        // One combined check: null, empty, or longer than 4194304 bytes. A 4194305-byte buffer is
        // rejected before the channel is consulted.
        if (data == null || data.length == 0 || data.length > MAX_AUDIO_LENGTH) {
            LogUtil.e(TAG, "sendAudio: invalid param");
            return -1;
        }
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "sendAudio: channel is null");
            return -1;
        }
        return iChannel.sendAudio(data);
    }

    @Override
    public int sendBytes(byte[] data) {
        // Three separate checks give distinct log lines for null, empty and oversized data; the
        // return value is -1 in each case.
        if (data == null) {
            LogUtil.e(TAG, "sendBytes: data is null, invalid param");
            return -1;
        }
        if (data.length == 0) {
            LogUtil.e(TAG, "sendBytes: data length is 0, invalid param");
            return -1;
        }
        if (data.length > MAX_BYTES_LENGTH) {
            LogUtil.e(TAG, "sendBytes: data length exceeds limit, invalid param:" + data.length);
            return -1;
        }
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "sendBytes: channel is null");
            return -1;
        }
        return iChannel.sendBytes(data);
    }

    @Override
    public int sendBytesEncrypt(byte[] data, boolean needEncrypt) {
        if (data == null) {
            LogUtil.e(TAG, "sendBytes: data is null, invalid param");
            return -1;
        }
        if (data.length == 0) {
            LogUtil.e(TAG, "sendBytes: data length is 0, invalid param");
            return -1;
        }
        if (data.length > MAX_BYTES_LENGTH) {
            LogUtil.e(TAG, "sendBytes: data length exceeds limit, invalid param:" + data.length);
            return -1;
        }
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "sendBytes: channel is null");
            return -1;
        }
        return iChannel.sendBytesEncrypt(data, needEncrypt);
    }

    @Override
    public int sendCommand(byte[] data) {
        if (data == null) {
            LogUtil.e(TAG, "sendCommand: data is null, invalid param");
            return -1;
        }
        if (data.length == 0) {
            LogUtil.e(TAG, "sendCommand: data length is 0, invalid param");
            return -1;
        }
        // The limit is checked against the caller's data, not the 16-byte-longer buffer that is
        // actually sent.
        if (data.length > MAX_CMD_LENGTH) {
            LogUtil.e(TAG, "sendCommand: data length exceeds limit, invalid param:" + data.length);
            return -1;
        }
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "sendCommand: channel is null");
            return -1;
        }
        // A new wrapper creates a fresh trace id for every command sent.
        HiTraceWrapper hiTraceWrapper = new HiTraceWrapper();
        // Example: a 10-byte command becomes a 26-byte buffer, with the command in bytes 0..9 and
        // the trace id in bytes 10..25. The receiver's onCommandReceived splits it the same way.
        byte[] dataWithTraceId = new byte[data.length + 16];
        System.arraycopy(data, 0, dataWithTraceId, 0, data.length);
        System.arraycopy(hiTraceWrapper.getTraceid(), 0, dataWithTraceId, data.length, hiTraceWrapper.getTraceid().length);
        hiTraceWrapper.tracelog(0, "sendCommand dataLen:%d", data.length);
        return iChannel.sendCommand(dataWithTraceId);
    }

    @Override
    public int sendFile(List<String> paths, List<String> baseDirs) {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "sendFile: channel is null");
            return -1;
        }
        return iChannel.sendFile(paths, baseDirs);
    }

    @Override
    public int sendMessage(byte[] data, boolean needEncrypt) {
        if (data == null) {
            LogUtil.e(TAG, "sendMessageBoolean: data is null, invalid param");
            return -1;
        }
        if (data.length == 0) {
            LogUtil.e(TAG, "sendMessageBoolean: data length is 0, invalid param");
            return -1;
        }
        // The limit is computed before the channel null check; a null channel still gets the 4096
        // limit, then fails below. Example: a 5000-byte message passes only on the router session,
        // whose cap is 65024.
        if (data.length > getMaxLengthBySessionName()) {
            LogUtil.e(TAG, "sendMessageBoolean: data length exceeds limit, invalid param:" + data.length);
            return -1;
        }
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "sendMessage: channel is null");
            return -1;
        }
        return iChannel.sendMessage(data, needEncrypt);
    }

    @Override
    public int sendVideo(byte[] data) {
        if (data == null || data.length == 0 || data.length > MAX_VIDEO_LENGTH) {
            LogUtil.e(TAG, "sendVideo: invalid param");
            return -1;
        }
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "sendVideo: channel is null");
            return -1;
        }
        return iChannel.sendVideo(data);
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Only replaces the reference. An earlier channel, if any, is neither disabled nor closed
     * here.
     */
    public void setChannel(IChannel iChannel) {
        LogUtil.i(TAG, "set channel");
        this.channel = iChannel;
    }

    @Override
    public void setDataCache(IDataCache iDataCache) {
        synchronized (this.cacheLock) {
            this.dataCache = iDataCache;
        }
    }

    @Override
    public boolean setFileReceiveListener(IFileReceiveListener listener, String dstPath) {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "setFileReceiveListener: channel is null");
            return false;
        }
        return iChannel.setFileReceiveListener(listener, dstPath);
    }

    @Override
    public boolean setFileSendListener(IFileSendListener iFileSendListener) {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "setFileSendListener: channel is null");
            return false;
        }
        return iChannel.setFileSendListener(iFileSendListener);
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Setting both listeners is allowed. See the per-callback rules above for which one is used.
     */
    public void setListener(ISessionListener iSessionListener) {
        this.userListener = iSessionListener;
    }

    public void setListenerST(ISessionListenerST iSessionListenerST) {
        this.userListenerST = iSessionListenerST;
    }

    @Override
    public int setSession(SessionOption sessionOption) {
        return 0;
    }

    @Override
    public int setWifiLowLatencyMode(boolean turnOn) {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "setWifiLowLatencyMode: channel is null");
            return -1;
        }
        return iChannel.setWifiLowLatencyMode(turnOn);
    }

    @Override
    public String toString() {
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            return "[Session]null";
        }
        return iChannel.toString();
    }


    @Override
    @Deprecated
    public int sendBytes(MLCharacteristic characteristic, byte[] data) {
        IChannelExBle iChannelExBle;
        LogUtil.i(TAG, "magiclink ble send bytes");
        if (data == null) {
            LogUtil.e(TAG, "sendBytes: data is null, invalid param");
            return -1;
        }
        if (data.length == 0) {
            LogUtil.e(TAG, "sendBytes: data length is 0, invalid param");
            return -1;
        } else if (data.length > MAX_BYTES_LENGTH) {
            LogUtil.e(TAG, "sendBytes: data length exceeds limit, invalid param:" + data.length);
            return -1;
        } else {
            IChannel iChannel = this.channel;
            if (iChannel == null) {
                LogUtil.e(TAG, "sendBytes: channel null");
                return -1;
            }
            // The class check is equivalent to an instanceof test on the local channel; the cast
            // below uses that same local.
            if (!IChannelExBle.class.isAssignableFrom(iChannel.getClass())) {
                LogUtil.e(TAG, "not support");
                return -1;
            } else if (this.channel == null) {
                LogUtil.e(TAG, "sendBytes: channel is null");
                return -1;
            } else {
                iChannelExBle = (IChannelExBle) iChannel;
                return iChannelExBle.sendBytes(characteristic, data);
            }
        }
    }

    @Override
    public int sendMessage(byte[] data) {
        // Defaults to encryption on, then follows the size rules of sendMessage(byte[], boolean).
        return sendMessage(data, true);
    }

    @Override
    public int sendMessage(MLCharacteristic characteristic, byte[] data) {
        IChannelExBle iChannelExBle;
        LogUtil.i(TAG, "magiclink ble send message");
        // A rejection needs all four conditions at once. A null characteristic, or a type of 0 or
        // 3, lets the data through to the channel without size checks.
        if (characteristic != null && (data == null || data.length == 0 || data.length > 4194304) && characteristic.getType() != 0 && characteristic.getType() != 3) {
            LogUtil.e(TAG, "sendMessageExMLC: invalid param");
            return -1;
        }
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, "sendMessageExMLC: channel null");
            return -1;
        }
        if (!IChannelExBle.class.isAssignableFrom(iChannel.getClass())) {
            LogUtil.e(TAG, "not support");
            return -1;
        } else if (this.channel == null) {
            LogUtil.e(TAG, "sendMessageExMLC: channel is null");
            return -1;
        } else {
            iChannelExBle = (IChannelExBle) iChannel;
            // Sent through the same BLE sendBytes call as the deprecated sendBytes overload above.
            return iChannelExBle.sendBytes(characteristic, data);
        }
    }

    /**
     * Only the plain listener is used here; an ST listener is ignored for BLE data.
     */
    public int onBytesReceived(MLCharacteristic characteristic, byte[] data) {
        ISessionListenerExBle iSessionListenerExBle;
        if (data == null || data.length == 0) {
            LogUtil.e(TAG, "onBytesReceivedExBle: empty data");
            return -1;
        }
        if (this.userListener == null) {
            LogUtil.e(TAG, TextBuilders.appendSession(this, new StringBuilder("onBytesReceivedExBle: no listener")));
            return -1;
        } else if (characteristic == null || characteristic.getSUUID() == null) {
            this.userListener.onMessageReceived(this, data);
            LogUtil.d(TAG, "onBytesReceivedExBle: TLV length=" + data.length + toString());
            return 0;
        } else if (!ISessionListenerExBle.class.isAssignableFrom(this.userListener.getClass())) {
            LogUtil.e(TAG, "onBytesReceivedExBle: listener not ListenerExBle");
            return -1;
        } else {
            iSessionListenerExBle = (ISessionListenerExBle) this.userListener;
            LogUtil.d(TAG, "onBytesReceivedExBle: Transparent length=" + data.length + toString());
            iSessionListenerExBle.onMessageReceived(this, characteristic, data);
            return 0;
        }
    }

    /**
     * Unlike the int overload, there is no bus-version branch. Non-empty data is always pushed to
     * the channel together with this session.
     */
    public int onDataAvailable(byte[] data) {
        if (data == null || data.length == 0) {
            LogUtil.e(TAG, "onDataAvailable: empty data");
            return -1;
        }
        IChannel iChannel = this.channel;
        if (iChannel == null) {
            LogUtil.e(TAG, TextBuilders.appendSession(this, new StringBuilder("onDataAvailable: channel is null")));
            return -1;
        }
        return iChannel.onDataAvailable(this, data);
    }
}
