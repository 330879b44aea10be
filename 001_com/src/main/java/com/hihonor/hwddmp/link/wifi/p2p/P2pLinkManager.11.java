package com.hihonor.hwddmp.link.wifi.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Message;
import android.text.TextUtils;
import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.connection.util.State;
import com.hihonor.hwddmp.connection.util.StateMachine;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.utils.CommonUtils;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.json.JSONObject;
import unnamed.IntLogMessageHelper;
import unnamed.IntLogStringBuilderHelper;

/**
 * P2P link manager module. Manages Wi-Fi P2P GO/GC connections and the local
 * configuration through a state machine; results go to the upper layer through
 * the Listener interface.
 */
public class P2pLinkManager {
    private StateMachine stateMachine;

    private UnavailableState unavailableState = new UnavailableState();

    private AvailableState availableState = new AvailableState();

    private DisConnectingState disConnectingState = new DisConnectingState();

    private WifiP2pManager p2pManager;

    private WifiP2pManager.Channel channel;

    // 已连接的设备列表
    private ConcurrentHashMap<String, String> connectedDevices = new ConcurrentHashMap<String, String>();

    // 连接中的设备列表
    private ConcurrentHashMap<String, String> connectingDevices = new ConcurrentHashMap<String, String>();

    /**
     * This is cleared, together with connectedDevices, whenever P2P becomes unavailable.
     */
    private ConcurrentHashMap<Integer, Map<String, Integer>> referenceMap =
            new ConcurrentHashMap<Integer, Map<String, Integer>>();

    /**
     * This comes from the INTERFACE_CREATED broadcast and may be null if the extra is missing.
     * While it is empty, cancelling a connect does not remove a group.
     */
    private String interfaceName;

    private int myRole;

    private int myP2pRef;

    private String currentPeerMac;

    private boolean isApEnabled;

    private Command currentCommand;

    /**
     * When set, a failed connect is answered with a response to the peer. Otherwise the peer is
     * sent a disconnect and local listeners get the failure.
     */
    private boolean isReplyRequired;

    /**
     * Queued commands are dropped whenever P2P becomes unavailable.
     */
    private ConcurrentLinkedQueue<Command> unhandledCommands = new ConcurrentLinkedQueue<Command>();

    /**
     * Upper layer listener for connection results
     */
    public interface Listener {
        /**
         * 当连接成功时，被调用
         *
         * @param role     连接后的角色
         * @param peerMac  对端设备的MAC地址
         * @param peerIpv4 对端设备的IP地址
         */
        void onConnected(int role, String peerMac, String peerIpv4);

        /**
         * 连接失败后，被调用
         *
         * @param reason       失败原因
         * @param peerMac      对端设备的MAC地址
         * @param localCreated 本地创建标识
         */
        void onConnectFailed(int reason, String peerMac, int localCreated);
    }

    /**
     * response to a connect request
     */
    private static class ConnectResponse {
        private int result;

        private int contentType;

        private String respIp;

        private GOInfo goInfo;

        private GCInfo gcInfo;

        /**
         * The result stays 0 until setResult is called, and goInfo and gcInfo stay null until they
         * are set.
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

    /**
     * P2P 广播接收器
     */
    private class P2pLinkBroadcastReceiver extends BroadcastReceiver {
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
                    // A missing extra defaults to 1, which is
                    // WifiP2pManager.WIFI_P2P_STATE_DISABLED, so an intent without a state is
                    // treated as P2P being disabled.
                    if (intent.getIntExtra("wifi_p2p_state", 1) == 1) {
                        Utils.loge("P2pLinkManager",
                                "P2pLinkBroadcastReceiver: onReceive: STATE_CHANGED: p2p disabled!");
                        stateMachine.sendMessage(2);
                        break;
                    }
                    Utils.logi("P2pLinkManager", "P2pLinkBroadcastReceiver: onReceive: STATE_CHANGED: p2p enabled.");
                    // Local information is refreshed on every enable broadcast, even when the
                    // state machine is already active.
                    initInformation();
                    // Only a move out of UnavailableState is triggered. Enable broadcasts in other
                    // states do not restart the queue.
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
                    // A null group means the link is down. AvailableState clears its group data on
                    // it, while the connecting and group-creating states ignore it. The 10 ms
                    // delay queues the event rather than handling it inside the receiver.
                    stateMachine.sendMessageDelayed(10, group, 10L);
                    break;
                }

                case "android.net.wifi.WIFI_AP_STATE_CHANGED": {
                    int apState = intent.getIntExtra("wifi_state", -1);
                    IntLogMessageHelper.logWithValue("wifi ap state : ", apState, "P2pLinkManager");
                    // 13 and 11 are the platform's AP enabled and disabled states. Transitional
                    // states leave isApEnabled unchanged.
                    if (apState == 13) {
                        isApEnabled = true;
                        break;
                    }
                    if (apState == 11) {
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
                    stateMachine.sendMessage(11, connectState, 0);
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
            Utils.logi("P2pLinkManager", "UnavailableState: enter.");
            connectedDevices.clear();
            referenceMap.clear();
            myRole = 5;
            // Pending callers get -7 before the queue is dropped, so no queued command survives
            // into the next available period.
            handleConnectFailed(-7);
            unhandledCommands.clear();
            // A queued 3 would otherwise re-enter AvailableState right after this state was
            // entered.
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
                // Both the enable command and the retry message 3 make P2P available.
                case 1:
                case 3:
                    stateMachine.transition(availableState);
                    break;

                case 98: // CMD_OPEN_AUTH_CONN_SUCC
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
            Utils.logi("P2pLinkManager", "AvailableState: enter.");

            // Whatever ended the previous state, any pending request is reported as -7 before the
            // next queued command starts.
            handleConnectFailed(-7);

            // handleNextCommand runs just below, so a pending 3 would start the queue a second
            // time.
            stateMachine.removeMessages(3);

            handleNextCommand();

            // start the periodic group info update if it is not pending yet
            if (!stateMachine.hasMessage(99)) {
                stateMachine.sendMessage(99);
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
                case 98: // CMD_OPEN_AUTH_CONN_SUCC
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

                case 4:
                    // A connect command that could not be started is skipped so the queue keeps
                    // moving.
                    if (!handleConnectCommand(msg)) {
                        handleNextCommand();
                    }
                    break;

                case 5:
                    // The message is re-posted after the transition so that DisConnectingState,
                    // not this state, handles it.
                    stateMachine.transition(disConnectingState);
                    stateMachine.sendMessage(5, obj);
                    break;

                case 8: // CMD_CONNECT_REQUEST
                    if (!(obj instanceof JSONObject)) {
                        Utils.loge("P2pLinkManager", "AvailableState: CMD_CONNECT_REQUEST: no JSONObject content!");
                        break;
                    }
                    if (!handleConnectRequest((JSONObject) obj)) {
                        // On a rejected request, 3 moves the queue on here. In ConnectingState it
                        // cancels the attempt.
                        stateMachine.sendMessage(3);
                    }
                    break;

                case 16:
                    // Only BroadcastPacket and JSONObject payloads are handled; anything else is
                    // dropped without a log.
                    if (obj instanceof BroadcastPacket) {
                        handleBroadcastConnectRequest((BroadcastPacket) obj);
                    } else {
                        if (obj instanceof JSONObject && !handleFastConnectRequest((JSONObject) obj)) {
                            stateMachine.sendMessage(3);
                        }
                    }
                    break;

                case 14: // CMD_DISCONNECT_REQUEST
                    if (!(obj instanceof JSONObject)) {
                        Utils.loge("P2pLinkManager",
                                "AvailableState: CMD_DISCONNECT_REQUEST: no JSONObject content!");
                        break;
                    }

                    // a command is still in progress, retry later
                    if (currentCommand != null) {
                        Utils.logi("P2pLinkManager",
                                "AvailableState: already processing connectCommand, process 1 s later");
                        // This retries every second with no limit until currentCommand is cleared.
                        stateMachine.sendMessageDelayed(msg.what, obj, 1000L);
                    } else {
                        stateMachine.transition(disConnectingState);
                        stateMachine.sendMessage(14, obj);
                    }
                    break;

                case 15: // CMD_CONNECTION_DISABLED
                    if (!(obj instanceof String)) {
                        Utils.loge("P2pLinkManager", "AvailableState: CMD_CONNECTION_DISABLED: no String content!");
                        break;
                    }
                    handleConnectionDisabled((String) obj);
                    break;

                case 2:
                    stateMachine.transition(unavailableState);
                    break;

                case 10: // CMD_CONNECTION_CHANGED
                    if (!(obj instanceof WifiP2pGroup)) {
                        Utils.logi("P2pLinkManager",
                                "AvailableState: CMD_CONNECTION_CHANGED: no WifiP2pGroup content!");
                        updateP2pGroup(null);
                        break;
                    }
                    updateP2pGroup((WifiP2pGroup) obj);
                    break;

                // Only this state re-arms 99, every 110 s. In other states the message falls to
                // default and the chain stops until enter restarts it.
                case 99:
                    updateP2pGroupInfo();
                    stateMachine.sendMessageDelayed(99, 110000L);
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
                case 16: // CMD_CONNECT_REQUEST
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

                    // The comparison ignores case. While currentPeerMac is null no request
                    // matches, so every request is deferred.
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

                // These commands are re-posted every second for as long as the connection attempt
                // lasts.
                case 8:
                case 9:
                case 14:
                case 15:
                    stateMachine.sendMessageDelayed(msg.what, msg.obj, 1000L);
                    break;

                // A group change while connecting ends the attempt as a failure (-7). The peer
                // either gets a failure response, when it is waiting for a reply, or a disconnect
                // command, with local listeners told.
                case 10: // CMD_CONNECTION_CHANGED
                    if (!(obj instanceof WifiP2pGroup)) {
                        Utils.logi("P2pLinkManager", "ConnectingState: CMD_CONNECTION_CHANGED: "
                                + "no WifiP2pGroup content! ignore it");
                        break;
                    }
                    updateP2pGroup((WifiP2pGroup) obj);
                    if (isReplyRequired) {
                        ConnectResponse connectResponse = new ConnectResponse(3, "");
                        connectResponse.setResult(-7);
                        postConnectResponse(currentPeerMac, connectResponse);
                    } else {
                        postDisconnectCommand(currentPeerMac);
                        handleConnectFailed(-7);
                    }
                    stateMachine.transition(availableState);
                    break;

                case 2:
                    stateMachine.transition(unavailableState);
                    break;

                case 3:
                    // The group is removed only once an interface name is known from
                    // INTERFACE_CREATED.
                    p2pManager.cancelConnect(channel, null);
                    if (!TextUtils.isEmpty(interfaceName)) {
                        sharelinkRemoveGroup();
                    }
                    stateMachine.transition(availableState);
                    break;

                case 98: // CMD_OPEN_AUTH_CONN_SUCC
                    if (!(obj instanceof IAuthConnection)) {
                        Utils.loge("P2pLinkManager",
                                "ConnectingState: CMD_OPEN_AUTH_CONN_SUCC: no IAuthConnection content!");
                        break;
                    }
                    IAuthConnection authConnection = (IAuthConnection) obj;
                    handleReleaseBrAuthConn(authConnection);
                    break;

                case 11: // CMD_CONNECT_STATE_CHANGED
                    // arg1 is 1 for connecting, 2 for connected and 3 for failure; other values
                    // are ignored.
                    if (msg.arg1 == 1) {
                        Utils.logi("P2pLinkManager", "ConnectingState: CMD_CONNECT_STATE_CHANGED: connecting.");
                    } else if (msg.arg1 == 2) {
                        Utils.logi("P2pLinkManager", "ConnectingState: CMD_CONNECT_STATE_CHANGED: connected.");
                        // The role and reference count are set before the IP setup. If that setup
                        // fails, this returns with the devices still in connectingDevices and the
                        // state unchanged.
                        myRole = 3;
                        myP2pRef = 1;
                        if (!configureLocalIpAddr()) {
                            break;
                        }
                        // Every connecting peer is promoted to connected, and only then is the
                        // connecting list cleared.
                        for (Map.Entry<String, String> entry : connectingDevices.entrySet()) {
                            Utils.logi("P2pLinkManager", "ConnectingState: CMD_CONNECT_STATE_CHANGED: mac = "
                                    + CommonUtils.toSecureStringMAC(entry.getKey()) + " value="
                                    + DeviceInfoUtils.toBehindHalfStrForPrint(entry.getValue()));
                            connectedDevices.put(entry.getKey(), entry.getValue());
                        }
                        connectingDevices.clear();

                        // Listeners are told of the connection before the state leaves
                        // ConnectingState.
                        handleConnected();
                        stateMachine.transition(availableState);
                    } else if (msg.arg1 == 3) {
                        Utils.logi("P2pLinkManager", "ConnectingState: CMD_CONNECT_STATE_CHANGED: connect failure!");
                        if (isReplyRequired) {
                            ConnectResponse connectResponse = new ConnectResponse(3, "");
                            connectResponse.setResult(-7);
                            postConnectResponse(currentPeerMac, connectResponse);
                        } else {
                            postDisconnectCommand(currentPeerMac);
                            handleConnectFailed(-7);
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

                // Unlike ConnectingState, cancelling here does not remove a group.
                case 3:
                    p2pManager.cancelConnect(channel, null);
                    stateMachine.transition(availableState);
                    break;

                case 98: // CMD_OPEN_AUTH_CONN_SUCC
                    // Auth connections are retried after 100 ms, not after 1 s like commands, so
                    // they are released soon after group creation ends.
                    stateMachine.sendMessageDelayed(msg.what, msg.obj, 100L);
                    break;

                case 8:
                case 9:
                case 14:
                case 15:
                case 16:
                    stateMachine.sendMessageDelayed(msg.what, msg.obj, 1000L);
                    break;

                case 10: // CMD_CONNECTION_CHANGED
                    if (!(obj instanceof WifiP2pGroup)) {
                        Utils.logi("P2pLinkManager", "GroupCreatingState: CMD_CONNECTION_CHANGED: "
                                + "no WifiP2pGroup content! ignore it");
                        break;
                    }
                    WifiP2pGroup group = (WifiP2pGroup) obj;
                    updateP2pGroup(group);
                    // A fast-created group has its own completion check. In both paths a true
                    // result keeps this state, waiting for a further group update. A false result
                    // returns to AvailableState.
                    if (currentCommand != null && currentCommand.isP2pGroupFastcreated()) {
                        if (handleWaitFastGroupCreated(group)) {
                            break;
                        }
                    } else if (handleGroupCreated()) {
                        break;
                    }
                    stateMachine.transition(availableState);
                    break;

                // Connect state events are only logged here; group creation finishes through
                // message 10.
                case 11: // CMD_CONNECT_STATE_CHANGED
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
