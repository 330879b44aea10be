package com.hihonor.hwddmp.authmanager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.hihonor.hwddmp.authmanager.authconnection.CommonAuthConnection;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.ddmpdfx.BigDataErrorCodeMapper;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.deviceinfo.BasicInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.RequestPinCallback;
import com.hihonor.hwddmp.deviceinfo.VerifyCallback;
import com.hihonor.hwddmp.devicemonitor.MLinkMqttMonitor;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.discover.DeviceType;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

/**
 * Verifies devices per map key. Tasks wait in per-key queues, and handler messages are processed
 * on a dedicated thread.
 */
public class AuthManager implements Handler.Callback {
    /**
     * Marks callbacks made inside this class. isNeedVerifyAndNotify checks instanceof against this
     * to decide whether an already-passed connection can be reported straight away.
     */
    private interface VerifyCallbackInner extends VerifyCallback {
        @Override
        void onDeviceVerifyFail(String errorCode) throws RemoteException;

        @Override
        void onDeviceVerifyPass(BasicInfo basicInfo) throws RemoteException;

        void onDeviceVerifyPassInner(int requestCode, DeviceInfo deviceInfo);
    }

    private final Lock writeLock = keyLock.writeLock();

    private Context mContext = null;

    /**
     * Keyed by map key. The task at the head of each queue is the one read by the getVerify*
     * methods. Guarded by writeLock.
     */
    private HashMap<String, Queue<VerifyTask>> mVerifyWaitQueue = new HashMap<>();

    /**
     * Looked up by device udid in isVerifying.
     */
    private HashMap<String, Queue<VerifyTask>> mVerifyPauseQueue = new HashMap<>();

    /**
     * Looked up by cloud device id or device IP in isVerifying.
     */
    private HashMap<String, String> mVerifyQueueInProgress = new HashMap<>();

    /**
     * Guarded by cloudDeviceLock.
     */
    private HashMap<String, MLinkMqttMonitor.CloudDevChangedInfo> cloudDeviceExtInfoMap = new HashMap<>();

    private final Object cloudDeviceLock = new Object();

    private volatile HandlerThread mHandlerThread = null;

    private final Object mHandlerLock = new Object();

    private Handler mVerifyHandler;

    private RequestPinCallback mRequestPinCallback;

    /**
     * Returns the publish info of the task at the head of the key's queue without removing it.
     */
    private PublishInfo getVerifyDeviceByKey(String key) {
        if (TextUtils.isEmpty(key)) {
            LogUtil.e("AuthManager", "getVerifyDeviceByKey key null");
            return null;
        }

        // Readers take the write lock too, so all access to the wait queue in this class is
        // exclusive.
        writeLock.lock();
        try {
            Queue<VerifyTask> queue = mVerifyWaitQueue.get(key);
            if (null == queue) {
                LogUtil.e("AuthManager", "getVerifyDeviceByKey queue null");
                return null;
            }

            VerifyTask task = queue.peek();
            if (task != null) {
                PublishInfo publishInfo = task.getPublishInfo();
                LogUtil.i("AuthManager", "getVerifyDeviceByKey, "
                        + DeviceInfoUtils.toBehindHalfStrForPrint(publishInfo.getDeviceIdHash()));
                return publishInfo;
            } else {
                LogUtil.e("AuthManager", "getVerifyDeviceByKey fail");
                return null;
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns null for an empty key or a missing queue, but "" when the queue is empty or its head
     * has no publish info.
     */
    private String getVerifyDevicePrdId(String key) {
        if (TextUtils.isEmpty(key)) {
            LogUtil.e("AuthManager", "getVerifyDevicePrdId key null");
            return null;
        }

        writeLock.lock();
        try {
            Queue<VerifyTask> queue = mVerifyWaitQueue.get(key);
            if (null == queue) {
                LogUtil.e("AuthManager", "getVerifyDevicePrdId queue null");
                return null;
            }

            VerifyTask task = queue.peek();
            if (task != null && task.getPublishInfo() != null) {
                String prdId = task.getPublishInfo().getProductId();
                LogUtil.i("AuthManager", "getVerifyDevicePrdId " + prdId);
                return prdId;
            } else {
                LogUtil.e("AuthManager", "getVerifyDevicePrdId fail");
                return "";
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Every failure returns 0.
     */
    private long getVerifySeqByKey(String key) {
        if (TextUtils.isEmpty(key)) {
            LogUtil.e("AuthManager", "getVerifyDeviceByKey key null");
            return 0;
        }

        writeLock.lock();
        try {
            Queue<VerifyTask> queue = mVerifyWaitQueue.get(key);
            if (null == queue) {
                LogUtil.e("AuthManager", "getVerifyDeviceByKey queue null");
                return 0;
            }

            VerifyTask task = queue.peek();
            if (task != null) {
                long seq = task.getSeq();
                LogUtil.i("AuthManager", "getVerifyDeviceByKey, " + seq);
                return seq;
            } else {
                LogUtil.e("AuthManager", "getVerifyDeviceByKey fail");
                return 0;
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Even sequence numbers mean server side: seq 4 is server side, seq 7 is not.
     * getVerifySeqByKey returns 0 when nothing is found, and 0 counts as server side here.
     */
    private boolean isServerSide(long seq) {
        LogUtil.i("AuthManager", "isServerSide:" + seq % 2);
        return ((seq % 2) == 0);
    }

    private String getMapKeyByConnection(IConnection connection, boolean forceServer) {
        String key;
        if (connection == null) {
            LogUtil.e("AuthManager", "getMapKeyByConnection:connection is null");
            return null;
        }

        // the link type is kept in the highest byte
        switch (connection.getType() & ~0xffffff) {
            case 16777216:
                LogUtil.i("AuthManager", "connection type is br");
                key = connection.getPeerMac();
                break;
            case 67108864:
                LogUtil.i("AuthManager", "connection type is ble");
                key = CommonUtils.getShortDeviceId(connection.getPeerDeviceID());
                break;
            case 100663296:
                LogUtil.i("AuthManager", "connection type is magiclink ap, isServerSide:"
                        + forceServer);
                // On a magiclink ap link the server side is keyed by peer IP and the client side
                // by peer SSID, so both sides of one link get different keys.
                if (forceServer) {
                    key = connection.getPeerIP();
                } else {
                    key = connection.getPeerSsid();
                }
                break;
            case 33554432:
            case 50331648:
                key = connection.getPeerIP();
                break;
            case 268435456:
                LogUtil.i("AuthManager", "connection type is vconnection");
                key = connection.getPeerDeviceID();
                break;
            case 117440512:
                LogUtil.i("AuthManager", "connection type is coap");
                key = connection.getPeerIP();
                break;
            case 134217728:
                LogUtil.i("AuthManager", "connection type is mqtt");
                key = connection.getPeerDeviceID();
                break;
            // Unknown link types give null, not "", unlike getMapKeyByConnectionInfo.
            default:
                LogUtil.i("AuthManager", "only care about ble or br link type, "
                        + "other type will support in the future");
                return null;
        }

        return key;
    }

    /**
     * A null info returns without notifying anyone. A null udid is passed on as null. The false
     * argument reports the link as down.
     */
    public static void notifyLinkDown(DeviceInfo info, int linkType) {
        String deviceId;
        String udid = null;
        if (info != null) {
            deviceId = info.getDeviceId();
        } else {
            LogUtil.e("AuthManager", "notifyLinkDown:info is null");
            return;
        }

        LogUtil.i("AuthManager",
                " notifyLinkDown, deviceId is: "
                        + CommonUtils.toSecureStringDeviceID(deviceId)
                        + ", type: " + linkType);

        if (info.getDeviceUdid() != null) {
            udid = info.getDeviceUdid();
        }

        BusManager.onLinkChanged(info.getNetworkId(),
                deviceId, udid, linkType, false);
    }

    /**
     * Every device in the list is reported down on the given link type. A null list does nothing.
     */
    private void notifyBusManagerLinkDisconnect(List<DeviceInfo> lstDeviceInfo, int linkType) {
        LogUtil.i("AuthManager", "notifyBusManagerLinkChanged");
        if (null == lstDeviceInfo) {
            LogUtil.e("AuthManager", "id list is null");
            return;
        }

        for (DeviceInfo deviceInfo : lstDeviceInfo) {
            BusManager.onLinkChanged(deviceInfo.getNetworkId(),
                    deviceInfo.getDeviceId(), deviceInfo.getDeviceUdid(), linkType, false);
            LogUtil.i("AuthManager", "device id " + CommonUtils.toSecureStringDeviceID(deviceInfo.getNetworkId()));
        }
    }

    /**
     * Only the exact, case-sensitive string "PRINTER" maps to mopria. Null and every other value
     * map to shelf_3rd.
     */
    private String getVerifyType(String deviceType) {
        if (deviceType == null) {
            return "shelf_3rd";
        }
        if (deviceType.equals("PRINTER")) {
            return "mopria";
        } else {
            return "shelf_3rd";
        }
    }

    private String getPinByAuthCode(String authCode) {
        if (TextUtils.isEmpty(authCode)) {
            LogUtil.e("AuthManager", "get pin, auth code null");
            return "";
        }

        int codeLen = authCode.length();
        // Codes shorter than 6 characters give "", the same result as a null or empty code.
        if (codeLen < 6) {
            LogUtil.e("AuthManager", "get invalid pin");
            return "";
        }
        // Only the last 6 characters are used. Example: "ABCD123456" gives "123456", which encodes
        // to "MTIzNDU2".
        String pinCode = authCode.substring(codeLen - 6);
        return Base64.encodeToString(pinCode.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Lazy, one-time setup. mHandlerLock makes sure only one thread is created even if callers
     * race. Messages are handled on this thread through this class's handleMessage.
     */
    private void initHandler() {
        synchronized (mHandlerLock) {
            if (mHandlerThread == null) {
                LogUtil.i("AuthManager", "handler not init, try to init");
                mHandlerThread = new HandlerThread("auth-manger-thread");
                mHandlerThread.start();
                mVerifyHandler = new Handler(mHandlerThread.getLooper(), this);
            }
        }

    }

    /**
     * The lookup matches mapKey exactly, so a null mapKey is never online. The device counts as
     * online only when it reports online and its status is 2.
     */
    private boolean isDeviceCloudOnline(int type, String mapKey) {
        // only mqtt cloud devices are tracked here
        if (type != 8) {
            return false;
        }

        boolean isOnline = false;
        synchronized (cloudDeviceLock) {
            for (String key : cloudDeviceExtInfoMap.keySet()) {
                if (!key.equals(mapKey)) {
                    continue;
                }

                MLinkMqttMonitor.CloudDevChangedInfo devInfo = cloudDeviceExtInfoMap.get(key);
                if (devInfo == null) {
                    LogUtil.e("AuthManager", "isDeviceCloudOnline devInfo null");
                    return false;
                }

                LogUtil.i("AuthManager", "cloud is online:" + devInfo.isOnLine() + ", status:" + devInfo.getStatus());
                if (devInfo.isOnLine()
                        && devInfo.getStatus() == 2) {
                    isOnline = true;
                }
                break;
            }
        }
        return isOnline;
    }

    /**
     * True only while a queue exists for the key and holds at least one task.
     */
    private boolean isDeviceVerifing(String key) {
        if (TextUtils.isEmpty(key)) {
            LogUtil.e("AuthManager", "isDeviceVerifing key null");
            return false;
        }

        LogUtil.i("AuthManager", "isDeviceVerifing " + key);
        writeLock.lock();
        try {
            Queue<VerifyTask> queue = mVerifyWaitQueue.get(key);
            if (null == queue) {
                LogUtil.i("AuthManager", "isDeviceVerifing queue null");
                return false;
            }

            LogUtil.i("AuthManager", "isDeviceVerifing queue.size:" + queue.size());
            return queue.size() >= 1;
        } finally {
            writeLock.unlock();
        }
    }

    private boolean isSameUserDevice(String foundUdid) {
        // An empty found udid counts as the same user, while an empty cloud map counts as not the
        // same user.
        if (TextUtils.isEmpty(foundUdid)) {
            LogUtil.e("AuthManager", "isSameUserDevice foundUdid null");
            return true;
        }

        synchronized (cloudDeviceLock) {
            if (cloudDeviceExtInfoMap.isEmpty()) {
                LogUtil.e("AuthManager", "isSameUserDevice map empty");
                return false;
            }

            // only the last 8 characters are printed
            String foundCompareDeviceUdid = foundUdid;
            int length = foundUdid.length();
            if (length > 8) {
                foundCompareDeviceUdid = foundUdid.substring(length - 8);
            }
            LogUtil.i("AuthManager", "isSameUserDevice foundUdid:"
                    + CommonUtils.toSecureStringDeviceID(foundCompareDeviceUdid));
            for (MLinkMqttMonitor.CloudDevChangedInfo devInfo : cloudDeviceExtInfoMap.values()) {
                if (devInfo == null) {
                    continue;
                }

                String currentUdid = devInfo.getUdid();
                if (TextUtils.isEmpty(currentUdid)) {
                    LogUtil.w("AuthManager", "isSameUserDevice cloud dev info "
                            + CommonUtils.toSecureStringDeviceID(devInfo.getCloudDeviceId())
                            + " not found udid");
                    continue;
                }

                // Example: found udid "ABCDEF" (length 6) matches cloud udid "XYZABCDEF" because
                // its last 6 characters are equal. A cloud udid shorter than the found one can
                // never match.
                int currentLength = currentUdid.length();
                if (currentLength < length) {
                    LogUtil.w("AuthManager", "isSameUserDevice current udid less than found udid");
                    continue;
                }

                // the found udid is compared with the tail of the cloud udid
                if (currentUdid.substring(currentLength - length).equals(foundUdid)) {
                    LogUtil.i("AuthManager", "isSameUserDevice find same udid");
                    return true;
                }
            }

            LogUtil.e("AuthManager", "isSameUserDevice not found");
            return false;
        }
    }

    /**
     * A cloud device id found in the in-progress map wins. The IP is checked only when the id is
     * empty or not found. A paused udid also counts as verifying.
     */
    private boolean isVerifying(DeviceInfo deviceInfo) {
        String key = deviceInfo.getCloudDevId();
        if (!TextUtils.isEmpty(key) && mVerifyQueueInProgress.containsKey(key)) {
            LogUtil.w("AuthManager", "verifying, cloudDevId:" + key);
            return true;
        } else {
            String deviceIp = deviceInfo.getDeviceIp();
            if (!TextUtils.isEmpty(deviceIp) && mVerifyQueueInProgress.containsKey(deviceIp)) {
                LogUtil.w("AuthManager", "verifying, ip:" + deviceIp);
                return true;
            }
        }

        String udid = deviceInfo.getDeviceUdid();
        if (!TextUtils.isEmpty(udid) && mVerifyPauseQueue.containsKey(udid)) {
            LogUtil.w("AuthManager", "verify pausing, udid:" + udid);
            return true;
        }

        return false;
    }

    private boolean lambdaIsVerifying(DeviceInfo deviceInfo) {
        LogUtil.i("AuthManager", "isVerifying:" + isVerifying(deviceInfo));
        return isVerifying(deviceInfo);
    }

    private static Thread createStopDiscoveryThread(Runnable runnable) {
        return new Thread(runnable, "StopDiscoveryAndVerifyThread");
    }

    private String getMapKeyByConnectionInfo(ConnectionInfo info) {
        String mapKey;

        if (info == null) {
            LogUtil.e("AuthManager", "getMapKeyByConnectionInfo:info is null!");
            return "";
        }

        // The type is matched as a whole value, not masked, so any low bits set in the type make
        // it fall to the default and return "".
        switch (info.getType()) {
            case 67108864:
                mapKey = info.getPeerDeviceID();
                break;
            case 16777216:
                mapKey = info.getPeerMac();
                break;
            case 100663296:
                mapKey = info.getPeerSsid();
                break;
            case 50331648:
                mapKey = info.getPeerIp();
                break;
            case 134217728:
                mapKey = info.getPeerCloudDevId();
                break;
            case 117440512:
                mapKey = info.getPeerIp();
                break;
            default:
                LogUtil.e("AuthManager", "getMapKeyByConnectionInfo:unknown type:" + info.getType());
                return "";
        }

        return mapKey;
    }

    /**
     * The callback may live in another process, so a RemoteException is logged and not passed on
     * to the caller.
     */
    private void notifyVerifyFail(VerifyCallback verifyCallback, String errCode) {
        try {
            if (verifyCallback != null) {
                LogUtil.i("AuthManager", "notifyVerifyFail:" + errCode);
                verifyCallback.onDeviceVerifyFail(errCode);
            } else {
                LogUtil.e("AuthManager", "notifyVerifyFail callback null:" + errCode);
            }
        } catch (RemoteException e) {
            LogUtil.e("AuthManager", "notifyAuthFail:exception " + e.getMessage());
        }
    }

    /**
     * Same handling as notifyVerifyFail: a missing callback or a RemoteException is only logged.
     */
    private void notifyRequestResult(int errCode) {
        try {
            if (null != mRequestPinCallback) {
                mRequestPinCallback.onRequestPinResult(errCode);
            } else {
                LogUtil.e("AuthManager", "mRequestPinCallback callback null:" + errCode);
            }
        } catch (RemoteException e) {
            LogUtil.e("AuthManager", "mRequestPinCallback:exception " + e.getMessage());
        }
    }

    /**
     * Only type 8 is checked, and only against the client-side auth connection.
     */
    private boolean isMqttFullVerifyProcess(int type, IConnection connection) {
        if (type != 8) {
            return false;
        }

        CommonAuthConnection authConn = getAuthConnByTransChannel(connection, false);
        if (authConn == null) {
            return false;
        }

        return authConn.isFullVerifyProcess();
    }

    /**
     * Returns false when there is no account hash or the device is not known, so unknown devices
     * never count as changed.
     */
    private boolean isAccountIdChanged(PublishInfo publishInfo) {
        if (publishInfo == null || publishInfo.getAccountHash() == null) {
            return false;
        }

        DeviceInfo deviceInfo = getDeviceInfoByUdidHash(
                publishInfo.getDeviceIdHash()).orElse(null);
        if (deviceInfo == null) {
            return false;
        }

        if (!CommonUtils.isSameAccountId(publishInfo.getAccountHash(), deviceInfo.getAccountId())) {
            LogUtil.i("AuthManager", "account id changed");
            return true;
        }

        return false;
    }

    /**
     * Only internal callbacks can skip verification. If a client-side or server-side auth
     * connection has already passed, success is reported at once and false is returned.
     */
    private boolean isNeedVerifyAndNotify(int type, PublishInfo publishInfo, VerifyCallback verifyCallback) {
        if (!(verifyCallback instanceof VerifyCallbackInner)) {
            return true;
        }

        // state 4: auth passed
        CommonAuthConnection authConnection =
                getAuthConnByPublishInfo(publishInfo, false);
        if (null != authConnection) {
            if (authConnection.getConnectionState() == 4) {
                LogUtil.i("AuthManager", "verifyDevice:auth pass,notify auth pass");
                notifyVerifyPass(type, verifyCallback, authConnection.getPeerDeviceInfo());
                return false;
            }
        }

        authConnection =
                getAuthConnByPublishInfo(publishInfo, true);
        if (null != authConnection) {
            if (authConnection.getConnectionState() == 4) {
                LogUtil.i("AuthManager", "verifyDevice:server side auth pass,notify auth pass");
                notifyVerifyPass(type, verifyCallback, authConnection.getPeerDeviceInfo());
                return false;
            }
        }

        return true;
    }

    private String getMapKeyByPublishInfo(PublishInfo publishInfo) {
        String mapKey;

        if (publishInfo == null) {
            LogUtil.e("AuthManager", "getMapKeyByPublishInfo:info is null");
            return null;
        }

        switch (publishInfo.getType()) {
            case 3:
                mapKey = publishInfo.getBrMac();
                break;
            case 2:
                mapKey = publishInfo.getDeviceIdHash();
                break;
            // Types 1 and 4 share the IP key.
            case 1:
            case 4:
                mapKey = publishInfo.getIp();
                break;
            case 6:
                mapKey = publishInfo.getSsid();
                break;
            case 8:
                // mqtt以云设备id为mapKey
                mapKey = publishInfo.getCloudDevId();
                break;
            case 7: {
                mapKey = publishInfo.getIp();
                if (!TextUtils.isEmpty(mapKey) && mapKey.lastIndexOf(".") != -1) {
                    LogUtil.i("AuthManager", "get coap key:" + mapKey.substring(mapKey.lastIndexOf(".") + 1));
                }
                break;
            }
            default:
                LogUtil.e("AuthManager", "unknown type ");
                return null;
        }

        return mapKey;
    }

    /**
     * Types 6, 7 and 8 read the key from the connection and give "" when it is null. Only an
     * unknown type gives null.
     */
    private String getMapKeyByDeviceInfo(int type, DeviceInfo deviceInfo, IConnection connection) {
        String mapKey;
        switch (type) {
            // The udid is shortened with getShortDeviceId, the same call the ble branch of
            // getMapKeyByConnection uses on the peer device ID.
            case 2:
                mapKey = CommonUtils.getShortDeviceId(deviceInfo.getDeviceUdid());
                break;
            case 1:
                mapKey = deviceInfo.getDeviceIp();
                break;
            case 3:
                mapKey = deviceInfo.getBrMac();
                break;
            case 6:
                if (connection != null) {
                    mapKey = connection.getPeerSsid();
                } else {
                    mapKey = "";
                }
                break;
            case 8:
                if (connection != null) {
                    mapKey = connection.getPeerDeviceID();
                } else {
                    mapKey = "";
                }
                break;
            case 7:
                if (connection != null) {
                    mapKey = connection.getPeerIP();
                } else {
                    mapKey = "";
                }
                break;
            default:
                LogUtil.w("AuthManager", "getMapKeyByDeviceInfo:unknown type");
                return null;
        }
        return mapKey;
    }

    /**
     * Only AP_VIDEO shelf types are added. The SSID is wrapped in double quotes, as Android's
     * Wi-Fi APIs report SSIDs, so MyCam becomes "MyCam" with the quotes.
     */
    private void addVideoSsidToIgnoreList(Set<String> videoDevice, String key,
            MLinkMqttMonitor.CloudDevChangedInfo devChangedInfo) {
        String productId = devChangedInfo.getProductId();
        String protocolShelfType = ConfigJsonManager.getInstance(mContext).getString(
                ConfigKeyType.ALL_PROTOCOL_SHELF_TYPE, productId);
        DeviceType deviceType = DeviceType.fromDeviceTypeStr(protocolShelfType);
        if (DeviceType.AP_VIDEO == deviceType) {
            videoDevice.add("\"" + devChangedInfo.getSsid() + "\"");
            LogUtil.i("AuthManager", "updateIgnoredSsidList video productId:" + productId
                    + ",protocolShelfType:" + protocolShelfType + ",videoDeviceList:" + videoDevice.size());
        }
    }

    /**
     * Tasks run in list order. When none of them sets foundTarget, 600007 is reported and the
     * callback gets a failure naming the product id.
     */
    private void runPendingTasksAndReport(List<Runnable> pendingTaskList, AtomicBoolean foundTarget,
            String productId, String udid, VerifyCallback callback) {
        for (Runnable runnable : pendingTaskList) {
            runnable.run();
            pendingTaskList.remove(runnable);
        }
        if (!foundTarget.get()) {
            LinkedHashMap<String, String> paramMap = new BigDataReporter.ReportMapBuilder()
                    .setModule("p_shelf")
                    .setFuncResult(BigDataErrorCodeMapper.getErrorCode("p_shelf",
                            600007))
                    .setVerifyType("shelf_3rd")
                    .setErrorCode(String.valueOf(600007))
                    .setHonorPrdId(productId)
                    .setAndHideUdid(udid)
                    .build();
            BigDataReporter.reportVerifyFailed(mContext, paramMap);
            notifyVerifyFail(callback, "discover not found device for product" + productId);
        }
    }

    private void notifyAuthConnOpened(IConnection connection, AuthConnListener listener) {
        if (connection == null || listener == null) {
            LogUtil.e("AuthManager", "notifyAuthConnOpened: connection or "
                    + "listener is null");
            return;
        }

        // state 4: auth passed
        CommonAuthConnection authConnection = getAuthConnByTransChannel(connection, false);
        if (authConnection == null || authConnection.getConnectionState() != 4) {
            LogUtil.i("AuthManager", "try to use server side");
            authConnection = getAuthConnByTransChannel(connection, true);
            if (authConnection == null
                    || authConnection.getConnectionState() != 4) {
                LogUtil.e("AuthManager", "can't find auth by server side");
                listener.onOpenFailed();
                return;
            }
        }

        authConnection.setConnection(connection);
        listener.onAuthConnOpened(authConnection);
    }
}
