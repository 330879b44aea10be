/*
 * Decides when heartbeat and discovery work may run and how often the strategy ticks. Condition
 * callbacks update private flags, and each change recomputes a BLE gate in onConditionChange and
 * pushes it to HeartbeatMonitor. Strategy changes go through MonitorHandler on a dedicated
 * HandlerThread that HeartbeatMonitor shares. switchStrategyNow sets currentStrategy and arms an
 * AlarmManager alarm; the alarm's broadcast returns through AdvertiseAlarmReceiver as another
 * switch to pendingStrategy, so each delivered alarm arms the next one while the strategy is not
 * INIT_STRATEGY. Devices reported by HeartbeatMonitor are passed, on the same thread, to
 * AuthManager or to the MonitorStrategyListener.
 */
package com.hihonor.hwddmp.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.authmanager.WifiAuthManager;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.trustengine.HwIdHandler;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.DeviceConfig;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.lang.ref.WeakReference;

/**
 * The public condition methods run on the caller's thread, while strategy switches run on the
 * HandlerThread; both paths read and write the same flag and strategy fields.
 */
class MonitorStrategy {
    private static final String TAG = "MonitorStrategy";

    /**
     * Starting strategy. While it is current, switchStrategyNow cancels the alarm and arms no new
     * one.
     */
    static final int INIT_STRATEGY = 0;

    /**
     * Default ticking strategy using NORMAL_TICK_INTERVAL; under it, the moved state blocks the
     * heartbeat.
     */
    static final int NORMAL_STRATEGY = 1;

    /**
     * Ticks on the short interval for a bounded window tracked by stopingTimestamp; when the
     * window ends, NORMAL_STRATEGY becomes pending.
     */
    static final int HIGH_PERFORMANCE_STRATEGY = 2;

    /**
     * This enum value will never be set as current strategy,
     * It is only for internal use.
     */
    static final int ONCE_STRATEGY = 3;

    /**
     * Request value only: setMonitorStrategy turns it into a timed Bluetooth-busy period, and it
     * is never stored in currentStrategy.
     */
    static final int SUSPEND_STRATEGY = 4;

    /**
     * Version tag appended to every tick log line.
     */
    private static final String VER = "20200923";

    /**
     * MonitorHandler message codes, with the strategy carried in arg1. THIS_TICK switches at once
     * and restarts the alarm, NEXT_TICK only sets pendingStrategy, CONTINUE comes from the alarm
     * receiver, and BLUETOOTH_FREE ends a suspend period.
     */
    private static final int MSG_SWITCH_STRATEGY_THIS_TICK = 0;
    private static final int MSG_SWITCH_STRATEGY_NEXT_TICK = 1;
    private static final int MSG_CONTINUE_STRATEGY_THIS_TICK = 2;
    private static final int MSG_ON_BLUETOOTH_FREE = 3;

    /**
     * Action of the alarm broadcast. startAlarm and cancelAlarm both build their PendingIntent
     * from this action and request code 0, so they refer to the same intent.
     */
    private static final String ADVERTISE_ALARM_FILTER =
            "DeviceMonitorService.AdvertiseAlarmReceiver.MonitorStrategy";

    /**
     * Permission the receiver is registered with; only broadcasts from senders holding it are
     * delivered.
     */
    private static final String ALARM_RECEIVER_PERMISSION =
            "com.hihonor.hwddmp.service.permission.ALARM_RECEIVER_STRATEGY";

    /**
     * high performance means the tick interval is reduced to 30 seconds.
     */
    private static final long HIGH_PERFORMANCE_TICK_INTERVAL = 30 * 1000;

    /**
     * 600 seconds, the value every strategy switch passes to WifiAuthManager as the Wi-Fi
     * heartbeat interval.
     */
    private static final int WIFI_TICK_FAST_INTERVAL_SEC = 10 * 60;

    private static final int WIFI_TICK_SLOW_INTERVAL_SEC = 60 * 60;

    /**
     * 5 minutes, used for INIT, NORMAL and any strategy other than HIGH_PERFORMANCE_STRATEGY.
     */
    private static final long NORMAL_TICK_INTERVAL = 5 * 60 * 1000;

    /**
     * Condition flags, each written by its own on...Change method and read whenever
     * onConditionChange recomputes the BLE gate.
     */
    private boolean isDistributedSwitchOn = false;

    private boolean isAlreadyScreenUnlock = false;

    private boolean isScreenOn = false;

    private boolean isBluetoothOn = false;

    private boolean isWifiOn = false;

    // whether the user in ddmp is foreground or not, if isUserBackground is false it means foreground
    private boolean isUserBackground = false;

    private boolean isNightMode = false;

    /**
     * Blocks the heartbeat only while currentStrategy is NORMAL_STRATEGY.
     */
    private boolean isMovedState = false;

    /**
     * Set through onBluetoothBusyStatusChanged, including for a SUSPEND_STRATEGY window until
     * MSG_ON_BLUETOOTH_FREE clears it.
     */
    private boolean isBluetoothBusy = false;

    /**
     * mContext must be assigned before setFilter, which registers nothing when the context is
     * null. The HandlerThread is started before its Looper is given to both MonitorHandler and
     * HeartbeatMonitor, so their messages run one at a time on that single thread.
     */
    MonitorStrategy(Context context, DeviceRepository deviceProvider,
                             MonitorStrategyListener monitorStrategyListener) {
        LogUtil.i(TAG, new String[]{"MonitorStrategy init"});
        mContext = context;
        setFilter();
        deviceRepo = deviceProvider;
        this.monitorStrategyListener = monitorStrategyListener;
        LogUtil.i(TAG, new String[]{"starting HeartBeatMsgThread"});
        handlerThread = new HandlerThread("HeartBeatMsgThread");
        handlerThread.start();
        mMonitorHandler =  new MonitorHandler(this, handlerThread.getLooper());
        mHeartbeatMonitor = new HeartbeatMonitor(context, deviceProvider,
                new HeartbeatListener(), handlerThread.getLooper());
    }

    /**
     * The receiver is unregistered before mContext is cleared, because cancelFilter needs the
     * context. After this call startAlarm and cancelAlarm return early, and quitting the thread
     * drops any queued messages.
     */
    void clean() {
        LogUtil.i(TAG, new String[]{"MonitorStrategy clean"});
        cancelFilter();
        mContext = null;
        mHeartbeatMonitor.clear();
        handlerThread.quit();
    }

    /**
     * Reads the current factors straight from the system without pushing them to HeartbeatMonitor.
     * When DeviceConfig.isActiveDevice() is true, the screen is treated as on and unlocked
     * whatever its real state.
     */
    void initConditions() {
        LogUtil.i(TAG, new String[]{"int conditions"});
        isDistributedSwitchOn = FactorChangeMonitor.isDistributeSwitchOn();
        isBluetoothOn = FactorChangeMonitor.isBluetoothStateOn();
        isWifiOn = FactorChangeMonitor.isWifiEnabled(mContext);
        isScreenOn = CommonUtils.isScreenOn(mContext);
        isAlreadyScreenUnlock = CommonUtils.isScreenUnlock(mContext);
        if (DeviceConfig.isActiveDevice()) {
            isScreenOn = true;
            isAlreadyScreenUnlock = true;
        }
        LogUtil.i(TAG, new String[]{"int conditions isScreenOn: " + isScreenOn + " isAlreadyScreenUnlock: " + isAlreadyScreenUnlock});
    }

    /**
     * An account change requests a scan, but only a login triggers a tick. The login state is not
     * stored here; isAccountLogin reads it at check time.
     */
    void onAccountStateChange(boolean isAccountLogin) {
        LogUtil.i(TAG, new String[]{"condition change account " + isAccountLogin});
        onConditionChange(true);
        if (isAccountLogin) {
            doTick(ONCE_STRATEGY, "isAccountLogin");
        }
    }

    /**
     * Screen-on marks the device as unlocked at least once. Screen-off leaves that flag set, so
     * checkHeartbeatCondition still passes its unlock test after the screen turns off.
     */
    void onScreenStateChange(boolean isScreenOn, boolean isFirstUnlock) {
        LogUtil.i(TAG, new String[]{"condition change screen " + isScreenOn});

        this.isScreenOn = isScreenOn;

        if (isScreenOn) {
            isAlreadyScreenUnlock = true;
        }

        onConditionChange(false);

        if (isFirstUnlock) {
            doTick(ONCE_STRATEGY, "isFirstScreenUnlock");
        }
    }

    /**
     * Turning the switch on also logs a once-tick under the current strategy.
     */
    void onDistributedSwitchChange(boolean isDistributedSwitchOn) {
        LogUtil.i(TAG, new String[]{"condition change distribute switch "
                + isDistributedSwitchOn});
        this.isDistributedSwitchOn = isDistributedSwitchOn;
        onConditionChange(false);
        if (this.isDistributedSwitchOn) {
            doTick(ONCE_STRATEGY, "isDistributedSwitchOn");
        }
    }

    /**
     * Returning to the foreground (false) triggers a once-tick.
     */
    void onUserBackgroundStateChange(boolean isUserBackground) {
        LogUtil.i(TAG, new String[]{"condition change user background " + isUserBackground});
        this.isUserBackground = isUserBackground;
        onConditionChange(false);
        if (!this.isUserBackground) {
            doTick(ONCE_STRATEGY, "isUserForeground");
        }
    }

    void onNightModeStateChange(boolean isNightMode) {
        LogUtil.i(TAG, new String[]{"condition change night mode " + isNightMode});
        this.isNightMode = isNightMode;
        onConditionChange(false);
    }

    void onMovementStateChange(boolean isMoved) {
        LogUtil.i(TAG, new String[]{"condition change movement state " + isMoved});
        this.isMovedState = isMoved;
        onConditionChange(false);
    }

    /**
     * Only the settled STATE_ON and STATE_OFF values are handled; TURNING_ON and TURNING_OFF are
     * ignored. Both settled states request a scan, and on power-up the advertise status is reset
     * before the tick.
     */
    void onBluetoothStateChange(int bluetoothState) {
        if (bluetoothState == BluetoothAdapter.STATE_ON
                || bluetoothState == BluetoothAdapter.STATE_OFF) {
            this.isBluetoothOn = (bluetoothState == BluetoothAdapter.STATE_ON);
            LogUtil.i(TAG, new String[]{"condition change bluetooth "
                    + isBluetoothOn + " T10:" + System.nanoTime()});
            onConditionChange(true);
            if (isBluetoothOn) {
                mHeartbeatMonitor.resetAdvertiseStatus();
                doTick(ONCE_STRATEGY, "isBluetoothOn");
            }
        }
    }

    /**
     * Called directly by callers, by a SUSPEND_STRATEGY request with true, and by
     * MSG_ON_BLUETOOTH_FREE with false on the handler thread.
     */
    void onBluetoothBusyStatusChanged(boolean isBusy) {
        LogUtil.i(TAG, new String[]{"condition change bluetooth busy status change " + isBusy});

        isBluetoothBusy = isBusy;

        onConditionChange(false);

        if (!isBluetoothBusy) {
            doTick(ONCE_STRATEGY, "isBluetoothFree");
        }
    }

    /**
     * Unlike the other handlers, this one ticks on both on and off.
     */
    void onWifiStateChange(boolean isWifiOn) {
        LogUtil.i(TAG, new String[]{"condition change wifi " + isWifiOn});
        this.isWifiOn = isWifiOn;
        onConditionChange(false);
        doTick(ONCE_STRATEGY, "onWifiStateChange");
    }

    void onDifferentAccountDeviceChange() {
        LogUtil.i(TAG, new String[]{"condition change different account device change"});
        onConditionChange(false);
    }

    /**
     * Entry point for strategy requests. Switches to INIT, to NORMAL from INIT, or to HIGH from
     * another strategy are queued to take effect at once; other changes only set pendingStrategy.
     */
    void setMonitorStrategy(int nextStrategy, long durationTimeout) {
        switch (nextStrategy) {
            case ONCE_STRATEGY:
                LogUtil.i(TAG, new String[]{"trigger once strategy"});
                doTick(ONCE_STRATEGY, "setMonitorStrategy");
                break;
            case HIGH_PERFORMANCE_STRATEGY:
                // Clamps the window to 1 to 30 minutes: a request of 10,000 ms becomes 60,000 ms
                // and one of 3,600,000 ms becomes 1,800,000 ms.
                long clampTimeout = Math.min(Math.max(durationTimeout, MIN_HIGH_PERFORMANCE_TIME),
                        MAX_HIGH_PERFORMANCE_TIME);
                setHighPerformanceStrategy(clampTimeout);
                doTick(ONCE_STRATEGY, "setHighPerformance");
                break;
            case INIT_STRATEGY:
                LogUtil.i(TAG, new String[]{"set to init strategy"});
                mMonitorHandler.sendMessage(MSG_SWITCH_STRATEGY_THIS_TICK, INIT_STRATEGY, 0L);
                break;
            case NORMAL_STRATEGY:
                // NORMAL from INIT starts ticking at once. From HIGH it only becomes pending, so
                // the switch happens when the next alarm fires.
                if (currentStrategy != NORMAL_STRATEGY) {
                    LogUtil.i(TAG, new String[]{"set to normal strategy from " +
                            getMonitorStrategyString(currentStrategy)});
                    if (currentStrategy == INIT_STRATEGY) {
                        mMonitorHandler.sendMessage(MSG_SWITCH_STRATEGY_THIS_TICK, NORMAL_STRATEGY, 0L);
                    } else  {
                        pendingStrategy = NORMAL_STRATEGY;
                    }
                }
                break;
            case SUSPEND_STRATEGY:
                LogUtil.i(TAG, new String[]{"trigger suspend strategy timeout=" + durationTimeout});
                // Removing the queued free message first makes a repeated suspend restart the
                // timer: a 10 s suspend followed 5 s later by a 20 s one frees Bluetooth 20 s
                // after the second call. durationTimeout is not clamped here.
                mMonitorHandler.removeMessages(MSG_ON_BLUETOOTH_FREE);
                onBluetoothBusyStatusChanged(true);
                mMonitorHandler.sendMessage(MSG_ON_BLUETOOTH_FREE, -1, durationTimeout);
                break;
            default:
                LogUtil.w(TAG, "set to unknown strategy");
                break;
        }
    }

    /**
     * Looks up the existing alarm PendingIntent with FLAG_NO_CREATE, which returns null when none
     * matches, so nothing is created only to be cancelled. Skipped when the context is null or
     * SystemUtils.isOwnSystem() is false.
     */
    private void cancelAlarm() {
        if (mContext == null) {
            LogUtil.e(TAG, "cancel alarm fail null context");
            return;
        }

        if (!SystemUtils.isOwnSystem()) {
            Utils.loge(TAG, "out device neednot cancelAlarm");
            return;
        }

        Intent intent = new Intent();
        intent.setAction(ADVERTISE_ALARM_FILTER);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0,
                intent, PendingIntent.FLAG_NO_CREATE
                        | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (am != null && pendingIntent != null) {
            LogUtil.d(TAG, "cancel alarm " + pendingIntent);
            am.cancel(pendingIntent);
        } else {
            LogUtil.d(TAG, "cancel alarm null");
        }
    }

    /**
     * Runs on the main thread, because registerReceiver was given a null handler. It reads
     * pendingStrategy at delivery time, so any strategy queued as pending takes effect on this
     * tick.
     */
    private class AdvertiseAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ADVERTISE_ALARM_FILTER.equals(intent.getAction())) {
                LogUtil.d(TAG, "AlarmReceiver rec MonitorStrategy");
                mMonitorHandler.sendMessage(MSG_CONTINUE_STRATEGY_THIS_TICK, pendingStrategy, 0L);
            }
        }
    }

    /**
     * Owner callback; onCompatBleDeviceOnline is invoked on the handler thread for each non-null
     * compatible device found.
     */
    interface MonitorStrategyListener {
        void onCompatBleDeviceOnline(DeviceInfo deviceInfo);

        void onWifiHeartbeat(int compatBLeDeviceNum);
    }

    /**
     * The guard stops a second call from registering a second receiver; nothing is registered
     * without mContext.
     */
    private void setFilter() {
        if (mAdvertiseAlarmReceiver != null) {
            LogUtil.i(TAG, new String[]{"already register"});
            return;
        }

        if (mContext != null) {
            IntentFilter intentFilter = new IntentFilter();
            mAdvertiseAlarmReceiver = new AdvertiseAlarmReceiver();
            intentFilter.addAction(ADVERTISE_ALARM_FILTER);
            mContext.registerReceiver(mAdvertiseAlarmReceiver, intentFilter,
                    ALARM_RECEIVER_PERMISSION, null);
        }
    }

    /**
     * The receiver reference is cleared only after a successful unregister, so with a null context
     * the call does nothing and can be repeated.
     */
    private void cancelFilter() {
        if (mAdvertiseAlarmReceiver == null) {
            LogUtil.i(TAG, new String[]{"already unregister"});
            return;
        }
        if (mContext != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ADVERTISE_ALARM_FILTER);
            mContext.unregisterReceiver(mAdvertiseAlarmReceiver);
            mAdvertiseAlarmReceiver = null;
        }
    }

    /**
     * Picks the alarm period: 30 s for HIGH_PERFORMANCE_STRATEGY, 5 minutes for every other value.
     */
    private long getTickInterval() {
        switch (currentStrategy) {
            case HIGH_PERFORMANCE_STRATEGY:
                return HIGH_PERFORMANCE_TICK_INTERVAL;
            case INIT_STRATEGY:
            case NORMAL_STRATEGY:
            default:
                return NORMAL_TICK_INTERVAL;
        }
    }

    private int getWifiTickInterval() {
        return WIFI_TICK_FAST_INTERVAL_SEC;
    }

    /**
     * Gate passed to HeartbeatMonitor: Bluetooth must be on and not busy, then the shared
     * heartbeat checks apply. The screen state is not part of this gate and is passed separately.
     */
    private boolean checkBleBackgroundCondition() {
        if (!isBluetoothOn) {
            LogUtil.w(TAG, "condition heartbeat bluetooth off");
            return false;
        }
        if (isBluetoothBusy) {
            LogUtil.w(TAG, "condition heartbeat bluetooth busy");
            return false;
        }
        return checkHeartbeatCondition();
    }

    private boolean checkWifiTickCondition() {
        if (!isWifiOn) {
            LogUtil.w(TAG, "condition heartbeat wifi off");
            return false;
        }
        if (!isScreenOn) {
            LogUtil.w(TAG, "condition tick screen off");
            return false;
        }
        return checkHeartbeatCondition();
    }

    private boolean checkBleTickCondition() {
        if (!isScreenOn) {
            LogUtil.w(TAG, "condition tick screen off");
            return false;
        }
        return checkBleBackgroundCondition();
    }

    /**
     * Checks run in order and stop at the first failure. The account check passes when a user is
     * logged in or the repository holds at least one different-account device id. The moved check
     * applies only under NORMAL_STRATEGY, so HIGH_PERFORMANCE and INIT ignore movement.
     */
    private boolean checkHeartbeatCondition() {
        if (!isDistributedSwitchOn) {
            LogUtil.w(TAG, "condition heartbeat distribute switch off");
            return false;
        }

        if (!isAccountLogin() && deviceRepo.getDifferentAccountDeviceId().size() == 0) {
            LogUtil.w(TAG, "condition heartbeat not logged in nor has different account device");
            return false;
        }

        if (isUserBackground) {
            LogUtil.w(TAG, "condition heartbeat user background");
            return false;
        }

        if (isNightMode) {
            LogUtil.w(TAG, "condition heartbeat in night mode");
            return false;
        }

        if (!isAlreadyScreenUnlock) {
            LogUtil.w(TAG, "condition heartbeat not unlocked");
            return false;
        }

        if (isMovedState && currentStrategy == NORMAL_STRATEGY) {
            LogUtil.w(TAG, "condition heartbeat is moved");
            return false;
        }

        return true;
    }

    /**
     * A current user id of 0 means no account is logged in.
     */
    private boolean isAccountLogin() {
        return HwIdHandler.getCurUserId(false) != 0;
    }

    /**
     * Only writes a log line. A ONCE_STRATEGY request is reported under currentStrategy, so the
     * line shows the real active strategy, the reason and VER.
     */
    private void doTick(int strategy, String strategyInfo) {
        int localStrategy = strategy;
        if (strategy == ONCE_STRATEGY) {
            localStrategy = currentStrategy;
        }

        String msg = "tick strategy=" + getMonitorStrategyString(localStrategy)
                + ", reason=" + strategyInfo + ", version=" + VER;
        LogUtil.i(TAG, new String[]{msg});
    }

    /**
     * Recomputes the BLE gate from the current flags and strategy, then pushes it with the screen
     * state and the scan request to HeartbeatMonitor. Every flag change and every strategy change
     * goes through here.
     */
    private void onConditionChange(boolean isNeedScan) {
        mHeartbeatMonitor.onConditionChange(
                checkBleBackgroundCondition(), isScreenOn, isNeedScan);
    }

    /**
     * Arms the next tick at elapsedRealtime plus the strategy's interval, for example 30,000 ms
     * from now under HIGH_PERFORMANCE_STRATEGY. A continued tick uses FLAG_NO_CREATE and only
     * reuses an existing PendingIntent; if none exists, getBroadcast returns null and no alarm is
     * set. ELAPSED_REALTIME does not wake the device, and setExactAndAllowWhileIdle lets the alarm
     * fire in idle mode.
     */
    private void startAlarm(boolean isContinue) {
        long triggerTime = SystemClock.elapsedRealtime() + getTickInterval();

        LogUtil.i(TAG, new String[]{"start alarm isContinue=" + isContinue
                + ", startTime=" + triggerTime});

        if (mContext == null) {
            LogUtil.e(TAG, "start alarm fail null context");
            return;
        }

        if (!SystemUtils.isOwnSystem()) {
            Utils.loge(TAG, "out device neednot startAlarm");
            return;
        }

        Intent intent = new Intent();
        intent.setAction(ADVERTISE_ALARM_FILTER);

        int flag;

        if (isContinue) {
            flag = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pi = PendingIntent.getBroadcast(
                mContext, 0, intent, flag);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        if (am != null && pi != null) {
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, triggerTime, pi);
        } else {
            LogUtil.e(TAG, "AlarmManger or pendingIntent is null");
        }
    }

    /**
     * If HIGH is not current, the switch is queued for this tick and the old deadline is dropped.
     * If HIGH is current with 20 minutes left and a 5-minute request arrives, remaining is
     * 1,200,000 ms and the max keeps it, so an active window is never shortened. Either way, the
     * previous revert message is replaced by one that makes NORMAL pending when the window ends.
     */
    private void setHighPerformanceStrategy(long durationTimeout) {
        long currentTime = System.nanoTime();
        long remainingTime = 0;

        if (currentStrategy != HIGH_PERFORMANCE_STRATEGY) {
            mMonitorHandler.sendMessage(MSG_SWITCH_STRATEGY_THIS_TICK, HIGH_PERFORMANCE_STRATEGY, 0L);
            stopingTimestamp = 0;
        } else {
            pendingStrategy = HIGH_PERFORMANCE_STRATEGY;
            // Both values are System.nanoTime readings; dividing the gap by TIME_CONVERSION_FACTOR
            // gives milliseconds.
            if (stopingTimestamp > currentTime) {
                remainingTime = (stopingTimestamp - currentTime) / TIME_CONVERSION_FACTOR;
            }
        }
        LogUtil.i(TAG, new String[]{"set to high performance strategy from " +
                getMonitorStrategyString(currentStrategy) + " remaining " + remainingTime +
                " timeout " + durationTimeout + " T10:" + System.nanoTime()});
        long newDurationTimeout = Math.max(durationTimeout, remainingTime);
        mMonitorHandler.removeMessages(MSG_SWITCH_STRATEGY_NEXT_TICK);
        mMonitorHandler.sendMessage(MSG_SWITCH_STRATEGY_NEXT_TICK, NORMAL_STRATEGY,
                newDurationTimeout);
        // Deadline in nanoseconds, comparable with System.nanoTime.
        stopingTimestamp = currentTime + newDurationTimeout * TIME_CONVERSION_FACTOR;
    }

    /**
     * Runs on the handler thread. A real change also resets pendingStrategy and refreshes the
     * gate, because checkHeartbeatCondition depends on currentStrategy. A direct switch
     * (isContinue false) cancels the old alarm so the new interval starts now. INIT_STRATEGY arms
     * no alarm, which ends the chain.
     */
    private void switchStrategyNow(int desiredStrategy, boolean isContinue, String strategyInfo) {
        int lastStrategy = currentStrategy;

        if (lastStrategy != desiredStrategy) {
            currentStrategy = desiredStrategy;
            pendingStrategy = desiredStrategy;
            LogUtil.i(TAG, new String[]{"change strategy from " +
                    getMonitorStrategyString(lastStrategy) + " to "
                    + getMonitorStrategyString(currentStrategy)
                    + ", reason=" + strategyInfo});
            onConditionChange(false);
        }

        if (!isContinue) {
            cancelAlarm();
        }

        if (currentStrategy != INIT_STRATEGY) {
            startAlarm(isContinue);
            // The switch from high to normal skips this call's tick, but the alarm is still armed.
            if (lastStrategy == HIGH_PERFORMANCE_STRATEGY
                    && currentStrategy == NORMAL_STRATEGY) {
                LogUtil.i(TAG, new String[]{"switch from high to low, skip this tick"});
            } else {
                doTick(currentStrategy, strategyInfo);
            }
        }

        // Always 600 seconds, set on every switch whatever the strategy.
        int wifiHeartbeatInterval = getWifiTickInterval();
        LogUtil.i(TAG, new String[]{"set wifi tick interval " + wifiHeartbeatInterval + "s"});
        WifiAuthManager.getInstance().setHeartbeatInterval(wifiHeartbeatInterval);
    }

    /**
     * Receives HeartbeatMonitor callbacks and moves the work onto the handler thread through
     * mMonitorHandler.post.
     */
    class HeartbeatListener implements HeartbeatMonitor.IheartbeatListener {

        private HeartbeatListener() {
        }

        @Override
        public void onDeviceFound(PublishInfo deviceInfo) {
            mMonitorHandler.post(() -> {
                LogUtil.i(TAG, new String[]{"onDeviceFound " + deviceInfo});
                AuthManager.getInstance().startVerifyDeviceProgress(deviceInfo, true);
            });
        }

        static void notifyCompatDeviceOnline(HeartbeatListener listener, DeviceInfo deviceInfo) {
            listener.notifyCompatDeviceOnline(deviceInfo);
        }

        static void verifyFoundDevice(PublishInfo deviceInfo) {
            AuthManager.getInstance().startVerifyDeviceProgress(deviceInfo, true);
        }

        private void notifyCompatDeviceOnline(DeviceInfo deviceInfo) {
            LogUtil.i(TAG, new String[]{"onHiplayDeviceFound " + deviceInfo.toSecureString()});

            if (monitorStrategyListener != null) {
                monitorStrategyListener.onCompatBleDeviceOnline(deviceInfo);
            }
        }

        @Override
        public void onCompatDeviceFound(DeviceInfo deviceInfo) {
            if (deviceInfo == null) {
                LogUtil.i(TAG, new String[]{"onHiplayDeviceFound null"});
                return;
            }
            mMonitorHandler.post(new DeviceInfoTask(deviceInfo));
        }

        @Override
        public void onDeviceLost(DeviceInfo deviceInfo) {
            if (deviceInfo == null) {
                LogUtil.i(TAG, new String[]{"onDeviceLost null"});
                return;
            }
            mMonitorHandler.post(() ->  {
                LogUtil.i(TAG, new String[]{"onDeviceLost " + deviceInfo.toSecureString()});
                String peerDeviceId = deviceInfo.getDeviceId();
                // Only devices that support BLE networking are reported to AuthManager, first with
                // argument 3 and then with 2.
                if (DeviceConfig.deviceSupportBleNetworking(deviceInfo)) {
                    AuthManager.getInstance().onDisconnected(peerDeviceId, 3, 0L);
                    AuthManager.getInstance().onDisconnected(peerDeviceId, 2, 0L);
                }
            });
        }

        /**
         * Holds the device so notifyCompatDeviceOnline runs later on the handler thread.
         */
        private class DeviceInfoTask implements Runnable {

            private DeviceInfo deviceInfo;
            private DeviceInfoTask(DeviceInfo deviceInfo) {
                this.deviceInfo = deviceInfo;
            }
            @Override
            public void run() {
                notifyCompatDeviceOnline(deviceInfo);
            }
        }
    }

    /**
     * Static, with a WeakReference, so queued messages do not keep MonitorStrategy alive. Once it
     * is collected, handleMessage logs and drops each message.
     */
    private static class MonitorHandler extends Handler {

        WeakReference<MonitorStrategy> mServiceWeakReference;

        MonitorHandler(MonitorStrategy monitorStrategy, Looper looper) {
            super(looper);
            mServiceWeakReference = new WeakReference<>(monitorStrategy);
        }

        /**
         * Puts the strategy in arg1, leaves arg2 at 0, and sends the message after delay
         * milliseconds. A false return, for example once the looper has quit, is only logged.
         */
        void sendMessage(int msgCode, int strategy, long delay) {
            Message msg = obtainMessage(msgCode, strategy, 0);
            if (!sendMessageDelayed(msg, delay)) {
                LogUtil.w(TAG, "sendMessageDelayed fail " + msg.what + ", strategy=" + strategy);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            MonitorStrategy monitorStrategy = mServiceWeakReference.get();
            if (monitorStrategy == null || msg == null) {
                LogUtil.e(TAG, "handleMessage null input");
                return;
            }

            int strategy = msg.arg1;
            switch (msg.what) {
                case MSG_SWITCH_STRATEGY_THIS_TICK:
                    monitorStrategy.switchStrategyNow(strategy, false, "SwitchStrategy");
                    break;
                // Sent by setHighPerformanceStrategy when the window ends. It only sets
                // pendingStrategy, so the change happens at the next alarm.
                case MSG_SWITCH_STRATEGY_NEXT_TICK:
                    LogUtil.i(TAG, new String[]{"switch to " +
                            monitorStrategy.getMonitorStrategyString(strategy) + " next tick"});
                    monitorStrategy.pendingStrategy = strategy;
                    break;
                // The strategy here is the pendingStrategy the receiver read when the alarm was
                // delivered.
                case MSG_CONTINUE_STRATEGY_THIS_TICK:
                    monitorStrategy.switchStrategyNow(strategy, true, "Alarm");
                    break;
                case MSG_ON_BLUETOOTH_FREE:
                    monitorStrategy.onBluetoothBusyStatusChanged(false);
                    break;
                default:
                    LogUtil.e(TAG, "unknown msg " + msg.what);
                    break;
            }
        }
    }

    /**
     * Bounds in milliseconds for a high-performance window: 1 to 30 minutes.
     */
    private static final long MIN_HIGH_PERFORMANCE_TIME = 60 * 1000L;
    private static final long MAX_HIGH_PERFORMANCE_TIME = 30 * 60 * 1000L;
    /**
     * Nanoseconds per millisecond, used to convert between System.nanoTime and millisecond
     * durations.
     */
    private static final long TIME_CONVERSION_FACTOR = 1000 * 1000L;

    /**
     * Names for log lines. Values with no case, including SUSPEND_STRATEGY, give UNKNOWN_STRATEGY.
     */
    private String getMonitorStrategyString(int strategy) {
        switch (strategy) {
            case HIGH_PERFORMANCE_STRATEGY:
                return "HIGH_PERFORMANCE_STRATEGY";
            case NORMAL_STRATEGY:
                return "NORMAL_STRATEGY";
            case ONCE_STRATEGY:
                return "ONCE_STRATEGY";
            case INIT_STRATEGY:
                return "INIT_STRATEGY";
            default:
                return "UNKNOWN_STRATEGY";
        }
    }

    /**
     * Set to null by clean; the alarm and receiver methods check it first.
     */
    private Context mContext;
    private DeviceRepository deviceRepo;
    private HeartbeatMonitor mHeartbeatMonitor;
    private MonitorHandler mMonitorHandler;
    private MonitorStrategyListener monitorStrategyListener;
    private HandlerThread handlerThread;
    private BroadcastReceiver mAdvertiseAlarmReceiver;
    /**
     * nanoTime deadline of the current high-performance window; set to 0 when a window starts from
     * another strategy.
     */
    private long stopingTimestamp;

    /**
     * currentStrategy selects the tick interval and the moved rule, and pendingStrategy is what
     * the next alarm switches to. Both start at INIT, so no alarm runs until a switch to NORMAL or
     * HIGH.
     */
    private int currentStrategy = INIT_STRATEGY;
    private int pendingStrategy = INIT_STRATEGY;

}
