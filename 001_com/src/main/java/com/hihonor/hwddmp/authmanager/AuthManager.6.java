package com.hihonor.hwddmp.authmanager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.authconnection.CommonAuthConnection;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.ddmpdfx.EventType;
import com.hihonor.hwddmp.ddmpdfx.FaultReporter;
import com.hihonor.hwddmp.ddmpdfx.FaultType;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.ddmpdfx.WiFiReportKey;
import com.hihonor.hwddmp.ddmpdfx.WifiDateReport;
import com.hihonor.hwddmp.deviceinfo.BasicInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.VerifyCallback;
import com.hihonor.hwddmp.devicemonitor.MLinkMqttMonitor;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

/**
 * Auth Manager implementation;
 *
 */
public class AuthManager implements Handler.Callback {
    private final Lock readLock = keyLock.readLock();

    private final Lock writeLock = keyLock.writeLock();

    private Context mContext = null;

    private DoubleHashMap mCommonAuthConnMap = new DoubleHashMap();

    private HashMap<String, Queue<VerifyTask>> mVerifyWaitQueue = new HashMap<String, Queue<VerifyTask>>();

    private HashMap<String, String> mVerifyQueueInProgress = new HashMap<>();

    private IDeviceVerifyListener mDeviceVerifyListener;

    private SharedPreferences mSharedPreferences;

    private Handler mVerifyHandler;

    private ArrayList<PublishInfo> mCoapWaitQueue = new ArrayList<PublishInfo>();

    private HashMap<String, Object> objectHashMap = new HashMap<String, Object>();

    private Handler handerSelfFindingTimer;

    private HashMap<String, MLinkMqttMonitor.CloudDevChangedInfo> cloudDeviceExtInfoMap = new HashMap<>();

    private final Object cloudDeviceLock = new Object();

    private final Object pausedCoapLock = new Object();

    private AuthTypeMap mAuthTypeMap = new AuthTypeMap();

    private ReportConstructErrorType mReportConstructErrorType = DeviceInfoUtils.getReportElements();

    private interface VerifyCallbackInner extends VerifyCallback{
        @Override
        public void onDeviceVerifyPass(BasicInfo info) throws RemoteException;
        @Override
        public void onDeviceVerifyFail(String msg) throws RemoteException;
        public void onDeviceVerifyPassInner(int type, DeviceInfo deviceInfo);
    }

    /**
     * Inner callbacks receive the auth type and the full DeviceInfo. Other callbacks receive only
     * node id, name and type id. A RemoteException from them is logged, not rethrown.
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
                // The auth type is recorded before the remote call, so it is kept even if the
                // callback throws.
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
        if (tempPublishInfo == null || TextUtils.isEmpty(tempPublishInfo.getIp())) {
            LogUtil.e("AuthManager", "offerCoapWaitQueue info invalid");
            return;
        }
        synchronized (pausedCoapLock) {
            boolean isExist = false;
            // Entries are deduplicated by IP: the first entry for an IP stays and later ones are
            // dropped. Null entries are skipped, not removed.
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
            // The size is logged even when the entry was a duplicate and was not added.
            LogUtil.i("AuthManager", "offerCoapWaitQueue:" + DeviceInfoUtils.toBehindHalfStrForPrint(
                tempPublishInfo.getIp()) + " size:" + mCoapWaitQueue.size());
        }
    }

    /**
     * 新建device链接等待队列
     */
    private void offerVerifyWaitQueue(String connKey, long seq, PublishInfo publishInfo,
            VerifyCallback callback, byte verifyType, String destType) {
        // A seq of -1 marks an invalid sequence number. The task is rejected before any lock is
        // taken.
        if (TextUtils.isEmpty(connKey) || seq == -1 || callback == null) {
            LogUtil.e("AuthManager", "key is null or seq or callback is invalid");
            notifyVerifyFail(callback, "key or seq or callback is invalid");
            return;
        }
        LogUtil.i("AuthManager", "offer queue:seq is " + Long.toString(seq));
        writeLock.lock();
        try {
            // All tasks for one connKey share one queue. Only the first task opens a connection;
            // later tasks wait until its pass or fail drains the whole queue.
            Queue<VerifyTask> queue = mVerifyWaitQueue.get(connKey);
            if (queue == null) {
                LogUtil.i("AuthManager", "new linked list");
                queue = new LinkedList<VerifyTask>();
            }
            VerifyTask d = new VerifyTask(connKey, seq, publishInfo, callback, verifyType, destType);
            queue.offer(d);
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
                    // On this path the queue holds only this task, so notifying this one callback
                    // covers every waiter. Removing the entry lets the next offer start again from
                    // size 1.
                    mVerifyWaitQueue.remove(connKey);
                    //提前消耗掉的，需要为其记一个verifyfail 回调
                    notifyVerifyFail(callback, "create connection for verification fail");
                } else {
                    //Added time limit
                    if (mVerifyHandler.hasMessages(1001, connKey)) {
                        LogUtil.i("AuthManager", "remove message:" + DeviceInfoUtils.toBehindHalfStrForPrint(connKey));
                        mVerifyHandler.removeMessages(1001, connKey);
                    }
                    // The exact connKey instance is kept so that pollVerifyTaskList can pass it to
                    // removeMessages. Handler matches a message's obj by reference, so an equal
                    // but different String would leave the 1001 timeout pending.
                    objectHashMap.put(connKey, connKey);
                    Message msg = Message.obtain(mVerifyHandler, 1001, connKey);
                    int type = publishInfo.getType();
                    if (type == 6 || type == 8 || type == 7) {
                        // Both branches post the 1001 timeout after 15000 ms. Only types 6, 7 and
                        // 8 log the start of timing.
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
     * Order matters: notify the self-finding timer, report the fault, take the queue (cancelling
     * the timeout), close the socket, then fail every waiter. Only after that is the device's
     * discovery type updated and paused verification resumed.
     */
    private void onDeviceVerifyFail(String key, String msg) {
        if (TextUtils.isEmpty(key)) {
            LogUtil.e("AuthManager", "onDeviceVerifyFail: key null");
            return;
        }
        if (handerSelfFindingTimer != null) {
            LogUtil.d("AuthManager", "handerSelfFindingTimer: verify fail");
            // Message 3 carries the connection key as obj and the failure text under "reason".
            Message message = Message.obtain();
            message.what = 3;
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
        // Polling here also cancels the pending 1001 timeout for this key, so that message cannot
        // fire after the failure is handled.
        Queue<VerifyTask> queue = pollVerifyTaskList(key);
        if (null != mReportConstructErrorType) {
            mReportConstructErrorType.reportDBSTransportErrro(ReportEvent.SecurityExceptionErrorCode.DEVICE_VERIFY_FAILED
                .getErrorCode(), "AuthManager");
        }
        //close connection socket
        String deviceUdid = "";

        // The read lock covers only the map lookup. Closing the socket runs outside any lock.
        readLock.lock();
        CommonAuthConnection connection;
        try {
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
        // The in-progress entry is removed whether or not a queue exists for the key.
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
            // Every waiting task gets the failure. The drained queue stays mapped under the key,
            // so the next offer for this key sees size 1 and opens a new connection.
            while (!queue.isEmpty()) {
                VerifyTask task = queue.poll();
                if (task == null) {
                    continue;
                }
                notifyVerifyFail(task.getCallback(), msg);
                long seq = task.getSeq();
                LogUtil.i("AuthManager", "onDeviceVerifyFail: " + seq);
                PublishInfo publishInfo = task.getPublishInfo();
                if (checkWifiPublishInfo(publishInfo)) {
                    WiFiReportKey wifiReportKey = new WiFiReportKey(String.valueOf(seq),
                        "verify");
                    WifiDateReport.getInstance().reportSuccess(wifiReportKey, mContext);
                }
                // The type is taken from the last task's PublishInfo only. It stays -1 if that
                // task had none.
                if (queue.isEmpty() && publishInfo != null) {
                    type = publishInfo.getType();
                    LogUtil.i("AuthManager", "onDeviceVerifyFail publish type:" + type);
                }
            }
            // A paused verification returns here. It neither clears the discovery type nor resumes
            // other paused verifications.
            if ("verify pause".equals(msg)) {
                LogUtil.e("AuthManager", "verify pause, no need verify continue");
                return;
            }
            // 首连失败
            if (peekDeviceUdid != null) {
                LogUtil.i("AuthManager",
                    "first verify task fail:" + CommonUtils.toSecureStringDeviceID(peekDeviceUdid) + ", size:" + mVerifyQueueInProgress
                        .size());
                // The udid recorded for the in-progress verification takes precedence over the one
                // read from the connection.
                deviceUdid = peekDeviceUdid;
            }
        } finally {
            writeLock.unlock();
        }
        if (peekDeviceUdid == null) {
            LogUtil.e("AuthManager", TextBuilders.appendToString(key,
                new StringBuilder("VerifyFail: mVerifyQueueInProgress not contains:")));
            // For type 8 with no udid from any connection, the udid comes from the cloud device
            // info stored under the same key.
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
        boolean isCloudOnline = isDeviceCloudOnline(type, key);
        DeviceInfo device = (DeviceInfo) mDeviceVerifyListener.getDeviceInfo(deviceUdid).orElse(null);
        // The discovery type is cleared only when it is known and the device is not still online
        // through the cloud.
        if (device != null && type != -1 && !isCloudOnline) {
            LogUtil.e("AuthManager", "onDeviceVerifyFail: set type " + type + " false");
            device.setDiscoveryType(type, false);
        }
        startPausedDeviceVerify(deviceUdid, true);
    }

    /**
     * Resolves every task queued under key with one result. It then clears the in-progress entry
     * and resumes paused verification for that udid.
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
            // The keepalive is created once per pass, not once per queued task.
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
                    // Every non-inner callback is notified individually.
                    notifyVerifyPass(authType, task.getCallback(), deviceInfo);
                }
            }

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
        // Resuming runs after the write lock is released and only when a udid was in progress for
        // this key.
        startPausedDeviceVerify(deviceUdid, false);
    }

    private int openWifiAuthPort(DeviceInfo device) {
        int busPort = BusManager.startBus(mContext, device, mWifiVerifyListener);

        // Any negative port from BusManager is reported as -1.
        if (busPort < 0) {
            LogUtil.e("AuthManager", "startMonitor fail, busPort error");
            busPort = -1;
        }
        return busPort;
    }

    /**
     * Returns the live queue without removing it from mVerifyWaitQueue; callers drain it in place.
     * A null key or unknown key gives null. Any pending timeout for the key is cancelled even when
     * no queue exists.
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
                mVerifyHandler.removeMessages(1001, time);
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
     * Returns null on any failure. A null callback gets no notification. A null deviceInfo or a
     * null address notifies the callback before returning.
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
     * Session keys are stored as "udid:" plus the String hash of the udid. For example,
     * "abc".hashCode() is 96354, giving "udid:96354". A negative hash keeps its minus sign.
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

            // Keys starting with "cloudDevId" are never touched.
            if (spValue.getKey().startsWith("cloudDevId")) {
                LogUtil.i("AuthManager", "removeSavedSessionKey CLOUD_DEV_ID:" + spValue.getKey());
                continue;
            }

            if (!spValue.getKey().startsWith("udid:")) {
                LogUtil.e("AuthManager", "removeSavedSessionKey invalid key:" + spValue.getKey());
                // Keys that are neither cloud ids nor session keys are deleted as the loop passes
                // them.
                mSharedPreferences.edit().remove(spValue.getKey()).commit();
                continue;
            }

            // 5 is the length of the "udid:" prefix.
            String spHashUdid = spValue.getKey().substring(5);
            if (TextUtils.isEmpty(spHashUdid)) {
                LogUtil.e("AuthManager", "removeSavedSessionKey spHashUdid null");
                mSharedPreferences.edit().remove(spValue.getKey()).commit();
                continue;
            }

            if (spHashUdid.equals(String.valueOf(udid.hashCode()))) {
                LogUtil.i("AuthManager", "removeSavedSessionKey");
                mSharedPreferences.edit().remove(spValue.getKey()).commit();
                // Only the first matching key is removed. Keys after it are not swept.
                break;
            }
        }
    }

    /**
     * An error of 0 means no failure and does nothing. Codes -1 to -7 map to specific messages and
     * codes; any other value maps to 500046. connectAddr is used as the queue key for
     * onDeviceVerifyFail, so it must match the key used when the task was offered.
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

}
