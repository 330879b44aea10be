/*
 * Builds and checks the genPin message exchanged for PIN authentication. pack reports success,
 * with ERR_CODE 0, whenever it receives a nonempty device id. unpack turns the peer's ERR_CODE
 * into 0 or -1 and, when the code is not zero, logs the front halves of the local and peer UDIDs.
 */
package com.hihonor.hwddmp.authmanager.message;

import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ExceptionFormatter;

public class MsgGetPin extends Message {
    private static final String TAG = "MsgGetPin";
    private static final String CMD_VALUE = "genPin";
    private static final int PIN_SUCCESS = 0;
    private static final String CMD_TAG = "TECmd";
    private static final String ERROR_TAG = "ERR_CODE";

    /**
     * The device id is only checked for emptiness and is not put in the message, which holds just
     * the command and a zero error code.
     */
    public static JSONObject pack(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            LogUtil.e(TAG, "pack: invalid pin");
            return null;
        }
        JSONObject msg = new JSONObject();
        try {
            msg.put(CMD_TAG, CMD_VALUE);
            msg.put(ERROR_TAG, PIN_SUCCESS);
        } catch (JSONException ex) {
            msg = null;
            LogUtil.e(TAG, ExceptionFormatter.format(ex, new StringBuilder("pack:")));
        }
        return msg;
    }

    public static int unpack(JSONObject msg, IAuthConnection authConnection) {
        if ((msg == null) || (authConnection == null)) {
            LogUtil.e(TAG, "unpack: invalid param");
            return -1;
        }

        // A missing ERR_CODE counts as success, so a message with only TECmd returns 0; the
        // command itself is never compared.
        int errCode = msg.optInt(ERROR_TAG, PIN_SUCCESS);
        if (errCode != PIN_SUCCESS) {
            DeviceInfo localDeviceInfo = BusManager.getLocalDeviceInfo();

            String peerUuid = null;
            String peerDeviceUdid = authConnection.getDeviceUdid();
            if (null == peerDeviceUdid) {
                peerUuid = "null";
            } else {
                peerUuid = DeviceInfoUtils.toFrontHalfStrForPrint(authConnection.getDeviceUdid());
            }

            LogUtil.e(TAG, "DFXMessageReceived: AuthRequestPin, localUuid=" + (localDeviceInfo == null ? "null"
                    : DeviceInfoUtils.toFrontHalfStrForPrint(localDeviceInfo.getDeviceUdid())) + ", peerUuid=" + peerUuid
                    + ", errCode=" + errCode);
        }

        // Every nonzero code, including negative ones, becomes -1, so callers never see the peer's
        // actual code.
        return errCode != PIN_SUCCESS ? -1 : 0;
    }
}
