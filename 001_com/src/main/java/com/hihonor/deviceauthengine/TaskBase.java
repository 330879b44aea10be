package com.hihonor.deviceauthengine;

import com.hihonor.deviceauthengine.common.ConfiguredVersionInfo;
import com.hihonor.deviceauthengine.constants.GlobalConstants;
import com.hihonor.deviceauthengine.interfaces.KeyManager;
import com.hihonor.deviceauthengine.interfaces.TaskFeedback;
import com.hihonor.deviceauthengine.structs.CallerInfo;
import com.hihonor.deviceauthengine.structs.ProcessedSessionInfo;
import com.hihonor.deviceauthengine.structs.ReceivedData;
import com.hihonor.deviceauthengine.utils.LogUtils;

import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a request, run as an exchange of numbered messages with the same task on the peer.
 * A task reports each message to send, its session key and its end to the request
 * (TaskFeedback). A failure is told to the peer (message 0x8080 with the error code) and halts
 * the request; the peer's 0x8080 halts this side with the peer's code.
 */
public abstract class TaskBase {
    protected static final String TAG = "HichainDevAuthTask";

    /** Message that carries the peer's error code. */
    public static final int MSG_ERROR = 32896;

    /** Message code of received data that this task does not expect now. */
    public static final int MSG_MISMATCH = 65535;

    /** The peer could not be authenticated: a wrong PIN, signature or key confirmation. */
    public static final int ERR_AUTH_FAILED = -268435449;

    /** A key is missing or a key operation failed. */
    public static final int ERR_KEY = -268435452;

    /** Bad data from the peer. */
    public static final int ERR_BAD_DATA = -268435455;

    protected final ProcessedSessionInfo mSessionInfo;

    protected final TaskFeedback mFeedback;

    protected final boolean mIsClient;

    protected final KeyManager mKeyManager = KeyManagerFactory.getKeyManagerSingleInstance();

    protected byte[] mSelfId;

    protected byte[] mPeerId;

    protected byte[] mSessionKey = new byte[0];

    protected byte[] mReturnData = new byte[0];

    protected int mResult;

    protected ConfiguredVersionInfo mCurrentVersion = HnDeviceAuthService.getVersionInfo();

    /** The message code this task waits for next. */
    protected int mExpectedMessage;

    protected volatile boolean mCancelled;

    protected TaskBase(ProcessedSessionInfo sessionInfo, TaskFeedback feedback, boolean isClient) {
        mSessionInfo = sessionInfo;
        mFeedback = feedback;
        mIsClient = isClient;
        mSelfId = sessionInfo.getSelfId();
        mPeerId = sessionInfo.getPeerId();
    }

    /**
     * Hands in what the previous task of the request left: its result, return data and key.
     */
    public void init(int result, byte[] returnData, byte[] sessionKey) {
        mResult = result;
        mReturnData = returnData == null ? new byte[0] : returnData.clone();
        mSessionKey = sessionKey == null ? new byte[0] : sessionKey.clone();
    }

    public void setCurrentVersion(ConfiguredVersionInfo version) {
        mCurrentVersion = version;
    }

    public byte[] getPeerId() {
        return mPeerId == null ? null : mPeerId.clone();
    }

    public void setPeerId(byte[] peerId) {
        mPeerId = peerId == null ? null : peerId.clone();
    }

    public byte[] getSessionKey() {
        return mSessionKey.clone();
    }

    public void doCancel() {
        mCancelled = true;
    }

    /**
     * Starts the task on the side that speaks first (the client).
     */
    public abstract void doStart();

    /**
     * Handles one expected message from the peer.
     */
    protected abstract void handleMessage(int messageCode, JSONObject payload)
            throws JSONException, GeneralSecurityException;

    /**
     * Takes the message code and payload out of a message; a code other than the expected one or
     * the peer's error gives MSG_MISMATCH.
     */
    public ReceivedData checkReceivedData(JSONObject msg) {
        int code = msg.optInt(GlobalConstants.KEY_MESSAGE, MSG_MISMATCH);
        JSONObject payload = msg.optJSONObject(GlobalConstants.KEY_PAY_LOAD);
        if (code != mExpectedMessage && code != MSG_ERROR) {
            return new ReceivedData(MSG_MISMATCH, null);
        }
        return new ReceivedData(code, payload);
    }

    public void processReceivedData(int messageCode, JSONObject payload) {
        if (mCancelled) {
            return;
        }
        if (messageCode == MSG_ERROR) {
            LogUtils.error(TAG, "peer reports an error");
            mFeedback.onTaskHalted(payload.optInt(GlobalConstants.KEY_ERR_CODE, ERR_BAD_DATA));
            return;
        }
        try {
            handleMessage(messageCode, payload);
        } catch (JSONException e) {
            LogUtils.error(TAG, "bad message from peer");
            fail(ERR_BAD_DATA);
        } catch (GeneralSecurityException e) {
            LogUtils.error(TAG, "key operation failed: " + e.getMessage());
            fail(ERR_KEY);
        }
    }

    protected CallerInfo callerInfo() {
        return new CallerInfo(mSessionInfo.getCallerPkgName(), mSessionInfo.getServiceType(),
                mSessionInfo.getKeyAttribute(), mSessionInfo.getAlias());
    }

    /**
     * Sends a message and, if the peer must answer, waits for the answer's code.
     */
    protected boolean send(int messageCode, JSONObject payload, int expectedAnswer) {
        mExpectedMessage = expectedAnswer;
        return mFeedback.onDataSent(messageCode, payload);
    }

    /**
     * Ends the task with success; the key it agreed is handed to the request first.
     */
    protected void finish(byte[] returnData) {
        mFeedback.onRequestKeyUpdate();
        mFeedback.onTaskFinished(0, returnData);
    }

    /**
     * Tells the peer the error code, then halts the request with it.
     */
    protected void fail(int errorCode) {
        mCancelled = true;
        try {
            JSONObject payload = new JSONObject();
            payload.put(GlobalConstants.KEY_ERR_CODE, errorCode);
            mFeedback.onDataSent(MSG_ERROR, payload);
        } catch (JSONException e) {
            LogUtils.error(TAG, "cannot pack error message");
        }
        mFeedback.onTaskHalted(errorCode);
    }
}
