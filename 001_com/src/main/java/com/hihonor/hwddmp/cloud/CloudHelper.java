/*
 * Loads a cloud kit for each product from a downloaded dex file, initialises it, and caches kits
 * and their device controllers for reuse. getCloudKit checks the product cache first. On a miss,
 * loadCloudKit refreshes the config, downloadDex waits up to 3 s for a download, DexManager
 * supplies a class loader, the entry class named in the config is instantiated, and init hands it
 * a callback. Only a successful init callback puts the kit into productIdKitMap, so a kit whose
 * init fails, or has not yet succeeded when the map is read, yields null. getDevModel,
 * getDeviceController and isInitialized all resolve the kit through getCloudKit, and getCloudKit
 * and getDeviceController are synchronized on the singleton.
 */
package com.hihonor.hwddmp.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.cloud.api.CloudDeviceController;
import com.hihonor.hwddmp.cloud.api.InitCallback;
import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.dexmanage.DexManager;
import com.hihonor.hwddmp.download.DownloadServer;
import com.hihonor.hwddmp.resourcehttp.HttpsApi;
import com.hihonor.hwddmp.resourcehttp.HttpsCodeHandler;
import com.hihonor.hwddmp.resourcehttp.HttpsConfig;
import com.hihonor.hwddmp.resourcemanage.ResourceState;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.NetUtils;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;

public class CloudHelper {
    private static final String TAG = "CloudHelper";
    private static volatile CloudHelper instance;
    /**
     * Keyed by product id, and holds only kits whose init reported success through the callback
     * built in init.
     */
    private Map<String, CloudKit> productIdKitMap = new ConcurrentHashMap<>();
    /**
     * Keyed by the device model string alone, not by product id, so a model string maps to one
     * controller whichever product looked it up first.
     */
    private Map<String, CloudDeviceController> devModelControllerMap = new ConcurrentHashMap<>();
    /**
     * Upper bound, in milliseconds, for both the download wait and the kit init wait; a timeout is
     * not reported and the caller simply continues.
     */
    private static long MILLISECONDS_FOR_COUNT_DOWN_WAIT = 3000;
    private Context context;

    private static final String MIDEA_KIT_NAME = "com.hihonor.hwddmp.cloud.midea.MideaCloudKit";
    private static final String MIDEA = "midea";
    private static final String DATA = "data";
    private static final String CLIENT_ID = "clientId";
    private static final String CLIENTCODE = "clientCode";
    private static final String CLIENTSECRET = "clientSecret";
    private static final String CLOUD_CLIENT_URL = "/device/open/v1/partner/keyinfo";

    /**
     * Keeps the application context, which lives as long as the process, rather than whatever
     * context the first caller passed.
     */
    private CloudHelper(Context callerContext) {
        context = callerContext.getApplicationContext();
    }

    /**
     * Fetches a client id and secret from the key-info endpoint and passes them to preInit before
     * init. Returns false on missing HTTPS config or service, no network, a null body, or an IO or
     * JSON error. Returns true as soon as init has been called; whether init succeeded arrives
     * only through the callback.
     */
    private boolean MideaKitInit(CloudKit kit, InitCallback callback) {
        HttpsConfig httpsCfg = HttpsConfig.getInstance(context);
        if (httpsCfg == null) {
            LogUtil.e(TAG, "httpsCfg is null");
            return false;
        }
        httpsCfg.init();
        HttpsApi service = httpsCfg.getHttpsService();
        if (service == null) {
            LogUtil.e(TAG, "HttpsApi is null");
            return false;
        }
        boolean netAvailable = NetUtils.isNetworkAvailable(context);
        if (!netAvailable) {
            LogUtil.e(TAG, "network not available");
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            // The request body is the JSON object {"clientCode": "midea"}, posted with a UTF-8
            // JSON media type.
            jsonObject.put(CLIENTCODE, "midea");
            String jsonString = jsonObject.toString();
            ResponseBody okResp = HttpsCodeHandler.handleResponse(service.getResponse("/device/open/v1" + "/partner/keyinfo",
                RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), jsonString)).execute());
            if (okResp == null) {
                LogUtil.e(TAG, "body is null");
                return false;
            }
            String res = okResp.string();
            JSONObject json = new JSONObject(res);
            // The response must have the form {"data": {"clientId": ..., "clientSecret": ...}}; a
            // missing key makes getJSONObject or getString throw JSONException, which returns
            // false.
            JSONObject data = json.getJSONObject(DATA);
            String clientId = data.getString(CLIENT_ID);
            String clientSecret = data.getString(CLIENTSECRET);

            kit.preInit(context, clientId, clientSecret);

            kit.init(context, callback);
            okResp.close();
        } catch (IOException | JSONException e) {
            LogUtil.e(TAG, CommonHelpers.appendError(e, new StringBuilder("Exception:")));
            return false;
        }
        return true;
    }

    /**
     * Starts a download only when the dex state is NEED_DOWNLOAD or NEED_UPDATE. A non-zero return
     * from download means nothing was started, so there is no wait. Otherwise the method blocks
     * until handleDownloadResult releases the latch or 3 s pass, and then loadCloudKit carries on
     * with whatever dex is present.
     */
    private void downloadDex(String prodId) {
        LogUtil.i(TAG, new String[] {"downloadDex, productId: " + prodId});
        ResourceState resState = DexManager.getInstance(context).needUpdateDexFile(prodId);
        LogUtil.i(TAG, new String[] {"needUpdateDexFile, prodId:" + prodId + ", state:" + resState});

        if ((resState != ResourceState.NEED_DOWNLOAD && resState != ResourceState.NEED_UPDATE)) {
            return;
        }
        CountDownLatch countDownLatch = new CountDownLatch(1);
        int ret = DownloadServer.getInstance(context).download(
            CommonUtils.getCallingPackageName(context), prodId, resState,
            (resultProdId, resultState) -> handleDownloadResult(countDownLatch, resultProdId, resultState));
        if (ret != 0) {
            return;
        }
        try {
            // The await result is ignored, so a timeout and a release are handled the same way.
            countDownLatch.await(MILLISECONDS_FOR_COUNT_DOWN_WAIT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            LogUtil.e(TAG, "downloadServer, countDownLatch await InterruptedException: " + ex);
            return;
        }
    }

    /**
     * Double-checked locking on a volatile field. Only the first caller's context is used; later
     * contexts are ignored.
     */
    public static CloudHelper getInstance(Context callerContext) {
        if (instance == null) {
            synchronized (CloudHelper.class) {
                if (instance == null) {
                    instance = new CloudHelper(callerContext);
                }
            }
        }
        return instance;
    }

    /**
     * Runs the kit's init with a callback that caches the kit on success. On the key-fetching
     * branch init does not wait on the latch. On the other branch it blocks up to 3 s so that
     * getCloudKit can read the map right after.
     */
    private void init(final String productId, final CloudKit cloudKit) {
        LogUtil.i(TAG, new String[] {"init, productId: " + productId + ", cloudKit" + cloudKit});

        if (cloudKit == null) {
            LogUtil.e(TAG, "init failed, cloudKit is null");
            return;
        }
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        InitCallback initCallback = new InitCallback() {
            @Override
            public void onInitSuccess() {
                LogUtil.i(TAG, new String[] {"cloudKit init success, productId: " + productId});
                // This is the only place a kit enters productIdKitMap.
                productIdKitMap.put(productId, cloudKit);
                countDownLatch.countDown();
            }

            @Override
            public void onInitFail(String desc) {
                LogUtil.w(TAG, "cloudKit init failed, productId: " + productId + ", errMsg: " + desc);
                countDownLatch.countDown();
            }
        };
        // Reads the entry class name through SystemUtils.getMyContext() rather than the stored
        // context field.
        String classPath = ConfigJsonManager.getInstance(SystemUtils.getMyContext())
            .getString(ConfigKeyType.RESOURCE_ENTRY_CLASS, productId);
        // Only the entry class that matches the constant goes through the credential-fetching
        // init; all other kits are initialised directly.
        if (MIDEA_KIT_NAME.equals(classPath)) {
            MideaKitInit(cloudKit, initCallback);
        } else {
            cloudKit.init(context, initCallback);

            try {
                countDownLatch.await(MILLISECONDS_FOR_COUNT_DOWN_WAIT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                LogUtil.e(TAG, "cloudKit init failed: " + ex);
                return;
            }
        }
    }

    /**
     * Releases the download wait early for ALREADY_UPDATED and UPDATE_FAIL. Any other state is
     * only logged, so downloadDex keeps waiting until its timeout.
     */
    private static void handleDownloadResult(CountDownLatch countDownLatch, String prodId, ResourceState state) {
        LogUtil.w(TAG, "downloadServer onResult prodId:" + prodId + ", state:" + state);

        if (state == ResourceState.ALREADY_UPDATED || state == ResourceState.UPDATE_FAIL) {
            countDownLatch.countDown();
            return;
        }
        LogUtil.i(TAG, new String[] {"download failed, productId: " + prodId});
    }

    /**
     * Order matters. The config is refreshed first so the dex state and the entry class name are
     * current, and the download finishes or times out before loadDex reads the file.
     */
    private void loadCloudKit(String productId) {
        LogUtil.i(TAG, new String[] {"load cloudKit, productId: " + productId});
        ConfigJsonManager.getInstance(context).updateConfig();

        downloadDex(productId);

        ClassLoader loader = DexManager.getInstance(context).loadDex(productId);
        if (loader == null) {
            LogUtil.i(TAG, new String[] {"load cloudKit failed, dexClassLoader is null"});
            return;
        }
        String cloudKitClassName = ConfigJsonManager.getInstance(context)
            .getString(ConfigKeyType.RESOURCE_ENTRY_CLASS, productId);
        LogUtil.i(TAG, new String[] {"load cloudKit, cloudKitClassName: " + cloudKitClassName});

        CloudKit controllerKit;
        try {
            Class<?> clz = loader.loadClass(cloudKitClassName);
            // The entry class needs an accessible no-argument constructor; otherwise the exception
            // is logged and no kit is created.
            controllerKit = (CloudKit) clz.newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            LogUtil.e(TAG, "loadControllerKit error, " + e);
            return;
        }
        init(productId, controllerKit);
    }

    /**
     * On a cache hit, a kit that reports itself uninitialised is initialised again, and it is
     * returned even if that attempt fails. On a miss the kit is loaded, and the result is whatever
     * init left in the map, null if init failed or had not succeeded in time.
     */
    public synchronized CloudKit getCloudKit(String productId) {
        LogUtil.i(TAG, new String[] {"getCloudKit, productId: " + productId});

        if (productIdKitMap.containsKey(productId)) {
            CloudKit kit = productIdKitMap.get(productId);
            if (kit != null) {
                LogUtil.i(TAG, new String[] {
                    "cloudKit already exists, productId: " + productId + ", cloudKit: " + kit});
                if (!kit.isInitialized()) {
                    init(productId, kit);
                }
                return kit;
            }
        }
        loadCloudKit(productId);
        CloudKit newKit = productIdKitMap.get(productId);

        LogUtil.i(TAG, new String[] {
            "getCloudKit, productId: " + productId + ", cloudKit: " + newKit});
        return newKit;
    }

    /**
     * Resolves the kit, possibly loading it, and asks it for the model of the named device;
     * returns null when no kit is available.
     */
    public String getDevModel(String productId, String deviceName) {
        CloudKit kit = getCloudKit(productId);
        if (kit == null) {
            LogUtil.e(TAG, "controllerKit not loaded, productId: " + productId
                + ", deviceName: " + deviceName);
            return null;
        }
        String devModel = kit.getDevModel(deviceName);

        LogUtil.i(TAG, new String[] {
            "getDevModel, productId: " + productId + ", deviceName: " + deviceName + ", devModel: " + devModel
        });
        return devModel;
    }

    /**
     * Rejects an empty product id or model. A cached controller is returned only when both the kit
     * and the controller maps hold entries. Otherwise the kit is resolved through getCloudKit,
     * which is also synchronized on this instance and is reentrant here. The controller comes from
     * the kit and is cached only when it is non-null.
     */
    public synchronized CloudDeviceController getDeviceController(String productId, String devModel) {
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(devModel)) {
            LogUtil.e(TAG, "getDeviceController failed, invalid param, productId: " + productId + ", devModel: "
                + devModel);
            return null;
        }
        if (productIdKitMap.containsKey(productId) && devModelControllerMap.containsKey(devModel)) {
            CloudKit controllerKit = productIdKitMap.get(productId);
            CloudDeviceController controller = devModelControllerMap.get(devModel);
            if (controllerKit != null && controller != null) {
                LogUtil.i(TAG, new String[] {
                    "deviceController already exists, productId: " + productId + ", devModel: " + devModel
                        + ", cloudDeviceController: " + controller
                });

                if (!controllerKit.isInitialized()) {
                    init(productId, controllerKit);
                }
                return controller;
            }
        }
        CloudKit kit = getCloudKit(productId);
        if (kit == null) {
            LogUtil.e(TAG, "getDeviceController failed, productId: " + productId
                + ", cloudKit is null");
            return null;
        }
        CloudDeviceController cloudDeviceController = kit.getDeviceController(devModel);

        LogUtil.i(TAG, new String[] {
            "getDeviceController, productId: " + productId + ", devModel: " + devModel
                + ", cloudDeviceController: " + cloudDeviceController
        });
        // ConcurrentHashMap rejects null values
        if (cloudDeviceController != null) {
            devModelControllerMap.put(devModel, cloudDeviceController);
        }
        return cloudDeviceController;
    }

    /**
     * Resolving the kit can trigger a download and a load; false covers both a missing kit and one
     * that reports itself uninitialised.
     */
    public boolean isInitialized(String productId) {
        CloudKit kit = getCloudKit(productId);
        if (kit == null) {
            LogUtil.e(TAG, "cloudKit not loaded, productId: " + productId);
            return false;
        }
        boolean result = kit.isInitialized();
        LogUtil.i(TAG, new String[] {"judge initialization status, productId: " + productId
            + ", result: " + result});
        return result;
    }
}
