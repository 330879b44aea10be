package com.hihonor.hwddmp.service;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.database.DbOpenHelper;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.devicemonitor.BrMonitor;
import com.hihonor.hwddmp.devicemonitor.BrMonitorST;
import com.hihonor.hwddmp.devicemonitor.CoapMonitor;
import com.hihonor.hwddmp.powerkit.PowerKitRequester;
import com.hihonor.hwddmp.servicebus.superbroadcast.BleSuperBroadcastManager;
import com.hihonor.hwddmp.servicebus.superbroadcast.SuperBroadcastType;
import com.hihonor.hwddmp.superbroadcast.ISuperBroadcastListener;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.DeviceConfig;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceMonitorService extends Service implements PowerKitRequester {
    private DeviceRepository deviceRepo;

    private DeviceInfo localDeviceInfo;

    private AuthManager mAuthManager;

    private MonitorStrategy mMonitorStrategy;

    private final Object foundDevMapLock = new Object();

    private final Object selfFindingLock = new Object();

    private final Object stSwitchLock = new Object();

    private final Object lock = new Object();

    private final Object refreshListenerLock = new Object();

    private List<IDeviceRefreshListener> refreshListenerList = new ArrayList<>();

    private final Object seqLock = new Object();

    private CoapMonitor mCoapMonitor = null;

    private BrMonitorST mBrMonitorST = null;

    private Context context = null;

    private Handler handler = null;

    private Handler handlerOnline = null;

    private long lastCoaptime = -1L;

    private ReportConstructErrorType mReportConstructErrorType = null;

    // Self find monitor switch
    private boolean swSwitchEnabledFlag = false;

    private boolean honorAccountReadyFlag = true;

    private HashMap<String, ISuperBroadcastListener> mBroadcastListenerMap = new HashMap<>();

    private BleSuperBroadcastManager mBleSuperBroadcastManager = null;

    private LinkedHashMap<String, SuperBroadcastType> notifyMap = new LinkedHashMap<>();

    private Map<String, NodeInfo> mBleNodeInfoMap = new HashMap<>();

    private Map<String, NodeInfo> mWlanNodeInfoMap = new HashMap<>();

    private SelfFindingMonitor selfFindingMonitor = null;

    /**
     * SEQ_MASK, MAX_BYTE and IGNORE_NUM only drive the window in judgeSeq; changing one without
     * the others shifts which sequence numbers count as stale.
     */
    private int SEQ_MASK = 255;

    private int MAX_BYTE = 256;

    private int IGNORE_NUM = 3;

    private boolean bleMonitorInitialized = false;

    private boolean judgeBroadcastStatus(String packageName, SuperBroadcastType type) {
        // Everything here runs under notifyMap, so queuing a package and notifyAllRequest draining
        // the queue cannot interleave.
        synchronized (notifyMap) {
            // Local copy, so the null check and isBroadcasting act on the same reference.
            BleSuperBroadcastManager mBleSuperBroadcastManager = this.mBleSuperBroadcastManager;
            if (mBleSuperBroadcastManager != null && mBleSuperBroadcastManager.isBroadcasting()) {
                Utils.logi("DeviceMonitorService", "judgeBroadcastStatus: ble is busy!");
                // Only the first queued type per package is kept; a later request from the same
                // package while busy does not replace it.
                if (notifyMap.get(packageName) == null) {
                    notifyMap.put(packageName, type);
                }
                // A false result means the package is queued in notifyMap and gets onEnable later
                // from notifyAllRequest.
                return false;
            }
            // Throttling applies only when CoAP is the sole path, with Bluetooth off and Wi-Fi
            // connected; in every other state the request passes.
            if (!FactorChangeMonitor.isBluetoothStateOn() && FactorChangeMonitor.isWifiNetworkConnected()) {
                Utils.logi("DeviceMonitorService", "judgeBroadcastStatus: only coap working");
                // -1 marks that no CoAP broadcast has gone out yet, so the first one never waits.
                if (lastCoaptime == -1L) {
                    Utils.logi("DeviceMonitorService", "judgeBroadcastStatus: coap first broadcast!");
                    lastCoaptime = System.currentTimeMillis();
                    Message message = Message.obtain();
                    message.what = 3;
                    handlerSelfFinding.sendMessageDelayed(message, 1500L);
                    return true;
                }
                // CoAP broadcasts are spaced at least 1.5 s apart
                if (System.currentTimeMillis() - lastCoaptime < 1500L) {
                    Utils.logi("DeviceMonitorService", "judgeBroadcastStatus: coap is busy!");
                    if (notifyMap.get(packageName) == null) {
                        notifyMap.put(packageName, type);
                    }
                    return false;
                }
                // The timestamp is taken only on accepted broadcasts, so rejected attempts do not
                // push the 1.5 s window forward.
                lastCoaptime = System.currentTimeMillis();
                Message message = Message.obtain();
                message.what = 3;
                handlerSelfFinding.sendMessageDelayed(message, 1500L);
                return true;
            }
            return true;
        }
    }

    private boolean judgeDevAndSeq(byte seq, String udidHash) {
        // The read, the comparison and the update run under seqLock, so two broadcasts from one
        // device cannot both pass against the same old sequence.
        synchronized (seqLock) {
            DeviceInfo info = getDeviceInfoByUdidHash(udidHash).orElse(null);
            if (info != null && info.isDeviceOnline()) {
                byte lastBroadcastSeq = info.getLastBroadcastSeq();
                Utils.logi("DeviceMonitorService",
                        "judgeDevAndSeq:receive seq:" + (int) seq + "last seq:" + (int) lastBroadcastSeq);
                if (!judgeSeq(lastBroadcastSeq, seq)) {
                    return false;
                }
                // The stored sequence only advances when judgeSeq accepts, so a rejected repeat
                // leaves the window where it was.
                deviceRepo.updateLastBroadcastSeq(info.getDeviceUdid(), seq);
                return true;
            }
            Utils.logi("DeviceMonitorService", "judgeDevAndSeq: no device: " + udidHash);
            // A sequence from an unknown or offline device is always rejected and never stored.
            return false;
        }
    }

    private void judgeNetworkIdNeedChange() {
        int onlineDeviceCount = deviceRepo.getOnlineDeviceCount();
        LogUtil.i("DeviceMonitorService",
                new String[]{"notifyNetworkIdNeedChanged:online count is " + onlineDeviceCount});
        // The hasMessages check keeps a pending timeout from being replaced, so the 300000 ms (5
        // minutes) runs from when the count first hit zero.
        if (onlineDeviceCount == 0 && !handlerOnline.hasMessages(1001)) {
            LogUtil.i("DeviceMonitorService",
                    new String[]{"online count is 0 and msg queue not has timeout msg , send delayed msg"});
            Message message = Message.obtain(handlerOnline, 1001);
            handlerOnline.sendMessageDelayed(message, 300000L);
        }
    }

    // Accepts a newer sequence number, allowing for wrap-around of the one-byte counter
    private boolean judgeSeq(byte lastSeq, byte newSeq) {
        int mask = SEQ_MASK;
        // Masking turns the signed byte into 0..255, so a received byte of -1 compares as 255
        // rather than as a negative number.
        int last = lastSeq & mask;
        int current = newSeq & mask;
        LogUtil.e("DeviceMonitorService", "judgeSeq: last" + last + " now:" + current);
        int ignoreNum = IGNORE_NUM;
        if (last > ignoreNum) {
            return current > last || current < last - ignoreNum;
        }
        return current > last && current < MAX_BYTE - ignoreNum + last;
    }

    private static void disconnectBleNetworkingLinks(DeviceInfo info) {
        String deviceId = info.getDeviceId();
        if (DeviceConfig.deviceSupportBleNetworking(info)) {
            AuthManager.getInstance().onDisconnected(deviceId, 3, 0L);
            AuthManager.getInstance().onDisconnected(deviceId, 2, 0L);
        }
    }

    private static void updateDifferentAccountDb(boolean isOnline, DbOpenHelper helper, DeviceInfo info) {
        if (isOnline) {
            LogUtil.d("DeviceMonitorService", "Insert to database :" + helper.insertToDb(info));
        } else {
            // Going offline removes the row by udid, so the row's udid must match the one used on
            // insert.
            helper.deleteFromDb(info.getDeviceUdid());
        }
    }

    private void monitorPostRun(boolean isStart) {
        // The IP is fetched only when starting with all monitor switches on and Wi-Fi connected;
        // otherwise startMonitor gets an empty string.
        String deviceIp = isStart && FactorChangeMonitor.isAllMonitorSwitchOn() && FactorChangeMonitor.isWifiNetworkConnected()
                ? getDeviceIp() : "";
        // Local info is refreshed before the change notice so listeners read the updated values.
        localDeviceInfo.retrieve(false);
        deviceRepo.notifyDeviceInfoChange(1);
        if (isStart) {
            LogUtil.i("DeviceMonitorService", new String[]{"start monitor"});
            startMonitor(deviceIp);
        } else {
            LogUtil.i("DeviceMonitorService", new String[]{"stop monitor"});
            stopMonitor();
        }
    }

    private void notifyAllRequest() {
        synchronized (lock) {
            if (mCoapMonitor != null) {
                Utils.logi("DeviceMonitorService", "time out reset service data");
                mCoapMonitor.resetServiceData();
            }
        }
        // notifyMap is held while listeners are called, and notifyBroadcastAvailable then locks
        // mBroadcastListenerMap; code taking these two locks in the opposite order could deadlock.
        synchronized (notifyMap) {
            for (String packageName : notifyMap.keySet()) {
                notifyBroadcastAvailable(packageName);
            }
            // Cleared only after every queued package got its notification; a package queued again
            // must wait for the next drain.
            notifyMap.clear();
        }
    }

    private void notifyBroadcastAvailable(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        synchronized (mBroadcastListenerMap) {
            ISuperBroadcastListener listener = mBroadcastListenerMap.get(packageName);
            if (listener != null) {
                try {
                    listener.onEnable();
                } catch (RemoteException e) {
                    Utils.loge("DeviceMonitorService", "RemoteException: " + e.getMessage());
                }
            }
        }
    }

    private void notifyBroadcastReceiveData(String packageName, byte[] data) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        synchronized (mBroadcastListenerMap) {
            ISuperBroadcastListener listener = mBroadcastListenerMap.get(packageName);
            if (listener != null) {
                try {
                    listener.onDataReceived(data);
                } catch (RemoteException e) {
                    Utils.loge("DeviceMonitorService", "RemoteException: " + e.getMessage());
                    new ReportConstructErrorType()
                            .reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.CALLBACK_APP_DATA_ERROR.getErrorCode());
                    // A listener whose data callback throws is dropped, so later data for that
                    // package goes to the missing-listener branch; failures in onEnable do not
                    // drop it.
                    mBroadcastListenerMap.remove(packageName);
                }
            } else {
                // A missing listener is reported with the same error code as a failed callback.
                new ReportConstructErrorType()
                        .reportSuperBroadcastException(ReportEvent.SuperBroadcastErrorCode.CALLBACK_APP_DATA_ERROR.getErrorCode());
                Utils.logi("DeviceMonitorService", "notifyBroadcastReceiveData:listener is null, pkg name is :" + packageName);
            }
        }
    }

    private void notifyDeviceInfoChanged(String deviceId, int changeType) {
        deviceRepo.notifyDeviceInfoChanged(deviceId, changeType);
    }

    private void notifyDeviceOffline(String deviceId, int type) {
        LogUtil.i("DeviceMonitorService",
                new String[]{"notifyDeviceOffline devId:" + CommonUtils.toSecureStringDeviceID(deviceId) + ", type" + type});
        deviceRepo.setDevOffline(deviceId, type);
    }

    private void notifyDeviceRefreshFinished() {
        synchronized (refreshListenerLock) {
            // A failing listener is logged and skipped, so the rest still get
            // onDeviceInfoRefreshFinish.
            for (IDeviceRefreshListener listener : refreshListenerList) {
                try {
                    listener.onDeviceInfoRefreshFinish();
                } catch (RemoteException e) {
                    LogUtil.e("DeviceMonitorService", "onDeviceInfoRefreshFinish RemoteException:" + e.getMessage());
                }
            }
        }
    }

    private void notifySelfFindingMonitor(NodeInfo info) {
        if (info == null) {
            LogUtil.e("DeviceMonitorService.SelfFinding", "nodeInfo is null: notifySelfFindingMonitor");
            return;
        }
        // The field is copied once so a concurrent reset cannot null it between the check and the
        // call.
        SelfFindingMonitor selfFindingMonitor = this.selfFindingMonitor;
        if (selfFindingMonitor != null) {
            selfFindingMonitor.onReceivingNewNodeInfo(info);
            return;
        }
        LogUtil.e("DeviceMonitorService.SelfFinding", "Self finding monitor is null: notifySelfFindingMonitor");
    }

    private void onBLEStateChanged(Intent intent) {
        if (intent == null) {
            LogUtil.e("DeviceMonitorService.SelfFinding", "onBLEStateChanged: intent is null");
            return;
        }
        // A missing state extra defaults to 0 and falls to the invalid-state branch.
        int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0);
        // 12: STATE_ON, 13: STATE_TURNING_OFF
        if (state == 12) {
            LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"BLE is enabled"});
            // Checking bleMonitorInitialized under selfFindingLock keeps repeated STATE_ON events
            // from starting the BLE monitor twice.
            synchronized (selfFindingLock) {
                if (!bleMonitorInitialized) {
                    LogUtil.i("DeviceMonitorService.SelfFinding",
                            new String[]{"BLE monitor is not ready, initialize it again"});
                    startBleMonitor();
                }
            }
            sendBoadcastOnSwitchStateChanging();
        } else if (state == 13) {
            LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"BLE is being disabled"});
            SelfFindingMonitor selfFindingMonitor = this.selfFindingMonitor;
            if (selfFindingMonitor == null) {
                LogUtil.e("DeviceMonitorService.SelfFinding", "selfFindingMonitor is null");
                return;
            }
            selfFindingMonitor.onSelfFindingPathTurnedOff(false);
        } else {
            LogUtil.w("DeviceMonitorService.SelfFinding", "Invalid ble state");
        }
    }

    private void onDevPowerConnected() {
        LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"On power connected"});
        SelfFindingMonitor selfFindingMonitor = this.selfFindingMonitor;
        if (selfFindingMonitor != null) {
            selfFindingMonitor.onPowerConnected();
        } else {
            LogUtil.e("DeviceMonitorService.SelfFinding", "selfFindingMonitor is null");
        }
    }

    private void onDevPowerDisconnected() {
        LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"On power disconnected"});
        SelfFindingMonitor selfFindingMonitor = this.selfFindingMonitor;
        if (selfFindingMonitor != null) {
            selfFindingMonitor.onPowerDisconnected();
        } else {
            LogUtil.e("DeviceMonitorService.SelfFinding", "selfFindingMonitor is null");
        }
    }

    private void onDeviceVerified(DeviceInfo info, int verifyType) {
        LogUtil.i("DeviceMonitorService",
                new String[]{"before onDeviceVerified count: " + deviceRepo.getOnlineDeviceCount() + " hash: "
                + CommonUtils.getShortDeviceId(info.getDeviceUdid()) + " uuid: "
                + CommonUtils.toSecureStringDeviceID(info.getDeviceId()) + " udid: "
                + CommonUtils.toSecureStringDeviceID(info.getDeviceUdid()) + " networkid: "
                + CommonUtils.toSecureStringDeviceID(info.getNetworkId()) + " wifi: " + info.hasDiscoveryType(1)
                + " ble: " + info.hasDiscoveryType(2) + " br: " + info.hasDiscoveryType(3) + " softbusver: "
                + info.getSoftbusVersion() + " superTerminalVersion: " + info.getSuperTerminalVersion() + " T12:"
                + System.nanoTime() + " seq: " + info.getSeqNum() + " accountidhash: "
                + CommonUtils.bytesToHexString(CommonUtils.getShortCurUserIDHashBytes(info.getAccountId()))});
        if (handerSelfFindingTimer != null) {
            LogUtil.d("DeviceMonitorService", "handerSelfFindingTimer: verify finish, type:" + verifyType);
            Message message = Message.obtain();
            message.what = 2;
            // Type 2 keys the timer message by short device id and type 1 by IP; nothing is sent
            // when that value is null.
            if (verifyType == 2) {
                message.obj = CommonUtils.getShortDeviceId(info.getDeviceUdid());
                if (info.getDeviceUdid() != null) {
                    handerSelfFindingTimer.sendMessage(message);
                }
            } else if (verifyType == 1) {
                message.obj = info.getDeviceIp();
                if (info.getDeviceIp() != null) {
                    handerSelfFindingTimer.sendMessage(message);
                }
            } else {
                LogUtil.e("DeviceMonitorService", "wrong verify type:" + verifyType);
            }
        }
        String shortDeviceId = CommonUtils.getShortDeviceId(info.getDeviceUdid());
        LogUtil.i("DeviceMonitorService",
                new String[]{"Verified Check: AccountTrust: " + info.isAccountTrusted() + ", PeerSupportSelfFinding: "
                + info.isSelfFinding() + ", SelfSupportSelfFinding: " + localDeviceInfo.isSelfFinding()
                + ", Is own system:" + SystemUtils.isOwnSystem()});
        if (shortDeviceId != null && localDeviceInfo.isSelfFinding() && SystemUtils.isOwnSystem()) {
            if (verifyType == 2) {
                NodeInfo nodeInfo = new NodeInfo(shortDeviceId, info.getNodeScore(), info.isScreenUnlock(), false, true,
                        info.getSelfFindingTraceID());
                LogUtil.i("DeviceMonitorService", new String[]{"onDeviceVerified add : " + nodeInfo.toString()});
                synchronized (foundDevMapLock) {
                    Map<String, NodeInfo> mBleNodeInfoMap = this.mBleNodeInfoMap;
                    if (mBleNodeInfoMap != null) {
                        mBleNodeInfoMap.put(shortDeviceId, nodeInfo);
                    }
                }
            } else if (verifyType == 1) {
                NodeInfo nodeInfo = new NodeInfo(shortDeviceId, info.getNodeScore(), info.isScreenUnlock(), true, false,
                        info.getSelfFindingTraceID());
                LogUtil.i("DeviceMonitorService", new String[]{"onDeviceVerified add : " + nodeInfo.toString()});
                synchronized (foundDevMapLock) {
                    Map<String, NodeInfo> mWlanNodeInfoMap = this.mWlanNodeInfoMap;
                    if (mWlanNodeInfoMap != null) {
                        mWlanNodeInfoMap.put(shortDeviceId, nodeInfo);
                    }
                }
            } else {
                LogUtil.i("DeviceMonitorService", new String[]{"Verify type is not wlan or ble"});
            }
            // Sent for any verify type that reaches this branch, including types that added no
            // entry to either node map.
            Message message = Message.obtain();
            message.what = 1;
            message.obj = shortDeviceId;
            message.arg1 = verifyType;
            handlerSelfFinding.sendMessage(message);
        } else {
            LogUtil.i("DeviceMonitorService",
                    new String[]{"Verified device is not support selfFinding or account trusted"});
        }
        // Type 3 needs mBrMonitorST to be set, since it is used without a null check.
        if (verifyType == 3) {
            LogUtil.i("DeviceMonitorService", new String[]{"discovery type br"});
            mBrMonitorST.handleBrDiscoverSuccess(info.getBrMac());
            SelfFindingMonitor selfFindingMonitor = this.selfFindingMonitor;
            if (selfFindingMonitor != null) {
                selfFindingMonitor.sendHearBeatBroadCast(true);
            }
            if (BrMonitor.getInstance() != null) {
                LogUtil.i("DeviceMonitorService", new String[]{"init the brMonitor"});
                BrMonitor.getInstance().init(context, brChangeListener);
            }
        }
        // This lookup must stay before addOnlineDevice, so it reads the repository as it was and
        // onLinkChanged is raised only for a new device or a discovery type it lacked.
        DeviceInfo knownInfo = deviceRepo.getDeviceInfo(info.getDeviceId()).orElse(null);
        if (knownInfo == null || !knownInfo.hasDiscoveryType(verifyType)) {
            LogUtil.i("DeviceMonitorService", new String[]{"on link online, type is " + verifyType});
            mAuthManager.onLinkChanged(info, verifyType, true);
        }
        deviceRepo.addOnlineDevice(info);
        if (info.isNonAccountTrusted()) {
            onDifferentAccountDeviceChange(info, true);
        }
        LogUtil.i("DeviceMonitorService",
                new String[]{"onDeviceVerified device info: "
                + DeviceInfoUtils.toBehindHalfStrForPrint(info.getDeviceIp()) + "  "
                + DeviceInfoUtils.toFrontPortStrForPrint(info.getDevicePort())});
        if (info.hasDiscoveryType(8) && !info.hasDiscoveryType(7)) {
            factorChangeProc.enableMlinkCoapMonitor();
        }
        // Read after addOnlineDevice, so a count of 1 means this device is the first one online.
        int onlineDeviceCount = deviceRepo.getOnlineDeviceCount();
        recordDeviceInfo(info.getDeviceId());
        // Reported on every verification while 8 or more devices are online, not only when the
        // limit is first crossed.
        if (onlineDeviceCount >= 8) {
            ReportConstructErrorType mReportConstructErrorType = this.mReportConstructErrorType;
            if (mReportConstructErrorType != null) {
                mReportConstructErrorType.reportDeviceCountLimitation(ReportEvent.DeviceCountLimitation.DEVICE_COUNT_REACH_MAX_NUMBER.getErrorCode(),
                        onlineDeviceCount);
            }
        }
        if (onlineDeviceCount == 1) {
            Intent intent = new Intent();
            intent.setAction("com.hihonor.hwddmp.dms.FIRST_ONLINE");
            intent.setData(Uri.parse("ddmpmsg:com.hihonor.distribute.app"));
            intent.addFlags(16777216);
            // Only receivers holding this permission get the first-online broadcast.
            sendBroadcast(intent, "com.hihonor.hwddmp.dms.permission.FIRST_ONLINE");
        }
        // A device coming online cancels the 5-minute timeout armed by judgeNetworkIdNeedChange.
        if (handlerOnline.hasMessages(1001)) {
            LogUtil.i("DeviceMonitorService", new String[]{"remove device id change timeout message"});
            handlerOnline.removeMessages(1001);
        }
    }

    private void onDifferentAccountDeviceChange(DeviceInfo info, boolean isOnline) {
        LogUtil.i("DeviceMonitorService",
                new String[]{"onDifferentAccountDeviceChange online=" + isOnline + " " + info.toSecureString()});
        MonitorStrategy mMonitorStrategy = this.mMonitorStrategy;
        if (mMonitorStrategy != null) {
            mMonitorStrategy.onDifferentAccountDeviceChange();
        }
        // The helper uses the credential-encrypted context, and the insert or delete is posted to
        // handler so the database work stays off the calling thread.
        DbOpenHelper helper = new DbOpenHelper(CommonUtils.getCredentialEncryptedContext(context));
        handler.post(() -> updateDifferentAccountDb(isOnline, helper, info));
    }

    private void onHonorAccountLogin() {
        LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"Honor account log in from now"});
        // The flag is set before the switch is read again, so updateSelfFindingMonitor sees both
        // the login and the current user consent.
        honorAccountReadyFlag = true;
        synchronized (stSwitchLock) {
            swSwitchEnabledFlag = isAgreedByUser();
            LogUtil.i("DeviceMonitorService.SelfFinding", new String[]{"Is ST switch enable: " + swSwitchEnabledFlag});
        }
        updateSelfFindingMonitor();
    }
}
