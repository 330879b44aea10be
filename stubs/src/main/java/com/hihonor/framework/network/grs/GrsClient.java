/*
 * Stand-in for the vendor's global route service client (the route server can't be had). Routes come
 * from the app's asset "grs_routes.json": {"<service>": {"<country or *>": {"<key>": "<url>"}}}; the
 * service country picks the entry, "*" serves every country (and the keys the country lacks). No file
 * or no route: onCallBackFail(-1). The asynchronous answers come on a worker thread.
 */
package com.hihonor.framework.network.grs;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GrsClient {
    static final String ROUTES_ASSET = "grs_routes.json";

    private static final int ERROR_NO_ROUTE = -1;

    private final Context context;

    private final GrsBaseInfo baseInfo;

    public GrsClient(Context context, GrsBaseInfo baseInfo) {
        this.context = context;
        this.baseInfo = baseInfo;
    }

    public void ayncGetGrsUrl(String serviceName, String key, IQueryUrlCallBack callBack) {
        if (callBack == null) {
            return;
        }
        new Thread(() -> {
            String url = lookUp(serviceName, key);
            if (url == null) {
                callBack.onCallBackFail(ERROR_NO_ROUTE);
            } else {
                callBack.onCallBackSuccess(url);
            }
        }, "GrsClient").start();
    }

    /** All URLs of the service for the service country ("*" entries fill the keys it lacks); empty without routes. */
    public Map<String, String> synGetGrsUrls(String serviceName) {
        Map<String, String> urls = new HashMap<>();
        JSONObject service = readService(serviceName);
        if (service != null) {
            String country = baseInfo == null ? null : baseInfo.getSerCountry();
            putAll(urls, service.optJSONObject("*"));
            putAll(urls, country == null ? null : service.optJSONObject(country));
        }
        return urls;
    }

    public void ayncGetGrsUrls(String serviceName, IQueryUrlsCallBack callBack) {
        if (callBack == null) {
            return;
        }
        new Thread(() -> {
            Map<String, String> urls = synGetGrsUrls(serviceName);
            if (urls.isEmpty()) {
                callBack.onCallBackFail(ERROR_NO_ROUTE);
            } else {
                callBack.onCallBackSuccess(urls);
            }
        }, "GrsClient").start();
    }

    private static void putAll(Map<String, String> urls, JSONObject routes) {
        if (routes != null) {
            for (Iterator<String> keys = routes.keys(); keys.hasNext();) {
                String key = keys.next();
                urls.put(key, routes.optString(key));
            }
        }
    }

    private String lookUp(String serviceName, String key) {
        String url = synGetGrsUrls(serviceName).get(key);
        return url == null || url.isEmpty() ? null : url;
    }

    private JSONObject readService(String serviceName) {
        try (InputStream in = context.getAssets().open(ROUTES_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)).optJSONObject(serviceName);
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
