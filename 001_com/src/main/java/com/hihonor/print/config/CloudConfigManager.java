/*
 * Keeps the three print configs loaded and, at most once a day, checks the cloud for newer
 * versions. The three configs are the network setup enable list, the HP Wi-Fi black list and the
 * printer IPP list. initConfig(Context) uses a saved timestamp to decide whether this run syncs,
 * then queues one load task per config on a single-thread executor so they run one after another
 * off the caller's thread. Each task loads the local copy if needed, installs a newer cloud file
 * when syncing, and then applies the bundled asset if required. The getters read the config
 * objects held by LocalConfigFileManager, returning empty lists or a default when the expected
 * type is absent.
 */
package com.hihonor.print.config;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.print.util.HnLog;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CloudConfigManager {
    private static final String TAG = "CloudConfigManager";
    private static final String PREF_CONFIG_LAST_CHECK_TIME = "config_last_check_time";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; this fits in an int before widening to long.
     */
    private static final long CONFIG_MIN_CHECK_TIME = 24 * 60 * 60 * 1000;
    private static final String KEY_LAST_CHECK_TIME = "last_check_time";
    private static final int THREAD_POOL_QUEUE_LENGTH = 500;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile CloudConfigManager mInstance;
    private final LocalConfigFileManager mLocalConfigFileManager = new LocalConfigFileManager();
    private final CloudConfigFileManager mCloudConfigFileManager = new CloudConfigFileManager();
    private CloudConfigManager() {
    }

    /**
     * Downloads only when the cloud version is valid and strictly greater than the local one. For
     * example, local 3 and cloud 4 downloads, local 4 and cloud 4 does nothing, and a failed query
     * returns -1 and is skipped.
     */
    private void checkForConfigFileUpdate(Context context, String configFileId) {
        HnLog.i(TAG, "checkForConfigFileUpdate, configFileId: " + configFileId);
        ConfigBase localConfig = mLocalConfigFileManager.getConfig(configFileId);
        CloudConfigFileInfo cloudConfigFileInfo = mCloudConfigFileManager.getCloudConfigFileInfo(context, configFileId);
        HnLog.i(TAG, "localConfig, version = " + localConfig.getVersion() + ", " + "cloudConfig, version = " + cloudConfigFileInfo.getVersion());
        if (cloudConfigFileInfo.getVersion() != ConfigBase.INVALID_VERSION
                && cloudConfigFileInfo.getVersion() > localConfig.getVersion()) {
            HnLog.i(TAG, "update config form cloud");
            Optional<File> file = mCloudConfigFileManager.downLoadCloudFile(context, configFileId);
            if (file.isPresent()) {
                // The file is copied into place first and then re-read, so the in-memory config
                // reflects the new version.
                mLocalConfigFileManager.copyConfigFileFromCache(context, file.get(), configFileId);
                mLocalConfigFileManager.readConfigFormLocal(context, configFileId);
            }
        }
    }

    public static CloudConfigManager getInstance() {
        if (mInstance == null) {
            synchronized (CloudConfigManager.class) {
                if (mInstance == null) {
                    mInstance = new CloudConfigManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * The prefs file is named by the argument and defaults to 0, so the first run always syncs:
     * any current time minus 0 exceeds 86,400,000.
     */
    private long getLastCheckTime(Context context, String configFileId) {
        return context.getSharedPreferences(configFileId, Context.MODE_PRIVATE).getLong(KEY_LAST_CHECK_TIME, 0);
    }

    // Entry points of the shared dispatcher runnables (unnamed package)
    public static void initNetworkEnableList(CloudConfigManager manager, Context context, boolean isSync) {
        manager.initNetworkEnableConfig(context, isSync);
    }

    public static void initHpWifiBlackList(CloudConfigManager manager, Context context, boolean isSync) {
        manager.initHpWifiBlackListConfig(context, isSync);
    }

    public static void initPrinterIppList(CloudConfigManager manager, Context context, boolean isSync) {
        manager.initPrinterIppListConfig(context, isSync);
    }

    private void initNetworkEnableConfig(Context context, boolean isSync) {
        initConfig(context, ConfigBase.FILE_ID_NETWORK_SETUP_ENABLE_LIST, isSync);
    }

    private void initHpWifiBlackListConfig(Context context, boolean isSync) {
        initConfig(context, ConfigBase.FILE_ID_HP_NETWORK_SETUP_WIFI, isSync);
    }

    private void initPrinterIppListConfig(Context context, boolean isSync) {
        initConfig(context, ConfigBase.FILE_ID_PRINTER_IPP_LIST, isSync);
    }

    private void setLastCheckTimeService(Context context, String configFileId, long lastTime) {
        context.getSharedPreferences(configFileId, Context.MODE_PRIVATE).edit().putLong(KEY_LAST_CHECK_TIME, lastTime).apply();
    }

    /**
     * instanceof is also false for null, so a missing config gives an empty list.
     */
    public List<String> getCanonIppList() {
        if (mLocalConfigFileManager == null) {
            return Collections.emptyList();
        }
        ConfigBase config = mLocalConfigFileManager.getConfig(ConfigBase.FILE_ID_PRINTER_IPP_LIST);
        if (config instanceof PrinterIppConfig) {
            return ((PrinterIppConfig) config).getCanonIppList();
        }
        return Collections.emptyList();
    }

    public List<String> getEpsonIppList() {
        if (mLocalConfigFileManager == null) {
            return Collections.emptyList();
        }
        ConfigBase config = mLocalConfigFileManager.getConfig(ConfigBase.FILE_ID_PRINTER_IPP_LIST);
        if (config instanceof PrinterIppConfig) {
            return ((PrinterIppConfig) config).getEpsonIppList();
        }
        return Collections.emptyList();
    }

    public List<String> getHpNetWorkConfigWifiBlackList() {
        if (mLocalConfigFileManager == null) {
            return Collections.emptyList();
        }
        ConfigBase config = mLocalConfigFileManager.getConfig(ConfigBase.FILE_ID_HP_NETWORK_SETUP_WIFI);
        if (config instanceof HpNetworkSetupWifiConfig) {
            return ((HpNetworkSetupWifiConfig) config).getBlackList();
        }
        return Collections.emptyList();
    }

    /**
     * Public entry point. The throttle decision is made once here and shared by all three tasks.
     */
    public void initConfig(Context context) {
        HnLog.i(TAG, "startCheckForUpdate");
        long currentTime = System.currentTimeMillis();
        boolean isSync;
        long lastCheckTime = getLastCheckTime(context, PREF_CONFIG_LAST_CHECK_TIME);
        if (currentTime - lastCheckTime < CONFIG_MIN_CHECK_TIME) {
            HnLog.i(TAG, "less than min check time");
            isSync = false;
        } else {
            isSync = true;
            // The time is saved before the tasks run, so a sync that fails still waits a full day
            // before the next attempt.
            setLastCheckTimeService(context, PREF_CONFIG_LAST_CHECK_TIME, currentTime);
            // Empties the cached cloud entries so this sync queries the server again. The first
            // task's query then caches every entry, and the other two tasks are usually served
            // from that cache.
            mCloudConfigFileManager.clearCloudConfigFileInfo();
        }

        // One core thread, one maximum thread and a bounded queue of 500, so the three tasks run
        // one at a time in submission order.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MICROSECONDS,
                new ArrayBlockingQueue<Runnable>(THREAD_POOL_QUEUE_LENGTH));
        executor.submit(new Runnable() {
            @Override
            public void run() {
                initNetworkEnableConfig(context, isSync);
            }
        });

        executor.submit(new Runnable() {
            @Override
            public void run() {
                initHpWifiBlackListConfig(context, isSync);
            }
        });

        executor.submit(new Runnable() {
            @Override
            public void run() {
                initPrinterIppListConfig(context, isSync);
            }
        });

        // shutdown() lets the queued tasks finish but accepts no new ones; each call to initConfig
        // builds its own executor.
        executor.shutdown();
    }

    /**
     * An empty or null vendor is false. When no NetWorkSetupConfig is loaded, every vendor counts
     * as enabled.
     */
    public boolean isNetWorkConfigEnable(String vendor) {
        if (TextUtils.isEmpty(vendor)) {
            return false;
        }
        if (mLocalConfigFileManager == null) {
            return true;
        }
        ConfigBase config = mLocalConfigFileManager.getConfig(ConfigBase.FILE_ID_NETWORK_SETUP_ENABLE_LIST);
        if (config instanceof NetWorkSetupConfig) {
            // The vendor is lower-cased with Locale.ROOT, for example "HP" becomes "hp", matching
            // the constants in ConfigConstants.
            return ((NetWorkSetupConfig) config).getVendorEnable(vendor.toLowerCase(Locale.ROOT));
        }
        return true;
    }

    /**
     * Loads the local config, runs the cloud check when isSync is set, then applies the bundled
     * asset if LocalConfigFileManager reports it is needed.
     */
    private void initConfig(Context context, String configFileId, boolean isSync) {
        HnLog.i(TAG, "initConfig, configFileId: " + configFileId);
        ConfigBase config = mLocalConfigFileManager.getConfig(configFileId);
        // Reads from disk only when nothing is loaded or the loaded version is invalid, so later
        // runs reuse the loaded config.
        if (config == null || config.getVersion() == ConfigBase.INVALID_VERSION) {
            mLocalConfigFileManager.readConfigFormLocal(context, configFileId);
        }
        if (isSync) {
            checkForConfigFileUpdate(context, configFileId);
        }
        // Runs after the cloud step, so it sees whatever config the steps above left loaded.
        if (mLocalConfigFileManager.checkIfNeedCopyFromAssets(configFileId)) {
            mLocalConfigFileManager.copyConfigFileFormAssets(context, configFileId);
            mLocalConfigFileManager.setAlreadyUpdateByAssetsFile(configFileId);
        }
    }
}
