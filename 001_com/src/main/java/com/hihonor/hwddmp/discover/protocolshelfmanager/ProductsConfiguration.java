/*
 * Keeps per-product discovery configurations, made of name patterns, a match rule and a discovery
 * type, in a map loaded from ConfigJsonManager and keyed by product id. Loading starts on a
 * background thread at construction and runs again whenever a reader finds the map empty.
 * getDiscoveryMode maps one product's configured type to a single mode through that map, while
 * getDiscoveryModeList reads a list of types straight from configuration and maps each one. Every
 * public and refresh method is synchronized on the instance, so loading and reading never run at
 * the same time.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProductsConfiguration {
    private static final String TAG = "MagicLink";

    private static final String MODULE = "Discovery";

    private static final String SUB_MODULE = "ProtocolShelf";

    private static final String CLASS = "ProductsConfiguration";

    /**
     * Gives "[Discovery][ProtocolShelf][ProductsConfiguration]".
     */
    private static final String LOG_TITLE = String.format(
            "[%s][%s][%s]", MODULE, SUB_MODULE, CLASS);

    /**
     * Leaves three %s slots for method name, message and error number, so format(TEMPLATE,
     * "refresh", "Context null", 31900002) ends in "refresh: Context null, ERRNO=31900002".
     */
    private static final String TEMPLATE = String.format("%s %s", LOG_TITLE, "%s: %s, ERRNO=%s");

    /**
     * Filled only by refreshDiscoverConfigurations, which adds or replaces entries but never
     * removes them.
     */
    private final ConcurrentHashMap<String, DiscoverConfiguration> mDiscoverConfigurationsMap =
            new ConcurrentHashMap<>();

    public ProductsConfiguration() {
        // 在后台线程加载产品配置
        Thread loadThread = new Thread(() -> refreshDiscoverConfigurations(mDiscoverConfigurationsMap));
        loadThread.start();
    }

    /**
     * Not synchronized itself; both callers hold the instance lock. If configuration keeps
     * yielding no valid products, every call loads again.
     */
    private void checkDiscoverConfigurationsMapStatus() {
        // 配置为空时重新加载
        if (mDiscoverConfigurationsMap.size() == 0) {
            refreshDiscoverConfigurations(mDiscoverConfigurationsMap);
        }
    }

    /**
     * Returns the same map the class fills, not a copy, so later refreshes show through to the
     * caller.
     */
    public synchronized ConcurrentHashMap<String, DiscoverConfiguration> getDiscoverConfigurationMap() {
        checkDiscoverConfigurationsMapStatus();
        return mDiscoverConfigurationsMap;
    }

    /**
     * A blank id gives 1 without reading configuration; a known id with type 1 gives 2 and with
     * type 16 gives 3; any other type, including 2, gives -1; an id with no loaded entry throws
     * IllegalArgumentException.
     */
    public int getDiscoveryMode(String productId) throws IllegalArgumentException {
        synchronized (this) {
            // 1: NAME_MATCH_ALL_PRODUCTS_MODE
            int returnValue = 1;
            if (!TextUtils.isEmpty(productId)) {
                checkDiscoverConfigurationsMapStatus();
                DiscoverConfiguration discoverConfiguration =
                        mDiscoverConfigurationsMap.get(productId);
                if (discoverConfiguration == null) {
                    LogUtil.e(TAG, String.format(TEMPLATE, "getDiscoveryMode",
                            "Unknown Product ID: " + productId, Integer.valueOf(31900001)));
                    throw new IllegalArgumentException(
                            String.format("getDiscoveryMode: Unknown Product ID: %s", productId));
                }
                switch (discoverConfiguration.getDiscoveryType()) {
                    case 1: // BLE
                        LogUtil.i(TAG, String.format("%s, getDiscoveryMode: "
                                + "NAME_MATCH_SPECIFIED_PRODUCTS_MODE", LOG_TITLE));
                        returnValue = 2;
                        break;
                    case 16: // 第三方 SDK
                        LogUtil.i(TAG, String.format("%s, getDiscoveryMode: "
                                + "THIRD_PARTY_SDK_MODE", LOG_TITLE));
                        returnValue = 3;
                        break;
                    default:
                        LogUtil.i(TAG, String.format("%s, getDiscoveryMode: "
                                + "UNKNOWN_MODE", LOG_TITLE));
                        returnValue = -1;
                }
            } else {
                LogUtil.i(TAG, String.format("%s, getDiscoveryMode: "
                        + "productId null, return NAME_MATCH_ALL_PRODUCTS_MODE", LOG_TITLE));
            }
            return returnValue;
        }
    }

    @NonNull
    public synchronized List<Integer> getDiscoveryModeList(String productId) {
        if (TextUtils.isEmpty(productId)) {
            LogUtil.i(TAG, "getDiscoveryMode: productId null");
            // The anonymous subclass's initializer block adds the element, returning a list of
            // exactly [1].
            return new ArrayList<Integer>() {
                {
                    add(Integer.valueOf(1));
                }
            };
        }

        List<Integer> discoveryTypeList =
                ConfigJsonManager.getInstance(SystemUtils.getMyContext())
                        .getIntegerList(ConfigKeyType.ALL_DISCOVERY_TYPE, productId);
        if (discoveryTypeList == null) {
            LogUtil.e(TAG, "getIntegerList null from ConfigJsonManager");
            return new ArrayList<Integer>() {
                {
                    // Gives [-1], which DiscoveryBusinessProcessor treats as an unknown mode.
                    add(Integer.valueOf(-1));
                }
            };
        }
        List<Integer> returnValue = new ArrayList<>();
        for (int discoveryType : discoveryTypeList) {
            switch (discoveryType) {
                case 1: // BLE
                    LogUtil.i(TAG, "getDiscoveryMode: ble specified products mode");
                    returnValue.add(Integer.valueOf(2));
                    break;
                case 2: // BR
                    LogUtil.i(TAG, "getDiscoveryMode: br specified products mode");
                    returnValue.add(Integer.valueOf(5));
                    break;
                case 16: // 第三方 SDK
                    LogUtil.i(TAG, "getDiscoveryMode: third party sdk mode");
                    returnValue.add(Integer.valueOf(3));
                    break;
                default:
                    // Unknown types add nothing, so a product whose types are all unknown gives an
                    // empty list.
                    LogUtil.e(TAG, "getDiscoveryMode: unknown discovery type");
            }
        }
        return returnValue;
    }

    @VisibleForTesting
    protected synchronized void refreshDiscoverConfigurations(
            ConcurrentHashMap<String, DiscoverConfiguration> ConcurrentHashMap) {
        Context appContext = SystemUtils.getMyContext();
        // Without a context nothing is loaded and the map keeps its current entries.
        if (appContext == null) {
            LogUtil.e(TAG, String.format(TEMPLATE, "refresh",
                    "Context null", Integer.valueOf(31900002)));
            return;
        }
        // Preparation
        ConfigJsonManager.getInstance(appContext).updateConfig();
        Map<String, List<String>> matchPatternMap = ConfigJsonManager.getInstance(appContext)
                .getStringList(ConfigKeyType.ALL_MATCH_PATTERN);
        Map<String, String> matchRuleMap = ConfigJsonManager.getInstance(appContext)
                .getString(ConfigKeyType.ALL_MATCH_RULE);
        Map<String, Integer> discoveryTypeMap = ConfigJsonManager.getInstance(appContext)
                .getInteger(ConfigKeyType.ALL_DISCOVERY_TYPE);
        // If any of the three maps is null nothing is loaded, and an empty map makes the next
        // reader try again.
        if (matchPatternMap == null || matchRuleMap == null || discoveryTypeMap == null) {
            LogUtil.e(TAG, String.format(TEMPLATE, "refresh",
                    "Got null result from ConfigJsonManager",
                    Integer.valueOf(31900002)));
            return;
        }
        // Generate
        for (String productId : matchPatternMap.keySet()) {
            List<String> matchPatternList = matchPatternMap.get(productId);
            String matchRule = matchRuleMap.get(productId);
            Integer discoveryType = discoveryTypeMap.get(productId);
            // An incomplete product is skipped and logged on its own, while the remaining products
            // still load.
            if (matchPatternList == null || matchPatternList.size() == 0
                    || TextUtils.isEmpty(matchRule) || discoveryType == null) {
                LogUtil.e(TAG, String.format(TEMPLATE, "refresh",
                        "Null in the configuration obtained from the ConfigJsonManager",
                        Integer.valueOf(31900002)));
                continue;
            }
            // A product already in the map is replaced by its newly read configuration.
            ConcurrentHashMap.put(productId, new DiscoverConfiguration(
                    productId, matchPatternList, matchRule, discoveryType));
        }
    }
}
