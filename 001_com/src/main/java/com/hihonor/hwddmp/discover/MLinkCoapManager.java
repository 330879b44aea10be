package com.hihonor.hwddmp.discover;

import android.content.Context;

import com.google.gson.Gson;
import com.hihonor.hwddmp.configmanage.Communication;
import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ProductCoapDiscoverRule;
import com.hihonor.hwddmp.configmanage.ProductCoapMatchRule;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton that sends each discovery request to MLinkCoapDiscovery, MLinkCoapShelfDiscovery or
 * both, according to the device ownership bits of the filter.
 */
public class MLinkCoapManager {
    private static final String TAG = "MLinkCoapManager";

    private static final int ERROR_RESULT = 10000;

    private static final int SUCCESS = 0;

    private static final int ERROR = -1;

    private static volatile MLinkCoapManager sInstance;

    private Context mContext;

    private MLinkCoapDiscovery mMLinkCoapDiscovery;

    private MLinkCoapShelfDiscovery mMLinkCoapShelfDiscovery;

    /**
     * Constructor for creating instance of MLinkCoapManager
     * 1. Init the MLinkCoapDiscovery
     * 2. Init the MLinkCoapShelfDiscovery
     *
     * @param context: application context
     */
    private MLinkCoapManager(Context context) {
        mContext = context;
        init(context);
    }

    /**
     * To get a instance of MLinkCoapManager for clients
     *
     * @param context: application context
     * @return the MLinkCoapManager instance
     */
    public static MLinkCoapManager getInstance(Context context) {
        // Double-checked locking on the volatile field, so only one instance is built. The context
        // of the first caller is kept and later contexts are ignored.
        if (sInstance == null) {
            synchronized (MLinkCoapManager.class) {
                if (sInstance == null) {
                    sInstance = new MLinkCoapManager(context);
                }
            }
        }
        return sInstance;
    }

    private void init(Context context) {
        LogUtil.i(TAG, "init...");
        mMLinkCoapDiscovery = MLinkCoapDiscovery.getInstance(context);
        mMLinkCoapShelfDiscovery = MLinkCoapShelfDiscovery.getInstance(context);
    }

    private int updateCoapShelfConfigJsonRule() {
        LogUtil.i(TAG, "updateCoapShelfConfigJsonRule");
        if (mContext == null) {
            LogUtil.e(TAG, "mContext is null");
            return ERROR;
        }
        ConfigJsonManager configJsonManager = ConfigJsonManager.getInstance(mContext);
        Map<String, List<Communication>> comMap = configJsonManager.getCommunicationList();
        if (comMap == null) {
            LogUtil.e(TAG, "comMap is null");
            return ERROR;
        }
        List<ProductCoapMatchRule> mRules = new ArrayList<>();
        for (Map.Entry<String, List<Communication>> entry : comMap.entrySet()) {
            if (entry == null) {
                continue;
            }
            String productId = entry.getKey();
            List<Communication> comList = entry.getValue();
            if (comList == null) {
                LogUtil.e(TAG, " comList is null ");
                continue;
            }
            for (int i = 0; i < comList.size(); i++) {
                Communication item = comList.get(i);
                // match type 3 with discovery type 32 marks a CoAP shelf rule
                if (item != null && item.getMatchType() == 3 && item.getDiscoveryType() == 32) {
                    ProductCoapMatchRule productCoapMatchRule = new ProductCoapMatchRule();
                    ProductCoapDiscoverRule rule = item.getCoapDiscoverRule();
                    // Wraps the serialized rule under one key, giving for example
                    // {"CoapDiscoverRule":{...}}.
                    String matchRuleJson = "{" + "\"CoapDiscoverRule\":" + new Gson().toJson(rule) + "}";
                    productCoapMatchRule.setProductId(productId);
                    productCoapMatchRule.setMatchRule(matchRuleJson);
                    mRules.add(productCoapMatchRule);
                }
            }
        }
        // A null or empty list of accepted product ids counts as failure, so Third discovery is
        // not started.
        List<String> configSucProIdList = mMLinkCoapShelfDiscovery.setConfigCoapShelfRule(mRules);
        if (configSucProIdList == null || configSucProIdList.isEmpty()) {
            LogUtil.e(TAG, "configSucProIdList is empty");
            return ERROR;
        }
        return SUCCESS;
    }

    /**
     * release resources used by the MLinkCoapManager
     * 1. destroy the MLinkCoapShelfDiscovery
     * 2. destroy the MLinkCoapDiscovery
     * 3. release the instance of MLinkCoapManager
     */
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy.");
        mMLinkCoapShelfDiscovery.onDestroy();
        mMLinkCoapDiscovery.onDestroy();
        mContext = null;
        // After this, mContext is null and every rule update returns ERROR, so callers must get a
        // fresh instance through getInstance instead of keeping this one.
        sInstance = null;
    }

    /**
     * To start the internal discovery, include MLinkCoapShelfDiscovery and MLinkCoapDiscovery
     *
     * @param moduleName: the modulename for the logging
     * @param info:       the subscribe info
     * @param callback:   the callback for the listener of the discovered device
     * @param discoverFilter:the filter for the device that the subscriber wants to discover
     * @return ErrorCode: the result of the starting the discovery
     */
    public int startDiscovery(String moduleName, SubscribeInfo info, InnerDiscoveryCallback callback,
        DiscoverFilter discoverFilter) {
        // A branch that is not requested leaves its result at 0, so 0 overall means every
        // requested start returned 0. For example, Honor 1 and shelf 3 give 1 * 10000 + 3 = 10003.
        int honorResult = 0;
        int shelfResult = 0;
        // Ownership is a bit mask, so Honor and Third can both be set, and then both discoveries
        // run.
        if ((discoverFilter.getDeviceOwnership() & DiscoverFilter.DeviceOwnership.Honor.getValue()) != 0) {
            LogUtil.i(TAG, "DiscoverFilter is Honor");
            honorResult = mMLinkCoapDiscovery.startDiscovery(moduleName, info, callback);
        }
        if ((discoverFilter.getDeviceOwnership() & DiscoverFilter.DeviceOwnership.Third.getValue()) != 0) {
            LogUtil.i(TAG, "DiscoverFilter is Third");
            int configResult = updateCoapShelfConfigJsonRule();
            if (configResult != SUCCESS) {
                LogUtil.i(TAG, "updateCoapShelfConfigJsonRule fail");
                // Honor discovery started above stays running. The Honor result stays in the upper
                // part, e.g. honorResult 2 gives 20000 plus the rule-config code.
                return ERROR_RESULT * honorResult + ReportEvent.DiscoveryErrorCode.COAP_MANAGER_RULE_CONFIG_FAIL
                        .getErrorCode();
            }
            shelfResult = mMLinkCoapShelfDiscovery.startDiscovery(moduleName, info, callback);
        }
        // the Honor result is scaled by ERROR_RESULT, the shelf result is added as is
        return ERROR_RESULT * honorResult + shelfResult;
    }

    /**
     * To stop the internal discovery
     *
     * @param moduleName:    the modulename for the logging
     * @param discoveryType: the type for discovery
     * @param discoverFilter:the filter for the device that the subscriber wants to discover
     * @return ErrorCode: the result of the stop discovery
     */
    public int stopDiscovery(String moduleName, int discoveryType, DiscoverFilter discoverFilter) {
        int result = SUCCESS;
        // Shelf stop runs only if the Honor stop returned SUCCESS or was not requested. The
        // returned value is the last stop that ran.
        if ((discoverFilter.getDeviceOwnership() & DiscoverFilter.DeviceOwnership.Honor.getValue()) != 0) {
            LogUtil.i(TAG, "DiscoverFilter is Honor");
            result = mMLinkCoapDiscovery.stopDiscovery(moduleName, discoveryType);
        }
        if (result != SUCCESS) {
            return result;
        }
        if ((discoverFilter.getDeviceOwnership() & DiscoverFilter.DeviceOwnership.Third.getValue()) != 0) {
            LogUtil.i(TAG, "DiscoverFilter is Third");
            result = mMLinkCoapShelfDiscovery.stopDiscovery(moduleName, discoveryType);
        }
        return result;
    }

    /**
     * To stop the internal discovery
     *
     * @param moduleName: the modulename for the logging
     * @return ErrorCode: the result of the stop discovery
     */
    public int stopDiscovery(String moduleName) {
        // The results of both stops are ignored, so any non-null module name returns SUCCESS.
        if (moduleName == null) {
            LogUtil.e(TAG, "stopDiscovery, input is null");
            return ERROR;
        }
        mMLinkCoapShelfDiscovery.stopDiscovery(moduleName);
        mMLinkCoapDiscovery.stopDiscovery(moduleName);
        LogUtil.i(TAG, "stopDiscovery success, moduleName: " + moduleName);
        return SUCCESS;
    }
}
