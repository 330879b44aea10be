/*
 * Entry points for authenticating a peer device over an IAuthConnection. Each verify or receive
 * method first finds or creates an AuthSession in the shared AuthSessionMap under a request id,
 * records the peer's UDID on it, and then passes the id to TrustAuthCommon, TrustAuthPin or
 * TrustEngineTask. A failure after a session was added removes it again, so a later call with the
 * same id can add a fresh one. initTrustEngine should run first, because it stores the Context
 * that onPakeDataReceived passes to failure reports and gives the Context to TrustUtils. The init
 * and de-init methods only forward to singletons.
 */
package com.hihonor.hwddmp.trustengine;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.ddmpdfx.WiFiReportKey;
import com.hihonor.hwddmp.ddmpdfx.WifiDateReport;
import com.hihonor.hwddmp.utils.LogUtil;

public class AuthInterface {
    private static final String TAG = "AuthInterface";

    /**
     * Keeps the low 40 bits of a request id for logging; for example 0x0123456789ABCDEF is logged
     * as 0x6789ABCDEF.
     */
    private static final long SEQID_MASK = 0xffffffffffL;

    /**
     * Set by initTrustEngine and null until then; onPakeDataReceived passes it to WifiDateReport
     * failure reports.
     */
    private static Context mContext = null;

    /**
     * to init auth service.
     */
    public static void initHiChainAuthService() {
        LogUtil.i(TAG, "initHiChainAuthService");
        TrustAuthPin.getInstance().initHiChainAuthService();
    }

    /**
     * to init hichain service.
     */
    public static void initHiChainService() {
        LogUtil.i(TAG, "initHiChainService");
        TrustAuthCommon.getInstance().initHiChainService();
    }

    /**
     * to de init auth service.
     */
    public static void deInitHiChainAuthService() {
        LogUtil.i(TAG,  "initHiChainAuthService");
        TrustAuthPin.getInstance().deInitHiChainAuthService();
    }

    /**
     * to init trust engine
     *
     * @param context the running Environment context
     *
     * @return the init result
     */
    public static boolean initTrustEngine(Context context) {
        LogUtil.i(TAG, "initTrustEngine");
        // With a null context nothing is stored and the HwId receiver is not registered.
        if(context == null) {
            LogUtil.e(TAG, "initTrustEngine: invalid parameters");
            return false;
        }

        mContext = context;
        TrustUtils.setMyContext(context);

        HwIdHandler.registerHwIdReceiver();
        return true;
    }

    /**
     * to verify other device
     *
     * @param conn     connection with other device
     * @param authReqId the auth request id
     * @param authType the authentication type
     * @param pin      the pin code if authonticated by pin
     *
     * @return the verification result
     */
    public static int verifyDeviceDevLvl(IAuthConnection conn, long authReqId, byte authType, String pin) {
        // Returns 0 on success or a negative code: -1 null connection, -2 key already in the map,
        // -3 no device UDID, -5 failed type 1 auth, -6 failed other type with an empty pin, -4
        // failed other type with a pin. Type 1 goes through TrustAuthCommon; types 4 and 8 go
        // through TrustAuthPin with modes 2 and 1.
        LogUtil.i(TAG, "verifyDeviceDevLvl " + (authReqId & SEQID_MASK));
        int retCode = 0;
        if(conn == null) {
            LogUtil.e(TAG, "verifyDeviceDevLvl: parameters invalid");
            return -1;
        }

        // Sessions created here are never discovery sessions.
        AuthSession newAuthSession = new AuthSession(conn, false);
        // The session key is the connection's root key index unless it reports -1, in which case
        // it is the request id. For example, index 7 with request 1000 stores the session under 7,
        // the pin paths start auth with 7, and type 1 still passes 1000.
        long authId = authReqId;
        if (conn.getRootKeyIndex() != -1){
            authId = conn.getRootKeyIndex();
        }
        // addAuthSession refuses a key that is already present, so a second verification under the
        // same key gets -2 instead of replacing the first session.
        boolean authRet = AuthSessionMap.getInstance().addAuthSession(authId, newAuthSession);
        if (authRet == false) {
            return -2;
        }
        String peerId = conn.getDeviceUdid();
        if(peerId == null) {
            LogUtil.e(TAG,  "verifyDeviceDevLvl: getPeerId fail!");
            // The session was already added, so it is removed before returning; this keeps the map
            // and NetworkId's hold counter in step.
            AuthSessionMap.getInstance().removeAuthSession(authId);
            return -3;
        }
        newAuthSession.setPeerId(peerId);

        switch (authType) {
            case 1:
                authRet = TrustAuthCommon.getInstance().startAuth(authReqId, null, true, true);
                break;
            case 4:
                authRet = TrustAuthPin.getInstance().startAuth(authId, 2, pin);
                break;
            case 8:
                authRet = TrustAuthPin.getInstance().startAuth(authId, 1, pin);
                break;
            default:
                // any other auth type counts as a failed authentication
                authRet = false;
                break;
        }

        if (authRet == false) {
            LogUtil.e(TAG,  "verifyDeviceDevLvl: auth fail, authType:" + authType);
            AuthSessionMap.getInstance().removeAuthSession(authId);
            // Any type other than 1, including unknown ones from the default branch, is judged by
            // the pin. For example, authType 4 with pin "" gives -6, and authType 9 with pin
            // "1234" gives -4.
            if(authType != 1){
                if(TextUtils.isEmpty(pin)){
                    retCode = -6;
                    LogUtil.e(TAG,"get auth pin get key fail");
                }else{
                    retCode = -4;
                }
            }else{
                retCode = -5;
            }
        }

        // retCode stays 0 only when startAuth succeeded; the session then stays in the map for the
        // running authentication.
        return retCode;
    }

    /**
     * to verify other device.
     *
     * @param conn conn with other device
     * @param authReqId the auth request id
     * @param groupId the group id
     *
     * @return the verification result.
     */
    public static boolean verifyDeviceSessLvl(IAuthConnection conn, long authReqId, String groupId, String serverAuthState) {
        // Unlike verifyDeviceDevLvl, this reuses a session already stored under authReqId, such as
        // one created by initServerAuthState or onDataReceived, and checks the UDID only when it
        // creates a new session. A null groupId is only logged and is still passed on to
        // startAuth.
        LogUtil.i(TAG, "verifyDeviceSessLvl " + (authReqId & SEQID_MASK));
        if (conn == null){
            LogUtil.e(TAG, "verifyDeviceSessLvl: conn is invalid");
            return false;
        }
        if(groupId == null) {
            LogUtil.i(TAG, "verifyDeviceSessLvl: groupId is invalid");
        }

        AuthSession newAuthSession = AuthSessionMap.getInstance().getAuthSession(authReqId);
        if (newAuthSession == null) {
            newAuthSession = new AuthSession(conn, false);
            boolean authRet = AuthSessionMap.getInstance().addAuthSession(authReqId, newAuthSession);
            if (authRet == false) {
                LogUtil.e(TAG, "verifyDeviceSessLvl: add auth session fail!");
                return false;
            }

            String peerId = conn.getDeviceUdid();
            if(TextUtils.isEmpty(peerId)) {
                LogUtil.e(TAG,  "verifyDeviceSessLvl: getPeerId fail");
                AuthSessionMap.getInstance().removeAuthSession(authReqId);
                return false;
            }
            newAuthSession.setPeerId(peerId);
        }
        // The peer auth state is stored only when it is non-empty, so an empty value keeps any
        // state set earlier on a reused session.
        if(!TextUtils.isEmpty(serverAuthState)){
            LogUtil.i(TAG, "verifyDeviceSessLvl: serverAuthState is valid");

            newAuthSession.setPeerAuthState(serverAuthState);
        }

        // On failure the session is removed even if it existed before this call.
        boolean authRet = TrustAuthCommon.getInstance().startAuth(authReqId, groupId, false, true);
        if (authRet == false) {
            LogUtil.e(TAG, "verifyDeviceSessLvl: startAuth fail");
            AuthSessionMap.getInstance().removeAuthSession(authReqId);
            return false;
        }

        return true;
    }

    /**
     * check auth state is valid ot not.
     *
     * @param authReqId the auth request id
     * @param groupId the group id
     * @param peerId the peerId needing auth
     *
     * @return the auth state result.
     */
    public static String getAuthState(long authReqId, String groupId, String peerId) {
        // An empty string means invalid input: groupId may be empty but not null, and peerId must
        // be non-empty. The final argument is true here, while initServerAuthState passes false.
        LogUtil.i(TAG, "getAuthState: ");

        if(groupId == null || TextUtils.isEmpty(peerId)) {
            LogUtil.e(TAG, "getAuthState: parameters invalid!");
            return new String();
        }

        return TrustAuthCommon.getInstance().getAuthState(authReqId, groupId, peerId, true);
    }

    /**
     * to change other device auth state
     *
     * @param conn conn with other device
     * @param authReqId authReqId
     * @param serverAuthState authState
     *
     * @return the verification result.
     */
    public static String initServerAuthState(IAuthConnection conn, long authReqId, String groupId, String serverAuthState) {
        // Returns the state from getAuthState, or an empty string on any failure. The session gets
        // the peer UDID and the given server state before getAuthState and startAuth are called
        // with the same authReqId.
        LogUtil.i(TAG, "initServerAuthState");
        if (conn == null || groupId == null || TextUtils.isEmpty(serverAuthState)) {
            LogUtil.e(TAG, "initServerAuthState: parameters invalid!");
            return new String();
        }

        AuthSessionMap authSessionMap = AuthSessionMap.getInstance();
        if(authSessionMap == null) {
            LogUtil.e(TAG,  "initServerAuthState: get AuthSessionMap instance fail!");
            return new String();
        }

        AuthSession newAuthSession = authSessionMap.getAuthSession(authReqId);
        if(newAuthSession == null) {
            LogUtil.i(TAG,  "initServerAuthState: new auth session");
            newAuthSession = new AuthSession(conn, false);

            boolean authRet = authSessionMap.addAuthSession(authReqId, newAuthSession);
            if(authRet == false) {
                LogUtil.e(TAG,  "initServerAuthState: add auth session fail!");
                return new String();
            }
        }

        // The UDID is set on both new and reused sessions, replacing any earlier peer id.
        String peerId = conn.getDeviceUdid();
        if(TextUtils.isEmpty(peerId)) {
            LogUtil.e(TAG,  "initServerAuthState: get peerId fail!");
            AuthSessionMap.getInstance().removeAuthSession(authReqId);
            return new String();
        }
        newAuthSession.setPeerId(peerId);
        newAuthSession.setPeerAuthState(serverAuthState);

        // A null or empty state counts as failure and the session is dropped.
        String authState = TrustAuthCommon.getInstance().getAuthState(authReqId, groupId, peerId, false);
        if(authState == null || authState.isEmpty()) {
            LogUtil.e(TAG, "initServerAuthState: getAuthState fail");
            AuthSessionMap.getInstance().removeAuthSession(authReqId);
            return new String();
        }

        // If starting auth fails, the session is removed and the caller gets an empty string
        // instead of the state computed above.
        boolean authRet = TrustAuthCommon.getInstance().startAuth(authReqId, groupId, false, false);
        if(!authRet) {
            LogUtil.e(TAG, "initServerAuthState: startAuth fail");
            AuthSessionMap.getInstance().removeAuthSession(authReqId);
            authState = new String();
        }

        return authState;
    }

    /**
     * to receive pake data
     *
     * @param conn     connection with other device
     * @param authReqId the auth request Id
     * @param data     the data received
     * @param reportKey     dfx report key
     */
    public static void onPakeDataReceived(IAuthConnection conn, long authReqId, byte[] data, WiFiReportKey reportKey) {
        // reportKey is read before any check, so it must be non-null. The failure reports below
        // use mContext, which is null until initTrustEngine has run.
        LogUtil.i(TAG,"007 /008 package  DataReceived seq:" + reportKey.getTraceid());
        if(conn == null) {
            LogUtil.e(TAG, "onPakeDataReceived: invalid parameters!");
            WifiDateReport.getInstance().reportFailed(reportKey, mContext, 500074,
                "The connection is not available");
            return;
        }

        if(data == null) {
            LogUtil.e(TAG, "onPakeDataReceived: invalid parameters!");
            WifiDateReport.getInstance().reportFailed(reportKey, mContext, 500073,
                "The data returned by the peer is null");
            return;
        }

        AuthSessionMap authSessionMap = AuthSessionMap.getInstance();
        if(authSessionMap == null) {
            LogUtil.e(TAG,  "onPakeDataReceived: get AuthSessionMap instance fail!");
            return;
        }

        // The first message for an unknown authReqId creates and registers a session for it. On
        // this path only a null UDID is rejected, not an empty one.
        AuthSession newAuthSession = authSessionMap.getAuthSession(authReqId);
        if(newAuthSession == null) {
            LogUtil.i(TAG,  "onPakeDataReceived: new auth session message received");
            newAuthSession = new AuthSession(conn, false);

            boolean authRet = authSessionMap.addAuthSession(authReqId, newAuthSession);
            if(authRet == false) {
                LogUtil.e(TAG,  "onPakeDataReceived: add auth session fail!");
                return;
            }

            String peerId = conn.getDeviceUdid();
            if(peerId == null) {
                LogUtil.e(TAG,  "verifyDevice: getPeerId fail!");
                authSessionMap.removeAuthSession(authReqId);
                return;
            }
            newAuthSession.setPeerId(peerId);
        }

        // All pake data goes to TrustAuthPin, whether the session already existed or was just
        // created.
        TrustAuthPin.getInstance().processReceivedData(authReqId, data);
    }

    /**
     * to receive other device data
     *
     * @param conn     connection with other device
     * @param authReqId the auth request Id
     * @param msgType     the message type
     * @param data     the data received
     */
    public static void onDataReceived(IAuthConnection conn, int msgType, long authReqId, byte[] data) {
        // Session setup works as in onPakeDataReceived; after it, msgType chooses the handler: 1
        // goes to TrustEngineTask and 3 goes to TrustAuthCommon.
        LogUtil.i(TAG,  "onDataReceived");
        if(conn == null || data == null) {
            LogUtil.e(TAG,  "onDataReceived: invalid parameters!");
            return;
        }

        AuthSessionMap authSessionMap = AuthSessionMap.getInstance();
        if(authSessionMap == null) {
            LogUtil.e(TAG,  "onDataReceived: get AuthSessionMap instance fail!");
            return;
        }

        AuthSession newAuthSession = authSessionMap.getAuthSession(authReqId);
        if(newAuthSession == null) {
            LogUtil.i(TAG,  "onDataReceived: new auth session message received");
            newAuthSession = new AuthSession(conn, false);

            boolean authRet = authSessionMap.addAuthSession(authReqId, newAuthSession);
            if(authRet == false) {
                LogUtil.e(TAG,  "onDataReceived: add auth session fail!");
                return;
            }

            String peerId = conn.getDeviceUdid();
            if(peerId == null) {
                LogUtil.e(TAG,  "verifyDevice: getPeerId fail!");
                authSessionMap.removeAuthSession(authReqId);
                return;
            }
            newAuthSession.setPeerId(peerId);
        }

        switch (msgType) {
            case 1:
                TrustEngineTask.getInstance().processReceivedData(authReqId, data);
                break;
            case 3:
                TrustAuthCommon.getInstance().processReceivedData(authReqId, data);
                break;
            // For any other msgType the data is dropped, and a session created above stays in the
            // map.
            default:
                LogUtil.e(TAG,  "onDataReceived: unknown module: " + msgType);
                break;
        }
    }
}
