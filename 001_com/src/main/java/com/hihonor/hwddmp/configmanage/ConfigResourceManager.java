/*
 * Loads and stores protocol-config maps from key strings to DeviceCloudResp.ProtocolContent,
 * parsing JSON with Gson. There are three sources. The first is bundled assets, which hold the
 * local config and a string map of resource URLs. The second is a cloud file under the app files
 * directory, written through a temp file and then renamed into place. The third is a
 * content-platform file that arrives as a zip; it is unpacked, checked by parsing, and only then
 * moved into place. One read-write lock pairs writeToLocal and clear with getCloudConfigJson, and
 * a second lock pairs saveAndCheckCpConfig with getContentPlatformConfigJson. The class is a
 * process-wide singleton, and it resolves all file paths once, in its constructor.
 */
package com.hihonor.hwddmp.configmanage;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.hihonor.hwddmp.utils.FileUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import unnamed.CommonHelpers;

/**
 * config resource manager
 */
public class ConfigResourceManager {
    private static final String TAG = "ConfigResourceManager";

    /**
     * Guards the cloud file at mPath, and the temp file that writeToLocal writes. clear and
     * writeToLocal take the write side, and getCloudConfigJson takes the read side.
     */
    private static final ReentrantReadWriteLock READ_WRITE_LOCK = new ReentrantReadWriteLock();

    private static final Lock WRITE_LOCK = READ_WRITE_LOCK.writeLock();

    private static final Lock READ_LOCK = READ_WRITE_LOCK.readLock();

    /**
     * A separate lock for the content-platform file, so work on that file never waits on the
     * cloud-file lock and the cloud-file lock never waits on it.
     */
    private static final ReentrantReadWriteLock CP_CONFIG_READ_WRITE_LOCK = new ReentrantReadWriteLock();

    private static final Lock CP_CONFIG_WRITE_LOCK = CP_CONFIG_READ_WRITE_LOCK.writeLock();

    private static final Lock CP_CONFIG_READ_LOCK = CP_CONFIG_READ_WRITE_LOCK.readLock();

    private static final String LOCAL_JSON_FILE_NAME = "config_info_local.json";

    private static final String CLOUD_JSON_FILE_NAME = "config_info_cloud.json";

    private static final String RESOURCEURL_FILE_NAME = "resourceUrl.json";

    private static final String CLOUD_JSON_RELATIVE_PATH =
            FileUtils.JSON_FILE_PATH + CLOUD_JSON_FILE_NAME;

    private static final String TEMP_CLOUD_JSON_FILE_NAME =
            FileUtils.JSON_FILE_PATH + "config_info_cloud_temp.json";

    /**
     * Directory that receives the downloaded zip and its extracted "temp" subfolder; the final
     * content-platform JSON also lives here.
     */
    private static final String CONTENT_PLATFORM_JSON_RELATIVE_PATH =
            FileUtils.JSON_FILE_PATH + "cp" + FileUtils.DIR_SEPARATOR;

    private static final String CONTENT_PLATFORM_JSON_FILE_PATH =
            CONTENT_PLATFORM_JSON_RELATIVE_PATH + CLOUD_JSON_FILE_NAME;

    /**
     * Chunk size in bytes for each read in the stream-copy loops.
     */
    private static final int SLICE_BYTE_SIZE = 4096;

    /**
     * Absolute path of the cloud file. It is an empty string if resolving the canonical path of
     * the files directory failed in the constructor.
     */
    private final String mPath;

    private final String mTempPath;

    private final String mContentPlatformJsonPath;

    private final Context mContext;

    /**
     * volatile, so that double-checked locking in getInstance never hands another thread a partly
     * constructed object.
     */
    private volatile static ConfigResourceManager instance;

    private ConfigResourceManager(Context context) {
        this.mContext = context;
        this.mPath = getJsonPath(context);
        this.mTempPath = getTempJsonPath(context);
        this.mContentPlatformJsonPath = getContentPlatformJsonPath(context);
    }

    /**
     * get instance
     *
     * @param context context
     * @return ConfigResourceManager
     */
    public static ConfigResourceManager getInstance(@NonNull Context context) {
        // Only the Context from the first successful call is kept. Contexts passed in later calls
        // are ignored.
        if (instance == null) {
            synchronized (ConfigResourceManager.class) {
                if (instance == null) {
                    instance = new ConfigResourceManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Joins the canonical files directory to the relative cloud path. On IOException it returns
     * "", which checkPath treats as failure.
     */
    private String getJsonPath(Context context) {
        try {
            return context.getFilesDir().getCanonicalPath() + CLOUD_JSON_RELATIVE_PATH;
        } catch (IOException e) {
            LogUtil.e(TAG, CommonHelpers.appendIoError(e, new StringBuilder("getJsonPath IOException:")));
            return "";
        }
    }

    private String getTempJsonPath(Context context) {
        try {
            return context.getFilesDir().getCanonicalPath() + TEMP_CLOUD_JSON_FILE_NAME;
        } catch (IOException e) {
            LogUtil.e(TAG, CommonHelpers.appendIoError(e, new StringBuilder("getJsonPath IOException:")));
            return "";
        }
    }

    private String getContentPlatformJsonPath(Context context) {
        try {
            return context.getFilesDir().getCanonicalPath() + CONTENT_PLATFORM_JSON_FILE_PATH;
        } catch (IOException e) {
            LogUtil.e(TAG, CommonHelpers.appendIoError(e, new StringBuilder("getJsonPath IOException:")));
            return "";
        }
    }

    /** check path
     *
     * @return add result
     */
    public boolean checkPath() {
        // An empty path here means the constructor could not resolve the files directory.
        if (TextUtils.isEmpty(mPath) || TextUtils.isEmpty(mTempPath)) {
            return false;
        }
        boolean mkFileResult;
        try {
            // Returns whatever FileUtils.createNewFile reports for the temp file. An IOException
            // is logged and becomes false.
            mkFileResult = FileUtils.createNewFile(mTempPath);
        } catch (IOException e) {
            LogUtil.e(TAG, "create temp json failed");
            return false;
        }

        return mkFileResult;
    }

    /**
     * clear resources
     */
    public void clear() {
        WRITE_LOCK.lock();
        try {
            // Removes only the cloud file; the temp file and the content-platform file are left as
            // they are. Holding the write lock keeps this from overlapping a read or a write of
            // the same file.
            boolean res = Files.deleteIfExists(Paths.get(mPath));
            LogUtil.i(TAG, new String[]{"deleteLocalFile result :" + res});
        } catch (IOException e) {
            LogUtil.e(TAG, "deleteLocalFile exception :" + e.getMessage());
        } finally {
            WRITE_LOCK.unlock();
        }
    }

    /**
     * get cloud config json
     *
     * @return Map
     */
    public Map<String, DeviceCloudResp.ProtocolContent> getCloudConfigJson() {
        READ_LOCK.lock();
        try {
            return parseJsonFile(mPath);
        } finally {
            READ_LOCK.unlock();
        }
    }

    /**
     * get content platform config json
     *
     * @return Map
     */
    public Map<String, DeviceCloudResp.ProtocolContent> getContentPlatformConfigJson() {
        CP_CONFIG_READ_LOCK.lock();
        try {
            return parseJsonFile(mContentPlatformJsonPath);
        } finally {
            CP_CONFIG_READ_LOCK.unlock();
        }
    }

    /**
     * Never throws for a missing file, a missing permission, an IO failure or malformed JSON; each
     * of these is logged and gives a new empty HashMap. Gson can still return null for a document
     * with no content, so callers should check for null as well as for empty.
     */
    private Map<String, DeviceCloudResp.ProtocolContent> parseJsonFile(String path) {
        Gson gson = new Gson();
        Type typeOfT = new TypeToken<Map<String, DeviceCloudResp.ProtocolContent>>() {
        }.getType();
        try (FileInputStream fis = new FileInputStream(path);
             Reader reader = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, typeOfT);
        } catch (FileNotFoundException | SecurityException e) {
            LogUtil.e(TAG, "parseJsonFile: no json file or no permission.");
        } catch (IOException | JsonIOException | JsonSyntaxException e) {
            LogUtil.e(TAG, CommonHelpers.appendError(e, new StringBuilder("parseJsonFile:parse fail:")));
        }
        return new HashMap<>();
    }

    /**
     * get local config json
     *
     * @return Map
     */
    public Map<String, DeviceCloudResp.ProtocolContent> getLocalConfigJson() {
        // Reads a read-only asset, so no lock is taken. The fallbacks are the same as in
        // parseJsonFile.
        Gson gson = new Gson();
        Type typeOfT = new TypeToken<Map<String, DeviceCloudResp.ProtocolContent>>() {
        }.getType();
        try (InputStream fis = mContext.getAssets().open(LOCAL_JSON_FILE_NAME);
             Reader reader = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, typeOfT);
        } catch (FileNotFoundException | SecurityException e) {
            LogUtil.e(TAG, "parseJsonFile: no json file or no permission");
        } catch (IOException | JsonIOException | JsonSyntaxException e) {
            LogUtil.e(TAG, CommonHelpers.appendError(e, new StringBuilder("parseJsonFile:parse fail:")));
        }
        return new HashMap<>();
    }

    /**
     * get local resources
     *
     * @return local resources
     */
    public Map<String, String> getLocalResourceUrl() {
        // Same pattern as getLocalConfigJson, but the result type is a plain map from string to
        // string.
        Gson gson = new Gson();
        Type typeOfT = new TypeToken<Map<String, String>>() {
        }.getType();
        try (InputStream fis = mContext.getAssets().open(RESOURCEURL_FILE_NAME);
             Reader reader = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, typeOfT);
        } catch (FileNotFoundException | SecurityException e) {
            LogUtil.e(TAG, "parseJsonFile: no json file or no permission");
        } catch (IOException | JsonIOException | JsonSyntaxException e) {
            LogUtil.e(TAG, CommonHelpers.appendError(e, new StringBuilder("parseJsonFile:parse fail:")));
        }
        return new HashMap<>();
    }

    /**
     * save and check content platform config
     *
     * @param inputStream inputStream
     * @return result
     */
    public boolean saveAndCheckCpConfig(InputStream inputStream) {
        // The lock stays held for the whole sequence of copy, unzip, validate, rename and cleanup.
        // This keeps getContentPlatformConfigJson from reading while the file is being replaced.
        CP_CONFIG_WRITE_LOCK.lock();
        boolean result = false;
        FileOutputStream out = null;
        try {
            String folderPath =
                    mContext.getFilesDir().getCanonicalPath() + CONTENT_PLATFORM_JSON_RELATIVE_PATH;
            // The incoming stream is first saved as folderPath/temp.zip and then extracted.
            String zipFilePath = folderPath + "temp.zip";
            FileUtils.createNewFile(zipFilePath);
            out = new FileOutputStream(zipFilePath);
            byte[] buffer = new byte[SLICE_BYTE_SIZE];
            int read;
            // Copies in chunks of up to 4096 bytes and stops once read returns 0 or -1.
            while ((read = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            FileUtils.unzipFile(zipFilePath, folderPath, true);
            // The archive is removed before parsing; only the extracted files are used after this
            // point.
            FileUtils.deleteFile(folderPath, ".zip");
            // The archive must unpack to temp/config_info_cloud.json inside folderPath, or parsing
            // yields an empty map.
            String jsonFilePath = folderPath + "temp" + FileUtils.DIR_SEPARATOR + CLOUD_JSON_FILE_NAME;
            Map<String, DeviceCloudResp.ProtocolContent> contents = parseJsonFile(jsonFilePath);
            // Only a non-empty parsed map replaces the live file. For example, an archive whose
            // JSON is "{}" parses to an empty map, so result stays false and the previous file is
            // kept.
            if (contents != null && !contents.isEmpty()) {
                File source = new File(jsonFilePath);
                File target = new File(mContentPlatformJsonPath);
                // The return value of the method is exactly the outcome of this rename.
                result = source.renameTo(target);
            }
            // Deletes the extracted folder whether or not the rename succeeded.
            FileUtils.deleteFileOrDir(new File(folderPath + "temp"));
        } catch (IOException e) {
            LogUtil.e(TAG, "saveCpConfig to local failed. error:" + e.getMessage());
            result = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, CommonHelpers.appendIoError(e, new StringBuilder("close stream failed. error:")));
                }
            }
            CP_CONFIG_WRITE_LOCK.unlock();
        }
        return result;
    }

    /**
     * write cloud data to local file
     *
     * @param data write data
     * @return write result
     */
    public boolean writeToLocal(String data) {
        boolean mkFileResult = false;
        WRITE_LOCK.lock();
        byte[] tmp = new byte[SLICE_BYTE_SIZE];
        int len = 0;
        // The string is encoded as UTF-8 and copied to the temp file in chunks of 4096 bytes. If
        // data is null, getBytes throws NullPointerException, which is not caught here, although
        // finally still releases the lock.
        try (InputStream is = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
             BufferedOutputStream bo = new BufferedOutputStream(Files.newOutputStream(Paths.get(mTempPath)))) {
            while ((len = is.read(tmp, 0, SLICE_BYTE_SIZE)) != -1) {
                bo.write(tmp, 0, len);
            }
            // The temp file becomes the live cloud file only through this rename, and its result
            // is what the method returns.
            mkFileResult = FileUtils.renameFile(mTempPath, mPath);
        } catch (IOException e) {
            LogUtil.e(TAG, "write to local failed. error:" + e.getMessage());
            mkFileResult = false;
        } finally {
            WRITE_LOCK.unlock();
        }
        return mkFileResult;
    }
}
