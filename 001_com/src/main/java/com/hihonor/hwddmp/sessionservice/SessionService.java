/*
 * Checks the arguments of each app call, then hands the call to the NearbyInterface singleton, or
 * to SessionManager for closing. Two families sit side by side. The SessionST methods work with
 * session names plus a type or an attribute; they trace each open and report a failed one with the
 * error code NearbyInterface holds. The Session methods also take a group id and optional BLE
 * characteristics, and they only log a failure. Each createSessionServer form registers the
 * foreground/background switch callback, but only when the server was created with result 0.
 */
package com.hihonor.hwddmp.sessionservice;

import android.text.TextUtils;

import com.hihonor.hwddmp.ddmpdfx.HiTraceWrapper;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.servicebus.MLCharacteristic;
import com.hihonor.hwddmp.servicebus.SessionAttribute;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.List;

/**
 * Static entry of the session API for apps: session servers, and sessions to peers opened with
 * a session type, an attribute, or BLE characteristics.
 */
public class SessionService {
    private static final String DATABUS_SERVICE_NAME = "DdmpDataBusService";

    private static final String TAG = "SessionService";

    /**
     * Closes by channel id with silent and notifyPeer both true, so the session's listener is not
     * told and the peer's channel is closed too. Returns -1 for a null session or when
     * SessionManager has no session with that channel id.
     */
    public static int closeSession(SessionST sessionST) {
        if (sessionST == null) {
            LogUtil.e(TAG, "closeSession: invalid param");
            return -1;
        }
        SessionManager instance = SessionManager.getInstance();
        if (instance == null) {
            LogUtil.e(TAG, "closeSession: get sessionManager failed");
            return -1;
        }
        return instance.closeSession(sessionST.getChannelId(), true, true);
    }

    /**
     * Returns -1 for an empty name or a null listener, and otherwise NearbyInterface's result.
     */
    public static int createSessionServer(String mySessionName, String peerSessionName, ISessionListenerST listener) {
        if (TextUtils.isEmpty(mySessionName) || TextUtils.isEmpty(peerSessionName) || listener == null) {
            LogUtil.e(TAG, "createSessionServer: invalid param");
            return -1;
        }
        NearbyInterface nearbyInterface = NearbyInterface.getInstance();
        if (nearbyInterface == null) {
            LogUtil.e(TAG, "createSessionServer: get serverManager failed");
            return -1;
        }
        int createSessionServer = nearbyInterface.createSessionServer(mySessionName, peerSessionName, listener);
        // The callback is registered only after a create that returned 0, so a failed create
        // registers nothing.
        if (createSessionServer == 0) {
            ApplicationHelper.registerForeBackSwitchCallback();
        }
        return createSessionServer;
    }

    /**
     * Reads the error code NearbyInterface keeps, which the open methods use to explain a null
     * result; returns -1 when NearbyInterface.getInstance() gives null.
     */
    public static int getErrorCode() {
        NearbyInterface nearbyInterface = NearbyInterface.getInstance();
        if (nearbyInterface == null) {
            LogUtil.e(TAG, "openSession: get serverManager failed");
            return -1;
        }
        return nearbyInterface.getErrorCode();
    }

    /**
     * Opens a session by names to the peer device with a plain session type. Returns null for an
     * empty name or device id, when NearbyInterface is missing, or when the open fails.
     */
    public static SessionST openSession(String mySessionName, String peerSessionName, String peerDeviceId, int sessionType) {
        HiTraceWrapper traceWrapper = new HiTraceWrapper();
        traceWrapper.beginTrace("MagicLink");
        if (TextUtils.isEmpty(mySessionName) || TextUtils.isEmpty(peerSessionName) || TextUtils.isEmpty(peerDeviceId)) {
            LogUtil.e(TAG, "openSession: invalid param");
            return null;
        }
        NearbyInterface nearbyInterface = NearbyInterface.getInstance();
        if (nearbyInterface == null) {
            LogUtil.e(TAG, "openSession: get serverManager failed");
            return null;
        }
        // The package is looked up before the open, so that both the trace and a failure report
        // can name the app.
        String pkgName = nearbyInterface.getPkgNameBySessionName(mySessionName);
        // The session type is logged under the flags label.
        traceWrapper.tracelog(4, "OpenSession begin pkgName:%s mySessionName:%s, peerSessionName:%s, flags:%d",
            pkgName, mySessionName, peerSessionName, sessionType);

        SessionST sessionST = nearbyInterface.openSessionST(mySessionName, peerSessionName, peerDeviceId, "", sessionType);
        if (sessionST == null) {
            // The code is read right after the failed open, so the report carries that open's
            // error.
            int errCode = getErrorCode();
            ReportEvent reportEvent = new ReportEvent();
            reportEvent.setPackageName(pkgName);
            // Only a masked device id goes into the report: its first and last four characters, or
            // "unknow" when it is shorter than eight. For example, 0123456789ABCDEF becomes
            // 0123****CDEF.
            reportEvent.setNodeID(CommonUtils.toSecureStringDeviceID(peerDeviceId));
            reportEvent.setMySessionName(mySessionName);
            reportEvent.setPeerSessionName(peerSessionName);
            reportEvent.setSessionType(sessionType);
            new ReportConstructErrorType().reportOpenSessionException(errCode, 0, reportEvent);
            LogUtil.e(TAG, "openSession: failed result=" + errCode);
        }
        return sessionST;
    }

    /**
     * Returns -1 for an empty name or when NearbyInterface is missing, and otherwise
     * NearbyInterface's result.
     */
    public static int removeSessionServer(String mySessionName, String peerSessionName) {
        if (TextUtils.isEmpty(mySessionName) || TextUtils.isEmpty(peerSessionName)) {
            LogUtil.e(TAG, "removeSessionServer: invalid param");
            return -1;
        }
        NearbyInterface nearbyInterface = NearbyInterface.getInstance();
        if (nearbyInterface == null) {
            LogUtil.e(TAG, "removeSessionServer: get serverManager failed");
            return -1;
        }
        return nearbyInterface.removeSessionServer(mySessionName, peerSessionName);
    }

    /**
     * Returns -1 for an empty name or when NearbyInterface is missing, and otherwise
     * NearbyInterface's result for that name.
     */
    public static int unbindRemoteService(String name) {
        if (TextUtils.isEmpty(name)) {
            LogUtil.e(TAG, "unbindRemoteService: invalid param");
            return -1;
        }
        NearbyInterface nearbyInterface = NearbyInterface.getInstance();
        if (nearbyInterface == null) {
            LogUtil.e(TAG, "unbindRemoteService: get serverManager failed");
            return -1;
        }
        return nearbyInterface.unbindRemoteService(name);
    }

    /**
     * Works like the three-argument ST form but also needs a non-empty rootDir. rootDir is checked
     * only after NearbyInterface is fetched, and either failure gives -1.
     */
    public static int createSessionServer(String mySessionName, String peerSessionName, ISessionListenerST listener,
        String rootDir) {
        if (TextUtils.isEmpty(mySessionName) || TextUtils.isEmpty(peerSessionName) || listener == null) {
            LogUtil.e(TAG, "createSessionServer: invalid param");
            return -1;
        }
        NearbyInterface nearbyInterface = NearbyInterface.getInstance();
        if (nearbyInterface == null) {
            LogUtil.e(TAG, "createSessionServer: get serverManager failed");
            return -1;
        }
        if (TextUtils.isEmpty(rootDir)) {
            LogUtil.e(TAG, "createSessionServer: rootDir is invalid");
            return -1;
        }
        int createSessionServer = nearbyInterface.createSessionServer(mySessionName, peerSessionName, listener,
            rootDir);
        if (createSessionServer == 0) {
            ApplicationHelper.registerForeBackSwitchCallback();
        }
        return createSessionServer;
    }

    /**
     * Follows the same steps as the type form, except that the attribute must not be null and its
     * getType() is used as the session type in both the trace and the failure report.
     */
    public static SessionST openSession(String mySessionName, String peerSessionName, String peerDeviceId,
        SessionAttribute sessionAttribute) {
        HiTraceWrapper traceWrapper = new HiTraceWrapper();
        traceWrapper.beginTrace("MagicLink");
        if (TextUtils.isEmpty(mySessionName) || TextUtils.isEmpty(peerSessionName) || TextUtils.isEmpty(peerDeviceId)
            || sessionAttribute == null) {
            LogUtil.e(TAG, "openSession: invalid param");
            return null;
        }
        NearbyInterface nearbyInterface = NearbyInterface.getInstance();
        if (nearbyInterface == null) {
            LogUtil.e(TAG, "openSession: get serverManager failed");
            return null;
        }
        String pkgName = nearbyInterface.getPkgNameBySessionName(mySessionName);
        traceWrapper.tracelog(4, "OpenSession begin pkgName:%s mySessionName:%s, peerSessionName:%s, flags:%d",
            pkgName, mySessionName, peerSessionName, sessionAttribute.getType());

        SessionST sessionST = nearbyInterface.openSessionST(mySessionName, peerSessionName, peerDeviceId, "",
            sessionAttribute);
        if (sessionST == null) {
            int errCode = getErrorCode();
            ReportEvent reportEvent = new ReportEvent();
            reportEvent.setPackageName(pkgName);
            reportEvent.setNodeID(CommonUtils.toSecureStringDeviceID(peerDeviceId));
            reportEvent.setMySessionName(mySessionName);
            reportEvent.setPeerSessionName(peerSessionName);
            reportEvent.setSessionType(sessionAttribute.getType());
            new ReportConstructErrorType().reportOpenSessionException(errCode, 0, reportEvent);
            LogUtil.e(TAG, "openSession: failed result=" + errCode);
        }
        return sessionST;
    }

    /**
     * Closes the session's channel silently and closes the peer's side too. Returns -1 for a null
     * session or when no session has its channel id.
     */
    public static int closeSession(Session session) {
        if (session == null) {
            LogUtil.e(TAG, "closeSession: invalid param");
            return -1;
        }
        return SessionManager.getInstance().closeSession(session.getChannelId(), true, true);
    }

    /**
     * Registers a server for the Session listener. As in the ST forms, a result of 0 registers the
     * foreground/background switch callback.
     */
    public static int createSessionServer(String mySessionName, String peerSessionName, ISessionListener listener) {
        if (TextUtils.isEmpty(mySessionName) || TextUtils.isEmpty(peerSessionName) || listener == null) {
            LogUtil.e(TAG, "createSessionServer: invalid param");
            return -1;
        }
        int createSessionServer = NearbyInterface.getInstance().createSessionServer(mySessionName, peerSessionName,
            listener);
        if (createSessionServer == 0) {
            ApplicationHelper.registerForeBackSwitchCallback();
        }
        return createSessionServer;
    }

    /**
     * Wraps the type in a new SessionAttribute and opens the session with no characteristics.
     */
    public static Session openSession(String mySessionName, String peerSessionName, String peerDeviceId,
        String groupId, int sessionType) {
        return openSession(mySessionName, peerSessionName, peerDeviceId, groupId, null,
            new SessionAttribute(sessionType));
    }

    /**
     * Opens the session with the given attribute and no characteristics.
     */
    public static Session openSession(String mySessionName, String peerSessionName, String peerDeviceId,
        String groupId, SessionAttribute sessionAttribute) {
        return openSession(mySessionName, peerSessionName, peerDeviceId, groupId, null, sessionAttribute);
    }

    /**
     * The two forms above end up here. The names, the device id and the attribute must be set,
     * while groupId and characteristics go to NearbyInterface unchecked. A failed open only logs
     * the error code; unlike the SessionST forms, it neither traces nor reports.
     */
    public static Session openSession(String mySessionName, String peerSessionName, String peerDeviceId,
        String groupId, List<MLCharacteristic> characteristics, SessionAttribute sessionAttribute) {
        if (TextUtils.isEmpty(mySessionName) || TextUtils.isEmpty(peerSessionName) || TextUtils.isEmpty(peerDeviceId)
            || sessionAttribute == null) {
            LogUtil.e(TAG, "openSession: invalid param");
            return null;
        }
        Session session = NearbyInterface.getInstance().openSession(mySessionName, peerSessionName, peerDeviceId,
            groupId, characteristics, sessionAttribute);
        if (session == null) {
            LogUtil.e(TAG, "openSession: failed result=" + getErrorCode());
        }
        return session;
    }
}
