/*
 * Exchanges device ids with the peer of a transport session through JSON messages of the form
 * {"TECmd": command, "TEData": payload}. getAuthInfo sends getAuthInfo carrying the local id and
 * blocks for a reply for up to GET_INFO_TIME_OUT_MS. It then records the reply's TEData as the
 * peer id in TransHandler and in the matching AuthSession. On the other side, processReceivedData
 * decodes incoming bytes into JSON, and processReceivedMessage records the requester's id and
 * answers with retAuthInfo and its own id. The peer id stored here is what TrustAuthPin reads back
 * through AuthSession.getPeerId.
 */
package com.hihonor.hwddmp.trustengine;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;

public class TrustEngineTask {
    private static final String TAG = "TrustEngineTask";

    /**
     * Upper bound, in milliseconds, that getAuthInfo passes to the synchronous send.
     */
    private static final int GET_INFO_TIME_OUT_MS = 5000;
    private static final String CMD_TAG = "TECmd";
    private static final String DATA_TAG = "TEData";
    private static final String CMD_GET_AUTH_INFO = "getAuthInfo";
    private static final String CMD_RET_AUTH_INFO = "retAuthInfo";
    private String groupId = "000";

    private static class TrustEngineTaskInnerClass {
        private static final TrustEngineTask instance = new TrustEngineTask();
    }

    public static TrustEngineTask getInstance() {
        return TrustEngineTaskInnerClass.instance;
    }

    /**
     * Builds e.g. ("getAuthInfo", "abc") into {"TECmd":"getAuthInfo","TEData":"abc"}. jsonObj is
     * assigned before either put, so a failed put still returns the object, only without the later
     * key.
     */
    private JSONObject packCmdData(String cmd, String data) {
        Log.i(TAG, "packCmdData");
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put(CMD_TAG, cmd);
            jsonObj.put(DATA_TAG, data);
        } catch (JSONException e) {
            CommonHelpers.logJsonError(e, new StringBuilder("packCmdData: json put fail: "), TAG);
        }
        return jsonObj;
    }

    /**
     * Reads TEData both from an incoming request and from a synchronous reply. If the key is
     * missing it returns false and stores nothing.
     */
    private boolean processAuthInfo(long seqId, JSONObject cmdData) {
        Log.i(TAG, "processAuthInfo");
        String authInfo = null;
        try {
            authInfo = cmdData.getString(DATA_TAG);
        } catch (JSONException e) {
            CommonHelpers.logJsonError(e, new StringBuilder("processAuthInfo: json get fail: "), TAG);
            return false;
        }

        // Save the peer device id in the trans handler and in the auth session
        TransHandler.setPeerDeviceId(seqId, authInfo);
        // Writes to the AuthSession only if one already exists for seqId.
        setPeerIdToAuthSession(seqId, authInfo);

        return true;
    }

    /**
     * Fire-and-forget send; true only means TransHandler accepted the message.
     */
    private boolean sendCmd(long seqId, String cmd, String data) {
        Log.i(TAG, "sendCmd");
        JSONObject cmdObj = packCmdData(cmd, data);
        if (cmdObj == null) {
            Log.e(TAG, "sendCmd: get json cmd fail!");
            return false;
        }
        if (!TransHandler.sendMsg(seqId, cmdObj)) {
            Log.e(TAG, "sendCmd: sendMsg fail!");
            return false;
        }
        return true;
    }

    /**
     * Returns the peer's reply object, or null when packing fails or sendMsgSync returns null.
     */
    private JSONObject sendCmdSync(long peerDeviceId, String cmdType, String data, int timeOutMs) {
        Log.i(TAG, "sendCmdSync");
        JSONObject cmdObj = packCmdData(cmdType, data);
        if (cmdObj == null) {
            Log.e(TAG, "sendCmdSync: get json cmd fail!");
            return null;
        }
        JSONObject jsonRet = TransHandler.sendMsgSync(peerDeviceId, cmdObj, timeOutMs);
        if (jsonRet == null) {
            Log.e(TAG, "sendCmdSync: sendMsgSync fail!");
        }
        return jsonRet;
    }

    // Store the peer device id into the matching auth session
    private void setPeerIdToAuthSession(long seqId, String peerDeviceId) {
        // If no AuthSession exists for seqId, the id is dropped. TrustAuthPin's getPeerUdid then
        // yields an empty string and auth fails.
        Log.i(TAG, "setPeerIdToAuthSession");
        AuthSessionMap authSessionMap = AuthSessionMap.getInstance();
        if (authSessionMap == null) {
            Log.e(TAG, "setPeerIdToAuthSession: get AuthSessionMap instance fail!");
            return;
        }
        AuthSession tmpAuthSession = authSessionMap.getAuthSession(seqId);
        if (tmpAuthSession == null) {
            Log.e(TAG, "setPeerIdToAuthSession: no match authSession found!");
            return;
        }
        tmpAuthSession.setPeerId(peerDeviceId);
    }

    /**
     * Every path returns an empty string. The peer id is delivered only as a side effect, through
     * TransHandler and the AuthSession.
     */
    public String getAuthInfo(long seqId) {
        Log.i(TAG, "getAuthInfo");
        String myId = TrustUtils.getMyDeviceId();
        if (TextUtils.isEmpty(myId)) {
            Log.e(TAG, "getAuthInfo: getMyDeviceId fail!");
            return "";
        }

        // Only TEData of the reply is used; its TECmd value is not checked.
        JSONObject jsonRecv = sendCmdSync(seqId, CMD_GET_AUTH_INFO, myId, GET_INFO_TIME_OUT_MS);
        if (jsonRecv == null) {
            Log.e(TAG, "getAuthInfo: sendCmdSync fail!");
            return "";
        }
        if (!processAuthInfo(seqId, jsonRecv)) {
            // continue even if processing fails
            Log.e(TAG, "getAuthInfo: processAuthInfo fail!");
        }
        return "";
    }

    /**
     * A null buffer is rejected. UTF-8 is always supported on Java, so the encoding exception path
     * does not occur in practice.
     */
    public void processReceivedData(long seqId, byte[] recvData) {
        Log.i(TAG, "processReceivedData");
        if (recvData == null) {
            Log.e(TAG, "processReceivedData: invalid parameters!");
            return;
        }
        String datastr = null;
        try {
            datastr = new String(recvData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "processReceivedData: new string fail: " + e.getMessage());
            return;
        }

        JSONObject jsonRecv = null;
        try {
            // Bytes that are not a valid JSON object are logged and dropped.
            jsonRecv = new JSONObject(datastr);
        } catch (JSONException e) {
            CommonHelpers.logJsonError(e, new StringBuilder("processReceivedData: create json fail: "), TAG);
            return;
        }

        processReceivedMessage(seqId, jsonRecv);
    }

    /**
     * Only getAuthInfo is handled, and any other TECmd value is logged and dropped.
     */
    public void processReceivedMessage(long seqId, JSONObject cmdObj) {
        Log.i(TAG, "processReceivedMessage");
        if (cmdObj == null) {
            Log.e(TAG, "processReceivedMessage: invalid parameters!");
            return;
        }
        String cmdReq = null;
        try {
            cmdReq = cmdObj.getString(CMD_TAG);
        } catch (JSONException e) {
            CommonHelpers.logJsonError(e, new StringBuilder("processReceivedMessage: json get fail: "), TAG);
            return;
        }

        if (cmdReq.equals(CMD_GET_AUTH_INFO)) {
            // The requester's id is stored before replying, so the session holds the peer id even
            // if the reply below fails.
            if (!processAuthInfo(seqId, cmdObj)) {
                Log.e(TAG, "processGetAuthInfo failed");
                return;
            }
            String myId = TrustUtils.getMyDeviceId();
            if (TextUtils.isEmpty(myId)) {
                Log.e(TAG, "processReceivedMessage: getMyDeviceId fail");
                return;
            }
            // Answers with this device's id so the requester can record it the same way.
            if (!sendCmd(seqId, CMD_RET_AUTH_INFO, myId)) {
                Log.e(TAG, "processReceivedMessage: post cmd fail!");
            }
        } else {
            Log.e(TAG, "processReceivedMessage: unknown cmd!");
        }
    }

    // Set the group id
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
