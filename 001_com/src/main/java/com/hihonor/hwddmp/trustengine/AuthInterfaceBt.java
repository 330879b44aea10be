/*
 * Bluetooth counterpart of AuthInterface, working on IBTAuthConn connections. Sessions go into the
 * same shared AuthSessionMap, keyed either by the connection's global sequence or by the given
 * request id. Authentication and incoming data are passed to TrustAuth and TrustEngineTask. One
 * initTrustEngine overload also hands the Bluetooth manager to TransHandler before the context is
 * set.
 */
package com.hihonor.hwddmp.trustengine;

import android.content.Context;

import com.hihonor.hwddmp.authmanager.bluetooth.IBTAuthConn;
import com.hihonor.hwddmp.authmanager.bluetooth.IBTAuthManager;
import com.hihonor.hwddmp.utils.LogUtil;

public class AuthInterfaceBt {
    private static final String TAG = "AuthInterfaceBt";

    /**
     * Same 40-bit mask as in AuthInterface, used only to shorten ids in logs.
     */
    private static final long SEQID_MASK = 0xffffffffffL;

    /**
     * to init trust engine
     *
     * @param context the running Environment context
     *
     * @return the init result
     */
    public static boolean initTrustEngine(Context context) {
        LogUtil.i(TAG, "initTrustEngine begin");
        if(context == null) {
            LogUtil.e(TAG, "initTrustEngine: invalid parameters");
            return false;
        }

        // Only TrustUtils receives the context; nothing is kept in this class.
        TrustUtils.setMyContext(context);

        HwIdHandler.registerHwIdReceiver();
        return true;
    }

    /**
     * to init trust engine
     *
     * @param context the running Environment context
     * @param bluetoothManager bluetooth manager instance
     *
     * @return the init result
     */
    public static boolean initTrustEngine(Context context, IBTAuthManager bluetoothManager) {
        LogUtil.i(TAG, "initTrustEngine begin");
        if(context == null) {
            LogUtil.e(TAG, "initTrustEngine: invalid parameters");
            return false;
        }

        // bluetoothManager is not null-checked and is stored before the context.
        TransHandler.setBTAuthManager(bluetoothManager);
        TrustUtils.setMyContext(context);

        HwIdHandler.registerHwIdReceiver();
        return true;
    }

    /**
     * to verify other device
     *
     * @param conn     connection with other device
     *
     * @return the verification result
     */
    public static boolean verifyDevice(IBTAuthConn conn) {
        // conn is dereferenced without a null check, so callers must pass a live connection.
        LogUtil.i(TAG, "verifyDevice begin");

        AuthSessionMap authSessionMap = AuthSessionMap.getInstance();
        if(authSessionMap == null) {
            LogUtil.e(TAG,  "verifyDevice: get AuthSessionMap instance fail!");
            return false;
        }

        // The connection's global sequence is both the session key and the id given to
        // startTcisAuthSameId. Data for this auth must therefore reach onDataReceived with the
        // same id to find the session; with any other id a new session is created.
        long seqId = conn.getGlobalSeq();
        LogUtil.i(TAG,  "verifyDevice: seqId " + (seqId & SEQID_MASK));

        String peerId = conn.getPeerDevice();
        // Null and empty peer ids are both rejected before any session is added, so this path
        // needs no cleanup.
        if(peerId == null || peerId.length() < 1) {
            LogUtil.e(TAG,  "onDataReceived: get peerId fail!");
            return false;
        }

        // The peer id is set before the session is put into the map, so other readers never see it
        // without one.
        AuthSession newAuthSession = new AuthSession(conn);
        newAuthSession.setPeerId(peerId);

        boolean authRet = authSessionMap.addAuthSession(seqId, newAuthSession);
        if(authRet == false) {
            LogUtil.e(TAG,  "verifyDevice: add auth session fail!");
            return false;
        }

        TrustAuth instance = TrustAuth.getInstance();
        if(instance == null) {
            LogUtil.e(TAG,  "verifyDevice: get TrustAuth instance fail!");
            return false;
        }

        // The result of startTcisAuthSameId is returned unchanged.
        authRet = instance.startTcisAuthSameId(seqId);
        return authRet;
    }

    /**
     * to receive other device data
     *
     * @param conn     connection with other device
     * @param authReqId the auth request Id
     * @param data     the data received
     */
    public static void onDataReceived(IBTAuthConn conn, int msgType, long authReqId, byte[] data) {
        LogUtil.i(TAG,  "onDataReceived begin");
        if(conn == null || data == null) {
            LogUtil.e(TAG,  "onDataReceived: invalid parameters!");
            return;
        }

        AuthSessionMap authSessionMap = AuthSessionMap.getInstance();
        if(authSessionMap == null) {
            LogUtil.e(TAG,  "onDataReceived: get AuthSessionMap instance fail!");
            return;
        }

        // The peer id is checked before the lookup, so data is dropped when the connection reports
        // no peer, even for an existing session.
        String peerId = conn.getPeerDevice();
        if(peerId == null || peerId.length() < 1) {
            LogUtil.e(TAG,  "onDataReceived: get peerId fail!");
            return;
        }

        AuthSession newAuthSession = authSessionMap.getAuthSession(authReqId);
        if(newAuthSession == null) {
            LogUtil.i(TAG,  "onDataReceived: new auth session message received");
            newAuthSession = new AuthSession(conn);
            newAuthSession.setPeerId(peerId);

            boolean authRet = authSessionMap.addAuthSession(authReqId, newAuthSession);
            if(authRet == false) {
                LogUtil.e(TAG,  "onDataReceived: add auth session fail!");
                return;
            }
        }

        // Type 3 goes to TrustAuth here, while the IAuthConnection path uses TrustAuthCommon; any
        // other type is logged and dropped.
        switch (msgType) {
            case 1:
                TrustEngineTask.getInstance().processReceivedData(authReqId, data);
                break;
            case 3:
                TrustAuth.getInstance().processReceivedData(authReqId, data);
                break;
            default:
                LogUtil.e(TAG,  "onDataReceived: unknown module: " + msgType);
                break;
        }
    }
}
