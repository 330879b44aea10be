/*
 * Queries the device cloud for protocol records and collects them into a map keyed by prdId. Each
 * request serialises a DeviceCloudRequestBody to JSON, sends it to the queryProtocolInfo path and
 * parses a DeviceCloudResp. A response is accepted only when its errorCode is "0" and it carries
 * data. Results arrive in pages: while a page holds exactly 100 entries, the last entry's
 * timestamp and prdId are written back into the same request body as a cursor and the query
 * repeats. An errorCode of "100022" marks the access token as out of date and asks the registered
 * account to refresh. Other failures are reported through BigDataReporter.
 */
package com.hihonor.hwddmp.configmanage;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.hihonor.hwddmp.ddmpdfx.BigDataErrorCodeMapper;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.resourceenv.ResourceEnvConfig;
import com.hihonor.hwddmp.resourcehttp.HttpsApi;
import com.hihonor.hwddmp.resourcehttp.HttpsCodeHandler;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import unnamed.CommonHelpers;

/**
 * 向device cloud请求得到最新的protocolInfo
 *
 */
public class DeviceCloudProtocolInfoRequest {
    private static final String TAG = "DeviceCloudProtocolInfoRequest";
    /**
     * 30000 ms, the budget for the whole paging loop, measured from before the first request. It
     * is checked only before each follow-up request, so a single slow request can run past it.
     */
    private static final int TOTAL_TIMEOUT = 3000 * 10;

    /**
     * All members are static, so no instances are created.
     */
    private DeviceCloudProtocolInfoRequest() {
    }

    /**
     * 将protocolInfo以prdId为键放到protocolInfoMap中
     *
     * @param protocolInfoMap protocolInfoMap
     * @param protocolInfo protocolInfo
     */
    public static void putProtocolInfo(Map<String, DeviceCloudResp.ProtocolInfo>
                                           protocolInfoMap, DeviceCloudResp.ProtocolInfo protocolInfo) {
        // A later record with the same prdId overwrites an earlier one here, with no timestamp
        // check.
        putByPrdId(protocolInfoMap, protocolInfo);
    }

    /**
     * Returns empty on any transport, parse or server failure, so callers only ever see a response
     * with errorCode "0" and non-null data.
     */
    private static Optional<DeviceCloudResp> getDeviceCloudResp(
        Context context,
        HttpsApi httpsService,
        DeviceCloudRequestBody requestBody) {
        Gson gson = new Gson();
        String requestJson = gson.toJson(requestBody);
        LogUtil.i(TAG, "request:" + requestJson);
        Call<ResponseBody> responseBodyCall = httpsService.getResponse("/device/mgmt/v1/queryProtocolInfo",
            RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), requestJson));
        DeviceCloudResp cloudResp;
        try {
            // 发送请求并处理响应
            ResponseBody bodyObj = HttpsCodeHandler.handleResponse(responseBodyCall.execute());
            // response body为空处理
            if (bodyObj == null) {
                LogUtil.e(TAG, "response body is null");
                return Optional.empty();
            }
            // Gson returns null for an empty body, and that case is handled by the null check
            // below. Malformed JSON raises JsonSyntaxException, which the catch block turns into
            // an empty result.
            cloudResp = gson.fromJson(bodyObj.string(), DeviceCloudResp.class);
        } catch (IOException | JsonSyntaxException | NullPointerException | IllegalStateException e) {
            LogUtil.e(TAG, CommonHelpers.appendErrorText(e, new StringBuilder("error message: ")));
            return Optional.empty();
        }
        // 响应json无效
        if (cloudResp == null || cloudResp.getErrorCode() == null) {
            LogUtil.e(TAG, "resp json invalid");
            reportRequestFailed(context, 600023);
            return Optional.empty();
        } else if (TextUtils.equals(cloudResp.getErrorCode(), "100022")) {
            LogUtil.i(TAG, "access token is out of date");
            // No retry happens after the refresh request; this query still fails and the caller
            // receives an empty map.
            requestRefreshAt();
            return Optional.empty();
        } else if (!TextUtils.equals(cloudResp.getErrorCode(), "0")) {
            LogUtil.e(TAG, "request error," + "errorCode: " + cloudResp.getErrorCode());
            reportRequestFailed(context, "500003", cloudResp.getErrorCode());
            return Optional.empty();
        } else if (cloudResp.getData() == null) {
            LogUtil.e(TAG, "resp data invalid");
            reportRequestFailed(context, 600023);
            return Optional.empty();
        }
        return Optional.of(cloudResp);
    }

    private static void putByPrdId(Map<String, DeviceCloudResp.ProtocolInfo>
                                       protocolInfoMap, DeviceCloudResp.ProtocolInfo protocolInfo) {
        // The key comes straight from the record, so a record without prdId is stored under the
        // null key, which HashMap allows.
        protocolInfoMap.put(protocolInfo.getPrdId(), protocolInfo);
    }

    /**
     * Maps the numeric code to a function result through BigDataErrorCodeMapper for the "p_shelf"
     * module and also sends the code itself as the error code.
     */
    private static void reportRequestFailed(Context context, int errorCode) {
        BigDataReporter.reportRequestFailed(context,
            new BigDataReporter.ReportMapBuilder()
                .setModule("p_shelf")
                .setFuncResult(BigDataErrorCodeMapper.getErrorCode("p_shelf", errorCode))
                .setErrorCode(String.valueOf(errorCode))
                .build());
        LogUtil.i(TAG, "report request failed success.");
    }

    /**
     * 通过requestBody请求device cloud获取到协议的详细信息
     *
     * @param context        Context
     * @param httpsService   httpsService
     * @param requestBody    requestBody
     * @return protocolInfoMap
     */
    public static Map<String, DeviceCloudResp.ProtocolInfo> requestDeviceCloudProtocolInfo(
        Context context,
        HttpsApi httpsService,
        DeviceCloudRequestBody requestBody) {
        // The start time is taken before the first request so that TOTAL_TIMEOUT covers every
        // page.
        long queryStartTime = System.currentTimeMillis();
        Optional<DeviceCloudResp> respOptional = getDeviceCloudResp(context, httpsService, requestBody);
        Map<String, DeviceCloudResp.ProtocolInfo> protocolInfoMap = new HashMap<>();
        if (!respOptional.isPresent()) {
            LogUtil.e(TAG, "device cloud resp error.");
            return protocolInfoMap;
        }

        DeviceCloudResp cloudResp = respOptional.get();
        List<DeviceCloudResp.ProtocolInfo> protocolInfoList = cloudResp.getData().getProtocolList();
        if (protocolInfoList == null) {
            LogUtil.e(TAG, "protocolList is null");
            return protocolInfoMap;
        }
        // The first page is inserted without timestamp comparison.
        protocolInfoList.forEach(d -> putProtocolInfo(protocolInfoMap, d));
        // A page of exactly 100 entries is taken to mean more may follow; any shorter page ends
        // the loop. For example, 250 records arrive as pages of 100, 100 and 50, which takes three
        // requests. If there are exactly 100 records, a second request returns a smaller page and
        // paging stops.
        while (protocolInfoList.size() == 100) {
            if ((System.currentTimeMillis() - queryStartTime) > TOTAL_TIMEOUT) {
                LogUtil.e(TAG, "request total timeout");
                // On timeout the method returns a new empty map, so every page gathered so far is
                // dropped.
                return new HashMap<>();
            }
            // The caller's requestBody is modified in place and still holds the last cursor after
            // this method returns.
            int index = protocolInfoList.size() - 1;
            requestBody.setLatestTimestamp(protocolInfoList.get(index).getTimeStamp());
            requestBody.setLatestPrdId(protocolInfoList.get(index).getPrdId());
            respOptional = getDeviceCloudResp(context, httpsService, requestBody);
            if (!respOptional.isPresent()) {
                LogUtil.e(TAG, "device cloud resp error.");
                return new HashMap<>();
            }
            // getData() is non-null here because getDeviceCloudResp only returns responses that
            // have data.
            protocolInfoList = respOptional.get().getData().getProtocolList();
            if (protocolInfoList == null) {
                // A missing list ends paging and keeps everything collected so far.
                break;
            }
            for (DeviceCloudResp.ProtocolInfo protocolInfo : protocolInfoList) {
                // An existing entry is kept only when the incoming timestamp is strictly older.
                // For example, if the stored entry has timestamp 200, an incoming 150 is skipped,
                // while an incoming 200 or 250 replaces it.
                if (protocolInfoMap.containsKey(protocolInfo.getPrdId())
                    && protocolInfo.getTimeStamp()
                    < protocolInfoMap
                    .get(protocolInfo.getPrdId())
                    .getTimeStamp()) {
                    LogUtil.e(TAG, "save protocol info newer. no need replace");
                } else {
                    protocolInfoMap.put(protocolInfo.getPrdId(), protocolInfo);
                }
            }
        }

        return protocolInfoMap;
    }

    /**
     * The out-of-date flag is set even when no refresh account is registered. In that case the
     * flag is the only effect.
     */
    private static void requestRefreshAt() {
        Gson gson = new Gson();
        RefreshAtRequest refreshAtRequest = new RefreshAtRequest("100022", "Authorize expire Failed");
        LogUtil.i(TAG, "refresh account.");
        ResourceEnvConfig resourceEnvConfig = ResourceEnvConfig.getInstance();
        resourceEnvConfig.setIsAccessTokenOutOfDate(true);
        if (resourceEnvConfig.getRefreshAccount() != null) {
            resourceEnvConfig.getRefreshAccount().refresh(gson.toJson(refreshAtRequest));
        }
    }

    /**
     * Sends the given function result unchanged with a fixed error code of 600027 and carries the
     * server's errorCode as the exception info.
     */
    private static void reportRequestFailed(Context context, String funcResult, String exceptionMsg) {
        BigDataReporter.reportRequestFailed(context,
            new BigDataReporter.ReportMapBuilder()
                .setModule("p_shelf")
                .setFuncResult(funcResult)
                .setErrorCode(String.valueOf(600027))
                .setExceptionInfo(exceptionMsg)
                .build());
        LogUtil.i(TAG, "report request failed success.");
    }
}
