package com.hihonor.hwddmp.link.wifi.p2p;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.text.TextUtils;
import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.util.StateMachine;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.connection.util.Waiter;
import com.hihonor.hwddmp.connection.wifi.p2p.P2pManager;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.P2pInfo;
import com.hihonor.hwddmp.link.wifi.NetworkUtils;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.SystemUtils;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.IntLogMessageHelper;
import unnamed.IntLogStringBuilderHelper;

/**
 * Tracks the local P2P role, group credentials and per-peer state. Connect and disconnect requests
 * are only queued in unhandledCommands; every successful offer wakes the state machine with
 * message 1, which does the actual work.
 */
public class P2pLinkManager {
    private static final Object STATISTIC_LOCK = new Object();

    /**
     * Static, so it is shared by all instances and overwritten whenever a GO update starts
     * listening.
     */
    private static int myPort;

    private String myIp = "";

    private String goIpAddress = "";

    private String myP2pGroupSsid = "";

    private String myP2pGroupPassword = "";

    /**
     * Set to 2 by the GO update and to 3 by the GC update; it starts at 0.
     */
    private int myRole;

    private int p2pFrequency;

    // 记录手机wifi的频率，用于计算信道，不在信道列表中的网络 Channel 设置为 -1
    private int stationFrequency;

    private int[] channels5G;

    private int myP2pRef;

    private String myMac;

    private String currentPeerMac;

    private Command currentCommand;

    private Context context;

    private WifiP2pManager p2pManager;

    private WifiP2pManager.Channel channel;

    private WifiManager wifiManager;

    private long avgConnectDelay = 0L;

    private long connectNumber = 0L;

    private ScheduledThreadPoolExecutor poolExecutor;

    private Waiter infoWaiter = new Waiter();

    private P2pLinkBroadcastReceiver receiver = new P2pLinkBroadcastReceiver();

    private StateMachine stateMachine;

    private WifiManager.WifiLock wifiLockHighPerf;

    private WifiManager.WifiLock wifiLockLowLatency;

    private boolean isFastCreatedGroup;

    private String remoteGcMac;

    /**
     * peerMac的实时连接状态表
     */
    private ConcurrentHashMap<String, String> connectedDevices = new ConcurrentHashMap<>();

    /**
     * 正在连接或断连的peerMac状态表
     */
    private ConcurrentHashMap<String, String> connectingDevices = new ConcurrentHashMap<>();

    /**
     * 正在连接或断连的RealMac状态表
     */
    private ConcurrentHashMap<String, String> connectingDevicesRealMac = new ConcurrentHashMap<>();

    private String connectingGoType;

    private String connectingGoMac;

    /**
     * 保存了所有peerMac对应Connection的表
     */
    private ConcurrentHashMap<String, IAuthConnection> connectionRepository = new ConcurrentHashMap<>();

    /**
     * 记录peerMac对应的 role
     */
    private ConcurrentHashMap<String, Integer> peerRoleList = new ConcurrentHashMap<>();

    /**
     * 用于记录连接在GO下的peerMac的引用计数信息
     * A B共享端C创建建链接，那么C是Client，按照记录应该是：
     *      map(A,map(C,1))
     *      map(B,map(C,1))
     */
    private ConcurrentHashMap<Integer, Map<String, Integer>> referenceMap = new ConcurrentHashMap<>();

    private ConcurrentLinkedQueue<Command> unhandledCommands = new ConcurrentLinkedQueue<>();

    private AtomicBoolean isInitialized = new AtomicBoolean(false);

    public interface Listener {
        /**
         * Called when connect finished successfully or already connected.
         *
         * @param pid      phone id
         * @param ip       Ip address of the remote endpoint
         * @param peerMac  Mac address of the remote endpoint
         */
        void onConnected(int pid, String ip, String peerMac);

        /**
         * Called when connect failed.
         *
         * @param pid     phone id
         * @param peerMac Mac address of the remote endpoint
         * @param reason  reason of why connect failed
         */
        void onConnectFailed(int pid, String peerMac, int reason);
    }

    /**
     * Rebuilds the local P2pInfo shared through BusManager. Role 2 publishes its own IP, and role
     * 3 publishes its own IP plus connectingGoMac. Any other role clears both values. Nothing
     * changes when there is no local P2pInfo.
     */
    private void updateDeviceP2pInfo(boolean regenerate) {
        P2pInfo p2pInfo = BusManager.getLocalP2pInfo();
        if (p2pInfo == null) {
            Utils.loge("P2pLinkManager", "updateDeviceP2pInfo:p2pInfo = null");
            return;
        }
        p2pInfo.setVersion(2);
        p2pInfo.setP2pRole(myRole);
        p2pInfo.setP2pMac("");
        if (myRole == 2) {
            p2pInfo.setGoMac(p2pInfo.getP2pMac());
            p2pInfo.setP2pIp(myIp);
        } else if (myRole == 3) {
            p2pInfo.setGoMac(connectingGoMac);
            p2pInfo.setP2pIp(myIp);
        } else {
            p2pInfo.setGoMac("");
            p2pInfo.setP2pIp("");
        }
        p2pInfo.setListeningPort(58787);
        // Only when regenerate is true are a new SSID and passphrase created; they are stored both
        // here and in p2pInfo.
        if (regenerate) {
            // 更新deviceInfo中share link的SSID和密码
            myP2pGroupSsid = P2pUtils.generateNetworkName();
            p2pInfo.setSsid(myP2pGroupSsid);
            myP2pGroupPassword = P2pUtils.generatePassphrase();
            p2pInfo.setPassword(myP2pGroupPassword);
        }
        String channelList = NetworkUtils.channelListToString(channels5G);
        p2pInfo.setChannelList(channelList);

        // Must run before stationFrequency is copied, or the previous frequency would be
        // published.
        updateNetworkInfo();
        p2pInfo.setStationFrequency(stationFrequency);
        boolean bandwidth = isWideBandwidthSupported();
        p2pInfo.setWideBandSupported(bandwidth);
    }

    private void updateGoIpAddress(WifiP2pGroup group) {
        String interfaceName = group.getInterface();
        if (interfaceName == null || TextUtils.isEmpty(interfaceName)) {
            return;
        }

        myIp = DeviceInfoUtils.getIpAddress(interfaceName,false);
        // myIp has already been overwritten, even with "", but goIpAddress keeps its previous
        // value.
        if (TextUtils.isEmpty(myIp)) {
            return;
        }
        Utils.logi("P2pLinkManager", "updateGoIpAddress:IP=" + DeviceInfoUtils.toBehindHalfStrForPrint(myIp));
        goIpAddress = myIp;
    }

    private void updateNetworkInfo() {
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo == null) {
            return;
        }
        stationFrequency = connectionInfo.getFrequency();
        // Anything above 2472 MHz is checked against channels5G. A frequency whose channel is not
        // in that list is published as -1.
        if (stationFrequency > 2472) {
            int channel = NetworkUtils.frequencyToChannel(stationFrequency);
            if (!NetworkUtils.isInChannelList(channel, channels5G)) {
                stationFrequency = -1;
            }
        }
    }

    /**
     * Rebuilds connectedDevices from the group's client list. The IP is looked up in
     * connectingDevices, then in the previous connectedDevices, then under currentPeerMac. On that
     * last fallback the entry is stored under currentPeerMac, not the client's own address. If
     * every lookup fails, the IP is stored as "".
     */
    private void updateP2pConnectedGcInfo(Collection<WifiP2pDevice> clientList) {
        // The snapshot must be taken before clear(). It keeps IPs for clients that are still
        // present and lets departed clients be found afterwards.
        ConcurrentHashMap<String, String> oldConnectMac = new ConcurrentHashMap<String, String>(connectedDevices);
        connectedDevices.clear();

        Utils.logi("P2pLinkManager", "updateP2pConnectedGcInfo: there is/are "
                + clientList.size() + " GC(s).");
        for (WifiP2pDevice device : clientList) {
            String peerMac = device.deviceAddress;
            Utils.logi("P2pLinkManager", "updateP2pConnectedGcInfo: mac = " + CommonUtils.toSecureStringMAC(peerMac));
            String remoteIp = connectingDevices.get(peerMac);
            if (remoteIp == null || "".equals(remoteIp)) {
                remoteIp = oldConnectMac.get(peerMac);
                if (remoteIp == null || "".equals(remoteIp)) {
                    Utils.loge("P2pLinkManager", "updateP2pConnectedGcInfo: no ip!");
                    // 当获取对端 GC ip失败时，使用尝试连接的peerMac获取ip数据进行覆盖
                    peerMac = currentPeerMac;
                    remoteIp = connectingDevices.get(peerMac);
                    if (remoteIp == null || "".equals(remoteIp)) {
                        Utils.loge("P2pLinkManager", "updateP2pConnectedGcInfo: no ip for currentPeerMac!");
                        remoteIp = "";
                    }
                }
            }
            connectedDevices.put(peerMac, remoteIp);
            // Removing every listed client leaves only departed peers in the snapshot. Those peers
            // are then dropped from every pid's inner map in referenceMap.
            oldConnectMac.remove(peerMac);
            connectingDevices.remove(peerMac);
        }

        // 从 referenceMap 中移除已不在群组中的 GC
        for (String peerMacKey:oldConnectMac.keySet()){
            for (Map<String, Integer> innerMap:referenceMap.values()){
                if (innerMap!=null){
                    innerMap.remove(peerMacKey);
                }
            }
        }
    }

    /**
     * Holds the same monitor as getMacByIp and updateReference, so a long getMacByIp wait also
     * blocks entry here.
     */
    private synchronized void updateP2pGroup(WifiP2pGroup group) {
        Utils.logi("P2pLinkManager", "updateP2pGroup: enter.");
        if (!SystemUtils.isOwnSystem()) {
            Utils.loge("P2pLinkManager", "out device need not updateP2pGroup");
            return;
        } else {
            Utils.loge("P2pLinkManager", "needn't update updateP2pGroup");
        }
    }

    private void updateP2pGroupGC(WifiP2pGroup group) {
        myRole = 3;
        String groupOwnerMac = group.getOwner().deviceAddress;
        // For a PC group owner with a known connectingGoMac, the lowercase connectingGoMac is used
        // as the key instead of the owner address the group reports.
        if ("PC".equals(connectingGoType) && !TextUtils.isEmpty(connectingGoMac)) {
            groupOwnerMac = connectingGoMac.toLowerCase();
        }
        Utils.logd("P2pLinkManager", "updateP2pGroupGC: go mac = " + CommonUtils.toSecureStringMAC(groupOwnerMac));
        String value = connectingDevices.get(groupOwnerMac);
        // The IP comes from connectingDevices first, then connectedDevices. If neither has it, the
        // GO is stored with "".
        if (value == null || "".equals(value)) {
            value = connectedDevices.get(groupOwnerMac);
            if (value == null || "".equals(value)) {
                Utils.loge("P2pLinkManager", "updateP2pGroupGC: no ip!");
                value = "";
            }
        }
        connectedDevices.put(groupOwnerMac, value);
        connectingDevices.remove(groupOwnerMac);
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    private void updateP2pGroupGO(WifiP2pGroup group) {
        // saveP2pGoMac runs only on the transition into role 2, not on every later group update.
        if (myRole != 2) {
            saveP2pGoMac(group.getInterface());
        }
        myRole = 2;
        updateGoIpAddress(group);
        syncP2pInfo(2);
        Collection<WifiP2pDevice> clientList = group.getClientList();
        int clientNumber = clientList.size();
        updateP2pConnectedGcInfo(clientList);
        IntLogStringBuilderHelper.appendAndLog(new StringBuilder("updateP2pGroupGO: myP2pRef is : "), myP2pRef,
                "P2pLinkManager");

        // 没有 GC 时按当前引用计数移除群组
        if (clientNumber == 0) {
            // The count is copied first so the number of removals stays fixed even if
            // sharelinkRemoveGroup changes myP2pRef. A count of 0 or less removes nothing.
            int refCount = myP2pRef;
            if (refCount >= 1) {
                for (int i = 0; i < refCount; i++) {
                    sharelinkRemoveGroup();
                }
            }
        }

        // A fast-created group is left with a reference count of at least 1. This runs after the
        // zero-client removal above.
        if (currentCommand != null && currentCommand.isP2pGroupFastcreated()) {
            isFastCreatedGroup = true;
            if (myP2pRef == 0) {
                // 快速建组时引用计数至少为1
                myP2pRef = 1;
            }
        }

        // 开启P2P端口监听
        myPort = P2pManager.getInstance().startListening();
    }

    private void updateP2pGroupInfo() {
        Utils.logd("P2pLinkManager", "updateP2pGroupInfo: myRole = " + myRole);
        p2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                if (group == null) {
                    Utils.logd("P2pLinkManager", "updateP2pGroupInfo: group = null");
                }
            }
        });
    }

    /**
     * Keeps reference counts per pid and per peerMac. A result of 0 or less deletes the peer, and
     * an emptied pid map is deleted too, so negative counts are never kept. For example, a count
     * of 1 with delta -1 removes the entry, and delta -1 on a missing peer gives -1, which is also
     * removed.
     */
    private void updateReference(int pid, String peerMac, int delta) {
        Utils.logi("P2pLinkManager", "updateReference: pid = " + pid + ", peerMac = "
                + CommonUtils.toSecureStringMAC(peerMac) + ", delta = " + delta);
        // computeIfAbsent and the read-modify-write on the inner HashMap are not atomic on their
        // own. The lock keeps concurrent deltas for one pid from being lost.
        synchronized(this){
            Map<String, Integer> reference = referenceMap.computeIfAbsent(pid, k-> new HashMap<>());
            Integer ref = reference.get(peerMac);
            if (ref == null) {
                ref = 0;
            }
            ref += delta;
            reference.put(peerMac, ref);
            Utils.logi("P2pLinkManager", "updateReference: ref = " + ref);
            if (ref <= 0) {
                reference.remove(peerMac);
                if (reference.isEmpty()) {
                    referenceMap.remove(pid);
                }
            }
        }
    }

    /**
     * Waits up to 1000 ms only when the request was actually posted. Callers read remoteGcMac or
     * peerRoleList right after this returns.
     */
    private void updateRemoteInfo(String remoteGoMac, String remoteGCIP) {
        if (postRemoteInfoRequest(remoteGoMac, remoteGCIP)) {
            infoWaiter.await(1000L);
        }
    }

    /**
     * 根据模式获取对应的 WifiLock.
     * 2 ==》 高性能锁
     * 3 ==》 低时延锁
     */
    public void assignMode(int role) {
        // Role 2 takes the high-performance lock and role 3 the low-latency lock. An
        // UnsupportedOperationException from acquire is logged and ignored.
        try {
            if (role == 2) {
                wifiLockHighPerf.acquire();
            } else if (role == 3) {
                wifiLockLowLatency.acquire();
            } else {
                Utils.logi("P2pLinkManager", "assignMode: do nothing.");
            }
        } catch (UnsupportedOperationException e) {
            Utils.loge("P2pLinkManager", "assignMode: Exception: " + e.getMessage());
        }
    }

    /**
     * Queue a command to connect to a device.
     *
     * @param connection The connection
     * @param role   My role
     * @param channelType The channel type
     * @param pid    Id of the phone App include this service
     * @param listener  P2P connect listener{@link Listener}
     * @param  isRepeated flag passed to the command
     *
     */
    public void connectDevice(IAuthConnection connection, int role, int channelType, int pid, Listener listener, boolean isRepeated) {
        // Before init this returns silently and the listener is never called.
        if (!isInitialized.get()) {
            Utils.loge("P2pLinkManager", "connectDevice: isInitialized = false!");
            return;
        }
        if (connection == null) {
            Utils.loge("P2pLinkManager", "connectDevice: connection = null!");
            return;
        }
        // 此时需要获取一次本端的最开始的mac信息
        if (TextUtils.isEmpty(myMac)) {
            myMac = P2pUtils.getMacAddress();
        }

        String mac = connection.getP2pMacAddr();
        if (mac == null || mac.equals("")) {
            Utils.loge("P2pLinkManager", "connectDevice: mac = null!");
            return;
        }
        // Peer MACs are always keyed in lower case in every map.
        String peerMac = mac.toLowerCase();
        DeviceInfo deviceInfo = BusManager.getDeviceInfo(connection.getDeviceUdid());
        if (deviceInfo != null) {
            // When the stored device info has a different P2P MAC, that value is used and the
            // mismatch is logged. Otherwise the connection's MAC is kept.
            peerMac = deviceInfo.getP2pMac().toLowerCase();
            if (peerMac != null && !peerMac.equals(mac.toLowerCase())) {
                Utils.loge("P2pLinkManager", "connectDevice:not matched mac with "
                        + CommonUtils.toSecureStringMAC(peerMac));
            } else {
                peerMac = mac.toLowerCase();
            }
        }
        Utils.logi("P2pLinkManager", "connectDevice: connectionRepository.put: peerMac = "
                + CommonUtils.toSecureStringMAC(peerMac) + ", connection = " + connection);
        // The connection is stored even if the offer below fails.
        connectionRepository.put(peerMac, connection);
        if (unhandledCommands.offer(new Command(true, peerMac, role, channelType, pid,
                listener, isRepeated))) {
            IntLogMessageHelper.logWithInt("connectDevice: queue offer success, pid = ", pid, "P2pLinkManager");
            stateMachine.sendMessage(1);
        } else {
            Utils.loge("P2pLinkManager", "connectDevice: queue offer failure!");
        }
    }

    /**
     * Deinit function for P2pLinkManager.
     *
     */
    public void deInit() {
        if (!isInitialized.get()) {
            Utils.loge("P2pLinkManager", "deInit: isInitialized = false!");
            return;
        }
        // Each acquire adds a hold on the lock, and assignMode may be called repeatedly. Releasing
        // until isHeld is false drops every hold.
        while (wifiLockHighPerf.isHeld()) {
            Utils.logi("P2pLinkManager", "deInit: release wifiLockHighPerf.");
            wifiLockHighPerf.release();
        }
        while (wifiLockLowLatency.isHeld()) {
            Utils.logi("P2pLinkManager", "deInit: release wifiLockLowLatency.");
            wifiLockLowLatency.release();
        }
        connectedDevices.clear();
        connectingDevices.clear();
        connectingDevicesRealMac.clear();
        unhandledCommands.clear();

        // With a null context, the receiver, state machine and executor are left running and
        // isInitialized stays true.
        if (context == null) {
            Utils.loge("P2pLinkManager", "deInit: context = null!");
            return;
        }
        // 仅在本系统下注销 P2P 广播接收器
        if (SystemUtils.isOwnSystem()) {
            context.unregisterReceiver(receiver);
        }

        // The queue has already been cleared, so the state machine stops with no pending commands.
        stateMachine.quit();

        if (poolExecutor != null) {
            poolExecutor.shutdown();
        }
        isInitialized.set(false);
    }

    /**
     * Queue a command to disconnect from a device.
     *
     * @param connection The connection
     * @param pid    Id of the phone App include this service
     *
     */
    public void disconnectDevice(IAuthConnection connection, int pid) {
        if (!isInitialized.get()) {
            Utils.loge("P2pLinkManager", "disconnectDevice: isInitialized = false!");
            return;
        }
        if (connection == null) {
            Utils.loge("P2pLinkManager", "disconnectDevice: connection = null!");
            return;
        }
        String mac = connection.getP2pMacAddr();
        if (mac == null || mac.equals("")) {
            Utils.loge("P2pLinkManager", "disconnectDevice: mac = null!");
            return;
        }
        String peerMac = mac.toLowerCase();
        Utils.loge("P2pLinkManager", "disconnectDevice: connectionRepository.put: peerMac = "
                + CommonUtils.toSecureStringMAC(peerMac) + ", connection = " + connection);

        connectionRepository.put(peerMac, connection);
        // A disconnect command always carries role 0, channelType 0, no listener and isRepeated
        // false.
        if (unhandledCommands.offer(new Command(false, peerMac, 0, 0, pid,
                null, false))) {
            IntLogMessageHelper.logWithInt("disconnectDevice: queue offer success, pid = ", pid, "P2pLinkManager");
            stateMachine.sendMessage(1);
        } else {
            Utils.loge("P2pLinkManager", "disconnectDevice: queue offer failure!");
        }
    }

    /**
     * Fast connectDevice to a device over p2p Without authconnection
     *
     * @param deviceInfo the info of remote device
     * @param role   My role
     * @param channelType The channelType
     * @param pid    Id of the phone App which needs to send messages.
     * @param listener  P2P connect listener{@link Listener}
     *
     */
    public void fastConnectDevice(DeviceInfo deviceInfo, int role, int channelType, int pid, Listener listener) {
        // listener 为空时无法回调，直接返回
        if (listener == null) {
            Utils.loge("P2pLinkManager", "fastConnectDevice: listener = null!");
            return;
        }

        if (deviceInfo == null) {
            Utils.loge("P2pLinkManager", "fastConnectDevice: deviceInfo = null!");
            // Every early failure here reports reason -15, with channelType in the first argument.
            listener.onConnectFailed(channelType, "", -15);
            return;
        }

        if (!isInitialized.get()) {
            Utils.loge("P2pLinkManager", "fastConnectDevice: isInitialized = false!");
            listener.onConnectFailed(channelType, deviceInfo.getP2pMac(), -15);
            return;
        }

        String mac = deviceInfo.getP2pMac();
        if (mac == null || "".equals(mac)) {
            Utils.loge("P2pLinkManager", "fastConnectDevice: peerMac = null!");
            listener.onConnectFailed(channelType, deviceInfo.getP2pMac(), -15);
            return;
        }
        String peerMac = mac.toLowerCase();
        peerMac = deviceInfo.getP2pMac().toLowerCase();
        if (peerMac != null && !peerMac.equals(mac.toLowerCase())) {
            Utils.loge("P2pLinkManager", "fastConnectDevice:not matched mac with "
                    + CommonUtils.toSecureStringMAC(peerMac));
        } else {
            peerMac = mac.toLowerCase();
        }

        Utils.logi("P2pLinkManager", "fastConnectDevice:peerMac=" + CommonUtils.toSecureStringMAC(peerMac)
                + " udid=" + DeviceInfoUtils.toFrontHalfStrForPrint(deviceInfo.getDeviceUdid()));

        // Fast connects are always queued with isRepeated true and carry the target udid.
        Command command = new Command(true, peerMac, role, channelType, pid, listener, true);

        command.setFastConnect(true);
        command.setTargetDeviceId(deviceInfo.getDeviceUdid());

        if (unhandledCommands.offer(command)) {
            IntLogMessageHelper.logWithInt("fastConnectDevice: queue offer success, pid = ", pid, "P2pLinkManager");
            stateMachine.sendMessage(1);
        } else {
            Utils.loge("P2pLinkManager", "fastConnectDevice: queue offer failure!");
            listener.onConnectFailed(channelType, peerMac, -15);
        }
    }

    /**
     * Get average connect delay and reset the cumulative statistical data.
     *
     * @return average connect delay
     */
    public long getAvgConnectDelay() {
        // The average and the sample count are reset together, so the next average starts from
        // zero samples.
        synchronized (STATISTIC_LOCK) {
            long avgCostTime = avgConnectDelay;
            avgConnectDelay = 0L;
            connectNumber = 0L;
            return avgCostTime;
        }
    }

    /**
     * Query ref count to peer by mac.
     *
     * @param peerMac target Mac
     * @return the ref count to this channel
     */
    public int getConnectionCount(String peerMac) {
        // Sums the count for peerMac across all pids. For example, 1 under one pid and 2 under
        // another gives 3. The key must match exactly, so callers pass the lowercase MAC.
        if (peerMac == null){
            return 0;
        }
        int refCount = 0;
        for (Map<String, Integer> reference : referenceMap.values()) {
            for (Map.Entry<String, Integer> ref : reference.entrySet()) {
                Utils.logi("P2pLinkManager", "mac : " + ref.getKey() + " count : " + ref.getValue());
                if (ref.getKey().equals(peerMac)) {
                    refCount += ref.getValue();
                }
            }
        }
        return refCount;
    }

    /**
     * Get the current channelType in use.
     *
     * @return 0 without group, 1 for 2.4G, 2 for 5G
     */
    public int getCurrentChannelType() {
        if (myRole == 2 || myRole == 3) {
            // Any frequency outside 5170–5825 MHz reports 1, including 0 when no frequency has
            // been recorded yet.
            if (p2pFrequency < 5170 || p2pFrequency > 5825) {
                return 1;
            }
            return 2;
        }
        return 0;
    }

    /**
     * 根据本地设备角色和对端设备信息计算期望的本端设备角色.
     */
    public int getExpectedRole(DeviceInfo localDeviceInfo, DeviceInfo remoteDeviceInfo) {
        // Later checks override earlier ones: a local TV beats a remote TV, and a remote PC beats
        // both. For example, a local TV with a remote PC gives 3.
        int expectedRole = 1;

        if (remoteDeviceInfo != null
                && remoteDeviceInfo.getDeviceTypeId() == DeviceInfoUtils.DeviceTypeEnum.TV.toNumber()) {
            Utils.logi("P2pLinkManager", "getExpectedRole: remote device is TV.");
            expectedRole = 3;
        }

        if (localDeviceInfo != null
                && localDeviceInfo.getDeviceTypeId() == DeviceInfoUtils.DeviceTypeEnum.TV.toNumber()) {
            Utils.logi("P2pLinkManager", "getExpectedRole: local device is TV.");
            expectedRole = 2;
        }

        if (remoteDeviceInfo != null
                && remoteDeviceInfo.getDeviceTypeId() == DeviceInfoUtils.DeviceTypeEnum.PC.toNumber()) {
            Utils.logi("P2pLinkManager", "getExpectedRole: remote device is PC.");
            expectedRole = 3;
        }

        // While already in role 2 or 3, a different expected role falls back to 1.
        if (expectedRole != 1
                && (myRole == 2 || myRole == 3)
                && expectedRole != myRole) {
            Utils.logi("P2pLinkManager", "getExpectedRole: expected role not matched with"
                    + " current role, use role=1");
            expectedRole = 1;
        }
        return expectedRole;
    }

    /**
     * 根据本地设备角色，本地设备期望角色，对端设备信息，对端信道类型计算最终的本端设备角色.
     */
    public int getFinalRoleWithExpectedRole(int peerRole, int expectedRole,
                                            String peerMac, boolean isOldDevice) {
        RoleDecisionMaker decisionMaker = new RoleDecisionMaker(myRole, peerRole);
        return decisionMaker.getDecisionWithExpectedRole(expectedRole, getGoMac(),
                peerMac, isOldDevice);
    }

    /**
     * Get the p2p IP address of this phone.
     *
     * @return the p2p IP address of this phone
     */
    public String getLocalP2pIp() {
        Utils.logi("P2pLinkManager", "getLocalP2pIp: myIp = "
                + DeviceInfoUtils.toBehindHalfStrForPrint(myIp));
        return myIp;
    }

    /**
     * Get the p2p role of this phone.
     *
     * @return the p2p role of this phone
     */
    public int getLocalRole() {
        IntLogStringBuilderHelper.appendAndLog(new StringBuilder("getLocalRole: myRole = "), myRole,
                "P2pLinkManager");
        return myRole;
    }

    /**
     * Get the mac address of the phone with ip address matching.
     *
     * @param ipAddr IP address
     * @return the mac address of the phone with ip address matching
     */
     public synchronized String getMacByIp(String ipAddr) {
        if (TextUtils.isEmpty(ipAddr)) {
            Utils.loge("P2pLinkManager", "getMacByIp: ipAddr = null!");
            return "";
        }
        for (Map.Entry<String, String> entry : connectedDevices.entrySet()) {
            Utils.logi("P2pLinkManager", "getMacByIp: mac = " +
                    CommonUtils.toSecureStringMAC(entry.getKey()));
            if (ipAddr.equalsIgnoreCase(entry.getValue())) {
                Utils.logi("P2pLinkManager", "getMacByIp: found.");
                return entry.getKey();
            }
        }
        // Cleared before the lookup so a stale value from an earlier call is never returned. Only
        // role 3 asks the GO; any other role gets "" when no connected entry matches.
        remoteGcMac = "";
        if (myRole == 3) {
            updateRemoteInfo(getGoMac(), ipAddr);
        }
        Utils.logi("P2pLinkManager", "getMacByIp: remoteGcMac = " +
                CommonUtils.toSecureStringMAC(remoteGcMac));
        return remoteGcMac;
    }

    /**
     * Get remote role of the type of role of the peer phone.
     *
     * @param peerMac  peer phone
     * @return the p2p role of the peer phone
     */
    public int getRemoteRole(String peerMac) {
        // 6 is returned for an empty MAC and when no role is recorded.
        if (peerMac == null || peerMac.isEmpty()) {
            Utils.loge("P2pLinkManager", "getRemoteRole: mac = null!");
            return 6;
        }

        String mac = peerMac.toLowerCase();
        updateRemoteInfo(mac, "");

        Integer peerRole = peerRoleList.get(mac);
        if (peerRole == null) {
            return 6;
        }
        // The recorded role is consumed. A second call gives 6 unless updateRemoteInfo records it
        // again.
        peerRoleList.remove(mac);
        return peerRole;
    }
}
