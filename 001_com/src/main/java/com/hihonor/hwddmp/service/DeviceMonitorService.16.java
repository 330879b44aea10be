package com.hihonor.hwddmp.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.text.TextUtils;

import com.hihonor.android.app.HiTrace;
import com.hihonor.android.app.HiTraceId;
import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.connection.bluetooth.mbb.BtDeviceUtils;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.devicemonitor.BleMonitor;
import com.hihonor.hwddmp.devicemonitor.BrMonitorST;
import com.hihonor.hwddmp.devicemonitor.CoapMonitor;
import com.hihonor.hwddmp.devicemonitor.MLinkMqttMonitor;
import com.hihonor.hwddmp.discover.IgnoredSsidManager;
import com.hihonor.hwddmp.powerkit.PowerKitRequester;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;
import java.util.List;
import java.util.Optional;
import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

public class DeviceMonitorService extends Service implements PowerKitRequester {
    /**
     * Group monitor lock
     */
    private final Object groupMonitorLock = new Object();

    /**
     * Device monitor thread
     */
    private HandlerThread deviceMonitorThread;

    /**
     * Handler
     */
    private Handler handler = null;

    /**
     * Cloud change events are posted to the device monitor handler, so auth manager updates run
     * one at a time on that thread. Events that arrive before the thread exists or after it has
     * quit are logged and dropped. The other callbacks run directly on the caller's thread.
     */
    private class CloudDeviceChangedCallback implements MLinkMqttMonitor.OnCloudDeviceChangedListener {
        @Override
        public void onCloudDeviceChanged(MLinkMqttMonitor.CloudDevChangedInfo devChangedInfo,
                MLinkMqttMonitor.NotifyId type) {
            try {
                LogUtil.i("DeviceMonitorService", new String[]{"onCloudDeviceChanged type: " + type});
                if (deviceMonitorThread == null) {
                    LogUtil.e("DeviceMonitorService", "onDeviceRegister thread null: "
                            + deviceMonitorThread + ", handler: " + handler);
                    return;
                }
                if (!deviceMonitorThread.isAlive()) {
                    LogUtil.e("DeviceMonitorService", "onDeviceRegister thread quit: "
                            + deviceMonitorThread + ", handler: " + handler);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (type) {
                            case DEV_REG:
                                mAuthManager.cloudDeviceRegister(devChangedInfo);
                                break;
                            case DEV_ONLN:
                                mAuthManager.cloudDeviceOnline(devChangedInfo.getCloudDeviceId());
                                break;
                            case DEV_OFFLN:
                                mAuthManager.cloudDeviceOffline(devChangedInfo.getCloudDeviceId());
                                // Going offline updates both the auth manager and the repository
                                // entry for type 8. Registration, online and authcode events touch
                                // only the auth manager.
                                deviceRepo.setDevOffline(devChangedInfo.getCloudDeviceId(), 8);
                                break;
                            case DEV_AUTHCODE:
                                mAuthManager.cloudDeviceAuthcodeRefresh(devChangedInfo);
                                break;
                            default:
                                break;
                        }
                    }
                });
            } catch (IllegalStateException e) {
                LogUtil.e("DeviceMonitorService", "onDeviceRegister error post " + e.getLocalizedMessage());
            }
        }

        @Override
        public void onCancelThirdBind(String partnerId) {
            if (TextUtils.isEmpty(partnerId)) {
                LogUtil.e("DeviceMonitorService", "onCancelThirdBind partnerId null");
                return;
            }
            // Every type 9 device is set offline before the partner's devices are removed from the
            // repository and the auth manager. An empty partner id is rejected before any of this
            // happens.
            deviceRepo.setAllDevOffline(9);
            deviceRepo.removeThirdDevice(partnerId);
            mAuthManager.removeThirdDevice(partnerId);
        }

        @Override
        public void onCloudDeviceRemoved(String cloudDeviceId) {
            LogUtil.i("DeviceMonitorService", new String[]{
                    ExceptionFormatter.appendKey(cloudDeviceId, new StringBuilder("onDeviceRemoved key: "))});
            Optional<DeviceInfo> infoO = deviceRepo.getDeviceInfo(cloudDeviceId);
            DeviceInfo info = infoO.orElse(null);
            // An unknown cloud id returns before any state changes: ignored SSIDs stay and nothing
            // is unpaired.
            if (info == null) {
                LogUtil.e("DeviceMonitorService", "onDeviceRemoved no device");
                return;
            }
            IgnoredSsidManager.getInstance().clearIgnoredSsidListByDevId(context, cloudDeviceId);
            // The device is marked offline for each of types 7 to 10 by its cloud id before its
            // entry is removed by UDID.
            deviceRepo.setDevOffline(cloudDeviceId, 7);
            deviceRepo.setDevOffline(cloudDeviceId, 8);
            deviceRepo.setDevOffline(cloudDeviceId, 9);
            deviceRepo.setDevOffline(cloudDeviceId, 10);
            deviceRepo.removeDevice(info.getDeviceUdid());
            final String devBleMac = info.getDeviceMac();
            if (!TextUtils.isEmpty(devBleMac)) {
                LogUtil.i("DeviceMonitorService",
                        new String[]{CommonHelpers.appendSecureMac(devBleMac, new StringBuilder("is a ble device: "))});
                BtDeviceUtils.unpair(devBleMac);
                String brMac = CommonUtils.getBrMacFromBleMac(devBleMac, info.getProductId());
                // The BR address comes from the BLE address and the product id. It is unpaired
                // only when it is non-empty and differs from the BLE address, so one address is
                // never unpaired twice.
                if (!TextUtils.isEmpty(brMac) && !TextUtils.equals(brMac, devBleMac)) {
                    BtDeviceUtils.unpair(brMac);
                }
            }
        }

        @Override
        public void setAllCloudDeviceOffline(int devType) {
            deviceRepo.setAllDevOffline(devType);
            mAuthManager.removeAllMqttCommAuthCon();
        }

        @Override
        public void onThirdDeviceChanged(List<MLinkMqttMonitor.CloudDevChangedInfo> devList,
                MLinkMqttMonitor.NotifyId type) {
            try {
                LogUtil.i("DeviceMonitorService", new String[]{"onThirdDeviceChanged type: " + type});
                if (deviceMonitorThread == null) {
                    LogUtil.e("DeviceMonitorService", "onThirdDeviceChanged thread null: "
                            + deviceMonitorThread + ", handler: " + handler);
                    return;
                }
                if (!deviceMonitorThread.isAlive()) {
                    LogUtil.e("DeviceMonitorService", "onThirdDeviceChanged thread quit: "
                            + deviceMonitorThread + ", handler: " + handler);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (type) {
                            case THIRD_DEV_REG:
                                mAuthManager.thirdDeviceRegister(devList);
                                break;
                            case THIRD_DEV_ONLINE:
                                mAuthManager.thirdDeviceOnline(devList);
                                break;
                            case THIRD_DEV_OFFLINE:
                                mAuthManager.thirdDeviceOffline(devList);
                                // Offline is recorded in the repository as type 9 for each id. The
                                // auth manager receives the whole list, including entries with
                                // empty ids.
                                for (MLinkMqttMonitor.CloudDevChangedInfo devChanged: devList) {
                                    if (TextUtils.isEmpty(devChanged.getCloudDeviceId())) {
                                        LogUtil.e("DeviceMonitorService", "THIRD_DEV_OFFLINE cloud device id null");
                                        continue;
                                    }
                                    deviceRepo.setDevOffline(devChanged.getCloudDeviceId(), 9);
                                }
                                break;
                            case THIRD_DEV_DEL:
                                mAuthManager.thirdDeviceDelete(devList);
                                for (MLinkMqttMonitor.CloudDevChangedInfo devChanged: devList) {
                                    if (TextUtils.isEmpty(devChanged.getCloudDeviceId())) {
                                        LogUtil.e("DeviceMonitorService", "THIRD_DEV_DEL cloud device id null");
                                        continue;
                                    }
                                    // Each deleted third-party device goes through the full cloud
                                    // removal on this handler thread, which includes unpairing its
                                    // Bluetooth addresses. Entries with an empty id reach the auth
                                    // manager but are skipped here.
                                    onCloudDeviceRemoved(devChanged.getCloudDeviceId());
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            } catch (IllegalStateException e) {
                LogUtil.e("DeviceMonitorService", "onDeviceRegister error post " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Listener for PowerKit night mode changes
     */
    public interface PowerKitInOutListener {
        /**
         * PowerKit notify in night mode
         */
        void onPowerKitInNightMode();

        /**
         * PowerKit notify out night mode
         */
        void onPowerKitOutNightMode();
    }

    private CoapMonitor mCoapMonitor = null;

    private BleMonitor mBleMonitor = null;

    private BrMonitorST mBrMonitorST = null;

    private Context context = null;

    private DeviceRepository deviceRepo;

    private AuthManager mAuthManager;

    /**
     * Starts true, so the node counts as active for offline checks until the value changes.
     */
    private boolean isUnlock = true;

    /**
     * Enable monitor strategy
     */
    private enum StrategyMode {
        /**
         * unknow
         */
        UNKNOW,

        /**
         * normal advertise
         */
        NORMAL_ADVERTISE,

        /**
         * interval advertise
         */
        INTERVAL_ADVERTISE,

        /**
         * continuous advertise
         */
        CONTINUOUS_ADVERTISE,

        /**
         * PowerKit timeout suspend
         */
        TIMEOUT_SUSPEND
    }

    /**
     * Self finding monitor
     */
    public class SelfFindingMonitor {

        private static final String LOG_TAG_SELF_FINDING = "DeviceMonitorService.SelfFinding";

        private String DEFAULT_GROUP_ID = "0000";

        private String DEFAULT_WAKE_LOCK_TAG = "NULL";

        private boolean forceConduct = false;

        private boolean coapSupported;

        private boolean bleSupported;

        /**
         * Starts at the center interval (30 s). centerNodeUpdateGroupMonitor switches it to 35 s.
         */
        private long alarmInterval = CENTER_ALARM_INTERVAL;

        private Intent alarmIntent = null;

        private PendingIntent alarmPintent = null;

        /**
         * These handlers are created with the no-argument Handler constructor, so they bind to the
         * Looper of the thread that builds this SelfFindingMonitor. Constructing it on a thread
         * without a Looper throws.
         */
        private Handler handlerPreCheckOffline = new Handler();

        private Handler handlerCheckOffline = new Handler();

        private Handler handlerBLEScan = new Handler();

        /**
         * Delay values are in milliseconds: 10 s and 10 s, then 5 s from the pre-check to the
         * final check.
         */
        private long delayCheckOfflineUnlock = 10 * 1000;

        private long delayCheckOffline = 10 * 1000;

        private long delayPre2FinalCheckOffline = 5 * 1000;

        private long lastBroadcastTime = 0;

        private boolean innerFounctionGate = false;

        private GroupMonitor groupMonitor;

        private HiTraceId groupTraceID;

        private NodeInfo selfInfo;

        private PowerManager.WakeLock selfFindingWakeLock = null;

        /**
         * Alarms are cancelled only on the own system. When the alarm manager is missing, a trace
         * point and error report are made, but only if a group trace id exists.
         */
        private void cancelAlarm() {
            if (!SystemUtils.isOwnSystem()) {
                Utils.loge("DeviceMonitorService", "out device neednot cancelAlarm");
                return;
            }
            if (alarmPintent != null) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    alarmManager.cancel(alarmPintent);
                    LogUtil.d(LOG_TAG_SELF_FINDING, "Success to cancel alarm");
                } else {
                    LogUtil.e(LOG_TAG_SELF_FINDING, "Fail to get alarm manager when cancelAlarm()");
                    HiTraceId traceID = groupMonitor.getGroupTraceID();
                    if (traceID == null) {
                        LogUtil.e(LOG_TAG_SELF_FINDING, "Group trace id is null");
                        return;
                    }
                    HiTrace.setId(traceID);
                    HiTrace.tracePoint(4, traceID, "Fail to get alarm manager");
                    ReportConstructErrorType reportSelfFindingAlarmError = new ReportConstructErrorType();
                    reportSelfFindingAlarmError.reportSelfFindingAlarmException(
                            ReportEvent.SelfFindingAlarmFailed.CANNOT_GET_ALARM_MANAGER.getErrorCode());
                }
            } else {
                LogUtil.e(LOG_TAG_SELF_FINDING, "Fail to cancel alarm due to PIntent is null");
            }
        }

        /**
         * Pending checks are removed first so that repeated calls restart the timer instead of
         * stacking. In active mode (unlocked or charging) the sequence is a 10 s wait, then the
         * pre-check, then the final check 5 s later, about 15 s in all. In sleep mode the group
         * monitor checks right away.
         */
        private void checkNodeOffline() {
            removeHanlderForCheckOffline();
            if (isUnlock || selfInfo.getIsNodeCharging()) {
                LogUtil.i(LOG_TAG_SELF_FINDING, new String[]{"Self is in active mode, check offline after 10s"});
                handlerCheckOffline.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doPreCheckOffline();
                    }
                }, delayCheckOffline);
            } else {
                LogUtil.i(LOG_TAG_SELF_FINDING, new String[]{"Self is in sleep mode, check offline now"});
                groupMonitor.doCheckOfflineInSleepMode();
            }
        }

        private void disableBLEScanning() {
            if (mBleMonitor != null) {
                mBleMonitor.deviceMonitorEnable(deviceMonitorListener, false);
                LogUtil.i(LOG_TAG_SELF_FINDING, new String[]{"Stop BLE scanning"});
            } else {
                LogUtil.w(LOG_TAG_SELF_FINDING, "BLE monitor is null");
            }
        }

        /**
         * The final check receives the current isUnlock value while holding groupMonitorLock.
         */
        private void doCheckOffline() {
            synchronized (groupMonitorLock) {
                LogUtil.i(LOG_TAG_SELF_FINDING, new String[]{"Do final check offline"});
                groupMonitor.doCheckOffline(isUnlock);
            }
        }

        /**
         * The UUID comes from the type 2 device list. When no UUID is found, the failure is traced
         * and reported against nodeID.
         */
        private void doDoubleCheckWithBLE(String nodeID) {
            if (nodeID == null) {
                LogUtil.e(LOG_TAG_SELF_FINDING, "nodeId is null: doDoubleCheckWithCoAP");
                return;
            }
            LogUtil.i(LOG_TAG_SELF_FINDING, new String[]{"Do double check with BLE for: " + nodeID});
            String nodeUUID = getNodeUUID(nodeID);
            if (nodeUUID != null) {
                if (mBrMonitorST != null) {
                    mBrMonitorST.startDiscoveryST(nodeUUID);
                } else {
                    LogUtil.w(LOG_TAG_SELF_FINDING, "mBrMonitorST is null when send UC");
                }
            } else {
                LogUtil.e(LOG_TAG_SELF_FINDING, "nodeUUID is null: doDoubleCheckWithBLE");
                HiTraceId traceID = groupMonitor.getGroupTraceID();
                if (traceID == null) {
                    LogUtil.e(LOG_TAG_SELF_FINDING, "Group trace id is null");
                    return;
                }
                HiTrace.setId(traceID);
                HiTrace.tracePoint(4, traceID, "Fail to get peer's UUID when doublecheck");
                ReportConstructErrorType reportSelfFindingNodeInfoError = new ReportConstructErrorType();
                reportSelfFindingNodeInfoError.reportSelfFindingNodeInfoException(
                        ReportEvent.GetSelfFindingNodeInfoFailed.CANNOT_GET_PEERS_UUID.getErrorCode(), nodeID);
            }
        }

        private void doDoubleCheckWithCoAP(String nodeID) {
            if (nodeID == null) {
                LogUtil.e(LOG_TAG_SELF_FINDING, "nodeId is null: doDoubleCheckWithCoAP");
                return;
            }
            LogUtil.i(LOG_TAG_SELF_FINDING, new String[]{"Do double check with CoAP for: " + nodeID});
            String nodeIP = getNodeIP(nodeID);
            if (nodeIP != null) {
                // The unicast is sent only when startDiscoveryListener is set as well as the CoAP
                // monitor.
                if (mCoapMonitor != null && startDiscoveryListener != null) {
                    mCoapMonitor.sendUnicastCon(nodeIP, selfInfo);
                } else {
                    LogUtil.w(LOG_TAG_SELF_FINDING, "CoAp monitor is null when send UC");
                }
            } else {
                LogUtil.e(LOG_TAG_SELF_FINDING, "nodeIP is null: doDoubleCheckWithCoAP");
                HiTraceId traceID = groupMonitor.getGroupTraceID();
                if (traceID == null) {
                    LogUtil.e(LOG_TAG_SELF_FINDING, "Group trace id is null");
                    return;
                }
                HiTrace.setId(traceID);
                HiTrace.tracePoint(4, traceID, "Fail to get peer's ip when doublecheck");
                ReportConstructErrorType reportSelfFindingNodeInfoError = new ReportConstructErrorType();
                reportSelfFindingNodeInfoError.reportSelfFindingNodeInfoException(
                        ReportEvent.GetSelfFindingNodeInfoFailed.CANNOT_GET_PEERS_IP.getErrorCode(), nodeID);
            }
        }

        /**
         * The final check is posted before the pre-check runs, so it fires
         * delayPre2FinalCheckOffline (5 s) later even if the pre-check is slow. Both steps run
         * under groupMonitorLock.
         */
        private void doPreCheckOffline() {
            synchronized (groupMonitorLock) {
                LogUtil.i(LOG_TAG_SELF_FINDING, new String[]{"Do pre check offline"});
                handlerPreCheckOffline.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doCheckOffline();
                    }
                }, delayPre2FinalCheckOffline);
                groupMonitor.doPreCheckOffline();
            }
        }

        /**
         * A negative duration, below INVALID_BLE_SCAN_DURATION (0), leaves scanning on with no
         * stop scheduled. Zero or more schedules a stop after that many milliseconds. Because
         * duration is a short, the longest timed scan is 32767 ms, about 33 s.
         */
        private void enableBLEScanning(final short duration) {
            if (mBleMonitor != null) {
                mBleMonitor.deviceMonitorEnable(deviceMonitorListener, true);
                if (duration < INVALID_BLE_SCAN_DURATION) {
                    LogUtil.i(LOG_TAG_SELF_FINDING, new String[]{"Enable BLE scanning always"});
                } else {
                    LogUtil.i(LOG_TAG_SELF_FINDING,
                            new String[]{TextBuilders.concat("Enable ble scanning for (ms): ", duration)});
                    handlerBLEScan.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mBleMonitor != null) {
                                mBleMonitor.deviceMonitorEnable(deviceMonitorListener, false);
                                LogUtil.i(LOG_TAG_SELF_FINDING, new String[]{"Stop BLE scanning (Screen OFF)"});
                            } else {
                                LogUtil.w(LOG_TAG_SELF_FINDING, "BLE monitor is null");
                            }
                        }
                    }, duration);
                }
            } else {
                LogUtil.w(LOG_TAG_SELF_FINDING, "BLE monitor is null");
            }
        }

        /**
         * Returns the IP of the first type 1 device that isCameDevice matches, or null if none
         * matches.
         */
        private String getNodeIP(String nodeID) {
            if (nodeID == null) {
                LogUtil.e(LOG_TAG_SELF_FINDING, "NodeId is null: getNodeIP");
                return null;
            }
            List<DeviceInfo> devList = deviceRepo.getAllDeviceIdByType(1);
            for (DeviceInfo devInfo : devList) {
                if (CommonUtils.isSameDevice(devInfo.getDeviceUdid(), nodeID)) {
                    return devInfo.getDeviceIp();
                }
            }
            return null;
        }

        /**
         * Returns the device id of the first matching type 2 device, or null if none matches.
         */
        private String getNodeUUID(String nodeID) {
            if (nodeID == null) {
                LogUtil.e(LOG_TAG_SELF_FINDING, "NodeId is null: getNodeUUID");
                return null;
            }
            List<DeviceInfo> devList = deviceRepo.getAllDeviceIdByType(2);
            for (DeviceInfo devInfo : devList) {
                if (CommonUtils.isSameDevice(devInfo.getDeviceUdid(), nodeID)) {
                    return devInfo.getDeviceId();
                }
            }
            return null;
        }

        /**
         * Returns seconds, truncated by integer division: 12,345 ms gives 12.
         */
        private long getTimeNow() {
            return System.currentTimeMillis() / TIME_TRANS_UNIT;
        }

        /**
         * groupMonitor is always null here, so the node info and GroupMonitor are always built.
         * The group trace id is taken from selfInfo. If POWER_SERVICE does not return a
         * PowerManager, selfFindingWakeLock stays null.
         */
        public SelfFindingMonitor() {
            initSelfTraceID();
            if (groupMonitor == null) {
                updateSelfNodeInfo();
                groupMonitor = new GroupMonitor(selfInfo, context, handlerSelfFinding);
                groupMonitor.setGroupTraceID(selfInfo.getTraceID());
            }
            if (selfFindingWakeLock == null) {
                Object sys = getSystemService(Context.POWER_SERVICE);
                if (sys instanceof PowerManager) {
                    selfFindingWakeLock = ((PowerManager) sys).newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, DEFAULT_WAKE_LOCK_TAG);
                } else {
                    LogUtil.e(LOG_TAG_SELF_FINDING, "SelfFindingMonitor: no powerManager content");
                }
            }
        }

        /**
         * Once the group update shows this node is no longer the center, the alarm is rebuilt with
         * the peripheral interval (30 s to 35 s), and pending offline checks are dropped.
         */
        private void centerNodeUpdateGroupMonitor(NodeInfo groupInfo) {
            LogUtil.d(LOG_TAG_SELF_FINDING, "Self is center node, just update groupmonitor with node info");
            groupMonitor.updateGroupMonitorWithNodeInfo(groupInfo);
            if (!groupMonitor.isCenterNode()) {
                LogUtil.d(LOG_TAG_SELF_FINDING, "Self trans from center to peripheral node");
                cancelAlarm();
                alarmInterval = PERIPHERAL_ALARM_INTERVAL;
                reSetAlarm();
                removeHanlderForCheckOffline();
                handlerCheckOffline.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Durations below this value mean BLE scanning runs with no scheduled stop.
     */
    private static short INVALID_BLE_SCAN_DURATION = 0;

    /**
     * The center alarm interval is in milliseconds, 30 s. The peripheral interval below is 35 s.
     */
    private static long CENTER_ALARM_INTERVAL = 30 * 1000;

    private static long PERIPHERAL_ALARM_INTERVAL = 35 * 1000;

    /**
     * Divisor that converts milliseconds to seconds.
     */
    private static long TIME_TRANS_UNIT = 1000;
}
