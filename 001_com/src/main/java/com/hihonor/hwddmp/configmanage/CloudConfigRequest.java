package com.hihonor.hwddmp.configmanage;

import android.content.Context;

import com.google.gson.Gson;
import com.hihonor.hwddmp.resourcehttp.HttpsApi;
import com.hihonor.hwddmp.resourcehttp.HttpsConfig;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.NetUtils;

import java.util.Map;

/**
 * Downloads the shelf config (the protocol list of the device cloud) with the account-based
 * client and stores it as the cloud config file that ConfigResourceManager reads.
 */
public final class CloudConfigRequest {
    private static final String TAG = "CloudConfigRequest";

    private CloudConfigRequest() {
    }

    /**
     * Returns true once a non-empty config was received and written.
     */
    public static boolean requestNewJson(Context context) {
        if (!NetUtils.isNetworkAvailable(context)) {
            LogUtil.e(TAG, "network not available");
            return false;
        }
        HttpsConfig httpsCfg = HttpsConfig.getInstance(context);
        httpsCfg.init();
        HttpsApi httpsService = httpsCfg.getHttpsService();
        if (httpsService == null) {
            LogUtil.e(TAG, "HttpsApi is null");
            return false;
        }
        Map<String, DeviceCloudResp.ProtocolInfo> protocolInfoMap = DeviceCloudProtocolInfoRequest
                .requestDeviceCloudProtocolInfo(context, httpsService, new DeviceCloudRequestBody());
        if (protocolInfoMap.isEmpty()) {
            LogUtil.e(TAG, "no protocol info");
            return false;
        }
        Map<String, DeviceCloudResp.ProtocolContent> contentMap = ConfigJsonParser.parseProtocolInfoMap(protocolInfoMap);
        ConfigResourceManager resourceManager = ConfigResourceManager.getInstance(context);
        return resourceManager.checkPath() && resourceManager.writeToLocal(new Gson().toJson(contentMap));
    }
}
