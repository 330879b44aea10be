/*
 * Coordinates device verification for the device bus. Verify requests are queued per peer key,
 * transport connections are opened through ConnectionManager, and incoming auth frames are routed
 * to one CommonAuthConnection per peer and side. Results become callbacks, device repository
 * updates and Wi-Fi big-data reports. Requests enter through the public verify and
 * start*VerifyProgress methods, pass through offerVerifyWaitQueue, and end in onDeviceVerifyPass
 * or onDeviceVerifyFail, which drain the queue and restart tasks paused for the same udid. The
 * read/write lock guards the auth map and the wait, pause and in-progress maps, cloudDeviceLock
 * guards the cloud device list, and pausedCoapLock guards CoAP requests parked until that list
 * first arrives.
 */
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
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.errorcode.MLinkWifiErrorCode;
import com.hihonor.hwddmp.trustengine.AuthInterface;
import com.hihonor.hwddmp.utils.CommonUtils;
import java.util.LinkedList;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.InitRunnable;
import unnamed.VerifyHandlerTask;
import android.util.Base64;
import com.hihonor.hwddmp.authmanager.bluetooth.SessionKey;
import com.hihonor.hwddmp.connection.matter.MatterConnectionManager;
import com.hihonor.hwddmp.deviceinfo.MatterInfo;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.ConnectType;
import com.hihonor.hwddmp.matter.MatterDeviceManager;
import com.hihonor.hwddmp.matter.callback.MatterDeviceOnlineListener;
import com.hihonor.hwddmp.sessionservice.SessionManager;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import unnamed.ExecutorThreadFactory;
import com.hihonor.hwddmp.discover.MLinkCoapDeviceKeepalive;
import unnamed.CommonHelpers;
import unnamed.TextAppender;
import unnamed.TextBuilders;
import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.ddmpdfx.BigDataErrorCodeMapper;
import com.hihonor.hwddmp.discover.DeviceType;
import java.util.concurrent.atomic.AtomicBoolean;
import android.os.Bundle;
import com.hihonor.hwddmp.ddmpdfx.EventType;
import com.hihonor.hwddmp.ddmpdfx.FaultReporter;
import com.hihonor.hwddmp.ddmpdfx.FaultType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import unnamed.ExceptionFormatter;
import android.util.ArraySet;
import com.hihonor.hwddmp.deviceinfo.DeviceIdInterface;
import com.hihonor.hwddmp.discover.IgnoredSsidManager;
import unnamed.DeviceChangeConsumer;
import com.hihonor.hwddmp.connection.wifi.magiclinkap.MagiclinkManager;
import com.hihonor.hwddmp.discover.Capability;
import java.io.PrintWriter;
import com.hihonor.hwddmp.discover.DeviceFoundCache;
import com.hihonor.hwddmp.report.TransEventWrapper;
import com.hihonor.hwddmp.trustengine.TrustAuthPin;
import java.util.Iterator;
import com.hihonor.hwddmp.deviceinfo.CommonCallback;
import com.hihonor.hwddmp.discover.ExchangeMedium;
import com.hihonor.hwddmp.discover.InnerDiscoveryCallback;
import com.hihonor.hwddmp.discover.MopriaDiscovery;
import com.hihonor.hwddmp.discover.ProtocolShelfDiscovery;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.hwddmp.servicebus.sheerchannel.SheerChannelManager;
import unnamed.DiscoveryTimeoutTask;
import unnamed.StartProgressTask;
import unnamed.VerifyRequestTask;
import com.hihonor.hwddmp.configmanage.Communication;
import com.hihonor.hwddmp.protocolshelf.ProtocolShelfManager;
import com.hihonor.hwddmp.protocolshelf.ShelfVerifyCallback;
import unnamed.HandlerTask;

public class AuthManager implements Handler.Callback {

    /**
     * Callbacks into the owner of the device repository, supplied once through init. Every device
     * lookup, every online or offline change and every local P2P update made by this class goes
     * through it. The bridge in mWifiVerifyListener checks it for null first, but the auth-passed,
     * verify-fail and cloud-refresh paths call it directly, so init must have run before any of
     * those events can arrive.
     */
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

        boolean onDisconnected(int connType, String id, long linkId);

        /**
         * set local device p2p info.
         *
         * @param newInfo P2p info
         */
        void setLocalP2pInfo(P2pInfo newInfo);

        void syncP2pInfo();

        void updateDeviceInfo(DeviceInfo deviceInfo);

        /**
         * Receives numeric commands from this class; the only value sent here is
         * CMD_RESTART_COAP_DISCOVERY, issued from onAuthPassed after an MQTT full verify.
         */
        void executeCmd(int cmd);
    }

    /**
     * Given to every CommonAuthConnection created here. The connection reports its final outcome
     * through it and passes the transport connection, so the auth map key can be rebuilt from that
     * link and the matching wait queue found.
     */
    public interface IConnectionAuthCallback {
        void onAuthFail(long seq, IConnection connObj, String reason);

        void onAuthPassed(long seq, int authType, IConnection connObj, DeviceInfo peerDevice);
    }

    /**
     * Lazily created singleton. It is volatile so that the double-checked locking in getInstance
     * publishes a fully constructed object to threads that see it as non-null without entering the
     * lock.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile AuthManager mInstance = null;

    public static final int CMD_RESTART_COAP_DISCOVERY = 1;

    /**
     * Guards mCommonAuthConnMap and the verify bookkeeping: mVerifyWaitQueue, mVerifyPauseQueue,
     * mVerifyQueueInProgress, objectHashMap and deviceIdTimeoutMap. Being reentrant, a thread that
     * holds the write lock may call helpers that lock it again or take the read lock;
     * checkIfNeedPauseVerify relies on this when it calls onDeviceVerifyFail while still holding
     * the write lock.
     */
    private final ReentrantReadWriteLock keyLock = new ReentrantReadWriteLock();

    private final Lock readLock = keyLock.readLock();

    private final Lock writeLock = keyLock.writeLock();

    private Context mContext = null;

    /**
     * Created by initHandler on the auth-manger-thread with this class as Handler.Callback.
     * Delayed verify and device-id timeout messages therefore reach handleMessage, while Runnables
     * posted to it run on the same thread without passing through handleMessage. It stays null
     * until init.
     */
    private Handler mVerifyHandler;

    /**
     * Auth state per peer, split into a client-side and a server-side map. Keys depend on the link
     * type: BLE short device id, BR MAC, IP, SSID or cloud device id. getMapKeyByConnection,
     * getMapKeyByPublishInfo and getMapKeyByDeviceInfo must produce the same key for one peer, or
     * lookups from the connection events will miss the entry created by a verify request.
     */
    private DoubleHashMap mCommonAuthConnMap = new DoubleHashMap();

    private IDeviceVerifyListener mDeviceVerifyListener;

    private DeviceInfo mLocalDeviceInfo;

    private RequestPinCallback mRequestPinCallback;

    /**
     * Pending verify tasks per map key. Only the head task opens a connection; while its auth
     * runs, helpers read its seq, pin, auth type and publish info. On pass or fail the whole queue
     * is polled empty and every task is notified, but the emptied queue stays mapped until
     * removed.
     */
    private HashMap<String, Queue<VerifyTask>> mVerifyWaitQueue = new HashMap<>();

    /**
     * Tasks held back because the same udid is already verifying under a different key, for
     * example by IP over CoAP while an MQTT link for the cloud id also reaches it. Keyed by udid
     * and re-offered by startPausedDeviceVerify once that other verification ends.
     */
    private HashMap<String, Queue<VerifyTask>> mVerifyPauseQueue = new HashMap<>();

    /**
     * Map key to peer udid for the first verify of each device over AP, MQTT or CoAP.
     * checkIfNeedPauseVerify scans its values to detect a second key for the same udid, and
     * onDeviceVerifyPass or onDeviceVerifyFail remove the key and use the udid to resume paused
     * tasks.
     */
    private HashMap<String, String> mVerifyQueueInProgress = new HashMap<>();

    /**
     * CoAP verify requests that arrived before the cloud device list was loaded. Guarded by
     * pausedCoapLock, deduplicated by IP in offerCoapWaitQueue, and replayed and emptied at the
     * end of initCloudeDevList.
     */
    private ArrayList<PublishInfo> mCoapWaitQueue = new ArrayList<PublishInfo>();

    private Handler handlerSelfFinding;

    /**
     * Optional handler installed from outside. Verify start (VERIFY_START, with the IP or device
     * id hash as obj and the link type in arg1) and verify fail (VERIFY_FAIL, with the key and a
     * reason bundle) are sent to it; when it is null only a log line is written.
     */
    private Handler handerSelfFindingTimer;

    /**
     * Counter behind nextSubscribeId; static, so every verifyDeviceById call on any instance draws
     * from the same sequence starting at 0.
     */
    private static int subscribeId;

    private ConnectionManager mConnectionManager;

    private SharedPreferences mSharedPreferences;

    /**
     * Map key to the exact object carried as obj by its pending MSG_VERIFY_DEV_TIMEOUT. Handler
     * matches the obj passed to removeMessages by identity, not equals, so pollVerifyTaskList must
     * cancel with this stored instance; an equal string built elsewhere would leave the timeout
     * armed.
     */
    private HashMap<String, Object> objectHashMap = new HashMap<String, Object>();

    /**
     * Same identity token scheme for the device-id wait: filled in
     * mClientListener.onConnectionEnabled when the device id is sent, and read and cleared in
     * removeDeviceIdTimeout when the peer's id arrives.
     */
    private HashMap<String, Object> deviceIdTimeoutMap = new HashMap<String, Object>();

    private MLinkMqttMonitor.OnCloudDeviceChangedListener cloudDeviceChangedListener;

    /**
     * Cloud devices of the account keyed by cloud device id. It is rebuilt by initCloudeDevList
     * and changed by the cloudDevice* and thirdDevice* methods. Auth codes, udids, online flags
     * and subscribe status used for CoAP and MQTT verification are all read from here.
     */
    private HashMap<String, MLinkMqttMonitor.CloudDevChangedInfo> cloudDeviceExtInfoMap =
            new HashMap<String, MLinkMqttMonitor.CloudDevChangedInfo>();

    /**
     * Udids of the latest initCloudeDevList in list order; requestNewestDevUdidList hands out this
     * same list object.
     */
    private List<String> devUdidList = new ArrayList<String>();

    /**
     * False until the first initCloudeDevList completes. Until then CoAP verifications cannot
     * match auth codes or udids against the cloud list, so they are parked in mCoapWaitQueue. Read
     * and written under cloudDeviceLock.
     */
    private boolean cloudDeviceReady = false;

    private final Object cloudDeviceLock = new Object();

    private final Object pausedCoapLock = new Object();

    /**
     * Worker thread of mVerifyHandler; volatile and changed only under mHandlerLock, so
     * initHandler creates it once and deInit can quit and clear it.
     */
    private volatile HandlerThread mHandlerThread = null;

    private static final String CLOUD_DEV_ID = "cloudDevId";

    private static final String TAG = "AuthManager";

    private static final String SP_UDID = "udid:";

    private static final String SP_KEY = "session_key:";

    private static final String SP_KEY_INDEX = "session_index:";

    private static final String SP_KEY_IV = "session_key_iv:";

    private static final String SP_TIME = "time:";

    /**
     * Product ids whose bind type verifyDeviceCommon replaces with 3, the protocol-shelf verify,
     * whatever the configuration says. Filled in the static block below.
     */
    private static final Map<String, Integer> SPECIAL_BIND_PROD_LIST = new HashMap<>();

    private static final int VERIFY_START = 1;

    private static final int DEVICE_SUBSCRIBE_SUCCESS = 2;

    private static final int VERIFY_FAIL = 3;

    private static final long INVALID_SEQ = -1L;

    /**
     * Required session key length in bytes; saveSessionKey refuses to store any other length and
     * buildDevice discards a restored key of any other length.
     */
    private static final int KEY_LENGTH = 16;

    /**
     * A pin is built from the last six characters of an auth code, so codes shorter than six
     * characters are rejected by every pin helper.
     */
    private static final int AUTH_CODE_LEN = 6;

    /**
     * Number of trailing udid characters written to the log when a found udid is matched against
     * the cloud list.
     */
    private static final int SUB_UDID_LEN = 8;

    /**
     * Stored session keys at least this many hours old are discarded by buildDevice: 120 hours, or
     * five days, after which a new verify is needed.
     */
    private static final long VERIFY_FREQUENCY = 120L;

    private static final long VERIFY_DEVICE_TIMEOUT_MS = 15000L;

    private static final long MAGICLINK_VERIFY_DEVICE_TIMEOUT_MS = 15000L;

    /**
     * How long the client side waits, after sending its device id, for the peer's device id: 4 ×
     * 1000 = 4000 ms.
     */
    private static final long MAGICLINK_DEVICE_ID_TIMEOUT_MS = 4 * 1000;

    /**
     * Same value as MSG_VERIFY_DEV_TIMEOUT, the message armed in offerVerifyWaitQueue.
     */
    private static final int MSG_VERIFY_TIMEOUT = 1001;

    /**
     * Shares the value 1002 with MSG_PACKAGE_RESPONSE_TIMEOUT, so a device-id wait that expires is
     * handled by that case of handleMessage and fails the verify for the key.
     */
    private static final int MSG_DEVICE_ID_TIMEOUT = 1002;

    private static final int INVALID_STATE = -1;

    /**
     * Serialises creation and teardown of mHandlerThread between initHandler and deInit.
     */
    private final Object mHandlerLock = new Object();

    /**
     * Per node id, the auth type most recently reported to an external callback by
     * notifyVerifyPass; getAuthType reads it back.
     */
    private AuthTypeMap mAuthTypeMap = new AuthTypeMap();

    private ReportConstructErrorType mReportConstructErrorType = DeviceInfoUtils.getReportElements();

    /**
     * Outcome handler shared by all auth connections created here; both methods turn the
     * connection back into a map key so the queued tasks can be completed.
     */
    private IConnectionAuthCallback mConnectionAuthCallback = new IConnectionAuthCallback() {
        @Override
        public void onAuthFail(long seq, IConnection connObj, String reason) {
            LogUtil.e(TAG, "onAuthFail:seq:" + seq + ", reason: " + reason);
            // The key is rebuilt on the client side; if no key can be derived the failure is only
            // logged and no queued task is failed, leaving the verify timeout to clean up.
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
            // An MQTT full verify supersedes CoAP: the CoAP keepalive of the stored device is
            // cleaned and the owner is asked to restart CoAP discovery before the result is
            // recorded.
            if (isMqttFullVerifyProcess(authType, connObj)) {
                setCoapOffline(peerDevice);
                mDeviceVerifyListener.executeCmd(CMD_RESTART_COAP_DISCOVERY);
            }
            // P2P results (type 4) are keyed by the peer IP and are not reported through
            // onDeviceVerified; every other type derives its key from the device info and updates
            // the repository first.
            if (authType == 4) {
                if (connObj == null) {
                    LogUtil.e(TAG, "onAuthStateUpdate:connection is null");
                    return;
                }
                ip = connObj.getPeerIP();
            } else {
                ip = getMapKeyByDeviceInfo(authType, peerDevice, connObj);
                // For AP, CoAP and MQTT the product id is taken from the head task's PublishInfo,
                // the device is marked online under that discovery type, and the Wi-Fi report
                // opened for the head task's seq is closed as a success.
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
                    // The report key must equal the one opened when the verify started, so the seq
                    // is read from the head task of the wait queue; with no queue the seq is 0.
                    long  authSeq = getVerifySeqByKey(getMapKeyByConnection(connObj,
                            false));
                    LogUtil.i(TAG, new String[]{"on Auth Passed Authentication end seq："
                            + authSeq});
                    WiFiReportKey reportKey = new WiFiReportKey(String.valueOf(authSeq), "verify");
                    WifiDateReport.getInstance().addReportData(reportKey, reportDatas);
                    WifiDateReport.getInstance().reportSuccess(reportKey, mContext);
                }
                // For BLE, the MAC of the link is saved as the south device MAC unless the device
                // was found by self finding.
                if (authType == 2) {
                    if (!peerDevice.isSelfFinding()) {
                        // save south ble mac
                        LogUtil.i(TAG, new String[]{"onAuthPassed: save south blemac"});
                        peerDevice.setSouthDeviceMac(connObj.getPeerMac());
                    }
                }
                mDeviceVerifyListener.onDeviceVerified(peerDevice, authType);
            }
            // Drains the wait queue for this key and resumes paused tasks for the udid; it runs
            // after the repository update so callbacks observe the verified device.
            onDeviceVerifyPass(authType, ip, peerDevice);
            // save or sync the session key after a full verify
            if (authType == 7
                    || authType == 8) {
                // Only a full verify yields a new session key. It is persisted when
                // SystemUtils.isOwnSystem is false, and after a CoAP full verify it is also copied
                // into the MQTT client connection of the same cloud device.
                CommonAuthConnection commonAuthConn = getAuthConnByTransChannel(connObj,
                        false);
                if (commonAuthConn == null) {
                    LogUtil.e(TAG, "onAuthPassed but common conn null");
                    return;
                }
                if (commonAuthConn.isFullVerifyProcess()) {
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
     * Listener for links this side opens while verifying, installed by createConnection. On open
     * it attaches or creates the client-side auth connection, sends the local device id, and for
     * AP, MQTT, CoAP and BLE links arms a 4 second wait for the peer's device id.
     */
    private IConnectionClientListener mClientListener = new IConnectionClientListener() {
        @Override
        public void onConnectionEnabled(IConnection connection) {
            LogUtil.i(TAG, new String[]{"on client onConnectionEnabled"});
            getVerifyDeviceByKey(getMapKeyByConnection(connection, false));
            // Runs before the auth connection lookup: for a south-discovered BLE device it moves
            // the wait queue from the two-character suffix key to the short device id that
            // getMapKeyByConnection returns, so the lookups below find it.
            updateSounthDeviceMapKeyByConnection(connection);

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
            // A fresh global seq is used for the device-id message itself, while the report key
            // keeps the seq of the head verify task so the whole attempt is reported under one
            // record.
            long authSequence = GlobalSeq.getSeq(false);
            WiFiReportKey wiFiReportKey = new WiFiReportKey(String.valueOf(getVerifySeqByKey(reportKey)), "verify");
            LogUtil.i(TAG,
                    new String[]{"client side::onConnectionEnabled:sync networkId, auth seq is " + authSequence});

            // If the device id cannot be sent, the verify fails right away for every task on the
            // key.
            if (!commonAuthConnection.syncDeviceUuid(authSequence, 0, wiFiReportKey)) {
                onDeviceVerifyFail(reportKey, "syncDeviceUuid fail");
                bigDataErrorInfo.addErrorInfo(connection, "syncDeviceUuid send Msg fail");
                return;
            }
            int connType = connection.getType();
            // Only AP, MQTT, CoAP and BLE links wait for the peer's device id; any other link type
            // stops here after recording the type in the error info, with no timeout armed.
            if (connType == 100663296
                    || connType == 134217728
                    || connType == 117440512
                    || connType == 67108864) {
            } else {
                bigDataErrorInfo.updateErrorInfo(connection, "syncDeviceUuid conType connectType error");
                return;
            }
            // An earlier wait for this key is cancelled first. Handler compares message objects by
            // identity, so only a message carrying this same string instance is removed;
            // deviceIdTimeoutMap keeps the instance for removeDeviceIdTimeout.
            if (mVerifyHandler.hasMessages(MSG_DEVICE_ID_TIMEOUT, reportKey)) {
                LogUtil.i(TAG, new String[]{"remove MSG_DEVICE_ID_TIMEOUT:"
                        + DeviceInfoUtils.toBehindHalfStrForPrint(reportKey)});
                mVerifyHandler.removeMessages(MSG_DEVICE_ID_TIMEOUT, reportKey);
            }
            writeLock.lock();
            try {
                deviceIdTimeoutMap.put(reportKey, reportKey);
                Message msg = Message.obtain(mVerifyHandler, MSG_DEVICE_ID_TIMEOUT, reportKey);
                // On expiry handleMessage treats the message as MSG_PACKAGE_RESPONSE_TIMEOUT (both
                // are 1002) and fails the verify for this key.
                mVerifyHandler.sendMessageDelayed(msg, MAGICLINK_DEVICE_ID_TIMEOUT_MS);
                LogUtil.i(TAG, new String[]{"syncDeviceUuid success"});
                bigDataErrorInfo.updateAuthProgress(connection, TypeAuthProgressState.DATA_TYPE_DEVICE_ID_SEND);
            } finally {
                writeLock.unlock();
            }
        }

        @Override
        public void onOpenFailed(ConnectionInfo info, int errCode) {
            if (info == null) {
                LogUtil.i(TAG, new String[]{"client: onOpenFailed:info is null"});
                return;
            }
            String key = getMapKeyByConnectionInfo(info);
            WiFiReportKey reportKey = new WiFiReportKey(String.valueOf(getVerifySeqByKey(key)), "verify");
            reportOpenFailed(reportKey, key, errCode);
            LogUtil.e(TAG, "client: onOpenFailed" + ", reason " + errCode + ", type is " + info.getType()
                    + ", key:" + DeviceInfoUtils.toBehindHalfStrForPrint(key));
        }
    };

    /**
     * Marks callbacks owned by this class. Inner callbacks get onDeviceVerifyPassInner with the
     * auth type and full DeviceInfo instead of a Binder call with BasicInfo, and
     * isNeedVerifyAndNotify lets only them skip a verify whose auth already passed.
     */
    private interface VerifyCallbackInner extends VerifyCallback {
        @Override
        void onDeviceVerifyFail(String deviceId) throws RemoteException;

        @Override
        void onDeviceVerifyPass(BasicInfo deviceInfo) throws RemoteException;

        void onDeviceVerifyPassInner(int authType, DeviceInfo peerDevice);
    }

    /**
     * Default inner callback of the start*Verify paths: a pass is forwarded to the repository
     * through onDeviceVerified, the Binder-style methods do nothing and asBinder returns null, so
     * it is not a remote object.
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
     * Bridge handed to BusManager. The Wi-Fi bus asks through it for device and local info,
     * forwarded to mDeviceVerifyListener with null or empty fallbacks, and reports results and
     * disconnects, which are mapped to discovery type 1.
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
            // Wi-Fi verification is discovery type 1: the repository is told first, then the wait
            // queue keyed by the device IP is drained and paused tasks resumed.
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
            // Only Wi-Fi publish info (type 1) starts a verify from the bus; other types are
            // ignored.
            if (publishInfo.getType() == 1) {
                startVerifyDeviceProgress(publishInfo, false);
            }
        }

        @Override
        public void onBusDisconnected(String conId, long linkId) {
            LogUtil.i(TAG, new String[]{"wifi:onBusDisconnected"});
            if (mDeviceVerifyListener == null) {
                LogUtil.e(TAG, "mDeviceVerifyListener is null");
                return;
            }
            mDeviceVerifyListener.onDisconnected(1, conId, linkId);
        }

        @Override
        public List<String> getOnlineDevices() {
            if (mDeviceVerifyListener != null) {
                return mDeviceVerifyListener.getOnlineDevices();
            }
            return null;
        }

        @Override
        public IAuthConnection getIAuthConn(PublishInfo pubInfo, boolean isServerSide) {
            LogUtil.i(TAG, new String[]{"getIAuthConn:type is " + pubInfo.getType()});
            CommonAuthConnection commonAuthConn = getAuthConnByPublishInfo(pubInfo, isServerSide);
            if (commonAuthConn == null) {
                LogUtil.e(TAG, "authConn is null");
                startCommonDeviceVerify(pubInfo, false);
                return null;
            }
            int state = commonAuthConn.getConnectionState();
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
        public IAuthConnection getBrIAuthConnectionByP2pMac(String p2pMac, boolean isServerSide) {
            return AuthManager.this.getAuthConnByP2pMac(p2pMac, isServerSide);
        }
    };

    /**
     * BusManager asks through this whether a device is verifying or paused; see isVerifying.
     */
    private BusManager.DeviceAuthingListener authingListener = this::lambdaIsVerifying;

    /**
     * Listener for module 14, registered with ConnectionManager in init. It sees every auth link
     * whichever side opened it: it creates server-side auth connections, tracks links going down,
     * and parses incoming auth frames, dispatching on their data type to the device-id, pake,
     * sync, pin and close-ack handlers.
     */
    private IConnectionListener mConnectionListener = new IConnectionListener() {
        private static final String TAG = "AuthManager";

        // Frames for any other module id are rejected; this value matches the module passed to
        // setListener in init.
        private static final int MODULE_AUTH = 14;

        private static final int SERVICE_NEXT = 2;

        private static final int LOCALDEVICE_REFRESH = 4;

        // Same value as MSG_DEVICE_ID_TIMEOUT; removeDeviceIdTimeout uses it to cancel the wait
        // armed by mClientListener.
        private static final int AUTH_DEVICEID_TIMEOUT = 1002;

        @Override
        public void onConnectionEnabled(IConnection connection) {
            CommonAuthConnection authConn;

            LogUtil.i(TAG, "serverSide:onConnectionEnabled, type is " + connection.getType());

            // Create an auth connection if none exists for this channel
            authConn = getAuthConnByTransChannel(connection, true);
            if (authConn == null) {
                authConn = createAuthConnByTransChannel(connection, true);
                if (authConn == null) {
                    LogUtil.i(TAG, "onConnectionEnabled:can't find auth connection");
                    return;
                }
            }

            authConn.setConnection(connection);
        }

        @Override
        public void onConnectionDisabled(IConnection connection) {
            CommonAuthConnection authConn;
            // A null connection has no type or key, so nothing can be updated.
            if (connection == null) {
                LogUtil.w(TAG, "onConnectionDisabled:connection is null");
                return;
            }

            LogUtil.i(TAG, "onConnectionDisabled ,type is " + connection.getType());

            // The upper byte of the connection type is its category
            if ((connection.getType() & ~0xffffff) == 50331648) {
                LogUtil.i(TAG, "p2p connection disabled, set p2p type offline");

                // P2P links are keyed by peer IP on both sides, so both entries are dropped and
                // the method returns without touching the discovery types.
                onP2pDeviceDisconnected(connection);
                return;
            } else if ((connection.getType() & ~0xffffff) == 100663296) {
                LogUtil.i(TAG, "magiclinkap connection disabled, set magiclinkap type offline");

                // AP loss only clears discovery type 6 on the client-side peer info; the auth
                // connection stays in the map.
                updateDiscoveryType(connection, 6, false);
            } else if ((connection.getType() & ~0xffffff) == 67108864) {
                LogUtil.i(TAG, "magiclinkble connection disabled, set magiclinkble type offline");

                // BLE loss clears discovery type 2 in the same way, keeping the auth connection.
                updateDiscoveryType(connection, 2, false);
            } else if ((connection.getType() & ~0xffffff) == 117440512) {
                LogUtil.i(TAG, "coap connection disabled, set coap type offline "
                    + DeviceInfoUtils.toBehindHalfStrForPrint(connection.getPeerIP()));

                // CoAP loss clears both the session type 14 and the CoAP type 7, then drops the
                // client entry keyed by IP, so a later CoAP verify finds no passed connection and
                // runs again.
                updateDiscoveryType(connection, 14, false);
                updateDiscoveryType(connection, 7, false);
                mCommonAuthConnMap.remove(connection.getPeerIP(), false);
            } else if ((connection.getType() & ~0xffffff) == 134217728) {
                LogUtil.i(TAG, "mqtt connection disabled, set mqtt type offline "
                        + CommonUtils.toSecureStringDeviceID(connection.getPeerDeviceID()));

                // MQTT entries are keyed by the peer device id, which getMapKeyByConnection also
                // uses for MQTT.
                updateDiscoveryType(connection, 8, false);
                mCommonAuthConnMap.remove(connection.getPeerDeviceID(), false);
            } else {
                // Other links: if the server entry holds this very connection it is detached and
                // nothing else changes; otherwise the client entry is detached, and a state other
                // than 4 (auth passed) is only logged.
                authConn = getAuthConnByTransChannel(connection, true);
                if (authConn != null) {
                    IConnection oldConnection = authConn.getConnection();
                    LogUtil.i(TAG, "old is " + oldConnection + ", now is " + connection);
                    if (oldConnection != null && oldConnection == connection) {
                        authConn.setConnection(null);
                        return;
                    }
                }

                authConn = getAuthConnByTransChannel(connection, false);
                if (authConn == null) {
                    LogUtil.w(TAG, "onConnectionDisabled:can't find auth conn");
                    return;
                }

                authConn.setConnection(null);

                if (authConn.getConnectionState() != 4) {
                    LogUtil.w(TAG, "auth not finished,but connection is closed");
                }
            }
        }

        @Override
        public void onDataReceived(IConnection connection, int moduleId, long seq, byte[] data) {
            CommonAuthConnection authConn;
            boolean isServerSide;
            BigDataErrorInfo bigDataErrorInfo = BigDataErrorInfo.getInstance();

            if (moduleId != MODULE_AUTH) {
                LogUtil.e(TAG, "other module data received:" + moduleId);
                bigDataErrorInfo.updateErrorInfo(connection, "other module data received");
                return;
            }

            AuthData authData = new AuthData();
            if (!authData.fromBytes(data)) {
                LogUtil.e(TAG, "auth data form bytes fail");
                bigDataErrorInfo.updateErrorInfo(connection, "auth data form bytes fail");
                return;
            }

            isServerSide = isServerSide(seq);
            LogUtil.i(TAG,
                    "onDataReceived,connection moduleId:" + moduleId + ", seq is " + seq + ", type is "
                            + connection.getType() + ",sever is " + isServerSide);

            // When the expected side has no auth connection, device-id and pin frames continue
            // with null because their handlers create one; any other frame falls back to the
            // opposite side and is dropped if that is empty as well.
            authConn = getAuthConnByTransChannel(connection, isServerSide);
            if (authConn == null) {
                if (authData.dataType != -65533
                        && authData.dataType != -65530) {
                    LogUtil.i(TAG, "can't find connection");
                    bigDataErrorInfo.updateErrorInfo(
                            connection, "authType = " + authData.dataType + ",can't find connection");
                    authConn = getAuthConnByTransChannel(connection, !isServerSide);
                    if (authConn == null && authData.dataType != -65533) {
                        LogUtil.e(TAG, "can't find connection");
                        bigDataErrorInfo.updateErrorInfo(
                                connection, "authType = " + authData.dataType + ",can't find connection");
                        return;
                    }
                }
            }
            switch (authData.dataType) {
                // Connection sync data goes straight to the auth connection.
                case -65532:
                    LogUtil.i(TAG, "receive data type connection");
                    authConn.handleConnectionSyncData(
                            connection, authData.module, authData.flags, authData.seq, authData.data);
                    break;
                // Both pake frame types share this path. The report key is built from the head
                // task's seq, so trust-engine progress is reported under the same verify record.
                case -65529:
                case -65528:
                    LogUtil.i(TAG,
                            "receive pake authData, device id is "
                                    + CommonUtils.toSecureStringDeviceID(authConn.getDeviceId()) + ",seq=" + authData.seq
                                    + ",module=" + authData.module + ",len="
                                    + authData.data.length);
                    long pakeSeq =getVerifySeqByKey(getMapKeyByConnection(connection, false));
                    WiFiReportKey pakeReportKey =new WiFiReportKey(String.valueOf(pakeSeq),"verify");
                    AuthInterface.onPakeDataReceived(
                            authConn, authData.seq, authData.data, pakeReportKey);
                    bigDataErrorInfo.updateAuthProgress(connection,
                            TypeAuthProgressState.DATA_TYPE_PACKEX_RECEIVED);
                    break;
                // Generic auth data is handed to the trust engine with its module id and seq.
                case -65535:
                    LogUtil.i(TAG,
                            "receive authData, device id is "
                                    + CommonUtils.toSecureStringDeviceID(authConn.getDeviceId()) + ",seq=" + authData.seq
                                    + ",module=" + authData.module + ",len="
                                    + authData.data.length);
                    AuthInterface.onDataReceived(authConn, authData.module, authData.seq, authData.data);
                    break;
                // Peer device info sync; a false result is recorded in the error info but does not
                // fail the verify here.
                case -65534:
                    LogUtil.i(TAG,
                            "receive sync device info form peer device,seq is " + authData.seq);
                    bigDataErrorInfo.updateAuthProgress(
                            connection, TypeAuthProgressState.DATA_TYPE_PACKEX_RECEIVED);
                    long seqSync =getVerifySeqByKey(getMapKeyByConnection(connection, false));
                    WiFiReportKey syncReportKey =new WiFiReportKey(String.valueOf(seqSync),"verify");
                    if (!authConn.handlePeerSyncDeviceInfo(connection, authData.seq, authData.data, syncReportKey)) {
                        bigDataErrorInfo.addErrorInfo(connection,"handPeerSyncDeviceInfo fail");
                    }
                    break;
                // Peer device id: progress is recorded first, then handleReceiveDeviceId decides
                // how the verify continues.
                case -65533:
                    bigDataErrorInfo.updateAuthProgress(connection, TypeAuthProgressState.DATA_TYPE_DEVICE_ID_RECEIVED);
                    handleReceiveDeviceId(connection, authData, authConn);
                    break;
                case -65530:
                    handleReceivePinRequest(connection, authData, authConn);
                    break;
                // Close ack. The payload may be empty or JSON holding ERRCODE; a non-zero code is
                // only logged with both udids, and receiveCloseAck is called in every case,
                // including malformed JSON.
                case -65531:
                    String jsonErr = new String(authData.data);
                    bigDataErrorInfo.updateAuthProgress(connection, TypeAuthProgressState.DATA_TYPE_CLOSE_ACK_RECEIVED);
                    if (!jsonErr.equals("")) {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonErr);
                            int err = jsonObject.optInt("ERRCODE", 0);
                            if (err != 0) {
                                DeviceInfo localDeviceInfo = BusManager.getLocalDeviceInfo();
                                DeviceInfo peerDeviceInfo = BusManager.getDeviceInfo(connection.getPeerDeviceID());
                                LogUtil.e(TAG, "DFXMessageReceived: AuthCloseAck, localUdid="
                                        + (localDeviceInfo == null ? "null" : CommonUtils.toSecureStringDeviceID(localDeviceInfo.getDeviceUdid()))
                                        + ", peerUdid="
                                        + (peerDeviceInfo == null ? "null" : CommonUtils.toSecureStringDeviceID(peerDeviceInfo.getDeviceUdid()))
                                        + ", errCode=" + err);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    LogUtil.i(TAG, "receive close ack");
                    authConn.receiveCloseAck();
                    break;
                // Diagnostic text from the peer: trailing zero bytes are stripped and the text is
                // logged; no state changes.
                case -65527:
                    DeviceInfo peerDeviceInfo = BusManager.getDeviceInfo(connection.getPeerDeviceID());
                    DeviceInfo localDeviceInfo = BusManager.getLocalDeviceInfo();
                    byte[] errorMessageBytes = CommonUtils.removeZeroBehindBytes(authData.data);
                    LogUtil.i(TAG, "DFXMessageReceived: Auth DFX, localUuid="
                            + (localDeviceInfo == null ? "null" : CommonUtils.toSecureStringDeviceID(localDeviceInfo.getDeviceUdid()))
                            + ", peerUuid="
                            + (peerDeviceInfo == null ? "null" : CommonUtils.toSecureStringDeviceID(peerDeviceInfo.getDeviceUdid()))
                            + ", errorMessage=" + (errorMessageBytes == null ? "null" : new String(errorMessageBytes)));
                    break;
                default:
                    LogUtil.e(TAG, "unknown data type");
                    break;
            }
        }

        // Returns true when this verify is paused. Only AP, MQTT and CoAP links qualify, and only
        // when another key already verifies the same udid. Example: the IP key verifies udid U
        // over CoAP, then an MQTT link for cloud id C also reports U, so C's tasks move to pause
        // queue U and C fails with "verify pause"; when the IP key ends,
        // startPausedDeviceVerify(U) re-offers them. Otherwise the key is recorded as U's first
        // verify and false is returned.
        private boolean checkIfNeedPauseVerify(IConnection connection, CommonAuthConnection authConn) {
            if (null == connection || null == authConn) {
                LogUtil.e(TAG, "checkIfNeedPauseVerify invalid input");
                return false;
            }

            int connType = connection.getType();
            if (connType != 100663296 && connType != 134217728 &&
                    connType != 117440512) {
                LogUtil.i(TAG, "no need pause verify:" + connType);
                return false;
            }

            String udid = authConn.getDeviceUdid();
            if (TextUtils.isEmpty(udid)) {
                LogUtil.e(TAG, "checkIfNeedPauseVerify but udid null");
                return false;
            }

            String key = getMapKeyByConnection(connection, false);
            if (TextUtils.isEmpty(key)) {
                LogUtil.e(TAG, "checkIfNeedPauseVerify but key null");
                return false;
            }

            boolean bExists = false;

            writeLock.lock();
            try {
                // Values are scanned instead of keys because one udid arrives under different keys
                // per link type (IP, SSID, cloud id).
                for (Map.Entry<String, String> e : mVerifyQueueInProgress.entrySet()) {
                    if (udid.equals(e.getValue())) {
                        bExists = true;
                    }
                }

                if (!bExists) {
                    // It's the first verify task with the device.
                    mVerifyQueueInProgress.put(key, udid);
                    LogUtil.i(TAG, "first verify task with the device:"
                            + DeviceInfoUtils.toBehindHalfStrForPrint(key)
                            + ", size:" + mVerifyQueueInProgress.size());

                    return false;
                }

                LogUtil.w(TAG, "the device is verify in progress with me:"
                        + DeviceInfoUtils.toBehindHalfStrForPrint(key));

                // Already verifying with the device: move the waiting tasks to its pause queue.
                Queue<VerifyTask> waitQueue = mVerifyWaitQueue.get(key);
                BigDataErrorInfo bigDataErrorInfo = BigDataErrorInfo.getInstance();
                if (null == waitQueue) {
                    LogUtil.e(TAG, "pause verify queue null");
                    bigDataErrorInfo.updateErrorInfo(connection, "pause verify queue null");
                } else {
                    // The pause queue is per udid, so tasks from several keys can accumulate in
                    // it.
                    Queue<VerifyTask> pauseQueue = mVerifyPauseQueue.get(udid);
                    if (null == pauseQueue) {
                        LogUtil.i(TAG, "new pause linked list");
                        pauseQueue = new LinkedList<>();
                    }

                    for (VerifyTask task : waitQueue) {
                        if (null != task) {
                            pauseQueue.offer(task);
                        }
                    }
                    // The put is needed when the pause queue was just created and is not yet in
                    // the map.
                    mVerifyPauseQueue.put(udid, pauseQueue);
                    long seq =getVerifySeqByKey(getMapKeyByConnection(connection, false));
                    WiFiReportKey reportKey =new WiFiReportKey(String.valueOf(seq),"verify");
                    // The head task's report is closed with reportSuccess rather than a failure,
                    // since the attempt is only paused.
                    WifiDateReport.getInstance().reportSuccess(reportKey, mContext);
                    // onDeviceVerifyFail runs while this thread holds the write lock; reentrancy
                    // lets it lock again. It polls this same wait queue, so every task just copied
                    // into the pause queue is also notified with "verify pause" and the wait queue
                    // is emptied.
                    onDeviceVerifyFail(key, "verify pause");
                    bigDataErrorInfo.updateErrorInfo(connection, "verify pause");
                }
            } finally {
                writeLock.unlock();
            }

            return true;
        }

        private void onP2pDeviceDisconnected(IConnection connection) {
            mCommonAuthConnMap.remove(connection.getPeerIP(), true);
            mCommonAuthConnMap.remove(connection.getPeerIP(), false);
        }

        // Flips one discovery-type bit on the peer info held by the client-side auth connection; a
        // missing connection or peer info is only logged.
        private void updateDiscoveryType(IConnection connection, int discoveryType,
            boolean discoveryValue) {
            CommonAuthConnection authConn = getAuthConnByTransChannel(connection, false);
            if (authConn != null) {
                DeviceInfo device = authConn.getPeerDeviceInfo();
                if (device != null) {
                    device.setDiscoveryType(discoveryType, discoveryValue);
                } else {
                    LogUtil.e(TAG, "updateDiscoveryType can not get device info");
                }
            } else {
                LogUtil.e(TAG, "updateDiscoveryType can not get auth connection");
            }
        }

        // Handles the peer's device id on either side. It cancels the device-id wait, makes sure
        // an auth connection exists, lets it parse the id, and for AP, MQTT and CoAP chooses
        // between a simple verify and a full verify that may be paused. Then flags 1 means this
        // side is the client and starts the trust-engine verify, and any other flags value means
        // the server side only posts its follow-up tasks.
        private void handleReceiveDeviceId(IConnection connection, AuthData authData,
            CommonAuthConnection authConn) {
            BigDataErrorInfo bigDataErrorInfo = BigDataErrorInfo.getInstance();
            LogUtil.i(TAG, "receive peer device network id,auth seq is " + authData.seq);
            removeDeviceIdTimeout(connection);

            // No auth connection on either side yet: a server-side one is created for this link.
            if (authConn == null) {
                LogUtil.i(TAG, "auth connection not exist,create new connection");
                authConn = createAuthConnByTransChannel(connection, true);
            }
            if (authConn == null) {
                LogUtil.e(TAG, "create auth conn fail");
                bigDataErrorInfo.updateErrorInfo(connection, "handleReceiveDeviceId authConn = null");
                return;
            }

            // The local info is reloaded before each handshake and pushed into the auth
            // connection, which was created with the copy held at that time.
            mLocalDeviceInfo = DeviceInfo.getLocalInstance(mContext);

            authConn.updateLocalDeviceInfo(mLocalDeviceInfo);
            authConn.setConnection(connection);
            authConn.handleReceiveDevId(authData.seq, authData.flags, authData.data);

            // Only AP, MQTT and CoAP links can reuse an earlier verify or be paused.
            int connType = connection.getType();
            if (connType == 100663296 || connType == 134217728
                    || connType == 117440512) {
                DeviceInfo device = mDeviceVerifyListener.getDeviceInfo(authConn.getDeviceUdid()).orElse(null);
                if (null != device) {
                    // Equal root key indexes on both sides select simpleVerifyProgress, which
                    // reuses the stored session key and returns before the trust-engine verify
                    // below is started.
                    boolean isEqual = device.getExistRootKeyIdx() == authConn.getPeerExistRootKeyIndex();
                    LogUtil.d(TAG, "handleReceiveDeviceId device index:" + device.getExistRootKeyIdx()
                            + " remote index:" + authConn.getPeerExistRootKeyIndex());
                    if (isEqual) {
                        simpleVerifyProgress(device, connection, authConn);
                        bigDataErrorInfo.addErrorInfo(connection, "simpleVerifyProgress");
                        return;
                    } else {
                        LogUtil.d(TAG, "device is not verified, start to verify");
                        // Different indexes mean a full verify; it may be paused if the same udid
                        // is already verifying under another key.
                        if (checkIfNeedPauseVerify(connection, authConn)) {
                            bigDataErrorInfo.addErrorInfo(
                                    connection, "device is not verified, checkIfNeedPauseVerify = false");
                            return;
                        }
                    }
                } else {
                    // No devInfo, start to verify
                    LogUtil.i(TAG, "no devInfo start to verify");

                    if (checkIfNeedPauseVerify(connection, authConn)) {
                        bigDataErrorInfo.addErrorInfo(
                                connection, "no devInfo start to verify checkIfNeedPauseVerify = true");
                        return;
                    }
                }
            }

            if (authData.flags == 1) {
                // State 4 means the auth already passed on this connection, so a second verify
                // call is avoided.
                if (authConn.getConnectionState() == 4) {
                    LogUtil.i(TAG, "onDataReceived:auth pass,no need to call verify again");
                    return;
                }

                // Auth type combines the head task's request with what the peer supports; 0
                // returns without failing the queue, leaving the verify timeout to clean up.
                byte authType = getCurrentAuthType(connection, authConn);
                if (authType == 0) {
                    LogUtil.e(TAG, "not get valid auth type");
                    return;
                }

                // Report key from the verify seq of this connection
                long seq =getVerifySeqByKey(getMapKeyByConnection(connection, false));
                // The report key keeps the head task's seq so the result joins the record opened
                // at the start.
                WiFiReportKey reportKey =new WiFiReportKey(String.valueOf(seq),"verify");
                LogUtil.d(TAG," revice  003 package  reported seq: "+seq);
                // Version 1 peers need an extra round: on the first id received, our id is sent
                // back and the ack flag set; on the next id the flag is cleared and the verify
                // starts with a new seq. Other versions verify at once using the seq from the
                // peer's frame.
                if (authConn.getDeviceIdTypeVersion() == 1) {
                    if (!authConn.isSendDeviceIdAck()) {
                        LogUtil.i(TAG, "not receive device id ack");
                        boolean sendFlag = authConn.syncDeviceUuid(0L, 0, null);
                        authConn.setSendDeviceIdAck(true);
                        if (sendFlag) {
                            bigDataErrorInfo.updateAuthProgress(connection, TypeAuthProgressState.DATA_TYPE_SYNC_SEND);
                        } else {
                            bigDataErrorInfo.addErrorInfo(
                                    connection, "not receive device id ack send faile");
                        }
                        return;
                    } else {
                        authConn.setSendDeviceIdAck(false);
                        long verifySeq = GlobalSeq.getSeq(false);
                        LogUtil.i(TAG, "11.0 early version, create new seq, start verify device " + seq);
                        resultReportBigData(reportKey, AuthInterface.verifyDeviceDevLvl(authConn, verifySeq, authType, getAuthPin(connection, authConn)));
                        return;
                    }
                } else {
                    LogUtil.i(TAG,
                            "client side: receive server device id, call verify device, auth type:" + authType);
                    resultReportBigData(reportKey, AuthInterface.verifyDeviceDevLvl(authConn, authData.seq, authType, getAuthPin(connection, authConn)));
                }
            } else {
                LogUtil.i(TAG, "server:receive client side msg,no need to call verify");
                // Server side: nothing to verify yet; the posted tasks run on the handler thread.
                mVerifyHandler.post(new VerifyHandlerTask(SERVICE_NEXT));
                mVerifyHandler.post(new InitRunnable(LOCALDEVICE_REFRESH));
            }
        }

        // Pin request or response. The auth connection handles the payload. Flags 0 returns with
        // the link open; any other flags value ends the exchange: the result is reported to the
        // requestPin caller, the link is closed and the client entry keyed by SSID is dropped.
        private void handleReceivePinRequest(IConnection connection, AuthData authData,
                CommonAuthConnection authConn) {
            LogUtil.i(TAG, "receive pin request or responce");
            if (authConn == null) {
                LogUtil.i(TAG, "auth connection not exist,create new connection");
                authConn = createAuthConnByTransChannel(connection, true);
            }
            if (authConn == null) {
                LogUtil.e(TAG, "create auth conn fail");
                return;
            }

            mLocalDeviceInfo = DeviceInfo.getLocalInstance(mContext);

            authConn.updateLocalDeviceInfo(mLocalDeviceInfo);
            authConn.setConnection(connection);
            boolean pinRight = authConn.handleReceivePin(mContext, authData.flags, authData.data);

            if (authData.flags == 0) {
                return;
            }
            LogUtil.i(TAG, "close connection after get pin, result:" + pinRight);
            notifyRequestResult(pinRight ? MLinkWifiErrorCode.RequestPinError.REQUEST_PIN_SUCCESS.getErrorCode()
                    : MLinkWifiErrorCode.RequestPinError.REQUEST_PIN_FAIL.getErrorCode());
            mConnectionManager.closeConnection(connection);
            if (connection != null && connection.getPeerSsid() != null) {
                mCommonAuthConnMap.remove(connection.getPeerSsid(), false);
            }
        }

        // Pin for the current verify: the head task's pin; for CoAP with no task pin, the pin
        // derived from the auth code of the connection's cloud device id. Returns empty when
        // neither is available.
        private String getAuthPin(IConnection connection, CommonAuthConnection authConn) {
            String key = getMapKeyByConnection(connection, false);
            String authPin = "";
            if (TextUtils.isEmpty(key)) {
                LogUtil.e(TAG, "get auth pin get key fail");
                return authPin;
            }

            writeLock.lock();
            try {
                Queue<VerifyTask> tasks = mVerifyWaitQueue.get(key);
                if (tasks == null) {
                    LogUtil.e(TAG, "get auth pin get queue fail");
                    return authPin;
                }

                if (tasks.peek() != null) {
                    authPin = tasks.peek().getPin();
                } else {
                    LogUtil.e(TAG, "get auth pin get task fail");
                }
            } finally {
                writeLock.unlock();
            }

            // The CoAP fallback applies only to links whose top byte is the CoAP type.
            boolean isCoap = (connection.getType() & ~0xffffff)
                    == 117440512;

            if (TextUtils.isEmpty(authPin) && isCoap) {
                // No pin from the task: fall back to the auth code of the cloud device id.
                String cloudDeviceId = authConn.getCloudDeviceId();
                if (TextUtils.isEmpty(cloudDeviceId)) {
                    LogUtil.e(TAG, "get auth pin get cloudDevId fail");
                } else {
                    String authCode = getAuthCodeByCloudDevId(cloudDeviceId);
                    authPin = authCode;
                    LogUtil.e(TAG, "get auth code, empty:" + TextUtils.isEmpty(authPin));
                }
            }

            return authPin;
        }

        // Combines the requested auth type with the peer's supported set. The connection's type is
        // masked with 0xd, which keeps bits 1, 4 and 8. Example: supported 0xF and requested 0
        // give 0xD, and chooseAuthType picks 1. Requested 2 against 0xD gives 2 & 0xD = 0, so 0 is
        // returned and no verify starts.
        private byte getCurrentAuthType(IConnection connection, CommonAuthConnection authConn) {
            byte authType = 0;

            String key = getMapKeyByConnection(connection, false);
            if (TextUtils.isEmpty(key)) {
                LogUtil.e(TAG, "get auth type get key fail");
                return authType;
            }

            writeLock.lock();
            try {
                Queue<VerifyTask> tasks = mVerifyWaitQueue.get(key);
                if (tasks == null) {
                    LogUtil.e(TAG, "get auth type get queue fail");
                    return authType;
                }

                if (tasks.peek() != null) {
                    authType = tasks.peek().getAuthType();
                } else {
                    LogUtil.e(TAG, "get auth type get task fail");
                }
            } finally {
                writeLock.unlock();
            }

            // 0xd is binary 1101, so bit 2 never survives into the common set.
            byte localAuthType = (byte) (authConn.getAuthType() & 0xd);

            LogUtil.i(TAG, "commonType:" + localAuthType);

            if (localAuthType == 0) {
                LogUtil.e(TAG, "no avaliable common type");
                return 0;
            }

            if (authType == 0) {
                // Choose one type.
                authType = chooseAuthType(localAuthType);
                LogUtil.i(TAG, "client not care auth type, choose one from common type:" + authType);
            } else {
                if ((authType & localAuthType) == 0) {
                    LogUtil.e(TAG, "service not aupport client specified type:" + authType);
                    authType = 0;
                }
            }

            LogUtil.i(TAG, "get auth type:" + authType);

            return authType;
        }

        // Picks the lowest set bit among 1, 2, 4 and 8; for example 0xC gives 4, and a set with
        // none of these bits gives 0.
        private byte chooseAuthType(byte commonType) {
            if ((commonType & 1) != 0) {
                return 1;
            } else if ((commonType & 2) != 0) {
                return 2;
            } else if ((commonType & 4) != 0) {
                return 4;
            } else if ((commonType & 8) != 0) {
                return 8;
            }
            LogUtil.e(TAG, "chooseAuthType fail:" + commonType);
            return 0;
        }

        // Completes a verify without a new handshake. It copies the link's details into the stored
        // device (cloud id for MQTT, SSID for AP, IP, port, protocol, local Wi-Fi IP and session
        // port for CoAP), gives the auth connection the stored session key and P2P MAC, calls
        // receiveCloseAck with the device, and saves the device. The log notes that the device is
        // not yet marked online here.
        private void simpleVerifyProgress(DeviceInfo device, IConnection connection,
            CommonAuthConnection authConn) {
            LogUtil.i(TAG, "simpleVerifyProgress function");
            int connType = connection.getType();
            if (connType == 134217728) {
                device.setCloudDevId(connection.getPeerDeviceID());
            }
            if (connType == 100663296) {
                device.setSsid(connection.getPeerSsid());
            }
            if (connType == 117440512) {
                device.setDeviceIp(connection.getPeerIP());
                device.setDevicePort(connection.getPeerPort());
                device.setTransProto(authConn.getTransProto());
                // set local wifi ip
                String localWifiIp = SystemUtils.getLocalWifiIp();
                if (!TextUtils.isEmpty(localWifiIp)) {
                    device.setLocalWifiIp(localWifiIp);
                }
                // set session port
                int tcpPort = authConn.getTcpPort();
                // A port of -1 means no session port was learned; only a real port adds discovery
                // type 14.
                if (tcpPort != -1) {
                    device.setSessionPort(tcpPort);
                    device.setDiscoveryType(14, true);
                }
            }
            if (connType == 100663296
                    || connType == 134217728
                    || connType == 117440512) {
                LogUtil.i(TAG, "At this time, the online status of the device has not been set.");
                authConn.setSessionKey(device.getSessionKey());
                authConn.setP2pMac(device.getP2pMac());
                authConn.receiveCloseAck(device);
            }
            mDeviceVerifyListener.updateDeviceInfo(device);
        }

        // Cancels the device-id wait with the token object stored in deviceIdTimeoutMap, since
        // Handler matches message objects by identity. Only AP, MQTT, CoAP and BLE links arm such
        // a wait, so other links return at once.
        private void removeDeviceIdTimeout(IConnection connection) {
            if (null == connection) {
                LogUtil.e(TAG, "removeDeviceIdTimeout: connection null");
                return;
            }

            int connType = connection.getType();
            if (connType != 100663296
                    && connType != 134217728
                    && connType != 117440512
                    && connType != 67108864) {
                return;
            }

            String key = getMapKeyByConnection(connection, false);
            if (TextUtils.isEmpty(key)) {
                LogUtil.e(TAG, "removeDeviceIdTimeout: get key fail");
                return;
            }

            writeLock.lock();
            try {
                Object timeoutToken = deviceIdTimeoutMap.get(key);
                if (timeoutToken != null) {
                    LogUtil.i(TAG, "removeDeviceIdTimeout " + DeviceInfoUtils.toBehindHalfStrForPrint(key));
                    mVerifyHandler.removeMessages(AUTH_DEVICEID_TIMEOUT, timeoutToken);
                    deviceIdTimeoutMap.remove(key);
                } else {
                    LogUtil.e(TAG, "removeDeviceIdTimeout null");
                }
            } finally {
                writeLock.unlock();
            }
        }

        // Turns a non-zero verifyDeviceDevLvl result into a Wi-Fi report failure. Results -1, -2,
        // -3, -4 and -6 have their own codes (500067 to 500071) and messages; any other non-zero
        // value is reported as 500046 "other error". A result of 0 reports nothing, as does a null
        // key.
        private void resultReportBigData(WiFiReportKey reportKey, int result) {
            if (reportKey == null) {
                return;
            } else if (result == 0) {
                 return;
            }

            int errCode = 500046;
            String errMsg = "other error";
            if (result == -1 ) {
                errCode = 500067;
                errMsg = "The connection is not available";
            } else if(result == -2) {
                errCode = 500068;
                errMsg = "Found the same certification being certified";
            } else if(result == -3) {
                errCode = 500069;
                errMsg = "Failed to get the udid of the peer device";
            } else if(result == -4) {
                errCode = 500070;
                errMsg = "Angong's authentication module failed to load or was not connected";
            }else if(result == -6) {
                errCode = 500071;
                errMsg = "start Auth pin empty";
            }
            WifiDateReport.getInstance().reportFailed(reportKey,mContext,errCode,errMsg);
           }
    };

    /**
     * Client listener for links opened by requestPin. On open it asks the peer for its pin;
     * failing to create the auth connection or to open the link is reported to
     * mRequestPinCallback, and on the creation failure the link is closed and its SSID entry
     * dropped.
     */
    private IConnectionClientListener mClientRequestPinListener = new IConnectionClientListener() {
        /**
         * on connection enabled
         *
         * @param connection mLinkConnection
         */
        @Override
        public void onConnectionEnabled(IConnection connection) {
            LogUtil.i("AuthManager", new String[] { "on request pin onConnectionEnabled" });
            CommonAuthConnection commAuthCon = AuthManager.this.getAuthConnByTransChannel(connection, false);
            if (commAuthCon == null) {
                commAuthCon = AuthManager.this.createAuthConnByTransChannel(connection, false);
                if (commAuthCon == null) {
                    LogUtil.e("AuthManager", "client:create auth connection error,return");
                    AuthManager.this.notifyRequestResult(
                        MLinkWifiErrorCode.RequestPinError.REQUEST_PIN_CREATE_AUTHCON_ERROR.getErrorCode());
                    AuthManager.this.mConnectionManager.closeConnection(connection);
                    if (connection != null && connection.getPeerSsid() != null) {
                        AuthManager.this.mCommonAuthConnMap.remove(connection.getPeerSsid(), false);
                    }
                    return;
                }
            }
            commAuthCon.setConnection(connection);
            // The pin answer comes back as a pin frame and is handled by handleReceivePinRequest.
            commAuthCon.requestPin();
        }

        @Override
        public void onOpenFailed(ConnectionInfo connectionInfo, int error) {
            if (connectionInfo == null) {
                LogUtil.i("AuthManager", new String[] { "onOpenFailed:info is null" });
                return;
            }
            LogUtil.e("AuthManager",
                "client: onOpenFailed, reason " + error + "type is " + connectionInfo.getType());
            AuthManager.this.notifyRequestResult(error);
        }
    };

    /**
     * Single thread that runs the discovery-timeout task of verifyDeviceById, either after 5
     * seconds or at once when the device is found.
     */
    final ScheduledExecutorService stopDiscoveryExecutor = Executors
        .newSingleThreadScheduledExecutor(new ExecutorThreadFactory(0));

    static {
        // Both products listed here are forced to bind type 3 in verifyDeviceCommon.
        SPECIAL_BIND_PROD_LIST.put("I513", Integer.valueOf(3));
        SPECIAL_BIND_PROD_LIST.put("HOJ7", Integer.valueOf(3));
    }

    private AuthManager() {
    }

    /**
     * Registers an online/offline listener with MatterDeviceManager for every Matter device that
     * is already in the repository. Online sets discovery type 16 and reports the device verified
     * unless it is already online; offline reports a type 16 disconnect and closes the session on
     * the device's Matter channel.
     */
    private void activeMatterDeviceHeartbeat(Set<MLinkMqttMonitor.CloudDevChangedInfo> changedSet) {
        for (MLinkMqttMonitor.CloudDevChangedInfo cloudDevChangedInfo : changedSet) {
            String udid = cloudDevChangedInfo.getUdid();
            DeviceInfo deviceInfo = this.mDeviceVerifyListener.getDeviceInfo(udid).orElse(null);
            if (deviceInfo == null) {
                LogUtil.e("AuthManager", "activeMatterDeviceHeartbeat: deviceInfo is null");
            } else {
                LogUtil.i("AuthManager", new String[] { "activeMatterDeviceHeartbeat start" });
                MatterDeviceManager.getInstance().registerOnOffLineListener(udid, new MatterDeviceOnlineListener() {
                    @Override
                    public void postOnline() {
                        DeviceInfo deviceInfo = AuthManager.this.mDeviceVerifyListener.getDeviceInfo(udid)
                            .orElse(null);
                        if (deviceInfo == null) {
                            LogUtil.e("AuthManager", "deviceInfo is null");
                            return;
                        }
                        if (deviceInfo.isDeviceOnline()) {
                            LogUtil.i("AuthManager", new String[] { "device already online" });
                            return;
                        }
                        LogUtil.i("AuthManager", new String[] { "postOnline" });
                        deviceInfo.setDiscoveryType(16, true);
                        deviceInfo.setDeviceOnline(true);
                        // Reported like any verify result, with 16 as the type.
                        AuthManager.this.onDeviceVerified(16, deviceInfo);
                    }

                    @Override
                    public void postOffline() {
                        LogUtil.i("AuthManager", new String[] { "postOffline" });
                        AuthManager.this.onDisconnected(udid, 16, 0L);
                        DeviceInfo deviceInfo = AuthManager.this.mDeviceVerifyListener.getDeviceInfo(udid)
                            .orElse(null);
                        if (deviceInfo == null) {
                            LogUtil.e("AuthManager", "deviceInfo is null");
                            return;
                        }
                        LogUtil.i("AuthManager", new String[] { "close session after offline" });
                        long channelId = MatterConnectionManager.getInstance()
                            .getConnectionChannelIdByNodeId(deviceInfo.getDeviceId());
                        SessionManager.getInstance().closeSession(channelId, false, false);
                    }
                });
            }
        }
    }

    /**
     * Parses one cloud device JSON entry. An entry without devId, or any JSONException, returns
     * null and is skipped by callers. Online is true only for "Y"; a nested customDevInfo string
     * adds BLE address mode, pair mode and SSID; for devType 7 the cloud id doubles as udid;
     * matterInfo, when present, becomes a MatterInfo.
     */
    private MLinkMqttMonitor.CloudDevChangedInfo buildCloudDevice(String strDev) {
        if (TextUtils.isEmpty(strDev)) {
            LogUtil.e("AuthManager", "buildCloudDevice dev empty");
            return null;
        }
        try {
            JSONObject jsDev = new JSONObject(strDev);
            String cloudDevId = jsDev.optString("devId", "");
            if (TextUtils.isEmpty(cloudDevId)) {
                LogUtil.e("AuthManager", "buildCloudDevice devId empty");
                return null;
            }
            int status;
            MLinkMqttMonitor.CloudDevChangedInfo cloudDev = new MLinkMqttMonitor.CloudDevChangedInfo();
            cloudDev.setCloudDeviceId(jsDev.getString("devId"));
            cloudDev.setProductId(jsDev.optString("prdId", ""));
            cloudDev.setAuthcodeId(jsDev.optString("authcodeId", ""));
            cloudDev.setAuthcode(jsDev.optString("authcode", ""));
            if (!jsDev.optString("online", "").equals("Y")) {
                cloudDev.setOnLine(false);
            } else {
                cloudDev.setOnLine(true);
            }
            String customDevInfo = jsDev.optString("customDevInfo", "");
            if (!customDevInfo.isEmpty()) {
                JSONObject customJsDev = new JSONObject(customDevInfo);
                cloudDev.setRandomBleAddr(customJsDev.optInt("isRandBleAddr", -1));
                cloudDev.setPairMode(customJsDev.optInt("pairMode", -1));
                cloudDev.setSsid(customJsDev.optString("ssid"));
            }
            cloudDev.setAuthcode(jsDev.optString("authcode", ""));
            cloudDev.setDevName(jsDev.optString("deviceName", ""));
            cloudDev.setStatus(status = jsDev.optInt("status", -1));
            cloudDev.setPartnerId(jsDev.optString("partnerId", ""));
            cloudDev.setThirdDevId(jsDev.optString("thirdDevId", ""));

            int devType = jsDev.optInt("devType", -1);
            cloudDev.setDevType(devType);
            // Third devices (devType 7) carry no separate udid, so the cloud id is used for it.
            if (devType == 7) {
                cloudDev.setUdid(jsDev.getString("devId"));
            } else {
                cloudDev.setUdid(jsDev.optString("udid", ""));
            }
            String matterInfoString = jsDev.optString("matterInfo", "");
            if (!TextUtils.isEmpty(matterInfoString)) {
                LogUtil.d("AuthManager", "matterInfoString: " + matterInfoString);
                MatterInfo matterInfo = buildMatterInfo(matterInfoString);
                cloudDev.setMatterDeviceInfo(matterInfo);
            }
            LogUtil.i("AuthManager",
                new String[] { "cloudDevId " + CommonUtils.toSecureStringDeviceID(cloudDevId) + ", online:"
                    + cloudDev.isOnLine() + ", status:" + status + ", devType:" + devType + ", udid:"
                    + CommonUtils.toSecureStringDeviceID(cloudDev.getUdid()) });
            return cloudDev;
        } catch (JSONException e) {
            LogUtil.e("AuthManager", "buildCloudDevice JSONException:" + e.getMessage());
            return null;
        }
    }

    /**
     * Turns a cloud entry into a repository device, reusing an existing one with the same udid.
     * MQTT type 8 is on only when the entry is online with status 2; otherwise the MQTT auth
     * connection is removed. A stored session key is then restored if complete, decryptable, 16
     * bytes and under 120 hours old, and a passed client auth connection keyed by cloud id is
     * recreated so the next MQTT verify can be skipped. Any invalid stored entry is deleted.
     */
    private DeviceInfo buildDevice(MLinkMqttMonitor.CloudDevChangedInfo cloudDevice) {
        if (cloudDevice.getDevType() == 7) {
            return buildThirdDevice(cloudDevice);
        }
        String udid = cloudDevice.getUdid();
        DeviceInfo device = this.mDeviceVerifyListener.getDeviceInfo(udid).orElse(null);
        if (device == null) {
            LogUtil.i("AuthManager", new String[] { "buildDevice new device" });
            device = new DeviceInfo(udid, udid, cloudDevice.getDevName(), "", "");
        }
        device.setCloudDevId(cloudDevice.getCloudDeviceId());
        device.setNetworkId(udid);
        device.setAuthCode(cloudDevice.getAuthcode());
        device.setProductId(cloudDevice.getProductId());
        device.setAuthCodeId(cloudDevice.getAuthcodeId());
        device.setMatterDeviceInfo(cloudDevice.getMatterDeviceInfo());
        if (cloudDevice.isOnLine() && cloudDevice.getStatus() == 2) {
            device.setDiscoveryType(8, true);
            LogUtil.i("AuthManager", new String[] { "buildDevice device set Device online" });
            device.setDeviceOnline(true);
        } else {
            device.setDiscoveryType(8, false);
            removeCommAuthCon(cloudDevice.getCloudDeviceId(), false);
            if (!device.hasAnyDiscoveryType()) {
                device.setDeviceOnline(false);
            }
        }
        // Stored entries are keyed by the String.hashCode of the udid, as written by
        // saveSessionKey.
        String hashUdid = String.valueOf(udid.hashCode());
        LogUtil.i("AuthManager",
            new String[] { "buildDevice, udid:" + CommonUtils.toSecureStringDeviceID(udid) + ", hash:" + hashUdid });
        if (!this.mSharedPreferences.contains("udid:" + hashUdid)) {
            LogUtil.e("AuthManager", "sp not contains " + hashUdid);
            return device;
        }
        int sessionIndex = -1;
        String sessionKey = "";
        String sessionKeyIv = "";
        long time = -1L;
        Set<String> spIndexSet = this.mSharedPreferences.getStringSet("udid:" + hashUdid, new HashSet());
        if (spIndexSet == null || spIndexSet.size() == 0) {
            LogUtil.e("AuthManager", "sp contains " + hashUdid + ", but values null");
            this.mSharedPreferences.edit().remove("udid:" + hashUdid).commit();
            return device;
        }
        // Each set element is a prefix-tagged value; a number that fails to parse leaves its
        // default of -1, which the check below rejects.
        for (String spValue : spIndexSet) {
            if (!TextUtils.isEmpty(spValue))
                try {
                    if (spValue.startsWith("session_index:")) {
                        sessionIndex = Integer.parseInt(spValue.substring("session_index:".length()));
                    } else if (spValue.startsWith("session_key:")) {
                        sessionKey = spValue.substring("session_key:".length());
                    } else if (spValue.startsWith("session_key_iv:")) {
                        sessionKeyIv = spValue.substring("session_key_iv:".length());
                    } else if (spValue.startsWith("time:")) {
                        time = Long.parseLong(spValue.substring("time:".length()));
                    } else {
                        LogUtil.e("AuthManager", "Invalid tag:" + spValue);
                    }
                } catch (NumberFormatException e) {
                    LogUtil.e("AuthManager", "builder error" + e.getLocalizedMessage());
                }
        }
        if (sessionIndex <= 0 || time <= 0L) {
            LogUtil.e("AuthManager", "invalid param need verify");
            this.mSharedPreferences.edit().remove("udid:" + hashUdid).commit();
            return device;
        }
        // Flag 2 is Base64.NO_WRAP, the flag saveSessionKey encodes with; the IV and the cipher
        // text are stored as separate elements.
        byte[] cipherSk = Base64.decode(sessionKey, 2);
        byte[] iv = Base64.decode(sessionKeyIv, 2);
        byte[] plainSk = CommonUtils.decrypt(cipherSk, iv);
        if (plainSk == null || plainSk.length == 0) {
            LogUtil.e("AuthManager", "decrypt session key null");
            this.mSharedPreferences.edit().remove("udid:" + hashUdid).commit();
            return device;
        }
        // The decrypted text is the hex form of the key, so it is turned back into bytes before
        // the length check.
        Optional<byte[]> op = CommonUtils.hexStringToBytes(new String(plainSk));
        byte[] sk = op.get();
        if (sk == null || sk.length != KEY_LENGTH) {
            LogUtil.e("AuthManager", "decrypt session key invalid");
            this.mSharedPreferences.edit().remove("udid:" + hashUdid).commit();
            return device;
        }
        long nowTime = System.currentTimeMillis();
        // Example: a key saved 130 hours ago gives tHours 130, which is at least 120, so the entry
        // is dropped; a clock set back gives a negative age, which is dropped too.
        long tHours = TimeUnit.MILLISECONDS.toHours(nowTime - time);
        // a stored session key is only reused for less than 120 hours
        if (tHours >= VERIFY_FREQUENCY || tHours < 0L) {
            LogUtil.e("AuthManager", "verify is more than 5 days, clear session key, hours:" + tHours);
            this.mSharedPreferences.edit().remove("udid:" + hashUdid).commit();
            return device;
        }
        SessionKey sessionKeyObj = new SessionKey(sessionIndex, sk);
        device.setSessionKey(sessionKeyObj);
        // Only a device currently online over MQTT gets the pre-verified client connection keyed
        // by its cloud id.
        if (device.hasDiscoveryType(8))
            createCommonAuthConn(device.getCloudDevId(), device, 8);
        return device;
    }

    /**
     * Parses vid, pid and the nocInfo array. A parse error keeps the fields already set, so a
     * partial MatterInfo is returned rather than null.
     */
    private com.hihonor.hwddmp.deviceinfo.MatterInfo buildMatterInfo(String matterInfoString) {
        com.hihonor.hwddmp.deviceinfo.MatterInfo matterInfo = new com.hihonor.hwddmp.deviceinfo.MatterInfo();
        try {
            JSONObject matterJsDev = new JSONObject(matterInfoString);
            matterInfo.setVendorId(matterJsDev.optString("vid", ""));
            matterInfo.setProductId(matterJsDev.optString("pid", ""));
            JSONArray nocJsArray = matterJsDev.optJSONArray("nocInfo");
            if (nocJsArray != null) {
                ArrayList<com.hihonor.hwddmp.deviceinfo.MatterInfo.NocInfo> nocInfos = new ArrayList<>();
                for (int i = 0; i < nocJsArray.length(); i++) {
                    JSONObject nocObject = nocJsArray.getJSONObject(i);
                    com.hihonor.hwddmp.deviceinfo.MatterInfo.NocInfo nocInfo = new com.hihonor.hwddmp.deviceinfo.MatterInfo.NocInfo();
                    nocInfo.setFabricId(nocObject.optString("fabricId", ""));
                    nocInfo.setNodeId(nocObject.optString("nodeId", ""));
                    nocInfo.setType(nocObject.optString("type", ""));
                    nocInfos.add(nocInfo);
                }
                matterInfo.setNocInfos(nocInfos);
            }
        } catch (JSONException e) {
            LogUtil.e("AuthManager", "buildMatterInfo JSONException:" + e.getMessage());
        }
        return matterInfo;
    }

    /**
     * Third devices are rebuilt from the cloud entry every time instead of merged with a stored
     * device, and use discovery type 9. Online follows the entry's flag alone, without the status
     * 2 check that MQTT devices need.
     */
    private DeviceInfo buildThirdDevice(MLinkMqttMonitor.CloudDevChangedInfo cloudDevice) {
        String udid = cloudDevice.getUdid();
        LogUtil.i("AuthManager", new String[] { "buildThirdDevice, udid:" + udid });
        DeviceInfo device = new DeviceInfo(udid, udid, cloudDevice.getDevName(), "", "");
        device.setNetworkId(udid);
        device.setCloudDevId(cloudDevice.getCloudDeviceId());
        device.setThirdDevId(cloudDevice.getThirdDevId());
        device.setPartnerId(cloudDevice.getPartnerId());
        device.setAuthCode(cloudDevice.getAuthcode());
        device.setProductId(cloudDevice.getProductId());
        device.setAuthCodeId(cloudDevice.getAuthcodeId());
        if (cloudDevice.isOnLine()) {
            device.setDiscoveryType(9, true);
            device.setDeviceOnline(true);
        } else {
            device.setDiscoveryType(9, false);
            device.setDeviceOnline(false);
        }
        return device;
    }

    /**
     * For each cloud id present in the previous list but missing from the new one: remove its MQTT
     * auth connection and report MQTT link down, do the same for CoAP when the device has an IP,
     * and tell the cloud listener it was removed unless it is already marked as deleting.
     */
    private void checkIfNeedRemoveDevice(HashMap<String, MLinkMqttMonitor.CloudDevChangedInfo> newMap,
        HashMap<String, MLinkMqttMonitor.CloudDevChangedInfo> lastMap) {
        Set<String> keySet = lastMap.keySet();
        for (String cloudDevId : keySet) {
            if (newMap.containsKey(cloudDevId))
                continue;
            LogUtil.e("AuthManager", "initCloudeDevList need delete cloud:" + cloudDevId);
            removeCommAuthCon(cloudDevId, false);
            DeviceInfo deviceInfo = this.mDeviceVerifyListener.getDeviceInfo(cloudDevId).orElse(null);
            onLinkChanged(deviceInfo, 8, false);
            if (deviceInfo != null && deviceInfo.getDeviceIp() != null) {
                removeCommAuthCon(deviceInfo.getDeviceIp(), false);
                onLinkChanged(deviceInfo, 7, false);
            }
            if (lastMap.get(cloudDevId).getDeleteStatus()) {
                LogUtil.i("AuthManager", new String[] { "device status is deleting, do nothing" });
                continue;
            }
            this.cloudDeviceChangedListener.onCloudDeviceRemoved(cloudDevId);
        }
    }

    /**
     * Prunes the session-key preferences. The cloudDevId entry is kept; keys not of the form
     * udid:<hash> are deleted; udid entries whose hash matches no non-third device in the current
     * cloud list are deleted too.
     */
    private void checkIfNeedRemoveSp() {
        Map spValues = this.mSharedPreferences.getAll();
        if (spValues == null) {
            LogUtil.e("AuthManager", "spValues == null");
            return;
        }
        Set<Map.Entry<String, ?>> spEntrySet = spValues.entrySet();
        for (Map.Entry<String, ?> entry : spEntrySet) {
            if (entry == null || TextUtils.isEmpty(entry.getKey())) {
                LogUtil.e("AuthManager", "checkIfNeedRemoveSp not device, continue");
                continue;
            }
            if (entry.getKey().startsWith("cloudDevId")) {
                LogUtil.i("AuthManager", new String[] { "checkIfNeedRemoveSp CLOUD_DEV_ID:" + entry.getKey() });
                continue;
            }
            if (!entry.getKey().startsWith("udid:")) {
                LogUtil.e("AuthManager", "checkIfNeedRemoveSp invalid key:" + entry.getKey());
                this.mSharedPreferences.edit().remove(entry.getKey()).commit();
                continue;
            }
            String spHashUdid = entry.getKey().substring("udid:".length());
            if (TextUtils.isEmpty(spHashUdid)) {
                LogUtil.e("AuthManager", "checkIfNeedRemoveSp spHashUdid null");
                this.mSharedPreferences.edit().remove(entry.getKey()).commit();
                continue;
            }
            boolean needDelete = true;
            Set<String> cloudDevIdSet = this.cloudDeviceExtInfoMap.keySet();
            for (String cloudDevId : cloudDevIdSet) {
                MLinkMqttMonitor.CloudDevChangedInfo cloudDevChangedInfo = this.cloudDeviceExtInfoMap.get(cloudDevId);
                if (cloudDevChangedInfo == null) {
                    LogUtil.e("AuthManager", "checkIfNeedRemoveSp devInfo null");
                    continue;
                }
                if (cloudDevChangedInfo.getDevType() == 7) {
                    LogUtil.i("AuthManager", new String[] { "third device, no need rmove sp" });
                    continue;
                }
                String udid = cloudDevChangedInfo.getUdid();
                if (TextUtils.isEmpty(udid)) {
                    LogUtil.e("AuthManager", "checkIfNeedRemoveSp udid null");
                    continue;
                }
                LogUtil.i("AuthManager",
                    new String[] { "checkIfNeedRemoveSp udid:" + CommonUtils.toSecureStringDeviceID(udid)
                        + ", hash:" + String.valueOf(udid.hashCode()) + ", spHashUdid:" + spHashUdid });
                if (spHashUdid.equals(String.valueOf(udid.hashCode()))) {
                    needDelete = false;
                    break;
                }
            }
            if (needDelete)
                this.mSharedPreferences.edit().remove("udid:" + spHashUdid).commit();
        }
    }

    /**
     * True for AP, MQTT and CoAP (types 6, 8 and 7), the verify types tracked in WifiDateReport.
     */
    private boolean checkWifiPublishInfo(PublishInfo info) {
        if (info == null)
            return false;
        if (info.getType() != 6 && info.getType() != 8 && info.getType() != 7)
            return false;
        return true;
    }

    /**
     * A LAN address is chosen wherever it appears; otherwise the first entry of the list is
     * returned as is.
     */
    private ConnectAddr chooseConnectionStrategy(com.hihonor.hwddmp.discover.DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return null;
        }
        if (deviceInfo.getConnectAddrs() == null || deviceInfo.getConnectAddrs().isEmpty()) {
            LogUtil.e("AuthManager", "chooseConnectionStrategy: connect address is null");
            return null;
        }
        for (ConnectAddr connectAddr : deviceInfo.getConnectAddrs()) {
            if (connectAddr == null) {
                continue;
            }
            if (connectAddr.getConnectType() == ConnectType.LAN) {
                LogUtil.i("AuthManager", new String[] { "choose auth connection strategy: " + ConnectType.LAN });
                return connectAddr;
            }
        }
        ConnectAddr addr = deviceInfo.getConnectAddrs().get(0);
        LogUtil.i("AuthManager", new String[] { "choose auth connection strategy: " + addr });
        return addr;
    }

    /**
     * Only a CommonAuthConnection carries a transport to close; its auth map entry is left in
     * place.
     */
    private void closeIAuthConnection(IAuthConnection connection) {
        if (connection == null) {
            LogUtil.e("AuthManager", "closeIAuthConnection:input is null");
            return;
        }
        LogUtil.i("AuthManager", new String[] { "closeIAuthConnection,type is " + connection.getCipherType() });
        if (connection instanceof CommonAuthConnection) {
            IConnection authConnection = ((CommonAuthConnection) connection).getConnection();
            if (authConnection != null) {
                LogUtil.i("AuthManager", new String[] { "close ble or br Connection" });
                this.mConnectionManager.closeConnection(authConnection);
            }
        }
    }

    /**
     * Builds a ConnectionInfo from the publish info type and opens it with mClientListener, so the
     * handshake continues in its onConnectionEnabled. Wi-Fi (type 1) returns true without opening
     * anything, since BusManager verifies Wi-Fi devices. Unknown types, and BLE without MAC or id
     * hash, return false, which makes offerVerifyWaitQueue fail the task.
     */
    private boolean createConnection(PublishInfo pubInfo) {
        if (pubInfo == null) {
            LogUtil.e("AuthManager", "createConnection:info is null!");
            return false;
        }

        ConnectionInfo connectionInfo = new ConnectionInfo();
        switch (pubInfo.getType()) {
            case 1:
                return true;

            case 2:
                // BLE verify start is announced to the self-finding timer with arg1 2 before the
                // MAC check, so it is sent even when the connection is then refused.
                if ((handerSelfFindingTimer != null) && (pubInfo.getDeviceIdHash() != null)) {
                    LogUtil.d("AuthManager", "handerSelfFindingTimer: ble verify start");

                    Message message = Message.obtain();
                    message.what = VERIFY_START;
                    message.obj = pubInfo.getDeviceIdHash();
                    message.arg1 = 2;
                    handerSelfFindingTimer.sendMessage(message);
                } else {
                    LogUtil.e("AuthManager", "handerSelfFindingTimer is null");
                }

                String mac = pubInfo.getBleMac();
                String id = pubInfo.getDeviceIdHash();

                if ((mac == null) || (id == null)) {
                    LogUtil.e("AuthManager", "ble mac or id hash is null");
                    return false;
                }
                LogUtil.i("AuthManager", new String[] {CommonHelpers.appendSecureMac(mac, new StringBuilder("create ble connection:mac is "))
                });

                connectionInfo.setPeerMac(mac);
                connectionInfo.setPeerDeviceID(id);
                connectionInfo.setType(67108864);
                break;

            case 3:
                String brMac = pubInfo.getBrMac();
                LogUtil.i("AuthManager", new String[] {CommonHelpers.appendSecureMac(brMac, new StringBuilder("create br connection:mac is "))
                });

                connectionInfo.setPeerMac(brMac);
                connectionInfo.setType(16777216);
                break;

            case 4:
                LogUtil.i("AuthManager", new String[] {"create p2p connection,ip is " + DeviceInfoUtils.
                        toBehindHalfStrForPrint(pubInfo.getIp())
                });
                connectionInfo.setType(50331648);
                connectionInfo.setPeerIp(pubInfo.getIp());
                connectionInfo.setPeerPort(pubInfo.getPort());
                break;

            case 8:
                LogUtil.i("AuthManager", new String[] {"create mqtt connection, devId is "
                        + CommonUtils.toSecureStringDeviceID(pubInfo.getCloudDevId())
                });
                connectionInfo.setType(134217728);
                connectionInfo.setAuthConnType(134217728);
                connectionInfo.setPeerCloudDevId(pubInfo.getCloudDevId());
                break;

            case 6:
                LogUtil.i("AuthManager", new String[] {"create magic link ap connection, ssid is "
                        + CommonUtils.toSecureStringDeviceID(pubInfo.getSsid())
                });
                connectionInfo.setPeerSsid(pubInfo.getSsid());
                connectionInfo.setAuthConnType(100663296);
                connectionInfo.setType(100663296);
                break;

            case 7:
                LogUtil.i("AuthManager", new String[] {"create coap connection, ip is " + DeviceInfoUtils.
                        toBehindHalfStrForPrint(pubInfo.getIp())
                });
                connectionInfo.setType(117440512);
                connectionInfo.setAuthConnType(117440512);
                connectionInfo.setPeerIp(pubInfo.getIp());
                connectionInfo.setPeerPort(pubInfo.getPort());
                break;

            default:
                LogUtil.e("AuthManager", "createConnection:unknown type");
                return false;
        }

        connectionInfo.setClientListener(mClientListener);
        mConnectionManager.openConnection(connectionInfo);
        return true;
    }

    /**
     * Only the MQTT type filter is handled: both sides of the entry keyed by the device id are
     * checked and 4 is returned if either has passed, else -1. Any other filter returns -1.
     */
    private int getAuthState(DeviceAddress addr, int connTypeFilter) {
        if (addr == null) {
            LogUtil.e("AuthManager", "getAuthState:input param is null");
            return -1;
        }

        ArrayList<CommonAuthConnection> connections = new ArrayList<CommonAuthConnection>();
        readLock.lock();
        try {
            LogUtil.i("AuthManager", new String[] {"getAuthState, DeviceId:" + CommonUtils.toSecureStringDeviceID(addr.getDeviceId())
            });
            if (connTypeFilter == 134217728) {
                connections.add(mCommonAuthConnMap.get(addr.getDeviceId(), false));
                connections.add(mCommonAuthConnMap.get(addr.getDeviceId(), true));
            }
        } finally {
            readLock.unlock();
        }

        int authenticatedStatus = -1;

        for (CommonAuthConnection connection : connections) {
            if (connection == null) {
                continue;
            }

            if (connection.getConnectionState() == 4) {
                authenticatedStatus = 4;
                break;
            }
        }

        return authenticatedStatus;
    }

    /**
     * Converts a ConnectionInfo into a discovery DeviceInfo with one address for BLE, BR, P2P or
     * CoAP. Other types give null, which makes openIAuthConnection and isDeviceNeedVerify stop
     * early.
     */
    private com.hihonor.hwddmp.discover.DeviceInfo getDiscoveryDevInfoByConnInfo(ConnectionInfo connInfo) {
        com.hihonor.hwddmp.discover.DeviceInfo.Builder builder = new com.hihonor.hwddmp.discover.DeviceInfo.Builder();

        // the high byte of the connection type selects the transport
        int connType = connInfo.getType() & 0xFF000000;

        switch (connType) {
            case 67108864:
                ConnectAddr bleConnAddr = new ConnectAddr(ConnectType.BLE, connInfo.getPeerMac());
                builder.setDeviceIdHash(connInfo.getPeerDeviceID());
                builder.addConnectAddr(bleConnAddr);
                break;
            case 16777216:
                ConnectAddr brConnAddr = new ConnectAddr(ConnectType.BR, connInfo.getPeerMac());
                builder.addConnectAddr(brConnAddr);
                break;
            case 50331648:
                ConnectAddr p2pConnAddr = new ConnectAddr(ConnectType.P2P, connInfo.getPeerIp());
                p2pConnAddr.setPort(connInfo.getPeerPort());
                builder.addConnectAddr(p2pConnAddr);
                break;
            case 117440512:
                ConnectAddr coapConnAddr = new ConnectAddr(ConnectType.MAGICLINK_COAP, connInfo.getPeerIp());
                coapConnAddr.setAddress(connInfo.getPeerIp());
                builder.addConnectAddr(coapConnAddr);
                break;
            default:
                LogUtil.w("AuthManager", "unknown connection info type " + connInfo.getType());
                return null;
        }
        return builder.build();
    }

    /**
     * Pin for a cloud device: the entry's auth code through getPinByAuthCode, or empty when the id
     * is not in the cloud list.
     */
    private String getAuthCodeByCloudDevId(String cloudDevID) {
        String authCode = "";
        synchronized (cloudDeviceLock) {
            if (cloudDeviceExtInfoMap.isEmpty()) {
                LogUtil.e("AuthManager", "get auth code map empty");
                return authCode;
            }

            if (!cloudDeviceExtInfoMap.containsKey(cloudDevID)) {
                LogUtil.e("AuthManager", "get auth code map not contains:" + CommonUtils.toSecureStringDeviceID(cloudDevID));
                return authCode;
            }

            MLinkMqttMonitor.CloudDevChangedInfo devInfo = cloudDeviceExtInfoMap.get(cloudDevID);
            if (devInfo == null) {
                LogUtil.e("AuthManager", "get auth code devInfo null");
                return authCode;
            }

            authCode = getPinByAuthCode(devInfo.getAuthcode());
        }

        return authCode;
    }

    /**
     * Looks up the auth map under every key the address could have (device id on both sides, peer
     * MAC on both sides, SSID on the client side, IP on both sides) and returns the passed
     * connection with the latest verify time, or null. It also refills BigDataErrorInfo's
     * auth-pass snapshot with every candidate found, passed or not.
     */
    private IAuthConnection getLatestIAuthConnection(DeviceAddress addr) {
        if (addr == null) {
            LogUtil.e("AuthManager", "getLatestIAuthConnection:input param is null");
            return null;
        }

        CommonAuthConnection latestConnection = null;
        long latestVerifyTime = -1;

        ArrayList<CommonAuthConnection> connections = new ArrayList<CommonAuthConnection>();
        readLock.lock();
        try {
            LogUtil.i("AuthManager", new String[] {"getLatestIAuthConnection, DeviceId:"
                    + CommonUtils.toSecureStringDeviceID(addr.getDeviceId()) + ", Mac:"
                    + CommonUtils.toSecureStringMAC(addr.getPeerMac()) + ", Ssid:"
                    + CommonUtils.toSecureStringDeviceID(addr.getPeerSsid()) + ", Ip:"
                    + DeviceInfoUtils.toBehindHalfStrForPrint(addr.getPeerIp())
            });
            connections.add(mCommonAuthConnMap.get(addr.getDeviceId(), false));
            connections.add(mCommonAuthConnMap.get(addr.getDeviceId(), true));
            connections.add(mCommonAuthConnMap.get(addr.getPeerMac(), false));
            connections.add(mCommonAuthConnMap.get(addr.getPeerMac(), true));
            connections.add(mCommonAuthConnMap.get(addr.getPeerSsid(), false));
            connections.add(mCommonAuthConnMap.get(addr.getPeerIp(), true));
            connections.add(mCommonAuthConnMap.get(addr.getPeerIp(), false));
            BigDataErrorInfo info = BigDataErrorInfo.getInstance();
            // The snapshot is cleared first so it reflects only this lookup.
            info.getAuthPassInfo().clear();
            for (CommonAuthConnection connection : connections) {
                if ((connection != null) && (connection.getLastVerifyTime() > latestVerifyTime) &&
                        (connection.getConnectionState() == 4)) {
                    LogUtil.i("AuthManager", new String[] {"last verify time is " + connection.getLastVerifyTime()
                    });
                    latestConnection = connection;
                    latestVerifyTime = connection.getLastVerifyTime();
                }

                if (connection != null) {
                    if (connection.getConnection() != null) {
                        info.addAuthPassConnectInfo(connection.getConnection(), connection.getPeerDeviceInfo(), connection.
                                getConnectionState(), connection.getLastVerifyTime());
                    }
                    if (connection.getPeerDeviceInfo() != null)
                        info.addAuthPassDeviceInfo(connection.getPeerDeviceInfo(), connection.getConnectionState(), connection.
                                getLastVerifyTime());
                }
            }
        } finally {
            readLock.unlock();
        }

        return latestConnection;
    }

    /**
     * Keyed through getMapKeyByPublishInfo, the same key offerVerifyWaitQueue uses, so it finds
     * the auth connection of a queued verify.
     */
    private CommonAuthConnection getAuthConnByPublishInfo(PublishInfo pubInfo, boolean isServerSide) {
        String key = getMapKeyByPublishInfo(pubInfo);

        if (TextUtils.isEmpty(key)) {
            LogUtil.e("AuthManager", "getAuthConnByPublishInfo:get map key fail");
            return null;
        }

        LogUtil.i("AuthManager", new String[] {"getAuthConnByPublishInfo:map key is "
                + DeviceInfoUtils.toBehindHalfStrForPrint(key) + ", is server side:" + isServerSide
        });

        readLock.lock();
        try {
            return mCommonAuthConnMap.get(key, isServerSide);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Creates and registers an auth connection in state 1 for this link and side. The top byte of
     * the link type gives the discovery type: BLE and vconnection 2, 0x02000000 1, BR 3, P2P 4, AP
     * 6, CoAP 7, MQTT 8. An entry already stored under the same key and side is replaced.
     */
    private CommonAuthConnection createAuthConnByTransChannel(IConnection connection, boolean isServerSide) {
        String key = getMapKeyByConnection(connection, isServerSide);
        int type;
        if (TextUtils.isEmpty(key)) {
            LogUtil.e("AuthManager", "createAuthConnByTransChannel: get key fail");
            return null;
        }

        int connectionType = connection.getType();
        switch (connectionType & 0xFF000000) {
            case 67108864:
            case 268435456:
                type = 2;
                break;
            case 33554432:
                type = 1;
                break;
            case 16777216:
                type = 3;
                break;
            case 50331648:
                type = 4;
                break;
            case 100663296:
                type = 6;
                break;
            case 117440512:
                type = 7;
                break;
            case 134217728:
                type = 8;
                break;
            default:
                LogUtil.e("AuthManager", "no support type");
                return null;
        }

        LogUtil.i("AuthManager", new String[] {"create auth connection:map key is "
                + DeviceInfoUtils.toBehindHalfStrForPrint(key) + ", isServerSide:" + isServerSide + ", type is "
                + type
        });

        // Built with the local info cached in mLocalDeviceInfo at this moment.
        CommonAuthConnection authConnection = new CommonAuthConnection(mLocalDeviceInfo, mConnectionAuthCallback);

        authConnection.setDiscoveryType(type);
        authConnection.setConnectionState(1);
        authConnection.setIsServerSide(isServerSide);

        writeLock.lock();
        try {
            mCommonAuthConnMap.put(key, isServerSide, authConnection);
        } finally {
            writeLock.unlock();
        }

        return authConnection;
    }

    private CommonAuthConnection getAuthConnByTransChannel(IConnection connection, boolean isServerSide) {
        String key = getMapKeyByConnection(connection, isServerSide);

        if (TextUtils.isEmpty(key)) {
            LogUtil.e("AuthManager", "getAuthConnByTransChannel: get key fail");
            return null;
        }

        LogUtil.i("AuthManager", new String[] {"getAuthConnByTransChannel:map key is "
                + DeviceInfoUtils.toBehindHalfStrForPrint(key) + ", server side is " + isServerSide
        });

        readLock.lock();
        try {
            return mCommonAuthConnMap.get(key, isServerSide);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Drops the client-side auth connections of a cloud device under all its keys: SSID, IP
     * together with its wait queue, and the cloud id. The device must be in the repository, since
     * its SSID and IP come from there.
     */
    private void deleteCommonAuthConnByCloudDevId(String cloudDevId) {
        if (mDeviceVerifyListener == null) {
            LogUtil.e("AuthManager", "cloudDeviceDelete mDeviceVerifyListener null");
            return;
        }

        DeviceInfo info = mDeviceVerifyListener.getDeviceInfo(cloudDevId).orElse(null);

        if (info == null) {
            LogUtil.e("AuthManager", TextAppender.appendTo(cloudDevId, new StringBuilder("cloudDeviceDelete but device null, cloudDevId:")));
            return;
        }

        String ssidKey = info.getSsid();
        String ipKey = info.getDeviceIp();
        if (!TextUtils.isEmpty(ssidKey)) {
            mCommonAuthConnMap.remove(ssidKey, false);
        }

        if (!TextUtils.isEmpty(ipKey)) {
            mCommonAuthConnMap.remove(ipKey, false);
            mVerifyWaitQueue.remove(ipKey);
        }

        LogUtil.i("AuthManager", new String[] {TextAppender.appendTo(cloudDevId, new StringBuilder("cloudDeviceDelete cloudDevId:"))
        });

        mCommonAuthConnMap.remove(cloudDevId, false);
    }

    /**
     * Registers a client-side auth connection already in state 4 (passed) that carries a stored
     * session key, so later checks treat the device as verified without a handshake. Nothing is
     * created when the device has no session key.
     */
    private void createCommonAuthConn(String key, DeviceInfo info, int connectionType) {
        LogUtil.i("AuthManager", new String[] {TextBuilders.concat("enter createCommonAuthConn, discoveryType:", connectionType)
        });
        if ((info == null) || (TextUtils.isEmpty(key))) {
            LogUtil.e("AuthManager", "createCommonAuthConn param null");
            return;
        }
        SessionKey sessionKey = info.getSessionKey();
        if (sessionKey == null) {
            LogUtil.e("AuthManager", "createCommonAuthConn sessionKey null");
            return;
        }

        CommonAuthConnection authConnection = new CommonAuthConnection(mLocalDeviceInfo, mConnectionAuthCallback);

        authConnection.setDiscoveryType(connectionType);
        authConnection.setConnectionState(4);
        authConnection.setIsServerSide(false);
        authConnection.setSessionKey(sessionKey);
        authConnection.setPeerDeviceInfo(info);

        writeLock.lock();
        try {
            mCommonAuthConnMap.put(key, false, authConnection);
        } finally {
            writeLock.unlock();
        }
    }

    public static AuthManager getInstance() {
        if (mInstance == null) {
            synchronized (AuthManager.class) {
                if (mInstance == null) {
                    mInstance = new AuthManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns null for a null MAC; otherwise the lookup and the server-side flag are left to the map.
     */
    private IAuthConnection getAuthConnByP2pMac(String mac, boolean isServerSide) {
        if (mac == null) {
            LogUtil.e("AuthManager", "getAuthConnByP2pMac:input is null");
            return null;
        }

        LogUtil.i("AuthManager", new String[] {CommonHelpers.appendSecureMac(mac, new StringBuilder("getAuthConnByP2pMac: "))
        });

        return mCommonAuthConnMap.findByP2pMac(mac, isServerSide);
    }

    /**
     * Starts a CoAP keepalive for the peer IP and port after a CoAP pass; other types, or a
     * missing keepalive instance, do nothing.
     */
    private void createMLinkCoapKeepalive(int authConnType, String ip, int port) {
        switch (authConnType) {
            case 7:
                MLinkCoapDeviceKeepalive instance = MLinkCoapDeviceKeepalive.getInstance();
                if (instance == null) {
                    break;
                }
                instance.createMLinkDeviceKeepalive(ip, port);
                LogUtil.e("AuthManager", "create MLnk device keepalive");
                break;
        }

    }

    /**
     * Static access to checkDeviceInfo, which requires a non-null device with a non-empty device
     * id and udid.
     */
    public static boolean testDeviceInfo(AuthManager manager, DeviceInfo deviceInfo) {
        return manager.checkDeviceInfo(deviceInfo);
    }

    private boolean checkDeviceInfo(DeviceInfo deviceInfo) {
        return deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceId())
                && !TextUtils.isEmpty(deviceInfo.getDeviceUdid());
    }

    /**
     * Finds the cloud entry whose udid ends with the found udid and whose auth code id equals the
     * given one. Example: found "89AB" matches cloud udid "…0123456789AB" when the auth code ids
     * are equal; a cloud udid shorter than the found one is skipped.
     */
    private MLinkMqttMonitor.CloudDevChangedInfo getCloudInfoByUdidAndAuthCodeId(String udid, String authCodeId) {
        if ((TextUtils.isEmpty(udid)) || (TextUtils.isEmpty(authCodeId))) {
            LogUtil.e("AuthManager", "get cloud dev info foundUdid or foundAuthCodeId null");
            return null;
        }

        synchronized (cloudDeviceLock) {
            if (cloudDeviceExtInfoMap.isEmpty()) {
                LogUtil.e("AuthManager", "get cloud dev info map empty");
                return null;
            }

            int foundUdidLen = udid.length();
            LogUtil.i("AuthManager", new String[] {"get cloud dev info foundUdid:"
                    + CommonUtils.toSecureStringDeviceID(foundUdidLen <= SUB_UDID_LEN ? udid : udid.substring(foundUdidLen - SUB_UDID_LEN))
            });

            for (MLinkMqttMonitor.CloudDevChangedInfo cloudInfo : cloudDeviceExtInfoMap.values()) {
                if (cloudInfo == null) {
                    continue;
                }

                String currentUdid = cloudInfo.getUdid();
                if (TextUtils.isEmpty(currentUdid)) {
                    LogUtil.w("AuthManager", "get cloud dev info " + CommonUtils.toSecureStringDeviceID(cloudInfo.getCloudDeviceId())
                            + " not found udid");
                    continue;
                }
                int currUdidLen = currentUdid.length();
                if (currUdidLen < foundUdidLen) {
                    LogUtil.w("AuthManager", "current udid less than found udid");
                    continue;
                }

                // A suffix match with a different auth code id only logs and the search continues.
                if (currentUdid.substring(currUdidLen - foundUdidLen).equals(udid)) {
                    String currentAuthCodeId = cloudInfo.getAuthcodeId();
                    if (TextUtils.isEmpty(currentAuthCodeId) || !currentAuthCodeId.equals(authCodeId)) {
                        LogUtil.w("AuthManager", "get cloud dev info by same udid but authCodeId different");
                    } else {
                        LogUtil.i("AuthManager", new String[] {"get cloud dev info by udid and authCodeId"
                        });
                        return cloudInfo;
                    }
                }
            }
            LogUtil.e("AuthManager", "get cloud dev info by udid null");
        }

        return null;
    }

    /**
     * Exact udid match against the cloud list, returning the pin from that entry's auth code or
     * empty.
     */
    private String getAuthCodeByUdid(String foundUdid) {
        if (TextUtils.isEmpty(foundUdid)) {
            LogUtil.e("AuthManager", "get auth code by udid, udid null");
            return "";
        }

        String authCode = "";
        synchronized (cloudDeviceLock) {
            if (cloudDeviceExtInfoMap.isEmpty()) {
                LogUtil.e("AuthManager", "get auth code by udid, map empty");
                return authCode;
            }

            for (MLinkMqttMonitor.CloudDevChangedInfo cloudInfo : cloudDeviceExtInfoMap.values()) {
                if ((cloudInfo != null) && (foundUdid.equals(cloudInfo.getUdid()))) {
                    authCode = getPinByAuthCode(cloudInfo.getAuthcode());
                    return authCode;
                }
            }

            LogUtil.e("AuthManager", "get auth code by udid not found");
        }

        return authCode;
    }

    /**
     * Text describing the link type of a timed-out verify, used in its failure report.
     */
    private String getConnectionType(PublishInfo publishInfo) {
        String type;
        if (publishInfo == null) {
            type = "Subscription information is empty";
            return type;
        }
        switch (publishInfo.getType()) {
            case 8:
                type = "verify time out is mqtt";
                break;

            case 6:
                type = "verify time out is ap";
                break;

            case 7:
                type = "verify time out is coap";
                break;

            default:
                type = "other type time out";
        }
        return type;
    }

    /**
     * Only online devices are searched, so an offline device with this udid gives an empty result.
     */
    private Optional<DeviceInfo> getDeviceInfoByUdid(String udid) {
        for (String onlineUdid : mDeviceVerifyListener.getOnlineDevices()) {
            if (onlineUdid.equals(udid)) {
                return mDeviceVerifyListener.getDeviceInfo(onlineUdid);
            }
        }
        return Optional.empty();
    }

    /**
     * Matches through CommonUtils.isSameDevice against the udid hash, again among online devices
     * only.
     */
    private Optional<DeviceInfo> getDeviceInfoByUdidHash(String udidHash) {
        for (String onlineUdid : mDeviceVerifyListener.getOnlineDevices()) {
            if (CommonUtils.isSameDevice(onlineUdid, udidHash)) {
                return mDeviceVerifyListener.getDeviceInfo(onlineUdid);
            }
        }
        return Optional.empty();
    }

    /**
     * Same encoding as getPinByAuthCode: the last six characters Base64 encoded with flag 2,
     * NO_WRAP.
     */
    private String encodeAuthCode(String authCode) {
        if (TextUtils.isEmpty(authCode)) {
            LogUtil.e("AuthManager", "encodeAuthCode null");
            return "";
        }

        int lenAuthCode = authCode.length();
        if (lenAuthCode < AUTH_CODE_LEN) {
            LogUtil.e("AuthManager", "encodeAuthCode invalid");
            return "";
        }
        String substringAuthCode = authCode.substring(lenAuthCode - AUTH_CODE_LEN);

        return Base64.encodeToString(substringAuthCode.getBytes(), 2);
    }

    /**
     * Reads the head task of the key's wait queue under the write lock; the task stays queued.
     */
    private PublishInfo getVerifyDeviceByKey(String key) {
        if (TextUtils.isEmpty(key)) {
            LogUtil.e("AuthManager", "getVerifyDeviceByKey key null");
            return null;
        }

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
     * Product id of the head task; null for a missing key or queue, empty when there is no task or
     * no publish info.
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
     * Seq of the head task, or 0 when there is none; 0 still yields a report key, so callers do
     * not check for it.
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
     * Even seqs are server side and odd seqs client side; for example seq 6 selects the server map
     * and seq 7 the client map. A negative odd seq gives remainder -1 and also counts as client
     * side.
     */
    private boolean isServerSide(long seq) {
        LogUtil.i("AuthManager", "isServerSide:" + seq % 2);
        return ((seq % 2) == 0);
    }

    /**
     * Derives the auth map key from the link type in the top byte: BR peer MAC, BLE short device
     * id, AP peer IP on the server side but SSID on the client side, 0x02000000 and P2P peer IP,
     * vconnection and MQTT peer device id, CoAP peer IP. Unknown types give null, which callers
     * treat as no key.
     */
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
            default:
                LogUtil.i("AuthManager", "only care about ble or br link type, "
                        + "other type will support in the future");
                return null;
        }

        return key;
    }

    /**
     * Reports a link of the given type down to BusManager for one device; a null device is only
     * logged.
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
     * Reports the same link type down for every device in the list.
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
     * Report verify type: printers report as mopria, every other or missing device type as
     * shelf_3rd.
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

    /**
     * Pin from an auth code: its last six characters, Base64 encoded without line wrap. Example:
     * "ABCD123456" has length 10, so substring(4) gives "123456", which is then encoded. Codes
     * shorter than six characters give an empty string.
     */
    private String getPinByAuthCode(String authCode) {
        if (TextUtils.isEmpty(authCode)) {
            LogUtil.e("AuthManager", "get pin, auth code null");
            return "";
        }

        int codeLen = authCode.length();
        if (codeLen < AUTH_CODE_LEN) {
            LogUtil.e("AuthManager", "get invalid pin");
            return "";
        }
        String pinCode = authCode.substring(codeLen - AUTH_CODE_LEN);
        return Base64.encodeToString(pinCode.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Creates the handler thread once under mHandlerLock; later calls keep the existing thread and
     * handler.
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
     * True only for MQTT (type 8) keys whose cloud entry is online with status 2;
     * onDeviceVerifyFail then keeps the MQTT discovery type set.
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
     * True while the key has at least one task; after a pass or fail the emptied queue may stay
     * mapped, which still reads as false.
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

    /**
     * Checks whether a found udid belongs to the account's cloud devices by matching it against
     * the tail of each cloud udid. An empty found udid counts as a match, while an empty cloud
     * list counts as no match.
     */
    private boolean isSameUserDevice(String foundUdid) {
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
            if (length > SUB_UDID_LEN) {
                foundCompareDeviceUdid = foundUdid.substring(length - SUB_UDID_LEN);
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
     * True when the device has a first verify in progress under its cloud id or its IP, or has
     * tasks paused under its udid.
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

    /**
     * Returns 0, 1, 2 and so on across calls; synchronized on the class, so concurrent callers get
     * distinct ids.
     */
    private static synchronized int nextSubscribeId() {
        return subscribeId++;
    }

    private static Thread createStopDiscoveryThread(Runnable runnable) {
        return new Thread(runnable, "StopDiscoveryAndVerifyThread");
    }

    /**
     * Matches the full type value rather than the top byte. BLE uses the full peer device id here,
     * while getMapKeyByConnection uses its short form. Unknown types give an empty string.
     */
    private String getMapKeyByConnectionInfo(ConnectionInfo info) {
        String mapKey;

        if (info == null) {
            LogUtil.e("AuthManager", "getMapKeyByConnectionInfo:info is null!");
            return "";
        }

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
     * A RemoteException from a remote callback is logged and swallowed, so one unreachable caller
     * cannot stop the loops that notify a whole queue.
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
     * Result of a pin request goes to the callback stored by requestPin; a RemoteException is
     * logged and swallowed.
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
     * True only for an MQTT result whose client-side auth connection ran a full verify rather than
     * reusing a key.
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
     * True only when the publish info carries an account hash and an online device with the same
     * udid hash has a different account id; startCommonDeviceVerify then verifies again even
     * though the auth passed.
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
     * External callbacks always need a verify. Inner callbacks are checked against the client side
     * and then the server side: a connection in state 4 gets a pass notification right away and
     * false is returned.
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

    /**
     * Key for a verify request, chosen by publish type: BR MAC, BLE device id hash, IP for Wi-Fi,
     * P2P and CoAP, SSID for AP, cloud id for MQTT. It must equal the key the opened link produces
     * in getMapKeyByConnection, or the link events will not find this queue.
     */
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
                // Only the last IPv4 octet of the CoAP key is logged.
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
     * Key for an auth result. BLE uses the short udid, Wi-Fi the device IP, BR its MAC; AP, MQTT
     * and CoAP take SSID, peer device id or IP from the connection, giving an empty string without
     * one.
     */
    private String getMapKeyByDeviceInfo(int type, DeviceInfo deviceInfo, IConnection connection) {
        String mapKey;
        switch (type) {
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
     * Adds the device's SSID, wrapped in double quotes, when its product's protocol shelf type
     * maps to AP video.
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
     * Runs and removes every pending stop-discovery runnable, then reports a failure and notifies
     * the caller if the target device was never found. Its parameters mirror those
     * verifyDeviceById passes to DiscoveryTimeoutTask.
     */
    private void runPendingTasksAndReport(List<Runnable> pendingTaskList, AtomicBoolean foundTarget,
            String productId, String udid, VerifyCallback callback) {
        for (Iterator<Runnable> iterator = pendingTaskList.iterator(); iterator.hasNext(); ) {
            Runnable runnable = iterator.next();
            runnable.run();
            iterator.remove();
        }
        // foundTarget is set by the discovery callbacks of verifyDeviceById when the device turns
        // up.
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

    /**
     * Hands a passed auth connection to the opener: the client side is preferred, then the server
     * side; with neither passed the listener gets onOpenFailed.
     */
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

    /**
     * Inner callbacks get the auth type and full DeviceInfo. External callbacks first have the
     * type recorded in mAuthTypeMap, then receive a BasicInfo with node id, name and type id; a
     * RemoteException is logged.
     */
    private void notifyVerifyPass(int type, VerifyCallback callback, DeviceInfo device) {
        if (callback == null || device == null) {
            LogUtil.i("AuthManager", "notifyAuthPass:callback is null or device info is null");
            return;
        }
        if(callback instanceof VerifyCallbackInner) {
            VerifyCallbackInner cb = (VerifyCallbackInner) callback;
            cb.onDeviceVerifyPassInner(type,device);
        }else {
            try{
                // Recorded before the remote call so getAuthType returns it even if the call
                // throws.
                mAuthTypeMap.update(device.getDeviceId(),type);
                BasicInfo info = new BasicInfo();
                info.setNodeId(device.getDeviceId());
                info.setDeviceName(device.getDeviceName());
                info.setDeviceTypeId(device.getDeviceTypeId());
                callback.onDeviceVerifyPass(info);
            }catch (RemoteException e) {
                LogUtil.i("AuthManager", ExceptionFormatter.appendError(e, new StringBuilder("onDeviceVerifyPass:exception ")));
            }
        }

    }

    /**
     * 新建COAP链接等待队列
     */
    private void offerCoapWaitQueue(PublishInfo tempPublishInfo) {
        // Deduplicated by IP: a later request for an IP already waiting is dropped.
        if (tempPublishInfo == null || TextUtils.isEmpty(tempPublishInfo.getIp())) {
            LogUtil.e("AuthManager", "offerCoapWaitQueue info invalid");
            return;
        }
        synchronized (pausedCoapLock) {
            boolean isExist = false;
            for (PublishInfo waitInfo : mCoapWaitQueue) {
                if (waitInfo == null) {
                    LogUtil.e("AuthManager", "waitInfo null");
                    continue;
                }
                if (tempPublishInfo.getIp().equals(waitInfo.getIp())) {
                    LogUtil.e("AuthManager", "exist same coap wait verify");
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                mCoapWaitQueue.add(tempPublishInfo);
            }
            LogUtil.i("AuthManager", "offerCoapWaitQueue:" + DeviceInfoUtils.toBehindHalfStrForPrint(
                tempPublishInfo.getIp()) + " size:" + mCoapWaitQueue.size());
        }
    }

    /**
     * 新建device链接等待队列
     */
    private void offerVerifyWaitQueue(String connKey, long seq, PublishInfo publishInfo,
            VerifyCallback callback, byte verifyType, String destType) {
        // An empty key, seq -1 or null callback is rejected; notifyVerifyFail tolerates the null
        // callback.
        if (TextUtils.isEmpty(connKey) || seq == -1 || callback == null) {
            LogUtil.e("AuthManager", "key is null or seq or callback is invalid");
            notifyVerifyFail(callback, "key or seq or callback is invalid");
            return;
        }
        LogUtil.i("AuthManager", "offer queue:seq is " + Long.toString(seq));
        writeLock.lock();
        try {
            Queue<VerifyTask> queue = mVerifyWaitQueue.get(connKey);
            if (queue == null) {
                LogUtil.i("AuthManager", "new linked list");
                queue = new LinkedList<VerifyTask>();
            }
            // The device id parameter of VerifyTask is not stored, so the key lives only in the
            // map.
            VerifyTask task = new VerifyTask(connKey, seq, publishInfo, callback, verifyType, destType);
            queue.offer(task);
            LogUtil.i("AuthManager", "offerVerifyWaitQueue:" + "queue size is " + queue.size());
            mVerifyWaitQueue.put(connKey, queue);
            //Only the first element in the list is allowed to establish a connection.
            if (queue.size() == 1) {
                LogUtil.i("AuthManager",
                    "offerQueue: size is 1," + "start verify," + "key " + DeviceInfoUtils.toBehindHalfStrForPrint(
                        connKey));
                boolean isSuccess = createConnection(publishInfo);
                //An error occurs when establishing a connection.
                if (!isSuccess) {
                    LogUtil.e("AuthManager", "create connection fail");
                    if (null != mReportConstructErrorType) {
                        mReportConstructErrorType.reportOnlineException(
                            ReportEvent.OnlineException.CREATE_SOCKET_FAILED.getErrorCode());
                    }
                    mVerifyWaitQueue.remove(connKey);
                    //提前消耗掉的，需要为其记一个verifyfail 回调
                    notifyVerifyFail(callback, "create connection for verification fail");
                } else {
                    //Added time limit
                    if (mVerifyHandler.hasMessages(MSG_VERIFY_DEV_TIMEOUT, connKey)) {
                        LogUtil.i("AuthManager", "remove message:" + DeviceInfoUtils.toBehindHalfStrForPrint(connKey));
                        mVerifyHandler.removeMessages(MSG_VERIFY_DEV_TIMEOUT, connKey);
                    }
                    // The key instance stored here is the one the timeout message carries, so
                    // pollVerifyTaskList can cancel it by identity.
                    objectHashMap.put(connKey, connKey);
                    Message msg = Message.obtain(mVerifyHandler, MSG_VERIFY_DEV_TIMEOUT, connKey);
                    int type = publishInfo.getType();
                    // Both branches delay by 15000 ms.
                    if (type == 6 || type == 8 || type == 7) {
                        mVerifyHandler.sendMessageDelayed(msg, 15000L);
                        LogUtil.i("AuthManager", "auth starts timing");
                    } else {
                        mVerifyHandler.sendMessageDelayed(msg, 15000L);
                    }
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Fails every task queued under the key. It signals the self-finding timer, reports a fault,
     * closes the client-side auth connection, and notifies each task's callback with msg. Then it
     * resolves the device udid (from the auth connection, the in-progress map, or for MQTT the
     * cloud list), clears the failed discovery type unless the cloud still shows the device
     * online, and resumes paused tasks for the udid, or reports the failure when none are paused.
     * A "verify pause" message stops before any of the udid steps.
     */
    private void onDeviceVerifyFail(String key, String msg) {
        if (TextUtils.isEmpty(key)) {
            LogUtil.e("AuthManager", "onDeviceVerifyFail: key null");
            return;
        }
        if (handerSelfFindingTimer != null) {
            LogUtil.d("AuthManager", "handerSelfFindingTimer: verify fail");
            Message message = Message.obtain();
            message.what = VERIFY_FAIL;
            message.obj = key;
            Bundle bundle = new Bundle();
            bundle.putString("reason", msg);
            message.setData(bundle);
            handerSelfFindingTimer.sendMessage(message);
        } else {
            LogUtil.e("AuthManager", "handerSelfFindingTimer is null");
        }

        if (mContext != null) {
            FaultReporter.reportFault(mContext, EventType.MAGICLINK_SVC, FaultType.VERIFY_FAIL,
                DeviceInfoUtils.toBehindHalfStrForPrint(key) + ", reason:" + msg, "AuthManager",
                "onDeviceVerifyFail");
        }
        // Cancels the verify timeout and returns the live queue, which stays mapped and is emptied
        // below.
        Queue<VerifyTask> queue = pollVerifyTaskList(key);
        if (null != mReportConstructErrorType) {
            mReportConstructErrorType.reportDBSTransportErrro(ReportEvent.SecurityExceptionErrorCode.DEVICE_VERIFY_FAILED
                .getErrorCode(), "AuthManager");
        }
        //close connection socket
        String deviceUdid = "";

        readLock.lock();
        CommonAuthConnection connection;
        try {
            // Only the client-side auth connection is closed; its udid is the first candidate for
            // the resume step.
            connection = mCommonAuthConnMap.get(key, false);
        } finally {
            readLock.unlock();
        }
        if (connection != null) {
            LogUtil.i("AuthManager", "onDeviceVerifyFail close connection");
            connection.closeConnection();
            deviceUdid = connection.getDeviceUdid();
        } else {
            LogUtil.e("AuthManager", "onDeviceVerifyFail: no connection");
        }
        String peekDeviceUdid = null;
        int type = -1;
        writeLock.lock();
        // Clearing the in-progress entry lets the next verify of this udid under another key start
        // instead of pausing.
        if (mVerifyQueueInProgress.containsKey(key)) {
            peekDeviceUdid = mVerifyQueueInProgress.get(key);
            mVerifyQueueInProgress.remove(key);
        }
        try {
            if (queue == null) {
                LogUtil.e("AuthManager", "onDeviceVerifyFail:get queue fail");
                return;
            }
            LogUtil.i("AuthManager", "onDeviceVerifyFail:queue size is " + queue.size());
            while (!queue.isEmpty()) {
                VerifyTask task = queue.poll();
                if (task == null) {
                    continue;
                }
                notifyVerifyFail(task.getCallback(), msg);
                long seq = task.getSeq();
                LogUtil.i("AuthManager", "onDeviceVerifyFail: " + seq);
                PublishInfo publishInfo = task.getPublishInfo();
                // Tracked Wi-Fi types close each task's report with reportSuccess; failure codes
                // are reported by the callers, such as handleMessage and reportOpenFailed, before
                // this method runs.
                if (checkWifiPublishInfo(publishInfo)) {
                    WiFiReportKey wifiReportKey = new WiFiReportKey(String.valueOf(seq),
                        "verify");
                    WifiDateReport.getInstance().reportSuccess(wifiReportKey, mContext);
                }
                // The type comes from the last task polled and decides which discovery type is
                // cleared.
                if (queue.isEmpty() && publishInfo != null) {
                    type = publishInfo.getType();
                    LogUtil.i("AuthManager", "onDeviceVerifyFail publish type:" + type);
                }
            }
            // A paused verify must not resume its own paused tasks, so processing ends here.
            if ("verify pause".equals(msg)) {
                LogUtil.e("AuthManager", "verify pause, no need verify continue");
                return;
            }
            // 首连失败
            if (peekDeviceUdid != null) {
                LogUtil.i("AuthManager",
                    "first verify task fail:" + CommonUtils.toSecureStringDeviceID(peekDeviceUdid) + ", size:" + mVerifyQueueInProgress
                        .size());
                deviceUdid = peekDeviceUdid;
            }
        } finally {
            writeLock.unlock();
        }
        // Without a first-verify entry, an MQTT failure with no udid looks the udid up in the
        // cloud list by cloud id.
        if (peekDeviceUdid == null) {
            LogUtil.e("AuthManager", TextBuilders.appendToString(key,
                new StringBuilder("VerifyFail: mVerifyQueueInProgress not contains:")));
            if (type == 8 && TextUtils.isEmpty(deviceUdid)) {
                synchronized (cloudDeviceLock) {
                    MLinkMqttMonitor.CloudDevChangedInfo deviceInfo = cloudDeviceExtInfoMap.get(key);
                    if (deviceInfo != null) {
                        LogUtil.i("AuthManager", "VerifyFail getUdid");
                        deviceUdid = deviceInfo.getUdid();
                    }
                }
            }
        }
        if (TextUtils.isEmpty(deviceUdid)) {
            LogUtil.e("AuthManager", "onDeviceVerifyFail: udid null");
            return;
        }
        // isDeviceCloudOnline is false for any type but 8, so non-MQTT types are always cleared
        // here.
        boolean isCloudOnline = isDeviceCloudOnline(type, key);
        DeviceInfo device = mDeviceVerifyListener.getDeviceInfo(deviceUdid).orElse(null);
        if (device != null && type != -1 && !isCloudOnline) {
            LogUtil.e("AuthManager", "onDeviceVerifyFail: set type " + type + " false");
            device.setDiscoveryType(type, false);
        }
        // failedFlag true: with no paused tasks the repository is told this udid failed.
        startPausedDeviceVerify(deviceUdid, true);
    }

    /**
     * Completes every task queued under the key. CoAP passes start a keepalive; tracked Wi-Fi
     * types close each task's report as a success. Inner callbacks are told once, except for Wi-Fi
     * (type 1) where mWifiVerifyListener already told the repository; external callbacks are each
     * notified. The first-verify entry then gives the udid whose paused tasks are resumed.
     */
    private void onDeviceVerifyPass(int authType, String key, DeviceInfo deviceInfo) {
        LogUtil.i("AuthManager", "onDeviceVerifyPass:type is " + Integer.toString(authType));
        if (TextUtils.isEmpty(key) || deviceInfo == null) {
            LogUtil.e("AuthManager", "key or device is null");
            return;
        }
        Queue<VerifyTask> queue = pollVerifyTaskList(key);
        String deviceUdid;
        writeLock.lock();
        try {
            if (queue == null) {
                LogUtil.e("AuthManager", "onDeviceVerifyPass:get queue fail");
                return;
            }
            LogUtil.i("AuthManager", "onDeviceVerifyPass:queue size is " + queue.size());
            createMLinkCoapKeepalive(authType, deviceInfo.getDeviceIp(), deviceInfo.getDevicePort());
            boolean pass = false;
            while (queue.peek() != null) {
                VerifyTask task = queue.poll();
                if (task == null) {
                    continue;
                }
                if (authType == 6 || authType == 7 || authType == 8) {
                    long seq = task.getSeq();
                    LogUtil.i("AuthManager", "onDeviceVerifyPass: " + seq);
                    LinkedHashMap<String, String> reportMap = new BigDataReporter.ReportMapBuilder()
                            .setDeviceName(deviceInfo.getDeviceName())
                            .setAndHideUdid(deviceInfo.getDeviceUdid())
                            .build();
                    WiFiReportKey reportKey = new WiFiReportKey(String.valueOf(seq),
                            "verify");
                    WifiDateReport.getInstance().addReportData(reportKey, reportMap);
                    WifiDateReport.getInstance().reportSuccess(reportKey, mContext);
                }
                VerifyCallback callback = task.getCallback();
                // Several inner tasks may share one queue; the pass flag keeps the repository from
                // being updated more than once.
                if(callback instanceof  VerifyCallbackInner){
                    // already notified before
                    if (authType == 1) {
                        LogUtil.i("AuthManager", "wifi online already notify");
                    } else {
                        if (!pass) {
                            VerifyCallbackInner cb = (VerifyCallbackInner) callback;
                            cb.onDeviceVerifyPassInner(authType, deviceInfo);
                            pass = true;
                        }
                    }
                }else {
                    notifyVerifyPass(authType, task.getCallback(), deviceInfo);
                }
            }

            // The udid for resuming comes only from the first-verify entry; without one, paused
            // tasks stay paused.
            if (mVerifyQueueInProgress.containsKey(key)) {
                deviceUdid = mVerifyQueueInProgress.get(key);
                mVerifyQueueInProgress.remove(key);
                LogUtil.i("AuthManager",
                    "first verify task pass:" + CommonUtils.toSecureStringDeviceID(deviceUdid) + ", size:" + mVerifyQueueInProgress
                        .size());
            } else {
                deviceUdid = "";
                LogUtil.e("AuthManager",
                    "VerifyPass: mVerifyQueueInProgress not contains:" + DeviceInfoUtils.toBehindHalfStrForPrint(key));
            }
            if (TextUtils.isEmpty(deviceUdid)) {
                LogUtil.e("AuthManager", "onDeviceVerifyPass: udid null");
                return;
            }
        } finally {
            writeLock.unlock();
        }
        // failedFlag false: with no paused tasks nothing further is reported.
        startPausedDeviceVerify(deviceUdid, false);
    }

    /**
     * Starts the Wi-Fi bus for the device and returns its port; any negative result is turned into
     * -1.
     */
    private int openWifiAuthPort(DeviceInfo device) {
        int busPort = BusManager.startBus(mContext, device, mWifiVerifyListener);

        if (busPort < 0) {
            LogUtil.e("AuthManager", "startMonitor fail, busPort error");
            busPort = -1;
        }
        return busPort;
    }

    /**
     * Cancels the key's verify timeout with the token stored in objectHashMap and returns the
     * key's queue without unmapping it; callers empty it by polling.
     */
    private Queue<VerifyTask> pollVerifyTaskList(String key) {
        if (key == null) {
            LogUtil.e("AuthManager", "getOpenConnectionSeqNum:can't find map key by connection");
            return null;
        }
        writeLock.lock();
        try {
            Object time = objectHashMap.get(key);
            if (time != null) {
                LogUtil.i("AuthManager", "remove timeout message " + DeviceInfoUtils.toBehindHalfStrForPrint(key));
                mVerifyHandler.removeMessages(MSG_VERIFY_DEV_TIMEOUT, time);
                objectHashMap.remove(key);
            }
            Queue<VerifyTask> queue = mVerifyWaitQueue.get(key);
            if (queue == null) {
                return null;
            }
            return queue;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Shared entry check for the public verify calls: null callback, null device info or no usable
     * address return null, and the latter two also notify the callback with a failure.
     */
    private ConnectAddr preCheckAndNotify(com.hihonor.hwddmp.discover.DeviceInfo deviceInfo, VerifyCallback callback) {
        if (null == callback) {
            LogUtil.e("AuthManager", "invalid callback");
            return null;
        }
        if (deviceInfo == null) {
            LogUtil.e("AuthManager", "verifyDevice: deviceInfo = null!");
            notifyVerifyFail(callback, "invalid deviceInfo");
            return null;
        }
        LogUtil.i("AuthManager", "verify device:device");

        ConnectAddr connectAddr = chooseConnectionStrategy(deviceInfo);
        if (connectAddr == null) {
            LogUtil.e("AuthManager", "verifyDevice: connectAddr = null!");
            notifyVerifyFail(callback, "error connectAddr");
            return null;
        }

        return connectAddr;
    }

    /**
     * Removes auth connections on both sides whose device id or peer MAC equals the id; commonType
     * 0 removes every discovery type.
     */
    private void removeAuthConnection(String deviceUdid, int commonType) {
        LogUtil.i("AuthManager", "remove auth connection, type is " + Integer.toString(commonType));
        if (deviceUdid == null) {
            LogUtil.e("AuthManager", "input network id is null");
            return;
        }
        writeLock.lock();
        try {
            mCommonAuthConnMap.delete(deviceUdid, commonType);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Deletes the stored session key of one udid by scanning all preference keys; along the way it
     * also deletes keys that are neither cloudDevId nor udid:<hash>.
     */
    private void removeSavedSessionKey(String udid) {
        if (TextUtils.isEmpty(udid)) {
            LogUtil.e("AuthManager", "removeSavedSessionKey udid null");
            return;
        }
        LogUtil.i("AuthManager", "removeSavedSessionKey, hash:" + udid.hashCode());
        Map<String, ?> spValues = mSharedPreferences.getAll();
        if (spValues == null) {
            LogUtil.e("AuthManager", "removeSavedSessionKey spValues null");
            return;
        }
        for (Map.Entry<String, ?> spValue : spValues.entrySet()) {
            if (spValue == null || TextUtils.isEmpty(spValue.getKey())) {
                LogUtil.e("AuthManager", "removeSavedSessionKey not device, continue");
                continue;
            }

            if (spValue.getKey().startsWith("cloudDevId")) {
                LogUtil.i("AuthManager", "removeSavedSessionKey CLOUD_DEV_ID:" + spValue.getKey());
                continue;
            }

            if (!spValue.getKey().startsWith("udid:")) {
                LogUtil.e("AuthManager", "removeSavedSessionKey invalid key:" + spValue.getKey());
                mSharedPreferences.edit().remove(spValue.getKey()).commit();
                continue;
            }

            // 5 is the length of the "udid:" prefix, so the rest is the stored hash.
            String spHashUdid = spValue.getKey().substring(5);
            if (TextUtils.isEmpty(spHashUdid)) {
                LogUtil.e("AuthManager", "removeSavedSessionKey spHashUdid null");
                mSharedPreferences.edit().remove(spValue.getKey()).commit();
                continue;
            }

            if (spHashUdid.equals(String.valueOf(udid.hashCode()))) {
                LogUtil.i("AuthManager", "removeSavedSessionKey");
                mSharedPreferences.edit().remove(spValue.getKey()).commit();
                break;
            }
        }
    }

    /**
     * Maps an open error to a report code and message (-1 to -7 each have their own, anything else
     * 500046), fails every task for the key, then reports the failure. Error 0 or a null report
     * key does nothing.
     */
    private void reportOpenFailed(WiFiReportKey key, String connectAddr, int error) {
        if (key == null || error == 0) {
            return;
        }

        int errorCode;
        String errorMsg;
        if (error == -1) {
            errorMsg = "When ap connects, ssid -1 is not found";
            errorCode = 500064;
        } else if (error == -2) {
            errorMsg = "ssid -2 is not found,WiFi is not available";
            errorCode = 500063;
        } else if (error == -3) {
            errorMsg = "mqtt bind cloud link service fail";
            errorCode = 500060;
        } else if (error == -4) {
            errorMsg = "subscribe fail";
            errorCode = 500062;
        } else if (error == -5) {
            errorMsg = "mqtt parameters error";
            errorCode = 500061;
        } else  if (error == -6) {
            errorMsg = "coap with port init fail";
            errorCode = 500059;
        } else if (error == -7) {
            errorMsg = "coap open connection port error";
            errorCode = 500058;
        } else {
            errorMsg = "onOpenFailed other reason";
            errorCode = 500046;
        }
        onDeviceVerifyFail(connectAddr, errorMsg);
        WifiDateReport.getInstance().reportFailed(key, mContext, errorCode, errorMsg);
    }

    /**
     * Reuses an existing BR link: finds the repository device whose short udid equals the
     * discovered id hash, and if ConnectionManager lists an active BR connection for it, verifies
     * over BR keyed by its BR MAC. Returns true when the BR path took over, including when no new
     * verify was needed.
     */
    private boolean reuseBrLink(com.hihonor.hwddmp.discover.DeviceInfo mDevice, VerifyCallback mCallback) {
        List<DeviceInfo> repoDeviceList = DeviceIdInterface.getAllDeviceInfo();
        if (repoDeviceList == null) {
            return false;
        }
        DeviceInfo targetDevice = null;
        for (DeviceInfo device : repoDeviceList) {
            if (CommonUtils.getShortDeviceId(device.getDeviceUdid()).equals(mDevice.getDevIdHash())) {
                targetDevice = device;
                LogUtil.i("AuthManager", new String[]{"device repo has this device"});
                break;
            }
        }
        if (targetDevice == null) {
            return false;
        }
        // 16777216 is the BR link type, as in getMapKeyByConnection.
        List<Integer> connectList = ConnectionManager.getInstance().getActiveConnection(targetDevice.getDeviceUdid());
        if (connectList == null) {
            return false;
        }
        boolean isBr = false;
        for (Integer type : connectList) {
            // 16777216 marks a BR connection
            if (type.intValue() == 16777216) {
                LogUtil.i("AuthManager", new String[]{"openAuthChannel: there exist BR connection."});
                isBr = true;
                break;
            }
        }
        if (!isBr) {
            return false;
        }
        PublishInfo info = new PublishInfo();
        info.setBrMac(targetDevice.getBrMac());
        info.setType(3);
        if (!isNeedVerifyAndNotify(3, info, mCallback)) {
            LogUtil.i("AuthManager", new String[]{"no need to verify again"});
            return true;
        }
        long authSeq = GlobalSeq.getSeq(false);
        LogUtil.i("AuthManager", new String[]{"verifyDevice:start verify device:auth seq is" + authSeq});
        offerVerifyWaitQueue(targetDevice.getBrMac(), authSeq, info, mCallback, (byte) 1, null);
        return true;
    }

    /**
     * First list load: builds every cloud device with a udid through buildDevice, which also
     * restores stored session keys, and saves it to the repository.
     */
    private void saveCloudDevListToRepo() {
        LogUtil.i("AuthManager", new String[]{"saveCloudDevListToRepo"});
        for (String cloudId : cloudDeviceExtInfoMap.keySet()) {
            MLinkMqttMonitor.CloudDevChangedInfo devInfo = cloudDeviceExtInfoMap.get(cloudId);
            if (devInfo == null) {
                LogUtil.e("AuthManager", "saveCloudDevListToRepo devInfo null");
                continue;
            }
            String udid = devInfo.getUdid();
            if (TextUtils.isEmpty(udid)) {
                LogUtil.e("AuthManager", "saveCloudDevListToRepo udid null");
                continue;
            }
            DeviceInfo newDevInfo = buildDevice(devInfo);
            mDeviceVerifyListener.updateDeviceInfo(newDevInfo);
        }
    }

    /**
     * Persists the session key of a full verify under udid:<hash of udid> as a string set: the key
     * index, the save time, the encryption IV and the encrypted key, each tagged with its prefix.
     * buildDevice reads exactly this layout back. Null device, empty udid, missing key or a key
     * that is not 16 bytes stores nothing.
     */
    private void saveSessionKey(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            LogUtil.e("AuthManager", "saveSessionKey deviceInfo null");
            return;
        }
        String udid = deviceInfo.getDeviceUdid();
        if (TextUtils.isEmpty(udid)) {
            LogUtil.e("AuthManager", "saveSessionKey udid null");
            return;
        }
        SessionKey sessionKey = deviceInfo.getSessionKey();
        if (sessionKey == null) {
            LogUtil.e("AuthManager", "saveSessionKey sessionKey null");
            return;
        }
        byte[] key = sessionKey.getKey();
        if (key == null || key.length != KEY_LENGTH) {
            LogUtil.e("AuthManager", "saveSessionKey key invalid:" + (key == null ? 0 : key.length));
            return;
        }
        Set<String> valueSet = new HashSet<>();
        String indexStr = "session_index:" + String.valueOf(sessionKey.getIndex());
        valueSet.add(indexStr);
        String timeStr = "time:" + String.valueOf(System.currentTimeMillis());
        valueSet.add(timeStr);

        // The key is stored as hex text, then encrypted; element 0 is the IV and element 1 the
        // cipher text, each Base64 without wrap.
        byte[][] encryptedData = CommonUtils.encrypt(CommonUtils.byteArrayToHexString(key).getBytes());
        if (encryptedData == null) {
            LogUtil.e("AuthManager", "encrypt key fail");
            return;
        }
        String ivStr = "session_key_iv:" + Base64.encodeToString(encryptedData[0], Base64.NO_WRAP);
        valueSet.add(ivStr);
        String keyStr = "session_key:" + Base64.encodeToString(encryptedData[1], Base64.NO_WRAP);
        valueSet.add(keyStr);
        // The whole set replaces any earlier entry for this udid hash.
        String udidHash = String.valueOf(udid.hashCode());
        LogUtil.i("AuthManager", new String[]{"putStringSet udid:" + CommonUtils.toSecureStringDeviceID(udid)
                + ", hash:" + udidHash});
        mSharedPreferences.edit().putStringSet("udid:" + udidHash, valueSet).commit();
    }

    /**
     * Cleans the CoAP keepalive for the stored device's IP when that device is currently known
     * over CoAP (type 7).
     */
    private void setCoapOffline(DeviceInfo devInfo) {
        String udid = devInfo.getDeviceUdid();
        if (TextUtils.isEmpty(udid)) {
            LogUtil.e("AuthManager", "invalid udid");
            return;
        }
        DeviceInfo oldDevInfo = mDeviceVerifyListener.getDeviceInfo(udid).orElse(null);
        if (oldDevInfo == null) {
            LogUtil.i("AuthManager", new String[]{"oldDevInfo is null, udid:" + udid});
            return;
        }
        if (!oldDevInfo.hasDiscoveryType(7)) {
            LogUtil.w("AuthManager", "coap not online");
            return;
        }
        MLinkCoapDeviceKeepalive mLinkCoapDeviceKeepalive = MLinkCoapDeviceKeepalive.getInstance();
        mLinkCoapDeviceKeepalive.cleanMLinkCoap(oldDevInfo.getDeviceIp());
    }

    /**
     * Starts MQTT verification for every first-party cloud device that is online and subscribed
     * (status 2). When the hash of the local cloud device id differs from the stored one, the new
     * hash is stored and every verify is forced, even for devices whose auth already passed.
     * Online devices without status 2 are reported as a subscribe fault.
     */
    private void startCloudDevListVerify(String cloudDevId) {
        boolean isForceVerify = false;
        String preDevId = mSharedPreferences.getString("cloudDevId", "");
        LogUtil.i("AuthManager", new String[]{"localHash:" + cloudDevId.hashCode() + ", preHash:" + preDevId});
        // Example: stored hash "123" and current hash 456 differ, so isForceVerify becomes true
        // and "456" is stored for the next run.
        if (TextUtils.isEmpty(preDevId) || !preDevId.equals(String.valueOf(cloudDevId.hashCode()))) {
            LogUtil.i("AuthManager", new String[]{"local cloud device id changed, pre:" + preDevId});
            isForceVerify = true;
            mSharedPreferences.edit().putString("cloudDevId",
                    String.valueOf(cloudDevId.hashCode())).commit();
        }
        for (String cloudId : cloudDeviceExtInfoMap.keySet()) {
            MLinkMqttMonitor.CloudDevChangedInfo devInfo = cloudDeviceExtInfoMap.get(cloudId);
            if (devInfo == null) {
                LogUtil.e("AuthManager", "startCloudDevListVerify devInfo null");
                continue;
            }
            if (devInfo.getDevType() == 7) {
                LogUtil.i("AuthManager", new String[]{"third device " + CommonUtils.toSecureStringDeviceID(cloudId)
                        + " no need verify"});
                continue;
            }
            if (!devInfo.isOnLine()) {
                continue;
            }
            if (devInfo.getStatus() != 2) {
                LogUtil.e("AuthManager", "device online but not subscribe:" + cloudId);
                if (mContext != null) {
                    FaultReporter.reportFault(mContext, EventType.MAGICLINK_SVC,
                            FaultType.CLOUD_DEVICE_SUBSCRIBE_FAULT, CommonUtils.toSecureStringDeviceID(cloudId),
                            "AuthManager", "startCloudDevListVerify");
                }
                continue;
            }
            startMqttDeviceVerify(devInfo, isForceVerify);
        }
    }

    /**
     * profile COMMON device verify
     *
     * @param publishInfo PublishInfo
     * @param isNeedForceVerify boolean
     * @return true if a verify task was queued, false otherwise.
     */
    private synchronized boolean startCommonDeviceVerify(PublishInfo publishInfo, boolean isNeedForceVerify) {
        LogUtil.i("AuthManager", new String[]{"startCommonDeviceVerify, type=" + publishInfo.getType()
                + ", need=" + isNeedForceVerify});
        mVerifyHandler.post(new VerifyHandlerTask(2));
        mLocalDeviceInfo = DeviceInfo.getLocalInstance(mContext);
        CommonAuthConnection mqttAuthConn = getAuthConnByPublishInfo(publishInfo, false);
        boolean accountIdChanged = isAccountIdChanged(publishInfo);
        // A changed account id forces a new verify even for a passed connection.
        if (mqttAuthConn != null && mqttAuthConn.getConnectionState() == 4 && !accountIdChanged) {
            if (mqttAuthConn.getConnectionState() == 4) {
                LogUtil.i("AuthManager", new String[]{"verify success,no need to verify again"});
            }
            return false;
        }
        LogUtil.i("AuthManager", new String[]{"start verify"});
        long authSeq = GlobalSeq.getSeq(false);
        offerVerifyWaitQueue(getMapKeyByPublishInfo(publishInfo), authSeq, publishInfo, mInnerVerifyCallback,
                (byte) 1, null);
        return true;
    }

    /**
     * profile MQTT h2h device verify
     *
     * @param cloudDevInfo CloudDevInfo
     * @param isNeedForceVerify boolean
     * @return true if a verify task was queued, false otherwise.
     */
    private synchronized boolean startMqttDeviceVerify(MLinkMqttMonitor.CloudDevChangedInfo cloudDevInfo,
                                                       boolean isNeedForceVerify) {
        LogUtil.i("AuthManager", new String[]{"enter startMqttDeviceVerify, isNeedForceVerify:" + isNeedForceVerify});
        String authCode = cloudDevInfo.getAuthcode();
        long authSeq = GlobalSeq.getSeq(false);
        LogUtil.i("AuthManager", new String[]{"enter Mqtt Verify seq:" + authSeq});
        WiFiReportKey nearbyWiFiDateReportKey = new WiFiReportKey(String.valueOf(authSeq), "verify");
        WifiDateReport.getInstance().save(nearbyWiFiDateReportKey, cloudDevInfo.getUdid());
        String productId = cloudDevInfo.getProductId();
        String devName = cloudDevInfo.getDevName();
        WifiDateReport.getInstance().reportEntrance(nearbyWiFiDateReportKey, mContext, productId, devName);
        if (authCode.length() < AUTH_CODE_LEN) {
            LogUtil.e("AuthManager", "invalid auth code");
            WifiDateReport.getInstance().reportFailed(nearbyWiFiDateReportKey, mContext, 500084,
                    "auth code id length is less than 6");
            return false;
        }
        // the last six characters of the auth code, Base64 encoded, serve as the pin
        String authCodeId = Base64.encodeToString(authCode.substring(authCode.length() - AUTH_CODE_LEN)
                .getBytes(), Base64.NO_WRAP);
        mVerifyHandler.post(new VerifyHandlerTask(1));
        mLocalDeviceInfo = DeviceInfo.getLocalInstance(mContext);
        PublishInfo publishInfo = new PublishInfo();
        publishInfo.setCloudDevId(cloudDevInfo.getCloudDeviceId());
        publishInfo.setType(8);
        publishInfo.setProductId(cloudDevInfo.getProductId());
        CommonAuthConnection commonAuthConn = getAuthConnByPublishInfo(publishInfo, false);
        if (commonAuthConn != null
                && commonAuthConn.getConnectionState() == 4
                && !isNeedForceVerify) {
            if (commonAuthConn.getConnectionState() == 4) {
                LogUtil.i("AuthManager", new String[]{"verify success,no need to verify again"});
                WifiDateReport.getInstance().reportSuccess(nearbyWiFiDateReportKey, mContext);
                DeviceInfo existedDevInfo = mDeviceVerifyListener.getDeviceInfo(cloudDevInfo.getUdid())
                        .orElse(null);
                if (existedDevInfo != null) {
                    existedDevInfo.setDiscoveryType(8, true);
                    existedDevInfo.setDeviceOnline(true);
                    mDeviceVerifyListener.updateDeviceInfo(existedDevInfo);
                }
            }

            return false;
        }
        LogUtil.i("AuthManager", new String[]{"start verify with mqtt"});
        offerVerifyWaitQueue(getMapKeyByPublishInfo(publishInfo), authSeq, publishInfo, mInnerVerifyCallback,
                (byte) 4, authCodeId);
        return true;
    }

    /**
     * Re-offers tasks paused for the udid, each with a new seq and report entrance, keyed again by
     * SSID, IP or cloud id for AP, CoAP and MQTT. Tasks whose auth already passed are answered at
     * once by isNeedVerifyAndNotify. A task of any other type ends the loop, and the remaining
     * tasks are not re-offered. With no paused tasks and failedFlag set, the repository is told
     * the verify failed.
     */
    private void startPausedDeviceVerify(String uniqueIdentifier, boolean failedFlag) {
        LogUtil.i("AuthManager", new String[]{"enter startPausedDeviceVerify"});
        Queue<VerifyTask> verifyTaskQueue = null;
        writeLock.lock();
        try {
            if (mVerifyPauseQueue.containsKey(uniqueIdentifier)) {
                verifyTaskQueue = mVerifyPauseQueue.get(uniqueIdentifier);
                mVerifyPauseQueue.remove(uniqueIdentifier);
                LogUtil.i("AuthManager",
                        new String[]{"after remove mVerifyPauseQueue size:" + mVerifyPauseQueue.size()});
            } else {
                LogUtil.e("AuthManager", "mVerifyPauseQueue not containsKey:"
                        + CommonUtils.toSecureStringDeviceID(uniqueIdentifier));
            }
        } finally {
            writeLock.unlock();
        }
        // The pause queue was removed from the map above, so the tasks belong to this call alone.
        if (verifyTaskQueue == null) {
            LogUtil.i("AuthManager", new String[]{"no paused verify task"});
            if (failedFlag) {
                mDeviceVerifyListener.onDeviceVerifiedFail(uniqueIdentifier);
            }
            return;
        }

        while (!verifyTaskQueue.isEmpty()) {
            VerifyTask task = verifyTaskQueue.poll();
            if (task == null) {
                continue;
            }
            PublishInfo publishInfoEntity = task.getPublishInfo();
            if (publishInfoEntity == null) {
                continue;
            }
            long authSeq = GlobalSeq.getSeq(false);
            WiFiReportKey nearbyWiFiDateReportKey = new WiFiReportKey(String.valueOf(authSeq), "verify");
            WifiDateReport.getInstance().save(nearbyWiFiDateReportKey, publishInfoEntity.getDeviceIdHash());
            int type = publishInfoEntity.getType();
            LogUtil.i("AuthManager",
                    new String[]{"start paused device Verify Progress seq:" + authSeq + "." + "Verify type:" + type});
            VerifyCallback callback = task.getCallback();
            byte authType = task.getAuthType();
            String authCodeId = task.getPin();
            switch(type) {
                case 6:
                    if (!isNeedVerifyAndNotify(type, publishInfoEntity, callback)) {
                        LogUtil.i("AuthManager", new String[]{"paused ap verify "
                                + CommonUtils.toSecureStringDeviceID(publishInfoEntity.getSsid())
                                + " no need to verify again"});
                        continue;
                    }
                    LogUtil.i("AuthManager", new String[]{"start paused ap verify:"
                            + CommonUtils.toSecureStringDeviceID(publishInfoEntity.getSsid())
                            + ", authType:" + authType});
                    WifiDateReport.getInstance()
                            .reportEntrance(nearbyWiFiDateReportKey, mContext,
                                    publishInfoEntity.getProductId(), null);
                    offerVerifyWaitQueue(publishInfoEntity.getSsid(), authSeq, publishInfoEntity,
                            callback, authType, authCodeId);
                    break;
                case 7:
                    if (!isNeedVerifyAndNotify(type, publishInfoEntity, callback)) {
                        LogUtil.i("AuthManager", new String[]{"paused coap verify "
                                + DeviceInfoUtils.toBehindHalfStrForPrint(publishInfoEntity.getIp())
                                + " no need to verify again"});
                        continue;
                    }
                    LogUtil.i("AuthManager", new String[]{"start paused coap verify: "
                            + DeviceInfoUtils.toBehindHalfStrForPrint(publishInfoEntity.getIp())
                            + ", authType:" + authType});
                    WifiDateReport.getInstance()
                            .reportEntrance(nearbyWiFiDateReportKey, mContext,
                                    publishInfoEntity.getProductId(), null);
                    offerVerifyWaitQueue(publishInfoEntity.getIp(), authSeq, publishInfoEntity,
                            callback, authType, authCodeId);
                    break;
                case 8:
                    if (!isNeedVerifyAndNotify(type, publishInfoEntity, callback)) {
                        LogUtil.i("AuthManager", new String[]{
                                "paused mqtt verify " + CommonUtils.toSecureStringDeviceID(publishInfoEntity.getCloudDevId())
                                        + " no need to verify again"});
                        continue;
                    }
                    LogUtil.i("AuthManager", new String[]{"start paused mqtt verify: "
                            + CommonUtils.toSecureStringDeviceID(publishInfoEntity.getCloudDevId())
                            + ", authType:" + authType});
                    WifiDateReport.getInstance()
                            .reportEntrance(nearbyWiFiDateReportKey, mContext,
                                    publishInfoEntity.getProductId(), null);
                    offerVerifyWaitQueue(publishInfoEntity.getCloudDevId(), authSeq, publishInfoEntity,
                            callback, authType, authCodeId);
                    break;
                default:
                    LogUtil.e("AuthManager", "start paused verify invalid type:" + type);
                    return;
            }
        }
    }

    /**
     * Queues a Wi-Fi task keyed by IP, with a bare publish info of type 1 so createConnection
     * opens nothing, then asks BusManager to verify; the result arrives through
     * mWifiVerifyListener.onDeviceVerified, and the 15 second timeout still applies.
     */
    private boolean startWifiDeviceVerify(PublishInfo info) {
        LogUtil.i("AuthManager", new String[]{"auth type wifi:startWifiDeviceVerify"});
        long seq = GlobalSeq.getSeq(false);
        PublishInfo publishInfo = new PublishInfo();
        publishInfo.setType(1);
        if (handerSelfFindingTimer != null && info.getIp() != null) {
            LogUtil.d("AuthManager", "handerSelfFindingTimer: wifi verify start");
            Message msg = Message.obtain();
            msg.what = VERIFY_START;
            msg.obj = info.getIp();
            msg.arg1 = 1;
            handerSelfFindingTimer.sendMessage(msg);
        } else {
            LogUtil.e("AuthManager", "handerSelfFindingTimer is null");
        }
        offerVerifyWaitQueue(info.getIp(), seq, publishInfo, mInnerVerifyCallback, (byte) 1, null);
        return BusManager.verifyDevice(info.getIp(), info.getPort());
    }

    /**
     * Copies a new session key into the MQTT client connection of the same cloud device: the
     * connection is cleared, given the key and stored back under the cloud id. Nothing happens
     * when that connection does not exist.
     */
    private void syncMqttSessionKey(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            LogUtil.e("AuthManager", "syncMqttSessionKey deviceInfo null");
            return;
        }
        SessionKey sessionKey = deviceInfo.getSessionKey();
        if (sessionKey == null) {
            LogUtil.e("AuthManager", "syncMqttSessionKey sessionKey null");
            return;
        }
        String cloudDevId = deviceInfo.getCloudDevId();
        if (TextUtils.isEmpty(cloudDevId)) {
            LogUtil.e("AuthManager", "syncMqttSessionKey cloudDevId null");
            return;
        }
        CommonAuthConnection mqttAuthConn;
        readLock.lock();
        try {
            mqttAuthConn = mCommonAuthConnMap.get(cloudDevId, false);
        } finally {
            readLock.unlock();
        }
        if (mqttAuthConn == null) {
            LogUtil.e("AuthManager", "syncMqttSessionKey mqttAuthConn null");
            return;
        }
        LogUtil.e("AuthManager", "syncMqttSessionKey cloudDevId:" + cloudDevId);
        // clear runs before the key is set, so the connection keeps only the new key.
        mqttAuthConn.clear();
        mqttAuthConn.setSessionKey(sessionKey);
        writeLock.lock();
        try {
            mCommonAuthConnMap.put(cloudDevId, false, mqttAuthConn);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * List refresh after the first load: each cloud device is merged into the repository copy, or
     * created; third devices are rebuilt. Devices no longer online or subscribed lose MQTT type 8
     * and their MQTT auth connection, and go offline when no discovery type remains. Online
     * devices keep their current online state; the method does not mark them online.
     */
    private void updateDevice() {
        LogUtil.i("AuthManager", new String[]{"updateDevice"});
        for (String cloudId : cloudDeviceExtInfoMap.keySet()) {
            MLinkMqttMonitor.CloudDevChangedInfo devInfo = cloudDeviceExtInfoMap.get(cloudId);
            if (devInfo == null) {
                LogUtil.e("AuthManager", "updateDevice devInfo null");
                continue;
            }
            String udid = devInfo.getUdid();
            if (TextUtils.isEmpty(udid)) {
                LogUtil.e("AuthManager", "updateDevice udid null");
                continue;
            }
            if (devInfo.getDevType() == 7) {
                DeviceInfo newDevInfo = buildThirdDevice(devInfo);
                mDeviceVerifyListener.updateDeviceInfo(newDevInfo);
                continue;
            }
            DeviceInfo oldDevInfo = mDeviceVerifyListener.getDeviceInfo(udid).orElse(null);
            DeviceInfo newDevInfo = oldDevInfo;
            if (newDevInfo == null) {
                LogUtil.i("AuthManager", new String[]{"updateDevice new device"});
                newDevInfo = new DeviceInfo(udid, udid, devInfo.getDevName(), "", "");
            }
            LogUtil.i("AuthManager", new String[]{"updateDevice udid:" + udid});
            newDevInfo.setCloudDevId(devInfo.getCloudDeviceId());
            newDevInfo.setNetworkId(udid);
            newDevInfo.setSsid(devInfo.getSsid());
            newDevInfo.setAuthCode(devInfo.getAuthcode());
            newDevInfo.setProductId(devInfo.getProductId());
            newDevInfo.setIsRandomBleAddr(devInfo.getIsRandomBleAddr());
            newDevInfo.setPairMode(devInfo.getPairMode());
            newDevInfo.setAuthCodeId(devInfo.getAuthcodeId());
            newDevInfo.setMatterDeviceInfo(devInfo.getMatterDeviceInfo());
            if (!devInfo.isOnLine() || devInfo.getStatus() != 2) {
                LogUtil.i("AuthManager", new String[]{"update third device and new device, "
                        + "the online status of the device has not been set."});
                newDevInfo.setDiscoveryType(8, false);
                removeCommAuthCon(devInfo.getCloudDeviceId(), false);
                if (!newDevInfo.hasAnyDiscoveryType()) {
                    newDevInfo.setDeviceOnline(false);
                }
            }
            mDeviceVerifyListener.updateDeviceInfo(newDevInfo);
        }
    }

    /**
     * A cloud device that has its SSID keeps a long connection through the cloud, so its access
     * point is left out of AP discovery.
     */
    public static void forwardUpdateIgnoredLongSsidList(AuthManager manager, Set<String> ssids, String cloudDeviceId,
            MLinkMqttMonitor.CloudDevChangedInfo info) {
        if (info != null && !TextUtils.isEmpty(info.getSsid())) {
            ssids.add(info.getSsid());
        }
    }

    /**
     * Threads of the executor that stops discoveries started by verifyDeviceById.
     */
    public static Thread newThread(Runnable runnable) {
        return new Thread(runnable, "AuthManagerStopDiscovery");
    }

    /**
     * Collects SSIDs from the cloud list through DeviceChangeConsumer and hands the set to
     * IgnoredSsidManager, which keeps it in memory and preferences.
     */
    private void updateIgnoredLongSsidList() {
        if (mContext == null) {
            LogUtil.e("AuthManager", "mContext is null");
            return;
        }
        ArraySet<String> ignoredLongSsidSet = new ArraySet<>();
        cloudDeviceExtInfoMap.forEach(new DeviceChangeConsumer(this, ignoredLongSsidSet));
        IgnoredSsidManager.getInstance().updateIgnoredSsidListMemoryAndSp(mContext, ignoredLongSsidSet);
    }

    private static final int MSG_PACKAGE_RESPONSE_TIMEOUT = 1002;

    /**
     * Same value as MSG_VERIFY_TIMEOUT; armed by offerVerifyWaitQueue and cancelled by
     * pollVerifyTaskList.
     */
    private static final int MSG_VERIFY_DEV_TIMEOUT = 1001;

    /**
     * Must run before any other call: it stores the context and repository listener, creates the
     * handler thread, initialises the trust engine, loads local info, registers for module 14 auth
     * frames, starts the Wi-Fi bus and opens the DeviceVerify preferences. Null arguments leave
     * the manager uninitialised.
     */
    public void init(Context context, IDeviceVerifyListener listener) {
        LogUtil.i(TAG, new String[] {"init"});
        if (context == null || listener == null) {
            LogUtil.e(TAG, "context = null or listener is null");
            return;
        }
        mContext = context;
        mDeviceVerifyListener = listener;
        // The handler must exist before the post just below.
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
        // Opened last, so session-key helpers only work once init has finished.
        mSharedPreferences = mContext.getSharedPreferences("DeviceVerify", Context.MODE_PRIVATE);
    }

    /**
     * Shuts down the trust engine service and quits the handler thread; init has to run again
     * before new timeouts can fire.
     */
    public void deInit() {
        AuthInterface.deInitHiChainAuthService();
        synchronized (mHandlerLock) {
            if (mHandlerThread != null) {
                mHandlerThread.quit();
                mHandlerThread = null;
            }
        }
    }

    /**
     * Writes both sides of the auth map with state and P2P MAC for each entry.
     */
    public void dump(PrintWriter printWriter) {
        mCommonAuthConnMap.dump(printWriter);
    }

    /**
     * Marks each device offline on the Wi-Fi bus, skipping null entries, then reports Wi-Fi link
     * down (type 1) for the whole list.
     */
    public void cleanWifiDevice(List<DeviceInfo> fJoinDeviceInfoMap) {
        LogUtil.i(TAG, new String[] {"wifi clean, count is " + fJoinDeviceInfoMap.size()});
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
        notifyBusManagerLinkDisconnect(fJoinDeviceInfoMap, 1);
    }

    /**
     * Clears every auth connection and every wait queue, of all link types, then reports BLE link
     * down (type 2) for the given devices.
     */
    public void cleanBtDevice(List<DeviceInfo> fJoinDeviceInfoMap) {
        LogUtil.i(TAG, new String[] {" clean bt device, count is " + fJoinDeviceInfoMap.size()});
        writeLock.lock();
        try {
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

    /**
     * Starts the Wi-Fi auth bus for the local device and publishes its IP and bus port as type 0.
     * An invalid IP or port returns null; the port is saved into the local info only on success.
     */
    public PublishInfo getWifiPublishInfo() {
        LogUtil.i(TAG, new String[] {"getPublishInfo"});
        String ip = mLocalDeviceInfo.getDeviceIp();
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

    /**
     * Auth type last reported for this id through notifyVerifyPass.
     */
    public int getAuthType(String authId) {
        return mAuthTypeMap.get(authId);
    }

    /**
     * Delegates to BusManager; isSync is passed through unchanged.
     */
    public boolean flushWifiDevice(String devIdHash, boolean isSync) {
        return BusManager.flushDevice(devIdHash, isSync);
    }

    /**
     * Runs on the handler thread for the two timeout messages, whose obj is the map key. Both fail
     * every task under the key; tracked Wi-Fi types with an auth connection first report failure
     * code 500083 with a description. Empty keys and null messages are ignored with a false
     * result.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg == null) {
            LogUtil.e(TAG, "message is null");
            return false;
        }

        // The seq and head task are read before the switch, while the queue still holds them;
        // onDeviceVerifyFail empties it.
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
        switch (msg.what) {
            // Verify timeout: the report description includes the timed-out address details
            // recorded in BigDataErrorInfo.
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
                onDeviceVerifyFail(key, "verify timeout");
                break;
            // Shares 1002 with MSG_DEVICE_ID_TIMEOUT, so the 4 second device-id wait of
            // mClientListener ends here.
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
        // Example: peer device id "…A1B2" gives lookup key "B2"; a queue found there moves to the
        // short form of "…A1B2", together with its timeout token.
        String deviceId = connection.getPeerDeviceID().substring((deviceIdSize - 2),
            connection.getPeerDeviceID().length());
        writeLock.lock();
        try {
            Queue<VerifyTask> verifyTasks = mVerifyWaitQueue.get(deviceId);
            if (verifyTasks == null) {
                LogUtil.e(TAG, "updateSounthDeviceMapKeyByConnection: queue null");
                return;
            }
            VerifyTask task = verifyTasks.peek();
            if (task == null) {
                LogUtil.e(TAG, "updateSounthDeviceMapKeyByConnection: task null");
                return;
            }
            PublishInfo publishInfo = task.getPublishInfo();
            if (!publishInfo.isSouthDiscovery()) {
                LogUtil.e(TAG, "not support south");
                return;
            }
            // 0x04000000 is the BLE link type; only BLE links can be south discoveries.
            if ((connection.getType() & 0xFF000000) != 0x04000000) {
                LogUtil.e(TAG, "updateSountMapKeyByConnection: connection type is not ble");
                return;
            }

            // The timeout token moves with the queue, so pollVerifyTaskList under the new key can
            // still cancel it.
            Object timeoutToken = objectHashMap.get(deviceId);
            if (timeoutToken != null) {
                objectHashMap.put(CommonUtils.getShortDeviceId(oldKey), timeoutToken);
            }
            mVerifyWaitQueue.put(CommonUtils.getShortDeviceId(oldKey), verifyTasks);
            mVerifyWaitQueue.remove(deviceId);
            objectHashMap.remove(deviceId);
        } finally {
            writeLock.unlock();
        }

    }


    /**
     * Adds a device that needs no auth. It builds a device with the id hash as id, udid and
     * network id, sets product, capability and discovery type for types 6 and 11, saves it,
     * reports a pass with the discovery type, and reports a shelf_free success. An empty id hash
     * fails the callback instead.
     */
    private void verifyDeviceNoNeed(com.hihonor.hwddmp.discover.DeviceInfo fDeviceInfo, ConnectAddr connAddr,
                                    int fDiscoveryType, VerifyCallback fCallback) {
        String devicehashId = fDeviceInfo.getDevIdHash();
        if (TextUtils.isEmpty(devicehashId)) {
            LogUtil.e(TAG, "failed generate devId");
            notifyVerifyFail(fCallback, "failed generate devId");
            return;
        }

        DeviceInfo deviceInfo = new DeviceInfo(devicehashId, devicehashId,
            fDeviceInfo.getPublishName(), "SHELF_DEV", "");
        deviceInfo.setNetworkId(devicehashId);
        deviceInfo
            .setNeedConfig(fDeviceInfo.getCapabilityList() != null && fDeviceInfo.getCapabilityList().contains(
                Capability.CONFIG_NETWORK));
        // Other types still save the device and report a pass, only without product id, capability
        // or discovery type.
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

    /**
     * CoAP verify of a device that came back with root key index 0. It waits for the cloud list,
     * returns if the IP is already verifying, and finds the cloud entry by udid suffix and auth
     * code id. Then the old auth connections and session key are dropped, the device IP is
     * updated, MQTT verify is restarted when the cloud shows it online, and a CoAP task with auth
     * type 4 is queued.
     */
    private void verifyWithRestartDevice(PublishInfo publishInfo, VerifyCallbackInner inner,
                                         WiFiReportKey wiFiReportKey, long seq) {
        LogUtil.i(TAG, new String[] {"find restart device"});

        synchronized (cloudDeviceLock) {
            if (!cloudDeviceReady) {
                LogUtil.e(TAG, "verifyWithRestartDevice cloudDeviceReady false");
                offerCoapWaitQueue(publishInfo);
                return;
            }
        }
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

        // Dropping the old connections makes the next lookups see no passed auth, so a full verify
        // runs.
        deleteCommonAuthConnByCloudDevId(devId);
        DeviceInfo deviceInfo = mDeviceVerifyListener.getDeviceInfo(devId).orElse(null);
        if (deviceInfo != null) {
            deviceInfo.setSessionKey(null);
            deviceInfo.setDeviceIp(publishInfo.getIp());
            mDeviceVerifyListener.updateDeviceInfo(deviceInfo);
        }
        // cloudDeviceOnline forces a new MQTT verify for the same device.
        if (info.isOnLine() && info.getStatus() == 2) {
            LogUtil.i(TAG, new String[] {"mqtt verify with restart device"});
            cloudDeviceOnline(devId);
        }
        WifiDateReport.getInstance().reportEntrance(wiFiReportKey, mContext, publishInfo.getProductId(), null);
        offerVerifyWaitQueue(getMapKeyByPublishInfo(publishInfo), seq, publishInfo, inner, (byte) 4,
            null);
    }

    /**
     * Removes a cloud device: the cloud entry, its auth connections and, when the device is known,
     * its first-verify entries by IP and cloud id; an existing CoAP link is reported disconnected
     * to MagiclinkManager. The cloud listener is told even when the device was unknown.
     */
    public void cloudDeviceDelete(String devId) {
        LogUtil.i(TAG, new String[] {"cloud device delete"});
        if (TextUtils.isEmpty(devId)) {
            LogUtil.e(TAG, "cloudDeviceDelete cloudeDeviceId null");
            return;
        }
        synchronized (cloudDeviceLock) {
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

                // The write lock is taken inside cloudDeviceLock, the order this method uses for
                // both locks.
                writeLock.lock();

                if (!TextUtils.isEmpty(deviceInfo.getDeviceIp())) {
                    mVerifyQueueInProgress.remove(deviceInfo.getDeviceIp());
                }

                mVerifyQueueInProgress.remove(devId);
                LogUtil.i(TAG, new String[] {"cloudDeviceDelete remove in progress map, size "
                    + mVerifyQueueInProgress.size()});
                writeLock.unlock();
            }
        }
        cloudDeviceChangedListener.onCloudDeviceRemoved(devId);
    }

    /**
     * Marks the cloud entry offline, fails any queued MQTT tasks for it and removes its MQTT auth
     * connection; an unknown id returns without failing anything.
     */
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
            info.setOnLine(false);
            cloudDeviceExtInfoMap.put(devId, info);
        }

        // Runs after cloudDeviceLock is released.
        onDeviceVerifyFail(devId, "cloud device offline");
        removeCommAuthCon(devId, false);
    }

    /**
     * Marks the cloud entry online and subscribed (status 2) and starts a forced MQTT verify; an
     * unknown id is only logged.
     */
    public void cloudDeviceOnline(String devId) {
        if (TextUtils.isEmpty(devId)) {
            LogUtil.e(TAG, "cloudDeviceOnline cloudeDeviceId null");
            return;
        }
        synchronized (cloudDeviceLock) {
            LogUtil.i(TAG, new String[] {"cloud device online cloudDevId is:"
                + CommonUtils.toSecureStringDeviceID(devId)});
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
            // Runs inside cloudDeviceLock.
            startMqttDeviceVerify(info, true);
            return;
        }
    }

    /**
     * Only records the entry; no device is built or verified until a list refresh or an online
     * event.
     */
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
            cloudDeviceExtInfoMap.put(devId, info);
        }
    }

    /**
     * Copies the new auth code id and auth code into the existing entry; an unregistered id is
     * ignored.
     */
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
            deviceInfo.setAuthcodeId(info.getAuthcodeId());
            deviceInfo.setAuthcode(info.getAuthcode());
            cloudDeviceExtInfoMap.put(devId, deviceInfo);
        }
    }

    /**
     * Auth connections usable for a device id: the online Wi-Fi auth connection from
     * WifiAuthManager for the device's IP and port, plus P2P entries found by findByDeviceId.
     * Returns null when the id is null or unknown to DeviceIdInterface.
     */
    public List<IAuthConnection> getIAuthConnByDeviceId(String deviceId) {
        if (deviceId == null) {
            LogUtil.e(TAG, "getIAuthConnByDeviceId, device id is null");
            return null;
        }
        DeviceInfo fdeviceInfo = DeviceIdInterface.getDeviceInfo(deviceId);
        if (fdeviceInfo == null) {
            LogUtil.e(TAG, "getIAuthConnByDeviceId:info is null");
            return null;
        }
        List<IAuthConnection> list = new ArrayList<>();
        AuthConn authConn = WifiAuthManager.getInstance()
            .getOnlineAuthConn(deviceId, fdeviceInfo.getDeviceIp(), fdeviceInfo.getDevicePort());
        if (authConn != null) {
            list.add(authConn);
        }
        list.addAll(mCommonAuthConnMap.findByDeviceId(fdeviceInfo.getDeviceId()));
        LogUtil.i(TAG, new String[] {"getIAuthConnByDeviceId: size is " + list.size()});
        return list;
    }

    /**
     * Returns the live list rather than a copy; initCloudeDevList clears and refills it.
     */
    public List<String> requestNewestDevUdidList() {
        return devUdidList;
    }

    /**
     * Stores the pin in TrustAuthPin for the trust engine to use.
     */
    public void setAuthPin(final String pin) {
        TrustAuthPin.getInstance().setAuthPin(pin);
    }

    /**
     * Stored only; this class does not send messages to it.
     */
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
     * @param linkType link type
     * @param linkId link id
     */
    public void onDisconnected(String connCode, int linkType, long linkId) {
        // Removes auth connections for the id only when the repository accepts the disconnect;
        // linkType selects which discovery type is removed.
        String devId = connCode;
        LogUtil.i("AuthManager", ExceptionFormatter.appendAndBuild(devId, new StringBuilder("device offline ")));
        if (!mDeviceVerifyListener.onDisconnected(linkType, devId, linkId)) {
            LogUtil.i("AuthManager", "connection code is invalid, and not disconnecting");
            return;
        }
        removeAuthConnection(devId, linkType);
    }

    /**
     * on link changed
     *
     * @param peerDeviceInfo DevInfo
     * @param changedType connection type
     * @param isLinkUp is link up or down
     */
    public void onLinkChanged(DeviceInfo peerDeviceInfo, int changedType, boolean isLinkUp) {
        // Forwards a link change of one type to BusManager with the device's network id, device id
        // and udid.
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
        // Opens an authenticated connection. It verifies the peer first, CoAP through
        // startCoapVerifyProgress and other links through verifyDevice, with an inner callback.
        // When the verify passes the transport is opened with a listener that hands the passed
        // auth connection to the caller; a failed verify or open reports onOpenFailed. Unsupported
        // link types fail at once.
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
        // Created per call, so each opener gets its own result path.
        VerifyCallbackInner callback = new VerifyCallbackInner() {
            @Override
            public void onDeviceVerifyPassInner(int src, DeviceInfo info) {
                LogUtil.i("AuthManager", "verify pass, start open connection");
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
                // A BR link not yet connected adds connect flag 64 for this listener through
                // TransEventWrapper.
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
        // CoAP gets a publish info built from the connection info; the udid goes into the device
        // id hash field.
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
        // Asks a device for its pairing pin over AP, CoAP or BLE proxy. The callback is stored for
        // the result, and the link opens with mClientRequestPinListener, which sends the request.
        // A null device, a missing address or another link type notifies the previously stored
        // callback, since the new one is assigned only after those checks.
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
        // A single callback field serves every request, so a newer request replaces the callback
        // of an older one.
        mRequestPinCallback = callback;
        ConnectionInfo connInfo = new ConnectionInfo();
        connInfo.setClientListener(mClientRequestPinListener);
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

    /**
     * Marks the publishing device offline on the Wi-Fi bus by IP and port.
     */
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
        // Removes every auth connection of the device (type 0 means all types), marks it offline
        // on the Wi-Fi bus and reports Wi-Fi, BLE and BR link down.
        if (deviceInfo == null) {
            LogUtil.e("AuthManager", "setDeviceOffline:device info is null");
            return;
        }
        LogUtil.i("AuthManager", "set device offline "
                + CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceId()));
        removeAuthConnection(deviceInfo.getDeviceId(), 0);
        BusManager.setDeviceOffline(deviceInfo.getDeviceIp(), deviceInfo.getDevicePort());
        onLinkChanged(deviceInfo, 1, false);
        onLinkChanged(deviceInfo, 2, false);
        onLinkChanged(deviceInfo, 3, false);
    }

    /**
     * Listener told when cloud devices disappear, in checkIfNeedRemoveDevice and
     * cloudDeviceDelete.
     */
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
        // Loads or refreshes the account's cloud device list. Entries that fail to parse are
        // skipped; removed devices are cleaned up; the map is replaced and the ignored SSID list
        // updated. The first load restores session keys and prunes preferences, later loads merge
        // into the repository. The owner is told the refresh finished, MQTT verify starts when
        // requested, Matter heartbeats are registered, and finally parked CoAP verifications are
        // replayed.
        synchronized (cloudDeviceLock) {
            if (devs == null) {
                LogUtil.e("AuthManager", "initCloudeDevList devs null");
                return;
            }
            Set<MLinkMqttMonitor.CloudDevChangedInfo> matterDevices = new HashSet<>();
            HashMap<String, MLinkMqttMonitor.CloudDevChangedInfo> cloudDevices = new HashMap<>();
            devUdidList.clear();
            boolean hasThirdDevice = false;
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
            // Compared against the previous map before it is cleared, so removals can be found.
            checkIfNeedRemoveDevice(cloudDevices, cloudDeviceExtInfoMap);
            //初始化或者刷新列表时，先清空cloudDeviceExtInfoMap
            cloudDeviceExtInfoMap.clear();
            cloudDeviceExtInfoMap.putAll(cloudDevices);
            // Runs after the map is replaced so the SSIDs come from the new list.
            updateIgnoredLongSsidList();
            boolean isFirstGetList = false;
            // Example: the first call sets cloudDeviceReady and takes the load path; every later
            // call takes the updateDevice path.
            if (!cloudDeviceReady) {
                isFirstGetList = true;
                cloudDeviceReady = true;
            }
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
        // Replayed outside cloudDeviceLock; startCoapVerifyProgress takes that lock itself.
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
        // Applies one cloud change report. Third devices are rebuilt and reported failed, which
        // ends any pending state. Other devices are merged by udid; an online and subscribed
        // device is saved and reported failed before an optional non-forced MQTT verify, otherwise
        // it loses MQTT type 8 and its auth connection, and goes offline when no type remains.
        MLinkMqttMonitor.CloudDevChangedInfo info = buildCloudDevice(cloudDeviceId);
        if (info == null) {
            return;
        }
        String devId = info.getCloudDeviceId();
        if (TextUtils.isEmpty(devId)) {
            LogUtil.e("AuthManager", "refreshCloudeDevInfo cloudeDeviceId null");
            return;
        }
        synchronized (cloudDeviceLock) {
            cloudDeviceExtInfoMap.put(devId, info);
        }
        LogUtil.i("AuthManager", "refreshCloudeDevInfo " + CommonUtils.toSecureStringDeviceID(devId)
                + ", online:" + info.isOnLine() + ", status:" + info.getStatus()
                + ", devType:" + info.getDevType()
                + ", udid:" + CommonUtils.toSecureStringDeviceID(info.getUdid()));

        if (info.getDevType() == 7) {
            DeviceInfo thirdDeviceInfo = buildThirdDevice(info);
            mDeviceVerifyListener.updateDeviceInfo(thirdDeviceInfo);
            mDeviceVerifyListener.onDeviceVerifiedFail(devId);
        } else {
            String hicarDevId = info.getUdid();
            DeviceInfo deviceInfo = mDeviceVerifyListener.getDeviceInfo(hicarDevId).orElse(null);
            if (deviceInfo == null) {
                LogUtil.i("AuthManager", "refreshCloudeDevInfo new device");
                deviceInfo = new DeviceInfo(hicarDevId, hicarDevId, info.getDevName(), "", "");
            }
            deviceInfo.setCloudDevId(info.getCloudDeviceId());
            deviceInfo.setNetworkId(hicarDevId);
            deviceInfo.setAuthCode(info.getAuthcode());
            deviceInfo.setProductId(info.getProductId());
            deviceInfo.setAuthCodeId(info.getAuthcodeId());
            // BLE address mode and pair mode are copied only when both were present in
            // customDevInfo.
            if (info.getPairMode() != -1 && info.getIsRandomBleAddr() != -1) {
                deviceInfo.setIsRandomBleAddr(info.getIsRandomBleAddr());
                deviceInfo.setPairMode(info.getPairMode());
            }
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

    /**
     * Removes MQTT (type 8) auth connections from both sides.
     */
    public void removeAllMqttCommAuthCon() {
        LogUtil.i("AuthManager", "removeAllMqttCommAuthCon");
        writeLock.lock();
        try {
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
        // Drops the auth connection on one side together with the key's wait queue and
        // first-verify entry; queued tasks are dropped without being notified.
        writeLock.lock();
        try {
            mCommonAuthConnMap.remove(devId, isServerSide);
            mVerifyWaitQueue.remove(devId);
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
        // Removes every cloud entry of the partner; entries of other partners stay.
        synchronized (cloudDeviceLock) {
            Iterator<MLinkMqttMonitor.CloudDevChangedInfo> iterator = cloudDeviceExtInfoMap.values().iterator();
            while (iterator.hasNext()) {
                MLinkMqttMonitor.CloudDevChangedInfo info = iterator.next();
                if (info == null) {
                    LogUtil.e("AuthManager", "removeThirdDevice devInfo null");
                    continue;
                }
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
        // Sets the deleting flag of a cloud entry; checkIfNeedRemoveDevice then skips the removal
        // notice for it.
        synchronized (cloudDeviceLock) {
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
     * Asked by the Wi-Fi bus: only BR addresses are checked, and they need no verify when either
     * side already passed. Every other address type, and unknown devices, answer true, except that
     * missing info answers false.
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
        // The BR MAC key lines up with getMapKeyByPublishInfo for type 3.
        if (connectAddr.getConnectType() == ConnectType.BR) {
            PublishInfo publishInfo = new PublishInfo();
            publishInfo.setBrMac(connectAddr.getAddress());
            publishInfo.setType(3);
            CommonAuthConnection clientCommAuthCon = getAuthConnByPublishInfo(publishInfo, false);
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

    /**
     * CoAP verify. A request with an auth code id and root key index 0 goes to
     * verifyWithRestartDevice. A passed client connection answers at once. Before the cloud list
     * is ready the request is parked. With an auth code id, the cloud entry is found and the same
     * root key index plus same local Wi-Fi IP brings the device online with its stored key;
     * without one, only same-account devices continue. The rest are queued with auth type 4.
     */
    public void startCoapVerifyProgress(PublishInfo info, VerifyCallbackInner callback) {
        mVerifyHandler.post(new StartProgressTask());
        long seq = GlobalSeq.getSeq(false);
        LogUtil.i("AuthManager","start Coap Verify Progress seq:"+seq);

        WiFiReportKey reportKey = new WiFiReportKey(String.valueOf(seq), "verify");
        WifiDateReport.getInstance().save(reportKey, info.getDeviceIdHash());

        // A non-empty auth code id marks the newer verify path.
        boolean isNewVerify = info.getAuthCodeId() != null && !info.getAuthCodeId().isEmpty(); //是否为新认证方式
        int exitRootIdx = info.getRootKeyIndex();

        LogUtil.i("AuthManager", "startCoapVerifyProgress rootKeyIndex:" + exitRootIdx + ", isNewVersion:" + isNewVerify);

        if (isNewVerify && exitRootIdx == 0) {
            verifyWithRestartDevice(info, callback, reportKey, seq);
            return;
        }

        // Cloud device id is copied from the stored device so the inner callback sees it.
        CommonAuthConnection commonAuthConnection = getAuthConnByPublishInfo(info, false);
        if (commonAuthConnection != null && (commonAuthConnection.getConnectionState() == 4)) {
            if (commonAuthConnection.getConnectionState() == 4) {
                String udid = commonAuthConnection.getDeviceUdid();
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

        synchronized (this.cloudDeviceLock) {
            if (!cloudDeviceReady) {
                LogUtil.e("AuthManager", "startCoapVerifyProgress cloudDeviceReady false");
                offerCoapWaitQueue(info);
                return;
            }
        }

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
                    // Same root key index (not -1) and same local Wi-Fi IP are taken as the same
                    // network, so the stored session key is reused.
                    String selfIp = SystemUtils.getLocalWifiIp();
                    LogUtil.i("AuthManager", "startCoapVerifyProgress, rootKeyIndex:" + exitRootIdx + ", devInfo.Indx:" + curDev.getExistRootKeyIdx());
                    if (isSameRootKey && TextUtils.equals(selfIp, curDev.getLocalWifiIp())) {
                        curDev.setDiscoveryType(7, true);
                        if (curDev.getSessionPort() > 0) {
                            curDev.setDiscoveryType(14, true);
                        }
                        curDev.setDeviceOnline(true);

                        curDev.setDeviceIp(info.getIp());
                        curDev.setDevicePort(info.getPort());

                        // The recreated connection is keyed by IP in state 4, so later CoAP
                        // lookups find a passed auth.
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

        // Report entrance is opened only for requests that really queue a verify.
        WifiDateReport.getInstance().reportEntrance(reportKey, mContext, info.getProductId(), null);

        String mapKey = getMapKeyByPublishInfo(info);
        offerVerifyWaitQueue(mapKey, seq, info, callback, (byte) 4, null);
    }

    /**
     * Bus entry point: type 1 goes to the Wi-Fi path, types 2 and 3 to the common path; any other
     * type returns false.
     */
    public boolean startVerifyDeviceProgress(PublishInfo deviceInfo, boolean isNeedForceVerify) {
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
                return startCommonDeviceVerify(deviceInfo, isNeedForceVerify);
            default:
                LogUtil.w("AuthManager", "no such auth type");
                return false;
        }
    }

    /**
     * Removes the listed third devices from the cloud list only; repository devices and auth
     * connections are untouched.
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
     * Marks listed entries offline in the cloud list only; the repository is not updated.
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

    /**
     * Marks listed entries online and, for devices already in the repository, sets type 9, marks
     * them online and reports them verified.
     */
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
     * Adds third devices that have both a cloud id and a partner id, saves each built device and
     * reports it verified (type 9) when online, failed when offline.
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
                    mDeviceVerifyListener.onDeviceVerifiedFail(cloudeDeviceId);
                }
            }
        }
    }

    /**
     * Only the WEAR_MBB module is supported, through SheerChannelManager; anything else is logged.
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

    /**
     * Stores a P2P MAC on the client-side auth connection for the key; findByP2pMac can then
     * locate it.
     */
    public void updateP2pMac(String device, String p2pMac) {
        final String TAG = "AuthManager";
        LogUtil.i(TAG, CommonHelpers.appendSecureMac(p2pMac, new StringBuilder("update p2p mac: ")));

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
     * Verify request from an external module with an external callback. WEAR_MBB is bound through
     * SheerChannelManager; other modules pick the path from the chosen address: P2P by IP, BLE
     * (trying an existing BR link first), BR by MAC, or LAN through BusManager. Each path skips
     * the verify when isNeedVerifyAndNotify says it already passed.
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
            // The posted task runs on the handler thread before the verify connections open.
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
                    offerVerifyWaitQueue(connectAddr.getAddress(), authSeq, publishInfo, callback,
                            (byte) 1, null);
                    break;
                case BLE://ble verify device
                    // A reused BR link answers the request, so no BLE connection is opened.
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
                case LAN:
                    // LAN uses GlobalSeq.getSeq(true) instead of false, and is queued before
                    // BusManager starts the Wi-Fi verify.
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
     * Verifies a device by id after discovering it. Each configured discovery type starts a
     * search: 16 through ProtocolShelfDiscovery, 8 through MopriaDiscovery over mDNS. A match
     * calls verifyDeviceCommon. The timeout task runs after 5 seconds, or at once when the device
     * is found, and receives the stop runnables and found flag. Without any usable discovery type
     * the callback fails at once.
     */
    public void verifyDeviceById(String moduleName, String deviceId, String productId, String pin, String extInfo, VerifyCallback callback) {
        ConfigJsonManager configJsonManager = ConfigJsonManager.getInstance(mContext);
        boolean findValidDiscoverType = false;
        AtomicBoolean foundDevice = new AtomicBoolean(false);
        List<Runnable> stopDiscoveries = new ArrayList<>();

        List<Integer> discoverTypes = configJsonManager.getIntegerList(ConfigKeyType.ALL_DISCOVERY_TYPE, productId);
        if (discoverTypes == null) {
            notifyVerifyFail(callback, TextBuilders.concatString("discover type is null for product ", productId));
            return;
        }

        // One timeout task is shared by all discovery types, with the runnables list and flag it
        // will inspect.
        Runnable discoverFailTask = new DiscoveryTimeoutTask(this, stopDiscoveries, foundDevice, productId, deviceId, callback);

        for (Integer discoverType : discoverTypes) {
            switch (discoverType) {
                case 16:
                    findValidDiscoverType = true;
                    // Each discovery gets its own subscribe id, used to stop it later.
                    int protocolSubId = nextSubscribeId();
                    SubscribeInfo protocolInfo = new SubscribeInfo.Builder().setSubscribeId(protocolSubId).setProductId(productId)
                            .setExchangeMedium(ExchangeMedium.MAGICLINK_ALL).setCapability(Capability.MAGICHOME).build();

                    ProtocolShelfDiscovery.getInstance().startDiscovery(CommonHelpers.concat(moduleName, "AuthManager"), protocolInfo,
                            new AuthManagerProtocolCallback(this, moduleName, protocolSubId, deviceId, foundDevice,
                                    discoverFailTask, pin, extInfo, callback, stopDiscoveries));
                    break;
                case 8:
                    findValidDiscoverType = true;
                    int mdnsSubId = nextSubscribeId();
                    InnerDiscoveryCallback mdnsCallback = new InnerDiscoveryCallback() {
                        @Override
                        public void onDeviceFound(com.hihonor.hwddmp.discover.DeviceInfo deviceInfo) {
                            if (deviceInfo == null) {
                                return;
                            }

                            if (!TextUtils.equals(deviceId, deviceInfo.getDevIdHash())) {
                                /* ignore it*/
                                return;
                            }

                            // Setting the flag before the task runs makes it only stop the
                            // discoveries instead of reporting a failure.
                            foundDevice.set(true);
                            stopDiscoveryExecutor.execute(discoverFailTask);

                            verifyDeviceCommon(moduleName, deviceInfo, pin, extInfo, callback);
                        }

                        @Override
                        public void onDiscoverFailed(int errorCode, String message) {
                            stopDiscoveries.remove(stopDiscoverRunnable);
                        }

                        @Override
                        public void onDiscoverySuccess(int subscribeId) {
                            stopDiscoveries.add(stopDiscoverRunnable);
                        }

                        // Added on discovery success and removed on failure, so only running
                        // discoveries are stopped.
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

        // Scheduled last, after every discovery has been started.
        stopDiscoveryExecutor.schedule(discoverFailTask, 5000, TimeUnit.MILLISECONDS);
    }

    /**
     * Verifies a discovered device by bind type. Printers and Matter devices go straight to
     * ProtocolShelfManager. Otherwise the verify type comes from the address type's ordinal and
     * the bind type from configuration, overridden by SPECIAL_BIND_PROD_LIST or by the listed
     * publish-name prefixes, which force 3. Bind type 3 uses the protocol shelf; 1 and 2 only log;
     * any other value calls verifyDeviceNoNeed.
     */
    public void verifyDeviceCommon(String caller, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo, String extra,
            String verifyParam, VerifyCallback callback) {
        if (deviceInfo == null) {
            LogUtil.e("AuthManager", "verifyDeviceCommon: deviceInfo = null!");
            return;
        }
        LogUtil.i("AuthManager", new String[]{"verify device by " + caller + " " + deviceInfo});
        DeviceType deviceType = deviceInfo.getDeviceType();
        if (deviceType != null) {
            switch (deviceType) {
                case MAGIC_LINK_PRINTER_MOPRIA:
                case MAGIC_LINK_PRINTER_SDK:
                    LogUtil.i("AuthManager", new String[]{"verifyDeviceCommon: printer device"});
                    ProtocolShelfManager.getInstance(mContext)
                            .verifyDevice("print", deviceInfo, verifyParam, new ProtocolShelfVerifyCallback(callback));
                    return;
                case MATTER:
                    LogUtil.i("AuthManager", new String[]{"verifyDeviceCommon: matter device"});
                    ProtocolShelfManager.getInstance(mContext)
                            .verifyDevice("matter", deviceInfo, verifyParam, new ProtocolShelfVerifyCallback(callback));
                    return;
                default:
                    break;
            }
        }
        ConnectAddr addr = preCheckAndNotify(deviceInfo, callback);
        if (addr == null) {
            LogUtil.e("AuthManager", "verifyDeviceCommon: connectAddr = null!");
            return;
        }
        // Pick the verify type from the ordinal of the connect type
        int connectOrdinal = addr.getConnectType().ordinal();
        // Example: ordinal 5 gives 6, ordinal 16 gives 11, ordinals 9 and 10 give 12, any other
        // ordinal gives 13.
        int verifyType;
        switch (connectOrdinal) {
            case 5:
                verifyType = 6;
                break;
            default:
                verifyType = 12;
                switch (connectOrdinal) {
                    case 16:
                        verifyType = 11;
                        break;
                    case 9:
                    case 10:
                        break;
                    default:
                        verifyType = 13;
                        break;
                }
                break;
        }
        String productId = deviceInfo.getProductId();
        ConfigJsonManager configManager = ConfigJsonManager.getInstance(mContext);
        Communication communication = configManager.getCommunication(productId,
                deviceInfo.getCommunicationDiscoveryType());
        if (communication == null) {
            return;
        }
        // No communication entry for the product ends the call without notifying the callback.
        int bindType = communication.getBindType();
        String publishName = deviceInfo.getPublishName();
        if (!publishName.startsWith("BLESmart_00000376") && !publishName.startsWith("BLEsmart_00000376")) {
            Map<String, Integer> map = SPECIAL_BIND_PROD_LIST;
            if (map.containsKey(productId)) {
                bindType = map.get(productId).intValue();
            }
        } else {
            bindType = 3;
        }
        LogUtil.i("AuthManager", new String[]{"bindType:" + bindType + ",prodId:" + productId});
        if (bindType != 1) {
            if (bindType != 2) {
                if (bindType != 3) {
                    verifyDeviceNoNeed(deviceInfo, addr, verifyType, callback);
                } else {
                    String shelfType = configManager.getString(ConfigKeyType.ALL_PROTOCOL_SHELF_TYPE, productId);
                    ProtocolShelfManager.getInstance(mContext)
                            .verifyDevice(shelfType, deviceInfo, verifyParam, new ProtocolShelfVerifyCallback(callback));
                }
            } else {
                LogUtil.i("AuthManager", new String[]{"Not yet implemented"});
            }
        } else {
            LogUtil.i("AuthManager", new String[]{"Not yet implemented"});
        }
    }

    /**
     * Only MAGICLINK_BLE addresses are supported, passed to SheerChannelManager with the connect
     * info; any other type is logged without notifying the callback.
     */
    public void verifyDeviceWithConnectInfor(String caller, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo,
            String connectInfo, String verifyParam, VerifyCallback callback) {
        ConnectAddr addr = preCheckAndNotify(deviceInfo, callback);
        if (addr == null) {
            LogUtil.e("AuthManager", "verifyDevice with ConnectInfor: connectAddr = null!");
            return;
        }
        mVerifyHandler.post(new InitRunnable(3));
        switch (addr.getConnectType()) {
            case MAGICLINK_BLE:
                SheerChannelManager.getInstance().verifyDeviceWithConnectInfor(deviceInfo, connectInfo, verifyParam,
                        callback);
                return;
            default:
                LogUtil.e("AuthManager", "verifyDeviceWithConnectInfor invalid connect type:" + addr.getConnectType());
                return;
        }
    }

    /**
     * Verify with a pin and auth type chosen by the caller. A Wi-Fi report is saved under a new
     * seq. BLE and BLE proxy queue by device id hash, with the proxy marked as a south discovery;
     * AP queues by SSID and CoAP by IP, and the pin is stored in the task for getAuthPin.
     * MAGICLINK_BLE is bound through SheerChannelManager.
     */
    public void verifyDeviceWithPin(String caller, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo, byte authType,
            String pin, VerifyCallback callback) {
        ConnectAddr addr = preCheckAndNotify(deviceInfo, callback);
        if (addr == null) {
            LogUtil.e("AuthManager", "verifyDevice with pin: connectAddr = null!");
            return;
        }
        mVerifyHandler.post(new HandlerTask(0));
        PublishInfo publishInfo = new PublishInfo();
        // AP and CoAP queue with this seq, so the report opened here is closed when the verify
        // ends; the BLE paths queue with another fresh seq.
        long seq = GlobalSeq.getSeq(false);
        LogUtil.d("AuthManager", TextBuilders.appendLong("Authentication wifi entrance seq,", seq));
        WiFiReportKey key = new WiFiReportKey(String.valueOf(seq), "verify");
        LogUtil.d("AuthManager", "Authentication wifi entrance Traceid," + key.getTraceid());
        WifiDateReport.getInstance().save(key, deviceInfo.getDevIdHash());
        switch (addr.getConnectType()) {
            case BLE:
                publishInfo.setBleMac(addr.getAddress());
                publishInfo.setDeviceIdHash(deviceInfo.getDevIdHash());
                publishInfo.setType(2);
                if (!isNeedVerifyAndNotify(2, publishInfo, callback)) {
                    LogUtil.i("AuthManager", new String[]{"no need to verify again"});
                    return;
                }
                LogUtil.i("AuthManager",
                        new String[]{"verifyDevice with BLE:DevId: "
                        + CommonUtils.toSecureStringDeviceID(publishInfo.getDeviceIdHash()) + ", authType:"
                        + (int) authType});
                // A south BLE proxy key is later moved by updateSounthDeviceMapKeyByConnection;
                // plain BLE keeps this key.
                offerVerifyWaitQueue(deviceInfo.getDevIdHash(), GlobalSeq.getSeq(false), publishInfo, callback,
                        authType, pin);
                break;
            case MAGICLINK_AP:
                WifiDateReport.getInstance().reportEntrance(key, mContext, deviceInfo.getProductId(),
                        deviceInfo.getDeviceName());
                publishInfo.setType(6);
                publishInfo.setSsid(addr.getAddress());
                publishInfo.setProductId(deviceInfo.getProductId());
                if (!isNeedVerifyAndNotify(6, publishInfo, callback)) {
                    LogUtil.i("AuthManager", new String[]{"verifyDevice with magiclink ap no need to verify again"});
                    WifiDateReport.getInstance().reportSuccess(key, mContext);
                    return;
                }
                LogUtil.i("AuthManager",
                        new String[]{"verifyDevice with magiclink ap:Ssid: "
                        + CommonUtils.toSecureStringDeviceID(publishInfo.getSsid()) + ", authType:" + (int) authType});
                offerVerifyWaitQueue(publishInfo.getSsid(), seq, publishInfo, callback, authType, pin);
                break;
            case MAGICLINK_COAP:
                WifiDateReport.getInstance().reportEntrance(key, mContext, deviceInfo.getProductId(),
                        deviceInfo.getDeviceName());
                publishInfo.setType(7);
                publishInfo.setIp(addr.getAddress());
                publishInfo.setPort(addr.getPort());
                publishInfo.setProductId(deviceInfo.getProductId());
                if (!isNeedVerifyAndNotify(7, publishInfo, callback)) {
                    LogUtil.i("AuthManager", new String[]{"verifyDevice with coap no need to verify again"});
                    WifiDateReport.getInstance().reportSuccess(key, mContext);
                    return;
                }
                LogUtil.i("AuthManager",
                        new String[]{"verifyDevice with coap:ip: "
                        + DeviceInfoUtils.toBehindHalfStrForPrint(publishInfo.getIp()) + ", authType:" + (int) authType
                        + ", port:" + addr.getPort()});
                offerVerifyWaitQueue(publishInfo.getIp(), seq, publishInfo, callback, authType, pin);
                break;
            case MAGICLINK_BLE:
                SheerChannelManager.getInstance().bindDeviceWithPin(deviceInfo, pin, callback);
                break;
            // The south discovery flag lets updateSounthDeviceMapKeyByConnection move the queue to
            // the short device id.
            case MAGICLINK_BLE_PROXY:
                publishInfo.setBleMac(addr.getAddress());
                publishInfo.setDeviceIdHash(deviceInfo.getDevIdHash());
                publishInfo.setType(2);
                publishInfo.setisSouthDiscovery(true);
                if (!isNeedVerifyAndNotify(2, publishInfo, callback)) {
                    LogUtil.i("AuthManager", new String[]{"no need to verify again"});
                    return;
                }
                LogUtil.i("AuthManager",
                        new String[]{"verifyDevice with BLE:DevId: "
                        + CommonUtils.toSecureStringDeviceID(publishInfo.getDeviceIdHash()) + ", authType:"
                        + (int) authType});
                offerVerifyWaitQueue(deviceInfo.getDevIdHash(), GlobalSeq.getSeq(false), publishInfo, callback,
                        authType, pin);
                break;
            default:
                LogUtil.e("AuthManager", "verifyDeviceWithPin invalid connect type:" + addr.getConnectType());
                return;
        }
    }

    /**
     * The pin comes from the cloud auth code of the exact udid; an unknown udid passes an empty
     * pin.
     */
    public void verifyDeviceWithUdid(String caller, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo, byte authType,
            String udid, VerifyCallback callback) {
        verifyDeviceWithPin(caller, deviceInfo, authType, getAuthCodeByUdid(udid), callback);
    }

    /**
     * Delegates to BusManager for a device already online over Wi-Fi.
     */
    public boolean verifyOnlineWifiDevice(DeviceInfo deviceInfo) {
        return BusManager.verifyDevice(deviceInfo);
    }

    /**
     * Forces a new verify of a known device to refresh its session key. It returns when a verify
     * is in progress or paused; otherwise it deletes the stored key and the auth connections by
     * cloud id, clears the key on the device, then restarts CoAP verify and, for MQTT devices, a
     * forced MQTT verify.
     */
    public void verifyDevice(String udid) {
        if (TextUtils.isEmpty(udid)) {
            LogUtil.e("AuthManager", "udid is null");
            return;
        }
        DeviceInfo deviceInfo = mDeviceVerifyListener.getDeviceInfo(udid).orElse(null);
        if (deviceInfo == null) {
            LogUtil.i("AuthManager",
                    new String[]{ExceptionFormatter.appendToString(udid, new StringBuilder("peerDevInfo is null, udid:"))});
            return;
        }
        if (isVerifying(deviceInfo)) {
            LogUtil.w("AuthManager",
                    ExceptionFormatter.appendToString(udid, new StringBuilder("verifying, no need again, udid:")));
            return;
        }
        LogUtil.i("AuthManager", new String[]{"verifyDevice discovery type:" + deviceInfo.getDiscoveryTypeBitSet()});
        // Deleting the stored key first stops buildDevice and startCoapVerifyProgress from reusing
        // it.
        removeSavedSessionKey(udid);
        deleteCommonAuthConnByCloudDevId(deviceInfo.getCloudDevId());
        deviceInfo.setSessionKey(null);
        mDeviceVerifyListener.updateDeviceInfo(deviceInfo);
        if (deviceInfo.hasDiscoveryType(7)) {
            LogUtil.i("AuthManager", new String[]{"update session key by coap"});
            PublishInfo publishInfo = new PublishInfo();
            publishInfo.setType(7);
            publishInfo.setIp(deviceInfo.getDeviceIp());
            publishInfo.setPort(deviceInfo.getDevicePort());
            publishInfo.setDeviceIdHash(deviceInfo.getDeviceUdid());
            publishInfo.setAuthCodeId(deviceInfo.getAuthCodeId());
            publishInfo.setProductId(deviceInfo.getProductId());
            startCoapVerifyProgress(publishInfo);
        }
        if (deviceInfo.hasDiscoveryType(8)) {
            LogUtil.i("AuthManager", new String[]{"update session key by mqtt"});
            cloudDeviceOnline(deviceInfo.getCloudDevId());
        }
    }

    /**
     * CoAP verify answered through the default inner callback.
     */
    public void startCoapVerifyProgress(PublishInfo publishInfo) {
        startCoapVerifyProgress(publishInfo, mInnerVerifyCallback);
    }

    /**
     * One queued verify request: seq for report keys, callback to notify, requested auth type,
     * optional pin and the publish info used to open the link.
     */
    private static class VerifyTask {
        private long seq;
        private VerifyCallback callback;
        private byte currentAuthType;
        private String pin;
        private PublishInfo publishInfo;

        VerifyTask(String deviceId, long seq, PublishInfo publishInfo, VerifyCallback callback, byte currentAuthType,
                String pin) {
            this.seq = seq;
            this.callback = callback;
            this.currentAuthType = currentAuthType;
            this.pin = pin;
            this.publishInfo = publishInfo;
        }

        byte getAuthType() {
            LogUtil.i("AuthManager", new String[]{"get auth type:" + (int) currentAuthType});
            return currentAuthType;
        }

        VerifyCallback getCallback() {
            return callback;
        }

        String getPin() {
            LogUtil.i("AuthManager", new String[]{"get pin"});
            return pin;
        }

        PublishInfo getPublishInfo() {
            return publishInfo;
        }

        long getSeq() {
            return seq;
        }
    }

    /**
     * Two string-keyed maps of auth connections, one per side; get, put and remove pick the map by
     * the boolean. Callers guard it with the manager's read/write lock.
     */
    private static class DoubleHashMap {
        private HashMap<String, CommonAuthConnection> mClientHashMap = new HashMap<>();
        private HashMap<String, CommonAuthConnection> mServerHashMap = new HashMap<>();

        /**
         * Removes connections whose device id or peer MAC equals id, and whose discovery type
         * matches unless discoveryType is 0, which matches every type.
         */
        private void delete(Iterator<CommonAuthConnection> iterator, String id, int discoveryType) {
            while (iterator.hasNext()) {
                CommonAuthConnection connection = iterator.next();
                if (connection.getDeviceId() != null && connection.getDeviceId().equals(id)) {
                    LogUtil.i("AuthManager", new String[]{"find this network id's auth connection in map"});
                    if (discoveryType == 0 || connection.getDiscoveryType() == discoveryType) {
                        LogUtil.i("AuthManager", new String[]{"type match, remove this auth connection"});
                        iterator.remove();
                        continue;
                    }
                }
                IConnection peerConnection = connection.getConnection();
                if (peerConnection != null && peerConnection.getPeerMac() != null
                        && peerConnection.getPeerMac().equals(id)) {
                    LogUtil.i("AuthManager",
                            new String[]{TextBuilders.appendString("find this network id's auth connection in map ", id)});
                    if (discoveryType != 0 && connection.getDiscoveryType() != discoveryType) {
                        continue;
                    }
                    LogUtil.i("AuthManager", new String[]{"type match, remove this auth connection"});
                    iterator.remove();
                }
            }
        }

        /**
         * Removes every connection of one discovery type.
         */
        private void deleteWithType(Iterator<CommonAuthConnection> iterator, int discoveryType) {
            while (iterator.hasNext()) {
                if (iterator.next().getDiscoveryType() == discoveryType) {
                    LogUtil.i("AuthManager", new String[]{"type match, remove the auth connection"});
                    iterator.remove();
                }
            }
        }

        void clear() {
            mClientHashMap.clear();
            mServerHashMap.clear();
        }

        void dump(PrintWriter writer) {
            writer.println("----client map is ------------------");
            for (Map.Entry<String, CommonAuthConnection> entry : mClientHashMap.entrySet()) {
                CommonAuthConnection value = entry.getValue();
                writer.print("key is " + entry.getKey() + ",version:[" + value.getDeviceIdTypeVersion()
                        + "],state is " + value.getConnectionState() + ",is server side is " + value.isServerSide()
                        + ",p2p mac " + value.getP2pMacAddr() + ", ");
                value.dump(writer);
                writer.println();
            }
            writer.println("----server map is ------------------");
            for (Map.Entry<String, CommonAuthConnection> entry : mServerHashMap.entrySet()) {
                CommonAuthConnection value = entry.getValue();
                writer.print("key is " + entry.getKey() + ",version:[" + value.getDeviceIdTypeVersion()
                        + "],state is " + value.getConnectionState() + ",is server side is " + value.isServerSide()
                        + ",p2p mac " + value.getP2pMacAddr() + ", ");
                value.dump(writer);
                writer.println();
            }
        }

        List<IAuthConnection> findByDeviceId(String deviceId) {
            ArrayList<IAuthConnection> list = new ArrayList<>();
            findByDeviceId(deviceId, false, list);
            findByDeviceId(deviceId, true, list);
            return list;
        }

        /**
         * Matches the P2P MAC case-insensitively, only among connections with cipher type 2, on
         * one side.
         */
        IAuthConnection findByP2pMac(String p2pMac, boolean isServer) {
            for (IAuthConnection connection : (isServer ? mServerHashMap : mClientHashMap).values()) {
                if (connection != null && connection.getCipherType() == 2 && connection.getP2pMacAddr() != null
                        && connection.getP2pMacAddr().equalsIgnoreCase(p2pMac)) {
                    LogUtil.i("AuthManager", new String[]{"find p2p mac's auth connection"});
                    return connection;
                }
            }
            LogUtil.w("AuthManager", "getAuthConnByP2pMac: can't find auth conn");
            return null;
        }

        CommonAuthConnection get(String key, boolean isServer) {
            if (isServer) {
                return mServerHashMap.get(key);
            }
            return mClientHashMap.get(key);
        }

        void put(String key, boolean isServer, CommonAuthConnection connection) {
            if (isServer) {
                mServerHashMap.put(key, connection);
                return;
            }
            mClientHashMap.put(key, connection);
        }

        void remove(String key, boolean isServer) {
            if (isServer) {
                mServerHashMap.remove(key);
                return;
            }
            mClientHashMap.remove(key);
        }

        /**
         * Collects connections with peer info, state 100 and discovery type 4 whose device id
         * matches.
         */
        private List<IAuthConnection> findByDeviceId(String deviceId, boolean isServer, List<IAuthConnection> list) {
            for (CommonAuthConnection connection : (isServer ? mServerHashMap : mClientHashMap).values()) {
                if (connection != null && connection.getPeerDeviceInfo() != null
                        && connection.getConnectionState() == 100 && connection.getDiscoveryType() == 4
                        && connection.getDeviceId() != null && connection.getDeviceId().equals(deviceId)) {
                    LogUtil.i("AuthManager",
                            new String[]{"find auth conn by device id " + connection.getDiscoveryType()});
                    list.add(connection);
                }
            }
            LogUtil.i("AuthManager", new String[]{"find size is " + list.size()});
            return list;
        }

        void deleteWithType(int discoveryType) {
            deleteWithType(mClientHashMap.values().iterator(), discoveryType);
            deleteWithType(mServerHashMap.values().iterator(), discoveryType);
        }

        void delete(String id, int discoveryType) {
            delete(mClientHashMap.values().iterator(), id, discoveryType);
            delete(mServerHashMap.values().iterator(), id, discoveryType);
        }
    }

    /**
     * Adapts a protocol-shelf result to a VerifyCallback: failures are forwarded, and a pass saves
     * the device under its udid as network id, reports a shelf success (shelf_matter for Matter
     * devices), and notifies with verify type 13.
     */
    private class ProtocolShelfVerifyCallback implements ShelfVerifyCallback {
        private VerifyCallback callback;

        public ProtocolShelfVerifyCallback(VerifyCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onDeviceVerifyFail(String reason) {
            AuthManager.this.notifyVerifyFail(callback, reason);
        }

        @Override
        public void onDeviceVerifyPass(DeviceInfo deviceInfo) {
            // The udid becomes the network id before saving so the repository can find the device
            // by it.
            deviceInfo.setNetworkId(deviceInfo.getDeviceUdid());
            AuthManager.this.mDeviceVerifyListener.updateDeviceInfo(deviceInfo);
            LogUtil.d("AuthManager", "shelf 3rd verify success");
            BigDataReporter.ReportMapBuilder builder = new BigDataReporter.ReportMapBuilder().setModule("p_shelf")
                    .setVerifyType(AuthManager.this.getVerifyType(deviceInfo.getDeviceType()))
                    .setHonorPrdId(deviceInfo.getProductId()).setAndHideUdid(deviceInfo.getDeviceUdid())
                    .setDeviceModel(deviceInfo.getIotDeviceModel()).setManufacturer(deviceInfo.getManufacturer())
                    .setIsNeedConfig(deviceInfo.isNeedConfig());
            if (deviceInfo.getMatterDeviceInfo() != null) {
                MatterInfo matterDeviceInfo = deviceInfo.getMatterDeviceInfo();
                builder.setVerifyType("shelf_matter").setMatterVid(matterDeviceInfo.getVendorId())
                        .setMatterPid(matterDeviceInfo.getProductId());
            }
            BigDataReporter.reportVerifySuccess(SystemUtils.getMyContext(), builder.build());
            AuthManager.this.notifyVerifyPass(13, callback, deviceInfo);
        }
    }
}
