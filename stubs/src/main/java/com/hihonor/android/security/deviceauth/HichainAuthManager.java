/*
 * Stand-in for the vendor framework's device authentication (HichainAuthManager). The two ends of an
 * authentication are two managers (or one manager in both roles, in one JVM); the caller carries the
 * bytes between them (onTransmit on one end, processAuthData on the other). The exchange is an
 * elliptic-curve Diffie-Hellman key agreement (P-256), unauthenticated:
 *   client authDevice: sends {"msg":1, "pub", "param"};
 *   server processAuthData(msg 1): asks onRequest for its answer (empty: onError), sends
 *     {"msg":2, "pub", "answer"} and finishes;
 *   client processAuthData(msg 2): finishes.
 * Finishing gives both ends the same session key (SHA-256 of the shared secret, keyLength bytes,
 * 16 by default): onSessionKeyReturned, then onFinish with {"sessionKey" (hex), "deviceId" (the
 * peer: the client's "peerConnDeviceId" or the server's answer "deviceId"; for the server the
 * client's "deviceId"), "userId"}. The form is the request's "authForm" (0 when absent). A finished
 * device-level auth ("isDeviceLevel") binds the two device ids in one in-process trust group,
 * reported to the device change listeners.
 */
package com.hihonor.android.security.deviceauth;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.KeyAgreement;

public class HichainAuthManager {
    private static final String TAG = "HichainAuthManager";

    private static final int ERROR_INVALID = -1;

    private static final int ERROR_REFUSED = -2;

    private static final int DEFAULT_KEY_LENGTH = 16;

    private static volatile HichainAuthManager sInstance;

    /** Trust groups of this JVM: group id to the device ids bound in it. */
    private static final Map<String, List<String>> GROUPS = new ConcurrentHashMap<>();

    private final Map<Long, Session> clientSessions = new ConcurrentHashMap<>();

    private final List<TrustedDeviceChangeListener> listeners = new CopyOnWriteArrayList<>();

    private volatile HichainAuthCallback defaultCallback;

    public interface HichainAuthCallback {
        boolean onTransmit(long seqId, byte[] data);

        void onSessionKeyReturned(long seqId, byte[] sessionKey);

        void onFinish(long seqId, int operationCode, String returnData);

        void onError(long seqId, int operationCode, int errorCode, String errorReturn);

        String onRequest(long seqId, int operationCode, String reqParams);
    }

    public interface TrustedDeviceChangeListener {
        void onDeviceBound(String peerUdid, String groupInfo);

        void onDeviceUnbound(String peerUdid, String groupInfo);

        void onDeviceNotTrusted(String peerUdid);

        void onGroupCreated(String groupInfo);

        void onGroupDeleted(String groupInfo);

        void onLastGroupDeleted(String peerUdid, int groupType);

        void onTrustedDeviceNumChanged(int curTrustedDeviceNum);
    }

    private static final class Session {
        final KeyPair keyPair;

        final JSONObject param;

        final HichainAuthCallback callback;

        Session(KeyPair keyPair, JSONObject param, HichainAuthCallback callback) {
            this.keyPair = keyPair;
            this.param = param;
            this.callback = callback;
        }
    }

    private HichainAuthManager() {
    }

    public static HichainAuthManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (HichainAuthManager.class) {
                if (sInstance == null) {
                    sInstance = new HichainAuthManager();
                }
            }
        }
        return sInstance;
    }

    public static HichainAuthManager getInstance(Context context, HichainAuthCallback callback) {
        HichainAuthManager manager = getInstance(context);
        if (callback != null) {
            manager.defaultCallback = callback;
        }
        return manager;
    }

    public void startGroupManageService() {
        Log.i(TAG, "group manage service ready");
    }

    public void addDeviceChangeListener(TrustedDeviceChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public int authDevice(long seqId, String authParams) {
        return authDevice(defaultCallback, seqId, authParams);
    }

    public int authDevice(HichainAuthCallback callback, long seqId, String authParams) {
        if (callback == null || authParams == null) {
            return ERROR_INVALID;
        }
        try {
            JSONObject param = new JSONObject(authParams);
            KeyPair keyPair = newKeyPair();
            clientSessions.put(seqId, new Session(keyPair, param, callback));
            JSONObject msg = new JSONObject();
            msg.put("msg", 1);
            msg.put("pub", encode(keyPair.getPublic()));
            msg.put("param", param);
            if (!callback.onTransmit(seqId, msg.toString().getBytes(StandardCharsets.UTF_8))) {
                clientSessions.remove(seqId);
                return ERROR_REFUSED;
            }
            return 0;
        } catch (JSONException | GeneralSecurityException e) {
            Log.e(TAG, "authDevice: " + e.getMessage());
            clientSessions.remove(seqId);
            return ERROR_INVALID;
        }
    }

    public boolean processAuthData(long seqId, byte[] data) {
        return processAuthData(defaultCallback, seqId, data);
    }

    public boolean processAuthData(HichainAuthCallback callback, long seqId, byte[] data) {
        if (data == null) {
            return false;
        }
        try {
            JSONObject msg = new JSONObject(new String(data, StandardCharsets.UTF_8));
            int step = msg.getInt("msg");
            if (step == 1) {
                return serve(callback, seqId, msg);
            }
            Session session = clientSessions.remove(seqId);
            if (step != 2 || session == null) {
                return false;
            }
            byte[] key = agree(session.keyPair, msg.getString("pub"), keyLength(session.param));
            JSONObject answer = msg.optJSONObject("answer");
            String peerId = session.param.optString("peerConnDeviceId",
                answer == null ? "" : answer.optString("deviceId", ""));
            finish(session.callback, seqId, session.param, answer, peerId, key);
            return true;
        } catch (JSONException | GeneralSecurityException e) {
            Log.e(TAG, "processAuthData: " + e.getMessage());
            return false;
        }
    }

    private boolean serve(HichainAuthCallback callback, long seqId, JSONObject msg)
        throws JSONException, GeneralSecurityException {
        if (callback == null) {
            return false;
        }
        JSONObject clientParam = msg.optJSONObject("param");
        if (clientParam == null) {
            clientParam = new JSONObject();
        }
        int form = clientParam.optInt("authForm", 0);
        String answerText = callback.onRequest(seqId, form, clientParam.toString());
        if (answerText == null || answerText.isEmpty()) {
            callback.onError(seqId, form, ERROR_REFUSED, new JSONObject().put("userId", 0).toString());
            return true;
        }
        JSONObject answer = new JSONObject(answerText);
        KeyPair keyPair = newKeyPair();
        byte[] key = agree(keyPair, msg.getString("pub"), keyLength(clientParam));
        JSONObject reply = new JSONObject();
        reply.put("msg", 2);
        reply.put("pub", encode(keyPair.getPublic()));
        reply.put("answer", answer);
        if (!callback.onTransmit(seqId, reply.toString().getBytes(StandardCharsets.UTF_8))) {
            callback.onError(seqId, form, ERROR_REFUSED, new JSONObject().put("userId", 0).toString());
            return true;
        }
        finish(callback, seqId, clientParam, clientParam, clientParam.optString("deviceId", ""), key);
        return true;
    }

    private void finish(HichainAuthCallback callback, long seqId, JSONObject request, JSONObject peer,
        String peerId, byte[] key) throws JSONException {
        int form = request.optInt("authForm", 0);
        callback.onSessionKeyReturned(seqId, key);
        JSONObject result = new JSONObject();
        result.put("sessionKey", toHex(key));
        result.put("deviceId", peerId);
        result.put("userId", peer == null ? 0 : peer.optLong("userId", 0));
        callback.onFinish(seqId, form, result.toString());
        if (request.optBoolean("isDeviceLevel", false)) {
            bind(peerId);
        }
    }

    private void bind(String peerId) {
        if (peerId == null || peerId.isEmpty()) {
            return;
        }
        String groupId = "group-" + peerId;
        List<String> members = GROUPS.computeIfAbsent(groupId, k -> new CopyOnWriteArrayList<>());
        if (!members.contains(peerId)) {
            members.add(peerId);
            String info = groupInfo(groupId);
            for (TrustedDeviceChangeListener listener : listeners) {
                listener.onDeviceBound(peerId, info);
            }
        }
    }

    private static String groupInfo(String groupId) {
        try {
            return new JSONObject().put("groupId", groupId).put("groupType", 1).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /** Group infos of the trust groups that hold the device (read by reflection). */
    public List<String> getGroupInfo(String udid) {
        List<String> infos = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : GROUPS.entrySet()) {
            if (entry.getValue().contains(udid)) {
                infos.add(groupInfo(entry.getKey()));
            }
        }
        return infos;
    }

    /** Same as getGroupInfo: every group here is related to each of its members. */
    public List<String> getRelatedGroupInfo(String udid) {
        return getGroupInfo(udid);
    }

    public boolean isPotentialTrustedDevice(int idType, String udid, boolean isPrecise) {
        return udid != null && !getGroupInfo(udid).isEmpty();
    }

    public String getAuthState(long seqId, String peerId, String arg) {
        try {
            return new JSONObject().put("peerConnDeviceId", peerId)
                .put("trusted", isPotentialTrustedDevice(0, peerId, true)).put("arg", arg).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public void informDeviceDisconnection(String udid) {
        Log.i(TAG, "device disconnected");
    }

    private static int keyLength(JSONObject param) {
        int length = param == null ? DEFAULT_KEY_LENGTH : param.optInt("keyLength", DEFAULT_KEY_LENGTH);
        return length > 0 && length <= 32 ? length : DEFAULT_KEY_LENGTH;
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static String encode(PublicKey key) {
        return Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
    }

    private static byte[] agree(KeyPair own, String peerPublic, int length) throws GeneralSecurityException {
        PublicKey peer = KeyFactory.getInstance("EC")
            .generatePublic(new X509EncodedKeySpec(Base64.decode(peerPublic, Base64.NO_WRAP)));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(own.getPrivate());
        agreement.doPhase(peer, true);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
        return Arrays.copyOf(digest, length);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02X", b));
        }
        return sb.toString();
    }
}
