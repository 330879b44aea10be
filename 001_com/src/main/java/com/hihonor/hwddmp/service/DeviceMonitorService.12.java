package com.hihonor.hwddmp.service;
import android.app.Service;
import android.content.Context;
import android.os.Binder;
import android.text.TextUtils;
import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.authmanager.WifiAuthManager;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.util.Utils;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent.MultipleConnExcepCode;
import com.hihonor.hwddmp.deviceinfo.BasicInfo;
import com.hihonor.hwddmp.deviceinfo.ConnectTaskInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoExternal;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoExternalList;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoST;
import com.hihonor.hwddmp.deviceinfo.NodeBasicInfo;
import com.hihonor.hwddmp.discover.ConnectInfo;
import com.hihonor.hwddmp.discover.ConnectType;
import com.hihonor.hwddmp.link.wifi.ApLinkManager;
import com.hihonor.hwddmp.powerkit.PowerKitRequester;
import com.hihonor.hwddmp.servicebus.SessionAttribute;
import com.hihonor.hwddmp.smartcomm.SmartCommunication;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import unnamed.CommonHelpers;
import unnamed.StringHelpers;
import unnamed.TextBuilders;

/**
 * Service hosting the device monitor binder interface. Shared state lives here, and the binder
 * methods below read and change it.
 */
public class DeviceMonitorService extends Service implements PowerKitRequester {

    private Context context = null;

    private ReportConstructErrorType mReportConstructErrorType = null;

    private AuthManager mAuthManager;

    private DeviceRepository deviceRepo;

    /**
     * Open connections grouped by an integer key (0x01000000 for BR, 0x04000000 for BLE), each
     * holding a map from the peer's connect id to its connection. An empty group is removed, so a
     * missing key means the group has no connections.
     */
    private ConcurrentHashMap<Integer, Map<String, IConnection>> connectionList;

    /**
     * Pending connect tasks per calling package name, keyed by request id. A request id can be
     * used only once per package while its entry remains.
     */
    private ConcurrentHashMap<String, Map<Integer, ConnectTaskInfo>> connectTaskList;

    /**
     * Binder entry points. Nearly every call first checks the caller's permission and returns an
     * empty or error value on failure, never null.
     */
    private class DeviceMonitorInterFace extends IDeviceMonitorService.Stub {

        private static final String TAG = "DeviceMonitorService";

        private static final int MAX_ALL_DEVICE_NUMBER = 32;

        /**
         * The request id check runs before the insert and uses >, so a package can hold up to 17
         * request ids before new ones are refused.
         */
        private static final int MAX_REQUESTID_NUMBER = 16;

        /**
         * Starts one connect attempt per set link bit of each listed device. Results come back
         * through cb, possibly several times per device.
         */
        @Override
        public void connectDevices(String packageName, int requestId, List<DeviceInfoST> deviceInfoList,
                IConnectCallback cb) {
            LogUtil.i(TAG, new String[]{StringHelpers.concat("connectDevices: enter. packageName=", packageName,
                    " requestId=", requestId)});
            if (!isPermissionCheckOk()) {
                reportMulConnEvent("", packageName, 0,
                        MultipleConnExcepCode.NO_PERMISSION.getErrorCode(), "no permission");
                handleConnectFailed(cb, requestId, "no permission");
                return;
            }

            // A result of zero or less ends the call here, and this method sends nothing to cb.
            int taskNum = checkConnectRequestInfo(cb, packageName, requestId, deviceInfoList);
            if (taskNum <= 0) {
                LogUtil.e(TAG, "connectDevices:check=" + taskNum + " " + packageName + " reqId=" + requestId);
                return;
            }
            Map<Integer, ConnectTaskInfo> connectTasks = connectTaskList.get(packageName);
            if (connectTasks == null) {
                LogUtil.d(TAG, TextBuilders.concatInt("connectDevices: add first task Num=", taskNum));
                connectTasks = new HashMap<Integer, ConnectTaskInfo>();
                ConnectTaskInfo connectTask = new ConnectTaskInfo(taskNum);
                connectTasks.put(requestId, connectTask);
                connectTaskList.put(packageName, connectTasks);
            } else {
                // Refusing here leaves the existing tasks untouched. Only the new request id gets
                // a failure callback.
                if (connectTasks.size() > MAX_REQUESTID_NUMBER) {
                    reportMulConnEvent("", packageName, 0,
                            MultipleConnExcepCode.REQUESTID_COUNT_REACH_MAX_NUMBER.getErrorCode(),
                            "requestId count reach max number");
                    handleConnectFailed(cb, requestId, "requestId count reach max number");
                    return;
                }
                ConnectTaskInfo exist = connectTasks.get(requestId);
                if (exist != null) {
                    reportMulConnEvent("", packageName, 0,
                            MultipleConnExcepCode.REQUESTID_ALREADY_EXISTS.getErrorCode(),
                            "requestId already exists");
                    handleConnectFailed(cb, requestId, "requestId already exists");
                    return;
                }
                LogUtil.d(TAG, TextBuilders.concatInt("connectDevices: add new connectTask Num=", taskNum));
                ConnectTaskInfo connectTask = new ConnectTaskInfo(taskNum);
                connectTasks.put(requestId, connectTask);
                connectTaskList.put(packageName, connectTasks);
            }

            for (DeviceInfoST deviceInfoST : deviceInfoList) {
                LogUtil.d(TAG, "connectDevices:" + deviceInfoST.toString());
                // Only bits 0 to 4 are examined, and each set bit is isolated and handled on its
                // own. For example, linkType 7 (binary 111) calls connectWlan for 1 and connectBr
                // for 2, and reports an unhandled linkType for 4. Bits above 4 are ignored.
                for (int i = 0; i < 5; i++) {
                    int linkType = deviceInfoST.getLinkType() & (1 << i);
                    if (linkType > 0) {
                        switch (linkType) {
                            case 1:
                                connectWlan(packageName, requestId, deviceInfoST, cb);
                                break;
                            case 2:
                                connectBr(packageName, requestId, deviceInfoST, cb);
                                break;
                            default:
                                reportMulConnEvent(deviceInfoST.getNodeId(), packageName, 0,
                                        MultipleConnExcepCode.UNHANDLE_LINKTYPE.getErrorCode(), "unhandled linkType");
                                handleConnectFailed(cb, packageName, requestId, deviceInfoST.getNodeId(), linkType,
                                        "unhandled linkType");
                                break;
                        }
                    }
                }
            }
        }

        /**
         * Connects to a device already known to the repository. A LAN reply is sent directly, and
         * other cases use a P2P path chosen by auth type. Every failure is sent to cb, except a
         * missing permission, which is only logged and reported.
         */
        @Override
        public void connectVerifiedDevice(String packageName, int requestId, String deviceId, IConnectCallback cb) {
            SessionAttribute sessionAttribute;
            int pid;
            DeviceInfo localInfo;
            String localIp;
            DeviceInfo deviceInfo;
            int authType;
            ConnectInfo connectInfo2;
            ConnectInfo connectInfo3;
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "connectVerifiedDevice: no permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return;
            }
            sessionAttribute = new SessionAttribute(2);
            sessionAttribute.setAttribute(1, new int[]{1, 3, 2, 7});
            ConnectionInfo connectionInfo = SmartCommunication.getInstance().getConnectionInfo(deviceId, -1, sessionAttribute, "");
            if (connectionInfo == null) {
                Utils.loge(TAG, "connectVerifiedDevice: connectionInfo = null!");
                handleConnectFailed(cb, requestId, "no suitable connection");
            } else {
                localInfo = BusManager.getLocalDeviceInfo();
                if (localInfo == null) {
                    LogUtil.e(TAG, "connectVerifiedDevice: localInfo = null!");
                    if (mReportConstructErrorType != null) {
                        mReportConstructErrorType.reportDistributedNetInterfaceFailed(
                                ReportEvent.DistrutedNetInterfaceInvalid.GET_LOCAL_NODE_FAILED.getErrorCode());
                    }
                    handleConnectFailed(cb, requestId, "error localInfo");
                } else {
                    deviceInfo = deviceRepo.getDeviceInfo(deviceId).orElse(null);
                    if (deviceInfo == null) {
                        LogUtil.e(TAG, "connectVerifiedDevice: deviceInfo = null!");
                        handleConnectFailed(cb, requestId, "error deviceInfo");
                    } else {
                        deviceInfo.getP2pMac();
                        // getCallingPid only names the caller while this binder call is being
                        // handled, so it is read here and passed to the async P2P helpers.
                        pid = Binder.getCallingPid();
                        localIp = localInfo.getDeviceIp();
                        // The auth type dispatch runs only when the stored device id matches the
                        // requested one. Each matched branch returns, and anything else falls
                        // through to the generic path below.
                        if (deviceInfo.getDeviceId() != null && deviceInfo.getDeviceId().equals(deviceId)) {
                            authType = mAuthManager.getAuthType(deviceId);

                            LogUtil.i(TAG, new String[]{TextBuilders.concatInt("this id is device uuid: auth type is ", authType)});
                            if (authType == 1) {
                                // A connection whose top byte equals 0x02 (0x02000000) is answered
                                // as a LAN connection with the local and peer IPs, and no P2P link
                                // is set up.
                                if ((connectionInfo.getType() & 0xFF000000) == 33554432) {
                                    connectInfo3 = new ConnectInfo(ConnectType.LAN, deviceId, localIp, connectionInfo.getPeerIp());
                                    handleConnected(cb, requestId, connectInfo3);
                                } else {
                                    LogUtil.i(TAG, new String[]{"wifi auth conn available,try use wifi auth conn firstly"});
                                    useWifiAuthConnConnectP2P(pid, requestId, connectionInfo, cb, deviceInfo);
                                }
                                return;
                            } else if (authType == 2) {
                                LogUtil.i(TAG, new String[]{"wifi auth conn not available,use ble auth conn"});
                                useBleAuthConnConnectP2P(pid, requestId, connectionInfo, cb, deviceInfo);
                                return;
                            } else if (authType == 3) {
                                LogUtil.i(TAG, new String[]{"wifi and ble auth conn not available,use br auth conn"});
                                useBrAuthConnConnectP2P(pid, requestId, connectionInfo, cb, deviceInfo);
                                return;
                            } else if (deviceInfo.hasDiscoveryType(7) || deviceInfo.hasDiscoveryType(6)) {
                                LogUtil.i(TAG, new String[]{"wifi auth conn not available,use coap auth conn"});
                                useMagiclinkCoapAuthConnConnectP2P(pid, requestId, connectionInfo, cb, deviceInfo);
                                return;
                            } else {
                                LogUtil.e(TAG, TextBuilders.concatInt("invaild auth type:", authType));
                            }
                        }

                        // Generic path: this is the only LAN reply that calls
                        // flushDevice(deviceId, false) first. Any other connection type goes to
                        // wifi auth P2P.
                        if ((connectionInfo.getType() & 0xFF000000) == 33554432) {
                            WifiAuthManager.getInstance().flushDevice(deviceId, false);
                            connectInfo2 = new ConnectInfo(ConnectType.LAN, deviceId, localIp, connectionInfo.getPeerIp());
                            handleConnected(cb, requestId, connectInfo2);

                        } else {
                            useWifiAuthConnConnectP2P(pid, requestId, connectionInfo, cb, deviceInfo);

                        }
                    }
                }
            }
        }

        @Override
        public void disconnectDevice(String packageName, ConnectInfo connectInfo) {
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "disconnectDevice: no permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return;
            }
            if (connectInfo == null) {
                LogUtil.e(TAG, "disconnectDevice: info = null!");
                return;
            }
            ConnectType connectType = connectInfo.getType();
            if (connectType == null) {
                LogUtil.e(TAG, "disconnectDevice: connectType = null!");
                return;
            }
            String connectTypeName = connectType.name();
            LogUtil.i(TAG, new String[]{TextBuilders.concat("disconnectDevice: type = ", connectTypeName)});
            Map<String, IConnection> targetConnectionList;
            switch (connectType) {
                case LAN: {
                    LogUtil.i(TAG, new String[]{"disconnect LAN"});
                    return;
                }

                case BR: {
                    targetConnectionList = connectionList.get(16777216);
                    if (targetConnectionList == null) {
                        LogUtil.e(TAG, "disconnectDevice: BR: connections = null!");
                        return;
                    }

                    // For BR and BLE, the connect id is the key of the inner connection map.
                    String remoteMac = connectInfo.getConnectId();

                    IConnection connection = targetConnectionList.get(remoteMac);
                    ConnectionManager.getInstance().closeConnection(connection);
                    // The entry is removed after the close request. The group is dropped once it
                    // is empty, which keeps the rule that an absent key means no connections.
                    targetConnectionList.remove(remoteMac);
                    if (targetConnectionList.isEmpty()) {
                        connectionList.remove(16777216);
                    }

                }
                break;

                case BLE: {
                    targetConnectionList = connectionList.get(67108864);
                    String remoteMac;
                    IConnection connection;
                    if (targetConnectionList == null) {
                        LogUtil.e(TAG, "disconnectDevice: BLE: connections = null!");
                        return;
                    }
                    remoteMac = connectInfo.getConnectId();
                    connection = targetConnectionList.get(remoteMac);
                    ConnectionManager.getInstance().closeConnection(connection);
                    targetConnectionList.remove(remoteMac);
                    if (targetConnectionList.isEmpty()) {
                        connectionList.remove(67108864);
                    }
                    break;
                }
                case MAGICLINK_AP: {
                    String remoteMac = connectInfo.getConnectId();
                    ApLinkManager.getInstance().disconnectAP(packageName, remoteMac);
                    break;
                }

                default: {
                    LogUtil.e(TAG, TextBuilders.concat("disconnectDevice: unhandled type: ", connectTypeName));
                }
                break;
            }
        }

        @Override
        public void disconnectDevices(String packageName, List<DeviceInfoST> deviceInfoList) {
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "disconnectDevices: no permission");
                reportMulConnEvent("", packageName, 0, 
                        MultipleConnExcepCode.NO_PERMISSION.getErrorCode(), "no permission");
                return;
            }
            if (deviceInfoList == null) {
                LogUtil.e(TAG, TextBuilders.concat("disconnectDevices: null"
                                + " deviceInfo list. packageName=", packageName));
                reportMulConnEvent("", packageName, 0,
                        MultipleConnExcepCode.NULL_DEVICEINFO_LIST.getErrorCode(), "null deviceInfo list");
                return;
            }
            // Up to 32 devices are accepted. With 33 or more the whole batch is rejected, and
            // nothing is closed.
            if (deviceInfoList.size() > MAX_ALL_DEVICE_NUMBER) {
                LogUtil.e(TAG, TextBuilders.concat("disconnectDevices:"
                                + " device count reach max number. packageName=", packageName));
                reportMulConnEvent("", packageName, 0,
                        MultipleConnExcepCode.DEVICE_COUNT_REACH_MAX_NUMBER.getErrorCode(), 
                        "device count reach max number");
                return;
            }
            for (DeviceInfoST deviceInfoST : deviceInfoList) {
                LogUtil.d(TAG, "disconnectDevices:" + deviceInfoST.toString());
                DeviceInfo remotedevInfo = deviceRepo.getDeviceInfo(deviceInfoST.getNodeId()).orElse(null);
                // An unknown node is skipped, and the rest of the list is still processed.
                if (remotedevInfo == null) {
                    LogUtil.e(TAG, "disconnectDevices: remotedevInfo = null! nodeId=" 
                            + deviceInfoST.getNodeId());
                    continue;
                }
                for (int i = 0; i < 5; i++) {
                    int linkType = deviceInfoST.getLinkType() & (1 << i);
                    if (linkType > 0) {
                        switch (linkType) {
                            case 1:
                                LogUtil.i(TAG, new String[]{"disconnectDevices: disconnect WLAN"});
                                break;
                            case 2:
                                Map<String, IConnection> brList = connectionList.get(16777216);
                                if (brList == null) {
                                    LogUtil.e(TAG, "disconnectDevices: BR: connections = null!");
                                } else {
                                    // The BR MAC comes from the repository entry, not from the
                                    // request, so the node id alone selects the connection.
                                    String btMac = remotedevInfo.getBrMac();
                                    IConnection connection = brList.get(btMac);
                                    ConnectionManager.getInstance().closeConnection(connection);
                                    brList.remove(btMac);
                                    if (brList.isEmpty()) {
                                        connectionList.remove(16777216);
                                    }
                                }
                                break;
                            default:
                                LogUtil.e(TAG, TextBuilders.concatInt("disconnectDevices: unhandled linkType=", linkType));
                                break;
                        }
                    }
                }
            }
        }


        @Override
        public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to dump for no BUS_SVC_BIND_PERMISSION permission");
            } else {
                writer.println("----Local device info------------------");
                deviceRepo.getLocalDeviceDump(writer);
                writer.println("----Remote device infos----------------");
                deviceRepo.getAllDevicesDump(writer);
                mAuthManager.dump(writer);
            }
        }


        @Override
        public void deviceMonitorEnable(boolean isEnable) {
                if (!isPermissionCheckOk()) {
                    LogUtil.e(TAG, "Failed to deviceMonitorEnable for no BUS_SVC_BIND_PERMISSION permission");
                } else {
                        LogUtil.e(TAG, "Monitor already enabled");
                }
        }


        @Override
        public int getBatteryInfo(String devId) {
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to getBatteryInfo for no BUS_SVC_BIND_PERMISSION permission");
                return 0;
            }

            return deviceRepo.getBatteryInfo(devId);
        }


        @Override
        public DeviceInfoExternalList getAllDevices() {
            LogUtil.d(TAG, "getAllDevices is called");
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to getAllDevices for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                ArrayList<DeviceInfoExternal> devices = new ArrayList<>();
                return new DeviceInfoExternalList(devices);
            }

            return new DeviceInfoExternalList(deviceRepo.getAllWifiDevices());
        }

        @Override
        public List<BasicInfo> getAllNodeBasicInfo() {
            LogUtil.d(TAG, "getAllNodesBasicInfo is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getAllNodeBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                new ReportConstructErrorType().reportCofilictInterfaceCallException(
                        ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return new ArrayList<>();
            }

            return deviceRepo.getAllNodeBasicInfo();
        }

        @Override
        public List<BasicInfo> getGroupNodeBasicInfo(int groupType) {
            LogUtil.d(TAG, "getGroupNodeBasicInfo is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getGroupNodeBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                return new ArrayList<>();
            }

            return deviceRepo.getGroupNodeBasicInfo(groupType);
        }


        @Override
        public void deleteCloudDevice(String deviceId) {
            LogUtil.d(TAG, "deleteCloudDevice is called");
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to deleteCloudDevice for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }

            mAuthManager.cloudDeviceDelete(deviceId);
        }


        @Override
        public List<NodeBasicInfo> getAllNodeBasicInfoWithStatus(boolean isAllNode) {
            LogUtil.d(TAG, CommonHelpers.concatBoolean("getMlinkAllNodeBasicInfo is called, isGetOnline:", isAllNode));
            if (!isPermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getMlinkAllNodeBasicInfo for no BUS_SVC_BIND_PERMISSION permission");
                return new ArrayList<>();
            }

            return deviceRepo.getAllNodeBasicInfoWithStatus(isAllNode);
        }


        @Override
        public String getDeviceId(String nodeId) {
            if (!isInterfacePermissionCheckOk()) {
                LogUtil.w(TAG, "Failed to getDeviceId for no BUS_SVC_BIND_PERMISSION permission");
                return "";
            }
            DeviceInfo localDeviceInfo = DeviceInfo.getLocalInstance(context);
            // The local node is matched first, so its udid is returned without a repository
            // lookup.
            if (localDeviceInfo.getNodeId().equals(nodeId)) {
                return localDeviceInfo.getDeviceUdid();
            }

            DeviceInfo remoteDeviceInfo = deviceRepo.getDeviceInfo(nodeId).orElse(null);
            if (remoteDeviceInfo == null) {
                LogUtil.w(TAG, StringHelpers.appendAndBuild(nodeId, new StringBuilder("Error: cannot find device info:")));
                return "";
            }
            return remoteDeviceInfo.getDeviceUdid();
        }


        @Override
        public int flushDevice(String devId, boolean isUseCache) {
            if (!isPermissionCheckOk()) {
                LogUtil.e(TAG, "Failed to flushDevice for no BUS_SVC_BIND_PERMISSION permission");
                return -1;
            }

            if (TextUtils.isEmpty(devId)) {
                LogUtil.e(TAG, "flushDevice deviceId is null");
                return -1;
            }

            boolean isSuccess = mAuthManager.flushWifiDevice(devId, isUseCache);

            return isSuccess ? 1 : 0;
        }

    }
}
