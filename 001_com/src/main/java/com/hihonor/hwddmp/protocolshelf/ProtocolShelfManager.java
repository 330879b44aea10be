/*
 * Routes device operations (discovery, verification, configuration, deletion, cloud binding and
 * config-info requests) to per-category device managers, chosen by a shelf-type string such as
 * "health", "print", "control", "matter" or "cloud". One instance, built lazily on the application
 * context, is shared by all callers. Before discovery it asks DexManager whether the product's dex
 * file needs a download, and waits briefly for that download. Config-info requests look up the
 * shelf type in configuration by product id, and for cloud products may handle near-confirm BLE
 * scanning here before handing over to the cloud manager. Failures go back through the callbacks,
 * either as JSON with "code" and "msg" fields or as verify-fail messages.
 */
package com.hihonor.hwddmp.protocolshelf;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.hwddmp.cloud.CloudShelfDeviceManager;
import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.control.ControlDeviceManager;
import com.hihonor.hwddmp.control.utils.BleScanUtils;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.dexmanage.DexManager;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.hwddmp.download.DownloadServer;
import com.hihonor.hwddmp.download.IDownloadListener;
import com.hihonor.hwddmp.health.HealthDeviceManager;
import com.hihonor.hwddmp.matter.MatterDeviceManager;
import com.hihonor.hwddmp.printer.PrinterDeviceCommonManager;
import com.hihonor.hwddmp.resourcemanage.ResourceState;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CallbackDispatcher;
import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

public class ProtocolShelfManager {

    private static final String TAG = "ProtocolShelfManager";

    /**
     * Evaluates to 120000 and is passed as the timeout argument of the RSSI filter scan started in
     * handleNearConfirm.
     */
    private static final int DEFAULT_CONFIRM_TIMEOUT = 2 * 60 * 1000;

    /**
     * Written into the "code" field of the failure JSON that getConfigInfo sends for unparsable
     * input or a shelf type that is not "cloud".
     */
    private static final int ERROR_PARAM_INVALID = 5;

    /**
     * Volatile so that the double-checked locking in getInstance never lets another thread see a
     * partly constructed instance.
     */
    private static volatile ProtocolShelfManager instance;

    private Context context;

    private ProtocolShelfManager(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking. Only the first call's context is used, and later contexts are
     * ignored. A null context on that first call throws NullPointerException at
     * getApplicationContext.
     */
    public static ProtocolShelfManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ProtocolShelfManager.class) {
                if (instance == null) {
                    // Keeps the application context rather than the caller's context, so the
                    // singleton does not hold on to a shorter-lived component.
                    instance = new ProtocolShelfManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Returns -1 for invalid parameters, for "sport" and for unknown types, including "matter".
     * Otherwise it returns whatever the chosen manager's startDiscovery returns.
     */
    public int startDiscovery(String shelfType, SubscribeInfo subInfo, ShelfDiscoveryCallback callback) {
        int intResult = -1;
        if (TextUtils.isEmpty(shelfType) || (subInfo == null) || (callback == null)) {
            LogUtil.e(TAG, "invalid param");
            return intResult;
        }

        // 1. 拿到产品的model
        String productId = subInfo.getProductId();
        LogUtil.i(TAG, new String[]{TextBuilders.concatString("load MeasureKit, productId: ", productId)});

        // 2. 检测dex包并更新
        ResourceState needUpdate = DexManager.getInstance(context)
            .needUpdateDexFile(productId);
        LogUtil.w(TAG, "needUpdateDexFile, prodId:" + productId + ", state:" + needUpdate);
        // The latch is released only when the listener reports ALREADY_UPDATED or UPDATE_FAIL. Any
        // other state just logs, and the await below then ends by timeout.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        if (needUpdate == ResourceState.NEED_DOWNLOAD || needUpdate == ResourceState.NEED_UPDATE) {
            int result = DownloadServer.getInstance(context)
                .download(CommonUtils.getCallingPackageName(context),
                    productId, needUpdate, new IDownloadListener() {
                        @Override
                        public void onResult(String productModel, ResourceState state) {
                            LogUtil.w(TAG, "downloadServer onResult prodId:" + productModel + ", state:" + state);
                            if (state == ResourceState.ALREADY_UPDATED
                                || state == ResourceState.UPDATE_FAIL) {
                                countDownLatch.countDown();
                            } else {
                                LogUtil.i(TAG, new String[]{
                                    TextBuilders.concatString("download failed, productId: ", productModel)});
                            }
                        }
                    });
            // Waits only if the download request returned 0. The wait is capped at 3000 ms and its
            // result is ignored, so discovery always goes ahead, even if the download has not
            // finished.
            if (result == 0) {
                try {
                    countDownLatch.await(3000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // 3.加载动态仓并开始发现
        if ("sport".equals(shelfType)) {
            LogUtil.w(TAG, "No device currently in use, please check");
        } else if ("health".equals(shelfType)) {
            intResult = HealthDeviceManager.getInstance(context)
                .startDiscovery(subInfo, callback);
        } else if ("print".equals(shelfType)) {
            intResult = PrinterDeviceCommonManager.getInstance(context)
                .startDiscovery(subInfo, callback);
        } else if ("control".equals(shelfType)) {
            intResult = ControlDeviceManager.getInstance()
                .startDiscovery(subInfo, callback);
        } else {
            LogUtil.e(TAG, TextBuilders.concatString("invalid shelfType:", shelfType));
        }
        return intResult;
    }

    /**
     * Uses the same dispatch as startDiscovery. It returns -1 for invalid parameters, "sport" or
     * an unknown type; otherwise it returns the manager's result.
     */
    public int stopDiscovery(String shelfType, SubscribeInfo subInfo) {
        if (TextUtils.isEmpty(shelfType) || (subInfo == null)) {
            LogUtil.e(TAG, "invalid param");
            return -1;
        }
        if ("sport".equals(shelfType)) {
            LogUtil.w(TAG, "No device currently in use, please check");
            return -1;
        } else if ("health".equals(shelfType)) {
            return HealthDeviceManager.getInstance(context).stopDiscovery(subInfo);
        } else if ("print".equals(shelfType)) {
            return PrinterDeviceCommonManager.getInstance(context).stopDiscovery(subInfo);
        } else if ("control".equals(shelfType)) {
            // The control manager takes a second argument, which is passed as null here.
            return ControlDeviceManager.getInstance().stopDiscovery(subInfo, null);
        } else {
            LogUtil.e(TAG, TextBuilders.concatString("invalid shelfType:", shelfType));
            return -1;
        }
    }

    /**
     * Reports nothing through its return value. The "sport" and unknown-type cases call
     * onDeviceVerifyFail, while invalid parameters only log and never call the callback. Unlike
     * discovery, "matter" is supported here. connectParam is not checked and is passed on as
     * given.
     */
    public void verifyDevice(String shelfType, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo,
        String connectParam, ShelfVerifyCallback verifyCallback) {
        if (TextUtils.isEmpty(shelfType) || (deviceInfo == null) || (verifyCallback == null)) {
            LogUtil.e(TAG, "invalid param");
            return;
        }
        if ("sport".equals(shelfType)) {
            notifyVerifyFail(verifyCallback, "No device currently in use, please check");
            LogUtil.w(TAG, "No device currently in use, please check");
        } else if ("health".equals(shelfType)) {
            HealthDeviceManager.getInstance(context).verifyDevice(deviceInfo, connectParam, verifyCallback);
        } else if ("print".equals(shelfType)) {
            PrinterDeviceCommonManager.getInstance(context)
                .verifyDevice(deviceInfo, connectParam, verifyCallback);
        } else if ("control".equals(shelfType)) {
            ControlDeviceManager.getInstance().verifyDevice(deviceInfo, connectParam, verifyCallback);
        } else if ("matter".equals(shelfType)) {
            MatterDeviceManager.getInstance(context).verifyDevice(deviceInfo, connectParam, verifyCallback);
        } else {
            notifyVerifyFail(verifyCallback, TextBuilders.concatString("invalid shelfType:", shelfType));
            LogUtil.e(TAG, TextBuilders.concatString("invalid shelfType:", shelfType));
        }
    }

    /**
     * shelfType is not validated, so a null or empty value falls through to the invalid-type log.
     * For "sport" and unknown types only a log is written, and the callback is never invoked.
     */
    public void configDevice(String shelfType, String deviceId,
        String connectParam, ShelfOperationCallback callback) {
        if ((deviceId == null) || (callback == null)) {
            LogUtil.e(TAG, "configDevice fail for input null");
            return;
        }

        if ("sport".equals(shelfType)) {
            LogUtil.w(TAG, "No device currently in use, please check");
            return;
        } else if ("health".equals(shelfType)) {
            Log.i(TAG, "config device protocolshelf health");
            HealthDeviceManager.getInstance(context).configDevice(deviceId, connectParam, callback);
        } else if ("print".equals(shelfType)) {
            Log.i(TAG, "config device protocolshelf printer");
            PrinterDeviceCommonManager.getInstance(context).configDevice(deviceId, connectParam, callback);
        } else if ("cloud".equals(shelfType)) {
            Log.i(TAG, "config device protocolshelf cloud");
            // The cloud manager receives only connectParam; deviceId is checked for null above but
            // not forwarded.
            CloudShelfDeviceManager.getInstance(context).configDevice(connectParam, callback);
        } else if ("control".equals(shelfType)) {
            Log.i(TAG, "config device protocolShelf control");
            ControlDeviceManager.getInstance().configDevice(deviceId, connectParam, callback);
        } else {
            LogUtil.e(TAG, TextBuilders.concatString("invalid shelfType:", shelfType));
        }
    }

    //Matter设备删除入口
    public void deleteDevice(String shelfType, String deviceId, ShelfRequestCallback callback) {
        if ((deviceId == null) || (callback == null)) {
            LogUtil.e(TAG, "deleteDevice fail for input null");
            return;
        }
        MatterDeviceManager.getInstance(context).deleteDevice(deviceId, callback);
    }

    /**
     * Only productId is checked for null; deviceId, sn and connectParam are forwarded unchecked.
     */
    public void bindCloudDevice(String productId, String deviceId, String sn, String connectParam) {
        if (productId == null) {
            LogUtil.e(TAG, "bindCloudDevice fail for productId null");
            return;
        }
        CloudShelfDeviceManager.getInstance(context)
            .bindDevice(productId, deviceId, sn, connectParam);
    }

    public void stopCloudConfig(String productId, String deviceId) {
        if (productId == null) {
            LogUtil.e(TAG, "stopCloudConfig fail for productId null");
            return;
        }
        CloudShelfDeviceManager.getInstance(context).stopConfig(productId, deviceId);
    }

    /**
     * Parses infoJsonStr to get productId; optString yields an empty string when the key is
     * missing. The shelf type for that product then comes from configuration. Only "cloud" goes
     * on: if handleNearConfirm reports the request as handled it stops there, otherwise the
     * original string goes to the cloud manager. Any other type gets a code 5 failure.
     */
    public void getConfigInfo(int mPickCode, String infoJsonStr, ShelfRequestCallback callback) {
        JSONObject jsonObj;
        String productId;
        String shelfType;
        try {
            jsonObj = new JSONObject(infoJsonStr);
            productId = jsonObj.optString("productId");
        } catch (JSONException e) {
            notifyGetConfigFail(ERROR_PARAM_INVALID,
                ExceptionFormatter.format(e, new StringBuilder("getConfigInfo json failed:")), callback);
            return;
        }
        shelfType = ConfigJsonManager.getInstance(context)
            .getString(ConfigKeyType.ALL_PROTOCOL_SHELF_TYPE, productId);
        if ("cloud".equals(shelfType)) {
            // The manager is fetched before handleNearConfirm runs, even though it is used only
            // when that call returns false.
            CloudShelfDeviceManager cloudShelfDeviceManager = CloudShelfDeviceManager.getInstance(context);
            boolean flag = handleNearConfirm(mPickCode, jsonObj, callback, productId);
            if (!flag) {
                cloudShelfDeviceManager.getConfigInfo(mPickCode, infoJsonStr, callback);
            }
        } else {
            notifyGetConfigFail(ERROR_PARAM_INVALID, TextBuilders.concatString("invalid shelfType:", shelfType),
                callback);
        }
    }

    /**
     * Returns true when this method has already answered the callback or started a scan, and false
     * when the cloud manager should take the request. Pick code 20001 is handled only when
     * confirmPhase is "1". Pick code 10002 is handled only when confirmType is "2". Every other
     * pick code returns false.
     */
    private boolean handleNearConfirm(int mPickCode, JSONObject jsonObj, ShelfRequestCallback callback, String productId) {
        boolean flag = false;
        if (mPickCode == 20001) {
            String confirmPhase = jsonObj.optString("confirmPhase");
            if ("1".equals(confirmPhase)) {
                // Stops the near-confirm scan and reports success at once; for other confirmPhase
                // values with 20001 the cloud manager handles the request.
                BleScanUtils.INSTRANCE.stopNearConfirmScan();
                callback.onRequestResult(BleScanUtils.INSTRANCE.creatNearConfirmResult(0, "stop success", "0"));
                flag = true;
            }
        } else if (mPickCode == 10002) {
            String uniqueId = jsonObj.optString("uniqueId");
            String confirmType = jsonObj.optString("confirmType");
            // optString never returns null, so a missing confirmType is read as an empty string
            // and the request is left to the cloud manager.
            if (!confirmType.equals("2")) {
                flag = false;
                return flag;
            }
            // These four settings are read per product through SystemUtils.getMyContext() rather
            // than the stored context; -1 marks a value that is not configured.
            int rssiDiff = ConfigJsonManager.getInstance(SystemUtils.getMyContext())
                    .getInteger(ConfigKeyType.DEVICE_CONFIRM_RSSI_DIFF, productId);
            int foundThreshold = ConfigJsonManager.getInstance(SystemUtils.getMyContext())
                    .getInteger(ConfigKeyType.DEVICE_RSSI_REFERENCE, productId);
            int sampleScanMode = ConfigJsonManager.getInstance(SystemUtils.getMyContext())
                    .getInteger(ConfigKeyType.DEVICE_CONFIRM_SCAN_MODE, productId);
            int samplingNum = ConfigJsonManager.getInstance(SystemUtils.getMyContext())
                    .getInteger(ConfigKeyType.DEVICE_CONFIRM_SCAN_SAMPLING_NUM, productId);
            // If any of the four settings is -1, the callback gets a "pro is null" result with
            // status "6", and true is returned so that the cloud manager is not called.
            if (rssiDiff == -1 || foundThreshold == -1 || sampleScanMode == -1 || samplingNum == -1) {
                callback.onRequestResult(BleScanUtils.INSTRANCE.creatNearConfirmResult(0, "pro is null", "6"));
                flag = true;
                return flag;
            }
            LogUtil.i(TAG, new String[]{"confirmType" + confirmType + "deviceConfirmRssiDiff" + rssiDiff
                + "deviceFoundRssiThreshold" + foundThreshold});
            // The filter threshold is the sum of the two RSSI settings; for example, rssiDiff 10
            // and foundThreshold -70 give -60. The scan result reaches the original callback
            // through the CallbackDispatcher wrapper.
            BleScanUtils.INSTRANCE.bTRssiFilter(uniqueId, rssiDiff + foundThreshold, DEFAULT_CONFIRM_TIMEOUT,
                samplingNum, sampleScanMode, context, new CallbackDispatcher(4, callback));
            flag = true;
        }
        return flag;
    }

    /**
     * Sends {"code": errorCode, "msg": errorMsg} as a string. A null callback is only logged, so
     * callers may pass one without checking.
     */
    private void notifyGetConfigFail(int errorCode, String errorMsg, ShelfRequestCallback callback) {
        LogUtil.e(TAG, TextBuilders.concatString("notifyGetConfigFail", errorMsg));
        if (callback == null) {
            LogUtil.e(TAG, "notifyGetConfigFail callback is null");
            return;
        }
        JSONObject fail = new JSONObject();
        try {
            fail.put("code", errorCode);
            fail.put("msg", errorMsg);
            callback.onRequestResult(fail.toString());
        } catch (JSONException e) {
            LogUtil.e(TAG, ExceptionFormatter.format(e, new StringBuilder("notifyGetConfigFail json failed:")));
        }
    }

    /**
     * Calls onDeviceVerifyFail with the message when a callback exists; otherwise it only logs the
     * message.
     */
    private void notifyVerifyFail(ShelfVerifyCallback callback, String errorMsg) {
        if (callback != null) {
            LogUtil.i(TAG, new String[]{TextBuilders.concatString("notifyVerifyFail:", errorMsg)});
            callback.onDeviceVerifyFail(errorMsg);
        } else {
            LogUtil.e(TAG, TextBuilders.concatString("notifyVerifyFail callback null:", errorMsg));
        }
    }

    /**
     * Calls onDeviceVerifyPass only when both callback and deviceInfo are non-null; otherwise it
     * only logs.
     */
    private void notifyVerifyPass(ShelfVerifyCallback callback, DeviceInfo deviceInfo) {
        if ((callback == null) || (deviceInfo == null)) {
            LogUtil.i(TAG, new String[]{"notifyAuthPass:callback is null or device info is null"});
        } else {
            LogUtil.i(TAG, new String[]{"notifyVerifyPass"});
            callback.onDeviceVerifyPass(deviceInfo);
        }
    }

}
