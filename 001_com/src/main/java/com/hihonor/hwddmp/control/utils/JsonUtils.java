/*
 * Small JSON helpers: a Gson-based check that a string is a JSON object, and fastjson calls that
 * serialize an object or parse a string into a class. readObjectFromJson uses the check first, so
 * only JSON objects are handed to the parser.
 */
package com.hihonor.hwddmp.control.utils;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class JsonUtils {
    private static final String TAG = "JsonUtils";

    /**
     * Returns true only for text that Gson parses as a JSON object. Arrays, primitives, null input
     * and parse errors give false.
     */
    public static boolean isJsonString(String str) {
        if (str == null) {
            return false;
        }
        JsonElement jsonElement;
        try {
            JsonParser jsonParser = new JsonParser();
            jsonElement = jsonParser.parse(str);
        } catch (Exception e) {
            return false;
        }
        if (jsonElement == null || !jsonElement.isJsonObject()) {
            return false;
        }
        return true;
    }

    public static String readJsonFromObject(Object obj) {
        return JSON.toJSONString(obj);
    }

    /**
     * Returns null for text that is not a JSON object, and also when fastjson throws while mapping
     * it onto cls.
     */
    public static <T> T readObjectFromJson(String json, Class<T> cls) {
        if (!isJsonString(json)) {
            return null;
        }
        try {
            return JSON.parseObject(json, cls);
        } catch (Exception e) {
            Log.e(TAG, "read object from json catch exception:" + e.getMessage());
        }
        return null;
    }
}
