/*
 * Each end sends its own auth id and long-term public key, encrypted under the task's session key,
 * and stores what the other sent as a trusted peer. The client starts with 5 and waits for 6; the
 * server stores the client first, answers with 6, and each end finishes after storing.
 */
package com.hihonor.deviceauthengine.task;

import com.hihonor.deviceauthengine.TaskBase;
import com.hihonor.deviceauthengine.constants.GlobalConstants;
import com.hihonor.deviceauthengine.interfaces.KeyManager;
import com.hihonor.deviceauthengine.interfaces.TaskFeedback;
import com.hihonor.deviceauthengine.structs.AddInfo;
import com.hihonor.deviceauthengine.structs.ProcessedSessionInfo;
import com.hihonor.deviceauthengine.utils.CommonUtils;
import com.hihonor.deviceauthengine.utils.LogUtils;
import com.hihonor.deviceauthengine.utils.Serializer;

import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The second step of a bind: under the key agreed from the PIN, both ends send their auth id and
 * long-term public key (5 from the client, 6 from the server) and keep the other's as a trusted
 * peer.
 */
public class ExchangeTask extends TaskBase {
    private static final int MSG_CLIENT_INFO = 5;

    private static final int MSG_SERVER_INFO = 6;

    private static final String KEY_EX_AUTH_INFO = "exAuthInfo";

    public ExchangeTask(ProcessedSessionInfo sessionInfo, TaskFeedback feedback, boolean isClient) {
        super(sessionInfo, feedback, isClient);
        mExpectedMessage = isClient ? MSG_SERVER_INFO : MSG_CLIENT_INFO;
    }

    /**
     * Wraps the public part of the own self key as an AddInfo of type KEY_TYPE_PEER with
     * permission 0, the form the receiver stores among its peers; with no own key it raises
     * GeneralSecurityException.
     */
    private JSONObject ownInfo() throws JSONException, GeneralSecurityException {
        byte[] publicKey = mKeyManager.getPublicKey(callerInfo(), mSelfId, KeyManager.KEY_TYPE_SELF);
        if (publicKey == null) {
            throw new GeneralSecurityException("no own key");
        }
        byte[] info = Serializer.serializeToBytes(new AddInfo(KeyManager.KEY_TYPE_PEER, mSelfId, publicKey, 0));
        JSONObject payload = new JSONObject();
        payload.put(KEY_EX_AUTH_INFO, CommonUtils.toHexString(TaskCrypto.encrypt(mSessionKey, info)));
        return payload;
    }

    /**
     * Decrypts and parses the peer's AddInfo, sets mPeerId from it and stores the key; returns
     * true only when addAuthInfo reports 0.
     */
    private boolean keepPeer(JSONObject payload) throws JSONException, GeneralSecurityException {
        byte[] plain = TaskCrypto.decrypt(mSessionKey,
                CommonUtils.toBytesFromHex(payload.getString(KEY_EX_AUTH_INFO)));
        JSONObject info = new JSONObject(CommonUtils.bytesToString(plain));
        mPeerId = CommonUtils.toBytesFromHex(info.getString(GlobalConstants.KEY_ADD_ID));
        byte[] peerKey = CommonUtils.toBytesFromHex(info.getString(GlobalConstants.KEY_ADD_KEY));
        return mKeyManager.addAuthInfo(callerInfo(), mSelfId, mPeerId, peerKey).getResult() == 0;
    }

    @Override
    public void doStart() {
        try {
            send(MSG_CLIENT_INFO, ownInfo(), MSG_SERVER_INFO);
        } catch (JSONException | GeneralSecurityException e) {
            LogUtils.error(TAG, "cannot send own auth info");
            // A missing own key or a JSON error ends the task with ERR_KEY.
            fail(ERR_KEY);
        }
    }

    @Override
    protected void handleMessage(int messageCode, JSONObject payload) throws JSONException, GeneralSecurityException {
        // Storing the peer comes first on both ends, so the server answers only after it has
        // accepted the client's key.
        if (!keepPeer(payload)) {
            fail(ERR_KEY);
            return;
        }
        // Only the server, on receiving 5, answers; its 6 is the last message, hence MSG_MISMATCH
        // as next code, and if send returns false the task does not finish here.
        if (messageCode == MSG_CLIENT_INFO && !send(MSG_SERVER_INFO, ownInfo(), MSG_MISMATCH)) {
            return;
        }
        finish(null);
    }
}
