/*
 * Opens WLAN data sessions to a peer by creating a native socket descriptor and wrapping it in a
 * SessionConn tied to the peer's online WLAN auth connection. openConn does the setup shared by
 * both entry points. openDirectChannel registers the connection, uses its descriptor as the
 * channel id and schedules a five-second check that closes it if authentication has not started.
 * openSession registers it, sends an open-channel request over it and, on an accepted reply,
 * stores a duplicated descriptor in the AppInfo before closing the SessionConn.
 */
package com.hihonor.hwddmp.authmanager;

import android.text.TextUtils;
import android.util.Log;

import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.authmanager.message.MsgOpenChannel;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.ddmpdfx.HiLogUtil;
import com.hihonor.hwddmp.ddmpdfx.HiTraceWrapper;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.report.TransEventWrapper;
import com.hihonor.hwddmp.servicebus.DataBusSessionNative;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import unnamed.ExceptionFormatter;

public class WifiSessionManager extends SessionListener {
    private static final String TAG = "WifiSessionManager";
    private static WifiSessionManager instance;

    /**
     * Creates the shared instance on first use. Both the method and the inner block lock the
     * class, so this method never creates a second instance.
     */
    public static synchronized WifiSessionManager getInstance() {
        WifiSessionManager wifiSessionManager;
        synchronized (WifiSessionManager.class) {
            if (instance == null) {
                instance = new WifiSessionManager();
            }
            wifiSessionManager = instance;
        }
        return wifiSessionManager;
    }

    /**
     * Returns null on any failure. An auth connection is required unless the route type is 14; in
     * that case the SessionConn may carry a null one, which openSession rejects at its aconn check
     * and openDirectChannel does not.
     */
    private SessionConn openConn(AppInfo appInfo, DeviceInfo deviceInfo) {
        if (appInfo == null || deviceInfo == null) {
            Log.e(TAG, "openConn: invalid param");
            return null;
        }
        String peerDeviceId = deviceInfo.getDeviceId();
        String peerDeviceIp = deviceInfo.getDeviceIp();
        int peerSessionPort = deviceInfo.getDevicePort();
        AuthConn authConn = WifiAuthManager.getInstance().getOnlineAuthConn(peerDeviceId, peerDeviceIp, peerSessionPort);
        if (authConn == null && appInfo.getRouteType() != 14) {
            Log.e(TAG, "openConn no AuthConn");
            return null;
        }
        String myIp = getListenIp();
        if (TextUtils.isEmpty(myIp)) {
            Log.e(TAG, "openConn myIp is empty");
            return null;
        }
        // The native open receives peerDeviceIp + " " + myIp. It uses the session port from
        // DeviceInfo, not the device port used for the auth lookup.
        String peerSlot = ExceptionFormatter.concatThree(peerDeviceIp, " ", myIp);
        int peerPort = deviceInfo.getSessionPort();
        HiLogUtil.authPrintf("openConn",
                "WLAN\u7f51\u7edc\u8fde\u63a5\u4f20\u9001\u6570\u636e,IP:"
                + DeviceInfoUtils.toBehindHalfStrForPrint(peerDeviceIp));
        int fd = DataBusSessionNative.openFdNative(peerSlot, peerPort);
        if (fd < 0) {
            Log.e(TAG, "openConn getSessionFd failed");
            // A failed open flushes the peer device through BusManager before returning null.
            BusManager.flushDevice(peerDeviceId, false);
            return null;
        }
        appInfo.setMyDeviceId(BusManager.getLocalDeviceId(2));
        appInfo.setPeerDeviceId(peerDeviceId);
        // Route type 14 is kept, and every other value becomes 1.
        if (appInfo.getRouteType() != 14) {
            appInfo.setRouteType(1);
        }
        SessionConn conn = new SessionConn(fd, false);
        conn.setAuthConn(authConn);
        conn.setAppInfo(appInfo);
        conn.setTraceId(new HiTraceWrapper());
        return conn;
    }

    @Override
    protected IAuthConnection getOnlineAuthConn(String udpEndpointDeviceId, int additions, long options) {
        boolean useExistLink = ((options & 1) != 0);
        AuthConn aconn = WifiAuthManager.getInstance().getOnlineAuthConn(udpEndpointDeviceId, !useExistLink);
        if (aconn == null) {
            Log.e(TAG, "getOnlineAuthConn no conn");
        }
        return aconn;
    }

    /**
     * Returns the descriptor as the channel id, or -1. An openConn failure is reported with error
     * code 3, while an addConn failure closes the connection without a report.
     */
    public long openDirectChannel(AppInfo appInfo, ConnectionInfo connectionInfo) {
        if (appInfo == null || connectionInfo == null) {
            Log.e(TAG, "openDirectChannel: invalid param");
            return -1;
        }
        SessionConn conn = openConn(appInfo, connectionInfo.getDeviceInfo());
        if (conn == null) {
            Log.e(TAG, "openDirectChannel: openConn failed");
            ReportConstructErrorType.getOpenSessionExReporter().setErrorCode(3).setMySessionName(appInfo.getMyBusName()).setPeerSessionName(appInfo.getPeerBusName()).setNodeID(appInfo.getPeerDeviceId()).setSessionType(connectionInfo.getSessionType()).reportEvent();
            return -1;
        }
        TransEventWrapper.getInstance().addRecord(conn.getFd());
        TransEventWrapper.getInstance().addConnectFlagByConnectType(conn.getFd(), connectionInfo);
        conn.setChannelId((long) conn.getFd());
        conn.setReplyToQueue(false);
        if (!addConn(conn, 3)) {
            Log.e(TAG, "openDirectChannel: addConn failed");
            closeConn(conn);
            return -1;
        }
        WifiSessionManager manager = this;
        // The inherited scheduler runs the check five seconds later. If authentication has not
        // started by then, closeIfAuthNotStarted reports error code 4 and closes the connection.
        schedule(() -> manager.closeIfAuthNotStarted(conn, appInfo, connectionInfo), 5L, TimeUnit.SECONDS, true);
        return (long) conn.getFd();
    }

    private void closeIfAuthNotStarted(SessionConn conn, AppInfo appInfo, ConnectionInfo connectionInfo) {
        if (!conn.isAuthStarted()) {
            Log.e(TAG, "openDirectChannel timeout, close");
            ReportConstructErrorType.getOpenSessionExReporter().setErrorCode(4).setMySessionName(appInfo.getMyBusName()).setPeerSessionName(appInfo.getPeerBusName()).setNodeID(appInfo.getPeerDeviceId()).setSessionType(connectionInfo.getSessionType()).reportEvent();
            closeConn(conn);
        }
    }

    /**
     * Returns 0 or -1. Every failure after openConn closes the connection.
     */
    public int openSession(AppInfo appInfo, DeviceInfo deviceInfo) {
        if (appInfo == null || deviceInfo == null) {
            Log.e(TAG, "openSession: invalid param");
            return -1;
        }
        SessionConn conn = openConn(appInfo, deviceInfo);
        if (conn == null) {
            Log.e(TAG, "openSession: openConn failed");
            return -1;
        }
        conn.setReplyToQueue(true);
        if (!addConn(conn, 2)) {
            Log.e(TAG, "openSession: addConn failed");
            closeConn(conn);
            return -1;
        }
        IAuthConnection aconn = conn.getAuthConn();
        if (aconn == null) {
            Log.e(TAG, "openSession: no AuthConn");
            closeConn(conn);
            return -1;
        }
        // A fresh 32-byte session key is set before the open-channel request is packed.
        appInfo.setSessionKey(BaseCipher.getRandomBytes(32));
        JSONObject msg = MsgOpenChannel.packRequest(appInfo);
        if (msg == null) {
            Log.e(TAG, "openSession: packRequest failed");
            closeConn(conn);
            return -1;
        }
        long seq = aconn.getSeq();
        aconn.getCipherType();
        // Sends message type 6 with flag 0 and a wait argument of 5000. The seq from
        // aconn.getSeq() is passed again to processOpenDataBusReply.
        JSONObject reply = conn.sendMessage(6, 0, seq, msg, 5000);
        if (reply == null) {
            Log.e(TAG, "openSession: sendMessage failed");
            closeConn(conn);
            return -1;
        } else if (processOpenDataBusReply(conn, seq, reply) != 0) {
            Log.e(TAG, "openSession: processOpenDataBusReply failed");
            closeConn(conn);
            return -1;
        } else {
            // The duplicate is taken while conn's descriptor is still open, before closeConn(conn,
            // false).
            appInfo.setFd(DataBusSessionNative.dupFdNative(conn.getFd()));
            closeConn(conn, false);
            return 0;
        }
    }
}
