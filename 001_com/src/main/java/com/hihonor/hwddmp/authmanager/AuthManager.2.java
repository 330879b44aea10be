package com.hihonor.hwddmp.authmanager;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.authconnection.CommonAuthConnection;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.ddmpdfx.WiFiReportKey;
import com.hihonor.hwddmp.ddmpdfx.WifiDateReport;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.errorcode.MLinkWifiErrorCode;
import com.hihonor.hwddmp.servicebus.BigDataErrorInfo;
import com.hihonor.hwddmp.servicebus.TypeAuthProgressState;
import com.hihonor.hwddmp.trustengine.AuthInterface;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.InitRunnable;
import unnamed.VerifyHandlerTask;

/**
 * Routes auth traffic from transport connections to per-peer CommonAuthConnection objects and
 * keeps the verify wait, pause and in-progress bookkeeping; mVerifyHandler also carries the device
 * id timeout messages.
 */
public class AuthManager implements Handler.Callback {
    private ConnectionManager mConnectionManager;

    private DeviceInfo mLocalDeviceInfo;

    private IDeviceVerifyListener mDeviceVerifyListener;

    private Context mContext = null;

    // Guards the verify queues and the device id timeout map
    private final Lock writeLock = keyLock.writeLock();

    private Handler mVerifyHandler;

    /**
     * Entries are removed by key plus a side flag; the p2p path removes both the true and the
     * false entry for one peer IP, so the same key can exist once per side.
     */
    private DoubleHashMap mCommonAuthConnMap = new DoubleHashMap();

    // Pending verify tasks by connection key
    private HashMap<String, Queue<VerifyTask>> mVerifyWaitQueue = new HashMap<>();

    // Paused verify tasks by device udid
    private HashMap<String, Queue<VerifyTask>> mVerifyPauseQueue = new HashMap<>();

    // Connection key to device udid of the verifies in progress
    private HashMap<String, String> mVerifyQueueInProgress = new HashMap<>();

    // Device id timeout tokens by connection key
    private HashMap<String, Object> deviceIdTimeoutMap = new HashMap<>();

    /**
     * Callbacks run for every connection; only packets tagged with MODULE_AUTH are parsed, and all
     * others are rejected before any lookup.
     */
    private IConnectionListener mConnectionListener = new IConnectionListener() {
        private static final String TAG = "AuthManager";

        private static final int MODULE_AUTH = 14;

        private static final int SERVICE_NEXT = 2;

        private static final int LOCALDEVICE_REFRESH = 4;

        // Used as the message "what" together with the token stored in deviceIdTimeoutMap, so
        // removal only hits the timeout posted for that key.
        private static final int AUTH_DEVICEID_TIMEOUT = 1002;

        @Override
        public void onConnectionEnabled(IConnection connection) {
            CommonAuthConnection authConn;

            // Only the server-side map is searched and filled here; a connection seen for the
            // first time gets a new server-side auth connection.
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
            if (connection == null) {
                LogUtil.w(TAG, "onConnectionDisabled:connection is null");
                return;
            }

            LogUtil.i(TAG, "onConnectionDisabled ,type is " + connection.getType());

            // The upper byte of the connection type is its category
            if ((connection.getType() & ~0xffffff) == 50331648) {
                LogUtil.i(TAG, "p2p connection disabled, set p2p type offline");

                // The p2p branch drops the entries for both sides and returns without the detach
                // logic of the default branch.
                onP2pDeviceDisconnected(connection);
                return;
            } else if ((connection.getType() & ~0xffffff) == 100663296) {
                LogUtil.i(TAG, "magiclinkap connection disabled, set magiclinkap type offline");

                updateDiscoveryType(connection, 6, false);
            } else if ((connection.getType() & ~0xffffff) == 67108864) {
                LogUtil.i(TAG, "magiclinkble connection disabled, set magiclinkble type offline");

                updateDiscoveryType(connection, 2, false);
            } else if ((connection.getType() & ~0xffffff) == 117440512) {
                LogUtil.i(TAG, "coap connection disabled, set coap type offline "
                    + DeviceInfoUtils.toBehindHalfStrForPrint(connection.getPeerIP()));

                // This category clears two discovery flags and, like the mqtt branch, drops only
                // the client-side entry; the server-side entry for the same peer stays.
                updateDiscoveryType(connection, 14, false);
                updateDiscoveryType(connection, 7, false);
                mCommonAuthConnMap.remove(connection.getPeerIP(), false);
            } else if ((connection.getType() & ~0xffffff) == 134217728) {
                LogUtil.i(TAG, "mqtt connection disabled, set mqtt type offline "
                        + CommonUtils.toSecureStringDeviceID(connection.getPeerDeviceID()));

                updateDiscoveryType(connection, 8, false);
                mCommonAuthConnMap.remove(connection.getPeerDeviceID(), false);
            } else {
                // The server-side entry is detached only when it still holds this exact connection
                // object, so a newer connection already attached to it is left alone.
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

                // State 4 is the finished state; a close before it is only logged here and not
                // reported as a failure.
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

            // The seq decides which side map to search, so a wrong side here means the packet goes
            // to a different auth connection or to none.
            isServerSide = isServerSide(seq);
            LogUtil.i(TAG,
                    "onDataReceived,connection moduleId:" + moduleId + ", seq is " + seq + ", type is "
                            + connection.getType() + ",sever is " + isServerSide);

            authConn = getAuthConnByTransChannel(connection, isServerSide);
            if (authConn == null) {
                // Device id and pin packets may arrive before any auth connection exists; they
                // continue with null and their handlers create one on the server side. Other types
                // try the other side and are dropped when neither side has an entry.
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
                case -65532:
                    LogUtil.i(TAG, "receive data type connection");
                    authConn.handleConnectionSyncData(
                            connection, authData.module, authData.flags, authData.seq, authData.data);
                    break;
                case -65529:
                case -65528:
                    LogUtil.i(TAG,
                            "receive pake authData, device id is "
                                    + CommonUtils.toSecureStringDeviceID(authConn.getDeviceId()) + ",seq=" + authData.seq
                                    + ",module=" + authData.module + ",len="
                                    + authData.data.length);
                    // The report key comes from the verify seq stored for this connection's
                    // client-side key, not from authData.seq, so all reports for one verify share
                    // a key.
                    long pakeSeq =getVerifySeqByKey(getMapKeyByConnection(connection, false));
                    WiFiReportKey pakeReportKey =new WiFiReportKey(String.valueOf(pakeSeq),"verify");
                    AuthInterface.onPakeDataReceived(
                            authConn, authData.seq, authData.data, pakeReportKey);
                    bigDataErrorInfo.updateAuthProgress(connection,
                            TypeAuthProgressState.DATA_TYPE_PACKEX_RECEIVED);
                    break;
                case -65535:
                    LogUtil.i(TAG,
                            "receive authData, device id is "
                                    + CommonUtils.toSecureStringDeviceID(authConn.getDeviceId()) + ",seq=" + authData.seq
                                    + ",module=" + authData.module + ",len="
                                    + authData.data.length);
                    AuthInterface.onDataReceived(authConn, authData.module, authData.seq, authData.data);
                    break;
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
                case -65533:
                    bigDataErrorInfo.updateAuthProgress(connection, TypeAuthProgressState.DATA_TYPE_DEVICE_ID_RECEIVED);
                    handleReceiveDeviceId(connection, authData, authConn);
                    break;
                case -65530:
                    handleReceivePinRequest(connection, authData, authConn);
                    break;
                case -65531:
                    String jsonErr = new String(authData.data);
                    bigDataErrorInfo.updateAuthProgress(connection, TypeAuthProgressState.DATA_TYPE_CLOSE_ACK_RECEIVED);
                    // Empty data skips parsing; a parse failure or a nonzero ERRCODE is only
                    // logged, and receiveCloseAck still runs.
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
                case -65527:
                    DeviceInfo peerDeviceInfo = BusManager.getDeviceInfo(connection.getPeerDeviceID());
                    DeviceInfo localDeviceInfo = BusManager.getLocalDeviceInfo();
                    // Trailing zero bytes are stripped before the text is built, so padding does
                    // not appear in the log.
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

        // Returns true only when this verify was put on hold and the caller must stop. Returns
        // false for unsupported input, other connection types (exact type match), a missing udid
        // or key, and for the first verify with this udid, which is then recorded as in progress.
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
                // Any in-progress entry holding the same udid counts, even one under a different
                // connection key, so one device is verified over only one channel at a time.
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
                    Queue<VerifyTask> pauseQueue = mVerifyPauseQueue.get(udid);
                    if (null == pauseQueue) {
                        LogUtil.i(TAG, "new pause linked list");
                        pauseQueue = new LinkedList<>();
                    }

                    // Tasks keep their wait-queue order at the end of the udid's pause queue,
                    // after tasks paused earlier; null tasks are skipped. The wait queue itself is
                    // not emptied here.
                    for (VerifyTask task : waitQueue) {
                        if (null != task) {
                            pauseQueue.offer(task);
                        }
                    }
                    mVerifyPauseQueue.put(udid, pauseQueue);
                    long seq =getVerifySeqByKey(getMapKeyByConnection(connection, false));
                    WiFiReportKey key2 =new WiFiReportKey(String.valueOf(seq),"verify");
                    // The paused verify is reported as a success for its report key, then ended
                    // through onDeviceVerifyFail with "verify pause"; both calls run while
                    // writeLock is held.
                    WifiDateReport.getInstance().reportSuccess(key2, mContext);
                    onDeviceVerifyFail(key, "verify pause");
                    bigDataErrorInfo.updateErrorInfo(connection, "verify pause");
                }
            } finally {
                writeLock.unlock();
            }

            // Also returns true when there was no wait queue to move, so the caller still stops.
            return true;
        }

        private void onP2pDeviceDisconnected(IConnection connection) {
            mCommonAuthConnMap.remove(connection.getPeerIP(), true);
            mCommonAuthConnMap.remove(connection.getPeerIP(), false);
        }

        private void updateDiscoveryType(IConnection connection, int discoveryType,
            boolean discoveryValue) {
            // Only the client-side entry is updated, so a peer known only on the server side keeps
            // its discovery flags.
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

        private void handleReceiveDeviceId(IConnection connection, AuthData authData,
            CommonAuthConnection authConn) {
            BigDataErrorInfo bigDataErrorInfo = BigDataErrorInfo.getInstance();
            LogUtil.i(TAG, "receive peer device network id,auth seq is " + authData.seq);
            // The timeout is cleared before the auth connection is checked, so it is gone even
            // when creating the connection fails below.
            removeDeviceIdTimeout(connection);

            if (authConn == null) {
                LogUtil.i(TAG, "auth connection not exist,create new connection");
                authConn = createAuthConnByTransChannel(connection, true);
            }
            if (authConn == null) {
                LogUtil.e(TAG, "create auth conn fail");
                bigDataErrorInfo.updateErrorInfo(connection, "handleReceiveDeviceId authConn = null");
                return;
            }

            // The local device info is read again for every packet, so changes made since the last
            // verify reach the auth connection.
            mLocalDeviceInfo = DeviceInfo.getLocalInstance(mContext);

            authConn.updateLocalDeviceInfo(mLocalDeviceInfo);
            authConn.setConnection(connection);
            authConn.handleReceiveDevId(authData.seq, authData.flags, authData.data);

            int connType = connection.getType();
            // For these three exact types a stored device whose root key index equals the peer's
            // skips full verification. A differing index or no stored device goes through the
            // pause check first.
            if (connType == 100663296 || connType == 134217728
                    || connType == 117440512) {
                DeviceInfo device = mDeviceVerifyListener.getDeviceInfo(authConn.getDeviceUdid()).orElse(null);
                if (null != device) {
                    boolean isEqual = device.getExistRootKeyIdx() == authConn.getPeerExistRootKeyIndex();
                    LogUtil.d(TAG, "handleReceiveDeviceId device index:" + device.getExistRootKeyIdx()
                            + " remote index:" + authConn.getPeerExistRootKeyIndex());
                    if (isEqual) {
                        simpleVerifyProgress(device, connection, authConn);
                        bigDataErrorInfo.addErrorInfo(connection, "simpleVerifyProgress");
                        return;
                    } else {
                        LogUtil.d(TAG, "device is not verified, start to verify");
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

            // Flag 1 is the client path that starts verification; any other value is the server
            // path, which only posts follow-up work to the verify handler.
            if (authData.flags == 1) {
                if (authConn.getConnectionState() == 4) {
                    LogUtil.i(TAG, "onDataReceived:auth pass,no need to call verify again");
                    return;
                }

                // Zero means the queued request and the connection share no auth type, or there is
                // no queued task or common type; nothing is verified then.
                byte authType = getCurrentAuthType(connection, authConn);
                if (authType == 0) {
                    LogUtil.e(TAG, "not get valid auth type");
                    return;
                }

                // Report key from the verify seq of this connection
                long seq =getVerifySeqByKey(getMapKeyByConnection(connection, false));
                WiFiReportKey reportKey =new WiFiReportKey(String.valueOf(seq),"verify");
                LogUtil.d(TAG," revice  003 package  reported seq: "+seq);
                // With device id type version 1 the device id exchange takes two rounds. The first
                // packet only sends this side's uuid and sets the ack flag. The next one clears it
                // and verifies with a fresh global seq instead of authData.seq.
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
                        // The log prints the report seq, not verifySeq.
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
                mVerifyHandler.post(new VerifyHandlerTask(SERVICE_NEXT));
                mVerifyHandler.post(new InitRunnable(LOCALDEVICE_REFRESH));
            }
        }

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

        // The pin comes from the head task of the wait queue for this connection key and is ""
        // when the key, queue or task is missing. Only coap-category connections fall back to the
        // auth code of the cloud device id.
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

        // The queued task's type is checked against the connection's own types. Zero from the task
        // means "any", and a nonzero request is kept whole if at least one bit overlaps. Example:
        // request 0x3 with local 0x1 returns 0x3, while request 0x2 with local 0x5 returns 0.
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

            // The 0xd mask keeps bits 0x1, 0x4 and 0x8 and drops 0x2. Example: getAuthType() of
            // 0x7 gives 0x5, and chooseAuthType then returns 1.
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

        // Picks the lowest set bit, so 1 wins over 2, 4 and 8. Example: 0xc gives 4. Input from
        // getCurrentAuthType never has bit 0x2 set, so 2 is not returned on that path.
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

        // Finishes the verify from stored data without a new exchange. The transport address
        // matching the exact connection type is refreshed, and the stored session key and p2p MAC
        // are given to the auth connection before receiveCloseAck(device) completes it.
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
                // -1 means no TCP port; then neither the session port nor discovery type 14 is
                // set.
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
            // The listener receives the device even when no field above changed.
            mDeviceVerifyListener.updateDeviceInfo(device);
        }

        private void removeDeviceIdTimeout(IConnection connection) {
            if (null == connection) {
                LogUtil.e(TAG, "removeDeviceIdTimeout: connection null");
                return;
            }

            int connType = connection.getType();
            // This list has one more type than the pause and verify checks; any other type never
            // has a timeout to clear.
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
                Object obj = deviceIdTimeoutMap.get(key);
                if (obj != null) {
                    LogUtil.i(TAG, "removeDeviceIdTimeout " + DeviceInfoUtils.toBehindHalfStrForPrint(key));
                    // The stored token must be the same object the timeout message was posted
                    // with; otherwise removeMessages matches nothing and the timeout still fires.
                    mVerifyHandler.removeMessages(AUTH_DEVICEID_TIMEOUT, obj);
                    deviceIdTimeoutMap.remove(key);
                } else {
                    LogUtil.e(TAG, "removeDeviceIdTimeout null");
                }
            } finally {
                writeLock.unlock();
            }
        }

        // A result of 0 or a null key reports nothing. -1, -2, -3, -4 and -6 map to 500067,
        // 500068, 500069, 500070 and 500071. Any other nonzero value, for example -5, is reported
        // as 500046 "other error".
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
}
