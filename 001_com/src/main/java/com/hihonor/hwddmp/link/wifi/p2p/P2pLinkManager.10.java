package com.hihonor.hwddmp.link.wifi.p2p;

import android.net.wifi.p2p.WifiP2pGroup;
import android.os.Message;
import android.text.TextUtils;
import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.connection.util.State;
import com.hihonor.hwddmp.connection.util.StateMachine;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.utils.CommonUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.json.JSONObject;
import unnamed.IntLogStringBuilderHelper;

public class P2pLinkManager {
    private Command currentCommand;

    private String currentPeerMac;

    private boolean isWaitingReUse;

    private String myMac;

    private StateMachine stateMachine;

    private UnavailableState unavailableState = new UnavailableState();

    private AvailableState availableState = new AvailableState();

    /**
     * Commands waiting their turn; message 1 takes them one at a time, and poll returns null when
     * the queue is empty.
     */
    private ConcurrentLinkedQueue<Command> unhandledCommands = new ConcurrentLinkedQueue<>();

    /**
     * Wire form of a P2P connection broadcast; the position constants give the byte offsets that
     * getBytesCode writes.
     */
    private static class BroadcastPacket {
        /**
         * Flag bits carried in byte 0 of the packet.
         */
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

        /**
         * Equals the bytes getBytesCode writes: 5 header bytes + 6 GO MAC + 4 GO IP + 2 port + 6
         * target MAC + 4 target IP = 27.
         */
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
         * Builds the fixed 27-byte broadcast: byte 0 flags, byte 1 sequence, byte 2 command type,
         * bytes 3-4 frequency, 5-10 GO MAC, 11-14 GO IP, 15-16 GO listen port, 17-22 target MAC,
         * 23-26 target IP. Returns an empty array when a MAC cannot be encoded or parsing throws,
         * so callers must treat length 0 as failure.
         */
        byte[] getBytesCode() {
            List<Byte> listByte = new ArrayList<>();
            byte[] arrayByte;
            try {
                byte cmdType = 0;
                // The listen-port bit tells the receiver that bytes 15-16 carry a real port.
                if (goListenPort > 0) {
                    cmdType |= BIT_LISTEN_PORT;
                }
                listByte.add(cmdType);
                // The sequence byte stays 0 in packets built here.
                listByte.add((byte) 0);
                // Only the low 8 bits of commandType fit in the packet.
                listByte.add((byte) (commandType & 0xff));
                // Frequency goes out big-endian in two bytes, so only its low 16 bits survive;
                // 5745 (0x1671) becomes 0x16, 0x71.
                listByte.add((byte) (freq >> 8 & 0xff));
                listByte.add((byte) (freq & 0xff));
                byte[] goMacBytes = macTobytes(goMac);
                // Also catches a null or empty goMac, which macTobytes turns into a zero-length
                // array.
                if (goMacBytes.length != MAC_BYTES_LEN) {
                    Utils.loge("P2pLinkManager", "getBytesCode: goMacBytes len = " + goMacBytes.length);
                    return new byte[0];
                }
                listByte.addAll(Arrays.asList(CommonUtils.toObjects(goMacBytes)));
                // A missing IP is written as four zero bytes so the target fields keep their fixed
                // offsets.
                if (goIp != null && !"".equals(goIp)) {
                    listByte.addAll(Arrays.asList(CommonUtils.toObjects(CommonUtils.getIPBytes(goIp))));
                } else {
                    listByte.add((byte) 0);
                    listByte.add((byte) 0);
                    listByte.add((byte) 0);
                    listByte.add((byte) 0);
                }
                // Port is big-endian too; 8080 (0x1F90) becomes 0x1F, 0x90. A port of 0 leaves the
                // listen-port flag in byte 0 clear.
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

        byte[] macTobytes(String mac) {
            if (mac == null || "".equals(mac)) {
                Utils.loge("P2pLinkManager", "macTobytes: mac = null!");
                return new byte[0];
            }
            String[] macAddress = mac.split(":");
            byte[] macAddressBytes = new byte[6];
            for (int i = 0; i < 6; i++) {
                // Groups are parsed as hex and narrowed to a byte keeping the bit pattern: "ff" is
                // 255 and becomes -1. Only the first six colon-separated groups are read.
                macAddressBytes[i] = (Integer.valueOf(macAddress[i], 16)).byteValue();
            }
            return macAddressBytes;
        }

        public void setSrcDeviceId(String deviceId) {
            srcDeviceId = deviceId;
        }
    }

    /**
     * One queued connect or disconnect request together with its per-attempt progress flags.
     */
    private static class Command {
        private boolean isBridgeSupported;

        private boolean isConnectCommand;

        private int expectedRole;

        private Listener listener;

        private int pid;

        private int requestId;

        private String targetMac;

        /**
         * Stays 0 until setFinalFreq is called.
         */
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
            // Start of the period that getConnectDelay measures.
            startTime = System.currentTimeMillis();
        }

        public int getAuthConnState() {
            return authConnState;
        }

        /**
         * Milliseconds since the command was created, measured on the wall clock, so a clock
         * change shifts the value.
         */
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
     * result is 0 until setResult is called.
     */
    private static class ConnectResponse {
        private int contentType;

        private GCInfo gcInfo;

        private GOInfo goInfo;

        private String respIp;

        private int result;

        ConnectResponse(int type, String ip) {
            contentType = type;
            respIp = ip;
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

        void setGcInfo(GCInfo info) {
            gcInfo = info;
        }

        void setGoInfo(GOInfo info) {
            goInfo = info;
        }

        public void setResult(int respResult) {
            result = respResult;
        }
    }

    private static class GCInfo {
        private String channelsInString;

        private String gcMac;

        private String goMac;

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
     * Reports the outcome of a command to its requester, keyed by the requester's pid.
     */
    public interface Listener {
        void onConnected(int pid, String address, String conneTargetDeviceId);

        void onConnectFailed(int pid, String address, int resultCode);
    }
    
    /**
     * Entered while a P2P link is torn down. New connect work is postponed, and the state ends
     * when the group disappears, the peer finishes or the 15 s timeout fires.
     */
    private class DisConnectingState implements State {
        private boolean isDisconnectCmdProcessing;

        @Override
        public void enter() {
            Utils.logi("P2pLinkManager", "DisConnectingState: enter.");
            // Reset on every entry so a finished disconnect does not block queued commands.
            isDisconnectCmdProcessing = false;
        }

        @Override
        public void processMessage(Message msg) {
            IntLogStringBuilderHelper.appendAndLog(
                new StringBuilder("DisConnectingState: processMessage: msg.what = "), msg.what, "P2pLinkManager");
            Object obj = msg.obj;
            switch (msg.what) {
                case 10: // CMD_CONNECTION_CHANGED
                    if (!(obj instanceof WifiP2pGroup)) {
                        Utils.logi("P2pLinkManager",
                            "DisConnectingState: CMD_CONNECTION_CHANGED: no WifiP2pGroup content!");
                        updateP2pGroup(null);
                        // The group is gone, so the disconnect is done; the pending timeout is
                        // removed so it cannot fire later in availableState.
                        stateMachine.removeMessages(3);
                        stateMachine.transition(availableState);
                    } else {
                        updateP2pGroup((WifiP2pGroup) obj);
                    }
                    break;
                case 14: // CMD_DISCONNECT_REQUEST
                    if (!(obj instanceof JSONObject)) {
                        Utils.loge("P2pLinkManager",
                            "DisConnectingState: CMD_DISCONNECT_REQUEST: no JSONObject content!");
                        return;
                    }
                    // A duplicate request is still answered, flagged as duplicate, without
                    // restarting the timer.
                    if (isDisconnectCmdProcessing) {
                        Utils.logi("P2pLinkManager", "DisConnectingState: process duplicate disconnect request now");
                        handleDisconnectRequest((JSONObject) obj, true);
                    } else {
                        isDisconnectCmdProcessing = true;
                        // Only the first disconnect request arms the 15 s timeout; duplicates
                        // reuse it rather than extending it.
                        stateMachine.sendMessageDelayed(3, 15000L);
                        handleDisconnectRequest((JSONObject) obj, false);
                    }
                    break;
                case 19: // CMD_DISCONNECT_RESPONSE
                    if (!(obj instanceof JSONObject)) {
                        Utils.loge("P2pLinkManager",
                            "WaitingInfoState: CMD_DISCONNECT_RESPONSE: no JSONObject content!");
                        return;
                    }
                    if (!handleDisconnectResponse((JSONObject) obj)) {
                        // A false result ends the disconnect; the timeout is cancelled before
                        // leaving, for the same reason.
                        stateMachine.removeMessages(3);
                        stateMachine.transition(availableState);
                    }
                    break;
                case 2:
                    stateMachine.transition(unavailableState);
                    break;
                case 3: // waiting for the disconnect response timed out
                    // Stays in this state when the timeout handler returns true.
                    if (!handleWaitDisconRespTimeout()) {
                        stateMachine.transition(availableState);
                    }
                    break;
                case 98: // CMD_OPEN_AUTH_CONN_SUCC
                    if (!(obj instanceof IAuthConnection)) {
                        Utils.loge("P2pLinkManager",
                            "DisConnectingState: CMD_OPEN_AUTH_CONN_SUCC: no IAuthConnection content!");
                        return;
                    }
                    IAuthConnection conn = (IAuthConnection) obj;
                    handleReleaseBrAuthConn(conn);
                    break;
                case 4:
                case 8:
                case 16:
                    // retry later
                    stateMachine.sendMessageDelayed(msg.what, msg.obj, 1000);
                    break;
                case 15: // CMD_CONNECTION_DISABLED
                    if (!(obj instanceof String)) {
                        Utils.loge("P2pLinkManager",
                            "DisConnectingState: CMD_CONNECTION_DISABLED: no String content!");
                        return;
                    }
                    handleConnectionDisabled((String) obj);
                    break;
                case 5: // disconnect command
                    // Set before handling so a following message 1 does not take another command
                    // from the queue meanwhile.
                    isDisconnectCmdProcessing = true;
                    handleDisconnectCommand(msg);
                    break;
                case 1: // continue with the next queued command
                    // Queued commands are taken only while no disconnect is in progress.
                    if (isDisconnectCmdProcessing) {
                        Utils.loge("P2pLinkManager", "DisConnectingState: already disconnecting!");
                        return;
                    }
                    Command command = unhandledCommands.poll();
                    // An empty queue means nothing is left to do here.
                    if (command == null) {
                        Utils.loge("P2pLinkManager", "DisConnectingState: command = null!");
                        stateMachine.transition(availableState);
                        return;
                    }
                    if (command.isConnectCommand()) {
                        // Connect commands are delayed by 1 s; in this state message 4 keeps being
                        // re-posted until the state machine leaves DisConnectingState.
                        stateMachine.sendMessageDelayed(4, command, 1000L);
                    } else {
                        stateMachine.sendMessage(5, command);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Waits for the peer's connect request or response after sending ours. Replies from other
     * devices are re-posted, and message 3 ends the wait.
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
                case 8: // CMD_REQUEST_INFO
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
                    // Only a request from the device we are already connecting to is a crossed
                    // request; anything else waits.
                    if (currentCommand != null && peerMac.equalsIgnoreCase(currentCommand.getTargetMac())) {
                        // Both devices run this same string comparison, so exactly one side
                        // reverts: the one whose MAC sorts lower drops its own request and answers
                        // the peer's. The higher side ignores the peer's request and keeps waiting
                        // for its own answer. Both sides must format MACs alike for the order to
                        // agree.
                        if (myMac.compareToIgnoreCase(peerMac) < 0) {
                            // Set before handling the peer request so that request is processed as
                            // a reuse of the pending link.
                            isWaitingReUse = true;
                            Utils.loge("P2pLinkManager", "WaitingInfoState: revert!");
                            if (!handleConnectRequest(peerRequest)) {
                                stateMachine.transition(availableState);
                            }
                        }
                    } else {
                        // A request from another device is re-posted every second until this state
                        // is left.
                        stateMachine.sendMessageDelayed(msg.what, msg.obj, 1000);
                    }
                    break;
                case 9: // CMD_RESPONSE_INFO
                    if (!(obj instanceof JSONObject)) {
                        Utils.loge("P2pLinkManager", "WaitingInfoState: CMD_RESPONSE_INFO: no JSONObject content!");
                        return;
                    }
                    JSONObject responseJson = (JSONObject) obj;
                    String mac = responseJson.optString("KEY_MAC", "");
                    // A response counts only if it comes from currentPeerMac; other responses are
                    // re-posted each second until the timeout (message 3) ends the wait.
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
                case 10: // CMD_CONNECTION_CHANGED
                    // Unlike DisConnectingState, losing the group here does not leave the state;
                    // the info timeout still decides.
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
                    // Timeout cleanup runs before the transition to availableState.
                    handleWaitingInfoStateTimeout();
                    stateMachine.transition(availableState);
                    break;
                case 15: // CMD_CONNECTION_DISABLED
                    if (!(obj instanceof String)) {
                        Utils.loge("P2pLinkManager", "WaitingInfoState: CMD_CONNECTION_DISABLED: no String content!");
                        return;
                    }
                    handleConnectionDisabled((String) obj);
                    break;
                case 98: // CMD_OPEN_AUTH_CONN_SUCC
                    if (!(obj instanceof IAuthConnection)) {
                        Utils.loge("P2pLinkManager",
                            "WaitingInfoState: CMD_OPEN_AUTH_CONN_SUCC: no IAuthConnection content!");
                        return;
                    }
                    IAuthConnection conn = (IAuthConnection) obj;
                    handleBrAuthConnOpened(conn);
                    break;
                case 14:
                case 16:
                    // retry later
                    stateMachine.sendMessageDelayed(msg.what, msg.obj, 1000);
                    break;
                case 13: // CMD_CTRL_CHL_HANDSHAKE
                    if (!(obj instanceof String)) {
                        Utils.loge("P2pLinkManager", "WaitingInfoState: CMD_CTRL_CHL_HANDSHAKE: no String content!");
                        return;
                    }
                    handleHandshakeInfo((String) obj);
                    break;
                case 17: // CMD_CONNECTION_ENABLED
                    if (!(obj instanceof String)) {
                        Utils.loge("P2pLinkManager", "WaitingInfoState: CMD_CONNECTION_ENABLED: no String content!");
                        return;
                    }
                    handleP2pConnectionConnected((String) obj);
                    break;
                case 18: // CMD_REUSE_RESPONSE
                    if (!(obj instanceof JSONObject)) {
                        Utils.loge("P2pLinkManager", "WaitingInfoState: CMD_REUSE_RESPONSE: no JSONObject content!");
                        return;
                    }
                    JSONObject reqJson = (JSONObject) obj;
                    if (!handleReuseResponse(reqJson)) {
                        // A failed reuse cancels the pending timeout before leaving, so it cannot
                        // fire in availableState.
                        stateMachine.removeMessages(3);
                        stateMachine.transition(availableState);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
