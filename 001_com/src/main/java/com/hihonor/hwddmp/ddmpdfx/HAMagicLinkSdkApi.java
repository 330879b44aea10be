/*
 * Retrofit declaration of one POST call. The caller supplies the target URL, request id, device
 * type and content length, and four fixed app and SDK headers are added to every request.
 */
package com.hihonor.hwddmp.ddmpdfx;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Retrofit builds the implementation from these annotations, and the call yields the raw response
 * body with no conversion.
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
    @Headers({"App-Id: MAGIC.Link.SDK", "App-Ver: MAGIC.Link.SDK1.0",
            "Sdk-Name: HiAnalytics", "Sdk-Ver: 1.0"})
    @POST
    Call<ResponseBody> postMessage(@Url String url,
                                    @Header("Request-Id") String requestId,
                                    @Header("Device-Type") String device_type,
                                    @Header("Content_Length") String content_length,
                                    @Body RequestBody journals);
}
