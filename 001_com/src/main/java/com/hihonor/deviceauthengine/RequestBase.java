/*
 * Drives one device-auth request through an ordered list of tasks. It trades JSON passthrough
 * messages with the peer through a caller-supplied callback, and reports results to the caller and
 * to a main-thread Handler. doStart runs the head task. processReceivedData checks peer data for
 * token, liveness and version before passing it to the head task, and task output comes back
 * through onDataSent, which wraps it and sends it. onTaskFinished pops the finished task and
 * either starts the next one or ends with doStop, while errors, timeouts and cancels go through
 * informPeerAndCancel and halt. Two timers act on the same state under the object's monitor: an
 * overall timeout and, on clients, a resend timer.
 */
package com.hihonor.deviceauthengine;

import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.hihonor.deviceauthengine.common.ConfiguredVersionInfo;
import com.hihonor.deviceauthengine.constants.GlobalConstants;
import com.hihonor.deviceauthengine.constants.OperationCode;
import com.hihonor.deviceauthengine.interfaces.KeyManager;
import com.hihonor.deviceauthengine.interfaces.TaskFeedback;
import com.hihonor.deviceauthengine.request.AuthRequest;
import com.hihonor.deviceauthengine.status.RequestStatus;
import com.hihonor.deviceauthengine.structs.CallerInfo;
import com.hihonor.deviceauthengine.structs.OperationParams;
import com.hihonor.deviceauthengine.structs.ProcessedSessionInfo;
import com.hihonor.deviceauthengine.structs.ReceivedData;
import com.hihonor.deviceauthengine.structs.VersionInfo;
import com.hihonor.deviceauthengine.task.UnbindTask;
import com.hihonor.deviceauthengine.utils.CommonUtils;
import com.hihonor.deviceauthengine.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each task reports sent data, key updates, completion and halts back through the TaskFeedback
 * methods. mRequestStatus and mRequestOp are read throughout but never assigned in this class, so
 * they must be set before any status-dependent method runs.
 */
public class RequestBase implements TaskFeedback {
    protected static final String TAG = "HichainDevAuthRequest";

    /**
     * Written under the auth-form key only when this object is an AuthRequest.
     */
    private static final int AUTH_FORM_DAS = 0;

    private static final int TASKLIST_INIT_SIZE = 3;

    protected byte[] mChallenge;

    protected ICallbackMethods mCallbackHandler;

    protected String mCallerPkgName;

    /**
     * Starts as 16 zero bytes, is replaced by onRequestKeyUpdate from the current task, and is
     * handed to each task's init.
     */
    protected byte[] mSessionKey;

    protected ConfiguredVersionInfo mCurrentVersion;

    protected TaskBase mCurrentTask;

    protected KeyManager mKeyManager;

    protected Handler mHandler;

    protected OperationCode mRequestOp;

    protected RequestStatus mRequestStatus;

    protected String mServiceType;

    /**
     * Empty at first, then replaced by task results or by a returned session key, and sent to the
     * caller by doStop.
     */
    protected byte[] mReturnData;

    /**
     * Index 0 is the running task; doStart and processReceivedData read it, and onTaskFinished
     * removes it.
     */
    protected List<TaskBase> mTaskList;

    protected IBinder mToken;

    protected boolean isClient;

    protected String mPackageSign;

    protected String mRequestId;

    protected byte[] mSelfId;

    protected byte[] mPeerId;

    /**
     * When positive, nonzero task results go to the onTaskError hook instead of the normal finish
     * or halt paths.
     */
    protected int mKeyInfoSize;

    /**
     * The result code reported to the caller and carried in the cancel message; it is overwritten
     * by task results, timeouts and cancels.
     */
    protected int mOpResult;

    protected List<String> mKeyInfoList;

    protected String mKeyAttribute;

    protected byte[] mPeerPubKey;

    protected String mAlias;

    /**
     * Counts successful resends; it is never reset here, so the limit of five covers the whole
     * request.
     */
    private int mReSendCounter;

    /**
     * The last message sent by sentPassthroughData, kept so ReSendTask can repeat the exact bytes;
     * cancel messages are not stored here.
     */
    private byte[] mPassthroughData;

    /**
     * Created only for client requests; while it is null, sentPassthroughData schedules no
     * resends.
     */
    private Timer mReSendTimer;

    private ReSendTask mReSendTask;

    /**
     * Overall deadline timer, created only when the constructor gets a positive timeout.
     */
    private Timer mTimer;

    private RemindTask mTimerTask;

    public RequestBase(OperationParams operationParams, String packageName, Handler handler, long timeout,
                boolean client) {
        LogUtils.debug(TAG, "packageName = " + packageName + " serviceType = "
                + operationParams.getServiceType() + ".");
        extractSessionInfo(operationParams, packageName);
        isClient = client;
        mCallerPkgName = packageName;
        mServiceType = operationParams.getServiceType();
        mCallbackHandler = operationParams.getCallbackHandler();
        mPackageSign = operationParams.getPackageSign();
        mHandler = handler;
        mCurrentVersion = HnDeviceAuthService.getVersionInfo();
        // A zero or negative timeout means no deadline, and stopTimer then skips the null timer;
        // the value is in milliseconds, as Timer.schedule takes it.
        if (timeout > 0) {
            RequestBase.RemindTask task = new RequestBase.RemindTask();
            mTimer = new Timer();
            mTimerTask = task;
            mTimer.schedule(task, timeout);
        }
        mOpResult = 0;
        mReturnData = new byte[0];
        mPassthroughData = new byte[0];
        mTaskList = new ArrayList<>(TASKLIST_INIT_SIZE);
        // The session key and challenge start as 16 zero bytes until a task supplies real values.
        mSessionKey = new byte[16];
        mChallenge = new byte[16];
        mKeyManager = KeyManagerFactory.getKeyManagerSingleInstance();
        mReSendCounter = 0;
        // The resend task is only created here; it is scheduled after the first successful send.
        if (client) {
            mReSendTimer = new Timer();
            mReSendTask = new RequestBase.ReSendTask();
        }
    }

    /**
     * Fires once at the deadline and locks the request, so it cannot interleave with
     * processReceivedData, halt, sentPassthroughData or stopTimer.
     */
    class RemindTask extends TimerTask {
        @Override
        public void run() {
            synchronized (RequestBase.this) {
                // A request that is already finished or cancelled ignores a late deadline.
                if (mRequestStatus.isCancelled() || mRequestStatus.isFinished()) {
                    return;
                }
                if (mCurrentTask != null) {
                    mCurrentTask.doCancel();
                } else {
                    LogUtils.error(TAG, "mCurrentTask == null");
                }
                // Set before informPeerAndCancel so that the cancel message and the caller's
                // report both carry this code.
                mOpResult = -268435453;
                LogUtils.error(TAG, "request " + mRequestId + " timeout");
                informPeerAndCancel();
            }
        }
    }

    /**
     * Once scheduled, it runs every 6000 ms until a valid peer reply or a stop replaces or cancels
     * it.
     */
    class ReSendTask extends TimerTask {
        @Override
        public void run() {
            synchronized (RequestBase.this) {
                if (mRequestStatus.isCancelled() || mRequestStatus.isFinished()) {
                    return;
                }
                // Counter values 0 to 4 still allow a resend, so after the fifth successful resend
                // the next tick stops the resend timer and cancels the request.
                if (mReSendCounter >= 5) {
                    LogUtils.error(TAG, "exceed maximum resend times");
                    mOpResult = -268435453;
                    if (mReSendTimer != null && mReSendTask != null) {
                        mReSendTask.cancel();
                        mReSendTask = null;
                        mReSendTimer.cancel();
                        mReSendTimer = null;
                    }
                    informPeerAndCancel();
                    return;
                }
                resendPassthroughData();
            }
        }
    }

    /**
     * Which check runs depends on the status: 3840 negotiates via decideVersion, 61440 verifies
     * via parseAndCheckVersion, and any other status passes. A message without a payload object
     * always fails.
     */
    private boolean checksVersion(JSONObject msg) {
        JSONObject payload;
        try {
            payload = msg.getJSONObject(GlobalConstants.KEY_PAY_LOAD);
        } catch (JSONException e) {
            LogUtils.error(TAG, "bad payload in passthrough data");
            return false;
        }

        if (mRequestStatus.getStatus() == 3840) {
            return decideVersion(payload);
        } else if (mRequestStatus.getStatus() == 61440) {
            return parseAndCheckVersion(payload);
        }
        return true;
    }

    /**
     * Copies the request id, peer id and binder token from the params; processReceivedData later
     * compares the token by identity.
     */
    private void extractSessionInfo(OperationParams operationParams, String packageName) {
        mRequestId = operationParams.getReqId();
        String serviceType = operationParams.getServiceType();
        mPeerId = operationParams.getPeerId();
        mToken = operationParams.getToken();
        LogUtils.debug(TAG, "requestId = " + mRequestId + " packageName = " + packageName
                + " serviceType = " + serviceType);
    }

    /**
     * Negotiation must succeed and the peer's version string must equal our local one.
     * versionAgreement already cancels on its own failures, so only the mismatch branch cancels
     * here.
     */
    private boolean handleVersionChange(VersionInfo peerVersion) {
        if (!versionAgreement(peerVersion)) {
            mOpResult = -268435446;
            return false;
        }
        if (!mCurrentVersion.getLocalVersion().equals(peerVersion.getCurrentVersion())) {
            LogUtils.error(TAG, "the agreed version is different from peer's");
            mOpResult = -268435446;
            informPeerAndCancel();
            return false;
        }
        return true;
    }

    /**
     * Returns at once when there is nothing stored. A false return from the callback counts as a
     * failure just like an exception, and it halts with an error code; only success increments the
     * counter.
     */
    private void resendPassthroughData() {
        if (mPassthroughData == null || mPassthroughData.length == 0) {
            LogUtils.debug(TAG, "nothing need to resend");
            return;
        }
        boolean invokeOk = false;
        try {
            invokeOk = mCallbackHandler
                    .onPassthroughDataGenerated(mRequestId, mPassthroughData);
            LogUtils.debug(TAG, "resend passthrough data of request " + mRequestId);
        } catch (RemoteException e) {
            LogUtils.error(TAG, "resend passthrough data of request " + mRequestId
                    + "error : can't invoke callback method");
        } catch (Exception e) {
            LogUtils.error(TAG, "unknown exception occurs when resend passthrough data");
        }
        if (!invokeOk) {
            mOpResult = -268435447;
            halt();
        } else {
            mReSendCounter++;
        }
    }

    /**
     * Callback failures are only logged; the request goes on regardless.
     */
    private void returnSessionKey() {
        try {
            LogUtils.debug(TAG, "invoke callback onSessionKeyReturned");
            mCallbackHandler.onSessionKeyReturned(mRequestId, mReturnData);
        } catch (RemoteException e) {
            LogUtils.error(TAG, "invoke callback onSessionKeyReturned error");
        } catch (Exception e) {
            LogUtils.error(TAG, "unknown exception occurs when return session key");
        }
    }

    /**
     * Builds an envelope holding the auth form (AuthRequest only), the message code and the
     * payload, and puts fields into payloadObj in place. Our version is added while the status is
     * 0 or 3840, and the operation code only at 0. On success it schedules resends for clients and
     * advances the status.
     */
    private synchronized boolean sentPassthroughData(int outMsg, JSONObject payloadObj) {
        JSONObject msg = new JSONObject();
        boolean invokeOk = false;
        try {
            if (this instanceof AuthRequest) {
                msg.put(GlobalConstants.KEY_AUTH_FORM, AUTH_FORM_DAS);
            }
            msg.put(GlobalConstants.KEY_MESSAGE, outMsg);

            if (mRequestStatus.getStatus() == 0
                    || mRequestStatus.getStatus() == 3840) {
                payloadObj.put(GlobalConstants.KEY_VERSION, getVersionInfo());
            }
            if (mRequestStatus.getStatus() == 0) {
                payloadObj.put(GlobalConstants.KEY_OPERATION_CODE, mRequestOp.toInt());
            }
            msg.put(GlobalConstants.KEY_PAY_LOAD, payloadObj);
        } catch (JSONException e) {
            LogUtils.error(TAG, "cannot generate passthrough data in JSON format");
        }
        try {
            // Stored before the callback so that ReSendTask can repeat exactly these bytes even if
            // a later step fails.
            mPassthroughData = CommonUtils.stringToBytes(msg.toString());
            invokeOk = mCallbackHandler.onPassthroughDataGenerated(mRequestId, mPassthroughData);
            LogUtils.info(TAG, "send passthrough data of request " + mRequestId);
        } catch (RemoteException e) {
            LogUtils.error(TAG, "send passthrough data of request " + mRequestId
                    + "error : can't invoke callback method");
        } catch (Exception e) {
            LogUtils.error(TAG, "unknown exception occurs when send passthrough data");
        }
        // The first resend comes 6000 ms after a successful send, then every 6000 ms.
        if (invokeOk && mReSendTimer != null) {
            mReSendTimer.schedule(mReSendTask, 6000L, 6000L);
        }
        // A send in status 65280 leaves the status unchanged; every other successful send moves it
        // one step on.
        if (invokeOk && mRequestStatus.getStatus() != 65280) {
            mRequestStatus.nextStatus();
        }
        return invokeOk;
    }

    // 版本协商
    private boolean versionAgreement(VersionInfo peerVersion) {
        // A null peer version fails and cancels. A peer reporting exactly "1.0.0" is adopted
        // unchanged. Otherwise the common algorithm set is the bitwise AND of both masks; for
        // example, a peer mask of 0b0110 and ours of 0b0011 give 0b0010, which is kept with our
        // hichain version.
        String peerVersionStr = peerVersion.getCurrentVersion();
        if (peerVersionStr == null) {
            LogUtils.error(TAG, "get peer version failed");
            mOpResult = -268435446;
            informPeerAndCancel();
            return false;
        }
        if (peerVersionStr.equals("1.0.0")) {
            LogUtils.info(TAG, "peer is 1.0 device");
            mCurrentVersion = new ConfiguredVersionInfo(peerVersionStr);
            // Every queued task must see the negotiated version, including those not yet started.
            for (TaskBase task : mTaskList) {
                task.setCurrentVersion(mCurrentVersion);
            }
            return true;
        }
        ConfiguredVersionInfo peerInfo = new ConfiguredVersionInfo(peerVersionStr);
        int peerSupportSet = peerInfo.getSupportAlgorithms();
        int ourSupportSet = mCurrentVersion.getSupportAlgorithms();
        int commonSet = peerSupportSet & ourSupportSet;
        // No algorithm in common: the request is cancelled inside this method, so callers must not
        // cancel again.
        if (commonSet == 0) {
            mOpResult = -268435446;
            informPeerAndCancel();
            return false;
        }

        mCurrentVersion = new ConfiguredVersionInfo(
                mCurrentVersion.getHichainVersion(), commonSet);
        for (TaskBase task : mTaskList) {
            task.setCurrentVersion(mCurrentVersion);
        }
        return true;
    }

    /**
     * Needs a non-empty peer id. A nonzero key-manager result is only logged, and no result
     * reaches the caller from here.
     */
    public void computePsk() {
        if (mPeerId == null || mPeerId.length <= 0) {
            LogUtils.error(TAG, "invalid peer ID");
            return;
        }
        LogUtils.debug(TAG, "start compute PSK");
        CallerInfo callerInfo = new CallerInfo(mCallerPkgName, mServiceType, mKeyAttribute, mAlias);
        int result = mKeyManager.computePsk(callerInfo, mSelfId, mPeerId);
        if (result != 0) {
            LogUtils.error(TAG, "generate PSK failed");
        }
    }

    /**
     * A payload without a version object is tolerated, and the current version stays in use.
     */
    protected boolean decideVersion(JSONObject payload) {
        try {
            JSONObject peerVersionObj = payload.getJSONObject(GlobalConstants.KEY_VERSION);
            VersionInfo peerVersionInfo = new VersionInfo(peerVersionObj);
            if (!versionAgreement(peerVersionInfo)) {
                LogUtils.error(TAG, "version agreement failed");
                mOpResult = -268435446;
                return false;
            }
        } catch (JSONException e) {
            LogUtils.error(TAG, "no peer's version data, use default version: " + mCurrentVersion);
        }
        return true;
    }

    /**
     * 取消请求
     */
    public void doCancel() {
        // Requires mCurrentTask to be set, which doStart or processReceivedData does, before the
        // task is cancelled and the peer informed.
        LogUtils.info(TAG, "request is cancelled: " + mRequestId + " current ReturnCode: "
                + String.format(Locale.ENGLISH, " 0x%08x", mOpResult)
                + String.format(Locale.ENGLISH, " current status = 0x%04x",
                mRequestStatus.getStatus()));
        mCurrentTask.doCancel();
        mOpResult = -2147483646;
        informPeerAndCancel();
        LogUtils.info(TAG, "request " + mRequestId + " is cancelled as demanded");
    }

    /**
     * 开始请求
     */
    public void doStart() {
        // Requires a non-empty task list; the head task starts with the current result, return
        // data and session key.
        mCurrentTask = mTaskList.get(0);
        mCurrentTask.init(mOpResult, mReturnData, mSessionKey);
        mCurrentTask.doStart();
    }

    /**
     * The success ending reports the result with the return data to the caller, then posts the
     * result code to the main thread.
     */
    protected void doStop() {
        try {
            mCallbackHandler.onOperationFinishedWithData(mRequestId, mRequestOp.toInt(), mOpResult,
                    mReturnData);
            LogUtils.info(TAG, "return operation result to caller");
        } catch (RemoteException e) {
            LogUtils.error(TAG, "return operation result to caller error");
        } catch (Exception e) {
            LogUtils.error(TAG, "unknown exception occurs when return operation result with data");
        }
        informMainThread(mOpResult);
    }

    /**
     * 获取回调句柄
     *
     * @return 返回 call back句柄
     */
    public ICallbackMethods getCallbackHandler() {
        return mCallbackHandler;
    }

    protected void getLocalData(OperationParams params) {
    }

    /**
     * A null peerId keeps the stored peer id; otherwise a copy replaces it. It returns true only
     * when the key manager yields a key.
     */
    public boolean getPeerPubKey(byte[] peerId) {
        CallerInfo callerInfo = new CallerInfo(mCallerPkgName, mServiceType, mKeyAttribute, mAlias);
        if (peerId != null) {
            mPeerId = (peerId.clone());
        }
        mPeerPubKey = mKeyManager.getPublicKey(callerInfo, mPeerId, 1);
        return mPeerPubKey != null;
    }

    /**
     * 获取请求的操作类型
     *
     * @return 操作类型的枚举值
     */
    public OperationCode getRequestOperation() {
        return mRequestOp;
    }

    public StatusBase getRequestStatus() {
        return mRequestStatus;
    }

    /**
     * 获取session id
     *
     * @return session id
     */
    public String getSessionId() {
        return mRequestId;
    }

    /**
     * 获取请求者id
     *
     * @return 句柄
     */
    public IBinder getToken() {
        return mToken;
    }

    /**
     * Sends our local version and our minimum version, the values the peer negotiates against.
     */
    protected JSONObject getVersionInfo() {
        return new VersionInfo(mCurrentVersion.getLocalVersion(),
                mCurrentVersion.getMinVersion()).getJsonVersionInfo();
    }

    /**
     * Stops the resend timer and posts the result code to the main thread. It then reports the
     * result without data, and marks the status halted last, so the log lines above still show the
     * prior status; the overall timer is left to stopTimer.
     */
    protected synchronized void halt() {
        if (mReSendTimer != null && mReSendTask != null) {
            mReSendTask.cancel();
            mReSendTask = null;
            mReSendTimer.cancel();
            mReSendTimer = null;
        }
        LogUtils.warn(TAG, "request halts: " + mRequestId + " current ReturnCode: "
                + String.format(Locale.ENGLISH, " 0x%08x", mOpResult)
                + String.format(Locale.ENGLISH, " current status = 0x%04x",
                mRequestStatus.getStatus()));
        informMainThread(mOpResult);
        try {
            mCallbackHandler.onOperationFinished(mRequestId, mRequestOp.toInt(), mOpResult);
            LogUtils.info(TAG, "return operation result to caller");
        } catch (RemoteException e) {
            LogUtils.error(TAG, "return operation result to caller error");
        } catch (Exception e) {
            LogUtils.error(TAG, "unknown exception occurs when return operation result with data");
        }
        mRequestStatus.halt();
        LogUtils.info(TAG, "request " + mRequestId + " is cancelled");
    }

    /**
     * Always stores the code. With a handler it posts a Message whose what is the code and whose
     * obj is a JSON object with the session id and package name; without one nothing is posted.
     */
    protected void informMainThread(int resultCode) {
        mOpResult = resultCode;
        LogUtils.debug(TAG,
                "informMainThread : request: " + mRequestId + " current ReturnCode: "
                        + String.format(Locale.ENGLISH, " 0x%08x", mOpResult)
                        + String.format(Locale.ENGLISH, " request status = %04x",
                        mRequestStatus.getStatus()));
        if (mHandler != null) {
            try {
                JSONObject object = new JSONObject();
                object.put(GlobalConstants.KEY_SESSION_ID, mRequestId);
                object.put(GlobalConstants.KEY_PKG_NAME, mCallerPkgName);
                final Message msg = Message.obtain(mHandler, resultCode, object);
                msg.sendToTarget();
            } catch (JSONException e) {
                LogUtils.warn(TAG, "fail to inform the main thread of DeviceAuthService");
            }
        }
    }

    /**
     * Same message shape as informMainThread, but with -65536 as the what value, marking a PSK
     * request instead of a result.
     */
    protected void informMainThreadToComputePsk() {
        LogUtils.info(TAG, "inform main thread to compute PSK");
        if (mHandler != null) {
            try {
                JSONObject object = new JSONObject();
                object.put(GlobalConstants.KEY_SESSION_ID, mRequestId);
                object.put(GlobalConstants.KEY_PKG_NAME, mCallerPkgName);
                final Message msg = Message
                        .obtain(mHandler, -65536, object);
                msg.sendToTarget();
            } catch (JSONException e) {
                LogUtils.warn(TAG,
                        "fail to inform the main thread of DeviceAuthService to compute PSK");
            }
        } else {
            LogUtils.error(TAG, "empty message handler, fail to compute PSK");
        }
    }

    /**
     * Sends message code 32896 with mOpResult as the error code directly through the callback,
     * bypassing sentPassthroughData, so the message is not stored for resends and the status does
     * not advance. halt runs even if building or sending the message failed.
     */
    protected void informPeerAndCancel() {
        try {
            JSONObject payload = new JSONObject();
            payload.put(GlobalConstants.KEY_ERR_CODE, mOpResult);
            JSONObject outObj = new JSONObject();
            outObj.put(GlobalConstants.KEY_MESSAGE, 32896);
            outObj.put(GlobalConstants.KEY_PAY_LOAD, payload);
            try {
                mCallbackHandler.onPassthroughDataGenerated(mRequestId,
                        CommonUtils.stringToBytes(outObj.toString()));
                LogUtils.info(TAG, "inform peer to cancel request " + mRequestId);
            } catch (RemoteException e) {
                LogUtils.error(TAG, "inform peer to cancel request " + mRequestId + "error.");
            } catch (Exception e) {
                LogUtils.error(TAG, "unknown exception occurs when inform peer to cancel request "
                        + mRequestId);
            }
        } catch (JSONException e) {
            LogUtils.error(TAG, "cannot generate inform message");
        }
        halt();
    }

    /**
     * 处理并发送数据
     *
     * @param msgType 数据类型
     * @param data    数据描述
     * @return 返回是否发送成功
     */
    @Override
    public boolean onDataSent(int msgType, JSONObject data) {
        // The processSentData hook may return null to hold data back; that counts as success, so
        // the task carries on.
        ReceivedData receivedData = processSentData(msgType, data);
        if (receivedData == null) {
            LogUtils.debug(TAG, "don't send, need further process");
            return true;
        }
        return sentPassthroughData(receivedData.getMessageCode(), receivedData.getPayload());
    }

    @Override
    public void onRequestKeyUpdate() {
        // Must run while mCurrentTask is set; the fetched key is what later tasks receive in init.
        mSessionKey = mCurrentTask.getSessionKey();
    }

    @Override
    public void onSessionKeyReturned(byte[] returnData) {
        // An empty key is ignored. The stored copy also becomes the data that doStop reports at
        // the end.
        if (returnData == null || returnData.length == 0) {
            LogUtils.error(TAG, "intent to return empty session key");
            return;
        }
        mReturnData = returnData.clone();
        returnSessionKey();
    }

    protected void onTaskError() {
    }

    @Override
    public void onTaskFinished(int result, byte[] returnData) {
        if (mRequestStatus.isCancelled() || mRequestStatus.isFinished()) {
            return;
        }
        mOpResult = result;
        // With key info present, errors go to the subclass hook, and the head task stays in the
        // list.
        if (mOpResult != 0 && mKeyInfoSize > 0) {
            onTaskError();
            return;
        }
        if (returnData != null) {
            mReturnData = returnData.clone();
        } else {
            mReturnData = new byte[0];
        }
        // The finished task is always the head, so removing index 0 exposes the next one.
        mTaskList.remove(0);

        // 任务失败时通知对端并取消
        if (mOpResult != 0 && mTaskList.size() > 0
                && !(mTaskList.get(0) instanceof UnbindTask)) {
            informPeerAndCancel();
            return;
        }

        // A failed result still goes on when the next task is an UnbindTask or no tasks remain;
        // for example, a failure with only an UnbindTask left runs the unbind, and a failure with
        // nothing left reaches doStop with the error code.
        onTaskSucceed();
        if (mTaskList.size() > 0) {
            mCurrentTask = mTaskList.get(0);
            mCurrentTask.init(mOpResult, mReturnData, mSessionKey);
            prepareNextTask();
            // Only the client starts the next task itself; the server waits for peer data, which
            // processReceivedData routes to the new head.
            if (mRequestStatus.isClient()) {
                mCurrentTask.doStart();
            }
        } else {
            // The status moves one step on before the final report, so the log line and doStop see
            // the finished status.
            mRequestStatus.nextStatus();
            LogUtils.debug(TAG,
                    String.format(Locale.ENGLISH, "mRequestStatus = 0x%04x",
                            mRequestStatus.getStatus()));
            doStop();
        }
    }

    /**
     * The same liveness and key-info checks as onTaskFinished, but every other result ends the
     * request through halt without informing the peer.
     */
    @Override
    public void onTaskHalted(int result) {
        if (mRequestStatus.isCancelled() || mRequestStatus.isFinished()) {
            return;
        }
        mOpResult = result;
        if (mOpResult != 0 && mKeyInfoSize > 0) {
            onTaskError();
            return;
        }
        halt();
    }

    protected void onTaskSucceed() {
    }

    /**
     * Bundles the session identity and key settings, including the key info count, request id and
     * service type.
     */
    protected ProcessedSessionInfo packSessionInfo() {
        ProcessedSessionInfo info = new ProcessedSessionInfo(mSelfId, mPeerId, mCallerPkgName,
                mKeyAttribute, mAlias);
        info.setKeyInfoSize(mKeyInfoSize);
        info.setReqId(mRequestId);
        info.setServiceType(mServiceType);
        return info;
    }

    /**
     * A payload without a version object is tolerated and keeps the current version;
     * handleVersionChange has already cancelled on its failure paths.
     */
    protected boolean parseAndCheckVersion(JSONObject payload) {
        try {
            JSONObject peerVersionObj = payload.getJSONObject(GlobalConstants.KEY_VERSION);
            VersionInfo peerVersionInfo = new VersionInfo(peerVersionObj);
            if (!handleVersionChange(peerVersionInfo)) {
                LogUtils.error(TAG, "version agreement failed");
                mOpResult = -268435446;
                return false;
            }
        } catch (JSONException e) {
            LogUtils.error(TAG, "no peer's version data, use default version: " + mCurrentVersion);
        }
        return true;
    }

    protected void prepareNextTask() {
    }

    protected JSONObject preprocessReceivedData(JSONObject msg) {
        return msg;
    }

    /**
     * 处理接收到的数据
     *
     * @param msg   数据描述
     * @param token 当前对象句柄
     */
    public synchronized void processReceivedData(@NonNull JSONObject msg, IBinder token) {
        // The token is compared by reference, so only the same binder object that created the
        // request is accepted.
        if (token != mToken) {
            LogUtils.warn(TAG, "receive passthrough data with illegal token");
            return;
        }
        if (mRequestStatus.isFinished() || mRequestStatus.isCancelled()) {
            LogUtils.warn(TAG, "receive passthrough data to death request");
            return;
        }
        if (!checksVersion(msg)) {
            LogUtils.error(TAG, "checks version failed");
            // Version checks may already have cancelled the request, so it is cancelled here only
            // if still alive.
            if (!mRequestStatus.isCancelled() && !mRequestStatus.isFinished()) {
                informPeerAndCancel();
            }
            return;
        }
        LogUtils.debug(TAG, "start preprocessReceivedData");
        JSONObject processedData = preprocessReceivedData(msg);
        LogUtils.debug(TAG, "preprocessReceivedData ok");
        // A null from the preprocess hook cancels the request with result code 1.
        if (processedData == null) {
            mOpResult = 1;
            informPeerAndCancel();
            return;
        }
        mCurrentTask = mTaskList.get(0);
        ReceivedData receivedData = mCurrentTask.checkReceivedData(processedData);
        int messageCode = receivedData.getMessageCode();
        JSONObject payload = receivedData.getPayload();
        // Bad or mismatched data is dropped without cancelling, so the request keeps waiting and
        // the timers keep running.
        if (messageCode == 65535 || payload == null) {
            LogUtils.error(TAG,
                    "receive passthrough data in bad format or with mismatched status");
            return;
        }
        LogUtils.debug(TAG,
                String.format(Locale.ENGLISH, "receive message code = 0x%04x", messageCode)
                        + String.format(Locale.ENGLISH, " status = 0x%04x",
                        mRequestStatus.getStatus()));
        // On a client, a valid reply stops pending resends. A fresh, unscheduled task and timer
        // let the next successful send schedule again, while the resend counter carries over.
        if (mRequestStatus.isClient()) {
            if (mReSendTimer != null && mReSendTask != null) {
                mReSendTask.cancel();
                mReSendTimer.cancel();
            }
            mReSendTask = new ReSendTask();
            mReSendTimer = new Timer();
        }
        LogUtils.debug(TAG, "request pass passthrough data to task");
        mCurrentTask.processReceivedData(messageCode, payload);
    }

    /**
     * By default, task output passes through unchanged as message code and payload.
     */
    protected ReceivedData processSentData(int msgType, JSONObject data) {
        return new ReceivedData(msgType, data);
    }

    /**
     * Safe to call more than once, because each timer field is nulled after it is cancelled.
     */
    public synchronized void stopTimer() {
        LogUtils.info(TAG, "stop request timer");
        if (mTimer != null && mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
            mTimer.cancel();
            mTimer = null;
        }
        LogUtils.info(TAG, "stop resend timer");
        if (mReSendTimer != null && mReSendTask != null) {
            mReSendTask.cancel();
            mReSendTask = null;
            mReSendTimer.cancel();
            mReSendTimer = null;
        }
    }
}
