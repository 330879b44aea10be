/*
 * Configuration for the HP network setup Wi-Fi black list. ConfigBase.readFromLocalFile creates it
 * and feeds it JSON through parseFromJsonString, which records the version and then collects the
 * "blackList" array.
 */
package com.hihonor.print.config;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class HpNetworkSetupWifiConfig extends ConfigBase {
    private List<String> mBlackList = new ArrayList<>();

    public HpNetworkSetupWifiConfig(String fileId) {
        super(fileId);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getBlackList() {
        return mBlackList;
    }

    @Override
    protected void parseFromJsonString(String jsonString) {
        super.parseFromJsonString(jsonString);
        if (TextUtils.isEmpty(jsonString)) {
            return;
        }
        JsonObject fromJson = JsonParser.parseString(jsonString).getAsJsonObject();
        JsonElement element = fromJson.get("blackList");
        JsonArray whiteList = element.getAsJsonArray();
        // Each element is added as a string, after any entries already in the list.
        for (JsonElement value : whiteList) {
            if (value == null) {
                continue;
            }
            mBlackList.add(value.getAsString());
        }
    }
}
