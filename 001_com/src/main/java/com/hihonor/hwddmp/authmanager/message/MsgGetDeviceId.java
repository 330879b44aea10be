/*
 * Exchanges device identity as JSON during authentication, using the command getAuthInfo for a
 * request and retAuthInfo for a reply. One pack routine builds both from the local DeviceInfo. One
 * unpack routine reads every field and stores the root key indexes, cloud id, buffer size, auth
 * type and error code on the IAuthConnection. Only after that does it check the command and device
 * id, so even a rejected message has already updated those connection fields. Results are null or
 * -1 on failure and the message or 0 on success.
 */
package com.hihonor.hwddmp.authmanager.message;

import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

public class MsgGetDeviceId extends Message {
    private static final String TAG = "MsgGetDeviceId";
    private static final String CMD_RET_AUTH_INFO = "retAuthInfo";
    private static final String CMD_GET_AUTH_INFO = "getAuthInfo";
    private static final String AUTH_CODE_ID = "authCodeId";
    private static final String NEW_KEY_IDX = "newRootKeyIdx";
    private static final String EXIST_KEY_IDX = "existRootKeyIdx";
    private static final String CLOUD_DEV_ID = "CLOUD_DEV_ID";
    private static final String AUTH_TYPE_TAG = "AuthType";
    private static final String DATA_TAG = "TEData";
    private static final String DATA_BUF_SIZE_TAG = "DataBufSize";
    private static final String CMD_TAG = "TECmd";
    private static final String TE_DEVICE_ID_TAG = "TEDeviceId";
    private static final String ERROR_CODE = "errcode";
    private static final String CLIENT_ID = "cliId";
    private static final String CONNECT_INFO = "connectInfo";
    private static final String COAP_TCP_PORT = "coapTcpPort";
    private static final String TCP_PORT = "tcpPort";
    private static final String COAP_PORT = "coapPort";

    /**
     * Writes the local device id under TEData and its UDID under TEDeviceId. It also advertises a
     * buffer size of 65536, an empty cloud id and auth type 13 boxed as a Byte.
     */
    private static JSONObject pack(DeviceInfo localDeviceInfo, IAuthConnection authConnection, String cmd) {
        if (localDeviceInfo == null) {
            LogUtil.e(TAG, "pack: invalid param");
            return null;
        }
        JSONObject msg = new JSONObject();
        try {
            msg.put(CMD_TAG, cmd);
            msg.put(DATA_TAG, localDeviceInfo.getDeviceId());
            msg.put(TE_DEVICE_ID_TAG, localDeviceInfo.getDeviceUdid());
            msg.put(DATA_BUF_SIZE_TAG, 65536);
            msg.put(CLOUD_DEV_ID, "");
            msg.put(AUTH_TYPE_TAG, Byte.valueOf((byte) 13));
            msg.put(CLIENT_ID, SystemUtils.getClientId());
        } catch (JSONException ex) {
            msg = null;
            LogUtil.e(TAG, ExceptionFormatter.format(ex, new StringBuilder("pack:")));
        }
        return msg;
    }

    public static JSONObject packRequest(DeviceInfo localDeviceInfo, IAuthConnection authConnection) {
        return pack(localDeviceInfo, authConnection, CMD_GET_AUTH_INFO);
    }

    public static JSONObject packReply(DeviceInfo localDeviceInfo, IAuthConnection authConnection) {
        return pack(localDeviceInfo, authConnection, CMD_RET_AUTH_INFO);
    }

    /**
     * Locals start at fallback values so the setters below still receive them if a getString
     * throws. For example, a message without TECmd leaves cmd null, and the catch only logs it.
     * The connection then gets root key indexes -1, buffer size 0, auth type 1 and error code 0,
     * and the empty check returns -1.
     */
    private static int unpack(JSONObject msg, IAuthConnection authConnection, String expectCmd) {
        if ((msg == null) || (authConnection == null)) {
            LogUtil.e(TAG, "unpack: invalid param");
            return -1;
        }
        int maxBufferSize = 0;
        int authType = 0;
        int clientId = -1;

        String cmd = null;
        String deviceId = null;
        String deviceUdid = null;
        String cloudDeviId = null;
        int newRootKeyIdx = -1;
        int existRootKeyIdx = -1;
        int errCode = 0;
        int localRealCtrPort = -1;
        boolean isCoapTcpPort = false;

        try {
            cmd = msg.getString(CMD_TAG);
            deviceId = msg.getString(DATA_TAG);
            // TEDeviceId is optional; when it is empty, the device id is also used as the UDID
            // further down.
            deviceUdid = msg.optString(TE_DEVICE_ID_TAG, "");
            // A missing buffer size defaults to 65536, the value pack advertises.
            maxBufferSize = msg.optInt(DATA_BUF_SIZE_TAG, 65536);
            newRootKeyIdx = msg.optInt(NEW_KEY_IDX, -1);
            existRootKeyIdx = msg.optInt(EXIST_KEY_IDX, -1);
            msg.optString(AUTH_CODE_ID, "");
            cloudDeviId = msg.optString(CLOUD_DEV_ID, "");
            authType = msg.optInt(AUTH_TYPE_TAG, 0);
            // errcode defaults to -1 when absent, so the check below treats both -1 and 0 as no
            // error.
            errCode = msg.optInt(ERROR_CODE, -1);
            clientId = msg.optInt(CLIENT_ID, -1);

            // A coapTcpPort entry with any value other than -1 switches the transport protocol to
            // 1. A tcpPort entry, when present, later replaces the connection's TCP port.
            JSONObject connectInfo = msg.optJSONObject(CONNECT_INFO);
            if (connectInfo != null) {
                isCoapTcpPort = connectInfo.optInt(COAP_TCP_PORT, -1) != -1;
                localRealCtrPort = connectInfo.optInt(TCP_PORT, -1);
            }

            if ((errCode != -1) && (errCode != 0)) {
                DeviceInfo localDeviceInfo = BusManager.getLocalDeviceInfo();

                // Only the front half of each UDID is printed.
                LogUtil.e(TAG, "DFXMessageReceived: AuthSwapDevInfo, localUdid=" + (localDeviceInfo == null ? "null"
                        : DeviceInfoUtils.toFrontHalfStrForPrint(localDeviceInfo.getDeviceUdid())) + ", peerUdid="
                        + DeviceInfoUtils.toFrontHalfStrForPrint(deviceUdid) + ", errCode=" + errCode);
            }

        } catch (JSONException ex) {
            LogUtil.e(TAG, ExceptionFormatter.format(ex, new StringBuilder("unpack:")));
        }

        LogUtil.i(TAG, "newRootKeyIdx " + newRootKeyIdx + ", existRootKeyIdx:" + existRootKeyIdx + ", cloudDeviId:" +
                DeviceInfoUtils.toFrontHalfStrForPrint(cloudDeviId) + ", cliId:" + clientId);
        authConnection.setRootKeyIndex(newRootKeyIdx);
        authConnection.setPeerExistRootKeyIndex(existRootKeyIdx);
        authConnection.setCloudDeviceId(cloudDeviId);
        LogUtil.i(TAG, TextBuilders.concatInt("buf size is ", maxBufferSize));
        authConnection.setMaxBufferSize(maxBufferSize);
        LogUtil.i(TAG, "authType is " + authType + ", " + (byte) (authType));

        // Auth type 0, which also covers a missing AuthType, is stored as 1. Any other value is
        // narrowed to a byte, so 13 stays 13 but 300 would become 44.
        if (authType == 0) {
            authConnection.setAuthType((byte) 1);
        } else {
            authConnection.setAuthType((byte) (authType));
        }
        authConnection.setErrCode(errCode);

        // These checks come after the setters, so a message that fails them has still updated the
        // connection.
        if (TextUtils.isEmpty(cmd) || TextUtils.isEmpty(deviceId)) {
            LogUtil.e(TAG, "unpack: invalid msg");
            return -1;
        }

        // Receiving a request where a reply is expected, or a reply where a request is expected,
        // fails here.
        if (!cmd.equals(expectCmd)) {
            LogUtil.e(TAG, "unpack: invalid cmd=" + cmd);
            return -1;
        }

        // A nonempty UDID selects id type version 2. Otherwise version 1 is used and the device id
        // takes the UDID's place.
        if (!TextUtils.isEmpty(deviceUdid)) {
            LogUtil.i(TAG, "device udid is not empty,use udid for device auth");
            authConnection.setDeviceIdTypeVersion(2);
            authConnection.setDeviceUdid(deviceUdid);
        } else {
            LogUtil.i(TAG, "device udid is empty,use uuid");
            authConnection.setDeviceIdTypeVersion(1);
            authConnection.setDeviceUdid(deviceId);
        }

        authConnection.setDeviceId(deviceId);
        authConnection.setTransProto(isCoapTcpPort ? 1 : 0);
        // A value of -1 means no tcpPort was sent, so the connection keeps its current port.
        if (localRealCtrPort != -1) {
            authConnection.setTcpPort(localRealCtrPort);
        }

        return 0;
    }

    public static int unpackRequest(JSONObject msg, IAuthConnection authConnection) {
        return unpack(msg, authConnection, CMD_GET_AUTH_INFO);
    }

    public static int unpackReply(JSONObject msg, IAuthConnection authConnection) {
        return unpack(msg, authConnection, CMD_RET_AUTH_INFO);
    }
}
