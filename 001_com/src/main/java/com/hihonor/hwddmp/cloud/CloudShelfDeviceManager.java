/*
 * Carries out shelf-protocol device operations (bind, network configuration, config-guide requests
 * and stop) on cloud-connected devices. Each operation maps a product id and device name to a
 * model through CloudHelper.getDevModel, gets the device controller for that model, and forwards
 * the call, ending quietly or with an error result when no controller is found. Progress from a
 * running configuration is kept in configState, which configDevice resets and which goes into DFX
 * reports on failure and on stop. Outcomes go back through ShelfOperationCallback or
 * ShelfRequestCallback, and failed config-info requests are serialised as {"code", "msg"} JSON.
 */
package com.hihonor.hwddmp.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.hihonor.hwddmp.cloud.api.CloudDeviceController;
import com.hihonor.hwddmp.cloud.api.ConfigCallback;
import com.hihonor.hwddmp.cloud.api.ConfigGuideCallback;
import com.hihonor.hwddmp.cloud.data.ConfigInfo;
import com.hihonor.hwddmp.cloud.data.ConfigRequestInfo;
import com.hihonor.hwddmp.cloud.utils.AnonymousPrintUtils;
import com.hihonor.hwddmp.ddmpdfx.dfxmanager.MLinkDfxManager;
import com.hihonor.hwddmp.discover.IgnoredSsidManager;
import com.hihonor.hwddmp.protocolshelf.ShelfOperationCallback;
import com.hihonor.hwddmp.protocolshelf.ShelfRequestCallback;
import com.hihonor.hwddmp.resourceenv.ResourceEnvConfig;
import com.hihonor.hwddmp.utils.LogUtil;

import java.lang.reflect.Type;
import java.util.Map;

public class CloudShelfDeviceManager {
    private static final String TAG = "CloudShelfDeviceManager";
    private static volatile CloudShelfDeviceManager instance;
    private CloudHelper cloudHelper;
    private Context mContext;

    /**
     * Key read from the configDevice entry JSON to find the product id.
     */
    private static final String CFG_INFO_PRODUCT_ID = "productId";
    /**
     * stop config net failure
     */
    public static final String STOP_CONFIG_FAILURE = "stopConfigFailure";

    /**
     * stop config net success
     */
    public static final String STOP_CONFIG_SUCCESS = "stopConfigSuccess";

    /**
     * cloud thirdDevId
     */
    public static final String THIRD_DEV_ID = "thirdDevId";

    /**
     * Holds the last status from onProcess. It is shared by every call on the singleton, so a new
     * configDevice resets it for any configuration still running.
     */
    private volatile int configState;

    /**
     * Stores the context as passed, while the CloudHelper it obtains keeps only the application
     * context.
     */
    private CloudShelfDeviceManager(Context context) {
        cloudHelper = CloudHelper.getInstance(context);
        mContext = context;
    }

    /**
     * Gson writes the private fields by name, so code 6 and msg "getConfigInfo inner error" give
     * {"code":6,"msg":"getConfigInfo inner error"}. Gson's default omits a null msg.
     */
    private String createFailResult(int code, String msg) {
        final FailResult result = new FailResult(code, msg);
        return new Gson().toJson(result);
    }

    /**
     * Adapts the controller's ConfigCallback to ShelfOperationCallback. Every outcome except
     * progress goes through onFailure and is told apart by its code: the controller's errCode,
     * STOP_CONFIG_FAILURE, STOP_CONFIG_SUCCESS, or THIRD_DEV_ID carrying the new device id.
     */
    private ConfigCallback getConfigCallback(ShelfOperationCallback callback, String productId, String deviceName) {
        return new ConfigCallback() {
            @Override
            public void onFailure(String errCode, String errInfo) {
                LogUtil.i(TAG, new String[] {
                    "configDevice onFailure, errCode: " + errCode + ", errInfo: " + errInfo});
                callback.onFailure(errCode, errInfo);
                String deviceInfo = errCode + " ; " + errInfo;
                // The report carries the last progress status recorded by onProcess, or 0 if none
                // arrived.
                MLinkDfxManager.getInstance().reportConfigNetFail(
                    "600001", configState, deviceInfo, deviceName);
            }

            @Override
            public void onProcess(int status) {
                LogUtil.i(TAG, new String[] {"configDevice onProcess, status: " + status});
                // Recorded before forwarding so that a failure or stop report can include the
                // latest status.
                configState = status;
                callback.onProcess(status);
            }

            @Override
            public void onStopFailure(String errInfo) {
                LogUtil.i(TAG, new String[] {"configDevice onStopFailure, errInfo: " + errInfo});
                callback.onFailure(STOP_CONFIG_FAILURE, errInfo);
            }

            @Override
            public void onStopSuccess() {
                LogUtil.i(TAG, new String[] {"configDevice onStopSuccess"});
                callback.onFailure(STOP_CONFIG_SUCCESS, null);
            }

            @Override
            public void onSuccess(String thirdDevId) {
                LogUtil.i(TAG, new String[] {
                    "configDevice onSuccess, thirdDevId: " + AnonymousPrintUtils.toFrontBackFourForPrint(thirdDevId)});
                callback.onFailure(THIRD_DEV_ID, thirdDevId);
                MLinkDfxManager.getInstance().reportConfigNetSuccess(deviceName);
                // Wraps the Wi-Fi name in double quotes, the form Android uses for UTF-8 SSIDs,
                // before marking it as an ignored SSID.
                String quotedSsid = "\"" + deviceName + "\"";
                IgnoredSsidManager.getInstance().setIgnoredSsid(mContext, quotedSsid);
            }
        };
    }

    public static CloudShelfDeviceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CloudShelfDeviceManager.class) {
                if (instance == null) {
                    instance = new CloudShelfDeviceManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Parses the entry as a generic map and returns its productId value. A missing key gives null,
     * and malformed JSON is logged and gives null.
     */
    private String getProductIdFromJson(String entry) {
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, Object> map;
        try {
            map = gson.fromJson(entry, type);
        } catch (JsonSyntaxException e) {
            LogUtil.e(TAG, "getProductIdFromJson failed: " + e.getMessage());
            return null;
        }
        return (String) map.get(CFG_INFO_PRODUCT_ID);
    }

    /**
     * Generic Gson read that returns null for malformed JSON; Gson also returns null for null or
     * empty input, which callers treat as invalid.
     */
    public static <T> T readObjectFromJson(String json, final Class<T> clazz) {
        try {
            return new Gson().fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            LogUtil.e(TAG, "readObjectFromJson failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * The userName is what getDevModel receives as the device name. An unresolved model or
     * controller ends the call with only a log entry, because no callback exists to report it.
     */
    public void bindDevice(String productId, String userName, String authorizationCode, String countryCode) {
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(authorizationCode)) {
            LogUtil.w(TAG, "bindDevice fail for input null");
            return;
        }

        String devModel = cloudHelper.getDevModel(productId, userName);
        CloudDeviceController controller = cloudHelper.getDeviceController(productId, devModel);
        if (controller == null) {
            LogUtil.w(TAG, "bindDevice inner error, productId: " + productId);
            return;
        }

        controller.bindDevice(authorizationCode, countryCode);
    }

    /**
     * The entry JSON is parsed twice, once as a map for productId and once as ConfigInfo. Invalid
     * input before the controller lookup returns without calling the callback. After that point a
     * missing controller is reported both to the callback, with code "-1", and to DFX.
     */
    public void configDevice(String entry, ShelfOperationCallback callback) {
        if (TextUtils.isEmpty(entry) || (callback == null)) {
            LogUtil.w(TAG, "configDevice fail for input null");
            return;
        }
        String productId = getProductIdFromJson(entry);
        if (TextUtils.isEmpty(productId)) {
            LogUtil.w(TAG, "configDevice failed, productId is empty");
            return;
        }
        ConfigInfo configInfo = readObjectFromJson(entry, ConfigInfo.class);
        LogUtil.i(TAG, new String[] {"configDevice in"});
        if ((configInfo == null) || (configInfo.getNetCfg() == null)) {
            LogUtil.w(TAG, "configDevice failed, configInfo error");
            return;
        }
        // Reset before the controller lookup, so a lookup failure is reported with status 0 rather
        // than a previous run's status.
        configState = 0;
        String deviceName = configInfo.getWifiName();
        // Stamps the current web environment value into the config before it reaches the
        // controller.
        configInfo.setEnvValue(ResourceEnvConfig.getInstance().getWebEnvValue());
        MLinkDfxManager.getInstance().recordConfigNetEntrance(configInfo.getWifiName(), "p_shelf", productId);
        String devModel = cloudHelper.getDevModel(productId, deviceName);
        CloudDeviceController controller = cloudHelper.getDeviceController(productId, devModel);
        if (controller == null) {
            LogUtil.w(TAG, "configDevice inner error, productId: " + productId);
            callback.onFailure("-1", "getDeviceController failed");
            MLinkDfxManager.getInstance().reportConfigNetFail(
                "120003", configState, "getDeviceController failed", deviceName);
            return;
        }
        controller.configDevice(configInfo, getConfigCallback(callback, productId, deviceName));
    }

    /**
     * The request must parse and carry a product id and a unique id, otherwise the result is code
     * 5. A missing controller gives code 6. An empty device name is passed to getDevModel.
     * Controller failures are wrapped in the same JSON shape, and success JSON is passed through
     * unchanged.
     */
    public void getConfigInfo(int requestType, String request, ShelfRequestCallback callback) {
        if (callback == null) {
            LogUtil.e(TAG, "getConfigInfo callback is null");
            return;
        }
        ConfigRequestInfo requestInfo = readObjectFromJson(request, ConfigRequestInfo.class);
        if ((requestInfo == null) || TextUtils.isEmpty(requestInfo.getProductId())
            || TextUtils.isEmpty(requestInfo.getUniqueId())) {
            LogUtil.w(TAG, "getConfigInfo fail for input null");
            callback.onRequestResult(
                createFailResult(5, "getConfigInfo fail for input null"));
            return;
        }
        String productId = requestInfo.getProductId();
        String deviceName = "";
        String devModel = cloudHelper.getDevModel(productId, deviceName);
        CloudDeviceController controller = cloudHelper.getDeviceController(productId, devModel);
        if (controller == null) {
            LogUtil.w(TAG, "getConfigInfo inner error, productId: " + productId);
            callback.onRequestResult(createFailResult(6,
                "getConfigInfo inner error"));
            return;
        }

        controller.getConfigInfo(requestType, requestInfo, new ConfigGuideCallback() {
            @Override
            public void onFailure(int errCode, String errInfo) {
                callback.onRequestResult(createFailResult(errCode, errInfo));
            }

            @Override
            public void onSuccess(String configJson) {
                callback.onRequestResult(configJson);
            }
        });
    }

    /**
     * Stops through the controller of the model resolved for this device name and then records the
     * stop with the last progress status.
     */
    public void stopConfig(String productId, String deviceName) {
        if (TextUtils.isEmpty(productId)) {
            LogUtil.w(TAG, "stopConfig fail for productId null");
            return;
        }
        String devModel = cloudHelper.getDevModel(productId, deviceName);
        CloudDeviceController controller = cloudHelper.getDeviceController(productId, devModel);
        if (controller == null) {
            LogUtil.w(TAG, "stopConfig inner error, productId: " + productId);
            return;
        }
        controller.stopConfig();

        MLinkDfxManager.getInstance().reportConfigNetFail(
            "600005", configState, "stopConfig", deviceName);
    }

    /**
     * Serialised only by Gson in createFailResult; its field names become the JSON keys.
     */
    private static class FailResult {
        private int code;

        private String msg;

        public FailResult(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }
}
