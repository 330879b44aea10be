package com.hihonor.hwddmp.service;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.RemoteCallbackList;
import com.hihonor.hwddmp.authmanager.AuthConnListener;
import com.hihonor.hwddmp.authmanager.IAuthConnection;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.ConnectionManager;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionClientListener;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceConnectInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoST;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.ConnectInfo;
import com.hihonor.hwddmp.discover.ConnectType;
import com.hihonor.hwddmp.powerkit.PowerKitRequester;
import com.hihonor.hwddmp.servicebus.SessionAttribute;
import com.hihonor.hwddmp.smartcomm.SmartCommunication;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import java.util.ArrayList;
import java.util.List;

public class DeviceMonitorService extends Service implements PowerKitRequester {
    private DeviceRepository deviceRepo;

    private DeviceInfo localDeviceInfo;

    private Context context = null;

    private final Object refreshListenerLock = new Object();

    private final RemoteCallbackList<IDeviceListener> mMLinkListenerSets = new RemoteCallbackList<>();

    private int magicHomePid = 0;

    private List<IDeviceRefreshListener> refreshListenerList = new ArrayList<>();

    private ReportConstructErrorType mReportConstructErrorType = null;

    private class DeviceMonitorInterFace extends IDeviceMonitorService.Stub {
        /**
         * Precondition: deviceInfoST is non-null, because it is dereferenced without a check. On
         * false, the failure has already been reported and the callback answered, so the caller
         * should only return.
         */
        private boolean checkDeviceInfo(IConnectCallback connectCallback, String packageName,
                                        int requestId, DeviceInfoST deviceInfoST) {
            if (deviceInfoST.getNodeId() == null || deviceInfoST.getNodeId().isEmpty()) {
                LogUtil.e("DeviceMonitorService", "checkDeviceInfo: empty nodeId.");
                DeviceMonitorService.this.reportMulConnEvent("", packageName, 0,
                        ReportEvent.MultipleConnExcepCode.EMPTY_NODEID.getErrorCode(), "empty nodeId");
                DeviceMonitorService.this.handleConnectFailed(connectCallback, requestId, "empty nodeId");
                return false;
            }
            // This is a numeric upper bound, not a bit test. If getLinkTypeAllSupported() returns
            // 3, then 4 is rejected, while 3, 0 and negative values pass.
            if (deviceInfoST.getLinkType() > deviceInfoST.getLinkTypeAllSupported()) {
                LogUtil.e("DeviceMonitorService", "checkDeviceInfo: error linkType!");
                DeviceMonitorService.this.handleConnectFailed(connectCallback, requestId, "error linkType");
                DeviceMonitorService.this.reportMulConnEvent(deviceInfoST.getNodeId(), packageName, 0,
                        ReportEvent.MultipleConnExcepCode.ERROR_LINKTYPE.getErrorCode(), "error linkType");
                return false;
            }
            return true;
        }

        private void connectBr(String packageName, int requestId, DeviceInfoST deviceInfoST, IConnectCallback connectCallback) {
            LogUtil.d("DeviceMonitorService", "connectBr: enter. packageName=" + packageName + " requestId=" + requestId);
            if (deviceInfoST == null) {
                LogUtil.e("DeviceMonitorService", "connectBr: deviceInfo = null!");
                DeviceMonitorService.this.reportMulConnEvent("", packageName, 2,
                        ReportEvent.MultipleConnExcepCode.EMPTY_DEVICEINFO.getErrorCode(), "empty deviceInfo");
                DeviceMonitorService.this.handleConnectFailed(connectCallback, packageName, requestId, "", 2, "empty deviceInfo");
                return;
            }
            // nodeId and addr are captured by the anonymous listener, so they must stay
            // effectively final.
            final String nodeId = deviceInfoST.getNodeId();
            // The BR MAC comes from the repository entry, not from the caller's DeviceInfoST. The
            // node must already be known to deviceRepo.
            DeviceInfo remotedevInfo = (DeviceInfo)DeviceMonitorService.this.deviceRepo.getDeviceInfo(nodeId).orElse(null);
            if (remotedevInfo == null) {
                LogUtil.e("DeviceMonitorService", "connectBr: remotedevInfo = null!");
                DeviceMonitorService.this.reportMulConnEvent(nodeId, packageName, 2,
                        ReportEvent.MultipleConnExcepCode.EMPTY_DEVICEINFO.getErrorCode(), "empty remotedevInfo");
                DeviceMonitorService.this.handleConnectFailed(connectCallback, packageName, requestId, nodeId, 2, "empty remotedevInfo");
                return;
            }
            String addr = remotedevInfo.getBrMac();
            ConnectionInfo connectionInfo = new ConnectionInfo();
            connectionInfo.setType(16777216);
            connectionInfo.setPeerMac(addr);
            connectionInfo.setClientListener(new IConnectionClientListener() {
                        @Override
                        public void onConnectionEnabled(IConnection connection) {
                            // A null connection returns without answering the callback, so the
                            // requester gets neither success nor failure.
                            if (connection == null) {
                                LogUtil.e("DeviceMonitorService", "connectDevice: onConnectionEnabled: connection = null!");
                                return;
                            }
                            // The connection is registered before the client is told. A client
                            // that reacts to the callback already finds it tracked, even on the
                            // failure branch below.
                            DeviceMonitorService.this.addConnection(connection);
                            // Only the type requested above counts as success. Any other type
                            // reports failure after the connection was already added.
                            switch (connection.getType()) {
                                case 16777216:
                                    // The BR MAC is passed as both the identifier and the peer
                                    // address; the local address is empty. Link type 2 matches the
                                    // 2 used in this path's failure reports.
                                    final DeviceConnectInfo brInfo = new DeviceConnectInfo(2, addr, "", addr);
                                    handleConnected(connectCallback, packageName, requestId, nodeId, brInfo);
                                    break;
                                default:
                                    LogUtil.d("DeviceMonitorService", "connectBr:not expected BR connection." + packageName + " reqId=" + requestId);
                                    DeviceMonitorService.this.handleConnectFailed(connectCallback, packageName, requestId, nodeId, 2, "not expected BR connection");
                                    break;
                            }
                        }

                        @Override
                        public void onOpenFailed(ConnectionInfo connectInfo, int error) {
                            LogUtil.d("DeviceMonitorService", "connectBr: fail=" + error + " packgName=" + packageName + " reqId=" + requestId);
                            DeviceMonitorService.this.reportConnEvent(nodeId, 2, error);
                            DeviceMonitorService.this.handleConnectFailed(connectCallback, packageName, requestId, nodeId, 2, String.valueOf(error));
                        }
                    });
            // The result arrives asynchronously. The callback is answered from the listener after
            // openConnection returns.
            ConnectionManager.getInstance().openConnection(connectionInfo);
        }

        /**
         * No link is opened here. Success is reported as soon as SmartCommunication returns
         * connection info and the repository knows the node. The distinct codes -1 and -2 separate
         * these two failure causes in reportConnEvent.
         */
        private void connectWlan(String packageName, int requestId, DeviceInfoST deviceInfoST, IConnectCallback connectCallback) {
            String nodeId = deviceInfoST.getNodeId();
            SessionAttribute sessionAttribute = new SessionAttribute(2);
            int[] wifiAndp2pConnType = { 1, 2 };
            sessionAttribute.setAttribute(1, wifiAndp2pConnType);
            if (SmartCommunication.getInstance().getConnectionInfo(nodeId, 1, sessionAttribute, "") == null) {
                LogUtil.e("DeviceMonitorService", "connectWlan: connectionInfo=null! " + deviceInfoST.toString());
                DeviceMonitorService.this.reportConnEvent(nodeId, 1, -1);
                DeviceMonitorService.this.handleConnectFailed(connectCallback, packageName, requestId, nodeId, 1, "no suitable connection");
                return;
            }
            DeviceInfo localInfo = BusManager.getLocalDeviceInfo();
            DeviceInfo remotedevInfo = (DeviceInfo)DeviceMonitorService.this.deviceRepo.getDeviceInfo(nodeId).orElse(null);
            if (remotedevInfo == null) {
                LogUtil.e("DeviceMonitorService", "connectWlan: remotedevInfo=null! " + deviceInfoST.toString());
                DeviceMonitorService.this.reportConnEvent(nodeId, 1, -2);
                DeviceMonitorService.this.handleConnectFailed(connectCallback, packageName, requestId, nodeId, 1, "error remotedevInfo");
                return;
            }
            String addr = remotedevInfo.getDeviceIp();
            LogUtil.i("DeviceMonitorService", new String[] { "connectWlan: remotedevInfo peer addr = " + addr });
            DeviceConnectInfo wlanInfo = new DeviceConnectInfo(1, nodeId, localInfo.getDeviceIp(), addr);
            DeviceMonitorService.this.handleConnected(connectCallback, packageName, requestId, nodeId, wlanInfo);
        }

        /**
         * Records the calling pid only for one of the two listed package names that also passes
         * the whitelist check. A caller that fails the check leaves the previous magicHomePid in
         * place rather than clearing it.
         */
        private void enableMagicLink() {
            // Holding the listener-set monitor serializes writes to magicHomePid with any other
            // block that locks mMLinkListenerSets.
            synchronized (DeviceMonitorService.this.mMLinkListenerSets) {
                PackageManager pm = DeviceMonitorService.this.getPackageManager();
                if (pm == null) {
                    LogUtil.e("DeviceMonitorService", "enableMagicLink: PackageManager null");
                    return;
                }
                // Binder.getCallingUid and getCallingPid describe the IPC caller only while the
                // incoming transaction is being handled. They must be read on this binder thread,
                // not inside a deferred callback.
                int uid = Binder.getCallingUid();
                // For callers running under a shared user id, getNameForUid returns the shared
                // name with a uid suffix. Such callers never equal either listed package name.
                String pkgName = pm.getNameForUid(uid);
                if (pkgName == null || pkgName.isEmpty()) {
                    LogUtil.e("DeviceMonitorService", "enableMagicLink: pkgName null");
                    return;
                }
                int pid = Binder.getCallingPid();
                if (("com.hihonor.magichome".equals(pkgName) || "com.hihonor.communication.demo"
                        .equals(pkgName)) &&
                        CommonUtils.isPackageInWhiteList(DeviceMonitorService.this.context, uid)) {
                    DeviceMonitorService.this.magicHomePid = pid;
                    LogUtil.i("DeviceMonitorService", new String[] { "enableMagicLink: magic home pid: " + DeviceMonitorService.this.magicHomePid });
                }
            }
        }

        // Tries a BLE auth connection first and falls back to BR if it cannot be opened.
        private void useBleAuthConnConnectP2P(final int pid, final int requestId, ConnectionInfo connectionInfo, final IConnectCallback cb, DeviceInfo deviceInfo) {
            LogUtil.i("DeviceMonitorService", new String[] { "try to get ble auth conn" });
            // This one object serves both attempts. The BR fallback overwrites its type, auth
            // type, device info and peer MAC. The peer device ID set below is not cleared, so the
            // BR attempt still carries the short BLE-style ID.
            final ConnectionInfo authConnInfo = new ConnectionInfo();
            authConnInfo.setType(67108864);
            authConnInfo.setAuthConnType(67108864);
            // The peer is identified by the shortened form of its UDID.
            authConnInfo.setPeerDeviceID(CommonUtils.getShortDeviceId(deviceInfo.getDeviceUdid()));
            authConnInfo.setDeviceInfo(deviceInfo);
            // The peer MAC is cleared for the BLE attempt. The BR MAC is filled in only on
            // fallback.
            authConnInfo.setPeerMac(null);
            deviceInfo.getP2pMac();
            BusManager.openAuthConn(authConnInfo, new AuthConnListener() {
                @Override
                public void onAuthConnOpened(IAuthConnection authConn) {}

                @Override
                public void onOpenFailed() {
                    if (DeviceMonitorService.this.mReportConstructErrorType != null)
                        DeviceMonitorService.this.mReportConstructErrorType.reportOnlineException(ReportEvent.OnlineException.USE_BLE_AUTH_CONNECT_FAILED.getErrorCode());
                    authConnInfo.setType(16777216);
                    authConnInfo.setAuthConnType(16777216);
                    authConnInfo.setDeviceInfo(deviceInfo);
                    authConnInfo.setPeerMac(deviceInfo.getBrMac());
                    BusManager.openAuthConn(authConnInfo, new AuthConnListener() {
                                @Override
                                public void onAuthConnOpened(IAuthConnection authConn) {}

                                @Override
                                public void onOpenFailed() {
                                    if (DeviceMonitorService.this.mReportConstructErrorType != null)
                                        DeviceMonitorService.this.mReportConstructErrorType.reportOnlineException(ReportEvent.OnlineException.USE_BR_AUTH_CONNECT_FAILED.getErrorCode());
                                    DeviceMonitorService.this.handleConnectFailed(cb, requestId, "onOpenFailed");
                                }
                            });
                }
            });
        }

        /**
         * There is no fallback here: a BR auth failure goes straight to the client callback.
         */
        private void useBrAuthConnConnectP2P(int pid, int requestId, ConnectionInfo connectionInfo, final IConnectCallback cb, DeviceInfo deviceInfo) {
            LogUtil.i("DeviceMonitorService", new String[] { "try to get br auth conn" });
            ConnectionInfo authConnInfo = new ConnectionInfo();
            authConnInfo.setType(16777216);
            authConnInfo.setAuthConnType(16777216);
            authConnInfo.setDeviceInfo(deviceInfo);
            authConnInfo.setPeerMac(deviceInfo.getBrMac());
            deviceInfo.getP2pMac();
            BusManager.openAuthConn(authConnInfo, new AuthConnListener() {
                        @Override
                        public void onAuthConnOpened(IAuthConnection authConn) {}

                        @Override
                        public void onOpenFailed() {
                            if (DeviceMonitorService.this.mReportConstructErrorType != null)
                                DeviceMonitorService.this.mReportConstructErrorType.reportOnlineException(ReportEvent.OnlineException.USE_BR_AUTH_CONNECT_FAILED.getErrorCode());
                            DeviceMonitorService.this.handleConnectFailed(cb, requestId, "onOpenFailed");
                        }
                    });
        }

        private void useMagiclinkCoapAuthConnConnectP2P(int pid, final int requestId, ConnectionInfo connectionInfo, final IConnectCallback cb, DeviceInfo deviceInfo) {
            LogUtil.i("DeviceMonitorService", new String[] { "try to get coap auth conn" });
            ConnectionInfo authConnInfo = new ConnectionInfo();
            authConnInfo.setType(117440512);
            authConnInfo.setAuthConnType(117440512);
            authConnInfo.setDeviceInfo(deviceInfo);
            // This attempt addresses the peer by IP rather than by MAC.
            authConnInfo.setPeerIp(deviceInfo.getDeviceIp());
            deviceInfo.getP2pMac();
            BusManager.openAuthConn(authConnInfo, new AuthConnListener() {
                        @Override
                        public void onAuthConnOpened(IAuthConnection authConn) {}

                        @Override
                        public void onOpenFailed() {
                            if (DeviceMonitorService.this.mReportConstructErrorType != null)
                                DeviceMonitorService.this.mReportConstructErrorType.reportOnlineException(ReportEvent.OnlineException.USE_BR_AUTH_CONNECT_FAILED.getErrorCode());
                            DeviceMonitorService.this.handleConnectFailed(cb, requestId, "onOpenFailed");
                        }
                    });
        }

        // On failure of the wifi auth connection, falls back to the BLE/BR chain.
        private void useWifiAuthConnConnectP2P(final int pid, final int requestId, final ConnectionInfo connectionInfo, final IConnectCallback cb, final DeviceInfo deviceInfo) {
            final ConnectionInfo authConnInfo = new ConnectionInfo();
            authConnInfo.setDeviceInfo(deviceInfo);
            authConnInfo.setAuthConnType(33554432);
            deviceInfo.getP2pMac();
            BusManager.openAuthConn(authConnInfo, new AuthConnListener() {
                        @Override
                        public void onAuthConnOpened(IAuthConnection authConn) {
                            LogUtil.i("DeviceMonitorService", new String[] { "use wifi auth conn" });
                        }

                        @Override
                        public void onOpenFailed() {
                            if (DeviceMonitorService.this.mReportConstructErrorType != null)
                                DeviceMonitorService.this.mReportConstructErrorType.reportOnlineException(ReportEvent.OnlineException.USE_WIFI_AUTH_CONNECT_FAILED.getErrorCode());
                            // Failure chain runs wifi, then BLE, then BR. Each failed stage
                            // reports its own exception code when mReportConstructErrorType is
                            // non-null. The client callback hears of failure only after the BR
                            // stage fails, so one request can produce three exception reports.
                            DeviceMonitorService.DeviceMonitorInterFace.this.useBleAuthConnConnectP2P(pid, requestId, connectionInfo, cb, deviceInfo);
                        }
                    });
        }

        @Override
        public boolean addDeviceChangeListener(IDeviceListener listener) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to addDeviceChangeListener for no BUS_SVC_BIND_PERMISSION permission");
                (new ReportConstructErrorType()).reportCofilictInterfaceCallException(ReportEvent.CofilictInterfaceCallErrorCode.PERMISSION_DENIED.getErrorCode());
                return false;
            }
            DeviceMonitorService.this.deviceRepo.addDeviceChangeListener(listener);
            // Registering an active listener re-derives the request flag from the repository, so
            // the flag follows whether any active listener exists. The passive variants
            // deliberately leave the flag unchanged.
            DeviceMonitorService.this.updateRequestFlag(DeviceMonitorService.this.deviceRepo.haveActiveListener());
            return true;
        }

        @Override
        public boolean addDeviceChangeListenerPassive(IDeviceListener listener) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to addDeviceChangeListenerPassive for no BUS_SVC_BIND_PERMISSION permission");
                return false;
            }
            DeviceMonitorService.this.deviceRepo.addDeviceChangeListenerPassive(listener);
            return true;
        }

        @Override
        public void addDeviceRefreshListener(IDeviceRefreshListener listener) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "addDeviceRefreshListener: no permission");
                return;
            }
            // refreshListenerList is a plain ArrayList; every access must hold
            // refreshListenerLock. Duplicates and null are not filtered: adding the same listener
            // twice stores it twice.
            synchronized (DeviceMonitorService.this.refreshListenerLock) {
                DeviceMonitorService.this.refreshListenerList.add(listener);
            }
        }

        @Override
        public void addOnDeviceChangeListener(IDeviceChangeListener listener) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to addOnDeviceChangeListener for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            DeviceMonitorService.this.deviceRepo.addOnDeviceChangeListener(listener);
            DeviceMonitorService.this.updateRequestFlag(DeviceMonitorService.this.deviceRepo.haveActiveListener());
        }

        @Override
        public void addOnDeviceChangeListenerPassive(IDeviceChangeListener listener) {
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to addOnDeviceChangeListener for no BUS_SVC_BIND_PERMISSION permission");
                return;
            }
            DeviceMonitorService.this.deviceRepo.addOnDeviceChangeListenerPassive(listener);
        }

        @Override
        public int bindRemoteServiceByBroadcast(String packageName) {
            // This uses the interface-level permission check, unlike the other entry points, and
            // signals refusal with -9 instead of false or silence.
            if (!DeviceMonitorService.this.isInterfacePermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "Failed to bindRemoteServiceByBroadcast for no BUS_SVC_BIND_PERMISSION permission");
                return -9;
            }
            return DeviceMonitorService.this.bindRemoteServiceByBroadcastInner(packageName);
        }

        @Override
        public void connectDevice(String packageName, int requestId, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo, IConnectCallback cb) {
            // A permission failure returns without calling cb, unlike every other failure in this
            // method.
            if (!DeviceMonitorService.this.isPermissionCheckOk()) {
                LogUtil.e("DeviceMonitorService", "connectDevice: no permission");
                return;
            }
            LogUtil.d("DeviceMonitorService", "connectDevice: enter.");
            if (deviceInfo == null) {
                LogUtil.e("DeviceMonitorService", "connectDevice: deviceInfo = null!");
                DeviceMonitorService.this.handleConnectFailed(cb, requestId, "error deviceInfo");
                return;
            }
            String nodeId = deviceInfo.getDevIdHash();
            List<ConnectAddr> connectAddrList = deviceInfo.getConnectAddrs();
            if (connectAddrList == null || connectAddrList.isEmpty()) {
                LogUtil.e("DeviceMonitorService", "connectDevice: connectAddrList = null!");
                DeviceMonitorService.this.handleConnectFailed(cb, requestId, "error connectAddrList");
                return;
            }
            // Only the first address is used. If it is null, the request fails even when later
            // entries are usable.
            ConnectAddr connectAddr = connectAddrList.get(0);
            if (connectAddr == null) {
                LogUtil.e("DeviceMonitorService", "connectDevice: connectAddr = null!");
                DeviceMonitorService.this.handleConnectFailed(cb, requestId, "error connectAddr");
                return;
            }
            DeviceInfo localInfo = BusManager.getLocalDeviceInfo();
            if (localInfo == null) {
                LogUtil.e("DeviceMonitorService", "connectDevice: localInfo = null!");
                DeviceMonitorService.this.handleConnectFailed(cb, requestId, "error localInfo");
                return;
            }
            ConnectType type = connectAddr.getConnectType();
            final String addr = connectAddr.getAddress();
            ConnectionInfo connectionInfo = new ConnectionInfo();
            // LAN and MAGICLINK_AP answer or hand off synchronously and return. Only BLE and BR
            // fall through to the asynchronous openConnection below.
            switch (type) {
                case LAN:
                    ConnectInfo lanInfo = new ConnectInfo(ConnectType.LAN, nodeId, localInfo.getDeviceIp(), addr);
                    DeviceMonitorService.this.handleConnected(cb, requestId, lanInfo);
                    return;
                case BLE:
                    connectionInfo.setType(67108864);
                    connectionInfo.setPeerMac(addr);
                    connectionInfo.setPeerDeviceID(nodeId);
                    // Only BLE passes the node id as peer device ID. On success, BLE reports
                    // connection.getPeerDeviceID() while BR reports the MAC as its identifier.
                    break;
                case BR:
                    connectionInfo.setType(16777216);
                    connectionInfo.setPeerMac(addr);
                    break;
                case MAGICLINK_AP:
                    LogUtil.i("DeviceMonitorService", new String[] { "connectDevice: ConnectMagiclinkAp.." });
                    DeviceMonitorService.this.ConnectMagiclinkAp(packageName, requestId, addr, cb, deviceInfo.getProductId());
                    return;
                default:
                    LogUtil.e("DeviceMonitorService", "connectDevice: unhandled type:" + type);
                    DeviceMonitorService.this.handleConnectFailed(cb, requestId, "unhandled type");
                    return;
            }
            connectionInfo.setClientListener(new IConnectionClientListener() {
                        @Override
                        public void onConnectionEnabled(IConnection connection) {
                            if (connection == null) {
                                LogUtil.e("DeviceMonitorService", "connectDevice: onConnectionEnabled: connection = null!");
                                return;
                            }
                            DeviceMonitorService.this.addConnection(connection);
                            ConnectInfo connectInfo = null;
                            // For any connection type other than these two, handleConnected
                            // receives a null ConnectInfo.
                            switch (connection.getType()) {
                                case 16777216:
                                    connectInfo = new ConnectInfo(ConnectType.BR, addr, "", addr);
                                    break;
                                case 67108864:
                                    connectInfo = new ConnectInfo(ConnectType.BLE, connection.getPeerDeviceID(), "", addr);
                                    break;
                            }
                            DeviceMonitorService.this.handleConnected(cb, requestId, connectInfo);
                        }

                        @Override
                        public void onOpenFailed(ConnectionInfo connectInfo, int error) {
                            DeviceMonitorService.this.handleConnectFailed(cb, requestId, String.valueOf(error));
                        }
                    });
            ConnectionManager.getInstance().openConnection(connectionInfo);
        }

    }
}
