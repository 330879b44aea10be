/*
 * Adapts ConfigJsonParser.putProtocolContent to a BiConsumer, so a map of product ids to protocol
 * contents can be walked with forEach and each entry written into the one shared result map.
 */
package unnamed;

import com.hihonor.hwddmp.configmanage.ConfigJsonParser;
import com.hihonor.hwddmp.configmanage.DeviceCloudResp;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Puts each product's checked or unchecked config copy into the result map of
 * ConfigJsonParser.parseProtocolContentMap.
 */
public final class ProtocolContentFilter implements BiConsumer<String, DeviceCloudResp.ProtocolContent> {
    private final Map<String, DeviceCloudResp.ConfigInfo> result;

    /**
     * Forwarded as the first argument on every call; which copy it selects is decided in
     * putProtocolContent, not here.
     */
    private final boolean unchecked;

    public ProtocolContentFilter(Map<String, DeviceCloudResp.ConfigInfo> result, boolean unchecked) {
        this.result = result;
        this.unchecked = unchecked;
    }

    @Override
    public void accept(String productId, DeviceCloudResp.ProtocolContent content) {
        ConfigJsonParser.putProtocolContent(unchecked, result, productId, content);
    }
}
