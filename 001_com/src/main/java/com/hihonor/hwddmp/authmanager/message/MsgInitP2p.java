/*
 * Carries a peer-to-peer IP and port as a CODE 3 JSON message. pack writes them exactly as given,
 * and unpack validates them and stores them in AppInfo. unpack returns -1 and leaves AppInfo
 * unchanged when either field is missing, the IP is empty, or the port is zero or negative.
 */
package com.hihonor.hwddmp.authmanager.message;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;

public class MsgInitP2p extends Message {
    private static final String TAG = "MsgInitP2p";

    /**
     * Nothing is validated here; checks happen only on the receiving side in unpack.
     */
    public static JSONObject pack(String ip, int port) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("CODE", 3);
            msg.put("P2P_IP", ip);
            msg.put("P2P_PORT", port);
        } catch (JSONException ex) {
            CommonHelpers.logException(ex, new StringBuilder("pack:"), TAG);
            msg = null;
        }
        return msg;
    }

    public static int unpack(JSONObject msg, AppInfo appInfo) {
        try {
            String ip = msg.getString("P2P_IP");
            int port = msg.getInt("P2P_PORT");
            if (TextUtils.isEmpty(ip) || (port <= 0)) {
                Log.e(TAG, "unpack: invalid p2p ip port");
                return -1;
            }
            appInfo.setP2pIp(ip);
            appInfo.setP2pPort(port);
        } catch (JSONException ex) {
            CommonHelpers.logException(ex, new StringBuilder("unpack:"), TAG);
            return -1;
        }
        return 0;
    }
}
