/*
 * Keeps one shared CoAP discovery session and fans its results out to several modules. Each module
 * is keyed by a name, called subscribeId in the public methods, and holds a list of SubscribeInfo
 * entries. startDiscovery registers a module's subscription and callback under
 * MLINK_SUBSCRIBE_LOCK. A module's first call either starts a native client session or reuses the
 * live connection id and resets it. Later calls replay the devices already cached for that module.
 * onDeviceFound posts each raw ip/info report to a HandlerThread, where it is parsed into a
 * DeviceInfo, matched by capability against every module's subscriptions, reported to the module's
 * callback and cached by ip. getInstance must run first because it stores the Context; onDestroy
 * quits the thread and drops the singleton.
 */
package com.hihonor.hwddmp.discover;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MLinkCoapDiscovery {
    /**
     * Static lock taken by reportDeviceFound and checkMatchOneSubcribeInfo. Every caller in this
     * class already holds MLINK_SUBSCRIBE_LOCK when it takes this one, so the order is always
     * subscribe lock first, then this lock.
     */
    private static final Object MLINK_DISCOVERY_LOCK = new Object();
    private static final int SUCCESS = 0;
    private static final String DEVICE_UDID = "id";
    private static final String ERR_DISCRIPTION = "ErrorDescription";
    /**
     * Number of trailing UDID characters sent in the discovery request. A UDID shorter than this
     * is sent as an empty id instead.
     */
    private static final int DEVICE_UDID_SUBSTRING_LENGTH = 6;
    private static final int ERROR = -1;
    private static final int ERR_PARAMETER_INVALID = 1;
    private static final int START_DISCOVERY_ERROR = -2;
    private static final int MODULE_DISCOVERING = -3;
    private static final int BUILD_REQUEST_ERR = -4;
    private static final int DISCOVERY_SUCCESS = 0;
    private static final int DISCOVERY_FAIL = -1;
    private static final String TAG = "MLinkCoapDiscovery";
    private static final int DISCOVERY_DELAY_MS = 6500;
    /**
     * Sentinel for mConnectionId. Only positive native connection ids are ever stored, because a
     * native start result of 0 or less is treated as failure, so a live id never equals this
     * value.
     */
    private static final int NOT_CONNECTED_ID = 0;
    /**
     * Values of the device's "canBinded" field: 0 maps to Capability.MLINK_NET and 1 to
     * Capability.MLINK_BIND; any other value gives the device no capability.
     */
    private static final int CAP_MLINK_NET = 0;
    private static final int CAP_MLINK_BIND = 1;
    private static Context sContext;
    private static volatile MLinkCoapDiscovery sSingleton;

    /**
     * Maps module name to (device ip -> raw info JSON string). onDeviceFoundInner only checks
     * modules that have an entry here, so a module receives devices only after its discovery start
     * has created that entry.
     */
    private static ConcurrentHashMap<String, ConcurrentHashMap<String, String>> mDeviceMap = new ConcurrentHashMap<>();
    /**
     * Maps module name to the native connection id that module started or reused. The stop methods
     * pass this id to nativeStopDiscovery and treat a missing id as a broken module state.
     */
    private static ConcurrentHashMap<String, Integer> mDiscoveryConnectionMap = new ConcurrentHashMap<>();
    /**
     * Last Wi-Fi address seen by checkLocalIp. It starts empty, so the first check that returns a
     * real address counts as a change.
     */
    private static String localIp = "";
    /**
     * Reports whose ip equals this group address are dropped in onDeviceFoundInner.
     */
    private static String COAP_DISCOVERY_MULTICAST_ADDRESS = "238.238.238.238";
    /**
     * Guards the subscription, callback, device and connection maps and mConnectionId. Both the
     * public start/stop calls and the handler thread take it, so their updates never interleave.
     */
    private final Object MLINK_SUBSCRIBE_LOCK = new Object();
    /**
     * Guards mMLinkHandler so sendMessage and removeMessages cannot use it while freeHandler is
     * setting it to null.
     */
    private final Object MLINK_HANDLER_LOCK = new Object();
    /**
     * Per module, the list of active subscriptions. updateSubscribeInfo replaces any entry with
     * the same subscribe id, so each id appears at most once per list.
     */
    private final ConcurrentHashMap<String, List<SubscribeInfo>> mMLinkSubscribeInfoMap = new ConcurrentHashMap<>();
    /**
     * One callback per module; a later startDiscovery for the same module overwrites it, so every
     * subscription of that module reports through the newest callback.
     */
    private final ConcurrentHashMap<String, InnerDiscoveryCallback> mMLinkDiscoveryCallbackMap =
            new ConcurrentHashMap<>();
    private SharedPreferences mSharedPreferences;
    private MLinkHandler mMLinkHandler = null;
    private HandlerThread mMLinkThread = null;
    /**
     * The single native connection that all modules share. While it is NOT_CONNECTED_ID, the next
     * first-time module starts a new native session; otherwise that module joins this one.
     */
    private int mConnectionId = NOT_CONNECTED_ID;

    private static final int REPEAT_TIMES = 60;

    /**
     * Message codes for MLinkHandler. DISCOVERY_CLIENT is instead the mode argument passed to
     * nativeStartDiscovery.
     */
    private static final int DISCOVERY_CLIENT = 0;
    private static final int DISCOVERY_SERVER = 2;
    private static final int DISCOVERY_RESULT = 3;
    private static final int STOP_DISCOVERY = 4;
    private static final int REMOVE_SUBSCRIBE_INFO = 5;
    private static final int ON_DEVICE_FOUND = 6;

    /**
     * Thresholds used by the stop methods: the native session is stopped only when the module
     * being stopped is the last one left (and, in the two-argument stop, holds its last
     * subscription).
     */
    private static final int ONLY_ONE_MODULE_DISCOVERING = 1;
    private static final int ONLY_ONE_SUBSCRIBE_INFO_DISCOVERING = 1;

    /**
     * Private so that instances come only from getInstance; init starts the handler thread and
     * stores the context.
     */
    private MLinkCoapDiscovery(Context context) {
        init(context);
    }

    /**
     * Double-checked locking on the volatile sSingleton. The context is used only when the
     * instance is created; later calls ignore their argument. After onDestroy sets sSingleton to
     * null, the next call builds a fresh instance with a new handler thread.
     */
    public static MLinkCoapDiscovery getInstance(Context context) {
        if (sSingleton == null) {
            synchronized (MLinkCoapDiscovery.class) {
                if (sSingleton == null) {
                    sSingleton = new MLinkCoapDiscovery(context);
                }
            }
        }
        return sSingleton;
    }

    /**
     * Quits the handler thread and clears sContext, so startDiscovery on an old reference returns
     * DISCOVER_SERVICE_NOT_INITIAL. The static mDeviceMap, mDiscoveryConnectionMap and localIp are
     * left as they are, so a later instance still sees them.
     */
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy.");
        freeHandler();
        sContext = null;
        sSingleton = null;
    }

    /**
     * 设备发布服务（不支持）
     *
     * @param serviceId 服务模块名
     * @param publishInfo 发布信息
     * @param publishCallback 发布结果回调
     * @return 始终返回-1
     */
    public int publishService(String serviceId, PublishInfo publishInfo, InnerPublishCallback publishCallback) {
        LogUtil.e(TAG, "publishService: not support!");
        return -1;
    }

    /**
     * Returns a ReportEvent discovery code, or a raw native code when the native start or reset
     * fails. Null arguments give ILLEGAL_PARAMETERS and a missing context gives
     * DISCOVER_SERVICE_NOT_INITIAL. Example: module A is started with subscribe id 7 and then with
     * id 9. The first call finds no callback for A and goes to moduleFirstCoapDiscovery. The
     * second call only replays A's cached devices and returns DISCOVEY_SUCCESS without touching
     * native code.
     */
    public int startDiscovery(String subscribeId,
                              SubscribeInfo subscribeInfo,
                              InnerDiscoveryCallback discoveryCallback) {
        if (subscribeId == null || subscribeInfo == null || discoveryCallback == null) {
            LogUtil.e(TAG, "startDiscovery, input is null");
            return ReportEvent.DiscoveryErrorCode.ILLEGAL_PARAMETERS.getErrorCode();
        }
        if (sContext == null) {
            LogUtil.e(TAG, "startDiscovery, context is null");
            return ReportEvent.DiscoveryErrorCode.DISCOVER_SERVICE_NOT_INITIAL.getErrorCode();
        }
        boolean isFirstDiscovery;
        int errorCode;
        synchronized (MLINK_SUBSCRIBE_LOCK) {
            // Runs before any state change. When the Wi-Fi address differs from the last one seen,
            // every keepalive device is marked offline.
            checkLocalIp(sContext);
            // Must be read before updateSubscribeInfo, because that call puts the callback in
            // place and would make every call look like a repeat.
            isFirstDiscovery = !mMLinkDiscoveryCallbackMap.containsKey(subscribeId);
            if (updateSubscribeInfo(subscribeId, subscribeInfo, discoveryCallback) == -1) {
                LogUtil.e(TAG, "startDiscovery, updateSubscribeInfo fails");
                return ReportEvent.DiscoveryErrorCode.UPDATE_SUBSCRIBE_INFO_FAILED.getErrorCode();
            }
            LogUtil.i(TAG, "startDiscovery, moduleName: " + DeviceInfoUtils.toBehindHalfStrForPrint(subscribeId)
                    + ", subscribeId: " + subscribeInfo.getSubscribeId() + "isFirst:" + isFirstDiscovery);
            if (isFirstDiscovery) {
                errorCode = moduleFirstCoapDiscovery(subscribeId, subscribeInfo, discoveryCallback);
            } else {
                // Replays the module's cached devices to the newly stored callback, filtered by
                // its current subscriptions. syncDeviceInfo returns quietly when the module has no
                // cache entry.
                syncDeviceInfo(subscribeId, mDeviceMap.get(subscribeId));
                LogUtil.i(TAG,
                        DeviceInfoUtils.toBehindHalfStrForPrint(subscribeId) + " report this module found devices");
                errorCode = ReportEvent.DiscoveryErrorCode.DISCOVEY_SUCCESS.getErrorCode();
            }
        }
        return errorCode;
    }

    /**
     * Removes one subscription (discovertId) from a module. The native session is stopped only
     * when this module holds the last remaining subscription of all. Example: only module A with
     * [7]. stop(A, 7) calls nativeStopDiscovery, resets mConnectionId, removes 7 and, since the
     * list is now empty, clears A entirely. stop(A, 8) returns SUCCESS and changes nothing. When
     * two modules are active, stop only removes the entry and the native session keeps running.
     */
    public int stopDiscovery(String subscribeId, int discovertId) {
        if (subscribeId == null) {
            LogUtil.e(TAG, "stopDiscovery, input is null");
            return ERROR;
        }
        LogUtil.i(TAG, "stopDiscovery, moduleName: " + DeviceInfoUtils.toBehindHalfStrForPrint(subscribeId)
                + " subscribeId: " + discovertId);
        synchronized (MLINK_SUBSCRIBE_LOCK) {
            // A module with no subscription list counts as already stopped, so a repeated stop
            // returns SUCCESS.
            if (!mMLinkSubscribeInfoMap.containsKey(subscribeId)) {
                LogUtil.i(TAG, "stopDiscovery, there is no moduleName: "
                            + DeviceInfoUtils.toBehindHalfStrForPrint(subscribeId) + " subscribeId: "
                            + discovertId + " has stopped");
                return SUCCESS;
            }
            List<SubscribeInfo> tempList = mMLinkSubscribeInfoMap.get(subscribeId);
            if (tempList == null) {
                LogUtil.i(TAG, "stopDiscovery, moduleName: "
                        + DeviceInfoUtils.toBehindHalfStrForPrint(subscribeId) + " subscribeId: "
                        + discovertId + " has stopped");
                mMLinkSubscribeInfoMap.remove(subscribeId);
                return SUCCESS;
            }
            // Without a connection id, the module's entries are removed from all four maps, but
            // the method goes on working with the list it already fetched.
            if (mDiscoveryConnectionMap.get(subscribeId) == null) {
                LogUtil.e(TAG, "stopDiscovery: discoverConnectionId  is null");
                clearModuleRequest(subscribeId);
            }
            LogUtil.i(TAG, "stopDiscovery: module: "
                    + DeviceInfoUtils.toBehindHalfStrForPrint(subscribeId) + "list: " + tempList);
            if (mMLinkSubscribeInfoMap.size() == ONLY_ONE_MODULE_DISCOVERING
                    && tempList.size() == ONLY_ONE_SUBSCRIBE_INFO_DISCOVERING) {
                if (discovertId != tempList.get(0).getSubscribeId()) {
                    LogUtil.i(TAG, "stopDiscovery, there is no module: "
                            + DeviceInfoUtils.toBehindHalfStrForPrint(subscribeId)
                            + " with this subscribeId: " + discovertId);
                    return SUCCESS;
                }

                LogUtil.i(TAG, "stopDiscovery: nativeStopDiscovery");
                // Call nativeStopDiscovery
                int err = MLinkCoapNative.nativeStopDiscovery(mDiscoveryConnectionMap.get(subscribeId));
                // On native failure it returns before touching the list, so the subscription and
                // mConnectionId stay as they were.
                if (err != 0) {
                    LogUtil.e(TAG, "stop module: "
                            + DeviceInfoUtils.toBehindHalfStrForPrint(subscribeId) + " failed");
                    return ERROR;
                }
                mConnectionId = NOT_CONNECTED_ID;
            }
            // Removes only the first entry whose subscribe id matches. An id that is not in the
            // list returns ERROR, even though the module itself exists.
            boolean isFound = false;
            Iterator<SubscribeInfo> tempIt = tempList.iterator();
            while (tempIt.hasNext()) {
                SubscribeInfo currentSubscribeInfo = tempIt.next();
                int targetId = discovertId;
                int currentId = currentSubscribeInfo.getSubscribeId();
                if (targetId == currentId) {
                    tempIt.remove();
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                LogUtil.i(TAG, "stopDiscovery, moduleName: "
                        + DeviceInfoUtils.toBehindHalfStrForPrint(subscribeId) + " subscribeId: "
                        + discovertId + " has stopped");
                return ERROR;
            }

            // Once the last subscription is gone, the module is removed from all maps, so its next
            // startDiscovery is treated as a first discovery again.
            if (tempList.isEmpty()) {
                clearModuleRequest(subscribeId);
                LogUtil.i(TAG, "stopDiscovery: remove moduleName: "
                        + DeviceInfoUtils.toBehindHalfStrForPrint(subscribeId) + " subscribeId: " + discovertId);
            }
        }

        LogUtil.i(TAG, "stopDiscovery success, moduleName: "
                + DeviceInfoUtils.toBehindHalfStrForPrint(subscribeId) + " subscribeId: " + discovertId);
        return SUCCESS;
    }

    /**
     * Drops a module's subscriptions, callback and device cache without a native call and without
     * MLINK_SUBSCRIBE_LOCK. mDiscoveryConnectionMap keeps its entry. Resetting mConnectionId means
     * the next first-time module starts a new native session even if other modules are still
     * registered.
     */
    void stopDiscoveryInner(String subscribeId) {
        if (subscribeId == null) {
            LogUtil.e(TAG, "stopDiscoveryInner, input is null");
            return;
        }
        LogUtil.i(TAG, "stopDiscoveryInner, moduleName: " + subscribeId);
        mMLinkSubscribeInfoMap.remove(subscribeId);
        mMLinkDiscoveryCallbackMap.remove(subscribeId);
        mDeviceMap.remove(subscribeId);
        mConnectionId = NOT_CONNECTED_ID;
        LogUtil.i(TAG, "stopDiscoveryInner success, moduleName: " + subscribeId);
    }

    /**
     * 取消服务发布（不支持）
     *
     * @param serviceId 服务名
     * @param unPublishId 发布ID
     * @return 始终返回-1
     */
    public int unpublishService(String serviceId, int unPublishId) {
        LogUtil.e(TAG, "unpublishService: not support!");
        return -1;
    }

    /**
     * 取消服务发布（不支持）
     *
     * @param serviceId 服务模块名
     * @return 始终返回-1
     */
    public int unpublishService(String serviceId) {
        LogUtil.e(TAG, "unpublishService: not support!");
        return -1;
    }

    /**
     * Stops a whole module at once. With no stored connection id, it clears the module and returns
     * ERROR. The native session is stopped only when this is the only module in the subscription
     * map. Example: with modules A and B, stop(A) clears A only and the session keeps serving B.
     * If the native stop fails, the module is left registered.
     */
    int stopDiscovery(String subscribeId) {
        if (subscribeId == null) {
            LogUtil.e(TAG, "stopDiscovery, input is null");
            return ERROR;
        }
        LogUtil.i(TAG, "stopDiscovery, moduleName: " + subscribeId);
        synchronized (MLINK_SUBSCRIBE_LOCK) {
            if (mDiscoveryConnectionMap.get(subscribeId) == null) {
                LogUtil.e(TAG, "stopDiscovery, discoverConnectionId  is null");
                clearModuleRequest(subscribeId);
                return ERROR;
            }
            if (mMLinkSubscribeInfoMap.size() == ONLY_ONE_MODULE_DISCOVERING) {
                int err = MLinkCoapNative.nativeStopDiscovery(mDiscoveryConnectionMap.get(subscribeId));
                if (err != 0) {
                    LogUtil.e(TAG, "stop module: "
                            + DeviceInfoUtils.toBehindHalfStrForPrint(subscribeId) + " failed");
                    return ERROR;
                }
                mConnectionId = NOT_CONNECTED_ID;
            }
            clearModuleRequest(subscribeId);
        }

        LogUtil.i(TAG, "stopDiscovery success, moduleName: " + subscribeId);
        return SUCCESS;
    }

    /**
     * The handler thread is started before the context is stored. The "DeviceVerify" preferences
     * are opened in private mode.
     */
    private void init(Context context) {
        LogUtil.i(TAG, "init.");
        initHandler();
        sContext = context;
        mSharedPreferences = context.getSharedPreferences("DeviceVerify", Context.MODE_PRIVATE);
    }

    /**
     * Creates a thread only when none exists or the old one has died. The handler is bound to that
     * thread's looper, so every message below is processed one at a time on it.
     */
    private void initHandler() {
        if (mMLinkThread == null || !mMLinkThread.isAlive()) {
            mMLinkThread = new HandlerThread(TAG);
            mMLinkThread.start();
            mMLinkHandler = new MLinkHandler(mMLinkThread.getLooper());
        }
    }

    /**
     * Runs on mMLinkThread. For STOP_DISCOVERY, obj carries the module name and arg1 the subscribe
     * id. Codes with no case here are ignored.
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
            switch (msg.what) {
                case DISCOVERY_RESULT:
                    reportDiscoveryResult(msg);
                    break;
                case STOP_DISCOVERY:
                    stopDiscovery((String) msg.obj, msg.arg1);
                    break;
                case REMOVE_SUBSCRIBE_INFO:
                    removeSubscribeInfoInner(msg.arg1);
                    break;
                case ON_DEVICE_FOUND:
                    onDeviceFoundInner((JSONObject) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds {"id": last six UDID characters}; for example, a UDID ending in "123456" gives
     * "123456". A null, empty or shorter UDID sends an empty id. Returns null only if JSON
     * building throws, which the caller reports as BUILD_REQUEST_FAILED.
     */
    private JSONObject generateCoapRequest(String udid) {
        JSONObject coapRequest = new JSONObject();

        try {
            if (udid == null || udid.isEmpty() || udid.length() < DEVICE_UDID_SUBSTRING_LENGTH) {
                LogUtil.e(TAG, "DUID null");
                coapRequest.put(DEVICE_UDID, "");
                return coapRequest;
            }
            String udidSubstring = udid.substring(udid.length() - DEVICE_UDID_SUBSTRING_LENGTH);
            coapRequest.put(DEVICE_UDID, udidSubstring);
        } catch (JSONException e) {
            return null;
        }

        return coapRequest;
    }

    /**
     * For a known module, an entry with the same subscribe id is removed and the new one is
     * appended, so a restart with id 7 replaces the old 7 instead of duplicating it. A new module
     * gets a fresh one-element list. The callback is always overwritten. Returns ERROR only when
     * the map has the key but yields no list; that entry is then dropped.
     */
    private int updateSubscribeInfo(
            String moduleName, SubscribeInfo subscribeInfo, InnerDiscoveryCallback discoveryCallback) {
        if (mMLinkSubscribeInfoMap.containsKey(moduleName)) {
            List<SubscribeInfo> tempList = mMLinkSubscribeInfoMap.get(moduleName);
            if (tempList == null) {
                LogUtil.e(TAG, "updateSubscribeInfo, mSubscribeInfoMap error");
                mMLinkSubscribeInfoMap.remove(moduleName);
                return ERROR;
            }
            Iterator<SubscribeInfo> tempIt = tempList.iterator();
            while (tempIt.hasNext()) {
                SubscribeInfo currentSubscribeInfo = tempIt.next();
                int targetId = subscribeInfo.getSubscribeId();
                int currentId = currentSubscribeInfo.getSubscribeId();
                if (targetId == currentId) {
                    LogUtil.i(TAG, "updateSubscribeInfo, moduleName: "
                            + DeviceInfoUtils.toBehindHalfStrForPrint(moduleName) + " subscribeId: "
                            + targetId + " is discovering");
                    tempIt.remove();
                    break;
                }
            }
            tempList.add(subscribeInfo);
        } else {
            List<SubscribeInfo> subscribeInfoList = new ArrayList<>();
            subscribeInfoList.add(subscribeInfo);
            mMLinkSubscribeInfoMap.put(moduleName, subscribeInfoList);
        }
        mMLinkDiscoveryCallbackMap.put(moduleName, discoveryCallback);
        return 0;
    }

    /**
     * The choice depends only on the shared mConnectionId: no live session means start one,
     * otherwise join the existing one.
     */
    private int moduleFirstCoapDiscovery(
            String subscribeId, SubscribeInfo subscribeInfo, InnerDiscoveryCallback discoveryCallback) {
        if (mConnectionId == NOT_CONNECTED_ID) {
            return coapDiscoveryWithNoConnect(subscribeId, subscribeInfo, discoveryCallback);
        } else {
            return coapDiscoveryWithOldConnect(subscribeId, subscribeInfo, discoveryCallback);
        }
    }

    /**
     * Starts the native session in client mode, passing the request JSON and its character length.
     * A positive result is the new connection id. A result of 0 or less removes every trace of the
     * module, so a retry counts as a first discovery, and that native value is returned unchanged
     * to the caller.
     */
    private int coapDiscoveryWithNoConnect(
            String subscribeId, SubscribeInfo subscribeInfo, InnerDiscoveryCallback discoveryCallback) {
        LogUtil.i(TAG, "coapDiscoveryWithNoConnect: module: " + subscribeId);
        com.hihonor.hwddmp.deviceinfo.DeviceInfo deviceInfo =
                com.hihonor.hwddmp.deviceinfo.DeviceInfo.getLocalInstance(sContext);
        String duid = deviceInfo.getDeviceUdid();
        // UDID后6位
        JSONObject requestJson = generateCoapRequest(duid);
        if (requestJson == null) {
            return ReportEvent.DiscoveryErrorCode.BUILD_REQUEST_FAILED.getErrorCode();
        }
        String request = requestJson.toString();
        int err = MLinkCoapNative.nativeStartDiscovery(DISCOVERY_CLIENT, request, request.length());
        if (err <= 0) {
            clearModuleRequest(subscribeId);
            LogUtil.e(TAG, DeviceInfoUtils.toBehindHalfStrForPrint(subscribeId)
                    + " native start discovery failed：" + err);
            return err;
        }
        // Stores the id both as the shared session and as this module's id, and gives the module
        // an empty device cache so onDeviceFoundInner starts delivering to it.
        saveCoapNativeInfo(subscribeId, err);
        LogUtil.i(TAG, DeviceInfoUtils.toBehindHalfStrForPrint(subscribeId)
                + " native start discovery success");
        return ReportEvent.DiscoveryErrorCode.DISCOVEY_SUCCESS.getErrorCode();
    }

    /**
     * Removes the module from all four maps but leaves mConnectionId unchanged; only callers that
     * stop the native session reset it.
     */
    private void clearModuleRequest(String subscribeId) {
        if (subscribeId == null) {
            return;
        }
        mMLinkSubscribeInfoMap.remove(subscribeId);
        mMLinkDiscoveryCallbackMap.remove(subscribeId);
        mDiscoveryConnectionMap.remove(subscribeId);
        mDeviceMap.remove(subscribeId);
    }

    /**
     * The err parameter here is the positive connection id returned by nativeStartDiscovery.
     */
    private void saveCoapNativeInfo(String subscribeId, int err) {
        mConnectionId = err;
        mDiscoveryConnectionMap.put(subscribeId, err);
        mDeviceMap.put(subscribeId, new ConcurrentHashMap<String, String>());
        LogUtil.i(TAG, "startDiscovery: module: "
                + DeviceInfoUtils.toBehindHalfStrForPrint(subscribeId)
                + ", discoverConnectionId: " + err);
    }

    /**
     * Joins the running session. It copies the device cache of whichever module the map iterator
     * yields first (iteration order is unspecified) into a new cache for this module and replays
     * it through syncDeviceInfo, which filters it by this module's subscriptions. If no module has
     * a cache, the new one starts empty. Then it records the shared id and resets the native
     * discovery. If the reset fails, the native code is returned but the module stays registered.
     */
    private int coapDiscoveryWithOldConnect(
            String subscribeId, SubscribeInfo subscribeInfo, InnerDiscoveryCallback discoveryCallback) {
        LogUtil.i(TAG, "coapDiscoveryWithOldConnect: module: " + subscribeId);
        Iterator<Map.Entry<String, ConcurrentHashMap<String, String>>> iterator
                = mDeviceMap.entrySet().iterator();
        ConcurrentHashMap<String, String> deviceMap = new ConcurrentHashMap<>();
        if (iterator.hasNext()) {
            Map.Entry<String, ConcurrentHashMap<String, String>> deviceEntry
                    = iterator.next();
            deviceMap.putAll(deviceEntry.getValue());
            mDeviceMap.put(subscribeId, deviceMap);
            syncDeviceInfo(subscribeId, deviceMap);
            LogUtil.i(TAG,
                    DeviceInfoUtils.toBehindHalfStrForPrint(subscribeId) + " sync other module found devices");
        } else {
            mDeviceMap.put(subscribeId, new ConcurrentHashMap<String, String>());
        }
        mDiscoveryConnectionMap.put(subscribeId, mConnectionId);
        LogUtil.i(TAG, "startDiscovery: module: "
                + DeviceInfoUtils.toBehindHalfStrForPrint(subscribeId)
                + ", discoverConnectionId: " + mConnectionId);
        // Call nativeResetCoapDiscovery
        int err = MLinkCoapNative.nativeResetCoapDiscovery(mConnectionId);
        if (err != 0) {
            LogUtil.e(TAG,
                    DeviceInfoUtils.toBehindHalfStrForPrint(subscribeId) + " reset coap discovery failed");
            return err;
        }
        return ReportEvent.DiscoveryErrorCode.DISCOVEY_SUCCESS.getErrorCode();
    }

    /**
     * Runs on the handler thread for each posted report. The info string is parsed again for every
     * module with a cache entry, and the device is reported whenever it matches one of that
     * module's subscriptions, even if it is already cached. The cache is written only when the ip
     * is new or its info text changed. Example: the same device sends identical info twice, so the
     * callback fires twice but the cache is written once.
     */
    private void onDeviceFoundInner(JSONObject devJson) {
        LogUtil.i(TAG, "onDeviceFoundInner enter.");
        if (sSingleton == null) {
            LogUtil.e(TAG, "sSingleton is null.");
            return;
        }
        String devIp = "";
        String devInfo = "";
        try {
            devIp = devJson.getString("ip");
            devInfo = devJson.getString("info");
        } catch (JSONException e) {
            LogUtil.e(TAG, "get info failed");
            return;
        }

        // Reports with a missing ip or info, or whose ip is the multicast group address, are
        // dropped before any module is looked at.
        if (devIp == null || devIp.isEmpty() || COAP_DISCOVERY_MULTICAST_ADDRESS.equals(devIp)
                || devInfo == null || devInfo.isEmpty()) {
            LogUtil.e(TAG, "info error: " + devIp);
            return;
        }
        synchronized (MLINK_SUBSCRIBE_LOCK) {
            printDeviceInfo(devInfo, devIp);
            for (Map.Entry<String,
                    ConcurrentHashMap<String, String>> entry : mDeviceMap.entrySet()) {
                String moduleName = entry.getKey();
                LogUtil.i(TAG, "module name: " + DeviceInfoUtils.toBehindHalfStrForPrint(moduleName));
                DeviceInfo deviceInfo = createDeviceInfo(devInfo, devIp);
                if (deviceInfo == null || !checkMatchOneSubcribeInfo(moduleName, deviceInfo)) {
                    continue;
                }
                reportDeviceFound(moduleName, deviceInfo);
                ConcurrentHashMap<String, String> deviceMap = entry.getValue();
                if (deviceMap.containsKey(devIp) && deviceMap.get(devIp).equals(devInfo)) {
                    LogUtil.i(TAG, "this device exist");
                    continue;
                }
                LogUtil.i(TAG, "coap save with ip: "
                        + DeviceInfoUtils.toBehindHalfStrForPrint(devIp));
                deviceMap.put(devIp, devInfo);
            }
        }
    }

    /**
     * Packs the callback, subscribe id, error code and reason into a DISCOVERY_RESULT message, so
     * the callback runs on the handler thread instead of the caller's thread.
     */
    private void notifyDiscoveryResult(
            SubscribeInfo subscribeInfo,
            InnerDiscoveryCallback callback,
            ReportEvent.DiscoveryErrorCode err,
            String reason) {
        if (subscribeInfo == null || callback == null || err == null) {
            LogUtil.e(TAG, "notifyDiscoveryResult, input is null");
            return;
        }
        Message msg = Message.obtain();
        msg.what = DISCOVERY_RESULT;
        msg.obj = callback;
        msg.arg1 = subscribeInfo.getSubscribeId();
        msg.arg2 = err.getErrorCode();
        Bundle bundle = new Bundle();
        bundle.putString(ERR_DISCRIPTION, reason);
        msg.setData(bundle);
        sendMessage(msg);
    }

    /**
     * arg2 equal to 0 means success; any other code calls onDiscoverFailed with the bundled
     * reason. The reason stays empty when the message has no data bundle.
     */
    private void reportDiscoveryResult(Message msg) {
        if (msg == null) {
            LogUtil.e(TAG, "reportDiscoveryResult, msg is null");
            return;
        }
        Object obj = msg.obj;
        if (!(obj instanceof InnerDiscoveryCallback)) {
            LogUtil.e(TAG, "reportDiscoveryResult, discovery callback error");
            return;
        }
        InnerDiscoveryCallback discoveryCallback = (InnerDiscoveryCallback) obj;
        int subscribeId = msg.arg1;
        int result = msg.arg2;
        String failReason = "";
        Bundle bundle = msg.getData();
        if (bundle != null) {
            failReason = bundle.getString(ERR_DISCRIPTION);
        }
        if (result == DISCOVERY_SUCCESS) {
            LogUtil.i(TAG, "reportDiscoveryResult, startDiscovery success. subscribeId: " + subscribeId);
            discoveryCallback.onDiscoverySuccess(subscribeId);
        } else {
            LogUtil.i(TAG, "reportDiscoveryResult, startDiscovery fails. subscribeId: "
                    + subscribeId + ", FailReason: " + failReason);
            discoveryCallback.onDiscoverFailed(subscribeId, failReason);
        }
    }

    /**
     * @param errorCode 错误码，0表示成功，非0表示失败
     * @return 失败原因
     */
    private static String getFailReasonString(int errorCode) {
        // Only DISCOVERY_FAIL (-1) gets its own text; 0 and every other code fall through to
        // "ERR_UNKNOWN".
        switch (errorCode) {
            case DISCOVERY_FAIL:
                return "DISCOVERY_FAIL";
            case SUCCESS:
            default:
                return "ERR_UNKNOWN";
        }
    }

    /**
     * Any change counts, including going from an address to "" when Wi-Fi info is unavailable, and
     * the first real address after start, because localIp starts empty.
     */
    private void checkLocalIp(Context context) {
        String currentIp = getLocalIpAddress(context);
        if (!currentIp.equals(localIp)) {
            LogUtil.e(TAG, "local ip changed");
            MLinkCoapDeviceKeepalive.getInstance().setAllDevicesOffline();
            localIp = currentIp;
        }
    }

    /**
     * Any exception while reading Wi-Fi info, or missing connection info, yields "". This keeps
     * checkLocalIp from ever comparing against null.
     */
    private static String getLocalIpAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wm.getConnectionInfo();
            if (wifiinfo == null) {
                LogUtil.e(TAG, "getLocalIpAddress: wifiInfo null");
                return "";
            }
            return int2Ip(wifiinfo.getIpAddress());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The Wi-Fi int keeps the first octet in its lowest byte. Example: 0x0101A8C0 gives
     * 192.168.1.1. Masking each shift with 0xFF keeps a sign bit from a negative int out of the
     * last octet.
     */
    private static String int2Ip(int intIp) {
        return (intIp & 0xFF) + "." + ((intIp >> 8) & 0xFF) + "." + ((intIp >> 16) & 0xFF) + "."
            + (intIp >> 24 & 0xFF);
    }

    /**
     * These three helpers check the handler under MLINK_HANDLER_LOCK. After freeHandler they log
     * and drop the request instead of throwing.
     */
    private void removeMessages(int what) {
        synchronized (MLINK_HANDLER_LOCK) {
            if (mMLinkHandler == null) {
                LogUtil.e(TAG, "removeMessage, mMLinkHandler is null");
                return;
            }
            mMLinkHandler.removeMessages(what);
        }
    }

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
     * quit on the HandlerThread discards messages still queued. The thread field is cleared
     * outside the lock, and the handler reference is cleared under MLINK_HANDLER_LOCK.
     */
    private void freeHandler() {
        if (mMLinkThread != null) {
            mMLinkThread.quit();
            mMLinkThread = null;
        }
        synchronized (MLINK_HANDLER_LOCK) {
            if (mMLinkHandler != null) {
                mMLinkHandler = null;
            }
        }
    }

    /**
     * The module's callback is invoked while MLINK_DISCOVERY_LOCK is held, and from every caller
     * here also MLINK_SUBSCRIBE_LOCK. A slow onDeviceFound therefore holds up start and stop calls
     * on other threads.
     */
    private static void reportDeviceFound(String moduleName, DeviceInfo deviceInfo) {
        synchronized (MLINK_DISCOVERY_LOCK) {
            InnerDiscoveryCallback callback = sSingleton.mMLinkDiscoveryCallbackMap.get(moduleName);
            if (callback != null) {
                LogUtil.i(TAG, "onDeviceFound, moduleName = " + DeviceInfoUtils.toBehindHalfStrForPrint(moduleName));
                callback.onDeviceFound(deviceInfo);
            }
        }
    }

    /**
     * Wraps the raw info string and ip into a small JSON object and posts it as ON_DEVICE_FOUND.
     * Parsing, matching and caching then happen in order on the handler thread. Reports arriving
     * after onDestroy, when sSingleton is null, are ignored.
     */
    private static void onDeviceFound(String devInfo, String devIp) {
        LogUtil.i(TAG, "onDeviceFound enter.");
        if (sSingleton == null) {
            LogUtil.e(TAG, "sSingleton is null.");
            return;
        }

        JSONObject devJson = new JSONObject();
        try {
            devJson.put("ip", devIp);
            devJson.put("info", devInfo);
        } catch (JSONException e) {
            LogUtil.e(TAG, "create device info json failed");
            return;
        }

        Message msg = Message.obtain();
        msg.what = ON_DEVICE_FOUND;
        msg.obj = devJson;
        sSingleton.sendMessage(msg);
    }

    /**
     * Each cache key is the device ip (held here in password) and each value is its raw info JSON.
     * Both are rebuilt into a DeviceInfo and reported only if they match one of the module's
     * subscriptions.
     */
    private void syncDeviceInfo(String moduleName, ConcurrentHashMap<String, String> deviceMap) {
        if (deviceMap == null) {
            LogUtil.e(TAG, "syncDeviceInfo deviceMap is null, module is " + moduleName);
            return;
        }
        for (Map.Entry<String, String> entry : deviceMap.entrySet()) {
            String password = entry.getKey();
            String value = entry.getValue();
            DeviceInfo deviceInfo = createDeviceInfo(value, password);
            if (deviceInfo == null || !checkMatchOneSubcribeInfo(moduleName, deviceInfo)) {
                continue;
            }
            reportDeviceFound(moduleName, deviceInfo);
        }
    }

    /**
     * Returns true as soon as any subscription of the module matches. A module with no list is
     * removed from the subscription map and matches nothing.
     */
    private static boolean checkMatchOneSubcribeInfo(String moduleName, DeviceInfo deviceInfo) {
        synchronized (MLINK_DISCOVERY_LOCK) {
            if (sSingleton == null) {
                LogUtil.e(TAG, "sSingleton is null.");
                return false;
            }
            List<SubscribeInfo> tempList = sSingleton.mMLinkSubscribeInfoMap.get(moduleName);
            if (tempList == null) {
                LogUtil.e(TAG, "checkDeviceInfo: mMLinkSubscribeInfoMap get list is null");
                sSingleton.mMLinkSubscribeInfoMap.remove(moduleName);
                return false;
            }
            for (SubscribeInfo info : tempList) {
                if (matchMLinkSubcribeInfo(deviceInfo, info)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A device matches when its capability list contains the subscription's capability. Because
     * createDeviceInfo adds at most one capability, that device value alone decides which
     * subscriptions receive it.
     */
    private static boolean matchMLinkSubcribeInfo(DeviceInfo deviceInfo, SubscribeInfo subscribeInfo) {
        LogUtil.i(TAG, "matchMLinkSubcribeInfo");
        if (deviceInfo == null || subscribeInfo == null) {
            LogUtil.e(TAG, "matchMLinkSubcribeInfo, input has null");
            return false;
        }
        List<Capability> typeInfo = deviceInfo.getCapabilityList();
        Capability type = subscribeInfo.getCapability();
        if (!typeInfo.contains(type)) {
            LogUtil.i(TAG, "matchMLinkSubcribeInfo, not match capability");
            return false;
        }
        return true;
    }

    /**
     * Required fields, any of which missing returns null: parseable JSON, "udid" or else "sn", a
     * "devType" that DeviceType.fromHexString resolves, "devName", and "capability" with an
     * integer "canBinded". Optional fields: "prodId", "subDevType", "connectInfo".coapPort
     * (default 5683), "cloudDevId", "existRootKeyIdx" and "authCodeId".
     */
    private static DeviceInfo createDeviceInfo(String devInfo, String devIp) {
        if (devInfo == null || devIp == null) {
            LogUtil.e(TAG, "createDeviceInfo, input is null");
            return null;
        }
        JSONObject deviceJson;
        try {
            deviceJson = new JSONObject(devInfo);
        } catch (Exception e) {
            LogUtil.e(TAG, "devInfo string to json error.");
            return null;
        }

        String productId = null;
        try {
            productId = deviceJson.getString("prodId");
        } catch (Exception e) {
            LogUtil.e(TAG, "get device prodId error.");
        }
        String subProductId = null;
        try {
            String totalSubDevType = deviceJson.getString("subDevType");
            subProductId = DiscoveryCommonUtils.processSubDevType(totalSubDevType);
        } catch (JSONException e) {
            LogUtil.e(TAG, "createDeviceInfo: get subProductId failed");
        }
        String udid = null;
        try {
            udid = deviceJson.getString("udid");
        } catch (Exception e) {
            LogUtil.e(TAG, "get device udid error.");
        }
        // "sn" is read when "udid" is absent or empty; an "sn" that is present but empty is still
        // accepted as the id.
        if (udid == null || udid.isEmpty()) {
            try {
                udid = deviceJson.getString("sn");
            } catch (Exception e) {
                LogUtil.e(TAG, "get device sn error.");
                return null;
            }
        }
        String deviceTypeString = null;
        try {
            deviceTypeString = deviceJson.getString("devType");
        } catch (Exception e) {
            LogUtil.e(TAG, "get device type error.");
            return null;
        }
        DeviceType deviceType = DeviceType.fromHexString(deviceTypeString);
        if (deviceType == null) {
            LogUtil.e(TAG, "createDeviceInfo, unsupported device type. deviceType:" + deviceTypeString);
            return null;
        }

        String deviceName = null;
        try {
            deviceName = deviceJson.getString("devName");
            // The name joins devName, prodId and a non-empty sub product id with "::". Example:
            // "Lamp", "P1" and no subDevType give "Lamp::P1". A missing prodId leaves productId
            // null, so the text "null" is appended.
            deviceName += "::" + productId;
            if (!TextUtils.isEmpty(subProductId)) {
                deviceName += "::" + subProductId;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "get device name error.");
            return null;
        }
        int coapPort = 5683;
        try {
            String connectInfo = deviceJson.getString("connectInfo");
            JSONObject connectInfoJson = new JSONObject(connectInfo);
            coapPort = connectInfoJson.getInt("coapPort");
        } catch (Exception e) {
            LogUtil.e(TAG, "get port fail");
        }
        List<ConnectAddr> connectAddrList = new ArrayList<>();
        // Coap port is default in 5683
        ConnectAddr connectAddr = new ConnectAddr(ConnectType.MAGICLINK_COAP, devIp, coapPort);
        connectAddrList.add(connectAddr);

        List<Capability> capabilitieList = new ArrayList<>();
        Map<Capability, byte[]> custDataMap = new HashMap<>();
        byte[] isSupportBind = new byte[1];
        try {
            String capability = deviceJson.getString("capability");
            JSONObject capibilityJson = new JSONObject(capability);
            // The parsed value is stored in a one-byte array that also becomes the custom data for
            // the chosen capability. A value other than 0 or 1 leaves both the list and the map
            // empty, so the device matches no subscription.
            isSupportBind[0] = (byte) Integer.parseInt(capibilityJson.getString("canBinded"));
            if (isSupportBind[0] == CAP_MLINK_NET) {
                capabilitieList.add(Capability.MLINK_NET);
                custDataMap.put(Capability.MLINK_NET, isSupportBind);
            } else if (isSupportBind[0] == CAP_MLINK_BIND) {
                capabilitieList.add(Capability.MLINK_BIND);
                custDataMap.put(Capability.MLINK_BIND, isSupportBind);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "get capability error.");
            return null;
        }

        String cloudDevId = null;
        try {
            cloudDevId = deviceJson.getString("cloudDevId");
        } catch (Exception e) {
            LogUtil.e(TAG, "get cloudDevId error.");
        }
        String existRootKeyIdx = null;
        try {
            existRootKeyIdx = deviceJson.getString("existRootKeyIdx");
        } catch (Exception e) {
            LogUtil.e(TAG, "get existRootKeyIdx error.");
        }

        String authCodeId = null;
        try {
            authCodeId = deviceJson.getString("authCodeId");
        } catch (Exception e) {
            LogUtil.e(TAG, "get existRootKeyIdx error.");
        }

        return new DeviceInfo.Builder()
                .setDeviceIdHash(udid)
                .setDeviceType(deviceType)
                .setDeviceName(deviceName)
                .setConnectAddrs(connectAddrList)
                .setCapabilityList(capabilitieList)
                .setCustDataMap(custDataMap)
                .setCloudDevId(cloudDevId)
                .setExistRootKeyIdx(existRootKeyIdx)
                .setAuthCodeId(authCodeId)
                .build();
    }

    /**
     * Only logs the masked ip, id and bind value. Unlike createDeviceInfo, it falls back to "sn"
     * only when "udid" is absent, not when it is empty, and it stops silently on a missing
     * capability.
     */
    private static void printDeviceInfo(String devInfo, String devIp) {
        if (devInfo == null || devIp == null) {
            LogUtil.e(TAG, "printDeviceInfo, input is null");
            return;
        }
        JSONObject deviceJson;
        try {
            deviceJson = new JSONObject(devInfo);
        } catch (Exception e) {
            LogUtil.e(TAG, "devInfo string to json error.");
            return;
        }

        String udid = null;
        try {
            udid = deviceJson.getString("udid");
        } catch (Exception e) {
            LogUtil.e(TAG, "get device udid error.");
        }
        if (udid == null) {
            try {
                udid = deviceJson.getString("sn");
            } catch (Exception e) {
                LogUtil.e(TAG, "get device sn error.");
                return;
            }
        }
        int isSupportBind;
        try {
            String capability = deviceJson.getString("capability");
            JSONObject capibilityJson = new JSONObject(capability);
            isSupportBind = Integer.parseInt(capibilityJson.getString("canBinded"));
        } catch (Exception e) {
            LogUtil.e(TAG, "get capability error.");
            return;
        }
        LogUtil.i(TAG, "ip: " + DeviceInfoUtils.toBehindHalfStrForPrint(devIp) + ", device id: "
                + DeviceInfoUtils.toBehindHalfStrForPrint(udid) + ", bind capability: " + isSupportBind);
    }

    /**
     * Posts REMOVE_SUBSCRIBE_INFO so the clearing is serialized with device reports on the handler
     * thread. It does nothing once sSingleton is null.
     */
    private static void removeSubscribeInfo(int discoveryId) {
        if (sSingleton == null) {
            LogUtil.e(TAG, "sSingleton is null");
            return;
        }

        Message msg = Message.obtain();
        msg.what = REMOVE_SUBSCRIBE_INFO;
        msg.arg1 = discoveryId;
        sSingleton.sendMessage(msg);
    }

    /**
     * The discoveryId is not used: every module's subscriptions, callbacks and device caches are
     * cleared, and so are their connection ids. The current state is logged first.
     */
    private void removeSubscribeInfoInner(int discoveryId) {
        if (sSingleton == null) {
            LogUtil.e(TAG, "sSingleton is null");
            return;
        }
        synchronized (MLINK_SUBSCRIBE_LOCK) {
            Iterator<Map.Entry<String, Integer>> iterator = mDiscoveryConnectionMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> entry = iterator.next();
                LogUtil.e(TAG, "removeSubscribeInfoInner: module: "
                        + entry.getKey() + ", discovery coap env: " + entry.getValue());
            }
            Iterator<Map.Entry<String, List<SubscribeInfo>>> subscribeIterator =
                    mMLinkSubscribeInfoMap.entrySet().iterator();
            while (subscribeIterator.hasNext()) {
                Map.Entry<String, List<SubscribeInfo>> entry = subscribeIterator.next();
                LogUtil.e(TAG, "removeSubscribeInfoInner: module: "
                        + entry.getKey() + ", SubscribeInfo list: " + entry.getValue());
            }
            // No native stop is issued here. Because mConnectionId is reset, the next
            // startDiscovery of any module starts a new native session.
            mMLinkSubscribeInfoMap.clear();
            mMLinkDiscoveryCallbackMap.clear();
            mDiscoveryConnectionMap.clear();
            mDeviceMap.clear();
            mConnectionId = NOT_CONNECTED_ID;
        }
    }
}
