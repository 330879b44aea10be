/*
 * Process-wide registry mapping a long request id to its AuthSession. The map is static and
 * guarded by mapLock, so all lookups and changes are serialized, and the single instance comes
 * from a lazily loaded holder class. Each successful add raises NetworkId's hold counter and each
 * successful remove lowers it, so the counter follows the number of live sessions. updateAuthReqId
 * moves a session to a new key without changing the counter.
 */
package com.hihonor.hwddmp.trustengine;

import com.hihonor.hwddmp.deviceinfo.NetworkId;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.HashMap;

class AuthSessionMap {
    private static final String TAG = "AuthSessionMap";

    /**
     * Static, so it is shared by any instance; it is only accessed inside synchronized(mapLock).
     */
    private static HashMap<Long, AuthSession> authMap = new HashMap<Long, AuthSession>();
    private static final Object mapLock = new Object();

    /**
     * The holder class is initialised on the first getInstance call, which gives one instance
     * without explicit locking.
     */
    private static class AuthSessionMapInnerClass {
        private static final AuthSessionMap instance = new AuthSessionMap();
    }

    public static AuthSessionMap getInstance() {
        return AuthSessionMapInnerClass.instance;
    }

    public boolean addAuthSession(long authReqId, AuthSession authSession) {
        LogUtil.i(TAG, "addAuthSession, authReqId:" + authReqId + ", auth:" + authSession);
        // The check and the put happen under one lock, so two threads cannot both add the same id,
        // and an existing entry is never overwritten.
        synchronized (mapLock) {
            if (authMap.containsKey(Long.valueOf(authReqId))) {
                LogUtil.e(TAG,  "addAuthSession: authMap put fail!");
                return false;
            }
            authMap.put(Long.valueOf(authReqId), authSession);
        }

        // The counter is raised outside the lock, and only after a successful put.
        NetworkId.increaseHoldCounter();
        return true;
    }

    public AuthSession getAuthSession(long authReqId) {
        LogUtil.i(TAG, "getAuthSession");

        AuthSession authSession = null;
        synchronized (mapLock) {
            authSession = authMap.get(Long.valueOf(authReqId));
        }

        if (authSession == null) {
            LogUtil.i(TAG,  "getAuthSession: no match authSession found!");
        }

        return authSession;
    }

    public boolean removeAuthSession(long authReqId) {
        LogUtil.i(TAG,  "removeAuthSession, authReqId:" + authReqId);
        synchronized (mapLock) {
            // Removing an absent id returns false and leaves the counter unchanged.
            AuthSession testSession = authMap.remove(Long.valueOf(authReqId));
            if(testSession == null) {
                LogUtil.e(TAG,  "removeAuthSession: authMap remove fail!");
                return false;
            }
        }

        NetworkId.decreaseHoldCounter();
        return true;
    }

    public boolean updateAuthReqId(long oldAuthReqId, long newAuthReqId) {
        LogUtil.i(TAG,  "updateAuthReqId, oldId:" + oldAuthReqId + ", newId:" + newAuthReqId);

        synchronized (mapLock) {
            // Example: moving 5 to 9 when 9 is free leaves only 9. If 9 is taken, the session goes
            // back under 5 and false is returned. Equal old and new ids return true with the map
            // unchanged.
            AuthSession testSession = authMap.remove(Long.valueOf(oldAuthReqId));
            if(testSession == null) {
                LogUtil.e(TAG,  "updateAuthReqId: authMap remove fail!");
                return false;
            }
            if (authMap.containsKey(Long.valueOf(newAuthReqId))) {
                authMap.put(Long.valueOf(oldAuthReqId), testSession);
                LogUtil.e(TAG,  "updateAuthReqId: authMap put fail!");
                return false;
            }
            authMap.put(Long.valueOf(newAuthReqId), testSession);
            return true;
        }

    }

}
