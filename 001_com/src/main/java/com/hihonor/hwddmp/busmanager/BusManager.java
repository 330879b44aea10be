/*
 * Exposes a static facade over the device bus, covering bus start-up, device verification, auth
 * channels, sessions, auth connections and device-id lookups. `initBus` stores the
 * `DeviceVerifyListener` `sListener`, and most queries below delegate to it, answering -1, null,
 * false or "" while it is unset. The three-argument `startBus` must succeed before channel or
 * session calls: it brings up the session, proxy and auth managers in that order and records each
 * port on the local `DeviceInfo`. Auth channel ids are routed by numeric range to the wifi auth,
 * coap or proxy manager. Peer auth-info JSON keys choose the transport.
 */
package com.hihonor.hwddmp.busmanager;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.AuthConn;
import com.hihonor.hwddmp.authmanager.AuthConnListener;
import com.hihonor.hwddmp.authmanager.FileSessionManager;
import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.authmanager.WifiAuthManager;
import com.hihonor.hwddmp.authmanager.WifiSessionManager;
import com.hihonor.hwddmp.authmanager.message.AppInfo;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.wifi.wlan.WlanManager;
import com.hihonor.hwddmp.deviceinfo.Address;
import com.hihonor.hwddmp.deviceinfo.DeviceIdInterface;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.P2pInfo;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.servicebus.ChannelListenerManager;
import com.hihonor.hwddmp.servicebus.CoapChannelManager;
import com.hihonor.hwddmp.servicebus.IAuthChannelListener;
import com.hihonor.hwddmp.servicebus.StubMessage;
import com.hihonor.hwddmp.servicebus.proxychannel.DeviceAddress;
import com.hihonor.hwddmp.servicebus.proxychannel.ProxyChannelListener;
import com.hihonor.hwddmp.servicebus.proxychannel.ProxyChannelManager;
import com.hihonor.hwddmp.smartcomm.SmartCommunication;
import com.hihonor.hwddmp.trustengine.AuthInterface;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.PrintWriter;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ExceptionFormatter;

/**
 * Has only static members and static state, so every caller in the process shares the same
 * listeners and lock.
 */
public class BusManager {
    /**
     * Device id kinds accepted by the typed lookups; range checks assume these three stay
     * contiguous from 1 to 3.
     */
    public static final int DEVID_TYPE_NETID = 1;
    public static final int DEVID_TYPE_UUID = 2;
    public static final int DEVID_TYPE_UDID = 3;
    private static final String TAG = "BusManager";
    /**
     * Held only inside `verifyDevice(String, int)`, so concurrent verifications by ip and port run
     * one at a time; the other verify and open paths do not take it.
     */
    private static final ReentrantLock AUTHLOCK = new ReentrantLock();
    /**
     * Assigned by `initBus` and never cleared here, including by `stopBus`, so a listener from an
     * earlier start stays in use until the next `initBus` replaces it.
     */
    private static DeviceVerifyListener sListener = null;
    /**
     * Notified once per successful three-argument `startBus`, after all three ports exist.
     */
    private static PortListener sPortListener = null;
    private static DeviceAuthingListener deviceAuthingListener = null;

    /**
     * Calls `SmartCommunication.getInstance()` before any check, so that call runs even on a -1
     * return. The listener is stored before the trust engine starts, so it stays registered even
     * when `initTrustEngine` fails. Returns 0 on success and -1 on a null context, a null listener
     * or a failed trust engine.
     */
    private static int initBus(Context context, DeviceVerifyListener listener) {
        SmartCommunication.getInstance();
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            return -1;
        }
        if (listener == null) {
            LogUtil.e(TAG, "listener is invalid");
            return -1;
        }
        sListener = listener;
        if (!AuthInterface.initTrustEngine(context)) {
            LogUtil.e(TAG, "initTrustEngine failed");
            return -1;
        }
        return 0;
    }

    /**
     * A null listener is ignored and the previous one is kept; use `removePortListener` to clear
     * it.
     */
    public static void addPortListener(PortListener lsn) {
        if (lsn == null) {
            LogUtil.e(TAG, "listener is null");
            return;
        }
        sPortListener = lsn;
    }

    /**
     * Registers the listener that reports whether a device is being authenticated.
     *
     * @param lsn lsn
     */
    public static void addAuthDeviceStateListener(DeviceAuthingListener lsn) {
        // A null argument leaves the current listener in place; clearing goes through
        // `removeAuthDeviceStateListener`.
        if (lsn == null) {
            LogUtil.e(TAG, "addAuthDeviceStateListener: invalid param");
            return;
        }
        deviceAuthingListener = lsn;
    }

    /**
     * Checks whether the device is currently being authenticated.
     *
     * @param deviceInfo deviceInfo
     * @return boolean
     */
    public static boolean isDeviceBeingCertified(DeviceInfo deviceInfo) {
        // Reads the field once so that the null check and the call use the same listener, even if
        // `removeAuthDeviceStateListener` runs in between.
        DeviceAuthingListener listener = deviceAuthingListener;
        if (listener == null) {
            LogUtil.e(TAG, "isDeviceBeingCertified: deviceAuthingListener is null");
            return false;
        }
        return listener.isDeviceAuthInProgress(deviceInfo);
    }

    /**
     * Removes the authentication state listener.
     */
    public static void removeAuthDeviceStateListener() {
        deviceAuthingListener = null;
    }

    public static void removePortListener() {
        sPortListener = null;
    }

    /**
     * Returns the positive auth port from `WifiAuthManager` on success, or -1. `initBus` runs
     * first, so the listener is already stored when a null `localDeviceInfo` then fails the start.
     * Any later failure calls `stopBus`, which cleans all three managers even if only some were
     * started. Example: a session port of 0 gives -1 before proxy listening is tried.
     */
    public static int startBus(Context context, DeviceInfo localDeviceInfo,
                               DeviceVerifyListener listener) {
        LogUtil.i(TAG, "BusManager startBus");
        if (initBus(context, listener) != 0) {
            LogUtil.e(TAG, "init bus failed");
            return -1;
        }
        if (localDeviceInfo == null) {
            LogUtil.e(TAG, "localDeviceInfo is invalid");
            return -1;
        }
        // Any result of zero or below counts as failure.
        int sessionPort = WifiSessionManager.getInstance().init(localDeviceInfo.getDeviceIp(), 1);
        if (sessionPort <= 0) {
            LogUtil.e(TAG, "initWifiBus failed sessionPort=" + sessionPort);
            stopBus();
            return -1;
        }
        // The session port is set on the local info before the auth manager is initialised, and
        // that init receives this object.
        localDeviceInfo.setSessionPort(sessionPort);
        int proxyPort = WlanManager.getInstance().startListening(localDeviceInfo.getDeviceIp());
        if (proxyPort <= 0) {
            LogUtil.e(TAG, "initProxyBus failed proxyPort=" + proxyPort);
            stopBus();
            return -1;
        }
        localDeviceInfo.setProxyPort(proxyPort);
        // The auth manager gets the local info, which by now carries both the session and proxy
        // ports, plus the session port itself; its result becomes the return value.
        int mqttPort = WifiAuthManager.getInstance().init(localDeviceInfo, sessionPort);
        if (mqttPort <= 0) {
            LogUtil.e(TAG, "initWifiAuth failed authPort=" + mqttPort);
            stopBus();
            return -1;
        }

        // Reached only when all three ports are positive, so listeners never see a partly started
        // bus.
        if (sPortListener != null) {
            LogUtil.i(TAG, "notify coapmanager port is ready");
            sPortListener.notifyPortReady();
        }
        LogUtil.i(TAG, "local device info: " + DeviceInfoUtils.toBehindHalfStrForPrint(
                localDeviceInfo.getDeviceIp()));


        LogUtil.i(TAG, "BusManager startBus ok");
        return mqttPort;
    }

    /**
     * Only registers the listener and starts the trust engine. No ports are opened, so channel and
     * session calls that need the wifi managers have nothing behind them.
     */
    public static int startBus(Context context, DeviceVerifyListener listener) {
        LogUtil.i(TAG, "BusManager startBus");
        if (initBus(context, listener) != 0) {
            LogUtil.e(TAG, "init bus failed");
            return -1;
        }
        LogUtil.i(TAG, "BusManager startBus ok");
        return 0;
    }

    /**
     * Description: Stop SDK
     */
    public static void stopBus() {
        // Cleans the auth manager first, then the session manager, then stops proxy listening.
        // Listeners registered here are left as they are.
        LogUtil.i(TAG, "BusManager stopBus");
        // destroy bus;
        WifiAuthManager.getInstance().clean();
        WifiSessionManager.getInstance().clean();
        WlanManager.getInstance().stopListening();
    }

    /**
     * Returns -1 when no local device info is available; otherwise it returns the stored
     * connection state unchanged.
     */
    public static int getMqttConnectionState() {
        DeviceInfo info = getLocalDeviceInfo();
        if (info == null) {
            LogUtil.e(TAG, "getMqttConnectionState: no local device info");
            return -1;
        }
        return info.getMqttConnectionStat();
    }

    /**
     * Description: Verify trust Device [start authentication]
     *
     * @param deviceIp   Peer device ip
     * @param devicePort Peer device port
     */
    public static boolean verifyDevice(String deviceIp, int devicePort) {
        // Rejects an empty ip or a port of zero or below before taking the lock.
        if (TextUtils.isEmpty(deviceIp) || devicePort <= 0) {
            LogUtil.e(TAG, "verifyDevice: invalid param");
            return false;
        }
        LogUtil.i(TAG, "verifyDevice");
        boolean result = false;
        // The lock covers only the manager call; `finally` releases it even when the call throws.
        AUTHLOCK.lock();
        try {
            result = WifiAuthManager.getInstance().verifyDeviceIp(deviceIp, devicePort);
        } finally {
            AUTHLOCK.unlock();
        }
        LogUtil.i(TAG, "verifyDevice: result=" + result);
        return result;
    }

    /**
     * Description: Notify that the device has been verified
     *
     * @param deviceInfo Peer device info
     * @return true or false
     */
    public static boolean notifyDeviceVerified(DeviceInfo deviceInfo) {
        // True means only that the listener was invoked; it says nothing about what the listener
        // did. False means no listener is registered.
        if (sListener == null) {
            LogUtil.e(TAG, "notifyDeviceVerified: sListener is null");
            return false;
        }

        LogUtil.i(TAG, "notifyDeviceVerified: onDeviceVerified start");
        sListener.onDeviceVerified(deviceInfo);
        LogUtil.i(TAG, "notifyDeviceVerified: onDeviceVerified end");
        return true;
    }

    /**
     * Verifies by ip, port and device id together, without taking `AUTHLOCK` and without checking
     * the ip or port for emptiness.
     */
    public static boolean verifyDevice(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            LogUtil.e(TAG, "verifyDevice invalid param");
            return false;
        }
        String deviceIp = deviceInfo.getDeviceIp();
        int devicePort = deviceInfo.getDevicePort();
        String deviceId = deviceInfo.getDeviceId();
        return WifiAuthManager.getInstance().verifyDeviceId(deviceIp, devicePort, deviceId);
    }

    /**
     * Passes the arguments straight through without any parameter checks.
     */
    public static boolean verifyAppDevice(String sessionName, String ip, int port) {
        LogUtil.i(TAG, "BusManager verifyAppDevice featureName=" + sessionName);
        return WifiAuthManager.getInstance().verifyAppDeviceIp(sessionName, ip, port);
    }

    /**
     * An empty ip or a non-positive port is logged and dropped without any result.
     */
    public static void setDeviceOffline(String ip, int authPort) {
        if (TextUtils.isEmpty(ip) || authPort <= 0) {
            LogUtil.e(TAG, "setDeviceOffline invalid param");
            return;
        }
        LogUtil.i(TAG, "setDeviceOffline");
        WifiAuthManager.getInstance().setDeviceOffline(ip, authPort);
    }

    public static boolean disconnectAppDevice(String sessionName, String ip, int port) {
        LogUtil.i(TAG, "BusManager disconnectAppDevice");
        return WifiAuthManager.getInstance().disconnectAppDevice(sessionName, ip, port);
    }

    /**
     * Only the id is checked; `isSync` goes to the manager unchanged.
     */
    public static boolean flushDevice(String deviceId, boolean isSync) {
        if (TextUtils.isEmpty(deviceId)) {
            LogUtil.e(TAG, "flushDevice deviceId is null");
            return false;
        }
        return WifiAuthManager.getInstance().flushDevice(deviceId, isSync);
    }

    /**
     * The session name and reason are written to the log as given before the listener is called.
     */
    public static boolean notifyAppDeviceVerifyFailed(String sessionName, String errMsg) {
        if (sListener == null) {
            LogUtil.e(TAG, "notifyAppDeviceVerifyFailed: sListener is null");
            return false;
        }
        LogUtil.i(TAG,
                "notifyAppDeviceVerifyFailed: start " + sessionName + " reason=[" + errMsg + "]");
        sListener.onAppDeviceVerifyFailed(sessionName, errMsg);
        LogUtil.i(TAG, "notifyAppDeviceVerifyFailed: end");
        return true;
    }

    /**
     * Description: Notify that the app device has been verified
     *
     * @param sessionName session name
     * @param deviceInfo  Peer device info
     * @param loginInfo   User info match Peer device
     * @param dataChannel auth connection
     * @return true or false
     */
    public static boolean notifyAppDeviceVerified(String sessionName, DeviceInfo deviceInfo,
                                                  byte[] loginInfo, IAuthConnection dataChannel) {
        // `loginInfo` and `dataChannel` go to the listener as given, without being checked or
        // copied.
        if (sListener == null) {
            LogUtil.e(TAG, "notifyAppDeviceVerified: sListener is null");
            return false;
        }

        LogUtil.i(TAG, "notifyAppDeviceVerified: start " + sessionName);
        sListener.onAppDeviceVerified(sessionName, deviceInfo, loginInfo, dataChannel);
        LogUtil.i(TAG, "notifyAppDeviceVerified: end");
        return true;
    }

    /**
     * Builds the local auth-info JSON string that peers later read in `openAuthChannel` and
     * `startDeviceVerify`. Wifi fields are filled only when capability 4 or 5 is present, and the
     * BR MAC only with capability 1. Otherwise they keep "" and 0, so the reader skips those
     * transports. Example: with only capability 1, the result carries DEVICE_ID, WIFI_IP "",
     * WIFI_PORT 0 and the BR MAC. Returns "" when no local info exists or JSON building fails.
     */
    public static String getMyAuthInfo() {
        DeviceInfo info = getLocalDeviceInfo();
        if (info == null) {
            LogUtil.e(TAG, "getMyAuthInfo: getLocalDeviceInfo failed");
            return "";
        }
        String wifiIp = "";
        int wifiPort = 0;
        String brMac = "";
        // Each capability query also writes a log line, so up to three extra entries appear per
        // call.
        if (getLocalCapability(4) || getLocalCapability(5)) {
            wifiIp = info.getDeviceIp();
            wifiPort = info.getDevicePort();
        }
        if (getLocalCapability(1)) {
            brMac = info.getBrMac();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("DEVICE_ID", info.getNetworkId());
            jsonObject.put("WIFI_IP", wifiIp);
            jsonObject.put("WIFI_PORT", wifiPort);
            jsonObject.put("BR_MAC", brMac);
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.format(e, new StringBuilder("getMyAuthInfo:")));
            return "";
        }
        return jsonObject.toString();
    }

    /**
     * Opens an auth channel to the peer described by the app's peer auth-info JSON. Transports are
     * tried in a fixed order: BLE (needs both BLE_MAC and DEVICE_ID), BR, wifi (needs an ip and a
     * port above zero), coap, softap, mqtt, and finally a device lookup by DEVICE_ID. Example:
     * JSON holding BR_MAC and also WIFI_IP with WIFI_PORT 5 opens a BR proxy channel. Returns the
     * channel id from the chosen manager, or -1 for null input, unparsable JSON or no usable
     * route.
     */
    public static long openAuthChannel(AppInfo appInfo, IAuthChannelListener listener) {
        if (appInfo == null) {
            return -1L;
        }
        String peerAuthInfo = appInfo.getPeerAuthInfo();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(peerAuthInfo);
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.format(e, new StringBuilder("openAuthChannel:")));
            return -1L;
        }
        String bleMac = jsonObject.optString("BLE_MAC", "");
        String networkId = jsonObject.optString("DEVICE_ID", "");
        // The performance flag only affects the BLE address; other routes ignore it.
        boolean isPerformanceMode = jsonObject.optBoolean("IS_PERFORMANCE_MODE", false);
        // BLE
        if (!TextUtils.isEmpty(bleMac) && !TextUtils.isEmpty(networkId)) {
            // This may come back as a BR address when a BR link to the peer is already active.
            DeviceAddress bleAddress = getDeviceAddressFromBleInfo(
                    bleMac, networkId, isPerformanceMode);
            return ProxyChannelManager.getInstance().openAuthChannel(
                    appInfo, bleAddress, new ProxyChannelListener(listener));
        }
        // BR
        String mac = jsonObject.optString("BR_MAC", "");
        // A BR address built from the JSON alone carries an empty device id, unlike the fallback
        // path, which fills in the short udid.
        if (!TextUtils.isEmpty(mac)) {
            return ProxyChannelManager.getInstance()
                    .openAuthChannel(appInfo, DeviceAddress.createBrAddress(mac, ""),
                            new ProxyChannelListener(listener));
        }
        // wifi
        String ip = jsonObject.optString("WIFI_IP", "");
        int port = jsonObject.optInt("WIFI_PORT", 0);
        // The wifi and coap routes do not pass the channel listener on, so `listener` only reaches
        // the proxy routes.
        if (!TextUtils.isEmpty(ip) && port > 0) {
            return WifiAuthManager.getInstance().openAuthMsgConn(appInfo, ip, port);
        }
        // coap
        String deviceId = jsonObject.optString("COAP_DEVICE_ID", "");
        if (!TextUtils.isEmpty(deviceId)) {
            // Only the app's bus name and the coap device id are used here.
            return CoapChannelManager.getInstance().openAuthChannel(appInfo.getMyBusName(),
                    deviceId);
        }
        // softap, opened through the proxy channel
        String softApSsid = jsonObject.optString("SOFTAP_SSID", "");
        if (!TextUtils.isEmpty(softApSsid)) {
            // `networkId` is the DEVICE_ID value read above and may be "" when the JSON lacks it.
            return ProxyChannelManager.getInstance()
                    .openAuthChannel(appInfo, DeviceAddress.createSoftApAddress(softApSsid, networkId)
                            , new ProxyChannelListener(listener));
        }

        // mqtt
        String mqttDevId = jsonObject.optString("MQTT_DEV_ID", "");
        if (!TextUtils.isEmpty(mqttDevId)) {
            return ProxyChannelManager.getInstance()
                    .openAuthChannel(appInfo, DeviceAddress.createmqttAddress(mqttDevId),
                            new ProxyChannelListener(listener));
        }

        // Reached when none of the direct keys is usable; DEVICE_ID is then resolved through the
        // device lookup.
        return openAuthChannel(networkId, appInfo, listener);
    }

    /**
     * Looks up the device by id and prefers wifi when it has both an ip and a positive port.
     * Otherwise it uses BR when a BR MAC is known, addressing the peer by the short form of its
     * udid. With neither, or with no id or no device info, it returns -1.
     */
    private static long openAuthChannel(String deviceId, AppInfo appInfo,
                                        IAuthChannelListener listener) {
        if (TextUtils.isEmpty(deviceId)) {
            LogUtil.e(TAG, "openAuthChannel: no auth info");
            return -1L;
        }
        DeviceInfo devInfo = getDeviceInfo(deviceId);
        if (devInfo == null) {
            LogUtil.e(TAG, "openAuthChannel: no device info");
            return -1L;
        }
        if (!TextUtils.isEmpty(devInfo.getDeviceIp()) && devInfo.getDevicePort() > 0) {
            return WifiAuthManager.getInstance().openAuthMsgConn(appInfo, devInfo.getDeviceIp(),
                    devInfo.getDevicePort());
        } else if (!TextUtils.isEmpty(devInfo.getBrMac())) {
            String devId = CommonUtils.getShortDeviceId(devInfo.getDeviceUdid());
            DeviceAddress address = DeviceAddress.createBrAddress(devInfo.getBrMac(), devId);
            return ProxyChannelManager.getInstance().openAuthChannel(appInfo, address,
                    new ProxyChannelListener(listener));
        } else {
            LogUtil.e(TAG, "openAuthChannel: device not available");
            return -1L;
        }
    }

    /**
     * Resolves the hashed id to a full online id and checks that device's active connections for
     * 16777216, the value `openAuthConn` treats as a BR connection. If present and the peer
     * reports a non-empty MAC for address type 1, a BR address with an empty device id is returned
     * and the performance flag is not applied. Otherwise a BLE address keyed by the original hash
     * is built. That address can be null, which is why the flag is set only after a null check, so
     * callers may receive null.
     */
    private static DeviceAddress getDeviceAddressFromBleInfo(String bleMac, String deviceId,
                                                             boolean isPerformanceMode) {
        String networkId = getDeviceIdByHash(deviceId);
        List<Integer> lineList = ConnectionManager.getInstance().getActiveConnection(networkId);
        // prefer an already active BR link over BLE
        if (lineList != null && lineList.contains(16777216)) {
            Address remoteDeviceAddressInfo = getDeviceAddressInfo(networkId, 1);
            if (remoteDeviceAddressInfo != null) {
                String brMac = remoteDeviceAddressInfo.getMac();
                if (!TextUtils.isEmpty(brMac)) {
                    String devId = "";
                    return DeviceAddress.createBrAddress(brMac, devId);
                }
            }
        }
        DeviceAddress bleAddress = DeviceAddress.createBleAddress(bleMac, deviceId);
        if (bleAddress != null) {
            bleAddress.setPerformanceMode(isPerformanceMode);
        }
        return bleAddress;
    }

    /**
     * Maps a short device hash back to the one online device id whose short form equals it,
     * ignoring case. Example: online ids A and B with the short form of A equal to "ab12", and
     * hash "AB12" with B not matching, gives A. If B also matched, the result would be "". No
     * match, an empty hash or a missing online list also gives "".
     */
    private static String getDeviceIdByHash(String deviceIdHash) {
        if (TextUtils.isEmpty(deviceIdHash)) {
            LogUtil.e(TAG, "getDevcieIdByHash: deviceIdHash = null!");
            return "";
        }
        List<String> deviceList = getOnlineDevices();
        if (deviceList == null) {
            LogUtil.e(TAG, "getDevcieIdByHash: deviceList = null!");
            return "";
        }
        int matchCount = 0;
        String matchedId = "";
        for (String onlineId : deviceList) {
            if (deviceIdHash.equalsIgnoreCase(CommonUtils.getShortDeviceId(onlineId))) {
                // The first match is remembered and the scan continues, so a later second match
                // can still reject the result.
                if (matchCount == 0) {
                    matchCount++;
                    matchedId = onlineId;
                    continue;
                }
                // the hash is ambiguous when it matches more than one online device
                LogUtil.e(TAG, "getDevcieByHash: more than one matched device id!");
                return "";
            }
        }
        return matchedId;
    }

    /**
     * Routes by id range. Example: 12884901890 lies inside the coap range and goes to the coap
     * manager, while 5000000000 (between 2^32 and 3 * 2^32) goes to the proxy manager. Negative
     * ids are below 2^32, so -1 is sent to the wifi auth manager. The same split appears in
     * `sendAuthMsg`.
     */
    public static int closeAuthChannel(long channelId) {
        // channel ids below 2^32 belong to wifi auth connections
        if (channelId < 4294967296L) {
            return WifiAuthManager.getInstance().closeAuthMsgConn(channelId);
        }
        // channel ids from 3 * 2^32 to 4 * 2^32 - 1 belong to coap channels
        if (channelId >= 12884901888L && channelId <= 17179869183L) {
            return CoapChannelManager.getInstance().closeChannel(channelId);
        }
        return ProxyChannelManager.getInstance().closeChannel(channelId);
    }

    /**
     * Rejects null arguments with -1 and otherwise returns the file session manager's result
     * unchanged.
     */
    public static long openFileChannel(AppInfo appInfo, ConnectionInfo conInfo) {
        if (appInfo == null || conInfo == null) {
            LogUtil.e(TAG, "openFileChannel: invalid param");
            return -1L;
        }
        return FileSessionManager.getInstance().openFileChannel(appInfo, conInfo);
    }

    /**
     * Same null checks as opening, returning an int status instead of a channel id.
     */
    public static int closeFileChannel(AppInfo appInfo, ConnectionInfo conInfo) {
        if (appInfo == null || conInfo == null) {
            LogUtil.e(TAG, "closeFileChannel: invalid param");
            return -1;
        }
        return FileSessionManager.getInstance().closeFileChannel(appInfo, conInfo);
    }

    /**
     * Only three connection types are accepted; 33554432 is the same value `openAuthConn` handles
     * as a wifi auth connection. Any other type is logged and gives -1 before the session manager
     * is reached.
     */
    public static long openDirectChannel(AppInfo appInfo, ConnectionInfo connInfo) {
        if (appInfo == null || connInfo == null) {
            LogUtil.e(TAG, "openDirectChannel: invalid param");
            return -1L;
        }
        int connType = connInfo.getType();
        if (connType != 33554432 && connType != 83886080
                && connType != 234881024) {
            LogUtil.e(TAG, "openDirectChannel: invalid connType=" + connType);
            return -1L;
        }
        return WifiSessionManager.getInstance().openDirectChannel(appInfo, connInfo);
    }

    /**
     * Only session type 1 is accepted. When the id is not a known remote device but matches the
     * local device (by network id, device id, udid, ip or "localhost"), the request is marked as
     * loopback, logged and then refused with -1. So only real remote devices reach
     * `WifiSessionManager`.
     */
    public static int openSession(AppInfo appInfo, String deviceId, int type) {
        if (appInfo == null || TextUtils.isEmpty(deviceId)) {
            LogUtil.e(TAG, "openSession: invalid param");
            return -1;
        }
        if (type != 1) {
            LogUtil.e(TAG, "openSession: unsupported type=" + type);
            return -1;
        }
        boolean isLoopback = false;
        DeviceInfo deviceInfo = getDeviceInfo(deviceId);
        if (deviceInfo == null) {
            deviceInfo = getLocalDeviceInfo();
            if (deviceInfo == null || !isLocalDevice(deviceInfo, deviceId)) {
                LogUtil.e(TAG, "openSession: deviceId not found");
                return -1;
            }
            isLoopback = true;
        }
        // The ip and ports are logged through the masking helpers rather than in full, and this
        // runs before the loopback refusal so both cases are logged.
        LogUtil.i(TAG, "openSession, device info: "
                + DeviceInfoUtils.toBehindHalfStrForPrint(deviceInfo.getDeviceIp()) + "  "
                + DeviceInfoUtils.toFrontPortStrForPrint(deviceInfo.getDevicePort()) + "  "
                + DeviceInfoUtils.toFrontPortStrForPrint(deviceInfo.getSessionPort()));
        if (isLoopback) {
            LogUtil.e(TAG, "openSession: LOOPBACK, permission denied");
            return -1;
        }
        return WifiSessionManager.getInstance().openSession(appInfo, deviceInfo);
    }

    /**
     * Uses the same id ranges as `closeAuthChannel`. On the proxy route the whole array is wrapped
     * as one message with offset 0 and its full length, so `content` must be non-null there
     * because its length is read.
     */
    public static int sendAuthMsg(long channelId, byte[] content) {
        // channel ids below 2^32 belong to wifi auth connections
        if (channelId < 4294967296L) {
            return WifiAuthManager.getInstance().sendAuthMsg(channelId, content);
        }
        // channel ids from 3 * 2^32 to 4 * 2^32 - 1 belong to coap channels
        if (channelId >= 12884901888L && channelId <= 17179869183L) {
            return CoapChannelManager.getInstance().sendData(channelId, content);
        }

        ProxyChannelManager proxyManager = ProxyChannelManager.getInstance();
        StubMessage message = new StubMessage();
        message.setBuf(content);
        message.setOffset(0);
        message.setLength(content.length);
        return proxyManager.sendMessage(channelId, message, 1);
    }

    /**
     * Uses a two-way split only: ids below 2^32 go to the wifi auth manager, and all others, the
     * coap range included, go to the proxy manager. Returns -1 when preparation fails. It returns
     * 0 when the prepared app info has no peer auth info, which the log treats as the server side.
     * Otherwise it returns the result of `startDeviceVerify` on that info.
     */
    public static int setAuthResult(String sessionName, long channelId, byte[] loginInfo) {
        LogUtil.i(TAG, "setAuthResult: pkgName=" + sessionName + " channelId=" + channelId);
        AppInfo myAppInfo;
        if (channelId < 4294967296L) {
            myAppInfo = WifiAuthManager.getInstance().prepareAuthDevice(channelId);
        } else {
            myAppInfo = ProxyChannelManager.getInstance().prepareAuthDevice(channelId);
        }
        if (myAppInfo == null) {
            LogUtil.e(TAG, "setAuthResult: prepareAuthDevice failed");
            return -1;
        }
        String peerAuthInfo = myAppInfo.getPeerAuthInfo();
        if (peerAuthInfo == null) {
            LogUtil.i(TAG, "setAuthResult: no authInfo, this is server");
            return 0;
        }
        return startDeviceVerify(peerAuthInfo);
    }

    /**
     * Both a null address and a missing listener give null, so callers cannot tell the two apart.
     */
    public static IAuthConnection getLatestIAuthConnection(DeviceAddress address) {
        if (address == null) {
            LogUtil.e(TAG, "getLatestIAuthConnection: invalid para");
            return null;
        }
        if (sListener == null) {
            LogUtil.e(TAG, "getLatestIAuthConnection: sListener is null");
            return null;
        }
        return sListener.getLatestIAuthConnection(address);
    }

    /**
     * Starts verification for every transport named in the peer auth-info JSON, so one call can
     * reach the listener up to three times. UDID and wifi are handled independently, and BR or BLE
     * at most once, BR taking precedence. Example: UDID "u" with BLE_MAC and DEVICE_ID set gives a
     * call by udid and then a BLE call with type 2. Returns 0 even when no key matched; -1 only
     * for a missing listener or unparsable JSON.
     */
    public static int startDeviceVerify(String peerAuthInfo) {
        if (sListener == null) {
            LogUtil.e(TAG, "startDeviceVerify: sListener is null");
            return -1;
        }
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(peerAuthInfo);
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.format(e, new StringBuilder("startDeviceVerify:")));
            return -1;
        }

        String udid = jsonObject.optString("UDID", "");
        if (!TextUtils.isEmpty(udid)) {
            LogUtil.i(TAG, "startDeviceVerify");
            sListener.startDeviceVerify(udid);
        }

        // startDeviceVerify: WIFI连接
        String wifiIp = jsonObject.optString("WIFI_IP", "");
        // The wifi request is sent only when the port is above zero, so the 0 that `getMyAuthInfo`
        // writes for a missing wifi capability skips it.
        int wifiPort = jsonObject.optInt("WIFI_PORT", 0);
        if (!TextUtils.isEmpty(wifiIp) && wifiPort > 0) {
            LogUtil.i(TAG, "startDeviceVerify: AUTH_TYPE_WIFI");
            PublishInfo deviceInfo = new PublishInfo(wifiIp, wifiPort);
            deviceInfo.setType(1);
            sListener.startDeviceVerify(deviceInfo);
        }

        // startDeviceVerify: BR连接
        String brMac = jsonObject.optString("BR_MAC", "");
        if (!TextUtils.isEmpty(brMac)) {
            LogUtil.i(TAG, "startDeviceVerify: AUTH_TYPE_BR");
            // The BR request has no ip and port 0; only its type 3 and MAC identify the peer, the
            // same shape `getBrIAuthConn` builds.
            PublishInfo deviceInfo = new PublishInfo(null, 0);
            deviceInfo.setType(3);
            deviceInfo.setBrMac(brMac);
            sListener.startDeviceVerify(deviceInfo);
        } else {
            // startDeviceVerify: BLE连接
            String bleMac = jsonObject.optString("BLE_MAC", "");
            String networkId = jsonObject.optString("DEVICE_ID", "");
            if (!TextUtils.isEmpty(bleMac) && !TextUtils.isEmpty(networkId)) {
                LogUtil.i(TAG, "startDeviceVerify: AUTH_TYPE_BLE");
                // The BLE request carries DEVICE_ID as the device hash, matching what
                // `getBleIAuthConn` sends with type 2.
                PublishInfo deviceInfo = new PublishInfo(null, 0);
                deviceInfo.setType(2);
                deviceInfo.setBleMac(bleMac);
                deviceInfo.setDeviceIdHash(networkId);
                sListener.startDeviceVerify(deviceInfo);
            }
        }
        return 0;
    }

    /**
     * A null connection is logged at info level and ignored; otherwise closing is left entirely to
     * the listener.
     */
    public static void closeAuthConn(IAuthConnection iAuthConnection) {
        if (iAuthConnection == null) {
            LogUtil.i(TAG, "closeAuthConn: invalid param");
            return;
        }
        iAuthConnection.getCipherType();
        LogUtil.i(TAG, "closeAuthConn: close br or ble auth conn");
        if (sListener == null) {
            LogUtil.e(TAG, "closeAuthConn: sListener is null");
            return;
        }
        sListener.closeIAuthConnection(iAuthConnection);
    }

    public static void closeSTChannelForSave() {
        LogUtil.e(TAG, "closeSTChannelForSave");
        // Delegates without checks to the channel listener manager singleton.
        ChannelListenerManager.getInstance().closeSTChannelForSave();
    }

    /**
     * Builds a type-3 publish info holding only the MAC and asks the listener for a matching
     * connection; null covers an empty MAC, no listener or no match.
     */
    public static IAuthConnection getBrIAuthConn(String mac, boolean isServerSide) {
        if (TextUtils.isEmpty(mac)) {
            LogUtil.e(TAG, "getBrIAuthConnection: invalid para");
            return null;
        }
        if (sListener == null) {
            LogUtil.e(TAG, "getBrIAuthConnection: sListener is null");
            return null;
        }
        PublishInfo info = new PublishInfo(null, 0);
        info.setType(3);
        info.setBrMac(mac);
        return sListener.getIAuthConn(info, isServerSide);
    }

    /**
     * Looks the connection up by P2P MAC through a dedicated listener method instead of a publish
     * info.
     */
    public static IAuthConnection getBrIAuthConnByP2pMac(String mac, boolean isServerSide) {
        if (TextUtils.isEmpty(mac)) {
            LogUtil.e(TAG, "getBrIAuthConnByP2pMac: invalid para");
            return null;
        }
        if (sListener == null) {
            LogUtil.e(TAG, "getBrIAuthConnByP2pMac: sListener is null");
            return null;
        }
        return sListener.getBrIAuthConnectionByP2pMac(mac, isServerSide);
    }

    /**
     * Builds a type-2 publish info holding only the device hash, the same lookup shape used for BR
     * with a different type.
     */
    public static IAuthConnection getBleIAuthConn(String hashId, boolean isServerSide) {
        if (TextUtils.isEmpty(hashId)) {
            LogUtil.e(TAG, "getBleIAuthConnection: invalid para");
            return null;
        }
        if (sListener == null) {
            LogUtil.e(TAG, "getBrIAuthConnection: sListener is null");
            return null;
        }
        PublishInfo info = new PublishInfo(null, 0);
        info.setType(2);
        info.setDeviceIdHash(hashId);
        return sListener.getIAuthConn(info, isServerSide);
    }

    /**
     * -1 doubles as the answer for a null address and for a missing listener.
     */
    public static int getAuthState(DeviceAddress remoteAddress, int authType) {
        if (remoteAddress == null) {
            LogUtil.e(TAG, "getAuthState: invalid para");
            return -1;
        }
        if (sListener == null) {
            LogUtil.e(TAG, "getAuthState: sListener is null");
            return -1;
        }
        return sListener.getAuthState(remoteAddress, authType);
    }

    /**
     * Description: Get local devices' information
     *
     * @param devIdType type of Designating the device ID to be returned,
     *                  three kinds :DEVID_TYPE_NETID、DEVID_TYPE_UUID、DEVID_TYPE_UDID
     * @return Local device ID
     */
    public static String getLocalDeviceId(int devIdType) {
        // Types outside 1 to 3 and a missing local device info both give "", so callers cannot
        // tell them apart by the result.
        if (devIdType < DEVID_TYPE_NETID || devIdType > DEVID_TYPE_UDID) {
            LogUtil.e(TAG, "getLocalDeviceId: invalid param");
            return "";
        }
        DeviceInfo deviceInfo = getLocalDeviceInfo();
        if (deviceInfo == null) {
            return "";
        }
        return getUserDevId(deviceInfo, devIdType);
    }

    /**
     * Returns false with no listener, which is the same answer as a device that lacks the
     * capability.
     */
    public static boolean getDeviceCapability(String deviceId, int capability) {
        if (sListener == null) {
            LogUtil.e(TAG, "getDeviceCapability: sListener = null!");
            return false;
        }
        boolean result = sListener.getDeviceCapability(deviceId, capability);
        LogUtil.i(TAG, "getDeviceCapability: capability = " + result);
        return result;
    }

    /**
     * Returns null both without a listener and when the listener has no info.
     */
    public static P2pInfo getDeviceP2pInfo(String deviceId) {
        if (sListener == null) {
            LogUtil.e(TAG, "getDeviceP2pInfo: sListener = null!");
            return null;
        }
        return sListener.getDeviceP2pInfo(deviceId);
    }

    public static P2pInfo getLocalP2pInfo() {
        if (sListener == null) {
            LogUtil.e(TAG, "getLocalP2pInfo: sListener = null!");
            return null;
        }
        return sListener.getLocalP2pInfo();
    }

    /**
     * Description: Notify bus disconnect
     *
     * @param networkId
     *            networkId
     */
    public static void notifyBusDisconnected(String networkId, long linkId) {
        // Only null is rejected; an empty network id is still passed to the listener.
        if (networkId == null) {
            LogUtil.e(TAG, "notifyBusDisconnected invalid param");
            return;
        }
        if (sListener == null) {
            LogUtil.e(TAG, "sListener is null");
            return;
        }
        sListener.onBusDisconnected(networkId, linkId);
    }

    /**
     * Acts only on offline events with non-empty network id, uuid and udid; online events are
     * logged and ignored. The channel type is mapped to a link type: 1 to 1, 2 to 4, 7 to 7, 8 to
     * 8, and anything else to 3. Example: channel type 5 shuts down link type 3. The proxy manager
     * is told first, by uuid only, then the channel listener manager with all three ids.
     */
    public static void onLinkChanged(String networkId, String uuid, String udid, int channelType,
                                     boolean isOnline) {
        if (TextUtils.isEmpty(networkId)) {
            LogUtil.e(TAG, "onLinkChanged: invalid networkId");
            return;
        }
        if (TextUtils.isEmpty(uuid)) {
            LogUtil.e(TAG, "onLinkChanged: invalid uuid");
            return;
        }
        if (TextUtils.isEmpty(udid)) {
            LogUtil.e(TAG, "onLinkChanged: invalid udid");
            return;
        }
        LogUtil.w(TAG, "onLinkChanged: type is " + channelType + ", online is " + isOnline);
        if (isOnline) {
            return;
        }
        // map the channel type to the link type that is shut down
        int linkType = 3;
        if (channelType == 1) {
            linkType = 1;
        } else if (channelType == 2) {
            linkType = 4;
        } else if (channelType == 7) {
            linkType = 7;
        } else if (channelType == 8) {
            linkType = 8;
        }
        ProxyChannelManager.getInstance().onLinkShutdown(uuid, linkType);
        ChannelListenerManager.getInstance().onLinkShutdown(networkId, uuid, udid, linkType);
    }

    public static void onDeviceOffline(String networkId) {
        LogUtil.w(TAG, "onDeviceOffline: enter!");
    }

    public static void onGroupOffline(String networkId) {
        if (networkId == null) {
            LogUtil.e(TAG, "onGroupOffline: invalid param");
            return;
        }
        // Only null is rejected; the channel listener manager handles the rest.
        ChannelListenerManager.getInstance().onGroupOffline(networkId);
    }

    /**
     * Returns false when no listener is registered, which is the same as reporting that no
     * verification is needed.
     */
    public static boolean isDeviceNeedVerify(ConnectionInfo connectionInfo) {
        if (sListener == null) {
            LogUtil.e(TAG, "isDeviceNeedVerify: sListener = null!");
            return false;
        }
        return sListener.isDeviceNeedVerify(connectionInfo);
    }

    public static Address getLocalAddressInfo(int addrType) {
        if (sListener == null) {
            LogUtil.e(TAG, "getLocalAddressInfo: sListener = null!");
            return null;
        }
        return sListener.getLocalAddressInfo(addrType);
    }

    /**
     * `getDeviceAddressFromBleInfo` uses this with address type 1 and reads only the MAC.
     */
    public static Address getDeviceAddressInfo(String networkId, int addrType) {
        if (sListener == null) {
            LogUtil.e(TAG, "getDeviceAddressInfo: sListener = null!");
            return null;
        }
        return sListener.getDeviceAddressInfo(networkId, addrType);
    }

    /**
     * The result is logged on every call, and `getMyAuthInfo` makes up to three calls in a row.
     */
    public static boolean getLocalCapability(int capType) {
        if (sListener == null) {
            LogUtil.e(TAG, "getLocalCapability: sListener = null!");
            return false;
        }
        boolean result = sListener.getLocalCapability(capType);
        LogUtil.i(TAG, "getLocalCapability: capability = " + result);
        return result;
    }

    public static void setLocalP2pInfo(P2pInfo p2pInfo) {
        if (sListener == null) {
            LogUtil.e(TAG, "setLocalP2pInfo: sListener = null!");
            return;
        }
        sListener.setLocalP2pInfo(p2pInfo);
    }

    public static void syncP2pInfo() {
        if (sListener == null) {
            LogUtil.e(TAG, "syncP2pInfo: sListener = null!");
            return;
        }
        sListener.syncP2pInfo();
    }

    /**
     * May return null; `getDeviceIdByHash` checks for this before iterating.
     */
    public static List<String> getOnlineDevices() {
        if (sListener == null) {
            LogUtil.e(TAG, "getOnlineDevices: sListener is null");
            return null;
        }
        return sListener.getOnlineDevices();
    }

    /**
     * Description: Get device information
     *
     * @param deviceId   device id
     * @param devIdType type of devId, three kinds :DEVID_TYPE_NETID、DEVID_TYPE_UUID、DEVID_TYPE_UDID
     * @return Device information
     */
    public static DeviceInfo getDeviceInfo(String deviceId, int devIdType) {
        // Looks the id up by its declared kind first. When nothing is found, it falls back to the
        // local device only if the id equals the local id of that same kind, so a local udid
        // passed with type 1 finds nothing. Invalid kinds or an empty id give null.
        if (TextUtils.isEmpty(deviceId)
                || devIdType < DEVID_TYPE_NETID || devIdType > DEVID_TYPE_UDID) {
            LogUtil.e(TAG, "getDeviceInfo: invalid param, devIdType=" + devIdType);
            return null;
        }
        DeviceInfo deviceInfo = null;
        deviceInfo = DeviceIdInterface.getDeviceInfo(deviceId, devIdType);
        if (deviceInfo == null) {
            deviceInfo = getLocalDeviceInfo();
            if (deviceInfo == null || !isLocalDevice(deviceInfo, deviceId, devIdType)) {
                LogUtil.e(TAG, "getDeviceInfo: no devInfo, devIdType=" + devIdType);
                return null;
            }
        }
        return deviceInfo;
    }

    /**
     * Compares exactly, case included, against the single id field chosen by `devIdType`.
     */
    public static boolean isLocalDevice(DeviceInfo deviceInfo, String deviceId, int devIdType) {
        if (deviceInfo == null || TextUtils.isEmpty(deviceId)) {
            LogUtil.e(TAG, "isLocalDevice: invalid param");
            return false;
        }
        if (devIdType == DEVID_TYPE_NETID) {
            return deviceId.equals(deviceInfo.getNetworkId());
        } else if (devIdType == DEVID_TYPE_UUID) {
            return deviceId.equals(deviceInfo.getDeviceId());
        } else if (devIdType == DEVID_TYPE_UDID) {
            return deviceId.equals(deviceInfo.getDeviceUdid());
        } else {
            LogUtil.e(TAG, "isLocalDevice: invalid param, devIdType=" + devIdType);
            return false;
        }
    }

    /**
     * When the remote id is known, its device id, ip and port are sent. Otherwise the raw
     * `remoteNetId` is passed as the device id with a null ip and port 0, and `WifiAuthManager`
     * decides what to do with that.
     */
    public static int sendAuthData(String remoteNetId, int msgType, byte[] content) {
        if (remoteNetId == null || content == null) {
            LogUtil.e(TAG, "sendAuthData invalid param");
            return -1;
        }
        String authDeviceId = remoteNetId;
        String ip = null;
        int port = 0;
        DeviceInfo devInfo = getDeviceInfo(remoteNetId);
        if (devInfo != null) {
            authDeviceId = devInfo.getDeviceId();
            ip = devInfo.getDeviceIp();
            port = devInfo.getDevicePort();
        }
        return WifiAuthManager.getInstance().sendAuthData(authDeviceId, ip, port, msgType,
                content);
    }

    /**
     * Description: Get device information
     *
     * @param deviceId device id
     * @return Device info
     */
    public static DeviceInfo getDeviceInfo(String deviceId) {
        // Unlike the typed overload there is no local-device fallback, so `openSession`,
        // `sendAuthData` and `getIpByDeviceId` see null for the local device.
        if (TextUtils.isEmpty(deviceId)) {
            LogUtil.e(TAG, "getDeviceInfo: invalid param");
            return null;
        }
        return DeviceIdInterface.getDeviceInfo(deviceId);
    }

    /**
     * Description: Get local devices' information
     *
     * @return Local devices' information
     */
    public static DeviceInfo getLocalDeviceInfo() {
        if (sListener == null) {
            LogUtil.e(TAG, "sListener is null");
            return null;
        }
        return sListener.getLocalDeviceInfo();
    }

    /**
     * Picks the id field named by `devIdType`; an unknown kind is logged and gives "".
     */
    private static String getUserDevId(DeviceInfo deviceInfo, int devIdType) {
        String userDevId = "";
        if (devIdType == DEVID_TYPE_NETID) {
            userDevId = deviceInfo.getNetworkId();
        } else if (devIdType == DEVID_TYPE_UUID) {
            userDevId = deviceInfo.getDeviceId();
        } else if (devIdType == DEVID_TYPE_UDID) {
            userDevId = deviceInfo.getDeviceUdid();
        } else {
            LogUtil.e(TAG, "getUserDevId: invalid param devIdType=" + devIdType);
        }
        return userDevId;
    }

    /**
     * Accepts any kind of id as input, with no typed lookup. When the lookup finds nothing, the
     * looser `isLocalDevice` check lets the local device match by any of its ids, its ip or
     * "localhost". Example: with no stored entry for "localhost" and `devIdType` 3, the result is
     * the local udid.
     */
    public static String getUserDevId(String deviceId, int devIdType) {
        if (TextUtils.isEmpty(deviceId)
                || devIdType < DEVID_TYPE_NETID || devIdType > DEVID_TYPE_UDID) {
            LogUtil.e(TAG, "getUserDevId: invalid param");
            return "";
        }
        DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(deviceId);
        if (deviceInfo == null) {
            deviceInfo = getLocalDeviceInfo();
            if (deviceInfo == null || !isLocalDevice(deviceInfo, deviceId)) {
                LogUtil.e(TAG, "getUserDevId: no devInfo");
                return "";
            }
        }
        return getUserDevId(deviceInfo, devIdType);
    }

    /**
     * Matches any one of network id, device id, udid or ip, exactly and with case, or the literal
     * "localhost". This makes it broader than the typed overload.
     */
    public static boolean isLocalDevice(DeviceInfo deviceInfo, String deviceId) {
        if (deviceInfo == null || TextUtils.isEmpty(deviceId)) {
            LogUtil.e(TAG, "isLocalDevice: invalid param");
            return false;
        }
        return (deviceId.equals(deviceInfo.getNetworkId()) || deviceId.equals(
                deviceInfo.getDeviceId()))
                || (deviceId.equals(deviceInfo.getDeviceUdid()) || deviceId.equals(
                deviceInfo.getDeviceIp()))
                || deviceId.equals("localhost");
    }

    public static void dump(PrintWriter pw) {
        // Only the wifi auth manager's state is written.
        WifiAuthManager.getInstance().dump(pw);
    }

    public static String getDeviceUdid(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            LogUtil.e(TAG, "getDeviceUdid: invalid param");
            return null;
        }
        // Passes kind 5, outside the 1-to-3 range validated elsewhere in this class, with no
        // local-device fallback; null is returned when nothing is found.
        DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(deviceId, 5);
        if (deviceInfo == null) {
            LogUtil.e(TAG, "getDeviceUdid: get device info failed");
            return null;
        }
        return deviceInfo.getDeviceUdid();
    }

    /**
     * Returns null both without a listener and without local info.
     */
    public static String getLocalIp() {
        DeviceInfo tmpInfo = getLocalDeviceInfo();
        if (tmpInfo == null) {
            return null;
        }
        return tmpInfo.getDeviceIp();
    }

    /**
     * Uses the untyped lookup, so the local device's own id gives null.
     */
    public static String getIpByDeviceId(String deviceId) {
        DeviceInfo tmpInfo = getDeviceInfo(deviceId);
        if (tmpInfo == null) {
            return null;
        }
        return tmpInfo.getDeviceIp();
    }

    /**
     * Opens an auth connection for the given connection type. The listener's `onOpenFailed` is
     * called on every -1 path where a listener exists. The wifi path finishes synchronously
     * through `onAuthConnOpened`. The BR, BLE, P2P and coap paths return 0 after handing off to
     * `sListener`, which then owns reporting success or failure. Those paths write peer fields
     * into the caller's `connectionInfo` before handing it off.
     */
    public static int openAuthConn(ConnectionInfo connectionInfo,
                                   AuthConnListener iAuthConnListener) {
        if (connectionInfo == null || iAuthConnListener == null) {
            LogUtil.e(TAG, "openAuthConn: invalid param");
            if (iAuthConnListener != null) {
                iAuthConnListener.onOpenFailed();
            }
            return -1;
        }
        int type = connectionInfo.getAuthConnType();
        // Wifi reuses an online connection already known to `WifiAuthManager`, matched by device
        // id, ip and port; no new connection is opened here.
        if (type == 33554432) {
            LogUtil.i(TAG, "openAuthConn: open wifi auth conn");
            DeviceInfo devInfo = connectionInfo.getDeviceInfo();
            if (devInfo == null) {
                LogUtil.e(TAG, "openAuthConn: invalid devInfo");
                iAuthConnListener.onOpenFailed();
                return -1;
            }
            String devId = devInfo.getDeviceId();
            String ip = devInfo.getDeviceIp();
            int port = devInfo.getDevicePort();
            AuthConn authConn = WifiAuthManager.getInstance().getOnlineAuthConn(devId, ip, port);
            if (authConn == null) {
                iAuthConnListener.onOpenFailed();
                return -1;
            }
            iAuthConnListener.onAuthConnOpened(authConn);
            return 0;
        } else if (type == 16777216) {
            LogUtil.i(TAG, "openAuthConn: open br auth conn");
            DeviceInfo devInfo = connectionInfo.getDeviceInfo();
            if (sListener == null || devInfo == null) {
                LogUtil.e(TAG, "openAuthConn: sListener or device info is null");
                iAuthConnListener.onOpenFailed();
                return -1;
            }
            // The type is written back before the peer MAC, so the listener sees a fully filled BR
            // request.
            connectionInfo.setType(16777216);
            connectionInfo.setPeerMac(devInfo.getBrMac());
            sListener.openIAuthConnection(connectionInfo, iAuthConnListener);
        } else if (type == 67108864) {
            LogUtil.i(TAG, "openAuthConn: open ble auth conn");
            DeviceInfo devInfo = connectionInfo.getDeviceInfo();
            if (sListener == null || devInfo == null) {
                LogUtil.e(TAG, "openAuthConn: sListener or device info is null");
                iAuthConnListener.onOpenFailed();
                return -1;
            }
            connectionInfo.setType(67108864);
            // BLE peers are addressed by the short form of the udid, as on the BR fallback in the
            // private `openAuthChannel`.
            String devId = CommonUtils.getShortDeviceId(devInfo.getDeviceUdid());
            connectionInfo.setPeerDeviceID(devId);
            sListener.openIAuthConnection(connectionInfo, iAuthConnListener);
        } else if (type == 50331648) {
            LogUtil.i(TAG, "openAuthConn: open p2p auth conn");
            if (sListener == null) {
                LogUtil.e(TAG, "openAuthConn: sListener is null");
                iAuthConnListener.onOpenFailed();
                return -1;
            }
            // P2P is the only handed-off type that needs no device info and leaves
            // `connectionInfo` unchanged.
            sListener.openIAuthConnection(connectionInfo, iAuthConnListener);
        } else if (type == 117440512) {
            LogUtil.i(TAG, "openAuthConn: open coap auth conn");
            DeviceInfo devInfo = connectionInfo.getDeviceInfo();
            if (sListener == null || devInfo == null) {
                LogUtil.e(TAG, "openAuthConn: sListener or device info is null");
                iAuthConnListener.onOpenFailed();
                return -1;
            }
            connectionInfo.setType(117440512);
            // Coap needs both the short udid and the device port, copied from the device info
            // before hand-off.
            String peerDeviceId = CommonUtils.getShortDeviceId(devInfo.getDeviceUdid());
            connectionInfo.setPeerDeviceID(peerDeviceId);
            connectionInfo.setPeerPort(devInfo.getDevicePort());
            sListener.openIAuthConnection(connectionInfo, iAuthConnListener);
        } else {
            LogUtil.e(TAG, "openAuthConn: invalid authConnType=" + type);
            iAuthConnListener.onOpenFailed();
            return -1;
        }
        return 0;

    }

    public static void closeIAuthConn(IAuthConnection iAuthConnection) {
        if (iAuthConnection == null) {
            LogUtil.e(TAG, "closeIAuthConn: invalid param");
            return;
        }
        LogUtil.e(TAG, "closeIAuthConn: failed");
    }

    public static long openIAuthConn(String networkId) {
        if (TextUtils.isEmpty(networkId)) {
            LogUtil.e(TAG, "openIAuthConn: invalid param");
            return -1;
        }
        LogUtil.e(TAG, "openIAuthConn: null");
        return -1;
    }

    /**
     * Supplies the state reported by `isDeviceBeingCertified`; without it that method answers
     * false.
     */
    public interface DeviceAuthingListener {
        /**
         * Checks whether the device is currently being authenticated.
         *
         * @param deviceInfo deviceInfo
         * @return true if authentication is in progress
         */
        boolean isDeviceAuthInProgress(DeviceInfo deviceInfo);
    }

    /**
     * Called by `startBus` once the session, proxy and auth ports are all set.
     */
    public interface PortListener {
        /**
         * Notifies that the bus ports are ready.
         */
        void notifyPortReady();
    }

    /**
     * Supplies device data, connections and callbacks for the bus; most static methods above
     * simply forward to the registered instance.
     */
    public interface DeviceVerifyListener {
        /**
         * Description: Notify bus disconnect
         *
         * @param networkId networkId
         * @param linkId link id
         */
        void onBusDisconnected(String networkId, long linkId);

        /**
         * Description: Device verify passed
         *
         * @param deviceInfo Peer device info
         */
        void onDeviceVerified(DeviceInfo deviceInfo);

        /**
         * Description: App device verify fail
         *
         * @param sessionName session name
         * @param reason      failure reason
         */
        void onAppDeviceVerifyFailed(String sessionName, String reason);

        /**
         * Receives the verified peer's login info and the auth connection exactly as passed to
         * `notifyAppDeviceVerified`.
         */
        void onAppDeviceVerified(String sessionName, DeviceInfo devInfo, byte[] loginInfo,
                                 IAuthConnection authChannelId);

        /**
         * Description: verify Device
         *
         * @param deviceInfo deviceInfo
         */
        void startDeviceVerify(PublishInfo deviceInfo);

        /**
         * Description: verify Device
         *
         * @param deviceId deviceId
         */
        void startDeviceVerify(String deviceId);

        /**
         * Description: Get device information
         *
         * @param deviceId Peer device id
         * @return remote device information
         */
        DeviceInfo getRemoteDeviceInfo(String deviceId);

        /**
         * Optional-based lookup; the `getDeviceInfo` methods of `BusManager` go through
         * `DeviceIdInterface` instead of this.
         */
        Optional<DeviceInfo> getDeviceInfo(String deviceId);

        /**
         * Description: Get device information
         *
         * @return device information
         */
        DeviceInfo getLocalDeviceInfo();

        /**
         * Description: Get Device Bt Channel By P2PMac
         *
         * @param deviceMac           device Mac
         * @param isServerSide isServerSide
         * @return IAuthConnection
         */
        IAuthConnection getBrIAuthConnectionByP2pMac(String deviceMac, boolean isServerSide);

        /**
         * Receives publish infos built with type 3 and a BR MAC, or type 2 and a device hash.
         */
        IAuthConnection getIAuthConn(PublishInfo publishInfo, boolean isServerSide);

        /**
         * Description: Get Device AuthChanel
         *
         * @param deviceAddress device address
         * @return IAuthConnection
         */
        IAuthConnection getLatestIAuthConnection(DeviceAddress deviceAddress);

        Address getLocalAddressInfo(int addrType);

        /**
         * Queried with a network id; null answers are handled by the callers.
         */
        Address getDeviceAddressInfo(String deviceId, int addrType);

        /**
         * Description: Device need verify
         *
         * @param connectionInfo connectionInfo
         */
        boolean isDeviceNeedVerify(ConnectionInfo connectionInfo);

        /**
         * Description: Open auth connection
         *
         * @param connectionInfo    connectionInfo
         * @param iAuthConnListener iAuthConnListener
         */
        void openIAuthConnection(ConnectionInfo connectionInfo, AuthConnListener iAuthConnListener);

        /**
         * Description: Get auth state
         *
         * @param devAddress devAddress
         * @param authType authType
         */
        int getAuthState(DeviceAddress devAddress, int authType);

        /**
         * May return null, which `getDeviceIdByHash` treats as having no online devices.
         */
        List<String> getOnlineDevices();

        /**
         * `getMyAuthInfo` asks for capabilities 1, 4 and 5 to decide which transports to
         * advertise.
         */
        boolean getLocalCapability(int capType);

        P2pInfo getDeviceP2pInfo(String deviceId);

        boolean getDeviceCapability(String deviceId, int capType);

        P2pInfo getLocalP2pInfo();

        void setLocalP2pInfo(P2pInfo p2pInfo);

        void syncP2pInfo();

        /**
         * Called by `closeAuthConn` for any non-null connection.
         */
        void closeIAuthConnection(IAuthConnection iAuthConnection);
    }
}
