package com.hihonor.hwddmp.authmanager.authconnection;

import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device-info message of the first (version 1) device id format, used over Bluetooth auth
 * connections and by a PC that joins the network. It carries the device's own ids, since the
 * receiver may have no connection to take them from.
 */
public final class MsgVerifyBt {
    private static final String TAG = "MsgVerifyBt";

    private static final int CODE_VERIFY_BT = 2;

    private MsgVerifyBt() {
    }

    /**
     * The message of the local device; null if it cannot be built.
     */
    public static JSONObject pack(DeviceInfo devInfo) {
        if (devInfo == null) {
            LogUtil.e(TAG, "pack: devInfo is null");
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("CODE", CODE_VERIFY_BT);
            json.put("DEVICE_ID", devInfo.getDeviceId());
            json.put("DEVICE_UDID", devInfo.getDeviceUdid());
            json.put("NETWORK_ID", devInfo.getNetworkId());
            json.put("DEVICE_NAME", devInfo.getDeviceName());
            json.put("DEVICE_TYPE", devInfo.getDeviceType());
            json.put("VERSION_TYPE", devInfo.getVersionType());
            json.put("SW_VERSION", devInfo.getSoftbusVersion());
            json.put("CONN_CAP", devInfo.getConnCapEncode());
            json.put("BT_MAC", devInfo.getBrMac());
            json.put("IP_MAC", devInfo.getEncodedConnectInfo());
        } catch (JSONException e) {
            LogUtil.e(TAG, "pack: " + e.getMessage());
            return null;
        }
        return json;
    }

    /**
     * The device the message describes; null for a message that is not JSON or lacks the device id,
     * name or type.
     */
    public static DeviceInfo unpack(String msg) {
        if (msg == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(msg);
            DeviceInfo info = new DeviceInfo(json.getString("DEVICE_ID"), json.optString("DEVICE_UDID", ""),
                json.getString("DEVICE_NAME"), json.getString("DEVICE_TYPE"), json.optString("VERSION_TYPE", ""));
            info.setNetworkId(json.optString("NETWORK_ID", json.getString("DEVICE_ID")));
            info.setSoftbusVersion(json.optString("SW_VERSION", ""));
            info.setConnCap(json.optLong("CONN_CAP", 0));
            info.setBtMac(json.optString("BT_MAC", ""));
            info.updateConnectInfo(json.optString("IP_MAC", ""));
            return info;
        } catch (JSONException e) {
            LogUtil.e(TAG, "unpack: " + e.getMessage());
            return null;
        }
    }
}
