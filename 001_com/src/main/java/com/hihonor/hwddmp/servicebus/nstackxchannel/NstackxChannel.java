/*
 * Wraps one session of the NstackxSessionNative layer, built from an AppInfo that supplies channel
 * IDs, addresses, ports and the session key. appInfoToNstackParam maps the local and peer
 * endpoints onto server and client slots according to isServer. openChannel and connectServer both
 * pass that parameter set to native code. openChannel stores the native session ID that
 * closeChannel, connectServer, sendMessage and getQoEInfo then use, so it must run first; before
 * that, sessionId is 0.
 */
package com.hihonor.hwddmp.servicebus.nstackxchannel;

import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.ddmpdfx.HiTraceWrapper;
import com.hihonor.hwddmp.nstackxsdk.NstackxParamInfo;
import com.hihonor.hwddmp.nstackxsdk.NstackxSessionNative;
import com.hihonor.hwddmp.servicebus.StubMessage;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.UnsupportedEncodingException;

import unnamed.TextBuilders;

public class NstackxChannel {
    private static final String TAG = "NstackxChannel";

    private int stateType;

    /**
     * Native session handle set by openChannel; every native call in this class passes it.
     */
    private int sessionId;

    /**
     * Descriptors are copied into the native parameters, so setTcpFd and setUdpFd must run before
     * openChannel to take effect.
     */
    private int udpFd;

    private int tcpFd;

    /**
     * Local channel ID, read from AppInfo at construction and never reassigned.
     */
    private long id;

    private boolean isServer;

    private int connType;

    private String deviceId;

    /**
     * Peer channel ID, initially from AppInfo and replaceable through setPeerId.
     */
    private long peerId;

    private ConnectionInfo connInfo;

    private IAuthConnection authConn;

    private AppInfo appInfo;

    /**
     * Created lazily by getTraceId when none was supplied through setTraceId.
     */
    private HiTraceWrapper traceId;

    /**
     * appInfo must be non-null, since its channel IDs are read here.
     */
    public NstackxChannel(AppInfo appInfo, ConnectionInfo connInfo, boolean isServer) {
        this.id = appInfo.getMyChannelId();
        this.peerId = appInfo.getPeerChannelId();
        this.appInfo = appInfo;
        this.connInfo = connInfo;
        this.isServer = isServer;
    }

    /**
     * On the server side, the local address and ports fill the server fields and the peer's fill
     * the client fields; the client side swaps them. A NullPointerException while copying is only
     * logged, and the partly filled parameters are still returned with the remaining fields at
     * their defaults.
     */
    private NstackxParamInfo appInfoToNstackParam() {
        NstackxParamInfo info = new NstackxParamInfo();
        LogUtil.i(TAG,
                new String[] {"channelId= " + id + " appInfo: ConnType=" + this.appInfo.getNstackxConnType()});
        info.ifType = appInfo.getNstackxConnType();
        try {
            info.tcpFd = this.getTcpFd();
            info.udpFd = this.getUdpFd();
            if (isServer) {
                info.serverIp = appInfo.getMyIp();
                info.serverTcpPort = appInfo.getMyTcpPort();
                info.serverUdpPort = appInfo.getMyUdpPort();
                info.clientIp = appInfo.getPeerIp();
                info.clientTcpPort = appInfo.getPeerTcpPort();
                info.clientUdpPort = appInfo.getPeerUdpPort();
            } else {
                info.clientIp = appInfo.getMyIp();
                info.clientTcpPort = appInfo.getMyTcpPort();
                info.clientUdpPort = appInfo.getMyUdpPort();
                info.serverIp = appInfo.getPeerIp();
                info.serverTcpPort = appInfo.getPeerTcpPort();
                info.serverUdpPort = appInfo.getPeerUdpPort();
            }
            info.sessionKey = appInfo.getSessionKey();
            info.peerSessionId = appInfo.getPeerNstackxSessionId();
            LogUtil.d(TAG, "appInfo param peerNstackxSessionId: " + appInfo.getPeerNstackxSessionId());
        } catch (NullPointerException e) {
            LogUtil.i(TAG, new String[] {"appInfo param is null err=" + e.getMessage()});
        }
        return info;
    }

    public int closeChannel() {
        return NstackxSessionNative.closeSession(this.sessionId);
    }

    /**
     * Rebuilds the parameters so they reflect the current AppInfo and descriptors, and returns the
     * native result unchanged.
     */
    public int connectServer() {
        NstackxParamInfo param = appInfoToNstackParam();

        int ret = NstackxSessionNative.clientConnectServer(this.sessionId, param);
        LogUtil.i(TAG, new String[] {"connectServer: channlId=" + this.id + " sessionId=" + this.sessionId});
        return ret;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public IAuthConnection getAuthConn() {
        return authConn;
    }

    public ConnectionInfo getConnInfo() {
        return connInfo;
    }

    public int getConnType() {
        return connType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getId() {
        return id;
    }

    public long getPeerId() {
        return peerId;
    }

    /**
     * Returns the native QoE bytes decoded as UTF-8, or an empty string when native returns null
     * or decoding fails.
     */
    public String getQoEInfo() {
        byte[] info = NstackxSessionNative.getQoeInfo(this.sessionId);
        String qoeInfo = "";
        if (info != null) {
            try {
                qoeInfo = new String(info, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtil.e(TAG, "getQoEInfo UnsupportedEncodingException");
            }
        }
        LogUtil.i(TAG,
                new String[] {
                        "channelId= " + this.id + " sessionId=" + this.sessionId + " qoeInfo=" + qoeInfo });
        return qoeInfo;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getStateType() {
        return stateType;
    }

    public int getTcpFd() {
        return tcpFd;
    }

    /**
     * Each call restarts the trace on the same wrapper, creating it on first use.
     */
    public HiTraceWrapper getTraceId() {
        if (traceId == null) {
            traceId = new HiTraceWrapper();
        }
        traceId.startTrace();
        return traceId;
    }

    public int getUdpFd() {
        return udpFd;
    }

    public boolean isServer() {
        return isServer;
    }

    /**
     * Opens a server or client native session and keeps the returned ID. The local ports held in
     * param after the native call are then copied back into appInfo, so appInfo records their
     * values as they stand once the open returns.
     */
    public int openChannel() {
        NstackxParamInfo param = appInfoToNstackParam();

        if (isServer) {
            this.sessionId = NstackxSessionNative.serverSessionOpen(param);
            appInfo.setMyTcpPort(param.serverTcpPort);
            appInfo.setMyUdpPort(param.serverUdpPort);
        } else {
            this.sessionId = NstackxSessionNative.clientSessionOpen(param);
            appInfo.setMyTcpPort(param.clientTcpPort);
            appInfo.setMyUdpPort(param.clientUdpPort);
        }
        LogUtil.i(TAG, new String[] {"openChannel: channlId=" + this.id + " sessionId=" + this.sessionId});
        return sessionId;
    }

    /**
     * Only whole buffers are sent: offset must be 0 and length must equal the array length,
     * because the native call takes just the array. Invalid messages return -1; a negative native
     * result is logged and returned as is.
     */
    public int sendMessage(StubMessage message) {
        byte[] sendBuf = message.getBuf();
        int offset = message.getOffset();
        int len = message.getLength();
        if (sendBuf == null || offset != 0 || len != sendBuf.length) {
            LogUtil.e(TAG, "sendMessage: invalid message");
            return -1;
        }
        int msgId = NstackxSessionNative.sendMesg(this.sessionId, sendBuf);
        if (msgId < 0) {
            LogUtil.e(TAG, TextBuilders.concatInt("sendMessage: native send failed ret=", msgId));
        }

        LogUtil.i(TAG, new String[] {TextBuilders.concatInt("sendMessage: msgId=", msgId)});
        return msgId;
    }

    public void setAuthConn(IAuthConnection authConn) {
        this.authConn = authConn;
    }

    public void setConnInfo(ConnectionInfo connInfo) {
        this.connInfo = connInfo;
    }

    public void setConnType(int connType) {
        this.connType = connType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPeerId(long peerId) {
        this.peerId = peerId;
    }

    public void setStateType(int stateType) {
        this.stateType = stateType;
    }

    public void setTcpFd(int tcpFd) {
        this.tcpFd = tcpFd;
    }

    public void setTraceId(HiTraceWrapper traceId) {
        this.traceId = traceId;
    }

    public void setUdpFd(int udpFd) {
        this.udpFd = udpFd;
    }

    /**
     * The peer device ID is passed through CommonUtils.toSecureStringDeviceID before it is added
     * to the text.
     */
    @Override
    public String toString() {
        return "[NstackxChannel]id=" + getId() + " peerId=" + getPeerId() + " serverSide=" + isServer()
                + " sessionType="
                + this.appInfo.getSessionType() + " myBusName=" + this.appInfo.getMyBusName()
                + " busVersion=" + this.appInfo.getMyApiVersion() + " groupId=" + this.appInfo.getGroupId()
                + " routeType="
                + this.appInfo.getRouteType() + " peerDeviceId="
                + CommonUtils.toSecureStringDeviceID(this.appInfo.getPeerDeviceId());
    }
}
