/*
 * Reduces a Retrofit response to its body, handing the body back only for status 200 and logging a
 * reason for a few known failure codes.
 */
package com.hihonor.hwddmp.resourcehttp;

import com.hihonor.hwddmp.utils.LogUtil;

import okhttp3.ResponseBody;

import retrofit2.Response;

import unnamed.TextBuilders;

public class HttpsCodeHandler {
    private static final String TAG = "HttpsCodeHandler";

    public static final int OK = 200;

    public static final int BAD_REQUEST = 400;

    public static final int UNAUTHORIZED = 401;

    public static final int NOT_FOUND = 404;

    public static final int SERVICE_ERR = 500;

    /**
     * Returns null for a null response and for every status other than 200. Only the log line
     * records which status actually came back.
     */
    public static ResponseBody handleResponse(Response<ResponseBody> response) {
        if (response == null) {
            LogUtil.e(TAG, "handleResponse response null");
            return null;
        }
        ResponseBody responseBody = null;
        int code = response.code();
        LogUtil.i(TAG, TextBuilders.concatInt("response.code:", code));
        switch (code) {
            case OK:
                responseBody = response.body();
                break;
            case BAD_REQUEST:
                LogUtil.e(TAG, "bad input");
                break;
            case UNAUTHORIZED:
                LogUtil.e(TAG, "uid & accessToken doesn't match");
                break;
            case NOT_FOUND:
                LogUtil.e(TAG, "url not found");
                break;
            case SERVICE_ERR:
                LogUtil.e(TAG, "server break down");
                break;
            // Any other status, such as 201 or 403, falls through with no extra log and leaves the
            // result null.
            default:
                break;
        }
        return responseBody;
    }
}
