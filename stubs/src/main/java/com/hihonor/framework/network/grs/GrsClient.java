/*
 * Stand-in for the vendor's global route service client (the route server can't be had). Routes come
 * from the app's asset "grs_routes.json": {"<service>": {"<country or *>": {"<key>": "<url>"}}}; the
 * service country picks the entry, "*" serves every country. No file or no route: onCallBackFail(-1).
 * The answer comes on a worker thread.
 */
package com.hihonor.framework.network.grs;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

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

    private String lookUp(String serviceName, String key) {
        try (InputStream in = context.getAssets().open(ROUTES_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            JSONObject service = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8))
                .optJSONObject(serviceName);
            if (service == null) {
                return null;
            }
            String country = baseInfo == null ? null : baseInfo.getSerCountry();
            JSONObject routes = country == null ? null : service.optJSONObject(country);
            if (routes == null || !routes.has(key)) {
                routes = service.optJSONObject("*");
            }
            return routes == null ? null : routes.optString(key, null);
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
