/*
 * Holds the process-wide cloud endpoint settings. initialize loads a package-to-signature
 * whitelist from a bundled JSON file, fixes the environment number and the country, and parses a
 * BaseUrlInfo from the JSON that GrsUtils returns for that country. It then starts a background
 * thread that asks GrsUtils for fresh URLs and writes any changes into that same BaseUrlInfo
 * object. The URL getters read baseUrlInfo, countryCode and envValue at call time, so they return
 * "" until initialize has produced a BaseUrlInfo. For country CN the getters pick a variant by
 * envValue; for every other country they return the production value.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.hihonor.clouddevicemanager.url.BaseUrlInfo;
import com.hihonor.framework.network.grs.IQueryUrlsCallBack;
import com.hihonor.hwddmp.resourceenv.ResourceEnvConfig;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigManager {
    private static final String TAG = "ConfigManager";

    /**
     * Parsed in initialize and changed in place by the refresh callback. It stays null before
     * initialize, after a parse failure, or when a first initialize finds no country; while null,
     * every URL getter logs and returns "".
     */
    private BaseUrlInfo baseUrlInfo;
    private CloudHttpsConfig cloudStore;
    /**
     * Maps package name to expected signature. initialize only adds to it, so calling initialize
     * again merges entries, and a later duplicate package name overwrites the earlier signature.
     */
    private HashMap<String, String> whitelist = new HashMap<>();
    /**
     * Empty until initialize receives a country or obtains one from GrsUtils; the getters compare
     * it to CN ignoring case, so "cn" also selects the CN branches.
     */
    private String countryCode = "";
    /**
     * Environment selector that initialize keeps within 1 to 4. The default 1 selects the
     * production URLs; any other value passed to initialize leaves the previous value in place.
     */
    private int envValue = 1;

    ConfigManager() {}

    /**
     * Lazy holder: INSTANCE is created when this class is first touched, which happens on the
     * first getInstance call, and class initialization makes that creation happen once even with
     * concurrent callers.
     */
    private static final class InstanceHolder{
        private static final ConfigManager INSTANCE = new ConfigManager();
    }

    public static final ConfigManager getInstance(){
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns the host parsed by Uri, or "" when the URL is empty or has no host (for example a
     * bare path), logging an error in both cases.
     */
    public static String getHost2(String url) {
        if (TextUtils.isEmpty(url)) {
            LogUtil.e(TAG, "getHost url null");
            return "";
        }
        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            LogUtil.e(TAG, "getHost host null");
            return "";
        }
        return host;
    }

    /**
     * Returns the explicit port, or -1 when the URL is empty or names no port. A URL written with
     * :8443 gives 8443, while one relying on the scheme's default port gives -1, since Uri does
     * not fill in defaults.
     */
    public static int getPort2(String url) {
        if (TextUtils.isEmpty(url)) {
            LogUtil.e(TAG, "getPort url null");
            return -1;
        }
        int port = Uri.parse(url).getPort();
        if (port == -1) {
            LogUtil.w(TAG, "getPort port invalid");
        }
        return port;
    }

    public final String getCountryCode() {
        return countryCode;
    }

    /**
     * Outside CN, and in CN with envValue 1, this gives the production HA URL; in CN any other
     * envValue (2, 3 or 4) gives the test HA URL.
     */
    public final String getDfxUrl() {
        LogUtil.i(TAG, "getDfxUrl prop value:" + envValue + ", countryCode:" + countryCode);
        if (baseUrlInfo == null) {
            LogUtil.e(TAG, "getDfxUrl base url info null");
            return "";
        }
        if ("CN".equalsIgnoreCase(countryCode)) {
            if (envValue != 1)
                return baseUrlInfo.getHaUrlTest();
            else
                return baseUrlInfo.getHaUrl();
        }
        return baseUrlInfo.getHaUrl();
    }

    public final int getEnvValue() {
        LogUtil.i(TAG, "getEnvValue:" + envValue);
        return envValue;
    }

    /**
     * In CN, envValue 1, 2, 3 and 4 map to the production, pre, test and dev base URLs; elsewhere
     * it is always the production one. Example: country "cn" with env 3 gives
     * getDevCloudBaseurlTest, because the country match ignores case.
     */
    public final String getHttpsUrl() {
        LogUtil.i(TAG, "getHttpsUrl prop value:" + envValue + ", countryCode:" + countryCode);
        String url = "";
        if (baseUrlInfo == null) {
            LogUtil.e(TAG, "getHttpsUrl base url info null");
            return url;
        }
        if ("CN".equalsIgnoreCase(countryCode)) {
            switch (envValue) {
                case 1:
                    url = baseUrlInfo.getDevCloudBaseurl();
                    break;
                case 2:
                    url = baseUrlInfo.getDevCloudBaseurlPre();
                    break;
                case 3:
                    url = baseUrlInfo.getDevCloudBaseurlTest();
                    break;
                case 4:
                    url = baseUrlInfo.getDevCloudBaseurlDev();
                    break;
                // Not reachable through initialize, which keeps envValue in 1..4; here the URL
                // would stay "".
                default:
                    LogUtil.e(TAG, "getHttpsUrl invalid env:" + envValue);
                    break;
            }
        } else {
            url = baseUrlInfo.getDevCloudBaseurl();
        }
        return url;
    }

    /**
     * Uses the same mapping as getHttpsUrl, applied to the MQTT URLs: CN picks by envValue, and
     * other countries get the production MQTT URL.
     */
    public final String getMqttUrl() {
        LogUtil.i(TAG, "getMqttUrl prop value:" + envValue + ", countryCode:" + countryCode);
        String url = "";
        if (baseUrlInfo == null) {
            LogUtil.e(TAG, "getMqttUrl base url info null");
            return url;
        }
        if ("CN".equalsIgnoreCase(countryCode)) {
            switch (envValue) {
                case 1:
                    url = baseUrlInfo.getMqttUrl();
                    break;
                case 2:
                    url = baseUrlInfo.getMqttUrlPre();
                    break;
                case 3:
                    url = baseUrlInfo.getMqttUrlTest();
                    break;
                case 4:
                    url = baseUrlInfo.getMqttUrlDev();
                    break;
                default:
                    LogUtil.e(TAG, "getMqttUrl invalid env:" + envValue);
                    break;
            }
        } else {
            url = baseUrlInfo.getMqttUrl();
        }
        return url;
    }

    /**
     * Only two OTA variants exist. In CN, envValue 1 or 2 returns the production OTA URL and 3 or
     * 4 the test one; elsewhere it returns the production one.
     */
    public final String getOtaHttpsUrl() {
        LogUtil.i(TAG, "getOtaHttpsUrl prop value:" + envValue + ", countryCode:" + countryCode);
        if (baseUrlInfo == null) {
            LogUtil.e(TAG, "getOtaHttpsUrl base url info null");
            return "";
        }
        if ("CN".equalsIgnoreCase(countryCode)) {
            switch (envValue) {
                case 1:
                case 2:
                    return baseUrlInfo.getOtaHttpsUrl();
                case 3:
                case 4:
                    return baseUrlInfo.getOtaHttpsUrlTest();
                default:
                    LogUtil.e(TAG, "getOtaHttpsUrl invalid env:" + envValue);
                    break;
            }
        } else {
            return baseUrlInfo.getOtaHttpsUrl();
        }
        // Reached only from the CN default branch, because every other branch returns earlier.
        return "";
    }

    /**
     * CN maps envValue 1 to 4 onto the production, pre, UAT and dev plugin platform URLs; other
     * countries get production.
     */
    public final String getPluginPlatformUrl() {
        LogUtil.i(TAG, "getPluginPlatformUrl prop value:" + envValue + ", countryCode:" + countryCode);
        if (baseUrlInfo == null) {
            LogUtil.e(TAG, "getPluginPlatformUrl base url info null");
            return "";
        }
        if ("CN".equalsIgnoreCase(countryCode)) {
            switch (envValue) {
                case 1:
                    return baseUrlInfo.getPluginPlatformUrl();
                case 2:
                    return baseUrlInfo.getPluginPlatformUrlPre();
                case 3:
                    return baseUrlInfo.getPluginPlatformUrlUat();
                case 4:
                    return baseUrlInfo.getPluginPlatformUrlDev();
                default:
                    LogUtil.e(TAG, "getHttpsUrl invalid env:" + envValue);
                    break;
            }
        } else {
            return baseUrlInfo.getPluginPlatformUrl();
        }
        return "";
    }

    /**
     * Call this before the URL getters. A null context returns at once and leaves all state
     * unchanged. cloudStore and the GrsUtils config are set up first because the country fallback,
     * the base URL JSON and the refresh task all go through them. The refresh thread starts last,
     * so that it sees the final countryCode and the new baseUrlInfo.
     */
    public final void initialize(Context context, int env, String country, int appChannel, int loadStrategy) {
        if (context == null) {
            LogUtil.e(TAG, "context null");
            return;
        }

        cloudStore = CloudHttpsConfig.getInstance(context);
        GrsUtils.InstanceHolder.INSTANCE.initGrsConfig(context);
        // The file must hold an object with a whitelist array of objects carrying packageName and
        // signature. A missing file, an empty array or malformed JSON leaves the map as it was,
        // and missing fields become "".
        String whitelistFile = CryptoUtils.readJsonFile(context, "com_hihonor_clouddevicemanager_whitelist.json");
        if (TextUtils.isEmpty(whitelistFile)) {
            LogUtil.e(TAG, "initWhitelist File null");
        } else {
            try {
                // 从json中读取数组
                JSONObject jsonObj = new JSONObject(whitelistFile);
                JSONArray array = jsonObj.getJSONArray("whitelist");
                if (array.length() == 0) {
                    LogUtil.e(TAG, "initWhitelist null");
                } else {
                    // 遍历获取数组，array.length()获取数组长度
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject element = (JSONObject) array.get(i);
                        if (element != null) {
                            whitelist.put(element.optString("packageName", ""), element.optString("signature", ""));
                        }
                    }
                }
            } catch (JSONException e) {
                LogUtil.e(TAG, "get uri from json failed with json exception: " + e);
            }
        }

        LogUtil.i(TAG, "setEnvValue:" + env + ", TEST_VALUE:1");
        // Only 1 to 4 are accepted; env 5, for example, is logged and envValue keeps its prior
        // value (1 on the first call).
        if (env == 1 ||
                env == 2 ||
                env == 3 ||
                env == 4) {
            envValue = env;
        } else {
            LogUtil.e(TAG, "setEnvValue invalid:" + env);
        }

        ResourceEnvConfig resourceConfig = ResourceEnvConfig.getInstance();
        resourceConfig.setLoadStrategy(loadStrategy);
        // ResourceEnvConfig receives env, appChannel, country and loadStrategy exactly as passed,
        // independent of the checks on env above and on country below.
        resourceConfig.setCloudEnvValue(env); // resourceEnv值与云端一致
        resourceConfig.setAppChannel(appChannel);
        resourceConfig.setCountryCode(country);

        LogUtil.i(TAG, "setCountryCode:" + country);
        // An empty country keeps any countryCode set by an earlier initialize; otherwise the
        // argument replaces it.
        if (TextUtils.isEmpty(country)) {
            LogUtil.e(TAG, "setCountryCode null");
        } else {
            countryCode = country;
        }

        LogUtil.i(TAG, "initUrl envValue:" + envValue + ", countryCode:" + countryCode);
        // Falls back to the country from GrsUtils, assigning it inside the test. If that is empty
        // too, initialize returns before baseUrlInfo is set and before the refresh thread starts.
        if (TextUtils.isEmpty(countryCode)) {
            if (TextUtils.isEmpty(countryCode = GrsUtils.InstanceHolder.INSTANCE.getCountry())) {
                LogUtil.e(TAG, "get country from grs null");
                return;
            }
        }

        // Any exception from Gson, such as malformed JSON, yields null, which the getters treat as
        // not initialized.
        String urlStr = GrsUtils.InstanceHolder.INSTANCE.getBaseUrlJson(countryCode);
        BaseUrlInfo urlInfo;
        try {
            urlInfo = new Gson().fromJson(urlStr, BaseUrlInfo.class);
        } catch (Exception e) {
            LogUtil.e("JsonUtils", "read object from json catch exception:" + e);
            urlInfo = null;
        }
        baseUrlInfo = urlInfo;

        // Each initialize call starts a new refresh thread, and that thread reads countryCode when
        // it runs.
        new Thread(new RemoteUrlRefreshTask()).start();
    }

    /**
     * Resolves the uid to a package name, then requires a whitelist entry whose non-empty
     * signature equals, ignoring case, the installed package's signature from SystemUtils. An
     * unknown uid, a missing entry, an empty stored signature or a mismatch all return false.
     */
    public final boolean isPackageInWhiteList(Context context, int uid) {
        if (context == null) {
            LogUtil.e(TAG, "isPackageInWhiteList context null");
            return false;
        }

        PackageManager manager = context.getPackageManager();
        String packageName = manager.getNameForUid(uid);
        if (!whitelist.containsKey(packageName)) {
            LogUtil.e(TAG, "isPackageInWhiteList not contains " + packageName);
            return false;
        }

        String signature = whitelist.get(packageName);
        if (TextUtils.isEmpty(signature)) {
            LogUtil.e(TAG, "isPackageInWhiteList sign null");
            return false;
        }

        String packageSign = SystemUtils.getPackageSignature(context, packageName);
        if (signature.equalsIgnoreCase(packageSign)) {
            LogUtil.i(TAG, packageName + " sign check ok");
            return true;
        }

        return false;
    }

    /**
     * Queries GrsUtils for countryCode and patches only the production fields of baseUrlInfo in
     * place. The pre, test, dev and UAT fields are never written here, so getters that pick a CN
     * non-production variant keep the values from initialize.
     */
    private final class RemoteUrlRefreshTask implements Runnable {
        @Override
        public final void run() {
            GrsUtils.InstanceHolder.INSTANCE.queryUrls(countryCode, new IQueryUrlsCallBack() {
                @Override
                public final void onCallBackSuccess(Map<String, String> map) {
                    if (map == null || map.isEmpty()) {
                        LogUtil.e(TAG, "callback map is empty");
                        return;
                    }
                    LogUtil.i(TAG, "onCallBackSuccess");
                    // There is nothing to patch when initialize produced no BaseUrlInfo, and the
                    // refresh does not create one.
                    if (baseUrlInfo == null) {
                        LogUtil.e(TAG, "callback base url info null");
                        return;
                    }
                    // Each of the first three fields changes only when the map holds a non-empty
                    // value that differs from the current one.
                    String apiUrl = map.get("devCloudBaseurl");
                    if (!TextUtils.isEmpty(apiUrl) &&
                            !apiUrl.equals(baseUrlInfo.getDevCloudBaseurl())) {
                        baseUrlInfo.setDevCloudBaseurl(apiUrl);
                        // The cloud store is re-initialized only when the API base URL actually
                        // changed, and only after the new value has been stored in baseUrlInfo.
                        cloudStore.init();
                    }
                    String mqttUrl = map.get("mqttUrl");
                    if (!TextUtils.isEmpty(mqttUrl) &&
                            !mqttUrl.equals(baseUrlInfo.getMqttUrl())) {
                        baseUrlInfo.setMqttUrl(mqttUrl);
                    }
                    String haUrl = map.get("haUrl");
                    if (!TextUtils.isEmpty(haUrl) &&
                            !haUrl.equals(baseUrlInfo.getHaUrl())) {
                        baseUrlInfo.setHaUrl(haUrl);
                    }
                    String pluginPlatformUrl = map.get("pluginLibsBaseUrl");
                    // Unlike the keys above, pluginLibsBaseUrl is written whenever it is
                    // non-empty, even if it equals the current value.
                    if (!TextUtils.isEmpty(pluginPlatformUrl)) {
                        baseUrlInfo.setPluginPlatformUrl(pluginPlatformUrl);
                    }
                }

                @Override
                public final void onCallBackFail(int errorCode) {
                    // A failure only logs the error code; baseUrlInfo keeps its current values.
                    LogUtil.e(TAG, "onCallBackFail:" + errorCode);
                }
            });
        }
    }
}
