/*
 * Finds nearby devices by reading Wi-Fi scan results and turning matching SSIDs into DeviceInfo
 * objects for the modules that subscribed. startDiscovery files a subscription under a module id.
 * On the first subscriber it registers a scan-results receiver, asks WifiManager for a scan, and
 * posts work to a private handler thread. Each result list, whether from the receiver, the handler
 * or a direct call, goes through getCurrentResults and onDeviceFound. SSIDs starting with "RY-"
 * are parsed locally and matched by capability; all other SSIDs are looked up in ConfigJsonManager
 * and matched by product id. The subscription and callback maps are shared under
 * MLINK_SUBSCRIBE_LOCK, and a delayed message seven seconds after the latest startDiscovery clears
 * every subscription and unregisters the receiver.
 */
package com.hihonor.hwddmp.discover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.hihonor.hwddmp.configmanage.Communication;
import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.configmanage.NetworkProductInfo;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.discover.protocolshelfmanager.DiscoverConfiguration;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MLink AP Finder.
 */
public class MLinkApFinder {
    private static final String TAG = "MLinkApFinder";

    /**
     * Compared against the flag byte masked with BIT_0, so only the low bit of that byte decides
     * between MLINK_BIND and MLINK_NET.
     */
    private static final byte CAP_MLINK_BIND = 1;

    private static final byte BIT_0 = 1;

    private static final int MAX_MANU_ID_LEN = 4;

    private static final int MAX_DEV_NAME_LEN = 8;

    /**
     * The fourth SSID segment must be exactly this many characters: chars 0-3 are the manufacturer
     * id, char 4 the sub type, chars 6-7 a hex flag byte, and the last four the device id hash.
     */
    private static final int DEV_INFO_LEN = 12;

    /**
     * Return codes of updateSubscribeInfo and stopDiscovery: SUCCESS means a new module was added,
     * EXIST means the module already had subscriptions, and ERROR means bad input or a broken map
     * entry.
     */
    private static final int SUCCESS = 0;

    private static final int EXIST = -2;

    private static final int ERROR = -1;

    private static final int ERR_PARAMETER_INVALID = 1;

    /**
     * Bundle key that carries the error description from notifyDiscoveryResult to
     * reportDiscoveryResult across the handler thread.
     */
    private static final String ERR_DISCRIPTION = "ErrorDescription";

    /**
     * Fetched lazily by checkWifiManager under MLINK_WIFI_MANAGER_LOCK. It is static, so it
     * outlives onDestroy and any new singleton reuses it.
     */
    private static WifiManager sWifiManager;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile MLinkApFinder sSingleton;

    /**
     * Zero is the success error code that reportDiscoveryResult checks in msg.arg2. startDiscovery
     * also returns it once its input checks pass.
     */
    private static final int DISCOVERY_SUCCESS = 0;

    private static final int DISCOVERY_FAIL = -1;

    /**
     * Handler message codes; MLinkHandler dispatches on these values.
     */
    private static final int GET_SCAN_RESULT = 4;

    private static final int DISCOVERY_RESULT = 3;

    private static final int START_SCAN_DELAY_WORK = 5;

    /**
     * Indices into the "RY-<manu>-<name>-<info>" split; index 0 must be "RY" and AP_INFO_SEG_NUMS
     * is the exact piece count.
     */
    private static final int MANU_ID_SEG = 1;

    private static final int DEV_NAME_SEG = 2;

    private static final int DEV_INFO_SEG = 3;

    private static final int AP_INFO_SEG_NUMS = 4;

    /**
     * Time after the latest startDiscovery at which START_SCAN_DELAY_WORK ends every subscription.
     */
    private static final int SCAN_DELAY_MS = 7000;

    /**
     * Exact number of "_"-separated pieces an SSID needs before setDeviceModelAndManufacturer
     * fills in vendor and model.
     */
    private static final int DEV_ID_NUMBER = 4;

    /**
     * Set in init and cleared in onDestroy. startDiscovery refuses to run while it is null, and
     * the receiver and WifiManager calls depend on it.
     */
    private static Context sContext;

    /**
     * Guards the two subscription maps so a module's subscription list and its callback are added
     * and removed together.
     */
    private final Object MLINK_SUBSCRIBE_LOCK = new Object();

    /**
     * Guards use of mMLinkHandler in sendMessage, sendMessageDelayed and removeMessages.
     */
    private final Object MLINK_HANDLER_LOCK = new Object();

    private final Object MLINK_WIFI_MANAGER_LOCK = new Object();

    /**
     * Module id to that module's subscriptions; one module can hold several subscribe ids.
     */
    private final ConcurrentHashMap<String, List<SubscribeInfo>> mMLinkSubscribeInfoMap = new ConcurrentHashMap<>();

    /**
     * Module id to a single callback; each updateSubscribeInfo call replaces it, so the most
     * recently registered callback serves all of the module's subscriptions.
     */
    private final ConcurrentHashMap<String, InnerDiscoveryCallback> mMLinkDiscoveryCallbackMap =
            new ConcurrentHashMap<>();

    /**
     * Filled on a background thread started by init, so it may still be empty right after
     * construction.
     */
    private final ConcurrentHashMap<String, DiscoverConfiguration> mDiscoverConfigurationsMap =
            new ConcurrentHashMap<>();

    /**
     * Created by initHandler on mMLinkThread's looper; nulled by freeHandler, after which posted
     * messages are logged and dropped.
     */
    private MLinkHandler mMLinkHandler = null;

    private HandlerThread mMLinkThread = null;

    private MLinkApFinder(Context context) {
        init(context);
    }

    /**
     * Runs on each SCAN_RESULTS_AVAILABLE broadcast while registered. It first clears the
     * ignored-SSID list, then reads the cached scan list whether or not the scan updated it.
     */
    private BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isScanResultSuccess = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
            IgnoredSsidManager.getInstance().clearIgnoredSsidList(sContext);
            // Both branches end in getCurrentResults; a failed scan still reports whatever list
            // the system already holds.
            if (isScanResultSuccess) {
                scanSuccess();
            } else {
                scanFailure();
            }
        }
    };

    /**
     * Builds a DeviceInfo for an SSID found through configuration rather than the "RY-" format. It
     * returns null when ssid or productId is empty. Partner id falls back to "" when missing. The
     * device type comes from the configured protocol shelf type.
     */
    private static DeviceInfo createDeviceInfo(@NonNull String ssid, @NonNull String productId, @NonNull String bssid) {
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(productId)) {
            LogUtil.e(TAG, "createDeviceInfo, input is null");
            return null;
        }

        ArrayList<ConnectAddr> connectAddrs = new ArrayList<>();
        ConnectAddr connectAddr = new ConnectAddr(ConnectType.MAGICLINK_AP, ssid);
        connectAddrs.add(connectAddr);

        String partnerId = ConfigJsonManager.getInstance(sContext)
                .getString(ConfigKeyType.ALL_PARTNER_ID, productId);
        if (TextUtils.isEmpty(partnerId)) {
            LogUtil.e(TAG, "discovery get partner id null");
            partnerId = "";
        }

        String protocolShelfType = ConfigJsonManager.getInstance(sContext)
                .getString(ConfigKeyType.ALL_PROTOCOL_SHELF_TYPE, productId);
        DeviceType deviceType = DeviceType.fromDeviceTypeStr(protocolShelfType);
        // The SSID is the device id hash unless the type is AP_VIDEO. In that case it becomes the
        // MAC number string of the BSSID plus "_" plus the product id; for product id "P1" that is
        // "<macNum>_P1".
        String deviceIdHashTemp = ssid;
        if (DeviceType.AP_VIDEO == deviceType) {
            String macNum = CommonUtils.getMacNumString(bssid);
            deviceIdHashTemp = macNum + "_" + productId;
            LogUtil.i(TAG, "createDeviceInfo, protocolShelfType:" + protocolShelfType
                    + ",productId: " + productId
                    + ",deviceIdHash:" + CommonUtils.convertAnonymousStr(deviceIdHashTemp));
        }
        DeviceInfo.Builder builder = new DeviceInfo.Builder()
                .setDeviceIdHash(deviceIdHashTemp)
                .setDeviceType(deviceType)
                .setSsid(ssid)
                .setDeviceName(ssid)
                .setConnectAddrs(connectAddrs)
                .setProductId(productId)
                .setPartnerId(partnerId);

        // Only sets manufacturer and model; SSIDs that fail its checks leave both unset.
        setDeviceModelAndManufacturer(builder, ssid);

        // CONFIG_NETWORK is added only when a communication entry exists for this product id and
        // the literal 4 and it reports needConfigNetwork.
        Communication communication = ConfigJsonManager.getInstance(sContext).
                getCommunication(productId, 4);
        if (communication != null && communication.needConfigNetwork()) {
            builder.addCapability(Capability.CONFIG_NETWORK);
        }

        return builder.build();
    }

    /**
     * Parses an "RY-<manu>-<name>-<info>" SSID. For "RY-AB-Cam-ABCD1X01WXYZ" it yields manuId
     * "ABCD", sub type from "1", flag byte 0x01 so MLINK_BIND, id hash "WXYZ" and name
     * "RY-AB-Cam-ABCD1X01WXYZ::ABCD::<type>". It returns null on any format violation and sets no
     * product or partner id.
     */
    private static DeviceInfo createDeviceInfo(String ssid) {
        if (ssid == null) {
            LogUtil.e(TAG, "createDeviceInfo, input is null");
            return null;
        }

        // Java's split drops trailing empty strings, so "RY-a-b-" gives three pieces and is
        // rejected here rather than by the empty-element check.
        String[] apInfoSegments = ssid.trim().split("-");
        if (apInfoSegments.length != AP_INFO_SEG_NUMS || !"RY".equals(apInfoSegments[0])) {
            return null;
        }

        List<String> apInfoEleList = Arrays.asList(apInfoSegments);
        // Catches inner empty pieces such as "RY--b-c", which split keeps as "".
        if (apInfoEleList.contains("")) {
            LogUtil.e(TAG, "empty element");
            return null;
        }

        // Segments 1 and 2 are only length-checked; the built DeviceInfo uses the whole SSID and
        // the fourth segment, not these values.
        if (apInfoSegments[MANU_ID_SEG].length() > MAX_MANU_ID_LEN) {
            LogUtil.e(TAG, "manuIdLen = " + apInfoSegments[MANU_ID_SEG].length()
                    + ", manuId = " + apInfoSegments[MANU_ID_SEG]);
            return null;
        }

        if (apInfoSegments[DEV_NAME_SEG].length() > MAX_DEV_NAME_LEN) {
            LogUtil.e(TAG, "DevNameLen = " + apInfoSegments[DEV_NAME_SEG].length()
                    + ", DevName = " + apInfoSegments[DEV_NAME_SEG]);
            return null;
        }

        ArrayList<ConnectAddr> connectAddrs = new ArrayList<>();
        ConnectAddr connectAddr = new ConnectAddr(ConnectType.MAGICLINK_AP, ssid);
        connectAddrs.add(connectAddr);

        ArrayList<Capability> capabilities = new ArrayList<>();

        StringBuilder sb = new StringBuilder(apInfoSegments[DEV_INFO_SEG]);
        if (sb.length() != DEV_INFO_LEN) {
            LogUtil.e(TAG, "DevInfoLen = " + sb.length() + ", DevInfo = " + sb);
            return null;
        }
        // The manufacturer id comes from the first four chars of the fourth segment, not from
        // segment 1.
        String manuId = sb.substring(0, 4);
        String deviceType = DiscoveryCommonUtils.processSubDevType(sb.substring(4, 5));
        String deviceIdHash = sb.substring(sb.length() - 4);

        String deviceName = ssid + "::" + manuId + "::" + deviceType;

        // Chars 6-7 are read as one hex byte; char 5 is skipped.
        byte[] flag = CommonUtils.hexStringToBytes(sb.substring(6, 8)).get();
        if ((flag[0] & BIT_0) == CAP_MLINK_BIND) {
            capabilities.add(Capability.MLINK_BIND);
        } else {
            capabilities.add(Capability.MLINK_NET);
        }

        return new DeviceInfo.Builder()
                .setDeviceIdHash(deviceIdHash)
                .setDeviceType(DeviceType.MAGIC_LINK_DEV)
                .setDeviceName(deviceName)
                .setConnectAddrs(connectAddrs)
                .setCapabilityList(capabilities)
                .build();
    }

    /**
     * Only when the SSID contains a fixed vendor string and splits on "_" into exactly
     * DEV_ID_NUMBER pieces. The first piece becomes the manufacturer and the last the model, so
     * "V_x_y_M" gives "V" and "M". Otherwise the builder is untouched.
     */
    private static void setDeviceModelAndManufacturer(DeviceInfo.Builder builder, String ssid) {
        if (ssid.contains("Canon")) {
            LogUtil.d(TAG, "get device info by ssid");
            String[] ssidSegs = ssid.split("_");
            if (ssidSegs.length == DEV_ID_NUMBER) {
                String vendorName = ssidSegs[0];
                builder.setManufacturer(vendorName);

                String modelName = ssidSegs[ssidSegs.length - 1];
                builder.setDeviceModel(modelName);
            }
        }
    }

    /**
     * App client call discoverService to find device.
     *
     * @param apId App's Id
     * @param subscribeInfo  The discoveried device info
     * @param innerDiscoveryCallback Inner discoveryCallback if find a target device
     * @return startDiscovery return result
     */
    public int startDiscovery(String apId, final SubscribeInfo subscribeInfo,
                              final InnerDiscoveryCallback innerDiscoveryCallback) {
        // Parameter errors return an error code directly; later failures are reported through the
        // callback instead.
        if (apId == null || subscribeInfo == null || innerDiscoveryCallback == null) {
            LogUtil.e(TAG, "startDiscovery, input is null");
            return ReportEvent.DiscoveryErrorCode.ILLEGAL_PARAMETERS.getErrorCode();
        }

        // sContext is null after onDestroy, so discovery needs a fresh getInstance.
        if (sContext == null) {
            LogUtil.e(TAG, "startDiscovery, sContext is null");
            return ReportEvent.DiscoveryErrorCode.DISCOVER_SERVICE_NOT_INITIAL.getErrorCode();
        }

        // A product id filter is only checked when set. Its configured discovery types must exist
        // and include the literal 4, or the call fails early without subscribing.
        if (!TextUtils.isEmpty(subscribeInfo.getProductId())) {
            List<Integer> apList = ConfigJsonManager.getInstance(sContext).
                    getIntegerList(ConfigKeyType.ALL_DISCOVERY_TYPE, subscribeInfo.getProductId());
            if (apList == null) {
                LogUtil.e(TAG, "error product id: " + subscribeInfo.getProductId() +
                        ", cannot get discovery type");
                return ReportEvent.DiscoveryErrorCode.DISCOVERY_TYPE_NOT_SUPPORT_PROD_ID.getErrorCode();
            } else if (!apList.contains(4)) {
                LogUtil.i(TAG, new String[]{"this device: " + subscribeInfo.getProductId() +
                        " not support softap, " + apList});
                return ReportEvent.DiscoveryErrorCode.DISCOVERY_TYPE_NOT_SUPPORT_PROD_ID.getErrorCode();
            }
        }

        // Computed before updateSubscribeInfo adds this module's callback, so the receiver is
        // registered only when going from no modules to one.
        boolean needRegReceiver = (mMLinkDiscoveryCallbackMap.size() == 0);

        int subcribeRet = updateSubscribeInfo(apId, subscribeInfo, innerDiscoveryCallback);
        if (subcribeRet == ERROR) {
            LogUtil.e(TAG, "startDiscovery, updateSubscribeInfo fails");
            return ReportEvent.DiscoveryErrorCode.UPDATE_SUBSCRIBE_INFO_FAILED.getErrorCode();
        }

        LogUtil.i(TAG, new String[]{"startDiscovery, " + "moduleName: " + apId
                + ", subscribeId: " + subscribeInfo.getSubscribeId()});

        if (needRegReceiver) {
            registerReceiver();
        }

        // Removing the pending teardown before posting a new one means the seven-second window is
        // counted from the latest startDiscovery, not the first.
        Message scanMsg = Message.obtain();
        scanMsg.what = START_SCAN_DELAY_WORK;
        removeMessages(START_SCAN_DELAY_WORK);
        sendMessageDelayed(scanMsg, SCAN_DELAY_MS);

        // Reports devices from the system's cached list on the caller thread straight away, before
        // any new scan completes.
        getCurrentResults();

        ReportEvent.DiscoveryErrorCode reportErrorCode = ReportEvent.DiscoveryErrorCode.DISCOVEY_SUCCESS;
        // Only a module's first subscription starts a fresh scan. A refused scan is treated like a
        // failed one, so the cached list is read again and the failure code goes to the callback.
        if (subcribeRet == SUCCESS) {
            LogUtil.i(TAG, new String[]{"first subscribe"});
            boolean getResultSuccess = startScanFromWifiManager();
            if (!getResultSuccess) {
                reportErrorCode = ReportEvent.DiscoveryErrorCode.SCAN_FROM_WIFI_MANAGER_FAILED;
                scanFailure();
            }
        } else if (subcribeRet == EXIST) {
            LogUtil.i(TAG, new String[]{"exist subscribe"});
        } else {
            reportErrorCode = ReportEvent.DiscoveryErrorCode.UPDATE_SUBSCRIBE_INFO_FAILED;
            scanFailure();
        }

        //call notifyDiscoveryResult
        notifyDiscoveryResult(subscribeInfo, innerDiscoveryCallback, reportErrorCode);

        Message msg = Message.obtain();
        msg.what = GET_SCAN_RESULT;
        sendMessage(msg);
        // Once past the input checks the return is always DISCOVERY_SUCCESS; scan problems reach
        // the caller only through onDiscoverFailed.
        return DISCOVERY_SUCCESS;
    }

    /**
     * Packs the callback into obj, the subscribe id into arg1, the error code into arg2 and the
     * description into the bundle, which reportDiscoveryResult unpacks on the handler thread.
     */
    private void notifyDiscoveryResult(SubscribeInfo subscribeInfo, InnerDiscoveryCallback innerDiscoveryCallback,
                                       ReportEvent.DiscoveryErrorCode discoveryErrorCode) {
        if (subscribeInfo == null || innerDiscoveryCallback == null || discoveryErrorCode == null) {
            LogUtil.e(TAG, "notifyDiscoveryResult, input is null");
            return;
        }
        Message msg = Message.obtain();
        msg.what = DISCOVERY_RESULT;
        msg.obj = innerDiscoveryCallback;
        msg.arg1 = subscribeInfo.getSubscribeId();
        msg.arg2 = discoveryErrorCode.getErrorCode();
        Bundle bundle = new Bundle();
        bundle.putString(ERR_DISCRIPTION, discoveryErrorCode.getErrorDescription());
        msg.setData(bundle);
        sendMessage(msg);
    }

    /**
     * With no handler, for example after onDestroy, the message is logged and dropped.
     */
    private void sendMessage(Message msg) {
        synchronized (MLINK_HANDLER_LOCK) {
            if (mMLinkHandler == null) {
                LogUtil.e(TAG, "sendMessage, mMLinkHandler is null");
                return;
            }
            mMLinkHandler.sendMessage(msg);
        }
    }

    private void sendMessageDelayed(Message msg, long delayMillis) {
        synchronized (MLINK_HANDLER_LOCK) {
            if (mMLinkHandler == null) {
                LogUtil.e(TAG, "sendMessage, mMLinkHandler is null");
                return;
            }
            mMLinkHandler.sendMessageDelayed(msg, delayMillis);
        }
    }

    /**
     * App client call stopDiscovery to stop device discovery.
     *
     * @param apId   App's Id white list
     * @return Discovery result.
     */
    int stopDiscovery(String apId) {
        if (apId == null) {
            LogUtil.e(TAG, "stopDiscovery, connection not init yet or input is null");
            return ERROR;
        }

        LogUtil.i(TAG, new String[]{"stopDiscovery, " + "moduleName: " + apId});

        synchronized (MLINK_SUBSCRIBE_LOCK) {
            mMLinkSubscribeInfoMap.remove(apId);
            mMLinkDiscoveryCallbackMap.remove(apId);
        }

        // Read outside the lock; once no module remains, the receiver is unregistered and the
        // pending teardown is cancelled because there is nothing left to end.
        boolean needUnregReceiver = (mMLinkDiscoveryCallbackMap.size() == 0);
        if (needUnregReceiver) {
            unregisterReceiver();
            removeMessages(START_SCAN_DELAY_WORK);
        }
        LogUtil.i(TAG, new String[]{"stopDiscovery success, " + "moduleName: " + apId});
        return SUCCESS;
    }

    /**
     * App client call stopDiscovery to stop device discovery.
     *
     * @param apId   App's Id white list
     * @param subscribeId subscribe Id
     * @return discoverService result
     */
    public int stopDiscovery(String apId, int subscribeId) {
        if (apId == null) {
            LogUtil.e(TAG, "stopDiscovery, input is null");
            return ERROR;
        }

        synchronized (MLINK_SUBSCRIBE_LOCK) {
            if (!mMLinkSubscribeInfoMap.containsKey(apId)) {
                LogUtil.i(TAG, new String[]{"stopDiscovery, there is no moduleName: " + apId
                        + " subscribeId: " + subscribeId + " has stopped"});
                return ERROR;
            }

            List<SubscribeInfo> subscribeInfoList = mMLinkSubscribeInfoMap.get(apId);
            if (subscribeInfoList == null) {
                LogUtil.i(TAG, new String[]{"stopDiscovery, " + "moduleName: "
                        + apId + " subscribeId: " + subscribeId + " has stopped"});
                mMLinkSubscribeInfoMap.remove(apId);
                return ERROR;
            }

            boolean matchSubInfo = false;
            Iterator<SubscribeInfo> iterator = subscribeInfoList.iterator();
            while (iterator.hasNext()) {
                // Only the first entry with this id is removed; updateSubscribeInfo keeps ids
                // unique within a module's list.
                if (subscribeId == iterator.next().getSubscribeId()) {
                    iterator.remove();
                    matchSubInfo = true;
                    break;
                }
            }
            if (!matchSubInfo) {
                LogUtil.i(TAG, new String[]{"stopDiscovery, " + "moduleName: "
                        + apId + " subscribeId: " + subscribeId + " has stopped"});
                return ERROR;
            }
            if (subscribeInfoList.isEmpty()) {
                mMLinkSubscribeInfoMap.remove(apId);
                mMLinkDiscoveryCallbackMap.remove(apId);
            }
        }

        LogUtil.i(TAG, new String[]{"stopDiscovery, " + "moduleName: "
                + apId + " subscribeId: " + subscribeId});

        boolean needUnregReceiver = (mMLinkDiscoveryCallbackMap.size() == 0);
        if (needUnregReceiver) {
            unregisterReceiver();
            removeMessages(START_SCAN_DELAY_WORK);
        }
        LogUtil.i(TAG, new String[]{"stopDiscovery success, " + "moduleName: " + apId});
        return SUCCESS;
    }

    /**
     * App client calls publishService method to publish service to device after discovery
     * successfully.
     *
     * @param apId               App's Id white list
     * @param publishInfo        Service need published
     * @param innerPublishCallback Inner publishCallback if publish service successfully
     * @return publishService return result
     */
    public int publishService(String apId, final PublishInfo publishInfo,
                              final InnerPublishCallback innerPublishCallback) {
        // Publishing is not handled by this finder; every call returns ERROR.
        LogUtil.e(TAG, "publishService: unsupport!!");
        return ERROR;
    }

    /**
     * App client calls unpublishService method to stop bradcast its capability together
     * with subscribeId.
     *
     * @param apId           App's Id white list
     * @param publishId      Service need published id
     * @return unpublishService result
     */
    public int unpublishService(String apId, int publishId) {
        LogUtil.e(TAG, "unpublishService: unsupport!!");
        return ERROR;
    }

    /**
     * App client calls unpublishService method to stop bradcast its capability
     *
     * @param apId          App's Id
     * @return unpublishService result
     */
    public int unpublishService(String apId) {
        LogUtil.e(TAG, "unpublishService: unsupport!!");
        return ERROR;
    }

    /**
     * Adds or replaces a subscription under the subscribe lock. For a module holding ids [1,2],
     * adding id 1 removes the old entry and appends the new one, giving [2,1], and returns EXIST.
     * An unknown module gets a new list and SUCCESS. The callback is overwritten in both cases.
     */
    private int updateSubscribeInfo(String apId, SubscribeInfo subscribeInfo,
                                    InnerDiscoveryCallback innerDiscoveryCallback) {

        synchronized (MLINK_SUBSCRIBE_LOCK) {
            if (mMLinkSubscribeInfoMap.containsKey(apId)) {
                List<SubscribeInfo> subscribeInfoList = mMLinkSubscribeInfoMap.get(apId);
                if (subscribeInfoList == null) {
                    LogUtil.e(TAG, "updateSubscribeInfo, mSubscribeInfoMap error");
                    mMLinkSubscribeInfoMap.remove(apId);
                    return ERROR;
                }

                Iterator<SubscribeInfo> iterator = subscribeInfoList.iterator();
                while (iterator.hasNext()) {
                    int subscribeId = subscribeInfo.getSubscribeId();
                    if (subscribeId == iterator.next().getSubscribeId()) {
                        LogUtil.i(TAG, new String[]{"updateSubscribeInfo, moduleName: " + apId
                                + " subscribeId: " + subscribeId + " has discovered"});
                        iterator.remove();
                        break;
                    }
                }
                subscribeInfoList.add(subscribeInfo);

                mMLinkDiscoveryCallbackMap.put(apId, innerDiscoveryCallback);

                return EXIST;
            } else {
                List<SubscribeInfo> list = new ArrayList<>();
                list.add(subscribeInfo);
                mMLinkSubscribeInfoMap.put(apId, list);
                mMLinkDiscoveryCallbackMap.put(apId, innerDiscoveryCallback);
                return SUCCESS;
            }
        }
    }

    /**
     * The handler is created before anything can post to it. Discover configurations load on a
     * separate thread so construction does not wait for config parsing.
     */
    private void init(Context context) {
        LogUtil.i(TAG, new String[]{"init."});

        initHandler();
        sContext = context;
        IgnoredSsidManager.getInstance().updateIgnoredSsidListUseSp(sContext);

        new Thread(() -> refreshDiscoverConfigurations(mDiscoverConfigurationsMap)).start();
    }

    private void registerReceiver() {
        LogUtil.i(TAG, new String[]{"registerReceiver"});
        if (sContext == null) {
            LogUtil.e(TAG, "registerReceiver, sContext is null");
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        sContext.registerReceiver(wifiScanReceiver, filter);
    }

    /**
     * Android throws IllegalArgumentException for a receiver that is not registered. Several paths
     * (stopDiscovery, the delayed teardown, onDestroy) can unregister, so repeats are logged
     * rather than propagated.
     */
    private void unregisterReceiver() {
        LogUtil.i(TAG, new String[]{"unregisterReceiver."});
        if (sContext == null) {
            LogUtil.e(TAG, "unregisterReceiver, sContext is null");
            return;
        }

        try {
            sContext.unregisterReceiver(wifiScanReceiver);
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "unregisterReceiver: " + e.getMessage());
        }
        LogUtil.i(TAG, new String[]{"unregisterReceiver success"});
    }

    /**
     * Creates a new thread and handler only when none exists or the old thread has died; otherwise
     * the existing pair is kept.
     */
    private void initHandler() {
        if (mMLinkThread == null || !mMLinkThread.isAlive()) {
            mMLinkThread = new HandlerThread(TAG);
            mMLinkThread.start();
            mMLinkHandler = new MLinkHandler(mMLinkThread.getLooper());
        }
    }

    /**
     * Quits the looper thread and drops the handler reference; later sends and removes log and
     * return.
     */
    private void freeHandler() {
        if (mMLinkThread != null) {
            mMLinkThread.quit();
            mMLinkThread = null;
        }

        if (mMLinkHandler != null) {
            mMLinkHandler = null;
        }
    }

    private void removeMessages(int what) {
        synchronized (MLINK_HANDLER_LOCK) {
            LogUtil.i(TAG, new String[]{"removeMessage"});

            if (mMLinkHandler == null) {
                LogUtil.e(TAG, "removeMessage, mMLinkHandler is null");
                return;
            }

            mMLinkHandler.removeMessages(what);
            LogUtil.i(TAG, new String[]{"removeMessage success"});
        }
    }

    /**
     * Double-checked singleton; the context is used only by the call that creates the instance.
     * After onDestroy clears sSingleton, the next call builds a new instance with a new handler
     * thread.
     */
    public static MLinkApFinder getInstance(Context context) {
        if (sSingleton == null) {
            synchronized (MLinkApFinder.class) {
                if (sSingleton == null) {
                    sSingleton = new MLinkApFinder(context);
                }
            }
        }
        return sSingleton;
    }

    /**
     * to destroy sSingleton and ApFinder.
     */
    public void onDestroy() {
        LogUtil.i(TAG, new String[]{"onDestroy."});
        unregisterReceiver();
        freeHandler();
        sContext = null;
        sSingleton = null;
    }

    private class MLinkHandler extends Handler {
        MLinkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                LogUtil.e(TAG, "handleMessage, msg is null");
                return;
            }
            //@ CHECKSTYLE:OFF
            switch (msg.what) {
                case GET_SCAN_RESULT:
                    getCurrentResults();
                    break;
                // Teardown fired SCAN_DELAY_MS after the latest startDiscovery: one last read of
                // the results, then every module's subscriptions and callbacks are dropped and the
                // receiver is unregistered. No callback is told that discovery ended.
                case START_SCAN_DELAY_WORK:
                    getCurrentResults();
                    synchronized (MLINK_SUBSCRIBE_LOCK) {
                        mMLinkSubscribeInfoMap.clear();
                        mMLinkDiscoveryCallbackMap.clear();
                        unregisterReceiver();
                    }
                    break;
                case DISCOVERY_RESULT:
                    reportDiscoveryResult(msg);
                    break;
                default:
                    break;
            }
            //@ CHECKSTYLE:ON
        }
    }

    /**
     * Runs on the handler thread. Error code 0 calls onDiscoverySuccess; any other value calls
     * onDiscoverFailed with the bundle's description.
     */
    private void reportDiscoveryResult(Message msg) {
        if (msg == null) {
            LogUtil.e(TAG, "reportDiscoveryResult, msg is null");
            return;
        }

        if (!(msg.obj instanceof InnerDiscoveryCallback)) {
            LogUtil.e(TAG, "reportDiscoveryResult, discovery callback error");
            return;
        }
        InnerDiscoveryCallback innerDiscoveryCallback = (InnerDiscoveryCallback) msg.obj;
        int subscribeId = msg.arg1;
        int errCode = msg.arg2;
        String reason = "";
        Bundle bundle = msg.getData();
        if (bundle != null) {
            reason = bundle.getString(ERR_DISCRIPTION);
        }
        if (errCode == DISCOVERY_SUCCESS) {
            LogUtil.i(TAG, new String[]{"reportDiscoveryResult, startDiscovery success. subscribeId: " + subscribeId});
            innerDiscoveryCallback.onDiscoverySuccess(subscribeId);
        } else {
            LogUtil.i(TAG, new String[]{"reportDiscoveryResult, startDiscovery fails. subscribeId: " + subscribeId
                    + ", FailReason: " + reason});
            innerDiscoveryCallback.onDiscoverFailed(subscribeId, reason);
        }
    }

    private void scanSuccess() {
        LogUtil.i(TAG, new String[]{"scanSuccess, use new sacn Results"});
        getCurrentResults();
    }

    /**
     * Reached both from a broadcast whose results were not updated and from startDiscovery when
     * the scan request is refused.
     */
    private void scanFailure() {
        LogUtil.i(TAG, new String[]{"sys reject scan: too often in 2min. will use current sys wifi list"});
        getCurrentResults();
    }

    /**
     * Reads the cached list, which getScanResultFromWifiManager never returns as null. Ignored
     * entries are stored with surrounding double quotes, so SSID MyAp is checked as "\"MyAp\"".
     */
    private void getCurrentResults() {
        List<ScanResult> scanResults = getScanResultFromWifiManager();
        Set<String> ignoredSsidSet = IgnoredSsidManager.getInstance().getIgnoredSsidList();
        for (ScanResult scanResult : scanResults) {
            if (ignoredSsidSet.contains("\"" + scanResult.SSID + "\"")) {
                LogUtil.i(TAG, new String[]{"device: " + CommonUtils.convertAnonymousStr(scanResult.SSID) + " in ignored list"});
                continue;
            }
            onDeviceFound(scanResult.SSID, scanResult.BSSID);
        }
    }

    /**
     * Routes an SSID one of two ways: SSIDs fully matching "RY-(.*)" are parsed locally and
     * matched on capability; all others go through configuration lookup and product-id matching.
     */
    private void onDeviceFound(String device, String bssid) {
        if (TextUtils.isEmpty(device)) {
            LogUtil.e(TAG, "device null");
            return;
        }
        if (device.matches("RY-(.*)")) {
            LogUtil.d(TAG, "find device: " + CommonUtils.convertAnonymousStr(device));
            DeviceInfo deviceInfo = createDeviceInfo(device);
            // Malformed "RY-" SSIDs are dropped here and never reach the configuration path.
            if (deviceInfo == null) {
                return;
            }

            synchronized (MLINK_SUBSCRIBE_LOCK) {
                // For each module, subscriptions with a product id are skipped because they are
                // served by the configuration path. The first remaining subscription whose
                // capability appears in the device's capability list marks the module as matched.
                for (Map.Entry<String, List<SubscribeInfo>> entry : mMLinkSubscribeInfoMap.entrySet()) {
                    /**
                     * 0, not found.
                     * 1, found.
                     */
                    int findFlag = 0;

                    List<SubscribeInfo> subscribeInfoList = entry.getValue();
                    String moduleName = entry.getKey();

                    for (SubscribeInfo subscribeInfo : subscribeInfoList) {
                        if (!TextUtils.isEmpty(subscribeInfo.getProductId())) {
                            LogUtil.i(TAG, new String[]{"onDeviceFound, productId: "
                                    + subscribeInfo.getProductId()});
                            continue;
                        }
                        if (matchMLinkSubcribeInfo(deviceInfo, subscribeInfo)) {
                            findFlag = 1;
                            break;
                        }
                    }

                    InnerDiscoveryCallback callback = mMLinkDiscoveryCallbackMap.get(moduleName);

                    LogUtil.i(TAG, new String[]{"onDeviceFound, moduleName = " + moduleName});

                    // A matched module gets one onDeviceFound, however many of its subscriptions
                    // match, and only if it still has a callback.
                    if (findFlag == 1 && callback != null) {
                        String deviceIdHash = deviceInfo.getDevIdHash();
                        LogUtil.i(TAG, new String[]{"onDeviceFound, deviceIdLen=" + deviceIdHash.length()
                                + ", device Id=" + deviceIdHash.substring(0, deviceIdHash.length() / 2) + "******"});
                        // A fresh DeviceInfo is built for each callback rather than passing the
                        // shared instance used for matching.
                        DeviceInfo devInfo = createDeviceInfo(device);
                        if (devInfo != null) {
                            callback.onDeviceFound(devInfo);
                            LogUtil.d(TAG, "onDeviceFound success");
                        }

                    }
                }
            }
        } else {
            if (TextUtils.isEmpty(device)) {
                return;
            }
            matchOtherProtocolsDevices(device, bssid);
        }
    }

    /**
     * Synchronized on the instance. The configuration map is keyed by SSID with product info as
     * value. AP_VIDEO devices are handed to DeviceFoundCache while its isIsFirstGetList is false;
     * otherwise, ignored AP_VIDEO SSIDs are skipped and the rest are matched against
     * subscriptions.
     */
    private synchronized void matchOtherProtocolsDevices(@NonNull String device, String bssid) {
        if (TextUtils.isEmpty(device)) {
            return;
        }
        Map<String, NetworkProductInfo> products = getProductIdMap(device, bssid);
        if (products == null || products.isEmpty()) {
            return;
        }
        for (Map.Entry<String, NetworkProductInfo> entry : products.entrySet()) {
            DeviceInfo deviceInfo = createDeviceInfo(entry.getKey(), entry.getValue().getProductId(), entry.getValue().getBssid());
            // Returning here, rather than continuing, leaves any remaining map entries unprocessed
            // for this SSID.
            if (deviceInfo == null) {
                LogUtil.e(TAG, "deviceInfo is null");
                return;
            }
            if (deviceInfo.getDeviceType() == DeviceType.AP_VIDEO && !DeviceFoundCache.getInstance().isIsFirstGetList()) {
                DeviceFoundCache.getInstance().cacheFoundDeviceInfo(sContext, deviceInfo);
            } else {
                // Quoted the same way as in getCurrentResults so it can be compared with the
                // ignored set.
                final String finalSsid = "\"" + deviceInfo.getSsid() + "\"";
                Set<String> ignoredSsidSet = IgnoredSsidManager.getInstance().getIgnoredSsidList();
                if (deviceInfo.getDeviceType() == DeviceType.AP_VIDEO && ignoredSsidSet.contains(finalSsid)) {
                    LogUtil.d(TAG, "ignoredSsidList contain current find ssid");
                    continue;
                }
                matchProductIdAndReportDevice(deviceInfo);
            }
        }
    }

    /**
     * Public entry point as well, so devices built elsewhere can be pushed to subscribers. Modules
     * with an empty id, no subscriptions or no callback are skipped.
     */
    public void matchProductIdAndReportDevice(@NonNull DeviceInfo deviceInfo) { //match modulename productId
        synchronized (MLINK_SUBSCRIBE_LOCK) {
            for (Map.Entry<String, List<SubscribeInfo>> entry : mMLinkSubscribeInfoMap.entrySet()) {
                String moduleName = entry.getKey();
                List<SubscribeInfo> subscribeInfoList = entry.getValue();
                InnerDiscoveryCallback callback = mMLinkDiscoveryCallbackMap.get(moduleName);
                if (TextUtils.isEmpty(moduleName) || subscribeInfoList == null ||
                        subscribeInfoList.size() == 0 || callback == null) {
                    continue;
                }
                reportDevice(deviceInfo, subscribeInfoList, callback);
            }
        }
    }

    /**
     * Calls the callback once per matching subscription. A subscription matches when it has no
     * product id or the same one as the device, so a module with one empty-id and one same-id
     * subscription receives the device twice.
     */
    private void reportDevice(@NonNull DeviceInfo deviceInfo, List<SubscribeInfo> subscribeInfoList,
                              InnerDiscoveryCallback callback) {
        for (SubscribeInfo subscribeInfo : subscribeInfoList) {
            String productId = subscribeInfo.getProductId();
            if (TextUtils.isEmpty(productId) || productId.equals(deviceInfo.getProductId())) {
                callback.onDeviceFound(deviceInfo);
            }
        }
    }

    @NonNull
    private String getProductId(@NonNull String ssid) {
        String productId = ConfigJsonManager.getInstance(sContext).
                getProductIdByName(4, ssid);
        Log.d(TAG, "get product name=" + CommonUtils.convertAnonymousStr(ssid) + ", id=" + productId);
        return productId == null ? "" : productId;
    }

    /**
     * May return null or an empty map; matchOtherProtocolsDevices treats both as no match.
     */
    private Map<String, NetworkProductInfo> getProductIdMap(@NonNull String ssid, String bssid) {
        Map<String, NetworkProductInfo> productId = ConfigJsonManager.getInstance(sContext).
                getProductIdMapByName(4, ssid, bssid);
        Log.d(TAG, "get product name=" + CommonUtils.convertAnonymousStr(ssid)
                + ",bssid:" + CommonUtils.convertAnonymousStr(bssid));
        return productId;
    }

    /**
     * Matches only on capability: true when the subscription's capability is in the device's
     * capability list; null arguments give false.
     */
    private static boolean matchMLinkSubcribeInfo(DeviceInfo deviceInfo, SubscribeInfo subscribeInfo) {
        LogUtil.i(TAG, new String[]{"matchMLinkSubcribeInfo"});
        if (deviceInfo == null || subscribeInfo == null) {
            LogUtil.e(TAG, "matchMLinkSubcribeInfo, input has null");
            return false;
        }

        if ((deviceInfo.getCapabilityList()).contains(subscribeInfo.getCapability())) {
            return true;
        }
        LogUtil.i(TAG, new String[]{"matchMLinkSubcribeInfo, not match capability"});
        return false;
    }

    /**
    * Refresh SubscribeInfo.
    */
    @VisibleForTesting
    protected synchronized void refreshDiscoverConfigurations(
        ConcurrentHashMap<String, DiscoverConfiguration> configurationsMap) {
        Context applicationContext = SystemUtils.getMyContext();
        if (applicationContext == null) {
            return;
        }
        ConfigJsonManager.getInstance(applicationContext).updateConfig();

        Map<String, List<String>> modulePatternListMap = ConfigJsonManager.getInstance(applicationContext).
                getStringList(ConfigKeyType.ALL_MATCH_PATTERN);
        Map<String, String> moduleMatchRuleMap = ConfigJsonManager.getInstance(applicationContext).
                getString(ConfigKeyType.ALL_MATCH_RULE);
        Map<String, Integer> moduleDiscoveryTypeMap = ConfigJsonManager.getInstance(applicationContext).
                getInteger(ConfigKeyType.ALL_DISCOVERY_TYPE);
        if (modulePatternListMap == null || moduleMatchRuleMap == null || moduleDiscoveryTypeMap == null) {
            return;
        }

        for (String key : modulePatternListMap.keySet()) {
            List<String> patternListVal = modulePatternListMap.get(key);
            String matchRuleVal = moduleMatchRuleMap.get(key);
            Integer discoveryTypeVal = moduleDiscoveryTypeMap.get(key);
            if (patternListVal == null || patternListVal.size() == 0
                    || TextUtils.isEmpty(matchRuleVal) || discoveryTypeVal == null) {
                continue;
            }

            int discoveryType = discoveryTypeVal;
            configurationsMap.put(key, new DiscoverConfiguration(
                    key, patternListVal, matchRuleVal, discoveryType));
        }
    }

    /**
     * Looks up WifiManager through sContext on first use, under MLINK_WIFI_MANAGER_LOCK so
     * concurrent callers set the static once; false means it is still unavailable.
     */
    @VisibleForTesting
    protected boolean checkWifiManager() {
        synchronized (MLINK_WIFI_MANAGER_LOCK) {
            if (sWifiManager == null) {
                LogUtil.e(TAG, "sWifiManager null");
                sWifiManager = (WifiManager) sContext.getSystemService(Context.WIFI_SERVICE);
            }

            if (sWifiManager == null) {
                LogUtil.e(TAG, "retry get sWifiManager failed");
                return false;
            }
            return true;
        }
    }

    /**
     * False when WifiManager is unavailable or the system refuses the scan request; callers then
     * fall back to cached results.
     */
    @VisibleForTesting
    protected boolean startScanFromWifiManager() {
        if (!checkWifiManager()) {
            return false;
        }
        return sWifiManager.startScan();
    }

    @NonNull
    @VisibleForTesting
    protected List<ScanResult> getScanResultFromWifiManager() {
        if (!checkWifiManager()) {
            return new ArrayList<>();
        }
        List<ScanResult> scanResults = sWifiManager.getScanResults();
        if (scanResults == null) {
            LogUtil.e(TAG, "getScanResults null");
            scanResults = new ArrayList<>();
        }
        return scanResults;
    }
}
