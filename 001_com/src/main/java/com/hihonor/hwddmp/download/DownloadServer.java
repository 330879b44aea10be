/*
 * Runs resource downloads for product ids as jobs, and every job step is a message handled on one
 * handler thread. download builds a job, stores it in jobMap under a fresh id and posts INIT. INIT
 * either asks the package's registered callback or, when there is none, begins at once;
 * sendCommand posts BEGIN or CANCEL. BEGIN starts a separate thread that copies the resource from
 * assets or from a URL supplied by the plugin platform into the job's store directory while
 * computing an MD5 digest. A full-length copy posts SWITCH, which checks the digest and unzips;
 * failures post CLEAN, which deletes the directory and marks the failure. Both paths end in
 * FINISH, which updates local resource state, tells the callback and listener, and frees the job
 * and its id.
 */
package com.hihonor.hwddmp.download;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.ddmpdfx.BigDataErrorCodeMapper;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.dexmanage.DexManager;
import com.hihonor.hwddmp.dexmanage.LocalResourceManager;
import com.hihonor.hwddmp.resourceenv.ResourceEnvConfig;
import com.hihonor.hwddmp.resourcehttp.HttpsApi;
import com.hihonor.hwddmp.resourcehttp.HttpsCodeHandler;
import com.hihonor.hwddmp.resourcehttp.HttpsConfig;
import com.hihonor.hwddmp.resourcemanage.DownloadInfo;
import com.hihonor.hwddmp.resourcemanage.IResourceCallback;
import com.hihonor.hwddmp.resourcemanage.ResourceState;
import com.hihonor.hwddmp.utils.AndroidUtils;
import com.hihonor.hwddmp.utils.FileUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.NetUtils;
import com.hihonor.hwddmp.utils.PrinterNetworkControlUtil;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import unnamed.CommonHelpers;
import unnamed.TextBuilders;

public class DownloadServer {
    private static final int DOWNLOAD_ID_INVALID = -1;

    /**
     * First id handed out, and the value generateDownloadId wraps back to before the counter
     * reaches Integer.MAX_VALUE.
     */
    private static final int DOWNLOAD_ID_START_VAL = 1;

    private static final String DIGEST_ALGORITHM = "MD5";

    /**
     * Buffer size in bytes for each read of the copy loop; progress, digest and length are all
     * counted in these slices.
     */
    private static final int SLICE_BYTE_SIZE = 4096;

    /**
     * Message codes handled by DownloadHandler: INIT asks the user, BEGIN starts copying, CANCEL
     * stops or cleans, CLEAN deletes and marks failure, SWITCH verifies and unpacks, FINISH
     * publishes the result and frees the job.
     */
    private static final int MSG_DOWNLOAD_INIT = 0x1;

    private static final int MSG_DOWNLOAD_BEGIN = 0x2;

    private static final int MSG_DOWNLOAD_CANCEL = 0x3;

    private static final int MSG_DOWNLOAD_CLEAN = 0x4;

    private static final int MSG_DOWNLOAD_SWITCH = 0x5;

    private static final int MSG_DOWNLOAD_FINISH = 0x6;

    private static final int HTTP_CONNECT_TIMEOUT = 5;

    /**
     * Minimum gap between progress callbacks during copying, measured against the job's timestamp.
     */
    private static final int NOTIFY_INTERVAL_MILLIS = 50;

    private static final String TAG = "DownloadServer";

    /**
     * Created lazily; volatile so the double-checked lock in getInstance sees a fully built
     * server.
     */
    private static volatile DownloadServer instance = null;

    /**
     * Static, so ids keep counting across the life of the process rather than per instance.
     */
    private static AtomicInteger downloadIdIndex = new AtomicInteger(DOWNLOAD_ID_START_VAL);

    /**
     * Ids currently reserved; generateDownloadId skips these and releaseAll removes them, so a
     * wrapped counter does not hand out an id that is still live.
     */
    private static Set<Integer> downloadIdSet = Collections.synchronizedSet(new HashSet<>());

    /**
     * Null when the thread gave no looper; sendHandlerMessage then returns -1 and no job can
     * advance.
     */
    private final DownloadHandler handler;

    private final HandlerThread handlerThread;

    /**
     * Live jobs by id, read and written from callers, the handler thread and download threads. An
     * entry stays until FINISH runs releaseAll.
     */
    private final Map<Integer, DownloadJob> jobMap = new ConcurrentHashMap<>();

    private final ConfigJsonManager configJsonManager;

    private final LocalResourceManager localResourceManager;

    /**
     * Context from the first getInstance call, used for assets, config, files and callbacks.
     */
    private Context context;

    /**
     * The thread is started before getLooper is called, because HandlerThread.getLooper returns
     * null for a thread that is not alive and otherwise waits until its looper is ready.
     */
    private DownloadServer(Context appCtx) {
        context = appCtx;
        configJsonManager = ConfigJsonManager.getInstance(context);
        localResourceManager = LocalResourceManager.getInstance(context);
        handlerThread = new HandlerThread("DownloadHandler");
        handlerThread.start();
        final Looper looper = handlerThread.getLooper();
        if (looper != null) {
            handler = new DownloadHandler(looper);
        } else {
            handler = null;
        }
    }

    /**
     * download
     *
     * @param pkgName
     * @param prodId
     * @param state
     * @param listener
     * @return download result
     */
    public int download(
        final String pkgName, final String prodId, ResourceState state, IDownloadListener listener) {
        // Missing names or listener return -1 before any id is reserved.
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(prodId) || listener == null) {
            LogUtil.e(TAG, "invalid param");
            return -1;
        }
        // Only NEED_DOWNLOAD and NEED_UPDATE start a job; any other state returns -1.
        if (state != ResourceState.NEED_DOWNLOAD && state != ResourceState.NEED_UPDATE) {
            LogUtil.e(TAG, "no need");
            return -1;
        }
        // Null when no store directory can be built, for example when the product has no
        // configured version id.
        final DownloadJob job = createDownloadJob(pkgName, prodId, state, listener);
        if (job == null) {
            LogUtil.e(TAG, "failed create job");
            return -1;
        }
        jobMap.put(job.getDownloadId(), job);
        LogUtil.i(TAG, new String[] {"create a new job, id:" + job.getDownloadId() + ",prodId:" + prodId});
        if (handler == null) {
            LogUtil.e(TAG, "handler is null");
            return -1;
        }
        // Returns 0 once INIT is queued; the outcome arrives later through the callback and the
        // listener.
        sendHandlerMessage(MSG_DOWNLOAD_INIT, job.getDownloadId());
        return 0;
    }

    /**
     * sendCommand
     *
     * @param downloadId
     * @param cmd
     * @return exec result
     */
    public int sendCommand(int downloadId, int cmd) {
        // Command 1 begins a job and 2 cancels it. Both only queue a message, so 0 means queued;
        // -1 means no handler exists or the command is unknown.
        switch (cmd) {
            case 1:
                return sendHandlerMessage(MSG_DOWNLOAD_BEGIN, downloadId);
            case 2:
                return sendHandlerMessage(MSG_DOWNLOAD_CANCEL, downloadId);
            default:
                LogUtil.w(TAG, "invalid cmd");
                break;
        }
        return -1;
    }

    /**
     * Runs on the download thread: reads the resource from assets or the plugin platform,
     * writes it to the store directory and computes its digest.
     *
     * @param downloadId
     */
    private void executeDownloadJobBody(int downloadId) {
        // True only when an asset at the asset root has exactly the configured resource name.
        boolean fromAssets = false;
        final String resourceName =
            ConfigJsonManager.getInstance(context).getString(
                ConfigKeyType.RESOURCE_NAME, jobMap.get(downloadId).getProductId());
        try {
            // An IOException while listing is logged and treated as no asset, so the cloud path
            // can still run.
            final String[] assetNames = context.getAssets().list("");
            if (assetNames != null) {
                for (String assetName : assetNames) {
                    if (assetName.equals(resourceName)) {
                        LogUtil.i(TAG, new String[] {"found preinstall resource in assets"});
                        fromAssets = true;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, CommonHelpers.appendIoError(e, new StringBuilder("get local resources failed with io exception")));
        }
        // Reports zero progress and stamps the job, giving the first baseline for the progress
        // throttle.
        notifyDownloadProcessToUser(downloadId, 0, System.currentTimeMillis());
        InputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        // Network control is switched off for the transfer when it was on, and the finally block
        // switches it back on whichever way the method leaves.
        boolean controlStatus = PrinterNetworkControlUtil.isEnable();
        if (controlStatus) {
            PrinterNetworkControlUtil.disableControl(context);
        }
        try {
            // The cloud flag takes precedence: assets are used only when the asset exists and the
            // flag is false. With no asset and no flag the job is cleaned.
            final boolean isFromCloud =
                configJsonManager.getBoolean(
                    ConfigKeyType.IS_FROM_CLOUD, jobMap.get(downloadId).getProductId());

            // 获取inputStream
            if (fromAssets && !isFromCloud) {
                LogUtil.i(TAG, new String[] {"preinstall, get resource from assets"});
                // The asset path records the configured version id for the product; without one
                // the job is cleaned before any file is touched, and finally closes the opened
                // stream.
                inputStream = context.getAssets().open(resourceName);
                final String prodId = jobMap.get(downloadId).getProductId();
                final String versionId =
                    configJsonManager.getString(ConfigKeyType.RESOURCE_VERSION_ID, prodId);
                if (TextUtils.isEmpty(versionId)) {
                    LogUtil.e(TAG, "version not exist. prodId=" + prodId);
                    sendHandlerMessage(MSG_DOWNLOAD_CLEAN, downloadId);
                    return;
                }
                localResourceManager.setVersionId(prodId, versionId);
            } else if (isFromCloud) {
                LogUtil.i(TAG, new String[] {"get resource from internet"});
                HttpsConfig httpsCfg = HttpsConfig.getInstance(context);
                if (httpsCfg == null) {
                    LogUtil.e(TAG, "httpsCfg is null");
                    sendHandlerMessage(MSG_DOWNLOAD_CLEAN, downloadId);
                    return;
                }
                String platUrl = ResourceEnvConfig.getInstance().getPluginPlatformUrl();
                // Empty covers every refusal in getInputStream, including a platform answer that
                // needs no update; each one ends in CLEAN.
                Optional<InputStream> inputStreamOptional = getInputStream(httpsCfg, downloadId, platUrl);
                if (!inputStreamOptional.isPresent()) {
                    sendHandlerMessage(MSG_DOWNLOAD_CLEAN, downloadId);
                    return;
                }
                inputStream = inputStreamOptional.get();
            } else {
                LogUtil.e(TAG, "no local resource available");
                sendHandlerMessage(MSG_DOWNLOAD_CLEAN, downloadId);
                return;
            }

            // 写文件稿
            final String filePath =
                jobMap.get(downloadId).getDestDir() + jobMap.get(downloadId).getResourceName();
            // Target path is the destination directory plus the configured resource name;
            // getStoreDir already ends the directory with a separator. False here means the needed
            // message was already queued: FINISH for an existing file, CLEAN when creation failed.
            // Nothing is written in either case.
            if (checkAndCreateFile(filePath, downloadId)) {
                final FileOutputStream fileOps = new FileOutputStream(filePath);
                outputStream = new BufferedOutputStream(fileOps);
                final MessageDigest messageDigest = MessageDigest.getInstance(DIGEST_ALGORITHM);
                final byte[] buff = new byte[SLICE_BYTE_SIZE];
                int downloadLen = 0;
                do {
                    // CANCEL clears the downloading flag on the handler thread. Polling it before
                    // each read stops the copy within one slice, and a short copy then fails the
                    // length check and goes to CLEAN.
                    if (!jobMap.get(downloadId).isDownloading()) {
                        break;
                    }
                    final int readLen = inputStream.read(buff, 0, buff.length);
                    if (readLen == -1) {
                        break;
                    } else {
                        outputStream.write(buff, 0, readLen);
                        downloadLen += readLen;
                        final long now = System.currentTimeMillis();
                        // Example: with the timestamp at 1000 ms, a slice read at 1030 is not
                        // reported; one at 1052 is reported and moves the timestamp to 1052.
                        if ((now - jobMap.get(downloadId).getTimestamp()) >= NOTIFY_INTERVAL_MILLIS) {
                            notifyDownloadProcessToUser(downloadId, downloadLen, now);
                        }
                        // The digest is fed exactly the bytes written, so it matches the file on
                        // disk.
                        messageDigest.update(buff, 0, readLen);
                    }
                } while (true);

                // Flushed before the final report so the file holds every byte that has been
                // counted.
                outputStream.flush();
                notifyDownloadProcessToUser(downloadId, downloadLen, System.currentTimeMillis());
                // The copied length must equal the configured RESOURCE_SIZE exactly. For example,
                // three full slices plus 100 bytes make 12388, which goes to SWITCH only if the
                // total is 12388. The digest is stored only on a match.
                if (downloadLen == jobMap.get(downloadId).getBytesTotal()) {
                    setDownloadJobDigest(downloadId, messageDigest.digest());
                    sendHandlerMessage(MSG_DOWNLOAD_SWITCH, downloadId);
                } else {
                    LogUtil.e(TAG, "abnormal resource size, currentLen: "
                        + downloadLen + ", job:" + jobMap.get(downloadId));
                    sendHandlerMessage(MSG_DOWNLOAD_CLEAN, downloadId);
                }
                outputStream.close();
                inputStream.close();
            }
        } catch (IOException | NoSuchAlgorithmException | JsonSyntaxException e) {
            LogUtil.e(TAG, "Resp IOE: " + e.getMessage());
            // A socket timeout is also reported before cleaning. Other failures just clean,
            // including bad platform JSON and a missing MD5 implementation.
            if (e instanceof SocketTimeoutException) {
                reportPluginTimeout();
            }
            sendHandlerMessage(MSG_DOWNLOAD_CLEAN, downloadId);
        } finally {
            closeQuietly(outputStream);
            closeQuietly(inputStream);
            if (controlStatus) {
                PrinterNetworkControlUtil.enableControl(context);
            }
        }
    }

    /**
     * Null is skipped and a failing close is only logged, so cleanup in finally cannot throw.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LogUtil.e(TAG, "close stream failed");
        }
    }

    /**
     * Reports through the int overload, which derives the function result from the code via
     * BigDataErrorCodeMapper.
     */
    private void reportPluginTimeout() {
        LogUtil.e(TAG, "plugin platform request timeout");
        reportRequestFailed(context, 600026);
    }

    /**
     * Draws from the shared counter and skips ids still in downloadIdSet. Example: with 5 reserved
     * and the counter at 5, it takes 5, sees it is live, takes 6, reserves and returns 6, and
     * leaves the counter at 7.
     */
    private int generateDownloadId() {
        int downloadIdRet;
        do {
            // Reset happens before getAndIncrement, so Integer.MAX_VALUE itself is never returned
            // and the counter never overflows.
            if (downloadIdIndex.get() == Integer.MAX_VALUE) {
                downloadIdIndex.set(DOWNLOAD_ID_START_VAL);
            }
            downloadIdRet = downloadIdIndex.getAndIncrement();
        } while (downloadIdSet.contains(downloadIdRet));
        downloadIdSet.add(downloadIdRet);
        return downloadIdRet;
    }

    /**
     * generateResponseBody
     *
     * @param httpsApi httpsApi
     * @param job      job
     * @return ResponseBody
     * @throws IOException IO异常
     */
    private Optional<ResponseBody> generateResponseBody(HttpsApi httpsApi, DownloadJob job)
        throws IOException {
        // Without a platform name for the host package no request is made, and the empty result
        // leads the caller to clean the job.
        if (TextUtils.isEmpty(getPlatformName())) {
            return Optional.empty();
        }
        // Request carries the platform name, the environment's country code, a fixed 1 and the
        // app's version code.
        PluginPlatformRequestBody
            requestBody = new PluginPlatformRequestBody(
            getPlatformName(),
            ResourceEnvConfig.getInstance().getCountryCode(),
            1,
            AndroidUtils.getVersionCode(context));
        PluginPlatformRequestBody.PluginVersionInfo pluginVersionInfo =
            new PluginPlatformRequestBody.PluginVersionInfo();
        DexManager dexManager = DexManager.getInstance(context);
        if (dexManager == null) {
            return Optional.empty();
        }
        // The current local version is sent only for jobs other than NEED_DOWNLOAD that already
        // have one; a fresh download omits it.
        String versionId = dexManager.getLocalVersionId(job.getProductId());
        if (!TextUtils.isEmpty(versionId) && job.getResourceState() != ResourceState.NEED_DOWNLOAD) {
            LogUtil.i(TAG, new String[] {"kit version exists"});
            pluginVersionInfo.setCurrentPluginVersionNo(versionId);
        }
        final int webEnvValue = ResourceEnvConfig.getInstance().getWebEnvValue();
        // In the pre-release and UAT web environments, the checked flag is 1 when the latest app
        // channel is set and 0 otherwise. Other environments leave it unset.
        switch (webEnvValue) {
            case ResourceEnvConfig.WEB_PRE_RELEASE_ENV:
                // fall through
            case ResourceEnvConfig.WEB_UAT_ENV:
                pluginVersionInfo.setChecked(
                    ResourceEnvConfig.getInstance().isLastestAppChannel()
                        ? 1
                        : 0);
                break;
            default:
                break;
        }

        // Plugin number is a fixed prefix followed by the product id; the version number is the
        // configured version id for that product.
        pluginVersionInfo.setPluginNo(
            "ProtocolShelfKit"
                + job.getProductId());
        pluginVersionInfo.setPluginVersionNo(
            ConfigJsonManager.getInstance(context)
                .getString(ConfigKeyType.RESOURCE_VERSION_ID, job.getProductId()));
        requestBody.setPluginVersionInfoList(Collections.singletonList(pluginVersionInfo));
        LogUtil.i(TAG, new String[] {"request: " + requestBody});
        final Gson gson = new Gson();
        // The call runs synchronously on the download thread. Its response passes through
        // HttpsCodeHandler, and a null result becomes empty.
        return Optional.ofNullable(
            (HttpsCodeHandler.handleResponse(
                httpsApi
                    .getResponse(
                        "/api/plugin/plugin-version-service/v1/getPluginByVersionInfo",
                        RequestBody.create(
                            MediaType.parse("application/json;charset=UTF-8"),
                            gson.toJson(requestBody)))
                    .execute())));
    }

    /**
     * Two uppercase hex digits per byte, so {0x0A, 0xFF} gives "0AFF" and the 16 MD5 bytes give 32
     * characters, the form checkDigest compares against.
     */
    private String getHexStr(byte[] byteArray) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : byteArray) {
            stringBuilder.append(String.format("%02X", b));
        }
        return stringBuilder.toString().toUpperCase();
    }

    private Optional<InputStream> getInputStream(HttpsConfig cfg, int downloadId, String url)
        throws JsonSyntaxException,
        IOException {
        InputStream inputStream = null;
        // A missing job or product id falls through to the final empty result.
        DownloadJob downloadJob = jobMap.get(downloadId);
        if (downloadJob != null && downloadJob.getProductId() != null) {
            // The HTTPS config is initialised with the platform URL before its service is taken.
            cfg.init(url);
            HttpsApi httpsService = cfg.getHttpsService();
            if (httpsService == null) {
                LogUtil.e(TAG, "HttpsApi is null");
                return Optional.empty();
            }
            if (!NetUtils.isNetworkAvailable(context)) {
                LogUtil.e(TAG, "network not available");
                return Optional.empty();
            }
            Optional<ResponseBody> respBodyOptional =
                generateResponseBody(httpsService, downloadJob);
            if (!respBodyOptional.isPresent()) {
                LogUtil.e(TAG, "body is null");
                return Optional.empty();
            }
            // The body is read whole as a string. Malformed JSON throws JsonSyntaxException to
            // executeDownloadJobBody, which cleans the job.
            PluginPlatformResp resp =
                new Gson().fromJson(respBodyOptional.get().string(), PluginPlatformResp.class);
            if (resp == null) {
                LogUtil.e(TAG, "resp json invalid");
                reportRequestFailed(context, 600024);
                return Optional.empty();
            }
            final List<PluginPlatformResp.Data> datas = resp.getDataList();
            // Only the first data entry is used; an absent or empty list is reported and refused
            // before the response code is even looked at.
            if (datas == null || datas.size() == 0 || datas.get(0) == null) {
                LogUtil.e(TAG, "resp json invalid");
                reportRequestFailed(context, 600024);
                return Optional.empty();
            }
            // A nonzero top-level code is reported through the string overload, with the code
            // itself as exception info.
            if (resp.getCode() != 0) {
                LogUtil.e(TAG, "request error,errorCode: " + resp.getCode());
                reportRequestFailed(context,
                    "500003",
                    resp.getCode());
                return Optional.empty();
            }
            final PluginPlatformResp.Data data = datas.get(0);
            // Any result code other than 20 ends the download quietly, with no failure report.
            if (data.getResultCode() != 20) {
                LogUtil.i(TAG, new String[] {"no need update"});
                return Optional.empty();
            }
            if (data.getUpdatePluginVersionInfo() == null
                || data.getUpdatePluginVersionInfo().getLatestPluginVersionNo() == null) {
                LogUtil.e(TAG, "update version info invalid");
                reportRequestFailed(context, 600024);
                return Optional.empty();
            }
            PluginPlatformResp.UpdatePluginVersionInfo info = data.getUpdatePluginVersionInfo();
            String latestVersionId = info.getLatestPluginVersionNo();
            // The platform's latest version must equal the configured version id, which is the
            // same id getStoreDir put into the destination path. A mismatch stops here without a
            // report.
            if (!latestVersionId.equals(ConfigJsonManager.getInstance(context).getString(
                ConfigKeyType.RESOURCE_VERSION_ID,
                downloadJob.getProductId()))) {
                LogUtil.e(TAG, "version id not match.");
                return Optional.empty();
            }
            // The version is recorded before the download URL is checked, so it stays recorded
            // even if the URL turns out to be missing.
            LocalResourceManager.getInstance(context)
                .setVersionId(downloadJob.getProductId(), latestVersionId);
            if (info.getFullPluginVersionInfo() == null
                || info.getFullPluginVersionInfo().getDownloadUrl() == null) {
                LogUtil.e(TAG, "download url info invalid");
                reportRequestFailed(context, 600024);
                return Optional.empty();
            }
            // Opens the full-package URL with a 10 s connect and 30 s read timeout; a read timeout
            // surfaces as SocketTimeoutException in the copy loop. The caller closes the returned
            // stream.
            URL downloadUrl = new URL(info.getFullPluginVersionInfo().getDownloadUrl());
            URLConnection urlConnection = downloadUrl.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(30000);
            inputStream = urlConnection.getInputStream();
            return Optional.ofNullable(inputStream);
        }
        LogUtil.e(TAG, "downloadJob is null");
        return Optional.empty();
    }

    /**
     * 获取DownloadServer实例
     *
     * @param context context
     * @return DownloadServer实例
     */
    public static DownloadServer getInstance(Context context) {
        // Double-checked locking: only the first caller's context is kept, and later contexts are
        // ignored.
        if (instance == null) {
            synchronized (DownloadServer.class) {
                if (instance == null) {
                    instance = new DownloadServer(context);
                }
            }
        }
        return instance;
    }

    /**
     * Maps the host app's package name to the platform name sent in requests. Any other package
     * logs and returns an empty string, which stops the cloud request in generateResponseBody.
     */
    private String getPlatformName() {
        switch (context.getPackageName()) {
            case "com.hihonor.printassistant":
                return "PrintAssistant";
            case "com.hihonor.magichome":
                return "MagicHome";
            case "com.hihonor.health":
                return "HonorHealth";
            default:
                LogUtil.e(TAG, "invalid packageName");
                return "";
        }
    }

    /**
     * get store directory.
     *
     * @param prodId product id
     * @return store directory. Null in errors
     */
    private String getStoreDir(String prodId) {
        String dexStoreDir = "";
        final String versionId =
            ConfigJsonManager.getInstance(context)
                .getString(ConfigKeyType.RESOURCE_VERSION_ID, prodId);
        if (TextUtils.isEmpty(versionId)) {
            LogUtil.e(TAG, TextBuilders.concatString("config error. prodId=", prodId));
            return null;
        }
        try {
            // The directory is the canonical files dir, then DEX_STORE_PATH, the product id, a
            // separator, the version id and a separator. For example, prodId p1 at version v2 ends
            // in p1, separator, v2, separator. Because the version is in the path, clean deletes
            // only that version's directory.
            final String rootDir = context.getFilesDir().getCanonicalPath();
            dexStoreDir = rootDir
                + FileUtils.DEX_STORE_PATH + prodId
                + FileUtils.DIR_SEPARATOR + versionId
                + FileUtils.DIR_SEPARATOR;
            // The unchecked environment adds one more level, so its files never share a directory
            // with checked ones.
            if (ResourceEnvConfig.getInstance().isUnchecked()) {
                dexStoreDir +=
                    "unchecked" + FileUtils.DIR_SEPARATOR;
            }
            return dexStoreDir;
        } catch (IOException e) {
            LogUtil.e(TAG, "get canonical path failed");
            return null;
        }
    }

    /**
     * An existing file counts as already present: the job becomes ALREADY_UPDATED and finishes
     * with no copy and no digest check.
     */
    private boolean checkAndCreateFile(String fileName, int downloadId) throws IOException {
        if (FileUtils.checkFileIsExist(fileName)) {
            LogUtil.e(TAG, "file already exists");
            DownloadJob job = jobMap.get(downloadId);
            if (job != null) {
                job.setResourceState(ResourceState.ALREADY_UPDATED);
            }
            sendHandlerMessage(MSG_DOWNLOAD_FINISH, downloadId);
            return false;
        }

        // A failed create sends the job to CLEAN, which also removes the destination directory.
        if (!FileUtils.createNewFile(fileName)) {
            LogUtil.e(TAG, "create file failed");
            sendHandlerMessage(MSG_DOWNLOAD_CLEAN, downloadId);
            return false;
        }
        return true;
    }

    /**
     * For updates the local resource is marked DOWNLOADING first; then the job is flagged as
     * downloading and its timestamp reset. Returns -1 when the id has no job.
     */
    private int updateDownloadJob(int downloadId) {
        final DownloadJob downloadJob = jobMap.get(downloadId);
        if (downloadJob != null) {
            if (downloadJob.getResourceState() == ResourceState.NEED_UPDATE) {
                LocalResourceManager.getInstance(context)
                    .update(downloadJob.getProductId(), ResourceState.DOWNLOADING, false);
            }
            downloadJob.setDownloadState(true);
            downloadJob.setTimestamp(System.currentTimeMillis());
            jobMap.put(downloadId, downloadJob);
            return 0;
        } else {
            LogUtil.e(TAG, TextBuilders.concatInt("no job, downloadId:", downloadId));
            return -1;
        }
    }

    /**
     * Copying runs on its own thread so the handler thread stays free to process CANCEL, which
     * clears the flag the copy loop polls.
     */
    private void executeDownloadJob(int downloadId) {
        if (updateDownloadJob(downloadId) < 0) {
            sendHandlerMessage(MSG_DOWNLOAD_CLEAN, downloadId);
            return;
        }
        Thread downloadThread =
            new Thread(
                () -> executeDownloadJobBody(downloadId),
                "downloadThread");

        downloadThread.start();
    }

    /**
     * With no callback registered for the package, BEGIN is queued at once. Otherwise the callback
     * receives the id, product, size and state, and the job does not begin until sendCommand is
     * called.
     */
    private void notifyDownloadEventToUser(int downloadId) {
        final DownloadJob downloadJob = jobMap.get(downloadId);
        if (downloadJob == null) {
            LogUtil.e(TAG, TextBuilders.concatInt("no job, downloadId:", downloadId));
            return;
        }
        IResourceCallback callback =
            DownloadManager.getInstance().getCallback(downloadJob.getPackageName());
        if (callback == null) {
            LogUtil.i(TAG, new String[] {"download directly without notification, package:"
                + downloadJob.getPackageName()});
            sendCommand(downloadId, 1);
            return;
        }
        DownloadInfo info = new DownloadInfo();
        info.setDownloadId(downloadJob.getDownloadId());
        info.setProductId(downloadJob.getProductId());
        info.setBytesTotal(downloadJob.getBytesTotal());
        info.setResourceState(downloadJob.getResourceState());
        try {
            callback.onState(info);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "can't call onState, pkg: " + downloadJob.getPackageName());
        }
    }

    /**
     * Progress is reported as bytes done against the configured total.
     */
    private void notifyDownloadProcessToUser(int downloadId, int bytesDone, long ts) {
        final DownloadJob job = jobMap.get(downloadId);
        if (job == null) {
            LogUtil.e(TAG, TextBuilders.concatInt("no job, downloadId:", downloadId));
            return;
        }
        final IResourceCallback callback =
            DownloadManager.getInstance().getCallback(job.getPackageName());
        if (callback == null) {
            return;
        }
        try {
            callback.onProcess(job.getDownloadId(), bytesDone, job.getBytesTotal());
        } catch (RemoteException e) {
            LogUtil.e(TAG, "can't call onProcess, pkg: " + job.getPackageName());
        }
        // The timestamp moves only when a callback exists; with none, the method returns first and
        // the copy loop keeps comparing against the earlier stamp.
        job.setTimestamp(ts);
        jobMap.put(downloadId, job);
    }

    /**
     * Result is the numeric value of the job's final state.
     */
    private void notifyDownloadResultToUser(final DownloadJob job, int result) {
        final IResourceCallback callback =
            DownloadManager.getInstance().getCallback(job.getPackageName());
        if (callback == null) {
            LogUtil.i(TAG, new String[] {"no notification, package:" + job.getPackageName()});
            return;
        }
        try {
            callback.onResult(job.getDownloadId(), result);
        } catch (RemoteException e) {
            LogUtil.e(TAG, "can't call onResult, pkg: " + job.getPackageName());
        }
    }

    /**
     * A running copy is only flagged, with state ABORT_DOWNLOAD and the flag cleared, leaving the
     * download thread to post CLEAN. A job that has not begun is cleaned here directly.
     */
    private void cancelDownloadJobExec(int downloadId) {
        final DownloadJob job = jobMap.get(downloadId);
        if (job == null) {
            LogUtil.e(TAG, TextBuilders.concatInt("no job, downloadId:", downloadId));
            return;
        }
        if (job.isDownloading()) {
            job.setResourceState(ResourceState.ABORT_DOWNLOAD);
            job.setDownloadState(false);
            jobMap.put(downloadId, job);
        } else {
            sendHandlerMessage(MSG_DOWNLOAD_CLEAN, downloadId);
        }
    }

    /**
     * Deletes the whole destination directory, then maps NEED_DOWNLOAD to DOWNLOAD_FAIL and
     * NEED_UPDATE to UPDATE_FAIL. Other states, such as ABORT_DOWNLOAD, pass unchanged to FINISH.
     */
    private void clean(int downloadId) {
        final DownloadJob job = jobMap.get(downloadId);
        if (job == null) {
            LogUtil.e(TAG, TextBuilders.concatInt("no job, downloadId:", downloadId));
            return;
        }
        FileUtils.deleteFileOrDir(new File(job.getDestDir()));
        ResourceState state = job.getResourceState();
        switch (state) {
            case NEED_DOWNLOAD:
                job.setResourceState(ResourceState.DOWNLOAD_FAIL);
                break;
            case NEED_UPDATE:
                job.setResourceState(ResourceState.UPDATE_FAIL);
                break;
            default:
                LogUtil.i(TAG, new String[] {"no need change state"});
                break;
        }
        jobMap.put(downloadId, job);
        sendHandlerMessage(MSG_DOWNLOAD_FINISH, downloadId);
    }

    /**
     * Stores the digest as uppercase hex for checkDigest.
     */
    private void setDownloadJobDigest(final int downloadId, byte[] digest) {
        final DownloadJob job = jobMap.get(downloadId);
        if (job == null) {
            LogUtil.e(TAG, TextBuilders.concatInt("no job, downloadId:", downloadId));
            return;
        }
        job.setDigest(getHexStr(digest));
        jobMap.put(downloadId, job);
    }

    /**
     * Only the config digest is upper-cased, because the job digest is already uppercase from
     * getHexStr. An empty or missing config digest always fails.
     */
    private boolean checkDigest(DownloadJob job) {
        final String digest =
            ConfigJsonManager.getInstance(context)
                .getString(ConfigKeyType.RESOURCE_DIGEST, job.getProductId());
        if (!TextUtils.isEmpty(digest) && digest.toUpperCase().equals(job.getDigest())) {
            return true;
        }
        LogUtil.e(TAG, "failed check digest, local: " + digest + ", job: " + job);
        return false;
    }

    /**
     * Extracts the package into its own directory and then calls FileUtils.deleteFile with the
     * directory and ".dex". An IOException or IllegalStateException is logged and returns false.
     */
    private boolean unzipResourceFile(DownloadJob job) {
        final String dir = job.getDestDir();
        final String file = job.getResourceName();
        try {
            FileUtils.unzipFile(dir + file, dir, false);
            FileUtils.deleteFile(dir, ".dex");
            return true;
        } catch (IOException | IllegalStateException e) {
            LogUtil.e(TAG, CommonHelpers.appendError(e, new StringBuilder("extract failed:")));
        }
        return false;
    }

    private void switchLocalResource(final int downloadId) {
        final DownloadJob job = jobMap.get(downloadId);
        if (job == null) {
            LogUtil.e(TAG, TextBuilders.concatInt("no job, downloadId:", downloadId));
            return;
        }
        // The && runs the digest check first, so a file that fails it is never unzipped; either
        // failure ends in CLEAN.
        if (checkDigest(job) && unzipResourceFile(job)) {
            job.setResourceState(ResourceState.ALREADY_UPDATED);
            jobMap.put(downloadId, job);
            sendHandlerMessage(MSG_DOWNLOAD_FINISH, downloadId);
        } else {
            sendHandlerMessage(MSG_DOWNLOAD_CLEAN, downloadId);
        }
    }

    /**
     * The order matters: refreshAndNotify reads the job from jobMap, so it must run before
     * releaseAll removes it.
     */
    private void refreshAndRelease(final int downloadId) {
        refreshAndNotify(downloadId);
        releaseAll(downloadId);
    }

    private void refreshAndNotify(final int downloadId) {
        final DownloadJob job = jobMap.get(downloadId);
        if (job == null) {
            LogUtil.e(TAG, TextBuilders.concatInt("no job, downloadId:", downloadId));
            return;
        }
        final String prodId = job.getProductId();
        ResourceState state = job.getResourceState();
        final LocalResourceManager localResourceManager = LocalResourceManager.getInstance(context);
        // On success, create is called first; only when it returns nonzero is the entry updated to
        // ALREADY_UPDATED with true and any loaded dex reloaded. A failed update sets the state
        // back to ALREADY_UPDATED with false, replacing the DOWNLOADING mark made in
        // updateDownloadJob.
        switch (state) {
            case ALREADY_UPDATED:
                if (localResourceManager.create(prodId) != 0) {
                    localResourceManager.update(prodId, ResourceState.ALREADY_UPDATED, true);
                    reloadDex(prodId);
                }
                break;
            case UPDATE_FAIL:
                localResourceManager.update(prodId, ResourceState.ALREADY_UPDATED, false);
                break;
            default:
                LogUtil.i(TAG, new String[] {"no need"});
                break;
        }
        // The callback and listener receive the final state on every path that reaches FINISH,
        // including failures and aborts.
        notifyDownloadResultToUser(job, state.getValue());
        IDownloadListener listener = job.getListener();
        if (listener != null) {
            listener.onResult(prodId, state);
        }
    }

    /**
     * Frees the job and its id together, so generateDownloadId can hand the id out again.
     */
    private void releaseAll(final int downloadId) {
        jobMap.remove(downloadId);
        removeDownloadId(downloadId);
    }

    /**
     * Only a dex that is already loaded is reloaded.
     */
    private void reloadDex(String prodId) {
        final DexManager dexManager = DexManager.getInstance(context);
        if (dexManager.isDexLoaded(prodId)) {
            dexManager.reloadDex(prodId);
        }
    }

    private void removeDownloadId(int downloadId) {
        downloadIdSet.remove(downloadId);
    }

    /**
     * Name and size come from RESOURCE_NAME and RESOURCE_SIZE in config; the copy loop later uses
     * them as the file name and for the exact length check. The id is reserved in downloadIdSet
     * here.
     */
    private DownloadJob createDownloadJob(
        final String pkgName, String prodId, ResourceState state, IDownloadListener listener) {
        String destDir = getStoreDir(prodId);
        if (destDir == null) {
            LogUtil.e(TAG, "failed get store path");
            return null;
        }
        DownloadJob job = new DownloadJob();
        job.setDownloadId(generateDownloadId());
        job.setProductId(prodId);
        job.setPackageName(pkgName);
        job.setResourceState(state);
        job.setDestDir(destDir);
        job.setListener(listener);
        ConfigJsonManager cfg = ConfigJsonManager.getInstance(context);
        job.setResourceName(cfg.getString(ConfigKeyType.RESOURCE_NAME, prodId));
        job.setBytesTotal(cfg.getInteger(ConfigKeyType.RESOURCE_SIZE, prodId));
        LogUtil.d(TAG, "create job:" + job.toString());
        return job;
    }

    /**
     * Returns -1 when no handler exists; otherwise 0 once the message is queued.
     */
    private int sendHandlerMessage(int tag, int downloadId) {
        if (handler == null) {
            LogUtil.e(TAG, "handler is null");
            return -1;
        }
        handler.sendMessage(tag, downloadId);
        return 0;
    }

    /**
     * Every job step runs on this single thread, so messages are processed one at a time in the
     * order they were posted.
     */
    private class DownloadHandler extends Handler {
        private DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message is posted by sendMessage with a boxed download id as obj.
            final int downloadId = (int) msg.obj;
            switch (msg.what) {
                case MSG_DOWNLOAD_INIT:
                    notifyDownloadEventToUser(downloadId);
                    break;
                case MSG_DOWNLOAD_BEGIN:
                    executeDownloadJob(downloadId);
                    break;
                case MSG_DOWNLOAD_CANCEL:
                    cancelDownloadJobExec(downloadId);
                    break;
                case MSG_DOWNLOAD_CLEAN:
                    clean(downloadId);
                    break;
                case MSG_DOWNLOAD_SWITCH:
                    switchLocalResource(downloadId);
                    break;
                case MSG_DOWNLOAD_FINISH:
                    refreshAndRelease(downloadId);
                    break;
                default:
                    LogUtil.w(TAG, "undefined");
                    break;
            }
        }

        /**
         * A delay of 0 queues the message behind any that are already pending.
         */
        public void sendMessage(int tag, Object message) {
            Message msg = Message.obtain();
            msg.what = tag;
            msg.obj = message;
            this.sendMessageDelayed(msg, 0L);
            LogUtil.i(TAG, new String[] {TextBuilders.concatInt("sendMessage: ", tag)});
        }
    }

    /**
     * Reports under module p_shelf with the given function result, a fixed error code, and the
     * platform's response code as exception info.
     */
    private void reportRequestFailed(Context context, String funcResult, int exceptionCode) {
        BigDataReporter.reportRequestFailed(
            context,
            new BigDataReporter.ReportMapBuilder()
                .setModule("p_shelf")
                .setFuncResult(funcResult)
                .setErrorCode(String.valueOf(
                    600028))
                .setExceptionInfo(String.valueOf(exceptionCode))
                .build());
        LogUtil.i(TAG, new String[] {"report request failed success."});
    }

    /**
     * The function result is derived from the error code by BigDataErrorCodeMapper, and the code
     * itself is sent as the error code.
     */
    private void reportRequestFailed(Context context, int errorCode) {
        BigDataReporter
            .reportRequestFailed(context,
                new BigDataReporter.ReportMapBuilder()
                    .setModule("p_shelf")
                    .setFuncResult(BigDataErrorCodeMapper
                        .getErrorCode("p_shelf", errorCode))
                    .setErrorCode(String.valueOf(errorCode))
                    .build());
        LogUtil.i(TAG, new String[] {"report request failed success."});
    }
}
