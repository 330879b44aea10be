package com.hihonor.hwddmp.service;
import android.app.Service;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.IWakeUpCallback;
import com.hihonor.hwddmp.devicemonitor.BleMonitor;
import com.hihonor.hwddmp.devicemonitor.CoapMonitor;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.powerkit.PowerKitRequester;
import com.hihonor.hwddmp.servicebus.SuperAppManager;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.EncryptOFB;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.wakeup.WakeUpTask;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Service that watches WLAN, BLE and the ST switch, and routes discovered nodes, broadcast data
 * and wake-up results. Monitor changes go through the handler.
 */
public class DeviceMonitorService extends Service implements PowerKitRequester {

    /**
     * These four bytes are passed to the BLE offline broadcast when the ST switch turns off.
     */
    private static final byte[] OFFLINE_CODE = new byte[] {0x01, 0x01, 0x01, 0x01};
    private DeviceRepository deviceRepo;
    private DeviceInfo localDeviceInfo;
    private AuthManager mAuthManager;
    private final Object selfFindingLock = new Object();
    private final Object stSwitchLock = new Object();
    private CoapMonitor mCoapMonitor = null;
    private BleMonitor mBleMonitor = null;
    private Handler handler = null;
    private static boolean mIsConnect = false;
    private PublishInfo publishInfo = null;
    private static String lastLocalIp = null;
    private static String offLineLocalIp = null;

    /**
     * Guarded by stSwitchLock. It starts false, so nodes are rejected until the switch is reported
     * on.
     */
    private boolean swSwitchEnabledFlag = false;
    /**
     * Starts true. The shown code only ever sets it to false, in onHonorAccountLogout.
     */
    private boolean honorAccountReadyFlag = true;
    private long curUserID = 0;

    /**
     * 5 * 1000 = 5000 fits in a short, whose maximum is 32767. A constant above that will not
     * compile here.
     */
    private static short BLE_ADV_DURATION_ACTIVE = 5 * 1000;

    private List<WakeUpTask> mWakeUpTaskList = new ArrayList<>();

    /**
     * The BLE and WLAN node maps are read and written only under foundDevMapLock.
     */
    private Map<String, NodeInfo> mBleNodeInfoMap = new HashMap<>();

    private Map<String, NodeInfo> mWlanNodeInfoMap = new HashMap<>();

    private SelfFindingMonitor selfFindingMonitor = null;

    private boolean coapMonitorInitialized = false;

    private final Object foundDevMapLock = new Object();

    private void postEnableMonitor(final boolean isEnable) {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // mIsConnect is static and written only inside posted runnables, so its writes
                    // happen on the handler's thread.
                    mIsConnect = isEnable;
                    monitorPostRun(isEnable);
                }
            });
        } catch (IllegalStateException e) {
            // A failed post is only logged and the state change is dropped.
            LogUtil.e("DeviceMonitorService", "enableMonitor error post " + e.getLocalizedMessage());
        }
    }

    private void postBluetoothChanged(final boolean isEnable) {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isEnable) {
                        LogUtil.i("DeviceMonitorService", "start ble monitor ");
                        startBleMonitor();
                    } else {
                        LogUtil.i("DeviceMonitorService", "stop ble monitor");
                        stopBleMonitor();
                    }
                }
            });
        } catch (IllegalStateException e) {
            LogUtil.e("DeviceMonitorService", "postBluetoothChanged error post " + e.getLocalizedMessage());
        }
    }

    private void postEnableWifiMonitor(final boolean isEnable) {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mIsConnect = isEnable;
                    if (isEnable) {
                        // The address swap only runs on enable. On the first enable,
                        // offLineLocalIp is filled by setLocalLastIp and copied into lastLocalIp.
                        // On later enables, the previous lastLocalIp is kept in offLineLocalIp
                        // before a fresh address is read. On disable, both fields stay as they
                        // are.
                        if (TextUtils.isEmpty(offLineLocalIp)) {
                            setLocalLastIp();
                            lastLocalIp = offLineLocalIp;
                        } else {
                            offLineLocalIp = lastLocalIp;
                            lastLocalIp = getDeviceIp();
                        }
                    }
                    // The monitor starts only for an enable that has an address. An enable without
                    // an address stops the monitor, the same as a disable.
                    if (!TextUtils.isEmpty(lastLocalIp) && isEnable) {
                        LogUtil.i("DeviceMonitorService", "start wifi monitor ");
                        startWifiMonitor(lastLocalIp);
                    } else {
                        LogUtil.i("DeviceMonitorService", "ip is null, stop wifi monitor");
                        stopWifiMonitor();
                    }
                }
            });
        } catch (IllegalStateException e) {
            LogUtil.e("DeviceMonitorService", "postEnableWifiMonitor error post " + e.getLocalizedMessage());
        }
    }

    private void postDeviceInfoChange(final int type) {
        deviceRepo.postDeviceInfoChanged(localDeviceInfo.getDeviceId(), type);
    }

    private void postWifiAuthLink(final boolean isEnable) {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mIsConnect = isEnable;
                    String ip = "";
                    // ip stays empty when disabling, so the branch below always closes the link.
                    if (isEnable) {
                        ip = getDeviceIp();
                    }
                    if (!TextUtils.isEmpty(ip) && isEnable) {
                        LogUtil.i("DeviceMonitorService", "open wifi auth link");
                        openWifiAuthLink(ip);
                    } else {
                        LogUtil.i("DeviceMonitorService", "ip is null, stop wifi auth link");
                        closeWifiAuthLink();
                    }
                }
            });
        } catch (IllegalStateException e) {
            LogUtil.e("DeviceMonitorService", "postWifiAuthLink error post " + e.getLocalizedMessage());
        }
    }

    private void openWifiAuthLink(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return;
        }
        if (FactorChangeMonitor.isWifiNetworkConnected()) {
            // The IP is stored before publish info is fetched. If that fetch returns null, the IP
            // stays set but the port is left unchanged.
            localDeviceInfo.setDeviceIp(ip);
            LogUtil.i("DeviceMonitorService","openWifiAuthLink: init publish info");
            publishInfo = mAuthManager.getWifiPublishInfo();
            if (publishInfo == null) {
                LogUtil.e("DeviceMonitorService", "get publishInfo fail");
                return;
            }
            LogUtil.i("DeviceMonitorService","openWifiAuthLink info: " +
                DeviceInfoUtils.toBehindHalfStrForPrint(ip) + "  " +
                DeviceInfoUtils.toFrontPortStrForPrint(publishInfo.getPort()));
            // The same port goes to both the local device info and the shared server port, keeping
            // them in step.
            localDeviceInfo.setDevicePort(publishInfo.getPort());
            DeviceInfoUtils.setDeviceServerPort(publishInfo.getPort());
        }
    }

    private boolean processNodeInfo(PublishInfo publishInfo) {
        // The flag is read under stSwitchLock, which onSTSwitchStateChanged holds while changing
        // it. The lock is released before the map insert, which uses foundDevMapLock.
        synchronized (stSwitchLock) {
            if (!swSwitchEnabledFlag) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "SuperTerminal switch is disabled, no need to do auth");
                return false;
            }
        }
        NodeInfo nodeInfo = new NodeInfo(publishInfo, true, false);
        if (nodeInfo.getNodeId() == null) {
            LogUtil.e("DeviceMonitorService", "Node id is null: wlanDeviceFound");
            return false;
        }
        LogUtil.i("DeviceMonitorService", "onDeviceFound add : " + nodeInfo.toString());
        synchronized (foundDevMapLock) {
            // Keyed by device id hash, so a later publish for the same hash replaces the earlier
            // node.
            mWlanNodeInfoMap.put(publishInfo.getDeviceIdHash(), nodeInfo);
        }
        return true;
    }

    private void processSelfFindingDevice(PublishInfo publishInfo) {
        LogUtil.i("DeviceMonitorService", "the same device found");
        String neDevId = publishInfo.getDeviceIdHash();
        if (neDevId != null) {
            Message deviceNetworkMessage = Message.obtain();
            deviceNetworkMessage.what = 1;
            deviceNetworkMessage.obj = neDevId;
            // arg1 1 is the value that onNewDevicePassAuth treats as the WLAN path. A null hash
            // sends no message.
            deviceNetworkMessage.arg1 = 1;
            handlerSelfFinding.sendMessage(deviceNetworkMessage);
        }
    }

    private void processSuperBroadcastData(String data, String fid, byte seq, byte branchId) {
        if (TextUtils.isEmpty(data)) {
            LogUtil.e("DeviceMonitorService", "processSuperBroadcastData error: data is null");
            return;
        }
        // Malformed Base64 throws IllegalArgumentException from the decoder out of this method.
        byte[] bleData = Base64.getDecoder().decode(data);
        ReportConstructErrorType reportFactory = new ReportConstructErrorType();
        // The start event is reported before the listener check, so it is recorded even when no
        // listener is set.
        reportFactory.reportSuperBroadcastEvent(ReportEvent.SuperBroadcastEventCode.START_BLE_BROADCAST.getEventCode(),
                CommonUtils.toSecureStringDeviceID(fid), seq);
        LogUtil.e("DeviceMonitorService", "processSuperBroadcastData: coap revceive seq:" + seq);
        if (bleSuperBroadcastListener != null) {
            bleSuperBroadcastListener.onDataReceived(fid, seq, branchId, bleData);
        } else {
            LogUtil.e("DeviceMonitorService", "no listener error!");
        }
    }

    private void processConnectionModuleData(byte datalen, byte[] data, String fid) {
        DeviceInfo deviceInfo = getDeviceInfoByUdidHash(fid).orElse(null);
        if (deviceInfo == null) {
            Utils.logi("DeviceMonitorService", "processAppData:no device: devHash is :" + fid);
            return;
        }
        byte[] key = deviceInfo.getBroadcastKey();
        // Only a 16-byte broadcast key is accepted. A missing device or a bad key is only logged.
        // Decrypt failures, by contrast, are also reported as DECRYPT_ERROR.
        if (key == null || key.length != 16) {
            Utils.logi("DeviceMonitorService", "processAppData:get key error");
            return;
        }
        data = EncryptOFB.decryptMessage(data, key);
        if (!checkDataAvailable(data)) {
            Utils.logi("DeviceMonitorService", "processAppData: check data failed");
            ReportConstructErrorType reportFactory = new ReportConstructErrorType();
            reportFactory.reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.DECRYPT_ERROR.getErrorCode());
            return;
        }
        if (data.length < 1) {
            Utils.logi("DeviceMonitorService", "processAppData: data length invalid");
            return;
        }
        byte[] inputData = new byte[data.length - 1];
        System.arraycopy(data, 0, inputData, 0, inputData.length);
    }

    private void processServiceData(byte datalen, byte[] data, String fid) {
        DeviceInfo deviceInfo = getDeviceInfoByUdidHash(fid).orElse(null);
        if (deviceInfo == null) {
            Utils.logi("DeviceMonitorService", "processServiceData:" + "no device:" + fid);
            return;
        }
        byte[] key = deviceInfo.getBroadcastKey();
        if (key == null || key.length != 16) {
            Utils.logi("DeviceMonitorService", "processServiceData: get key error");
            return;
        }
        data = EncryptOFB.decryptMessage(data, key);
        if (!checkDataAvailable(data)) {
            Utils.logi("DeviceMonitorService", "processServiceData: check data failed");
            ReportConstructErrorType reportFactory = new ReportConstructErrorType();
            reportFactory.reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.DECRYPT_ERROR.getErrorCode());
            return;
        }
        // Masking turns the signed byte into 0..255, so byte -1 becomes app id 255 rather than -1.
        int appId = data[0] & 0xff;
        String pkgName = SuperAppManager.getInstance().getPkgNameByAppId(appId);
        if (pkgName == null || pkgName.isEmpty()) {
            Utils.logi("DeviceMonitorService", "processServiceData: can not find pkgname by appid:" + appId);
            return;
        }
        String serviceName = SuperAppManager.getInstance().getServiceNameByAppId(appId);
        if (serviceName == null || serviceName.isEmpty()) {
            Utils.loge("DeviceMonitorService", "processServiceData: can not find service");
            return;
        }
        Utils.logi("DeviceMonitorService", "start bindRemoteService :" + serviceName);
        // Only a bind failure is reported. A missing package or service name is just logged.
        if (!SuperAppManager.getInstance().startBindService(pkgName, serviceName)) {
            ReportConstructErrorType reportFactory = new ReportConstructErrorType();
            reportFactory.reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.BIND_SERVICE_FAILED.getErrorCode());
            Utils.logi("DeviceMonitorService", "bindRemoteService, service not found or has no permission");
        }
    }

    private void processAppData(byte datalen, byte[] data, String fid) {
        DeviceInfo deviceInfo = getDeviceInfoByUdidHash(fid).orElse(null);
        if (deviceInfo == null) {
            Utils.logi("DeviceMonitorService", "processAppData:no device: devHash is :" + fid);
            return;
        }
        byte[] key = deviceInfo.getBroadcastKey();
        if (key == null || key.length != 16) {
            Utils.logi("DeviceMonitorService", "processAppData:get key error");
            return;
        }
        data = EncryptOFB.decryptMessage(data, key);
        if (!checkDataAvailable(data)) {
            Utils.logi("DeviceMonitorService", "processAppData: check data failed");
            ReportConstructErrorType reportFactory = new ReportConstructErrorType();
            reportFactory.reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.DECRYPT_ERROR.getErrorCode());
            return;
        }
        int appId = data[0] & 0xff;
        String pkgName = SuperAppManager.getInstance().getPkgNameByAppId(appId);
        if (pkgName == null || pkgName.isEmpty()) {
            Utils.logi("DeviceMonitorService", "processAppData: can not find pkgname by appid:" + appId);
            return;
        }
        // payload sits between the leading app id and the trailing byte
        if (data.length < 2) {
            Utils.logi("DeviceMonitorService", "processAppData: data length invalid");
            return;
        }
        // For a 10-byte decrypted buffer, bytes 1 to 8 are copied into an 8-byte payload.
        byte[] inputData = new byte[data.length - 2];
        System.arraycopy(data, 1, inputData, 0, inputData.length);
        notifyBroadcastReceiveData(pkgName, inputData);
    }

    private void onWakeUpResult(String did, int scanSource, int scanPath, boolean success, String ip) {
        synchronized (mWakeUpTaskList) {
            Iterator<WakeUpTask> iter = mWakeUpTaskList.iterator();
            while (iter.hasNext()) {
                WakeUpTask wakeUpTask = iter.next();
                if (wakeUpTask.equals(did, scanSource, scanPath, ip)) {
                    IWakeUpCallback callback = wakeUpTask.getCallback();
                    if (success) {
                        Utils.logi("DeviceMonitorService", "onWakeUpResult: true");
                        // The iterator's remove is used so tasks can be dropped during the loop
                        // without a ConcurrentModificationException. Every matching task is
                        // handled, not just the first. Callbacks run while the list lock is held.
                        iter.remove();
                        try {
                            callback.onWakeUp(did, scanSource, wakeUpTask.getUdid());
                        } catch (RemoteException e) {
                            Utils.loge("DeviceMonitorService", "RemoteException: " + e.getMessage());
                        }
                        continue;
                    }
                    // When judgeStatus returns true, the task stays in the list and no callback
                    // fires for this result.
                    boolean userCancel = wakeUpTask.judgeStatus(scanPath);
                    if (!userCancel) {
                        Utils.logi("DeviceMonitorService", "onWakeUpResult: false");
                        iter.remove();
                        onWakeUpFailed(did, scanSource, wakeUpTask.getUdid(), callback);
                    }
                }
            }
        }
    }

    private void onWakeUpFailed(String did, int scanSource, String udidHash, IWakeUpCallback callback) {
        try {
            callback.onWakeUpFailed(did, scanSource, udidHash);
        } catch (RemoteException e) {
            Utils.loge("DeviceMonitorService", "RemoteException: " + e.getMessage());
        }
    }

    private void onSTSwitchStateChanged(boolean isOn) {
        // Enable and disable run under stSwitchLock so processNodeInfo never sees the flag
        // mid-change.
        synchronized (stSwitchLock) {
            if (isOn) {
                onSTSwitchEnabled();
            } else {
                onSTSwitchDisabled();
            }
        }
    }

    private void onSTSwitchEnabled() {
        LogUtil.i("DeviceMonitorService.SelfFinding", "ST switch is enabled from now");
        if (mCoapMonitor != null) {
            mCoapMonitor.setSuperTerminalSwitchState(true);
        }
        swSwitchEnabledFlag = true;
        localDeviceInfo.setSelfFinding(true);
        updateSelfFindingMonitor();
    }

    private void onSTSwitchDisabled() {
        LogUtil.i("DeviceMonitorService.SelfFinding", "ST switch is disabled from now");
        if (mCoapMonitor != null) {
            // The offline CoAP and BLE broadcasts go out before the flag is cleared and self
            // finding is updated.
            mCoapMonitor.setSuperTerminalSwitchState(false);
            mCoapMonitor.sendOfflineBroadcast();
        }
        if (mBleMonitor != null && selfFindingMonitor != null) {
            NodeInfo selfInfo = selfFindingMonitor.getSelfInfo();
            if (selfInfo != null) {
                // The current user id is written into the self info before it is advertised.
                selfInfo.setUserId(curUserID);
                mBleMonitor.startOfflineBroadcastST(this.startDiscoveryListener, selfInfo, BLE_ADV_DURATION_ACTIVE, OFFLINE_CODE);
            } else {
                LogUtil.e("DeviceMonitorService","self info is null");
            }
        } else {
            LogUtil.e("DeviceMonitorService","bleMonitor or selfFindingMonitor is null");
        }

        // The channel close comes after the self finding update, matching the logout path.
        swSwitchEnabledFlag = false;
        localDeviceInfo.setSelfFinding(false);
        updateSelfFindingMonitor();
        BusManager.closeSTChannelForSave();
    }

    private void onWlanStateChanged(Intent intent) {
        if (intent == null) {
            LogUtil.e("DeviceMonitorService.SelfFinding", "onBLEStateChanged: intent is null");
            return;
        }

        NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // Only CONNECTED and DISCONNECTED are acted on. Every other state is logged and ignored.
        if (NetworkInfo.State.CONNECTED.equals(ni.getState())) {
            LogUtil.i("DeviceMonitorService.SelfFinding", "Wifi is connected");
            synchronized (selfFindingLock) {
                // The CoAP monitor is re-enabled only if it never initialized. The broadcast below
                // is sent on every connect.
                if (!coapMonitorInitialized) {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "CoAP monitor is not ready, initialize it again");
                    postEnableWifiMonitor(true);
                }
            }
            sendBoadcastOnSwitchStateChanging();
        } else if (NetworkInfo.State.DISCONNECTED.equals(ni.getState())) {
            LogUtil.i("DeviceMonitorService.SelfFinding", "Wifi is disconnected");
            if (selfFindingMonitor == null) {
                LogUtil.e("DeviceMonitorService.SelfFinding", "selfFindingMonitor is null");
                return;
            }
            selfFindingMonitor.onSelfFindingPathTurnedOff(true);
        } else {
            LogUtil.w("DeviceMonitorService.SelfFinding", "Invalid wlan state");
            return;
        }
    }

    private void onHonorAccountLogout() {
        LogUtil.i("DeviceMonitorService.SelfFinding", "Honor account log out from now");
        // The flag is cleared before updateSelfFindingMonitor so the update sees the logged-out
        // state. The ST channel is closed last.
        honorAccountReadyFlag = false;
        updateSelfFindingMonitor();
        BusManager.closeSTChannelForSave();
    }

    private void onNewDevicePassAuth(String neDevId, int networkType) {
        if (neDevId == null) {
            LogUtil.e("DeviceMonitorService.SelfFinding", "Device hash id is null, plz check it");
            return;
        }
        synchronized (foundDevMapLock) {
            NodeInfo authedDecInfo = new NodeInfo();
            try {
                // The networkType values match the maps: 2 reads the BLE map and 1 reads the WLAN
                // map. Any other value returns without notifying.
                switch(networkType) {
                    case 2: // found over BLE
                        if (mBleNodeInfoMap.get(neDevId) == null) {
                            LogUtil.e("DeviceMonitorService.SelfFinding", "Node is not in BLE map yet: " + neDevId);
                            return;
                        }
                        // The notified node is the deepClone result, not the map entry. The entry
                        // is not removed after auth, so a repeated auth for the same hash finds it
                        // again.
                        Object authedNodeObj = mBleNodeInfoMap.get(neDevId).deepClone();
                        if (!(authedNodeObj instanceof NodeInfo)) {
                            LogUtil.e("DeviceMonitorService.SelfFinding", "authedNodeObj is not NodeInfo:BLE path");
                            return;
                        }
                        authedDecInfo = (NodeInfo) authedNodeObj;
                        break;
                    case 1: // found over WLAN
                        if (mWlanNodeInfoMap.get(neDevId) == null) {
                            LogUtil.e("DeviceMonitorService.SelfFinding", "Node is not in Wlan map yet: " + neDevId);
                            return;
                        }
                        Object tmp = mWlanNodeInfoMap.get(neDevId).deepClone();
                        if (!(tmp instanceof NodeInfo)) {
                            LogUtil.e("DeviceMonitorService.SelfFinding", "authedNodeObj is not NodeInfo:WLan path");
                            return;
                        }
                        authedDecInfo = (NodeInfo) tmp;
                        break;
                    default:
                        LogUtil.w("DeviceMonitorService.SelfFinding", "Found path is invalid: " + networkType);
                        return;
                }
            } catch (IOException e) {
                LogUtil.e("DeviceMonitorService.SelfFinding", "IOException: " + e.getMessage());
            } catch (ClassNotFoundException e) {
                LogUtil.e("DeviceMonitorService.SelfFinding", "ClassNotFoundException: " + e.getMessage());
            }
            if (authedDecInfo == null) {
                LogUtil.e("DeviceMonitorService.SelfFinding", "authedDecInfo is null");
                return;
            } else {
                LogUtil.d("DeviceMonitorService.SelfFinding", "New dev pass auth : " + neDevId);
                notifySelfFindingMonitor(authedDecInfo);
                return;
            }
        }
    }

}
