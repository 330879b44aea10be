/*
 * Loads a per-product measurement kit from a dex file, creates it and initializes it through
 * reflection, then hands out its device controller and device model. It also wraps health
 * callbacks so they forward to shelf callbacks. loadMeasureKit refreshes the config and, if
 * DexManager asks for it, downloads the dex and waits up to 3 s. load then builds a class loader,
 * creates the entry class named in the config and calls init. The shared maps productIdClassMap
 * and classObjMap are filled only when a kit reports init success, and isInitialized reads them
 * before asking the kit itself. Most entry points that load or init are synchronized on the
 * instance.
 */
package com.hihonor.hwddmp.health;

import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.deviceinfo.DeviceIdInterface;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.dexmanage.DexManager;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.ConnectType;
import com.hihonor.hwddmp.download.DownloadServer;
import com.hihonor.hwddmp.download.IDownloadListener;
import com.hihonor.hwddmp.health.api.HealthDeviceController;
import com.hihonor.hwddmp.health.callback.HealthDiscoveryCallback;
import com.hihonor.hwddmp.health.callback.HealthOperationCallback;
import com.hihonor.hwddmp.health.callback.HealthRequestCallback;
import com.hihonor.hwddmp.health.callback.InitCallback;
import com.hihonor.hwddmp.health.data.HealthDeviceInfo;
import com.hihonor.hwddmp.health.data.HealthDiscoverInfo;
import com.hihonor.hwddmp.protocolshelf.ShelfDiscoveryCallback;
import com.hihonor.hwddmp.protocolshelf.ShelfOperationCallback;
import com.hihonor.hwddmp.protocolshelf.ShelfRequestCallback;
import com.hihonor.hwddmp.resourcemanage.ResourceState;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide helper that keeps, for each product id, the loaded kit class, its single instance
 * and the cached controller.
 */
public class MeasureHelper {
    private static final String TAG = "HealthMeasureHelper";
    
    private static final String MEASURE_KIT_CLASSNAME = "com.hihonor.hwddmp.health.MeasureKit";
    
    /**
     * A node id must be exactly 12 characters so that it splits into 6 two-character MAC groups.
     */
    private static final int NODE_ID_LENTH = 12;
    
    private static final int BT_MAC_SPLIT_LENGTH = 6;
    
    /**
     * Upper bound in milliseconds for both the download wait and the init wait; neither wait
     * reports a timeout.
     */
    private static long MILLISECONDS_FOR_COUNT_DOWN_WAIT = 3_000;
    
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile MeasureHelper instance;
    
    private Context context;
    
    /**
     * Filled only by the two-argument getDeviceController, and only with non-null controllers.
     */
    private Map<String, HealthDeviceController> productIdControllerMap = new ConcurrentHashMap<>();
    
    /**
     * Written only by the init success callbacks, so a product id appears here only after its kit
     * has reported success.
     */
    private Map<String, Class<?>> productIdClassMap = new ConcurrentHashMap<>();
    
    /**
     * One kit instance per loaded class, written together with productIdClassMap on init success.
     */
    private Map<Class<?>, Object> classObjMap = new ConcurrentHashMap<>();
    
    /**
     * Holds the callback built by getInitCallback for each loaded kit class.
     */
    private Map<Class<?>, InitCallback> classInitCallbackMap = new ConcurrentHashMap<>();
    
    /**
     * Leaves context null.
     */
    public MeasureHelper() {
    }
    
    public MeasureHelper(Context context) {
        // Keeps the application context, not the caller's, because the instance lives for the
        // whole process.
        this.context = context.getApplicationContext();
    }
    
    /**
     * 获取MeasureHelper实例
     *
     * @param context Android上下文
     * @return MeasureHelper实例
     */
    public static MeasureHelper getInstance(Context context) {
        // The context passed on later calls is ignored once the instance exists.
        if (instance == null) {
            synchronized (MeasureHelper.class) {
                if (instance == null) {
                    instance = new MeasureHelper(context);
                }
            }
        }
        
        return instance;
    }
    
    /**
     * 获取设备信息
     *
     * @param nodeId 设备节点ID
     * @return 设备信息
     */
    public HealthDeviceInfo getHealthDeviceInfo(String nodeId) {
        DeviceInfo deviceInfo = getDeviceInfo(nodeId);
        if (deviceInfo == null) {
            LogUtil.e(TAG, "deviceInfo is null");
            // An empty info object is returned instead of null when the node id is empty or
            // unknown.
            return new HealthDeviceInfo();
        }
        
        // The MAC comes from the node id itself, not from the device record.
        return new HealthDeviceInfo(
                deviceInfo.getDeviceName(), getMac(nodeId), deviceInfo.getDeviceId(), deviceInfo.getProductId());
    }
    
    private DeviceInfo getDeviceInfo(String nodeId) {
        if (TextUtils.isEmpty(nodeId)) {
            LogUtil.e(TAG, "getDeviceInfo: invalid param");
            return null;
        }
        
        return DeviceIdInterface.getDeviceInfo(nodeId);
    }
    
    // Turns a 12-character node id into a colon separated MAC address
    private String getMac(String nodeId) {
        if (nodeId == null || nodeId.isEmpty()) {
            LogUtil.e(TAG, "nodeId null");
            return "";
        }
        
        // Any length other than 12 gives an empty string instead of a partial MAC.
        if (nodeId.length() != NODE_ID_LENTH) {
            LogUtil.e(TAG, "nodeId length err");
            return "";
        }
        
        String[] split = new String[BT_MAC_SPLIT_LENGTH];
        for (int i = 0; i < BT_MAC_SPLIT_LENGTH; i++) {
            // Takes character pairs 0-1, 2-3 and so on up to 10-11; for example, "001122AABBCC"
            // becomes "00:11:22:AA:BB:CC".
            split[i] = nodeId.substring(i * 2, (i + 1) * 2);
        }
        
        String mac = String.join(":", split);
        LogUtil.d(TAG, "device mac: " + mac);
        return mac;
    }
    
    /**
     * Works only for a product whose kit has already reported init success. It returns null when
     * no class or instance is recorded, or when the reflective call fails.
     */
    public synchronized String getDevModel(String productId, String deviceName) {
        LogUtil.i(TAG, "getDevModel, productId: " + productId + ", deviceName: " + deviceName);
        Class clazz = productIdClassMap.get(productId);
        if (clazz == null) {
            LogUtil.e(TAG, "getDevModel, clazz is null");
            return null;
        }
        
        Object measureKitObj = classObjMap.get(clazz);
        if (measureKitObj == null) {
            LogUtil.e(TAG, "getDevModel, measureKit is null");
            return null;
        }
        
        // Runs init again if the kit says it is no longer initialized; the outcome of init is not
        // checked before the call below.
        if (!isInitialized(productId)) {
            init(productId, measureKitObj, clazz);
        }
        
        try {
            // The kit must expose a public getDevModel(String) that returns a String.
            String devModel = (String) clazz.getMethod("getDevModel", String.class)
                    .invoke(measureKitObj, deviceName);
            LogUtil.i(TAG, "getDevModel, devModel: " + devModel);
            return devModel;
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            LogUtil.e(TAG, "getDevModel invoke failed: " + e);
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Plain lookup with no loading; it returns null until the two-argument overload has cached a
     * controller for this product.
     */
    public HealthDeviceController getDeviceController(String productId) {
        return productIdControllerMap.get(productId);
    }
    
    /**
     * On the first request for a product, it loads the kit and asks it for a controller. Later
     * requests return the cached controller after making sure the kit is still initialized.
     */
    public synchronized HealthDeviceController getDeviceController(String productId, String devModel) {
        if (productId == null || devModel == null) {
            LogUtil.e(TAG, "getDeviceController, invalid param");
            return null;
        }
        
        LogUtil.i(TAG, "get getDeviceController, productId: " + productId + ", devModel: " + devModel);
        if (!productIdControllerMap.containsKey(productId)) {
            // Download, class loading and init all happen here. If they fail, the lookup below
            // finds no class and null is returned.
            loadMeasureKit(productId);
            HealthDeviceController healthDeviceController = getHealthDeviceController(productId, devModel);
            LogUtil.i(TAG, "getDeviceController end, healthDeviceController: " + healthDeviceController);
            // Only a non-null result is cached, so a failed attempt is retried on the next call.
            if (healthDeviceController != null) {
                productIdControllerMap.put(productId, healthDeviceController);
            }
            LogUtil.i(TAG,
                    "getDeviceController, get(productId): " + productIdControllerMap.get(productId));
            return productIdControllerMap.get(productId);
        }
        // A controller is already cached; the kit is re-initialized if it reports otherwise, but
        // the same cached controller is returned.
        if (!isInitialized(productId)) {
            init(productId);
        }
        return productIdControllerMap.get(productId);
    }
    
    /**
     * Same lookup and re-init checks as getDevModel. The kit's getHealthDeviceController(String)
     * is asked for the controller that matches devModel.
     */
    private HealthDeviceController getHealthDeviceController(String productId, String devModel) {
        LogUtil.i(TAG, "getHealthDeviceController, productId: " + productId);
        Class clazz = productIdClassMap.get(productId);
        if (clazz == null) {
            LogUtil.e(TAG, "getHealthDeviceController, clazz is null");
            return null;
        }
        
        Object measureKitObj = classObjMap.get(clazz);
        if (measureKitObj == null) {
            LogUtil.e(TAG, "getHealthDeviceController, measureKit instance is null");
            return null;
        }
        
        if (!isInitialized(productId)) {
            init(productId, measureKitObj, clazz);
        }
        
        try {
            LogUtil.i(TAG, "getHealthDeviceController: measureKit: " + measureKitObj);
            return (HealthDeviceController) clazz.getMethod("getHealthDeviceController", String.class)
                    .invoke(measureKitObj, devModel);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            LogUtil.e(TAG, "MeasureKit isInitialized invoke failed: " + e);
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 加载健康协议
     *
     * @param productId 产品id
     */
    public synchronized void loadMeasureKit(String productId) {
        LogUtil.i(TAG, "loadMeasureKit, productId: " + productId);
        
        LogUtil.i(TAG, "update config");
        // The config is refreshed first so the entry class name read later in load comes from the
        // updated config.
        ConfigJsonManager.getInstance(context).updateConfig();
        LogUtil.i(TAG, "update config completed");
        
        ResourceState state = DexManager.getInstance(context).needUpdateDexFile(productId);
        LogUtil.i(TAG, "needUpdateDexFile, prodId: " + productId + ", state: " + state);
        // Only these two states start a download; any other state goes straight to the local load
        // at the end.
        if (state == ResourceState.NEED_DOWNLOAD || state == ResourceState.NEED_UPDATE) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            int downloadResult = DownloadServer.getInstance(context).download(CommonUtils.getCallingPackageName(context), productId, state, new
                    IDownloadListener() {
                        @Override
                        public void onResult(String prodId, ResourceState state) {
                            LogUtil.w(TAG, "downloadServer onResult prodId: " + prodId + ", state: " + state);
                            // Both ALREADY_UPDATED and UPDATE_FAIL release the waiter and try a
                            // load, so a failed update still tries whatever dex DexManager can
                            // load.
                            if (state == ResourceState.ALREADY_UPDATED || state == ResourceState.UPDATE_FAIL) {
                                // Counted down before the lock is taken. The waiting
                                // loadMeasureKit can then wake, and its own load runs first; this
                                // load then sees the kit initialized and returns early.
                                countDownLatch.countDown();
                                synchronized (MeasureHelper.this) {
                                    load(productId);
                                }
                            } else {
                                LogUtil.i(TAG, "download failed, productId: " + prodId);
                            }
                        }
                    });
            
            // The wait happens only when download returns 0; other return codes fall through to
            // the local load without waiting.
            if (downloadResult == 0) {
                try {
                    countDownLatch.await(MILLISECONDS_FOR_COUNT_DOWN_WAIT, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "downloadServer, countDownLatch await InterruptedException: " + e);
                    e.printStackTrace();
                }
            }
        }
        
        // Covers the cases with no download, a timed-out download and a rejected download. It also
        // avoids loading a second time when the callback has already initialized the kit.
        if (!isInitialized(productId)) {
            load(productId);
        }
    }
    
    /**
     * Builds the kit from the product's dex: class loader, entry class name from config, a new
     * instance, the stored callback, then init. Each failure logs and returns, leaving the maps
     * unchanged.
     */
    private void load(String productId) {
        ClassLoader dexClassLoader = DexManager.getInstance(context).loadDex(productId);
        if (dexClassLoader == null) {
            LogUtil.i(TAG, "load measureKit, dexClassLoader is null");
            return;
        }
        
        // Checked after the class loader is obtained, so a kit that is already initialized is not
        // created twice.
        if (isInitialized(productId)) {
            LogUtil.i(TAG, "load measureKit, already initialized");
            return;
        }
        
        String measureKitClassName = ConfigJsonManager.getInstance(context)
                .getString(ConfigKeyType.RESOURCE_ENTRY_CLASS, productId);
        
        LogUtil.i(TAG, "load MeasureKit, entry class: " + measureKitClassName);
        Class clazz = null;
        Object measureKit = null;
        try {
            clazz = dexClassLoader.loadClass(measureKitClassName);
            // The entry class needs an accessible no-argument constructor, or
            // InstantiationException or IllegalAccessException ends the load.
            measureKit = clazz.newInstance();
            LogUtil.i(TAG, "load measureKit, measureKit: " + measureKit);
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            LogUtil.e(TAG, "load measureKit failed: " + e);
            e.printStackTrace();
            return;
        }
        getInitCallback(productId, measureKit, clazz);
        // The maps are filled only if the kit calls onSuccess, so a failed init leaves the product
        // unregistered.
        init(productId, measureKit, clazz);
        // The result is only logged, not used.
        isInitialized(productId);
    }
    
    /**
     * Re-initializes a kit that is already registered, using the class and instance recorded for
     * the product.
     */
    private void init(String productId) {
        LogUtil.i(TAG, "init, productId: " + productId);
        Class clazz = productIdClassMap.get(productId);
        Object measureKit = classObjMap.get(clazz);
        
        init(productId, measureKit, clazz);
    }
    
    /**
     * Calls the kit's init(Context, InitCallback) and blocks for up to 3 s. On success, the
     * product-to-class and class-to-instance entries are recorded. A success that arrives after
     * the timeout still records them, just later.
     */
    private void init(String productId, Object measureKit, Class<?> clazz) {
        LogUtil.i(TAG, "init, measureKit" + measureKit);
        if (measureKit == null || clazz == null) {
            LogUtil.e(TAG, "init, invalid param");
            return;
        }
        
        // Counted down on success, on failure and on a reflective failure, so the caller waits the
        // full 3 s only when the kit never answers.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        InitCallback initCallback = new InitCallback() {
            @Override
            public void onSuccess() {
                LogUtil.i(TAG, "measureKit init success");
                productIdClassMap.put(productId, clazz);
                classObjMap.put(clazz, measureKit);
                countDownLatch.countDown();
            }
            
            @Override
            public void onFailed(String errMsg) {
                LogUtil.w(TAG, "measureKit init failed, productId: " + productId + ", errMsg: " + errMsg);
                countDownLatch.countDown();
            }
        };
        
        try {
            clazz.getMethod("init", Context.class, InitCallback.class).invoke(measureKit, context, initCallback);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            LogUtil.e(TAG, "measureKit init invoke failed: " + e);
            // Releases the latch at once, because no callback will come when the reflective call
            // itself failed.
            countDownLatch.countDown();
            e.printStackTrace();
        }
        
        try {
            // The await result is ignored; callers use isInitialized to find out whether init
            // worked.
            countDownLatch.await(MILLISECONDS_FOR_COUNT_DOWN_WAIT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LogUtil.e(TAG, "measureKit init failed: " + e);
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a callback that registers the class and instance on success, without a latch, and
     * stores it per class.
     */
    private void getInitCallback(String productId, Object measureKit, Class<?> clazz) {
        LogUtil.i(TAG, "getInitCallback, productId: " + productId);
        InitCallback initCallback = new InitCallback() {
            @Override
            public void onSuccess() {
                LogUtil.i(TAG, "measureKit init success");
                productIdClassMap.put(productId, clazz);
                classObjMap.put(clazz, measureKit);
            }
            
            @Override
            public void onFailed(String errMsg) {
                LogUtil.w(TAG, "measureKit init failed, productId: " + productId + ", errMsg: " + errMsg);
            }
        };
        
        classInitCallbackMap.put(clazz, initCallback);
    }
    
    /**
     * Returns true only when both maps hold entries for the product and the kit's own
     * isInitialized() returns true. Any gap or reflection failure gives false.
     */
    private boolean isInitialized(String productId) {
        LogUtil.i(TAG, "isInitialized, productId: " + productId);
        Class clazz = productIdClassMap.get(productId);
        if (clazz == null) {
            return false;
        }
        
        Object measureKit = classObjMap.get(clazz);
        if (measureKit == null) {
            return false;
        }
        
        try {
            boolean isInitialized = (Boolean) clazz.getMethod("isInitialized").invoke(measureKit);
            LogUtil.i(TAG, "isInitialized, result: " + isInitialized);
            return isInitialized;
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            LogUtil.e(TAG, "isInitialized invoke failed: " + e);
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Adapts health discovery events into shelf discovery events, tagging each found device with
     * the given product id and reporting results under subscribeId.
     */
    public HealthDiscoveryCallback getHealthDiscoveryCallback(ShelfDiscoveryCallback callback, int subscribeId, String productId) {
        return new HealthDiscoveryCallback() {
            @Override
            public void onDeviceFound(HealthDiscoverInfo healthDiscoverInfo) {
                // A device without an id hash is dropped, because the hash is required to build
                // the device record.
                if (healthDiscoverInfo == null || healthDiscoverInfo.getDevIdHash() == null) {
                    return;
                }
                
                LogUtil.i(TAG, "onDeviceFound, healthDiscoverInfo: " + healthDiscoverInfo);
                ArrayList<ConnectAddr> connectAddrList = new ArrayList<>();
                // The device gets a single address, tagged as a third-party SDK connection.
                connectAddrList.add(new ConnectAddr(ConnectType.THIRD_PART_SDK, healthDiscoverInfo.getAddress()));
                // Colons are removed; for example, "AA:BB:CC" becomes "AABBCC".
                String devIdHash = healthDiscoverInfo.getDevIdHash().replace(":", "");
                com.hihonor.hwddmp.discover.DeviceInfo deviceInfo = new com.hihonor.hwddmp.discover.DeviceInfo.Builder()
                        .setDeviceIdHash(devIdHash)
                        .setDeviceName(healthDiscoverInfo.getDeviceName())
                        .setConnectAddrs(connectAddrList)
                        .setProductId(productId)
                        .build();
                callback.onDeviceFound(deviceInfo);
            }
            
            @Override
            public void onDiscoverResult(int result, String info) {
                // A result of 0 means success; any other value is passed on as a failure together
                // with the info text.
                if (result == 0) {
                    LogUtil.i(TAG, "healthDiscovery, success");
                    callback.onDiscoverSuccess(subscribeId);
                } else {
                    LogUtil.w(TAG, "healthDiscovery, failed: " + info);
                    callback.onDiscoverFailed(subscribeId, info);
                }
            }
        };
    }
    
    /**
     * Forwards each operation event unchanged to the shelf callback.
     */
    public HealthOperationCallback getHealthOperationCallback(ShelfOperationCallback operationCallback) {
        return new HealthOperationCallback() {
            @Override
            public void onSuccess() {
                operationCallback.onSuccess();
            }
            
            @Override
            public void onProcess(int progress) {
                operationCallback.onProcess(progress);
            }
            
            @Override
            public void onFailure(String code, String failReason) {
                operationCallback.onFailure(code, failReason);
            }
        };
    }
    
    /**
     * Forwards the request result string unchanged.
     */
    public HealthRequestCallback getHealthRequestCallback(ShelfRequestCallback requestCallback) {
        return new HealthRequestCallback() {
            @Override
            public void onRequestResult(String result) {
                requestCallback.onRequestResult(result);
            }
        };
    }
}
