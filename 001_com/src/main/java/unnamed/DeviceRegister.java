/*
 * Registers devices with a cloud device-management service and keeps this app's own device
 * connected to it over CloudLink. Cloud requests in this class go through deviceStore.request as a
 * Bundle, and each JSON reply counts as success only when errorCode is "0". selfRegister either
 * reuses stored credentials for the same account or runs apply, challenge and register.
 * connectToCloud then connects at once, or parks the credentials until CloudLinkListener reports
 * the service ready. Outcomes reach the selfRegister listener as JSON, with success reported by
 * connectComplete from authInfo, while doRegister and bindDeviceApply use an IOperationCallback. A
 * code-4 connection loss runs refreshSecret on a new thread, which reconnects.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.clouddevicemanager.dfx.FaultType;
import com.hihonor.clouddevicemanager.service.IOperationCallback;
import com.hihonor.clouddevicemanager.service.IRequestCallback;
import com.hihonor.hwddmp.client.DeviceManager;
import com.hihonor.hwddmp.cloudlink.ActionCallback;
import com.hihonor.hwddmp.cloudlink.CloudLink;
import com.hihonor.hwddmp.cloudlink.CloudLinkCallback;
import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.ddmpdfx.BigDataErrorCodeMapper;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.deviceinfo.DeviceIdInterface;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.dexmanage.LocalResourceManager;
import com.hihonor.hwddmp.discover.IgnoredSsidManager;
import com.hihonor.hwddmp.matter.MatterDeviceManager;
import com.hihonor.hwddmp.matter.model.MatterNocRequest;
import com.hihonor.hwddmp.resourceenv.ResourceEnvConfig;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceRegister {
    private static final String TAG = "DeviceRegister";
    /**
     * Guards only the first construction in getInstance; the volatile instance field lets callers
     * skip the lock once an instance exists.
     */
    private static final Object INSTANCE_LOCK = new Object();
    /**
     * Guards cloudLinkReady, needConnect and the three pending credential fields. connectToCloud
     * writes them on a caller thread and CloudLinkListener reads them on a binder callback.
     * Holding the lock over both the readiness check and the parking step means a request cannot
     * be parked just after onServiceConnected has already looked for pending work.
     */
    private static final Object CLOUD_LINK_LOCK = new Object();
    /**
     * Cleared by onDestroy, so the next getInstance builds a fresh object that binds both services
     * again.
     */
    private static volatile DeviceRegister instance;
    /**
     * True between CloudLinkListener.onServiceConnected and onServiceDisconnected; while false,
     * connectToCloud only parks its credentials.
     */
    private boolean cloudLinkReady = false;
    /**
     * Set when connectToCloud ran before the CloudLink service was bound. Cleared once connect is
     * issued, either directly or from onServiceConnected.
     */
    private boolean needConnect = false;
    /**
     * Credentials parked by connectToCloud while the service is not ready and consumed by
     * onServiceConnected. They are not cleared after use, only overwritten by the next parked
     * request.
     */
    private String pendingDevSecretKey = "";
    private String pendingDevId = "";
    private String pendingSecret = "";
    /**
     * Callback of the latest doRegister or bindDeviceApply call. Each call overwrites it before
     * notifying, so overlapping calls share whichever callback was stored last.
     */
    private IOperationCallback registerCallback = null;
    /**
     * Set only by selfRegister, but also used for results that arrive later: connectToCloud
     * faults, refreshSecret outcomes, and CloudLinkListener and MqttConnectCallback reports. While
     * it is null, notifyOperationResult only logs those reports.
     */
    private IRequestCallback resultListener = null;
    private Context context;
    private DeviceManager deviceManager;
    private CloudLink cloudLink;
    private CloudOperation deviceStore;
    /**
     * JSON handed to resultListener when connectComplete fires: the register response, the output
     * of buildLocalDevInfo, or the secret refresh response. It starts empty, and
     * notifyOperationResult drops empty strings, so a completion before any of these is set
     * notifies nobody.
     */
    private String authInfo = "";
    /**
     * Also stops a second code-4 connection loss from starting another RefreshSecretTask while one
     * is marked as running. connectComplete clears it, and so do the other connectionLost
     * branches.
     */
    private AtomicBoolean connecting; //  true tag for connecting state
    /**
     * Only stored and returned through setListener and getListener in this class.
     */
    private IRequestCallback listener = null;
    /**
     * Roles this device holds. Restored from deviceStore at construction and saved back after each
     * change, so it survives restarts.
     */
    private RoleHolder roleRecord;
    /**
     * Worker thread whose Handler runs ActivityCallbackRunnable after a successful MQTT connect;
     * quitSafely in onDestroy ends it.
     */
    private HandlerThread workerThread;
    private Handler handler;
    /**
     * Product id sent with pki_auth in selfRegister. It is volatile so that a value written by
     * setPkiPrdId on one thread is read by selfRegister on another.
     */
    private volatile String pkiPrdId = "N001";

    /**
     * Roles are restored before any method can read roleRecord. Both service bindings are only
     * started here, so CloudLink becomes usable later, in CloudLinkListener.onServiceConnected,
     * not when the constructor returns.
     */
    private DeviceRegister(Context context) {
        this.context = context;
        roleRecord = new RoleHolder();
        deviceStore = CloudOperation.getInstance(context);
        deviceStore.restoreRole(roleRecord);
        connecting = new AtomicBoolean(false);
        deviceManager = new DeviceManager(this.context, new DeviceManagerListener());
        deviceManager.bindDevMonitor();
        cloudLink = new CloudLink(this.context, AppIdentityUtils.getAppPackage(this.context) + ".MagicLink",
                new CloudLinkListener());
        cloudLink.bindCloudLink();
        workerThread = new HandlerThread(TAG);
        workerThread.start();
        // The Handler is tied to the worker looper, so runnables posted by MqttConnectCallback run
        // on that thread and not on the binder thread that delivered the callback.
        handler = new Handler(workerThread.getLooper());
    }

    /**
     * Double-checked locking over the volatile field. The context is used only when the instance
     * is created; later calls return the existing object whatever context they pass.
     */
    public static DeviceRegister getInstance(Context context) {
        if (instance == null) {
            synchronized (INSTANCE_LOCK) {
                if (instance == null) {
                    instance = new DeviceRegister(context);
                }
            }
        }
        return instance;
    }

    /**
     * Calls onSuccess, then onSuccessResponse with the raw cloud JSON. A RemoteException from the
     * remote side is logged and swallowed, so the caller's flow carries on; a null callback is
     * only logged.
     */
    private static void notifyOperationSuccess(IOperationCallback callback, String jsonStr) {
        if (callback == null) {
            LogUtil.e(TAG, "notifyOperationSuccess callback null");
            return;
        }
        try {
            callback.onSuccess();
            callback.onSuccessResponse(jsonStr);
        } catch (RemoteException exception) {
            LogUtil.e(TAG, ExceptionFormatter.formatRemoteException(exception,
                    new StringBuilder("notifyOperationSuccess exception:")));
        }
    }

    /**
     * Passes the error code and the failure text, usually the raw cloud response, to onFailure; a
     * null callback or a RemoteException is only logged.
     */
    private static void notifyOperationFail(IOperationCallback callback, String errorCode, String failReason) {
        if (callback == null) {
            LogUtil.e(TAG, "notifyOperationFail callback null");
            return;
        }
        try {
            callback.onFailure(errorCode, failReason);
        } catch (RemoteException exception) {
            LogUtil.e(TAG, ExceptionFormatter.formatRemoteException(exception,
                    new StringBuilder("notifyOperationFail exception:")));
        }
    }

    /**
     * Single outlet for IRequestCallback results. Besides a null callback, an empty or null string
     * is dropped: for example, connectComplete with authInfo still "" sends nothing.
     */
    private static void notifyOperationResult(IRequestCallback callback, String jsonStr) {
        if (callback == null) {
            LogUtil.e(TAG, "notifyOperationResult callback null");
            return;
        }
        if (TextUtils.isEmpty(jsonStr)) {
            LogUtil.e(TAG, "notifyOperationResult reason null");
            return;
        }
        try {
            callback.onRequestResult(jsonStr);
        } catch (RemoteException exception) {
            LogUtil.e(TAG, ExceptionFormatter.formatRemoteException(exception,
                    new StringBuilder("notifyOperationResult exception:")));
        }
    }

    /**
     * Two-step secret renewal for the registered device, run on a thread started from
     * RefreshSecretTask: a challenge with usage 1, then a secret refresh. A non-zero errorCode at
     * either step forwards the raw response to resultListener and stops. A reply that is not JSON
     * forwards a fault JSON instead. On success the refresh response becomes authInfo, and
     * connectToCloud reads the credentials from deviceStore again.
     */
    static void refreshSecret(DeviceRegister instance) {
        final FaultType faultType = FaultType.JSONOBJECT_EXCEPTION_FAULT;
        // first request for sn2
        Bundle bundle = new Bundle();
        bundle.putString("operationType", "/device/mgmt/v1/register/challenge");
        bundle.putInt("usage", 1);
        // Registration challenges take regId from the apply step, but this refresh challenge uses
        // the stored device id as regId.
        bundle.putString("regId", instance.deviceStore.getDeviceInfo("ivDevId", "devId"));
        // sn1 is a fresh random value built from 8 bytes and encoded by CryptoUtils; only its
        // masked form is logged.
        String sn1 = CryptoUtils.encode(CryptoUtils.generateRandom(8));

        LogUtil.i(TAG, "refreshSecret sn1:" + AppIdentityUtils.maskString(sn1));
        bundle.putString("sn1", sn1);
        String refreshResult = instance.deviceStore.request(bundle);
        try {
            JSONObject jsonRes = new JSONObject(refreshResult);
            String errorCode = jsonRes.optString("errorCode", "");
            if (!"0".equals(errorCode)) {
                // Error 160002 from the challenge also clears the stored configuration before the
                // response is forwarded.
                if ("160002".equals(errorCode)) {
                    instance.deviceStore.clearConfig();
                }
                notifyOperationResult(instance.resultListener, refreshResult);
                return;
            }
        } catch (JSONException exception) {
            LogUtil.e(TAG, ExceptionFormatter.formatJsonException(exception,
                    new StringBuilder("refreshSecret CHALLENGE JSONException:")));
            // A reply that is not JSON is replaced by a fault JSON, so the listener gets parseable
            // text rather than the raw reply.
            refreshResult = CloudHelper.buildFaultJson(faultType, "DeviceRegister", "challenge_refresh");
            notifyOperationResult(instance.resultListener, refreshResult);
            return;
        }

        // second request for new secret
        bundle = new Bundle();
        bundle.putString("operationType", "/device/mgmt/v1/secret/refresh");
        refreshResult = instance.deviceStore.request(bundle);
        try {
            JSONObject jsonRes = new JSONObject(refreshResult);
            String errorCode = jsonRes.optString("errorCode", "");
            if (!"0".equals(errorCode)) {
                notifyOperationResult(instance.resultListener, refreshResult);
                return;
            }
        } catch (JSONException exception) {
            LogUtil.e(TAG, ExceptionFormatter.formatJsonException(exception,
                    new StringBuilder("refreshSecret JSONException:")));
            refreshResult = CloudHelper.buildFaultJson(faultType, "DeviceRegister", "secret_refresh");
            notifyOperationResult(instance.resultListener, refreshResult);
            return;
        }
        LogUtil.i(TAG, "refreshSecret connect");
        // Stored first so that a later connectComplete reports this refresh response to
        // resultListener.
        instance.authInfo = refreshResult;
        instance.connectToCloud();
    }

    /**
     * Turns one cloud device JSON into a fixed set of fields, defaulting missing strings to "" and
     * status and devType to -1. Returns null when devId is empty, when it equals expDevId (the
     * local device), or when the input is not JSON. Example: {"devId":"a","prdId":"p"} with
     * expDevId "b" yields devId a, prdId p, status -1, devType -1 and empty strings elsewhere.
     */
    private String buildDevInfo(String expDevId, String model, boolean shouldCreateRes) {
        try {
            JSONObject jsRes = new JSONObject(model);
            String aim = jsRes.optString("devId", "");
            if (TextUtils.isEmpty(aim)) {
                LogUtil.e(TAG, "buildDevInfo exist invalid device");
                return null;
            }

            if (aim.equals(expDevId)) {
                LogUtil.e(TAG, "buildDevInfo local device");
                return null;
            }
            String prdId = jsRes.optString("prdId", "");

            JSONObject jsResult = new JSONObject();
            // getString cannot fail on a missing key here, because an empty devId has already
            // returned null above.
            jsResult.put("devId", jsRes.getString("devId"));
            jsResult.put("prdId", prdId);
            jsResult.put("authcodeId", jsRes.optString("authcodeId", ""));
            jsResult.put("authcode", jsRes.optString("authcode", ""));
            jsResult.put("online", jsRes.optString("online", ""));
            jsResult.put("status", jsRes.optInt("status", -1));
            jsResult.put("udid", jsRes.optString("udid", ""));
            jsResult.put("deviceName", jsRes.optString("deviceName", ""));
            jsResult.put("devType", jsRes.optInt("devType", -1));
            jsResult.put("partnerId", jsRes.optString("partnerId", ""));
            jsResult.put("thirdDevId", jsRes.optString("thirdDevId", ""));
            jsResult.put("customDevInfo", jsRes.optString("customDevInfo", ""));
            jsResult.put("matterInfo", jsRes.optString("matterInfo", ""));

            // Local resources are created only when requested and only for a product that
            // ConfigJsonManager already has. Other products are still returned, just without
            // resources.
            if (shouldCreateRes && !TextUtils.isEmpty(prdId)) {
                if (ConfigJsonManager.getInstance(context).exists(prdId)) {
                    LocalResourceManager localResourceManager = LocalResourceManager.getInstance(context);
                    localResourceManager.create(prdId);
                    localResourceManager.addDevice(prdId);
                }
            }
            return jsResult.toString();
        } catch (JSONException exception) {
            LogUtil.e(TAG, ExceptionFormatter.formatJsonException(exception,
                    new StringBuilder("buildDevInfo JSONException:")));
            return null;
        }
    }

    /**
     * Prefers the MQTT URL stored with the device credentials and falls back to ConfigManager's
     * default when none is stored. It is called right before each connect, so the URL is read
     * fresh every time.
     */
    private void applyServerUri() {
        String iotUrl = deviceStore.getDeviceInfo("ivMqttUrl", "mqttUrl");
        if (TextUtils.isEmpty(iotUrl)) {
            LogUtil.w(TAG, "mqttUrl empty from file, use default");
            iotUrl = ConfigManager.getInstance().getMqttUrl();
        }
        LogUtil.i(TAG, "setServerUri:");
        cloudLink.setServerUri(iotUrl);
    }

    /**
     * Reads devId, secret and devSecretKey from deviceStore, then connects now or parks them for
     * CloudLinkListener.onServiceConnected if the service is not bound yet. The result is not
     * returned here: success reaches resultListener through connectComplete with authInfo, and
     * failures through connectionLost or MqttConnectCallback. If any credential is empty, the
     * stored configuration is cleared and a CONNECT_INVALID_PARAM fault is reported.
     */
    private void connectToCloud() {
        String devId = deviceStore.getDeviceInfo("ivDevId", "devId");
        String secret = deviceStore.getDeviceInfo("ivSecret", "secret");
        String devSecretKey = deviceStore.getDeviceInfo("ivDevSecretKey", "devSecretKey");
        if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(secret) || TextUtils.isEmpty(devSecretKey)) {
            LogUtil.e(TAG, "connectDeviceToCloud param empty retry");
            deviceStore.clearConfig();
            String failReason = CloudHelper.buildFaultJson(FaultType.CONNECT_INVALID_PARAM_FAULT, TAG,
                    "connectDeviceToCloud");
            notifyOperationResult(resultListener, failReason);
            return;
        }
        if (cloudLink == null) {
            LogUtil.e(TAG, "connectDeviceToCloud invalid cloudLink");
            String failReason =
                    CloudHelper.buildFaultJson(FaultType.CLOUDLINK_NULL_FAULT, TAG, "connectDeviceToCloud");
            notifyOperationResult(resultListener, failReason);
            return;
        }
        // The readiness check and the parking of credentials share one lock with
        // onServiceConnected. A request therefore cannot be parked after that callback has already
        // looked for pending work and then be left unsent.
        synchronized (CLOUD_LINK_LOCK) {
            if (cloudLinkReady) {
                LogUtil.i(TAG, "connect mqtt, devId:" + AppIdentityUtils.maskString(devId));
                applyServerUri();
                cloudLink.setDevSecret(devSecretKey);
                cloudLink.connect(devId, secret, new MqttConnectCallback());
                // Cleared on the direct path too, so an older parked request is not replayed by a
                // later onServiceConnected.
                needConnect = false;
                return;
            }
            LogUtil.i(TAG, "wait connect mqtt, devId:" + AppIdentityUtils.maskString(devId));
            pendingDevId = devId;
            pendingSecret = secret;
            pendingDevSecretKey = devSecretKey;
            needConnect = true;
        }
    }

    /**
     * Registers another device, identified by udid, through full_proxy_auth. authCodeInfo must be
     * JSON with errorCode "0" and data holding regId and verifyCode; otherwise the call fails with
     * -1 and the raw text. Devices with matter information take a single matterRegister request.
     * Others take a challenge and then a register request, after which local resources are created
     * and a non-empty ssid is added to the ignored lists. Failures are reported to big data and to
     * the stored registerCallback.
     */
    private void doRegister(String udid, String prdId, String ssid, IOperationCallback resultListener,
            String authCodeInfo) {
        final FaultType faultType = FaultType.JSONOBJECT_EXCEPTION_FAULT;
        // This lookup picks the branch and is reused below for the isRandBleAddr and pairMode
        // fields.
        DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(udid);
        if (deviceInfo != null && deviceInfo.getMatterDeviceInfo() != null) {
            LogUtil.i(TAG, "matter device register");

            this.registerCallback = resultListener;
            // analysis register info
            Map<String, Object> matterRegisterInfoMap = JsonMapUtils.parseMap(authCodeInfo);
            if (matterRegisterInfoMap != null && "0".equals(matterRegisterInfoMap.get("errorCode"))) {
                //register regId and register verifyCode
                Map<String, Object> registerMaps = (Map<String, Object>) matterRegisterInfoMap.get("data");
                // regId and verifyCode come from the apply result carried in authCodeInfo; the
                // casts expect parseMap to return the nested data object as a map of strings.
                String regId = (String) registerMaps.get("regId");
                String verifyCode = (String) registerMaps.get("verifyCode");

                // register matter device
                Bundle bundle = CommonHelpers.makeStringBundle("operationType", "/device/mgmt/v1/matterRegister",
                        "authType", "full_proxy_auth");
                bundle.putString("prdKey", ResourceEnvConfig.getInstance().getProductKey());
                bundle.putString("prdId", prdId);
                bundle.putInt("role", 1);
                bundle.putString("regId", regId);
                bundle.putString("verifyCode", verifyCode);
                bundle.putString("authCodeId", "");
                bundle.putString("authCode", "");
                bundle.putBoolean("selfRegister", false);

                String registerResult = deviceStore.request(bundle);
                // Starts as "-1", so a reply that fails to parse is reported with that code.
                String errorCode = String.valueOf(-1);
                try {
                    JSONObject jsonRes = new JSONObject(registerResult);
                    errorCode = jsonRes.optString("errorCode", "");
                    if (!"0".equals(errorCode)) {
                        // 600019 is used for a non-zero register reply and 600002 for an
                        // unparseable one, in both branches.
                        reportRegisterFailure(600019, udid, prdId);
                        notifyOperationFail(this.registerCallback, errorCode, registerResult);
                        return;
                    }
                } catch (JSONException exception) {
                    LogUtil.e(TAG, ExceptionFormatter.formatJsonException(exception,
                            new StringBuilder("REGISTER JSONException:")));
                    CloudHelper.buildFaultJson(faultType, "DeviceRegister", "register");
                    reportRegisterFailure(600002, udid, prdId);
                    notifyOperationFail(this.registerCallback, errorCode, registerResult);
                    return;
                }

                // The callback hears of success before the success report is sent. The device info
                // is looked up again for the vendor and product ids in that report.
                notifyOperationSuccess(this.registerCallback, registerResult);
                DeviceInfo matterDeviceInfo = DeviceIdInterface.getDeviceInfo(udid);
                if (matterDeviceInfo != null && matterDeviceInfo.getMatterDeviceInfo() != null) {
                    LogUtil.i(TAG, "matter register success");
                    LinkedHashMap<String, String> eventInfo =
                            new BigDataReporter.ReportMapBuilder().setModule("p_shelf")
                                    .setRegisterType("shelf_matter")
                                    .setMatterVid(matterDeviceInfo.getMatterDeviceInfo().getVendorId())
                                    .setMatterPid(matterDeviceInfo.getMatterDeviceInfo().getProductId())
                                    .setHonorPrdId(prdId).setAndHideUdid(udid).build();
                    BigDataReporter.reportRegisterSuccess(context, eventInfo);
                }
            } else {
                LogUtil.e(TAG, "registerDevice fail");
                reportRegisterFailure(600017, udid, prdId);
                notifyOperationFail(this.registerCallback, "-1", authCodeInfo);
            }
            // The matter path ends here whatever the outcome and never reaches the challenge flow
            // below.
            return;
        }

        // parse register info
        this.registerCallback = resultListener;
        Map<String, Object> recordMap = JsonMapUtils.parseMap(authCodeInfo);
        if (recordMap != null && "0".equals(recordMap.get("errorCode"))) {
            Bundle bundle = new Bundle();
            Map<String, Object> dataMap = (Map<String, Object>) recordMap.get("data");
            String regId = (String) dataMap.get("regId");
            String verifyCode = (String) dataMap.get("verifyCode");
            bundle.putString("operationType", "/device/mgmt/v1/register/challenge");
            bundle.putInt("usage", 0);
            bundle.putString("regId", regId);
            // The same sn1 goes into the register request below together with the sn2 this
            // challenge returns, so both must come from this one exchange.
            String sn1 = CryptoUtils.encode(CryptoUtils.generateRandom(8));
            LogUtil.i(TAG, "generateChallengeRequest sn1:" + AppIdentityUtils.maskString(sn1));
            bundle.putString("sn1", sn1);
            String registerResult = deviceStore.request(bundle);

            recordMap = JsonMapUtils.parseMap(registerResult);
            if (recordMap == null || !"0".equals(recordMap.get("errorCode"))) {
                LogUtil.e(TAG, "challengeDevice fail");
                // 600018 is reported when the challenge reply is missing, unparseable or non-zero.
                reportRegisterFailure(600018, udid, prdId);
                notifyOperationFail(this.registerCallback, "-1", registerResult);
                return;
            }
            Map<String, Object> dataResult = (Map<String, Object>) recordMap.get("data");
            String sn2 = (String) dataResult.get("sn2");

            // register device
            bundle = CommonHelpers.makeStringBundle("operationType", "/device/mgmt/v1/register/", "authType",
                    "full_proxy_auth");
            bundle.putString("prdKey", ResourceEnvConfig.getInstance().getProductKey());
            bundle.putString("udid", udid);
            bundle.putString("prdId", prdId);
            bundle.putInt("role", 1);
            bundle.putString("regId", regId);
            bundle.putString("sn1", sn1);
            bundle.putString("sn2", sn2);
            bundle.putString("sn", "");
            bundle.putString("verifyCode", verifyCode);
            bundle.putString("authCodeId", "");
            bundle.putString("authCode", "");
            bundle.putBoolean("selfRegister", false);

            // ssid is itself JSON, and only its "ssid" field is kept: {"ssid":"Home"} becomes
            // Home. customDevInfo then carries that name plus isRandBleAddr and pairMode from the
            // device lookup, or -1 for both when there is no device info.
            if (!TextUtils.isEmpty(ssid)) {
                ssid = (String) JsonMapUtils.parseMap(ssid).getOrDefault("ssid", "");

                try {
                    JSONObject dev = new JSONObject();
                    dev.put("isRandBleAddr", deviceInfo == null ? -1 : deviceInfo.getIsRandomBleAddr());
                    dev.put("pairMode", deviceInfo == null ? -1 : deviceInfo.getPairMode());
                    dev.put("ssid", ssid);
                    bundle.putString("customDevInfo", dev.toString());
                    LogUtil.i(TAG, "customDevInfo：" + CryptoUtils.formatForLog(dev));
                } catch (JSONException exception) {
                    LogUtil.e(TAG, ExceptionFormatter.formatException(exception, new StringBuilder("json wrong:")));
                    return;
                }
            }
            registerResult = deviceStore.request(bundle);
            String errorCodes = String.valueOf(-1);
            try {
                JSONObject jsonRes = new JSONObject(registerResult);
                errorCodes = jsonRes.optString("errorCode", "");
                if (!"0".equals(errorCodes)) {
                    reportRegisterFailure(600019, udid, prdId);
                    notifyOperationFail(this.registerCallback, errorCodes, registerResult);
                    return;
                }
            } catch (JSONException exception) {
                LogUtil.e(TAG, ExceptionFormatter.formatJsonException(exception,
                        new StringBuilder("REGISTER JSONException:")));
                CloudHelper.buildFaultJson(faultType, "DeviceRegister", "register");
                reportRegisterFailure(600002, udid, prdId);
                notifyOperationFail(this.registerCallback, errorCodes, registerResult);
                return;
            }
            // create local resources for the product
            LocalResourceManager localResourceManager = LocalResourceManager.getInstance(context);
            localResourceManager.create(prdId);
            localResourceManager.addDevice(prdId);
            // Success is reported to the caller before the SSID lists and the big data report are
            // updated.
            notifyOperationSuccess(this.registerCallback, registerResult);

            if (!TextUtils.isEmpty(ssid)) {
                // The name is wrapped in double quotes before it is stored, so Home is stored as
                // "Home" with the quotes included.
                String ssidStr = ExceptionFormatter.concat("\"", ssid, "\"");
                IgnoredSsidManager.getInstance().setShelfIgnoredSsidList(context, ssidStr);
                IgnoredSsidManager.getInstance().setIgnoredSsid(context, ssidStr);
            }
            LogUtil.i(TAG, "full register success");
            LinkedHashMap<String, String> eventInfo =
                    new BigDataReporter.ReportMapBuilder().setModule("p_shelf").setRegisterType("full_proxy")
                            .setHonorPrdId(prdId).setAndHideUdid(udid).build();
            BigDataReporter.reportRegisterSuccess(context, eventInfo);
        } else {
            LogUtil.e(TAG, "registerDevice fail");
            // 600017 means authCodeInfo was missing, unparseable or had a non-zero errorCode.
            reportRegisterFailure(600017, udid, prdId);
            notifyOperationFail(this.registerCallback, "-1", authCodeInfo);
        }
    }

    /**
     * Builds the failure event. funcId is sent both raw as errorCode and mapped through
     * BigDataErrorCodeMapper as funcResult. The register type starts as full_proxy and switches to
     * shelf_matter, with vendor and product ids, when the udid has matter information, so one
     * helper serves both branches of doRegister.
     */
    private void reportRegisterFailure(int funcId, String udid, String prdId) {
        BigDataReporter.ReportMapBuilder builder =
                new BigDataReporter.ReportMapBuilder().setModule("p_shelf").setRegisterType("full_proxy")
                        .setFuncResult(BigDataErrorCodeMapper.getErrorCode("p_shelf", funcId)).setHonorPrdId(prdId)
                        .setAndHideUdid(udid).setErrorCode(String.valueOf(funcId));
        DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(udid);
        if (deviceInfo != null && deviceInfo.getMatterDeviceInfo() != null) {
            builder.setRegisterType("shelf_matter").setMatterVid(deviceInfo.getMatterDeviceInfo().getVendorId())
                    .setMatterPid(deviceInfo.getMatterDeviceInfo().getProductId());
        }
        LinkedHashMap<String, String> reportEventInfo = builder.build();
        BigDataReporter.reportRegisterFailed(context, reportEventInfo);
    }

    /**
     * Builds a success-shaped reply from stored values:
     * {"errorCode":"0","errorDesc":"Success","data":{"devId":...,"secret":...}}. It is used as
     * authInfo when no new registration runs, and as changeRole's result when a role is added.
     * Returns null on a JSON failure, which notifyOperationResult then drops.
     */
    private String buildLocalDevInfo() {
        JSONObject jsResult = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            data.put("devId", deviceStore.getDeviceInfo("ivDevId", "devId"));
            data.put("secret", deviceStore.getDeviceInfo("ivSecret", "secret"));
            jsResult.put("errorCode", "0");
            jsResult.put("errorDesc", "Success");
            jsResult.put("data", data);
        } catch (JSONException exception) {
            LogUtil.e(TAG, ExceptionFormatter.formatJsonException(exception,
                    new StringBuilder("isSameAccount JSONException:")));
            return null;
        }
        return jsResult.toString();
    }

    /**
     * Asks CloudLink to disconnect. DisconnectCallback only logs the outcome, and nothing here
     * changes cloudLinkReady or connecting.
     */
    public final void disconnect() {
        LogUtil.i(TAG, "disconnect cloud link");
        if (cloudLink != null) {
            cloudLink.disconnect(new DisconnectCallback());
        }
    }

    /**
     * Disconnect is sent before the CloudLink service is unbound, so the request can still reach
     * it. quitSafely lets runnables already queued finish, and clearing instance makes the next
     * getInstance build and bind anew.
     */
    public final void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        disconnect();
        if (cloudLink != null) {
            cloudLink.unbindCloudLink();
        }
        if (deviceManager != null) {
            deviceManager.unbindDevMonitor();
        }
        if (workerThread != null) {
            workerThread.quitSafely();
        }
        instance = null;
    }

    // 请求设备信息上云
    public final void initCloudDevList(ArrayList<String> devList) {
        LogUtil.i(TAG, "start initCloudeDevList");
        String localDevId = deviceStore.getDeviceInfo("ivDevId", "devId");
        if (TextUtils.isEmpty(localDevId)) {
            LogUtil.e(TAG, "initCloudeDevList localDevId null");
        }
        boolean needRecordLocal = LocalResourceManager.getInstance(context).isFirstUsed();
        LogUtil.i(TAG, "initCloudeDevList needRecordLocal=" + needRecordLocal);
        ArrayList<String> result = new ArrayList<>();
        for (String devInfo : devList) {
            // Entries that buildDevInfo rejects, such as the local device or invalid JSON, are
            // left out, so result can be shorter than devList or empty.
            String info = buildDevInfo(localDevId, devInfo, needRecordLocal);
            if (info == null) {
                continue;
            }
            result.add(info);
        }
        if (cloudLink != null && cloudLink.isConnected()) {
            deviceManager.initCloudeDevList(localDevId, result, true);
            return;
        }
        LogUtil.i(TAG, "self register is not ready");
        deviceManager.initCloudeDevList(localDevId, result, false);
    }

    /**
     * Returns null only when deviceManager is missing; otherwise DeviceManager's answer is
     * returned as is.
     */
    public final String getNodeIdByDeviceId(String deviceId) {
        if (deviceManager == null) {
            LogUtil.e(TAG, "getNodeIdBydeviceId null");
            return null;
        }
        return deviceManager.getNodeIdBydeviceId(deviceId);
    }

    /**
     * Handles a single device update. Passing "" as expDevId filters nothing out as local, because
     * an empty devId already returns null in buildDevInfo, and no local resources are created.
     */
    public final void refreshCloudDevInfo(String devInfo) {
        if (TextUtils.isEmpty(devInfo)) {
            LogUtil.e(TAG, "refreshCloudDevInfo info null");
            return;
        }
        String info = buildDevInfo("", devInfo, false);
        if (info == null) {
            return;
        }
        if (cloudLink != null && cloudLink.isConnected()) {
            deviceManager.refreshCloudeDevInfo(info, true);
            return;
        }
        LogUtil.i(TAG, "mqtt is not ready");
        deviceManager.refreshCloudeDevInfo(info, false);
    }

    /**
     * Proxy registration without SSID: the empty ssid means no customDevInfo is sent and the
     * ignored SSID lists stay untouched.
     */
    public final void registerDevice(String udid, String prdId, IOperationCallback resultListener,
            String authCodeInfo) {
        doRegister(udid, prdId, "", resultListener, authCodeInfo);
    }

    /**
     * Same flow as registerDevice, with ssid given as a JSON object whose "ssid" field is used.
     */
    public final void registerDeviceWithAuth(String udid, String prdId, String ssid, IOperationCallback resultListener,
            String authCodeInfo) {
        doRegister(udid, prdId, ssid, resultListener, authCodeInfo);
    }

    /**
     * Registers this device itself for the given role and connects it to the cloud; role 0 returns
     * without any callback. If the stored userId and environment value match the current ones,
     * stored credentials are reused, and the role is added with the cloud when missing. Otherwise
     * the stored configuration is cleared and apply, challenge and register run, using pki_auth on
     * the own system and oauth2_auth elsewhere. Errors reach resultListener at once; success comes
     * through connectComplete with authInfo.
     */
    public final void selfRegister(int role, IRequestCallback resultListener, String extInfo) {
        if (role == 0) {
            LogUtil.e(TAG, "role is none, unexpected");
            return;
        }
        final FaultType faultType = FaultType.JSONOBJECT_EXCEPTION_FAULT;
        boolean isSameAccount = false;
        String registerInfo = "";
        String oauthKey = "";
        String oauthSecret = "";
        String homeId = "";

        // The parameter and the field both point at the caller's listener, so later asynchronous
        // reports such as connectComplete reach this caller.
        resultListener = this.resultListener = resultListener;

        // check honorAccount regInfo
        if (TextUtils.isEmpty(AccountInfo.getInstance(context).getUserId())) {
            LogUtil.e(TAG, "HonorAccount userId NULL");
            registerInfo = CloudHelper.buildFaultJson(FaultType.SELF_REGISTER_HONOR_Account_FAIL, TAG, "registerDevice");
            notifyOperationResult(resultListener, registerInfo);
            return;
        }
        // A null extInfo leaves homeId and both OAuth values empty. That only matters on a non-own
        // system taking the new registration path, which then fails for missing OAuth data.
        if (extInfo != null) {
            try {
                JSONObject extInfoRes = new JSONObject(extInfo);
                homeId = extInfoRes.optString("homeId", "");
                oauthKey = extInfoRes.optString("oauthKey", "");
                oauthSecret = extInfoRes.optString("oauthSecret", "");
                LogUtil.i(TAG, "registerDevice homeId:" + AppIdentityUtils.maskString(homeId));
            } catch (JSONException exception) {
                LogUtil.e(TAG, ExceptionFormatter.formatJsonException(exception,
                        new StringBuilder("isSameAccount JSONException:")));
                registerInfo = CloudHelper.buildFaultJson(faultType, "DeviceRegister", "registerDevice");
                notifyOperationResult(resultListener, registerInfo);
                return;
            }
        } else {
            LogUtil.e(TAG, "registerDevice extInfo null");
        }

        // check if it is the same account
        String userId = deviceStore.getDeviceInfo("ivUserId", "userId");
        if (TextUtils.isEmpty(userId)) {
            LogUtil.e(TAG, "isSameAccount no user info");
        } else if (!userId.equals(AccountInfo.getInstance(context).getUserId())) {
            LogUtil.e(TAG, "isSameAccount diff userId");
        } else {
            String propValue = deviceStore.getDeviceInfo("ivPropValue", "propValue");
            String currentPropValue = String.valueOf(ConfigManager.getInstance().getEnvValue());
            LogUtil.i(TAG, "isSameAccount propValue:" + propValue + ", currentPropValue:" + currentPropValue);
            if (!TextUtils.equals(currentPropValue, propValue)) {
                LogUtil.e(TAG, "isSameAccount diff propValue");
            } else {
                isSameAccount = true;
                LogUtil.i(TAG, "isSameAccount same account");
            }
        }

        if (isSameAccount) {
            // The cloud is asked to add the role only when no roles are held or this one is
            // missing. On success changeRole returns buildLocalDevInfo output with errorCode "0",
            // so the check below passes.
            if (roleRecord.getRoles() == 0 || !roleRecord.hasRole(role)) {
                String changeRoleResult = changeRole(role, true);
                try {
                    JSONObject jsRole = new JSONObject(changeRoleResult);
                    String errorCodes = jsRole.optString("errorCode", "");
                    if (!"0".equals(errorCodes)) {
                        notifyOperationResult(resultListener, changeRoleResult);
                        return;
                    }
                } catch (JSONException exception) {
                    LogUtil.e(TAG, ExceptionFormatter.formatJsonException(exception,
                            new StringBuilder("changeRoleWithCloud JSONException:")));
                    changeRoleResult = CloudHelper.buildFaultJson(faultType, "DeviceRegister", "changeRoleWithCloud");
                    notifyOperationResult(resultListener, changeRoleResult);
                    return;
                }
            }
            // authInfo holds the stored devId and secret. It is reported at once if the link is
            // already up, otherwise later by connectComplete.
            authInfo = buildLocalDevInfo();
            // For every role other than 8, the matter manager gets the stored device id and the
            // homeId from extInfo.
            if (role != 8) {
                MatterDeviceManager.getInstance(context).setmAppDevId(deviceStore.getDeviceInfo("ivDevId", "devId"));
                MatterDeviceManager.getInstance(context).setmHomeId(homeId);
            }
            // An already connected link gets the result directly instead of a new connect.
            if (cloudLink == null || !cloudLink.isConnected()) {
                connectToCloud();
            } else {
                notifyOperationResult(resultListener, authInfo);
            }
            return;
        }

        // From here a new device id is registered. The stored configuration is cleared first, even
        // if a later step fails.
        deviceStore.clearConfig();
        // Outside the own system both the OAuth key and secret are required; the own system uses
        // pki_auth and needs neither.
        if (!AppIdentityUtils.isOwnSystem() && (TextUtils.isEmpty(oauthKey) || TextUtils.isEmpty(oauthSecret))) {
            LogUtil.e(TAG, "outer register new devId but oauthkey or secret null");
            registerInfo = CloudHelper.buildFaultJson(FaultType.REGISTER_NO_AUTH_INFO_FAULT, "DeviceRegister",
                    "registerDevice");
            notifyOperationResult(resultListener, registerInfo);
            return;
        }

        // first request for register regId
        Bundle bundle = CommonHelpers.makeStringBundle("operationType", "/device/mgmt/v1/register/apply", "homeId",
                homeId);
        // Apply step: a successful reply carries the regId and verifyCode used by the challenge
        // and register requests.
        bundle.putBoolean("selfRegister", true);
        registerInfo = deviceStore.request(bundle);

        Map<String, Object> recordMap = JsonMapUtils.parseMap(registerInfo);
        // A failure here passes the raw reply to the listener; errorCode must be the string "0".
        if (recordMap == null || !"0".equals(recordMap.get("errorCode"))) {
            LogUtil.e(TAG, "registerDevice fail");
            notifyOperationResult(resultListener, registerInfo);
            return;
        }
        Map<String, Object> dataMap = (Map<String, Object>) recordMap.get("data");
        String regId = (String) dataMap.get("regId");
        String verifyCode = (String) dataMap.get("verifyCode");

        // second request for sn2
        bundle = new Bundle();
        bundle.putString("operationType", "/device/mgmt/v1/register/challenge");
        bundle.putInt("usage", 0);
        bundle.putString("regId", regId);
        // A fresh sn1 for each attempt. It is sent again in the register request below, next to
        // the sn2 the challenge returns.
        String sn1 = CryptoUtils.encode(CryptoUtils.generateRandom(8));

        LogUtil.i(TAG, "generateChallengeRequest sn1:" + AppIdentityUtils.maskString(sn1));
        bundle.putString("sn1", sn1);
        registerInfo = deviceStore.request(bundle);

        recordMap = JsonMapUtils.parseMap(registerInfo);
        if (recordMap == null || !"0".equals(recordMap.get("errorCode"))) {
            LogUtil.e(TAG, "challengeDevice fail");
            notifyOperationResult(resultListener, registerInfo);
            return;
        }
        dataMap = (Map<String, Object>) recordMap.get("data");
        String sn2 = (String) dataMap.get("sn2");

        // register device
        bundle = new Bundle();
        bundle.putString("operationType", "/device/mgmt/v1/register/");
        // Own system: pki_auth with the platform device id and pkiPrdId (default N001). Elsewhere:
        // oauth2_auth with the OAuth values, the udid from CryptoUtils.getByteUdid and prdId 0002.
        if (AppIdentityUtils.isOwnSystem()) {
            bundle.putString("authType", "pki_auth");
            String udid = AppIdentityUtils.getDeviceId(context);
            bundle.putString("udid", udid);
            bundle.putString("prdId", pkiPrdId);
            bundle.putInt("role", role);
            LogUtil.i(TAG, "inner auth udid:" + AppIdentityUtils.maskString(udid) + ", role:" + role);
        } else {
            bundle.putString("authType", "oauth2_auth");
            bundle.putString("oauthKey", oauthKey);
            bundle.putString("oauthSecret", oauthSecret);
            String udid = CryptoUtils.getByteUdid(context);
            // An empty or null byte udid stops the flow with a build-request fault before any
            // register request is sent.
            if (udid == null || TextUtils.isEmpty(udid)) {
                LogUtil.e(TAG, "byteUdid is null");
                registerInfo = CloudHelper.buildFaultJson(FaultType.BUILD_REQUEST_EXCEPTION_FAULT, TAG, "register");
                notifyOperationResult(resultListener, registerInfo);
                return;
            }
            bundle.putString("udid", udid);
            bundle.putInt("role", role);
            LogUtil.i(TAG, "outer auth udid:" + AppIdentityUtils.maskString(udid) + ", role:" + role);
            bundle.putString("prdId", "0002");
        }
        bundle.putString("regId", regId);
        bundle.putString("sn1", sn1);
        bundle.putString("sn2", sn2);
        bundle.putString("sn", "");
        bundle.putString("verifyCode", verifyCode);
        bundle.putString("authCodeId", "");
        bundle.putString("authCode", "");
        bundle.putBoolean("selfRegister", true);

        registerInfo = deviceStore.request(bundle);
        try {
            JSONObject jsonRes = new JSONObject(registerInfo);
            String errorCodes = jsonRes.optString("errorCode", "");
            if (!"0".equals(errorCodes)) {
                notifyOperationResult(resultListener, registerInfo);
                return;
            }
        } catch (JSONException exception) {
            LogUtil.e(TAG, ExceptionFormatter.formatJsonException(exception,
                    new StringBuilder("REGISTER JSONException:")));
            registerInfo = CloudHelper.buildFaultJson(faultType, "DeviceRegister", "register");
            notifyOperationResult(resultListener, registerInfo);
            return;
        }
        // The role is added and persisted only after the cloud accepts the registration.
        roleRecord.addRole(role);
        deviceStore.saveRole(roleRecord);

        // authInfo is set before connectToCloud, so the later connectComplete reports this
        // register response.
        authInfo = registerInfo;
        connectToCloud();

        // These run as soon as connectToCloud returns, which only starts or parks the connection,
        // so they do not wait for it.
        if (role != 8) {
            MatterDeviceManager.getInstance(context).setmAppDevId(deviceStore.getDeviceInfo("ivDevId", "devId"));
            MatterDeviceManager.getInstance(context).setmHomeId(homeId);
        }
    }

    /**
     * Deletes the device from the cloud when isTotalDelete is set or role is the only role held;
     * otherwise only that role is removed through changeRole. On the delete path the cloud reply
     * goes to the listener first. Then the role is removed, roles are saved, the stored
     * configuration is cleared and the link is disconnected, whatever the reply said. A total
     * delete also clears account, environment account and matter data.
     */
    public final void deleteDevice(boolean isTotalDelete, IRequestCallback resultListener, int role) {
        if (isTotalDelete || roleRecord.isOnlyRole(role)) {
            LogUtil.i(TAG, "delete device from cloud");

            Bundle bundle = new Bundle();
            bundle.putString("operationType", "/device/mgmt/v1/delete");
            // devId and homeId are read here, before clearConfig runs below.
            bundle.putString("devId", deviceStore.getDeviceInfo("ivDevId", "devId"));
            bundle.putString("homeId", deviceStore.getDeviceInfo("ivHomeId", "homeId"));
            String result = deviceStore.request(bundle);

            notifyOperationResult(resultListener, result);

            roleRecord.removeRole(role);
            deviceStore.saveRole(roleRecord);
            deviceStore.clearConfig();
            disconnect();

            if (isTotalDelete) {
                AccountInfo.getInstance(context).clearAccount();
                ResourceEnvConfig.getInstance().clearAccountInfo(context);
                MatterDeviceManager.getInstance(context).clearMatterInfo();
            }
        } else {
            String result = changeRole(role, false);
            notifyOperationResult(resultListener, result);
        }
    }

    /**
     * Asks the cloud to add (operation 1) or remove (operation 2) role for the stored devId. A
     * non-zero reply is returned raw and a parse failure as a fault JSON, and both leave
     * roleRecord unchanged. On success roleRecord is updated and saved. An add returns
     * buildLocalDevInfo output, so callers get the devId and secret; a remove returns the cloud
     * reply.
     */
    public final String changeRole(int role, boolean isAdd) {
        final FaultType faultType = FaultType.JSONOBJECT_EXCEPTION_FAULT;
        String registerInfo;
        Bundle bundle = new Bundle();
        bundle.putString("operationType", "/device/mgmt/v1/role/manage");
        bundle.putString("devId", deviceStore.getDeviceInfo("ivDevId", "devId"));
        bundle.putInt("role", role);
        bundle.putInt("operation", isAdd ? 1 : 2);
        registerInfo = deviceStore.request(bundle);

        try {
            JSONObject jsRole = new JSONObject(registerInfo);
            String errorCodes = jsRole.optString("errorCode", "");
            if (!"0".equals(errorCodes)) {
                return registerInfo;
            }
        } catch (JSONException exception) {
            LogUtil.e(TAG, ExceptionFormatter.formatJsonException(exception,
                    new StringBuilder("REGISTER JSONException:")));
            return CloudHelper.buildFaultJson(faultType, "DeviceRegister", "register");
        }
        int oldRole = roleRecord.getRoles();
        if (isAdd) {
            roleRecord.addRole(role);
        } else {
            roleRecord.removeRole(role);
        }

        LogUtil.i(TAG, "change role from " + oldRole + " to " + roleRecord.getRoles());
        deviceStore.saveRole(roleRecord);
        if (isAdd) {
            registerInfo = buildLocalDevInfo();
        }
        return registerInfo;
    }

    /**
     * Delegates to DeviceManager; a missing manager is only logged.
     */
    public final void removeCloudDevice(String devId) {
        if (deviceManager == null) {
            LogUtil.e(TAG, "deleteCloudDevice null");
            return;
        }
        deviceManager.deleteCloudDevice(devId);
    }

    public final IRequestCallback getListener() {
        return listener;
    }

    public final void setListener(IRequestCallback listener) {
        this.listener = listener;
    }

    /**
     * Sends a bind apply for another device. cfgInfo must be JSON with a non-empty "register"
     * object holding udid and homeId; token and prdId default to "". Example:
     * {"register":{"udid":"x","homeId":"h"}} sends token "" and prdId "". Results go to callback,
     * which also replaces registerCallback.
     */
    public final void bindDeviceApply(IOperationCallback callback, String cfgInfo) {
        LogUtil.i(TAG, "enter deviceBindApply");
        this.registerCallback = callback;
        Map<String, Object> cfgInfoMap = JsonMapUtils.parseMap(cfgInfo);
        if (cfgInfoMap == null || cfgInfoMap.isEmpty()) {
            LogUtil.e(TAG, "cfgInfo null");
            notifyOperationFail(this.registerCallback, "-1", "invalid  cfgInfo");
            return;
        }
        // param register
        Map<String, String> register = (Map<String, String>) cfgInfoMap.get("register");
        if (register == null || register.isEmpty()) {
            LogUtil.e(TAG, "register null");
            notifyOperationFail(this.registerCallback, "-1", "invalid register");
            return;
        }

        String udid = register.getOrDefault("udid", "");
        String token = register.getOrDefault("token", "");
        String homeId = register.getOrDefault("homeId","");
        String prdId = register.getOrDefault("prdId","");
        if (TextUtils.isEmpty(udid) || TextUtils.isEmpty(homeId)) {
            LogUtil.e(TAG, "input empty");
            notifyOperationFail(this.registerCallback, "-1", "input empty");
            return;
        }

        LogUtil.i(TAG, "deviceBindApply: " + "udid " + AppIdentityUtils.maskString(udid));

        Bundle bundle = CommonHelpers.makeStringBundle("operationType", "/device/mgmt/v1/register/bind/apply", "udid",
                udid);
        bundle.putString("token", token);
        bundle.putString("homeId", homeId);
        bundle.putString("prdId", prdId);
        String registerInfo = deviceStore.request(bundle);

        Map<String, Object> recordMap = JsonMapUtils.parseMap(registerInfo);
        // An unparseable reply gives -1. A reply without errorCode gives null, which is not "0",
        // so it also fails and passes null as the code.
        String errorCode = recordMap == null ? "-1" : (String) recordMap.get("errorCode");
        if (!"0".equals(errorCode)) {
            LogUtil.e(TAG, "challengeDevice fail");
            notifyOperationFail(this.registerCallback, errorCode, registerInfo);
            return;
        }
        notifyOperationSuccess(this.registerCallback, registerInfo);
    }

    /**
     * Requests the app NOC for homeCsrList. The callback gets 0 and the reply when errorCode is
     * "0". Otherwise it gets -1 and the raw reply, including when the reply is not JSON.
     */
    public final void getAppNoc(NocCallback nocCallback, String homeCsrList) {
        LogUtil.i(TAG, "getAppNoc");
        Bundle bundle = CommonHelpers.makeStringBundle("operationType", "/device/mgmt/v1/syncAppNoc", "homeCsrList",
                homeCsrList);
        String appNoc = deviceStore.request(bundle);
        try {
            JSONObject jsonObject = new JSONObject(appNoc);
            String errorCode = jsonObject.optString("errorCode", "");
            if (!"0".equals(errorCode)) {
                nocCallback.onResult(-1, appNoc);
                return;
            }
        } catch (JSONException exception) {
            LogUtil.e(TAG, ExceptionFormatter.formatJsonException(exception,
                    new StringBuilder("getAppNoc JSONException:")));
            CloudHelper.buildFaultJson(FaultType.JSONOBJECT_EXCEPTION_FAULT, "DeviceRegister", "getAppNoc");
            nocCallback.onResult(-1, appNoc);
            return;
        }
        nocCallback.onResult(0, appNoc);
    }

    /**
     * Only later pki_auth registrations in selfRegister use the new value; registrations already
     * sent keep the old one.
     */
    public final void setPkiPrdId(String prdId) {
        LogUtil.i(TAG, "set pki prdId: " + prdId);
        pkiPrdId = prdId;
    }

    /**
     * Forwards the deleting mark for devId to DeviceManager; without a manager it only logs.
     */
    public final void markDeviceDeleting(String devId, boolean isDeleting) {
        if (deviceManager == null) {
            LogUtil.e(TAG, "deviceManager is null");
            return;
        }
        LogUtil.i(TAG, "setDeviceDeleting");
        deviceManager.setDeviceDeleting(devId, isDeleting);
    }

    /**
     * Sends a matterPreRegister request built from each field of matterNocRequest. It reports with
     * the same 0 or -1 convention as getAppNoc.
     */
    public final void getDeviceNoc(NocCallback nocCallback, MatterNocRequest matterNocRequest) {
        LogUtil.i(TAG, "getDeviceNoc");
        FaultType faultType = FaultType.JSONOBJECT_EXCEPTION_FAULT;
        Bundle bundle = new Bundle();
        bundle.putString("operationType", "/device/mgmt/v1/matterPreRegister");
        bundle.putString("vid", matterNocRequest.getmVid());
        bundle.putString("pid", matterNocRequest.getmPid());
        bundle.putString("dacId", matterNocRequest.getmDacId());
        bundle.putString("csr", matterNocRequest.getmCsr());
        bundle.putString("regId", matterNocRequest.getmRegId());
        bundle.putString("verifyCode", matterNocRequest.getmVerifyCode());
        bundle.putString("homeId", matterNocRequest.getmHomeId());
        String deviceNoc = deviceStore.request(bundle);
        try {
            JSONObject jsonObject = new JSONObject(deviceNoc);
            String errorCode = jsonObject.optString("errorCode", "");
            if (!"0".equals(errorCode)) {
                nocCallback.onResult(-1, deviceNoc);
                return;
            }
        } catch (JSONException exception) {
            LogUtil.e(TAG, ExceptionFormatter.formatJsonException(exception,
                    new StringBuilder("getDeviceNoc JSONException:")));
            CloudHelper.buildFaultJson(faultType, "DeviceRegister", "getDeviceNoc");
            nocCallback.onResult(-1, deviceNoc);
            return;
        }
        nocCallback.onResult(0, deviceNoc);
    }

    /**
     * Extracts data.devList from a cloud reply and returns each JSON-object element as a string.
     * Empty input, bad JSON, or a missing data or devList gives an empty list, never null.
     * Example: {"data":{"devList":[{"devId":"a"},5]}} returns the single string {"devId":"a"}, and
     * the number is skipped.
     */
    public static ArrayList getDeviceList(String devInfo) {
        if (TextUtils.isEmpty(devInfo)) {
            LogUtil.e(TAG, "getDeviceList input null");
            return new ArrayList();
        }
        Map<String, Object> recordMap = JsonMapUtils.parseMap(devInfo);
        if (recordMap == null) {
            LogUtil.e(TAG, "getDevList map null");
            return new ArrayList();
        }
        Map<String, Object> dataMap = (Map<String, Object>) recordMap.get("data");
        if (dataMap == null) {
            LogUtil.e(TAG, "getDeviceList data null");
            return new ArrayList();
        }
        List<Object> devList = (List<Object>) dataMap.get("devList");
        if (devList == null) {
            LogUtil.e(TAG, "getDeviceList devList null");
            return new ArrayList();
        }
        // Wrapping the list in JSONArray turns nested maps into JSONObjects, so optJSONObject
        // returns null only for entries that are not objects.
        JSONArray devs = new JSONArray(devList);
        if (devs.length() == 0) {
            LogUtil.e(TAG, "getDeviceList empty");
            return new ArrayList();
        }
        LogUtil.i(TAG, "getDeviceList size:" + devs.length());

        ArrayList result = new ArrayList();
        for (int i = 0; i < devs.length(); i++) {
            JSONObject device = devs.optJSONObject(i);
            if (device == null) {
                LogUtil.e(TAG, "deviceInfo invalid");
                continue;
            }
            result.add(device.toString());
        }
        return result;
    }

    /**
     * Runs refreshSecret off the binder thread; connectionLost starts it as a new Thread on error
     * code 4.
     */
    private final class RefreshSecretTask implements Runnable {
        RefreshSecretTask() {
        }

        @Override
        public void run() {
            refreshSecret(DeviceRegister.this);
        }
    }

    /**
     * Receives CloudLink service and connection events. Service readiness is tracked under
     * CLOUD_LINK_LOCK, and a parked connect is flushed once the service is up. Connection events
     * drive resultListener reports and the secret refresh.
     */
    final class CloudLinkListener extends CloudLinkCallback.Stub {
        CloudLinkListener() {
        }

        /**
         * Marks the service ready and, if connectToCloud parked credentials in the meantime,
         * connects with them, applying the server URI first as the direct path does.
         */
        @Override
        public void onServiceConnected() {
            LogUtil.i(TAG, "cloudlink onServiceConnected");
            if (cloudLink == null) {
                LogUtil.e(TAG, "onServiceConnected but cloudLink invalid");
                return;
            }
            synchronized (CLOUD_LINK_LOCK) {
                cloudLinkReady = true;
                // A parked connect with any empty credential returns here with needConnect still
                // set, so no connection starts until connectToCloud runs again.
                if (needConnect) {
                    if (TextUtils.isEmpty(pendingDevId) || TextUtils.isEmpty(pendingSecret)
                            || TextUtils.isEmpty(pendingDevSecretKey)) {
                        LogUtil.e(TAG, "mIsNeedConnect but param invalid");
                        return;
                    }
                    applyServerUri();
                    cloudLink.setDevSecret(pendingDevSecretKey);
                    cloudLink.connect(pendingDevId, pendingSecret, new MqttConnectCallback());
                    needConnect = false;
                }
            }
        }

        /**
         * After this, connectToCloud calls park their credentials until the service connects
         * again.
         */
        @Override
        public void onServiceDisconnected() {
            LogUtil.i(TAG, "cloudlink onServiceDisconnected");
            synchronized (CLOUD_LINK_LOCK) {
                cloudLinkReady = false;
            }
        }

        /**
         * Branches on the error code. Code 2 clears the stored configuration and reports an
         * invalid device; code 4 starts a secret refresh unless one is marked as running; anything
         * else reports a connect failure. Example: a first code-4 loss sets connecting and starts
         * RefreshSecretTask. A second code-4 loss before connectComplete falls to the last branch,
         * reporting CONNECT_FAIL and resetting connecting.
         */
        @Override
        public void connectionLost(String reason, int errCode) {
            LogUtil.e(TAG, "cloudlink connectionLost:" + reason + ", reasonCode:" + errCode);
            if (errCode == 2) {
                connecting.set(false);
                deviceStore.clearConfig();
                String failReason =
                        CloudHelper.buildFaultJson(FaultType.CONNECT_INVALID_DEVICE_FAULT, TAG, "MqttConnectListener");
                notifyOperationResult(resultListener, failReason);
            } else if (!connecting.get() && errCode == 4) {
                connecting.set(true);
                new Thread(new RefreshSecretTask()).start();
            } else {
                LogUtil.e(TAG, "connect fail");
                connecting.set(false);
                String failReason =
                        CloudHelper.buildFaultJson(FaultType.CONNECT_FAIL_FAULT, TAG, "MqttConnectListener");
                notifyOperationResult(resultListener, failReason);
            }
        }

        /**
         * Clears connecting and reports authInfo, which the flow that started the connect set
         * beforehand; the reconnect flag is only logged.
         */
        @Override
        public void connectComplete(boolean reconnect) {
            LogUtil.i(TAG, "cloudlink connectComplete reconnect " + reconnect);
            connecting.set(false);
            notifyOperationResult(resultListener, authInfo);
        }

        /**
         * Messages are only logged; nothing is parsed or forwarded.
         */
        @Override
        public void messageArrived(String topic, byte[] message) {
            LogUtil.i(TAG, "cloudlink messageArrived");
        }
    }

    /**
     * Result of the connect action started by connectToCloud or onServiceConnected, separate from
     * the connection events CloudLinkListener receives.
     */
    final class MqttConnectCallback extends ActionCallback.Stub {
        MqttConnectCallback() {
        }

        /**
         * On the own system, ActivityCallbackRunnable with argument 2 is posted to the worker
         * thread; elsewhere success is only logged.
         */
        @Override
        public void onActionSuccess() {
            LogUtil.i(TAG, "mqtt connect onActionSuccess");
            if (SystemUtils.isOwnSystem()) {
                handler.post(new ActivityCallbackRunnable(2, DeviceRegister.this));
            }
        }

        /**
         * Only errCode -3 reaches resultListener, as an MQTT persistence fault; other failures are
         * only logged here.
         */
        @Override
        public void onActionFailure(String objectInfo, int errCode) {
            LogUtil.e(TAG, "mqtt connect onActionFailure:" + objectInfo + ", reasonCode:" + errCode);
            if (errCode == -3) {
                String failReason = CloudHelper.buildFaultJson(FaultType.SELF_REGISTER_OBTAIN_MQTT_PERSISTENCE_FAIL, TAG,
                        "MqttConnectListener");
                notifyOperationResult(resultListener, failReason);
            }
        }
    }
}
