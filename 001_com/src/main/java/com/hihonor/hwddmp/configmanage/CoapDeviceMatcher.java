/*
 * Keeps per-product CoAP matching rules and uses them to decide which product a device's CoAP
 * reply belongs to. recordConfigCoapShelfRule has to run first: for each configured product it
 * parses the rule JSON with Gson, stores its scan info in one map and turns its match-info JSON
 * array into a list of MatchInfo conditions in another, both keyed by product ID. matchProduct
 * then splits a reply JSON object into key/value pairs and returns the first product whose
 * conditions are all met. One lazily created instance owns the maps, which are concurrent hash
 * maps.
 */
package com.hihonor.hwddmp.configmanage;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.hihonor.hwddmp.utils.LogUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

/**
 * 货架device的匹配器
 */

public class CoapDeviceMatcher {
    private static final String TAG = "CoapDeviceMatcher";

    /**
     * Key inside a match-info object that sets the entry's tag instead of its key/value condition.
     */
    private static final String TAG_FLAG = "TAG"; // MatchInfo中的TAG

    /**
     * Tag value that inverts a condition: it passes when the reply lacks the key or carries the
     * same value.
     */
    private static final String TAG_VALUE_MATCH_WHEN_NOT_FOUND = "MATCH_WHEN_NOT_FOUND";

    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile CoapDeviceMatcher sInstance;

    private ConcurrentHashMap<String, ProductCoapDiscoverRule.MatchInfo> matchInfoRuleList = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, ScanInfo> mScanInfoMap = new ConcurrentHashMap<>();

    /**
     * Product ID to its parsed conditions; a successful parse replaces the product's whole list.
     */
    private ConcurrentHashMap<String, List<ProductCoapDiscoverRule.MatchInfo>> mMatchInfoMap = new ConcurrentHashMap<>();

    public static CoapDeviceMatcher getInstance() {
        if (sInstance == null) {
            synchronized (CoapDeviceMatcher.class) {
                if (sInstance == null) {
                    sInstance = new CoapDeviceMatcher();
                }
            }
        }
        return sInstance;
    }

    /**
     * Fails only when the reply holds the key with a different value. For a rule mode=1, reply
     * {mode:2} gives false while reply {type:x} or {mode:1} gives true; a null reply list or an
     * empty key or value also gives false.
     */
    private boolean isReplyMatchWhenNotFound(List<ProductCoapDiscoverRule.MatchInfo> replyMessage, String key, String value) {
        if (replyMessage == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return false;
        }
        for (ProductCoapDiscoverRule.MatchInfo matchInfo : replyMessage) {
            String replyKey = matchInfo.getKey();
            String replyValue = matchInfo.getValue();
            if (key.equals(replyKey) && !value.equals(replyValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each array element becomes one MatchInfo. Within an element the TAG entry sets the tag and
     * any other entry sets key and value, so with several non-TAG entries the last one iterated
     * wins; [{"model":"A1","TAG":"MATCH_WHEN_NOT_FOUND"}] gives one inverted condition model=A1.
     * An empty array returns false and leaves the product's earlier list in place.
     */
    private boolean parseMatchInfoJson(String productId, String json) {
        LogUtil.i(TAG, new String[]{TextBuilders.concatString("parseMatchInfoJson productId:", productId)});
        ArrayList<ProductCoapDiscoverRule.MatchInfo> matchInfoList = new ArrayList<>();
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(json);
            if (jsonArray.length() != 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    Iterator<String> keys = jsonObject.keys();
                    ProductCoapDiscoverRule.MatchInfo matchInfo = new ProductCoapDiscoverRule.MatchInfo();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = jsonObject.optString(key);
                        if (key.equals(TAG_FLAG)) {
                            matchInfo.setTagKey(TAG_FLAG);
                            matchInfo.setTagValue(value);
                        } else {
                            matchInfo.setKey(key);
                            matchInfo.setValue(value);
                        }
                    }
                    matchInfoList.add(matchInfo);
                }
                mMatchInfoMap.put(productId, matchInfoList);
                return true;
            }
            LogUtil.e(TAG, "jsonArray length is 0");
            return false;
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.formatException(e, new StringBuilder("parseMatchInfoJson JSONException:")));
            return false;
        }
    }

    /**
     * Returns null when Gson reports a syntax or IO error, and also when Gson itself yields null
     * for null or empty input.
     */
    private ProductCoapMatchRule parseMatchRuleInfo(String matchRule) {
        ProductCoapMatchRule coapMatchRuleMap = null;
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<ProductCoapMatchRule>() {
            }.getType();
            coapMatchRuleMap = gson.fromJson(matchRule, type);
        } catch (JsonSyntaxException | JsonIOException e) {
            LogUtil.e(TAG, "parseMatchRuleInfo JsonSyntaxException or JsonIOException:" + e.getMessage());
        }
        return coapMatchRuleMap;
    }

    /**
     * Produces one MatchInfo per top-level key, with values turned into strings by optString.
     * Invalid JSON yields an empty list, and such a reply still matches a product whose conditions
     * are all tagged MATCH_WHEN_NOT_FOUND, since isReplyMatchWhenNotFound passes on an empty list.
     */
    private List<ProductCoapDiscoverRule.MatchInfo> parseReplyMessageJson(String replyMessage) {
        try {
            ArrayList<ProductCoapDiscoverRule.MatchInfo> matchInfoList = new ArrayList();
            JSONObject jsonObject = new JSONObject(replyMessage);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.optString(key);
                ProductCoapDiscoverRule.MatchInfo matchInfo = new ProductCoapDiscoverRule.MatchInfo();
                matchInfo.setKey(key);
                matchInfo.setValue(value);
                matchInfoList.add(matchInfo);
            }
            return matchInfoList;
        } catch (JSONException e) {
            LogUtil.e(TAG, TextBuilders.concatString("parseReplyMessageJson JSONException, input is ", replyMessage));
            return new ArrayList<>();
        }
    }

    /**
     * Returns the live map rather than a copy, so callers see later rule updates.
     */
    public ConcurrentHashMap<String, ScanInfo> getScanInfo() {
        return mScanInfoMap;
    }

    /**
     * ConcurrentHashMap has no fixed iteration order, so when several products match, which one is
     * returned is not predictable; an empty string means no product matched.
     */
    public String matchProduct(String replyMessage) {
        String productId = "";
        List<ProductCoapDiscoverRule.MatchInfo> replyMatchInfoList = parseReplyMessageJson(replyMessage);
        Iterator<ConcurrentHashMap.Entry<String, List<ProductCoapDiscoverRule.MatchInfo>>> iterator = mMatchInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            ConcurrentHashMap.Entry<String, List<ProductCoapDiscoverRule.MatchInfo>> entry = iterator.next();
            String mapKey = entry.getKey();
            List<ProductCoapDiscoverRule.MatchInfo> matchInfoList = entry.getValue();
            if (matchInfoList == null) {
                LogUtil.e(TAG, "matchInfoRuleList is null");
                return null;
            }
            int matchInfoCount = 0;
            for (ProductCoapDiscoverRule.MatchInfo rule : matchInfoList) {
                String key = rule.getKey();
                String value = rule.getValue();
                String tagValue = rule.getTagValue();
                // An empty condition stops checking the rest, so the count falls short: two
                // conditions with the first empty leave 0, below 2, and the product fails.
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                    break;
                }
                if (TAG_VALUE_MATCH_WHEN_NOT_FOUND.equals(tagValue)) {
                    boolean isMatch = isReplyMatchWhenNotFound(replyMatchInfoList, key, value);
                    if (isMatch) {
                        matchInfoCount++;
                    }
                    continue;
                }
                // Each reply pair equal to the rule by MatchInfo.equals adds one to the count.
                for (ProductCoapDiscoverRule.MatchInfo replyRule : replyMatchInfoList) {
                    if (replyRule.equals(rule)) {
                        matchInfoCount++;
                    }
                }
            }
            // With three conditions, three satisfied ones give 3 >= 3 and the product matches; two
            // give no match and the next product is tried.
            if (matchInfoCount >= matchInfoList.size()) {
                LogUtil.i(TAG, new String[]{TextBuilders.concatString("match Success ProductId:", mapKey)});
                return mapKey;
            } else {
                LogUtil.e(TAG, "no match rule");
            }
        }
        return productId;
    }

    /**
     * Each item's matchRule string is itself JSON for a ProductCoapMatchRule. Scan info is stored
     * before match info is parsed, so a product whose match info fails still appears in
     * mScanInfoMap but not in the returned list of product IDs.
     */
    public List<String> recordConfigCoapShelfRule(List<ProductCoapMatchRule> configCoapShelfInfo) {
        LogUtil.i(TAG, new String[]{"recordConfigCoapShelfRule"});
        ArrayList<String> products = new ArrayList<>();
        for (ProductCoapMatchRule ruleItem : configCoapShelfInfo) {
            String productId = ruleItem.getProductId();
            String matchRule = ruleItem.getMatchRule();
            ProductCoapMatchRule coapMatchRuleMap = parseMatchRuleInfo(matchRule);
            if (coapMatchRuleMap == null) {
                LogUtil.e(TAG, "coapMatchRuleMap is null");
                continue;
            }
            ProductCoapDiscoverRule coapDiscoverRule = coapMatchRuleMap.getCoapDiscoverRule();
            if (coapDiscoverRule == null) {
                LogUtil.e(TAG, "coapDiscoverRule is null");
                continue;
            }
            ScanInfo scanInfo = coapDiscoverRule.getScanInfo();
            if (scanInfo == null) {
                LogUtil.e(TAG, "scanInfo is null");
                continue;
            }
            mScanInfoMap.put(productId, scanInfo);
            String matchInfo = coapDiscoverRule.getMatchInfo();
            boolean isRuleConfigSuccess = parseMatchInfoJson(productId, matchInfo);
            if (isRuleConfigSuccess) {
                products.add(productId);
            } else {
                LogUtil.e(TAG, TextBuilders.concatString("rule config fail proId:", productId));
            }
        }
        return products;
    }
}
