package com.hihonor.hwddmp.authmanager;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.authconnection.CommonAuthConnection;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.ddmpdfx.WiFiReportKey;
import com.hihonor.hwddmp.ddmpdfx.WifiDateReport;
import com.hihonor.hwddmp.deviceinfo.BasicInfo;
import com.hihonor.hwddmp.deviceinfo.CommonCallback;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.VerifyCallback;
import com.hihonor.hwddmp.devicemonitor.MLinkMqttMonitor;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.discover.Capability;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.ExchangeMedium;
import com.hihonor.hwddmp.discover.InnerDiscoveryCallback;
import com.hihonor.hwddmp.discover.MopriaDiscovery;
import com.hihonor.hwddmp.discover.ProtocolShelfDiscovery;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.hwddmp.servicebus.sheerchannel.SheerChannelManager;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import unnamed.CommonHelpers;
import unnamed.DiscoveryTimeoutTask;
import unnamed.ExecutorThreadFactory;
import unnamed.StartProgressTask;
import unnamed.TextBuilders;
import unnamed.VerifyRequestTask;

/**
 * Runs device verification for COAP, P2P, BLE, BR and LAN, and keeps cloud-reported third-party
 * devices in cloudDeviceExtInfoMap under cloudDeviceLock.
 */
public class AuthManager implements Handler.Callback {

    /**
     * Shared across all instances. Each discovery in verifyDeviceById takes the next value, so two
     * discoveries in one call get ids such as 5 and 6.
     */
    private static int subscribeId;

    private IDeviceVerifyListener mDeviceVerifyListener;

    private Handler mVerifyHandler;

    private final Lock readLock = keyLock.readLock();

    private Context mContext = null;

    private DoubleHashMap mCommonAuthConnMap = new DoubleHashMap();

    private HashMap<String, MLinkMqttMonitor.CloudDevChangedInfo> cloudDeviceExtInfoMap = new HashMap<>();

    private boolean cloudDeviceReady = false;

    private final Object cloudDeviceLock = new Object();

    /**
     * One thread runs discoverFailTask for both the found-device path and the 5000 ms timeout, so
     * the two runs never overlap.
     */
    final ScheduledExecutorService stopDiscoveryExecutor =
            Executors.newSingleThreadScheduledExecutor(new ExecutorThreadFactory(0));

    /**
     * Adds a pass callback that carries the discovery type and a full DeviceInfo. It is used when
     * an existing connection or cloud record lets verification be skipped.
     */
    private interface VerifyCallbackInner extends VerifyCallback {
        @Override
        void onDeviceVerifyFail(String reason) throws RemoteException;

        @Override
        void onDeviceVerifyPass(BasicInfo basicInfo) throws RemoteException;

        void  onDeviceVerifyPassInner(int discoverType, DeviceInfo devInfo);
    }

    /**
     * Verifies a device announced over COAP. A live connection is reused if present; otherwise,
     * once cloud data is ready, the device is either matched to a known cloud device on the same
     * network or queued for full verification as type 4.
     */
    public void startCoapVerifyProgress(PublishInfo info, VerifyCallbackInner callback) {
        mVerifyHandler.post(new StartProgressTask());
        long seq = GlobalSeq.getSeq(false);
        LogUtil.i("AuthManager","start Coap Verify Progress seq:"+seq);

        WiFiReportKey reportKey = new WiFiReportKey(String.valueOf(seq), "verify");
        WifiDateReport.getInstance().save(reportKey, info.getDeviceIdHash());

        // Both a null and an empty auth code id mean the old verification.
        boolean isNewVerify = info.getAuthCodeId() != null && !info.getAuthCodeId().isEmpty(); //是否为新认证方式
        int exitRootIdx = info.getRootKeyIndex();

        LogUtil.i("AuthManager", "startCoapVerifyProgress rootKeyIndex:" + exitRootIdx + ", isNewVersion:" + isNewVerify);

        // A new-style publish with root key index 0 goes to verifyWithRestartDevice before any
        // other step, so connection reuse and the cloud readiness wait are both skipped.
        if (isNewVerify && exitRootIdx == 0) {
            verifyWithRestartDevice(info, callback, reportKey, seq);
            return;
        }

        CommonAuthConnection commonAuthConnection = getAuthConnByPublishInfo(info, false);
        // Only a connection in state 4 is reused. In any other state, or with no connection at
        // all, the flow goes on to a fresh verification.
        if (commonAuthConnection != null && (commonAuthConnection.getConnectionState() == 4)) {
            if (commonAuthConnection.getConnectionState() == 4) {
                String udid = commonAuthConnection.getDeviceUdid();
                // curDev may be absent. The report then carries null udid and name, while the peer
                // info from the connection is still passed on.
                DeviceInfo curDev = mDeviceVerifyListener.getDeviceInfo(udid).orElse(null);
                //Add cloudDevId to peer device.
                if (curDev != null && !TextUtils.isEmpty(curDev.getCloudDevId())) {
                    commonAuthConnection.getPeerDeviceInfo().setCloudDevId(curDev.getCloudDevId());
                }

                callback.onDeviceVerifyPassInner(7, commonAuthConnection.getPeerDeviceInfo());
                LogUtil.i("AuthManager", "coap verify success,no need to verify again");

                LinkedHashMap<String, String> map = new BigDataReporter.ReportMapBuilder().setAndHideUdid(curDev==null ? null : curDev.getDeviceUdid()).setDeviceName(curDev==null ? null : curDev.getDeviceName()).build();
                WifiDateReport.getInstance().addReportData(reportKey, map);
                WifiDateReport.getInstance().reportSuccess(reportKey, mContext);
            }
            return;
        }

        // Until cloud device data is ready, the publish is parked in the COAP wait queue and the
        // method returns. The report saved under this seq stays open and is not reported.
        synchronized (this.cloudDeviceLock) {
            if (!cloudDeviceReady) {
                LogUtil.e("AuthManager", "startCoapVerifyProgress cloudDeviceReady false");
                offerCoapWaitQueue(info);
                return;
            }
        }

        // New-style verification needs a cloud record matching both the device id hash and the
        // auth code id. Without one, the attempt ends here without queueing.
        if (isNewVerify) {
            MLinkMqttMonitor.CloudDevChangedInfo cloudDevChangedInfo = getCloudInfoByUdidAndAuthCodeId(info.getDeviceIdHash(), info.getAuthCodeId());
            if (cloudDevChangedInfo == null) {
                WifiDateReport.getInstance().reportSuccess(reportKey, mContext);
                return;
            } else {
                String deviceUdid = cloudDevChangedInfo.getUdid();
                DeviceInfo curDev = mDeviceVerifyListener.getDeviceInfo(deviceUdid).orElse(null);
                if (curDev != null) {
                    //rootKeyIndex相同且本地WiFi相同就认为是同一网络
                    boolean isSameRootKey = (curDev.getExistRootKeyIdx() == exitRootIdx) && exitRootIdx != -1;
                    String selfIp = SystemUtils.getLocalWifiIp();
                    LogUtil.i("AuthManager", "startCoapVerifyProgress, rootKeyIndex:" + exitRootIdx + ", devInfo.Indx:" + curDev.getExistRootKeyIdx());
                    if (isSameRootKey && TextUtils.equals(selfIp, curDev.getLocalWifiIp())) {
                        curDev.setDiscoveryType(7, true);
                        // Type 14 is added only when a session port above zero is known.
                        if (curDev.getSessionPort() > 0) {
                            curDev.setDiscoveryType(14, true);
                        }
                        curDev.setDeviceOnline(true);

                        // IP and port are taken from this publish before the connection and
                        // keepalive are created, so both use the address just announced.
                        curDev.setDeviceIp(info.getIp());
                        curDev.setDevicePort(info.getPort());

                        createCommonAuthConn(info.getIp(), curDev, 7);
                        mDeviceVerifyListener.onDeviceVerified(curDev, 7);
                        createMLinkCoapKeepalive(7, info.getIp(), info.getPort());

                        LinkedHashMap<String, String> map = new BigDataReporter.ReportMapBuilder().setDeviceName(curDev.getDeviceName()).setAndHideUdid(curDev.getDeviceUdid()).build();
                        WifiDateReport.getInstance().addReportData(reportKey, map);
                        WifiDateReport.getInstance().reportSuccess(reportKey, mContext);
                        return;
                    }
                }
            }
        } else if (!isSameUserDevice(info.getDeviceIdHash())) {
            //Old verify only goes on for same-user devices.
            WifiDateReport.getInstance().reportSuccess(reportKey, mContext);
            return;
        }

        // The entrance report is made only on the path that queues a full verification.
        WifiDateReport.getInstance().reportEntrance(reportKey, mContext, info.getProductId(), null);

        String mapKey = getMapKeyByPublishInfo(info);
        offerVerifyWaitQueue(mapKey, seq, info, callback, (byte) 4, null);
    }

    /**
     * Returns false for a null info or any type other than 1, 2 or 3. Type 4, used for P2P in
     * verifyDevice, is not handled here.
     */
    public boolean startVerifyDeviceProgress(PublishInfo deviceInfo, boolean addListener) {
        if (deviceInfo == null) {
            LogUtil.e("AuthManager", "startVerifyDeviceProgress: info is null");
            return false;
        }

        LogUtil.i("AuthManager", "startVerifyDeviceProgress, ip : " + DeviceInfoUtils.toBehindHalfStrForPrint(deviceInfo.getIp()));

        int authType = deviceInfo.getType();
        switch (authType) {
            case 1:
                return startWifiDeviceVerify(deviceInfo);
            case 2:
            case 3:
                return startCommonDeviceVerify(deviceInfo, addListener);
            default:
                LogUtil.w("AuthManager", "no such auth type");
                return false;
        }
    }

    /**
     * Removes only the cloud record. The device already in the repository is left unchanged.
     */
    public void thirdDeviceDelete(List<MLinkMqttMonitor.CloudDevChangedInfo> devList) {
        if (devList == null || devList.size() == 0) {
            LogUtil.e("AuthManager", "thirdDeviceDelete devList null");
            return;
        }

        synchronized (this.cloudDeviceLock) {
            for (MLinkMqttMonitor.CloudDevChangedInfo cloudInfo : devList) {
                String cloudeDeviceId = cloudInfo.getCloudDeviceId();
                if (TextUtils.isEmpty(cloudeDeviceId)) {
                    LogUtil.e("AuthManager", "thirdDeviceDelete cloudeDeviceId null");
                    continue;
                }

                LogUtil.i("AuthManager", "thirdDeviceDelete cloudDevId:" + CommonUtils.toSecureStringDeviceID(cloudeDeviceId));

                if (this.cloudDeviceExtInfoMap.containsKey(cloudeDeviceId)) {
                    this.cloudDeviceExtInfoMap.remove(cloudeDeviceId);
                } else {
                    LogUtil.e("AuthManager", "thirdDeviceDelete no device");
                }
            }
        }
    }

    /**
     * Only the cached online flag is cleared. Unlike the online path, no listener is told.
     */
    public void thirdDeviceOffline(List<MLinkMqttMonitor.CloudDevChangedInfo> devList) {
        if (devList == null || devList.size() == 0) {
            LogUtil.e("AuthManager", "thirdDeviceOffline devList null");
            return;
        }

        synchronized (this.cloudDeviceLock) {
            for (MLinkMqttMonitor.CloudDevChangedInfo cloudInfo : devList) {
                String cloudeDeviceId = cloudInfo.getCloudDeviceId();
                if (TextUtils.isEmpty(cloudeDeviceId)) {
                    LogUtil.e("AuthManager", "thirdDeviceOffline cloudeDeviceId null");
                    continue;
                }

                LogUtil.i("AuthManager", "thirdDeviceOffline cloudDevId:" + CommonUtils.toSecureStringDeviceID(cloudeDeviceId));

                if (!this.cloudDeviceExtInfoMap.containsKey(cloudeDeviceId)) {
                    LogUtil.e("AuthManager", "thirdDeviceOffline no device register");
                    continue;
                }

                MLinkMqttMonitor.CloudDevChangedInfo cloudDeviceInfo = this.cloudDeviceExtInfoMap.get(cloudeDeviceId);
                if (cloudDeviceInfo == null) {
                    LogUtil.e("AuthManager", "thirdDeviceOffline cloudDeviceInfo null");
                    continue;
                }

                cloudDeviceInfo.setOnLine(false);
                this.cloudDeviceExtInfoMap.put(cloudeDeviceId, cloudDeviceInfo);
            }
        }
    }

    public void thirdDeviceOnline(List<MLinkMqttMonitor.CloudDevChangedInfo> devList) {
        if (devList == null || devList.size() == 0) {
            LogUtil.e("AuthManager", "thirdDeviceOnline devList null");
            return;
        }

        synchronized (this.cloudDeviceLock) {
            for (MLinkMqttMonitor.CloudDevChangedInfo cloudInfo : devList) {
                String cloudeDeviceId = cloudInfo.getCloudDeviceId();
                if (TextUtils.isEmpty(cloudeDeviceId)) {
                    LogUtil.e("AuthManager", "thirdDeviceOnline cloudeDeviceId null");
                    continue;
                }

                LogUtil.i("AuthManager", "thirdDeviceOnline cloudDevId:" + CommonUtils.toSecureStringDeviceID(cloudeDeviceId));

                if (!this.cloudDeviceExtInfoMap.containsKey(cloudeDeviceId)) {
                    LogUtil.e("AuthManager", "thirdDeviceOnline no device register");
                    continue;
                }

                MLinkMqttMonitor.CloudDevChangedInfo cloudDeviceInfo = this.cloudDeviceExtInfoMap.get(cloudeDeviceId);
                if (cloudDeviceInfo == null) {
                    LogUtil.e("AuthManager", "thirdDeviceOnline cloudDeviceInfo null");
                    continue;
                }

                cloudDeviceInfo.setOnLine(true);
                this.cloudDeviceExtInfoMap.put(cloudeDeviceId, cloudDeviceInfo);

                // The repository is looked up by the cloud device id, not by a udid.
                DeviceInfo repoDeviceInfo = mDeviceVerifyListener.getDeviceInfo(cloudeDeviceId).orElse(null);

                if (repoDeviceInfo == null) {
                    LogUtil.e("AuthManager", "thirdDeviceOnline no device in repo");
                    continue;
                }

                repoDeviceInfo.setDiscoveryType(9, true);
                repoDeviceInfo.setDeviceOnline(true);

                mDeviceVerifyListener.onDeviceVerified(repoDeviceInfo, 9);
            }
        }
    }

    /**
     * An entry needs both a cloud device id and a partner id. A repeated id overwrites the earlier
     * record, and listener calls run while cloudDeviceLock is held.
     */
    public void thirdDeviceRegister(List<MLinkMqttMonitor.CloudDevChangedInfo> devList) {
        if (devList == null || devList.size() == 0) {
            LogUtil.e("AuthManager", "thirdDeviceRegister devList null");
            return;
        }

        synchronized (this.cloudDeviceLock) {
            for (MLinkMqttMonitor.CloudDevChangedInfo cloudInfo : devList) {
                String cloudeDeviceId = cloudInfo.getCloudDeviceId();
                if (TextUtils.isEmpty(cloudeDeviceId)) {
                    LogUtil.e("AuthManager", "thirdDeviceRegister cloudeDeviceId null");
                    continue;
                }

                if (TextUtils.isEmpty(cloudInfo.getPartnerId())) {
                    LogUtil.e("AuthManager", "thirdDeviceRegister partnerid null");
                    continue;
                }

                LogUtil.i("AuthManager", "thirdDeviceRegister cloudDevId:" + CommonUtils.toSecureStringDeviceID(cloudeDeviceId) +
                        ", partnerId:" + cloudInfo.getPartnerId() + ", isOnLine:" + cloudInfo.isOnLine());

                this.cloudDeviceExtInfoMap.put(cloudeDeviceId, cloudInfo);

                DeviceInfo deviceInfo = buildThirdDevice(cloudInfo);

                mDeviceVerifyListener.updateDeviceInfo(deviceInfo);
                if (cloudInfo.isOnLine()) {
                    mDeviceVerifyListener.onDeviceVerified(deviceInfo, 9);
                } else {
                    // A device registered as offline is reported as failed rather than simply left
                    // unverified.
                    mDeviceVerifyListener.onDeviceVerifiedFail(cloudeDeviceId);
                }
            }
        }
    }

    /**
     * Only the WEAR_MBB module is handled; any other module is logged and ignored. deviceId is
     * passed on unchecked.
     */
    public void unbindDevice(String moudle, String deviceId, CommonCallback callback) {
        if (null == moudle || callback == null) {
            LogUtil.i("AuthManager", "unbindDevice: null params.");
            return;
        }

        LogUtil.i("AuthManager", "unbindDevice: module : " + moudle);
        if (moudle.equals("WEAR_MBB")) {
            SheerChannelManager.getInstance().unbindDevice(deviceId, callback);
        } else {
            LogUtil.w("AuthManager", "unbindDevice: invalid module.");
        }
    }

    public void updateP2pMac(String device, String p2pMac) {
        final String TAG = "AuthManager";
        LogUtil.i(TAG, CommonHelpers.appendSecureMac(p2pMac, new StringBuilder("update p2p mac: ")));

        // The read lock covers only the map lookup. setP2pMac runs after the lock is released.
        readLock.lock();
        CommonAuthConnection connection;
        try {
            connection = mCommonAuthConnMap.get(device, false);
        } finally {
            readLock.unlock();
        }
        if (connection == null) {
            LogUtil.w(TAG, "can't find this auth conn");
            return;
        }
        connection.setP2pMac(p2pMac);
    }

    /**
     * WEAR_MBB binds through SheerChannelManager. Other modules post a VerifyRequestTask and then
     * branch on the connect type returned by the pre-check.
     */
    public void verifyDevice(String module, com.hihonor.hwddmp.discover.DeviceInfo disInfo, VerifyCallback callback) {
        LogUtil.i("AuthManager", TextBuilders.concatString("verify device:device: ",module));
         //first check and notify error
        ConnectAddr connectAddr = preCheckAndNotify(disInfo,callback);
        if (connectAddr == null) {
            LogUtil.e("AuthManager", "verifyDevice: connectAddr = null!");
            return;
        }

        if (module.equals("WEAR_MBB")) {
            SheerChannelManager.getInstance().bindDevice(disInfo, callback);
        } else {
            mVerifyHandler.post(new VerifyRequestTask(1));

            switch (connectAddr.getConnectType()) {
                case P2P://p2p verify device
                    PublishInfo publishInfo = new PublishInfo();
                    publishInfo.setIp(connectAddr.getAddress());
                    publishInfo.setPort(connectAddr.getPort());
                    publishInfo.setType(4);
                    if(!isNeedVerifyAndNotify(4,publishInfo,callback)) {
                        LogUtil.i("AuthManager", "no need to verify again");
                        break;
                    }
                    long authSeq = GlobalSeq.getSeq(false);
                    LogUtil.i("AuthManager", TextBuilders.concatLong("verifyDevice:start verify device:auth seq is",authSeq));
                    // P2P and BR entries are keyed by address, while BLE entries are keyed by the
                    // device id hash.
                    offerVerifyWaitQueue(connectAddr.getAddress(), authSeq, publishInfo, callback,
                            (byte) 1, null);
                    break;
                case BLE://ble verify device
                    // BLE first tries to reuse an existing BR link. On success no verify entry is
                    // queued.
                    if (reuseBrLink(disInfo, callback)) {
                        LogUtil.i("AuthManager", "reuse success ");
                        break;
                    }
                    publishInfo = new PublishInfo();
                    publishInfo.setBleMac(connectAddr.getAddress());
                    publishInfo.setDeviceIdHash(disInfo.getDevIdHash());
                    publishInfo.setType(2);
                    if(!isNeedVerifyAndNotify(2,publishInfo,callback)) {
                        LogUtil.i("AuthManager", "no need to verify again");
                        break;
                    }
                    authSeq = GlobalSeq.getSeq(false);
                    LogUtil.i("AuthManager", TextBuilders.concatLong("verifyDevice:start verify device:auth seq is",authSeq));
                    offerVerifyWaitQueue(disInfo.getDevIdHash(), authSeq, publishInfo, callback,
                            (byte) 1, null);
                    break;
                case BR://br verify device
                    publishInfo = new PublishInfo();
                    publishInfo.setBrMac(connectAddr.getAddress());
                    publishInfo.setType(3);
                    if(!isNeedVerifyAndNotify(3,publishInfo,callback)) {
                        LogUtil.i("AuthManager", "no need to verify again");
                        break;
                    }

                    authSeq = GlobalSeq.getSeq(false);
                    LogUtil.i("AuthManager", TextBuilders.concatLong("verifyDevice:start verify device:auth seq is",authSeq));
                    offerVerifyWaitQueue(connectAddr.getAddress(), authSeq, publishInfo, callback,
                            (byte) 1, null);
                    break;
                // LAN skips the already-verified check, takes its seq with getSeq(true), and
                // queues the wait entry before the bus request is sent.
                case LAN:
                    long seq = GlobalSeq.getSeq(true);
                    LogUtil.i("AuthManager", TextBuilders.concatLong("verify device LAN:seq is ",seq));
                    publishInfo = new PublishInfo();
                    publishInfo.setType(1);
                    offerVerifyWaitQueue(connectAddr.getAddress(), seq, publishInfo, callback,
                            (byte) 1, null);
                    BusManager.verifyDevice(connectAddr.getAddress(),connectAddr.getPort());
                    break;
                default:
                    LogUtil.w("AuthManager", "unhandled type " + connectAddr.getConnectType());
                    break;
            }
        }
    }

    /**
     * Starts discovery for each configured type: 16 through the protocol shelf and 8 through mDNS.
     * Any other type is ignored, and the device is verified once its hash is seen.
     */
    public void verifyDeviceById(String moduleName, String deviceId, String productId, String pin, String extInfo, VerifyCallback callback) {
        ConfigJsonManager configJsonManager = ConfigJsonManager.getInstance(mContext);
        boolean findValidDiscoverType = false;
        AtomicBoolean foundDevice = new AtomicBoolean(false);
        List<Runnable> stopDiscoveries = new ArrayList<>();

        // A null list fails at once. An empty list, or one with neither 8 nor 16, fails after the
        // loop.
        List<Integer> discoverTypes = configJsonManager.getIntegerList(ConfigKeyType.ALL_DISCOVERY_TYPE, productId);
        if (discoverTypes == null) {
            notifyVerifyFail(callback, TextBuilders.concatString("discover type is null for product ", productId));
            return;
        }

        Runnable discoverFailTask = new DiscoveryTimeoutTask(this, stopDiscoveries, foundDevice, productId, deviceId, callback);

        for (Integer discoverType : discoverTypes) {
            switch (discoverType) {
                case 16:
                    findValidDiscoverType = true;
                    int protocolSubId = subscribeId++;
                    SubscribeInfo protocolInfo = new SubscribeInfo.Builder().setSubscribeId(protocolSubId).setProductId(productId)
                            .setExchangeMedium(ExchangeMedium.MAGICLINK_ALL).setCapability(Capability.MAGICHOME).build();

                    ProtocolShelfDiscovery.getInstance().startDiscovery(CommonHelpers.concat(moduleName, "AuthManager"), protocolInfo,
                            new AuthManagerProtocolCallback(this, moduleName, protocolSubId, deviceId, foundDevice,
                                    discoverFailTask, pin, extInfo, callback, stopDiscoveries));
                    break;
                case 8:
                    findValidDiscoverType = true;
                    int mdnsSubId = subscribeId++;
                    InnerDiscoveryCallback mdnsCallback = new InnerDiscoveryCallback() {
                        @Override
                        public void onDeviceFound(com.hihonor.hwddmp.discover.DeviceInfo deviceInfo) {
                            if (deviceInfo == null) {
                                return;
                            }

                            // Only the device whose hash equals deviceId is verified. Every other
                            // result from the same discovery is dropped.
                            if (!TextUtils.equals(deviceId, deviceInfo.getDevIdHash())) {
                                /* ignore it*/
                                return;
                            }

                            foundDevice.set(true);
                            // foundDevice is set before the task is handed to the executor, so
                            // that run sees the device as found. The 5 s scheduled run may still
                            // follow.
                            stopDiscoveryExecutor.execute(discoverFailTask);

                            verifyDeviceCommon(moduleName, deviceInfo, pin, extInfo, callback);
                        }

                        @Override
                        public void onDiscoverFailed(int errorCode, String message) {
                            stopDiscoveries.remove(stopDiscoverRunnable);
                        }

                        @Override
                        public void onDiscoverySuccess(int discoveryType) {
                            // A stop runnable is added only once a discovery has started, and
                            // removed if it fails. That keeps stopDiscoveries limited to
                            // discoveries that can actually be stopped.
                            stopDiscoveries.add(stopDiscoverRunnable);
                        }

                        private final Runnable stopDiscoverRunnable = ()->{
                            stopDiscovery(moduleName, mdnsSubId);
                        };

                        private void stopDiscovery(String module, int subscribeId) {
                            MopriaDiscovery.getInstance(mContext).stopMopriaDiscovery(module, subscribeId);
                        }
                    };

                    SubscribeInfo mdnsInfo = new SubscribeInfo.Builder().setSubscribeId(mdnsSubId).setProductId(productId)
                            .setExchangeMedium(ExchangeMedium.MDNS).setCapability(Capability.MAGICHOME).build();
                    MopriaDiscovery.getInstance(mContext).startMopriaDiscovery(moduleName, mdnsInfo, mdnsCallback);
                    break;
                default:
                    break;
            }
        }

        if (!findValidDiscoverType) {
            notifyVerifyFail(callback, TextBuilders.concatString("doesn't get valid discover type for product ", productId));
            return;
        }

        // The timeout is armed only after every discovery has been started. Early returns above
        // arm no timeout.
        stopDiscoveryExecutor.schedule(discoverFailTask, 5000, TimeUnit.MILLISECONDS);
    }

}
