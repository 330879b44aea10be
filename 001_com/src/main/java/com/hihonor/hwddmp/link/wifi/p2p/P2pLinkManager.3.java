package com.hihonor.hwddmp.link.wifi.p2p;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Message;
import android.text.TextUtils;
import com.hihonor.android.net.wifi.p2p.WifiP2pManagerCommonEx;
import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.util.StateMachine;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.P2pInfo;
import com.hihonor.hwddmp.utils.CommonUtils;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

import unnamed.IntLogMessageHelper;
import unnamed.StringBuilderLogHelper;
import unnamed.IntLogStringBuilderHelper;

/**
 * P2pLinkManager is the interface to create p2p link
 */
public class P2pLinkManager {
    private ReportConstructErrorType mReportConstructErrorType = null;

    private WifiP2pManager p2pManager;

    private WifiP2pManager.Channel channel;

    private String myMac;

    private String myIp = "";

    private String currentPeerMac;

    private String connectingGoIp;

    private String connectingGoMac;

    private String connectingRealGoMac = "";

    private int connectingGoPort;

    private String connectingGoType;

    private int p2pFrequency;

    private int myRole;

    /**
     * Counts successful link shares. Incremented only in the sharelinkReuse success callback.
     */
    private int myP2pRef;

    /**
     * Maps a connected peer's P2P MAC to its IP. An empty IP means another service holds the link.
     */
    private ConcurrentHashMap<String, String> connectedDevices = new ConcurrentHashMap<>();

    /**
     * Peers being joined, P2P MAC to IP. Cleared entirely when a group connect fails.
     */
    private ConcurrentHashMap<String, String> connectingDevices = new ConcurrentHashMap<>();

    private Command currentCommand;

    private ConnectRequest currentRequest;

    private ConnectResponse currentResponse;

    private boolean isReplyRequired;

    private boolean isWaitingConnection;

    private StateMachine stateMachine;

    private Context context;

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

    /**
     * Content type 1 carries GOInfo, 2 carries GCInfo, and 3 carries only a result code with an
     * optional IP.
     */
    private static class ConnectResponse {
        private int contentType;

        private String respIp;

        private int result;

        private GCInfo gcInfo;

        private GOInfo goInfo;

        /**
         * Constructor with parameter
         *
         * @param contentType content type
         * @param respIp response ip
         */
        ConnectResponse(int contentType, String respIp) {
            this.contentType = contentType;
            this.respIp = respIp;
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

        int getContentType() {
            return contentType;
        }

        String getRespIp() {
            return respIp;
        }

        public int getResult() {
            return result;
        }

        GCInfo getGcInfo() {
            return gcInfo;
        }

        GOInfo getGoInfo() {
            return goInfo;
        }
    }

    /**
     * Only the GC MAC can change after construction.
     */
    private static class GCInfo {
        private String gcMac;

        private String goMac;

        private String channelsInString;

        private int stationFrequency;

        private boolean isWideBandSupported;

        /**
         * Constructor with parameter
         *
         * @param gcMac GC mac address
         * @param goMac GO mac address
         * @param channelsInString GC channel
         * @param stationFrequency GC frequency
         * @param isWideBandSupported if 80M bandwidth is supported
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

    private WaitingInfoState waitingInfoState = new WaitingInfoState();

    private GroupCreatingState groupCreatingState = new GroupCreatingState();

    private ConnectingState connectingState = new ConnectingState();

    private ConcurrentHashMap<String, IAuthConnection> connectionRepository = new ConcurrentHashMap<>();

    private boolean isApEnabled;

    /**
     * Handles a local connect command. A non-Command payload returns false without touching state.
     * A valid one replaces currentCommand and sets the target as currentPeerMac.
     */
    private boolean handleConnectCommand(Message msg) {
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
        // An unknown peer gets a new connection. A known one reuses the link only if the roles are
        // compatible.
        if (!connectedDevices.containsKey(currentPeerMac)) {
            return handleRealConnectCommand();
        } else {
            int expectedRole = currentCommand.getExpectedRole();
            Utils.loge("P2pLinkManager",
                IntLogMessageHelper.buildMessage("expectedRole=", expectedRole, ", myRole=")
                    .append(myRole).toString());
            // Only these combinations may reuse an existing link: peer expects 3 while this side
            // is not 2, peer expects 2 while this side is 2, peer expects 1, or the command is a
            // fast connect. Anything else fails with -1 instead of reusing.
            if ((expectedRole != 3 || myRole == 2) && (expectedRole != 2
                || myRole != 2) && expectedRole != 1 && !currentCommand.isFastConnect()) {
                Utils.loge("P2pLinkManager", "handleConnectCommand: connected with mismatched role!");
                handleConnectFailed(-1);
                return false;
            }
            Utils.logi("P2pLinkManager", "handleConnectCommand: connected with right role.");
            // An empty IP for a connected peer marks the link as held by another service, so it
            // cannot be reused (-9).
            if (TextUtils.isEmpty(connectedDevices.get(currentPeerMac))) {
                Utils.loge("P2pLinkManager", "handleConnectCommand: P2P link is used by another service.");
                handleConnectFailed(-9);
                return false;
            }
            reuseLink(currentCommand.pid, currentPeerMac);
            return true;
        }
    }

    private void handleConnectFailed(int reason) {
        // The peer MAC is captured before it is cleared, because the error report at the end still
        // needs it.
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
        // State 1 is set by handleBrAuthConnOpenedPC once the auth connection to the target
        // opened. Only then is there a connection in connectionRepository to close.
        if (this.currentCommand.isFastConnect() && this.currentCommand.getAuthConnState() == 1) {
            BusManager.closeAuthConn(connectionRepository.get(this.currentCommand.getTargetMac()));
        }
        // The listener is called before currentCommand is cleared, because the request id and
        // target are read from it here.
        listener.onConnectFailed(this.currentCommand.getRequestId(), this.currentCommand.getTargetMac(), reason);
        ReportConstructErrorType errorReporter = this.mReportConstructErrorType;
        if (errorReporter != null) {
            errorReporter.reportConnectException(CommonUtils.toSecureStringMAC(peerMac), 3, reason);
        }
        this.currentCommand = null;
    }

    private void handleConnectGroupFailed(int reason) {
        // Any group-connect failure drops all pending connecting entries, not just the current
        // peer's.
        connectingDevices.clear();
        if (reason == 1) {
            StringBuilderLogHelper.logWithValue("connectGroup failed since p2p is unsupported, code=", reason,
                "P2pLinkManager");
        } else if (reason == 2) {
            StringBuilderLogHelper.logWithValue("connectGroup failed since p2p maybe used by other service, code=",
                reason, "P2pLinkManager");
            if (isApEnabled) {
                Utils.loge("P2pLinkManager", "ap is enabled, p2p connect fail");
                // With no local command, this side was answering a peer's request. In that case
                // the peer is told -13 directly, and handleConnectFailed only clears state. Reason
                // 1 and other codes just log and notify nobody.
                if (currentCommand == null && isReplyRequired) {
                    postConnectGroupFail(-13);
                }
                handleConnectFailed(-13);
            }
        } else {
            StringBuilderLogHelper.logWithValue("connectGroup failed, code=", reason, "P2pLinkManager");
        }
    }

    private boolean handleConnectRequest(JSONObject root) {
        // The version defaults to 2 and is used only for logging.
        int version = root.optInt("KEY_VERSION", 2);
        currentPeerMac = root.optString("KEY_MAC", "");
        String peerIp = root.optString("KEY_IP", "");
        Utils.logi("P2pLinkManager",
            IntLogMessageHelper.buildMessage("handleConnectRequest: version = ", version, ", peerMac = ")
                .append(CommonUtils.toSecureStringMAC(currentPeerMac)).append(", peerIp = ")
                .append(DeviceInfoUtils.toBehindHalfStrForPrint(peerIp)).toString());
        // A peer-initiated request always needs an answer, whichever branch handles it.
        isReplyRequired = true;
        currentRequest = jsonToConnectRequest(root);
        int peerRole = currentRequest.getRole();
        int expectedRole = currentRequest.getExpectedRole();
        boolean peerBridgeSupported = currentRequest.isBridgeSupported();
        int contentType = currentRequest.getContentType();
        String peerGoMac = "";
        // The peer's GO MAC comes from GOInfo for content type 1 and from GCInfo otherwise. It
        // stays empty if the matching info is absent.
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
            // Any final role other than 2, 3 or 4 is sent back to the peer as the result of a
            // result-only (type 3) response, so the role value doubles as the failure code.
            default:
                ConnectResponse connectResponse = new ConnectResponse(3, "");
                connectResponse.setResult(myFinalRole);
                return postConnectResponse(currentPeerMac, connectResponse);
        }
    }

    /**
     * Requires GC info from the peer (type 2). Type 1 gets -5, and missing GC info gets -11.
     */
    private boolean handleConnectRequestAsGO(ConnectRequest request) {
        GCInfo gcInfo = null;
        if (request.getContentType() != 2) {
            Utils.loge("P2pLinkManager", "handleConnectRequestAsGO: CONTENT_TYPE_GO_INFO.");
            ConnectResponse connectResponse = new ConnectResponse(3, "");
            connectResponse.setResult(-5);
            postConnectResponse(currentPeerMac, connectResponse);
            return false;
        } else {
            Utils.logi("P2pLinkManager", "handleConnectRequestAsGO: CONTENT_TYPE_GC_INFO.");
            gcInfo = request.getGcInfo();
            if (gcInfo == null) {
                Utils.loge("P2pLinkManager", "handleConnectRequestAsGO: gcInfo = null!");
                ConnectResponse connectResponse = new ConnectResponse(3, "");
                connectResponse.setResult(-11);
                postConnectResponse(currentPeerMac, connectResponse);
                return false;
            }
            // Already 2: answer at once with our IP and GO info for this GC. The share count is
            // bumped only after the reply was posted. Otherwise a group is created first and the
            // reply waits for it.
            if (myRole == 2) {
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
                // Removing pending message 3 before re-arming it keeps only one deadline queued
                // across state changes; the same pattern is used at every transition below.
                stateMachine.removeMessages(3);
                stateMachine.transition(groupCreatingState);
                stateMachine.sendMessageDelayed(3, 5000L);
                return true;
            }
        }
    }

    private boolean handleConnectRequestAsGC(ConnectRequest request) {
        // When the peer also sent GC info, this side answers with its own GC info (type 2) and
        // returns true even if posting fails.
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
            connectResponse.setResult(-10);
            postConnectResponse(currentPeerMac, connectResponse);
            return false;
        }
        // connectGroup returns 0 on success. Any other value is passed to the peer unchanged as
        // the result code.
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
        boolean isConnRequestHandled = false;
        if (request.getContentType() == 1) {
            Utils.logi("P2pLinkManager", "handleConnectRequestAsBridgeGC: CONTENT_TYPE_GO_INFO.");
            GOInfo goInfo = request.getGoInfo();
            if (goInfo == null) {
                Utils.loge("P2pLinkManager", "handleConnectRequestAsBridgeGC: goInfo = null!");
                ConnectResponse connectResponse = new ConnectResponse(3, "");
                connectResponse.setResult(-10);
                postConnectResponse(currentPeerMac, connectResponse);
                return false;
            }
            // In role 5 this side joins the peer's group and records the peer's IP as connecting.
            // In any other role it cannot join a second group, so it only checks whether both
            // already share the same GO.
            if (myRole == 5) {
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
                // Same GO on both sides: the link is reused and success is reported with our IP.
                // The method still returns false, because no new connection is pending.
                if (!TextUtils.isEmpty(myGoMac) && myGoMac.equalsIgnoreCase(peerGoMac)) {
                    ConnectResponse connectResponse = new ConnectResponse(3, myIp);
                    connectResponse.setResult(0);
                    sharelinkReuse();
                    postConnectResponse(currentPeerMac, connectResponse);
                    isConnRequestHandled = false;
                } else {
                    ConnectResponse connectResponse = new ConnectResponse(3, myIp);
                    connectResponse.setResult(-4);
                    postConnectResponse(currentPeerMac, connectResponse);
                    isConnRequestHandled = false;
                }
            }
            return isConnRequestHandled;
        }
        return handleConnectRequestAsBridgeGCWithGcInfo(request);
    }

    /**
     * Missing GC info is answered with -11.
     */
    private boolean handleConnectRequestAsBridgeGCWithGcInfo(ConnectRequest request) {
        boolean isConnRequestHandled;
        Utils.logi("P2pLinkManager", "handleConnectRequestAsBridgeGC: "
            + "CONTENT_TYPE_GC_INFO.");
        GCInfo gcInfo = request.getGcInfo();
        if (gcInfo == null) {
            Utils.loge("P2pLinkManager", "handleConnectRequestAsBridgeGC: " + "gcInfo = null!");
            ConnectResponse connectResponse = new ConnectResponse(3, "");
            connectResponse.setResult(-11);
            postConnectResponse(currentPeerMac, connectResponse);
            isConnRequestHandled = false;
        } else {
            // Acting as the bridge, the GC's info is forwarded to our own GO in a new
            // content-type-2 request that keeps the peer's roles and bridge flag. The reply then
            // arrives later while in waitingInfoState, with a 16000 ms deadline.
            ConnectRequest reqToGo = new ConnectRequest(2,
                request.getRole(), request.getExpectedRole(), request.isBridgeSupported());
            reqToGo.setGcInfo(gcInfo);
            // currentPeerMac is switched to this side's GO so the relayed request goes there. The
            // failure reply below must therefore address the GC through gcInfo.getGcMac(), not
            // through currentPeerMac.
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
                connectResponse.setResult(-12);
                postConnectResponse(gcInfo.getGcMac(), connectResponse);
                isConnRequestHandled = false;
            }
        }
        return isConnRequestHandled;
    }

    private boolean handleConnectResponse(JSONObject root) {
        int version = root.optInt("KEY_VERSION", 2);
        currentPeerMac = root.optString("KEY_MAC", "");
        Utils.logi("P2pLinkManager",
            IntLogMessageHelper.buildMessage("handleConnectResponse: version = ", version, ", peerMac = ")
                .append(CommonUtils.toSecureStringMAC(currentPeerMac)).toString());
        currentResponse = jsonToConnectResponse(root);
        // A successful result-only response for a peer that is not yet in connectedDevices is not
        // handled now, unless this side is 3. It is requeued as message 9 with the same JSON after
        // 100 ms.
        if (currentResponse.getContentType() == 3) {
            int result = currentResponse.getResult();
            if (result == 0) {
                if (!(connectedDevices.containsKey(currentPeerMac)) && myRole != 3) {
                    stateMachine.sendMessageDelayed(9, root, 100L);
                    return true;
                }
            }
        }

        Command command = currentCommand;
        // Fast-connect failures take their own path before the role dispatch, so the per-role
        // handlers only see fast-connect responses whose result is 0.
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
        if (TextUtils.isEmpty(mac)) {
            Utils.loge("P2pLinkManager", "handleConcurrentConnected: mac = null!");
            return;
        }
        // The peer must accept the reuse message before the local link share is requested. If
        // posting fails, nothing is shared.
        if (!postReuse(mac)) {
            Utils.loge("P2pLinkManager", "handleConcurrentConnected: postReuse failure!");
            return;
        }
        WifiP2pManagerCommonEx.sharelinkReuse(context, channel,
            new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    // The reference count grows only when the platform confirms the share; a
                    // failure leaves it unchanged.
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
        DeviceInfo peerDeviceInfo = BusManager.getDeviceInfo(packet.getSrcDeviceId());
        if (peerDeviceInfo == null) {
            Utils.loge("P2pLinkManager", "handleBroadcastConnectRequest: peerDeviceInfo = null!");
            return;
        }
        // Lowercased so that it matches the map keys used for connecting peers.
        currentPeerMac = peerDeviceInfo.getP2pMac().toLowerCase();
        // The broadcaster is evaluated as a peer that is 2, expects 2 and supports bridging. The
        // packet is acted on only if that makes this side 3.
        int myFinalRole = getFinalRoleWithPeerExpectedRole(2, 2, currentPeerMac, true);
        if (myFinalRole != 3) {
            IntLogMessageHelper.logWithValue("handleBroadcastConnectRequest:ignore, myFinalRole = ", myFinalRole,
                "P2pLinkManager");
            return;
        }
        P2pInfo peerP2pInfo = peerDeviceInfo.getP2pInfo();
        // Joining needs both the peer's SSID and password. Without either, the broadcast is
        // ignored and the state is left untouched.
        if (TextUtils.isEmpty(peerP2pInfo.getSsid()) || TextUtils.isEmpty(peerP2pInfo.getPassword())) {
            Utils.loge("P2pLinkManager", "handleBroadcastConnectRequest: peer ssid or password is empty");
            return;
        }
        // connectingRealGoMac, taken from the packet, is the address used to join. connectingGoMac
        // keeps the peer's lowercased P2P MAC as the map key.
        connectingRealGoMac = packet.getGoMac();
        // Peer discovery is stopped before the join is started.
        p2pManager.stopPeerDiscovery(channel, null);
        p2pFrequency = packet.getFreq();
        connectingGoIp = packet.getGoIp();
        connectingGoMac = currentPeerMac;
        myIp = packet.getTargetIp();
        // A positive port in the packet wins; zero or negative falls back to the port from the
        // peer's P2pInfo.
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
        if (peerDeviceInfo.getDeviceTypeId() == DeviceInfoUtils.DeviceTypeEnum.PC.toNumber()) {
            connectingGoType = "PC";
            connectInfo = StringBuilderLogHelper.newBuilder(connectInfo).append(System.lineSeparator())
                .append("1").toString();
        }
        Utils.logi("P2pLinkManager",
            "handleBroadcastConnectRequest:connect " + CommonUtils.toSecureStringMAC(connectingRealGoMac)
                + " freq=" + packet.getFreq() + " goType=" + connectingGoType + " goPort="
                + DeviceInfoUtils.toFrontPortStrForPrint(connectingGoPort));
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
        String receivedTargetMac = packet.getTargetMac();
        // Packets addressed to another MAC (compared case-insensitively) are dropped before any
        // state is touched.
        if (!(receivedTargetMac.equalsIgnoreCase(myMac))) {
            Utils.loge("P2pLinkManager", "handleBroadcastPacket: not target device = "
                + CommonUtils.toSecureStringMAC(receivedTargetMac));
            return;
        } else {
            Utils.logi("P2pLinkManager", "handleBroadcastPacket:receive BroadcastPacket from "
                + CommonUtils.toSecureStringMAC(info.getP2pMac()));
        }
        int commandType = packet.getCommandType();
        // The sender's UDID is stamped on the packet so that handleBroadcastConnectRequest can
        // look up its DeviceInfo.
        packet.setSrcDeviceId(info.getDeviceUdid());
        switch (commandType) {
            case 16:
                stateMachine.sendMessage(16, packet);
                break;
            default:
                StringBuilderLogHelper.logWithValue("handleBroadcastPacket: unsupportted command type=",
                    commandType, "P2pLinkManager");
                break;
        }
    }

    private void handleBrAuthConnOpenedPC(IAuthConnection conn) {
        // Auth connections opened outside connectingState are left as they are.
        if (stateMachine.getCurrentState() != connectingState) {
            return;
        }
        Command command = currentCommand;
        if (command == null) {
            // With no command to own it, the newly opened auth connection is closed.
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
        // Marks the auth connection as open for this command, so a later failure closes it.
        command.setAuthConnState(1);

        // The request is resent over the auth connection only if it first went out by broadcast
        // and has not been sent this way yet.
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
}
