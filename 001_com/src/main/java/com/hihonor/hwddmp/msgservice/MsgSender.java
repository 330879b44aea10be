/*
 * Sends messages from this process to a nearby device over one of two transports: a Bluetooth
 * authenticated connection per device, or a soft-bus session per device opened under one fixed
 * session name. One shared instance is reached through getInstance. init must run first to store
 * the package name, start the Bluetooth auth manager and register the session server, and
 * setDeviceInfoOperation must be called before the route and UUID lookups can answer.
 * getMsgRouteType tells the caller which path to use; sendMsgViaBT and sendMsgViaBus then open a
 * connection or session keyed by device id on first use and cache it, and closeConn and unInit
 * tear these down.
 */
package com.hihonor.hwddmp.msgservice;

import android.content.Context;
import android.util.Log;

import com.hihonor.hwddmp.authmanager.bluetooth.BTAuthManager;
import com.hihonor.hwddmp.authmanager.bluetooth.IBTAuthConn;
import com.hihonor.hwddmp.authmanager.bluetooth.SendListener;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.IDeviceInfoOperation;
import com.hihonor.hwddmp.sessionservice.ISessionListener;
import com.hihonor.hwddmp.sessionservice.Session;
import com.hihonor.hwddmp.sessionservice.SessionService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.TextBuilders;

public class MsgSender {
    /**
     * Result codes returned by the int methods; SEND_SUCCESS is 0, and several methods also return
     * a literal -1 or pass through the raw SessionService result.
     */
    public static final int ERROR_BIND_SERVICE_FAILED = 9;

    public static final int ERROR_BUS_OPERATION = -1;

    public static final int ERROR_BUILD_MSG = 6;

    public static final int ERROR_DEVICE_OPERATION = 11;

    public static final int ERROR_GET_CONTENT_RESOVLER = 2;

    public static final int ERROR_INPUT = 7;

    public static final int ERROR_INVALID_PARAM = 12;

    public static final int ERROR_NO_PERMISSION = 1;

    public static final int ERROR_PROVIDER_CALL_EXCEPTION = 3;

    public static final int ERROR_REGISTER_LISTENER = 13;

    public static final int ERROR_SEND_VIA_BT = 8;

    public static final int ERROR_SERVICE_CALL_EXCEPTION = 10;

    public static final int ERROR_TIME_OUT = 5;

    public static final int ERROR_UNKNOWN_MSG_CMD = 4;

    public static final String MSG_MIDDLEWARE_SESSION_NAME = "com.hihonor.nearby.MsgMiddleware";

    /**
     * getMsgRouteType returns one of these two, or ERROR_DEVICE_OPERATION when its input or device
     * lookup is unusable.
     */
    public static final int ROUTE_TYPE_BR = 1;

    public static final int ROUTE_TYPE_BUS = 2;

    public static final int SEND_SUCCESS = 0;

    private static final String TAG = "MsgSender";

    private Context context;

    private String pkgName;

    /**
     * connMapLock guards authConnMap, sessionMapLock guards sessionMap, initLock serializes
     * creating and removing the session server, and sendBtLock makes each whole Bluetooth send,
     * including any reconnect, run one at a time.
     */
    private final Object connMapLock = new Object();

    private final Object sendBtLock = new Object();

    private final Object initLock = new Object();

    private final Object sessionMapLock = new Object();

    private BTAuthManager authManager = null;

    /**
     * Set true only after createSessionServer returns 0 and false only after removeSessionServer
     * returns 0; sendMsgViaBus refuses to send while it is false.
     */
    private AtomicBoolean registeredToBus = new AtomicBoolean(false);

    private Map<String, IBTAuthConn> authConnMap = new HashMap<String, IBTAuthConn>();

    /**
     * Each node carries its own lock, so opening a session for one device does not hold the map
     * lock and block other devices.
     */
    private Map<String, SessionNode> sessionMap = new HashMap<String, SessionNode>();

    private IDeviceInfoOperation deviceInfoOperation = null;

    /**
     * Caller must hold sessionMapLock; an existing node for the same id is replaced.
     */
    private void addBusSessionMap(String deviceId, SessionNode node) {
        this.sessionMap.put(deviceId, node);
        Log.i("MsgSender", "addBusSessionMap, MapSize: " + this.sessionMap.size());
    }

    /**
     * conn is the stale cached connection or null; if present it is closed by device id before a
     * fresh one is opened. Returns null when init has not set authManager or the open fails, and
     * in that case the map keeps whatever entry it had.
     */
    private IBTAuthConn addToConnMap(String deviceId, IBTAuthConn conn) {
        if (this.authManager == null) {
            Log.e("MsgSender", "addToConnMap, authManager is null, please restart the DMS");
            return null;
        }
        if (conn != null) {
            Log.i("MsgSender", "addToConnMap, close the old connection");
            this.authManager.closeBTAuthConn(deviceId);
        }
        conn = this.authManager.openBTAuthConn(deviceId);
        if (conn != null)
            synchronized (this.connMapLock) {
                Log.i("MsgSender", "addToConnMap, openBTAuthConn and add it to Map");
                this.authConnMap.put(deviceId, conn);
                return conn;
            }
        return conn;
    }

    /**
     * Returns 12 for an empty id, -1 when there is no node or no open channel, otherwise the
     * SessionService close result. The node is found under the map lock and then closed under its
     * own lock.
     */
    private int closeBusSession(String deviceId) {
        int ret;
        if (deviceId == null || deviceId.isEmpty()) {
            Log.e("MsgSender", "closeBusSession, deviceId invalid");
            return ERROR_INVALID_PARAM;
        }
        SessionNode sessionNode;
        synchronized (this.sessionMapLock) {
            sessionNode = getBusSessionFromMap(deviceId);
            if (sessionNode == null) {
                Log.e("MsgSender", "closeBusSession, session is null");
                return -1;
            }
        }
        synchronized (sessionNode.getLock()) {
            // A channel id of -1 marks a session that is not open.
            if (sessionNode.getSession() == null || sessionNode.getSession().getChannelId() == -1L) {
                ret = -1;
            } else {
                ret = SessionService.closeSession(sessionNode.getSession());
            }
        }
        return ret;
    }

    private IBTAuthConn getBTConn(String deviceId) {
        synchronized (this.connMapLock) {
            return this.authConnMap.get(deviceId);
        }
    }

    /**
     * Creates an empty node on first use so that later callers share its lock, then opens a
     * session only when the node has none or its channel is -1. Concurrent senders to one device
     * therefore open at most one session. On open failure it returns null and leaves the node
     * empty, so the next send retries.
     */
    private Session getBusSession(String deviceId) {
        SessionNode sessionNode;
        synchronized (this.sessionMapLock) {
            sessionNode = getBusSessionFromMap(deviceId);
            if (sessionNode == null) {
                sessionNode = new SessionNode();
                addBusSessionMap(deviceId, sessionNode);
            }
        }
        synchronized (sessionNode.getLock()) {
            if (sessionNode.getSession() == null || sessionNode.getSession().getChannelId() == -1L) {
                Log.i("MsgSender", "getBusSession, open new session");
                Session session = SessionService.openSession("com.hihonor.nearby.MsgMiddleware", "com.hihonor.nearby.MsgMiddleware", deviceId, "", 2);
                if (session == null) {
                    Log.e("MsgSender", "getBusSession, openSession failed");
                    return null;
                }
                sessionNode.setSession(session);
            }
            return sessionNode.getSession();
        }
    }

    /**
     * Caller must hold sessionMapLock; returns null for an unknown id.
     */
    private SessionNode getBusSessionFromMap(String deviceId) {
        return this.sessionMap.get(deviceId);
    }

    /**
     * The instance is created when MsgSenderInner is first initialized, which the JVM performs
     * once even under concurrent calls.
     */
    public static MsgSender getInstance() {
        return MsgSenderInner.messageSender;
    }

    /**
     * Returns true if already registered or if createSessionServer returns 0. Doing this under
     * initLock means concurrent init calls create the server at most once. Returns false before
     * init, while pkgName is still unset.
     */
    private boolean registerBusListener(ISessionListener listener) {
        if (listener == null || this.pkgName == null || this.pkgName.isEmpty()) {
            Log.i("MsgSender", "registerBusListener, invalid params");
            return false;
        }
        synchronized (this.initLock) {
            boolean registered = this.registeredToBus.get();
            Log.i("MsgSender", "registerBusListener=" + registered);
            if (!registered) {
                if (SessionService.createSessionServer(this.pkgName, "com.hihonor.nearby.MsgMiddleware", listener) == 0) {
                    Log.v("MsgSender", "createSessionServer SUCC, sessionName: com.hihonor.nearby.MsgMiddleware");
                    this.registeredToBus.set(true);
                    registered = true;
                } else {
                    Log.e("MsgSender", "createSessionServer FAILED, sessionName: com.hihonor.nearby.MsgMiddleware");
                    registered = false;
                }
            }
            return registered;
        }
    }

    /**
     * The flag is cleared only on a 0 result, so after a failed removal sendMsgViaBus still allows
     * sends.
     */
    private int removeSessionServer() {
        int ret;
        synchronized (this.initLock) {
            ret = SessionService.removeSessionServer(this.pkgName, "com.hihonor.nearby.MsgMiddleware");
            if (ret == 0)
                this.registeredToBus.set(false);
        }
        TextBuilders.logInt("removeSessionServer ret=", ret, "MsgSender");
        return ret;
    }

    /**
     * The map lock is held across the loop, and closeBusSession takes the same lock again, which
     * Java monitors allow because they are reentrant. Close results are ignored and the map is
     * cleared anyway, so the next send creates fresh nodes.
     */
    public void closeAllBusSession() {
        Log.i("MsgSender", "closeAllBusSession");
        synchronized (this.sessionMapLock) {
            for (Map.Entry<String, SessionNode> entry : this.sessionMap.entrySet())
                closeBusSession(entry.getKey());
            this.sessionMap.clear();
        }
    }

    /**
     * Does nothing if init never set authManager; otherwise every cached entry with a non-empty id
     * is closed and the map is emptied.
     */
    public void closeConn() {
        Log.i("MsgSender", "close connection");
        if (this.authManager == null) {
            Log.e("MsgSender", "authManager is null");
            return;
        }
        synchronized (this.connMapLock) {
            for (Map.Entry<String, IBTAuthConn> entry : this.authConnMap.entrySet()) {
                String deviceId = entry.getKey();
                if (deviceId != null && !deviceId.isEmpty())
                    this.authManager.closeBTAuthConn(deviceId);
            }
            this.authConnMap.clear();
            return;
        }
    }

    /**
     * Acts only when a cached connection exists; the close runs outside connMapLock and the entry
     * is removed afterwards.
     */
    public void closeSingleBTConn(String deviceId) {
        IBTAuthConn authConn = getBTConn(deviceId);
        if (authConn == null || this.authManager == null) {
            Log.e("MsgSender", "closeSingleBTConn, authConn or authManager is null");
            return;
        }
        this.authManager.closeBTAuthConn(deviceId);
        synchronized (this.connMapLock) {
            this.authConnMap.remove(deviceId);
            return;
        }
    }

    /**
     * Returns an empty string until setDeviceInfoOperation has supplied an operation.
     */
    public String getLocalUuid() {
        if (this.deviceInfoOperation == null) {
            Log.e("MsgSender", "getLocalUuid, operation error");
            return "";
        }
        return this.deviceInfoOperation.getLocalUuid();
    }

    /**
     * Returns the device's node id from the middleware list, or an empty string when the id is
     * empty, no operation is set, or the device is not listed.
     */
    public String getMiddlewareDeviceUuid(String deviceId) {
        Log.i("MsgSender", "getMiddlewareDeviceUuid");
        if (deviceId == null || deviceId.isEmpty() || this.deviceInfoOperation == null) {
            Log.e("MsgSender", "getMsgRouteType, params error");
            return "";
        }
        DeviceInfo deviceInfo = this.deviceInfoOperation.getDeviceInfoInMiddlewareDeviceList(deviceId);
        return (deviceInfo == null) ? "" : deviceInfo.getNodeId();
    }

    public int getMsgRouteType(String deviceId) {
        Log.i("MsgSender", "getMsgRouteType");
        if (deviceId == null || deviceId.isEmpty() || this.deviceInfoOperation == null) {
            Log.e("MsgSender", "getMsgRouteType, params error");
            return ERROR_DEVICE_OPERATION;
        }
        DeviceInfo deviceInfo = this.deviceInfoOperation.getDeviceInfoInMiddlewareDeviceList(deviceId);
        if (deviceInfo == null) {
            Log.i("MsgSender", "getMsgRouteType, device is not in the Middleware List, using BR directly");
            return ROUTE_TYPE_BR;
        }
        String busVersion = deviceInfo.getSoftbusVersion();
        Log.i("MsgSender", "getMsgRouteType, busVersion=" + busVersion);
        // Missing or version 11.0.0.001 soft bus falls back to BR
        if (busVersion == null || busVersion.isEmpty() || "11.0.0.001".equals(busVersion))
            return ROUTE_TYPE_BR;
        return ROUTE_TYPE_BUS;
    }

    /**
     * Context and package name must be set before registerBusListener, which needs pkgName. Its
     * boolean result is dropped, so a failed registration only shows later as sendMsgViaBus
     * returning 13. Null arguments leave earlier state untouched.
     */
    public void init(Context context, ISessionListener listener) {
        Log.i("MsgSender", "init");
        if (context == null || listener == null) {
            Log.e("MsgSender", "init error, invalid params");
            return;
        }
        this.context = context;
        this.pkgName = this.context.getPackageName();
        this.authManager = BTAuthManager.getInstance();
        this.authManager.init(this.context);
        registerBusListener(listener);
    }

    /**
     * Sends on a session the caller supplies rather than a cached one, and does not check the
     * registration flag.
     */
    public int replyMsgViaBus(Session session, byte[] data) {
        int ret;
        Log.i("MsgSender", "replyMsgViaBus");
        if (session == null || session.getChannelId() == -1L) {
            Log.e("MsgSender", "replyMsgViaBus, invalid params");
            return ERROR_INVALID_PARAM;
        }
        ret = session.sendBytes(data);
        TextBuilders.logInt("replyMsgViaBus, ret: ", ret, "MsgSender");
        return ret;
    }

    /**
     * The result is reported only through the listener. On an empty id or a failed connection the
     * method returns without calling the listener. A cached connection is reused while isAvailable
     * is true; otherwise it is replaced through addToConnMap.
     */
    public void sendMsgViaBT(int msgType, String deviceId, byte[] data, SendListener listener) {
        Log.i("MsgSender", "sendMsgViaBT");
        if (deviceId == null || deviceId.isEmpty()) {
            Log.e("MsgSender", "sendMsgViaBT, deviceId invalid");
            return;
        }
        synchronized (this.sendBtLock) {
            IBTAuthConn btConn = getBTConn(deviceId);
            IBTAuthConn authConn;
            if (btConn == null || !btConn.isAvailable()) {
                authConn = addToConnMap(deviceId, btConn);
            } else {
                authConn = btConn;
            }
            if (authConn == null) {
                Log.e("MsgSender", "sendMsgViaBT authConn is null");
                return;
            }
            // The sequence number is read from the connection itself at the moment of sending.
            authConn.postBytes(msgType, authConn.getSeq(), 0, data, false, listener);
            return;
        }
    }

    /**
     * Returns 12 for an empty id, 13 before the session server is registered, -1 when no session
     * can be opened, otherwise the session's sendBytes result.
     */
    public int sendMsgViaBus(String deviceId, byte[] data) {
        Log.i("MsgSender", "sendMsgViaBus");
        if (deviceId == null || deviceId.isEmpty()) {
            Log.e("MsgSender", "sendMsgViaBus, deviceId error");
            return ERROR_INVALID_PARAM;
        }
        if (!this.registeredToBus.get()) {
            Log.e("MsgSender", "sendMsgViaBus, listener has not been registered");
            return ERROR_REGISTER_LISTENER;
        }
        Session session = getBusSession(deviceId);
        if (session == null) {
            Log.e("MsgSender", "sendMsgViaBus, get session failed");
            return -1;
        }
        int ret = session.sendBytes(data);
        TextBuilders.logInt("sendMsgViaBus, ret: ", ret, "MsgSender");
        return ret;
    }

    public void setDeviceInfoOperation(IDeviceInfoOperation deviceInfoOperation) {
        this.deviceInfoOperation = deviceInfoOperation;
    }

    /**
     * Sessions are closed before the server is removed. Cached Bluetooth connections are left
     * alone; closeConn handles them.
     */
    public void unInit() {
        Log.i("MsgSender", "uninit");
        closeAllBusSession();
        removeSessionServer();
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private MsgSender() {}

    /**
     * Per-device holder pairing a session with the lock that guards opening and closing it.
     */
    private class SessionNode {
        Object lock = new Object();

        Session session = null;

        public SessionNode() {}

        public Object getLock() {
            return this.lock;
        }

        public Session getSession() {
            return this.session;
        }

        public void setSession(Session session) {
            this.session = session;
        }
    }

    private static final class MsgSenderInner {
        private static MsgSender messageSender = new MsgSender();
    }
}
