package com.hihonor.hwddmp.link.wifi.p2p;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.PowerManager;
import android.text.TextUtils;

import com.hihonor.android.net.wifi.WifiManagerEx;
import com.hihonor.android.net.wifi.p2p.WifiP2pManagerCommonEx;
import com.hihonor.hwddmp.authmanager.AuthConnListener;
import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.util.StateMachine;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.connection.util.Waiter;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.link.wifi.NetworkUtils;
import com.hihonor.hwddmp.servicebus.SessionAttribute;
import com.hihonor.hwddmp.smartcomm.SmartCommunication;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

import unnamed.IntLogMessageHelper;
import unnamed.StringBuilderLogHelper;
import unnamed.IntLogStringBuilderHelper;

/**
 * Drives Wi-Fi P2P links through a state machine; the per-peer maps below are keyed by peer MAC,
 * and the shared fields describe the single command in progress.
 */
public class P2pLinkManager {
    private WifiP2pManager.Channel channel;

    private int[] channels5G;

    private Context context;

    private Command currentCommand;

    private String currentPeerMac;

    private String interfaceName;

    private boolean isLastP2pGoMacChanged;

    private boolean isWaitingConnection;

    private PowerManager.WakeLock mPartialWakeLock;

    private String myMac;

    /**
     * Decremented as soon as a group removal is requested, before its outcome is known; the
     * success path checks it afterwards.
     */
    private int myP2pRef;

    private int myRole;

    private WifiP2pManager p2pManager;

    private String remoteGcMac;

    private StateMachine stateMachine;

    private String myIp = "";

    private String localP2pGoMac = "";

    private String goIpAddress = "";

    private Waiter infoWaiter = new Waiter();

    private P2pLinkBroadcastReceiver receiver = new P2pLinkBroadcastReceiver();

    private UnavailableState unavailableState = new UnavailableState();

    private AvailableState availableState = new AvailableState();

    private WaitingInfoState waitingInfoState = new WaitingInfoState();

    private GroupCreatingState groupCreatingState = new GroupCreatingState();

    private ConnectingState connectingState = new ConnectingState();

    private DisConnectingState disConnectingState = new DisConnectingState();

    /**
     * Its values are compared case-insensitively against candidate IPs, so each entry's value must
     * hold the IP handed to that peer.
     */
    private ConcurrentHashMap<String, String> connectedDevices = new ConcurrentHashMap<>();

    /**
     * Filled by auth connection callbacks, keyed by the command's target MAC or, for P2P auth
     * connections, by the GO MAC.
     */
    private ConcurrentHashMap<String, IAuthConnection> connectionRepository = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, Integer> peerRoleList = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, String> peerGoMacList = new ConcurrentHashMap<>();

    private String connectedGoMac = "";

    /**
     * Only the GC MAC can change after construction; a missing station frequency is carried as -1.
     */
    private static class GCInfo {
        private String gcMac;
        private String goMac;
        private String channelsInString;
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

        void setGcMac(String gcMac) {
            this.gcMac = gcMac;
        }
    }

    /**
     * Only one of gcInfo and goInfo is set, chosen by contentType; result is set only when neither
     * is, so the other getters return null.
     */
    private static class ConnectResponse {
        private GCInfo gcInfo;

        private GOInfo goInfo;

        private int result;

        private int contentType;

        private String respIp;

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

    /**
     * Both maps are updated before the waiter is signalled, so the woken thread sees this peer's
     * role and GO MAC. remoteGcMac is a single field, so the latest response wins.
     */
    private void handleRemoteInfoResponse(String peerMac, int role, String peerDeviceId, String goMac,
        String remoteGcMac) {
        Utils.logd("P2pLinkManager",
            "handleRemoteInfoResponse: mac = " + CommonUtils.toSecureStringMAC(peerMac) + ", role = " + role);
        peerRoleList.put(peerMac, role);
        peerGoMacList.put(peerMac, goMac);
        this.remoteGcMac = remoteGcMac;
        infoWaiter.signal();
    }

    /**
     * Unlike success, failure leaves for the available state regardless of the reference count,
     * and cancels the pending message 3.
     */
    private void handleRemoveGroupFailed() {
        stateMachine.removeMessages(3);
        stateMachine.transition(availableState);
    }

    /**
     * Leaves early only while other references remain; at zero the pending message 3 is left
     * queued.
     */
    private void handleRemoveGroupSuccess() {
        if (myP2pRef > 0) {
            stateMachine.removeMessages(3);
            stateMachine.transition(availableState);
        }
    }

    /**
     * True only for a response aimed at another MAC. A missing KEY_MAC gives "", which does not
     * match a non-empty target, and a missing KEY_RESULT counts as success.
     */
    private boolean handleReuseResponse(JSONObject json) {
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
            handleConnectFailed(-8);
            return false;
        }

        sharelinkReuseSync(command.getPid(), command.getTargetMac());
        return false;
    }

    /**
     * The command is cleared first so late responses find nothing to act on. Message 3 after 15000
     * ms is the fallback; either removal callback cancels it.
     */
    private boolean handleWaitDisconRespTimeout() {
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

    /**
     * Acts only for the first peer of a fast-created group while myRole is 2. The group
     * interface's MAC becomes the local GO MAC, and the IP pool is reset before the first GC
     * address is assigned.
     */
    private boolean handleWaitFastGroupCreated(WifiP2pGroup group) {
        Command command = currentCommand;
        String networkName = group.getInterface();
        if (command != null && networkName != null && !TextUtils.isEmpty(networkName) && myRole == 2
            && command.isP2pGroupFastcreated() && connectedDevices.size() == 0) {
            String specificMacAddr = DeviceInfoUtils.getSpecificMacAddr(networkName);

            if (TextUtils.isEmpty(specificMacAddr)) {
                Utils.loge("P2pLinkManager", "handleWaitFastGroupCreated:get empty mac on " + networkName);
                return false;
            }
            localP2pGoMac = specificMacAddr;

            // Must precede assignIp so assignment starts from the GO's own address.
            P2pUtils.resetIpList(goIpAddress);

            String gcIP = assignIp(currentPeerMac);

            if (gcIP == null || "".equals(gcIP)) {
                Utils.loge("P2pLinkManager", "handleWaitFastGroupCreated: assignGcIP = null!");
                handleConnectFailed(-15);
            } else {
                // Set before sending so the connection result is expected whichever path runs.
                isWaitingConnection = true;
                Utils.logi("P2pLinkManager",
                    "handleWaitFastGroupCreated:gc IP=" + DeviceInfoUtils.toBehindHalfStrForPrint(gcIP));
                // State 2 means the auth connection was deferred and the broadcast path is used;
                // state 1 means it is already open. Any other state returns false without failing
                // the command.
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

    /**
     * A timed-out reuse request (previous command 12) falls back to a reuse sync instead of
     * removal. A fast-created group with no connected peer is torn down, then this thread blocks
     * for one second.
     */
    private void handleWaitingInfoStateTimeout() {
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
        // Asynchronous; the group is applied in the callback, not before this method returns.
        p2pManager.requestGroupInfo(channel, group -> updateP2pGroup(group));
    }

    private void initReceiver() {
        // On other systems no receiver is registered, so none of these broadcasts reach this
        // class.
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
        stateMachine = new StateMachine("P2pLinkManager");
        // These pairs are the only ones registered. Connecting and disconnecting pair only with
        // unavailable and available; waiting-info and group-creating pair with each other.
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
        Object systemService = context.getSystemService("power");
        if (!(systemService instanceof PowerManager)) {
            Utils.loge("P2pLinkManager", "initWakeLock: no powerManager content");
            return;
        }
        PowerManager manager = (PowerManager) systemService;
        if (manager != null) {
            // 1 is PowerManager.PARTIAL_WAKE_LOCK.
            PowerManager.WakeLock lock = manager.newWakeLock(1, "P2pLinkManagerWakeLock");
            mPartialWakeLock = lock;
            if (lock == null) {
                Utils.loge("P2pLinkManager", "init wakelock failed!");
                return;
            }
            // Not reference counted: one release undoes any number of acquires.
            lock.setReferenceCounted(false);
        }
    }

    private boolean isBaseP2pMacChanged() {
        return isLastP2pGoMacChanged;
    }

    private boolean isBrCapabilityExist(String deviceId) {
        SessionAttribute attribute = new SessionAttribute(2);
        attribute.setAttribute(1, new int[]{4});
        return SmartCommunication.getInstance().getConnectionInfo(deviceId, -1, attribute) != null;
    }

    /**
     * Null or empty counts as already assigned, so such a value is never handed out.
     */
    private boolean isIpAlreadyAssigned(String newIp) {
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

    /**
     * Looked up by reflection and invoked statically; a missing method, any invocation error or a
     * non-Boolean result yields false.
     */
    private boolean isWideBandwidthSupported() {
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

    /**
     * Content type 1 carries GO details; every other type, including a missing one, defaults to 3
     * and is read as GC details. Defaults: role 5, expected role 1, no bridge, station frequency
     * -1.
     */
    private ConnectRequest jsonToConnectRequest(JSONObject json) {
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

    /**
     * Type 1 carries GO details, type 2 GC details, and any other type only a result, defaulting
     * to 0. KEY_IP is read for every type.
     */
    private ConnectResponse jsonToConnectResponse(JSONObject json) {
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
        // Runs right after the request is issued, usually before either callback, so onSuccess
        // logs the already decremented count.
        myP2pRef--;
    }

    /**
     * With a null waiter the state is set to 2 before opening, so the caller does not block. The
     * result then arrives as message 98 with the connection, or through handleBrAuthConnOpenFail.
     * This path needs a non-null current command.
     */
    private void openBrAuthConn(DeviceInfo deviceInfo, String peerMac, Waiter waiter) {
        if (waiter == null) {
            currentCommand.setAuthConnState(2);
        }

        ConnectionInfo connectionInfo = new ConnectionInfo();
        connectionInfo.setType(16777216);
        connectionInfo.setAuthConnType(16777216);
        connectionInfo.setDeviceInfo(deviceInfo);
        // The link is opened to the device's BR MAC, but the connection is stored under peerMac.
        connectionInfo.setPeerMac(deviceInfo.getBrMac());

        BusManager.openAuthConn(connectionInfo, new AuthConnListener() {
            @Override
            public void onAuthConnOpened(IAuthConnection conn) {
                Utils.logi("P2pLinkManager", "openBrAuthConn:onAuthConnOpened conn=" + conn);
                connectionRepository.put(peerMac, conn);
                if (waiter != null) {
                    // The command may be cleared while the link is opening, so it is checked
                    // before its state is set.
                    if (currentCommand != null) {
                        currentCommand.setAuthConnState(1);
                    }
                    waiter.signalAll();
                } else {
                    stateMachine.sendMessage(98, conn);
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

    /**
     * Returns false after reporting -15 when the device is unknown, or -14 when the state is not 1
     * after up to 40000 ms. A non-sync call with no existing auth connection type defers to the
     * callback path and returns true at once.
     */
    private boolean openConnectedAuthConn(boolean isSync) {
        Utils.logi("P2pLinkManager", "openConnectedAuthConn:sync=" + isSync);
        String targetDeviceId = currentCommand.getTargetDeviceId();
        DeviceInfo deviceInfo = BusManager.getDeviceInfo(targetDeviceId);
        if (deviceInfo == null) {
            Utils.loge("P2pLinkManager",
                "openConnectedAuthConn:deviceInfo=null deviceId="
                    + DeviceInfoUtils.toBehindHalfStrForPrint(targetDeviceId));
            handleConnectFailed(-15);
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
                handleConnectFailed(-14);
                return false;
            }
        }
        return true;
    }

    private void openP2pAuthConn(String goMac, String ip, int port) {
        ConnectionInfo connectionInfo = new ConnectionInfo();
        connectionInfo.setPeerIp(ip);
        connectionInfo.setPeerPort(port);
        connectionInfo.setAuthConnType(50331648);
        connectionInfo.setType(50331648);
        Utils.logi("P2pLinkManager", "openP2pAuthConn: openAuthConn Start!");
        // Recorded before the open attempt, so it stays set even if the open fails.
        connectedGoMac = goMac;
        BusManager.openAuthConn(connectionInfo, new AuthConnListener() {
            @Override
            public void onAuthConnOpened(IAuthConnection conn) {
                Utils.logi("P2pLinkManager", "openP2pAuthConn: onAuthConnOpened !");
                Utils.logi("P2pLinkManager",
                    "openP2pAuthConn: connectionRepository.put: peerMac = " + CommonUtils.toSecureStringMAC(
                        goMac) + ", connection = " + conn);
                connectionRepository.put(goMac, conn);
                // The connection is stored before the handshake is sent, so lookups by GO MAC find
                // it.
                sendHandshakeInfoToGo(conn);
            }

            @Override
            public void onOpenFailed() {
                // Failure is only logged; nothing is retried and no connection is stored.
                Utils.loge("P2pLinkManager", "openP2pAuthConn: onOpenFailed !");
            }
        });
    }
}
