/*
 * Runs PIN-based device authentication through the device-auth manager and turns it into a session
 * key for a transport session identified by seqId. initHiChainAuthService connects the service,
 * and mIsConnected turns true only when serviceConnection reports the connection; until then
 * startAuth and processReceivedData refuse to work. startAuth starts a request as the initiating
 * side, and processReceivedData feeds peer bytes in, creating a responder handler when none is
 * registered. In both cases one HichainCallbackHandler per session id is kept in mAuthCallbackMap.
 * Each handler sends outbound bytes through TransHandler, stores the returned key, and on finish
 * posts the result and drops the session and its handler. Both entry points need an AuthSession
 * with a peer id for seqId in AuthSessionMap beforehand.
 */
package com.hihonor.hwddmp.trustengine;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.deviceauthengine.ConfirmParams;
import com.hihonor.deviceauthengine.HnDeviceAuthManager;
import com.hihonor.deviceauthengine.UserInfo;
import com.hihonor.deviceauthengine.callback.DevAuthConnectionCallback;
import com.hihonor.deviceauthengine.callback.HnDevAuthCallback;
import com.hihonor.deviceauthengine.constants.OperationCode;
import com.hihonor.deviceauthengine.model.OperationParameter;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

public class TrustAuthPin {
    private static final String TAG = "TrustAuthPin";
    public static final int AUTH_TYPE_PIN = 1;
    /**
     * AUTH_TYPE_CODE makes a handler send on channel 11; any other type, including AUTH_TYPE_PIN,
     * sends on channel 10.
     */
    public static final int AUTH_TYPE_CODE = 2;
    /**
     * Key length requested from getSessionKeyWithPin and returned in ConfirmParams, so both sides
     * of a pairing ask for the same size.
     */
    private static final int KEY_LENGTH = 16;

    public static final int USER_TYPE_ACCESSORY = 0;
    public static final int USER_TYPE_CONTROLLER = 1;

    /**
     * Read once when the class initializes. If it is empty, registerNewUser, processReceivedData
     * and startAuth all return early.
     */
    private static final String LOCAL_ID = CommonUtils.getLocalDeviceId();

    /**
     * Lowercase hex digits, indexed by a 4-bit nibble value from 0 to 15.
     */
    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    private static final String AUTH_MODE_GENERIC = "generic";
    private HnDeviceAuthManager mDeviceAuthManager;

    /**
     * Result code that onOperationFinished compares against to spot the cancel issued by
     * startAuth.
     */
    private static final int PAIR_RESULT_CANCEL = -2147483646;

    /**
     * Read by onReceiveRequest when a peer-initiated request arrives. It stays null until
     * setAuthPin is called, so the PIN has to be set before a peer starts a pairing.
     */
    private String mPin;

    private DeviceAuthServiceCallback serviceConnection = new DeviceAuthServiceCallback();
    private boolean mIsConnected = false;
    private boolean mIsCancelingLast = false;
    /**
     * Keyed by the decimal session id string. An entry lives from startAuth or the first
     * processReceivedData for a session until that handler's onOperationFinished removes it.
     */
    private ConcurrentHashMap<String, HnDevAuthCallback> mAuthCallbackMap = new ConcurrentHashMap<String, HnDevAuthCallback>();
    private AuthSessionMap myAuthSessionMap = AuthSessionMap.getInstance();

    // HiChain initialization is skipped for this package
    private static final String HONOR_HEALTH_PKG_NAME = "com.hihonor.health";

    /**
     * Holder idiom: the singleton is built on the first getInstance call, and the JVM's class-init
     * locking makes that creation thread-safe.
     */
    private static class TrustAuthPinInnerClass{
        private static final TrustAuthPin INSTANCE = new TrustAuthPin();
    }
    public static TrustAuthPin getInstance() {
        return TrustAuthPinInnerClass.INSTANCE;
    }
    /**
     * Returns an empty string when no session exists, and callers treat an empty result as a
     * failure.
     */
    private String getPeerUdid(long seqId) {
        AuthSession authSession = myAuthSessionMap.getAuthSession(seqId);
        if (authSession == null) {
            LogUtil.e(TAG, "getPeerUdid: get authSession fail");
            return new String("");
        }
        return authSession.getPeerId();
    }

    /**
     * Registers the local id as UTF-8 bytes under the generic service type. It does nothing when
     * the manager is absent or the id is empty.
     */
    private void registerNewUser() {
        if (mDeviceAuthManager == null) {
            LogUtil.e(TAG, "registerNewUser mDeviceAuthManager null");
            return;
        }
        LogUtil.i(TAG, new String[]{"registerNewUser"});
        String selfId = LOCAL_ID;
        if (TextUtils.isEmpty(selfId)) {
            LogUtil.e(TAG, "registerNewUser selfId empty");
            return;
        }
        UserInfo userInfo = new UserInfo();
        userInfo.setAuthId(selfId.getBytes(StandardCharsets.UTF_8));
        userInfo.setServiceType(AUTH_MODE_GENERIC);
        mDeviceAuthManager.registerNewUser(userInfo);
    }

    /**
     * Nulls the manager after disconnecting, so later startAuth and processReceivedData calls fail
     * their null check until init runs again.
     */
    public void deInitHiChainAuthService() {
        LogUtil.i(TAG, new String[]{"deInitHiChainAuthService"});
        if (!mIsConnected) {
            LogUtil.i(TAG, new String[]{"service is already disconnected"});
            return;
        }
        mDeviceAuthManager.disconnectDeviceAuthService();
        mDeviceAuthManager = null;
    }

    public void initHiChainAuthService() {
        LogUtil.i(TAG, new String[]{"initHiChainAuthService"});
        Context context = TrustUtils.getMyContext();
        // For this package the manager is never created, so every later auth call stops at its
        // null check.
        if (context != null && context.getPackageName() != null
            && context.getPackageName().equals(HONOR_HEALTH_PKG_NAME)) {
            LogUtil.i(TAG, new String[]{"current package is honor health ,stop auth init"});
            return;
        }
        if (mDeviceAuthManager != null && mIsConnected) {
            LogUtil.i(TAG, new String[]{"service is already connected"});
            return;
        }
        mDeviceAuthManager = HnDeviceAuthManager.getInstance(TrustUtils.getMyContext());
        // The flag is set only in serviceConnection.onServiceConnected, not here, so callers must
        // wait for that callback before startAuth or processReceivedData can succeed.
        mDeviceAuthManager.connectDeviceAuthService(serviceConnection);
    }

    public void processReceivedData(long seqId, byte[] recvData) {
        if (mDeviceAuthManager == null || !mIsConnected) {
            LogUtil.e(TAG, "processReceivedData mDeviceAuthManager null, mIsConnected:" + mIsConnected);
            return;
        }
        LogUtil.i(TAG, new String[]{"process ReceivedData, seqId:" + seqId});
        String selfId = LOCAL_ID;
        String peerUdid = getPeerUdid(seqId);
        if (TextUtils.isEmpty(selfId) || TextUtils.isEmpty(peerUdid)) {
            LogUtil.e(TAG, "processReceivedData selfId or peerid empty");
            return;
        }
        // The seqId becomes the session id as text, e.g. 42 becomes "42". Handlers parse it back
        // with Long.valueOf to address TransHandler.
        String sessionId = String.valueOf(seqId);
        OperationParameter operationParameter = new OperationParameter(sessionId, AUTH_MODE_GENERIC, null);
        // A handler already exists when this side called startAuth. Otherwise the peer initiated,
        // so a responder handler with AUTH_TYPE_PIN is registered and its replies go on channel
        // 10.
        if (mAuthCallbackMap.containsKey(sessionId)) {
            operationParameter.setCallbackHandler(mAuthCallbackMap.get(sessionId));
        } else {
            LogUtil.i(TAG, new String[]{"process ReceivedData server side"});
            HichainCallbackHandler hichainCallbackHandler = new HichainCallbackHandler(AUTH_TYPE_PIN);
            mAuthCallbackMap.put(sessionId, hichainCallbackHandler);
            operationParameter.setCallbackHandler(hichainCallbackHandler);
        }
        mDeviceAuthManager.processReceivedData(operationParameter, recvData);
    }

    public void setAuthPin(String pin) {
        LogUtil.i(TAG, new String[]{"setAuthPin"});
        mPin = pin;
    }

    /**
     * Start the hichain authentication sequence
     *
     * @param authType      AUTH_TYPE_PIN or AUTH_TYPE_CODE
     * @param pin           passwd of this session, must not be empty
     * @return TRUE if success, FALSE if fail
     */
    public boolean startAuth(long seqId, int authType, String pin) {
        // Every failure path posts an error result for seqId before returning false, so the caller
        // learns the outcome through TransHandler whichever check fails.
        if (mDeviceAuthManager == null || !mIsConnected) {
            LogUtil.e(TAG, "startAuth mDeviceAuthManager null, mIsConnected:" + mIsConnected);
            TransHandler.postErrorResult(seqId);
            return false;
        }
        LogUtil.i(TAG, new String[]{"startAuth seqId:" + seqId + ", authType:" + authType + ", pin:" + DeviceInfoUtils.toBehindHalfStrForPrint(pin)});
        if (TextUtils.isEmpty(pin)) {
            LogUtil.e(TAG, "startAuth pin empty");
            TransHandler.postErrorResult(seqId);
            return false;
        }

        String selfId = LOCAL_ID;
        String peerUdid = getPeerUdid(seqId);
        if (TextUtils.isEmpty(selfId) || TextUtils.isEmpty(peerUdid)) {
            LogUtil.e(TAG, "startAuth selfId or peerid empty");
            TransHandler.postErrorResult(seqId);
            return false;
        }

        // Same decimal session id scheme as processReceivedData, so bytes from the peer for this
        // seqId reach the handler registered below.
        String sessionId = String.valueOf(seqId);
        // Any request still running under this session id is cancelled before the new handler is
        // registered. The handler of that request ignores the PAIR_RESULT_CANCEL this gives it.
        HnDevAuthCallback lastHandler = mAuthCallbackMap.get(sessionId);
        if (lastHandler instanceof HichainCallbackHandler) {
            ((HichainCallbackHandler) lastHandler).mIsCancelingLast = true;
        }
        // Issued even when no earlier handler exists for this session.
        mDeviceAuthManager.cancelRequest(sessionId);

        HichainCallbackHandler hichainCallbackHandler = new HichainCallbackHandler(authType);
        // Replaces any earlier handler. Because that handler's flag is set, its cancel result
        // returns early. Without the flag, its onOperationFinished would post an error and remove
        // this session and the new handler from both maps.
        mAuthCallbackMap.put(sessionId, hichainCallbackHandler);

        OperationParameter operationParameter = new OperationParameter(sessionId, AUTH_MODE_GENERIC, hichainCallbackHandler);
        int ret = mDeviceAuthManager.getSessionKeyWithPin(operationParameter, pin, KEY_LENGTH);
        if (ret != -2147483642) { // -2147483642 is the only result treated as success here
            LogUtil.e(TAG, "getSessionKeyWithPin fail:" + ret);
            TransHandler.postErrorResult(seqId);
            return false;
        }
        return true;
    }


    /**
     * One instance per session, bridging manager callbacks to TransHandler: outbound bytes, the
     * session key and the final result.
     */
    private class HichainCallbackHandler implements HnDevAuthCallback {
        /**
         * Stays null until onSessionKeyReturned stores a key, and is posted as is when the
         * operation finishes with result 0.
         */
        private byte[] mSessionKey;
        private int authType;
        /**
         * Set true by startAuth when it cancels this handler's request for a new one, so that the
         * PAIR_RESULT_CANCEL of that cancel is ignored. Any other cancel is reported as an error.
         */
        private boolean mIsCancelingLast = false;

        public HichainCallbackHandler(int authType) {
            this.authType = authType;
        }

        /**
         * Each byte becomes two lowercase hex chars, high nibble first: {0x1F, (byte) 0xA0} gives
         * "1fa0". The & 0xFF keeps bytes at or above 0x80 from yielding a negative index.
         */
        private String byteArrayToHexString(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = HEX_ARRAY[v >>> 4];
                hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
            }
            return new String(hexChars);
        }

        @Override
        public boolean onDataTransmit(String sessionId, byte[] data) {
            LogUtil.i(TAG, new String[]{"Hichain onDataTransmit, sessionId:" + sessionId});
            int channelId = (authType == AUTH_TYPE_CODE) ? 11 : 10;
            // Returning false tells the manager that the send to the peer failed.
            if (!TransHandler.sendData(Long.valueOf(sessionId), channelId, data)) {
                LogUtil.e(TAG, "onTransmit: sendData fail");
                return false;
            }
            return true;
        }

        @Override
        public void onOperationFinished(String sessionId, OperationCode operationCode, int result, byte[] extInfo) {
            LogUtil.i(TAG, new String[]{"Hichain, onOperationFinished result = " + result + ", operationCode:" + operationCode
                + ", sessionId:" + sessionId});
            // Skips only one cancel, then clears the flag. A later cancel, or any other non-zero
            // result, is posted as an error.
            if (result == PAIR_RESULT_CANCEL && mIsCancelingLast) {
                mIsCancelingLast = false;
                LogUtil.i(TAG, new String[]{"is canceling last, ignore"});
                return;
            }

            // Only 0 counts as success here; every other result value posts an error for the
            // session.
            if (result == 0) {
                TransHandler.postSuccessResult(Long.valueOf(sessionId), mSessionKey, 0);
            } else {
                TransHandler.postErrorResult(Long.valueOf(sessionId));
            }

            // Cleanup runs for both success and error, so a finished session id can be reused by a
            // fresh startAuth.
            if (!myAuthSessionMap.removeAuthSession(Long.valueOf(sessionId))) {
                LogUtil.e(TAG, "onFinish: remove session fail!");
            }
            if (mAuthCallbackMap.containsKey(sessionId)) {
                mAuthCallbackMap.remove(sessionId);
            } else {
                LogUtil.e(TAG, "onFinish: remove callback fail, sessionId:" + sessionId);
            }
        }

        @Override
        public ConfirmParams onReceiveRequest(String sessionId, OperationCode operationCode) {
            LogUtil.i(TAG, new String[]{"Hichain onReceiveRequest sessionId = " + sessionId
                + ", operationCode = " + operationCode});
            ConfirmParams confirmParams = new ConfirmParams();
            // The same value startAuth accepts from getSessionKeyWithPin, here used to accept the
            // peer's request.
            confirmParams.setConfirmation(-2147483642);
            // mPin is read when the request arrives, so setAuthPin only affects requests that come
            // in after it.
            confirmParams.setPin(mPin);
            confirmParams.setKeyLength(KEY_LENGTH);
            return confirmParams;
        }

        @Override
        public void onSessionKeyReturned(String sessionId, byte[] sessionKey) {
            LogUtil.i(TAG, new String[]{"hichain, onSessionKeyReturned sessionId:" + sessionId});
            // A null key is ignored, and mSessionKey keeps its previous value.
            if (sessionKey == null) {
                LogUtil.e(TAG, "sessionKey null");
                return;
            }
            mSessionKey = sessionKey;
            // Also hands the key to TransHandler for this session, separately from the key posted
            // with the success result.
            TransHandler.setSessionkey(Long.valueOf(sessionId), sessionKey);
        }
    }

    /**
     * Only flips mIsConnected; the manager reference is left untouched on disconnect.
     */
    private class DeviceAuthServiceCallback implements DevAuthConnectionCallback {
        @Override
        public void onServiceConnected() {
            LogUtil.i(TAG, new String[]{"hichainService Connected ..."});
            mIsConnected = true;
        }

        @Override
        public void onServiceDisconnected() {
            LogUtil.i(TAG, new String[]{"hichainService Disconnected ..."});
            mIsConnected = false;
        }
    }
}
