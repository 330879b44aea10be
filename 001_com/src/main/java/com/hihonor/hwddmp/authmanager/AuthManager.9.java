package com.hihonor.hwddmp.authmanager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.authconnection.CommonAuthConnection;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.deviceinfo.BasicInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.RequestPinCallback;
import com.hihonor.hwddmp.deviceinfo.VerifyCallback;
import com.hihonor.hwddmp.devicemonitor.MLinkMqttMonitor;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.ConnectType;
import com.hihonor.hwddmp.discover.DeviceFoundCache;
import com.hihonor.hwddmp.errorcode.MLinkWifiErrorCode;
import com.hihonor.hwddmp.report.TransEventWrapper;
import com.hihonor.hwddmp.trustengine.TrustAuthPin;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

/**
 * Three locks guard the state here: cloudDeviceLock covers the cloud device map, devUdidList and
 * cloudDeviceReady; pausedCoapLock covers mCoapWaitQueue; writeLock covers the auth connection map
 * and both verify queues.
 */
public class AuthManager implements Handler.Callback {
    private MLinkMqttMonitor.OnCloudDeviceChangedListener cloudDeviceChangedListener;

    private Handler handerSelfFindingTimer;

    private Handler handlerSelfFinding;

    private ConnectionManager mConnectionManager;

    private IDeviceVerifyListener mDeviceVerifyListener;

    private RequestPinCallback mRequestPinCallback;

    private final Lock writeLock = keyLock.writeLock();

    /**
     * Holds auth connections by device id, split into client and server side. Change it only while
     * holding writeLock.
     */
    private DoubleHashMap mCommonAuthConnMap = new DoubleHashMap();

    /**
     * Pending verify tasks, keyed by device id. They are dropped together with the device's auth
     * connection in removeCommAuthCon.
     */
    private HashMap<String, Queue<VerifyTask>> mVerifyWaitQueue = new HashMap<>();

    private HashMap<String, String> mVerifyQueueInProgress = new HashMap<>();

    private ArrayList<PublishInfo> mCoapWaitQueue = new ArrayList<>();

    /**
     * Keyed by cloud device id. A full list load replaces it; a single cloud report adds or
     * overwrites one entry.
     */
    private HashMap<String, MLinkMqttMonitor.CloudDevChangedInfo> cloudDeviceExtInfoMap = new HashMap<>();

    private List<String> devUdidList = new ArrayList<>();

    private boolean cloudDeviceReady = false;

    private final Object cloudDeviceLock = new Object();

    private final Object pausedCoapLock = new Object();

    private interface VerifyCallbackInner extends VerifyCallback {
        @Override
        void onDeviceVerifyFail(String reason) throws RemoteException;

        @Override
        void onDeviceVerifyPass(BasicInfo basicInfo) throws RemoteException;

        void onDeviceVerifyPassInner(int via, DeviceInfo info);
    }

    /**
     * Returns the same list that initCloudeDevList clears and refills, so callers see those
     * changes.
     */
    public List<String> requestNewestDevUdidList() {
        return devUdidList;
    }

    /**
     * The pin goes into the process-wide TrustAuthPin instance, so it applies to every later
     * pairing, not only this manager's.
     */
    public void setAuthPin(final String pin) {
        TrustAuthPin.getInstance().setAuthPin(pin);
    }

    public void setSelfFindingHandler(Handler handler) {
        handlerSelfFinding = handler;
    }

    public void setHanderSelfFindingTimer(Handler handler) {
        handerSelfFindingTimer = handler;
    }

    /**
     * device verified
     *
     * @param result verified result
     * @param info device info
     */
    public void onDeviceVerified(int result, DeviceInfo info) {
        mDeviceVerifyListener.onDeviceVerified(info, result);
    }

    /**
     * device disconnected
     *
     * @param connCode device id
     * @param mLinkType link type
     * @param linkId link id
     */
    public void onDisconnected(String connCode, int mLinkType, long linkId) {
        String devId = connCode;
        LogUtil.i("AuthManager", ExceptionFormatter.appendAndBuild(devId, new StringBuilder("device offline ")));
        // When the listener rejects the connection code, the auth connection for this device is
        // kept.
        if (!mDeviceVerifyListener.onDisconnected(mLinkType, devId, linkId)) {
            LogUtil.i("AuthManager", "connection code is invalid, and not disconnecting");
            return;
        }
        removeAuthConnection(devId, mLinkType);
    }

    /**
     * on link changed
     *
     * @param peerDeviceInfo DevInfo
     * @param changedType connection type
     * @param isLinkUp is link up or down
     */
    public void onLinkChanged(DeviceInfo peerDeviceInfo, int changedType, boolean isLinkUp) {
        if (peerDeviceInfo == null) {
            LogUtil.e("AuthManager", "onLinkChanged: peer device id is empty");
            return;
        }
        LogUtil.i("AuthManager", "on link changed "
                + CommonUtils.toSecureStringDeviceID(peerDeviceInfo.getDeviceId()));
        BusManager.onLinkChanged(peerDeviceInfo.getNetworkId(), peerDeviceInfo.getDeviceId(),
                peerDeviceInfo.getDeviceUdid(), changedType, isLinkUp);
    }

    /**
     * open authConnection
     *
     * @param connectionInf connect
     * @param listener listener to open authConnection
     */
    public void openIAuthConnection(final ConnectionInfo connectionInf, final AuthConnListener listener) {
        final ConnectionInfo connInfo = connectionInf;
        if (connInfo == null || listener == null) {
            LogUtil.e("AuthManager", "openIAuthConnection: connInfo or listener is null");
            return;
        }
        LogUtil.i("AuthManager", "openIAuthConnection");
        final com.hihonor.hwddmp.discover.DeviceInfo deviceInfo = getDiscoveryDevInfoByConnInfo(connInfo);
        if (deviceInfo == null) {
            LogUtil.e("AuthManager", "can't get device info by conn info");
            listener.onOpenFailed();
            return;
        }
        // The connection is opened only from onDeviceVerifyPassInner, so a device that fails
        // verification never gets a connection.
        VerifyCallbackInner callback = new VerifyCallbackInner() {
            @Override
            public void onDeviceVerifyPassInner(int src, DeviceInfo info) {
                LogUtil.i("AuthManager", "verify pass, start open connection");
                // This replaces any client listener already on the caller's ConnectionInfo. It
                // must be set before openConnection so the open result reaches the caller's
                // listener.
                connInfo.setClientListener(new IConnectionClientListener() {
                    @Override
                    public void onConnectionEnabled(IConnection connection) {
                        LogUtil.i("AuthManager", "listener:onConnectionEnabled,notify");
                        notifyAuthConnOpened(connection, listener);
                    }

                    @Override
                    public void onOpenFailed(ConnectionInfo connInfo, int reason) {
                        LogUtil.w("AuthManager", TextBuilders.concatInt("onOpenFailed: reason is ", reason));
                        listener.onOpenFailed();
                    }
                });
                // For this connection type the listener is flagged with 64 only when the device
                // has no BR connection yet. The flag is added before openConnection, so it is
                // attached before any open result is reported.
                if (connInfo.getType() == 16777216) {
                    DeviceInfo devInfo = connInfo.getDeviceInfo();
                    if (devInfo != null && !mConnectionManager.isBrConnected(devInfo.getDeviceId())) {
                        TransEventWrapper.getInstance().addConnectFlagByListener(listener, 64);
                    }
                } else {
                    LogUtil.d("AuthManager", "don`t care type");
                }
                mConnectionManager.openConnection(connInfo);
            }

            @Override
            public void onDeviceVerifyFail(String reason) throws RemoteException {
                LogUtil.w("AuthManager", TextBuilders.concatString("onDeviceVerifyFail:reason is ", reason));
                listener.onOpenFailed();
            }

            @Override
            public void onDeviceVerifyPass(BasicInfo basicInfo) throws RemoteException {
                //留给onDeviceVerifyPassInner使用
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
        // This is the value requestPin sets for MAGICLINK_COAP. Such connections are verified
        // through a PublishInfo built from the peer address, port and udid; all other types go
        // through verifyDevice.
        if (connInfo.getType() == 117440512) {
            PublishInfo coapInfo = new PublishInfo();
            coapInfo.setType(7);
            coapInfo.setIp(connInfo.getPeerIp());
            coapInfo.setPort(connInfo.getPeerPort());
            coapInfo.setDeviceIdHash(connInfo.getPeerUdid());
            DeviceInfo devInfo = connInfo.getDeviceInfo();
            if (devInfo != null) {
                coapInfo.setProductId(devInfo.getProductId());
            }
            LogUtil.i("AuthManager", "LINK_TYPE_COAP:port is " + connInfo.getPeerPort());
            startCoapVerifyProgress(coapInfo, callback);
        } else {
            verifyDevice("com.hihonor.nearby", deviceInfo, callback);
        }
    }

    /**
     * 请求配对PIN码
     *
     * @param packageName 包名
     * @param info 发现的设备信息
     * @param callback 请求结果回调
     */
    public void requestPin(String packageName, com.hihonor.hwddmp.discover.DeviceInfo info,
            RequestPinCallback callback) {
        if (info == null) {
            LogUtil.e("AuthManager", "requestPin info null");
            notifyRequestResult(MLinkWifiErrorCode.RequestPinError.REQUEST_PIN_INFO_NULL_ERROR.getErrorCode());
            return;
        }
        ConnectAddr connectAddr = chooseConnectionStrategy(info);
        if (connectAddr == null) {
            LogUtil.e("AuthManager", "requestPin: connectAddr = null!");
            notifyRequestResult(MLinkWifiErrorCode.RequestPinError.REQUEST_PIN_CONNECTADDR_NULL_ERROR.getErrorCode());
            return;
        }
        LogUtil.i("AuthManager", "requestPin enter");
        // Only one pin request is tracked: a new request replaces the callback of an earlier one.
        mRequestPinCallback = callback;
        ConnectionInfo connInfo = new ConnectionInfo();
        connInfo.setClientListener(mClientRequestPinListener);
        // Each case sets type and auth connection type to the same value. The default case reports
        // an error and never opens a connection.
        switch (connectAddr.getConnectType()) {
            case MAGICLINK_AP:
                connInfo.setPeerSsid(connectAddr.getAddress());
                connInfo.setType(100663296);
                connInfo.setAuthConnType(100663296);
                break;
            case MAGICLINK_COAP:
                connInfo.setPeerIp(connectAddr.getAddress());
                connInfo.setPeerPort(connectAddr.getPort());
                connInfo.setType(117440512);
                connInfo.setAuthConnType(117440512);
                LogUtil.i("AuthManager", "requestPin coap, port:" + connectAddr.getPort());
                break;
            case MAGICLINK_BLE_PROXY:
                connInfo.setPeerMac(connectAddr.getAddress());
                connInfo.setType(67108864);
                connInfo.setAuthConnType(67108864);
                break;
            default:
                LogUtil.e("AuthManager", "requestPin: invalid connect type");
                notifyRequestResult(
                        MLinkWifiErrorCode.RequestPinError.REQUEST_PIN_INVALID_CON_TYPE_ERROR.getErrorCode());
                return;
        }
        mConnectionManager.openConnection(connInfo);
    }

    public void setWifiDeviceOffline(final PublishInfo publishInfo) {
        if (publishInfo == null) {
            LogUtil.e("AuthManager", "publish info is null");
            return;
        }
        LogUtil.i("AuthManager", "set wifi device offline,ip is "
                + DeviceInfoUtils.toBehindHalfStrForPrint(publishInfo.getIp()));
        BusManager.setDeviceOffline(publishInfo.getIp(), publishInfo.getPort());
    }

    /**
     * set device offline
     *
     * @param deviceInfo device info
     */
    public void setDeviceOffline(final DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            LogUtil.e("AuthManager", "setDeviceOffline:device info is null");
            return;
        }
        LogUtil.i("AuthManager", "set device offline "
                + CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceId()));
        // Order matters: auth connections are removed first, then the bus entry, then link-down is
        // reported for change types 1, 2 and 3 in turn.
        removeAuthConnection(deviceInfo.getDeviceId(), 0);
        BusManager.setDeviceOffline(deviceInfo.getDeviceIp(), deviceInfo.getDevicePort());
        onLinkChanged(deviceInfo, 1, false);
        onLinkChanged(deviceInfo, 2, false);
        onLinkChanged(deviceInfo, 3, false);
    }

    public void registerDeviceChangedListener(MLinkMqttMonitor.OnCloudDeviceChangedListener listener) {
        cloudDeviceChangedListener = listener;
    }

    /**
     * 初始化云端设备列表
     *
     * @param userId 用户识别码
     * @param devs 设备列表
     * @param isVerifyNeeded 是否需要鉴权
     */
    public void initCloudeDevList(String userId, List<String> devs, boolean isVerifyNeeded) {
        synchronized (cloudDeviceLock) {
            // A null list leaves the current cloud state and devUdidList unchanged.
            if (devs == null) {
                LogUtil.e("AuthManager", "initCloudeDevList devs null");
                return;
            }
            Set<MLinkMqttMonitor.CloudDevChangedInfo> matterDevices = new HashSet<>();
            HashMap<String, MLinkMqttMonitor.CloudDevChangedInfo> cloudDevices = new HashMap<>();
            devUdidList.clear();
            boolean hasThirdDevice = false;
            // Entries that buildCloudDevice cannot parse are skipped and do not appear in either
            // the map or devUdidList.
            for (String dev : devs) {
                MLinkMqttMonitor.CloudDevChangedInfo info = buildCloudDevice(dev);
                if (info == null) {
                    continue;
                }
                if (info.getDevType() == 7) {
                    hasThirdDevice = true;
                }
                if (info.getMatterDeviceInfo() != null) {
                    matterDevices.add(info);
                }
                devUdidList.add(info.getUdid());
                cloudDevices.put(info.getCloudDeviceId(), info);
            }
            LogUtil.i("AuthManager", "matterDevice size: " + matterDevices.size());
            // This must run before the map is cleared, because it compares the new list with the
            // previous one.
            checkIfNeedRemoveDevice(cloudDevices, cloudDeviceExtInfoMap);
            //初始化或者刷新列表时，先清空cloudDeviceExtInfoMap
            cloudDeviceExtInfoMap.clear();
            cloudDeviceExtInfoMap.putAll(cloudDevices);
            updateIgnoredLongSsidList();
            boolean isFirstGetList = false;
            // cloudDeviceReady is set once and never reset here. The first load saves the list to
            // the repo; every later load calls updateDevice instead.
            if (!cloudDeviceReady) {
                isFirstGetList = true;
                cloudDeviceReady = true;
            }
            // This is set to true on every load, not only the first.
            DeviceFoundCache.getInstance().setIsFirstGetList(true);
            LogUtil.i("AuthManager", "init devsize:" + cloudDeviceExtInfoMap.size()
                    + ", isFirstLoad:" + isFirstGetList
                    + ", isNeedVerify:" + isVerifyNeeded
                    + ", isHaveThirdDevice:" + hasThirdDevice);
            if (isFirstGetList) {
                checkIfNeedRemoveSp();
                saveCloudDevListToRepo();
            } else {
                updateDevice();
            }
            mDeviceVerifyListener.notifyDeviceRefreshFinished();
            if (isVerifyNeeded) {
                LogUtil.i("AuthManager", "updateDevice device start verify: " + isVerifyNeeded);
                startCloudDevListVerify(userId);
            }
            if (!matterDevices.isEmpty()) {
                activeMatterDeviceHeartbeat(matterDevices);
            }
        }
        // Runs after cloudDeviceLock is released, so the two locks are never held together. Each
        // queued CoAP entry is started and removed in the same step, so none is started twice.
        synchronized (pausedCoapLock) {
            for (Iterator<PublishInfo> iterator = mCoapWaitQueue.iterator(); iterator.hasNext(); ) {
                PublishInfo coapInfo = iterator.next();
                startCoapVerifyProgress(coapInfo);
                iterator.remove();
            }
        }
    }

    /**
     * 根据上报更新设备
     *
     * @param cloudDeviceId 云端上报的设备数据
     * @param isVerifyNeeded 是否需要鉴权
     */
    public void refreshCloudeDevInfo(String cloudDeviceId, boolean isVerifyNeeded) {
        MLinkMqttMonitor.CloudDevChangedInfo info = buildCloudDevice(cloudDeviceId);
        if (info == null) {
            return;
        }
        String devId = info.getCloudDeviceId();
        if (TextUtils.isEmpty(devId)) {
            LogUtil.e("AuthManager", "refreshCloudeDevInfo cloudeDeviceId null");
            return;
        }
        // Only the map update is locked; the device updates below run outside cloudDeviceLock.
        synchronized (cloudDeviceLock) {
            cloudDeviceExtInfoMap.put(devId, info);
        }
        LogUtil.i("AuthManager", "refreshCloudeDevInfo " + CommonUtils.toSecureStringDeviceID(devId)
                + ", online:" + info.isOnLine() + ", status:" + info.getStatus()
                + ", devType:" + info.getDevType()
                + ", udid:" + CommonUtils.toSecureStringDeviceID(info.getUdid()));

        // Type 7 devices are built by buildThirdDevice and are always reported as verify-failed
        // under their cloud id. They never start a verify.
        if (info.getDevType() == 7) {
            DeviceInfo thirdDeviceInfo = buildThirdDevice(info);
            mDeviceVerifyListener.updateDeviceInfo(thirdDeviceInfo);
            mDeviceVerifyListener.onDeviceVerifiedFail(devId);
        } else {
            String hicarDevId = info.getUdid();
            DeviceInfo deviceInfo = mDeviceVerifyListener.getDeviceInfo(hicarDevId).orElse(null);
            if (deviceInfo == null) {
                LogUtil.i("AuthManager", "refreshCloudeDevInfo new device");
                // A device not yet known is created with its udid as both ids and as its network
                // id.
                deviceInfo = new DeviceInfo(hicarDevId, hicarDevId, info.getDevName(), "", "");
            }
            deviceInfo.setCloudDevId(info.getCloudDeviceId());
            deviceInfo.setNetworkId(hicarDevId);
            deviceInfo.setAuthCode(info.getAuthcode());
            deviceInfo.setProductId(info.getProductId());
            deviceInfo.setAuthCodeId(info.getAuthcodeId());
            // Pair mode and random BLE address are copied only when both are set (not -1), so a
            // report that lacks either leaves the stored values unchanged.
            if (info.getPairMode() != -1 && info.getIsRandomBleAddr() != -1) {
                deviceInfo.setIsRandomBleAddr(info.getIsRandomBleAddr());
                deviceInfo.setPairMode(info.getPairMode());
            }
            // Only an online device with status 2 may start an MQTT verify; even then it is first
            // reported as verify-failed.
            if (info.isOnLine() && info.getStatus() == 2) {
                LogUtil.i("AuthManager", "refreshCloudeDevInfo set Device Online subscribe sucess and not verify");
                mDeviceVerifyListener.updateDeviceInfo(deviceInfo);
                mDeviceVerifyListener.onDeviceVerifiedFail(devId);
                if (isVerifyNeeded) {
                    LogUtil.i("AuthManager", CommonHelpers.concatBoolean("refresh Cloude DevInfo "
                            + "device start verify: ", isVerifyNeeded));
                    startMqttDeviceVerify(info, false);
                }
            } else {
                // Discovery type 8 is cleared and the client-side auth connection dropped. The
                // device goes offline only if no other discovery type remains.
                deviceInfo.setDiscoveryType(8, false);
                // delete common auth connection
                removeCommAuthCon(devId, false);
                if (!deviceInfo.hasAnyDiscoveryType()) {
                    deviceInfo.setDeviceOnline(false);
                }
                mDeviceVerifyListener.updateDeviceInfo(deviceInfo);
                mDeviceVerifyListener.onDeviceVerifiedFail(devId);
            }
        }
    }

    public void removeAllMqttCommAuthCon() {
        LogUtil.i("AuthManager", "removeAllMqttCommAuthCon");
        writeLock.lock();
        try {
            // Type 8 is the same value refreshCloudeDevInfo clears as a discovery type for devices
            // that go offline.
            mCommonAuthConnMap.deleteWithType(8);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 删除鉴权连接及其待鉴权任务
     *
     * @param devId 设备Id
     * @param isServerSide 是否为服务端连接
     */
    public void removeCommAuthCon(String devId, boolean isServerSide) {
        writeLock.lock();
        try {
            // Only the connection on the given side is removed, but the device's wait queue and
            // in-progress marker are dropped whichever side is named.
            mCommonAuthConnMap.remove(devId, isServerSide);
            mVerifyWaitQueue.remove(devId);
            // The containsKey check only decides whether to log; the remove itself would do
            // nothing for an absent key.
            if (mVerifyQueueInProgress.containsKey(devId)) {
                mVerifyQueueInProgress.remove(devId);
                LogUtil.i("AuthManager", "removeCommAuthCon verifyQueueInProgress: " + mVerifyQueueInProgress.size());
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 删除指定合作方的云端设备
     *
     * @param partnerId 合作方Id
     */
    public void removeThirdDevice(String partnerId) {
        synchronized (cloudDeviceLock) {
            Iterator<MLinkMqttMonitor.CloudDevChangedInfo> iterator = cloudDeviceExtInfoMap.values().iterator();
            while (iterator.hasNext()) {
                MLinkMqttMonitor.CloudDevChangedInfo info = iterator.next();
                if (info == null) {
                    LogUtil.e("AuthManager", "removeThirdDevice devInfo null");
                    continue;
                }
                // partnerId must not be null. Entries whose own partner id is null are kept.
                if (!partnerId.equals(info.getPartnerId())) {
                    continue;
                }
                iterator.remove();
            }
        }
    }

    /**
     * 设置云端设备的删除状态
     *
     * @param cloudDeviceId 云端设备Id
     * @param isDeleting 是否正在删除
     */
    public void setDeviceDeleting(String cloudDeviceId, Boolean isDeleting) {
        synchronized (cloudDeviceLock) {
            // Nothing changes if no entry has this id; cloudDeviceId must not be null.
            for (Map.Entry<String, MLinkMqttMonitor.CloudDevChangedInfo> entry : cloudDeviceExtInfoMap.entrySet()) {
                if (cloudDeviceId.equals(entry.getKey())) {
                    MLinkMqttMonitor.CloudDevChangedInfo info = entry.getValue();
                    LogUtil.i("AuthManager", "Id: " + CommonUtils.toSecureStringDeviceID(cloudDeviceId)
                            + " state: " + info.getDeleteStatus() + " new state: " + isDeleting);
                    info.setDeleteStatus(isDeleting);
                    break;
                }
            }
        }
    }

    /**
     * Every lookup failure returns false, which reads the same as "already verified".
     */
    public boolean isDeviceNeedVerify(ConnectionInfo connectionInfo) {
        if (connectionInfo == null) {
            LogUtil.e("AuthManager", "isDeviceNeedVerify: connInfo is null");
            return false;
        }
        com.hihonor.hwddmp.discover.DeviceInfo deviceInfo = getDiscoveryDevInfoByConnInfo(connectionInfo);
        if (deviceInfo == null) {
            LogUtil.e("AuthManager", "isDeviceNeedVerify:can't get device info by conn info");
            return false;
        }
        ConnectAddr connectAddr = chooseConnectionStrategy(deviceInfo);
        if (connectAddr == null) {
            LogUtil.e("AuthManager", "isDeviceNeedVerify: connectAddr = null!");
            return false;
        }
        // Only BR addresses are checked against existing auth connections; every other connect
        // type always needs verification.
        if (connectAddr.getConnectType() == ConnectType.BR) {
            PublishInfo publishInfo = new PublishInfo();
            publishInfo.setBrMac(connectAddr.getAddress());
            publishInfo.setType(3);
            CommonAuthConnection clientCommAuthCon = getAuthConnByPublishInfo(publishInfo, false);
            // State 4 counts as authenticated. The client side is checked before the server side,
            // and either one passing is enough.
            if ((clientCommAuthCon != null) && (clientCommAuthCon.getConnectionState() == 4)) {
                LogUtil.i("AuthManager", "isDeviceNeedVerify:client side auth pass");
                return false;
            }
            CommonAuthConnection serverCommAuthCon = getAuthConnByPublishInfo(publishInfo, true);
            if ((serverCommAuthCon != null) && (serverCommAuthCon.getConnectionState() == 4)) {
                LogUtil.i("AuthManager", "isDeviceNeedVerify:server side auth pass");
                return false;
            }
        } else {
            LogUtil.i("AuthManager", "isDeviceNeedVerify:unsupported type");
        }
        return true;
    }
}
