/*
 * Keeps a registry of bus names (serverMap), each mapped to a ChannelListenerEntry that holds the
 * registering process's uid, pid, package, permission type, device-id type and its Binder
 * listeners, and routes every channel operation through that registry. Outgoing requests
 * (openChannel and its variants) check the caller's permission and identity, resolve a
 * ConnectionInfo through SmartCommunication, pick a channel manager (proxy, file, direct, nstackx,
 * sheer, third-device, V or matter) and feed Wi-Fi diagnostic reports keyed by a trace id.
 * Incoming events (the on* methods) look up the entry by the local bus name, fill the AppInfo with
 * the local identity, wrap the fd or ids into a channel object and call the registered listener
 * over Binder. serverMap is guarded by a read/write lock and marKMap by OBJECT_LOCK, and the
 * single instance comes from getInstance.
 */
package com.hihonor.hwddmp.servicebus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.WiFiReportKey;
import com.hihonor.hwddmp.ddmpdfx.WifiDateReport;
import com.hihonor.hwddmp.deviceinfo.DeviceIdInterface;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.ConnectType;
import com.hihonor.hwddmp.report.TransEventWrapper;
import com.hihonor.hwddmp.servicebus.matterchannel.MatterChannelManager;
import com.hihonor.hwddmp.servicebus.nstackxchannel.NstackxChannelManager;
import com.hihonor.hwddmp.servicebus.proxychannel.ProxyChannelListener;
import com.hihonor.hwddmp.servicebus.proxychannel.ProxyChannelManager;
import com.hihonor.hwddmp.servicebus.sheerchannel.SheerChannelManager;
import com.hihonor.hwddmp.servicebus.thirddevchannel.ThirdDevChannelManager;
import com.hihonor.hwddmp.servicebus.vchannel.VChannelManager;
import com.hihonor.hwddmp.servicebus.waitTask.CoapAuthStatus;
import com.hihonor.hwddmp.servicebus.waitTask.InterfaceCheckStatus;
import com.hihonor.hwddmp.servicebus.waitTask.MqttReconnectionStatus;
import com.hihonor.hwddmp.smartcomm.SmartCommunication;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;
import unnamed.MessageJoiner;

/**
 * Open requests must come from the same uid and pid stored in the entry for the local bus name;
 * most open methods reject the call otherwise.
 */
public class ChannelListenerManager {
    private static final String DBINDER_SERVICE_NAME = "DBinderService";

    private static final String GROUP_MANAGE_BUS_NAME = "com.hihonor.devicegroupmanage";

    private static final int NEED_AUTH = 1;

    private static final String NETCFG_SESSION_NAME = "netCfg";

    private static final String REGISTER_SESSION_NAME = "register";

    /**
     * Maximum number of entries one calling pid may hold; checkServerCount counts entries by pid
     * before addEntry inserts.
     */
    private static final int SERVER_COUNT_LIMIT = 1024;

    private static final String TAG = "ChannelListenerManager";

    /**
     * The TYPE_* values are single bits. openChannel and openChannelST pick a file channel only
     * when the attribute type equals TYPE_FILE exactly, so a combined value such as 4 | 1 = 5
     * falls through to a direct or proxy channel.
     */
    public static final int TYPE_AUDIO = 16;

    public static final int TYPE_BYTES = 2;

    public static final int TYPE_CMD = 8;

    public static final int TYPE_FILE = 4;

    public static final int TYPE_MESSAGE = 1;

    public static final int TYPE_VIDEO = 32;

    /**
     * Seconds checkServerCount waits for the read lock before giving up and refusing the
     * registration.
     */
    private static final int WAIT_LOCK_TIMEOUT = 20;

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * instance.
     */
    private static ChannelListenerManager ins = null;

    /**
     * Guards marKMap; serverMap uses the read/write lock instead.
     */
    private static final Object OBJECT_LOCK = new Object();

    private final boolean enableAuth = false;

    /**
     * serverMap is already a ConcurrentHashMap; the write lock makes addEntry's existence check
     * plus insert and removeEntry's check plus delete atomic against readers that go through
     * getEntry or iterate under the read lock.
     */
    private final ReentrantReadWriteLock serverMapLock = new ReentrantReadWriteLock();

    private final Lock serverReadLock = this.serverMapLock.readLock();

    private final Lock serverWriteLock = this.serverMapLock.writeLock();

    /**
     * One entry per bus name; addEntry refuses a second registration of the same name with -3.
     */
    private Map<String, ChannelListenerEntry> serverMap = new ConcurrentHashMap<>();

    /**
     * Maps a report trace id to whether a monitoring wait already ran for it.
     * openChannelBigDataPortal seeds it with false, monitoringStatus sets it to true, and
     * getBlockValue reads and removes it, so each flag is consumed once.
     */
    private final Map<String, Boolean> marKMap = new HashMap<>();

    /**
     * Text of the most recent open failure, written by openDirectChannel, openFileChannel and
     * openProxyChannel; it is shared across calls, not per request.
     */
    private String bigDataConnectErrorInfo = "null";

    private ChannelListenerManager() {}

    /**
     * Polls for device info up to four times, sleeping 500 ms before each lookup, so a missing
     * device costs about two seconds. count only advances after a lookup completes, so an
     * interrupted sleep repeats the same attempt instead of using one up. Returns null when no
     * lookup succeeds.
     */
    private DeviceInfo PollingMonitorDeviceInformation(String deviceId) {
        DeviceInfo deviceInfo = null;
        int count = 0;
        while (count < 4) {
            try {
                Thread.sleep(500L);
                deviceInfo = DeviceIdInterface.getDeviceInfo(deviceId);
                count++;
                if (deviceInfo != null) {
                    break;
                }
            } catch (InterruptedException exception) {
                // The interrupt is only logged; the loop keeps going and the thread's interrupt
                // status is not restored.
                LogUtil.e("ChannelListenerManager", "open session reconnection error!");
            }
        }
        LogUtil.d("ChannelListenerManager", MessageJoiner.concatInt("openChannel: get device info count:", count));
        return deviceInfo;
    }

    /**
     * Accepts a version-1 session for an entry of type 1: the fd is duplicated, wrapped in a
     * TcpSession with the peer's identity from appInfo and offered to the entry's data-bus
     * listener. Returns 0 on acceptance, -4 when no listener is registered, -1 when duplication
     * fails, and -6 when the listener refuses or the Binder call throws.
     */
    private int acceptSession(int fd, AppInfo appInfo, ChannelListenerEntry entry) {
        String busName = appInfo.getMyBusName();
        IDataBusListener busListener = entry.getBusListener();
        if (busListener == null) {
            LogUtil.e("ChannelListenerManager", ExceptionFormatter.joinThree("acceptSession busName=", busName, " is not ready!"));
            return -4;
        }
        // Works on a duplicate so the session owns its own descriptor and closing it never closes
        // the fd the caller still holds.
        int dupFd = DataBusSessionNative.dupFdNative(fd);
        if (dupFd < 0) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatInt("acceptSession failed, dupFd=", dupFd));
            return -1;
        }
        TcpSession tcpSession = new TcpSession();
        tcpSession.setFileDescriptor(dupFd);
        tcpSession.setAcceptStatus(true);
        tcpSession.setBusName(busName);
        tcpSession.setDeviceId(appInfo.getPeerDeviceId());
        tcpSession.setGroupId(appInfo.getGroupId());
        tcpSession.setBusVersion(1);
        tcpSession.setSessionKey(appInfo.getSessionKey());
        tcpSession.setRouteType(appInfo.getRouteType());
        tcpSession.setUid(appInfo.getPeerUid());
        tcpSession.setPid(appInfo.getPeerPid());
        // ret stays -1 on a RemoteException from the listener, so that case is handled as a
        // refusal.
        int ret = -1;
        try {
            ret = busListener.onAcceptDataBus(tcpSession);
        } catch (RemoteException remoteException) {
            LogUtil.e("ChannelListenerManager", CommonHelpers.appendRemoteError(remoteException, new StringBuilder("acceptSession occurs the RemoteException: ")));
        }
        // Any nonzero result, including the -1 left by a RemoteException, closes the duplicate so
        // it is not leaked and maps the outcome to -6.
        if (ret != 0) {
            LogUtil.e("ChannelListenerManager", ExceptionFormatter.joinMixed("acceptSession failed, busName=", busName, " ret=", ret));
            tcpSession.close();
            return -6;
        }
        // The local session is closed only when the entry belongs to another process; in the same
        // process the listener received this very object, so closing it here would close the
        // descriptor the listener is using.
        if (entry.getMyPid() != android.os.Process.myPid())
            tcpSession.close();
        LogUtil.d("ChannelListenerManager", MessageJoiner.concatString("acceptSession succ busName=", busName));
        // The entry's uid and pid are written back into appInfo so later callbacks for this
        // session see the local owner's identity.
        appInfo.setMyUid(entry.getMyUid());
        appInfo.setMyPid(entry.getMyPid());
        return ret;
    }

    /**
     * Sends one connect-failure report; the same error string fills both the function result and
     * the error code fields, and the udid passes through setAndHideUdid.
     */
    private void bigDataReportConnectFail(String productId, String udId, String module, String connType, String error, String errInfo) {
        LinkedHashMap<String, String> dfxMap = (new BigDataReporter.ReportMapBuilder()).setHonorPrdId(productId).setAndHideUdid(udId).setModule(module).setConnectType(connType).setFuncResult(error).setErrorCode(error).setExceptionInfo(errInfo).build();
        BigDataReporter.reportConnectFailed(DataBusService.getContext(), dfxMap);
    }

    /**
     * Builds the BLE connect parameter as JSON with BLE_MAC and DEVICE_ID. It returns an empty
     * string when either value is empty or JSON building fails, and openAuthChannelEx treats the
     * empty string as failure (-1).
     */
    private String bleAddr2String(ConnectAddr connAddr, String peerDevId) {
        if (TextUtils.isEmpty(peerDevId)) {
            LogUtil.e("ChannelListenerManager", "bleAddr2String: invalid DEVICE ID");
            return "";
        }
        String bleMac = connAddr.getAddress();
        if (TextUtils.isEmpty(bleMac)) {
            LogUtil.e("ChannelListenerManager", "bleAddr2String: invalid BLE MAC");
            return "";
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("BLE_MAC", bleMac);
            jsonObject.putOpt("DEVICE_ID", peerDevId);
        } catch (JSONException jsonException) {
            LogUtil.e("ChannelListenerManager", ExceptionFormatter.appendJsonError(jsonException, new StringBuilder("bleAddr2String:")));
            return "";
        }
        return jsonObject.toString();
    }

    /**
     * Builds {"BR_MAC": address}; an empty address or a JSON error yields an empty string.
     */
    private String brAddr2String(ConnectAddr connAddr) {
        String brMac = connAddr.getAddress();
        if (TextUtils.isEmpty(brMac)) {
            LogUtil.e("ChannelListenerManager", "brAddr2String: invalid BR MAC");
            return "";
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("BR_MAC", brMac);
        } catch (JSONException jsonException) {
            LogUtil.e("ChannelListenerManager", ExceptionFormatter.appendJsonError(jsonException, new StringBuilder("brAddr2String:")));
            return "";
        }
        return jsonObject.toString();
    }

    /**
     * Waits for an entry that should appear once a bound service registers itself: it makes up to
     * 15 lookups with 100 ms sleeps, about 1.5 seconds in all, and returns null if the name never
     * shows up. It also sleeps after the last failed lookup.
     */
    private ChannelListenerEntry checkAndGetEntry(String busName) {
        ChannelListenerEntry entry = null;
        for (int timer = 0; timer < 15; timer++) {
            entry = getEntry(busName);
            if (entry != null)
                return entry;
            try {
                LogUtil.i("ChannelListenerManager", new String[]{"check entry sleep: 100ms"});
                Thread.sleep(100L);
            } catch (InterruptedException interruptedException) {
                LogUtil.e("ChannelListenerManager", "sleep blocked");
            }
        }
        return entry;
    }

    /**
     * Decides whether the calling process may open from myName to peerName. A whitelisted caller
     * gets 3 at once. Otherwise the security level of the pair must pass, the entry must exist and
     * belong to the caller's uid and pid, and PermissionManager must return a non-negative type.
     * Any failure returns -2, and callers treat any negative value as denial.
     */
    private int checkOpenPermission(String myName, String peerName) {
        LogUtil.i("ChannelListenerManager", new String[]{MessageJoiner.concatStrings("checkPermission: myBusName=", myName, " peerBusName=", peerName)});
        int callingUid = Binder.getCallingUid();
        if (CommonUtils.isPackageInWhiteList(DataBusService.getContext(), callingUid)) {
            LogUtil.i("ChannelListenerManager", new String[]{"granted white list"});
            return 3;
        }
        if (!PermissionManager.checkSecLevel(myName, peerName)) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatStrings("checkOpenPermission: checkSecLevel failed myName=", myName, " peerName=", peerName));
            return -2;
        }
        ChannelListenerEntry entry = getEntry(myName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("checkOpenPermission: no entry for ", myName));
            return -2;
        }
        int callingPid = Binder.getCallingPid();
        // Stops a process from opening channels under a bus name that another process registered.
        if (callingUid != entry.getMyUid() || callingPid != entry.getMyPid()) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("checkOpenPermission: uid/pid not match for ", myName));
            return -2;
        }
        int permType = entry.getPermType();
        String myPkgName = entry.getMyPkgName();
        // The entry's permission type, caller identity and package name are passed so
        // PermissionManager can judge this particular bus name.
        PermissionEntry permEntry = new PermissionEntry(permType, callingUid, callingPid, myPkgName, 2);
        int retVal = PermissionManager.checkPermission(myName, permEntry);
        if (retVal < 0) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatInt("checkOpenPermission: permType=", retVal));
            return -2;
        }
        LogUtil.i("ChannelListenerManager", new String[]{CommonHelpers.buildMessage("checkPermission: uid=", callingUid, " pid=", callingPid, " permType=")
                .append(retVal)
                .toString()});
        return retVal;
    }

    /**
     * Counts entries owned by the calling pid under the read lock and allows a new registration
     * only below SERVER_COUNT_LIMIT. For example, with 1023 entries it returns true and addEntry
     * brings the count to 1024; the next call then returns false. A lock timeout or interrupt also
     * returns false, which makes addEntry fail.
     */
    private boolean checkServerCount() {
        boolean lockSuccess = false;
        int callingPid = Binder.getCallingPid();
        try {
            // tryLock with a timeout stops a registration from hanging behind a long-held write
            // lock; an interrupt leaves lockSuccess false.
            lockSuccess = this.serverReadLock.tryLock(WAIT_LOCK_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException interruptedException) {
            LogUtil.e("ChannelListenerManager", "checkServerCount: wait lock exception");
        }
        if (!lockSuccess) {
            LogUtil.e("ChannelListenerManager", "checkServerCount: wait lock timeout");
            return false;
        }
        int count = 0;
        try {
            for (Map.Entry<String, ChannelListenerEntry> itemEntry : this.serverMap.entrySet()) {
                ChannelListenerEntry entry = itemEntry.getValue();
                // Null values are skipped; only the caller's own entries count toward its limit.
                if (entry != null && entry.getMyPid() == callingPid)
                    count++;
            }
        } finally {
            this.serverReadLock.unlock();
        }
        if (count >= SERVER_COUNT_LIMIT) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatInt("checkServerCount: server count reached limit ", count));
            return false;
        }
        return true;
    }

    /**
     * Builds {"COAP_DEVICE_ID": devId}; an empty id or a JSON error returns an empty string.
     */
    private String coapAddr2String(String devId) {
        if (TextUtils.isEmpty(devId)) {
            LogUtil.e("ChannelListenerManager", "coapAddr2String: invalid coapDevId");
            return "";
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("COAP_DEVICE_ID", devId);
        } catch (JSONException jsonException) {
            LogUtil.e("ChannelListenerManager", ExceptionFormatter.appendJsonError(jsonException, new StringBuilder("coapAddr2String:")));
            return "";
        }
        return jsonObject.toString();
    }

    /**
     * Chooses the serializer by the address's connect type; each one returns an empty string on
     * bad input, and an unknown type also yields an empty string. COAP and MQTT use only
     * peerDevId, while BR, soft AP and MagicLink CoAP use only the address.
     */
    private String connAddr2String(ConnectAddr connAddr, String peerDevId) {
        String paraStr;
        ConnectType connType = connAddr.getConnectType();
        if (connType == ConnectType.BLE) {
            paraStr = bleAddr2String(connAddr, peerDevId);
        } else {
            if (connType == ConnectType.BR) {
                paraStr = brAddr2String(connAddr);
                return paraStr;
            }
            if (connType == ConnectType.LAN) {
                paraStr = lanAddr2String(connAddr, peerDevId);
            } else if (connType == ConnectType.COAP) {
                paraStr = coapAddr2String(peerDevId);
            } else if (connType == ConnectType.MAGICLINK_AP) {
                paraStr = softApAddr2String(connAddr);
            } else if (connType == ConnectType.MQTT) {
                paraStr = mqtt2String(peerDevId);
            } else if (connType == ConnectType.MAGICLINK_COAP) {
                paraStr = magiclinkCoap2String(connAddr);
            } else {
                LogUtil.e("ChannelListenerManager", "connAddr2String: invalid connType");
                paraStr = "";
            }
        }
        return paraStr;
    }

    /**
     * Returns true to tell openChannel to abort, after reporting a distinct failure code. This
     * happens when there is no connected active network, when the screen is not interactive, or
     * when the MQTT connection state is 2. The checks run in that order and only the first failing
     * one is reported. false means the caller may go on to the monitoring wait.
     */
    private boolean detectionNetworkStatus(WiFiReportKey key) {
        if (!isNetworkAvailable(DataBusService.getContext())) {
            LogUtil.e("ChannelListenerManager", "openSession Network unavailable");
            openChannelBigDataReportFailed(key, 500107, "openSession Network unavailable");
            return true;
        }
        // "power" is the PowerManager system service name; isInteractive is false while the screen
        // is off.
        PowerManager pm = (PowerManager)DataBusService.getContext().getSystemService("power");
        if (!pm.isInteractive()) {
            LogUtil.e("ChannelListenerManager", "Reconnect: screen off, wait");
            openChannelBigDataReportFailed(key, 500108, "Reconnect: screen off, wait");
            return true;
        }
        if (BusManager.getMqttConnectionState() == 2) {
            LogUtil.e("ChannelListenerManager", "openSession mqtt lost");
            openChannelBigDataReportFailed(key, 500110, "openSession mqtt lost");
            return true;
        }
        return false;
    }

    /**
     * Maps a connection type code to the connect-type label used in reports. Codes without a label
     * return null, and openChannel then returns the channel id without rekeying the report.
     */
    private String getBigDataConnectType(int connType) {
        switch (connType) {
            case 33554432:
                return "wlan";
            case 134217728:
                return "mqtt";
            case 100663296:
            case 117440512:
                return "coap";
            case 218103808:
            case 268435456:
                return "shelf_3rd";
        }
        return null;
    }

    /**
     * Maps a failed channel id to a report error code. For example -4 and -8 both give 500093, -6
     * gives 500094, and any unlisted id such as -1 falls back to 500046.
     */
    private int getBigDataErrorCode(long id) {
        if (id == -3L)
            return 500091;
        if (id == -4L || id == -8L)
            return 500093;
        if (id == -6L)
            return 500094;
        if (id == -7L)
            return 500095;
        return 500046;
    }

    /**
     * Lookup under the read lock so it never sees an entry while addEntry or removeEntry hold the
     * write lock; an empty name returns null without taking the lock.
     */
    private ChannelListenerEntry getEntry(String busName) {
        if (TextUtils.isEmpty(busName)) {
            LogUtil.e("ChannelListenerManager", "getEntry invalid params");
            return null;
        }
        this.serverReadLock.lock();
        try {
            return this.serverMap.get(busName);
        } finally {
            this.serverReadLock.unlock();
        }
    }

    public static synchronized ChannelListenerManager getInstance() {
        if (ins == null)
            ins = new ChannelListenerManager();
        return ins;
    }

    /**
     * Picks the report module for a connection type: four codes give "wifi", two give "p_shelf"
     * and the rest give null. openChannel updates the report only when this is non-null, and the
     * same codes are the ones getBigDataConnectType labels.
     */
    private String getModule(int connType) {
    	if (connType == 33554432 || connType == 100663296 || connType == 117440512 || connType == 134217728)
            return "wifi";
        if (connType == 218103808 || connType == 268435456)
            return "p_shelf";
        return null;
    }

    /**
     * Runs the monitoring wait before openProxyChannel's retry, but only when the first attempt
     * failed with -8 or -4 and no earlier wait was recorded for this trace id. getBlockValue
     * consumes the flag, so if openChannel's monitoringStatus already set it to true, the proxy
     * retry does not wait a second time. Otherwise it returns an empty reason.
     */
    private String handleBlocking(long channelId, int devType, SessionAttribute attribute, String trackId, String peerDevId) {
        if (channelId == -8L || channelId == -4L) {
            boolean isContinueWaiting = getBlockValue(trackId);
            if (!isContinueWaiting) {
                LogUtil.d("ChannelListenerManager", "open channelId handleBlocking.");
                DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(peerDevId);
                return monitoringStatus(peerDevId, devType, attribute, deviceInfo, trackId);
            }
        }
        return "";
    }

    /**
     * Decides whether the Wi-Fi report path applies to this open. A WEAR_MBB-to-WEAR_MBB pair is
     * excluded first. An MQTT third-party device is included even if it would also count as a
     * control device, because that check comes earlier. Control and matter devices are excluded,
     * and everything else is included.
     */
    private boolean isWifiSelectorProcess(String myName, String peerName, String peerDevId, SessionAttribute attribute) {
        if ("WEAR_MBB".equals(myName) && "WEAR_MBB".equals(peerName))
            return false;
        if (SmartCommunication.getInstance().isMqttThirdDev(attribute))
            return true;
        if (SmartCommunication.getInstance().isControlDevice(attribute))
            return false;
        if (SmartCommunication.getInstance().isMatterDevice(peerDevId))
            return false;
        return true;
    }

    /**
     * Serializes a LAN target, preferring address plus port over the device id. For example, an
     * address with port 0 and a non-empty device id gives {"DEVICE_ID": id}, while a non-empty
     * address with port 5000 gives WIFI_IP and WIFI_PORT and drops the id. With neither usable
     * pair nor id it returns an empty string.
     */
    private String lanAddr2String(ConnectAddr connAddr, String peerDevId) {
        String peerIp = connAddr.getAddress();
        int peerPort = connAddr.getPort();
        boolean hasIp = !TextUtils.isEmpty(peerIp);
        boolean hasPort = (peerPort > 0);
        boolean hasDevId = !TextUtils.isEmpty(peerDevId);
        if ((hasIp && hasPort) || hasDevId) {
            LogUtil.i("ChannelListenerManager", new String[]{"lanAddr2String: hasIp=" + hasIp + " hasPort=" + hasPort + " hasDevId=" + hasDevId});
            JSONObject jsonObject = new JSONObject();
            try {
                if (hasIp && hasPort) {
                    jsonObject.putOpt("WIFI_IP", peerIp);
                    jsonObject.putOpt("WIFI_PORT", Integer.valueOf(peerPort));
                } else if (hasDevId) {
                    jsonObject.putOpt("DEVICE_ID", peerDevId);
                }
            } catch (JSONException jsonException) {
                LogUtil.e("ChannelListenerManager", ExceptionFormatter.appendJsonError(jsonException, new StringBuilder("brAddr2String:")));
                return "";
            }
            return jsonObject.toString();
        }
        LogUtil.e("ChannelListenerManager", "lanAddr2String: hasIp=" + hasIp + " hasPort=" + hasPort + " hasDevId=" + hasDevId);
        return "";
    }

    /**
     * Adds the last-known reasons for a failed open: capability 8 missing is logged as coap
     * offline, capability 9 missing as mqtt offline, and any MQTT connection state other than 1 as
     * not connected. Each reason starts with a comma so it can be appended to monitoringStatus's
     * text.
     */
    private String lastMonitoring(String peerDevId) {
        StringBuilder builder = new StringBuilder("");
        if (!BusManager.getDeviceCapability(peerDevId, 8))
            builder.append(",coap not online.");
        if (!BusManager.getDeviceCapability(peerDevId, 9))
            builder.append(",mqtt not online.");
        if (BusManager.getMqttConnectionState() != 1)
            builder.append(",mqtt status is not connected");
        return builder.toString();
    }

    /**
     * Builds {"PEER_DEV_IP": address} for a MagicLink CoAP target; an empty address gives an empty
     * string.
     */
    private String magiclinkCoap2String(ConnectAddr connAddr) {
        String peerIp = connAddr.getAddress();
        if (TextUtils.isEmpty(peerIp)) {
            LogUtil.e("ChannelListenerManager", "softApAddr2String: invalid softap ip");
            return "";
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("PEER_DEV_IP", peerIp);
        } catch (JSONException jsonException) {
            LogUtil.e("ChannelListenerManager", ExceptionFormatter.appendJsonError(jsonException, new StringBuilder("PEER_DEV_IP:")));
            return "";
        }
        return jsonObject.toString();
    }

    /**
     * Builds {"MQTT_DEV_ID": devId}; openAuthChannel later reads this key back out of the same
     * JSON to set the peer device id.
     */
    private String mqtt2String(String devId) {
        if (TextUtils.isEmpty(devId)) {
            LogUtil.e("ChannelListenerManager", "mqtt2String: invalid device id");
            return "";
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("MQTT_DEV_ID", devId);
        } catch (JSONException jsonException) {
            LogUtil.e("ChannelListenerManager", ExceptionFormatter.appendJsonError(jsonException, new StringBuilder("MQTT_DEV_ID:")));
            return "";
        }
        return jsonObject.toString();
    }

    // Waits one second per round while the peer is reconnecting or authenticating; returns the rounds waited.
    private int needThreadBlocking(int num, DeviceInfo deviceInfo, InterfaceCheckStatus checkStatus) {
        // restEntry counts the rounds spent waiting and is the return value; retryCount and
        // authEntry split those rounds by reason for the error text. For example, with num = 8,
        // two reconnecting rounds followed by one authenticating round and then an idle check
        // return 3 with reconnect 2 and Authing 1.
        int retryCount = 0;
        int restEntry = 0;
        int authEntry = 0;
        while (restEntry < num) {
            try {
                Thread.sleep(1000L);
                // Reconnection is checked before authentication, so a device doing both is counted
                // as reconnecting.
                if (checkStatus.checkIfReconnection(deviceInfo)) {
                    retryCount++;
                } else if (checkStatus.checkIfAuthing(deviceInfo)) {
                    authEntry++;
                } else {
                    break;
                }
                restEntry++;
            } catch (InterruptedException interruptedException) {
                LogUtil.e("ChannelListenerManager", "open session reconnection error!");
            }
        }
        StringBuilder newErrorInfo = MessageJoiner.newBuilder("reconnect：" + retryCount + ",Authing:" + authEntry + ",online:");
        newErrorInfo = ExceptionFormatter.concatBuilder(newErrorInfo.append(checkStatus.getOnlineState(deviceInfo.getDeviceId())).toString(), ",open:").append(checkStatus.getInstanceName());
        // The built text is stored on the checker so monitoringStatus can read it back through
        // getErrInfo.
        checkStatus.setErrorInfo(newErrorInfo.toString());
        LogUtil.e("ChannelListenerManager", ExceptionFormatter.joinThreeBuilder("checkErrorInfo:", newErrorInfo.toString(), "open:").append(checkStatus.getInstanceName()).toString());
        return restEntry;
    }

    /**
     * Reports a failed open to the local listener as an "openChannelFailed" event carrying
     * "channelId;code", then as a direct-channel close. Error -13, used when no entry appeared
     * after binding, is sent as 400008; for example channel 7 with -13 sends "7;400008". The two
     * results are OR-ed, so any nonzero result makes the return nonzero, and a RemoteException
     * leaves -1.
     */
    private int onChannelClosedWithErrCode(long channelId, AppInfo appInfo, int errCode) {
        if (channelId < 0L || appInfo == null) {
            LogUtil.e("ChannelListenerManager", "onChannelClosedWithErrCode: invalid param");
            return -1;
        }
        String busName = appInfo.getMyBusName();
        IChannelListener listener = getChannelListener(busName);
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onChannelClosedWithErrCode: no listener for ", busName));
            return -1;
        }
        int ret = -1;
        try {
            int code = errCode;
            if (errCode == -13)
                code = 400008;
            ret = listener.onChannelEvent("openChannelFailed", channelId + ";" + code);
            ret |= listener.onDirectChannelClosed(channelId);
            // The transfer record is closed as failed only when both listener calls returned
            // without throwing.
            TransEventWrapper.getInstance().finishRecord(channelId, false);
        } catch (RemoteException remoteException) {
            LogUtil.e("ChannelListenerManager", CommonHelpers.appendRemoteError(remoteException, new StringBuilder("onChannelClosedWithErrCode : ")));
        }
        return ret;
    }

    /**
     * Tells the local listener that a direct channel closed and closes its transfer record as
     * failed. It returns -1 on bad input, a missing listener or a RemoteException.
     */
    private int onDirectChannelClosed(long channelId, AppInfo appInfo) {
        if (channelId < 0L || appInfo == null) {
            LogUtil.e("ChannelListenerManager", "onDirectChannelClosed: invalid param");
            return -1;
        }
        String busName = appInfo.getMyBusName();
        IChannelListener listener = getChannelListener(busName);
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onDirectChannelClosed: no listener for ", busName));
            return -1;
        }
        int ret = -1;
        try {
            ret = listener.onDirectChannelClosed(channelId);
            TransEventWrapper.getInstance().finishRecord(channelId, false);
        } catch (RemoteException remoteException) {
            LogUtil.e("ChannelListenerManager", CommonHelpers.appendRemoteError(remoteException, new StringBuilder("onDirectChannelClosed: ")));
        }
        return ret;
    }

    /**
     * Hands an opened direct channel to the entry's listener. It converts the peer id to the
     * entry's device-id type, packs the peer and local details into a JSON property string,
     * duplicates the fd and wraps everything in a DirectChannel. It returns 0 on acceptance, -9
     * with no listener, -12 when the id can't be converted, -10 on a JSON error, -11 when
     * duplication fails and -6 on refusal or a Binder error.
     */
    private int onDirectChannelOpened(long channelId, int fd, AppInfo appInfo, boolean isServerSide, ChannelListenerEntry entry) {
        IChannelListener listener = entry.getChannelListener();
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", "onDirectChannelOpened: no listener");
            return -9;
        }
        String peerDevId = appInfo.getPeerDeviceId();
        // The listener sees the peer id in the form its entry asked for at registration
        // (devIdType); an empty result aborts before any fd is duplicated.
        peerDevId = BusManager.getUserDevId(peerDevId, entry.getDevIdType());
        if (TextUtils.isEmpty(peerDevId)) {
            LogUtil.e("ChannelListenerManager", "onDirectChannelOpened: get user device ID failed");
            return -12;
        }
        JSONObject channelInfo = new JSONObject();
        try {
            channelInfo.put("PEER_DEVICE_ID", peerDevId);
            channelInfo.put("PEER_PKG_NAME", appInfo.getPeerPkgName());
            channelInfo.put("PEER_BUS_NAME", appInfo.getPeerBusName());
            channelInfo.put("PEER_UID", appInfo.getPeerUid());
            channelInfo.put("PEER_PID", appInfo.getPeerPid());
            channelInfo.putOpt("PEER_CERT", appInfo.getPeerCert());
            // The certificate is cleared from appInfo once it has been copied into the channel
            // properties.
            appInfo.setPeerCert(null);
            channelInfo.put("MY_BUS_NAME", appInfo.getMyBusName());
            channelInfo.put("GROUP_ID", appInfo.getGroupId());
            channelInfo.put("BUS_VERSION", appInfo.getMyApiVersion());
            channelInfo.put("ROUTE_TYPE", appInfo.getRouteType());
            channelInfo.put("MY_IP", appInfo.getMyIp());
            channelInfo.put("PEER_IP", appInfo.getPeerIp());
        } catch (JSONException jsonException) {
            LogUtil.e("ChannelListenerManager", ExceptionFormatter.appendJsonError(jsonException, new StringBuilder("onDirectChannelOpened:")));
            return -10;
        }
        // Duplicated after the JSON is built, so the JSON failure paths have no descriptor to
        // release.
        int dupFd = DataBusSessionNative.dupFdNative(fd);
        if (dupFd < 0) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatInt("onDirectChannelOpened failed, dupFd=", dupFd));
            return -11;
        }
        DirectChannel directChannel = new DirectChannel();
        directChannel.setFileDescriptor(dupFd);
        directChannel.setServerSide(isServerSide);
        directChannel.setSessionKey(appInfo.getSessionKey());
        directChannel.setChannelProp(channelInfo.toString());
        directChannel.setIsForST(appInfo.isForST());
        directChannel.setSessionType(appInfo.getSessionType());
        int ret = -1;
        try {
            // The transfer record is closed as successful before the listener is called, so it is
            // already closed by the time the listener answers.
            TransEventWrapper.getInstance().finishRecord(channelId, true);
            ret = listener.onDirectChannelOpened(channelId, directChannel);
            LogUtil.i("ChannelListenerManager", new String[]{"listener.onDirectChannelOpened ret=" + ret});
        } catch (RemoteException remoteException) {
            LogUtil.e("ChannelListenerManager", CommonHelpers.appendRemoteError(remoteException, new StringBuilder("onDirectChannelOpened: ")));
        }
        // A refusal or RemoteException closes the duplicated fd and maps the result to -6.
        if (ret != 0) {
            directChannel.close(false);
            ret = -6;
            return ret;
        }
        // As in acceptSession, the local copy is closed only when the owner is another process.
        if (android.os.Process.myPid() != entry.getMyPid())
            directChannel.close(false);
        return ret;
    }

    /**
     * Starts the Wi-Fi connect report for one open and returns its key, or null when the report
     * path does not apply or the product id stays unknown. The trace id is the peer id followed by
     * a generated suffix. Its block flag is seeded with false so handleBlocking will wait at most
     * once. The product id comes from the given deviceInfo or, failing that, from polling for up
     * to about two seconds.
     */
    private WiFiReportKey openChannelBigDataPortal(String peerDevId, String myBusName, String peerBusName, SessionAttribute attribute, DeviceInfo deviceInfo) {
        WiFiReportKey key = null;
        String productId, deviceName;
        if (!isWifiSelectorProcess(myBusName, peerBusName, peerDevId, attribute))
            return key;
        String trackId = MessageJoiner.newBuilder(peerDevId).append(WifiDateReport.getInstance().generateTackedId()).toString();
        key = new WiFiReportKey(trackId, "connect");
        updateBlockValue(trackId, false);
        WifiDateReport.getInstance().save(key, peerDevId);
        // Polls only when openChannel's first lookup found nothing; otherwise the given device
        // info is used directly.
        if (deviceInfo == null) {
            DeviceInfo deviceInfoData = PollingMonitorDeviceInformation(peerDevId);
            if (deviceInfoData != null) {
                productId = deviceInfoData.getProductId();
                deviceName = deviceInfoData.getDeviceName();
                LogUtil.e("ChannelListenerManager", "get device info success");
            } else {
                productId = null;
                deviceName = null;
            }
        } else {
            productId = deviceInfo.getProductId();
            deviceName = deviceInfo.getDeviceName();
        }
        if (productId == null) {
            LogUtil.e("ChannelListenerManager", "get device info failed");
            // "0X0" stands in for an unknown product in the entrance report, and it also makes
            // this method return a null key.
            productId = "0X0";
        }
        LogUtil.d("ChannelListenerManager", "open Channel enter Trace Id:" + CommonUtils.toSecureStringDeviceID(key.getTraceid()));
        WifiDateReport.getInstance().reportEntrance(key, DataBusService.getContext(), productId, deviceName);
        LinkedHashMap<String, String> dfxMap = (new BigDataReporter.ReportMapBuilder()).setSessionName(myBusName).build();
        WifiDateReport.getInstance().addReportData(key, dfxMap);
        // Returning null here makes openChannel refuse the open with -1 while the report path
        // applies, even though the entrance report was already sent.
        if (productId.equals("0X0"))
            key = null;
        return key;
    }

    /**
     * Sends a failure report unless the code is 0; the key is passed through as given, including
     * null.
     */
    private void openChannelBigDataReportFailed(WiFiReportKey key, int errorCode, String errorInfo) {
        if (errorCode == 0) {
            LogUtil.d("ChannelListenerManager", "openChannel report Failed key is null");
            return;
        }
        WifiDateReport.getInstance().reportFailed(key, DataBusService.getContext(), errorCode, errorInfo);
    }

    /**
     * Opens a channel on a unique connection through BusManager after checking the caller's right
     * to act for myBusName. It returns the channel id or -1 and writes a reason into
     * bigDataConnectErrorInfo on every failure path. groupId may be empty but not null.
     */
    private long openDirectChannel(String myBusName, String peerBusName, ConnectionInfo connInfo, String groupId) {
        if (TextUtils.isEmpty(myBusName) || TextUtils.isEmpty(peerBusName) || connInfo == null || groupId == null) {
            LogUtil.e("ChannelListenerManager", "openDirectChannel: invalid param");
            this.bigDataConnectErrorInfo = "invalid param";
            return -1L;
        }
        ChannelListenerEntry entry = getEntry(myBusName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openDirectChannel: no entry for ", myBusName));
            DeviceInfo deviceInfo = connInfo.getDeviceInfo();
            if (deviceInfo != null)
                ReportConstructErrorType.getOpenSessionExReporter().setErrorCode(19).setMySessionName(myBusName).setPeerSessionName(peerBusName).setNodeID(deviceInfo.getDeviceId()).setSessionType(connInfo.getSessionType()).reportEvent();
            this.bigDataConnectErrorInfo = MessageJoiner.concatString("no entry for", myBusName);
            return -1L;
        }
        IChannelListener listener = entry.getChannelListener();
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openDirectChannel: no listener for ", myBusName));
            DeviceInfo deviceInfo = connInfo.getDeviceInfo();
            if (deviceInfo != null)
                ReportConstructErrorType.getOpenSessionExReporter().setErrorCode(19).setMySessionName(myBusName).setPeerSessionName(peerBusName).setNodeID(deviceInfo.getDeviceId()).setSessionType(connInfo.getSessionType()).reportEvent();
            this.bigDataConnectErrorInfo = MessageJoiner.concatString("no listener for ", myBusName);
            return -1L;
        }
        int callingUid = Binder.getCallingUid();
        int callingPid = Binder.getCallingPid();
        if (callingUid != entry.getMyUid() || callingPid != entry.getMyPid()) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openDirectChannel: uid/pid not match for ", myBusName));
            this.bigDataConnectErrorInfo = MessageJoiner.concatString("uid/pid not match for ", myBusName);
            return -1L;
        }
        // For connection type 83886080 the peer bus name must also be registered here and must
        // belong to a different uid or pid than the caller; a process cannot open to itself this
        // way.
        if (connInfo.getType() == 83886080) {
            ChannelListenerEntry peerEntry = getEntry(peerBusName);
            if (peerEntry == null) {
                LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openDirectChannel: no peer entry for ", peerBusName));
                this.bigDataConnectErrorInfo = MessageJoiner.concatString("no peer entry for ", myBusName);
                return -1L;
            }
            if (callingUid == peerEntry.getMyUid() && callingPid == peerEntry.getMyPid()) {
                LogUtil.e("ChannelListenerManager", "openDirectChannel: block the same process");
                this.bigDataConnectErrorInfo = "block the same process ";
                return -1L;
            }
        }
        // A fresh version-2 AppInfo describes the local side; the peer's fields are filled later
        // by the bus layer when the channel opens.
        AppInfo appInfo = new AppInfo();
        appInfo.setMyApiVersion(2);
        appInfo.setPeerBusName(peerBusName);
        appInfo.setMyPkgName(entry.getMyPkgName());
        appInfo.setMyBusName(myBusName);
        appInfo.setGroupId(groupId);
        appInfo.setMyUid(callingUid);
        appInfo.setMyPid(callingPid);
        appInfo.setMyCert(PackageUtils.getCertificate(callingUid));
        appInfo.setMyIp(BusManager.getLocalIp());
        appInfo.setPeerIp(connInfo.getPeerIp());
        appInfo.setSessionType(connInfo.getSessionType());
        appInfo.setIsForST(connInfo.isForST());
        // Connection type 234881024 sets route type 14; all other types keep the AppInfo default.
        if (connInfo.getType() == 234881024)
            appInfo.setRouteType(14);
        long channelId = BusManager.openDirectChannel(appInfo, connInfo);
        if (channelId < 0L) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatLong("openDirectChannel failed channelId=", channelId));
            this.bigDataConnectErrorInfo = MessageJoiner.concatLong("failed channelId=", channelId);
        }
        return channelId;
    }

    /**
     * Opens a file channel after the same parameter, entry, listener and caller checks as
     * openDirectChannel, but without the same-process check. It reports error code 22 when the
     * entry or listener is missing and returns BusManager's channel id, negative on failure.
     */
    private long openFileChannel(String myBusName, String peerBusName, ConnectionInfo connInfo, String groupId) {
        if (TextUtils.isEmpty(myBusName) || TextUtils.isEmpty(peerBusName) || connInfo == null || groupId == null) {
            LogUtil.e("ChannelListenerManager", "openFileChannel: invalid param");
            this.bigDataConnectErrorInfo = "invalid param";
            return -1L;
        }
        ChannelListenerEntry entry = getEntry(myBusName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openFileChannel: no entry for ", myBusName));
            DeviceInfo deviceInfo = connInfo.getDeviceInfo();
            if (deviceInfo != null)
                ReportConstructErrorType.getOpenSessionExReporter().setErrorCode(22).setMySessionName(myBusName).setPeerSessionName(peerBusName).setNodeID(deviceInfo.getDeviceId()).setSessionType(connInfo.getSessionType()).reportEvent();
            this.bigDataConnectErrorInfo = MessageJoiner.concatString("no entry for ", myBusName);
            return -1L;
        }
        IChannelListener listener = entry.getChannelListener();
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openFileChannel: no listener for ", myBusName));
            DeviceInfo deviceInfo = connInfo.getDeviceInfo();
            if (deviceInfo != null)
                ReportConstructErrorType.getOpenSessionExReporter().setErrorCode(22).setMySessionName(myBusName).setPeerSessionName(peerBusName).setNodeID(deviceInfo.getDeviceId()).setSessionType(connInfo.getSessionType()).reportEvent();
            this.bigDataConnectErrorInfo = MessageJoiner.concatString("no listener for ", myBusName);
            return -1L;
        }
        int callingUid = Binder.getCallingUid();
        int callingPid = Binder.getCallingPid();
        if (callingUid != entry.getMyUid() || callingPid != entry.getMyPid()) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openFileChannel: uid/pid not match for ", myBusName));
            this.bigDataConnectErrorInfo = MessageJoiner.concatString("uid/pid not match for ", myBusName);
            return -1L;
        }
        AppInfo appInfo = new AppInfo();
        appInfo.setMyApiVersion(2);
        appInfo.setGroupId(groupId);
        appInfo.setMyUid(callingUid);
        appInfo.setMyPid(callingPid);
        appInfo.setPeerDeviceId(connInfo.getPeerDeviceID());
        appInfo.setMyPkgName(entry.getMyPkgName());
        appInfo.setMyBusName(myBusName);
        appInfo.setPeerBusName(peerBusName);
        appInfo.setSessionType(connInfo.getSessionType());
        appInfo.setIsForST(connInfo.isForST());
        long channelId = BusManager.openFileChannel(appInfo, connInfo);
        if (channelId < 0L) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatLong("openFileChannel failed id=", channelId));
            this.bigDataConnectErrorInfo = MessageJoiner.concatLong("failed id= ", channelId);
        }
        return channelId;
    }

    /**
     * Opens an nstackx channel after the usual checks, reporting error code 23 when the entry or
     * listener is missing. It also passes the minimum bandwidth from connInfo. This method does
     * not touch bigDataConnectErrorInfo.
     */
    private long openNstackxChannel(String myBusName, String peerBusName, ConnectionInfo connInfo, String groupId) {
        if (TextUtils.isEmpty(myBusName) || TextUtils.isEmpty(peerBusName) || connInfo == null || groupId == null) {
            LogUtil.e("ChannelListenerManager", "openNstackxChannel: invalid param");
            return -1L;
        }
        ChannelListenerEntry entry = getEntry(myBusName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openNstackxChannel: no entry for ", myBusName));
            DeviceInfo deviceInfo = connInfo.getDeviceInfo();
            if (deviceInfo != null)
                ReportConstructErrorType.getOpenSessionExReporter().setErrorCode(23).setMySessionName(myBusName).setPeerSessionName(peerBusName).setNodeID(deviceInfo.getDeviceId()).setSessionType(connInfo.getSessionType()).reportEvent();
            return -1L;
        }
        IChannelListener listener = entry.getChannelListener();
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openNstackxChannel: no listener for ", myBusName));
            DeviceInfo deviceInfo = connInfo.getDeviceInfo();
            if (deviceInfo != null)
                ReportConstructErrorType.getOpenSessionExReporter().setErrorCode(23).setMySessionName(myBusName).setPeerSessionName(peerBusName).setNodeID(deviceInfo.getDeviceId()).setSessionType(connInfo.getSessionType()).reportEvent();
            return -1L;
        }
        int callingUid = Binder.getCallingUid();
        int callingPid = Binder.getCallingPid();
        if (callingUid != entry.getMyUid() || callingPid != entry.getMyPid()) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openNstackxChannel: uid/pid not match for ", myBusName));
            return -1L;
        }
        AppInfo appInfo = new AppInfo();
        appInfo.setMyApiVersion(2);
        appInfo.setGroupId(groupId);
        appInfo.setMyUid(callingUid);
        appInfo.setMyPid(callingPid);
        appInfo.setPeerDeviceId(connInfo.getPeerDeviceID());
        appInfo.setMyPkgName(entry.getMyPkgName());
        appInfo.setMyBusName(myBusName);
        appInfo.setPeerBusName(peerBusName);
        appInfo.setSessionType(connInfo.getSessionType());
        appInfo.setIsForST(connInfo.isForST());
        appInfo.setMinBandwidth(connInfo.getMinBandwidth());
        long channelId = NstackxChannelManager.getInstance().openNstackxChannel(appInfo, connInfo);
        if (channelId < 0L)
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatLong("openNstackxChannel failed id=", channelId));
        LogUtil.i("ChannelListenerManager", new String[]{"openNstackxChannel succ channelId=" + channelId + " sessionName=" + myBusName + " peerSessionName=" + peerBusName + " nodeId=" + CommonUtils.toSecureStringDeviceID(connInfo.getPeerDeviceID()) + " flags=" + connInfo.getSessionType() + ", connInfo = " + connInfo.toString()});
        return channelId;
    }

    /**
     * Opens a channel on a non-unique connection through ProxyChannelManager with one retry. After
     * a failed first attempt it records the error text, optionally waits through handleBlocking
     * for the link to recover, and then tries again with a new listener wrapper. If the second
     * attempt also fails, the mapped error is reported and -1 is returned, not the raw id; for
     * example a second result of -6 reports 500094.
     */
    private long openProxyChannel(String myBusName, String peerBusName, ConnectionInfo connInfo, String groupId, String trackId, String peerDevId, SessionAttribute attribute) {
        ProxyChannelListener proxyListener;
        if (TextUtils.isEmpty(myBusName) || TextUtils.isEmpty(peerBusName) || connInfo == null || groupId == null) {
            LogUtil.e("ChannelListenerManager", "openProxyChannel: invalid param");
            return -1L;
        }
        // The key uses the caller's trace id, which is an empty string when called from
        // openChannelST.
        WiFiReportKey key = new WiFiReportKey(trackId, "connect");
        ChannelListenerEntry entry = getEntry(myBusName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openProxyChannel: no entry for ", myBusName));
            DeviceInfo deviceInfo = connInfo.getDeviceInfo();
            if (deviceInfo != null)
                ReportConstructErrorType.getOpenSessionExReporter().setErrorCode(20).setMySessionName(myBusName).setPeerSessionName(peerBusName).setNodeID(deviceInfo.getDeviceId()).setSessionType(connInfo.getSessionType()).reportEvent();
            return -1L;
        }
        IChannelListener listener = entry.getChannelListener();
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openProxyChannel: no listener for ", myBusName));
            DeviceInfo deviceInfo = connInfo.getDeviceInfo();
            if (deviceInfo != null)
                ReportConstructErrorType.getOpenSessionExReporter().setErrorCode(20).setMySessionName(myBusName).setPeerSessionName(peerBusName).setNodeID(deviceInfo.getDeviceId()).setSessionType(connInfo.getSessionType()).reportEvent();
            this.bigDataConnectErrorInfo = MessageJoiner.concatString("no entry for", myBusName);
            return -1L;
        }
        int callingUid = Binder.getCallingUid();
        int callingPid = Binder.getCallingPid();
        if (callingUid != entry.getMyUid() || callingPid != entry.getMyPid()) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openProxyChannel: uid/pid not match for ", myBusName));
            this.bigDataConnectErrorInfo = MessageJoiner.concatString("uid/pid not match for", myBusName);
            openChannelBigDataReportFailed(key, 500090, "Process inconsistency");
            return -1L;
        }
        // Same rule as openDirectChannel: for type 83886080 the peer bus name must be registered
        // and must belong to another process.
        if (connInfo.getType() == 83886080) {
            ChannelListenerEntry peerEntry = getEntry(peerBusName);
            if (peerEntry == null) {
                LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openProxyChannel: no peer entry for ", peerBusName));
                return -1L;
            }
            if (callingUid == peerEntry.getMyUid() && callingPid == peerEntry.getMyPid()) {
                LogUtil.e("ChannelListenerManager", "openProxyChannel: block the same process");
                return -1L;
            }
        }
        AppInfo appInfo = new AppInfo();
        appInfo.setGroupId(groupId);
        appInfo.setMyUid(callingUid);
        appInfo.setMyPid(callingPid);
        appInfo.setMyDeviceId(BusManager.getLocalDeviceId(2));
        appInfo.setPeerDeviceId(connInfo.getPeerDeviceID());
        appInfo.setMyPkgName(entry.getMyPkgName());
        appInfo.setMyBusName(myBusName);
        appInfo.setPeerBusName(peerBusName);
        appInfo.setMyCert(PackageUtils.getCertificate(callingUid));
        appInfo.setSessionType(connInfo.getSessionType());
        appInfo.setIsForST(connInfo.isForST());
        // Local and peer IPs are filled only for connection types 33554432 and 117440512.
        if (connInfo.getType() == 33554432 || connInfo.getType() == 117440512) {
            appInfo.setMyIp(BusManager.getLocalIp());
            appInfo.setPeerIp(connInfo.getPeerIp());
        }
        ProxyChannelManager proxyChannelManager = ProxyChannelManager.getInstance();
        int devIdType = entry.getDevIdType();
        // Each attempt gets its own ProxyChannelListener around the same entry listener and
        // devIdType.
        ProxyChannelListener firstProxyListener = new ProxyChannelListener(listener, devIdType);
        long channelId = proxyChannelManager.openNormalChannel(appInfo, connInfo, firstProxyListener);
        if (channelId >= 0L) {
            LogUtil.d("ChannelListenerManager", MessageJoiner.concatLong("openChannel success channelId id = ", channelId));
            return channelId;
        }
        LogUtil.e("ChannelListenerManager", MessageJoiner.concatLong("openProxyChannel failed id = ", channelId));
        this.bigDataConnectErrorInfo = BigDataErrorInfo.getInstance().upLoadOpenChannalfail(connInfo, devIdType);
        String errInfoDec = "";
        // The "register" and "netCfg" bus names skip the monitoring wait and retry at once.
        if (!myBusName.equals("register") && !myBusName.equals("netCfg"))
            errInfoDec = handleBlocking(channelId, devIdType, attribute, trackId, peerDevId);
        LogUtil.d("ChannelListenerManager", MessageJoiner.concatString("channel blocking errInfoDec reason:", errInfoDec));
        proxyListener = new ProxyChannelListener(listener, devIdType);
        channelId = proxyChannelManager.openNormalChannel(appInfo, connInfo, proxyListener);
        if (channelId >= 0L) {
            LogUtil.d("ChannelListenerManager", MessageJoiner.concatLong("reset openChannel success channelId id = ", channelId));
            return channelId;
        }
        int errCode = getBigDataErrorCode(channelId);
        LogUtil.e("ChannelListenerManager", "reset openChannel fail channelId id = " + channelId + ",errCode:" + errCode);
        // The report carries the raw failed id plus the monitoring reason, for example
        // "-4,<reason>".
        openChannelBigDataReportFailed(key, errCode, channelId + "," + errInfoDec);
        return -1L;
    }

    /**
     * Serializes the MagicLink soft-AP target; the address read from connAddr is stored under the
     * SOFTAP_SSID key, and an empty address gives an empty string.
     */
    private String softApAddr2String(ConnectAddr connAddr) {
        String softApIp = connAddr.getAddress();
        if (TextUtils.isEmpty(softApIp)) {
            LogUtil.e("ChannelListenerManager", "softApAddr2String: invalid softap ip");
            return "";
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("SOFTAP_SSID", softApIp);
        } catch (JSONException jsonException) {
            LogUtil.e("ChannelListenerManager", ExceptionFormatter.appendJsonError(jsonException, new StringBuilder("SOFTAP_SSID:")));
            return "";
        }
        return jsonObject.toString();
    }

    /**
     * Records the wait flag for a trace id; null or empty ids are ignored, so opens without a
     * trace id never wait through handleBlocking's flag.
     */
    private void updateBlockValue(String peerDevId, boolean isBlock) {
        if (peerDevId == null || peerDevId.length() == 0)
            return;
        synchronized (OBJECT_LOCK) {
            this.marKMap.put(peerDevId, isBlock);
            return;
        }
    }

    /**
     * Registers a bus name for a package and returns the new entry, or null on any failure. It
     * fails when a parameter is invalid, when deviceType is outside 1 to 3, when the caller's pid
     * is at its entry limit, when the name is already registered (-3) or when createEntry fails
     * (-8); these codes are only logged. Only the package, bus name, permission type and devIdType
     * are set here.
     */
    public ChannelListenerEntry addEntry(String myPkgName, String myBusName, int serverType, int deviceType) {
        if (TextUtils.isEmpty(myPkgName) || TextUtils.isEmpty(myBusName) || deviceType < 1 || deviceType > 3) {
            LogUtil.e("ChannelListenerManager", "addEntry invalid params");
            return null;
        }
        LogUtil.i("ChannelListenerManager", new String[]{MessageJoiner.newBuilderStrings("addEntry: myPkgName=", myPkgName, " myBusName=", myBusName, " permType=")
                .append(serverType)
                .toString()});
        // The count check runs before the write lock is taken, so it is not atomic with the insert
        // below.
        if (!checkServerCount())
            return null;
        int result = 0;
        ChannelListenerEntry entry = null;
        this.serverWriteLock.lock();
        try {
            // The existence check and put happen under one write lock, so two callers registering
            // the same name cannot both succeed.
            ChannelListenerEntry tmpEntry = this.serverMap.get(myBusName);
            if (tmpEntry != null) {
                result = -3;
            } else {
                entry = ChannelListenerEntry.createEntry();
                if (entry != null) {
                    entry.setMyPkgName(myPkgName);
                    entry.setMyBusName(myBusName);
                    entry.setPermType(serverType);
                    entry.setDevIdType(deviceType);
                    this.serverMap.put(myBusName, entry);
                } else {
                    result = -8;
                }
            }
        } finally {
            this.serverWriteLock.unlock();
        }
        if (entry == null)
            LogUtil.e("ChannelListenerManager", MessageJoiner.newBuilderStrings("addEntry myPkgName=", myPkgName, " myBusName=", myBusName, " result=")
                    .append(result)
                    .toString());
        return entry;
    }

    /**
     * Closes a file channel for the process that owns its bus name. It resolves the current
     * connection info for the peer with an empty trace id and hands BusManager an AppInfo rebuilt
     * from the FileChannel's ids, names, group and route. Every failure, including a negative
     * BusManager result, returns -1, and success returns 0.
     */
    public int closeFileChannel(FileChannel fileChannel, SessionAttribute attribute) {
        if (fileChannel == null) {
            LogUtil.e("ChannelListenerManager", "closeFileChannel: invalid param");
            return -1;
        }
        String myBusName = fileChannel.getMyBusName();
        ChannelListenerEntry entry = getEntry(myBusName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("closeFileChannel: no entry for ", myBusName));
            return -1;
        }
        IChannelListener listener = entry.getChannelListener();
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("closeFileChannel: no listener for ", myBusName));
            return -1;
        }
        int myUid = Binder.getCallingUid();
        int myPid = Binder.getCallingPid();
        if (myUid != entry.getMyUid() || myPid != entry.getMyPid()) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("closeFileChannel: uid/pid not match for ", myBusName));
            return -1;
        }
        String peerDevId = fileChannel.getPeerDeviceId();
        int deviceType = entry.getDevIdType();
        ConnectionInfo connInfo = SmartCommunication.getInstance().getConnectionInfo(peerDevId, deviceType, attribute, "");
        if (connInfo == null) {
            LogUtil.e("ChannelListenerManager", "closeFileChannel: get connection info failed ");
            return -1;
        }
        AppInfo appInfo = new AppInfo();
        appInfo.setMyUid(myUid);
        appInfo.setMyPid(myPid);
        appInfo.setPeerDeviceId(peerDevId);
        appInfo.setMyPkgName(entry.getMyPkgName());
        appInfo.setMyApiVersion(2);
        appInfo.setMyChannelId(fileChannel.getChannelId());
        appInfo.setMyBusName(myBusName);
        appInfo.setPeerBusName(fileChannel.getPeerBusName());
        appInfo.setGroupId(fileChannel.getGroupId());
        appInfo.setRouteType(fileChannel.getRouteType());
        appInfo.setPeerChannelId(fileChannel.getPeerChannelId());
        int ret = BusManager.closeFileChannel(appInfo, connInfo);
        if (ret < 0) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatInt("closeFileChannel failed ret=", ret));
            return -1;
        }
        LogUtil.i("ChannelListenerManager", new String[]{"closeFileChannel succ"});
        return 0;
    }

    /**
     * Returns -1 when the attribute is null, the bus name has no entry, or no usable connection
     * info (null or type -1) can be resolved for the peer; otherwise it returns 0. myPid is taken
     * from the argument, not checked against the Binder caller.
     */
    public int closeP2pChannel(String myBusName, String peerDevId, int myPid, SessionAttribute attribute) {
        if (attribute == null) {
            LogUtil.e("ChannelListenerManager", "closeP2pChannel: attribute = null!");
            return -1;
        }
        ChannelListenerEntry entry = getEntry(myBusName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("closeP2pChannel: no entry for ", myBusName));
            return -1;
        }
        int deviceType = entry.getDevIdType();
        ConnectionInfo connInfo = SmartCommunication.getInstance().getConnectionInfo(peerDevId, deviceType, attribute, "");
        if (connInfo == null || connInfo.getType() == -1) {
            LogUtil.e("ChannelListenerManager", "closeP2pChannel: get connection info failed");
            return -1;
        }
        AppInfo appInfo = new AppInfo();
        appInfo.setMyPid(myPid);
        return 0;
    }

    /**
     * Sends a "closeSTChannelForSave" event with an empty payload to every registered listener
     * while holding the read lock, skipping entries without a listener. The catch sits outside the
     * loop, so the first RemoteException ends the loop and the remaining listeners are not
     * notified.
     */
    public void closeSTChannelForSave() {
        this.serverReadLock.lock();
        try {
            for (Map.Entry<String, ChannelListenerEntry> item : this.serverMap.entrySet()) {
                ChannelListenerEntry channelListenerEntry = item.getValue();
                IChannelListener listener = channelListenerEntry.getChannelListener();
                if (listener == null) {
                    String busName = item.getKey();
                    LogUtil.e("ChannelListenerManager", "entry:" + busName + " no listener");
                    continue;
                }
                listener.onChannelEvent("closeSTChannelForSave", "");
            }
        } catch (RemoteException remoteException) {
            LogUtil.e("ChannelListenerManager", "onChannelClosedWithErrCode : " + remoteException.getMessage());
        } finally {
            this.serverReadLock.unlock();
        }
    }

    /**
     * Writes each entry's own dump between separator lines, with "<null>" for a null value; the
     * read lock keeps registrations from changing mid-dump.
     */
    public void dump(PrintWriter pw) {
        pw.println("----Channel Listener----------------");
        this.serverReadLock.lock();
        try {
            for (Map.Entry<String, ChannelListenerEntry> item : this.serverMap.entrySet()) {
                ChannelListenerEntry channelListenerEntry = item.getValue();
                if (channelListenerEntry != null) {
                    channelListenerEntry.dump(pw);
                    continue;
                }
                pw.println("<null>");
            }
        } finally {
            this.serverReadLock.unlock();
        }
        pw.println("------------------------------------");
    }

    public IAuthChannelListener getAuthListener(String busName) {
        ChannelListenerEntry entry = getEntry(busName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("getAuthListener: no entry for ", busName));
            return null;
        }
        return entry.getAuthListener();
    }

    /**
     * Reads and removes the flag in one step, so a second call for the same id returns false. An
     * absent or null value also gives false, and the entry is removed only when a non-null value
     * was found.
     */
    public boolean getBlockValue(String peerDevId) {
        synchronized (OBJECT_LOCK) {
            if (!this.marKMap.containsKey(peerDevId))
                return false;
            Boolean isBlock = this.marKMap.get(peerDevId);
            if (isBlock == null)
                return false;
            this.marKMap.remove(peerDevId);
            return isBlock.booleanValue();
        }
    }

    public IChannelListener getChannelListener(String busName) {
        ChannelListenerEntry entry = getEntry(busName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("getChannelListener: no entry for ", busName));
            return null;
        }
        return entry.getChannelListener();
    }

    /**
     * Finds the entry for an incoming nstackx channel and fills the local identity. When the peer
     * package maps to a service that is not running and requestBind is true, it starts a bind and
     * waits about 1.5 seconds for the entry; if none appears it sets error -13 on appInfo and
     * returns -13. Otherwise a missing entry returns -4, a version-1 peer returns -1 and success
     * returns 0.
     */
    public int getNstackxChannelEntryInfo(AppInfo appInfo, boolean requestBind) {
        if (appInfo == null) {
            LogUtil.e("ChannelListenerManager", "getNstackxChannelEntryInfo: invalid param");
            return -1;
        }
        String peerPkgName = appInfo.getPeerPkgName();
        LogUtil.i("ChannelListenerManager", new String[]{"getNstackxChannelEntryInfo: channelId" + appInfo.getMyChannelId() + " peer pkgName=" + peerPkgName});
        String serviceName = SuperAppManager.getInstance().getServiceNameByPkgName(peerPkgName);
        String myBusName = appInfo.getMyBusName();
        ChannelListenerEntry entry = null;
        if (serviceName != null && requestBind && !SuperAppManager.getInstance().isServiceExistByPackageName(peerPkgName)) {
            SuperAppManager.getInstance().startBindService(peerPkgName, serviceName);
            entry = checkAndGetEntry(myBusName);
            if (entry == null) {
                LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("getNstackxChannelEntryInfo: retry many times, but no entry for ", myBusName));
                appInfo.setErrCode(-13);
                return -13;
            }
        } else {
            entry = getEntry(myBusName);
            if (entry == null) {
                LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("getNstackxChannelEntryInfo: no entry for ", myBusName));
                return -4;
            }
        }
        if (appInfo.getPeerApiVersion() == 1) {
            LogUtil.e("ChannelListenerManager", "getNstackxChannelEntryInfo: AppInfo V1, unsupported operation");
            return -1;
        }
        // A zero local API version means the local side of appInfo is still unset; it is filled
        // from the entry and marked as version 2.
        if (appInfo.getMyApiVersion() == 0) {
            appInfo.setMyPkgName(entry.getMyPkgName());
            appInfo.setMyBusName(entry.getMyBusName());
            appInfo.setMyUid(entry.getMyUid());
            appInfo.setMyPid(entry.getMyPid());
            appInfo.setMyApiVersion(2);
            appInfo.getPeerDeviceId();
            appInfo.getMyDeviceId();
        }
        return 0;
    }

    /**
     * Only the process that registered "DBinderService" may grant a pid and uid access to a bus
     * name; any other caller, or no such entry, gets -2.
     */
    public int grantPermission(int usePid, int useUid, String busName) {
        ChannelListenerEntry entry = getEntry("DBinderService");
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", "grantPermission: no listener entry");
            return -2;
        }
        int myUid = Binder.getCallingUid();
        int myPid = Binder.getCallingPid();
        if (myUid != entry.getMyUid() || myPid != entry.getMyPid()) {
            LogUtil.e("ChannelListenerManager", "grantPermission: uid/pid not match");
            return -2;
        }
        return PermissionManager.grantPermission(usePid, useUid, busName);
    }

    /**
     * True only when ConnectivityManager has an active network that reports itself connected; a
     * missing service or no active network gives false.
     */
    boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
        if (connectivityManager == null) {
            Log.e("ChannelListenerManager", "isNetworkAvailable connectivityManager null");
            return false;
        }
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = (activeNetInfo == null) ? false : activeNetInfo.isConnected();
        Log.i("ChannelListenerManager", "isNetworkAvailable:" + isConnected);
        return isConnected;
    }

    /**
     * Waits for the preferred links to recover and returns the collected failure reasons, empty
     * when a retry finds connection info at once. A MagicLink CoAP link adds an authentication
     * check and an MQTT link adds a reconnection check, in list order; other link types add
     * nothing. attribute must not be null. A null deviceInfo returns "remote device info null"
     * without waiting.
     */
    public String monitoringStatus(String peerDevId, int deviceType, SessionAttribute attribute, DeviceInfo deviceInfo, String trackId) {
        StringBuilder builderErrorInfo = new StringBuilder("");
        if (deviceInfo == null) {
            LogUtil.e("ChannelListenerManager", "openSession remote device info null ");
            return "remote device info null";
        }
        int[] attributeLists = attribute.getAttribute(SessionAttribute.KEY_PREFERRED_LINK_LIST);
        List<InterfaceCheckStatus> checkStatusList = new ArrayList<>();
        int b;
        int i;
        for (i = attributeLists.length, b = 0; b < i; ) {
            int aID = attributeLists[b];
            if (aID == SessionAttribute.LINK_TYPE_MAGICLINK_COAP) {
                checkStatusList.add(new CoapAuthStatus());
            } else if (aID == SessionAttribute.LINK_TYPE_MQTT) {
                checkStatusList.add(new MqttReconnectionStatus());
            }
            b++;
        }
        // Up to 8 seconds of waiting are shared among all checks.
        i = 8;
        ListIterator<InterfaceCheckStatus> itor = checkStatusList.listIterator();
        while (itor.hasNext()) {
            InterfaceCheckStatus checkStatus = itor.next();
            // Example with the 8-round budget: the first check waits 3 rounds, the budget drops to
            // 5 and connection info is retried; if that retry fails, the next check may wait up to
            // 5 rounds. A check that uses the whole remaining budget marks the trace id as waited
            // and stops the loop.
            int restCount = needThreadBlocking(i, deviceInfo, checkStatus);
            // Zero rounds means the link was neither reconnecting nor authenticating, so there is
            // nothing to wait for and the next check is tried.
            if (restCount == 0) {
                LogUtil.d("ChannelListenerManager", "openSession sleep 0," + checkStatus.getErrInfo());
                continue;
            } else if (restCount >= i) {
                updateBlockValue(trackId, true);
                builderErrorInfo.append(checkStatus.getErrInfo());
                LogUtil.e("ChannelListenerManager", "openSession sleep = 8.reason:" + checkStatus.getErrInfo());
                break;
            }
            i -= restCount;
            // Marks the trace id as already waited so openProxyChannel's handleBlocking will not
            // wait again for the same open.
            updateBlockValue(trackId, true);
            ConnectionInfo connInfo = SmartCommunication.getInstance().getConnectionInfo(peerDevId, deviceType, attribute, trackId);
            if (connInfo != null) {
                LogUtil.d("ChannelListenerManager", MessageJoiner.concatIntPair("openSession sleep < 8, connection success.count:", restCount, ".reason:")
                        .append(checkStatus.getErrInfo())
                        .toString());
                // A successful retry ends the loop; reasons recorded by earlier checks stay in the
                // result.
                break;
            }
            builderErrorInfo.append(checkStatus.getErrInfo());
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatIntPair("openSession sleep < 8, connection fail.count:", restCount, ".reason:")
                    .append(checkStatus.getErrInfo())
                    .toString());
        }
        LogUtil.d("ChannelListenerManager", "connection monitoringStatus:" + builderErrorInfo.toString());
        return builderErrorInfo.toString();
    }

    /**
     * Forwards an auth-channel close with its status and request id to the auth listener; negative
     * status, null input or a missing listener are only logged.
     */
    public void onAuthChannelClosed(int status, AppInfo appInfo) {
        if (status < 0 || appInfo == null) {
            LogUtil.e("ChannelListenerManager", "onAuthChannelClosed: invalid param");
            return;
        }
        String busName = appInfo.getMyBusName();
        IAuthChannelListener listener = getAuthListener(busName);
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onAuthChannelClosed: no listener for ", busName));
            return;
        }
        try {
            listener.onChannelClosed(status, appInfo.getRequestId());
        } catch (RemoteException remoteException) {
            LogUtil.e("ChannelListenerManager", CommonHelpers.appendRemoteError(remoteException, new StringBuilder("onAuthChannelClosed: ")));
        }
    }

    /**
     * Notifies the auth listener that an auth channel opened and returns 0 when the Binder call
     * completes, otherwise -1. On the server side, the device group manage service is started
     * before the entry lookup when the local bus name is the group-manage name, and the local uid,
     * pid and package from the entry are copied into appInfo.
     */
    public int onAuthChannelOpened(int channelId, AppInfo appInfo, boolean isServerSide) {
        if (channelId < 0 || appInfo == null) {
            LogUtil.e("ChannelListenerManager", "onAuthChannelOpened: invalid param");
            return -1;
        }
        String busName = appInfo.getMyBusName();
        if (isServerSide && "com.hihonor.devicegroupmanage".equals(busName)) {
            Dependencies.startGroupManageService(DataBusService.getContext());
        }
        ChannelListenerEntry entry = getEntry(busName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onAuthChannelOpened: no entry for ", busName));
            return -1;
        }
        IAuthChannelListener listener = entry.getAuthListener();
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onAuthChannelOpened: no listener for ", busName));
            return -1;
        }
        if (isServerSide) {
            appInfo.setMyUid(entry.getMyUid());
            appInfo.setMyPid(entry.getMyPid());
            appInfo.setMyPkgName(entry.getMyPkgName());
        }
        int retVal = -1;
        try {
            String peerDeviceId = appInfo.getPeerDeviceId();
            listener.onChannelOpened(channelId, appInfo.getRequestId(), peerDeviceId, isServerSide);
            retVal = 0;
        } catch (RemoteException remoteException) {
            LogUtil.e("ChannelListenerManager", CommonHelpers.appendRemoteError(remoteException, new StringBuilder("onAuthChannelOpened: ")));
        }
        LogUtil.i("ChannelListenerManager", new String[]{MessageJoiner.concatInt("onAuthChannelOpened onChannelOpened ret=", retVal)});
        return retVal;
    }

    /**
     * Passes received auth data to the bus name's auth listener; it returns -1 on bad input, a
     * missing listener or a RemoteException, and 0 once delivered.
     */
    public int onAuthMsgReceived(int channelId, AppInfo appInfo, byte[] data) {
        if (channelId < 0 || appInfo == null) {
            LogUtil.e("ChannelListenerManager", "onAuthMsgReceived: invalid param");
            return -1;
        }
        String busName = appInfo.getMyBusName();
        IAuthChannelListener listener = getAuthListener(busName);
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onAuthMsgReceived: no listener for ", busName));
            return -1;
        }
        try {
            listener.onMsgReceived(channelId, data);
        } catch (RemoteException remoteException) {
            LogUtil.e("ChannelListenerManager", CommonHelpers.appendRemoteError(remoteException, new StringBuilder("onAuthMsgReceived: ")));
            return -1;
        }
        return 0;
    }

    /**
     * Reports a file-channel close to the owning listener and stores the listener's result in
     * appInfo's close state. It returns -1 for a missing entry, a version-1 peer or a missing
     * listener, and -1 stays in place if the Binder call throws. The log text uses the
     * "onFileChannelOpened" tag.
     */
    public int onFileChannelClosed(AppInfo appInfo) {
        if (appInfo == null) {
            LogUtil.e("ChannelListenerManager", "onFileChannelOpened: invalid param");
            return -1;
        }
        String busName = appInfo.getMyBusName();
        ChannelListenerEntry entry = getEntry(busName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onFileChannelOpened: no entry for ", busName));
            return -1;
        }
        if (appInfo.getPeerApiVersion() == 1) {
            LogUtil.e("ChannelListenerManager", "onFileChannelOpened: AppInfo V1, unsupported operation");
            return -1;
        }
        if (appInfo.getMyApiVersion() == 0) {
            appInfo.setMyPkgName(entry.getMyPkgName());
            appInfo.setMyBusName(entry.getMyBusName());
            appInfo.setMyUid(entry.getMyUid());
            appInfo.setMyPid(entry.getMyPid());
            appInfo.setMyApiVersion(2);
            appInfo.getPeerDeviceId();
            appInfo.getMyDeviceId();
        }
        IChannelListener listener = entry.getChannelListener();
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", "onFileChannelOpened: no listener");
            return -1;
        }
        int retVal = -1;
        try {
            retVal = listener.onFileChannelClosed(appInfo.getMyChannelId());
            LogUtil.i("ChannelListenerManager", new String[]{"listener.onFileChannelClosed ret=" + retVal});
        } catch (RemoteException remoteException) {
            LogUtil.e("ChannelListenerManager", CommonHelpers.appendRemoteError(remoteException, new StringBuilder("onFileChannelClosed: ")));
        }
        appInfo.setMyCloseState(retVal);
        return retVal;
    }

    /**
     * Resolves the entry for an incoming file channel and fills the local identity before handing
     * off to the private overload. On the server side, a peer package whose service is not running
     * is bound first, and if no entry appears within about 1.5 seconds, -13 is set on appInfo and
     * returned. Otherwise a missing entry gives -4 and a version-1 peer gives -1.
     */
    public int onFileChannelOpened(AppInfo appInfo, boolean isServerSide) {
        if (appInfo == null) {
            LogUtil.e("ChannelListenerManager", "onFileChannelOpened: invalid param");
            return -1;
        }
        ChannelListenerEntry entry = null;
        String peerPkgName = appInfo.getPeerPkgName();
        String serviceName = SuperAppManager.getInstance().getServiceNameByPkgName(peerPkgName);
        String myBusName = appInfo.getMyBusName();
        if (serviceName != null && isServerSide && !SuperAppManager.getInstance().isServiceExistByPackageName(peerPkgName)) {
            SuperAppManager.getInstance().startBindService(peerPkgName, serviceName);
            entry = checkAndGetEntry(myBusName);
            if (entry == null) {
                LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onFileChannelOpened: retry many times, but no entry for ", myBusName));
                appInfo.setErrCode(-13);
                return -13;
            }
        } else {
            entry = getEntry(myBusName);
            if (entry == null) {
                LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onFileChannelOpened: no entry for ", myBusName));
                return -4;
            }
        }
        if (appInfo.getPeerApiVersion() == 1) {
            LogUtil.e("ChannelListenerManager", "onFileChannelOpened: AppInfo V1, unsupported operation");
            return -1;
        }
        if (appInfo.getMyApiVersion() == 0) {
            appInfo.setMyPkgName(entry.getMyPkgName());
            appInfo.setMyBusName(entry.getMyBusName());
            appInfo.setMyUid(entry.getMyUid());
            appInfo.setMyPid(entry.getMyPid());
            appInfo.setMyApiVersion(2);
            appInfo.getPeerDeviceId();
            appInfo.getMyDeviceId();
        }
        return onFileChannelOpened(appInfo, isServerSide, entry);
    }

    /**
     * Notifies every registered listener that a group went offline; the Binder calls run while the
     * read lock is held, so a slow listener delays registration changes.
     */
    public void onGroupOffline(String groupDevId) {
        if (groupDevId == null) {
            LogUtil.e("ChannelListenerManager", "onGroupOffline: invalid param");
            return;
        }
        this.serverReadLock.lock();
        try {
            for (Map.Entry<String, ChannelListenerEntry> entry : this.serverMap.entrySet()) {
                ChannelListenerEntry channelListenerEntry = entry.getValue();
                IChannelListener listener = channelListenerEntry.getChannelListener();
                if (listener != null)
                    onGroupOffline(groupDevId, listener, channelListenerEntry);
            }
        } finally {
            this.serverReadLock.unlock();
        }
    }

    /**
     * Notifies listeners that a link went down. The listeners are first copied out under the read
     * lock so the Binder calls run without holding it. Each listener receives the identifier
     * matching its devIdType: 1 gets connectType, 2 gets deviceId and 3 gets groupId. Any other
     * type is logged and skipped.
     */
    public void onLinkShutdown(String connectType, String deviceId, String groupId, int networkId) {
        List<ChannelListenerEntry> entryList = new ArrayList<>();
        this.serverReadLock.lock();
        try {
            for (Map.Entry<String, ChannelListenerEntry> entry : this.serverMap.entrySet()) {
                ChannelListenerEntry item = entry.getValue();
                if (item != null && item.getChannelListener() != null)
                    entryList.add(item);
            }
        } finally {
            this.serverReadLock.unlock();
        }
        for (ChannelListenerEntry entry : entryList) {
            if (entry == null) {
                LogUtil.e("ChannelListenerManager", "onLinkShutdown: entry is null");
                continue;
            }
            // The listener is read again outside the lock because the entry may have changed after
            // the copy.
            IChannelListener listener = entry.getChannelListener();
            if (listener == null) {
                LogUtil.e("ChannelListenerManager", "onLinkShutdown: listener is null");
                continue;
            }
            int devIdType = entry.getDevIdType();
            if (devIdType != 1) {
                if (devIdType != 2) {
                    if (devIdType != 3) {
                        LogUtil.e("ChannelListenerManager", MessageJoiner.concatInt("onLinkShutdown: invalid devIdType=", devIdType));
                        continue;
                    }
                    onLinkShutdown(groupId, networkId, listener, entry);
                    continue;
                }
                onLinkShutdown(deviceId, networkId, listener, entry);
                continue;
            }
            onLinkShutdown(connectType, networkId, listener, entry);
        }
    }

    /**
     * Reports an nstackx channel close to the owning listener, closes its transfer record as
     * failed and stores the listener's result as appInfo's close state. It returns -1 for a
     * missing entry, a version-1 peer, a missing listener or a Binder error.
     */
    public int onNstackxChannelClosed(AppInfo appInfo) {
        if (appInfo == null) {
            LogUtil.e("ChannelListenerManager", "onNstackChannelClosed: invalid param");
            return -1;
        }
        String busName = appInfo.getMyBusName();
        ChannelListenerEntry entry = getEntry(busName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onNstackChannelClosed: no entry for ", busName));
            return -1;
        }
        if (appInfo.getPeerApiVersion() == 1) {
            LogUtil.e("ChannelListenerManager", "onNstackChannelClosed: AppInfo V1, unsupported operation");
            return -1;
        }
        if (appInfo.getMyApiVersion() == 0) {
            appInfo.setMyPkgName(entry.getMyPkgName());
            appInfo.setMyBusName(entry.getMyBusName());
            appInfo.setMyUid(entry.getMyUid());
            appInfo.setMyPid(entry.getMyPid());
            appInfo.setMyApiVersion(2);
            appInfo.getPeerDeviceId();
            appInfo.getMyDeviceId();
        }
        IChannelListener listener = entry.getChannelListener();
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", "onNstackChannelClosed: no listener");
            return -1;
        }
        int retVal = -1;
        try {
            retVal = listener.onNstackxChannelClosed(appInfo.getMyChannelId());
            TransEventWrapper.getInstance().finishRecord(appInfo.getMyChannelId(), false);
            LogUtil.i("ChannelListenerManager", new String[]{"listener.onNstackChannelClosed ret=" + retVal});
        } catch (RemoteException remoteException) {
            LogUtil.e("ChannelListenerManager", CommonHelpers.appendRemoteError(remoteException, new StringBuilder("onNstackChannelClosed: ")));
        }
        appInfo.setMyCloseState(retVal);
        return retVal;
    }

    /**
     * Reports an nstackx channel failure the same way onChannelClosedWithErrCode does for direct
     * channels: an "openChannelFailed" event with "channelId;code" (-13 becomes 400008) followed
     * by a close, with the results OR-ed. The channel id comes from appInfo. Unlike the direct
     * path, no transfer record is closed.
     */
    public int onNstackxChannelError(AppInfo appInfo, int errCode) {
        if (appInfo == null) {
            LogUtil.e("ChannelListenerManager", "onNstackxChannelError: invalid param");
            return -1;
        }
        long channelId = appInfo.getMyChannelId();
        String busName = appInfo.getMyBusName();
        IChannelListener listener = getChannelListener(busName);
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onNstackxChannelError: no listener for ", busName));
            return -1;
        }
        int ret = -1;
        try {
            int code = errCode;
            if (errCode == -13)
                code = 400008;
            ret = listener.onChannelEvent("openChannelFailed", channelId + ";" + code);
            ret = listener.onNstackxChannelClosed(channelId) | ret;
        } catch (RemoteException remoteException) {
            LogUtil.e("ChannelListenerManager", CommonHelpers.appendRemoteError(remoteException, new StringBuilder("onChannelClosedWithErrCode : ")));
        }
        return ret;
    }

    /**
     * Forwards a receive result and its data for the channel in appInfo to the owning listener,
     * after the usual entry, version and identity steps; it returns the listener's value or -1.
     */
    public int onNstackxChannelMsgRecvResult(AppInfo appInfo, int errCode, byte[] data) {
        if (appInfo == null) {
            LogUtil.e("ChannelListenerManager", "onNstackxChannelMsgRecvResult: invalid param");
            return -1;
        }
        String busName = appInfo.getMyBusName();
        ChannelListenerEntry entry = getEntry(busName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onNstackxChannelMsgRecvResult: no entry for ", busName));
            return -1;
        }
        if (appInfo.getPeerApiVersion() == 1) {
            LogUtil.e("ChannelListenerManager", "onNstackxChannelMsgRecvResult: AppInfo V1, unsupported operation");
            return -1;
        }
        if (appInfo.getMyApiVersion() == 0) {
            appInfo.setMyPkgName(entry.getMyPkgName());
            appInfo.setMyBusName(entry.getMyBusName());
            appInfo.setMyUid(entry.getMyUid());
            appInfo.setMyPid(entry.getMyPid());
            appInfo.setMyApiVersion(2);
            appInfo.getPeerDeviceId();
            appInfo.getMyDeviceId();
        }
        IChannelListener listener = entry.getChannelListener();
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", "onNstackxChannelMsgRecvResult: no listener");
            return -1;
        }
        int retVal = -1;
        try {
            retVal = listener.onNstackxChannelMsgRecvResult(appInfo.getMyChannelId(), errCode, data);
            LogUtil.i("ChannelListenerManager", new String[]{"listener.onNstackxChannelMsgRecvResult ret=" + retVal});
        } catch (RemoteException remoteException) {
            LogUtil.e("ChannelListenerManager", CommonHelpers.appendRemoteError(remoteException, new StringBuilder("onNstackxChannelMsgRecvResult: ")));
        }
        return retVal;
    }

    /**
     * Forwards a send result to the owning listener. It passes appInfo's channel id first and the
     * given channelId second, and returns the listener's value or -1.
     */
    public int onNstackxChannelMsgSendResult(AppInfo appInfo, int channelId, int errCode) {
        if (appInfo == null) {
            LogUtil.e("ChannelListenerManager", "onNstackxChannelMsgSendResult: invalid param");
            return -1;
        }
        String busName = appInfo.getMyBusName();
        ChannelListenerEntry entry = getEntry(busName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onNstackxChannelMsgSendResult: no entry for ", busName));
            return -1;
        }
        if (appInfo.getPeerApiVersion() == 1) {
            LogUtil.e("ChannelListenerManager", "onNstackxChannelMsgSendResult: AppInfo V1, unsupported operation");
            return -1;
        }
        if (appInfo.getMyApiVersion() == 0) {
            appInfo.setMyPkgName(entry.getMyPkgName());
            appInfo.setMyBusName(entry.getMyBusName());
            appInfo.setMyUid(entry.getMyUid());
            appInfo.setMyPid(entry.getMyPid());
            appInfo.setMyApiVersion(2);
            appInfo.getPeerDeviceId();
            appInfo.getMyDeviceId();
        }
        IChannelListener listener = entry.getChannelListener();
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", "onNstackxChannelMsgSendResult: no listener");
            return -1;
        }
        int retVal = -1;
        try {
            retVal = listener.onNstackxChannelMsgSendResult(appInfo.getMyChannelId(), channelId, errCode);
            LogUtil.i("ChannelListenerManager", new String[]{"listener.onNstackxChannelMsgSendResult ret=" + retVal});
        } catch (RemoteException remoteException) {
            LogUtil.e("ChannelListenerManager", CommonHelpers.appendRemoteError(remoteException, new StringBuilder("onNstackxChannelMsgSendResult: ")));
        }
        return retVal;
    }

    /**
     * Resolves the entry for an opened nstackx channel and fills the local identity, then hands
     * off to the private overload. No service binding is tried here; a missing entry or a
     * version-1 peer returns -1.
     */
    public int onNstackxChannelOpened(AppInfo appInfo, boolean isServerSide) {
        if (appInfo == null) {
            LogUtil.e("ChannelListenerManager", "onNstackxChannelOpened: invalid param");
            return -1;
        }
        String busName = appInfo.getMyBusName();
        ChannelListenerEntry entry = getEntry(busName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onNstackxChannelOpened: no entry for ", busName));
            return -1;
        }
        if (appInfo.getPeerApiVersion() == 1) {
            LogUtil.e("ChannelListenerManager", "onNstackxChannelOpened: AppInfo V1, unsupported operation");
            return -1;
        }
        if (appInfo.getMyApiVersion() == 0) {
            appInfo.setMyPkgName(entry.getMyPkgName());
            appInfo.setMyBusName(entry.getMyBusName());
            appInfo.setMyUid(entry.getMyUid());
            appInfo.setMyPid(entry.getMyPid());
            appInfo.setMyApiVersion(2);
            appInfo.getPeerDeviceId();
            appInfo.getMyDeviceId();
        }
        return onNstackxChannelOpened(appInfo, isServerSide, entry);
    }

    /**
     * Entry point when the bus reports a channel with an fd. A server-side channel with an unset
     * local version whose entry has type 1 goes to the version-1 acceptSession path. Other
     * server-side channels must pass the security-level check, with the peer bus name defaulting
     * to the local one when empty. Everything else goes to the public onDirectChannelOpened.
     */
    public int onOpenDataBus(long channelId, int fd, AppInfo appInfo, boolean isServerSide) {
        if (channelId < 0L || fd < 0 || appInfo == null) {
            LogUtil.e("ChannelListenerManager", "onOpenDataBus invalid param");
            return -1;
        }
        String busName = appInfo.getMyBusName();
        if (TextUtils.isEmpty(busName)) {
            LogUtil.e("ChannelListenerManager", "onOpenDataBus invalid busName");
            return -1;
        }
        if (appInfo.getMyApiVersion() == 0 && isServerSide) {
            ChannelListenerEntry channelListenerEntry = getEntry(busName);
            // acceptSession's version-1 path is chosen only for entries of type 1; other entries
            // continue on the direct-channel path even at version 0.
            if (channelListenerEntry != null && channelListenerEntry.getType() == 1) {
                appInfo.setMyApiVersion(1);
                return acceptSession(fd, appInfo, channelListenerEntry);
            }
        }
        if (isServerSide) {
            String peerBusName = appInfo.getPeerBusName();
            if (TextUtils.isEmpty(peerBusName))
                peerBusName = busName;
            if (!PermissionManager.checkSecLevel(peerBusName, busName)) {
                LogUtil.e("ChannelListenerManager", "onOpenDataBus: checkSecLevel failed");
                return -2;
            }
        }
        return onDirectChannelOpened(channelId, fd, appInfo, isServerSide);
    }

    /**
     * Reports a failed open as a plain direct-channel close.
     */
    public int onOpenDataBusFailed(long channelId, AppInfo appInfo) {
        if (channelId < 0L || appInfo == null) {
            LogUtil.e("ChannelListenerManager", "onOpenDataBusFailed: invalid param");
            return -1;
        }
        return getInstance().onDirectChannelClosed(channelId, appInfo);
    }

    /**
     * Reports a failed open with its error code through onChannelClosedWithErrCode, which also
     * maps -13 to 400008.
     */
    public int onOpenDataBusFailed(long channelId, AppInfo appInfo, int errCode) {
        if (channelId < 0L || appInfo == null) {
            LogUtil.e("ChannelListenerManager", "onOpenDataBusFailed: invalid param");
            return -1;
        }
        return getInstance().onChannelClosedWithErrCode(channelId, appInfo, errCode);
    }

    /**
     * Prepares a proxy auth channel for the local bus name. It returns a ProxyChannelListener
     * wrapping the entry's auth listener after the security-level check, and fills the local uid,
     * pid and package into appInfo. It returns null on any failure. The group-manage service is
     * started for that bus name before the entry lookup.
     */
    public ProxyChannelListener onProxyAuthChannelOpened(AppInfo appInfo) {
        if (appInfo == null) {
            LogUtil.e("ChannelListenerManager", "onProxyAuthChannelOpened: invalid param");
            return null;
        }
        String busName = appInfo.getMyBusName();
        if (!PermissionManager.checkSecLevel(busName, appInfo.getPeerBusName())) {
            LogUtil.e("ChannelListenerManager", "onProxyAuthChannelOpened: checkSecLevel failed");
            return null;
        }
        if ("com.hihonor.devicegroupmanage".equals(busName))
            Dependencies.startGroupManageService(DataBusService.getContext());
        ChannelListenerEntry entry = getEntry(busName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onProxyAuthChannelOpened: no entry for ", busName));
            return null;
        }
        IAuthChannelListener listener = entry.getAuthListener();
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onProxyAuthChannelOpened: no listener for ", busName));
            return null;
        }
        appInfo.setMyUid(entry.getMyUid());
        appInfo.setMyPid(entry.getMyPid());
        appInfo.setMyPkgName(entry.getMyPkgName());
        return new ProxyChannelListener(listener);
    }

    /**
     * Prepares an incoming proxy channel and returns a listener wrapper that carries the entry's
     * devIdType. Because the return value is either a listener or null, the reason is left in
     * appInfo's error code: -13 when a bound service never registered within about 1.5 seconds, -4
     * when there is simply no entry. Security-level and missing-listener failures return null
     * without setting a code.
     */
    public ProxyChannelListener onProxyChannelOpened(AppInfo appInfo) {
        if (appInfo == null) {
            LogUtil.e("ChannelListenerManager", "onProxyChannelOpened: invalid param");
            return null;
        }
        String myBusName = appInfo.getMyBusName();
        String peerBusName = appInfo.getPeerBusName();
        if (!PermissionManager.checkSecLevel(myBusName, peerBusName)) {
            LogUtil.e("ChannelListenerManager", "onProxyChannelOpened: checkSecLevel failed");
            return null;
        }
        String peerPkgName = appInfo.getPeerPkgName();
        String serviceName = SuperAppManager.getInstance().getServiceNameByPkgName(peerPkgName);
        ChannelListenerEntry entry = null;
        if (serviceName != null && !SuperAppManager.getInstance().isServiceExistByPackageName(peerPkgName)) {
            SuperAppManager.getInstance().startBindService(peerPkgName, serviceName);
            entry = checkAndGetEntry(myBusName);
            if (entry == null) {
                LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onProxyChannelOpened: retry many times, but no entry for ", myBusName));
                appInfo.setErrCode(-13);
                return null;
            }
        } else {
            entry = getEntry(myBusName);
            if (entry == null) {
                LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onProxyChannelOpened: no entry for ", myBusName));
                appInfo.setErrCode(-4);
                return null;
            }
        }
        IChannelListener listener = entry.getChannelListener();
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onProxyChannelOpened: no listener for ", myBusName));
            return null;
        }
        // The certificate is looked up from the entry owner's uid, not from the Binder caller.
        int myUid = entry.getMyUid();
        appInfo.setMyPkgName(entry.getMyPkgName());
        appInfo.setMyUid(myUid);
        appInfo.setMyPid(entry.getMyPid());
        appInfo.setMyCert(PackageUtils.getCertificate(myUid));
        int devIdType = entry.getDevIdType();
        return new ProxyChannelListener(listener, devIdType);
    }

    /**
     * Opens an auth channel for the process that registered busName; the peer bus name is set to
     * the same name. peerAuthInfo is kept verbatim and also parsed as JSON, and an MQTT_DEV_ID
     * inside it becomes the peer device id. A parse failure is logged and the open still goes
     * ahead without that id.
     */
    protected long openAuthChannel(String busName, String peerAuthInfo, String requestId) {
        if (TextUtils.isEmpty(busName) || TextUtils.isEmpty(peerAuthInfo) || TextUtils.isEmpty(requestId)) {
            LogUtil.e("ChannelListenerManager", "openAuthChannel: invalid param");
            return -1L;
        }
        ChannelListenerEntry entry = getEntry(busName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openAuthChannel: no entry for ", busName));
            return -1L;
        }
        IAuthChannelListener listener = entry.getAuthListener();
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openAuthChannel: no listener for ", busName));
            return -1L;
        }
        int callingUid = Binder.getCallingUid();
        int callingPid = Binder.getCallingPid();
        if (entry.getMyUid() != callingUid || entry.getMyPid() != callingPid) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openAuthChannel: uid/pid not match for ", busName));
            return -1L;
        }
        AppInfo appInfo = new AppInfo();
        appInfo.setMyPkgName(entry.getMyPkgName());
        appInfo.setMyBusName(busName);
        appInfo.setPeerBusName(busName);
        appInfo.setRequestId(requestId);
        appInfo.setMyUid(entry.getMyUid());
        appInfo.setMyPid(entry.getMyPid());
        appInfo.setMyDeviceId(BusManager.getLocalDeviceId(3));
        appInfo.setPeerAuthInfo(peerAuthInfo);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(peerAuthInfo);
        } catch (JSONException jsonException) {
            LogUtil.e("ChannelListenerManager", ExceptionFormatter.appendJsonError(jsonException, new StringBuilder("openAuthChannel authInfo:")));
        }
        if (jsonObject != null) {
            String peerDeviceId = jsonObject.optString("MQTT_DEV_ID", "");
            if (!TextUtils.isEmpty(peerDeviceId))
                appInfo.setPeerDeviceId(peerDeviceId);
        }
        return BusManager.openAuthChannel(appInfo, listener);
    }

    /**
     * Converts a typed connect address to the JSON string openAuthChannel expects; an empty
     * serialization, for example a BLE address without a device id, returns -1 before any entry
     * lookup.
     */
    protected long openAuthChannelEx(String busName, ConnectAddr connAddr, String requestId, String peerDevId) {
        if (TextUtils.isEmpty(busName) || connAddr == null || TextUtils.isEmpty(requestId) || peerDevId == null) {
            LogUtil.e("ChannelListenerManager", "openAuthChannelEx: invalid param");
            return -1L;
        }
        String paramStr = connAddr2String(connAddr, peerDevId);
        if (TextUtils.isEmpty(paramStr))
            return -1L;
        return openAuthChannel(busName, paramStr, requestId);
    }

    /**
     * Main open path, returning a channel id or -1. It first sets up the Wi-Fi report key and
     * checks permission. Special peers then branch early: WEAR_MBB pairs go to the sheer channel,
     * MQTT third-party devices to the third-device manager, control devices to the V channel and
     * matter devices to the matter channel. Remaining peers need an entry and connection info,
     * with one waited retry, and then get a proxy, file or direct channel. On success the report
     * is rekeyed by channel id.
     */
    public long openChannel(String myBusName, String peerBusName, String peerDevId, String groupId, SessionAttribute attribute) {
        String productId;
        DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(peerDevId);
        String deviceName = null;
        if (deviceInfo != null) {
            productId = deviceInfo.getProductId();
            deviceName = deviceInfo.getDeviceName();
        } else {
            productId = null;
            LogUtil.e("ChannelListenerManager", "The first device information is empty");
        }
        WiFiReportKey key = openChannelBigDataPortal(peerDevId, myBusName, peerBusName, attribute, deviceInfo);
        // While the Wi-Fi report path applies, a null key means the product id stayed unknown, so
        // the open is refused before any permission check.
        if (key == null && isWifiSelectorProcess(myBusName, peerBusName, peerDevId, attribute)) {
            LogUtil.e("ChannelListenerManager", "wifi open Channel -1, peer device is null");
            return -1L;
        }
        if (checkOpenPermission(myBusName, peerBusName) < 0) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatStrings("openChannel: permission denied for myBusName=", myBusName, " peerBusName=", peerBusName));
            openChannelBigDataReportFailed(key, 500085, "opening a channel, no permission");
            return -1L;
        }
        // WEAR_MBB-to-WEAR_MBB opens skip entry and connection lookups here; openSheerChannel does
        // its own entry lookup.
        if ("WEAR_MBB".equals(myBusName) && "WEAR_MBB".equals(peerBusName))
            return openSheerChannel(myBusName, peerBusName, peerDevId, groupId, attribute);
        if (SmartCommunication.getInstance().isMqttThirdDev(attribute)) {
            JSONObject opt = new JSONObject();
            try {
                opt.put("myBusName", myBusName);
                opt.put("peerBusName", peerBusName);
                opt.put("deviceId", peerDevId);
                opt.put("groupId", groupId);
            } catch (JSONException exception) {
                LogUtil.e("ChannelListenerManager", ExceptionFormatter.appendJsonError(exception, new StringBuilder("getStubInfo:")));
                LinkedHashMap<String, String> dfxMap = new LinkedHashMap<>();
                dfxMap.put("connect_type", "mqtt_3rd");
                WifiDateReport.getInstance().addReportData(key, dfxMap);
                openChannelBigDataReportFailed(key, 500086, "Parameter exception when opening channel");
                return -1L;
            }
            long channelId = ThirdDevChannelManager.getInstance().openMqttThirdDevChannel(opt.toString());
            LinkedHashMap<String, String> dfxMap = new LinkedHashMap<>();
            dfxMap.put("connect_type", "mqtt_3rd");
            WifiDateReport.getInstance().addReportData(key, dfxMap);
            // Only -1 counts as failure for the third-device channel; other negative ids are
            // reported as success.
            if (channelId != -1L) {
                WifiDateReport.getInstance().reportSuccess(key, DataBusService.getContext());
            } else {
                openChannelBigDataReportFailed(key, 500086, "Parameter exception when opening channel");
            }
            return channelId;
        }
        if (SmartCommunication.getInstance().isControlDevice(attribute)) {
            BigDataReporter.reportEntrance(DataBusService.getContext(), "connect", productId, (String)null, "p_shelf");
            LogUtil.d("ChannelListenerManager", "open channel for control device");
            JSONObject opt = new JSONObject();
            try {
                opt.put("myBusName", myBusName);
                opt.put("peerBusName", peerBusName);
                opt.put("deviceId", peerDevId);
                opt.put("groupId", groupId);
            } catch (JSONException exception) {
                LogUtil.e("ChannelListenerManager", ExceptionFormatter.appendJsonError(exception, new StringBuilder("getStubInfo:")));
                bigDataReportConnectFail(productId, peerDevId, "p_shelf", "shelf_3rd", "130006", "Json error");
                return -1L;
            }
            long channelId = VChannelManager.getInstance().openVChannel(opt.toString());
            if (channelId != -1L) {
                LinkedHashMap<String, String> dfxMap = (new BigDataReporter.ReportMapBuilder()).setModule("p_shelf").setConnectType("shelf_3rd").setHonorPrdId(productId).setAndHideUdid(peerDevId).build();
                BigDataReporter.reportConnectSuccess(DataBusService.getContext(), dfxMap);
            } else {
                bigDataReportConnectFail(productId, peerDevId, "p_shelf", "shelf_3rd", "130007", "open channel error");
            }
            return channelId;
        }
        if (SmartCommunication.getInstance().isMatterDevice(peerDevId)) {
            BigDataReporter.reportEntrance(DataBusService.getContext(), "connect", productId, deviceName, "p_shelf");
            LogUtil.d("ChannelListenerManager", "open channel for matter device");
            JSONObject opt = new JSONObject();
            try {
                opt.put("myBusName", myBusName);
                opt.put("peerBusName", peerBusName);
                opt.put("deviceId", peerDevId);
                opt.put("groupId", groupId);
            } catch (JSONException exception) {
                LogUtil.e("ChannelListenerManager", ExceptionFormatter.appendJsonError(exception, new StringBuilder("getStubInfo:")));
                if (deviceInfo != null)
                    BigDataReporter.reportConnectFailed(DataBusService.getContext(), "p_shelf", "shelf_matter", 600002, deviceInfo);
                return -1L;
            }
            // The matter channel id is returned as is, with no success or failure report on this
            // branch.
            return MatterChannelManager.getInstance().openMatterChannel(opt.toString());
        }
        ChannelListenerEntry entry = getEntry(myBusName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openChannel: no entry for ", myBusName));
            openChannelBigDataReportFailed(key, 500089, "there is no createSessionService, go openSession");
            return -1L;
        }
        int devIdType = entry.getDevIdType();
        LogUtil.i("ChannelListenerManager", new String[]{MessageJoiner.appendFrontHalf(peerDevId, new StringBuilder("open session node id: "))});
        ConnectionInfo connectionInfo = SmartCommunication.getInstance().getConnectionInfo(peerDevId, devIdType, attribute, key.getTraceid());
        // A null result or type -1 both mean no usable route to the peer yet.
        if (connectionInfo == null || connectionInfo.getType() == -1) {
            LogUtil.e("ChannelListenerManager", "first get connection info failed");
            if (!isWifiSelectorProcess(myBusName, peerBusName, peerDevId, attribute)) {
                LogUtil.e("ChannelListenerManager", "get connection info failed and not wifi link");
                return -1L;
            }
            String errorInfo = "";
            // For "register" and "netCfg" the network check and the monitoring wait are skipped,
            // so the second lookup follows at once.
            if (!myBusName.equals("register") && !myBusName.equals("netCfg")) {
                // A true result means the network, screen or MQTT state already rules out a
                // connection, and the failure was reported inside.
                if (detectionNetworkStatus(key))
                    return -1L;
                DeviceInfo deviceInfoData = DeviceIdInterface.getDeviceInfo(peerDevId);
                errorInfo = monitoringStatus(peerDevId, devIdType, attribute, deviceInfoData, key.getTraceid());
            }
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("get monitoringStatus errInfo:", errorInfo));
            connectionInfo = SmartCommunication.getInstance().getConnectionInfo(peerDevId, devIdType, attribute, key.getTraceid());
            if (connectionInfo == null || connectionInfo.getType() == -1) {
                // The final reason joins the monitoring text with lastMonitoring's comma-led
                // suffixes, for example "...,mqtt not online.".
                StringBuilder reason = MessageJoiner.newBuilder(errorInfo).append(lastMonitoring(peerDevId));
                LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("get connection info fail reason：", reason.toString()));
                openChannelBigDataReportFailed(key, 500088, reason.toString());
                return -1L;
            }
            LogUtil.i("ChannelListenerManager", new String[]{"get connection info success:" + connectionInfo});
        }
        int flags = attribute.getType();
        LogUtil.d("ChannelListenerManager", MessageJoiner.concatIntPair("openChannel: flags = ", flags, ", connInfo = ").append(connectionInfo.toString()).toString());
        long channelId = -1L;
        String module = getModule(connectionInfo.getType());
        // Non-unique connections go through the proxy manager with retry; unique ones get a file
        // channel when the type is exactly TYPE_FILE and a direct channel otherwise.
        if (!connectionInfo.isUnique()) {
            channelId = openProxyChannel(myBusName, peerBusName, connectionInfo, groupId, key.getTraceid(), peerDevId, attribute);
        } else if (flags == TYPE_FILE) {
            channelId = openFileChannel(myBusName, peerBusName, connectionInfo, groupId);
        } else {
            channelId = openDirectChannel(myBusName, peerBusName, connectionInfo, groupId);
        }
        if (module != null) {
            String bigDataConnType = getBigDataConnectType(connectionInfo.getType());
            if (bigDataConnType == null)
                return channelId;
            // On success the report is moved from the trace id to the channel id, and connect type
            // plus current time are added under the new key; failures were already reported by the
            // open methods.
            if (channelId != -1L) {
                LogUtil.i("ChannelListenerManager", new String[]{"openChannel, old trackId:" + CommonUtils.toSecureStringDeviceID(key.getTraceid()) + "++" + channelId});
                WifiDateReport.getInstance().updateKey(key, String.valueOf(channelId));
                LinkedHashMap<String, String> dfxMap = (new BigDataReporter.ReportMapBuilder()).setConnectType(bigDataConnType).setShakeTime(String.valueOf(System.currentTimeMillis())).build();
                WifiDateReport.getInstance().addReportData(new WiFiReportKey(String.valueOf(channelId), key.getStage()), dfxMap);
            }
        }
        return channelId;
    }

    /**
     * Opens a channel with the ST flag set and no Wi-Fi report. It checks permission, needs an
     * entry and connection info, then stamps the session type, ST flag and minimum bandwidth onto
     * the ConnectionInfo. Failing to get connection info reports error code 1 when an attribute is
     * present.
     */
    public long openChannelST(String myBusName, String peerBusName, String peerDevId, String groupId, SessionAttribute attribute) {
        if (checkOpenPermission(myBusName, peerBusName) < 0) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatStrings("openChannelST: permission denied for myBusName=", myBusName, " peerBusName=", peerBusName));
            return -1L;
        }
        ChannelListenerEntry entry = getEntry(myBusName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openChannelST: no entry for ", myBusName));
            return -1L;
        }
        int devIdType = entry.getDevIdType();
        LogUtil.i("ChannelListenerManager", new String[]{MessageJoiner.appendFrontHalf(peerDevId, new StringBuilder("open session node id: "))});
        ConnectionInfo connectionInfo = SmartCommunication.getInstance().getConnectionInfo(peerDevId, devIdType, attribute, "");
        if (connectionInfo == null || connectionInfo.getType() == -1) {
            LogUtil.e("ChannelListenerManager", "openChannelST: get connection info failed");
            if (attribute != null)
                ReportConstructErrorType.getOpenSessionExReporter().setErrorCode(1).setMySessionName(myBusName).setPeerSessionName(peerBusName).setNodeID(peerDevId).setSessionType(attribute.getType()).reportEvent();
            return -1L;
        }
        int flags = attribute.getType();
        connectionInfo.setSessionType(flags);
        connectionInfo.setIsForST(true);
        connectionInfo.setMinBandwidth(attribute.getMinBandwidth());
        LogUtil.d("ChannelListenerManager", MessageJoiner.concatIntPair("openChannelST: flags = ", flags, ", connInfo = ").append(connectionInfo.toString()).toString());
        long channelId = -1L;
        // nstackx is used only for connection types 33554432 or 50331648, non-file sessions, and
        // packages in this fixed list; every other case follows openChannel's proxy, file or
        // direct choice.
        boolean isSched = ("com.example.nearbydemo".equals(entry.getMyPkgName()) || "hiview_distributed_network_softbus".equals(entry.getMyPkgName()) || "com.hihonor.dmsdp".equals(entry.getMyPkgName()) || "com.hihonor.dmsdpdevice".equals(entry.getMyPkgName()) || "com.hihonor.securityserver".equals(entry.getMyPkgName()));
        if ((connectionInfo.getType() == 33554432 || connectionInfo.getType() == 50331648) && flags != TYPE_FILE && isSched) {
            channelId = openNstackxChannel(myBusName, peerBusName, connectionInfo, groupId);
            LogUtil.d("ChannelListenerManager", "openChannelST: channelId=" + channelId + " myBusName=" + myBusName + " peerBusName=" + peerBusName + " deviceId=" + CommonUtils.getShortDeviceId(peerDevId) + " flags=" + flags + ", connInfo = " + connectionInfo.toString());
        } else if (!connectionInfo.isUnique()) {
            // An empty trace id is passed, so the proxy failure report key is empty and
            // handleBlocking finds no stored wait flag.
            channelId = openProxyChannel(myBusName, peerBusName, connectionInfo, groupId, "", peerDevId, attribute);
        } else if (flags == TYPE_FILE) {
            channelId = openFileChannel(myBusName, peerBusName, connectionInfo, groupId);
        } else {
            channelId = openDirectChannel(myBusName, peerBusName, connectionInfo, groupId);
        }
        return channelId;
    }

    /**
     * Delegates to the sheer channel manager with the entry's package and channel listener; it
     * needs only a registered entry, not a caller match.
     */
    public long openSheerChannel(String myBusName, String peerBusName, String peerDevId, String groupId, SessionAttribute attribute) {
        ChannelListenerEntry entry = getEntry(myBusName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openChannel: no entry for ", myBusName));
            return -1L;
        }
        return SheerChannelManager.getInstance().openChannel(myBusName, peerBusName, peerDevId, groupId, attribute, entry.getMyPkgName(), entry.getChannelListener());
    }

    /**
     * Unregisters a bus name and returns 0, -4 when it is unknown, -2 when refused, or -1 on empty
     * parameters. With isAuthChannel true the caller is not checked. Otherwise the Binder caller
     * must match the entry's uid and pid, and when serverListener is given, the entry must hold
     * that listener. A removed entry is unlinked from death notifications, and a GRANTED_APP
     * permission is revoked first.
     */
    public int removeEntry(String requestPkgName, String serverName, IDataBusListener serverListener, boolean isAuthChannel) {
        if (TextUtils.isEmpty(requestPkgName) || TextUtils.isEmpty(serverName)) {
            LogUtil.e("ChannelListenerManager", "removeEntry invalid params");
            return -1;
        }
        int result = 0;
        this.serverWriteLock.lock();
        try {
            ChannelListenerEntry entry = this.serverMap.get(serverName);
            if (entry == null) {
                result = -4;
            } else {
                int myUid = entry.getMyUid();
                int myPid = entry.getMyPid();
                if (!isAuthChannel) {
                    int callingUid = Binder.getCallingUid();
                    int callingPid = Binder.getCallingPid();
                    // isAuthChannel is reused as the allow flag, so from here on true means
                    // removal is permitted.
                    if (callingUid != myUid || callingPid != myPid || (serverListener != null && !entry.hasDataBusListener(serverListener)))
                        isAuthChannel = false;
                    else
                        isAuthChannel = true;
                }
                if (!isAuthChannel) {
                    LogUtil.e("ChannelListenerManager", "removeEntry: permission denied for " + serverName);
                    result = -2;
                } else {
                    entry.unlinkToDeath();
                    if (entry.getPermType() == Permission.GRANTED_APP)
                        PermissionManager.revokePermission(myUid, myPid, serverName, requestPkgName);
                    this.serverMap.remove(serverName);
                }
            }
        } finally {
            this.serverWriteLock.unlock();
        }
        LogUtil.i("ChannelListenerManager", new String[]{MessageJoiner.newBuilderStrings("removeEntry myPkgName=", requestPkgName, " myBusName=", serverName, " ret=")
                .append(result)
                .toString()});
        return result;
    }

    /**
     * Delivers one group-offline notice; a RemoteException is logged with the entry's bus name and
     * does not stop the caller's loop.
     */
    private void onGroupOffline(String groupDevId, IChannelListener listener, ChannelListenerEntry entry) {
        try {
            listener.onGroupOffline(groupDevId);
        } catch (RemoteException remoteException) {
            LogUtil.e("ChannelListenerManager", "onGroupOffline: " + entry.getMyBusName() + remoteException.getMessage());
        }
    }

    /**
     * Variant taking MLCharacteristic values, delegating to the matching sheer manager overload
     * with the entry's package and listener.
     */
    public long openSheerChannel(String myBusName, String peerBusName, String peerDevId, String groupId, List<MLCharacteristic> mlCharacteristics, SessionAttribute attribute) {
        LogUtil.i("ChannelListenerManager", new String[]{"openSheerChannelExMLink"});
        ChannelListenerEntry entry = getEntry(myBusName);
        if (entry == null) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("openChannel: no entry for ", myBusName));
            return -1L;
        }
        return SheerChannelManager.getInstance().openChannel(myBusName, peerBusName, peerDevId, groupId, mlCharacteristics, attribute, entry.getMyPkgName(), entry.getChannelListener());
    }

    /**
     * Wraps an opened nstackx channel in an NstackxStubChannel with JSON properties, including TCP
     * and UDP ports on both sides and the peer channel id, and offers it to the listener. Like the
     * direct path it returns -9, -12 or -10 for missing listener, failed id conversion or JSON
     * error. Otherwise it returns the listener's result.
     */
    private int onNstackxChannelOpened(AppInfo appInfo, boolean isServerSide, ChannelListenerEntry entry) {
        IChannelListener listener = entry.getChannelListener();
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", "onNstackxChannelOpened: no listener");
            return -9;
        }
        String peerDevId = appInfo.getPeerDeviceId();
        peerDevId = BusManager.getUserDevId(peerDevId, entry.getDevIdType());
        if (TextUtils.isEmpty(peerDevId)) {
            LogUtil.e("ChannelListenerManager", "onNstackxChannelOpened: get user device ID failed");
            return -12;
        }
        JSONObject channelInfo = new JSONObject();
        try {
            channelInfo.put("PEER_DEVICE_ID", peerDevId);
            channelInfo.put("PEER_PKG_NAME", appInfo.getPeerPkgName());
            channelInfo.put("PEER_BUS_NAME", appInfo.getPeerBusName());
            channelInfo.put("PEER_UID", appInfo.getPeerUid());
            channelInfo.put("PEER_PID", appInfo.getPeerPid());
            channelInfo.putOpt("PEER_CERT", appInfo.getPeerCert());
            appInfo.setPeerCert(null);
            channelInfo.put("MY_BUS_NAME", appInfo.getMyBusName());
            channelInfo.put("GROUP_ID", appInfo.getGroupId());
            channelInfo.put("BUS_VERSION", appInfo.getMyApiVersion());
            channelInfo.put("ROUTE_TYPE", appInfo.getRouteType());
            channelInfo.put("PEER_CHANNEL_ID", appInfo.getPeerChannelId());
            channelInfo.put("MY_IP", appInfo.getMyIp());
            channelInfo.put("MY_TCPPORT", appInfo.getMyTcpPort());
            channelInfo.put("MY_UDPPORT", appInfo.getMyUdpPort());
            channelInfo.put("PEER_IP", appInfo.getPeerIp());
            channelInfo.put("PEER_TCPPORT", appInfo.getPeerTcpPort());
            channelInfo.put("PEER_UDPPORT", appInfo.getPeerUdpPort());
        } catch (JSONException jsonException) {
            LogUtil.e("ChannelListenerManager", ExceptionFormatter.appendJsonError(jsonException, new StringBuilder("onNstackxChannelOpened:")));
            return -10;
        }
        long channelId = appInfo.getMyChannelId();
        NstackxStubChannel stubChannel = new NstackxStubChannel();
        stubChannel.setChannelId(channelId);
        stubChannel.setSessionId(appInfo.getMyNstackxSessionId());
        stubChannel.setServerSide(isServerSide);
        stubChannel.setSessionKey(appInfo.getSessionKey());
        stubChannel.setChannelProp(channelInfo.toString());
        stubChannel.setIsForST(appInfo.isForST());
        stubChannel.setSessionType(appInfo.getSessionType());
        int result = -1;
        try {
            int ret = listener.onNstackxChannelOpened(channelId, stubChannel);
            result = ret;
            LogUtil.i("ChannelListenerManager", new String[]{"listener.onNstackxChannelOpened ret=" + ret});
        } catch (RemoteException remoteException) {
            LogUtil.e("ChannelListenerManager", "onNstackxChannelOpened: " + remoteException.getMessage());
        } finally {
            // result stays -1 when the Binder call throws, so any negative outcome closes the stub
            // channel in finally.
            if (result < 0)
                stubChannel.close(true);
        }
        return result;
    }

    /**
     * busName is whichever identifier onLinkShutdown chose for this entry's devIdType, not
     * necessarily a bus name.
     */
    private void onLinkShutdown(String busName, int netId, IChannelListener listener, ChannelListenerEntry entry) {
        String myBusName = entry.getMyBusName();
        int myPid = entry.getMyPid();
        try {
            LogUtil.i("ChannelListenerManager", new String[]{"onLinkShutdown: enter pid=" + myPid + " sessionName=" + myBusName});
            listener.onLinkShutdown(busName, netId);
            LogUtil.i("ChannelListenerManager", new String[]{"onLinkShutdown: leave pid=" + myPid + " sessionName=" + myBusName});
        } catch (RemoteException remoteException) {
            LogUtil.e("ChannelListenerManager", CommonHelpers.appendRemoteError(remoteException, new StringBuilder("onDeviceOffline: ").append(myBusName)));
        }
    }

    /**
     * Wraps an opened file channel in a FileChannel with JSON properties, including the peer port
     * and peer channel id, and offers it to the listener. Errors return -9, -12 or -10 as on the
     * other paths. Otherwise it returns the listener's result.
     */
    private int onFileChannelOpened(AppInfo appInfo, boolean isServerSide, ChannelListenerEntry entry) {
        IChannelListener listener = entry.getChannelListener();
        if (listener == null) {
            LogUtil.e("ChannelListenerManager", "onFileChannelOpened: no listener");
            return -9;
        }
        String peerDevId = appInfo.getPeerDeviceId();
        peerDevId = BusManager.getUserDevId(peerDevId, entry.getDevIdType());
        if (TextUtils.isEmpty(peerDevId)) {
            LogUtil.e("ChannelListenerManager", "onFileChannelOpened: get user device ID failed");
            return -12;
        }
        JSONObject channelInfo = new JSONObject();
        try {
            channelInfo.put("PEER_DEVICE_ID", peerDevId);
            channelInfo.put("PEER_PKG_NAME", appInfo.getPeerPkgName());
            channelInfo.put("PEER_BUS_NAME", appInfo.getPeerBusName());
            channelInfo.put("PEER_UID", appInfo.getPeerUid());
            channelInfo.put("PEER_PID", appInfo.getPeerPid());
            channelInfo.putOpt("PEER_CERT", appInfo.getPeerCert());
            appInfo.setPeerCert(null);
            channelInfo.put("MY_BUS_NAME", appInfo.getMyBusName());
            channelInfo.put("GROUP_ID", appInfo.getGroupId());
            channelInfo.put("BUS_VERSION", appInfo.getMyApiVersion());
            channelInfo.put("ROUTE_TYPE", appInfo.getRouteType());
            channelInfo.put("PEER_CHANNEL_ID", appInfo.getPeerChannelId());
            channelInfo.put("MY_IP", appInfo.getMyIp());
            channelInfo.put("PEER_IP", appInfo.getPeerIp());
            channelInfo.put("PEER_PORT", appInfo.getPeerPort());
        } catch (JSONException jsonExeption) {
            LogUtil.e("ChannelListenerManager", ExceptionFormatter.appendJsonError(jsonExeption, new StringBuilder("onFileChannelOpened:")));
            return -10;
        }
        long channelId = appInfo.getMyChannelId();
        com.hihonor.hwddmp.servicebus.FileChannel fileChannel = new com.hihonor.hwddmp.servicebus.FileChannel();
        fileChannel.setChannelId(channelId);
        fileChannel.setServerSide(isServerSide);
        fileChannel.setSessionKey(appInfo.getSessionKey());
        fileChannel.setChannelProp(channelInfo.toString());
        int retVal = -1;
        try {
            retVal = listener.onFileChannelOpened(channelId, fileChannel);
            if (isServerSide && retVal > 0) {
                // A positive result on the server side is the listening port.
                appInfo.setMyPort(retVal);
                retVal = 0;
            }
            LogUtil.i("ChannelListenerManager", new String[]{"listener.onFileChannelOpened ret=" + retVal});
        } catch (RemoteException remoteException) {
            LogUtil.e("ChannelListenerManager", "onFileChannelOpened: " + remoteException.getMessage());
        } finally {
            // A negative result, including the -1 left by a RemoteException, closes the file
            // channel in finally.
            if (retVal < 0)
                fileChannel.close(true);
        }
        return retVal;
    }

    /**
     * Public direct-channel entry point that resolves the entry, binding the peer's service first
     * on the server side when needed, and fills the local identity. It reuses the peer's API
     * version when it is 1 and sets 2 otherwise. Missing entries return -13 or -4 directly. The
     * private overload's error codes are collapsed, so any nonzero result becomes -1.
     */
    public int onDirectChannelOpened(long channelId, int fd, AppInfo appInfo, boolean isServerSide) {
        int retVal = -1;
        if (fd < 0 || appInfo == null) {
            LogUtil.e("ChannelListenerManager", "onDirectChannelOpened: invalid param");
            return -1;
        }
        String peerPkgName = appInfo.getPeerPkgName();
        LogUtil.i("ChannelListenerManager", new String[]{"onDirectChannelOpened: channelId" + channelId + " peer pkgName=" + peerPkgName});
        ChannelListenerEntry entry = null;
        String serviceName = SuperAppManager.getInstance().getServiceNameByPkgName(peerPkgName);
        String myBusName = appInfo.getMyBusName();
        if (serviceName != null && isServerSide && !SuperAppManager.getInstance().isServiceExistByPackageName(peerPkgName)) {
            SuperAppManager.getInstance().startBindService(peerPkgName, serviceName);
            entry = checkAndGetEntry(myBusName);
            if (entry == null) {
                LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onDirectChannelOpened: retry many times, but no entry for ", myBusName));
                appInfo.setErrCode(-13);
                return -13;
            }
        } else {
            entry = getEntry(myBusName);
            if (entry == null) {
                LogUtil.e("ChannelListenerManager", MessageJoiner.concatString("onDirectChannelOpened: no entry for ", myBusName));
                return -4;
            }
        }
        if (appInfo.getMyApiVersion() == 0) {
            int peerApiVer;
            int myUid = entry.getMyUid();
            appInfo.setMyPkgName(entry.getMyPkgName());
            appInfo.setMyBusName(entry.getMyBusName());
            appInfo.setMyUid(myUid);
            appInfo.setMyPid(entry.getMyPid());
            appInfo.setMyCert(PackageUtils.getCertificate(myUid));
            if (appInfo.getPeerApiVersion() == 1) {
                peerApiVer = 1;
            } else {
                peerApiVer = 2;
            }
            // Version 1 is kept only when the peer speaks version 1; any other peer version,
            // including 0, makes the local side version 2.
            appInfo.setMyApiVersion(peerApiVer);
            if (peerApiVer != 1) {
                appInfo.getPeerDeviceId();
                appInfo.getMyDeviceId();
            }
        }
        int ret = onDirectChannelOpened(channelId, fd, appInfo, isServerSide, entry);
        if (ret == 0)
            retVal = 0;
        return retVal;
    }

    /**
     * Variant taking MLCharacteristic values; unlike the main openChannel, it requires device info
     * to be known locally and goes straight to the sheer channel after the permission check,
     * without any Wi-Fi report.
     */
    public long openChannel(String myBusName, String peerBusName, String peerDevId, String groupId, List<MLCharacteristic> mlCharacteristics, SessionAttribute attribute) {
        LogUtil.i("ChannelListenerManager", new String[]{"openChannelExMLink"});
        DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(peerDevId);
        if (deviceInfo == null)
            return -1L;
        if (checkOpenPermission(myBusName, peerBusName) < 0) {
            LogUtil.e("ChannelListenerManager", MessageJoiner.concatStrings("openChannel: permission denied for myBusName=", myBusName, " peerBusName=", peerBusName));
            return -1L;
        }
        return openSheerChannel(myBusName, peerBusName, peerDevId, groupId, mlCharacteristics, attribute);
    }
}
