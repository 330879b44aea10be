/*
 * Joins and leaves a soft-AP Wi-Fi network for several modules and reports each outcome to
 * per-module ApListener callbacks. Callers must run init first: it stores the context and
 * WifiManager and registers WifiBroadcastReceiver. connectOpenedAP records the target SSID and
 * listener, then reports at once if the device is already on that SSID. Otherwise app UIDs issue a
 * WifiNetworkSpecifier request whose outcome arrives in networkCallback, and lower UIDs save a
 * WifiConfiguration, arm a 15 s timeout and wait for the broadcast receiver. Both paths end in
 * reportConnectResult, and isConnected gates every later disconnect report.
 */
package com.hihonor.hwddmp.link.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.hihonor.hwddmp.configmanage.Communication;
import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.discover.IgnoredSsidManager;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.CommonHelpers;
import unnamed.TextBuilders;

/**
 * AP(soft ap) connect/disconnect
 */
public class ApLinkManager {
    /**
     * MLINK in use callback
     */
    public interface MLinkActiveCallback {
        /**
         * check if MLINK is currently activated
         *
         * @return true: MLINK is still in use; false: MLINK is not in use
         */
        boolean isMLinkActive();
    }

    /**
     * ap connect listener
     */
    public interface ApListener {
        /**
         * ap connect has been connected
         *
         * @param wifiName wifi name
         * @param localIp local ip address
         * @param peerIp peer ip address
         */
        void onConnected(String wifiName, String localIp, String peerIp);

        /**
         * ap connect has been disconnected
         *
         * @param wifiName wifi name
         * @param result disconnect result
         */
        void onDisconnected(String wifiName, int result);

        /**
         * The callback network has been bound to the process
         *
         * @param network the current bound network
         */
        void onNetworkBinded(Network network);

        /**
         * ap connect failed
         *
         * @param wifiName wifi name
         * @param result failure code
         */
        void onConnectFailed(String wifiName, int result);
    }

    private static final String TAG = "ApLinkManager";

    private static final int NOT_FIND_SSID = -1;

    /**
     * Failure code passed to onConnectFailed when timeoutRunnable fires before a matching
     * CONNECTED broadcast cancels it.
     */
    private static final int CONNECT_WIFI_TIMEOUT = -4;

    /**
     * Failure code sent to every listener when the platform calls networkCallback.onUnavailable
     * for the pending request.
     */
    private static final int ON_UNAVAILABLE = -2;

    /**
     * Code passed to onDisconnected from both networkCallback.onLost and the DISCONNECTED
     * broadcast.
     */
    private static final int WIFI_DISCONNECTED = -3;

    /**
     * Failure code reported by the WifiConfiguration path when no WifiManager was obtained.
     */
    private static final int WIFI_MANAGER_NULL = -5;

    // connect Ap timeout is 15 seconds
    private static final int AP_CONNECT_TIMEOUT_MS = 15 * 1000;

    /**
     * Sentinel meaning no saved configuration matched the SSID; WifiManager.addNetwork also
     * returns -1 when it fails.
     */
    private static final int DEFAULT_ERROR_NETWORK_ID = -1;

    // 创建单例对象
    private volatile static ApLinkManager instance;

    /**
     * Set only by init; used for system services, the receiver registration and the config lookup.
     */
    private Context context;

    /**
     * Null until init obtains it; getCurrentWifiSsid, getCurrentWifiIp and getWifiRouteIPAddress
     * dereference it, so they only work after init succeeds.
     */
    private WifiManager mWifiManager;

    /**
     * Created on the first registerReceiver call and reused afterwards; deInit unregisters this
     * same instance.
     */
    private WifiBroadcastReceiver mWifiReceiver;

    /**
     * Last connection state written by networkCallback.onAvailable and by the broadcast receiver.
     */
    private NetworkInfo.State mState = NetworkInfo.State.UNKNOWN;

    /**
     * Guards writes of willConnectSsid in the network-request path and the read-then-clear in
     * onUnavailable.
     */
    private final Object SOFT_AP_SSID_LOCK = new Object();

    /**
     * Unquoted SSID of the attempt in progress, handed to failure and lost callbacks;
     * onUnavailable resets it to null.
     */
    private String willConnectSsid = null;

    /**
     * Stored by init only after the null check, so it is non-null once init has succeeded.
     */
    private MLinkActiveCallback mMLinkActiveCallback = null;

    /**
     * DHCP gateway address captured at each connect report and handed to listeners as the peer
     * address.
     */
    String peerIP = "";

    /**
     * listeners keyed by module name
     */
    private final ConcurrentHashMap<String, ApListener> mListenerMap = new ConcurrentHashMap<>();

    /**
     * Unquoted SSID the listeners are attached to. Connect reports compare its quoted form with
     * WifiInfo.getSSID, so the target "AP1" must match "\"AP1\"". It is reset to "" when the last
     * module disconnects.
     */
    private String connectedWifiName = "";

    /**
     * new Handler() binds to the Looper of the thread that builds the singleton, so
     * timeoutRunnable runs on that thread.
     */
    private final Handler apConnectHandler = new Handler();

    /**
     * True only after init fully succeeds; connectOpenedAP, disconnectAP and deInit return early
     * while it is false.
     */
    private AtomicBoolean isInitialized = new AtomicBoolean(false);

    /**
     * Set by both reportConnectResult overloads and cleared by disconnects; reportDisconnectState
     * notifies only while it is true.
     */
    private AtomicBoolean isConnected = new AtomicBoolean(false);

    /**
     * One callback instance serves every request. Registering an already registered
     * NetworkCallback throws, so each path unregisters it first and catches the exception when it
     * was not registered.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            LogUtil.i(TAG, "onAvailable");

            if (context == null) {
                LogUtil.e(TAG, "networkCallback onAvailable context null");
                return;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                LogUtil.e(TAG, "networkCallback onAvailable connectivityManager null");
                return;
            }

            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            // Binding the whole process makes ordinary sockets use this network even though the
            // request dropped the INTERNET capability; listeners learn of the binding before the
            // SSID is checked.
            boolean isAvailable = connectivityManager.bindProcessToNetwork(network);
            for (Map.Entry<String, ApListener> entry : mListenerMap.entrySet()) {
                entry.getValue().onNetworkBinded(network);
            }
            LogUtil.i(TAG,
                    "LinkProperties:" + (linkProperties != null ? linkProperties.getInterfaceName() : "null")
                            + ", isAvailable:" + isAvailable);

            // Only a network whose SSID equals the quoted target counts as connected. If the SSID
            // differs, nothing is recorded with IgnoredSsidManager and no connect report is sent.
            String resultSsid = getCurrentWifiSsid();
            mState = NetworkInfo.State.CONNECTED;
            String connectingSsid = "\"" + connectedWifiName + "\"";

            if (!connectingSsid.equals(resultSsid)) {
                LogUtil.e(TAG,
                        "connect different softap. connecting ssid:" + DeviceInfoUtils.toFrontHalfStrForPrint(resultSsid)
                                + " target ssid:" + DeviceInfoUtils.toFrontHalfStrForPrint(connectingSsid));
                return;
            }
            // The joined SSID is recorded with IgnoredSsidManager before listeners hear of the
            // connection.
            IgnoredSsidManager.getInstance().setIgnoredSsid(context, resultSsid);
            reportConnectResult();
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            LogUtil.i(TAG, "onLinkPropertiesChanged");
        }

        @Override
        public void onLost(Network network) {
            LogUtil.i(TAG, "onLost");
            // Unregistering releases the request and unbinding returns the process to the default
            // network; the disconnect is reported only if a connect was reported earlier.
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                LogUtil.e(TAG, "networkCallback onAvailable connectivityManager null");
                return;
            }
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                connectivityManager.bindProcessToNetwork(null);
                reportDisconnectState(willConnectSsid, WIFI_DISCONNECTED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUnavailable() {
            LogUtil.i(TAG, "onUnavailable");
            // Each listener is told the pending SSID failed, and the SSID is then cleared under
            // the same lock that connectOpenedAPNew uses to set it.
            synchronized (SOFT_AP_SSID_LOCK) {
                for (Map.Entry<String, ApListener> entry : mListenerMap.entrySet()) {
                    entry.getValue().onConnectFailed(willConnectSsid, ON_UNAVAILABLE);
                }
                willConnectSsid = null;
            }
        }
    };

    /**
     * Posted only by the WifiConfiguration path. It is cancelled by a matching CONNECTED
     * broadcast, by a new attempt on that path, by deInit and by the last module's disconnect;
     * when it runs, every listener gets CONNECT_WIFI_TIMEOUT.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.i(TAG, "connectOpenedAPOld timeout");
            reportConnectFailure(willConnectSsid, CONNECT_WIFI_TIMEOUT);
        }
    };

    private ApLinkManager() {
    }

    /**
     * get instance
     *
     * @return instance
     */
    public static ApLinkManager getInstance() {
        // Double-checked locking: the volatile field lets the unsynchronized first read see a
        // fully built instance, and the second check inside the lock stops two threads from both
        // creating one.
        if (instance == null) {
            synchronized (ApLinkManager.class) {
                if (instance == null) {
                    instance = new ApLinkManager();
                }
            }
        }
        return instance;
    }

    /**
     * initialize
     *
     * @param context context Instance
     */
    public void init(Context context, MLinkActiveCallback mLinkActiveCallback) {
        // Once init has succeeded, later calls are ignored. On a null context, callback or
        // WifiManager it returns with the flag still false, so every public operation stays
        // rejected; in the WifiManager case the context and callback are already stored.
        if (isInitialized.get()) {
            LogUtil.i(TAG, "init: already initialized.");
            return;
        }

        LogUtil.i(TAG, "APLinkManager:init()");
        if (context == null) {
            LogUtil.e(TAG, "init: context = null!");
            return;
        }

        if (mLinkActiveCallback == null) {
            LogUtil.e(TAG, "MLinkActiveCallback is null");
            return;
        }

        this.mMLinkActiveCallback = mLinkActiveCallback;
        this.context = context;
        this.mWifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager == null) {
            LogUtil.e(TAG, "init: mWifiManager = null!");
            return;
        }
        // The receiver is registered before the flag is set, so deInit can assume it is registered
        // whenever the flag is true.
        registerReceiver(); // 注册监听wifi状态

        isInitialized.set(true);
    }

    /**
     * deInitialize
     */
    public void deInit() {
        if (!isInitialized.get()) {
            LogUtil.e(TAG, "deInit: isInitialized = false!");
            return;
        }
        LogUtil.i(TAG, "APLinkManager:deInit()");

        // The flag is cleared first so concurrent connect and disconnect calls bail out; the
        // listeners are dropped so callbacks that arrive late notify no one.
        isInitialized.set(false);
        mListenerMap.clear();

        if (context == null) {
            LogUtil.e(TAG, "deInit: context = null!");
            return;
        }
        apConnectHandler.removeCallbacks(timeoutRunnable);
        // Only app UIDs use the network-request path, so only they hold a process binding and a
        // registered networkCallback to release.
        if (Process.myUid() >= Process.FIRST_APPLICATION_UID) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                connectivityManager.bindProcessToNetwork(null);
                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } catch (Exception e) {
                    LogUtil.e(TAG, "deInit unregisterNetworkCallback Exception" + e.getMessage());
                }
            }
        }
        // Pairs with the registration in init; deInit returns before this line when the flag is
        // false, so it is skipped if init never completed.
        context.unregisterReceiver(mWifiReceiver);
    }

    /**
     * Requests the exact SSID through WifiNetworkSpecifier. A non-empty passphrase selects WPA2
     * and an empty one leaves the request for an open network. The outcome arrives later in
     * networkCallback, as onAvailable or onUnavailable, with no timeout from this class.
     */
    private void connectOpenedAPNew(String ssid, String connectPassphrase) {
        LogUtil.i(TAG, "connectOpenedAPNew start: " + CommonUtils.convertAnonymousStr(ssid));
        LogUtil.i(TAG, "connectOpenedAPNew -> SDK bigger than 29");

        WifiNetworkSpecifier.Builder wifiNetworkSpecifierBuilder = new WifiNetworkSpecifier.Builder().setSsid(ssid);

        if (!TextUtils.isEmpty(connectPassphrase)) {
            wifiNetworkSpecifierBuilder.setWpa2Passphrase(connectPassphrase);
        }

        WifiNetworkSpecifier wifiNetworkSpecifier = wifiNetworkSpecifierBuilder.build();

        // Removing INTERNET lets the request match a soft AP that offers no internet access.
        NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(wifiNetworkSpecifier).build();

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Drops any earlier registration of the shared callback before requestNetwork
            // registers it again.
            connectivityManager.unregisterNetworkCallback(networkCallback);
            LogUtil.i(TAG, "unregisterNetworkCallback:" + CommonUtils.convertAnonymousStr(ssid));
        } catch (Exception ex) {
            LogUtil.e(TAG, CommonHelpers.appendError(ex, new StringBuilder("unregisterNetworkCallback Exception: ")));
        }

        connectivityManager.requestNetwork(request, networkCallback);

        synchronized (SOFT_AP_SSID_LOCK) {
            // willConnectSsid is set only after requestNetwork returns.
            willConnectSsid = ssid;
        }
    }

    private void connectOpenedAPOld(String module,
                                    String wifiName,
                                    ApListener listener,
                                    String quotedWifiName,
                                    String connectPassphrase) {
        LogUtil.i(TAG, "connectOpenedAPOld: start connect use WifiConfiguration");
        // Cancels the timeout of any earlier attempt so the previous 15 s window cannot fail this
        // one.
        apConnectHandler.removeCallbacks(timeoutRunnable);

        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = quotedWifiName;
        // WifiConfiguration expects the SSID and the PSK wrapped in double quotes; an empty
        // passphrase makes the entry an open network with key management NONE.
        if (!TextUtils.isEmpty(connectPassphrase)) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.preSharedKey = "\"" + connectPassphrase + "\"";
        } else {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // On this failure listeners receive whatever willConnectSsid held from an earlier attempt,
        // because this attempt has not set it yet.
        if (mWifiManager == null) {
            LogUtil.e(TAG, "connectOpenedAPOld failed, wifiManager is null");
            reportConnectFailure(willConnectSsid, WIFI_MANAGER_NULL);
            return;
        }
        LogUtil.i(TAG,
                TextBuilders.appendFrontHalf(quotedWifiName, new StringBuilder("connectOpenedAp: start connect new ssid ")));

        int existingConfigNetId = DEFAULT_ERROR_NETWORK_ID;
        // The saved networks are searched for an entry with the same quoted SSID; reusing the
        // first match through updateNetwork avoids adding a duplicate entry.
        List<WifiConfiguration> mExistingConfigs = mWifiManager.getConfiguredNetworks(); // 所有配置好的网络
        if (mExistingConfigs != null) {
            for (WifiConfiguration existingConfig : mExistingConfigs) {
                if (existingConfig.SSID != null && existingConfig.SSID.equals(quotedWifiName)) {
                    existingConfigNetId = existingConfig.networkId;
                    break;
                }
            }
        }

        // 连接
        int tmpWifiId = DEFAULT_ERROR_NETWORK_ID;
        if (existingConfigNetId == DEFAULT_ERROR_NETWORK_ID) {
            tmpWifiId = mWifiManager.addNetwork(conf);
        } else {
            conf.networkId = existingConfigNetId;
            tmpWifiId = existingConfigNetId;
            mWifiManager.updateNetwork(conf);
        }
        LogUtil.i(TAG, "connectOpenedAPOld wifiManager start connect");
        // The timeout is armed before the connect steps. disconnect, enableNetwork with true to
        // disable the other networks, then reconnect forces the switch, and the CONNECTED
        // broadcast cancels the timeout on success.
        apConnectHandler.postDelayed(timeoutRunnable, AP_CONNECT_TIMEOUT_MS);
        mWifiManager.disconnect();
        mWifiManager.enableNetwork(tmpWifiId, true);
        mWifiManager.reconnect();
        LogUtil.i(TAG, "connectOpenedAPOld wifiManager finish connect");
        willConnectSsid = wifiName;
    }

    /**
     * Returns the first non-empty AP passphrase across the device's communication entries. For
     * example, entries with "" and "pw" give "pw". It returns "" when the list is null or empty or
     * no entry has a passphrase, which leads both connect paths to an open network.
     */
    private String getApPassphrase(String deviceID) {
        String connectPassPrase = "";
        ConfigJsonManager configJsonManager = ConfigJsonManager.getInstance(context);
        List<Communication> communicationList = configJsonManager.getCommunicationList(deviceID);

        if ((communicationList == null) || communicationList.isEmpty()) {
            LogUtil.e(TAG, "getApPassphrase -> communication list is empty");
            return "";
        }

        for (Communication communication : communicationList) {
            String tmpPassPrase = communication.getApPassphrase();
            if (!TextUtils.isEmpty(tmpPassPrase)) {
                LogUtil.i(TAG, "getApPassphrase -> this comm has ap passphrase");
                connectPassPrase = tmpPassPrase;
                break;
            }
        }

        return connectPassPrase;
    }

    /**
     * Connect Opened AP
     *
     * @param wifiName wifi name
     * @param listener ap connect listener
     */
    public void connectOpenedAP(String module, String wifiName, ApListener listener, String deviceId) {
        // Runs under the instance lock so that switching the target, registering the listener and
        // starting the attempt happen together. A null listener would make the ConcurrentHashMap
        // put throw.
        if (!isInitialized.get()) {
            LogUtil.e(TAG, "connectDevice: isInitialized = false!");
            return;
        }
        if (wifiName == null) {
            LogUtil.e(TAG, "wifiName is null");
            return;
        }
        synchronized (this) {
            // A different SSID drops every existing listener, so modules attached to the previous
            // AP get no further callbacks. The same SSID just adds this module or replaces its
            // earlier listener.
            if (!wifiName.equals(connectedWifiName)) {
                mListenerMap.clear();
                connectedWifiName = wifiName;
            }
            mListenerMap.put(module, listener);
            String quotedWifiName = "\"" + wifiName + "\"";
            String ssid = getCurrentWifiSsid();
            // When the device is already on the quoted SSID, no request is made; only this
            // listener is told, and the shared peerIP and isConnected are still updated.
            if (quotedWifiName.equals(ssid)) {
                LogUtil.i(TAG, "connectOpenedAp: already connect, just report");
                IgnoredSsidManager.getInstance().setIgnoredSsid(context, quotedWifiName);
                reportConnectResult(listener);
                return;
            }

            String connectPassphrase = getApPassphrase(deviceId);
            // The path is chosen by the caller's UID and not by the SDK level: app UIDs take the
            // WifiNetworkSpecifier request, and lower UIDs take the WifiConfiguration path.
            if (Process.myUid() >= Process.FIRST_APPLICATION_UID) {
                LogUtil.i(TAG, "OS version:" + Build.VERSION.SDK_INT + " > 28");
                connectOpenedAPNew(wifiName, connectPassphrase);
            } else {
                connectOpenedAPOld(module, wifiName, listener, quotedWifiName, connectPassphrase);
            }
        }
    }

    /**
     * disconnect Ap connect
     *
     * @param module module name who is using ApLinkManager
     */
    public void disconnectAP(String module) {
        // Clearing isConnected first means a lost or disconnected event that follows reports
        // nothing.
        isConnected.set(false);
        disconnectAP(module, connectedWifiName);
    }

    /**
     * disconnect Ap connect
     *
     * @param module module name who is using ApLinkManager
     * @param wifiName wifi name to disconnect
     */
    public void disconnectAP(String module, String wifiName) {
        if (!isInitialized.get()) {
            LogUtil.e(TAG, "disconnectAP: isInitialized = false!");
            return;
        }
        synchronized (this) {
            boolean isLast = false;
            // For app UIDs this only releases the process binding and the shared callback, then
            // returns; the listener map and connectedWifiName stay as they are.
            if (Process.myUid() >= Process.FIRST_APPLICATION_UID) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean isAvailable = connectivityManager.bindProcessToNetwork(null);
                LogUtil.i(TAG, "disconnectAP: wifiName:" + DeviceInfoUtils.toFrontIpStrForPrint(wifiName) + ", isAvailable:"
                        + isAvailable);
                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                    LogUtil.i(TAG, "disconnectAP unregisterNetworkCallback");
                } catch (Exception e) {
                    LogUtil.e(TAG, "unregisterNetworkCallback Exception" + e.getMessage());
                }
                return;
            }

            // A mismatched name or an unknown module is ignored without any callback.
            if (!wifiName.equals(connectedWifiName)) {
                LogUtil.e(TAG, "disconnectAP: no connected before");
                return;
            }
            if (mListenerMap.get(module) == null) {
                LogUtil.e(TAG, "disconnectAP:Cannot find module name");
                return;
            }
            // The module is removed before the SSID check, so a mismatch still detaches it without
            // touching the radio.
            mListenerMap.remove(module);
            String quotedWifiName = "\"" + wifiName + "\"";
            String currentWifiSsid = getCurrentWifiSsid();
            LogUtil.i(TAG, "disconnectAP ssid " + CommonUtils.convertAnonymousStr(quotedWifiName) + " CurrentWifiSsid "
                    + CommonUtils.convertAnonymousStr(currentWifiSsid));
            if (!quotedWifiName.equals(currentWifiSsid)) {
                LogUtil.e(TAG, "disconnectAP: ssid mismatch");
                return;
            }
            // Only the last remaining module actually disconnects Wi-Fi, cancels the timeout and
            // resets the target.
            if (mListenerMap.size() == 0) {
                isLast = true;
            }
            if (isLast) {
                apConnectHandler.removeCallbacks(timeoutRunnable);
                isConnected.set(false);
                LogUtil.i(TAG, "disconnectAP: disconnect");
                if (mWifiManager != null) {
                    mWifiManager.disconnect();
                }

                connectedWifiName = "";
                mListenerMap.clear();
            }
        }
    }

    /**
     * Listens for radio on/off changes and for connection state changes; the receiver stays
     * registered until deInit.
     */
    private void registerReceiver() {
        if (mWifiReceiver == null) {
            mWifiReceiver = new WifiBroadcastReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION); // 监听wifi是开关变化的状态
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION); // 监听wifi连接状态广播,是否连接了一个有效路由
        context.registerReceiver(mWifiReceiver, intentFilter);
    }

    /**
     * WiFi Receiver
     */
    public class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context content, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // wifi状态变更广播,wifi打开和关闭的广播
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        LogUtil.i(TAG, "wifi state is disabled");
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        LogUtil.i(TAG, "wifi state is disabling");
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        LogUtil.i(TAG, "wifi state is enabled");
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        LogUtil.i(TAG, "wifi state is enabling");
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        LogUtil.i(TAG, "wifi state is unknown");
                        break;
                    default:
                        break;
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // App UIDs track their connection through networkCallback, so these broadcasts are
                // ignored for them.
                if (Process.myUid() >= Process.FIRST_APPLICATION_UID) {
                    LogUtil.i(TAG,
                            CommonHelpers.joinWithInt("WifiBroadcastReceiver, OS version:", Build.VERSION.SDK_INT,
                                    " > 28, not need use this receiver"));
                    return;
                }
                // 网络变更广播(即连接状态变化，如连接或者断开)
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // 网络信息对象
                LogUtil.i(TAG, "network state changed, info is " + info.toString());

                // A DISCONNECTED broadcast notifies listeners only if a connect was reported
                // earlier, passing peerIP as the first callback argument.
                if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                    // wifi断开
                    LogUtil.i(TAG, "wifi is disconnected");
                    mState = NetworkInfo.State.DISCONNECTED;
                    reportDisconnectState(peerIP, WIFI_DISCONNECTED);
                } else if (info.getState() == NetworkInfo.State.CONNECTED) {
                    // wifi连接上
                    String resultSsid = getCurrentWifiSsid();
                    mState = NetworkInfo.State.CONNECTED;
                    String connectingSsid = "\"" + connectedWifiName + "\"";

                    if (!connectingSsid.equals(resultSsid)) {
                        LogUtil.e(TAG, "connect different softap. connecting ssid:"
                                + DeviceInfoUtils.toFrontHalfStrForPrint(resultSsid) + " target ssid:"
                                + DeviceInfoUtils.toFrontHalfStrForPrint(connectingSsid));
                        return;
                    }
                    IgnoredSsidManager.getInstance().setIgnoredSsid(context, resultSsid);
                    apConnectHandler.removeCallbacks(timeoutRunnable);

                    reportConnectResult();
                } else if (info.getState() == NetworkInfo.State.CONNECTING) {
                    LogUtil.i(TAG, "wifi is connecting");
                    mState = NetworkInfo.State.CONNECTING;
                } else {
                    LogUtil.i(TAG, "wifi state other");
                }
            } else {
                LogUtil.i(TAG, "WifiBroadcastReceiver, state is unknown");
            }
        }
    }

    /**
     * Every registered listener gets the same SSID and error code; null entries are logged and
     * skipped.
     */
    private void reportConnectFailure(String softApSsid, int errorCode) {
        for (Map.Entry<String, ApListener> entry : mListenerMap.entrySet()) {
            ApListener listener = entry.getValue();
            if (listener == null) {
                LogUtil.e(TAG,
                        "report connect fail failed, listener " + CommonUtils.convertAnonymousStr(entry.getKey())
                                + " is null");
                continue;
            }
            listener.onConnectFailed(softApSsid, errorCode);
        }
    }

    /**
     * The single-listener form serves the already-connected shortcut, while the other form
     * notifies every registered module.
     */
    private void reportConnectResult(ApListener listener) {
        String localIP = getCurrentWifiIp();
        peerIP = getWifiRouteIPAddress();
        isConnected.set(true);
        listener.onConnected(connectedWifiName, localIP, peerIP);
    }

    private void reportConnectResult() {
        String localIP = getCurrentWifiIp();
        // Both addresses are read fresh from WifiManager at report time, and peerIP is kept for
        // later disconnect reports.
        peerIP = getWifiRouteIPAddress();
        StringBuilder builder = new StringBuilder("reportConnectResult, wifiName:")
                .append(DeviceInfoUtils.toFrontIpStrForPrint(connectedWifiName)).append(", localIP:")
                .append(DeviceInfoUtils.toBehindHalfStrForPrint(localIP)).append(", peerIP:");
        LogUtil.e(TAG, new String[] {TextBuilders.appendBehindHalf(peerIP, builder)});
        isConnected.set(true);
        for (Map.Entry<String, ApListener> entry : mListenerMap.entrySet()) {
            ApListener listener = entry.getValue();
            listener.onConnected(connectedWifiName, localIP, peerIP);
        }
    }

    /**
     * Reports a disconnect at most once per reported connection: it returns while isConnected is
     * false and clears the flag before notifying.
     */
    private void reportDisconnectState(String softApSsid, int wifiDisconnected) {
        LogUtil.e(TAG,
                "reportDisconnectState wifiName:" + DeviceInfoUtils.toFrontHalfStrForPrint(connectedWifiName)
                        + " isconnected:" + isConnected.get());
        if (!isConnected.get()) {
            return;
        }
        isConnected.set(false);
        for (Map.Entry<String, ApListener> entry : mListenerMap.entrySet()) {
            ApListener listener = entry.getValue();
            listener.onDisconnected(softApSsid, wifiDisconnected);
        }
    }

    /**
     * get wifi connect ssid
     *
     * @return ssid
     */
    private String getCurrentWifiSsid() {
        // Returns the SSID as WifiInfo gives it (quoted for UTF-8 names) or "" when there is no
        // connection info; callers compare it with a quoted target.
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        String ssid = "";
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            if (ssid == null || ssid.isEmpty()) {
                LogUtil.i(TAG, "getCurrentWifiSsid(): No WiFi Device");
                ssid = "";
            }
        }
        return ssid;
    }

    private String getCurrentWifiIp() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        String ip = "";
        if (wifiInfo != null) {
            ip = Formatter.formatIpAddress(wifiInfo.getIpAddress());
            if (ip == null || ip.isEmpty()) {
                LogUtil.i(TAG, "getCurrentWifiIp(): No WiFi Device");
                ip = "";
            }
        }
        return ip;
    }

    private String getWifiRouteIPAddress() {
        // The DHCP gateway is treated as the peer's address; when no DHCP info is available, an
        // empty string is returned.
        DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
        if (dhcpInfo == null) {
            LogUtil.e(TAG, "get dhcp info is null");
            return "";
        }
        return Formatter.formatIpAddress(dhcpInfo.gateway);
    }
}
