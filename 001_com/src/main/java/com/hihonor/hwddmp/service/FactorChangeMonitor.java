/*
 * Tracks Wi-Fi, soft AP, Ethernet, Bluetooth, user foreground state and a
 * distributed-collaboration setting, and turns each change into calls on one registered
 * FactorChangeProc. setFactorChangePro is the entry point: a non-null processor registers the
 * broadcast receiver, a Wi-Fi network callback, the TV settings observer and the interface-name
 * provider, while null tears them down. Broadcasts arrive in sReceiver, which dispatches to
 * handler methods. These update static connection flags and compare them with the last seen
 * values, so monitors and the Wi-Fi auth link are toggled only on real transitions. A poor-signal
 * counter can block monitor enabling for a while after repeated weak Wi-Fi readings, and all of
 * this state is static and shared by every caller.
 */
package com.hihonor.hwddmp.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.WifiAuthManager;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class FactorChangeMonitor {
    private static final String TAG = "FactorChangeMonitor";

    /**
     * Value of the TV collaboration secure setting that means enabled; any other stored value
     * reads as off.
     */
    private static final int ON = 1;

    private static final int OFF = 0;

    /**
     * How long, in milliseconds (30 s), a poor-signal block stays in force before
     * wifiNetworkStateProc lifts it.
     */
    private static final long FORBID_NETWORKING_TIME = 30 * 1000;

    /**
     * Number of poor-signal readings inside CONNECT_POOR_NET_TIME that sets isNetworkForbid; the
     * third poor reading within 10 s starts the block.
     */
    private static final int MAX_POOR_NET_TIMES = 3;

    private static final int INIT_POOR_NET_TIMES = 0;

    /**
     * Window in milliseconds, measured from firstConnectPoorNetTime, in which MAX_POOR_NET_TIMES
     * poor readings must fall to start a block.
     */
    private static final long CONNECT_POOR_NET_TIME = 10 * 1000;

    /**
     * RSSI threshold in dBm: only readings strictly above it and below 0 count as good, so -70 is
     * good while -85, -90 and 0 are all poor.
     */
    private static final int POOR_NET_DEFAULT_RSSI = -85;

    private static final String TV_SWITCH_KEY = "collaborationSwitch";

    /**
     * Content URI of the same secure setting, watched by ControlCenterSwitchObserver on TV
     * devices.
     */
    private static final Uri TV_DEVICE_SWITCH_URI = Settings.Secure.getUriFor(TV_SWITCH_KEY);

    /**
     * Compared with the wifi_state extra of the soft AP broadcast; only this exact value marks the
     * soft AP as up.
     */
    private static final int WIFI_AP_STATE_ENABLED = 13;

    private static final String WIFI_AP_STATE_CHANGED =
            "android.net.wifi.WIFI_AP_STATE_CHANGED";

    /**
     * Poor-signal readings counted since firstConnectPoorNetTime; reset to INIT_POOR_NET_TIMES by
     * initWifiPoorSignalParam.
     */
    private static int connectPoorNetTimes = INIT_POOR_NET_TIMES;

    private static long firstConnectPoorNetTime = 0L;

    /**
     * elapsedRealtime at which the current poor-signal block started; zero while no block is
     * active.
     */
    private static long netForbidTime = 0L;

    /**
     * Station Wi-Fi connection flag, written only from the NETWORK_STATE_CHANGED broadcast.
     */
    private static boolean isWifiConnected = false;

    private static boolean isSoftAPConnected = false;

    /**
     * Combined Wi-Fi-or-soft-AP flag, recomputed in wifiNetworkStateProc and seeded from the BSSID
     * in setFactorChangePro.
     */
    private static boolean isWifiOrSoftAPConnected = false;

    /**
     * Flags seen on the previous wifiNetworkStateProc pass, used to tell which transition just
     * happened.
     */
    private static boolean lastWifiConnectInfo = false;

    private static boolean lastSoftAPConnectInfo = false;

    /**
     * Previous combined flag; unlike the two above, it is updated only once a processor is set and
     * the combined value flips.
     */
    private static boolean lastWifiOrSoftAPConnectInfo = false;

    private static boolean isEthernetConnected = false;

    /**
     * Last Ethernet state acted on, so ethernetConnectivityAction reacts only to edges.
     */
    private static boolean lastEthernetConnectInfo = false;

    /**
     * Set by the user background broadcast; while true, isAllMonitorSwitchOn returns false.
     */
    private static boolean isUserInBackGround = false;

    /**
     * True while repeated poor Wi-Fi signal blocks monitor enabling; cleared after
     * FORBID_NETWORKING_TIME or by a good reading.
     */
    private static boolean isNetworkForbid = false;

    /**
     * Cached result of the last isDistributeSwitchOn call.
     */
    private static boolean isCtrlCenterSwitchOn = false;

    /**
     * Whether the last TV setting read succeeded; false if the setting was missing or after the
     * processor is detached.
     */
    private static boolean isCtrlCenterSwitchSucGet = false;

    /**
     * Single processor that receives every change; null means monitoring is detached, and several
     * handlers log and return in that case.
     */
    private static FactorChangeProc sFactorChangeProc;

    /**
     * WifiManager fetched lazily and shared by isWifiEnabled and getWifiInfo.
     */
    private static WifiManager sWifiManager;

    /**
     * Context stored by setFactorChangePro; the connectivity handlers and the TV setting read use
     * it instead of the broadcast context, so setFactorChangePro must run before they do.
     */
    private static Context applicationContext = null;

    private static ControlCenterSwitchObserver sSwitchObserver = null;

    private static ReportConstructErrorType reportConstructErrorType = null;

    /**
     * Receives every action added in registerReceiver and routes it to one handler; a null intent
     * or action is logged and dropped.
     */
    private static BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Locks the anonymous receiver object itself, which is a different monitor from the
            // class lock held by setFactorChangePro.
            synchronized (this) {
                if (intent == null) {
                    LogUtil.e(TAG, "onReceive: intent is null.");
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    LogUtil.e(TAG, "onReceive: get action return null!");
                    return;
                }
                LogUtil.i(TAG, "onReceive: " + action);
                switch (action) {
                    case WIFI_AP_STATE_CHANGED:
                        handleWifiApStateBroadcast(intent);
                        break;
                    case WifiManager.WIFI_STATE_CHANGED_ACTION: // wifi enable/disable status changed
                        handleWifiStateBroadcast(context, intent);
                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED: // bluetooth adapter state changed
                        handleBluetoothStateBroadcast(context, intent);
                        break;
                    case ConnectivityManager.CONNECTIVITY_ACTION: // network connectivity changed
                        handleConnectivityAction(context, intent);
                        break;
                    case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                        handleNetworkStateBroadcast(intent);
                        break;
                    case Intent.ACTION_USER_FOREGROUND:
                        handleUserForegroundBroadcast();
                        break;
                    case Intent.ACTION_USER_BACKGROUND:
                        handleUserBackGroundBroadcast();
                        break;
                    default:
                        LogUtil.d(TAG, "sReceiver, unknown action");
                        break;
                }
            }
        }
    };

    /**
     * Handed to DeviceInfoUtils as the interface-name source; it reads isEthernetConnected on each
     * call, so the choice follows the latest Ethernet state.
     */
    private static DeviceInfoUtils.NetworkIntfInfoGet networkIntfInfoGet = new DeviceInfoUtils.NetworkIntfInfoGet() {
        @Override
        public String networkIntfNameGet() {
            String networkIntfName;
            if (isEthernetConnected) {
                networkIntfName = getEthIntfName();
            } else {
                // Regex for ap or wlan followed by one digit, such as wlan0 or ap1; wlan10 does
                // not match.
                networkIntfName = "^(ap|wlan)[0-9]{1}$";
            }
            LogUtil.d(TAG, "use interface: " + networkIntfName);
            return networkIntfName;
        }
    };

    /**
     * Registered in registerReceiver for networks with Wi-Fi transport; availability and
     * link-property changes enable the CoAP monitor, and loss or unavailability marks all CoAP
     * devices offline.
     */
    private static final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            LogUtil.i(TAG, "onAvailable");
            if (sFactorChangeProc == null) {
                LogUtil.e(TAG, "sFactorChangeProc null");
                return;
            }
            sFactorChangeProc.enableMlinkCoapMonitor();
        }

        @Override
        public void onLost(Network network) {
            LogUtil.i(TAG, "onLost");
            if (sFactorChangeProc == null) {
                LogUtil.e(TAG, "sFactorChangeProc null");
                return;
            }
            sFactorChangeProc.setAllMlinkCoapDeviceOffline();

        }

        // Only logs whether the network has the internet and validated capabilities; no processor
        // call is made.
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            LogUtil.i(TAG, network.toString()
                    + "onCapabilitiesChanged: { internet: "
                    + networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    + ", validated: "
                    + networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) + "}");
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            LogUtil.i(TAG, "onLinkPropertiesChanged");
            if (sFactorChangeProc == null) {
                LogUtil.e(TAG, "sFactorChangeProc null");
                return;
            }
            sFactorChangeProc.enableMlinkCoapMonitor();
        }

        @Override
        public void onUnavailable() {
            LogUtil.i(TAG, "onUnavailable");
            if (sFactorChangeProc == null) {
                LogUtil.e(TAG, "sFactorChangeProc null");
                return;
            }
            sFactorChangeProc.setAllMlinkCoapDeviceOffline();
        }
    };

    /**
     * Attaches or detaches the processor. A non-null processor registers the receiver, the network
     * callback, the TV switch observer and the interface provider, then reads the switch; null
     * unregisters them and clears both switch flags. In both cases the report element gets the
     * nearby version, and the combined Wi-Fi flag is reset from the current BSSID.
     */
    public static synchronized void setFactorChangePro(Context appContext, FactorChangeProc factorChangePro) {
        LogUtil.i(TAG, "setFactorChangePro: proc " + factorChangePro);
        applicationContext = appContext;
        sFactorChangeProc = factorChangePro;

        reportConstructErrorType = DeviceInfoUtils.getReportElements();
        if (reportConstructErrorType != null) {
            reportConstructErrorType.setReportConstructNearbyVersion(applicationContext);
        }
        if (factorChangePro != null) {
            registerReceiver(appContext);
            registerDistributeSwitchObserver(appContext);
            DeviceInfoUtils.setNetworkIntfGet(networkIntfInfoGet);
            isCtrlCenterSwitchOn = isDistributeSwitchOn();
        } else {
            unRegisterReceiver(appContext);
            unRegisterDistributeSwitchObserver(appContext);
            DeviceInfoUtils.setNetworkIntfGet(null);
            isCtrlCenterSwitchOn = false;
            isCtrlCenterSwitchSucGet = false;
        }
        // A BSSID equal to the empty string leaves the combined flag false and any other value
        // sets it, which seeds the flag before any broadcast arrives.
        isWifiOrSoftAPConnected = "".equals(DeviceInfoUtils.getBssid(appContext)) ? false : true;
    }

    public static FactorChangeProc getFactorChangePro() {
        return sFactorChangeProc;
    }

    /**
     * TV devices query the secure setting and other device types call isControlCenterSwitchOn,
     * which returns false. The result is also stored in the static isCtrlCenterSwitchOn.
     */
    static boolean isDistributeSwitchOn() {
        boolean isCtrlCenterSwitchOn;
        if ("TV".equals(DeviceInfoUtils.getDeviceType())) {
            isCtrlCenterSwitchOn = isTvDeviceSwitchOn();
        } else {
            isCtrlCenterSwitchOn = isControlCenterSwitchOn();
        }
        FactorChangeMonitor.isCtrlCenterSwitchOn = isCtrlCenterSwitchOn;
        return isCtrlCenterSwitchOn;
    }

    /**
     * True when Wi-Fi, soft AP or Ethernet is connected; it uses the cached flags rather than a
     * live query.
     */
    public static boolean isWifiNetworkConnected() {
        return isWifiOrSoftAPConnected || isEthernetConnected;
    }

    /**
     * Gate for enabling monitors: false while the user is in the background, or when Bluetooth is
     * neither on nor turning on and no Wi-Fi, soft AP or Ethernet link is up. It does not consult
     * the distributed switch flag.
     */
    public static boolean isAllMonitorSwitchOn() {
        if (isUserInBackGround) {
            LogUtil.e(TAG, "The User is background do not enable monitor");
            return false;
        }
        if (!isBluetoothStateOn() && !isWifiOrSoftAPConnected && !isEthernetConnected) {
            LogUtil.e(TAG, "bluetooth and Network is off, do not enable monitor");
            return false;
        }
        return true;
    }

    public static boolean isControlCenterSwitchOn() {
        LogUtil.i(TAG, "not support");
        return false;
    }

    /**
     * Fetches and caches WifiManager on first use; a null context at that point returns false, but
     * once the manager is cached the context is ignored.
     */
    public static boolean isWifiEnabled(Context context) {
        if (sWifiManager == null) {
            if (context == null) {
                LogUtil.e(TAG, "isWifiEnabled: context is null");
                return false;
            }
            sWifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        return sWifiManager.isWifiEnabled();
    }

    /**
     * Reads the TV secure setting through applicationContext; 1 means on and any other stored
     * value means off. A missing setting also returns false but records the read as failed.
     */
    private static boolean isTvDeviceSwitchOn() {
        if (applicationContext == null) {
            LogUtil.e(TAG, "applicationContext no init");
            return false;
        }
        try {
            int tvRecvService = Settings.Secure.getInt(applicationContext.getContentResolver(), TV_SWITCH_KEY);
            if (tvRecvService == ON) {
                LogUtil.d(TAG, "Tv distribute switch is on");
                isCtrlCenterSwitchSucGet = true;
                return true;
            } else {
                LogUtil.d(TAG, "Tv distribute switch is off");
                isCtrlCenterSwitchSucGet = true;
                return false;
            }
        } catch (Settings.SettingNotFoundException e) {
            LogUtil.e(TAG, "query home switch SettingNotFoundException");
            isCtrlCenterSwitchSucGet = false;
            return false;
        }
    }

    /**
     * Registers the settings observer only on TV devices, and only once, because an existing
     * observer makes it return early. The Handler is created on the calling thread's looper, so
     * onChange is delivered there.
     */
    private static void registerDistributeSwitchObserver(Context context) {
        if (sSwitchObserver != null) {
            LogUtil.e(TAG, "mSwitchObserver is no null");
            return;
        }

        String deviceType = DeviceInfoUtils.getDeviceType();
        if ("TV".equals(deviceType)) {
            final Uri deviceSwitchUri = TV_DEVICE_SWITCH_URI;
            try {
                sSwitchObserver = new ControlCenterSwitchObserver(new Handler());
                ContentResolver contentResolver = context.getContentResolver();
                // With notifyForDescendants false, only changes to this exact URI are reported.
                contentResolver.registerContentObserver(deviceSwitchUri, false, sSwitchObserver);
            } catch (SecurityException e) {
                LogUtil.e(TAG, "distributed switch Provider register observer SecurityException");
            }
            LogUtil.e(TAG, "registerDistributeSwitchObserver ok");
        }
    }

    /**
     * Clears the field after unregistering so a later attach can register again.
     */
    private static void unRegisterDistributeSwitchObserver(Context context) {
        if (sSwitchObserver != null) {
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.unregisterContentObserver(sSwitchObserver);
            sSwitchObserver = null;
        }
    }

    /**
     * Refreshes isEthernetConnected from ConnectivityManager and, only when it differs from
     * lastEthernetConnectInfo, records it and runs ethernetConnectChangeAction. The edge is
     * recorded even when no processor is set, so that change is not replayed later.
     */
    private static void ethernetConnectivityAction(Context context) {
        NetworkInfo ethNetInfo = null;

        Object connectivityObj = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityObj instanceof ConnectivityManager) {
            ConnectivityManager connectivityManager = (ConnectivityManager)connectivityObj;
            ethNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        } else {
            LogUtil.e(TAG, "ethernetConnectivityAction instanceof fail.");
            return;
        }
        if (ethNetInfo != null && ethNetInfo.isConnected()) {
            isEthernetConnected = true;
            LogUtil.d(TAG, "ethernet connected");
        } else {
            isEthernetConnected = false;
            LogUtil.d(TAG, "ethernet disconnected");
        }

        if (lastEthernetConnectInfo == isEthernetConnected) {
            return;
        }

        lastEthernetConnectInfo = isEthernetConnected;
        if (sFactorChangeProc != null) {
            ethernetConnectChangeAction();
        } else {
            LogUtil.e(TAG, "sFactorChangeProc is null");
        }
    }

    /**
     * The interface provider picks eth while Ethernet is up and ap/wlan otherwise, so an Ethernet
     * edge while Wi-Fi is also up restarts everything, or only the auth link when monitors are not
     * allowed. Ethernet coming up on its own enables the auth link and, if allowed, the monitor;
     * Ethernet going down with nothing else up disables both.
     */
    private static void ethernetConnectChangeAction() {
        if (isEthernetConnected) {
            if (isWifiOrSoftAPConnected) {
                if (isAllMonitorSwitchOn()) { // all monitor switch on
                    restartMonitorProc();
                    LogUtil.d(TAG, "The interface used needs to be refreshed due to changes, restart monitor");
                } else {
                    resetWifiAuthLink();
                    LogUtil.d(TAG, "The interface used needs to be refreshed due to changes, reset wifi auth link");
                }
            } else {
                sFactorChangeProc.enableWifiAuthLink(true);
                if (isAllMonitorSwitchOn()) { // all monitor switch on
                    sFactorChangeProc.enableMonitor(true);
                }
            }
        } else {
            // Ethernet is down but monitors are still allowed, because Bluetooth is on or Wi-Fi is
            // up, so they are restarted since the interface in use changes.
            if (isAllMonitorSwitchOn()) { // all monitor switch on
                restartMonitorProc();
                LogUtil.d(TAG, "The interface used needs to be refreshed due to changes");
            } else if (isWifiOrSoftAPConnected) {
                resetWifiAuthLink();
            } else {
                sFactorChangeProc.enableMonitor(false);
                sFactorChangeProc.enableWifiAuthLink(false);
            }
        }
    }

    /**
     * Teardown runs in reverse order of setup: monitor off before auth link off, then auth link on
     * before monitor on.
     */
    private static void restartMonitorProc() {
        sFactorChangeProc.enableMonitor(false);
        sFactorChangeProc.enableWifiAuthLink(false);
        sFactorChangeProc.enableWifiAuthLink(true);
        sFactorChangeProc.enableMonitor(true);
        LogUtil.d(TAG, "restart monitor");
    }

    private static void resetWifiAuthLink() {
        sFactorChangeProc.enableWifiAuthLink(false);
        sFactorChangeProc.enableWifiAuthLink(true);
        LogUtil.d(TAG, "reset wifi auth link");
    }

    /**
     * Settled STATE_OFF and STATE_ON also sync device info before the on/off handler, while the
     * turning states go straight to it. A missing extra defaults to ERROR and falls through to
     * default. The sync calls use sFactorChangeProc without a null check, so a processor is
     * expected to be set.
     */
    private static void handleBluetoothStateBroadcast(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                LogUtil.i(TAG, "bluetooth off");
                sFactorChangeProc.handleSyncDeviceInfo();
                bluetoothStateOffProc(state);
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                LogUtil.i(TAG, "bluetooth turning off");
                bluetoothStateOffProc(state);
                break;
            case BluetoothAdapter.STATE_ON:
                LogUtil.i(TAG, "bluetooth on");
                sFactorChangeProc.handleSyncDeviceInfo();
                bluetoothStateOnProc(state);
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                LogUtil.i(TAG, "bluetooth turning on");
                bluetoothStateOnProc(state);
                break;
            default:
                break;
        }
    }

    /**
     * A missing wifi_state extra reads as 0, which is not WIFI_AP_STATE_ENABLED, so the soft AP is
     * taken as down; wifiNetworkStateProc then evaluates the new combined state.
     */
    private static void handleWifiApStateBroadcast(Intent intent) {
        int state = intent.getIntExtra("wifi_state", 0);
        LogUtil.d(TAG, "WifiReceiver, Softap state = " + String.valueOf(state));

        isSoftAPConnected = state == WIFI_AP_STATE_ENABLED;
        wifiNetworkStateProc();
    }

    /**
     * ENABLED passes true and DISABLING passes false to handleWifiStateChangeAction, and both then
     * sync device info. DISABLED, ENABLING and UNKNOWN are only logged. A missing extra defaults
     * to DISABLING, so it is handled as Wi-Fi going off.
     */
    private static void handleWifiStateBroadcast(Context context, Intent intent) {
        boolean needResetConfigSync = false;
        if (sFactorChangeProc == null) {
            LogUtil.e(TAG, "sFactorChangeProc is null");
            return;
        }
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING);
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            needResetConfigSync = true;
            sFactorChangeProc.handleWifiStateChangeAction(true);
            LogUtil.d(TAG, "Wifi is enable");
        } else if (wifiState == WifiManager.WIFI_STATE_DISABLING) {
            needResetConfigSync = true;
            sFactorChangeProc.handleWifiStateChangeAction(false);
            LogUtil.d(TAG, "Wifi is disable");
        } else {
            LogUtil.d(TAG, "Wrong action: " + wifiState);
        }

        if (needResetConfigSync) {
            sFactorChangeProc.handleSyncDeviceInfo();
        }

    }

    /**
     * Reads the current Wi-Fi NetworkInfo through applicationContext, syncs device info, runs the
     * Wi-Fi state logic only when the reported state disagrees with isWifiConnected, and finishes
     * with the Ethernet check.
     */
    private static void handleConnectivityAction(Context context, Intent intent) {
        NetworkInfo wifiNet = null;

        Object connectivityObj = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityObj instanceof ConnectivityManager) {
            ConnectivityManager connectivityManager = (ConnectivityManager)connectivityObj;
            wifiNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } else {
            LogUtil.e(TAG, "handleConnectivityAction instanceof fail.");
            return;
        }

        LogUtil.i(TAG, "mWifi: " + wifiNet + " isWifiConnected: " + isWifiConnected
                + ", isEthernetConnected: " + isEthernetConnected);
        // A blocked or disconnected wifi runs only the ethernet check and returns before the sync.
        if (wifiNet != null) {
            NetworkInfo.DetailedState detailedState = wifiNet.getDetailedState();
            if (detailedState == NetworkInfo.DetailedState.BLOCKED
                    || detailedState == NetworkInfo.DetailedState.DISCONNECTED) {
                LogUtil.i(TAG, "handleConnectivityAction receive network BLOCKED or DISCONNECTED and ignore");
                ethernetConnectivityAction(context);
                return;
            }
        }

        if (sFactorChangeProc != null) {
            sFactorChangeProc.handleSyncDeviceInfo();
        }
        // Example: isWifiConnected true with NetworkInfo DISCONNECTED, or false with CONNECTED,
        // triggers wifiNetworkStateProc, while states such as CONNECTING do not. This method never
        // changes isWifiConnected, so that pass uses the flags last set by the
        // NETWORK_STATE_CHANGED broadcast.
        if (wifiNet != null
                && ((isWifiConnected && wifiNet.getState() == NetworkInfo.State.DISCONNECTED)
                || (!isWifiConnected && wifiNet.getState() == NetworkInfo.State.CONNECTED))) {
            LogUtil.i(TAG, "isWifiConnected change from "
                    + isWifiConnected + " to " + wifiNet.isConnected());
            wifiNetworkStateProc();
        }

        // Ethernet is checked on every connectivity broadcast that is not blocked, as well as on
        // the blocked path above.
        ethernetConnectivityAction(context);
    }

    /**
     * Sole writer of isWifiConnected: CONNECTED sets it and every other state clears it. A
     * broadcast without NetworkInfo is ignored.
     */
    private static void handleNetworkStateBroadcast(Intent intent) {
        NetworkInfo wifiNetinfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (wifiNetinfo == null) {
            return;
        }

        LogUtil.d(TAG, "WifiReceiver, Network changed " + wifiNetinfo.getState());

        isWifiConnected = wifiNetinfo.getState().equals(NetworkInfo.State.CONNECTED);
        wifiNetworkStateProc();
    }

    /**
     * Clears the background flag first so isAllMonitorSwitchOn can pass, then enables the monitor
     * if allowed and tells the processor.
     */
    private static void handleUserForegroundBroadcast() {
        isUserInBackGround = false;

        if (sFactorChangeProc != null) {
            if (isAllMonitorSwitchOn()) {
                sFactorChangeProc.enableMonitor(true);
            }
            sFactorChangeProc.handleUserBackgroundAction(false);
        }

        LogUtil.d(TAG, "User switch foreground");
    }

    /**
     * Monitors are disabled unconditionally. Every later enableMonitor(true) in this class is
     * gated by isAllMonitorSwitchOn, which stays false until the foreground broadcast.
     */
    private static void handleUserBackGroundBroadcast() {
        isUserInBackGround = true;

        if (sFactorChangeProc != null) {
            sFactorChangeProc.enableMonitor(false);
            sFactorChangeProc.handleUserBackgroundAction(true);
        }

        LogUtil.d(TAG, "User switch background");
    }

    /**
     * Passes the raw state through so the processor can tell TURNING_OFF from OFF.
     */
    private static void bluetoothStateOffProc(int state) {
        LogUtil.i(TAG, "process bluetooth state off");
        if (sFactorChangeProc != null) {
            LogUtil.i(TAG, "disable monitor");
            sFactorChangeProc.handleBluetoothChangeAction(false, state);
        }
    }

    private static void bluetoothStateOnProc(int state) {
        LogUtil.i(TAG, "process bluetooth state on");
        if (sFactorChangeProc != null) {
            LogUtil.i(TAG, "try enable monitor");
            sFactorChangeProc.handleBluetoothChangeAction(true, state);
        }
    }

    /**
     * Counts TURNING_ON as on, so monitors may be enabled while the adapter is still starting; a
     * device without an adapter reports off.
     */
    public static boolean isBluetoothStateOn() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            LogUtil.e(TAG, "this device do not support Bluetooth");
            return false;
        }
        int state = bluetoothAdapter.getState();
        return state == BluetoothAdapter.STATE_ON
                || state == BluetoothAdapter.STATE_TURNING_ON;
    }

    /**
     * Registers the broadcast actions and a Wi-Fi transport network callback. A null
     * ConnectivityManager leaves only the broadcasts registered, and an IllegalArgumentException
     * from the callback registration is logged.
     */
    private static void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter(WIFI_AP_STATE_CHANGED);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_USER_BACKGROUND);
        filter.addAction(Intent.ACTION_USER_FOREGROUND);

        context.registerReceiver(sReceiver, filter);

        LogUtil.d(TAG, "sReceiver registerReceiver");

        NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        ConnectivityManager connectivityManager = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            LogUtil.e(TAG, "registerReceiver: connectivityManager null");
            return;
        }
        try {
            connectivityManager.registerNetworkCallback(request, networkCallback);
            LogUtil.i(TAG, "registerReceiver, network callback register success");
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "registerReceiver, network callback register fail reason " + e.getLocalizedMessage());
        }
    }

    /**
     * Receiver and callback removal share one try, so if the receiver was not registered, the
     * IllegalArgumentException skips the callback removal too.
     */
    private static void unRegisterReceiver(Context context) {
        try {
            context.unregisterReceiver(sReceiver);

            ConnectivityManager connectivityManager = (ConnectivityManager)context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                LogUtil.e(TAG, "unRegisterReceiver: connectivityManager null");
                return;
            }
            connectivityManager.unregisterNetworkCallback(networkCallback);
            LogUtil.d(TAG, "sReceiver unRegisterReceiver");
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "sReceiver:Receiver not registered " + e.getLocalizedMessage());
        }
    }

    /**
     * Updates the poor-signal counter from the current RSSI, and only while Wi-Fi is connected.
     * While a block is active, poor readings are ignored, but a good reading clears the block at
     * once.
     */
    private static void handleWifiSignalStrength(Context context) {
        WifiInfo wifiInfo = getWifiInfo(context);
        if (wifiInfo == null) {
            LogUtil.e(TAG, "wifiInfo is null");
            return;
        }
        if (!isWifiConnected) {
            LogUtil.i(TAG, "wifi not connect");
            return;
        }
        int wifiStrength = wifiInfo.getRssi();
        String ssid = wifiInfo.getSSID();
        long currentTime = SystemClock.elapsedRealtime();
        LogUtil.i(TAG, " wifiStrength: " + wifiStrength + " dbm");
        // WIFI signal level between -85dBm and 0dBm.
        if (wifiStrength > POOR_NET_DEFAULT_RSSI && wifiStrength < 0) {
            LogUtil.i(TAG, "network quality is good");
            initWifiPoorSignalParam();
        } else { // WIFI signal level at or below -85dBm, or not below 0dBm
            LogUtil.i(TAG, "network quality is poor");
            if (isNetworkForbid) {
                LogUtil.i(TAG, "network forbidding");
                return;
            }
            // Worked example with readings at 1000, 5000 and 8000 ms: the count goes 1, 2, 3 and
            // the span is 7000 ms, within 10000, so the block starts at 8000 ms.
            if (connectPoorNetTimes == INIT_POOR_NET_TIMES) {
                firstConnectPoorNetTime = currentTime;
                LogUtil.i(TAG, "first connect to poor net, time: " + firstConnectPoorNetTime + "ms");
            }
            connectPoorNetTimes += 1;
            long poolNetTime = currentTime - firstConnectPoorNetTime;
            if (connectPoorNetTimes >= MAX_POOR_NET_TIMES
                    && poolNetTime <= CONNECT_POOR_NET_TIME) {
                LogUtil.i(TAG, "number of poor network connections reache to limit, forbid to connect network");
                isNetworkForbid = true;
                netForbidTime = currentTime;
            } else if (connectPoorNetTimes > MAX_POOR_NET_TIMES) {
                // poor connections spread over more than CONNECT_POOR_NET_TIME, restart counting
                LogUtil.i(TAG, "poor network reache to " + poolNetTime + "ms");
                // If the third reading came at 15000 ms instead, its span of 14000 ms is too long
                // and only a log follows; a fourth at 20000 ms lands here, and after the reset
                // plus the increment the count is 1 with the window starting at 20000 ms.
                initWifiPoorSignalParam();
                firstConnectPoorNetTime = currentTime;
                connectPoorNetTimes += 1;
            } else {
                LogUtil.i(TAG, "number of poor network connections reaches to " + connectPoorNetTimes + " times");
            }
        }
    }

    /**
     * Clears the counter, both timestamps and the block flag together.
     */
    private static void initWifiPoorSignalParam() {
        LogUtil.i(TAG, "init WIFI signal Parameter");
        isNetworkForbid = false;
        firstConnectPoorNetTime = 0L;
        netForbidTime = 0L;
        connectPoorNetTimes = INIT_POOR_NET_TIMES;
    }

    /**
     * Returns null when Wi-Fi is not connected or no context is available to fetch WifiManager;
     * otherwise returns the current connection info.
     */
    private static WifiInfo getWifiInfo(Context context) {
        WifiInfo wifiInfo = null;
        if (!isWifiConnected) {
            LogUtil.i(TAG, "getWifiInfo, wifi not connect");
            return null;
        }
        if (sWifiManager == null) {
            if (context == null) {
                LogUtil.e(TAG, "getWifiInfo, context is null");
                return null;
            }
            sWifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        if (sWifiManager != null) {
            wifiInfo = sWifiManager.getConnectionInfo();
        }
        return wifiInfo;
    }

    /**
     * The combined flag is recomputed and compared with lastWifiOrSoftAPConnectInfo. A flip syncs
     * device info, updates the poor-signal state, and enables or disables the Wi-Fi monitor and
     * auth link. Without a flip, only three transitions act, each tearing down and re-enabling the
     * Wi-Fi side. A connected Ethernet leaves the Wi-Fi side untouched in both branches, and every
     * exit records the current Wi-Fi and soft AP flags as the last values.
     */
    private static void wifiNetworkStateProc() {
        isWifiOrSoftAPConnected = isWifiConnected || isSoftAPConnected;
        LogUtil.i(TAG, "isWifiConnected: " + isWifiConnected + ", isSoftAPConnected: "
                + isSoftAPConnected + ", lastWifiConnectInfo: " + lastWifiConnectInfo + ", lastSoftAPConnectInfo: "
                + lastSoftAPConnectInfo);
        // Without a processor, the per-link last values are still recorded but the combined one is
        // not, so the first call after attach still sees the flip.
        if (sFactorChangeProc == null) {
            LogUtil.e(TAG, "wifiNetworkStateProc: sFactorChangeProc is null and return ");
            lastWifiConnectInfo = isWifiConnected;
            lastSoftAPConnectInfo = isSoftAPConnected;
            return;
        }
        if (lastWifiOrSoftAPConnectInfo != isWifiOrSoftAPConnected) {
            lastWifiOrSoftAPConnectInfo = isWifiOrSoftAPConnected;

            LogUtil.i(TAG, "isConnected changed, value: " + isWifiOrSoftAPConnected
                    + ", Ethernet connect status: " + isEthernetConnected);

            sFactorChangeProc.handleSyncDeviceInfo();

            handleWifiSignalStrength(applicationContext);

            // A block older than 30 s is lifted here, after handleWifiSignalStrength has had its
            // chance to count or clear.
            long forbidNetworkTime = SystemClock.elapsedRealtime() - netForbidTime;
            if (isNetworkForbid && forbidNetworkTime > FORBID_NETWORKING_TIME) {
                LogUtil.i(TAG, "networking forbid time more than " + FORBID_NETWORKING_TIME + "ms");
                initWifiPoorSignalParam();
            }
            // A live block with a link up skips enabling; a block with the link gone falls
            // through, so the disconnect still disables the monitor.
            if (isNetworkForbid && isWifiOrSoftAPConnected) {
                LogUtil.i(TAG, "forbid to start monitor for " + forbidNetworkTime + "ms");
                lastWifiConnectInfo = isWifiConnected;
                lastSoftAPConnectInfo = isSoftAPConnected;
                return;
            }

            if (!isEthernetConnected) {
                if (!isWifiOrSoftAPConnected) { // wifi disconnect
                    sFactorChangeProc.enableWifiMonitor(false);
                    sFactorChangeProc.enableWifiAuthLink(false);
                } else {
                    sFactorChangeProc.enableWifiAuthLink(true);
                    if (isAllMonitorSwitchOn()) { // all monitor switch on
                        sFactorChangeProc.enableWifiMonitor(true);
                    }
                }
            } else {
                LogUtil.i(TAG, "Ethernet connect, Keep it as it is. ");
            }

        } else { // isConnected not changed
            // Acts on Wi-Fi dropping while the soft AP stays up, Wi-Fi joining while the soft AP
            // is up, or Wi-Fi staying connected; any other unchanged case only logs.
            if ((lastWifiConnectInfo && lastSoftAPConnectInfo && !isWifiConnected && isSoftAPConnected)
                    || (!lastWifiConnectInfo && lastSoftAPConnectInfo && isWifiConnected && isSoftAPConnected)
                    || (lastWifiConnectInfo && isWifiConnected)) {
                LogUtil.i(TAG, ", Ethernet connect status: " + isEthernetConnected);

                // The wlan0 address is compared with the address WifiAuthManager listens on, and
                // for the last two transitions an unchanged address means nothing needs redoing.
                String localIp = DeviceInfoUtils.getIpv4("wlan0");
                // 1.sta is not connected, switch to softap is connected
                // 2.dual sta disconnect2A change to disconnect2B
                if ((!lastWifiConnectInfo && lastSoftAPConnectInfo && isWifiConnected && isSoftAPConnected)
                        || (lastWifiConnectInfo && isWifiConnected)) {
                    if (WifiAuthManager.getInstance().checkListenIp(localIp)) {
                        LogUtil.i(TAG, "WifiAuthManager localIp is not changed, don't update.");
                        lastWifiConnectInfo = isWifiConnected;
                        lastSoftAPConnectInfo = isSoftAPConnected;
                        return;
                    } else {
                        LogUtil.i(TAG, "WifiAuthManager localIp changed");
                    }
                }

                handleWifiSignalStrength(applicationContext);

                long forbidNetworkTime = SystemClock.elapsedRealtime() - netForbidTime;
                if (isNetworkForbid && forbidNetworkTime > FORBID_NETWORKING_TIME) {
                    LogUtil.i(TAG, "networking forbid time more than " + FORBID_NETWORKING_TIME + "ms");
                    initWifiPoorSignalParam();
                }
                if (isNetworkForbid) {
                    LogUtil.i(TAG, "forbid to start monitor for " + forbidNetworkTime + "ms");
                    lastWifiConnectInfo = isWifiConnected;
                    lastSoftAPConnectInfo = isSoftAPConnected;
                    return;
                }
                // Full Wi-Fi cycle: monitor and auth link off, device info synced in between, then
                // auth link and, if allowed, monitor back on.
                if (!isEthernetConnected) {
                    sFactorChangeProc.enableWifiMonitor(false);
                    sFactorChangeProc.enableWifiAuthLink(false);
                    sFactorChangeProc.handleSyncDeviceInfo();
                    sFactorChangeProc.enableWifiAuthLink(true);
                    if (isAllMonitorSwitchOn()) { // all monitor switch on
                        sFactorChangeProc.enableWifiMonitor(true);
                    }
                } else {
                    LogUtil.i(TAG, "Ethernet connect, Keep it as it is. ");
                }
            } else {
                LogUtil.i(TAG, "isConnected not changed, Keep it as it is. ");
            }
        }
        lastWifiConnectInfo = isWifiConnected;
        lastSoftAPConnectInfo = isSoftAPConnected;
    }

    /**
     * Picks the first interface, in enumeration order, whose name starts with eth and which holds
     * a non-loopback IPv4 address with non-empty text. It falls back to eth0 when none qualifies
     * or enumeration throws.
     */
    private static String getEthIntfName() {
        Enumeration<NetworkInterface> enumeration;

        try {
            enumeration = NetworkInterface.getNetworkInterfaces();
            while (enumeration != null && enumeration.hasMoreElements()) {
                NetworkInterface intf = enumeration.nextElement();
                String intfName = intf.getName();
                if (!intfName.startsWith("eth")) {
                    continue;
                }
                Enumeration<InetAddress> networkInfo = intf.getInetAddresses();
                while (networkInfo.hasMoreElements()) {
                    InetAddress ip = networkInfo.nextElement();
                    if (ip.isLoopbackAddress()) {
                        continue;
                    }
                    if ((ip instanceof Inet4Address)
                            && !TextUtils.isEmpty(ip.getHostAddress())) {
                        LogUtil.i(TAG, "getEthIntfName, use " + intfName);
                        return intfName;
                    }
                }
            }
        } catch (SocketException e) {
            LogUtil.e(TAG, "SocketException " + e.getMessage());
        }
        LogUtil.e(TAG, "getEthIntfName, use default eth0");
        return "eth0";
    }

    /**
     * Watches the TV collaboration setting registered in registerDistributeSwitchObserver.
     */
    private static class ControlCenterSwitchObserver extends ContentObserver {
        ControlCenterSwitchObserver(Handler handler) {
            super(handler);
        }

        /**
         * Re-reads the switch and reports it to the processor, then disables the monitor when off,
         * or enables it when on and isAllMonitorSwitchOn allows. Nothing happens while no
         * processor is set.
         */
        @Override
        public void onChange(boolean selfChange) {
            if (sFactorChangeProc != null) {
                isCtrlCenterSwitchOn = isDistributeSwitchOn();
                sFactorChangeProc.handleDistributeSwitchChangeAction(isCtrlCenterSwitchOn);

                if (!isCtrlCenterSwitchOn) {
                    LogUtil.d(TAG, "Distribute Switch is off");
                    sFactorChangeProc.enableMonitor(false);
                } else {
                    if (isAllMonitorSwitchOn()) { // all monitor switch on
                        LogUtil.d(TAG, "Distribute Switch is on");
                        sFactorChangeProc.enableMonitor(true);
                    }
                }
            }
        }
    }

    /**
     * Callback contract that receives the monitored changes; this class decides only when, and
     * with which arguments, each method is called.
     */
    public interface FactorChangeProc {
        /**
         * Called after Bluetooth, Wi-Fi, connectivity and combined-link changes, sometimes twice
         * for one event, as when a connectivity broadcast also triggers wifiNetworkStateProc.
         */
        void handleSyncDeviceInfo();

        void enableWifiAuthLink(boolean enable);

        /**
         * Called only from wifiNetworkStateProc, while enableMonitor is called from the Ethernet,
         * user and switch paths.
         */
        void enableWifiMonitor(boolean enable);

        void enableMonitor(boolean enable);

        void handleBluetoothChangeAction(boolean isOn, int state);

        void handleWifiStateChangeAction(boolean isOn);

        void handleUserBackgroundAction(boolean isInBackground);

        /**
         * Driven by the Wi-Fi network callback rather than by broadcasts.
         */
        void enableMlinkCoapMonitor();

        void setAllMlinkCoapDeviceOffline();

        void handleDistributeSwitchChangeAction(boolean isOn);
    }
}
