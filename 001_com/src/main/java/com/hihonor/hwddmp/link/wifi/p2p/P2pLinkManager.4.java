package com.hihonor.hwddmp.link.wifi.p2p;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Message;
import com.hihonor.android.net.wifi.p2p.WifiP2pManagerCommonEx;
import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.util.StateMachine;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.connection.util.Waiter;
import com.hihonor.hwddmp.connection.wifi.p2p.P2pManager;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.utils.CommonUtils;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

import unnamed.IntLogMessageHelper;
import unnamed.StringBuilderLogHelper;
import unnamed.IntLogStringBuilderHelper;

public class P2pLinkManager {
    private static final String TAG = "P2pLinkManager";

    private static final int CONNECT_TIME_OUT = 16000;

    private static final int CONNECTING_TIME_OUT = 15000;

    private static final int CREATE_GROUP_TIME_OUT = 5000;

    private static final int DISCONNECT_TIME_OUT = 15000;

    private static final int DISCONNECT_SINGLE_TIME_OUT = 3000;

    private static final int ONE_SECOND_MILLIS = 1000;

    private static final int DELAY_HUNDRED_MILLIS = 100;

    /**
     * Link parameters a GC sends so the group can be created. The station frequency and wide-band
     * flag describe that side's radio.
     */
    private static class GCInfo {

        private String gcMac;

        private String channelsInString;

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

        String getGcMac() {
            return gcMac;
        }

        void setGcMac(String gcMac) {
            this.gcMac = gcMac;
        }

        String getChannelsInString() {
            return channelsInString;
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
    }

    /**
     * A connect reply. From the handlers, content type 1 carries GO info, 2 carries GC info and 3
     * carries a result. The result stays 0 (success) unless set.
     */
    private static class ConnectResponse {
        private int contentType;

        private String respIp;

        private GOInfo goInfo;

        private GCInfo gcInfo;

        private int result;

        ConnectResponse(int contentType, String respIp) {
            this.contentType = contentType;
            this.respIp = respIp;
        }

        int getContentType() {
            return contentType;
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

        GOInfo getGoInfo() {
            return goInfo;
        }

        GCInfo getGcInfo() {
            return gcInfo;
        }

        public void setResult(int result) {
            this.result = result;
        }

        public int getResult() {
            return result;
        }
    }

    // data
    private String myIp = "";

    private String myMac;

    private String connectingGoMac;

    private int connectingGoPort;

    private String connectingGoIp;

    private String connectingGoType;

    private int myRole;

    private String currentPeerMac;

    private Command currentCommand;

    private ConnectResponse currentResponse;

    private boolean isReplyRequired;

    private boolean isWaitingReUse;

    private boolean isWaitingConnection;

    private String localP2pGoMac = "";

    private String myP2pGroupSsid = "";

    private String myP2pGroupPassword = "";

    private boolean isFastCreatedGroup;

    private boolean isApEnabled;

    private int p2pFrequency;

    // states
    private AvailableState availableState = new AvailableState();

    private WaitingInfoState waitingInfoState = new WaitingInfoState();

    private GroupCreatingState groupCreatingState = new GroupCreatingState();

    private ConnectingState connectingState = new ConnectingState();

    /**
     * Maps peer MAC to its IP on the P2P link.
     */
    private ConcurrentHashMap<String, String> connectedDevices = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, IAuthConnection> connectionRepository =
        new ConcurrentHashMap<>();

    /**
     * Per pid, the number of references held on each peer MAC.
     */
    private ConcurrentHashMap<Integer, Map<String, Integer>> referenceMap = new ConcurrentHashMap<>();

    private int myP2pRef;

    private String interfaceName;

    private Context context;

    private StateMachine stateMachine;

    private WifiP2pManager.Channel channel;

    /**
     * Returns true only when a new wait state and timeout were started. Every other path returns
     * false.
     */
    private boolean handleConnectResponseAsGC(ConnectResponse connectResponse) {
        // A GC never accepts GC info.
        if (connectResponse.getContentType() == 2) {
            Utils.loge(TAG, "handleConnectResponseAsGC: CONTENT_TYPE_GC_INFO!");
            return false;
        }

        if (connectResponse.getContentType() == 3) {
            int result = connectResponse.getResult();
            IntLogMessageHelper.log("handleConnectResponseAsGC: result = ", result, TAG);
            // On failure the GO link is dropped before the attempt is failed.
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

        currentPeerMac = goInfo.getGcMac();
        // Rejects a reply naming this device as the peer.
        if (myMac.equalsIgnoreCase(currentPeerMac)) {
            Utils.loge(TAG, "handleConnectResponseAsGC: error gcMac!");
            return false;
        }

        // With no local command this side is answering a peer. It reuses the link and sends the GO
        // info back as type 1.
        if (currentCommand == null) {
            ConnectResponse newConnectResponse = new ConnectResponse(1, myIp);
            newConnectResponse.setGoInfo(goInfo);
            sharelinkReuse();
            postConnectResponse(currentPeerMac, newConnectResponse);
            return false;
        }

        ConnectRequest newConnectRequest = new ConnectRequest(1, 3, 1, true);
        newConnectRequest.setGoInfo(goInfo);
        if (!postConnectRequest(currentPeerMac, newConnectRequest)) {
            return false;
        }
        // The old timeout is removed before the state changes, so only the new 16 s timeout can
        // fire.
        stateMachine.removeMessages(3);
        stateMachine.transition(waitingInfoState);
        stateMachine.sendMessageDelayed(3, CONNECT_TIME_OUT);
        return true;
    }

    /**
     * Only a result is valid here. Success records the peer under its reported IP; failure removes
     * the group.
     */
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
        int connectResponseContentType = connectResponse.getContentType();
        // Any type other than 1 or 2 ends the attempt with the result the response carries.
        switch (connectResponseContentType) {
            default:
                Utils.loge(TAG, "handleConnectResponseAsNone: CONTENT_TYPE_RESULT!");
                handleConnectFailed(connectResponse.getResult());
                return false;
            case 2:
                // The peer sent GC info, so this side creates the group, with a 5 s limit.
                GCInfo gcInfo = connectResponse.getGcInfo();
                if (gcInfo == null) {
                    Utils.loge(TAG,
                        "handleConnectResponseAsNone: CONTENT_TYPE_GC_INFO: gcInfo = null!");
                    handleConnectFailed(-11);
                    return false;
                }

                createGroup(gcInfo);
                stateMachine.removeMessages(3);
                stateMachine.transition(groupCreatingState);
                stateMachine.sendMessageDelayed(3, CREATE_GROUP_TIME_OUT);
                return true;
            case 1:
                // The peer sent GO info, so this side joins that group. A non-zero result from
                // connectGroup fails at once.
                GOInfo goInfo = connectResponse.getGoInfo();
                if (goInfo == null) {
                    Utils.loge(TAG,
                        "handleConnectResponseAsNone: CONTENT_TYPE_GO_INFO: goInfo = null!");
                    handleConnectFailed(-10);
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

    /**
     * For role 3 this also starts listening on myIp when no listener is running (result of 0 or
     * less), then opens the auth connection to the GO.
     */
    private void handleConnected() {
        if (myRole == 3) {
            Utils.logi(TAG, "handleConnected: ROLE_GC !");
            if (P2pManager.getInstance().startListening() <= 0) {
                P2pManager.getInstance().startListening(myIp);
            }

            openP2pAuthConn(connectingGoMac, connectingGoIp, connectingGoPort);
            releasePartialWakeLock();

            syncP2pInfo(3);
        }

        // The success reply is sent only as GC and only when the peer asked for one.
        if (isReplyRequired && myRole == 3) {
            ConnectResponse connectResponse = new ConnectResponse(3, myIp);
            connectResponse.setResult(0);
            postConnectResponse(currentPeerMac, connectResponse);
        }

        if (currentCommand == null) {
            Utils.loge(TAG, "handleConnected: currentCommand = null!");
            return;
        }

        String targetMac = currentCommand.getTargetMac();
        // The command's target must be a connected device, or else the current peer with a stored
        // response. Otherwise the attempt fails with -7, but only while a connection was awaited.
        for (java.util.Map.Entry<String, String> entry : connectedDevices.entrySet()) {
            String peerMac = entry.getKey();
            Utils.logi(TAG, "handleConnected: peerMac = " + CommonUtils.toSecureStringMAC(peerMac)
                + ", targetMac = " + CommonUtils.toSecureStringMAC(targetMac));
            if (targetMac != null && targetMac.equalsIgnoreCase(peerMac)) {
                Utils.logi(TAG, "handleConnected: targetMac = peerMac");
                updateReference(currentCommand.getPid(), targetMac, 1);
                handleConnected(entry.getValue());
                sendBroadcastForRequestP2p(true); // connected success
                // A reuse that was waiting is completed only after the target is confirmed
                // connected.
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
            handleConnectFailed(-7);
        }
    }

    private void handleConnectionDisabled(String mac) {
        boolean shouldDelete = false;
        String peerMac = null;
        Iterator<Map.Entry<String, String>> it = connectedDevices.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            // Matches the given argument against the stored value, not the key. Only the first
            // match is removed.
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

        // The group is torn down only when the last connected device is gone, and then once per
        // held reference.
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
        // Only BUSY with the AP enabled ends the attempt here. Other reasons are just logged,
        // leaving the pending timeout to end it.
        switch (reason) {
            case WifiP2pManager.ERROR:
                StringBuilderLogHelper.log("createGroup failed, code=", reason, TAG);
                break;
            case WifiP2pManager.BUSY:
                StringBuilderLogHelper.log(
                    "createGroup failed since p2p maybe used by other service, code=", reason, TAG);
                if (isApEnabled) {
                    Utils.loge(TAG, "ap is enabled, p2p connect fail");
                    // With no local command this side is the responder, so the peer is told the
                    // group could not be created.
                    if (currentCommand == null && isReplyRequired) {
                        postCreateGroupFail(-13);
                    }
                    handleConnectFailed(-13);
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
        if (!(msg.obj instanceof Command)) {
            Utils.loge(TAG, "handleDisconnectCommand: no Command content!");
            stateMachine.transition(availableState);
            return;
        }

        currentCommand = (Command) msg.obj;
        String targetMac = currentCommand.getTargetMac();
        int pid = currentCommand.getPid();
        // "ALL" drops every peer this pid references.
        if ("ALL".equalsIgnoreCase(targetMac)) {
            handleDisconnectCommandByPid(pid);
            return;
        }
        // A pid may only disconnect peers it holds a reference on. Any other request goes straight
        // back to availableState.
        Map<String, Integer> existCount = referenceMap.get(pid);
        if (existCount == null || !existCount.containsKey(targetMac)) {
            Utils.loge(TAG, "handleDisconnectCommand: can't disconnect in this pid!" + " + mac = "
                + CommonUtils.toSecureStringMAC(targetMac));
            stateMachine.transition(availableState);
            return;
        }

        postDisconnectCommand(targetMac);

        String goMac = getGoMac();
        // As GC, the GO is told too when the target is some other device.
        if (myRole == 3 && !targetMac.equalsIgnoreCase(goMac)) {
            postDisconnectCommand(goMac);
        }

        try {
            Thread.sleep(DELAY_HUNDRED_MILLIS);
        } catch (InterruptedException e) {
            Utils.loge(TAG, "handleDisconnectCommand: Thread sleep fail: " + e.getMessage());
        }

        currentCommand.setPrevSendCommand(5);

        int peerP2pVersion = getPeerP2pVersion(targetMac);
        // Older peers, or myRole 5, send no disconnect response. The link is torn down locally at
        // once with the long 15 s timeout. Otherwise the 3 s timeout waits for
        // handleDisconnectResponse, which re-arms it to 15 s.
        if (peerP2pVersion < 2 || myRole == 5) {
            localSharelinkRemove(pid, targetMac);
            BusManager.closeAuthConn(connectionRepository.get(targetMac));
            stateMachine.sendMessageDelayed(3, DISCONNECT_TIME_OUT);
        } else {
            Utils.logi(TAG, "handleDisconnectCommand: need wait for disconnect response");
            stateMachine.sendMessageDelayed(3, DISCONNECT_SINGLE_TIME_OUT);
        }
    }

    private void handleDisconnectCommandByPid(int pid) {
        IntLogMessageHelper.log("handleDisconnectCommandByPid: pid = ", pid, TAG);
        synchronized (this) {
            Map<String, Integer> existCount = referenceMap.get(pid);
            if (existCount == null) {
                Utils.loge(TAG, "handleDisconnectCommandByPid: not connected in this pid = " + pid);
                stateMachine.transition(availableState);
                return;
            }
            // Iterates over a copy because the success callback calls updateReference, which can
            // change this pid's map while the loop is still running.
            Iterator<Map.Entry<String, Integer>> it =
                (new HashMap<>(existCount)).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Integer> entry = it.next();
                final String peerMac = entry.getKey();
                int refCount = entry.getValue();
                // One disconnect and one group removal per reference this pid holds on the peer,
                // so a count of 0 sends nothing.
                for (int j = 0; j < refCount; ++j) {
                    postDisconnectCommand(peerMac);

                    String goMac = getGoMac();
                    if (myRole == 3 && !peerMac.equalsIgnoreCase(goMac)) {
                        postDisconnectCommand(goMac);
                    }

                    try {
                        // Blocks the calling thread for one second per reference. For example, two
                        // peers holding 2 and 1 references stall it for 3 seconds, and the monitor
                        // on this is held the whole time.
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
                    // The count drops as soon as the removal is requested, not in the callback. A
                    // later failure is left to checkMyP2pRefNeedToUpdate.
                    myP2pRef--;
                }
            }
        }
        stateMachine.sendMessageDelayed(3, DISCONNECT_TIME_OUT);
    }

    private void handleDisconnectRequest(JSONObject jsonObject, boolean isOppositeGc) {
        int version = jsonObject.optInt("KEY_VERSION", 1);
        String mac = jsonObject.optString("KEY_MAC", "");
        // The role is read but not used.
        jsonObject.optInt("KEY_ROLE", 5);
        int reference = jsonObject.optInt("KEY_REFERENCE", 0);
        if (reference == 1) {
            resetP2pRole(mac);
        }
        // Only peers at version 2 or later expect a reply. When myRole is 5 the reply carries 1
        // and no group is removed.
        if (version >= 2) {
            if (myRole == 5) {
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
            // Decremented right after the request is issued, whatever the callback later reports.
            // The isOppositeGc path leaves the count to sharelinkRemoveGroup.
            myP2pRef--;
        }
    }

    private boolean handleDisconnectResponse(JSONObject jsonObject) {
        if (currentCommand == null) {
            return false;
        }
        String respMac = jsonObject.optString("KEY_MAC", "");
        int result = jsonObject.optInt("KEY_RESULT", 0);

        // A response for another MAC is consumed (returns true) but leaves the pending command and
        // timeout untouched.
        if (!respMac.equalsIgnoreCase(currentCommand.getTargetMac())) {
            Utils.loge(TAG, "handleDisconnectResponse:not target mac="
                + CommonUtils.toSecureStringMAC(respMac));
            return true;
        } else if (result != 0) {
            Utils.loge(TAG, "handleDisconnectResponse:receive failed result, do nothing");
        }

        int pid = currentCommand.getPid();
        String targetMac = currentCommand.getTargetMac();
        // Cleared before teardown, so a repeated response is rejected at the null check.
        currentCommand = null;

        // Replaces the short wait-for-response timeout with the full disconnect timeout.
        stateMachine.removeMessages(3);
        stateMachine.sendMessageDelayed(3, DISCONNECT_TIME_OUT);
        localSharelinkRemove(pid, targetMac);
        BusManager.closeAuthConn(connectionRepository.get(respMac));
        return true;
    }

    private boolean handleFastConnectCommandAsGO(final DeviceInfo deviceInfo, final int pid,
        final boolean isAppRequest) {
        // The fast path needs an already fast-created group and a non-PC peer. Otherwise a full
        // connect runs.
        if (isFastCreatedGroup
            && deviceInfo.getDeviceTypeId() != DeviceInfoUtils.DeviceTypeEnum.PC.toNumber()) {
            if (!openConnectedAuthConn(false)) {
                return false;
            }
            String assignIp = assignIp(currentPeerMac);
            if (assignIp == null || "".equals(assignIp)) {
                Utils.loge(TAG, "handleFastConnectCommandAsNone: assignGcIP = null!");
                handleConnectFailed(-15);
                return false;
            }

            final Waiter waiter = new Waiter();
            // Reset before the async call. If the callback fails or does not arrive within the
            // 1000 ms wait, the flag stays false and the fast path gives up.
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
                    // The reference is counted only once reuse succeeds.
                    myP2pRef++;
                    IntLogStringBuilderHelper.log(new StringBuilder(
                        "handleFastConnectCommandAsGO: sharelinkReuse: Success: "
                        + "myP2pRef = "), myP2pRef, TAG);
                    isWaitingConnection = true;
                    waiter.signalAll();
                }
            });

            waiter.await(1000);
            if (!isWaitingConnection) {
                return false;
            }
            currentCommand.setFinalFreq(p2pFrequency);
            Utils.logi(TAG, "handleFastConnectCommandAsNone:IP="
                + DeviceInfoUtils.toBehindHalfStrForPrint(assignIp));

            // Auth connection state 2 sends the result by broadcast instead of over the auth
            // connection.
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
        // Without a stored SSID and password, the group cannot be recreated with known
        // credentials, so a full connect runs instead.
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
        // The frequency comes from the peer's P2P info and is stored on the command for later
        // steps.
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
}
