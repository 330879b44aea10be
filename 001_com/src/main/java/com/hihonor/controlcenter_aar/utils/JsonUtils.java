/*
 * Wraps one shared Gson instance for reading and writing control-centre messages. fromJson turns
 * null, empty text, malformed JSON and a JSON null into Optional.empty and logs only the parse
 * failure, so callers test isPresent instead of catching exceptions.
 */
package com.hihonor.controlcenter_aar.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import com.hihonor.controlcenter_aar.common.DccAarLog;

import java.util.Optional;

/**
 * JSON conversion of the control centre's messages.
 */
public final class JsonUtils {
    private static final String TAG = "JsonUtils";

    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    public static <T> Optional<T> fromJson(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return Optional.empty();
        }
        try {
            // ofNullable covers the input "null", for which Gson returns null instead of throwing.
            return Optional.ofNullable(GSON.fromJson(json, clazz));
        } catch (JsonParseException e) {
            DccAarLog.error(TAG, "fromJson failed: " + e.getMessage());
            return Optional.empty();
        }
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
