/*
 * Exchanges device and connection details as JSON while a connection is authenticated.
 * pack(ConnInfo, ...) builds a CODE 1 message with the local bus version range, ports and offline
 * code, and pack(DeviceInfo) builds a CODE 5 message; both then call the private pack(DeviceInfo,
 * JSONObject) to add the shared device, power, network, broadcast and P2P fields. On the receiving
 * side, unpack(JSONObject, ConnInfo, AuthConn) agrees on a common bus version and copies the
 * peer's data into the given ConnInfo and AuthConn, unpack(String, IAuthConnection) builds a new
 * DeviceInfo, and unpackP2pInfo fills a P2pInfo. packWithCloudDevID builds a smaller message whose
 * CLOUD_DEV_ID is read by unpack(String, ...). When an optional key is missing, the unpack methods
 * use a default value; when a required key is missing, they fail with -1 or null.
 */
package com.hihonor.hwddmp.authmanager.message;

import android.text.TextUtils;
import android.util.Base64;

import com.hihonor.hwddmp.authmanager.AuthConn;
import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.ConnectionCapabilities;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.P2pInfo;
import com.hihonor.hwddmp.link.wifi.p2p.P2pUtils;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;

public class MsgVerifyIp extends Message {
    private static final String TAG = "MsgVerifyIp";

    /**
     * The reporter is fetched once when the class loads and is shared by every call; it may be
     * null, so the private pack checks it before reporting.
     */
    private static ReportConstructErrorType reportConstructErrorType = DeviceInfoUtils.getReportElements();

    /**
     * 打包发送给对端的消息
     *
     * @param connInfo 本地连接信息
     * @param devInfo  本地设备信息
     * @param result   连接类
     * @return 打包后的json对象
     */
    public static JSONObject pack(ConnInfo connInfo, DeviceInfo devInfo, AuthConn result, int proxyPort) {
        // Any null argument ends the call with null before a message is built.
        if ((connInfo == null) || (devInfo == null) || (result == null)) {
            LogUtil.e(TAG, "pack error:input in invalid");
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("CODE", 1);
            // The local supported version range; unpack on the peer intersects it with its own
            // range to pick the bus version.
            json.put("BUS_MAX_VERSION", connInfo.getMaxVersion());
            json.put("BUS_MIN_VERSION", connInfo.getMinVersion());
            json.put("AUTH_PORT", result.getAuthPort());
            // Base64 with NO_WRAP; unpack decodes OFFLINE_CODE with flag 2, the same NO_WRAP
            // value.
            json.put("OFFLINE_CODE", Base64.encodeToString(devInfo.getOfflineCode(), Base64.NO_WRAP));
            json.put("SESSION_PORT", result.getSessionPort());
            json.put("P2P_MAC_ADDR", result.getP2pMacAddr());
            json.put("PROXY_PORT", devInfo.getProxyPort());
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.appendMessage(e, new StringBuilder("pack:")));
            return null;
        }
        // Adds the shared device fields to this message; a failure there also makes this method
        // return null.
        return pack(devInfo, json);
    }

    /**
     * 打包携带云设备ID的设备信息消息
     *
     * @param devInfo 本地设备信息
     * @return 打包后的json对象
     */
    public static JSONObject packWithCloudDevID(DeviceInfo devInfo) {
        // Holds only identity fields, the cloud device id, the base P2P MAC address and the client
        // id, with none of the version or port data that unpack(JSONObject, ...) requires.
        JSONObject json = new JSONObject();
        try {
            json.put("DEVICE_NAME", devInfo.getDeviceName());
            json.put("DEVICE_TYPE", devInfo.getDeviceType());
            json.put("DEVICE_UDID", devInfo.getDeviceUdid());
            json.put("CLOUD_DEV_ID", devInfo.getCloudDevId());
            // The P2P MAC address comes from P2pUtils here, not from devInfo.
            json.put("P2P_MAC_ADDR", P2pUtils.getBaseMacAddress());
            json.put("cliId", SystemUtils.getClientId());
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.appendMessage(e, new StringBuilder("pack with cloud devid:")));
            return null;
        }
        return json;
    }

    /**
     * 解析对端发过来的消息
     *
     * @param json    json对象
     * @param connect 连接对象
     * @param result  认证连接对象
     * @return 0 成功；-1 失败
     */
    public static int unpack(JSONObject json, ConnInfo connect,  AuthConn result) {
        try {
            // Both bounds are required; if either is missing, getInt throws and the method returns
            // -1 before anything is written.
            int busMaxVersion = json.getInt("BUS_MAX_VERSION");
            int busMinVersion = json.getInt("BUS_MIN_VERSION");
            int selfMaxVersion = connect.getMaxVersion();
            int selfMinVersion = connect.getMinVersion();
            // The common range is from the larger minimum to the smaller maximum: with a peer
            // range of 2..5 and a local range of 1..3, the max is 3 and the min is 2, so version 3
            // is chosen; with a peer range of 4..5 against 1..3, the max is 3 and the min is 4, so
            // there is no common version.
            int maxVersion = busMaxVersion > selfMaxVersion ? selfMaxVersion : busMaxVersion;
            int minVersion = busMinVersion < selfMinVersion ? selfMinVersion : busMinVersion;
            if ((maxVersion < 0) || (maxVersion < minVersion)) {
                LogUtil.e(TAG, "unpack: no common version!");
                return -1;
            }

            // A missing or empty DEVICE_UDID leaves the UDID in result unchanged.
            String udid = json.optString("DEVICE_UDID", "");
            if (!TextUtils.isEmpty(udid)) {
                result.setDeviceUdid(udid);
            }
            // DEVICE_NAME, DEVICE_TYPE and OFFLINE_CODE are required; if one is missing the method
            // returns -1, and connect keeps whatever setters already ran.
            connect.setDeviceName(json.getString("DEVICE_NAME"));
            connect.setDeviceType(json.getString("DEVICE_TYPE"));
            connect.setOfflineCode(Base64.decode(json.getString("OFFLINE_CODE"), 2));
            connect.setVersionType(json.optString("VERSION_TYPE", ""));
            connect.setSoftbusVersion(json.optString("SW_VERSION", ""));
            connect.setSuperTerminalVersion(json.optString("ST_VERSION", ""));
            connect.setWifiVersion(json.optLong("WIFI_VERSION", 0));
            connect.setBleVersion(json.optLong("BLE_VERSION", 0));
            // Without CONN_CAP the default capability set is used, whereas unpack(String, ...)
            // falls back to 0.
            connect.setCapEncode(json.optLong("CONN_CAP", ConnectionCapabilities.getDefaultCapabilities()));
            connect.setBtMac(json.optString("BT_MAC", ""));
            connect.setRemainPower(json.optInt("REMAIN_POWER", 100));
            connect.setCharging(json.optBoolean("IS_CHARGING", false));
            connect.setIsScreenOn(json.optBoolean("IS_SCREENON", false));
            connect.setEncodedConnInfo(json.optString("IP_MAC", ""));
            connect.setProxyPort(json.optInt("PROXY_PORT", -1));

            // The ports and the P2P MAC address are all read before result is changed, so if one
            // is missing, none of these result fields change.
            int authPort = json.getInt("AUTH_PORT");
            int sessionPort = json.getInt("SESSION_PORT");
            String p2pMac = json.getString("P2P_MAC_ADDR");

            result.setAuthPort(authPort);
            result.setSessionPort(sessionPort);
            result.setP2pMacAddr(p2pMac);
            // The agreed version becomes the bus version, and connect's max and min are both set
            // to it.
            result.setBusVersion(maxVersion);
            connect.setMaxVersion(maxVersion);
            connect.setMinVersion(maxVersion);

            // With a device id type version below 2, the network id is the connection's device id;
            // otherwise it is the peer's NETWORK_ID, or empty when that key is absent.
            if (result.getDeviceIdTypeVersion() < 2) {
                connect.setNetworkId(result.getDeviceId());
            } else {
                connect.setNetworkId(json.optString("NETWORK_ID", ""));
            }
            connect.setAccountId(json.optLong("ACCOUNT_ID", 0));
            connect.setNodeWeight(json.optInt("NODE_WEIGHT", 100));
            connect.setDistributedSwitchOn(json.optBoolean("DISTRIBUTED_SWITCH", true));
            // pack leaves BROADCAST_KEY out when the local key is null; here a missing key is
            // decoded from the default empty string instead of failing.
            connect.setBroadcastKey(Base64.decode(json.optString("BROADCAST_KEY", ""), Base64.NO_WRAP));
            // The cast keeps only the low 8 bits, so 300 becomes 44.
            connect.setBroadcastSeq((byte) json.optInt("BROADCAST_SEQ", 0));
            connect.setSelfFinding(json.optBoolean("IS_SELFFINDING", false));
            connect.setNodeScore(json.optInt("NODE_SCORE", 0));
            connect.setScreenUnlock(json.optBoolean("IS_SCREEN_UNLOCK", true));
            connect.setSelfFindingTraceID(json.optString("SELF_FINDING_TRACEID", ""));
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.appendMessage(e, new StringBuilder("unpack:")));
            return -1;
        }

        return 0;
    }

    /**
     * 解析P2P信息
     *
     * @param json    json对象
     * @param p2pInfo P2P对象
     * @return 始终返回0
     */
    public static int unpackP2pInfo(JSONObject json, P2pInfo p2pInfo) {
        // Every key is read with an opt method and a default, so this method cannot fail; a
        // missing role becomes 5, a missing version 1 and a missing frequency -1.
        p2pInfo.setVersion(json.optInt("P2P_VERSION", 1));
        p2pInfo.setP2pMac(json.optString("P2P_MAC_ADDR", ""));
        p2pInfo.setP2pRole(json.optInt("P2P_ROLE", 5));
        p2pInfo.setGoMac(json.optString("P2P_GO_MAC", ""));
        p2pInfo.setP2pIp(json.optString("P2P_IP", ""));
        p2pInfo.setSsid(json.optString("P2P_SSID", ""));
        p2pInfo.setPassword(json.optString("P2P_PASSWORD", ""));
        p2pInfo.setListeningPort(json.optInt("P2P_LISTEN_PORT", 0));
        p2pInfo.setChannelList(json.optString("P2P_CHANNEL_LIST", ""));
        p2pInfo.setStationFrequency(json.optInt("P2P_STA_FREQ", -1));
        p2pInfo.setWideBandSupported(json.optBoolean("P2P_WIDE_BAND", false));
        return 0;
    }

    /**
     * 打包发送给对端的消息
     *
     * @param devInfo 本地设备信息
     * @return 打包后的json对象
     */
    public static JSONObject pack(DeviceInfo devInfo) {
        JSONObject json = new JSONObject();

        try {
            // CODE 5 tells this message apart from the CODE 1 message built by pack(ConnInfo,
            // ...).
            json.put("CODE", 5);

            // pack p2p info
            String staMac = P2pUtils.getBaseMacAddress();
            json.put("P2P_MAC_ADDR", staMac);
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.appendMessage(e, new StringBuilder("pack:")));
            return null;
        }

        return pack(devInfo, json);
    }

    /**
     * 将本地设备信息追加到json对象中
     *
     * @param devInfo 本地设备信息
     * @param json json对象
     * @return 打包后的json对象
     */
    private static JSONObject pack(DeviceInfo devInfo, JSONObject json) {
        // Returns null when either argument is null, so the public pack methods pass the null on
        // to their callers.
        if (devInfo == null || json == null) {
            LogUtil.e(TAG, "pack:connInfo or devInfo is null");
            return null;
        }
        try {
            json.put("DEVICE_NAME", devInfo.getDeviceName());
            json.put("DEVICE_TYPE", devInfo.getDeviceType());
            json.put("VERSION_TYPE", devInfo.getVersionType());
            json.put("SW_VERSION", devInfo.getSoftbusVersion());
            json.put("ST_VERSION", devInfo.getSuperTerminalVersion());
            json.put("DEVICE_UDID", devInfo.getDeviceUdid());
            json.put("WIFI_VERSION", devInfo.getWifiVersion());
            json.put("BLE_VERSION", devInfo.getBleVersion());
            json.put("CONN_CAP", devInfo.getConnCapEncode());

            json.put("BT_MAC", devInfo.getBrMac());
            json.put("REMAIN_POWER", devInfo.getBatteryLevel());
            json.put("IS_CHARGING", devInfo.getIsCharging());
            json.put("IS_SCREENON", devInfo.getIsScreenOn());
            json.put("IP_MAC", devInfo.getEncodedConnectInfo());
            // The role is always sent as 0; unpack(String, ...) reads it with optInt, which also
            // gives 0 when the key is absent.
            json.put("P2P_ROLE", 0);

            json.put("NETWORK_ID", devInfo.getNetworkId());
            json.put("NODE_WEIGHT", devInfo.getNodeWeight());
            json.put("ACCOUNT_ID", devInfo.getAccountId());
            json.put("DISTRIBUTED_SWITCH", devInfo.isDistributedSwitchOn());
            byte[] broadcastKey = devInfo.getBroadcastKey();
            // The key is left out when there is no broadcast key; receivers then decode an empty
            // default.
            if (broadcastKey != null) {
                json.put("BROADCAST_KEY", Base64.encodeToString(broadcastKey, Base64.NO_WRAP));
            }
            json.put("BROADCAST_SEQ", devInfo.getLastBroadcastSeq());
            json.put("IS_SELFFINDING", devInfo.isSelfFinding());
            json.put("NODE_SCORE", devInfo.getNodeScore());
            json.put("IS_SCREEN_UNLOCK", devInfo.isScreenUnlock());
            String selfFindingTraceID = devInfo.getSelfFindingTraceID();
            // A null trace id is left out and logged; receivers then use an empty string.
            if (selfFindingTraceID != null) {
                json.put("SELF_FINDING_TRACEID", selfFindingTraceID);
            } else {
                LogUtil.e(TAG, "pack: selfFindingTraceID is null");
            }

            // pack p2p info
            json.put("P2P_VERSION", devInfo.getP2pInfo().getVersion());
            json.put("P2P_GO_MAC", devInfo.getP2pInfo().getGoMac());
            json.put("P2P_IP", devInfo.getP2pInfo().getP2pIp());
            json.put("P2P_SSID", devInfo.getP2pInfo().getSsid());
            json.put("P2P_PASSWORD", devInfo.getP2pInfo().getPassword());
            json.put("P2P_LISTEN_PORT", devInfo.getP2pInfo().getListeningPort());
            json.put("P2P_CHANNEL_LIST", devInfo.getP2pInfo().getChannelList());
            json.put("P2P_STA_FREQ", devInfo.getP2pInfo().getStationFrequency());
            json.put("P2P_WIDE_BAND", devInfo.getP2pInfo().getWideBandSupported());
            json.put("cliId", SystemUtils.getClientId());
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.appendMessage(e, new StringBuilder("pack:")));
            // When building the message fails, a device-info exchange failure is reported if a
            // reporter is available, and the caller then gets null.
            if (reportConstructErrorType != null) {
                reportConstructErrorType
                        .reportOnlineException(ReportEvent.OnlineException.EXCHANGE_DEVICE_INFO_FAILED.getErrorCode());
            }
            return null;
        }
        return json;
    }

    /**
     * 解析对端发过来的消息
     *
     * @param msg  json字符串
     * @param conn 认证连接类
     * @return 设备信息类
     */
    public static DeviceInfo unpack(String msg, IAuthConnection conn) {
        try {
            // Malformed JSON throws JSONException, which makes the method return null.
            JSONObject json = new JSONObject(msg);
            json.optInt("CODE", -1);
            String deviceName = json.getString("DEVICE_NAME");
            String deviceType = json.getString("DEVICE_TYPE");
            String versionType = json.optString("VERSION_TYPE", "");
            String udid = json.optString("DEVICE_UDID", "");
            // An empty UDID in the message falls back to the UDID that the connection already
            // knows.
            if (TextUtils.isEmpty(udid)) {
                udid = conn.getDeviceUdid();
            }
            // The device id always comes from the connection, never from the message.
            String deviceId = conn.getDeviceId();
            DeviceInfo result = new DeviceInfo(deviceId, udid, deviceName, deviceType, versionType);
            result.setCloudDevId(json.optString("CLOUD_DEV_ID", ""));
            int cliId = json.optInt("cliId", -1);
            String btMac = json.optString("BT_MAC", "");
            result.setBtMac(btMac);
            result.setP2pMac(json.optString("P2P_MAC_ADDR", ""));
            result.setSoftbusVersion(json.optString("SW_VERSION", ""));
            result.setSuperTerminalVersion(json.optString("ST_VERSION", ""));
            result.setWifiVersion(json.optLong("WIFI_VERSION", 0));
            result.setBleVersion(json.optLong("BLE_VERSION", 0));
            result.setConnCap(json.optLong("CONN_CAP", 0));
            result.setBatteryInfo(json.optInt("REMAIN_POWER", 100), json.optBoolean("IS_CHARGING", false));
            result.setScreenOn(json.optBoolean("IS_SCREENON", false));
            result.setP2pRole(json.optInt("P2P_ROLE"));
            result.updateConnectInfo(json.optString("IP_MAC", ""));
            // The network id comes from the connection's device id when the id type version is
            // below 2; otherwise it comes from NETWORK_ID, falling back to the connection's UDID
            // when that key is missing or empty.
            if (conn.getDeviceIdTypeVersion() < 2) {
                result.setNetworkId(conn.getDeviceId());
            } else {
                String networkId = json.optString("NETWORK_ID", "");
                if (networkId.isEmpty()) {
                    result.setNetworkId(conn.getDeviceUdid());
                } else {
                    result.setNetworkId(networkId);
                }
            }
            result.setAccountId(json.optLong("ACCOUNT_ID", 0));
            result.setNodeWeight(json.optInt("NODE_WEIGHT", 100));
            result.setDistributedSwitchOn(json.optBoolean("DISTRIBUTED_SWITCH", true));
            result.setBroadcastKey(Base64.decode(json.optString("BROADCAST_KEY", ""), Base64.NO_WRAP));
            result.setLastBroadcastSeq((byte) json.optInt("BROADCAST_SEQ", 0));
            result.setSelfFinding(json.optBoolean("IS_SELFFINDING", false));
            result.setNodeScore(json.optInt("NODE_SCORE", 0));
            result.setScreenUnlock(json.optBoolean("IS_SCREEN_UNLOCK", true));
            result.setSelfFindingTraceID(json.optString("SELF_FINDING_TRACEID", ""));

            // These P2P fields mirror the ones written by the private pack and use the same
            // defaults as unpackP2pInfo.
            P2pInfo p2pInfo = result.getP2pInfo();
            p2pInfo.setVersion(json.optInt("P2P_VERSION", 1));
            p2pInfo.setGoMac(json.optString("P2P_GO_MAC", ""));
            p2pInfo.setP2pIp(json.optString("P2P_IP", ""));
            p2pInfo.setSsid(json.optString("P2P_SSID", ""));
            p2pInfo.setPassword(json.optString("P2P_PASSWORD", ""));
            p2pInfo.setListeningPort(json.optInt("P2P_LISTEN_PORT", 0));
            p2pInfo.setChannelList(json.optString("P2P_CHANNEL_LIST", ""));
            p2pInfo.setStationFrequency(json.optInt("P2P_STA_FREQ", -1));
            p2pInfo.setWideBandSupported(json.optBoolean("P2P_WIDE_BAND", false));

            // A non-zero ERRCODE from the peer is only logged, with front-half UDIDs; the parsed
            // DeviceInfo is still returned.
            int errCode = json.optInt("ERRCODE", 0);
            if (errCode != 0) {
                DeviceInfo localInfo = BusManager.getLocalDeviceInfo();
                LogUtil.e(TAG,
                        "DFXMessageReceived: AuthSyncInfo, localUdid=" + (localInfo == null ? "null"
                                : DeviceInfoUtils.toFrontHalfStrForPrint(localInfo.getDeviceUdid()))
                                + ", peerUdid=" + DeviceInfoUtils.toFrontHalfStrForPrint(udid) + ", errCode="
                                + errCode);
            }
            LogUtil.i(TAG, "receive peer device,id is " + CommonUtils.toSecureStringDeviceID(deviceId)
                    + ", type is " + deviceType + ", mac is " + CommonUtils.toSecureStringMAC(btMac) + ", cliId is "
                    + cliId);
            return result;
        } catch (JSONException | StringIndexOutOfBoundsException e) {
            LogUtil.e(TAG, CommonHelpers.appendExceptionMessage(e, new StringBuilder("unpack:")));
            return null;
        }
    }
}
