package com.hihonor.hwddmp.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.powerkit.PowerKitRequester;
import com.hihonor.hwddmp.utils.LogUtil;
import java.util.HashMap;

public class DeviceMonitorService extends Service implements PowerKitRequester {
    private static long CENTER_ALARM_INTERVAL = 30 * 1000;    //自查找中，中心节点的闹钟间隔
    /**
     * Kept 5 s longer than CENTER_ALARM_INTERVAL (35 s vs 30 s), so a peripheral gets one full
     * center period plus a margin to hear the center's broadcast before its own alarm fires.
     */
    private static long PERIPHERAL_ALARM_INTERVAL = 35 * 1000;    //自查找中，外设节点唤醒后等待中心节点广播的时间
    /**
     * Same value as the 2000 ms wake lock hold in WakeLockRequirerTh. Change both together.
     */
    private static short BLE_SCAN_DUTATION = 2000;

    private final Object groupMonitorLock = new Object();
    private ReportConstructErrorType mReportConstructErrorType = null;

    private DeviceInfo localDeviceInfo;
    private SelfFindingMonitor selfFindingMonitor = null;
    private boolean isUnlock = true;

    public class SelfFindingMonitor {
        private GroupMonitor groupMonitor;
        private NodeInfo selfInfo;
        private boolean forceConduct = false;
        private long alarmInterval = CENTER_ALARM_INTERVAL;
        private Handler handlerBLEScan = new Handler();
        private boolean innerFounctionGate = false;
        private PowerManager.WakeLock selfFindingWakeLock = null;

        /**
         * The gate is closed first, so callbacks that arrive during teardown return early.
         */
        public void stopSelfFindingMonitor() {
            innerFounctionGate = false;
            removeHanlderForCheckOffline();
            cancelAlarm();
            groupMonitor.disbandLocalGroup();
        }

        /**
         * Opens the gate first, then runs one cycle at once instead of waiting a full interval.
         */
        public void reStartSelfFindingMonitor() {
            innerFounctionGate = true;
            cancelAlarm();
            initIntent();
            onTimeoutOfAlarm();
        }

        public void onScreenUnlocked() {
            if (!isFunctionGateOpen()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is not open: onScreenUnlocked");
                return;
            }
            LogUtil.i("DeviceMonitorService.SelfFinding", "Self is unlocked from now");
            isUnlock = true;
            localDeviceInfo.setScreenUnlock(isUnlock);
            updateSelfNodeInfo();        /* 屏幕解锁后，isUnlock的变化体现在此处 */
            // Drops everything still queued on handlerBLEScan.
            handlerBLEScan.removeCallbacksAndMessages(null);
            if (selfInfo.getIsNodeCharging()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self is charging");
            } else {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self is not charging");
            }
            LogUtil.d("DeviceMonitorService.SelfFinding", "Self info is : " + selfInfo.toString());
            forceConduct = true;
            heartBeatForSelfFinding();
            checkNodeOffline();
            updateGroupMonitorWithSelfInfo(selfInfo);        /* 屏幕也需要更新本地成员信息 */
            // The interval is picked only after updateGroupMonitorWithSelfInfo, since that update
            // may have changed the role.
            cancelAlarm();
            if (groupMonitor.isCenterNode()) {
                alarmInterval = CENTER_ALARM_INTERVAL;
            } else {
                alarmInterval = PERIPHERAL_ALARM_INTERVAL;
            }
            reSetAlarm();
        }

        //turnedOffPathType为true表示关闭的是WLAN路径，否则为BLE路径
        public void onSelfFindingPathTurnedOff(boolean turnedOffPathType) {
            if (!isFunctionGateOpen()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is not open: onSelfFindingPathTurnedOff");
                return;
            }
            LogUtil.i("DeviceMonitorService.SelfFinding", "On self finding path turned off");
            // Removing the nodes and pushing the refreshed self info happen under groupMonitorLock
            // as one step.
            synchronized (groupMonitorLock) {
                if (turnedOffPathType) {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Turned off path is WLAN, remove all nodes found with WLAN");
                    groupMonitor.tickoutWLanFoundNodes();
                } else {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Turned off path is BLE, remove all nodes found with BLE");
                    groupMonitor.tickoutBLEFoundNodes();
                }
                updateSelfNodeInfo();
                updateGroupMonitorWithSelfInfo(selfInfo);
            }
        }

        /**
         * Holds the wake lock for about 2000 ms on its own thread, so the device stays awake for
         * the short BLE scan just started, without blocking the alarm path.
         */
        private class WakeLockRequirerTh extends Thread {
            @Override
            public void run() {
                if (selfFindingWakeLock == null) {
                    LogUtil.e("DeviceMonitorService.SelfFinding", "selfFindingWakeLock is null");
                    return;
                }
                try {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Acquire wake_lock from now");
                    selfFindingWakeLock.acquire();
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Release runs even after an interrupt, which only shortens the hold.
                selfFindingWakeLock.release();
                LogUtil.i("DeviceMonitorService.SelfFinding", "Release wake_lock from now");
            }
        }

        /**
         * One cycle of the alarm: cancel the alarm, refresh self info, run the role-specific group
         * update, heartbeat, offline check, then re-arm. Each branch re-checks the role after
         * updateGroupMonitorWithSelfInfo because that call can switch the role, and the next
         * interval must match the new role.
         */
        public void onTimeoutOfAlarm() {
            cancelAlarm();
            updateSelfNodeInfo();
            LogUtil.d("DeviceMonitorService.SelfFinding", "Self info is: " + selfInfo.toString());
            // The BLE scan and the wake lock run only when the screen is locked and the device is
            // on battery.
            if (!isUnlock && !selfInfo.getIsNodeCharging()) {
                enableBLEScanning(BLE_SCAN_DUTATION);
                WakeLockRequirerTh wakeLocker = new WakeLockRequirerTh();
                wakeLocker.start();
            }
            forceConduct = true;            //设为强制执行
            if (groupMonitor.isCenterNode()) {
                LogUtil.d("DeviceMonitorService.SelfFinding", "Self is center node, and broadcast");
                updateGroupMonitorWithSelfInfo(selfInfo);
                if (!groupMonitor.isCenterNode()) {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Trans from center to peripheral from now");
                    alarmInterval = PERIPHERAL_ALARM_INTERVAL;
                } else {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Self is still center node");
                    alarmInterval = CENTER_ALARM_INTERVAL;
                }
            } else {
                if (isUnlock || selfInfo.getIsNodeCharging()) {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Didn't receive broadcast from center, checkoffline");
                } else {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Peripheral wakes up in sleep mode with T=5min");
                }
                updateGroupMonitorWithSelfInfo(selfInfo);
                if (groupMonitor.isCenterNode()) {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Trans from peripheral to center from now");
                    alarmInterval = CENTER_ALARM_INTERVAL;
                } else {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Self is still peripheral node");
                    alarmInterval = PERIPHERAL_ALARM_INTERVAL;
                }
            }
            heartBeatForSelfFinding();
            checkNodeOffline();
            reSetAlarm();
        }

        /**
         * Unlike the alarm and unlock paths, which always force, the caller decides forceConduct
         * here.
         */
        public void sendHearBeatBroadCast(boolean forceConduct) {
            if (!isFunctionGateOpen()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is not open: sendHearBeatBroadCast");
                return;
            }
            this.forceConduct = forceConduct;
            updateSelfNodeInfo();
            updateGroupMonitorWithSelfInfo(selfInfo);
            heartBeatForSelfFinding();
        }

    }

    private class BroadcastReceiverForCapabilityChanged extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                LogUtil.i("DeviceMonitorService.SelfFinding", "On capability changed, action is: " + action);
                switch (action) {
                    case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
                        onWlanStateChanged(intent);
                        break;
                    }
                    case BluetoothAdapter.ACTION_STATE_CHANGED: {
                        onBLEStateChanged(intent);
                        break;
                    }
                    case Intent.ACTION_POWER_CONNECTED: {
                        onDevPowerConnected();
                        break;
                    }
                    case Intent.ACTION_POWER_DISCONNECTED : {
                        onDevPowerDisconnected();
                        break;
                    }
                    default: {
                        LogUtil.i("DeviceMonitorService.SelfFinding", "BroadcastReceiverForCapabilityChanged: Invalid action");
                    }
                }
            } else {
                LogUtil.e("DeviceMonitorService.SelfFinding", "Intent is null: BroadcastReceiverForCapabilityChanged");
            }
        }
    }

    private class BroadCastReceiverForAlarmTimeout extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The literal comes first, so a null action goes to the error branch.
            if ("DeviceMonitorService.SelfFinding.AlarmTimeOut".equals(intent.getAction())) {
                LogUtil.d("DeviceMonitorService.SelfFinding", "Alarm time out");
                actionOnAlarmTimeout();
            } else {
                LogUtil.e("DeviceMonitorService.SelfFinding", "Alarm for self finding time out, but action of intent does not match");
            }
        }

        /**
         * Uses a fresh reporter here, so the keepalive error is reported even when
         * mReportConstructErrorType was never set.
         */
        public void actionOnAlarmTimeout() {
            if (selfFindingMonitor != null) {
                selfFindingMonitor.onTimeoutOfAlarm();
            } else {
                LogUtil.e("DeviceMonitorService.SelfFinding", "Self finding monitor is null when alarm time out");
                ReportConstructErrorType tmpReportType = new ReportConstructErrorType();
                tmpReportType.reportOfflineException(ReportEvent.OfflineException.KEEPALIVE_EXCEPTION.getErrorCode());
            }
        }

    }


    /**
     * Tracks one pending verification per key across two maps that are kept in step. A second
     * verifyStart for the same key overwrites the earlier start time and type.
     */
    public class SelfFindingTimer {
        private HashMap<String, Long> verifyStartTime = new HashMap<>();
        private HashMap<String, Integer> verifyType = new HashMap<>();

        /**
         * Both entries are removed before any check, so an unknown or half-filled key is only
         * logged and never leaves a stale entry behind.
         */
        public void verifyFinish(String key) {
            Long startTime = verifyStartTime.get(key);
            Integer type = verifyType.get(key);
            verifyStartTime.remove(key);
            verifyType.remove(key);
            if (startTime == null || type == null) {
                LogUtil.e("DeviceMonitorService", "SelfFindingTimer: verify finish, type: " + type + ", key not exist: " + DeviceInfoUtils.toFrontHalfStrForPrint(key));
                return;
            }

            long finishTime = System.currentTimeMillis();
            // Milliseconds to seconds, for example 1500 ms gives 1.5.
            float verifyTime = (float) ((finishTime - startTime) / 1000.00);
            LogUtil.i("DeviceMonitorService", "SelfFindingTimer: verify finish, type: " + type + ", id: " + DeviceInfoUtils.toFrontHalfStrForPrint(key) + ", verify time: " + verifyTime);
            // With no reporter set, the result is only logged. The entries are still removed.
            if (null != mReportConstructErrorType) {
                if(type == 2) {
                    mReportConstructErrorType.reportVerifyElapsedTime(ReportEvent.AccountVerifyDuration.BLE_VERIFY_DURATION.getErrorCode(), verifyTime);
                } else if (type == 1) {
                    mReportConstructErrorType.reportVerifyElapsedTime(ReportEvent.AccountVerifyDuration.WLAN_VERIFY_DURATION.getErrorCode(), verifyTime);
                } else {
                    LogUtil.e("DeviceMonitorService", "SelfFindingTimer: wrong verify type:" + type + ", " + DeviceInfoUtils.toFrontHalfStrForPrint(key));
                }
            }
        }

        // wlan: 1 ; ble: 2
        public void verifyStart(String key, int type) {
            // Map sizes are logged so that entries from starts with no matching finish or fail
            // show up.
            LogUtil.d("DeviceMonitorService", "SelfFindingTimer: print map size - startTimeMap: "
                    + verifyStartTime.size() + ", typeMap: " + verifyType.size());
            LogUtil.i("DeviceMonitorService", "SelfFindingTimer: verify start, type: " + type + ", id: "
                    + DeviceInfoUtils.toFrontHalfStrForPrint(key));
            verifyStartTime.put(key, System.currentTimeMillis());
            verifyType.put(key, type);
        }

        public void verifyFail(String key, String failReason) {
            Long startTime = verifyStartTime.get(key);
            Integer type = verifyType.get(key);
            verifyStartTime.remove(key);
            verifyType.remove(key);
            // A null reason is handled like a missing key: logged, with nothing reported.
            if (startTime == null || type == null || failReason == null) {
                LogUtil.e("DeviceMonitorService", "VerifyTimer: error type: " + type +", id not exist: "
                        + DeviceInfoUtils.toFrontHalfStrForPrint(key) + ", reason: " + failReason);
                return;
            }
            LogUtil.i("DeviceMonitorService", "SelfFindingTimer: verify fail, type: " + type + ", id: " +
                    DeviceInfoUtils.toFrontHalfStrForPrint(key) + ", reason: " + failReason);
            if (null != mReportConstructErrorType) {
                if (type == 2) {
                    mReportConstructErrorType.reportAccountVerifyFailed(ReportEvent.AccountVerifyFailed.BLE_VERIFY_FAILED.getErrorCode(),
                            DeviceInfoUtils.toFrontHalfStrForPrint(key) + ", reason: " + failReason);
                } else if (type == 1) {
                    mReportConstructErrorType.reportAccountVerifyFailed(ReportEvent.AccountVerifyFailed.WLAN_VERIFY_FAILED.getErrorCode(),
                            DeviceInfoUtils.toFrontHalfStrForPrint(key) + ", reason: " + failReason);
                } else {
                    LogUtil.e("DeviceMonitorService", "SelfFindingTimer: wrong verify type:" + type + ", " + DeviceInfoUtils.toFrontHalfStrForPrint(key));
                }
            }
        }

    }

    public interface SwitchStateObserverForST {
        void onChange(boolean switchState);
    }
}
