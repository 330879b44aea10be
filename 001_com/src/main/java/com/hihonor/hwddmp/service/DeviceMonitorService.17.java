package com.hihonor.hwddmp.service;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.hihonor.android.app.HiTrace;
import com.hihonor.android.app.HiTraceId;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.devicemonitor.BleMonitor;
import com.hihonor.hwddmp.devicemonitor.CoapMonitor;
import com.hihonor.hwddmp.powerkit.PowerKitRequester;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;
import java.util.Locale;

public class DeviceMonitorService extends Service implements PowerKitRequester {
    private static long CENTER_ALARM_INTERVAL = 30*1000;
    /**
     * Peripherals wait 5 s longer than a center: 30 000 + 5 000 = 35 000 ms.
     */
    private static long PERIPHERAL_ALARM_INTERVAL = CENTER_ALARM_INTERVAL + 5*1000;

    //duration: ms
    private static short BLE_ADV_DURATION_SLEEP = 2*1000;
    private static short BLE_ADV_DURATION_ACTIVE = 5*1000;
    private static short BLE_SCAN_DUTATION = 2*1000;
    /**
     * Passed to enableBLEScanning instead of a duration while charging and locked.
     */
    private static short BLE_SCAN_ALWAYS = -1;

    /**
     * Compared against differences of getTimeNow(), so it is in that method's units.
     */
    private static long MIN_BROADCAST_DELAY = 5L;
    private DeviceInfo localDeviceInfo;
    private CoapMonitor mCoapMonitor = null;
    private BleMonitor mBleMonitor = null;
    private Context context = null;
    private long curUserID = 0L;
    private boolean isUnlock = true;

    public class SelfFindingMonitor {
        private String DEFAULT_GROUP_ID = "0000";
        private GroupMonitor groupMonitor;
        private NodeInfo selfInfo;
        private boolean coapSupported;
        private boolean bleSupported;
        private HiTraceId groupTraceID;
        private boolean forceConduct = false;

        private long alarmInterval = CENTER_ALARM_INTERVAL;
        private Intent alarmIntent = null;
        private PendingIntent alarmPintent = null;
        /**
         * Handler() binds to the looper of the thread that creates this object, so that thread
         * must have a looper.
         */
        private Handler handlerPreCheckOffline = new Handler();
        private Handler handlerCheckOffline = new Handler();
        private Handler handlerBLEScan = new Handler();

        private long lastBroadcastTime = 0;
        /**
         * Starts closed. Every public event handler that checks it returns early until it is
         * opened.
         */
        private boolean innerFounctionGate = false;

        /**
         * The cached PendingIntent is reused, so the same instance is scheduled by reSetAlarm and
         * removed by cancelAlarm.
         */
        private void initIntent() {
            if (alarmIntent == null) {
                alarmIntent = new Intent();
                alarmIntent.setAction("DeviceMonitorService.SelfFinding.AlarmTimeOut");
                LogUtil.d("DeviceMonitorService.SelfFinding", "Init intent for alarm successfully");
            } else {
                LogUtil.d("DeviceMonitorService.SelfFinding", "Intent for alarm is not null, and no need to init it again");
            }
            if (alarmPintent == null) {
                // FLAG_IMMUTABLE satisfies the mutability flag that newer Android releases require
                // for PendingIntents.
                alarmPintent = PendingIntent.getBroadcast(getApplicationContext(),
                        0,
                        alarmIntent,
                        PendingIntent.FLAG_IMMUTABLE);
                LogUtil.d("DeviceMonitorService.SelfFinding", "Init pintent for alarm successfully");
            } else {
                LogUtil.d("DeviceMonitorService.SelfFinding", "Pintent for alarm is not null, and no need to init it again");
            }
        }

        /**
         * On failure the trace id stays null. updateSelfNodeInfo later copies it into selfInfo as
         * is.
         */
        private void initSelfTraceID() {
            final String componentName = "DeviceMonitorService.SelfFinding";
            groupTraceID =
                HiTrace.begin(componentName, 4);
            if (groupTraceID == null) {
                LogUtil.w("DeviceMonitorService.SelfFinding", "Fail to get trace id");
                return;
            }
            String traceIDStr = NodeInfo.getTraceIDString(groupTraceID);
            if (traceIDStr != null) {
                localDeviceInfo.setSelfFindingTraceID(traceIDStr);
            } else {
                LogUtil.w("DeviceMonitorService.SelfFinding", "traceIDStr is null");
            }
        }

        /**
         * A null token removes every pending callback and message on both offline-check handlers.
         */
        private void removeHanlderForCheckOffline() {
            handlerCheckOffline.removeCallbacksAndMessages(null);
            handlerPreCheckOffline.removeCallbacksAndMessages(null);
        }

        /**
         * Schedules one exact wake-up alarm alarmInterval ms from now. It still fires in idle
         * mode. Nothing is scheduled if initIntent has not yet built alarmPintent.
         */
        private void reSetAlarm() {
            if (!SystemUtils.isOwnSystem()) {
                Utils.loge("DeviceMonitorService", "out device neednot reSetAlarm");
                return;
            }
            if (alarmPintent != null) {
                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (mgr != null) {
                    mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                                System.currentTimeMillis() + alarmInterval,
                                alarmPintent);
                    LogUtil.d("DeviceMonitorService.SelfFinding", "Set alarm interval as (ms): " + alarmInterval);
                } else {
                    LogUtil.e("DeviceMonitorService.SelfFinding", "Fail to get alarm manager when reSetAlarm()");

                    // The failure is traced and reported only when a group trace id exists.
                    // Otherwise it is only logged.
                    HiTraceId tmpTraceId = groupMonitor.getGroupTraceID();
                    if (tmpTraceId == null) {
                        LogUtil.e("DeviceMonitorService.SelfFinding", "Group trace id is null");
                        return;
                    }
                    HiTrace.setId(tmpTraceId);
                    HiTrace.tracePoint(4,
                                    tmpTraceId, "Fail to get alarm manager");

                    ReportConstructErrorType reportConstructErrorType
                                                = new ReportConstructErrorType();
                    reportConstructErrorType.reportSelfFindingAlarmException(
                                ReportEvent.SelfFindingAlarmFailed.CANNOT_GET_ALARM_MANAGER.getErrorCode());
                }
            }
        }

        /**
         * The peer is always recorded in the group first. Whether self is center can change with
         * it, so the role check and the alarm interval come after that update.
         */
        private void peripheralNodeUpdateGroupMonitor(NodeInfo peerInfo) {
            // Following a center's broadcast requires self to be unlocked or charging. A locked
            // device on battery only records the peer.
            if (groupMonitor.needFollowBroadCast(peerInfo.getNodeId()) && (isUnlock || selfInfo.getIsNodeCharging())) {
                //paripheral need follow the BC
                LogUtil.i("DeviceMonitorService.SelfFinding", "On receving BC from center need to follow BC");
                groupMonitor.updateGroupMonitorWithNodeInfo(peerInfo);

                updateSelfNodeInfo();
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self info is : " + selfInfo.toString());
                updateGroupMonitorWithSelfInfo(selfInfo);

                heartBeatForSelfFinding();

                checkNodeOffline();

                //在收到集中节点的信标后，
                //需要先cancle前一个alarmTimoutHandler，再重新设置一个出来
                cancelAlarm();
                // The alarm interval is picked from the role after the group update: 30 s as
                // center, 35 s as peripheral.
                if (groupMonitor.isCenterNode()) {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Self trans from peripheral to center");
                    alarmInterval = CENTER_ALARM_INTERVAL;
                } else {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Self still is peripheral");
                    alarmInterval = PERIPHERAL_ALARM_INTERVAL;
                }
                reSetAlarm();
            } else {
                //paripheral dont need follow the BC
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self is peripheral node, but no need to follow BC");
                // Without following, self only rebroadcasts and re-arms its alarm when this update
                // promoted it to center.
                groupMonitor.updateGroupMonitorWithNodeInfo(peerInfo);

                updateSelfNodeInfo();
                LogUtil.d("DeviceMonitorService.SelfFinding", "Self info is : " + selfInfo.toString());
                updateGroupMonitorWithSelfInfo(selfInfo);
                if (groupMonitor.isCenterNode()) {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Self trans from peripheral to center");
                    heartBeatForSelfFinding();
                    alarmInterval = CENTER_ALARM_INTERVAL;
                    cancelAlarm();
                    reSetAlarm();
                } else {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "Self still is peripheral");
                }
            }
        }

        private void updateGroupMonitorWithPeerInfo(NodeInfo peerInfo) {
            if (!groupMonitor.isCenterNode()) {
                peripheralNodeUpdateGroupMonitor(peerInfo);
            } else {
                centerNodeUpdateGroupMonitor(peerInfo);
            }
        }

        private void updateGroupMonitorWithSelfInfo(NodeInfo info)
        {
            //更新GroupMonitor
            groupMonitor.updateGroupMonitorWithNodeInfo(info);

            //因为群组信息是可能由外部竞争产生的，所以需要更新一次selfsocre和groupID
            selfInfo.setCenterScore(groupMonitor.getCenterNodeScore());
            // Self's score and group id are written back after every group update, so later
            // broadcasts carry the group's current values.
            selfInfo.setGroupHashId(groupMonitor.getGroupID());
        }

        /**
         * Recomputes self state on every call. selfInfo is created only on the first call, and
         * groupMonitor may still be null then.
         */
        private void updateSelfNodeInfo() {
            // 更新自身的评分
            UpdateSelfScore mUpdateSelfScore
                = new UpdateSelfScore(context, isUnlock);

            // UpdateSelfScore is seeded with the cached lock state and its result replaces it.
            isUnlock = mUpdateSelfScore.isSelfUnlock();
            localDeviceInfo.setScreenUnlock(isUnlock);

            coapSupported = mUpdateSelfScore.isSupportCoap();
            bleSupported = mUpdateSelfScore.isSupportBLE();

            localDeviceInfo.setNodeScore(mUpdateSelfScore.getNodeScore());
            // 首次创建selfnodeinfo
            if (selfInfo == null) {
                String nodeId =
                        CommonUtils.getShortDeviceId(
                                CommonUtils.getLocalDeviceId());
                // Two or more uppercase hex digits, e.g. type 10 gives "0A". Locale.ENGLISH keeps
                // the digits ASCII.
                String nodeType = String.format(Locale.ENGLISH,
                        "%02X", DeviceInfoUtils.getHiPlayDeviceType().toNumber());
                LogUtil.d("DeviceMonitorService.SelfFinding", "Set self type as: " + nodeType);
                // A new node starts with center score 0x00 and the default group "0000".
                selfInfo = new NodeInfo(nodeId,
                        mUpdateSelfScore.getNodeScore(),
                        nodeType,
                        0x00,
                        DEFAULT_GROUP_ID);

                // Stays null if initSelfTraceID has not run or failed.
                selfInfo.setTraceID(groupTraceID);
            }
            selfInfo.setNodeScore(mUpdateSelfScore.getNodeScore());
            // 充电状态在每次信标发送前更新
            boolean isDeviceCharging = mUpdateSelfScore.isCharging();
            selfInfo.setIsNodeCharging(isDeviceCharging);
            selfInfo.setIsScreenUnlock(isUnlock);
            if (groupMonitor != null) {
                groupMonitor.setIsUnlock(isUnlock);
            }
        }

        private boolean isFunctionGateOpen() {
            if (!innerFounctionGate) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is not open");
                return false;
            } else {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is open");
                return true;
            }
        }

        /**
         * Holds the wake lock for 2 s, the same length as BLE_SCAN_DUTATION. The release is still
         * reached after an interrupt.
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
                    Thread.sleep(2*1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                selfFindingWakeLock.release();
                LogUtil.i("DeviceMonitorService.SelfFinding", "Release wake_lock from now");
            }
        }

        /**
         * Broadcasts are throttled to one per MIN_BROADCAST_DELAY. forceConduct skips the throttle
         * for exactly one beat.
         */
        private void heartBeatForSelfFinding()
        {
            selfInfo.setCenterScore(groupMonitor.getCenterNodeScore());
            selfInfo.setGroupHashId(groupMonitor.getGroupID());

            if (!forceConduct) {
                long timeSpending = getTimeNow() - lastBroadcastTime;
                LogUtil.i("DeviceMonitorService.SelfFinding", "The time spending from last broadcast is: " + timeSpending);
                // A throttled beat leaves lastBroadcastTime unchanged, so the next call measures
                // from the last real broadcast.
                if (timeSpending < MIN_BROADCAST_DELAY) {
                    LogUtil.i("DeviceMonitorService.SelfFinding", "The time spending from last broadcast is too short");
                    return;
                }
            }

            // Each transport re-reads the account. With no account, both skip and each files its
            // own report.
            heartbeatWithCoAp();

            heartbeatWithBLE();

            lastBroadcastTime = getTimeNow();
            // Cleared only after a real broadcast. A throttled call never had it set.
            forceConduct = false;
        }

        private void heartbeatWithCoAp() {
            updateCurUserID();
            // A user id of 0 means no valid account. No broadcast is sent.
            if (curUserID == 0) {
                LogUtil.w("DeviceMonitorService.SelfFinding", "Honor account is invalid, no need to conduct broadcast");
                ReportConstructErrorType reportConstructErrorType
                                            = new ReportConstructErrorType();
                reportConstructErrorType.reportAccountSystemException(
                        ReportEvent.AccountSystemException.GET_ACCOUNT_INFO_FAILED.getErrorCode());
                return;
            }
            selfInfo.setUserId(curUserID);

            if (mCoapMonitor != null && startDiscoveryListener != null) {
                //generage message and broadcast
                mCoapMonitor.startDiscovery(startDiscoveryListener, selfInfo);
                LogUtil.i("DeviceMonitorService.SelfFinding", "Start coap discovery (CoAp broadcast * n)");
            } else {
                LogUtil.w("DeviceMonitorService.SelfFinding", "CoAp monitor is null");
            }
        }

        private void heartbeatWithBLE() {
            updateCurUserID();
            if (curUserID == 0) {
                LogUtil.w("DeviceMonitorService.SelfFinding", "Honor account is invalid, no need to conduct broadcast");
                ReportConstructErrorType reportConstructErrorType
                                            = new ReportConstructErrorType();
                reportConstructErrorType.reportAccountSystemException(
                        ReportEvent.AccountSystemException.GET_ACCOUNT_INFO_FAILED.getErrorCode());
                return;
            }
            selfInfo.setUserId(curUserID);

            // Advertising lasts 5 s, or 2 s when locked and not charging.
            short advDuration = BLE_ADV_DURATION_ACTIVE;
            if (!isUnlock && !selfInfo.getIsNodeCharging()) {
                // 如果自己锁屏且未充电，则降低广播时间
                advDuration = BLE_ADV_DURATION_SLEEP;
            }
            // CoAP and BLE are skipped independently. A missing monitor or listener only logs.
            if (mBleMonitor != null && startDiscoveryListener != null) {
                //generage message and broadcast
                mBleMonitor.startDiscoveryST(startDiscoveryListener, selfInfo, advDuration);
                LogUtil.i("DeviceMonitorService.SelfFinding", "Start BLE discovery : " + advDuration);
            } else {
                LogUtil.w("DeviceMonitorService.SelfFinding", "BLE monitor is null");
            }
        }

        public void onReceivingNewNodeInfo(NodeInfo peerInfo) {
            if (!isFunctionGateOpen()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is not open: onReceivingNewNodeInfo");
                return;
            }
            LogUtil.d("DeviceMonitorService.SelfFinding", "On new node info receiving : " + peerInfo.toString());
            // Stamped before the group update so offline checks treat this peer as just seen.
            peerInfo.updateLastUpdateTime();

            updateGroupMonitorWithPeerInfo(peerInfo);
        }

        public void onScreenOff() {
            if (!isFunctionGateOpen()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is not open: onScreenOff");
                return;
            }
            LogUtil.i("DeviceMonitorService.SelfFinding", "Self is locked from now");

            // Set before updateSelfNodeInfo so UpdateSelfScore is seeded with the locked state.
            isUnlock = false;
            localDeviceInfo.setScreenUnlock(isUnlock);
            // A charging device scans continuously. On battery it scans for 2 s under a wake lock
            // and drops locked peers.
            if (selfInfo.getIsNodeCharging()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self is charging");
                enableBLEScanning(BLE_SCAN_ALWAYS);
            } else {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self is not charging");
                enableBLEScanning(BLE_SCAN_DUTATION);
                new WakeLockRequirerTh().start();
                groupMonitor.tickoutLockedNodes();
            }

            updateSelfNodeInfo();
            LogUtil.i("DeviceMonitorService.SelfFinding", "Self info is : " + selfInfo.toString());

            // A lock change is announced at once, bypassing the throttle.
            forceConduct = true;
            heartBeatForSelfFinding();
            checkNodeOffline();
            updateGroupMonitorWithSelfInfo(selfInfo);

            // The old alarm is removed before a new one is set for the current role.
            cancelAlarm();
            if (groupMonitor.isCenterNode()) {
                alarmInterval = CENTER_ALARM_INTERVAL;
            } else {
                alarmInterval = PERIPHERAL_ALARM_INTERVAL;
            }
            reSetAlarm();
        }

        /**
         * Bypasses the function gate, the throttle and CoAP, and sends a BLE broadcast right away.
         */
        public void handlerReceivingBCFromLockedNode() {
            LogUtil.d("DeviceMonitorService.SelfFinding", "Receving BC from lock node, do broadcast with BLE only");
            heartbeatWithBLE();
        }

        /**
         * Pending BLE-scan callbacks are cleared first so a timed scan cannot end the continuous
         * scan started below.
         */
        public void onPowerConnected() {
            if (!isFunctionGateOpen()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is not open: onPowerConnected");
                return;
            }
            LogUtil.i("DeviceMonitorService.SelfFinding", "Self is charging from now");
            //先停止一切事情，再去执行其他任务
            handlerBLEScan.removeCallbacksAndMessages(null);
            selfInfo.setIsNodeCharging(true);
            // Scan mode only changes while locked. Unlocked scanning is left as is.
            if (!isUnlock) {
                //仅当自己锁屏期间才需要受屏幕解锁控制
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self is locked");
                enableBLEScanning(BLE_SCAN_ALWAYS);
            } else {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self is unlocked");
            }

            updateSelfNodeInfo();

            forceConduct = true;
            heartBeatForSelfFinding();

            updateGroupMonitorWithSelfInfo(selfInfo);
        }

        public void onPowerDisconnected() {
            if (!isFunctionGateOpen()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is not open: onPowerDisconnected");
                return;
            }
            LogUtil.i("DeviceMonitorService.SelfFinding", "Self disconnect from charging from now");

            selfInfo.setIsNodeCharging(false);
            if (!isUnlock) {
                //仅当自己锁屏期间才需要受屏幕解锁控制
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self is locked");
                // Continuous scanning is stopped before a 2 s scan starts.
                disableBLEScanning();
                enableBLEScanning(BLE_SCAN_DUTATION);
                (new WakeLockRequirerTh()).start();
                groupMonitor.tickoutLockedNodes();
            } else {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Self is unlocked");
            }

            updateSelfNodeInfo();

            forceConduct = true;
            heartBeatForSelfFinding();
            updateGroupMonitorWithSelfInfo(selfInfo);
        }

        /**
         * Requires an open gate, non-null arguments and a valid account. Unknown types only log.
         */
        public void doDoubleCheckOnlineState(NodeInfo.OfflineType offlineType,
                                                String nodeID) {
            if (!isFunctionGateOpen()) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Function gate is not open: doDoubleCheckOnlineState");
                return;
            }
            if (offlineType == null || nodeID == null) {
                LogUtil.e("DeviceMonitorService.SelfFinding", "offlineType or nodeID is null: doDoubleCheckOnlineState");
                return;
            }
            updateCurUserID();
            if (curUserID == 0) {
                LogUtil.w("DeviceMonitorService.SelfFinding", "Honor account is invalid, no need to conduct double check");
                ReportConstructErrorType reportConstructErrorType
                                            = new ReportConstructErrorType();
                reportConstructErrorType.reportAccountSystemException(
                        ReportEvent.AccountSystemException.GET_ACCOUNT_INFO_FAILED.getErrorCode());
                return;
            }
            selfInfo.setUserId(curUserID);

            LogUtil.i("DeviceMonitorService.SelfFinding", "Doublecheck offline state for: "
                                + nodeID + " with: " + offlineType);
            if (offlineType == NodeInfo.OfflineType.BOTH) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Doublecheck offline with both wlan and BLE");
                doDoubleCheckWithCoAP(nodeID);
                doDoubleCheckWithBLE(nodeID);
            } else if (offlineType == NodeInfo.OfflineType.WLAN) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Doublecheck offline with only wlan");
                doDoubleCheckWithCoAP(nodeID);
            } else if (offlineType == NodeInfo.OfflineType.BLE) {
                LogUtil.i("DeviceMonitorService.SelfFinding", "Doublecheck offline with only BLE");
                doDoubleCheckWithBLE(nodeID);
            } else {
                LogUtil.i("DeviceMonitorService.SelfFinding", "OfflineType is invalid");
            }
        }

        public void onNewNodeJoinInLocalGroup() {
            LogUtil.i("DeviceMonitorService.SelfFinding", "New device join in local group, send once BC");
            // Sends a heartbeat for the new member without waiting for the alarm.
            sendHearBeatBroadCast(false);
        }

        public void onGroupTraceIDChanged() {
            HiTraceId tmpTraceId = groupMonitor.getGroupTraceID();

            if (tmpTraceId == null) {
                LogUtil.e("DeviceMonitorService.SelfFinding", "Group trace id is null");
                return;
            }

            // Makes the group trace id current for later HiTrace calls.
            HiTrace.setId(tmpTraceId);
            LogUtil.i("DeviceMonitorService.SelfFinding", "Success to update local group trace id");
        }

        public boolean getPeerIsUnlocked(String nodeId) {
            return groupMonitor.getNodeUnlockState(nodeId);
        }

        public NodeInfo getSelfInfo() {
            return selfInfo;
        }
    }
}
