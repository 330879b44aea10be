/*
 * Keeps parsed configs in a map keyed by file id and installs config files into the app's config
 * directory, copying them either from an APK asset or from a cache file. The map is filled only by
 * readConfigFormLocal, and only with configs whose version is not -1. As a result,
 * checkIfNeedCopyFromAssets, getConfig and setAlreadyUpdateByAssetsFile only see ids that have
 * been read successfully before. Every map access goes through mLock, while the two copy methods
 * work on the file system and never touch the map.
 */
package com.hihonor.print.config;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.hihonor.print.util.FileUtils;
import com.hihonor.print.util.HnLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/** 操作本地文件管理类 */
public class LocalConfigFileManager {
    /** TAG */
    public static final String TAG = "LocalConfigFileManager";
    /**
     * Parsed configs by file id; reads and writes are always done inside a synchronized block on
     * mLock.
     */
    private Map<String, ConfigBase> mConfigMap = new HashMap<>();
    private final Object mLock = new Object();

    /**
     * 检查是否需要从Assets拷贝过程
     *
     * @param configFileId 文件id
     * @return 是否需要更新
     */
    public boolean checkIfNeedCopyFromAssets(String configFileId) {
        // An id that was never cached returns false here, so an unread config never asks for an
        // asset copy through this check.
        ConfigBase config = getConfig(configFileId);
        if (config == null) {
            return false;
        }
        return config.checkNeedUpdateByAssets();
    }

    /**
     * 从assets拷贝文件到data区
     *
     * @param context  上下文
     * @param configFileId 文件id
     * @return 拷贝是否成功
     */
    public boolean copyConfigFileFormAssets(Context context, String configFileId) {
        HnLog.i(TAG, "copyConfigFileFormAssets, configFileId = " + configFileId);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        // The asset path and the destination file name are both derived from the same id by
        // ConfigBase.
        String assetsFilePath = ConfigBase.getAssetFilePath(configFileId);
        try {
            inputStream = context.getAssets().open(assetsFilePath);
            String destFileRootPath = ConfigBase.getConfigPath(context);
            FileUtils.makeDirectory(destFileRootPath);
            String configFileName = ConfigBase.getConfigFileName(configFileId);
            File destFile = new File(destFileRootPath, configFileName);
            // Any existing config file is removed before the new stream creates it again.
            if (destFile.exists()) {
                destFile.delete();
            }

            outputStream = new FileOutputStream(destFile);
            // The result is copyFile's boolean; an IOException while opening the asset or the
            // destination gives false instead.
            return FileUtils.copyFile(inputStream, outputStream);
        } catch (IOException e) {
            HnLog.e(TAG, "copyConfigFileFormAssets, IOException " + e);
            return false;
        } finally {
            // Closes whichever streams were actually opened, on success and on failure alike.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                HnLog.e(TAG, "copyConfigFileFormAssets, close IOException " + e);
            }
        }
    }

    /**
     * 从缓存拷贝文件到data区
     *
     * @param context  上下文
     * @param cacheFile 缓存文件
     * @param configFileId 文件id
     * @return 拷贝是否成功
     */
    public boolean copyConfigFileFromCache(
            Context context, File cacheFile, String configFileId) {
        HnLog.i(TAG, "copyConfigFileFromCache, configFileId = " + configFileId);

        ParcelFileDescriptor.AutoCloseInputStream inputStream;
        try {
            // Opening the source comes first, so a missing cache file returns false before the
            // existing config file is touched.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(cacheFile,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            if (pfd == null) {
                return false;
            }

            inputStream = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
        } catch (FileNotFoundException e) {
            HnLog.e(TAG, "copyConfigFileFromCache, cache File open failed");
            return false;
        }

        // The directory is created and the old file is deleted only after the source opened
        // successfully.
        String destFileRootPath = ConfigBase.getConfigPath(context);
        FileUtils.makeDirectory(destFileRootPath);
        String configFileName = ConfigBase.getConfigFileName(configFileId);
        File destFile = new File(destFileRootPath, configFileName);
        if (destFile.exists()) {
            destFile.delete();
        }

        ParcelFileDescriptor.AutoCloseOutputStream outputStream;
        try {
            // MODE_CREATE lets the open succeed even though the old file was just deleted.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(destFile,
                    ParcelFileDescriptor.MODE_WRITE_ONLY
                            | ParcelFileDescriptor.MODE_CREATE);
            if (pfd == null) {
                return false;
            }

            outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
        } catch (FileNotFoundException e) {
            HnLog.e(TAG, "copyConfigFileFromCache, config file open failed");
            try {
                // The input stream is already open but no copy will run, so it is closed here
                // before returning false.
                inputStream.close();
            } catch (IOException closeException) {
                HnLog.e(TAG, "copyConfigFileFromCache, close IOException " + closeException);
            }
            return false;
        }

        return FileUtils.copyFile(inputStream, outputStream);
    }

    /**
     * getConfig
     *
     * @param configFileId 文件id
     * @return ConfigBase
     */
    public ConfigBase getConfig(String configFileId) {
        synchronized (mLock) {
            return mConfigMap.get(configFileId);
        }
    }

    /**
     * 从本地读取文件
     *
     * @param context  上下文
     * @param configFileId 文件id
     * @return ConfigBase
     */
    public ConfigBase readConfigFormLocal(Context context, String configFileId) {
        // The config is always returned to the caller, but one with version -1 is not cached, so
        // getConfig keeps returning the previous entry or null.
        ConfigBase configBase = ConfigBase.readFromLocalFile(context, configFileId);
        synchronized (mLock) {
            if (configBase.getVersion() != -1) {
                mConfigMap.put(configFileId, configBase);
            }
        }

        return configBase;
    }

    /**
     * 设置已从assets拷贝过文件
     *
     * @param configFileId 文件id
     */
    public void setAlreadyUpdateByAssetsFile(String configFileId) {
        // Does nothing for an id that is not in the map.
        ConfigBase configBase = getConfig(configFileId);
        if (configBase != null) {
            configBase.setNeedUpdateByAssetsFile(true);
        }
    }
}
