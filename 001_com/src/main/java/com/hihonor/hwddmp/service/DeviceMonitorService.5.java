package com.hihonor.hwddmp.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.Settings;

import androidx.annotation.NonNull;
import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.authmanager.GlobalSeq;
import com.hihonor.hwddmp.deviceinfo.ConnectResult;
import com.hihonor.hwddmp.deviceinfo.ConnectTaskInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceConnectInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.NetworkId;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.powerkit.PowerKitRequester;
import com.hihonor.hwddmp.servicebus.SuperAppManager;
import com.hihonor.hwddmp.servicebus.superbroadcast.BleSuperBroadcastManager;
import com.hihonor.hwddmp.trustengine.HwIdHandler;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.LogEventLoopTask;

/**
 * Bound service that tracks discovered devices, pending connect tasks per package and self-finding
 * state. Work runs on two HandlerThreads: "handler" for monitor tasks and "handlerOnline" for
 * node-id changes.
 */
public class DeviceMonitorService extends Service implements PowerKitRequester {
    private ConcurrentHashMap<String, Map<Integer, ConnectTaskInfo>> connectTaskList;

    private DeviceInfo localDeviceInfo;

    private DeviceRepository deviceRepo;

    private HandlerThread deviceMonitorThread;

    private HandlerThread deviceOnlineThread;

    private AuthManager mAuthManager;

    private final Object stSwitchLock = new Object();

    private final RemoteCallbackList<IDeviceListener> mMLinkListenerSets = new RemoteCallbackList<>();

    private int magicHomePid = 0;

    private Context context = null;

    private Handler handler = null;

    private Handler handlerOnline = null;

    private SharedPreferences prefs = null;

    private boolean swSwitchEnabledFlag = false;

    private BleSuperBroadcastManager mBleSuperBroadcastManager = null;

    private long curUserID = 0;

    private SelfFindingMonitor selfFindingMonitor = null;

    private boolean isAlarmRvRegistered = false;

    private boolean isCapabilityBrRegistered = false;

    /**
     * Removes a node from whichever discovery paths the offline type names. WLAN or BOTH clears
     * WLAN info only if the device was found over discovery type 1. BLE or BOTH queues event 7
     * only if it was found over discovery type 2. A null id is rejected. Only the first matching
     * device is handled.
     */
    private void doTickoutOfflineNode(String tickOutOfflineNodeID, NodeInfo.OfflineType tickOutOfflineNodeType) {
        if (tickOutOfflineNodeID == null) {
            LogUtil.w("DeviceMonitorService.SelfFinding", "nodeID is null, cannot tickout");
            return;
        }

        LogUtil.i("DeviceMonitorService.SelfFinding",
                new String[]{"Online count is: " + deviceRepo.getOnlineDeviceCount()
                        + ", Trusted Online count is: " + deviceRepo.getAccountTrustedOnlineDeviceCount()});
        for (DeviceInfo deviceInfo : deviceRepo.getAllDeviceInfo()) {
            if (CommonUtils.isSameDevice(deviceInfo.getDeviceUdid(), tickOutOfflineNodeID)) {
                if ((tickOutOfflineNodeType == NodeInfo.OfflineType.BOTH || tickOutOfflineNodeType == NodeInfo.OfflineType.WLAN)
                        && deviceInfo.hasDiscoveryType(1)) {
                    clearWifiDeviceInfo(deviceInfo, deviceInfo.getSeqNum());
                    LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"Offline node is wlan found, ticked out. Id:"
                            + tickOutOfflineNodeID + deviceInfo.toSecureString()});
                }
                if ((tickOutOfflineNodeType == NodeInfo.OfflineType.BOTH || tickOutOfflineNodeType == NodeInfo.OfflineType.BLE)
                        && deviceInfo.hasDiscoveryType(2)) {
                    // This is posted, not run inline, so the count logged below may still include
                    // this device.
                    handler.post(new LogEventLoopTask(7, deviceInfo));
                    LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"Offline node is BLE found, ticked out. Id:"
                            + tickOutOfflineNodeID + deviceInfo.toSecureString()});
                }
                LogUtil.i("DeviceMonitorService.SelfFinding",
                        new String[]{"Online count is: " + deviceRepo.getOnlineDeviceCount()
                                + "Trusted Online count is: " + deviceRepo.getAccountTrustedOnlineDeviceCount()});
                return;
            }
        }
        LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"Node is not in device repo. Id:" + tickOutOfflineNodeID});
    }

    /**
     * Quitting drops any messages still queued on each looper. The handler fields are not cleared
     * and keep pointing at the dead loopers until initHandler creates new threads.
     */
    private void freeHandler() {
        if (this.deviceMonitorThread != null) {
            this.deviceMonitorThread.quit();
            this.deviceMonitorThread = null;
            LogUtil.i("DeviceMonitorService",
                    new String[]{"quit monitor thread, thread: " + this.deviceMonitorThread + ", handler: " + handler});
        } else {
            LogUtil.e("DeviceMonitorService",
                    "free monitor thread null, thread: " + this.deviceMonitorThread + ", handler: " + handler);
        }
        if (this.deviceOnlineThread != null) {
            this.deviceOnlineThread.quit();
            this.deviceOnlineThread = null;
            LogUtil.i("DeviceMonitorService",
                    new String[]{"quit online thread, thread: " + this.deviceOnlineThread + ", handler: " + handlerOnline});
        } else {
            LogUtil.e("DeviceMonitorService",
                    "free online thread null, thread: " + this.deviceOnlineThread + ", handler: " + handlerOnline);
        }
    }

    /**
     * Returns the first repo entry that isSameDevice matches, or empty if none match.
     */
    private Optional<DeviceInfo> getDeviceInfoByUdidHash(String udidHash) {
        for (DeviceInfo deviceInfo : this.deviceRepo.getAllDeviceInfo()) {
            if (CommonUtils.isSameDevice(deviceInfo.getDeviceUdid(), udidHash)) {
                return Optional.of(deviceInfo);
            }
        }
        return Optional.empty();
    }

    // Polls for an IPv4 address, waiting one second between attempts, and gives up after the fifth retry.
    private static String getDeviceIp() {
        int count = 0;
        while (true) {
            LogUtil.i("DeviceMonitorService",
                    new String[]{"monitor try to get ip, count: " + count});
            String deviceIp = DeviceInfoUtils.getIpv4();
            // Counts 0 through 5 give six calls to getIpv4 and at most five 1000 ms sleeps. That
            // blocks the caller for about 5 s, after which the empty string is returned.
            if (!"".equals(deviceIp) || count >= 5) {
                return deviceIp;
            }
            try {
                LogUtil.i("DeviceMonitorService",
                        new String[]{"monitor sleep: 1000ms"});
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // The interrupt is only logged. Retrying continues and the thread's interrupt
                // status is not restored.
                LogUtil.e("DeviceMonitorService", "sleep blocked");
            }
            count++;
        }
    }

    /**
     * A null callback is logged and ignored. A RemoteException from the client is only logged.
     */
    private void handleBindNetwork(IConnectCallback connCb, Network network) {
        LogUtil.i("DeviceMonitorService", new String[]{"handleBindNetwork: " + "network=" + network});
        if (connCb == null) {
            LogUtil.e("DeviceMonitorService", "handleBindNetwork: cb = null!");
            return;
        }
        try {
            connCb.onNetworkBinded(network);
        } catch (RemoteException e) {
            LogUtil.e("DeviceMonitorService",
                    "handleDisconnected: " + "Exception: " + e.getMessage());
        }
    }

    private void handleConnectFailed(IConnectCallback connCb, int requestId, String reason) {
        LogUtil.e("DeviceMonitorService", "handleConnectFailed: " + "requestId=" + requestId + " reason=" + reason);
        if (connCb == null) {
            LogUtil.e("DeviceMonitorService", "handleConnectFailed: cb = null!");
            return;
        }
        try {
            connCb.onConnectFailed(requestId, reason);
        } catch (RemoteException e) {
            LogUtil.e("DeviceMonitorService",
                    "handleConnectFailed: " + "Exception: " + e.getMessage());
        }
    }

    /**
     * deviceConnectInfo must be non-null, since it is marked with result 1 before being recorded.
     * The SuperAppManager message (what 0, with deviceUuid and pkgName) is sent only if the repo
     * knows deviceId.
     */
    private void handleConnected(IConnectCallback connCb, String packageName, int requestId, String deviceId, DeviceConnectInfo deviceConnectInfo) {
        LogUtil.d("DeviceMonitorService", "handleConnected: " + "enter. packageName=" + packageName + " requestId=" + requestId);
        if (connCb == null) {
            LogUtil.e("DeviceMonitorService", "handleConnected: cb = null!");
            return;
        }
        DeviceInfo deviceInfo = this.deviceRepo.getDeviceInfo(deviceId).orElse(null);
        if (deviceInfo != null) {
            Handler mHandler = SuperAppManager.getInstance().getHandler();
            Message msg = mHandler.obtainMessage();
            msg.what = 0;
            Bundle bundle = new Bundle();
            bundle.putString("deviceUuid", deviceInfo.getDeviceId());
            bundle.putString("pkgName", packageName);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
        try {
            deviceConnectInfo.setConnectResult(1);
            boolean ret2 = handleDevicesConnect(connCb, packageName, requestId, deviceId, deviceConnectInfo);
            // When no pending task matches package and request id, the client is told the connect
            // failed.
            if (!ret2) {
                connCb.onConnectFailed(requestId, "packageName or requestID not found");
            }
        } catch (RemoteException e) {
            LogUtil.e("DeviceMonitorService",
                    "handleConnected: Exception: " + e.getMessage());
        }
    }

    /**
     * Returns false if the package or request id has no pending task. Once every device of a task
     * has reported, the task is removed first and then its results go to the client. A package
     * entry stays in connectTaskList even after its last task is removed.
     */
    private boolean handleDevicesConnect(IConnectCallback connCb, String packageName, int requestId, String deviceId, DeviceConnectInfo deviceConnectInfo) {
        Map<Integer, ConnectTaskInfo> taskMap = this.connectTaskList.get(packageName);
        if (taskMap == null) {
            LogUtil.e("DeviceMonitorService",
                    "handleDevicesConnect: " + "packageName=" + packageName + " not found in connectTaskList");
            return false;
        }
        ConnectTaskInfo taskInfo = taskMap.get(requestId);
        if (taskInfo == null) {
            LogUtil.e("DeviceMonitorService",
                    "handleDevicesConnect: " + packageName + " reqId=" + requestId + " not found in TaskList");
            return false;
        }
        taskInfo.addConnectResult(deviceId, deviceConnectInfo);
        if (taskInfo.isConnectTaskFinished()) {
            LogUtil.d("DeviceMonitorService", "handleDevicesConnected: " + "ConnectTaskFinished." + packageName + " requestId=" + requestId);
            // The result list is taken before removing the task, so it is still available for the
            // callback below.
            List<ConnectResult> result = taskInfo.getConnectResultList();
            taskMap.remove(requestId);
            this.connectTaskList.put(packageName, taskMap);
            try {
                connCb.onConnectResults(requestId, result);
            } catch (RemoteException e) {
                LogUtil.e("DeviceMonitorService",
                        "handleDevicesConnected:Exception:" + e.getMessage() + " " + packageName + " reqId=" + requestId);
            }
        } else {
            LogUtil.d("DeviceMonitorService", "handleDevicesConnected: " + "restore new ConnectInfo." + packageName + " reqId=" + requestId);
            taskMap.put(requestId, taskInfo);
            this.connectTaskList.put(packageName, taskMap);
        }
        return true;
    }

    private void handleDisconnected(IConnectCallback connCb, int requestId, String reason) {
        LogUtil.e("DeviceMonitorService", "handleDisconnected: " + "requestId=" + requestId + " reason=" + reason);
        if (connCb == null) {
            LogUtil.e("DeviceMonitorService", "handleDisconnected: cb = null!");
            return;
        }
        try {
            connCb.onDisconnected(requestId, reason);
        } catch (RemoteException e) {
            LogUtil.e("DeviceMonitorService",
                    "handleDisconnected: " + "Exception: " + e.getMessage());
        }
    }

    /**
     * Runs only once per service instance. If getInstance returns null, the field stays null and a
     * later call tries again.
     */
    private void initBleBroadcastManager() {
        LogUtil.i("DeviceMonitorService", new String[]{"initBleBroadcastManager"});
        if (this.mBleSuperBroadcastManager == null) {
            this.mBleSuperBroadcastManager = BleSuperBroadcastManager.getInstance();
            if (this.mBleSuperBroadcastManager != null) {
                this.mBleSuperBroadcastManager.init(this.context, this.bleSuperBroadcastListener);
                this.mBleSuperBroadcastManager.broadcastScanEnable(true);
                LogUtil.i("DeviceMonitorService", new String[]{"BleSuperBroadcastManager Enable"});
            }
        }
    }

    /**
     * Both threads share the same name; only the field each is stored in tells them apart. Calling
     * again while a thread exists keeps the old thread and handler.
     */
    private void initHandler() {
        if (this.deviceMonitorThread == null) {
            this.deviceMonitorThread = new HandlerThread("DeviceMonitorService");
            this.deviceMonitorThread.start();
            handler = new Handler(this.deviceMonitorThread.getLooper());
            LogUtil.i("DeviceMonitorService",
                    new String[]{"init new monitor thread, thread: " + this.deviceMonitorThread + ", handler: " + handler});
        } else {
            LogUtil.e("DeviceMonitorService",
                    "init monitor thread not null, thread: " + this.deviceMonitorThread + ", handler: " + handler);
        }
        if (this.deviceOnlineThread == null) {
            this.deviceOnlineThread = new HandlerThread("DeviceMonitorService");
            this.deviceOnlineThread.start();
            this.handlerOnline = new Handler(this.deviceOnlineThread.getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    LogUtil.i("DeviceMonitorService", new String[]{"handle message " + msg.what});
                    // 1001 means a network id change was not confirmed in time. The change is then
                    // applied: offline is announced, the local id is refreshed and the repo is
                    // updated.
                    if (msg.what == 1001) {
                        LogUtil.i("DeviceMonitorService", new String[]{"network id changed msg timeout,notify changed"});
                        NetworkId.informOffline();
                        DeviceInfo.onNetworkIdChanged(DeviceMonitorService.this.getApplicationContext());
                        DeviceMonitorService.this.deviceRepo.onNodeIdChanged();
                    }
                    return true;
                }
            });
            LogUtil.i("DeviceMonitorService", new String[]{"init new online thread, thread: " + this.deviceOnlineThread + ", handler: " + this.handlerOnline});
        } else {
            LogUtil.e("DeviceMonitorService", "init online thread not null, thread: " + this.deviceOnlineThread + ", handler: " + this.handlerOnline);
        }
    }

    /**
     * initHandler must run first, because this uses both handler and handlerOnline.
     * getLocalInstance must not return null, since GlobalSeq.init dereferences it unguarded.
     */
    private void initLocalDeviceInfo() {
        this.localDeviceInfo = DeviceInfo.getLocalInstance(getApplicationContext());
        // Posted to the monitor thread, so account id and distributed-switch state may be set
        // after this method returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (DeviceMonitorService.this.localDeviceInfo != null && DeviceMonitorService.this.localDeviceInfo.getLocalConn() != null) {
                    DeviceMonitorService.this.localDeviceInfo.getLocalConn().retrieveAll(false);
                    DeviceMonitorService.this.localDeviceInfo.setAccountId(HwIdHandler.getCurUserId(false));
                    DeviceMonitorService.this.localDeviceInfo.setDistributedSwitchOn(FactorChangeMonitor.isDistributeSwitchOn());
                }
            }
        });
        GlobalSeq.init(this.localDeviceInfo.getDeviceId());
        if (this.handlerOnline != null) {
            this.deviceRepo = new DeviceRepository(getApplicationContext(), this.localDeviceInfo, this.handlerOnline);
        } else {
            LogUtil.e("DeviceMonitorService", "ERROR: HandlerOnline is null");
        }
    }

    /**
     * Skipped entirely off the own system. The flags stop repeated calls from registering the
     * receivers twice.
     */
    private void initSelfFinding() {
        if (!SystemUtils.isOwnSystem()) {
            LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"Out device permission, do not init selffinding"});
            return;
        }
        if (!this.isAlarmRvRegistered) {
            BroadCastReceiverForAlarmTimeout localBroadcastReceiver = new BroadCastReceiverForAlarmTimeout();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("DeviceMonitorService.SelfFinding.AlarmTimeOut");
            // Only senders holding the self-finding permission can deliver the alarm timeout
            // broadcast.
            getApplicationContext().registerReceiver(localBroadcastReceiver, intentFilter,
                    "com.hihonor.hwddmp.service.permission.ALARM_RECEIVER_PERMISSION_SELF_FINDING", null);
            this.isAlarmRvRegistered = true;
        }
        if (!this.isCapabilityBrRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
            intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
            getApplicationContext().registerReceiver(new BroadcastReceiverForCapabilityChanged(), intentFilter);
            this.isCapabilityBrRegistered = true;
        }
        if (this.selfFindingMonitor == null) {
            LogUtil.d("DeviceMonitorService.SelfFinding", "self finding monitor is null, and init it");
            this.selfFindingMonitor = new SelfFindingMonitor();
        }
        // The switch flag is read and the monitor updated under one lock, so a concurrent switch
        // change cannot interleave between them.
        synchronized (this.stSwitchLock) {
            this.swSwitchEnabledFlag = isAgreedByUser();
            LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"Is ST switch enable: " + this.swSwitchEnabledFlag});
            updateSelfFindingMonitor();
        }
    }

    /**
     * Side effect: the result is also written to localDeviceInfo. A TV is always treated as
     * agreed. Otherwise the setting must equal 1; a missing setting reads as 0, meaning not
     * agreed.
     */
    private boolean isAgreedByUser() {
        boolean isEnable = false;
        if (DeviceInfoUtils.getHiPlayDeviceType() == DeviceInfoUtils.DeviceTypeEnum.TV) {
            LogUtil.i("DeviceMonitorService", new String[]{"Self is TV, set STSwitch is enable by default"});
            this.localDeviceInfo.setSelfFinding(true);
            return true;
        } else if (Settings.System.getInt(this.context.getContentResolver(), "super_device_agree_state", 0) == 1) {
            isEnable = true;
        }
        this.localDeviceInfo.setSelfFinding(isEnable);
        return isEnable;
    }

    /**
     * Looks the device up by the publish info's IP. If the device is not account-trusted and an ID
     * is logged in, verification starts and true is returned without checking online state. An
     * online WLAN device passes if skipVerify is set or verification succeeds. A failed
     * verification clears its WLAN info and marks it offline. Unknown devices return false.
     */
    private boolean isDeviceVerified(PublishInfo pubInfo, boolean skipVerify) {
        DeviceInfo di = this.deviceRepo.getDeviceInfo(pubInfo.getIp()).orElse(null);
        if (di != null) {
            boolean hwIdLogin = HwIdHandler.isHwIdLogin();
            boolean isDeviceTrustedAccount = di.isGroupTypeTrusted(1);
            LogUtil.i("DeviceMonitorService", new String[]{"device trust account flag: " + isDeviceTrustedAccount + ", Honor ID login flag: " + hwIdLogin});
            if (!isDeviceTrustedAccount && hwIdLogin) {
                LogUtil.d("DeviceMonitorService", "device verify account group");
                this.mAuthManager.startVerifyDeviceProgress(pubInfo, false);
                return true;
            }
        }
        if (di != null && di.isDeviceOnline() && di.hasDiscoveryType(1)) {
            if (skipVerify || this.mAuthManager.verifyOnlineWifiDevice(di)) {
                processSelfFindingDevice(pubInfo);
                return true;
            }
            LogUtil.i("DeviceMonitorService", new String[]{"wlanDeviceFound, device verify error"});
            clearWifiInfo(di, pubInfo);
            this.mAuthManager.setWifiDeviceOffline(pubInfo);
        }
        return false;
    }

    private boolean isHwDDMPSwitchOn() {
        // A missing key counts as 0 users, so the switch reads as off.
        return this.prefs.getInt("enableUserNum", 0) > 0;
    }

    /**
     * Checks run in order: own process, whitelisted calling uid, bind permission (0 is
     * PERMISSION_GRANTED), then checkUid. Call this on a binder thread; outside an IPC the calling
     * uid is this process's own.
     */
    private boolean isInterfacePermissionCheckOk() {
        if (SystemUtils.isSelfProcess()) {
            LogUtil.i("DeviceMonitorService", new String[]{"myself process"});
            return true;
        } else if (CommonUtils.isPackageInWhiteList(this.context, Binder.getCallingUid())) {
            LogUtil.i("DeviceMonitorService", new String[]{"granted white list"});
            return true;
        } else {
            return checkCallingPermission("com.hihonor.hwddmp.servicebus.BIND_SERVICE") == 0 || checkUid();
        }
    }

    /**
     * Locked on the listener set so magicHomePid is not read or reset while listeners change. Off
     * the own system this is always true.
     */
    private boolean isMagicHomeExisted() {
        synchronized (this.mMLinkListenerSets) {
            if (!SystemUtils.isOwnSystem()) {
                LogUtil.i("DeviceMonitorService", new String[]{"out device"});
                return true;
            }
            ActivityManager mgr = (ActivityManager)getSystemService("activity");
            if (mgr == null) {
                LogUtil.e("DeviceMonitorService", "ActivityManager null");
                return false;
            }
            List<ActivityManager.RunningAppProcessInfo> list = mgr.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo info : list) {
                // Three conditions must all hold: the remembered pid, one of two process names and
                // a whitelisted uid.
                if (info.pid == this.magicHomePid
                        && ("com.hihonor.magichome".equals(info.processName) || "com.hihonor.communication.demo".equals(info.processName))
                        && CommonUtils.isPackageInWhiteList(this.context, info.uid)) {
                    LogUtil.i("DeviceMonitorService", new String[]{"MagicHome: " + this.magicHomePid + "running: " + info.pid});
                    return true;
                }
                // These process names count as present regardless of pid or whitelist.
                if ("com.hihonor.dmkitdemo".equals(info.processName) ||
                        "com.hihonor.dvkitdemo".equals(info.processName)
                        || "com.wxb.dict".equals(info.processName)
                        || "com.visiontalk.learning".equals(info.processName)) {
                    LogUtil.i("DeviceMonitorService", new String[]{"DMKitDemo"});
                    return true;
                }
            }
            // Reset when no match is running, so later checks fail until a new pid is recorded.
            this.magicHomePid = 0;
            return false;
        }
    }

    /**
     * Same order as isInterfacePermissionCheckOk, but DISTRIBUTED_DATASYNC is also accepted before
     * the bind permission.
     */
    private boolean isPermissionCheckOk() {
        if (SystemUtils.isSelfProcess()) {
            LogUtil.i("DeviceMonitorService", new String[]{"myself process"});
            return true;
        } else if (CommonUtils.isPackageInWhiteList(this.context, Binder.getCallingUid())) {
            LogUtil.i("DeviceMonitorService", new String[]{"granted white list"});
            return true;
        } else if (checkCallingPermission("com.hihonor.permission.DISTRIBUTED_DATASYNC") == 0) {
            return true;
        } else {
            return checkCallingPermission("com.hihonor.hwddmp.servicebus.BIND_SERVICE") == 0 || checkUid();
        }
    }

    /**
     * Refreshes curUserID first. An id of 0 means no account, which yields false.
     */
    private boolean judgeAccount() {
        updateCurUserID();
        return this.curUserID != 0;
    }
}
