package com.hihonor.hwddmp.link.wifi.p2p;


/**
 * P2P link manager: holds the connection state, parses broadcast packets,
 * assigns addresses and starts group connections.
 */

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
import android.net.wifi.p2p.WifiP2pConfig;
import com.hihonor.hwddmp.authmanager.AuthConn;
import com.hihonor.hwddmp.authmanager.WifiAuthManager;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.P2pInfo;
import com.hihonor.hwddmp.link.wifi.NetworkUtils;
import com.hihonor.hwddmp.servicebus.SessionAttribute;
import com.hihonor.hwddmp.smartcomm.SmartCommunication;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.IntLogMessageHelper;
import android.os.Message;
import unnamed.StringBuilderLogHelper;
import unnamed.IntLogStringBuilderHelper;
import java.util.HashMap;
import android.net.wifi.p2p.WifiP2pGroup;
import com.hihonor.hwddmp.connection.util.State;
import android.content.IntentFilter;
import com.hihonor.android.net.wifi.WifiManagerEx;
import com.hihonor.hwddmp.authmanager.AuthConnListener;
import com.hihonor.hwddmp.utils.SystemUtils;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import android.content.Intent;
import java.nio.charset.StandardCharsets;
import unnamed.SendBytesTask;
import unnamed.SendJsonTask;
import android.net.wifi.WifiInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import java.util.Collection;
import static com.hihonor.hwddmp.connection.util.Utils.loge;
import static com.hihonor.hwddmp.connection.util.Utils.logi;
import static com.hihonor.hwddmp.utils.CommonUtils.bytesToHexString;
import static com.hihonor.hwddmp.utils.CommonUtils.toSecureStringMAC;
import static com.hihonor.hwddmp.utils.SystemUtils.isOwnSystem;
import android.os.HandlerThread;
import java.util.Locale;
import java.util.ArrayList;
import android.content.BroadcastReceiver;
import android.net.NetworkInfo;

/**
 * Single shared instance reached through getInstance. The private constructor does no work, so the
 * channel, managers, locks and stateMachine stay null until init succeeds. The public methods
 * queue work, and the nested State classes run the connect and disconnect protocol against the
 * fields declared below.
 */
public class P2pLinkManager {
    /**
     * Listener that sends broadcast connection messages
     *
     */
    public interface IP2pLinkBroadcastListener {
        /**
         * Sends one encoded packet built by BroadcastPacket.getBytesCode.
         * postBroadcastConnectRequest treats a return of 0 as sent; any other value is logged and
         * reported to its caller as a failure.
         */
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
        /**
         * IP of the responding device, sent as KEY_IP. handleConnected() passes it to the listener
         * when the target peer is not yet found in connectedDevices.
         */
        private String respIp;
        /**
         * 0 means the peer accepted or finished the link. Negative values are ERROR_ codes or a
         * negative role decision, and the receiving side hands them to Listener.onConnectFailed.
         */
        private int result;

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

        // Content Type
        private static final int CONTENT_TYPE_GO_INFO = 1;
        /**
         * Same value as the outer CONTENT_TYPE_RESULT, so a response built with it is serialised
         * with KEY_RESULT and no GO or GC fields.
         */
        private static final int CONTENT_TYPE_NONE = 3;
    }
    /**
     * Values of Command.authConnState, although the code compares the literals. 0 means no auth
     * connection yet or opening failed. 1 means one is open and stored in connectionRepository. 2
     * means a BR connection is being opened in the background while the request goes out by
     * broadcast.
     */
    private static final int AUTH_CONN_STATE_OPENED = 1;
    private static final int AUTH_CONN_STATE_OPENING = 2;
    private static final int AUTH_CONN_STATE_UNKNOWN = 0;
    /**
     * Message codes for stateMachine. Several also serve as KEY_COMMAND_TYPE values on the wire. A
     * received type 5 is re-posted as CMD_DISCONNECT_REQUEST. Types 8, 9, 13, 16, 18 and 19 are
     * forwarded by onDataReceived under their own code.
     */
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
    /**
     * Besides asking AvailableState to pick the next queued command, message 3 is the timeout of
     * every waiting phase. Each phase clears it and schedules it again with its own delay, and
     * each state's case 3 decides what the expiry means.
     */
    private static final int CMD_NEXT_COMMAND = 3;
    private static final int CMD_OPEN_AUTH_CONN_SUCC = 98;
    private static final int CMD_REQUEST_INFO = 6;
    private static final int CMD_RESPONSE_INFO = 7;
    private static final int CMD_REUSE = 12;
    private static final int CMD_REUSE_RESPONSE = 18;
    /**
     * Posted after a command is queued. AvailableState and DisConnectingState react by polling
     * unhandledCommands; UnavailableState reacts by moving to AvailableState.
     */
    private static final int CMD_START = 1;
    /**
     * Posted when the P2P state broadcast reports P2P disabled. Every state other than
     * UnavailableState answers it by moving to UnavailableState, whose entry fails all pending
     * work.
     */
    private static final int CMD_STOP = 2;
    /**
     * Self-rescheduling poll. AvailableState.enter posts it only when none is pending, and each
     * time it is handled it is posted again after 110000 ms.
     */
    private static final int CMD_UPDATE_P2P_GROUP_INFO = 99;
    /**
     * KEY_CONTENT_TYPE values. 1 means the message describes a group and its GO side. 2 means it
     * describes a device that wants to join, with its channels. 3 means it carries only
     * KEY_RESULT.
     */
    private static final int CONTENT_TYPE_GC_INFO = 2;
    private static final int CONTENT_TYPE_GO_INFO = 1;
    private static final int CONTENT_TYPE_RESULT = 3;
    /**
     * Device type string that switches a received group config to the '#'-separated PC format in
     * connectGroup and handleFastConnectRequest.
     */
    private static final String DEVICE_TYPE_PC = "PC";
    /**
     * Failure codes passed to Listener.onConnectFailed and sent as KEY_RESULT. Values -2 to -5 and
     * -9 also come straight out of the decision makers. handleFastConnectResponseFail treats any
     * code below -5 as final and retries the others.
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
    /**
     * A group config has at least four line-separated fields: network name, GO MAC, passphrase and
     * frequency. The parsers below test the literal 4 rather than this constant.
     */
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
    /**
     * Mode numbers accepted by assignMode and releaseMode: 2 selects the high-performance Wi-Fi
     * lock and 3 the low-latency one.
     */
    public static final int MODE_HIGH_PERF = 2;
    public static final int MODE_LOW_LATENCY = 3;
    private static final int OK = 0;
    /**
     * Port given to P2pManager.startListening when a PC link has no GO IP yet. updateDeviceP2pInfo
     * writes the same 58787 as the local listening port.
     */
    private static final int P2PMANAGER_LISTEN_PORT = 58787;
    /**
     * Return values of getCurrentChannelType, which classifies p2pFrequency.
     */
    public static final int P2P_CHANNEL_TYPE_2G = 1;
    public static final int P2P_CHANNEL_TYPE_5G = 2;
    public static final int P2P_CHANNEL_TYPE_UNKNOWN = 0;
    private static final String RELEASE_P2P_CHANNEL = "com.hihonor.nearby.RELEASE_P2P_CHANNEL";
    private static final String REQUEST_P2P_CHANNEL = "com.hihonor.nearby.REQUEST_P2P_CHANNEL";
    private static final int RETRY_SLEEP_TIME = 20;
    private static final int RETRY_TIMES = 3;
    /**
     * Role codes shared by myRole, KEY_ROLE, P2pInfo and the decision makers. A positive decision
     * of 2, 3 or 4 tells handleConnectRequest which role to take for the new link. ROLE_UNKNOWN is
     * only returned by getRemoteRole when no answer arrived.
     */
    public static final int ROLE_AUTO = 1;
    public static final int ROLE_BRIDGE_GC = 4;
    public static final int ROLE_GC = 3;
    public static final int ROLE_GO = 2;
    public static final int ROLE_NONE = 5;
    public static final int ROLE_UNKNOWN = 6;
    private static final String TAG = "P2pLinkManager";
    /**
     * Timeouts in milliseconds. Most call sites pass the same numbers as literals, so changing a
     * constant here does not change those paths.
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
    /**
     * Values of the "wifi_state" extra in the soft AP state broadcast. The receiver sets
     * isApEnabled on 13, clears it on 11 and only logs other states.
     */
    private static final int WIFI_AP_DISABLED = 11;
    private static final int WIFI_AP_ENABLED = 13;
    private static final String WIFI_AP_STATE_CHANGE = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    /**
     * Volatile so that the unsynchronised first read in getInstance sees a fully constructed
     * object.
     */
    private static volatile P2pLinkManager instance;
    /**
     * Local listening port. It is static because GOInfo, a static nested class, copies it as its
     * default goPort, and postBroadcastConnectRequest puts it into the packet.
     */
    private static int myPort;
    /**
     * Guards avgConnectDelay and connectNumber. They are updated from connect callbacks and read
     * and reset by getAvgConnectDelay.
     */
    private static final Object STATISTIC_LOCK = new Object();
    private WifiP2pManager.Channel channel;
    /**
     * Local 5G channel numbers from SystemUtils, refreshed by initInformation. When it is null,
     * getGCInfo returns null and getGroupFrequency skips to its 2.4 GHz fallbacks.
     */
    private int[] channels5G;
    /**
     * Address, port, MAC and device type of the GO this device is joining. openP2pAuthConn uses
     * the first three once the join succeeds. An empty connectingGoIp with type PC tells
     * configureLocalIpAddr to start listening instead.
     */
    private String connectingGoIp;
    private String connectingGoMac;
    private int connectingGoPort;
    private String connectingGoType;
    private Context context;
    /**
     * The one command being processed. handleNextCommand will not start another while it is set.
     * handleConnected(String) and handleConnectFailed clear it when the command ends.
     */
    private Command currentCommand;
    /**
     * MAC of the device the current exchange is addressed to. WaitingInfoState only accepts a
     * connect response whose KEY_MAC matches it, and relaying handlers switch it to the GO or GC
     * they pass a message on to.
     */
    private String currentPeerMac;
    /**
     * Last connect request received from a peer. handleGroupCreated reads its GCInfo to answer
     * once the requested group exists.
     */
    private ConnectRequest currentRequest;
    private ConnectResponse currentResponse;
    private String interfaceName;
    /**
     * Follows the soft AP state from broadcasts. When a group operation fails with BUSY while it
     * is true, the failure is reported as ERROR_RESOURCE_OCCUPIED_BY_AP.
     */
    private boolean isApEnabled;
    /**
     * Checked by handleFastConnectCommandAsGO and handleP2pConnectionConnected to decide whether
     * the existing group can take a peer by the fast path. init resets it to false.
     */
    private boolean isFastCreatedGroup;
    private boolean isLastP2pGoMacChanged;
    /**
     * True while this device owes the peer a ConnectResponse. Request handlers set it, and every
     * postConnectResponse clears it as its first step. Failure paths test it to choose between
     * replying to the peer and failing a local command.
     */
    private boolean isReplyRequired;
    /**
     * True while a local command waits for the peer to report the link. It is set from send
     * results and cleared by handleConnected(String) and handleConnectFailed. handleConnected()
     * turns a missing match into ERROR_CONNECT_TIMEOUT only while it is true.
     */
    private boolean isWaitingConnection;
    /**
     * Set when WaitingInfoState drops its own request in favour of the peer's. Once the peer's
     * link is in place, handleConnected() sends a reuse so both sides count the shared link.
     */
    private boolean isWaitingReUse;
    private PowerManager.WakeLock mPartialWakeLock;
    private String myMac;
    /**
     * Number of local users of the current group. Reuse successes add one. Each remove-group call
     * subtracts one at once, and its failure callback may add it back. Disconnect and group-loss
     * handling remove the group once per count.
     */
    private int myP2pRef;
    /**
     * Current P2P role of this device, ROLE_NONE when it is in no group. It selects the handler
     * branch for requests, responses and commands.
     */
    private int myRole;
    /**
     * Frequency in MHz of the group in use. It is read from the group config when joining, or from
     * group info. getCurrentChannelType classifies it.
     */
    private int p2pFrequency;
    private WifiP2pManager p2pManager;
    private ScheduledThreadPoolExecutor poolExecutor;
    private HandlerThread handlerThread;
    /**
     * GC MAC reported by the GO in a CMD_RESPONSE_INFO reply. getMacByIp clears it, asks the GO,
     * and returns whatever arrived during the wait.
     */
    private String remoteGcMac;
    private StateMachine stateMachine;
    private int stationFrequency;
    private WifiManager.WifiLock wifiLockHighPerf;
    private WifiManager.WifiLock wifiLockLowLatency;
    private WifiManager wifiManager;
    /**
     * Created in init. handleConnectFailed reports each failure through it with the masked peer
     * MAC and the reason.
     */
    private ReportConstructErrorType mReportConstructErrorType = null;
    /**
     * Receives fast-connect broadcast packets and is set by setListener. It must be set before a
     * fast connect can go out by broadcast, because postBroadcastConnectRequest calls it directly.
     */
    private IP2pLinkBroadcastListener mBroadcastListener = null;
    private String myIp = "";
    /**
     * Interface MAC saved by saveP2pGoMac. isLastP2pGoMacChanged records whether it differs from
     * the one saved before.
     */
    private String lastP2pGoMac = "";
    /**
     * Interface MAC of the group this device created by the fast path. handleFastGroupCreated
     * compares a new group's interface MAC with it to decide whether the request must be sent
     * again.
     */
    private String localP2pGoMac = "";
    /**
     * GO MAC taken from the group config of the join in progress. handleFastConnectRequest
     * compares it with a new request's config to drop repeats of the same group.
     */
    private String connectingRealGoMac = "";
    /**
     * IP of this device on its own group interface, set by updateGoIpAddress. It is sent as the GO
     * IP in fast requests and broadcast packets.
     */
    private String goIpAddress = "";
    /**
     * SSID and passphrase this device uses for fast-created groups. updateDeviceP2pInfo(true)
     * generates them and publishes them in the local P2pInfo; empty values make the fast path fall
     * back to the regular request.
     */
    private String myP2pGroupSsid = "";
    private String myP2pGroupPassword = "";
    /**
     * Running mean of connect delays in ms over connectNumber samples. getAvgConnectDelay resets
     * both.
     */
    private long avgConnectDelay = 0L;
    private long connectNumber = 0L;
    /**
     * Registered with ConnectionManager in init. It turns P2P-type connection loss or gain into
     * CMD_CONNECTION_DISABLED or CMD_CONNECTION_ENABLED messages carrying the peer IP, so the
     * state machine does the actual work.
     */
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
            // While the group still has local users, the loss is not forwarded. If this device is
            // GC and the lost connection was to its GO, the auth connection to the GO is reopened
            // with the stored address and port.
            if (myP2pRef >= 1) {
                Utils.loge(TAG, "onConnectionDisabled: The P2P is on use and return! myP2pRef = " + myP2pRef);
                if (myRole == ROLE_GC && peerIp.equals(connectingGoIp)) {
                    openP2pAuthConn(connectingGoMac, connectingGoIp, connectingGoPort);
                }
                return;
            }
            stateMachine.sendMessage(CMD_CONNECTION_DISABLED, peerIp);
        }

        @Override
        public void onConnectionEnabled(IConnection connection) {
            // Only P2P-type connections are forwarded. WaitingInfoState handles
            // CMD_CONNECTION_ENABLED, and the other states drop it in their default branch.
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
    /**
     * Signalled by handleRemoteInfoResponse. updateRemoteInfo waits on it for up to 1000 ms after
     * sending an info request.
     */
    private Waiter infoWaiter = new Waiter();
    private P2pLinkBroadcastReceiver receiver = new P2pLinkBroadcastReceiver();
    private UnavailableState unavailableState = new UnavailableState();
    private AvailableState availableState = new AvailableState();
    private WaitingInfoState waitingInfoState = new WaitingInfoState();
    private GroupCreatingState groupCreatingState = new GroupCreatingState();
    private ConnectingState connectingState = new ConnectingState();
    private DisConnectingState disConnectingState = new DisConnectingState();
    /**
     * Peers with an established link, P2P MAC to IP. An empty IP makes handleConnectCommand refuse
     * reuse with ERROR_LINK_USED_BY_ANOTHER_SERVICE. Entries are removed on connection loss, and
     * isIpAlreadyAssigned checks these values so a new GC gets a free address.
     */
    private ConcurrentHashMap<String, String> connectedDevices = new ConcurrentHashMap<>();
    /**
     * Peers with a link in progress, MAC to the IP assigned or expected. Entries move to
     * connectedDevices through addConnectedDevice, setIpByMac or the connected state change in
     * ConnectingState.
     */
    private ConcurrentHashMap<String, String> connectingDevices = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, String> connectingDevicesRealMac = new ConcurrentHashMap<>();
    /**
     * Auth connection per peer P2P MAC. postBytes sends every control message through it, so a
     * peer with no entry cannot be messaged.
     */
    private ConcurrentHashMap<String, IAuthConnection> connectionRepository = new ConcurrentHashMap<>();
    /**
     * Role per peer MAC, filled from CMD_RESPONSE_INFO. getRemoteRole removes the entry as it
     * reads it, so each answer is used only once.
     */
    private ConcurrentHashMap<String, Integer> peerRoleList = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, String> peerGoMacList = new ConcurrentHashMap<>();
    /**
     * For each caller pid, how many links it holds to each peer MAC. updateReference removes
     * entries that reach zero and pids with no peers left, and pid-wide disconnects walk a copy of
     * one pid's map.
     */
    private ConcurrentHashMap<Integer, Map<String, Integer>> referenceMap = new ConcurrentHashMap<>();
    /**
     * Pending connect and disconnect commands from the public methods, taken in FIFO order one at
     * a time.
     */
    private ConcurrentLinkedQueue<Command> unhandledCommands = new ConcurrentLinkedQueue<>();
    /**
     * Set at the end of a successful init and cleared by deInit. While it is false the public
     * queueing methods do nothing, or report ERROR_INTERNAL to the listener.
     */
    private AtomicBoolean isInitialized = new AtomicBoolean(false);
    /**
     * GO MAC of the group this device joined, set by openP2pAuthConn. getGoMac returns it, and a
     * GC relays messages to this MAC.
     */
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
        // The timeout bounds how long a stuck connect can keep the device awake. The lock is not
        // reference counted, so a second acquire before a release re-arms the timeout instead of
        // stacking. Nothing happens when initWakeLock could not create the lock.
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
        // Moves a peer from in-progress to established: the IP is recorded under the MAC and any
        // pending entry for that MAC is dropped.
        Utils.logi(TAG, "addConnectedDevice: mac=" + CommonUtils.toSecureStringMAC(devMac) + " ip=" +
            DeviceInfoUtils.toBehindHalfStrForPrint(ip));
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
        // Picks a GC IP for a peer. An IP already recorded for the MAC in connectedDevices, then
        // in connectingDevices, is reused unless it equals this device's own IP. Otherwise
        // generated addresses are drawn until one is absent from connectedDevices, and that
        // address is reserved in connectingDevices. Returns "" when the generator gives nothing.
        String ip = connectedDevices.get(mac);
        if (!TextUtils.isEmpty(ip) && !ip.equals(myIp)) {
            return ip;
        }

        ip = connectingDevices.get(mac);
        if (!TextUtils.isEmpty(ip) && !ip.equals(myIp)) {
            return ip;
        }

        // The emptiness test is what stops the loop when the generator runs dry:
        // isIpAlreadyAssigned reports an empty IP as taken, so without the test an empty result
        // would repeat forever.
        do {
            ip = P2pUtils.generateGcIp();
        } while (!TextUtils.isEmpty(ip) && isIpAlreadyAssigned(ip));
        if (TextUtils.isEmpty(ip)) {
            Utils.loge(TAG, "assignIp: no available Ip for mac=" + CommonUtils.toSecureStringMAC(mac));
            return "";
        }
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
        // Decodes the fixed layout: byte 0 flags, 1 sequence, 2 command, 3-4 frequency, 5-10 GO
        // MAC, 11-14 GO IP, 15-16 listen port, 17-22 target MAC, 23-26 target IP. Input shorter
        // than 27 bytes and packets flagged for multiple targets give null. getBytesCode writes
        // the same layout.
        if (data.length < BroadcastPacket.PACKET_MIN_LEN) {
            Utils.loge(TAG, "bytesToBroadcastPacket:data len too short");
            return null;
        }

        byte functionFlags = data[BroadcastPacket.FUNCTION_FLAG_POSITION];
        if ((functionFlags & BroadcastPacket.BIT_MULTIPLE_TARGET) == BroadcastPacket.BIT_MULTIPLE_TARGET) {
            Utils.loge(TAG, "bytesToBroadcastPacket:not support multiple target");
            return null;
        }

        // Bytes are masked with 0xff to read them unsigned, and two-byte fields are big-endian:
        // frequency bytes 0x09 and 0x6C give 9 * 256 + 108 = 2412.
        int command = data[BroadcastPacket.COMMAND_TYPE_POSITION] & 0x0ff;
        int goFreq = (data[BroadcastPacket.GO_FREQ_POSITION] & 0x0ff) * 256 +
            (data[BroadcastPacket.GO_FREQ_POSITION + 1] & 0x0ff);
        String goMac = CommonUtils.bytesToMac(Arrays.copyOfRange(data, BroadcastPacket.GO_MAC_POSITION,
            BroadcastPacket.GO_MAC_POSITION + BroadcastPacket.MAC_BYTES_LEN));

        byte[] ipBytes = new byte[BroadcastPacket.IP_BYTES_LEN];
        System.arraycopy(data, BroadcastPacket.GO_IP_POSITION, ipBytes, 0, BroadcastPacket.IP_BYTES_LEN);
        String goIp = CommonUtils.bytesToIP(ipBytes);

        // The port is read only when flag bit 0x40 is set. Otherwise it stays 0, and
        // handleBroadcastConnectRequest uses the port from the peer's P2pInfo instead.
        int listenPort = 0;
        if ((functionFlags & BroadcastPacket.BIT_LISTEN_PORT) == BroadcastPacket.BIT_LISTEN_PORT) {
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
        // Called from remove-group failure callbacks. The caller lowered myP2pRef when it issued
        // the removal, so one count is added back when this device still holds a role and
        // connectedDevices is not empty.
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
        // Runs once the join reports connected. For a PC GO the local IP is read from the
        // interface; if no GO IP is known yet, the device listens on that IP and returns false, so
        // ConnectingState stops before handleConnected. For other GOs the IP received in GOInfo is
        // configured on the interface, and a failure returns the machine to AvailableState.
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
            if (!WifiP2pManagerCommonEx.configIPAddr(interfaceName, myIp, myIp)) {
                Utils.loge(TAG, "configureLocalIpAddr: configIPAddr failed!");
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
        // Starts joining the group a GO described. PC configs are converted first, and empty
        // fields give ERROR_WRONG_GO_INFO. The frequency and real GO MAC are read from the config,
        // discovery stops, and the GO address and port are kept for openP2pAuthConn. Returns OK
        // once the join has started; the outcome arrives later as CMD_CONNECT_STATE_CHANGED.
        String groupConfig = info.groupConfig;
        connectingGoType = info.getGoDeviceType();
        Utils.logi(TAG, "connectGroup, deviceType: " + connectingGoType);
        if (DEVICE_TYPE_PC.equals(connectingGoType)) {
            groupConfig = getGroupConfigForPc(groupConfig);
        }
        String goMac = info.goMac;
        String goIp = info.goIp;
        myIp = info.gcIp;

        if (TextUtils.isEmpty(groupConfig) || TextUtils.isEmpty(goMac) ||
            TextUtils.isEmpty(goIp) || TextUtils.isEmpty(myIp)) {
            Utils.loge(TAG, "connectGroup: wrong GOInfo: " + groupConfig + ", " +
                CommonUtils.toSecureStringMAC(goMac) + ", " +
                DeviceInfoUtils.toBehindHalfStrForPrint(goIp) + ", " +
                DeviceInfoUtils.toBehindHalfStrForPrint(myIp));
            return ERROR_WRONG_GO_INFO;
        }

        p2pFrequency = getFreqFromGroupConfig(groupConfig);
        connectingRealGoMac = getGoMacFromGroupConfig(groupConfig);
        Utils.logi(TAG, "connectGroup, p2pFrequency=" + p2pFrequency + " connectingRealGoMac="
            + CommonUtils.toSecureStringMAC(connectingRealGoMac));
        p2pManager.stopPeerDiscovery(channel, null);
        // Recording the GO here lets the connected state change copy it, with its IP, into
        // connectedDevices.
        connectingDevices.put(goMac, goIp);
        connectingGoIp = info.getGoIp();
        connectingGoPort = info.getGoPort();
        connectingGoMac = info.getGoMac();
        WifiP2pManagerCommonEx.magiclinkConnect(channel, groupConfig, new WifiP2pManager.ActionListener() {
            // A failed start is logged by reason, the pending timeout is dropped, and the machine
            // returns to AvailableState, whose entry fails any command still in progress.
            @Override
            public void onFailure(int reason) {
                handleConnectGroupFailed(reason);
                stateMachine.removeMessages(CMD_NEXT_COMMAND);
                stateMachine.transition(availableState);
            }

            @Override
            public void onSuccess() {
                Utils.logi(TAG, "connectGroup: onSuccess");
            }
        });
        // The wake lock lasts at most 15000 ms and is released in handleConnected() once the link
        // is up.
        if (DEVICE_TYPE_PC.equals(connectingGoType)) {
            acquirePartialWakeLock(TIMEOUT_CONNECT_PC);
        } else {
            acquirePartialWakeLock(TIMEOUT_CONNECT);
        }
        return OK;
    }

    /**
     * Double-checked locking. The volatile field is read once into a local; only a null result
     * takes the class lock and creates the instance.
     */
    public static P2pLinkManager getInstance() {
        P2pLinkManager p2pLinkManager = instance;
        if (p2pLinkManager != null) {
            return p2pLinkManager;
        }
        synchronized (P2pLinkManager.class) {
            if (instance == null) {
                instance = new P2pLinkManager();
            }
        }
        return instance;
    }

    /**
     * Serialises an outgoing connect request: command type 8, version 2, this device's MAC and IP
     * and the role fields, then GO fields when the content type is 1 and GC fields otherwise. A
     * missing info object leaves only the header, which the receiver parses into empty strings and
     * defaults.
     */
    private JSONObject connectRequestToJson(ConnectRequest request) {
        JSONObject json = new JSONObject();
        try {
            json.put("KEY_COMMAND_TYPE", CMD_CONNECT_REQUEST);
            json.put("KEY_VERSION", 2);
            json.put("KEY_MAC", this.myMac);
            json.put("KEY_IP", this.myIp);
            int contentType = request.getContentType();
            json.put("KEY_CONTENT_TYPE", contentType);
            json.put("KEY_ROLE", request.getRole());
            json.put("KEY_EXPECTED_ROLE", request.getExpectedRole());
            json.put("KEY_BRIDGE_SUPPORTED", request.isBridgeSupported());
            if (contentType == 1) {
                GOInfo goInfo = request.getGoInfo();
                if (goInfo == null) {
                    Utils.loge("P2pLinkManager", "connectRequestToJson: goInfo = null!");
                    return json;
                }
                json.put("KEY_GROUP_CONFIG", goInfo.getGroupConfig());
                json.put("KEY_GO_MAC", goInfo.getGoMac());
                json.put("KEY_GO_IP", goInfo.getGoIp());
                json.put("KEY_GC_MAC", goInfo.getGcMac());
                json.put("KEY_GC_IP", goInfo.getGcIp());
                json.put("KEY_GO_PORT", goInfo.getGoPort());
            } else {
                GCInfo gcInfo = request.getGcInfo();
                if (gcInfo == null) {
                    Utils.loge("P2pLinkManager", "connectRequestToJson: gcInfo = null!");
                    return json;
                }
                json.put("KEY_GC_MAC", gcInfo.getGcMac());
                json.put("KEY_GO_MAC", gcInfo.getGoMac());
                json.put("KEY_GC_CHANNEL_LIST", gcInfo.getChannelsInString());
                json.put("KEY_STATION_FREQUENCY", gcInfo.getStationFrequency());
                json.put("KEY_WIDE_BAND_SUPPORTED", gcInfo.isWideBandSupported());
            }
        } catch (JSONException e) {
            Utils.loge("P2pLinkManager", "connectRequestToJson: Exception: " + e.getMessage());
        }
        return json;
    }

    /**
     * Serialises a response with command type 9. A null response gives only type, version and MAC.
     * Content 1 adds GO fields, content 2 adds GC fields, and any other type adds KEY_RESULT.
     */
    private JSONObject connectResponseToJson(ConnectResponse response) {
        JSONObject json = new JSONObject();
        try {
            json.put("KEY_COMMAND_TYPE", CMD_CONNECT_RESPONSE);
            json.put("KEY_VERSION", 2);
            json.put("KEY_MAC", this.myMac);
            if (response == null) {
                Utils.loge("P2pLinkManager", "connectResponseToJson: response = null!");
                return json;
            }
            int contentType = response.getContentType();
            json.put("KEY_CONTENT_TYPE", contentType);
            json.put("KEY_IP", response.getRespIp());
            if (contentType == 1) {
                GOInfo goInfo = response.getGoInfo();
                if (goInfo == null) {
                    Utils.loge("P2pLinkManager", "connectResponseToJson: goInfo = null!");
                    return json;
                }
                json.put("KEY_GROUP_CONFIG", goInfo.getGroupConfig());
                json.put("KEY_GO_MAC", goInfo.getGoMac());
                json.put("KEY_GO_IP", goInfo.getGoIp());
                json.put("KEY_GC_MAC", goInfo.getGcMac());
                json.put("KEY_GC_IP", goInfo.getGcIp());
                json.put("KEY_GO_PORT", goInfo.getGoPort());
            } else if (contentType == 2) {
                GCInfo gcInfo = response.getGcInfo();
                if (gcInfo == null) {
                    Utils.loge("P2pLinkManager", "connectResponseToJson: gcInfo = null!");
                    return json;
                }
                json.put("KEY_GC_MAC", gcInfo.getGcMac());
                json.put("KEY_GO_MAC", gcInfo.getGoMac());
                json.put("KEY_GC_CHANNEL_LIST", gcInfo.getChannelsInString());
                json.put("KEY_STATION_FREQUENCY", gcInfo.getStationFrequency());
                json.put("KEY_WIDE_BAND_SUPPORTED", gcInfo.isWideBandSupported());
            } else {
                json.put("KEY_RESULT", response.getResult());
            }
        } catch (JSONException e) {
            Utils.loge("P2pLinkManager", "connectResponseToJson: Exception: " + e.getMessage());
        }
        return json;
    }

    /**
     * Creates a group as GO for a joining GC. Discovery stops, and the frequency is chosen from
     * the GC's 5G channel list and station frequency. Success is awaited in GroupCreatingState;
     * only failure is handled in the callback, where it ends the attempt in AvailableState.
     */
    private void createGroup(GCInfo gcInfo) {
        this.p2pManager.stopPeerDiscovery(this.channel, null);
        // For example, local channels [36, 149], a peer list of "149" and no usable station
        // frequency give the frequency of channel 149; if both sides support wide bandwidth, the
        // string becomes that number followed by "w".
        String finalFreq = String.valueOf(getGroupFrequency(gcInfo.channelsInString, gcInfo.stationFrequency));
        boolean isWideBandSupported = gcInfo.isWideBandSupported;
        if (isWideBandwidthSupported() && isWideBandSupported) {
            // "w" suffix asks for a wide bandwidth group
            finalFreq = finalFreq + "w";
        }
        Utils.logi("P2pLinkManager", "createGroup: finalFreq = " + finalFreq);
        WifiP2pManagerCommonEx.magiclinkCreateGroup(this.channel, finalFreq, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Utils.logi("P2pLinkManager", "createGroup: onSuccess");
            }

            @Override
            public void onFailure(int reason) {
                P2pLinkManager.this.handleCreateGroupFailed(reason);
                P2pLinkManager.this.stateMachine.removeMessages(3);
                P2pLinkManager.this.stateMachine.transition(P2pLinkManager.this.availableState);
            }
        });
    }

    /**
     * Creates a group with this device's advertised SSID and passphrase at the given frequency, so
     * a peer that already knows them can join without a request exchange. The callbacks only log;
     * the group itself arrives as CMD_CONNECTION_CHANGED in GroupCreatingState.
     */
    private void createGroupST(String ssid, String psw, int freq) {
        WifiP2pConfig config = new WifiP2pConfig.Builder().setGroupOperatingFrequency(freq).setNetworkName(ssid).setPassphrase(psw).build();
        p2pManager.createGroup(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Utils.logi("P2pLinkManager", "createGroupST:onSuccess");
            }

            @Override
            public void onFailure(int reason) {
                IntLogMessageHelper.logWithInt("createGroupST:onFailure, reason=", reason, "P2pLinkManager");
            }
        });
    }

    /**
     * Static entry point that forwards the connection to the singleton's handshake sender.
     */
    public static void sendHandshakeInfoToGo2(IAuthConnection authConnection, JSONObject handshakeInfo) {
        getInstance().sendHandshakeInfoToGo(authConnection);
    }

    /**
     * Same layout as connectRequestToJson except for command type 16, which the receiver routes to
     * its fast-connect handling.
     */
    private JSONObject fastConnectRequestToJson(ConnectRequest request) {
        JSONObject json = new JSONObject();
        try {
            json.put("KEY_COMMAND_TYPE", CMD_FAST_CONNECT_REQUEST);
            json.put("KEY_VERSION", 2);
            json.put("KEY_MAC", this.myMac);
            json.put("KEY_IP", this.myIp);
            int contentType = request.getContentType();
            json.put("KEY_CONTENT_TYPE", contentType);
            json.put("KEY_ROLE", request.getRole());
            json.put("KEY_EXPECTED_ROLE", request.getExpectedRole());
            json.put("KEY_BRIDGE_SUPPORTED", request.isBridgeSupported());
            if (contentType == 1) {
                GOInfo goInfo = request.getGoInfo();
                if (goInfo == null) {
                    Utils.loge("P2pLinkManager", "connectRequestToJson: goInfo = null!");
                    return json;
                }
                json.put("KEY_GROUP_CONFIG", goInfo.getGroupConfig());
                json.put("KEY_GO_MAC", goInfo.getGoMac());
                json.put("KEY_GO_IP", goInfo.getGoIp());
                json.put("KEY_GC_MAC", goInfo.getGcMac());
                json.put("KEY_GC_IP", goInfo.getGcIp());
                json.put("KEY_GO_PORT", goInfo.getGoPort());
            } else {
                GCInfo gcInfo = request.getGcInfo();
                if (gcInfo == null) {
                    Utils.loge("P2pLinkManager", "connectRequestToJson: gcInfo = null!");
                    return json;
                }
                json.put("KEY_GC_MAC", gcInfo.getGcMac());
                json.put("KEY_GO_MAC", gcInfo.getGoMac());
                json.put("KEY_GC_CHANNEL_LIST", gcInfo.getChannelsInString());
                json.put("KEY_STATION_FREQUENCY", gcInfo.getStationFrequency());
                json.put("KEY_WIDE_BAND_SUPPORTED", gcInfo.isWideBandSupported());
            }
        } catch (JSONException e) {
            Utils.loge("P2pLinkManager", "connectRequestToJson: Exception: " + e.getMessage());
        }
        return json;
    }

    /**
     * Decides how to reach the peer for the fast path. An existing WLAN connection gives the WLAN
     * type. A BR link gives the BR type unless the device still needs verification. Otherwise the
     * result is 0, and openConnectedAuthConn opens a BR auth connection itself.
     */
    private int findConnectedAuthConnType(DeviceInfo peerDeviceInfo, String peerIp) {
        SessionAttribute attr = new SessionAttribute(2);
        attr.setAttribute(1, new int[]{1, 2});
        if (SmartCommunication.getInstance().getConnectionInfo(peerIp, -1, attr) != null) {
            Utils.logi("P2pLinkManager", "findConnectedAuthConn: use WLAN auth connection");
            return 33554432;
        }
        if (ConnectionManager.getInstance().isBrConnected(peerIp)) {
            Utils.logi("P2pLinkManager", "findConnectedAuthConn: use BR auth connection");
            ConnectionInfo connectionInfo = new ConnectionInfo();
            connectionInfo.setType(16777216);
            connectionInfo.setAuthConnType(16777216);
            connectionInfo.setDeviceInfo(peerDeviceInfo);
            connectionInfo.setPeerMac(peerDeviceInfo.getBrMac());
            if (BusManager.isDeviceNeedVerify(connectionInfo)) {
                Utils.logi("P2pLinkManager", "findConnectedAuthConn: BR auth need verify");
                return 0;
            }
            return 16777216;
        }
        // The BR capability check only adds a log line and does not change the result.
        if (!isBrCapabilityExist(peerIp)) {
            Utils.logi("P2pLinkManager", "openBrAuthConn: no br capability");
        }
        Utils.logi("P2pLinkManager", "findConnectedAuthConn: no existed WLAN or BR auth connection");
        return 0;
    }

    private void getAuthConnByP2pMac(String targetP2pMac) {
        DeviceInfo deviceInfo = null;
        List<String> devIdList = BusManager.getOnlineDevices();
        if (devIdList == null) {
            Utils.loge("P2pLinkManager", "getAuthConnByP2pMac: list = null!");
            return;
        }
        Iterator<String> it = devIdList.iterator();
        while (true) {
            if (it.hasNext()) {
                DeviceInfo info = BusManager.getDeviceInfo(it.next());
                if (info != null && targetP2pMac.equalsIgnoreCase(info.getP2pMac())) {
                    deviceInfo = info;
                    break;
                }
            } else {
                break;
            }
        }
        if (deviceInfo == null) {
            Utils.loge("P2pLinkManager", "getAuthConnByP2pMac: can't get target device info!");
            return;
        }
        String deviceId = deviceInfo.getDeviceId();
        String deviceIp = deviceInfo.getDeviceIp();
        int devicePort = deviceInfo.getDevicePort();
        AuthConn authConn = WifiAuthManager.getInstance().getOnlineAuthConn(deviceId, deviceIp, devicePort);
        if (authConn == null) {
            Utils.loge("P2pLinkManager", "getAuthConnByP2pMac: can't get authConn!");
            return;
        }
        Utils.logi("P2pLinkManager", "getAuthConnByP2pMac: connectionRepository.put: peerMac = " + CommonUtils.toSecureStringMAC(targetP2pMac) + ", connection = " + authConn);
        this.connectionRepository.put(targetP2pMac, authConn);
    }

    /**
     * Linear search over the online devices for a P2P MAC, ignoring case. Returns null when the
     * list is missing or nothing matches.
     */
    private DeviceInfo getDeviceInfoByP2pMac(String targetP2pMac) {
        List<String> devIdList = BusManager.getOnlineDevices();
        DeviceInfo deviceInfo = null;
        if (devIdList == null) {
            Utils.loge("P2pLinkManager", "getAuthConnByP2pMac: list = null!");
            return null;
        }
        Iterator<String> it = devIdList.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            DeviceInfo info = BusManager.getDeviceInfo(it.next());
            if (info != null && targetP2pMac.equalsIgnoreCase(info.getP2pMac())) {
                deviceInfo = info;
                break;
            }
        }
        return deviceInfo;
    }

    /**
     * Frequency for a fast-created group. The station frequency is refreshed, then matched against
     * the peer's advertised channel list and station frequency through getGroupFrequency.
     */
    private int getFinalFreq(P2pInfo info) {
        int sFreq = info.getStationFrequency();
        String channelList = info.getChannelList();
        updateNetworkInfo();
        return getGroupFrequency(channelList, sFreq);
    }

    /**
     * Uses the remote-expected-role table. The peer's role and expectation, this device's role,
     * its GO MAC and the peer's GO MAC decide whether this side becomes GO (2), GC (3) or bridge
     * GC (4), or refuses with a negative code.
     */
    private int getFinalRoleWithPeerExpectedRole(int peerRole, int peerExpectedRole, String peerP2pMac, boolean isBrEnabled) {
        return new RoleDecisionMaker(this.myRole, peerRole).getDecisionWithRemoteExpectedRole(peerExpectedRole, getGoMac(), peerP2pMac, isBrEnabled);
    }

    /**
     * Field 3 of a line-separated config is the frequency, so name, MAC, passphrase and 5180 on
     * four lines give 5180. Fewer than four fields, or a field that is not a number, give 0.
     */
    private int getFreqFromGroupConfig(String groupConfig) {
        String[] configSet = groupConfig.split(System.lineSeparator());
        if (configSet.length < 4) {
            Utils.loge("P2pLinkManager", "getFreqFromGroupConfig: wrong config=" + groupConfig);
            return 0;
        }
        try {
            return Integer.parseInt(configSet[3]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Describes this device as the joining side: its MAC, the GO MAC when it already is a GC, its
     * 5G channels as a string and the refreshed station frequency. Returns null when there is no
     * channel list, since the GO could not choose a frequency from it.
     */
    private GCInfo getGCInfo(boolean isWideBandSupported) {
        String channels5GInString = NetworkUtils.channelListToString(this.channels5G);
        if (TextUtils.isEmpty(channels5GInString)) {
            Utils.loge("P2pLinkManager", "getGCInfo: channels5GInString = null!");
            return null;
        }
        updateNetworkInfo();
        return new GCInfo(this.myMac, getGoMac(), channels5GInString, this.stationFrequency, isWideBandSupported);
    }

    /**
     * Describes this device's group to a joining peer: group config, local MAC and IP as GO, and
     * an IP for the peer. The peer's IP is reused from connectedDevices or connectingDevices when
     * it differs from ours; otherwise it is requested from the platform and reserved in
     * connectingDevices. It can end up empty.
     */
    private GOInfo getGoInfo(String peerMac) {
        String groupConfig = getGroupConfig();
        if (TextUtils.isEmpty(groupConfig)) {
            Utils.loge("P2pLinkManager", "getGoInfo: groupConfig = null!");
            return null;
        }
        String peerIp = this.connectedDevices.get(peerMac);
        if (TextUtils.isEmpty(peerIp) || peerIp.equals(this.myIp)) {
            peerIp = this.connectingDevices.get(peerMac);
            if (TextUtils.isEmpty(peerIp) || peerIp.equals(this.myIp)) {
                int count = 0;
                // retry an empty or already taken answer up to three times
                while (true) {
                    // Trace: an empty answer with count below 3 sleeps 20 ms and asks again; a
                    // non-empty free answer ends the loop; a taken answer is asked again until
                    // count reaches 3 and then replaced by "". At most four requests are made.
                    peerIp = WifiP2pManagerCommonEx.applyMagiclinkIp(peerMac);
                    if (TextUtils.isEmpty(peerIp) && count < 3) {
                        try {
                            Utils.logi("P2pLinkManager", "getGoInfo: sleep 20ms");
                            Thread.sleep(20L);
                        } catch (InterruptedException e) {
                            Utils.loge("P2pLinkManager", "getGoInfo: sleep blocked");
                        }
                        count++;
                        continue;
                    }
                    if (!isIpAlreadyAssigned(peerIp)) {
                        break;
                    }
                    if (TextUtils.isEmpty(peerIp) || count >= 3) {
                        peerIp = "";
                        break;
                    }
                    count++;
                }
                if (TextUtils.isEmpty(peerIp)) {
                    Utils.loge("P2pLinkManager", "getGoInfo: after applyMagiclinkIp, peerIp = null!");
                } else {
                    this.connectingDevices.put(peerMac, peerIp);
                }
            }
        }
        // An empty peer IP is still sent, and the receiving connectGroup rejects it with
        // ERROR_WRONG_GO_INFO.
        return new GOInfo(groupConfig, this.myMac, this.myIp, peerMac, peerIp);
    }

    /**
     * GO MAC recorded by openP2pAuthConn; empty until this device has joined a group.
     */
    private String getGoMac() {
        Utils.logi("P2pLinkManager", "getGoMac: goMac = " + CommonUtils.toSecureStringMAC(this.connectedGoMac));
        return this.connectedGoMac;
    }

    /**
     * Field 1 of a line-separated config is the GO MAC. Returns "" when the config has fewer than
     * four fields.
     */
    private String getGoMacFromGroupConfig(String groupConfig) {
        String[] configSet = groupConfig.split(System.lineSeparator());
        if (configSet.length >= 4) {
            return configSet[1];
        }
        Utils.loge("P2pLinkManager", "getGoMacFromGroupConfig: wrong config=" + groupConfig);
        return "";
    }

    /**
     * Reads the platform's current group config and rebuilds it with field 1 replaced by this
     * device's MAC, keeping name, passphrase and frequency. Fields after the fourth are dropped,
     * and a config with fewer than four fields gives "".
     */
    private String getGroupConfig() {
        String rawConfig = WifiP2pManagerCommonEx.getGroupConfigInfo();
        String[] configSet = rawConfig.split(System.lineSeparator());
        if (configSet.length < 4) {
            Utils.loge("P2pLinkManager", "getGroupConfig: wrong config: " + rawConfig);
            return "";
        }
        String bssid = P2pUtils.getMacAddress();
        return configSet[0] + System.lineSeparator() + bssid + System.lineSeparator() + configSet[2] + System.lineSeparator() + configSet[3];
    }

    /**
     * Converts a PC config of at least five '#'-separated fields into the five-line form, so
     * "N#M#P#5180#1" becomes N, M, P, 5180 and 1 on separate lines. A non-numeric frequency
     * becomes 0, and fewer than five fields give "", which connectGroup rejects.
     */
    private String getGroupConfigForPc(String groupConfig) {
        String[] configSet = groupConfig.split("#");
        if (configSet.length < 5) {
            Utils.loge("P2pLinkManager", "getGroupConfigForPc: wrong config=" + groupConfig);
            return "";
        }
        int freq = 0;
        try {
            freq = Integer.parseInt(configSet[3]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return configSet[0] + System.lineSeparator() + configSet[1] + System.lineSeparator() + configSet[2] + System.lineSeparator() + freq + System.lineSeparator() + configSet[4];
    }

    /**
     * Chooses a frequency both sides support. With both channel lists known, it prefers this
     * device's station frequency and then the peer's, each only if its channel is in both lists,
     * and then the first local 5G channel found in the peer's list. Failing that, a 2.4 GHz
     * station frequency of this device, then of the peer, is used, and 2412 is the last fallback.
     */
    private int getGroupFrequency(String remoteChannel5GList, int remotePppoeFreq) {
        updateNetworkInfo();
        int[] remoteChannelList = NetworkUtils.stringToChannelList(remoteChannel5GList);
        int[] localChannelList = this.channels5G;
        if (!(localChannelList == null || remoteChannelList == null)) {
            if (NetworkUtils.isInChannelList(NetworkUtils.frequencyToChannel(this.stationFrequency), this.channels5G) && NetworkUtils.isInChannelList(NetworkUtils.frequencyToChannel(this.stationFrequency), remoteChannelList)) {
                return this.stationFrequency;
            }
            if (NetworkUtils.isInChannelList(NetworkUtils.frequencyToChannel(remotePppoeFreq), this.channels5G) && NetworkUtils.isInChannelList(NetworkUtils.frequencyToChannel(remotePppoeFreq), remoteChannelList)) {
                return remotePppoeFreq;
            }
            int[] channel = this.channels5G;
            for (int channel5G : channel) {
                Utils.logi("P2pLinkManager", "getGroupFrequency: channel5G = " + channel5G);
                if (NetworkUtils.isInChannelList(channel5G, remoteChannelList)) {
                    return NetworkUtils.channelToFrequency(channel5G);
                }
            }
            Utils.loge("P2pLinkManager", "generateFrequency: no suitable 5G frequency!");
        }
        if (NetworkUtils.is2GBand(this.stationFrequency)) {
            return this.stationFrequency;
        }
        if (NetworkUtils.is2GBand(remotePppoeFreq)) {
            return remotePppoeFreq;
        }
        return 2412;
    }

    private String getLastP2pGoMac() {
        return this.lastP2pGoMac;
    }

    /**
     * A peer without device info counts as version 1, which makes disconnect and reuse finish
     * locally instead of waiting for a version 2 response.
     */
    private int getPeerP2pVersion(String peerP2pMac) {
        DeviceInfo info = getDeviceInfoByP2pMac(peerP2pMac);
        if (info == null) {
            Utils.logi("P2pLinkManager", "getPeerP2pVersion:info is null, mac=" + CommonUtils.toSecureStringMAC(peerP2pMac));
            return 1;
        }
        return info.getP2pInfo().getVersion();
    }

    private void handleBrAuthConnOpenFail() {
        // A background BR failure only matters in WaitingInfoState with a command in flight. The
        // state goes back to 0, and if the request already went out by broadcast the wait restarts
        // with a fresh 15000 ms timeout.
        if (this.stateMachine.getCurrentState() != this.waitingInfoState) {
            return;
        }
        Command command = this.currentCommand;
        if (command == null) {
            return;
        }
        command.setAuthConnState(0);
        if (command.isConnReqSendViaBroadcast()) {
            this.stateMachine.removeMessages(3);
            this.stateMachine.transition(this.waitingInfoState);
            this.stateMachine.sendMessageDelayed(3, 15000L);
        }
    }

    private void handleBrAuthConnOpened(IAuthConnection connection) {
        // A background BR success in WaitingInfoState. A connection with no command, or one for
        // another device, is closed. For the target the state becomes 1, and a request that so far
        // went only by broadcast is also sent over the new connection with a newly assigned GC IP.
        Command command = this.currentCommand;
        if (command == null) {
            BusManager.closeAuthConn(connection);
            return;
        }
        String peerMac = connection.getP2pMacAddr();
        if (peerMac == null || "".equals(peerMac)) {
            Utils.loge("P2pLinkManager", "handleBrAuthConnOpened: peerMac = null!");
        } else if (!peerMac.equalsIgnoreCase(command.getTargetMac())) {
            Utils.logi("P2pLinkManager", "current target mac is not equals auth peer mac");
            BusManager.closeAuthConn(connection);
        } else {
            command.setAuthConnState(1);
            if (command.isConnReqSendViaBroadcast() && !command.isConnReqSendViaAuthConn()) {
                String assignedGcIp = assignIp(command.getTargetMac());
                if (assignedGcIp == null || "".equals(assignedGcIp)) {
                    Utils.loge("P2pLinkManager", "handleBrAuthConnOpened: assignGcIP = null!");
                    return;
                }
                handleFastConnectViaAuthConn(this.localP2pGoMac, assignedGcIp, command.getFinalFreq(), command.isBridgeSupported());
            }
        }
    }

    /**
     * What a joining device tells a GO so it can pick the group frequency: its MAC, the GO MAC
     * when it already is a GC, its 5G channel list as a string, its station frequency and whether
     * it supports wide bandwidth.
     */
    private static class GCInfo {
        private String channelsInString;

        private String gcMac;

        private String goMac;

        private int stationFrequency;

        private boolean isWideBandSupported;

        GCInfo(String gcMac, String goMac, String channelsInString, int stationFrequency, boolean isWideBandSupported) {
            this.gcMac = gcMac;
            this.goMac = goMac;
            this.channelsInString = channelsInString;
            this.stationFrequency = stationFrequency;
            this.isWideBandSupported = isWideBandSupported;
        }

        String getChannelsInString() {
            return this.channelsInString;
        }

        String getGcMac() {
            return this.gcMac;
        }

        String getGoMac() {
            return this.goMac;
        }

        int getStationFrequency() {
            return this.stationFrequency;
        }

        boolean isWideBandSupported() {
            return this.isWideBandSupported;
        }

        void setGcMac(String gcMac) {
            this.gcMac = gcMac;
        }
    }

    public interface Listener {
        /**
         * Notify that the P2P link connection is established.
         * Service can use ip for next connection process.
         *
         * @param requestId request ID.
         * @param peerMac P2P device mac address.
         * @param ip P2P device ip address.
         */
        void onConnected(int requestId, String peerMac, String ip);

        /**
         * Notify that the P2P link connection failed.
         *
         * @param requestId request ID to identify which inner connect request.
         * @param peerMac P2P device mac address.
         * @param reason Link connection failure reason
         */
        void onConnectFailed(int requestId, String peerMac, int reason);
    }

    private boolean handleConnectCommand(Message msg) {
        // Starts a queued connect on the state machine. myMac is refreshed first because requests
        // carry it. An unconnected peer goes to handleRealConnectCommand, while a connected one is
        // reused if the requested role fits. Returns false when the command has already ended, so
        // AvailableState takes the next one.
        Object msgObj = msg.obj;
        if (!(msgObj instanceof Command)) {
            Utils.loge("P2pLinkManager", "handleConnectCommand: no Command content!");
            return false;
        }
        myMac = P2pUtils.getBaseMacAddress();
        currentCommand = (Command) msgObj;
        currentPeerMac = currentCommand.targetMac;
        IntLogStringBuilderHelper.appendAndLog(new StringBuilder("handleConnectCommand: requestId="),
            currentCommand.getRequestId(), "P2pLinkManager");
        Iterator<Map.Entry<String, String>> it = connectedDevices.entrySet()
                .iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            Utils.logi("P2pLinkManager",
                "connectedDevices ip = " + DeviceInfoUtils.toBehindHalfStrForPrint(entry.getValue()));
            Utils.logi("P2pLinkManager",
                "connectedDevices mac = " + CommonUtils.toSecureStringMAC(entry.getKey()));
        }
        if (!connectedDevices.containsKey(currentPeerMac)) {
            return handleRealConnectCommand();
        } else {
            int expectedRole = currentCommand.getExpectedRole();
            Utils.loge("P2pLinkManager",
                IntLogMessageHelper.buildMessage("expectedRole=", expectedRole, ", myRole=")
                    .append(myRole).toString());
            // Reuse is refused only for a normal command whose expected role is not AUTO, not GC
            // while this device is not GO, and not GO while it is GO. Example: expected GO with
            // myRole GC fails with ERROR_CONNECTED_WITH_MISMATCHED_ROLE.
            if ((expectedRole != ROLE_GC || myRole == ROLE_GO) && (expectedRole != ROLE_GO
                || myRole != ROLE_GO) && expectedRole != ROLE_AUTO && !currentCommand.isFastConnect()) {
                Utils.loge("P2pLinkManager", "handleConnectCommand: connected with mismatched role!");
                handleConnectFailed(ERROR_CONNECTED_WITH_MISMATCHED_ROLE);
                return false;
            }
            Utils.logi("P2pLinkManager", "handleConnectCommand: connected with right role.");
            if (TextUtils.isEmpty(connectedDevices.get(currentPeerMac))) {
                Utils.loge("P2pLinkManager", "handleConnectCommand: P2P link is used by another service.");
                handleConnectFailed(ERROR_LINK_USED_BY_ANOTHER_SERVICE);
                return false;
            }
            // The existing link is shared instead of building a new one, and reuseLink reports the
            // result to the listener.
            reuseLink(currentCommand.pid, currentPeerMac);
            return true;
        }
    }

    private void handleConnectFailed(int reason) {
        // Ends the current command with a failure. currentPeerMac and the waiting flag are cleared
        // whether or not a command exists. The fast-connect auth connection is closed if it was
        // opened, the listener and error reporter get the reason, and currentCommand is cleared.
        // AvailableState.enter calls this on every entry, and it returns early when nothing is
        // pending.
        String peerMac = this.currentPeerMac;
        this.currentPeerMac = "";
        isWaitingConnection = false;
        Command command = this.currentCommand;
        if (command == null) {
            Utils.loge("P2pLinkManager", "handleConnectFailed: currentCommand = null!");
            return;
        }
        Listener listener = command.getListener();
        if (listener == null) {
            Utils.loge("P2pLinkManager", "handleConnectFailed: listener = null!");
            this.currentCommand = null;
            return;
        }
        if (this.currentCommand.isFastConnect() && this.currentCommand.getAuthConnState() == 1) {
            BusManager.closeAuthConn(connectionRepository.get(this.currentCommand.getTargetMac()));
        }
        listener.onConnectFailed(this.currentCommand.getRequestId(), this.currentCommand.getTargetMac(), reason);
        ReportConstructErrorType errorReporter = this.mReportConstructErrorType;
        if (errorReporter != null) {
            errorReporter.reportConnectException(CommonUtils.toSecureStringMAC(peerMac), 3, reason);
        }
        this.currentCommand = null;
    }

    private void handleConnectGroupFailed(int reason) {
        // Reasons are WifiP2pManager codes: 1 is P2P_UNSUPPORTED and 2 is BUSY. Only BUSY while
        // the soft AP is on becomes ERROR_RESOURCE_OCCUPIED_BY_AP; the peer is told when this
        // device was answering its request, and a local command fails. Every reason clears
        // connectingDevices.
        connectingDevices.clear();
        if (reason == 1) {
            StringBuilderLogHelper.logWithValue("connectGroup failed since p2p is unsupported, code=", reason,
                "P2pLinkManager");
        } else if (reason == 2) {
            StringBuilderLogHelper.logWithValue("connectGroup failed since p2p maybe used by other service, code=",
                reason, "P2pLinkManager");
            if (isApEnabled) {
                Utils.loge("P2pLinkManager", "ap is enabled, p2p connect fail");
                if (currentCommand == null && isReplyRequired) {
                    postConnectGroupFail(ERROR_RESOURCE_OCCUPIED_BY_AP);
                }
                handleConnectFailed(ERROR_RESOURCE_OCCUPIED_BY_AP);
            }
        } else {
            StringBuilderLogHelper.logWithValue("connectGroup failed, code=", reason, "P2pLinkManager");
        }
    }

    private boolean handleConnectRequest(JSONObject root) {
        // Answers a connect request from a peer. The peer MAC becomes currentPeerMac and a reply
        // is marked as owed. The role this device takes comes from the peer's role, expected role,
        // bridge support and the GO MAC it names. Decisions 2, 3 and 4 go to their handlers, and a
        // negative decision is sent back as the result.
        int version = root.optInt("KEY_VERSION", 2);
        currentPeerMac = root.optString("KEY_MAC", "");
        String peerIp = root.optString("KEY_IP", "");
        Utils.logi("P2pLinkManager",
            IntLogMessageHelper.buildMessage("handleConnectRequest: version = ", version, ", peerMac = ")
                .append(CommonUtils.toSecureStringMAC(currentPeerMac)).append(", peerIp = ")
                .append(DeviceInfoUtils.toBehindHalfStrForPrint(peerIp)).toString());
        isReplyRequired = true;
        currentRequest = jsonToConnectRequest(root);
        int peerRole = currentRequest.getRole();
        int expectedRole = currentRequest.getExpectedRole();
        boolean peerBridgeSupported = currentRequest.isBridgeSupported();
        int contentType = currentRequest.getContentType();
        String peerGoMac = "";
        if (contentType == 1) {
            GOInfo goInfo = currentRequest.getGoInfo();
            if (goInfo != null) {
                peerGoMac = goInfo.getGoMac();
            }
        } else {
            if (currentRequest.getGcInfo() != null) {
                peerGoMac = currentRequest.getGcInfo().getGoMac();
            }
        }
        int myFinalRole = getFinalRoleWithPeerExpectedRole(peerRole, expectedRole, peerGoMac,
            peerBridgeSupported);
        IntLogMessageHelper.logWithValue("handleConnectRequest: myFinalRole = ", myFinalRole, "P2pLinkManager");
        switch (myFinalRole) {
            case 2:
                return handleConnectRequestAsGO(currentRequest);
            case 3:
                return handleConnectRequestAsGC(currentRequest);
            case 4:
                return handleConnectRequestAsBridgeGC(currentRequest, peerIp);
            default:
                ConnectResponse connectResponse = new ConnectResponse(3, "");
                connectResponse.setResult(myFinalRole);
                return postConnectResponse(currentPeerMac, connectResponse);
        }
    }

    private boolean handleConnectRequestAsGO(ConnectRequest request) {
        // This device will be GO, so the peer must have sent GC info; GO info means both sides
        // want to be GO. An existing group is offered at once with a GO description and a reuse.
        // Otherwise a group is created and the answer waits in GroupCreatingState, up to 5000 ms,
        // for handleGroupCreated.
        GCInfo gcInfo = null;
        if (request.getContentType() != 2) {
            Utils.loge("P2pLinkManager", "handleConnectRequestAsGO: CONTENT_TYPE_GO_INFO.");
            ConnectResponse connectResponse = new ConnectResponse(3, "");
            connectResponse.setResult(ERROR_BOTH_GO);
            postConnectResponse(currentPeerMac, connectResponse);
            return false;
        } else {
            Utils.logi("P2pLinkManager", "handleConnectRequestAsGO: CONTENT_TYPE_GC_INFO.");
            gcInfo = request.getGcInfo();
            if (gcInfo == null) {
                Utils.loge("P2pLinkManager", "handleConnectRequestAsGO: gcInfo = null!");
                ConnectResponse connectResponse = new ConnectResponse(3, "");
                connectResponse.setResult(ERROR_WRONG_GC_INFO);
                postConnectResponse(currentPeerMac, connectResponse);
                return false;
            }
            if (myRole == ROLE_GO) {
                ConnectResponse connectResponse = new ConnectResponse(1, myIp);
                connectResponse.setGoInfo(getGoInfo(gcInfo.getGcMac()));
                if (postConnectResponse(currentPeerMac, connectResponse)) {
                    sharelinkReuse();
                    return true;
                }
                Utils.loge("P2pLinkManager", "handleConnectRequestAsGO: failed to postConnectResponse!");
                return false;
            } else {
                createGroup(gcInfo);
                stateMachine.removeMessages(3);
                stateMachine.transition(groupCreatingState);
                stateMachine.sendMessageDelayed(3, 5000L);
                return true;
            }
        }
    }

    private boolean handleConnectRequestAsGC(ConnectRequest request) {
        // This device will be GC. If the peer sent GC info, it is answered with this device's own
        // GC info so the peer creates the group. If it sent GO info, the group is joined and
        // ConnectingState waits 15000 ms; a join that cannot start is sent back as the result.
        if (request.getContentType() == 2) {
            Utils.logi("P2pLinkManager", "handleConnectRequestAsGC: CONTENT_TYPE_GC_INFO.");
            ConnectResponse rsp = new ConnectResponse(2, "");
            rsp.setGcInfo(getGCInfo(true));
            postConnectResponse(currentPeerMac, rsp);
            return true;
        }
        Utils.logi("P2pLinkManager", "handleConnectRequestAsGC: CONTENT_TYPE_GO_INFO.");
        GOInfo goInfo = request.getGoInfo();
        if (goInfo == null) {
            Utils.loge("P2pLinkManager", "handleConnectRequestAsGC: goInfo = null!");
            ConnectResponse connectResponse = new ConnectResponse(3, "");
            connectResponse.setResult(ERROR_WRONG_GO_INFO);
            postConnectResponse(currentPeerMac, connectResponse);
            return false;
        }
        int ret = connectGroup(goInfo);
        if (ret == 0) {
            stateMachine.removeMessages(3);
            stateMachine.transition(connectingState);
            if ("PC".equals(connectingGoType)) {
                stateMachine.sendMessageDelayed(3, 15000L);
            } else {
                stateMachine.sendMessageDelayed(3, 15000L);
            }
            return true;
        } else {
            ConnectResponse connectResponse = new ConnectResponse(3, "");
            connectResponse.setResult(ret);
            postConnectResponse(currentPeerMac, connectResponse);
            return false;
        }
    }

    private boolean handleConnectRequestAsBridgeGC(ConnectRequest request, String peerIp) {
        // This device may act as a bridge because it is a GC or has no role. With GO info and no
        // role it simply joins, also recording the requester's IP. With a role, only a peer whose
        // GO is already our GO succeeds, with result 0 and a reuse; any other GO gives
        // ERROR_PEER_GC_CONNECTED_TO_ANOTHER_DEVICE. GC info goes to the relay path.
        boolean isConnRequestHandled = false;
        if (request.getContentType() == 1) {
            Utils.logi("P2pLinkManager", "handleConnectRequestAsBridgeGC: CONTENT_TYPE_GO_INFO.");
            GOInfo goInfo = request.getGoInfo();
            if (goInfo == null) {
                Utils.loge("P2pLinkManager", "handleConnectRequestAsBridgeGC: goInfo = null!");
                ConnectResponse connectResponse = new ConnectResponse(3, "");
                connectResponse.setResult(ERROR_WRONG_GO_INFO);
                postConnectResponse(currentPeerMac, connectResponse);
                return false;
            }
            if (myRole == ROLE_NONE) {
                int ret = connectGroup(goInfo);
                if (ret == 0) {
                    connectingDevices.put(currentPeerMac, peerIp);
                    stateMachine.removeMessages(3);
                    stateMachine.transition(connectingState);
                    stateMachine.sendMessageDelayed(3, 15000L);
                    isConnRequestHandled = true;
                } else {
                    ConnectResponse connectResponse = new ConnectResponse(3, "");
                    connectResponse.setResult(ret);
                    postConnectResponse(currentPeerMac, connectResponse);
                    isConnRequestHandled = false;
                }
            } else {
                String myGoMac = getGoMac();
                String peerGoMac = goInfo.getGoMac();
                Utils.logi("P2pLinkManager",
                    "handleConnectRequestAsBridgeGC: peerGoMac = " + CommonUtils.toSecureStringMAC(peerGoMac));
                if (!TextUtils.isEmpty(myGoMac) && myGoMac.equalsIgnoreCase(peerGoMac)) {
                    ConnectResponse connectResponse = new ConnectResponse(3, myIp);
                    connectResponse.setResult(0);
                    sharelinkReuse();
                    postConnectResponse(currentPeerMac, connectResponse);
                    isConnRequestHandled = false;
                } else {
                    ConnectResponse connectResponse = new ConnectResponse(3, myIp);
                    connectResponse.setResult(ERROR_PEER_GC_CONNECTED_TO_ANOTHER_DEVICE);
                    postConnectResponse(currentPeerMac, connectResponse);
                    isConnRequestHandled = false;
                }
            }
            return isConnRequestHandled;
        }
        return handleConnectRequestAsBridgeGCWithGcInfo(request);
    }

    private boolean handleConnectRequestAsBridgeGCWithGcInfo(ConnectRequest request) {
        // Relays the peer's GC info to this device's GO as a new request and waits 16000 ms for
        // the GO's reply. currentPeerMac becomes the GO MAC so that reply is accepted. If the send
        // fails, the requesting GC gets ERROR_POST_MESSAGE_FAILED.
        boolean isConnRequestHandled;
        Utils.logi("P2pLinkManager", "handleConnectRequestAsBridgeGC: "
            + "CONTENT_TYPE_GC_INFO.");
        GCInfo gcInfo = request.getGcInfo();
        if (gcInfo == null) {
            Utils.loge("P2pLinkManager", "handleConnectRequestAsBridgeGC: " + "gcInfo = null!");
            ConnectResponse connectResponse = new ConnectResponse(3, "");
            connectResponse.setResult(ERROR_WRONG_GC_INFO);
            postConnectResponse(currentPeerMac, connectResponse);
            isConnRequestHandled = false;
        } else {
            ConnectRequest reqToGo = new ConnectRequest(2,
                request.getRole(), request.getExpectedRole(), request.isBridgeSupported());
            reqToGo.setGcInfo(gcInfo);
            currentPeerMac = getGoMac();
            if (postConnectRequest(currentPeerMac, reqToGo)) {
                stateMachine.removeMessages(3);
                stateMachine.transition(waitingInfoState);
                stateMachine.sendMessageDelayed(3, 16000L);
                isConnRequestHandled = true;
            } else {
                Utils.loge("P2pLinkManager", "handleConnectRequestAsBridgeGC: "
                    + "failed to postConnectRequest!");
                ConnectResponse connectResponse = new ConnectResponse(3, myIp);
                connectResponse.setResult(ERROR_POST_MESSAGE_FAILED);
                postConnectResponse(gcInfo.getGcMac(), connectResponse);
                isConnRequestHandled = false;
            }
        }
        return isConnRequestHandled;
    }

    private boolean handleConnectResponse(JSONObject root) {
        // Handles the answer to this device's request. A success result from a peer not yet in
        // connectedDevices, while this device is not a GC, is re-posted every 100 ms until the
        // group change records the peer or the state's timeout ends the wait. Failures of fast
        // commands go to the retry logic, and everything else is handled by role.
        int version = root.optInt("KEY_VERSION", 2);
        currentPeerMac = root.optString("KEY_MAC", "");
        Utils.logi("P2pLinkManager",
            IntLogMessageHelper.buildMessage("handleConnectResponse: version = ", version, ", peerMac = ")
                .append(CommonUtils.toSecureStringMAC(currentPeerMac)).toString());
        currentResponse = jsonToConnectResponse(root);
        if (currentResponse.getContentType() == 3) {
            int result = currentResponse.getResult();
            if (result == 0) {
                if (!(connectedDevices.containsKey(currentPeerMac)) && myRole != ROLE_GC) {
                    stateMachine.sendMessageDelayed(CMD_CONNECT_RESPONSE, root, 100L);
                    return true;
                }
            }
        }

        Command command = currentCommand;
        if (command != null && command.isFastConnect()
            && currentResponse.getResult() != 0) {
            return handleFastConnectResponseFail(root, currentResponse.getResult());
        }

        boolean ret;
        switch (myRole) {
            case 2:
                ret = handleConnectResponseAsGO(root, currentResponse);
                break;
            case 3:
                ret = handleConnectResponseAsGC(currentResponse);
                break;
            default:
                ret = handleConnectResponseAsNone(currentResponse);
                break;
        }
        return ret;
    }

    private void handleConcurrentConnected(String mac) {
        // Used after the peer's request won over ours: the peer is asked to count a reuse, and the
        // link is reused locally too, raising myP2pRef on success.
        if (TextUtils.isEmpty(mac)) {
            Utils.loge("P2pLinkManager", "handleConcurrentConnected: mac = null!");
            return;
        }
        if (!postReuse(mac)) {
            Utils.loge("P2pLinkManager", "handleConcurrentConnected: postReuse failure!");
            return;
        }
        WifiP2pManagerCommonEx.sharelinkReuse(context, channel,
            new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    myP2pRef++;
                    IntLogStringBuilderHelper.appendAndLog(
                        new StringBuilder("handleConcurrentConnected: sharelinkReuse: Success: myP2pRef = "),
                        myP2pRef, "P2pLinkManager");
                }

                @Override
                public void onFailure(int reason) {
                    StringBuilderLogHelper.logWithValue(
                        "handleConcurrentConnected: sharelinkReuse: onFailure: reason = ", reason,
                        "P2pLinkManager");
                }
            });
    }

    private void handleBroadcastConnectRequest(BroadcastPacket packet) {
        // Receiving side of a broadcast fast connect. The sender is treated as a GO that expects
        // GO, and only a GC decision continues. The device joins with the SSID and passphrase from
        // the sender's P2pInfo plus the GO MAC, IP, frequency and GC IP in the packet, then waits
        // 15000 ms in ConnectingState.
        DeviceInfo peerDeviceInfo = BusManager.getDeviceInfo(packet.getSrcDeviceId());
        if (peerDeviceInfo == null) {
            Utils.loge("P2pLinkManager", "handleBroadcastConnectRequest: peerDeviceInfo = null!");
            return;
        }
        currentPeerMac = peerDeviceInfo.getP2pMac().toLowerCase();
        int myFinalRole = getFinalRoleWithPeerExpectedRole(2, 2, currentPeerMac, true);
        if (myFinalRole != ROLE_GC) {
            IntLogMessageHelper.logWithValue("handleBroadcastConnectRequest:ignore, myFinalRole = ", myFinalRole,
                "P2pLinkManager");
            return;
        }
        P2pInfo peerP2pInfo = peerDeviceInfo.getP2pInfo();
        if (TextUtils.isEmpty(peerP2pInfo.getSsid()) || TextUtils.isEmpty(peerP2pInfo.getPassword())) {
            Utils.loge("P2pLinkManager", "handleBroadcastConnectRequest: peer ssid or password is empty");
            return;
        }
        connectingRealGoMac = packet.getGoMac();
        p2pManager.stopPeerDiscovery(channel, null);
        p2pFrequency = packet.getFreq();
        connectingGoIp = packet.getGoIp();
        connectingGoMac = currentPeerMac;
        myIp = packet.getTargetIp();
        if (packet.getGoListenPort() > 0) {
            connectingGoPort = packet.getGoListenPort();
        } else {
            connectingGoPort = peerP2pInfo.getListeningPort();
        }
        connectingDevices.put(currentPeerMac, connectingGoIp);
        connectingGoType = "";
        // ssid, GO mac, password and frequency, one per line
        String connectInfo = peerP2pInfo.getSsid() + System.lineSeparator() + connectingRealGoMac
            + System.lineSeparator() + peerP2pInfo.getPassword() + System.lineSeparator() + packet.getFreq();
        // A PC group config gets a fifth line containing "1".
        if (peerDeviceInfo.getDeviceTypeId() == DeviceInfoUtils.DeviceTypeEnum.PC.toNumber()) {
            connectingGoType = "PC";
            connectInfo = StringBuilderLogHelper.newBuilder(connectInfo).append(System.lineSeparator())
                .append("1").toString();
        }
        Utils.logi("P2pLinkManager",
            "handleBroadcastConnectRequest:connect " + CommonUtils.toSecureStringMAC(connectingRealGoMac)
                + " freq=" + packet.getFreq() + " goType=" + connectingGoType + " goPort="
                + DeviceInfoUtils.toFrontPortStrForPrint(connectingGoPort));
        // No callback is given; the join's outcome is handled through CMD_CONNECT_STATE_CHANGED
        // and the timeout in ConnectingState.
        WifiP2pManagerCommonEx.magiclinkConnect(channel, connectInfo, null);
        stateMachine.removeMessages(3);
        stateMachine.transition(connectingState);
        if ("PC".equals(connectingGoType)) {
            stateMachine.sendMessageDelayed(3, 15000L);
        } else {
            stateMachine.sendMessageDelayed(3, 15000L);
        }
    }

    private void handleBroadcastPacket(DeviceInfo info, BroadcastPacket packet) {
        // Packets addressed to another device are dropped. Only the fast connect command is
        // forwarded, with the sender's UDID stored so the handler can look up its device info.
        String receivedTargetMac = packet.getTargetMac();
        if (!(receivedTargetMac.equalsIgnoreCase(myMac))) {
            Utils.loge("P2pLinkManager", "handleBroadcastPacket: not target device = "
                + CommonUtils.toSecureStringMAC(receivedTargetMac));
            return;
        } else {
            Utils.logi("P2pLinkManager", "handleBroadcastPacket:receive BroadcastPacket from "
                + CommonUtils.toSecureStringMAC(info.getP2pMac()));
        }
        int commandType = packet.getCommandType();
        packet.setSrcDeviceId(info.getDeviceUdid());
        switch (commandType) {
            case CMD_FAST_CONNECT_REQUEST:
                stateMachine.sendMessage(CMD_FAST_CONNECT_REQUEST, packet);
                break;
            default:
                StringBuilderLogHelper.logWithValue("handleBroadcastPacket: unsupportted command type=",
                    commandType, "P2pLinkManager");
                break;
        }
    }

    private void handleBrAuthConnOpenedPC(IAuthConnection conn) {
        if (stateMachine.getCurrentState() != connectingState) {
            return;
        }
        Command command = currentCommand;
        if (command == null) {
            BusManager.closeAuthConn(conn);
            return;
        }
        String peerMac = conn.getP2pMacAddr();
        if (peerMac == null || "".equals(peerMac)) {
            Utils.loge("P2pLinkManager", "handleBrAuthConnOpenedPC: peerMac = null!");
            return;
        }
        if (!peerMac.equalsIgnoreCase(command.getTargetMac())) {
            Utils.logi("P2pLinkManager",
                "current target mac is not equals auth peer mac");
            return;
        }
        command.setAuthConnState(1);

        if (!(command.isConnReqSendViaBroadcast())
            || command.isConnReqSendViaAuthConn()) {
            return;
        }
        Utils.logi("P2pLinkManager", "handleBrAuthConnOpenedPC: send via auth conn");
        ConnectRequest request = new ConnectRequest(2, 5, 3, true);
        request.setGcInfo(
            new GCInfo(myMac, "", "", command.getFinalFreq(), false));
        if (!postFastConnectRequest(currentPeerMac, request)) {
            Utils.loge("P2pLinkManager", "handleBrAuthConnOpenedPC: postFastConnectRequest " + "failed");
        }
    }

    /**
     * Delays in ms for the timeout message: 16000 while waiting for a peer's reply, 15000 while
     * joining or removing, 5000 for group creation and 3000 for a single disconnect or reuse
     * response.
     */
    private static final int CONNECT_TIME_OUT = 16000;

    private static final int CONNECTING_TIME_OUT = 15000;

    private static final int CREATE_GROUP_TIME_OUT = 5000;

    private static final int DISCONNECT_TIME_OUT = 15000;

    private static final int DISCONNECT_SINGLE_TIME_OUT = 3000;

    private static final int ONE_SECOND_MILLIS = 1000;

    private static final int DELAY_HUNDRED_MILLIS = 100;

    private boolean handleConnectResponseAsGC(ConnectResponse connectResponse) {
        // Response received while this device is a GC. A result means the GO finished a relayed
        // request: failure disconnects from the GO and fails the command, and success reuses the
        // link and completes it. GO info names a target GC: with no local command it is passed
        // back to that GC, otherwise it goes to that GC as a new request and the wait continues
        // for 16000 ms.
        if (connectResponse.getContentType() == 2) {
            Utils.loge(TAG, "handleConnectResponseAsGC: CONTENT_TYPE_GC_INFO!");
            return false;
        }

        if (connectResponse.getContentType() == 3) {
            int result = connectResponse.getResult();
            IntLogMessageHelper.log("handleConnectResponseAsGC: result = ", result, TAG);
            if (result != 0) {
                postDisconnectCommand(getGoMac());
                handleConnectFailed(result);
                return false;
            } else {
                if (currentCommand != null) {
                    sharelinkReuse();
                    updateReference(currentCommand.getPid(), currentCommand.getTargetMac(), 1);
                    handleConnected(connectResponse.getRespIp());
                    return false;
                }
                return false;
            }
        }

        GOInfo goInfo = connectResponse.getGoInfo();
        if (goInfo == null) {
            Utils.loge(TAG, "handleConnectResponseAsGC: goInfo == null!");
            return false;
        }

        // From here on the exchange is addressed to the GC named in the GO info; a GC MAC equal to
        // ours is rejected.
        currentPeerMac = goInfo.getGcMac();
        if (myMac.equalsIgnoreCase(currentPeerMac)) {
            Utils.loge(TAG, "handleConnectResponseAsGC: error gcMac!");
            return false;
        }

        if (currentCommand == null) {
            ConnectResponse newConnectResponse = new ConnectResponse(1, myIp);
            newConnectResponse.setGoInfo(goInfo);
            sharelinkReuse();
            postConnectResponse(currentPeerMac, newConnectResponse);
            return false;
        }

        // Content GO info, role GC, expected role AUTO and bridge support, so the receiving GC
        // treats this device as the one relaying its GO.
        ConnectRequest newConnectRequest = new ConnectRequest(1, 3, 1, true);
        newConnectRequest.setGoInfo(goInfo);
        if (!postConnectRequest(currentPeerMac, newConnectRequest)) {
            return false;
        }
        stateMachine.removeMessages(3);
        stateMachine.transition(waitingInfoState);
        stateMachine.sendMessageDelayed(3, CONNECT_TIME_OUT);
        return true;
    }

    private boolean handleConnectResponseAsGO(JSONObject jsonObject,
        ConnectResponse connectResponse) {
        if (connectResponse.getContentType() != 3) {
            Utils.loge(TAG, "handleConnectResponseAsGO: not CONTENT_TYPE_RESULT!");
            return false;
        }

        int result = connectResponse.getResult();
        if (result == 0) {
            addConnectedDevice(currentPeerMac, connectResponse.getRespIp());
            handleConnected();
        } else {
            sharelinkRemoveGroup();
            handleConnectFailed(result);
        }
        return false;
    }

    private boolean handleConnectResponseAsNone(ConnectResponse connectResponse) {
        // Response received with no role. A result ends the command with the carried code. GC info
        // makes this device create the group and wait 5000 ms, and GO info makes it join and wait
        // 15000 ms.
        int connectResponseContentType = connectResponse.getContentType();
        switch (connectResponseContentType) {
            default:
                Utils.loge(TAG, "handleConnectResponseAsNone: CONTENT_TYPE_RESULT!");
                handleConnectFailed(connectResponse.getResult());
                return false;
            case 2:
                GCInfo gcInfo = connectResponse.getGcInfo();
                if (gcInfo == null) {
                    Utils.loge(TAG,
                        "handleConnectResponseAsNone: CONTENT_TYPE_GC_INFO: gcInfo = null!");
                    handleConnectFailed(ERROR_WRONG_GC_INFO);
                    return false;
                }

                createGroup(gcInfo);
                stateMachine.removeMessages(3);
                stateMachine.transition(groupCreatingState);
                stateMachine.sendMessageDelayed(3, CREATE_GROUP_TIME_OUT);
                return true;
            case 1:
                GOInfo goInfo = connectResponse.getGoInfo();
                if (goInfo == null) {
                    Utils.loge(TAG,
                        "handleConnectResponseAsNone: CONTENT_TYPE_GO_INFO: goInfo = null!");
                    handleConnectFailed(ERROR_WRONG_GO_INFO);
                    return false;
                }

                int result = connectGroup(goInfo);
                if (result == 0) {
                    stateMachine.removeMessages(3);
                    stateMachine.transition(connectingState);

                    if ("PC".equals(connectingGoType)) {
                        stateMachine.sendMessageDelayed(3, CONNECTING_TIME_OUT);
                    } else {
                        stateMachine.sendMessageDelayed(3, CONNECTING_TIME_OUT);
                    }
                    return true;
                } else {
                    StringBuilderLogHelper.log(
                        "handleConnectResponseAsNone: CONTENT_TYPE_GO_INFO: result = ", result, TAG);
                    handleConnectFailed(result);
                    return false;
                }
        }
    }

    private void handleConnected() {
        // Completes a connect. As GC it makes sure it is listening, opens the P2P auth connection
        // to the GO, releases the wake lock, syncs P2P info and answers the peer when a reply is
        // owed. The local command then completes with the IP from connectedDevices or from the
        // last response; if neither matches and the command was waiting, it fails with
        // ERROR_CONNECT_TIMEOUT.
        if (myRole == ROLE_GC) {
            Utils.logi(TAG, "handleConnected: ROLE_GC !");
            if (P2pManager.getInstance().startListening() <= 0) {
                P2pManager.getInstance().startListening(myIp);
            }

            openP2pAuthConn(connectingGoMac, connectingGoIp, connectingGoPort);
            releasePartialWakeLock();

            syncP2pInfo(3);
        }

        if (isReplyRequired && myRole == ROLE_GC) {
            ConnectResponse connectResponse = new ConnectResponse(3, myIp);
            connectResponse.setResult(0);
            postConnectResponse(currentPeerMac, connectResponse);
        }

        if (currentCommand == null) {
            Utils.loge(TAG, "handleConnected: currentCommand = null!");
            return;
        }

        String targetMac = currentCommand.getTargetMac();
        for (java.util.Map.Entry<String, String> entry : connectedDevices.entrySet()) {
            String peerMac = entry.getKey();
            Utils.logi(TAG, "handleConnected: peerMac = " + CommonUtils.toSecureStringMAC(peerMac)
                + ", targetMac = " + CommonUtils.toSecureStringMAC(targetMac));
            if (targetMac != null && targetMac.equalsIgnoreCase(peerMac)) {
                Utils.logi(TAG, "handleConnected: targetMac = peerMac");
                updateReference(currentCommand.getPid(), targetMac, 1);
                handleConnected(entry.getValue());
                sendBroadcastForRequestP2p(true); // connected success
                // Set when both sides requested each other; the reuse makes the peer's count match
                // ours.
                if (isWaitingReUse) {
                    handleConcurrentConnected(targetMac);
                    isWaitingReUse = false;
                }
                return;
            }
        }

        if (currentResponse != null && targetMac != null
            && targetMac.equalsIgnoreCase(currentPeerMac)) {
            updateReference(currentCommand.getPid(), targetMac, 1);
            handleConnected(currentResponse.getRespIp());
            return;
        }
        if (isWaitingConnection) {
            isWaitingConnection = false;
            handleConnectFailed(ERROR_CONNECT_TIMEOUT);
        }
    }

    private void handleConnectionDisabled(String mac) {
        // Called with the IP of a lost connection, which is compared with connectedDevices values;
        // the first matching entry is removed. When no connected peer remains, the group is
        // removed once per local user.
        boolean shouldDelete = false;
        String peerMac = null;
        Iterator<Map.Entry<String, String>> it = connectedDevices.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            if (entry.getValue().equals(mac)) {
                peerMac = entry.getKey();
                shouldDelete = true;
                Utils.loge(TAG, "handleConnectionDisabled: connectedDevices should remove peerMac"
                    + " : " + CommonUtils.toSecureStringMAC(peerMac));
                break;
            }
        }

        if (!shouldDelete) {
            Utils.loge(TAG, "handleConnectionDisabled: shouldDelete = false ");
            return;
        } else {
            Utils.loge(TAG, "handleConnectionDisabled: shouldDelete = TRUE ");
        }
        connectedDevices.remove(peerMac);

        if (!connectedDevices.isEmpty()) {
            Utils.loge(TAG, "handleConnectionDisabled: !connectedDevices.isEmpty() ");
            return;
        }

        IntLogStringBuilderHelper.log(new StringBuilder("handleConnectionDisabled: myP2pRef is : "),
            myP2pRef, TAG);
        // the count is taken once, removing groups may change myP2pRef
        int refCount = myP2pRef;
        if (refCount < 1) {
            return;
        }

        for (int i = 0; i < refCount; ++i) {
            sharelinkRemoveGroup();
        }
    }

    private void handleCreateGroupFailed(int reason) {
        // Same policy as handleConnectGroupFailed, applied to group creation: only BUSY with the
        // soft AP on is reported, to the peer when a reply is owed and to the local command.
        switch (reason) {
            case WifiP2pManager.ERROR:
                StringBuilderLogHelper.log("createGroup failed, code=", reason, TAG);
                break;
            case WifiP2pManager.BUSY:
                StringBuilderLogHelper.log(
                    "createGroup failed since p2p maybe used by other service, code=", reason, TAG);
                if (isApEnabled) {
                    Utils.loge(TAG, "ap is enabled, p2p connect fail");
                    if (currentCommand == null && isReplyRequired) {
                        postCreateGroupFail(ERROR_RESOURCE_OCCUPIED_BY_AP);
                    }
                    handleConnectFailed(ERROR_RESOURCE_OCCUPIED_BY_AP);
                }
                break;
            case WifiP2pManager.P2P_UNSUPPORTED:
                StringBuilderLogHelper.log("createGroup failed since p2p is unsupported, code=",
                    reason, TAG);
                break;
            default:
                StringBuilderLogHelper.log("createGroup failed, code=", reason, TAG);
                break;
        }
    }

    private void handleDisconnectCommand(Message msg) {
        // Disconnects one peer for one caller. "ALL" switches to the pid-wide path, and a peer the
        // pid holds no reference to is refused. The peer is told first, and so is the GO when this
        // device is a GC and the peer is someone else. After 100 ms, older peers or a device with
        // no role remove the link locally, while version 2 peers get 3000 ms to answer.
        if (!(msg.obj instanceof Command)) {
            Utils.loge(TAG, "handleDisconnectCommand: no Command content!");
            stateMachine.transition(availableState);
            return;
        }

        currentCommand = (Command) msg.obj;
        String targetMac = currentCommand.getTargetMac();
        int pid = currentCommand.getPid();
        if ("ALL".equalsIgnoreCase(targetMac)) {
            handleDisconnectCommandByPid(pid);
            return;
        }
        Map<String, Integer> existCount = referenceMap.get(pid);
        if (existCount == null || !existCount.containsKey(targetMac)) {
            Utils.loge(TAG, "handleDisconnectCommand: can't disconnect in this pid!" + " + mac = "
                + CommonUtils.toSecureStringMAC(targetMac));
            stateMachine.transition(availableState);
            return;
        }

        postDisconnectCommand(targetMac);

        String goMac = getGoMac();
        if (myRole == ROLE_GC && !targetMac.equalsIgnoreCase(goMac)) {
            postDisconnectCommand(goMac);
        }

        try {
            // The pause lets the queued disconnect messages go out before the group may be
            // removed.
            Thread.sleep(DELAY_HUNDRED_MILLIS);
        } catch (InterruptedException e) {
            Utils.loge(TAG, "handleDisconnectCommand: Thread sleep fail: " + e.getMessage());
        }

        currentCommand.setPrevSendCommand(5);

        int peerP2pVersion = getPeerP2pVersion(targetMac);
        if (peerP2pVersion < 2 || myRole == ROLE_NONE) {
            localSharelinkRemove(pid, targetMac);
            BusManager.closeAuthConn(connectionRepository.get(targetMac));
            stateMachine.sendMessageDelayed(3, DISCONNECT_TIME_OUT);
        } else {
            Utils.logi(TAG, "handleDisconnectCommand: need wait for disconnect response");
            stateMachine.sendMessageDelayed(3, DISCONNECT_SINGLE_TIME_OUT);
        }
    }

    private void handleDisconnectCommandByPid(int pid) {
        // Drops every link a pid holds. For each peer, one disconnect message and one group
        // removal are issued per reference, with a 1000 ms pause each: references A=2 and B=1 give
        // three removals and three seconds of sleep. The map is copied first because the removal
        // callbacks edit it.
        IntLogMessageHelper.log("handleDisconnectCommandByPid: pid = ", pid, TAG);
        synchronized (this) {
            Map<String, Integer> existCount = referenceMap.get(pid);
            if (existCount == null) {
                Utils.loge(TAG, "handleDisconnectCommandByPid: not connected in this pid = " + pid);
                stateMachine.transition(availableState);
                return;
            }
            Iterator<Map.Entry<String, Integer>> it =
                (new HashMap<>(existCount)).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Integer> entry = it.next();
                final String peerMac = entry.getKey();
                int refCount = entry.getValue();
                for (int j = 0; j < refCount; ++j) {
                    postDisconnectCommand(peerMac);

                    String goMac = getGoMac();
                    if (myRole == ROLE_GC && !peerMac.equalsIgnoreCase(goMac)) {
                        postDisconnectCommand(goMac);
                    }

                    try {
                        Thread.sleep(ONE_SECOND_MILLIS);
                    } catch (InterruptedException e) {
                        Utils.loge(TAG,
                            "handleDisconnectCommandByPid: Thread sleep fail: " + e.getMessage());
                    }

                    WifiP2pManagerCommonEx.sharelinkRemoveGroup(channel, interfaceName,
                        new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                updateReference(pid, peerMac, -1);
                                IntLogStringBuilderHelper.log(new StringBuilder(
                                    "handleDisconnectCommandByPid:"
                                            + " sharelinkRemoveGroup: Success: myP2pRef = "),
                                    myP2pRef, TAG);
                                requestP2pGroupInfo();
                                handleRemoveGroupSuccess();
                            }

                            @Override
                            public void onFailure(int reason) {
                                StringBuilderLogHelper.log(
                                    "handleDisconnectCommandByPid: sharelinkRemoveGroup: "
                                            + "onFailure: reason = ",
                                    reason, TAG);
                                checkMyP2pRefNeedToUpdate();
                                requestP2pGroupInfo();
                                handleRemoveGroupFailed();
                            }
                        });
                    myP2pRef--;
                }
            }
        }
        stateMachine.sendMessageDelayed(3, DISCONNECT_TIME_OUT);
    }

    private void handleDisconnectRequest(JSONObject jsonObject, boolean isOppositeGc) {
        // A peer asked to disconnect. KEY_REFERENCE 1 clears the peer's recorded role. Version 2
        // peers get result 1 when this device holds no role, which also ends the handling here, or
        // 0 otherwise. A repeated request only removes the group; the first one also ends
        // DisConnectingState from its removal callbacks.
        int version = jsonObject.optInt("KEY_VERSION", 1);
        String mac = jsonObject.optString("KEY_MAC", "");
        jsonObject.optInt("KEY_ROLE", 5);
        int reference = jsonObject.optInt("KEY_REFERENCE", 0);
        if (reference == 1) {
            resetP2pRole(mac);
        }
        if (version >= 2) {
            if (myRole == ROLE_NONE) {
                postDisconnectResponse(mac, 1);
                return;
            } else {
                postDisconnectResponse(mac, 0);
            }
        }

        if (isOppositeGc) {
            sharelinkRemoveGroup();
        } else {
            WifiP2pManagerCommonEx.sharelinkRemoveGroup(channel, interfaceName,
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        IntLogStringBuilderHelper.log(new StringBuilder(
                            "handleDisconnectRequest: sharelinkRemoveGroup:"
                                + " Success: myP2pRef = "), myP2pRef, TAG);
                        requestP2pGroupInfo();
                        handleRemoveGroupSuccess();
                    }

                    @Override
                    public void onFailure(int reason) {
                        StringBuilderLogHelper.log("handleDisconnectRequest:"
                            + " sharelinkRemoveGroup: onFailure: reason = ", reason, TAG);
                        checkMyP2pRefNeedToUpdate();
                        requestP2pGroupInfo();
                        stateMachine.removeMessages(3);
                        stateMachine.transition(availableState);
                    }
                });
            myP2pRef--;
        }
    }

    private boolean handleDisconnectResponse(JSONObject jsonObject) {
        // The peer confirmed a disconnect this device asked for. A reply from another MAC returns
        // true so the state keeps waiting. A failure result is only logged; either way the link is
        // removed locally, the auth connection is closed and a new 15000 ms timeout starts.
        if (currentCommand == null) {
            return false;
        }
        String respMac = jsonObject.optString("KEY_MAC", "");
        int result = jsonObject.optInt("KEY_RESULT", 0);

        if (!respMac.equalsIgnoreCase(currentCommand.getTargetMac())) {
            Utils.loge(TAG, "handleDisconnectResponse:not target mac="
                + CommonUtils.toSecureStringMAC(respMac));
            return true;
        } else if (result != 0) {
            Utils.loge(TAG, "handleDisconnectResponse:receive failed result, do nothing");
        }

        int pid = currentCommand.getPid();
        String targetMac = currentCommand.getTargetMac();
        currentCommand = null;

        stateMachine.removeMessages(3);
        stateMachine.sendMessageDelayed(3, DISCONNECT_TIME_OUT);
        localSharelinkRemove(pid, targetMac);
        BusManager.closeAuthConn(connectionRepository.get(respMac));
        return true;
    }

    private boolean handleFastConnectCommandAsGO(final DeviceInfo deviceInfo, final int pid,
        final boolean isAppRequest) {
        if (isFastCreatedGroup
            && deviceInfo.getDeviceTypeId() != DeviceInfoUtils.DeviceTypeEnum.PC.toNumber()) {
            if (!openConnectedAuthConn(false)) {
                return false;
            }
            String assignIp = assignIp(currentPeerMac);
            if (assignIp == null || "".equals(assignIp)) {
                Utils.loge(TAG, "handleFastConnectCommandAsNone: assignGcIP = null!");
                handleConnectFailed(ERROR_INTERNAL);
                return false;
            }

            final Waiter waiter = new Waiter();
            isWaitingConnection = false;
            WifiP2pManagerCommonEx.sharelinkReuse(context, channel,
                new WifiP2pManager.ActionListener() {

                @Override
                public void onFailure(int reason) {
                    StringBuilderLogHelper.log(
                        "handleFastConnectCommandAsGO: sharelinkReuse: onFailure: reason = ",
                        reason, TAG);
                    waiter.signalAll();
                }

                @Override
                public void onSuccess() {
                    myP2pRef++;
                    IntLogStringBuilderHelper.log(new StringBuilder(
                        "handleFastConnectCommandAsGO: sharelinkReuse: Success: "
                        + "myP2pRef = "), myP2pRef, TAG);
                    isWaitingConnection = true;
                    waiter.signalAll();
                }
            });

            waiter.await(1000);
            // The flag is set only in the reuse success callback, so a failed or late reuse ends
            // the fast attempt here.
            if (!isWaitingConnection) {
                return false;
            }
            currentCommand.setFinalFreq(p2pFrequency);
            Utils.logi(TAG, "handleFastConnectCommandAsNone:IP="
                + DeviceInfoUtils.toBehindHalfStrForPrint(assignIp));

            if (currentCommand.getAuthConnState() == 2) {
                return handleFastConnectViaBroadcast(localP2pGoMac, assignIp, p2pFrequency);
            }

            return handleFastConnectViaAuthConn(localP2pGoMac, assignIp, p2pFrequency, isAppRequest);
        }

        if (!openConnectedAuthConn(true)) {
            return false;
        }
        return handleRealConnectCommandAsGO(pid, isAppRequest);
    }

    private boolean handleFastConnectCommandAsNone(DeviceInfo deviceInfo, int pid,
        boolean isAppRequest) {
        if (deviceInfo.getP2pRole() != 5
            || deviceInfo.getDeviceTypeId() == DeviceInfoUtils.DeviceTypeEnum.PC.toNumber()) {
            if (!openConnectedAuthConn(true)) {
                return false;
            }
            return handleRealConnectCommandAsNone(pid, isAppRequest);
        }
        if (deviceInfo.getDeviceTypeId() == DeviceInfoUtils.DeviceTypeEnum.PC.toNumber()) {
            return handleFastConnectCommandAsNonePC(deviceInfo, pid, isAppRequest);
        }
        if ("".equals(myP2pGroupSsid) || "".equals(myP2pGroupPassword)) {
            Utils.loge(TAG, "handleFastConnectCommandAsNone:empty ssid or pass");
            if (!openConnectedAuthConn(true)) {
                return false;
            }
            return handleRealConnectCommandAsNone(pid, isAppRequest);
        }

        if (!openConnectedAuthConn(false)) {
            return false;
        }
        int finalFreq = getFinalFreq(deviceInfo.getP2pInfo());
        // create group with a given ssid and password
        createGroupST(myP2pGroupSsid, myP2pGroupPassword, finalFreq);
        currentCommand.setP2pGroupFastcreated(true);
        currentCommand.setFinalFreq(finalFreq);
        stateMachine.removeMessages(3);
        stateMachine.transition(groupCreatingState);
        stateMachine.sendMessageDelayed(3, CREATE_GROUP_TIME_OUT);
        return true;
    }
    private static final int DEFAULT_SHARELINK_PORT = 58787;
    /**
     * Same value as CMD_NEXT_COMMAND; it names that message where it serves as a wait timeout.
     */
    private static final int MSG_WAITING_CONNECT_INFO_TIMEOUT = 3;
    private static final int ROLE_P2P_GO = 2;
    private static final int ROLE_P2P_GC = 3;
    /**
     * Same value as ERROR_INTERNAL.
     */
    private static final int ERROR_TYPE_CONNECTION_FAILED = -15;

    private boolean handleFastConnectCommandAsNonePC(DeviceInfo peerDeviceInfo, int expectedRole,
            boolean isBridgeSupported) {
        if (!openConnectedAuthConn(false)) {
            return false;
        }
        P2pInfo p2pInfo = peerDeviceInfo.getP2pInfo();
        if (!TextUtils.isEmpty(p2pInfo.getSsid()) && !TextUtils.isEmpty(p2pInfo.getPassword())) {
            int finalFreq = getFinalFreq(peerDeviceInfo.getP2pInfo());
            currentCommand.setFinalFreq(finalFreq);
            if (currentCommand.getAuthConnState() == 2) {
                Utils.logi(TAG, "handleFastConnectCommandAsNonePC: send via broadcast");
                if (!postBroadcastConnectRequest(p2pInfo.getGoMac(), currentCommand.getTargetMac(), "", finalFreq)) {
                    Utils.loge(TAG, "handleFastConnectCommandAsNonePC: postBroadcastConnectRequest failed");
                    handleConnectFailed(ERROR_TYPE_CONNECTION_FAILED);
                    return false;
                }
                currentCommand.setConnReqSendViaBroadcast(true);
            } else {
                Utils.logi(TAG, "handleFastConnectCommandAsNonePC: send via auth conn");
                ConnectRequest request = new ConnectRequest(2, 5, expectedRole, isBridgeSupported);
                request.setGcInfo(new GCInfo(myMac, "", "", finalFreq, isBridgeSupported));
                if (!postFastConnectRequest(currentPeerMac, request)) {
                    Utils.loge(TAG, "handleFastConnectCommandAsNonePC: postFastConnectRequest failed");
                    handleConnectFailed(ERROR_TYPE_CONNECTION_FAILED);
                    return false;
                }
                currentCommand.setConnReqSendViaAuthConn(true);
            }
            connectingGoType = "PC";
            p2pFrequency = finalFreq;
            connectingRealGoMac = p2pInfo.getGoMac();
            IntLogStringBuilderHelper.appendAndLog(new StringBuilder("connectGroup, p2pFrequency="), p2pFrequency,
                    TAG);
            p2pManager.stopPeerDiscovery(channel, null);
            connectingGoIp = "";
            connectingGoPort = DEFAULT_SHARELINK_PORT;
            connectingGoMac = currentCommand.getTargetMac();
            // group config: ssid, go mac, password, frequency and a trailing flag, one per line
            String groupConfig = p2pInfo.getSsid() + System.lineSeparator() + connectingRealGoMac
                    + System.lineSeparator() + p2pInfo.getPassword() + System.lineSeparator() + finalFreq
                    + System.lineSeparator() + "1";
            WifiP2pManagerCommonEx.magiclinkConnect(channel, groupConfig, null);
            stateMachine.removeMessages(MSG_WAITING_CONNECT_INFO_TIMEOUT);
            stateMachine.transition(connectingState);
            stateMachine.sendMessageDelayed(MSG_WAITING_CONNECT_INFO_TIMEOUT, 15000L);
            return true;
        }
        Utils.loge(TAG, "handleFastConnectCommandAsNonePC: peer ssid or password is empty");
        handleConnectFailed(ERROR_TYPE_CONNECTION_FAILED);
        return false;
    }

    private boolean handleFastConnectRequest(JSONObject object) {
        // A fast request from a peer. An already connected peer is refused. In AvailableState it
        // is handled like a normal request. While a join is in progress only GO info counts: a
        // config naming the same GO MAC as the join is ignored as a repeat, and a new GO MAC
        // cancels the join, removes the group and joins again.
        String peerMac = object.optString("KEY_MAC", "");
        if (connectedDevices.containsKey(peerMac)) {
            return false;
        }
        if (stateMachine.getCurrentState() == availableState) {
            return handleConnectRequest(object);
        }
        isReplyRequired = true;
        ConnectRequest request = jsonToConnectRequest(object);
        if (request.getContentType() != 1) {
            Utils.loge(TAG, "handleFastConnectRequest: CONTENT_TYPE_GC_INFO.");
            return true;
        }
        GOInfo info = request.goInfo;
        if (info == null) {
            Utils.loge(TAG, "handleFastConnectRequest: goInfo = null!");
            return true;
        }
        String groupConfig = info.groupConfig;
        connectingGoType = info.getGoDeviceType();
        Utils.logi(TAG, "handleFastConnectRequest:deviceType=" + connectingGoType);
        String goMacFromGroupConfig = getGoMacFromGroupConfig(
                "PC".equals(connectingGoType) ? getGroupConfigForPc(groupConfig) : groupConfig);
        if (goMacFromGroupConfig != null && !"".equals(goMacFromGroupConfig)) {
            if (goMacFromGroupConfig.equalsIgnoreCase(connectingRealGoMac)) {
                Utils.logi(TAG, "handleFastConnectRequest:ignore duplicate request");
                return true;
            }
            connectingRealGoMac = goMacFromGroupConfig;
            Utils.logi(TAG, "handleFastConnectRequest:renew go mac=" + CommonUtils.toSecureStringMAC(connectingRealGoMac));
            p2pManager.cancelConnect(channel, null);
            sharelinkRemoveGroup();
            int connectResult = connectGroup(info);
            if (connectResult != 0) {
                ConnectResponse response = new ConnectResponse(ConnectResponse.CONTENT_TYPE_NONE, "");
                response.setResult(connectResult);
                postConnectResponse(currentPeerMac, response);
                return false;
            }
            return true;
        }
        Utils.loge(TAG, "handleFastConnectRequest: GoMac = null!");
        return true;
    }

    private boolean handleFastConnectResponseFail(JSONObject object, int reason) {
        // The peer refused a fast attempt. The group is removed first. Codes below -5, such as
        // ERROR_CONNECT_TIMEOUT (-7), end the command. Others, such as ERROR_BOTH_GO (-5), wait
        // 1000 ms and, if this device fast-created its group, retry with the regular request and
        // expected role 1.
        IntLogMessageHelper.logWithInt("handleFastConnectResponseFail: reason=", reason, TAG);
        sharelinkRemoveGroup();
        if (reason < -5) {
            handleConnectFailed(reason);
            return false;
        }
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            Utils.loge(TAG, "handleFastConnectResponseFail: Thread sleep fail: " + e.getMessage());
        }
        if (currentCommand.isP2pGroupFastcreated()) {
            Utils.logi(TAG, "handleFastConnectResponseFail: remove group and try again");
            return handleRealConnectCommandAsNone(1, currentCommand.isBridgeSupported());
        }
        handleConnectFailed(reason);
        return false;
    }

    private boolean handleFastConnectViaAuthConn(String goMac, String gcIp, int frequency, boolean isBridgeSupported) {
        // Sends the fast GO description over the auth connection: a config of our SSID, the given
        // GO MAC, our passphrase and the frequency, plus our GO IP and the assigned GC IP. The
        // answer is awaited 16000 ms in WaitingInfoState, and a failed send fails the command.
        Utils.logi(TAG, "handleFastConnectViaAuthConn: enter");
        ConnectRequest request = new ConnectRequest(1, 2, 2, isBridgeSupported);
        // group config: ssid, go mac, password and frequency, one per line
        String groupConfig = myP2pGroupSsid + System.lineSeparator() + goMac + System.lineSeparator()
                + myP2pGroupPassword + System.lineSeparator() + frequency;
        request.setGoInfo(new GOInfo(groupConfig, myMac, goIpAddress, currentPeerMac, gcIp));
        isWaitingConnection = postFastConnectRequest(currentPeerMac, request);
        if (!isWaitingConnection) {
            Utils.loge(TAG, "handleFastConnectViaAuthConn: postConnectRequest failed");
            handleConnectFailed(ERROR_TYPE_CONNECTION_FAILED);
            return false;
        }
        currentCommand.setConnReqSendViaAuthConn(true);
        stateMachine.removeMessages(MSG_WAITING_CONNECT_INFO_TIMEOUT);
        stateMachine.transition(waitingInfoState);
        stateMachine.sendMessageDelayed(MSG_WAITING_CONNECT_INFO_TIMEOUT, 16000L);
        return true;
    }

    private boolean handleFastConnectViaBroadcast(String goMac, String gcIp, int frequency) {
        // Sends the fast request as a broadcast packet and waits 40000 ms, long enough for the
        // background BR auth connection to open and send a second copy over it. A failed send only
        // clears isWaitingConnection, and the wait still starts.
        Utils.logi(TAG, "handleFastConnectViaBroadcast: enter");
        if (!postBroadcastConnectRequest(goMac, currentCommand.getTargetMac(), gcIp, frequency)) {
            Utils.loge(TAG, "handleFastConnectViaBroadcast: postBroadcastConnectRequest failed");
            isWaitingConnection = false;
        }
        currentCommand.setConnReqSendViaBroadcast(true);
        stateMachine.removeMessages(MSG_WAITING_CONNECT_INFO_TIMEOUT);
        stateMachine.transition(waitingInfoState);
        stateMachine.sendMessageDelayed(MSG_WAITING_CONNECT_INFO_TIMEOUT, 40000L);
        return true;
    }

    private void handleFastGroupCreated(WifiP2pGroup group) {
        // In WaitingInfoState, a fast-created group whose interface MAC differs from the one
        // already announced means the peer holds stale data. The description is sent again with
        // the new GO MAC and a newly assigned GC IP, by the channel the auth state selects.
        Command command = this.currentCommand;
        String interfaceName = group.getInterface();
        if (command != null && interfaceName != null && !TextUtils.isEmpty(interfaceName) && myRole == ROLE_P2P_GO
                && command.isP2pGroupFastcreated() && connectedDevices.size() == 0) {
            String specificMacAddr = DeviceInfoUtils.getSpecificMacAddr(interfaceName);
            if (TextUtils.isEmpty(specificMacAddr)) {
                Utils.loge(TAG, "handleFastGroupCreated:get empty mac on ".concat(interfaceName));
                return;
            }
            if (specificMacAddr.equalsIgnoreCase(localP2pGoMac)) {
                return;
            }
            localP2pGoMac = specificMacAddr;
            String gcIp = assignIp(command.getTargetMac());
            if (gcIp != null && !"".equals(gcIp)) {
                Utils.logi(TAG, "handleFastGroupCreated: renew goMac = " + CommonUtils.toSecureStringMAC(localP2pGoMac));
                if (this.currentCommand.getAuthConnState() == 2) {
                    handleFastConnectViaBroadcast(localP2pGoMac, gcIp, command.getFinalFreq());
                } else if (this.currentCommand.getAuthConnState() == 1) {
                    handleFastConnectViaAuthConn(localP2pGoMac, gcIp, command.getFinalFreq(),
                            command.isBridgeSupported());
                } else {
                    Utils.logi(TAG, "handleFastGroupCreated: unexpected auth conn state");
                }
            } else {
                Utils.loge(TAG, "handleFastGroupCreated: assignGcIP = null!");
            }
        }
    }

    private boolean handleGroupCreated() {
        // Group change in GroupCreatingState for a regular attempt. Without the GO role the
        // attempt fails with ERROR_CONNECT_TIMEOUT, sent to the peer when a reply is owed. As GO
        // the user count starts at 1, and either the peer's request is answered with GO info for
        // the GC it named, or the local command sends its request with GO info and waits 16000 ms.
        if (myRole != ROLE_P2P_GO) {
            if (this.isReplyRequired) {
                ConnectResponse response = new ConnectResponse(ConnectResponse.CONTENT_TYPE_NONE, "");
                response.setResult(ERROR_CONNECT_TIMEOUT);
                postConnectResponse(currentPeerMac, response);
                return false;
            }
            handleConnectFailed(ERROR_CONNECT_TIMEOUT);
            return false;
        }
        myP2pRef = 1;
        Utils.logi(TAG, "handleGroupCreated: Go Created: Success: myP2pRef = 1");
        boolean replyRequired = this.isReplyRequired;
        // A local command waits for the link, while a peer's request is finished once the reply is
        // sent.
        isWaitingConnection = !replyRequired;
        if (replyRequired) {
            ConnectRequest request = this.currentRequest;
            if (request == null) {
                Utils.loge(TAG, "handleGroupCreated: currentRequest = null!");
                ConnectResponse response = new ConnectResponse(ConnectResponse.CONTENT_TYPE_NONE, myIp);
                response.setResult(ERROR_WRONG_GC_INFO);
                postConnectResponse(currentPeerMac, response);
                return false;
            }
            GCInfo gcInfo = request.getGcInfo();
            if (gcInfo == null) {
                Utils.loge(TAG, "handleGroupCreated: gcInfo = null!");
                ConnectResponse response = new ConnectResponse(ConnectResponse.CONTENT_TYPE_NONE, myIp);
                response.setResult(ERROR_WRONG_GC_INFO);
                postConnectResponse(currentPeerMac, response);
                return false;
            }
            ConnectResponse response = new ConnectResponse(ConnectResponse.CONTENT_TYPE_GO_INFO, myIp);
            response.setGoInfo(getGoInfo(gcInfo.getGcMac()));
            postConnectResponse(currentPeerMac, response);
            return false;
        }
        if (currentCommand == null) {
            Utils.loge(TAG, "handleGroupCreated: currentCommand = null!");
            return false;
        }
        ConnectRequest request = new ConnectRequest(1, 2, 2, false);
        request.setGoInfo(getGoInfo(currentCommand.getTargetMac()));
        if (!postConnectRequest(currentPeerMac, request)) {
            return false;
        }
        stateMachine.removeMessages(MSG_WAITING_CONNECT_INFO_TIMEOUT);
        stateMachine.transition(waitingInfoState);
        stateMachine.sendMessageDelayed(MSG_WAITING_CONNECT_INFO_TIMEOUT, 16000L);
        return true;
    }

    private void handleHandshakeInfo(String peerMac) {
        // A GC sends this handshake after opening its auth connection over the new link, so for
        // the target peer it marks the link complete and ends the wait.
        Command command = this.currentCommand;
        if (command != null && peerMac != null) {
            String targetMac = command.getTargetMac();
            if (targetMac != null && targetMac.equalsIgnoreCase(peerMac)) {
                Utils.logi(TAG, "handleHandshakeInfo: targetMac = peerMac");
                handleConnected();
                stateMachine.removeMessages(MSG_WAITING_CONNECT_INFO_TIMEOUT);
                stateMachine.transition(availableState);
            }
        }
    }

    private void handleNextCommand() {
        // Starts the next queued command only in AvailableState with nothing in flight. In any
        // other state it moves to AvailableState, whose entry calls back here. Connect commands
        // become current and are posted; disconnect commands first move the machine to
        // DisConnectingState.
        State currentState = stateMachine.getCurrentState();
        if (currentState != availableState) {
            stateMachine.transition(availableState);
            return;
        }
        if (currentCommand != null) {
            Utils.logi(TAG, "handleNextCommand:already processing Command=" + currentCommand.isConnectCommand());
            return;
        }
        Command command = unhandledCommands.poll();
        if (command == null) {
            Utils.loge(TAG, "handleNextCommand: command = null!");
            return;
        }
        if (command.isConnectCommand()) {
            currentCommand = command;
            stateMachine.sendMessage(CMD_CONNECT_COMMAND, command);
        } else {
            stateMachine.removeMessages(MSG_WAITING_CONNECT_INFO_TIMEOUT);
            stateMachine.transition(disConnectingState);
            stateMachine.sendMessage(CMD_DISCONNECT_COMMAND, command);
        }
    }

    private void handleP2pConnectionConnected(String peerIp) {
        // A P2P connection came up while waiting. For fast links on a fast-created group, the peer
        // completes once its recorded IP matches; if it is still connecting with that IP, the
        // message is tried again after 100 ms. A fast link to a PC GO records the IP and completes
        // directly.
        Utils.logi(TAG, "handleP2pConnectionConnected: peerIP=" + DeviceInfoUtils.toBehindHalfStrForPrint(peerIp));
        Command command = this.currentCommand;
        if (command == null) {
            return;
        }
        if (command.isFastConnect()
                && (command.isP2pGroupFastcreated() || isFastCreatedGroup && myRole == ROLE_P2P_GO)) {
            if (connectedDevices.containsKey(command.getTargetMac())) {
                if (!peerIp.equalsIgnoreCase(connectedDevices.get(command.getTargetMac()))) {
                    return;
                }
                updateReference(command.getPid(), command.getTargetMac(), 1);
                handleConnected(peerIp);
                sendBroadcastForRequestP2p(true);
                stateMachine.transition(availableState);
            } else if (connectingDevices.containsKey(command.getTargetMac())
                    && peerIp.equalsIgnoreCase(connectingDevices.get(command.getTargetMac()))) {
                stateMachine.sendMessageDelayed(CMD_CONNECTION_ENABLED, peerIp, 100L);
            }
            return;
        }
        if (command.isFastConnect() && myRole == ROLE_P2P_GC && "PC".equals(connectingGoType)) {
            connectedDevices.put(command.getTargetMac(), peerIp);
            updateReference(command.getPid(), command.getTargetMac(), 1);
            handleConnected(peerIp);
            sendBroadcastForRequestP2p(true);
            stateMachine.transition(availableState);
        }
    }

    private boolean handleRealConnectCommand() {
        // Routes a connect command by role and fast flag. Fast commands need the target's device
        // info and fail with -15 without it.
        int expectedRole = currentCommand.getExpectedRole();
        boolean bridgeSupported = currentCommand.isBridgeSupported();
        DeviceInfo deviceInfo;
        if (currentCommand.isFastConnect()) {
            deviceInfo = BusManager.getDeviceInfo(currentCommand.getTargetDeviceId());
            if (deviceInfo == null) {
                Utils.loge(TAG, "handleRealConnectCommand: peerDeviceInfo = null!");
                handleConnectFailed(ERROR_TYPE_CONNECTION_FAILED);
                return false;
            }
        } else {
            deviceInfo = null;
        }
        if (myRole == ROLE_P2P_GO) {
            if (currentCommand.isFastConnect()) {
                return handleFastConnectCommandAsGO(deviceInfo, expectedRole, bridgeSupported);
            }
            return handleRealConnectCommandAsGO(expectedRole, bridgeSupported);
        }
        if (myRole == ROLE_P2P_GC) {
            if (currentCommand.isFastConnect() && !openConnectedAuthConn(true)) {
                return false;
            }
            return handleRealConnectCommandAsGC(expectedRole, bridgeSupported);
        }
        if (currentCommand.isFastConnect()) {
            return handleFastConnectCommandAsNone(deviceInfo, expectedRole, bridgeSupported);
        }
        return handleRealConnectCommandAsNone(expectedRole, bridgeSupported);
    }

    private boolean handleRealConnectCommandAsGC(int expectedRole, boolean isBridgeSupported) {
        // A GC asked to connect to another peer can only act as a bridge. Its GC info names the
        // target peer as the GC and is sent to our GO, whose reply is awaited 16000 ms.
        if (!isBridgeSupported) {
            Utils.loge(TAG, "handleRealConnectCommandAsGC: isBridgeSupported = false!");
            handleConnectFailed(ERROR_AVAILABLE_WITH_MISMATCHED_ROLE);
            return false;
        }
        GCInfo gcInfo = getGCInfo(true);
        if (gcInfo == null) {
            Utils.loge(TAG, "handleRealConnectCommandAsGC: gcInfo = null!");
            handleConnectFailed(ERROR_WRONG_GC_INFO);
            return false;
        }
        gcInfo.setGcMac(currentPeerMac);
        ConnectRequest request = new ConnectRequest(2, 5, 3, true);
        request.setGcInfo(gcInfo);
        currentPeerMac = getGoMac();
        if (TextUtils.isEmpty(currentPeerMac)) {
            Utils.loge(TAG, "handleRealConnectCommandAsGC: invalid goMac");
            handleConnectFailed(ERROR_LINK_USED_BY_ANOTHER_SERVICE);
            return false;
        }
        if (!postConnectRequest(currentPeerMac, request)) {
            Utils.loge(TAG, "handleRealConnectCommandAsGC: failed to postConnectRequest!");
            handleConnectFailed(ERROR_POST_MESSAGE_FAILED);
            return false;
        }
        stateMachine.removeMessages(MSG_WAITING_CONNECT_INFO_TIMEOUT);
        stateMachine.transition(waitingInfoState);
        stateMachine.sendMessageDelayed(MSG_WAITING_CONNECT_INFO_TIMEOUT, 16000L);
        return true;
    }

    private boolean handleRealConnectCommandAsGO(int expectedRole, boolean isBridgeSupported) {
        // A GO connecting to a new peer reuses its link and sends the request with GO info from
        // the reuse callback; this thread waits up to 1000 ms for it. If no request went out, the
        // command fails with -15.
        isWaitingConnection = false;
        Waiter waiter = new Waiter();
        WifiP2pManagerCommonEx.sharelinkReuse(context, channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                myP2pRef++;
                Utils.logi(TAG, "handleRealConnectCommandAsGO: sharelinkReuse: Success: myP2pRef = " + myP2pRef);
                ConnectRequest request = new ConnectRequest(1, 2, expectedRole, isBridgeSupported);
                request.setGoInfo(getGoInfo(currentPeerMac));
                isWaitingConnection = postConnectRequest(currentPeerMac, request);
                waiter.signalAll();
            }

            @Override
            public void onFailure(int reason) {
                StringBuilderLogHelper.logWithInt("handleRealConnectCommandAsGO: sharelinkReuse: onFailure: reason = ",
                        reason, TAG);
                waiter.signalAll();
            }
        });
        waiter.await(1000L);
        if (!isWaitingConnection) {
            handleConnectFailed(ERROR_TYPE_CONNECTION_FAILED);
            return false;
        }
        stateMachine.removeMessages(MSG_WAITING_CONNECT_INFO_TIMEOUT);
        stateMachine.transition(waitingInfoState);
        stateMachine.sendMessageDelayed(MSG_WAITING_CONNECT_INFO_TIMEOUT, 16000L);
        return true;
    }

    private boolean handleRealConnectCommandAsNone(int expectedRole, boolean isBridgeSupported) {
        // With no role, this device sends its GC info to the target, lets the target's decision
        // pick the roles, and waits 16000 ms.
        ConnectRequest request = new ConnectRequest(2, 5, expectedRole, isBridgeSupported);
        request.setGcInfo(getGCInfo(isBridgeSupported));
        currentPeerMac = currentCommand.getTargetMac();
        if (!postConnectRequest(currentPeerMac, request)) {
            Utils.loge(TAG, "handleRealConnectCommandAsNone: failed to postConnectRequest!");
            handleConnectFailed(ERROR_POST_MESSAGE_FAILED);
            return false;
        }
        stateMachine.removeMessages(MSG_WAITING_CONNECT_INFO_TIMEOUT);
        stateMachine.transition(waitingInfoState);
        stateMachine.sendMessageDelayed(MSG_WAITING_CONNECT_INFO_TIMEOUT, 16000L);
        return true;
    }

    private void handleReleaseBrAuthConn(IAuthConnection connection) {
        // Auth connections that finish opening after the machine has moved on are closed here.
        if (connection == null) {
            return;
        }
        BusManager.closeAuthConn(connection);
    }

    private void handleRemoteInfoResponse(String peerMac, int role, String peerDeviceId, String goMac,
        String remoteGcMac) {
        // Stores the answer to an info request and wakes the thread waiting in updateRemoteInfo.
        Utils.logd("P2pLinkManager",
            "handleRemoteInfoResponse: mac = " + CommonUtils.toSecureStringMAC(peerMac) + ", role = " + role);
        peerRoleList.put(peerMac, role);
        peerGoMacList.put(peerMac, goMac);
        this.remoteGcMac = remoteGcMac;
        infoWaiter.signal();
    }

    private void handleRemoveGroupFailed() {
        // After a failed removal the machine returns to AvailableState at once.
        stateMachine.removeMessages(3);
        stateMachine.transition(availableState);
    }

    private void handleRemoveGroupSuccess() {
        // Ends the waiting state only while the group still has local users; with a count of 0 the
        // timeout or a later group change ends it.
        if (myP2pRef > 0) {
            stateMachine.removeMessages(3);
            stateMachine.transition(availableState);
        }
    }

    private boolean handleReuseResponse(JSONObject json) {
        // The peer answered our reuse. A reply from another MAC keeps the wait. A nonzero result
        // fails the command with ERROR_REUSE_FAILED, and otherwise the link is reused locally and
        // the command completes. Both cases return false so the wait ends.
        Command command = currentCommand;
        if (command == null) {
            return false;
        }

        String errorMac = json.optString("KEY_MAC", "");
        int errorCode = json.optInt("KEY_RESULT", 0);

        if (errorMac != null && !errorMac.equalsIgnoreCase(command.getTargetMac())) {
            Utils.loge("P2pLinkManager",
                "handleReuseResponse:not target mac=" + CommonUtils.toSecureStringMAC(errorMac));
            return true;
        }

        if (errorCode != 0) {
            handleConnectFailed(ERROR_REUSE_FAILED);
            return false;
        }

        sharelinkReuseSync(command.getPid(), command.getTargetMac());
        return false;
    }

    private boolean handleWaitDisconRespTimeout() {
        // The peer did not confirm a disconnect in time, so the link is removed locally anyway and
        // its auth connection is closed.
        Command command = currentCommand;
        if (command == null) {
            return false;
        }
        String peerMac = command.getTargetMac();
        int reqPid = command.getPid();
        currentCommand = null;
        stateMachine.sendMessageDelayed(3, 15000L);
        localSharelinkRemove(reqPid, peerMac);
        BusManager.closeAuthConn(connectionRepository.get(peerMac));
        return true;
    }

    private boolean handleWaitFastGroupCreated(WifiP2pGroup group) {
        // Group change in GroupCreatingState for a fast-created group with no GC yet. The
        // interface MAC becomes the announced GO MAC, the IP pool is reset around our GO IP and an
        // IP is assigned. The GO description then goes by broadcast or over the auth connection,
        // depending on the auth state.
        Command command = currentCommand;
        String networkName = group.getInterface();
        if (command != null && networkName != null && !TextUtils.isEmpty(networkName) && myRole == ROLE_GO
            && command.isP2pGroupFastcreated() && connectedDevices.size() == 0) {
            String specificMacAddr = DeviceInfoUtils.getSpecificMacAddr(networkName);

            if (TextUtils.isEmpty(specificMacAddr)) {
                Utils.loge("P2pLinkManager", "handleWaitFastGroupCreated:get empty mac on " + networkName);
                return false;
            }
            localP2pGoMac = specificMacAddr;

            P2pUtils.resetIpList(goIpAddress);

            String gcIP = assignIp(currentPeerMac);

            if (gcIP == null || "".equals(gcIP)) {
                Utils.loge("P2pLinkManager", "handleWaitFastGroupCreated: assignGcIP = null!");
                handleConnectFailed(ERROR_INTERNAL);
            } else {
                isWaitingConnection = true;
                Utils.logi("P2pLinkManager",
                    "handleWaitFastGroupCreated:gc IP=" + DeviceInfoUtils.toBehindHalfStrForPrint(gcIP));
                if (currentCommand.getAuthConnState() == 2) {
                    return handleFastConnectViaBroadcast(localP2pGoMac, gcIP, command.getFinalFreq());
                } else if (currentCommand.getAuthConnState() == 1) {
                    return handleFastConnectViaAuthConn(localP2pGoMac, gcIP, command.getFinalFreq(),
                        command.isBridgeSupported());
                } else {
                    Utils.logi("P2pLinkManager", "handleWaitFastGroupCreated: unexpected auth conn state");
                }
            }
        }

        return false;
    }

    private void handleWaitingInfoStateTimeout() {
        // Timeout while waiting for a peer. If a reuse was the last message sent, the reuse is
        // done locally anyway. If a fast-created group still has no GC, it is removed, with a 1000
        // ms pause before AvailableState takes over.
        Command command = currentCommand;
        if (command == null) {
            return;
        }
        if (command.getPrevSendCommand() == 12) {
            sharelinkReuseSync(command.getPid(), command.getTargetMac());
            return;
        }
        if (command.isP2pGroupFastcreated() && connectedDevices.size() == 0) {
            sharelinkRemoveGroup();
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                Utils.loge("P2pLinkManager", "handleWaitingInfoStateTimeout:Thread sleep fail," + e.getMessage());
            }
        }
    }

    private void initInformation() {
        // Refreshes the local MAC, IP and 5G channels and asks for the current group. Called from
        // init and whenever P2P is reported enabled.
        myMac = P2pUtils.getBaseMacAddress();
        myIp = P2pUtils.getIpAddress(false);
        int[] channelListFor5G = SystemUtils.getChannelListFor5G();
        channels5G = channelListFor5G;
        if (channelListFor5G == null) {
            Utils.loge("P2pLinkManager", "init: channels5G = null!");
        } else {
            for (int channelNumber : channelListFor5G) {
                Utils.logd("P2pLinkManager",
                    IntLogStringBuilderHelper.concat("init: supported channel = ", channelNumber, ", frequency = ")
                        .append(NetworkUtils.channelToFrequency(channelNumber)).toString());
            }
        }
        p2pManager.requestGroupInfo(channel, group -> updateP2pGroup(group));
    }

    private void initReceiver() {
        // Listens for P2P state, connection, connect state, interface creation and soft AP
        // changes. Nothing is registered when SystemUtils.isOwnSystem is false.
        if (!SystemUtils.isOwnSystem()) {
            Utils.loge("P2pLinkManager", "out device neednot receive P2p broadcast.");
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.p2p.STATE_CHANGED");
        filter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
        filter.addAction("android.net.wifi.p2p.CONNECT_STATE_CHANGE");
        filter.addAction("android.net.wifi.p2p.INTERFACE_CREATED");
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        context.registerReceiver(receiver, filter);
    }

    private void initStateMachine() {
        // Registers the six states pairwise with the state machine. init chooses the initial state
        // afterwards from the Wi-Fi state.
        stateMachine = new StateMachine("P2pLinkManager");
        stateMachine.addState(unavailableState, availableState);
        stateMachine.addState(availableState, unavailableState);
        stateMachine.addState(availableState, waitingInfoState);
        stateMachine.addState(availableState, groupCreatingState);
        stateMachine.addState(availableState, connectingState);
        stateMachine.addState(availableState, disConnectingState);
        stateMachine.addState(waitingInfoState, unavailableState);
        stateMachine.addState(waitingInfoState, availableState);
        stateMachine.addState(waitingInfoState, groupCreatingState);
        stateMachine.addState(waitingInfoState, connectingState);
        stateMachine.addState(groupCreatingState, unavailableState);
        stateMachine.addState(groupCreatingState, availableState);
        stateMachine.addState(groupCreatingState, waitingInfoState);
        stateMachine.addState(connectingState, unavailableState);
        stateMachine.addState(connectingState, availableState);
        stateMachine.addState(disConnectingState, unavailableState);
        stateMachine.addState(disConnectingState, availableState);
    }

    private void initWakeLock() {
        // Creates a partial wake lock (PowerManager level 1) that is not reference counted, so one
        // release clears any number of acquires.
        Object systemService = context.getSystemService("power");
        if (!(systemService instanceof PowerManager)) {
            Utils.loge("P2pLinkManager", "initWakeLock: no powerManager content");
            return;
        }
        PowerManager manager = (PowerManager) systemService;
        if (manager != null) {
            PowerManager.WakeLock lock = manager.newWakeLock(1, "P2pLinkManagerWakeLock");
            mPartialWakeLock = lock;
            if (lock == null) {
                Utils.loge("P2pLinkManager", "init wakelock failed!");
                return;
            }
            lock.setReferenceCounted(false);
        }
    }

    private boolean isBaseP2pMacChanged() {
        return isLastP2pGoMacChanged;
    }

    private boolean isBrCapabilityExist(String deviceId) {
        // True when SmartCommunication has connection info of the attribute value 4 for the
        // device; findConnectedAuthConnType only logs the result.
        SessionAttribute attribute = new SessionAttribute(2);
        attribute.setAttribute(1, new int[]{4});
        return SmartCommunication.getInstance().getConnectionInfo(deviceId, -1, attribute) != null;
    }

    private boolean isIpAlreadyAssigned(String newIp) {
        // An empty IP counts as taken so callers never hand it out; otherwise only
        // connectedDevices values are compared, ignoring case.
        if (TextUtils.isEmpty(newIp)) {
            return true;
        }

        for (Map.Entry<String, String> entry : connectedDevices.entrySet()) {
            if (newIp.equalsIgnoreCase(entry.getValue())) {
                return true;
            }
        }

        return false;
    }

    private boolean isWideBandwidthSupported() {
        // Calls WifiManagerEx.isWideBandwidthSupported(4) through reflection. Any reflection
        // failure or a non-Boolean result gives false.
        boolean result = false;
        try {
            Method method = WifiManagerEx.class
                .getMethod("isWideBandwidthSupported", Integer.TYPE);
            Object ret = method.invoke(null, 4);
            if (ret instanceof Boolean) {
                result = (Boolean) ret;
            } else {
                Utils.loge("P2pLinkManager", "Invoke isWideBandwidthSupported error.");
            }
        } catch (NoSuchMethodException e) {
            Utils.loge("P2pLinkManager", "NoSuchMethodException, failed");
        } catch (IllegalAccessException e) {
            Utils.loge("P2pLinkManager", "IllegalAccessException, failed");
        } catch (InvocationTargetException e) {
            Utils.loge("P2pLinkManager", "InvocationTargetException, failed");
        }

        return result;
    }

    private ConnectRequest jsonToConnectRequest(JSONObject json) {
        // Rebuilds a request with defaults for missing keys: content 3, role 5, expected role 1
        // and no bridge. Content 1 yields GO info; every other type yields GC info, with station
        // frequency -1 when absent.
        int contentType = json.optInt("KEY_CONTENT_TYPE", 3);
        ConnectRequest request = new ConnectRequest(contentType, json.optInt("KEY_ROLE", 5),
            json.optInt("KEY_EXPECTED_ROLE", 1), json.optBoolean("KEY_BRIDGE_SUPPORTED", false));
        if (contentType == 1) {
            GOInfo goInfo = new GOInfo(json.optString("KEY_GROUP_CONFIG", ""), json.optString("KEY_GO_MAC", ""),
                json.optString("KEY_GO_IP", ""), json.optString("KEY_GC_MAC", ""),
                json.optString("KEY_GC_IP", ""));
            goInfo.setGoPort(json.optInt("KEY_GO_PORT", 0));
            goInfo.setGoDeviceType(json.optString("KEY_DEVICE_TYPE", ""));
            request.setGoInfo(goInfo);
            return request;
        }
        request.setGcInfo(new GCInfo(json.optString("KEY_GC_MAC", ""), json.optString("KEY_GO_MAC", ""),
            json.optString("KEY_GC_CHANNEL_LIST", ""), json.optInt("KEY_STATION_FREQUENCY", -1),
            json.optBoolean("KEY_WIDE_BAND_SUPPORTED", false)));
        return request;
    }

    private ConnectResponse jsonToConnectResponse(JSONObject json) {
        // Rebuilds a response. Content 1 gives GO info, 2 gives GC info, and anything else only
        // the result, which defaults to 0.
        int contentType = json.optInt("KEY_CONTENT_TYPE", 3);
        ConnectResponse response = new ConnectResponse(contentType, json.optString("KEY_IP", ""));
        if (contentType != 1) {
            if (contentType != 2) {
                response.setResult(json.optInt("KEY_RESULT", 0));
                return response;
            }
            response.setGcInfo(new GCInfo(json.optString("KEY_GC_MAC", ""), json.optString("KEY_GO_MAC", ""),
                json.optString("KEY_GC_CHANNEL_LIST", ""), json.optInt("KEY_STATION_FREQUENCY", -1),
                json.optBoolean("KEY_WIDE_BAND_SUPPORTED", false)));
            return response;
        }
        GOInfo goInfo = new GOInfo(json.optString("KEY_GROUP_CONFIG", ""), json.optString("KEY_GO_MAC", ""),
            json.optString("KEY_GO_IP", ""), json.optString("KEY_GC_MAC", ""),
            json.optString("KEY_GC_IP", ""));
        goInfo.setGoPort(json.optInt("KEY_GO_PORT", 0));
        goInfo.setGoDeviceType(json.optString("KEY_DEVICE_TYPE", ""));
        response.setGoInfo(goInfo);
        return response;
    }

    private void localSharelinkRemove(int pid, String targetMac) {
        // Removes this device's share of the group for one pid and peer. The count drops right
        // away. Success lowers the pid's reference and ends the waiting state; failure may restore
        // the count and returns to AvailableState.
        WifiP2pManagerCommonEx.sharelinkRemoveGroup(channel, interfaceName,
            new WifiP2pManager.ActionListener() {
                @Override
                public void onFailure(int reason) {
                    IntLogMessageHelper.log("localSharelinkRemove: sharelinkRemoveGroup: onFailure: reason = ",
                        reason, "P2pLinkManager");
                    checkMyP2pRefNeedToUpdate();
                    requestP2pGroupInfo();
                    handleRemoveGroupFailed();
                }

                @Override
                public void onSuccess() {
                    StringBuilderLogHelper.appendAndLog(
                        new StringBuilder("localSharelinkRemove: sharelinkRemoveGroup: Success: myP2pRef = "),
                        myP2pRef, "P2pLinkManager");
                    updateReference(pid, targetMac, -1);
                    requestP2pGroupInfo();
                    handleRemoveGroupSuccess();
                }
            });
        myP2pRef--;
    }

    private void openBrAuthConn(DeviceInfo deviceInfo, String peerMac, Waiter waiter) {
        // Opens a BR auth connection to the peer. With a waiter, the callbacks set the command's
        // state to 1 or 0 and wake the caller. Without one, the state is set to 2 now; success
        // arrives later as CMD_OPEN_AUTH_CONN_SUCC, and failure runs handleBrAuthConnOpenFail.
        if (waiter == null) {
            currentCommand.setAuthConnState(2);
        }

        ConnectionInfo connectionInfo = new ConnectionInfo();
        connectionInfo.setType(16777216);
        connectionInfo.setAuthConnType(16777216);
        connectionInfo.setDeviceInfo(deviceInfo);
        connectionInfo.setPeerMac(deviceInfo.getBrMac());

        BusManager.openAuthConn(connectionInfo, new AuthConnListener() {
            @Override
            public void onAuthConnOpened(IAuthConnection conn) {
                Utils.logi("P2pLinkManager", "openBrAuthConn:onAuthConnOpened conn=" + conn);
                connectionRepository.put(peerMac, conn);
                if (waiter != null) {
                    if (currentCommand != null) {
                        currentCommand.setAuthConnState(1);
                    }
                    waiter.signalAll();
                } else {
                    stateMachine.sendMessage(CMD_OPEN_AUTH_CONN_SUCC, conn);
                }
            }

            @Override
            public void onOpenFailed() {
                Utils.loge("P2pLinkManager", "openBrAuthConn: open br auth failed");
                if (waiter != null) {
                    if (currentCommand != null) {
                        currentCommand.setAuthConnState(0);
                    }
                    waiter.signalAll();
                } else {
                    handleBrAuthConnOpenFail();
                }
            }
        });
    }

    private boolean openConnectedAuthConn(boolean isSync) {
        // Makes sure the fast-connect target has an auth connection. An online WLAN one sets state
        // 1 at once. An existing BR link is always waited for; with no link, isSync chooses
        // between waiting and opening in the background. A wait lasts up to 40000 ms and must end
        // in state 1, or the command fails with ERROR_OPEN_AUTHCONN_FAILED.
        Utils.logi("P2pLinkManager", "openConnectedAuthConn:sync=" + isSync);
        String targetDeviceId = currentCommand.getTargetDeviceId();
        DeviceInfo deviceInfo = BusManager.getDeviceInfo(targetDeviceId);
        if (deviceInfo == null) {
            Utils.loge("P2pLinkManager",
                "openConnectedAuthConn:deviceInfo=null deviceId="
                    + DeviceInfoUtils.toBehindHalfStrForPrint(targetDeviceId));
            handleConnectFailed(ERROR_INTERNAL);
            return false;
        }
        Waiter waiter = new Waiter();
        int authConnType = findConnectedAuthConnType(deviceInfo, targetDeviceId);
        if (authConnType == 16777216) {
            openBrAuthConn(deviceInfo, currentCommand.getTargetMac(), waiter);
        } else if (authConnType == 33554432) {
            openWlanAuthConn(deviceInfo, currentCommand.getTargetMac(), waiter, isSync);
        } else if (isSync) {
            openBrAuthConn(deviceInfo, currentCommand.getTargetMac(), waiter);
        } else {
            openBrAuthConn(deviceInfo, currentCommand.getTargetMac(), null);
        }
        // Wait for the auth connection callback unless it already completed or was deferred.
        if (currentCommand.getAuthConnState() == 0) {
            waiter.await(40000L);
            if (currentCommand.getAuthConnState() != 1) {
                handleConnectFailed(ERROR_OPEN_AUTHCONN_FAILED);
                return false;
            }
        }
        return true;
    }

    private void openP2pAuthConn(String goMac, String ip, int port) {
        // Opens an auth connection over the new link to the GO's IP and port. The GO MAC is
        // recorded first so getGoMac works during the open. On success the connection is stored
        // under the GO MAC and the handshake is sent.
        ConnectionInfo connectionInfo = new ConnectionInfo();
        connectionInfo.setPeerIp(ip);
        connectionInfo.setPeerPort(port);
        connectionInfo.setAuthConnType(50331648);
        connectionInfo.setType(50331648);
        Utils.logi("P2pLinkManager", "openP2pAuthConn: openAuthConn Start!");
        connectedGoMac = goMac;
        BusManager.openAuthConn(connectionInfo, new AuthConnListener() {
            @Override
            public void onAuthConnOpened(IAuthConnection conn) {
                Utils.logi("P2pLinkManager", "openP2pAuthConn: onAuthConnOpened !");
                Utils.logi("P2pLinkManager",
                    "openP2pAuthConn: connectionRepository.put: peerMac = " + CommonUtils.toSecureStringMAC(
                        goMac) + ", connection = " + conn);
                connectionRepository.put(goMac, conn);
                sendHandshakeInfoToGo(conn);
            }

            @Override
            public void onOpenFailed() {
                Utils.loge("P2pLinkManager", "openP2pAuthConn: onOpenFailed !");
            }
        });
    }

    private void openWlanAuthConn(DeviceInfo info, String peerMac, Waiter waiter, boolean isNeedWait) {
        // Uses an online WLAN auth connection to the device when one exists. Otherwise it falls
        // back to BR and waits only when a BR link exists or the caller asked to wait.
        String deviceId = info.getDeviceId();
        String deviceIp = info.getDeviceIp();
        int devicePort = info.getDevicePort();
        AuthConn authConn = WifiAuthManager.getInstance().getOnlineAuthConn(deviceId, deviceIp, devicePort);
        if (authConn != null) {
            currentCommand.setAuthConnState(1);
            Utils.logi("P2pLinkManager", "openWlanAuthConn:find online authConn=" + authConn);
            connectionRepository.put(peerMac, authConn);
            return;
        }

        Utils.logi("P2pLinkManager", "openWlanAuthConn: can't get wifi authConn, try br again");
        if (!ConnectionManager.getInstance().isBrConnected(info.getDeviceUdid()) && !isNeedWait) {
            Utils.logi("P2pLinkManager", "openWlanAuthConn: BR not connected, use broadcast first");
            openBrAuthConn(info, peerMac, null);
        } else {
            openBrAuthConn(info, peerMac, waiter);
        }
    }

    private boolean postBytes(String mac, byte[] dataBytes) {
        // Queues bytes for the peer's auth connection on a single-thread executor created on first
        // use. True means queued, not delivered. A missing MAC or connection returns false.
        if (mac == null || mac.isEmpty()) {
            Utils.loge("P2pLinkManager", "postBytes: peerMac = null!");
            return false;
        }

        IAuthConnection connection = connectionRepository.get(mac);
        if (connection == null) {
            Utils.loge("P2pLinkManager", "postBytes: connection = null!");
            return false;
        }

        if (poolExecutor == null) {
            poolExecutor = new ScheduledThreadPoolExecutor(1);
        }
        poolExecutor.execute(new SendBytesTask(IAuthConnection.MODULE_P2P_LINK, connection, dataBytes));

        return true;
    }

    private boolean postConnectRequest(String mac, ConnectRequest req) {
        // Validates, serialises and queues a connect request. Returns false when the MAC is empty,
        // the request is null or no auth connection exists.
        if (TextUtils.isEmpty(mac)) {
            Utils.loge("P2pLinkManager", "postConnectRequest: Invalid peerMac !!");
            return false;
        }

        if (req == null) {
            Utils.loge("P2pLinkManager", "postConnectRequest: request == null !!");
            return false;
        }

        Utils.logi("P2pLinkManager", "postConnectRequest: peerMac = " + CommonUtils.toSecureStringMAC(mac));

        JSONObject jsonObject = connectRequestToJson(req);
        byte[] msgBytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        return postBytes(mac, msgBytes);
    }

    private boolean postConnectResponse(String mac, ConnectResponse rsp) {
        // Cleared before validation, so even a rejected send counts as the owed reply.
        isReplyRequired = false;

        if (TextUtils.isEmpty(mac) || rsp == null) {
            Utils.loge("P2pLinkManager", "postConnectResponse: Invalid Input Param !!");
            return false;
        }

        Utils.logi("P2pLinkManager", "postConnectResponse: peerMac = " + CommonUtils.toSecureStringMAC(mac));

        JSONObject jsonObject = connectResponseToJson(rsp);
        byte[] msgBytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        return postBytes(mac, msgBytes);
    }

    private boolean postBroadcastConnectRequest(String deviceId, String tcpConnId, String connectionInfo,
        int ref) {
        // Builds a fast-connect packet with command 16, our GO IP and listening port. The first
        // argument fills the GO MAC field, the second the target MAC field, the third the target
        // IP field and the last the frequency field. A result shorter than 27 bytes means encoding
        // failed.
        BroadcastPacket packet = new BroadcastPacket(16, deviceId, goIpAddress, myPort,
            tcpConnId, connectionInfo, ref);

        byte[] msgBytes = packet.getBytesCode();
        if (msgBytes.length < BroadcastPacket.PACKET_MIN_LEN) {
            return false;
        }

        int result = mBroadcastListener.sendBroadcastConnMsg(msgBytes);
        if (result != 0) {
            IntLogStringBuilderHelper.logValue("postBroadcastConnectRequest: sendBroadcastConnMsg failed, ret=",
                result, "P2pLinkManager");
            return false;
        }

        return true;
    }

    private void postConnectGroupFail(int reason) {
        // Tells the peer its request failed with the given reason; used by the join and create
        // failure paths.
        ConnectResponse response = new ConnectResponse(3, "");
        response.setResult(reason);
        postConnectResponse(currentPeerMac, response);
    }

    private void postCreateGroupFail(int reason) {
        ConnectResponse response = new ConnectResponse(3, "");
        response.setResult(reason);
        postConnectResponse(currentPeerMac, response);
    }

    private boolean postFastConnectRequest(String mac, ConnectRequest req) {
        // Same checks as postConnectRequest but serialised as command type 16.
        if (TextUtils.isEmpty(mac)) {
            Utils.loge("P2pLinkManager", "postFastConnectRequest: Invalid peerMac !!");
            return false;
        }

        if (req == null) {
            Utils.loge("P2pLinkManager", "postFastConnectRequest: request == null !!");
            return false;
        }

        Utils.logi("P2pLinkManager", "postFastConnectRequest: peerMac = " + CommonUtils.toSecureStringMAC(mac));

        JSONObject jsonObject = fastConnectRequestToJson(req);
        byte[] msgBytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        return postBytes(mac, msgBytes);
    }

    private boolean postRemoteInfoRequest(String mac, String gcIp) {
        // Asks a peer for its role and GO MAC (command 6), passing the GC IP whose MAC this device
        // wants to learn.
        Utils.logi("P2pLinkManager", "postRemoteInfoRequest: peerMac = " + CommonUtils.toSecureStringMAC(mac));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("KEY_COMMAND_TYPE", CMD_REQUEST_INFO);
            jsonObject.put("KEY_MAC", myMac);
            jsonObject.put("KEY_GC_IP", gcIp);

            Utils.logi("P2pLinkManager", "postRemoteInfoRequest: myMac = " + CommonUtils.toSecureStringMAC(myMac));

            byte[] msgBytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            return postBytes(mac, msgBytes);
        } catch (JSONException e) {
            Utils.loge("P2pLinkManager", "postRemoteInfoRequest: Exception: " + e.getMessage());
        }

        return false;
    }

    private void postRemoteInfo(String mac, String gcIp) {
        // Answers an info request (command 7) with our role, our IP, the MAC we know for the
        // requested IP and, as GC, our GO MAC.
        Utils.logi("P2pLinkManager", "postRemoteInfo: peerMac = " + CommonUtils.toSecureStringMAC(mac));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("KEY_COMMAND_TYPE", CMD_RESPONSE_INFO);
            jsonObject.put("KEY_MAC", myMac);

            Utils.logi("P2pLinkManager", "postRemoteInfo: myMac = " + CommonUtils.toSecureStringMAC(myMac));

            jsonObject.put("KEY_ROLE", myRole);
            jsonObject.put("KEY_IP", myIp);
            jsonObject.put("KEY_GC_MAC", getMacByIp(gcIp));
            if (myRole == ROLE_GC) {
                jsonObject.put("KEY_GO_MAC", getGoMac());
            }

            byte[] msgBytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            postBytes(mac, msgBytes);
        } catch (JSONException e) {
            Utils.loge("P2pLinkManager", "postRemoteInfo: Exception: " + e.getMessage());
        }
    }

    private void sendHandshakeInfoToGo(IAuthConnection connection) {
        // Tells the GO over the new auth connection that this GC is ready (command 13); sent on
        // the same executor as the other messages.
        Utils.logi("P2pLinkManager", "sendHandshakeInfoToGo: entry !");
        if (connection == null) {
            Utils.loge("P2pLinkManager", "sendHandshakeInfoToGo: authConnection == null !");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("KEY_COMMAND_TYPE", CMD_CTRL_CHL_HANDSHAKE);
            jsonObject.put("KEY_MAC", myMac);
            Utils.logd("P2pLinkManager", "sendHandshakeInfoToGo: myMac = " + CommonUtils.toSecureStringMAC(myMac));

            if (poolExecutor == null) {
                poolExecutor = new ScheduledThreadPoolExecutor(1);
            }
            poolExecutor.execute(new SendJsonTask(IAuthConnection.MODULE_P2P_LINK, connection, jsonObject));
        } catch (JSONException e) {
            Utils.loge("P2pLinkManager", "sendHandshakeInfoToGo: Exception: " + e.getMessage());
        }
    }

    private boolean postDisconnectResponse(String mac, int result) {
        // Answers a disconnect (command 19) with our role, user count and result.
        Utils.logi("P2pLinkManager", "postDisconnectResponse: peerMac = " + CommonUtils.toSecureStringMAC(mac));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("KEY_VERSION", 2);
            jsonObject.put("KEY_COMMAND_TYPE", CMD_DISCONNECT_RESPONSE);
            jsonObject.put("KEY_MAC", myMac);
            jsonObject.put("KEY_ROLE", myRole);
            jsonObject.put("KEY_REFERENCE", myP2pRef);
            jsonObject.put("KEY_RESULT", result);

            Utils.logd("P2pLinkManager", "postDisconnectResponse: myMac = " + CommonUtils.toSecureStringMAC(myMac));
            byte[] msgBytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            return postBytes(mac, msgBytes);
        } catch (JSONException e) {
            Utils.loge("P2pLinkManager", "postDisconnectResponse: Exception: " + e.getMessage());
        }

        return false;
    }

    private boolean postReuse(String mac) {
        // Asks a peer to count one more user of the shared link (command 12).
        Utils.logi("P2pLinkManager", "postReuse: peerMac = " + CommonUtils.toSecureStringMAC(mac));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("KEY_VERSION", 2);
            jsonObject.put("KEY_COMMAND_TYPE", CMD_REUSE);
            jsonObject.put("KEY_MAC", myMac);
            jsonObject.put("KEY_ROLE", myRole);
            jsonObject.put("KEY_REFERENCE", myP2pRef);

            Utils.logd("P2pLinkManager", "postReuse: myMac = " + CommonUtils.toSecureStringMAC(myMac));

            byte[] msgBytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            return postBytes(mac, msgBytes);
        } catch (JSONException e) {
            Utils.loge("P2pLinkManager", "postReuseRequest: Exception: " + e.getMessage());
        }

        return false;
    }

    private boolean postReuseResponse(String mac, int result) {
        // Answers a reuse (command 18); result 1 means this device has no group to share.
        Utils.logi("P2pLinkManager", "postReuseResponse: peerMac = " + CommonUtils.toSecureStringMAC(mac));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("KEY_VERSION", 2);
            jsonObject.put("KEY_COMMAND_TYPE", CMD_REUSE_RESPONSE);
            jsonObject.put("KEY_MAC", myMac);
            jsonObject.put("KEY_ROLE", myRole);
            jsonObject.put("KEY_REFERENCE", myP2pRef);
            jsonObject.put("KEY_RESULT", result);

            Utils.logd("P2pLinkManager", "postReuseResponse: myMac = " + CommonUtils.toSecureStringMAC(myMac));

            byte[] msgBytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            return postBytes(mac, msgBytes);
        } catch (JSONException e) {
            Utils.loge("P2pLinkManager", "postReuseResponse: Exception: " + e.getMessage());
        }

        return false;
    }

    private void postDisconnectCommand(String mac) {
        // Tells a peer to drop its link (command type 5), which the peer re-posts as
        // CMD_DISCONNECT_REQUEST.
        Utils.logd("P2pLinkManager", "postDisconnectCommand: peerMac = " + CommonUtils.toSecureStringMAC(mac));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("KEY_VERSION", 2);
            jsonObject.put("KEY_COMMAND_TYPE", CMD_DISCONNECT_COMMAND);
            jsonObject.put("KEY_MAC", myMac);
            jsonObject.put("KEY_ROLE", myRole);
            jsonObject.put("KEY_REFERENCE", myP2pRef);

            Utils.logd("P2pLinkManager", "postDisconnectCommand: myMac = " + CommonUtils.toSecureStringMAC(myMac));

            byte[] msgBytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            postBytes(mac, msgBytes);
        } catch (JSONException e) {
            Utils.loge("P2pLinkManager", "postDisconnectCommand: Exception: " + e.getMessage());
        }
    }

    private void removeGroup() {
        if (myRole == ROLE_NONE) {
            Utils.loge("P2pLinkManager", "removeGroup: already NONE.");
            return;
        }
        if (myRole == ROLE_GO) {
            p2pManager.removeGroup(channel, null);
        } else {
            WifiP2pManagerCommonEx.magiclinkRemoveGcGroup(channel, interfaceName,
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Utils.logd("P2pLinkManager", "removeGroup: magiclinkRemoveGcGroup success.");
                        WifiP2pManagerCommonEx.releaseIPAddr(interfaceName);
                    }

                    @Override
                    public void onFailure(int reason) {
                        IntLogStringBuilderHelper.logValue("removeGroup: magiclinkRemoveGcGroup failure, reason = ",
                            reason, "P2pLinkManager");

                        // refresh the group state after the failed removal
                        p2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
                            @Override
                            public void onGroupInfoAvailable(WifiP2pGroup group) {
                                updateP2pGroup(group);
                            }
                        });
                    }
                });
            stateMachine.sendMessage(3);
        }
    }

    private void resetP2pRole(String mac) {
        // Marks the peer's cached P2P role as none, so later role decisions treat it as free.
        DeviceInfo info = getDeviceInfoByP2pMac(mac);
        if (info == null) {
            Utils.logi("P2pLinkManager", "resetP2pRole:info is null, mac=" + CommonUtils.toSecureStringMAC(mac));
            return;
        }
        info.getP2pInfo().setP2pRole(5);
    }

    private void reuseLink(int pid, String mac) {
        // Shares an existing link with a new caller. The peer is asked to count a reuse. A version
        // 2 peer's response is awaited 3000 ms in WaitingInfoState; for older peers the link is
        // reused locally and the command completes from the callback.
        if (TextUtils.isEmpty(mac)) {
            Utils.loge("P2pLinkManager", "reuseLink: mac = null!");
            return;
        }

        if (!postReuse(mac)) {
            Utils.loge("P2pLinkManager", "reuseLink: postReuse failure!");
            handleConnectFailed(ERROR_REUSE_FAILED);
            return;
        }

        // Recorded only after the reuse message was queued. A failed post ends in
        // handleConnectFailed(ERROR_REUSE_FAILED) without touching the command.
        currentCommand.setPrevSendCommand(12);
        if (getPeerP2pVersion(currentCommand.getTargetMac()) >= 2) {
            Utils.logi("P2pLinkManager", "reuseLink: need wait for reuse response");
            stateMachine.removeMessages(3);
            stateMachine.transition(waitingInfoState);
            stateMachine.sendMessageDelayed(3, 3000L);
            return;
        }

        // older peers: reuse the link locally without waiting for a response
        stateMachine.sendMessageDelayed(3, 15000L);
        WifiP2pManagerCommonEx.sharelinkReuse(context, channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                updateReference(pid, mac, 1);
                myP2pRef++;
                StringBuilderLogHelper.logValue(new StringBuilder("reuseLink: sharelinkReuse: Success: myP2pRef = "),
                    myP2pRef, "P2pLinkManager");
                handleConnected(connectedDevices.get(currentPeerMac));
                stateMachine.removeMessages(3);
                stateMachine.sendMessage(3);
            }

            @Override
            public void onFailure(int reason) {
                IntLogStringBuilderHelper.logValue("reuseLink: sharelinkReuse: onFailure: reason = ", reason,
                    "P2pLinkManager");
                handleConnectFailed(ERROR_REUSE_FAILED);
                stateMachine.removeMessages(3);
                stateMachine.sendMessage(3);
            }
        });
    }

    private void saveP2pGoMac(String mac) {
        // Records the interface MAC of a group this device owns and whether it differs from the
        // previous one. An empty MAC clears the record and counts as a change.
        String baseMac = DeviceInfoUtils.getSpecificMacAddr(mac);
        if (baseMac == null || "".equals(baseMac)) {
            Utils.loge("P2pLinkManager", "saveP2pGoMac: mac = null!");
            lastP2pGoMac = "";
            isLastP2pGoMacChanged = true;
            return;
        }

        isLastP2pGoMacChanged = "".equals(lastP2pGoMac) || !lastP2pGoMac.equalsIgnoreCase(baseMac);
        Utils.logi("P2pLinkManager", "saveP2pGoMac: currentBaseP2pMac = " + CommonUtils.toSecureStringMAC(baseMac));
        lastP2pGoMac = baseMac;
    }

    private void sharelinkReuse() {
        // Adds one local user to the group; the count rises only in the success callback.
        WifiP2pManagerCommonEx.sharelinkReuse(context, channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                myP2pRef++;
                StringBuilderLogHelper.logValue(new StringBuilder("sharelinkReuse: Success: myP2pRef = "), myP2pRef,
                    "P2pLinkManager");
            }

            @Override
            public void onFailure(int reason) {
                IntLogStringBuilderHelper.logValue("sharelinkReuse: onFailure: reason = ", reason, "P2pLinkManager");
            }
        });
    }

    private void sharelinkReuseSync(int pid, String peerMac) {
        // Reuses the link, then completes or fails the current command from the callbacks,
        // blocking up to 3000 ms for them.
        Waiter waiter = new Waiter();
        WifiP2pManagerCommonEx.sharelinkReuse(context, channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                updateReference(pid, peerMac, 1);
                myP2pRef++;
                StringBuilderLogHelper.logValue(
                    new StringBuilder("reuseLinkTimeout: sharelinkReuse: Success: myP2pRef = "), myP2pRef,
                    "P2pLinkManager");
                handleConnected(connectedDevices.get(peerMac));
                waiter.signalAll();
            }

            @Override
            public void onFailure(int reason) {
                IntLogStringBuilderHelper.logValue("reuseLinkTimeout: sharelinkReuse: onFailure: reason = ", reason,
                    "P2pLinkManager");
                handleConnectFailed(ERROR_REUSE_FAILED);
                waiter.signalAll();
            }
        });
        waiter.await(3000L);
    }

    private void sharelinkRemoveGroup() {
        // Removes one local use of the group. The count drops at once, and the failure callback
        // may restore it.
        WifiP2pManagerCommonEx.sharelinkRemoveGroup(channel, interfaceName,
            new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    StringBuilderLogHelper.logValue(new StringBuilder("sharelinkRemoveGroup: Success: myP2pRef = "),
                        myP2pRef, "P2pLinkManager");
                    requestP2pGroupInfo();
                }

                @Override
                public void onFailure(int reason) {
                    IntLogStringBuilderHelper.logValue("sharelinkRemoveGroup: onFailure: reason = ", reason,
                        "P2pLinkManager");
                    checkMyP2pRefNeedToUpdate();
                    requestP2pGroupInfo();
                }
            });
        myP2pRef--;
    }

    private void sendBroadcastForRequestP2p(boolean isRequest) {
        // Sends the request or release intent to one fixed package only; called with true after a
        // successful connect.
        Utils.logi("P2pLinkManager", "sendBroadcastForRequestP2p : " + isRequest);

        Intent intent;

        if (isRequest) {
            intent = new Intent("com.hihonor.nearby.REQUEST_P2P_CHANNEL");
        } else {
            intent = new Intent("com.hihonor.nearby.RELEASE_P2P_CHANNEL");
        }

        intent.setPackage("com.hihonor.miracast");
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    private synchronized void releasePartialWakeLock() {
        // Releases only while held, so it is harmless after the timeout has already expired.
        if (mPartialWakeLock != null && mPartialWakeLock.isHeld()) {
            Utils.logi("P2pLinkManager", "release wakelock P2pLinkManagerWakeLock");
            mPartialWakeLock.release();
        }
    }

    private void syncP2pInfo(int state) {
        // Refreshes the local P2pInfo and asks the bus to sync it. State 2 with no role also
        // clears the cached roles of connected peers.
        updateDeviceP2pInfo(false);

        // reset the p2p role of every connected device
        if (state == 2 && myRole == ROLE_NONE) {
            for (Map.Entry<String, String> entry : connectedDevices.entrySet()) {
                Utils.logi("P2pLinkManager", "syncP2pInfo:reset: mac=" + CommonUtils.toSecureStringMAC(entry.getKey()));
                resetP2pRole(entry.getKey());
            }
        }
        BusManager.syncP2pInfo();
    }

    private void updateAvgConnectDelay(long connEnd) {
        Utils.logi("P2pLinkManager", "new p2p connectDelay = " + connEnd + "ms");
        synchronized (STATISTIC_LOCK) {
            // Running mean: with a mean of 200, a count of 3 and a new 600 ms sample, (200 * 3 +
            // 600) / 4 = 300.
            avgConnectDelay = (avgConnectDelay * connectNumber + connEnd) / (connectNumber + 1L);
            ++connectNumber;
            Utils.logi("P2pLinkManager", "new p2p avgConnectDelay = " + avgConnectDelay + "ms");
        }
    }

    private void updateDeviceP2pInfo(boolean regenerate) {
        // Fills the local P2pInfo with version 2, the role, the GO MAC and IP chosen by role,
        // listening port 58787, the 5G channels, the station frequency and wide band support.
        // regenerate also creates a new SSID and passphrase.
        P2pInfo p2pInfo = BusManager.getLocalP2pInfo();
        if (p2pInfo == null) {
            Utils.loge("P2pLinkManager", "updateDeviceP2pInfo:p2pInfo = null");
            return;
        }
        p2pInfo.setVersion(2);
        p2pInfo.setP2pRole(myRole);
        p2pInfo.setP2pMac("");
        if (myRole == ROLE_GO) {
            p2pInfo.setGoMac(p2pInfo.getP2pMac());
            p2pInfo.setP2pIp(myIp);
        } else if (myRole == ROLE_GC) {
            p2pInfo.setGoMac(connectingGoMac);
            p2pInfo.setP2pIp(myIp);
        } else {
            p2pInfo.setGoMac("");
            p2pInfo.setP2pIp("");
        }
        p2pInfo.setListeningPort(58787);
        if (regenerate) {
            // 更新deviceInfo中share link的SSID和密码
            myP2pGroupSsid = P2pUtils.generateNetworkName();
            p2pInfo.setSsid(myP2pGroupSsid);
            myP2pGroupPassword = P2pUtils.generatePassphrase();
            p2pInfo.setPassword(myP2pGroupPassword);
        }
        String channelList = NetworkUtils.channelListToString(channels5G);
        p2pInfo.setChannelList(channelList);

        updateNetworkInfo();
        p2pInfo.setStationFrequency(stationFrequency);
        boolean bandwidth = isWideBandwidthSupported();
        p2pInfo.setWideBandSupported(bandwidth);
    }

    private void updateGoIpAddress(WifiP2pGroup group) {
        // Reads our IP on the group interface and keeps it as both myIp and goIpAddress. A missing
        // interface or IP leaves both unchanged.
        String interfaceName = group.getInterface();
        if (interfaceName == null || TextUtils.isEmpty(interfaceName)) {
            return;
        }

        myIp = DeviceInfoUtils.getIpAddress(interfaceName,false);
        if (TextUtils.isEmpty(myIp)) {
            return;
        }
        Utils.logi("P2pLinkManager", "updateGoIpAddress:IP=" + DeviceInfoUtils.toBehindHalfStrForPrint(myIp));
        goIpAddress = myIp;
    }

    private void updateNetworkInfo() {
        // Station frequency from WifiInfo. A frequency above 2472 whose channel is not in the
        // local 5G list becomes -1, so getGroupFrequency will not pick it.
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo == null) {
            return;
        }
        stationFrequency = connectionInfo.getFrequency();
        if (stationFrequency > 2472) {
            int channel = NetworkUtils.frequencyToChannel(stationFrequency);
            if (!NetworkUtils.isInChannelList(channel, channels5G)) {
                stationFrequency = -1;
            }
        }
    }

    private void updateP2pConnectedGcInfo(Collection<WifiP2pDevice> clientList) {
        // Rebuilds connectedDevices from a group's client list, taking each IP from
        // connectingDevices, then the old map, then the current peer's pending IP. Clients that
        // have left lose their references in every pid.
        ConcurrentHashMap<String, String> oldConnectMac = new ConcurrentHashMap<String, String>(connectedDevices);
        connectedDevices.clear();

        Utils.logi("P2pLinkManager", "updateP2pConnectedGcInfo: there is/are "
                + clientList.size() + " GC(s).");
        for (WifiP2pDevice device : clientList) {
            String peerMac = device.deviceAddress;
            Utils.logi("P2pLinkManager", "updateP2pConnectedGcInfo: mac = " + CommonUtils.toSecureStringMAC(peerMac));
            String remoteIp = connectingDevices.get(peerMac);
            if (remoteIp == null || "".equals(remoteIp)) {
                remoteIp = oldConnectMac.get(peerMac);
                if (remoteIp == null || "".equals(remoteIp)) {
                    Utils.loge("P2pLinkManager", "updateP2pConnectedGcInfo: no ip!");
                    // 当获取对端 GC ip失败时，使用尝试连接的peerMac获取ip数据进行覆盖
                    peerMac = currentPeerMac;
                    remoteIp = connectingDevices.get(peerMac);
                    if (remoteIp == null || "".equals(remoteIp)) {
                        Utils.loge("P2pLinkManager", "updateP2pConnectedGcInfo: no ip for currentPeerMac!");
                        remoteIp = "";
                    }
                }
            }
            connectedDevices.put(peerMac, remoteIp);
            oldConnectMac.remove(peerMac);
            connectingDevices.remove(peerMac);
        }

        // 从 referenceMap 中移除已不在群组中的 GC
        for (String peerMacKey:oldConnectMac.keySet()){
            for (Map<String, Integer> innerMap:referenceMap.values()){
                if (innerMap!=null){
                    innerMap.remove(peerMacKey);
                }
            }
        }
    }

    private synchronized void updateP2pGroup(WifiP2pGroup group) {
        Utils.logi("P2pLinkManager", "updateP2pGroup: enter.");
        if (!SystemUtils.isOwnSystem()) {
            Utils.loge("P2pLinkManager", "out device need not updateP2pGroup");
            return;
        } else {
            Utils.loge("P2pLinkManager", "needn't update updateP2pGroup");
        }
    }

    private void updateP2pGroupGC(WifiP2pGroup group) {
        myRole = ROLE_GC;
        String groupOwnerMac = group.getOwner().deviceAddress;
        if ("PC".equals(connectingGoType) && !TextUtils.isEmpty(connectingGoMac)) {
            groupOwnerMac = connectingGoMac.toLowerCase();
        }
        Utils.logd("P2pLinkManager", "updateP2pGroupGC: go mac = " + CommonUtils.toSecureStringMAC(groupOwnerMac));
        String value = connectingDevices.get(groupOwnerMac);
        if (value == null || "".equals(value)) {
            value = connectedDevices.get(groupOwnerMac);
            if (value == null || "".equals(value)) {
                Utils.loge("P2pLinkManager", "updateP2pGroupGC: no ip!");
                value = "";
            }
        }
        connectedDevices.put(groupOwnerMac, value);
        connectingDevices.remove(groupOwnerMac);
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    private void updateP2pGroupGO(WifiP2pGroup group) {
        if (myRole != ROLE_GO) {
            saveP2pGoMac(group.getInterface());
        }
        myRole = ROLE_GO;
        updateGoIpAddress(group);
        syncP2pInfo(2);
        Collection<WifiP2pDevice> clientList = group.getClientList();
        int clientNumber = clientList.size();
        updateP2pConnectedGcInfo(clientList);
        IntLogStringBuilderHelper.appendAndLog(new StringBuilder("updateP2pGroupGO: myP2pRef is : "), myP2pRef,
                "P2pLinkManager");

        // 没有 GC 时按当前引用计数移除群组
        if (clientNumber == 0) {
            int refCount = myP2pRef;
            if (refCount >= 1) {
                for (int i = 0; i < refCount; i++) {
                    sharelinkRemoveGroup();
                }
            }
        }

        if (currentCommand != null && currentCommand.isP2pGroupFastcreated()) {
            isFastCreatedGroup = true;
            if (myP2pRef == 0) {
                // 快速建组时引用计数至少为1
                myP2pRef = 1;
            }
        }

        // 开启P2P端口监听
        myPort = P2pManager.getInstance().startListening();
    }

    private void updateP2pGroupInfo() {
        // Periodic group query from AvailableState; the callback only logs a missing group.
        Utils.logd("P2pLinkManager", "updateP2pGroupInfo: myRole = " + myRole);
        p2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                if (group == null) {
                    Utils.logd("P2pLinkManager", "updateP2pGroupInfo: group = null");
                }
            }
        });
    }

    private void updateReference(int pid, String peerMac, int delta) {
        // Adds delta to one pid's count for one peer, creating entries as needed and removing them
        // at zero or below. Example: a count of 1 with delta -1 removes the peer and, if it was
        // the pid's last, the pid.
        Utils.logi("P2pLinkManager", "updateReference: pid = " + pid + ", peerMac = "
                + CommonUtils.toSecureStringMAC(peerMac) + ", delta = " + delta);
        synchronized(this){
            Map<String, Integer> reference = referenceMap.computeIfAbsent(pid, k-> new HashMap<>());
            Integer ref = reference.get(peerMac);
            if (ref == null) {
                ref = 0;
            }
            ref += delta;
            reference.put(peerMac, ref);
            Utils.logi("P2pLinkManager", "updateReference: ref = " + ref);
            if (ref <= 0) {
                reference.remove(peerMac);
                if (reference.isEmpty()) {
                    referenceMap.remove(pid);
                }
            }
        }
    }

    private void updateRemoteInfo(String remoteGoMac, String remoteGCIP) {
        // Sends an info request and, when it was queued, waits up to 1000 ms for the answer on
        // infoWaiter.
        if (postRemoteInfoRequest(remoteGoMac, remoteGCIP)) {
            infoWaiter.await(1000L);
        }
    }

    /**
     * 根据模式获取对应的 WifiLock.
     * 2 ==》 高性能锁
     * 3 ==》 低时延锁
     */
    public void assignMode(int role) {
        // The locks are reference counted, so each successful acquire needs a matching
        // releaseMode; other modes only log.
        try {
            if (role == 2) {
                wifiLockHighPerf.acquire();
            } else if (role == 3) {
                wifiLockLowLatency.acquire();
            } else {
                Utils.logi("P2pLinkManager", "assignMode: do nothing.");
            }
        } catch (UnsupportedOperationException e) {
            Utils.loge("P2pLinkManager", "assignMode: Exception: " + e.getMessage());
        }
    }

    /**
     * Queue a command to connect to a device.
     *
     * @param connection The connection
     * @param role   My role
     * @param channelType The channel type
     * @param pid    Id of the phone App include this service
     * @param listener  P2P connect listener{@link Listener}
     * @param  isRepeated flag passed to the command
     *
     */
    public void connectDevice(IAuthConnection connection, int role, int channelType, int pid, Listener listener, boolean isRepeated) {
        // Queues a connect after checking init and the connection. The peer MAC is lowercased, and
        // the device info's P2P MAC is used when it differs. The connection is stored for messages
        // to this MAC, and message 1 wakes the state machine.
        if (!isInitialized.get()) {
            Utils.loge("P2pLinkManager", "connectDevice: isInitialized = false!");
            return;
        }
        if (connection == null) {
            Utils.loge("P2pLinkManager", "connectDevice: connection = null!");
            return;
        }
        // 此时需要获取一次本端的最开始的mac信息
        if (TextUtils.isEmpty(myMac)) {
            myMac = P2pUtils.getMacAddress();
        }

        String mac = connection.getP2pMacAddr();
        if (mac == null || mac.equals("")) {
            Utils.loge("P2pLinkManager", "connectDevice: mac = null!");
            return;
        }
        String peerMac = mac.toLowerCase();
        DeviceInfo deviceInfo = BusManager.getDeviceInfo(connection.getDeviceUdid());
        if (deviceInfo != null) {
            peerMac = deviceInfo.getP2pMac().toLowerCase();
            if (peerMac != null && !peerMac.equals(mac.toLowerCase())) {
                Utils.loge("P2pLinkManager", "connectDevice:not matched mac with "
                        + CommonUtils.toSecureStringMAC(peerMac));
            } else {
                peerMac = mac.toLowerCase();
            }
        }
        Utils.logi("P2pLinkManager", "connectDevice: connectionRepository.put: peerMac = "
                + CommonUtils.toSecureStringMAC(peerMac) + ", connection = " + connection);
        connectionRepository.put(peerMac, connection);
        // The command carries the role as expected role, channelType as request id, the pid and
        // listener, and isRepeated as its bridge flag.
        if (unhandledCommands.offer(new Command(true, peerMac, role, channelType, pid,
                listener, isRepeated))) {
            IntLogMessageHelper.logWithInt("connectDevice: queue offer success, pid = ", pid, "P2pLinkManager");
            stateMachine.sendMessage(1);
        } else {
            Utils.loge("P2pLinkManager", "connectDevice: queue offer failure!");
        }
    }

    /**
     * Deinit function for P2pLinkManager.
     *
     */
    public void deInit() {
        // Undoes init: every Wi-Fi lock count is released, the maps and queue are cleared, the
        // receiver is unregistered, and the state machine, executor and handler thread are
        // stopped.
        if (!isInitialized.get()) {
            Utils.loge("P2pLinkManager", "deInit: isInitialized = false!");
            return;
        }
        // Reference-counted locks need one release per acquire, hence the loop until none is held.
        while (wifiLockHighPerf.isHeld()) {
            Utils.logi("P2pLinkManager", "deInit: release wifiLockHighPerf.");
            wifiLockHighPerf.release();
        }
        while (wifiLockLowLatency.isHeld()) {
            Utils.logi("P2pLinkManager", "deInit: release wifiLockLowLatency.");
            wifiLockLowLatency.release();
        }
        connectedDevices.clear();
        connectingDevices.clear();
        connectingDevicesRealMac.clear();
        unhandledCommands.clear();

        if (context == null) {
            Utils.loge("P2pLinkManager", "deInit: context = null!");
            return;
        }
        // 仅在本系统下注销 P2P 广播接收器
        if (SystemUtils.isOwnSystem()) {
            context.unregisterReceiver(receiver);
        }

        stateMachine.quit();

        if (poolExecutor != null) {
            poolExecutor.shutdown();
            poolExecutor = null;
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
        isInitialized.set(false);
    }

    /**
     * Queue a command to disconnect from a device.
     *
     * @param connection The connection
     * @param pid    Id of the phone App include this service
     *
     */
    public void disconnectDevice(IAuthConnection connection, int pid) {
        // Queues a disconnect for one peer; the connection is stored so messages can reach it.
        if (!isInitialized.get()) {
            Utils.loge("P2pLinkManager", "disconnectDevice: isInitialized = false!");
            return;
        }
        if (connection == null) {
            Utils.loge("P2pLinkManager", "disconnectDevice: connection = null!");
            return;
        }
        String mac = connection.getP2pMacAddr();
        if (mac == null || mac.equals("")) {
            Utils.loge("P2pLinkManager", "disconnectDevice: mac = null!");
            return;
        }
        String peerMac = mac.toLowerCase();
        Utils.loge("P2pLinkManager", "disconnectDevice: connectionRepository.put: peerMac = "
                + CommonUtils.toSecureStringMAC(peerMac) + ", connection = " + connection);

        connectionRepository.put(peerMac, connection);
        if (unhandledCommands.offer(new Command(false, peerMac, 0, 0, pid,
                null, false))) {
            IntLogMessageHelper.logWithInt("disconnectDevice: queue offer success, pid = ", pid, "P2pLinkManager");
            stateMachine.sendMessage(1);
        } else {
            Utils.loge("P2pLinkManager", "disconnectDevice: queue offer failure!");
        }
    }

    /**
     * Fast connectDevice to a device over p2p Without authconnection
     *
     * @param deviceInfo the info of remote device
     * @param role   My role
     * @param channelType The channelType
     * @param pid    Id of the phone App which needs to send messages.
     * @param listener  P2P connect listener{@link Listener}
     *
     */
    public void fastConnectDevice(DeviceInfo deviceInfo, int role, int channelType, int pid, Listener listener) {
        // listener 为空时无法回调，直接返回
        if (listener == null) {
            Utils.loge("P2pLinkManager", "fastConnectDevice: listener = null!");
            return;
        }

        // Every failure from here on goes straight to the listener with ERROR_INTERNAL, using
        // channelType as the request id. The queued command is marked fast and keeps the target's
        // UDID for device info lookups.
        if (deviceInfo == null) {
            Utils.loge("P2pLinkManager", "fastConnectDevice: deviceInfo = null!");
            listener.onConnectFailed(channelType, "", ERROR_INTERNAL);
            return;
        }

        if (!isInitialized.get()) {
            Utils.loge("P2pLinkManager", "fastConnectDevice: isInitialized = false!");
            listener.onConnectFailed(channelType, deviceInfo.getP2pMac(), ERROR_INTERNAL);
            return;
        }

        String mac = deviceInfo.getP2pMac();
        if (mac == null || "".equals(mac)) {
            Utils.loge("P2pLinkManager", "fastConnectDevice: peerMac = null!");
            listener.onConnectFailed(channelType, deviceInfo.getP2pMac(), ERROR_INTERNAL);
            return;
        }
        String peerMac = mac.toLowerCase();
        peerMac = deviceInfo.getP2pMac().toLowerCase();
        if (peerMac != null && !peerMac.equals(mac.toLowerCase())) {
            Utils.loge("P2pLinkManager", "fastConnectDevice:not matched mac with "
                    + CommonUtils.toSecureStringMAC(peerMac));
        } else {
            peerMac = mac.toLowerCase();
        }

        Utils.logi("P2pLinkManager", "fastConnectDevice:peerMac=" + CommonUtils.toSecureStringMAC(peerMac)
                + " udid=" + DeviceInfoUtils.toFrontHalfStrForPrint(deviceInfo.getDeviceUdid()));

        // The command always allows bridging and records its creation time, from which the connect
        // delay is measured.
        Command command = new Command(true, peerMac, role, channelType, pid, listener, true);

        command.setFastConnect(true);
        command.setTargetDeviceId(deviceInfo.getDeviceUdid());

        if (unhandledCommands.offer(command)) {
            IntLogMessageHelper.logWithInt("fastConnectDevice: queue offer success, pid = ", pid, "P2pLinkManager");
            stateMachine.sendMessage(1);
        } else {
            Utils.loge("P2pLinkManager", "fastConnectDevice: queue offer failure!");
            listener.onConnectFailed(channelType, peerMac, ERROR_INTERNAL);
        }
    }

    /**
     * Get average connect delay and reset the cumulative statistical data.
     *
     * @return average connect delay
     */
    public long getAvgConnectDelay() {
        // Returns the mean and resets the statistics in one locked step.
        synchronized (STATISTIC_LOCK) {
            long avgCostTime = avgConnectDelay;
            avgConnectDelay = 0L;
            connectNumber = 0L;
            return avgCostTime;
        }
    }

    /**
     * Query ref count to peer by mac.
     *
     * @param peerMac target Mac
     * @return the ref count to this channel
     */
    public int getConnectionCount(String peerMac) {
        // Sums the counts for the MAC across all pids; keys must match exactly, including case.
        if (peerMac == null){
            return 0;
        }
        int refCount = 0;
        synchronized (this) {
            for (Map<String, Integer> reference : referenceMap.values()) {
                for (Map.Entry<String, Integer> ref : reference.entrySet()) {
                    Utils.logi("P2pLinkManager", "mac : " + ref.getKey() + " count : " + ref.getValue());
                    if (ref.getKey().equals(peerMac)) {
                        refCount += ref.getValue();
                    }
                }
            }
        }
        return refCount;
    }

    /**
     * Get the current channelType in use.
     *
     * @return 0 without group, 1 for 2.4G, 2 for 5G
     */
    public int getCurrentChannelType() {
        // With a role, 5170 to 5825 MHz counts as 5G and any other frequency as 2.4G; with no role
        // it returns 0.
        if (myRole == ROLE_GO || myRole == ROLE_GC) {
            if (p2pFrequency < 5170 || p2pFrequency > 5825) {
                return 1;
            }
            return 2;
        }
        return 0;
    }

    /**
     * 根据本地设备角色和对端设备信息计算期望的本端设备角色.
     */
    public int getExpectedRole(DeviceInfo localDeviceInfo, DeviceInfo remoteDeviceInfo) {
        // Later rules win: a remote TV gives GC, a local TV gives GO, and a remote PC gives GC
        // again. A result that conflicts with a role this device already holds falls back to AUTO.
        int expectedRole = ROLE_AUTO;

        if (remoteDeviceInfo != null
                && remoteDeviceInfo.getDeviceTypeId() == DeviceInfoUtils.DeviceTypeEnum.TV.toNumber()) {
            Utils.logi("P2pLinkManager", "getExpectedRole: remote device is TV.");
            expectedRole = ROLE_GC;
        }

        if (localDeviceInfo != null
                && localDeviceInfo.getDeviceTypeId() == DeviceInfoUtils.DeviceTypeEnum.TV.toNumber()) {
            Utils.logi("P2pLinkManager", "getExpectedRole: local device is TV.");
            expectedRole = ROLE_GO;
        }

        if (remoteDeviceInfo != null
                && remoteDeviceInfo.getDeviceTypeId() == DeviceInfoUtils.DeviceTypeEnum.PC.toNumber()) {
            Utils.logi("P2pLinkManager", "getExpectedRole: remote device is PC.");
            expectedRole = ROLE_GC;
        }

        if (expectedRole != ROLE_AUTO
                && (myRole == ROLE_GO || myRole == ROLE_GC)
                && expectedRole != myRole) {
            Utils.logi("P2pLinkManager", "getExpectedRole: expected role not matched with"
                    + " current role, use role=1");
            expectedRole = ROLE_AUTO;
        }
        return expectedRole;
    }

    /**
     * 根据本地设备角色，本地设备期望角色，对端设备信息，对端信道类型计算最终的本端设备角色.
     */
    public int getFinalRoleWithExpectedRole(int peerRole, int expectedRole,
                                            String peerMac, boolean isOldDevice) {
        // Uses this device's own expected role with the local-expectation table of the decision
        // makers.
        RoleDecisionMaker decisionMaker = new RoleDecisionMaker(myRole, peerRole);
        return decisionMaker.getDecisionWithExpectedRole(expectedRole, getGoMac(),
                peerMac, isOldDevice);
    }

    /**
     * Get the p2p IP address of this phone.
     *
     * @return the p2p IP address of this phone
     */
    public String getLocalP2pIp() {
        Utils.logi("P2pLinkManager", "getLocalP2pIp: myIp = "
                + DeviceInfoUtils.toBehindHalfStrForPrint(myIp));
        return myIp;
    }

    /**
     * Get the p2p role of this phone.
     *
     * @return the p2p role of this phone
     */
    public int getLocalRole() {
        IntLogStringBuilderHelper.appendAndLog(new StringBuilder("getLocalRole: myRole = "), myRole,
                "P2pLinkManager");
        return myRole;
    }

    /**
     * Get the mac address of the phone with ip address matching.
     *
     * @param ipAddr IP address
     * @return the mac address of the phone with ip address matching
     */
     public synchronized String getMacByIp(String ipAddr) {
        // Looks for the IP among connected peers. If it is absent and this device is a GC, the GO
        // is asked and up to 1000 ms are spent waiting; the GO's answer or "" is returned.
        if (TextUtils.isEmpty(ipAddr)) {
            Utils.loge("P2pLinkManager", "getMacByIp: ipAddr = null!");
            return "";
        }
        for (Map.Entry<String, String> entry : connectedDevices.entrySet()) {
            Utils.logi("P2pLinkManager", "getMacByIp: mac = " +
                    CommonUtils.toSecureStringMAC(entry.getKey()));
            if (ipAddr.equalsIgnoreCase(entry.getValue())) {
                Utils.logi("P2pLinkManager", "getMacByIp: found.");
                return entry.getKey();
            }
        }
        remoteGcMac = "";
        if (myRole == ROLE_GC) {
            updateRemoteInfo(getGoMac(), ipAddr);
        }
        Utils.logi("P2pLinkManager", "getMacByIp: remoteGcMac = " +
                CommonUtils.toSecureStringMAC(remoteGcMac));
        return remoteGcMac;
    }

    /**
     * Get remote role of the type of role of the peer phone.
     *
     * @param peerMac  peer phone
     * @return the p2p role of the peer phone
     */
    public int getRemoteRole(String peerMac) {
        // Asks the peer for its role and waits up to 1000 ms. The answer is used once, and 6 means
        // none arrived.
        if (peerMac == null || peerMac.isEmpty()) {
            Utils.loge("P2pLinkManager", "getRemoteRole: mac = null!");
            return 6;
        }

        String mac = peerMac.toLowerCase();
        updateRemoteInfo(mac, "");

        Integer peerRole = peerRoleList.get(mac);
        if (peerRole == null) {
            return 6;
        }
        peerRoleList.remove(mac);
        return peerRole;
    }
    /**
     * Initializes the wifi locks, the p2p channel and the state machine.
     * @param context the context of element.
     */

    public void init(Context context) {
        // Sets everything up once: Wi-Fi locks, a P2P channel whose callbacks run on its own
        // handler thread, the state machine with an initial state chosen from the Wi-Fi state,
        // local info, the receiver, the wake lock and the connection listener. Any early failure
        // returns with isInitialized still false.
        if (isInitialized.get()) {
            logi("P2pLinkManager", "init: already initialized.");
            return;
        }

        if (context == null) {
            loge("P2pLinkManager", "init: context = null!");
            return;
        }
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            loge("P2pLinkManager", "init: wifiManager = null!");
            return;
        }
        wifiLockHighPerf = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "P2pLinkManager");
        wifiLockHighPerf.setReferenceCounted(true);
        wifiLockLowLatency = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY,
                "P2pLinkManager");
        wifiLockLowLatency.setReferenceCounted(true);

        p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (p2pManager == null) {
            loge("P2pLinkManager", "init: p2pManager = null!");
            return;
        }

        HandlerThread thread = new HandlerThread("P2pLinkManager");
        thread.start();
        try {
            channel = p2pManager.initialize(context, thread.getLooper(), null);
        } catch (SecurityException e) {
            loge("P2pLinkManager", "initialize fail reason: SecurityException,"
                    + e.getLocalizedMessage());
            thread.quitSafely();
            return;
        }
        handlerThread = thread;

        initStateMachine();

        // With Wi-Fi off the machine starts unavailable; the P2P enabled broadcast later moves it
        // to AvailableState.
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            loge("P2pLinkManager", "init: wifi is disabled!");
            stateMachine.setInitState(unavailableState);
        } else {
            stateMachine.setInitState(availableState);
        }

        stationFrequency = -1;

        initInformation();

        initReceiver();

        initWakeLock();

        isInitialized.set(true);

        myP2pRef = 0;

        ConnectionManager connManager = ConnectionManager.getInstance();
        connManager.setListener(15, p2pConnListener);

        mReportConstructErrorType = new ReportConstructErrorType();
        // Regenerates the SSID and passphrase once per init so the published P2pInfo carries fresh
        // credentials.
        updateDeviceP2pInfo(true);

        isFastCreatedGroup = false;
        logi("P2pLinkManager", "init: disableP2pRandomMac");
        WifiP2pManagerCommonEx.disableP2pRandomMac(channel);
    }

    /**
     * Judging whether the remote device is connected or not.
     * @param peerMac the MAC of the remote device.
     * @return false if not.
     */
    public boolean isConnected(String peerMac) {
        // Lowercases with the default locale to match the stored keys.
        logi("P2pLinkManager", "isConnected: peerMac = " + toSecureStringMAC(peerMac));
        if (TextUtils.isEmpty(peerMac)) {
            return false;
        }
        return connectedDevices.containsKey(peerMac.toLowerCase(Locale.getDefault()));
    }

    /**
     * deal with received broadcast data.
     * @param deviceInfo deviceInfo object parsed from received broadcast data.
     * @param data received broadcast data (without dva header)
     */
    public void onBroadcastDataReceived(DeviceInfo deviceInfo, byte[] data) {
        // Decodes a received broadcast packet and passes it on; a decoding failure is only logged.
        logi("P2pLinkManager", "onBroadcastDataReceived:" + "data=" + bytesToHexString(data));
        BroadcastPacket packet = bytesToBroadcastPacket(data);
        if (packet == null) {
            loge("P2pLinkManager", "onBroadcastDataReceived: decode failed");
            return;
        }
        handleBroadcastPacket(deviceInfo, packet);
    }

    /**
     * Handles a control command received as JSON over an auth connection.
     * @param connection the connection the data came from.
     * @param time the time value passed with the data.
     * @param data the received JSON bytes.
     */
    public void onDataReceived(IAuthConnection connection, long time, byte[] data) {
        // Entry point for control JSON from peers. myMac is refreshed every time, the connection
        // is stored for the sender except for a handshake during disconnect, and each command type
        // is routed to the state machine or handled directly.
        if (connection == null || data == null) {
            loge("P2pLinkManager", "onDataReceived: null parameter!");
            return;
        }
        JSONObject receiveJson;
        try {
            receiveJson = new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            loge("P2pLinkManager", "onDataReceived: Exception: " + e.getMessage());
            return;
        }
        int cmdType = receiveJson.optInt("KEY_COMMAND_TYPE", -1);
        String peerMac = receiveJson.optString("KEY_MAC", "");
        int version = receiveJson.optInt("KEY_VERSION", 1);
        myMac = P2pUtils.getBaseMacAddress();

        logi("P2pLinkManager", "onDataReceived: cmdType = " + cmdType + ", peerMac = "
                + toSecureStringMAC(peerMac) + ", version = " + version +
                ", myMac = " + toSecureStringMAC(myMac));
        logi("P2pLinkManager", "onDataReceived: connectionRepository.put: peerMac = " + toSecureStringMAC(peerMac)
                + ", connection = " + connection);
        // a handshake received while disconnecting does not replace the stored connection
        if (cmdType != 13
                || stateMachine.getCurrentState() != disConnectingState) {
            connectionRepository.put(peerMac, connection);
        }
        switch (cmdType) {
            case CMD_DISCONNECT_COMMAND:
                stateMachine.sendMessage(CMD_DISCONNECT_REQUEST, receiveJson);
                break;
            // Info requests and answers are handled at once, outside the state machine, because
            // updateRemoteInfo may be blocking on the answer.
            case CMD_REQUEST_INFO:
                String remoteGcIp = receiveJson.optString("KEY_GC_IP", "");
                postRemoteInfo(peerMac, remoteGcIp);
                break;
            case CMD_RESPONSE_INFO:
                int remoteRole = receiveJson.optInt("KEY_ROLE", 5);
                String goMac = receiveJson.optString("KEY_GO_MAC", "");
                String gcIp = receiveJson.optString("KEY_IP", "");
                String remoteGcMac = receiveJson.optString("KEY_GC_MAC", "");
                handleRemoteInfoResponse(peerMac, remoteRole, gcIp, goMac, remoteGcMac);
                break;
            case CMD_CONNECT_REQUEST:
                stateMachine.sendMessage(CMD_CONNECT_REQUEST, receiveJson);
                break;
            case CMD_CONNECT_RESPONSE:
                stateMachine.sendMessage(CMD_CONNECT_RESPONSE, receiveJson);
                break;
            case CMD_REUSE:
                // A reuse is counted at once, outside the state machine. Version 2 peers get
                // result 1 when this device has no group and 0 otherwise.
                sharelinkReuse();
                if (version >= 2) {
                    if (myRole == ROLE_NONE) {
                        postReuseResponse(peerMac, 1);
                    } else {
                        postReuseResponse(peerMac, 0);
                    }
                }
                break;
            case CMD_CTRL_CHL_HANDSHAKE:
                loge("P2pLinkManager", "onDataReceived: CMD_CTRL_CHL_HANDSHAKE from : "
                        + toSecureStringMAC(peerMac));
                stateMachine.sendMessage(cmdType, peerMac);
                break;
            case CMD_FAST_CONNECT_REQUEST:
                stateMachine.sendMessage(CMD_FAST_CONNECT_REQUEST, receiveJson);
                break;
            case CMD_REUSE_RESPONSE:
                stateMachine.sendMessage(cmdType, receiveJson);
                break;
            case CMD_DISCONNECT_RESPONSE:
                stateMachine.sendMessage(cmdType, receiveJson);
                break;
            default:
                loge("P2pLinkManager", "onDataReceived: unhandled cmd.");
                break;
        }
    }

    /**
     *  Release WifiLock .
     * @param mode wifiLocker mode.
     */
    public void releaseMode(int mode) {
        // Releases one count of the selected Wi-Fi lock, only while it is held.
        if (mode == 2) {
            if (wifiLockHighPerf.isHeld()) {
                wifiLockHighPerf.release();
            }
        } else if (mode == 3) {
            if (wifiLockLowLatency.isHeld()) {
                wifiLockLowLatency.release();
            }
        } else {
            logi("P2pLinkManager", "releaseMode: do nothing.");
        }
    }

    /**
     * obtain group information while connected to a p2p group.
     */
    public void requestP2pGroupInfo() {
        // Queries the group through reflection; a present group updates p2pFrequency.
        if (!isOwnSystem()) {
            loge("P2pLinkManager", "out device need not requestP2pGroupInfo");
            return;
        }

        logi("P2pLinkManager", "requestP2pGroupInfo: myRole = " + myRole);
        try {
            Method requestGroupInfoM = WifiP2pManager.class
                    .getMethod("requestGroupInfo", WifiP2pManager.Channel.class, WifiP2pManager.GroupInfoListener.class);
            requestGroupInfoM.invoke(p2pManager, channel, new WifiP2pManager.GroupInfoListener() {
                @Override
                public void onGroupInfoAvailable(WifiP2pGroup group) {
                    // role 5 means no role
                    if (group != null || myRole == ROLE_NONE) {
                        logi("P2pLinkManager", "onGroupInfoAvailable exist P2P group or myRole==ROLE_NONE");
                    } else {
                        logi("P2pLinkManager", "onGroupInfoAvailable group = null");
                        updateP2pGroup(null);
                    }
                    if (group != null) {
                        p2pFrequency = group.getFrequency();
                    }
                }
            });
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            loge("P2pLinkManager", "NoSuchMethodException e, cannot find requestGroupInfo");
        }
    }

    /**
     * Set IP by MAC.
     * @param mac MAC address.
     * @param ip IP address.
     */
    public synchronized void setIpByMac(String mac, String ip) {
        // Promotes a connecting peer to connected only when the reported IP matches the expected
        // one.
        if (TextUtils.isEmpty(mac)) {
            loge("P2pLinkManager", "setIpByMac: mac is empty!");
            return;
        }

        String connectingIp = connectingDevices.get(mac);
        logi("P2pLinkManager", "setIpByMac: mac = " + toSecureStringMAC(mac));

        if (!TextUtils.isEmpty(connectingIp) && connectingIp.equalsIgnoreCase(ip)) {
            logi("P2pLinkManager", "setIpByMac: works.");
            connectedDevices.put(mac, ip);
            connectingDevices.remove(mac);
        }
    }

    /**
     * Set the listener for P2PLink.
     * @param listener listener for P2PLink.
     */
    public void setListener(IP2pLinkBroadcastListener listener) {
        // Null is ignored and the previous listener stays.
        logi("P2pLinkManager", "setListener");
        if (listener == null) {
            loge("P2pLinkManager", "listener is null");
            return;
        }
        mBroadcastListener = listener;
    }

    /**
     * disconnect the link with the target device.
     * @param mac target device MAC address.
     * @param pid the process ID of user.
     */
    public void disconnectDevice(String mac, int pid) {
        // Queues a disconnect for one MAC, lowercased to match the stored keys.
        if (!isInitialized.get()) {
            loge("P2pLinkManager", "disconnectDevice: isInitialized = false!");
            return;
        }

        if (TextUtils.isEmpty(mac)) {
            loge("P2pLinkManager", "disconnectDevice: mac = null!");
            return;
        }
        mac = mac.toLowerCase(Locale.getDefault());

        if (unhandledCommands.offer(new Command(false, mac, 0, 0, pid, null, false))) {
            logi("P2pLinkManager", "disconnectDevice: queue offer success, pid = " + pid);
            stateMachine.sendMessage(1);
        } else {
            loge("P2pLinkManager", "disconnectDevice: queue offer failure!");
        }
    }

    private void handleConnected(String peerMac) {
        // Finishes the current command with success, clearing currentPeerMac and the waiting flag
        // first. The delay is recorded only when myP2pRef is 1, so only a newly built group
        // counts. The fast-connect auth connection is closed, the listener is told, and
        // currentCommand is cleared.
        currentPeerMac = "";
        isWaitingConnection = false;

        if (currentCommand == null) {
            loge("P2pLinkManager", "handleConnected: currentCommand = null!");
            return;
        }

        Listener listener = currentCommand.getListener();
        if (listener == null) {
            loge("P2pLinkManager", "handleConnected: listener = null!");
            return;
        }
        if (myP2pRef == 1) {
            updateAvgConnectDelay(currentCommand.getConnectDelay());
        }
        if (currentCommand.isFastConnect() && currentCommand.getAuthConnState() == 1) {
            BusManager.closeAuthConn(connectionRepository.get(currentCommand.getTargetMac()));
        }
        listener.onConnected(currentCommand.getRequestId(), myIp, peerMac);
        currentCommand = null;
    }

    /**
     * disconnect the all link with the target device.
     * @param pid the process ID of user.
     */
    public void disconnectDevice(int pid) {
        // Queues a disconnect of every link the pid holds, with "ALL" as the target.
        if (!isInitialized.get()) {
            loge("P2pLinkManager", "disconnectDevice: isInitialized = false!");
            return;
        }

        if (unhandledCommands.offer(new Command(false, "ALL", 0, 0, pid, null, false))) {
            logi("P2pLinkManager", "disconnectDevice: queue offer success, pid = " + pid);
            stateMachine.sendMessage(1);
        } else {
            loge("P2pLinkManager", "disconnectDevice: queue offer failure!");
        }
    }

    /**
     * Picks a decision table by local role: 2 is GO, 3 is GC, and anything else is no role.
     */
    private static class RoleDecisionMaker {
        private int remoteRole;

        private int localRole;

        RoleDecisionMaker(int localRole, int remoteRole) {
            this.localRole = localRole;
            this.remoteRole = remoteRole;
        }

        int getDecisionWithExpectedRole(int expectedRole, String goMac, String gcMac,
                                        boolean isBridgeSupported) {
            int decision;
            switch (localRole) {
                case 2:
                    decision = new GODecisionMaker(remoteRole).getDecisionWithExpectedRole(
                            expectedRole, goMac, gcMac, isBridgeSupported);
                    break;
                case 3:
                    decision = new GCDecisionMaker(remoteRole).getDecisionWithExpectedRole(
                            expectedRole, goMac, gcMac, isBridgeSupported);
                    break;
                default:
                    decision = new NoneDecisionMaker(remoteRole).getDecisionWithExpectedRole(
                            expectedRole, goMac, gcMac, isBridgeSupported);
                    break;
            }
            return decision;
        }

        int getDecisionWithRemoteExpectedRole(int expectedRole, String goMac, String gcMac,
                                              boolean isBridgeSupported) {
            int decision;
            switch (localRole) {
                case 2:
                    decision = new GODecisionMaker(remoteRole).getDecisionWithRemoteExpectedRole(
                            expectedRole, goMac, gcMac, isBridgeSupported);
                    break;
                case 3:
                    decision = new GCDecisionMaker(remoteRole).getDecisionWithRemoteExpectedRole(
                            expectedRole, goMac, gcMac, isBridgeSupported);
                    break;
                default:
                    decision = new NoneDecisionMaker(remoteRole)
                            .getDecisionWithRemoteExpectedRole(expectedRole, goMac, gcMac,
                                    isBridgeSupported);
                    break;
            }

            return decision;
        }
    }

    /**
     * Tables for a GO. A remote GO gives ERROR_BOTH_GO and a remote GC gives
     * ERROR_PEER_GC_CONNECTED_TO_ANOTHER_DEVICE; a free peer keeps this device GO unless the
     * expectation conflicts.
     */
    private static class GODecisionMaker {
        private int remoteRole;

        GODecisionMaker(int remoteRole) {
            this.remoteRole = remoteRole;
        }

        int getDecisionWithExpectedRole(int expectedRole, String goMac, String gcMac,
                                        boolean isBridgeSupported) {
            logi("P2pLinkManager", "GODecisionMaker: getDecisionWithExpectedRole: role = " + expectedRole
                    + ", isBridgeSupported = " + isBridgeSupported);
            int decision;
            switch (remoteRole) {
                case 2:
                    loge("P2pLinkManager", "GODecisionMaker: getDecisionWithExpectedRole: remote "
                            + "device is GO.");
                    decision = -5;
                    break;
                case 3:
                    loge("P2pLinkManager", "GODecisionMaker: getDecisionWithExpectedRole: remote "
                            + "device is GC.");
                    decision = -4;
                    break;
                default:
                    loge("P2pLinkManager", "GODecisionMaker: getDecisionWithExpectedRole: remote "
                            + "device is NONE.");
                    if (expectedRole == ROLE_GC) {
                        decision = -3;
                    } else {
                        decision = 2;
                    }
                    break;
            }
            return decision;
        }

        int getDecisionWithRemoteExpectedRole(int expectedRole, String goMac, String gcMac,
                                              boolean isBridgeSupported) {
            logi("P2pLinkManager", "GODecisionMaker: getDecisionWithRemoteExpectedRole: role = "
                    + expectedRole + ", isBridgeSupported = " + isBridgeSupported);
            int decision;
            switch (remoteRole) {
                case 2:
                    logi("P2pLinkManager", "GODecisionMaker: getDecisionWithRemoteExpectedRole: remote "
                            + "device is GO.");
                    decision = -5;
                    break;
                case 3:
                    logi("P2pLinkManager", "GODecisionMaker: getDecisionWithRemoteExpectedRole: remote "
                            + "device is GC.");
                    decision = -4;
                    break;
                default:
                    logi("P2pLinkManager", "GODecisionMaker: getDecisionWithRemoteExpectedRole: remote "
                            + "device is NONE.");
                    if (expectedRole == ROLE_GO) {
                        logi("P2pLinkManager", "GODecisionMaker: remoteExpectedRole = GO.");
                        decision = -3;
                    } else {
                        decision = 2;
                    }
                    break;
            }
            return decision;
        }
    }

    /**
     * Tables for a GC. A remote GO is refused; other peers can be taken only as a bridge, with
     * bridge support and no GO expectation.
     */
    private static class GCDecisionMaker {
        private int remoteRole;

        GCDecisionMaker(int remoteRole) {
            this.remoteRole = remoteRole;
        }

        int getDecisionWithExpectedRole(int expectedRole, String goMac, String gcMac,
                                        boolean isBridgeSupported) {
            logi("P2pLinkManager", "GCDecisionMaker: getDecisionWithExpectedRole: role = " + expectedRole
                    + ", isBridgeSupported = " + isBridgeSupported);
            int decision;
            switch (remoteRole) {
                case 2:
                    logi("P2pLinkManager", "GCDecisionMaker: getDecisionWithExpectedRole: remote "
                            + "device is GO.");
                    decision = -2;
                    break;
                case 3:
                    logi("P2pLinkManager", "GCDecisionMaker: getDecisionWithExpectedRole: remote "
                            + "device is GC.");
                    if (isBridgeSupported && expectedRole != ROLE_GO) {
                        decision = 4;
                    } else {
                        decision = -3;
                    }
                    break;
                default:
                    logi("P2pLinkManager", "GCDecisionMaker: getDecisionWithExpectedRole: remote "
                            + "device is NONE.");
                    if (isBridgeSupported && expectedRole != ROLE_GO) {
                        decision = 4;
                    } else {
                        decision = -3;
                    }
                    break;
            }
            return decision;
        }

        int getDecisionWithRemoteExpectedRole(int expectedRole, String goMac, String gcMac,
                                              boolean isBridgeSupported) {
            logi("P2pLinkManager", "GCDecisionMaker: getDecisionWithRemoteExpectedRole: role = " +
                    expectedRole +  ", isBridgeSupported = " + isBridgeSupported);
            int decision;

            switch (remoteRole) {
                case 2:
                    logi("P2pLinkManager", "GCDecisionMaker: getDecisionWithRemoteExpectedRole: remote "
                            + "device is GO.");
                    if (TextUtils.isEmpty(goMac)) {
                        loge("P2pLinkManager", "GCDecisionMaker: invalid goMac");
                        decision = -9;
                    } else {
                        decision = -2;
                    }

                    break;
                case 3:
                    logi("P2pLinkManager", "GCDecisionMaker: getDecisionWithRemoteExpectedRole: "
                            + "remote device is GC.");
                    // A remote GC can be bridged only if its GO is ours, so goMac must match the
                    // peer's GO MAC.
                    if (TextUtils.isEmpty(goMac) || !goMac.equalsIgnoreCase(gcMac)) {
                        decision = -2;
                    } else {
                        if (isBridgeSupported && expectedRole != ROLE_GO) {
                            decision = 4;
                        } else {
                            decision = -3;
                        }
                    }
                    break;
                default:
                    logi("P2pLinkManager", "GCDecisionMaker: getDecisionWithRemoteExpectedRole: "
                            + "remote device is NONE.");
                    if (isBridgeSupported && expectedRole != ROLE_GO) {
                        decision = 4;
                    } else {
                        decision = -3;
                    }
                    break;
            }
            return decision;
        }
    }

    /**
     * Tables for no role. A remote GO makes this device GC unless the roles conflict, a remote GC
     * allows a bridge, and a free peer decides by the expected role.
     */
    private static class NoneDecisionMaker {
        private int remoteRole;

        NoneDecisionMaker(int remoteRole) {
            this.remoteRole = remoteRole;
        }

        int getDecisionWithExpectedRole(int expectedRole, String goMac, String gcMac,
                                        boolean isBridgeSupported) {
            loge("P2pLinkManager", "NoneDecisionMaker: getDecisionWithExpectedRole: role = "
                    + expectedRole + ", isBridgeSupported = " + isBridgeSupported);
            int decision;
            switch (remoteRole) {
                case 2:
                    loge("P2pLinkManager", "NoneDecisionMaker: getDecisionWithExpectedRole: remote "
                            + "device is GO.");
                    if (expectedRole == ROLE_GO) {
                        decision = -2;
                    } else {
                        decision = 3;
                    }
                    break;
                case 3:
                    loge("P2pLinkManager", "NoneDecisionMaker: getDecisionWithExpectedRole: remote "
                            + "device is GC.");
                    if (isBridgeSupported && expectedRole != ROLE_GO) {
                        decision = 4;
                    } else {
                        decision = -3;
                    }
                    break;
                default:
                    loge("P2pLinkManager", "NoneDecisionMaker: getDecisionWithExpectedRole: remote "
                            + "device is NONE.");
                    if (expectedRole == ROLE_GC) {
                        decision = 3;
                    } else {
                        decision = 2;
                    }
                    break;
            }
            return decision;
        }

        int getDecisionWithRemoteExpectedRole(int expectedRole, String goMac, String gcMac,
                                              boolean isBridgeSupported) {
            loge("P2pLinkManager", "NoneDecisionMaker: getDecisionWithRemoteExpectedRole: role = "
                    + expectedRole +  ", isBridgeSupported = " + isBridgeSupported);
            int decision;
            switch (remoteRole) {
                case 2:
                    loge("P2pLinkManager", "NoneDecisionMaker: getDecisionWithRemoteExpectedRole: "
                            + "remote device is GO.");
                    if (expectedRole == ROLE_GC) {
                        decision = -3;
                    } else {
                        decision = 3;
                    }
                    break;
                case 3:
                    loge("P2pLinkManager", "NoneDecisionMaker: getDecisionWithRemoteExpectedRole: "
                            + "remote device is GC.");
                    if (isBridgeSupported && expectedRole != ROLE_GO) {
                        decision = 4;
                    } else {
                        decision = -3;
                    }
                    break;
                default:
                    loge("P2pLinkManager", "NoneDecisionMaker: getDecisionWithRemoteExpectedRole: "
                            + "remote device is NONE.");
                    // Example: a peer that expects GC makes this device GO (2); otherwise this
                    // device becomes GC (3).
                    if (expectedRole == ROLE_GC) {
                        decision = 2;
                    } else {
                        decision = 3;
                    }
                    break;
            }
            return decision;
        }
    }

    /**
     * Group description for a joining device. goPort starts as the static myPort and is
     * overwritten from KEY_GO_PORT when parsed.
     */
    private static class GOInfo {
        private String groupConfig;

        private String goMac;

        private String goIp;

        private String goDeviceType;

        private String gcMac;

        private String gcIp;

        private int goPort;

        GOInfo(String groupConfig, String goMac, String goIp, String gcMac, String gcIp) {
            goDeviceType = "";
            this.groupConfig = groupConfig;
            this.goMac = goMac;
            this.goIp = goIp;
            this.gcMac = gcMac;
            this.gcIp = gcIp;
            goPort = myPort;
        }

        String getGcIp() {
            return gcIp;
        }

        String getGcMac() {
            return gcMac;
        }

        String getGoDeviceType() {
            return goDeviceType;
        }

        String getGoIp() {
            return goIp;
        }

        String getGoMac() {
            return goMac;
        }

        int getGoPort() {
            return goPort;
        }

        String getGroupConfig() {
            return groupConfig;
        }

        void setGoDeviceType(String devType) {
            goDeviceType = devType;
        }

        void setGoPort(int port) {
            goPort = port;
        }
    }

    private static class BroadcastPacket {
        public static byte BIT_LISTEN_PORT = 0x40;

        public static byte BIT_MULTIPLE_TARGET = (byte) 0x80;

        public static int COMMAND_TYPE_POSITION = 2;

        public static int FUNCTION_FLAG_POSITION = 0;

        public static int GO_FREQ_POSITION = 3;

        public static int GO_IP_POSITION = 11;

        public static int GO_LISTEN_PORT_POSITION = 15;

        public static int GO_MAC_POSITION = 5;

        public static int IP_BYTES_LEN = 4;

        public static int MAC_BYTES_LEN = 6;

        public static int PACKET_MIN_LEN = 27;

        public static int SEQUENCE_POSITION = 1;

        public static int TARGET_IP_POSITION = 23;

        public static int TARGET_MAC_POSITION = 17;

        private int commandType;

        private int freq;

        private String goIp;

        private int goListenPort;

        private String goMac;

        private boolean multipleTarget = false;

        private String srcDeviceId;

        private String targetIp;

        private String targetMac;

        BroadcastPacket(int type, String gomac, String goip, int listenPort, String targetmac, String targetip,
            int p2pFreq) {
            commandType = type;
            goMac = gomac;
            goIp = goip;
            goListenPort = listenPort;
            targetMac = targetmac;
            targetIp = targetip;
            srcDeviceId = "";
            freq = p2pFreq;
        }

        /**
         * Writes the 27-byte layout. Empty IPs are written as four zero bytes, and an invalid MAC
         * gives an empty array.
         */
        byte[] getBytesCode() {
            List<Byte> listByte = new ArrayList<>();
            byte[] arrayByte;
            try {
                byte cmdType = 0;
                if (goListenPort > 0) {
                    cmdType |= BIT_LISTEN_PORT;
                }
                listByte.add(cmdType);
                listByte.add((byte) 0);
                listByte.add((byte) (commandType & 0xff));
                listByte.add((byte) (freq >> 8 & 0xff));
                listByte.add((byte) (freq & 0xff));
                byte[] goMacBytes = macTobytes(goMac);
                if (goMacBytes.length != MAC_BYTES_LEN) {
                    Utils.loge("P2pLinkManager", "getBytesCode: goMacBytes len = " + goMacBytes.length);
                    return new byte[0];
                }
                listByte.addAll(Arrays.asList(CommonUtils.toObjects(goMacBytes)));
                if (goIp != null && !"".equals(goIp)) {
                    listByte.addAll(Arrays.asList(CommonUtils.toObjects(CommonUtils.getIPBytes(goIp))));
                } else {
                    listByte.add((byte) 0);
                    listByte.add((byte) 0);
                    listByte.add((byte) 0);
                    listByte.add((byte) 0);
                }
                listByte.add((byte) (goListenPort >> 8 & 0xff));
                listByte.add((byte) (goListenPort & 0xff));
                byte[] targetMacBytes = macTobytes(targetMac);
                if (targetMacBytes.length != MAC_BYTES_LEN) {
                    Utils.loge("P2pLinkManager", "getBytesCode: targetMacBytes len = " + targetMacBytes.length);
                    return new byte[0];
                }
                listByte.addAll(Arrays.asList(CommonUtils.toObjects(targetMacBytes)));
                if (targetIp != null && !"".equals(targetIp)) {
                    listByte.addAll(Arrays.asList(CommonUtils.toObjects(CommonUtils.getIPBytes(targetIp))));
                } else {
                    listByte.add((byte) 0);
                    listByte.add((byte) 0);
                    listByte.add((byte) 0);
                    listByte.add((byte) 0);
                }
                Byte[] tmp = listByte.toArray(new Byte[0]);
                arrayByte = CommonUtils.toPrimitives(tmp);
            } catch (IllegalArgumentException e) {
                Utils.loge("P2pLinkManager", "IllegalArgumentException in getBytesCode " + e.getLocalizedMessage());
                return new byte[0];
            }
            return arrayByte;
        }

        public int getCommandType() {
            return commandType;
        }

        public int getFreq() {
            return freq;
        }

        public String getGoIp() {
            return goIp;
        }

        public int getGoListenPort() {
            return goListenPort;
        }

        public String getGoMac() {
            return goMac;
        }

        public String getSrcDeviceId() {
            return srcDeviceId;
        }

        public String getTargetIp() {
            return targetIp;
        }

        public String getTargetMac() {
            return targetMac;
        }

        /**
         * Parses six hexadecimal fields separated by colons.
         */
        byte[] macTobytes(String mac) {
            if (mac == null || "".equals(mac)) {
                Utils.loge("P2pLinkManager", "macTobytes: mac = null!");
                return new byte[0];
            }
            String[] macAddress = mac.split(":");
            byte[] macAddressBytes = new byte[6];
            for (int i = 0; i < 6; i++) {
                macAddressBytes[i] = (Integer.valueOf(macAddress[i], 16)).byteValue();
            }
            return macAddressBytes;
        }

        public void setSrcDeviceId(String deviceId) {
            srcDeviceId = deviceId;
        }
    }

    /**
     * One queued connect or disconnect, with its caller, target and fast-path progress.
     */
    private static class Command {
        private boolean isBridgeSupported;

        private boolean isConnectCommand;

        private int expectedRole;

        private Listener listener;

        private int pid;

        private int requestId;

        private String targetMac;

        private int finalFreq;

        // Fast-connect flag.
        private boolean isFastConnect;

        // Target device id.
        private String targetDeviceId;

        // AuthConnection state.
        private int authConnState;

        // Whether the group was fast-created.
        private boolean isP2pGroupFastcreated;

        // Whether the connection request is sent via broadcast.
        private boolean isConnReqSendViaBroadcast;

        // Whether the connection request is sent via the auth connection.
        private boolean isConnReqSendViaAuthConn;

        /**
         * Wire command last sent for this command: 5 for disconnect or 12 for reuse; 12 makes a
         * timeout do the reuse locally.
         */
        private int prevSendCommand;

        // Creation time, used for the connection delay.
        private long startTime;

        Command(boolean isConnCmd, String mac, int expectRole, int request, int processId, Listener callback,
            boolean isBridgeSupport) {
            isConnectCommand = isConnCmd;
            targetMac = mac;
            expectedRole = expectRole;
            requestId = request;
            pid = processId;
            listener = callback;
            isBridgeSupported = isBridgeSupport;

            isFastConnect = false;
            targetDeviceId = "";
            authConnState = 0;
            isP2pGroupFastcreated = false;
            isConnReqSendViaBroadcast = false;
            isConnReqSendViaAuthConn = false;
            prevSendCommand = 0;
            startTime = System.currentTimeMillis();
        }

        public int getAuthConnState() {
            return authConnState;
        }

        public long getConnectDelay() {
            return System.currentTimeMillis() - startTime;
        }

        int getExpectedRole() {
            return expectedRole;
        }

        public int getFinalFreq() {
            return finalFreq;
        }

        public Listener getListener() {
            return listener;
        }

        public int getPid() {
            return pid;
        }

        public int getPrevSendCommand() {
            return prevSendCommand;
        }

        int getRequestId() {
            return requestId;
        }

        public String getTargetDeviceId() {
            return targetDeviceId;
        }

        String getTargetMac() {
            return targetMac;
        }

        boolean isBridgeSupported() {
            return isBridgeSupported;
        }

        public boolean isConnReqSendViaAuthConn() {
            return isConnReqSendViaAuthConn;
        }

        public boolean isConnReqSendViaBroadcast() {
            return isConnReqSendViaBroadcast;
        }

        boolean isConnectCommand() {
            return isConnectCommand;
        }

        public boolean isFastConnect() {
            return isFastConnect;
        }

        public boolean isP2pGroupFastcreated() {
            return isP2pGroupFastcreated;
        }

        public void setAuthConnState(int connState) {
            authConnState = connState;
        }

        public void setConnReqSendViaAuthConn(boolean connReqSendViaAuthConn) {
            isConnReqSendViaAuthConn = connReqSendViaAuthConn;
        }

        public void setConnReqSendViaBroadcast(boolean connReqSendViaBroadcast) {
            isConnReqSendViaBroadcast = connReqSendViaBroadcast;
        }

        public void setFastConnect(boolean fastConnect) {
            isFastConnect = fastConnect;
        }

        public void setFinalFreq(int freq) {
            finalFreq = freq;
        }

        public void setP2pGroupFastcreated(boolean p2pGrpFastcreated) {
            isP2pGroupFastcreated = p2pGrpFastcreated;
        }

        public void setPrevSendCommand(int prevCommand) {
            prevSendCommand = prevCommand;
        }

        public void setTargetDeviceId(String deviceId) {
            targetDeviceId = deviceId;
        }
    }

    /**
     * Connect request: content type, sender role and expectation, bridge support, and GO or GC
     * info.
     */
    private static class ConnectRequest {
        private int contentType;

        private int role;

        private boolean isBridgeSupported;

        private int expectedRole;

        private GOInfo goInfo;

        private GCInfo gcInfo;

        ConnectRequest(int type, int gcRole, int gcExpectedRole, boolean isGcBridgeSupported) {
            contentType = type;
            role = gcRole;
            expectedRole = gcExpectedRole;
            isBridgeSupported = isGcBridgeSupported;
        }

        int getContentType() {
            return contentType;
        }

        int getExpectedRole() {
            return expectedRole;
        }

        GCInfo getGcInfo() {
            return gcInfo;
        }

        GOInfo getGoInfo() {
            return goInfo;
        }

        public int getRole() {
            return role;
        }

        boolean isBridgeSupported() {
            return isBridgeSupported;
        }

        void setGcInfo(GCInfo info) {
            gcInfo = info;
        }

        void setGoInfo(GOInfo info) {
            goInfo = info;
        }
    }
    
    /**
     * Handles disconnects; connect commands and requests are re-posted after 1000 ms until the
     * state ends.
     */
    private class DisConnectingState implements State {
        private boolean isDisconnectCmdProcessing;

        @Override
        public void enter() {
            Utils.logi("P2pLinkManager", "DisConnectingState: enter.");
            isDisconnectCmdProcessing = false;
        }

        @Override
        public void processMessage(Message msg) {
            IntLogStringBuilderHelper.appendAndLog(
                new StringBuilder("DisConnectingState: processMessage: msg.what = "), msg.what, "P2pLinkManager");
            Object obj = msg.obj;
            switch (msg.what) {
                case CMD_CONNECTION_CHANGED:
                    if (!(obj instanceof WifiP2pGroup)) {
                        Utils.logi("P2pLinkManager",
                            "DisConnectingState: CMD_CONNECTION_CHANGED: no WifiP2pGroup content!");
                        updateP2pGroup(null);
                        stateMachine.removeMessages(3);
                        stateMachine.transition(availableState);
                    } else {
                        updateP2pGroup((WifiP2pGroup) obj);
                    }
                    break;
                case CMD_DISCONNECT_REQUEST:
                    if (!(obj instanceof JSONObject)) {
                        Utils.loge("P2pLinkManager",
                            "DisConnectingState: CMD_DISCONNECT_REQUEST: no JSONObject content!");
                        return;
                    }
                    // A second disconnect request while one is already being handled only removes
                    // the group.
                    if (isDisconnectCmdProcessing) {
                        Utils.logi("P2pLinkManager", "DisConnectingState: process duplicate disconnect request now");
                        handleDisconnectRequest((JSONObject) obj, true);
                    } else {
                        isDisconnectCmdProcessing = true;
                        stateMachine.sendMessageDelayed(3, 15000L);
                        handleDisconnectRequest((JSONObject) obj, false);
                    }
                    break;
                case CMD_DISCONNECT_RESPONSE:
                    if (!(obj instanceof JSONObject)) {
                        Utils.loge("P2pLinkManager",
                            "WaitingInfoState: CMD_DISCONNECT_RESPONSE: no JSONObject content!");
                        return;
                    }
                    if (!handleDisconnectResponse((JSONObject) obj)) {
                        stateMachine.removeMessages(3);
                        stateMachine.transition(availableState);
                    }
                    break;
                case 2:
                    stateMachine.transition(unavailableState);
                    break;
                case 3: // waiting for the disconnect response timed out
                    if (!handleWaitDisconRespTimeout()) {
                        stateMachine.transition(availableState);
                    }
                    break;
                case CMD_OPEN_AUTH_CONN_SUCC:
                    if (!(obj instanceof IAuthConnection)) {
                        Utils.loge("P2pLinkManager",
                            "DisConnectingState: CMD_OPEN_AUTH_CONN_SUCC: no IAuthConnection content!");
                        return;
                    }
                    IAuthConnection conn = (IAuthConnection) obj;
                    handleReleaseBrAuthConn(conn);
                    break;
                case CMD_CONNECT_COMMAND:
                case CMD_CONNECT_REQUEST:
                case CMD_FAST_CONNECT_REQUEST:
                    // retry later
                    stateMachine.sendMessageDelayed(msg.what, msg.obj, 1000);
                    break;
                case CMD_CONNECTION_DISABLED:
                    if (!(obj instanceof String)) {
                        Utils.loge("P2pLinkManager",
                            "DisConnectingState: CMD_CONNECTION_DISABLED: no String content!");
                        return;
                    }
                    handleConnectionDisabled((String) obj);
                    break;
                case CMD_DISCONNECT_COMMAND: // disconnect command
                    isDisconnectCmdProcessing = true;
                    handleDisconnectCommand(msg);
                    break;
                case 1: // continue with the next queued command
                    // Only one disconnect command runs at a time; a queued connect is re-posted
                    // after 1000 ms.
                    if (isDisconnectCmdProcessing) {
                        Utils.loge("P2pLinkManager", "DisConnectingState: already disconnecting!");
                        return;
                    }
                    Command command = unhandledCommands.poll();
                    if (command == null) {
                        Utils.loge("P2pLinkManager", "DisConnectingState: command = null!");
                        stateMachine.transition(availableState);
                        return;
                    }
                    if (command.isConnectCommand()) {
                        stateMachine.sendMessageDelayed(CMD_CONNECT_COMMAND, command, 1000L);
                    } else {
                        stateMachine.sendMessage(CMD_DISCONNECT_COMMAND, command);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Waits for a peer's reply or handshake.
     */
    private class WaitingInfoState implements State {
        @Override
        public void enter() {
            Utils.logi("P2pLinkManager", "WaitingInfoState: enter.");
        }

        @Override
        public void processMessage(Message msg) {
            IntLogStringBuilderHelper.appendAndLog(
                new StringBuilder("WaitingInfoState: processMessage: msg.what = "), msg.what, "P2pLinkManager");
            Object obj = msg.obj;
            switch (msg.what) {
                case CMD_CONNECT_REQUEST:
                    // Both sides sent a request to each other: the device with the smaller MAC
                    // gives up its own request and handles the peer's one.
                    Utils.loge("P2pLinkManager",
                        "WaitingInfoState: CMD_REQUEST_INFO: duplicate requests with different type!");
                    if (!(obj instanceof JSONObject)) {
                        Utils.loge("P2pLinkManager", "WaitingInfoState: CMD_REQUEST_INFO: no JSONObject content!");
                        return;
                    }
                    JSONObject peerRequest = (JSONObject) obj;
                    String peerMac = peerRequest.optString("KEY_MAC", "");
                    if (TextUtils.isEmpty(peerMac)) {
                        Utils.loge("P2pLinkManager", "WaitingInfoState: CMD_REQUEST_INFO: peerMac = null!");
                        return;
                    }
                    // The larger MAC keeps its own request and drops the peer's; requests from
                    // other peers are re-posted after 1000 ms.
                    if (currentCommand != null && peerMac.equalsIgnoreCase(currentCommand.getTargetMac())) {
                        if (myMac.compareToIgnoreCase(peerMac) < 0) {
                            isWaitingReUse = true;
                            Utils.loge("P2pLinkManager", "WaitingInfoState: revert!");
                            if (!handleConnectRequest(peerRequest)) {
                                stateMachine.transition(availableState);
                            }
                        }
                    } else {
                        stateMachine.sendMessageDelayed(msg.what, msg.obj, 1000);
                    }
                    break;
                case CMD_CONNECT_RESPONSE:
                    if (!(obj instanceof JSONObject)) {
                        Utils.loge("P2pLinkManager", "WaitingInfoState: CMD_RESPONSE_INFO: no JSONObject content!");
                        return;
                    }
                    JSONObject responseJson = (JSONObject) obj;
                    String mac = responseJson.optString("KEY_MAC", "");
                    // Only the addressed peer's response is handled; other responses are re-posted
                    // after 1000 ms.
                    if (!TextUtils.isEmpty(mac) && mac.equalsIgnoreCase(currentPeerMac)) {
                        if (!handleConnectResponse(responseJson)) {
                            stateMachine.transition(availableState);
                        }
                    } else {
                        Utils.logi("P2pLinkManager",
                            "WaitingInfoState: CMD_RESPONSE_INFO: mismatched device, process later.");
                        stateMachine.sendMessageDelayed(msg.what, msg.obj, 1000);
                    }
                    break;
                case CMD_CONNECTION_CHANGED:
                    if (!(obj instanceof WifiP2pGroup)) {
                        Utils.logi("P2pLinkManager",
                            "WaitingInfoState: CMD_CONNECTION_CHANGED: no WifiP2pGroup content!");
                        updateP2pGroup(null);
                    } else {
                        updateP2pGroup((WifiP2pGroup) obj);
                        handleFastGroupCreated((WifiP2pGroup) obj);
                    }
                    break;
                case 2:
                    stateMachine.transition(unavailableState);
                    break;
                case 3: // waiting for the peer's info timed out
                    handleWaitingInfoStateTimeout();
                    stateMachine.transition(availableState);
                    break;
                case CMD_CONNECTION_DISABLED:
                    if (!(obj instanceof String)) {
                        Utils.loge("P2pLinkManager", "WaitingInfoState: CMD_CONNECTION_DISABLED: no String content!");
                        return;
                    }
                    handleConnectionDisabled((String) obj);
                    break;
                case CMD_OPEN_AUTH_CONN_SUCC:
                    if (!(obj instanceof IAuthConnection)) {
                        Utils.loge("P2pLinkManager",
                            "WaitingInfoState: CMD_OPEN_AUTH_CONN_SUCC: no IAuthConnection content!");
                        return;
                    }
                    IAuthConnection conn = (IAuthConnection) obj;
                    handleBrAuthConnOpened(conn);
                    break;
                case CMD_DISCONNECT_REQUEST:
                case CMD_FAST_CONNECT_REQUEST:
                    // retry later
                    stateMachine.sendMessageDelayed(msg.what, msg.obj, 1000);
                    break;
                case CMD_CTRL_CHL_HANDSHAKE:
                    if (!(obj instanceof String)) {
                        Utils.loge("P2pLinkManager", "WaitingInfoState: CMD_CTRL_CHL_HANDSHAKE: no String content!");
                        return;
                    }
                    handleHandshakeInfo((String) obj);
                    break;
                case CMD_CONNECTION_ENABLED:
                    if (!(obj instanceof String)) {
                        Utils.loge("P2pLinkManager", "WaitingInfoState: CMD_CONNECTION_ENABLED: no String content!");
                        return;
                    }
                    handleP2pConnectionConnected((String) obj);
                    break;
                case CMD_REUSE_RESPONSE:
                    if (!(obj instanceof JSONObject)) {
                        Utils.loge("P2pLinkManager", "WaitingInfoState: CMD_REUSE_RESPONSE: no JSONObject content!");
                        return;
                    }
                    JSONObject reqJson = (JSONObject) obj;
                    if (!handleReuseResponse(reqJson)) {
                        stateMachine.removeMessages(3);
                        stateMachine.transition(availableState);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * P2P 广播接收器
     */
    private class P2pLinkBroadcastReceiver extends BroadcastReceiver {
        /**
         * Turns system broadcasts into state machine messages, or updates fields directly for AP
         * state and interface name.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Utils.loge("P2pLinkManager", "P2pLinkBroadcastReceiver: onReceive: intent = null!");
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                Utils.loge("P2pLinkManager", "P2pLinkBroadcastReceiver: action = null!");
                return;
            }
            Utils.logi("P2pLinkManager", "P2pLinkBroadcastReceiver: action = " + action);
            switch (action) {
                case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
                    if (intent.getIntExtra("wifi_p2p_state", WifiP2pManager.WIFI_P2P_STATE_DISABLED) == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                        Utils.loge("P2pLinkManager",
                                "P2pLinkBroadcastReceiver: onReceive: STATE_CHANGED: p2p disabled!");
                        stateMachine.sendMessage(2);
                        break;
                    }
                    Utils.logi("P2pLinkManager", "P2pLinkBroadcastReceiver: onReceive: STATE_CHANGED: p2p enabled.");
                    initInformation();
                    if (stateMachine.getCurrentState() == unavailableState) {
                        stateMachine.sendMessage(3);
                    }
                    break;

                case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION: {
                    NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                    WifiP2pGroup group;
                    if (networkInfo != null) {
                        if (networkInfo.isConnected()) {
                            group = (WifiP2pGroup) intent.getParcelableExtra("p2pGroupInfo");
                        } else {
                            Utils.logi("P2pLinkManager", "network is not connected");
                            group = null;
                        }
                    } else {
                        group = null;
                    }
                    // Delayed by 10 ms before reaching the state machine; a null group stands for
                    // no connected group.
                    stateMachine.sendMessageDelayed(CMD_CONNECTION_CHANGED, group, 10L);
                    break;
                }

                case "android.net.wifi.WIFI_AP_STATE_CHANGED": {
                    int apState = intent.getIntExtra("wifi_state", -1);
                    IntLogMessageHelper.logWithValue("wifi ap state : ", apState, "P2pLinkManager");
                    if (apState == WIFI_AP_ENABLED) {
                        isApEnabled = true;
                        break;
                    }
                    if (apState == WIFI_AP_DISABLED) {
                        isApEnabled = false;
                        break;
                    }
                    IntLogMessageHelper.logWithValue("other ap state : ", apState, "P2pLinkManager");
                    break;
                }

                case "android.net.wifi.p2p.CONNECT_STATE_CHANGE": {
                    // A missing extra defaults to 3, which ConnectingState treats as a connect
                    // failure.
                    int connectState = intent.getIntExtra("extraState", 3);
                    stateMachine.sendMessage(CMD_CONNECT_STATE_CHANGED, connectState, 0);
                    break;
                }

                case "android.net.wifi.p2p.INTERFACE_CREATED":
                    interfaceName = intent.getStringExtra("p2pInterfaceName");
                    Utils.logi("P2pLinkManager",
                            "P2pLinkBroadcastReceiver: onReceive: INTERFACE_CREATED: interfaceName = "
                            + interfaceName);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * P2pManager UnavailableState
     */
    private class UnavailableState implements State {
        /**
         * on init, cmd
         */
        @Override
        public void enter() {
            // Entered when P2P is unavailable: connected peers, references and the role are
            // dropped, and the current and queued commands all fail with ERROR_CONNECT_TIMEOUT.
            Utils.logi("P2pLinkManager", "UnavailableState: enter.");
            connectedDevices.clear();
            referenceMap.clear();
            myRole = ROLE_NONE;
            handleConnectFailed(ERROR_CONNECT_TIMEOUT);
            Command queued;
            while ((queued = unhandledCommands.poll()) != null) {
                if (queued.getListener() != null) {
                    queued.getListener().onConnectFailed(queued.getRequestId(), queued.getTargetMac(), ERROR_CONNECT_TIMEOUT);
                }
            }
            unhandledCommands.clear();
            stateMachine.removeMessages(3);
        }

        /**
         * on enable, disable
         */
        @Override
        public void processMessage(Message msg) {
            IntLogStringBuilderHelper.logWithValue(
                    new StringBuilder("UnavailableState: processMessage: msg.what = "), msg.what, "P2pLinkManager");
            switch (msg.what) {
                case 1:
                case 3:
                    stateMachine.transition(availableState);
                    break;

                case CMD_OPEN_AUTH_CONN_SUCC:
                    Object authConnObj = msg.obj;
                    if (!(authConnObj instanceof IAuthConnection)) {
                        Utils.loge("P2pLinkManager",
                                "UnavailableState: CMD_OPEN_AUTH_CONN_SUCC: no IAuthConnection content!");
                        break;
                    }

                    IAuthConnection authConnection = (IAuthConnection) authConnObj;
                    handleReleaseBrAuthConn(authConnection);
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * P2pManager AvailableState, idle
     */
    private class AvailableState implements State {
        /**
         * on init
         */
        @Override
        public void enter() {
            // Idle state. Any command still in progress on entry is failed with
            // ERROR_CONNECT_TIMEOUT, so handlers must finish their command before moving here.
            Utils.logi("P2pLinkManager", "AvailableState: enter.");

            handleConnectFailed(ERROR_CONNECT_TIMEOUT);

            stateMachine.removeMessages(3);

            handleNextCommand();

            // start the periodic group info update if it is not pending yet
            if (!stateMachine.hasMessage(CMD_UPDATE_P2P_GROUP_INFO)) {
                stateMachine.sendMessage(CMD_UPDATE_P2P_GROUP_INFO);
            }
        }

        /**
         * on connect, release IAuthConnection, enable, disable, disconnect...
         */
        @Override
        public void processMessage(Message msg) {
            IntLogStringBuilderHelper.logWithValue(
                    new StringBuilder("AvailableState: processMessage: msg.what = "), msg.what, "P2pLinkManager");
            Object obj = msg.obj;
            switch (msg.what) {
                case CMD_OPEN_AUTH_CONN_SUCC:
                    if (!(obj instanceof IAuthConnection)) {
                        Utils.loge("P2pLinkManager",
                                "AvailableState: CMD_OPEN_AUTH_CONN_SUCC: no IAuthConnection content!");
                        break;
                    }

                    IAuthConnection authConnection = (IAuthConnection) obj;
                    handleReleaseBrAuthConn(authConnection);
                    break;

                case 1:
                case 3:
                    handleNextCommand();
                    break;

                case CMD_CONNECT_COMMAND:
                    if (!handleConnectCommand(msg)) {
                        handleNextCommand();
                    }
                    break;

                case CMD_DISCONNECT_COMMAND:
                    stateMachine.transition(disConnectingState);
                    stateMachine.sendMessage(CMD_DISCONNECT_COMMAND, obj);
                    break;

                case CMD_CONNECT_REQUEST:
                    if (!(obj instanceof JSONObject)) {
                        Utils.loge("P2pLinkManager", "AvailableState: CMD_CONNECT_REQUEST: no JSONObject content!");
                        break;
                    }
                    if (!handleConnectRequest((JSONObject) obj)) {
                        stateMachine.sendMessage(3);
                    }
                    break;

                case CMD_FAST_CONNECT_REQUEST:
                    if (obj instanceof BroadcastPacket) {
                        handleBroadcastConnectRequest((BroadcastPacket) obj);
                    } else {
                        if (obj instanceof JSONObject && !handleFastConnectRequest((JSONObject) obj)) {
                            stateMachine.sendMessage(3);
                        }
                    }
                    break;

                case CMD_DISCONNECT_REQUEST:
                    if (!(obj instanceof JSONObject)) {
                        Utils.loge("P2pLinkManager",
                                "AvailableState: CMD_DISCONNECT_REQUEST: no JSONObject content!");
                        break;
                    }

                    // a command is still in progress, retry later
                    if (currentCommand != null) {
                        Utils.logi("P2pLinkManager",
                                "AvailableState: already processing connectCommand, process 1 s later");
                        stateMachine.sendMessageDelayed(msg.what, obj, 1000L);
                    } else {
                        stateMachine.transition(disConnectingState);
                        stateMachine.sendMessage(CMD_DISCONNECT_REQUEST, obj);
                    }
                    break;

                case CMD_CONNECTION_DISABLED:
                    if (!(obj instanceof String)) {
                        Utils.loge("P2pLinkManager", "AvailableState: CMD_CONNECTION_DISABLED: no String content!");
                        break;
                    }
                    handleConnectionDisabled((String) obj);
                    break;

                case 2:
                    stateMachine.transition(unavailableState);
                    break;

                case CMD_CONNECTION_CHANGED:
                    if (!(obj instanceof WifiP2pGroup)) {
                        Utils.logi("P2pLinkManager",
                                "AvailableState: CMD_CONNECTION_CHANGED: no WifiP2pGroup content!");
                        updateP2pGroup(null);
                        break;
                    }
                    updateP2pGroup((WifiP2pGroup) obj);
                    break;

                case CMD_UPDATE_P2P_GROUP_INFO:
                    updateP2pGroupInfo();
                    stateMachine.sendMessageDelayed(CMD_UPDATE_P2P_GROUP_INFO, 110000L);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 正在连接, GO或者GC正在连接
     */
    private class ConnectingState implements State {
        /**
         * on init
         */
        @Override
        public void enter() {
            // Joining state. Incoming requests wait 1000 ms, and the join result arrives as
            // CMD_CONNECT_STATE_CHANGED.
            Utils.logi("P2pLinkManager", "ConnectingState: enter.");
        }

        /**
         * on connect, release IAuthConnection, disable, group changed,
         * connect state changed
         */
        @Override
        public void processMessage(Message msg) {
            IntLogStringBuilderHelper.logWithValue(
                    new StringBuilder("ConnectingState: processMessage: msg.what = "), msg.what, "P2pLinkManager");
            Object obj = msg.obj;
            switch (msg.what) {
                case CMD_FAST_CONNECT_REQUEST:
                    if (!(obj instanceof JSONObject)) {
                        Utils.loge("P2pLinkManager", "ConnectingState: CMD_CONNECT_REQUEST: no JSONObject content!");
                        break;
                    }
                    JSONObject jsonObj = ((JSONObject) obj);
                    String mac = jsonObj.optString("KEY_MAC", "");
                    if (TextUtils.isEmpty(mac)) {
                        Utils.loge("P2pLinkManager", "ConnectingState: CMD_CONNECT_REQUEST: peerMac = null!");
                        break;
                    }

                    if (mac.equalsIgnoreCase(currentPeerMac)) {
                        // the peer being connected sent its own request
                        if (!handleFastConnectRequest(jsonObj)) {
                            stateMachine.sendMessage(3);
                        }
                        break;
                    }
                    // other peers are handled after this connection
                    stateMachine.sendMessageDelayed(msg.what, msg.obj, 1000L);
                    break;

                case CMD_CONNECT_REQUEST:
                case CMD_CONNECT_RESPONSE:
                case CMD_DISCONNECT_REQUEST:
                case CMD_CONNECTION_DISABLED:
                    stateMachine.sendMessageDelayed(msg.what, msg.obj, 1000L);
                    break;

                case CMD_CONNECTION_CHANGED:
                    if (!(obj instanceof WifiP2pGroup)) {
                        Utils.logi("P2pLinkManager", "ConnectingState: CMD_CONNECTION_CHANGED: "
                                + "no WifiP2pGroup content! ignore it");
                        break;
                    }
                    updateP2pGroup((WifiP2pGroup) obj);
                    if (isReplyRequired) {
                        ConnectResponse connectResponse = new ConnectResponse(3, "");
                        connectResponse.setResult(ERROR_CONNECT_TIMEOUT);
                        postConnectResponse(currentPeerMac, connectResponse);
                    } else {
                        postDisconnectCommand(currentPeerMac);
                        handleConnectFailed(ERROR_CONNECT_TIMEOUT);
                    }
                    stateMachine.transition(availableState);
                    break;

                case 2:
                    stateMachine.transition(unavailableState);
                    break;

                case 3:
                    p2pManager.cancelConnect(channel, null);
                    if (!TextUtils.isEmpty(interfaceName)) {
                        sharelinkRemoveGroup();
                    }
                    stateMachine.transition(availableState);
                    break;

                case CMD_OPEN_AUTH_CONN_SUCC:
                    if (!(obj instanceof IAuthConnection)) {
                        Utils.loge("P2pLinkManager",
                                "ConnectingState: CMD_OPEN_AUTH_CONN_SUCC: no IAuthConnection content!");
                        break;
                    }
                    IAuthConnection authConnection = (IAuthConnection) obj;
                    handleReleaseBrAuthConn(authConnection);
                    break;

                case CMD_CONNECT_STATE_CHANGED:
                    if (msg.arg1 == 1) {
                        Utils.logi("P2pLinkManager", "ConnectingState: CMD_CONNECT_STATE_CHANGED: connecting.");
                    } else if (msg.arg1 == 2) {
                        Utils.logi("P2pLinkManager", "ConnectingState: CMD_CONNECT_STATE_CHANGED: connected.");
                        // Connected as GC: the user count starts at 1, and pending peers move to
                        // connectedDevices.
                        myRole = ROLE_GC;
                        myP2pRef = 1;
                        if (!configureLocalIpAddr()) {
                            break;
                        }
                        for (Map.Entry<String, String> entry : connectingDevices.entrySet()) {
                            Utils.logi("P2pLinkManager", "ConnectingState: CMD_CONNECT_STATE_CHANGED: mac = "
                                    + CommonUtils.toSecureStringMAC(entry.getKey()) + " value="
                                    + DeviceInfoUtils.toBehindHalfStrForPrint(entry.getValue()));
                            connectedDevices.put(entry.getKey(), entry.getValue());
                        }
                        connectingDevices.clear();

                        handleConnected();
                        stateMachine.transition(availableState);
                    } else if (msg.arg1 == 3) {
                        Utils.logi("P2pLinkManager", "ConnectingState: CMD_CONNECT_STATE_CHANGED: connect failure!");
                        if (isReplyRequired) {
                            ConnectResponse connectResponse = new ConnectResponse(3, "");
                            connectResponse.setResult(ERROR_CONNECT_TIMEOUT);
                            postConnectResponse(currentPeerMac, connectResponse);
                        } else {
                            postDisconnectCommand(currentPeerMac);
                            handleConnectFailed(ERROR_CONNECT_TIMEOUT);
                        }
                        stateMachine.transition(availableState);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 正在创建P2P群组
     */
    private class GroupCreatingState implements State {
        /**
         * on init
         */
        @Override
        public void enter() {
            // Group creation state. Other messages are re-posted until a group change or the
            // timeout ends it.
            Utils.logi("P2pLinkManager", "GroupCreatingState: enter.");
        }

        /**
         * on group changed, connect state changed, disable; other commands wait
         */
        @Override
        public void processMessage(Message msg) {
            IntLogStringBuilderHelper.logWithValue(
                    new StringBuilder("GroupCreatingState: processMessage: msg.what = "), msg.what, "P2pLinkManager");
            Object obj = msg.obj;
            switch (msg.what) {
                case 2:
                    stateMachine.transition(unavailableState);
                    break;

                case 3:
                    p2pManager.cancelConnect(channel, null);
                    stateMachine.transition(availableState);
                    break;

                case CMD_OPEN_AUTH_CONN_SUCC:
                    // Re-posted after 100 ms so it is handled once the creation phase ends.
                    stateMachine.sendMessageDelayed(msg.what, msg.obj, 100L);
                    break;

                case CMD_CONNECT_REQUEST:
                case CMD_CONNECT_RESPONSE:
                case CMD_DISCONNECT_REQUEST:
                case CMD_CONNECTION_DISABLED:
                case CMD_FAST_CONNECT_REQUEST:
                    stateMachine.sendMessageDelayed(msg.what, msg.obj, 1000L);
                    break;

                case CMD_CONNECTION_CHANGED:
                    if (!(obj instanceof WifiP2pGroup)) {
                        Utils.logi("P2pLinkManager", "GroupCreatingState: CMD_CONNECTION_CHANGED: "
                                + "no WifiP2pGroup content! ignore it");
                        break;
                    }
                    WifiP2pGroup group = (WifiP2pGroup) obj;
                    updateP2pGroup(group);
                    if (currentCommand != null && currentCommand.isP2pGroupFastcreated()) {
                        if (handleWaitFastGroupCreated(group)) {
                            break;
                        }
                    } else if (handleGroupCreated()) {
                        break;
                    }
                    stateMachine.transition(availableState);
                    break;

                case CMD_CONNECT_STATE_CHANGED:
                    if (msg.arg1 == 1) {
                        Utils.logi("P2pLinkManager", "GroupCreatingState: CMD_CONNECT_STATE_CHANGED: connecting.");
                    } else if (msg.arg1 == 2) {
                        Utils.logi("P2pLinkManager", "GroupCreatingState: CMD_CONNECT_STATE_CHANGED: connected.");
                    } else if (msg.arg1 == 3) {
                        Utils.logi("P2pLinkManager",
                                "GroupCreatingState: CMD_CONNECT_STATE_CHANGED: connect failure!");
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
