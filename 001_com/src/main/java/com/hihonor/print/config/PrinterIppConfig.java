/*
 * Reads two model lists, "canonIppList" and "epsonIppList", from the config JSON and appends each
 * string element to the matching list. The getters hand out those same lists rather than copies.
 */
package com.hihonor.print.config;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/** 打印机IPP判别配置管理类 */
public class PrinterIppConfig extends ConfigBase {
    private List<String> mCanonIppList = new ArrayList<String>();

    private List<String> mEpsonIppList = new ArrayList<String>();

    /**
     * 构造函数
     *
     * @param configFileId 文件id
     */
    public PrinterIppConfig(String configFileId) {
        super(configFileId);
    }

    /**
     * 获取打印机IPP型号列表
     *
     * @return 打印机IPP型号列表
     */
    public List<String> getCanonIppList() {
        return mCanonIppList;
    }

    /**
     * 获取打印机IPP型号列表
     *
     * @return 打印机IPP型号列表
     */
    public List<String> getEpsonIppList() {
        return mEpsonIppList;
    }

    @Override
    protected void parseFromJsonString(String jsonStr) {
        super.parseFromJsonString(jsonStr);
        // An empty string stops after the base parse, leaving both lists unchanged.
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }

        JsonObject rootJsonObject = JsonParser.parseString(jsonStr).getAsJsonObject();
        JsonArray canonArray = rootJsonObject.get("canonIppList").getAsJsonArray();
        for (JsonElement jsonElement : canonArray) {
            if (jsonElement == null) {
                continue;
            }
            // Elements are appended, so a second parse adds to what the list already holds.
            mCanonIppList.add(jsonElement.getAsString());
        }
        JsonArray epsonArray = rootJsonObject.get("epsonIppList").getAsJsonArray();
        for (JsonElement jsonElement : epsonArray) {
            if (jsonElement == null) {
                continue;
            }
            mEpsonIppList.add(jsonElement.getAsString());
        }
    }
}
