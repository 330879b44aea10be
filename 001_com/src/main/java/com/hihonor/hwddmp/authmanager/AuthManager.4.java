package com.hihonor.hwddmp.authmanager;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.hihonor.hwddmp.authmanager.authconnection.CommonAuthConnection;
import com.hihonor.hwddmp.authmanager.bluetooth.SessionKey;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.deviceinfo.Address;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.P2pInfo;
import com.hihonor.hwddmp.devicemonitor.MLinkMqttMonitor;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.ConnectType;
import com.hihonor.hwddmp.discover.MLinkCoapDeviceKeepalive;
import com.hihonor.hwddmp.servicebus.BigDataErrorInfo;
import com.hihonor.hwddmp.servicebus.proxychannel.DeviceAddress;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import unnamed.CommonHelpers;
import unnamed.TextAppender;
import unnamed.TextBuilders;

/**
 * Keeps one authentication connection per peer key and side (server or client) in
 * mCommonAuthConnMap, and opens transport connections from publish info. Map reads take readLock
 * and inserts take writeLock; cloudDeviceExtInfoMap is guarded by cloudDeviceLock instead.
 */
public class AuthManager implements Handler.Callback {
    @SuppressLint("StaticFieldLeak")
    private static volatile AuthManager mInstance;

    /**
     * Both locks come from the same keyLock, so lookups can run in parallel while an insert
     * excludes them all.
     */
    private final Lock readLock = keyLock.readLock();
    private final Lock writeLock = keyLock.writeLock();
    private Handler handerSelfFindingTimer;
    private ConnectionManager mConnectionManager;

    private IDeviceVerifyListener mDeviceVerifyListener;
    private DeviceInfo mLocalDeviceInfo;
    private DoubleHashMap mCommonAuthConnMap = new DoubleHashMap();
    private HashMap<String, Queue<VerifyTask>> mVerifyWaitQueue = new HashMap<>();
    private HashMap<String, MLinkMqttMonitor.CloudDevChangedInfo> cloudDeviceExtInfoMap = new HashMap<>();
    private final Object cloudDeviceLock = new Object();

    /**
     * The publish type picks the transport: 2 for BLE, 3 for BR, 4 for P2P, 6 for AP, 7 for CoAP
     * and 8 for MQTT. Each type maps to a high-byte connection type that
     * createAuthConnByTransChannel maps back, so the two switches must stay in step. Type 1
     * returns true without opening anything; unknown types return false.
     */
    private boolean createConnection(PublishInfo pubInfo) {
        if (pubInfo == null) {
            LogUtil.e("AuthManager", "createConnection:info is null!");
            return false;
        }

        ConnectionInfo connectionInfo = new ConnectionInfo();
        switch (pubInfo.getType()) {
            case 1:
                return true;

            case 2:
                // The timer message goes out whenever the id hash is present, even if the MAC
                // check below then returns false and no connection is opened.
                if ((handerSelfFindingTimer != null) && (pubInfo.getDeviceIdHash() != null)) {
                    LogUtil.d("AuthManager", "handerSelfFindingTimer: ble verify start");

                    Message message = Message.obtain();
                    message.what = 1;
                    message.obj = pubInfo.getDeviceIdHash();
                    message.arg1 = 2;
                    handerSelfFindingTimer.sendMessage(message);
                } else {
                    LogUtil.e("AuthManager", "handerSelfFindingTimer is null");
                }

                String mac = pubInfo.getBleMac();
                String id = pubInfo.getDeviceIdHash();

                if ((mac == null) || (id == null)) {
                    LogUtil.e("AuthManager", "ble mac or id hash is null");
                    return false;
                }
                LogUtil.i("AuthManager", new String[] {CommonHelpers.appendSecureMac(mac, new StringBuilder("create ble connection:mac is "))
                });

                connectionInfo.setPeerMac(mac);
                connectionInfo.setPeerDeviceID(id);
                // 67108864 is 0x04000000, the BLE value in the high byte. Only types 6, 7 and 8
                // also set the auth connection type.
                connectionInfo.setType(67108864);
                break;

            case 3:
                String mac2 = pubInfo.getBrMac();
                LogUtil.i("AuthManager", new String[] {CommonHelpers.appendSecureMac(mac2, new StringBuilder("create br connection:mac is "))
                });

                connectionInfo.setPeerMac(mac2);
                connectionInfo.setType(16777216);
                break;

            case 4:
                LogUtil.i("AuthManager", new String[] {"create p2p connection,ip is " + DeviceInfoUtils.
                        toBehindHalfStrForPrint(pubInfo.getIp())
                });
                connectionInfo.setType(50331648);
                connectionInfo.setPeerIp(pubInfo.getIp());
                connectionInfo.setPeerPort(pubInfo.getPort());
                break;

            case 8:
                LogUtil.i("AuthManager", new String[] {"create mqtt connection, devId is "
                        + CommonUtils.toSecureStringDeviceID(pubInfo.getCloudDevId())
                });
                connectionInfo.setType(134217728);
                connectionInfo.setAuthConnType(134217728);
                connectionInfo.setPeerCloudDevId(pubInfo.getCloudDevId());
                break;

            case 6:
                LogUtil.i("AuthManager", new String[] {"create magic link ap connection, ssid is "
                        + CommonUtils.toSecureStringDeviceID(pubInfo.getSsid())
                });
                connectionInfo.setPeerSsid(pubInfo.getSsid());
                connectionInfo.setAuthConnType(100663296);
                connectionInfo.setType(100663296);
                break;

            case 7:
                LogUtil.i("AuthManager", new String[] {"create coap connection, ip is " + DeviceInfoUtils.
                        toBehindHalfStrForPrint(pubInfo.getIp())
                });
                connectionInfo.setType(117440512);
                connectionInfo.setAuthConnType(117440512);
                connectionInfo.setPeerIp(pubInfo.getIp());
                connectionInfo.setPeerPort(pubInfo.getPort());
                break;

            default:
                LogUtil.e("AuthManager", "createConnection:unknown type");
                return false;
        }

        connectionInfo.setClientListener(mClientListener);
        mConnectionManager.openConnection(connectionInfo);
        return true;
    }

    /**
     * Only a filter of 134217728 (0x08000000) looks anything up. Any other filter leaves the list
     * empty, so the result is -1. The result is 4 if either the client or the server entry for the
     * device id is in state 4.
     */
    private int getAuthState(DeviceAddress addr, int connTypeFilter) {
        if (addr == null) {
            LogUtil.e("AuthManager", "getAuthState:input param is null");
            return -1;
        }

        ArrayList<CommonAuthConnection> connections = new ArrayList<CommonAuthConnection>();
        readLock.lock();
        try {
            LogUtil.i("AuthManager", new String[] {"getAuthState, DeviceId:" + CommonUtils.toSecureStringDeviceID(addr.getDeviceId())
            });
            if (connTypeFilter == 134217728) {
                connections.add(mCommonAuthConnMap.get(addr.getDeviceId(), false));
                connections.add(mCommonAuthConnMap.get(addr.getDeviceId(), true));
            }
        } finally {
            readLock.unlock();
        }

        int authenticatedStatus = -1;

        // The map may hold no entry for a side, so null entries are skipped rather than counted as
        // unauthenticated.
        for (CommonAuthConnection connection : connections) {
            if (connection == null) {
                continue;
            }

            if (connection.getConnectionState() == 4) {
                authenticatedStatus = 4;
                break;
            }
        }

        return authenticatedStatus;
    }

    /**
     * Returns null for high bytes with no discovery address here, such as AP (0x06000000) and MQTT
     * (0x08000000).
     */
    private com.hihonor.hwddmp.discover.DeviceInfo getDiscoveryDevInfoByConnInfo(ConnectionInfo connInfo) {
        com.hihonor.hwddmp.discover.DeviceInfo.Builder builder = new com.hihonor.hwddmp.discover.DeviceInfo.Builder();

        // the high byte of the connection type selects the transport
        int connType = connInfo.getType() & 0xFF000000;

        // The low bytes are ignored: a type of 0x04000005 masks to 0x04000000 (67108864) and is
        // treated as BLE.
        switch (connType) {
            case 67108864:
                ConnectAddr bleConnAddr = new ConnectAddr(ConnectType.BLE, connInfo.getPeerMac());
                builder.setDeviceIdHash(connInfo.getPeerDeviceID());
                builder.addConnectAddr(bleConnAddr);
                break;
            case 16777216:
                ConnectAddr brConnAddr = new ConnectAddr(ConnectType.BR, connInfo.getPeerMac());
                builder.addConnectAddr(brConnAddr);
                break;
            case 50331648:
                ConnectAddr p2pConnAddr = new ConnectAddr(ConnectType.P2P, connInfo.getPeerIp());
                p2pConnAddr.setPort(connInfo.getPeerPort());
                builder.addConnectAddr(p2pConnAddr);
                break;
            case 117440512:
                ConnectAddr coapConnAddr = new ConnectAddr(ConnectType.MAGICLINK_COAP, connInfo.getPeerIp());
                coapConnAddr.setAddress(connInfo.getPeerIp());
                builder.addConnectAddr(coapConnAddr);
                break;
            default:
                LogUtil.w("AuthManager", "unknown connection info type " + connInfo.getType());
                return null;
        }
        return builder.build();
    }

    /**
     * Returns "" when the map is empty, the id is absent or the stored info is null. Otherwise it
     * returns the PIN derived from that device's auth code.
     */
    private String getAuthCodeByCloudDevId(String cloudDevID) {
        String authCode = "";
        synchronized (cloudDeviceLock) {
            if (cloudDeviceExtInfoMap.isEmpty()) {
                LogUtil.e("AuthManager", "get auth code map empty");
                return authCode;
            }

            if (!cloudDeviceExtInfoMap.containsKey(cloudDevID)) {
                LogUtil.e("AuthManager", "get auth code map not contains:" + CommonUtils.toSecureStringDeviceID(cloudDevID));
                return authCode;
            }

            MLinkMqttMonitor.CloudDevChangedInfo devInfo = cloudDeviceExtInfoMap.get(cloudDevID);
            if (devInfo == null) {
                LogUtil.e("AuthManager", "get auth code devInfo null");
                return authCode;
            }

            authCode = getPinByAuthCode(devInfo.getAuthcode());
        }

        return authCode;
    }

    /**
     * Looks up seven keys (device id and MAC on both sides, SSID on the client side, IP on both
     * sides). It picks the state-4 connection with the largest last verify time. The comparison is
     * strict, so on a tie the earlier key in this list wins. Starting from -1 lets a verify time
     * of 0 still qualify.
     */
    private IAuthConnection getLatestIAuthConnection(DeviceAddress addr) {
        if (addr == null) {
            LogUtil.e("AuthManager", "getLatestIAuthConnection:input param is null");
            return null;
        }

        CommonAuthConnection latestConnection = null;
        long latestVerifyTime = -1;

        ArrayList<CommonAuthConnection> connections = new ArrayList<CommonAuthConnection>();
        readLock.lock();
        try {
            LogUtil.i("AuthManager", new String[] {"getLatestIAuthConnection, DeviceId:"
                    + CommonUtils.toSecureStringDeviceID(addr.getDeviceId()) + ", Mac:"
                    + CommonUtils.toSecureStringMAC(addr.getPeerMac()) + ", Ssid:"
                    + CommonUtils.toSecureStringDeviceID(addr.getPeerSsid()) + ", Ip:"
                    + DeviceInfoUtils.toBehindHalfStrForPrint(addr.getPeerIp())
            });
            connections.add(mCommonAuthConnMap.get(addr.getDeviceId(), false));
            connections.add(mCommonAuthConnMap.get(addr.getDeviceId(), true));
            connections.add(mCommonAuthConnMap.get(addr.getPeerMac(), false));
            connections.add(mCommonAuthConnMap.get(addr.getPeerMac(), true));
            connections.add(mCommonAuthConnMap.get(addr.getPeerSsid(), false));
            connections.add(mCommonAuthConnMap.get(addr.getPeerIp(), true));
            connections.add(mCommonAuthConnMap.get(addr.getPeerIp(), false));
            BigDataErrorInfo info = BigDataErrorInfo.getInstance();
            // The auth-pass statistics are reset on every call and refilled below with every
            // non-null entry, whatever its state. They therefore describe only the most recent
            // lookup.
            info.getAuthPassInfo().clear();
            for (CommonAuthConnection connection : connections) {
                if ((connection != null) && (connection.getLastVerifyTime() > latestVerifyTime) &&
                        (connection.getConnectionState() == 4)) {
                    LogUtil.i("AuthManager", new String[] {"last verify time is " + connection.getLastVerifyTime()
                    });
                    latestConnection = connection;
                    latestVerifyTime = connection.getLastVerifyTime();
                }

                if (connection != null) {
                    if (connection.getConnection() != null) {
                        info.addAuthPassConnectInfo(connection.getConnection(), connection.getPeerDeviceInfo(), connection.
                                getConnectionState(), connection.getLastVerifyTime());
                    }
                    if (connection.getPeerDeviceInfo() != null)
                        info.addAuthPassDeviceInfo(connection.getPeerDeviceInfo(), connection.getConnectionState(), connection.
                                getLastVerifyTime());
                }
            }
        } finally {
            readLock.unlock();
        }

        return latestConnection;
    }

    /**
     * Returns null when no map key can be derived from the publish info.
     */
    private CommonAuthConnection getAuthConnByPublishInfo(PublishInfo pubInfo, boolean isServerSide) {
        String key = getMapKeyByPublishInfo(pubInfo);

        if (TextUtils.isEmpty(key)) {
            LogUtil.e("AuthManager", "getAuthConnByPublishInfo:get map key fail");
            return null;
        }

        LogUtil.i("AuthManager", new String[] {"getAuthConnByPublishInfo:map key is "
                + DeviceInfoUtils.toBehindHalfStrForPrint(key) + ", is server side:" + isServerSide
        });

        readLock.lock();
        try {
            return mCommonAuthConnMap.get(key, isServerSide);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Creates a new entry in state 1 for this key and side. The discovery type is the reverse of
     * the mapping in createConnection; both 0x04000000 and 0x10000000 become type 2. An
     * unsupported high byte, or an empty key, returns null and stores nothing.
     */
    private CommonAuthConnection createAuthConnByTransChannel(IConnection connection, boolean isServerSide) {
        String key = getMapKeyByConnection(connection, isServerSide);
        int type;
        if (TextUtils.isEmpty(key)) {
            LogUtil.e("AuthManager", "createAuthConnByTransChannel: get key fail");
            return null;
        }

        int connectionType = connection.getType();
        switch (connectionType & 0xFF000000) {
            case 67108864:
            case 268435456:
                type = 2;
                break;
            case 33554432:
                type = 1;
                break;
            case 16777216:
                type = 3;
                break;
            case 50331648:
                type = 4;
                break;
            case 100663296:
                type = 6;
                break;
            case 117440512:
                type = 7;
                break;
            case 134217728:
                type = 8;
                break;
            default:
                LogUtil.e("AuthManager", "no support type");
                return null;
        }

        LogUtil.i("AuthManager", new String[] {"create auth connection:map key is "
                + DeviceInfoUtils.toBehindHalfStrForPrint(key) + ", isServerSide:" + isServerSide + ", type is "
                + type
        });

        CommonAuthConnection authConnection = new CommonAuthConnection(mLocalDeviceInfo, mConnectionAuthCallback);

        authConnection.setDiscoveryType(type);
        authConnection.setConnectionState(1);
        authConnection.setIsServerSide(isServerSide);

        // The object is fully configured before it is put in the map, so readers under readLock
        // never see a half-set connection.
        writeLock.lock();
        try {
            mCommonAuthConnMap.put(key, isServerSide, authConnection);
        } finally {
            writeLock.unlock();
        }

        return authConnection;
    }

    private CommonAuthConnection getAuthConnByTransChannel(IConnection connection, boolean isServerSide) {
        String key = getMapKeyByConnection(connection, isServerSide);

        if (TextUtils.isEmpty(key)) {
            LogUtil.e("AuthManager", "getAuthConnByTransChannel: get key fail");
            return null;
        }

        LogUtil.i("AuthManager", new String[] {"getAuthConnByTransChannel:map key is "
                + DeviceInfoUtils.toBehindHalfStrForPrint(key) + ", server side is " + isServerSide
        });

        readLock.lock();
        try {
            return mCommonAuthConnMap.get(key, isServerSide);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * The device info must be read before removal because it supplies the SSID and IP keys. Only
     * client-side entries are removed, under the SSID, the IP and the cloud device id. Pending
     * verify tasks are dropped only under the IP key.
     */
    private void deleteCommonAuthConnByCloudDevId(String cloudDevId) {
        if (mDeviceVerifyListener == null) {
            LogUtil.e("AuthManager", "cloudDeviceDelete mDeviceVerifyListener null");
            return;
        }

        DeviceInfo info = mDeviceVerifyListener.getDeviceInfo(cloudDevId).orElse(null);

        if (info == null) {
            LogUtil.e("AuthManager", TextAppender.appendTo(cloudDevId, new StringBuilder("cloudDeviceDelete but device null, cloudDevId:")));
            return;
        }

        String ssidKey = info.getSsid();
        String ipKey = info.getDeviceIp();
        if (!TextUtils.isEmpty(ssidKey)) {
            mCommonAuthConnMap.remove(ssidKey, false);
        }

        if (!TextUtils.isEmpty(ipKey)) {
            mCommonAuthConnMap.remove(ipKey, false);
            mVerifyWaitQueue.remove(ipKey);
        }

        LogUtil.i("AuthManager", new String[] {TextAppender.appendTo(cloudDevId, new StringBuilder("cloudDeviceDelete cloudDevId:"))
        });

        mCommonAuthConnMap.remove(cloudDevId, false);
    }

    /**
     * Stores a client-side connection already in state 4, built from the session key held in the
     * device info, so no verify exchange runs for it. Without a key, info or session key nothing
     * is stored.
     */
    private void createCommonAuthConn(String key, DeviceInfo info, int connectionType) {
        LogUtil.i("AuthManager", new String[] {TextBuilders.concat("enter createCommonAuthConn, discoveryType:", connectionType)
        });
        if ((info == null) || (TextUtils.isEmpty(key))) {
            LogUtil.e("AuthManager", "createCommonAuthConn param null");
            return;
        }
        SessionKey sessionKey = info.getSessionKey();
        if (sessionKey == null) {
            LogUtil.e("AuthManager", "createCommonAuthConn sessionKey null");
            return;
        }

        CommonAuthConnection authConnection = new CommonAuthConnection(mLocalDeviceInfo, mConnectionAuthCallback);

        authConnection.setDiscoveryType(connectionType);
        authConnection.setConnectionState(4);
        authConnection.setIsServerSide(false);
        authConnection.setSessionKey(sessionKey);
        authConnection.setPeerDeviceInfo(info);

        writeLock.lock();
        try {
            mCommonAuthConnMap.put(key, false, authConnection);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Double-checked locking. mInstance is volatile so another thread cannot see a reference to a
     * partly constructed instance.
     */
    public static AuthManager getInstance() {
        if (mInstance == null) {
            synchronized (AuthManager.class) {
                if (mInstance == null) {
                    mInstance = new AuthManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns null for a null MAC; otherwise the lookup and the sync flag are left to the map.
     */
    private IAuthConnection getAuthConnByP2pMac(String mac, boolean isSync) {
        if (mac == null) {
            LogUtil.e("AuthManager", "getAuthConnByP2pMac:input is null");
            return null;
        }

        LogUtil.i("AuthManager", new String[] {CommonHelpers.appendSecureMac(mac, new StringBuilder("getAuthConnByP2pMac: "))
        });

        return mCommonAuthConnMap.findByP2pMac(mac, isSync);
    }

    /**
     * Only auth connection type 7 (CoAP) gets a keepalive; every other type does nothing.
     */
    private void createMLinkCoapKeepalive(int authConnType, String ip, int port) {
        switch (authConnType) {
            case 7:
                MLinkCoapDeviceKeepalive instance = MLinkCoapDeviceKeepalive.getInstance();
                if (instance == null) {
                    break;
                }
                instance.createMLinkDeviceKeepalive(ip, port);
                LogUtil.e("AuthManager", "create MLnk device keepalive");
                break;
        }

    }

    /**
     * Callbacks through which AuthManager reports verification results and reads local and peer
     * device state.
     */
    public static interface IDeviceVerifyListener {
        public void onDeviceVerified(DeviceInfo param1DeviceInfo, int param1Int);

        public boolean onDisconnected(int param1Int, String param1String, long param1Long);

        public void onDeviceVerifiedFail(String param1String);

        public void executeCmd(int param1Int);

        public DeviceInfo getLocalDeviceInfo();

        public Address getLocalAddressInfo(int param1Int);

        public boolean getLocalCapability(int param1Int);

        public List<String> getOnlineDevices();

        public Optional<DeviceInfo> getDeviceInfo(String param1String);

        public Address getDeviceAddressInfo(String param1String, int param1Int);

        public P2pInfo getDeviceP2pInfo(String param1String);

        public void setLocalP2pInfo(P2pInfo param1P2pInfo);

        public P2pInfo getLocalP2pInfo();

        public void syncP2pInfo();

        public void notifyDeviceRefreshFinished();

        public boolean getDeviceCapability(String param1String, int param1Int);

        public void updateDeviceInfo(DeviceInfo param1DeviceInfo);
    }

    /**
     * Static entry point to the private checkDeviceInfo check for a given instance.
     */
    public static boolean testDeviceInfo(AuthManager manager, DeviceInfo deviceInfo) {
        return manager.checkDeviceInfo(deviceInfo);
    }

    /**
     * Matches when the given udid is a suffix of the stored udid and the auth code ids are equal.
     * For example, "89ABCDEF" matches a stored "0123456789ABCDEF". Stored udids shorter than the
     * given one are skipped. The first match in HashMap order is returned, so two suffix matches
     * with the same auth code id give no defined winner.
     */
    private MLinkMqttMonitor.CloudDevChangedInfo getCloudInfoByUdidAndAuthCodeId(String udid, String authCodeId) {
        if ((TextUtils.isEmpty(udid)) || (TextUtils.isEmpty(authCodeId))) {
            LogUtil.e("AuthManager", "get cloud dev info foundUdid or foundAuthCodeId null");
            return null;
        }

        synchronized (cloudDeviceLock) {
            if (cloudDeviceExtInfoMap.isEmpty()) {
                LogUtil.e("AuthManager", "get cloud dev info map empty");
                return null;
            }

            // Only the last 8 characters at most are passed to the log masking.
            int foundUdidLen = udid.length();
            LogUtil.i("AuthManager", new String[] {"get cloud dev info foundUdid:"
                    + CommonUtils.toSecureStringDeviceID(foundUdidLen <= 8 ? udid : udid.substring(foundUdidLen - 8))
            });

            for (MLinkMqttMonitor.CloudDevChangedInfo cloudInfo : cloudDeviceExtInfoMap.values()) {
                if (cloudInfo == null) {
                    continue;
                }

                String currentUdid = cloudInfo.getUdid();
                if (TextUtils.isEmpty(currentUdid)) {
                    LogUtil.w("AuthManager", "get cloud dev info " + CommonUtils.toSecureStringDeviceID(cloudInfo.getCloudDeviceId())
                            + " not found udid");
                    continue;
                }
                int currUdidLen = currentUdid.length();
                if (currUdidLen < foundUdidLen) {
                    LogUtil.w("AuthManager", "current udid less than found udid");
                    continue;
                }

                if (currentUdid.substring(currUdidLen - foundUdidLen).equals(udid)) {
                    String currentAuthCodeId = cloudInfo.getAuthcodeId();
                    if (TextUtils.isEmpty(currentAuthCodeId) || !currentAuthCodeId.equals(authCodeId)) {
                        LogUtil.w("AuthManager", "get cloud dev info by same udid but authCodeId different");
                    } else {
                        LogUtil.i("AuthManager", new String[] {"get cloud dev info by udid and authCodeId"
                        });
                        return cloudInfo;
                    }
                }
            }
            LogUtil.e("AuthManager", "get cloud dev info by udid null");
        }

        return null;
    }

    /**
     * Unlike getCloudInfoByUdidAndAuthCodeId, this needs an exact udid match and ignores the auth
     * code id. It returns "" when nothing matches.
     */
    private String getAuthCodeByUdid(String foundUdid) {
        if (TextUtils.isEmpty(foundUdid)) {
            LogUtil.e("AuthManager", "get auth code by udid, udid null");
            return "";
        }

        String authCode = "";
        synchronized (cloudDeviceLock) {
            if (cloudDeviceExtInfoMap.isEmpty()) {
                LogUtil.e("AuthManager", "get auth code by udid, map empty");
                return authCode;
            }

            for (MLinkMqttMonitor.CloudDevChangedInfo cloudInfo : cloudDeviceExtInfoMap.values()) {
                if ((cloudInfo != null) && (foundUdid.equals(cloudInfo.getUdid()))) {
                    authCode = getPinByAuthCode(cloudInfo.getAuthcode());
                    return authCode;
                }
            }

            LogUtil.e("AuthManager", "get auth code by udid not found");
        }

        return authCode;
    }

    /**
     * Returns log text only, naming which transport timed out; a null publish info gets its own
     * message.
     */
    private String getConnectionType(PublishInfo publishInfo) {
        String type;
        if (publishInfo == null) {
            type = "Subscription information is empty";
            return type;
        }
        switch (publishInfo.getType()) {
            case 8:
                type = "verify time out is mqtt";
                break;

            case 6:
                type = "verify time out is ap";
                break;

            case 7:
                type = "verify time out is coap";
                break;

            default:
                type = "other type time out";
        }
        return type;
    }

    /**
     * mDeviceVerifyListener must be set before this and getDeviceInfoByUdidHash are called, as
     * neither checks it for null.
     */
    private Optional<DeviceInfo> getDeviceInfoByUdid(String udid) {
        for (String onlineUdid : mDeviceVerifyListener.getOnlineDevices()) {
            if (onlineUdid.equals(udid)) {
                return mDeviceVerifyListener.getDeviceInfo(onlineUdid);
            }
        }
        return Optional.empty();
    }

    /**
     * Compares through CommonUtils.isSameDevice rather than equals, so a hashed udid can match an
     * online udid.
     */
    private Optional<DeviceInfo> getDeviceInfoByUdidHash(String udidHash) {
        for (String onlineUdid : mDeviceVerifyListener.getOnlineDevices()) {
            if (CommonUtils.isSameDevice(onlineUdid, udidHash)) {
                return mDeviceVerifyListener.getDeviceInfo(onlineUdid);
            }
        }
        return Optional.empty();
    }

    /**
     * Encodes only the last 6 characters: "12345678" becomes "345678" before encoding. Codes
     * shorter than 6 characters, or empty, give "".
     */
    private String encodeAuthCode(String authCode) {
        if (TextUtils.isEmpty(authCode)) {
            LogUtil.e("AuthManager", "encodeAuthCode null");
            return "";
        }

        int lenAuthCode = authCode.length();
        if (lenAuthCode < 6) {
            LogUtil.e("AuthManager", "encodeAuthCode invalid");
            return "";
        }
        String substringAuthCode = authCode.substring(lenAuthCode - 6);

        // Flag 2 is Base64.NO_WRAP, so the result has no line breaks. getBytes() uses the platform
        // default charset.
        return Base64.encodeToString(substringAuthCode.getBytes(), 2);
    }
}
