/*
 * Runs the PIN-based key agreement in four messages and leaves the agreed key in mSessionKey. The
 * client's doStart sends a 16-byte salt; the server adds its own 16-byte salt and a PIN-bound
 * public key; the client answers with its own such key and a MAC confirmation, and the server
 * confirms back. State in mSalt, mEphemeral, mOwnPublic and mTranscript carries from one message
 * to the next, so the steps must run in this order.
 */
package com.hihonor.deviceauthengine.task;

import com.hihonor.deviceauthengine.TaskBase;
import com.hihonor.deviceauthengine.constants.GlobalConstants;
import com.hihonor.deviceauthengine.interfaces.TaskFeedback;
import com.hihonor.deviceauthengine.structs.ProcessedSessionInfo;
import com.hihonor.deviceauthengine.utils.CommonUtils;
import com.hihonor.deviceauthengine.utils.LogUtils;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key agreement from a PIN (bind and PIN-based key agreement). Both ends take X25519 ephemeral
 * keys on a base point hashed from the PIN and both salts, and confirm the agreed key with
 * HMACs: 1 (client salt), 2 (server salt and key), 3 (client key and confirmation), 4 (server
 * confirmation). A wrong PIN fails the confirmation. The agreed key is the task's session key;
 * with a key length above zero, a session key of that length is also returned to the caller.
 */
public class PakeTask extends TaskBase {
    public static final int MSG_START = 1;

    private static final int MSG_SERVER_KEY = 2;

    private static final int MSG_CLIENT_CONFIRM = 3;

    private static final int MSG_SERVER_CONFIRM = 4;

    private static final String KEY_SALT = "salt";

    private static final String KEY_EPK = "epk";

    private static final String KEY_CONFIRM = "kcf";

    /**
     * Length in bytes of each salt half and of mSessionKey.
     */
    private static final int KEY_LEN = 16;

    private final String mPin;

    private final int mKeyLength;

    private byte[] mSalt = new byte[0];

    private KeyPair mEphemeral;

    /**
     * Salt, client public key, server public key, in the same order on both ends.
     */
    private byte[] mTranscript;

    private byte[] mOwnPublic;

    public PakeTask(ProcessedSessionInfo sessionInfo, TaskFeedback feedback, boolean isClient, String pin,
            int keyLength) {
        super(sessionInfo, feedback, isClient);
        mPin = pin;
        mKeyLength = keyLength;
        mExpectedMessage = isClient ? MSG_SERVER_KEY : MSG_START;
    }

    @Override
    public void doStart() {
        // Client's half of the salt; the server later appends its own, giving clientSalt followed
        // by serverSalt, 32 bytes.
        mSalt = CommonUtils.getRandomBytes(KEY_LEN);
        try {
            JSONObject payload = new JSONObject();
            payload.put(KEY_SALT, CommonUtils.toHexString(mSalt));
            payload.put(GlobalConstants.KEY_SERVICE_TYPE, mSessionInfo.getServiceType());
            send(MSG_START, payload, MSG_SERVER_KEY);
        } catch (JSONException e) {
            fail(ERR_BAD_DATA);
        }
    }

    /**
     * Makes a fresh key pair and runs TaskCrypto.agree with its private key and the PIN base for
     * the current mSalt, so the salt must already be the full 32 bytes; the result is kept in
     * mOwnPublic for the server's later step.
     */
    private byte[] pinPublic() throws GeneralSecurityException {
        mEphemeral = TaskCrypto.newEphemeral();
        mOwnPublic = TaskCrypto.agree(mEphemeral.getPrivate(), TaskCrypto.pinBase(mPin, mSalt));
        return mOwnPublic;
    }

    /**
     * clientFirst orders the transcript as salt, client key, server key whichever side calls it:
     * the client passes true with its own key first, the server false with the peer's first. The
     * 16-byte mSessionKey is derived from the shared value under label "pake key".
     */
    private void agreeKey(byte[] peerPublic, byte[] ownPublic, boolean clientFirst) throws GeneralSecurityException {
        byte[] shared = TaskCrypto.agree(mEphemeral.getPrivate(), peerPublic);
        mTranscript = clientFirst ? CommonUtils.concatenateAll(mSalt, ownPublic, peerPublic)
                : CommonUtils.concatenateAll(mSalt, peerPublic, ownPublic);
        mSessionKey = TaskCrypto.derive(mSalt, shared, "pake key", KEY_LEN);
    }

    /**
     * The side label ("client" or "server") goes before the transcript, so the two confirmations
     * of one run differ.
     */
    private byte[] confirmation(String side) throws GeneralSecurityException {
        return TaskCrypto.mac(mSessionKey, CommonUtils.concatenateAll(CommonUtils.stringToBytes(side), mTranscript));
    }

    private boolean confirms(JSONObject payload, String side) throws JSONException, GeneralSecurityException {
        byte[] peerConfirm = CommonUtils.toBytesFromHex(payload.getString(KEY_CONFIRM));
        // MessageDigest.isEqual compares without returning early at the first differing byte.
        return MessageDigest.isEqual(peerConfirm, confirmation(side));
    }

    private void finishWithKey() throws GeneralSecurityException {
        // Example: keyInfoSize 32 gives a 32-byte key derived from mSessionKey under "session
        // key", handed out before finish; 0 or less hands out none.
        if (mKeyLength > 0) {
            mFeedback.onSessionKeyReturned(TaskCrypto.derive(mSalt, mSessionKey, "session key", mKeyLength));
        }
        finish(null);
    }

    @Override
    protected void handleMessage(int messageCode, JSONObject payload) throws JSONException, GeneralSecurityException {
        JSONObject out = new JSONObject();
        switch (messageCode) {
            case MSG_START: {
                // Server: salt is the client half then the server half, combined before pinPublic,
                // which bases the key on it.
                byte[] serverSalt = CommonUtils.getRandomBytes(KEY_LEN);
                mSalt = CommonUtils.concatenateAll(CommonUtils.toBytesFromHex(payload.getString(KEY_SALT)),
                        serverSalt);
                out.put(KEY_SALT, CommonUtils.toHexString(serverSalt));
                out.put(KEY_EPK, CommonUtils.toHexString(pinPublic()));
                send(MSG_SERVER_KEY, out, MSG_CLIENT_CONFIRM);
                break;
            }
            case MSG_SERVER_KEY: {
                // The client appends the server half in the same order, so both hold the same 32
                // bytes before its own pinPublic.
                mSalt = CommonUtils.concatenateAll(mSalt, CommonUtils.toBytesFromHex(payload.getString(KEY_SALT)));
                byte[] ownPublic = pinPublic();
                agreeKey(CommonUtils.toBytesFromHex(payload.getString(KEY_EPK)), ownPublic, true);
                out.put(KEY_EPK, CommonUtils.toHexString(ownPublic));
                out.put(KEY_CONFIRM, CommonUtils.toHexString(confirmation("client")));
                send(MSG_CLIENT_CONFIRM, out, MSG_SERVER_CONFIRM);
                break;
            }
            case MSG_CLIENT_CONFIRM: {
                // Uses mEphemeral and mOwnPublic from the MSG_START step; the key is agreed first
                // because checking the client's MAC needs it.
                agreeKey(CommonUtils.toBytesFromHex(payload.getString(KEY_EPK)), mOwnPublic, false);
                if (!confirms(payload, "client")) {
                    LogUtils.error(TAG, "PIN key confirmation of the client fails");
                    fail(ERR_AUTH_FAILED);
                    return;
                }
                out.put(KEY_CONFIRM, CommonUtils.toHexString(confirmation("server")));
                // The server is done after this last message, but only if send returns true.
                if (send(MSG_SERVER_CONFIRM, out, MSG_MISMATCH)) {
                    finishWithKey();
                }
                break;
            }
            case MSG_SERVER_CONFIRM:
                // The client finishes only after the server's MAC over the same transcript
                // matches.
                if (!confirms(payload, "server")) {
                    LogUtils.error(TAG, "PIN key confirmation of the server fails");
                    fail(ERR_AUTH_FAILED);
                    return;
                }
                finishWithKey();
                break;
            default:
                break;
        }
    }
}
