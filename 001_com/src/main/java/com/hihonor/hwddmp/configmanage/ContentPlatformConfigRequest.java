/*
 * Fetches the printer protocol configuration from the content platform and hands it to
 * ConfigResourceManager to save and check. requestNewConfig returns false at the first failed
 * step: no network, no HttpsConfig, no HttpsApi service, an empty response body, a failed save or
 * an IOException. It returns true only after saveAndCheckCpConfig accepts the stream.
 */
package com.hihonor.hwddmp.configmanage;

import android.content.Context;

import com.hihonor.hwddmp.resourceenv.ResourceEnvConfig;
import com.hihonor.hwddmp.resourcehttp.HttpsApi;
import com.hihonor.hwddmp.resourcehttp.HttpsCodeHandler;
import com.hihonor.hwddmp.resourcehttp.HttpsConfig;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.NetUtils;

import java.io.IOException;

import okhttp3.ResponseBody;

import unnamed.CommonHelpers;

public class ContentPlatformConfigRequest {
    private static final String TAG = "ContentPlatformConfigRequest";

    /**
     * Runs the Retrofit call with execute(), which blocks the calling thread until the response
     * arrives. HttpsCodeHandler then decides which body, possibly null, is returned.
     */
    private static ResponseBody getPrinterProtocolConfigResponseBody(HttpsApi httpsService) throws IOException {
        return HttpsCodeHandler.handleResponse(httpsService.getPrinterProtocolConfig().execute());
    }

    /**
     * 请求获取配置信息
     *
     * @param context Context
     * @return 是否获取配置成功
     */
    public static boolean requestNewConfig(Context context) {
        if (!NetUtils.isNetworkAvailable(context)) {
            LogUtil.e(TAG, "network not available");
            return false;
        }
        HttpsConfig httpsCfg = HttpsConfig.getInstance(context);
        if (httpsCfg == null) {
            LogUtil.e(TAG, "httpsCfg is null");
            return false;
        }
        // Each call re-initialises the shared HttpsConfig with the device-cloud content-platform
        // URL from ResourceEnvConfig before the service is read from it.
        httpsCfg.init(ResourceEnvConfig.getInstance().getCpUrlWithDeviceCloud());
        HttpsApi httpsService = httpsCfg.getHttpsService();
        if (httpsService == null) {
            LogUtil.e(TAG, "HttpsApi is null");
            return false;
        }
        // try-with-resources closes the body on every path, including the early returns. A null
        // resource is simply not closed, so the null check inside is reached safely.
        try (ResponseBody body = getPrinterProtocolConfigResponseBody(httpsService)) {
            if (body == null) {
                LogUtil.e(TAG, "body null");
                return false;
            }
            // The stream is consumed while the body is still open, and the save result alone
            // decides the return value.
            if (!ConfigResourceManager.getInstance(context).saveAndCheckCpConfig(body.byteStream())) {
                return false;
            }
            LogUtil.i(TAG, "requestNewConfig success");
            return true;
        } catch (IOException e) {
            // Only IOException is caught here; runtime exceptions from the call or the save
            // propagate to the caller.
            LogUtil.e(TAG, CommonHelpers.appendExceptionText(e, new StringBuilder("io exception:")));
        }
        return false;
    }
}
