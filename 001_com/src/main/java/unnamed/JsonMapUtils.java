/*
 * Parses a JSON string into a Map of String to Object with Gson. Malformed JSON is logged and
 * returns an empty HashMap instead of throwing. Gson's default handling turns JSON numbers in such
 * a map into Double.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.hihonor.hwddmp.utils.LogUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public final class JsonMapUtils {
    public static Map parseMap(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Map emptyMap = new HashMap();
        try {
            return (Map) gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            LogUtil.e("JsonUtils", "read map from json catch exception: " + e.getMessage());
            return emptyMap;
        }
    }
}
