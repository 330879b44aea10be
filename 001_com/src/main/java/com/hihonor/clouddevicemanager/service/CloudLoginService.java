/*
 * Exposes cloud device management through a bound Binder interface. onCreate stores the
 * application context and starts the resource update timer. onBind fetches the AccountInfo and
 * DeviceConfig singletons and initialises DeviceConfig from the binding intent, and onDestroy
 * stops the timer and releases both. Every binder method first runs checkCallerPermission; most
 * then forward to the shared deviceConfig field, while the Matter cluster methods go to
 * MatterDeviceManager instead. deviceConfig is assigned only in onBind, so every method that
 * forwards to it checks for null, logs and returns when it is missing. onCreate must run before
 * onBind, because onBind reads appContext.
 */
package com.hihonor.clouddevicemanager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import com.hihonor.clouddevicemanager.dfx.FaultType;
import com.hihonor.clouddevicemanager.manager.DeviceConfig;
import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.matter.MatterDeviceManager;
import com.hihonor.hwddmp.resourcemanage.ResourceService;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountInfo;
import unnamed.CommonHelpers;
import unnamed.ConfigManager;

public class CloudLoginService extends Service {
    /**
     * Permission names read by checkCallerPermission; a caller holding either one is accepted.
     */
    private static final String CLOUD_DEVICE_SERVICE = "com.hihonor.iconnect.clouddevicemanager.BIND_SERVICE";
    private static final String HONOR_DISTRIBUTED_DATASYNC = "com.hihonor.permission.DISTRIBUTED_DATASYNC";
    private static final String TAG = "CloudLoginService";
    /**
     * Set in onBind and shared by all binder calls. It is null until onBind reaches the
     * assignment, so each forwarding method checks it first.
     */
    private DeviceConfig deviceConfig;
    /**
     * A single binder instance, created with the service and returned to every client from onBind.
     */
    private CloudLoginBinder binder = new CloudLoginBinder();
    /**
     * Obtained in onBind and released in onDestroy; it stays null when onBind never ran.
     */
    private AccountInfo sessionManager = null;
    /**
     * Application context set in onCreate and read by onBind, by the whitelist check and by the
     * MatterDeviceManager lookups, so it is null before onCreate.
     */
    Context appContext = null;

    /**
     * Binder stub behind ICloudLoginService. When a call is refused or deviceConfig is null, only
     * magicDevListInit tells the client through its callback. The other void methods write the
     * refusal to the log and return without invoking the callback they were given.
     */
    final class CloudLoginBinder extends ICloudLoginService.Stub {
        /**
         * Returns the service's application context, which is null before onCreate.
         */
        Context getServiceContext() {
            return CloudLoginService.this.appContext;
        }

        /**
         * Returns true at the first rule that passes, in this order: SystemUtils.isOwnSystem() is
         * false, the call comes from this same process, the caller holds CLOUD_DEVICE_SERVICE, the
         * caller holds HONOR_DISTRIBUTED_DATASYNC, or ConfigManager whitelists the calling uid.
         * checkCallingPermission returns 0 (PackageManager.PERMISSION_GRANTED) when the permission
         * is held. Only a whitelist miss gives false, and that branch logs nothing itself; the
         * calling methods log "no permission".
         */
        private boolean checkCallerPermission() {
            // When isOwnSystem() is false, every caller passes without any further check.
            if (!SystemUtils.isOwnSystem()) {
                LogUtil.i(CloudLoginService.TAG, "out of the device");
                return true;
            } else if (Binder.getCallingPid() == Process.myPid() && Binder.getCallingUid() == Process.myUid()) {
                LogUtil.i(CloudLoginService.TAG, "self process");
                return true;
            } else if (CloudLoginService.this.checkCallingPermission(CloudLoginService.CLOUD_DEVICE_SERVICE) == 0) {
                LogUtil.i(CloudLoginService.TAG, "granted system permission");
                return true;
            } else if (CloudLoginService.this.checkCallingPermission(CloudLoginService.HONOR_DISTRIBUTED_DATASYNC) == 0) {
                LogUtil.i(CloudLoginService.TAG, "granted danger permission");
                return true;
            } else if (!ConfigManager.getInstance().isPackageInWhiteList(CloudLoginService.this.appContext, Binder.getCallingUid())) {
                return false;
            } else {
                LogUtil.i(CloudLoginService.TAG, "granted white list");
                return true;
            }
        }

        @Override // com.hihonor.clouddevicemanager.service.ICloudLoginService
        public boolean isLoggedIn() throws RemoteException {
            // A refused caller gets false, the same value updateConfigWithoutAccount can return,
            // so the two cases look alike to the client.
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
                return false;
            }
            // The answer is whatever ConfigJsonManager.updateConfigWithoutAccount returns for this
            // context.
            return ConfigJsonManager.getInstance(CloudLoginService.this.appContext).updateConfigWithoutAccount();
        }

        public void addRefreshAccountCallback(IRequestCallback callback) {
            LogUtil.i(CloudLoginService.TAG, "enter addRefreshAccountCallback");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "addRefreshAccountCallback deviceConfig null");
            } else {
                // The refresh callback is registered by handing it to getCloudDevices.
                CloudLoginService.this.deviceConfig.getCloudDevices(callback);
            }
        }

        public void bindCloudDevice(String appId, String deviceSn, String verifyCode, String rootPath) {
            LogUtil.i(CloudLoginService.TAG, "enter bindCloudDevice");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "bindCloudDevice deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.bindCloudDevice(appId, deviceSn, verifyCode, rootPath);
            }
        }

        public void getRegisterInfo(IRequestCallback callback, String rootPath) {
            LogUtil.i(CloudLoginService.TAG, "enter getRegisterInfo");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "getRegisterInfo deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.fetchRegisterInfoAsync(callback, rootPath);
            }
        }

        public void configDevice(String productId, String sn, String path, String password, IRequestCallback callback) {
            LogUtil.i(CloudLoginService.TAG, "enter configDevice");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "configDevice deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.configCloudDevice(sn, path, password, callback);
            }
        }

        public void sendNetCfgInfo(String productId, String additionData, IRequestCallback callback) {
            LogUtil.i(CloudLoginService.TAG, "enter sendNetCfgInfo");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "sendNetCfgInfo deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.sendNetCfgInfo(productId, additionData, callback);
            }
        }

        public void deleteDevice(String productId, String sn, IRequestCallback callback) {
            LogUtil.i(CloudLoginService.TAG, "enter deleteDevice");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "deleteDevice deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.deleteDevice(productId, sn, callback);
            }
        }

        public void deleteProxyDevice(String productId, String deviceSn, IRequestCallback callback) {
            LogUtil.i(CloudLoginService.TAG, "enter deleteProxyDevice");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "deleteProxyDevice deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.deleteProxyDevice(productId, deviceSn, callback);
            }
        }

        public void deleteDeviceList(ArrayList deviceList, IRequestCallback callback) {
            LogUtil.i(CloudLoginService.TAG, "enter deleteDeviceList");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "deleteDeviceList deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.deleteDeviceList(deviceList, callback);
            }
        }

        public void modifyDeviceCloudName(String storeCode, String accountId, IRequestCallback callback) {
            LogUtil.i(CloudLoginService.TAG, "enter modifyDeviceCloudName");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "modifyDeviceCloudName deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.modifyDeviceName(storeCode, accountId, callback);
            }
        }

        public void queryRegisterStatus(IRequestCallback callback, String rootPath) {
            LogUtil.i(CloudLoginService.TAG, "enter queryRegisterStatus");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "queryRegisterStatus deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.queryRegisterStatus(callback, rootPath);
            }
        }

        public void magicDevSelfRegister(boolean reReg, IRequestCallback callback, String rootPath) {
            LogUtil.i(CloudLoginService.TAG, "enter magicDevSelfRegister");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "magicDevSelfRegister deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.magicDevSelfRegister(reReg, callback, rootPath);
            }
        }

        public void magicDevSelfUnregister(boolean forceLogout, boolean resetCertState, IRequestCallback callback) {
            LogUtil.i(CloudLoginService.TAG, "enter magicDevSelfUnregister");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "magicDevSelfUnregister deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.magicDevSelfUnregister(forceLogout, resetCertState, callback);
            }
        }

        public void refreshCloudDeviceStatus(GetListCallback callback) {
            LogUtil.i(CloudLoginService.TAG, "enter refreshCloudDeviceStatus");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "refreshCloudDeviceStatus deviceConfig null");
            } else {
                // Performs the same registration as magicDevListInit, but a refusal or a null
                // deviceConfig is only logged and never reported to the callback.
                CloudLoginService.this.deviceConfig.addDevListCallback(callback);
            }
        }

        /**
         * Reports a refusal or a missing deviceConfig back through callback.onError with a
         * FaultType code. If that onError call itself throws RemoteException, for example because
         * the client process has died, the exception is logged and the method returns.
         */
        public void magicDevListInit(GetListCallback callback) {
            LogUtil.i(CloudLoginService.TAG, "enter magicDevListInit");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
                try {
                    callback.onError(FaultType.PERMISSION_DENIALED_CALLING.getCode());
                    return;
                } catch (RemoteException remoteException) {
                    LogUtil.e(CloudLoginService.TAG, CommonHelpers.appendRemoteError(remoteException, new StringBuilder("magicDevListInit caused an exception:")));
                    return;
                }
            }
            // Reads the field once into a local, so the null check and the call below use the same
            // reference.
            DeviceConfig deviceConfig = CloudLoginService.this.deviceConfig;
            if (deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "magicDevListInit deviceConfig null");
                try {
                    callback.onError(FaultType.DEVICE_CONFIG_OBJECT_NULL.getCode());
                    return;
                } catch (RemoteException remoteException) {
                    LogUtil.e(CloudLoginService.TAG, CommonHelpers.appendRemoteError(remoteException, new StringBuilder("magicDevListInit caused an exception:")));
                    return;
                }
            }
            deviceConfig.addDevListCallback(callback);
        }

        public void refreshThirdDevs(String sn, String storeCode, String accountId, IRequestCallback callback) {
            LogUtil.i(CloudLoginService.TAG, "enter refreshThirdDevs");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "refreshThirdDevs deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.refreshThirdDevs(sn, storeCode, accountId, callback);
            }
        }

        public void setAccountInfo(String regionCode, String countryCode) {
            LogUtil.i(CloudLoginService.TAG, "enter setAccountInfo");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "setAccountInfo deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.setAccountInfo(regionCode, countryCode);
            }
        }

        @Override // com.hihonor.clouddevicemanager.service.ICloudLoginService
        public void startOperation(String startFlag, String startTime, String endFlag, int warningRetryTimes, IOperationCallback callback) {
            LogUtil.i(CloudLoginService.TAG, "enter configDeviceCommon");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "configDeviceCommon deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.configDevice(startTime, endFlag, warningRetryTimes, callback);
            }
        }

        public void configDeviceCommon(String productId, String endFlag, String callbackVerion, IOperationCallback callback) {
            LogUtil.i(CloudLoginService.TAG, "enter configDeviceCommon");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "configDeviceCommon deviceConfig null");
            } else {
                // configDevice2 receives endFlag, the callback version string and the callback.
                CloudLoginService.this.deviceConfig.configDevice2(endFlag, callbackVerion, callback);
            }
        }

        public void bindThirdCloud(String storeCode, String accountId, IRequestCallback callback) {
            LogUtil.i(CloudLoginService.TAG, "enter bindThirdCloud");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "bindThirdCloud deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.bindThirdCloud(storeCode, accountId, callback);
            }
        }

        public void clearThirdDevs(IRequestCallback callback, String rootPath) {
            LogUtil.i(CloudLoginService.TAG, "enter clearThirdDevs");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "clearThirdDevs deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.clearThirdDevices(callback, rootPath);
            }
        }

        public void stopCloudConfig(String scene, String type) {
            LogUtil.i(CloudLoginService.TAG, "enter stopCloudConfig");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "stopCloudConfig deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.stopCloudConfig(scene, type);
            }
        }

        public void refreshCloudDeviceInfo(String reqType, boolean isForce, GetListCallback callback) {
            LogUtil.i(CloudLoginService.TAG, "enter refreshCloudDeviceInfo");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "refreshCloudDeviceInfo deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.refreshCloudDeviceInfo(reqType, isForce, callback);
            }
        }

        public void stDevSelfRegister(IRequestCallback callback, String rootPath) throws RemoteException {
            LogUtil.i(CloudLoginService.TAG, "enter stDevSelfRegister");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "magicDevSelfRegister deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.registerStDevice(callback, rootPath);
            }
        }

        public void stDevSelfUnregister(boolean resetCertState, IRequestCallback callback) throws RemoteException {
            LogUtil.i(CloudLoginService.TAG, "enter stDevSelfUnregister");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "stDevSelfUnregister deviceConfig null");
            } else {
                CloudLoginService.this.deviceConfig.unregisterStDevice(resetCertState, callback);
            }
        }

        public void proxyRegisterDevice(String productId, String additionData, String sn, IOperationCallback callback) {
            LogUtil.i(CloudLoginService.TAG, "enter proxyRegisterDevice");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "proxyRegisterDevice deviceConfig null");
            } else {
                LogUtil.i(CloudLoginService.TAG, "deviceConfig.proxyRegisterDevice");
                CloudLoginService.this.deviceConfig.proxyRegisterDevice(additionData, sn, callback);
            }
        }

        public void stopProxyRegisterDevice(IOperationCallback callback) {
            LogUtil.i(CloudLoginService.TAG, "enter stop proxyRegisterDevice");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "proxyRegisterDevice deviceConfig null");
            } else {
                LogUtil.i(CloudLoginService.TAG, "deviceConfig.stopProxyRegisterDevice");
                // Stopping goes through stopRegisterRequest and takes the same IOperationCallback
                // type used to start.
                CloudLoginService.this.deviceConfig.stopRegisterRequest(callback);
            }
        }

        public void setHomeMatterCert(String storeCode, ArrayList homes, String accountId, IRequestCallback callback) {
            LogUtil.i(CloudLoginService.TAG, "enter setHomeMatterCert");
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
            } else if (CloudLoginService.this.deviceConfig == null) {
                LogUtil.e(CloudLoginService.TAG, "setHomeMatterCert deviceConfig null");
            } else {
                LogUtil.i(CloudLoginService.TAG, "deviceConfig.setHomeMatterCert");
                // fetchAllPaaCerts runs on every request, before syncAppNoc receives the homes
                // list and the callback. It takes no arguments and nothing it returns is used
                // here.
                CloudLoginService.this.deviceConfig.fetchAllPaaCerts();
                CloudLoginService.this.deviceConfig.syncAppNoc(storeCode, homes, accountId, callback);
            }
        }

        /**
         * Does not use deviceConfig. The command goes to the MatterDeviceManager singleton, with
         * the callback wrapped in ClusterCmdCallback so that only non-empty results reach the
         * client.
         */
        public void executeClusterCmd2(String nodeId, int version, String deviceType, String cluster, String action, IRequestCallback callback) {
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
                return;
            }
            MatterDeviceManager.getInstance(CloudLoginService.this.appContext).executeClusterCmd(nodeId, version, deviceType, cluster, action, new ClusterCmdCallback(callback));
        }

        /**
         * A refused caller gets a new empty list, which looks the same as a device with no
         * clusters.
         */
        public List<String> getAllCluster2(String sn) {
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
                return new ArrayList<>();
            }
            return MatterDeviceManager.getInstance(CloudLoginService.this.appContext).getAllCluster(sn);
        }

        /**
         * Uses the same refusal rule as getAllCluster2; the actions come from MatterDeviceManager
         * for the given sn and cluster.
         */
        public List<String> getAllAction2(String sn, String cluster) {
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
                return new ArrayList<>();
            }
            return MatterDeviceManager.getInstance(CloudLoginService.this.appContext).getAllAction(sn, cluster);
        }

        public List<String> getActionParams2(String sn, String cluster, String action) {
            if (!checkCallerPermission()) {
                LogUtil.i(CloudLoginService.TAG, "no permission");
                return new ArrayList<>();
            }
            return MatterDeviceManager.getInstance(CloudLoginService.this.appContext).getActionParams(sn, cluster, action);
        }
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        LogUtil.i(TAG, "onBind");
        try {
            this.sessionManager = AccountInfo.getInstance(this.appContext);
            DeviceConfig deviceConfigInstance = DeviceConfig.getInstance(this.appContext);
            this.deviceConfig = deviceConfigInstance;
            deviceConfigInstance.initService(intent.getIntExtra("envValue", -1), intent.getIntExtra("appChannel", 1), intent.getIntExtra("loadStrategy", 0), intent.getStringExtra("countryCode"));
            return this.binder;
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "onBind, runtimeException, " + e.getLocalizedMessage());
            return null;
        }
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // This must be set before onBind, which passes it to the singletons.
        this.appContext = getApplicationContext();
        // When isOwnSystem() is false, SystemUtils is given this context explicitly. The same
        // condition also makes checkCallerPermission accept every caller.
        if (!SystemUtils.isOwnSystem()) {
            SystemUtils.setMyContext(this.appContext);
        }
        // The timer is started here and stopped first in onDestroy, so it runs for the lifetime of
        // the service.
        ResourceService.startUpdateTimer(this.appContext);
        LogUtil.i(TAG, "onCreate");
    }

    @Override // android.app.Service
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        ResourceService.stopUpdateTimer();
        super.onDestroy();
        // Each singleton is released only if onBind stored it; a service that was created but
        // never bound skips both.
        AccountInfo accountInfo = this.sessionManager;
        if (accountInfo != null) {
            accountInfo.release();
        }
        DeviceConfig deviceConfig = this.deviceConfig;
        if (deviceConfig != null) {
            deviceConfig.onDestroy();
        }
    }

    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        LogUtil.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }
}
