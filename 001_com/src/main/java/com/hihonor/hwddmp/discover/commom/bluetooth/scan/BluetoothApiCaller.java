/*
 * Runs one platform Bluetooth LE scan on behalf of all registered clients and forwards every
 * non-null result to the shared ScanCallerManager, which fans it out. startScan starts the
 * platform scan once, along with a 500 ms monitor timer that ends the scan when the app leaves the
 * foreground or the enter-confirm-scan preference is set. stopScan does not stop the scan
 * directly: it schedules stopScanInner on a one-shot timer, either at once or after 30 seconds. A
 * status subscription made in the constructor restarts the scan when Bluetooth comes back on while
 * a scan is still wanted. The flags and timer fields are guarded by this instance's monitor, which
 * the synchronized methods and the status callback all use.
 */
package com.hihonor.hwddmp.discover.commom.bluetooth.scan;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.hihonor.hwddmp.discover.commom.bluetooth.factory.UtilsFactory;
import com.hihonor.hwddmp.discover.commom.bluetooth.status.StatusCallback;
import com.hihonor.hwddmp.discover.commom.bluetooth.status.constants.SwitchStatusConstants;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SharedPrefUtils;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothApiCaller {
    private static final String MODULE = "Discovery";
    private static final String SUB_MODULE = "Utils";
    private static final String CLASS = "BluetoothApiCaller";
    private static final String LOG_TITLE = String.format("[%s][%s][%s]", MODULE, SUB_MODULE, CLASS);
    private static final String TEMPLATE = String.format("%s %s", LOG_TITLE, "%s: %s, ERRNO=%s");
    private static final String TAG = "MagicLink";
    private final ScanCallerManager mScanCallerManager;
    private Timer mDelayStopScanTimer;
    private Timer mAppMonitorTimer;
    private TimerTask mDelayStopScanTimerTask;
    private TimerTask mStopScanTimerTask;
    /**
     * Reset to false by each startScanInner and set by the first result after it; stopScan reads
     * it to choose between an immediate stop and a 30 second delay.
     */
    private boolean isAnyScanResultReport;
    /**
     * True from a successful startScan until stopScanInner runs; it stays true while Bluetooth is
     * off, which is what lets the ON event restart scanning.
     */
    private boolean isScanning;

    public BluetoothApiCaller(@NonNull ScanCallerManager scanCallerManager) {
        mScanCallerManager = scanCallerManager;
        // Instance field initializers run before the constructor body, so mStatusCallback is
        // already assigned here even though it is declared further down.
        UtilsFactory.getStatusManager().subscribeStatusInfo(mStatusCallback);
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result == null) {
                LogUtil.e(TAG, String.format("%s onScanResult: result null", LOG_TITLE));
                return;
            }

            // Marking a report here, before forwarding, is what makes a later stopScan keep
            // scanning for another 30 seconds instead of stopping at once.
            isAnyScanResultReport = true;

            mScanCallerManager.onScanResult(callbackType, result);
        }
    };

    private final StatusCallback mStatusCallback = new StatusCallback() {
        @Override
        public void onBluetoothSwitchChanged(SwitchStatusConstants switchStatus) {
            // OFF only logs: isScanning is left unchanged, so a scan that was active when
            // Bluetooth went off is started again on the next ON.
            switch (switchStatus){
                case ON:
                    LogUtil.i(TAG, String.format("%s onBluetoothSwitchChanged: ON", LOG_TITLE));
                    // Locks the outer instance so this check-and-restart cannot interleave with
                    // the synchronized startScan and stopScanInner, which use the same monitor.
                    synchronized (BluetoothApiCaller.this) {
                        if (isScanning) {
                            LogUtil.i(TAG, String.format("%s onBluetoothSwitchChanged: The device discovery service is not finished" +
                                    " yet and needs to be restarted.", LOG_TITLE));
                            // The boolean result is ignored; startScanInner also clears the result
                            // flag and the enter-confirm preference, and starts the monitor timer
                            // only if none is running.
                            startScanInner();
                        } else {
                            LogUtil.i(TAG, String.format("%s onBluetoothSwitchChanged: The device discovery is finished and does not need to be started.", LOG_TITLE));
                        }
                    }
                    break;

                case OFF:
                    LogUtil.i(TAG, String.format("%s onBluetoothSwitchChanged: OFF", LOG_TITLE));
                    break;
            }
        }
    };

    // 返回当前应用前后台状态
    private boolean isAppOnForeGround() {
        // Returns true only when a running process whose name equals this app's package name has
        // IMPORTANCE_FOREGROUND; a null process list counts as background, and a process whose
        // name merely starts with the package name does not match.
        Context context = SystemUtils.getMyContext().getApplicationContext();
        String packageName = SystemUtils.getSelfPackageName();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();
        if (appProcessInfoList == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfoList) {
            if (appProcessInfo.processName.equals(packageName) &&
                    appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    private void startAppMonitorTimer() {
        // Guarded so at most one monitor exists; the task first runs immediately (delay 0) and
        // then every 500 ms until stopAppMonitorTimer cancels it.
        if (mAppMonitorTimer == null && mStopScanTimerTask == null) {
            mAppMonitorTimer = new Timer();
            mStopScanTimerTask = createStopScanTimerTask();
            mAppMonitorTimer.schedule(mStopScanTimerTask, 0, 500L);
        } else {
            LogUtil.i(TAG, String.format("%s mAppMonitorTimer: mAppMonitorTimer is running", LOG_TITLE));
            return;
        }
    }

    private void startDelayTimer(final int delayTime) {
        // If a delayed stop is already pending, the new delay is ignored and the earlier one
        // stands: a 30 second stop followed by a request for 0 still fires at the 30 second mark.
        if (mDelayStopScanTimer == null && mDelayStopScanTimerTask == null) {
            mDelayStopScanTimer = new Timer();
            mDelayStopScanTimerTask = createDelayStopScanTimerTask();
            mDelayStopScanTimer.schedule(mDelayStopScanTimerTask, delayTime);
        } else {
            LogUtil.i(TAG, String.format("%s startDelayTimer: Delayed stop scan is running", LOG_TITLE));
            return;
        }
    }

    private void stopAppMonitorTimer() {
        // Idempotent; nulling both fields is what allows startAppMonitorTimer to create a fresh
        // timer on the next start, because a cancelled Timer cannot be scheduled again.
        if (mStopScanTimerTask != null) {
            mStopScanTimerTask.cancel();
            mStopScanTimerTask = null;
        }
        if (mAppMonitorTimer != null) {
            mAppMonitorTimer.cancel();
            mAppMonitorTimer = null;
        }
        LogUtil.i(TAG, String.format("%s stopAppMonitorTimer: Cancel stopAppMonitorTimer success", LOG_TITLE));
    }

    private void stopDelayTimer() {
        // Also called from the delayed task itself through stopScanInner; Timer.cancel from inside
        // a running task lets that task finish and prevents further runs.
        if (mDelayStopScanTimerTask != null) {
            mDelayStopScanTimerTask.cancel();
            mDelayStopScanTimerTask = null;
        }
        if (mDelayStopScanTimer != null) {
            mDelayStopScanTimer.cancel();
            mDelayStopScanTimer = null;
        }
        LogUtil.i(TAG, String.format("%s stopDelayTimer: Cancel delayed stop scanning success", LOG_TITLE));
    }

    @VisibleForTesting
    protected TimerTask createDelayStopScanTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; stopScanInner is synchronized, so it waits for any
                // startScan in progress to finish.
                stopScanInner();
            }
        };
    }

    @VisibleForTesting
    protected TimerTask createStopScanTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Both checks run on every 500 ms tick, so a scan started in the foreground ends
                // within about half a second of the app going to the background.
                if (!isAppOnForeGround()) {
                    LogUtil.d(TAG, "app is not on foreground");
                    stopScanInner();
                }
                // The preference is cleared on each startScanInner, so only a value written after
                // the scan started can stop it here.
                if (SharedPrefUtils.getIsEnterConfirmScan(SystemUtils.getMyContext().getApplicationContext())) {
                    LogUtil.i(TAG, "stop scan is enter confirm scan");
                    stopScanInner();
                }
            }
        };
    }

    public ScanCallerManager getScanCallerManager() {
        return mScanCallerManager;
    }

    public synchronized boolean startScan() {
        // Cancelling a pending delayed stop first means a client that restarts within the 30
        // second window keeps the current platform scan, with no stop and restart.
        stopDelayTimer();

        // When a scan is already running, nothing is started again and the method still reports
        // success.
        if (!isScanning) {
            LogUtil.i(TAG, String.format("%s startScan: Scan not start", LOG_TITLE));
            if (!startScanInner()) {
                LogUtil.e(TAG, String.format("%s startScan: Start scan failed", LOG_TITLE));
                // startScanInner has already started the monitor timer, so it is cancelled here to
                // keep a failed start from leaving a timer running.
                stopAppMonitorTimer();
                return false;
            }
            isScanning = true;
        }
        LogUtil.i(TAG, String.format("%s startScan: Start scan successfully", LOG_TITLE));
        return true;
    }

    // 开始扫描
    @VisibleForTesting
    protected boolean startScanInner() {
        // These resets and the monitor start happen before the adapter is checked, so they also
        // apply when Bluetooth is off and the platform call is skipped.
        isAnyScanResultReport = false;
        SharedPrefUtils.setIsEnterConfirmScan(SystemUtils.getMyContext().getApplicationContext(), false);
        startAppMonitorTimer();
        BluetoothLeScanner mBluetoothLeScanner;
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With no adapter or Bluetooth disabled, the method still returns true; startScan then
            // sets isScanning, and the real scan begins when the ON status arrives.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                LogUtil.i(TAG, String.format("%s bluetooth state off", LOG_TITLE));
            } else {
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                // Scans without filters or settings and always uses the single mScanCallback, so
                // all filtering is left to the per-client ScanCaller objects.
                mBluetoothLeScanner.startScan(mScanCallback);
            }
        } catch (RuntimeException e) {
            LogUtil.e(TAG, String.format("%s startScan: Start scan failed", LOG_TITLE));
            e.printStackTrace();
            return false;
        }
        LogUtil.i(TAG, String.format("%s startScanInner: Start scan successfully", LOG_TITLE));
        return true;
    }

    public synchronized boolean stopScan() {
        // Example: in the foreground with at least one result seen, the stop fires after 30000 ms;
        // in the background, or with no results since the last start, the delay is 0 and the timer
        // fires at once.
        int delayStopTime = 30 * 1000;
        // 应用在后台或没有收到任何扫描结果时立即停止扫描
        if (!isAppOnForeGround() || !isAnyScanResultReport) {
            LogUtil.i(TAG, "isAppOnForeGround: " + isAppOnForeGround());
            LogUtil.i(TAG, "is any scan result report from BT: " + isAnyScanResultReport);
            delayStopTime = 0;
        }
        // Always returns true, because only the scheduling happens here; the actual platform stop
        // and any failure of it occur later on the timer thread.
        startDelayTimer(delayStopTime);
        LogUtil.i(TAG, String.format("%s stopScan: Start delay stop scan successful", LOG_TITLE));
        return true;
    }

    @VisibleForTesting
    protected synchronized boolean stopScanInner() {
        // Timers are cancelled and isScanning cleared before the platform call, so even a failed
        // stop leaves no monitor running and no restart on the next ON event.
        stopAppMonitorTimer();
        stopDelayTimer();
        isScanning = false;
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // When Bluetooth is off there is no scan to stop, so the platform call is skipped and
            // the method still returns true.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                LogUtil.i(TAG, String.format("%s bluetooth state off", LOG_TITLE));
            } else {
                BluetoothLeScanner mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                mBluetoothLeScanner.stopScan(mScanCallback);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            LogUtil.e(TAG, String.format("%s stopScanInner: Stop scan failed", LOG_TITLE));
            return false;
        }
        LogUtil.i(TAG, String.format("%s stopScanInner: Stop scan successfully", LOG_TITLE));
        return true;
    }
}
