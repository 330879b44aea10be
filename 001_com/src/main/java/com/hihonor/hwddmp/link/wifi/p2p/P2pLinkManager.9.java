package com.hihonor.hwddmp.link.wifi.p2p;

import static com.hihonor.hwddmp.connection.util.Utils.loge;
import static com.hihonor.hwddmp.connection.util.Utils.logi;
import static com.hihonor.hwddmp.utils.CommonUtils.bytesToHexString;
import static com.hihonor.hwddmp.utils.CommonUtils.toSecureStringMAC;
import static com.hihonor.hwddmp.utils.SystemUtils.isOwnSystem;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.HandlerThread;
import android.text.TextUtils;
import com.hihonor.android.net.wifi.p2p.WifiP2pManagerCommonEx;
import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.util.StateMachine;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A manager for Wi-Fi p2p connections. Commands are queued and handled by a state machine,
 * which dispatches events and switches states.
 */
public class P2pLinkManager {
    private static int myPort;

    private int stationFrequency;

    private ReportConstructErrorType mReportConstructErrorType = null;

    private Context context;

    private WifiManager wifiManager;

    private WifiManager.WifiLock wifiLockHighPerf;

    private WifiManager.WifiLock wifiLockLowLatency;

    private WifiP2pManager p2pManager;

    private WifiP2pManager.Channel channel;

    private int myP2pRef;

    private boolean isWaitingConnection;

    private Command currentCommand;

    private ConcurrentLinkedQueue<Command> unhandledCommands = new ConcurrentLinkedQueue<>();

    private String myMac;

    private String myIp = "";

    private int myRole;

    private boolean isFastCreatedGroup;

    private String currentPeerMac;

    private int p2pFrequency;

    private StateMachine stateMachine;

    private UnavailableState unavailableState = new UnavailableState();

    private AvailableState availableState = new AvailableState();

    private DisConnectingState disConnectingState = new DisConnectingState();

    private ConcurrentHashMap<String, String> connectedDevices = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, String> connectingDevices = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, IAuthConnection> connectionRepository = new ConcurrentHashMap<>();

    private AtomicBoolean isInitialized = new AtomicBoolean(false);

    private IP2pLinkBroadcastListener mBroadcastListener = null;
    /**
     * Initializes the wifi locks, the p2p channel and the state machine.
     * @param context the context of element.
     */

    public void init(Context context) {
        // The flag is set only after every step below succeeds. An early return for a null service
        // or a SecurityException leaves it false, so a later init call runs the whole sequence
        // again, and both disconnectDevice overloads refuse commands until then.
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
        // The locks are reference counted, so every acquire needs its own release before Wi-Fi
        // leaves the high-performance mode.
        wifiLockHighPerf.setReferenceCounted(true);
        wifiLockLowLatency = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY,
                "P2pLinkManager");
        // Reference counted like the high-performance lock, with each acquire balanced by one
        // release.
        wifiLockLowLatency.setReferenceCounted(true);

        p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (p2pManager == null) {
            loge("P2pLinkManager", "init: p2pManager = null!");
            return;
        }

        HandlerThread thread = new HandlerThread("P2pLinkManager");
        thread.start();
        try {
            // Channel callbacks, including the group info callback in requestP2pGroupInfo, are
            // delivered on this dedicated thread's looper, not on the caller's thread.
            channel = p2pManager.initialize(context, thread.getLooper(), null);
        } catch (SecurityException e) {
            loge("P2pLinkManager", "initialize fail reason: SecurityException,"
                    + e.getLocalizedMessage());
            return;
        }

        initStateMachine();

        // Only WIFI_STATE_DISABLED selects the unavailable state. Enabling, disabling, enabled and
        // unknown states all start in the available state.
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            loge("P2pLinkManager", "init: wifi is disabled!");
            stateMachine.setInitState(unavailableState);
        } else {
            stateMachine.setInitState(availableState);
        }

        // -1 marks the station frequency as not yet known.
        stationFrequency = -1;

        initInformation();

        initReceiver();

        initWakeLock();

        // The flag is set only after the state machine has its initial state, because the
        // disconnectDevice overloads check it and then send messages straight to the state
        // machine.
        isInitialized.set(true);

        // The reference count starts at 0 on every successful init.
        myP2pRef = 0;

        ConnectionManager connManager = ConnectionManager.getInstance();
        // The connection listener is registered under channel id 15.
        connManager.setListener(15, p2pConnListener);

        mReportConstructErrorType = new ReportConstructErrorType();
        // Runs after the error reporter exists, since updating the device info may need it.
        updateDeviceP2pInfo(true);

        isFastCreatedGroup = false;
        logi("P2pLinkManager", "init: disableP2pRandomMac");
        // Runs last, when the channel is known to be initialized.
        WifiP2pManagerCommonEx.disableP2pRandomMac(channel);
    }

    /**
     * Judging whether the remote device is connected or not.
     * @param peerMac the MAC of the remote device.
     * @return false if not.
     */
    public boolean isConnected(String peerMac) {
        logi("P2pLinkManager", "isConnected: peerMac = " + toSecureStringMAC(peerMac));
        if (TextUtils.isEmpty(peerMac)) {
            return false;
        }
        // The lookup key is lower-cased with the default locale, so an entry is found only if it
        // was stored in lower case.
        return connectedDevices.containsKey(peerMac.toLowerCase(Locale.getDefault()));
    }

    /**
     * deal with received broadcast data.
     * @param deviceInfo deviceInfo object parsed from received broadcast data.
     * @param data received broadcast data (without dva header)
     */
    public void onBroadcastDataReceived(DeviceInfo deviceInfo, byte[] data) {
        logi("P2pLinkManager", "onBroadcastDataReceived:" + "data=" + bytesToHexString(data));
        BroadcastPacket packet = bytesToBroadcastPacket(data);
        // A packet that cannot be decoded is dropped without notifying the state machine.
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
        // A null connection or null data is dropped before any parsing.
        if (connection == null || data == null) {
            loge("P2pLinkManager", "onDataReceived: null parameter!");
            return;
        }
        JSONObject receiveJson;
        try {
            // Data that is not a valid JSON object is logged and dropped, with no state change.
            receiveJson = new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            loge("P2pLinkManager", "onDataReceived: Exception: " + e.getMessage());
            return;
        }
        // A missing command type becomes -1 and falls to the default branch. A missing version
        // counts as 1, so such peers never get a reuse response for command 12.
        int cmdType = receiveJson.optInt("KEY_COMMAND_TYPE", -1);
        String peerMac = receiveJson.optString("KEY_MAC", "");
        int version = receiveJson.optInt("KEY_VERSION", 1);
        // The local base MAC is re-read on every received message, not cached from init.
        myMac = P2pUtils.getBaseMacAddress();

        logi("P2pLinkManager", "onDataReceived: cmdType = " + cmdType + ", peerMac = "
                + toSecureStringMAC(peerMac) + ", version = " + version +
                ", myMac = " + toSecureStringMAC(myMac));
        logi("P2pLinkManager", "onDataReceived: connectionRepository.put: peerMac = " + toSecureStringMAC(peerMac)
                + ", connection = " + connection);
        // a handshake received while disconnecting does not replace the stored connection
        if (cmdType != 13
                || stateMachine.getCurrentState() != disConnectingState) {
            // A handshake (command 13) that arrives while the state machine is in the
            // disconnecting state leaves the stored connection alone. Every other message replaces
            // the stored connection for its peer MAC, so the repository always holds the latest
            // connection per peer.
            connectionRepository.put(peerMac, connection);
        }
        switch (cmdType) {
            case 5:
                // Command 5 is forwarded under message id 14, while commands 8, 9, 16, 18 and 19
                // keep their own id as the message id.
                stateMachine.sendMessage(14, receiveJson);
                break;
            case 6:
                String remoteGcIp = receiveJson.optString("KEY_GC_IP", "");
                postRemoteInfo(peerMac, remoteGcIp);
                break;
            case 7:
                int remoteRole = receiveJson.optInt("KEY_ROLE", 5);
                String goMac = receiveJson.optString("KEY_GO_MAC", "");
                String gcIp = receiveJson.optString("KEY_IP", "");
                String remoteGcMac = receiveJson.optString("KEY_GC_MAC", "");
                handleRemoteInfoResponse(peerMac, remoteRole, gcIp, goMac, remoteGcMac);
                break;
            case 8:
                stateMachine.sendMessage(8, receiveJson);
                break;
            case 9:
                stateMachine.sendMessage(9, receiveJson);
                break;
            case 12:
                // The reuse is applied before replying. Only peers that send version 2 or later
                // get a response: 1 when this device has no role (role 5), otherwise 0.
                sharelinkReuse();
                if (version >= 2) {
                    if (myRole == 5) {
                        postReuseResponse(peerMac, 1);
                    } else {
                        postReuseResponse(peerMac, 0);
                    }
                }
                break;
            case 13:
                loge("P2pLinkManager", "onDataReceived: CMD_CTRL_CHL_HANDSHAKE from : "
                        + toSecureStringMAC(peerMac));
                // The handshake passes only the peer MAC string to the state machine, not the JSON
                // object.
                stateMachine.sendMessage(cmdType, peerMac);
                break;
            case 16:
                stateMachine.sendMessage(16, receiveJson);
                break;
            case 18:
                stateMachine.sendMessage(cmdType, receiveJson);
                break;
            case 19:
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
        // Mode 2 is the high-performance lock and mode 3 the low-latency lock. Any other value
        // only logs.
        if (mode == 2) {
            // Releasing a reference-counted WifiLock that is not held throws a RuntimeException,
            // so the release runs only while the lock is held. Each call drops one reference: a
            // lock acquired twice needs two calls.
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
        // Group info is requested only on the device's own system. Other devices return without
        // touching p2pFrequency.
        if (!isOwnSystem()) {
            loge("P2pLinkManager", "out device need not requestP2pGroupInfo");
            return;
        }

        logi("P2pLinkManager", "requestP2pGroupInfo: myRole = " + myRole);
        try {
            // The method is looked up by reflection. If the lookup or the call fails, the failure
            // is only logged and p2pFrequency keeps its previous value.
            Method requestGroupInfoM = WifiP2pManager.class
                    .getMethod("requestGroupInfo", WifiP2pManager.Channel.class, WifiP2pManager.GroupInfoListener.class);
            requestGroupInfoM.invoke(p2pManager, channel, new WifiP2pManager.GroupInfoListener() {
                @Override
                public void onGroupInfoAvailable(WifiP2pGroup group) {
                    // role 5 means no role
                    if (group != null || myRole == 5) {
                        logi("P2pLinkManager", "onGroupInfoAvailable exist P2P group or myRole==ROLE_NONE");
                    } else {
                        logi("P2pLinkManager", "onGroupInfoAvailable group = null");
                        // The group is cleared only when no group exists and this device still
                        // holds a role other than 5.
                        updateP2pGroup(null);
                    }
                    if (group != null) {
                        // The frequency is updated only when a group exists, so a vanished group
                        // leaves the last value in place.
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
        if (TextUtils.isEmpty(mac)) {
            loge("P2pLinkManager", "setIpByMac: mac is empty!");
            return;
        }

        String tmp = connectingDevices.get(mac);
        logi("P2pLinkManager", "setIpByMac: mac = " + toSecureStringMAC(mac));

        // A device moves from connecting to connected only when the given IP equals the recorded
        // one, ignoring case. An unknown MAC, a different IP or a null IP leaves both maps
        // unchanged.
        if (!TextUtils.isEmpty(tmp) && tmp.equalsIgnoreCase(ip)) {
            logi("P2pLinkManager", "setIpByMac: works.");
            // The MAC is stored exactly as given, not lower-cased.
            connectedDevices.put(mac, ip);
            connectingDevices.remove(mac);
        }
    }

    /**
     * Set the listener for P2PLink.
     * @param listener listener for P2PLink.
     */
    public void setListener(IP2pLinkBroadcastListener listener) {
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
        if (!isInitialized.get()) {
            loge("P2pLinkManager", "disconnectDevice: isInitialized = false!");
            return;
        }

        if (TextUtils.isEmpty(mac)) {
            loge("P2pLinkManager", "disconnectDevice: mac = null!");
            return;
        }
        // Lower-cased so that the command's MAC matches the lower-cased keys used by isConnected.
        mac = mac.toLowerCase(Locale.getDefault());

        // The command must be queued before message 1 is sent, because message 1 only signals the
        // state machine, which then takes the command from the queue.
        if (unhandledCommands.offer(new Command(false, mac, 0, 0, pid, null, false))) {
            logi("P2pLinkManager", "disconnectDevice: queue offer success, pid = " + pid);
            stateMachine.sendMessage(1);
        } else {
            loge("P2pLinkManager", "disconnectDevice: queue offer failure!");
        }
    }

    /**
     * The peer MAC and waiting flag are reset before the checks below, so they are cleared even
     * when no command is pending.
     */
    private void handleConnected(String peerMac) {
        currentPeerMac = "";
        isWaitingConnection = false;

        // With no pending command, nothing is reported to any listener.
        if (currentCommand == null) {
            loge("P2pLinkManager", "handleConnected: currentCommand = null!");
            return;
        }

        Listener listener = currentCommand.getListener();
        // Returning here leaves currentCommand set.
        if (listener == null) {
            loge("P2pLinkManager", "handleConnected: listener = null!");
            return;
        }
        // The average connect delay is updated only when myP2pRef is exactly 1.
        if (myP2pRef == 1) {
            updateAvgConnectDelay(currentCommand.getConnectDelay());
        }
        // For a fast connect with auth state 1, the auth connection stored for the target MAC is
        // closed before the caller is notified.
        if (currentCommand.isFastConnect() && currentCommand.getAuthConnState() == 1) {
            BusManager.closeAuthConn(connectionRepository.get(currentCommand.getTargetMac()));
        }
        // The command is cleared only after its listener has been notified.
        listener.onConnected(currentCommand.getRequestId(), myIp, peerMac);
        currentCommand = null;
    }

    /**
     * disconnect the all link with the target device.
     * @param pid the process ID of user.
     */
    public void disconnectDevice(int pid) {
        if (!isInitialized.get()) {
            loge("P2pLinkManager", "disconnectDevice: isInitialized = false!");
            return;
        }

        // "ALL" as the target MAC asks for every link of the given process to be disconnected.
        if (unhandledCommands.offer(new Command(false, "ALL", 0, 0, pid, null, false))) {
            logi("P2pLinkManager", "disconnectDevice: queue offer success, pid = " + pid);
            stateMachine.sendMessage(1);
        } else {
            loge("P2pLinkManager", "disconnectDevice: queue offer failure!");
        }
    }

    /**
     * Dispatches on the local role: 2 goes to GODecisionMaker, 3 to GCDecisionMaker, and any other
     * value, including 5 (no role), to NoneDecisionMaker. The results are either 2, 3 or 4, or one
     * of the negative codes -2, -3, -4, -5 or -9.
     */
    private static class RoleDecisionMaker {
        private int remoteRole;

        private int localRole;

        RoleDecisionMaker(int localRole, int remoteRole) {
            this.localRole = localRole;
            this.remoteRole = remoteRole;
        }

        /**
         * Decides from the role this device expects. The Remote variant below decides from the
         * role the peer expects, and the two differ in several branches.
         */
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
                    // A local GO never pairs with a remote GO (-5) or a remote GC (-4), whichever
                    // role is expected.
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
                    // With a role-less peer, a local expectation of 3 is refused with -3. Anything
                    // else keeps role 2.
                    if (expectedRole == 3) {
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
                    // Mirror of the local case: a peer that also expects to be GO is refused with
                    // -3.
                    if (expectedRole == 2) {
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
                    // Result 4 is returned only when bridging is supported and the expected role
                    // is not 2. The same rule repeats in the GC and None branches below.
                    if (isBridgeSupported && expectedRole != 2) {
                        decision = 4;
                    } else {
                        decision = -3;
                    }
                    break;
                default:
                    logi("P2pLinkManager", "GCDecisionMaker: getDecisionWithExpectedRole: remote "
                            + "device is NONE.");
                    if (isBridgeSupported && expectedRole != 2) {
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
                    // An empty GO MAC gives -9, kept apart from the -2 returned for a valid remote
                    // GO.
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
                    // With a remote GC, this gives -2 unless goMac is non-empty and equals gcMac
                    // ignoring case. Only then can the bridge rule apply.
                    if (TextUtils.isEmpty(goMac) || !goMac.equalsIgnoreCase(gcMac)) {
                        decision = -2;
                    } else {
                        if (isBridgeSupported && expectedRole != 2) {
                            decision = 4;
                        } else {
                            decision = -3;
                        }
                    }
                    break;
                default:
                    logi("P2pLinkManager", "GCDecisionMaker: getDecisionWithRemoteExpectedRole: "
                            + "remote device is NONE.");
                    if (isBridgeSupported && expectedRole != 2) {
                        decision = 4;
                    } else {
                        decision = -3;
                    }
                    break;
            }
            return decision;
        }
    }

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
                    // A role-less local device facing a remote GO is refused with -2 when it
                    // expects role 2 itself. Otherwise it takes role 3.
                    if (expectedRole == 2) {
                        decision = -2;
                    } else {
                        decision = 3;
                    }
                    break;
                case 3:
                    loge("P2pLinkManager", "NoneDecisionMaker: getDecisionWithExpectedRole: remote "
                            + "device is GC.");
                    if (isBridgeSupported && expectedRole != 2) {
                        decision = 4;
                    } else {
                        decision = -3;
                    }
                    break;
                default:
                    loge("P2pLinkManager", "NoneDecisionMaker: getDecisionWithExpectedRole: remote "
                            + "device is NONE.");
                    // When neither side has a role, the local expectation wins: expected 3 gives
                    // 3, anything else gives 2.
                    if (expectedRole == 3) {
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
                    // Facing a remote GO, a peer that expects 3 is refused with -3, because both
                    // sides would then need to be clients. Otherwise the result is 3.
                    if (expectedRole == 3) {
                        decision = -3;
                    } else {
                        decision = 3;
                    }
                    break;
                case 3:
                    loge("P2pLinkManager", "NoneDecisionMaker: getDecisionWithRemoteExpectedRole: "
                            + "remote device is GC.");
                    if (isBridgeSupported && expectedRole != 2) {
                        decision = 4;
                    } else {
                        decision = -3;
                    }
                    break;
                default:
                    loge("P2pLinkManager", "NoneDecisionMaker: getDecisionWithRemoteExpectedRole: "
                            + "remote device is NONE.");
                    // When neither side has a role, the result is the complement of the peer's
                    // expectation: the peer expects 3 gives 2, and any other expectation gives 3.
                    if (expectedRole == 3) {
                        decision = 2;
                    } else {
                        decision = 3;
                    }
                    break;
            }
            return decision;
        }
    }

    private static class GOInfo {
        private String groupConfig;

        private String goMac;

        private String goIp;

        private String goDeviceType;

        private String gcMac;

        private String gcIp;

        private int goPort;

        GOInfo(String groupConfig, String goMac, String goIp, String gcMac, String gcIp) {
            // The device type stays empty until setGoDeviceType is called.
            goDeviceType = "";
            this.groupConfig = groupConfig;
            this.goMac = goMac;
            this.goIp = goIp;
            this.gcMac = gcMac;
            this.gcIp = gcIp;
            // The port is copied from the static myPort when the object is built. Later changes to
            // myPort do not reach existing objects, and only setGoPort overrides the copy.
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

    private static class GCInfo {
        private String gcMac;

        private String goMac;

        private String channelsInString;

        /**
         * This is the GC's own copy, passed in when the object is built, and is separate from the
         * outer stationFrequency field.
         */
        private int stationFrequency;

        private boolean isWideBandSupported;

        GCInfo(String gcMac, String goMac, String channelsInString, int stationFrequency,
               boolean isWideBandSupported) {
            this.gcMac = gcMac;
            this.goMac = goMac;
            this.channelsInString = channelsInString;
            this.stationFrequency = stationFrequency;
            this.isWideBandSupported = isWideBandSupported;
        }

        String getChannelsInString() {
            return channelsInString;
        }

        String getGcMac() {
            return gcMac;
        }

        String getGoMac() {
            return goMac;
        }

        int getStationFrequency() {
            return stationFrequency;
        }

        boolean isWideBandSupported() {
            return isWideBandSupported;
        }

        void setGcMac(String mac) {
            gcMac = mac;
        }
    }

    /**
     * Sends broadcast connection messages.
     */
    public interface IP2pLinkBroadcastListener {
        /**
         * Sends a broadcast message.
         * @param gistMessage the content of broadcast need to be send.
         * @return errCode indicating result of sending message.
         */
        int sendBroadcastConnMsg(byte[] gistMessage);
    }

    /**
     * Receives the result of a connect command.
     */
    public interface Listener {
        /**
         * Called when the connection failed.
         * @param requestId the request id of the command.
         * @param peerMac connect command's mac field
         * @param errorCode the reason of the failure.
         */
        void onConnectFailed(int requestId, String peerMac, int errorCode);

        /**
         * Called when connected by peerMac.
         * @param requestId the request id of the command.
         * @param localIp local currentDevice Ip.
         * @param peerMac the mac of device connected with.
         */
        void onConnected(int requestId, String localIp, String peerMac);
    }
}
