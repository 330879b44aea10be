package com.hihonor.hwddmp.service;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoForWakeUp;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.IWakeUpCallback;
import com.hihonor.hwddmp.deviceinfo.VerifyCallback;
import com.hihonor.hwddmp.devicemonitor.BrMonitorST;
import com.hihonor.hwddmp.devicemonitor.DeviceMonitor;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.powerkit.PowerKitRequester;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.wakeup.WakeUpTask;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceMonitorService extends Service implements PowerKitRequester {
    private static final byte[] OFFLINE_CODE = new byte[]{0x01, 0x01, 0x01, 0x01};

    private Context context = null;

    private Handler handler = null;

    private boolean swSwitchEnabledFlag = false;

    private BrMonitorST mBrMonitorST = null;

    private AuthManager mAuthManager;

    private DeviceRepository deviceRepo;

    private long curUserID = 0;

    private Map<String, NodeInfo> mBleNodeInfoMap = new HashMap<String, NodeInfo>();

    private boolean isUnlock = true;

    private HandlerThread deviceMonitorThread;

    private final Object foundDevMapLock = new Object();

    private final Object stSwitchLock = new Object();

    private class DeviceMonitorInterFace extends IDeviceMonitorService.Stub {

        @Override
        public void verifyDeviceById(String module, String deviceId, String reqId, String localIp, String localBrMac,
            VerifyCallback cb) {
            if (!isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "no permission");
                return;
            }
            BigDataReporter.reportEntrance(context, "verify", reqId, null, "p_shelf");
            LogUtil.i("DeviceMonitorService", new String[] {"call verifyDeviceById, module is " + module});
            mAuthManager.verifyDeviceById(module, deviceId, reqId, localIp, localBrMac, cb);
        }

        @Override
        public void verifyDeviceCommon(String module, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo,
            String localIp, String localBrMac, VerifyCallback cb) {
            if (!isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "no permission");
                return;
            }
            if (deviceInfo == null) {
                LogUtil.e("DeviceMonitorService", "verifyDeviceCommon: deviceInfo is null");
                return;
            }
            BigDataReporter.ReportMapBuilder reportMapBuilder = new BigDataReporter.ReportMapBuilder();
            reportMapBuilder.setStage("verify").setHonorPrdId(deviceInfo.getProductId()).setModule("p_shelf")
                    .setAndHideUdid(deviceInfo.getDevIdHash());
            BigDataReporter.reportEntrance(context, reportMapBuilder.build());
            LogUtil.i("DeviceMonitorService", new String[] {"call verifyDeviceCommon, module is " + module});
            mAuthManager.verifyDeviceCommon(module, deviceInfo, localIp, localBrMac, cb);
        }

        @Override
        public void verifyDeviceWithUdid(String module, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo, byte type,
            String udid, VerifyCallback cb) {
            if (!isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService",
                    "Failed to verifyDeviceWithUdid for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[] {"call verifyDeviceWithUdid, module is " + module});
            mAuthManager.verifyDeviceWithUdid(module, deviceInfo, type, udid, cb);
        }

        @Override
        public void verifyDeviceWithPin(String module, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo, byte type,
            String pin, VerifyCallback cb) {
            if (!isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService",
                    "Failed to verifyDeviceWithPin for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[] {"call verifyDeviceWithPin, module is " + module});
            mAuthManager.verifyDeviceWithPin(module, deviceInfo, type, pin, cb);
        }

        @Override
        public void verifyDeviceWithConnectInfor(String module, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo,
            String localIp, String localBrMac, VerifyCallback cb) {
            if (!isPermissionCheckOk()) {
                LogUtil.w("DeviceMonitorService", "Failed to verifyDeviceWithConnectInfor "
                    + "for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i("DeviceMonitorService",
                new String[] {"call verifyDeviceWithConnectInfor, module is " + module});
            mAuthManager.verifyDeviceWithConnectInfor(module, deviceInfo, localIp, localBrMac, cb);
        }

        @Override
        public int wakeUpDevices(String module, int mediaType, List<DeviceInfoForWakeUp> deviceInfoList,
            IWakeUpCallback callback) {
            if (!isInterfacePermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to wakeUpDevices for no BUS_SVC_BIND_PERMISSION permission");
                return -9;
            }
            if (TextUtils.isEmpty(module)) {
                LogUtil.e("DeviceMonitorService", "wakeUpDevices: args error");
                return -1;
            }
            updateCurUserID();
            for (DeviceInfoForWakeUp deviceInfo : deviceInfoList) {
                WakeUpTask task = new WakeUpTask(module, mediaType, callback);
                if (!task.setWakeUpInfo(deviceInfo.getUdid(), deviceInfo.getPeerIp(), deviceInfo.getPeerBrMac())) {
                    LogUtil.e("DeviceMonitorService", "wakeUpDevices:no address available, dev:" + task.getUdid());
                    onWakeUpFailed(module, mediaType, task.getUdid(), callback);
                    continue;
                }
                if (curUserID == 0) {
                    LogUtil.e("DeviceMonitorService", "wakeUpDevices:no acconut!");
                    onWakeUpFailed(module, mediaType, task.getUdid(), callback);
                    continue;
                }
                if (!addWakeUpTask(task)) {
                    LogUtil.e("DeviceMonitorService", "wakeUpDevices:addWakeUpTask failed");
                    onWakeUpFailed(module, mediaType, task.getUdid(), callback);
                    continue;
                }
                if (task.getWifiResult()) {
                    LogUtil.i("DeviceMonitorService", new String[] {"wakeUpDevices:start wakeup by wifi"});
                    sendUnicastConRes(module, mediaType, mWakeUpResultCallback, deviceInfo.getPeerIp());
                }
                if (task.getBrResult()) {
                    LogUtil.i("DeviceMonitorService", new String[] {"wakeUpDevices:start wakeup by br"});
                    startWakeUpSTWithMac(module, mediaType, mWakeUpResultCallback, deviceInfo.getPeerBrMac());
                }
            }
            return 0;
        }
    }

    private class DeviceFoundCallBack implements DeviceMonitor.OnDeviceFoundListener {

        private Set<String> ipInVerifies = Collections.synchronizedSet(new HashSet<String>());

        @Override
        public void onDeviceFound(PublishInfo devInfo) {
            try {
                Thread curThread = deviceMonitorThread;
                if (curThread == null) {
                    LogUtil.e("DeviceMonitorService",
                        "onDeviceFound thread null: " + curThread + ", handler: " + handler);
                    return;
                }
                if (!curThread.isAlive()) {
                    LogUtil.e("DeviceMonitorService",
                        "onDeviceFound thread quit: " + curThread + ", handler: " + handler);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i("DeviceMonitorService", new String[] {"device found, type: " + devInfo.getType()});
                        if (devInfo.getType() == 1) {
                            wlanDeviceFound(devInfo);
                        } else if (devInfo.getType() == 2) {
                            bleDeviceFound(devInfo);
                        } else if (devInfo.getType() == 7) {
                            magiclinkCoapDeviceFound(devInfo);
                        } else if (devInfo.getType() == 3) {
                            brDeviceFound(devInfo);
                        } else {
                            LogUtil.e("DeviceMonitorService", "device found, error type: " + devInfo.getType());
                        }
                    }
                });
            } catch (IllegalStateException error) {
                LogUtil.e("DeviceMonitorService", "onDeviceFound error post " + error.getLocalizedMessage());
            }
        }

        private void wlanDeviceFound(PublishInfo deviceInfo) {
            LogUtil.i("DeviceMonitorService", new String[] {"wlanDeviceFound, ip: "
                + DeviceInfoUtils.toBehindHalfStrForPrint(deviceInfo.getIp()) + "  port: "
                + DeviceInfoUtils.toFrontPortStrForPrint(deviceInfo.getPort())});
            boolean isGetNodeInfo = false;
            if (deviceInfo.isSuperBroadcastContained() && isUnlock) {
                processSuperBroadcastData(deviceInfo.getSuperBroadcastData(), deviceInfo.getDeviceIdHash(),
                        deviceInfo.getSuperBroadcastSeq(), deviceInfo.getSuperBroadcastType());
            }
            if (deviceInfo.isNodeInfoContained()) {
                isGetNodeInfo = processNodeInfo(deviceInfo);
                if (!isGetNodeInfo) {
                    return;
                }
            }
            if (!ipInVerifies.add(deviceInfo.getIp())) {
                LogUtil.e("DeviceMonitorService", "onDeviceFound ipInVerifies add fail");
                return;
            }
            try {
                if (TextUtils.isEmpty(deviceInfo.getIp()) || deviceInfo.getPort() <= 0
                    || "0.0.0.0".equals(deviceInfo.getIp())
                    || "127.0.0.1".equals(deviceInfo.getIp())) {
                    LogUtil.e("DeviceMonitorService", "wlanDeviceFound: invalid ip/port");
                    return;
                }
                if (isDeviceVerified(deviceInfo, isGetNodeInfo)) {
                    return;
                }
                LogUtil.i("DeviceMonitorService", new String[] {"device start verify, type: " + deviceInfo.getType()});
                mAuthManager.startVerifyDeviceProgress(deviceInfo, false);
            } finally {
                ipInVerifies.remove(deviceInfo.getIp());
            }
        }

        private void brDeviceFound(PublishInfo deviceInfo) {
            NodeInfo nodeinfo = new NodeInfo(deviceInfo, false, true);
            if (nodeinfo.getNodeId() == null) {
                LogUtil.e("DeviceMonitorService", "Node id is null: brDeviceFound");
                return;
            }
            DeviceInfo repoDevice = getDeviceInfoByUdidHash(deviceInfo.getDeviceIdHash()).orElse(null);
            if (repoDevice != null && repoDevice.hasDiscoveryType(2) && repoDevice.isAccountTrusted()) {
                LogUtil.d("DeviceMonitorService", "BrDeviceFound: " + nodeinfo.getNodeIdStr());
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = deviceInfo.getDeviceIdHash();
                msg.arg1 = 2;
                handlerSelfFinding.sendMessage(msg);
            }
            if (repoDevice != null && repoDevice.hasDiscoveryType(3)) {
                mBrMonitorST.handleBrDiscoverSuccess(deviceInfo.getBrMac());
            } else {
                LogUtil.i("DeviceMonitorService",
                    new String[] {"BrDeviceFound: start to verify " + nodeinfo.getNodeIdStr()});
                mAuthManager.startVerifyDeviceProgress(deviceInfo, true);
            }
        }

        private void bleDeviceFound(PublishInfo deviceInfo) {
            synchronized (stSwitchLock) {
                if (!swSwitchEnabledFlag) {
                    LogUtil.i("DeviceMonitorService.SelfFinding", new String[] {"SuperTerminal switch is disabled,"
                        + " no need to do auth"});
                    return;
                }
            }
            NodeInfo nodeinfo = new NodeInfo(deviceInfo, false, true);
            if (nodeinfo.getNodeId() == null) {
                LogUtil.e("DeviceMonitorService", "Node id is null: bleDeviceFound");
                return;
            }
            LogUtil.i("DeviceMonitorService", new String[] {"onDeviceFound add : " + nodeinfo.toString()});
            synchronized (foundDevMapLock) {
                mBleNodeInfoMap.put(deviceInfo.getDeviceIdHash(), nodeinfo);
            }
            DeviceInfo repoDevice = getDeviceInfoByUdidHash(deviceInfo.getDeviceIdHash()).orElse(null);
            if (repoDevice != null && repoDevice.hasDiscoveryType(2)
                    && repoDevice.isAccountTrusted()) {
                LogUtil.d("DeviceMonitorService", "BleDeviceFound: no need to verify " + nodeinfo.getNodeIdStr());
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = deviceInfo.getDeviceIdHash();
                msg.arg1 = 2;
                handlerSelfFinding.sendMessage(msg);
            } else {
                LogUtil.i("DeviceMonitorService",
                    new String[] {"BleDeviceFound: start to verify " + nodeinfo.getNodeIdStr()});
                mAuthManager.startVerifyDeviceProgress(deviceInfo, true);
            }
        }

        private void magiclinkCoapDeviceFound(PublishInfo deviceInfo) {
            LogUtil.i("DeviceMonitorService", new String[] {"magiclinkCoapDeviceFound, ip: "
                + DeviceInfoUtils.toBehindHalfStrForPrint(deviceInfo.getIp())});
            mAuthManager.startCoapVerifyProgress(deviceInfo);
        }

        private void magiclinkCoapDeviceLost(PublishInfo deviceInfo) {
            LogUtil.i("DeviceMonitorService", new String[] {"magiclinkCoapDeviceLost, ip: "
                + DeviceInfoUtils.toBehindHalfStrForPrint(deviceInfo.getIp())});
            deviceRepo.setDevOffline(deviceInfo.getIp(), 7);
            mAuthManager.removeCommAuthCon(deviceInfo.getIp(), false);
        }

        @Override
        public void onDeviceCheck(final String oldIp) {
            try {
                Thread curThread = deviceMonitorThread;
                if (curThread == null) {
                    LogUtil.e("DeviceMonitorService",
                        "onDeviceCheck thread null: " + curThread + ", handler: " + handler);
                    return;
                }
                if (!curThread.isAlive()) {
                    LogUtil.e("DeviceMonitorService",
                        "onDeviceCheck thread quit: " + curThread + ", handler: " + handler);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceInfo devInfo = deviceRepo.getDeviceInfo(oldIp).orElse(null);
                        if (devInfo == null || !devInfo.isDeviceOnline()) {
                            LogUtil.i("DeviceMonitorService", new String[] {"onDeviceCheck: no device info exist"});
                            return;
                        }
                        if (mAuthManager.verifyOnlineWifiDevice(devInfo)) {
                            LogUtil.i("DeviceMonitorService", new String[] {"onDeviceCheck: remote still online"});
                            return;
                        }
                        LogUtil.i("DeviceMonitorService",
                            new String[] {"onDeviceCheck: old ip check complete, setDeviceOffline"});
                        if (devInfo.hasDiscoveryType(2) || devInfo.hasDiscoveryType(3)) {
                            LogUtil.i("DeviceMonitorService",
                                new String[] {"onDeviceCheck: still has ble/br connection"});
                        } else {
                            deviceRepo.setDeviceOffline(oldIp, true, true);
                        }
                    }
                });
            } catch (IllegalStateException error) {
                LogUtil.e("DeviceMonitorService", "onDeviceCheck error post " + error.getLocalizedMessage());
            }
        }

        @Override
        public void onDeviceLost(final PublishInfo deviceInfo, byte[] extraData) {
            if (Arrays.equals(extraData, OFFLINE_CODE)) {
                // 超级终端下线广播逻辑
                LogUtil.i("DeviceMonitorService", new String[] {"received offline broadcast, set device offline"});
                Message msg = Message.obtain();
                msg.what = 2;
                msg.obj = deviceInfo.getNodeId();
                Bundle bundle = new Bundle();
                bundle.putSerializable("offType", NodeInfo.OfflineType.BOTH);
                msg.setData(bundle);
                handlerSelfFinding.sendMessage(msg);
                return;
            }
            try {
                Thread curThread = deviceMonitorThread;
                if (curThread == null) {
                    LogUtil.e("DeviceMonitorService",
                        "onDeviceLost thread null: " + curThread + ", handler: " + handler);
                    return;
                }
                if (!curThread.isAlive()) {
                    LogUtil.e("DeviceMonitorService",
                        "onDeviceLost thread quit: " + curThread + ", handler: " + handler);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i("DeviceMonitorService", new String[] {"device lost. ip: "
                            + DeviceInfoUtils.toBehindHalfStrForPrint(deviceInfo.getIp())});
                        if (!ipInVerifies.add(deviceInfo.getIp())) {
                            LogUtil.e("DeviceMonitorService", "onDeviceLost ipInVerifies add fail");
                            return;
                        }
                        try {
                            DeviceInfo devInfo = deviceRepo.getDeviceInfo(deviceInfo.getIp()).orElse(null);
                            if (devInfo == null || !devInfo.isDeviceOnline()) {
                                LogUtil.i("DeviceMonitorService", new String[] {"device already offline"});
                                return;
                            }
                            if (deviceInfo.getType() == 7) {
                                magiclinkCoapDeviceLost(deviceInfo);
                                return;
                            }

                            if (extraData == null || extraData.length != OFFLINE_CODE.length) {
                                LogUtil.e("DeviceMonitorService", "peer offlineCode invalid");
                                if (!mAuthManager.verifyOnlineWifiDevice(devInfo)) {
                                    LogUtil.i("DeviceMonitorService",
                                        new String[] {"peer offlineCode invalid device verify error,"
                                        + " set wifi offline"});
                                    clearWifiInfo(devInfo, deviceInfo);
                                    mAuthManager.setWifiDeviceOffline(deviceInfo);
                                }
                            } else {
                                if (devInfo.getOfflineCode() == null
                                    || devInfo.getOfflineCode().length != OFFLINE_CODE.length) {
                                    LogUtil.e("DeviceMonitorService", "devInfo offlineCode invalid");
                                    if (!mAuthManager.verifyOnlineWifiDevice(devInfo)) {
                                        LogUtil.i("DeviceMonitorService",
                                            new String[] {"devInfo offlineCode invalid device verify error,"
                                            + " set offline"});
                                        clearWifiInfo(devInfo, deviceInfo);
                                        mAuthManager.setWifiDeviceOffline(deviceInfo);
                                    }
                                    return;
                                }

                                if (Arrays.equals(extraData, devInfo.getOfflineCode())) {
                                    LogUtil.i("DeviceMonitorService",
                                        new String[] {"device offline code verify ok, set wifi offline"});
                                    clearWifiInfo(devInfo, deviceInfo);
                                    mAuthManager.setWifiDeviceOffline(deviceInfo);
                                } else {
                                    LogUtil.e("DeviceMonitorService",
                                        "device offline code verify fail, do not set offline");
                                }
                            }
                        } finally {
                            ipInVerifies.remove(deviceInfo.getIp());
                        }
                    }
                });
            } catch (IllegalStateException error) {
                LogUtil.e("DeviceMonitorService", "onDeviceLost error post " + error.getLocalizedMessage());
            }
        }
    }
}
