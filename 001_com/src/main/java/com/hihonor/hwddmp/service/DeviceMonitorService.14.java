package com.hihonor.hwddmp.service;
import android.app.Service;
import android.os.RemoteException;
import android.text.TextUtils;
import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.ddmpdfx.FaultReporter;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.CommonCallback;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.RequestPinCallback;
import com.hihonor.hwddmp.deviceinfo.VerifyCallback;
import com.hihonor.hwddmp.devicemonitor.CoapMonitor;
import com.hihonor.hwddmp.devicemonitor.DeviceMonitor;
import com.hihonor.hwddmp.discover.Capability;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.powerkit.PowerKitRequester;
import com.hihonor.hwddmp.servicebus.superbroadcast.BleSuperBroadcastManager;
import com.hihonor.hwddmp.servicebus.superbroadcast.SuperBroadcastType;
import com.hihonor.hwddmp.superbroadcast.ISuperBroadcastListener;
import com.hihonor.hwddmp.utils.LogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import unnamed.TextBuilders;

public class DeviceMonitorService extends Service implements PowerKitRequester {
    private AuthManager mAuthManager;
    private DeviceRepository deviceRepo;
    private DeviceInfo localDeviceInfo;
    /**
     * lock guards monitorList and the broadcast sequence. refreshListenerLock guards
     * refreshListenerList.
     */
    private final Object lock = new Object();
    private final Object refreshListenerLock = new Object();
    private List<IDeviceRefreshListener> refreshListenerList = new ArrayList<>();
    private CoapMonitor mCoapMonitor = null;
    private List<DeviceMonitor> monitorList = null;
    private NetworkingTrigger mNetworkingTrigger = null;
    private MonitorStrategy mMonitorStrategy;
    private HashMap<String, ISuperBroadcastListener> mBroadcastListenerMap = new HashMap<>();
    private BleSuperBroadcastManager mBleSuperBroadcastManager = null;
    private long curUserID = 0;
    private SelfFindingMonitor selfFindingMonitor = null;

    /**
     * UNKNOW is never chosen by setDiscoveryMode, which only maps modes 1 to 4.
     */
    private enum StrategyMode {
        UNKNOW,
        NORMAL_ADVERTISE,
        INTERVAL_ADVERTISE,
        CONTINUOUS_ADVERTISE,
        TIMEOUT_SUSPEND
    }

    /**
     * Binder entry point for the service. Void methods return silently when permission is refused,
     * so callers cannot tell a refusal from success.
     */
    private class DeviceMonitorInterFace extends IDeviceMonitorService.Stub {

        @Override
        public void setDiscoveryMode(int discoveryMode, long interval) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to setDiscoveryMode for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            DeviceMonitorService.this.setCurrentMode(discoveryMode);
            // Modes 1 to 4 map onto the last four StrategyMode values. Only modes 3 and 4 pass the
            // caller's interval, and the others pass 0.
            if (discoveryMode == 1) {
                DeviceMonitorService.this.advertiseStrategy(StrategyMode.NORMAL_ADVERTISE, 0);
            } else if (discoveryMode == 2) {
                DeviceMonitorService.this.advertiseStrategy(StrategyMode.INTERVAL_ADVERTISE, 0);
            } else if (discoveryMode == 3) {
                DeviceMonitorService.this.advertiseStrategy(StrategyMode.CONTINUOUS_ADVERTISE, interval);
            } else if (discoveryMode != 4) {
                LogUtil.e("DeviceMonitorService", "Wrong mode");
            } else {
                DeviceMonitorService.this.advertiseStrategy(StrategyMode.TIMEOUT_SUSPEND, interval);
            }
        }

        @Override
        public void startDiscovery() {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to startDiscovery for no BUS_SVC_BIND_PERMISSION permission");
                // Permission refusals on discovery and listener calls are also sent to fault
                // reporting, not just logged.
                new ReportConstructErrorType().reportCofilictInterfaceCallException(ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return;
            }
            // monitorList is read under lock so it cannot be replaced during the loop. A null list
            // means no monitors were set up, and the call only logs.
            synchronized (DeviceMonitorService.this.lock) {
                if (DeviceMonitorService.this.monitorList == null) {
                    LogUtil.e("DeviceMonitorService", "startDiscovery failed for no device monitor");
                } else {
                    for (DeviceMonitor monitor : DeviceMonitorService.this.monitorList) {
                        monitor.startDiscovery(DeviceMonitorService.this.startDiscoveryListener);
                    }
                }
            }
        }

        @Override
        public void stopDiscovery() {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to stopDiscovery for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return;
            }
            // Holds the same lock as startDiscovery, so a start and a stop never interleave across
            // the monitors.
            synchronized (DeviceMonitorService.this.lock) {
                if (DeviceMonitorService.this.monitorList == null) {
                    LogUtil.e("DeviceMonitorService", "stopDiscovery failed for no device monitor");
                } else {
                    for (DeviceMonitor monitor : DeviceMonitorService.this.monitorList) {
                        monitor.stopDiscovery(DeviceMonitorService.this.stopDiscoveryListener);
                    }
                }
            }
        }

        @Override
        public void setDeviceDeleting(String pin, boolean isdeleting) throws RemoteException {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to setDeviceDeleting for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            // When no AuthManager exists the call is dropped without logging.
            if (DeviceMonitorService.this.mAuthManager != null) {
                DeviceMonitorService.this.mAuthManager.setDeviceDeleting(pin, isdeleting);
            }
        }

        @Override
        public void triggerDeviceJoinNetworking(ConnectAddr connAddr, String groupOwnerMac) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "triggerDeviceJoinNetworking: no permission");
            } else {
                DeviceMonitorService.this.mNetworkingTrigger.triggerDeviceJoinNetworking(connAddr, groupOwnerMac);
            }
        }

        @Override
        public void triggerDeviceQuitNetworking(ConnectAddr connAddr) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "triggerDeviceQuitNetworking: no permission");
            } else {
                DeviceMonitorService.this.mNetworkingTrigger.triggerDeviceQuitNetworking(connAddr);
            }
        }

        @Override
        public void setDnPolicy(int strategy, long timeoutMs) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to setDnPolicy for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[]{"setMonitorStrategy, strategy is " + strategy + ",timeout is " + timeoutMs});
            if (DeviceMonitorService.this.mMonitorStrategy != null) {
                DeviceMonitorService.this.mMonitorStrategy.setMonitorStrategy(strategy, timeoutMs);
            }
        }

        @Override
        public void setDistributedAbilityStatus(String pkgName, boolean on) {
            LogUtil.d("DeviceMonitorService", "setDistributedAbilityStatus pkgName=" + pkgName + ", on=" + on);
        }

        @Override
        public void setRequestFlag(boolean flag) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to setRequestFlag for no BUS_SVC_BIND_PERMISSION permission");
            }
        }

        @Override
        public void refreshCloudeDevInfo(String deviceType, boolean isTrustlist) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to refreshCloudeDevInfo for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[]{"call refreshCloudeDevInfo"});
            DeviceMonitorService.this.mAuthManager.refreshCloudeDevInfo(deviceType, isTrustlist);
        }

        @Override
        public List<String> requestNewestDevUdidList() {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to requestNewestDevUdidList for no BUS_SVC_BIND_PERMISSION permission");
                // A permission refusal returns null, not an empty list.
                return null;
            }
            LogUtil.i("DeviceMonitorService", new String[]{"call requestNewestDevUdidList"});
            return DeviceMonitorService.this.mAuthManager.requestNewestDevUdidList();
        }

        @Override
        public void setAuthPin(String pinCode) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to setPin for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[]{"call setAuthPin"});
            DeviceMonitorService.this.mAuthManager.setAuthPin(pinCode);
        }

        @Override
        public void verifyDevice(String callBackKey, com.hihonor.hwddmp.discover.DeviceInfo deviceinfo, VerifyCallback callback) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to verifyDevice for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.concatString("call verifyDevice, module is ", callBackKey)});
            DeviceMonitorService.this.mAuthManager.verifyDevice(callBackKey, deviceinfo, callback);
        }

        @Override
        public void requestPin(String callBackKey, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo, RequestPinCallback callback) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to requestPin for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[]{"call requestPin"});
            DeviceMonitorService.this.mAuthManager.requestPin(callBackKey, deviceInfo, callback);
        }

        @Override
        public void unbindDevice(String callBackKey, String udid, CommonCallback callback) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to unbindDevice for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.concatString("call unbindDevice, module is ", callBackKey)});
            DeviceMonitorService.this.mAuthManager.unbindDevice(callBackKey, udid, callback);
        }

        @Override
        public void removeDeviceChangeListener(IDeviceListener callBack) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to removeDeviceChangeListener for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return;
            }
            DeviceMonitorService.this.deviceRepo.removeDeviceChangeListener(callBack);
            // Once a listener is removed, the request flag is recomputed from whether any active
            // listener remains. The passive variants below leave the flag untouched.
            DeviceMonitorService.this.updateRequestFlag(DeviceMonitorService.this.deviceRepo.haveActiveListener());
        }

        @Override
        public void removeDeviceChangeListenerPassive(IDeviceListener callBack) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to removeDeviceChangeListenerPassive for no BUS_SVC_BIND_PERMISSION permission");
            } else {
                DeviceMonitorService.this.deviceRepo.removeDeviceChangeListenerPassive(callBack);
            }
        }

        @Override
        public void removeDeviceRefreshListener(IDeviceRefreshListener listener) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "removeDeviceRefreshListener: no permission");
                return;
            }
            // refreshListenerList is only changed under refreshListenerLock.
            synchronized (DeviceMonitorService.this.refreshListenerLock) {
                DeviceMonitorService.this.refreshListenerList.remove(listener);
            }
        }

        @Override
        public void removeOnDeviceChangeListener(IDeviceChangeListener listener) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to removeOnDeviceChangeListener for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            DeviceMonitorService.this.deviceRepo.removeOnDeviceChangeListener(listener);
            DeviceMonitorService.this.updateRequestFlag(DeviceMonitorService.this.deviceRepo.haveActiveListener());
        }

        @Override
        public void removeOnDeviceChangeListenerPassive(IDeviceChangeListener listener) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to removeOnDeviceChangeListener for no BUS_SVC_BIND_PERMISSION permission");
            } else {
                DeviceMonitorService.this.deviceRepo.removeOnDeviceChangeListenerPassive(listener);
            }
        }

        @Override
        public void updateIotDeviceDeviceRepo(com.hihonor.hwddmp.discover.DeviceInfo hwdDeviceInfo) {
            LogUtil.d("DeviceMonitorService", "getProductIdWithNodeId is called");
            // Argument checks run before the permission check here, so a null or id-less device is
            // rejected without the check being reached.
            if (hwdDeviceInfo == null) {
                LogUtil.e("DeviceMonitorService", "devInfo null");
                return;
            }
            String deviceId = hwdDeviceInfo.getDevIdHash();
            if (TextUtils.isEmpty(deviceId)) {
                LogUtil.e("DeviceMonitorService", "failed generate devId");
                return;
            }
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to call isDevicePaired for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            List<ConnectAddr> connAddrList = hwdDeviceInfo.getConnectAddrs();
            ConnectAddr connAddr = connAddrList.get(0);
            if (connAddr == null) {
                LogUtil.e("DeviceMonitorService", "updateIotDeviceDeviceRepo: connectAddr = null!");
                return;
            }
            // Discovery type derived from the connection type of the first address
            int discoveryType;
            switch (connAddr.getConnectType()) {
                case MAGICLINK_AP:
                    discoveryType = 6;
                    break;
                case TRANSPARENT_BLE:
                    discoveryType = 11;
                    break;
                default:
                    discoveryType = 13;
                    break;
            }
            // The device id hash fills both id fields here and the network id below, so the
            // repository keys this device by that hash alone.
            DeviceInfo iotDevice = new DeviceInfo(deviceId, deviceId, hwdDeviceInfo.getPublishName(), "SHELF_DEV", "");
            iotDevice.setNetworkId(deviceId);
            boolean z = true;
            // needConfig is true only when a capability list exists and contains CONFIG_NETWORK. A
            // null list counts as not needing configuration.
            if (hwdDeviceInfo.getCapabilityList() == null || !hwdDeviceInfo.getCapabilityList().contains(Capability.CONFIG_NETWORK)) {
                z = false;
            }
            iotDevice.setNeedConfig(z);
            // Only the TRANSPARENT_BLE type (11) gets its MAC, capability, product id and
            // discovery type set. Types 6 and 13 are still stored below, but with just the id,
            // name, network id and needConfig.
            if (discoveryType == 11) {
                iotDevice.setDeviceMac(connAddr.getAddress());
                iotDevice.setCapability(13, true);
                iotDevice.setProductId(hwdDeviceInfo.getProductId());
                iotDevice.setDiscoveryType(discoveryType, true);
            } else {
                LogUtil.e("DeviceMonitorService", "Not yet implemented");
            }
            DeviceMonitorService.this.deviceRepo.updateDeviceInfo(iotDevice);
        }

        @Override
        public int setBroadcastListener(String appName, ISuperBroadcastListener callback) {
            // Broadcast listener and send calls use isInterfacePermissionCheckOk, not the
            // isPermissionCheckOk used elsewhere. They report a refusal as -9 rather than
            // returning silently.
            if (!DeviceMonitorService.this.isInterfacePermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to setBroadcastListener for no BUS_SVC_BIND_PERMISSION permission");
                return -9;
            } else if (TextUtils.isEmpty(appName) || callback == null) {
                LogUtil.e("DeviceMonitorService", "setBroadcastListener failed: args error");
                return -1;
            } else {
                // The map is guarded by its own monitor, not by lock, so listener changes never
                // wait on a broadcast in progress.
                synchronized (DeviceMonitorService.this.mBroadcastListenerMap) {
                    // Only one listener is kept per app name, and a second registration replaces
                    // the first.
                    if (DeviceMonitorService.this.mBroadcastListenerMap.get(appName) != null) {
                        DeviceMonitorService.this.mBroadcastListenerMap.remove(appName);
                    }
                    DeviceMonitorService.this.mBroadcastListenerMap.put(appName, callback);
                    LogUtil.i("DeviceMonitorService", new String[]{"setBroadcastListener success" + appName});
                }
                return 0;
            }
        }

        @Override
        public int removeBroadcastListener(String appName) {
            if (!DeviceMonitorService.this.isInterfacePermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to removeBroadcastListener for no BUS_SVC_BIND_PERMISSION permission");
                return -9;
            } else if (TextUtils.isEmpty(appName)) {
                return -1;
            } else {
                // Removing a name that was never registered still returns 0.
                synchronized (DeviceMonitorService.this.mBroadcastListenerMap) {
                    if (DeviceMonitorService.this.mBroadcastListenerMap.get(appName) != null) {
                        DeviceMonitorService.this.mBroadcastListenerMap.remove(appName);
                    }
                }
                return 0;
            }
        }

        /**
         * Returns 0 on success and on every path that gets past the JSON build, including when
         * selfFindingMonitor is null and nothing is sent. Otherwise it returns -9 without
         * permission, -1 for a missing name or a payload outside 1 to 26 bytes, the negative value
         * from broadcastCommonJudge as is, -3 when encryption yields nothing, and -100 when the
         * JSON cannot be built.
         */
        @Override
        public int sendBroadcastMsg(String appName, byte[] payload) {
            int ret;
            if (!DeviceMonitorService.this.isInterfacePermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to sendBroadcastMsg for no BUS_SVC_BIND_PERMISSION permission");
                return -9;
            } else if (TextUtils.isEmpty(appName) || payload == null || payload.length == 0) {
                LogUtil.e("DeviceMonitorService", "sendBroadcastMsg: args error");
                new ReportConstructErrorType().reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.START_BROADCAST_ERROR.getErrorCode());
                return -1;
            } else if (payload.length > 26) {
                LogUtil.e("DeviceMonitorService", "sendBroadcastMsg: to long");
                new ReportConstructErrorType().reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.START_BROADCAST_ERROR.getErrorCode());
                return -1;
            } else {
                SuperBroadcastType payloadType = SuperBroadcastType.APP_DATA;
                int type = DeviceMonitorService.this.broadcastCommonJudge(appName, payloadType);
                if (type < 0) {
                    new ReportConstructErrorType().reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.START_BROADCAST_ERROR.getErrorCode());
                    return type;
                }
                byte[] encData = DeviceMonitorService.this.createEncryptedBroadcastData(appName, payload);
                if (encData == null || encData.length == 0) {
                    LogUtil.e("DeviceMonitorService", "createEncryptedBroadcastData failed");
                    new ReportConstructErrorType().reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.START_BROADCAST_ERROR.getErrorCode());
                    return -3;
                }
                // The sequence number is taken and the message built under the same lock, so two
                // concurrent sends cannot pair one number with the other's payload. A number is
                // consumed even when the JSON build then fails.
                synchronized (DeviceMonitorService.this.lock) {
                    byte loopInfo = DeviceMonitorService.this.localDeviceInfo.addAndGetLastBroadcastSeq();
                    String superBroadcastJsonMsg = DeviceMonitorService.this.createSuperBroadcastJson(encData, loopInfo, payloadType);
                    if (superBroadcastJsonMsg == null) {
                        LogUtil.e("DeviceMonitorService", "createSuperBroadcastJson failed");
                        ret = -100;
                    } else {
                        // The byte is widened with its sign, so a sequence above 127 would print
                        // as a negative number.
                        LogUtil.e("DeviceMonitorService", "sendBroadcastMsg seq is :" + (int) loopInfo);
                        if (DeviceMonitorService.this.selfFindingMonitor != null) {
                            NodeInfo self = DeviceMonitorService.this.selfFindingMonitor.getSelfInfo();
                            // The current user id is stamped onto the self node just before it
                            // goes out with the broadcast.
                            self.setUserId(DeviceMonitorService.this.curUserID);
                            // Broadcast over CoAP, and over BLE as well when Bluetooth is on
                            if (DeviceMonitorService.this.mCoapMonitor != null) {
                                // CoAP carries the JSON message while BLE below carries the raw
                                // encrypted bytes. Both use the same loopInfo, so the reported
                                // START events share one sequence number.
                                DeviceMonitorService.this.mCoapMonitor.startDiscovery(DeviceMonitorService.this.startDiscoveryListener, self, superBroadcastJsonMsg);
                                new ReportConstructErrorType().reportSuperBroadcastEvent(ReportEvent.SuperBroadcastEventCode.START_COAP_BROADCAST.getEventCode(), "", loopInfo);
                            }
                            if (FactorChangeMonitor.isBluetoothStateOn() && DeviceMonitorService.this.mBleSuperBroadcastManager != null) {
                                DeviceMonitorService.this.mBleSuperBroadcastManager.startBroadcastMsg(payloadType, loopInfo, encData, encData.length, 1500);
                                new ReportConstructErrorType().reportSuperBroadcastEvent(ReportEvent.SuperBroadcastEventCode.START_BLE_BROADCAST.getEventCode(), "", loopInfo);
                            }
                            return 0;
                        }
                        LogUtil.e("DeviceMonitorService", "selfFindingMonitor is null: sendBroadcastMsg");
                        return 0;
                    }
                }
                return ret;
            }
        }

        @Override
        public void setHAStatus(boolean isExisted, String udid) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to setHAStatus for no permission");
                return;
            }
            // Both reporters get the same status before MagicLink is enabled.
            FaultReporter.setHAStatus(isExisted, udid);
            BigDataReporter.setHAStatus(isExisted, udid);
            DeviceMonitorService.this.enableMagicLink();
        }
    }
}
