package com.hihonor.hwddmp.servicebus;

import android.text.TextUtils;

import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

/**
 * Big data error info.
 *
 */
public class BigDataErrorInfo {
    private static final String TAG = "BigDataErrorInfo";
    private static BigDataErrorInfo manager = new BigDataErrorInfo();
    private String address;
    private int authState;
    private int connectType;
    private String deviceId;
    private ConcurrentHashMap<String, String> authPassInfo = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, TypeAuthProgressState> authProgressInfo = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, String> errorCode = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, String> connectInfo = new ConcurrentHashMap<>();

    private BigDataErrorInfo() {
    }

    private String getConnectTypeByeConnection(IConnection iConnection, boolean isServer) {
        String connectType;
        if (iConnection == null) {
            LogUtil.e(TAG, "getConnectTypeByeConnection:connection is null");
            return "";
        }
        // the link type is kept in the top byte
        switch (iConnection.getType() & ~0xffffff) {
            case 16777216:
                connectType = "br";
                break;
            case 33554432:
            case 50331648:
                connectType = "wlan and p2p";
                break;
            case 67108864:
                connectType = "ble";
                break;
            case 100663296:
                // Only the ap type distinguishes the server side.
                if (isServer) {
                    connectType = "isServer ap";
                    break;
                } else {
                    connectType = "ap";
                    break;
                }
            case 134217728:
                connectType = "mqtt";
                break;
            case 268435456:
                connectType = "vcon";
                break;
            case 117440512:
                connectType = "coap";
                break;
            default:
                LogUtil.i(TAG, new String[]{"only care about ble or br link type, other type will support in the future"});
                connectType = "";
                break;
        }
        return connectType;
    }

    public static BigDataErrorInfo getInstance() {
        return manager;
    }

    public static BigDataErrorInfo getManager() {
        return manager;
    }

    private String getMapKeyByAuthConnection(ConnectionInfo connectionInfo) {
        String keyString = "";
        if (connectionInfo == null) {
            LogUtil.e(TAG, "getMapKeyByConnection:connectionInfo is null");
            return keyString;
        } else if (connectionInfo.getType() == 33554432) {
            String peerIp = connectionInfo.getPeerIp();
            if (!TextUtils.isEmpty(peerIp)) {
                return peerIp;
            }
            return keyString;
        } else if (connectionInfo.getType() == 16777216) {
            String peerMac = connectionInfo.getPeerMac();
            if (!TextUtils.isEmpty(peerMac)) {
                return peerMac;
            }
            return keyString;
        } else if (connectionInfo.getType() == 100663296) {
            String peerSsid = connectionInfo.getPeerSsid();
            if (!TextUtils.isEmpty(peerSsid)) {
                return peerSsid;
            }
            return keyString;
        } else if (connectionInfo.getType() == 134217728) {
            String peerCloudDevId = connectionInfo.getPeerCloudDevId();
            if (!TextUtils.isEmpty(peerCloudDevId)) {
                return peerCloudDevId;
            }
            return keyString;
        } else if (connectionInfo.getType() == 117440512) {
            String peerIp2 = connectionInfo.getPeerIp();
            if (!TextUtils.isEmpty(peerIp2)) {
                return peerIp2;
            }
            return keyString;
        } else {
            String linkValue = connectionInfo.getPeerMac();
            if (!TextUtils.isEmpty(linkValue)) {
                return linkValue;
            }
            return keyString;
        }
    }

    private String getMapKeyByConnection(IConnection iConnection) {
        if (iConnection == null) {
            LogUtil.e(TAG, "getMapKeyByConnection:connection is null");
            return "";
        }
        // the link type is kept in the top byte
        switch (iConnection.getType() & ~0xffffff) {
            case 16777216:
                LogUtil.i(TAG, new String[]{"connection type is br"});
                return iConnection.getPeerMac() + "br";
            case 33554432:
            case 50331648:
                return iConnection.getPeerIP() + "wlan and p2p";
            case 67108864:
                LogUtil.i(TAG, new String[]{"connection type is ble"});
                // BLE keys use the short device id rather than the full peer id.
                return CommonUtils.getShortDeviceId(iConnection.getPeerDeviceID()) + "ble";
            case 100663296:
                return iConnection.getPeerSsid() + "ap";
            case 134217728:
                LogUtil.i(TAG, new String[]{"connection type is mqtt"});
                return iConnection.getPeerDeviceID() + "mqtt";
            case 268435456:
                LogUtil.i(TAG, new String[]{"connection type is vconnection"});
                return iConnection.getPeerDeviceID() + "vcon";
            case 117440512:
                LogUtil.i(TAG, new String[]{"connection type is coap"});
                return iConnection.getPeerIP() + "coap";
            default:
                LogUtil.i(TAG, new String[]{"only care about ble or br link type, other type will support in the future"});
                return "";
        }
    }

    /**
     * Returns the first non-empty value among device id, udid, ip, node id and BR MAC. When all
     * are empty, the BR MAC value itself is returned.
     */
    private String getMapKeyByDeviceInfo(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            LogUtil.e(TAG, "getMapKeyByDeviceInfo:deviceInfo is null");
            return "";
        }
        String linkValue = deviceInfo.getDeviceId();
        if (!TextUtils.isEmpty(linkValue)) {
            return linkValue;
        }
        String linkValue2 = deviceInfo.getDeviceUdid();
        if (!TextUtils.isEmpty(linkValue2)) {
            return linkValue2;
        }
        String linkValue3 = deviceInfo.getDeviceIp();
        if (!TextUtils.isEmpty(linkValue3)) {
            return linkValue3;
        }
        String linkValue4 = deviceInfo.getNodeId();
        if (!TextUtils.isEmpty(linkValue4)) {
            return linkValue4;
        }
        String linkValue5 = deviceInfo.getBrMac();
        if (!TextUtils.isEmpty(linkValue5)) {
            return linkValue5;
        }
        LogUtil.e(TAG, "getMapKeyByAuthConnection = null");
        return linkValue5;
    }

    /**
     * Replaces the instance returned by both getInstance and getManager.
     */
    public static void setManager(BigDataErrorInfo manager2) {
        manager = manager2;
    }

    public void addAuthPassConnectInfo(IConnection connection, DeviceInfo deviceInfo, int authState2, long verifyTime) {
        String deviceId2 = getMapKeyByConnection(connection);
        String t = null;
        if (!(TextUtils.isEmpty(deviceId2) || deviceInfo == null)) {
            // Key is the peer id plus a link suffix. An empty key stores nothing and logs null.
            t = "{ authState =" + authState2 + ",allOnLineType =" + deviceInfo.getAllOnlineType() + ",connectType = " + getConnectTypeByeConnection(connection, false) + ",lastVerifyTime =" + verifyTime + "}";
            authPassInfo.put(deviceId2, t);
        }
        // Without deviceInfo a shorter record marked "info = null" is stored under the same key.
        if (!(TextUtils.isEmpty(deviceId2) || deviceInfo != null)) {
            t = "{connectionType = " + getConnectTypeByeConnection(connection, false) + ",authState =" + authState2 + ",lastVerifyTime =" + verifyTime + ",info = null}";
            authPassInfo.put(deviceId2, t);
        }
        LogUtil.w(TAG, TextBuilders.concatString("addAuthPassInfo:", t));
    }

    public void addAuthPassDeviceInfo(DeviceInfo deviceInfo, int authState2, long verifyTime) {
        String deviceId2 = getMapKeyByDeviceInfo(deviceInfo);
        String t = null;
        if (!(TextUtils.isEmpty(deviceId2) || deviceInfo == null)) {
            t = "{ authState =" + authState2 + ",allOnLineType =" + deviceInfo.getAllOnlineType() + ",lastVerifyTime =" + verifyTime + "}";
            authPassInfo.put(deviceId2, t);
        }
        LogUtil.w(TAG, TextBuilders.concatString("addAuthPassInfo:", t));
    }

    public void addErrorInfo(IConnection connection, String errorInfo) {
        String deviceId2 = getMapKeyByConnection(connection);
        if (deviceId2 == null) {
            LogUtil.e(TAG, "updateErrorInfo deviceId= null");
        } else if (!TextUtils.isEmpty(errorInfo)) {
            String combinedInfo = errorInfo;
            // Repeated errors for one key are chained onto the stored text with "_" rather than
            // replacing it.
            errorCode.merge(deviceId2, combinedInfo,
                    (oldInfo, newInfo) -> ExceptionFormatter.concatWithSeparator(oldInfo, "_", newInfo));
            LogUtil.w(TAG, TextBuilders.concatString("addErrorInfo errorInfo:", errorInfo));
        }
    }

    /**
     * Getters return the live maps; setters replace them wholesale.
     */
    public ConcurrentHashMap<String, String> getAuthPassInfo() {
        return this.authPassInfo;
    }

    public ConcurrentHashMap<String, TypeAuthProgressState> getAuthProgressInfo() {
        return this.authProgressInfo;
    }

    public int getAuthState() {
        return this.authState;
    }

    public ConcurrentHashMap<String, String> getConnectInfo() {
        return this.connectInfo;
    }

    public int getConnectType() {
        return this.connectType;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public ConcurrentHashMap<String, String> getErrorCode() {
        return this.errorCode;
    }

    /**
     * deviceId is not cleared here.
     */
    public void resetInfo() {
        this.authPassInfo.clear();
        this.authProgressInfo.clear();
        this.errorCode.clear();
        this.connectInfo.clear();
        this.connectType = 0;
        this.authState = 0;
        this.address = null;
    }

    public void setAddress(String address2) {
        this.address = address2;
    }

    public void setAuthPassInfo(ConcurrentHashMap<String, String> authPassInfo2) {
        this.authPassInfo = authPassInfo2;
    }

    public void setAuthProgressInfo(ConcurrentHashMap<String, TypeAuthProgressState> authProgressInfo2) {
        this.authProgressInfo = authProgressInfo2;
    }

    public void setAuthState(int authState2) {
        this.authState = authState2;
    }

    public void setConnectInfo(ConcurrentHashMap<String, String> connectInfo2) {
        this.connectInfo = connectInfo2;
    }

    public void setConnectType(int connectType2) {
        this.connectType = connectType2;
    }

    public void setDeviceId(String deviceId2) {
        this.deviceId = deviceId2;
    }

    public void setErrorCode(ConcurrentHashMap<String, String> errorCode2) {
        this.errorCode = errorCode2;
    }

    public void setOpenChannalFailAddress(ConnectionInfo connectionInfo) {
        String address2 = getMapKeyByAuthConnection(connectionInfo);
        if (!TextUtils.isEmpty(address2)) {
            setAddress(address2);
        }
    }

    public void setTimeOutAddress(IConnection connection, DeviceInfo deviceInfo) {
        String address2 = getMapKeyByConnection(connection);
        String deviceId2 = getMapKeyByDeviceInfo(deviceInfo);
        if (!TextUtils.isEmpty(address2)) {
            setAddress(address2);
        }
        // The device id is kept only when it differs from the address, so the upload does not
        // print the same entries twice.
        if (!TextUtils.isEmpty(deviceId2) && !deviceId2.equals(address2)) {
            setDeviceId(deviceId2);
        }
    }

    public String upLoadOpenChannalfail(ConnectionInfo connectionInfo, int userId) {
        DeviceInfo localDeviceInfo;
        String addressInfo = this.address;
        String deviceIdInfo = this.deviceId;
        String finalInfo = null;
        int connectType2 = -1;
        String allOnlineType = null;
        if (connectionInfo != null) {
            connectType2 = connectionInfo.getType();
            // A negative userId selects the lookup that takes no user.
            if (userId < 0) {
                localDeviceInfo = BusManager.getDeviceInfo(connectionInfo.getPeerDeviceID());
            } else {
                localDeviceInfo = BusManager.getDeviceInfo(connectionInfo.getPeerDeviceID(), userId);
            }
            if (localDeviceInfo != null) {
                allOnlineType = localDeviceInfo.getAllOnlineType();
            }
        }
        if (!TextUtils.isEmpty(addressInfo)) {
            finalInfo = "{ authProgressInfo:" + this.authProgressInfo.get(addressInfo) + ", errorCode:" + this.errorCode.get(addressInfo) + ",connectType:" + connectType2 + ",allOnLine\uff1a" + allOnlineType + "}";
        }
        // A second block is added for the device id when it is set and differs from the address.
        if (!(TextUtils.isEmpty(deviceIdInfo) || deviceIdInfo.equals(addressInfo))) {
            finalInfo = (finalInfo == null ? "" : finalInfo) + "{ authProgressInfo:" + this.authProgressInfo.get(deviceIdInfo) + ", errorCode:" + this.errorCode.get(deviceIdInfo) + ",connectType:" + connectType2 + ",allOnLine\uff1a" + allOnlineType + "}";
        }
        LogUtil.w(TAG, TextBuilders.concatString("upLoadOpenChannalfail Info = ", finalInfo));
        // Resets authState and address but leaves deviceId in place; upLodaTimeOut clears both
        // address and deviceId.
        this.authState = 0;
        this.address = null;
        return finalInfo;
    }

    public String upLodaTimeOut() {
        String addressInfo = this.address;
        String deviceIdInfo = this.deviceId;
        String finalInfo = null;
        if (!TextUtils.isEmpty(addressInfo)) {
            finalInfo = "{ authProgressInfo:" + this.authProgressInfo.get(addressInfo) + ", errorCode:" + this.errorCode.get(addressInfo) + "}";
        }
        if (!(TextUtils.isEmpty(deviceIdInfo) || deviceIdInfo.equals(addressInfo))) {
            finalInfo = (finalInfo == null ? "" : finalInfo) + "{ authProgressInfo:" + this.authProgressInfo.get(deviceIdInfo) + ", errorCode:" + this.errorCode.get(deviceIdInfo) + "}";
        }
        LogUtil.w(TAG, TextBuilders.concatString("upLodaTimeOut Info = ", finalInfo));
        this.address = null;
        this.deviceId = null;
        return finalInfo;
    }

    public void updateAuthProgress(IConnection connection, TypeAuthProgressState authProgress) {
        String deviceId2 = getMapKeyByConnection(connection);
        if (deviceId2 == null) {
            LogUtil.e(TAG, "updateAuthProgress deviceId= null");
            return;
        }
        // A close-ack state ends tracking for the key: it is put and then removed, leaving no
        // entry.
        this.authProgressInfo.put(deviceId2, authProgress);
        if (authProgress == TypeAuthProgressState.DATA_TYPE_CLOSE_ACK_RECEIVED) {
            this.authProgressInfo.remove(deviceId2);
        }
        LogUtil.w(TAG, "updateAuthProgress:" + CommonUtils.toSecureStringDeviceID(deviceId2) + ",state:" + authProgress);
    }

    public void updateErrorInfo(ConnectionInfo connectionInfo, String errorInfo) {
        String deviceId2 = getMapKeyByAuthConnection(connectionInfo);
        if (deviceId2 == null) {
            LogUtil.e(TAG, "updateErrorInfo deviceId= null");
        } else if (!TextUtils.isEmpty(errorInfo)) {
            this.errorCode.put(deviceId2, errorInfo);
            LogUtil.w(TAG, "updateErrorInfo:" + CommonUtils.toSecureStringDeviceID(deviceId2) + ",errorInfo:" + errorInfo);
        }
    }

    public void updateErrorInfo(IConnection connection, String errorInfo) {
        String deviceId2 = getMapKeyByConnection(connection);
        if (deviceId2 == null) {
            LogUtil.e(TAG, "updateErrorInfo deviceId= null");
        } else if (!TextUtils.isEmpty(errorInfo)) {
            this.errorCode.put(deviceId2, errorInfo);
            LogUtil.w(TAG, TextBuilders.concatString("updateErrorInfo errorInfo:", errorInfo));
        }
    }
}
