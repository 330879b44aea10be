package com.hihonor.hwddmp.authmanager;
import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.hwddmp.authmanager.authconnection.CommonAuthConnection;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.configmanage.Communication;
import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.ddmpdfx.WiFiReportKey;
import com.hihonor.hwddmp.ddmpdfx.WifiDateReport;
import com.hihonor.hwddmp.deviceinfo.Address;
import com.hihonor.hwddmp.deviceinfo.BasicInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.MatterInfo;
import com.hihonor.hwddmp.deviceinfo.P2pInfo;
import com.hihonor.hwddmp.deviceinfo.VerifyCallback;
import com.hihonor.hwddmp.devicemonitor.PublishInfo;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.DeviceType;
import com.hihonor.hwddmp.protocolshelf.ProtocolShelfManager;
import com.hihonor.hwddmp.protocolshelf.ShelfVerifyCallback;
import com.hihonor.hwddmp.servicebus.sheerchannel.SheerChannelManager;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import unnamed.InitRunnable;
import unnamed.HandlerTask;
import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

/**
 * This routes device verification by device type, bind type and connect type, and tracks auth
 * connections for each peer.
 */
public class AuthManager implements Handler.Callback {
    private static final Map<String, Integer> SPECIAL_BIND_PROD_LIST = new HashMap<>();
    private IDeviceVerifyListener mDeviceVerifyListener;
    private Handler mVerifyHandler;
    private Context mContext = null;

    public void verifyDeviceCommon(String caller, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo, String extra,
            String verifyParam, VerifyCallback callback) {
        if (deviceInfo == null) {
            LogUtil.e("AuthManager", "verifyDeviceCommon: deviceInfo = null!");
            return;
        }
        LogUtil.i("AuthManager", new String[]{"verify device by " + caller + " " + deviceInfo});
        DeviceType deviceType = deviceInfo.getDeviceType();
        if (deviceType != null) {
            // Printer and matter devices go to the protocol shelf before preCheckAndNotify runs,
            // so they never need a connect address or a communication config.
            switch (deviceType) {
                case MAGIC_LINK_PRINTER_MOPRIA:
                case MAGIC_LINK_PRINTER_SDK:
                    LogUtil.i("AuthManager", new String[]{"verifyDeviceCommon: printer device"});
                    ProtocolShelfManager.getInstance(mContext)
                            .verifyDevice("print", deviceInfo, verifyParam, new ProtocolShelfVerifyCallback(callback));
                    return;
                case MATTER:
                    LogUtil.i("AuthManager", new String[]{"verifyDeviceCommon: matter device"});
                    ProtocolShelfManager.getInstance(mContext)
                            .verifyDevice("matter", deviceInfo, verifyParam, new ProtocolShelfVerifyCallback(callback));
                    return;
                default:
                    break;
            }
        }
        ConnectAddr addr = preCheckAndNotify(deviceInfo, callback);
        if (addr == null) {
            LogUtil.e("AuthManager", "verifyDeviceCommon: connectAddr = null!");
            return;
        }
        // Pick the verify type from the ordinal of the connect type
        int connectOrdinal = addr.getConnectType().ordinal();
        int verifyType;
        switch (connectOrdinal) {
            case 5:
                verifyType = 6;
                break;
            default:
                verifyType = 12;
                switch (connectOrdinal) {
                    case 16:
                        verifyType = 11;
                        break;
                    case 9:
                    case 10:
                        break;
                    default:
                        verifyType = 13;
                        break;
                }
                break;
        }
        String productId = deviceInfo.getProductId();
        ConfigJsonManager configManager = ConfigJsonManager.getInstance(mContext);
        Communication communication = configManager.getCommunication(productId,
                deviceInfo.getCommunicationDiscoveryType());
        if (communication == null) {
            return;
        }
        int bindType = communication.getBindType();
        String publishName = deviceInfo.getPublishName();
        // A publish name starting with either spelling of this prefix forces bind type 3. This
        // overrides both the config value and SPECIAL_BIND_PROD_LIST.
        if (!publishName.startsWith("BLESmart_00000376") && !publishName.startsWith("BLEsmart_00000376")) {
            Map<String, Integer> map = SPECIAL_BIND_PROD_LIST;
            // A product listed in SPECIAL_BIND_PROD_LIST overrides the bind type from config.
            if (map.containsKey(productId)) {
                bindType = map.get(productId).intValue();
            }
        } else {
            bindType = 3;
        }
        LogUtil.i("AuthManager", new String[]{"bindType:" + bindType + ",prodId:" + productId});
        // verifyType is used only on the fallback path. Bind type 3 goes to the protocol shelf,
        // with the shelf type read from config for this product. Types 1 and 2 only log.
        if (bindType != 1) {
            if (bindType != 2) {
                if (bindType != 3) {
                    verifyDeviceNoNeed(deviceInfo, addr, verifyType, callback);
                } else {
                    String shelfType = configManager.getString(ConfigKeyType.ALL_PROTOCOL_SHELF_TYPE, productId);
                    ProtocolShelfManager.getInstance(mContext)
                            .verifyDevice(shelfType, deviceInfo, verifyParam, new ProtocolShelfVerifyCallback(callback));
                }
            } else {
                LogUtil.i("AuthManager", new String[]{"Not yet implemented"});
            }
        } else {
            LogUtil.i("AuthManager", new String[]{"Not yet implemented"});
        }
    }

    public void verifyDeviceWithConnectInfor(String caller, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo,
            String connectInfo, String verifyParam, VerifyCallback callback) {
        ConnectAddr addr = preCheckAndNotify(deviceInfo, callback);
        if (addr == null) {
            LogUtil.e("AuthManager", "verifyDevice with ConnectInfor: connectAddr = null!");
            return;
        }
        // The task is posted before the connect type is checked, so it is posted even when the
        // type is then rejected.
        mVerifyHandler.post(new InitRunnable(3));
        // Only MAGICLINK_BLE can be verified with connect info. Every other connect type is logged
        // and dropped.
        switch (addr.getConnectType()) {
            case MAGICLINK_BLE:
                SheerChannelManager.getInstance().verifyDeviceWithConnectInfor(deviceInfo, connectInfo, verifyParam,
                        callback);
                return;
            default:
                LogUtil.e("AuthManager", "verifyDeviceWithConnectInfor invalid connect type:" + addr.getConnectType());
                return;
        }
    }

    public void verifyDeviceWithPin(String caller, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo, byte authType,
            String pin, VerifyCallback callback) {
        ConnectAddr addr = preCheckAndNotify(deviceInfo, callback);
        if (addr == null) {
            LogUtil.e("AuthManager", "verifyDevice with pin: connectAddr = null!");
            return;
        }
        mVerifyHandler.post(new HandlerTask(0));
        PublishInfo publishInfo = new PublishInfo();
        long seq = GlobalSeq.getSeq(false);
        LogUtil.d("AuthManager", TextBuilders.appendLong("Authentication wifi entrance seq,", seq));
        WiFiReportKey key = new WiFiReportKey(String.valueOf(seq), "verify");
        LogUtil.d("AuthManager", "Authentication wifi entrance Traceid," + key.getTraceid());
        WifiDateReport.getInstance().save(key, deviceInfo.getDevIdHash());
        // The wait-queue key depends on the transport. BLE and BLE proxy use the device id hash,
        // MAGICLINK_AP uses the SSID, and MAGICLINK_COAP uses the IP.
        switch (addr.getConnectType()) {
            case BLE:
                publishInfo.setBleMac(addr.getAddress());
                publishInfo.setDeviceIdHash(deviceInfo.getDevIdHash());
                publishInfo.setType(2);
                // When this returns false the request is not queued, and the method returns early.
                if (!isNeedVerifyAndNotify(2, publishInfo, callback)) {
                    LogUtil.i("AuthManager", new String[]{"no need to verify again"});
                    return;
                }
                LogUtil.i("AuthManager",
                        new String[]{"verifyDevice with BLE:DevId: "
                        + CommonUtils.toSecureStringDeviceID(publishInfo.getDeviceIdHash()) + ", authType:"
                        + (int) authType});
                // Both BLE branches queue under the device id hash with a second
                // GlobalSeq.getSeq(false) call instead of seq. AP and CoAP reuse seq, the value
                // that also keys the WiFi report.
                offerVerifyWaitQueue(deviceInfo.getDevIdHash(), GlobalSeq.getSeq(false), publishInfo, callback,
                        authType, pin);
                break;
            case MAGICLINK_AP:
                // Only the AP and CoAP paths record a WiFi entrance. When no new verification is
                // needed they close it with reportSuccess instead.
                WifiDateReport.getInstance().reportEntrance(key, mContext, deviceInfo.getProductId(),
                        deviceInfo.getDeviceName());
                publishInfo.setType(6);
                publishInfo.setSsid(addr.getAddress());
                publishInfo.setProductId(deviceInfo.getProductId());
                if (!isNeedVerifyAndNotify(6, publishInfo, callback)) {
                    LogUtil.i("AuthManager", new String[]{"verifyDevice with magiclink ap no need to verify again"});
                    WifiDateReport.getInstance().reportSuccess(key, mContext);
                    return;
                }
                LogUtil.i("AuthManager",
                        new String[]{"verifyDevice with magiclink ap:Ssid: "
                        + CommonUtils.toSecureStringDeviceID(publishInfo.getSsid()) + ", authType:" + (int) authType});
                offerVerifyWaitQueue(publishInfo.getSsid(), seq, publishInfo, callback, authType, pin);
                break;
            case MAGICLINK_COAP:
                WifiDateReport.getInstance().reportEntrance(key, mContext, deviceInfo.getProductId(),
                        deviceInfo.getDeviceName());
                publishInfo.setType(7);
                publishInfo.setIp(addr.getAddress());
                publishInfo.setPort(addr.getPort());
                publishInfo.setProductId(deviceInfo.getProductId());
                if (!isNeedVerifyAndNotify(7, publishInfo, callback)) {
                    LogUtil.i("AuthManager", new String[]{"verifyDevice with coap no need to verify again"});
                    WifiDateReport.getInstance().reportSuccess(key, mContext);
                    return;
                }
                LogUtil.i("AuthManager",
                        new String[]{"verifyDevice with coap:ip: "
                        + DeviceInfoUtils.toBehindHalfStrForPrint(publishInfo.getIp()) + ", authType:" + (int) authType
                        + ", port:" + addr.getPort()});
                offerVerifyWaitQueue(publishInfo.getIp(), seq, publishInfo, callback, authType, pin);
                break;
            case MAGICLINK_BLE:
                SheerChannelManager.getInstance().bindDeviceWithPin(deviceInfo, pin, callback);
                break;
            case MAGICLINK_BLE_PROXY:
                publishInfo.setBleMac(addr.getAddress());
                publishInfo.setDeviceIdHash(deviceInfo.getDevIdHash());
                publishInfo.setType(2);
                // This is the same as the BLE case except that the publish info is marked as south
                // discovery.
                publishInfo.setisSouthDiscovery(true);
                if (!isNeedVerifyAndNotify(2, publishInfo, callback)) {
                    LogUtil.i("AuthManager", new String[]{"no need to verify again"});
                    return;
                }
                LogUtil.i("AuthManager",
                        new String[]{"verifyDevice with BLE:DevId: "
                        + CommonUtils.toSecureStringDeviceID(publishInfo.getDeviceIdHash()) + ", authType:"
                        + (int) authType});
                offerVerifyWaitQueue(deviceInfo.getDevIdHash(), GlobalSeq.getSeq(false), publishInfo, callback,
                        authType, pin);
                break;
            default:
                LogUtil.e("AuthManager", "verifyDeviceWithPin invalid connect type:" + addr.getConnectType());
                return;
        }
    }

    public void verifyDeviceWithUdid(String caller, com.hihonor.hwddmp.discover.DeviceInfo deviceInfo, byte authType,
            String udid, VerifyCallback callback) {
        // The UDID is not sent as-is. It is first converted with getAuthCodeByUdid and then used
        // as the pin.
        verifyDeviceWithPin(caller, deviceInfo, authType, getAuthCodeByUdid(udid), callback);
    }

    public boolean verifyOnlineWifiDevice(DeviceInfo deviceInfo) {
        return BusManager.verifyDevice(deviceInfo);
    }

    public void verifyDevice(String udid) {
        if (TextUtils.isEmpty(udid)) {
            LogUtil.e("AuthManager", "udid is null");
            return;
        }
        // The listener returns an Optional. An unknown UDID becomes null and ends the call with
        // only a log.
        DeviceInfo deviceInfo = mDeviceVerifyListener.getDeviceInfo(udid).orElse(null);
        if (deviceInfo == null) {
            LogUtil.i("AuthManager",
                    new String[]{ExceptionFormatter.appendToString(udid, new StringBuilder("peerDevInfo is null, udid:"))});
            return;
        }
        // This stops a second re-verification from starting while one is already running for the
        // same device.
        if (isVerifying(deviceInfo)) {
            LogUtil.w("AuthManager",
                    ExceptionFormatter.appendToString(udid, new StringBuilder("verifying, no need again, udid:")));
            return;
        }
        LogUtil.i("AuthManager", new String[]{"verifyDevice discovery type:" + deviceInfo.getDiscoveryTypeBitSet()});
        // The old session key is cleared in four places before re-verifying: saved key, auth
        // connections for the cloud id, the in-memory field, and the listener copy. This keeps
        // later lookups from finding the old key.
        removeSavedSessionKey(udid);
        deleteCommonAuthConnByCloudDevId(deviceInfo.getCloudDevId());
        deviceInfo.setSessionKey(null);
        mDeviceVerifyListener.updateDeviceInfo(deviceInfo);
        // The two checks are independent, so a device found by both discovery types 7 and 8 is
        // re-verified over both CoAP and MQTT.
        if (deviceInfo.hasDiscoveryType(7)) {
            LogUtil.i("AuthManager", new String[]{"update session key by coap"});
            PublishInfo publishInfo = new PublishInfo();
            publishInfo.setType(7);
            publishInfo.setIp(deviceInfo.getDeviceIp());
            publishInfo.setPort(deviceInfo.getDevicePort());
            publishInfo.setDeviceIdHash(deviceInfo.getDeviceUdid());
            publishInfo.setAuthCodeId(deviceInfo.getAuthCodeId());
            publishInfo.setProductId(deviceInfo.getProductId());
            startCoapVerifyProgress(publishInfo);
        }
        if (deviceInfo.hasDiscoveryType(8)) {
            LogUtil.i("AuthManager", new String[]{"update session key by mqtt"});
            cloudDeviceOnline(deviceInfo.getCloudDevId());
        }
    }

    public void startCoapVerifyProgress(PublishInfo publishInfo) {
        // This uses the shared inner callback, so the result goes to this manager rather than to
        // an external caller.
        startCoapVerifyProgress(publishInfo, mInnerVerifyCallback);
    }

    /**
     * This holds one queued verification request: its sequence, callback, auth type, pin and
     * publish info.
     */
    private static class VerifyTask {
        private long seq;
        private VerifyCallback callback;
        private byte currentAuthType;
        private String pin;
        private PublishInfo publishInfo;

        VerifyTask(String deviceId, long seq, PublishInfo publishInfo, VerifyCallback callback, byte currentAuthType,
                String pin) {
            this.seq = seq;
            this.callback = callback;
            this.currentAuthType = currentAuthType;
            this.pin = pin;
            this.publishInfo = publishInfo;
        }

        byte getAuthType() {
            LogUtil.i("AuthManager", new String[]{"get auth type:" + (int) currentAuthType});
            return currentAuthType;
        }

        VerifyCallback getCallback() {
            return callback;
        }

        String getPin() {
            // Only the access is logged, never the pin value.
            LogUtil.i("AuthManager", new String[]{"get pin"});
            return pin;
        }

        PublishInfo getPublishInfo() {
            return publishInfo;
        }

        long getSeq() {
            return seq;
        }
    }

    /**
     * Auth connections are kept in two maps, one for each side. The same key may exist in both,
     * and every keyed call chooses a map with isServer.
     */
    private static class DoubleHashMap {
        private HashMap<String, CommonAuthConnection> mClientHashMap = new HashMap<>();
        private HashMap<String, CommonAuthConnection> mServerHashMap = new HashMap<>();

        /**
         * A connection is removed when its device id or its peer MAC equals id. A discoveryType of
         * 0 matches every type. Removing through the values() iterator also drops the map entry.
         */
        private void delete(Iterator<CommonAuthConnection> iterator, String id, int discoveryType) {
            while (iterator.hasNext()) {
                CommonAuthConnection connection = iterator.next();
                if (connection.getDeviceId() != null && connection.getDeviceId().equals(id)) {
                    LogUtil.i("AuthManager", new String[]{"find this network id's auth connection in map"});
                    if (discoveryType == 0 || connection.getDiscoveryType() == discoveryType) {
                        LogUtil.i("AuthManager", new String[]{"type match, remove this auth connection"});
                        iterator.remove();
                        // Continue is required: without it, a connection whose peer MAC also
                        // equals id would reach a second iterator.remove() and throw
                        // IllegalStateException.
                        continue;
                    }
                }
                // This is reached when the device id differs, or when it matches but the type does
                // not. In the second case the peer MAC gets its own type-filtered check.
                IConnection peerConnection = connection.getConnection();
                if (peerConnection != null && peerConnection.getPeerMac() != null
                        && peerConnection.getPeerMac().equals(id)) {
                    LogUtil.i("AuthManager",
                            new String[]{TextBuilders.appendString("find this network id's auth connection in map ", id)});
                    if (discoveryType != 0 && connection.getDiscoveryType() != discoveryType) {
                        continue;
                    }
                    LogUtil.i("AuthManager", new String[]{"type match, remove this auth connection"});
                    iterator.remove();
                }
            }
        }

        private void deleteWithType(Iterator<CommonAuthConnection> iterator, int discoveryType) {
            while (iterator.hasNext()) {
                // Every connection whose discovery type equals the argument is removed, whatever
                // its id. Here a type of 0 matches only type 0, not all types.
                if (iterator.next().getDiscoveryType() == discoveryType) {
                    LogUtil.i("AuthManager", new String[]{"type match, remove the auth connection"});
                    iterator.remove();
                }
            }
        }

        void clear() {
            mClientHashMap.clear();
            mServerHashMap.clear();
        }

        void dump(PrintWriter writer) {
            writer.println("----client map is ------------------");
            for (Map.Entry<String, CommonAuthConnection> entry : mClientHashMap.entrySet()) {
                CommonAuthConnection value = entry.getValue();
                writer.print("key is " + entry.getKey() + ",version:[" + value.getDeviceIdTypeVersion()
                        + "],state is " + value.getConnectionState() + ",is server side is " + value.isServerSide()
                        + ",p2p mac " + value.getP2pMacAddr() + ", ");
                value.dump(writer);
                writer.println();
            }
            writer.println("----server map is ------------------");
            for (Map.Entry<String, CommonAuthConnection> entry : mServerHashMap.entrySet()) {
                CommonAuthConnection value = entry.getValue();
                writer.print("key is " + entry.getKey() + ",version:[" + value.getDeviceIdTypeVersion()
                        + "],state is " + value.getConnectionState() + ",is server side is " + value.isServerSide()
                        + ",p2p mac " + value.getP2pMacAddr() + ", ");
                value.dump(writer);
                writer.println();
            }
        }

        /**
         * The client map is searched before the server map, so client matches come first in the
         * result.
         */
        List<IAuthConnection> findByDeviceId(String deviceId) {
            ArrayList<IAuthConnection> list = new ArrayList<>();
            findByDeviceId(deviceId, false, list);
            findByDeviceId(deviceId, true, list);
            return list;
        }

        /**
         * Only connections with cipher type 2 are considered, and the MAC comparison ignores case.
         * HashMap order is unspecified, so with several matches any one may be returned. Returns
         * null when none match.
         */
        IAuthConnection findByP2pMac(String p2pMac, boolean isServer) {
            for (IAuthConnection connection : (isServer ? mServerHashMap : mClientHashMap).values()) {
                if (connection != null && connection.getCipherType() == 2 && connection.getP2pMacAddr() != null
                        && connection.getP2pMacAddr().equalsIgnoreCase(p2pMac)) {
                    LogUtil.i("AuthManager", new String[]{"find p2p mac's auth connection"});
                    return connection;
                }
            }
            LogUtil.w("AuthManager", "getAuthConnByP2pMac: can't find auth conn");
            return null;
        }

        CommonAuthConnection get(String key, boolean isServer) {
            if (isServer) {
                return mServerHashMap.get(key);
            }
            return mClientHashMap.get(key);
        }

        void put(String key, boolean isServer, CommonAuthConnection connection) {
            if (isServer) {
                mServerHashMap.put(key, connection);
                return;
            }
            mClientHashMap.put(key, connection);
        }

        void remove(String key, boolean isServer) {
            if (isServer) {
                mServerHashMap.remove(key);
                return;
            }
            mClientHashMap.remove(key);
        }

        /**
         * A match needs all of: peer info present, state 100, discovery type 4, and an equal
         * device id. Matches are appended to the shared list, so the logged size is cumulative
         * across both calls.
         */
        private List<IAuthConnection> findByDeviceId(String deviceId, boolean isServer, List<IAuthConnection> list) {
            for (CommonAuthConnection connection : (isServer ? mServerHashMap : mClientHashMap).values()) {
                if (connection != null && connection.getPeerDeviceInfo() != null
                        && connection.getConnectionState() == 100 && connection.getDiscoveryType() == 4
                        && connection.getDeviceId() != null && connection.getDeviceId().equals(deviceId)) {
                    LogUtil.i("AuthManager",
                            new String[]{"find auth conn by device id " + connection.getDiscoveryType()});
                    list.add(connection);
                }
            }
            LogUtil.i("AuthManager", new String[]{"find size is " + list.size()});
            return list;
        }

        void deleteWithType(int discoveryType) {
            deleteWithType(mClientHashMap.values().iterator(), discoveryType);
            deleteWithType(mServerHashMap.values().iterator(), discoveryType);
        }

        void delete(String id, int discoveryType) {
            delete(mClientHashMap.values().iterator(), id, discoveryType);
            delete(mServerHashMap.values().iterator(), id, discoveryType);
        }
    }

    public interface IConnectionAuthCallback {
        void onAuthFail(long seq, IConnection connection, String reason);

        void onAuthPassed(long seq, int type, IConnection connection, DeviceInfo deviceInfo);
    }

    public interface IDeviceVerifyListener {
        void executeCmd(int cmd);

        Address getDeviceAddressInfo(String deviceId, int discoveryType);

        boolean getDeviceCapability(String deviceId, int capability);

        Optional<DeviceInfo> getDeviceInfo(String udid);

        P2pInfo getDeviceP2pInfo(String deviceId);

        Address getLocalAddressInfo(int discoveryType);

        boolean getLocalCapability(int capability);

        DeviceInfo getLocalDeviceInfo();

        P2pInfo getLocalP2pInfo();

        List<String> getOnlineDevices();

        void notifyDeviceRefreshFinished();

        void onDeviceVerified(DeviceInfo deviceInfo, int type);

        void onDeviceVerifiedFail(String deviceId);

        boolean onDisconnected(int type, String deviceId, long seq);

        void setLocalP2pInfo(P2pInfo p2pInfo);

        void syncP2pInfo();

        void updateDeviceInfo(DeviceInfo deviceInfo);
    }

    private interface VerifyCallbackInner extends VerifyCallback {
        @Override
        void onDeviceVerifyFail(String reason) throws RemoteException;

        @Override
        void onDeviceVerifyPass(BasicInfo basicInfo) throws RemoteException;

        void onDeviceVerifyPassInner(int type, DeviceInfo deviceInfo);
    }

    /**
     * This adapts protocol-shelf results to the caller's VerifyCallback. A pass also updates the
     * listener and reports big data.
     */
    private class ProtocolShelfVerifyCallback implements ShelfVerifyCallback {
        private VerifyCallback callback;

        public ProtocolShelfVerifyCallback(VerifyCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onDeviceVerifyFail(String reason) {
            AuthManager.this.notifyVerifyFail(callback, reason);
        }

        @Override
        public void onDeviceVerifyPass(DeviceInfo deviceInfo) {
            // The network id is set to the UDID before the listener update and the report, so both
            // see it.
            deviceInfo.setNetworkId(deviceInfo.getDeviceUdid());
            AuthManager.this.mDeviceVerifyListener.updateDeviceInfo(deviceInfo);
            LogUtil.d("AuthManager", "shelf 3rd verify success");
            BigDataReporter.ReportMapBuilder builder = new BigDataReporter.ReportMapBuilder().setModule("p_shelf")
                    .setVerifyType(AuthManager.this.getVerifyType(deviceInfo.getDeviceType()))
                    .setHonorPrdId(deviceInfo.getProductId()).setAndHideUdid(deviceInfo.getDeviceUdid())
                    .setDeviceModel(deviceInfo.getIotDeviceModel()).setManufacturer(deviceInfo.getManufacturer())
                    .setIsNeedConfig(deviceInfo.isNeedConfig());
            if (deviceInfo.getMatterDeviceInfo() != null) {
                MatterInfo matterDeviceInfo = deviceInfo.getMatterDeviceInfo();
                // When matter info exists, setVerifyType is called a second time with the matter
                // label, and the matter vendor and product ids are added.
                builder.setVerifyType("shelf_matter").setMatterVid(matterDeviceInfo.getVendorId())
                        .setMatterPid(matterDeviceInfo.getProductId());
            }
            BigDataReporter.reportVerifySuccess(SystemUtils.getMyContext(), builder.build());
            // Shelf verification always reports a pass with type 13.
            AuthManager.this.notifyVerifyPass(13, callback, deviceInfo);
        }
    }
}
