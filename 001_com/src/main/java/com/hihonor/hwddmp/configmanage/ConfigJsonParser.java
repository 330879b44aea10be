/*
 * Turns cloud protocol records into per-product configurations in two steps. parseProtocolInfoMap
 * decodes each record's protocol-content JSON with Gson and keeps a product only when both its
 * unchecked and its checked config pass validation against the product ID. parseProtocolContentMap
 * then passes each kept entry, the result map and the environment's unchecked flag to
 * ProtocolContentFilter, while putProtocolContent applies the selection rule between the two
 * configs.
 */
package com.hihonor.hwddmp.configmanage;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.hihonor.hwddmp.resourceenv.ResourceEnvConfig;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import unnamed.ProtocolContentFilter;

/**
 * 解析配置相关数据。
 *
 */

public class ConfigJsonParser {
    private static final String TAG = "ConfigJsonParser";

    /**
     * Private constructor: the class offers only static methods.
     */
    private ConfigJsonParser() {
    }

    /**
     * true picks the unchecked config and false the checked one, with no fallback to the other:
     * when accept is false and only the unchecked config exists, nothing is put.
     */
    private static void putIfPresent(boolean accept, Map<String, DeviceCloudResp.ConfigInfo> result, String productId, DeviceCloudResp.ProtocolContent content) {
        if (accept) {
            if (content.getUnchecked() != null) {
                result.put(productId, content.getUnchecked());
            }
        } else if (content.getChecked() != null) {
            result.put(productId, content.getChecked());
        }

    }

    public static void putProtocolContent(boolean unchecked, Map<String, DeviceCloudResp.ConfigInfo> result, String productId, DeviceCloudResp.ProtocolContent content) {
        putIfPresent(unchecked, result, productId, content);
    }

    /**
     * A null config counts as valid, so content holding only one config passes as long as that one
     * validates; a present config needs indexAll, while resource is checked only when present.
     */
    private static boolean checkConfigInfo(String productId, DeviceCloudResp.ConfigInfo info) {
        if (info == null) {
            return true;
        }

        // indexAll必须存在且校验通过；Resource存在时才需要校验
        return (info.getIndexAll() != null && checkProductInfo(productId, info.getIndexAll())) && (
                info.getResource() == null || checkResourceInfo(productId, info.getResource()));
    }

    /**
     * The product ID inside the info must equal the record's prdId exactly; TextUtils.equals also
     * treats two nulls as equal.
     */
    private static boolean checkProductInfo(String productId, ProductInfo info) {
        return TextUtils.equals(productId, info.getProductId()) && info.checkNonNull();
    }

    private static boolean checkResourceInfo(String productId, ResourceInfo info) {
        return TextUtils.equals(productId, info.getProductId()) && info.checkNonNull();
    }

    /**
     * The result is a new HashMap, and the input map is only read.
     */
    public static Map<String, DeviceCloudResp.ConfigInfo> parseProtocolContentMap(Map<String, DeviceCloudResp.ProtocolContent> protocolContentMap) {
        Map<String, DeviceCloudResp.ConfigInfo> result = new HashMap<>();
        boolean unchecked = ResourceEnvConfig.getInstance().isUnchecked();
        protocolContentMap.forEach(new ProtocolContentFilter(result, unchecked));
        return result;
    }

    public static Map<String, DeviceCloudResp.ProtocolContent> parseProtocolInfoMap(Map<String, DeviceCloudResp.ProtocolInfo> protocolInfoMap) {
        Map<String, DeviceCloudResp.ProtocolContent> result = new HashMap<>();
        Gson gson = new Gson();

        // 将protocolInfoMap中的协议内容字符串解析为对象

        Collection<DeviceCloudResp.ProtocolInfo> values = protocolInfoMap.values();
        for (DeviceCloudResp.ProtocolInfo value : values) {
            // Records without a product ID or content are skipped without logging.
            if (TextUtils.isEmpty(value.getPrdId()) || TextUtils.isEmpty(value.getProtocolContent())) {
                continue;
            }
            LogUtil.i(TAG, new String[]{"start to read prdId:" + value.getPrdId()});
            DeviceCloudResp.ProtocolContent content;
            try {
                // Malformed JSON drops the record silently; content JSON that is just null parses
                // to a null object, which the next check drops.
                content = (gson.fromJson(value.getProtocolContent(), DeviceCloudResp.ProtocolContent.class));
            } catch (JsonSyntaxException e) {
                continue;
            }

            // && binds tighter than ||, so a record is skipped when content is null or when both
            // configs are absent.
            if (content == null || content.getUnchecked() == null && content.getChecked() == null) {
                continue;
            }
            boolean checkUnchecked = checkConfigInfo(value.getPrdId(), content.getUnchecked());
            boolean checkChecked = checkConfigInfo(value.getPrdId(), content.getChecked());
            // Entries are keyed by prdId, not by the input map's key, so a later record with the
            // same prdId overwrites an earlier one.
            if (checkUnchecked && checkChecked) {
                // content中包含unchecked和checked两份配置
                result.put(value.getPrdId(), content);
            }
        }
        return result;
    }
}
