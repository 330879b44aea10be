/*
 * Builds and parses the CODE 4 message that opens a channel between two apps' bus names. Request
 * and reply share one layout and one parser, and the reply path first checks the inherited error
 * code. On an AppInfo with no bus name or request id yet, the parser records the peer's values.
 * When those values are already set, it requires the incoming ones to match.
 */
package com.hihonor.hwddmp.authmanager.message;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;

public class MsgOpenAuthChannel extends Message {
    private static final String TAG = "MsgOpenAuthChannel";

    /**
     * SRC_BUS_NAME is always this side's bus name and DST_BUS_NAME the peer's, so the receiver
     * reads them swapped into its own view.
     */
    private static JSONObject pack(AppInfo appInfo) {
        if (appInfo == null) {
            Log.e(TAG, "pack: invalid param");
            return null;
        }

        JSONObject msg = new JSONObject();
        try {
            msg.put("CODE", 4);
            msg.put("DEVICE_ID", appInfo.getMyDeviceId());
            msg.put("PKG_NAME", appInfo.getMyPkgName());
            msg.put("SRC_BUS_NAME", appInfo.getMyBusName());
            msg.put("DST_BUS_NAME", appInfo.getPeerBusName());
            msg.put("REQ_ID", appInfo.getRequestId());
        } catch (JSONException ex) {
            msg = null;
            CommonHelpers.logException(ex, new StringBuilder("pack:"), TAG);
        }
        return msg;
    }

    public static JSONObject packReply(AppInfo appInfo) {
        return pack(appInfo);
    }

    public static JSONObject packRequest(AppInfo appInfo) {
        return pack(appInfo);
    }

    private static int unpack(JSONObject msg, AppInfo appInfo) {
        if ((msg == null) || (appInfo == null)) {
            Log.e(TAG, "unpack: invalid param");
            return -1;
        }

        // If a getString throws, the remaining fields stay null, and the emptiness check below
        // then rejects the message.
        String peerDeviceId = null;
        String peerPkgName = null;
        String peerBusName = null;
        String myBusName = null;
        String requestId = null;
        try {
            peerDeviceId = msg.getString("DEVICE_ID");
            peerPkgName = msg.getString("PKG_NAME");
            peerBusName = msg.getString("SRC_BUS_NAME");
            myBusName = msg.getString("DST_BUS_NAME");
            requestId = msg.getString("REQ_ID");
        } catch (JSONException ex) {
            CommonHelpers.logException(ex, new StringBuilder("unpack:"), TAG);
        }

        if (TextUtils.isEmpty(peerDeviceId) || TextUtils.isEmpty(peerPkgName)
                || TextUtils.isEmpty(peerBusName) || TextUtils.isEmpty(myBusName) || TextUtils.isEmpty(requestId)) {
            Log.e(TAG, "unpack: invalid msg");
            return -1;
        }

        // The device id and package name are stored before the bus name and request id checks, so
        // they remain even when those checks return -1.
        appInfo.setPeerDeviceId(peerDeviceId);
        appInfo.setPeerPkgName(peerPkgName);

        //如果本地没有记录，需要写入本地
        String localMyBusName = appInfo.getMyBusName();
        // Bus names are written only when this side's bus name is unset, and in that case the peer
        // bus name is accepted without comparison.
        if (localMyBusName == null) {
            appInfo.setMyBusName(myBusName);
            appInfo.setPeerBusName(peerBusName);
        } else {
            //检测busName是否是一致的
            if (!peerBusName.equals(appInfo.getPeerBusName()) || !myBusName.equals(appInfo.getMyBusName())) {
                Log.e(TAG, "unpack: invalid bus name");
                return -1;
            }
        }

        //如果本地没有记录，需要写入本地
        String localRequestIdStr = appInfo.getRequestId();
        // A null local request id adopts the peer's; otherwise the two must be equal.
        if (localRequestIdStr == null) {
            appInfo.setRequestId(requestId);
        } else {
            //检测RequestId是否是一致的
            if (!localRequestIdStr.equals(requestId)) {
                Log.e(TAG, "unpack: invalid requestId");
                return -1;
            }
        }
        return 0;
    }

    public static int unpackRequest(JSONObject msg, AppInfo appInfo) {
        return unpack(msg, appInfo);
    }

    public static int unpackReply(JSONObject msg, AppInfo appInfo) {
        // A nonzero code from the inherited getErrCode is returned before any AppInfo field is
        // read or written.
        int errCode = getErrCode(msg);
        if (errCode != 0) {
            CommonHelpers.logWithCode("unpackReply: errCode=", errCode, TAG);
            return errCode;
        }

        return unpack(msg, appInfo);
    }
}
