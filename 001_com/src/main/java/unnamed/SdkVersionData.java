/*
 * Analytics base data preset with the SDK version string.
 */
package unnamed;

import com.hihonor.framework.common.hianalytics.HianalyticsBaseData;

public final class SdkVersionData extends HianalyticsBaseData {
    public SdkVersionData() {
        put("sdk_version", "5.0.2.302");
    }
}
