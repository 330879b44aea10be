/*
 * Runs cloud registration, network setup and deletion of smart devices through one shared
 * instance. It talks to the cloud with CloudOperation requests and to devices through named
 * sessions. Most public entry points post a task to a handler on a single HandlerThread, so those
 * tasks and the ConfigHandler timeouts run one at a time. Proxy registration and single-device
 * refresh start their own threads, and device-list fetches use a five-thread executor. initService
 * must run before any other call because it creates the handler, the cloud client and
 * cloudDeviceManager. Several flows share state: registerInfo holds the last register-apply
 * response that later net-config, NOC and timeout paths reuse, session holds the device session in
 * use, and activeDeleteDeviceList marks deletions this object started so the cloud's delete
 * notices for them are skipped.
 */
package com.hihonor.clouddevicemanager.manager;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.hihonor.clouddevicemanager.dfx.DfxEventReporter;
import com.hihonor.clouddevicemanager.dfx.DfxManager;
import com.hihonor.clouddevicemanager.dfx.FaultType;
import com.hihonor.clouddevicemanager.service.GetListCallback;
import com.hihonor.clouddevicemanager.service.IOperationCallback;
import com.hihonor.clouddevicemanager.service.IRequestCallback;
import com.hihonor.hwddmp.cloudlink.CloudMessageNotify;
import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MLinkCommand;
import com.hihonor.hwddmp.connection.bluetooth.protocol.BusinessLayerProtolImpl;
import com.hihonor.hwddmp.connection.matter.MatterConnectionManager;
import com.hihonor.hwddmp.ddmpdfx.BigDataErrorCodeMapper;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.ddmpdfx.WiFiReportKey;
import com.hihonor.hwddmp.ddmpdfx.WifiDateReport;
import com.hihonor.hwddmp.deviceinfo.DeviceIdInterface;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.dexmanage.LocalResourceManager;
import com.hihonor.hwddmp.matter.MatterDeviceManager;
import com.hihonor.hwddmp.matter.cert.MatterAppCertUtil;
import com.hihonor.hwddmp.matter.cert.MatterCertDb;
import com.hihonor.hwddmp.matter.cert.MatterControllerCertEntity;
import com.hihonor.hwddmp.matter.cert.MatterPaaCertEntity;
import com.hihonor.hwddmp.matter.model.MatterNocRequest;
import com.hihonor.hwddmp.protocolshelf.ProtocolShelfManager;
import com.hihonor.hwddmp.protocolshelf.ShelfOperationCallback;
import com.hihonor.hwddmp.resourceenv.ResourceEnvConfig;
import com.hihonor.hwddmp.service.FactorChangeMonitor;
import com.hihonor.hwddmp.servicebus.MLCharacteristic;
import com.hihonor.hwddmp.servicebus.SessionAttribute;
import com.hihonor.hwddmp.sessionservice.ISessionListener;
import com.hihonor.hwddmp.sessionservice.ISessionListenerExBle;
import com.hihonor.hwddmp.sessionservice.Session;
import com.hihonor.hwddmp.sessionservice.SessionManager;
import com.hihonor.hwddmp.sessionservice.SessionService;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountInfo;
import unnamed.ActionRunnable2;
import unnamed.AddPrinterToTrustCircleTask;
import unnamed.AppIdentityUtils;
import unnamed.AppNocCallback;
import unnamed.CloudHelper;
import unnamed.CloudOperation;
import unnamed.CommonHelpers;
import unnamed.ConfigManager;
import unnamed.ConfigTaskRunnable;
import unnamed.CryptoUtils;
import unnamed.DeviceRegister;
import unnamed.DeviceTaskRunnable;
import unnamed.DispatchRunnable;
import unnamed.TargetDispatchRunnable;
import unnamed.DispatchRunnable4;
import unnamed.ExceptionFormatter;
import unnamed.CloudHttpsConfig;
import unnamed.JsonMapUtils;
import unnamed.MagicLinkApi;
import unnamed.MultiCallRunnable;
import unnamed.NocCallback;
import unnamed.NocResultCallback;
import unnamed.ShelfTaskRunnable;
import unnamed.TextBuilders;

/**
 * Process-wide singleton. getInstance creates it under instanceLock and onDestroy clears it, so a
 * getInstance after onDestroy returns a new object that needs initService again before use.
 */
public final class DeviceConfig {
    /**
     * Written only inside blocks that hold instanceLock, in getInstance and onDestroy; volatile so
     * the null set by onDestroy is visible to other threads.
     */
    private static volatile DeviceConfig instance;
    /**
     * Value that magicDevSelfRegisterFunc compares the magicLinkApi.query result against. Any
     * other result is reported as a failure, with that number turned into the error code text.
     */
    public static final int RESULT_OK;
    /**
     * Guards the singleton field and also devListCallbacks, so adding, draining and dispatching
     * queued list callbacks never interleave with each other or with onDestroy.
     */
    private static Object instanceLock;
    /**
     * Held by binderDied and unbindSdkService while they unlink and null magicLinkApi. The
     * register and unregister workers do not take it; they copy the field into a local before
     * using it.
     */
    static final Object magicLinkLock;
    /**
     * Cloud request client created in initService. request takes a Bundle whose operationType is
     * the cloud path and returns the response JSON text, which callers check for errorCode "0"
     * before reading data.
     */
    private CloudOperation operationClient;
    /**
     * Created in initService and used for self-register, delete, NOC requests, and to mark, remove
     * and reload cloud devices; null until then, which onDestroy and the delete helpers check.
     */
    private DeviceRegister cloudDeviceManager;
    private CloudMessageNotify cloudNotify;
    /**
     * Worker thread started in initService. Its looper backs handler, so posted tasks and delayed
     * timeout messages are handled in order on one thread and the flows they drive never overlap.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Remote interface used by non-master self-register and unregister. The service is bound only
     * when ro.build.characteristics is tv. The field is null until set, and binderDied or
     * unbindSdkService clear it again.
     */
    MagicLinkApi magicLinkApi;
    /**
     * Kept so unbindSdkService can unbind even if magicLinkApi was never set or has already been
     * cleared by a binder death.
     */
    private ServiceConnection magicLinkConnection;
    /**
     * The device session currently in use. sendConfigInfoToDevice and proxyRegisterFunc replace it
     * on each open. RegisterResponseTask, proxyRegisterEnd and the ConfigHandler messages close
     * whatever it holds when they run, so a second flow started before the first ends takes over
     * the field.
     */
    private Session session;
    /**
     * JSON text of the last register-apply response, or the synthetic success JSON for a
     * reconfigure. Set by configCloudDeviceFunc, proxyRegisterFunc, registerShelfDevice and
     * FetchRegisterInfoTask. Read later by sendConfigInfoToDevice, bindDevice, GetDeviceNocTask,
     * RegisterResponseTask and the message-1 timeout.
     */
    private String registerInfo;
    /**
     * Holds the homeId last passed to fetchRegisterInfoAsync; getDeviceNoc forwards it as the home
     * id of the NOC request.
     */
    private String regId;
    /**
     * Cloud device ids whose deletion this object started, guarded by deleteListLock.
     * deleteDeviceFunc adds an id before calling the cloud and removes it afterwards. While the id
     * is listed, deleteDeviceByMqttNotify leaves its cleanup to deleteDeviceFunc.
     */
    private ArrayList<String> activeDeleteDeviceList = new ArrayList<>();
    /**
     * Callers waiting for the device list, guarded by instanceLock. The first entry added to an
     * empty list starts the fetch. initMagicDevList and onGetDevListCallback remove the entries.
     */
    private ArrayList<GetListCallback> devListCallbacks = new ArrayList<>();
    /**
     * Five worker threads for device-list fetching and callback dispatch, kept off the handler
     * thread so a slow list request does not hold up device flows.
     */
    public ExecutorService executor = Executors.newFixedThreadPool(5);
    private final Object deleteListLock = new Object();
    /**
     * Set from extInfo by a non-master magicDevSelfRegister, and reused by a later non-master
     * unregister as the home of its delete request; empty until the first such register.
     */
    private String homeId = "";
    /**
     * Node of the device in the current proxy registration, set by proxyRegisterDevice.
     * notifyRegisterFailure and reportRegisterFailure look it up to fill their big-data reports.
     */
    private String nodeId = "";
    /**
     * Called when the process behind magicLinkApi dies. It unlinks itself and clears the field
     * under magicLinkLock, so unbindSdkService, which takes the same lock, sees either the live
     * binder or null.
     */
    IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public final void binderDied() {
            synchronized (DeviceConfig.magicLinkLock) {
                LogUtil.i("DeviceConfig", new String[]{"MagicLinkAPI died"});
                // unbindSdkService may already have cleared the field, in which case there is
                // nothing to unlink.
                if (DeviceConfig.this.magicLinkApi == null) {
                    return;
                }
                try {
                    // unlinkToDeath throws NoSuchElementException when the recipient is not
                    // linked; the exception is logged and the field is cleared anyway.
                    DeviceConfig.this.magicLinkApi.asBinder().unlinkToDeath(DeviceConfig.this.deathRecipient, 0);
                } catch (NoSuchElementException exception) {
                    LogUtil.e("DeviceConfig", "NoSuchElementException:" + exception.getLocalizedMessage());
                }
                DeviceConfig.this.magicLinkApi = null;
            }
        }
    };
    /**
     * Context given to the first getInstance call. Later calls with another context do not replace
     * it, since the instance already exists.
     */
    Context context;

    static {
        RESULT_OK = 0;
        instanceLock = new Object();
        magicLinkLock = new Object();
    }

    private DeviceConfig(Context context) {
        this.context = context;
    }

    /**
     * Both partnerId and code must be non-empty, or the callback gets an INPUT_INVALID fault JSON
     * without any cloud call. Otherwise the cloud's response text goes to the callback unchanged,
     * whether it reports success or an error.
     */
    static void bindThirdCloudFunc(DeviceConfig config, String partnerId, String code, IRequestCallback callback) {
        if (!TextUtils.isEmpty(partnerId) && !TextUtils.isEmpty(code)) {
            Bundle params = CommonHelpers.makeStringBundle("operationType", "/device/open/v1/partner/account/bind",
                    "partnerId", partnerId);
            params.putString("code", code);
            notifyOperationResult(callback, config.operationClient.request(params));
        } else {
            notifyOperationResult(callback,
                    CloudHelper.buildFaultJson(FaultType.INPUT_INVALID_FAULT, "DeviceConfig", "bindThirdCloudFunc"));
        }
    }

    /**
     * Undoes the mark set by deleteDeviceFunc. It removes every copy of the id and clears the
     * deleting flag in cloudDeviceManager, so later delete notices for the device are acted on
     * again. An empty id, or one not in the list, returns early and leaves the flag as it is.
     */
    private void removeActiveDeleteDevice(String cloudDevId) {
        if (TextUtils.isEmpty(cloudDevId)) {
            LogUtil.e("DeviceConfig", "removeActiveDeleteDeviceList cloudDevId null");
            return;
        }
        synchronized (deleteListLock) {
            LogUtil.i("DeviceConfig",
                    new String[]{"removeActiveDeleteDeviceList cloudDevId:" + AppIdentityUtils.maskString(cloudDevId)
                    + ", mActiveDeleteDeviceList.size:" + activeDeleteDeviceList.size()});
            if (!activeDeleteDeviceList.contains(cloudDevId)) {
                LogUtil.w("DeviceConfig", "removeActiveDeleteDeviceList not contains");
                return;
            }
            Iterator<String> iterator = activeDeleteDeviceList.iterator();
            while (iterator.hasNext()) {
                if (cloudDevId.equals(iterator.next())) {
                    iterator.remove();
                }
            }
            if (cloudDeviceManager != null) {
                LogUtil.i("DeviceConfig", new String[]{"unSet Device is being deleted"});
                cloudDeviceManager.markDeviceDeleting(cloudDevId, false);
            }
            LogUtil.i("DeviceConfig",
                    new String[]{"after mActiveDeleteDeviceList.size:" + activeDeleteDeviceList.size()});
        }
    }

    /**
     * Only partnerId is validated. homeId and version go into the request as given, and the
     * cloud's response text is passed to the callback unchanged.
     */
    static void refreshThirdDevsFunc(DeviceConfig config, String partnerId, String homeId, String version,
            IRequestCallback callback) {
        if (TextUtils.isEmpty(partnerId)) {
            notifyOperationResult(callback,
                    CloudHelper.buildFaultJson(FaultType.INPUT_INVALID_FAULT, "DeviceConfig", "refreshThirdDevsFunc"));
        } else {
            Bundle params = CommonHelpers.makeStringBundle("operationType", "/device/open/v1/partner/device/discovery",
                    "partnerId", partnerId);
            params.putString("homeId", homeId);
            params.putString("version", version);
            notifyOperationResult(callback, config.operationClient.request(params));
        }
    }

    /**
     * Big-data report for a proxy registration the cloud rejected, carrying the cloud's error
     * code. It uses the nodeId field, so nothing is filed when that node is unknown. The caller
     * still notifies its own callback.
     */
    private void reportRegisterFailure(String errCode) {
        DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(nodeId);
        if (deviceInfo != null) {
            LinkedHashMap<String, String> reportMap = new BigDataReporter.ReportMapBuilder().setModule("blelink")
                    .setFuncResult("500003").setAndHideUdid(deviceInfo.getDeviceUdid())
                    .setHonorPrdId(deviceInfo.getProductId()).setDeviceName("").setRegisterType("proxy")
                    .setErrorCode(errCode).build();
            BigDataReporter.reportRegisterFailed(context, reportMap);
        }
    }

    /**
     * An empty taskId gets INPUT_INVALID. Otherwise the task-query response is forwarded to the
     * callback as returned.
     */
    static void queryRegisterStatusFunc(DeviceConfig config, IRequestCallback callback, String taskId) {
        if (TextUtils.isEmpty(taskId)) {
            notifyOperationResult(callback,
                    CloudHelper.buildFaultJson(FaultType.INPUT_INVALID_FAULT, "DeviceConfig", "queryRegisterStatusFunc"));
        } else {
            Bundle params = CommonHelpers.makeStringBundle("operationType",
                    "/device/open/v1/partner/device/discovery/query/task", "taskId", taskId);
            notifyOperationResult(callback, config.operationClient.request(params));
        }
    }

    /**
     * An empty partnerId gets INPUT_INVALID. Otherwise the cancel-auth request runs and its raw
     * response goes to the callback.
     */
    static void clearThirdDevsFunc(DeviceConfig config, IRequestCallback callback, String partnerId) {
        if (TextUtils.isEmpty(partnerId)) {
            notifyOperationResult(callback,
                    CloudHelper.buildFaultJson(FaultType.INPUT_INVALID_FAULT, "DeviceConfig", "clearThirdDevsFunc"));
        } else {
            Bundle params = CommonHelpers.makeStringBundle("operationType",
                    "/device/open/v1/partner/device/cancel/auth", "partnerId", partnerId);
            notifyOperationResult(callback, config.operationClient.request(params));
        }
    }

    /**
     * Builds the single localeInfo action. GMT is the default zone's raw offset in whole hours,
     * truncated toward zero and ignoring daylight saving: UTC+5:30 (19800000 ms) gives 5 and
     * UTC-3:30 gives -3. Country comes from ConfigManager and language from the default Locale. A
     * failed put returns null, and generateLocaleCfg then drops the locale block.
     */
    private static JSONArray generateLocaleActionList() {
        JSONArray actionList = new JSONArray();
        JSONObject inData = new JSONObject();
        try {
            int rawOffset = TimeZone.getDefault().getRawOffset();
            int gmt = (int) TimeUnit.MILLISECONDS.toHours(rawOffset);
            LogUtil.i("DeviceConfig", new String[]{"GMT:" + gmt});
            inData.put("GMT", gmt);
            inData.put("country", ConfigManager.getInstance().getCountryCode());
            inData.put("language", Locale.getDefault().getLanguage());
        } catch (JSONException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                    new StringBuilder("actionInData JSONException:")));
            return null;
        }
        JSONObject action = new JSONObject();
        try {
            action.put("id", "localeInfo");
            action.put("inData", inData);
        } catch (JSONException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                    new StringBuilder("generateCfgActionList exception:")));
            return null;
        }
        actionList.put(action);
        return actionList;
    }

    /**
     * Wraps the action list as the service {"id":"localeInfo","actionList":[...]}.
     * sendConfigInfoToDevice adds it only when it is not null, so a locale failure does not stop
     * the rest of the configuration.
     */
    private static JSONObject generateLocaleCfg() {
        JSONArray actionList = generateLocaleActionList();
        if (actionList == null) {
            return null;
        }
        JSONObject localeCfg = new JSONObject();
        try {
            localeCfg.put("id", "localeInfo");
            localeCfg.put("actionList", actionList);
        } catch (JSONException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                    new StringBuilder("generateLocaleCfg JSONException:")));
            return null;
        }
        return localeCfg;
    }

    /**
     * One action with id connect whose inData carries ssid and pwd. Each step returns null on a
     * JSON failure, and the caller treats null as no Wi-Fi block.
     */
    private static JSONArray generateNetCfgActionList(String ssid, String pwd) {
        JSONArray actionList = new JSONArray();
        JSONObject inData = new JSONObject();
        try {
            inData.put("ssid", ssid);
            inData.put("pwd", pwd);
        } catch (JSONException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                    new StringBuilder("actionInData JSONException:")));
            return null;
        }
        JSONObject action = new JSONObject();
        try {
            action.put("id", "connect");
            action.put("inData", inData);
        } catch (JSONException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                    new StringBuilder("generateCfgActionList exception:")));
            return null;
        }
        actionList.put(action);
        return actionList;
    }

    /**
     * Returns null for an empty ssid, which is the normal case on the register-only path;
     * sendConfigInfoToDevice then sends no netCfg service at all.
     */
    private static JSONObject generateNetCfg(String ssid, String pwd) {
        if (TextUtils.isEmpty(ssid)) {
            LogUtil.e("DeviceConfig", "generateNetCfg ssid null");
            return null;
        }
        JSONArray actionList = generateNetCfgActionList(ssid, pwd);
        if (actionList == null) {
            return null;
        }
        JSONObject netCfg = new JSONObject();
        try {
            netCfg.put("id", "netCfg");
            netCfg.put("actionList", actionList);
        } catch (JSONException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                    new StringBuilder("generateNetCfg JSONException:")));
            return null;
        }
        return netCfg;
    }

    // Builds an empty successful register info so that a reconfiguration skips registering again
    private static String generateReconfigureRegisterInfo() {
        JSONObject data = new JSONObject();
        try {
            data.put("activeTime", "");
            data.put("regId", "");
            // Two entries match the minimum that generateRegisterInData requires of urls. Empty
            // strings would still fail its host check, but the reconfigure path never passes this
            // JSON to it.
            String[] urls = {"", ""};
            data.put("urls", new JSONArray(urls));
        } catch (JSONException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                    new StringBuilder("reconfigure data JSONException:")));
            return "";
        }
        JSONObject registerInfo = new JSONObject();
        try {
            registerInfo.put("data", data);
            registerInfo.put("errorCode", "0");
            registerInfo.put("errorDesc", "Success");
        } catch (JSONException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                    new StringBuilder("reconfigure register info JSONException:")));
            return "";
        }
        return registerInfo.toString();
    }

    /**
     * A single cfgRegInfo action whose inData comes from generateRegisterInData. It is null when
     * the register info cannot be turned into endpoints, and the null travels up so
     * sendConfigInfoToDevice abandons the whole send.
     */
    private static JSONArray generateRegisterActionList(String registerInfo) {
        JSONArray actionList = new JSONArray();
        JSONObject inData = generateRegisterInData(registerInfo);
        if (inData == null) {
            return null;
        }
        JSONObject action = new JSONObject();
        try {
            action.put("id", "cfgRegInfo");
            action.put("inData", inData);
        } catch (JSONException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                    new StringBuilder("generateRegisterActionList exception:")));
            return null;
        }
        actionList.put(action);
        return actionList;
    }

    /**
     * Wraps the register action as service id register, next to the localeInfo and netCfg services
     * in the device message.
     */
    private static JSONObject generateRegisterActionCfg(String registerInfo) {
        JSONArray actionList = generateRegisterActionList(registerInfo);
        if (actionList == null) {
            return null;
        }
        JSONObject registerCfg = new JSONObject();
        try {
            registerCfg.put("id", "register");
            registerCfg.put("actionList", actionList);
        } catch (JSONException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                    new StringBuilder("generateRegister JSONException:")));
            return null;
        }
        return registerCfg;
    }

    /**
     * Top-level device message: fixed version "1.0.0", fixed requestId 12345 and method exec_req
     * around serviceList. sendConfigInfoToDevice passes a null list to signal a failed register
     * block, and that yields null here.
     */
    private static JSONObject buildCfgInfo(JSONArray serviceList) {
        if (serviceList == null) {
            LogUtil.e("DeviceConfig", "buildCfgInfo serviceList fail");
            return null;
        }
        JSONObject mlCfg = new JSONObject();
        try {
            mlCfg.put("version", "1.0.0");
            mlCfg.put("requestId", 12345);
            mlCfg.put("method", "exec_req");
            mlCfg.put("serviceList", serviceList);
        } catch (JSONException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                    new StringBuilder("generate register info for remote exception:")));
            return null;
        }
        return mlCfg;
    }

    /**
     * Sends locale, optional Wi-Fi and register settings to a device over a named session and
     * reports through callback. netConfig is optional JSON
     * {"netCfg":{"ssid","pwd","reconfigure"}}. Unless reconfigure is true, it needs the
     * registerInfo field to be fetched beforehand, as configCloudDeviceFunc does. Each failure
     * closes the session, removes its server, sends a fault JSON and files a WiFi report under
     * config or register. A register send finishes at once; a netCfg send waits for the device
     * reply or message 1.
     */
    private void sendConfigInfoToDevice(String nodeId, String netConfig, IRequestCallback callback) {
        String ssid = "";
        String pwd = "";
        boolean reconfigure = false;
        // A null or empty netConfig leaves ssid empty, so the call becomes a register-only send.
        if (!TextUtils.isEmpty(netConfig)) {
            try {
                // A netConfig without a netCfg object is logged and also handled as register-only
                // rather than rejected; only text that is not JSON fails here.
                JSONObject netCfg = new JSONObject(netConfig).optJSONObject("netCfg");
                if (netCfg != null) {
                    ssid = netCfg.optString("ssid", "");
                    pwd = netCfg.optString("pwd", "");
                    reconfigure = netCfg.optBoolean("reconfigure", false);
                } else {
                    LogUtil.e("DeviceConfig", "sendNetCfgInfoFunc netCfg null");
                }
            } catch (JSONException exception) {
                LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                        new StringBuilder("sendNetCfgInfoFunc JSONException:")));
                notifyOperationResult(callback, CloudHelper.buildFaultJson(FaultType.JSONOBJECT_EXCEPTION_FAULT,
                        "DeviceConfig", "sendNetCfgInfoFunc"));
                return;
            }
        }
        LogUtil.i("DeviceConfig", new String[]{"sendNetCfgInfoFunc nodeId:" + AppIdentityUtils.maskString(nodeId)
                + ", ssid:" + AppIdentityUtils.maskString(ssid)});
        // Product id and name may be null for an unknown node; here they only feed the entrance
        // report.
        DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(nodeId);
        String productId;
        String deviceName;
        if (deviceInfo != null) {
            productId = deviceInfo.getProductId();
            deviceName = deviceInfo.getDeviceName();
        } else {
            deviceName = null;
            productId = null;
        }
        LogUtil.d("DeviceConfig", "\u6ce8\u518c\u6216\u914d\u7f51\u5165\u53e3");
        WiFiReportKey reportKey;
        String sessionName;
        // For example {"netCfg":{"ssid":"home"}} gives session netCfg and report stage config,
        // while a null netConfig gives session register.
        if (!TextUtils.isEmpty(ssid)) {
            LogUtil.d("DeviceConfig", "enter network config entrance");
            reportKey = new WiFiReportKey(nodeId, "config");
            sessionName = "netCfg";
        } else {
            LogUtil.d("DeviceConfig", "Enter the registration portal");
            reportKey = new WiFiReportKey(nodeId, "register");
            sessionName = "register";
        }
        WifiDateReport.getInstance().reportEntrance(reportKey, context, productId, deviceName);
        LogUtil.i("DeviceConfig", new String[]{"openSession sessionName:".concat(sessionName)});
        SessionAttribute attribute = new SessionAttribute(1);
        attribute.setAttribute(1, new int[]{7, 15, 6});
        // The server must exist before openSession so that device replies reach
        // NetCfgSessionListener. Each failure exit below removes it by the same name, and on the
        // netCfg success path the reply task or message 1 removes it later.
        SessionService.createSessionServer("com.hihonor.clouddevicemanager", sessionName,
                new NetCfgSessionListener(callback, sessionName));
        session = SessionService.openSession(sessionName, sessionName, nodeId, "", attribute);
        // Looked up again for the timeout message data, so message 1 can carry the product id with
        // the node id.
        DeviceInfo sessionDeviceInfo = DeviceIdInterface.getDeviceInfo(nodeId);
        String sessionProductId = sessionDeviceInfo != null ? sessionDeviceInfo.getProductId() : null;
        if (session == null) {
            LogUtil.e("DeviceConfig", "openSession fail");
            SessionService.removeSessionServer("com.hihonor.clouddevicemanager", sessionName);
            notifyOperationResult(callback,
                    CloudHelper.buildFaultJson(FaultType.OPEN_SESSION_FAIL_FAULT, "DeviceConfig", "configCloudDevice"));
            if (TextUtils.isEmpty(ssid)) {
                WiFiReportKey failKey = new WiFiReportKey(nodeId, "register");
                WifiDateReport.getInstance().reportFailed(failKey, context, 500053, "Parameter acquisition exceptionr");
            } else {
                WiFiReportKey failKey = new WiFiReportKey(nodeId, "config");
                WifiDateReport.getInstance().reportFailed(failKey, context, 500047, "Parameter acquisition exceptionr");
            }
            return;
        }
        LogUtil.i("DeviceConfig", new String[]{"openSession success"});
        JSONArray serviceList = new JSONArray();
        JSONObject localeCfg = generateLocaleCfg();
        if (localeCfg != null) {
            serviceList.put(localeCfg);
        }
        JSONObject netCfg = generateNetCfg(ssid, pwd);
        if (netCfg != null) {
            serviceList.put(netCfg);
        }
        // A reconfigure overwrites the registerInfo field with the synthetic success JSON and adds
        // no register service. The callback later receives errorCode 0 with empty data instead of
        // a fresh register info.
        if (reconfigure) {
            LogUtil.i("DeviceConfig", new String[]{"reconfig, skip register info"});
            registerInfo = generateReconfigureRegisterInfo();
        } else {
            JSONObject registerCfg = generateRegisterActionCfg(registerInfo);
            if (registerCfg != null) {
                serviceList.put(registerCfg);
            } else {
                LogUtil.e("DeviceConfig", "generateRegister fail");
                // A null list makes buildCfgInfo fail, so the whole send is abandoned even if the
                // locale and Wi-Fi blocks were built.
                serviceList = null;
            }
        }
        JSONObject mlCfg = buildCfgInfo(serviceList);
        // The same fault is reported when the message cannot be built and when the send fails;
        // only the WiFi report codes tell the two apart.
        FaultType faultType = FaultType.SEND_REGISTER_INFO_FAIL_FAULT;
        if (mlCfg == null) {
            SessionService.closeSession(session);
            SessionService.removeSessionServer("com.hihonor.clouddevicemanager", sessionName);
            notifyOperationResult(callback, CloudHelper.buildFaultJson(faultType, "DeviceConfig",
                    "sendConfigInfoToDevice"));
            if (!TextUtils.isEmpty(ssid)) {
                LogUtil.i("DeviceConfig", new String[]{"\u8fdb\u5165\u914d\u7f51"});
                WiFiReportKey failKey = new WiFiReportKey(nodeId, "config");
                WifiDateReport.getInstance().reportFailed(failKey, context, 500048,
                        "cloud-side apply interface returns an error or the cached expires");
            } else {
                LogUtil.i("DeviceConfig", new String[]{"\u8fdb\u5165\u6ce8\u518c"});
                WiFiReportKey failKey = new WiFiReportKey(nodeId, "register");
                WifiDateReport.getInstance().reportFailed(failKey, context, 500054,
                        "cloud-side apply interface returns an error or the cached expires");
            }
            return;
        }
        String cfgInfo = mlCfg.toString();
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        int sendResult = session.sendMessage(cfgInfo.getBytes(), false);
        LogUtil.i("DeviceConfig",
                new String[]{"send " + sessionName + " info result:" + sendResult + ", close session"});
        if (sendResult != 0) {
            SessionService.closeSession(session);
            SessionService.removeSessionServer("com.hihonor.clouddevicemanager", sessionName);
            notifyOperationResult(callback, CloudHelper.buildFaultJson(faultType, "DeviceConfig", "sendMessage"));
            if (!TextUtils.isEmpty(ssid)) {
                LogUtil.i("DeviceConfig", new String[]{"\u8fdb\u5165\u914d\u7f51"});
                WiFiReportKey failKey = new WiFiReportKey(nodeId, "config");
                WifiDateReport.getInstance().reportFailed(failKey, context, 500049, "Failed to send message");
            } else {
                LogUtil.i("DeviceConfig", new String[]{"\u8fdb\u5165\u6ce8\u518c"});
                WiFiReportKey failKey = new WiFiReportKey(nodeId, "register");
                WifiDateReport.getInstance().reportFailed(failKey, context, 500055, "Failed to send message");
            }
        } else if ("register".equals(sessionName)) {
            SessionService.closeSession(session);
            SessionService.removeSessionServer("com.hihonor.clouddevicemanager", sessionName);
            notifyOperationResult(callback, registerInfo);
            WiFiReportKey successKey = new WiFiReportKey(nodeId, "register");
            WifiDateReport.getInstance().reportSuccess(successKey, context);
        } else {
            // The net config result is delivered by the device; time out if it does not answer
            Message message = Message.obtain();
            message.what = 1;
            message.obj = callback;
            Bundle data = new Bundle();
            data.putString("productId", sessionProductId);
            data.putString("nodeId", nodeId);
            message.setData(data);
            // If the device does not answer within 3500 ms, message 1 still reports registerInfo
            // as the result and files a config success.
            handler.sendMessageDelayed(message, 3500L);
            // After a netCfg send, setAllMlinkCoapDeviceOffline is called on the factor-change
            // processor when one is registered; with none, the step is skipped.
            FactorChangeMonitor.FactorChangeProc factorChangeProc = FactorChangeMonitor.getFactorChangePro();
            if (factorChangeProc != null) {
                LogUtil.i("DeviceConfig", new String[]{"set all coap offline"});
                factorChangeProc.setAllMlinkCoapDeviceOffline();
            }
        }
    }

    /**
     * Handles a cloud delete notice whose content is JSON with devId; a parse error or an empty id
     * is logged and ignored. If the id is in activeDeleteDeviceList the notice is skipped, since
     * deleteDeviceFunc is removing the device itself. Otherwise the device is removed from
     * cloudDeviceManager here.
     */
    static void deleteDeviceByMqttNotify(DeviceConfig config, String content) {
        String cloudDevId;
        try {
            cloudDevId = new JSONObject(content).getString("devId");
        } catch (Exception exception) {
            LogUtil.e("DeviceConfig", "deleteDeviceByMqttNotify: content error.");
            return;
        }
        if (TextUtils.isEmpty(cloudDevId)) {
            LogUtil.e("DeviceConfig", "deleteDeviceByMqttNotify: cloudDevId null");
        } else {
            boolean activeDelete = false;
            if (TextUtils.isEmpty(cloudDevId)) {
                LogUtil.e("DeviceConfig", "isActiveDeleteDevice cloudDevId null");
            } else {
                synchronized (config.deleteListLock) {
                    activeDelete = config.activeDeleteDeviceList.contains(cloudDevId);
                    LogUtil.i("DeviceConfig", new String[]{"isActiveDeleteDevice cloudDevId:"
                            + AppIdentityUtils.maskString(cloudDevId) + ", isActiveDelete:" + activeDelete});
                }
            }
            if (!activeDelete) {
                config.cloudDeviceManager.removeCloudDevice(cloudDevId);
            }
        }
    }

    /**
     * Registers a new MatterRequestListener for this instance, passing an empty first argument.
     * showToast is true after new certificates were saved and false when none were needed.
     */
    private void registerMatterCloudListener(boolean showToast) {
        MatterRequestListener listener = new MatterRequestListener(this);
        MatterDeviceManager.getInstance(context).setMatterCloudListener("", listener, showToast);
    }

    /**
     * deviceInfo must not be null. Only devices with Matter info get local work: their connection
     * channel's session is closed and the on/off-line listener dropped. A device-side delete
     * through the matter protocol shelf is attempted only while the device is online. For other
     * devices the method just logs.
     */
    private void localDeleteDevice(DeviceInfo deviceInfo) {
        LogUtil.i("DeviceConfig", new String[]{"local delete device: "
                + CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceId())});
        if (deviceInfo.getMatterDeviceInfo() != null) {
            LogUtil.i("DeviceConfig", new String[]{"shelfDeviceSideDelete: matter device"});
            long channelId = MatterConnectionManager.getInstance()
                    .getConnectionChannelIdByNodeId(deviceInfo.getDeviceId());
            SessionManager.getInstance().closeSession(channelId, false, false);
            MatterDeviceManager.getInstance().unregisterOnOffLineListener(deviceInfo.getDeviceId());
            if (deviceInfo.isDeviceOnline()) {
                LogUtil.i("DeviceConfig", new String[]{"start local delete matter device"});
                ProtocolShelfManager.getInstance(context).deleteDevice("matter", deviceInfo.getNodeId(),
                        new TextBuilders());
            }
        }
    }

    /**
     * A master registers this device itself through cloudDeviceManager, with role 2 when
     * isOwnSystem holds and 6 otherwise. A non-master fetches register info for homeId, turns it
     * into inData with generateRegisterInData and hands that to magicLinkApi.query; RESULT_OK
     * returns the register info to the callback. A JSON error, a missing binder, unusable register
     * info or a remote error each return a fault JSON instead.
     */
    static void magicDevSelfRegisterFunc(DeviceConfig config, boolean isMaster, IRequestCallback callback,
            String extInfo) {
        if (isMaster) {
            int role = SystemUtils.isOwnSystem() ? 2 : 6;
            config.cloudDeviceManager.selfRegister(role, callback, extInfo);
        } else {
            LogUtil.i("DeviceConfig", new String[]{"magicDevSelfRegister isMaster false, send to SDK"});
            FaultType faultType = FaultType.JSONOBJECT_EXCEPTION_FAULT;
            if (!TextUtils.isEmpty(extInfo)) {
                try {
                    // Stored on the instance so a later non-master unregister deletes from the
                    // same home. Without extInfo the previous value is kept.
                    config.homeId = new JSONObject(extInfo).optString("homeId", "");
                } catch (JSONException exception) {
                    LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                            new StringBuilder("extInfo JSONException:")));
                    notifyOperationResult(callback, CloudHelper.buildFaultJson(faultType, "DeviceConfig",
                            "registerForSDK"));
                    return;
                }
            }
            // Kept in a local; the registerInfo field is not changed by this path.
            String registerInfo = config.getRegisterStatus(config.homeId);
            try {
                if (!"0".equals(new JSONObject(registerInfo).optString("errorCode", ""))) {
                    notifyOperationResult(callback, registerInfo);
                    return;
                }
            } catch (JSONException exception) {
                LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                        new StringBuilder("REGISTER_APPLY JSONException:")));
                notifyOperationResult(callback, CloudHelper.buildFaultJson(faultType, "DeviceConfig",
                        "registerForSDK"));
                return;
            }
            // Read once into a local, so a binderDied that clears the field after the null check
            // does not affect this call.
            MagicLinkApi magicLinkApi = config.magicLinkApi;
            if (magicLinkApi == null) {
                notifyOperationResult(callback, CloudHelper.buildFaultJson(FaultType.REGISTER_FOR_TV_API_NULL_FAULT,
                        "DeviceConfig", "registerForSDK"));
            } else {
                JSONObject dataJson = generateRegisterInData(registerInfo);
                if (dataJson == null) {
                    notifyOperationResult(callback, CloudHelper.buildFaultJson(faultType, "DeviceConfig",
                            "registerForSDK"));
                } else {
                    int result;
                    try {
                        result = magicLinkApi.query(dataJson.toString());
                    } catch (RemoteException exception) {
                        LogUtil.e("DeviceConfig", ExceptionFormatter.formatRemoteError(exception,
                                new StringBuilder("RegisterToCloudService exception:")));
                        notifyOperationResult(callback, CloudHelper.buildFaultJson(FaultType.REMOTE_EXCEPTION_FAULT,
                                "DeviceConfig", "registerForSDK"));
                        return;
                    }
                    LogUtil.i("DeviceConfig", new String[]{"RegisterToCloudService:" + result});
                    if (result != RESULT_OK) {
                        notifyOperationResult(callback, CloudHelper.buildErrorJson(String.valueOf(result),
                                "TV register fail", "DeviceConfig", "registerForSDK"));
                    } else {
                        notifyOperationResult(callback, registerInfo);
                    }
                }
            }
        }
    }

    /**
     * Unbinds whenever the service was bound, also before it connected or after it died. It holds
     * magicLinkLock so binderDied cannot clear the field midway.
     */
    private void unbindSdkService() {
        synchronized (magicLinkLock) {
            Context context = this.context;
            if (context == null) {
                LogUtil.e("DeviceConfig", "unbindSDKService context null");
                return;
            }
            if (magicLinkConnection != null) {
                context.unbindService(magicLinkConnection);
            }
            if (magicLinkApi == null) {
                LogUtil.e("DeviceConfig", "unbindSDKService magiclinkApi null");
                return;
            }
            try {
                magicLinkApi.asBinder().unlinkToDeath(deathRecipient, 0);
            } catch (NoSuchElementException exception) {
                LogUtil.e("DeviceConfig", "unbindSDKService NoSuchElementException:"
                        + exception.getLocalizedMessage());
            }
            magicLinkApi = null;
        }
    }

    /**
     * Files the config entrance report, then asks ProtocolShelfManager to configure the node using
     * the shelf type stored for the product under ALL_PROTOCOL_SHELF_TYPE. Progress and the
     * outcome reach the caller only through the passed callback.
     */
    private void configDeviceByProtocolShelf(DeviceInfo deviceInfo, String netConfig,
            ShelfOperationCallback callback) {
        BigDataReporter.ReportMapBuilder builder = new BigDataReporter.ReportMapBuilder();
        builder.setStage("config").setHonorPrdId(deviceInfo.getProductId()).setModule("p_shelf")
                .setAndHideUdid(deviceInfo.getDeviceUdid());
        BigDataReporter.reportEntrance(context, builder.build());
        ProtocolShelfManager.getInstance(context)
                .configDevice(ConfigJsonManager.getInstance(context)
                .getString(ConfigKeyType.ALL_PROTOCOL_SHELF_TYPE, deviceInfo.getProductId()), deviceInfo.getNodeId(),
                netConfig, callback);
    }

    /**
     * Requests Matter operational certificates only where none are stored: a user CSR when userId
     * is set and has no cert for appDevId, and one CSR per listed home that lacks one. If nothing
     * is missing, it registers the cloud listener without a toast and reports error 0 at once.
     * Otherwise it sends {deviceId, userCsr, homeCsrList} to cloudDeviceManager.getAppNoc with an
     * AppNocCallback carrying appDevId, userId, certDb and callback.
     */
    private void setHomeMatterCert(String userId, List<String> homeIds, String appDevId, IRequestCallback callback) {
        MatterCertDb certDb = MatterCertDb.getInstance(context);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("deviceId", appDevId);
            boolean needRefresh;
            if (!TextUtils.isEmpty(userId)) {
                boolean certExist = certDb.isExistCertWithUserId(userId, appDevId);
                LogUtil.i("DeviceConfig", new String[]{"setCertByUserId cert exist:" + certExist});
                if (!certExist) {
                    jsonObject.put("userCsr", MatterAppCertUtil.generateNewCsr(userId));
                    needRefresh = true;
                } else {
                    needRefresh = false;
                }
            } else {
                needRefresh = false;
            }
            // For homes [h1, h2] where only h1 has a cert, homeCsrList holds one entry for h2 and
            // needRefresh becomes true.
            if (homeIds != null && !homeIds.isEmpty()) {
                LogUtil.i("DeviceConfig", new String[]{"setHomeMatterCert with homeIds"});
                JSONArray homeCsrList = new JSONArray();
                for (String homeId : homeIds) {
                    boolean certExist = certDb.isExistCertWithHomeId(homeId, appDevId);
                    LogUtil.i("DeviceConfig", new String[]{"setCertByHomeId cert exist:" + certExist});
                    if (certExist) {
                        continue;
                    }
                    JSONObject homeCsr = new JSONObject();
                    homeCsr.put("homeId", homeId);
                    homeCsr.put("csr", MatterAppCertUtil.generateNewCsr(homeId));
                    homeCsrList.put(homeCsr);
                    needRefresh = true;
                }
                // An empty homeCsrList is still sent when every listed home already has a cert and
                // only the user CSR is new.
                jsonObject.put("homeCsrList", homeCsrList);
                // Homes no longer listed lose their stored certs; the listed ones keep theirs.
                certDb.deleteCerts(homeIds);
            }
            LogUtil.i("DeviceConfig", new String[]{"setHomeMatterCert needRefresh:" + needRefresh});
            if (!needRefresh) {
                registerMatterCloudListener(false);
                notifyAppNocResult(0, callback);
                return;
            }
            String request = jsonObject.toString();
            cloudDeviceManager.getAppNoc(new AppNocCallback(this, appDevId, userId, certDb, callback), request);
        } catch (JSONException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonException(exception,
                    new StringBuilder("setHomeMatterCert json error:")));
        }
    }

    /**
     * Fetches the cloud device list for one role. On a non-"0" errorCode or unparsable text, it
     * hands the error to the oldest waiting list callback through onGetDevListCallback and returns
     * null. Callers therefore stop on null without reporting again.
     */
    private ArrayList getDevList(int role) {
        Bundle params = new Bundle();
        params.putString("operationType", "/device/mgmt/v1/device/list");
        params.putInt("role", role);
        String devListRsp = operationClient.request(params);
        boolean devListRspSuccess;
        try {
            if ("0".equals(new JSONObject(devListRsp).optString("errorCode", ""))) {
                devListRspSuccess = true;
            } else {
                onGetDevListCallback(devListRsp);
                devListRspSuccess = false;
            }
        } catch (JSONException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                    new StringBuilder("getDevList JSONException:")));
            onGetDevListCallback(CloudHelper.buildFaultJson(FaultType.JSONOBJECT_EXCEPTION_FAULT, "DeviceConfig",
                    "getDevList"));
            devListRspSuccess = false;
        }
        if (!devListRspSuccess) {
            return null;
        }
        ArrayList devList = DeviceRegister.getDeviceList(devListRsp);
        LogUtil.i("DeviceConfig", new String[]{"role " + role + " device size: " + devList.size()});
        return devList;
    }

    /**
     * Forwards a token-refresh result to the listener that cloudDeviceManager currently holds;
     * getCloudDevices sets that listener through setListener. An empty result or a missing
     * listener is only logged.
     */
    public static void notifyRefreshAccount(DeviceConfig config, String result) {
        LogUtil.d("DeviceConfig", "refresh account, result is: " + result);
        if (TextUtils.isEmpty(result)) {
            LogUtil.e("DeviceConfig", "onRequestResult result null");
        } else {
            DeviceRegister cloudDeviceManager = config.cloudDeviceManager;
            if (cloudDeviceManager != null && cloudDeviceManager.getListener() != null) {
                LogUtil.d("DeviceConfig", "refresh send success.");
                try {
                    config.cloudDeviceManager.getListener().onRequestResult(result);
                } catch (RemoteException exception) {
                    LogUtil.e("DeviceConfig", ExceptionFormatter.formatRemoteError(exception,
                            new StringBuilder("notifyOperationResult exception:")));
                }
            }
        }
    }

    /**
     * Turns register-apply JSON into the inData that devices and the SDK receive: regId,
     * activeCode taken from verifyCode, host and port of data.urls[0] as the HTTPS endpoint, host
     * and port of data.urls[1] as MQTT, the OTA HTTPS URL with port 443, and regTime. urls needs
     * at least two entries with non-empty hosts. When getPort2 yields -1, the ports default to 443
     * and 1884, and all ports go out as strings.
     */
    private static JSONObject generateRegisterInData(String registerInfo) {
        if (TextUtils.isEmpty(registerInfo)) {
            LogUtil.e("DeviceConfig", "buildCfgInfo registerInfo null");
            return null;
        }
        Map map = JsonMapUtils.parseMap(registerInfo);
        if (map == null) {
            LogUtil.e("DeviceConfig", "buildCfgInfo map null");
            return null;
        }
        Map dataMap = (Map) map.get("data");
        String regId = (String) dataMap.get("regId");
        String verifyCode = (String) dataMap.get("verifyCode");
        LogUtil.i("DeviceConfig", new String[]{"buildCfgInfo regId:" + AppIdentityUtils.maskString(regId)
                + ", verifyCode:" + AppIdentityUtils.maskString(verifyCode)});
        List urlList = (List) dataMap.get("urls");
        if (urlList != null && urlList.size() >= 2) {
            String httpsUrl = (String) urlList.get(0);
            if (TextUtils.isEmpty(httpsUrl)) {
                LogUtil.e("DeviceConfig", "buildCfgInfo httpsUrl invalid");
                return null;
            }
            ConfigManager.getInstance();
            String httpsHost = ConfigManager.getHost2(httpsUrl);
            if (TextUtils.isEmpty(httpsHost)) {
                LogUtil.e("DeviceConfig", "buildCfgInfo invalid httpsHost");
                return null;
            }
            ConfigManager.getInstance();
            int httpsPort = ConfigManager.getPort2(httpsUrl);
            if (httpsPort == -1) {
                LogUtil.e("DeviceConfig", "https use default port");
                httpsPort = 443;
            }
            String mqttUrl = (String) urlList.get(1);
            if (TextUtils.isEmpty(mqttUrl)) {
                LogUtil.e("DeviceConfig", "buildCfgInfo mqttUrl invalid");
                return null;
            }
            ConfigManager.getInstance();
            String mqttHost = ConfigManager.getHost2(mqttUrl);
            if (TextUtils.isEmpty(mqttHost)) {
                LogUtil.e("DeviceConfig", "buildCfgInfo invalid mqttHost");
                return null;
            }
            ConfigManager.getInstance();
            int mqttPort = ConfigManager.getPort2(mqttUrl);
            if (mqttPort == -1) {
                LogUtil.e("DeviceConfig", "mqtt use default port");
                mqttPort = 1884;
            }
            JSONObject json = new JSONObject();
            Calendar calendar = Calendar.getInstance();
            int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);
            // Calendar.add moves the instant back by the zone and daylight offsets, while
            // getTimeInMillis stays epoch based. regTime is therefore the current epoch second
            // minus the local offset: at UTC+8 without daylight saving it is 28800 seconds below
            // the epoch second.
            calendar.add(Calendar.MILLISECOND, -(calendar.get(Calendar.DST_OFFSET) + zoneOffset));
            try {
                json.put("regId", regId);
                json.put("activeCode", verifyCode);
                json.put("httpsUrl", httpsHost);
                json.put("httpsPort", Integer.toString(httpsPort));
                json.put("mqttUrl", mqttHost);
                json.put("mqttPort", Integer.toString(mqttPort));
                json.put("otaHttpsUrl", ConfigManager.getInstance().getOtaHttpsUrl());
                json.put("otaHttpsPort", "443");
                json.put("regTime", Long.toString(calendar.getTimeInMillis() / 1000L));
                return json;
            } catch (JSONException exception) {
                LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                        new StringBuilder("generateRegisterInData JSONException:")));
                return null;
            }
        }
        LogUtil.e("DeviceConfig", "buildCfgInfo url invalid");
        return null;
    }

    /**
     * Passes the caller's request text and callback to cloudDeviceManager.bindDeviceApply without
     * looking at either.
     */
    public static void sendCloudRequest(DeviceConfig config, String requestInfo, IOperationCallback callback) {
        config.cloudDeviceManager.bindDeviceApply(callback, requestInfo);
    }

    /**
     * Uses the registerInfo field as it stands, so it carries whatever the last fetch stored, or
     * null before any fetch.
     */
    public static void bindDevice(DeviceConfig config, String nodeId, String productId, IOperationCallback callback) {
        config.cloudDeviceManager.registerDevice(nodeId, productId, callback, config.registerInfo);
    }

    /**
     * Sets the product id used by cloudDeviceManager's PKI step before self-registering with role
     * 8; the order matters because selfRegister runs after the id is in place.
     */
    public static void registerStDeviceFunc(DeviceConfig config, IRequestCallback callback, String prdId) {
        LogUtil.i("DeviceConfig", new String[]{"register st device"});
        config.cloudDeviceManager.setPkiPrdId(prdId);
        config.cloudDeviceManager.selfRegister(8, callback, null);
    }

    /**
     * Static bridge that passes its arguments unchanged to saveAppNocCerts.
     */
    public static void handleAppNocResult(DeviceConfig config, String appDevId, String userId, MatterCertDb certDb,
            IRequestCallback callback, int error, String result) {
        config.saveAppNocCerts(appDevId, userId, certDb, callback, error, result);
    }

    /**
     * Creates the singleton lazily under instanceLock. After onDestroy it returns a new instance
     * that has not yet been through initService.
     */
    public static DeviceConfig getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new DeviceConfig(context);
            }
            return instance;
        }
    }

    /**
     * When isOwnSystem holds, it collects roles 8, 4 and 2 before role 1; otherwise only role 1. A
     * failed fetch returns at once, since getDevList has already reported it through
     * onGetDevListCallback. On success every waiting callback gets the merged list with duplicates
     * removed and first occurrences kept, and the queue is cleared. Example: roles 8, 4, 2 and 1
     * returning [a], [b], [a] and [c] give callbacks [a, b, c], while initCloudDevList receives
     * only the role-1 list [c].
     */
    public static void initMagicDevList(DeviceConfig config) {
        ArrayList finalList = new ArrayList<>();
        if (SystemUtils.isOwnSystem()) {
            ArrayList deviceList = config.getDevList(8);
            if (deviceList == null) {
                return;
            }
            finalList.addAll(deviceList);
            deviceList = config.getDevList(4);
            if (deviceList == null) {
                return;
            }
            finalList.addAll(deviceList);
            deviceList = config.getDevList(2);
            if (deviceList == null) {
                return;
            }
            finalList.addAll(deviceList);
        }
        ArrayList deviceList = config.getDevList(1);
        if (deviceList != null) {
            finalList.addAll(deviceList);
            List distinctList = (List) finalList.stream().distinct().collect(Collectors.toList());
            LogUtil.i("DeviceConfig", new String[]{"magicDevListInit size:" + distinctList.size()});
            // Dispatch and clear happen under instanceLock, so a callback added meanwhile either
            // gets this list or, arriving after the clear, finds the queue empty and starts a new
            // fetch.
            synchronized (instanceLock) {
                for (GetListCallback callback : config.devListCallbacks) {
                    if (callback != null) {
                        config.executor.execute(new DispatchRunnable(3, callback, distinctList));
                    }
                }
                config.devListCallbacks.clear();
            }
            config.cloudDeviceManager.initCloudDevList(deviceList);
        }
    }

    /**
     * Delivers a failed list response to the oldest waiting callback only and removes it. If more
     * callbacks are waiting, it hands the queue on to TargetDispatchRunnable on the executor. With
     * an empty queue it does nothing.
     */
    private void onGetDevListCallback(String rspJson) {
        synchronized (instanceLock) {
            if (devListCallbacks.isEmpty()) {
                return;
            }
            GetListCallback callback = devListCallbacks.get(0);
            if (callback != null) {
                executor.execute(new MultiCallRunnable(1, callback, rspJson));
            }
            devListCallbacks.remove(0);
            if (devListCallbacks.isEmpty()) {
                return;
            }
            LogUtil.i("DeviceConfig", new String[]{"getDevList while callback size is: " + devListCallbacks.size()});
            executor.execute(new TargetDispatchRunnable(2, this));
        }
    }

    /**
     * Fetches register info with an empty homeId, stores it in registerInfo, then hands that JSON
     * with node, product and netConfig to registerDeviceWithAuth, whatever its errorCode.
     */
    public static void registerShelfDevice(DeviceConfig config, String nodeId, String productId, String netConfig,
            IOperationCallback callback) {
        String registerInfo = config.registerInfo = config.getRegisterStatus("");
        config.cloudDeviceManager.registerDeviceWithAuth(nodeId, productId, netConfig, callback, registerInfo);
    }

    /**
     * Deletes the role-8 registration made by registerStDeviceFunc; isLogout is passed through
     * unchanged.
     */
    public static void unregisterStDeviceFunc(DeviceConfig config, boolean isLogout, IRequestCallback callback) {
        LogUtil.i("DeviceConfig", new String[]{"unregister st device, is logout -> " + isLogout});
        config.cloudDeviceManager.deleteDevice(isLogout, callback, 8);
    }

    /**
     * Sends /device/mgmt/v1/register/apply for homeId and returns the raw response text. Callers
     * check errorCode "0" and read data.regId, data.verifyCode and data.urls from it.
     */
    private String getRegisterStatus(String homeId) {
        LogUtil.i("DeviceConfig", new String[]{"getRegisterInfoFunc homeId:" + AppIdentityUtils.maskString(homeId)});
        Bundle params = CommonHelpers.makeStringBundle("operationType", "/device/mgmt/v1/register/apply", "homeId",
                homeId);
        return operationClient.request(params);
    }

    /**
     * Both accountInfo and accessToken must be non-empty, otherwise nothing changes. The account
     * is saved, the HTTPS config re-initialised and the resource environment given the same
     * credentials, in that order. A refresh callback is then installed that routes token-refresh
     * results to notifyRefreshAccount.
     */
    public static void setAccountInfoFunc(DeviceConfig config, String accountInfo, String accessToken) {
        if (!TextUtils.isEmpty(accountInfo) && !TextUtils.isEmpty(accessToken)) {
            AccountInfo.getInstance(config.context).saveAccount(accountInfo, accessToken);
            CloudHttpsConfig.getInstance(config.context).init();
            ResourceEnvConfig.getInstance().setAccountInfo(config.context, accountInfo, accessToken);
            LogUtil.d("DeviceConfig", "set refresh callback.");
            ResourceEnvConfig.getInstance().setRefreshAccount(result -> notifyRefreshAccount(config, result));
        } else {
            LogUtil.e("DeviceConfig", "setAccountInfo invalid param");
        }
    }

    /**
     * Parses data.homeNocInfoList and data.userNocInfo from a getAppNoc response into cert
     * entities and saves them in one call. Each ipk is encrypted with MatterAppCertUtil.encrypt;
     * element 0 is stored in Base64 without line breaks as the IV and element 1 as the key. An
     * entry whose encryption fails is skipped. Home entries use getString and getInt, so a missing
     * field aborts the whole save. The user entry uses opt getters and gets empty or zero values
     * instead.
     */
    private void saveAppNocCerts(String appDevId, String userId, MatterCertDb certDb, IRequestCallback callback,
            int error, String response) {
        LogUtil.i("DeviceConfig", new String[]{"getAppNoc error:" + error});
        if (error == 0) {
            try {
                JSONObject data = new JSONObject(response).optJSONObject("data");
                if (data == null) {
                    LogUtil.e("DeviceConfig", "getAppNoc data is null");
                    return;
                }
                JSONArray homeNocInfoList = data.optJSONArray("homeNocInfoList");
                // A missing list counts as zero home entries, so only the user entry can be saved.
                int homeNocInfoSize = homeNocInfoList == null ? 0 : homeNocInfoList.length();
                ArrayList nocCerts = new ArrayList<>();
                for (int i = 0; i < homeNocInfoSize; i++) {
                    JSONObject nocObject = (JSONObject) homeNocInfoList.get(i);
                    MatterControllerCertEntity entity = new MatterControllerCertEntity();
                    entity.mIcac = nocObject.getString("seniorCert");
                    entity.mNoc = nocObject.getString("noc");
                    entity.mFabricId = nocObject.getInt("fabricId");
                    entity.mNodeId = nocObject.getInt("nodeId");
                    byte[][] encryptedIpk = MatterAppCertUtil.encrypt(nocObject.getString("ipk").getBytes());
                    if (encryptedIpk == null) {
                        LogUtil.e("DeviceConfig", "encrypt ipk failed");
                    } else {
                        String iv = Base64.encodeToString(encryptedIpk[0], Base64.NO_WRAP);
                        entity.mIpk = Base64.encodeToString(encryptedIpk[1], Base64.NO_WRAP);
                        entity.mIpkIv = iv;
                        entity.mHomeId = nocObject.getString("homeId");
                        entity.mAppDevId = appDevId;
                        nocCerts.add(entity);
                    }
                }
                JSONObject userNocInfo = data.optJSONObject("userNocInfo");
                if (userNocInfo != null) {
                    MatterControllerCertEntity entity = new MatterControllerCertEntity();
                    entity.mIcac = userNocInfo.optString("seniorCert");
                    entity.mNoc = userNocInfo.optString("noc");
                    entity.mFabricId = userNocInfo.optInt("fabricId");
                    entity.mNodeId = userNocInfo.optInt("nodeId");
                    byte[][] encryptedIpk = MatterAppCertUtil.encrypt(userNocInfo.optString("ipk").getBytes());
                    if (encryptedIpk == null) {
                        LogUtil.e("DeviceConfig", "encrypt user ipk failed");
                    } else {
                        String iv = Base64.encodeToString(encryptedIpk[0], Base64.NO_WRAP);
                        entity.mIpk = Base64.encodeToString(encryptedIpk[1], Base64.NO_WRAP);
                        entity.mIpkIv = iv;
                        entity.mUserId = userId;
                        entity.mAppDevId = appDevId;
                        nocCerts.add(entity);
                    }
                }
                certDb.saveAppCert(nocCerts);
                registerMatterCloudListener(true);
            } catch (JSONException exception) {
                LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonException(exception,
                        new StringBuilder("getAppNoc error:")));
            }
        } else {
            LogUtil.e("DeviceConfig", "getAppNoc errorcode:" + error);
        }
        // The callback receives getAppNoc's error code, not the outcome of the save.
        notifyAppNocResult(error, callback);
    }

    /**
     * A master deletes its own registration through cloudDeviceManager, with role 2 when
     * isOwnSystem holds and 6 otherwise. A non-master asks magicLinkApi for the device id and
     * deletes it in the cloud under the homeId stored by the last non-master register; the raw
     * response goes to the callback. A missing binder, a remote error or an empty id each return a
     * fault JSON.
     */
    static void magicDevSelfUnregisterFunc(DeviceConfig config, boolean isMaster, boolean isHonorIdLogout,
            IRequestCallback callback) {
        LogUtil.i("DeviceConfig", new String[]{"magicDevSelfUnregister isHonorIdLogout:" + isHonorIdLogout
                + ", isMaster:" + isMaster});
        if (isMaster) {
            int role = SystemUtils.isOwnSystem() ? 2 : 6;
            config.cloudDeviceManager.deleteDevice(isHonorIdLogout, callback, role);
        } else {
            MagicLinkApi magicLinkApi = config.magicLinkApi;
            if (magicLinkApi == null) {
                notifyOperationResult(callback, CloudHelper.buildFaultJson(FaultType.UNREGISTER_FOR_TV_API_NULL_FAULT,
                        "DeviceConfig", "unregisterForSDK"));
            } else {
                String devId;
                try {
                    devId = magicLinkApi.getInfo();
                } catch (RemoteException exception) {
                    LogUtil.e("DeviceConfig", ExceptionFormatter.formatRemoteError(exception,
                            new StringBuilder("UnregisterToCloudService exception:")));
                    notifyOperationResult(callback, CloudHelper.buildFaultJson(FaultType.REMOTE_EXCEPTION_FAULT,
                            "DeviceConfig", "unregisterForSDK"));
                    return;
                }
                if (TextUtils.isEmpty(devId)) {
                    LogUtil.e("DeviceConfig", "UnregisterToCloudService get devId null");
                    notifyOperationResult(callback, CloudHelper.buildFaultJson(FaultType.UNREGISTER_DEVID_NULL_FAULT,
                            "DeviceConfig", "unregisterForSDK"));
                } else {
                    Bundle params = CommonHelpers.makeStringBundle("operationType", "/device/mgmt/v1/delete", "devId",
                            devId);
                    params.putString("homeId", config.homeId);
                    notifyOperationResult(callback, config.operationClient.request(params));
                }
            }
        }
    }

    /**
     * Reports {"errorCode": error} with the code as a JSON number, unlike the string codes in
     * cloud responses; a null callback is only logged.
     */
    private static void notifyAppNocResult(int error, IRequestCallback callback) {
        JSONObject callbackJson = new JSONObject();
        try {
            callbackJson.put("errorCode", error);
            if (callback == null) {
                LogUtil.e("DeviceConfig", "getAppNoc callback is null");
            } else {
                callback.onRequestResult(callbackJson.toString());
            }
        } catch (JSONException | RemoteException exception) {
            LogUtil.e("DeviceConfig", CommonHelpers.appendError(exception,
                    new StringBuilder("getAppNoc call back error:")));
        }
    }

    /**
     * Error path for list callbacks: reason goes to onError. A null callback and a RemoteException
     * from the caller are only logged.
     */
    private static void notifyGetDevListResult(GetListCallback callback, String reason) {
        if (callback == null) {
            LogUtil.e("DeviceConfig", "notifyRequestResult cb null");
            return;
        }
        try {
            callback.onError(reason);
        } catch (RemoteException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatRemoteError(exception,
                    new StringBuilder("getDevList RemoteException:")));
        }
    }

    /**
     * Files a blelink proxy-register failure report for the node in the nodeId field when that
     * node is known, then calls onFailure with the fault's code and description in every case. The
     * code is run through Integer.parseInt for the report mapping, so it must be a decimal string.
     */
    private void notifyRegisterFailure(IOperationCallback callback, FaultType faultType) {
        DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(nodeId);
        if (deviceInfo != null) {
            String errorCode = faultType.getCode();
            LinkedHashMap<String, String> reportMap = new BigDataReporter.ReportMapBuilder().setModule("blelink")
                    .setFuncResult(BigDataErrorCodeMapper.getErrorCode("blelink", Integer.parseInt(errorCode)))
                    .setAndHideUdid(deviceInfo.getDeviceUdid()).setHonorPrdId(deviceInfo.getProductId())
                    .setDeviceName("").setRegisterType("proxy").setErrorCode(errorCode).build();
            BigDataReporter.reportRegisterFailed(context, reportMap);
        }
        notifyOperationFail(callback, faultType.getCode(), faultType.getDesc());
    }

    /**
     * A RemoteException from a caller that has gone away is logged and not rethrown, so failure
     * paths always finish their own cleanup.
     */
    private static void notifyOperationFail(IOperationCallback callback, String failureCode, String failureInfo) {
        if (callback == null) {
            LogUtil.e("DeviceConfig", "notifyOperationFail callback null");
            return;
        }
        try {
            callback.onFailure(failureCode, failureInfo);
        } catch (RemoteException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatRemoteError(exception,
                    new StringBuilder("notifyOperationFail exception:")));
        }
    }

    /**
     * Fetches fresh register info for homeId into the registerInfo field and stops with that
     * response if its errorCode is not "0". Only then does it send the config to the device, which
     * reads the field. This order is why configCloudDevice needs no earlier fetch while
     * sendNetCfgInfo does.
     */
    static void configCloudDeviceFunc(DeviceConfig config, String nodeId, String homeId, String netConfig,
            IRequestCallback callback) {
        config.registerInfo = config.getRegisterStatus(homeId);
        try {
            if (!"0".equals(new JSONObject(config.registerInfo).optString("errorCode", ""))) {
                notifyOperationResult(callback, config.registerInfo);
                return;
            }
        } catch (JSONException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                    new StringBuilder("configCloudDevice JSONException:")));
            notifyOperationResult(callback, CloudHelper.buildFaultJson(FaultType.JSONOBJECT_EXCEPTION_FAULT,
                    "DeviceConfig", "configCloudDevice"));
            return;
        }
        config.sendConfigInfoToDevice(nodeId, netConfig, callback);
    }

    /**
     * Progress values in proxy registration start at 1, reported by proxyRegisterFunc once the
     * register session is open.
     */
    private static void notifyOperationProcess(IOperationCallback callback, int process) {
        if (callback == null) {
            LogUtil.e("DeviceConfig", "notifyOperationProcess callback null");
            return;
        }
        try {
            callback.onProcess(process);
        } catch (RemoteException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatRemoteError(exception,
                    new StringBuilder("notifyOperationProcess exception:")));
        }
    }

    /**
     * Calls onSuccess and then onSuccessResponse("success"); ShelfCallbackAdapter.onSuccess sends
     * the same pair for shelf operations.
     */
    private static void notifyOperationSuccess(IOperationCallback callback) {
        if (callback == null) {
            LogUtil.e("DeviceConfig", "notifyOperationSuccess callback null");
            return;
        }
        try {
            callback.onSuccess();
            callback.onSuccessResponse("success");
        } catch (RemoteException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatRemoteError(exception,
                    new StringBuilder("notifyOperationSuccess exception:")));
        }
    }

    /**
     * First step of proxy registration, run on its own thread by ProxyRegisterTask. It opens the
     * register session, reports progress 1, fetches register info for homeId into the field and,
     * if the cloud accepts, sends a config-device command packed from regId and verifyCode. A
     * cloud error is passed on with its own code and description. Other failures close the
     * session, remove the server and report OPEN_SESSION_FAIL or SEND_REGISTER_REQUEST_FAIL.
     * proxyRegisterEnd takes over when the device replies.
     */
    static void proxyRegisterFunc(DeviceConfig config, String nodeId, String homeId, IOperationCallback callback)
            throws JSONException {
        boolean success = false;
        // Kept in the field because proxyRegisterEnd and the timeout messages close config.session
        // rather than a local.
        if ((config.session = config.openBtSession(nodeId, callback, false)) == null) {
            LogUtil.e("DeviceConfig", "openBtSession fail");
            SessionService.removeSessionServer("com.hihonor.clouddevicemanager", "register");
            FaultType faultType = FaultType.OPEN_SESSION_FAIL_FAULT;
            CloudHelper.buildFaultJson(faultType, "DeviceConfig", "sendRegisterRequest");
            config.notifyRegisterFailure(callback, faultType);
            return;
        }
        LogUtil.i("DeviceConfig", new String[]{"openBtSession success"});
        notifyOperationProcess(callback, 1);
        FaultType faultType = FaultType.SEND_REGISTER_REQUEST_FAIL_FAULT;
        config.registerInfo = config.getRegisterStatus(homeId);
        JSONObject registerJson;
        try {
            registerJson = new JSONObject(config.registerInfo);
        } catch (JSONException exception) {
            exception.printStackTrace();
            SessionService.closeSession(config.session);
            SessionService.removeSessionServer("com.hihonor.clouddevicemanager", "register");
            CloudHelper.buildFaultJson(faultType, "DeviceConfig", "sendRegisterRequest");
            config.notifyRegisterFailure(callback, faultType);
            return;
        }
        String errorCode = registerJson.optString("errorCode", "");
        if (!"0".equals(errorCode)) {
            SessionService.closeSession(config.session);
            SessionService.removeSessionServer("com.hihonor.clouddevicemanager", "register");
            config.reportRegisterFailure(errorCode);
            notifyOperationFail(callback, errorCode, registerJson.optString("errorDesc", ""));
            return;
        }
        // A null map leaves success false, so it is reported as a send failure below.
        Map map = JsonMapUtils.parseMap(config.registerInfo);
        if (map == null) {
            LogUtil.e("DeviceConfig", "sendProxyRegisterInfo map null");
        } else {
            Map dataMap = (Map) map.get("data");
            String regId = (String) dataMap.get("regId");
            String verifyCode = (String) dataMap.get("verifyCode");
            LogUtil.i("DeviceConfig", new String[]{"sendProxyRegisterInfo regId:" + AppIdentityUtils.maskString(regId)
                    + ", verifyCode:" + AppIdentityUtils.maskString(verifyCode)});
            MLinkCommand command = BusinessLayerProtolImpl.packConfigDevice(regId, verifyCode);
            if (command == null) {
                LogUtil.e("DeviceConfig", "packConfigDevice null");
            } else {
                // Each write to the device in this flow uses an MLCharacteristic built with last
                // argument 2, while openBtSession registers one built with 0.
                int sendResult = config.session.sendBytes(new MLCharacteristic(null, null, null, 2),
                        command.getMLinkData());
                LogUtil.i("DeviceConfig", new String[]{"sendProxyRegisterInfo info result:" + sendResult});
                if (sendResult != 0) {
                    LogUtil.e("DeviceConfig", "sendProxyRegisterInfo fail");
                } else {
                    // Wait for the device's challenge request
                    Message message = Message.obtain();
                    message.what = 2;
                    message.obj = callback;
                    // The device has 3000 ms to send its challenge (command 4). Otherwise message 2
                    // closes the session with NO_CHALLENGE_REQUEST_FAULT.
                    config.handler.sendMessageDelayed(message, 3000L);
                    success = true;
                }
            }
        }
        // success stays false after a null map, a null command or a non-zero send result, and all
        // three are reported the same way.
        if (!success) {
            SessionService.closeSession(config.session);
            SessionService.removeSessionServer("com.hihonor.clouddevicemanager", "register");
            CloudHelper.buildFaultJson(faultType, "DeviceConfig", "sendRegisterRequest");
            config.notifyRegisterFailure(callback, faultType);
        }
    }

    /**
     * Passes reason to onRequestResult. A null callback or an empty reason is only logged, so the
     * caller hears nothing if the cloud returns empty text.
     */
    private static void notifyOperationResult(IRequestCallback callback, String reason) {
        if (callback == null) {
            LogUtil.e("DeviceConfig", "notifyOperationResult callback null");
            return;
        }
        if (TextUtils.isEmpty(reason)) {
            LogUtil.e("DeviceConfig", "notifyOperationResult reason null");
            return;
        }
        try {
            callback.onRequestResult(reason);
        } catch (RemoteException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatRemoteError(exception,
                    new StringBuilder("notifyOperationResult exception:")));
        }
    }

    /**
     * Drives the device side of proxy registration after proxyRegisterFunc has sent the
     * config-device command. Each reply from the device arrives here through
     * RegisterSessionListener, and the command id picks the step: 4 is the challenge, 5 is the
     * register request, and 3 is the final config-device result. Each step first cancels the
     * timeout posted by the step before it and, on success, posts the next one, so at most one of
     * handler messages 2, 3 and 4 is meant to be pending. Progress runs 2 and 3 around the challenge
     * and 4 and 5 around the register request.
     */
    static void proxyRegisterEnd(DeviceConfig config, byte[] regResult, IOperationCallback callback,
            DeviceInfo deviceInfo) {
        // encode turns the raw frame into a command; null means the bytes could not be read and
        // fails the registration with RECEIVE_DEVICE_DATA_INVALID.
        MLinkCommand command = MLinkCommand.encode(regResult);
        FaultType dataInvalidFault = FaultType.RECEIVE_DEVICE_DATA_INVALID_FAULT;
        if (command == null) {
            LogUtil.e("DeviceConfig", "MLinkCommand null");
            config.notifyRegisterFailure(callback, dataInvalidFault);
            return;
        }
        int serviceId = command.getServiceId();
        // Frames for any other service are ignored without cancelling the pending timeout, which
        // still fires later.
        if (serviceId != 1) {
            LogUtil.e("DeviceConfig", "unknow serviceId:" + serviceId);
            return;
        }
        int receivedServiceId = command.getServiceId();
        int commandId = command.getCommandId();
        LogUtil.i("DeviceConfig", new String[]{"receive serviceId:" + receivedServiceId + ", commandId:" + commandId});
        // Final step. registerState 1 means the device finished and produces success plus a
        // big-data success report; any other state is PROXY_REGISTER_FAIL. The session is closed
        // either way.
        if (commandId == 3) {
            if (config.handler.hasMessages(4)) {
                config.handler.removeMessages(4);
            }
            int registerState = BusinessLayerProtolImpl.resolveRegisterState(command);
            LogUtil.i("DeviceConfig", new String[]{"receive CONFIG_DEVICE_CMD, registerState:" + registerState});
            if (registerState == 1) {
                notifyOperationSuccess(callback);
                LinkedHashMap<String, String> reportMap = new BigDataReporter.ReportMapBuilder().setModule("blelink")
                        .setRegisterType("proxy").setHonorPrdId(deviceInfo.getProductId()).setDeviceName("")
                        .setAndHideUdid(deviceInfo.getDeviceUdid()).build();
                BigDataReporter.reportRegisterSuccess(config.context, reportMap);
            } else {
                config.notifyRegisterFailure(callback, FaultType.PROXY_REGISTER_FAIL_FAULT);
            }
            SessionService.closeSession(config.session);
            SessionService.removeSessionServer("com.hihonor.clouddevicemanager", "register");
        } else if (commandId == 4) {
            if (config.handler.hasMessages(2)) {
                config.handler.removeMessages(2);
            }
            notifyOperationProcess(callback, 2);
            JSONObject deviceRequest = BusinessLayerProtolImpl.resolveChallengeRequest(command);
            boolean success;
            if (deviceRequest == null) {
                LogUtil.e("DeviceConfig", "receive CHALLENGE_CMD deviceRequest null");
                CloudHelper.buildFaultJson(dataInvalidFault, "DeviceConfig", "receiveChallengeRequest");
                config.notifyRegisterFailure(callback, FaultType.RECEIVE_DEVICE_CHALLENGE_INVALID_FAULT);
                success = false;
            } else {
                // The device's usage only has to be present (not -1); the cloud request always
                // sends usage 0.
                int usage = deviceRequest.optInt("usage", -1);
                String regId = deviceRequest.optString("regId", "");
                String sn1 = deviceRequest.optString("sn1", "");
                LogUtil.i("DeviceConfig", new String[]{"receive CHALLENGE_CMD usage:" + usage + ", sn1:" + sn1});
                // For example {"usage":1,"regId":"r","sn1":"s"} passes, while a missing sn1 is
                // reported as RECEIVE_DEVICE_DATA_INVALID.
                if (usage != -1 && !TextUtils.isEmpty(regId) && !TextUtils.isEmpty(sn1)) {
                    Bundle params = new Bundle();
                    params.putString("operationType", "/device/mgmt/v1/register/challenge");
                    params.putInt("usage", 0);
                    params.putString("regId", regId);
                    params.putString("sn1", sn1);
                    Map resultMap = JsonMapUtils.parseMap(config.operationClient.request(params));
                    if (resultMap == null) {
                        LogUtil.e("DeviceConfig", "proxyChallenge map null");
                        config.notifyRegisterFailure(callback, FaultType.APPLY_CHALLENGE_FAIL_FAULT);
                        success = false;
                    } else if (!"0".equals(resultMap.get("errorCode"))) {
                        LogUtil.e("DeviceConfig", "proxyChallenge fail");
                        config.reportRegisterFailure((String) resultMap.get("errorCode"));
                        notifyOperationFail(callback, (String) resultMap.get("errorCode"),
                                (String) resultMap.get("errorDesc"));
                        success = false;
                    } else {
                        // data.sn2 from the cloud's challenge answer is packed into the challenge
                        // result that goes back to the device.
                        MLinkCommand challengeResult = BusinessLayerProtolImpl
                                .packChallengeResult((String) ((Map) resultMap.get("data")).get("sn2"));
                        int sendResult = config.session.sendBytes(new MLCharacteristic(null, null, null, 2),
                                challengeResult.getMLinkData());
                        LogUtil.i("DeviceConfig", new String[]{"send challenge result:" + sendResult});
                        if (sendResult == 0) {
                            // Wait for the device's register request
                            Message message = Message.obtain();
                            message.what = 3;
                            message.obj = callback;
                            config.handler.sendMessageDelayed(message, 3000L);
                            success = true;
                        } else {
                            LogUtil.e("DeviceConfig", "send challenge fail:" + sendResult);
                            FaultType faultType = FaultType.SEND_CHALLENGE_FAIL_FAULT;
                            CloudHelper.buildFaultJson(faultType, "DeviceConfig", "receiveChallengeRequest");
                            config.notifyRegisterFailure(callback, faultType);
                            success = false;
                        }
                    }
                } else {
                    LogUtil.e("DeviceConfig", "receive CHALLENGE_CMD invalid deviceRequest");
                    CloudHelper.buildFaultJson(dataInvalidFault, "DeviceConfig", "receiveChallengeRequest");
                    config.notifyRegisterFailure(callback, dataInvalidFault);
                    success = false;
                }
            }
            // Failures close the session here, but progress 3 is still reported after them.
            if (!success) {
                SessionService.closeSession(config.session);
                SessionService.removeSessionServer("com.hihonor.clouddevicemanager", "register");
            }
            notifyOperationProcess(callback, 3);
        } else if (commandId == 5) {
            if (config.handler.hasMessages(3)) {
                config.handler.removeMessages(3);
            }
            notifyOperationProcess(callback, 4);
            JSONObject deviceRequest = BusinessLayerProtolImpl.resolveRegisterRequest(command);
            boolean success;
            if (deviceRequest == null) {
                LogUtil.e("DeviceConfig", "receive DEVICE_REGISTER_CMD deviceRequest null");
                CloudHelper.buildFaultJson(dataInvalidFault, "DeviceConfig", "receiveRegisterRequest");
                config.notifyRegisterFailure(callback, FaultType.RECEIVE_DEVICE_REQUEST_INVALID_FAULT);
                // The device is told the registration failed (result 0) before the session closes,
                // so it does not wait for a result.
                config.session.sendBytes(new MLCharacteristic(null, null, null, 2),
                        BusinessLayerProtolImpl.packRegisterResult(0).getMLinkData());
                success = false;
            } else {
                // The cloud fields come from the device's keys, some renamed: verify_code,
                // auth_code_id and auth_code become verifyCode, authCodeId and authCode. Missing
                // keys are sent as empty strings.
                Bundle params = CommonHelpers.makeStringBundle("operationType", "/device/mgmt/v1/register/",
                        "authType", "proxy_auth");
                params.putString("regId", deviceRequest.optString("regId", ""));
                String prdId = deviceRequest.optString("prdId", "");
                params.putString("prdId", prdId);
                String udid = deviceRequest.optString("udid", "");
                params.putString("udid", udid);
                params.putString("verifyCode", deviceRequest.optString("verify_code", ""));
                params.putString("authCodeId", deviceRequest.optString("auth_code_id", ""));
                params.putString("authCode", deviceRequest.optString("auth_code", ""));
                // customDevInfo is added only when both values are known (not -1); pairMode 1 with
                // isRandomBleAddr 0 gives {"isRandBleAddr":0,"pairMode":1}.
                if (deviceInfo.getPairMode() != -1 && deviceInfo.getIsRandomBleAddr() != -1) {
                    try {
                        JSONObject customDevInfo = new JSONObject();
                        customDevInfo.put("isRandBleAddr", deviceInfo.getIsRandomBleAddr());
                        customDevInfo.put("pairMode", deviceInfo.getPairMode());
                        params.putString("customDevInfo", customDevInfo.toString());
                        LogUtil.i("DeviceConfig", new String[]{"customDevInfo\uff1a" + customDevInfo.toString()});
                    } catch (JSONException exception) {
                        LogUtil.e("DeviceConfig", "json wrong");
                    }
                } else {
                    LogUtil.i("DeviceConfig", new String[]{"dont have the customDevInfo"});
                }
                params.putString("sign", deviceRequest.optString("sign", ""));
                params.putString("prdKey", deviceRequest.optString("prdKey", ""));
                params.putString("licenseKey", deviceRequest.optString("licenseKey", ""));
                params.putInt("role", 1);
                params.putBoolean("selfRegister", false);
                Map resultMap = JsonMapUtils.parseMap(config.operationClient.request(params));
                if (resultMap == null) {
                    LogUtil.e("DeviceConfig", "proxyRegister map null");
                    config.notifyRegisterFailure(callback, FaultType.APPLY_REGISTER_FAIL_FAULT);
                    config.session.sendBytes(new MLCharacteristic(null, null, null, 2),
                            BusinessLayerProtolImpl.packRegisterResult(0).getMLinkData());
                    success = false;
                } else if (!"0".equals(resultMap.get("errorCode"))) {
                    LogUtil.e("DeviceConfig", "proxyRegister fail");
                    config.reportRegisterFailure((String) resultMap.get("errorCode"));
                    notifyOperationFail(callback, (String) resultMap.get("errorCode"),
                            (String) resultMap.get("errorDesc"));
                    config.session.sendBytes(new MLCharacteristic(null, null, null, 2),
                            BusinessLayerProtolImpl.packRegisterResult(0).getMLinkData());
                    success = false;
                } else {
                    LogUtil.i("DeviceConfig", new String[]{"proxyRegister success"});
                    Map dataMap = (Map) resultMap.get("data");
                    if (dataMap == null) {
                        config.notifyRegisterFailure(callback, FaultType.RESPONSE_NO_DATA_FAULT);
                        MLCharacteristic characteristic = new MLCharacteristic(null, null, null, 2);
                        success = false;
                        config.session.sendBytes(characteristic, BusinessLayerProtolImpl.packRegisterResult(0).getMLinkData());
                    } else {
                        String devId = (String) dataMap.get("devId");
                        // A background fetch of the new devId runs GetSingleDeviceTask with no
                        // callback, so its only effect is refreshing cloudDeviceManager.
                        new Thread(config.new GetSingleDeviceTask(devId, false, null)).start();
                        HashMap reportMap = new HashMap<>();
                        reportMap.put("prdID", prdId);
                        reportMap.put("udid", udid);
                        reportMap.put("code", "reg");
                        reportMap.put("ret", "0");
                        reportMap.put("failure_info", "device register success");
                        DfxEventReporter.getInstance(config.context).report(reportMap);
                        // Result 1 tells the device the cloud accepted it. The device then has
                        // 1000 ms to send command 3 before message 4 fails the flow.
                        MLinkCommand registerResult = BusinessLayerProtolImpl.packRegisterResult(1);
                        int sendResult = config.session.sendBytes(new MLCharacteristic(null, null, null, 2),
                                registerResult.getMLinkData());
                        LogUtil.i("DeviceConfig", new String[]{"send register result:" + sendResult});
                        if (sendResult == 0) {
                            // Wait for the device's config device response
                            Message message = Message.obtain();
                            message.what = 4;
                            message.obj = callback;
                            config.handler.sendMessageDelayed(message, 1000L);
                            success = true;
                        } else {
                            FaultType faultType = FaultType.SEND_REGISTER_RESULT_FAIL_FAULT;
                            CloudHelper.buildFaultJson(faultType, "DeviceConfig", "sendRegisterResult");
                            config.notifyRegisterFailure(callback, faultType);
                            success = false;
                        }
                    }
                }
            }
            if (!success) {
                SessionService.closeSession(config.session);
                SessionService.removeSessionServer("com.hihonor.clouddevicemanager", "register");
            }
            // Progress 5 is reported whether or not this step succeeded.
            notifyOperationProcess(callback, 5);
        } else {
            LogUtil.e("DeviceConfig", "unknow commandId:" + commandId);
        }
    }

    /**
     * Creates the register session server, whose listener feeds replies into proxyRegisterEnd with
     * the given callback and device info. It then opens the session named register to nodeId with
     * one characteristic (last argument 0) and attribute 1 set to {10, 0, 0}. Deletes also set
     * connection strategy 3. The caller must remove the server on every exit, including when the
     * returned session is null.
     */
    private Session openBtSession(String nodeId, IOperationCallback callback, boolean isDelete) {
        DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(nodeId);
        LogUtil.i("DeviceConfig", new String[]{"openBtSession nodeId:" + AppIdentityUtils.maskString(nodeId)
                + ", sessionName:register"});
        MLCharacteristic characteristic = new MLCharacteristic(null, null, null, 0);
        ArrayList<MLCharacteristic> characteristics = new ArrayList<>();
        characteristics.add(characteristic);
        SessionAttribute attribute = new SessionAttribute(1);
        int[] attributeValues = new int[3];
        attributeValues[0] = 10;
        attribute.setAttribute(1, attributeValues);
        if (isDelete) {
            attribute.setConnectionStrategy(3);
        }
        SessionService.createSessionServer("com.hihonor.clouddevicemanager", "register",
                new RegisterSessionListener(callback, deviceInfo));
        return SessionService.openSession("register", "register", nodeId, "", characteristics, attribute);
    }

    /**
     * Deletes one cloud device. The id is marked as being deleted before the cloud call so
     * deleteDeviceByMqttNotify skips the notice that follows, and the mark is cleared on both
     * result paths. The callback gets the raw cloud response before any local cleanup. On success
     * a proxy device is also told over a short register session to delete itself, and then local
     * resources, Matter state and the cloud device entry are removed.
     */
    static void deleteDeviceFunc(DeviceConfig config, String cloudDevId, String homeId, IRequestCallback callback,
            boolean proxy) {
        if (TextUtils.isEmpty(cloudDevId)) {
            notifyOperationResult(callback,
                    CloudHelper.buildFaultJson(FaultType.INPUT_INVALID_FAULT, "DeviceConfig", "deleteDeviceFunc"));
            return;
        }
        if (TextUtils.isEmpty(cloudDevId)) {
            LogUtil.e("DeviceConfig", "addActiveDeleteDeviceList cloudDevId null");
        } else {
            synchronized (config.deleteListLock) {
                if (!config.activeDeleteDeviceList.contains(cloudDevId)) {
                    LogUtil.i("DeviceConfig", new String[]{"addActiveDeleteDeviceList cloudDevId:"
                            + AppIdentityUtils.maskString(cloudDevId)});
                    config.activeDeleteDeviceList.add(cloudDevId);
                }
                if (config.cloudDeviceManager != null) {
                    LogUtil.i("DeviceConfig", new String[]{"set Device is being deleted"});
                    config.cloudDeviceManager.markDeviceDeleting(cloudDevId, true);
                }
            }
        }
        Bundle params = CommonHelpers.makeStringBundle("operationType", "/device/mgmt/v1/delete", "devId", cloudDevId);
        params.putString("homeId", homeId);
        String result = config.operationClient.request(params);
        notifyOperationResult(callback, result);
        Map resultMap = JsonMapUtils.parseMap(result);
        if (resultMap != null && "0".equals(resultMap.get("errorCode"))) {
            if (proxy) {
                // A proxy device needs a node id known to cloudDeviceManager. Without one, only
                // the device-side message is skipped and the local cleanup still runs.
                String deviceNodeId = config.cloudDeviceManager.getNodeIdByDeviceId(cloudDevId);
                if (TextUtils.isEmpty(deviceNodeId)) {
                    LogUtil.e("DeviceConfig", "delete proxy device not found nodeid");
                } else {
                    // With a null callback, the listener's failure notices reach no caller and are
                    // only logged and reported.
                    Session session = config.openBtSession(deviceNodeId, null, true);
                    if (session == null) {
                        LogUtil.e("DeviceConfig", "delete proxy device openBtSession fail");
                        SessionService.removeSessionServer("com.hihonor.clouddevicemanager", "register");
                    } else {
                        LogUtil.i("DeviceConfig", new String[]{"delete proxy device openBtSession success"});
                        MLinkCommand command = BusinessLayerProtolImpl.packDeleteDevice();
                        // The send result is only logged, and the session is closed right after
                        // the write.
                        LogUtil.i("DeviceConfig", new String[]{"send delete proxy device result:"
                                + session.sendBytes(new MLCharacteristic(null, null, null, 2), command.getMLinkData())});
                        SessionService.closeSession(session);
                        SessionService.removeSessionServer("com.hihonor.clouddevicemanager", "register");
                    }
                }
            }
            // DeviceInfo is looked up by the cloud id here, not by the node id used above.
            DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(cloudDevId);
            if (deviceInfo != null) {
                LocalResourceManager.getInstance(config.context).deleteDevice(deviceInfo.getProductId());
                config.localDeleteDevice(deviceInfo);
            }
            config.cloudDeviceManager.removeCloudDevice(cloudDevId);
            config.removeActiveDeleteDevice(cloudDevId);
        } else {
            LogUtil.e("DeviceConfig", "delete device fail");
            config.removeActiveDeleteDevice(cloudDevId);
        }
    }

    /**
     * Batch-deletes the listed ids, joined with & into one devId value. A null or empty list
     * deletes all devices and first clears all local resources. Empty ids before the last are
     * skipped, so ["a","","b"] gives "a&b". The cloud response goes to the callback. On success,
     * if everything was deleted or the list contains the id stored under ivDevId, stored config is
     * cleared and the cloud list is reset to empty.
     */
    static void deleteDeviceListFunc(DeviceConfig config, List devIds, IRequestCallback callback) {
        String selection;
        if (devIds != null && devIds.size() != 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < devIds.size() - 1; i++) {
                if (TextUtils.isEmpty((CharSequence) devIds.get(i))) {
                    LogUtil.e("DeviceConfig", "exist invalid devid");
                } else {
                    builder.append((String) devIds.get(i));
                    builder.append("&");
                    DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo((String) devIds.get(i));
                    if (deviceInfo != null) {
                        LocalResourceManager.getInstance(config.context).deleteDevice(deviceInfo.getProductId());
                    }
                }
            }
            // The last id is appended without a trailing &, and its local resources are dropped
            // only when it is non-empty.
            String lastDevId = (String) devIds.get(devIds.size() - 1);
            if (!TextUtils.isEmpty(lastDevId)) {
                DeviceInfo lastDeviceInfo = DeviceIdInterface.getDeviceInfo(lastDevId);
                if (lastDeviceInfo != null) {
                    LocalResourceManager.getInstance(config.context).deleteDevice(lastDeviceInfo.getProductId());
                }
            }
            selection = builder.append((String) devIds.get(devIds.size() - 1)).toString();
        } else {
            LogUtil.i("DeviceConfig", new String[]{"delete all devices"});
            LocalResourceManager.getInstance(config.context).deleteAll();
            selection = "";
        }
        Bundle params = CommonHelpers.makeStringBundle("operationType", "/device/mgmt/v1/deleteBatch", "devId",
                selection);
        String result = config.operationClient.request(params);
        notifyOperationResult(callback, result);
        try {
            if ("0".equals(new JSONObject(result).optString("errorCode", ""))) {
                String ivDevId = config.operationClient.getDeviceInfo("ivDevId", "devId");
                // A null or empty list counts as deleting everything, so config is cleared without
                // looking up ivDevId membership.
                if (devIds == null || devIds.size() == 0 || devIds.contains(ivDevId)) {
                    LogUtil.i("DeviceConfig", new String[]{"need delete SharedPreferences"});
                    config.operationClient.clearConfig();
                    config.cloudDeviceManager.initCloudDevList(new ArrayList<>());
                }
            }
        } catch (JSONException exception) {
            LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                    new StringBuilder("deleteDeviceListFunc JSONException:")));
        }
    }

    /**
     * Both devId and deviceName must be non-empty, or MODIFY_NAME_INPUT_INVALID is returned
     * without a cloud call.
     */
    static void modifyDeviceNameFunc(DeviceConfig config, String devId, String deviceName,
            IRequestCallback callback) {
        if (!TextUtils.isEmpty(devId) && !TextUtils.isEmpty(deviceName)) {
            Bundle params = CommonHelpers.makeStringBundle("operationType", "/device/mgmt/v1/device/alias", "devId",
                    devId);
            params.putString("deviceName", deviceName);
            notifyOperationResult(callback, config.operationClient.request(params));
        } else {
            notifyOperationResult(callback, CloudHelper.buildFaultJson(FaultType.MODIFY_NAME_INPUT_INVALID_FAULT,
                    "DeviceConfig", "modifyDeviceNameFunc"));
        }
    }

    /**
     * Sends the config without fetching register info first. Unless netConfig asks for
     * reconfigure, it relies on the registerInfo field left by an earlier configCloudDevice,
     * fetchRegisterInfoAsync or proxy registration.
     */
    public final void sendNetCfgInfo(String nodeId, String netConfig, IRequestCallback callback) {
        if (TextUtils.isEmpty(nodeId)) {
            LogUtil.e("DeviceConfig", "sendNetCfgInfo invalid nodeId");
            notifyOperationResult(callback,
                    CloudHelper.buildFaultJson(FaultType.INPUT_INVALID_FAULT, "DeviceConfig", "sendNetCfgInfo"));
            return;
        }
        handler.post(new SendNetCfgInfoTask(nodeId, netConfig, callback));
    }

    public final void setAccountInfo(String accountInfo, String accessToken) {
        handler.post(new AddPrinterToTrustCircleTask(this, accountInfo, accessToken, 0));
    }

    public final void registerStDevice(IRequestCallback callback, String prdId) {
        handler.post(new DispatchRunnable4(this, prdId, callback, 1));
    }

    public final void unregisterStDevice(boolean isLogout, IRequestCallback callback) {
        handler.post(new ConfigTaskRunnable(this, isLogout, callback));
    }

    public final void stopCloudConfig(String protocolType, String nodeId) {
        ProtocolShelfManager.getInstance(context).stopCloudConfig(protocolType, nodeId);
    }

    /**
     * Queues message 5 at once; ConfigHandler then closes config.session, removes the register
     * server and reports REQUEST_STOPPED to this callback, after any message already due on the
     * handler.
     */
    public final void stopRegisterRequest(IOperationCallback callback) {
        Message message = Message.obtain();
        message.what = 5;
        message.obj = callback;
        handler.sendMessage(message);
    }

    public final void syncAppNoc(String userId, ArrayList homeIds, String appDevId, IRequestCallback callback) {
        LogUtil.i("DeviceConfig", new String[]{"syncAppNoc"});
        handler.post(new SetMatterCertTask(userId, homeIds, appDevId, callback));
    }

    /**
     * Stores callback as cloudDeviceManager's listener; notifyRefreshAccount also sends
     * token-refresh results to whatever listener it holds.
     */
    public final void getCloudDevices(IRequestCallback callback) {
        cloudDeviceManager.setListener(callback);
    }

    public final void bindCloudDevice(String devId, String homeId, String account, String token) {
        ProtocolShelfManager.getInstance(context).bindCloudDevice(devId, homeId, account, token);
    }

    public final void bindThirdCloud(String partnerId, String code, IRequestCallback callback) {
        handler.post(new BindThirdCloudTask(partnerId, code, callback));
    }

    public final void clearThirdDevices(IRequestCallback callback, String partnerId) {
        handler.post(new ClearDevicesTask(callback, partnerId));
    }

    /**
     * registerType is a bit mask. Bit value 1 configures the network through the protocol shelf
     * when the device needs it. Bit value 2 registers in the cloud according to the product's
     * ALL_CLOUD_REGISTER_TYPE. So 3 does both and 2 only registers. Of the cloud types, only 4
     * starts work (DeviceTaskRunnable on the handler); types 1 to 3 are only logged.
     */
    public final void configDevice(String nodeId, String netConfig, int registerType, IOperationCallback callback) {
        if (TextUtils.isEmpty(nodeId)) {
            LogUtil.e("DeviceConfig", "configDevice invalid nodeId");
            notifyOperationFail(callback, "-1",
                    CloudHelper.buildFaultJson(FaultType.INPUT_INVALID_FAULT, "DeviceConfig", "configDevice"));
            return;
        }
        Log.i("DeviceConfig", "enter config device");
        DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(nodeId);
        if (deviceInfo == null) {
            LogUtil.e("DeviceConfig", "configDevice no such device");
            notifyOperationFail(callback, "-1",
                    CloudHelper.buildFaultJson(FaultType.NO_SUCH_DEVICE_FAULT, "DeviceConfig", "configDevice"));
            return;
        }
        String productId = deviceInfo.getProductId();
        Log.i("DeviceConfig", "config device product id " + productId);
        ConfigJsonManager configJsonManager = ConfigJsonManager.getInstance(context);
        // Example: registerType 3 passes both this test and the one for bit value 2 below, so both
        // parts run in order.
        if ((registerType & 1) != 0) {
            if (deviceInfo.isNeedConfig()) {
                configDeviceByProtocolShelf(deviceInfo, netConfig, new ShelfCallbackAdapter(callback));
                LogUtil.i("DeviceConfig", new String[]{"config called succ"});
            } else {
                LogUtil.e("DeviceConfig", "failed config network");
            }
        }
        if ((registerType & 2) != 0) {
            BigDataReporter.reportEntrance(context, "register", productId, null, "p_shelf");
            int cloudRegisterType = configJsonManager.getInteger(ConfigKeyType.ALL_CLOUD_REGISTER_TYPE, productId);
            LogUtil.i("DeviceConfig", new String[]{"prodId:" + productId + " registerType:" + cloudRegisterType});
            if (cloudRegisterType == 1 || cloudRegisterType == 2 || cloudRegisterType == 3) {
                LogUtil.w("DeviceConfig", "Not yet implemented");
            } else if (cloudRegisterType == 4) {
                handler.post(new DeviceTaskRunnable(this, nodeId, productId, callback, 1));
            }
        }
    }

    /**
     * Chooses a path from netConfig before looking at the device. register.regType 2 posts
     * DispatchRunnable4 with the whole netConfig, and protocolShelfType cloud goes straight to the
     * cloud shelf. Otherwise the node must be known. A device that needs config goes to its
     * protocol shelf; for the others the cloud register type picks the flow, and video shelves
     * take ShelfTaskRunnable. Types 1 to 3 and unknown types fail at once with code -1.
     */
    public final void configDevice2(String nodeId, String netConfig, IOperationCallback callback) {
        if (!TextUtils.isEmpty(netConfig)) {
            Pattern pattern = CryptoUtils.pattern;
            int regType;
            if (!TextUtils.isEmpty(netConfig)) {
                // regType is read as a string and parsed, so {"register":{"regType":"2"}} gives 2,
                // while a missing register block or key gives -1.
                Map registerMap = (Map) JsonMapUtils.parseMap(netConfig).get("register");
                if (registerMap == null) {
                    LogUtil.e("CommonUtils", "getType map null");
                    regType = -1;
                } else {
                    String regTypeValue = (String) registerMap.get("regType");
                    if (regTypeValue != null) {
                        regType = Integer.parseInt(regTypeValue);
                    } else {
                        regType = -1;
                    }
                }
            } else {
                regType = -1;
            }
            LogUtil.i("DeviceConfig", new String[]{"configDevice regType: " + regType});
            if (regType == 2) {
                handler.post(new DispatchRunnable4(this, netConfig, callback, 0));
                return;
            }
            // This path returns before the nodeId check, so the cloud shelf receives nodeId as
            // given.
            if ("cloud".equals(JsonMapUtils.parseMap(netConfig).get("protocolShelfType"))) {
                ShelfCallbackAdapter shelfCallback = new ShelfCallbackAdapter(callback);
                ProtocolShelfManager.getInstance(context).configDevice("cloud", nodeId, netConfig, shelfCallback);
                return;
            }
        }
        if (TextUtils.isEmpty(nodeId)) {
            LogUtil.e("DeviceConfig", "configDevice invalid nodeId");
            notifyOperationFail(callback, "-1",
                    CloudHelper.buildFaultJson(FaultType.INPUT_INVALID_FAULT, "DeviceConfig", "configDevice"));
            return;
        }
        Log.i("DeviceConfig", "enter config device" + nodeId);
        DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(nodeId);
        if (deviceInfo == null) {
            LogUtil.e("DeviceConfig", "configDevice no such device");
            notifyOperationFail(callback, "-1",
                    CloudHelper.buildFaultJson(FaultType.NO_SUCH_DEVICE_FAULT, "DeviceConfig", "configDevice"));
            return;
        }
        String productId = deviceInfo.getProductId();
        Log.i("DeviceConfig", "config device product id " + productId);
        ConfigJsonManager configJsonManager = ConfigJsonManager.getInstance(context);
        if (deviceInfo.isNeedConfig()) {
            configDeviceByProtocolShelf(deviceInfo, netConfig, new ShelfCallbackAdapter(callback));
            LogUtil.i("DeviceConfig", new String[]{"config called succ"});
            return;
        }
        BigDataReporter.reportEntrance(context, "register", productId, null, "p_shelf");
        int cloudRegisterType = configJsonManager.getInteger(ConfigKeyType.ALL_CLOUD_REGISTER_TYPE, productId);
        // A device with Matter info always takes type 4, whatever the product config says.
        if (deviceInfo.getMatterDeviceInfo() != null) {
            cloudRegisterType = 4;
        }
        LogUtil.i("DeviceConfig", new String[]{"prodId:" + productId + " registerType:" + cloudRegisterType});
        switch (cloudRegisterType) {
            case 1:
                LogUtil.w("DeviceConfig", "Not yet implemented");
                notifyOperationFail(callback, "-1", "SELF_REGISTER Not yet implemented");
                return;
            case 2:
                LogUtil.w("DeviceConfig", "Not yet implemented");
                notifyOperationFail(callback, "-1", "PROXY_SELF_REGISTER Not yet implemented");
                return;
            case 3:
                LogUtil.w("DeviceConfig", "Not yet implemented");
                notifyOperationFail(callback, "-1", "PROXY_REGISTER Not yet implemented");
                return;
            case 4:
                if (!TextUtils.isEmpty(netConfig)
                        && "video".equals(JsonMapUtils.parseMap(netConfig).get("protocolShelfType"))) {
                    handler.post(new ShelfTaskRunnable(this, nodeId, productId, netConfig, callback, 0));
                    return;
                }
                handler.post(new DeviceTaskRunnable(this, nodeId, productId, callback, 1));
                return;
            default:
                notifyOperationFail(callback, "-1", "invalid register type");
                return;
        }
    }

    /**
     * Only nodeId is validated here; the register fetch and the send run later on the handler
     * thread.
     */
    public final void configCloudDevice(String nodeId, String homeId, String netConfig, IRequestCallback callback) {
        if (TextUtils.isEmpty(nodeId)) {
            LogUtil.e("DeviceConfig", "configDevice invalid nodeId");
            notifyOperationResult(callback,
                    CloudHelper.buildFaultJson(FaultType.INPUT_INVALID_FAULT, "DeviceConfig", "configDevice"));
            return;
        }
        handler.post(new ConfigCloudDeviceTask(nodeId, homeId, netConfig, callback));
    }

    public final void deleteDevice(String devId, String homeId, IRequestCallback callback) {
        handler.post(new DeleteDeviceTask(devId, homeId, callback));
    }

    public final void deleteDeviceList(ArrayList devIds, IRequestCallback callback) {
        handler.post(new DeleteDeviceListTask(devIds, callback));
    }

    /**
     * Same as deleteDevice, but after a successful cloud delete it also sends the device a delete
     * command over a register session.
     */
    public final void deleteProxyDevice(String devId, String homeId, IRequestCallback callback) {
        handler.post(new DeleteProxyDeviceTask(devId, homeId, callback));
    }

    /**
     * Skips the cloud when any PAA cert is already stored. A fetch that stores nothing leaves the
     * store empty, so the next call tries again.
     */
    public final void fetchAllPaaCerts() {
        LogUtil.i("DeviceConfig", new String[]{"getAllPaa"});
        if (MatterCertDb.getInstance(context).isExistPaa()) {
            LogUtil.i("DeviceConfig", new String[]{"getAllPaa existPaa"});
            return;
        }
        handler.post(new GetAllPaaTask());
    }

    /**
     * The regId field holds the last homeId given to fetchRegisterInfoAsync; it becomes the home
     * id of the NOC request.
     */
    public final void getDeviceNoc(NocResultCallback callback, MatterNocRequest nocRequest) {
        handler.post(new GetDeviceNocTask(regId, nocRequest, callback));
    }

    public final void getDevicePaa(PaaRequestCallback callback, String skid) {
        handler.post(new GetDevicePaaTask(skid, callback));
    }

    /**
     * Stores homeId in regId for getDeviceNoc, then fetches register info into registerInfo on the
     * handler thread and returns it to the callback.
     */
    public final void fetchRegisterInfoAsync(IRequestCallback callback, String homeId) {
        regId = homeId;
        handler.post(new FetchRegisterInfoTask(callback, homeId));
    }

    /**
     * Must run once after getInstance and before any other method. It sets up ConfigManager, DFX,
     * the cloud client, cloudDeviceManager, the cloud notification channel and the handler thread
     * that every posted task needs. It then reads ro.build.characteristics through the hidden
     * android.os.SystemProperties.get by reflection, and binds the service named in the intent
     * only when the value is tv.
     */
    public final void initService(int hostType, int hostId, int subId, String hostIp) {
        ConfigManager.getInstance().initialize(this.context, hostType, hostIp, hostId, subId);
        DfxManager.init(this.context);
        operationClient = CloudOperation.getInstance(this.context);
        cloudDeviceManager = DeviceRegister.getInstance(this.context);
        (cloudNotify = new CloudMessageNotify(this.context, AppIdentityUtils.getAppPackage(this.context)
                + ".MagicLinkNotify", new CloudNotifyListener(this))).notifyInit();
        (handlerThread = new HandlerThread("DeviceConfig")).start();
        handler = new ConfigHandler(handlerThread.getLooper());
        Object characteristics = null;
        try {
            characteristics = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class)
                    .invoke(null, "ro.build.characteristics", "");
        } catch (ReflectiveOperationException exception) {
            TextBuilders.logException(exception, new StringBuilder("operate system property failed for exception: "),
                    "Utils");
        }
        // A reflection failure leaves characteristics null, which counts as not tv, so no service
        // is bound.
        if (!"tv".equals(characteristics instanceof String ? (String) characteristics : "")) {
            LogUtil.i("DeviceConfig", new String[]{"Device type is not tv return."});
        } else {
            Intent intent = new Intent("com.hihonor.magiclinksdk.magiclinksdk.MagicLinkAPI");
            intent.setPackage("com.hihonor.nearby");
            // The connection is kept in magicLinkConnection so unbindSdkService can unbind it even
            // before magicLinkApi is set.
            context.bindService(intent, magicLinkConnection = new MagicLinkServiceConnection(this), Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Only the first waiter added to an empty queue starts ActionRunnable2 on the executor. Later
     * callers join the queue that initMagicDevList or onGetDevListCallback drains. A null callback
     * is queued too and skipped at dispatch.
     */
    public final void addDevListCallback(GetListCallback callback) {
        synchronized (instanceLock) {
            if (devListCallbacks.isEmpty()) {
                executor.execute(new ActionRunnable2(1, this));
            }
            devListCallbacks.add(callback);
            LogUtil.i("DeviceConfig", new String[]{"magicDevListInit callback size:" + devListCallbacks.size()});
        }
    }

    public final void magicDevSelfRegister(boolean isMaster, IRequestCallback callback, String extInfo) {
        handler.post(new RegisterForSdkTask(isMaster, callback, extInfo));
    }

    public final void magicDevSelfUnregister(boolean isMaster, boolean isHonorIdLogout, IRequestCallback callback) {
        handler.post(new UnregisterForSdkTask(isMaster, isHonorIdLogout, callback));
    }

    public final void modifyDeviceName(String devId, String deviceName, IRequestCallback callback) {
        handler.post(new ModifyDeviceNameTask(devId, deviceName, callback));
    }

    /**
     * Tears down in order: disconnect cloudDeviceManager, stop cloud notifications, release DFX,
     * quit the handler thread, unbind the service and drop the singleton. quitSafely lets messages
     * already due run but drops delayed ones, such as pending device timeouts.
     */
    public final void onDestroy() {
        LogUtil.i("DeviceConfig", new String[]{"onDestroy"});
        synchronized (instanceLock) {
            DeviceRegister cloudDeviceManager = this.cloudDeviceManager;
            if (cloudDeviceManager != null) {
                cloudDeviceManager.disconnect();
            }
            CloudMessageNotify cloudNotify = this.cloudNotify;
            if (cloudNotify != null) {
                cloudNotify.notifyDeinit();
            }
            DfxManager.release();
            HandlerThread handlerThread = this.handlerThread;
            if (handlerThread != null) {
                handlerThread.quitSafely();
            }
            unbindSdkService();
            instance = null;
        }
    }

    /**
     * Validates the node, stores it in nodeId for failure reports, files the register entrance
     * report and runs proxyRegisterFunc on a new thread rather than the handler thread. An empty
     * or unknown node fails at once with INPUT_INVALID.
     */
    public final void proxyRegisterDevice(String nodeId, String homeId, IOperationCallback callback) {
        boolean empty = TextUtils.isEmpty(nodeId);
        FaultType faultType = FaultType.INPUT_INVALID_FAULT;
        if (empty) {
            LogUtil.e("DeviceConfig", "proxyRegisterDevice invalid nodeId");
            CloudHelper.buildFaultJson(faultType, "DeviceConfig", "proxyRegisterDevice");
            notifyRegisterFailure(callback, faultType);
            return;
        }
        this.nodeId = nodeId;
        DeviceInfo deviceInfo = DeviceIdInterface.getDeviceInfo(nodeId);
        if (deviceInfo == null) {
            LogUtil.e("DeviceConfig", "nodeId deviceinfo null");
            CloudHelper.buildFaultJson(faultType, "DeviceConfig", "proxyRegisterDevice");
            notifyRegisterFailure(callback, faultType);
            return;
        }
        BigDataReporter.reportEntrance(context, "register", deviceInfo.getProductId(), "", "blelink");
        LogUtil.i("DeviceConfig", new String[]{"enter proxyRegisterDevice"});
        new Thread(new ProxyRegisterTask(nodeId, homeId, callback)).start();
    }

    public final void queryRegisterStatus(IRequestCallback callback, String taskId) {
        handler.post(new QueryRegisterStatusTask(callback, taskId));
    }

    /**
     * Runs GetSingleDeviceTask on a new thread; an empty devId fails through onError before any
     * request is made.
     */
    public final void refreshCloudDeviceInfo(String devId, boolean refresh, GetListCallback callback) {
        if (TextUtils.isEmpty(devId)) {
            LogUtil.e("DeviceConfig", "refreshCloudDeviceInfo invalid devId");
            notifyGetDevListResult(callback, CloudHelper.buildFaultJson(FaultType.INPUT_INVALID_FAULT, "DeviceConfig",
                    "refreshCloudDeviceInfo"));
            return;
        }
        new Thread(new GetSingleDeviceTask(devId, refresh, callback)).start();
    }

    public final void refreshThirdDevs(String partnerId, String homeId, String version, IRequestCallback callback) {
        handler.post(new RefreshThirdDevsTask(partnerId, homeId, version, callback));
    }

    /**
     * Carries syncAppNoc's arguments to the handler thread, where setHomeMatterCert runs with
     * them.
     */
    private final class SetMatterCertTask implements Runnable {
        private String userId;
        private List<String> homeIds;
        private String appDevId;
        private IRequestCallback callback;

        public SetMatterCertTask(String userId, ArrayList homeIds, String appDevId, IRequestCallback callback) {
            this.userId = userId;
            this.homeIds = homeIds;
            this.appDevId = appDevId;
            this.callback = callback;
        }

        @Override
        public final void run() {
            DeviceConfig.this.setHomeMatterCert(userId, homeIds, appDevId, callback);
        }
    }

    /**
     * Requests page 1 of PAA fingerprints with page size 50, collects their subject key ids and
     * asks for the matching root certificates, then stores those returned. Only this first page is
     * requested, so at most 50 ids are asked for in one run. A non-"0" errorCode at either step
     * ends the task without storing anything.
     */
    private final class GetAllPaaTask implements Runnable {
        GetAllPaaTask() {}

        @Override
        public final void run() {
            LogUtil.i("DeviceConfig", new String[]{"GetAllPaaTask"});
            Bundle params = new Bundle();
            params.putString("operationType", "/device/mgmt/v1/matter/dcl/certificates/fingerPrints");
            params.putInt("pageStart", 1);
            params.putInt("pageSize", 50);
            String fingerPrintsRsp = DeviceConfig.this.operationClient.request(params);
            ArrayList<String> subjectKeyIds = new ArrayList<>();
            try {
                JSONObject fingerPrintsJson = new JSONObject(fingerPrintsRsp);
                if (!"0".equals(fingerPrintsJson.optString("errorCode", ""))) {
                    return;
                }
                JSONObject data = fingerPrintsJson.optJSONObject("data");
                LogUtil.i("DeviceConfig", new String[]{"paa total:" + data.getInt("total")});
                JSONArray paaFingerPrints = data.optJSONArray("paaFingerPrints");
                int fingerPrintSize = paaFingerPrints == null ? 0 : paaFingerPrints.length();
                for (int i = 0; i < fingerPrintSize; i++) {
                    JSONObject fingerPrint = paaFingerPrints.optJSONObject(i);
                    if (fingerPrint != null) {
                        subjectKeyIds.add(fingerPrint.optString("subjectKeyId"));
                    }
                }
                Bundle certParams = new Bundle();
                certParams.putString("operationType", "/device/mgmt/v1/matter/dcl/root-certificates");
                certParams.putStringArrayList("subjectKeyIds", subjectKeyIds);
                String certRsp = DeviceConfig.this.operationClient.request(certParams);
                JSONObject certJson = new JSONObject(certRsp);
                if (!"0".equals(certJson.optString("errorCode", ""))) {
                    return;
                }
                JSONObject certData = certJson.optJSONObject("data");
                if (certData != null) {
                    JSONArray certificates = certData.optJSONArray("certificates");
                    int certificateSize = certificates == null ? 0 : certificates.length();
                    ArrayList paaCerts = new ArrayList<>();
                    for (int i = 0; i < certificateSize; i++) {
                        MatterPaaCertEntity entity = new MatterPaaCertEntity();
                        JSONObject certificate = certificates.optJSONObject(i);
                        if (certificate != null) {
                            entity.mPaa = certificate.optString("cert");
                            entity.mSkid = certificate.optString("subjectKeyId");
                            paaCerts.add(entity);
                        }
                    }
                    // An empty result saves nothing, so fetchAllPaaCerts tries again on its next
                    // call.
                    if (!paaCerts.isEmpty()) {
                        MatterCertDb.getInstance(DeviceConfig.this.context).saveAllPaaCerts(paaCerts);
                    }
                }
            } catch (JSONException exception) {
                LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                        new StringBuilder("GetAllPaaTask JSONException:")));
                CloudHelper.buildFaultJson(FaultType.JSONOBJECT_EXCEPTION_FAULT, "DeviceConfig", "GetAllPaaTask");
            }
        }
    }

    /**
     * Fills the NOC request with regId and verifyCode from the registerInfo field and with the
     * stored home id, then hands it to cloudDeviceManager. Register info must have been fetched
     * first; when it cannot be parsed, the task only logs.
     */
    private final class GetDeviceNocTask implements Runnable {
        private String homeId;
        private NocCallback callback;
        private MatterNocRequest nocRequest;

        public GetDeviceNocTask(String homeId, MatterNocRequest nocRequest, NocResultCallback callback) {
            this.homeId = homeId;
            this.callback = callback;
            this.nocRequest = nocRequest;
        }

        @Override
        public final void run() {
            DeviceConfig config = DeviceConfig.this;
            Map map = JsonMapUtils.parseMap(config.registerInfo);
            if (map == null) {
                LogUtil.e("DeviceConfig", "GetDeviceNocTask map null");
                return;
            }
            Map dataMap = (Map) map.get("data");
            String regId = (String) dataMap.get("regId");
            String verifyCode = (String) dataMap.get("verifyCode");
            LogUtil.i("DeviceConfig", new String[]{"GetDeviceNocTask regId:" + AppIdentityUtils.maskString(regId)});
            nocRequest.setmRegId(regId);
            nocRequest.setmVerifyCode(verifyCode);
            nocRequest.setmHomeId(homeId);
            config.cloudDeviceManager.getDeviceNoc(callback, nocRequest);
        }
    }

    /**
     * Requests the root certificate for one subject key id. errorCode "0" reports 0 with the
     * response text; anything else, including unparsable text, reports -1 with the same text.
     */
    private final class GetDevicePaaTask implements Runnable {
        private String skid;
        private NocCallback callback;

        public GetDevicePaaTask(String skid, PaaRequestCallback callback) {
            this.skid = skid;
            this.callback = callback;
        }

        @Override
        public final void run() {
            LogUtil.i("DeviceConfig", new String[]{"GetDevicePaaTask"});
            Bundle params = new Bundle();
            params.putString("operationType", "/device/mgmt/v1/matter/dcl/root-certificates");
            ArrayList<String> subjectKeyIds = new ArrayList<>();
            subjectKeyIds.add(skid);
            params.putStringArrayList("subjectKeyIds", subjectKeyIds);
            DeviceConfig config = DeviceConfig.this;
            String result = config.operationClient.request(params);
            try {
                if (!"0".equals(new JSONObject(result).optString("errorCode", ""))) {
                    callback.onRequestCompleted(-1, result);
                    return;
                }
            } catch (JSONException exception) {
                LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                        new StringBuilder("GetDevicePaaTask JSONException:")));
                CloudHelper.buildFaultJson(FaultType.JSONOBJECT_EXCEPTION_FAULT, "DeviceConfig", "GetDevicePaaTask");
                callback.onRequestCompleted(-1, result);
                return;
            }
            callback.onRequestCompleted(0, result);
        }
    }

    /**
     * Handler-thread wrapper that calls clearThirdDevsFunc with the captured arguments.
     */
    private final class ClearDevicesTask implements Runnable {
        private String partnerId;
        private IRequestCallback callback;

        ClearDevicesTask(IRequestCallback callback, String partnerId) {
            this.partnerId = partnerId;
            this.callback = callback;
        }

        @Override
        public final void run() {
            DeviceConfig.clearThirdDevsFunc(DeviceConfig.this, callback, partnerId);
        }
    }

    /**
     * Handler-thread wrapper for queryRegisterStatusFunc.
     */
    private final class QueryRegisterStatusTask implements Runnable {
        private String taskId;
        private IRequestCallback callback;

        QueryRegisterStatusTask(IRequestCallback callback, String taskId) {
            this.taskId = taskId;
            this.callback = callback;
        }

        @Override
        public final void run() {
            DeviceConfig.queryRegisterStatusFunc(DeviceConfig.this, callback, taskId);
        }
    }

    /**
     * Handler-thread wrapper for refreshThirdDevsFunc.
     */
    private final class RefreshThirdDevsTask implements Runnable {
        private String partnerId;
        private String homeId;
        private String version;
        private IRequestCallback callback;

        RefreshThirdDevsTask(String partnerId, String homeId, String version, IRequestCallback callback) {
            this.partnerId = partnerId;
            this.homeId = homeId;
            this.version = version;
            this.callback = callback;
        }

        @Override
        public final void run() {
            DeviceConfig.refreshThirdDevsFunc(DeviceConfig.this, partnerId, homeId, version, callback);
        }
    }

    /**
     * Handler-thread wrapper for bindThirdCloudFunc.
     */
    private final class BindThirdCloudTask implements Runnable {
        private String partnerId;
        private String code;
        private IRequestCallback callback;

        BindThirdCloudTask(String partnerId, String code, IRequestCallback callback) {
            this.partnerId = partnerId;
            this.code = code;
            this.callback = callback;
        }

        @Override
        public final void run() {
            DeviceConfig.bindThirdCloudFunc(DeviceConfig.this, partnerId, code, callback);
        }
    }

    /**
     * Handler-thread wrapper for modifyDeviceNameFunc.
     */
    private final class ModifyDeviceNameTask implements Runnable {
        private String devId;
        private String deviceName;
        private IRequestCallback callback;

        ModifyDeviceNameTask(String devId, String deviceName, IRequestCallback callback) {
            this.devId = devId;
            this.deviceName = deviceName;
            this.callback = callback;
        }

        @Override
        public final void run() {
            DeviceConfig.modifyDeviceNameFunc(DeviceConfig.this, devId, deviceName, callback);
        }
    }

    /**
     * Handler-thread wrapper for deleteDeviceListFunc; a null devIds list means delete all.
     */
    private final class DeleteDeviceListTask implements Runnable {
        List<String> devIds;
        private IRequestCallback callback;

        DeleteDeviceListTask(ArrayList devIds, IRequestCallback callback) {
            this.devIds = devIds;
            this.callback = callback;
        }

        @Override
        public final void run() {
            DeviceConfig.deleteDeviceListFunc(DeviceConfig.this, devIds, callback);
        }
    }

    /**
     * Handler-thread wrapper that runs deleteDeviceFunc without the device-side delete.
     */
    private final class DeleteDeviceTask implements Runnable {
        private String devId;
        private String homeId;
        private IRequestCallback callback;

        DeleteDeviceTask(String devId, String homeId, IRequestCallback callback) {
            this.devId = devId;
            this.homeId = homeId;
            this.callback = callback;
        }

        @Override
        public final void run() {
            DeviceConfig.deleteDeviceFunc(DeviceConfig.this, devId, homeId, callback, false);
        }
    }

    /**
     * Handler-thread wrapper that runs deleteDeviceFunc with the device-side delete over a
     * register session.
     */
    private final class DeleteProxyDeviceTask implements Runnable {
        private String devId;
        private String homeId;
        private IRequestCallback callback;

        DeleteProxyDeviceTask(String devId, String homeId, IRequestCallback callback) {
            this.devId = devId;
            this.homeId = homeId;
            this.callback = callback;
        }

        @Override
        public final void run() {
            DeviceConfig.deleteDeviceFunc(DeviceConfig.this, devId, homeId, callback, true);
        }
    }

    /**
     * Runs on the handler thread when the device answers a netCfg send. It cancels message 1,
     * closes the session, removes the server named by sessionName, then reads errcode from the
     * reply JSON, -1 if missing or unparsable. errcode 0 returns the registerInfo field as
     * success. Anything else, or a null reply, returns REGISTER_RESPONSE_FAIL. Reports are keyed
     * by the session's peer device id.
     */
    private final class RegisterResponseTask implements Runnable {
        private byte[] data;
        private String sessionName;
        private IRequestCallback callback;

        RegisterResponseTask(byte[] data, String sessionName, IRequestCallback callback) {
            this.data = data;
            this.sessionName = sessionName;
            this.callback = callback;
        }

        @Override
        public final void run() {
            LogUtil.i("DeviceConfig", new String[]{"enter RegisterResponseTask, sessionName:" + sessionName});
            DeviceConfig config = DeviceConfig.this;
            if (config.handler.hasMessages(1)) {
                config.handler.removeMessages(1);
            }
            // Taken before the session is closed because the reports below need it afterwards.
            String peerDeviceId = config.session.getPeerDeviceId();
            SessionService.closeSession(config.session);
            SessionService.removeSessionServer("com.hihonor.clouddevicemanager", sessionName);
            byte[] responseData = data;
            FaultType faultType = FaultType.REGISTER_RESPONSE_FAIL_FAULT;
            if (responseData == null) {
                LogUtil.e("DeviceConfig", "RegisterResponse data null");
                String errJson = CloudHelper.buildFaultJson(faultType, "DeviceConfig", "configCloudDevice");
                notifyOperationResult(callback, errJson);
                if (peerDeviceId != null) {
                    WiFiReportKey reportKey = new WiFiReportKey(peerDeviceId, "config");
                    WifiDateReport.getInstance()
                            .reportFailed(reportKey, config.context, 500051,
                            "config info success but response data is null");
                }
                return;
            }
            int errorCode = -1;
            try {
                // Decoded with the platform default charset, UTF-8 on Android. {"errcode":0}
                // succeeds, while {"errcode":5} or {} fail.
                String response = new String(responseData);
                errorCode = new JSONObject(response).optInt("errcode", -1);
            } catch (JSONException exception) {
                LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                        new StringBuilder("getErrorCode JSONException:")));
            }
            LogUtil.i("DeviceConfig", new String[]{"RegisterResponse errorCode:" + errorCode});
            if (errorCode == 0) {
                notifyOperationResult(callback, config.registerInfo);
                WifiDateReport.getInstance().reportSuccess(new WiFiReportKey(peerDeviceId, "config"), config.context);
                return;
            }
            String errJson = CloudHelper.buildFaultJson(faultType, "DeviceConfig", "configCloudDevice");
            notifyOperationResult(callback, errJson);
            WifiDateReport.getInstance()
                    .reportFailed(new WiFiReportKey(peerDeviceId, "config"), config.context, 500052,
                    "config info success but response code is not 0");
        }
    }

    /**
     * Only onMessageReceived acts. It posts RegisterResponseTask to the handler, so the device
     * reply and timeout message 1 are handled on the same thread and never run at the same time.
     */
    private final class NetCfgSessionListener implements ISessionListener {
        private String sessionName;
        private IRequestCallback callback;

        public NetCfgSessionListener(IRequestCallback callback, String sessionName) {
            this.sessionName = sessionName;
            this.callback = callback;
        }

        @Override
        public final void onBytesReceived(Session session, byte[] bytes) {
            LogUtil.i("DeviceConfig", new String[]{"onBytesReceived"});
        }

        @Override
        public final boolean onDataAvailable(Session session, int size) {
            LogUtil.i("DeviceConfig", new String[]{"onDataAvailable"});
            return true;
        }

        @Override
        public final void onMessageReceived(Session session, byte[] bytes) {
            LogUtil.i("DeviceConfig", new String[]{"onMessageReceived"});
            DeviceConfig config = DeviceConfig.this;
            config.handler.post(config.new RegisterResponseTask(bytes, sessionName, callback));
        }

        @Override
        public final void onSendMessageResult(Session session, long messageId, int result) {
            LogUtil.i("DeviceConfig", new String[]{"onSendMessageResult DeviceConfig"});
        }

        @Override
        public final void onSessionClosed(Session session) {
            LogUtil.i("DeviceConfig", new String[]{"onSessionClosed"});
        }

        @Override
        public final int onSessionOpened(Session session) {
            LogUtil.i("DeviceConfig", new String[]{"onSessionOpened"});
            return 0;
        }
    }

    /**
     * Feeds each received frame, through either onBytesReceived or onMessageReceived, into
     * proxyRegisterEnd with the callback and device info captured when the session was opened.
     */
    private final class RegisterSessionListener implements ISessionListener, ISessionListenerExBle {
        private String sessionName = "register";
        private IOperationCallback callback;
        private DeviceInfo deviceInfo;

        public RegisterSessionListener(IOperationCallback callback, DeviceInfo deviceInfo) {
            this.callback = callback;
            this.deviceInfo = deviceInfo;
        }

        @Override
        public final void onBytesReceived(Session session, byte[] bytes) {
            LogUtil.i("DeviceConfig", new String[]{"onBytesReceived"});
            DeviceConfig.proxyRegisterEnd(DeviceConfig.this, bytes, callback, deviceInfo);
        }

        @Override
        public final boolean onDataAvailable(Session session, int size) {
            LogUtil.i("DeviceConfig", new String[]{"onDataAvailable"});
            return true;
        }

        @Override
        public final void onMessageReceived(Session session, byte[] bytes) {
            LogUtil.i("DeviceConfig", new String[]{"onMessageReceived"});
            DeviceConfig.proxyRegisterEnd(DeviceConfig.this, bytes, callback, deviceInfo);
        }

        @Override
        public final void onSendMessageResult(Session session, long messageId, int result) {
            LogUtil.i("DeviceConfig", new String[]{"onSendMessageResult DeviceConfig"});
        }

        @Override
        public final void onSessionClosed(Session session) {
            LogUtil.i("DeviceConfig", new String[]{"onSessionClosed, sessionName:" + sessionName});
            // sessionName is fixed to register, so this branch runs on every close and reports
            // REMOTE_DEVICE_DISCONNECT to the callback.
            if (TextUtils.equals(sessionName, "register")) {
                LogUtil.e("DeviceConfig", "onSessionClosed during proxy");
                SessionService.removeSessionServer("com.hihonor.clouddevicemanager", "register");
                DeviceConfig config = DeviceConfig.this;
                FaultType faultType = FaultType.REMOTE_DEVICE_DISCONNECT;
                CloudHelper.buildFaultJson(faultType, "DeviceConfig", "sendRegisterRequest");
                config.notifyRegisterFailure(callback, faultType);
            }
        }

        @Override
        public final int onSessionOpened(Session session) {
            LogUtil.i("DeviceConfig", new String[]{"onSessionOpened, sessionName:" + sessionName});
            return 0;
        }

        @Override
        public final void onMessageReceived(Session session, MLCharacteristic characteristic, byte[] bytes) {
            LogUtil.i("DeviceConfig", new String[]{"onMessageReceivedExMLink device config not need this callback"});
        }
    }

    /**
     * Turns a JSONException escaping proxyRegisterFunc into a JSONOBJECT_EXCEPTION failure report,
     * so the caller is notified.
     */
    private final class ProxyRegisterTask implements Runnable {
        private String nodeId;
        private String homeId;
        private IOperationCallback callback;

        ProxyRegisterTask(String nodeId, String homeId, IOperationCallback callback) {
            this.nodeId = nodeId;
            this.homeId = homeId;
            this.callback = callback;
        }

        @Override
        public final void run() {
            DeviceConfig config = DeviceConfig.this;
            try {
                DeviceConfig.proxyRegisterFunc(config, nodeId, homeId, callback);
            } catch (JSONException exception) {
                LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                        new StringBuilder("proxyRegisterFunc JSONException:")));
                FaultType faultType = FaultType.JSONOBJECT_EXCEPTION_FAULT;
                CloudHelper.buildFaultJson(faultType, "DeviceConfig", "proxyRegisterFunc");
                config.notifyRegisterFailure(callback, faultType);
            }
        }
    }

    /**
     * Adapts protocol shelf callbacks to the caller's IOperationCallback. A null target drops
     * events, and a RemoteException from the caller is logged. onSuccess also sends
     * onSuccessResponse("success"), matching notifyOperationSuccess.
     */
    private final class ShelfCallbackAdapter implements ShelfOperationCallback {
        private IOperationCallback callback;

        public ShelfCallbackAdapter(IOperationCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onFailure(String failureCode, String failureInfo) {
            try {
                IOperationCallback operationCallback = callback;
                if (operationCallback != null) {
                    operationCallback.onFailure(failureCode, failureInfo);
                }
            } catch (RemoteException exception) {
                LogUtil.e("DeviceConfig", CommonHelpers.appendRemoteError(exception,
                        new StringBuilder("RemoteException: ")));
            }
        }

        @Override
        public final void onProcess(int process) {
            try {
                IOperationCallback operationCallback = callback;
                if (operationCallback != null) {
                    operationCallback.onProcess(process);
                }
            } catch (RemoteException exception) {
                LogUtil.e("DeviceConfig", CommonHelpers.appendRemoteError(exception,
                        new StringBuilder("RemoteException: ")));
            }
        }

        @Override
        public final void onSuccess() {
            try {
                IOperationCallback operationCallback = callback;
                if (operationCallback != null) {
                    operationCallback.onSuccess();
                    callback.onSuccessResponse("success");
                }
            } catch (RemoteException exception) {
                LogUtil.e("DeviceConfig", CommonHelpers.appendRemoteError(exception,
                        new StringBuilder("RemoteException: ")));
            }
        }
    }

    /**
     * Handler-thread wrapper for configCloudDeviceFunc, which fetches register info before
     * sending.
     */
    private final class ConfigCloudDeviceTask implements Runnable {
        private String nodeId;
        private String homeId;
        private String netConfig;
        private IRequestCallback callback;

        ConfigCloudDeviceTask(String nodeId, String homeId, String netConfig, IRequestCallback callback) {
            this.nodeId = nodeId;
            this.homeId = homeId;
            this.netConfig = netConfig;
            this.callback = callback;
        }

        @Override
        public final void run() {
            DeviceConfig.configCloudDeviceFunc(DeviceConfig.this, nodeId, homeId, netConfig, callback);
        }
    }

    /**
     * Handler-thread wrapper that sends config with the register info already held in the field.
     */
    private final class SendNetCfgInfoTask implements Runnable {
        private String nodeId;
        private String netConfig;
        private IRequestCallback callback;

        SendNetCfgInfoTask(String nodeId, String netConfig, IRequestCallback callback) {
            this.nodeId = nodeId;
            this.netConfig = netConfig;
            this.callback = callback;
        }

        @Override
        public final void run() {
            DeviceConfig.this.sendConfigInfoToDevice(nodeId, netConfig, callback);
        }
    }

    /**
     * Replaces registerInfo with the fresh response even when the cloud returns an error, so later
     * sendNetCfgInfo, bindDevice or GetDeviceNocTask calls see that error JSON.
     */
    private final class FetchRegisterInfoTask implements Runnable {
        private String homeId;
        private IRequestCallback callback;

        FetchRegisterInfoTask(IRequestCallback callback, String homeId) {
            this.homeId = homeId;
            this.callback = callback;
        }

        @Override
        public final void run() {
            DeviceConfig config = DeviceConfig.this;
            config.registerInfo = config.getRegisterStatus(homeId);
            notifyOperationResult(callback, config.registerInfo);
        }
    }

    /**
     * Asks the list endpoint for one devId, optionally forcing a refresh. errorCode "0" and
     * "201307" both go on to parse the list; other codes and bad JSON go to onError. An empty list
     * is reported as DEVICE_LIST_RESPONSE_INVALID. Otherwise the list goes to the callback, if
     * any, and its first entry to cloudDeviceManager.refreshCloudDevInfo.
     */
    private final class GetSingleDeviceTask implements Runnable {
        private String devId;
        private boolean refresh;
        private GetListCallback callback;

        GetSingleDeviceTask(String devId, boolean refresh, GetListCallback callback) {
            this.devId = devId;
            this.refresh = refresh;
            this.callback = callback;
        }

        @Override
        public final void run() {
            Bundle params = new Bundle();
            params.putString("operationType", "/device/mgmt/v1/device/list");
            params.putString("devId", devId);
            params.putBoolean("refresh", refresh);
            LogUtil.i("DeviceConfig", new String[]{"get single device:" + AppIdentityUtils.maskString(devId)
                    + ", refresh:" + refresh});
            DeviceConfig config = DeviceConfig.this;
            String result = config.operationClient.request(params);
            try {
                JSONObject resultJson = new JSONObject(result);
                if (!"0".equals(resultJson.optString("errorCode", ""))
                        && !"201307".equals(resultJson.optString("errorCode", ""))) {
                    notifyGetDevListResult(callback, result);
                    return;
                }
            } catch (JSONException exception) {
                LogUtil.e("DeviceConfig", ExceptionFormatter.formatJsonError(exception,
                        new StringBuilder("get single device JSONException:")));
                String errJson = CloudHelper.buildFaultJson(FaultType.JSONOBJECT_EXCEPTION_FAULT, "DeviceConfig",
                        "getDevList");
                notifyGetDevListResult(callback, errJson);
                return;
            }
            ArrayList devList = DeviceRegister.getDeviceList(result);
            if (devList.size() <= 0) {
                LogUtil.e("DeviceConfig", "get single device null");
                String errJson = CloudHelper.buildFaultJson(FaultType.DEVICE_LIST_RESPONSE_INVALID_FAULT,
                        "DeviceConfig", "getDevList");
                notifyGetDevListResult(callback, errJson);
                return;
            }
            LogUtil.i("DeviceConfig", new String[]{"get single device size:" + devList.size()});
            try {
                GetListCallback listCallback = callback;
                if (listCallback != null) {
                    // A failing onListReceived is logged, and the local refresh below still
                    // happens.
                    listCallback.onListReceived(devList);
                }
            } catch (RemoteException exception) {
                LogUtil.e("DeviceConfig", ExceptionFormatter.formatRemoteError(exception,
                        new StringBuilder("getDevList RemoteException:")));
            }
            config.cloudDeviceManager.refreshCloudDevInfo((String) devList.get(0));
        }
    }

    /**
     * Handler-thread wrapper for magicDevSelfUnregisterFunc.
     */
    private final class UnregisterForSdkTask implements Runnable {
        private boolean isMaster;
        private boolean isHonorIdLogout;
        private IRequestCallback callback;

        UnregisterForSdkTask(boolean isMaster, boolean isHonorIdLogout, IRequestCallback callback) {
            this.isMaster = isMaster;
            this.isHonorIdLogout = isHonorIdLogout;
            this.callback = callback;
        }

        @Override
        public final void run() {
            DeviceConfig.magicDevSelfUnregisterFunc(DeviceConfig.this, isMaster, isHonorIdLogout, callback);
        }
    }

    /**
     * Handler-thread wrapper for magicDevSelfRegisterFunc.
     */
    private final class RegisterForSdkTask implements Runnable {
        private boolean isMaster;
        private IRequestCallback callback;
        private String extInfo;

        RegisterForSdkTask(boolean isMaster, IRequestCallback callback, String extInfo) {
            this.isMaster = isMaster;
            this.callback = callback;
            this.extInfo = extInfo;
        }

        @Override
        public final void run() {
            DeviceConfig.magicDevSelfRegisterFunc(DeviceConfig.this, isMaster, callback, extInfo);
        }
    }

    /**
     * Handles the delayed device-flow messages on the handler thread. Message 1 ends a netCfg send
     * whose device gave no reply: it is counted as a config success and the callback receives
     * registerInfo. Messages 2, 3 and 4 are the proxy-register timeouts for the challenge, the
     * register request and the final result, and 5 is an explicit stop. Each of 2 to 5 closes
     * config.session, removes the register server and reports its fault to the callback in
     * message.obj.
     */
    private final class ConfigHandler extends Handler {
        ConfigHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            int what = message.what;
            LogUtil.i("DeviceConfig", new String[]{"handleMessage " + message.what});
            DeviceConfig config = DeviceConfig.this;
            if (what == 1) {
                BaseBundle data = message.getData();
                data.getString("productId");
                String nodeId = data.getString("nodeId");
                WifiDateReport.getInstance().reportSuccess(new WiFiReportKey(nodeId, "config"), config.context);
                SessionService.closeSession(config.session);
                SessionService.removeSessionServer("com.hihonor.clouddevicemanager", "netCfg");
                notifyOperationResult((IRequestCallback) message.obj, config.registerInfo);
            } else if (what == 2) {
                SessionService.closeSession(config.session);
                SessionService.removeSessionServer("com.hihonor.clouddevicemanager", "register");
                IOperationCallback callback = (IOperationCallback) message.obj;
                FaultType faultType = FaultType.NO_CHALLENGE_REQUEST_FAULT;
                CloudHelper.buildFaultJson(faultType, "DeviceConfig", "sendChallengeRequest");
                config.notifyRegisterFailure(callback, faultType);
            } else if (what == 3) {
                SessionService.closeSession(config.session);
                SessionService.removeSessionServer("com.hihonor.clouddevicemanager", "register");
                IOperationCallback callback = (IOperationCallback) message.obj;
                FaultType faultType = FaultType.NO_SIGN_RESPONSE_FAULT;
                CloudHelper.buildFaultJson(faultType, "DeviceConfig", "sendRegisterRequest");
                config.notifyRegisterFailure(callback, faultType);
            } else if (what == 4) {
                SessionService.closeSession(config.session);
                SessionService.removeSessionServer("com.hihonor.clouddevicemanager", "register");
                IOperationCallback callback = (IOperationCallback) message.obj;
                FaultType faultType = FaultType.NO_REGISTER_RESPONSE_FAULT;
                CloudHelper.buildFaultJson(faultType, "DeviceConfig", "sendRegisterResult");
                config.notifyRegisterFailure(callback, faultType);
            } else if (what == 5) {
                SessionService.closeSession(config.session);
                SessionService.removeSessionServer("com.hihonor.clouddevicemanager", "register");
                IOperationCallback callback = (IOperationCallback) message.obj;
                FaultType faultType = FaultType.REQUEST_STOPPED;
                CloudHelper.buildFaultJson(faultType, "DeviceConfig", "sendRegisterResult");
                config.notifyRegisterFailure(callback, faultType);
            } else {
                LogUtil.e("DeviceConfig", "unhandled message type " + what);
            }
        }
    }

    enum NotifyId {
        HOME_DEV_SHR,
        HOME_DEL_SHR,
        HOME_MEM_ADD,
        HOME_MEM_DEL,
        DEV_DEL,
        HOME_DEV_SHR2_CONFIRM,
        DEV_SHR_ACCEPT
    }
}
