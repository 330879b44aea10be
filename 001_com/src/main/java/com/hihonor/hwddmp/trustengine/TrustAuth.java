/*
 * Drives device authentication through HichainAuthManager and reacts to its callbacks. One shared
 * callback object is handed to each request. Outgoing bytes go out through TransHandler.sendData,
 * finished or failed runs of type 1 or 2 are passed to TcisAuth, and each finish or error then
 * removes the session from AuthSessionMap. startTcisAuthSameId begins a run and
 * processReceivedData feeds the peer's replies into it, both keyed by the same sequence id.
 */
package com.hihonor.hwddmp.trustengine;

import android.util.Log;

import com.hihonor.android.security.deviceauth.HichainAuthManager;

import unnamed.CommonHelpers;

public class TrustAuth {
    // Only the lower 40 bits of a sequence id are written to the log.
    private static final long SEQID_MASK = 0xFFFFFFFFFFL;
    private static final String TAG = "TrustAuth";
    private AuthSessionMap myAuthSessionMap;
    private TcisAuth myTcisAuth = null;
    /**
     * One callback instance serves every sequence id; it keeps no per-session state and tells
     * sessions apart only by the seqId it is given.
     */
    private TrustAuthCallback authCallback = new TrustAuthCallback();

    public TrustAuth() {
        myTcisAuth = TcisAuth.getInstance();
        myAuthSessionMap = AuthSessionMap.getInstance();
    }

    /**
     * The holder class below creates the instance on the first call, relying on the JVM's one-time
     * class initialization.
     */
    public static TrustAuth getInstance() {
        return TrustAuthInnerClass.instance;
    }

    /**
     * Feeds bytes received from the peer into the run identified by seqId; failures are only
     * logged, so the caller gets nothing back.
     */
    public void processReceivedData(long seqId, byte[] data) {
        CommonHelpers.logInfoLong(new StringBuilder("processReceivedData:"), SEQID_MASK & seqId, TAG);
        HichainAuthManager hichainAuth = HichainAuthManager.getInstance(TrustUtils.getMyContext());
        if (hichainAuth == null) {
            Log.e(TAG, "processReceivedData: get instance return null");
            return;
        }
        TrustAuthCallback trustAuthCallback = this.authCallback;
        if (trustAuthCallback == null) {
            Log.e(TAG, "processReceivedData: cb is null");
        }
        if (!hichainAuth.processAuthData(trustAuthCallback, seqId, data)) {
            Log.e(TAG, "processReceivedData: processData return fail");
        }
    }

    public boolean startTcisAuthSameId(long seqId) {
        CommonHelpers.logInfoLong(new StringBuilder("startTcisAuthSameId: "), SEQID_MASK & seqId, TAG);
        HichainAuthManager hichainAuth = HichainAuthManager.getInstance(TrustUtils.getMyContext());
        if (hichainAuth == null) {
            Log.e(TAG, "startTcisAuthSameId: get instance return null");
            return false;
        }
        HichainAuthManager.HichainAuthCallback authCb = this.authCallback;
        if (authCb == null) {
            Log.i(TAG, "startTcisAuthSameId: authCb is null");
        }
        String request = this.myTcisAuth.genTcisSameIdRequestParam();
        if (request == null) {
            Log.e(TAG, "startTcisAuthSameId: generate request parameter fail");
            return false;
        }
        // A nonzero result is reported to the session as an error through TransHandler, yet the
        // method still returns true; false only means the manager or the request parameter was
        // unavailable.
        int ret = hichainAuth.authDevice(this.authCallback, seqId, request);
        if (ret != 0) {
            Log.i(TAG, "startTcisAuthSameId: authDevice fail!");
            TransHandler.postErrorResult(seqId);
        }
        return true;
    }

    private class TrustAuthCallback implements HichainAuthManager.HichainAuthCallback {
        private TrustAuthCallback() {
        }

        @Override
        public boolean onTransmit(long seqId, byte[] data) {
            CommonHelpers.logInfoLong(new StringBuilder("onTransmit: "), SEQID_MASK & seqId, TAG);
            // Outgoing bytes go out under module type 3; the boolean tells HichainAuthManager
            // whether the hand-off succeeded.
            if (TransHandler.sendData(seqId, 3, data)) {
                return true;
            }
            Log.e(TrustAuth.TAG, "onTransmit: sendData fail");
            return false;
        }

        @Override
        public void onFinish(long seqId, int type, String result) {
            CommonHelpers.logInfoLong(new StringBuilder("onFinish: "), SEQID_MASK & seqId, TrustAuth.TAG);
            // Type 0 is only logged, and only types 1 and 2 reach TcisAuth. Their result is
            // handled before the session is removed below, from the map that TransHandler looks
            // sessions up in.
            if (type == 0) {
                Log.i(TrustAuth.TAG, "onFinish: HiChain auth finish");
            } else if (type == 1 || type == 2) {
                Log.i(TrustAuth.TAG, "onFinish: Tcis auth finish");
                TrustAuth.this.myTcisAuth.handleTcisResult(seqId, result);
            } else {
                CommonHelpers.logError("onFinish: unkown authForm", type, TrustAuth.TAG);
            }
            // Removal runs for every type, unknown ones included, so the session ends once its run
            // finishes.
            if (!TrustAuth.this.myAuthSessionMap.removeAuthSession(seqId)) {
                Log.e(TrustAuth.TAG, "onFinish: remove session fail!");
            }
        }

        @Override
        public void onError(long seqId, int type, int errorCode, String errorReturn) {
            Log.i(TrustAuth.TAG, "onError: " + (TrustAuth.SEQID_MASK & seqId) + " errorCode = " + errorCode);
            // Same dispatch as onFinish, with the error code and text passed to TcisAuth for types
            // 1 and 2 before the session is removed.
            if (type == 0) {
                Log.i(TrustAuth.TAG, "onError: HiChain auth error");
            } else if (type == 1 || type == 2) {
                Log.i(TrustAuth.TAG, "onError: Tcis auth error");
                TrustAuth.this.myTcisAuth.handleTcisError(seqId, errorCode, errorReturn);
            } else {
                CommonHelpers.logError("onError: unkown authForm", type, TrustAuth.TAG);
            }
            if (!TrustAuth.this.myAuthSessionMap.removeAuthSession(seqId)) {
                Log.e(TrustAuth.TAG, "onError: remove session fail!");
            }
        }

        @Override
        public String onRequest(long seqId, int type, String param) {
            CommonHelpers.logInfoLong(new StringBuilder("onRequest: "), seqId & TrustAuth.SEQID_MASK, TrustAuth.TAG);
            // Answers every request with a same-id request parameter, ignoring type and param.
            return TrustAuth.this.myTcisAuth.genTcisSameIdRequestParam();
        }

        @Override
        public void onSessionKeyReturned(long seqId, byte[] sessionKey) {
            // Only logs; the key is not stored or forwarded here.
            CommonHelpers.logInfoLong(new StringBuilder("onSessionKeyReturned: "), seqId & TrustAuth.SEQID_MASK, TrustAuth.TAG);
        }
    }

    private static class TrustAuthInnerClass {
        private static final TrustAuth instance = new TrustAuth();

        private TrustAuthInnerClass() {
        }
    }
}
