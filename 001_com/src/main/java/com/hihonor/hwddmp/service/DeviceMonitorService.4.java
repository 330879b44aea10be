package com.hihonor.hwddmp.service;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;
import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.IDeviceInfoOperation;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.msgservice.MessageManager;
import com.hihonor.hwddmp.msgservice.MsgSender;
import com.hihonor.hwddmp.powerkit.DeviceMonitorPowerKit;
import com.hihonor.hwddmp.powerkit.PowerKitRequester;
import com.hihonor.hwddmp.servicebus.SuperAppManager;
import com.hihonor.hwddmp.servicebus.superbroadcast.SuperBroadcastType;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.DeviceConfig;
import com.hihonor.hwddmp.utils.EncryptOFB;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;
import java.util.Base64;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

public class DeviceMonitorService extends Service implements PowerKitRequester {
    private Context context = null;

    private DeviceRepository deviceRepo;

    private DeviceInfo localDeviceInfo;

    private String deviceId = null;

    private boolean isMonitorEnableFlag = false;

    private Handler handler = null;

    private HandlerThread deviceMonitorThread;

    private MonitorStrategy mMonitorStrategy;

    private DeviceMonitorPowerKit mDeviceMonitorPowerKit = null;

    private PublishInfo publishInfo = null;

    private AuthManager mAuthManager;

    private IDeviceInfoOperation mDeviceInfoOperation = null;

    private long curUserID = 0L;

    /**
     * The flag is read when the runnable runs, not when it is posted, so a disable that lands in
     * between is seen by monitorPostRun.
     */
    Runnable monitorInternalRunnable = new Runnable() {
        @Override
        public void run() {
            DeviceMonitorService service = DeviceMonitorService.this;
            service.monitorPostRun(service.isMonitorEnableFlag);
        }
    };

    /**
     * Checks run in a fixed order and the first failure wins: -2 for the broadcast status check,
     * -6 when neither Bluetooth nor Wi-Fi is available, and -7 when the refreshed user id is 0. A
     * result of 0 means all checks passed.
     */
    private int broadcastCommonJudge(String appName, SuperBroadcastType type) {
        if (!this.judgeBroadcastStatus(appName, type)) {
            LogUtil.e("DeviceMonitorService", "judgeBroadcastStatus: false");
            return -2;
        }
        if (!FactorChangeMonitor.isBluetoothStateOn() && !FactorChangeMonitor.isWifiNetworkConnected()) {
            LogUtil.e("DeviceMonitorService", "No broadcast channel available");
            return -6;
        }
        this.updateCurUserID();
        if (this.curUserID == 0) {
            return -7;
        }
        return 0;
    }

    // Valid data ends with the marker byte 100.
    private boolean checkDataAvailable(byte[] data) {
        // Null or empty input never counts as valid.
        if (data == null || data.length <= 0) {
            return false;
        }
        return data[data.length - 1] == 100;
    }

    private boolean checkHandlerPostCondition() {
        Thread deviceMonitorThread = this.deviceMonitorThread;
        // Posting requires both a live worker thread and monitoring enabled; the thread check is
        // done first.
        if (deviceMonitorThread != null && deviceMonitorThread.isAlive()) {
            if (!this.isMonitorEnableFlag) {
                LogUtil.i("DeviceMonitorService", new String[]{"monitor flag is no enable,can not action"});
                return false;
            }
            return true;
        }
        LogUtil.e("DeviceMonitorService", "thread dead: " + deviceMonitorThread + ", handler: " + this.handler);
        return false;
    }

    /**
     * Only callers with a uid from 0 to 9999 pass, the range Android reserves for system
     * processes; 2000, the shell uid, is refused even though it falls inside that range.
     */
    private boolean checkUid() {
        int uid = Binder.getCallingUid();
        if (uid <= -1 || uid >= 10000 || uid == 2000) {
            return false;
        }
        return true;
    }

    private String createSuperBroadcastJson(
            byte[] data, byte seqNum, SuperBroadcastType type) {
        // An empty string signals failure, both for missing data and for a JSON error.
        if (data == null || data.length == 0) {
            LogUtil.e("DeviceMonitorService", "createSuperBroadcastJson error: args invalid");
            return "";
        }
        JSONObject jsonData = new JSONObject();
        CommonUtils.getShortDeviceId(CommonUtils.getLocalDeviceId());
        String base64Data = Base64.getEncoder().encodeToString(data);
        try {
            // The byte is widened to a signed int, so sequence numbers of 128 and above appear as
            // negative values in the JSON.
            jsonData.put("SEQ", seqNum);
            jsonData.put("TYPE", type.toByte());
            jsonData.put("DATA", base64Data);
        } catch (JSONException e) {
            LogUtil.e("DeviceMonitorService", ExceptionFormatter.format(e, new StringBuilder("createSuperBroadcastJson:")));
            return "";
        }
        return jsonData.toString();
    }

    private ServiceConnection createNearbyServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                LogUtil.i("DeviceMonitorService", new String[]{className + " service connected"});

                // Only the data bus connection initialises the message middleware. The device info
                // operation is handed to MsgSender after MessageManager has been set up.
                if ("com.hihonor.hwddmp.servicebus.DataBusService".equals(className.getClassName())) {
                    LogUtil.i("DeviceMonitorService", new String[]{"init Message Middleware"});
                    MessageManager.getInstance().init(DeviceMonitorService.this.context);
                    DeviceMonitorService.this.mDeviceInfoOperation = DeviceMonitorService.this.deviceRepo.getDeviceInfoOperation();
                    MsgSender.getInstance().setDeviceInfoOperation(DeviceMonitorService.this.mDeviceInfoOperation);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                LogUtil.i("DeviceMonitorService", new String[]{className + " service disconnected"});
            }
        };
    }

    private void clearBitTypeAndSetOffLine(int discoveryType) {
        LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.concatInt("clearBitTypeAndSetOffLine, bitType: ",
                discoveryType)});
        this.deviceRepo.removeSpecificDevice();
        int btStatus = BluetoothAdapter.getDefaultAdapter().getState();
        // The value 12 is BluetoothAdapter.STATE_ON. The whole peripheral map is dropped only when
        // both Wi-Fi and Bluetooth are unavailable. discoveryType is used only for logging.
        if (!FactorChangeMonitor.isWifiNetworkConnected() &&
                btStatus != 12) {
            LogUtil.i("DeviceMonitorService", new String[]{"set all device offline"});
            this.deviceRepo.removePeripheralMap();
        }
    }

    private void clearBtDevice(String mac) {
        LogUtil.i("DeviceMonitorService", new String[]{CommonHelpers.appendSecureMac(mac, new StringBuilder("clear bt device mac : "))});

        List<DeviceInfo> btDeviceList = this.deviceRepo.getAllDeviceIdByType(3);
        for (DeviceInfo deviceInfo : btDeviceList) {
            if (deviceInfo.getBrMac().equals(mac)) {
                clearBrDeviceInfo(deviceInfo);
            }
        }
    }

    private void clearBrDeviceInfo(DeviceInfo deviceInfo) {
        boolean isBleNetworkFlag = deviceInfo.hasDiscoveryType(2);
        boolean isWlanNetworkFlag = deviceInfo.hasDiscoveryType(1);
        boolean isBrNetworkFlag = deviceInfo.hasDiscoveryType(3);
        // The three flags must be read before the BR type is cleared below, since clearing changes
        // the bitset. "Old device" here means BR was the only way it was found. For example, a
        // device seen over BLE and BR only gets a change notice, not an offline.
        boolean isOldDeviceFlag = (!isBleNetworkFlag && !isWlanNetworkFlag);
        this.deviceRepo.clearDiscoveryTypeAndNotifyLinkDown(deviceInfo, 3);
        clearDeviceInfoAndPostChange(deviceInfo, isOldDeviceFlag, isBrNetworkFlag);
    }

    private void clearBleDeviceInfo(DeviceInfo deviceInfo) {
        boolean isBleNetworkFlag = deviceInfo.hasDiscoveryType(2);
        boolean isWlanNetworkFlag = deviceInfo.hasDiscoveryType(1);
        boolean isBrNetworkFlag = deviceInfo.hasDiscoveryType(3);
        // Same pattern as the BR case: BLE is treated as the only discovery path when neither
        // Wi-Fi nor BR is set. Both flags are captured before the type is cleared.
        boolean isOldDeviceFlag = (!isWlanNetworkFlag && !isBrNetworkFlag);
        this.deviceRepo.clearDiscoveryTypeAndNotifyLinkDown(deviceInfo, 2);
        clearDeviceInfoAndPostChange(deviceInfo, isOldDeviceFlag, isBleNetworkFlag);
    }

    private void clearWifiDeviceInfo(DeviceInfo deviceInfo, long seq) {
        // Bail out before touching any bits if the sequence number no longer matches the stored
        // info, so a stale disconnect cannot take down a newer session.
        if (!this.deviceRepo.isDeviceInfoValid(deviceInfo, seq)) {
            LogUtil.e("DeviceMonitorService", "invalid info, can not set device offline");
            return;
        }
        String deviceId = deviceInfo.getDeviceId();
        boolean isBleNetworkFlag = deviceInfo.hasDiscoveryType(2);
        boolean isWlanNetworkFlag = deviceInfo.hasDiscoveryType(1);
        boolean isBrNetworkFlag = deviceInfo.hasDiscoveryType(3);
        boolean isOldDeviceFlag = (!isBleNetworkFlag && !isBrNetworkFlag);
        this.deviceRepo.clearDiscoveryTypeAndNotifyLinkDown(deviceInfo, 1);
        if (isOldDeviceFlag) {
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.appendFrontHalf(deviceId,
                    new StringBuilder("onDisconnected, set device offline: "))});
            this.deviceRepo.setDeviceOffline(deviceId, seq, true, true);
        } else if (isWlanNetworkFlag) {
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.appendFrontHalf(deviceId,
                    new StringBuilder("onDisconnected clear wifi type, postDeviceInfoChanged, "))});
            this.deviceRepo.postDeviceInfoChanged(deviceId, 2);
            boolean v1Flag = false;
            // Evaluated after the Wi-Fi bit has been cleared, so hasAnyDiscoveryType reflects the
            // remaining types.
            if (DeviceRepository.isOnlyWlanNetworkListenerVersion(deviceInfo) && !deviceInfo.hasAnyDiscoveryType()) {
                v1Flag = true;
            }
            LogUtil.i("DeviceMonitorService", new String[]{"onDisconnected for wifi, is v0: " +
                    DeviceRepository.isOnlyWlanNetworkListenerVersion(deviceInfo) + ", id: " +
                    DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", type: " +
                    deviceInfo.getDiscoveryTypeBitSet() + ", v1Flag:" + v1Flag});
            this.deviceRepo.postOfflineForWifi(deviceId, true, v1Flag, true, seq);
        } else {
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.appendFrontHalf(deviceId,
                    new StringBuilder("onDisconnected clearWifiDeviceInfo, wifiFlag already false"))});
        }
    }

    private void clearWifiInfo(DeviceInfo deviceInfo, PublishInfo publishInfo) {
        if (deviceInfo == null || publishInfo == null) {
            LogUtil.e("DeviceMonitorService", "clearWifiInfo para null");
            return;
        }
        LogUtil.i("DeviceMonitorService",
                new String[]{"clearWifiInfo for deviceId: " +
                        DeviceInfoUtils.toFrontHalfStrForPrint(deviceInfo.getDeviceId())});
        if (deviceInfo.hasDiscoveryType(1)) {
            LogUtil.i("DeviceMonitorService", new String[]{"clear wifi discovery type"});
            this.deviceRepo.clearDiscoveryTypeAndNotifyLinkDown(deviceInfo, 1);
            this.deviceRepo.postDeviceInfoChanged(deviceInfo.getDeviceId(), 2);
            if (!deviceInfo.hasDiscoveryType(2)) {
                LogUtil.i("DeviceMonitorService", new String[]{"device has not verified by ble, set offline"});
                // Without a BLE verification, the device is taken offline by its published IP.
                // Otherwise only a partial Wi-Fi offline is posted.
                this.deviceRepo.setDeviceOffline(publishInfo.getIp(), true, true);
            } else {
                boolean v1Flag = false;
                if (DeviceRepository.isOnlyWlanNetworkListenerVersion(deviceInfo) &&
                        !deviceInfo.hasAnyDiscoveryType()) {
                    v1Flag = true;
                }
                LogUtil.i("DeviceMonitorService", new String[]{"device has verified by ble, set offline partial, softbusver: " +
                        deviceInfo.getSoftbusVersion() + ", type: " +
                        deviceInfo.getDiscoveryTypeBitSet() + ",v1Flag:" + v1Flag});
                this.deviceRepo.postOfflineForWifi(publishInfo.getIp(), true, v1Flag, false, 0L);
            }
        } else {
            LogUtil.i("DeviceMonitorService", new String[]{"clear wifi discovery type, but no wifi type"});
        }
    }

    private void clearDeviceInfoAndPostChange(DeviceInfo deviceInfo,
                                              boolean isOldDeviceFlag, boolean isClearedTypeFlag) {
        String deviceId = deviceInfo.getDeviceId();
        // An old device goes fully offline, and v1Flag only chooses the third argument. A device
        // that still has other types gets a change notice only if the cleared type had actually
        // been set; otherwise nothing is posted.
        if (isOldDeviceFlag) {
            boolean v1Flag = this.deviceRepo.isNeedPostOfflineForV1(deviceInfo);

            LogUtil.i("DeviceMonitorService", new String[]{"onDisconnected, clearDeviceInfoAndPostChange, set device offline: " +
                    DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + ", v1 flag: " + v1Flag});
            if (v1Flag) {
                this.deviceRepo.setDeviceOffline(deviceId, false, true);
            } else {
                this.deviceRepo.setDeviceOffline(deviceId, false, false);
            }
            // Devices on the only-WLAN-listener version are additionally removed from the profile
            // once they go offline.
            if (DeviceRepository.isOnlyWlanNetworkListenerVersion(deviceInfo)) {
                LogUtil.i("DeviceMonitorService", new String[]{"clearDeviceInfoAndPostChange: " +
                        CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceUdid())});
                this.deviceRepo.deleteFromProfile(deviceInfo);
            }
        } else if (isClearedTypeFlag) {
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.appendFrontHalf(deviceId,
                    new StringBuilder("onDisconnected clear type, postDeviceInfoChanged"))});
            this.deviceRepo.postDeviceInfoChanged(deviceId, 2);
        }
    }

    private void clearBleInfo() {
        LogUtil.i("DeviceMonitorService", new String[]{"clearBleInfo"});
        this.localDeviceInfo.setCapability(0, false);
        this.localDeviceInfo.setCapability(1, false);
        this.deviceRepo.clearDeviceInfoBitType(false, true);
    }

    private void clearDeviceRepo() {
        LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"Clear device repo"});
        AuthManager mAuthManager = this.mAuthManager;
        if (mAuthManager != null) {
            // The auth manager must be cleaned first, because its device lists are read from the
            // repository that removeAllDevice empties right after.
            mAuthManager.cleanWifiDevice(this.deviceRepo.getAllDeviceIdByType(1));
            this.mAuthManager.cleanBtDevice(this.deviceRepo.getAllDeviceIdByType(2));
        } else {
            LogUtil.e("DeviceMonitorService.SelfFinding", "mAuthManager is null");
        }
        DeviceRepository deviceRepo = this.deviceRepo;
        if (deviceRepo != null) {
            deviceRepo.removeAllDevice();
        } else {
            LogUtil.e("DeviceMonitorService.SelfFinding", "deviceRepo is null");
        }
    }

    private void closeWifiAuthLink() {
        LogUtil.i("DeviceMonitorService", new String[]{"closeWifiAuthLink: clear publish info"});
        this.mAuthManager.closeWifiAuthLink();
        // Dropped after the link is closed, so nothing afterwards reuses the old publish address.
        this.publishInfo = null;
    }

    private void clearSelfFindingDevices() {
        List<DeviceInfo> deviceInfos = this.deviceRepo.getAllDeviceInfo();
        for (DeviceInfo curDevice : deviceInfos) {
            // Offline devices are skipped. Online devices have each discovery type they still hold
            // torn down separately.
            if (!curDevice.isDeviceOnline()) {
                continue;
            }
            LogUtil.i("DeviceMonitorService.SelfFinding",
                    new String[]{"AccountLogout: Id:" + curDevice.toSecureString()});
            if (curDevice.hasDiscoveryType(1)) {
                LogUtil.i("DeviceMonitorService.SelfFinding",
                        new String[]{"AccountLogout: clear wlan. Id:" + curDevice.toSecureString()});
                // The device's own current sequence number is passed, so the validity check in
                // clearWifiDeviceInfo accepts it.
                clearWifiDeviceInfo(curDevice, curDevice.getSeqNum());
            }
            if (curDevice.hasDiscoveryType(2)) {
                LogUtil.i("DeviceMonitorService.SelfFinding",
                        new String[]{"AccountLogout: clear ble. Id:" + curDevice.toSecureString()});
                String deviceId = curDevice.getDeviceId();
                // BLE-side teardown happens only for devices that support BLE networking. Types 3
                // and then 2 are disconnected with sequence 0.
                if (DeviceConfig.deviceSupportBleNetworking(curDevice)) {
                    AuthManager.getInstance().onDisconnected(deviceId, 3, 0L);
                    AuthManager.getInstance().onDisconnected(deviceId, 2, 0L);
                }
            }
        }
    }

    private void connectP2pST(int connectType, String packageName, int requestId, String deviceId,
                              IConnectCallback callback) {
        DeviceInfo deviceInfo = (DeviceInfo) this.deviceRepo.getDeviceInfo(deviceId).orElse(null);
        // A missing device is reported and the callback fails with code 4 before any connection
        // work starts.
        if (deviceInfo == null) {
            LogUtil.e("DeviceMonitorService", "connectP2pST: deviceInfo = null!");
            reportMulConnEvent(deviceId, packageName, 3,
                    ReportEvent.MultipleConnExcepCode.EMPTY_DEVICEINFO.getErrorCode(), "empty deviceInfo");
            handleConnectFailed(callback, packageName, requestId, deviceId, 4, "error deviceInfo");
            return;
        }
        LogUtil.i("DeviceMonitorService", new String[]{"connectP2pST: packageName = " + packageName
                + " requestId=" + requestId + " deviceId=" + DeviceInfoUtils.toFrontHalfStrForPrint(deviceId)
                + " mac=" + CommonUtils.toSecureStringMAC(deviceInfo.getP2pMac())});
        Binder.getCallingPid();
    }

    // Plain layout: app id byte, payload, then the marker byte 100; encrypted with the broadcast key.
    private byte[] createEncryptedBroadcastData(String packageName, byte[] data) {
        if (TextUtils.isEmpty(packageName) || data == null) {
            return null;
        }
        // The cap keeps the plaintext at most 28 bytes: a 26-byte payload plus the app id byte and
        // the marker byte gives 28. An empty payload is accepted here and yields a 2-byte
        // plaintext.
        if (data.length > 26) {
            LogUtil.e("DeviceMonitorService", "createEncryptedBroadcastData: to long");
            return null;
        }
        int plainLen = data.length + 1 + 1;
        byte[] plainData = new byte[plainLen];
        byte[] broadcastKey = this.localDeviceInfo.getBroadcastKey();
        // Both builders require a key of exactly 16 bytes and return null otherwise, the same
        // result as a too-long payload or an unknown package.
        if (broadcastKey == null || broadcastKey.length != 16) {
            LogUtil.i("DeviceMonitorService", new String[]{"createEncryptedBroadcastData:get key error"});
            return null;
        }
        int appId = SuperAppManager.getInstance().getAppIdByPkgName(packageName);
        if (appId == -1) {
            LogUtil.i("DeviceMonitorService", new String[]{TextBuilders.concatText("can not find this app:", packageName)});
            return null;
        }
        // Only the low 8 bits of the app id are kept, so ids that differ by a multiple of 256
        // produce the same byte.
        plainData[0] = (byte) (appId & 0xff);
        plainData[plainLen - 1] = 100;
        System.arraycopy(data, 0, plainData, 1, data.length);
        return EncryptOFB.encryptMessage(plainData, broadcastKey);
    }

    // Plain layout: payload, then the marker byte 100; encrypted with the broadcast key.
    private byte[] createEncryptedConnectionModuleData(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        // One byte larger than the app-broadcast cap because there is no app id byte: a 27-byte
        // payload plus the marker byte gives the same 28-byte maximum. Unlike the app variant, an
        // empty payload is rejected.
        if (data.length > 27) {
            LogUtil.e("DeviceMonitorService", "createEncryptedBroadcastData: to long");
            return null;
        }
        int plainLen = data.length + 1;
        byte[] plainData = new byte[plainLen];
        byte[] broadcastKey = this.localDeviceInfo.getBroadcastKey();
        if (broadcastKey == null || broadcastKey.length != 16) {
            LogUtil.i("DeviceMonitorService", new String[]{"createEncryptedBroadcastData:get key error"});
            return null;
        }
        plainData[plainLen - 1] = 100;
        System.arraycopy(data, 0, plainData, 0, data.length);
        return EncryptOFB.encryptMessage(plainData, broadcastKey);
    }

    private void deviceMonitorEnableInternal(boolean isMonitorEnableFlag) {
        LogUtil.i("DeviceMonitorService",
                new String[]{CommonHelpers.concatFlag("deviceMonitorEnableInternal: isMonitorEnableFlag ", isMonitorEnableFlag)});
        if (this.isMonitorEnableFlag == isMonitorEnableFlag) {
            LogUtil.i("DeviceMonitorService", new String[]{"monitor flag has no change."});
            return;
        }
        // A non-primary user is refused before the flag is stored, so a later call with the same
        // value is not swallowed by the no-change check above.
        if (SystemUtils.myUserId() != SystemUtils.getSystemUserFeild()) {
            LogUtil.e("DeviceMonitorService", "No Primary User can't enable monitoring ");
            return;
        }
        this.isMonitorEnableFlag = isMonitorEnableFlag;
        if (isMonitorEnableFlag) {
            // Keep-alive and the factor listener are registered before the thread check, so they
            // stay registered even when that check returns early.
            startPowerKitKeepAlive();
            FactorChangeMonitor.setFactorChangePro(this.context, this.factorChangeProc);
            MonitorStrategy mMonitorStrategy = this.mMonitorStrategy;
            if (mMonitorStrategy != null) {
                mMonitorStrategy.initConditions();
            }
            Thread deviceMonitorThread = this.deviceMonitorThread;
            if (deviceMonitorThread == null || !deviceMonitorThread.isAlive()) {
                LogUtil.e("DeviceMonitorService",
                        "deviceMonitorEnable thread dead: " + this.deviceMonitorThread + ", handler: " + this.handler);
                return;
            }
            // The Wi-Fi auth link is posted before the monitor-switch check, so it is opened even
            // when the switches are off.
            if (FactorChangeMonitor.isWifiNetworkConnected()) {
                postWifiAuthLink(true);
            }
            if (!FactorChangeMonitor.isAllMonitorSwitchOn()) {
                LogUtil.e("DeviceMonitorService", "Monitor switch is off");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[]{"deviceMonitorEnableInternal: post run"});
            this.handler.post(this.monitorInternalRunnable);
        } else {
            FactorChangeMonitor.setFactorChangePro(this.context, null);
            Thread deviceMonitorThread = this.deviceMonitorThread;
            if (deviceMonitorThread == null || !deviceMonitorThread.isAlive()) {
                LogUtil.e("DeviceMonitorService",
                        "deviceMonitorEnable thread dead: " + this.deviceMonitorThread + ", handler: " + this.handler);
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[]{"deviceMonitorEnableInternal: post run"});
            // Posted while the flag is already false, so the runnable runs the disable path.
            // Keep-alive is stopped only afterwards.
            this.handler.post(this.monitorInternalRunnable);
            DeviceMonitorPowerKit mDeviceMonitorPowerKit = this.mDeviceMonitorPowerKit;
            if (mDeviceMonitorPowerKit != null) {
                mDeviceMonitorPowerKit.stopKeepAlive(this);
                this.mDeviceMonitorPowerKit.unRegisterMaintenanceTime(this);
            } else {
                LogUtil.e("DeviceMonitorService", "mDeviceMonitorPowerKit is null");
            }
        }
    }
}
