/*
 * Publishes services and discovers devices over CoAP for named modules through one HwConnection,
 * keeping per-module lists of publish and subscribe records and one callback per module.
 * publishService and startDiscovery store the request under a lock, build an option object from
 * its capability and call HwConnection. The outcome is then posted as a Message to a private
 * HandlerThread, so callers' callbacks run on that thread. Found devices come back through a
 * DiscoveryCallback, are parsed from the device's JSON fields into a DeviceInfo, and go to every
 * module whose subscriptions ask for a capability the device reports. A system-server-start
 * broadcast and a BusManager port-ready event both republish every stored publish record;
 * getInstance must run first, and onDestroy undoes what init set up.
 */
package com.hihonor.hwddmp.discover;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.android.softnet.HwConnection;
import com.hihonor.android.softnet.connect.ConnectionCallback;
import com.hihonor.android.softnet.connect.DeviceDesc;
import com.hihonor.android.softnet.connect.DiscoveryCallback;
import com.hihonor.android.softnet.connect.DiscoveryOption;
import com.hihonor.android.softnet.connect.PublishOption;
import com.hihonor.android.softnet.connect.ServiceFilter;
import com.hihonor.android.softnet.connect.Strategy;
import com.hihonor.hwddmp.authmanager.WifiAuthManager;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.servicebus.CoapChannelManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CoapManager {
    /**
     * Lookup table for bytesToHex: index 0 to 15 gives the lowercase hex digit for one nibble.
     */
    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    private static final String TAG = "CoapManager";

    private static final String HW_SYSTEM_SERVER_START = "com.hihonor.systemserver.START";

    private static final String REINIT_PERMISSION = "com.hihonor.hwddmp.permission.RECEIVE_SYSTEM_SERVER_START";

    /**
     * These three keys are read from the JSON reserved info of a found device in
     * getHwAccountHashFromDeviceDesc and parseReservedInfo.
     */
    private static final String RESERVED_INFO_HWACCOUNT_HASH_VAL = "hwAccountHashVal";

    private static final String RESERVED_INFO_WIFI_IP_ADDRESS = "wifiIpAddr";

    private static final String RESERVED_INFO_SERVICE_DATA = "serviceData";

    /**
     * Written and read under the CoapManager class lock in getInstance; onDestroy clears it so the
     * next getInstance builds and initialises a new instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile CoapManager sSingleton = null;

    /**
     * 联合掩码
     */
    private static final int COMPLEMENT_CODE = 0xFF;

    /**
     * 联合掩码
     */
    private static final int COMPLEMENT_CODE_SN = 0x10;

    /**
     * 联合掩码
     */
    private static final int COMPLEMENT_CODE_AN = 0x0F;

    /**
     * Capability对应的bit位
     */
    private static final int CASTPLUS_CAPABILITY_BITMAP = 3;

    /**
     * Capability对应的bit位
     */
    private static final int DVKIT_CAPABILITY_BITMAP = 5;

    /**
     * 扫描结果
     */
    private static final int DISCOVERY_RESULT = 3;

    /**
     * 重启消息
     */
    private static final int RECEIVER_SYSTEM_SERVER_STARTED = 1;

    /**
     * 发布服务结果
     */
    private static final int PUBLISH_RESULT = 2;

    /**
     * 扫描结果-失败
     */
    private static final int DISCOVERY_FAIL = -1;

    /**
     * 扫描结果-成功
     */
    private static final int DISCOVERY_SUCCESS = 0;

    /**
     * 成功
     */
    private static final int SUCCESS = 0;

    /**
     * 失败
     */
    private static final int ERROR = -1;

    /**
     * 偏移量
     */
    private static final int OFFSET = 4;

    /**
     * 倍数
     */
    private static final int MULTIPLE = 2;

    /**
     * 增加量
     */
    private static final int INCREMENT = 1;

    /**
     * Guards mCoapHandler so sendMessage, sendMessageDelayed and freeHandler see a consistent
     * value; a message posted after freeHandler is dropped with a log instead of reaching a quit
     * looper.
     */
    private final Object COAP_HANDLER_LOCK = new Object();

    /**
     * 发布服务的锁
     */
    private final Object COAP_PUBLISH_LOCK = new Object();

    /**
     * 订阅服务的锁
     */
    private final Object COAP_SUBSCRIBE_LOCK = new Object();

    /**
     * 数值无效
     */
    private static final int INVALID_DATA_DEFAULT = -1;

    /*
     * 传进来的参数校验错
     */
    private static final int ERR_PARAMETER_INVALID = 1;

    /**
     * 系统服务重启后重新发布的延时
     */
    private static final int REGISTER_MODULE_DELAY_MILLIS = 1000;

    /*
     * Capability存放的位置
     */
    private static final int CAPABILITY_INDEX = 0;

    /*
     * custData放的位置
     */
    private static final int CUSTDATA_INDEX = 1;

    /*
     * 连接地址列表的首位
     */
    private static final int CONNECT_ADDR_LIST_FRISR_INDEX = 0;

    /*
     * 每个服务放置的数据
     */
    private static final int EACH_SERVICE_DATA_NUM = 2;

    /**
     * A found device reporting this address is rejected in parseReservedInfo, since a loopback
     * address cannot reach the remote device.
     */
    private static final String LOCAL_HOST = "127.0.0.1";

    /**
     * createDeviceInfo accepts device types 1 to 254 only, so the value fits an unsigned byte
     * before the (byte) cast for DeviceType.fromByte.
     */
    private static final int MAX_DEVICE_TYPE_NUM = 255;

    /**
     * getConnectAddr accepts ports 0 to 65535 inclusive, while createPublishOption accepts only 1
     * to 65534 for the local auth port.
     */
    private static final int MAX_PORT_NUM = 65535;

    /**
     * Also serves as the zero lower bound for device types in createDeviceInfo.
     */
    private static final int MIN_PORT_NUM = 0;

    /**
     * Set in init from the context given to the first getInstance call; used for the broadcast
     * receiver and the WifiManager lookup in startDiscovery.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;

    /**
     * Module name to its publish records. updatePublishInfo keeps at most one entry per publishId,
     * and the inner ArrayLists are changed only while COAP_PUBLISH_LOCK is held.
     */
    private final ConcurrentHashMap<String, List<PublishInfo>> mCoapPublishInfoMap =
            new ConcurrentHashMap<>();

    /**
     * One callback per module: each publishService call overwrites it, so all of a module's
     * publishIds report to the newest callback, including on republish.
     */
    private final ConcurrentHashMap<String, InnerPublishCallback> mCoapPublishCallbackMap =
            new ConcurrentHashMap<>();

    /**
     * Module name to its subscribe records, one per subscribeId, changed only under
     * COAP_SUBSCRIBE_LOCK; onDeviceFound walks every entry to match capabilities.
     */
    private final ConcurrentHashMap<String, List<SubscribeInfo>> mCoapSubscribeInfoMap =
            new ConcurrentHashMap<>();

    /**
     * One discovery callback per module, overwritten by each startDiscovery for that module and
     * removed together with the module's last subscription.
     */
    private final ConcurrentHashMap<String, InnerDiscoveryCallback> mCoapDiscoveryCallbackMap =
            new ConcurrentHashMap<>();

    /**
     * Bound to mCoapThread's looper in initHandler; set to null in freeHandler under
     * COAP_HANDLER_LOCK.
     */
    @SuppressLint("HandlerLeak")
    private CoapHandler mCoapHandler = null;

    private HandlerThread mCoapThread = null;

    /**
     * Stays null if HwConnection.getInstance fails, in which case each public publish and
     * discovery method returns ERROR at once.
     */
    private HwConnection mHwConnection = null;

    /**
     * May be null; both reporting sites check it before use.
     */
    private ReportConstructErrorType mReportConstructErrorType = DeviceInfoUtils.getReportElements();

    /**
     * Same value as DISCOVERY_MODE_ACTIVE; used as the publish mode in createPublishOption and as
     * the unpublish mode in unpublishService(String).
     */
    private final static int PUBLISH_MODE_REGISTER_SERVICE = 1;

    private static final String HIDDEN_SYMBOL = "********************************";

    /**
     * Discovery mode passed to startDiscovery through createDiscoveryOption and to both
     * stopDiscovery calls.
     */
    private static final int DISCOVERY_MODE_ACTIVE = 1;

    /**
     * The context argument matters only on the first call; later calls return the existing
     * instance and ignore it until onDestroy clears the singleton.
     */
    public static CoapManager getInstance(Context context) {
        synchronized (CoapManager.class) {
            if (sSingleton == null) {
                sSingleton = new CoapManager(context);
            }
            return sSingleton;
        }
    }

    private CoapManager(Context context) {
        init(context);
    }

    /**
     * Removes the port listener first so no republish starts during teardown, then unregisters the
     * broadcast receiver, then quits the handler thread. Stored publish and subscribe records
     * belong to this instance and are not carried into the next one.
     */
    public void onDestroy() {
        Log.i(TAG, "onDestroy.");
        BusManager.removePortListener();
        unregisterReceiver();
        freeHandler();
        sSingleton = null;
    }

    /**
     * Returns ERROR only when the preconditions, the record update or the option building fail;
     * once HwConnection is called it returns SUCCESS and the real result reaches the callback
     * later on the handler thread. moduleName must contain a '+'.
     */
    public int publishService(String moduleName, PublishInfo publishInfo,
                              InnerPublishCallback innerPublishCallback) {
        if (mHwConnection == null || moduleName == null || publishInfo == null
                || (innerPublishCallback == null) || !moduleName.contains("+")) {
            Log.e(TAG, "publishService, mHwConnection has not initialized or input error");
            return ERROR;
        }

        // Recording happens before the connection call, so the entry stays stored when later steps
        // fail and the next republish tries it again.
        if (updatePublishInfo(moduleName, publishInfo, innerPublishCallback) == ERROR) {
            Log.i(TAG, "publishService, moduleName: " + moduleName + " publishId: "
                    + publishInfo.getPublishId());
            notifyPublishResult(publishInfo, innerPublishCallback, ERROR);
            return ERROR;
        }

        Log.i(TAG, "publishService, moduleName: " + moduleName + " publishId: "
                + publishInfo.getPublishId());

        // Null when the capability string is empty or the local auth port is out of range; the
        // failure is still reported through the callback.
        PublishOption publishOption = createPublishOption(publishInfo);
        if (publishOption == null) {
            Log.e(TAG, "publishService, publishOption is null");
            notifyPublishResult(publishInfo, innerPublishCallback, ERROR);
            return ERROR;
        }

        int ret = SUCCESS;
        // Every publish passes the same connection callback owned by CoapChannelManager, which
        // init set up with the context.
        ConnectionCallback coapConnectCallback =
                CoapChannelManager.getInstance().getConnectionCallback();
        ret = mHwConnection.publishService(moduleName, publishOption, coapConnectCallback);
        if (ret != SUCCESS) {
            Log.e(TAG, "publishService, HwConnection publishService fails");
            // Any non-zero code is collapsed to -1 so reportPublishResult takes its failure
            // branch; other values would only be logged there.
            ret = ERROR;
        }

        // Posted on success as well, so the callback learns the outcome on the handler thread, not
        // the caller's.
        notifyPublishResult(publishInfo, innerPublishCallback, ret);
        return SUCCESS;
    }

    /**
     * Same contract as publishService: SUCCESS means the request reached HwConnection, and the
     * start result arrives through the callback.
     */
    public int startDiscovery(String moduleName, SubscribeInfo subscribeInfo,
            InnerDiscoveryCallback innerDiscoveryCallback) {
        if (mHwConnection == null || moduleName == null || subscribeInfo == null
                || innerDiscoveryCallback == null || !moduleName.contains("+")) {
            Log.e(TAG, "startDiscovery, HwConnection not init yet or input is null");
            return ERROR;
        }

        // Wi-Fi being off is only reported as a statistic; the discovery request still proceeds.
        WifiManager wifiManager =
                (WifiManager) (sContext.getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE));
        if (!wifiManager.isWifiEnabled() && mReportConstructErrorType != null) {
            mReportConstructErrorType
                    .reportDiscoveryFailed(ReportEvent.DiscoveryErrorCode.WIFI_SWITCHING.getErrorCode());
        }

        if (updateSubscribeInfo(moduleName, subscribeInfo, innerDiscoveryCallback) == ERROR) {
            Log.e(TAG, "startDiscovery, updateSubscribeInfo fails");
            notifyDiscoveryResult(subscribeInfo, innerDiscoveryCallback, ERROR);
            return ERROR;
        }

        Log.i(TAG, "startDiscovery, moduleName: " + moduleName + ", subscribeId: "
                + subscribeInfo.getSubscribeId());

        DiscoveryOption discoveryOption = createDiscoveryOption(subscribeInfo);
        if (discoveryOption == null) {
            Log.e(TAG, "startDiscovery, discoveryOption is null");
            notifyDiscoveryResult(subscribeInfo, innerDiscoveryCallback, ERROR);
            return ERROR;
        }

        int ret = SUCCESS;
        // The returned callback does not deliver only to this request's callback: it matches each
        // found device against the subscriptions of every module in the maps.
        DiscoveryCallback discoveryCallback = createDiscoveryCallback(innerDiscoveryCallback);
        ret = mHwConnection.startDiscovery(moduleName, discoveryOption, discoveryCallback);
        if (ret != SUCCESS) {
            Log.e(TAG, "startDiscovery, HwConnection startDiscovery fails");
            if (mReportConstructErrorType != null) {
                mReportConstructErrorType
                        .reportDiscoveryFailed(ReportEvent.DiscoveryErrorCode.COAP_DISCOVERY_FAILED
                                .getErrorCode());
            }
            // Collapsed to -1 so reportDiscoveryResult calls onDiscoverFailed instead of only
            // logging.
            ret = ERROR;
        }
        notifyDiscoveryResult(subscribeInfo, innerDiscoveryCallback, ret);
        return SUCCESS;
    }

    /**
     * Removes one subscribeId. HwConnection is stopped only when the module has no subscription
     * left; otherwise the module's discovery keeps running.
     */
    public int stopDiscovery(String moduleName, int subscribeId) {
        if (mHwConnection == null || moduleName == null || !moduleName.contains("+")) {
            Log.e(TAG, "stopDiscovery, HwConnection not init yet or input is null");
            return ERROR;
        }

        synchronized (COAP_SUBSCRIBE_LOCK) {
            if (!mCoapSubscribeInfoMap.containsKey(moduleName)) {
                Log.i(TAG, "stopDiscovery, there is no moduleName: " + moduleName
                        + " subscribeId: " + subscribeId + " has stopped");
                return ERROR;
            }
            List<SubscribeInfo> subscribeInfoList = mCoapSubscribeInfoMap.get(moduleName);
            if (subscribeInfoList == null) {
                Log.i(TAG, "stopDiscovery, moduleName: " + moduleName + " subscribeId: "
                        + subscribeId + " has stopped");
                mCoapSubscribeInfoMap.remove(moduleName);
                return ERROR;
            }

            boolean subscribeMatch = false;

            // The first matching entry is removed and the loop breaks at once, so the for-each
            // iterator is never advanced after the list changed.
            for (SubscribeInfo subscribeInfo : subscribeInfoList) {
                if (subscribeInfo.getSubscribeId() == subscribeId) {
                    subscribeMatch = true;
                    subscribeInfoList.remove(subscribeInfo);
                    break;
                }
            }

            if (!subscribeMatch) {
                Log.i(TAG, "stopDiscovery, moduleName: " + moduleName + " subscribeId: "
                        + subscribeId + " has stopped");
                return ERROR;
            }

            // An empty list means no subscription remains, so both the records and the module's
            // callback go before discovery is stopped.
            if (subscribeInfoList.isEmpty()) {
                mCoapSubscribeInfoMap.remove(moduleName);
                mCoapDiscoveryCallbackMap.remove(moduleName);
            } else {
                Log.i(TAG, "stopDiscovery, moduleName: " + moduleName + " subscribeId: " + subscribeId);
                return SUCCESS;
            }
        }

        Log.i(TAG, "stopDiscovery, moduleName: " + moduleName + " subscribeId: " + subscribeId);
        // Reached only when the module's last subscribeId was removed. The call is made after the
        // lock is released and applies to the whole module.
        return mHwConnection.stopDiscovery(moduleName, DISCOVERY_MODE_ACTIVE);
    }

    /**
     * Drops all of the module's subscriptions and stops discovery unconditionally, even when
     * nothing was recorded for it.
     */
    int stopDiscovery(String moduleName) {
        if (mHwConnection == null || moduleName == null || !moduleName.contains("+")) {
            Log.e(TAG, "stopDiscovery, HwConnection not init yet or input is null");
            return ERROR;
        }

        Log.i(TAG, "stopDiscovery, moduleName: " + moduleName);

        synchronized (COAP_SUBSCRIBE_LOCK) {
            mCoapSubscribeInfoMap.remove(moduleName);
            mCoapDiscoveryCallbackMap.remove(moduleName);
        }

        return mHwConnection.stopDiscovery(moduleName, DISCOVERY_MODE_ACTIVE);
    }

    /**
     * Removes one publishId; the module is unpublished from HwConnection only after its last
     * publishId is gone.
     */
    public int unpublishService(String moduleName, int publishId) {
        if (mHwConnection == null || moduleName == null || !moduleName.contains("+")) {
            Log.e(TAG, "publishService, HwConnection has not initialized");
            return ERROR;
        }

        synchronized (COAP_PUBLISH_LOCK) {
            if (!mCoapPublishInfoMap.containsKey(moduleName)) {
                Log.e(TAG, "unpublishService, moduleName: " + moduleName + " publishId: "
                        + publishId + " has unpublished");
                return ERROR;
            }
            List<PublishInfo> publishInfoList = mCoapPublishInfoMap.get(moduleName);
            if (publishInfoList == null) {
                Log.e(TAG, "unpublishService, moduleName: " + moduleName + " publishId: "
                        + publishId + " has unpublished");
                mCoapPublishInfoMap.remove(moduleName);
                return ERROR;
            }

            boolean publishMatch = false;
            // Breaking right after the removal keeps the for-each iterator from running over the
            // modified list.
            for (PublishInfo publishInfo : publishInfoList) {
                if (publishInfo.getPublishId() == publishId) {
                    publishMatch = true;
                    publishInfoList.remove(publishInfo);
                    break;
                }
            }

            if (!publishMatch) {
                Log.e(TAG, "unpublishService, moduleName: " + moduleName + " publishId: "
                        + publishId + " has unpublished");
                return ERROR;
            }

            // The callback entry is removed with the last record, so publishServiceAgain no longer
            // sees this module.
            if (publishInfoList.isEmpty()) {
                mCoapPublishInfoMap.remove(moduleName);
                mCoapPublishCallbackMap.remove(moduleName);
            } else {
                Log.i(TAG, "unpublishService, moduleName: " + moduleName + " publishId: " + publishId);
                return SUCCESS;
            }
        }

        Log.e(TAG, "unpublishService, moduleName: " + moduleName + " publishId: " + publishId);
        // Reached only when the module's last publishId was removed. DISCOVERY_MODE_ACTIVE and
        // PUBLISH_MODE_REGISTER_SERVICE are both 1, so both unpublishService overloads pass the
        // same mode.
        return mHwConnection.unPublishService(moduleName, DISCOVERY_MODE_ACTIVE);
    }

    /**
     * Drops every record and the callback of the module, then unpublishes it in register-service
     * mode, without the '+' check the other overload makes.
     */
    public int unpublishService(String moduleName) {
        if (mHwConnection == null) {
            Log.e(TAG, "unpublishService, HwConnection has not initialized");
            return ERROR;
        }
        synchronized (COAP_PUBLISH_LOCK) {
            mCoapPublishInfoMap.remove(moduleName);
            mCoapPublishCallbackMap.remove(moduleName);
        }
        Log.e(TAG, "unpublishService, moduleName: " + moduleName);
        return mHwConnection.unPublishService(moduleName, PUBLISH_MODE_REGISTER_SERVICE);
    }

    /**
     * Two lowercase hex characters per byte, high nibble first. Example: 0x3C gives v = 60, 60 >>>
     * 4 = 3 gives '3', 60 & 0x0F = 12 gives 'c', so "3c". Null or empty input gives "", which
     * createPublishOption treats as no custom data.
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        if (bytes.length == 0) {
            return "";
        }

        char[] hexChars = new char[bytes.length + bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a negative byte into 0 to 255, e.g. -1 becomes 255 ("ff"),
            // so the table index is never negative.
            int v = bytes[i] & COMPLEMENT_CODE;
            hexChars[i * MULTIPLE] = HEX_ARRAY[v >>> OFFSET];
            hexChars[i * MULTIPLE + INCREMENT] = HEX_ARRAY[v & COMPLEMENT_CODE_AN];
        }
        return new String(hexChars);
    }

    /**
     * Only senders holding REINIT_PERMISSION can deliver the broadcast; with a null scheduler
     * Handler, onReceive runs on the main thread and hands work to the CoAP handler.
     */
    private void registerReceiver() {
        Log.i(TAG, "registerReceiver");

        IntentFilter receivFilter = new IntentFilter();
        receivFilter.addAction(HW_SYSTEM_SERVER_START);
        sContext.registerReceiver(mCoapReceiver, receivFilter,
                REINIT_PERMISSION, null);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * e.g. on a second onDestroy; it is caught and logged.
     */
    private void unregisterReceiver() {
        Log.i(TAG, "unregisterReceiver.");

        if (sContext == null) {
            Log.e(TAG, "unregisterReceiver, sContext is null");
            return;
        }
        try {
            sContext.unregisterReceiver(mCoapReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unregisterReceiver: " + e.getMessage());
        }
    }

    /**
     * The handler is created first so broadcasts and port events posting messages find a live
     * handler; CoapChannelManager is initialised before any publish asks it for its connection
     * callback.
     */
    private void init(Context context) {
        Log.i(TAG, "init.");

        sContext = context;

        initHandler();

        registerReceiver();

        initHwConnection();

        CoapChannelManager.getInstance().init(sContext);

        BusManager.PortListener portListener = createPortListener();
        if (portListener == null) {
            Log.i(TAG, "CoapManager, listener is null");
            return;
        }
        BusManager.addPortListener(portListener);
    }

    /**
     * Starts a new thread only when none exists or the old one has died; getLooper blocks until
     * the new thread's looper is ready, so the handler can bind to it.
     */
    private void initHandler() {
        if (mCoapThread == null || !mCoapThread.isAlive()) {
            mCoapThread = new HandlerThread(TAG);
            mCoapThread.start();

            mCoapHandler = new CoapHandler(mCoapThread.getLooper());
        }
    }

    /**
     * Leaves mHwConnection null on failure, which the public methods check.
     */
    private void initHwConnection() {
        Log.i(TAG, "init HwConnection");

        if (sContext == null) {
            Log.e(TAG, "sContext is null");
            return;
        }

        mHwConnection = HwConnection.getInstance(sContext);
        if (mHwConnection == null) {
            Log.e(TAG, "init HwConnection failed");
        }
    }

    /**
     * HandlerThread.quit stops the looper without delivering messages still queued, so pending
     * result callbacks and a delayed republish are dropped.
     */
    private void freeHandler() {
        if (mCoapThread != null) {
            mCoapThread.quit();
            mCoapThread = null;
        }

        synchronized (COAP_HANDLER_LOCK) {
            if (mCoapHandler != null) {
                mCoapHandler = null;
            }
        }
    }

    /**
     * Runs on the handler thread with arg1 holding the subscribeId and arg2 the result. Only 0 and
     * -1 reach the callback; for -1 the reason is "ERR_UNKNOWN", since getFailReasonString maps
     * only 1 to a named code.
     */
    private void reportDiscoveryResult(Message msg) {
        if (msg == null) {
            Log.e(TAG, "reportDiscoveryResult, msg is null");
            return;
        }

        if (!(msg.obj instanceof InnerDiscoveryCallback)) {
            Log.e(TAG, "reportDiscoveryResult, discovery callback error");
            return;
        }

        InnerDiscoveryCallback discoveryCallback = (InnerDiscoveryCallback) msg.obj;
        int discoveryId = msg.arg1;
        int ret = msg.arg2;
        if (ret == DISCOVERY_SUCCESS) {
            Log.i(TAG, "reportDiscoveryResult, startDiscovery success. publishId: " + discoveryId);
            discoveryCallback.onDiscoverySuccess(discoveryId);
        } else if (ret == DISCOVERY_FAIL) {
            Log.e(TAG,
                    "reportDiscoveryResult, startDiscovery fails. publishId: " + discoveryId
                            + "FailReason: " + getFailReasonString(ret));
            discoveryCallback.onDiscoverFailed(discoveryId, getFailReasonString(ret));
        } else {
            Log.e(TAG, "reportDiscoveryResult, startDiscovery error. publishId: " + discoveryId);
        }
    }

    /**
     * Mirror of reportDiscoveryResult: arg1 is the publishId, arg2 the result, and the reason for
     * -1 is "ERR_UNKNOWN".
     */
    private void reportPublishResult(Message msg) {
        if (msg == null) {
            Log.e(TAG, "reportPublishResult, msg is null");
            return;
        }

        if (!(msg.obj instanceof InnerPublishCallback)) {
            Log.e(TAG, "reportPublishResult, publish callback error");
            return;
        }

        InnerPublishCallback publishCallback = (InnerPublishCallback) msg.obj;
        int publishId = msg.arg1;
        int ret = msg.arg2;
        if (ret == SUCCESS) {
            Log.i(TAG, "reportPublishResult, publishService success. publishId:" + publishId);
            publishCallback.onPublishSuccess(publishId);
        } else if (ret == ERROR) {
            Log.e(TAG, "reportPublishResult, publishService fails. publishId: " + publishId
                    + "FailReason: " + getFailReasonString(ret));
            publishCallback.onPublishFail(publishId, getFailReasonString(ret));
        } else {
            Log.i(TAG, "reportPublishResult, publishService error");
        }
    }

    /**
     * Replaces an entry with the same publishId or appends a new one. Example: list [1, 2] and
     * publishing id 1 again removes the old 1 and appends, giving [2, 1]. The module's callback is
     * overwritten either way.
     */
    private int updatePublishInfo(String moduleName, PublishInfo publishInfoToUpdate,
                                  InnerPublishCallback publishCallbackToUpdate) {
        synchronized (COAP_PUBLISH_LOCK) {
            if (mCoapPublishInfoMap.containsKey(moduleName)) {
                List<PublishInfo> publishInfoList = mCoapPublishInfoMap.get(moduleName);
                if (publishInfoList == null) {
                    Log.e(TAG, "updatePublishInfo, mCoapPublishInfoMap error");
                    mCoapPublishInfoMap.remove(moduleName);
                    return ERROR;
                }

                // Breaking after the single removal keeps the loop from touching the iterator of
                // the changed list; the new entry is appended only after the loop.
                for (PublishInfo publishInfo : publishInfoList) {
                    int publishId = publishInfoToUpdate.getPublishId();
                    if (publishId == publishInfo.getPublishId()) {
                        Log.i(TAG, "updatePublishInfo, moduleName, " + moduleName + " publishId: "
                                + publishId + " has published");
                        publishInfoList.remove(publishInfo);
                        break;
                    }
                }
                publishInfoList.add(publishInfoToUpdate);
            } else {
                List<PublishInfo> publishInfoList = new ArrayList<>();
                publishInfoList.add(publishInfoToUpdate);
                mCoapPublishInfoMap.put(moduleName, publishInfoList);
            }

            mCoapPublishCallbackMap.put(moduleName, publishCallbackToUpdate);
        }
        return SUCCESS;
    }

    /**
     * Same replace-or-append rule as updatePublishInfo, keyed by subscribeId, and it also
     * overwrites the module's discovery callback.
     */
    private int updateSubscribeInfo(String moduleName, SubscribeInfo subscribeInfoToUpdate,
                                    InnerDiscoveryCallback discoveryCallbackToUpdate) {
        synchronized (COAP_SUBSCRIBE_LOCK) {
            if (mCoapSubscribeInfoMap.containsKey(moduleName)) {
                List<SubscribeInfo> subscribeInfoList = mCoapSubscribeInfoMap.get(moduleName);
                if (subscribeInfoList == null) {
                    Log.e(TAG, "updateSubscribeInfo, mSubscribeInfoMap error");
                    mCoapSubscribeInfoMap.remove(moduleName);
                    return ERROR;
                }

                for (SubscribeInfo subscribeInfo : subscribeInfoList) {
                    int subscribeId = subscribeInfoToUpdate.getSubscribeId();
                    if (subscribeId == subscribeInfo.getSubscribeId()) {
                        Log.i(TAG, "updateSubscribeInfo, moduleName: " + moduleName
                                + " subscribeId: " + subscribeId + " has discovered");
                        subscribeInfoList.remove(subscribeInfo);
                        break;
                    }
                }
                subscribeInfoList.add(subscribeInfoToUpdate);
            } else {
                List<SubscribeInfo> subscribeInfoList = new ArrayList<>();
                subscribeInfoList.add(subscribeInfoToUpdate);
                mCoapSubscribeInfoMap.put(moduleName, subscribeInfoList);
            }

            mCoapDiscoveryCallbackMap.put(moduleName, discoveryCallbackToUpdate);
        }
        return SUCCESS;
    }

    /**
     * Reads the first capabilityBitmapNum ints. toBinaryString has no leading zeros, so a '1' at
     * index j is bit length - j - 1. Example: 40 is "101000", length 6; j = 0 is bit 5 (DVKIT) and
     * j = 2 is bit 3 (CAST_PLUS). Other set bits are logged and skipped.
     */
    private static List<Capability> convertCapabilityBitmapToEnum(int capabilityBitmapNum,
            int[] capabilityBitmapToConvert) {
        List<Capability> capabilityListToConvert = new ArrayList<>();
        for (int i = 0; i < capabilityBitmapNum; i++) {
            char[] chars = Integer.toBinaryString(capabilityBitmapToConvert[i]).toCharArray();

            Log.i(TAG, "convertCapabilityBitmapToEnum, array:" + Arrays.toString(chars));
            for (int j = 0; j < chars.length; j++) {
                if (chars[j] == '1') {
                    int capabilityBitLoc = chars.length - j - 1;
                    switch (capabilityBitLoc) {
                        case DVKIT_CAPABILITY_BITMAP:
                            capabilityListToConvert.add(Capability.DVKIT);
                            break;
                        case CASTPLUS_CAPABILITY_BITMAP:
                            capabilityListToConvert.add(Capability.CAST_PLUS);
                            break;
                        default:
                            Log.e(TAG, "convertCapabilityBitmapToEnum, unsupport capability. "
                                    + "capabilityBitLoc=" + j);
                            break;

                    }
                }
            }
        }
        return capabilityListToConvert;
    }

    /**
     * Returns null if the device type is outside 1 to 254 or unknown, the name is empty, no device
     * id is found, or the reserved info fails to parse. A missing account hash is only logged and
     * passed on as is.
     */
    private static DeviceInfo createDeviceInfo(DeviceDesc deviceDescToCreate) {
        if (deviceDescToCreate == null) {
            Log.e(TAG, "createDeviceInfo, input is null");
            return null;
        }

        int deviceTypeNum = deviceDescToCreate.getDeviceType();
        if ((deviceTypeNum >= MAX_DEVICE_TYPE_NUM) || (deviceTypeNum <= MIN_PORT_NUM)) {
            Log.e(TAG, "createDeviceInfo, deviceType is out of range");
            return null;
        }

        DeviceType dvType = DeviceType.fromByte((byte) deviceTypeNum);

        if (dvType == null) {
            Log.e(TAG, "createDeviceInfo, unsupported device type." + " deviceType:"
                    + deviceDescToCreate.getDeviceType());
            return null;
        }

        String deviceNameToCreate = deviceDescToCreate.getDeviceName();
        if (deviceNameToCreate == null || "".equals(deviceNameToCreate)) {
            Log.e(TAG, "createDeviceInfo, deviceName is null or empty");
            return null;
        }

        List<Capability> capabilityListToCreate =
                convertCapabilityBitmapToEnum(deviceDescToCreate
                        .getCapabilityBitmapNum(), deviceDescToCreate.getCapabilityBitmap());
        String deviceIdToCreate = getDeviceIdFromDeviceDesc(deviceDescToCreate);

        if (deviceIdToCreate == null || "".equals(deviceIdToCreate)) {
            Log.e(TAG, "createDeviceInfo, deviceId is null or empty");
            return null;
        }
        String hwAccountHash = getHwAccountHashFromDeviceDesc(deviceDescToCreate);
        if (hwAccountHash == null || "".equals(hwAccountHash)) {
            Log.e(TAG, "createDeviceInfo, hwAccountHash is null or empty");
        }

        HashMap<Capability, byte[]> custDataMapToCreate = new HashMap<>();
        List<ConnectAddr> connectAddrListToCreate = new ArrayList<>();

        if (!parseReservedInfo(deviceDescToCreate, connectAddrListToCreate,
                custDataMapToCreate)) {
            Log.e(TAG, "createDeviceInfo, parseReservedInfo failed");
            return null;
        }

        return new DeviceInfo.Builder()
                .setDeviceIdHash(deviceIdToCreate)
                .setHwAccountHash(hwAccountHash)
                .setDeviceType(dvType)
                .setDeviceName(deviceNameToCreate)
                .setConnectAddrs(connectAddrListToCreate)
                .setCapabilityList(capabilityListToCreate)
                .setCustDataMap(custDataMapToCreate)
                .build();
    }

    /**
     * Compares only the capability: a device matches when its capability list contains the one the
     * subscription asked for.
     */
    private static boolean matchCoapSubcribeInfo(DeviceInfo deviceInfo,
            SubscribeInfo subscribeInfo) {
        Log.i(TAG, "matchCoapSubcribeInfo");
        if (deviceInfo == null || subscribeInfo == null) {
            Log.e(TAG, "matchCoapSubcribeInfo, input has null");
            return false;
        }

        if (!deviceInfo.getCapabilityList().contains(subscribeInfo.getCapability())) {
            Log.i(TAG, "matchCoapSubcribeInfo, not match capability");
            return false;
        }
        return true;
    }

    /**
     * The device id field is itself JSON: "UDID" is preferred, then "SN", and null is returned
     * when neither key exists. Malformed JSON returns the initial "", which createDeviceInfo
     * rejects as empty.
     */
    private static String getDeviceIdFromDeviceDesc(DeviceDesc deviceDescToGet) {
        if (deviceDescToGet == null) {
            Log.e(TAG, "getDeviceIdFromDeviceDesc, input is null");
            return null;
        }

        String deviceId = "";
        try {
            JSONObject jsonObject = new JSONObject(deviceDescToGet.getDeviceId());
            // optString with a null fallback returns null for a missing key, which lets the code
            // tell absence apart from a present value.
            deviceId = jsonObject.optString("UDID", null);
            if (deviceId == null) {
                deviceId = jsonObject.optString("SN", null);
                if (deviceId == null) {
                    Log.e(TAG, "getDeviceIdFromDeviceDesc, get deviceId failed");
                    return null;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "getDeviceIdFromDeviceDesc, new JSONObject fail. JSONException:"
                    + e.getMessage());
        }
        return deviceId;
    }

    /**
     * getString throws for a missing key, so both a missing hash and malformed JSON return the
     * initial "".
     */
    private static String getHwAccountHashFromDeviceDesc(DeviceDesc deviceDescToGet) {
        if (deviceDescToGet == null) {
            Log.e(TAG, "getHwAccountHashFromDeviceDesc, input is null");
            return null;
        }

        String hwAccountHashVal = "";
        try {
            JSONObject jsonObject = new JSONObject(deviceDescToGet.getReservedInfo());
            hwAccountHashVal = jsonObject.getString(RESERVED_INFO_HWACCOUNT_HASH_VAL);
        } catch (JSONException e) {
            Log.e(TAG, "getHwAccountHashFromDeviceDesc, new JSONObject fail. JSONException:"
                    + e.getMessage());
        }
        return hwAccountHashVal;
    }

    /**
     * Odd-length input gets a leading '0', e.g. "abc" becomes "0abc" and decodes to {0x0a, 0xbc}.
     * Null, empty or any non-hex character gives an empty array; Character.digit accepts upper and
     * lower case.
     */
    private static byte[] hexToByteArray(String inHex) {
        if (inHex == null) {
            return new byte[] {};
        }

        int length = inHex.length();
        if (length == 0) {
            return new byte[] {};
        }

        String inString = inHex;
        if (length % MULTIPLE != 0) {
            inString = "0" + inHex;
            length++;
        }

        byte[] outBytes = new byte[(length / MULTIPLE)];
        for (int i = 0; i < length; i += MULTIPLE) {
            int left = Character.digit(inString.charAt(i), 16);
            int right = Character.digit(inString.charAt(i + INCREMENT), 16);

            if ((left == -1) || (right == -1)) {
                Log.e(TAG, "toBytesFromHex, Invalid input string");
                return new byte[] {};
            }

            // Example: 'b' and 'c' give 11 and 12, and (11 << 4) + 12 = 188, stored as the byte
            // -68.
            outBytes[i / MULTIPLE] = (byte) ((left << OFFSET) + right);
        }

        return outBytes;
    }

    /**
     * Only 1 has a name; every other code, including the -1 used for failures here, yields
     * "ERR_UNKNOWN".
     */
    private static String getFailReasonString(int errorCode) {
        switch (errorCode) {
            case ERR_PARAMETER_INVALID:
                return "ERR_PARAMETER_INVALID";
            default:
                return "ERR_UNKNOWN";
        }
    }

    /**
     * Keys become Capability values through Capability.fromString, and unknown keys are skipped.
     * Values are hex-decoded, so bad hex gives an empty array, and a repeated capability keeps the
     * last value.
     */
    private static void getCustData(HashMap<String, String> serviceData,
                                    HashMap<Capability, byte[]> custDataList) {
        if (serviceData == null || custDataList == null) {
            Log.e(TAG, "getCustData, input is null");
            return;
        }
        for (Map.Entry<String, String> custData : serviceData.entrySet()) {
            Capability capability = Capability.fromString(custData.getKey());
            if (capability == null) {
                Log.e(TAG, "getCustData, unsupported Capability");
                continue;
            }
            custDataList.put(capability, hexToByteArray(custData.getValue()));
        }
    }

    /**
     * A valid "port" value (0 to 65535) adds a LAN address at index 0, ahead of the COAP address.
     * A non-numeric value becomes -1 and is rejected. The key is removed either way so getCustData
     * does not treat it as a capability.
     */
    private static void getConnectAddr(HashMap<String, String> serviceData,
                                       List<ConnectAddr> connectAddrList, String wifiIpAddress) {
        if (serviceData.containsKey("port")) {
            int port;
            try {
                port = Integer.parseInt(serviceData.get("port"));
            } catch (NumberFormatException e) {
                Log.e(TAG, "getConnectAddr, port is not a number");
                port = INVALID_DATA_DEFAULT;
            }
            if (port < MIN_PORT_NUM || port > MAX_PORT_NUM) {
                Log.e(TAG, "getConnectAddr, port is out of range");
            } else {
                Log.i(TAG, "getConnectAddr, port exited add lan type");
                connectAddrList.add(CONNECT_ADDR_LIST_FRISR_INDEX, new ConnectAddr(
                        ConnectType.LAN, wifiIpAddress, port));
            }
            serviceData.remove("port");
        } else {
            Log.i(TAG, "getConnectAddr, serviceData don't contain port");
        }
    }

    /**
     * The reserved info must be JSON with a non-empty, non-loopback wifiIpAddr; a missing key
     * throws and returns false. serviceData is optional. Example: "port:8080,cap:0a1b" gives a LAN
     * address with port 8080 first and the COAP address second; "cap" is kept only if
     * Capability.fromString knows it.
     */
    private static boolean parseReservedInfo(DeviceDesc deviceDescToParse,
            List<ConnectAddr> connectAddrList,
            HashMap<Capability, byte[]> custDataMapToParse) {
        if (deviceDescToParse == null || connectAddrList == null || custDataMapToParse == null) {
            Log.e(TAG, "parseReservedInfo, input is null");
            return false;
        }

        String wifiIpAddress = "";
        String serviceDataString = null;

        try {
            JSONObject jsonObject = new JSONObject(deviceDescToParse.getReservedInfo());
            wifiIpAddress = jsonObject.getString(RESERVED_INFO_WIFI_IP_ADDRESS);
            if (TextUtils.isEmpty(wifiIpAddress) || LOCAL_HOST.equals(wifiIpAddress)) {
                Log.e(TAG, "parseReservedInfo, ip address is invalid");
                return false;
            }
            // The COAP address is added first; getConnectAddr may later insert a LAN address
            // before it at index 0.
            connectAddrList.add(new ConnectAddr(ConnectType.COAP, wifiIpAddress));

            serviceDataString = jsonObject.optString(RESERVED_INFO_SERVICE_DATA, null);
            if (serviceDataString == null || "".equals(serviceDataString)) {
                Log.e(TAG, "parseReservedInfo, serviceData is null or empty");
            } else {
                HashMap<String, String> serviceDataMap = new HashMap<>();
                String[] capabilityCustDataArray = serviceDataString.split(",");
                for (int i = 0; i < capabilityCustDataArray.length; i++) {
                    // Pairs without exactly one colon, such as "a:b:c" or "a", are skipped; a
                    // repeated key keeps the later value in the HashMap.
                    String[] capabilityCustDataWithColon = capabilityCustDataArray[i].split(":");
                    if (capabilityCustDataWithColon.length !=
                            EACH_SERVICE_DATA_NUM) {
                        Log.e(TAG, "parseReservedInfo, capabilityCustDataString is invalid");
                        continue;
                    }
                    serviceDataMap.put(capabilityCustDataWithColon[CAPABILITY_INDEX],
                            capabilityCustDataWithColon[CUSTDATA_INDEX]);
                }
                getConnectAddr(serviceDataMap, connectAddrList, wifiIpAddress);
                getCustData(serviceDataMap, custDataMapToParse);
            }
        } catch (JSONException e) {
            Log.e(TAG, "parseReservedInfo, new JSONObject fail. JSONException:" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * The discovery callback handed to HwConnection; it is built per startDiscovery call but reads
     * the shared maps, not its argument.
     */
    public DiscoveryCallback createDiscoveryCallback(InnerDiscoveryCallback discoveryCallback) {
        return new DiscoveryCallback() {
            @Override
            public void onDeviceFound(DeviceDesc deviceDesc) {
                DeviceInfo deviceInfo = createDeviceInfo(deviceDesc);
                if (deviceInfo == null) {
                    Log.e(TAG, "onDeviceFound, createDeviceInfo fail");
                    return;
                }

                // Callbacks run while COAP_SUBSCRIBE_LOCK is held, so startDiscovery and
                // stopDiscovery on other threads wait until they return. The break gives a module
                // the device at most once even when several of its subscriptions match.
                synchronized (COAP_SUBSCRIBE_LOCK) {
                    for (Map.Entry<String, List<SubscribeInfo>> entry : mCoapSubscribeInfoMap
                            .entrySet()) {
                        String moduleName = entry.getKey();
                        List<SubscribeInfo> subscribeInfoList = entry.getValue();
                        boolean matchFlag = false;

                        for (SubscribeInfo subscribeInfo : subscribeInfoList) {
                            if (matchCoapSubcribeInfo(deviceInfo, subscribeInfo)) {
                                matchFlag = true;
                                break;
                            }
                        }

                        InnerDiscoveryCallback innerDiscoveryCallback =
                                mCoapDiscoveryCallbackMap.get(moduleName);
                        if (matchFlag && (innerDiscoveryCallback != null)) {
                            String deviceIdHash = deviceInfo.getDevIdHash();
                            // Only the first half of the id hash is logged, e.g. 32 of 64
                            // characters, followed by a mask.
                            Log.i(TAG,
                                    "onDeviceFound, deviceIdLen=" + deviceIdHash.length()
                                            + ", device Id=" + deviceIdHash
                                            .substring(0, deviceIdHash.length() / MULTIPLE)
                                            + "******");

                            innerDiscoveryCallback.onDeviceFound(deviceInfo);
                        }
                    }
                }
            }

            // A lost device is only logged; no module callback is told.
            @Override
            public void onDeviceLost(DeviceDesc deviceDesc) {
                Log.i(TAG, "onDeviceLost");
            }
        };
    }

    /**
     * Builds a COAP publish with the capability string as service id and an extInfo JSON holding
     * the hex custom data under the capability key plus "port" set to the local auth port. It
     * returns null if that port is outside 1 to 65534; a JSONException leaves extInfo empty but
     * still builds the option.
     */
    private PublishOption createPublishOption(PublishInfo publishInfo) {
        Strategy strategy = Strategy.COAP;
        String capabilityToPublish = publishInfo.getCapability().toString();

        if ("".equals(capabilityToPublish)) {
            Log.e(TAG, "createPublishOption, capability is null");
            return null;
        }

        ServiceFilter filter = new ServiceFilter.Builder().serviceId(capabilityToPublish).build();

        List<ServiceFilter> serviceFilterList = new ArrayList<>();
        serviceFilterList.add(filter);

        String extInfo = "";

        try {
            JSONObject extInfoJson = new JSONObject();
            String custDataHex = bytesToHex(publishInfo.getCustData());
            if (!"".equals(custDataHex)) {
                extInfoJson.put(capabilityToPublish, custDataHex);
            }
            int port = WifiAuthManager.getInstance().getLocalAuthPort();
            if (port <= MIN_PORT_NUM || port >= MAX_PORT_NUM) {
                Log.e(TAG, "createPublishOption, port is invalid");
                return null;
            }
            extInfoJson.put("port", Integer.toString(port));
            extInfo = extInfoJson.toString();
        } catch (JSONException e) {
            Log.e(TAG, "createPublishOption, get extInfo fail. JSONException:" + e.getMessage());
        }

        int publishMode = PUBLISH_MODE_REGISTER_SERVICE;

        return new PublishOption.Builder().strategy(strategy)
                .serviceFilters(serviceFilterList)
                .publishMode(publishMode)
                .extInfo(extInfo).build();
    }

    /**
     * Builds an active COAP discovery filtered on the subscription's capability string; only a
     * null subscription gives null.
     */
    private DiscoveryOption createDiscoveryOption(SubscribeInfo subscribeInfo) {
        if (subscribeInfo == null) {
            Log.e(TAG, "createDiscoveryOption, info is null");
            return null;
        }
        Strategy strategy = Strategy.COAP;
        String capabilityToDiscovery = subscribeInfo.getCapability().toString();

        ServiceFilter filter =
                new ServiceFilter.Builder().serviceId(capabilityToDiscovery).build();

        List<ServiceFilter> serviceFilterList = new ArrayList<>();
        serviceFilterList.add(filter);

        int discoveryMode = DISCOVERY_MODE_ACTIVE;

        return new DiscoveryOption.Builder().strategy(strategy)
                .serviceFilters(serviceFilterList)
                .discoveryMode(discoveryMode).build();
    }

    /**
     * Runs from the handler thread after a system-server start and from the BusManager port-ready
     * callback. The lock is re-entered by publishService on the same thread, and modules with no
     * stored callback are skipped.
     */
    private void publishServiceAgain() {
        synchronized (COAP_PUBLISH_LOCK) {
            for (Map.Entry<String, List<PublishInfo>> entry : mCoapPublishInfoMap.entrySet()) {
                String moduleName = entry.getKey();
                InnerPublishCallback innerPublishCallback =
                        mCoapPublishCallbackMap.get(moduleName);

                if (innerPublishCallback == null) {
                    Log.e(TAG, "publishServiceAgain, can not get callback from "
                            + "mCoapPublishCallbackMap");
                    continue;
                }

                List<PublishInfo> mPublishInfoList = entry.getValue();

                if (mPublishInfoList == null) {
                    Log.e(TAG, "publishServiceAgain, List<PublishInfo> is null");
                    continue;
                }

                // A copy is iterated because publishService removes and re-appends each entry in
                // the original list. Collections.copy needs a destination of equal size, hence the
                // list of nulls. Example: [1, 2] becomes [2, 1] and then [1, 2] again.
                List<PublishInfo> listCopy = new ArrayList<>(
                        Arrays.asList(new PublishInfo[mPublishInfoList.size()]));
                Collections.copy(listCopy, mPublishInfoList);

                for (PublishInfo publishInfo : listCopy) {
                    publishService(moduleName, publishInfo, innerPublishCallback);
                }
            }
        }
    }

    /**
     * Created as a field initializer, which runs before the constructor body, so it exists when
     * init registers it.
     */
    private BroadcastReceiver mCoapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "onReceive, intent is null");
                return;
            }

            synchronized (this) {
                String intentAction = intent.getAction();
                if (intentAction == null) {
                    Log.e(TAG, "onReceive, action is null");
                    return;
                }
                Log.i(TAG, "onReceive action: " + intentAction);
                switch (intentAction) {
                    case HW_SYSTEM_SERVER_START:
                        Log.i(TAG, "system server restarted");
                        Message msg = Message.obtain();
                        msg.what = RECEIVER_SYSTEM_SERVER_STARTED;
                        // The republish is posted with a one-second delay, so it runs on the
                        // handler thread and not on the main thread that delivers the broadcast.
                        sendMessageDelayed(msg, REGISTER_MODULE_DELAY_MILLIS);
                        break;
                    default:
                        Log.i(TAG, "sReceiver, unknown action");
                }
            }
        }
    };

    /**
     * Packs the publishId into arg1 and the result into arg2 for reportPublishResult; a null input
     * posts nothing, so no callback fires.
     */
    private void notifyPublishResult(PublishInfo publishInfo,
                                     InnerPublishCallback publishCallback, int result) {
        if (publishInfo == null || publishCallback == null) {
            Log.e(TAG, "notifyPublishResult, input is null");
            return;
        }
        Message msg = Message.obtain();
        msg.what = PUBLISH_RESULT;
        msg.obj = publishCallback;
        msg.arg1 = publishInfo.getPublishId();
        msg.arg2 = result;

        sendMessage(msg);
    }

    /**
     * Same packing with the subscribeId in arg1, read back by reportDiscoveryResult.
     */
    private void notifyDiscoveryResult(SubscribeInfo subscribeInfo,
                                       InnerDiscoveryCallback discoveryCallback, int ret) {
        if (subscribeInfo == null || discoveryCallback == null) {
            Log.e(TAG, "notifyDiscoveryResult, input is null");
            return;
        }

        int subscribeId = subscribeInfo.getSubscribeId();
        Message msg = Message.obtain();
        msg.what = DISCOVERY_RESULT;
        msg.obj = discoveryCallback;
        msg.arg1 = subscribeId;
        msg.arg2 = ret;

        sendMessage(msg);
    }

    /**
     * Used only for the delayed republish; the message is dropped when the handler has already
     * been freed.
     */
    private void sendMessageDelayed(Message msg, long delayMillis) {
        synchronized (COAP_HANDLER_LOCK) {
            if (mCoapHandler == null) {
                Log.e(TAG, "sendMessageDelayed, mCoapHandler is null");
                return;
            }
            mCoapHandler.sendMessageDelayed(msg, delayMillis);
        }
    }

    /**
     * Posts to the single handler thread, so results reach callbacks in the order they were
     * posted.
     */
    private void sendMessage(Message msg) {
        synchronized (COAP_HANDLER_LOCK) {
            if (mCoapHandler == null) {
                Log.e(TAG, "sendMessage, mCoapHandler is null");
                return;
            }
            mCoapHandler.sendMessage(msg);
        }
    }

    /**
     * Port readiness triggers a republish, so stored entries are published again using the current
     * auth port from createPublishOption.
     */
    private BusManager.PortListener createPortListener() {
        return new BusManager.PortListener() {
            @Override
            public void notifyPortReady() {
                Log.i(TAG, "notifyPortReady, will publishServiceAgain");
                publishServiceAgain();
            }
        };
    }

    /**
     * All result callbacks and republishes run on this one looper thread, one message at a time.
     */
    private class CoapHandler extends Handler {
        CoapHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                Log.e(TAG, "handleMessage, msg is null");
                return;
            }
            switch (msg.what) {
                case RECEIVER_SYSTEM_SERVER_STARTED:
                    Log.i(TAG, "system server start");
                    // Results of the republished entries are posted back onto this same queue and
                    // delivered after this message finishes.
                    publishServiceAgain();
                    break;
                case PUBLISH_RESULT:
                    reportPublishResult(msg);
                    break;
                case DISCOVERY_RESULT:
                    reportDiscoveryResult(msg);
                    break;
                default:
                    break;
            }
        }
    }
}
