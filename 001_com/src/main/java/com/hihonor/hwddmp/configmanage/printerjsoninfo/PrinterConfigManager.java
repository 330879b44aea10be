/*
 * Decides printer capabilities from JSON lists. It uses a cached cloud blacklist in the app files
 * directory, a bundled blacklist asset, a bundled set of SDK-only device names, and per-product
 * support-model sets found through DexManager. The constructor loads these, then may start an
 * HTTPS request for a newer blacklist. The async reply is parsed, and when its version sorts
 * higher it replaces the in-memory list and is rewritten to the cached file. The query methods
 * match device names against these lists, and the loaded cloud list takes precedence over the
 * bundled one.
 */
package com.hihonor.hwddmp.configmanage.printerjsoninfo;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.dexmanage.DexManager;
import com.hihonor.hwddmp.resourceenv.ResourceEnvConfig;
import com.hihonor.hwddmp.resourcehttp.HttpsApi;
import com.hihonor.hwddmp.resourcehttp.HttpsCodeHandler;
import com.hihonor.hwddmp.resourcehttp.HttpsConfig;
import com.hihonor.hwddmp.utils.FileUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.NetUtils;
import com.hihonor.hwddmp.utils.SharedPrefUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.CommonHelpers;
import unnamed.TextBuilders;

/**
 * PrinterConfigManager
 */
public class PrinterConfigManager {
    private static final String TAG = "PrinterConfigManager";

    /**
     * 黑名单配置列表更新的时间间隔, 24h
     */
    private static final int INTERVAL_CFG_UPDATE = 24 * 3600 * 1000;

    /**
     * 最小请求时间间隔，1s
     */
    private static final int MIN_INTERVAL_CFG_REQUEST = 1000;

    /**
     * 外部Json文件的名称
     */
    private static final String BLACK_LIST_FILE_NAME = "black_list.json";

    /**
     * 内部Json文件的名称
     */
    private static final String LOCAL_BLACK_LIST_FILE_NAME = "black_list_local.json";

    /**
     * 内部Json文件的名称 - 配置仅SDK支持的打印机名称
     */
    private static final String ONLY_SUPPORT_SDK_FILE_NAME = "printer_only_sdk_list.json";

    /**
     * File name looked up per product ID in the directory that DexManager reports, not in the
     * assets.
     */
    private static final String SUPPORT_MODEL_FILE_NAME = "supportModels.json";

    /**
     * 打印机品牌厂商的productId的list (T002: the printer plug-in's product, the print engine's Canon
     * product)
     */
    public static final List<String> PRINTER_VENDOR_PROD_IDS = Arrays.asList("T002");
    /**
     * isSupportSdk compares this list's size with the number of loaded product entries to tell
     * whether any product still needs loading.
     */
    public static final List<String> GET_SUPPORT_SDK_MODEL_PRO_IDS = Arrays.asList(
            "T002");

    /**
     * Static, so every instance shares it; it guards only the cached black_list.json, which
     * parseBlackList reads and refreshJsonToLocal writes.
     */
    private static final ReentrantReadWriteLock READ_WRITE_LOCK = new ReentrantReadWriteLock();
    private static final Lock READ_LOCK = READ_WRITE_LOCK.readLock();
    private static final Lock WRITE_LOCK = READ_WRITE_LOCK.writeLock();

    private final Gson mGson;

    private final Context mContext;

    /**
     * Cloud or cached blacklist; it stays null until a cached file parses or a newer cloud list
     * arrives.
     */
    private PrinterBlackList mBlackList = null;

    /**
     * Bundled asset copy, used by isSupportJoinRing only while mBlackList is null.
     */
    private PrinterBlackList mLocalBlackWhiteList = null;

    /**
     * Maps product ID to model-name substrings; an ID whose file is missing or fails to parse gets
     * no entry, so later calls retry it.
     */
    private final Map<String, Set<String>> supportModels = new HashMap<>();

    /**
     * Time of the last cloud request attempt in ms; it starts at 0, so the first check passes the
     * 1 s throttle.
     */
    private long lastRequestTimestamp;

    /**
     * Stays null while the asset is unreadable; isOnlySupportSdk retries the parse while it is
     * null.
     */
    private Set<String> mOnlySupportSdkModels;

    public PrinterConfigManager(Context context) {
        // Keeps the application context rather than the caller's context.
        mContext = context.getApplicationContext();
        mGson = new Gson();
        // Runs in the constructor, so construction does file reads and may start a network
        // request.
        init();
    }

    private void checkAndRefresh(PrinterBlackList blackList) {
        LogUtil.i(TAG, "blackList: " + blackList);

        // A reply without a version changes nothing, not even the saved timestamp, so the next
        // query may request again after 1 s.
        if (blackList == null || TextUtils.isEmpty(blackList.getVersion())) {
            return;
        }

        LogUtil.i(TAG, "cloud data blackList is ready");

        // save updata time to sp.
        SharedPrefUtils.setPrinterBacklistUpdateTimeStamp(mContext, System.currentTimeMillis());

        // Versions compare as strings, e.g. "2".compareTo("10") > 0, so "2" counts as newer. The
        // timestamp above is saved even when the version is not newer, which still postpones the
        // next fetch by 24 h.
        if (mBlackList == null || blackList.getVersion().compareTo(mBlackList.getVersion()) > 0) {
            LogUtil.i(TAG, "need to update local file");
            mBlackList = blackList;
            String blackListString = mGson.toJson(blackList);

            // 更新文件内容
            String fullPath = getBlackListJsonPath();
            // The in-memory list is already replaced here, so a missing path only skips the file
            // copy.
            if (fullPath == null) {
                return;
            }

            refreshJsonToLocal(blackListString, fullPath);
        }
    }

    /**
     * Builds the canonical files dir, then FileUtils.JSON_FILE_PATH, then black_list.json; returns
     * null when the context is missing or the path can't be resolved.
     */
    private String getBlackListJsonPath() {
        if (mContext == null) {
            LogUtil.e(TAG, "getBlackListJsonPath:invalid context");
            return null;
        }
        try {
            StringBuilder fullPathBd = new StringBuilder(mContext.getFilesDir().getCanonicalPath());
            fullPathBd.append(FileUtils.JSON_FILE_PATH).append(BLACK_LIST_FILE_NAME);
            return fullPathBd.toString();
        } catch (IOException e) {
            LogUtil.e(TAG, CommonHelpers.buildErrorText(e, new StringBuilder("getBlackListJsonPath IOException:")));
            return null;
        }

    }

    /**
     * parseBlackList must run before refreshBlackListByCloud, because a null mBlackList forces a
     * request regardless of the saved timestamp.
     */
    private void init() {
        LogUtil.i(TAG, "printer config init");

        // 尝试从本地文件中读取黑名单
        parseBlackList();

        // 解析本地Json文件
        parseLocalJsonFile();

        // 判断是否超过时间，决定是否从云端下载新版本的文件
        refreshBlackListByCloud();
    }

    /**
     * On any read or parse failure mBlackList stays null, so the cloud check that follows requests
     * at once.
     */
    private void parseBlackList() {
        String fullPath = getBlackListJsonPath();
        if (TextUtils.isEmpty(fullPath)) {
            return;
        }
        File file = new File(fullPath);
        if (!file.exists()) {
            return;
        }
        // The read lock keeps this read from overlapping a write in refreshJsonToLocal.
        READ_LOCK.lock();
        try (FileInputStream fi = new FileInputStream(file);
             InputStreamReader isr = new InputStreamReader(fi)) {
            mBlackList = mGson.fromJson(isr, PrinterBlackList.class);
            LogUtil.i(TAG, "mBlackList: " + mBlackList);
        } catch (FileNotFoundException | SecurityException exp) {
            LogUtil.e(TAG, "parseJsonFile: no json file or no permission:" + exp.getMessage());
        } catch (IOException | JsonSyntaxException exp) {
            LogUtil.e(TAG, "parseJsonFile:parse fail:" + exp.getMessage());
        } finally {
            READ_LOCK.unlock();
        }
    }

    /**
     * Failures are only logged and leave mLocalBlackWhiteList null, so isSupportJoinRing may find
     * no list at all.
     */
    private void parseLocalBlackListFile() {
        try (InputStream is = mContext.getAssets().open(LOCAL_BLACK_LIST_FILE_NAME);
             InputStreamReader isr = new InputStreamReader(is)) {
            mLocalBlackWhiteList = mGson.fromJson(isr, PrinterBlackList.class);
            LogUtil.i(TAG, "mLocalBlackWhiteList: " + mLocalBlackWhiteList);
        } catch (FileNotFoundException | SecurityException e) {
            LogUtil.e(TAG, CommonHelpers.buildExceptionText(e,
                    new StringBuilder("parseJsonFile: no json file or no permission:")));
        } catch (IOException | JsonSyntaxException e) {
            LogUtil.e(TAG, CommonHelpers.buildExceptionText(e, new StringBuilder("parseJsonFile:parse fail:")));
        }
    }

    /**
     * 解析本地Json文件
     */
    private void parseLocalJsonFile() {
        // 解析仅SDK支持的打印机列表
        parseOnlySupportSdkList();

        // 解析SDK打印机支持型号列表
        parseSdkSupportModels();

        // 解析黑名单配置文件
        parseLocalBlackListFile();
    }

    /**
     * Returns whether a set was loaded; Gson yields null for an empty document, which also gives
     * false.
     */
    private boolean parseOnlySupportSdkList() {
        try (InputStream isOnlySdk = mContext.getAssets().open(ONLY_SUPPORT_SDK_FILE_NAME);
             InputStreamReader isrOnlySdk = new InputStreamReader(isOnlySdk)) {
            Type type = new TypeToken<Set<String>>() {}.getType();
            mOnlySupportSdkModels = mGson.fromJson(isrOnlySdk, type);
            LogUtil.i(TAG, "mOnlySupportSdkModels: " + mOnlySupportSdkModels);
        } catch (FileNotFoundException | SecurityException e) {
            LogUtil.e(TAG, CommonHelpers.buildExceptionText(e,
                    new StringBuilder("parseJsonFile: no json file or no permission:")));
        } catch (IOException | JsonSyntaxException e) {
            LogUtil.e(TAG, CommonHelpers.buildExceptionText(e, new StringBuilder("parseJsonFile:parse fail:")));
        }
        return mOnlySupportSdkModels != null;
    }

    /**
     * IDs already in supportModels are skipped, so repeated calls only retry the ones still
     * missing.
     */
    private void parseSdkSupportModels() {
        DexManager manager = DexManager.getInstance(mContext);
        if (manager == null) {
            LogUtil.e(TAG, "get dex manager fail");
            return;
        }
        for (String productId : GET_SUPPORT_SDK_MODEL_PRO_IDS) {
            if (supportModels.containsKey(productId)) {
                continue;
            }
            // An empty path or a missing file skips the ID silently, with no entry added.
            String fullFilePath = manager.getDexConfigFilePath(productId, SUPPORT_MODEL_FILE_NAME);
            if (TextUtils.isEmpty(fullFilePath)) {
                continue;
            }
            File file = new File(fullFilePath);
            if (!file.exists()) {
                continue;
            }
            try (FileInputStream fi = new FileInputStream(file);
                 InputStreamReader isr = new InputStreamReader(fi)) {
                Type type = new TypeToken<Set<String>>() {}.getType();
                Set<String> supportSet = mGson.fromJson(isr, type);
                LogUtil.i(TAG, "supportSet: " + supportSet);
                // If Gson returns null, the ID is stored with a null set, and isSupportSdk then
                // answers false for it.
                supportModels.put(productId, supportSet);
            } catch (FileNotFoundException | SecurityException exp) {
                LogUtil.e(TAG, CommonHelpers.buildExceptionText(exp,
                        new StringBuilder("parseJsonFile: no json file or no permission:")));
            } catch (IOException | JsonSyntaxException exp) {
                LogUtil.e(TAG, CommonHelpers.buildExceptionText(exp, new StringBuilder("parseJsonFile:parse fail:")));
            }
        }
        LogUtil.i(TAG, "supportModels: " + supportModels);
    }

    /**
     * Requests when no list is loaded or the last saved update is at least 86,400,000 ms old, and
     * the last attempt is at least 1000 ms old. For example, with saved T and now T+90,000,000, a
     * request starts if none ran in the last second. Because of abs, a clock set backwards also
     * counts as elapsed time.
     */
    private void refreshBlackListByCloud() {
        // 读取上次更新的时间戳
        long savedTimeStamp = SharedPrefUtils.getPrinterBacklistUpdateTimeStamp(mContext);

        if ((mBlackList == null
                || Math.abs(System.currentTimeMillis() - savedTimeStamp) >= INTERVAL_CFG_UPDATE)
                && Math.abs(System.currentTimeMillis() - lastRequestTimestamp) >= MIN_INTERVAL_CFG_REQUEST) {
            // Stamped before requesting, so a failed or unanswered request still throttles further
            // attempts.
            lastRequestTimestamp = System.currentTimeMillis();
            requestBlackList();
        }
    }

    /**
     * If file creation fails, that is only logged, and the FileWriter still tries; it truncates
     * any existing content before the write.
     */
    private void refreshJsonToLocal(String jsonString, String fullPath) {
        try {
            FileUtils.createNewFile(fullPath);
        } catch (IOException e) {
            LogUtil.e(TAG, "create new file fail");
        }
        // The write lock excludes parseBlackList readers while the file is partly written.
        WRITE_LOCK.lock();
        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fullPath))) {
            bufferedWriter.write(jsonString);
            bufferedWriter.flush();
        } catch (IOException e) {
            LogUtil.e(TAG, "refresh file io error");
        } finally {
            WRITE_LOCK.unlock();
        }
    }

    /**
     * Returns quietly when the config, the service or the network is unavailable; the caller has
     * already stamped lastRequestTimestamp, so a retry waits at least 1 s.
     */
    private void requestBlackList() {
        HttpsConfig httpsCfg = HttpsConfig.getInstance(mContext);
        if (httpsCfg == null) {
            LogUtil.e(TAG, "httpsCfg is null");
            return;
        }
        // Re-initialises the base URL from ResourceEnvConfig on every request.
        httpsCfg.init(ResourceEnvConfig.getInstance().getContentPlatformUrl());
        HttpsApi httpsApi = httpsCfg.getHttpsService();
        if (httpsApi == null) {
            LogUtil.e(TAG, "HttpsApi is null");
            return;
        }

        if (!NetUtils.isNetworkAvailable(mContext)) {
            LogUtil.e(TAG, "network not available");
            return;
        }

        final Call<ResponseBody> call = httpsApi.getPrinterBlackList();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> result) {
                // A null result from HttpsCodeHandler ends handling without touching the stored
                // lists.
                ResponseBody raw = HttpsCodeHandler.handleResponse(result);
                if (raw == null) {
                    LogUtil.e(TAG, "body null");
                    return;
                }

                try {
                    // raw.string() reads the whole body; read or JSON errors are only logged.
                    PrinterBlackList blackList = mGson.fromJson(raw.string(), PrinterBlackList.class);
                    checkAndRefresh(blackList);
                } catch (IOException | JsonSyntaxException exception) {
                    LogUtil.e(TAG, CommonHelpers.buildExceptionText(exception,
                            new StringBuilder("onResponse: Exception:")));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // Leaves all state unchanged; refreshBlackListByCloud decides when to try again.
                LogUtil.e(TAG, "onFailure:" + t.getMessage());
            }
        });
    }

    /**
     * is only support sdk capability
     *
     * @param devName device name
     * @return boolean
     */
    public boolean isOnlySupportSdk(String devName) {
        if (TextUtils.isEmpty(devName)) {
            LogUtil.e(TAG, "isOnlySupportSdk: param is invalid");
            return false;
        }
        // Retries the asset parse lazily when construction failed to load it.
        if (mOnlySupportSdkModels == null && !parseOnlySupportSdkList()) {
            LogUtil.e(TAG, "load config error");
            return false;
        }
        // Exact, case-sensitive match, unlike the substring matching in the other queries.
        return mOnlySupportSdkModels.contains(devName);
    }

    /**
     * isSupportJoinRing
     *
     * @param devName device name
     * @return boolean
     */
    public boolean isSupportJoinRing(String devName) {
        if (TextUtils.isEmpty(devName)) {
            LogUtil.e(TAG, "isSupportJoinRing: param is invalid");
            return false;
        }
        // May start an async fetch, but this call answers from whatever list is in memory now.
        refreshBlackListByCloud();
        PrinterBlackList blackList = (mBlackList != null) ? mBlackList : mLocalBlackWhiteList;
        if (blackList == null) {
            LogUtil.e(TAG, "load config error");
            return false;
        }
        Map<String, List<String>> list = blackList.getBlackList();
        // A missing or empty map allows every device.
        if (list == null || list.isEmpty()) {
            LogUtil.i(TAG, "black list is empty");
            return true;
        }
        String upper = devName.toUpperCase(Locale.ROOT);
        LogUtil.i(TAG, TextBuilders.concat("devName: ", upper));
        for (Map.Entry<String, List<String>> entry : list.entrySet()) {
            if (entry == null) {
                continue;
            }
            // Both key and value match as case-insensitive substrings. For example, key "canon"
            // with ["G3010"] and devName "Canon G3010 series" gives "CANON" and "G3010" both
            // present, so the result is false.
            if (upper.contains(entry.getKey().toUpperCase(Locale.ROOT))) {
                List<String> blackUnsupported = entry.getValue();
                for (String name : blackUnsupported) {
                    if (upper.contains(name.toUpperCase(Locale.ROOT))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * True only when the product ID that ConfigJsonManager resolves has a loaded model set
     * containing a case-insensitive substring of devName.
     */
    public boolean isSupportSdk(int category, String devName) {
        if (TextUtils.isEmpty(devName)) {
            return false;
        }
        // A size mismatch means some product file isn't loaded yet, so parsing retries only the
        // missing IDs.
        if (supportModels.keySet().size() != GET_SUPPORT_SDK_MODEL_PRO_IDS.size()) {
            parseSdkSupportModels();
        }
        String productId = ConfigJsonManager.getInstance(mContext).getProductIdByName(category, devName);
        LogUtil.i(TAG, TextBuilders.concat("isSupportSdk: productId: ", productId));
        // A product ID absent from the map, including null, falls through to false.
        if (supportModels.containsKey(productId)) {
            Set<String> supportSet = supportModels.get(productId);
            String upper = devName.toUpperCase(Locale.ROOT);
            LogUtil.i(TAG, TextBuilders.concat("isSupportSdk: devName: ", upper));
            if (supportSet == null || supportSet.isEmpty()) {
                return false;
            }
            for (String supportName : supportSet) {
                if (supportName == null) {
                    continue;
                }
                // For example, supportName "lbp" matches devName "Canon LBP2900" because "CANON
                // LBP2900" contains "LBP".
                if (upper.contains(supportName.toUpperCase(Locale.ROOT))) {
                    return true;
                }
            }
        }
        return false;
    }
}
