package com.hihonor.hwddmp.service;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.devicemonitor.BleMonitor;
import com.hihonor.hwddmp.devicemonitor.BrMonitorST;
import com.hihonor.hwddmp.devicemonitor.CoapMonitor;
import com.hihonor.hwddmp.devicemonitor.DeviceMonitor;
import com.hihonor.hwddmp.devicemonitor.MLinkCoapMonitor;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.powerkit.PowerKitRequester;
import com.hihonor.hwddmp.servicebus.superbroadcast.BleSuperBroadcastManager;
import com.hihonor.hwddmp.servicebus.superbroadcast.SuperBroadcastType;
import com.hihonor.hwddmp.spe.ServiceProcessEngine;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.DeviceConfig;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;
import com.hihonor.hwddmp.wakeup.WakeUpResultCallback;
import java.util.List;
import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

public class DeviceMonitorService extends Service implements PowerKitRequester {
    private static final byte[] INIT_OFFLINE_CODE = {0, 0, 0, 0};

    private static String offLineLocalIp = null;

    private final Object selfFindingLock = new Object();

    private final Object lock = new Object();

    private ScreenBroadcastReceiver mScreenReceiver = null;

    private HwIdReceiver mHwIdReceiver = null;

    private CoapMonitor mCoapMonitor = null;

    private BleMonitor mBleMonitor = null;

    private BrMonitorST mBrMonitorST = null;

    private MLinkCoapMonitor mMLinkCoapMonitor = null;

    private Context context = null;

    private List<DeviceMonitor> monitorList = null;

    private String deviceId = null;

    private DeviceInfo localDeviceInfo;

    private boolean isRequestFlag = false;

    private DeviceRepository deviceRepo;

    private StrategyMode mCurrentMode = StrategyMode.NORMAL_ADVERTISE;

    private ReportConstructErrorType mReportConstructErrorType = null;

    private AuthManager mAuthManager;

    private boolean isAlreadyFirstScreenUnlock = false;

    private PublishInfo publishInfo = null;

    private BleSuperBroadcastManager mBleSuperBroadcastManager = null;

    private MonitorStrategy mMonitorStrategy;

    private WifiManager mWifiManager;

    private long curUserID = 0;

    private SelfFindingMonitor selfFindingMonitor = null;

    private boolean bleMonitorInitialized = false;

    private DeviceFoundCallBack onDeviceFoundListener = new DeviceFoundCallBack();

    private void recordDeviceInfo(String deviceId) {
        DeviceInfo deviceInfo = deviceRepo.getDeviceInfo(deviceId).orElse(null);
        if (deviceInfo != null && deviceInfo.isDeviceOnline()) {
            LogUtil.i("DeviceMonitorService", new String[]{"recordDeviceInfo, count: "
                + deviceRepo.getOnlineDeviceCount() + " uuid: "
                + CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceId()) + " udid: "
                + CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceUdid())
                + " networkid: " + CommonUtils.toSecureStringDeviceID(deviceInfo.getNetworkId())
                + " wifi: " + deviceInfo.hasDiscoveryType(1)
                + " ble: " + deviceInfo.hasDiscoveryType(2)
                + " br: " + deviceInfo.hasDiscoveryType(3)});
        } else {
            LogUtil.i("DeviceMonitorService", new String[]{ExceptionFormatter.appendAndBuild(deviceId,
                new StringBuilder("recordDeviceInfo, info null, id: "))});
        }
    }

    private void regLocalDeviceInfoChangedCallBack() {
        if (deviceRepo == null) {
            LogUtil.e("DeviceMonitorService", "deviceRepo null.");
            return;
        }
        boolean isAdd = deviceRepo.regLocalDeviceInfoChangedCallBack();
        StringBuilder builder = new StringBuilder().append(isAdd ? "Success" : "Fail")
            .append("to add local info change listener to deivce:");
        LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.appendText(deviceId, builder)});
    }

    private void registerBrConnectionChange() {
        ConnectionManager.getInstance().setListener(21, new IConnectionListener() {
            @Override
            public void onConnectionEnabled(IConnection connection) {
                LogUtil.i("DeviceMonitorService", new String[]{"onConnectionEnabled"});
            }

            @Override
            public void onConnectionDisabled(IConnection connection) {
                LogUtil.i("DeviceMonitorService", new String[]{"conConnectionDisabled"});
                if (connection == null) {
                    Utils.loge("DeviceMonitorService", "onConnectionDisabled: connection == null.");
                    return;
                }
                // The high byte of the connection type holds the link type
                int connTypeId = (connection.getType() & 0xFF000000);
                if (connTypeId != 16777216) {
                    Utils.loge("DeviceMonitorService", "onConnectionDisabled: connType is NOT LINK_TYPE_BR");
                    return;
                }

                clearBtDevice(connection.getPeerMac());
            }

            @Override
            public void onDataReceived(IConnection connection, int module, long seq, byte[] value) {
                if (mBrMonitorST != null) {
                    mBrMonitorST.handleBrDiscoveryWithMac(connection, module, seq, value);
                }
            }
        });
    }

    private void removeContentObserverForSTSwitch() {
        LogUtil.i("DeviceMonitorService", new String[]{"begin to remove content observer for super switch"});
        context.getContentResolver().unregisterContentObserver(switchStateObserverForST);
    }

    private void removeDeviceFromDeviceRepo(DeviceInfo deviceInfo) {
        if ("PC".equals(deviceInfo.getDeviceType())) {
            if (!deviceInfo.isGroupTypeTrusted(1)) {
                mAuthManager.setDeviceOffline(deviceInfo);
                deviceRepo.removeDevice(deviceInfo.getDeviceId());
            }
        } else {
            mAuthManager.setDeviceOffline(deviceInfo);
            deviceRepo.removeDevice(deviceInfo.getDeviceId());
        }
    }

    private void removeMonitorFromList(DeviceMonitor deviceMonitor) {
        synchronized (lock) {
            if (monitorList == null) {
                return;
            }
            if (deviceMonitor != null) {
                monitorList.remove(deviceMonitor);
            }
            if (monitorList.size() == 0) {
                LogUtil.i("DeviceMonitorService",
                    new String[]{"removeMonitorFromList: there is no elements in monitorList"});
                monitorList = null;
            }
        }
    }

    private void removeSpeDeviceListener() {
        synchronized (lock) {
            if (deviceRepo != null) {
                LogUtil.i("DeviceMonitorService", new String[]{"remove spe listener."});
                deviceRepo.removeOnDeviceChangeListener(
                    ServiceProcessEngine.getInstance().getDeviceChangeListener());
            } else {
                LogUtil.e("DeviceMonitorService", "remove spe listener, deviceRepo is null");
            }
        }
    }

    private void reportConnEvent(String peerMac, int callbackResult, int failedReason) {
        if (mReportConstructErrorType != null) {
            mReportConstructErrorType
                .reportConnectException(DeviceInfoUtils.toFrontHalfStrForPrint(peerMac),
                    callbackResult, failedReason);
        }
    }

    private void reportMulConnEvent(String reportFirst, String reportSecond, int reportThird,
        int reportFourth, String reportFifth) {
        String newReportFirst;
        if (reportFirst == null || TextUtils.isEmpty(reportFirst)) {
            newReportFirst = "";
        } else {
            int length = reportFirst.length() < 8 ? reportFirst.length() : 8;
            newReportFirst = reportFirst.substring(0, length);
        }
        if (mReportConstructErrorType != null) {
            mReportConstructErrorType.reportMultipleConnectException(newReportFirst, reportSecond,
                reportThird, reportFourth, reportFifth);
        }
    }

    private void sendBoadcastOnSwitchStateChanging() {
        synchronized (selfFindingLock) {
            if (selfFindingMonitor != null) {
                LogUtil.d("DeviceMonitorService.SelfFinding", "Send broadcast on ble/wifi being enable");
                selfFindingMonitor.sendHearBeatBroadCast(true);
            } else {
                LogUtil.w("DeviceMonitorService.SelfFinding", "selfFindingMonitor is null");
            }
        }
    }

    private int sendConnectionModuleData(byte[] data) {
        if ((data == null) || (data.length == 0)) {
            LogUtil.e("DeviceMonitorService", "sendConnectionModuleData: args error");
            return -1;
        }

        if (data.length > 27) {
            LogUtil.e("DeviceMonitorService", "sendBroadcastMsg: to long");
            return -1;
        }

        boolean isBleOn = FactorChangeMonitor.isBluetoothStateOn();
        boolean isWifiOn = FactorChangeMonitor.isWifiNetworkConnected();
        if (!isBleOn && !isWifiOn) {
            LogUtil.e("DeviceMonitorService", "No broadcast channel available");
            return -6;
        }

        SuperBroadcastType typeTemp = SuperBroadcastType.CONNECTION_MODULE_DATA;
        String deviceID = "";
        if (!judgeBroadcastStatus(deviceID, typeTemp)) {
            return -2;
        }
        updateCurUserID();
        if (curUserID == 0) {
            return -7;
        }

        byte[] enData = createEncryptedConnectionModuleData(data);
        if (enData == null || enData.length == 0) {
            LogUtil.e("DeviceMonitorService", "createEncryptedBroadcastData failed");
            return -3;
        }

        synchronized (lock) {
            byte currentSequence = localDeviceInfo.addAndGetLastBroadcastSeq();
            LogUtil.e("DeviceMonitorService", "sendBroadcastMsg seq is :" + currentSequence);

            if (FactorChangeMonitor.isBluetoothStateOn()) {
                if (mBleSuperBroadcastManager != null) {
                    mBleSuperBroadcastManager
                        .startBroadcastMsg(typeTemp, currentSequence, enData, enData.length,
                            1500);
                    // reportEvent.start ble super broadcast
                    new ReportConstructErrorType()
                        .reportSuperBroadcastException(
                            ReportEvent.SuperBroadcastEventCode.START_BLE_BROADCAST.getEventCode());
                }
            }
            return 0;
        }
    }

    private void sendUnicastConRes(String uuid, int wakeUpConnectionPort,
        WakeUpResultCallback wakeUpResultCallback, String controlCode) {
        if (mCoapMonitor == null) {
            LogUtil.e("DeviceMonitorService", "sendUnicastConRes: coapmonitor is null");
            wakeUpResultCallback
                .onWifiWakeUpFailed(uuid, wakeUpConnectionPort, controlCode);
            return;
        }
        LogUtil.e("DeviceMonitorService", "sendUnicastConRes: start wifi wakeup");
        if (selfFindingMonitor != null) {
            NodeInfo selfInfo = selfFindingMonitor.getSelfInfo();
            mCoapMonitor
                .sendUnicastConRes(uuid, wakeUpConnectionPort, wakeUpResultCallback, controlCode, selfInfo);
        } else {
            LogUtil.e("DeviceMonitorService.SelfFinding", "selfFindingMonitor is null: sendUnicastConRes");
        }
    }

    private void setBleMonitorIP(boolean isBleMonitorOldIp) {
        try {
            byte[] newIp;
            if (isBleMonitorOldIp && !TextUtils.isEmpty(offLineLocalIp)) {
                LogUtil.i("DeviceMonitorService", new String[]{"set BleMonitor old IP success"});
                newIp = CommonUtils.getIPBytes(offLineLocalIp);
            } else {
                LogUtil.i("DeviceMonitorService", new String[]{"set broadcast init ip as BleMonitor old IP"});
                newIp = CommonUtils.getIPBytes("0.0.0.0");
            }
            if (mBleMonitor != null) {
                mBleMonitor.setOldIp(newIp);
            }
        } catch (IllegalArgumentException illeArguExcep) {
            LogUtil.e("DeviceMonitorService", "IllegalArgumentException in setBleMonitorIP "
                + illeArguExcep.getLocalizedMessage());
        }
    }

    private synchronized void setCurrentMode(int mode) {
        if (mode == StrategyMode.NORMAL_ADVERTISE.ordinal()) {
            mCurrentMode = StrategyMode.NORMAL_ADVERTISE;
        } else if (mode == StrategyMode.INTERVAL_ADVERTISE.ordinal()) {
            mCurrentMode = StrategyMode.INTERVAL_ADVERTISE;
        } else if (mode == StrategyMode.CONTINUOUS_ADVERTISE.ordinal()) {
            mCurrentMode = StrategyMode.CONTINUOUS_ADVERTISE;
        } else {
            LogUtil.e("DeviceMonitorService", "Wrong mode");
        }
        LogUtil.i("DeviceMonitorService", new String[]{"setCurrentMode: " + mCurrentMode});
    }

    private void setDeviceOfflineforOldVersion(DeviceInfo deviceInfo) {
        if ("PC".equals(deviceInfo.getDeviceType())) {
            if (!deviceInfo.isGroupTypeTrusted(1)) {
                deviceRepo.setDeviceOffline(deviceInfo.getDeviceId(), false, true);
            }
        } else {
            deviceRepo.setDeviceOffline(deviceInfo.getDeviceId(), false, true);
        }
    }

    private void setFilter() {
        if (mScreenReceiver == null) {
            IntentFilter screenFil = new IntentFilter();
            mScreenReceiver = new ScreenBroadcastReceiver();
            screenFil.addAction(Intent.ACTION_SCREEN_OFF);
            screenFil.addAction(Intent.ACTION_SCREEN_ON);
            screenFil.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(mScreenReceiver, screenFil, RECEIVER_EXPORTED);
        }

        if (mHwIdReceiver == null) {
            IntentFilter hwidFil = new IntentFilter();
            hwidFil.addAction("com.hihonor.trustcircle.intent.action.TCIS_LOGIN");
            hwidFil.addAction("com.hihonor.trustcircle.intent.action.TCIS_LOGOUT");
            hwidFil.addAction("com.hihonor.trustcircle.intent.action.TCIS_SERVICE_TOKEN_INVALID");
            mHwIdReceiver = new HwIdReceiver();
            if (SystemUtils.isOverseaVersion()) {
                context.registerReceiver(mHwIdReceiver, hwidFil, null, null, RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(mHwIdReceiver, hwidFil,
                    "com.hihonor.permission.TRUST_CIRCLE_BROADCAST_SEND", null, RECEIVER_EXPORTED);
            }
        }
    }

    private void setLocalLastIp() {
        mWifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);

        if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            LogUtil.e("DeviceMonitorService", "wifi switch is off, can not get ip");
            return;
        }

        LogUtil.i("DeviceMonitorService", new String[]{"setLocalLastIp wifi state: " + mWifiManager.getWifiState()});
        if (FactorChangeMonitor.isWifiNetworkConnected()) {
            offLineLocalIp = getDeviceIp();
            if (TextUtils.isEmpty(offLineLocalIp)) {
                LogUtil.e("DeviceMonitorService", "ip is invaild");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.appendAddress(offLineLocalIp,
                new StringBuilder("setLocalLastIp: "))});
        } else {
            LogUtil.i("DeviceMonitorService", new String[]{"setLocalLastIp: wifi network connect is off"});
        }
    }

    private void setMonitorFlagAndBroadcastSwitch(boolean flag) {
        synchronized (lock) {
            if (monitorList == null) {
                LogUtil.i("DeviceMonitorService", new String[]{"monitorList is null"});
                return;
            }
            LogUtil.i("DeviceMonitorService",
                new String[]{"setMonitorEnable request flag: " + isRequestFlag});
            for (DeviceMonitor deviceMonitor : monitorList) {
                deviceMonitor.setRequestFlag(isRequestFlag);
                deviceMonitor.deviceMonitorEnable(deviceMonitorListener, flag);
            }
        }
    }

    private void startBleMonitor() {
        if (!DeviceConfig.deviceSupportBleNetworking()) {
            LogUtil.i("DeviceMonitorService", new String[]{"BrMonitor: local device does not start Ble Monitor"});
            return;
        }
        PublishInfo infoTemp;
        byte[] infoCodeTemp;
        if (FactorChangeMonitor.isWifiNetworkConnected()) {
            if (publishInfo == null) {
                LogUtil.e("DeviceMonitorService", "publishInfo is null, create new one");
                infoTemp = new PublishInfo("0.0.0.0", 0);
                infoCodeTemp = INIT_OFFLINE_CODE;
            } else {
                LogUtil.i("DeviceMonitorService", new String[]{"wifi switch is on, publishInfo exist"});
                infoTemp = publishInfo;
                if (localDeviceInfo.getOfflineCode() != null
                    && localDeviceInfo.getOfflineCode().length == 4) {
                    LogUtil.i("DeviceMonitorService", new String[]{"offline code is not null"});
                    infoCodeTemp = localDeviceInfo.getOfflineCode();
                } else {
                    LogUtil.e("DeviceMonitorService", "offline code is null");
                    infoCodeTemp = INIT_OFFLINE_CODE;
                }
            }
        } else {
            infoTemp = new PublishInfo("0.0.0.0", 0);
            LogUtil.i("DeviceMonitorService",
                new String[]{"wifi switch is off, init publishInfo and set offline code"});
            infoCodeTemp = INIT_OFFLINE_CODE;
        }

        if (FactorChangeMonitor.isBluetoothStateOn()) {
            DeviceInfo.updateLocalDeviceName();
            if (mBleMonitor == null) {
                mBleMonitor = new BleMonitor(context, infoTemp, onDeviceFoundListener, infoCodeTemp);
                addMonitorToList(mBleMonitor);
                setBleMonitorIP(false);
            }
            LogUtil.i("DeviceMonitorService", new String[]{"startBleMonitor"});
            setMonitorFlagAndBroadcastSwitch(true);
        }

        synchronized (selfFindingLock) {
            bleMonitorInitialized = true;
        }
    }

    /**
     * Start BrMonitor for br device discovery.
     */
    private void startBrMonitorST() {
        LogUtil.i("DeviceMonitorService", new String[]{"startBrMonitorST"});
        if (selfFindingMonitor == null) {
            LogUtil.w("DeviceMonitorService.SelfFinding", "selfFindingMonitor is null: startBrMonitorST");
            return;
        }
        if (mBrMonitorST == null) {
            PublishInfo infoTemp;
            infoTemp = new PublishInfo("0.0.0.0", 0);
            mBrMonitorST =
                new BrMonitorST(context, infoTemp, onDeviceFoundListener, deviceRepo);
            mBrMonitorST.setRequestFlag(true);
            mBrMonitorST.registerInfoChangeListener();
            mBrMonitorST.setNodeInfo(selfFindingMonitor.getSelfInfo());
        }
    }

    private void startCoapDiscovery() {
        synchronized (lock) {
            if (mMLinkCoapMonitor == null) {
                startMLinkCoapMonitor();
                LogUtil.d("DeviceMonitorService", "start new mlink coap monitor");
            }
            if (mMLinkCoapMonitor == null) {
                LogUtil.i("DeviceMonitorService", new String[]{"mMLinkCoapMonitor is null"});
                return;
            }
            mMLinkCoapMonitor.startDiscovery(startDiscoveryListener);
            LogUtil.i("DeviceMonitorService", new String[]{"restart coap discovery"});
        }
    }

    private void startMLinkCoapMonitor() {
        LogUtil.i("DeviceMonitorService", new String[]{"startMLinkCoapMonitor"});
        mMLinkCoapMonitor = new MLinkCoapMonitor(context, publishInfo, onDeviceFoundListener);
        mMLinkCoapMonitor.setMLinkActiveCallback(new MLinkCoapMonitor.MLinkActiveCallback() {
            @Override
            public boolean isMLinkActive() {
                return isMagicHomeExisted();
            }
        });
        addMonitorToList(mMLinkCoapMonitor);
    }

    private void startMonitor(String fromAction) {
        LogUtil.i("DeviceMonitorService", new String[]{"startMonitor"});
        if (!isAlreadyFirstScreenUnlock) {
            LogUtil.i("DeviceMonitorService", new String[]{"screen still locked, can not start monitor"});
            return;
        }
        deviceRepo.loadDifferentAccountDevice();
        if (mMonitorStrategy != null) {
            mMonitorStrategy.setMonitorStrategy(3, 0);
        }

        startWifiMonitor(fromAction);
        startBleMonitor();
    }

    private enum StrategyMode {
        UNKNOW, NORMAL_ADVERTISE, INTERVAL_ADVERTISE, CONTINUOUS_ADVERTISE, TIMEOUT_SUSPEND;
    }
}
