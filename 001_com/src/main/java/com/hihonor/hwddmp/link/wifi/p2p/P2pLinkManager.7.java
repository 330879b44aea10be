package com.hihonor.hwddmp.link.wifi.p2p;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.PowerManager;
import android.text.TextUtils;
import com.hihonor.android.net.wifi.p2p.WifiP2pManagerCommonEx;
import com.hihonor.hwddmp.authmanager.AuthConn;
import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.authmanager.WifiAuthManager;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.util.StateMachine;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.connection.util.Waiter;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.utils.CommonUtils;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;
import unnamed.IntLogStringBuilderHelper;
import unnamed.SendBytesTask;
import unnamed.SendJsonTask;
import unnamed.StringBuilderLogHelper;

/**
 * Drives P2P link setup, reuse and teardown with peers. Control messages go out as UTF-8 JSON over
 * auth connections kept per peer MAC in connectionRepository.
 */
public class P2pLinkManager {
    private static int myPort;

    private static final Object STATISTIC_LOCK = new Object();

    private WifiP2pManager.Channel channel;

    private Context context;

    private Command currentCommand;

    private String currentPeerMac;

    private String interfaceName;

    private boolean isLastP2pGoMacChanged;

    private boolean isReplyRequired;

    private PowerManager.WakeLock mPartialWakeLock;

    private String myMac;

    private int myP2pRef;

    private int myRole;

    private WifiP2pManager p2pManager;

    private ScheduledThreadPoolExecutor poolExecutor;

    private StateMachine stateMachine;

    private IP2pLinkBroadcastListener mBroadcastListener = null;

    private String myIp = "";

    private String lastP2pGoMac = "";

    private String goIpAddress = "";

    private long avgConnectDelay = 0L;

    private long connectNumber = 0L;

    private WaitingInfoState waitingInfoState = new WaitingInfoState();

    private ConcurrentHashMap<String, String> connectedDevices = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, IAuthConnection> connectionRepository = new ConcurrentHashMap<>();

    /** ConnectResponse */
    private static class ConnectResponse {
        private GOInfo goInfo;

        private GCInfo gcInfo;

        private String respIp;

        private int result;

        private int contentType;

        ConnectResponse(int contentType, String respIp) {
            this.contentType = contentType;
            this.respIp = respIp;
        }

        int getContentType() {
            return this.contentType;
        }

        GCInfo getGcInfo() {
            return this.gcInfo;
        }

        GOInfo getGoInfo() {
            return this.goInfo;
        }

        String getRespIp() {
            return this.respIp;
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

    private void openWlanAuthConn(DeviceInfo info, String peerMac, Waiter waiter, boolean isNeedWait) {
        String deviceId = info.getDeviceId();
        String deviceIp = info.getDeviceIp();
        int devicePort = info.getDevicePort();
        AuthConn authConn = WifiAuthManager.getInstance().getOnlineAuthConn(deviceId, deviceIp, devicePort);
        // An online Wi-Fi auth connection is reused directly and marked as state 1, and no BR
        // connection is opened.
        if (authConn != null) {
            currentCommand.setAuthConnState(1);
            Utils.logi("P2pLinkManager", "openWlanAuthConn:find online authConn=" + authConn);
            connectionRepository.put(peerMac, authConn);
            return;
        }

        Utils.logi("P2pLinkManager", "openWlanAuthConn: can't get wifi authConn, try br again");
        // If BR is down and the caller does not need to wait, the null waiter lets openBrAuthConn
        // go ahead without blocking. Otherwise the caller's waiter is passed on.
        if (!ConnectionManager.getInstance().isBrConnected(info.getDeviceUdid()) && !isNeedWait) {
            Utils.logi("P2pLinkManager", "openWlanAuthConn: BR not connected, use broadcast first");
            openBrAuthConn(info, peerMac, null);
        } else {
            openBrAuthConn(info, peerMac, waiter);
        }
    }

    private boolean postBytes(String mac, byte[] dataBytes) {
        // Without a MAC, or without a stored connection for it, nothing is queued and the caller
        // gets false.
        if (mac == null || mac.isEmpty()) {
            Utils.loge("P2pLinkManager", "postBytes: peerMac = null!");
            return false;
        }

        IAuthConnection connection = connectionRepository.get(mac);
        if (connection == null) {
            Utils.loge("P2pLinkManager", "postBytes: connection = null!");
            return false;
        }

        // Created lazily with one thread, and tasks queued with no delay run in submission order.
        // This keeps byte and JSON sends to peers in sequence.
        if (poolExecutor == null) {
            poolExecutor = new ScheduledThreadPoolExecutor(1);
        }
        // True means the task was queued, not that the bytes were delivered.
        poolExecutor.execute(new SendBytesTask(5, connection, dataBytes));

        return true;
    }

    private boolean postConnectRequest(String mac, ConnectRequest req) {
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
        // Cleared before the input is checked, so a rejected response still counts as the reply.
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
        BroadcastPacket packet = new BroadcastPacket(16, deviceId, goIpAddress, myPort,
            tcpConnId, connectionInfo, ref);

        byte[] msgBytes = packet.getBytesCode();
        // Packets shorter than the minimum length are never handed to the listener.
        if (msgBytes.length < BroadcastPacket.PACKET_MIN_LEN) {
            return false;
        }

        int result = mBroadcastListener.sendBroadcastConnMsg(msgBytes);
        // Any non-zero result from the listener counts as a failed send.
        if (result != 0) {
            IntLogStringBuilderHelper.logValue("postBroadcastConnectRequest: sendBroadcastConnMsg failed, ret=",
                result, "P2pLinkManager");
            return false;
        }

        return true;
    }

    private void postConnectGroupFail(int reason) {
        // Failure replies carry content type 3, an empty IP and the reason as the result, and
        // always go to currentPeerMac.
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
        Utils.logi("P2pLinkManager", "postRemoteInfoRequest: peerMac = " + CommonUtils.toSecureStringMAC(mac));

        JSONObject jsonObject = new JSONObject();
        try {
            // Command 6 asks the peer for its info about the GC at gcIp. The reply to it is
            // command 7.
            jsonObject.put("KEY_COMMAND_TYPE", 6);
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
        Utils.logi("P2pLinkManager", "postRemoteInfo: peerMac = " + CommonUtils.toSecureStringMAC(mac));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("KEY_COMMAND_TYPE", 7);
            jsonObject.put("KEY_MAC", myMac);

            Utils.logi("P2pLinkManager", "postRemoteInfo: myMac = " + CommonUtils.toSecureStringMAC(myMac));

            jsonObject.put("KEY_ROLE", myRole);
            jsonObject.put("KEY_IP", myIp);
            jsonObject.put("KEY_GC_MAC", getMacByIp(gcIp));
            // The GO MAC is included only when this device's role is 3.
            if (myRole == 3) {
                jsonObject.put("KEY_GO_MAC", getGoMac());
            }

            byte[] msgBytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            // The send result is discarded, so a missing connection here only shows in the log.
            postBytes(mac, msgBytes);
        } catch (JSONException e) {
            Utils.loge("P2pLinkManager", "postRemoteInfo: Exception: " + e.getMessage());
        }
    }

    private void sendHandshakeInfoToGo(IAuthConnection connection) {
        Utils.logi("P2pLinkManager", "sendHandshakeInfoToGo: entry !");
        if (connection == null) {
            Utils.loge("P2pLinkManager", "sendHandshakeInfoToGo: authConnection == null !");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("KEY_COMMAND_TYPE", 13);
            jsonObject.put("KEY_MAC", myMac);
            Utils.logd("P2pLinkManager", "sendHandshakeInfoToGo: myMac = " + CommonUtils.toSecureStringMAC(myMac));

            if (poolExecutor == null) {
                poolExecutor = new ScheduledThreadPoolExecutor(1);
            }
            // Uses the connection it was given instead of the repository lookup. It shares the
            // single executor, so it stays in order with postBytes sends.
            poolExecutor.execute(new SendJsonTask(3, connection, jsonObject));
        } catch (JSONException e) {
            Utils.loge("P2pLinkManager", "sendHandshakeInfoToGo: Exception: " + e.getMessage());
        }
    }

    private boolean postDisconnectResponse(String mac, int result) {
        Utils.logi("P2pLinkManager", "postDisconnectResponse: peerMac = " + CommonUtils.toSecureStringMAC(mac));

        JSONObject jsonObject = new JSONObject();
        try {
            // Version 2 messages carry the role and the current myP2pRef, so the peer can match
            // the reference count.
            jsonObject.put("KEY_VERSION", 2);
            jsonObject.put("KEY_COMMAND_TYPE", 19);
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
        Utils.logi("P2pLinkManager", "postReuse: peerMac = " + CommonUtils.toSecureStringMAC(mac));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("KEY_VERSION", 2);
            jsonObject.put("KEY_COMMAND_TYPE", 12);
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
        Utils.logi("P2pLinkManager", "postReuseResponse: peerMac = " + CommonUtils.toSecureStringMAC(mac));
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("KEY_VERSION", 2);
            jsonObject.put("KEY_COMMAND_TYPE", 18);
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
        Utils.logd("P2pLinkManager", "postDisconnectCommand: peerMac = " + CommonUtils.toSecureStringMAC(mac));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("KEY_VERSION", 2);
            jsonObject.put("KEY_COMMAND_TYPE", 5);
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
        // Role 5 means this device holds no P2P role, so there is no group to remove.
        if (myRole == 5) {
            Utils.loge("P2pLinkManager", "removeGroup: already NONE.");
            return;
        }
        if (myRole == 2) {
            // Role 2 removes the whole group through the standard API, with no callback.
            p2pManager.removeGroup(channel, null);
        } else {
            WifiP2pManagerCommonEx.magiclinkRemoveGcGroup(channel, interfaceName,
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Utils.logd("P2pLinkManager", "removeGroup: magiclinkRemoveGcGroup success.");
                        // The interface IP is released only after the GC group was actually
                        // removed.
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
            // Message 3 is sent right away and does not wait for the removal callback.
            stateMachine.sendMessage(3);
        }
    }

    private void resetP2pRole(String mac) {
        DeviceInfo info = getDeviceInfoByP2pMac(mac);
        if (info == null) {
            Utils.logi("P2pLinkManager", "resetP2pRole:info is null, mac=" + CommonUtils.toSecureStringMAC(mac));
            return;
        }
        // Role 5 clears the stored P2P role. Unknown MACs are only logged.
        info.getP2pInfo().setP2pRole(5);
    }

    private void reuseLink(int pid, String mac) {
        if (TextUtils.isEmpty(mac)) {
            Utils.loge("P2pLinkManager", "reuseLink: mac = null!");
            return;
        }

        if (!postReuse(mac)) {
            Utils.loge("P2pLinkManager", "reuseLink: postReuse failure!");
            handleConnectFailed(-8);
            return;
        }

        // Recorded only after the reuse message was queued. A failed post ends in
        // handleConnectFailed(-8) without touching the command.
        currentCommand.setPrevSendCommand(12);
        // Peers at version 2 or above send a reuse response, so this side waits in
        // waitingInfoState with a 3000 ms timeout instead of reusing locally.
        if (getPeerP2pVersion(currentCommand.getTargetMac()) >= 2) {
            Utils.logi("P2pLinkManager", "reuseLink: need wait for reuse response");
            // Any earlier pending message 3 is dropped, so only the new timeout can fire.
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
                // The pending timeout is cleared before message 3 is sent, so the state machine
                // gets it once rather than twice.
                stateMachine.removeMessages(3);
                stateMachine.sendMessage(3);
            }

            @Override
            public void onFailure(int reason) {
                IntLogStringBuilderHelper.logValue("reuseLink: sharelinkReuse: onFailure: reason = ", reason,
                    "P2pLinkManager");
                handleConnectFailed(-8);
                stateMachine.removeMessages(3);
                stateMachine.sendMessage(3);
            }
        });
    }

    private void saveP2pGoMac(String mac) {
        String baseMac = DeviceInfoUtils.getSpecificMacAddr(mac);
        // An empty normalised MAC clears the saved GO MAC and still counts as a change.
        if (baseMac == null || "".equals(baseMac)) {
            Utils.loge("P2pLinkManager", "saveP2pGoMac: mac = null!");
            lastP2pGoMac = "";
            isLastP2pGoMacChanged = true;
            return;
        }

        // The first saved MAC counts as a change. After that the comparison ignores case.
        isLastP2pGoMacChanged = "".equals(lastP2pGoMac) || !lastP2pGoMac.equalsIgnoreCase(baseMac);
        Utils.logi("P2pLinkManager", "saveP2pGoMac: currentBaseP2pMac = " + CommonUtils.toSecureStringMAC(baseMac));
        lastP2pGoMac = baseMac;
    }

    private void sharelinkReuse() {
        WifiP2pManagerCommonEx.sharelinkReuse(context, channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // Unlike removal, the reference rises only when the reuse reports success.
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
        // A fresh waiter per call, so concurrent syncs never wake each other.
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
                handleConnectFailed(-8);
                waiter.signalAll();
            }
        });
        // Blocks the caller for at most 3000 ms. A callback that arrives later still updates the
        // reference and the link state, but nothing is waiting for it by then.
        waiter.await(3000L);
    }

    private void sharelinkRemoveGroup() {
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
        // The reference drops as soon as the removal is issued and does not wait for the callback.
        // The failure path then calls checkMyP2pRefNeedToUpdate, and the success log prints the
        // value after the decrement.
        myP2pRef--;
    }

    private void sendBroadcastForRequestP2p(boolean isRequest) {
        Utils.logi("P2pLinkManager", "sendBroadcastForRequestP2p : " + isRequest);

        Intent intent;

        if (isRequest) {
            intent = new Intent("com.hihonor.nearby.REQUEST_P2P_CHANNEL");
        } else {
            intent = new Intent("com.hihonor.nearby.RELEASE_P2P_CHANNEL");
        }

        // Limited to one package, so only that app receives the channel request or release.
        intent.setPackage("com.hihonor.miracast");
        // With no context the broadcast is skipped quietly.
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    private synchronized void releasePartialWakeLock() {
        // Releasing only a held lock avoids the exception WakeLock throws on an extra release.
        if (mPartialWakeLock != null && mPartialWakeLock.isHeld()) {
            Utils.logi("P2pLinkManager", "release wakelock P2pLinkManagerWakeLock");
            mPartialWakeLock.release();
        }
    }

    private void syncP2pInfo(int state) {
        updateDeviceP2pInfo(false);

        // reset the p2p role of every connected device
        if (state == 2 && myRole == 5) {
            for (Map.Entry<String, String> entry : connectedDevices.entrySet()) {
                Utils.logi("P2pLinkManager", "syncP2pInfo:reset: mac=" + CommonUtils.toSecureStringMAC(entry.getKey()));
                resetP2pRole(entry.getKey());
            }
        }
        BusManager.syncP2pInfo();
    }

    private void updateAvgConnectDelay(long connEnd) {
        Utils.logi("P2pLinkManager", "new p2p connectDelay = " + connEnd + "ms");
        // The lock covers the average and the count together, because the new average is only
        // right if both come from the same update.
        synchronized (STATISTIC_LOCK) {
            // Running mean kept in integer milliseconds, for example avg 100, count 3, new 200
            // gives (300 + 200) / 4 = 125. Division truncates, so avg 100, count 2, new 101 stays
            // at 100.
            avgConnectDelay = (avgConnectDelay * connectNumber + connEnd) / (connectNumber + 1L);
            ++connectNumber;
            Utils.logi("P2pLinkManager", "new p2p avgConnectDelay = " + avgConnectDelay + "ms");
        }
    }
}
