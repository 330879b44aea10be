/*
 * OkHttp interceptor that repeats a request when it times out on the socket.
 */
package com.hihonor.hwddmp.configmanage;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.utils.LogUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RetryInterceptor implements Interceptor {
    private static final String TAG = "RetryInterceptor";
    /**
     * Total number of attempts, not extra retries.
     */
    private final int maxRetry;

    public RetryInterceptor(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        Response response = null;
        int retryCount = 0;

        // With maxRetry 3, proceed runs at most three times. With maxRetry 0 or less it never runs
        // and the method throws straight away.
        while (response == null && retryCount < maxRetry) {
            LogUtil.i(TAG, "retryCount=" + retryCount);
            try {
                // Only SocketTimeoutException is retried; any other IOException leaves the loop
                // and propagates from proceed at once.
                response = chain.proceed(request);
            } catch (SocketTimeoutException exception) {
                retryCount++;
            }
        }

        if (response == null) {
            // Reached when every allowed attempt timed out or none was made.
            throw new SocketTimeoutException("still request timeout after retry!");
        }

        return response;
    }
}
