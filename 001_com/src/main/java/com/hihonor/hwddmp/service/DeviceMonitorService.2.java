package com.hihonor.hwddmp.service;

import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.deviceinfo.Address;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.P2pInfo;
import com.hihonor.hwddmp.devicemonitor.DeviceMonitor;
import com.hihonor.hwddmp.devicemonitor.MLinkCoapMonitor;
import com.hihonor.hwddmp.discover.MLinkCoapDeviceKeepalive;
import com.hihonor.hwddmp.powerkit.PowerKitRequester;
import com.hihonor.hwddmp.servicebus.sheerchannel.SheerChannelManager;
import com.hihonor.hwddmp.servicebus.superbroadcast.SuperBroadcastListener;
import com.hihonor.hwddmp.servicebus.superbroadcast.SuperBroadcastType;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import java.util.List;
import java.util.Optional;
import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

public class DeviceMonitorService extends Service implements PowerKitRequester {
    /**
     * Guards creation and start of mMLinkCoapMonitor.
     */
    private final Object lock = new Object();
    private DeviceInfo localDeviceInfo;
    private MonitorStrategy mMonitorStrategy;
    private MLinkCoapMonitor mMLinkCoapMonitor = null;
    private Context context = null;
    private Handler handler = null;
    private DeviceRepository deviceRepo;
    /**
     * Reacts to monitor-factor changes. Enable requests are posted to the handler only when
     * checkHandlerPostCondition allows it.
     */
    private FactorChangeMonitor.FactorChangeProc factorChangeProc = new FactorChangeMonitor.FactorChangeProc() {
        @Override
        public void enableMlinkCoapMonitor() {
            synchronized (lock) {
                if (mMLinkCoapMonitor == null) {
                    startMLinkCoapMonitor();
                    LogUtil.d("DeviceMonitorService", "start new mlink coap monitor");
                }
                // Checked again because startMLinkCoapMonitor may leave the field null. Discovery
                // is started only on a monitor that exists, and both steps run under lock so
                // concurrent calls create at most one monitor.
                if (mMLinkCoapMonitor == null) {
                    LogUtil.i("DeviceMonitorService", new String[]{"mMLinkCoapMonitor is null"});
                    return;
                }
                mMLinkCoapMonitor.startDiscovery(startDiscoveryListener);
            }
        }

        @Override
        public void enableMonitor(boolean isWifiAction) {
            // Each enable request is dropped, not queued, when the handler post condition fails.
            if (!checkHandlerPostCondition()) {
                LogUtil.i("DeviceMonitorService",
                        new String[]{"The condition is not meet, can not enable monitor"});
                return;
            }
            postEnableMonitor(isWifiAction);
        }

        @Override
        public void enableWifiAuthLink(boolean isWifiConnect) {
            if (!checkHandlerPostCondition()) {
                LogUtil.i("DeviceMonitorService",
                        new String[]{"The condition is not meet, can not open wifi auth link"});
                return;
            }
            postWifiAuthLink(isWifiConnect);
        }

        @Override
        public void enableWifiMonitor(boolean isWifiConnect) {
            LogUtil.i("DeviceMonitorService", new String[]{"enableWifiMonitor, "
                                          + "online devices: " + deviceRepo.getAllDevices().size()});
            if (!checkHandlerPostCondition()) {
                LogUtil.i("DeviceMonitorService",
                        new String[]{"The condition is not meet, can not enable wifi monitor"});
                return;
            }
            postEnableWifiMonitor(isWifiConnect);
        }

        @Override
        public void handleBluetoothChangeAction(boolean isBluetoothEnable, int bluetoothCoexistState) {
            LogUtil.i("DeviceMonitorService", new String[]{"handleBluetoothChangeAction, online devices: "
                                          + deviceRepo.getAllDevices().size()});
            // The strategy hears about every Bluetooth change, even when the gates below stop the
            // post. This keeps its coexist state current.
            if (mMonitorStrategy != null) {
                mMonitorStrategy.onBluetoothStateChange(bluetoothCoexistState);
            }
            // Only enabling is blocked when not every monitor switch is on. A Bluetooth-off event
            // always passes this check, so its teardown still gets posted.
            if (!FactorChangeMonitor.isAllMonitorSwitchOn() && isBluetoothEnable) {
                LogUtil.i("DeviceMonitorService",
                        new String[]{"isAllMonitorSwitchOn not meet, can not enable ble monitor"});
                return;
            }
            if (!checkHandlerPostCondition()) {
                LogUtil.i("DeviceMonitorService",
                        new String[]{"The condition is not meet, can not enable ble monitor"});
                return;
            }
            postBluetoothChanged(isBluetoothEnable);
        }

        @Override
        public void handleDistributeSwitchChangeAction(boolean isDistributedSwitchOn) {
            if (mMonitorStrategy != null) {
                mMonitorStrategy.onDistributedSwitchChange(isDistributedSwitchOn);
            }
            // localDeviceInfo must already be set when this callback arrives, since it is
            // dereferenced without a null check.
            localDeviceInfo.setDistributedSwitchOn(isDistributedSwitchOn);
        }

        @Override
        public void handleSyncDeviceInfo() {
            // Runs on the service handler rather than the caller's thread. Connection capability
            // is refreshed before the local info is retrieved, and both happen before the syncs,
            // so they send the refreshed data.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceInfo.getLocalInstance(context).updateConnCap(context);
                    DeviceInfo.getLocalInstance(context).retrieve(false);
                    syncDeviceInfo(0);
                    syncDeviceInfo(1);
                    postDeviceInfoChange(2);
                }
            });
        }

        @Override
        public void handleUserBackgroundAction(boolean isBackground) {
            LogUtil.i("DeviceMonitorService",
                    new String[]{CommonHelpers.concatBoolean("handleUserBackgroundAction isBackground=", isBackground)});
            if (mMonitorStrategy == null) {
                return;
            }
            mMonitorStrategy.onUserBackgroundStateChange(isBackground);
        }

        @Override
        public void handleWifiStateChangeAction(boolean enable) {
            LogUtil.i("DeviceMonitorService",
                    new String[]{CommonHelpers.concatBoolean("handleWifiStateChangeAction ", enable)});
            if (mMonitorStrategy == null) {
                return;
            }
            mMonitorStrategy.onWifiStateChange(enable);
        }

        @Override
        public void setAllMlinkCoapDeviceOffline() {
            // 销毁MLinkCoap设备保活
            MLinkCoapDeviceKeepalive mlinkKeepalive = MLinkCoapDeviceKeepalive.getInstance();
            mlinkKeepalive.destroyMLinkDeviceKeepalive();
            // 设备都离线
            deviceRepo.setAllDevOffline(7);
        }
    };

    private final PowerKitInOutListener mPowerKitListener = new PowerKitInOutListener() {
        @Override
        public void onPowerKitInNightMode() {
            // Entering night mode notifies the strategy first and then disables monitoring.
            // Leaving it reverses that order, so the strategy sees monitoring already re-enabled.
            if (mMonitorStrategy != null) {
                mMonitorStrategy.onNightModeStateChange(true);
            }
            deviceMonitorEnableInternal(false);
        }

        @Override
        public void onPowerKitOutNightMode() {
            // Monitoring is re-enabled before the strategy learns night mode has ended.
            deviceMonitorEnableInternal(true);
            if (mMonitorStrategy != null) {
                mMonitorStrategy.onNightModeStateChange(false);
            }
        }
    };

    /**
     * Posted as a delayed task: when it fires, monitoring is switched off, ending the scan window.
     */
    Runnable nightStrategyRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d("DeviceMonitorService", "Time up, stop scan");
            deviceMonitorEnableInternal(false);
        }
    };

    private CloudDeviceChangedCallback cloudDeviceChangedListener = new CloudDeviceChangedCallback();
    private DeviceFoundCallBack onDeviceFoundListener = new DeviceFoundCallBack();

    private SuperBroadcastListener bleSuperBroadcastListener = new SuperBroadcastListener() {
        @Override
        public void onBroadcastFinished() {
            Utils.logi("DeviceMonitorService", "onBroadcastFinished");
            // Broadcast completion releases every pending request.
            notifyAllRequest();
        }

        @Override
        public void onDataReceived(String identifyCode, byte seqNum, byte type, byte[] data) {
            SuperBroadcastType broadcastType = SuperBroadcastType.fromByte(type);
            // Unknown broadcast types are dropped before the device and sequence check runs.
            if (broadcastType == null) {
                Utils.loge("DeviceMonitorService", "onDataReceived: type error! type is:" + type);
                return;
            }

            // Data that fails the device and sequence check is not dispatched. Recognized types
            // without a case below are ignored.
            if (!judgeDevAndSeq(seqNum, identifyCode)) {
                return;
            }

            Utils.logi("DeviceMonitorService", " SuperBroadcast onDataReceived: process type :" + broadcastType);
            switch (broadcastType) {
                case CONNECTION_MODULE_DATA:
                    processConnectionModuleData(seqNum, data, identifyCode);
                    break;
                case APP_DATA:
                    processAppData(seqNum, data, identifyCode);
                    break;
                case REMOTE_SERVICE_DATA:
                    processServiceData(seqNum, data, identifyCode);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onBroadcastEnabled() {
        }

        @Override
        public void onBroadcastEnableFailed(int reason) {
        }

        @Override
        public void onBroadcastDisabled() {
        }

        @Override
        public void onBroadcastDisableFailed(int reason) {
        }

        @Override
        public void onBroadcastScanEnabled() {
        }

        @Override
        public void onBroadcastScanEnableFailed(int reason) {
        }

        @Override
        public void onBroadcastScanDisabled() {
        }

        @Override
        public void onBroadcastScanDisableFailed(int reason) {
        }
    };

    private DeviceMonitor.DeviceMonitorListener deviceMonitorListener = new DeviceMonitor.DeviceMonitorListener() {
        @Override
        public void onDisable(DeviceMonitor monitor) {
            LogUtil.i("DeviceMonitorService", new String[]{monitor.getName() + ": Disable Success!"});
        }

        @Override
        public void onDisableFailed(DeviceMonitor monitor, int errorCode) {
            LogUtil.e("DeviceMonitorService", monitor.getName() + ": Disable Failed!");
        }

        @Override
        public void onEnable(DeviceMonitor monitor) {
            LogUtil.i("DeviceMonitorService", new String[]{monitor.getName() + ": Enable Success!"});
        }

        @Override
        public void onEnableFailed(DeviceMonitor monitor, int errorCode) {
            LogUtil.e("DeviceMonitorService", monitor.getName() + ": Enable Failed!");
        }
    };

    private DeviceMonitor.StartDiscoveryListener startDiscoveryListener = new DeviceMonitor.StartDiscoveryListener() {
        @Override
        public void onStartDiscovery(DeviceMonitor monitor) {
            LogUtil.i("DeviceMonitorService", new String[]{monitor.getName() + ": StartDiscovery Success!"});
        }

        @Override
        public void onStartDiscoveryFailed(DeviceMonitor monitor, int errorCode) {
            LogUtil.e("DeviceMonitorService", monitor.getName() + ": StartDiscovery Failed!");
            // An empty BSSID is taken to mean Wi-Fi is not connected.
            boolean isWifiConnect = !"".equals(DeviceInfoUtils.getBssid(context));
            // Only when Wi-Fi is down does a failed discovery fall back to enabling the general
            // monitor and the auth link, both with false. When Wi-Fi is connected, the failure is
            // only logged.
            if (!isWifiConnect) {
                factorChangeProc.enableMonitor(false);
                factorChangeProc.enableWifiAuthLink(false);
            }
            LogUtil.i("DeviceMonitorService",
                    new String[]{CommonHelpers.concatBoolean("onStartDiscoveryFailed: Connect is ", isWifiConnect)});
        }
    };

    private DeviceMonitor.StopDiscoveryListener stopDiscoveryListener = new DeviceMonitor.StopDiscoveryListener() {
        @Override
        public void onStopDiscovery(DeviceMonitor monitor) {
            LogUtil.i("DeviceMonitorService", new String[]{monitor.getName() + ": StopDiscovery Success!"});
        }

        @Override
        public void onStopDiscoveryFailed(DeviceMonitor monitor, int errorCode) {
            LogUtil.e("DeviceMonitorService", monitor.getName() + ": StopDiscovery Failed!");
        }
    };


    private SheerChannelManager.IBtDeviceVerifyListener btDeviceVerifyListener =
        new SheerChannelManager.IBtDeviceVerifyListener() {
            @Override
            public Optional<DeviceInfo> getDeviceInfo(String devId) {
                LogUtil.i("DeviceMonitorService", new String[]{ExceptionFormatter.appendDeviceId(devId,
                        new StringBuilder("getBtDeviceInfo is called, devId:"))});
                // TextUtils.isEmpty also covers null, so a missing id returns empty without a
                // repository lookup.
                if (TextUtils.isEmpty(devId)) {
                    return Optional.empty();
                }
                return deviceRepo.getDeviceInfo(devId);
            }

            @Override
            public void onDeviceVerified(DeviceInfo devInfo, int state) {
                DeviceMonitorService.this.onDeviceVerified(devInfo, state);
            }

            @Override
            public void onDeviceVerifiedFail(String devId) {
                notifyDeviceInfoChanged(devId, 2);
            }

            @Override
            public void onDeviceDisconnected(String devId, int discoveryType) {
                notifyDeviceOffline(devId, discoveryType);
            }

            @Override
            public void updateDeviceInfo(DeviceInfo deviceInfo) {
                deviceRepo.updateDeviceInfo(deviceInfo);
            }
        };

    private AuthManager.IDeviceVerifyListener deviceVerifyListener = new AuthManager.IDeviceVerifyListener() {
        @Override
        public Optional<DeviceInfo> getDeviceInfo(String devId) {
            LogUtil.d("DeviceMonitorService", "getDeviceInfo is called");
            // Null or empty ids return empty without touching the repository.
            if (TextUtils.isEmpty(devId)) {
                return Optional.empty();
            }
            return deviceRepo.getDeviceInfo(devId);
        }

        @Override
        public void onDeviceVerified(DeviceInfo device, int discoveryType) {
            DeviceMonitorService.this.onDeviceVerified(device, discoveryType);
        }

        @Override
        public boolean getDeviceCapability(String devId, int className) {
            DeviceInfo dev = deviceRepo.getDeviceInfo(devId).orElse(null);
            // An unknown device reports no capability instead of throwing.
            if (dev == null) {
                LogUtil.i("DeviceMonitorService", new String[]{"getDeviceCapability info null, devId: "
                                              + DeviceInfoUtils.toFrontHalfStrForPrint(devId) + ", capIndex: "
                                              + className});
                return false;
            }
            // Capability indexes 2, 4, 5 and 6 need discovery type 1 (Wi-Fi), and index 0 needs
            // type 2 (BLE), before the capability bit is read. For 7, 8 and 9, having discovery
            // type 6, 7 or 8 alone answers true, and the bit is never consulted.
            switch (className) {
                case 2:
                case 4:
                case 5:
                case 6:
                    if (!dev.hasDiscoveryType(1)) {
                        LogUtil.i("DeviceMonitorService", new String[]{CommonHelpers.concatIntWithSuffix(
                                "getDeviceCapability, capIndex: ", className, ", but no wifi capability")});
                        return false;
                    }
                    return dev.getCapability(className);
                case 0:
                    if (!dev.hasDiscoveryType(2)) {
                        LogUtil.i("DeviceMonitorService", new String[]{CommonHelpers.concatIntWithSuffix(
                                "getDeviceCapability, capIndex: ", className, ", but no ble capability")});
                        return false;
                    }
                    return dev.getCapability(className);
                case 7:
                    if (!dev.hasDiscoveryType(6)) {
                        LogUtil.i("DeviceMonitorService", new String[]{CommonHelpers.concatIntWithSuffix(
                                "getDeviceCapability, capIndex: ", className, ", but no maglink ap capability")});
                        return false;
                    }
                    return true;
                case 8:
                    if (!dev.hasDiscoveryType(7)) {
                        LogUtil.i("DeviceMonitorService", new String[]{CommonHelpers.concatIntWithSuffix(
                                "getDeviceCapability, capIndex: ", className, ", but no coap capability")});
                        return false;
                    }
                    return true;
                case 9:
                    if (!dev.hasDiscoveryType(8)) {
                        LogUtil.i("DeviceMonitorService", new String[]{CommonHelpers.concatIntWithSuffix(
                                "getDeviceCapability, capIndex: ", className, ", but no mqtt capability")});
                        return false;
                    }
                    return true;
                // Any other index reads the capability bit without a discovery-type precondition.
                default:
                    return dev.getCapability(className);
            }
        }

        @Override
        public Address getDeviceAddressInfo(String devId, int type) {
            DeviceInfo dev = deviceRepo.getDeviceInfo(devId).orElse(null);
            // Callers get null, not an exception, for an unknown device.
            if (dev == null) {
                LogUtil.i("DeviceMonitorService", new String[]{"getAddressInfo info null, devId: "
                                              + DeviceInfoUtils.toFrontHalfStrForPrint(devId) + ", index: " + type});
                return null;
            } else {
                return dev.getAddressInfo(type);
            }
        }

        @Override
        public boolean getLocalCapability(int classIndex) {
            return localDeviceInfo.getCapability(classIndex);
        }

        @Override
        public Address getLocalAddressInfo(int type) {
            return localDeviceInfo.getAddressInfo(type);
        }

        @Override
        public DeviceInfo getLocalDeviceInfo() {
            return deviceRepo.getLocalDeviceInfo();
        }

        @Override
        public void executeCmd(int cmd) {
            // Only command 1 is acted on; other values are ignored.
            if (cmd == 1) {
                startCoapDiscovery();
            }
        }

        @Override
        public void syncP2pInfo() {
            deviceRepo.notifyDeviceInfoChange(6);
        }

        @Override
        public void updateDeviceInfo(DeviceInfo deviceInfo) {
            deviceRepo.updateDeviceInfo(deviceInfo);
        }

        @Override
        public P2pInfo getLocalP2pInfo() {
            // MAC addresses are logged only in masked form.
            LogUtil.i("DeviceMonitorService", new String[]{"getLocalP2pInfo, "
                                          + "role: " + localDeviceInfo.getP2pRole()
                                          + ", p2pmac: " + CommonUtils.toSecureStringMAC(localDeviceInfo.getP2pMac())
                                          + ", gomac: " + CommonUtils.toSecureStringMAC(localDeviceInfo.getGoMac())});
            return localDeviceInfo.getP2pInfo();
        }

        @Override
        public List<String> getOnlineDevices() {
            return deviceRepo.getAllDevicesID();
        }

        @Override
        public void setLocalP2pInfo(P2pInfo p2pInfo) {
            localDeviceInfo.setP2pInfo(p2pInfo);
        }

        @Override
        public P2pInfo getDeviceP2pInfo(String devID) {
            DeviceInfo dev = deviceRepo.getDeviceInfo(devID).orElse(null);
            // Null is returned for an unknown device; callers must check it.
            if (dev == null) {
                LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.appendFrontHalf(devID,
                        new StringBuilder("getDeviceP2pInfo info null, devId: "))});
                return null;
            } else {
                LogUtil.i("DeviceMonitorService", new String[]{"getDeviceP2pInfo, "
                                              + "devId: " + DeviceInfoUtils.toFrontHalfStrForPrint(devID)
                                              + ", role: " + dev.getP2pRole()
                                              + ", p2pmac: " + CommonUtils.toSecureStringMAC(dev.getP2pMac())
                                              + ", gomac: " + CommonUtils.toSecureStringMAC(dev.getGoMac())});
                return dev.getP2pInfo();
            }
        }

        @Override
        public void notifyDeviceRefreshFinished() {
            DeviceMonitorService.this.notifyDeviceRefreshFinished();
        }

        @Override
        public void onDeviceVerifiedFail(String devID) {
            notifyDeviceInfoChanged(devID, 2);
        }

        // 连接断开
        // BR断开时connCode需要和缓存的connCode进行比较，无对应的断开码，则被拦截
        @Override
        public boolean onDisconnected(int type, String devID, long connCode) {
            // A BR disconnect (type 3) with a nonzero connCode must match a cached connection
            // code, or it is rejected with false. The cast keeps only the low 16 bits: a connCode
            // of 65537 is compared as 1. A connCode of 0 and all other types skip this check.
            if (connCode != 0L && type == 3
                && !deviceRepo.hasConnectionCode(devID, type, (short) connCode)) {
                return false;
            }

            DeviceInfo dev = deviceRepo.getDeviceInfo(devID).orElse(null);
            if (dev == null) {
                LogUtil.e("DeviceMonitorService",
                        ExceptionFormatter.appendDeviceId(devID, new StringBuilder("Error: cannot find device info:")));
                return false;
            }

            boolean typeBle = dev.hasDiscoveryType(2);
            boolean typeWlan = dev.hasDiscoveryType(1);
            boolean typeBr = dev.hasDiscoveryType(3);
            LogUtil.i("DeviceMonitorService", new String[]{"on device disconnected "
                                          + CommonUtils.toSecureStringDeviceID(devID)
                                          + " seqNum=" + connCode
                                          + " input type: " + type
                                          + " discovery type wifi: " + typeWlan + " ble: " + typeBle + " br: "
                                          + typeBr});
            if (type == 2) {
                clearBleDeviceInfo(dev);
            } else if (type == 1) {
                clearWifiDeviceInfo(dev, connCode);
            } else if (type == 3) {
                clearBrDeviceInfo(dev);
            } else if (type == 16) {
                if (dev.hasDiscoveryType(16)) {
                    dev.setDiscoveryType(16, false);
                }
                deviceRepo.setDeviceOffline(devID, connCode, false, true);
            } else {
                LogUtil.e("DeviceMonitorService", TextBuilders.concatInt("invalid type: ", type));
                return false;
            }

            // Runs only after a disconnect has actually been applied to a known device.
            judgeNetworkIdNeedChange();
            return true;
        }
    };

    /**
     * PowerKit夜间模式进入与退出的通知
     *
     */
    public interface PowerKitInOutListener {
        void onPowerKitInNightMode();

        void onPowerKitOutNightMode();
    }
}
