package com.hihonor.hwddmp.resourcehttp;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import unnamed.Body;
import unnamed.Call2;
import unnamed.GET;
import unnamed.MethodLabel;
import unnamed.Path2;
import unnamed.Url;

/**
 * Paths are relative to the base URL passed to ServiceFactory in HttpsConfig.init, so the same
 * interface serves both the prefix-based and the account-based client.
 */
public interface HttpsApi {
    @GET("HCEP/resource.json")
    Call2<ResponseBody> getResourceJsonFileCommercial();

    @GET("connect-api/magicos/shelving/v1/version/{type}")
    Call2<ResponseBody> getFileVersionCommercial(@Path2("type") int type);

    @GET("HCEP/index_all.json")
    Call2<ResponseBody> getDeviceJsonFileCommercial();

    @GET("connect-api/magicos/shelving/v1/file/list")
    Call2<ResponseBody> getResourceJsonFile();

    @GET("connect-api/magicos/shelving/v2/device/list/{version}")
    Call2<ResponseBody> getDeviceJsonFile(@Path2("version") int version);

    /**
     * Both values become path segments; status is sent as the raw string, so it must not contain
     * an unescaped slash.
     */
    @GET("connect-api/magicos/shelving/v3/file/list/{version}/{status}")
    Call2<ResponseBody> getResourceJsonFile(@Path2("version") int version,
                                            @Path2("status") String status);

    @GET("connect-api/magicos/shelving/v3/version/{type}/{syncType}")
    Call2<ResponseBody> getFileVersion(@Path2("type") int type,
                                       @Path2("syncType") int syncType);

    @GET("connect-api/magicos/shelving/v1/file/download/{product_id}")
    Call2<ResponseBody> downloadResource(@Path2("product_id") String productId);

    @GET("connect-api/magicos/shelving/v1/device/list")
    Call2<ResponseBody> getDeviceJsonFile();

    @GET("LinkSvcPrinter/black_list.json")
    Call2<ResponseBody> getPrinterBlackList();

    @GET("protocol/print-protocol.zip")
    Call2<ResponseBody> getPrinterProtocolConfig(); // 打印配置协议

    /**
     * The target comes from the url argument on each call rather than from a fixed path, and body
     * is sent as given.
     */
    @MethodLabel
    Call2<ResponseBody> getResponse(@Url String url,
                                    @Body RequestBody body); // 通用
}
