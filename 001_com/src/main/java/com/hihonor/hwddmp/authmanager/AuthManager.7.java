package com.hihonor.hwddmp.authmanager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Base64;

import com.hihonor.hwddmp.authmanager.authconnection.CommonAuthConnection;
import com.hihonor.hwddmp.authmanager.bluetooth.SessionKey;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.ddmpdfx.EventType;
import com.hihonor.hwddmp.ddmpdfx.FaultReporter;
import com.hihonor.hwddmp.ddmpdfx.FaultType;
import com.hihonor.hwddmp.ddmpdfx.WiFiReportKey;
import com.hihonor.hwddmp.ddmpdfx.WifiDateReport;
import com.hihonor.hwddmp.deviceinfo.DeviceIdInterface;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.VerifyCallback;
import com.hihonor.hwddmp.devicemonitor.MLinkMqttMonitor;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.discover.IgnoredSsidManager;
import com.hihonor.hwddmp.discover.MLinkCoapDeviceKeepalive;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import unnamed.DeviceChangeConsumer;
import unnamed.VerifyHandlerTask;

/**
 * Runs device verification across the BR, Wi-Fi, CoAP and MQTT paths. readLock and writeLock guard
 * mCommonAuthConnMap and mVerifyPauseQueue.
 */
public class AuthManager implements Handler.Callback {

    private Handler handerSelfFindingTimer;

    private IDeviceVerifyListener mDeviceVerifyListener;

    private final Lock readLock = keyLock.readLock();

    private final Lock writeLock = keyLock.writeLock();

    private Context mContext = null;

    private DoubleHashMap mCommonAuthConnMap = new DoubleHashMap();

    private HashMap<String, Queue<VerifyTask>> mVerifyPauseQueue = new HashMap<>();

    private Handler mVerifyHandler;

    private DeviceInfo mLocalDeviceInfo;

    private SharedPreferences mSharedPreferences;

    private HashMap<String, MLinkMqttMonitor.CloudDevChangedInfo> cloudDeviceExtInfoMap = new HashMap<>();

    /**
     * The repo device is found by comparing its short device id with the discovered device's id
     * hash. Returns false when there is no repo entry, no active connection list, or no BR
     * connection.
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
        // The method returns true both when no verify is needed and when a type 3 verify is queued
        // under the BR MAC.
        if (!isNeedVerifyAndNotify(3, info, mCallback)) {
            LogUtil.i("AuthManager", new String[]{"no need to verify again"});
            return true;
        }
        long authSeq = GlobalSeq.getSeq(false);
        LogUtil.i("AuthManager", new String[]{"verifyDevice:start verify device:auth seq is" + authSeq});
        offerVerifyWaitQueue(targetDevice.getBrMac(), authSeq, info, mCallback, (byte) 1, null);
        return true;
    }

    private void saveCloudDevListToRepo() {
        LogUtil.i("AuthManager", new String[]{"saveCloudDevListToRepo"});
        for (String cloudId : cloudDeviceExtInfoMap.keySet()) {
            MLinkMqttMonitor.CloudDevChangedInfo devInfo = cloudDeviceExtInfoMap.get(cloudId);
            if (devInfo == null) {
                LogUtil.e("AuthManager", "saveCloudDevListToRepo devInfo null");
                continue;
            }
            String udid = devInfo.getUdid();
            // Entries with no info or an empty udid are skipped, so the listener only receives
            // devices that have a udid.
            if (TextUtils.isEmpty(udid)) {
                LogUtil.e("AuthManager", "saveCloudDevListToRepo udid null");
                continue;
            }
            DeviceInfo newDevInfo = buildDevice(devInfo);
            mDeviceVerifyListener.updateDeviceInfo(newDevInfo);
        }
    }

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
        // Only a 16-byte key is stored. It is written as a 32-character hex string before
        // encryption.
        if (key == null || key.length != 16) {
            LogUtil.e("AuthManager", "saveSessionKey key invalid:" + (key == null ? 0 : key.length));
            return;
        }
        Set<String> valueSet = new HashSet<>();
        String indexStr = "session_index:" + String.valueOf(sessionKey.getIndex());
        valueSet.add(indexStr);
        String timeStr = "time:" + String.valueOf(System.currentTimeMillis());
        valueSet.add(timeStr);

        // Element 0 of the result is stored as the IV and element 1 as the encrypted key, both
        // Base64 without line breaks.
        byte[][] encryptedData = CommonUtils.encrypt(CommonUtils.byteArrayToHexString(key).getBytes());
        if (encryptedData == null) {
            LogUtil.e("AuthManager", "encrypt key fail");
            return;
        }
        String ivStr = "session_key_iv:" + Base64.encodeToString(encryptedData[0], Base64.NO_WRAP);
        valueSet.add(ivStr);
        String keyStr = "session_key:" + Base64.encodeToString(encryptedData[1], Base64.NO_WRAP);
        valueSet.add(keyStr);
        // The preference key uses the udid's hashCode, which may be negative, for example
        // "udid:-12345". The raw udid does not appear in the key.
        String udidHash = String.valueOf(udid.hashCode());
        LogUtil.i("AuthManager", new String[]{"putStringSet udid:" + CommonUtils.toSecureStringDeviceID(udid)
                + ", hash:" + udidHash});
        // commit() writes synchronously, so the key is on disk before this method returns.
        mSharedPreferences.edit().putStringSet("udid:" + udidHash, valueSet).commit();
    }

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
        // CoAP keepalive is cleaned for the stored IP only when the known device currently has
        // discovery type 7.
        if (!oldDevInfo.hasDiscoveryType(7)) {
            LogUtil.w("AuthManager", "coap not online");
            return;
        }
        MLinkCoapDeviceKeepalive mLinkCoapDeviceKeepalive = MLinkCoapDeviceKeepalive.getInstance();
        mLinkCoapDeviceKeepalive.cleanMLinkCoap(oldDevInfo.getDeviceIp());
    }

    private void startCloudDevListVerify(String cloudDevId) {
        boolean isForceVerify = false;
        // The preference holds the decimal hashCode of the last cloud device id, not the id
        // itself. A missing or different value forces re-verification of every eligible device,
        // and the new hash is committed first.
        String preDevId = mSharedPreferences.getString("cloudDevId", "");
        LogUtil.i("AuthManager", new String[]{"localHash:" + cloudDevId.hashCode() + ", preHash:" + preDevId});
        if (TextUtils.isEmpty(preDevId) || !preDevId.equals(String.valueOf(cloudDevId.hashCode()))) {
            LogUtil.i("AuthManager", new String[]{"local cloud device id changed, pre:" + preDevId});
            isForceVerify = true;
            mSharedPreferences.edit().putString("cloudDevId",
                    String.valueOf(cloudDevId.hashCode())).commit();
        }
        // Devices of type 7 and offline devices are skipped. Online devices whose status is not 2
        // are reported as subscription faults instead of being verified.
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
        // The local device info is refreshed on each call before the connection lookup.
        mVerifyHandler.post(new VerifyHandlerTask(2));
        mLocalDeviceInfo = DeviceInfo.getLocalInstance(mContext);
        CommonAuthConnection mqttAuthConn = getAuthConnByPublishInfo(publishInfo, false);
        boolean accountIdChanged = isAccountIdChanged(publishInfo);
        // Nothing is queued while a connection in state 4 exists and the account id has not
        // changed. A changed account id forces a new verify even on a connected link.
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
        // The sequence is taken before the auth code is checked, so even the invalid-code failure
        // is reported under its own report key.
        long authSeq = GlobalSeq.getSeq(false);
        LogUtil.i("AuthManager", new String[]{"enter Mqtt Verify seq:" + authSeq});
        WiFiReportKey nearbyWiFiDateReportKey = new WiFiReportKey(String.valueOf(authSeq), "verify");
        WifiDateReport.getInstance().save(nearbyWiFiDateReportKey, cloudDevInfo.getUdid());
        String productId = cloudDevInfo.getProductId();
        String devName = cloudDevInfo.getDevName();
        WifiDateReport.getInstance().reportEntrance(nearbyWiFiDateReportKey, mContext, productId, devName);
        // The auth code must have at least six characters, because only its last six become the
        // pin. For example, "ABCDEFGH" yields "CDEFGH", which encodes to "Q0RFRkdI". A shorter
        // code is reported as failure 500084 and nothing is queued.
        if (authCode.length() < 6) {
            LogUtil.e("AuthManager", "invalid auth code");
            WifiDateReport.getInstance().reportFailed(nearbyWiFiDateReportKey, mContext, 500084,
                    "auth code id length is less than 6");
            return false;
        }
        // the last six characters of the auth code, Base64 encoded, serve as the pin
        String authCodeId = Base64.encodeToString(authCode.substring(authCode.length() - 6)
                .getBytes(), Base64.NO_WRAP);
        mVerifyHandler.post(new VerifyHandlerTask(1));
        mLocalDeviceInfo = DeviceInfo.getLocalInstance(mContext);
        PublishInfo publishInfo = new PublishInfo();
        publishInfo.setCloudDevId(cloudDevInfo.getCloudDeviceId());
        publishInfo.setType(8);
        publishInfo.setProductId(cloudDevInfo.getProductId());
        CommonAuthConnection commonAuthConn = getAuthConnByPublishInfo(publishInfo, false);
        // An existing connection in state 4 is reused unless a forced verify was requested. The
        // device is then marked online with discovery type 8 instead of starting a new verify.
        if (commonAuthConn != null
                && commonAuthConn.getConnectionState() == 4
                && !isNeedForceVerify) {
            if (commonAuthConn.getConnectionState() == 4) {
                LogUtil.i("AuthManager", new String[]{"verify success,no need to verify again"});
                WifiDateReport.getInstance().reportSuccess(nearbyWiFiDateReportKey, mContext);
                DeviceInfo existedDevInfo = mDeviceVerifyListener.getDeviceInfo(cloudDevInfo.getUdid())
                        .orElse(null);
                existedDevInfo.setDiscoveryType(8, true);
                existedDevInfo.setDeviceOnline(true);
                mDeviceVerifyListener.updateDeviceInfo(existedDevInfo);
            }

            return false;
        }
        LogUtil.i("AuthManager", new String[]{"start verify with mqtt"});
        // MQTT verifies are queued with auth type 4 and carry the derived pin. The other paths
        // here queue auth type 1 with no pin, while paused tasks keep their own type and pin.
        offerVerifyWaitQueue(getMapKeyByPublishInfo(publishInfo), authSeq, publishInfo, mInnerVerifyCallback,
                (byte) 4, authCodeId);
        return true;
    }

    private void startPausedDeviceVerify(String uniqueIdentifier, boolean failedFlag) {
        LogUtil.i("AuthManager", new String[]{"enter startPausedDeviceVerify"});
        Queue<VerifyTask> verifyTaskQueue = null;
        // The whole paused queue is detached from the map under the write lock and then processed
        // outside it. Tasks paused for this identifier after this point start a new queue.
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
        if (verifyTaskQueue == null) {
            LogUtil.i("AuthManager", new String[]{"no paused verify task"});
            // With no paused tasks, a failure is still passed on to the listener when failedFlag
            // is set.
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
            // Each resumed task gets a fresh sequence and report key rather than reusing the one
            // it was paused with.
            long authSeq = GlobalSeq.getSeq(false);
            WiFiReportKey nearbyWiFiDateReportKey = new WiFiReportKey(String.valueOf(authSeq), "verify");
            WifiDateReport.getInstance().save(nearbyWiFiDateReportKey, publishInfoEntity.getDeviceIdHash());
            int type = publishInfoEntity.getType();
            LogUtil.i("AuthManager",
                    new String[]{"start paused device Verify Progress seq:" + authSeq + "." + "Verify type:" + type});
            VerifyCallback callback = task.getCallback();
            byte authType = task.getAuthType();
            String authCodeId = task.getPin();
            // Type 6 tasks are queued under their SSID, type 7 under their IP and type 8 under
            // their cloud device id. Any other type stops processing.
            switch(type) {
                case 6:
                    if (!isNeedVerifyAndNotify(type, publishInfoEntity, callback)) {
                        LogUtil.i("AuthManager", new String[]{"paused ap verify "
                                + CommonUtils.toSecureStringDeviceID(publishInfoEntity.getSsid())
                                + " no need to verify again"});
                        return;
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
                        return;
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
                        return;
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

    private boolean startWifiDeviceVerify(PublishInfo info) {
        LogUtil.i("AuthManager", new String[]{"auth type wifi:startWifiDeviceVerify"});
        long seq = GlobalSeq.getSeq(false);
        PublishInfo publishInfo = new PublishInfo();
        publishInfo.setType(1);
        // A timer message with what=1, arg1=1 and the IP is sent only when both the handler and
        // the IP are present.
        if (handerSelfFindingTimer != null && info.getIp() != null) {
            LogUtil.d("AuthManager", "handerSelfFindingTimer: wifi verify start");
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = info.getIp();
            msg.arg1 = 1;
            handerSelfFindingTimer.sendMessage(msg);
        } else {
            LogUtil.e("AuthManager", "handerSelfFindingTimer is null");
        }
        // The wait-queue entry uses a new type 1 PublishInfo keyed by IP, and it is queued before
        // the bus verify call is made.
        offerVerifyWaitQueue(info.getIp(), seq, publishInfo, mInnerVerifyCallback, (byte) 1, null);
        return BusManager.verifyDevice(info.getIp(), info.getPort());
    }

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
        // The lookup happens under the read lock. The connection is then cleared and given the new
        // session key outside any lock before being put back under the write lock.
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
        mqttAuthConn.clear();
        mqttAuthConn.setSessionKey(sessionKey);
        writeLock.lock();
        try {
            mCommonAuthConnMap.put(cloudDevId, false, mqttAuthConn);
        } finally {
            writeLock.unlock();
        }
    }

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
            // Devices of type 7 are rebuilt from the cloud data and skip the merge below.
            if (devInfo.getDevType() == 7) {
                DeviceInfo newDevInfo = buildThirdDevice(devInfo);
                mDeviceVerifyListener.updateDeviceInfo(newDevInfo);
                continue;
            }
            DeviceInfo oldDevInfo = mDeviceVerifyListener.getDeviceInfo(udid).orElse(null);
            DeviceInfo newDevInfo = oldDevInfo;
            if (newDevInfo == null) {
                LogUtil.i("AuthManager", new String[]{"updateDevice new device"});
                // An unknown device is created with the udid as both its ids. It also gets the
                // udid as network id below.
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
            // A device that is offline or not in status 2 loses discovery type 8 and its MQTT auth
            // connection. It is marked offline only when no other discovery type remains.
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

    private void updateIgnoredLongSsidList() {
        if (mContext == null) {
            LogUtil.e("AuthManager", "mContext is null");
            return;
        }
        // A new set is built on every call and handed to IgnoredSsidManager for both memory and
        // shared preferences.
        ArraySet<String> ignoredLongSsidSet = new ArraySet<>();
        cloudDeviceExtInfoMap.forEach(new DeviceChangeConsumer(this, ignoredLongSsidSet));
        IgnoredSsidManager.getInstance().updateIgnoredSsidListMemoryAndSp(mContext, ignoredLongSsidSet);
    }

}
