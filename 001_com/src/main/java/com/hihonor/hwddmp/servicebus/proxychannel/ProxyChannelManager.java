/*
 * Keeps the table of proxy channels for the service bus and hands out local channel IDs from a
 * 2048-slot bitmap. Channels are opened on request (normal, auth, inner and loopback) or in answer
 * to a peer's handshake, and inbound proxy messages are routed to the channel named by their
 * destination ID. Every open path ends in the private openChannel(peerId, ...), which evicts an
 * idle channel if the table is full, takes an ID, makes the channel survive and only then puts it
 * in the map. Both close paths remove the map entry under the write lock, call perish and then
 * free the ID bit, so map entries and set bits stay paired. Handshake, handshake-ack and reset
 * messages are posted as runnables to ProxyChannelHandler, and the first successful open starts a
 * repeating ten-minute task that logs channel counts per bus name.
 */
package com.hihonor.hwddmp.servicebus.proxychannel;

import android.os.SystemClock;
import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.authmanager.ISessionKey;
import com.hihonor.hwddmp.authmanager.WifiAuthManager;
import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.ddmpdfx.HiLogUtil;
import com.hihonor.hwddmp.ddmpdfx.HiTraceWrapper;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.WiFiReportKey;
import com.hihonor.hwddmp.ddmpdfx.WifiDateReport;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.report.TransEventWrapper;
import com.hihonor.hwddmp.servicebus.BigDataErrorInfo;
import com.hihonor.hwddmp.servicebus.ChannelListenerManager;
import com.hihonor.hwddmp.servicebus.DataBusService;
import com.hihonor.hwddmp.servicebus.StubMessage;
import com.hihonor.hwddmp.smartcomm.SmartCommunication;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 代理通道管理
 */
public class ProxyChannelManager {
    /** 本端通道ID的基数 */
    public static final long PROXY_CHANNELID_BASE = 1L << 32;

    /** 非法ID */
    public static final long INVALID_ID = -1L;

    /** 空地址 */
    public static final long BIGDATA_NONEADDRESS = -3L;

    /** 认证未通过 */
    public static final long BIGDATA_NOTAUTHPASS = -8L;

    /** 无cipher */
    public static final long BIGDATA_NONECIPHER = -4L;

    /** loopback无效 */
    public static final long BIGDATA_LOOPBACK_INVALID = -5L;

    /** 通道id 耗尽 */
    public static final long BIGDATA_CHANNALID_EXCHAUS = -6L;

    /** 连接不存活 */
    public static final long BIGDATA_NOTSURVIVED = -7L;

    /**
     * Auth state that openNormalChannel accepts; for the connection types it checks, any other
     * value from BusManager.getAuthState makes the open fail with BIGDATA_NOTAUTHPASS.
     */
    public static final int BIGDATA_AUTH_PASSED = 4;

    /** tag */
    private static final String TAG = "ProxyChannelManager";

    /** 空闲超时 */
    private static final int IDLE_TIMEOUT = 3 * 60 * 60 * 1000;

    /** 打印超时 */
    private static final int PRINT_TIMEOUT = 600 * 1000;

    /** 非法参数 */
    public static final long BIGDATA_INVALID_PARA = -2;

    /** 打印错误会话限制 */
    private static final int PRINT_ERROR_COUNT = 100;

    /** 打印警告会话限制 */
    private static final int PRINT_WARNING_COUNT = 10;

    /** 单例对象 */
    private static volatile ProxyChannelManager singleton;

    /** 通道密钥的长度 */
    private static final int CHANNEL_KEY_LEN = 32;

    /** sessionkey  超时 */
    private static final  int GET_SESSIONKEY_TIMEOUT = 2000;

    /**
     * channel id占位符长度，每个元素表示64个ID
     */
    private static final int MAX_PLACEHOLDER_LEN = 32;

    /** 最大打印数量 */
    private static final int MAX_PRINT_SIZE = 3;

    /** 收发器 */
    private ProxyChannelTransceiver transceiver;

    /** 通道监听管理器 */
    private ChannelListenerManager listenerManager;
    /** 通道读写锁 */
    private ReentrantReadWriteLock channelLock = new ReentrantReadWriteLock();

    /** 通道读锁 */
    private final Lock readLock = channelLock.readLock();

    /** 通道写锁 */
    private final Lock writeLock = channelLock.writeLock();

    /** 通道map */
    private Map<Long, ProxyChannel> channelMap;

    /** channel id 占位符 */
    private long[] placeholders;

    /**
     * 内部通道监听读写锁
     */
    private final ReentrantReadWriteLock listenerMapLock = new ReentrantReadWriteLock();

    /** 内部通道读锁 */
    private final Lock listenerReadLock = listenerMapLock.readLock();

    /** 内部通道写锁 */
    private final Lock listenerWriteLock = listenerMapLock.writeLock();

    /** 内部通道监听 */
    private Map<String, ProxyChannelListener> innerChannelListenerMap;

    /** channel ID锁 */
    private final Object idLock = new Object();

    /**
     * 当前通道ID
     *
     * {@link ProxyChannelManager#idLock}
     */
    private int currentId;

    /** 打印标识 */
    private boolean isPrintTimerStarted;

    /**
     * 构造函数
     */
    private ProxyChannelManager() {
        // Built once through getInstance, with the collaborator singletons fetched up front. Both
        // maps are ConcurrentHashMap, so closeIdleChannel can copy the channel values without
        // taking the read lock.
        transceiver = ProxyChannelTransceiver.getInstance();
        listenerManager = ChannelListenerManager.getInstance();
        channelMap = new ConcurrentHashMap<Long, ProxyChannel>();
        // 32 longs of 64 bits give 2048 slots: bit b of element i is set while the ID
        // PROXY_CHANNELID_BASE + i * 64 + b is in use.
        placeholders = new long[MAX_PLACEHOLDER_LEN];
        // Inner listeners are keyed by bus name, and registerInnerChannelListener is the only
        // method that adds to this map.
        innerChannelListenerMap = new ConcurrentHashMap<String, ProxyChannelListener>();
        // Starts at -1, so the first scan in generateId begins at slot 0 and the first ID handed
        // out is PROXY_CHANNELID_BASE itself, 4294967296.
        currentId = -1;
        // Set to true by the first channel that openChannel puts in the map; from then on the
        // print task reposts itself.
        isPrintTimerStarted = false;
    }

    /**
     * 获取实例
     *
     * @return 实例
     */
    public static ProxyChannelManager getInstance() {
        // Double-checked locking: the fast path reads the volatile field without a lock, and the
        // second null test inside the class lock stops two racing callers from each building an
        // instance.
        if (singleton != null) {
            return singleton;
        }

        synchronized (ProxyChannelManager.class) {
            if (singleton == null) {
                singleton = new ProxyChannelManager();
            }
        }

        return singleton;
    }

    /**
     * 关闭符合条件的通道
     *
     * @param condition 条件
     * @param initiative 是否主动关闭
     * @param doNotify 是否通知对端
     */
    private void closeChannelWithCondition(CloseCondition condition, boolean initiative, boolean doNotify) {
        // A null condition closes nothing and takes no lock.
        if (condition == null) {
            return;
        }

        List<ProxyChannel> channels = new ArrayList<ProxyChannel>();
        // Matching entries are removed through the iterator while the write lock holds off
        // getChannel and the other writers. A lookup therefore sees a channel either before this
        // pass or not at all.
        writeLock.lock();
        try {
            Iterator<Map.Entry<Long, ProxyChannel>> iterator = channelMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, ProxyChannel> entry = iterator.next();
                ProxyChannel channel = entry.getValue();
                if (condition.canBeClosed(channel)) {
                    channels.add(channel);
                    iterator.remove();
                }
            }
        } finally {
            writeLock.unlock();
        }

        // perish and releaseId run after the lock is released, so channel teardown never runs
        // under the channel lock. The ID bit is freed only after the map entry is gone, so a
        // reused slot can never collide with a live map key.
        channels.forEach(channel -> {
            channel.perish(initiative, doNotify, true);
            releaseId(channel.getId());
            LogUtil.i(TAG, "close channels with condition, local ID:" + channel.getId()
                    + ",peear ID:" + channel.getPeerId());
        });
    }

    /**
     * 关闭空闲通道
     */
    private void closeIdleChannel() {
        // Eviction is tried only once the map holds as many channels as there are ID slots (32 *
        // 64 = 2048); below that the method returns at once.
        if (channelMap.size() < placeholders.length * 64) {
            return;
        }

        ArrayList<ProxyChannel> channelList = new ArrayList<ProxyChannel>(channelMap.values());
        // Sorted by last active time, oldest first, so index 0 is the channel that has been idle
        // the longest. The comparator returns -1, 0 or 1 instead of subtracting the long
        // timestamps.
        Collections.sort(channelList, new Comparator<ProxyChannel>() {
            @Override
            public int compare(ProxyChannel t1, ProxyChannel t2) {
                if (t1.getLastActiveTimeMillis() < t2.getLastActiveTimeMillis()) {
                    return -1;
                } else if (t1.getLastActiveTimeMillis() == t2.getLastActiveTimeMillis()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        ProxyChannel channel = channelList.get(0);
        // Only that single oldest channel is checked. With last activity at elapsed time 1,000,000
        // ms and now at 11,900,000 ms, the gap is 10,900,000 ms, which reaches IDLE_TIMEOUT
        // (10,800,000 ms, three hours), so the channel is closed actively with the peer notified.
        // A smaller gap leaves every slot taken, and the next generateId finds none free.
        long timeGap = SystemClock.elapsedRealtime() - channel.getLastActiveTimeMillis();
        if (timeGap >= IDLE_TIMEOUT) {
            int result = closeChannel(channel.getId(), true, true);
            LogUtil.e(TAG, "close idle channel, local ID:" + channel.getId()
                    + ",peear ID:" + channel.getPeerId() + ",ret:" + result);
        }
    }

    /**
     * 创建统计打印任务
     */
    private void createPrintRunnable() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Counts open channels per AppInfo.getMyBusName while holding the read lock;
                // channels with no AppInfo are skipped.
                Map<String, Integer> nameMap = new HashMap<String, Integer>();
                readLock.lock();
                try {
                    LogUtil.i(TAG, "total channel count: " + channelMap.size());
                    for (ProxyChannel channel : channelMap.values()) {
                        AppInfo info = channel.getAppInfo();
                        if (info == null) {
                            continue;
                        }

                        nameMap.merge(info.getMyBusName(), 1, Integer::sum);
                    }
                } finally {
                    readLock.unlock();
                }

                List<Map.Entry<String, Integer>> entryList = new ArrayList<Map.Entry<String, Integer>>(nameMap.entrySet());
                Collections.sort(entryList, new Comparator<Map.Entry<String, Integer>>() {
                    @Override
                    public int compare(Map.Entry<String, Integer> t1, Map.Entry<String, Integer> t2) {
                        // Sorts the counts in descending order, so the busiest bus names come
                        // first.
                        return t2.getValue() - t1.getValue();
                    }
                });

                // At most MAX_PRINT_SIZE (3) names are logged, at a level set by the count. For
                // counts 120, 15, 3 and 1, the first logs as error (at least 100), the second as
                // warning (at least 10) and the third as info; the fourth is not logged.
                int printNum = entryList.size() < MAX_PRINT_SIZE ? entryList.size() : MAX_PRINT_SIZE;
                for (int i = 0; i < printNum; i++) {
                    if (entryList.get(i).getValue() >= PRINT_ERROR_COUNT) {
                        LogUtil.e(TAG, "top " + printNum + ", rank: " + (i + 1) + ", "
                                + entryList.get(i).toString());
                    } else if (entryList.get(i).getValue() >= PRINT_WARNING_COUNT) {
                        LogUtil.w(TAG, "top " + printNum + ", rank: " + (i + 1) + ", "
                                + entryList.get(i).toString());
                    } else {
                        LogUtil.i(TAG, "top " + printNum + ", rank: " + (i + 1) + ", "
                                + entryList.get(i).toString());
                    }
                }

                // Reposts a fresh runnable at the end of each run, so the report repeats every
                // PRINT_TIMEOUT (600,000 ms, ten minutes).
                createPrintRunnable();
            }
        };

        // A null return from postTimeoutRunnable is the only post failure checked here.
        if (ProxyChannelHandler.postTimeoutRunnable(runnable, PRINT_TIMEOUT) == null) {
            LogUtil.e(TAG, "post print timeout runnable failed");
        }
    }

    /**
     * 生成本端通道ID
     *
     * @return ID
     */
    private long generateId() {
        // The scan is circular: it runs from just past the last ID handed out up to slot 2047,
        // then from slot 0 up to, but not including, currentId. With currentId 2046 and slot 2047
        // taken, the first pass finds nothing, and the second returns the lowest free slot, say 5,
        // giving ID 4294967301. A just-released ID is not tried again until the scan wraps around
        // to it.
        synchronized (idLock) {
            int id = getIdInRegion(currentId + 1, placeholders.length * 64);
            if (id != -1) {
                currentId = id;
                return id + PROXY_CHANNELID_BASE;
            }

            id = getIdInRegion(0, currentId);
            if (id != -1) {
                currentId = id;
                return id + PROXY_CHANNELID_BASE;
            }

            // Neither pass found a clear bit. openChannel turns this into
            // BIGDATA_CHANNALID_EXCHAUS.
            return INVALID_ID;
        }
    }

    /**
     * 获取通道
     *
     * @param channelId 通道ID
     * @return ProxyChannel对象
     */
    private ProxyChannel getChannel(long channelId) {
        // IDs outside the slot range are rejected before the map is read. The read lock lets
        // lookups run together, while closes, which take the write lock, wait for them.
        if (!isValidChannelId(channelId)) {
            LogUtil.e(TAG, "get channel: invalid channel id(" + channelId + ")");
            return null;
        }

        readLock.lock();
        try {
            return channelMap.get(channelId);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 从设备地址获取客户端的认证连接
     *
     * @param address 设备地址
     * @return 认证连接
     */
    private IAuthConnection getClientCipher(DeviceAddress address) {
        // STA addresses take the WifiAuthManager's latest online auth connection for the peer IP;
        // every other address type asks BusManager for its latest one. A null result makes the
        // calling open path fail.
        if (address == null) {
            LogUtil.e(TAG, "getClientCipher: invalid param");
            return null;
        }

        if (address.getType() == DeviceAddress.TYPE_STA) {
            return WifiAuthManager.getInstance().getLatestOnlineAuthConn(address.getPeerIp());
        } else {
            return BusManager.getLatestIAuthConnection(address);
        }
    }

    /**
     * 从ConnectionInfo获取设备地址
     *
     * @param info ConnectionInfo对象
     * @return 设备地址
     */
    private DeviceAddress getDeviceAddress(ConnectionInfo info) {
        DeviceAddress address = null;
        if (info == null) {
            LogUtil.e(TAG, "getDeviceAddr: invalid param");
            return null;
        }

        // Each branch checks only the fields its DeviceAddress factory takes, and any empty field
        // leaves the address null. A type that matches no branch falls into the final branch,
        // which builds a BLE address from the MAC and the short UDID.
        if (info.getType() == 33554432) {
            // WiFi链路需要peer设备的deviceID、ip以及port
            String deviceId = info.getPeerDeviceID();
            String ip = info.getPeerIp();
            int port = info.getPeerPort();
            if (TextUtils.isEmpty(ip) || (port <= 0) || TextUtils.isEmpty(deviceId)) {
                address = null;
            } else {
                address = DeviceAddress.createStaAddress(ip, port, deviceId);
            }
        } else if (info.getType() == 16777216) {
            // BR链路需要peer设备的udid和mac
            String udid = CommonUtils.getShortDeviceId(info.getPeerUdid());
            String mac = info.getPeerMac();
            if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(udid)) {
                address = null;
            } else {
                address = DeviceAddress.createBrAddress(mac, udid);
            }
        } else if (info.getType() == 100663296) {
            // Soft AP链路需要peer设备的deviceID以及peer AP SSID
            String deviceId = info.getPeerDeviceID();
            String ssid = info.getPeerSsid();
            if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(deviceId)) {
                address = null;
            } else {
                address = DeviceAddress.createSoftApAddress(ssid, deviceId);
            }
        } else if (info.getType() == 134217728) {
            // An MQTT address needs only the peer cloud device ID.
            String cloudID = info.getPeerCloudDevId();
            if (TextUtils.isEmpty(cloudID)) {
                address = null;
            } else {
                address = DeviceAddress.createmqttAddress(cloudID);
            }
        } else if (info.getType() == 117440512) {
            // Unlike the STA branch, this branch does not check the port, so a zero or negative
            // port still produces a COAP address.
            String ip = info.getPeerIp();
            int port = info.getPeerPort();
            String deviceId = info.getPeerDeviceID();
            if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(deviceId)) {
                address = null;
            } else {
                address = DeviceAddress.createCoapAddress(ip, port, deviceId);
            }
        } else {
            // BLE链路需要peer设备的udid和mac
            String udid = CommonUtils.getShortDeviceId(info.getPeerUdid());
            String mac = info.getPeerMac();
            if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(udid)) {
                address = null;
            } else {
                address = DeviceAddress.createBleAddress(mac, udid);
            }
        }

        if (address == null) {
            LogUtil.e(TAG, "getDeviceAddr: no available address");
        }

        return address;
    }

    /**
     * 获取此区间内可用ID
     *
     * @param startIdx 起始索引
     * @param endIdx 结束索引
     * @return ID
     */
    private int getIdInRegion(int startIdx, int endIdx) {
        // Linear scan over the half-open range [startIdx, endIdx). Slot idx lives at bit idx % 64
        // of element idx / 64; for example, idx 70 is bit 6 of element 1. The first clear bit is
        // set before the method returns, so the caller must hold idLock to keep the test and the
        // set together, as generateId does.
        for (int idx = startIdx; idx < endIdx; idx++) {
            int longIdx = idx / 64;
            int bitIdx = idx % 64;
            if ((placeholders[longIdx] & (1L << bitIdx)) == 0) {
                placeholders[longIdx] |= (1L << bitIdx);
                return idx;
            }
        }

        // -1 means the range had no clear bit; this includes an empty range such as (0, 0).
        return -1;
    }

    /**
     * 获取内部通道监听器
     *
     * @param busName 总线名
     * @return 监听器
     */
    private ProxyChannelListener getInnerListener(String busName) {
        // An empty bus name returns null before the map is read. A name with no registered
        // listener also yields null, which the open paths treat as failure.
        if (TextUtils.isEmpty(busName)) {
            LogUtil.e(TAG, "get inner channel listener: invalid params");
            return null;
        }

        listenerReadLock.lock();
        try {
            return innerChannelListenerMap.get(busName);
        } finally {
            listenerReadLock.unlock();
        }
    }

    /**
     * 生成通道密钥
     *
     * @return 密钥的字节数组
     */
    private byte[] getRandomKey() {
        // Each call draws CHANNEL_KEY_LEN (32) fresh bytes from a new SecureRandom. These become
        // the AppInfo session key for loopback channels, inner channels and normal channels on
        // connection types that take no key from the cipher.
        byte[] sessionKey = new byte[CHANNEL_KEY_LEN];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(sessionKey);
        return sessionKey;
    }

    /**
     * 获取链接类型
     *
     * @param address 链接地址
     * @return 链接类型
     */
    private int getRouteType(DeviceAddress address) {
        // Maps the address type to the route type stored in AppInfo: BLE 4, BR 3, Soft AP 6, COAP
        // 7, MQTT 8, and anything else, STA included, 1. A null address gives 0. openChannel sets
        // 5 for loopback, and onLinkShutdown compares against these same values.
        if (address == null) {
            LogUtil.e(TAG, "getRouteType: invalid para");
            return 0;
        }

        if (address.getType() == DeviceAddress.TYPE_BLE) {
            return 4;
        } else if (address.getType() == DeviceAddress.TYPE_BR) {
            return 3;
        } else if (address.getType() == DeviceAddress.TYPE_SOFT_AP) {
            return 6;
        } else if (address.getType() == DeviceAddress.TYPE_COAP) {
            return 7;
        } else if (address.getType() == DeviceAddress.TYPE_MQTT) {
            return 8;
        } else {
            return 1;
        }
    }

    /**
     * 根据远端设备地址获取服务端认证连接
     *
     * @param address 远端设备地址
     * @param isServer 认证连接是否为远端服务端
     * @param useBleCipher 是否使用蓝牙密钥
     * @return 服务端认证连接
     */
    private IAuthConnection getServerCipher(DeviceAddress address, boolean isServer,
            boolean useBleCipher) {
        IAuthConnection serverCipher = null;
        if (address == null) {
            LogUtil.e(TAG, "getServerCipher: invalid param");
            return null;
        }

        // isServer comes from the message's isFromAuthServer flag, so the STA, BLE and BR lookups
        // are passed its opposite, !isServer. Soft AP and MQTT ignore both flags and take
        // BusManager's latest auth connection.
        if (address.getType() == DeviceAddress.TYPE_STA) {
            LogUtil.i(TAG, "getServerCipher: wifi cipher " + !isServer);
            serverCipher =
                    WifiAuthManager.getInstance().getOnlineAuthConn(address.getPeerIp(), !isServer);
        } else if (address.getType() == DeviceAddress.TYPE_SOFT_AP) {
            serverCipher = BusManager.getLatestIAuthConnection(address);
            LogUtil.i(TAG, "coap getServerCipher: use lastest cipher");
        } else if (address.getType() == DeviceAddress.TYPE_MQTT) {
            serverCipher = BusManager.getLatestIAuthConnection(address);
            LogUtil.i(TAG, "mqtt getServerCipher: use lastest cipher");
        } else if (useBleCipher) {
            serverCipher = BusManager.getBleIAuthConn(address.getDeviceId(), !isServer);
            LogUtil.i(TAG, "getServerCipher: use ble cipher isServer=" + isServer);
            if (serverCipher == null) {
                // 未取到时以相反的角色再取一次蓝牙密钥
                serverCipher = BusManager.getBleIAuthConn(address.getDeviceId(), isServer);
            }
        } else {
            // Without the BLE flag, any remaining address type, including BLE and COAP addresses,
            // looks up a BR cipher by peer MAC.
            serverCipher = BusManager.getBrIAuthConn(address.getPeerMac(), !isServer);
            LogUtil.i(TAG, "getServerCipher: use br cipher");
        }

        return serverCipher;
    }

    /**
     * 释放ID
     *
     * @param channelId 通道ID
     */
    private void releaseId(long channelId) {
        // Reverses generateId's mapping: ID 4294967366 gives offset 70, element 1, bit 6, and that
        // bit is cleared. An offset beyond the array is only logged. Clearing a bit that is
        // already clear leaves the bitmap unchanged, so releasing an ID twice has no further
        // effect.
        synchronized (idLock) {
            int idx = (int) ((channelId - PROXY_CHANNELID_BASE) / 64);
            int bitIdx = (int) ((channelId - PROXY_CHANNELID_BASE) % 64);
            if (idx >= placeholders.length) {
                LogUtil.e(TAG, "invalid channel ID: " + channelId);
            } else {
                placeholders[idx] = placeholders[idx] & (~(1L << bitIdx));
            }
        }
    }

    /**
     * 开始握手
     *
     * @param connection 连接对象
     * @param message  代理消息
     * @param cipher 加密通道
     * @return 通道ID
     */
    private long openChannel(IProxyConnection connection, ProxyMessage message, IAuthConnection cipher) {
        // Inbound handshake path: only HANDSHAKE messages are accepted, and the AppInfo is rebuilt
        // from the message payload before the local fields are filled in.
        if ((connection == null) || (message == null)
                || (message.getMsgType() != ProxyMessage.MsgType.HANDSHAKE)) {
            LogUtil.e(TAG, "open channel with message: invalid para");
            return INVALID_ID;
        }

        AppInfo appInfo = new AppInfo();
        if (ProxyMessage.unpackHandshakeMsg(message.getData(), appInfo) != 0) {
            LogUtil.e(TAG, "open channel: unpackHandshakeMsg failed");
            return INVALID_ID;
        }

        // Loopback connections always get route type 5; otherwise the route type comes from the
        // connection's address.
        if (connection.isLoopback()) {
            appInfo.setRouteType(5);
        } else {
            appInfo.setRouteType(getRouteType(connection.getAddress()));
        }

        appInfo.setMyApiVersion(2);

        ProxyChannelListener listener = null;
        // The listener source follows the app type from the handshake. NORMAL and AUTH ask
        // ChannelListenerManager; any other type uses the inner listener registered under the
        // handshake's bus name and is stamped with this process's uid and pid.
        if (appInfo.getAppType() == AppInfo.AppType.NORMAL) {
            listener = listenerManager.onProxyChannelOpened(appInfo);
            appInfo.setMyDeviceId(BusManager.getLocalDeviceId(2));
        } else if (appInfo.getAppType() == AppInfo.AppType.AUTH) {
            listener = listenerManager.onProxyAuthChannelOpened(appInfo);
            appInfo.setMyDeviceId(BusManager.getLocalDeviceId(3));
        } else {
            listener = getInnerListener(appInfo.getMyBusName());
            appInfo.setMyUid(android.os.Process.myUid());
            appInfo.setMyPid(android.os.Process.myPid());
            appInfo.setMyDeviceId(BusManager.getLocalDeviceId(2));
        }

        // The route type is recomputed here from the address instead of read from AppInfo, so a
        // loopback channel is not matched by its value 5. Only route type 1 records the local IP
        // from BusManager and the peer IP from the address.
        if (getRouteType(connection.getAddress()) == 1) {
            String localIp = BusManager.getLocalIp();
            appInfo.setMyIp(localIp);
            appInfo.setPeerIp(connection.getAddress().getPeerIp());
        }

        // With no listener the handshake is refused: the failure is reported and the payload is
        // replaced by the packed identity. processHandshakeMsg then calls reverseToReset on this
        // same message object.
        if (listener == null) {
            LogUtil.e(TAG, "open channel failed, no listener");
            // 会话参数上报
            ReportConstructErrorType.getOpenSessionExReporter().setErrorCode(21)
                    .setMySessionName(appInfo.getMyBusName())
                    .setPeerSessionName(appInfo.getPeerBusName())
                    .setNodeID(appInfo.getPeerDeviceId())
                    .setSessionType(appInfo.getSessionType())
                    .reportEvent();
            message.setData(ProxyMessage.packIdentity(appInfo));
            return INVALID_ID;
        }

        // The handshake's source ID becomes the peer ID of the new local channel.
        return openChannel(message.getSrcId(), appInfo, connection, listener, cipher);
    }

    /**
     * 打开回环通道
     *
     * @param appInfo 应用信息
     * @param listener 监听器
     * @return 通道ID
     */
    private long openLoopbackChannel(AppInfo appInfo, ProxyChannelListener listener) {
        // Failures here return BIGDATA_LOOPBACK_INVALID (-5) instead of INVALID_ID, so
        // openNormalChannel gives the loopback path its own error code.
        if ((appInfo == null) || (listener == null)) {
            LogUtil.e(TAG, "open loopback channel: invalid para");
            return BIGDATA_LOOPBACK_INVALID;
        }

        appInfo.setMyApiVersion(2);
        appInfo.setAppType(AppInfo.AppType.NORMAL);
        appInfo.setRouteType(5);
        // A loopback channel gets a fresh random key, no cipher and the transceiver's loopback
        // connection. Its peer ID is INVALID_ID because no handshake has been seen yet.
        byte[] key = getRandomKey();
        appInfo.setSessionKey(key);
        return openChannel(INVALID_ID, appInfo, transceiver.getLoopbackConnection(), listener, null);
    }

    /**
     * 处理DFX消息
     *
     * @param message 代理消息
     * @param connection 连接
     */
    private void processDFXMessage(ProxyMessage message, IConnection connection) {
        // Only logs. The UDIDs are cut to their front half for printing, and trailing zero bytes
        // are stripped from the payload before it becomes a String in the platform charset.
        DeviceInfo peerDeviceInfo = BusManager.getDeviceInfo(connection.getPeerDeviceID());
        DeviceInfo localDeviceInfo = BusManager.getLocalDeviceInfo();
        byte[] errorMessageBytes = CommonUtils.removeZeroBehindBytes(message.getData());
        StringBuilder sb = new StringBuilder();
        sb.append("DFXMessageReceived: ProxyChannel DFX, ");
        sb.append("localUuid=");
        sb.append((localDeviceInfo == null) ? "null" : DeviceInfoUtils.toFrontHalfStrForPrint(localDeviceInfo.getDeviceUdid()));
        sb.append(", peerUuid=");
        sb.append((peerDeviceInfo == null) ? "null" : DeviceInfoUtils.toFrontHalfStrForPrint(peerDeviceInfo.getDeviceUdid()));
        sb.append(", errorMessage=");
        sb.append((errorMessageBytes != null) ? new String(errorMessageBytes) : "null");
        LogUtil.i(TAG, sb.toString());
    }

    /**
     * 处理HandshakeAck消息队列
     *
     * @param msg 代理消息
     */
    private void processHandshakeAckMsg(final ProxyMessage msg) {
        // The channel lookup runs when the runnable runs, not when the ack arrives. If the channel
        // is closed in between, the ack is reported as unreachable instead of being delivered.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ProxyChannel proxyChannel = getChannel(msg.getDstId());
                if (proxyChannel == null) {
                    // 可达性消息上报
                    WiFiReportKey wiFiReportKey =
                            new WiFiReportKey(String.valueOf(msg.getDstId()), "connect");
                    WifiDateReport.getInstance()
                            .reportFailed(wiFiReportKey, DataBusService.getContext(),
                                    500097, "unreachable message");
                    LogUtil.e(TAG, "processHandshakeAckMsg: unreachable message, " + msg);
                } else {
                    proxyChannel.onMessageReceived(msg);
                }
            }
        };

        // postRunnable returns 0 on success. Any other value means the ack is never processed, and
        // that failure is reported under its own code.
        if (ProxyChannelHandler.postRunnable(runnable) != 0) {
            // 可达性消息上报
            WiFiReportKey wiFiReportKey =
                    new WiFiReportKey(String.valueOf(msg.getDstId()), "connect");
            WifiDateReport.getInstance()
                    .reportFailed(wiFiReportKey, DataBusService.getContext(),
                            500098, "post handshake ack runnable failed");
            LogUtil.e(TAG, "processHandshakeAckMsg: post handshake ack runnable failed");
        } else {
            LogUtil.d(TAG, "processHandshakeAckMsg: post handshake ack runnable");
        }
    }

    /**
     * 处理握手消息
     *
     * @param msg 代理消息
     * @param conn 连接
     */
    private void processHandshakeMsg(ProxyMessage msg, IConnection conn) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                // A null IConnection is handled as loopback. Otherwise a proxy connection is
                // obtained for it, and each failure below releases that connection before
                // returning.
                IProxyConnection connection;
                if (conn == null) {
                    connection = transceiver.getLoopbackConnection();
                } else {
                    connection = transceiver.obtainProxyConnection(conn);
                }

                if (connection == null) {
                    LogUtil.e(TAG, "processHandshakeMsg: obtain connection failed");
                    return;
                }

                IAuthConnection cipher = null;
                // An encrypted handshake needs the server-side cipher for the connection's address
                // and is decrypted on the message object before openChannel reads the payload. A
                // plain handshake goes on with a null cipher.
                if (msg.isEncrypted()) {
                    cipher = getServerCipher(connection.getAddress(), msg.isFromAuthServer(),
                            msg.useBleCipher());
                    if (cipher == null) {
                        LogUtil.e(TAG, "processHandshakeMsg: get cipher failed");
                        transceiver.releaseProxyConnection(connection);
                        return;
                    }

                    if (msg.decrypt(cipher) != 0) {
                        LogUtil.e(TAG, "processHandshakeMsg: decrypt failed");
                        transceiver.releaseProxyConnection(connection);
                        return;
                    }
                }
                long id = openChannel(connection, msg, cipher);
                // Any negative result counts as failure, not only INVALID_ID. The reversed message
                // is sent back as a reset and the connection is released; on success the new
                // channel keeps the connection.
                if (id < 0) {
                    LogUtil.e(TAG, "processHandshakeMsg: shake hands failed, " + msg);
                    ProxyMessage resetMessage = msg.reverseToReset();
                    connection.sendMsg(resetMessage, 1, null);
                    transceiver.releaseProxyConnection(connection);
                }
                // The trace is ended after openChannel whether it succeeded or failed, but not
                // after the earlier returns.
                HiTraceWrapper traceId = new HiTraceWrapper();
                traceId.endTrace();
            }
        };

        if (ProxyChannelHandler.postRunnable(runnable) != 0) {
            LogUtil.e(TAG, "processHandshakeMsg: post handshake runnable failed");
        } else {
            LogUtil.d(TAG, "processHandshakeMsg: post handshake runnable");
        }
    }

    /**
     * 处理Reset消息
     *
     * @param msg 代理消息
     */
    private void processResetMsg(ProxyMessage msg) {
        // A reset is delivered to the channel named by its destination ID when the runnable runs;
        // a reset for an unknown or already closed channel is only logged.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ProxyChannel proxyChannel = getChannel(msg.getDstId());
                if (proxyChannel == null) {
                    LogUtil.e(TAG, "processResetMsg: unreachable message, " + msg);
                } else {
                    proxyChannel.onMessageReceived(msg);
                }
            }
        };

        if (ProxyChannelHandler.postRunnable(runnable) != 0) {
            LogUtil.e(TAG, "processResetMsg: post reset runnable failed");
        } else {
            LogUtil.d(TAG, "processResetMsg: post reset runnable");
        }
    }

    /**
     * 关闭通道
     *
     * @param channelId 通道ID
     * @return 0表示成功；负数表示失败
     */
    public int closeChannel(long channelId) {
        // Public close: the caller must pass the channel's permission check. The channel is then
        // closed actively without notifying the peer.
        ProxyChannel channel = getChannel(channelId);
        if (channel == null) {
            LogUtil.e(TAG, "close channel: get channel failed with ID" + channelId);
            return -1;
        }

        if (!channel.checkPermission()) {
            LogUtil.e(TAG, "close channel: no permission");
            return -1;
        }

        return closeChannel(channelId, true, false);
    }

    /**
     * 判断ID是否合法
     *
     * @param channelId 通道ID
     * @return true表示合法；否则表示不合法
     */
    public boolean isValidChannelId(long channelId) {
        // An ID is valid when it is at least PROXY_CHANNELID_BASE and its offset divided by 64 is
        // below the placeholder count. For example, base + 2047 gives 31 and passes, while base +
        // 2048 gives 32 and fails.
        if (channelId < PROXY_CHANNELID_BASE) {
            return false;
        }

        int idx = (int) (channelId - PROXY_CHANNELID_BASE) / 64;
        return idx < placeholders.length;
    }

    /**
     * 链路死亡处理
     *
     * @param pkgName 包名
     * @param busName 总线名
     */
    public void onBinderDied(String pkgName, String busName) {
        // Closes each channel whose own package and bus name both match, actively and without
        // notifying peers. An empty name on either side closes nothing.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(busName)) {
            return;
        }

        closeChannelWithCondition((ProxyChannel channel) -> {
            if (channel == null) {
                return false;
            }
            AppInfo appInfo = channel.getAppInfo();
            if (appInfo == null) {
                return false;
            }

            return (pkgName.equals(appInfo.getMyPkgName()) && busName.equals(appInfo.getMyBusName()));

        }, true, false);
    }

    /**
     * 连接关闭回调
     *
     * @param connection 连接对象
     */
    void onConnectionShutdown(IProxyConnection connection) {
        // Matches by reference to the same IProxyConnection object. These closes are passive, but
        // each channel is still asked to notify its peer.
        closeChannelWithCondition((ProxyChannel channel) -> {
            if (channel == null) {
                return false;
            }

            return (connection == channel.getConnection());
        }, false, true);
    }

    /**
     * 链路停止
     *
     * @param peerDeviceId peer节点的设备id
     * @param type 路由类型
     */
    public void onLinkShutdown(String peerDeviceId, int type) {
        // An empty peer device ID closes nothing.
        if (TextUtils.isEmpty(peerDeviceId)) {
            return;
        }

        // Only channels whose AppInfo peer device ID matches are considered. Type 7 or 8 closes
        // any app type whose route type equals it; any other type closes only INNER channels not
        // flagged isForST. Among those, type 1 matches route 1, and type 3 or 4 matches route 3 or
        // 4 together. For example, type 4 closes an inner channel on route 3 to that peer, type 1
        // leaves it open, and type 6 closes nothing.
        closeChannelWithCondition((ProxyChannel channel) -> {
            if (channel == null) {
                return false;
            }

            AppInfo appInfo = channel.getAppInfo();
            if (appInfo == null) {
                return false;
            }
            if (!peerDeviceId.equals(appInfo.getPeerDeviceId())) {
                return false;
            }
            // 7 and 8 are the route types getRouteType gives COAP and MQTT addresses.
            if (type == 7 || type == 8) {
                if (type == appInfo.getRouteType()) {
                    LogUtil.w(TAG, "onLinkShutdown: type is " + type + ", peerDeviceId is "
                            + peerDeviceId);
                    return true;
                }
                return false;
            }
            if (appInfo.getAppType() != AppInfo.AppType.INNER) {
                return false;
            }
            if (appInfo.isForST()) {
                // ST通道不关闭
                return false;
            }

            if (type == 1) {
                if (type == appInfo.getRouteType()) {
                    return true;
                }
            } else if ((type == 4) || (type == 3)) {
                // 路由类型3和4一起关闭
                if ((appInfo.getRouteType() == 4)
                        || (appInfo.getRouteType() == 3)) {
                    return true;
                }
            }

            return false;
        }, true, true);
    }

    /**
     * 消息接收
     *
     * @param message 消息内容
     * @param connection  连接内容
     */
    void onMessageReceived(ProxyMessage message, IConnection connection) {
        if (message == null) {
            LogUtil.e(TAG, "onMessageReceived: invalid para");
            return;
        }
        LogUtil.d(TAG, "on Message Received");
        if (message.getMsgType() == ProxyMessage.MsgType.DFX_MESSAGE) {
            LogUtil.i(TAG, "onMessageReceived:MsgType.DFX_MESSAGE");
            processDFXMessage(message, connection);
        }
        // This if chain is separate from the DFX check above, so after a DFX message is logged it
        // also reaches the final else and goes to the channel named by its destination ID.
        if (message.getMsgType() == ProxyMessage.MsgType.HANDSHAKE) {
            processHandshakeMsg(message, connection);
        } else if (message.getMsgType() == ProxyMessage.MsgType.HANDSHAKE_ACK) {
            LogUtil.d(TAG, "onMessageReceived:MsgType.HANDSHAKE_ACK");
            processHandshakeAckMsg(message);
        } else if (message.getMsgType() == ProxyMessage.MsgType.RESET) {
            LogUtil.d(TAG, "onMessageReceived:MsgType.RESET");
            processResetMsg(message);
        } else {
            // Data and other channel-level messages are delivered directly on the calling thread,
            // unlike the three handshake-related types, which are posted to ProxyChannelHandler.
            ProxyChannel channel = getChannel(message.getDstId());
            if (channel == null) {
                LogUtil.e(TAG, "onMessageReceived: unreachable message, " + message);
            } else {
                channel.onMessageReceived(message);
            }
        }
    }

    /**
     * 发送确认回调
     *
     * @param channelId 通道id
     * @param uiId 发送消息uiid
     * @param ackType 类型
     */
    public void onSendMessageResult(long channelId, long uiId, int ackType) {

        // Forwards the send result to the channel; a result for an unknown or already closed
        // channel is only logged.
        ProxyChannel channel = getChannel(channelId);
        if (channel == null) {
            LogUtil.e(TAG, "onSendMessageResult channel is null");
        } else {
            channel.onSendMessageResult(channelId, uiId, ackType);
        }
    }

    /**
     * 打开认证通道
     *
     * @param appinfo 应用信息
     * @param address 设备地址
     * @param listener 监听器
     * @return 通道ID
     */
    public long openAuthChannel(AppInfo appinfo, DeviceAddress address, ProxyChannelListener listener) {
        // Auth channels open with no cipher and AUTH app type. The API version, app type and route
        // type on the caller's AppInfo are overwritten.
        if ((appinfo == null) || (address == null) || (listener == null)) {
            LogUtil.e(TAG, "open auth channel with device address: invalid para");
            return INVALID_ID;
        }

        appinfo.setMyApiVersion(2);
        appinfo.setAppType(AppInfo.AppType.AUTH);
        appinfo.setRouteType(getRouteType(address));

        // The proxy connection is obtained before openChannel and released again on any negative
        // result.
        IProxyConnection proxyConnection = transceiver.obtainProxyConnection(address);
        long channelId = openChannel(INVALID_ID, appinfo, proxyConnection, listener, null);
        if (channelId < 0) {
            transceiver.releaseProxyConnection(proxyConnection);
        }

        return channelId;
    }

    /**
     * 打开内部经典蓝牙通道
     *
     * @param myAdvName 总线名
     * @param remoteUuid 远端设备ID
     * @return 通道id
     */
    public long openBrInnerChannel(String myAdvName, String remoteUuid) {
        if (TextUtils.isEmpty(myAdvName) || remoteUuid == null) {
            LogUtil.e(TAG, "open inner channel: invalid para");
            return INVALID_ID;
        }

        // An inner listener must already be registered through registerInnerChannelListener under
        // this name, or the open fails before any connection lookup.
        ProxyChannelListener listener = getInnerListener(myAdvName);
        if (listener == null) {
            LogUtil.e(TAG, "open inner channel: no listener for " + myAdvName);
            return INVALID_ID;
        }

        // Same steps as openInnerChannel, except that the connection info comes from
        // getInnerBrConnectionInfo.
        ConnectionInfo connInfo = SmartCommunication.getInstance().getInnerBrConnectionInfo(remoteUuid);
        if (connInfo == null) {
            LogUtil.e(TAG, "open inner channel: get address failed");
            return INVALID_ID;
        }

        DeviceAddress address = getDeviceAddress(connInfo);
        if (address == null) {
            LogUtil.e(TAG, "open inner channel: get address failed");
            return INVALID_ID;
        }

        // Unlike auth channels, inner channels need a client cipher for the address before an ID
        // or a connection is taken.
        IAuthConnection cipher = getClientCipher(address);
        if (cipher == null) {
            LogUtil.e(TAG, "open inner channel: get cipher failed");
            return INVALID_ID;
        }

        // A fresh AppInfo is built here instead of taken from the caller; the own and peer bus
        // names are both set to myAdvName.
        AppInfo appInfo = new AppInfo();
        appInfo.setMyApiVersion(2);
        appInfo.setMyUid(android.os.Process.myUid());
        appInfo.setMyPid(android.os.Process.myPid());
        appInfo.setAppType(AppInfo.AppType.INNER);
        appInfo.setRouteType(getRouteType(address));
        appInfo.setMyBusName(myAdvName);
        appInfo.setPeerBusName(myAdvName);
        appInfo.setMyDeviceId(BusManager.getLocalDeviceId(2));
        appInfo.setPeerDeviceId(remoteUuid);

        // The channel key is generated locally, not taken from the cipher's session key.
        byte[] key = getRandomKey();
        appInfo.setSessionKey(key);

        IProxyConnection proxyConnection = transceiver.obtainProxyConnection(address);
        long channelId = openChannel(INVALID_ID, appInfo, proxyConnection, listener, cipher);
        if (channelId < 0) {
            transceiver.releaseProxyConnection(proxyConnection);
        }

        LogUtil.i(TAG, "open inner channel, local ID:" + channelId + ",busName:" + myAdvName);

        return channelId;
    }

    /**
     * 打开内部通道
     *
     * @param myAdvName 总线名
     * @param remoteUuid 远端设备ID
     * @return 通道ID
     */
    public long openInnerChannel(String myAdvName, String remoteUuid) {
        if (TextUtils.isEmpty(myAdvName) || remoteUuid == null) {
            LogUtil.e(TAG, "open inner channel: invalid para");
            return INVALID_ID;
        }

        ProxyChannelListener listener = getInnerListener(myAdvName);
        if (listener == null) {
            LogUtil.e(TAG, "open inner channel: no listener for " + myAdvName);
            return INVALID_ID;
        }

        // Connection info for the remote UUID comes from SmartCommunication; a null result, or one
        // without the fields its type needs, fails with INVALID_ID.
        ConnectionInfo connInfo = SmartCommunication.getInstance().getInnerConnectionInfo(remoteUuid);
        if (connInfo == null) {
            LogUtil.e(TAG, "open inner channel: get address failed");
            return INVALID_ID;
        }

        DeviceAddress address = getDeviceAddress(connInfo);
        if (address == null) {
            LogUtil.e(TAG, "open inner channel: get address failed");
            return INVALID_ID;
        }

        // The client cipher must be found before anything is allocated; without it no ID is taken
        // and no connection is obtained.
        IAuthConnection cipher = getClientCipher(address);
        if (cipher == null) {
            LogUtil.e(TAG, "open inner channel: get cipher failed");
            return INVALID_ID;
        }

        AppInfo appInfo = new AppInfo();
        appInfo.setMyApiVersion(2);
        appInfo.setMyUid(android.os.Process.myUid());
        appInfo.setMyPid(android.os.Process.myPid());
        appInfo.setAppType(AppInfo.AppType.INNER);
        appInfo.setRouteType(getRouteType(address));
        appInfo.setMyBusName(myAdvName);
        appInfo.setPeerBusName(myAdvName);
        // The local device ID uses the same BusManager argument that the inbound openChannel uses
        // for NORMAL and inner handshakes.
        appInfo.setMyDeviceId(BusManager.getLocalDeviceId(2));
        appInfo.setPeerDeviceId(remoteUuid);

        byte[] key = getRandomKey();
        appInfo.setSessionKey(key);

        IProxyConnection proxyConnection = transceiver.obtainProxyConnection(address);
        // Outbound opens start with INVALID_ID as the peer ID, because the peer's channel ID is
        // not known yet.
        long channelId = openChannel(INVALID_ID, appInfo, proxyConnection, listener, cipher);
        if (channelId < 0) {
            transceiver.releaseProxyConnection(proxyConnection);
        }

        LogUtil.i(TAG, "open inner channel, local ID:" + channelId + ",busName:" + myAdvName);

        return channelId;
    }

    /**
     * 打开通道
     *
     * @param appInfo 应用信息
     * @param connectionInfo 连接信息
     * @param listener 监听器
     * @return 通道ID
     */
    public long openNormalChannel(AppInfo appInfo, ConnectionInfo connectionInfo,
            ProxyChannelListener listener) {
        // Each early failure has its own negative code: -2 for bad arguments, -3 for no address,
        // -8 when auth has not passed and -4 for no cipher. After that, openChannel's result
        // passes through unchanged: INVALID_ID, BIGDATA_CHANNALID_EXCHAUS, BIGDATA_NOTSURVIVED or
        // the new positive ID.
        BigDataErrorInfo errorInfo = BigDataErrorInfo.getInstance();
        if ((appInfo == null) || (connectionInfo == null) || (listener == null)) {
            LogUtil.e(TAG, "open normal channel: invalid para");
            errorInfo.updateErrorInfo(
                    connectionInfo, "openNormalChannel open normal channel: invalid para");
            return BIGDATA_INVALID_PARA;
        }
        long errorCode;
        // This connection type goes to the loopback path before any address or cipher lookup.
        // updateErrorInfo is called on this path too, with a message naming the loopback route.
        if (connectionInfo.getType() == 83886080) {
            errorInfo.updateErrorInfo(connectionInfo, "openNormalChannel openLoopbackChannel");
            return openLoopbackChannel(appInfo, listener);
        }

        // A null address means the ConnectionInfo lacks a field that getDeviceAddress requires for
        // its type.
        DeviceAddress address = getDeviceAddress(connectionInfo);
        if (address == null) {
            errorInfo.updateErrorInfo(connectionInfo, "openNormalChannel getDeviceAddress nil");
            LogUtil.e(TAG, "open normal channel: get address failed");
            return BIGDATA_NONEADDRESS;
        }

        IAuthConnection cipher = getClientCipher(address);
        if (cipher == null) {
            LogUtil.e(TAG, "open normal channel: get cipher failed");
            // 会话参数上报
            ReportConstructErrorType.getOpenSessionExReporter().setErrorCode(2)
                    .setMySessionName(appInfo.getMyBusName())
                    .setPeerSessionName(appInfo.getPeerBusName())
                    .setNodeID(appInfo.getPeerDeviceId())
                    .setSessionType(connectionInfo.getSessionType())
                    .reportEvent();
            // The auth state is checked only for the three connection types listed. A state other
            // than BIGDATA_AUTH_PASSED (4) returns -8 and records the address and state; every
            // other missing-cipher case returns -4.
            if (connectionInfo.getType() == 100663296
                    || connectionInfo.getType() == 134217728 || connectionInfo.getType() == 117440512) {
                int authState = BusManager.getAuthState(address, connectionInfo.getType());
                if (authState != BIGDATA_AUTH_PASSED) {
                    errorCode = BIGDATA_NOTAUTHPASS;
                    LogUtil.e(TAG, " BIGDATA_NOTAUTHPASS configInfo:"
                            + connectionInfo.getDeviceInfo() + ",connInfo.getType:" + connectionInfo.getType());
                    errorInfo.setOpenChannalFailAddress(connectionInfo);
                    errorInfo.setAuthState(authState);
                    return errorCode;
                }
            }
            errorCode = BIGDATA_NONECIPHER;
            return errorCode;
        }

        // These settings overwrite whatever API version, app type and route type the caller set.
        appInfo.setMyApiVersion(2);
        appInfo.setAppType(AppInfo.AppType.NORMAL);
        appInfo.setRouteType(getRouteType(address));

        // For the four connection types listed, the channel key is the cipher's session key,
        // fetched with a wait of up to GET_SESSIONKEY_TIMEOUT (2000 ms). If none comes back, the
        // open still goes ahead and this method sets no key. All other types get 32 random bytes.
        if (connectionInfo.getType() == 100663296 || connectionInfo.getType() == 134217728
                || connectionInfo.getType() == 117440512 || connectionInfo.getType() == 251658240) {
            ISessionKey sessionKey = cipher.getSessionKey(GET_SESSIONKEY_TIMEOUT);
            if (sessionKey != null) {
                appInfo.setSessionKey(sessionKey.getKey());
            } else {
                LogUtil.e(TAG, "open normal channel can not get session key");
            }
        } else {
            // 生成密钥
            byte[] keyByte = getRandomKey();
            appInfo.setSessionKey(keyByte);
        }

        IProxyConnection proxyConnection = transceiver.obtainProxyConnection(address);
        LogUtil.i(TAG, "openNormalChannel conn:" + proxyConnection + " address:" + address);
        long channelId = openChannel(INVALID_ID, appInfo, proxyConnection, listener, cipher);
        // The connection is released on any negative result. On success the channel owns it.
        if (channelId < 0) {
            transceiver.releaseProxyConnection(proxyConnection);
        }

        return channelId;
    }

    /**
     * 准备认证
     *
     * @param channelId 通道ID
     * @return null表示失败；否则表示应用信息
     */
    public AppInfo prepareAuthDevice(long channelId) {
        // Unknown IDs and failed permission checks both return null, so a null result does not say
        // which check failed.
        ProxyChannel channel = getChannel(channelId);
        if (channel == null) {
            LogUtil.e(TAG, "prepareAuthDevice: no channel for id=" + channelId);
            return null;
        }

        if (!channel.checkPermission()) {
            LogUtil.e(TAG, "prepareAuthDevice: no permission");
            return null;
        }

        return channel.getAppInfo();
    }

    /**
     * 注册总线接收对象
     *
     * @param busName 总线名称
     * @param listener 监听
     * @return 0表示成功；负数表示失败
     */
    public int registerInnerChannelListener(String busName, IInnerChannelListener listener) {
        int result = -1;
        // Registration is first-come: registering the same bus name again returns -1 and keeps the
        // existing listener. The get and the put run under the listener write lock, so two callers
        // cannot both add an entry for one name.
        if (TextUtils.isEmpty(busName) || listener == null) {
            LogUtil.e(TAG, "register inner channel listener: invalid para");
            return result;
        }

        listenerWriteLock.lock();
        try {
            ProxyChannelListener proxyChannelListener = innerChannelListenerMap.get(busName);
            if (proxyChannelListener != null) {
                LogUtil.e(TAG, "register inner channel listener: already exists for " + busName);
            } else {
                proxyChannelListener = new ProxyChannelListener(listener);
                innerChannelListenerMap.put(busName, proxyChannelListener);
                result = 0;
                LogUtil.i(TAG, "register inner channel listener: add entry for " + busName);
            }
        } finally {
            listenerWriteLock.unlock();
        }

        return result;
    }

    /**
     * 发送数据
     *
     * @param channelId 通道ID
     * @param message 消息内容
     * @param flag 标示
     * @return 0表示成功；负数表示失败
     */
    public int sendMessage(long channelId, StubMessage message, int flag) {
        // A null message or an unknown or out-of-range channel ID returns -1; otherwise the
        // channel's own send result is returned.
        if (message == null) {
            LogUtil.e(TAG, "sendMessage: invalid param");
            return -1;
        }
        ProxyChannel channel = getChannel(channelId);
        if (channel == null) {
            LogUtil.e(TAG, "sendMessage failed: channel does not exist");
            return -1;
        }

        return channel.sendMessage(message, flag);
    }

    /**
     * 关闭通道
     *
     * @param channelId 通道ID
     * @param initiative 是否主动关闭；true表示主动；false表示被动
     * @param doNotify 是否通知对端；true表示通知
     * @return 0表示成功；负数表示失败
     */
    int closeChannel(long channelId, boolean initiative, boolean doNotify) {
        // Removing the entry under the write lock lets only one close claim a channel: a second
        // close for the same ID finds no entry and returns -1, so perish and releaseId run once
        // per channel.
        if (!isValidChannelId(channelId)) {
            LogUtil.e(TAG, "close channel: invalid channel id(" + channelId + ")");
            return -1;
        }

        ProxyChannel channel = null;
        writeLock.lock();
        try {
            channel = channelMap.get(channelId);
            if (channel != null) {
                channelMap.remove(channelId);
            }
        } finally {
            writeLock.unlock();
        }

        if (channel == null) {
            LogUtil.e(TAG, "close channel, channel does not exist:" + channelId);
            return -1;
        } else {
            // The ID bit is freed only after perish returns, so the ID cannot go to a new channel
            // while the old one is still being torn down.
            channel.perish(initiative, doNotify, true);
            releaseId(channelId);
            LogUtil.i(TAG, "close channel, local ID:" + channelId + ",peer ID:" + channel.getPeerId()
                    + ",initiative:" + initiative + ",doNotify:" + doNotify);
            return 0;
        }
    }

    /**
     * 打开通道
     *
     * @param peerId 远端通道Id
     * @param appInfo 应用信息
     * @param connection 连接
     * @param listener 监听器
     * @param cipher 认证连接
     * @return 通道ID
     */
    private long openChannel(long peerId, AppInfo appInfo, IProxyConnection connection,
            ProxyChannelListener listener, IAuthConnection cipher) {
        // Shared by every open path, with the steps in a fixed order: evict an idle channel if the
        // table is full, take an ID, build the channel, make it survive, and only then put it in
        // the map.
        if ((appInfo == null) || (connection == null) || (listener == null)) {
            return INVALID_ID;
        }

        // 关闭空闲通道
        closeIdleChannel();

        // 生成本端ID
        long id = generateId();
        // A negative ID here means all 2048 slots are still taken after the eviction attempt
        // above.
        if (id < 0) {
            LogUtil.e(TAG, "open channel failed, channel ID exhausted!");
            return BIGDATA_CHANNALID_EXCHAUS;
        }

        // Only NORMAL channels are recorded with TransEventWrapper, keyed by the new local ID
        // together with the connection's address.
        if (appInfo.getAppType() == AppInfo.AppType.NORMAL) {
            TransEventWrapper.getInstance().addRecord(id);
            TransEventWrapper.getInstance().addConnectFlagForAddress(id, connection.getAddress());
        }
        ProxyChannel channel = new ProxyChannel(id, peerId, appInfo, connection, listener)
                .setCipher(cipher);

        channel.setTraceId(new HiTraceWrapper());

        HiLogUtil.authPrintf("connectToServerSocket", "无线外围接口传送数据");
        // 通道未能存活时销毁通道并释放ID
        if (channel.survive() != 0) {
            // The channel is not in the map yet, so cleanup is perish with initiative and no peer
            // notification, followed by freeing the ID taken above.
            channel.perish(true, false, false);
            releaseId(id);
            LogUtil.e(TAG, "open channel failed, not survived");
            return BIGDATA_NOTSURVIVED;
        }

        writeLock.lock();
        try {
            // Because the channel is put in the map only after survive succeeds, getChannel never
            // returns a channel that failed to start.
            channelMap.put(id, channel);
        } finally {
            writeLock.unlock();
        }

        // The first channel put in the map starts the repeating statistics task; later opens skip
        // this step.
        if (!isPrintTimerStarted) {
            createPrintRunnable();
            isPrintTimerStarted = true;
        }

        LogUtil.i(TAG, "open channel, local ID:" + id + ",peear ID:" + peerId);

        // The returned ID is PROXY_CHANNELID_BASE plus the slot index, so it is always positive,
        // and callers tell success from failure by its sign.
        return id;
    }

    /**
     * 关闭通道条件
     */
    @FunctionalInterface
    interface CloseCondition {
        /**
         * 判断是否可以关闭
         *
         * @param channel 通道
         * @return true表示可以关闭；否则表示不可以关闭
         */
        boolean canBeClosed(ProxyChannel channel);
    }
}
