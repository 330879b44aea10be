/*
 * Coordinates BLE advertising and scanning for modules that publish services or subscribe to
 * discovery. Public calls record PublishInfo and SubscribeInfo entries per module name under
 * locks, then post a message code to a private HandlerThread, where MLinkBleHandler rebuilds the
 * connectable discovery DeviceInfo and the non-connectable publish DeviceInfo, encodes them into
 * advertising and scan response payloads, and rebuilds scan filters from the current entries. Scan
 * results are parsed by protocol type and passed to the InnerDiscoveryCallback of each module
 * whose subscriptions match. A broadcast receiver restarts or pauses this work when Bluetooth
 * turns on or off, the screen changes state or the adapter name changes.
 */
package com.hihonor.hwddmp.discover;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.utils.BtPermissionUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ddmp层统一的蓝牙管理类
 *
 */
public class MLinkBleManager {
    private static final String TAG = "MLinkBleManager";
    /**
     * Message codes dispatched by MLinkBleHandler.handleMessage; public methods only post them, so
     * all advertising and scanning calls run one at a time on the handler thread.
     */
    private static final int PUBLISH_ACTIVE_SERVICE = 1;
    private static final int PUBLISH_PASSIVE_SERVICE = 2;
    private static final int UNPUBLISH_SERVICE = 3;
    private static final int START_ACTIVE_DISCOVERY = 4;
    private static final int START_PASSIVE_DISCOVERY = 5;
    private static final int STOP_DISCOVERY = 6;
    private static final int REPLY_PASSIVE_NON_BROADCAST = 7;
    private static final int STOP_REPLY_NON_BROADCAST = 8;
    private static final int PROCESS_TIME_OUT = 9;
    private static final int RECOVER = 10;
    private static final byte UNWAKE = 0;
    private static final byte WAKE = 1;
    /**
     * Connection flag chosen per payload in getMLinkBroadcastData: CON for the connectable
     * discovery payload, NON for the publish payload.
     */
    private static final byte CON = 8;
    private static final byte NON = 0;
    /**
     * 0x80 - 256 is -128, the signed byte with bit pattern 0x80; the subtraction keeps the
     * constant in byte range. It is the protocol type byte of the connectable payload and is
     * compared with the type read from received scan records.
     */
    private static final byte ADV_TYPE_DISCOVERY = 0x80 - 256;
    /**
     * Likewise 0x81 - 256 is -127, bit pattern 0x81: the protocol type of the non-connectable
     * publish payload and of received publish messages.
     */
    private static final byte ADV_TYPE_PUBLISH = 0x81 - 256;
    /**
     * Type of near publish messages, which are parsed together with the sending BluetoothDevice
     * and reported without per-subscription matching.
     */
    private static final byte ADV_TYPE_NEAR_PUBLISH = 0x01;
    /**
     * Written as a single version byte right after the protocol type in every payload built here.
     */
    private static final int VERSION_SIGN = 1;
    private static final int MSG_TYPE_SIGN = 3;
    /**
     * Modes carried in arg1 of RECOVER: ALL after Bluetooth turns on, ONLY_SCAN when the screen
     * turns on, STOP_ADVERTISE_AND_SCAN when the screen turns off.
     */
    private static final int RECOVER_MODE_ALL = 0;
    private static final int RECOVER_MODE_ONLY_SCAN = 1;
    private static final int RECOVER_MODE_STOP_ADVERTISE_AND_SCAN = 2;
    private static final int WAKE_SIGN = 0;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance; onDestroy clears it so the next getInstance builds a new manager.
     */
    private static volatile MLinkBleManager sSingleton = null;
    /**
     * Guards mSubscribeInfoMap and mDiscoveryCallbackMap together, so a module's subscription list
     * and its callback change in one step; publish entries are guarded by locking mPublishInfoMap
     * itself instead.
     */
    private final Object mSubscribeLock = new Object();
    /**
     * Local values shared in the publish payload, keyed by fixed strings: DeviceIdHash and
     * DeviceType from initCommonDeviceInfo, plus DeviceName, ProductID, SubProductID and BtMac
     * when setCommonDeviceInfo supplies them; createNonDeviceInfo reads exactly these keys.
     */
    private final ConcurrentHashMap<String, String> mCommonDeviceInfoMap = new ConcurrentHashMap<>();
    // key为moduleName
    private final ConcurrentHashMap<String, List<PublishInfo>> mPublishInfoMap = new ConcurrentHashMap<>();
    /**
     * Subscriptions per module name; within a list subscribe ids are distinct, and a module's key
     * is removed once its list becomes empty.
     */
    private final ConcurrentHashMap<String, List<SubscribeInfo>> mSubscribeInfoMap = new ConcurrentHashMap<>();
    /**
     * One callback per module name: a later startDiscovery for the same module replaces it, and it
     * is removed together with the module's last subscription.
     */
    private final ConcurrentHashMap<String, InnerDiscoveryCallback> mDiscoveryCallbackMap = new ConcurrentHashMap<>();
    /**
     * Peer messages held by key; each entry has a pending PROCESS_TIME_OUT that drops it 6 seconds
     * later unless addRecvMessage refreshes it, and the whole map is cleared when the publish
     * advertisement stops successfully.
     */
    private final ConcurrentHashMap<String, RecvMessage> mRecvMLinkMessageMap = new ConcurrentHashMap<>();
    // BLE API
    private final UniBleAdvertiser mMLinkConAdvertiser = new UniBleAdvertiser();
    /**
     * getBleAdvertiser picks between these two by the isCon flag: the connectable one carries
     * discovery data from active subscriptions, the non-connectable one carries publish data.
     */
    private final UniBleAdvertiser mMLinkNonAdvertiser = new UniBleAdvertiser();
    // BLE API
    private UniBleApi mUniBleApi = null;
    private ReportConstructErrorType mReportConstructErrorType = DeviceInfoUtils.getReportElements(); // dfx上报
    /**
     * Forwards every result delivered to mUniScanCallback into onScanResult.
     */
    private UniBleScanTask mBleScanTask = (callbackType, scanResult) -> onScanResult(callbackType, scanResult);
    private UniBleScanCallback mUniScanCallback = new UniBleScanCallback(mBleScanTask);
    /**
     * Set by updateConData to whether any active subscription asks to wake the remote side; it
     * keeps its old value when no active subscription remains.
     */
    private volatile boolean mIsWakeRemote = false;
    private volatile boolean mNeedResponse = false;
    private volatile boolean mMLinkNeedResponse = false;
    /**
     * True while the screen is on; then every scan filter is built with the awake flag, otherwise
     * only capabilities that have an active subscription get it.
     */
    private volatile boolean mIsAwakened = true;
    // 该交互频率为所有capability交互频率的最大值，目前按ble扫描模式配置
    private volatile ExchangeFreq mExchangeFreq = ExchangeFreq.LOW;
    private HandlerThread mMLinkBleThread = null;
    /**
     * Stays null until initHandler runs with Bluetooth on; while it is null, public calls that
     * post messages return an error code and recover does nothing.
     */
    private MLinkBleHandler mMLinkBleHandler = null;
    // 本地共享信息
    private DeviceInfo mConDeviceInfo = null;
    /**
     * Built by updateConData and updateNonData; null when no capability qualifies, and then
     * startAdvertise and updateAdvertise stop the matching advertiser instead of sending data.
     */
    private DeviceInfo mNonDeviceInfo = null;
    /**
     * Reacts to the four actions registered in registerReceiver; every branch only flips flags or
     * posts work to the handler, so the receiver returns quickly.
     */
    private BroadcastReceiver mStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                Log.e(TAG, "onReceive: input error");
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                Log.e(TAG, "onReceive: action is null");
                return;
            }
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                    // On STATE_ON the handler thread is created if missing, local advertising and
                    // scanning flags are cleared, then RECOVER_MODE_ALL rebuilds everything; the
                    // reset must come first, otherwise startAdvertise would still see an
                    // advertiser marked as running and only try to update its data.
                    if (state == BluetoothAdapter.STATE_ON) {
                        Log.i(TAG, "onReceive: STATE_ON");
                        initHandler();
                        reset();
                        recover(RECOVER_MODE_ALL);
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        // On STATE_OFF only the local flags are cleared; the handler thread keeps
                        // running and is reused when Bluetooth returns.
                        Log.i(TAG, "onReceive: STATE_OFF");
                        reset();
                    } else {
                        Log.i(TAG, "onReceive: do nothing");
                    }
                    break;
                // Screen on: the awake flag is set before the scan restarts, so the rebuilt
                // filters use the awake form for every capability.
                case Intent.ACTION_SCREEN_ON:
                    Log.i(TAG, "onReceive: ACTION_SCREEN_ON");
                    mIsAwakened = true;
                    recover(RECOVER_MODE_ONLY_SCAN);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    Log.i(TAG, "onReceive: ACTION_SCREEN_OFF");
                    mIsAwakened = false;
                    recover(RECOVER_MODE_STOP_ADVERTISE_AND_SCAN);
                    break;
                // The publish payload can carry the device name, so the publish data is rebuilt
                // and pushed to the publish advertiser only if it is already running.
                case BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED:
                    Log.i(TAG, "onReceive: ACTION_LOCAL_NAME_CHANGED");
                    updateNonData();
                    if (mMLinkNonAdvertiser.isAdvertising()) {
                        updateAdvertise(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * setContext must run before registerReceiver, which returns early when
     * UniBleUtils.getContext() is null; initHandler creates no thread when Bluetooth is off at
     * this point.
     */
    private MLinkBleManager(Context context) {
        initHandler();
        UniBleUtils.setContext(context);
        registerReceiver();
        mUniBleApi = UniBleApi.getInstance();
        initCommonDeviceInfo();
    }

    /**
     * 初始化共享信息: 设备id hash, 设备类型.
     */
    private void initCommonDeviceInfo() {
        Log.i(TAG, "initCommonDeviceInfo: ");
        // 设备id hash
        String userHash = UniBleUtils.getShortDeviceIdHash();
        // The id hash is stored only when non-empty, so createNonDeviceInfo then leaves it out of
        // the payload; the device type is always stored as its hex string.
        if (!userHash.isEmpty()) {
            mCommonDeviceInfoMap.put("DeviceIdHash",
                    userHash);
        }
        // 设备类型
        DeviceType deviceType = UniBleUtils.getDeviceType();
        mCommonDeviceInfoMap.put("DeviceType",
                deviceType.toHexString());
    }

    /**
     * 初始化处理线程Handler
     */
    private void initHandler() {
        // A new thread and handler are made only when none exists or the old thread has ended, so
        // repeated calls reuse the running looper.
        if (!UniBleUtils.checkAdapterStateOn()) {
            Log.i(TAG, "initHandler: BT is off");
            return;
        }
        Log.i(TAG, "initHandler: ");
        if (mMLinkBleThread == null || !mMLinkBleThread.isAlive()) {
            mMLinkBleThread = new HandlerThread(TAG);
            mMLinkBleThread.start();
            mMLinkBleHandler = new MLinkBleHandler(this, mMLinkBleThread.getLooper());
        }
    }

    private void freeHandler() {
        Log.i(TAG, "freeHandler: ");
        // Quitting the looper discards still-queued messages, including pending timeouts and a
        // delayed STOP_REPLY_NON_BROADCAST.
        if (mMLinkBleThread != null) {
            mMLinkBleThread.quit();
            mMLinkBleThread = null;
        }
        if (mMLinkBleThread != null) {
            mMLinkBleThread = null;
        }
    }

    /**
     * Unregisters the receiver, stops the thread and clears the singleton, so a later getInstance
     * constructs and registers a fresh manager.
     */
    void onDestroy() {
        Log.i(TAG, "onDestroy.");
        unregisterReceiver();
        freeHandler();
        sSingleton = null;
    }

    /**
     * getInstance
     *
     * @param context Context
     * @return MLinkBleManager Instance
     */
    public static MLinkBleManager getInstance(Context context) {
        // Only the context of the first call is used; later calls return the existing instance
        // whatever context they pass.
        if (sSingleton == null) {
            synchronized (MLinkBleManager.class) {
                if (sSingleton == null) {
                    sSingleton = new MLinkBleManager(context);
                }
            }
        }
        return sSingleton;
    }

    /**
     * 设置共享信息
     *
     * @param infoCommon 共享信息
     */
    public void setCommonDeviceInfo(List<CommonDeviceInfo> infoCommon) {
        if (infoCommon == null) {
            Log.e(TAG, "setCommonDeviceInfo: infoCommon is null");
            return;
        }
        Log.i(TAG, "setCommonDeviceInfo: ");
        // A value overwrites any earlier value under the same key, and ConcurrentHashMap throws
        // NullPointerException on a null key or value. New values are used the next time
        // updateNonData rebuilds the publish data, not by a payload already on air.
        for (CommonDeviceInfo commonDeviceInfo : infoCommon) {
            Log.d(TAG, "setCommonDeviceInfo: key: " + commonDeviceInfo.getKey() + " value: " + commonDeviceInfo.getValve());
            mCommonDeviceInfoMap.put(commonDeviceInfo.getKey(), commonDeviceInfo.getValve());
        }
    }

    /**
     * 启动服务发现,设置扫描过滤等
     *
     * @param moduleName 模块
     * @param info       订阅信息
     * @param callback   发现回调
     * @return 错误码:0成功，其他失败
     */
    public int startDiscovery(String moduleName, SubscribeInfo info, InnerDiscoveryCallback callback) {
        // Return codes: 1 null argument, 6 Bluetooth off, 7 no scan permission, 2 corrupt map
        // entry (which is dropped), 3 subscribe id already registered for this module, 4 unknown
        // discover mode, 5 no handler, 0 posted.
        if (info == null || callback == null) {
            Log.e(TAG, "startDiscovery: input error");
            return 1;
        }
        if (!UniBleUtils.checkAdapterStateOn()) {
            Log.i(TAG, "initHandler: BT is off");
            return 6;
        }
        if (!BtPermissionUtils.checkScanPermission()) {
            LogUtil.e(TAG, "no permission discovery");
            return 7;
        }
        // Creates the handler thread if it is missing or has ended, so the message posted below
        // has a looper to run on.
        initHandler();
        synchronized (mSubscribeLock) {
            // Duplicates are checked by subscribe id within this module only; the same id under
            // another module name is accepted.
            if (mSubscribeInfoMap.containsKey(moduleName)) {
                List<SubscribeInfo> infoList = mSubscribeInfoMap.get(moduleName);
                if (infoList == null) {
                    Log.e(TAG, "startDiscovery: mSubscribeInfoMap error");
                    mSubscribeInfoMap.remove(moduleName);
                    return 2;
                }
                int subscribeId = info.getSubscribeId();
                for (SubscribeInfo subscribeInfo : infoList) {
                    int existId = subscribeInfo.getSubscribeId();
                    if (subscribeId == existId) {
                        Log.i(TAG, "startDiscovery: moduleName: " + moduleName + " subscribeId: " + subscribeId + " has started");
                        return 3;
                    }
                }
                infoList.add(info);
            } else {
                List<SubscribeInfo> infoList = new ArrayList<>();
                infoList.add(info);
                mSubscribeInfoMap.put(moduleName, infoList);
            }
            // Stored per module, so the latest callback receives results for all of the module's
            // subscriptions.
            mDiscoveryCallbackMap.put(moduleName, callback);
        }
        Log.i(TAG, "startDiscovery: moduleName: " + moduleName + " subscribeId: " + info.getSubscribeId());

        DiscoverMode mode = info.getDiscoverMode();
        // The subscribe id travels in arg1 and the callback in obj; the handler method checks the
        // type of obj before casting it.
        Message msg = Message.obtain();
        msg.arg1 = info.getSubscribeId();
        msg.obj = callback;
        switch (mode) {
            case ACTIVE:
                msg.what = START_ACTIVE_DISCOVERY;
                break;
            case PASSIVE:
                msg.what = START_PASSIVE_DISCOVERY;
                break;
            default:
                Log.e(TAG, "startDiscovery: unknown discovery mode");
                return 4;
        }
        if (mMLinkBleHandler == null) {
            Log.e(TAG, "startDiscovery: mUniBleHandler is null");
            return 5;
        }
        mMLinkBleHandler.sendMessage(msg);
        return 0;
    }

    /**
     * 停止服务发现
     *
     * @param moduleName  模块名
     * @param subscribeId subscribeId
     * @return 错误码:0成功，其他失败
     */
    public int stopDiscovery(String moduleName, int subscribeId) {
        // Stopping an unknown module or id counts as already stopped: it returns 0 and posts
        // nothing, and only a real removal posts STOP_DISCOVERY.
        synchronized (mSubscribeLock) {
            if (!mSubscribeInfoMap.containsKey(moduleName)) {
                Log.i(TAG, "stopDiscovery: moduleName: " + moduleName + " subscribeId: " + subscribeId + " has stopped");
                return 0;
            }
            List<SubscribeInfo> infoList = mSubscribeInfoMap.get(moduleName);
            if (infoList == null) {
                Log.i(TAG, "stopDiscovery: moduleName: " + moduleName + " subscribeId: " + subscribeId + " has stopped");
                mSubscribeInfoMap.remove(moduleName);
                return 0;
            }
            boolean hasRemoved = false;
            Iterator<SubscribeInfo> iterator = infoList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getSubscribeId() == subscribeId) {
                    iterator.remove();
                    hasRemoved = true;
                    break;
                }
            }
            if (!hasRemoved) {
                Log.i(TAG, "stopDiscovery: moduleName: " + moduleName + " subscribeId: " + subscribeId + " has stopped");
                return 0;
            }
            // The callback goes only with the module's last subscription, so its other
            // subscriptions keep reporting.
            if (infoList.isEmpty()) {
                mSubscribeInfoMap.remove(moduleName);
                mDiscoveryCallbackMap.remove(moduleName);
            }
        }
        Log.i(TAG, "stopDiscovery: moduleName: " + moduleName + " subscribeId: " + subscribeId);
        // STOP_DISCOVERY rebuilds the connectable data and all scan filters from the subscriptions
        // that remain, rather than removing a single entry from the radio.
        Message msg = Message.obtain();
        msg.what = STOP_DISCOVERY;
        if (mMLinkBleHandler == null) {
            Log.e(TAG, "stopDiscovery: mMLinkBleHandler is null");
            return -1;
        }
        mMLinkBleHandler.sendMessage(msg);
        return 0;
    }

    /**
     * 设置广播内容，开启服务广播
     *
     * @param moduleName 模块
     * @param info       发布信息
     * @param callback   发布回调
     * @return 错误码:0成功，其他失败
     */
    public int publishService(String moduleName, PublishInfo info, InnerPublishCallback callback) {
        // Every failure returns -1: null argument, corrupt map entry, publish id already present
        // for this module, unknown mode or no handler. Unlike startDiscovery, Bluetooth state and
        // permission are not checked here.
        if (info == null || callback == null) {
            Log.e(TAG, "publishService: input error");
            return -1;
        }
        synchronized (mPublishInfoMap) {
            if (mPublishInfoMap.containsKey(moduleName)) {
                List<PublishInfo> infoList = mPublishInfoMap.get(moduleName);
                if (infoList == null) {
                    Log.e(TAG, "publishService: mPublishInfoMap error");
                    mPublishInfoMap.remove(moduleName);
                    return -1;
                }
                int publishId = info.getPublishId();
                for (PublishInfo publishInfo : infoList) {
                    int existId = publishInfo.getPublishId();
                    if (publishId == existId) {
                        Log.e(TAG, "publishService: moduleName: " + moduleName + " publishId: " + publishId + " has published");
                        return -1;
                    }
                }
                infoList.add(info);
            } else {
                List<PublishInfo> infoList = new ArrayList<>();
                infoList.add(info);
                mPublishInfoMap.put(moduleName, infoList);
            }
        }
        Log.e(TAG, "publishService: moduleName: " + moduleName + "publishId: " + info.getPublishId());
        // ACTIVE publishes start the publish advertisement; PASSIVE publishes only add scan
        // filters and join the payload while a matching peer message is held.
        Message msg = Message.obtain();
        msg.arg1 = info.getPublishId();
        msg.obj = callback;
        DiscoverMode discoverMode = info.getDiscoverMode();
        switch (discoverMode) {
            case ACTIVE:
                msg.what = PUBLISH_ACTIVE_SERVICE;
                break;
            case PASSIVE:
                msg.what = PUBLISH_PASSIVE_SERVICE;
                break;
            default:
                Log.e(TAG, "publishService: unknown discovery mode");
                return -1;
        }
        if (mMLinkBleHandler == null) {
            Log.e(TAG, "publishService: mMLinkBleHandler is null");
            return -1;
        }
        mMLinkBleHandler.sendMessage(msg);
        return 0;
    }

    /**
     * 停止服务广播
     *
     * @param moduleName 模块名
     * @param publishId  publishId
     * @return 错误码:0成功，其他失败
     */
    public int unpublishService(String moduleName, int publishId) {
        // Unlike stopDiscovery, a missing module or publish id is reported as -1.
        synchronized (mPublishInfoMap) {
            if (!mPublishInfoMap.containsKey(moduleName)) {
                Log.e(TAG, "unpublishService: moduleName: " + moduleName + " publishId: " + publishId + " has unpublished");
                return -1;
            }
            List<PublishInfo> infoList = mPublishInfoMap.get(moduleName);
            if (infoList == null) {
                Log.e(TAG, "unpublishService: moduleName: " + moduleName + " publishId: " + publishId + " has unpublished");
                mPublishInfoMap.remove(moduleName);
                return -1;
            }
            boolean hasRemoved = false;
            Iterator<PublishInfo> iterator = infoList.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getPublishId() == publishId) {
                    iterator.remove();
                    hasRemoved = true;
                    break;
                }
            }
            if (!hasRemoved) {
                Log.e(TAG, "unpublishService: moduleName: " + moduleName + " publishId: " + publishId + " has unpublished");
                return -1;
            }
            if (infoList.isEmpty()) {
                mPublishInfoMap.remove(moduleName);
            }
        }
        Log.e(TAG, "unpublishService: moduleName: " + moduleName + " publishId: " + publishId);
        Message msg = Message.obtain();
        // UNPUBLISH_SERVICE recomputes the publish data and restarts the scan, since passive
        // publishes also contribute scan filters.
        msg.what = UNPUBLISH_SERVICE;
        if (mMLinkBleHandler == null) {
            Log.e(TAG, "unpublishService: mMLinkBleHandler is null");
            return -1;
        }
        mMLinkBleHandler.sendMessage(msg);
        return 0;
    }

    /**
     * Drops every subscription and the callback of the module at once, then posts the same rebuild
     * as the single-id variant, even when the module had nothing registered.
     */
    int stopDiscovery(String moduleName) {
        Log.i(TAG, "stopDiscovery: moduleName: " + moduleName);
        synchronized (mSubscribeLock) {
            mSubscribeInfoMap.remove(moduleName);
            mDiscoveryCallbackMap.remove(moduleName);
        }
        Message msg = Message.obtain();
        msg.what = STOP_DISCOVERY;
        if (mMLinkBleHandler == null) {
            Log.e(TAG, "stopDiscovery: mMLinkBleHandler is null");
            return -1;
        }
        mMLinkBleHandler.sendMessage(msg);
        return 0;
    }

    /**
     * Drops every publish of the module at once and posts UNPUBLISH_SERVICE, even when nothing was
     * registered for it.
     */
    int unpublishService(String moduleName) {
        Log.i(TAG, "unpublishService: moduleName: " + moduleName);
        synchronized (mPublishInfoMap) {
            mPublishInfoMap.remove(moduleName);
        }
        Message msg = Message.obtain();
        msg.what = UNPUBLISH_SERVICE;
        if (mMLinkBleHandler == null) {
            Log.e(TAG, "unpublishService: mMLinkBleHandler is null");
            return -1;
        }
        mMLinkBleHandler.sendMessage(msg);
        return 0;
    }

    /**
     * One receiver handles screen on and off, adapter state changes and adapter name changes.
     */
    private void registerReceiver() {
        Log.i(TAG, "registerReceiver: ");
        Context context = UniBleUtils.getContext();
        if (context == null) {
            return;
        }
        // 注册监听屏幕及蓝牙状态变化的广播
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        screenFilter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
        UniBleUtils.getContext().registerReceiver(mStateChangeReceiver, screenFilter);
    }

    private void unregisterReceiver() {
        Log.i(TAG, "unregisterReceiver: ");
        Context context = UniBleUtils.getContext();
        if (context == null) {
            return;
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, such as when the context was null at construction; that case is only logged.
        try {
            UniBleUtils.getContext().unregisterReceiver(mStateChangeReceiver);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "unregisterReceiver: " + ex.getMessage());
        }
    }

    /**
     * 按模式恢复广播与扫描
     */
    private void recover(int mode) {
        // Posts nothing when no handler exists, so a screen change while the handler thread was
        // never created triggers no work.
        if (mMLinkBleHandler == null) {
            Log.e(TAG, "recover: mUniBleHandler is null");
            return;
        }
        Message msg = Message.obtain();
        msg.what = RECOVER;
        msg.arg1 = mode;
        mMLinkBleHandler.sendMessage(msg);
    }

    /**
     * Runs 6 seconds after startTimeout for a peer message: the message is dropped and the publish
     * payload refreshed, so a passive publish that matched only that message leaves the payload.
     */
    private void processTimeout(Message msg) {
        Log.i(TAG, "processTimeout: ");
        if (!(msg.obj instanceof RecvMessage)) {
            Log.e(TAG, "processTimeout: msg error");
            return;
        }
        RecvMessage recdMessage = (RecvMessage) msg.obj;
        String key = recdMessage.getKey();
        removeRecvMessage(key);
        updateAdvertise(false);
    }

    /**
     * Publish data is rebuilt from all publishes first so the new one is included, then the
     * publish advertisement starts or, if it already runs, has its data replaced; the result code
     * decides which callback fires.
     */
    private void publishActiveService(Message msg) {
        if (!(msg.obj instanceof InnerPublishCallback)) {
            Log.e(TAG, "publishActiveService: msg error");
            return;
        }
        InnerPublishCallback callback = (InnerPublishCallback) msg.obj;
        int publishId = msg.arg1;
        updateNonData();
        int result = startAdvertise(false);
        if (result == 0) {
            callback.onPublishSuccess(publishId);
        } else {
            callback.onPublishFail(publishId, UniBleApi.getReasonString(result));
        }
    }

    /**
     * Refreshes a running publish advertisement, then restarts the scan so a filter for the new
     * capability is included; success depends only on the scan.
     */
    private void publishPassiveService(Message msg) {
        if (!(msg.obj instanceof InnerPublishCallback)) {
            Log.e(TAG, "publishPassiveService: msg error");
            return;
        }
        InnerPublishCallback callback = (InnerPublishCallback) msg.obj;
        int publishId = msg.arg1;
        updateNonData();
        if (mMLinkNonAdvertiser.isAdvertising()) {
            updateAdvertise(false);
        }
        int result = startScan();
        if (result == 0) {
            callback.onPublishSuccess(publishId);
        } else {
            callback.onPublishFail(publishId, UniBleApi.getReasonString(result));
        }
    }

    /**
     * Scanning starts only when advertising succeeded; a failure in either step is reported
     * through mReportConstructErrorType and the callback receives the reason string for the first
     * failing code.
     */
    private void startActiveDiscovery(Message msg) {
        if (!(msg.obj instanceof InnerDiscoveryCallback)) {
            Log.e(TAG, "startActiveDiscovery: msg error");
            return;
        }
        InnerDiscoveryCallback callback = (InnerDiscoveryCallback) msg.obj;
        int subscribeId = msg.arg1;
        updateConData();
        int result = startAdvertise(true);
        if (result == 0) {
            result = startScan();
        }
        if (result == 0) {
            callback.onDiscoverySuccess(subscribeId);
        } else {
            if (mReportConstructErrorType != null) {
                mReportConstructErrorType.reportBleBroadcastFailed(
                        ReportEvent.BleBroadcastFailed.CALL_NEARBY_FUNC_FAILED.getErrorCode(), TAG);
            }
            callback.onDiscoverFailed(subscribeId, UniBleApi.getReasonString(result));
        }
    }

    /**
     * Scan only: no advertisement is started and the connectable data is not rebuilt here.
     */
    private void startPassiveDiscovery(Message msg) {
        if (!(msg.obj instanceof InnerDiscoveryCallback)) {
            Log.e(TAG, "startPassiveDiscovery: msg error");
            return;
        }
        InnerDiscoveryCallback callback = (InnerDiscoveryCallback) msg.obj;
        int subscribeId = msg.arg1;
        int result = startScan();
        if (result == 0) {
            callback.onDiscoverySuccess(subscribeId);
        } else {
            callback.onDiscoverFailed(subscribeId, UniBleApi.getReasonString(result));
        }
    }

    /**
     * With isCon the publish advertisement is started right away. Every call removes any pending
     * STOP_REPLY_NON_BROADCAST and queues a new one 6 seconds later, so calls at 0 s and 4 s keep
     * the advertisement until 10 s.
     */
    private void replyPassiveNonBroadcast(boolean isCon) {
        if (mMLinkBleHandler == null) {
            Log.e(TAG, "replyPassiveNonBroadcast: mUniBleHandler is null");
            return;
        }
        Log.i(TAG, "replyPassiveNonBroadcast: " + isCon);
        if (isCon) {
            Message msg = Message.obtain();
            msg.what = REPLY_PASSIVE_NON_BROADCAST;
            mMLinkBleHandler.sendMessage(msg);
        }
        Message msg = Message.obtain();
        msg.what = STOP_REPLY_NON_BROADCAST;
        mMLinkBleHandler.removeMessages(STOP_REPLY_NON_BROADCAST);
        mMLinkBleHandler.sendMessageDelayed(msg, 6000L);
    }

    /**
     * An advertiser that is already running gets its data replaced in place instead of a second
     * start; with no DeviceInfo the advertiser is stopped and the stop result is returned.
     */
    private int startAdvertise(boolean isConBroadcast) {
        Log.i(TAG, "startAdvertise: isCon:" + isConBroadcast);
        UniBleAdvertiser magicLinkBleAdvertiser = getBleAdvertiser(isConBroadcast);
        if (magicLinkBleAdvertiser == null) {
            Log.e(TAG, "startAdvertise: mMLinkBleAdvertiser is null");
            return -1;
        }
        if (magicLinkBleAdvertiser.isAdvertising()) {
            Log.i(TAG, "startAdvertise: isAdvertise, updateAdvertise");
            return updateAdvertise(isConBroadcast);
        }
        DeviceInfo deviceInfo = getDeviceInfo(isConBroadcast);
        if (deviceInfo == null) {
            Log.e(TAG, "startAdvertise: deviceInfo is null");
            return stopAdvertise(isConBroadcast);
        }
        byte[] broadcastData = getMLinkBroadcastData(deviceInfo, isConBroadcast);
        // Payloads longer than 51 bytes are reported and refused before anything is sent.
        if (broadcastData.length > 51) {
            Log.e(TAG, "startAdvertise: broadcastData is too long");
            if (mReportConstructErrorType != null) {
                mReportConstructErrorType.reportBleBroadcastFailed(
                        ReportEvent.BleBroadcastFailed.BLE_BROADCAST_TOO_LARGE.getErrorCode(), TAG);
            }
            return -1;
        }
        byte[] advMsg;
        byte[] respMsg = null;
        // Split at 24 bytes: a 30-byte payload sends bytes 0 to 23 as service data of the
        // advertisement and bytes 24 to 29 in the scan response; 24 bytes or fewer leave respMsg
        // null.
        if (broadcastData.length > 24) {
            advMsg = Arrays.copyOfRange(broadcastData, 0, 24);
            respMsg = Arrays.copyOfRange(broadcastData, 24, broadcastData.length);
        } else {
            advMsg = broadcastData;
        }
        Log.d(TAG, "MLink startAdvertise: advMsg: " + UniBleUtils.bytesToHexString(advMsg));
        Log.d(TAG, "MLink startAdvertise: respMsg: " + UniBleUtils.bytesToHexString(respMsg));
        AdvertiseData advertiseData = mUniBleApi.buildAdvData(UniBleConstants.HONOR_PARCEL_UUID_CLOSERANGE,
                advMsg);
        AdvertiseData scanResponseData = mUniBleApi.buildRespData(2502, respMsg);
        AdvertisingSetParameters parameters = mUniBleApi.buildAdvSetParms(true,
                true, 32);
        int result = mUniBleApi.startAdvertise(parameters, advertiseData, scanResponseData,
                magicLinkBleAdvertiser);
        Log.i(TAG, "startDiscovery: result: " + result);
        return result;
    }

    /**
     * Payload order: protocol type, version, capability flag, then the address, product ids and
     * publish name appended by UniBleProtocol; the type byte is the only part that differs between
     * the connectable and publish kinds.
     */
    private byte[] getMLinkBroadcastData(DeviceInfo deviceInfo, boolean isConBroadcast) {
        byte[] broadcastData = new byte[0];
        Log.i(TAG, "getMLinkBroadcastData: isCon: " + isConBroadcast);
        Log.i(TAG, "getMLinkBroadcastData: deviceinfo: " + deviceInfo);
        // 连接属性
        int conFlag = isConBroadcast ? CON : NON;
        broadcastData = UniBleUtils.jointByteArrays(broadcastData, new byte[]{});
        // 协议类型
        broadcastData = UniBleUtils.jointByteArrays(broadcastData,
                new byte[]{isConBroadcast ? ADV_TYPE_DISCOVERY : ADV_TYPE_PUBLISH});
        broadcastData = UniBleUtils.jointByteArrays(broadcastData, new byte[]{});
        // 版本信息
        broadcastData = UniBleUtils.jointByteArrays(broadcastData,
                new byte[]{(byte) VERSION_SIGN});
        // capability单元
        boolean isFal = UniBleProtocol.getCapabilityFromList(deviceInfo.getCapabilityList(), true)[0] == 0;
        byte falPresent = (byte) (isFal ? 1 : 0);
        byte capability = falPresent;
        broadcastData = UniBleUtils.jointByteArrays(broadcastData, new byte[]{capability});
        // 连接地址
        List<ConnectAddr> connectAddrs = deviceInfo.getConnectAddrs();
        String deviceAddress = "";
        // All connect addresses are joined into one string before assembleBrMac; with no addresses
        // the empty string is passed.
        if (connectAddrs != null && !connectAddrs.isEmpty()) {
            for (ConnectAddr connectAddr : connectAddrs) {
                deviceAddress = deviceAddress + connectAddr.getAddress();
            }
        }
        // 产品id和子产品id
        String prodId = deviceInfo.getProductId();
        String subProdId = deviceInfo.getSubProductId();
        Log.i(TAG, "getMLinkBroadcastData: deviceAddress: " + deviceAddress);
        broadcastData = UniBleProtocol.assembleBrMac(broadcastData, deviceAddress);
        Log.i(TAG, "getMLinkBroadcastData: prod id: " + prodId + ", subProdId: " + subProdId);
        broadcastData = UniBleProtocol.assembleProductInfo(broadcastData, prodId, subProdId);
        // 发布服务名称
        broadcastData = UniBleProtocol.assemblePublishName(broadcastData,
                deviceInfo.getPublishName(), true);
        Log.e(TAG, "magiclink broadcastData: " + UniBleUtils.bytesToHexString(broadcastData));
        return broadcastData;
    }

    private UniBleAdvertiser getBleAdvertiser(boolean isCon) {
        return isCon ? mMLinkConAdvertiser : mMLinkNonAdvertiser;
    }

    private DeviceInfo getDeviceInfo(boolean isCon) {
        return isCon ? mConDeviceInfo : mNonDeviceInfo;
    }

    /**
     * Replaces the payloads of an advertiser without restarting it and does not check that it
     * runs, so callers test isAdvertising first. A null DeviceInfo stops the advertiser and
     * returns -1; an over-long payload returns -1 with no error report and leaves the old data in
     * place.
     */
    private int updateAdvertise(boolean isCon) {
        Log.i(TAG, "updateAdvertise: isCon:" + isCon);
        UniBleAdvertiser advertiser = getBleAdvertiser(isCon);
        if (advertiser == null) {
            Log.e(TAG, "updateAdvertise: mMLinkBleAdvertiser is null");
            return -1;
        }
        DeviceInfo deviceInfo = getDeviceInfo(isCon);
        if (deviceInfo == null) {
            Log.i(TAG, "updateAdvertise: deviceInfo is null");
            stopAdvertise(isCon);
            return -1;
        }
        byte[] broadcastData = getMLinkBroadcastData(deviceInfo, isCon);
        if (broadcastData.length > 51) {
            Log.e(TAG, "updateAdvertise: broadcastData is too long");
            return -1;
        }
        byte[] advMsg;
        byte[] respMsg = null;
        if (broadcastData.length > 24) {
            advMsg = Arrays.copyOfRange(broadcastData, 0, 24);
            respMsg = Arrays.copyOfRange(broadcastData, 24, broadcastData.length);
        } else {
            advMsg = broadcastData;
        }
        Log.d(TAG, "updateAdvertise: advMsg: " + UniBleUtils.bytesToHexString(advMsg));
        Log.d(TAG, "updateAdvertise: respMsg: " + UniBleUtils.bytesToHexString(respMsg));
        AdvertiseData advertiseData = mUniBleApi.buildAdvData(UniBleConstants.HONOR_PARCEL_UUID_CLOSERANGE,
                advMsg);
        AdvertiseData scanResponseData = mUniBleApi.buildRespData(2502, respMsg);
        advertiser.setAdvertisingData(advertiseData);
        advertiser.setScanResponseData(scanResponseData);
        return 0;
    }

    /**
     * Clears only local bookkeeping, without calls into the Bluetooth stack, so the next
     * startAdvertise and startScan begin fresh instead of updating or stopping sessions from
     * before the adapter change.
     */
    private synchronized void reset() {
        Log.i(TAG, "reset: ");
        mMLinkConAdvertiser.setAdvertisingSet(null);
        mMLinkConAdvertiser.setAdvertising(false);
        mMLinkNonAdvertiser.setAdvertisingSet(null);
        mMLinkNonAdvertiser.setAdvertising(false);
        mUniScanCallback.setScanning(false);
        mNeedResponse = false;
    }

    /**
     * Builds one FilterMessage per capability: each subscription adds to the non-connectable count
     * and each passive publish to the connectable count. The exchange frequency is recomputed in
     * the same pass, and an empty result yields an empty list.
     */
    private List<ScanFilter> updateScanFilter() {
        Log.i(TAG, "updateScanFilter: ");
        mExchangeFreq = ExchangeFreq.LOW;
        HashMap<Capability, FilterMessage> hashMap = new HashMap<>();
        synchronized (mSubscribeLock) {
            for (Map.Entry<String, List<SubscribeInfo>> entry : mSubscribeInfoMap.entrySet()) {
                for (SubscribeInfo info : entry.getValue()) {
                    if (info == null || info.getCapability() == null) {
                        continue;
                    }
                    FilterMessage filterMessage = null;
                    if (hashMap.containsKey(info.getCapability())) {
                        filterMessage = hashMap.get(info.getCapability());
                    }
                    if (filterMessage == null) {
                        // The first subscriber of a capability sets the initial same-account flag
                        // and any later one that is not same-account clears it, so the filter asks
                        // for the same account only when every subscriber does.
                        filterMessage = new FilterMessage(info.isSameAccount());
                        hashMap.put(info.getCapability(), filterMessage);
                    }
                    filterMessage.increaseNon();
                    if (!info.isSameAccount()) {
                        filterMessage.setSameAccount(false);
                    }
                    // Any active subscription marks its capability awakened, which keeps the awake
                    // form of the mask even with the screen off.
                    if (DiscoverMode.ACTIVE.equals(info.getDiscoverMode())) {
                        filterMessage.setAwakened(true);
                    }
                    setMaxExchangeFreq(info.getExchangeFreq());
                }
            }
        }
        synchronized (mPublishInfoMap) {
            for (Map.Entry<String, List<PublishInfo>> entry : mPublishInfoMap.entrySet()) {
                for (PublishInfo info : entry.getValue()) {
                    // Passive publishes need to hear peers, so they count toward the connectable
                    // side and start with same-account false. Example: capability X with one
                    // passive publish and no subscription gives a FilterMessage with one
                    // connectable count and same-account false.
                    if (DiscoverMode.PASSIVE.equals(info.getDiscoverMode()) && info.getCapability() != null) {
                        FilterMessage filterMessage = null;
                        if (hashMap.containsKey(info.getCapability())) {
                            filterMessage = hashMap.get(info.getCapability());
                        }
                        if (filterMessage == null) {
                            filterMessage = new FilterMessage(false);
                            hashMap.put(info.getCapability(), filterMessage);
                        }
                        filterMessage.increaseCon();
                        setMaxExchangeFreq(info.getExchangeFreq());
                    }
                }
            }
        }
        // Empty result means nothing to scan for; startScan uses that to stop a running scan.
        if (hashMap.size() == 0) {
            return Collections.emptyList();
        }
        return getScanFilterListByParams(hashMap);
    }

    /**
     * Compared by ordinal, so a later enum constant counts as a higher frequency; null is ignored
     * and leaves the current maximum.
     */
    private void setMaxExchangeFreq(ExchangeFreq exchangeFreq) {
        if (exchangeFreq == null) {
            return;
        }
        if (exchangeFreq.ordinal() > mExchangeFreq.ordinal()) {
            this.mExchangeFreq = exchangeFreq;
        }
    }

    /**
     * Each capability yields two filters on the same mask, one over the standard data and one over
     * the near-message data, so a map of 3 capabilities gives up to 6 filters.
     */
    private List<ScanFilter> getScanFilterListByParams(HashMap<Capability, FilterMessage> fiterMessageMap) {
        if (fiterMessageMap == null || fiterMessageMap.isEmpty()) {
            Log.e(TAG, "getScanFilterListByParams: map error");
            return Collections.emptyList();
        }
        List<ScanFilter> scanFilterList = new ArrayList<>();
        for (Map.Entry<Capability, FilterMessage> entry : fiterMessageMap.entrySet()) {
            FilterMessage filterMessage = entry.getValue();
            if (filterMessage == null) {
                Log.e(TAG, "getScanFilterListByParams: value is null");
                continue;
            }
            // 拼接掩码以及Data
            ScanFilter filter = getMagicLinkScanFilter(filterMessage, entry.getKey());
            if (filter != null) {
                scanFilterList.add(filter);
            }
            // 拼接附近服务的filter
            ScanFilter filterNear = getMagicLinkNearScanFilter(filterMessage, entry.getKey());
            if (filterNear != null) {
                scanFilterList.add(filterNear);
            }
        }
        return scanFilterList;
    }

    /**
     * The filter data is the same for every capability; only the mask varies, with awake state,
     * connection flag, same-account flag and capability.
     */
    private ScanFilter getMagicLinkScanFilter(FilterMessage filterMessage, Capability capability) {
        // 按字节顺序自定义
        byte[] filterData = UniBleProtocol.getMLinkFilterData();
        byte[] filterMask = UniBleProtocol.getMLinkFilterMask(mIsAwakened || filterMessage.isAwakened(),
                filterMessage.getConFlag(), filterMessage.isSameAccount(), capability);
        Log.d(TAG, "getMagicLinkScanFilter: filterMessage: " + filterMessage.toString());
        Log.d(TAG, "getMagicLinkScanFilter: filterData: " + UniBleUtils.bytesToHexString(filterData));
        Log.d(TAG, "getMagicLinkScanFilter: filterMask: " + UniBleUtils.bytesToHexString(filterMask));
        return mUniBleApi.buildScanFilter(UniBleConstants.HONOR_PARCEL_UUID_CLOSERANGE,
                filterData, filterMask);
    }

    /**
     * Same mask as the standard filter, but matched against the near-message data, so near publish
     * records pass the scan too.
     */
    private ScanFilter getMagicLinkNearScanFilter(FilterMessage filterMessage, Capability capability) {
        // 按字节顺序自定义
        byte[] filterData = UniBleProtocol.getMLinkNearFilterData();
        byte[] filterMask = UniBleProtocol.getMLinkFilterMask(mIsAwakened || filterMessage.isAwakened(),
                filterMessage.getConFlag(), filterMessage.isSameAccount(), capability);
        Log.d(TAG, "getMagicLinkScanFilter: filterMessage: " + filterMessage.toString());
        Log.d(TAG, "getMagicLinkScanFilter: filterData: " + UniBleUtils.bytesToHexString(filterData));
        Log.d(TAG, "getMagicLinkScanFilter: filterMask: " + UniBleUtils.bytesToHexString(filterMask));
        return mUniBleApi.buildScanFilter(UniBleConstants.HONOR_PARCEL_UUID_CLOSERANGE,
                filterData, filterMask);
    }

    /**
     * Any record carrying service data under the UniBleConstants service UUID counts as this
     * protocol; the type byte is checked later.
     */
    private boolean isMLink(ScanRecord scanRecord) {
        byte[] serviceData = scanRecord.getServiceData(UniBleConstants.HONOR_PARCEL_UUID_CLOSERANGE);
        if (serviceData != null) {
            Log.e(TAG, "is honor uuid, return magic link");
            return true;
        }
        return false;
    }

    /**
     * Filters are rebuilt from current entries on every call. When none remain and a scan is
     * running, the scan is stopped and that result returned.
     */
    private int startScan() {
        List<ScanFilter> filterList = updateScanFilter();
        if (filterList.isEmpty() && mUniScanCallback.isScanning()) {
            Log.e(TAG, "startScan: filterList is empty");
            return stopScan();
        }
        Log.i(TAG, "startScan: ");
        // A running scan is stopped first because its filters and settings are fixed when it
        // starts.
        if (mUniScanCallback.isScanning()) {
            stopScan();
        }
        // Must follow updateScanFilter, which has just set mExchangeFreq to the highest frequency
        // among current entries.
        int hwScanMode = UniBleApi.getScanParameter(mExchangeFreq);
        Log.i(TAG, "startScan: hwScanMode: " + hwScanMode);
        ScanSettings settings = mUniBleApi.buildScanSetting(hwScanMode,
                -87, 1);
        int result = mUniBleApi.startScan(filterList, settings, mUniScanCallback);
        Log.i(TAG, "startScan: result: " + result);
        if (result == 0) {
            mUniScanCallback.setScanning(true);
        }
        return result;
    }

    /**
     * The scanning flag is cleared only on success, so a failed stop leaves the next startScan
     * trying to stop again.
     */
    private int stopScan() {
        Log.i(TAG, "stopScan: ");
        int result = mUniBleApi.stopScan(mUniScanCallback);
        Log.i(TAG, "stopScan: result: " + result);
        if (result == 0) {
            mUniScanCallback.setScanning(false);
        }
        return result;
    }

    /**
     * A successful stop of the publish advertiser also clears all held peer messages.
     */
    private int stopAdvertise(boolean isCon) {
        Log.i(TAG, "stopAdvertise: isCon: " + isCon);
        UniBleAdvertiser advertiser = getBleAdvertiser(isCon);
        if (advertiser == null) {
            Log.e(TAG, "stopAdvertise: bleAdvertiser is null");
            return -1;
        }
        int result = mUniBleApi.stopAdvertise(advertiser);
        Log.i(TAG, "stopAdvertise: result: " + result);
        if (result == 0 && !isCon) {
            synchronized (mRecvMLinkMessageMap) {
                mRecvMLinkMessageMap.clear();
            }
        }
        return result;
    }

    /**
     * A result without a device is dropped silently; a missing ScanRecord is also reported through
     * mReportConstructErrorType.
     */
    private void onScanResult(int callbackType, ScanResult result) {
        Log.i(TAG, "onScanResult");
        BluetoothDevice device = result.getDevice();
        if (device == null) {
            Log.e(TAG, "onScanResult: device is null");
            return;
        }
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) {
            Log.e(TAG, "onScanResult: ScanRecord is null.");
            if (mReportConstructErrorType != null) {
                mReportConstructErrorType.reportBleBroadcastFailed(
                        ReportEvent.BleBroadcastFailed.CATCH_BLE_BROADCAST_INFO_EXCEPTION.getErrorCode(), TAG);
            }
            return;
        }
        byte[] scanData = scanRecord.getBytes();
        Log.d(TAG, "onScanResult: scanData: " + UniBleUtils.bytesToHexString(scanData));
        if (isMLink(scanRecord)) {
            Log.d(TAG, "start deal magic link report");
            dealMagicLinkReport(scanRecord, device);
        } else {
            Log.e(TAG, "onScanResult: UNKNOWN protocol");
        }
    }

    /**
     * Dispatches on the type byte: discovery messages are only logged, publish messages are
     * matched per module, near publish messages go to every module callback when IsNeedReport
     * allows. Callbacks run while mSubscribeLock is held.
     */
    private void dealMagicLinkReport(ScanRecord scanRecord, BluetoothDevice device) {
        LogUtil.e(TAG, "onScanResult dealMagicLinkReport");
        byte protocolType = UniBleProtocol.getMsgType(scanRecord);
        switch (protocolType) {
            // Incoming discovery messages produce no reply or report in this method.
            case ADV_TYPE_DISCOVERY:
                LogUtil.i(TAG, "onScanResult: received discovery msg");
                break;
            case ADV_TYPE_PUBLISH:
                LogUtil.i(TAG, "onScanResult: received publish msg");
                DeviceInfo deviceInfo = UniBleProtocol.getMagicLinkDeviceInfo(scanRecord).orElse(null);
                if (deviceInfo == null) {
                    if (mReportConstructErrorType != null) {
                        mReportConstructErrorType.reportDeviceInfoExchangeFailed(
                                ReportEvent.DeviceInfoExchangeFailed.PARSE_REMOTE_DEVICE_INFO_FAILED
                                        .getErrorCode());
                    }
                    return;
                }
                LogUtil.d(TAG, "magic link onScanResult: " + deviceInfo);
                // A module is notified when any one of its subscriptions matches; its callback
                // then receives device data filtered against the module's whole subscription list.
                synchronized (mSubscribeLock) {
                    for (Map.Entry<String, List<SubscribeInfo>> entry : mSubscribeInfoMap.entrySet()) {
                        String key = entry.getKey();
                        boolean matchResult = false;
                        for (SubscribeInfo subscribeInfo : entry.getValue()) {
                            if (UniBleProtocol.matchSubcribeInfo(deviceInfo, subscribeInfo)) {
                                matchResult = true;
                                break;
                            }
                        }
                        // 收到消息先判断是否匹配能力，能力匹配过滤实例自定义
                        InnerDiscoveryCallback callback = mDiscoveryCallbackMap.get(key);
                        List<SubscribeInfo> subscribeInfoList = mSubscribeInfoMap.get(key);
                        if (matchResult && callback != null) {
                            callback.onDeviceFound(UniBleProtocol.filterCustData(deviceInfo, subscribeInfoList));
                        }
                    }
                }
                break;
            // Parsing also uses the sending device. The same result goes to every module that has
            // a callback, with no check of its subscriptions.
            case ADV_TYPE_NEAR_PUBLISH:
                LogUtil.i(TAG, "onScanResult: received near publish msg");
                DeviceInfo deviceNearInfo = UniBleProtocol.getMagicLinkNearDeviceInfo(scanRecord,
                        device).orElse(null);
                if (deviceNearInfo == null) {
                    if (mReportConstructErrorType != null) {
                        mReportConstructErrorType.reportDeviceInfoExchangeFailed(
                                ReportEvent.DeviceInfoExchangeFailed.PARSE_REMOTE_DEVICE_INFO_FAILED
                                        .getErrorCode());
                    }
                    return;
                }
                LogUtil.d(TAG, "near magic link onScanResult: " + deviceNearInfo);
                synchronized (mSubscribeLock) {
                    for (Map.Entry<String, List<SubscribeInfo>> entry : mSubscribeInfoMap.entrySet()) {
                        String key = entry.getKey();
                        InnerDiscoveryCallback callback = mDiscoveryCallbackMap.get(key);
                        if (UniBleProtocol.IsNeedReport(deviceNearInfo) && callback != null) {
                            callback.onDeviceFound(deviceNearInfo);
                        } else {
                            LogUtil.d(TAG, "no near report: " + UniBleProtocol.IsNeedReport(deviceNearInfo));
                        }
                    }
                }
                break;
            default:
                LogUtil.e(TAG, "dealMagicLinkReport: unknown msg type");
                break;
        }
    }

    /**
     * Posts PROCESS_TIME_OUT for the held message 6 seconds later; the RecvMessage itself is the
     * obj, so removeTimeout can cancel exactly this timer.
     */
    private void startTimeout(String key) {
        Log.i(TAG, "startTimeout: ");
        synchronized (mRecvMLinkMessageMap) {
            if (mMLinkBleHandler == null) {
                Log.e(TAG, "startTimeout: mUniBleHandler is null");
                return;
            }
            RecvMessage recdMessage = mRecvMLinkMessageMap.get(key);
            if (recdMessage == null) {
                Log.e(TAG, "startTimeout: recdMessage is null");
                return;
            }
            // Message.obtain with a handler sets it as target, and the held object lets
            // Handler.removeMessages find this message by identity.
            Message msg = Message.obtain(mMLinkBleHandler, PROCESS_TIME_OUT,
                    recdMessage);
            mMLinkBleHandler.sendMessageDelayed(msg, 6000L);
        }
    }

    /**
     * Handler.removeMessages with an object removes only PROCESS_TIME_OUT messages whose obj is
     * this same RecvMessage instance.
     */
    private void removeTimeout(String key) {
        Log.i(TAG, "removeTimeout: ");
        synchronized (mRecvMLinkMessageMap) {
            if (mMLinkBleHandler == null) {
                Log.e(TAG, "removeTimeout: mUniBleHandler is null");
                return;
            }
            RecvMessage recdMessage = mRecvMLinkMessageMap.get(key);
            if (recdMessage == null) {
                Log.e(TAG, "removeTimeout: recdMessage is null");
                return;
            }
            mMLinkBleHandler.removeMessages(PROCESS_TIME_OUT, recdMessage);
        }
    }

    /**
     * True when any held peer message matches the publish; updateNonData uses this to decide
     * whether a passive publish joins the payload.
     */
    private boolean matchRecvMessage(PublishInfo publishInfo) {
        Log.i(TAG, "matchRecdMessage: ");
        synchronized (mRecvMLinkMessageMap) {
            for (Map.Entry<String, RecvMessage> entry : mRecvMLinkMessageMap.entrySet()) {
                RecvMessage message = entry.getValue();
                if (UniBleProtocol.matchPublishInfo(message.getDeviceInfo(),
                        publishInfo)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A new key is stored and the publish data rebuilt; an existing key keeps its RecvMessage and
     * only has its timer cancelled. Both paths then start a fresh 6-second timer and return
     * whether the key was new. Nested calls re-enter the same monitor, which Java allows.
     */
    private boolean addRecvMessage(String key, ScanRecord scanRecord, DeviceInfo peerDeviceInfo) {
        Log.i(TAG, "addRecdMessage: ");
        boolean isNew = false;
        synchronized (mRecvMLinkMessageMap) {
            if (!mRecvMLinkMessageMap.containsKey(key)) {
                RecvMessage recdMessage = new RecvMessage(key, scanRecord, peerDeviceInfo, false);
                mRecvMLinkMessageMap.put(key, recdMessage);
                isNew = true;
            } else {
                removeTimeout(key);
            }
            if (isNew) {
                updateNonData();
            }
            startTimeout(key);
            return isNew;
        }
    }

    /**
     * Cancels the timer before removing the entry, because removeTimeout looks the message up in
     * the map. mMLinkNeedResponse stays true while other messages remain, and the publish data is
     * rebuilt without the removed one.
     */
    private void removeRecvMessage(String key) {
        Log.i(TAG, "removeRecdMessage: ");
        synchronized (mRecvMLinkMessageMap) {
            if (mRecvMLinkMessageMap.containsKey(key)) {
                removeTimeout(key);
                RecvMessage recdMessage = mRecvMLinkMessageMap.get(key);
                mRecvMLinkMessageMap.remove(key);
                mMLinkNeedResponse = !mRecvMLinkMessageMap.isEmpty();
                Log.i(TAG, "removeMLinkRecdMessage: mMLinkNeedResponse: " + mMLinkNeedResponse);
                updateNonData();
            }
        }
    }

    /**
     * Only active subscriptions count: their capabilities form the connectable payload, any
     * same-account subscription adds the account hash, and any wake request sets mIsWakeRemote.
     */
    private void updateConData() {
        Log.i(TAG, "updateConData: ");
        HashSet<Capability> conCapabilities = new HashSet<>();
        boolean isBring = false;
        boolean isSameAccount = false;
        synchronized (mSubscribeLock) {
            for (Map.Entry<String, List<SubscribeInfo>> entry : mSubscribeInfoMap.entrySet()) {
                for (SubscribeInfo info : entry.getValue()) {
                    Log.i(TAG, "updateConData: " + info);
                    if (DiscoverMode.ACTIVE.equals(info.getDiscoverMode())) {
                        if (info.isSameAccount()) {
                            isSameAccount = true;
                        }
                        if (info.isWakeRemote()) {
                            isBring = true;
                        }
                        conCapabilities.add(info.getCapability());
                    }
                }
            }
        }
        // With no active subscription the connectable data becomes null, which makes the next
        // startAdvertise or updateAdvertise stop that advertiser.
        if (conCapabilities.isEmpty()) {
            mConDeviceInfo = null;
            return;
        }
        mIsWakeRemote = isBring;
        DeviceInfo.Builder builder = new DeviceInfo.Builder();
        if (isSameAccount) {
            String accountHash = UniBleUtils.getShortUserIdHash();
            if (!accountHash.isEmpty()) {
                builder.setHwAccountHash(accountHash);
            }
        }
        List<Capability> capabilityList = new ArrayList<>(conCapabilities);
        builder.setCapabilityList(capabilityList);
        // The device type goes into the connectable payload only for a laptop; other types leave
        // it unset.
        if (DeviceType.LAPTOP.toHexString().equals(mCommonDeviceInfoMap.get("DeviceType"))) {
            builder.setDeviceType(DeviceType.LAPTOP);
        }
        mConDeviceInfo = builder.build();
    }

    /**
     * Active publishes always count; a passive one counts only while mNeedResponse is true and a
     * held peer message matches it. Example: active A and passive B with mNeedResponse false gives
     * a payload with only A's capability.
     */
    private void updateNonData() {
        Log.i(TAG, "updateNonData: ");
        HashSet<Capability> nonCapabilities = new HashSet<>();
        HashMap<Capability, byte[]> custDataMap = new HashMap<>();
        synchronized (mPublishInfoMap) {
            for (Map.Entry<String, List<PublishInfo>> entry : mPublishInfoMap.entrySet()) {
                for (PublishInfo info : entry.getValue()) {
                    Log.i(TAG, "updateNonData: " + info);
                    if (DiscoverMode.PASSIVE.equals(info.getDiscoverMode())
                            && (!mNeedResponse || !matchRecvMessage(info))) {
                        continue;
                    }
                    Capability capability = info.getCapability();
                    nonCapabilities.add(capability);
                    byte[] custData = info.getCustData();
                    if (custData != null) {
                        // Custom data is kept per capability, so when two publishes share a
                        // capability only one array survives, depending on map iteration order.
                        custDataMap.put(capability, custData);
                    }
                }
            }
        }
        if (nonCapabilities.isEmpty()) {
            mNonDeviceInfo = null;
            Log.e(TAG, "updateNonData: mNonDeviceInfo is null");
            return;
        }
        createNonDeviceInfo(nonCapabilities, custDataMap);
    }

    /**
     * Copies common values into a new DeviceInfo: the name falls back to
     * UniBleUtils.getDeviceName(), type and id hash are set only when present, and the result
     * replaces mNonDeviceInfo.
     */
    private void createNonDeviceInfo(HashSet<Capability> nonCapabilities,
                                     HashMap<Capability, byte[]> custDataMap) {
        DeviceInfo.Builder builder = new DeviceInfo.Builder();
        // 设备名称
        String deviceName = mCommonDeviceInfoMap.containsKey("DeviceName")
                ? mCommonDeviceInfoMap.get("DeviceName") : UniBleUtils.getDeviceName();
        builder.setDeviceName(deviceName);
        // 设备类型
        String deviceType = mCommonDeviceInfoMap.containsKey("DeviceType")
                ? mCommonDeviceInfoMap.get("DeviceType") : "";
        if (mCommonDeviceInfoMap.containsKey("DeviceType")) {
            builder.setDeviceType(DeviceType.fromHexString(deviceType));
        }
        // 硬件设备id hash
        String deviceIdHash = mCommonDeviceInfoMap.containsKey("DeviceIdHash")
                ? mCommonDeviceInfoMap.get("DeviceIdHash") : "";
        if (mCommonDeviceInfoMap.containsKey("DeviceIdHash")) {
            builder.setDeviceIdHash(deviceIdHash);
        }
        // 产品id
        if (mCommonDeviceInfoMap.containsKey("ProductID")) {
            // The sub-product id is used only together with a product id; alone it is ignored.
            String productId = mCommonDeviceInfoMap.get("ProductID");
            builder.setProductId(productId);
            // 子产品id
            if (mCommonDeviceInfoMap.containsKey("SubProductID")) {
                String subProductId =
                        mCommonDeviceInfoMap.get("SubProductID");
                builder.setSubProductId(subProductId);
            }
        }
        // 蓝牙地址
        if (mCommonDeviceInfoMap.containsKey("BtMac")) {
            // A stored BtMac becomes the single connect address, of type MAGICLINK_BLE, in the
            // payload.
            String btAddr = mCommonDeviceInfoMap.get("BtMac");
            List<ConnectAddr> connectAddrs = new ArrayList<>();
            ConnectAddr connectAddr = new ConnectAddr(ConnectType.MAGICLINK_BLE, btAddr);
            connectAddrs.add(connectAddr);
            builder.setConnectAddrs(connectAddrs);
        }
        // capability list
        List<Capability> capabilityList = new ArrayList<>(nonCapabilities);
        builder.setCapabilityList(capabilityList);
        // custdata
        builder.setCustDataMap(custDataMap);
        // 创建
        mNonDeviceInfo = builder.build();
    }

    /**
     * Holds the manager through a WeakReference so queued messages do not keep it alive; once the
     * manager is collected, messages are dropped.
     */
    private static class MLinkBleHandler extends Handler {
        WeakReference<MLinkBleManager> mReference;

        MLinkBleHandler(MLinkBleManager mBleManager, Looper looper) {
            super(looper);
            mReference = new WeakReference<>(mBleManager);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                Log.e(TAG, "handleMessage: msg is null");
                return;
            }
            // A null reference means the manager was garbage collected, so the message is ignored.
            MLinkBleManager uniBleManager = mReference.get();
            if (uniBleManager == null) {
                Log.e(TAG, "handleMessage: uniBleManager is null");
                return;
            }
            switch (msg.what) {
                case PROCESS_TIME_OUT:
                    Log.i(TAG, "PROCESS_TIME_OUT");
                    uniBleManager.processTimeout(msg);
                    break;
                case PUBLISH_ACTIVE_SERVICE:
                    Log.i(TAG, "PUBLISH_ACTIVE_SERVICE");
                    uniBleManager.publishActiveService(msg);
                    break;
                case PUBLISH_PASSIVE_SERVICE:
                    Log.i(TAG, "PUBLISH_PASSIVE_SERVICE");
                    uniBleManager.publishPassiveService(msg);
                    break;
                // Rebuilds publish data, refreshes the publish advertiser only if it runs, then
                // restarts the scan so filters from removed passive publishes go away.
                case UNPUBLISH_SERVICE:
                    Log.i(TAG, "UNPUBLISH_SERVICE");
                    uniBleManager.updateNonData();
                    if (uniBleManager.mMLinkNonAdvertiser.isAdvertising()) {
                        uniBleManager.updateAdvertise(false);
                    }
                    uniBleManager.startScan();
                    break;
                case START_ACTIVE_DISCOVERY:
                    Log.i(TAG, "START_ACTIVE_DISCOVERY");
                    uniBleManager.startActiveDiscovery(msg);
                    break;
                case START_PASSIVE_DISCOVERY:
                    Log.i(TAG, "START_PASSIVE_DISCOVERY");
                    uniBleManager.startPassiveDiscovery(msg);
                    break;
                // With the connectable advertiser running its data is replaced; otherwise
                // startAdvertise runs, which stops it when no active subscription remains. The
                // scan is then rebuilt from the remaining entries.
                case STOP_DISCOVERY:
                    Log.i(TAG, "STOP_DISCOVERY");
                    uniBleManager.updateConData();
                    if (uniBleManager.mMLinkConAdvertiser.isAdvertising()) {
                        uniBleManager.updateAdvertise(true);
                    } else {
                        uniBleManager.startAdvertise(true);
                    }
                    uniBleManager.startScan();
                    break;
                // Starts or refreshes the publish advertisement; the queued
                // STOP_REPLY_NON_BROADCAST ends it later.
                case REPLY_PASSIVE_NON_BROADCAST:
                    Log.i(TAG, "REPLY_PASSIVE_NON_BROADCAST");
                    uniBleManager.startAdvertise(false);
                    break;
                case STOP_REPLY_NON_BROADCAST:
                    Log.i(TAG, "STOP_REPLY_NON_BROADCAST");
                    uniBleManager.stopAdvertise(false);
                    break;
                // Every recovery first starts or refreshes the connectable advertisement from
                // current data; ALL then starts the publish advertisement and the scan,
                // STOP_ADVERTISE_AND_SCAN stops both, and ONLY_SCAN restarts the scan with the
                // current awake flag.
                case RECOVER:
                    Log.i(TAG, "RECOVER");
                    uniBleManager.startAdvertise(true);
                    int mode = msg.arg1;
                    if (mode == RECOVER_MODE_ALL) {
                        Log.i(TAG, "RECOVER: ALL");
                        // 重新设置广播
                        uniBleManager.startAdvertise(false);
                        // 重新启动扫描
                        uniBleManager.startScan();
                    } else if (mode == RECOVER_MODE_STOP_ADVERTISE_AND_SCAN) {
                        Log.i(TAG, "RECOVER: STOP_ADVERTISE_AND_SCAN");
                        uniBleManager.stopAdvertise(false);
                        uniBleManager.stopScan();
                    } else if (mode == RECOVER_MODE_ONLY_SCAN) {
                        Log.i(TAG, "RECOVER: RECOVER_MODE_ONLY_SCAN");
                        uniBleManager.startScan();
                    }
                    break;
                default:
                    Log.i(TAG, "default");
                    break;
            }
        }
    }
}
