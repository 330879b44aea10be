/*
 * Routes authentication traffic and outcomes for a session, identified by a sequence id, to the
 * connection that carries it. Each per-session method resolves the id through the AuthSessionMap
 * singleton to an AuthSession. The result and data methods prefer the session's Bluetooth
 * connection when it has one and otherwise fall back to its generic IAuthConnection, while the
 * message, device-id and session-key methods use only the generic one. Two static registries are
 * shared by all callers: one IAuthManager set through setAuthManager, and a set of Bluetooth
 * managers that postDeviceUntrusted notifies. A missing session or connection is logged and turns
 * the call into a no-op, false or null.
 */
package com.hihonor.hwddmp.trustengine;

import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.authmanager.IAuthManager;
import com.hihonor.hwddmp.authmanager.bluetooth.IBTAuthConn;
import com.hihonor.hwddmp.authmanager.bluetooth.IBTAuthManager;
import com.hihonor.hwddmp.authmanager.bluetooth.SendListener;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import unnamed.TextBuilders;

class TransHandler {
    // Only the lower 40 bits of a sequence id are written to the log.
    private static final long SEQID_MASK = 0xFFFFFFFFFFL;
    private static final String TAG = "TransHandler";
    /**
     * Registered Bluetooth managers; being a HashSet, registering the same instance twice keeps
     * one entry. Both the add and the broadcast loop lock on this set itself, so a registration
     * cannot interleave with an iteration.
     */
    private static final Set<IBTAuthManager> btAuthManagerList = new HashSet<>();
    /**
     * The single generic manager, replaced outright by each setAuthManager call; it stays null
     * until the first such call.
     */
    private static IAuthManager authManager = null;

    /**
     * Same lookup as getAuthSession, narrowed to the session's generic connection; callers still
     * check the result for null before using it.
     */
    private static IAuthConnection getAuthConnection(long seqId) {
        AuthSession authSession = getAuthSession(seqId);
        if (authSession == null) {
            LogUtil.e(TAG, "getAuthConnection: no match authSession found!");
            return null;
        }
        return authSession.getAuthConnection();
    }

    public static IAuthManager getAuthManager() {
        return authManager;
    }

    /**
     * Both failure cases, no map instance and no session for the id, return null after logging, so
     * callers handle them the same way.
     */
    private static AuthSession getAuthSession(long seqId) {
        AuthSessionMap authSessionMap = AuthSessionMap.getInstance();
        if (authSessionMap == null) {
            LogUtil.e(TAG, "getAuthSession: get AuthSessionMap fail!");
            return null;
        }
        AuthSession authSession = authSessionMap.getAuthSession(seqId);
        if (authSession == null) {
            LogUtil.e(TAG, "getAuthSession: no match authSession found!");
        }
        return authSession;
    }

    public static void postDeviceUntrusted(String deviceId) {
        LogUtil.i(TAG, new String[]{"postDeviceUntrusted begin"});
        if (deviceId == null) {
            LogUtil.e(TAG, "postDeviceUntrusted: invalid parameters!");
            return;
        }
        // A missing generic manager does not stop the broadcast: the registered Bluetooth managers
        // below are still told.
        if (authManager == null) {
            LogUtil.e(TAG, "postDeviceUntrusted: authManager is null!");
        } else {
            authManager.setDeviceUntrusted(deviceId);
        }
        synchronized (btAuthManagerList) {
            for (IBTAuthManager manager : btAuthManagerList) {
                if (manager != null) {
                    manager.setDeviceUntrusted(deviceId);
                }
            }
        }
    }

    public static void postErrorResult(long seqId) {
        // Example of the masked value: a seqId of 0x123456789ABCDEF0 is logged as 0x789ABCDEF0,
        // printed in decimal.
        LogUtil.i(TAG, new String[]{"postErrorResult: " + (seqId & SEQID_MASK)});
        AuthSession authSession = getAuthSession(seqId);
        if (authSession == null) {
            LogUtil.e(TAG, "postErrorResult: get authSession fail!");
            return;
        }
        // A session with a Bluetooth connection gets state 2 there and the method returns, so the
        // generic connection is not told; otherwise the generic connection gets state 3.
        IBTAuthConn btAuthConn = authSession.getBtAuthConn();
        if (btAuthConn != null) {
            LogUtil.i(TAG, new String[]{"postErrorResult: bt connection"});
            btAuthConn.setAuthState(seqId, 2, null);
            return;
        }
        LogUtil.i(TAG, new String[]{"postErrorResult: not bt connection"});
        IAuthConnection authConnection = getAuthConnection(seqId);
        if (authConnection == null) {
            LogUtil.e(TAG, "postSuccessResult: authConnection is null!");
            return;
        }
        authConnection.setAuthState(seqId, 3, null);
    }

    /**
     * Returns early unless id and key are non-null. As with the error path, a Bluetooth connection
     * on the session wins over the generic one.
     */
    public static void postSuccessResult(long seqId, String deviceId, byte[] sessionKey) {
        LogUtil.i(TAG, new String[]{"postSuccessResult: " + (seqId & SEQID_MASK)});
        // Both checks run before any session lookup, so a bad argument leaves the session
        // untouched.
        if (deviceId == null || sessionKey == null) {
            LogUtil.e(TAG, "postSuccessResult: invalid parameters!");
            return;
        }
        AuthSession authSession = getAuthSession(seqId);
        if (authSession == null) {
            LogUtil.e(TAG, "postSuccessResult: get authSession fail!");
            return;
        }
        IBTAuthConn btAuthConn = authSession.getBtAuthConn();
        if (btAuthConn != null) {
            LogUtil.i(TAG, new String[]{"postSuccessResult: bt connection"});
            // The success state 100 and the key are the same on both paths, unlike the error path,
            // where the two connections receive different states.
            btAuthConn.setAuthState(seqId, 100, sessionKey);
            return;
        }
        LogUtil.i(TAG, new String[]{"postSuccessResult: not bt connection"});
        IAuthConnection authConnection = getAuthConnection(seqId);
        if (authConnection == null) {
            LogUtil.e(TAG, "postSuccessResult: authConnection is null!");
            return;
        }
        authConnection.setAuthState(seqId, 100, sessionKey);
    }

    public static boolean sendData(long seqId, int moduleType, byte[] data) {
        LogUtil.i(TAG, new String[]{"sendData: " + (seqId & SEQID_MASK)});
        if (data == null) {
            LogUtil.e(TAG, "sendData: invalid parameters!");
            return false;
        }
        AuthSession authSession = getAuthSession(seqId);
        if (authSession == null) {
            LogUtil.e(TAG, "postErrorResult: get authSession fail!");
            return false;
        }
        IBTAuthConn btAuthConn = authSession.getBtAuthConn();
        if (btAuthConn != null) {
            LogUtil.i(TAG, new String[]{"sendData: bt connection"});
            // Sending is asynchronous here: the listener only logs the outcome, so the true
            // returned below means the bytes were handed to the Bluetooth connection, not that
            // they arrived.
            btAuthConn.postBytes(moduleType, seqId, 0, data, false, new SendListener() {
                @Override
                public void onFailure(int errorCode) {
                    LogUtil.e(TAG, TextBuilders.concatInt("postBytes: onFailure ", errorCode));
                }

                @Override
                public void onSuccess() {
                    LogUtil.i(TAG, new String[]{"postBytes: onSuccess"});
                }
            });
            return true;
        }
        LogUtil.i(TAG, new String[]{"sendData: not bt connection"});
        IAuthConnection authConnection = getAuthConnection(seqId);
        if (authConnection == null) {
            LogUtil.e(TAG, "sendData: authConnection is null!");
            return false;
        }
        // Here seqId is the third argument and 0 the second, the reverse of the Bluetooth
        // postBytes call above; the connection's own return value becomes the result.
        return authConnection.postBytes(moduleType, 0, seqId, data);
    }

    /**
     * Unlike sendData, messages are only sent over the generic connection, whatever Bluetooth
     * connection the session has.
     */
    public static boolean sendMsg(long seqId, JSONObject msg) {
        LogUtil.i(TAG, new String[]{"sendMsg: " + (seqId & SEQID_MASK)});
        if (msg == null) {
            LogUtil.e(TAG, "sendMsg: invalid parameters!");
            return false;
        }
        IAuthConnection authConnection = getAuthConnection(seqId);
        if (authConnection == null) {
            LogUtil.e(TAG, "sendMsg: authConnection is null!");
            return false;
        }
        return authConnection.postMessage(1, 1, seqId, msg);
    }

    /**
     * Blocks for the reply from the generic connection, passing timeout through unchanged; returns
     * that reply, or null when the request is null or no connection is found.
     */
    public static JSONObject sendMsgSync(long seqId, JSONObject request, int timeout) {
        LogUtil.i(TAG, new String[]{"sendMsgSync: " + (seqId & SEQID_MASK)});
        if (request == null) {
            LogUtil.e(TAG, "sendMsgSync: invalid parameters!");
            return null;
        }
        IAuthConnection authConnection = getAuthConnection(seqId);
        if (authConnection == null) {
            LogUtil.e(TAG, "sendMsgSync: authConnection is null!");
            return null;
        }
        return authConnection.sendMessage(1, 0, seqId, request, timeout);
    }

    public static void setAuthManager(IAuthManager manager) {
        authManager = manager;
    }

    /**
     * Null managers are dropped, so entries added here are never null; no method in this class
     * removes entries, so a registered manager stays for the life of the process.
     */
    public static void setBTAuthManager(IBTAuthManager manager) {
        if (manager == null) {
            return;
        }
        synchronized (btAuthManagerList) {
            btAuthManagerList.add(manager);
        }
    }

    /**
     * Only the generic connection is updated; when it cannot be found, the call just logs.
     */
    public static void setPeerDeviceId(long seqId, String deviceId) {
        LogUtil.i(TAG, new String[]{"setPeerDeviceId begin"});
        if (deviceId == null) {
            LogUtil.e(TAG, "setPeerDeviceId: deviceId is null!");
            return;
        }
        IAuthConnection authConnection = getAuthConnection(seqId);
        if (authConnection == null) {
            LogUtil.e(TAG, "setPeerDeviceId: authConnection is null!");
        } else {
            authConnection.setDeviceId(deviceId);
        }
    }

    /**
     * Applies the same success state and key as postSuccessResult, but goes straight to the
     * generic connection without looking for a Bluetooth connection.
     */
    public static void setSessionkey(long seqId, byte[] sessionKey) {
        LogUtil.i(TAG, new String[]{"setSessionkey: " + (seqId & SEQID_MASK)});
        if (sessionKey == null) {
            LogUtil.e(TAG, "setSessionkey: invalid parameters!");
            return;
        }
        IAuthConnection authConnection = getAuthConnection(seqId);
        if (authConnection == null) {
            LogUtil.e(TAG, "postSuccessResult: authConnection is null!");
            return;
        }
        authConnection.setAuthState(seqId, 100, sessionKey);
    }

    /**
     * Sets the auth result type before calling setAuthFinished on the same connection.
     */
    public static void postSuccessResult(long seqId, byte[] authKey, int authResultType) {
        LogUtil.i(TAG, new String[]{"postSuccessResult: " + (seqId & SEQID_MASK)});
        IAuthConnection authConnection = getAuthConnection(seqId);
        if (authConnection == null) {
            LogUtil.e(TAG, "postSuccessResult: authConnection is null!");
            return;
        }
        authConnection.setAuthResultType(authResultType);
        authConnection.setAuthFinished();
    }
}
