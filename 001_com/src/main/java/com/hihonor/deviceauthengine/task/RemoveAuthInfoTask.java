/*
 * Removes the client's auth id from the server's trusted peers. The client's doStart sends its own
 * id, encrypted under mSessionKey, as 21; the server decrypts it, refuses any id other than the
 * one it holds in mPeerId, deletes that peer and sends the delete result as 22; both ends then
 * report the result through onTaskFinished.
 */
package com.hihonor.deviceauthengine.task;

import com.hihonor.deviceauthengine.TaskBase;
import com.hihonor.deviceauthengine.constants.GlobalConstants;
import com.hihonor.deviceauthengine.interfaces.KeyManager;
import com.hihonor.deviceauthengine.interfaces.TaskFeedback;
import com.hihonor.deviceauthengine.structs.ProcessedSessionInfo;
import com.hihonor.deviceauthengine.structs.RemoveInfo;
import com.hihonor.deviceauthengine.utils.CommonUtils;
import com.hihonor.deviceauthengine.utils.LogUtils;
import com.hihonor.deviceauthengine.utils.Serializer;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The unbind step after STS: the client (given its own auth id) asks the server, under the STS
 * key, to remove it from the server's trusted peers (21); the server removes the authenticated
 * peer and answers with the result (22).
 */
public class RemoveAuthInfoTask extends TaskBase {
    private static final int MSG_REMOVE = 21;

    private static final int MSG_REMOVE_RESULT = 22;

    private static final String KEY_RMV_AUTH_INFO = "rmvAuthInfo";

    /**
     * Server side: waits for the client's request.
     */
    public RemoveAuthInfoTask(ProcessedSessionInfo sessionInfo, TaskFeedback feedback) {
        super(sessionInfo, feedback, false);
        mExpectedMessage = MSG_REMOVE;
    }

    /**
     * Client side: asks the peer to remove the given own auth id.
     */
    public RemoveAuthInfoTask(ProcessedSessionInfo sessionInfo, TaskFeedback feedback, byte[] selfId) {
        super(sessionInfo, feedback, true);
        // Copied so later changes to the caller's array do not change what is sent; null stays
        // null.
        mSelfId = selfId == null ? null : selfId.clone();
        mExpectedMessage = MSG_REMOVE_RESULT;
    }

    @Override
    public void doStart() {
        try {
            // The removal names the sender's own id with type KEY_TYPE_PEER, the type under which
            // the server holds it.
            byte[] info = Serializer.serializeToBytes(new RemoveInfo(KeyManager.KEY_TYPE_PEER, mSelfId));
            JSONObject payload = new JSONObject();
            payload.put(KEY_RMV_AUTH_INFO, CommonUtils.toHexString(TaskCrypto.encrypt(mSessionKey, info)));
            send(MSG_REMOVE, payload, MSG_REMOVE_RESULT);
        } catch (JSONException | GeneralSecurityException e) {
            LogUtils.error(TAG, "cannot send remove request");
            fail(ERR_KEY);
        }
    }

    @Override
    protected void handleMessage(int messageCode, JSONObject payload) throws JSONException, GeneralSecurityException {
        // The client takes the server's error code as its own result.
        if (messageCode == MSG_REMOVE_RESULT) {
            mFeedback.onTaskFinished(payload.getInt(GlobalConstants.KEY_ERR_CODE), null);
            return;
        }
        byte[] plain = TaskCrypto.decrypt(mSessionKey,
                CommonUtils.toBytesFromHex(payload.getString(KEY_RMV_AUTH_INFO)));
        // The decrypted bytes are the JSON the Serializer made from a RemoveInfo; only its id
        // field is read.
        byte[] removeId = CommonUtils.toBytesFromHex(
                new JSONObject(CommonUtils.bytesToString(plain)).getString(GlobalConstants.KEY_RMV_ID));
        // A client may only remove itself: the id must equal the peer id this task holds in
        // mPeerId.
        if (!Arrays.equals(removeId, mPeerId)) {
            LogUtils.error(TAG, "peer asks to remove another id");
            fail(ERR_AUTH_FAILED);
            return;
        }
        // The delete result code, 0 or otherwise, is both sent to the client and reported locally.
        int result = mKeyManager.deleteAuthInfo(callerInfo(), mPeerId).getResult();
        JSONObject out = new JSONObject();
        out.put(GlobalConstants.KEY_ERR_CODE, result);
        // The server reports only after its answer is sent; no reply follows 22, hence
        // MSG_MISMATCH.
        if (send(MSG_REMOVE_RESULT, out, MSG_MISMATCH)) {
            mFeedback.onTaskFinished(result, null);
        }
    }
}
