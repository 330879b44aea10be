/*
 * Runs the four-message STS exchange. The client's doStart sends its auth id, ephemeral key, salt,
 * service type and wanted key size; the server, if the id is a trusted peer, makes its own
 * ephemeral key and salt, agrees the key and returns its sealed signature; the client checks the
 * server's id and signature and sends its own; the server checks it and acknowledges. mClientKey,
 * mServerKey, mSalt and mShared fill step by step and the signed bytes are built from them, so
 * each step relies on the state the previous one left.
 */
package com.hihonor.deviceauthengine.task;

import com.hihonor.deviceauthengine.TaskBase;
import com.hihonor.deviceauthengine.constants.GlobalConstants;
import com.hihonor.deviceauthengine.interfaces.KeyManager;
import com.hihonor.deviceauthengine.interfaces.TaskFeedback;
import com.hihonor.deviceauthengine.structs.ProcessedSessionInfo;
import com.hihonor.deviceauthengine.utils.CommonUtils;
import com.hihonor.deviceauthengine.utils.LogUtils;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Station-to-station authentication of two bound ends: X25519 ephemeral keys give the shared
 * key, and each end signs both ephemeral keys with its long-term Ed25519 key, the signature sent
 * encrypted under the shared key. Messages: 17 (client id, key, salt), 18 (server id, key, salt,
 * sealed signature), 19 (client's sealed signature), 20 (server's sealed acknowledgement). The
 * shared key is the task's session key; with a key length above zero a session key of that
 * length is returned to the caller.
 */
public class StsTask extends TaskBase {
    public static final int MSG_START = 17;

    private static final int MSG_SERVER_AUTH = 18;

    private static final int MSG_CLIENT_AUTH = 19;

    private static final int MSG_SERVER_ACK = 20;

    private static final String KEY_EPK = "epk";

    private static final String KEY_SALT = "salt";

    private static final String KEY_AUTH_DATA = "authData";

    private static final String KEY_AUTH_RETURN = "authReturn";

    private static final int KEY_LEN = 16;

    private final int mKeyLength;

    private KeyPair mEphemeral;

    /**
     * Own 16-byte salt at first, replaced in agree by the 32-byte client salt followed by server
     * salt.
     */
    private byte[] mSalt = new byte[0];

    private byte[] mClientKey;

    private byte[] mServerKey;

    /**
     * Raw agreement result, kept because the caller's key is derived from it rather than from
     * mSessionKey.
     */
    private byte[] mShared;

    public StsTask(ProcessedSessionInfo sessionInfo, TaskFeedback feedback, boolean isClient, int keyLength) {
        super(sessionInfo, feedback, isClient);
        mKeyLength = keyLength;
        mExpectedMessage = isClient ? MSG_SERVER_AUTH : MSG_START;
    }

    @Override
    public void doStart() {
        try {
            mEphemeral = TaskCrypto.newEphemeral();
            mClientKey = TaskCrypto.rawPublic(mEphemeral);
            mSalt = CommonUtils.getRandomBytes(KEY_LEN);
            JSONObject payload = new JSONObject();
            payload.put(GlobalConstants.KEY_AUTH_ID, CommonUtils.toHexString(mSelfId));
            payload.put(KEY_EPK, CommonUtils.toHexString(mClientKey));
            payload.put(KEY_SALT, CommonUtils.toHexString(mSalt));
            payload.put(GlobalConstants.KEY_SERVICE_TYPE, mSessionInfo.getServiceType());
            payload.put(GlobalConstants.KEY_INFO_SIZE, mKeyLength);
            send(MSG_START, payload, MSG_SERVER_AUTH);
        } catch (JSONException | GeneralSecurityException e) {
            LogUtils.error(TAG, "cannot start STS");
            fail(ERR_KEY);
        }
    }

    /** What an end signs: its own ephemeral key, then the peer's, then both auth ids. */
    private byte[] signedPart(boolean ofClient) {
        return ofClient ? CommonUtils.concatenateAll(mClientKey, mServerKey, mSelfId, mPeerId)
                : CommonUtils.concatenateAll(mServerKey, mClientKey, mSelfId, mPeerId);
    }

    /**
     * Rebuilds what the peer signed with signedPart: same key order, with the ids swapped because
     * the peer's self id is this end's mPeerId. E.g. the server signs serverKey, clientKey,
     * serverId, clientId, and the client gets the same bytes from peerSignedPart(false).
     */
    private byte[] peerSignedPart(boolean ofClient) {
        return ofClient ? CommonUtils.concatenateAll(mClientKey, mServerKey, mPeerId, mSelfId)
                : CommonUtils.concatenateAll(mServerKey, mClientKey, mPeerId, mSelfId);
    }

    /**
     * Signs with the own long-term key via the key manager and encrypts the signature under
     * mSessionKey, so agree must have run first; a missing key raises GeneralSecurityException.
     */
    private String sealedSignature(byte[] signed) throws GeneralSecurityException {
        byte[] signature = mKeyManager.sign(callerInfo(), mSelfId, signed);
        if (signature == null) {
            throw new GeneralSecurityException("no own key to sign with");
        }
        return CommonUtils.toHexString(TaskCrypto.encrypt(mSessionKey, signature));
    }

    /**
     * Returns false when no trusted key is stored for mPeerId; otherwise the decrypted signature
     * is verified over signed.
     */
    private boolean peerSigned(JSONObject payload, byte[] signed) throws JSONException, GeneralSecurityException {
        byte[] peerKey = mKeyManager.getPublicKey(callerInfo(), mPeerId, KeyManager.KEY_TYPE_PEER);
        byte[] signature = TaskCrypto.decrypt(mSessionKey,
                CommonUtils.toBytesFromHex(payload.getString(KEY_AUTH_DATA)));
        if (peerKey == null) {
            return false;
        }
        return TaskCrypto.verify(peerKey, signed, signature);
    }

    private void agree(byte[] peerKey, byte[] peerSalt) throws GeneralSecurityException {
        // Both ends end up with the same salt: the client appends the peer's half, the server
        // prepends it. E.g. client salt A and server salt B give A then B on both.
        mSalt = mIsClient ? CommonUtils.concatenateAll(mSalt, peerSalt) : CommonUtils.concatenateAll(peerSalt, mSalt);
        mShared = TaskCrypto.agree(mEphemeral.getPrivate(), peerKey);
        // The 16-byte task key, label "sts key", encrypts the signatures and the acknowledgement.
        mSessionKey = TaskCrypto.derive(mSalt, mShared, "sts key", KEY_LEN);
    }

    private void finishWithKey() throws GeneralSecurityException {
        if (mKeyLength > 0) {
            // Derived from mShared with label "session key", so it differs from mSessionKey; e.g.
            // keyLength 32 gives 32 bytes, 0 gives none and only finish.
            mFeedback.onSessionKeyReturned(TaskCrypto.derive(mSalt, mShared, "session key", mKeyLength));
        }
        finish(null);
    }

    @Override
    protected void handleMessage(int messageCode, JSONObject payload) throws JSONException, GeneralSecurityException {
        JSONObject out = new JSONObject();
        switch (messageCode) {
            case MSG_START:
                mPeerId = CommonUtils.toBytesFromHex(payload.getString(GlobalConstants.KEY_AUTH_ID));
                // Rejects the client before any key work if its id has no trusted public key for
                // this caller.
                if (mKeyManager.getPublicKey(callerInfo(), mPeerId, KeyManager.KEY_TYPE_PEER) == null) {
                    LogUtils.error(TAG, "STS from a peer that is not trusted");
                    fail(ERR_AUTH_FAILED);
                    return;
                }
                mEphemeral = TaskCrypto.newEphemeral();
                mServerKey = TaskCrypto.rawPublic(mEphemeral);
                mClientKey = CommonUtils.toBytesFromHex(payload.getString(KEY_EPK));
                mSalt = CommonUtils.getRandomBytes(KEY_LEN);
                // The server's own salt goes out before agree replaces mSalt with the 32-byte
                // combination; after it, the combined value would be sent.
                out.put(KEY_SALT, CommonUtils.toHexString(mSalt));
                agree(mClientKey, CommonUtils.toBytesFromHex(payload.getString(KEY_SALT)));
                out.put(GlobalConstants.KEY_AUTH_ID, CommonUtils.toHexString(mSelfId));
                out.put(KEY_EPK, CommonUtils.toHexString(mServerKey));
                out.put(KEY_AUTH_DATA, sealedSignature(signedPart(false)));
                send(MSG_SERVER_AUTH, out, MSG_CLIENT_AUTH);
                break;
            case MSG_SERVER_AUTH: {
                byte[] serverId = CommonUtils.toBytesFromHex(payload.getString(GlobalConstants.KEY_AUTH_ID));
                // If a peer id is already set for this task, the answering server must have that
                // id; a null or empty one accepts any server id.
                if (mPeerId != null && mPeerId.length > 0 && !Arrays.equals(mPeerId, serverId)) {
                    LogUtils.error(TAG, "STS answered by another peer");
                    fail(ERR_AUTH_FAILED);
                    return;
                }
                mPeerId = serverId;
                mServerKey = CommonUtils.toBytesFromHex(payload.getString(KEY_EPK));
                agree(mServerKey, CommonUtils.toBytesFromHex(payload.getString(KEY_SALT)));
                if (!peerSigned(payload, peerSignedPart(false))) {
                    LogUtils.error(TAG, "STS signature of the server fails");
                    fail(ERR_AUTH_FAILED);
                    return;
                }
                // The client signs only after the server's signature has checked out.
                out.put(KEY_AUTH_DATA, sealedSignature(signedPart(true)));
                send(MSG_CLIENT_AUTH, out, MSG_SERVER_ACK);
                break;
            }
            case MSG_CLIENT_AUTH:
                if (!peerSigned(payload, peerSignedPart(true))) {
                    LogUtils.error(TAG, "STS signature of the client fails");
                    fail(ERR_AUTH_FAILED);
                    return;
                }
                // The acknowledgement is the server's own id encrypted under mSessionKey; the
                // server finishes only if send returns true.
                out.put(KEY_AUTH_RETURN, CommonUtils.toHexString(TaskCrypto.encrypt(mSessionKey, mSelfId)));
                if (send(MSG_SERVER_ACK, out, MSG_MISMATCH)) {
                    finishWithKey();
                }
                break;
            case MSG_SERVER_ACK:
                // The decrypted value is not used; finishWithKey runs only if decrypt returns
                // without throwing.
                TaskCrypto.decrypt(mSessionKey, CommonUtils.toBytesFromHex(payload.getString(KEY_AUTH_RETURN)));
                finishWithKey();
                break;
            default:
                break;
        }
    }
}
