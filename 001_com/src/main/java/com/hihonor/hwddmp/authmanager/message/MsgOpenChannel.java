/*
 * Builds and parses the JSON messages that open a channel between two devices: the opening side
 * calls packRequest, the other side reads it with unpackRequest into an AppInfo, answers with
 * packReply, and the opening side checks that answer with unpackReply. Every method first settles
 * an API version: the local one when packing, and the peer's API_VERSION (1 when absent) when
 * parsing. Package name, auth state and certificate are sent or read only when that version is not
 * 1. Pack methods return null on a JSON error and unpack methods return -1, after logging.
 */
package com.hihonor.hwddmp.authmanager.message;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.hihonor.hwddmp.ddmpdfx.HiTraceWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;

public class MsgOpenChannel extends Message {
    private static final String TAG = "MsgOpenChannel";

    /**
     * 将打开通道应答消息打包成json
     *
     * @param channel 通道信息
     * @return json消息对象，失败时为null
     */
    public static JSONObject packReply(AppInfo channel) {
        // The local API version decides the message layout; a value of 1 limits the reply to the
        // basic fields that a version-1 peer reads.
        int softbusVersion = channel.getMyApiVersion();
        JSONObject jreq = new JSONObject();
        try {
            jreq.put("CODE", 1);
            jreq.put("API_VERSION", softbusVersion);
            jreq.put("DEVICE_ID", channel.getMyDeviceId());
            jreq.put("UID", channel.getMyUid());
            jreq.put("PID", channel.getMyPid());
            if (softbusVersion != 1) {
                jreq.put("PKG_NAME", channel.getMyPkgName());

                String authState = channel.getMyAuthState();
                // JSONObject.put with a null value removes the key, and unpackRequest/unpackReply
                // read AUTH_STATE with getString, which throws when it is absent, so null is sent
                // as an empty string.
                jreq.put("AUTH_STATE", authState == null ? "" : authState);
                // putOpt leaves CERT out when there is no certificate; the receiver reads it with
                // optString and a null default, so its absence is not an error.
                jreq.putOpt("CERT", channel.getMyCert());
                // After packing, the AppInfo no longer holds the local certificate, so packing the
                // same AppInfo again leaves CERT out.
                channel.setMyCert(null);
            }
            jreq.put("IS_FOR_ST", channel.isForST());
            jreq.put("SESSION_TYPE", channel.getSessionType());
        } catch (JSONException e) {
            Log.e(TAG, "packReply:" + e.getMessage() + ", msg=" + jreq.toString());
            return null;
        }
        return jreq;
    }

    /**
     * 将打开通道请求消息打包成json
     *
     * @param channel 通道信息
     * @return json消息对象，失败时为null
     */
    public static JSONObject packRequest(AppInfo channel) {
        int softbusVersion = channel.getMyApiVersion();

        JSONObject jreq = new JSONObject();
        /* trace id */
        HiTraceWrapper hiTraceWrapper = new HiTraceWrapper();
        try {
            jreq.put("CODE", 1);
            jreq.put("API_VERSION", softbusVersion);
            jreq.put("BUS_NAME", channel.getPeerBusName());
            jreq.put("GROUP_ID", channel.getGroupId());
            jreq.put("UID", channel.getMyUid());
            jreq.put("PID", channel.getMyPid());
            // NO_WRAP keeps the Base64 text on one line; unpackRequest decodes SESSION_KEY with
            // the same flag.
            jreq.put("SESSION_KEY", Base64.encodeToString(channel.getSessionKey(), Base64.NO_WRAP));
            jreq.put("TRACE_ID", Base64.encodeToString(hiTraceWrapper.getTraceid(), Base64.NO_WRAP));
            if (softbusVersion != 1) {
                jreq.put("PKG_NAME", channel.getMyPkgName());
                jreq.put("CLIENT_BUS_NAME", channel.getMyBusName());
                String authState = channel.getMyAuthState();
                jreq.put("AUTH_STATE", authState == null ? "" : authState);
                jreq.putOpt("CERT", channel.getMyCert());
                channel.setMyCert(null);
            }
            jreq.put("IS_FOR_ST", channel.isForST());
            jreq.put("SESSION_TYPE", channel.getSessionType());
        } catch (JSONException e) {
            Log.e(TAG, "packRequest:" + e.getMessage());
            return null;
        }
        return jreq;
    }

    /**
     * 解析对端发过来的应答消息
     *
     * @param jsonRsp      消息
     * @param verifyResult 逻辑通道信息
     * @return 0 成功；其它：失败
     */
    public static int unpackReply(JSONObject jsonRsp, AppInfo verifyResult) {
        // A non-zero error code from the peer goes back to the caller as is, before any field is
        // read, so the caller sees the peer's code and not -1.
        int code = getErrCode(jsonRsp);
        if (code != 0) {
            CommonHelpers.logErrorCode("unpackReply: errCode=", code, TAG);
            return code;
        }
        try {
            int peerApiVersion = jsonRsp.optInt("API_VERSION", 1);
            String peerDeviceId = jsonRsp.getString("DEVICE_ID");
            // The reply is accepted only when DEVICE_ID is present and equals the peer device id
            // already in verifyResult; on a mismatch -1 is returned and verifyResult is left
            // untouched.
            if ((TextUtils.isEmpty(peerDeviceId)) || (!(peerDeviceId.equals(verifyResult.getPeerDeviceId())))) {
                Log.e(TAG, "unpackReply: invalid deviceId");
                return -1;
            }

            verifyResult.setPeerApiVersion(peerApiVersion);
            // Missing UID, PID and SESSION_TYPE default to -1, and a missing IS_FOR_ST defaults to
            // false.
            int peerUid = jsonRsp.optInt("UID", -1);
            int peerPid = jsonRsp.optInt("PID", -1);
            boolean isForST = jsonRsp.optBoolean("IS_FOR_ST", false);
            int serviceType = jsonRsp.optInt("SESSION_TYPE", -1);

            verifyResult.setPeerUid(peerUid);
            verifyResult.setPeerPid(peerPid);
            verifyResult.setIsForST(isForST);
            verifyResult.setSessionType(serviceType);

            if (peerApiVersion != 1) {
                // If PKG_NAME or AUTH_STATE is missing, getString throws and -1 is returned, but
                // the version, uid, pid and session fields set above stay in verifyResult.
                verifyResult.setPeerPkgName(jsonRsp.getString("PKG_NAME"));
                verifyResult.setPeerAuthState(jsonRsp.getString("AUTH_STATE"));
                verifyResult.setPeerCert(jsonRsp.optString("CERT", null));
            }
        } catch (JSONException e) {
            Log.e(TAG, "unpackReply:" + e.getMessage() + ", msg=" + jsonRsp.toString());
            return -1;
        }
        return 0;
    }

    /**
     * 解析对端发过来的请求消息
     *
     * @param jreq   消息
     * @param result 通道信息
     * @return 0 成功；其它：失败
     */
    public static int unpackRequest(JSONObject jreq, AppInfo result) {
        try {
            int peerApiVersion = jreq.optInt("API_VERSION", 1);
            String peerBusName = jreq.getString("BUS_NAME");
            String groupId = jreq.getString("GROUP_ID");
            int peerUid = jreq.optInt("UID", -1);
            int peerPid = jreq.optInt("PID", -1);
            boolean isForST = jreq.optBoolean("IS_FOR_ST", false);
            int serviceType = jreq.optInt("SESSION_TYPE", -1);
            /* get traceid */
            String traceid = jreq.optString("TRACE_ID");
            // The trace id sent by the requester is decoded and started, so work on this side
            // joins the requester's trace.
            HiTraceWrapper hiTraceWrapper = new HiTraceWrapper(Base64.decode(traceid, Base64.NO_WRAP));
            hiTraceWrapper.startTrace();

            // Roles swap between the sides: the requester put its peer bus name in BUS_NAME and
            // its own in CLIENT_BUS_NAME, so here BUS_NAME becomes our bus name and
            // CLIENT_BUS_NAME becomes the peer's.
            result.setMyBusName(peerBusName);
            result.setGroupId(groupId);
            result.setPeerApiVersion(peerApiVersion);
            result.setPeerUid(peerUid);
            result.setPeerPid(peerPid);
            result.setIsForST(isForST);
            result.setSessionType(serviceType);
            // SESSION_KEY is required; when it is missing the method returns -1, but the fields
            // set above stay in result.
            result.setSessionKey(Base64.decode(jreq.getString("SESSION_KEY"), Base64.NO_WRAP));
            if (peerApiVersion != 1) {
                result.setPeerPkgName(jreq.getString("PKG_NAME"));
                result.setPeerBusName(jreq.getString("CLIENT_BUS_NAME"));
                result.setPeerAuthState(jreq.getString("AUTH_STATE"));
                result.setPeerCert(jreq.optString("CERT", null));
            }
        } catch (JSONException e) {
            Log.e(TAG, "unpackRequest:" + e.getMessage());
            return -1;
        }
        return 0;
    }
}
