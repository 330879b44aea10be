/*
 * Finds peers over CoAP through a shared HwConnection handle, advertises the local IP and port in
 * service data, and reports each peer to the OnDeviceFoundListener as a PublishInfo. Discovery
 * callbacks filter peers by a six-character account hash and by a 3-second de-duplication set. A
 * peer whose service data carries a port is then reported at once. Otherwise a connection is
 * opened, the side that dialled sends "COAP:<ip>,<port>" bytes, and the receiver answers with
 * "CLOSE:". Every platform call goes through handleHwconnectionCmd, while delayed and connection
 * work runs as messages on the CoapHandler thread. Static fields hold the platform handle, the
 * destination IP for the next unicast and node info keyed by device id, so all instances share
 * them.
 */
package com.hihonor.hwddmp.devicemonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.hihonor.android.softnet.HwConnection;
import com.hihonor.android.softnet.connect.ConnectOption;
import com.hihonor.android.softnet.connect.ConnectionCallback;
import com.hihonor.android.softnet.connect.DataCallback;
import com.hihonor.android.softnet.connect.DataPayload;
import com.hihonor.android.softnet.connect.DeviceDesc;
import com.hihonor.android.softnet.connect.DiscoveryCallback;
import com.hihonor.android.softnet.connect.DiscoveryOption;
import com.hihonor.android.softnet.connect.PublishOption;
import com.hihonor.android.softnet.connect.ServiceFilter;
import com.hihonor.android.softnet.connect.Strategy;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.service.NodeInfo;
import com.hihonor.hwddmp.utils.AndroidUtils;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.wakeup.WakeUpResultCallback;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.TextBuilders;

public class CoapMonitor extends DeviceMonitor {

    /**
     * Commands accepted by handleHwconnectionCmd; START_DISCOVERY_DELAY and
     * CHECK_CONNSERVICE_AND_INIT only post handler messages, and each of the others calls one
     * HwConnection method.
     */
    private enum HwConnectionCmd {
        START_DISCOVERY_DELAY, START_DISCOVERY, STOP_DISCOVERY, CHECK_CONNSERVICE_AND_INIT, PUBULISH_SERVICE,
        UNPUBLISH_SERVICE, CONNECT_DEVICE, ACCEPT_CONNECT, DISCONNECT_DEVICE, SEND_BYTE, SEND_SUPER_BROADCAST,
        SEND_UNICAST_CON, SEND_UNICAST_NON, SEND_UNICAST_WAKE_UP, START_DISCOVERY_ST, SEND_OFFLINE_BROADCAST
    }

    /**
     * Passed to the PublishInfo constructor to mark that the node-info string and the device id
     * are included.
     */
    private static final boolean NODE_INFO_CONTAINED = true;

    private static final long DEFAULT_USER_ID = 0L;

    /**
     * Code handed to onDeviceLost when a peer announces itself offline.
     */
    private static final byte[] OFFLINE_CODE = {0x01, 0x01, 0x01, 0x01};

    /**
     * Message codes for CoapHandler.handleMessage; together with DISCOVERY_DELAY,
     * CHECK_CONNSERVICE and CLEAR_DEVICE_ID_SET they share one switch, so they must stay distinct.
     */
    private static final int DEVICE_CONNECTED = 1;

    private static final int DEVICE_SENDDATA = 2;

    private static final int DEVICE_COLSE_CONNECTION = 3;

    private static final int DEVICE_COLSE_CONNECTION_CHANNEL = 4;

    private static final int SYSTEM_SERVER_STARTED = 5;

    private static final int SUCCESS_CODE = 0;

    private static final int MAX_IP_LENGTH = 16;

    /**
     * Delay in ms used before the first discovery after publishing and before re-publishing after
     * a system-server restart broadcast.
     */
    private static final int AUTO_DISCOVERY_DELAY = 1000;

    /**
     * A sender of the restart broadcast must hold this permission for registerReceiver to deliver
     * it.
     */
    private static final String REINIT_PERMISSION = "com.hihonor.hwddmp.permission.RECEIVE_SYSTEM_SERVER_START";

    /**
     * A message code, not a delay: the handler answers it by starting discovery.
     */
    private static final int DISCOVERY_DELAY = 12;

    private static final String HW_SYSTEM_SERVER_START = "com.hihonor.systemserver.START";

    private static final int PUBULISH_SERVICE_DELAY_MS = 1000;

    /**
     * Message code that empties onehopDeviceIdSet; it is posted AUTO_CLEAR_DEVICE_ID_SET_DELAY ms
     * after the first addition that follows a clear.
     */
    private static final int CLEAR_DEVICE_ID_SET = 14;

    private static final int AUTO_CLEAR_DEVICE_ID_SET_DELAY = 3000;

    private static final int CONNECT_OPTION_DEFAULT_TYPE = 1;

    private static final int CONNECT_OPTION_DEFAULT_AUTHFORM = 1;

    private static final int CONNECT_OPTION_DEFAULT_ENCRYPT = 0;

    /**
     * Values of the "state" field in the connection reason JSON; a reason that fails to parse is
     * mapped to CONNECT_STATE_FAILED.
     */
    private static final int CONNECT_STATE_CONNECTED = 0;

    private static final int CONNECT_STATE_FAILED = -1;

    /**
     * coapType values carried in service data: "0" for publish and plain unicast replies, "1" for
     * broadcast discovery, "2" for super broadcast, "3" for a unicast that asks for a reply, "4"
     * for a wake-up unicast and "5" for an offline broadcast.
     */
    private static final String UNICAST = "3";

    private static final String WAKE_UP_UNICAST = "4";

    /**
     * Prefixes of the byte payloads exchanged over a connection: "COAP:" carries the sender's IP
     * and port, and "CLOSE:" asks the receiver to disconnect.
     */
    private static final String COAP_PREFIX = "COAP:";

    private static final String CLOSE_CONNECTION_PREFIX = "CLOSE:";

    private static final String BROADCAST = "1";

    private static final String SUPER_BROADCAST = "2";

    private static final String OFFLINE_BROADCAST = "5";

    private static final String DEFAULT = "0";

    /**
     * Destination IP handed from a unicast sender to createUnicastOption, which reads it and
     * resets it to null; writers hold the CoapMonitor.class lock so one send cannot pick up
     * another send's IP.
     */
    private static volatile String sDstIp = null;

    /**
     * Set by startDiscoveryST and copied into the ST discovery options.
     */
    private static volatile int sDiscoverCount = 0;

    private static volatile int sTimeInterval = 0;

    /**
     * Counts CHECK_CONNSERVICE retries. It is reset to 0 on enable and on success, and set to
     * Integer.MAX_VALUE on disable so the next retry stops.
     */
    private static int sCheckConnServiceTimes = 0;

    /**
     * Extra data for super broadcasts; it stays set until resetServiceData clears it.
     */
    private static String sSuperBroadcastData = null;

    /**
     * Platform handle shared by all instances; each constructor that has a context replaces it,
     * and handleHwconnectionCmd refuses every command while it is null.
     */
    private static HwConnection sHwConnection = null;

    /**
     * Cap on sSystemServerStartedTimes; the counter stops rising once it reaches this value.
     */
    private static int sMaxRestartCout = 30;

    private static int sSystemServerStartedTimes = 0;

    /**
     * Node-info strings from discovery, keyed by device id; onDataReceived reads them to enrich
     * the PublishInfo of a peer that reported its address over a connection.
     */
    private static Map<String, String> sNodeExtInfoMap = new HashMap<>();

    private static final String EMPTY_STRING = "";

    private static final int PORT_BEGIN_PADDING = 5;

    /**
     * Message code for the ConnService readiness check, which is retried every
     * CHECK_CONNSERVICE_DELAY_TIME_MS up to CHECK_CONN_SERVICE_MAX_RETRY_TIMES times, about 30
     * seconds in all.
     */
    private static final int CHECK_CONNSERVICE = 13;

    private static final int CHECK_CONNSERVICE_DELAY_TIME_MS = 1000;

    private static final int CHECK_CONN_SERVICE_MAX_RETRY_TIMES = 30;

    private static final String TAG = "CoapMonitor";

    /**
     * Field read from the JSON form of a device id when logging.
     */
    private static final String UDID = "UDID";

    /**
     * Set by the discovery and unicast entry points; while it is null, every option is built with
     * an empty extInfo string.
     */
    private NodeInfo mNodeInfo = null;

    /**
     * First six hex characters of the local user-id hash, compared with the "account" entry in
     * each peer's service data.
     */
    private String mLocalAccountHash = EMPTY_STRING;

    private long mLocalUserId = DEFAULT_USER_ID;

    /**
     * Guards mCoapThread and mCoapHandler so that no message is posted to a handler whose thread
     * is being quit.
     */
    private final Object mCoaphandlerLock = new Object();

    private CoapHandler mCoapHandler = null;

    private HandlerThread mCoapThread = null;

    private Context mContext;

    private String mPkgModuleName = null;

    /**
     * Set by setSuperTerminalSwitchState; while it is false, peers are rejected and most send
     * paths return early.
     */
    private volatile boolean mSuperTerminalSwitchState = false;

    /**
     * True when no clear of onehopDeviceIdSet is pending, so the next addition schedules one.
     */
    private volatile boolean mNeedtoClear = true;

    /**
     * Created lazily for wake-up timeouts; disable cancels it and sets it back to null.
     */
    private volatile Timer mTimer = null;

    /**
     * Keys (device id plus node info) already handled in the current 3-second window; guarded by
     * synchronizing on the set itself.
     */
    private final Set<String> onehopDeviceIdSet = new HashSet<>();

    /**
     * Device ids this side dialled. DEVICE_SENDDATA sends the local address only to ids listed
     * here and removes them, so a connection this side did not open sends nothing.
     */
    private final List<String> deviceList = new ArrayList<>();

    /**
     * Wake-up bookkeeping: target IP to a queue of "pkg;requestId;ip" keys, key to callback, and
     * key to timeout task. A reply from that IP or the timeout removes the entries.
     */
    private final Map<String, Queue<String>> mUnicastKeyMap = new ConcurrentHashMap<String, Queue<String>>();

    private final Map<String, WakeUpResultCallback> mUnicastCallbackMap = new ConcurrentHashMap<String,
            WakeUpResultCallback>();

    private final Map<String, TimerTask> mTimerTaskMap = new ConcurrentHashMap<String, TimerTask>();

    private ReportConstructErrorType mReportConstructErrorType = null;

    /**
     * Counts system-server restart broadcasts and re-publishes the service one second after each
     * one.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                Log.e(TAG, "onReceive intent is null");
                return;
            }
            if (HW_SYSTEM_SERVER_START.equals(intent.getAction())) {
                Log.i(TAG, "system server restarted");
                // Counting stops at sMaxRestartCout so the value cannot grow past it.
                if (sSystemServerStartedTimes < sMaxRestartCout) {
                    sSystemServerStartedTimes++;
                }
                // The first start is not reported. With a cap of 30, the failure event fires for
                // counts 2 to 28: the second broadcast raises the count to 2 and reports.
                if (sSystemServerStartedTimes > 1 && sSystemServerStartedTimes < (sMaxRestartCout - 1)
                        && mReportConstructErrorType != null) {
                    mReportConstructErrorType.reportCoapDiscoveryFailed(ReportEvent.
                            CoapDiscoveryFailedErrorCode.COAP_INIT_FAIL.getErrorCode());
                }
                // Goes through the handler so the publish runs on the CoAP thread; if the handler
                // has been freed, the message is dropped.
                sendMessageDelayed(SYSTEM_SERVER_STARTED, AUTO_DISCOVERY_DELAY);
            }
        }
    };

    /**
     * Sets up the platform handle before the handler thread, then derives the account hash from
     * the publish info's user id. With user id 0 the hash is still computed, but
     * compareAccountHash rejects every peer.
     */
    public CoapMonitor(Context context, PublishInfo publishInfo, OnDeviceFoundListener onDeviceFoundListener) {
        super(TAG, context, publishInfo, onDeviceFoundListener);
        this.mContext = context;
        CoapApiInit();
        initHandler();
        this.mLocalUserId = publishInfo.getUserId();
        this.mLocalAccountHash = convertUserIdtoHashVal(this.mLocalUserId);
    }

    /**
     * The module name is the package name plus "+CoapMonitor" and keys every HwConnection call;
     * with a null context it stays null, so handleHwconnectionCmd returns -1 for every command of
     * this instance.
     */
    private void CoapApiInit() {
        Log.i(TAG, "CoapMonitor starting...");
        if (mContext != null) {
            mPkgModuleName = mContext.getPackageName() + "+" + "CoapMonitor";
            sHwConnection = HwConnection.getInstance(mContext, mPkgModuleName);
            mReportConstructErrorType = new ReportConstructErrorType();
        } else {
            Log.e(TAG, "CoapMonitor init hwconnection failed for null context");
        }
    }

    /**
     * Reports a peer directly when its reservedInfo JSON has a serviceData string with a parsable
     * port and a non-empty "wifiIpAddr". It returns false, and the caller falls back to a
     * connection, when serviceData is missing, the JSON fails, the IP is empty, the port is bad or
     * no listener is set. On success it marks the peer in onehopDeviceIdSet.
     */
    private boolean checkPortContainedAndNotify(DeviceDesc deviceDesc) {
        String remoteIp = getRemoteIp(deviceDesc);
        int port;
        try {
            JSONObject reservedInfo = new JSONObject(deviceDesc.getReservedInfo());
            String serviceData = reservedInfo.optString("serviceData", null);
            if (serviceData == null) {
                Log.e(TAG, "checkPortContainedAndNotify: there is no service data");
                return false;
            }
            String strPort = getServiceDataInfo(deviceDesc, "port");
            port = parsePort(strPort);
        } catch (JSONException e) {
            Log.e(TAG, "checkPortContainedAndNotify: json exception occured");
            return false;
        }
        OnDeviceFoundListener listener = getOnDeviceFoundListener();
        // parsePort gives -1 for a missing, non-digit or overflowing port, for example an entry
        // "port:80a" or no port entry at all.
        if (listener == null || TextUtils.isEmpty(remoteIp) || port == -1) {
            Log.e(TAG, "checkPortContainedAndNotify: invalid factors existed, do not notify device found");
            return false;
        }
        Log.i(TAG, "checkPortContainedAndNotify: notify device found to do verify");
        PublishInfo publishInfo;
        String nodeExtInfo = getNodeExtInfo(deviceDesc);
        // Peers that carry node info are reported with it and with their device id; other peers
        // are reported with IP and port only.
        if (!TextUtils.isEmpty(nodeExtInfo)) {
            Log.i(TAG, "checkPortContainedAndNotify, report publishInfo");
            publishInfo = new PublishInfo(remoteIp, port, nodeExtInfo, deviceDesc.getDeviceId(), NODE_INFO_CONTAINED);
        } else {
            publishInfo = new PublishInfo(remoteIp, port);
        }
        publishInfo.setType(1);
        String strCoapType = getServiceDataInfo(deviceDesc, "coapType");
        publishInfo.setCoapType(strCoapType);
        // A missing coapType is reported as DEFAULT ("0").
        if (TextUtils.isEmpty(strCoapType)) {
            publishInfo.setCoapType(DEFAULT);
        }
        Log.i(TAG, "checkPortContainedAndNotify, coapType : " + strCoapType);
        listener.onDeviceFound(publishInfo);
        updateDeviceIdSet(getHashSetKey(deviceDesc));
        return true;
    }

    /**
     * Accepts a peer only when the switch is on, the local user id is non-zero with a non-empty
     * hash, the remote hash is non-empty, and the two hashes are equal.
     */
    private boolean compareAccountHash(String remoteAccountHash) {
        if (!this.mSuperTerminalSwitchState) {
            Log.e(TAG, "compareAccountHash error, SuperTerminalSwitch not open");
            return false;
        }
        if (TextUtils.isEmpty(mLocalAccountHash) || (mLocalUserId == DEFAULT_USER_ID)) {
            Log.e(TAG, "compareAccountHash error, local account is null!");
            return false;
        }
        if (TextUtils.isEmpty(remoteAccountHash)) {
            Log.e(TAG, "compareAccountHash error, remote account is null!");
            return false;
        }
        if (mLocalAccountHash.equals(remoteAccountHash)) {
            Log.i(TAG, "compareAccountHash pass, it is the same account!");
            return true;
        }
        return false;
    }

    /**
     * Takes the hex form of the bytes CommonUtils returns for the user id and keeps its first 6
     * characters when it is at least that long, so "3f9a0c71..." becomes "3f9a0c". A shorter or
     * empty string is returned as it is.
     */
    private String convertUserIdtoHashVal(long userId) {
        Log.i(TAG, "convertUserIdtoHashVal");
        byte[] userIDHashBytes = CommonUtils.getCurUserIDHashBytes(userId);
        String accountHash = CommonUtils.bytesToHexString(userIDHashBytes);
        if (!TextUtils.isEmpty(accountHash) && accountHash.length() >= 6) {
            accountHash = accountHash.substring(0, 6);
        }
        Log.i(TAG, "convertUserIdtoHashVal, accountHash : " + accountHash);
        return accountHash;
    }

    /**
     * Returns the JSON {"encrypt":0}, used as extInfo for connections and byte sends; the result
     * is empty only if building the JSON throws.
     */
    Optional<String> createNonEncryptExtInfo() {
        try {
            JSONObject nonEncryptParams = new JSONObject();
            nonEncryptParams.put("encrypt", CONNECT_OPTION_DEFAULT_ENCRYPT);
            return Optional.of(nonEncryptParams.toString());
        } catch (JSONException e) {
            Log.e(TAG, "createNonEncryptExtInfo: JSONException: " + e.getLocalizedMessage());
            return Optional.empty();
        }
    }

    /**
     * Nests JSON as strings: the option's extInfo is
     * {"authParams":"{\"authFrom\":1}","extInfo":"{\"encrypt\":0}","type":1}, with the COAP
     * strategy.
     */
    private Optional<ConnectOption> createConnectOption() {
        try {
            JSONObject authParams = new JSONObject();
            authParams.put("authFrom", CONNECT_OPTION_DEFAULT_AUTHFORM);
            String coapExtInfo = createNonEncryptExtInfo().orElse(null);
            if (coapExtInfo == null) {
                Log.e(TAG, "createConnectOption: create non encrypte extInfo fail");
                return Optional.empty();
            }
            JSONObject extInfoJson = new JSONObject();
            extInfoJson.put("authParams", authParams.toString());
            extInfoJson.put("extInfo", coapExtInfo);
            extInfoJson.put("type", CONNECT_OPTION_DEFAULT_TYPE);
            ConnectOption connOption = new ConnectOption.Builder().strategy(Strategy.COAP).
                    extInfo(extInfoJson.toString()).build();
            return Optional.of(connOption);
        } catch (JSONException e) {
            Log.e(TAG, "createConnectOption: JSONException: " + e.getLocalizedMessage());
            return Optional.empty();
        }
    }

    /**
     * One callback shape serves both publishService and connectDevice. On a connected state it
     * accepts the connection with a DataCallback, then hands the reason string to DEVICE_SENDDATA,
     * which reads its "deviceId" field.
     */
    private ConnectionCallback createConnectionCallback() {
        return new ConnectionCallback() {
            @Override
            public void onConnectionInit(String deviceId, String moduleName, String reason) {
                StringBuilder info = new StringBuilder("onConnectionInit: ");
                info.append("module= ").append(moduleName).append(", deviceId=");
                info.append(idToLog(deviceId));
                Log.i(TAG, info.toString());
                if (getPublishInfo() == null || getOnDeviceFoundListener() == null) {
                    Log.i(TAG, "onConnectionInit PublishInfo is null return");
                    return;
                }
                // The reason must be JSON with an int "state"; anything else counts as failed.
                int state = getConnectState(reason);
                if (state != CONNECT_STATE_CONNECTED) {
                    Log.i(TAG, "onConnectionInit: not connected, state=" + state);
                    return;
                }
                Log.i(TAG, "onConnectionInit: connected");
                if (handleHwconnectionCmd(HwConnectionCmd.ACCEPT_CONNECT, deviceId) != SUCCESS_CODE) {
                    Log.e(TAG, "onConnectionInit: accept connect fail");
                    return;
                }
                sendMessage(DEVICE_SENDDATA, reason);
            }

            @Override
            public void onConnectionStateUpdate(String deviceId, String moduleName, int state, String reason) {
            }
        };
    }

    /**
     * Only byte payloads are handled; every other data event is acknowledged with SUCCESS_CODE and
     * ignored.
     */
    private DataCallback createDataCallback() {
        return new DataCallback() {
            @Override
            public String onCommonUpdate(String updateInfo) {
                return EMPTY_STRING;
            }
            @Override
            public int onStreamReceive(String deviceId, String moduleName, DataPayload dataPayload,
                    String reservedInfo) {
                return SUCCESS_CODE;
            }
            @Override
            public int onFileReceive(String deviceId, String moduleName, String fileName, String reservedInfo) {
                return SUCCESS_CODE;
            }
            @Override
            public int onBlockReceive(String deviceId, String moduleName, byte[] bytes, int dataLen,
                    String reservedInfo) {
                return SUCCESS_CODE;
            }
            @Override
            public int onSendFileStateUpdate(String deviceId, String moduleName, int state, String reservedInfo) {
                return SUCCESS_CODE;
            }
            @Override
            public int onByteReceive(String deviceId, String moduleName, byte[] data, int offset, String reservedInfo) {
                StringBuilder info = new StringBuilder(EMPTY_STRING);
                info.append("onByteReceive: module= ").append(moduleName);
                info.append(", deviceId=").append(idToLog(deviceId));
                info.append(", dataLen=").append(offset);
                Log.i(TAG, info.toString());
                return onDataReceived(deviceId, data);
            }
        };
    }

    /**
     * Each discovery, broadcast and unicast command gets a fresh callback of this kind, so replies
     * to any of them pass through onDeviceFound.
     */
    private DiscoveryCallback createDiscoveryCallback() {
        return new DiscoveryCallback() {
            @Override
            public void onDeviceFound(DeviceDesc deviceDesc) {
                if (deviceDesc == null) {
                    Log.e(TAG, "onDeviceFound: null device");
                    return;
                }
                Log.i(TAG, "onDeviceFound, deviceId=" + idToLog(deviceDesc.getDeviceId()));
                // Runs before the listener and account checks, so wake-up replies are matched and
                // wake-up requests are answered even when no listener is set or the accounts
                // differ.
                handleUnicastWakeUp(deviceDesc);
                if (getPublishInfo() == null || getOnDeviceFoundListener() == null) {
                    Log.e(TAG, "onDeviceFound PublishInfo is null return");
                    return;
                }
                // Offline announcements are reported as lost and go no further.
                if (handleOfflineBroadcast(deviceDesc)) {
                    Log.i(TAG, "onDeviceFound, receive offline broadcast");
                    return;
                }
                String remoteAccountHash = getServiceDataInfo(deviceDesc, "account");
                String remoteDeviceId = deviceDesc.getDeviceId();
                Log.i(TAG, "onDeviceFound, remoteAccountHash=" + remoteAccountHash);
                if (!compareAccountHash(remoteAccountHash)) {
                    Log.e(TAG, "onDeviceFound error, remote device has different account!");
                    return;
                }
                // Runs after the account check, so only same-account peers get a reply to a
                // reply-wanted unicast.
                handleUnicast(deviceDesc);
                String nodeExtInfo = getNodeExtInfo(deviceDesc);
                if (!TextUtils.isEmpty(nodeExtInfo)) {
                    // Cached for onDataReceived, which sees only the device id when the peer
                    // reports over a connection.
                    sNodeExtInfoMap.put(remoteDeviceId, nodeExtInfo);
                }
                String deviceIdOrNodeInfo = getHashSetKey(deviceDesc);
                // The check and the insert happen under one lock, so two callbacks for the same
                // key cannot both go on. Each key is handled once per window: found at 0 ms and
                // handled, found again at 1000 ms and skipped, found after the clear at 3000 ms
                // and handled again.
                synchronized (onehopDeviceIdSet) {
                    if (onehopDeviceIdSet.contains(deviceIdOrNodeInfo)) {
                        Log.e(TAG, "already found, skip this device");
                        return;
                    }
                    // Without a usable port in its service data, the peer is marked and a
                    // connection is opened on the handler thread to fetch its address.
                    if (!checkPortContainedAndNotify(deviceDesc)) {
                        updateDeviceIdSet(deviceIdOrNodeInfo);
                        sendMessage(DEVICE_CONNECTED, deviceDesc);
                    }
                }
            }

            @Override
            public void onDeviceLost(DeviceDesc deviceDesc) {
                Log.i(TAG, "onDeviceLost.");
            }
        };
    }

    /**
     * Broadcast options put the port and coapType "1" in the service data, and the account hash
     * only while the switch is on. The map is passed to mNodeInfo.getInfoJsonString to form the
     * extInfo string.
     */
    private DiscoveryOption createDiscoveryOption() {
        int port = getPublishInfo().getPort();
        HashMap<String, String> serviceData = new HashMap<String, String>();
        serviceData.put("port", Integer.toString(port));
        if (this.mSuperTerminalSwitchState) {
            serviceData.put("account", this.mLocalAccountHash);
        } else {
            serviceData.put("account", "");
        }
        serviceData.put("coapType", BROADCAST);
        String serviceDataStr = (this.mNodeInfo != null) ? this.mNodeInfo.getInfoJsonString(serviceData) : EMPTY_STRING;
        return new DiscoveryOption.Builder().strategy(Strategy.COAP).discoveryMode(1).
                serviceFilters(makeServiceFilterList()).extInfo(serviceDataStr).build();
    }

    /**
     * The ST variant always includes the account hash, because its caller has already checked the
     * switch, and adds discoverCount and timeInterval from the static fields.
     */
    private DiscoveryOption createDiscoverySTOption() {
        int port = getPublishInfo().getPort();
        HashMap<String, String> serviceData = new HashMap<String, String>();
        serviceData.put("port", Integer.toString(port));
        serviceData.put("account", this.mLocalAccountHash);
        serviceData.put("coapType", BROADCAST);
        serviceData.put("discoverCount", Integer.toString(sDiscoverCount));
        serviceData.put("timeInterval", Integer.toString(sTimeInterval));
        String serviceDataStr = (this.mNodeInfo != null) ? this.mNodeInfo.getInfoJsonString(serviceData) : "";
        return new DiscoveryOption.Builder().strategy(Strategy.COAP).discoveryMode(1).
                serviceFilters(makeServiceFilterList()).extInfo(serviceDataStr).build();
    }

    /**
     * Consumes sDstIp: the IP goes into the service data as "dstIp" and is then reset to null, so
     * each unicast must set its IP again under the CoapMonitor.class lock. coapType selects a
     * reply-wanted ("3"), plain ("0") or wake-up ("4") unicast.
     */
    private DiscoveryOption createUnicastOption(String coapType) {
        int port = getPublishInfo().getPort();
        HashMap<String, String> serviceData = new HashMap<String, String>();
        serviceData.put("port", Integer.toString(port));
        serviceData.put("account", this.mLocalAccountHash);
        serviceData.put("dstIp", sDstIp);
        serviceData.put("coapType", coapType);
        sDstIp = null;
        String serviceDataStr = (this.mNodeInfo != null) ? this.mNodeInfo.getInfoJsonString(serviceData) : EMPTY_STRING;
        return new DiscoveryOption.Builder().strategy(Strategy.COAP).discoveryMode(1).
                serviceFilters(makeServiceFilterList()).extInfo(serviceDataStr).build();
    }

    /**
     * An offline broadcast has coapType "5" and an empty account; receivers handle it before their
     * account check.
     */
    private DiscoveryOption createOfflineOption() {
        int port = getPublishInfo().getPort();
        HashMap<String, String> serviceData = new HashMap<String, String>();
        serviceData.put("port", Integer.toString(port));
        serviceData.put("account", EMPTY_STRING);
        serviceData.put("coapType", OFFLINE_BROADCAST);
        String serviceDataStr = (this.mNodeInfo != null) ? this.mNodeInfo.getInfoJsonString(serviceData) : EMPTY_STRING;
        return new DiscoveryOption.Builder().strategy(Strategy.COAP).discoveryMode(1).
                serviceFilters(makeServiceFilterList()).extInfo(serviceDataStr).build();
    }

    /**
     * Publish options mirror createDiscoveryOption, but with coapType "0" and publishMode 1.
     */
    private PublishOption createPublishOption() {
        int port = getPublishInfo().getPort();
        HashMap<String, String> serviceData = new HashMap<String, String>();
        serviceData.put("port", Integer.toString(port));
        if (this.mSuperTerminalSwitchState) {
            serviceData.put("account", this.mLocalAccountHash);
        } else {
            serviceData.put("account", EMPTY_STRING);
        }
        serviceData.put("coapType", DEFAULT);
        String serviceDataStr = (this.mNodeInfo != null) ? this.mNodeInfo.getInfoJsonString(serviceData) : EMPTY_STRING;
        return new PublishOption.Builder().strategy(Strategy.COAP).publishMode(1).
                serviceFilters(makeServiceFilterList()).extInfo(serviceDataStr).build();
    }

    /**
     * A super broadcast sends an empty extInfo unless node info is set and sSuperBroadcastData is
     * non-empty; in that case the extra data goes to getInfoJsonString together with the map.
     */
    private DiscoveryOption createSuperBroadcastOption() {
        int port = getPublishInfo().getPort();
        HashMap<String, String> serviceData = new HashMap<String, String>();
        serviceData.put("port", Integer.toString(port));
        serviceData.put("account", this.mLocalAccountHash);
        serviceData.put("coapType", SUPER_BROADCAST);
        String serviceDataStr;
        if (this.mNodeInfo != null && sSuperBroadcastData != null && !sSuperBroadcastData.isEmpty()) {
            serviceDataStr = this.mNodeInfo.getInfoJsonString(serviceData, sSuperBroadcastData);
        } else {
            serviceDataStr = EMPTY_STRING;
        }
        return new DiscoveryOption.Builder().strategy(Strategy.COAP).discoveryMode(1).
                serviceFilters(makeServiceFilterList()).extInfo(serviceDataStr).build();
    }

    /**
     * Quitting the looper drops messages still queued, such as pending retries or clears. Clearing
     * the handler makes isAlive fail, so sendMessage refuses further posts until initHandler runs.
     */
    private void freeHandler() {
        synchronized (mCoaphandlerLock) {
            if (mCoapThread != null) {
                mCoapThread.quit();
                mCoapThread = null;
            }
            if (mCoapHandler != null) {
                mCoapHandler = null;
            }
        }
    }

    /**
     * Returns the value's text, or null for a null object, a missing key or a JSON null.
     */
    private String get(JSONObject jsonObject, String key) {
        Object value;
        if (jsonObject != null) {
            try {
                value = jsonObject.get(key);
                if (value != JSONObject.NULL) {
                    return value.toString();
                }
            } catch (JSONException e) {
                Log.e(TAG, "json field not found," + key);
            }
            return null;
        }
        return null;
    }

    private int getConnectState(String reason) {
        try {
            JSONObject reasonJson = new JSONObject(reason);
            return reasonJson.getInt("state");
        } catch (JSONException e) {
            Log.e(TAG, "getConnectState: JSONException: " + e.getLocalizedMessage());
            return CONNECT_STATE_FAILED;
        }
    }

    /**
     * The key joins the device id and the node info, so the same id with different node info
     * counts as a new peer.
     */
    private String getHashSetKey(DeviceDesc deviceDesc) {
        return new StringBuilder().append(deviceDesc.getDeviceId()).append(getNodeExtInfo(deviceDesc)).toString();
    }

    /**
     * Returns the whole serviceData string when any comma-separated entry starts with "nId", and
     * an empty string otherwise: "nId:x,port:80" is returned unchanged, while "port:80" gives "".
     */
    private String getNodeExtInfo(DeviceDesc deviceDesc) {
        Log.i(TAG, "getNodeExtInfo");
        String nodeExtInfo = EMPTY_STRING;
        try {
            JSONObject jsonObject = new JSONObject(deviceDesc.getReservedInfo());
            String serviceData = jsonObject.optString("serviceData", EMPTY_STRING);
            if (TextUtils.isEmpty(serviceData)) {
                return EMPTY_STRING;
            }
            String[] splitStrArray = serviceData.split(",");
            for (String value : splitStrArray) {
                if (value.startsWith("nId")) {
                    return serviceData;
                }
            }
            return nodeExtInfo;
        } catch (JSONException e) {
            Log.e(TAG, "getNodeExtInfo: json exception occured");
        }
        return nodeExtInfo;
    }

    /**
     * Reads "wifiIpAddr" from reservedInfo; the result is empty on any JSON error or missing key.
     */
    private String getRemoteIp(DeviceDesc deviceDesc) {
        String remoteIp = EMPTY_STRING;
        try {
            JSONObject jsonObject = new JSONObject(deviceDesc.getReservedInfo());
            remoteIp = jsonObject.getString("wifiIpAddr");
        } catch (JSONException e) {
            Log.e(TAG, "getRemoteIp: json exception occured");
        }
        return remoteIp;
    }

    /**
     * serviceData is a comma-separated list of key:value entries. The first entry whose text
     * starts with the key gives the part between its first and second colon, so key "coapType" in
     * "port:8080,coapType:4" yields "4", and an entry with no colon yields "".
     */
    private String getServiceDataInfo(DeviceDesc deviceDesc, String key) {
        Log.i(TAG, "getServiceDataInfo");
        String value = EMPTY_STRING;
        try {
            JSONObject jsonObject = new JSONObject(deviceDesc.getReservedInfo());
            String serviceData = jsonObject.optString("serviceData", EMPTY_STRING);
            if (TextUtils.isEmpty(serviceData)) {
                return EMPTY_STRING;
            }
            String[] splitStrArray = serviceData.split(",");
            value = EMPTY_STRING;
            for (String str : splitStrArray) {
                if (str.startsWith(key)) {
                    String[] currentStrArray = str.split(":");
                    value = (currentStrArray.length <= 1) ? EMPTY_STRING : currentStrArray[1];
                    return value;
                }
            }
            return value;
        } catch (JSONException e) {
            Log.e(TAG, "getServiceDataInfo: json exception occured");
        }
        return value;
    }

    private int handleHwconnectionCmd(HwConnectionCmd coapCmd) {
        return handleHwconnectionCmd(coapCmd, EMPTY_STRING);
    }

    private boolean handleOfflineBroadcast(DeviceDesc deviceDesc) {
        String coapType = getServiceDataInfo(deviceDesc, "coapType");
        if (!OFFLINE_BROADCAST.equals(coapType)) {
            return false;
        }
        setDeviceOffline(deviceDesc);
        return true;
    }

    /**
     * Answers a reply-wanted unicast ("3") with a plain unicast back to the sender's IP, using the
     * current node info.
     */
    private void handleUnicast(DeviceDesc deviceDesc) {
        String coapType = getServiceDataInfo(deviceDesc, "coapType");
        if (UNICAST.equals(coapType)) {
            String ip = getRemoteIp(deviceDesc);
            Log.i(TAG, "receive unicast, send a response, ip: " + securityPrintIp(ip));
            sendUnicastNon(ip, this.mNodeInfo);
        }
    }

    private void handleUnicastWakeUp(DeviceDesc deviceDesc) {
        String ip = getRemoteIp(deviceDesc);
        if (mUnicastKeyMap.containsKey(ip)) {
            Log.i(TAG, "receive wake up response, cancel time task, ip: " + securityPrintIp(ip));
            Queue<String> keys = mUnicastKeyMap.get(ip);
            for (String key : keys) {
                String[] splitKey = key.split(";");
                String pkgName = splitKey[0];
                int requestId = Integer.parseInt(splitKey[1]);
                WakeUpResultCallback callback = mUnicastCallbackMap.remove(key);
                if (callback != null) {
                    callback.onWifiWakeUpSuccess(pkgName, requestId, ip);
                }
                TimerTask timerTask = mTimerTaskMap.remove(key);
                if (timerTask != null) {
                    timerTask.cancel();
                }
            }
            keys.clear();
            mUnicastKeyMap.remove(ip);
        }

        String coapType = getServiceDataInfo(deviceDesc, "coapType");
        // Answers a wake-up request ("4") with a plain unicast; sDstIp is set and consumed under
        // the class lock.
        if (WAKE_UP_UNICAST.equals(coapType)) {
            Log.i(TAG, "receive wake up unicast, send response, ip: " + securityPrintIp(ip));
            synchronized (CoapMonitor.class) {
                sDstIp = ip;
                if (handleHwconnectionCmd(HwConnectionCmd.SEND_UNICAST_NON) != SUCCESS_CODE) {
                    Log.e(TAG, "response unicast wake up fail");
                }
            }
        }
    }

    /**
     * Device ids are JSON; only their "UDID" field is logged, in the secure form CommonUtils
     * produces.
     */
    private String idToLog(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return "deviceId-unknow";
        }
        String udid = get(parse(deviceId), UDID);
        return CommonUtils.toSecureStringDeviceID(udid);
    }

    /**
     * Creates the thread and handler only when none is running, so repeated calls keep the
     * existing handler; it runs from the constructor and again on each enable after freeHandler.
     */
    private void initHandler() {
        synchronized (mCoaphandlerLock) {
            if (mCoapThread == null || !mCoapThread.isAlive()) {
                mCoapThread = new HandlerThread(getName());
                mCoapThread.start();
                mCoapHandler = new CoapHandler(mCoapThread.getLooper());
            }
        }
    }


    private boolean isAlive() {
        if (this.mCoapHandler == null) {
            Log.e(TAG, "mCoapHandler is null");
            return false;
        } else if (this.mCoapThread == null) {
            Log.e(TAG, "mCoapThread is null");
            return false;
        } else if (!this.mCoapThread.isAlive()) {
            Log.e(TAG, "mCoapThread is expired");
            return false;
        }
        return true;
    }

    /**
     * Accepts only non-empty strings made entirely of digit characters, so signs, spaces and dots
     * are rejected.
     */
    private boolean isNumeric(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns -1 for anything isNumeric rejects and for digit strings too large for an int, such
     * as "99999999999".
     */
    private int parsePort(String strPort) {
        if (!isNumeric(strPort)) {
            return -1;
        }
        try {
            return Integer.parseInt(strPort);
        } catch (NumberFormatException e) {
            Log.e(TAG, "parsePort: invalid port");
            return -1;
        }
    }

    /**
     * Every option filters on the single service id "ddmpCapability".
     */
    private List<ServiceFilter> makeServiceFilterList() {
        ServiceFilter filter = new ServiceFilter.Builder().serviceId("ddmpCapability").build();
        List<ServiceFilter> filters = new ArrayList<>();
        filters.add(filter);
        return filters;
    }

    /**
     * Handles the two payloads of the connection exchange and returns SUCCESS_CODE in every case,
     * including malformed input and a missing listener.
     */
    private int onDataReceived(String deviceId, byte[] data) {
        if (getPublishInfo() == null || getOnDeviceFoundListener() == null) {
            Log.i(TAG, "onByteReceive PublishInfo is null return");
            return SUCCESS_CODE;
        }
        // payload format: "COAP:<ip>,<port>" or "CLOSE:<ip>,<port>"
        String receivedInfo = new String(data, Charset.defaultCharset());
        if (receivedInfo.startsWith(COAP_PREFIX)) {
            int commaIndex = receivedInfo.indexOf(",");
            if (commaIndex < COAP_PREFIX.length()) {
                Log.e(TAG, "onByteReceive: received the invalid info with the ip address and port");
                return SUCCESS_CODE;
            }
            String remoteIp = receivedInfo.substring(COAP_PREFIX.length(), commaIndex);
            String strPort = receivedInfo.substring(commaIndex + 1);
            int port = parsePort(strPort);
            if (port == -1) {
                Log.e(TAG, "onByteReceive: received the invalid info with the ip address and port");
                return SUCCESS_CODE;
            }
            PublishInfo publishInfo;
            String nodeExtInfo = sNodeExtInfoMap.getOrDefault(deviceId, EMPTY_STRING);
            if (!TextUtils.isEmpty(nodeExtInfo)) {
                Log.i(TAG, "onByteReceive report PublishInfo");
                publishInfo =
                        new PublishInfo(remoteIp, port, nodeExtInfo, deviceId, NODE_INFO_CONTAINED);
            } else {
                publishInfo = new PublishInfo(remoteIp, port);
            }
            publishInfo.setType(1);
            getOnDeviceFoundListener().onDeviceFound(publishInfo);
            // After reporting, asks the sender to close its side by sending a "CLOSE:" payload.
            sendMessage(DEVICE_COLSE_CONNECTION, deviceId);
        } else if (receivedInfo.startsWith(CLOSE_CONNECTION_PREFIX)) {
            // The peer already has our address, so the channel is dropped on the handler thread.
            sendMessage(DEVICE_COLSE_CONNECTION_CHANNEL, deviceId);
        } else {
            Log.e(TAG, "onByteReceive: received the invalid info with the ip address and port");
        }
        return SUCCESS_CODE;
    }

    private JSONObject parse(String json) {
        JSONObject jo = null;
        try {
            jo = new JSONObject(json);
        } catch (JSONException e) {
            Log.e(TAG, "parsing json occurs JSONException: " + e);
        }
        return jo;
    }

    /**
     * Only broadcasts from holders of REINIT_PERMISSION reach mReceiver; this runs on every
     * enable.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(HW_SYSTEM_SERVER_START);
        mContext.registerReceiver(mReceiver, intentFilter, REINIT_PERMISSION, null);
    }

    private String securityPrintIp(String ip) {
        if (TextUtils.isEmpty(ip) || (ip.length() >= MAX_IP_LENGTH)) {
            return EMPTY_STRING;
        }
        String firstPart = ip.substring(0, (ip.length() - 2));
        return new StringBuilder(firstPart).append("**").toString();
    }

    /**
     * Posting under mCoaphandlerLock keeps freeHandler from clearing the handler mid-post. When
     * the thread is gone, the message is logged and dropped, and callers are not told.
     */
    private void sendMessage(int type, Object obj) {
        Message msg;
        synchronized (mCoaphandlerLock) {
            if (!this.isAlive()) {
                Log.e(TAG, "sendMessage fail");
                return;
            }
            msg = Message.obtain();
            msg.what = type;
            msg.obj = obj;
            this.mCoapHandler.sendMessage(msg);
        }

    }

    private void sendMessageDelayed(int type, long delay) {
        Message msg;
        synchronized (mCoaphandlerLock) {
            if (!this.isAlive()) {
                Log.e(TAG, "sendMessageDelayed fail");
                return;
            }
            msg = Message.obtain();
            msg.what = type;
            this.mCoapHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Reports the peer lost with OFFLINE_CODE; peers whose service data has no node info are
     * ignored.
     */
    private void setDeviceOffline(DeviceDesc deviceDesc) {
        Log.i(TAG, "setDeviceOffline");
        String remoteIp = getRemoteIp(deviceDesc);
        String strPort = getServiceDataInfo(deviceDesc, "port");
        int port = parsePort(strPort);
        String nodeExtInfo = getNodeExtInfo(deviceDesc);
        if (TextUtils.isEmpty(nodeExtInfo)) {
            Log.e(TAG, "setDeviceOffline fail, node info not contained");
            return;
        }
        PublishInfo publishInfo = new PublishInfo(remoteIp, port, nodeExtInfo, deviceDesc.getDeviceId(),
                NODE_INFO_CONTAINED);
        publishInfo.setType(1);
        OnDeviceFoundListener listener = getOnDeviceFoundListener();
        if (listener != null) {
            listener.onDeviceLost(publishInfo, OFFLINE_CODE);
            Log.i(TAG, "setDeviceOffline success");
        }
    }

    private void unregisterReceiver() {
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Runs inside the onehopDeviceIdSet lock held by onDeviceFound. Only the first addition after
     * a clear posts CLEAR_DEVICE_ID_SET, so at most one clear is pending: additions at 0 ms and
     * 500 ms share the clear at 3000 ms.
     */
    private void updateDeviceIdSet(String deviceIdOrNodeInfo) {
        onehopDeviceIdSet.add(deviceIdOrNodeInfo);
        if (mNeedtoClear) {
            mNeedtoClear = false;
            sendMessageDelayed(CLEAR_DEVICE_ID_SET, AUTO_CLEAR_DEVICE_ID_SET_DELAY);
            Log.i(TAG, "send msg delay 3s to auto clear onehopDeviceIdSet");
        }
    }

    /**
     * Updates the account hash for a new user id; 0 empties it, which makes compareAccountHash
     * reject every peer. Discovery is restarted only while the switch is on, so broadcasts carry
     * the new hash.
     */
    public void accountBroadcast(long userId) {
        Log.i(TAG, "accountBroadcast, update account info, userId");
        this.mLocalUserId = userId;
        if (this.mLocalUserId == DEFAULT_USER_ID) {
            this.mLocalAccountHash = EMPTY_STRING;
        } else {
            this.mLocalAccountHash = convertUserIdtoHashVal(this.mLocalUserId);
        }
        if (!this.mSuperTerminalSwitchState) {
            Log.e(TAG, "SuperTerminalSwitch not open");
            return;
        }
        if (handleHwconnectionCmd(HwConnectionCmd.START_DISCOVERY) != SUCCESS_CODE) {
            Log.e(TAG, "accountBroadcast, update account info fail!");
        }
    }

    /**
     * Clears the de-duplication set in both directions. Enabling registers the receiver, restarts
     * the handler thread and queues the ConnService check, calling onEnable as soon as the check
     * is queued; publishing and discovery follow later on the handler thread. Disabling
     * unpublishes, and if that fails it returns before stopping discovery or freeing the handler.
     */
    @Override
    public void deviceMonitorEnable(DeviceMonitorListener listener, boolean enable) {
        Log.i(TAG, "deviceMonitorEnable invoked");
        synchronized (onehopDeviceIdSet) {
            onehopDeviceIdSet.clear();
            mNeedtoClear = true;
        }
        if (enable) {
            registerReceiver();
            initHandler();
            Log.i(TAG, "DeviceMonitorEnable true");
            sCheckConnServiceTimes = 0;
            int ret = handleHwconnectionCmd(HwConnectionCmd.CHECK_CONNSERVICE_AND_INIT);
            if (ret != SUCCESS_CODE) {
                Log.e(TAG, "Enable device monitor failed");
                listener.onEnableFailed(this, ret);
                return;
            }
            listener.onEnable(this);
        } else {
            unregisterReceiver();
            Log.i(TAG, "DeviceMonitorEnable false");
            // stops any pending connection service retries
            sCheckConnServiceTimes = Integer.MAX_VALUE;
            int ret = handleHwconnectionCmd(HwConnectionCmd.UNPUBLISH_SERVICE);
            if (ret != SUCCESS_CODE) {
                Log.e(TAG, "Unable device monitor failed");
                listener.onDisableFailed(this, ret);
                return;
            }
            listener.onDisable(this);
            if (handleHwconnectionCmd(HwConnectionCmd.STOP_DISCOVERY) != SUCCESS_CODE) {
                Log.e(TAG, "startDiscovery failed while disconnected");
            }
            freeHandler();
            Timer timer = mTimer;
            mTimer = null;
            // The Timer is cancelled first so no task also fires from its thread;
            // ConcurrentHashMap lets each task remove its own entry while values() is being
            // iterated.
            if (timer != null) {
                timer.cancel();
                // no wake up response can come any more: each pending request reports its failure now
                mTimerTaskMap.values().forEach(TimerTask::run);
            }
        }
    }

    @Override
    public void setRequestFlag(boolean flag) {
        super.setRequestFlag(flag);
    }

    public void setSuperTerminalSwitchState(boolean state) {
        Log.i(TAG, "set coapmonitor super terminal switch state to : " + state);
        this.mSuperTerminalSwitchState = state;
    }

    /**
     * Prefers the user id from mNodeInfo when one is set, and returns without calling the listener
     * when that id is 0 or the switch is off. A failure is reported both to the listener and as a
     * broadcast-failed event.
     */
    @Override
    public void startDiscovery(StartDiscoveryListener listener) {
        Log.i(TAG, "startDiscovery invoked");
        if (this.mNodeInfo != null) {
            this.mLocalUserId = this.mNodeInfo.getUserId();
        }
        if (this.mLocalUserId == DEFAULT_USER_ID || !this.mSuperTerminalSwitchState) {
            Log.e(TAG, "startDiscovery error, honor account not logged in or super terminal switch is off!");
            return;
        }
        this.mLocalAccountHash = convertUserIdtoHashVal(this.mLocalUserId);
        int ret = handleHwconnectionCmd(HwConnectionCmd.START_DISCOVERY);
        if (ret != SUCCESS_CODE) {
            Log.e(TAG, "startDiscovery failed");
            if (listener != null) {
                listener.onStartDiscoveryFailed(this, ret);
            }
            if (mReportConstructErrorType != null) {
                mReportConstructErrorType.reportCoapDiscoveryFailed(ReportEvent.
                        CoapDiscoveryFailedErrorCode.COAP_SEND_BROADCAST_FAILED.getErrorCode());
            }
        } else if (listener != null) {
            listener.onStartDiscovery(this);
        }
    }

    /**
     * Stores the node info for later options and unicasts, then runs the plain discovery.
     */
    public void startDiscovery(StartDiscoveryListener listener, NodeInfo nodeInfo) {
        Log.i(TAG, "startDiscovery nodeInfo invoked");
        if (nodeInfo == null) {
            Log.e(TAG, "node info is null");
            return;
        }
        this.mNodeInfo = nodeInfo;
        startDiscovery(listener);
    }

    /**
     * Works like startDiscovery, but the count and interval go into static fields read by
     * createDiscoverySTOption, so they also apply to ST options built by any other instance.
     */
    public void startDiscoveryST(StartDiscoveryListener listener, NodeInfo nodeInfo, int discoverCount,
                                  int timeInterval) {
        Log.i(TAG, "startDiscoveryST nodeInfo invoked");
        if (nodeInfo == null) {
            Log.e(TAG, "node info is null");
            return;
        }
        this.mNodeInfo = nodeInfo;
        this.mLocalUserId = nodeInfo.getUserId();
        if ((this.mLocalUserId == DEFAULT_USER_ID) || !this.mSuperTerminalSwitchState) {
            Log.e(TAG, "startDiscoveryST error, honor account not logged in or super terminal switch is off!");
            return;
        }

        CoapMonitor.sDiscoverCount = discoverCount;
        CoapMonitor.sTimeInterval = timeInterval;
        this.mLocalAccountHash = convertUserIdtoHashVal(this.mLocalUserId);
        int ret = handleHwconnectionCmd(HwConnectionCmd.START_DISCOVERY_ST);
        if (ret != SUCCESS_CODE) {
            Log.e(TAG, "startDiscoveryST failed");
            if (listener != null) {
                listener.onStartDiscoveryFailed(this, ret);
            }
            if (mReportConstructErrorType != null) {
                mReportConstructErrorType.reportCoapDiscoveryFailed(ReportEvent.
                        CoapDiscoveryFailedErrorCode.COAP_SEND_BROADCAST_FAILED.getErrorCode());
            }
            return;
        }
        if (listener != null) {
            listener.onStartDiscovery(this);
        }
    }

    /**
     * Sends one super broadcast carrying superBroadcastDataJson. The data stays in
     * sSuperBroadcastData until resetServiceData clears it, and the listener is not called on any
     * path.
     */
    public void startDiscovery(StartDiscoveryListener listener, NodeInfo nodeInfo, String superBroadcastDataJson) {
        Log.i(TAG, "startDiscovery superBroadcastData invoked");
        if (nodeInfo == null) {
            Log.e(TAG, "startDiscovery superBroadcastData error, nodeInfo is invalid");
            return;
        }
        this.mNodeInfo = nodeInfo;
        this.mLocalUserId = nodeInfo.getUserId();
        if ((this.mLocalUserId != DEFAULT_USER_ID) && this.mSuperTerminalSwitchState) {
            this.mLocalAccountHash = convertUserIdtoHashVal(this.mLocalUserId);
            sSuperBroadcastData = superBroadcastDataJson;
            if (handleHwconnectionCmd(HwConnectionCmd.SEND_SUPER_BROADCAST) != SUCCESS_CODE) {
                Log.e(TAG, "startDiscovery superBroadcastData fail!");
            }
            return;
        }
        Log.e(TAG, "send superBroadcastData error, "
                + "honor account not logged in or super terminal switch is off!");
    }

    /**
     * Only logs; deviceMonitorEnable(false) is what stops discovery.
     */
    @Override
    public void stopDiscovery(StopDiscoveryListener listener) {
        Log.i(TAG, "stopDiscovery invoked");
    }

    /**
     * Drops the super broadcast data and re-publishes the service.
     */
    public void resetServiceData() {
        sSuperBroadcastData = null;
        handleHwconnectionCmd(HwConnectionCmd.PUBULISH_SERVICE);
    }

    public void sendOfflineBroadcast() {
        Log.i(TAG, "send offlineBroadcast");
        if (handleHwconnectionCmd(HwConnectionCmd.SEND_OFFLINE_BROADCAST) != SUCCESS_CODE) {
            Log.e(TAG, "send offlineBroadcast fail!");
        }
    }

    /**
     * Asks the peer at ip to reply with coapType "3"; the IP must be non-empty and shorter than 16
     * characters. The publish at the end runs whatever the unicast result.
     */
    public void sendUnicastCon(String ip, NodeInfo nodeInfo) {
        Log.i(TAG, "sendUnicastCon invoked");
        if (TextUtils.isEmpty(ip) || (ip.length() >= MAX_IP_LENGTH)) {
            Log.e(TAG, "sendUnicastCon error, ip is invalid");
            return;
        }
        if (nodeInfo == null) {
            Log.e(TAG, "sendUnicastCon error, nodeInfo is invalid");
            return;
        }
        this.mLocalUserId = nodeInfo.getUserId();
        if ((this.mLocalUserId == DEFAULT_USER_ID) || !this.mSuperTerminalSwitchState) {
            Log.e(TAG, "sendUnicastCon error, honor account not logged in or super terminal switch is off!");
            return;
        }
        this.mLocalAccountHash = convertUserIdtoHashVal(this.mLocalUserId);
        synchronized (CoapMonitor.class) {
            sDstIp = ip;
            this.mNodeInfo = nodeInfo;
            Log.i(TAG, "sendUnicastCon, ip is : " + securityPrintIp(sDstIp));
            if (handleHwconnectionCmd(HwConnectionCmd.SEND_UNICAST_CON) != SUCCESS_CODE) {
                Log.e(TAG, "sendUnicastCon fail!");
                if (this.mReportConstructErrorType != null) {
                    this.mReportConstructErrorType.reportCoapDiscoveryFailed(ReportEvent.
                            CoapDiscoveryFailedErrorCode.COAP_SEND_UNICAST_FAILED.getErrorCode());
                }
            }
        }
        handleHwconnectionCmd(HwConnectionCmd.PUBULISH_SERVICE);
    }

    /**
     * Sends a wake-up unicast and reports through resCallback: failure at once if the send fails,
     * success when any discovery event arrives from the same IP, or failure from the timer task
     * after 2000 ms. Invalid input or a closed switch returns without calling the callback.
     */
    public void sendUnicastConRes(String pkgName, int requestId, WakeUpResultCallback resCallback, String ip,
                                   NodeInfo nodeInfo) {
        Log.i(TAG, "sendUnicastConRes invoked, pkgName: " + pkgName + " ip: " + securityPrintIp(ip));
        if (TextUtils.isEmpty(ip) || (ip.length() >= MAX_IP_LENGTH)) {
            Log.e(TAG, "sendUnicastConRes error, ip is invalid");
            return;
        }
        if (nodeInfo == null) {
            Log.e(TAG, "sendUnicastConRes error, nodeInfo is invalid");
            return;
        }
        this.mLocalUserId = nodeInfo.getUserId();
        if ((this.mLocalUserId == DEFAULT_USER_ID) || !this.mSuperTerminalSwitchState) {
            Log.e(TAG, "sendUnicastConRes error, honor account not logged in or super terminal switch is off!");
            return;
        }
        this.mLocalAccountHash = convertUserIdtoHashVal(this.mLocalUserId);
        synchronized (CoapMonitor.class) {
            sDstIp = ip;
            this.mNodeInfo = nodeInfo;
            if (handleHwconnectionCmd(HwConnectionCmd.SEND_UNICAST_WAKE_UP) != SUCCESS_CODE) {
                Log.e(TAG, "sendUnicastConRes fail!");
                resCallback.onWifiWakeUpFailed(pkgName, requestId, ip);
                return;
            }
        }
        handleHwconnectionCmd(HwConnectionCmd.PUBULISH_SERVICE);
        // handleUnicastWakeUp splits this key on ";" to recover pkgName and requestId, so the
        // package name must not contain ";".
        String mapKey = pkgName + ";" + String.valueOf(requestId) + ";" + ip;
        if (!mUnicastKeyMap.containsKey(ip)) {
            Queue<String> keyqueue = new ConcurrentLinkedQueue<String>();
            mUnicastKeyMap.put(ip, keyqueue);
        }
        mUnicastKeyMap.get(ip).offer(mapKey);
        mUnicastCallbackMap.put(mapKey, resCallback);
        final String wakeUpKey = mapKey;
        // reports failure if no wake up response arrives in time
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Whichever of this task and handleUnicastWakeUp removes the callback first
                // reports the outcome; the task then clears its own map entries.
                if (mUnicastCallbackMap.remove(wakeUpKey) != null) {
                    resCallback.onWifiWakeUpFailed(pkgName, requestId, ip);
                }
                mTimerTaskMap.remove(wakeUpKey);
                if (mUnicastKeyMap.get(ip) != null) {
                    mUnicastKeyMap.get(ip).remove(wakeUpKey);
                }
            }
        };
        mTimerTaskMap.put(mapKey, timerTask);
        // A new Timer is made on first use, and again after disable has set the field to null.
        if (mTimer == null) {
            mTimer = new Timer("CoapMonitor");
        }
        mTimer.schedule(timerTask, 2000);
    }

    /**
     * Plain unicast to ip with coapType "0", used directly and as the reply to a reply-wanted
     * unicast; it applies the same checks as sendUnicastCon.
     */
    public void sendUnicastNon(String ip, NodeInfo nodeInfo) {
        Log.i(TAG, "sendUnicastNon invoked");
        if (TextUtils.isEmpty(ip) || (ip.length() >= MAX_IP_LENGTH)) {
            Log.e(TAG, "sendUnicastNonerror, ip is invalid");
            return;
        }
        if (nodeInfo == null) {
            Log.e(TAG, "sendUnicastNon error, nodeInfo is invalid");
            return;
        }
        this.mLocalUserId = nodeInfo.getUserId();
        if ((this.mLocalUserId == DEFAULT_USER_ID) || !this.mSuperTerminalSwitchState) {
            Log.e(TAG, "sendUnicastNon error, honor account not logged in or super terminal switch is off!");
            return;
        }
        this.mLocalAccountHash = convertUserIdtoHashVal(this.mLocalUserId);
        synchronized (CoapMonitor.class) {
            sDstIp = ip;
            this.mNodeInfo = nodeInfo;
            Log.i(TAG, "sendUnicastNon, ip is : " + securityPrintIp(sDstIp));
            if (handleHwconnectionCmd(HwConnectionCmd.SEND_UNICAST_NON) != SUCCESS_CODE) {
                Log.e(TAG, "sendUnicastNon fail!");
                if (this.mReportConstructErrorType != null) {
                    this.mReportConstructErrorType.reportCoapDiscoveryFailed(ReportEvent.
                            CoapDiscoveryFailedErrorCode.COAP_SEND_UNICAST_FAILED.getErrorCode());
                }
            }
        }
        handleHwconnectionCmd(HwConnectionCmd.PUBULISH_SERVICE);
    }

    public void setNodeInfo(NodeInfo nodeInfo) {
        Log.i(TAG, "set node info");
        this.mNodeInfo = nodeInfo;
    }

    private int handleHwconnectionCmd(HwConnectionCmd coapCmd, String udid) {
        return handleHwconnectionCmd(coapCmd, udid, new byte[0]);
    }

    private byte[] makeSendDataPara(String strPrefix) {
        StringBuilder sb = TextBuilders.newBuilder(strPrefix);
        sb.append(getPublishInfo().getIp()).append(",");
        sb.append(getPublishInfo().getPort());
        return sb.toString().getBytes(Charset.defaultCharset());
    }

    /**
     * Single gateway to HwConnection. The result is -1 when the handle or module name is unset or
     * the connect option cannot be built; otherwise it is the platform call's return value. The
     * two handler-only commands return SUCCESS_CODE as soon as their message is requested, even if
     * it is then dropped.
     */
    private int handleHwconnectionCmd(HwConnectionCmd coapCmd, String udid, byte[] dataByte) {
        int result = -1;
        if (mPkgModuleName == null || sHwConnection == null) {
            Log.e(TAG, "handleHwconnectionCmd: hwconnection not init, cmd=" + coapCmd);
            return result;
        }
        // udid is empty for commands that target no device, so only device commands log an id.
        if (!TextUtils.isEmpty(udid)) {
            Log.i(TAG, "handleHwconnectionCmd: " + coapCmd + ", deviceId=" + idToLog(udid));
        }
        switch (coapCmd) {
            case START_DISCOVERY_DELAY:
                Log.i(TAG, "delay 1s for hicom receive wifi connected first");
                // DISCOVERY_DELAY is a message code; the handler starts discovery after
                // AUTO_DISCOVERY_DELAY ms.
                sendMessageDelayed(DISCOVERY_DELAY, AUTO_DISCOVERY_DELAY);
                result = SUCCESS_CODE;
                break;
            case START_DISCOVERY:
                DiscoveryOption discoveryOption = createDiscoveryOption();
                DiscoveryCallback discoveryCallback = createDiscoveryCallback();
                result = sHwConnection.startDiscovery(mPkgModuleName, discoveryOption, discoveryCallback);
                break;
            case STOP_DISCOVERY:
                result = sHwConnection.stopDiscovery(mPkgModuleName, 1);
                break;
            case CHECK_CONNSERVICE_AND_INIT:
                Log.i(TAG, "publishService after check ConnService started");
                sendMessage(CHECK_CONNSERVICE, null);
                result = SUCCESS_CODE;
                break;
            case PUBULISH_SERVICE:
                PublishOption publishOption = createPublishOption();
                ConnectionCallback connCallback = createConnectionCallback();
                result = sHwConnection.publishService(mPkgModuleName, publishOption, connCallback);
                break;
            case UNPUBLISH_SERVICE:
                result = sHwConnection.unPublishService(mPkgModuleName, 1);
                break;
            case CONNECT_DEVICE:
                ConnectOption connOption = createConnectOption().orElse(null);
                if (connOption == null) {
                    Log.e(TAG, "handleHwconnectionCmd: create connect option fail");
                    break;
                }
                ConnectionCallback connectCallback = createConnectionCallback();
                result = sHwConnection.connectDevice(mPkgModuleName, udid, mPkgModuleName, connOption, connectCallback);
                break;
            case ACCEPT_CONNECT:
                DataCallback dataCallback = createDataCallback();
                result = sHwConnection.acceptConnect(mPkgModuleName, udid,
                        mPkgModuleName, dataCallback);
                break;
            case DISCONNECT_DEVICE:
                result = sHwConnection.disconnectDevice(mPkgModuleName, udid, mPkgModuleName);
                break;
            case SEND_BYTE:
                Log.i(TAG, "handleHwconnectionCmd: send dataLen=" + dataByte.length);
                String coapExtInfo = createNonEncryptExtInfo().orElse(null);
                if (coapExtInfo == null) {
                    Log.e(TAG, "handleHwconnectionCmd: create non enctry extinfo failed");
                }
                result = sHwConnection.sendByte(mPkgModuleName, udid, mPkgModuleName, dataByte, dataByte.length,
                        coapExtInfo);
                break;
            case SEND_SUPER_BROADCAST:
                DiscoveryOption superOption = createSuperBroadcastOption();
                DiscoveryCallback superCallback = createDiscoveryCallback();
                result = sHwConnection.startDiscovery(mPkgModuleName, superOption, superCallback);
                break;
            case SEND_UNICAST_CON:
                DiscoveryOption unicastOption = createUnicastOption(UNICAST);
                DiscoveryCallback unicastCallback = createDiscoveryCallback();
                result = sHwConnection.startDiscovery(mPkgModuleName, unicastOption, unicastCallback);
                break;
            case SEND_UNICAST_NON:
                DiscoveryOption unicastNonOption = createUnicastOption(DEFAULT);
                DiscoveryCallback unicastNonCallback = createDiscoveryCallback();
                result = sHwConnection.startDiscovery(mPkgModuleName, unicastNonOption, unicastNonCallback);
                break;
            case SEND_UNICAST_WAKE_UP:
                DiscoveryOption wakeUpOption = createUnicastOption(WAKE_UP_UNICAST);
                DiscoveryCallback wakeUpCallback = createDiscoveryCallback();
                result = sHwConnection.startDiscovery(mPkgModuleName, wakeUpOption, wakeUpCallback);
                break;
            case START_DISCOVERY_ST:
                DiscoveryOption discoveryStOption = createDiscoverySTOption();
                DiscoveryCallback discoveryStCallback = createDiscoveryCallback();
                result = sHwConnection.startDiscovery(mPkgModuleName, discoveryStOption, discoveryStCallback);
                break;
            case SEND_OFFLINE_BROADCAST:
                DiscoveryOption offlineOption = createOfflineOption();
                DiscoveryCallback offlineCallback = createDiscoveryCallback();
                result = sHwConnection.startDiscovery(mPkgModuleName, offlineOption, offlineCallback);
                break;
            default:
                Log.e(TAG, "invalid hwconnection cmd=" + coapCmd);
                break;
        }
        return result;
    }

    /**
     * Runs on mCoapThread; connection steps and delayed jobs all pass through here, so they run
     * one at a time in posting order.
     */
    private class CoapHandler extends Handler {
        CoapHandler(Looper looper) {
            super(looper);
        }

        /**
         * Retries every second while the CommunicationManager service is missing, up to 30 tries.
         * Once it is found, the counter is reset, the service is published and, if that succeeds,
         * discovery is scheduled a second later. The sendMessageDelayed here is Handler's own and
         * posts to this same looper.
         */
        private void checkConnServiceAndPublish() {
            boolean isNeedRetry = false;
            // Also ends retries after disable, which sets the counter to Integer.MAX_VALUE.
            if (sCheckConnServiceTimes >= CHECK_CONN_SERVICE_MAX_RETRY_TIMES) {
                Log.e(TAG, "checkConnServiceAndPublish, sCheckConnServiceTimes exceeds the maximum times.");
                return;
            }
            isNeedRetry = !isConnServiceReady();
            if (isNeedRetry) {
                Log.e(TAG, "checkConnServiceAndPublish, retry " + sCheckConnServiceTimes + " times");
                Message msg = Message.obtain();
                msg.what = CHECK_CONNSERVICE;
                sendMessageDelayed(msg, CHECK_CONNSERVICE_DELAY_TIME_MS);
                sCheckConnServiceTimes++;
                return;
            }
            sCheckConnServiceTimes = 0;
            int ret = handleHwconnectionCmd(HwConnectionCmd.PUBULISH_SERVICE);
            if (ret != SUCCESS_CODE) {
                TextBuilders.logInt("checkConnServiceAndPublish, PUBULISH_SERVICE result=", ret, TAG);
                return;
            } else {
                handleHwconnectionCmd(HwConnectionCmd.START_DISCOVERY_DELAY);
            }
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case DEVICE_CONNECTED:
                    Log.i(TAG, "DEVICE_CONNECT.");
                    Object connObject = msg.obj;
                    if (!(connObject instanceof DeviceDesc)) {
                        Log.e(TAG, "invalid msg.obj");
                        return;
                    }
                    DeviceDesc deviceDesc = (DeviceDesc) connObject;
                    JSONObject jsonData = null;

                    try {
                        jsonData = new JSONObject();
                        jsonData.put("encrypt", CONNECT_OPTION_DEFAULT_ENCRYPT);
                    } catch (JSONException e) {
                        Log.e(TAG, "convertJsonObject, construct jsonData failed");
                        return;
                    }
                    // Recording the id before dialling lets DEVICE_SENDDATA tell a connection
                    // opened here from one opened by the peer.
                    String deviceId = deviceDesc.getDeviceId();
                    synchronized (deviceList) {
                        if (!deviceList.contains(deviceId)) {
                            deviceList.add(deviceId);
                        }
                    }
                    int ret = handleHwconnectionCmd(HwConnectionCmd.CONNECT_DEVICE, deviceId);
                    TextBuilders.logInt("connect device result=", ret, TAG);
                    break;
                case DEVICE_SENDDATA:
                    Log.i(TAG, "DEVICE_SENDDATA_IP_AND_PORT.");
                    Object deviceObject = msg.obj;
                    if (!(deviceObject instanceof String)) {
                        Log.e(TAG, "invalid msg.obj");
                        return;
                    }
                    String jsonDesc = (String) deviceObject;
                    JSONObject json = null;
                    int result = -1;

                    try {
                        json = new JSONObject(jsonDesc);
                        // Removing the id means only one address is sent per dial, even if
                        // onConnectionInit fires again.
                        deviceId = json.getString("deviceId");
                        synchronized (deviceList) {
                            if (deviceList.contains(deviceId)) {
                                deviceList.remove(deviceId);
                            } else {
                                Log.i(TAG, "no need to send data in server");
                                return;
                            }
                        }
                        result = handleHwconnectionCmd(HwConnectionCmd.SEND_BYTE, deviceId, makeSendDataPara(COAP_PREFIX));
                        Log.i(TAG, "send byte coap ip port to remote result=" + result);
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException");
                    }
                    break;
                case DEVICE_COLSE_CONNECTION:
                    Log.i(TAG, "DEVICE_SENDDATA_COLSE_CONNECTION.");
                    Object obj = msg.obj;
                    if (!(obj instanceof String)) {
                        Log.e(TAG, "invalid msg.obj");
                        return;
                    }
                    deviceId = (String) obj;
                    // Answers a received address with "CLOSE:" plus our own address;
                    // onDataReceived checks only the prefix of such a payload.
                    int res = handleHwconnectionCmd(HwConnectionCmd.SEND_BYTE, deviceId, makeSendDataPara(CLOSE_CONNECTION_PREFIX));
                    TextBuilders.logInt("send byte coap close connection to remote result=", res, TAG);
                    break;
                case DEVICE_COLSE_CONNECTION_CHANNEL:
                    Log.i(TAG, "DEVICE_DISCONNECT");
                    Object msgObj = msg.obj;
                    if (!(msgObj instanceof String)) {
                        Log.e(TAG, "invalid msg.obj");
                        return;
                    }
                    String remoteDeviceId = (String) msgObj;

                    try {
                        JSONObject jsonconnect = new JSONObject();
                        jsonconnect.put("encrypt", CONNECT_OPTION_DEFAULT_ENCRYPT);
                    } catch (JSONException e) {
                        Log.e(TAG, "convertJsonObject, construct jsonData failed");
                        return;
                    }
                    // Tears down the channel to the device whose "CLOSE:" payload arrived.
                    int disconnectResult = handleHwconnectionCmd(HwConnectionCmd.DISCONNECT_DEVICE, remoteDeviceId);
                    TextBuilders.logInt("disconnect device result=", disconnectResult, TAG);
                    break;

                case DISCOVERY_DELAY:
                    int discoveryResult = handleHwconnectionCmd(HwConnectionCmd.START_DISCOVERY);
                    TextBuilders.logInt("startDiscovery result=", discoveryResult, TAG);
                    break;

                case SYSTEM_SERVER_STARTED:
                    // Re-publishes after a system-server restart; discovery is not restarted here.
                    if (handleHwconnectionCmd(HwConnectionCmd.PUBULISH_SERVICE) != SUCCESS_CODE) {
                        Log.e(TAG, "register module failed");
                    }
                    break;

                case CLEAR_DEVICE_ID_SET:
                    // Uses the same lock as onDeviceFound, and resetting mNeedtoClear lets the
                    // next addition schedule a new clear.
                    synchronized (onehopDeviceIdSet) {
                        onehopDeviceIdSet.clear();
                        mNeedtoClear = true;
                        Log.i(TAG, "clear onehopDeviceIdSet");
                    }
                    break;

                case CHECK_CONNSERVICE:
                    checkConnServiceAndPublish();
                    break;
                default:
                    break;
            }
        }

        /**
         * Ready means AndroidUtils returns a non-null object for "CommunicationManager".
         */
        private boolean isConnServiceReady() {
            Object connServiceObj = null;
            boolean isConnServiceReady = false;
            connServiceObj = AndroidUtils.getServiceFromManager("CommunicationManager");
            if (connServiceObj == null) {
                Log.e(TAG, "isConnServiceReady, not bind to ConnService");
                isConnServiceReady = false;
            } else {
                Log.i(TAG, "isConnServiceReady, Bind ConnService Success");
                isConnServiceReady = true;
            }

            return isConnServiceReady;
        }
    }
}
