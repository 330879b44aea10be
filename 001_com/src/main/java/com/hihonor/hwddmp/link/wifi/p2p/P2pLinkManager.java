package com.hihonor.hwddmp.link.wifi.p2p;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.PowerManager;
import android.text.TextUtils;
import com.hihonor.android.net.wifi.p2p.WifiP2pManagerCommonEx;
import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.util.StateMachine;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.connection.util.Waiter;
import com.hihonor.hwddmp.connection.wifi.p2p.P2pManager;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.utils.CommonUtils;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * P2P link manager: holds the connection state, parses broadcast packets,
 * assigns addresses and starts group connections.
 */
public class P2pLinkManager {
    /**
     * Listener that sends broadcast connection messages
     *
     */
    public interface IP2pLinkBroadcastListener {
        int sendBroadcastConnMsg(byte[] data);
    }

    /**
     * Class for connect response information
     *
     */
    private static class ConnectResponse {
        private int contentType;
        private GCInfo gcInfo;
        private GOInfo goInfo;
        private String respIp;
        private int result;

        /**
         * Only the content type and responder IP are set here. GC info, GO info and the result
         * stay null or 0 until their setters are called.
         */
        ConnectResponse(int contentType, String respIp) {
            this.contentType = contentType;
            this.respIp = respIp;
        }

        int getContentType() {
            return contentType;
        }

        GCInfo getGcInfo() {
            return gcInfo;
        }

        GOInfo getGoInfo() {
            return goInfo;
        }

        String getRespIp() {
            return respIp;
        }

        public int getResult() {
            return result;
        }

        void setGcInfo(GCInfo gcInfo) {
            this.gcInfo = gcInfo;
        }

        void setGoInfo(GOInfo goInfo) {
            this.goInfo = goInfo;
        }

        public void setResult(int result) {
            this.result = result;
        }
    }
    private static final int AUTH_CONN_STATE_OPENED = 1;
    private static final int AUTH_CONN_STATE_OPENING = 2;
    private static final int AUTH_CONN_STATE_UNKNOWN = 0;
    private static final int CMD_CONNECTION_CHANGED = 10;
    private static final int CMD_CONNECTION_DISABLED = 15;
    private static final int CMD_CONNECTION_ENABLED = 17;
    private static final int CMD_CONNECT_COMMAND = 4;
    private static final int CMD_CONNECT_REQUEST = 8;
    private static final int CMD_CONNECT_RESPONSE = 9;
    private static final int CMD_CONNECT_STATE_CHANGED = 11;
    private static final int CMD_CTRL_CHL_HANDSHAKE = 13;
    private static final int CMD_DISCONNECT_COMMAND = 5;
    private static final int CMD_DISCONNECT_REQUEST = 14;
    private static final int CMD_DISCONNECT_RESPONSE = 19;
    private static final int CMD_FAST_CONNECT_REQUEST = 16;
    private static final int CMD_NEXT_COMMAND = 3;
    private static final int CMD_OPEN_AUTH_CONN_SUCC = 98;
    private static final int CMD_REQUEST_INFO = 6;
    private static final int CMD_RESPONSE_INFO = 7;
    private static final int CMD_REUSE = 12;
    private static final int CMD_REUSE_RESPONSE = 18;
    private static final int CMD_START = 1;
    private static final int CMD_STOP = 2;
    private static final int CMD_UPDATE_P2P_GROUP_INFO = 99;
    private static final int CONTENT_TYPE_GC_INFO = 2;
    private static final int CONTENT_TYPE_GO_INFO = 1;
    private static final int CONTENT_TYPE_RESULT = 3;
    private static final String DEVICE_TYPE_PC = "PC";
    /**
     * Error codes are negative so they never collide with OK (0) or FAILED (1).
     */
    public static final int ERROR_AVAILABLE_WITH_MISMATCHED_ROLE = -3;
    public static final int ERROR_BOTH_GO = -5;
    public static final int ERROR_CONNECTED_MISMATCHED_MAC = -6;
    public static final int ERROR_CONNECTED_WITH_MISMATCHED_ROLE = -1;
    public static final int ERROR_CONNECT_TIMEOUT = -7;
    public static final int ERROR_GC_CONNECTED_TO_ANOTHER_DEVICE = -2;
    public static final int ERROR_INTERNAL = -15;
    public static final int ERROR_LINK_USED_BY_ANOTHER_SERVICE = -9;
    public static final int ERROR_OPEN_AUTHCONN_FAILED = -14;
    public static final int ERROR_PEER_GC_CONNECTED_TO_ANOTHER_DEVICE = -4;
    public static final int ERROR_POST_MESSAGE_FAILED = -12;
    public static final int ERROR_RESOURCE_OCCUPIED_BY_AP = -13;
    public static final int ERROR_REUSE_FAILED = -8;
    public static final int ERROR_WRONG_GC_INFO = -11;
    public static final int ERROR_WRONG_GO_INFO = -10;
    private static final String EXTRA_INTERFACE_NAME = "p2pInterfaceName";
    private static final int FAILED = 1;
    private static final int GROUP_CONFIG_ITEM_NUM = 4;
    private static final String KEY_BRIDGE_SUPPORTED = "KEY_BRIDGE_SUPPORTED";
    private static final String KEY_COMMAND_TYPE = "KEY_COMMAND_TYPE";
    private static final String KEY_CONTENT_TYPE = "KEY_CONTENT_TYPE";
    private static final String KEY_DEVICE_TYPE = "KEY_DEVICE_TYPE";
    private static final String KEY_EXPECTED_ROLE = "KEY_EXPECTED_ROLE";
    private static final String KEY_GC_CHANNEL_LIST = "KEY_GC_CHANNEL_LIST";
    private static final String KEY_GC_IP = "KEY_GC_IP";
    private static final String KEY_GC_MAC = "KEY_GC_MAC";
    private static final String KEY_GO_IP = "KEY_GO_IP";
    private static final String KEY_GO_MAC = "KEY_GO_MAC";
    private static final String KEY_GO_PORT = "KEY_GO_PORT";
    private static final String KEY_GROUP_CONFIG = "KEY_GROUP_CONFIG";
    private static final String KEY_IP = "KEY_IP";
    private static final String KEY_MAC = "KEY_MAC";
    private static final String KEY_REFERENCE = "KEY_REFERENCE";
    private static final String KEY_RESULT = "KEY_RESULT";
    private static final String KEY_ROLE = "KEY_ROLE";
    private static final String KEY_STATION_FREQUENCY = "KEY_STATION_FREQUENCY";
    private static final String KEY_VERSION = "KEY_VERSION";
    private static final String KEY_WIDE_BAND_SUPPORTED = "KEY_WIDE_BAND_SUPPORTED";
    private static final int LINK_TYPE_NULL = 0;
    private static final String MACICLINK_INTERFACE_CREATED_ACTION = "android.net.wifi.p2p.INTERFACE_CREATED";
    private static final String MIRACAST_PACKAGE_NAME = "com.hihonor.miracast";
    public static final int MODE_HIGH_PERF = 2;
    public static final int MODE_LOW_LATENCY = 3;
    private static final int OK = 0;
    private static final int P2PMANAGER_LISTEN_PORT = 58787;
    public static final int P2P_CHANNEL_TYPE_2G = 1;
    public static final int P2P_CHANNEL_TYPE_5G = 2;
    public static final int P2P_CHANNEL_TYPE_UNKNOWN = 0;
    private static final String RELEASE_P2P_CHANNEL = "com.hihonor.nearby.RELEASE_P2P_CHANNEL";
    private static final String REQUEST_P2P_CHANNEL = "com.hihonor.nearby.REQUEST_P2P_CHANNEL";
    private static final int RETRY_SLEEP_TIME = 20;
    private static final int RETRY_TIMES = 3;
    public static final int ROLE_AUTO = 1;
    public static final int ROLE_BRIDGE_GC = 4;
    public static final int ROLE_GC = 3;
    public static final int ROLE_GO = 2;
    public static final int ROLE_NONE = 5;
    public static final int ROLE_UNKNOWN = 6;
    private static final String TAG = "P2pLinkManager";
    /**
     * The connect timeouts are passed to a wake lock and are in milliseconds, so 15000 means 15
     * seconds.
     */
    private static final long TIMEOUT_CONNECT = 15000;
    private static final long TIMEOUT_CONNECT_PC = 15000;
    private static final long TIMEOUT_CREATE_GROUP = 5000;
    private static final long TIMEOUT_HANDLE_GROUP_CREATED = 10;
    private static final long TIMEOUT_OPERATION = 15000;
    private static final long TIMEOUT_P2P_INTERFACE_KEEP_ALIVE = 110000;
    private static final long TIMEOUT_POST_BYTES = 100;
    private static final long TIMEOUT_WAIT_AUTH_CONN_OPEN = 40000;
    private static final long TIMEOUT_WAIT_INFO = 1000;
    private static final long TIMEOUT_WAIT_RESPONSE = 3000;
    private static final int VERSION = 2;
    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;
    private static final String WAKE_LOCK_NAME = "P2pLinkManagerWakeLock";
    private static final int WIFI_AP_DISABLED = 11;
    private static final int WIFI_AP_ENABLED = 13;
    private static final String WIFI_AP_STATE_CHANGE = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    private static volatile P2pLinkManager instance;
    private static int myPort;
    private static final Object STATISTIC_LOCK = new Object();
    private WifiP2pManager.Channel channel;
    private int[] channels5G;
    private String connectingGoIp;
    private String connectingGoMac;
    private int connectingGoPort;
    private String connectingGoType;
    private Context context;
    private Command currentCommand;
    private String currentPeerMac;
    private ConnectRequest currentRequest;
    private ConnectResponse currentResponse;
    private String interfaceName;
    private boolean isApEnabled;
    private boolean isFastCreatedGroup;
    private boolean isLastP2pGoMacChanged;
    private boolean isReplyRequired;
    private boolean isWaitingConnection;
    private boolean isWaitingReUse;
    private PowerManager.WakeLock mPartialWakeLock;
    private String myMac;
    private int myP2pRef;
    private int myRole;
    private int p2pFrequency;
    private WifiP2pManager p2pManager;
    private ScheduledThreadPoolExecutor poolExecutor;
    private String remoteGcMac;
    private StateMachine stateMachine;
    private int stationFrequency;
    private WifiManager.WifiLock wifiLockHighPerf;
    private WifiManager.WifiLock wifiLockLowLatency;
    private WifiManager wifiManager;
    private ReportConstructErrorType mReportConstructErrorType = null;
    private IP2pLinkBroadcastListener mBroadcastListener = null;
    private String myIp = "";
    private String lastP2pGoMac = "";
    private String localP2pGoMac = "";
    private String connectingRealGoMac = "";
    private String goIpAddress = "";
    private String myP2pGroupSsid = "";
    private String myP2pGroupPassword = "";
    private long avgConnectDelay = 0L;
    private long connectNumber = 0L;
    private IConnectionListener p2pConnListener = new IConnectionListener() {
        @Override
        public void onConnectionDisabled(IConnection connection) {
            Utils.logi(TAG, "onConnectionDisabled: onConnectionDisabled.");
            if (connection == null) {
                Utils.loge(TAG, "onConnectionDisabled: connection == null.");
                return;
            }
            // The highest byte of the connection type holds the link type, 0x03 is Wi-Fi P2P
            if ((connection.getType() & 0xFF000000) != 0x03000000) {
                Utils.loge(TAG, "onConnectionDisabled: connType is NOT LINK_TYPE_WIFI_P2P");
                return;
            }
            String peerIp = connection.getPeerIP();
            if (TextUtils.isEmpty(peerIp)) {
                Utils.loge(TAG, "onConnectionDisabled: peerIp NULL");
                return;
            }
            // A reference count of one or more means the link is still held, so the disconnect is
            // not passed to the state machine. A GC that loses the connection to the GO it is
            // joined to reopens the auth connection with the saved GO MAC, IP and port instead.
            if (myP2pRef >= 1) {
                Utils.loge(TAG, "onConnectionDisabled: The P2P is on use and return! myP2pRef = " + myP2pRef);
                if (myRole == ROLE_GC && peerIp.equals(connectingGoIp)) {
                    openP2pAuthConn(connectingGoMac, connectingGoIp, connectingGoPort);
                }
                return;
            }
            // Only reached when no references remain. The state machine gets the peer IP, not the
            // connection object.
            stateMachine.sendMessage(CMD_CONNECTION_DISABLED, peerIp);
        }

        @Override
        public void onConnectionEnabled(IConnection connection) {
            // Only Wi-Fi P2P connections with a non-empty peer IP are forwarded to the state
            // machine. The log below runs for every connection type.
            if ((connection.getType() & 0xFF000000) == 0x03000000) {
                Utils.logi(TAG, "onConnectionEnabled: connType is LINK_TYPE_WIFI_P2P");
                String peerIp = connection.getPeerIP();
                if (TextUtils.isEmpty(peerIp)) {
                    Utils.loge(TAG, "onConnectionEnabled: peerIp NULL");
                    return;
                }
                stateMachine.sendMessage(CMD_CONNECTION_ENABLED, peerIp);
            }
            Utils.logi(TAG, "P2pConnectionListener: onConnectionEnabled.");
        }

        @Override
        public void onDataReceived(IConnection connection, int type, long seq, byte[] data) {
            Utils.logi(TAG, "P2pConnectionListener: onDataReceived.");
        }
    };
    private Waiter infoWaiter = new Waiter();
    private P2pLinkBroadcastReceiver receiver = new P2pLinkBroadcastReceiver();
    private UnavailableState unavailableState = new UnavailableState();
    private AvailableState availableState = new AvailableState();
    private WaitingInfoState waitingInfoState = new WaitingInfoState();
    private GroupCreatingState groupCreatingState = new GroupCreatingState();
    private ConnectingState connectingState = new ConnectingState();
    private DisConnectingState disConnectingState = new DisConnectingState();
    private ConcurrentHashMap<String, String> connectedDevices = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, String> connectingDevices = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, String> connectingDevicesRealMac = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, IAuthConnection> connectionRepository = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Integer> peerRoleList = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, String> peerGoMacList = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, Map<String, Integer>> referenceMap = new ConcurrentHashMap<>();
    private ConcurrentLinkedQueue<Command> unhandledCommands = new ConcurrentLinkedQueue<>();
    private AtomicBoolean isInitialized = new AtomicBoolean(false);
    private String connectedGoMac = "";

    private P2pLinkManager() {
    }

    /**
     * acquire power lock
     *
     * @param timeout
     *            lock time
     */
    private synchronized void acquirePartialWakeLock(long timeout) {
        // Does nothing when no wake lock exists. A timed acquire releases itself once the timeout
        // passes.
        if (mPartialWakeLock != null) {
            Utils.logi(TAG, "acquire wakelock " + WAKE_LOCK_NAME);
            mPartialWakeLock.acquire(timeout);
        }
    }

    /**
     * add mac and ip to connectedDevices list
     *
     * @param devMac
     *            mac
     * @param ip
     *            ip
     */
    private void addConnectedDevice(String devMac, String ip) {
        Utils.logi(TAG, "addConnectedDevice: mac=" + CommonUtils.toSecureStringMAC(devMac) + " ip=" +
            DeviceInfoUtils.toBehindHalfStrForPrint(ip));
        // The MAC is added to connected before it is removed from connecting, so a concurrent
        // reader always finds it in at least one map.
        connectedDevices.put(devMac, ip);
        connectingDevices.remove(devMac);
    }

    /**
     * assign connected or connecting ip, generate new ip if ip not exists
     *
     * @param mac mac
     * @return ip assigned for mac
     */
    private String assignIp(String mac) {
        String ip = connectedDevices.get(mac);
        // A stored address equal to our own is never handed out. A new one is generated instead.
        if (!TextUtils.isEmpty(ip) && !ip.equals(myIp)) {
            return ip;
        }

        ip = connectingDevices.get(mac);
        if (!TextUtils.isEmpty(ip) && !ip.equals(myIp)) {
            return ip;
        }

        // Draws candidate GC addresses until one is not already assigned. The loop ends only on a
        // free address or an empty string, and an empty string is treated as no address left.
        do {
            ip = P2pUtils.generateGcIp();
        } while (!TextUtils.isEmpty(ip) && isIpAlreadyAssigned(ip));
        if (TextUtils.isEmpty(ip)) {
            Utils.loge(TAG, "assignIp: no available Ip for mac=" + CommonUtils.toSecureStringMAC(mac));
            return "";
        }
        // Recording the new address as connecting makes repeat calls for this MAC return the same
        // address.
        connectingDevices.put(mac, ip);
        return ip;
    }

    /**
     * Convert broadcast data(Byte) to broadcast packet
     *
     * @param data
     *            Byte of broadcast data
     * @return BroadcastPacket
     */
    private BroadcastPacket bytesToBroadcastPacket(byte[] data) {
        // The length is checked before any fixed offset is read, so every position read below must
        // lie within PACKET_MIN_LEN.
        if (data.length < BroadcastPacket.PACKET_MIN_LEN) {
            Utils.loge(TAG, "bytesToBroadcastPacket:data len too short");
            return null;
        }

        byte functionFlags = data[BroadcastPacket.FUNCTION_FLAG_POSITION];
        // Packets with the multiple-target flag are dropped. Only single-target packets are
        // parsed.
        if ((functionFlags & BroadcastPacket.BIT_MULTIPLE_TARGET) == BroadcastPacket.BIT_MULTIPLE_TARGET) {
            Utils.loge(TAG, "bytesToBroadcastPacket:not support multiple target");
            return null;
        }

        // Masking with 0xff reads the byte as unsigned, giving 0 to 255 instead of a negative
        // value.
        int command = data[BroadcastPacket.COMMAND_TYPE_POSITION] & 0x0ff;
        // The frequency is two bytes with the high byte first. For example, bytes 0x09, 0x99 give
        // 9 * 256 + 153 = 2457.
        int goFreq = (data[BroadcastPacket.GO_FREQ_POSITION] & 0x0ff) * 256 +
            (data[BroadcastPacket.GO_FREQ_POSITION + 1] & 0x0ff);
        String goMac = CommonUtils.bytesToMac(Arrays.copyOfRange(data, BroadcastPacket.GO_MAC_POSITION,
            BroadcastPacket.GO_MAC_POSITION + BroadcastPacket.MAC_BYTES_LEN));

        byte[] ipBytes = new byte[BroadcastPacket.IP_BYTES_LEN];
        System.arraycopy(data, BroadcastPacket.GO_IP_POSITION, ipBytes, 0, BroadcastPacket.IP_BYTES_LEN);
        String goIp = CommonUtils.bytesToIP(ipBytes);

        // The port stays 0 when the listen-port flag is clear, and the port bytes are not read.
        int listenPort = 0;
        if ((functionFlags & BroadcastPacket.BIT_LISTEN_PORT) == BroadcastPacket.BIT_LISTEN_PORT) {
            // Same high-byte-first layout as the frequency. For example, bytes 0xE5, 0xA3 give 229
            // * 256 + 163 = 58787.
            listenPort =
                (data[BroadcastPacket.GO_LISTEN_PORT_POSITION] & 0x0ff) * 256 +
                (data[BroadcastPacket.GO_LISTEN_PORT_POSITION + 1] & 0x0ff);
        }

        String targetMac = CommonUtils.bytesToMac(Arrays.copyOfRange(data, BroadcastPacket.TARGET_MAC_POSITION,
            BroadcastPacket.TARGET_MAC_POSITION + BroadcastPacket.MAC_BYTES_LEN));

        byte[] targetIpBytes = new byte[BroadcastPacket.IP_BYTES_LEN];
        System.arraycopy(data, BroadcastPacket.TARGET_IP_POSITION, targetIpBytes, 0, BroadcastPacket.IP_BYTES_LEN);
        String targetIp = CommonUtils.bytesToIP(targetIpBytes);
        Utils.logi(TAG, "bytesToBroadcastPacket:targetIp=" +
            DeviceInfoUtils.toBehindHalfStrForPrint(targetIp));

        Utils.logi(TAG, "bytesToBroadcastPacket:goIp=" + DeviceInfoUtils.toBehindHalfStrForPrint(goIp) +
            " goListenPort=" + DeviceInfoUtils.toFrontPortStrForPrint(listenPort));
        return new BroadcastPacket(command, goMac, goIp, listenPort, targetMac, targetIp, goFreq);
    }

    /**
     * Check whether the current device need to update P2P reference.
     */
    private void checkMyP2pRefNeedToUpdate() {
        // The reference count grows only while this device holds a role and has at least one
        // connected peer. Otherwise it is left unchanged.
        if (myRole != ROLE_NONE) {
            if (!connectedDevices.isEmpty()) {
                myP2pRef++;
            }
        }
    }

    /**
     * Config IP addresses for link an p2p connection.
     *
     * @return Whether the IP addresses are successfully configured.
     */
    private boolean configureLocalIpAddr() {
        // For a PC GO, the local address is read from the P2P interface rather than taken from the
        // GO information.
        if (DEVICE_TYPE_PC.equals(connectingGoType)) {
            myIp = DeviceInfoUtils.getIpByInterface(interfaceName);
            // Means connect with PC, start listen
            if ("".equals(connectingGoIp)) {
                Utils.logi(TAG, "configureLocalIpAddr: startListening");
                connectingGoIp = myIp;
                P2pManager.getInstance().startListening(myIp, P2PMANAGER_LISTEN_PORT);
                return false;
            }
        } else {
            // myIp is passed as both arguments. It must already hold the GC address, which
            // connectGroup sets from the GO information.
            if (!WifiP2pManagerCommonEx.configIPAddr(interfaceName, myIp, myIp)) {
                Utils.loge(TAG, "configureLocalIpAddr: configIPAddr failed!");
                // On failure this method moves the state machine back to available itself, so the
                // caller receives false after the transition has already happened.
                stateMachine.transition(availableState);
                return false;
            }
        }
        return true;
    }

    /**
     * Connect to the group described by the GO information.
     *
     * @param info The GO information.
     * @return Result code.
     */
    private int connectGroup(GOInfo info) {
        // PC group configs are rewritten first, so the checks below validate the rewritten string,
        // and an empty rewrite is rejected.
        String groupConfig = info.groupConfig;
        connectingGoType = info.getGoDeviceType();
        Utils.logi(TAG, "connectGroup, deviceType: " + connectingGoType);
        if (DEVICE_TYPE_PC.equals(connectingGoType)) {
            groupConfig = getGroupConfigForPc(groupConfig);
        }
        String goMac = info.goMac;
        String goIp = info.goIp;
        // myIp is overwritten with the GC address even when the checks below fail and the method
        // returns early.
        myIp = info.gcIp;

        if (TextUtils.isEmpty(groupConfig) || TextUtils.isEmpty(goMac) ||
            TextUtils.isEmpty(goIp) || TextUtils.isEmpty(myIp)) {
            Utils.loge(TAG, "connectGroup: wrong GOInfo: " + groupConfig + ", " +
                CommonUtils.toSecureStringMAC(goMac) + ", " +
                DeviceInfoUtils.toBehindHalfStrForPrint(goIp) + ", " +
                DeviceInfoUtils.toBehindHalfStrForPrint(myIp));
            return ERROR_WRONG_GO_INFO;
        }

        // The frequency and the real GO MAC are parsed from the group config. They are kept apart
        // from goMac, which keys the connectingDevices entry.
        p2pFrequency = getFreqFromGroupConfig(groupConfig);
        connectingRealGoMac = getGoMacFromGroupConfig(groupConfig);
        Utils.logi(TAG, "connectGroup, p2pFrequency=" + p2pFrequency + " connectingRealGoMac="
            + CommonUtils.toSecureStringMAC(connectingRealGoMac));
        p2pManager.stopPeerDiscovery(channel, null);
        // The GO is marked as connecting, and its IP, port and MAC are saved before the
        // asynchronous connect, so they are already set when either callback runs.
        connectingDevices.put(goMac, goIp);
        connectingGoIp = info.getGoIp();
        connectingGoPort = info.getGoPort();
        connectingGoMac = info.getGoMac();
        WifiP2pManagerCommonEx.magiclinkConnect(channel, groupConfig, new WifiP2pManager.ActionListener() {
            @Override
            public void onFailure(int reason) {
                // On failure, any queued CMD_NEXT_COMMAND is dropped and the state returns to
                // available. Success only logs here.
                handleConnectGroupFailed(reason);
                stateMachine.removeMessages(CMD_NEXT_COMMAND);
                stateMachine.transition(availableState);
            }

            @Override
            public void onSuccess() {
                Utils.logi(TAG, "connectGroup: onSuccess");
            }
        });
        // The wake lock is timed and releases itself after the timeout. Both the PC and non-PC
        // timeouts are 15000 ms.
        if (DEVICE_TYPE_PC.equals(connectingGoType)) {
            acquirePartialWakeLock(TIMEOUT_CONNECT_PC);
        } else {
            acquirePartialWakeLock(TIMEOUT_CONNECT);
        }
        // OK means the connect request was issued, not that the group has been joined.
        return OK;
    }
}
