/*
 * Builds and parses the CODE 6 JSON messages two peers exchange to open or close a UDP channel,
 * copying fields between an AppInfo and the message. The channel type held in AppInfo picks the
 * branch. Type 1 carries a channel id and address, type 2 carries close data, and any other value
 * makes the pack methods return null and the unpack methods return -1. unpackRequest stores the
 * sender's channel type, so the packReply built on that side takes the same branch as the request.
 * Pack failures give null; unpack methods give 0 on success and -1 or a nonzero error code
 * otherwise.
 */
package com.hihonor.hwddmp.authmanager.message;

import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;

public class MsgExchangeUdpInfo extends Message {
    private static final String TAG = "MsgExchangeUdpInfo";

    /**
     * For type 1 the reply adds this side's channel id, IP and port; for type 2 it adds only its
     * close state. Unlike packRequest it has no API version check and sends no session key.
     */
    public static JSONObject packReply(AppInfo appInfo) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("CODE", 6);
            msg.put("PKG_NAME", appInfo.getMyPkgName());
            msg.put("UID", appInfo.getMyUid());
            msg.put("PID", appInfo.getMyPid());
            int udpOpType = appInfo.getChannelType();
            if (udpOpType == 1) {
                msg.put("MY_CHANNEL_ID", appInfo.getMyChannelId());
                msg.put("MY_IP", appInfo.getMyIp());
                msg.put("MY_PORT", appInfo.getMyPort());
            } else if (udpOpType == 2) {
                msg.put("CLOSE_STATE", appInfo.getMyCloseState());
            } else {
                Log.e(TAG, "packReply: invalid udp channel operation type");
                // Setting msg to null here is what makes the method return null once the try block
                // ends.
                msg = null;
            }
        } catch (JSONException ex) {
            Log.e(TAG, "packReply:" + ex.getMessage() + ", msg=" + msg.toString());
            msg = null;
        }
        return msg;
    }

    /**
     * The API version must be at least 2; a version of 0 or 1 returns null before any field is
     * written.
     */
    public static JSONObject packRequest(AppInfo appInfo) {
        int thisAppApiVersion = appInfo.getMyApiVersion();

        if (thisAppApiVersion <= 1) {
            Log.e(TAG, "packRequest: app version is low");
            return null;
        }

        JSONObject msg = new JSONObject();
        try {
            msg.put("CODE", 6);
            msg.put("API_VERSION", thisAppApiVersion);
            msg.put("BUS_NAME", appInfo.getPeerBusName());
            msg.put("GROUP_ID", appInfo.getGroupId());
            msg.put("UID", appInfo.getMyUid());
            msg.put("PID", appInfo.getMyPid());
            // The session key bytes travel as Base64 without line breaks, the same NO_WRAP flag
            // unpackRequest decodes with.
            msg.put("SESSION_KEY", Base64.encodeToString(appInfo.getSessionKey(), Base64.NO_WRAP));
            msg.put("PKG_NAME", appInfo.getMyPkgName());
            msg.put("CLIENT_BUS_NAME", appInfo.getMyBusName());
            int udpOpType = appInfo.getChannelType();
            msg.put("CHANNEL_TYPE", appInfo.getChannelType());

            // Type 1 sends this side's channel id and IP but no port; type 2 sends the peer's
            // channel id, which the receiver stores as its own.
            if (udpOpType == 1) {
                msg.put("MY_CHANNEL_ID", appInfo.getMyChannelId());
                msg.put("MY_IP", appInfo.getMyIp());
            } else if (udpOpType == 2) {
                msg.put("PEER_CHANNEL_ID", appInfo.getPeerChannelId());
            } else {
                Log.e(TAG, "packRequest: invalid udp channel operation type");
                // Returning inside the try skips UDP_CONN_TYPE and yields null directly.
                return null;
            }
            msg.put("UDP_CONN_TYPE", appInfo.getUdpConnType());
        } catch (JSONException ex) {
            // the message holds the session key, so it is not logged
            Log.e(TAG, "packRequest:" + ex.getMessage());
            msg = null;
        }
        return msg;
    }

    /**
     * Any nonzero code from the inherited getErrCode is returned unchanged, before any AppInfo
     * field is touched.
     */
    public static int unpackReply(JSONObject msg, AppInfo appInfo) {
        int errCode = getErrCode(msg);
        if (errCode != 0) {
            CommonHelpers.logWithCode("unpackReply: errCode=", errCode, TAG);
            return errCode;
        }

        // A missing UID or PID becomes -1 rather than failing, while PKG_NAME is required.
        int uid = msg.optInt("UID", -1);
        int pid = msg.optInt("PID", -1);
        appInfo.setPeerUid(uid);
        appInfo.setPeerPid(pid);
        try {
            appInfo.setPeerPkgName(msg.getString("PKG_NAME"));
            // The branch uses the channel type already held locally, because the reply carries no
            // CHANNEL_TYPE field.
            int udpOpType = appInfo.getChannelType();
            if (udpOpType == 1) {
                appInfo.setPeerChannelId(msg.getLong("MY_CHANNEL_ID"));
                appInfo.setPeerIp(msg.getString("MY_IP"));
                // The port is optional and defaults to -1, while the channel id and IP are
                // required.
                appInfo.setPeerPort(msg.optInt("MY_PORT", -1));
            } else if (udpOpType == 2) {
                appInfo.setPeerCloseState(msg.getInt("CLOSE_STATE"));
            } else {
                Log.e(TAG, "unpackReply: invalid udp channel operation type");
                return -1;
            }
        } catch (JSONException ex) {
            Log.e(TAG, "unpackReply:" + ex.getMessage() + ", msg=" + msg.toString());
            // Fields stored before the failure, such as the peer UID, PID and package name, stay
            // in appInfo when this returns -1.
            return -1;
        }
        return 0;
    }

    public static int unpackRequest(JSONObject msg, AppInfo appInfo) {
        try {
            // A missing API_VERSION counts as 1 and is rejected, so only senders at version 2 or
            // above get past this point.
            int peerApiVersion = msg.optInt("API_VERSION", 1);
            if (peerApiVersion <= 1) {
                Log.e(TAG, "unpackRequest: peer app version is low");
                return -1;
            }
            appInfo.setPeerApiVersion(peerApiVersion);

            String busName = msg.getString("BUS_NAME");
            String groupId = msg.getString("GROUP_ID");
            int uid = msg.optInt("UID", -1);
            int pid = msg.optInt("PID", -1);
            // The sender's BUS_NAME is its peer's bus name, so it becomes this side's own bus
            // name, and CLIENT_BUS_NAME below becomes the peer's.
            appInfo.setMyBusName(busName);
            appInfo.setGroupId(groupId);
            appInfo.setPeerUid(uid);
            appInfo.setPeerPid(pid);

            String base64SessionKey = msg.getString("SESSION_KEY");
            byte[] sessionKey = Base64.decode(base64SessionKey, Base64.NO_WRAP);
            appInfo.setSessionKey(sessionKey);

            appInfo.setPeerPkgName(msg.getString("PKG_NAME"));
            appInfo.setPeerBusName(msg.getString("CLIENT_BUS_NAME"));

            int channelType = msg.getInt("CHANNEL_TYPE");
            // Storing the channel type lets a later packReply on this side choose the same branch
            // as this request.
            appInfo.setChannelType(channelType);

            if (channelType == 1) {
                appInfo.setPeerChannelId(msg.getLong("MY_CHANNEL_ID"));
                appInfo.setPeerIp(msg.getString("MY_IP"));
            } else if (channelType == 2) {
                // For type 2 the sender's PEER_CHANNEL_ID names this side's channel, so it is
                // stored as my channel id.
                appInfo.setMyChannelId(msg.getLong("PEER_CHANNEL_ID"));
            } else {
                Log.e(TAG, "unpackRequest: invalid udp channel operation type");
                return -1;
            }
            appInfo.setUdpConnType(msg.getInt("UDP_CONN_TYPE"));
        } catch (JSONException ex) {
            // the message holds the session key, so it is not logged
            Log.e(TAG, "unpackRequest:" + ex.getMessage());
            return -1;
        }
        return 0;
    }
}
