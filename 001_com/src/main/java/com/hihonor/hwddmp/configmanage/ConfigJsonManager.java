/*
 * Holds parsed device product configuration in memory, answers typed lookups against it, and
 * queries the cloud for matter product models and protocol content. updateConfig and
 * updateConfigWithoutAccount use a stored timestamp and the load strategy to decide whether to
 * download fresh files. parseJsonFile then rebuilds two maps keyed by product id from local, cloud
 * or content-platform JSON, and later passes overwrite earlier ones. The map lookups take the read
 * lock, while reparsing runs under the write lock, so readers never see a half-built map. The
 * matter queries use OkHttp's synchronous execute, so they block the calling thread.
 */
package com.hihonor.hwddmp.configmanage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.hwddmp.configmanage.adv.AdvMatchInfo;
import com.hihonor.hwddmp.discover.CommonAdvData;
import com.hihonor.hwddmp.resourceenv.ResourceEnvConfig;
import com.hihonor.hwddmp.resourcehttp.HttpsApi;
import com.hihonor.hwddmp.resourcehttp.HttpsCodeHandler;
import com.hihonor.hwddmp.resourcehttp.HttpsConfig;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.NetUtils;
import com.hihonor.hwddmp.utils.PrinterNetworkControlUtil;
import com.hihonor.hwddmp.utils.SharedPrefUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;
import unnamed.TextBuilders;

/**
 * Only one instance exists, handed out by getInstance, and all parsed state lives in that object.
 */
public class ConfigJsonManager {
    private static final String TAG = "ConfigJsonManager";

    // Matter 产品模型查询接口
    private static final String MATTER_MODEL_QUERY = "/device/mgmt/v1/matter/dcl/product";

    // 一天的毫秒数(24 * 60 * 60 * 1000)
    private static final int ONE_DAY_MS = 24 * 60 * 60 * 1000;

    /**
     * Created lazily by getInstance. It is volatile so the unsynchronized read there sees a fully
     * constructed object.
     */
    private static volatile ConfigJsonManager instance;

    /**
     * One read-write lock guards both maps and isCloudFileParsed. Parsing takes the write lock and
     * lookups take the read lock, so many lookups can run together but never alongside a rebuild.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    private final Lock rLock = rwLock.readLock();

    private final Lock wLock = rwLock.writeLock();

    private final Context context;

    /**
     * Supplies the raw local, cloud and content-platform JSON strings that parseJsonFile hands to
     * ConfigJsonParser.
     */
    private final ConfigResourceManager mConfigResourceManager;

    // parsed json file list
    private Map<String, ProductInfo> productInfoMap = new HashMap<>();

    /**
     * Like productInfoMap, keyed by product id. A product can be in productInfoMap without a
     * resource entry, so resource lookups check this map on their own and report a miss as null or
     * -1.
     */
    private Map<String, ResourceInfo> resourceInfoMap = new HashMap<>();

    // 是否解析过云文件
    private boolean isCloudFileParsed;

    // 服务器环境
    private final ResourceEnvConfig resourceEnvConfig = ResourceEnvConfig.getInstance();

    private final AtomicBoolean isUpdateChecked = new AtomicBoolean(false);

    // 当前使用的服务器环境
    private int currentEnv = 1;

    /**
     * Private, so instances come only from getInstance. Keeping the application context means the
     * singleton does not hold the possibly shorter-lived context passed by the first caller.
     */
    private ConfigJsonManager(Context context) {
        this.context = context.getApplicationContext();
        mConfigResourceManager = ConfigResourceManager.getInstance(context);
    }

    /**
     * Downloads the content-platform config, but only under load strategy 4; any other strategy
     * returns false without a network call. The cp timestamp is written only on success, so a
     * failed download is retried on the next updateConfigWithoutAccount call instead of a day
     * later.
     */
    private boolean downloadConfigWithoutAccount() {
        LogUtil.i(TAG, new String[] {"downloadConfigWithoutAccount"});
        if (resourceEnvConfig.getLoadStrategy() != 4) {
            LogUtil.i(TAG, new String[] {"loadStrategy is not allowed download"});
            return false;
        } else {
            boolean result = ContentPlatformConfigRequest.requestNewConfig(context);
            // 下载云端最新cp文件，记录更新时间戳
            if (result) {
                SharedPrefUtils.setCpCfgUpdateTimeStamp(context, System.currentTimeMillis());
            }
            return result;
        }
    }

    /**
     * Downloads the full cloud config for any strategy other than 0 and 4. Those two skip the
     * download but still stamp the protocol shelf time, which restarts the one-day window that
     * updateConfig checks. The boolean returned becomes the start of updateConfig's result.
     */
    private boolean downloadNewFile() {
        if (resourceEnvConfig.getLoadStrategy() == 0
                || resourceEnvConfig.getLoadStrategy() == 4) {
            LogUtil.i(TAG, new String[] {"cloud strategy no need download"});
            SharedPrefUtils.setProtocolShelfTimeStamp(context, System.currentTimeMillis());
            return false;
        } else {
            boolean result = CloudConfigRequest.requestNewJson(context);
            // 下载全量数据后，更新时间戳
            if (result) {
                SharedPrefUtils.setProtocolShelfTimeStamp(context, System.currentTimeMillis());
            }
            return result;
        }
    }

    /**
     * Double-checked locking: the outer null test keeps later calls lock-free, and the inner test
     * stops two racing first callers from building two instances. Only the first caller's context
     * is used; later context arguments are ignored.
     */
    public static ConfigJsonManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ConfigJsonManager.class) {
                if (instance == null) {
                    instance = new ConfigJsonManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Posts vid and pid as a JSON body to the matter model query path and parses the reply as
     * JSON. Returns null when the HTTPS service is missing, the network is down, or the response
     * handler yields no body. IOException from the call or body read and JSONException from a
     * malformed reply propagate to getMatterModel. For vid "1234" and pid "5678" the body sent is
     * {"vid":"1234","pid":"5678"}.
     */
    private JSONObject getMatterModelRespJson(String vid, String pid,
            HttpsConfig httpsCfg) throws JSONException, IOException {
        httpsCfg.init();
        // The service is read only after init, the same order getActionConvertInfo follows.
        HttpsApi httpsInstance = httpsCfg.getHttpsService();
        if (httpsInstance == null) {
            LogUtil.e(TAG, "HttpsApi is null");
            return null;
        }
        // 检测网络
        if (!NetUtils.isNetworkAvailable(context)) {
            LogUtil.e(TAG, "network not available");
            return null;
        }
        JSONObject object = new JSONObject();

        object.put("vid", vid);
        object.put("pid", pid);

        String requestBody = object.toString();
        LogUtil.i(TAG, new String[] {TextBuilders.concatString("request: ", requestBody)});
        MediaType mediaType = MediaType.parse("application/json;charset=UTF-8");
        RequestBody body = RequestBody.create(mediaType, requestBody);
        // execute() is OkHttp's synchronous call, so this blocks until the reply arrives. The raw
        // response passes through HttpsCodeHandler, and a null result from it is treated as
        // failure.
        ResponseBody response = HttpsCodeHandler.handleResponse(
                httpsInstance.getResponse(MATTER_MODEL_QUERY, body).execute());
        if (response == null) {
            LogUtil.e(TAG, "body is null");
            return null;
        }
        // string() reads the whole body; a body that is not a JSON object throws JSONException
        // here.
        return new JSONObject(response.string());
    }

    // 所需的配置是否已解析
    private boolean isNeededJsonFileParsed() {
        // Under strategy 0 only local data is loaded, so non-empty maps are enough. Every other
        // strategy also requires that a cloud-flagged pass added at least one entry. Example:
        // strategy 3 with only the local file parsed gives false, which makes both update methods
        // reparse.
        int loadStrategy = resourceEnvConfig.getLoadStrategy();
        if (loadStrategy == 0) {
            return !productInfoMap.isEmpty() && !resourceInfoMap.isEmpty();
        } else {
            return (isCloudFileParsed && !productInfoMap.isEmpty() && !resourceInfoMap.isEmpty());
        }
    }

    /**
     * Copies each parsed entry into the two maps and stamps the product with its source. Because
     * put replaces, a second call wins per product id, which is how parseJsonFile layers sources.
     * A product without a resource keeps any resource entry left by an earlier pass.
     * isCloudFileParsed turns true only when a cloud pass contributes at least one entry, so an
     * empty cloud file leaves it unset.
     */
    private void parseConfigJsonInfo(Map<String, DeviceCloudResp.ConfigInfo> configInfoMap, boolean isFromCloud) {
        LogUtil.i(TAG, new String[] {CommonHelpers.concatBoolean("parseConfigJsonInfo ," +
                "is from cloud:", isFromCloud)});
        for (Map.Entry <String, DeviceCloudResp.ConfigInfo> entry : configInfoMap.entrySet()) {
            String productId = entry.getKey();
            DeviceCloudResp.ConfigInfo configInfo = entry.getValue();
            ProductInfo productInfo = configInfo.getIndexAll();
            ResourceInfo resourceInfo = configInfo.getResource();
            productInfo.setIsFromCloud(isFromCloud);
            productInfoMap.put(productId, productInfo);
            if (resourceInfo != null) {
                resourceInfoMap.put(productId, resourceInfo);
            }
            if (isFromCloud) {
                isCloudFileParsed = true;
            }
        }
    }

    /**
     * Rebuilds both maps from scratch. Callers hold the write lock, so readers see either the old
     * maps or the complete new ones. New maps are assigned first so products missing from the
     * sources disappear. An unrecognised strategy leaves both maps empty. The method returns true
     * in every case.
     */
    private boolean parseJsonFile() {
        productInfoMap = new HashMap<>();
        resourceInfoMap = new HashMap<>();
        int loadStrategy = resourceEnvConfig.getLoadStrategy();
        LogUtil.i(TAG, new String[] {TextBuilders.concatInt("loadStrategy is:", loadStrategy)});
        // Order sets precedence. Strategy 0 uses local only. Strategy 3 loads local and lets cloud
        // override. Strategy 1 loads cloud and lets local in unless the cloud version is newer.
        // Strategy 2 loads cloud and lets local override. Strategy 4 loads local and lets the
        // content-platform file override, counting it as cloud.
        switch (loadStrategy) {
            case 0:
                parseConfigJsonInfo(ConfigJsonParser
                        .parseProtocolContentMap(mConfigResourceManager.getLocalConfigJson()), false);
                break;
            case 3:
                parseConfigJsonInfo(ConfigJsonParser
                        .parseProtocolContentMap(mConfigResourceManager.getLocalConfigJson()), false);
                // 后解析的内容覆盖先解析的内容
                parseConfigJsonInfo(ConfigJsonParser
                        .parseProtocolContentMap(mConfigResourceManager.getCloudConfigJson()), true);
                break;
            case 1:
                parseConfigJsonInfo(ConfigJsonParser
                        .parseProtocolContentMap(mConfigResourceManager.getCloudConfigJson()), true);
                // new content will cover the old content
                parseLocalJsonInfoWithCompareVersion();
                break;
            case 2:
                parseConfigJsonInfo(ConfigJsonParser
                        .parseProtocolContentMap(mConfigResourceManager.getCloudConfigJson()), true);
                parseConfigJsonInfo(ConfigJsonParser
                        .parseProtocolContentMap(mConfigResourceManager.getLocalConfigJson()), false);
                break;
            case 4:
                parseConfigJsonInfo(ConfigJsonParser
                        .parseProtocolContentMap(mConfigResourceManager.getLocalConfigJson()), false);
                parseConfigJsonInfo(ConfigJsonParser
                        .parseProtocolContentMap(mConfigResourceManager.getContentPlatformConfigJson()), true);
                break;
            default:
                // do nothing;
        }
        return true;
    }

    /**
     * Merges the local file over cloud data that is already parsed, product by product. A local
     * entry is skipped only when both sides have a resource and the cloud versionId compares
     * greater under String.compareTo, which works character by character, not numerically.
     * Otherwise the local product replaces the cloud one, including when versions are equal or the
     * local entry has no resource. Example: cloud "1.2.0" against local "1.1.9" keeps cloud;
     * "1.2.0" on both sides takes local.
     */
    private void parseLocalJsonInfoWithCompareVersion() {
        LogUtil.i(TAG, new String[] {"parse local json info with comparing version."});
        Map<String, DeviceCloudResp.ConfigInfo> configInfoMap = ConfigJsonParser
                .parseProtocolContentMap(mConfigResourceManager.getLocalConfigJson());
        for (Map.Entry <String, DeviceCloudResp.ConfigInfo> entry : configInfoMap.entrySet()) {
            String productId = entry.getKey();
            DeviceCloudResp.ConfigInfo configInfo = entry.getValue();
            ProductInfo productInfo = configInfo.getIndexAll();
            ResourceInfo resourceInfo = configInfo.getResource();
            if (resourceInfo != null) {
                if (resourceInfoMap.containsKey(productId) && resourceInfoMap.get(productId)
                        .getVersionId().compareTo(resourceInfo.getVersionId()) > 0) {
                    LogUtil.i(TAG, new String[] {"cloud config info is newer. keep cloud info."});
                    continue;
                }
            }
            // Entries that pass are marked local. As in parseConfigJsonInfo, a missing local
            // resource leaves any cloud resource entry in place.
            productInfo.setIsFromCloud(false);
            productInfoMap.put(productId, productInfo);
            if (resourceInfo != null) {
                resourceInfoMap.put(productId, resourceInfo);
            }
        }
    }

    /**
     * Returns the protocol content for productId, or null when the id is absent or maps to null.
     * Both checks are needed because a HashMap can hold null values.
     */
    private String parseResponseInfo(Map<String, DeviceCloudResp.ProtocolInfo> protocolInfoMap, String productId) {
        if (protocolInfoMap.containsKey(productId) && protocolInfoMap.get(productId) != null) {
            return protocolInfoMap.get(productId).getProtocolContent();
        }
        LogUtil.e(TAG, "no productId match.");
        return null;
    }

    /**
     * Hands the account refresher a JSON error shaped like the server's expired-token reply (code
     * 100022) to trigger a refresh. It then returns what block(1000) on the account condition
     * variable reports. getMatterModel closes that variable before calling here, so the wait
     * depends on the refresh reopening it.
     */
    private boolean requestRefreshAt() throws JSONException {
        JSONObject object = new JSONObject();

        object.put("errorCode", "100022");
        object.put("errorDesc", "Authorize expire Failed");
        // 刷新账号
        LogUtil.d(TAG, "refresh account.");
        ResourceEnvConfig.getInstance().getRefreshAccount().refresh(object.toString());
        // 刷新账号后，等待账号更新
        return ResourceEnvConfig.getInstance().getAccountInfoCv().block(1000);
    }

    /**
     * Delegates to ConfigResourceManager.clear without taking the lock. The parsed maps here are
     * untouched until the next parseJsonFile.
     */
    public void clear() {
        ConfigResourceManager configResourceManager = ConfigResourceManager
                .getInstance(context);
        configResourceManager.clear();
    }

    /**
     * True once the id has been parsed, even if the product has no resource entry.
     */
    public boolean exists(String productId) {
        rLock.lock();
        try {
            return productInfoMap.containsKey(productId);
        } finally {
            rLock.unlock();
        }
    }

    /**
     * Fetches protocol info for the "matter" list from the device cloud and returns the protocol
     * content for productId. It reads nothing from the parsed maps and takes no lock. It returns
     * null when HttpsConfig or its service is missing, the network is down, or the id is not in
     * the reply.
     */
    public String getActionConvertInfo(String productId) {
        HttpsConfig config = HttpsConfig.getInstance(context);
        if (config == null) {
            LogUtil.e(TAG, "httpsCfg is null");
            return null;
        }
        // 依赖于HttpsConfig中的初始化
        config.init();
        HttpsApi httpsInstance = config.getHttpsService();
        if (httpsInstance == null) {
            LogUtil.e(TAG, "HttpsApi is null");
            return null;
        }
        // 检测网络
        if (!NetUtils.isNetworkAvailable(context)) {
            LogUtil.e(TAG, "network not available");
            return null;
        }
        DeviceCloudRequestBody deviceCloudRequestBody =
                new DeviceCloudRequestBody(Collections.singletonList("matter"));
        Map<String, DeviceCloudResp.ProtocolInfo> protocolInfoMap =
                DeviceCloudProtocolInfoRequest.requestDeviceCloudProtocolInfo(context, httpsInstance,
                deviceCloudRequestBody);
        return parseResponseInfo(protocolInfoMap, productId);
    }

    /**
     * Only IS_FROM_CLOUD is answered. Any other type and any unknown id give false, so false
     * cannot tell a local product from a missing one.
     */
    public boolean getBoolean(ConfigKeyType type, String prdId) {
        rLock.lock();
        try {
            if (!productInfoMap.containsKey(prdId)) {
                LogUtil.e(TAG, TextBuilders.concatString("no prdId:", prdId));
                return false;
            }
            switch (type) {
                case IS_FROM_CLOUD:
                    ProductInfo productInfo = productInfoMap.get(prdId);
                    // containsKey can be true for a stored null value, so the value is checked as
                    // well.
                    if (productInfo == null) {
                        LogUtil.e(TAG, TextBuilders.concatString("no prdId:", prdId));
                        return false;
                    }
                    return productInfo.isFromCloud();
                default:
                    return false;
            }
        } finally {
            rLock.unlock();
        }
    }

    public List<Boolean> getBooleanList(ConfigKeyType type, String prdId) {
        LogUtil.i(TAG, new String[] {"Not implemented yet, there is no such type"});
        return null;
    }

    /**
     * Returns the first communication, in list order, whose discovery type matches. It returns
     * null for an unknown id, a null list or no match. The map form getCommunication(int) keeps
     * the last match per product instead.
     */
    public Communication getCommunication(String prdId, int discoveryType) {
        rLock.lock();
        try {
            if (!productInfoMap.containsKey(prdId)) {
                LogUtil.e(TAG, "invalid prdId:" + prdId);
                return null;
            }

            List<Communication> communicationList = productInfoMap.get(prdId).getCommunications();
            if (communicationList != null) {
                for (Communication mCommunication : communicationList) {
                    if (mCommunication.getDiscoveryType() == discoveryType) {
                        return mCommunication;
                    }
                }
            }
            return null;
        } finally {
            rLock.unlock();
        }
    }

    /**
     * Returns the product's list as getCommunications gives it. The result is null for an unknown
     * id, and the list itself may also be null.
     */
    public List<Communication> getCommunicationList(String prdId) {
        rLock.lock();
        try {
            if (!productInfoMap.containsKey(prdId)) {
                LogUtil.e(TAG, "invalid prdId:" + prdId);
                return null;
            }
            return productInfoMap.get(prdId).getCommunications();
        } finally {
            rLock.unlock();
        }
    }

    /**
     * Product fields come from productInfoMap and resource fields from resourceInfoMap. -1 marks
     * an unknown id, a missing resource entry or an unhandled type, so it cannot be told apart
     * from a stored value of -1.
     */
    public int getInteger(ConfigKeyType type, String prdId) {
        rLock.lock();
        try {
            if (!productInfoMap.containsKey(prdId)) {
                LogUtil.e(TAG, "invalid prdId:" + prdId);
                return -1;
            }
            switch (type) {
                case ALL_CLOUD_REGISTER_TYPE:
                    return productInfoMap.get(prdId).getRegisterType();
                case ALL_BUSINESS_TYPE:
                    return productInfoMap.get(prdId).getBusinessType();
                case RESOURCE_PROTOCOL_TYPE:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return resourceInfoMap.get(prdId).getProtocolType();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return -1;
                    }
                case RESOURCE_PUBLISH_MODE:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return resourceInfoMap.get(prdId).getPublishMode();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return -1;
                    }
                case RESOURCE_SIZE:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return resourceInfoMap.get(prdId).getResourceSize();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return -1;
                    }
                case DEVICE_RSSI_REFERENCE:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return productInfoMap.get(prdId).getRssiReference();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return -1;
                    }

                case DEVICE_CONFIRM_RSSI_DIFF:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return productInfoMap.get(prdId).getDeviceConfirmRssiDiff();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return -1;
                    }

                case DEVICE_CONFIRM_SCAN_MODE:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return productInfoMap.get(prdId).getNearConfirmScanMode();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return -1;
                    }
                case DEVICE_CONFIRM_SCAN_SAMPLING_NUM:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return productInfoMap.get(prdId).getNearConfirmScanSamplingNum();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return -1;
                    }
                default:
                    LogUtil.e(TAG, "invalid type");
                    return -1;
            }
        } finally {
            rLock.unlock();
        }
    }

    /**
     * Only ALL_DISCOVERY_TYPE is handled: it returns each communication's discovery type in list
     * order, duplicates kept. Types 1, 2, 1 give [1, 2, 1]. The result is null for an unknown id,
     * a null list or another type, and an empty list gives an empty result.
     */
    public List<Integer> getIntegerList(ConfigKeyType type, String prdId) {
        rLock.lock();
        try {
            if (!productInfoMap.containsKey(prdId)) {
                LogUtil.e(TAG, "invalid prdId:" + prdId);
                return null;
            }
            switch (type) {
                case ALL_DISCOVERY_TYPE:
                    ProductInfo info = productInfoMap.get(prdId);
                    if (info == null) {
                        return null;
                    }
                    List<Communication> communications = info.getCommunications();
                    if (communications == null) {
                        return null;
                    }
                    List<Integer> discoveryTypeList = new ArrayList<>();
                    for (Communication communication : communications) {
                        discoveryTypeList.add(communication.getDiscoveryType());
                    }
                    return discoveryTypeList;
                default:
                    LogUtil.e(TAG, "invalid type");
                    return null;
            }
        } finally {
            rLock.unlock();
        }
    }

    public String getJsonFileInfo(ConfigKeyType type) {
        rLock.lock();
        try {
            switch (type) {
                default:
                    LogUtil.e(TAG, "invalid type");
                    break;
            }
        } finally {
            rLock.unlock();
        }
        return null;
    }

    /**
     * Queries the cloud for a product's matter model by vid and pid and builds a
     * MatterProductInfo. If the reply carries errorCode "100022", the account is refreshed and the
     * query retried once; the retried reply is not checked for that code again. Returns null on
     * any failure: a missing data, productInfo or matterModel object, an empty prdId, or an IO or
     * JSON exception.
     */
    public MatterProductInfo getMatterModel(String vid, String pid) {
        JSONObject jsonObject;
        HttpsConfig httpsCfg = HttpsConfig.getInstance(context);
        if (httpsCfg == null) {
            LogUtil.e(TAG, "httpsCfg is null");
            return null;
        }
        try {
            jsonObject = getMatterModelRespJson(vid, pid, httpsCfg);
            if (jsonObject == null) {
                LogUtil.e(TAG, "getMatterModelRespJson failed.");
                return null;
            }
            // 判断 accessToken 是否过期
            String errorCode = jsonObject.optString("errorCode");
            if (errorCode.equals("100022")) {
                LogUtil.i(TAG, new String[] {"access token is out of date"});
                // 关闭条件变量，等待账号刷新完成后被重新打开
                ResourceEnvConfig.getInstance().getAccountInfoCv().close();
                if (requestRefreshAt()) {
                    LogUtil.i(TAG, new String[] {"refresh account success."});
                    // The retry reuses the same HttpsConfig; a null result is caught by the check
                    // below.
                    jsonObject = getMatterModelRespJson(vid, pid, httpsCfg);
                } else {
                    LogUtil.e(TAG, "refresh account failed.");
                    return null;
                }
            }
            MatterProductInfo productInfo = new MatterProductInfo();
            if (jsonObject == null) {
                LogUtil.e(TAG, "after refresh account, getMatterModelRespJson failed.");
                return null;
            }
            JSONObject dataObject = jsonObject.optJSONObject("data");
            if (dataObject == null) {
                LogUtil.e(TAG, "data is null");
                return null;
            }
            // Defaults to 1 when absent, and only 0 counts as supported. {"isSupportMatter":0}
            // sets true; a missing field or 1 sets false.
            int isSupportMatter = dataObject.optInt("isSupportMatter", 1);
            productInfo.setSupportMatter(isSupportMatter == 0);
            JSONObject jsonObjectProductInfo = dataObject.optJSONObject("productInfo");
            JSONObject jsonObjectMatterModel = dataObject.optJSONObject("matterModel");
            if (jsonObjectProductInfo == null || jsonObjectMatterModel == null) {
                LogUtil.e(TAG, "productInfo or matterModel is null");
                return null;
            }
            String prdId = jsonObjectProductInfo.optString("prdId", "");
            if (TextUtils.isEmpty(prdId)) {
                LogUtil.e(TAG, "prdId is null");
                return null;
            }
            productInfo.setProductId(prdId);
            // The matterModel object is kept as JSON text for the caller to parse.
            productInfo.setMatterModelJson(jsonObjectMatterModel.toString());
            return productInfo;
        } catch (IOException | JSONException e) {
            LogUtil.e(TAG, CommonHelpers.appendError(e, new StringBuilder("Exception:")));
        }
        return null;
    }

    /**
     * Finds a product with a communication of the given discovery type, match type 1, and a regex
     * that matches the whole device name via String.matches. Regex "Printer-.*" matches
     * "Printer-01" but not "MyPrinter-01". The data comes from getCommunicationList, a new map
     * built under the read lock, so the regex matching runs without holding the lock. When several
     * products match, HashMap iteration order decides which id is returned.
     */
    public String getProductIdByName(int discoveryType, String deviceName) {
        if (TextUtils.isEmpty(deviceName)) {
            Log.e(TAG, "getProductIdByName empty name");
            return null;
        }
        // getInstance returns this same singleton, so the maps read are this object's own.
        ConfigJsonManager configJsonManager = getInstance(context);
        Map<String, List<Communication>> communicationMap = configJsonManager.getCommunicationList();
        if (communicationMap == null) {
            return null;
        }
        for (Map.Entry<String, List<Communication>> entry: communicationMap.entrySet()) {
            if (entry == null || entry.getValue() == null) {
                continue;
            }
            for (Communication communication: entry.getValue()) {
                if (communication == null) {
                    continue;
                }
                if (communication.getMatchType() == 1 && communication.getDiscoveryType() == discoveryType) {
                    for (String matchRegex: communication.getMatchRegex()) {
                        if (deviceName.matches(matchRegex)) {
                            return entry.getKey();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses the same match rules as getProductIdByName but collects a NetworkProductInfo holding
     * the product id and deviceAddress. The result is keyed by deviceName, so it holds at most one
     * entry, and each later match overwrites the earlier one. Returns null for an empty name and
     * an empty map when nothing matches.
     */
    public Map<String, NetworkProductInfo> getProductIdMapByName(int discoveryType, String deviceName, String deviceAddress) {
        if (TextUtils.isEmpty(deviceName)) {
            Log.e(TAG, "getProductIdByName empty name");
            return null;
        }
        ConfigJsonManager configJsonManager = getInstance(context);
        Map<String, List<Communication>> communicationMap = configJsonManager.getCommunicationList();
        if (communicationMap == null) {
            return null;
        }
        Map<String, NetworkProductInfo> networkProductInfoMap = new HashMap<>();
        for (Map.Entry<String, List<Communication>> entry: communicationMap.entrySet()) {
            if (entry == null || entry.getValue() == null) {
                continue;
            }
            for (Communication communication: entry.getValue()) {
                if (communication == null) {
                    continue;
                }
                if (communication.getMatchType() == 1 && communication.getDiscoveryType() == discoveryType) {
                    for (String matchRegex: communication.getMatchRegex()) {
                        if (deviceName.matches(matchRegex)) {
                            NetworkProductInfo networkProductInfo =
                                    new NetworkProductInfo(entry.getKey(), deviceAddress);
                            networkProductInfoMap.put(deviceName, networkProductInfo);
                        }
                    }
                }
            }
        }
        return networkProductInfoMap;
    }

    public int getShelfVersion(ConfigKeyType type) {
        rLock.lock();
        try {
            switch (type) {
                default:
                    LogUtil.e(TAG, "invalid type");
            }
        } finally {
            rLock.unlock();
        }
        return -1;
    }

    /**
     * Uses the same checks as getInteger: product fields from productInfoMap, resource fields from
     * resourceInfoMap. null stands for an unknown id, a missing resource entry or an unhandled
     * type.
     */
    public String getString(ConfigKeyType type, String prdId) {
        rLock.lock();
        try {
            if (!productInfoMap.containsKey(prdId)) {
                LogUtil.e(TAG, "invalid prdId:" + prdId);
                return null;
            }

            switch (type) {
                case ALL_PROTOCOL_SHELF_TYPE:
                    return productInfoMap.get(prdId).getShelfType();
                case ALL_PARTNER_ID:
                    return productInfoMap.get(prdId).getPartnerId();
                case RESOURCE_ID:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return resourceInfoMap.get(prdId).getResourceId();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return null;
                    }
                case RESOURCE_VERSION_ID:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return resourceInfoMap.get(prdId).getVersionId();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return null;
                    }
                case RESOURCE_VERSION:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return resourceInfoMap.get(prdId).getVersion();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return null;
                    }
                case RESOURCE_DIGEST:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return resourceInfoMap.get(prdId).getDigest();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return null;
                    }
                case RESOURCE_ENTRY_CLASS:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return resourceInfoMap.get(prdId).getEntryClass();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return null;
                    }
                case RESOURCE_NAME:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return resourceInfoMap.get(prdId).getResourceName();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return null;
                    }
                default:
                    LogUtil.e(TAG, "invalid type");
                    return null;
            }
        } finally {
            rLock.unlock();
        }
    }

    public List<String> getStringList(ConfigKeyType type, String prdId) {
        LogUtil.i(TAG, new String[] {"Not implemented yet, there is no such type"});
        return null;
    }

    /**
     * Checks a broadcast against the product's advertisement rules. Null data or an unknown id
     * gives false, and no rules gives true. Otherwise the result is true as soon as any non-null
     * rule's match accepts the data. Null advData is rejected before the lock is taken.
     */
    public boolean isAdvMatch(String prdId, CommonAdvData advData) {
        LogUtil.i(TAG, new String[] {TextBuilders.concatString("isAdvMatch, productId\uff1a", prdId)});
        if (advData == null) {
            LogUtil.e(TAG, "isAdvMatch adv data is null");
            return false;
        }
        rLock.lock();
        try {
            if (!productInfoMap.containsKey(prdId)) {
                LogUtil.e(TAG, "invalid prdId:" + prdId);
                return false;
            }
            ProductInfo prdInfo = productInfoMap.get(prdId);
            if (prdInfo == null) {
                LogUtil.e(TAG, "invalid prd info:" + prdId);
                return false;
            }
            List<AdvMatchInfo> infoList = prdInfo.getAdvMatchInfoList();
            if (infoList == null || infoList.isEmpty()) {
                // 未配置广播匹配规则时默认匹配
                return true;
            }
            for (AdvMatchInfo info : infoList) {
                if (info == null) {
                    continue;
                }
                if (info.match(advData)) {
                    LogUtil.i(TAG, new String[] {"info matched,prdId:" + prdId});
                    return true;
                }
            }
            return false;
        } finally {
            rLock.unlock();
        }
    }

    /**
     * Time-gated refresh with no forced download; see updateConfig(boolean).
     */
    public boolean updateConfig() {
        return updateConfig(false);
    }

    /**
     * Refreshes the content-platform config at most once a day. Past that window it turns off
     * printer network control if it was on, downloads, reparses under the write lock, and turns
     * control back on. The download runs outside the lock, so lookups keep serving old data
     * meanwhile. Inside the window it reparses only when isNeededJsonFileParsed says the maps are
     * not ready, and it returns true.
     */
    public boolean updateConfigWithoutAccount() {
        long cpCfgUpdateTime = SharedPrefUtils.getCpCfgUpdateTimeStamp(context);
        // 距离上次更新云端cp配置超过1天才重新下载
        if (Math.abs(System.currentTimeMillis() - cpCfgUpdateTime) > ONE_DAY_MS) {
            boolean result;
            boolean networkControlEnable = PrinterNetworkControlUtil.isEnable();
            if (networkControlEnable) {
                PrinterNetworkControlUtil.disableControl(context);
            }
            result = downloadConfigWithoutAccount();
            wLock.lock();
            try {
                // parseJsonFile always yields true, so result ends up equal to the download
                // result.
                result &= parseJsonFile();
            } finally {
                wLock.unlock();
            }
            if (networkControlEnable) {
                PrinterNetworkControlUtil.enableControl(context);
            }
            return result;
        } else {
            wLock.lock();
            try {
                if (!isNeededJsonFileParsed()) {
                    parseJsonFile();
                }
            } finally {
                wLock.unlock();
            }
            LogUtil.i(TAG, new String[] {"no need update cp config"});
            return true;
        }
    }

    public Map<String, List<Boolean>> getBooleanList(ConfigKeyType type) {
        LogUtil.i(TAG, new String[] {"Not implemented yet, there is no such type"});
        return new HashMap<>();
    }

    /**
     * For ALL_MATCH_PATTERN, returns the match pattern list of the first communication with the
     * given discovery type. The result is null for an unknown id, a null list, no match or another
     * type.
     */
    public List<String> getStringList(ConfigKeyType type, String prdId, int discoveryType) {
        rLock.lock();
        try {
            if (!productInfoMap.containsKey(prdId)) {
                LogUtil.e(TAG, "invalid prdId:" + prdId);
                return null;
            }
            switch (type) {
                case ALL_MATCH_PATTERN:
                    List<Communication> communicationList = productInfoMap.get(prdId).getCommunications();
                    if (communicationList == null) {
                        return null;
                    }
                    for (Communication communication : communicationList) {
                        if (communication.getDiscoveryType() == discoveryType) {
                            return communication.getMatchPattern();
                        }
                    }
                    LogUtil.e(TAG, "invalid type");
                    return null;
                default:
                    LogUtil.e(TAG, "invalid type");
                    return null;
            }
        } finally {
            rLock.unlock();
        }
    }

    /**
     * Skips work and returns true only when the needed data is parsed, the last protocol shelf
     * stamp is within a day, and no download is forced. Otherwise it records the current web
     * environment, downloads and reparses. The write lock covers the check, download and parse
     * together, so lookups wait through the network call and two concurrent callers cannot both
     * download.
     */
    public boolean updateConfig(boolean forceDownloadJsonFile) {
        boolean result = true;
        wLock.lock();
        try {
            int newEnv = ResourceEnvConfig.getInstance().getWebEnvValue();
            long updateTimeStamp = SharedPrefUtils.getProtocolShelfTimeStamp(context);
            // Example: maps ready and a stamp three hours old returns true at once; the same state
            // with forceDownloadJsonFile true downloads anyway.
            if (isNeededJsonFileParsed() && Math.abs(System.currentTimeMillis() - updateTimeStamp) <= ONE_DAY_MS
                    && !forceDownloadJsonFile) {
                LogUtil.i(TAG, new String[] {"no need update"});
                return true;
            }
            LogUtil.i(TAG, new String[] {"update json files, waiting: curEnv:"
                    + currentEnv + ", newEnv:" + newEnv});
            // currentEnv is only logged and stored here.
            currentEnv = newEnv;
            result = downloadNewFile();
            result &= parseJsonFile();
        } finally {
            wLock.unlock();
        }
        return result;
    }

    /**
     * Builds a new map from product id to communication list under the read lock, so callers can
     * iterate the map after the lock is released. Keys come from ProductInfo.getProductId rather
     * than the map key, and a null list is stored as null.
     */
    public Map<String, List<Communication>> getCommunicationList() {
        rLock.lock();
        try {
            Map<String, List<Communication>> communicationListMap = new HashMap<>();

            for (ProductInfo info : productInfoMap.values()) {
                communicationListMap.put(info.getProductId(), info.getCommunications());
            }
            return communicationListMap;
        } finally {
            rLock.unlock();
        }
    }

    /**
     * Maps each product to its communication of the given discovery type. If a product lists
     * several with that type, put keeps the last: for types [2, 5, 2], the third entry is stored.
     * Products with none are left out.
     */
    public Map<String, Communication> getCommunication(int discoveryType) {
        rLock.lock();
        try {
            Map<String, Communication> communicationMap = new HashMap<>();
            for (ProductInfo info : productInfoMap.values()) {
                List<Communication> communicationList = info.getCommunications();
                if (communicationList != null) {
                    for (Communication communication : communicationList) {
                        if (communication.getDiscoveryType() == discoveryType) {
                            communicationMap.put(info.getProductId(), communication);
                        }
                    }
                }
            }
            return communicationMap;
        } finally {
            rLock.unlock();
        }
    }

    public Map<String, List<Integer>> getIntegerList(ConfigKeyType type) {
        LogUtil.i(TAG, new String[] {"Not implemented yet, there is no such type"});
        return new HashMap<>();
    }

    public Map<String, List<String>> getStringList(ConfigKeyType type) {
        LogUtil.i(TAG, new String[] {"Not implemented yet, there is no such type"});
        return new HashMap<>();
    }

    /**
     * For ALL_CONFIG_NETWORK, returns needConfigNetwork of the first communication with the
     * discovery type. false covers an unknown id, a null list, no match and other types.
     */
    public boolean getBoolean(ConfigKeyType type, String prdId, int discoveryType) {
        rLock.lock();
        try {
            if (!productInfoMap.containsKey(prdId)) {
                LogUtil.e(TAG, "invalid prdId:" + prdId);
                return false;
            }

            switch (type) {
                case ALL_CONFIG_NETWORK:
                    List<Communication> communicationList = productInfoMap.get(prdId).getCommunications();
                    if (communicationList == null) {
                        return false;
                    }
                    for (Communication communication : communicationList) {
                        if (communication.getDiscoveryType() == discoveryType) {
                            return communication.needConfigNetwork();
                        }
                    }
                    LogUtil.e(TAG, "invalid type");
                    return false;
                default:
                    LogUtil.e(TAG, "invalid type");
                    return false;
            }
        } finally {
            rLock.unlock();
        }
    }

    /**
     * For ALL_MATCH_PATTERN, maps each product id to the match pattern of its communication with
     * the discovery type, the last match winning per product. Other types give an empty map.
     */
    public Map<String, List<String>> getStringList(ConfigKeyType type, int discoveryType) {
        rLock.lock();
        try {
            Map<String, List<String>> matchPatternMap = new HashMap<>();
            switch (type) {
                case ALL_MATCH_PATTERN:
                    for (ProductInfo info : productInfoMap.values()) {
                        List<Communication> communicationList = info.getCommunications();
                        if (communicationList == null) {
                            continue;
                        }
                        for (Communication communication : communicationList) {
                            if (communication.getDiscoveryType() == discoveryType) {
                                matchPatternMap.put(info.getProductId(), communication.getMatchPattern());
                            }
                        }
                    }
                    break;
                default:
                    LogUtil.e(TAG, "invalid type");
            }
            return matchPatternMap;
        } finally {
            rLock.unlock();
        }
    }

    public Map<String, Boolean> getBoolean(ConfigKeyType type) {
        LogUtil.i(TAG, new String[] {"Not implemented yet, there is no such type"});
        return new HashMap<>();
    }

    /**
     * Same as getString(type, prdId), plus ALL_MATCH_RULE, which returns the match rule of the
     * first communication with the discovery type, or null if there is none.
     */
    public String getString(ConfigKeyType type, String prdId, int discoveryType) {
        rLock.lock();
        try {
            if (!productInfoMap.containsKey(prdId)) {
                LogUtil.e(TAG, "invalid prdId:" + prdId);
                return null;
            }

            switch (type) {
                case ALL_PROTOCOL_SHELF_TYPE:
                    return productInfoMap.get(prdId).getShelfType();
                case ALL_PARTNER_ID:
                    return productInfoMap.get(prdId).getPartnerId();
                case RESOURCE_ID:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return resourceInfoMap.get(prdId).getResourceId();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return null;
                    }
                case RESOURCE_VERSION_ID:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return resourceInfoMap.get(prdId).getVersionId();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return null;
                    }
                case RESOURCE_VERSION:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return resourceInfoMap.get(prdId).getVersion();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return null;
                    }
                case RESOURCE_DIGEST:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return resourceInfoMap.get(prdId).getDigest();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return null;
                    }
                case RESOURCE_ENTRY_CLASS:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return resourceInfoMap.get(prdId).getEntryClass();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return null;
                    }
                case RESOURCE_NAME:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return resourceInfoMap.get(prdId).getResourceName();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return null;
                    }
                case ALL_MATCH_RULE:
                    List<Communication> communicationList = productInfoMap.get(prdId).getCommunications();
                    if (communicationList == null) {
                        return null;
                    }
                    for (Communication communication : communicationList) {
                        if (communication.getDiscoveryType() == discoveryType) {
                            return communication.getMatchRule();
                        }
                    }
                    return null;
                default:
                    LogUtil.e(TAG, "invalid type");
                    return null;
            }
        } finally {
            rLock.unlock();
        }
    }

    /**
     * For ALL_CONFIG_NETWORK, maps each product that has a communication of the discovery type to
     * its needConfigNetwork value, the last match winning. Other types give an empty map.
     */
    public Map<String, Boolean> getBoolean(ConfigKeyType type, int discoveryType) {
        rLock.lock();
        try {
            Map<String, Boolean> booleanMap = new HashMap<>();
            switch (type) {
                case ALL_CONFIG_NETWORK:
                    for (ProductInfo info : productInfoMap.values()) {
                        List<Communication> communicationList = info.getCommunications();
                        if (communicationList == null) {
                            continue;
                        }
                        for (Communication communication : communicationList) {
                            if (communication.getDiscoveryType() == discoveryType) {
                                booleanMap.put(
                                        info.getProductId(),
                                        communication.needConfigNetwork());
                            }
                        }
                    }
                    break;
                default:
                    LogUtil.e(TAG, "invalid type");
                    break;
            }
            return booleanMap;
        } finally {
            rLock.unlock();
        }
    }

    /**
     * Builds a product-id map for one field across all products. Product fields iterate
     * productInfoMap and resource fields iterate resourceInfoMap, so products without a resource
     * are absent from resource results. Keys come from each object's getProductId, and unhandled
     * types give an empty map.
     */
    public Map<String, String> getString(ConfigKeyType type) {
        rLock.lock();
        try {
            Map<String, String> stringMap = new HashMap<>();
            switch (type) {
                case ALL_PROTOCOL_SHELF_TYPE:
                    for (ProductInfo info : productInfoMap.values()) {
                        stringMap.put(info.getProductId(), info.getShelfType());
                    }
                    break;
                case ALL_PARTNER_ID:
                    for (ProductInfo info : productInfoMap.values()) {
                        stringMap.put(info.getProductId(), info.getPartnerId());
                    }
                    break;
                case RESOURCE_ID:
                    for (ResourceInfo info : resourceInfoMap.values()) {
                        stringMap.put(info.getProductId(), info.getResourceId());
                    }
                    break;
                case RESOURCE_VERSION_ID:
                    for (ResourceInfo info : resourceInfoMap.values()) {
                        stringMap.put(info.getProductId(), info.getVersionId());
                    }
                    break;
                case RESOURCE_VERSION:
                    for (ResourceInfo info : resourceInfoMap.values()) {
                        stringMap.put(info.getProductId(), info.getVersion());
                    }
                    break;
                case RESOURCE_DIGEST:
                    for (ResourceInfo info : resourceInfoMap.values()) {
                        stringMap.put(info.getProductId(), info.getDigest());
                    }
                    break;
                case RESOURCE_ENTRY_CLASS:
                    for (ResourceInfo info : resourceInfoMap.values()) {
                        stringMap.put(info.getProductId(), info.getEntryClass());
                    }
                    break;
                case RESOURCE_NAME:
                    for (ResourceInfo info : resourceInfoMap.values()) {
                        stringMap.put(info.getProductId(), info.getResourceName());
                    }
                    break;
                default:
                    LogUtil.e(TAG, "invalid type");
                    break;
            }
            return stringMap;
        } finally {
            rLock.unlock();
        }
    }

    /**
     * Handles product and resource fields like getInteger(type, prdId). Communication fields need
     * the discovery type and are chosen in the nested switch.
     */
    public int getInteger(ConfigKeyType type, String prdId, int discoveryType) {
        rLock.lock();
        try {
            if (!productInfoMap.containsKey(prdId)) {
                LogUtil.e(TAG, "invalid prdId:" + prdId);
                return -1;
            }
            switch (type) {
                case ALL_CLOUD_REGISTER_TYPE:
                    return productInfoMap.get(prdId).getRegisterType();
                case ALL_BUSINESS_TYPE:
                    return productInfoMap.get(prdId).getBusinessType();
                case RESOURCE_PROTOCOL_TYPE:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return resourceInfoMap.get(prdId).getProtocolType();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return -1;
                    }
                case RESOURCE_PUBLISH_MODE:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return resourceInfoMap.get(prdId).getPublishMode();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return -1;
                    }
                case RESOURCE_SIZE:
                    if (resourceInfoMap.containsKey(prdId)) {
                        return resourceInfoMap.get(prdId).getResourceSize();
                    } else {
                        LogUtil.e(TAG, "no prdId:" + prdId);
                        return -1;
                    }
                // Types outside the outer cases are dispatched by ordinal: 6 returns getDataMtu, 7
                // getMatchType, 10 getPairType, 11 getBindType and 15 getDeviceMode. Each reads
                // the first communication with the discovery type, else returns -1. Reordering the
                // ConfigKeyType constants changes which field these return.
                default:
                    // 通信相关的配置项按枚举序号区分
                    switch (type.ordinal()) {
                        case 6:
                            List<Communication> communicationList = productInfoMap.get(prdId).getCommunications();
                            if (communicationList == null) {
                                return -1;
                            }
                            for (Communication communication : communicationList) {
                                if (communication.getDiscoveryType() == discoveryType) {
                                    return communication.getDataMtu();
                                }
                            }
                            return -1;
                        case 7:
                            List<Communication> communications = productInfoMap.get(prdId).getCommunications();
                            if (communications == null) {
                                return -1;
                            }
                            for (Communication communication : communications) {
                                if (communication.getDiscoveryType() == discoveryType) {
                                    return communication.getMatchType();
                                }
                            }
                            return -1;
                        case 10:
                            List<Communication> discoveryList = productInfoMap.get(prdId).getCommunications();
                            if (discoveryList == null) {
                                return -1;
                            }
                            for (Communication communication : discoveryList) {
                                if (communication.getDiscoveryType() == discoveryType) {
                                    return communication.getPairType();
                                }
                            }
                            return -1;
                        case 11:
                            List<Communication> discoveryLists = productInfoMap.get(prdId).getCommunications();
                            if (discoveryLists == null) {
                                return -1;
                            }
                            for (Communication communication : discoveryLists) {
                                if (communication.getDiscoveryType() == discoveryType) {
                                    return communication.getBindType();
                                }
                            }
                            return -1;
                        case 15:
                            List<Communication> modeList = productInfoMap.get(prdId).getCommunications();
                            if (modeList == null) {
                                return -1;
                            }
                            for (Communication communication : modeList) {
                                if (communication.getDiscoveryType() == discoveryType) {
                                    return communication.getDeviceMode();
                                }
                            }
                            return -1;
                        default:
                            LogUtil.e(TAG, "invalid type");
                            return -1;
                    }
            }
        } finally {
            rLock.unlock();
        }
    }

    /**
     * Map form of getInteger for product and resource fields across all products. Resource fields
     * skip products without a resource entry, and other types give an empty map.
     */
    public Map<String, Integer> getInteger(ConfigKeyType type) {
        rLock.lock();
        try {
            Map<String, Integer> integerMap = new HashMap<>();
            switch (type) {
                case ALL_CLOUD_REGISTER_TYPE:
                    for (ProductInfo info : productInfoMap.values()) {
                        integerMap.put(info.getProductId(), info.getRegisterType());
                    }
                    break;
                case ALL_BUSINESS_TYPE:
                    for (ProductInfo info : productInfoMap.values()) {
                        integerMap.put(info.getProductId(), info.getBusinessType());
                    }
                    break;
                case RESOURCE_PROTOCOL_TYPE:
                    for (ResourceInfo info : resourceInfoMap.values()) {
                        integerMap.put(info.getProductId(), info.getProtocolType());
                    }
                    break;
                case RESOURCE_PUBLISH_MODE:
                    for (ResourceInfo info : resourceInfoMap.values()) {
                        integerMap.put(info.getProductId(), info.getPublishMode());
                    }
                    break;
                case RESOURCE_SIZE:
                    for (ResourceInfo info : resourceInfoMap.values()) {
                        integerMap.put(info.getProductId(), info.getResourceSize());
                    }
                    break;
                default:
                    LogUtil.e(TAG, "invalid type");
                    break;
            }
            return integerMap;
        } finally {
            rLock.unlock();
        }
    }

    /**
     * Same as getString(type), plus ALL_MATCH_RULE, which maps each product to the match rule of
     * its communication with the discovery type, the last match winning.
     */
    public Map<String, String> getString(ConfigKeyType type, int discoveryType) {
        rLock.lock();
        try {
            Map<String, String> stringMap = new HashMap<>();
            switch (type) {
                case ALL_PROTOCOL_SHELF_TYPE:
                    for (ProductInfo info : productInfoMap.values()) {
                        stringMap.put(info.getProductId(), info.getShelfType());
                    }
                    break;
                case ALL_PARTNER_ID:
                    for (ProductInfo info : productInfoMap.values()) {
                        stringMap.put(info.getProductId(), info.getPartnerId());
                    }
                    break;
                case RESOURCE_ID:
                    for (ResourceInfo info : resourceInfoMap.values()) {
                        stringMap.put(info.getProductId(), info.getResourceId());
                    }
                    break;
                case RESOURCE_VERSION_ID:
                    for (ResourceInfo info : resourceInfoMap.values()) {
                        stringMap.put(info.getProductId(), info.getVersionId());
                    }
                    break;
                case RESOURCE_VERSION:
                    for (ResourceInfo info : resourceInfoMap.values()) {
                        stringMap.put(info.getProductId(), info.getVersion());
                    }
                    break;
                case RESOURCE_DIGEST:
                    for (ResourceInfo info : resourceInfoMap.values()) {
                        stringMap.put(info.getProductId(), info.getDigest());
                    }
                    break;
                case RESOURCE_ENTRY_CLASS:
                    for (ResourceInfo info : resourceInfoMap.values()) {
                        stringMap.put(info.getProductId(), info.getEntryClass());
                    }
                    break;
                case RESOURCE_NAME:
                    for (ResourceInfo info : resourceInfoMap.values()) {
                        stringMap.put(info.getProductId(), info.getResourceName());
                    }
                    break;
                case ALL_MATCH_RULE:
                    for (ProductInfo info : productInfoMap.values()) {
                        List<Communication> communicationList = info.getCommunications();
                        if (communicationList == null) {
                            continue;
                        }
                        for (Communication communication : communicationList) {
                            if (communication.getDiscoveryType() == discoveryType) {
                                stringMap.put(info.getProductId(), communication.getMatchRule());
                            }
                        }
                    }
                    break;
                default:
                    LogUtil.e(TAG, "invalid type");
                    break;
            }
            return stringMap;
        } finally {
            rLock.unlock();
        }
    }

    /**
     * Map form of getInteger(type, prdId, discoveryType). Product and resource fields work as in
     * getInteger(type). Communication fields are chosen by ordinal; the last matching
     * communication per product wins, and products without one are left out.
     */
    public Map<String, Integer> getInteger(ConfigKeyType type, int discoveryType) {
        rLock.lock();
        try {
            Map<String, Integer> integerMap = new HashMap<>();
            switch (type) {
                case ALL_CLOUD_REGISTER_TYPE:
                    for (ProductInfo info : productInfoMap.values()) {
                        integerMap.put(info.getProductId(), info.getRegisterType());
                    }
                    break;
                case ALL_BUSINESS_TYPE:
                    for (ProductInfo info : productInfoMap.values()) {
                        integerMap.put(info.getProductId(), info.getBusinessType());
                    }
                    break;
                case RESOURCE_PROTOCOL_TYPE:
                    for (ResourceInfo info : resourceInfoMap.values()) {
                        integerMap.put(info.getProductId(), info.getProtocolType());
                    }
                    break;
                case RESOURCE_PUBLISH_MODE:
                    for (ResourceInfo info : resourceInfoMap.values()) {
                        integerMap.put(info.getProductId(), info.getPublishMode());
                    }
                    break;
                case RESOURCE_SIZE:
                    for (ResourceInfo info : resourceInfoMap.values()) {
                        integerMap.put(info.getProductId(), info.getResourceSize());
                    }
                    break;
                // Same ordinal mapping as the per-product version: 6 data MTU, 7 match type, 10
                // pair type, 11 bind type, 15 device mode. It depends on the enum order staying
                // fixed.
                default:
                    // 通信相关的配置项按枚举序号区分
                    switch (type.ordinal()) {
                        case 6:
                            for (ProductInfo info : productInfoMap.values()) {
                                List<Communication> communicationList = info.getCommunications();
                                if (communicationList == null) {
                                    continue;
                                }
                                for (Communication communication : communicationList) {
                                    if (communication.getDiscoveryType() == discoveryType) {
                                        integerMap.put(info.getProductId(), communication.getDataMtu());
                                    }
                                }
                            }
                            break;
                        case 7:
                            for (ProductInfo info : productInfoMap.values()) {
                                List<Communication> communicationList = info.getCommunications();
                                if (communicationList == null) {
                                    continue;
                                }
                                for (Communication communication : communicationList) {
                                    if (communication.getDiscoveryType() == discoveryType) {
                                        integerMap.put(info.getProductId(), communication.getMatchType());
                                    }
                                }
                            }
                            break;
                        case 10:
                            for (ProductInfo info : productInfoMap.values()) {
                                List<Communication> communicationList = info.getCommunications();
                                if (communicationList == null) {
                                    continue;
                                }
                                for (Communication communication : communicationList) {
                                    if (communication.getDiscoveryType() == discoveryType) {
                                        integerMap.put(info.getProductId(), communication.getPairType());
                                    }
                                }
                            }
                            break;
                        case 11:
                            for (ProductInfo info : productInfoMap.values()) {
                                List<Communication> communicationList = info.getCommunications();
                                if (communicationList == null) {
                                    continue;
                                }
                                for (Communication communication : communicationList) {
                                    if (communication.getDiscoveryType() == discoveryType) {
                                        integerMap.put(info.getProductId(), communication.getBindType());
                                    }
                                }
                            }
                            break;
                        case 15:
                            for (ProductInfo info : productInfoMap.values()) {
                                List<Communication> communicationList = info.getCommunications();
                                if (communicationList == null) {
                                    continue;
                                }
                                for (Communication communication : communicationList) {
                                    if (communication.getDiscoveryType() == discoveryType) {
                                        integerMap.put(info.getProductId(), communication.getDeviceMode());
                                    }
                                }
                            }
                            break;
                        default:
                            LogUtil.e(TAG, "invalid type");
                            break;
                    }
                    break;
            }
            return integerMap;
        } finally {
            rLock.unlock();
        }
    }
}
