package com.hihonor.hwddmp.authmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.authconnection.CommonAuthConnection;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.wifi.magiclinkap.MagiclinkManager;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.ddmpdfx.WiFiReportKey;
import com.hihonor.hwddmp.ddmpdfx.WifiDateReport;
import com.hihonor.hwddmp.deviceinfo.Address;
import com.hihonor.hwddmp.deviceinfo.BasicInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceIdInterface;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.P2pInfo;
import com.hihonor.hwddmp.deviceinfo.VerifyCallback;
import com.hihonor.hwddmp.devicemonitor.MLinkMqttMonitor;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.discover.Capability;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.servicebus.BigDataErrorInfo;
import com.hihonor.hwddmp.trustengine.AuthInterface;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.locks.Lock;

import unnamed.AuthingListenerAdapter;
import unnamed.InitRunnable;
import unnamed.TextBuilders;

public class AuthManager implements Handler.Callback {
    private static final String TAG = "AuthManager";

    private static final int MSG_PACKAGE_RESPONSE_TIMEOUT = 1002;

    private static final int MSG_VERIFY_DEV_TIMEOUT = 1001;

    private final Lock writeLock = keyLock.writeLock();

    private final Object mHandlerLock = new Object();

    private DeviceInfo mLocalDeviceInfo;

    private BusManager.DeviceAuthingListener authingListener = new AuthingListenerAdapter(this);

    private HashMap<String, Queue<VerifyTask>> mVerifyWaitQueue = new HashMap<>();

    private HashMap<String, String> mVerifyQueueInProgress = new HashMap<>();

    private ConnectionManager mConnectionManager;

    private DoubleHashMap mCommonAuthConnMap = new DoubleHashMap();

    private Handler mVerifyHandler;

    private boolean cloudDeviceReady = false;

    private Context mContext = null;

    private volatile HandlerThread mHandlerThread = null;

    private IDeviceVerifyListener mDeviceVerifyListener;

    private AuthTypeMap mAuthTypeMap = new AuthTypeMap();

    private SharedPreferences mSharedPreferences;

    private HashMap<String, Object> objectHashMap = new HashMap<>();

    private final Object cloudDeviceLock = new Object();

    private HashMap<String, MLinkMqttMonitor.CloudDevChangedInfo> cloudDeviceExtInfoMap = new HashMap<>();

    private MLinkMqttMonitor.OnCloudDeviceChangedListener cloudDeviceChangedListener;

    public static interface IDeviceVerifyListener {
        void onDeviceVerified(DeviceInfo deviceInfo, int deviceType);

        void onDeviceVerifiedFail(String deviceId);

        DeviceInfo getLocalDeviceInfo();

        void updateDeviceInfo(DeviceInfo deviceInfo);

        Optional<DeviceInfo> getDeviceInfo(String deviceID);

        void notifyDeviceRefreshFinished();

        void executeCmd(int cmdId);

        boolean onDisconnected(int deviceType, String deviceId, long connectId);

        Address getLocalAddressInfo(int type);

        Address getDeviceAddressInfo(String deviceId, int type);

        P2pInfo getLocalP2pInfo();

        P2pInfo getDeviceP2pInfo(String deviceId);

        void setLocalP2pInfo(P2pInfo p2pInfo);

        List<String> getOnlineDevices();

        boolean getLocalCapability(int capability);

        boolean getDeviceCapability(String deviceId, int capability);

        void syncP2pInfo();
    }

    public void init(Context context, IDeviceVerifyListener listener) {
        LogUtil.i(TAG, new String[] {"init"});
        // Both arguments are required. On null the method returns before anything is set, leaving
        // the handler, listener and connections unset.
        if (context == null || listener == null) {
            LogUtil.e(TAG, "context = null or listener is null");
            return;
        }
        mContext = context;
        mDeviceVerifyListener = listener;
        // The handler has to exist before InitRunnable is posted to it below.
        initHandler();
        if (!SystemUtils.isOwnSystem()) {
            mVerifyHandler.post(new InitRunnable(2));
        }
        AuthInterface.initTrustEngine(mContext);
        mLocalDeviceInfo = DeviceInfo.getLocalInstance(mContext);
        mConnectionManager = ConnectionManager.getInstance();
        mConnectionManager.setListener(14, mConnectionListener);
        BusManager.startBus(mContext, mWifiVerifyListener);
        BusManager.addAuthDeviceStateListener(authingListener);
        mSharedPreferences = mContext.getSharedPreferences("DeviceVerify", Context.MODE_PRIVATE);
    }

    public void deInit() {
        AuthInterface.deInitHiChainAuthService();
        // Quitting and clearing the thread reference happen together under mHandlerLock, so the
        // thread is quit at most once.
        synchronized (mHandlerLock) {
            if (mHandlerThread != null) {
                mHandlerThread.quit();
                mHandlerThread = null;
            }
        }
    }

    public void dump(PrintWriter printWriter) {
        mCommonAuthConnMap.dump(printWriter);
    }

    public void cleanWifiDevice(List<DeviceInfo> fJoinDeviceInfoMap) {
        LogUtil.i(TAG, new String[] {"wifi clean, count is " + fJoinDeviceInfoMap.size()});
        // Null entries are skipped here but are still in the list passed on below.
        for (DeviceInfo info : fJoinDeviceInfoMap) {
            if (info == null) {
                LogUtil.e(TAG, "cleanWifiDevice, device info null");
                continue;
            }
            BusManager.setDeviceOffline(info.getDeviceIp(), info.getDevicePort());
            LogUtil.i(TAG, new String[] {"cleanWifiDevice, setDeviceOffline, device id "
                + CommonUtils.toSecureStringDeviceID(info.getDeviceId()) + ", ip: "
                + DeviceInfoUtils.toBehindHalfStrForPrint(info.getDeviceIp())});
        }
        // 1 is passed for this Wi-Fi path and 2 for the Bluetooth path.
        notifyBusManagerLinkDisconnect(fJoinDeviceInfoMap, 1);
    }

    public void cleanBtDevice(List<DeviceInfo> fJoinDeviceInfoMap) {
        LogUtil.i(TAG, new String[] {" clean bt device, count is " + fJoinDeviceInfoMap.size()});
        writeLock.lock();
        try {
            // This clears every common auth connection and every wait queue, not only those of the
            // listed devices.
            mCommonAuthConnMap.clear();
            mVerifyWaitQueue.clear();
        } finally {
            writeLock.unlock();
        }
        notifyBusManagerLinkDisconnect(fJoinDeviceInfoMap, 2);
    }

    public void closeWifiAuthLink() {
        BusManager.stopBus();
    }

    public PublishInfo getWifiPublishInfo() {
        LogUtil.i(TAG, new String[] {"getPublishInfo"});
        String ip = mLocalDeviceInfo.getDeviceIp();
        // The port is stored on the local device info only when both ip and port pass their
        // checks. Otherwise the method returns null.
        int port = openWifiAuthPort(mLocalDeviceInfo);

        if (!CommonUtils.checkIP(ip) || !CommonUtils.checkPort(port)) {
            LogUtil.e(TAG, "get ip,port fail, return null");
            return null;
        }
        mLocalDeviceInfo.setDevicePort(port);
        PublishInfo publishInfo = new PublishInfo(ip, port);
        publishInfo.setType(0);
        return publishInfo;
    }

    public int getAuthType(String authId) {
        return mAuthTypeMap.get(authId);
    }

    public boolean flushWifiDevice(String devIdHash, boolean clean) {
        return BusManager.flushDevice(devIdHash, clean);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg == null) {
            LogUtil.e(TAG, "message is null");
            return false;
        }

        // msg.obj must be a non-empty String key. A null or empty key returns false, so the
        // message counts as not handled.
        String key = (String) msg.obj;
        if (TextUtils.isEmpty(key)) {
            LogUtil.e(TAG, "handleMessage: key is null");
            return false;
        }

        long seq = getVerifySeqByKey(key);
        LogUtil.i(TAG, new String[] {TextBuilders.concatLong("message:", seq)});
        WiFiReportKey wiFiReportKey = new WiFiReportKey(String.valueOf(seq), "verify");
        LogUtil.i(TAG, new String[] {TextBuilders.appendBehindHalf(key, new StringBuilder("key is "))});

        PublishInfo info = getVerifyDeviceByKey(key);
        // Both timeouts report code 500083 and differ only in the description text.
        switch (msg.what) {
            case MSG_VERIFY_DEV_TIMEOUT:
                LogUtil.i(TAG, new String[] {"handle msg verify timeout "});
                if (checkWifiPublishInfo(info)) {
                    CommonAuthConnection authConn = getAuthConnByPublishInfo(info, false);
                    BigDataErrorInfo bigDataErrorInfo = BigDataErrorInfo.getInstance();
                    if (authConn != null) {
                        bigDataErrorInfo
                            .setTimeOutAddress(authConn.getConnection(), authConn.getPeerDeviceInfo());
                        StringBuilder errorDescription = new StringBuilder();
                        errorDescription.append(getConnectionType(info));
                        errorDescription.append(",");
                        errorDescription.append(bigDataErrorInfo.upLodaTimeOut());
                        WifiDateReport.getInstance().reportFailed(wiFiReportKey,
                            mContext, 500083, errorDescription.toString());
                    }
                }
                // The device is failed on every timeout, even when no publish info or auth
                // connection was found. The report is only added when an auth connection exists.
                onDeviceVerifyFail(key, "verify timeout");
                break;
            case MSG_PACKAGE_RESPONSE_TIMEOUT:
                LogUtil.i(TAG, new String[] {"handle msg 003 package response timeout"});
                if (checkWifiPublishInfo(info)) {
                    CommonAuthConnection authConn = getAuthConnByPublishInfo(info, false);
                    if (authConn != null) {
                        StringBuilder errorDescription = new StringBuilder();
                        errorDescription.append(getConnectionType(info));
                        errorDescription.append(", msg 003 package response timeout");
                        WifiDateReport
                            .getInstance()
                            .reportFailed(wiFiReportKey, mContext,
                                500083, errorDescription.toString());
                    }
                }
                onDeviceVerifyFail(key, "msg 003 package response timeout");
                break;
            default:
                LogUtil.w(TAG, "unknown message type");
        }
        return true;
    }

    private interface VerifyCallbackInner extends VerifyCallback {
        public void onDeviceVerifyPassInner(int event, DeviceInfo info);

        public void onDeviceVerifyFail(String description) throws RemoteException;

        public void onDeviceVerifyPass(BasicInfo info) throws RemoteException;
    }

    // Moves a south-discovered device's wait queue from its id suffix key to its short device id
    private void updateSounthDeviceMapKeyByConnection(IConnection connection) {
        if (connection == null || connection.getPeerDeviceID() == null) {
            LogUtil.e(TAG, "updateSounthDeviceMapKeyByConnection: no deviceId or connection");
            return;
        }
        int deviceIdSize = connection.getPeerDeviceID().length();
        if (deviceIdSize < 2) {
            LogUtil.e(TAG, "updateSounthDeviceMapKeyByConnection: inv deviceId");
            return;
        }

        String oldKey = connection.getPeerDeviceID();
        // The temporary key is the last two characters of the peer id, so "ABCDEF12" gives "12".
        // Ids shorter than two characters were already rejected above.
        String deviceId = connection.getPeerDeviceID().substring((deviceIdSize - 2),
            connection.getPeerDeviceID().length());
        Queue<VerifyTask> verifyTasks = mVerifyWaitQueue.get(deviceId);
        if (verifyTasks == null) {
            LogUtil.e(TAG, "updateSounthDeviceMapKeyByConnection: queue null");
            return;
        }
        // Only the head task decides whether the move applies. A queue that is not from south
        // discovery stays under its suffix key.
        VerifyTask task = verifyTasks.peek();
        PublishInfo publishInfo = task.getPublishInfo();
        if (!publishInfo.isSouthDiscovery()) {
            LogUtil.e(TAG, "not support south");
            return;
        }
        // The top byte of the connection type selects the link family, and only 0x04 there passes.
        // For example, 0x04000010 is accepted and 0x02000010 is rejected.
        if ((connection.getType() & 0xFF000000) != 0x04000000) {
            LogUtil.e(TAG, "updateSountMapKeyByConnection: connection type is not ble");
            return;
        }

        // The queue and its objectHashMap entry move together from the suffix key to the short
        // device id, so both maps stay keyed the same way. Each new key is put before the old one
        // is removed.
        objectHashMap.put(CommonUtils.getShortDeviceId(oldKey), deviceId);
        mVerifyWaitQueue.put(CommonUtils.getShortDeviceId(oldKey), verifyTasks);
        mVerifyWaitQueue.remove(deviceId);
        objectHashMap.remove(deviceId);

    }


    /**
     * Verification passes without authentication. Empty hash ids are the only failure.
     */
    private void verifyDeviceNoNeed(com.hihonor.hwddmp.discover.DeviceInfo fDeviceInfo, ConnectAddr connAddr,
                                    int fDiscoveryType, VerifyCallback fCallback) {
        String devicehashId = fDeviceInfo.getDevIdHash();
        if (TextUtils.isEmpty(devicehashId)) {
            LogUtil.e(TAG, "failed generate devId");
            notifyVerifyFail(fCallback, "failed generate devId");
            return;
        }

        // The hash id serves as device id, udid and network id for this device.
        DeviceInfo deviceInfo = new DeviceInfo(devicehashId, devicehashId,
            fDeviceInfo.getPublishName(), "SHELF_DEV", "");
        deviceInfo.setNetworkId(devicehashId);
        deviceInfo
            .setNeedConfig(fDeviceInfo.getCapabilityList() != null && fDeviceInfo.getCapabilityList().contains(
                Capability.CONFIG_NETWORK));
        switch (fDiscoveryType) {
            case 6:
                deviceInfo.setProductId(fDeviceInfo.getProductId());
                deviceInfo.setCapability(7, true);
                deviceInfo.setDiscoveryType(6, true);
                break;
            case 11:
                deviceInfo.setDeviceMac(connAddr.getAddress());
                deviceInfo.setCapability(13, true);
                deviceInfo.setProductId(fDeviceInfo.getProductId());
                deviceInfo.setDiscoveryType(11, true);
                break;
            // Other discovery types still pass, but without a product id, capability or discovery
            // type set.
            default:
                LogUtil.e(TAG, "Not yet implemented");
        }
        mDeviceVerifyListener.updateDeviceInfo(deviceInfo);
        notifyVerifyPass(fDiscoveryType, fCallback, deviceInfo);
        LogUtil.d(TAG, "free verify success");

        LinkedHashMap<String, String> map = new BigDataReporter.ReportMapBuilder()
            .setModule("p_shelf")
            .setVerifyType("shelf_free")
            .setHonorPrdId(deviceInfo.getProductId())
            .setAndHideUdid(deviceInfo.getDeviceUdid())
            .build();
        BigDataReporter.reportVerifySuccess(SystemUtils.getMyContext(), map);

    }

    private void verifyWithRestartDevice(PublishInfo publishInfo, VerifyCallbackInner inner,
                                         WiFiReportKey wiFiReportKey, long seq) {
        LogUtil.i(TAG, new String[] {"find restart device"});

        // While the cloud device list is not ready, the request goes to the CoAP wait queue
        // instead of being verified.
        synchronized (cloudDeviceLock) {
            if (!cloudDeviceReady) {
                LogUtil.e(TAG, "verifyWithRestartDevice cloudDeviceReady false");
                offerCoapWaitQueue(publishInfo);
                return;
            }
        }
        // Returns if a verification for this ip is already in progress.
        if (isDeviceVerifing(publishInfo.getIp())) {
            return;
        }
        MLinkMqttMonitor.CloudDevChangedInfo info = getCloudInfoByUdidAndAuthCodeId(publishInfo.getDeviceIdHash(),
            publishInfo.getAuthCodeId());
        if (info == null || TextUtils.isEmpty(info.getCloudDeviceId())) {
            LogUtil.w(TAG, "find restart device but no cloud dev info");
            return;
        }

        String devId = info.getCloudDeviceId();

        // The old auth connection and the session key are dropped, and the new ip is stored, so
        // the restarted device is verified again from scratch.
        deleteCommonAuthConnByCloudDevId(devId);
        DeviceInfo deviceInfo = mDeviceVerifyListener.getDeviceInfo(devId).orElse(null);
        if (deviceInfo != null) {
            deviceInfo.setSessionKey(null);
            deviceInfo.setDeviceIp(publishInfo.getIp());
            mDeviceVerifyListener.updateDeviceInfo(deviceInfo);
        }
        // Status 2 with the online flag is the state cloudDeviceOnline sets. Only then is the MQTT
        // verification restarted.
        if (info.isOnLine() && info.getStatus() == 2) {
            LogUtil.i(TAG, new String[] {"mqtt verify with restart device"});
            cloudDeviceOnline(devId);
        }
        WifiDateReport.getInstance().reportEntrance(wiFiReportKey, mContext, publishInfo.getProductId(), null);
        // Verification type 4 marks this restart path in the wait queue.
        offerVerifyWaitQueue(getMapKeyByPublishInfo(publishInfo), seq, publishInfo, inner, (byte) 4,
            null);
    }

    public void cloudDeviceDelete(String devId) {
        LogUtil.i(TAG, new String[] {"cloud device delete"});
        if (TextUtils.isEmpty(devId)) {
            LogUtil.e(TAG, "cloudDeviceDelete cloudeDeviceId null");
            return;
        }
        synchronized (cloudDeviceLock) {
            // A missing entry is only logged. Cleanup and the removal callback still run.
            if (cloudDeviceExtInfoMap.containsKey(devId)) {
                cloudDeviceExtInfoMap.remove(devId);
            } else {
                LogUtil.e(TAG, "cloudDeviceDelete no device");
            }
            deleteCommonAuthConnByCloudDevId(devId);
            DeviceInfo deviceInfo = this.mDeviceVerifyListener.getDeviceInfo(devId).orElse(null);
            if (deviceInfo != null) {
                if (deviceInfo.hasDiscoveryType(7)) {
                    MagiclinkManager.getInstance().connectionDisconected(deviceInfo.getDeviceIp());
                }

                writeLock.lock();

                // The in-progress map may hold a device under its ip or its cloud id, so both keys
                // are removed.
                if (!TextUtils.isEmpty(deviceInfo.getDeviceIp())) {
                    mVerifyQueueInProgress.remove(deviceInfo.getDeviceIp());
                }

                mVerifyQueueInProgress.remove(devId);
                LogUtil.i(TAG, new String[] {"cloudDeviceDelete remove in progress map, size "
                    + mVerifyQueueInProgress.size()});
                writeLock.unlock();
            }
        }
        // This is called outside cloudDeviceLock, and it is called even when the device was not
        // registered.
        cloudDeviceChangedListener.onCloudDeviceRemoved(devId);
    }

    public void cloudDeviceOffline(String devId) {
        LogUtil.i(TAG, new String[] {"cloud device offline"});
        if (TextUtils.isEmpty(devId)) {
            LogUtil.e(TAG, "cloudDeviceOffline cloudeDeviceId null");
            return;
        }
        synchronized (cloudDeviceLock) {
            LogUtil.i(TAG, new String[] {"cloudDeviceOffline cloudDevId:"
                + CommonUtils.toSecureStringDeviceID(devId)});
            if (!cloudDeviceExtInfoMap.containsKey(devId)) {
                LogUtil.e(TAG, "cloudDeviceOffline no device online");
                return;
            }
            MLinkMqttMonitor.CloudDevChangedInfo info = cloudDeviceExtInfoMap.get(devId);
            if (info == null) {
                LogUtil.e(TAG, "cloudDeviceOffline cloudDeviceInfo null");
                return;
            }
            // The entry is kept and only marked offline, so a later cloudDeviceOnline can find it
            // and restart verification.
            info.setOnLine(false);
            cloudDeviceExtInfoMap.put(devId, info);
        }

        // Connection removal and the verify failure run after cloudDeviceLock is released.
        removeCommAuthCon(devId, false);
        onDeviceVerifyFail(devId, "cloud device offline");
    }

    public void cloudDeviceOnline(String devId) {
        if (TextUtils.isEmpty(devId)) {
            LogUtil.e(TAG, "cloudDeviceOnline cloudeDeviceId null");
            return;
        }
        synchronized (cloudDeviceLock) {
            LogUtil.i(TAG, new String[] {"cloud device online cloudDevId is:"
                + CommonUtils.toSecureStringDeviceID(devId)});
            // Only devices added through cloudDeviceRegister can come online. Unknown ids are
            // ignored.
            if (!cloudDeviceExtInfoMap.containsKey(devId)) {
                LogUtil.e(TAG, "cloudDeviceOnline no device register");
                return;
            }
            MLinkMqttMonitor.CloudDevChangedInfo info = cloudDeviceExtInfoMap.get(devId);
            if (info == null) {
                LogUtil.e(TAG, "cloudDeviceOnline cloudDeviceInfo null");
                return;
            }
            info.setOnLine(true);
            LogUtil.i(TAG, new String[] {"cloud device set online"});
            info.setStatus(2);
            cloudDeviceExtInfoMap.put(devId, info);
            // MQTT verification starts while cloudDeviceLock is still held.
            startMqttDeviceVerify(info, true);
            return;
        }
    }

    public void cloudDeviceRegister(MLinkMqttMonitor.CloudDevChangedInfo info) {
        if (info == null) {
            LogUtil.e(TAG, "cloudDeviceRegister info null");
            return;
        }
        String devId = info.getCloudDeviceId();
        if (TextUtils.isEmpty(devId)) {
            LogUtil.e(TAG, "cloud device register cloudeDeviceId null");
            return;
        }
        synchronized (cloudDeviceLock) {
            LogUtil.i(TAG, new String[] {"cloud device register cloudDevId is:"
                + CommonUtils.toSecureStringDeviceID(devId)});
            // This replaces any existing entry for the id, including its online flag and status.
            cloudDeviceExtInfoMap.put(devId, info);
        }
    }

    public void cloudDeviceAuthcodeRefresh(MLinkMqttMonitor.CloudDevChangedInfo info) {
        LogUtil.i(TAG, new String[] {"cloud device refresh"});
        if (info == null) {
            LogUtil.e(TAG, "cloudDeviceAuthcodeRefresh info null");
            return;
        }
        String devId = info.getCloudDeviceId();
        if (TextUtils.isEmpty(devId)) {
            LogUtil.e(TAG, "cloudDeviceAuthcodeRefresh cloudeDeviceId null");
            return;
        }
        synchronized (cloudDeviceLock) {
            if (!cloudDeviceExtInfoMap.containsKey(devId)) {
                LogUtil.e(TAG, "cloudDeviceAuthcodeRefresh no device:"
                    + CommonUtils.toSecureStringDeviceID(devId));
                return;
            }
            MLinkMqttMonitor.CloudDevChangedInfo deviceInfo = cloudDeviceExtInfoMap.get(devId);
            if (deviceInfo == null) {
                LogUtil.e(TAG, "cloudDeviceAuthcodeRefresh deviceInfo null, cloudeDeviceId:"
                    + CommonUtils.toSecureStringDeviceID(devId));
                return;
            }
            // Only the auth code fields change. The online flag and status of the stored entry are
            // kept.
            deviceInfo.setAuthcodeId(info.getAuthcodeId());
            deviceInfo.setAuthcode(info.getAuthcode());
            cloudDeviceExtInfoMap.put(devId, deviceInfo);
        }
    }

    public List<IAuthConnection> getIAuthConnByDeviceId(String deviceId) {
        if (deviceId == null) {
            LogUtil.e(TAG, "getIAuthConnByDeviceId, device id is null");
            // Returns null for a missing id or unknown device, and an empty list when the device
            // has no connections.
            return null;
        }
        DeviceInfo fdeviceInfo = DeviceIdInterface.getDeviceInfo(deviceId);
        if (fdeviceInfo == null) {
            LogUtil.e(TAG, "getIAuthConnByDeviceId:info is null");
            return null;
        }
        List<IAuthConnection> list = new ArrayList<>();
        // The online Wi-Fi connection, if any, comes first, followed by all common auth
        // connections.
        AuthConn authConn = WifiAuthManager.getInstance()
            .getOnlineAuthConn(deviceId, fdeviceInfo.getDeviceIp(), fdeviceInfo.getDevicePort());
        if (authConn != null) {
            list.add(authConn);
        }
        // The common map is searched by the id stored in the device info, which can differ from
        // the id passed in.
        list.addAll(mCommonAuthConnMap.findByDeviceId(fdeviceInfo.getDeviceId()));
        LogUtil.i(TAG, new String[] {"getIAuthConnByDeviceId: size is " + list.size()});
        return list;
    }
}
