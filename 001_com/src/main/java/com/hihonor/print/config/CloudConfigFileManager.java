/*
 * Resolves the config server address, fetches the list of cloud config entries for the print
 * module, caches them by file id, and downloads one config file on request. getCloudConfigFileInfo
 * looks in the cache first. Only on a miss does it call queryCloudConfig, which waits up to five
 * seconds for the GRS address and then runs a blocking HTTP GET through queryCloudConfigFileInfo.
 * Every entry in the response is cached, not only the one asked for, so later lookups for other
 * ids can be served from memory. downLoadCloudFile reads only the cache, so it needs an earlier
 * lookup for the same id, and mLock guards every access to the map.
 */
package com.hihonor.print.config;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.hihonor.framework.network.grs.IQueryUrlCallBack;
import com.hihonor.print.util.FileUtils;
import com.hihonor.print.util.GrsAppUtil;
import com.hihonor.print.util.HnLog;
import com.hihonor.printassistant.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import unnamed.ExceptionFormatter;

public class CloudConfigFileManager {
    private static final String TAG = "CloudConfigFileManager";
    private static final String BASE_URL = "/servicesupport/updateserver/data/";
    private static final String CONFIG_ID_PRINT_MODULE = "com.hihonor.printservice_printModule_baseConfig";
    private static final int REQUEST_TIME_OUT = 5;

    /**
     * Cache from config file id to its latest cloud entry. It is filled by
     * queryCloudConfigFileInfo and emptied by clearCloudConfigFileInfo, and every read or write
     * holds mLock.
     */
    private Map<String, CloudConfigFileInfo> mCloudConfigFileInfoMap = new HashMap<>();
    private final Object mLock = new Object();

    /**
     * Adds each param as key=value after a single '?'. With a null or empty map the URL has no
     * query part, and with the one param used here it ends in "?configVerson=1".
     */
    private static String generateUrl(String serverUrl, String cloudConfigId, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(ExceptionFormatter.concat(serverUrl, BASE_URL, cloudConfigId));
        if (params != null && !params.isEmpty()) {
            sb.append("?");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
            }
            return sb.toString();
        }
        return sb.toString();
    }

    /**
     * Missing fields become null, and a missing version becomes -1. The caller then caches the
     * entry under its fileId, even when that id is null.
     */
    private static CloudConfigFileInfo getFileInfo(JsonObject jsonObject) {
        JsonElement fileIdElement = jsonObject.get("fileId");
        String fileId = (fileIdElement != null) ? fileIdElement.getAsString() : null;
        JsonElement downloadUrlElement = jsonObject.get("downloadUrl");
        String downloadUrl = (downloadUrlElement != null) ? downloadUrlElement.getAsString() : null;
        JsonElement versionElement = jsonObject.get("ver");
        // -1 equals ConfigBase.INVALID_VERSION, so an entry without "ver" is never taken as newer
        // than the local copy.
        int version = (versionElement != null) ? versionElement.getAsInt() : -1;
        JsonElement signatureElement = jsonObject.get("signature");
        String signature = (signatureElement != null) ? signatureElement.getAsString() : null;
        return new CloudConfigFileInfo(fileId, version, downloadUrl, signature);
    }

    private CloudConfigFileInfo queryCloudConfig(Context context, String configFileId) {
        HnLog.i(TAG, "queryCloudConfig");
        // One-element array so the anonymous callback can store the address. It starts empty, so a
        // failure or timeout leaves the built-in host in use below.
        String[] configAddress = {""};
        // Released once by either callback, success or failure.
        CountDownLatch countDownLatch = new CountDownLatch(1);

        GrsAppUtil.getConfigUrl(context, new IQueryUrlCallBack() {
            @Override
            public void onCallBackSuccess(String url) {
                HnLog.d(TAG, "Grs get address is " + url);
                if (url == null) {
                    HnLog.e(TAG, "Grs get null address, use default host.");
                }
                // A null url is stored as is; TextUtils.isEmpty treats it as empty, so the default
                // host is used further down.
                configAddress[0] = url;
                countDownLatch.countDown();
            }

            @Override
            public void onCallBackFail(int errorNum) {
                HnLog.e(TAG, "GRSAPP get address error is " + errorNum);
                countDownLatch.countDown();
            }
        });

        try {
            // Waits at most REQUEST_TIME_OUT (5) seconds and ignores the result, so a late
            // callback just means configAddress is still empty here.
            countDownLatch.await(REQUEST_TIME_OUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            HnLog.i(TAG, "countDownLatch, InterruptedException");
        }

        // Fall back to the built-in host when no address was resolved
        String baseUrl = context.getString(R.string.update_hostname);
        if (!TextUtils.isEmpty(configAddress[0])) {
            baseUrl = configAddress[0];
        }

        return queryCloudConfigFileInfo(baseUrl, configFileId);
    }

    /**
     * Returns the matching entry, or a fallback with version -1 and an empty download URL when the
     * request fails, the body is not a JSON array or the id is absent. The fallback is not cached,
     * so the next lookup for that id queries again.
     */
    private CloudConfigFileInfo queryCloudConfigFileInfo(String baseUrl, String configFileId) {
        HnLog.i(TAG, "queryCloudConfigFileInfo");

        Map<String, String> params = new HashMap<>();
        params.put("configVerson", "1");

        Map<String, String> headers = new HashMap<>();
        headers.put("App-ID", "HonorPrint");
        // A fresh random trace id is sent with each request.
        headers.put("traceId", UUID.randomUUID().toString());

        // Create a new GET request with headers
        try {
            URL requestUrl = new URL(generateUrl(baseUrl, CONFIG_ID_PRINT_MODULE, params));
            Headers requestHeaders = Headers.of(headers);
            Request request = new Request.Builder().url(requestUrl).headers(requestHeaders).get().build();
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            // Both timeouts are 5 seconds. execute() below blocks the calling thread;
            // CloudConfigManager reaches this path only from its executor thread.
            clientBuilder.readTimeout(REQUEST_TIME_OUT, TimeUnit.SECONDS);
            clientBuilder.connectTimeout(REQUEST_TIME_OUT, TimeUnit.SECONDS);
            OkHttpClient client = clientBuilder.build();
            // Execute the request
            Response response = client.newCall(request).execute();

            // Check if the request was successful
            if (response.isSuccessful() && response.body() != null) {
                // Lines are joined without separators, which leaves a JSON body's meaning
                // unchanged.
                StringBuilder builder = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response.body().byteStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                }
                // The body must be a JSON array of objects. Any other shape throws
                // IllegalStateException, which is caught below and yields the fallback.
                JsonArray jsonArray = JsonParser.parseString(builder.toString()).getAsJsonArray();
                Iterator<JsonElement> iterator = jsonArray.iterator();
                CloudConfigFileInfo currentFileInfo = null;
                while (iterator.hasNext()) {
                    JsonObject jsonObject = iterator.next().getAsJsonObject();
                    CloudConfigFileInfo fileInfo = getFileInfo(jsonObject);
                    synchronized (mLock) {
                        // A later element with the same fileId overwrites an earlier one.
                        mCloudConfigFileInfoMap.put(fileInfo.getConfigFileId(), fileInfo);
                    }
                    // configFileId must be non-null here; the returned entry is the last element
                    // whose id matches.
                    if (configFileId.equals(fileInfo.getConfigFileId())) {
                        currentFileInfo = fileInfo;
                    }
                }
                // A successful response without the requested id falls through to the fallback.
                if (currentFileInfo != null) {
                    return currentFileInfo;
                }
            } else {
                // Log request failure
                HnLog.e(TAG, "request is failed, response code : " + response.code());
                response.close();
            }
        } catch (IOException | JsonParseException | IllegalStateException e) {
            HnLog.e(TAG, "queryCloudConfigFileInfo error.", e);
        }
        // Version -1 stops checkForConfigFileUpdate from downloading, and the empty URL would make
        // downLoadCloudFile return empty.
        return new CloudConfigFileInfo(configFileId, -1, "", "");
    }

    /**
     * Forces the next getCloudConfigFileInfo call for any id to query the server again.
     */
    public void clearCloudConfigFileInfo() {
        HnLog.i(TAG, "clearCloudConfigFileInfo");
        synchronized (mLock) {
            mCloudConfigFileInfoMap.clear();
        }
    }

    /**
     * Needs a cached entry with a non-empty download URL. It saves the body under the cache config
     * directory, named after the entry's signature, and returns the file only when the whole body
     * was written.
     */
    public Optional<File> downLoadCloudFile(Context context, String configFileId) {
        HnLog.i(TAG, "downLoadCloudFile, configFileId = " + configFileId);
        CloudConfigFileInfo cloudConfigFileInfo;
        synchronized (mLock) {
            cloudConfigFileInfo = mCloudConfigFileInfoMap.get(configFileId);
        }
        if (cloudConfigFileInfo == null) {
            return Optional.empty();
        }
        final String downloadUrl = cloudConfigFileInfo.getDownloadUrl();
        if (TextUtils.isEmpty(downloadUrl)) {
            return Optional.empty();
        }
        // For example "<cacheDir>/config"; the directory is created if absent.
        String path = context.getCacheDir() + "/" + ConfigBase.CONFIG_FILE_PATH;
        FileUtils.makeDirectory(path);
        String signature = cloudConfigFileInfo.getSignature();
        File file = new File(path, signature);
        // Rejects signatures that resolve outside the directory, such as "../x", before anything
        // is deleted or written.
        if (!isInsideDirectory(new File(path), file)) {
            HnLog.e(TAG, "downLoadCloudFile, invalid file name.");
            return Optional.empty();
        }
        // Removes any earlier copy, so a failed download leaves no old file at this path.
        if (file.exists()) {
            file.delete();
        }
        boolean isDownLoadSuccess = false;
        try {
            URL requestUrl = new URL(downloadUrl);
            Request request = new Request.Builder().url(requestUrl).get().build();
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.readTimeout(REQUEST_TIME_OUT, TimeUnit.SECONDS);
            clientBuilder.connectTimeout(REQUEST_TIME_OUT, TimeUnit.SECONDS);
            OkHttpClient client = clientBuilder.build();
            Response response = client.newCall(request).execute();

            if (response.isSuccessful() && response.body() != null) {
                if (file.exists()) {
                    // Delete existing file
                    file.delete();
                }
                // The whole body is held in memory before writing.
                byte[] bytes = response.body().bytes();
                // Write bytes to file
                try (OutputStream outputStream = new FileOutputStream(file)) {
                    outputStream.write(bytes);
                    // Set only after write() returns; an IOException while writing leaves it false
                    // and the method returns empty.
                    isDownLoadSuccess = true;
                }
            } else {
                HnLog.e(TAG, "downLoadCloudFile failed, response code : " + response.code());
                response.close();
            }
        } catch (IOException e) {
            HnLog.e(TAG, "downLoadCloudFile file error.", e);
        }
        // Return Optional based on the success of the download and file creation
        return isDownLoadSuccess ? Optional.of(file) : Optional.empty();
    }

    /**
     * Compares canonical paths, with a trailing separator on the base. Example: base "/c/config/"
     * accepts "/c/config/abc" but rejects "/c/configX/abc", which a bare prefix test would let
     * through. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String basePath = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Never returns null: a cache miss goes to the network, and that path always returns either
     * the real entry or the version -1 fallback.
     */
    public CloudConfigFileInfo getCloudConfigFileInfo(Context context, final String configFileId) {
        HnLog.i(TAG, "getCloudConfigFileInfo, configFileId = " + configFileId);
        CloudConfigFileInfo cloudConfigFileInfo;
        synchronized (mLock) {
            cloudConfigFileInfo = mCloudConfigFileInfoMap.get(configFileId);
        }
        if (cloudConfigFileInfo == null) {
            return queryCloudConfig(context, configFileId);
        }
        return cloudConfigFileInfo;
    }
}
