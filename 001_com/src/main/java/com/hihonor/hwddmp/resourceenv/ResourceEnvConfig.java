/*
 * Keeps one process-wide set of choices about which backend environment the app talks to. It
 * resolves the matching service URLs and product credentials from a resource map that
 * ConfigResourceManager loads once, when the instance is built. A cloud environment (1 to 4) is
 * accepted once, and it also sets the web environment. Most URL getters switch on the web value,
 * while the product key and secret switch on the cloud value. The class also holds the account's
 * user id and access token. It opens a ConditionVariable for waiting threads, and it asks
 * ConfigJsonManager for a config update when the account changes or the token was flagged out of
 * date.
 */
package com.hihonor.hwddmp.resourceenv;

import android.content.Context;
import android.net.Uri;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigResourceManager;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.utils.HexUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SharedPrefUtils;
import com.hihonor.hwddmp.utils.SystemUtils;
import com.hihonor.hwddmp.utils.WhiteBoxNative;

import java.util.Map;

/**
 * Resource environment configuration
 *
 */
public class ResourceEnvConfig {
    /**
     * Resource status latest (Updated resource)
     */
    public static final String LATEST_RES_STATUS = "Latest";

    /**
     * Resource status checked (verified resource)
     */
    public static final String CHECKED_RES_STATUS = "Checked";

    /**
     * cloud release env
     */
    public static final int CLOUD_RELEASE_ENV = 1;

    /**
     * cloud pre release env
     */
    public static final int CLOUD_PRE_RELEASE_ENV = 2;

    /**
     * cloud test env
     */
    public static final int CLOUD_TEST_ENV = 3;

    /**
     * cloud dev env
     */
    public static final int CLOUD_DEV_ENV = 4;

    /**
     * Web service release env
     */
    public static final int WEB_RELEASE_ENV = 1;

    /**
     * Web service pre release env
     */
    public static final int WEB_PRE_RELEASE_ENV = 2;

    /**
     * Web service dev env
     */
    public static final int WEB_DEV_ENV = 4;

    /**
     * Web service uat env
     */
    public static final int WEB_UAT_ENV = 3;

    /**
     * Loading Policy: Load only from local.
     */
    public static final int LOAD_STRATEGY_ALL_LOCAL = 0;

    /**
     * Loading Policy: Automatically selected from the local or from the network.
     */
    public static final int LOAD_STRATEGY_AUTO_CHOOSE = 1;

    /**
     * Loading Policy: Normal loading, local loading has priority.
     */
    public static final int LOAD_STRATEGY_LOCAL_FIRST = 2;

    /**
     * Loading policy: normal loading, cloud priority.
     */
    public static final int LOAD_STRATEGY_CLOUD_FIRST = 3;

    /**
     * Loading policy: normal loading, cloud priority and no account.
     */
    public static final int LOAD_STRATEGY_CLOUD_FIRST_WITHOUT_ACCOUNT = 4;

    /**
     * App channel: checked
     */
    private static final int CHECKED_APP_CHANNEL = 1;

    /**
     * App channel: unchecked
     */
    private static final int UNCHECKED_APP_CHANNEL = 2;

    /**
     * Certificate name
     */
    private static final String WEB_CER_NAME = "key.pem";

    /**
     * Resource key TEST_PRD_KEY
     */
    private static final String TEST_PRD_KEY = "TEST_PRD_KEY";

    /**
     * Resource key TEST_PRD_SECRET
     */
    private static final String TEST_PRD_SECRET = "TEST_PRD_SECRET";

    /**
     * Resource key RELEASE_PRD_KEY
     */
    private static final String RELEASE_PRD_KEY = "RELEASE_PRD_KEY";

    /**
     * Resource key RELEASE_PRD_SECRET
     */
    private static final String RELEASE_PRD_SECRET = "RELEASE_PRD_SECRET";

    /**
     * Resource key WEB_PRE_RELEASE_BASE_URL
     */
    private static final String WEB_PRE_RELEASE_BASE_URL = "WEB_PRE_RELEASE_BASE_URL";

    /**
     * Resource key WEB_UAT_BASE_URL
     */
    private static final String WEB_UAT_BASE_URL = "WEB_UAT_BASE_URL";

    /**
     * Resource key WEB_DEV_BASE_URL
     */
    private static final String WEB_DEV_BASE_URL = "WEB_DEV_BASE_URL";

    /**
     * Resource key WEB_RELEASE_BASE_URL
     */
    public static final String WEB_RELEASE_BASE_URL = "WEB_RELEASE_BASE_URL";

    /**
     * Default cloud env value
     */
    public static final int DEV_CLOUD_ENV_VALUE = 1;

    /**
     * Default web env value
     */
    public static final int WEB_ENV_VALUE = 1;

    /**
     * sync deviceType list flag
     */
    public static final int TYPE_DEV_LIST = 1;

    /**
     * sync res tool list flag
     */
    public static final int TYPE_RES_LIST = 2;

    /**
     * sync latest resource list flag
     */
    public static final int LASTEST_SYNC_TYPE = 2;

    /**
     * sync checked resource(verified) list flag
     */
    public static final int CHECKED_SYNC_TYPE = 3;

    private static final String TAG = "ResourceEnvConfig";

    /**
     * Lookup table filled in the constructor and read by every URL and credential getter; it is
     * not reloaded here, so a missing key makes `get` return null.
     */
    private Map<String, String> resourceUrl;

    /**
     * Stored exactly as passed to setLoadStrategy, with no range check; it starts at 0, the value
     * of LOAD_STRATEGY_ALL_LOCAL.
     */
    private int mLoadStrategy;

    /**
     * Selects the branch in the web URL getters; it starts at 1 (release) until setWebEnvValue or
     * setCloudEnvValue changes it.
     */
    private int webEnvValue = WEB_ENV_VALUE;

    /**
     * Selects release or test credentials in getProductKey and getProductSecret; it starts at 1
     * (release).
     */
    private int cloudEnvValue = DEV_CLOUD_ENV_VALUE;

    /**
     * Volatile so getUID on other threads sees the latest write. It is null until the first
     * successful setAccountInfo and becomes "" after clearAccountInfo.
     */
    private volatile String userId;

    private volatile String accessToken;

    /**
     * When non-empty, getPluginPlatformUrl returns this value instead of the per-environment one.
     */
    private String mPluginPlatformUrl;

    /**
     * Opened by setAccountInfo so threads blocked on it can go on; clearAccountInfo does not close
     * it, so after the first open later waits return at once.
     */
    private final ConditionVariable accountInfoCv = new ConditionVariable();

    /**
     * Raised through setIsAccessTokenOutOfDate and reset by setAccountInfo once that call has
     * asked for a config update.
     */
    private boolean mIsAccessTokenOutOfDate = false;

    /**
     * True only after setAppChannel(2); read by isLastestAppChannel and isUnchecked.
     */
    private boolean mIsDebugApp;

    private RefreshAccount mRefreshAccount;

    private String mDevCloudBaseUrl;

    private String mCountryCode;

    /**
     * One-shot latch: after the first valid setCloudEnvValue, later calls are ignored.
     */
    private boolean mIsEnvValueUpdated = false;

    private ConfigResourceManager configResourceManager;

    /**
     * Runs once, inside the holder's class initialisation, so SystemUtils.getMyContext must
     * already return a usable context when getInstance is first called.
     */
    private ResourceEnvConfig() {
        configResourceManager = ConfigResourceManager.getInstance(SystemUtils.getMyContext());
        resourceUrl = configResourceManager.getLocalResourceUrl();
    }

    /**
     * get Instance
     *
     * @return instance.
     */
    public static final ResourceEnvConfig getInstance() {
        // The holder class is initialised on first access, which gives lazy creation that the
        // JVM's class-initialisation rules make happen only once across threads.
        return SingleTonHolder.RESOURCE_ENV_CONFIG;
    }

    private static final class SingleTonHolder {
        private SingleTonHolder() {
        }

        private static final ResourceEnvConfig RESOURCE_ENV_CONFIG = new ResourceEnvConfig();
    }

    /**
     * Maps each valid cloud value to a web value with the same number (for example, cloud 3 test
     * gives web 3 UAT). Other values leave the web environment unchanged, but setCloudEnvValue
     * filters them out before calling here.
     */
    private void setWebEnvByCloudEnv(int cloudEnvValue) {
        switch (cloudEnvValue) {
            case CLOUD_RELEASE_ENV:
                setWebEnvValue(WEB_RELEASE_ENV);
                break;
            case CLOUD_PRE_RELEASE_ENV:
                setWebEnvValue(WEB_PRE_RELEASE_ENV);
                break;
            case CLOUD_TEST_ENV:
                setWebEnvValue(WEB_UAT_ENV);
                break;
            case CLOUD_DEV_ENV:
                setWebEnvValue(WEB_DEV_ENV);
                break;
            default:
                LogUtil.i(TAG, "invalid value");
                break;
        }
    }

    /**
     * clear account info
     *
     * @param context context
     */
    public void clearAccountInfo(Context context) {
        // Sets the fields to "" rather than null; TextUtils.isEmpty treats both alike, so the next
        // setAccountInfo counts as a first login. It also clears the stored config and the saved
        // user-id hash.
        LogUtil.i(TAG, "clearAccountInfo");
        userId = "";
        accessToken = "";
        ConfigJsonManager.getInstance(context).clear();
        SharedPrefUtils.removeProtocolShelfUserId(context);
    }

    /**
     * get AccountAccessToken(AT)
     *
     * @return String
     */
    public String getAT() {
        return accessToken;
    }

    /**
     * get AccountInfoCv
     *
     * @return ConditionVariable
     */
    public ConditionVariable getAccountInfoCv() {
        return accountInfoCv;
    }

    /**
     * getCloudEnvValue
     *
     * @return int
     */
    public int getCloudEnvValue() {
        LogUtil.i(TAG, "cloudEnvValue:" + cloudEnvValue);
        return cloudEnvValue;
    }

    /**
     * getContentPlatformUrl
     *
     * @return String
     */
    public String getContentPlatformUrl() {
        // Release and pre-release share the release URL, and UAT and dev share the test URL; an
        // unknown web value yields "".
        LogUtil.i(TAG, "getContentPlatformUrl ,env value:" + webEnvValue);
        String cpUrl = "";
        switch (webEnvValue) {
            case WEB_RELEASE_ENV:
            case WEB_PRE_RELEASE_ENV:
                cpUrl = resourceUrl.get("CONTENT_PLATFORM_RELEASE_URL");
                break;
            case WEB_DEV_ENV:
            case WEB_UAT_ENV:
                cpUrl = resourceUrl.get("CONTENT_PLATFORM_TEST_URL");
                break;
            default:
                LogUtil.i(TAG, "invalid value");
                break;
        }
        return cpUrl;
    }

    /**
     * getCountryCode
     *
     * @return String
     */
    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * getCpUrlWithDeviceCloud
     *
     * @return String
     */
    public String getCpUrlWithDeviceCloud() {
        // Pre-release is the only case that adds the beta path; for example, web value 2 returns
        // the test URL followed by "/deviceCloud/beta/". Release uses the release URL, and dev and
        // UAT use the test URL with "/deviceCloud/".
        LogUtil.i(TAG, "getCpUrlWithDeviceCloud ,env value:" + webEnvValue);
        String cpUrl = "";
        switch (webEnvValue) {
            case WEB_RELEASE_ENV:
                cpUrl = resourceUrl.get("CONTENT_PLATFORM_RELEASE_URL") + "/deviceCloud/";
                break;
            case WEB_PRE_RELEASE_ENV:
                cpUrl = resourceUrl.get("CONTENT_PLATFORM_TEST_URL") + "/deviceCloud/beta/";
                break;
            case WEB_DEV_ENV:
            case WEB_UAT_ENV:
                cpUrl = resourceUrl.get("CONTENT_PLATFORM_TEST_URL") + "/deviceCloud/";
                break;
            default:
                LogUtil.i(TAG, "invalid value");
                break;
        }
        return cpUrl;
    }

    /**
     * get getDevCloudBaseUrl
     *
     * @return String
     */
    public String getDevCloudBaseUrl() {
        return mDevCloudBaseUrl;
    }

    /**
     * getHost
     *
     * @param url url
     * @return String
     */
    public String getHost(String url) {
        // Returns "" for null or empty input so callers never get null from here.
        if (TextUtils.isEmpty(url)) {
            LogUtil.e(TAG, "getHost url null");
            return "";
        }

        // Uri.parse does not throw on malformed text; a string without an authority, such as a
        // bare path, yields a null host, which is handled below.
        String host = Uri.parse(url).getHost();

        if (TextUtils.isEmpty(host)) {
            LogUtil.e(TAG, "getHost host null");
        } else {
            return host;
        }
        return "";
    }

    /**
     * getLoadStrategy
     *
     * @return int
     */
    public int getLoadStrategy() {
        return mLoadStrategy;
    }

    /**
     * getPluginPlatformUrl
     *
     * @return String
     */
    public String getPluginPlatformUrl() {
        // An override set through setPluginPlatformUrl wins when non-empty. Otherwise each of the
        // four web values has its own key; for example, value 3 reads the UAT key.
        String pluginUrl = mPluginPlatformUrl;
        if (TextUtils.isEmpty(pluginUrl)) {
            switch (webEnvValue) {
                case WEB_RELEASE_ENV:
                    pluginUrl = resourceUrl.get("PLUGIN_PLATFORM_URL");
                    break;
                case WEB_PRE_RELEASE_ENV:
                    pluginUrl = resourceUrl.get("PLUGIN_PLATFORM_PRE_URL");
                    break;
                case WEB_UAT_ENV:
                    pluginUrl = resourceUrl.get("PLUGIN_PLATFORM_UAT_URL");
                    break;
                case WEB_DEV_ENV:
                    pluginUrl = resourceUrl.get("PLUGIN_PLATFORM_DEV_URL");
                    break;
                default:
                    LogUtil.i(TAG, "invalid value");
                    // Returns directly, so an unknown web value gives "" even though pluginUrl was
                    // empty or null.
                    return "";
            }
        }
        return pluginUrl;
    }

    /**
     * getProductKey
     *
     * @return String
     */
    public String getProductKey() {
        // Switches on the cloud value, not the web value: release and pre-release share the
        // release key, and test and dev share the test key.
        LogUtil.i(TAG, "getProductKey prop value:" + cloudEnvValue);
        String productKey = "";
        switch (cloudEnvValue) {
            case CLOUD_RELEASE_ENV:
            case CLOUD_PRE_RELEASE_ENV:
                productKey = resourceUrl.get(RELEASE_PRD_KEY);
                break;
            case CLOUD_TEST_ENV:
            case CLOUD_DEV_ENV:
                productKey = resourceUrl.get(TEST_PRD_KEY);
                break;
            default:
                LogUtil.i(TAG, "invalid value");
                break;
        }
        // The stored value is a hex string; it is turned into bytes and passed to
        // WhiteBoxNative.decrypt with the application context, and that result is returned.
        return WhiteBoxNative.decrypt(SystemUtils.getMyContext(), HexUtils.hexToBytes(productKey));
    }

    /**
     * getProductSecret
     *
     * @return String
     */
    public String getProductSecret() {
        // Chooses the entry the same way as getProductKey, with the pair of secret keys instead.
        LogUtil.i(TAG, "getProductSecret prop value:" + cloudEnvValue);
        String productSecret = "";
        switch (cloudEnvValue) {
            case CLOUD_RELEASE_ENV:
            case CLOUD_PRE_RELEASE_ENV:
                productSecret = resourceUrl.get(RELEASE_PRD_SECRET);
                break;
            case CLOUD_TEST_ENV:
            case CLOUD_DEV_ENV:
                productSecret = resourceUrl.get(TEST_PRD_SECRET);
                break;
            default:
                LogUtil.i(TAG, "invalid value");
                break;
        }
        // Decoded the same way as the product key: hex to bytes, then WhiteBoxNative.decrypt.
        return WhiteBoxNative.decrypt(SystemUtils.getMyContext(), HexUtils.hexToBytes(productSecret));
    }

    /**
     * get RefreshAccount
     *
     * @return RefreshAccount
     */
    public RefreshAccount getRefreshAccount() {
        return mRefreshAccount;
    }

    /**
     * get UID
     *
     * @return String
     */
    public String getUID() {
        return userId;
    }

    /**
     * getWebBaseUrl
     *
     * @return String
     */
    public String getWebBaseUrl() {
        LogUtil.i(TAG, "getWebBaseUrl prop value:" + webEnvValue);
        String baseUel = "";
        // Unlike the content-platform getters, each of the four web values has its own base-URL
        // key.
        switch (webEnvValue) {
            case WEB_RELEASE_ENV:
                baseUel = resourceUrl.get(WEB_RELEASE_BASE_URL);
                break;
            case WEB_PRE_RELEASE_ENV:
                baseUel = resourceUrl.get(WEB_PRE_RELEASE_BASE_URL);
                break;
            case WEB_UAT_ENV:
                baseUel = resourceUrl.get(WEB_UAT_BASE_URL);
                break;
            case WEB_DEV_ENV:
                baseUel = resourceUrl.get(WEB_DEV_BASE_URL);
                break;
            default:
                LogUtil.i(TAG, "invalid value");
                break;
        }
        return baseUel;
    }

    /**
     * getWebCerificate
     *
     * @return String
     */
    public String getWebCerificate() {
        // Returns the fixed certificate file name and does not load the file.
        return WEB_CER_NAME;
    }

    /**
     * getWebEnvValue
     *
     * @return int
     */
    public int getWebEnvValue() {
        LogUtil.i(TAG, "webEnvValue:" + webEnvValue);
        return webEnvValue;
    }

    /**
     * Determine whether the app channel is the latest (unchecked) channel.
     *
     * @return boolean true or false.
     */
    public boolean isLastestAppChannel() {
        // Mirrors mIsDebugApp, so it is true only after setAppChannel(2).
        return mIsDebugApp;
    }

    /**
     * Determine whether the channel is Unchecked.
     *
     * @return boolean
     */
    public boolean isUnchecked() {
        // Both parts must hold. For example, web 2 with channel 2 gives true, while web 1
        // (release) or web 4 (dev) gives false whatever the channel is.
        return ((webEnvValue == WEB_PRE_RELEASE_ENV)
                || (webEnvValue == WEB_UAT_ENV)) && (mIsDebugApp == true);
    }

    /**
     * set account info
     *
     * @param context context
     * @param userId user id.
     * @param accessToken access token.
     */
    public void setAccountInfo(Context context, String userId, String accessToken) {
        // Rejects the call when either value is empty, leaving all account state unchanged and the
        // condition variable closed.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(accessToken)) {
            LogUtil.e(TAG, "setAccountInfo null");
            return;
        }
        LogUtil.d(TAG, "set account info.");
        // Must be read before the field is overwritten below; it is true when no id is held,
        // including after clearAccountInfo.
        boolean isFirstLogin = TextUtils.isEmpty(this.userId);
        this.userId = userId;
        this.accessToken = accessToken;
        // Opened before the config check, so waiting threads are released even if the update below
        // is skipped.
        accountInfoCv.open();

        // Digest of the previously stored user id; it is compared with a digest of the new id, not
        // the raw id.
        String userIdHash = SharedPrefUtils.getProtocolShelfUserId(context);
        // Updates when a stored hash exists and differs, meaning a different account, or on first
        // login. For example, the same user whose token was not flagged does neither.
        if ((!DeviceInfoUtils.digest(userId).equals(userIdHash) && !TextUtils.isEmpty(userIdHash))
                || isFirstLogin) {
            LogUtil.i(TAG, "account refresh. update config.");
            SharedPrefUtils.setProtocolShelfUserId(context, DeviceInfoUtils.digest(userId));
            // The full update below replaces the one the out-of-date flag would trigger, so the
            // flag is cleared here too.
            mIsAccessTokenOutOfDate = false;
            ConfigJsonManager.getInstance(context).updateConfig(true);
        } else if (mIsAccessTokenOutOfDate) {
            LogUtil.i(TAG, "access token out of date. update config.");
            mIsAccessTokenOutOfDate = false;
            ConfigJsonManager.getInstance(context).updateConfig(true);
        }
    }

    /**
     * setAppChannel
     *
     * @param appChannelValue appChannelValue
     */
    public void setAppChannel(int appChannelValue) {
        // Only 1 (checked) and 2 (unchecked) are accepted; any other value leaves the earlier
        // channel in place.
        LogUtil.i(TAG, "setAppChannel:" + appChannelValue);
        if (appChannelValue != CHECKED_APP_CHANNEL && appChannelValue != UNCHECKED_APP_CHANNEL) {
            LogUtil.e(TAG, "setAppChannel invalid value:" + appChannelValue);
            return;
        }
        mIsDebugApp = appChannelValue == UNCHECKED_APP_CHANNEL;
    }

    /**
     * setCloudEnvValue
     *
     * @param cloudEnvValue cloudEnvValue
     */
    public void setCloudEnvValue(int cloudEnvValue) {
        LogUtil.i(TAG, "setEnvValue:" + cloudEnvValue + ", DEV_CLOUD_ENV_VALUE:" + DEV_CLOUD_ENV_VALUE);
        // Invalid values do not set the latch, so a valid value can still be applied later.
        if (cloudEnvValue == CLOUD_RELEASE_ENV
                || cloudEnvValue == CLOUD_PRE_RELEASE_ENV
                || cloudEnvValue == CLOUD_TEST_ENV
                || cloudEnvValue == CLOUD_DEV_ENV) {
            // Once a valid value has been applied, later valid values are ignored for the life of
            // the process.
            if (mIsEnvValueUpdated) {
                LogUtil.i(TAG, "envValue is updated.");
                return;
            }
            mIsEnvValueUpdated = true;
            // Sets the matching web value before storing the cloud value; setWebEnvValue can still
            // change the web value afterwards, since only this method is latched.
            setWebEnvByCloudEnv(cloudEnvValue);
            this.cloudEnvValue = cloudEnvValue;
        } else {
            LogUtil.e(TAG, "setEnvValue invalid:" + cloudEnvValue);
            return;
        }
    }

    /**
     * setCountryCode
     *
     * @param countryCode countryCode
     */
    public void setCountryCode(String countryCode) {
        LogUtil.i(TAG, "setCountryCode: " + countryCode);
        mCountryCode = countryCode;
    }

    /**
     * setDevCloudBaseUrl
     *
     * @param devCloudBaseUrl devCloudBaseUrl
     */
    public void setDevCloudBaseUrl(String devCloudBaseUrl) {
        this.mDevCloudBaseUrl = devCloudBaseUrl;
    }

    /**
     * setIsAccessTokenOutOfDate
     *
     * @param outOfDate outOfDate
     */
    public void setIsAccessTokenOutOfDate(boolean outOfDate) {
        // Read and cleared by the next setAccountInfo call for the same account.
        this.mIsAccessTokenOutOfDate = outOfDate;
    }

    /**
     * setLoadStrategy
     *
     * @param loadStrategy loadStrategy
     */
    public void setLoadStrategy(int loadStrategy) {
        LogUtil.i(TAG, "setLoadStrategy: " + loadStrategy);
        mLoadStrategy = loadStrategy;
    }

    /**
     * setPluginPlatformUrl
     *
     * @param pluginPlatformUrl pluginPlatformUrl
     */
    public void setPluginPlatformUrl(String pluginPlatformUrl) {
        // Passing null or "" falls back to the per-environment URL in getPluginPlatformUrl.
        this.mPluginPlatformUrl = pluginPlatformUrl;
    }

    /**
     * setRefreshAccount
     *
     * @param account RefreshAccount
     */
    public void setRefreshAccount(RefreshAccount account) {
        // Only stored here; callers fetch it through getRefreshAccount to call refresh.
        mRefreshAccount = account;
    }

    /**
     * setWebEnvValue
     *
     * @param envValue envValue
     */
    public void setWebEnvValue(int envValue) {
        LogUtil.i(TAG, "setEnvValue:" + envValue + ", WEB_ENV_VALUE:" + WEB_ENV_VALUE);
        // Accepts the four web values and has no one-shot latch, so it can change the environment
        // at any time, also after setCloudEnvValue.
        if (envValue == WEB_RELEASE_ENV || envValue == WEB_PRE_RELEASE_ENV || envValue == WEB_UAT_ENV
                || envValue == WEB_DEV_ENV) {
            this.webEnvValue = envValue;
        } else {
            LogUtil.e(TAG, "setEnvValue invalid:" + envValue);
            return;
        }
    }

    /**
     * RefreshAccount
     */
    public interface RefreshAccount {
        /**
         * refresh
         *
         * @param oldAccessToken oldAccessToken
         */
        void refresh(String oldAccessToken);
    }
}
