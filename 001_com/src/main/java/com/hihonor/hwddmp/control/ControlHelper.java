/*
 * Loads a per-product ControllerKit from a downloaded dex file and hands out device controllers
 * built from it, through a lazily created singleton. On a cache miss for a product, the config is
 * refreshed, the product's dex is downloaded when needed, the configured entry class is
 * instantiated by reflection and initialized. The calling thread blocks up to three seconds on a
 * latch for the download and again for the init callback. A kit is cached only when its init
 * reports success; device controllers are then built from it with a property value fetched from
 * the cloud for the device, and cached by device model. Helpers turn a 12-character node ID into a
 * colon-separated MAC and look up device info with retries.
 */
package com.hihonor.hwddmp.control;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.control.api.ControlDeviceController;
import com.hihonor.hwddmp.control.api.InitCallback;
import com.hihonor.hwddmp.deviceinfo.DeviceIdInterface;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.dexmanage.DexManager;
import com.hihonor.hwddmp.download.DownloadServer;
import com.hihonor.hwddmp.resourcehttp.HttpsApi;
import com.hihonor.hwddmp.resourcehttp.HttpsCodeHandler;
import com.hihonor.hwddmp.resourcehttp.HttpsConfig;
import com.hihonor.hwddmp.resourcemanage.ResourceState;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.NetUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Control Helper
 */
public class ControlHelper {
    private static final String TAG = "ControlHelper";

    /**
     * MAC地址的分段数
     */
    private static final int BT_MAC_SPLIT_LENGTH = 6;

    /**
     * nodeId长度为12
     */
    private static final int NODE_ID_LENTH = 12;

    /**
     * 云侧获取自定义属性接口
     */
    private static final String CLOUD_CLIENT_URL = "/device/mgmt/v1/device/query-custom-property-v2";

    /**
     * 请求参数名称
     */
    private static final String CLIENT_REQUEST_PARAM_DEVICE_ID = "deviceId";
    private static final String CLIENT_REQUEST_PARAM_PROPERTY_ID = "propertyId";

    private static final String CLIENT_RESPONSE_PARAM_STATE = "state";
    /**
     * Only a response entry whose state equals this value yields a property value; any other state
     * makes the lookup return an empty string.
     */
    private static final int CLIENT_RESPONSE_PARAM_STATE_REFRESH = 2;
    private static final String CLIENT_RESPONSE_PARAM_PROPERTY_VALUE = "propertyValue";
    private static final String CLIENT_RESPONSE_PARAM_DATA = "data";

    /**
     * Upper bound, in milliseconds, for both the dex download wait and the controller kit init
     * wait, so a cache miss can block a caller for about six seconds plus loading time.
     */
    private static final long MILLISECONDS_FOR_COUNT_DOWN_WAIT = 3 * 1000L;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile ControlHelper instance = null;

    /**
     * Null when the no-argument constructor is used, and then passed as null to every helper that
     * takes a context.
     */
    private Context context;

    /**
     * Holds a kit only after its init callback reported success.
     */
    private final Map<String, ControllerKit> productIdKitMap = new ConcurrentHashMap<>();

    /**
     * Keyed by device model alone, not by product, and filled only with non-null controllers.
     */
    private final Map<String, ControlDeviceController> devModelControllerMap = new ConcurrentHashMap<>();

    public ControlHelper() {}

    public ControlHelper(Context context) {
        // Keeping the application context means this long-lived singleton does not hold a
        // shorter-lived Activity context.
        this.context = context.getApplicationContext();
    }

    /**
     * It is used to return the instance of this class.
     *
     * @param context indicates the context.
     * @return the instance of this class.
     */
    public static ControlHelper getInstance(Context context) {
        // The context is used only on the first successful creation; later calls return the
        // existing instance whatever context they pass.
        if (instance == null) {
            synchronized (ControlHelper.class) {
                if (instance == null) {
                    instance = new ControlHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * get ControllerKit by productId
     *
     * @param productId specified productId
     * @return controllerKit for the productId
     */
    public synchronized ControllerKit getControllerKit(String productId) {
        LogUtil.i(TAG, new String[] {"getControllerKit, productId: " + productId});
        if (productIdKitMap.containsKey(productId)) {
            ControllerKit controllerKit = productIdKitMap.get(productId);
            if (controllerKit != null) {
                LogUtil.i(TAG, new String[] {
                    "controllerKit already exists, productId: " + productId + ", controllerKit: "
                        + controllerKit});
                // A cached kit that reports itself uninitialized is initialized again; it is
                // returned whether or not this second init succeeds.
                if (!controllerKit.isInitialized()) {
                    init(productId, controllerKit);
                }
                return controllerKit;
            }
        }

        // Returns null when loading fails at any step or when init did not report success within
        // the wait, because only the success callback puts the kit into the map.
        loadControllerKit(productId);
        ControllerKit controllerKit = productIdKitMap.get(productId);
        LogUtil.i(TAG, new String[] {
            "getControllerKit, productId: " + productId + ", controllerKit: "
                + controllerKit});
        return controllerKit;
    }

    /**
     * judge whether ControllerKit is initialized by productId
     *
     * @param productId specified productId
     * @return true-initialized, false-uninitialized
     */
    public boolean isInitialized(String productId) {
        // On a cache miss this can run the whole load path, including download and network waits,
        // so it may block the caller for several seconds.
        ControllerKit controllerKit = getControllerKit(productId);
        if (controllerKit == null) {
            LogUtil.e(TAG, "controllerKit not loaded, productId: " + productId);
            return false;
        }
        boolean isInit = controllerKit.isInitialized();
        LogUtil.i(TAG, new String[] {"judge initialization status, productId: " + productId + ", result: " + isInit});
        return isInit;
    }

    /**
     * get ControlDeviceController by mac、productId and model of Device
     *
     * @param mac       the mac of spectified Device
     * @param productId the productId of spectified Device
     * @param devModel  the Model of spectified Device
     * @return controlDeviceController of the specified Device
     */
    @Nullable
    public synchronized ControlDeviceController getDeviceController(String mac,
                                                                    String productId, String devModel) {
        LogUtil.i(TAG, new String[] {
            "getDeviceController, productId: " + productId + ", devModel: "
                + getSecureStringDevModel(devModel)});

        // Both keys must be non-empty, since either a null or an empty string would make the cache
        // lookups below meaningless.
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(devModel)) {
            LogUtil.e(TAG, "getDeviceController failed, invalid getDeviceController failed,param, productId: "
                    + productId + ", devModel: " + getSecureStringDevModel(devModel));
            return null;
        }

        // Because controllers are cached by model only, a model already cached under one product
        // is returned for any product whose kit is loaded.
        if (productIdKitMap.containsKey(productId) && devModelControllerMap.containsKey(devModel)) {
            ControllerKit controllerKit = productIdKitMap.get(productId);
            ControlDeviceController controlDeviceController = devModelControllerMap.get(devModel);

            if (controllerKit != null && controlDeviceController != null) {
                LogUtil.i(TAG, new String[] {
                    "deviceController already exists, productId: " + productId + ", devModel: "
                        + getSecureStringDevModel(devModel)});
                if (!controllerKit.isInitialized()) {
                    init(productId, controllerKit);
                }
                return controlDeviceController;
            }
        }
        ControllerKit controllerKit = getControllerKit(productId);
        if (controllerKit == null) {
            LogUtil.e(TAG, "getDeviceController failed, productId: " + productId
                    + ", controllerKit is null");
            return null;
        }

        // The mac argument is used as the node ID for the device info lookup; any failure yields
        // an empty string, which is still passed to the kit.
        String certifiedData = getHttpCertifiedData(mac);
        ControlDeviceController controlDeviceController = controllerKit.getControlDeviceController(devModel,
            certifiedData);

        if (controlDeviceController == null) {
            LogUtil.e(TAG, "getDeviceController" + " -> "
                + "controlDeviceController from controllerKit is null");
            return null;
        }
        // Only reached with a non-null controller, so the cache never stores null values.
        devModelControllerMap.put(devModel, controlDeviceController);
        return controlDeviceController;
    }

    /**
     * 通过String类型nodeId获取DeviceInfo对象
     *
     * @param nodeId 设备nodeId
     * @return 返回deviceInfo对象
     */
    public com.hihonor.hwddmp.control.api.DeviceInfo getControlDeviceInfo(String nodeId) {
        // Makes up to four lookups with half-second pauses before giving up.
        DeviceInfo deviceInfo = retryGetDeviceInfo(nodeId);
        if (deviceInfo == null) {
            LogUtil.e(TAG, "deviceInfo is null");
            return null;
        }
        // The MAC is derived from the node ID string itself, not from the device info; a node ID
        // that is not 12 characters gives an empty MAC.
        String mac = getMac(nodeId);
        return new com.hihonor.hwddmp.control.api.DeviceInfo(deviceInfo.getDeviceName(), mac,
                deviceInfo.getDeviceId(), deviceInfo.getProductId());
    }

    /**
     * get device model by deviceName
     *
     * @param productId  the productId of specified Device
     * @param deviceName the deviceName of specified Device
     * @return device model
     */
    public String getDevModel(String productId, String deviceName) {
        ControllerKit controllerKit = getControllerKit(productId);
        if (controllerKit == null) {
            LogUtil.e(TAG, "controllerKit not loaded, productId: " + productId + ", deviceName: " + deviceName);
            return null;
        }

        String devModel = controllerKit.getDevModel(deviceName);
        LogUtil.i(TAG, new String[] {
            "getDevModel, productId: " + productId + ", deviceName: " + deviceName + ", devModel: "
                + getSecureStringDevModel(devModel)});
        return devModel;
    }

    public String getSecureStringDevModel(String devModel) {
        // Null, empty and short values (fewer than 8 characters) are returned as given; only
        // longer ones go through the CommonUtils conversion before callers log them.
        if (TextUtils.isEmpty(devModel) || devModel.length() < 8) {
            return devModel;
        }
        return CommonUtils.toSecureStringDeviceID(devModel);
    }

    private void init(final String productId, final ControllerKit controllerKit) {
        LogUtil.i(TAG, new String[] {
            "init, productId: " + productId + ", controllerKit" + controllerKit});
        if (controllerKit == null) {
            LogUtil.e(TAG, "init failed, controllerKit is null");
            return;
        }

        // One count suffices because exactly one of the two callbacks is expected to fire.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final InitCallback initCallback = new InitCallback() {
            @Override
            public void onInitSuccess() {
                LogUtil.i(TAG, new String[] {
                    "controllerKit init success, productId: " + productId});
                // Failure leaves the map untouched, so a newly loaded kit that fails init is not
                // cached and getControllerKit returns null for it.
                productIdKitMap.put(productId, controllerKit);
                countDownLatch.countDown();
            }

            @Override
            public void onInitFail(String errorMessage) {
                LogUtil.w(TAG, "controllerKit init failed, productId: "
                        + productId + ", errMsg: " + errorMessage);
                countDownLatch.countDown();
            }
        };

        // The callback may fire synchronously or on another thread; in both cases the latch hands
        // the result back to this waiting thread.
        controllerKit.init(context, initCallback);

        try {
            // The await result is ignored: after a timeout this method returns, and a success
            // callback arriving later still stores the kit in the map.
            countDownLatch.await(MILLISECONDS_FOR_COUNT_DOWN_WAIT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interruptedException) {
            // Interruption ends the wait early with only a log entry.
            LogUtil.e(TAG, "controllerKit init failed: " + interruptedException);
        }
    }

    private void loadControllerKit(String productId) {
        LogUtil.i(TAG, new String[] {"load controllerKit, productId: " + productId});
        // Refreshed first so the dex state check and the entry class name below read current
        // config.
        ConfigJsonManager.getInstance(context).updateConfig();
        downloadDex(productId);
        DexManager dexManager = DexManager.getInstance(context);
        ClassLoader dexClassLoader = dexManager.loadDex(productId);
        if (dexClassLoader == null) {
            LogUtil.i(TAG, new String[] {"load controllerKit failed, dexClassLoader is null"});
            return;
        }

        // The entry class name comes from config keyed by product ID, so each product can point at
        // a different class inside its own dex.
        String controllerKitClassName = ConfigJsonManager.getInstance(context).getString(
                ConfigKeyType.RESOURCE_ENTRY_CLASS, productId);
        LogUtil.i(TAG, new String[] {
            "load controllerKit, controllerKitClassName: " + controllerKitClassName});

        ControllerKit controllerKit = null;
        try {
            // Requires an accessible no-argument constructor; any reflection failure logs and
            // returns without caching anything.
            controllerKit = (ControllerKit) dexClassLoader.loadClass(controllerKitClassName)
                .newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException exception) {
            LogUtil.e(TAG, "loadControllerKit error, " + exception);
            return;
        }
        init(productId, controllerKit);
    }

    private void downloadDex(String prodId) {
        LogUtil.i(TAG, new String[] {"downloadDex, productId: " + prodId});
        DexManager dexManager = DexManager.getInstance(context);
        ResourceState state = dexManager.needUpdateDexFile(prodId);
        LogUtil.i(TAG, new String[] {"needUpdateDexFile, prodId:" + prodId + ", state:" + state});
        // Any other state skips the download and goes on with whatever dex is already present.
        if (state != ResourceState.NEED_DOWNLOAD && state != ResourceState.NEED_UPDATE) {
            return;
        }

        final CountDownLatch countDownLatch = new CountDownLatch(1);
        DownloadServer downloadServer = DownloadServer.getInstance(context);

        // The result callback is what releases the latch below.
        int errorCode = downloadServer.download(CommonUtils.getCallingPackageName(context),
                prodId, state,
                (resultProductId, resultState) -> onDownloadResult(countDownLatch, resultProductId, resultState));
        // A non-zero code means no download was started, so there is nothing to wait for.
        if (errorCode != 0) {
            return;
        }
        try {
            countDownLatch.await(MILLISECONDS_FOR_COUNT_DOWN_WAIT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interruptedException) {
            LogUtil.e(TAG, "downloadServer, countDownLatch await InterruptedException: " + interruptedException);
        }
    }

    private static void onDownloadResult(
            CountDownLatch countDownLatch, String productId, ResourceState state) {
        LogUtil.w(TAG, "downloadServer onResult prodId:" + productId + ", state:" + state);
        // Only these two states release the latch; any other result leaves the waiting thread
        // blocked until the three-second timeout.
        if (state == ResourceState.ALREADY_UPDATED || state == ResourceState.UPDATE_FAIL) {
            countDownLatch.countDown();
        } else {
            LogUtil.i(TAG, new String[] {"download failed, productId: " + productId});
        }
    }

    private String getMac(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            LogUtil.e(TAG, "nodeId null");
            return "";
        }
        // For example "0123456789ab" becomes "01:23:45:67:89:ab"; any other length returns an
        // empty string instead of a partial MAC.
        if (deviceId.length() != NODE_ID_LENTH) {
            LogUtil.e(TAG, "nodeId length err");
            return "";
        }
        String[] strings = new String[BT_MAC_SPLIT_LENGTH];
        for (int i = 0; i < BT_MAC_SPLIT_LENGTH; i++) {
            // Segment i takes characters 2i and 2i+1, so six segments cover exactly twelve
            // characters.
            strings[i] = deviceId.substring(i * 2, (i + 1) * 2);
        }
        String stringMac = String.join(":", strings);
        LogUtil.d(TAG, "device mac: " + stringMac);
        return stringMac;
    }

    private String getHttpCertifiedData(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            LogUtil.e(TAG, "getHttpCertifiedData" + " -> " + "nodeId is Empty");
            return "";
        }

        // Null when HTTPS config is unavailable or the network is down, in which case no request
        // is attempted.
        HttpsApi mHttpsApi = getHttpsApi();
        if (mHttpsApi == null) {
            LogUtil.e(TAG, "getHttpCertifiedData" + " -> " + "HttpsApi is null");
            return "";
        }
        LogUtil.i(TAG, new String[] {"getHttpCertifiedData"});
        // The cloud request needs the resolved device ID, not the node ID passed in.
        DeviceInfo deviceInfo = getDeviceInfo(deviceId);
        if (deviceInfo == null) {
            LogUtil.e(TAG, "getHttpCertifiedData" + " -> " + "deviceInfo is null");
            return "";
        }

        okhttp3.ResponseBody body = null;
        try {
            // Builds a body of the form
            // {"queryPropertyList":[{"deviceId":...,"propertyId":"customShelfInfo"}]} with a
            // single query entry.
            JSONObject jsonObjectMain = new JSONObject();
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put(CLIENT_REQUEST_PARAM_DEVICE_ID, deviceInfo.getDeviceId());
            jsonObject.put(CLIENT_REQUEST_PARAM_PROPERTY_ID, "customShelfInfo");
            final JSONArray jsonArray = new JSONArray();
            jsonArray.put(jsonObject);
            jsonObjectMain.put("queryPropertyList", jsonArray);
            final RequestBody request = RequestBody.create(MediaType.parse(
                    "application/json;charset=UTF-8"), jsonObjectMain.toString());
            // A null body from HttpsCodeHandler is treated the same as a missing value.
            body = HttpsCodeHandler.handleResponse(mHttpsApi.getResponse(CLOUD_CLIENT_URL, request).execute());
            if (body == null) {
                LogUtil.e(TAG, "getHttpCertifiedData" + " -> " + "body is null");
                return "";
            }
            return getPropertyValue(body.string());
        } catch (IOException | JSONException error) {
            LogUtil.e(TAG, "getHttpCertifiedData" + " -> " + "Exception:" + error.getMessage());
        } finally {
            if (body != null) {
                body.close();
            }
        }
        // Reached only after an IO or JSON exception, so callers see every failure as an empty
        // string.
        return "";
    }

    private DeviceInfo getDeviceInfo(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            LogUtil.e(TAG, "getDeviceInfo" + ": " + "invalid param");
            return null;
        }
        return DeviceIdInterface.getDeviceInfo(deviceId);
    }

    private DeviceInfo retryGetDeviceInfo(String deviceId) {
        LogUtil.i(TAG, new String[] {"retryGetDeviceInfo deviceId: " + deviceId});
        DeviceInfo deviceInfo = null;
        int count = 0;
        // Trace: a lookup returning null on attempts one to three but data on attempt four ends
        // with count 4 and the data after three pauses.
        while (count < 4) {
            try {
                deviceInfo = getDeviceInfo(deviceId);
                ++count;
                if (deviceInfo != null) {
                    break;
                }
                // Also pauses after the fourth failed attempt, so a device that is never found
                // costs four lookups and about two seconds.
                Thread.sleep(500L);
            } catch (InterruptedException interruptedException) {
                LogUtil.e(TAG, "retryGetDeviceInfo" + " -> " + "get DeviceInfo Exception");
            }
        }
        LogUtil.i(TAG, new String[] {"retryGetDeviceInfo" + " -> " + "get device info count:" + count});
        return deviceInfo;
    }

    private HttpsApi getHttpsApi() {
        HttpsConfig httpsCfg = HttpsConfig.getInstance(context);
        if (httpsCfg == null) {
            LogUtil.e(TAG, "getHttpCertifiedData" + " -> " + "httpsCfg is null");
            return null;
        }

        // init is called on every lookup, not only the first.
        httpsCfg.init();
        HttpsApi httpsApi = httpsCfg.getHttpsService();
        // Checked after the service is obtained, so an offline device gets null even though the
        // service exists.
        if (!NetUtils.isNetworkAvailable(context)) {
            LogUtil.e(TAG, "getHttpCertifiedData" + " -> " + "network not available");
            return null;
        }
        return httpsApi;
    }

    private String getPropertyValue(String string) throws JSONException {
        if (TextUtils.isEmpty(string)) {
            LogUtil.e(TAG, "getHttpCertifiedData" + " -> " + "body string is empty");
            return "";
        }
        // Expects {"data":[{"state":...,"propertyValue":...}]}; a missing data array throws
        // JSONException, which the caller turns into an empty string.
        JSONObject rootJsonObject = new JSONObject(string);
        JSONArray jsonArray = rootJsonObject.getJSONArray(CLIENT_RESPONSE_PARAM_DATA);
        if (jsonArray.length() == 0) {
            LogUtil.e(TAG, "getHttpCertifiedData" + " -> " + "resp list is null");
            return "";
        }
        // Only the first entry is read, matching the single query entry sent in the request.
        JSONObject jsonObjectData = jsonArray.getJSONObject(0);
        if (jsonObjectData == null) {
            LogUtil.e(TAG, "getHttpCertifiedData" + " -> " + "resp is null");
            return "";
        }
        int state = jsonObjectData.getInt(CLIENT_RESPONSE_PARAM_STATE);
        if (state != CLIENT_RESPONSE_PARAM_STATE_REFRESH) {
            LogUtil.e(TAG, "getHttpCertifiedData" + " -> " + "state = " + state);
            return "";
        }
        // A missing propertyValue throws JSONException, handled by the caller like any other parse
        // failure.
        return jsonObjectData.getString(CLIENT_RESPONSE_PARAM_PROPERTY_VALUE);
    }
}
