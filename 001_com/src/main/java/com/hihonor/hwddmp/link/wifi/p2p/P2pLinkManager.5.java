package com.hihonor.hwddmp.link.wifi.p2p;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.text.TextUtils;
import com.hihonor.android.net.wifi.p2p.WifiP2pManagerCommonEx;
import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.util.State;
import com.hihonor.hwddmp.connection.util.StateMachine;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.connection.util.Waiter;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.P2pInfo;
import com.hihonor.hwddmp.utils.CommonUtils;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.json.JSONObject;

import unnamed.IntLogMessageHelper;
import unnamed.StringBuilderLogHelper;
import unnamed.IntLogStringBuilderHelper;

/**
 * P2p Link Manager
 */
public class P2pLinkManager {
    /**
     * ConnectResponse
     */
    private static class ConnectResponse {
        // Content Type
        private static final int CONTENT_TYPE_GO_INFO = 1;
        private static final int CONTENT_TYPE_NONE = 3;
        private int contentType;
        private GOInfo goInfo;
        private GCInfo gcInfo;
        private String respIp;
        private int result;

        /**
         * result starts at 0. A nonzero value is an error code for the peer.
         */
        ConnectResponse(int contentType, String respIp) {
            this.contentType = contentType;
            this.respIp = respIp;
        }

        public int getResult() {
            return result;
        }

        public void setResult(int result) {
            this.result = result;
        }

        int getContentType() {
            return contentType;
        }

        GOInfo getGoInfo() {
            return goInfo;
        }

        GCInfo getGcInfo() {
            return gcInfo;
        }

        String getRespIp() {
            return respIp;
        }

        void setGoInfo(GOInfo goInfo) {
            this.goInfo = goInfo;
        }

        void setGcInfo(GCInfo gcInfo) {
            this.gcInfo = gcInfo;
        }
    }

    /**
     * GCInfo
     */
    private static class GCInfo {
        private String gcMac;
        private String goMac;
        private String channelsInString;
        private int stationFrequency;
        private boolean isWideBandSupported;

        /**
         * Only the gc mac can change after construction.
         */
        GCInfo(String gcMac, String goMac, String channelsInString, int stationFrequency,
                    boolean isWideBandSupported) {
            this.gcMac = gcMac;
            this.goMac = goMac;
            this.channelsInString = channelsInString;
            this.stationFrequency = stationFrequency;
            this.isWideBandSupported = isWideBandSupported;
        }

        String getGcMac() {
            return gcMac;
        }

        String getGoMac() {
            return goMac;
        }

        String getChannelsInString() {
            return channelsInString;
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

    private static final String TAG = "P2pLinkManager";
    private static final int DEFAULT_SHARELINK_PORT = 58787;
    private static final int MSG_WAITING_CONNECT_INFO_TIMEOUT = 3;
    private static final int ROLE_P2P_GO = 2;
    private static final int ROLE_P2P_GC = 3;
    private static final int ERROR_TYPE_CONNECTION_FAILED = -15;

    private StateMachine stateMachine;
    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel channel;
    private Context context;
    private int myRole;
    private boolean isFastCreatedGroup;
    private int p2pFrequency;
    private String myIp = "";
    private String myMac;
    private String myP2pGroupSsid = "";
    private String myP2pGroupPassword = "";
    private int myP2pRef;
    private String localP2pGoMac = "";
    private String connectingRealGoMac = "";
    private String goIpAddress = "";
    private String connectingGoType;
    private String connectingGoIp;
    private String connectingGoMac;
    private int connectingGoPort;
    private String currentPeerMac;
    private Command currentCommand;
    private ConnectRequest currentRequest;
    private boolean isWaitingConnection;
    private boolean isReplyRequired;
    private AvailableState availableState = new AvailableState();
    private WaitingInfoState waitingInfoState = new WaitingInfoState();
    private ConnectingState connectingState = new ConnectingState();
    private DisConnectingState disConnectingState = new DisConnectingState();
    private ConcurrentHashMap<String, String> connectedDevices = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, String> connectingDevices = new ConcurrentHashMap<>();
    private ConcurrentLinkedQueue<Command> unhandledCommands = new ConcurrentLinkedQueue<>();

    private boolean handleFastConnectCommandAsNonePC(DeviceInfo peerDeviceInfo, int expectedRole,
            boolean isBridgeSupported) {
        // Fast connect without a role needs an open auth connection first. On failure this returns
        // false without reporting through handleConnectFailed here.
        if (!openConnectedAuthConn(false)) {
            return false;
        }
        P2pInfo p2pInfo = peerDeviceInfo.getP2pInfo();
        if (!TextUtils.isEmpty(p2pInfo.getSsid()) && !TextUtils.isEmpty(p2pInfo.getPassword())) {
            int finalFreq = getFinalFreq(peerDeviceInfo.getP2pInfo());
            currentCommand.setFinalFreq(finalFreq);
            // Auth conn state 2 sends the request by broadcast. Any other state sends it over the
            // auth connection.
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
                // The gc info carries only this device's mac, the frequency and the bridge flag.
                // The go mac and channels are left empty.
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
            // Peer discovery is stopped before the group is joined.
            p2pManager.stopPeerDiscovery(channel, null);
            connectingGoIp = "";
            // No go IP is known yet, so the default sharelink port 58787 is used.
            connectingGoPort = DEFAULT_SHARELINK_PORT;
            connectingGoMac = currentCommand.getTargetMac();
            // group config: ssid, go mac, password, frequency and a trailing flag, one per line
            String groupConfig = p2pInfo.getSsid() + System.lineSeparator() + connectingRealGoMac
                    + System.lineSeparator() + p2pInfo.getPassword() + System.lineSeparator() + finalFreq
                    + System.lineSeparator() + "1";
            WifiP2pManagerCommonEx.magiclinkConnect(channel, groupConfig, null);
            // Any pending timeout is removed before the transition so it can't fire in the new
            // state. A fresh 15 s timeout is then armed.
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
        String peerMac = object.optString("KEY_MAC", "");
        // A peer that is already connected is not handled again.
        if (connectedDevices.containsKey(peerMac)) {
            return false;
        }
        if (stateMachine.getCurrentState() == availableState) {
            return handleConnectRequest(object);
        }
        // A connection is already in progress, so this side now owes the peer a ConnectResponse
        // (see handleGroupCreated).
        isReplyRequired = true;
        ConnectRequest request = jsonToConnectRequest(object);
        // Only a request with content type 1 (go info) is acted on. Any other type is logged and
        // still reported as handled.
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
        // For a PC go, the config goes through getGroupConfigForPc before the go mac is read from
        // it.
        String goMacFromGroupConfig = getGoMacFromGroupConfig(
                "PC".equals(connectingGoType) ? getGroupConfigForPc(groupConfig) : groupConfig);
        if (goMacFromGroupConfig != null && !"".equals(goMacFromGroupConfig)) {
            // The go mac is compared case-insensitively with the one already being joined, so a
            // repeated request is dropped. A new mac replaces it, and the pending connect and
            // current group are torn down before rejoining.
            if (goMacFromGroupConfig.equalsIgnoreCase(connectingRealGoMac)) {
                Utils.logi(TAG, "handleFastConnectRequest:ignore duplicate request");
                return true;
            }
            connectingRealGoMac = goMacFromGroupConfig;
            Utils.logi(TAG, "handleFastConnectRequest:renew go mac=" + CommonUtils.toSecureStringMAC(connectingRealGoMac));
            p2pManager.cancelConnect(channel, null);
            sharelinkRemoveGroup();
            int connectResult = connectGroup(info);
            // A nonzero result from connectGroup is sent back to the peer as an empty response
            // carrying that code.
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
        IntLogMessageHelper.logWithInt("handleFastConnectResponseFail: reason=", reason, TAG);
        sharelinkRemoveGroup();
        // Reasons below -5 end the command at once. Milder reasons get one more try after a 1 s
        // pause, but only when the group was fast-created.
        if (reason < -5) {
            handleConnectFailed(reason);
            return false;
        }
        try {
            // This blocks the calling thread. An interrupt is only logged, and the retry still
            // goes ahead.
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            Utils.loge(TAG, "handleFastConnectResponseFail: Thread sleep fail: " + e.getMessage());
        }
        if (currentCommand.isP2pGroupFastcreated()) {
            Utils.logi(TAG, "handleFastConnectResponseFail: remove group and try again");
            // The retry always asks for expected role 1 and does not use the command's original
            // role.
            return handleRealConnectCommandAsNone(1, currentCommand.isBridgeSupported());
        }
        handleConnectFailed(reason);
        return false;
    }

    private boolean handleFastConnectViaAuthConn(String goMac, String gcIp, int frequency, boolean isBridgeSupported) {
        Utils.logi(TAG, "handleFastConnectViaAuthConn: enter");
        ConnectRequest request = new ConnectRequest(1, 2, 2, isBridgeSupported);
        // group config: ssid, go mac, password and frequency, one per line
        String groupConfig = myP2pGroupSsid + System.lineSeparator() + goMac + System.lineSeparator()
                + myP2pGroupPassword + System.lineSeparator() + frequency;
        request.setGoInfo(new GOInfo(groupConfig, myMac, goIpAddress, currentPeerMac, gcIp));
        // The send result doubles as the waiting flag for the incoming connection.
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
        Utils.logi(TAG, "handleFastConnectViaBroadcast: enter");
        // A failed broadcast only clears isWaitingConnection. The waiting state and the 40 s
        // timeout still follow, and true is returned.
        if (!postBroadcastConnectRequest(goMac, currentCommand.getTargetMac(), gcIp, frequency)) {
            Utils.loge(TAG, "handleFastConnectViaBroadcast: postBroadcastConnectRequest failed");
            isWaitingConnection = false;
        }
        currentCommand.setConnReqSendViaBroadcast(true);
        stateMachine.removeMessages(MSG_WAITING_CONNECT_INFO_TIMEOUT);
        stateMachine.transition(waitingInfoState);
        // The broadcast path waits 40 s, against 16 s for requests sent over an auth connection.
        stateMachine.sendMessageDelayed(MSG_WAITING_CONNECT_INFO_TIMEOUT, 40000L);
        return true;
    }

    /**
     * Reacts to group creation when this side is GO, picking the request path from the command's
     * auth conn state.
     */
    private void handleFastGroupCreated(WifiP2pGroup group) {
        Command command = this.currentCommand;
        String interfaceName = group.getInterface();
        // Only a GO whose group was fast-created and has no connected devices yet reacts. Group
        // events after a peer has joined are ignored.
        if (command != null && interfaceName != null && !TextUtils.isEmpty(interfaceName) && myRole == ROLE_P2P_GO
                && command.isP2pGroupFastcreated() && connectedDevices.size() == 0) {
            String specificMacAddr = DeviceInfoUtils.getSpecificMacAddr(interfaceName);
            if (TextUtils.isEmpty(specificMacAddr)) {
                Utils.loge(TAG, "handleFastGroupCreated:get empty mac on ".concat(interfaceName));
                return;
            }
            // The same interface mac means this group was already handled. Returning keeps the
            // connect request from being sent twice.
            if (specificMacAddr.equalsIgnoreCase(localP2pGoMac)) {
                return;
            }
            // Recorded before the IP is assigned, so if assignIp gives nothing, a repeat event
            // with the same mac is skipped.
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
        if (myRole != ROLE_P2P_GO) {
            // A group created while not GO is reported as -7. It goes to the peer if a reply is
            // owed, otherwise it fails the local command.
            if (this.isReplyRequired) {
                ConnectResponse response = new ConnectResponse(ConnectResponse.CONTENT_TYPE_NONE, "");
                response.setResult(-7);
                postConnectResponse(currentPeerMac, response);
                return false;
            }
            handleConnectFailed(-7);
            return false;
        }
        // A freshly created group starts with one reference. Each later sharelinkReuse success
        // adds one.
        myP2pRef = 1;
        Utils.logi(TAG, "handleGroupCreated: Go Created: Success: myP2pRef = 1");
        boolean replyRequired = this.isReplyRequired;
        // Only the initiating side (no reply owed) waits for the peer to connect. When a reply is
        // owed, the peer drives the next step after the ConnectResponse.
        isWaitingConnection = !replyRequired;
        if (replyRequired) {
            ConnectRequest request = this.currentRequest;
            // A missing request or gc info is answered with -11 so the peer is not left waiting.
            if (request == null) {
                Utils.loge(TAG, "handleGroupCreated: currentRequest = null!");
                ConnectResponse response = new ConnectResponse(ConnectResponse.CONTENT_TYPE_NONE, myIp);
                response.setResult(-11);
                postConnectResponse(currentPeerMac, response);
                return false;
            }
            GCInfo gcInfo = request.getGcInfo();
            if (gcInfo == null) {
                Utils.loge(TAG, "handleGroupCreated: gcInfo = null!");
                ConnectResponse response = new ConnectResponse(ConnectResponse.CONTENT_TYPE_NONE, myIp);
                response.setResult(-11);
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
        State currentState = stateMachine.getCurrentState();
        // When not available, the machine is only moved back. The queued command is taken on a
        // later call.
        if (currentState != availableState) {
            stateMachine.transition(availableState);
            return;
        }
        // Only one connect command runs at a time. Others stay queued.
        if (currentCommand != null) {
            Utils.logi(TAG, "handleNextCommand:already processing Command=" + currentCommand.isConnectCommand());
            return;
        }
        Command command = unhandledCommands.poll();
        if (command == null) {
            Utils.loge(TAG, "handleNextCommand: command = null!");
            return;
        }
        // Connect commands become currentCommand. Other commands cancel the timeout and go to the
        // disconnecting state without setting it.
        if (command.isConnectCommand()) {
            currentCommand = command;
            stateMachine.sendMessage(4, command);
        } else {
            stateMachine.removeMessages(MSG_WAITING_CONNECT_INFO_TIMEOUT);
            stateMachine.transition(disConnectingState);
            stateMachine.sendMessage(5, command);
        }
    }

    private void handleP2pConnectionConnected(String peerIp) {
        Utils.logi(TAG, "handleP2pConnectionConnected: peerIP=" + DeviceInfoUtils.toBehindHalfStrForPrint(peerIp));
        Command command = this.currentCommand;
        if (command == null) {
            return;
        }
        // For a fast-created group, the reported IP must match the one stored for the target. A
        // mismatch is ignored. An IP still listed only as connecting re-sends message 17 after 100
        // ms.
        if (command.isFastConnect()
                && (command.isP2pGroupFastcreated() || isFastCreatedGroup && myRole == ROLE_P2P_GO)) {
            if (connectedDevices.containsKey(command.getTargetMac())) {
                if (!peerIp.equalsIgnoreCase(connectedDevices.get(command.getTargetMac()))) {
                    return;
                }
                // The target gets one reference for this command's pid before the connection is
                // reported.
                updateReference(command.getPid(), command.getTargetMac(), 1);
                handleConnected(peerIp);
                sendBroadcastForRequestP2p(true);
                stateMachine.transition(availableState);
            } else if (connectingDevices.containsKey(command.getTargetMac())
                    && peerIp.equalsIgnoreCase(connectingDevices.get(command.getTargetMac()))) {
                stateMachine.sendMessageDelayed(17, peerIp, 100L);
            }
            return;
        }
        // A GC joining a PC go records the peer IP here, since there is no earlier connecting
        // entry.
        if (command.isFastConnect() && myRole == ROLE_P2P_GC && "PC".equals(connectingGoType)) {
            connectedDevices.put(command.getTargetMac(), peerIp);
            updateReference(command.getPid(), command.getTargetMac(), 1);
            handleConnected(peerIp);
            sendBroadcastForRequestP2p(true);
            stateMachine.transition(availableState);
        }
    }

    /**
     * Dispatches by current role (GO, GC or none) and by whether the command is a fast connect.
     */
    private boolean handleRealConnectCommand() {
        int expectedRole = currentCommand.getExpectedRole();
        boolean bridgeSupported = currentCommand.isBridgeSupported();
        DeviceInfo deviceInfo;
        if (currentCommand.isFastConnect()) {
            deviceInfo = BusManager.getDeviceInfo(currentCommand.getTargetDeviceId());
            // Fast connect needs the peer's device info from the bus. Other paths pass null and
            // don't use it.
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
            // A GC must open an auth connection (argument true) before a fast connect.
            if (currentCommand.isFastConnect() && !openConnectedAuthConn(true)) {
                return false;
            }
            return handleRealConnectCommandAsGC(expectedRole, bridgeSupported);
        }
        // No role yet: neither GO nor GC.
        if (currentCommand.isFastConnect()) {
            return handleFastConnectCommandAsNone(deviceInfo, expectedRole, bridgeSupported);
        }
        return handleRealConnectCommandAsNone(expectedRole, bridgeSupported);
    }

    private boolean handleRealConnectCommandAsGC(int expectedRole, boolean isBridgeSupported) {
        // A device that is already GC can join another group only with bridge support. Otherwise
        // the command fails with -3.
        if (!isBridgeSupported) {
            Utils.loge(TAG, "handleRealConnectCommandAsGC: isBridgeSupported = false!");
            handleConnectFailed(-3);
            return false;
        }
        GCInfo gcInfo = getGCInfo(true);
        if (gcInfo == null) {
            Utils.loge(TAG, "handleRealConnectCommandAsGC: gcInfo = null!");
            handleConnectFailed(-11);
            return false;
        }
        // The current peer mac is stored as gc mac before currentPeerMac is replaced by the go
        // mac. Swapping these lines changes what the request carries.
        gcInfo.setGcMac(currentPeerMac);
        ConnectRequest request = new ConnectRequest(2, 5, 3, true);
        request.setGcInfo(gcInfo);
        currentPeerMac = getGoMac();
        if (TextUtils.isEmpty(currentPeerMac)) {
            Utils.loge(TAG, "handleRealConnectCommandAsGC: invalid goMac");
            handleConnectFailed(-9);
            return false;
        }
        if (!postConnectRequest(currentPeerMac, request)) {
            Utils.loge(TAG, "handleRealConnectCommandAsGC: failed to postConnectRequest!");
            handleConnectFailed(-12);
            return false;
        }
        stateMachine.removeMessages(MSG_WAITING_CONNECT_INFO_TIMEOUT);
        stateMachine.transition(waitingInfoState);
        stateMachine.sendMessageDelayed(MSG_WAITING_CONNECT_INFO_TIMEOUT, 16000L);
        return true;
    }

    private boolean handleRealConnectCommandAsGO(int expectedRole, boolean isBridgeSupported) {
        // Cleared before the async reuse call so that a true left by an earlier command can't
        // count as success when the callback fails or comes late.
        isWaitingConnection = false;
        Waiter waiter = new Waiter();
        WifiP2pManagerCommonEx.sharelinkReuse(context, channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // The reference count goes up only when the existing group is reused successfully.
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
        // Success is read from isWaitingConnection, which only the onSuccess callback sets. If no
        // callback arrives within 1000 ms, the reset above keeps it false and the command fails.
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
        ConnectRequest request = new ConnectRequest(2, 5, expectedRole, isBridgeSupported);
        request.setGcInfo(getGCInfo(isBridgeSupported));
        currentPeerMac = currentCommand.getTargetMac();
        if (!postConnectRequest(currentPeerMac, request)) {
            Utils.loge(TAG, "handleRealConnectCommandAsNone: failed to postConnectRequest!");
            handleConnectFailed(-12);
            return false;
        }
        stateMachine.removeMessages(MSG_WAITING_CONNECT_INFO_TIMEOUT);
        stateMachine.transition(waitingInfoState);
        stateMachine.sendMessageDelayed(MSG_WAITING_CONNECT_INFO_TIMEOUT, 16000L);
        return true;
    }

    private void handleReleaseBrAuthConn(IAuthConnection connection) {
        // A null connection is ignored.
        if (connection == null) {
            return;
        }
        BusManager.closeAuthConn(connection);
    }
}
