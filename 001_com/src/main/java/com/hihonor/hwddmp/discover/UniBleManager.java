/*
 * Runs Bluetooth LE discovery on behalf of several modules. Callers register publish and subscribe
 * entries under a module name, and one background handler thread turns those entries into two
 * advertising payloads (the con and the non advertiser) and one set of scan filters. Public
 * methods change the registration maps while holding their locks and then post a message;
 * UniBleHandler passes each message to a worker method that rebuilds device info, starts or
 * updates the advertisers and the scan, and reports the outcome through the caller's callback.
 * Scan results are split by protocol type. They are either matched against subscribers or stored
 * as received requests, which make passive publications advertise until a delayed timeout removes
 * them. A broadcast receiver handles Bluetooth on/off, screen on/off and local name changes by
 * resetting flags and queueing a recovery message.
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
import android.os.ParcelUuid;
import android.util.Log;

import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UniBleManager {
    private static final String TAG = "UniBleManager";
    /**
     * Message codes that UniBleHandler dispatches on. publishService, unpublishService,
     * startDiscovery and stopDiscovery post the first six. replyPassiveNonBroadcast posts the
     * reply pair, startTimeout posts PROCESS_TIME_OUT, and recover posts RECOVER.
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
    /**
     * Modes carried in arg1 of a RECOVER message. ALL starts both advertisers and the scan.
     * ONLY_SCAN restarts the scan alone. STOP_ADVERTISE_AND_SCAN stops the non advertiser and the
     * scan but leaves the con advertiser running.
     */
    private static final int RECOVER_MODE_ALL = 0;
    private static final int RECOVER_MODE_ONLY_SCAN = 1;
    private static final int RECOVER_MODE_STOP_ADVERTISE_AND_SCAN = 2;
    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance; onDestroy
     * clears it so the next getInstance builds a new manager.
     */
    private static volatile UniBleManager sSingleton;
    /**
     * Guards mSubscribeInfoMap and mDiscoveryCallbackMap together so the two maps change as a
     * pair. The per-module lists are plain ArrayLists, so every iteration over them is done while
     * holding this lock.
     */
    private final Object mSubscribeLock = new Object();
    /**
     * Holds the keys "DeviceIdHash", "DeviceType" and "DeviceName", which createNonDeviceInfo and
     * updateConData read. setCommonDeviceInfo can add or overwrite entries but never removes any.
     */
    private final ConcurrentHashMap<String, String> mCommonDeviceInfoMap = new ConcurrentHashMap<>();
    /**
     * Maps module name to its publications; publish IDs are unique within one module. The map
     * itself is the lock for every read and write of the lists.
     */
    private final ConcurrentHashMap<String, List<PublishInfo>> mPublishInfoMap = new ConcurrentHashMap<>();
    /**
     * Maps module name to its subscriptions; subscribe IDs are unique within one module. Guarded
     * by mSubscribeLock.
     */
    private final ConcurrentHashMap<String, List<SubscribeInfo>> mSubscribeInfoMap = new ConcurrentHashMap<>();
    /**
     * Holds one callback per module; a later startDiscovery for the same module replaces the
     * stored callback for all of that module's subscriptions.
     */
    private final ConcurrentHashMap<String, InnerDiscoveryCallback> mDiscoveryCallbackMap = new ConcurrentHashMap<>();
    /**
     * Holds received requests keyed by a key derived from the scan record. Each entry has a
     * pending PROCESS_TIME_OUT message that carries the same RecvMessage object.
     */
    private final ConcurrentHashMap<String, RecvMessage> mRecvMessageMap = new ConcurrentHashMap<>();
    private final UniBleAdvertiser mConAdvertiser = new UniBleAdvertiser();
    private final UniBleAdvertiser mNonAdvertiser = new UniBleAdvertiser();
    /**
     * Set by updateConData when any active subscription asks to wake the remote side, and passed
     * to getBussinessBytes when the payload is built.
     */
    private volatile boolean mIsWakeRemote = false;
    /**
     * True while received requests are pending. updateNonData only includes passive publications
     * when this is true and a stored request matches them.
     */
    private volatile boolean mNeedResponse = false;
    /**
     * Tracks the screen state; getDistributedScanFileter ORs it with each capability's own awake
     * flag when it builds the filter mask.
     */
    private volatile boolean mIsAwakened = true;
    /**
     * Counts pending requests from laptop devices. While it is above zero, the non payload carries
     * the local Bluetooth address.
     */
    private volatile int mNeedBrMacNum = 0;
    /**
     * Rebuilt by every updateScanFilter call: it is reset to LOW and then raised to the highest
     * frequency found among the registrations. startScan turns it into the scan mode.
     */
    private volatile ExchangeFreq mExchangeFreq = ExchangeFreq.LOW;
    /**
     * Stays null when Bluetooth is off at construction, so public calls then return -1 until a
     * STATE_ON broadcast creates the thread.
     */
    private HandlerThread mUniBleThread = null;
    private UniBleHandler mUniBleHandler = null;
    /**
     * Rebuilt by updateConData and updateNonData. A null value means there is nothing to
     * advertise, and startAdvertise or updateAdvertise then stops that advertiser.
     */
    private DeviceInfo mConDeviceInfo = null;
    private DeviceInfo mNonDeviceInfo = null;
    /**
     * May be null; every use copies it to a local and checks it before reporting.
     */
    private ReportConstructErrorType mReportConstructErrorType = DeviceInfoUtils.getReportElements();
    /**
     * Scan results reach onScanResult through this method reference; the callback wrapper also
     * holds the scanning flag that startScan and stopScan keep current.
     */
    private UniBleScanTask mBleScanTask = this::onScanResult;
    private UniBleScanCallback mUniScanCallback = new UniBleScanCallback(mBleScanTask);
    /**
     * Registered without a handler, so onReceive runs on the app's main thread rather than on the
     * handler thread. It only posts recover messages or touches flags, apart from the name-change
     * branch.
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
                    // A missing extra yields ERROR, which falls into the do-nothing branch.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON) {
                        Log.i(TAG, "onReceive: STATE_ON");
                        // The order matters. The handler must exist before recover posts to it,
                        // and reset clears the advertising and scanning flags so that the
                        // recovery's start calls build new sets instead of taking the update path
                        // meant for a running advertiser.
                        initHandler();
                        reset();
                        recover(RECOVER_MODE_ALL);
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        Log.i(TAG, "onReceive: STATE_OFF");
                        // Only the flags are cleared; the handler thread keeps running so that
                        // pending messages still run.
                        reset();
                    } else {
                        Log.i(TAG, "onReceive: do nothing");
                    }
                    break;
                case Intent.ACTION_SCREEN_ON:
                    Log.i(TAG, "onReceive: ACTION_SCREEN_ON");
                    mIsAwakened = true;
                    // Waking the screen restarts only the scan, whose filters now use the awake
                    // mask; the non advertiser is started again only when a new request arrives or
                    // a publish is made.
                    recover(RECOVER_MODE_ONLY_SCAN);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    Log.i(TAG, "onReceive: ACTION_SCREEN_OFF");
                    mIsAwakened = false;
                    // Screen off stops the non advertiser and the scan. The con advertiser of
                    // active discovery keeps running.
                    recover(RECOVER_MODE_STOP_ADVERTISE_AND_SCAN);
                    break;

                case BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED:
                    Log.i(TAG, "onReceive: ACTION_LOCAL_NAME_CHANGED");
                    // Rebuilds the non payload so it picks up the new system name (unless a
                    // "DeviceName" entry overrides it). The advertiser's data is replaced only
                    // while it is running. This runs on the receiver's thread, not on the handler
                    // thread.
                    updateNonData();
                    if (mNonAdvertiser.isAdvertising()) {
                        updateAdvertise(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private UniBleApi mUniBleApi;
    /**
     * The context must be stored before registerReceiver, which reads it. The handler is created
     * only if Bluetooth is on at this point.
     */
    private UniBleManager(Context context) {
        initHandler();
        UniBleUtils.setContext(context);
        registerReceiver();
        mUniBleApi = UniBleApi.getInstance();
        initCommonDeviceInfo();
    }

    /**
     * Double-checked singleton. The context is used only by the call that creates the instance;
     * later calls ignore their argument.
     */
    public static UniBleManager getInstance(Context context) {
        if (sSingleton == null) {
            synchronized (UniBleManager.class) {
                if (sSingleton == null) {
                    sSingleton = new UniBleManager(context);
                }
            }
        }
        return sSingleton;
    }

    /**
     * The receiver is unregistered first so that a state broadcast cannot create the handler again
     * during teardown. Scan and advertising are stopped directly on the calling thread, and then
     * the handler thread is quit.
     */
    void onDestroy() {
        Log.i(TAG, "onDestroy.");
        unregisterReceiver();
        if (mUniScanCallback.isScanning()) {
            stopScan();
        }
        if (mConAdvertiser.isAdvertising()) {
            stopAdvertise(true);
        }
        if (mNonAdvertiser.isAdvertising()) {
            stopAdvertise(false);
        }
        freeHandler();
        sSingleton = null;
    }

    /**
     * Removes every publication of the module at once, then lets the handler rebuild the non
     * payload and the scan filters. The map is changed even when -1 is returned because there is
     * no handler.
     */
    int unpublishService(String moduleName) {
        Log.i(TAG, "unpublishService: moduleName: " + moduleName);
        synchronized (mPublishInfoMap) {
            mPublishInfoMap.remove(moduleName);
        }
        Message msg = Message.obtain();
        msg.what = UNPUBLISH_SERVICE;
        Handler handler = mUniBleHandler;
        if (handler == null) {
            Log.e(TAG, "unpublishService: mUniBleHandler is null");
            return -1;
        }
        handler.sendMessage(msg);
        return 0;
    }

    /**
     * Drops all subscriptions and the callback of the module in one step under mSubscribeLock. The
     * STOP_DISCOVERY message then rebuilds the con payload and the scan.
     */
    int stopDiscovery(String moduleName) {
        Log.i(TAG, "stopDiscovery: moduleName: " + moduleName);
        synchronized (mSubscribeLock) {
            mSubscribeInfoMap.remove(moduleName);
            mDiscoveryCallbackMap.remove(moduleName);
        }

        Message msg = Message.obtain();
        msg.what = STOP_DISCOVERY;
        Handler handler = mUniBleHandler;
        if (handler == null) {
            Log.e(TAG, "stopDiscovery: mUniBleHandler is null");
            return -1;
        }
        handler.sendMessage(msg);
        return 0;
    }

    /**
     * Copies each key/value pair into mCommonDeviceInfoMap, replacing earlier values for the same
     * key. The new values take effect the next time updateNonData or updateConData runs, not
     * immediately.
     */
    public void setCommonDeviceInfo(List<CommonDeviceInfo> infoCommon) {
        if (infoCommon == null) {
            Log.e(TAG, "setCommonDeviceInfo: infoCommon is null");
            return;
        }
        Log.i(TAG, "setCommonDeviceInfo: ");
        for (CommonDeviceInfo info : infoCommon) {
            Log.d(TAG, "setCommonDeviceInfo: key: " + info.getKey() + " value: " + info.getValve());
            mCommonDeviceInfoMap.put(info.getKey(), info.getValve());
        }
    }

    /**
     * Records the publication, then posts a message carrying the publish ID in arg1 and the
     * callback in obj. Success or failure reaches the caller later through the callback. Returns
     * -1 for null arguments, a duplicate ID, or a missing handler; in the last case the
     * registration stays in the map.
     */
    public int publishService(String moduleName, PublishInfo publishInfo, InnerPublishCallback publishCallback) {
        if (publishInfo == null || publishCallback == null) {
            Log.e(TAG, "publishService: input error");
            return -1;
        }
        synchronized (mPublishInfoMap) {
            if (mPublishInfoMap.containsKey(moduleName)) {
                List<PublishInfo> publishInfoList = mPublishInfoMap.get(moduleName);
                if (publishInfoList == null) {
                    Log.e(TAG, "publishService: mPublishInfoMap error");
                    mPublishInfoMap.remove(moduleName);
                    return -1;
                }
                // Example: module "a" already holds IDs 1 and 2, so publishing ID 2 again returns
                // -1 and posts nothing.
                for (PublishInfo info : publishInfoList) {
                    int publishId = publishInfo.getPublishId();
                    if (publishId == info.getPublishId()) {
                        Log.e(TAG, "publishService: moduleName: " + moduleName + " publishId: " + publishId + " has published");
                        return -1;
                    }
                }
                publishInfoList.add(publishInfo);
            } else {
                List<PublishInfo> publishInfoList = new ArrayList<>();
                publishInfoList.add(publishInfo);
                mPublishInfoMap.put(moduleName, publishInfoList);
            }
        }
        Log.e(TAG, "publishService: moduleName: " + moduleName + " publishId: " + publishInfo.getPublishId());
        Message msg = Message.obtain();
        msg.arg1 = publishInfo.getPublishId();
        msg.obj = publishCallback;
        // Any mode other than ACTIVE, including null, takes the passive path.
        if (publishInfo.getDiscoverMode() == DiscoverMode.ACTIVE) {
            msg.what = PUBLISH_ACTIVE_SERVICE;
        } else {
            msg.what = PUBLISH_PASSIVE_SERVICE;
        }
        Handler handler = mUniBleHandler;
        if (handler == null) {
            Log.e(TAG, "publishService: mUniBleHandler is null");
            return -1;
        }
        handler.sendMessage(msg);
        return 0;
    }

    /**
     * Removes the first publication with the matching ID and drops the module entry once its list
     * is empty. The posted UNPUBLISH_SERVICE message rebuilds the non payload and restarts the
     * scan, because passive publications also add scan filters.
     */
    public int unpublishService(String moduleName, int publishId) {
        synchronized (mPublishInfoMap) {
            if (!mPublishInfoMap.containsKey(moduleName)) {
                Log.e(TAG, "unpublishService: moduleName: " + moduleName + " publishId: " + publishId + " has unpublished");
                return -1;
            }
            List<PublishInfo> publishInfoList = mPublishInfoMap.get(moduleName);
            if (publishInfoList == null) {
                Log.e(TAG, "unpublishService: moduleName: " + moduleName + " publishId: " + publishId + " has unpublished");
                mPublishInfoMap.remove(moduleName);
                return -1;
            }

            boolean isFound = false;
            Iterator<PublishInfo> iter = publishInfoList.iterator();
            while (iter.hasNext()) {
                if (iter.next().getPublishId() == publishId) {
                    iter.remove();
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                Log.e(TAG, "unpublishService: moduleName: " + moduleName + " publishId: " + publishId + " has unpublished");
                return -1;
            }
            if (publishInfoList.isEmpty()) {
                mPublishInfoMap.remove(moduleName);
            }
        }
        Log.e(TAG, "unpublishService: moduleName: " + moduleName + " publishId: " + publishId);
        Message msg = Message.obtain();
        msg.what = UNPUBLISH_SERVICE;
        Handler handler = mUniBleHandler;
        if (handler == null) {
            Log.e(TAG, "unpublishService: mUniBleHandler is null");
            return -1;
        }
        handler.sendMessage(msg);
        return 0;
    }

    /**
     * Records the subscription and the module's callback, then posts either active discovery
     * (advertise on the con advertiser, then scan) or passive discovery (scan only). Returns -1
     * for null arguments, a duplicate subscribe ID, or a missing handler.
     */
    public int startDiscovery(String moduleName, SubscribeInfo subscribeInfo, InnerDiscoveryCallback discoveryCallback) {
        if (subscribeInfo == null || discoveryCallback == null) {
            LogUtil.e(TAG, "startDiscovery: input error");
            return -1;
        }
        synchronized (mSubscribeLock) {
            if (mSubscribeInfoMap.containsKey(moduleName)) {
                List<SubscribeInfo> subscribeInfoList = mSubscribeInfoMap.get(moduleName);
                if (subscribeInfoList == null) {
                    LogUtil.e(TAG, "startDiscovery: mSubscribeInfoMap error");
                    mSubscribeInfoMap.remove(moduleName);
                    return -1;
                }

                for (SubscribeInfo info : subscribeInfoList) {
                    int subscribeId = subscribeInfo.getSubscribeId();
                    if (subscribeId == info.getSubscribeId()) {
                        LogUtil.i(TAG, "startDiscovery: moduleName: " + moduleName + " subscribeId: " + subscribeId + " has started");
                        return -1;
                    }
                }
                subscribeInfoList.add(subscribeInfo);
            } else {
                List<SubscribeInfo> subscribeInfoList = new ArrayList<>();
                subscribeInfoList.add(subscribeInfo);
                mSubscribeInfoMap.put(moduleName, subscribeInfoList);
            }
            mDiscoveryCallbackMap.put(moduleName, discoveryCallback);
        }
        LogUtil.i(TAG, "startDiscovery: moduleName: " + moduleName + " subscribeId: " + subscribeInfo.getSubscribeId());
        DiscoverMode mode = subscribeInfo.getDiscoverMode();
        Message msg = Message.obtain();
        msg.arg1 = subscribeInfo.getSubscribeId();
        msg.obj = discoveryCallback;
        if (mode == DiscoverMode.ACTIVE) {
            msg.what = START_ACTIVE_DISCOVERY;
        } else {
            msg.what = START_PASSIVE_DISCOVERY;
        }
        Handler handler = mUniBleHandler;
        if (handler == null) {
            LogUtil.e(TAG, "startDiscovery: mUniBleHandler is null");
            return -1;
        }
        handler.sendMessage(msg);
        // MBB subscribers get the system's bonded and connected devices reported directly
        if (subscribeInfo.getCapability().equals(Capability.MBB)) {
            // Runs synchronously on the caller's thread, so bonded devices may be reported before
            // the posted discovery message has run.
            reportBoundDevice(subscribeInfo, discoveryCallback);
        }
        return 0;
    }

    /**
     * The module's callback is removed only when its last subscription goes, so the remaining
     * subscriptions keep reporting through it.
     */
    public int stopDiscovery(String moduleName, int subscribeId) {
        synchronized (mSubscribeLock) {
            if (!mSubscribeInfoMap.containsKey(moduleName)) {
                LogUtil.i(TAG, "stopDiscovery: moduleName: " + moduleName + " subscribeId: " + subscribeId + " has stopped");
                return -1;
            }

            List<SubscribeInfo> subscribeInfoList = mSubscribeInfoMap.get(moduleName);
            if (subscribeInfoList == null) {
                LogUtil.i(TAG, "stopDiscovery: moduleName: " + moduleName + " subscribeId: " + subscribeId + " has stopped");
                mSubscribeInfoMap.remove(moduleName);
                return -1;
            }
            boolean isFound = false;
            Iterator<SubscribeInfo> iter = subscribeInfoList.iterator();
            while (iter.hasNext()) {
                if (iter.next().getSubscribeId() == subscribeId) {
                    iter.remove();
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                LogUtil.i(TAG, "stopDiscovery: moduleName: " + moduleName + " subscribeId: " + subscribeId + " has stopped");
                return -1;
            }
            if (subscribeInfoList.isEmpty()) {
                mSubscribeInfoMap.remove(moduleName);
                mDiscoveryCallbackMap.remove(moduleName);
            }
        }
        Log.i(TAG, "stopDiscovery: moduleName: " + moduleName + " subscribeId: " + subscribeId);
        Message msg = Message.obtain();
        msg.what = STOP_DISCOVERY;
        Handler handler = mUniBleHandler;
        if (handler == null) {
            Log.e(TAG, "stopDiscovery: mUniBleHandler is null");
            return -1;
        }
        handler.sendMessage(msg);
        return 0;
    }

    /**
     * Does nothing while the adapter is off and leaves the handler null, so public methods return
     * -1 and recover only logs. A live thread is reused; a quit or missing thread is replaced with
     * a new thread and handler.
     */
    private void initHandler() {
        if (!UniBleUtils.checkAdapterStateOn()) {
            Log.i(TAG, "initHandler: BT is off");
            return;
        }
        Log.i(TAG, "initHandler: ");
        if (mUniBleThread == null || !mUniBleThread.isAlive()) {
            mUniBleThread = new HandlerThread(TAG);
            mUniBleThread.start();
            mUniBleHandler = new UniBleHandler(this, mUniBleThread.getLooper());
        }
    }

    /**
     * Quitting the looper discards pending messages, including PROCESS_TIME_OUT and
     * STOP_REPLY_NON_BROADCAST, so those entries never time out through the handler.
     */
    private void freeHandler() {
        Log.i(TAG, "freeHandler: ");
        if (mUniBleThread != null) {
            mUniBleThread.quit();
            mUniBleThread = null;
        }
        if (mUniBleHandler != null) {
            mUniBleHandler = null;
        }
    }

    /**
     * Skipped when no context was set; unregisterReceiver then skips as well.
     */
    private void registerReceiver() {
        Log.i(TAG, "registerReceiver: ");
        if (UniBleUtils.getContext() == null) {
            return;
        }
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
        UniBleUtils.getContext().registerReceiver(mStateChangeReceiver, filter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException if the receiver was never registered;
     * that case is only logged.
     */
    private void unregisterReceiver() {
        Log.i(TAG, "unregisterReceiver: ");
        if (UniBleUtils.getContext() == null) {
            return;
        }
        try {
            UniBleUtils.getContext().unregisterReceiver(mStateChangeReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "unregisterReceiver: " + e.getMessage());
        }
    }

    /**
     * Changes only local flags and makes no stack calls. mRecvMessageMap is not cleared here, only
     * mNeedResponse. Synchronized on the instance because it is called from the receiver's thread.
     */
    private synchronized void reset() {
        Log.i(TAG, "reset: ");
        mConAdvertiser.setAdvertisingSet(null);
        mConAdvertiser.setAdvertising(false);
        mNonAdvertiser.setAdvertisingSet(null);
        mNonAdvertiser.setAdvertising(false);
        mUniScanCallback.setScanning(false);
        mNeedResponse = false;
    }

    /**
     * The device ID hash is stored only when non-empty, so createNonDeviceInfo leaves it out
     * otherwise. The device type is always stored as a hex string, which updateConData compares
     * against LAPTOP.
     */
    private void initCommonDeviceInfo() {
        Log.i(TAG, "initCommonDeviceInfo: ");
        String deviceIdHash = UniBleUtils.getShortDeviceIdHash();
        if (!deviceIdHash.isEmpty()) {
            mCommonDeviceInfoMap.put("DeviceIdHash", deviceIdHash);
        }
        mCommonDeviceInfoMap.put("DeviceType", UniBleUtils.getDeviceType().toHexString());
    }

    /**
     * Builds the con payload from ACTIVE subscriptions only. Capabilities are joined as a set, and
     * the same-account and wake-remote flags are set if any subscription asks for them. Example:
     * active subscriptions with capabilities X and Y, one of them wake-remote, give the list {X,
     * Y} and mIsWakeRemote true. With no active subscription the info becomes null and
     * mIsWakeRemote keeps its previous value.
     */
    private void updateConData() {
        Log.i(TAG, "updateConData: ");
        Set<Capability> capabilitySet = new HashSet<>();
        boolean isWakeRemote = false;
        boolean isSameAccount = false;
        synchronized (mSubscribeLock) {
            for (Map.Entry<String, List<SubscribeInfo>> entry : mSubscribeInfoMap.entrySet()) {
                List<SubscribeInfo> subscribeInfoList = entry.getValue();
                for (SubscribeInfo info : subscribeInfoList) {
                    Log.i(TAG, "updateConData: " + info);
                    if (DiscoverMode.ACTIVE.equals(info.getDiscoverMode())) {
                        if (info.isSameAccount()) {
                            isSameAccount = true;
                        }
                        if (info.isWakeRemote()) {
                            isWakeRemote = true;
                        }
                        Capability cap = info.getCapability();
                        capabilitySet.add(cap);
                    }
                }
            }
        }
        if (capabilitySet.isEmpty()) {
            mConDeviceInfo = null;
            return;
        }
        mIsWakeRemote = isWakeRemote;
        DeviceInfo.Builder deviceInfoBuilder = new DeviceInfo.Builder();

        // The account hash goes into the payload only when a subscriber asked for same-account
        // discovery and a short user hash exists; otherwise getBroadcastData fills that field with
        // its two-byte placeholder.
        if (isSameAccount && !UniBleUtils.getShortUserIdHash().isEmpty()) {
            deviceInfoBuilder.setHwAccountHash(UniBleUtils.getShortUserIdHash());
        }
        deviceInfoBuilder.setCapabilityList(new ArrayList<>(capabilitySet));
        // The device type is set only for a laptop; other types keep the builder's default.
        if (DeviceType.LAPTOP.toHexString().equals(mCommonDeviceInfoMap.get("DeviceType"))) {
            deviceInfoBuilder.setDeviceType(DeviceType.LAPTOP);
        }
        mConDeviceInfo = deviceInfoBuilder.build();
    }

    /**
     * Builds the non payload from publications. Active ones are always included. Passive ones are
     * included only while a request is pending and matches them, which is how a passive
     * publication answers a request. Custom data is keyed by capability, so when two publications
     * share a capability the one iterated later overwrites the other's data.
     */
    private void updateNonData() {
        Log.i(TAG, "updateNonData: ");
        Set<Capability> capabilitySet = new HashSet<>();
        Map<Capability, byte[]> custDataMap = new HashMap<>();
        synchronized (mPublishInfoMap) {
            for (Map.Entry<String, List<PublishInfo>> entry : mPublishInfoMap.entrySet()) {
                List<PublishInfo> publishInfoList = entry.getValue();
                for (PublishInfo info : publishInfoList) {
                    Log.i(TAG, "updateNonData: " + info);
                    if (DiscoverMode.PASSIVE.equals(info.getDiscoverMode())) {
                        if (!mNeedResponse || !matchRecvMessage(info)) {
                            continue;
                        }
                    }
                    capabilitySet.add(info.getCapability());
                    if (info.getCustData() != null) {
                        custDataMap.put(info.getCapability(), info.getCustData());
                    }
                }
            }
        }
        if (capabilitySet.isEmpty()) {
            mNonDeviceInfo = null;
            Log.e(TAG, "updateNonData: mNonDeviceInfo is null");
            return;
        }
        createNonDeviceInfo(capabilitySet, custDataMap);
    }

    /**
     * True if any stored request's device info matches the publication; the map is iterated
     * without a lock, which ConcurrentHashMap allows.
     */
    private boolean matchRecvMessage(PublishInfo info) {
        Log.i(TAG, "matchRecvMessage: ");
        for (Map.Entry<String, RecvMessage> entry : mRecvMessageMap.entrySet()) {
            RecvMessage recvMessage = entry.getValue();
            DeviceInfo deviceInfo = recvMessage.getDeviceInfo();
            if (UniBleProtocol.matchPublishInfo(deviceInfo, info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The "DeviceName" common entry overrides the system name; the device type and ID hash are set
     * only when present in the common map.
     */
    private void createNonDeviceInfo(Set<Capability> capabilitySet, Map<Capability, byte[]> custDataMap) {
        DeviceInfo.Builder deviceInfoBuilder = new DeviceInfo.Builder();

        String deviceName = mCommonDeviceInfoMap.containsKey("DeviceName") ? mCommonDeviceInfoMap.get("DeviceName") : UniBleUtils.getDeviceName();
        deviceInfoBuilder.setDeviceName(deviceName);
        if (mCommonDeviceInfoMap.containsKey("DeviceType")) {
            deviceInfoBuilder.setDeviceType(DeviceType.fromHexString(mCommonDeviceInfoMap.get("DeviceType")));
        }
        if (mCommonDeviceInfoMap.containsKey("DeviceIdHash")) {
            deviceInfoBuilder.setDeviceIdHash(mCommonDeviceInfoMap.get("DeviceIdHash"));
        }
        deviceInfoBuilder.setCapabilityList(new ArrayList<>(capabilitySet))
                .setCustDataMap(custDataMap);
        mNonDeviceInfo = deviceInfoBuilder.build();
    }

    /**
     * Merges all subscriptions and passive publications into one FilterMessage per capability.
     * Same-account starts from the first subscriber and is cleared by any subscriber that is not
     * same-account. Example: two subscribers on capability X, one same-account and one not, give a
     * single filter for X with same-account false. Active subscribers mark the capability as
     * awake; the BT medium selects NEAR_DISCOVERY and any other medium selects DISTRIBUTED.
     */
    private List<ScanFilter> updateScanFilter() {
        Log.i(TAG, "updateScanFilter: ");
        mExchangeFreq = ExchangeFreq.LOW;
        HashMap<Capability, FilterMessage> mapFilterMessages = new HashMap<>();
        synchronized (mSubscribeLock) {
            for (Map.Entry<String, List<SubscribeInfo>> entry : mSubscribeInfoMap.entrySet()) {
                List<SubscribeInfo> subscribeInfoList = entry.getValue();
                for (SubscribeInfo info : subscribeInfoList) {
                    if (info == null || info.getCapability() == null) {
                        continue;
                    }
                    FilterMessage msg = null;
                    if (mapFilterMessages.containsKey(info.getCapability())) {
                        msg = mapFilterMessages.get(info.getCapability());
                    }

                    if (msg == null) {
                        msg = new FilterMessage(info.isSameAccount());
                        mapFilterMessages.put(info.getCapability(), msg);
                    }
                    msg.increaseNon();

                    if (!info.isSameAccount()) {
                        msg.setSameAccount(false);
                    }

                    if (DiscoverMode.ACTIVE.equals(info.getDiscoverMode())) {
                        msg.setAwakened(true);
                    }
                    if (info.getExchangeMedium() == ExchangeMedium.BT) {
                        Log.e(TAG,"updateScanFilter: type is near discovery");
                        msg.setProtocolType(UniProtocolType.NEAR_DISCOVERY);
                    } else {
                        Log.e(TAG,"updateScanFilter: type is distruibted");
                        msg.setProtocolType(UniProtocolType.DISTRIBUTED);
                    }
                    setMaxExchangeFreq(info.getExchangeFreq());
                }
            }
        }
        synchronized (mPublishInfoMap) {
            for (Map.Entry<String, List<PublishInfo>> entry : mPublishInfoMap.entrySet()) {
                List<PublishInfo> publishInfoList = entry.getValue();
                for (PublishInfo info : publishInfoList) {
                    // Only passive publications need scanning, because they wait for incoming
                    // requests; active publications only advertise.
                    if (!DiscoverMode.PASSIVE.equals(info.getDiscoverMode()) || info.getCapability() == null) {
                        continue;
                    }
                    FilterMessage msg = null;
                    if (mapFilterMessages.containsKey(info.getCapability())) {
                        msg = mapFilterMessages.get(info.getCapability());
                    }
                    if (msg == null) {
                        msg = new FilterMessage(false);
                        mapFilterMessages.put(info.getCapability(), msg);
                    }
                    msg.setProtocolType(UniProtocolType.DISTRIBUTED);
                    msg.increaseCon();
                    setMaxExchangeFreq(info.getExchangeFreq());
                }
            }
        }
        // An empty list tells startScan to stop a running scan.
        if (mapFilterMessages.size() == 0) {
            return Collections.emptyList();
        }
        return getScanFilterListbyParams(mapFilterMessages);
    }

    /**
     * Turns each capability's merged settings into filters. A NEAR_DISCOVERY entry adds the fixed
     * near-discovery list, which does not depend on the capability, while a distributed entry adds
     * one filter built from that capability's flags.
     */
    private List<ScanFilter> getScanFilterListbyParams(HashMap<Capability, FilterMessage> mapFilterMessage) {
        if (mapFilterMessage == null || mapFilterMessage.isEmpty()) {
            Log.e(TAG, "getScanFilterListbyParams: map error");
            return Collections.emptyList();
        }

        List<ScanFilter> lsNewScanFilter = new ArrayList<>();
        Iterator<Map.Entry<Capability, FilterMessage>> disIter = mapFilterMessage.entrySet().iterator();

        while (disIter.hasNext()) {
            Map.Entry<Capability, FilterMessage> discoveryEntry = disIter.next();
            FilterMessage value = discoveryEntry.getValue();

            if (value == null) {
                Log.e(TAG, "getScanFilterListbyParams: value is null");
                continue;
            }

            UniProtocolType currentType = value.getProtocolType();
            Log.d(TAG,"getScanFilterListbyParams protocolType: " + currentType);
            switch (currentType) {
                case NEAR_DISCOVERY:
                    List<ScanFilter> ndScanFiterList = getNDScanFileterList();
                    if (ndScanFiterList.size() > 0) {
                        lsNewScanFilter.addAll(ndScanFiterList);
                    }
                    break;

                case DISTRIBUTED:
                case UNKNOWN:
                    // an unknown type uses the distributed filter
                    ScanFilter distrubutedScanFilter = getDistributedScanFileter(value, discoveryEntry.getKey());
                    if (distrubutedScanFilter != null) {
                        lsNewScanFilter.add(distrubutedScanFilter);
                    }
                    break;

                default:
                    break;
            }
        }
        return lsNewScanFilter;
    }

    /**
     * Builds one filter per UUID in UUID_LIST. The close-range UUID is paired with mask(true);
     * every other entry produces a filter on the alternate close-range UUID constant with
     * mask(false), whatever its own value.
     */
    private List<ScanFilter> getNDScanFileterList() {
        List<ScanFilter> ndScanFilterList = new ArrayList<>();
        for (ParcelUuid uuid : UniBleConstants.UUID_LIST) {
            ScanFilter newScanFilter;
            byte[] newFilterData;
            byte[] newFilterMask;
            if (uuid.equals(UniBleConstants.PARCEL_UUID_CLOSERANGE)) {
              newFilterData = UniBleProtocol.getNDFilterData();
              newFilterMask = UniBleProtocol.getNDFilterMask(true);
              newScanFilter = mUniBleApi.buildScanFilter(uuid, newFilterData, newFilterMask);
            } else {
                newFilterData = UniBleProtocol.getNDFilterData();
                newFilterMask = UniBleProtocol.getNDFilterMask(false);
                newScanFilter = mUniBleApi.buildScanFilter(UniBleConstants.ALI_PAY_PARCEL_UUID_CLOSERANGE, newFilterData, newFilterMask);
            }

            Log.d(TAG, "getScanFilterListbyParams: filterData: " + UniBleUtils.bytesToHexString(newFilterData));
            Log.d(TAG, "getScanFilterListbyParams: filterMask: " + UniBleUtils.bytesToHexString(newFilterMask));
            ndScanFilterList.add(newScanFilter);
        }
        return ndScanFilterList;
    }

    /**
     * The awake argument is true when the screen is on or any active subscriber shares the
     * capability; together with the con flag, the same-account flag and the capability it selects
     * the mask bits.
     */
    private ScanFilter getDistributedScanFileter(FilterMessage value, Capability capability) {
        byte[] filterData = UniBleProtocol.getFilterData(value.getConFlag());
        byte[] filterMask = UniBleProtocol.getFilterMask(mIsAwakened || value.isAwakened(),
                value.getConFlag(),
                value.isSameAccount(),
                capability);

        Log.d(TAG, "getScanFilterListbyParams: filterData: " + UniBleUtils.bytesToHexString(filterData));
        Log.d(TAG, "getScanFilterListbyParams: filterMask: " + UniBleUtils.bytesToHexString(filterMask));
        return mUniBleApi.buildScanFilter(UniBleConstants.PARCEL_UUID_CLOSERANGE, filterData, filterMask);
    }

    /**
     * Compares enum ordinals, so declaration order in ExchangeFreq defines which frequency counts
     * as higher; a null frequency is ignored.
     */
    private void setMaxExchangeFreq(ExchangeFreq freq) {
        if (freq != null && freq.ordinal() > mExchangeFreq.ordinal()) {
            mExchangeFreq = freq;
        }
    }

    /**
     * Runs 6 seconds after a request was last seen. Removing it rebuilds the non payload, and
     * updateAdvertise then either pushes the smaller payload or stops the non advertiser when
     * nothing is left.
     */
    private void processTimeout(Message msg) {
        Log.i(TAG, "processTimeout: ");
        Object obj = msg.obj;
        if (!(obj instanceof RecvMessage)) {
            Log.e(TAG, "processTimeout: msg error");
            return;
        }
        RecvMessage recvMessage = (RecvMessage) obj;
        removeRecvMessage(recvMessage.getKey());
        updateAdvertise(false);
    }

    /**
     * Passive discovery only scans and never advertises; the scan result decides which callback is
     * invoked.
     */
    private void startPassiveDiscovery(Message msg) {
        Object obj = msg.obj;
        if (!(obj instanceof InnerDiscoveryCallback)) {
            LogUtil.e(TAG, "startPassiveDiscovery: msg error");
            return;
        }
        final InnerDiscoveryCallback discoverCallback = (InnerDiscoveryCallback) obj;
        final int subscribeId = msg.arg1;

        int resultCode = startScan();
        if (resultCode == 0) {
            discoverCallback.onDiscoverySuccess(subscribeId);
        } else {
            discoverCallback.onDiscoverFailed(subscribeId, UniBleApi.getReasonString(resultCode));
        }
    }

    /**
     * Rebuilds the non payload first so that startAdvertise sees the new publication. On a running
     * advertiser, startAdvertise only replaces the data, and a return of 0 from that also counts
     * as success.
     */
    private void publishActiveService(Message msg) {
        final Object obj = msg.obj;
        if (!(obj instanceof InnerPublishCallback)) {
            Log.e(TAG, "publishActiveService: msg error");
            return;
        }

        InnerPublishCallback callback = (InnerPublishCallback) obj;
        final int publishId = msg.arg1;
        updateNonData();
        int startResult = startAdvertise(false);
        if (startResult == 0) {
            callback.onPublishSuccess(publishId);
        } else {
            callback.onPublishFail(publishId, UniBleApi.getReasonString(startResult));
        }
    }

    /**
     * Advertising on the con advertiser comes first, and the scan starts only if that succeeded,
     * so the reported code is the first failure. A failure also sends a report before the callback
     * runs.
     */
    private void startActiveDiscovery(Message msg) {
        final Object obj = msg.obj;
        if (!(obj instanceof InnerDiscoveryCallback)) {
            Log.e(TAG, "startActiveDiscovery: msg error");
            return;
        }

        final InnerDiscoveryCallback callback = (InnerDiscoveryCallback) obj;
        final int subscribeId = msg.arg1;
        updateConData();
        int resultCode = 0;
        int resultCodeAdv = startAdvertise(true);
        if (resultCodeAdv == 0) {
            resultCode = startScan();
        } else {
            resultCode = resultCodeAdv;
        }
        if (resultCode == 0) {
            callback.onDiscoverySuccess(subscribeId);
        } else {
            ReportConstructErrorType reportError = mReportConstructErrorType;
            if (reportError != null) {
                reportError.reportBleBroadcastFailed
                        (ReportEvent.BleBroadcastFailed.CALL_NEARBY_FUNC_FAILED.getErrorCode(), TAG);
            }
            callback.onDiscoverFailed(subscribeId, UniBleApi.getReasonString(resultCode));
        }
    }

    /**
     * No advertising starts here. The non advertiser is only refreshed if it is already running,
     * and the scan is restarted so its filters include this publication and incoming requests can
     * be detected.
     */
    private void publishPassiveService(Message msg) {
        final Object obj = msg.obj;
        if (!(obj instanceof InnerPublishCallback)) {
            Log.e(TAG, "publishPassiveService: msg error");
            return;
        }

        InnerPublishCallback callback = (InnerPublishCallback) obj;
        final int publishId = msg.arg1;
        updateNonData();
        if (mNonAdvertiser.isAdvertising()) {
            updateAdvertise(false);
        }
        int startScan = startScan();
        if (startScan == 0) {
            callback.onPublishSuccess(publishId);
        } else {
            callback.onPublishFail(publishId, UniBleApi.getReasonString(startScan));
        }
    }

    /**
     * Rebuilds the filters on every call, so every registration change takes effect through a
     * restart. With no filters and a running scan it stops the scan and returns that result.
     */
    private int startScan() {
        List<ScanFilter> filterList = updateScanFilter();
        if (filterList.isEmpty() && mUniScanCallback.isScanning()) {
            LogUtil.e(TAG, "startScan: filterList is empty");
            return stopScan();
        }
        Log.i(TAG, "startScan: ");
        // restart a running scan so the new filters take effect
        if (mUniScanCallback.isScanning()) {
            stopScan();
        }
        int hwScanMode = UniBleApi.getScanParameter(mExchangeFreq);
       Log.i(TAG, "startScan: hwScanMode: " + hwScanMode);
        ScanSettings settings = mUniBleApi.buildScanSetting(hwScanMode, -87, 1);
        int result = mUniBleApi.startScan(filterList, settings, mUniScanCallback);
        LogUtil.i(TAG, "startScan: result: " + result);
        // The scanning flag is set only on success, so a failed start leaves later calls on the
        // not-scanning path.
        if (result == 0) {
            mUniScanCallback.setScanning(true);
        }
        return result;
    }

    private int stopScan() {
        Log.i(TAG, "stopScan: ");
        int result = mUniBleApi.stopScan(mUniScanCallback);
        LogUtil.i(TAG, "stopScan: result: " + result);
        if (result == 0) {
            mUniScanCallback.setScanning(false);
        }
        return result;
    }

    /**
     * A new request posts a reply that starts the non advertiser. Every sighting, new or repeated,
     * pushes the stop back to 6 seconds later. Example: sightings at 0 s and 4 s stop the reply at
     * 10 s unless another sighting arrives.
     */
    private void replyPassiveNonBroadcast(boolean isFound) {
        if (mUniBleHandler == null) {
            Log.e(TAG, "replyPassiveNonBroadcast: mUniBleHandler is null");
            return;
        }
        Log.i(TAG, "replyPassiveNonBroadcast: " + isFound);
        if (isFound) {
            Message message = Message.obtain();
            message.what = REPLY_PASSIVE_NON_BROADCAST;
            mUniBleHandler.sendMessage(message);
        }
        Message message = Message.obtain();
        message.what = STOP_REPLY_NON_BROADCAST;
        mUniBleHandler.removeMessages(STOP_REPLY_NON_BROADCAST);
        mUniBleHandler.sendMessageDelayed(message, 6000L);
    }

    /**
     * Replaces the data of an existing advertising set instead of restarting it; null device info
     * stops the advertiser. Payloads over 51 bytes are rejected. Example: a 30-byte payload puts
     * bytes 0–23 in the advertising data and the remaining 6 in the scan response, while a 20-byte
     * payload goes entirely into the advertising data and leaves the response empty.
     */
    private int updateAdvertise(boolean isCon) {
        Log.i(TAG, "updateAdvertise: isCon:" + isCon);
        UniBleAdvertiser bleAdvertiser = getBleAdvertiser(isCon);
        if (bleAdvertiser == null) {
            Log.e(TAG, "updateAdvertise: bleAdvertiser is null");
            return -1;
        }
        DeviceInfo deviceInfo = getDeviceInfo(isCon);
        if (deviceInfo == null) {
            Log.i(TAG, "updateAdvertise: deviceInfo is null");
            stopAdvertise(isCon);
            return -1;
        }
        byte[] broadcastData = getBroadcastData(deviceInfo, isCon);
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
        AdvertiseData advData = mUniBleApi.buildAdvData(UniBleConstants.PARCEL_UUID_CLOSERANGE, advMsg);
        AdvertiseData respData = mUniBleApi.buildRespData(637, respMsg);
        bleAdvertiser.setAdvertisingData(advData);
        bleAdvertiser.setScanResponseData(respData);
        return 0;
    }

    /**
     * Takes the update path if the advertiser is already running, so calling it again is how
     * callers refresh data. Otherwise it builds the same split payload as updateAdvertise and
     * starts a new set; an oversize payload is also reported as an error.
     */
    private int startAdvertise(boolean isCon) {
        Log.i(TAG, "startAdvertise: isCon:" + isCon);
        UniBleAdvertiser bleAdvertiser = getBleAdvertiser(isCon);
        if (bleAdvertiser == null) {
            Log.e(TAG, "startAdvertise: bleAdvertiser is null");
            return -1;
        }
        if (bleAdvertiser.isAdvertising()) {
            Log.i(TAG, "startAdvertise: isAdvertise, updateAdvertise");
            return updateAdvertise(isCon);
        }
/************** start build advertise data **************/
        DeviceInfo deviceInfo = getDeviceInfo(isCon);
        if (deviceInfo == null) {
            Log.e(TAG, "startAdvertise: deviceInfo is null");
            // No device info means nothing to advertise, so the advertiser is stopped and the stop
            // result is returned.
            return stopAdvertise(isCon);
        }
        byte[] broadcastData = getBroadcastData(deviceInfo, isCon);
        if (broadcastData.length > 51) {
            Log.e(TAG, "startAdvertise: broadcastData is too long");
            ReportConstructErrorType reportError = mReportConstructErrorType;
            if (reportError != null) {
                reportError.reportBleBroadcastFailed
                        (ReportEvent.BleBroadcastFailed.BLE_BROADCAST_TOO_LARGE.getErrorCode(), TAG);
            }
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
        Log.d(TAG, "startAdvertise: advMsg: " + UniBleUtils.bytesToHexString(advMsg));
        Log.d(TAG, "startAdvertise: respMsg: " + UniBleUtils.bytesToHexString(respMsg));
        AdvertiseData advData = mUniBleApi.buildAdvData(UniBleConstants.PARCEL_UUID_CLOSERANGE, advMsg);
        AdvertiseData respData = mUniBleApi.buildRespData(637, respMsg);
        AdvertisingSetParameters advertisingSettings = mUniBleApi.
                buildAdvSetParms(true, true, 32);
        int result = mUniBleApi.startAdvertise(advertisingSettings, advData, respData, bleAdvertiser);
        Log.i(TAG, "startDiscovery: result: " + result);
/************** end build advertise data **************/
        return result;
    }

    /**
     * A successful stop of the non advertiser also drops every pending request, resets the laptop
     * count and mNeedResponse, and rebuilds the non payload so passive publications fall out of
     * it. Stopping the con advertiser has no such effect.
     */
    private int stopAdvertise(boolean isCon) {
        Log.i(TAG, "stopAdvertise: isCon: " + isCon);
        UniBleAdvertiser bleAdvertiser = getBleAdvertiser(isCon);
        if (bleAdvertiser == null) {
            Log.e(TAG, "stopAdvertise: bleAdvertiser is null");
            return -1;
        }
        int result = mUniBleApi.stopAdvertise(bleAdvertiser);
        Log.i(TAG, "stopAdvertise: result: " + result);
        if (result == 0 && !isCon) {
            synchronized (mRecvMessageMap) {
                mRecvMessageMap.clear();
                mNeedBrMacNum = 0;
                mNeedResponse = false;
            }
            updateNonData();
        }
        return result;
    }

    /**
     * true selects the con advertiser and false the non advertiser; getDeviceInfo uses the same
     * mapping.
     */
    private UniBleAdvertiser getBleAdvertiser(boolean isCon) {
        return isCon ? mConAdvertiser : mNonAdvertiser;
    }

    private DeviceInfo getDeviceInfo(boolean isCon) {
        return isCon ? mConDeviceInfo : mNonDeviceInfo;
    }

    /**
     * Reports bonded devices that are currently connected. Dual and classic devices get a BR
     * address and LE devices a BLE address; other types are skipped. The device ID hash is the
     * shaEncrypt of the Bluetooth address, and the subscription's other fields are not used in the
     * match.
     */
    private void reportBoundDevice(SubscribeInfo info, InnerDiscoveryCallback discoverCallback) {
        Log.d(TAG, "reportBoundDevice in, capability is mbb");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> mbbBtDevices = bluetoothAdapter.getBondedDevices();
        if (mbbBtDevices == null) {
            LogUtil.e(TAG, "reportBoundDevice get system boundList fail, not report");
            return;
        }
        for (BluetoothDevice btDevice : mbbBtDevices) {
            if (!UniBleUtils.isConnected(btDevice)) {
                Log.e(TAG, "the device " + btDevice.getName() + " is not connected, not report");
                continue;
            }
            DeviceInfo.Builder builder = new DeviceInfo.Builder();
            builder.setDeviceName(btDevice.getName());
            builder.setDeviceIdHash(UniBleUtils.shaEncrypt(btDevice.getAddress()));
            DeviceInfo deviceInfo = builder.build();
            if (btDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                deviceInfo.addConnectAddr(new ConnectAddr(ConnectType.BR, btDevice.getAddress()));
            } else if (btDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                deviceInfo.addConnectAddr(new ConnectAddr(ConnectType.BR, btDevice.getAddress()));
            } else if (btDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                deviceInfo.addConnectAddr(new ConnectAddr(ConnectType.BLE, btDevice.getAddress()));
            } else {
                Log.e(TAG, "reportBoundDevice in, but type is unknow " + btDevice.getType());
                continue;
            }
            LogUtil.d(TAG, "reportBoundDevice in, report deviceInfo is " + deviceInfo.toString());
            discoverCallback.onDeviceFound(deviceInfo);
        }
    }

    /**
     * Assembles the payload in a fixed order: version byte 4, business bytes, a two-byte account
     * hash field, capability bytes, device ID hash, device type, the optional BR address, one
     * custom TLV per capability, and finally the publish name. The total is checked against the
     * 51-byte limit by its callers.
     */
    private byte[] getBroadcastData(DeviceInfo deviceInfo, boolean isCon) {
        Log.i(TAG, "getBroadcastData: isCon: " + isCon);
        byte version = 4;
        byte[] msgHead = new byte[]{version};
        byte[] msgBusiness = UniBleProtocol.getBussinessBytes(isCon, mIsWakeRemote);
        // Non payloads use the local short user hash when available; con payloads use the account
        // hash placed in the device info by updateConData. Otherwise the field keeps its two-byte
        // placeholder so the later fields stay at fixed offsets.
        byte[] shortUserIdHash = new byte[2];
        if (!isCon && UniBleUtils.getShortUserIdHashBytes().length != 0) {
            shortUserIdHash = UniBleUtils.getShortUserIdHashBytes();
        }
        if (isCon && deviceInfo.getHwAccountHash() != null) {
            shortUserIdHash = UniBleUtils.hexStringToByteArray(deviceInfo.getHwAccountHash());
        }
        byte[] deviceIdAndCapability = UniBleUtils.jointByteArrays(
                msgHead,
                msgBusiness,
                shortUserIdHash,
                UniBleProtocol.getCapabilityFromList(deviceInfo.getCapabilityList()));
        byte[] mDeviceId = UniBleProtocol.assembleDeviceIdHash(deviceIdAndCapability, deviceInfo.getDevIdHash());
        byte[] advData = UniBleProtocol.assembleDeviceType(mDeviceId, deviceInfo.getDeviceType());

        if (!isCon && mNeedBrMacNum > 0) {
            String address = UniBleUtils.getBtAddress();
            advData = UniBleProtocol.assembleBrMac(advData, address);
        }

        if (deviceInfo.getCustDataMap() != null) {
            for (Map.Entry<Capability, byte[]> everyMap : deviceInfo.getCustDataMap().entrySet()) {
                Capability capability = everyMap.getKey();
                // The capability's enum ordinal is its ID byte. Custom data is cut to 14 bytes, so
                // a 20-byte entry becomes a 15-byte TLV value: the ID byte plus the first 14 data
                // bytes.
                byte[] capabilityId = new byte[]{(byte) (capability.ordinal() & 0xff)};
                byte[] custData = everyMap.getValue();
                if (custData.length > 14) {
                    custData = Arrays.copyOfRange(custData, 0, 14);
                }
                byte[] joint = UniBleUtils.jointByteArrays(capabilityId, custData);
                advData = UniBleUtils.jointByteArrays(advData, UniBleProtocol.assembleTLVData(UniBleDataType.CUST, joint));
            }
        }

        return UniBleProtocol.assemblePublishName(advData, deviceInfo.getPublishName());
    }

    /**
     * Schedules PROCESS_TIME_OUT 6 seconds ahead with the stored RecvMessage as obj; removeTimeout
     * cancels by that same object, so each key's timer can be cancelled exactly.
     */
    private void startTimeout(String key) {
        Log.i(TAG, "startTimeout: ");
        synchronized (mRecvMessageMap) {
            if (mUniBleHandler == null) {
                Log.e(TAG, "startTimeout: mUniBleHandler is null");
                return;
            }
            RecvMessage recvMessage = mRecvMessageMap.get(key);
            if (recvMessage == null) {
                Log.e(TAG, "startTimeout: recvMessage is null");
                return;
            }
            Message msg = Message.obtain(mUniBleHandler, PROCESS_TIME_OUT, recvMessage);
            mUniBleHandler.sendMessageDelayed(msg, 6000L);
        }
    }

    private void removeTimeout(String key) {
        Log.i(TAG, "removeTimeout: ");
        synchronized (mRecvMessageMap) {
            if (mUniBleHandler == null) {
                Log.e(TAG, "removeTimeout: mUniBleHandler is null");
                return;
            }
            RecvMessage recvMessage = mRecvMessageMap.get(key);
            if (recvMessage == null) {
                Log.e(TAG, "removeTimeout: recvMessage is null");
                return;
            }
            mUniBleHandler.removeMessages(PROCESS_TIME_OUT, recvMessage);
        }
    }

    /**
     * A new key is stored, counted if it needs the BR address, and the non payload is rebuilt. A
     * repeated key only has its pending timeout cancelled. Both then schedule a fresh timeout, so
     * an entry lives 6 seconds after its last sighting. Returns true only for new keys. The nested
     * calls take the same lock again, which Java monitors allow.
     */
    private boolean addRecvMessage(String key, ScanRecord scanData, DeviceInfo deviceInfo, boolean isNeedBrMac) {
        Log.i(TAG, "addRecvMessage: ");
        synchronized (mRecvMessageMap) {
            boolean isAdded = false;
            if (!mRecvMessageMap.containsKey(key)) {
                RecvMessage recvMessage = new RecvMessage(key, scanData, deviceInfo, isNeedBrMac);
                mRecvMessageMap.put(key, recvMessage);
                isAdded = true;
                if (isNeedBrMac) {
                    mNeedBrMacNum++;
                }
            } else {
                removeTimeout(key);
            }
            if (isAdded) {
                updateNonData();
            }
            startTimeout(key);
            return isAdded;
        }
    }

    /**
     * Cancels the timeout before removing the entry, recomputes mNeedResponse from what remains,
     * and rebuilds the non payload without the request's matches.
     */
    private void removeRecvMessage(String key) {
        Log.i(TAG, "removeRecvMessage: ");
        synchronized (mRecvMessageMap) {
            if (mRecvMessageMap.containsKey(key)) {
                removeTimeout(key);
                RecvMessage msg = mRecvMessageMap.get(key);
                if (msg != null && msg.isNeedBrMac()) {
                    mNeedBrMacNum--;
                }
                mRecvMessageMap.remove(key);
                mNeedResponse = !mRecvMessageMap.isEmpty();
                Log.i(TAG, "removeRecvMessage: mNeedResponse: " + mNeedResponse);
                updateNonData();
            }
        }
    }

    /**
     * Does nothing without a handler, for example while Bluetooth was off when the manager was
     * built.
     */
    private void recover(int mode) {
        if (mUniBleHandler == null) {
            Log.e(TAG, "recover: mUniBleHandler is null");
            return;
        }
        Message msg = Message.obtain();
        msg.what = RECOVER;
        msg.arg1 = mode;
        mUniBleHandler.sendMessage(msg);
    }
    /**
     * A record with service data on the alternate UUID is near discovery. Otherwise byte 1 of the
     * close-range service data names the type, and missing or shorter-than-two-byte data gives
     * UNKNOWN.
     */
    private UniProtocolType getBusinessType(ScanRecord scanData) {
        if (scanData.getServiceData(UniBleConstants.ALI_PAY_PARCEL_UUID_CLOSERANGE) != null) {
            Log.e(TAG, "is ali_pay uuid, return near discovery");
            return UniProtocolType.NEAR_DISCOVERY;
        }
        final byte[] serviceData = scanData.getServiceData(UniBleConstants.PARCEL_UUID_CLOSERANGE);
        Log.e(TAG, "getBusinessType in, serviceData is " + UniBleUtils.bytesToHexString(serviceData));
        if (serviceData == null || serviceData.length < 2) {
            Log.e(TAG, "getBusinessValue serviceData is invalid");
            return UniProtocolType.UNKNOWN;
        }
        final byte type = serviceData[1];
        Log.e(TAG, "getBusinessType in, type is  " + type);
        return UniProtocolType.getUniProtocolType(type);
    }

    /**
     * Called for each scan result. Records without a device or scan record are dropped, the second
     * case with an error report. The rest are dispatched by protocol type; UNKNOWN types are only
     * logged.
     */
    private void onScanResult(int callbackType, ScanResult result) {
        Log.i(TAG, "onScanResult");
        BluetoothDevice scanDevice = result.getDevice();
        if (scanDevice == null) {
            Log.e(TAG, "onScanResult: device is null");
            return;
        }
        ScanRecord scanData = result.getScanRecord();
        if (scanData == null) {
            Log.e(TAG, "onScanResult: ScanRecord is null.");
            ReportConstructErrorType reportError = mReportConstructErrorType;
            if (reportError != null) {
                reportError.reportBleBroadcastFailed
                        (ReportEvent.BleBroadcastFailed.CATCH_BLE_BROADCAST_INFO_EXCEPTION.getErrorCode(),
                                TAG);
            }
            return;
        }
        Log.d(TAG, "onScanResult: scanData: " + UniBleUtils.bytesToHexString(scanData.getBytes()));
        UniProtocolType businessType = getBusinessType(scanData);
        switch (businessType) {
            case DISTRIBUTED:
                Log.d(TAG,"start deal distruibuted report");
                dealDistributeReport(scanData, scanDevice);
                break;
            case NEAR_DISCOVERY:
                Log.d(TAG,"start deal near discovery report");
                dealNearDiscoveryReport(scanData, scanDevice);
                break;
            case UNKNOWN:
                Log.e(TAG,"onScanResult: UNKONW protocol");
                break;
            default:
                Log.e(TAG,"onScanResult: default");
                break;
        }
    }

    /**
     * A record whose con flag is set is a request: it is stored and answered by advertising
     * matching passive publications. Any other record is an advertisement: its BLE address goes
     * first in the connect list, and each module with at least one matching subscription is
     * reported with custom data filtered by that module's subscriptions.
     */
    private void dealDistributeReport (ScanRecord scanData, final BluetoothDevice scanDevice) {
        Log.e(TAG, "onScanResult dealDistributeReport");
        DeviceInfo deviceInfo = UniBleProtocol.getDistributedDeviceInfo(scanData).orElse(null);
        if (deviceInfo == null) {
            ReportConstructErrorType reportError = mReportConstructErrorType;
            if (reportError != null) {
                reportError.reportDeviceInfoExchangeFailed
                        (ReportEvent.DeviceInfoExchangeFailed.PARSE_REMOTE_DEVICE_INFO_FAILED.getErrorCode());
            }
            return;
        }

        Log.d(TAG, "onScanResult: " + deviceInfo);
        if (UniBleProtocol.isCon(scanData)) {
            Log.i(TAG, "onScanResult: isCon");
            String key = UniBleProtocol.generateRecvMessageKey(scanData);
            boolean isNeedBrMac = false;
            // Laptop requests need the local Bluetooth address in the reply, and mNeedBrMacNum
            // counts them.
            if (DeviceType.LAPTOP.equals(deviceInfo.getDeviceType())) {
                isNeedBrMac = true;
            }
            // Set before addRecvMessage because that method rebuilds the non payload, which only
            // includes passive publications while this flag is true.
            mNeedResponse = true;
            boolean isFound = addRecvMessage(key, scanData, deviceInfo, isNeedBrMac);
            replyPassiveNonBroadcast(isFound);
        } else {
            Log.i(TAG, "onScanResult: isNon");
            deviceInfo.addConnectAddr(0, new ConnectAddr(ConnectType.BLE, scanDevice.getAddress()));
            synchronized (mSubscribeLock) {
                for (Map.Entry<String, List<SubscribeInfo>> entry : mSubscribeInfoMap.entrySet()) {
                    String name = entry.getKey();
                    List<SubscribeInfo> infoList = entry.getValue();
                    boolean isMatch = false;
                    Iterator<SubscribeInfo> iter = infoList.iterator();
                    while (iter.hasNext()) {
                        SubscribeInfo info = iter.next();
                        if (UniBleProtocol.matchSubcribeInfo(deviceInfo, info)) {
                            isMatch = true;
                            break;
                        }
                    }
                    InnerDiscoveryCallback callback = mDiscoveryCallbackMap.get(name);
                    List<SubscribeInfo> subscribeInfoList = mSubscribeInfoMap.get(name);
                    if (isMatch && callback != null) {
                        DeviceInfo record = UniBleProtocol.filterCustData(deviceInfo, subscribeInfoList);
                        LogUtil.d(TAG, "onScanResult: " + deviceInfo);
                        callback.onDeviceFound(record);
                    }
                }
            }
        }
    }

    /**
     * Parses a near-discovery record. An LE-only device gets a BLE address and any other type a BR
     * address. A module is reported only if all of its subscriptions use the BT medium; a module
     * with an empty list passes that check.
     */
    private void dealNearDiscoveryReport(final ScanRecord scanData, final BluetoothDevice scanDevice) {
        Log.e(TAG, "dealNearDiscoveryReport in,  deviceType is " + scanDevice.getType()
            + " name is " + scanDevice.getName() + "status is " + scanDevice.getBondState());
        DeviceInfo deviceInfo = UniBleProtocol.getNearDiscoveryDeviceInfo(scanData, scanDevice).orElse(null);
        if (deviceInfo == null) {
            ReportConstructErrorType reportError = mReportConstructErrorType;
            if (reportError != null) {
                reportError.reportDeviceInfoExchangeFailed
                        (ReportEvent.DeviceInfoExchangeFailed.PARSE_REMOTE_DEVICE_INFO_FAILED.getErrorCode());
            }
            return;
        }

        if (scanDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            deviceInfo.addConnectAddr(new ConnectAddr(ConnectType.BLE, scanDevice.getAddress()));
        } else {
            deviceInfo.addConnectAddr(new ConnectAddr(ConnectType.BR, scanDevice.getAddress()));
        }

        synchronized (mSubscribeLock) {
            for (Map.Entry<String, List<SubscribeInfo>> entry : mSubscribeInfoMap.entrySet()) {
                String name = entry.getKey();
                List<SubscribeInfo> infoList = entry.getValue();

                boolean isBleInfo = true;
                for (SubscribeInfo info : infoList) {
                    if (info.getExchangeMedium() != ExchangeMedium.BT) {
                        isBleInfo = false;
                    }
                }

                InnerDiscoveryCallback callback = mDiscoveryCallbackMap.get(name);
                if (callback != null && needReportNDDevice(deviceInfo, isBleInfo)) {
                    LogUtil.d(TAG, "onDeviceFound ble, deviceinfo is " +  deviceInfo.toString());
                    callback.onDeviceFound(deviceInfo);
                }
            }
        }
    }

    /**
     * Requires a name and a non-null first connect address; the address is always added just
     * before this call, so the name is the check that usually decides.
     */
    private boolean needReportNDDevice(final DeviceInfo deviceInfo, final boolean isBleInfo) {
        if (!isBleInfo) {
            Log.e(TAG, "needReportNDDevice in, not BTDeivce, not report");
            return false;
        }
        if (deviceInfo == null) {
            Log.e(TAG, "needReportNDDevice in, deviceInfo is null, not report");
            return false;
        }
        if (deviceInfo.getDeviceName() == null) {
            Log.e(TAG, "needReportNDDevice in, name is null, not report");
            return false;
        }
        if (deviceInfo.getConnectAddrs() == null || deviceInfo.getConnectAddrs().get(0) == null) {
            Log.e(TAG, "needReportNDDevice in, ConnectAddrs is null, not report");
            return false;
        }
        return true;
    }

    /**
     * Runs on the looper of mUniBleThread, so every worker method it calls runs one at a time on
     * that thread. The weak reference keeps a pending message from holding the manager alive.
     */
    private static class UniBleHandler extends Handler {

        WeakReference<UniBleManager> mReference;
        UniBleHandler(UniBleManager uniBleManager, Looper looper) {
            super(looper);
            mReference = new WeakReference<>(uniBleManager);
        }
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                Log.e(TAG, "handleMessage: msg is null");
                return;
            }
            UniBleManager uniBleManager = mReference.get();
            if (uniBleManager == null) {
                Log.e(TAG, "handleMessage: uniBleManager is null");
                return;
            }
            switch (msg.what) {
                case PUBLISH_ACTIVE_SERVICE:
                    Log.i(TAG, "PUBLISH_ACTIVE_SERVICE");
                    uniBleManager.publishActiveService(msg);
                    break;
                case PUBLISH_PASSIVE_SERVICE:
                    Log.i(TAG, "PUBLISH_PASSIVE_SERVICE");
                    uniBleManager.publishPassiveService(msg);
                    break;
                case UNPUBLISH_SERVICE:
                    Log.i(TAG, "UNPUBLISH_SERVICE");
                    // Rebuilds the non payload, refreshes the advertiser if it is running, and
                    // restarts the scan so the removed passive publications drop out of the
                    // filters.
                    uniBleManager.updateNonData();
                    if (uniBleManager.mNonAdvertiser.isAdvertising()) {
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
                case STOP_DISCOVERY:
                    Log.i(TAG, "STOP_DISCOVERY");
                    // The con payload is rebuilt. A running advertiser gets new data, or is
                    // stopped if no active subscription remains; otherwise startAdvertise starts
                    // it or, for null info, stops it. The scan is then restarted with the
                    // remaining filters.
                    uniBleManager.updateConData();
                    if (uniBleManager.mConAdvertiser.isAdvertising()) {
                        uniBleManager.updateAdvertise(true);
                    } else {
                        uniBleManager.startAdvertise(true);
                    }
                    uniBleManager.startScan();
                    break;
                case REPLY_PASSIVE_NON_BROADCAST:
                    Log.i(TAG, "REPLY_PASSIVE_NON_BROADCAST");
                    // Starts the non advertiser with the payload rebuilt when the request was
                    // added, or replaces the data if it is already running.
                    uniBleManager.startAdvertise(false);
                    break;
                case STOP_REPLY_NON_BROADCAST:
                    Log.i(TAG, "STOP_REPLY_NON_BROADCAST");
                    // A successful stop also clears all pending requests (see stopAdvertise), so
                    // replies end 6 seconds after the last sighting of any request.
                    uniBleManager.stopAdvertise(false);
                    break;
                case PROCESS_TIME_OUT:
                    Log.i(TAG, "PROCESS_TIME_OUT");
                    uniBleManager.processTimeout(msg);
                    break;
                case RECOVER:
                    Log.i(TAG, "RECOVER");
                    int mode = msg.arg1;
                    if (mode == RECOVER_MODE_ALL) {
                        Log.i(TAG, "RECOVER: ALL");
                        // Builds fresh advertising sets because reset cleared the flags
                        // beforehand; a side without device info simply stops.
                        uniBleManager.startAdvertise(true);
                        uniBleManager.startAdvertise(false);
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
