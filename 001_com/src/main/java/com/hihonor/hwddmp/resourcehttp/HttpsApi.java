/*
 * Declares the remote endpoints as Retrofit calls. HttpsConfig turns the interface into a working
 * implementation. Each method only returns an unexecuted Call, and the caller reads its raw
 * ResponseBody, for example after HttpsCodeHandler.handleResponse has checked the status.
 */
package com.hihonor.hwddmp.resourcehttp;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

/**
 * Paths are relative to the base URL passed to Retrofit in HttpsConfig.init, so the same
 * interface serves both the prefix-based and the account-based client.
 */
public interface HttpsApi {
    @GET("HCEP/resource.json")
    Call<ResponseBody> getResourceJsonFileCommercial();

    @GET("connect-api/magicos/shelving/v1/version/{type}")
    Call<ResponseBody> getFileVersionCommercial(@Path("type") int type);

    @GET("HCEP/index_all.json")
    Call<ResponseBody> getDeviceJsonFileCommercial();

    @GET("connect-api/magicos/shelving/v1/file/list")
    Call<ResponseBody> getResourceJsonFile();

    @GET("connect-api/magicos/shelving/v2/device/list/{version}")
    Call<ResponseBody> getDeviceJsonFile(@Path("version") int version);

    @GET("connect-api/magicos/shelving/v3/file/list/{version}/{status}")
    Call<ResponseBody> getResourceJsonFile(@Path("version") int version,
                                            @Path("status") String status);

    @GET("connect-api/magicos/shelving/v3/version/{type}/{syncType}")
    Call<ResponseBody> getFileVersion(@Path("type") int type,
                                       @Path("syncType") int syncType);

    @GET("connect-api/magicos/shelving/v1/file/download/{product_id}")
    Call<ResponseBody> downloadResource(@Path("product_id") String productId);

    @GET("connect-api/magicos/shelving/v1/device/list")
    Call<ResponseBody> getDeviceJsonFile();

    @GET("LinkSvcPrinter/black_list.json")
    Call<ResponseBody> getPrinterBlackList();

    @GET("protocol/print-protocol.zip")
    Call<ResponseBody> getPrinterProtocolConfig(); // 打印配置协议

    @POST
    Call<ResponseBody> getResponse(@Url String url,
                                    @Body RequestBody body); // 通用
}
