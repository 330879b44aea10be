/*
 * Decides, on a background thread, whether the current Wi-Fi gateway should be reported as a
 * third-party router for a subscription. startDiscovery queues doStartDiscovery on a single-thread
 * executor. That method rejects the attempt through the callback when the gateway text is empty,
 * the connection's metered hint is set, or the gateway is outside 192.168.x.x. Otherwise it wraps
 * the access point BSSID in a DeviceInfo, and getRouterDeviceInfo queries the gateway's
 * device-info endpoint. Only a reply whose vendor fields match the listed identifiers becomes a
 * failure; every other outcome reports success and the device.
 */
package com.hihonor.hwddmp.discover;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 第三方路由器发现
 */
public class ThirdPartyRouterDiscovery {

    /**
     * Monitor for the double-checked creation in getInstance; sSingleton is volatile so other
     * threads see a fully built instance.
     */
    private static final Object LOCK = new Object();
    private static final String PROTOCOL = "https:\\\\";
    private static final String API_GET_DEVICE_INFO = "/api/system/deviceinfo";
    /**
     * Compared as whole strings with the ManufacturerOUI field; a match here alone makes
     * isHonorRouter return true.
     */
    private static final List<String> HONOR_ROUTER_MANUFACTURER_OUI = Arrays.asList("A06974");

    /**
     * Checked only together with the second identifier list below; a product id alone never
     * matches.
     */
    private static final List<String> HONOR_ROUTER_PRO_ID = Arrays.asList("A400", "A401", "A402",
        "A403", "A40B", "A40C", "A40A");

    private static final List<String> HONOR_ROUTER_MANUFACTURER_OUI_GAUSS = Arrays.asList("00E0FC");

    private static final String DEFAULT_ROUTER_IP_HEADER = "192.168";

    /**
     * 获取mac地址的位数
     */
    private static final int VALID_MAC_ADDRESS_LENGTH = 17;

    private static final String TAG = "ThirdPartyRouterDiscovery";

    /**
     * Seconds, applied separately to the connect, write and read timeouts of each gateway query.
     */
    private static final int HTTP_TIME_OUT = 3;

    /**
     * One worker thread, so discoveries queued by startDiscovery run one after another in
     * submission order and never overlap.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private static volatile ThirdPartyRouterDiscovery sSingleton;

    private final Context mContext;

    /**
     * Only called from getInstance, so the context passed on the first call is kept for the life
     * of the singleton.
     */
    private ThirdPartyRouterDiscovery(Context context) {
        mContext = context;
    }

    /**
     * Runs on the executor thread. The checks run in a fixed order, and the first one that fails
     * sends onDiscoverFailed with its own reason string and stops.
     */
    private void doStartDiscovery(InnerDiscoveryCallback callback,
                                  SubscribeInfo subscribeInfo) {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        String gateWay = Formatter.formatIpAddress(dhcpInfo.gateway);
        if (TextUtils.isEmpty(gateWay)) {
            LogUtil.i(TAG, "startDiscovery, gateWay is null");
            callback.onDiscoverFailed(subscribeInfo.getSubscribeId(), "gateWay is null");
            return;
        }
        if (isInnerWifi()) {
            LogUtil.i(TAG, "startDiscovery, wifi is a personal hotspot");
            callback.onDiscoverFailed(subscribeInfo.getSubscribeId(), "wifi is a personal hotspot");
            return;
        }
        // 路由器网关ip默认为192.168开头
        if (!gateWay.startsWith(DEFAULT_ROUTER_IP_HEADER)) {
            LogUtil.i(TAG, "startDiscovery, gateWay is not start with 192.168");
            callback.onDiscoverFailed(subscribeInfo.getSubscribeId(),
                "gateWay is not start with 192.168");
            return;
        }

        // The BSSID of the current connection becomes the only connect address, typed as a
        // third-party router, and is what onDeviceFound later delivers.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ConnectAddr address = new ConnectAddr(ConnectType.THIRD_PARTY_ROUTER, wifiInfo.getBSSID());
        List<ConnectAddr> addrs = Collections.singletonList(address);
        DeviceInfo deviceInfo = new DeviceInfo.Builder().setConnectAddrs(addrs).build();
        getRouterDeviceInfo(gateWay, deviceInfo, subscribeInfo.getSubscribeId(), callback);
    }

    /**
     * 返回匹配上的地址配置数组的索引，数值从0开始。
     * 没有匹配上时返回地址配置数组的个数加1，参数非法时返回-1。
     *
     * @param targetId target id
     * @param addrs    addrs
     * @return 匹配的索引
     */
    public int isSameDevice(String targetId, List<List<String>> addrs) {
        // Returns -1 before any scan. 17 is the length of a colon-separated MAC such as
        // aa:bb:cc:dd:ee:ff, and candidates of any other length are skipped below.
        if (addrs == null || targetId == null || targetId.length() != VALID_MAC_ADDRESS_LENGTH) {
            return -1;
        }
        // 传入的MAC地址统一转为小写后比较
        String targetIdLowerCase = targetId.toLowerCase(Locale.ROOT);
        // Lists are scanned in order, and the first list holding a matching entry wins; null lists
        // and null entries are skipped.
        for (int i = 0; i < addrs.size(); i++) {
            List<String> addr = addrs.get(i);
            if (addr == null) {
                continue;
            }
            for (String str : addr) {
                if (str == null) {
                    continue;
                }
                if (str.length() != VALID_MAC_ADDRESS_LENGTH) {
                    continue;
                }
                // Dropping the last two characters compares the first five octets. For target
                // aa:bb:cc:dd:ee:ff and entry AA:BB:CC:DD:EE:01, the prefix aa:bb:cc:dd:ee:
                // matches after lowercasing, so that list's index is returned.
                String strStart = str.substring(0, str.length() - 2);
                if (targetIdLowerCase.startsWith(strStart.toLowerCase(Locale.ROOT))) {
                    return i;
                }
                // Dropping the first two characters compares the last five octets, so the entry
                // 01:bb:cc:dd:ee:ff also matches the same target.
                if (targetIdLowerCase.endsWith(str.substring(2).toLowerCase(Locale.ROOT))) {
                    return i;
                }
            }
        }
        // No match: with three lists this returns 4, which is neither a valid index nor -1.
        return addrs.size() + 1;
    }

    /**
     * 开始发现网关上的第三方路由器
     *
     * @param targetId targetId
     * @param info info
     * @param callback callback
     * @return 是否已经开始发现， 0为已经开始发现，其他为失败
     */
    public int startDiscovery(String targetId, SubscribeInfo info,
                              InnerDiscoveryCallback callback) {
        LogUtil.i(TAG, "startDiscovery");
        // Only presence is checked here; the error number is returned synchronously and no
        // callback fires for it.
        if (TextUtils.isEmpty(targetId) || info == null || callback == null) {
            LogUtil.e(TAG, "startDiscovery, Illegal Argument, ERRNO=31900001");
            return 31900001;
        }
        // 在后台线程中执行发现
        mExecutor.execute(() -> doStartDiscovery(callback, info));
        return 0;
    }

    /**
     * 获取第三方路由器发现实例
     *
     * @param context 上下文
     * @return ThirdPartyRouterDiscovery单实例
     */
    public static ThirdPartyRouterDiscovery getInstance(Context context) {
        // The unlocked read skips the monitor once the instance exists, and the second check
        // inside stops two racing threads from each building one. Context arguments after the
        // first are ignored.
        if (sSingleton == null) {
            synchronized (LOCK) {
                if (sSingleton == null) {
                    sSingleton = new ThirdPartyRouterDiscovery(context);
                }
            }
        }
        return sSingleton;
    }

    private static boolean verifyHostname(String hostname, SSLSession sslSession) {
        return true;
    }

    /**
     * Runs synchronously on the executor thread and blocks for the whole HTTP call.
     */
    private void getRouterDeviceInfo(String gateWay,
                                     DeviceInfo deviceInfo,
                                     int subscribeId,
                                     final InnerDiscoveryCallback callback) {
        LogUtil.i(TAG, "getRouterDeviceInfo");
        OkHttpClient client = getIgnoreCertificateOkHttpClient();
        // Null means the SSL setup failed; apart from a vendor match, this is the only failure
        // reported from this stage.
        if (client == null) {
            callback.onDiscoverFailed(subscribeId, "client is null");
            return;
        }

        // The URL is PROTOCOL, then the formatted gateway text, then the device-info path.
        Request request = new Request.Builder().url(PROTOCOL + gateWay + API_GET_DEVICE_INFO).get().build();
        try (Response response = client.newCall(request).execute()) {
            LogUtil.i(TAG, "getRouterDeviceInfo, response.isSuccessful()=" + response.isSuccessful());
            // A reply that is not successful does not count as a failure: the gateway is still
            // reported as a found router.
            if (!response.isSuccessful()) {
                callback.onDiscoverySuccess(subscribeId);
                callback.onDeviceFound(deviceInfo);
                return;
            }
            // A null body skips the vendor check and falls through to success. Try-with-resources
            // closes the response on every path.
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                boolean isHonorRouter = isHonorRouter(responseBody.string());
                LogUtil.i(TAG, "getRouterDeviceInfo, isHonorRouter=" + isHonorRouter);
                if (isHonorRouter) {
                    callback.onDiscoverFailed(subscribeId, "gateWay is honor router");
                    return;
                }
            }
            callback.onDiscoverySuccess(subscribeId);
            callback.onDeviceFound(deviceInfo);
        } catch (IOException e) {
            callback.onDiscoverySuccess(subscribeId);
            callback.onDeviceFound(deviceInfo);
            LogUtil.e(TAG, "getRouterDeviceInfo, okhttpRequest Exception");
        }
    }

    /**
     * Builds a new client for every query, with the timeouts above and retry on connection
     * failure. It returns null when the SSL context cannot be created or initialised.
     */
    private OkHttpClient getIgnoreCertificateOkHttpClient() {
        try {
            // 创建一个不验证证书链的信任管理器
            final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
                                               String authType) {
                }

                @Override
                public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
                                               String authType) {
                }

                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return new java.security.cert.X509Certificate[0];
                }
            }};

            // 安装信任管理器
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());

            // 创建一个SSLSocketFactory
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.hostnameVerifier((hostname, session) -> verifyHostname(hostname, session));

            return builder.connectTimeout(HTTP_TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(HTTP_TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(HTTP_TIME_OUT, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            LogUtil.e(TAG, "getUnsafeOkHttpClient error, NoSuchAlgorithmException or KeyManagementException");
        }
        return null;
    }

    /**
     * True only on a vendor match: either ManufacturerOUI is in the first list, or it is in the
     * second list and SmartDevInfo.prodId is in the product list.
     */
    private boolean isHonorRouter(String response) {
        String manufacturerOUI = "";
        String prodId = "";
        try {
            JSONObject jsonObject = JSON.parseObject(response);
            // Unparseable JSON, or a prodId that is not a string, ends in false through the catch
            // below.
            if (jsonObject == null) {
                return false;
            }
            Object manufacturerOuiObj = jsonObject.get("ManufacturerOUI");
            // A missing or non-string OUI stays as the empty string, which matches neither list.
            if (manufacturerOuiObj instanceof String) {
                manufacturerOUI = (String) manufacturerOuiObj;
            }
            Object sourceDevObj = jsonObject.get("SmartDevInfo");
            if (sourceDevObj instanceof JSONObject) {
                JSONObject sourceDevObject = (JSONObject) sourceDevObj;
                prodId = (String) sourceDevObject.get("prodId");
            }
        } catch (JSONException | ClassCastException jerror) {
            return false;
        }

        if (HONOR_ROUTER_MANUFACTURER_OUI.contains(manufacturerOUI)) {
            return true;
        }
        // For example, OUI 00E0FC with prodId A401 matches. The same OUI with prodId A404, or with
        // no SmartDevInfo, does not.
        if (HONOR_ROUTER_MANUFACTURER_OUI_GAUSS.contains(manufacturerOUI)
            && HONOR_ROUTER_PRO_ID.contains(prodId)) {
            LogUtil.w(TAG, "router is Gauss router");
            return true;
        }

        return false;
    }

    /**
     * 判断是否为个人热点
     *
     * @return true if the hint is on for the ap and false if
     *     it is off. return false that it does not support the feature
     */
    private boolean isInnerWifi() {
        // Reads the connection's getMeteredHint through reflection. If the lookup or the call
        // fails, it logs and returns false, and discovery goes on.
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        try {
            WifiInfo info = wifiManager.getConnectionInfo();
            Method method = info.getClass().getDeclaredMethod("getMeteredHint");
            return (boolean) method.invoke(info);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            LogUtil.w(TAG, e.getMessage());
        }
        return false;
    }
}
