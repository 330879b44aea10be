package com.hihonor.hwddmp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.database.DbOpenHelper;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.devicemonitor.CoapMonitor;
import com.hihonor.hwddmp.devicemonitor.DeviceMonitor;
import com.hihonor.hwddmp.devicemonitor.MovementMonitor;
import com.hihonor.hwddmp.link.wifi.ApLinkManager;
import com.hihonor.hwddmp.powerkit.PowerKitRequester;
import com.hihonor.hwddmp.servicebus.SuperAppManager;
import com.hihonor.hwddmp.servicebus.superbroadcast.BleSuperBroadcastManager;
import com.hihonor.hwddmp.servicebus.superbroadcast.SuperBroadcastType;
import com.hihonor.hwddmp.spe.ServiceProcessEngine;
import com.hihonor.hwddmp.trustengine.DiscoveryHandler;
import com.hihonor.hwddmp.trustengine.HwIdHandler;
import com.hihonor.hwddmp.trustengine.TrustedDeviceChangeHandler;
import com.hihonor.hwddmp.utils.EncryptOFB;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;
import com.hihonor.hwddmp.wakeup.WakeUpResultCallback;
import com.hihonor.hwddmp.wakeup.WakeUpTask;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import unnamed.CommonHelpers;
import unnamed.TextBuilders;

public class DeviceMonitorService extends Service implements PowerKitRequester {
    private static boolean mIsConnect = false;
    private ServiceConnection conBus;
    private ServiceConnection conNearby;
    private ConcurrentHashMap<Integer, Map<String, IConnection>> connectionList;
    private DeviceRepository deviceRepo;
    private DeviceInfo localDeviceInfo;
    private MonitorStrategy mMonitorStrategy;
    private final Object stSwitchLock = new Object();
    private final Object lock = new Object();
    private CoapMonitor mCoapMonitor = null;
    private Context context = null;
    private List<DeviceMonitor> monitorList = null;
    private StrategyMode mCurrentMode = StrategyMode.NORMAL_ADVERTISE;
    private boolean swSwitchEnabledFlag = false;
    private BleSuperBroadcastManager mBleSuperBroadcastManager = null;
    private long curUserID = 0L;
    private List<WakeUpTask> mWakeUpTaskList = new ArrayList<>();
    private SelfFindingMonitor selfFindingMonitor = null;

    private enum StrategyMode {
        UNKNOW,
        NORMAL_ADVERTISE,
        INTERVAL_ADVERTISE,
        CONTINUOUS_ADVERTISE,
        TIMEOUT_SUSPEND
    }

    private TrustedDeviceChangeHandler.ILastGroupDeletedListener lastGroupDeletedListener = new TrustedDeviceChangeHandler.ILastGroupDeletedListener() {
        @Override
        public void onLastGroupDeleted(String deviceId, int groupType) {
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.concatInt("onLastGroupDeleted, group type : ", groupType)});
            // Clears the binder caller's identity so the repository update runs as this service,
            // not as the caller. The finally block restores it even if the update throws.
            long clearCallingIdentity = Binder.clearCallingIdentity();
            try {
                LogUtil.i("DeviceMonitorService", new String[]{"onLastGroupDeleted, origId: " + clearCallingIdentity});
                DeviceMonitorService.this.deviceRepo.updateAuthType(deviceId, groupType);
            } finally {
                Binder.restoreCallingIdentity(clearCallingIdentity);
            }
            DeviceInfo deviceInfo = DeviceMonitorService.this.deviceRepo.getDeviceInfo(deviceId).orElse(null);
            // Only devices not trusted through a non-account group are reported as a
            // different-account change. The device is read back after the auth type update, so the
            // check sees the new state.
            if (deviceInfo != null && !deviceInfo.isNonAccountTrusted()) {
                LogUtil.d("DeviceMonitorService",
                        "onLastGroupDeleted " + deviceInfo.toSecureString() + deviceInfo.isNonAccountTrusted());
                DeviceMonitorService.this.onDifferentAccountDeviceChange(deviceInfo, false);
            }
        }
    };

    private TrustedDeviceChangeHandler.IDeviceNotTrustedListener deviceNotTrustedListener = new TrustedDeviceChangeHandler.IDeviceNotTrustedListener() {
        @Override
        public void onDeviceNotTrusted(String deviceId) {
            DeviceInfo deviceInfo = DeviceMonitorService.this.deviceRepo.getDeviceInfo(deviceId).orElse(null);
            if (deviceInfo == null) {
                LogUtil.i("DeviceMonitorService", new String[]{"onDeviceNotTrusted, device is null"});
                return;
            }
            // The identity is cleared only after the null check, so an unknown device returns
            // without touching the calling identity.
            long clearCallingIdentity = Binder.clearCallingIdentity();
            try {
                LogUtil.i("DeviceMonitorService", new String[]{"onDeviceNotTrusted, origId: " + clearCallingIdentity});
                // Only an online device is taken offline here. The device is removed from the
                // repository whether or not it was online.
                if (deviceInfo.isDeviceOnline()) {
                    if (deviceInfo.hasDiscoveryType(1)) {
                        LogUtil.i("DeviceMonitorService",
                                new String[]{"onDeviceNotTrusted, has wifi type, postOffline, deviceId: "
                                + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId)});
                        DeviceMonitorService.this.deviceRepo.setDeviceOffline(deviceInfo.getDeviceId(), false, true);
                        // The extra enforced offline post runs only for devices that also pass
                        // isGroupTypeTrusted(1), on top of the plain offline above.
                        if (deviceInfo.isGroupTypeTrusted(1)) {
                            DeviceMonitorService.this.deviceRepo.postOfflineEnforcedForV0(deviceInfo,
                                    !deviceInfo.isNonAccountTrusted());
                        }
                    } else if (DeviceRepository.isOnlyWlanNetworkListenerVersion(deviceInfo)) {
                        LogUtil.i("DeviceMonitorService",
                                new String[]{"onDeviceNotTrusted, no wifi, old version, no need to postOffline, deviceId: "
                                + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId)});
                        DeviceMonitorService.this.setDeviceOfflineforOldVersion(deviceInfo);
                    } else {
                        LogUtil.i("DeviceMonitorService",
                                new String[]{"onDeviceNotTrusted, no wifi type, new version, postOffline, deviceId: "
                                + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId)});
                        DeviceMonitorService.this.deviceRepo.setDeviceOffline(deviceInfo.getDeviceId(), false, true);
                    }
                }
                DeviceMonitorService.this.removeDeviceFromDeviceRepo(deviceInfo);
            } finally {
                Binder.restoreCallingIdentity(clearCallingIdentity);
            }
            // Runs after the calling identity is restored, once the device has been removed.
            DeviceMonitorService.this.judgeNetworkIdNeedChange();
        }
    };

    private DiscoveryHandler.TrustEngineHwIdLoginListener hwIdLoginListener = new DiscoveryHandler.TrustEngineHwIdLoginListener() {
        @Override
        public void onHwIdLogin(String hwId) {
            // The account id is refreshed before the lock is taken, so it changes even when no
            // monitor exists yet.
            DeviceMonitorService.this.localDeviceInfo.setAccountId(HwIdHandler.getCurUserId(false));
            // monitorList is guarded by lock. It stays null until addMonitorToList is first
            // called.
            synchronized (DeviceMonitorService.this.lock) {
                if (DeviceMonitorService.this.monitorList == null) {
                    LogUtil.e("DeviceMonitorService", "onHwIdLogin startDiscovery failed for no device monitor");
                    return;
                }
                LogUtil.i("DeviceMonitorService", new String[]{"onHwIdLogin, start discovery"});
                for (DeviceMonitor monitor : DeviceMonitorService.this.monitorList) {
                    monitor.startDiscovery(DeviceMonitorService.this.startDiscoveryListener);
                }
            }
        }
    };

    private DeviceMonitorInterFace deviceMonitorBinder = new DeviceMonitorInterFace();

    private final WakeUpResultCallback mWakeUpResultCallback = new WakeUpResultCallback() {
        @Override
        public void onBrWakeUpFailed(String pkgName, int requestId, String mac) {
            LogUtil.e("DeviceMonitorService", TextBuilders.concatString("onBrWakeUpFailed: mac: ", mac));
            DeviceMonitorService.this.onWakeUpResult(pkgName, requestId, 1, false, mac);
        }

        @Override
        public void onBrWakeUpSuccess(String pkgName, int requestId, String mac) {
            LogUtil.e("DeviceMonitorService", TextBuilders.concatString("onBrWakeUpSuccess: brMac: ", mac));
            DeviceMonitorService.this.onWakeUpResult(pkgName, requestId, 1, true, mac);
        }

        @Override
        public void onWifiWakeUpFailed(String pkgName, int requestId, String ip) {
            LogUtil.e("DeviceMonitorService", TextBuilders.concatString("onWifiWakeUpFailed: ip: ", ip));
            DeviceMonitorService.this.onWakeUpResult(pkgName, requestId, 0, false, ip);
        }

        @Override
        public void onWifiWakeUpSuccess(String pkgName, int requestId, String ip) {
            LogUtil.e("DeviceMonitorService", TextBuilders.concatString("onWifiWakeUpSuccess: ip: ", ip));
            DeviceMonitorService.this.onWakeUpResult(pkgName, requestId, 0, true, ip);
        }
    };

    private MovementMonitor.OnMovementChanged movementChanged = new MovementMonitor.OnMovementChanged() {
        @Override
        public void startDiscovery() {
            LogUtil.d("DeviceMonitorService", "OnMovement StartDiscovery");
            if (DeviceMonitorService.this.mMonitorStrategy != null) {
                DeviceMonitorService.this.mMonitorStrategy.onMovementStateChange(false);
            }
        }

        @Override
        public void stopDiscovery() {
            LogUtil.d("DeviceMonitorService", "OnMovement StopDiscovery");
            if (DeviceMonitorService.this.mMonitorStrategy != null) {
                DeviceMonitorService.this.mMonitorStrategy.onMovementStateChange(true);
            }
        }
    };

    private MonitorStrategy.MonitorStrategyListener mHeartbeatListener = new MonitorStrategy.MonitorStrategyListener() {
        private void doCoapDiscovery() {
            // CoAP discovery needs both the static connect flag and a CoAP monitor. Otherwise the
            // request is only logged and dropped.
            if (DeviceMonitorService.mIsConnect && DeviceMonitorService.this.mCoapMonitor != null) {
                LogUtil.i("DeviceMonitorService", new String[]{"start coap discovery"});
                DeviceMonitorService.this.mCoapMonitor.startDiscovery(DeviceMonitorService.this.startDiscoveryListener);
                return;
            }
            LogUtil.w("DeviceMonitorService",
                    "isConnect=" + DeviceMonitorService.mIsConnect + ", coapMonitor="
                    + String.valueOf(DeviceMonitorService.this.mCoapMonitor) + ", abort coap discovery");
        }

        private void flushWifiDevice() {
            LogUtil.i("DeviceMonitorService", new String[]{"flushWifiDevice"});
            for (DeviceInfo deviceInfo : DeviceMonitorService.this.deviceRepo.getAllDeviceIdByType(1)) {
                AuthManager.getInstance().flushWifiDevice(deviceInfo.getDeviceId(), false);
            }
        }

        @Override
        public void onCompatBleDeviceOnline(DeviceInfo deviceInfo) {
            LogUtil.i("DeviceMonitorService", new String[]{"onCompatBleDeviceOnline " + deviceInfo.toSecureString()});
            DeviceMonitorService.this.onDeviceVerified(deviceInfo, 2);
        }

        @Override
        public void onWifiHeartbeat(int strategy) {
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.concatInt("onWifiHeartbeat strategy=", strategy)});
            // Strategies 1 and 3 only start CoAP discovery. Strategy 2 also flushes every type-1
            // device through AuthManager. Any other value does nothing.
            if (strategy != 1) {
                if (strategy != 2) {
                    if (strategy == 3) {
                        doCoapDiscovery();
                    }
                } else {
                    doCoapDiscovery();
                    flushWifiDevice();
                }
            } else {
                doCoapDiscovery();
            }
        }
    };

    private void ConnectMagiclinkAp(String ip, int port, String ssid, IConnectCallback callback, String magicLinkPassword) {
        ApCallback apCallback = new ApCallback(ip, port, callback);
        try {
            // Ties ApCallback to the client's binder so the client's death is noticed. If linking
            // fails, the AP connection is never started.
            callback.asBinder().linkToDeath(apCallback, 0);
        } catch (RemoteException e) {
            LogUtil.e("DeviceMonitorService", CommonHelpers.appendRemoteError(e, new StringBuilder("linkToDeath failed ")));
            return;
        }
        ApLinkManager.getInstance().connectOpenedAP(ip, ssid, apCallback, magicLinkPassword);
    }

    public static void lambdaDoTickoutOfflineNode(DeviceInfo deviceInfo) {
        _lambda$doTickoutOfflineNode$0(deviceInfo);
    }

    private void addConnection(IConnection connection) {
        int type = connection.getType();
        // The first connection of a type gets a new map. It only becomes visible once it is put
        // back below.
        Map<String, IConnection> map = connectionList.get(type);
        if (map == null) {
            map = new HashMap<>();
        }
        // One connection type is keyed by peer MAC, another by peer device id
        if (type != 16777216) {
            if (type != 67108864) {
                LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.concatInt("addConnection: type = ", type)});
            } else {
                map.put(connection.getPeerDeviceID(), connection);
            }
        } else {
            map.put(connection.getPeerMac(), connection);
        }
        // Runs for every type, so a type that is only logged still gets its map stored, possibly
        // empty.
        connectionList.put(type, map);
    }

    private void addContentObserverForSTSwitch() {
        LogUtil.i("DeviceMonitorService", new String[]{"Begin to register content observer for super switch"});
        // The observer is registered before the initial read, so a switch change after this point
        // still reaches it.
        context.getContentResolver()
                .registerContentObserver(Settings.System.getUriFor("super_device_agree_state"), false,
                switchStateObserverForST);
        // The flag and the self-finding monitor are updated together under stSwitchLock, so the
        // two stay consistent.
        synchronized (stSwitchLock) {
            swSwitchEnabledFlag = isAgreedByUser();
            LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"Is ST switch enable: " + swSwitchEnabledFlag});
            updateSelfFindingMonitor();
        }
    }

    private void addMonitorToList(DeviceMonitor monitor) {
        synchronized (lock) {
            if (monitorList == null) {
                monitorList = new ArrayList<>();
            }
            // A null monitor is ignored, but the list is still created. After the first call
            // monitorList is never null.
            if (monitor != null) {
                monitorList.add(monitor);
            }
        }
    }

    private void addSpeDeviceListener() {
        synchronized (lock) {
            if (deviceRepo != null) {
                LogUtil.i("DeviceMonitorService", new String[]{"add spe listener."});
                deviceRepo.addOnDeviceChangeListener(ServiceProcessEngine.getInstance().getDeviceChangeListener());
            } else {
                LogUtil.e("DeviceMonitorService", "add spe listener fail, deviceRepo is null");
            }
        }
    }

    /**
     * Rejects a task equal to one already queued and returns false. The check and the add happen
     * under the same lock, so two equal tasks cannot both be added.
     */
    private boolean addWakeUpTask(WakeUpTask task) {
        synchronized (mWakeUpTaskList) {
            for (WakeUpTask existingTask : mWakeUpTaskList) {
                if (existingTask.equals(task)) {
                    LogUtil.e("DeviceMonitorService", "addWakeUpTask: requsetId and pkgname is exist");
                    return false;
                }
            }
            mWakeUpTaskList.add(task);
            return true;
        }
    }

    /**
     * Maps the mode onto MonitorStrategy codes. NORMAL_ADVERTISE becomes 1 with timeout 0.
     * CONTINUOUS_ADVERTISE becomes 2 with at least 60000 ms. TIMEOUT_SUSPEND becomes 4 with at
     * least 3000 ms. mCurrentMode is updated even when no strategy is set.
     */
    private void advertiseStrategy(StrategyMode mode, long timeout) {
        switch (mode) {
            case NORMAL_ADVERTISE: {
                LogUtil.d("DeviceMonitorService", "Strategy Mode Normal");
                MonitorStrategy monitorStrategy = this.mMonitorStrategy;
                if (monitorStrategy != null) {
                    monitorStrategy.setMonitorStrategy(1, 0L);
                }
                mCurrentMode = StrategyMode.NORMAL_ADVERTISE;
                break;
            }
            case CONTINUOUS_ADVERTISE: {
                LogUtil.d("DeviceMonitorService", "Strategy Mode Continuous");
                // Continuous advertising lasts at least one minute
                if (timeout < 60000L) {
                    // For example, a requested 20000 ms becomes 60000 ms, while 90000 ms is kept.
                    timeout = 60000L;
                }
                LogUtil.d("DeviceMonitorService", TextBuilders.concatLong("Set advertse timeout is ", timeout));
                MonitorStrategy monitorStrategy = this.mMonitorStrategy;
                if (monitorStrategy != null) {
                    monitorStrategy.setMonitorStrategy(2, timeout);
                }
                mCurrentMode = StrategyMode.CONTINUOUS_ADVERTISE;
                break;
            }
            // Suspending does not change mCurrentMode, so the previous advertise mode is kept.
            case TIMEOUT_SUSPEND: {
                LogUtil.d("DeviceMonitorService", "Strategy Mode TIMEOUT_SUSPEND");
                MonitorStrategy monitorStrategy = this.mMonitorStrategy;
                if (monitorStrategy != null) {
                    // For example, a timeout of 1000 ms is raised to 3000 ms, while 5000 ms is
                    // kept.
                    monitorStrategy.setMonitorStrategy(4, Math.max(timeout, 3000L));
                }
                break;
            }
            // UNKNOW and INTERVAL_ADVERTISE land here and leave both the strategy and mCurrentMode
            // untouched.
            default:
                LogUtil.e("DeviceMonitorService", "Error Mode");
                return;
        }
    }

    public static void lambdaOnDifferentAccountDeviceChange(boolean isTrusted, DbOpenHelper dbHelper, DeviceInfo deviceInfo) {
        _lambda$onDifferentAccountDeviceChange$1(isTrusted, dbHelper, deviceInfo);
    }

    private void bindBusService() {
        LogUtil.i("DeviceMonitorService", new String[]{"bind bus service start"});
        conBus = createNearbyServiceConnection();
        Intent intent = new Intent("com.hihonor.hwddmp.servicebus.DataBusService");
        // Restricting the intent to this package means the bind can only resolve to a service in
        // the same package.
        intent.setPackage(SystemUtils.getSelfPackageName());
        // Flag 1 is Context.BIND_AUTO_CREATE, so the target service is created if it is not
        // already running.
        context.bindService(intent, conBus, 1);
        LogUtil.i("DeviceMonitorService", new String[]{"bind bus service end"});
    }

    private void bindNearby() {
        LogUtil.i("DeviceMonitorService", new String[]{"bind Nearby start"});
        conNearby = createNearbyServiceConnection();
        Intent intent = new Intent("com.hihonor.nearby.NEARBY_SERVICE");
        intent.setPackage(SystemUtils.getSelfPackageName());
        context.bindService(intent, conNearby, 1);
        LogUtil.i("DeviceMonitorService", new String[]{"bind Nearby end"});
    }

    /**
     * Returns 0 on success, -1 for an empty package name or an unknown app, and any negative code
     * from broadcastCommonJudge unchanged. Returns -3 when the key is missing or the wrong size,
     * or encryption yields no data, and -100 when the JSON cannot be built.
     */
    private int bindRemoteServiceByBroadcastInner(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            LogUtil.e("DeviceMonitorService", "bindRemoteServiceByBroadcast: args error");
            return -1;
        }
        SuperBroadcastType type = SuperBroadcastType.REMOTE_SERVICE_DATA;
        int ret = broadcastCommonJudge(pkgName, type);
        if (ret < 0) {
            new ReportConstructErrorType().reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.START_BROADCAST_ERROR.getErrorCode());
            return ret;
        }
        byte[] key = localDeviceInfo.getBroadcastKey();
        // The broadcast key must be exactly 16 bytes. A null or differently sized key fails with
        // -3.
        if (key != null && key.length == 16) {
            byte[] myData = new byte[2];
            int remoteAppId = SuperAppManager.getInstance().getAppIdByPkgName(pkgName);
            if (remoteAppId == -1) {
                LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.concatString("can not find this app:", pkgName)});
                return -1;
            }
            // Only the low 8 bits of the app id fit in the payload. For example, app id 300 is
            // sent as 44, so ids 256 apart share a byte.
            myData[0] = (byte) (remoteAppId & 0xff);
            myData[1] = 100;
            // The encrypted payload, not the 2-byte plain data, is what both the CoAP JSON and the
            // BLE broadcast carry.
            byte[] wholeData = EncryptOFB.encryptMessage(myData, key);
            if (wholeData != null && wholeData.length != 0) {
                // The sequence number is taken and used within one lock section, so concurrent
                // broadcasts do not interleave their sequence numbers and payloads.
                synchronized (lock) {
                    byte curSeq = localDeviceInfo.addAndGetLastBroadcastSeq();
                    // curSeq is a signed byte, so sequence values above 127 are logged as negative
                    // numbers.
                    LogUtil.i("DeviceMonitorService", new String[]{"bindRemoteServiceByBroadcast seq:" + ((int) curSeq)});
                    String jsonInfo = createSuperBroadcastJson(wholeData, curSeq, type);
                    if (TextUtils.isEmpty(jsonInfo)) {
                        LogUtil.e("DeviceMonitorService", "createSuperBroadcastJson failed");
                        return -100;
                    }
                    if (this.selfFindingMonitor != null) {
                        NodeInfo nodeInfo = this.selfFindingMonitor.getSelfInfo();
                        // The current user id is written onto the self node info before that info
                        // goes out with the CoAP discovery.
                        nodeInfo.setUserId(curUserID);
                        if (this.mCoapMonitor != null) {
                            this.mCoapMonitor.startDiscovery(startDiscoveryListener, nodeInfo, jsonInfo);
                            new ReportConstructErrorType().reportSuperBroadcastEvent(ReportEvent.SuperBroadcastEventCode.START_COAP_BROADCAST.getEventCode(), "", curSeq);
                        }
                        // The BLE broadcast is sent only while Bluetooth is on and a BLE manager
                        // exists. CoAP is attempted independently of that.
                        boolean isCurrentScanning = FactorChangeMonitor.isBluetoothStateOn();
                        if (isCurrentScanning && this.mBleSuperBroadcastManager != null) {
                            this.mBleSuperBroadcastManager.startBroadcastMsg(type, curSeq, wholeData, wholeData.length, 1500);
                            new ReportConstructErrorType().reportSuperBroadcastEvent(ReportEvent.SuperBroadcastEventCode.START_BLE_BROADCAST.getEventCode(), "", curSeq);
                        }
                    } else {
                        LogUtil.e("DeviceMonitorService", "selfFindingMonitor is null: bindRemoteServiceByBroadcastInner");
                    }
                    // Also reached when selfFindingMonitor is null, so a return of 0 does not
                    // prove that any broadcast was sent.
                    return 0;
                }
            }
            LogUtil.e("DeviceMonitorService", "createEncryptedBroadcastData failed");
            new ReportConstructErrorType().reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.START_BROADCAST_ERROR.getErrorCode());
            return -3;
        }
        LogUtil.i("DeviceMonitorService", new String[]{"bindRemoteServiceByBroadcast: get key error"});
        new ReportConstructErrorType().reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.START_BROADCAST_ERROR.getErrorCode());
        return -3;
    }
}
