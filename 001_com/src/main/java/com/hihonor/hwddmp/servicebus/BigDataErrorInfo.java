/*
 * Keeps per-peer diagnostic records about authentication progress, authentication passes and
 * errors in one shared instance, and turns them into report strings for failed channel opens and
 * timeouts. Each record is stored under a peer key: keys built from an IConnection append a
 * link-type suffix to the peer identifier, while keys built from a ConnectionInfo or DeviceInfo
 * are the bare identifier, so a record is found only through the same kind of key that stored it.
 * setTimeOutAddress or setOpenChannalFailAddress remember keys in address and deviceId, and
 * upLodaTimeOut or upLoadOpenChannalfail then read the maps under those keys, so the set call has
 * to come first for a report to be produced.
 */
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
    /**
     * Created eagerly; getInstance and getManager both return it, and setManager can replace it.
     */
    private static BigDataErrorInfo manager = new BigDataErrorInfo();
    /**
     * Keys for the next report, set by setTimeOutAddress or setOpenChannalFailAddress and read by
     * the upload methods.
     */
    private String address;
    private int authState;
    private int connectType;
    private String deviceId;
    /**
     * Each map is keyed by a peer key from one of the getMapKey methods; the getters hand out
     * these live maps.
     */
    private ConcurrentHashMap<String, String> authPassInfo = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, TypeAuthProgressState> authProgressInfo = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, String> errorCode = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, String> connectInfo = new ConcurrentHashMap<>();

    private BigDataErrorInfo() {
    }

    /**
     * Maps the link type to a label after clearing the low 24 bits: a type of 33554437 becomes
     * 33554432 and yields "wlan and p2p". isServer changes only the ap label. Null connections and
     * unknown types give an empty string.
     */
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

    /**
     * Compares the whole type without masking, so a type with any low bits set falls to the
     * default branch and uses the peer MAC. The result is the bare identifier, or empty when it is
     * missing; it is never null.
     */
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
            String peerIp = connectionInfo.getPeerIp();
            if (!TextUtils.isEmpty(peerIp)) {
                return peerIp;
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

    /**
     * Joins the peer identifier and a type suffix, so a br peer with MAC M gets the key "Mbr"; a
     * null identifier is concatenated as the text null. Null connections and unknown types give an
     * empty string, never null.
     */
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
     * Takes the first non-empty value in the order device id, udid, IP, node id, BR MAC. If all
     * are empty it returns the BR MAC as is, which may be null or empty.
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
        String udid = deviceInfo.getDeviceUdid();
        if (!TextUtils.isEmpty(udid)) {
            return udid;
        }
        String deviceIp = deviceInfo.getDeviceIp();
        if (!TextUtils.isEmpty(deviceIp)) {
            return deviceIp;
        }
        String nodeId = deviceInfo.getNodeId();
        if (!TextUtils.isEmpty(nodeId)) {
            return nodeId;
        }
        String brMac = deviceInfo.getBrMac();
        if (!TextUtils.isEmpty(brMac)) {
            return brMac;
        }
        LogUtil.e(TAG, "getMapKeyByAuthConnection = null");
        return brMac;
    }

    public static void setManager(BigDataErrorInfo newManager) {
        manager = newManager;
    }

    /**
     * The two branches exclude each other: with device info the record carries its online types,
     * without it the record says info = null. An empty key stores nothing and logs a null record;
     * an existing record for the key is overwritten.
     */
    public void addAuthPassConnectInfo(IConnection connection, DeviceInfo deviceInfo, int state, long verifyTime) {
        String mapKey = getMapKeyByConnection(connection);
        String passInfo = null;
        if (!(TextUtils.isEmpty(mapKey) || deviceInfo == null)) {
            passInfo = "{ authState =" + state + ",allOnLineType =" + deviceInfo.getAllOnlineType() + ",connectType = " + getConnectTypeByeConnection(connection, false) + ",lastVerifyTime =" + verifyTime + "}";
            authPassInfo.put(mapKey, passInfo);
        }
        if (!(TextUtils.isEmpty(mapKey) || deviceInfo != null)) {
            passInfo = "{connectionType = " + getConnectTypeByeConnection(connection, false) + ",authState =" + state + ",lastVerifyTime =" + verifyTime + ",info = null}";
            authPassInfo.put(mapKey, passInfo);
        }
        LogUtil.w(TAG, TextBuilders.concatString("addAuthPassInfo:", passInfo));
    }

    /**
     * Stores under the bare device key, so it does not meet records written through an IConnection
     * key. An empty key stores nothing.
     */
    public void addAuthPassDeviceInfo(DeviceInfo deviceInfo, int state, long verifyTime) {
        String mapKey = getMapKeyByDeviceInfo(deviceInfo);
        String passInfo = null;
        if (!(TextUtils.isEmpty(mapKey) || deviceInfo == null)) {
            passInfo = "{ authState =" + state + ",allOnLineType =" + deviceInfo.getAllOnlineType() + ",lastVerifyTime =" + verifyTime + "}";
            authPassInfo.put(mapKey, passInfo);
        }
        LogUtil.w(TAG, TextBuilders.concatString("addAuthPassInfo:", passInfo));
    }

    /**
     * Error texts accumulate: a later text for the same key is combined with the stored one using
     * "_" as separator, while updateErrorInfo replaces it. The key is not checked for emptiness,
     * so null or unrecognised connections share the empty-string key.
     */
    public void addErrorInfo(IConnection connection, String errorInfo) {
        String mapKey = getMapKeyByConnection(connection);
        if (mapKey == null) {
            LogUtil.e(TAG, "updateErrorInfo deviceId= null");
        } else if (!TextUtils.isEmpty(errorInfo)) {
            errorCode.merge(mapKey, errorInfo,
                    (oldInfo, newInfo) -> ExceptionFormatter.concatWithSeparator(oldInfo, "_", newInfo));
            LogUtil.w(TAG, TextBuilders.concatString("addErrorInfo errorInfo:", errorInfo));
        }
    }

    /**
     * Returns the live map, not a copy, so changes by the caller alter this state.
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
     * Clears the four maps, the connect type, auth state and address; deviceId keeps its value.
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

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Replacing a map swaps the reference used by every later update, report and reset.
     */
    public void setAuthPassInfo(ConcurrentHashMap<String, String> authPassInfo) {
        this.authPassInfo = authPassInfo;
    }

    public void setAuthProgressInfo(ConcurrentHashMap<String, TypeAuthProgressState> authProgressInfo) {
        this.authProgressInfo = authProgressInfo;
    }

    public void setAuthState(int authState) {
        this.authState = authState;
    }

    public void setConnectInfo(ConcurrentHashMap<String, String> connectInfo) {
        this.connectInfo = connectInfo;
    }

    public void setConnectType(int connectType) {
        this.connectType = connectType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setErrorCode(ConcurrentHashMap<String, String> errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * An empty key leaves any address stored earlier in place.
     */
    public void setOpenChannalFailAddress(ConnectionInfo connectionInfo) {
        String mapKey = getMapKeyByAuthConnection(connectionInfo);
        if (!TextUtils.isEmpty(mapKey)) {
            setAddress(mapKey);
        }
    }

    /**
     * deviceId is set only when its key differs from the address key, so the timeout report does
     * not list the same record twice.
     */
    public void setTimeOutAddress(IConnection connection, DeviceInfo deviceInfo) {
        String addressKey = getMapKeyByConnection(connection);
        String deviceIdKey = getMapKeyByDeviceInfo(deviceInfo);
        if (!TextUtils.isEmpty(addressKey)) {
            setAddress(addressKey);
        }
        if (!TextUtils.isEmpty(deviceIdKey) && !deviceIdKey.equals(addressKey)) {
            setDeviceId(deviceIdKey);
        }
    }

    /**
     * Builds one record for the address key and, when it differs, another for the deviceId key,
     * joined in that order; with neither key set it returns null. Afterwards authState and address
     * are reset but deviceId is kept.
     */
    public String upLoadOpenChannalfail(ConnectionInfo connectionInfo, int devIdType) {
        DeviceInfo peerDeviceInfo;
        String addressInfo = this.address;
        String deviceIdInfo = this.deviceId;
        String finalInfo = null;
        // Stays -1, and allOnlineType stays null, when connectionInfo is null.
        int connectionType = -1;
        String allOnlineType = null;
        if (connectionInfo != null) {
            connectionType = connectionInfo.getType();
            // A negative devIdType selects the lookup that takes no id type.
            if (devIdType < 0) {
                peerDeviceInfo = BusManager.getDeviceInfo(connectionInfo.getPeerDeviceID());
            } else {
                peerDeviceInfo = BusManager.getDeviceInfo(connectionInfo.getPeerDeviceID(), devIdType);
            }
            if (peerDeviceInfo != null) {
                allOnlineType = peerDeviceInfo.getAllOnlineType();
            }
        }
        if (!TextUtils.isEmpty(addressInfo)) {
            finalInfo = "{ authProgressInfo:" + this.authProgressInfo.get(addressInfo) + ", errorCode:" + this.errorCode.get(addressInfo) + ",connectType:" + connectionType + ",allOnLine\uff1a" + allOnlineType + "}";
        }
        if (!(TextUtils.isEmpty(deviceIdInfo) || deviceIdInfo.equals(addressInfo))) {
            finalInfo = (finalInfo == null ? "" : finalInfo) + "{ authProgressInfo:" + this.authProgressInfo.get(deviceIdInfo) + ", errorCode:" + this.errorCode.get(deviceIdInfo) + ",connectType:" + connectionType + ",allOnLine\uff1a" + allOnlineType + "}";
        }
        LogUtil.w(TAG, TextBuilders.concatString("upLoadOpenChannalfail Info = ", finalInfo));
        this.authState = 0;
        this.address = null;
        return finalInfo;
    }

    /**
     * Same two-record rule as upLoadOpenChannalfail without connection details; it clears address
     * and deviceId but leaves authState.
     */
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

    /**
     * The entry is written first and then removed for a close acknowledgement, so that state ends
     * tracking for the peer rather than being kept.
     */
    public void updateAuthProgress(IConnection connection, TypeAuthProgressState authProgress) {
        String mapKey = getMapKeyByConnection(connection);
        if (mapKey == null) {
            LogUtil.e(TAG, "updateAuthProgress deviceId= null");
            return;
        }
        this.authProgressInfo.put(mapKey, authProgress);
        if (authProgress == TypeAuthProgressState.DATA_TYPE_CLOSE_ACK_RECEIVED) {
            this.authProgressInfo.remove(mapKey);
        }
        LogUtil.w(TAG, "updateAuthProgress:" + CommonUtils.toSecureStringDeviceID(mapKey) + ",state:" + authProgress);
    }

    /**
     * Uses the bare ConnectionInfo key and overwrites any stored error for it; an empty errorInfo
     * changes nothing.
     */
    public void updateErrorInfo(ConnectionInfo connectionInfo, String errorInfo) {
        String mapKey = getMapKeyByAuthConnection(connectionInfo);
        if (mapKey == null) {
            LogUtil.e(TAG, "updateErrorInfo deviceId= null");
        } else if (!TextUtils.isEmpty(errorInfo)) {
            this.errorCode.put(mapKey, errorInfo);
            LogUtil.w(TAG, "updateErrorInfo:" + CommonUtils.toSecureStringDeviceID(mapKey) + ",errorInfo:" + errorInfo);
        }
    }

    /**
     * Uses the suffixed IConnection key and replaces the stored error, unlike addErrorInfo which
     * appends.
     */
    public void updateErrorInfo(IConnection connection, String errorInfo) {
        String mapKey = getMapKeyByConnection(connection);
        if (mapKey == null) {
            LogUtil.e(TAG, "updateErrorInfo deviceId= null");
        } else if (!TextUtils.isEmpty(errorInfo)) {
            this.errorCode.put(mapKey, errorInfo);
            LogUtil.w(TAG, TextBuilders.concatString("updateErrorInfo errorInfo:", errorInfo));
        }
    }
}
