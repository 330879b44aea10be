package com.hihonor.hwddmp.link.wifi.p2p;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.text.TextUtils;
import com.hihonor.android.net.wifi.p2p.WifiP2pManagerCommonEx;
import com.hihonor.hwddmp.authmanager.AuthConn;
import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.authmanager.WifiAuthManager;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.util.StateMachine;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.P2pInfo;
import com.hihonor.hwddmp.link.wifi.NetworkUtils;
import com.hihonor.hwddmp.servicebus.SessionAttribute;
import com.hihonor.hwddmp.smartcomm.SmartCommunication;
import com.hihonor.hwddmp.utils.CommonUtils;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.IntLogMessageHelper;

public class P2pLinkManager {
    private static volatile P2pLinkManager instance;

    private String connectedGoMac = "";

    private ConcurrentHashMap<String, String> connectedDevices = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, String> connectingDevices = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, IAuthConnection> connectionRepository = new ConcurrentHashMap<>();

    private int[] channels5G;

    private int stationFrequency;

    private WifiP2pManager.Channel channel;

    private WifiP2pManager p2pManager;

    private int myRole;

    private String myMac;

    private String myIp = "";

    private String lastP2pGoMac = "";

    private String localP2pGoMac = "";

    private Command currentCommand;

    private StateMachine stateMachine;

    private AvailableState availableState = new AvailableState();

    private WaitingInfoState waitingInfoState = new WaitingInfoState();

    /**
     * Double-checked locking on a volatile field. The local copy avoids a second volatile read on
     * the fast path.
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
     * Content type 1 carries the GO fields; any other value carries the GC fields. If the matching
     * info is null, or a put throws, the object is returned with only the header fields already
     * set.
     */
    private JSONObject connectRequestToJson(ConnectRequest request) {
        JSONObject json = new JSONObject();
        try {
            json.put("KEY_COMMAND_TYPE", 8);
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
     * Content type 1 carries GO fields and 2 carries GC fields. Any other value sends only the
     * result code. A null response yields just the command type, version and MAC.
     */
    private JSONObject connectResponseToJson(ConnectResponse response) {
        JSONObject json = new JSONObject();
        try {
            json.put("KEY_COMMAND_TYPE", 9);
            json.put("KEY_VERSION", 2);
            json.put("KEY_MAC", this.myMac);
            if (response == null) {
                Utils.loge("P2pLinkManager", "connectResponseToJson: response = null!");
                return json;
            }
            int contentType = response.getContentType();
            json.put("KEY_CONTENT_TYPE", contentType);
            // The IP sent is the one stored in the response, not myIp.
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
     * Peer discovery is stopped before the group is created.
     */
    private void createGroup(GCInfo gcInfo) {
        this.p2pManager.stopPeerDiscovery(this.channel, null);
        String finalFreq = String.valueOf(getGroupFrequency(gcInfo.channelsInString, gcInfo.stationFrequency));
        boolean isWideBandSupported = gcInfo.isWideBandSupported;
        // A wide group is requested only when both this device and the peer support it.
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
     * Unlike createGroup, a failure here is only logged and the state machine is left unchanged.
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

    public static void sendHandshakeInfoToGo2(IAuthConnection authConnection, JSONObject handshakeInfo) {
        sendHandshakeInfoToGo(authConnection, handshakeInfo);
    }

    /**
     * Same payload as connectRequestToJson except for command type 16.
     */
    private JSONObject fastConnectRequestToJson(ConnectRequest request) {
        JSONObject json = new JSONObject();
        try {
            json.put("KEY_COMMAND_TYPE", 16);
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
     * Returns a connection type code, not a connection. An existing WLAN connection is preferred
     * over BR. 0 means neither is usable, and that includes a BR link whose device still needs
     * verification.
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
        if (!isBrCapabilityExist(peerIp)) {
            Utils.logi("P2pLinkManager", "openBrAuthConn: no br capability");
        }
        Utils.logi("P2pLinkManager", "findConnectedAuthConn: no existed WLAN or BR auth connection");
        return 0;
    }

    /**
     * Matches the P2P MAC case-insensitively, and the first matching online device wins. The entry
     * is stored under targetP2pMac as given. On any miss nothing is stored and an older entry
     * stays.
     */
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
     * Same search as getAuthConnByP2pMac. Returns null when the online list is missing or no
     * device matches.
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
     * Refreshes network info before choosing the frequency from the peer's channel list and
     * station frequency.
     */
    private int getFinalFreq(P2pInfo info) {
        int sFreq = info.getStationFrequency();
        String channelList = info.getChannelList();
        updateNetworkInfo();
        return getGroupFrequency(channelList, sFreq);
    }

    /**
     * Our current GO MAC is passed in, so the decision can take an existing group into account.
     */
    private int getFinalRoleWithPeerExpectedRole(int peerRole, int peerExpectedRole, String peerP2pMac, boolean isBrEnabled) {
        return new RoleDecisionMaker(this.myRole, peerRole).getDecisionWithRemoteExpectedRole(peerExpectedRole, getGoMac(), peerP2pMac, isBrEnabled);
    }

    /**
     * Reads the frequency from line 3 of a config built by getGroupConfig. Returns 0 for a short
     * or non-numeric config.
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
     * Returns null when there is no local 5G channel list, so callers must check. The GO MAC is
     * connectedGoMac and may be "".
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
                // IP lookup order is connectedDevices, then connectingDevices, then a fresh
                // applyMagiclinkIp. A cached IP equal to our own is treated as absent. The GOInfo
                // below is still built when peerIp ends up empty.
                int count = 0;
                // retry an empty answer up to three times, and ask again while the IP is already taken
                while (true) {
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
                }
                if (TextUtils.isEmpty(peerIp)) {
                    Utils.loge("P2pLinkManager", "getGoInfo: after applyMagiclinkIp, peerIp = null!");
                } else {
                    // The new IP is cached in connectingDevices, so a repeated request for the
                    // same peer reuses it instead of applying again.
                    this.connectingDevices.put(peerMac, peerIp);
                }
            }
        }
        return new GOInfo(groupConfig, this.myMac, this.myIp, peerMac, peerIp);
    }

    private String getGoMac() {
        Utils.logi("P2pLinkManager", "getGoMac: goMac = " + CommonUtils.toSecureStringMAC(this.connectedGoMac));
        return this.connectedGoMac;
    }

    /**
     * Line 1 holds the GO MAC, matching the layout getGroupConfig writes.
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
     * Keeps only the first four lines of the raw config and replaces line 1 with our own MAC. Line
     * 1 is read back as the GO MAC and line 3 as the frequency. Returns "" when fewer than four
     * lines come back.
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
     * Converts a '#'-separated config of at least five fields into five newline-separated lines. A
     * non-numeric fourth field becomes 0, and fields past the fifth are dropped. For example,
     * "a#b#c#x#e" becomes a, b, c, 0, e on separate lines.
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
     * Picks the group frequency in a fixed order. First comes our own station frequency, if its
     * channel is in both our 5G list and the peer's. Next comes the peer's station frequency under
     * the same test. After that, the first channel in our 5G list that the peer also lists, so our
     * list order wins. For example, with our list {149, 36}, the peer's {36, 149} and neither
     * station channel shared, channel 149's frequency is used. If either list is missing or
     * nothing matches, it falls back to a 2.4 GHz station frequency (ours, then the peer's), then
     * to a fixed 2412.
     */
    private int getGroupFrequency(String remoteChannel5GList, int remotePppoeFreq) {
        updateNetworkInfo();
        int[] channelList2 = NetworkUtils.stringToChannelList(remoteChannel5GList);
        int[] iArr = this.channels5G;
        if (!(iArr == null || channelList2 == null)) {
            if (NetworkUtils.isInChannelList(NetworkUtils.frequencyToChannel(this.stationFrequency), this.channels5G) && NetworkUtils.isInChannelList(NetworkUtils.frequencyToChannel(this.stationFrequency), channelList2)) {
                return this.stationFrequency;
            }
            if (NetworkUtils.isInChannelList(NetworkUtils.frequencyToChannel(remotePppoeFreq), this.channels5G) && NetworkUtils.isInChannelList(NetworkUtils.frequencyToChannel(remotePppoeFreq), channelList2)) {
                return remotePppoeFreq;
            }
            int[] channel = this.channels5G;
            for (int channel5G : channel) {
                Utils.logi("P2pLinkManager", "getGroupFrequency: channel5G = " + channel5G);
                if (NetworkUtils.isInChannelList(channel5G, channelList2)) {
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
     * An unknown peer is treated as version 1.
     */
    private int getPeerP2pVersion(String peerP2pMac) {
        DeviceInfo info = getDeviceInfoByP2pMac(peerP2pMac);
        if (info == null) {
            Utils.logi("P2pLinkManager", "getPeerP2pVersion:info is null, mac=" + CommonUtils.toSecureStringMAC(peerP2pMac));
            return 1;
        }
        return info.getP2pInfo().getVersion();
    }

    /**
     * Only acts while waiting for info with a command in progress. When the request already went
     * out by broadcast, message 3 is removed before being re-sent, so only one 15 s wait is ever
     * pending.
     */
    private void handleBrAuthConnOpenFail() {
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

    /**
     * With no command in progress the connection has no use and is closed. A connection for a
     * different target is closed too. An empty peer MAC is only logged, and the connection is left
     * open.
     */
    private void handleBrAuthConnOpened(IAuthConnection connection) {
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
            // The fast connect goes over the auth connection only if the request was broadcast and
            // not yet sent this way. If no GC IP can be assigned, the state stays 1 and nothing is
            // sent.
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
     * The result is serialized only when the content type is neither 1 nor 2, and it defaults to
     * 0.
     */
    private static class ConnectResponse {
        private GCInfo gcInfo;

        private GOInfo goInfo;
        private int result;

        private int contentType;

        private String respIp;

        ConnectResponse(int contentType2, String respIp2) {
            this.contentType = contentType2;
            this.respIp = respIp2;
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
            return this.result;
        }

        void setGcInfo(GCInfo gcInfo2) {
            this.gcInfo = gcInfo2;
        }

        void setGoInfo(GOInfo goInfo2) {
            this.goInfo = goInfo2;
        }

        public void setResult(int result2) {
            this.result = result2;
        }
    }

    /**
     * Only gcMac can change after construction.
     */
    private static class GCInfo {
        private String channelsInString;

        private String gcMac;

        private String goMac;

        private int stationFrequency;

        private boolean isWideBandSupported;

        GCInfo(String gcMac2, String goMac2, String channelsInString2, int stationFrequency2, boolean isWideBandSupported2) {
            this.gcMac = gcMac2;
            this.goMac = goMac2;
            this.channelsInString = channelsInString2;
            this.stationFrequency = stationFrequency2;
            this.isWideBandSupported = isWideBandSupported2;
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

        void setGcMac(String gcMac2) {
            this.gcMac = gcMac2;
        }
    }
}
