package com.hihonor.hwddmp.authmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.authconnection.CommonAuthConnection;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.WiFiReportKey;
import com.hihonor.hwddmp.ddmpdfx.WifiDateReport;
import com.hihonor.hwddmp.deviceinfo.Address;
import com.hihonor.hwddmp.deviceinfo.BasicInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.P2pInfo;
import com.hihonor.hwddmp.deviceinfo.RequestPinCallback;
import com.hihonor.hwddmp.deviceinfo.VerifyCallback;
import com.hihonor.hwddmp.devicemonitor.MLinkMqttMonitor;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.servicebus.BigDataErrorInfo;
import com.hihonor.hwddmp.servicebus.TypeAuthProgressState;
import com.hihonor.hwddmp.servicebus.proxychannel.DeviceAddress;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import unnamed.AuthingListenerAdapter;

/**
 * Coordinates device verification across connection types and forwards every result to the
 * registered IDeviceVerifyListener. It also serves as a Handler.Callback for its own timeout
 * messages.
 */
public class AuthManager implements Handler.Callback {

    public interface IDeviceVerifyListener {
        Address getDeviceAddressInfo(String devId, int type);

        boolean getDeviceCapability(String devId, int cap);

        Optional<DeviceInfo> getDeviceInfo(String devId);

        P2pInfo getDeviceP2pInfo(String devId);

        Address getLocalAddressInfo(int type);

        boolean getLocalCapability(int cap);

        DeviceInfo getLocalDeviceInfo();

        P2pInfo getLocalP2pInfo();

        List<String> getOnlineDevices();

        void notifyDeviceRefreshFinished();

        /**
         * device verified.
         *
         * @param newInfo  newInfo
         * @param busType  busType
         */
        void onDeviceVerified(DeviceInfo newInfo, int busType);

        /**
         * device verify fail.
         *
         * @param devUdid devUdid
         */
        void onDeviceVerifiedFail(String devUdid);

        /**
         * Returns a boolean, but the wifi bus path in this class ignores the result.
         */
        boolean onDisconnected(int connType, String id, long delay);

        /**
         * set local device p2p info.
         *
         * @param newInfo P2p info
         */
        void setLocalP2pInfo(P2pInfo newInfo);

        void syncP2pInfo();

        void updateDeviceInfo(DeviceInfo deviceInfo);

        /**
         * Receives command codes such as CMD_RESTART_COAP_DISCOVERY.
         */
        void executeCmd(int cmd);
    }

    public interface IConnectionAuthCallback {
        /**
         * Fires when authentication over connObj fails. The failure only reaches the verify path
         * if a map key can be derived from connObj.
         */
        void onAuthFail(long seq, IConnection connObj, String reason);

        void onAuthPassed(long seq, int authType, IConnection connObj, DeviceInfo peerDevice);
    }

    /**
     * The lint warning is suppressed because the static instance keeps mContext alive for the life
     * of the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile AuthManager mInstance = null;

    public static final int CMD_RESTART_COAP_DISCOVERY = 1;

    /**
     * In this class the write lock keeps the deviceIdTimeoutMap entry and its posted timeout
     * message together as one step.
     */
    private final ReentrantReadWriteLock keyLock = new ReentrantReadWriteLock();

    private final Lock readLock = keyLock.readLock();

    private final Lock writeLock = keyLock.writeLock();

    private Context mContext = null;

    private Handler mVerifyHandler;

    private DoubleHashMap mCommonAuthConnMap = new DoubleHashMap();

    private IDeviceVerifyListener mDeviceVerifyListener;

    private DeviceInfo mLocalDeviceInfo;

    private RequestPinCallback mRequestPinCallback;

    private HashMap<String, Queue<VerifyTask>> mVerifyWaitQueue = new HashMap<>();

    private HashMap<String, Queue<VerifyTask>> mVerifyPauseQueue = new HashMap<>();

    private HashMap<String, String> mVerifyQueueInProgress = new HashMap<>();

    private ArrayList<PublishInfo> mCoapWaitQueue = new ArrayList<PublishInfo>();

    private Handler handlerSelfFinding;

    private Handler handerSelfFindingTimer;

    /**
     * This is static, so every AuthManager instance shares it.
     */
    private static int subscribeId;

    private ConnectionManager mConnectionManager;

    private SharedPreferences mSharedPreferences;

    private HashMap<String, Object> objectHashMap = new HashMap<String, Object>();

    private HashMap<String, Object> deviceIdTimeoutMap = new HashMap<String, Object>();

    private MLinkMqttMonitor.OnCloudDeviceChangedListener cloudDeviceChangedListener;

    private HashMap<String, MLinkMqttMonitor.CloudDevChangedInfo> cloudDeviceExtInfoMap =
            new HashMap<String, MLinkMqttMonitor.CloudDevChangedInfo>();

    private List<String> devUdidList = new ArrayList<String>();

    private boolean cloudDeviceReady = false;

    private final Object cloudDeviceLock = new Object();

    private final Object pausedCoapLock = new Object();

    private volatile HandlerThread mHandlerThread = null;

    private static final String CLOUD_DEV_ID = "cloudDevId";

    private static final String TAG = "AuthManager";

    private static final String SP_UDID = "udid:";

    private static final String SP_KEY = "session_key:";

    private static final String SP_KEY_INDEX = "session_index:";

    private static final String SP_KEY_IV = "session_key_iv:";

    private static final String SP_TIME = "time:";

    private static final Map<String, Integer> SPECIAL_BIND_PROD_LIST = new HashMap<>();

    private static final int VERIFY_START = 1;

    private static final int DEVICE_SUBSCRIBE_SUCCESS = 2;

    private static final int VERIFY_FAIL = 3;

    /**
     * Sentinel for "no sequence".
     */
    private static final long INVALID_SEQ = -1L;

    private static final int KEY_LENGTH = 16;

    private static final int AUTH_CODE_LEN = 6;

    private static final int SUB_UDID_LEN = 8;

    private static final long VERIFY_FREQUENCY = 120L;

    /**
     * 15000 ms, which is 15 s.
     */
    private static final long VERIFY_DEVICE_TIMEOUT_MS = 15000L;

    private static final long MAGICLINK_VERIFY_DEVICE_TIMEOUT_MS = 15000L;

    /**
     * 4 * 1000 = 4000 ms. This is the window a peer has to answer after the device id is sent in
     * onConnectionEnabled.
     */
    private static final long MAGICLINK_DEVICE_ID_TIMEOUT_MS = 4 * 1000;

    private static final int MSG_VERIFY_TIMEOUT = 1001;

    /**
     * These message codes start at 1001, so they stay apart from VERIFY_START,
     * DEVICE_SUBSCRIBE_SUCCESS and VERIFY_FAIL (1 to 3).
     */
    private static final int MSG_DEVICE_ID_TIMEOUT = 1002;

    private static final int INVALID_STATE = -1;

    private final Object mHandlerLock = new Object();

    private AuthTypeMap mAuthTypeMap = new AuthTypeMap();

    private ReportConstructErrorType mReportConstructErrorType = DeviceInfoUtils.getReportElements();

    /**
     * Turns connection-level auth results into device verify pass or fail and records the success
     * reports.
     */
    private IConnectionAuthCallback mConnectionAuthCallback = new IConnectionAuthCallback() {
        @Override
        public void onAuthFail(long seq, IConnection connObj, String reason) {
            LogUtil.e(TAG, "onAuthFail:seq:" + seq + ", reason: " + reason);
            // If no key can be derived from the connection, the failure is only logged and
            // onDeviceVerifyFail never runs.
            String key = getMapKeyByConnection(connObj, false);
            if (TextUtils.isEmpty(key)) {
                LogUtil.e(TAG, "onAuthFail:key is null");
                return;
            }
            LogUtil.i(TAG, new String[]{"onAuthFail key:" + DeviceInfoUtils.toBehindHalfStrForPrint(key)});
            onDeviceVerifyFail(key, reason);
        }

        @Override
        public void onAuthPassed(long seq, int authType, IConnection connObj, DeviceInfo peerDevice) {
            if (peerDevice == null) {
                LogUtil.e(TAG, "onAuthStateUpdate:peer is null");
                return;
            }
            LogUtil.i(TAG, new String[]{"onAuthPassed:seq is " + seq});
            String ip;
            // After a full MQTT verify, the CoAP state is marked offline before discovery is
            // restarted. Both happen before any verified notification below.
            if (isMqttFullVerifyProcess(authType, connObj)) {
                setCoapOffline(peerDevice);
                mDeviceVerifyListener.executeCmd(CMD_RESTART_COAP_DISCOVERY);
            }
            // Type 4 is keyed by the peer IP and skips onDeviceVerified here. A null connection
            // drops the pass entirely, including onDeviceVerifyPass.
            if (authType == 4) {
                if (connObj == null) {
                    LogUtil.e(TAG, "onAuthStateUpdate:connection is null");
                    return;
                }
                ip = connObj.getPeerIP();
            } else {
                ip = getMapKeyByDeviceInfo(authType, peerDevice, connObj);
                // Types 6, 7 and 8 are marked online here, take the product id recorded for the
                // key, and close their "verify" report with a success.
                if (authType == 6
                        || authType == 7
                        || authType == 8) {
                    peerDevice.setProductId(getVerifyDevicePrdId(ip));
                    LogUtil.i(TAG, new String[]{"onAuthPassed:set Device Online"});
                    peerDevice.setDiscoveryType(authType, true);
                    peerDevice.setDeviceOnline(true);
                    LinkedHashMap<String, String> reportDatas = new BigDataReporter.ReportMapBuilder()
                            .setDeviceName(peerDevice.getDeviceName())
                            .setAndHideUdid(peerDevice.getDeviceUdid()).build();
                    // The report sequence is looked up by the connection-derived key, not by ip.
                    // The two keys may differ, and then the success report goes to a different
                    // sequence.
                    long  authSeq = getVerifySeqByKey(getMapKeyByConnection(connObj,
                            false));
                    LogUtil.i(TAG, new String[]{"on Auth Passed Authentication end seq："
                            + authSeq});
                    WiFiReportKey reportKey = new WiFiReportKey(String.valueOf(authSeq), "verify");
                    WifiDateReport.getInstance().addReportData(reportKey, reportDatas);
                    WifiDateReport.getInstance().reportSuccess(reportKey, mContext);
                }
                // The south BLE MAC is kept only when the peer is not self-finding.
                if (authType == 2) {
                    if (!peerDevice.isSelfFinding()) {
                        // save south ble mac
                        LogUtil.i(TAG, new String[]{"onAuthPassed: save south blemac"});
                        peerDevice.setSouthDeviceMac(connObj.getPeerMac());
                    }
                }
                mDeviceVerifyListener.onDeviceVerified(peerDevice, authType);
            }
            // This runs for every auth type, including type 4.
            onDeviceVerifyPass(authType, ip, peerDevice);
            // save or sync the session key after a full verify
            if (authType == 7
                    || authType == 8) {
                CommonAuthConnection commonAuthConn = getAuthConnByTransChannel(connObj,
                        false);
                if (commonAuthConn == null) {
                    LogUtil.e(TAG, "onAuthPassed but common conn null");
                    return;
                }
                if (commonAuthConn.isFullVerifyProcess()) {
                    // The session key is saved locally only when isOwnSystem is false. The MQTT
                    // key sync for type 7 happens either way.
                    if (!SystemUtils.isOwnSystem()) {
                        saveSessionKey(peerDevice);
                    }
                    if (authType == 7) {
                        syncMqttSessionKey(peerDevice);
                    }
                }
            }
        }
    };

    /**
     * Client-side callbacks for connections this device opened.
     */
    private IConnectionClientListener mClientListener = new IConnectionClientListener() {
        @Override
        public void onConnectionEnabled(IConnection connection) {
            LogUtil.i(TAG, new String[]{"on client onConnectionEnabled"});
            getVerifyDeviceByKey(getMapKeyByConnection(connection, false));
            updateSounthDeviceMapKeyByConnection(connection);

            // An existing auth connection is reused. If none exists and one cannot be created,
            // this returns without failing the verification.
            CommonAuthConnection commonAuthConnection = getAuthConnByTransChannel(connection, false);
            if (commonAuthConnection == null) {
                commonAuthConnection = createAuthConnByTransChannel(connection, false);
                if (commonAuthConnection == null) {
                    LogUtil.e(TAG, "client:create auth connection error,return");
                    return;
                }
            }
            commonAuthConnection.setConnection(connection);
            // 建链成建后，终端A作为客户端向终端B发送本地（终端A）networkId
            LogUtil.i(TAG, new String[]{"client side: onConnectionEnabled"});

            BigDataErrorInfo bigDataErrorInfo = BigDataErrorInfo.getInstance();
            String reportKey = getMapKeyByConnection(connection, false);
            if (TextUtils.isEmpty(reportKey)) {
                LogUtil.e(TAG, "get key fail");
                bigDataErrorInfo.updateErrorInfo(connection, "syncDeviceUuid get key fail");
                return;
            }
            // The sync message gets a fresh global sequence. The report key still uses the verify
            // sequence stored for this map key.
            long authSequence = GlobalSeq.getSeq(false);
            WiFiReportKey wiFiReportKey = new WiFiReportKey(String.valueOf(getVerifySeqByKey(reportKey)), "verify");
            LogUtil.i(TAG,
                    new String[]{"client side::onConnectionEnabled:sync networkId, auth seq is " + authSequence});

            // A failure to send fails the verification for reportKey, so the device-id timeout is
            // never armed.
            if (!commonAuthConnection.syncDeviceUuid(authSequence, 0, wiFiReportKey)) {
                onDeviceVerifyFail(reportKey, "syncDeviceUuid fail");
                bigDataErrorInfo.addErrorInfo(connection, "syncDeviceUuid send Msg fail");
                return;
            }
            // Only these four connection types go on to arm the device-id timeout. Any other type
            // is recorded as an error and returns with no timeout pending.
            int connType = connection.getType();
            if (connType == 100663296
                    || connType == 134217728
                    || connType == 117440512
                    || connType == 67108864) {
            } else {
                bigDataErrorInfo.updateErrorInfo(connection, "syncDeviceUuid conType connectType error");
                return;
            }
            // Clears a timeout already pending for this key, so an earlier connection attempt
            // cannot expire the new one.
            if (mVerifyHandler.hasMessages(MSG_DEVICE_ID_TIMEOUT, reportKey)) {
                LogUtil.i(TAG, new String[]{"remove MSG_DEVICE_ID_TIMEOUT:"
                        + DeviceInfoUtils.toBehindHalfStrForPrint(reportKey)});
                mVerifyHandler.removeMessages(MSG_DEVICE_ID_TIMEOUT, reportKey);
            }
            writeLock.lock();
            try {
                // The map entry and the delayed message are created under the same lock, so the
                // timeout handler finds the key registered.
                deviceIdTimeoutMap.put(reportKey, reportKey);
                Message msg = Message.obtain(mVerifyHandler, MSG_DEVICE_ID_TIMEOUT, reportKey);
                mVerifyHandler.sendMessageDelayed(msg, MAGICLINK_DEVICE_ID_TIMEOUT_MS);
                LogUtil.i(TAG, new String[]{"syncDeviceUuid success"});
                bigDataErrorInfo.updateAuthProgress(connection, TypeAuthProgressState.DATA_TYPE_DEVICE_ID_SEND);
            } finally {
                writeLock.unlock();
            }
        }

        @Override
        public void onOpenFailed(ConnectionInfo info, int errCode) {
            // A null info cannot be mapped to a key, so nothing is reported.
            if (info == null) {
                LogUtil.i(TAG, new String[]{"client: onOpenFailed:info is null"});
                return;
            }
            String key = getMapKeyByConnectionInfo(info);
            // The report is keyed by the verify sequence of the same map key used on the success
            // path.
            WiFiReportKey reportKey = new WiFiReportKey(String.valueOf(getVerifySeqByKey(key)), "verify");
            reportOpenFailed(reportKey, key, errCode);
            LogUtil.e(TAG, "client: onOpenFailed" + ", reason " + errCode + ", type is " + info.getType()
                    + ", key:" + DeviceInfoUtils.toBehindHalfStrForPrint(key));
        }
    };

    /**
     * Adds an in-process pass path that carries the auth type and the full DeviceInfo.
     */
    private interface VerifyCallbackInner extends VerifyCallback {
        @Override
        void onDeviceVerifyFail(String deviceId) throws RemoteException;

        @Override
        void onDeviceVerifyPass(BasicInfo deviceInfo) throws RemoteException;

        void onDeviceVerifyPassInner(int authType, DeviceInfo peerDevice);
    }

    /**
     * Only onDeviceVerifyPassInner does anything. The binder-facing methods are no-ops and
     * asBinder returns null, so this callback cannot be passed across processes.
     */
    private VerifyCallbackInner mInnerVerifyCallback = new VerifyCallbackInner() {
        @Override
        public void onDeviceVerifyPassInner(int authType, DeviceInfo peerDevice) {
            LogUtil.i(TAG, new String[]{"onDeviceVerifyPassInner:inner verify pass"});
            mDeviceVerifyListener.onDeviceVerified(peerDevice, authType);
        }

        @Override
        public void onDeviceVerifyPass(BasicInfo deviceInfo) throws RemoteException {
        }

        @Override
        public void onDeviceVerifyFail(String deviceId) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    /**
     * Adapter for the wifi bus. Every query delegates to mDeviceVerifyListener and falls back to
     * false, null or an empty Optional while no listener is set.
     */
    private BusManager.DeviceVerifyListener mWifiVerifyListener = new BusManager.DeviceVerifyListener() {
        @Override
        public boolean isDeviceNeedVerify(ConnectionInfo connInfo) {
            return AuthManager.this.isDeviceNeedVerify(connInfo);
        }

        @Override
        public void onDeviceVerified(DeviceInfo peerDevice) {
            LogUtil.i(TAG, new String[]{"wifi:onDeviceVerified"});
            if (mDeviceVerifyListener == null || peerDevice == null) {
                LogUtil.e(TAG, "mDeviceVerifyListener or info is null");
                return;
            }
            // The wifi bus always reports discovery type 1, both to the listener and to
            // onDeviceVerifyPass.
            peerDevice.setDiscoveryType(1, true);
            mDeviceVerifyListener.onDeviceVerified(peerDevice, 1);
            onDeviceVerifyPass(1, peerDevice.getDeviceIp(), peerDevice);
        }

        @Override
        public boolean getLocalCapability(int cap) {
            if (mDeviceVerifyListener != null) {
                return mDeviceVerifyListener.getLocalCapability(cap);
            }
            return false;
        }

        @Override
        public boolean getDeviceCapability(String devId, int cap) {
            if (mDeviceVerifyListener != null) {
                return mDeviceVerifyListener.getDeviceCapability(devId, cap);
            }
            return false;
        }

        @Override
        public Address getLocalAddressInfo(int type) {
            if (mDeviceVerifyListener != null) {
                return mDeviceVerifyListener.getLocalAddressInfo(type);
            }
            return null;
        }

        @Override
        @Deprecated
        public DeviceInfo getRemoteDeviceInfo(String devId) {
            LogUtil.i(TAG, new String[]{"getRemoteDeviceInfo, dev id is "
                    + DeviceInfoUtils.toBehindHalfStrForPrint(devId)});
            return null;
        }

        @Override
        public Optional<DeviceInfo> getDeviceInfo(String devId) {
            if (mDeviceVerifyListener != null) {
                return mDeviceVerifyListener.getDeviceInfo(devId);
            }

            return Optional.empty();
        }

        @Override
        public P2pInfo getLocalP2pInfo() {
            if (mDeviceVerifyListener != null) {
                return mDeviceVerifyListener.getLocalP2pInfo();
            }
            return null;
        }

        @Override
        public Address getDeviceAddressInfo(String devId, int type) {
            if (mDeviceVerifyListener != null) {
                return mDeviceVerifyListener.getDeviceAddressInfo(devId, type);
            }
            return null;
        }

        @Override
        public P2pInfo getDeviceP2pInfo(String devId) {
            if (mDeviceVerifyListener != null) {
                return mDeviceVerifyListener.getDeviceP2pInfo(devId);
            }
            return null;
        }

        @Override
        public void startDeviceVerify(String devId) {
            verifyDevice(devId);
        }

        @Override
        public void startDeviceVerify(PublishInfo publishInfo) {
            // Publish infos of any type other than 1 are ignored.
            if (publishInfo.getType() == 1) {
                startVerifyDeviceProgress(publishInfo, false);
            }
        }

        @Override
        public void onBusDisconnected(String conId, long delay) {
            LogUtil.i(TAG, new String[]{"wifi:onBusDisconnected"});
            if (mDeviceVerifyListener == null) {
                LogUtil.e(TAG, "mDeviceVerifyListener is null");
                return;
            }
            mDeviceVerifyListener.onDisconnected(1, conId, delay);
        }

        @Override
        public List<String> getOnlineDevices() {
            if (mDeviceVerifyListener != null) {
                return mDeviceVerifyListener.getOnlineDevices();
            }
            return null;
        }

        @Override
        public IAuthConnection getIAuthConn(PublishInfo pubInfo, boolean isNewNetwork) {
            LogUtil.i(TAG, new String[]{"getIAuthConn:type is " + pubInfo.getType()});
            CommonAuthConnection commonAuthConn = getAuthConnByPublishInfo(pubInfo, isNewNetwork);
            if (commonAuthConn == null) {
                LogUtil.e(TAG, "authConn is null");
                startCommonDeviceVerify(pubInfo, false);
                return null;
            }
            int state = commonAuthConn.getConnectionState();
            // A connection in state 5 is treated as unusable and triggers a fresh verify.
            if (state == 5) {
                LogUtil.w(TAG, "get auth conn fail, state is " + state);
                startCommonDeviceVerify(pubInfo, false);
                return null;
            }
            return commonAuthConn;
        }

        @Override
        public void closeIAuthConnection(IAuthConnection authConn) {
            AuthManager.this.closeIAuthConnection(authConn);
        }

        @Override
        public DeviceInfo getLocalDeviceInfo() {
            if (mDeviceVerifyListener != null) {
                return mDeviceVerifyListener.getLocalDeviceInfo();
            }
            return null;
        }

        @Override
        public void setLocalP2pInfo(P2pInfo p2pInfo) {
            if (mDeviceVerifyListener != null) {
                mDeviceVerifyListener.setLocalP2pInfo(p2pInfo);
            }
        }

        @Override
        public void syncP2pInfo() {
            if (mDeviceVerifyListener != null) {
                mDeviceVerifyListener.syncP2pInfo();
            }
        }

        @Override
        public int getAuthState(DeviceAddress addr, int connType) {
            return AuthManager.this.getAuthState(addr, connType);
        }

        @Override
        public void openIAuthConnection(ConnectionInfo connInfo, AuthConnListener conLis) {
            AuthManager.this.openIAuthConnection(connInfo, conLis);
        }

        @Override
        public void onAppDeviceVerified(String appNodeId, DeviceInfo newInfo,
                                        byte[] sessionKey, IAuthConnection authConnection) {
            LogUtil.i(TAG, new String[]{"onAppDeviceVerified: module is " + appNodeId});
        }

        @Override
        public void onAppDeviceVerifyFailed(String appNodeId, String reason) {
            LogUtil.i(TAG, new String[]{"onAppDeviceVerifyFailed: module is " + appNodeId});
        }

        @Override
        public IAuthConnection getLatestIAuthConnection(DeviceAddress deviceAddress) {
            return AuthManager.this.getLatestIAuthConnection(deviceAddress);
        }

        @Override
        public IAuthConnection getBrIAuthConnectionByP2pMac(String p2pMac, boolean generateNew) {
            return AuthManager.this.getAuthConnByP2pMac(p2pMac, generateNew);
        }
    };

    private BusManager.DeviceAuthingListener authingListener = new AuthingListenerAdapter(this);
}
