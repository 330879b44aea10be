/*
 * Runs device authentication through a HichainAuthManager, keyed by a seqId whose AuthSession must
 * already be registered in AuthSessionMap. startAuth builds a JSON request from that session and
 * passes it to authDevice, and processReceivedData feeds the peer's bytes back into the manager.
 * The inner callback answers the manager's transmit, request, session-key, finish and error
 * events. Results go out through TransHandler, and same-ID peers are added to or removed from
 * TcisSameIdGroup. The session is removed on finish, on error, or when processAuthData rejects
 * data, so no later event for that seqId finds it.
 */
package com.hihonor.hwddmp.trustengine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.android.security.deviceauth.HichainAuthManager;
import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.utils.CommonUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;

/**
 * One shared instance is reached through getInstance; every instance builds its own callback and
 * passes it to HichainAuthManager.getInstance.
 */
public class TrustAuthCommon {
    private static final String TAG = "TrustAuthCommon";
    /**
     * Passed as the id type to isPotentialTrustedDevice, which is given a udid.
     */
    private static final int ID_TYPE = 2;
    /**
     * Compared with the authForm the manager reports in onError and onFinish to decide
     * TcisSameIdGroup membership changes.
     */
    private static final int SAME_ID_AUTH_FORM = 1;
    private static final int CROSS_ID_AUTH_FORM = 2;
    private static final int NON_ID_AUTH_FORM = 0;
    /**
     * Sent as keyLength in both device-level and session-level request parameters.
     */
    private static final int KEY_LENGTH = 16;
    /**
     * May be null, so addMemberToGroup checks it before reporting a group-list failure.
     */
    private ReportConstructErrorType mReportConstructErrorType;

    private static final long SEQID_MASK = 0xFFFFFFFFFFL; // seqId has 40 valid bits

    private HichainAuthManager hichainAuthManager;
    private AuthSessionMap myAuthSessionMap;
    private TrustAuthCallback callback;

    /**
     * The holder class is initialised only on the first getInstance call, and JVM class
     * initialisation creates INSTANCE once.
     */
    private static class TrustAuthCommonInnerClass {
        private static final TrustAuthCommon INSTANCE = new TrustAuthCommon();
    }

    /**
     * The callback must exist before HichainAuthManager.getInstance runs, because it is passed as
     * the manager's event sink.
     */
    public TrustAuthCommon() {
        mReportConstructErrorType = DeviceInfoUtils.getReportElements();
        callback = new TrustAuthCallback();
        myAuthSessionMap = AuthSessionMap.getInstance();
        hichainAuthManager = HichainAuthManager.getInstance(TrustUtils.getMyContext(), callback);
    }

    public static TrustAuthCommon getInstance() {
        return TrustAuthCommonInnerClass.INSTANCE;
    }

    /**
     * Builds the client-side request for device-level auth, for example {"peerConnDeviceId":<peer
     * udid>,"isDeviceLevel":true,"servicePkgName":<own package>,"keyLength":16,"isClient":true}.
     * On any failure it returns an empty string, which startAuth treats as failure.
     */
    private String generateDeviceLevelAuthParam(long seqId) {
        Log.i(TAG, "generateDeviceLevelAuthParam");
        try {
            JSONObject paramJson = new JSONObject();

            String peerId = getPeerUdid(seqId);
            if (TextUtils.isEmpty(peerId)) {
                Log.e(TAG, "generateDeviceLevelAuthParam: getPeerUdid fail");
                return new String();
            }
            paramJson.put("peerConnDeviceId", peerId);
            paramJson.put("isDeviceLevel", true);
            paramJson.put("servicePkgName", getPackageName());
            paramJson.put("keyLength", KEY_LENGTH);
            paramJson.put("isClient", true);
            // deviceId is added only for version-1 connections. If the session or its connection
            // is missing, isV1Device returns false and the key is simply left out.
            if (isV1Device(seqId)) {
                String myDeviceId = TrustUtils.getMyDeviceId();
                if (TextUtils.isEmpty(myDeviceId)) {
                    Log.e(TAG, "generateDeviceLevelAuthParam: getMyDeviceId fail");
                    return new String();
                }
                paramJson.put("deviceId", myDeviceId);
            }
            return paramJson.toString();
        } catch (JSONException e) {
            Log.e(TAG, "generateDeviceLevelAuthParam: json put fail: " + e.getMessage());
            return new String();
        }
    }

    /**
     * Builds the request for session-level auth. Unlike the device-level form it carries the
     * peer's auth state, an optional groupId and the caller's isClient flag.
     */
    private String generateSessionLevelAuthParam(long seqId, String groupId, boolean isClient) {
        Log.i(TAG, "generateSessionLevelAuthParam");
        try {
            JSONObject paramJson = new JSONObject();
            String peerId = getPeerUdid(seqId);
            if (TextUtils.isEmpty(peerId)) {
                Log.e(TAG, "generateSessionLevelAuthParam: getPeerUdid fail");
                return new String();
            }
            paramJson.put("peerConnDeviceId", peerId);
            String peerAuthState = getPeerAuthState(seqId);
            // A missing auth state fails only on the server side, for example isClient=false with
            // no state gives an empty string. A client request is sent without peerAuthState.
            if (TextUtils.isEmpty(peerAuthState)) {
                Log.i(TAG, "generateSessionLevelAuthParam: getPeerAuthState fail");
                // a missing authState is permitted for the client
                if (!isClient) {
                    Log.e(TAG, "generateSessionLevelAuthParam: authState is invalid in server");
                    return new String();
                }
            } else {
                Log.i(TAG, "generateSessionLevelAuthParam: peerAuthState is valid");
                paramJson.put("peerAuthState", peerAuthState);
            }
            // groupId is included only when non-empty, so null and "" both leave the key out.
            if (!TextUtils.isEmpty(groupId)) {
                Log.i(TAG, "generateSessionLevelAuthParam: groupId is valid");
                paramJson.put("groupId", groupId);
            }
            paramJson.put("servicePkgName", getPackageName());
            paramJson.put("keyLength", KEY_LENGTH);
            paramJson.put("isClient", isClient);
            return paramJson.toString();
        } catch (JSONException e) {
            Log.e(TAG, "generateSessionLevelAuthParam: json put fail: " + e.getMessage());
            return new String();
        }
    }

    private String getPackageName() {
        Context context = TrustUtils.getMyContext();
        String packageName = context.getPackageName();
        Log.d(TAG, "getPackageName: get Package Name = " + packageName);
        return packageName;
    }

    /**
     * Returns an empty string when no session is registered for seqId; otherwise returns whatever
     * the session holds, which may itself be empty.
     */
    private String getPeerAuthState(long seqId) {
        AuthSession authSession = myAuthSessionMap.getAuthSession(seqId);
        if (authSession == null) {
            Log.e(TAG, "getPeerAuthState: getPeerAuthState fail");
            return new String();
        }
        return authSession.getPeerAuthState();
    }

    /**
     * Peer udid comes from the AuthSession itself. Request parameters and the group-membership
     * check use it.
     */
    private String getPeerUdid(long seqId) {
        AuthSession authSession = myAuthSessionMap.getAuthSession(seqId);
        if (authSession == null) {
            Log.e(TAG, "getPeerUdid: get authSession fail");
            return new String();
        }
        return authSession.getPeerId();
    }

    /**
     * Unlike getPeerUdid, this id comes from the session's auth connection. It is the key used for
     * TcisSameIdGroup membership.
     */
    private String getPeerUuid(long seqId) {
        Log.i(TAG, "getPeerUuid");
        AuthSession authSession = myAuthSessionMap.getAuthSession(seqId);
        if (authSession == null) {
            Log.e(TAG, "getPeerUuid: get authSession fail");
            return new String();
        }
        IAuthConnection authConnection = authSession.getAuthConnection();
        if (authConnection == null) {
            Log.e(TAG, "getPeerUuid: get AuthConnection fail");
            return new String();
        }
        return authConnection.getDeviceId();
    }

    /**
     * Only a deviceId type version of exactly 1 counts as v1. A missing session or connection is
     * treated as not v1.
     */
    private boolean isV1Device(long seqId) {
        AuthSession authSession = myAuthSessionMap.getAuthSession(seqId);
        if (authSession == null) {
            Log.e(TAG, "isV1Device: get authSession fail");
            return false;
        }
        IAuthConnection authConnection = authSession.getAuthConnection();
        if (authConnection == null) {
            Log.e(TAG, "isV1Device: get AuthConnection fail");
            return false;
        }
        if (authConnection.getDeviceIdTypeVersion() == 1) {
            Log.d(TAG, "isV1Device: v1 device");
            return true;
        }
        Log.d(TAG, "isV1Device: v2 device");
        return false;
    }

    /**
     * Only arg is validated. seqId and peerId go to the manager unchanged, and an empty string
     * signals rejection.
     */
    public String getAuthState(long seqId, String peerId, String arg, boolean isClient) {
        Log.i(TAG, "getAuthState");
        if (arg == null || arg.isEmpty()) {
            Log.e(TAG, "getAuthState: parameters invalid!");
            return new String();
        }
        if (hichainAuthManager == null) {
            Log.e(TAG, "getAuthState: get instance return null");
            return new String();
        }
        return hichainAuthManager.getAuthState(seqId, peerId, arg);
    }

    public void initHiChainService() {
        Log.i(TAG, "initHiChainService");
        if (hichainAuthManager == null) {
            Log.e(TAG, "getAuthState: get instance return null");
            return;
        }
        hichainAuthManager.startGroupManageService();
    }

    /**
     * Checks trust with the manager by udid using ID_TYPE. An empty udid or a missing manager
     * returns false without a query.
     */
    public boolean isTrustDevice(String udid) {
        if (TextUtils.isEmpty(udid)) {
            Log.e(TAG, "isTrustDevice: deviceId null");
            return false;
        }
        if (hichainAuthManager == null) {
            Log.e(TAG, "isTrustDevice: hichainAuthManager null");
            return false;
        }
        boolean isTrustDevice = hichainAuthManager.isPotentialTrustedDevice(ID_TYPE, udid, true);
        Log.i(TAG, "isTrustDevice:" + isTrustDevice);

        return isTrustDevice;
    }

    /**
     * A failed processAuthData drops the session, so later callbacks for this seqId find no
     * session and stop early. A null callback is only logged, and processing continues.
     */
    public void processReceivedData(long seqId, byte[] data) {
        CommonHelpers.logInfoLong(new StringBuilder("processReceivedData:"), (seqId & SEQID_MASK), TAG);

        if (hichainAuthManager == null) {
            Log.e(TAG, "processReceivedData: get instance return null");
            return;
        }

        if (callback == null) {
            Log.e(TAG, "processReceivedData: cb is null");
        }

        if (!hichainAuthManager.processAuthData(seqId, data)) {
            Log.e(TAG, "processReceivedData: processData return fail");
            if (myAuthSessionMap.getAuthSession(seqId) == null) {
                Log.e(TAG, "processReceivedData: no match authSession found!");
            } else {
                // Only the low 40 bits are logged; for example 0x0123456789ABCDEF is printed as
                // 0x6789ABCDEF in decimal form.
                Log.i(TAG, "processReceivedData: removeAuthSession: " + (seqId & SEQID_MASK));
                myAuthSessionMap.removeAuthSession(seqId);
            }
        }
    }

    /**
     * True means only that authDevice accepted the request (returned 0). The outcome arrives later
     * through onFinish or onError on the callback.
     */
    public boolean startAuth(long seqId, String groupId, boolean isDeviceLevel, boolean isClient) {
        Log.i(TAG, "startAuth");
        if (hichainAuthManager == null) {
            Log.e(TAG, "startAuth: get instance return null");
            return false;
        }
        String authParam;
        if (isDeviceLevel) {
            Log.i(TAG, "startAuth: device level auth");
            authParam = generateDeviceLevelAuthParam(seqId);
        } else {
            Log.i(TAG, "startAuth: session level auth");
            authParam = generateSessionLevelAuthParam(seqId, groupId, isClient);
        }
        // Both builders use the empty string as their failure value, so no request reaches the
        // manager without a peer udid.
        if (authParam.isEmpty()) {
            Log.e(TAG, "startAuth: generate request parameter fail");
            return false;
        }
        int result = hichainAuthManager.authDevice(seqId, authParam);
        if (result != 0) {
            Log.e(TAG, "startAuth: authDevice fail!");
            return false;
        }
        return true;
    }

    /**
     * An inner, non-static class, so it reads the enclosing instance's session map and report
     * object.
     */
    private class TrustAuthCallback implements HichainAuthManager.HichainAuthCallback {
        /**
         * Adds the peer's connection id to TcisSameIdGroup only if the peer udid is in the first
         * listed group. An error is reported only for a null list; an empty list just returns.
         */
        private void addMemberToGroup(long seqId) {
            Log.i(TAG, "addMemberToGroup");
            String peerId = getPeerUdid(seqId);
            if (TextUtils.isEmpty(peerId)) {
                Log.e(TAG, "addMemberToGroup: getPeerUdid fail");
                return;
            }

            List<String> groupList = TcisSameIdGroup.getInstance().getGroupList();
            if (groupList == null || groupList.isEmpty()) {
                Log.e(TAG, "addMemberToGroup: getGroupList fail");
                if (groupList == null) {
                    if (mReportConstructErrorType != null) {
                        mReportConstructErrorType.reportDistributedNetInterfaceFailed(
                            ReportEvent.DistrutedNetInterfaceInvalid.CALL_GROUP_INFO_INTERFACE_FAILED
                            .getErrorCode());
                    }
                }
                return;
            }
            // Only the first group is checked, even when the list holds several.
            String groupId = groupList.get(0);
            if (TextUtils.isEmpty(groupId)) {
                Log.e(TAG, "addMemberToGroup: get groupId fail");
                return;
            }
            if (!TrustedDeviceChangeHandler.getInstance().checkDeviceInGroup(TrustUtils.getMyContext(), groupId,
                peerId)) {
                Log.e(TAG, "addMemberToGroup: checkDeviceInGroup fail");
                return;
            }
            String peerUuid = getPeerUuid(seqId);
            if (TextUtils.isEmpty(peerUuid)) {
                Log.e(TAG, "addMemberToGroup: getPeerUuid fail");
                return;
            }
            TcisSameIdGroup.getInstance().addTcisSameIdMember(peerUuid);
        }

        @Override
        public void onError(long seqId, int authForm, int errorCode, String errorReturn) {
            Log.e(TAG, "onError:" + (seqId & SEQID_MASK) + ",authForm=" + authForm + ",errorCode=" + errorCode);
            String peerUuid = getPeerUuid(seqId);
            if (TextUtils.isEmpty(peerUuid)) {
                Log.e(TAG, "onError: getPeerUuid fail!");
            } else if (authForm == SAME_ID_AUTH_FORM && errorCode != 2046820388) {
                Log.e(TAG, "onError: error is not caused by service timeout");
                TcisSameIdGroup.getInstance().removeTcisSameIdMember(peerUuid);
            } else {
                Log.e(TAG, "onError: error is caused by service timeout");
            }
            // Sent on every branch, even when the peer id could not be found.
            TransHandler.postErrorResult(seqId);
            if (!myAuthSessionMap.removeAuthSession(seqId)) {
                Log.e(TAG, "onError: remove session fail!");
            }
        }

        @Override
        public void onFinish(long seqId, int authForm, String userPrivateRequest) {
            Log.i(TAG, "onFinish: " + (seqId & SEQID_MASK) + ",authForm=" + authForm);
            byte[] sessionKey;
            if (userPrivateRequest == null) {
                Log.e(TAG, "onFinish: invalid parameters");
                return;
            }
            try {
                JSONObject paramJson = new JSONObject(userPrivateRequest);
                sessionKey = TrustUtils.hexStrToByteArray(paramJson.getString("sessionKey"));
            } catch (JSONException e) {
                CommonHelpers.logExceptionMessage(e, new StringBuilder("onFinish: json get fail: "), TAG);
                return;
            }
            // The session is checked after the key is parsed, so a stale seqId is rejected before
            // any group change or result.
            if (myAuthSessionMap.getAuthSession(seqId) == null) {
                Log.e(TAG, "onFinish: no match authSession found!");
                return;
            }
            // Other auth forms skip group membership but still post the success result with their
            // authForm.
            if (authForm == SAME_ID_AUTH_FORM) {
                String peerUuid = getPeerUuid(seqId);
                if (!TextUtils.isEmpty(peerUuid)) {
                    TcisSameIdGroup.getInstance().addTcisSameIdMember(peerUuid);
                } else {
                    Log.e(TAG, "onFinish: getPeerUuid fail!");
                }
            }
            TransHandler.postSuccessResult(seqId, sessionKey, authForm);
            if (!myAuthSessionMap.removeAuthSession(seqId)) {
                Log.e(TAG, "onFinish: remove session fail!");
            }
        }

        @Override
        public String onRequest(long seqId, int operationCode, String reqParams) {
            CommonHelpers.logInfoLong(new StringBuilder("onRequest: "), (seqId & SEQID_MASK), TAG);
            String certInfo = new String();
            try {
                JSONObject certJson = new JSONObject();
                String peerId = getPeerUdid(seqId);
                if (TextUtils.isEmpty(peerId)) {
                    Log.e(TAG, "onRequest: getPeerUdid fail");
                    return new String();
                }
                certJson.put("peerConnDeviceId", peerId);
                certJson.put("confirmation", -2147483642);
                String myDeviceId;
                // The local id source follows the peer's id version: TrustUtils for v1 peers,
                // CommonUtils for all others.
                if (isV1Device(seqId)) {
                    myDeviceId = TrustUtils.getMyDeviceId();
                } else {
                    myDeviceId = CommonUtils.getLocalDeviceId();
                }
                if (TextUtils.isEmpty(myDeviceId)) {
                    Log.e(TAG, "onRequest: get local id fail");
                    return new String();
                }
                certJson.put("deviceId", myDeviceId);
                certInfo = certJson.toString();
            } catch (JSONException e) {
                Log.e(TAG, "onRequest: json put fail: " + e.getMessage());
            }

            return certInfo;
        }

        @Override
        public void onSessionKeyReturned(long seqId, byte[] sessionKey) {
            CommonHelpers.logInfoLong(new StringBuilder("onSessionKeyReturned: "), (seqId & SEQID_MASK), TAG);
            if (sessionKey == null) {
                Log.e(TAG, "onSessionKeyReturned: invalid parameters");
                return;
            }
            addMemberToGroup(seqId);
            TransHandler.setSessionkey(seqId, sessionKey);
        }

        @Override
        public boolean onTransmit(long seqId, byte[] data) {
            CommonHelpers.logInfoLong(new StringBuilder("onTransmit: "), (seqId & SEQID_MASK), TAG);
            if (!TransHandler.sendData(seqId, 3, data)) {
                Log.e(TAG, "onTransmit: sendData fail");
                return false;
            }
            return true;
        }
    }
}
