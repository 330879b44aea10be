/*
 * The binder forwards each call straight to the DownloadManager singleton and returns its int
 * result unchanged, so the service holds no per-client state. The static scheduler runs the config
 * refresh at once and then again one hour after each run ends. startUpdateTimer and
 * stopUpdateTimer guard the scheduler with one lock, so at most one scheduler exists at a time.
 */
package com.hihonor.hwddmp.resourcemanage;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.download.DownloadManager;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The resource service that ResourceInterface binds (action com.hihonor.hwddmp.resourcemanage.ResourceService):
 * clients register a callback and start downloads of a product's resource through DownloadManager.
 * The static update timer refreshes the shelf config (ConfigJsonManager.updateConfig) while a host
 * service runs.
 */
public class ResourceService extends Service {
    private static final String TAG = "ResourceService";

    private static final long UPDATE_PERIOD_HOURS = 1L;

    private static final Object TIMER_LOCK = new Object();

    private static ScheduledExecutorService updateTimer;

    /**
     * Binder calls from other processes arrive on binder threads, so DownloadManager may receive
     * calls from several clients concurrently.
     */
    private final IResourceService.Stub binder = new IResourceService.Stub() {
        @Override
        public int registerResourceCallback(String packageName, IResourceCallback callback) {
            return DownloadManager.getInstance().registerResourceCallback(packageName, callback);
        }

        @Override
        public int sendCommand(int downloadId, int cmd) {
            return DownloadManager.getInstance().sendCommand(downloadId, cmd);
        }

        @Override
        public int startDownloadTask(String packageName, String productId) {
            return DownloadManager.getInstance().startDownloadTask(packageName, productId);
        }

        @Override
        public int unregisterResourceCallback(String packageName) {
            return DownloadManager.getInstance().unregisterResourceCallback(packageName);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.i(TAG, new String[] {"onBind"});
        return binder;
    }

    /**
     * Starts the periodic config refresh once; later calls while it runs do nothing.
     */
    public static void startUpdateTimer(Context context) {
        if (context == null) {
            LogUtil.e(TAG, "startUpdateTimer: context null");
            return;
        }
        // The application context is preferred because the scheduled task outlives this call and
        // keeps the context it captures.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (TIMER_LOCK) {
            if (updateTimer != null) {
                return;
            }
            updateTimer = Executors.newSingleThreadScheduledExecutor();
            // scheduleWithFixedDelay waits one hour after each run finishes, so a slow update
            // pushes the next one back instead of overlapping it. An exception thrown from a run
            // stops all later runs.
            updateTimer.scheduleWithFixedDelay(() -> {
                LogUtil.i(TAG, new String[] {"update config"});
                ConfigJsonManager.getInstance(appContext).updateConfig();
            }, 0L, UPDATE_PERIOD_HOURS, TimeUnit.HOURS);
        }
    }

    public static void stopUpdateTimer() {
        synchronized (TIMER_LOCK) {
            if (updateTimer != null) {
                // shutdownNow interrupts a running update. Clearing the field lets a later
                // startUpdateTimer create a fresh scheduler.
                updateTimer.shutdownNow();
                updateTimer = null;
            }
        }
    }
}
