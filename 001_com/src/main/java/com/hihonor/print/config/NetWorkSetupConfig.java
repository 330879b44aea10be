/*
 * Parses per-vendor network enable flags from the "enableList" array in the config JSON, where
 * each object has a "vendor" string and an "enable" boolean. getVendorEnable answers from the
 * resulting map and treats an empty vendor name or an unlisted vendor as enabled.
 */
package com.hihonor.print.config;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/** 操作联网本地文件管理类 */
public class NetWorkSetupConfig extends ConfigBase {
    /**
     * Vendor name to enable flag; filled only by parseFromJsonString and never cleared.
     */
    private Map<String, Boolean> mVendorEnableMap = new HashMap<>();

    /**
     * 构造函数
     *
     * @param configFileId 文件id
     */
    public NetWorkSetupConfig(String configFileId) {
        super(configFileId);
    }

    /**
     * 获取该厂商联网配置信息
     *
     * @param vendor 厂商标识
     * @return boolean
     */
    public boolean getVendorEnable(String vendor) {
        if (TextUtils.isEmpty(vendor)) {
            // 如果没有指定，默认为true
            return true;
        }
        Boolean result = mVendorEnableMap.get(vendor);
        // A vendor missing from the map counts as enabled. For example, after parsing
        // {"vendor":"a","enable":false}, "a" gives false and any other vendor gives true.
        return result == null || !!result;
    }

    @Override
    protected void parseFromJsonString(String jsonStr) {
        // Base fields are parsed first, from the same string.
        super.parseFromJsonString(jsonStr);
        JsonObject rootJsonObject = JsonParser.parseString(jsonStr).getAsJsonObject();
        JsonElement enableJsonArray = rootJsonObject.get("enableList");
        // When "enableList" is absent, the map keeps what it already held.
        if (enableJsonArray != null) {
            for (JsonElement enableJsonElement : enableJsonArray.getAsJsonArray()) {
                if (enableJsonElement == null) {
                    continue;
                }
                JsonObject vendorEnableJsonObject = enableJsonElement.getAsJsonObject();
                String vendor = vendorEnableJsonObject.get("vendor").getAsString();
                boolean enable = vendorEnableJsonObject.get("enable").getAsBoolean();
                // Entries with an empty vendor name are skipped; a repeated vendor keeps its last
                // value.
                if (!TextUtils.isEmpty(vendor)) {
                    mVendorEnableMap.put(vendor, enable);
                }
            }
        }
    }
}
