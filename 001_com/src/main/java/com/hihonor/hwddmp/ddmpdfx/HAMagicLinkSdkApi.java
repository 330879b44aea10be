package com.hihonor.hwddmp.ddmpdfx;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import unnamed.Body;
import unnamed.Call2;
import unnamed.MethodLabel;
import unnamed.MethodTag;
import unnamed.ParamName;
import unnamed.Url;

/**
 * The four fixed header strings are the same on every call. The url, request id, device type and
 * content length are supplied per call.
 */
interface HAMagicLinkSdkApi {
    /**
     * postMessage
     *
     * @param url url
     * @param requestId requestId
     * @param device_type device_type
     * @param content_length content_length
     * @param journals journals
     * @return datas
     */
    @MethodTag({"App-Id: MAGIC.Link.SDK", "App-Ver: MAGIC.Link.SDK1.0",
            "Sdk-Name: HiAnalytics", "Sdk-Ver: 1.0"})
    @MethodLabel
    Call2<ResponseBody> postMessage(@Url String url,
                                    @ParamName("Request-Id") String requestId,
                                    @ParamName("Device-Type") String device_type,
                                    @ParamName("Content_Length") String content_length,
                                    @Body RequestBody journals);
}
