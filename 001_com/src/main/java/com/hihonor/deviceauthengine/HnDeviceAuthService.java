/*
 * Bound Android service that lets calling apps register device-authentication keys, query and
 * delete them, and run bind, unbind, authentication and PIN-based key-agreement sessions with a
 * peer device. Each binder entry point first checks that the declared package name belongs to the
 * calling uid. It then either answers directly through the KeyManager, or builds a RequestBase,
 * registers it in the shared RequestManager keyed by package name and session id, and runs it on
 * mTaskPool through CallableTask. Peer data arriving through processReceivedData goes to a live
 * request with the same key; for a start message, the app is first asked to confirm on
 * mLongTimeTaskPool before a server-side request is created. Requests report back by posting JSON
 * messages to MyHandler on the main looper, which either starts PSK computation or removes the
 * request, and onCreate must run before any binder call because it creates the pools, the managers
 * and the package receiver.
 */
package com.hihonor.deviceauthengine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import androidx.annotation.RequiresApi;

import com.hihonor.deviceauthengine.common.ConfiguredVersionInfo;
import com.hihonor.deviceauthengine.constants.GlobalConstants;
import com.hihonor.deviceauthengine.constants.OperationCode;
import com.hihonor.deviceauthengine.interfaces.KeyManager;
import com.hihonor.deviceauthengine.request.AuthKeyAgreeRequest;
import com.hihonor.deviceauthengine.request.AuthRequest;
import com.hihonor.deviceauthengine.request.BindRequest;
import com.hihonor.deviceauthengine.request.UnbindRequest;
import com.hihonor.deviceauthengine.structs.CallerInfo;
import com.hihonor.deviceauthengine.structs.OperationParams;
import com.hihonor.deviceauthengine.utils.CommonUtils;
import com.hihonor.deviceauthengine.utils.LogUtils;
import com.hihonor.deviceauthengine.utils.PackageUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PrinterConnectStatusTask;

public class HnDeviceAuthService extends Service {
    private static final String TAG = "HichainDevAuthService";

    /**
     * Delay argument handed to the three-argument RequestManager.deleteRequest when a closing
     * message arrives for a request that is neither cancelled nor finished; requests in either of
     * those states are removed at once.
     */
    private static final int WAIT_TIME = 100;

    /**
     * Upper bound in milliseconds that getConfirmation waits on Future.get for the app's
     * onReceiveRequest answer; after it the future is cancelled and the start is treated as
     * rejected.
     */
    private static final int WAIT_CONFIRM_TIME = 3000;

    /**
     * Value written under KEY_AUTH_FORM in the rejection message that ConfirmationTask sends, and
     * only for the AUTHENTICATE operation.
     */
    private static final int AUTH_FORM_DAS = 0;

    /**
     * Static, so it is shared by every instance and handed out unchanged by getVersionInfo; it is
     * built once from the pair 2 and 15.
     */
    private static ConfiguredVersionInfo sVersionInfo = new ConfiguredVersionInfo(2, 15);

    /**
     * Message what that MyHandler treats as a request asking for its PSK to be computed; every
     * other what value closes the request.
     */
    public static final int COMP_PSK_MSG = -65536;

    /**
     * MyHandler does not match this value, so a message with this what that names a known request
     * closes it like any other non-PSK message.
     */
    public static final int PRELOAD_MSG = 65535;

    /**
     * Created lazily by getMainHandler under the service lock; every request receives it, so their
     * result messages are handled on the main looper.
     */
    private Handler mHandler = null;

    /**
     * Set to the service itself in onCreate and used for package signature lookups and for
     * registering and unregistering the receiver.
     */
    private Context mContext = null;

    private KeyManager mKeyManager = null;

    /**
     * Sentinel for an STS start payload without a key info size: optInt returns it when the key is
     * absent, and the params then keep their own value.
     */
    private static final int DEFAULT_KEY_INFO_SIZE = -1;

    /**
     * Pool for request work (doStart and passthrough processing); submitTask rebuilds it with the
     * onCreate settings if it has been shut down.
     */
    private ExecutorService mTaskPool = null;

    /**
     * Process-wide request registry from RequestManager.getInstance, keyed by package name plus
     * session id; binder threads and MyHandler on the main thread both use it.
     */
    private RequestManager mRequestManager = null;

    /**
     * Pool for confirmation callbacks, PSK computation and error notifications, kept separate from
     * mTaskPool so these waits do not occupy request threads; getLongTimeTaskPool rebuilds it
     * after shutdown.
     */
    private ExecutorService mLongTimeTaskPool = null;

    /**
     * When this name appears among the calling uid's packages, checkPkgNameValidity accepts
     * whatever package name the caller declares.
     */
    private static final String SYSTEM_APP = "android.uid.system:1000";

    private static final int NOTIFICATION_ID = 555;

    /**
     * Set from the startForeground extra in onStartCommand and cleared again right after the brief
     * foreground promotion.
     */
    private boolean mIsStartForegroundFlag = false;

    /**
     * Binder interface that onBind gives to every client. Its methods run on binder threads, and
     * every public entry except cancel goes through checkPkgNameValidity while
     * Binder.getCallingUid still names the client process.
     */
    private final Binder mServiceBinder = new IHichainService.Stub() {
        /**
         * start PIN based key agreement process
         *
         * @param packageName package name
         * @param sessionInfo session information
         * @param callback call back interface
         * @param pin short pin
         * @param keyInfoSize key information size
         * @return error code
         */
        @Override
        public int authKeyAgree(String packageName, SessionInfo sessionInfo, ICallbackMethods callback,
                                String pin, int keyInfoSize) throws RemoteException {
            LogUtils.info(TAG, "invoke authKeyAgree");
            // Every failed check here returns the same code, -268435455, and nothing is registered
            // or started until all four checks pass.
            if (!checkPkgNameValidity(packageName)) {
                LogUtils.error(TAG, "PIN based key agreement fail : illegal package name");
                return -268435455;
            }
            if (sessionInfo.getReqId() == null) {
                LogUtils.error(TAG, "PIN based key agreement fail : invalid sessionInfo");
                return -268435455;
            }
            if (callback == null) {
                LogUtils.error(TAG, "PIN based key agreement fail : empty callback");
                return -268435455;
            }
            // PIN length must lie in 4..1024 inclusive: "1234" passes, while "123" and a
            // 1025-character PIN are rejected; null is rejected before the length is read.
            if (pin == null || pin.length() < 4
                    || pin.length() > 1024) {
                LogUtils.error(TAG, "PIN based key agreement fail : too short or too long PIN");
                return -268435455;
            }
            LogUtils.debug(TAG, "packageName = " + packageName + " serviceType = "
                    + sessionInfo.getServiceType() + ".");
            // OperationParams carries the session data, the callback and later the PIN into the
            // request; the callback is how results get back to the caller.
            OperationParams operationParams = new OperationParams(sessionInfo);
            operationParams.setCallbackHandler(callback);
            // Returns whatever startAuthKeyAgree returns: -2147483642 once the task is queued,
            // otherwise a conflict or registry error code.
            return startAuthKeyAgree(packageName, operationParams, pin, keyInfoSize);
        }

        /**
         * start authentication without user confirmation
         *
         * @param packageName package name
         * @param sessionInfo session information
         * @param callback call back
         * @param keyInfoSize key information size
         * @return error code
         */
        @Override
        public int authenticate(String packageName, SessionInfo sessionInfo, ICallbackMethods callback,
                                int keyInfoSize) throws RemoteException {
            // No PIN is involved, so only the package, session id and callback checks apply, the
            // same three that unBind uses.
            LogUtils.info(TAG, "invoke authenticate");
            if (!checkPkgNameValidity(packageName)) {
                LogUtils.error(TAG, "authenticate fail : illegal package name");
                return -268435455;
            }
            if (sessionInfo.getReqId() == null) {
                LogUtils.error(TAG, "authenticate fail : invalid sessionInfo");
                return -268435455;
            }
            if (callback == null) {
                LogUtils.error(TAG, "authenticate fail : empty callback");
                return -268435455;
            }
            LogUtils.debug(TAG, "packageName = " + packageName + " serviceType = "
                    + sessionInfo.getServiceType() + ".");
            OperationParams operationParams = new OperationParams(sessionInfo);
            operationParams.setCallbackHandler(callback);
            // The caller is both agency and owner here, unlike authenticateDirectional, where the
            // owner comes from the session info.
            return startAuth(packageName, packageName, operationParams, keyInfoSize);
        }

        // Shared by authenticate and authenticateDirectional. It rejects a session id this package
        // already holds with -2147483647, builds an AuthRequest with the true flag (server-side
        // requests pass false), and returns -268435452 if construction already left the request
        // cancelled. It then registers the request and starts it on mTaskPool only when addRequest
        // returns -2147483642.
        private int startAuth(String packageName, String ownerPkgName, OperationParams operationParams,
                              int keyInfoSize) {
            String sessionId = operationParams.getReqId();
            if (mRequestManager.containsKey(packageName, sessionId)) {
                LogUtils.warn(TAG, "conflict request");
                return -2147483647;
            } else {
                // The caller's keyInfoSize is passed through unchanged; server-side requests
                // instead take the key length from the app's confirmation.
                AuthRequest request = new AuthRequest(operationParams, ownerPkgName, getMainHandler(), true,
                        keyInfoSize);
                if (request.getRequestStatus().isCancelled()) {
                    LogUtils.error(TAG, "auth request is halted");
                    return -268435452;
                }
                // Agency is always the binder caller, while ownerPkgName may differ;
                // processStsStartRequest sets the same field on the server side.
                request.setAgencyPkgName(packageName);
                int ret = mRequestManager.addRequest(packageName, request);
                if (ret == -2147483642) {
                    LogUtils.debug(TAG, "start authenticate");
                    // The request is fetched again from the registry instead of reusing the local
                    // object, so the task and future are tied to the instance the registry holds;
                    // a missing entry yields -2147483643.
                    RequestBase newRequest = mRequestManager.getRequest(packageName, sessionId);
                    if (newRequest == null) {
                        return -2147483643;
                    } else {
                        // A CallableTask without data calls doStart; the Future is stored with the
                        // request so the registry can reach the running task.
                        Future<Boolean> future = submitTask(new CallableTask(newRequest, null, null));
                        mRequestManager.addFuture(packageName, newRequest, future);
                        // ret is -2147483642 at this point, so a successful start returns that
                        // value, not 0.
                        return ret;
                    }
                } else {
                    return ret;
                }
            }
        }

        // Same flow as startAuth for PIN key agreement: duplicate check, PIN stored in the params,
        // an AuthKeyAgreeRequest with the true flag and the caller as owner, then registration and
        // start on mTaskPool.
        private int startAuthKeyAgree(String packageName, OperationParams operationParams, String pin,
                                      int keyInfoSize) {
            String sessionId = operationParams.getReqId();
            if (mRequestManager.containsKey(packageName, sessionId)) {
                LogUtils.warn(TAG, "conflict request");
                return -2147483647;
            } else {
                operationParams.setPin(pin);
                RequestBase request = new AuthKeyAgreeRequest(operationParams, packageName, getMainHandler(), true,
                        keyInfoSize);
                int ret = mRequestManager.addRequest(packageName, request);
                if (ret == -2147483642) {
                    LogUtils.debug(TAG, "start authenticate key agreement");
                    RequestBase newRequest = mRequestManager.getRequest(packageName, sessionId);
                    if (newRequest == null) {
                        return -2147483643;
                    } else {
                        Future<Boolean> future = submitTask(new CallableTask(newRequest, null, null));
                        mRequestManager.addFuture(packageName, newRequest, future);
                        return ret;
                    }
                } else {
                    return ret;
                }
            }
        }

        /**
         * start authentication on behalf of the owner package given in the session information
         *
         * @param packageName package name
         * @param sessionInfo session information
         * @param callback call back
         * @param keyInfoSize key information size
         * @return error code
         */
        @Override
        public int authenticateDirectional(String packageName, SessionInfo sessionInfo,
                                           ICallbackMethods callback, int keyInfoSize) throws RemoteException {
            LogUtils.info(TAG, "invoke authenticateDirectional");
            if (!checkPkgNameValidity(packageName)) {
                LogUtils.error(TAG, "authenticate fail : illegal package name");
                return -268435455;
            }
            if (sessionInfo.getReqId() == null) {
                LogUtils.error(TAG, "authenticate fail : invalid sessionInfo");
                return -268435455;
            }
            if (callback == null) {
                LogUtils.error(TAG, "authenticate fail : empty callback");
                return -268435455;
            }
            LogUtils.debug(TAG, "packageName = " + packageName + " serviceType = "
                    + sessionInfo.getServiceType() + ".");
            // The signature of the calling package is attached to the params, so the request
            // carries who asked for authentication on behalf of the owner named in sessionInfo.
            String issuerSign = PackageUtils.getPackageSign(packageName, mContext);
            OperationParams operationParams = new OperationParams(sessionInfo);
            operationParams.setCallbackHandler(callback);
            operationParams.setPackageSign(issuerSign);

            // The owner comes from sessionInfo while agency stays with the caller; in authenticate
            // both are the caller.
            return startAuth(packageName, sessionInfo.getOwnerPkgName(), operationParams, keyInfoSize);
        }

        /**
         * start bind process
         *
         * @param packageName package name
         * @param sessionInfo session information
         * @param callback call back
         * @param pin short pin
         * @param keyInfoSize key information size
         * @return error code
         */
        @Override
        public int bind(String packageName, SessionInfo sessionInfo, ICallbackMethods callback, String pin,
                        int keyInfoSize) throws RemoteException {
            LogUtils.info(TAG, "invoke bind");
            if (!checkPkgNameValidity(packageName)) {
                LogUtils.error(TAG, "bind fail : illegal package name");
                return -268435455;
            }
            if (sessionInfo.getReqId() == null) {
                LogUtils.error(TAG, "bind fail : invalid sessionInfo");
                return -268435455;
            }
            if (callback == null) {
                LogUtils.error(TAG, "bind fail : empty callback");
                return -268435455;
            }
            if (pin == null || pin.length() < 4
                    || pin.length() > 1024) {
                LogUtils.error(TAG, "bind fail : too short or too long PIN");
                return -268435455;
            }
            LogUtils.debug(TAG, "packageName = " + packageName + " serviceType = "
                    + sessionInfo.getServiceType() + ".");
            OperationParams operationParams = new OperationParams(sessionInfo);
            operationParams.setCallbackHandler(callback);
            return startBind(packageName, operationParams, pin, keyInfoSize);
        }

        // Bind start mirrors startAuth, with the PIN stored in the params before BindRequest is
        // built. It returns -2147483647 for a duplicate session, -268435452 if the new request is
        // already cancelled and -2147483643 if the registry lost it; otherwise it returns
        // addRequest's result.
        private int startBind(String packageName, OperationParams operationParams, String pin, int keyInfoSize) {
            String sessionId = operationParams.getReqId();
            if (mRequestManager.containsKey(packageName, sessionId)) {
                LogUtils.warn(TAG, "conflict request");
                return -2147483647;
            } else {
                operationParams.setPin(pin);
                RequestBase request = new BindRequest(operationParams, packageName, getMainHandler(), true,
                        keyInfoSize);
                if (request.getRequestStatus().isCancelled()) {
                    LogUtils.error(TAG, "bind request is halted");
                    return -268435452;
                } else {
                    int ret = mRequestManager.addRequest(packageName, request);
                    if (ret == -2147483642) {
                        LogUtils.debug(TAG, "start bind");
                        RequestBase newRequest = mRequestManager.getRequest(packageName, sessionId);
                        if (newRequest == null) {
                            return -2147483643;
                        } else {
                            Future<Boolean> future = submitTask(new CallableTask(newRequest, null, null));
                            mRequestManager.addFuture(packageName, newRequest, future);
                            return ret;
                        }
                    } else {
                        return ret;
                    }
                }
            }
        }

        /**
         * cancel request
         *
         * @param packageName package name
         * @param sessionId session id
         * @param binder token that must match the token of the request
         * @return error code
         */
        @Override
        public int cancel(String packageName, String sessionId, IBinder binder) throws RemoteException {
            // cancel skips checkPkgNameValidity; the guard instead is that the binder passed in
            // must be the very object stored as the request's token.
            LogUtils.info(TAG, "invoke cancel");
            RequestBase request = mRequestManager.getRequest(packageName, sessionId);
            if (request == null) {
                return -2147483645;
            }
            // Compared by reference, not with equals; any other object returns -268435454.
            if (request.getToken() != binder) {
                return -268435454;
            }
            // Cancelling twice, or after completion, is not an error: the call logs and still
            // returns 0, so 0 only means the token matched.
            if (request.getRequestStatus().isCancelled() || request.getRequestStatus().isFinished()) {
                LogUtils.debug(TAG, "request " + sessionId + " has already terminated");
            } else {
                request.doCancel();
                LogUtils.debug(TAG, "cancel request " + sessionId + " ok");
            }
            return 0;
        }

        /**
         * delete local auth info
         *
         * @param packageName package name
         * @param inputPeerParam userinfo
         * @return error code
         */
        @Override
        public int deleteLocalAuthInfo(String packageName, UserInfo inputPeerParam) throws RemoteException {
            LogUtils.info(TAG, "invoke deleteLocalAuthInfo");
            if (!checkPkgNameValidity(packageName)) {
                LogUtils.error(TAG, "delete local authInfo fail : illegal package name");
                return -268435455;
            }
            // checkUserInfoValidity fills a missing service type with the package name, so the
            // CallerInfo below always gets a service type.
            if (!checkUserInfoValidity(inputPeerParam, packageName)) {
                LogUtils.error(TAG, "delete local authInfo fail : invalid userInfo");
                return -268435455;
            }
            LogUtils.debug(TAG, "packageName = " + packageName + " serviceType = "
                    + inputPeerParam.getServiceType());
            LogUtils.debugWithMask(TAG, "authId = ", inputPeerParam.getAuthId());
            CallerInfo caller = new CallerInfo(packageName, inputPeerParam.getServiceType());
            // Deletes only the entry for this authId under the caller and its service type;
            // unregister removes all entries for the caller.
            return mKeyManager.deleteAuthInfo(caller, inputPeerParam.getAuthId()).getResult();
        }

        /**
         * query register state of app
         *
         * @param packageName package name
         * @param inputPeerParam user info
         * @return true if a local key exists, otherwise false
         */
        @Override
        public boolean isRegistered(String packageName, UserInfo inputPeerParam) throws RemoteException {
            LogUtils.info(TAG, "invoke isRegistered");
            if (!checkPkgNameValidity(packageName)) {
                LogUtils.error(TAG, "query isRegistered fail : illegal package name");
                return false;
            }
            if (!checkUserInfoValidity(inputPeerParam, packageName)) {
                LogUtils.error(TAG, "query isRegistered fail : invalid userInfo");
                return false;
            }
            LogUtils.debug(TAG, "packageName = " + packageName + " serviceType = "
                    + inputPeerParam.getServiceType());
            LogUtils.debugWithMask(TAG, "authId = ", inputPeerParam.getAuthId());
            CallerInfo caller = new CallerInfo(packageName, inputPeerParam.getServiceType());
            // Differs from isTrustPeer only in the final argument, 0 here and 1 there, over the
            // same caller and authId.
            return mKeyManager.isKeyExist(caller, inputPeerParam.getAuthId(), 0);
        }

        /**
         * query whether peer was trusted
         *
         * @param packageName package name
         * @param inputPeerParam user info
         * @return true if a peer key exists, otherwise false
         */
        @Override
        public boolean isTrustPeer(String packageName, UserInfo inputPeerParam) throws RemoteException {
            LogUtils.info(TAG, "invoke isTrustPeer");
            if (!checkPkgNameValidity(packageName)) {
                LogUtils.error(TAG, "query trust peer fail : illegal package name");
                return false;
            }
            if (!checkUserInfoValidity(inputPeerParam, packageName)) {
                LogUtils.error(TAG, "query trust peer fail : invalid userInfo");
                return false;
            }
            LogUtils.debug(TAG, "packageName = " + packageName + " serviceType = "
                    + inputPeerParam.getServiceType());
            LogUtils.debugWithMask(TAG, "authId = ", inputPeerParam.getAuthId());
            byte[] authInfo = inputPeerParam.getAuthId();
            CallerInfo caller = new CallerInfo(packageName, inputPeerParam.getServiceType());
            return mKeyManager.isKeyExist(caller, authInfo, 1);
        }

        /**
         * get the list of registered apps
         *
         * @param packageName package name
         * @return list of registered apps
         */
        @Override
        public List<String> listRegisteredApps(String packageName) throws RemoteException {
            LogUtils.info(TAG, "invoke listRegisteredApps");
            if (!checkPkgNameValidity(packageName)) {
                LogUtils.error(TAG, "list registered apps fail : illegal package name");
                // An invalid caller gets an empty immutable list rather than null or an exception.
                return Collections.emptyList();
            }
            // The 0 matches the value isRegistered passes to isKeyExist; listTrustPeers passes 1,
            // as isTrustPeer does.
            return mKeyManager.listRegisteredApps(0, packageName);
        }

        /**
         * get all trust peers linked to given authId
         *
         * @param packageName package name
         * @param authId authorization identity
         * @return list of trust peers
         */
        @Override
        public List<String> listTrustPeers(String packageName, String authId) throws RemoteException {
            LogUtils.info(TAG, "invoke listTrustPeers");
            if (!checkPkgNameValidity(packageName)) {
                LogUtils.error(TAG, "list trust peers fail : illegal package name");
                return Collections.emptyList();
            }
            // Argument order differs from listRegisteredApps: the package name comes first here.
            return mKeyManager.listTrustPeers(packageName, 1, authId);
        }

        /**
         * process data received from channel
         *
         * @param packageName package name
         * @param sessionInfo session info
         * @param callback call back
         * @param data data received
         */
        @Override
        public void processReceivedData(String packageName, SessionInfo sessionInfo,
                                        ICallbackMethods callback, byte[] data) {
            // Void entry point: every failure is only logged, and the remote caller never receives
            // an error code.
            LogUtils.info(TAG, "invoke processReceiveData");
            if (checkReceiveDataParams(packageName, sessionInfo, callback, data)
                    != 0) {
                return;
            }

            // The params are built before parsing, so both paths below get the same session data
            // and callback.
            OperationParams params = new OperationParams(sessionInfo);
            params.setCallbackHandler(callback);
            // The session's token travels with the data, either to the existing request's
            // processReceivedData or into the new server request's first task.
            IBinder token = sessionInfo.getToken();
            JSONObject receiveJson;
            // The data must decode through CommonUtils.bytesToString into a JSON object; anything
            // else is logged and dropped.
            try {
                String jsonString = CommonUtils.bytesToString(data);
                receiveJson = new JSONObject(jsonString);
            } catch (JSONException exception) {
                LogUtils.error(TAG, "bad passthrough data format");
                return;
            }
            String sessionId = params.getReqId();
            RequestBase existRequest = mRequestManager.getRequest(packageName, sessionId);
            // Only a live request receives the data. A cancelled or finished request still in the
            // registry under this key is treated as absent, and the data is checked as a possible
            // start message.
            if (existRequest != null && !existRequest.getRequestStatus().isCancelled()
                    && !existRequest.getRequestStatus().isFinished()) {
                LogUtils.debug(TAG, "pass passthrough data to exist request");
                // Each passthrough chunk becomes its own task on mTaskPool; the pool gives no
                // ordering between tasks for the same session.
                CallableTask task = new CallableTask(existRequest, receiveJson, token);
                Future<Boolean> future = submitTask(task);
                mRequestManager.addFuture(packageName, existRequest, future);
            } else {
                LogUtils.debug(TAG, "check if need to start a new server request");
                processRequestStartData(packageName, params, receiveJson, token);
            }
        }

        /**
         * register local auth info
         *
         * @param packageName package name
         * @param inputPeerParam user info
         * @return error code
         */
        @Override
        public int register(String packageName, UserInfo inputPeerParam) throws RemoteException {
            LogUtils.info(TAG, "invoke local register");
            if (!checkPkgNameValidity(packageName)) {
                LogUtils.error(TAG, "register fail : illegal package name");
                return -268435455;
            }
            if (!checkUserInfoValidity(inputPeerParam, packageName)) {
                LogUtils.error(TAG, "register fail : invalid userInfo");
                return -268435455;
            }
            LogUtils.debug(TAG, "packageName = " + packageName + " serviceType = "
                    + inputPeerParam.getServiceType());
            LogUtils.debugWithMask(TAG, "authId = ", inputPeerParam.getAuthId());
            CallerInfo caller = new CallerInfo(packageName, inputPeerParam.getServiceType());
            // Registration is idempotent: if a local key already exists the call returns 0 without
            // calling register.
            boolean exist = mKeyManager.isKeyExist(caller, inputPeerParam.getAuthId(), 0);
            LogUtils.info(TAG, "register, is key exist:" + exist);
            if (!exist) {
                return mKeyManager.register(caller, inputPeerParam.getAuthId()).getResult();
            }
            return 0;
        }

        /**
         * start unbind process
         *
         * @param packageName package name
         * @param sessionInfo session information
         * @param callback call back
         * @return error code
         */
        @Override
        public int unBind(String packageName, SessionInfo sessionInfo, ICallbackMethods callback)
                throws RemoteException {
            LogUtils.info(TAG, "invoke unBind");
            if (!checkPkgNameValidity(packageName)) {
                LogUtils.error(TAG, "unBind fail : illegal package name");
                return -268435455;
            }
            if (sessionInfo.getReqId() == null) {
                LogUtils.error(TAG, "unBind fail : invalid sessionInfo");
                return -268435455;
            }
            if (callback == null) {
                LogUtils.error(TAG, "unBind fail : empty callback");
                return -268435455;
            }
            LogUtils.debug(TAG, "packageName = " + packageName + " serviceType = "
                    + sessionInfo.getServiceType() + ".");
            OperationParams operationParams = new OperationParams(sessionInfo);
            operationParams.setCallbackHandler(callback);
            return startUnbind(packageName, operationParams);
        }

        // Unbind start follows the same flow as startBind but needs no PIN or key info size;
        // UnbindRequest gets the true flag here, while generateStsServerRequest passes false.
        private int startUnbind(String packageName, OperationParams operationParams) {
            String sessionId = operationParams.getReqId();
            if (mRequestManager.containsKey(packageName, sessionId)) {
                LogUtils.warn(TAG, "conflict request");
                return -2147483647;
            } else {
                RequestBase request = new UnbindRequest(operationParams, packageName, getMainHandler(), true);
                if (request.getRequestStatus().isCancelled()) {
                    LogUtils.error(TAG, "unbind request is halted");
                    return -268435452;
                } else {
                    int ret = mRequestManager.addRequest(packageName, request);
                    if (ret == -2147483642) {
                        LogUtils.debug(TAG, "start unbind");
                        RequestBase newRequest = mRequestManager.getRequest(packageName, sessionId);
                        if (newRequest == null) {
                            return -2147483643;
                        } else {
                            Future<Boolean> future = submitTask(new CallableTask(newRequest, null, null));
                            mRequestManager.addFuture(packageName, newRequest, future);
                            return ret;
                        }
                    } else {
                        return ret;
                    }
                }
            }
        }

        /**
         * unregister user
         *
         * @param packageName package name
         * @param inputPeerParam user info
         * @return error code
         */
        @Override
        public int unregister(String packageName, UserInfo inputPeerParam) throws RemoteException {
            LogUtils.info(TAG, "invoke unregister");
            if (!checkPkgNameValidity(packageName)) {
                LogUtils.error(TAG, "unregister fail : illegal package name");
                return -268435455;
            }
            if (!checkUserInfoValidity(inputPeerParam, packageName)) {
                LogUtils.error(TAG, "unregister fail : invalid userInfo");
                return -268435455;
            }
            LogUtils.debug(TAG, "packageName = " + packageName + " serviceType = "
                    + inputPeerParam.getServiceType());
            LogUtils.debugWithMask(TAG, "authId = ", inputPeerParam.getAuthId());
            CallerInfo caller = new CallerInfo(packageName, inputPeerParam.getServiceType());
            // Removes every auth entry for the caller and its service type; the authId is
            // validated but is not used for the deletion.
            return mKeyManager.deleteAllAuthInfo(caller).getResult();
        }
    };

    /**
     * Registered in onCreate for package replaced, removed and fully removed broadcasts filtered
     * by data scheme, and unregistered in onDestroy.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.info(TAG, "onReceive broadcast");
            if (intent == null) {
                return;
            }

            Uri packageData = intent.getData();
            if (packageData == null || intent.getAction() == null) {
                return;
            }
            // For a data URI such as package:com.example.app, the scheme-specific part is the bare
            // package name com.example.app.
            String packageName = packageData.getEncodedSchemeSpecificPart();
            String action = intent.getAction();
            LogUtils.info(TAG, "onReceive broadcast packageName:" + packageName);
            LogUtils.info(TAG, "onReceive broadcast action:" + action);
            // An update (REPLACED) clears the package's stored auth info in the same way as
            // removal does.
            if ((Intent.ACTION_PACKAGE_REPLACED.equals(action)
                    || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                    || Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action))
                    && mKeyManager != null) {
                LogUtils.info(TAG, "record package remove broadcast:"
                        + mKeyManager.deleteAuthInfo(packageName).getResult());
            }
        }
    };

    /**
     * Unit of work for mTaskPool: without data it starts the request, and with data it feeds one
     * passthrough message and its token to the request. call always returns true; exceptions from
     * the request surface only through the Future.
     */
    private static class CallableTask implements Callable<Boolean> {
        private RequestBase mRequest;

        private JSONObject mReceiveData;

        private IBinder mToken;

        CallableTask(RequestBase request, JSONObject jsonObj, IBinder token) {
            mRequest = request;
            mReceiveData = jsonObj;
            mToken = token;
        }

        @Override
        public Boolean call() throws Exception {
            if (mReceiveData == null) {
                mRequest.doStart();
            } else {
                mRequest.processReceivedData(mReceiveData, mToken);
            }
            return true;
        }
    }

    /**
     * Asks the app, through its callback, whether to accept a start request from a peer, and sends
     * the peer a rejection itself when the answer is missing or negative. It runs on
     * mLongTimeTaskPool under the time limit set by getConfirmation.
     */
    private static class ConfirmationTask implements Callable<ConfirmParams> {
        private OperationParams mOpParams;

        private String mSessionId;

        private OperationCode mOperation;

        ConfirmationTask(String sessionId, OperationCode operationCode,
                         OperationParams operationParams) {
            mSessionId = sessionId;
            mOperation = operationCode;
            mOpParams = operationParams;
        }

        @Override
        public ConfirmParams call() {
            ConfirmParams cfm = null;
            try {
                LogUtils.info(TAG, "try to get confirmParams");
                ICallbackMethods callback = mOpParams.getCallbackHandler();
                // Any exception here leaves cfm null, which the code below and every caller of
                // getConfirmation treat as a rejection.
                cfm = callback.onReceiveRequest(mSessionId, mOperation.toInt());
                LogUtils.info(TAG, "call onReceiveRequest success, acquire confirmParams");
            } catch (RemoteException exception) {
                LogUtils.error(TAG, "invoke callback failed : remote exception");
            } catch (Exception exception) {
                LogUtils.error(TAG, "unknown exception occurs when acquire upper permission");
            }
            // Only -2147483642 counts as acceptance; any other confirmation value, or no answer at
            // all, sends the rejection message.
            if (cfm == null || cfm.getConfirmation() != -2147483642) {
                try {
                    // The rejection message carries KEY_MESSAGE 32896 and a payload whose
                    // KEY_ERR_CODE is -2147483643; KEY_AUTH_FORM is added only for AUTHENTICATE,
                    // with AUTH_FORM_DAS as its value.
                    JSONObject errorPayload = new JSONObject();
                    errorPayload.put(GlobalConstants.KEY_ERR_CODE, -2147483643);
                    JSONObject body = new JSONObject();
                    if (mOperation == OperationCode.AUTHENTICATE) {
                        body.put(GlobalConstants.KEY_AUTH_FORM, AUTH_FORM_DAS);
                    }
                    body.put(GlobalConstants.KEY_MESSAGE, 32896);
                    body.put(GlobalConstants.KEY_PAY_LOAD, errorPayload);
                    byte[] sendErrorData = CommonUtils.stringToBytes(body.toString());
                    // Handed to the app through onPassthroughDataGenerated under the same session
                    // id.
                    mOpParams.getCallbackHandler().onPassthroughDataGenerated(mSessionId, sendErrorData);
                    LogUtils.info(TAG, "inform peer request is rejected");
                } catch (JSONException exception) {
                    LogUtils.error(TAG, "cannot generate inform data in JSON format");
                } catch (RemoteException exception) {
                    LogUtils.error(TAG, "inform peer request is rejected error");
                } catch (Exception exception) {
                    LogUtils.error(TAG, "unknown exception occurs when inform peer request is rejected");
                }
            }
            // Returns the answer even when it is a rejection; callers compare it against
            // -2147483642 again before creating a request.
            return cfm;
        }
    }

    /**
     * Runs on the main looper, so request results are handled one at a time. Each message's obj
     * must be a JSONObject holding a session id and a package name, which together locate the
     * request in the registry.
     */
    private class MyHandler extends Handler {
        private MyHandler(Context context) {
            super(context.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            int msgRst = msg.what;
            String sessionId;
            String packageName;
            try {
                if (!(msg.obj instanceof JSONObject)) {
                    LogUtils.warn(TAG, "main thread received insignificant message from request");
                    return;
                }
                JSONObject messageJson = (JSONObject) msg.obj;
                // getString throws if either key is missing, and such messages are dropped the
                // same way as non-JSON ones.
                sessionId = messageJson.getString(GlobalConstants.KEY_SESSION_ID);
                packageName = messageJson.getString(GlobalConstants.KEY_PKG_NAME);
            } catch (JSONException e) {
                LogUtils.warn(TAG, "main thread received bad format message from request");
                return;
            }
            // A message for a request no longer in the registry, such as one already removed by an
            // earlier closing message, is only logged.
            RequestBase request = mRequestManager.getRequest(packageName, sessionId);
            if (request == null) {
                LogUtils.warn(TAG, "didn't find request of " + packageName + " with ID = " + sessionId);
            } else {
                // PSK computation is moved off the main thread onto mLongTimeTaskPool; every other
                // what value is the request's return code and closes the request.
                if (msgRst == COMP_PSK_MSG) {
                    getLongTimeTaskPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.info(TAG, "execute task : compute PSK");
                            request.computePsk();
                        }
                    });
                } else {
                    // msgRst is used by deleteRequest only for logging.
                    deleteRequest(request, packageName, sessionId, msgRst);
                }
            }
        }
    }

    public HnDeviceAuthService() {
        LogUtils.debug(TAG, "service construct");
    }

    /**
     * Public static entry that lets other classes tell a callback a server request was created,
     * reported as result 1 through onOperationFinished.
     */
    public static void reportServerRequestCreated(ICallbackMethods callback, String reqId,
                                                  int opCode) {
        notifyServerRequestCreated(callback, reqId, opCode);
    }

    /**
     * Accepts packageName only if it is one of the packages sharing the calling uid, or if that
     * list contains SYSTEM_APP, in which case any name passes. Binder.getCallingUid names the
     * client only inside an incoming binder call, so this must run on the binder thread handling
     * the call.
     */
    private boolean checkPkgNameValidity(String packageName) {
        if (packageName == null) {
            return false;
        }
        PackageManager packageManager = getPackageManager();
        if (packageManager == null) {
            LogUtils.error(TAG, "can't get package manager");
            return false;
        }
        int callingUid = Binder.getCallingUid();
        boolean declared = false;
        // A null array means the uid has no packages, and the call is refused.
        String[] pkgNameSet = packageManager.getPackagesForUid(callingUid);
        if (pkgNameSet == null) {
            return false;
        }
        for (String name : pkgNameSet) {
            if (packageName.equals(name) || SYSTEM_APP.equals(name)) {
                declared = true;
                break;
            }
        }
        if (!declared) {
            LogUtils.error(TAG, "declared package name = " + packageName + ", while calling package name ="
                    + packageManager.getNameForUid(callingUid));
        }
        return declared;
    }

    /**
     * Same checks and error code as the other stub entry points, plus a non-null data check;
     * processReceivedData continues only when this returns 0.
     */
    private int checkReceiveDataParams(String packageName, SessionInfo sessionInfo,
                                       ICallbackMethods callback, byte[] data) {
        if (!checkPkgNameValidity(packageName)) {
            LogUtils.error(TAG, "skip processing passthrough data because of illegal package name");
            return -268435455;
        }
        if (sessionInfo.getReqId() == null) {
            LogUtils.error(TAG, "skip processing passthrough data because of invalid sessionInfo");
            return -268435455;
        }
        LogUtils.debug(TAG, "request " + sessionInfo.getReqId() + " receives passthrough data");
        if (callback == null) {
            LogUtils.error(TAG, "skip processing passthrough data because of empty callback");
            return -268435455;
        }
        if (data == null) {
            LogUtils.error(TAG, "skip processing passthrough data because of empty data");
            return -268435455;
        }
        return 0;
    }

    /**
     * Final step for start messages. The operation code is read again from the full message's
     * payload so the app can be told the outcome; if it is missing, nothing is reported at all. A
     * null or cancelled request hands callback, session id and code to PrinterConnectStatusTask on
     * mLongTimeTaskPool; otherwise the request is registered and its first message is processed on
     * mTaskPool.
     */
    private void checkServerRequest(String packageName, OperationParams operationParams, IBinder token,
                                    JSONObject jSON, RequestBase request) {
        int operationCode;
        try {
            JSONObject payloadJSON = jSON.getJSONObject(GlobalConstants.KEY_PAY_LOAD);
            operationCode = payloadJSON.getInt(GlobalConstants.KEY_OPERATION_CODE);
        } catch (JSONException exception) {
            LogUtils.warn(TAG, "receive operationCode in bad format");
            return;
        }
        String sessionId = operationParams.getReqId();
        ICallbackMethods callback = operationParams.getCallbackHandler();
        if (request == null || request.getRequestStatus().isCancelled()) {
            LogUtils.warn(TAG, "server request is null or canceled");
            getLongTimeTaskPool().execute(new PrinterConnectStatusTask(callback, sessionId, operationCode));
            return;
        }
        int ret = mRequestManager.addRequest(packageName, request);
        if (ret == -2147483642) {
            LogUtils.debug(TAG, "start server request");
            // The whole received JSON, not just its payload, goes to the request along with the
            // session token.
            Future<Boolean> future = submitTask(new CallableTask(request, jSON, token));
            mRequestManager.addFuture(packageName, request, future);
        } else {
            // The code is printed as eight hex digits, so -2147483647 appears as 0x80000001.
            LogUtils.error(TAG, String.format(Locale.ENGLISH, "add server request fail errorCode = 0x%08x", ret));
            // The failure callback is queued on mLongTimeTaskPool, so the remote call is made off
            // this binder thread unless the pool is saturated; its exceptions are only logged.
            getLongTimeTaskPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onOperationFinished(sessionId, operationCode, ret);
                    } catch (RemoteException exception) {
                        LogUtils.error(TAG, "RemoteException : add server request error");
                    } catch (Exception exception) {
                        LogUtils.error(TAG, "unknown exception occurs when add server request");
                    }
                }
            });
        }
    }

    /**
     * Requires a non-null value and an authId of 1 to 64 bytes: 64 passes and 65 fails. A null
     * service type is replaced with the package name as a side effect, before the upper length
     * check, so an input rejected for length may still have been changed.
     */
    private boolean checkUserInfoValidity(UserInfo inputPeerParam, String packageName) {
        if (inputPeerParam == null) {
            LogUtils.error(TAG, "empty userInfo");
            return false;
        }
        if (inputPeerParam.getAuthId().length == 0) {
            return false;
        }
        if (inputPeerParam.getServiceType() == null) {
            inputPeerParam.setServiceType(packageName);
        }
        if (inputPeerParam.getAuthId().length > 64) {
            LogUtils.error(TAG, "invalid userInfo with too long authId");
            return false;
        }
        return true;
    }

    /**
     * Builds a low-importance channel and a notification with empty text for startForeground; it
     * needs API 26 because NotificationChannel and the channel-id Builder exist only from that
     * level.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification createNotification() {
        LogUtils.info(TAG, "createNotification: startForegroundService");
        // One string serves as both the channel id and the id given to the builder, so the
        // notification uses the channel created just above.
        final String packageName = "com.hihonor.deviceauthengine";
        NotificationChannel notificationChannel = new NotificationChannel(
                packageName, "HnDeviceAuthEngine", NotificationManager.IMPORTANCE_LOW);
        Object object = getSystemService(Context.NOTIFICATION_SERVICE);
        // If the system service is not a NotificationManager, no channel is created, but a
        // notification is still built.
        if (object instanceof NotificationManager) {
            NotificationManager notificationManager = (NotificationManager) object;
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Intent nfIntent = new Intent(this, HnDeviceAuthService.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, nfIntent, 0);
        return new Notification.Builder(this, packageName)
                .setContentTitle("")
                .setContentText("")
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build();
    }

    /**
     * Stops the request's timer in both cases. A cancelled or finished request is removed at once,
     * while one still running when its closing message arrives goes through the delayed overload
     * with WAIT_TIME. The return code is only logged; for example, -2147483642 prints as
     * 0x80000006.
     */
    private void deleteRequest(RequestBase request, String packageName, String sessionId, int ret) {
        LogUtils.debug(TAG, "request " + sessionId + " finishes with ReturnCode "
                + String.format(Locale.ENGLISH, "0x%08x", ret));
        StatusBase status = request.getRequestStatus();
        if (status.isCancelled() || status.isFinished()) {
            request.stopTimer();
            mRequestManager.deleteRequest(packageName, sessionId);
        } else {
            LogUtils.warn(TAG, "receive message to close an unfinished request : " + sessionId);
            request.stopTimer();
            mRequestManager.deleteRequest(packageName, sessionId, WAIT_TIME);
        }
    }

    /**
     * Only AUTH_KEY_AGREEMENT and BIND produce a server request, and only when the confirmation is
     * -2147483642. The PIN from the confirmation is stored first, and the key length comes from
     * the app's answer. Any other operation or a refusal returns null, which checkServerRequest
     * reports through PrinterConnectStatusTask.
     */
    private RequestBase generatePakeServerRequest(OperationCode operation, String packageName,
                                                  ConfirmParams cfmParams, OperationParams operationParams,
                                                  String pin) {
        RequestBase request = null;
        switch (operation) {
            case AUTH_KEY_AGREEMENT:
                LogUtils.info(TAG, "receive client's AKA request");
                if (cfmParams.getConfirmation() == -2147483642) {
                    LogUtils.debug(TAG, "generate server AKA request");
                    operationParams.setPin(pin);
                    request = new AuthKeyAgreeRequest(operationParams, packageName,
                            getMainHandler(), false, cfmParams.getKeyLength());
                }
                break;
            case BIND:
                LogUtils.info(TAG, "receive client's bind request");
                if (cfmParams.getConfirmation() == -2147483642) {
                    LogUtils.debug(TAG, "generate server bind request");
                    operationParams.setPin(pin);
                    request = new BindRequest(operationParams, packageName,
                            getMainHandler(), false, cfmParams.getKeyLength());
                }
                break;
            default:
                LogUtils.debug(TAG, "receive insignificant message from " + operationParams.getReqId());
                break;
        }
        return request;
    }

    /**
     * Asks the app for confirmation, then builds an AuthRequest for AUTHENTICATE or an
     * UnbindRequest for UNBIND, both with the false flag. A null or non-accepting answer, or any
     * other operation, returns null. The app is asked before the operation is examined, so it is
     * consulted even for operations that then produce nothing.
     */
    private RequestBase generateStsServerRequest(String packageName, String sessionId,
                                                 OperationCode operation,
                                                 OperationParams operationParams, IBinder token) {
        RequestBase request = null;
        LogUtils.info(TAG, "receive client's " + operation.name() + " request");
        ConfirmParams cfmParams = getConfirmation(sessionId, operation, operationParams);
        if (cfmParams == null || cfmParams.getConfirmation() != -2147483642) {
            LogUtils.error(TAG, "client request of " + operation + " is rejected");
            return request;
        }
        switch (operation) {
            case AUTHENTICATE:
                LogUtils.debug(TAG, "generate server auth request");
                request = new AuthRequest(operationParams, packageName,
                        getMainHandler(), false, cfmParams.getKeyLength());
                break;
            case UNBIND:
                LogUtils.debug(TAG, "generate server unbind request");
                request = new UnbindRequest(operationParams, packageName, getMainHandler(), false);
                break;
            default:
                LogUtils.debug(TAG, "receive insignificant message from " + sessionId);
                break;
        }
        return request;
    }

    /**
     * Blocks the calling thread for up to WAIT_CONFIRM_TIME (3000 ms) and returns null on error,
     * interruption or timeout. On timeout it logs the statistics of mTaskPool and cancels the
     * confirmation task with interruption. If mLongTimeTaskPool is saturated, CallerRunsPolicy
     * runs the task inside submit on this thread, so the wait then lasts as long as the callback
     * does.
     */
    private ConfirmParams getConfirmation(String sessionId, OperationCode operation,
                                          OperationParams operationParams) {
        ConfirmParams cfm = null;
        Callable<ConfirmParams> task = new ConfirmationTask(sessionId, operation, operationParams);
        Future<ConfirmParams> future = getLongTimeTaskPool().submit(task);
        try {
            cfm = future.get(WAIT_CONFIRM_TIME, TimeUnit.MILLISECONDS);
        } catch (ExecutionException exception) {
            LogUtils.error(TAG, "ExecutionException: fail to get confirmation");
        } catch (InterruptedException exception) {
            LogUtils.error(TAG, "InterruptedException: fail to get confirmation");
        } catch (TimeoutException exception) {
            LogUtils.error(TAG, "wait timeout: fail to get confirmation");
            if (mTaskPool instanceof ThreadPoolExecutor) {
                LogUtils.info(TAG, "Threadpool queuesize : " + ((ThreadPoolExecutor) mTaskPool).getQueue().size() + " ActiveCount : " +
                        ((ThreadPoolExecutor) mTaskPool).getActiveCount() + " CompletedTaskCount : " +
                        ((ThreadPoolExecutor) mTaskPool).getCompletedTaskCount() + " TaskCount : " +
                        ((ThreadPoolExecutor) mTaskPool).getTaskCount() + " allowsCoreThreadTimeOut : " +
                        ((ThreadPoolExecutor) mTaskPool).allowsCoreThreadTimeOut() + " getCorePoolSize : " +
                        ((ThreadPoolExecutor) mTaskPool).getCorePoolSize() + " getPoolSize : " +
                        ((ThreadPoolExecutor) mTaskPool).getPoolSize());
            }
            future.cancel(true);
        }
        return cfm;
    }

    /**
     * Replaces a shut-down pool with a fresh one shaped as in onCreate: 10 core threads, up to 20,
     * a 60 s keep-alive and a queue of 10. Tasks fill the core threads, then the queue, then the
     * extra threads, so the 31st concurrent task runs on the submitting thread.
     */
    private ExecutorService getLongTimeTaskPool() {
        if (mLongTimeTaskPool.isShutdown() || mLongTimeTaskPool.isTerminated()) {
            LinkedBlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>(10);
            mLongTimeTaskPool = new ThreadPoolExecutor(10, 20, 60000L, TimeUnit.MILLISECONDS,
                    blockingQueue, new ThreadPoolExecutor.CallerRunsPolicy());
        }
        return mLongTimeTaskPool;
    }

    /**
     * Static, so the version pair can be read without a running service instance.
     */
    public static ConfiguredVersionInfo getVersionInfo() {
        return sVersionInfo;
    }

    /**
     * The filter's data scheme is GlobalConstants.KEY_PACKAGE; a filter with no data scheme would
     * not match these broadcasts, which carry a data URI.
     */
    private void initPackageReceiver(Context context) {
        if (context == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filter.addDataScheme(GlobalConstants.KEY_PACKAGE);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Result 1 passed to onOperationFinished marks creation; remote and other exceptions are only
     * logged.
     */
    private static void notifyServerRequestCreated(ICallbackMethods callback, String reqId, int opCode) {
        try {
            callback.onOperationFinished(reqId, opCode, 1);
        } catch (RemoteException exception) {
            LogUtils.error(TAG, "RemoteException : create server request error");
        } catch (Exception exception) {
            LogUtils.error(TAG, "unknown exception occurs when create server request");
        }
    }

    /**
     * Handles message 1. It reads the operation code and an optional service type from the payload
     * and asks the app for confirmation. It then checks the PIN from the app's answer against the
     * same 4..1024 range as bind before building the request, and returns null for a missing or
     * CODE_NULL operation, a refusal or a bad PIN.
     */
    private RequestBase processPakeStartRequest(String packageName, OperationParams operationParams,
                                                JSONObject payLoadJsonObject, IBinder token) {
        int operationCode;
        OperationCode operation;
        String sessionId = operationParams.getReqId();
        try {
            operationCode = payLoadJsonObject.getInt(GlobalConstants.KEY_OPERATION_CODE);
            // A result of CODE_NULL is rejected below as a bad operation; only a missing or
            // non-integer key reaches the JSONException branch.
            operation = OperationCode.valueOf(operationCode);
            // optString with a null fallback keeps the params' own service type when the peer
            // sends none.
            String serviceType = payLoadJsonObject.optString(GlobalConstants.KEY_SERVICE_TYPE, null);
            if (operation == OperationCode.CODE_NULL) {
                LogUtils.error(TAG, "bad operation in payload");
                return null;
            }
            if (serviceType != null) {
                operationParams.setServiceType(serviceType);
            }
        } catch (JSONException exception) {
            LogUtils.error(TAG, "lack operation in payload");
            return null;
        }
        // Confirmation is requested before the PIN is checked, so the app is consulted even when
        // its own PIN later fails the length rule.
        ConfirmParams cfmParams = getConfirmation(sessionId, operation, operationParams);
        if (cfmParams == null || cfmParams.getConfirmation() != -2147483642) {
            LogUtils.error(TAG, "client request of " + operation + " is rejected");
        } else {
            String pin = cfmParams.getPin();
            if (pin == null || pin.length() < 4
                    || pin.length() > 1024) {
                LogUtils.error(TAG, "processPakeStartRequest fail : too short or too long PIN");
            } else {
                return generatePakeServerRequest(operation, packageName, cfmParams, operationParams, pin);
            }
        }
        return null;
    }

    /**
     * Dispatch for data with no live request: KEY_MESSAGE 1 starts a PAKE server request, 17
     * starts an STS one, and any other value leaves request null. A missing message or payload
     * drops the data silently; otherwise checkServerRequest always runs, so the app is notified
     * even when no request was built.
     */
    private void processRequestStartData(String packageName, OperationParams operationParams,
                                         JSONObject receiveJson, IBinder token) {
        int message;
        RequestBase request = null;
        JSONObject payloadJson;
        try {
            message = receiveJson.getInt(GlobalConstants.KEY_MESSAGE);
            payloadJson = receiveJson.getJSONObject(GlobalConstants.KEY_PAY_LOAD);
        } catch (JSONException exception) {
            LogUtils.warn(TAG, "receive passthrough in bad format");
            return;
        }
        switch (message) {
            case 1:
                LogUtils.debug(TAG, "server receive PAKE start request from session:"
                        + operationParams.getReqId());
                request = processPakeStartRequest(packageName, operationParams, payloadJson, token);
                break;
            case 17:
                LogUtils.debug(TAG, "server receive STS start from session:" + operationParams.getReqId());
                request = processStsStartRequest(packageName, operationParams, payloadJson, token);
                break;
            default:
                LogUtils.warn(TAG, "receive insignificant passthrough data from " + operationParams.getReqId());
                LogUtils.warn(TAG, "data comes from app with package name : " + packageName);
                break;
        }
        checkServerRequest(packageName, operationParams, token, receiveJson, request);
    }

    /**
     * Handles message 17. Besides the operation code and service type, the payload may override
     * the owner package and key info size; an absent size yields DEFAULT_KEY_INFO_SIZE (-1) and
     * leaves the params unchanged. The built request gets the binder caller as agency when it is
     * an AuthRequest.
     */
    private RequestBase processStsStartRequest(String packageName, OperationParams operationParams,
                                               JSONObject payloadJsonObject, IBinder token) {
        RequestBase request;
        OperationCode operation;
        int operationCode;
        String sessionId = operationParams.getReqId();
        try {
            operationCode = payloadJsonObject.getInt(GlobalConstants.KEY_OPERATION_CODE);
            operation = OperationCode.valueOf(operationCode);
            String serviceType = payloadJsonObject.optString(GlobalConstants.KEY_SERVICE_TYPE, null);
            String ownerPackageName = payloadJsonObject.optString(GlobalConstants.KEY_PKG_NAME, null);
            int keyInfoSize = payloadJsonObject.optInt(GlobalConstants.KEY_INFO_SIZE, DEFAULT_KEY_INFO_SIZE);
            if (operation == OperationCode.CODE_NULL) {
                LogUtils.error(TAG, "bad operation in payload");
                return null;
            }
            if (serviceType != null) {
                operationParams.setServiceType(serviceType);
            }
            if (ownerPackageName != null) {
                operationParams.setOwnerPkgName(ownerPackageName);
            }
            if (keyInfoSize != DEFAULT_KEY_INFO_SIZE) {
                operationParams.setKeyInfoSize(keyInfoSize);
            }
            LogUtils.info(TAG, "receive authentication request" + " , callPackageName =  " +
                    packageName + ", ownerPkgName = " + ownerPackageName);
        } catch (JSONException exception) {
            LogUtils.error(TAG, "lack operation in payload");
            return null;
        }
        // The token is passed along but the request is built only from the params and the app's
        // confirmation.
        request = generateStsServerRequest(packageName, sessionId, operation, operationParams, token);
        if (request instanceof AuthRequest) {
            ((AuthRequest) request).setAgencyPkgName(packageName);
        }
        return request;
    }

    /**
     * Same lazy rebuild as getLongTimeTaskPool, applied to mTaskPool: 10 core threads, 30 at most,
     * a queue of 20. With 10 threads busy, the next 20 tasks wait, then up to 20 more threads
     * start, and the 51st concurrent task runs on the caller, usually a binder thread.
     */
    private Future<Boolean> submitTask(CallableTask task) {
        if (mTaskPool.isShutdown() || mTaskPool.isTerminated()) {
            LinkedBlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>(20);
            mTaskPool = new ThreadPoolExecutor(10, 30, 60000L, TimeUnit.MILLISECONDS,
                    blockingQueue, new ThreadPoolExecutor.CallerRunsPolicy());
        }
        return mTaskPool.submit(task);
    }

    /**
     * get the handler on the main looper, creating it on first use
     *
     * @return Handler instance
     */
    public synchronized Handler getMainHandler() {
        // The lock keeps two binder threads from creating two handlers; MyHandler binds to the
        // main looper whichever thread calls first.
        if (mHandler == null) {
            mHandler = new MyHandler(this);
        }
        return mHandler;
    }

    /**
     * Every client gets the same binder object; synchronized shares the service lock with
     * getMainHandler and onDestroy.
     */
    @Override
    public synchronized IBinder onBind(Intent intent) {
        LogUtils.info(TAG, "service onBind");
        return mServiceBinder;
    }

    /**
     * Order matters: the pools, registry and key manager must exist before the receiver is
     * registered or any binder call arrives, because the stub methods use them directly.
     */
    @Override
    public void onCreate() {
        LogUtils.info(TAG, "service onCreate");
        super.onCreate();
        mContext = this;
        LinkedBlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>(20);
        mTaskPool = new ThreadPoolExecutor(10, 30, 60000L, TimeUnit.MILLISECONDS,
                blockingQueue, new ThreadPoolExecutor.CallerRunsPolicy());
        LogUtils.info(TAG, "create mTaskPool ok");
        mRequestManager = RequestManager.getInstance();
        LogUtils.info(TAG, "get mRequestManager ok");
        mKeyManager = KeyManagerFactory.getKeyManagerSingleInstance();
        mKeyManager.init(this);
        LogUtils.info(TAG, "start key manager ok");
        LinkedBlockingQueue<Runnable> longTimeTaskQueue = new LinkedBlockingQueue<>(10);
        mLongTimeTaskPool = new ThreadPoolExecutor(10, 20, 60000L, TimeUnit.MILLISECONDS,
                longTimeTaskQueue, new ThreadPoolExecutor.CallerRunsPolicy());
        LogUtils.info(TAG, "create mLongTimeTaskPool ok");
        initPackageReceiver(mContext);
        LogUtils.info(TAG, "start service ok");
    }

    @Override
    public synchronized void onDestroy() {
        LogUtils.info(TAG, "service onDestroy");
        // shutdown stops new submissions but lets running tasks finish; a later submitTask or
        // getLongTimeTaskPool call would build new pools.
        mLongTimeTaskPool.shutdown();
        mTaskPool.shutdown();
        // Reverses the registration that initPackageReceiver made on the same context.
        mContext.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.info(TAG, "onStartCommand");
        if (intent != null) {
            // The extra defaults to true, so a start intent without it still promotes the service.
            // A null intent keeps the previous flag value, which is false after any earlier start.
            mIsStartForegroundFlag = intent.getBooleanExtra("startForeground", true);
        }
        if (mIsStartForegroundFlag) {
            // startForeground is followed at once by stopForeground(true), which also removes the
            // notification, so the service stays in the foreground only briefly.
            Notification notification = createNotification();
            startForeground(NOTIFICATION_ID, notification);
            stopForeground(true);
            mIsStartForegroundFlag = false;
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return Service.START_NOT_STICKY;
    }
}
