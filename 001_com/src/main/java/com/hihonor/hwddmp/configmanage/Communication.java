/*
 * Holds one product's discovery and matching settings for network configuration, filled by Gson
 * from JSON fields named by the SerializedName annotations and exposed through getters and
 * setters. Int fields default to Integer.MIN_VALUE so that checkNonNull can tell a field missing
 * from the JSON apart from a real value, and checkMatchPattern adds the pattern rules.
 * getMatchRegex combines the stored patterns with the match rule to build the regular expressions
 * used for matching.
 */
package com.hihonor.hwddmp.configmanage;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import unnamed.TextBuilders;

/**
 * 配网时，发现及匹配流程相关配置内容
 */
public class Communication {

    /**
     * 发现方式METHOD_DISCOVERY_TYPE: Ble
     */
    public static final int DISCOVERY_TYPE_BLE = 0x01;
    /**
     * 发现方式METHOD_DISCOVERY_TYPE: Br
     */
    public static final int DISCOVERY_TYPE_BR = 0x02;
    /**
     * 发现方式METHOD_DISCOVERY_TYPE: hotspot
     */
    public static final int DISCOVERY_TYPE_SOFT_AP = 0x04;
    /**
     * 发现方式METHOD_DISCOVERY_TYPE: mDNS
     */
    public static final int DISCOVERY_TYPE_MDNS = 0x8;
    /**
     * 发现方式METHOD_DISCOVERY_TYPE: 三方SDK发现
     */
    public static final int DISCOVERY_TYPE_THIRD_PARTY_SDK = 16;

    /**
     * 发现方式: 货架coap
     */
    public static final int DISCOVERY_TYPE_SHELF_COAP = 32;

    /**
     * 发现方式 匹配方式METHOD_MATCH_RULE:完全匹配
     */
    public static final String MATCH_RULE_EXACT = "EXACT";
    /**
     * 发现方式 匹配方式METHOD_MATCH_RULE:前缀匹配
     */
    public static final String MATCH_RULE_PREFIX = "PREFIX";
    /**
     * 发现方式 匹配方式METHOD_MATCH_RULE:包含匹配
     */
    public static final String MATCH_RULE_CONTAIN = "CONTAIN";
    /**
     * 发现方式 匹配方式METHOD_MATCH_RULE:正则匹配
     */
    public static final String MATCH_RULE_REGEX = "REGEX";


    /**
     * 匹配方式: 货架coap, 若一个匹配规则为JSON，则不需要match pattern
     */
    public static final String MATCH_RULE_JSON = "JSON";

    /**
     * 匹配方式METHOD_MATCH_TYPE: none
     */
    public static final int MATCH_TYPE_NONE = 0x00;
    /**
     * 匹配方式METHOD_MATCH_TYPE: scanResult.name
     */
    public static final int MATCH_TYPE_NAME = 0x01;
    /**
     * 匹配方式METHOD_MATCH_TYPE: services in bleScanResult
     */
    public static final int MATCH_TYPE_SERVICE = 0x02;
    /**
     * 匹配方式METHOD_MATCH_TYPE: soft ap return
     */
    public static final int MATCH_TYPE_RETURN_PKG = 0x03;

    /**
     * 发现方式discoveryType
     */
    @SerializedName("discovery_type")
    private int discoveryType = Integer.MIN_VALUE;

    /**
     * 数据传输Mtu限制
     */
    @SerializedName("data_mtu")
    private int dataMtu = -1;

    /**
     * 匹配方式matchType:
     * 通过scanResult.name匹配
     * 通过scanResult.serviceUUID匹配
     * 通过softAp返回校验包匹配
     */
    @SerializedName("match_type")
    private int matchType = Integer.MIN_VALUE;

    /**
     * 匹配方式matchPattern:
     * 通过scanResult.name匹配
     * 通过scanResult.serviceUUID匹配
     */
    @SerializedName("match_pattern")
    private List<String> matchPattern = null;

    /**
     * 匹配规则：EXACT、PREFIX、CONTAIN、REGEX或JSON
     */
    @SerializedName("match_rule")
    private String matchRule = "";

    /**
     * 配对方式
     */
    @SerializedName("pair_type")
    private int pairType = MATCH_TYPE_NONE;

    /**
     * 绑定方式bindType
     */
    @SerializedName("bind_type")
    private int bindType = Integer.MIN_VALUE;

    @SerializedName("device_mode")
    private int deviceMode = 0; // 设备模式

    @SerializedName("config_network")
    private boolean needConfigNet = false; // 是否需要配网

    @SerializedName("ap_passphrase")
    private String apPassphrase = "";

    /**
     * Unlike the snake_case keys above, this JSON key must be spelled CoapDiscoverRule with
     * exactly this casing.
     */
    @SerializedName("CoapDiscoverRule")
    private ProductCoapDiscoverRule coapDiscoverRule;  // 配置的CoapDiscoverRule

    /**
     * Shelf CoAP discovery with the JSON rule needs no patterns; every other config needs at least
     * one pattern and no empty ones. discoveryType 32 with rule JSON and null patterns passes,
     * while discoveryType 1 with patterns ["", "AB"] fails.
     */
    private boolean checkMatchPattern() {
        if (discoveryType == DISCOVERY_TYPE_SHELF_COAP && MATCH_RULE_JSON.equals(matchRule)) {
            return true;
        }
        if (matchPattern == null || matchPattern.size() == 0) {
            return false;
        }
        for (String pattern : matchPattern) {
            if (TextUtils.isEmpty(pattern)) {
                return false;
            }
        }
        return true;
    }

    /**
     *  检查入参有效性
     * @return boolean
     */
    public boolean checkNonNull() {
        // Only discovery type, match type and bind type are checked against the MIN_VALUE default;
        // data MTU, pair type and device mode are never checked. Any non-empty rule string passes,
        // including names outside the five rule constants.
        return checkMatchPattern() && discoveryType != Integer.MIN_VALUE && matchType != Integer.MIN_VALUE
                && bindType != Integer.MIN_VALUE && !TextUtils.isEmpty(matchRule);
    }

    public String getApPassphrase() {
        return apPassphrase;
    }

    public int getBindType() {
        return bindType;
    }

    public ProductCoapDiscoverRule getCoapDiscoverRule() {
        return coapDiscoverRule;
    }

    public int getDataMtu() {
        return dataMtu;
    }

    public int getDeviceMode() {
        return deviceMode;
    }

    public int getDiscoveryType() {
        return discoveryType;
    }

    public List<String> getMatchPattern() {
        return matchPattern;
    }

    /**
     * 获取匹配pattern，通过rule类型，拼装最终的正则匹配规则
     * @return List<String>
     */
    public List<String> getMatchRegex() {
        // REGEX returns the stored list itself, empty entries included. PREFIX appends (.*),
        // CONTAIN wraps the pattern in (.*) on both sides, and EXACT, JSON or any other rule
        // leaves the pattern bare. Pattern.quote wraps each pattern in \Q...\E so its characters
        // match literally; PREFIX with "HN-" gives \QHN-\E(.*).
        if (matchPattern == null) {
            return null;
        }
        if (MATCH_RULE_REGEX.equals(matchRule)) {
            return matchPattern;
        }
        String prefix = "";
        String suffix = "";
        if (MATCH_RULE_PREFIX.equals(matchRule)) {
            prefix = "";
            suffix = "(.*)";
        } else if (MATCH_RULE_CONTAIN.equals(matchRule)) {
            prefix = "(.*)";
            suffix = "(.*)";
        }
        List<String> regexList = new ArrayList<>();
        for (String pattern : matchPattern) {
            // Outside REGEX, null and empty patterns are dropped, so the result can be shorter
            // than matchPattern.
            if (pattern == null || pattern.equals("")) {
                continue;
            }
            regexList.add(TextBuilders.newBuilder(prefix).append(Pattern.quote(pattern)).append(suffix).toString());
        }
        return regexList;
    }

    public String getMatchRule() {
        return matchRule;
    }

    public int getMatchType() {
        return matchType;
    }

    public int getPairType() {
        return pairType;
    }

    public boolean needConfigNetwork() {
        return needConfigNet;
    }

    public void setApPassphrase(String apPassphrase) {
        this.apPassphrase = apPassphrase;
    }

    public void setBindType(int bindType) {
        this.bindType = bindType;
    }

    public void setCoapDiscoverRule(ProductCoapDiscoverRule coapDiscoverRule) {
        this.coapDiscoverRule = coapDiscoverRule;
    }

    public void setConfigNetwork(boolean isNeedConfigNet) {
        this.needConfigNet = isNeedConfigNet;
    }

    public void setDataMtu(int dataMtu) {
        this.dataMtu = dataMtu;
    }

    public void setDeviceMode(int deviceMode) {
        this.deviceMode = deviceMode;
    }

    public void setDiscoveryType(int discoveryType) {
        this.discoveryType = discoveryType;
    }

    public void setMatchPattern(List<String> matchPattern) {
        this.matchPattern = matchPattern;
    }

    public void setMatchRule(String matchRule) {
        this.matchRule = matchRule;
    }

    public void setMatchType(int matchType) {
        this.matchType = matchType;
    }

    public void setPairType(int pairType) {
        this.pairType = pairType;
    }

    @Override
    public String toString() {
        // Only pattern and rule are printed; the other fields are left out of logs.
        return "Communication{"
                + "matchPattern="
                + matchPattern
                + ", matchRule='"
                + matchRule
                + '\''
                + '}';
    }
}
