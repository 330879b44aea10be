/*
 * Runs CoAP discovery of shelf devices for named modules and reports matching devices to each
 * module's callback. startDiscovery records a module's SubscribeInfo and callback. The first
 * module either starts a native discovery from CoapDeviceMatcher's scan info or joins the running
 * one. A module that calls again gets its cached devices replayed. onDeviceFound and
 * removeSubscribeInfo post messages to a HandlerThread. There, a device response is matched to a
 * product, turned into a DeviceInfo and reported to each module whose subscriptions ask for its
 * capability. The four per-module maps and mConnectionId are shared state, changed under
 * MLINK_SUBSCRIBE_LOCK.
 */
package com.hihonor.hwddmp.discover;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.hihonor.hwddmp.configmanage.CoapDeviceMatcher;
import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.configmanage.ProductCoapMatchRule;
import com.hihonor.hwddmp.configmanage.ScanInfo;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

/**
 * Process-wide singleton: one native discovery, identified by mConnectionId, is shared by every
 * module that subscribes.
 */
public class MLinkCoapShelfDiscovery {
    private static final String TAG = "MLinkCoapShelfDiscovery";

    /**
     * Bundle key under which notifyDiscoveryResult stores the failure text that
     * reportDiscoveryResult reads back.
     */
    private static final String ERR_DISCRIPTION = "ErrorDescription";
    /**
     * Appended after the local IP with its last octet removed, giving the subnet broadcast target
     * for "broadcast" scans.
     */
    private static final String BROADCAST_SUB_ADDRESS = ".255";
    /**
     * Responses reported from this address are dropped in onDeviceFoundInner and never become
     * devices.
     */
    private static final String COAP_DISCOVERY_MULTICAST_ADDRESS = "238.238.238.238";

    /**
     * Internal result codes for updateSubscribeInfo and the stopDiscovery overloads;
     * startDiscovery returns ReportEvent codes instead.
     */
    private static final int ERROR = -1;
    private static final int SUCCESS = 0;
    
    /**
     * Values handed to setCoapCode; transferJniShelfCoapInfo maps only the "GET" and "POST"
     * request types of a ScanInfo.
     */
    private static final int COAP_TYPE_GET = 1;
    private static final int COAP_TYPE_POST = 2;
    private static final int COAP_TYPE_PUT = 3;
    private static final int COAP_TYPE_DELETE = 4;

    /**
     * COAP_CODE_NON is the value passed to setCoapType for every discovery entry built in
     * transferJniShelfCoapInfo.
     */
    private static final int COAP_CODE_CON = 0;
    private static final int COAP_CODE_NON = 1;
    private static final int COAP_CODE_ACK = 1;
    private static final int COAP_CODE_RST = 1;

    private static final int REQUEST_CODE = 1;

    /**
     * Size thresholds used by stopDiscovery to decide when the caller is the last user, so the
     * native discovery itself must be stopped.
     */
    private static final int ONLY_ONE_MODULE_DISCOVERING = 1;
    private static final int ONLY_ONE_SUBSCRIBE_INFO_DISCOVERING = 1;
    /**
     * mConnectionId holds this value while no native discovery runs; native start results of zero
     * or below count as failure, so a live id is always positive.
     */
    private static final int NOT_CONNECTED_ID = 0;
    /**
     * CAP_MLINK_BIND is the single byte stored as custom data for Capability.MLINK_BIND in
     * createShelfDeviceInfo.
     */
    private static final int CAP_MLINK_NET = 0;
    private static final int CAP_MLINK_BIND = 1;

    /**
     * Message.what codes understood by MLinkHandler.
     */
    private static final int DISCOVERY_RESULT = 3;
    private static final int REMOVE_SUBSCRIBE_INFO = 5;
    private static final int ON_DEVICE_FOUND = 6;

    /**
     * Static lock taken by the static helpers that read subscriptions and invoke callbacks.
     * onDeviceFoundInner and startDiscovery take it while already holding MLINK_SUBSCRIBE_LOCK, so
     * keep that order when adding code.
     */
    private static final Object MLINK_DISCOVERY_LOCK = new Object();
    /**
     * Guards the per-module maps, the subscription lists inside them and mConnectionId across
     * public calls and handler-thread work.
     */
    private final Object MLINK_SUBSCRIBE_LOCK = new Object();
    /**
     * Keeps sendMessage from posting to a handler that freeHandler is clearing at the same moment.
     */
    private final Object MLINK_HANDLER_LOCK = new Object();

    /**
     * Volatile so the unlocked null check in getInstance sees a fully constructed instance.
     */
    private static volatile MLinkCoapShelfDiscovery sSingleton;
    /**
     * Used for Wi-Fi lookups. It is set only when the singleton is built, so a context passed to
     * later getInstance calls is ignored. onDestroy nulls it.
     */
    private static Context sContext;
    private MLinkHandler mMLinkHandler = null;
    private HandlerThread mMLinkThread = null;
    /**
     * Module name to a map of device IP to the last response and router MAC seen from it. Only
     * modules with an entry here are notified by onDeviceFoundInner, and the cache is replayed
     * when a module subscribes again.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, ReportDeviceInfo>> mDeviceMap = new ConcurrentHashMap<>();
    /**
     * One callback per module; a later startDiscovery for the same module replaces it.
     */
    private ConcurrentHashMap<String, InnerDiscoveryCallback> mMLinkDiscoveryCallbackMap = new ConcurrentHashMap<>();
    /**
     * Active subscriptions per module. The map's size is the number of discovering modules, and
     * stopDiscovery relies on that count.
     */
    private ConcurrentHashMap<String, List<SubscribeInfo>> mMLinkSubscribeInfoMap = new ConcurrentHashMap<>();
    /**
     * Per-module copy of the native connection id. Every entry equals mConnectionId at the time
     * the module joined.
     */
    private ConcurrentHashMap<String, Integer> mDiscoveryConnectionMap = new ConcurrentHashMap<>();
    /**
     * Id of the one native discovery shared by all modules. It is set in saveCoapNativeInfo and
     * reset when the last subscription stops or when all state is removed.
     */
    private int mConnectionId = NOT_CONNECTED_ID;
    private static String localIp = "";

    /**
     * The handler thread is started before the context is stored, so messages can be queued as
     * soon as the instance exists.
     */
    private MLinkCoapShelfDiscovery(Context context) {
        initHandler();
        sContext = context;
    }

    /**
     *  单例模式
     */
    public static MLinkCoapShelfDiscovery getInstance(Context context) {
        // Double-checked locking: the synchronized block is entered only while no instance exists.
        // After onDestroy nulls sSingleton, the next call builds a fresh instance with a new
        // thread.
        if (sSingleton == null) {
            synchronized (MLinkCoapShelfDiscovery.class) {
                if (sSingleton == null) {
                    sSingleton = new MLinkCoapShelfDiscovery(context);
                }
            }
        }
        return sSingleton;
    }
    /**
     * 初始化handler
     */
    private void initHandler() {
        // A thread is created only when none exists or the old one has died, and the handler is
        // rebound to the new looper. All messages are therefore handled one at a time on this
        // thread.
        if (this.mMLinkThread == null || !this.mMLinkThread.isAlive()) {
            this.mMLinkThread = new HandlerThread(TAG);
            this.mMLinkThread.start();
            mMLinkHandler = new MLinkHandler(this.mMLinkThread.getLooper());
        }
    }
    /**
     * 释放handlerthread
     */
    private void freeHandler() {
        // quit stops the looper, so messages still queued at this point are not handled.
        if (mMLinkThread != null) {
            mMLinkThread.quit();
            mMLinkThread = null;
        }
        // With the handler nulled under its lock, later sendMessage calls log and drop their
        // message instead of posting.
        synchronized (MLINK_HANDLER_LOCK) {
            if (mMLinkHandler != null) {
                mMLinkHandler = null;
            }
        }
    }

    /**
     * 释放handler线程并清除单例
     */
    public void onDestroy() {
        // Releases the thread and the singleton reference; the next getInstance call starts over
        // with a new instance.
        LogUtil.i(TAG, new String[]{"onDestroy"});
        freeHandler();
        sContext = null;
        sSingleton = null;
    }

    /**
     * 设置货架coap匹配规则
     */
    public List<String> setConfigCoapShelfRule(List<ProductCoapMatchRule> coapMatchRules) {
        // Passes the rules straight to CoapDeviceMatcher and returns its list unchanged.
        return CoapDeviceMatcher.getInstance().recordConfigCoapShelfRule(coapMatchRules);
    }

    /**
     * 开始定向扫描
     */
    public int startDiscovery(String moduleName, SubscribeInfo subscribeInfo,
            InnerDiscoveryCallback innerDiscoveryCallback) {
        // Any null argument is rejected before locking, with the ILLEGAL_PARAMETERS code.
        if (moduleName == null || subscribeInfo == null || innerDiscoveryCallback == null) {
            LogUtil.e(TAG, "startDiscovery, input is null");
            return ReportEvent.DiscoveryErrorCode.ILLEGAL_PARAMETERS.getErrorCode();
        }

        synchronized (MLINK_SUBSCRIBE_LOCK) {
            // "First" is decided from the callback map before updateSubscribeInfo registers the
            // module, since afterwards the module is always present.
            boolean moduleFirst = false;
            if (!mMLinkDiscoveryCallbackMap.containsKey(moduleName)) {
                moduleFirst = true; // 模块首次扫描
            }
            int result = updateSubscribeInfo(moduleName, subscribeInfo, innerDiscoveryCallback);
            if (result == ERROR) {
                LogUtil.e(TAG, "startDiscovery, updateSubscribeInfo fails");
                return ReportEvent.DiscoveryErrorCode.UPDATE_SUBSCRIBE_INFO_FAILED.getErrorCode();
            }

            LogUtil.i(TAG, new String[]{"startShelfDiscovery, moduleName: "
                + DeviceInfoUtils.toBehindHalfStrForPrint(moduleName) + ", subscribeId: "
                + subscribeInfo.getSubscribeId() + "isFirst:" + moduleFirst});

            // A new module starts or joins the native discovery. For a known module, e.g. module A
            // adding subscribeId 2, nothing native happens and A's cached devices are replayed
            // against its now larger subscription list.
            if (moduleFirst) {
                return moduleFirstCoapDiscovery(moduleName, subscribeInfo, innerDiscoveryCallback);
            } else {
                // mDeviceMap has no entry for a module whose native start never succeeded;
                // syncDeviceInfo then only logs.
                syncDeviceInfo(moduleName, mDeviceMap.get(moduleName));
                LogUtil.i(TAG, new String[] {DeviceInfoUtils.toBehindHalfStrForPrint(moduleName) +
                        " report this module found devices"});
                return ReportEvent.DiscoveryErrorCode.DISCOVEY_SUCCESS.getErrorCode();
            }
        }
    }

    /**
     * 停止定向扫描
     */
    int stopDiscovery(String moduleName) {
        // Stops every subscription of a module at once. A null module gives ERROR, and a module
        // without a connection id has its leftovers cleared and also gives ERROR.
        if (moduleName == null) {
            LogUtil.e(TAG, "stopDiscovery, input is null");
            return ERROR;
        }
        LogUtil.i(TAG, new String[]{TextBuilders.appendToBuilder(moduleName,
            new StringBuilder("stopDiscovery, moduleName: "))});

        synchronized (MLINK_SUBSCRIBE_LOCK) {
            if (mDiscoveryConnectionMap.get(moduleName) == null) {
                LogUtil.e(TAG, "stopDiscovery, discoverConnectionId  is null");
                clearModuleRequest(moduleName);
                return ERROR;
            }

            // The native discovery is stopped only when this module is the only one discovering.
            // With modules A and B active the size is 2, so only A's entries are removed. If the
            // native stop fails, A's state is kept and ERROR is returned.
            if (mMLinkSubscribeInfoMap.size() == ONLY_ONE_MODULE_DISCOVERING) {
                int result = MLinkCoapNative.nativeStopDiscovery(
                    mDiscoveryConnectionMap.get(moduleName));
                if (result != 0) {
                    LogUtil.e(TAG, "stop module: " + DeviceInfoUtils.toBehindHalfStrForPrint(moduleName) + " failed");
                    return ERROR;
                }
                mConnectionId = NOT_CONNECTED_ID;
            }

            clearModuleRequest(moduleName);
        }
        LogUtil.i(TAG, new String[]{TextBuilders.appendToBuilder(moduleName,
            new StringBuilder("stopDiscovery success, moduleName: "))});

        return SUCCESS;
    }


    /**
     * 停止定向扫描
     */
    public int stopDiscovery(String moduleName, int subscribeId) {
        if (moduleName == null) {
            LogUtil.e(TAG, "stopDiscovery, input is null");
            return ERROR;
        }
        LogUtil.i(TAG, new String[]{"stopDiscovery, moduleName: "
            + DeviceInfoUtils.toBehindHalfStrForPrint(moduleName) + " subscribeId: " + subscribeId});
        synchronized (MLINK_SUBSCRIBE_LOCK) {
            if (mMLinkSubscribeInfoMap.containsKey(moduleName) == false) {
                LogUtil.i(TAG, new String[]{"stopDiscovery, there is no moduleName: "
                    + DeviceInfoUtils.toBehindHalfStrForPrint(moduleName) + " subscribeId: "
                    + subscribeId + " has stopped"});
                return SUCCESS;
            }

            List<SubscribeInfo> subList = mMLinkSubscribeInfoMap.get(moduleName);
            // A module key mapped to a null list is dropped and treated as stopped.
            if (subList == null) {
                LogUtil.i(TAG, new String[]{"stopDiscovery, moduleName: "
                    + DeviceInfoUtils.toBehindHalfStrForPrint(moduleName) + " subscribeId: "
                    + subscribeId + " has stopped"});
                mMLinkSubscribeInfoMap.remove(moduleName);
                return SUCCESS;
            }

            // Without a connection id the module cannot be stopped natively, so all its state is
            // discarded and ERROR is returned.
            if (mDiscoveryConnectionMap.get(moduleName) == null) {
                LogUtil.e(TAG, "stopDiscovery: discoverConnectionId  is null");
                clearModuleRequest(moduleName);
                return ERROR;
            }

            LogUtil.i(TAG, new String[]{"stopDiscovery: module: "
                + DeviceInfoUtils.toBehindHalfStrForPrint(moduleName) + "list: " + subList});

            // there is only one request and this module contains only one subscribeInfo
            if (mMLinkSubscribeInfoMap.size() == ONLY_ONE_MODULE_DISCOVERING
                    && subList.size() == ONLY_ONE_SUBSCRIBE_INFO_DISCOVERING) {
                // In the single-subscription case an id that does not match returns SUCCESS and
                // leaves the list untouched. The loop below returns ERROR for the same situation
                // when the module has several subscriptions.
                if (subscribeId != subList.get(0).getSubscribeId()) {
                    LogUtil.i(TAG, new String[]{"stopDiscovery, there is no module: "
                        + DeviceInfoUtils.toBehindHalfStrForPrint(moduleName) + " with this subscribeId: " + subscribeId});
                    return SUCCESS;
                }

                LogUtil.i(TAG, new String[]{"stopDiscovery: nativeStopDiscovery"});
                // A failing native stop returns before the list is edited, so the subscription
                // remains registered.
                int result = MLinkCoapNative.nativeStopDiscovery(mDiscoveryConnectionMap.get(moduleName));
                if (result != 0) {
                    LogUtil.e(TAG, "stop module: " + DeviceInfoUtils.toBehindHalfStrForPrint(moduleName) + " failed");
                    return ERROR;
                }
                mConnectionId = NOT_CONNECTED_ID;
            }

            boolean findSubscribeId = false;
            // Removes only the first subscription with this id; updateSubscribeInfo keeps ids
            // unique within a module's list.
            Iterator<SubscribeInfo> iterator = subList.iterator();
            while (iterator.hasNext()) {
                SubscribeInfo subInfo = iterator.next();
                if (subInfo.getSubscribeId() == subscribeId) {
                    iterator.remove();
                    findSubscribeId = true;
                    break;
                }
            }

            if (!findSubscribeId) {
                LogUtil.i(TAG, new String[]{"stopDiscovery, moduleName: "
                    + DeviceInfoUtils.toBehindHalfStrForPrint(moduleName) + " subscribeId: "
                    + subscribeId + " has stopped"});
                return ERROR;
            }

            // The module's last subscription is gone, so its callback, connection id and device
            // cache are removed too.
            if (subList.isEmpty()) {
                clearModuleRequest(moduleName);
                LogUtil.i(TAG, new String[]{"stopDiscovery: remove moduleName: "
                    + DeviceInfoUtils.toBehindHalfStrForPrint(moduleName) + " subscribeId: " + subscribeId});
            }
        }
        LogUtil.i(TAG, new String[]{"stopDiscovery success, moduleName: "
            + DeviceInfoUtils.toBehindHalfStrForPrint(moduleName) + " subscribeId: " + subscribeId});

        return SUCCESS;
    }

    /**
     * With no live connection id a native discovery is started; otherwise the new module joins the
     * existing one.
     */
    private int moduleFirstCoapDiscovery(
            String moduleName, SubscribeInfo subscribeInfo, InnerDiscoveryCallback
            innerDiscoveryCallback) {
        if (mConnectionId == NOT_CONNECTED_ID) {
            return coapDiscoveryWithNoConnect(moduleName, subscribeInfo, innerDiscoveryCallback);
        } else {
            return coapDiscoveryWithOldConnect(moduleName);
        }
    }

    /**
     * Builds native scan entries from CoapDeviceMatcher's scan info and starts discovery. On any
     * failure the module registered by updateSubscribeInfo is removed again, so a retry counts as
     * a first call.
     */
    private int coapDiscoveryWithNoConnect(
            String moduleName, SubscribeInfo subscribeInfo, InnerDiscoveryCallback
            innerDiscoveryCallback) {
        LogUtil.i(TAG, new String[]{TextBuilders.appendToBuilder(moduleName,
            new StringBuilder("shelfCoapDiscoveryWithNoConnect: module: "))});
        ConcurrentHashMap<String, ScanInfo> shelfScanInfoMap =
            CoapDeviceMatcher.getInstance().getScanInfo(); // 信息放到这个map里
        List<ShelfCoapDiscoveryInfo> discoveryInfoList = transferJniShelfCoapInfo(shelfScanInfoMap);

        // A null list or an entry lacking option, payload or destination stops the start. An empty
        // list passes this check.
        if (listElementInvalid(discoveryInfoList)) {
            clearModuleRequest(moduleName);
            return ReportEvent.DiscoveryErrorCode.COAP_LIST_ELEMENT_INVALID_FAIL.getErrorCode();
        }

        int connectId = MLinkCoapNative.nativeStartShelfCoapDiscovery(discoveryInfoList);
        // The native result doubles as the error code: zero or below is returned to the caller
        // unchanged.
        if (connectId <= 0) {
            clearModuleRequest(moduleName);
            LogUtil.e(TAG, DeviceInfoUtils.toBehindHalfStrForPrint(moduleName)
                + " native start discovery failed："
                + connectId);
            return connectId;
        }
        // Recording the id here makes later modules take the join path in
        // moduleFirstCoapDiscovery.
        saveCoapNativeInfo(moduleName, connectId);
        LogUtil.i(TAG, new String[]{DeviceInfoUtils.toBehindHalfStrForPrint(moduleName)
            + " native start discovery success"});
        return ReportEvent.DiscoveryErrorCode.DISCOVEY_SUCCESS.getErrorCode();
    }

    /**
     * Joins the running native discovery. The new module's cache is seeded from the first entry of
     * mDeviceMap, in the map's iteration order, and those devices are replayed at once. Then the
     * shared discovery is reset.
     */
    private int coapDiscoveryWithOldConnect(String moduleName) {
        LogUtil.i(TAG, new String[]{TextBuilders.appendToBuilder(moduleName,
            new StringBuilder("coapDiscoveryWithOldConnect: module: "))});
        Iterator<Map.Entry<String, ConcurrentHashMap<String, ReportDeviceInfo>>> entries = mDeviceMap.entrySet().iterator();
        ConcurrentHashMap<String, ReportDeviceInfo> deviceMap = new ConcurrentHashMap<String, ReportDeviceInfo>();
        // With no module cached yet, the new module starts with an empty cache, which still makes
        // onDeviceFoundInner notify it.
        if (entries.hasNext()) {
            Map.Entry<String, ConcurrentHashMap<String, ReportDeviceInfo>> entry = entries.next();
            deviceMap.putAll(entry.getValue());
            mDeviceMap.put(moduleName, deviceMap);
            syncDeviceInfo(moduleName, deviceMap);
            LogUtil.i(TAG, new String[] {DeviceInfoUtils.toBehindHalfStrForPrint(moduleName) +
                    " sync other module found devices"});
        } else {
            mDeviceMap.put(moduleName, new ConcurrentHashMap<String, ReportDeviceInfo>());
        }
        // Stored before the reset call, so a failed reset returns its code with the module still
        // registered as discovering.
        mDiscoveryConnectionMap.put(moduleName, mConnectionId);
        LogUtil.i(TAG, new String[]{"startDiscovery: module: "
            + DeviceInfoUtils.toBehindHalfStrForPrint(moduleName) + ", discoverConnectionId: " + mConnectionId});

        // enter discovery status
        int result = MLinkCoapNative.nativeResetCoapDiscovery(mConnectionId);
        if (result != 0) {
            LogUtil.e(TAG, DeviceInfoUtils.toBehindHalfStrForPrint(moduleName) + " reset coap discovery failed");
            return result;
        }
        return ReportEvent.DiscoveryErrorCode.DISCOVEY_SUCCESS.getErrorCode();
    }

    /**
     * Runs on mMLinkThread, so device reports, result callbacks and state removal never overlap
     * with each other.
     */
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
            // Message codes other than the three listed are ignored.
            switch (msg.what) {
                case DISCOVERY_RESULT:
                    reportDiscoveryResult(msg);
                    break;

                case REMOVE_SUBSCRIBE_INFO:
                    removeSubscribeInfoInner(msg.arg1);
                    break;

                case ON_DEVICE_FOUND:
                    // onDeviceFound is the only sender of this code, and it always sets a
                    // JSONObject as obj.
                    onDeviceFoundInner((JSONObject) msg.obj);
                    break;
            }
        }
    }

    /**
     * Replays a module's cached devices: each stored response is matched to a product again,
     * rebuilt with its stored MAC and reported if any subscription of the module accepts it.
     * Entries whose response no longer matches a product are skipped without being removed.
     */
    private void syncDeviceInfo(String moduleName, ConcurrentHashMap<String, ReportDeviceInfo> deviceMap) {
        if (deviceMap == null) {
            LogUtil.e(TAG, TextBuilders.appendToBuilder(moduleName,
                new StringBuilder("syncDeviceInfo deviceMap is null, module is ")));
            return;
        }
        for (Map.Entry<String, ReportDeviceInfo> entry : deviceMap.entrySet()) {
            String ip = entry.getKey();
            ReportDeviceInfo deviceInfo = entry.getValue();
            String resultMsg = deviceInfo.getResMsg();
            String mac = deviceInfo.getMac();
            String prdId = CoapDeviceMatcher.getInstance().matchProduct(resultMsg);
            if (prdId == null) {
                LogUtil.e(TAG, "syncDeviceInfo prdId is null");
                continue;
            }
            // The partner id is looked up by product id from the JSON configuration; a missing
            // value is not checked here.
            String partnerId = ConfigJsonManager.getInstance(SystemUtils.getMyContext()).getString(ConfigKeyType.ALL_PARTNER_ID, prdId);
            DeviceInfo device = createShelfDeviceInfo(prdId, ip, mac, partnerId);
            if (device != null) {
                if (checkMatchOneSubcribeInfo(moduleName, device)) {
                    reportDeviceFound(moduleName, device);
                }
            }
        }
    }

    /**
     * Reads the subscription list through sSingleton under the static lock. A module key mapped to
     * null is removed and counts as no match. One matching subscription is enough.
     */
    private  static boolean checkMatchOneSubcribeInfo(String moduleName, DeviceInfo deviceInfo) {
        synchronized (MLINK_DISCOVERY_LOCK) {
            List<SubscribeInfo> retList = sSingleton.mMLinkSubscribeInfoMap.get(moduleName);
            if (retList == null) {
                LogUtil.e(TAG, "checkDeviceInfo: mMLinkSubscribeInfoMap get list is null");
                sSingleton.mMLinkSubscribeInfoMap.remove(moduleName);
                return false;
            }
            for (SubscribeInfo subInfo : retList) {
                if (matchMLinkSubcribeInfo(deviceInfo, subInfo)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Match means the subscription's capability is in the device's capability list.
     * createShelfDeviceInfo gives devices only MLINK_BIND, so only subscriptions for that
     * capability accept shelf devices.
     */
    private static boolean matchMLinkSubcribeInfo(DeviceInfo deviceInfo, SubscribeInfo subscribeInfo) {
        LogUtil.i(TAG, new String[]{"matchMLinkSubcribeInfo"});
        if (deviceInfo == null || subscribeInfo == null) {
            LogUtil.e(TAG, "matchMLinkSubcribeInfo, input has null");
            return false;
        }

        Capability capability = subscribeInfo.getCapability();
        List<Capability> capabilityList = deviceInfo.getCapabilityList();
        if (capabilityList.contains(capability)) {
            return true;
        }
        LogUtil.i(TAG, new String[]{"matchMLinkSubcribeInfo, not match capability"});
        return false;
    }

    /**
     * Adds the subscription to the module's list. An entry with the same id is removed first, so
     * re-adding id 1 to [1, 2] gives [2, 1]. The callback is always overwritten. The caller must
     * hold MLINK_SUBSCRIBE_LOCK because the list is a plain ArrayList.
     */
    private int updateSubscribeInfo(String moduleName, SubscribeInfo subscribeInfo,
        InnerDiscoveryCallback innerDiscoveryCallback) {
        if (mMLinkSubscribeInfoMap.containsKey(moduleName) == true) {
            List<SubscribeInfo> subList = mMLinkSubscribeInfoMap.get(moduleName);
            // A key mapped to null is dropped and reported as ERROR, so startDiscovery fails and
            // the next call sees the module as new.
            if (subList == null) {
                LogUtil.e(TAG, "updateSubscribeInfo, mSubscribeInfoMap error");
                mMLinkSubscribeInfoMap.remove(moduleName);
                return ERROR;
            }
            // if subscribeId exists, undo it
            Iterator<SubscribeInfo> iterator = subList.iterator();
            while (iterator.hasNext()) {
                int subscribId = subscribeInfo.getSubscribeId();
                SubscribeInfo sub = iterator.next();
                if (subscribId == sub.getSubscribeId()) {
                    LogUtil.i(TAG, new String[]{"updateSubscribeInfo, moduleName: "
                        + DeviceInfoUtils.toBehindHalfStrForPrint(moduleName) + " subscribeId: "
                        + subscribId + " is discovering"});
                    iterator.remove();
                    break;
                }
            }
            subList.add(subscribeInfo);
        } else {
            List<SubscribeInfo> subList = new ArrayList<>();
            subList.add(subscribeInfo);
            mMLinkSubscribeInfoMap.put(moduleName, subList);
        }
        mMLinkDiscoveryCallbackMap.put(moduleName, innerDiscoveryCallback);
        return SUCCESS;
    }

    /**
     * Packs callback, subscribe id and error code into a message, so the callback runs on the
     * handler thread instead of the caller's.
     */
    private void notifyDiscoveryResult(SubscribeInfo subscribeInfo,
        InnerDiscoveryCallback discoverCallback,
        ReportEvent.DiscoveryErrorCode errorCode, String errMsg) {
        if (subscribeInfo == null || discoverCallback == null || errorCode == null) {
            LogUtil.e(TAG, "notifyDiscoveryResult, input is null");
            return;
        }
        Message msg = Message.obtain();
        msg.what = DISCOVERY_RESULT;
        msg.obj = discoverCallback;
        msg.arg1 = subscribeInfo.getSubscribeId();
        msg.arg2 = errorCode.getErrorCode();
        Bundle bundle = new Bundle();
        bundle.putString(ERR_DISCRIPTION, errMsg);
        msg.setData(bundle);
        sendMessage(msg);
    }

    /**
     * Only DISCOVEY_SUCCESS leads to onDiscoverySuccess; every other code goes to onDiscoverFailed
     * with the description taken from the bundle.
     */
    private void reportDiscoveryResult(Message msg) {
        if (msg == null) {
            LogUtil.e(TAG, "reportDiscoveryResult, msg is null");
            return;
        }
        // The instanceof check also rejects a null obj, so no callback is invoked for a malformed
        // message.
        if (!(msg.obj instanceof InnerDiscoveryCallback)) {
            LogUtil.e(TAG, "reportDiscoveryResult, discovery callback error");
            return;
        }
        InnerDiscoveryCallback callback = (InnerDiscoveryCallback) msg.obj;
        int subscribeId = msg.arg1;
        int errorCode = msg.arg2;
        String errMsg = "";
        Bundle bundle = msg.getData();
        if (bundle != null) {
            errMsg = bundle.getString(ERR_DISCRIPTION);
        }
        if (errorCode == ReportEvent.DiscoveryErrorCode.DISCOVEY_SUCCESS.getErrorCode()) {
            LogUtil.i(TAG, new String[]{TextBuilders.concat("reportDiscoveryResult, startDiscovery success. subscribeId: ",
                subscribeId)});
            callback.onDiscoverySuccess(subscribeId);
        } else {
            LogUtil.i(TAG, new String[]{"reportDiscoveryResult, startDiscovery fails. subscribeId: "
                + subscribeId + ", FailReason: " + errMsg});
            callback.onDiscoverFailed(subscribeId, errMsg);
        }
    }

    /**
     * Posts the removal to the handler thread. removeSubscribeInfoInner resets all discovery
     * state, whatever id it is given.
     */
    private static void removeSubscribeInfo(int subScribeId) {
        if (sSingleton == null) {
            LogUtil.e(TAG, "sSingleton is null");
            return;
        }
        Message msg = Message.obtain();
        msg.what = REMOVE_SUBSCRIBE_INFO;
        msg.arg1 = subScribeId;
        sSingleton.sendMessage(msg);
    }

    /**
     * Logs each module's connection id and subscriptions, then empties all four maps and marks the
     * native discovery as not connected.
     */
    private void removeSubscribeInfoInner(int subScribeId) {
        if (sSingleton == null) {
            LogUtil.e(TAG, "sSingleton is null");
            return;
        }
        synchronized (MLINK_SUBSCRIBE_LOCK) {
            for (Map.Entry<String, Integer> entry : mDiscoveryConnectionMap.entrySet()) {
                LogUtil.e(TAG, "removeSubscribeInfoInner: module: " + entry.getKey() +
                        ", discovery coap env: " + entry.getValue());
            }

            for (Map.Entry<String, List<SubscribeInfo>> entry : mMLinkSubscribeInfoMap.entrySet()) {
                LogUtil.e(TAG, "removeSubscribeInfoInner: module: " + entry.getKey() +
                        ", SubscribeInfo list: " + entry.getValue());
            }

            mMLinkSubscribeInfoMap.clear();
            mMLinkDiscoveryCallbackMap.clear();
            mDiscoveryConnectionMap.clear();
            mDeviceMap.clear();
            mConnectionId = NOT_CONNECTED_ID;
        }
    }

    /**
     * Copies the sender IP and the raw response into a JSON object so that matching and reporting
     * run on the handler thread. Nothing is queued when the singleton is gone or the JSON cannot
     * be built.
     */
    private static void onDeviceFound(String retMsg, String ip) {
        LogUtil.i(TAG, new String[]{"onDeviceFound enter."});
        if (sSingleton == null) {
            LogUtil.e(TAG, "sSingleton is null.");
            return;
        }
        JSONObject jsonAll = new JSONObject();
        try {
            jsonAll.put("ip", ip);
            jsonAll.put("info", retMsg);
        } catch (JSONException e) {
            LogUtil.e(TAG, "create device info json failed");
            return;
        }

        Message msg = Message.obtain();
        msg.what = ON_DEVICE_FOUND;
        msg.obj = jsonAll;
        sSingleton.sendMessage(msg);
    }

    /**
     * Turns one response into a device and offers it to every module with a device cache. Empty
     * fields and the multicast address are rejected first, and so is a response that matches no
     * product.
     */
    private void onDeviceFoundInner(JSONObject jsonAll) {
        LogUtil.i(TAG, new String[]{"onDeviceFoundInner enter."});

        if (sSingleton == null) {
            LogUtil.e(TAG, "sSingleton is null.");
            return;
        }

        String ip = null;
        String retMsg = null;
        try {
            ip = jsonAll.getString("ip");
            retMsg = jsonAll.getString("info");
        } catch (JSONException e) {
            LogUtil.e(TAG, "get info failed");
            return;
        }

        if (ip == null || ip.isEmpty() || COAP_DISCOVERY_MULTICAST_ADDRESS.equals(ip)
            || retMsg == null || retMsg.isEmpty()) {
            LogUtil.e(TAG, ExceptionFormatter.appendAndBuild(ip, new StringBuilder("info error: ")));
            return;
        }

        synchronized (MLINK_SUBSCRIBE_LOCK) {
            String prdId = CoapDeviceMatcher.getInstance().matchProduct(retMsg);
            if (prdId == null) {
                LogUtil.e(TAG, "onDeviceFoundInner prdId is null");
                return;
            }
            String partnerId = ConfigJsonManager.getInstance(SystemUtils.getMyContext())
                    .getString(ConfigKeyType.ALL_PARTNER_ID, prdId);
            // A module that subscribed while no cache entry existed, e.g. one whose native start
            // failed, is not in mDeviceMap and so receives nothing here.
            for (Map.Entry<String, ConcurrentHashMap<String, ReportDeviceInfo>> devices : mDeviceMap.entrySet()) {
                String moduleName = devices.getKey();
                LogUtil.i(TAG, new String[]{"module name: " + DeviceInfoUtils.toBehindHalfStrForPrint(moduleName)});
                // Read for each module, so the MAC is the router BSSID at the moment of reporting,
                // not the device's own address.
                String mac = getConnectedRouterMac();
                DeviceInfo device = createShelfDeviceInfo(prdId, ip, mac, partnerId);
                if (device != null) {
                    // 匹配该模块的订阅信息，匹配则上报
                    if (checkMatchOneSubcribeInfo(moduleName, device)) {
                        // The report comes before the duplicate check, so a device sending the
                        // same response twice is reported both times and stored once.
                        reportDeviceFound(moduleName, device);
                        // 判断该模块的设备表中是否已有ip和retMsg，没有则添加
                        ConcurrentHashMap<String, ReportDeviceInfo> deviceMap = devices.getValue();
                        // A cached entry is kept only when both IP and response match. A new
                        // response from a known IP replaces the old entry.
                        if (deviceMap.containsKey(ip) && (deviceMap.get(ip) != null)
                            && retMsg.equals(deviceMap.get(ip).getResMsg())) {
                            // this device exist
                            LogUtil.i(TAG, new String[]{"this device exist"});
                            continue;
                        }
                        LogUtil.i(TAG, new String[]{"coap save with ip: "
                            + DeviceInfoUtils.toBehindHalfStrForPrint(ip)});
                        deviceMap.put(ip, new ReportDeviceInfo(retMsg, mac));
                    }
                }
            }
        }
    }

    /**
     * Invokes the module's callback while holding the static lock; a module without a callback is
     * skipped silently.
     */
    private static void reportDeviceFound(String moduleName, DeviceInfo deviceInfo) {
        synchronized (MLINK_DISCOVERY_LOCK) {
            InnerDiscoveryCallback callback = sSingleton.mMLinkDiscoveryCallbackMap.get(moduleName);
            if (callback != null) {
                LogUtil.i(TAG, new String[]{"onDeviceFound, moduleName = " + DeviceInfoUtils.toBehindHalfStrForPrint(moduleName)});
                callback.onDeviceFound(deviceInfo);
            }
        }
    }

    /**
     * Returns the BSSID of the Wi-Fi access point currently connected, or an empty string if
     * context, service or connection info is missing. getBSSID itself may return null, and
     * createShelfDeviceInfo then rejects the device.
     */
    private static String getConnectedRouterMac() {
        if (sContext == null) {
            return "";
        }
        WifiManager wifiManager = (WifiManager) sContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return "";
        }
        return wifiInfo.getBSSID();
    }

    /**
     * Builds the device record reported to modules: a name derived from the product id, the device
     * IP on port 5683 as a MAGICLINK_COAP address, the router MAC as a COAP address, and the
     * single MLINK_BIND capability. A null product id, IP or MAC yields null.
     */
    private static DeviceInfo createShelfDeviceInfo(String prdId, String ip, String mac, String partnerId) {
        if (prdId == null || ip == null || mac == null) {
            LogUtil.e(TAG, "createDeviceInfo, input is null");
            return null;
        }
        String deviceName = CommonHelpers.concat(prdId.concat("::"), prdId);
        ArrayList<ConnectAddr> connectAddrs = new ArrayList<>();
        connectAddrs.add(new ConnectAddr(ConnectType.MAGICLINK_COAP, ip, 5683)); // magicLink 使用的端口号，5683
        connectAddrs.add(new ConnectAddr(ConnectType.COAP, mac));

        ArrayList<Capability> capabilities = new ArrayList<>();
        HashMap<Capability, byte[]> custDataMap = new HashMap<>();
        // Custom data for MLINK_BIND is this one byte, equal to 1.
        byte[] value = new byte[] {CAP_MLINK_BIND};
        capabilities.add(Capability.MLINK_BIND);
        custDataMap.put(Capability.MLINK_BIND, value);

        DeviceInfo.Builder deviceInfoBuilder = new DeviceInfo.Builder()
            .setPartnerId(partnerId) // 联盟ID
            .setDeviceName(deviceName) // 设备名
            .setConnectAddrs(connectAddrs) // 连接列表
            .setCapabilityList(capabilities) // 能力列表
            .setCustDataMap(custDataMap); // 定制化数据

        return deviceInfoBuilder.build();
    }

    /**
     * Converts each ScanInfo into a native discovery entry. An unknown request type leaves the
     * CoAP code unset. An unknown scan type leaves the destination unset, which listElementInvalid
     * then rejects. A null map gives an empty list.
     */
    private List<ShelfCoapDiscoveryInfo> transferJniShelfCoapInfo(ConcurrentHashMap<String,
        ScanInfo> scanInfoMap) {
        if (scanInfoMap == null) {
            return new LinkedList<>();
        }
        LinkedList<ShelfCoapDiscoveryInfo> scanInfoList = new LinkedList<>();
        for (Map.Entry<String, ScanInfo> entry : scanInfoMap.entrySet()) {
            ShelfCoapDiscoveryInfo info = new ShelfCoapDiscoveryInfo();
            // 填入coap消息类型
            String requestType = entry.getValue().getRequestType();
            switch (requestType) {
                case "GET":
                    info.setCoapCode(COAP_TYPE_GET);
                    break;

                case "POST":
                    info.setCoapCode(COAP_TYPE_POST);
                    break;

                default:
                    LogUtil.i(TAG, new String[]{"illegal requestType"});
                    break;
            }

            // 填入扫描类型
            String scanType = entry.getValue().getScanType();
            switch (scanType) {
                case "broadcast":
                    String localIp = getLocalIpAddress();
                    String localIpBroadCastAddress = getLocalIpBroadCastAddress(localIp);
                    info.setDstIpAddrLen(localIpBroadCastAddress.length());
                    info.setDstIpAddr(localIpBroadCastAddress);
                    break;

                default:
                    LogUtil.i(TAG, new String[]{"illegal scanType"});
                    break;
            }
            info.setCoapOption(entry.getValue().getRequestAddr());
            // Lengths are String.length character counts, handed to native together with the text.
            info.setCoapOptionLen(entry.getValue().getRequestAddr().length());
            info.setCoapPayload(entry.getValue().getScanData());
            info.setCoapPayloadLen(entry.getValue().getScanData().length());
            info.setCoapVersion(1);
            info.setCoapType(COAP_CODE_NON);
            scanInfoList.add(info);
        }

        return  scanInfoList;
    }

    /**
     * Posts under the handler lock and drops the message after freeHandler has run.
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

    /**
     * Returns true for a null list or for any entry whose option, payload or destination is empty
     * or has a length of zero or below. An empty list is valid.
     */
    private boolean listElementInvalid(List<ShelfCoapDiscoveryInfo> list) {
        if (list == null) {
            return true;
        }
        for (ShelfCoapDiscoveryInfo shelfScanInfo : list) {
            if (TextUtils.isEmpty(shelfScanInfo.getCoapOption())
                || TextUtils.isEmpty(shelfScanInfo.getCoapPayload())
                || TextUtils.isEmpty(shelfScanInfo.getDstIpAddr())
                || shelfScanInfo.getCoapOptionLen() <= 0 || shelfScanInfo.getCoapPayloadLen() <= 0
                || shelfScanInfo.getDstIpAddrLen() <= 0) {
                return true;
            }
        }
        return false;
    }
    /**
     * 获取本机IP
     */
    private static String getLocalIpAddress() {
        //retrieve WiFi ip address
        WifiManager wifiManager = (WifiManager) sContext.getSystemService(Context.WIFI_SERVICE);
        // Assumes a Wi-Fi service is available; only a missing connection info is handled, by
        // returning an empty string.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            LogUtil.e(TAG, "getLocalIpAddress: wifiInfo null");
            return "";
        }
        int ipAddress = wifiInfo.getIpAddress();
        return int2Ip(ipAddress); // 本机Ip
    }

    /**
     * int转IP
     */
    private static String int2Ip(int ipAddress) {
        // Emits the low byte first: 0x1701A8C0 gives 192.168.1.23. The final mask also drops the
        // sign bits that the arithmetic shift of the top byte brings in.
        return (ipAddress & 0xFF) + "."
                + ((ipAddress >> 8) & 0xFF) + "."
                + ((ipAddress >> 16) & 0xFF) + "."
                + (ipAddress >> 24 & 0xFF);
    }
    /**
     * 获取本机广播IP
     */
    private static String getLocalIpBroadCastAddress(String address) {
        // Replaces everything after the last dot with ".255". A null input gives null, and text
        // without a dot gives an empty string.
        if (address == null) {
            LogUtil.e(TAG, "local IP is null");
            return null;
        }
        if (address.lastIndexOf(".") < 0) {
            LogUtil.e(TAG, "local IP is invalid");
            return "";
        }
        return address.substring(0, address.lastIndexOf(".")) + BROADCAST_SUB_ADDRESS;
    }

    /**
     * Forgets one module in all four maps; the shared mConnectionId is left as it is, so other
     * modules keep using the native discovery.
     */
    private void clearModuleRequest(String moduleName) {
        if (moduleName == null) {
            return;
        }
        mMLinkSubscribeInfoMap.remove(moduleName);
        mMLinkDiscoveryCallbackMap.remove(moduleName);
        mDiscoveryConnectionMap.remove(moduleName);
        mDeviceMap.remove(moduleName);
    }


    /**
     * Records the new native id both as the shared id and for this module, and creates an empty
     * device cache, which is what makes onDeviceFoundInner report to this module.
     */
    private void saveCoapNativeInfo(String moduleName, int connectId) {
        mConnectionId = connectId;
        mDiscoveryConnectionMap.put(moduleName, connectId);
        mDeviceMap.put(moduleName, new ConcurrentHashMap<>());
        LogUtil.i(TAG, new String[]{"startDiscovery: module: " + DeviceInfoUtils.toBehindHalfStrForPrint(moduleName) +
                ", discoverConnectionId: " + connectId});
    }
    /**
     * Cached raw response and router MAC per device IP, kept so that syncDeviceInfo can rebuild
     * and replay the device later.
     */
    private class ReportDeviceInfo {
        private String resMsg;
        private String mac;

        public ReportDeviceInfo(String resMsg, String mac) {
            this.resMsg = resMsg;
            this.mac = mac;
        }

        public String getResMsg() {
            return resMsg;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public void setResMsg(String resMsg) {
            this.resMsg = resMsg;
        }
    }
}
