package com.hihonor.hwddmp.service;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;
import android.text.TextUtils;
import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.connection.bluetooth.mbb.BtDeviceUtils;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.BasicInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoExternal;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoExternalList;
import com.hihonor.hwddmp.deviceinfo.NodeBasicInfo;
import com.hihonor.hwddmp.deviceinfo.NodeBasicInfoList;
import com.hihonor.hwddmp.deviceinfo.Peripheral;
import com.hihonor.hwddmp.deviceinfo.PeripheralList;
import com.hihonor.hwddmp.deviceinfo.WearDeviceSp;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.powerkit.PowerKitRequester;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import java.util.ArrayList;
import java.util.List;
import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

/**
 * Bound Android service that answers device and node queries from the distributed device
 * repository. It implements PowerKitRequester.
 */
public class DeviceMonitorService extends Service implements PowerKitRequester {
    private static final String TAG = "DeviceMonitorService";

    /**
     * Guards selfFindingMonitor. getNodeIsUnlocked holds this lock while it reads the field and
     * calls the monitor.
     */
    private final Object selfFindingLock = new Object();

    private Context context = null;
    private DeviceRepository deviceRepo;
    private DeviceInfo localDeviceInfo;

    private SelfFindingMonitor selfFindingMonitor = null;
    /**
     * onDeviceFound in the binder stub forwards discovered devices to this callback, built once
     * per service instance.
     */
    private DeviceFoundCallBack onDeviceFoundListener = new DeviceFoundCallBack();

    private AuthManager mAuthManager;

    // Binder stub that serves device and node queries to IPC callers, gated by permission checks.
    private class DeviceMonitorInterFace extends IDeviceMonitorService.Stub {

        @Override
        public PeripheralList getPeripherals(String nodeId) {
            // A denied caller gets an empty list, not null, and no error event is reported.
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to getPeripherals for no BUS_SVC_BIND_PERMISSION permission");
                ArrayList<Peripheral> peripheralList = new ArrayList<>();
                return new PeripheralList(peripheralList);
            }
            // The repository result is wrapped as returned, so an unknown nodeId yields whatever
            // the repository gives for it.
            return new PeripheralList(deviceRepo.getPeripherals(nodeId));
        }

        @Override
        public NodeBasicInfo getRemoteNodeBasicInfo(String nodeId) {
            LogUtil.d(TAG, "getRemoteNodeBasicInfo is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getRemoteNodeBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return null;
            }
            // Unlike getNodeBasicInfo, this has no wear store fallback. A node missing from the
            // repository returns null.
            DeviceInfo deviceInfo = deviceRepo.getDeviceInfo(nodeId).orElse(null);
            if (deviceInfo == null) {
                LogUtil.w(TAG, ExceptionFormatter.appendAndGet(nodeId, new StringBuilder("Error: cannot find device info:")));
                return null;
            }

            return deviceInfo.getNodeBasicInfo();
        }

        @Override
        public long getNodeConnectType(String nodeId) {
            LogUtil.d(TAG, "getNodeConnectType is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getAllNodeBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                // -1 is returned both for a denied caller and for a node that cannot be found.
                return -1;
            }
            DeviceInfo devInfo = deviceRepo.getDeviceInfo(nodeId).orElse(null);
            if (devInfo == null) {
                // Devices missing from the repository are looked up in the wear device store
                // before the call gives up.
                DeviceInfo wearDevInfo = WearDeviceSp.getInstance(context).getFilterDeviceInfo(nodeId);
                if (wearDevInfo == null) {
                    LogUtil.w(TAG, ExceptionFormatter.appendAndGet(nodeId, new StringBuilder("Error: cannot find device info:")));
                    return -1;
                }
                // The connect type comes from the device's capability value, whichever source
                // supplied the record.
                return wearDevInfo.getCapabilityValue();
            }
            return devInfo.getCapabilityValue();
        }


        @Override
        public NodeBasicInfo getLocalBasicInfo() {
            LogUtil.d(TAG, "getLocalBasicInfo is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getLocalBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());

                // If the bind permission check fails, the error event is still reported. A caller
                // holding DISTRIBUTED_DATASYNC then gets the local info anyway. Null is returned
                // only when both checks fail.
                if (checkCallingPermission("com.hihonor.permission.DISTRIBUTED_DATASYNC")
                        != PackageManager.PERMISSION_GRANTED) {
                    LogUtil.i(TAG, "Failed to getLocalBasicInfo for no DANGER_APP_PERMISSION permission");
                    return null;
                }
            }
            return DeviceInfo.getLocalInstance(context).getNodeBasicInfo();
        }

        @Override
        public DeviceInfoExternalList getNearFieldDevices() {
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to getAllDevices for no BUS_SVC_BIND_PERMISSION permission");
                return new DeviceInfoExternalList(new ArrayList<>());
            }
            return new DeviceInfoExternalList(new ArrayList<>());
        }

        @Override
        public String getUuidByNodeId(String nodeId) {
            LogUtil.d(TAG, "getUuidByNodeId is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getUuidByNodeId for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                // Every early exit returns an empty string rather than null.
                return "";
            }
            // An empty or null nodeId returns an empty string before any lookup.
            if (TextUtils.isEmpty(nodeId)) {
                LogUtil.e(TAG, "getUuidByNodeId, nodeId null");
                return "";
            }
            // The local network id must be present before it is compared with nodeId. Otherwise an
            // empty string is returned.
            if (TextUtils.isEmpty(localDeviceInfo.getNetworkId())) {
                LogUtil.e(TAG, "getUuidByNodeId, local networkId null");
                return "";
            }
            DeviceInfo devInfo = null;
            // If nodeId is the local network id, the local device info is used directly instead of
            // a repository lookup. The emptiness check above keeps an empty local id from being
            // matched.
            if (localDeviceInfo.getNetworkId().equals(nodeId)) {
                devInfo = localDeviceInfo;
            } else {
                devInfo = deviceRepo.getDeviceInfo(nodeId).orElse(null);
            }
            if (null == devInfo) {
                LogUtil.w(TAG, TextBuilders.appendAndGet(nodeId, new StringBuilder("getUuidByNodeId: cannot find device: ")));
                return "";
            }
            String deviceId = devInfo.getDeviceId();
            // Both ids are masked before logging so full identifiers stay out of the log.
            LogUtil.i(TAG, "getUuidByNodeId, nodeId: " + CommonUtils.toSecureStringDeviceID(nodeId)
                    + ", uuid: " + CommonUtils.toSecureStringDeviceID(deviceId));

            return deviceId;
        }

        @Override
        public String getUdidByNodeId(String nodeId) {
            LogUtil.d(TAG, "getUdidByNodeId is called");
            // Uses the interface-level permission check and reports no permission error event on
            // denial.
            if (!isInterfacePermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getUdidByNodeId for no BUS_SVC_BIND_PERMISSION permission");
                return "";
            }
            if (TextUtils.isEmpty(nodeId)) {
                LogUtil.e(TAG, "getUdidByNodeId, nodeId null");
                return "";
            }
            if (TextUtils.isEmpty(localDeviceInfo.getNetworkId())) {
                LogUtil.e(TAG, "getUdidByNodeId, local networkId null");
                return "";
            }
            DeviceInfo devInfo = null;
            // Same local-versus-remote resolution as getUuidByNodeId, but this returns the UDID
            // rather than the device id.
            if (localDeviceInfo.getNetworkId().equals(nodeId)) {
                devInfo = localDeviceInfo;
            } else {
                devInfo = deviceRepo.getDeviceInfo(nodeId).orElse(null);
            }
            if (null == devInfo) {
                LogUtil.w(TAG, TextBuilders.appendAndGet(nodeId, new StringBuilder("getUdidByNodeId: cannot find device: ")));
                return "";
            }
            String deviceId = devInfo.getDeviceUdid();
            // The node id and UDID are masked before they are logged.
            LogUtil.i(TAG, "getUdidByNodeId, nodeId: " + CommonUtils.toSecureStringDeviceID(nodeId)
                    + ", udid: " + CommonUtils.toSecureStringDeviceID(deviceId));

            return deviceId;
        }

        @Override
        public DeviceInfoExternal getLocalDevice() {
            LogUtil.d(TAG, "getLocalDevice is called");
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to getLocalDevice for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return null;
            }
            return deviceRepo.getLocalDevice();
        }

        @Override
        public BasicInfo getNodeBasicInfo(String nodeId) {
            LogUtil.d(TAG, "getNodeBasicInfo is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getNodeBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return null;
            }
            DeviceInfo deviceInfo = deviceRepo.getDeviceInfo(nodeId).orElse(null);
            if (deviceInfo == null) {
                // Same wear store fallback as getNodeConnectType, so wear devices kept only in
                // that store still yield basic info.
                deviceInfo = WearDeviceSp.getInstance(context).getFilterDeviceInfo(nodeId);
                if (deviceInfo == null) {
                    LogUtil.w(TAG, ExceptionFormatter.appendAndGet(nodeId, new StringBuilder("Error: cannot find device info:")));
                    return null;
                }
            }
            return deviceInfo.getBasicInfo();
        }

        @Override
        public BasicInfo getLocalNodeBasicInfo() {
            LogUtil.d(TAG, "getLocalNodeBasicInfo is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getLocalNodeBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return null;
            }

            return DeviceInfo.getLocalInstance(context).getBasicInfo();
        }

        @Override
        public NodeBasicInfoList getRemoteNodesBasicInfo() {
            LogUtil.d(TAG, "getRemoteNodesBasicInfo is called");
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to getRemoteNodesBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                // A denied caller gets an empty list so the result can be iterated without a null
                // check.
                ArrayList<NodeBasicInfo> nodeBasicInfoList = new ArrayList<>();
                return new NodeBasicInfoList(nodeBasicInfoList);
            }
            return new NodeBasicInfoList(deviceRepo.getRemoteDevices());
        }

        @Override
        public String getNodeInfo(String nodeId, String reqJsonStr) {
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getNodeInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return "";
            }
            return deviceRepo.getNodeInfo(nodeId, reqJsonStr);
        }

        @Override
        public String getNodeExtInfo(String nodeId, String reqJsonStr) {
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getNodeExtInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return "";
            }
            return deviceRepo.getNodeInfo(nodeId, reqJsonStr);
        }

        @Override
        public List<NodeBasicInfo> getMlinkAllNodeBasicInfo() {
            LogUtil.d(TAG, "getMlinkAllNodeBasicInfo is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getMlinkAllNodeBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                // A denied caller gets an empty list, not null.
                return new ArrayList<>();
            }
            return deviceRepo.getMlinkAllNodeBasicInfo();
        }

        @Override
        public void onDeviceFound(String udid, int deviceSubTypeID) {
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to onDeviceFound for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            // Pairs the UDID with its subtype so the callback receives one object per discovery.
            // Denied calls are dropped without a reply.
            PublishInfo publishInfo = new PublishInfo(udid, deviceSubTypeID);
            DeviceMonitorService.this.onDeviceFoundListener.onDeviceFound(publishInfo);
        }

        @Override
        public boolean getNodeIsUnlocked(String nodeId) {
            if (!isInterfacePermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to getNodeIsUnlocked for no BUS_SVC_BIND_PERMISSION permission");
                return false;
            }
            // A null nodeId returns false instead of reaching the device id lookup.
            if (nodeId == null) {
                LogUtil.w(TAG,  "Failed to get node screen state due to nodeId is null, return false");
                return false;
            }
            // The node id is first resolved to a device id, then shortened. The self-finding
            // monitor tracks peers by the short form.
            String deviceID = CommonUtils.getShortDeviceId(getDeviceId(nodeId));
            // The null check and the call share one synchronized block, so both act on the same
            // monitor instance. With no monitor set, the result is false.
            synchronized (selfFindingLock) {
                if (selfFindingMonitor != null) {
                    return selfFindingMonitor.getPeerIsUnlocked(deviceID);
                } else {
                    LogUtil.w(TAG,  "Failed to get node screen state due to selfFindingMonitor is null, return false");
                    return false;
                }
            }
        }

        // Always reports the ability as disabled.
        @Override
        public boolean isDistributedAbilityEnabled(String pkgName) {
            LogUtil.d(TAG, TextBuilders.concatString("entry isDistributedAbilityEnabled pkgName: ", pkgName));
            return false;
        }

        @Override
        public void initCloudeDevList(String packageName, List<String> devList, boolean bIsAdd) {
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to initCloudeDevList for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            LogUtil.i(TAG, "call " + "initCloudeDevList");
            // The package name, device list and add flag are passed through unchanged. bIsAdd
            // decides between adding and removing.
            DeviceMonitorService.this.mAuthManager.initCloudeDevList(packageName, devList, bIsAdd);
        }

        @Override
        public String getHiPlayDeviceIDByMac(String deviceMac) {
            // Calls from this same process skip the permission check. Other callers need
            // BIND_SERVICE.
            if ((Binder.getCallingPid() != Process.myPid())
                    && (checkCallingPermission("com.hihonor.hwddmp.servicebus.BIND_SERVICE")
                    != PackageManager.PERMISSION_GRANTED)) {
                LogUtil.e(TAG, "getHiPlayDeviceIDByMac: no permission");
                return "";
            }
            LogUtil.i(TAG, CommonHelpers.appendAndGet(deviceMac, new StringBuilder("getHiPlayDeviceInfobyMac: ")));
            // An empty MAC or an unset repository returns an empty string before any lookup.
            if (deviceRepo == null || TextUtils.isEmpty(deviceMac)) {
                return "";
            }
            // The repository is queried with the MAC string as the key.
            DeviceInfo deviceInfo = deviceRepo.getDeviceInfo(deviceMac).orElse(null);
            if (deviceInfo == null) {
                return "";
            }

            return deviceInfo.getDeviceUdid();
        }

        @Override
        public String getHiPlayDeviceMACByID(String deviceId) {
            // Uses the same rule as getHiPlayDeviceIDByMac: same-process calls pass, and other
            // callers need BIND_SERVICE.
            if ((Binder.getCallingPid() != Process.myPid())
                    && (checkCallingPermission("com.hihonor.hwddmp.servicebus.BIND_SERVICE")
                    != PackageManager.PERMISSION_GRANTED)) {
                LogUtil.e(TAG, "getHiPlayDeviceMACByID: no permission");
                return "";
            }
            LogUtil.i(TAG, ExceptionFormatter.appendAndGet(deviceId, new StringBuilder("getHiPlayDeviceInfobyDeviceID: ")));
            // An empty id or an unset repository returns an empty string before any lookup.
            if (deviceRepo == null || TextUtils.isEmpty(deviceId)) {
                return "";
            }
            DeviceInfo deviceInfo = deviceRepo.getDeviceInfo(deviceId).orElse(null);
            if (deviceInfo == null) {
                return "";
            }

            // Returns the BR MAC of the device record found for this id.
            return deviceInfo.getBrMac();
        }

        @Override
        public String getNodeIdBydeviceId(String deviceId) {
            LogUtil.d(TAG, "getNodeIdBydeviceId is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getNodeIdBydeviceId for no BUS_SVC_BIND_PERMISSION permission");
                // Unlike the UUID and UDID lookups, this returns null, not an empty string, on
                // denial or a miss.
                return null;
            }
            DeviceInfo deviceInfo = deviceRepo.getDeviceInfo(deviceId).orElse(null);
            if (deviceInfo == null) {
                LogUtil.e(TAG, TextBuilders.appendAndGet(deviceId, new StringBuilder("getNodeIdBydeviceId: cannot find device info:")));
                return null;
            }
            NodeBasicInfo basicInfo = deviceInfo.getNodeBasicInfo();
            // A record without node basic info also yields null.
            if (basicInfo != null) {
                return basicInfo.getNodeId();
            }
            return null;
        }

        @Override
        public boolean isDevicePaired(String deviceId) {
            LogUtil.d(TAG, "isDevicePaired is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to call isDevicePaired for no BUS_SVC_BIND_PERMISSION permission");
                return false;
            }
            DeviceInfo deviceInfo = deviceRepo.getDeviceInfo(deviceId).orElse(null);
            String deviceMac;
            if (deviceInfo == null) {
                // The fallback here uses getDeviceInfoById, not the filtered lookup used by the
                // node queries.
                deviceInfo = WearDeviceSp.getInstance(context).getDeviceInfoById(deviceId);
                if (deviceInfo == null) {
                    LogUtil.w(TAG, ExceptionFormatter.appendAndGet(deviceId,
                            new StringBuilder("get device pairing status failed, deviceInfo is null: ")));
                    return false;
                }
                deviceMac = deviceInfo.getDeviceMac();
            } else {
                deviceMac = deviceInfo.getDeviceMac();
            }
            // Pairing state is keyed by MAC. Without a MAC the result is false rather than a
            // Bluetooth query.
            if (deviceMac == null || deviceMac.isEmpty()) {
                LogUtil.w(TAG, ExceptionFormatter.appendAndGet(deviceId,
                        new StringBuilder("get device pairing status failed, deviceMac is null or empty: ")));
                return false;
            }
            // Only the MAC is used here. The answer comes from the Bluetooth pairing state, not
            // from the repository.
            return BtDeviceUtils.isPaired(deviceMac);
        }

        @Override
        public String getVersionType(String deviceId) {
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to getDeviceVersionType for no BUS_SVC_BIND_PERMISSION permission");
                return null;
            }
            // Null is returned both for a denied caller and for an empty device id.
            if (TextUtils.isEmpty(deviceId)) {
                LogUtil.e(TAG, "getDeviceVersionType deviceId is null");
                return null;
            }
            return deviceRepo.getVersionType(deviceId);
        }
    }
}
