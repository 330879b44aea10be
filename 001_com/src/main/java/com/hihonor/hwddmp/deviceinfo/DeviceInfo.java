/*
 * Holds the state of one device in a distributed networking layer: identity, connection info,
 * capabilities, the set of discovery channels it was seen on, trusted group types, battery and
 * screen status, and a root session key. One lazily built instance describes the local device; it
 * is held in a static field that getLocalInstance, onNetworkIdChanged and updateLocalDeviceName
 * guard with the class lock. Other instances describe remote devices. Small fixed-length
 * big-endian byte messages carry battery, screen and networking-type/offline-code values, and
 * matching decoders read them back. Group and trust state is guarded by groupLock, and the
 * broadcast sequence is guarded by the object's own monitor.
 */
package com.hihonor.hwddmp.deviceinfo;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.bluetooth.SessionKey;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.discover.DeviceType;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

/**
 * DDMP device info
 */
public class DeviceInfo implements Cloneable {
    public static final int THIRD_DEVICE_TYPE = 0x07;

    /**
     * The DISCOVERY_TYPE_* values are bit indexes into the discoveryType BitSet, so each one must
     * stay distinct from every other discovery type.
     */
    public static final int DISCOVERY_TYPE_WIFI = 1;

    public static final int DISCOVERY_TYPE_BLE = 2;

    public static final int DISCOVERY_TYPE_BR = 3;

    public static final int DISCOVERY_TYPE_COAP = 7;

    public static final int SUPERBROADCAST_KEY_LENGTH = 16;

    /**
     * The AUTH_TYPE_* values are single-bit flags, so they can be OR-ed into one byte.
     */
    public static final byte INVALID_AUTH_TYPE = 0x00;

    public static final byte AUTH_TYPE_GROUP = 0x01;

    public static final byte AUTH_TYPE_PAKE_STS = 0x02;

    public static final byte AUTH_TYPE_PAKE_CODE = 0x04;

    public static final byte AUTH_TYPE_PAKE_PIN = 0x08;

    /**
     * 0x0D is 0x01 | 0x04 | 0x08, which is group, code and PIN; PAKE_STS (0x02) is not in this
     * set.
     */
    public static final byte AUTH_CAPABILITY_SET = 0x0D;

    /**
     * The MQTT_* values are the states stored in mqttConnectionStat.
     */
    public static final int MQTT_CONNECTION_DISCONNECTED = 0;

    public static final int MQTT_CONNECTION_CONNECTED = 1;

    public static final int MQTT_CONNECTION_LOST = 2;

    public static final int MQTT_RECONNECTION_CONNECTING = 3;
    //MAGICLINK_AP NETWORKING
    public static final int DISCOVERY_TYPE_MAGICLINK_AP = 6;
    public static final int DISCOVERY_TYPE_MQTT = 8;
    public static final int DISCOVERY_TYPE_THIRD_LINK = 9;
    public static final int DISCOVERY_TYPE_MLINK_BLE = 10;
    public static final int DISCOVERY_TYPE_SHELF_BLE = 11;
    public static final int DISCOVERY_TYPE_SHELF_MOPRIA = 12;
    public static final int DISCOVERY_TYPE_SHELF_SDK = 13;
    public static final int DISCOVERY_TYPE_MLINK_TCP = 14;
    public static final int DISCOVERY_TYPE_MLINK_BLE_PROXY = 15;
    public static final int DISCOVERY_TYPE_MATTER = 16;
    /**
     * getLocalInstance copies SOFTBUS_VERSION and SUPER_TERMINAL_VERSION into the local device;
     * remote devices get theirs through the setters.
     */
    public static final String SOFTBUS_VERSION = "11.0.0.002";
    public static final String SOFTBUS_VERSION_ONLY_WLAN_NETWORK = "11.0.0.001";
    public static final String SUPER_TERMINAL_VERSION = "11.0.0.001";
    private static final String TAG = "DeviceInfo";

    /**
     * seqNum keeps this value until setSeqNum is called.
     */
    private static final long DEFAULT_SEQ_NUM = -1;
    /**
     * Byte length of one big-endian int in the status messages. Times 4 it also gives the 16-bit
     * shift that splits the networking-type message into halves.
     */
    private static final int INT_MSG_LEN = 4;
    private static final int OFFLINE_CODE_LEN = 4;
    /**
     * A battery message is two ints: the level in bytes 0..3 and the charging flag in bytes 4..7.
     */
    private static final int BATTERY_MSG_LEN = 8;
    /**
     * Also the starting nodeWeight, the fallback for a malformed battery message and the upper cap
     * on a decoded level.
     */
    private static final int DEFAULT_BATTERY_LEVEL = 100;
    /**
     * Read and written inside the static synchronized methods.
     */
    private static DeviceInfo localInstance = null;
    /**
     * Lock shared by every read and write of trustedGroupTypes and groupList.
     */
    private final Object groupLock = new Object();
    /**
     * Cloud device id
     */
    private String cloudDeviceId;
    /**
     * Product id
     */
    private String productId;

    private String authCodeId;

    private String thirdDeviceId;

    /**
     * Partner id
     */
    private String partnerId;

    private String deviceUdid;

    private String deviceMac;

    private String versionType;

    private BasicInfo basicInfo;

    private ConnectInfo connInfo;

    private ConnectionCapabilities connCap;

    private String ssid;

    private long wifiVersion;

    private long bleVersion;

    private NetworkState networkState;

    private String deviceType;

    private int batteryLevel;

    private boolean isCharging;

    private boolean isScreenOn;

    private boolean isScreenUnlock;

    private String authCode;

    private int isRandomBleAddr;

    private int pairMode;

    private long seqNum;

    /**
     * Atomic flag, so getAndSetFlushing works as a test-and-set between threads.
     */
    private AtomicBoolean isFlushing;

    /**
     * One bit per DISCOVERY_TYPE_* index; a bit is set while the device is known on that channel.
     */
    private BitSet discoveryType;

    private int nodeWeight;

    /**
     * Starts from System.nanoTime(), a monotonic clock, so only compare it with other nanoTime
     * readings, not wall-clock time.
     */
    private long heartbeatTimestamp;

    /**
     * Null or empty means no trust; setGroupTypeTrusted creates the set on first use.
     */
    private Set<Integer> trustedGroupTypes;

    private List<GroupInfo> groupList;

    private long accountId;

    /**
     * A byte, so incrementing past 127 wraps to -128.
     */
    private byte lastBroadcastSeq;

    /**
     * setSessionKey stores it through SessionKey.clone(), and getSessionKey hands out another
     * clone.
     */
    private SessionKey mRootKey;

    private String model;

    private String subModel;

    private boolean isSelfFinding;

    private String selfFindingTraceID;

    private int nodeScore;

    private boolean isDistributedSwitchOn;

    private ReportConstructErrorType mReportConstructErrorType;

    private String mIotDeviceModel;

    private String mManufacturer;

    /**
     * Either null or exactly OFFLINE_CODE_LEN bytes, because setOfflineCode rejects any other
     * length.
     */
    private byte[] offlineCode;

    private String softbusVersion;

    private String superTerminalVersion;

    private String networkId;

    private byte[] broadcastKey;

    private Object extObj;

    private P2pInfo p2pInfo;

    /**
     * Atomic, so the MQTT state can be read and changed without holding any of this object's
     * locks.
     */
    private final AtomicInteger mqttConnectionStat = new AtomicInteger(
            MQTT_CONNECTION_DISCONNECTED);

    private MatterInfo mMatterDeviceInfo;

    private String southDeviceMac;

    private boolean needConfig;

    /**
     * Sets shared defaults, with -1 marking the BLE address mode and pair mode as not yet known.
     * It leaves connInfo and connCap null, so each public constructor and getLocalInstance must
     * create them before the delegating getters are used.
     */
    private DeviceInfo() {
        this.cloudDeviceId = "";
        this.productId = "";
        this.authCodeId = "";
        this.thirdDeviceId = "";
        this.partnerId = "";

        this.basicInfo = new BasicInfo();

        this.ssid = null;
        this.wifiVersion = 0;
        this.bleVersion = 0;
        this.networkState = NetworkState.OFFLINE;
        this.batteryLevel = 0;
        this.isCharging = false;
        this.isScreenOn = false;
        this.isRandomBleAddr = -1;
        this.pairMode = -1;
        this.needConfig = false;
        this.seqNum = DEFAULT_SEQ_NUM;
        this.isFlushing = new AtomicBoolean(false);
        this.discoveryType = new BitSet();
        this.nodeWeight = DEFAULT_BATTERY_LEVEL;
        this.heartbeatTimestamp = System.nanoTime();
        this.lastBroadcastSeq = 0;
        this.isSelfFinding = false;
        this.nodeScore = 0;
        this.isScreenUnlock = true;
        this.isDistributedSwitchOn = false;
        this.p2pInfo = new P2pInfo();
        // May be null; getDeviceUdid and getNodeId check it before reporting.
        this.mReportConstructErrorType = DeviceInfoUtils.getReportElements();
    }

    /**
     * Builds a remote device whose numeric type id is derived from the deviceType string through
     * DeviceInfoUtils, and uses the uuid as its node id.
     */
    public DeviceInfo(String uuid, String udid, String name, String deviceType, String versionType) {
        this();
        this.deviceUdid = udid;

        this.basicInfo.setNodeId(uuid);
        this.basicInfo.setDeviceName(name);
        this.basicInfo.setDeviceTypeId(DeviceInfoUtils.deviceTypeToId(deviceType).toNumber());

        this.deviceType = deviceType;

        this.connInfo = new ConnectInfo();
        this.connCap = new ConnectionCapabilities();
        this.versionType = versionType;
        this.lastBroadcastSeq = 0;
    }

    /**
     * Builds a device whose udid and node id are both deviceId. Its type id is 0 and it has no
     * type string; its capabilities are seeded from isIncludeSa.
     */
    public DeviceInfo(String deviceId, String deviceName, String deviceMac, int isIncludeSa) {
        this();
        LogUtil.i(TAG, "new DeviceInfo");
        this.deviceUdid = deviceId;

        this.basicInfo.setNodeId(deviceId);
        this.basicInfo.setDeviceName(deviceName);
        this.basicInfo.setDeviceTypeId((byte) 0);

        this.deviceMac = deviceMac;
        this.connInfo = new ConnectInfo();
        this.connCap = new ConnectionCapabilities(isIncludeSa);
    }

    /**
     * Creates the local singleton on the first call only. On later calls the context is ignored
     * and the same object is returned, even if device settings have changed since; only
     * onNetworkIdChanged and updateLocalDeviceName refresh parts of it.
     */
    public static synchronized DeviceInfo getLocalInstance(Context context) {
        if (localInstance == null) {
            localInstance = new DeviceInfo();
            localInstance.softbusVersion = SOFTBUS_VERSION;
            localInstance.superTerminalVersion = SUPER_TERMINAL_VERSION;
            localInstance.deviceType = DeviceInfoUtils.getDeviceType();
            localInstance.basicInfo = new BasicInfo();
            localInstance.deviceUdid = CommonUtils.getLocalDeviceId();
            localInstance.basicInfo.setNodeId(DeviceInfoUtils.getDeviceID(context));
            localInstance.basicInfo.setDeviceName(DeviceInfoUtils.getDeviceName());
            localInstance.basicInfo.setDeviceTypeId(
                    DeviceInfoUtils.deviceTypeToId(localInstance.deviceType).toNumber());
            localInstance.networkState = NetworkState.ONLINE;
            localInstance.connInfo = ConnectInfo.getLocalInstance();
            localInstance.connCap = ConnectionCapabilities.getLocalInstance(context);
            // The seed set includes 1, the value isAccountTrusted checks, so the local device
            // counts as account trusted from the start.
            localInstance.trustedGroupTypes = new HashSet<Integer>() {{
                this.add(1);
                this.add(256);
                this.add(257);
                this.add(512);
            }};
            localInstance.versionType = DeviceInfoUtils.getVersionType();
            localInstance.isScreenOn = CommonUtils.isScreenOn(context);
            localInstance.setNetworkId(NetworkId.getNetworkId(context));
            localInstance.setBroadcastKey(NetworkId.getRandomKey());
        }

        return localInstance;
    }

    /**
     * Get networking type and offline code
     *
     * @param array four bytes: offline code in the high half, networking type in the low half
     * @return list of networking type and offline code
     */
    public static List<Short> getNetworkingTypeAndOfflineCode(byte[] array) {
        // Reads the four bytes as one big-endian int and returns [type, code], type first despite
        // the method name. For example, 00 05 00 07 gives 0x00050007, so code 5 and type 7, and
        // the method returns [7, 5].
        ArrayList<Short> ret = new ArrayList<>();

        // A wrong length yields an empty list, so callers must check its size before calling
        // get(0) or get(1).
        if (array.length != INT_MSG_LEN) {
            LogUtil.e(TAG, "getlinktype, err message, len: " + array.length);
            // Just return empty ArrayList
            return ret;
        }

        int mconnectionType = ByteBuffer.wrap(array).getInt();

        // An arithmetic shift and then a narrowing cast keep the sign of the high half, so the
        // code comes back exactly as a signed short.
        short connectionCode = (short) (mconnectionType >> INT_MSG_LEN * 4);
        short type = (short) mconnectionType;

        LogUtil.i(TAG,
                new String[]{TextBuilders.concatIntPair("link type: ", type, ", connection Code: ",
                         connectionCode)});

        ret.add(type);
        ret.add(connectionCode);
        return ret;
    }

    /**
     * Get networking type and offline code msg
     *
     * @param networkingType networking type
     * @param connectionCode connection code
     * @return get result
     */
    public static byte[] getNetworkingTypeAndOfflineCodeMsg(int networkingType, long connectionCode) {
        LogUtil.i(TAG, "getNetworkingTypeMsg: " + networkingType + ", connectionCode: "
                + connectionCode);
        // & binds tighter than |, so only the type is masked to 15 bits; this stops a negative
        // type from sign-extending into the code half. Type 7 with code 5 gives 0x00050007, which
        // is bytes 00 05 00 07. Only the low 16 bits of connectionCode survive the cast.
        byte[] bytesld = ByteBuffer.allocate(INT_MSG_LEN)
                .putInt((short) connectionCode << 16 | (short) networkingType & 0x7FFF).array();
        byte[] result = new byte[INT_MSG_LEN];
        for (int i = 0; i < INT_MSG_LEN; i++) {
            result[i] = bytesld[i];
        }
        return result;
    }

    /**
     * Does nothing if the local device has not been built yet. The network id and broadcast key
     * are replaced together, so the key always goes with the current id.
     */
    public static synchronized void onNetworkIdChanged(Context context) {
        if (localInstance != null) {
            localInstance.setNetworkId(NetworkId.getNetworkId(context));
            localInstance.setBroadcastKey(NetworkId.getRandomKey());
        }
    }

    public static synchronized void updateLocalDeviceName() {
        if (localInstance != null) {
            String newName = DeviceInfoUtils.getDeviceName();
            // Skips the placeholder name "unknown", so a failed name lookup cannot overwrite a
            // good name.
            if (!newName.equals("unknown")) {
                localInstance.basicInfo.setDeviceName(DeviceInfoUtils.getDeviceName());
            }
        }
    }

    /**
     * Increments and reads under the same monitor as getLastBroadcastSeq and setLastBroadcastSeq,
     * so two callers never get the same value, barring byte wraparound.
     */
    public byte addAndGetLastBroadcastSeq() {
        synchronized (this) {
            return ++this.lastBroadcastSeq;
        }
    }

    public void clearCapabilities() {
        connCap.clearCapabilities();
    }

    /**
     * Resets both the IP address and the port so that no stale endpoint is left behind.
     */
    public void clearDeviceIpPort() {
        connInfo.setDeviceLocalIp();
        connInfo.setDevicePort(0);
    }

    public void clearOfflineCode() {
        offlineCode = null;
    }

    public long getAccountId() {
        return accountId;
    }

    public Address getAddressInfo(int type) {
        return connInfo.getAddress(type);
    }

    /**
     * get all device online type information
     *
     * @return device online type information
     */
    public String getAllOnlineType() {
        // Builds a JSON array of set discovery types in a fixed order. If COAP and BLE are set,
        // the result is "[7,2]". It includes BLE, BR and WIFI, which getOnlineType leaves out; the
        // SHELF types and MLINK_BLE_PROXY are never listed.
        List<Integer> onlineTypes = new ArrayList<Integer>();
        if (hasDiscoveryType(DISCOVERY_TYPE_MAGICLINK_AP)) {
            onlineTypes.add(DISCOVERY_TYPE_MAGICLINK_AP);
        }

        if (hasDiscoveryType(DISCOVERY_TYPE_COAP)) {
            onlineTypes.add(DISCOVERY_TYPE_COAP);
        }
        if (hasDiscoveryType(DISCOVERY_TYPE_MQTT)) {
            LogUtil.i(TAG, "get call all online type:" + DISCOVERY_TYPE_MQTT);
            onlineTypes.add(DISCOVERY_TYPE_MQTT);
        }
        if (hasDiscoveryType(DISCOVERY_TYPE_THIRD_LINK)) {
            onlineTypes.add(DISCOVERY_TYPE_THIRD_LINK);
        }
        if (hasDiscoveryType(DISCOVERY_TYPE_MLINK_BLE)) {
            onlineTypes.add(DISCOVERY_TYPE_MLINK_BLE);
        }
        if (hasDiscoveryType(DISCOVERY_TYPE_MLINK_TCP)) {
            onlineTypes.add(DISCOVERY_TYPE_MLINK_TCP);
        }

        if (hasDiscoveryType(DISCOVERY_TYPE_BLE)) {
            onlineTypes.add(DISCOVERY_TYPE_BLE);
        }
        if (hasDiscoveryType(DISCOVERY_TYPE_BR)) {
            onlineTypes.add(DISCOVERY_TYPE_BR);
        }
        if (hasDiscoveryType(DISCOVERY_TYPE_WIFI)) {
            onlineTypes.add(DISCOVERY_TYPE_WIFI);
        }

        if (hasDiscoveryType(DISCOVERY_TYPE_MATTER)) {
            onlineTypes.add(DISCOVERY_TYPE_MATTER);
        }
        return new JSONArray(onlineTypes).toString();
    }

    /**
     * The argument is the new value, not an expected one. It returns the old flag, so with true
     * only the first caller sees false and takes the flush.
     */
    public boolean getAndSetFlushing(boolean expectedValue) {
        return isFlushing.getAndSet(expectedValue);
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getAuthCodeId() {
        return authCodeId;
    }

    public BasicInfo getBasicInfo() {
        return basicInfo;
    }

    /**
     * Example: level 80 while charging encodes as 00 00 00 50 00 00 00 01. getBatteryLevel(byte[])
     * and getIsCharging(byte[]) decode it.
     */
    public byte[] getBatteryInfoMsg() {
        byte[] result = new byte[BATTERY_MSG_LEN];

        byte[] batteryLevelBytes = ByteBuffer.allocate(INT_MSG_LEN).putInt(batteryLevel).array();
        for (int i = 0; i < INT_MSG_LEN; i++) {
            result[i] = batteryLevelBytes[i];
        }

        int chargingStatus = isCharging ? 1 : 0;
        byte[] chargingStatusBytes = ByteBuffer.allocate(INT_MSG_LEN).putInt(chargingStatus).array();

        for (int i = 0; i < INT_MSG_LEN; i++) {
            if (INT_MSG_LEN + i >= BATTERY_MSG_LEN) {
                break;
            }

            result[INT_MSG_LEN + i] = chargingStatusBytes[i];
        }

        LogUtil.i(TAG, "getBatteryInfo, level: " + batteryLevel + ", isCharging: " + isCharging);
        return result;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public long getBleVersion() {
        return bleVersion;
    }

    public String getBrMac() {
        return connInfo.getBrMac();
    }

    public byte[] getBroadcastKey() {
        // Returns the stored array itself, so writes made by the caller change this device's key.
        return broadcastKey == null ? null : broadcastKey;
    }

    public boolean getCapability(int index) {
        return connCap.getCapability(index);
    }

    /**
     * Gives the same value as getConnCapEncode; both call connCap.encode().
     */
    public long getCapabilityValue() {
        return connCap.encode();
    }

    public String getCloudDevId() {
        return cloudDeviceId;
    }

    public long getConnCapEncode() {
        return connCap.encode();
    }

    public byte[] getConnCapMsg() {
        return connCap.getMsg();
    }

    public byte[] getConnInfoMsg() {
        return connInfo.getMsg();
    }

    /**
     * The device id is the node id held in basicInfo, not the udid.
     */
    public String getDeviceId() {
        return getNodeId();
    }

    public String getDeviceIp() {
        return connInfo.getDeviceIp();
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceName() {
        return basicInfo.getDeviceName();
    }

    public byte[] getDeviceNameMsg() {
        // UTF-8 bytes; getDeviceName(byte[]) decodes them with the same charset.
        return getDeviceName().getBytes(StandardCharsets.UTF_8);
    }

    public int getDevicePort() {
        LogUtil.i(TAG, "getDevicePort:" + connInfo.getDevicePort());
        return connInfo.getDevicePort();
    }

    public String getDeviceType() {
        return deviceType;
    }

    public byte getDeviceTypeId() {
        return basicInfo.getDeviceTypeId();
    }

    public String getDeviceUdid() {
        // Reports a failure event on every call while the udid is null, and still returns null.
        if (deviceUdid == null && null != mReportConstructErrorType) {
            mReportConstructErrorType.reportCallSystemApiFailed(ReportEvent
                    .CallSystemApiFailed.GET_UDID_FAILED.getErrorCode());
        }
        return deviceUdid;
    }

    public BitSet getDiscoveryTypeBitSet() {
        // Returns the live BitSet, so the caller's changes alter this device's discovery state.
        return discoveryType;
    }

    public String getEncodedConnectInfo() {
        return connInfo.getEncodedJsonString();
    }

    /**
     * Returns -1 when no root key has been set.
     */
    public int getExistRootKeyIdx() {
        if (mRootKey == null) {
            LogUtil.e(TAG, "getExistRootKeyIdx key null");
            return -1;
        }
        return mRootKey.getIndex();
    }

    public Object getExtObj() {
        return extObj;
    }

    public String getGoMac() {
        return p2pInfo.getGoMac();
    }

    public List<GroupInfo> getGroupList() {
        // The lock only covers reading the field; the returned list is the stored one, not a copy.
        synchronized (this.groupLock) {
            return groupList;
        }
    }

    public long getHeartbeatTimestamp() {
        return heartbeatTimestamp;
    }

    public String getIotDeviceModel() {
        return mIotDeviceModel;
    }

    public List<String> getIpv4List(String netName) {
        return connInfo.getIpv4List(netName);
    }

    public List<String> getIpv6List(String netName) {
        return connInfo.getIpv6List(netName);
    }

    public boolean getIsCharging() {
        return isCharging;
    }

    public int getIsRandomBleAddr() {
        return isRandomBleAddr;
    }

    public boolean getIsScreenOn() {
        return isScreenOn;
    }

    public byte getLastBroadcastSeq() {
        synchronized (this) {
            return this.lastBroadcastSeq;
        }
    }

    public ConnectInfo getLocalConn() {
        // Reads the singleton's connInfo whatever the receiver is, so getLocalInstance must
        // already have run.
        return localInstance.connInfo;
    }

    public String getLocalWifiIp() {
        return connInfo.getLocalWifiIp();
    }

    public String getMac(String netName) {
        return connInfo.getMac(netName);
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public MatterInfo getMatterDeviceInfo() {
        return mMatterDeviceInfo;
    }

    public String getModel() {
        return model;
    }

    /**
     * get MqttConnectionStat
     *
     * @return int
     */
    public int getMqttConnectionStat() {
        return mqttConnectionStat.get();
    }

    public String getNetworkId() {
        // Null is turned into "", so callers never get null.
        return networkId == null ? "" : networkId;
    }

    /**
     * get node basic info
     *
     * @return NodeBasicInfo
     */
    public NodeBasicInfo getNodeBasicInfo() {
        // The node id is filled from the network id, not from basicInfo's node id. The device type
        // is derived from the numeric type id.
        NodeBasicInfo nodeBasicInfo = new NodeBasicInfo(null);
        nodeBasicInfo.setDeviceName(this.basicInfo.getDeviceName());
        nodeBasicInfo.setNodeId(this.getNetworkId());
        nodeBasicInfo.setCloudId(this.getCloudDevId());
        nodeBasicInfo.setDeviceType(DeviceType.fromByte(this.basicInfo.getDeviceTypeId()));
        return nodeBasicInfo;
    }

    public String getNodeId() {
        // A null id is reported when a reporter exists, and null is still returned; both branches
        // return id.
        String id = basicInfo.getNodeId();
        if (id == null) {
            LogUtil.i(TAG, "the nodeId is null and report CALL_NODE_ID_INTERFACE_FAILED");
            if (null != mReportConstructErrorType) {
                mReportConstructErrorType.reportDistributedNetInterfaceFailed(ReportEvent
                        .DistrutedNetInterfaceInvalid.CALL_NODE_ID_INTERFACE_FAILED.getErrorCode());
            }
        } else {
            return id;
        }
        return id;
    }

    public int getNodeScore() {
        return this.nodeScore;
    }

    public int getNodeWeight() {
        return nodeWeight;
    }

    public byte[] getOfflineCode() {
        return offlineCode;
    }

    public String getOnlineType() {
        // Like getAllOnlineType but without BLE, BR and WIFI. With only BLE set it returns "[]".
        List<Integer> onlineTypes = new ArrayList<Integer>();
        if (hasDiscoveryType(DISCOVERY_TYPE_MAGICLINK_AP)) {
            onlineTypes.add(DISCOVERY_TYPE_MAGICLINK_AP);
        }

        if (hasDiscoveryType(DISCOVERY_TYPE_COAP)) {
            onlineTypes.add(DISCOVERY_TYPE_COAP);
        }
        if (hasDiscoveryType(DISCOVERY_TYPE_MQTT)) {
            LogUtil.i(TAG, "get call online type:" + DISCOVERY_TYPE_MQTT);
            onlineTypes.add(DISCOVERY_TYPE_MQTT);
        }
        if (hasDiscoveryType(DISCOVERY_TYPE_THIRD_LINK)) {
            onlineTypes.add(DISCOVERY_TYPE_THIRD_LINK);
        }
        if (hasDiscoveryType(DISCOVERY_TYPE_MLINK_BLE)) {
            onlineTypes.add(DISCOVERY_TYPE_MLINK_BLE);
        }
        if (hasDiscoveryType(DISCOVERY_TYPE_MLINK_TCP)) {
            onlineTypes.add(DISCOVERY_TYPE_MLINK_TCP);
        }

        if (hasDiscoveryType(DISCOVERY_TYPE_MATTER)) {
            onlineTypes.add(DISCOVERY_TYPE_MATTER);
        }
        return new JSONArray(onlineTypes).toString();
    }

    public P2pInfo getP2pInfo() {
        return p2pInfo;
    }

    public byte[] getP2pInfoMsg() {
        return p2pInfo.getP2pInfoMsg();
    }

    public String getP2pMac() {
        return p2pInfo.getP2pMac();
    }

    public int getP2pRole() {
        return p2pInfo.getP2pRole();
    }

    public int getPairMode() {
        return pairMode;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getProductId() {
        return productId;
    }

    public int getProxyPort() {
        return connInfo.getProxyPort();
    }

    /**
     * Four bytes holding 1 when the screen is on and 0 otherwise; getIsScreenOn(byte[]) decodes
     * them.
     */
    public byte[] getScreenStatusMsg() {
        byte[] result;

        int screenStatus = isScreenOn ? 1 : 0;
        byte[] screenStatusBytes = ByteBuffer.allocate(INT_MSG_LEN).putInt(screenStatus).array();

        result = new byte[INT_MSG_LEN];
        for (int i = 0; i < INT_MSG_LEN; i++) {
            result[i] = screenStatusBytes[i];
        }

        LogUtil.i(TAG, "getScreenStatus, isScreenOn: " + isScreenOn);
        return result;
    }

    public String getSelfFindingTraceID() {
        LogUtil.e(TAG, "getSelfFindingTraceID as:" + selfFindingTraceID);
        return selfFindingTraceID;
    }

    public long getSeqNum() {
        return seqNum;
    }

    /**
     * Returns null when no key is set. Otherwise it returns a clone, so the stored key is never
     * handed out.
     */
    public SessionKey getSessionKey() {
        if (mRootKey == null) {
            return null;
        }
        return mRootKey.clone();
    }

    public int getSessionPort() {
        return connInfo.getSessionPort();
    }

    public String getSoftbusVersion() {
        return softbusVersion;
    }

    public String getSouthDeviceMac() {
        return this.southDeviceMac;
    }

    public String getSsid() {
        return ssid;
    }

    public String getSubModel() {
        return subModel;
    }

    public String getSuperTerminalVersion() {
        return superTerminalVersion;
    }

    public String getThirdDevId() {
        return thirdDeviceId;
    }

    public int getTransProto() {
        return connInfo.getTransProto();
    }

    public String getVersionType() {
        return versionType;
    }

    public long getWifiVersion() {
        return wifiVersion;
    }

    public boolean hasAnyDiscoveryType() {
        // toLongArray drops trailing zero words, so its length is 0 only when no bit is set.
        return discoveryType.toLongArray().length != 0;
    }

    public boolean hasDiscoveryType(int discoveryTypeIndex) {
        return discoveryType.get(discoveryTypeIndex);
    }

    public boolean isAccountTrusted() {
        synchronized (this.groupLock) {
            // True only when group type 1 is among the trusted types.
            return trustedGroupTypes != null && trustedGroupTypes.contains(1);
        }
    }

    public boolean isDeviceOnline() {
        return networkState == NetworkState.ONLINE;
    }

    public boolean isDistributedSwitchOn() {
        return isDistributedSwitchOn;
    }

    public boolean isGroupTypeTrusted(int groupType) {
        synchronized (this.groupLock) {
            if (trustedGroupTypes == null) {
                LogUtil.i(TAG, "trustedGroupTypes is null");
                return false;
            }
            return trustedGroupTypes.contains(groupType);
        }
    }

    public boolean isLocalDeviceIp() {
        return connInfo.isLocalDeviceIp();
    }

    public boolean isNeedConfig() {
        return this.needConfig;
    }

    public boolean isNonAccountTrusted() {
        synchronized (this.groupLock) {
            // Trusted through some type other than just 1: {1} gives false, {1,256} and {256} give
            // true, and null or empty gives false.
            return trustedGroupTypes != null && !trustedGroupTypes.isEmpty()
                    && !(trustedGroupTypes.contains(1)
                    && trustedGroupTypes.size() == 1);
        }
    }

    public boolean isNonTrusted() {
        synchronized (this.groupLock) {
            return trustedGroupTypes == null || trustedGroupTypes.isEmpty();
        }
    }

    public boolean isScreenUnlock() {
        return isScreenUnlock;
    }

    public boolean isSelfFinding() {
        return isSelfFinding;
    }

    public void orCapabilities(BitSet capabilities) {
        connCap.orCapabilities(capabilities);
    }

    /**
     * Only adds bits; to clear a channel use setDiscoveryType with false.
     */
    public void orDiscoveryTypeBitSet(BitSet or) {
        discoveryType.or(or);
    }

    /**
     * Does nothing when the list is null or empty. Otherwise the list must be mutable, because
     * matching entries are removed in place.
     */
    public void removeGroupsOfType(int groupType) {
        synchronized (this.groupLock) {
            if (groupList == null || groupList.size() == 0) {
                LogUtil.i(TAG, "removeGroupsOfType: return");
                return;
            }

            // Walking from the end means a removal never shifts an element that has not yet been
            // checked.
            for (int i = this.groupList.size() - 1; i >= 0; i--) {
                if (this.groupList.get(i).getGroupType() == groupType) {
                    this.groupList.remove(i);
                }
            }

            LogUtil.i(TAG, "remove groups of type:" + groupType);
        }
    }

    /**
     * Synchronized on this object, so two refreshes of the connection info never run together.
     */
    public synchronized void retrieve(boolean syncConn) {
        connInfo.retrieveAll(syncConn);
    }

    public void setAccountId(long accoundId) {
        this.accountId = accoundId;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setAuthCodeId(String authCodeId) {
        // Null or empty ids are ignored and the previous value is kept; setDeviceMac, setProductId
        // and setSouthDeviceMac follow the same rule.
        if (!TextUtils.isEmpty(authCodeId)) {
            this.authCodeId = authCodeId;
        }
    }

    public void setBatteryInfo(int batteryLevel, boolean isCharging) {
        this.batteryLevel = batteryLevel;
        this.isCharging = isCharging;
    }

    public void setBleVersion(long bleVersion) {
        this.bleVersion = bleVersion;
    }

    public void setBroadcastKey(byte[] broadcastKey) {
        this.broadcastKey = broadcastKey;
    }

    public void setBtMac(String macAddr) {
        connInfo.setBtMac(macAddr);
    }

    public void setCapability(int index, boolean isInclude) {
        connCap.setCapability(index, isInclude);
    }

    public void setCloudDevId(String id) {
        LogUtil.i(TAG, ExceptionFormatter.appendValue(id, new StringBuilder("setCloudDevId:")));
        cloudDeviceId = id;
    }

    /**
     * Replaces the capabilities object with one decoded from the value, whereas setConnCapMsg
     * updates the existing object in place.
     */
    public void setConnCap(long msg) {
        connCap = new ConnectionCapabilities(msg);
    }

    public void setConnCapMsg(byte[] msg) {
        connCap.setMsg(msg);
    }

    public void setConnInfoMsg(byte[] msg) {
        connInfo.setMsg(msg);
    }

    public void setDeviceIp(String ip) {
        connInfo.setDeviceIp(ip);
    }

    public void setDeviceMac(String deviceMac) {
        if (!TextUtils.isEmpty(deviceMac)) {
            this.deviceMac = deviceMac;
        }
    }

    public void setDeviceName(String deviceName) {
        basicInfo.setDeviceName(deviceName);
    }

    public void setDeviceOnline(boolean online) {
        LogUtil.i(TAG, "setDeviceOnline: " + online + ", id:" + CommonUtils
                .toSecureStringDeviceID(this.getDeviceId()));
        networkState = online ? NetworkState.ONLINE : NetworkState.OFFLINE;
    }

    public void setDevicePort(int port) {
        LogUtil.i(TAG, "setDevicePort.");
        connInfo.setDevicePort(port);
    }

    public void setDeviceUdid(String deviceUdid) {
        this.deviceUdid = deviceUdid;
    }

    public void setDiscoveryType(int discoveryTypeIndex, boolean isDiscoveryType) {
        LogUtil.i(TAG, "setDiscoveryType: " + discoveryTypeIndex + ", " + isDiscoveryType
                + ". id:" + CommonUtils.toSecureStringDeviceID(this.getDeviceId()));
        // A discovery type index sets or clears exactly one bit; other channels are unaffected.
        discoveryType.set(discoveryTypeIndex, isDiscoveryType);
    }

    public void setDistributedSwitchOn(boolean isDistributedSwitchOn) {
        this.isDistributedSwitchOn = isDistributedSwitchOn;
    }

    public void setExtObj(Object extObj) {
        this.extObj = extObj;
    }

    public void setFlushing(boolean isWriting) {
        isFlushing.set(isWriting);
    }

    public void setGoMac(String goMac) {
        p2pInfo.setGoMac(goMac);
    }

    /**
     * Stores the caller's list itself, so changes the caller makes later are visible here.
     */
    public void setGroupList(List<GroupInfo> list) {
        synchronized (this.groupLock) {
            this.groupList = list;
            LogUtil.i(TAG, "set group list:" + GroupInfo.toSecureString(list));
        }
    }

    /**
     * Creates the set on first use; adding a type that is already there changes nothing.
     */
    public void setGroupTypeTrusted(int groupType) {
        synchronized (this.groupLock) {
            if (trustedGroupTypes == null) {
                trustedGroupTypes = new HashSet<>();
            }
            trustedGroupTypes.add(groupType);

            LogUtil.i(TAG, "set group type " + groupType + " trusted");
        }
    }

    public void setHeartbeatTimestamp(long heartbeatTimestamp) {
        this.heartbeatTimestamp = heartbeatTimestamp;
    }

    public void setIotDeviceModel(String model) {
        mIotDeviceModel = model;
    }

    public void setIsRandomBleAddr(int isRandomBleAddr) {
        LogUtil.d(TAG, TextBuilders.concatInt("setIsRandomBleAddr:", isRandomBleAddr));
        this.isRandomBleAddr = isRandomBleAddr;
    }

    public void setLastBroadcastSeq(byte seq) {
        synchronized (this) {
            this.lastBroadcastSeq = seq;
        }
    }

    public void setLocalWifiIp(String localWifiIp) {
        connInfo.setLocalWifiIp(localWifiIp);
    }

    public void setManufacturer(String manufacturer) {
        mManufacturer = manufacturer;
    }

    public void setMatterDeviceInfo(MatterInfo deviceInfo) {
        mMatterDeviceInfo = deviceInfo;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setMqttConnectionStat(int stat) {
        mqttConnectionStat.set(stat);
    }

    public void setNeedConfig(boolean isNeedConfig) {
        this.needConfig = isNeedConfig;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public void setNodeScore(int score) {
        this.nodeScore = score;
    }

    public void setNodeWeight(int nodeWeight) {
        this.nodeWeight = nodeWeight;
    }

    public void setOfflineCode(byte[] offline) {
        // Null or wrong-length input is ignored and the previous code is kept. Valid input is
        // stored by reference.
        if (offline == null || offline.length != OFFLINE_CODE_LEN) {
            LogUtil.i(TAG, "setOfflineCode invalid param");
            return;
        }
        this.offlineCode = offline;
    }

    public void setP2pInfo(P2pInfo info) {
        p2pInfo.setP2pInfo(info);
    }

    public void setP2pInfoByMsg(byte[] msg) {
        p2pInfo.setP2pInfoByMsg(msg);
    }

    public void setP2pMac(String p2pMac) {
        p2pInfo.setP2pMac(p2pMac);
    }

    public void setP2pRole(int p2pRole) {
        p2pInfo.setP2pRole(p2pRole);
    }

    public void setPairMode(int pairMode) {
        LogUtil.d(TAG, TextBuilders.concatInt("setPairMode:", pairMode));
        this.pairMode = pairMode;
    }

    public void setPartnerId(String partnerId) {
        LogUtil.i(TAG, TextBuilders.concatString("setPartnerId:", partnerId));
        this.partnerId = partnerId;
    }

    public void setProductId(String production) {
        LogUtil.i(TAG, TextBuilders.concatString("setProductId:", production));
        if (!TextUtils.isEmpty(production)) {
            this.productId = production;
        }
    }

    public void setProxyPort(int proxyPort) {
        connInfo.setProxyPort(proxyPort);
    }

    public void setScreenOn(boolean isScreenOn) {
        this.isScreenOn = isScreenOn;
    }

    public void setScreenUnlock(boolean isScreenUnlock) {
        this.isScreenUnlock = isScreenUnlock;
    }

    public void setSelfFinding(boolean isSelfFinding) {
        LogUtil.i(TAG, "setSelfFinding: " + CommonUtils.getShortDeviceId(this.deviceUdid) + ", "
                + isSelfFinding);
        this.isSelfFinding = isSelfFinding;
    }

    public void setSelfFindingTraceID(String traceID) {
        if (traceID != null) {
            LogUtil.e(TAG, "setSelfFindingTraceID as:" + traceID);
        } else {
            LogUtil.e(TAG, "traceID is null: setSelfFindingTraceID");
        }
        selfFindingTraceID = traceID;
    }

    public void setSeqNum(long seqNum) {
        this.seqNum = seqNum;
    }

    /**
     * Null clears the key; otherwise a clone is stored, so the caller keeps its own instance.
     */
    public void setSessionKey(SessionKey rootKey) {
        if (rootKey != null) {
            mRootKey = rootKey.clone();
        } else {
            mRootKey = null;
        }
    }

    public void setSessionPort(int sessionPort) {
        connInfo.setSessionPort(sessionPort);
    }

    public void setSoftbusVersion(String ver) {
        softbusVersion = ver;
    }

    public void setSouthDeviceMac(String southDeviceMac) {
        if (!TextUtils.isEmpty(southDeviceMac)) {
            this.southDeviceMac = southDeviceMac;
        }
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setSubModel(String subModel) {
        this.subModel = subModel;
    }

    public void setSuperTerminalVersion(String version) {
        superTerminalVersion = version;
    }

    public void setThirdDevId(String thirdDevId) {
        LogUtil.i(TAG, ExceptionFormatter.appendValue(thirdDevId, new StringBuilder("setThirdDevId:")));
        thirdDeviceId = thirdDevId;
    }

    public void setTransProto(int transProto) {
        connInfo.setTransProto(transProto);
    }

    public void setWifiVersion(long wifiVersion) {
        this.wifiVersion = wifiVersion;
    }

    /**
     * The ids and the BR MAC pass through CommonUtils' secure-string helpers; the discovery set
     * prints in BitSet form, such as "{2, 7}".
     */
    public String toSecureString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[udid=");
        builder.append(CommonUtils.toSecureStringDeviceID(deviceUdid));
        builder.append(", type=");
        builder.append(deviceType);
        builder.append(", uuid=");
        builder.append(CommonUtils.toSecureStringDeviceID(getDeviceId()));
        builder.append(", brmac=");
        builder.append(CommonUtils.toSecureStringMAC(getBrMac()));
        builder.append(", accountId=");
        builder.append(accountId);
        builder.append(", group=");
        synchronized (this.groupLock) {
            builder.append(trustedGroupTypes);
        }
        builder.append(", online=");
        builder.append(discoveryType);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public String toString() {
        // These address lookups run before the JSON is built, and their results are not put into
        // the output.
        Address wifiAddr = getAddressInfo(2);
        Address p2pAddr = getAddressInfo(3);
        Address bleAddr = getAddressInfo(0);
        Address brAddr = getAddressInfo(1);
        Address ethAddr = getAddressInfo(6);

        JSONObject json = new JSONObject();
        try {
            // getNodeId and getDeviceUdid report failure events when their values are null, so
            // printing a device can emit those events.
            json.put("dev_nodeid", CommonUtils.toSecureStringDeviceID(this.getNodeId()));
            json.put("dev_name", getDeviceName());
            json.put("dev_type", getDeviceType());
            json.put("dev_version_type", getVersionType());
            json.put("dev_udid", CommonUtils.toSecureStringDeviceID(this.getDeviceUdid()));
            json.put("dev_networkid", this.getNetworkId());
            json.put("dev_online", isDeviceOnline());
            json.put("dev_accountid", accountId);
            json.put("dev_node_weight", this.getNodeWeight());
            json.put("dev_heartbeat", this.getHeartbeatTimestamp());

            json.put("dev_ipv4", DeviceInfoUtils.toFrontIpStrForPrint(this.getDeviceIp()));
            json.put("dev_port", this.getDevicePort());
            json.put("dev_proxy_port", this.getProxyPort());
            json.put("cap_wifi", this.getCapability(2));
            json.put("cap_wifi_24g",
                    this.getCapability(4));
            json.put("cap_wifi_5g",
                    this.getCapability(5));
            json.put("cap_wifi_p2p",
                    this.getCapability(3));
            json.put("cap_ble", this.getCapability(0));
            json.put("cap_br", this.getCapability(1));
            json.put("cap_eth", this.getCapability(6));
            json.put("cap_wifi_version", getWifiVersion());
            json.put("cap_ble_version", getBleVersion());

            json.put("discover_br", this.hasDiscoveryType(DISCOVERY_TYPE_BR));
            json.put("discover_ble", this.hasDiscoveryType(DISCOVERY_TYPE_BLE));
            json.put("discover_wifi", this.hasDiscoveryType(DISCOVERY_TYPE_WIFI));

            // Both group fields are read under groupLock, so the set and the list are seen
            // together.
            synchronized (this.groupLock) {
                json.put("trust_group_types",
                        trustedGroupTypes != null ? trustedGroupTypes.toString() : JSONObject.NULL);
                json.put("trust_groups", groupList != null && groupList.size() > 0
                        ? GroupInfo.toSecureString(groupList) : JSONObject.NULL);
            }

            json.put("status_battery", this.getBatteryLevel());
            json.put("status_charging", this.getIsCharging());
            json.put("status_screen_on", this.getIsScreenOn());

            json.put("distributed_switch_on", this.isDistributedSwitchOn());
            json.put("softbusver", this.getSoftbusVersion());
            json.put("super_terminal_version", this.getSuperTerminalVersion());
            json.put("p2p_role", this.p2pInfo.getP2pRole());
            json.put("account_id_hash",
                    CommonUtils.bytesToHexString(
                            CommonUtils.getShortCurUserIDHashBytes(this.getAccountId())));
            json.put("is_need_config", this.isNeedConfig());
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.appendException(e, new StringBuilder("JSONException ")));
            // Any JSONException makes the whole method return "" instead of partial JSON.
            return "";
        }
        return json.toString();
    }

    public void unsetGroupTypeTrusted(int groupType) {
        synchronized (this.groupLock) {
            // Does nothing when there is no trust set; removing a type that is absent is harmless.
            if (trustedGroupTypes == null || trustedGroupTypes.size() == 0) {
                LogUtil.i(TAG, "unsetTrustedGroupType: return");
                return;
            }

            this.trustedGroupTypes.remove(groupType);
            LogUtil.i(TAG, "unset trusted group type " + groupType);
        }
    }

    public void updateConnCap(Context context) {
        connCap.retrieve(context);
    }

    /**
     * Null or empty input keeps the current connection info.
     */
    public void updateConnectInfo(String encodedConnectInfo) {
        if (!TextUtils.isEmpty(encodedConnectInfo)) {
            connInfo.update(encodedConnectInfo);
        }
    }

    @Override
    public DeviceInfo clone() {
        DeviceInfo clone = null;
        try {
            clone = (DeviceInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            LogUtil.i(TAG, "Clone not support");
        }
        return clone;
    }

    /**
     * Returns 100 for a message that is not 8 bytes long. A decoded level above 100, such as 0x78
     * (120), is capped at 100; negative values pass through unchanged.
     */
    public int getBatteryLevel(byte[] array) {
        if (array.length != BATTERY_MSG_LEN) {
            LogUtil.e(TAG, "getBatteryLevel, err message, len: " + array.length);
            // Just return 100
            return DEFAULT_BATTERY_LEVEL;
        }

        int batteryLevel = ByteBuffer.wrap(array).getInt();
        // Never exceed 100
        return batteryLevel > DEFAULT_BATTERY_LEVEL ? DEFAULT_BATTERY_LEVEL : batteryLevel;
    }

    public BitSet getCapability() {
        return connCap.getCapability();
    }

    public String getDeviceName(byte[] array) {
        return new String(array, StandardCharsets.UTF_8);
    }

    public boolean getIsCharging(byte[] array) {
        if (array.length != BATTERY_MSG_LEN) {
            LogUtil.e(TAG, "getChargingStatus, err message, len: " + array.length);
            // Just return false
            return false;
        }

        // Reads the second int at byte offset 4; any nonzero value counts as charging.
        int ic =
                ByteBuffer.wrap(array, INT_MSG_LEN, INT_MSG_LEN).getInt();
        return ic != 0;
    }

    public boolean getIsScreenOn(byte[] array) {
        // Not 4 bytes long means the screen is treated as off; any nonzero int means it is on.
        if (array.length != INT_MSG_LEN) {
            LogUtil.e(TAG, "setScreenStatus, err message, len: " + array.length);
            // Just return false
            return false;
        }

        int screenOn = ByteBuffer.wrap(array).getInt();
        return screenOn != 0;
    }

    /**
     * isDeviceOnline is true only for ONLINE. A new device starts OFFLINE, and the local one
     * starts ONLINE.
     */
    public enum NetworkState {
        /**
         * online
         */
        ONLINE,
        /**
         * offline
         */
        OFFLINE
    }
}
