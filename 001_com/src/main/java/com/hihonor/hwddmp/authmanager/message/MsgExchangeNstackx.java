/*
 * Builds and parses the JSON of the CODE 7 nstackx channel exchange, reading from and writing into
 * a shared AppInfo. The requester calls packRequest, the receiver calls unpackRequest and then
 * packReply or packError, and the requester finishes with unpackReply. Every MY_ key written by
 * one side is stored as a peer value by the other, so channel ids, bus names and addresses cross
 * over without renaming. A channel type other than CHANNEL_OPEN carries only the type and the two
 * channel ids. Pack methods return null and unpack methods return -1 when JSON handling fails or a
 * required field is missing.
 */
package com.hihonor.hwddmp.authmanager.message;

import android.util.Base64;

import com.hihonor.hwddmp.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CODE 7 message that opens or closes an nstackx channel between two devices. The request
 * carries the sender's channel, app and link facts; the reply carries the replier's channel id,
 * addresses, ports and session id, or an error code. Each side reads the other's "MY_" values as
 * its peer values.
 */
public final class MsgExchangeNstackx extends Message {
    private static final String TAG = "MsgExchangeNstackx";

    /**
     * Command value written to CODE by packRequest and packReply; packError takes its code from
     * the caller instead.
     */
    private static final int CODE_NSTACKX = 7;

    /**
     * Only this channel type makes packRequest add the app, session and address fields, and makes
     * unpackRequest read them.
     */
    private static final int CHANNEL_OPEN = 1;

    /**
     * Only static methods; no instances.
     */
    private MsgExchangeNstackx() {
    }

    public static JSONObject packRequest(AppInfo appInfo) {
        JSONObject msg = new JSONObject();
        try {
            msg.put(KEY_CODE, CODE_NSTACKX);
            msg.put("CHANNEL_TYPE", appInfo.getChannelType());
            msg.put("MY_CHANNEL_ID", appInfo.getMyChannelId());
            msg.put("PEER_CHANNEL_ID", appInfo.getPeerChannelId());
            // A request for any other channel type ends after the channel ids, which matches the
            // early return in unpackRequest.
            if (appInfo.getChannelType() == CHANNEL_OPEN) {
                msg.put("PKG_NAME", appInfo.getMyPkgName());
                msg.put("UID", appInfo.getMyUid());
                msg.put("PID", appInfo.getMyPid());
                msg.put("MY_BUS_NAME", appInfo.getMyBusName());
                msg.put("PEER_BUS_NAME", appInfo.getPeerBusName());
                msg.put("API_VERSION", appInfo.getMyApiVersion());
                msg.put("GROUP_ID", appInfo.getGroupId());
                msg.put("SESSION_TYPE", appInfo.getSessionType());
                msg.put("NSTACKX_MODE", appInfo.getNstackxMode());
                msg.put("NSTACKX_CONN_TYPE", appInfo.getNstackxConnType());
                msg.put("MIN_BANDWIDTH", appInfo.getMinBandwidth());
                byte[] sessionKey = appInfo.getSessionKey();
                // A null key is sent as an empty string; NO_WRAP keeps line breaks out of the
                // Base64 text inside the JSON value.
                msg.put("SESSION_KEY", sessionKey == null ? "" : Base64.encodeToString(sessionKey, Base64.NO_WRAP));
                // The sender's own IP, ports and nstackx session id go under the same MY_ keys
                // that packReply uses, so one getAddress reads both kinds of message.
                putAddress(msg, appInfo);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "packRequest: " + e.getMessage());
            return null;
        }
        return msg;
    }

    /**
     * Returns 0, or -1 when a required field is missing.
     */
    public static int unpackRequest(JSONObject msg, AppInfo appInfo) {
        if (msg == null || appInfo == null) {
            return -1;
        }
        try {
            // getInt and getLong throw when CHANNEL_TYPE or MY_CHANNEL_ID is absent, and the catch
            // turns that into -1; these two are required in every request.
            appInfo.setChannelType(msg.getInt("CHANNEL_TYPE"));
            // Sides swap here: for a request with MY_CHANNEL_ID 5 and PEER_CHANNEL_ID 9, this side
            // stores peer id 5 and own id 9. A request without PEER_CHANNEL_ID sets own id to -1.
            appInfo.setPeerChannelId(msg.getLong("MY_CHANNEL_ID"));
            appInfo.setMyChannelId(msg.optLong("PEER_CHANNEL_ID", -1L));
            // Non-open requests stop after the ids, so the app and address fields of appInfo keep
            // whatever they already held.
            if (appInfo.getChannelType() != CHANNEL_OPEN) {
                return 0;
            }
            appInfo.setPeerPkgName(msg.optString("PKG_NAME", ""));
            appInfo.setPeerUid(msg.optInt("UID", -1));
            appInfo.setPeerPid(msg.optInt("PID", -1));
            // The bus names are required in an open request: a missing one throws and the unpack
            // returns -1, though the fields above have already been written into appInfo.
            appInfo.setPeerBusName(msg.getString("MY_BUS_NAME"));
            appInfo.setMyBusName(msg.getString("PEER_BUS_NAME"));
            appInfo.setPeerApiVersion(msg.optInt("API_VERSION", 0));
            appInfo.setMyApiVersion(msg.optInt("API_VERSION", 0));
            appInfo.setGroupId(msg.optString("GROUP_ID", ""));
            appInfo.setSessionType(msg.optInt("SESSION_TYPE", 0));
            appInfo.setNstackxMode(msg.optInt("NSTACKX_MODE", 0));
            appInfo.setNstackxConnType(msg.optInt("NSTACKX_CONN_TYPE", 0));
            appInfo.setMinBandwidth(msg.optInt("MIN_BANDWIDTH", 0));
            // Base64.decode throws IllegalArgumentException on malformed text, which is why the
            // catch also takes that exception.
            appInfo.setSessionKey(Base64.decode(msg.optString("SESSION_KEY", ""), Base64.NO_WRAP));
            getAddress(msg, appInfo);
        } catch (JSONException | IllegalArgumentException e) {
            LogUtil.e(TAG, "unpackRequest: " + e.getMessage());
            return -1;
        }
        return 0;
    }

    public static JSONObject packReply(AppInfo appInfo) {
        JSONObject msg = new JSONObject();
        try {
            msg.put(KEY_CODE, CODE_NSTACKX);
            // An explicit 0 marks success; unpackReply also reads a missing ERR_CODE as 0.
            msg.put(KEY_ERR_CODE, 0);
            msg.put("CHANNEL_TYPE", appInfo.getChannelType());
            // Continuing the example, this side replies with MY_CHANNEL_ID 9 and PEER_CHANNEL_ID
            // 5, so the requester finds its own id 5 again in PEER_CHANNEL_ID.
            msg.put("MY_CHANNEL_ID", appInfo.getMyChannelId());
            msg.put("PEER_CHANNEL_ID", appInfo.getPeerChannelId());
            // The replier's close state; the requester stores it as the peer close state, or 0
            // when it is absent.
            msg.put("CLOSE_STATE", appInfo.getMyCloseState());
            putAddress(msg, appInfo);
        } catch (JSONException e) {
            LogUtil.e(TAG, "packReply: " + e.getMessage());
            return null;
        }
        return msg;
    }

    /**
     * The failure reply to the request of the channel peerChannelId (the requester's own channel).
     */
    public static JSONObject packError(long peerChannelId, int code, int errCode, String errDesc) {
        // Writes CODE, ERR_CODE and ERR_DESC through the base class, then adds the requester's
        // channel id; returns null if either step fails.
        JSONObject msg = packError(code, errCode, errDesc);
        if (msg == null) {
            return null;
        }
        try {
            // Without this key, the requester's unpackReply would set its own channel id to -1.
            msg.put("PEER_CHANNEL_ID", peerChannelId);
        } catch (JSONException e) {
            LogUtil.e(TAG, "packError: " + e.getMessage());
            return null;
        }
        return msg;
    }

    /**
     * Returns the replier's error code when it is non-zero, -1 when a required field is missing,
     * else 0. The requester's own channel id is read first, so it is known even for an error.
     */
    public static int unpackReply(JSONObject msg, AppInfo appInfo) {
        if (msg == null || appInfo == null) {
            return -1;
        }
        // Read before the error check, with a -1 default, so it is set for error replies too.
        appInfo.setMyChannelId(msg.optLong("PEER_CHANNEL_ID", -1L));
        // msg is non-null here, so this is ERR_CODE or 0. Any non-zero value is passed back
        // unchanged; for example, ERR_CODE 3 returns 3.
        int errCode = getErrCode(msg);
        if (errCode != 0) {
            LogUtil.e(TAG, "unpackReply: errCode=" + errCode);
            return errCode;
        }
        try {
            // The replier's channel id is the one required field of a success reply.
            appInfo.setPeerChannelId(msg.getLong("MY_CHANNEL_ID"));
            appInfo.setPeerCloseState(msg.optInt("CLOSE_STATE", 0));
            getAddress(msg, appInfo);
        } catch (JSONException e) {
            LogUtil.e(TAG, "unpackReply: " + e.getMessage());
            return -1;
        }
        return 0;
    }

    /**
     * Throws to the caller, whose catch then returns null for the whole message.
     */
    private static void putAddress(JSONObject msg, AppInfo appInfo) throws JSONException {
        msg.put("MY_IP", appInfo.getMyIp());
        msg.put("MY_TCP_PORT", appInfo.getMyTcpPort());
        msg.put("MY_UDP_PORT", appInfo.getMyUdpPort());
        msg.put("NSTACKX_SESSION_ID", appInfo.getMyNstackxSessionId());
    }

    /**
     * Uses only opt getters, so it never throws; missing keys give an empty IP and zero ports and
     * session id.
     */
    private static void getAddress(JSONObject msg, AppInfo appInfo) {
        appInfo.setPeerIp(msg.optString("MY_IP", ""));
        appInfo.setPeerTcpPort(msg.optInt("MY_TCP_PORT", 0));
        appInfo.setPeerUdpPort(msg.optInt("MY_UDP_PORT", 0));
        appInfo.setPeerNstackxSessionId(msg.optInt("NSTACKX_SESSION_ID", 0));
    }
}
