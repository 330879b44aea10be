/*
 * Keeps an in-memory registry of discovered peer devices, merges each new discovery report into
 * it, and turns the resulting state changes into online, offline, name and info-change events for
 * several listener groups. Each device record sits in the inner DoubleHashMap, indexed under each
 * of its identifiers, and most reads and writes hold the monitor of the deviceInfoMap field. Most
 * listener delivery, profile writes and disconnect requests are posted to the shared Handler, so
 * they run in the order they were posted and off the caller's thread. Battery-listener
 * registration runs on a private single-thread executor. Two listener generations are served: v0
 * lists receive DeviceInfoExternal and are filtered by wifi discovery and group type 1 trust,
 * while v1 lists and in-process listeners receive node-level data.
 */
package com.hihonor.hwddmp.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.hwddmp.RObject;
import com.hihonor.hwddmp.authmanager.AuthManager;
import com.hihonor.hwddmp.busmanager.BusManager;
import com.hihonor.hwddmp.database.DbOpenHelper;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.deviceinfo.BasicInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceIdInterface;
import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoExternal;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoType;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.deviceinfo.GroupInfo;
import com.hihonor.hwddmp.deviceinfo.IDeviceInfoOperation;
import com.hihonor.hwddmp.deviceinfo.NodeBasicInfo;
import com.hihonor.hwddmp.deviceinfo.Peripheral;
import com.hihonor.hwddmp.trustengine.HwIdHandler;
import com.hihonor.hwddmp.trustengine.TrustedDeviceChangeHandler;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;
import unnamed.MessageJoiner;

public class DeviceRepository {
    /**
     * Plain integer codes. postOffline and postOnline compare their type argument with
     * LISTENER_VERSION_0: a type of 0 selects v0 delivery and any other value selects v1 delivery,
     * so passing the literal 1 behaves the same as LISTENER_VERSION_1.
     */
    private static final int CHECK_DEVICE_IP_PORT_CHANGE = 2;

    private static final int CHECK_NO_CHANGE = 0;

    private static final int CHECK_TRUSTED_GROUP_CHANGE = 1;

    private static final int ID_TYPE_NETWORK_ID = 3;

    private static final int ID_TYPE_UDID = 1;

    private static final int ID_TYPE_UUID = 2;

    private static final int LISTENER_VERSION_0 = 0;

    private static final int LISTENER_VERSION_1 = 1;

    private static final String REMOTE_EXCEPTION = "RemoteException: ";

    private static final String SUCCESS = "success";

    private static final String FAIL = "fail";


    private static final String TAG = "DeviceRepository";

    /**
     * Pads to three uppercase hex digits. getExtInfo writes the same pattern literally, so a type
     * id of 10 becomes "00A".
     */
    private static final String DEVICE_TYPE_FORMAT = "%03X";

    /**
     * Receives per-device updates from the battery monitor. When devId is the local device's id,
     * the change goes to localDeviceInfo and deviceInfoSync is signalled through
     * notifyDeviceInfoChange. Any other id is applied to the stored remote record, and only when
     * that record is online. Each boolean result tells whether the update was applied.
     */
    private BatteryStateListener batteryListener = new BatteryStateListener() {
        @Override
        public boolean onNameChanged(String devId, String deviceName) {
            if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(deviceName)) {
                LogUtil.e(TAG, "Battery onNameChanged invalid info. devId: " +
                        DeviceInfoUtils.toFrontHalfStrForPrint(devId) +
                        " deviceName: " + deviceName);
                return false;
            }
            // Local updates never touch deviceInfoMap. A local rename reaches v0 lists as a name
            // change and all four lists as info change type 1, and deviceInfoSync gets message 2.
            // An unchanged name is still treated as handled and returns true.
            if (devId.equals(localDeviceInfo.getDeviceId())) {
                if (deviceName.equals(localDeviceInfo.getDeviceName())) {
                    LogUtil.i(TAG, new String[] {"local device name has no change."});
                } else {
                    localDeviceInfo.setDeviceName(deviceName);
                    postNameChanged(devId, deviceName);
                    postDeviceInfoChanged(devId, 1);
                    LogUtil.i(TAG, new String[] {"set local device name: " + deviceName});
                    notifyDeviceInfoChange(2);
                }
                return true;
            }
            // setDeviceName runs the same change detection on the remote record under the map
            // lock. It returns false when the device is unknown or offline.
            return setDeviceName(devId, deviceName);
        }

        @Override
        public boolean onScreenChanged(String deviceId, boolean isOn) {
            if (TextUtils.isEmpty(deviceId)) {
                LogUtil.e(TAG,
                        MessageJoiner.appendAndBuild(deviceId, new StringBuilder("onScreenChanged invalid devId: ")));
                return false;
            }
            // A local screen change goes to deviceInfoSync as message 4. A remote screen change is
            // only stored by setDeviceScreenOn and raises no listener event.
            if (deviceId.equals(localDeviceInfo.getDeviceId())) {
                localDeviceInfo.setScreenOn(isOn);
                LogUtil.i(TAG, new String[] {CommonHelpers.concatBoolean("set screen on: ", isOn)});
                notifyDeviceInfoChange(4);
                return true;
            }
            return setDeviceScreenOn(deviceId, isOn);
        }

        @Override
        public boolean onStateChanged(String devId, int level, boolean isCharging) {
            if (TextUtils.isEmpty(devId)) {
                LogUtil.e(TAG,
                        MessageJoiner.appendAndBuild(devId, new StringBuilder("Battery onStateChanged invalid devId: ")));
                return false;
            }
            if (devId.equals(localDeviceInfo.getDeviceId())) {
                localDeviceInfo.setBatteryInfo(level, isCharging);
                LogUtil.i(TAG, new String[] {"set LocalBattery, level: " + level + " isCharging: " + isCharging});
                notifyDeviceInfoChange(3);
                return true;
            }
            // Remote battery updates are stored only and fire no callback. The lookup goes through
            // every index of the map, so devId may be any identifier form the map knows.
            synchronized (deviceInfoMap) {
                DeviceInfo deviceInfo = deviceInfoMap.get(devId).orElse(null);
                if (deviceInfo == null) {
                    LogUtil.i(TAG, new String[] {"Battery info null, devId: " +
                            DeviceInfoUtils.toFrontHalfStrForPrint(devId)});
                    return false;
                }
                // An offline record keeps its last battery values, because the update is refused
                // instead of stored.
                if (!deviceInfo.isDeviceOnline()) {
                    LogUtil.i(TAG, new String[] {"Battery info ignored, level: " + level +
                            " isCharging: " + isCharging + " devId: " +
                            DeviceInfoUtils.toFrontHalfStrForPrint(devId)});
                    return false;
                }
                deviceInfo.setBatteryInfo(level, isCharging);
                LogUtil.i(TAG, new String[] {"RemoteBattery: " + DeviceInfoUtils.toFrontHalfStrForPrint(devId)
                        + " level: " + level + " isCharging: " + isCharging});
            }
            return true;
        }

        @Override
        public void onTriggerQuitNetworking(String srcDeviceId, String targetDeviceId, int linkType) {
            LogUtil.i(TAG, new String[] {
                    MessageJoiner.builderWithInt("onTriggerQuitNetworking on linkType: ", linkType, ", between devices ")
                            .append(DeviceInfoUtils.toFrontHalfStrForPrint(srcDeviceId)).append(" and ")
                            .append(DeviceInfoUtils.toFrontHalfStrForPrint(targetDeviceId)).toString()});
            // An empty source id is rejected before the local record is consulted, so the
            // targetDeviceId check below never runs for it.
            if (TextUtils.isEmpty(srcDeviceId)) {
                LogUtil.e(TAG, "onTriggerQuitNetworking with invalid devId");
                return;
            }
            if (localDeviceInfo == null) {
                LogUtil.e(TAG, "localDeviceInfo is null");
                return;
            }
            // Only quits raised by a remote device continue. A quit whose source is the local
            // device itself is logged and dropped.
            if (srcDeviceId.equals(localDeviceInfo.getDeviceId())) {
                LogUtil.i(TAG, new String[] {MessageJoiner.concatInt("local device quit with linkType: ", linkType)});
                return;
            }
            // An empty targetDeviceId means the request applies regardless of the counterpart. Otherwise
            // it is handled only when targetDeviceId is the local device.
            if (!"".equals(targetDeviceId) && !targetDeviceId.equals(localDeviceInfo.getDeviceId())) {
                LogUtil.i(TAG, new String[] {"localNetId: " + localDeviceInfo.getNetworkId() + ", localDevId: " + localDeviceInfo.getDeviceId()});
                return;
            }
            LogUtil.i(TAG, new String[] {"begin to AuthManager.onDisconnected"});
            try {
                // The connection code is read inside the posted task. It therefore reflects the
                // code recorded for srcDeviceId and linkType when the Handler runs, after earlier
                // queued work such as a discovery that stored a fresh code. An
                // IllegalStateException from posting is caught silently, so the disconnect is then
                // simply skipped.
                handler.post(() -> {
                    short code = connectionCode.getConnectionCode(srcDeviceId, linkType);
                    AuthManager.getInstance().onDisconnected(srcDeviceId, linkType, code);
                });
            } catch (IllegalStateException e) {
            }
        }
    };

    /**
     * Holds a code per device and link type. addOnlineDevice stores the report's sequence number
     * for discovery type 3. The quit-networking paths read it back and pass it along.
     */
    private final ConnectionCode connectionCode = new ConnectionCode();

    private Context context;

    /**
     * The single record store. Its monitor is the lock for multi-index reads and writes, because
     * DoubleHashMap does no locking of its own.
     */
    private final DoubleHashMap deviceInfoMap = new DoubleHashMap();

    /**
     * Active v1 listeners. Whether any are registered is cached in isHaveActiveListenerV1. They
     * receive NodeBasicInfo, and their info-change events carry network ids.
     */
    private final RemoteCallbackList<IDeviceListener> allDeviceChangeListenerSets = new RemoteCallbackList<>();

    /**
     * Passive v1 listeners receive the same events as the active list but never count toward
     * haveActiveListener.
     */
    private final RemoteCallbackList<IDeviceListener> allDeviceChangeListenerPassiveSets = new RemoteCallbackList<>();

    /**
     * Cached "v0 list is non-empty" flag. It is written under the deviceChangeListenerSets monitor
     * when a listener is added or removed, and read under the same monitor in haveActiveListener.
     */
    private boolean isHaveActiveListenerV0 = false;

    /**
     * The v1 counterpart of isHaveActiveListenerV0, guarded by the allDeviceChangeListenerSets
     * monitor in the same way.
     */
    private boolean isHaveActiveListenerV1 = false;

    /**
     * Active v0 listeners receive DeviceInfoExternal and uuids. Online and offline events reach
     * them only for devices trusted in group type 1, except the forced offline from
     * postOfflineEnforcedForV0.
     */
    private final RemoteCallbackList<IDeviceChangeListener> deviceChangeListenerSets = new RemoteCallbackList<>();

    /**
     * Passive v0 listeners are fed alongside deviceChangeListenerSets in every v0 broadcast. They
     * are not counted by haveActiveListener.
     */
    private final RemoteCallbackList<IDeviceChangeListener> deviceChangeListenerPassiveSets = new RemoteCallbackList<>();

    /**
     * In-process listeners are kept in a plain HashSet, so a listener equal to one already held is
     * not added twice. Iteration must hold the set's monitor, and handleLocalCallbackList and the
     * add and remove methods take it.
     */
    private final Set<IDeviceChangeListenerLocal> deviceChangeListenerSetLocals = new HashSet<>();

    private DeviceInfoSynchronize deviceInfoSync;

    /**
     * Lookup adapter handed out through getDeviceInfoOperation. Its lookups go through the
     * repository's copying accessors, so callers receive clones rather than the stored records.
     */
    private IDeviceInfoOperation deviceInfoOperation = new IDeviceInfoOperation() {
        @Override
        public boolean existInMiddlewareDeviceList(String uuid) {
            LogUtil.i(TAG, new String[] {"existInMiddlewareDeviceList"});
            if (TextUtils.isEmpty(uuid)) {
                LogUtil.e(TAG, "existInMiddlewareDeviceList, invalid params");
                return false;
            }
            // getDeviceInfo tries every index of the map, so the argument here may be any
            // identifier the map knows, not only a uuid.
            if (getDeviceInfo(uuid).isPresent()) {
                return true;
            }
            LogUtil.e(TAG, ExceptionFormatter.appendToBuilder(uuid, new StringBuilder("no device exist in middleware map, UUID:")));
            return false;
        }

        @Override
        public DeviceInfo getDeviceInfoInMiddlewareDeviceList(String udid) {
            LogUtil.i(TAG, new String[] {"getDeviceInfoInMiddlewareDeviceList"});
            if (TextUtils.isEmpty(udid)) {
                LogUtil.e(TAG, "getDeviceInfoInMiddlewareDeviceList, invalid params");
                return null;
            }
            // Scans clones of every record, offline ones included, and returns the first whose
            // udid equals the argument exactly. Unlike the map lookup, this comparison is
            // case-sensitive.
            List<DeviceInfo> deviceList = getAllDeviceInfo();
            if (deviceList == null) {
                LogUtil.e(TAG, "getDeviceInfoInMiddlewareDeviceList, get deviceList error");
                return null;
            }
            for (DeviceInfo device : deviceList) {
                if (udid.equals(device.getDeviceUdid())) {
                    return device;
                }
            }
            LogUtil.e(TAG, "getDeviceInfoInMiddlewareDeviceList, not found");
            return null;
        }

        @Override
        public String getHiplayDeviceUuid(String udid) {
            LogUtil.i(TAG, new String[] {ExceptionFormatter.appendToBuilder(udid, new StringBuilder("getHiplayDeviceUUID, UDID: "))});
            if (TextUtils.isEmpty(udid)) {
                return "";
            }
            // An empty udid and an unknown device both give "" rather than null, so callers must
            // test for the empty string.
            DeviceInfo deviceInfo = getDeviceInfo(udid).orElse(null);
            if (deviceInfo == null) {
                return "";
            }
            return deviceInfo.getDeviceId();
        }

        @Override
        public String getLocalUuid() {
            // Reads the live local record directly and does not take lockLocal.
            return localDeviceInfo.getDeviceId();
        }
    };

    /**
     * The local device's own record, supplied at construction and kept apart from deviceInfoMap.
     * The battery listener, getBatteryInfo and getVersionType compare ids against it before
     * falling back to the map.
     */
    private DeviceInfo localDeviceInfo;

    /**
     * Taken by getLocalDevice and getLocalDeviceDump while they read localDeviceInfo.
     */
    private final Object lockLocal = new Object();

    /**
     * Mirror of device records in the profile store. Instance writes to it are posted to the
     * Handler, so they run in order with the online and offline posts that also touch it.
     */
    private DeviceInfoToProfile mProfile;

    /**
     * Single-thread executor for battery-listener registration, whose retries sleep. It keeps
     * those sleeps off the Handler thread. clear() sets it to null.
     */
    private ExecutorService threadPool;

    /**
     * Peripherals grouped under the id of the device they belong to. The map is guarded by its own
     * monitor, separate from deviceInfoMap.
     */
    private final HashMap<String, Set<Peripheral>> peripheralMap = new HashMap<>();

    /**
     * Serializes posted work: listener broadcasts, profile writes and disconnects. Posts made from
     * one thread run in the order issued, which is why the offline posts in onlineDeviceChange are
     * delivered before the online post that follows them.
     */
    private Handler handler;

    private ReportConstructErrorType mReportConstructErrorType = DeviceInfoUtils.getReportElements();

    /**
     * The order of steps matters. The profile clear is posted before this instance can post any
     * profile insert, so the Handler runs it first and stale entries are dropped without erasing
     * new ones. The DeviceIdInterface listener exposes the registry to other components. The
     * executor is created at the end, so a running repository always has a thread pool until
     * clear().
     */
    DeviceRepository(Context context, DeviceInfo localDeviceInfo, Handler handler) {
        this.localDeviceInfo = localDeviceInfo;
        this.handler = handler;
        this.context = context;
        mProfile = new DeviceInfoToProfile(context);
        this.deviceInfoSync = new DeviceInfoSynchronize(this, this.localDeviceInfo);
        this.deviceInfoSync.registerInfoChangeListener();
        // Runs later on the Handler thread, not in the constructor, so construction does not wait
        // on the profile store.
        this.handler.post(() -> doClearProfile());
        // Unlike this class's getDeviceInfo, these getDeviceInfo callbacks return the stored
        // object itself, not a clone, so changes made through them alter the registry.
        DeviceIdInterface.initListener(new DeviceIdInterface.DeviceIdListener() {
            @Override
            public List<DeviceInfo> getAllDeviceInfo() {
                return DeviceRepository.this.getAllDeviceInfo();
            }

            @Override
            public DeviceInfo getDeviceInfo(String deviceId) {
                LogUtil.i(TAG, new String[] {ExceptionFormatter.appendToBuilder(deviceId, new StringBuilder("getDeviceInfo deviceId : "))});
                synchronized (DeviceRepository.this.deviceInfoMap) {
                    return DeviceRepository.this.deviceInfoMap.get(deviceId).orElse(null);
                }
            }

            @Override
            public String getUdidByNetworkId(String networkId) {
                synchronized (DeviceRepository.this.deviceInfoMap) {
                    // Id type 1 selects the network-id index in DoubleHashMap.get(String,int). An
                    // unknown network id gives null.
                    DeviceInfo deviceInfo = DeviceRepository.this.deviceInfoMap.get(networkId, 1);
                    if (deviceInfo == null)
                        return null;
                    return deviceInfo.getDeviceUdid();
                }
            }

            @Override
            public String getUuidByNetworkId(String networkId) {
                synchronized (DeviceRepository.this.deviceInfoMap) {
                    DeviceInfo deviceInfo = DeviceRepository.this.deviceInfoMap.get(networkId, 1);
                    if (deviceInfo == null)
                        return null;
                    return deviceInfo.getDeviceId();
                }
            }

            @Override
            public void updateDeviceInfo(DeviceInfo deviceInfo) {
                DeviceRepository.this.updateDeviceInfo(deviceInfo);
            }

            @Override
            public DeviceInfo getDeviceInfo(String id, int idType) {
                synchronized (DeviceRepository.this.deviceInfoMap) {
                    return DeviceRepository.this.deviceInfoMap.get(id, idType);
                }
            }
        });
        // The field starts null, so this branch always runs during construction. The executor
        // exists from then until clear() shuts it down.
        if (this.threadPool == null) {
            LogUtil.i(TAG, new String[] {"new ThreadPoolExecutor"});
            this.threadPool = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Hands registration to threadPool. After clear() the pool is null, so the request is logged
     * and dropped. A RejectedExecutionException from a pool that is shutting down is caught and
     * logged in the same way.
     */
    private void addBatteryListenerCallBack(String deviceid) {
        LogUtil.i(TAG, new String[] {ExceptionFormatter.appendToBuilder(deviceid, new StringBuilder("addBatteryListenerCallBack in, deviceid: "))});
        if (this.threadPool != null && !this.threadPool.isShutdown()) {
            try {
                this.threadPool.execute(() -> doAddBatteryListenerCallBack(deviceid));
            } catch (RejectedExecutionException e) {
                LogUtil.e(TAG, "addBatteryListenerCallBack error post " + e.getLocalizedMessage());
            }
            return;
        }
        LogUtil.e(TAG, "addBatteryListenerCallBack, threadPool is not available");
    }

    /**
     * Queries the groups of groupType that contain this device, appends them to addedGroups and
     * syncs the trust bit for that type. It returns true only when the bit flips. Untrusted with
     * two groups found sets trust and returns true. Trusted with none found clears trust and that
     * type's groups and returns true. Trusted with groups, or untrusted with none, returns false.
     */
    private boolean checkAndUpdateGroupInfo(DeviceInfo deviceInfo, int groupType, List<GroupInfo> addedGroups) {
        boolean isOldGroupTypeTrusted = deviceInfo.isGroupTypeTrusted(groupType);
        List<GroupInfo> groups = getGroupIdByDeviceId(deviceInfo.getDeviceUdid(), deviceInfo.getDeviceId(), groupType);
        int size = groups.size();
        String setGroupTypeTrustedMsg = "";
        if (size > 0) {
            addedGroups.addAll(groups);
            // The previous trust value is read before any change, so the returned flip flag
            // compares old against new and not new against itself.
            if (!isOldGroupTypeTrusted)
                deviceInfo.setGroupTypeTrusted(groupType);
            if (!isOldGroupTypeTrusted)
                setGroupTypeTrustedMsg = MessageJoiner.concatInt(", set groupTypeTrusted:", groupType);
            LogUtil.i(TAG, new String[] { "checkAndUpdateGroupInfo group added and previously isGroupTrusted:" + isOldGroupTypeTrusted + setGroupTypeTrustedMsg});
            return !isOldGroupTypeTrusted;
        }
        if (isOldGroupTypeTrusted) {
            deviceInfo.unsetGroupTypeTrusted(groupType);
            deviceInfo.removeGroupsOfType(groupType);
        }
        if (isOldGroupTypeTrusted)
            setGroupTypeTrustedMsg = MessageJoiner.concatInt(", unset groupTypeTrusted:", groupType);
        LogUtil.i(TAG, new String[] {"checkAndUpdateGroupInfo group removed and previously isGroupTrusted:" + isOldGroupTypeTrusted + setGroupTypeTrustedMsg});
        return isOldGroupTypeTrusted;
    }

    /**
     * Acts only when the group type is currently trusted. For type 1 on a device with wifi
     * discovery, it first forces a v0 offline, requesting bus disconnection when
     * isNonAccountTrusted() is false. It then drops the trust bit and that type's groups and posts
     * info change type 3.
     */
    private void clearAuthType(DeviceInfo deviceInfo, int groupType) {
        if (deviceInfo.isGroupTypeTrusted(groupType)) {
            LogUtil.i(TAG, new String[] {MessageJoiner.builderWithInt("clearAuthType for group type:", groupType, ", hasWifiDiscoveryType:").append(deviceInfo.hasDiscoveryType(1)).toString()});
            if (groupType == 1 && deviceInfo.hasDiscoveryType(1))
                postOfflineEnforcedForV0(deviceInfo, !deviceInfo.isNonAccountTrusted());
            deviceInfo.unsetGroupTypeTrusted(groupType);
            deviceInfo.removeGroupsOfType(groupType);
            postDeviceInfoChanged(deviceInfo.getDeviceId(), 3);
        } else {
            LogUtil.i(TAG, new String[] {"clearAuthType isGroupTypeTrused: false"});
        }
    }

    /**
     * Builds a JSON string of device attributes. Each key goes through
     * CommonUtils.putInJsonQuietly together with extJson, the parsed request. A request that fails
     * to parse becomes an empty object instead of aborting the call.
     */
    private String getExtInfo(DeviceInfo deviceInfo, String extStr) {
        JSONObject extJson = parse(extStr);
        JSONObject resultJson = new JSONObject();
        CommonUtils.putInJsonQuietly(extJson, resultJson, "DEVICE_NAME", deviceInfo
                .getDeviceName());
        // The type id byte is written as three uppercase hex digits, so 10 gives "00A".
        // Locale.ROOT keeps the digits ASCII in any locale.
        CommonUtils.putInJsonQuietly(extJson, resultJson, "DEVICE_TYPE", String.format(Locale.ROOT, "%03X",
                Byte.valueOf(deviceInfo.getDeviceTypeId())));
        CommonUtils.putInJsonQuietly(extJson, resultJson, "VERSION_TYPE", deviceInfo
                .getVersionType());
        CommonUtils.putInJsonQuietly(extJson, resultJson, "NETWORK_TYPE", getNetworkTypeList(deviceInfo));
        CommonUtils.putInJsonQuietly(extJson, resultJson, "CONN_CAP", deviceInfo
                .getCapability());
        CommonUtils.putInJsonQuietly(extJson, resultJson, "BR_MAC", deviceInfo
                .getBrMac());
        CommonUtils.putInJsonQuietly(extJson, resultJson, "BLE_MAC", deviceInfo
                .getDeviceMac());
        // IS_P2P_ENABLED is true only when capability bits 0 and 3 are both set. The
        // non-short-circuit & on booleans gives the same result as &&. IS_BLE_ENABLED reads bit 0
        // alone.
        CommonUtils.putInJsonQuietly(extJson, resultJson, "IS_P2P_ENABLED",
                Boolean.valueOf(deviceInfo
                        .getCapability(0) &
                        deviceInfo.getCapability(3)));
        CommonUtils.putInJsonQuietly(extJson, resultJson, "IS_BLE_ENABLED",
                Boolean.valueOf(deviceInfo
                        .getCapability(0)));
        CommonUtils.putInJsonQuietly(extJson, resultJson, "IS_ACCOUNT_TRUST",
                Boolean.valueOf(deviceInfo
                        .isGroupTypeTrusted(1)));
        // GROUP_INFO is skipped when the group list is null. Otherwise the list's toString is
        // written.
        if (deviceInfo.getGroupList() != null)
            CommonUtils.putInJsonQuietly(extJson, resultJson, "GROUP_INFO", deviceInfo
                    .getGroupList().toString());
        CommonUtils.putInJsonQuietly(extJson, resultJson, "ONLINE_TYPE", deviceInfo
                .getOnlineType());
        CommonUtils.putInJsonQuietly(extJson, resultJson, "CLOUD_DEVID", deviceInfo
                .getCloudDevId());
        CommonUtils.putInJsonQuietly(extJson, resultJson, "PEER_IP", deviceInfo.getDeviceIp());
        CommonUtils.putInJsonQuietly(extJson, resultJson, "ALL_ONLINE_TYPE", deviceInfo
                .getAllOnlineType());
        CommonUtils.putInJsonQuietly(extJson, resultJson, "PRODUCT_ID", deviceInfo
                .getProductId());
        return resultJson.toString();
    }

    /**
     * Fetches every group of groupType, then keeps the groups that contain the device. Membership
     * is checked by udid first and uuid second, so either id alone is enough. A null or empty
     * query result, or two null ids, gives an empty list.
     */
    private List<GroupInfo> getGroupIdByDeviceId(String deviceUdid, String deviceUuid, int groupType) {
        List<GroupInfo> groupInfoList = new ArrayList<>();
        if (deviceUdid == null && deviceUuid == null) {
            LogUtil.e(TAG, "getGroupIdByDeviceId device id is null");
            return groupInfoList;
        }
        String deviceUuidForPrint = DeviceInfoUtils.toFrontHalfStrForPrint(deviceUuid);
        LogUtil.i(TAG, new String[] { "getGroupIdByDeviceId get groups of device(uuid:" + deviceUuidForPrint + ") in " + groupType + " group" });
        JSONObject queryParams = new JSONObject();
        CommonUtils.putInJsonQuietly(queryParams, "groupType", Integer.valueOf(groupType));
        List<String> groupInfoResultList = TrustedDeviceChangeHandler.getInstance().getGroupInfo(this.context, queryParams.toString());
        // A null or empty group query is logged and yields an empty list, which
        // checkAndUpdateGroupInfo reads as "no groups" and may treat as a loss of trust.
        if (groupInfoResultList == null || groupInfoResultList.size() == 0) {
            LogUtil.w(TAG, "getGroupIdByDeviceId get group info returns empty");
            return groupInfoList;
        }
        for (String groupInfoJsonString : groupInfoResultList) {
            try {
                GroupInfo groupInfo = new GroupInfo(parse(groupInfoJsonString));
                // Entries whose GroupInfo construction throws JSONException, or that carry no
                // group id, are skipped. The remaining entries are still examined.
                if (groupInfo.getGroupId() == null) {
                    LogUtil.d(TAG, "getGroupIdByDeviceId get group id in group:" + groupInfoJsonString + " failed");
                } else if ((deviceUdid != null && TrustedDeviceChangeHandler.getInstance()
                        .checkDeviceInGroup(this.context, groupInfo
                                .getGroupId(), deviceUdid)) || (deviceUuid != null && TrustedDeviceChangeHandler.getInstance()
                        .checkDeviceInGroup(this.context, groupInfo
                                .getGroupId(), deviceUuid))) {
                    groupInfoList.add(groupInfo);
                } else {
                    LogUtil.d(TAG, "getGroupIdByDeviceId device(uuid:" + deviceUuidForPrint + ") not in group:" + DeviceInfoUtils.toFrontHalfStrForPrint(groupInfo.getGroupId()));
                }
            } catch (JSONException e) {
                LogUtil.e(TAG, "getGroupIdByDeviceId group info is invalid");
            }
        }
        LogUtil.i(TAG, new String[] {"getGroupIdByDeviceId groups are: " + GroupInfo.toSecureString(groupInfoList) + ", group type : " + groupType});
        return groupInfoList;
    }

    /**
     * Sets bits 1, 2 and 3 to match discovery types 1, 2 and 3. A device with wifi and br gives
     * {1, 3}.
     */
    private BitSet getNetworkTypeBitSet(DeviceInfo deviceInfo) {
        BitSet networkTypes = new BitSet();
        if (deviceInfo.hasDiscoveryType(1))
            networkTypes.set(1, true);
        if (deviceInfo.hasDiscoveryType(2))
            networkTypes.set(2, true);
        if (deviceInfo.hasDiscoveryType(3))
            networkTypes.set(3, true);
        return networkTypes;
    }

    /**
     * Same mapping as getNetworkTypeBitSet, as a list in ascending order, so wifi plus br gives
     * [1, 3]. This list is the NETWORK_TYPE value.
     */
    private ArrayList<Integer> getNetworkTypeList(DeviceInfo deviceInfo) {
        ArrayList<Integer> networkTypes = new ArrayList<>();
        if (deviceInfo.hasDiscoveryType(1))
            networkTypes.add(Integer.valueOf(1));
        if (deviceInfo.hasDiscoveryType(2))
            networkTypes.add(Integer.valueOf(2));
        if (deviceInfo.hasDiscoveryType(3))
            networkTypes.add(Integer.valueOf(3));
        return networkTypes;
    }

    /**
     * Collects the uuids of online records that have none of discovery types 1, 2 and 3, so any
     * discovery bits they still hold lie outside that range. Only records with a udid are visited,
     * since entrySet walks the udid index.
     */
    private List<String> getReadyToOffLineDevices() {
        List<String> deviceIdList = new ArrayList<>();
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo deviceInfo = deviceInfoEntry.getValue();
                if (deviceInfo.hasDiscoveryType(2) || deviceInfo.hasDiscoveryType(1) || deviceInfo
                        .hasDiscoveryType(3) || !deviceInfo.isDeviceOnline())
                    continue;
                LogUtil.i(TAG, new String[] { "device info: " + CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceId()) });
                deviceIdList.add(deviceInfo.getDeviceId());
            }
            return deviceIdList;
        }
    }

    /**
     * Synchronizing on the list serializes broadcasts, because RemoteCallbackList allows only one
     * beginBroadcast until finishBroadcast is called. The try wraps the whole loop, so a
     * RemoteException from one listener ends delivery to the rest of this broadcast.
     * finishBroadcast runs afterwards either way.
     */
    private void handleDeviceInfoChangedCallbackList(RemoteCallbackList<IDeviceChangeListener> deviceChangeListenerSets, String deviceId, int type) {
        synchronized (deviceChangeListenerSets) {
            int N = deviceChangeListenerSets.beginBroadcast();
            try {
                LogUtil.i(TAG, new String[] {
                        "num = " + N + " onDeviceInfoChanged v0, devId: " +
                                CommonUtils.toSecureStringDeviceID(deviceId) + " type: " + type});
                for (int i = 0; i < N; i++)
                    deviceChangeListenerSets
                            .getBroadcastItem(i).onDeviceInfoChanged(deviceId, type);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "RemoteException: " + e.getMessage());
            }
            deviceChangeListenerSets.finishBroadcast();
        }
    }

    /**
     * Calls in-process listeners directly on the current thread, which is the Handler thread when
     * reached from postOnline or postOffline. Holding the set's monitor keeps adds and removes out
     * while the loop runs.
     */
    private void handleLocalCallbackList(DeviceInfoExternal deviceInfo, Set<IDeviceChangeListenerLocal> deviceChangeListenerSets, boolean isPostOnline) {
        synchronized (deviceChangeListenerSets) {
            for (IDeviceChangeListenerLocal localCallback : deviceChangeListenerSets) {
                if (isPostOnline) {
                    localCallback.onDeviceOnline(deviceInfo);
                    LogUtil.i(TAG, new String[] { "postLocalOnline" });
                    continue;
                }
                localCallback.onDeviceOffline(deviceInfo);
                LogUtil.i(TAG, new String[] { "postLocalOffline" });
            }
        }
    }

    /**
     * Here the try sits inside the loop, so a failing listener is skipped and the remaining
     * listeners still get the online or offline event.
     */
    private void handleRemoteCallbackList(DeviceInfoExternal deviceInfo, RemoteCallbackList<IDeviceChangeListener> deviceChangeListenerSets, boolean isPostOnline) {
        synchronized (deviceChangeListenerSets) {
            int N = deviceChangeListenerSets.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    IDeviceChangeListener listener = deviceChangeListenerSets.getBroadcastItem(i);
                    if (isPostOnline) {
                        listener.onDeviceOnline(deviceInfo);
                        LogUtil.i(TAG, new String[] { "postOnline for v0" });
                        continue;
                    }
                    listener.onDeviceOffline(deviceInfo);
                    LogUtil.i(TAG, new String[] { "postOffline for v0" });
                } catch (RemoteException e) {
                    LogUtil.e(TAG, "RemoteException: " + e.getMessage());
                }
            }
            deviceChangeListenerSets.finishBroadcast();
        }
    }

    /**
     * As in the info-change broadcast, a RemoteException ends the loop for the listeners after it,
     * and finishBroadcast still runs.
     */
    private void handleRemoteNameChangedCallbackList(RemoteCallbackList<IDeviceChangeListener> deviceChangeListenerSets, String deviceId, String deviceName) {
        synchronized (deviceChangeListenerSets) {
            int N = deviceChangeListenerSets.beginBroadcast();
            try {
                for (int i = 0; i < N; i++) {
                    deviceChangeListenerSets
                            .getBroadcastItem(i).onDeviceNameChanged(deviceId, deviceName);
                    LogUtil.i(TAG, new String[] {
                            "i = " + i + " onDeviceNameChanged devId: " +
                                    DeviceInfoUtils.toFrontHalfStrForPrint(deviceId)});
                }
            } catch (RemoteException e) {
                LogUtil.e(TAG, "RemoteException: " + e.getMessage());
            }
            deviceChangeListenerSets.finishBroadcast();
        }
    }

    /**
     * v0 online events are posted only under wifi discovery (type 1), so a v0 offline is owed only
     * when that bit is present.
     */
    private boolean isNeedPostOfflineForV0(DeviceInfo deviceInfo) {
        if (deviceInfo.hasDiscoveryType(1))
            return true;
        return false;
    }

    /**
     * Treats a peer whose getSoftbusVersion() is empty, or equal to one fixed version string, as
     * the older kind. Such peers get v1 online and offline only in the cases chosen in
     * addOnlineDevice, clearDeviceInfoBitType and isNeedPostOfflineForV1. A null version counts as
     * the newer kind.
     */
    public static boolean isOnlyWlanNetworkListenerVersion(DeviceInfo deviceInfo) {
        return ("11.0.0.001".equals(deviceInfo.getSoftbusVersion()) || "".equals(deviceInfo.getSoftbusVersion()));
    }

    /**
     * Makes up to five registration attempts and sleeps 500 ms after each failure, including the
     * last. A peer that never accepts therefore costs about 2.5 s of sleep. An interrupt, such as
     * the one shutdownNow sends from clear(), ends the retries early. This runs on threadPool, so
     * the Handler never blocks on it.
     */
    private void doAddBatteryListenerCallBack(String deviceid) {
        boolean ret = false;
        try {
            BatteryChangedMonitor$Proxy proxy = new BatteryChangedMonitor$Proxy(this.context, deviceid, "");
            // Stops at the first success. ret keeps the last attempt's result for the log line.
            for (int i = 0; i < 5; i++) {
                ret = proxy.addCallback(this.batteryListener);
                if (ret) {
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "sleep exception");
                    break;
                }
            }
            String[] strArr = new String[1];
            StringBuilder sb = new StringBuilder();
            sb.append(ret ? "Success" : "Fail");
            sb.append("to add battery listener to deivce:");
            sb.append(DeviceInfoUtils.toFrontHalfStrForPrint(deviceid));
            strArr[0] = sb.toString();
            LogUtil.i(TAG, strArr);
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "addBatteryListenerCallBack error post " + e.getLocalizedMessage());
        }
    }

    /**
     * The profile entry is keyed by udid, so deletion needs only that field, while insertion
     * passes the whole record.
     */
    private void doDeleteFromProfile(DeviceInfo info) {
        this.mProfile.deleteFromProfile(info.getDeviceUdid());
    }

    /**
     * These static entry points call the private helpers synchronously on the caller's thread.
     * They do not use the Handler or executor that the instance methods post to.
     */
    static void runInsertToProfile(DeviceRepository repository, DeviceInfo info) {
        repository.doInsertToProfile(info);
    }

    static void runClearProfile(DeviceRepository repository) {
        repository.doClearProfile();
    }

    public static void runAddBatteryListenerCallBack(DeviceRepository repository, String deviceId) {
        repository.doAddBatteryListenerCallBack(deviceId);
    }

    private void doInsertToProfile(DeviceInfo info) {
        this.mProfile.insertToProfile(info);
    }

    private void doClearProfile() {
        this.mProfile.clearProfile();
    }

    /**
     * Never returns null. Malformed JSON is logged at warning level and an empty JSONObject comes
     * back, so callers see missing keys instead of handling an exception.
     */
    private JSONObject parse(String value) {
        JSONObject result = new JSONObject();
        try {
            result = new JSONObject(value);
        } catch (JSONException e) {
            LogUtil.w(TAG, ExceptionFormatter.appendException(e, new StringBuilder("parsing json occurs JSONException: ")));
        }
        return result;
    }

    /**
     * Only v0 lists receive onDeviceNameChanged. v1 listeners learn of a rename through the
     * separate info change of type 1 that callers post alongside this one.
     */
    private void postNameChanged(final String devId, final String devName) {
        try {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    handleRemoteNameChangedCallbackList(deviceChangeListenerSets, devId, devName);
                    handleRemoteNameChangedCallbackList(deviceChangeListenerPassiveSets, devId, devName);
                }
            });
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "postNameChanged error post " + e.getLocalizedMessage());
        }
    }

    /**
     * Callers build the DeviceInfoExternal before posting. At run time, v0 delivery rechecks group
     * type 1 trust on the stored record and sends nothing if the record is missing or untrusted.
     * v1 delivery also reaches local listeners and deletes the profile entry when udid is
     * non-null. informDeviceOffline runs for both versions.
     */
    private void postOffline(final DeviceInfoExternal info, final NodeBasicInfo nodeBasicInfo, final int type, final String udid) {
        try {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String safeUuid = CommonUtils.toSecureStringDeviceID(info.getDeviceId());
                    String safeUdid = CommonUtils.toSecureStringDeviceID(udid);
                    String safeNetworkId = CommonUtils.toSecureStringDeviceID(nodeBasicInfo.getNodeId());
                    LogUtil.i(TAG, new String[] {"postOffline for type: " + type + ", uuid: " + safeUuid + ", udid: " + safeUdid + ", networkid: " + safeNetworkId});
                    if (type == 3)
                        connectionCode.removeConnectionCode(info.getDeviceId(), type);
                    // The stored record is looked up again at run time, so a trust change made
                    // between posting and running decides whether v0 listeners hear of the
                    // offline.
                    if (type == LISTENER_VERSION_0) {
                        DeviceInfo deviceInfo = getDeviceInfo(info.getDeviceId()).orElse(null);
                        LogUtil.i(TAG, new String[] {"postOffline for type: " + type + ", device is " + ((deviceInfo == null) ? "null" : safeUuid)});
                        if (deviceInfo != null)
                            if (deviceInfo.isGroupTypeTrusted(1)) {
                                handleRemoteCallbackList(info, deviceChangeListenerSets, false);
                                handleRemoteCallbackList(info, deviceChangeListenerPassiveSets, false);
                            } else {
                                LogUtil.i(TAG, new String[] {"postOffline for type: " + type + ", skip this for NonAccount of uuid: " + safeUuid});
                            }
                    } else {
                        handleRemoteCallbackList(nodeBasicInfo, allDeviceChangeListenerSets, false);
                        handleRemoteCallbackList(nodeBasicInfo, allDeviceChangeListenerPassiveSets, false);
                        handleLocalCallbackList(info, deviceChangeListenerSetLocals, false);
                        if (udid != null) {
                            LogUtil.i(TAG, new String[] {MessageJoiner.appendIntAndBuild(new StringBuilder("postOffline for type: "), type, ", delete from profile")});
                            mProfile.deleteFromProfile(udid);
                        }
                    }
                    TrustedDeviceChangeHandler.getInstance().informDeviceOffline(context, info.getDeviceId());
                }
            });
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "postOffline error post " + e.getLocalizedMessage() + ", type: " + type);
        }
    }

    /**
     * v0 posts are filtered at run time by group type 1 trust on the stored record. Trust set
     * earlier by updateAuthDevice in addOnlineDevice is therefore already visible. v1 posts read
     * NodeBasicInfo from devInfo at run time, also notify local listeners, and insert the record
     * into the profile.
     */
    private void postOnline(final DeviceInfoExternal info, final DeviceInfo devInfo, final int type) {
        try {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.i(TAG, new String[] {"postOnline for type: " + type + ", uuid: " + CommonUtils.toSecureStringDeviceID(info.getDeviceId()) + ", networkid: " + CommonUtils.toSecureStringDeviceID(devInfo.getNetworkId())});
                    if (type == LISTENER_VERSION_0) {
                        DeviceInfo deviceInfo = getDeviceInfo(info.getDeviceId()).orElse(null);
                        if (deviceInfo == null || !deviceInfo.isGroupTypeTrusted(1)) {
                            LogUtil.i(TAG, new String[] {"postOnline for type: " + type + ", skip this post msg for NonAccount group of uuid: " + CommonUtils.toSecureStringDeviceID(info.getDeviceId())});
                            return;
                        }
                        handleRemoteCallbackList(info, deviceChangeListenerSets, true);
                        handleRemoteCallbackList(info, deviceChangeListenerPassiveSets, true);
                    } else {
                        NodeBasicInfo nodeInfo = devInfo.getNodeBasicInfo();
                        handleRemoteCallbackList(nodeInfo, allDeviceChangeListenerSets, true);
                        handleRemoteCallbackList(nodeInfo, allDeviceChangeListenerPassiveSets, true);
                        handleLocalCallbackList(info, deviceChangeListenerSetLocals, true);
                        mProfile.insertToProfile(devInfo);
                    }
                }
            });
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "postOnline error post " + e.getLocalizedMessage() + ", type: " + type);
        }
    }

    /**
     * Builds a new external view from id, name, type and ip only. Later changes to the record do
     * not alter a view already built.
     */
    private DeviceInfoExternal toDeviceInfoExternal(DeviceInfo deviceInfo) {
        return new DeviceInfoExternal(deviceInfo.getDeviceId(), deviceInfo
                .getDeviceName(), deviceInfo
                .getDeviceType(), deviceInfo.getDeviceIp());
    }

    /**
     * Recomputes group membership for types 1, 256, 512 and 257 and stores the combined list on
     * the record. If the peer is already type 1 trusted, or is an older-version non-PC peer, its
     * account id becomes the current user's and the local device's own type 1 groups are merged in
     * without duplicates. Any change posts info change type 3.
     */
    private void updateAuthDevice(DeviceInfo deviceInfo) {
        LogUtil.i(TAG, new String[] {MessageJoiner.appendAndBuild(deviceInfo.getDeviceId(), new StringBuilder("update auth group info of device "))});
        boolean groupInfoChanged = false;
        List<GroupInfo> groupInfoList = new ArrayList<>();
        boolean isSameAccountOrSoftBusVersionEmpty = false;
        LogUtil.d(TAG, "updateAuthDevice: deviceType " + deviceInfo.getDeviceType() + ", " +
                        "isGroupTrusted: " + deviceInfo.isGroupTypeTrusted(1) +
                ", softbusver: " + deviceInfo.getSoftbusVersion());
        if (deviceInfo.isGroupTypeTrusted(1) || (isOnlyWlanNetworkListenerVersion(deviceInfo) && !DeviceInfoUtils.isDeviceTypePC(deviceInfo.getDeviceType()))) {
            LogUtil.d(TAG, "updateAuthDevice: " + deviceInfo.toSecureString());
            deviceInfo.setAccountId(HwIdHandler.getCurUserId(false));
            isSameAccountOrSoftBusVersionEmpty = true;
        }
        // |= evaluates the right-hand call every time, so all four group types are synced even
        // after one has already reported a change.
        groupInfoChanged |= checkAndUpdateGroupInfo(deviceInfo, 1, groupInfoList);
        groupInfoChanged |= checkAndUpdateGroupInfo(deviceInfo, 256, groupInfoList);
        groupInfoChanged |= checkAndUpdateGroupInfo(deviceInfo, 512, groupInfoList);
        groupInfoChanged |= checkAndUpdateGroupInfo(deviceInfo, 257, groupInfoList);
        // In this branch, type 1 trust is set again after checkAndUpdateGroupInfo and the result
        // is marked changed. Reaching it therefore always posts info change type 3.
        if (isSameAccountOrSoftBusVersionEmpty) {
            LogUtil.d(TAG, "updateAuthDevice: isSameAccountOrSoftBusVersionEmpty true");
            List<GroupInfo> ownDeviceInGroup = getGroupIdByDeviceId(
                    localDeviceInfo.getDeviceUdid(), localDeviceInfo.getDeviceId(), 1);
            for (GroupInfo groupInfo : ownDeviceInGroup) {
                if (!groupInfoList.contains(groupInfo))
                    groupInfoList.add(groupInfo);
            }
            // Setting type 1 here reverses any clear that checkAndUpdateGroupInfo made just above
            // when no type 1 group contained the peer.
            deviceInfo.setGroupTypeTrusted(1);
            groupInfoChanged = true;
        }
        LogUtil.i(TAG, new String[] { "updateAuthDevice: isGroupInfoChanged: " + groupInfoChanged + ", group count:" + groupInfoList.size() });
        deviceInfo.setGroupList(groupInfoList);
        if (groupInfoChanged) {
            postDeviceInfoChanged(deviceInfo.getDeviceId(), 3);
        }
    }

    /**
     * Copies the new capability bits into the stored record when they differ and posts info change
     * type 2. The post runs later on the Handler, after the copy, so the profile update it
     * triggers reads the new bits. A null newDevice does nothing, which is how newDeviceDiscovered
     * calls it.
     */
    private void updateLocalCapability(DeviceInfo oldDevice, DeviceInfo newDevice) {
        if (oldDevice == null) {
            LogUtil.e(TAG, "updateLocalCapability dstInfo is null!");
            return;
        }
        if (newDevice != null) {
            if (newDevice.getCapabilityValue() != oldDevice.getCapabilityValue()) {
                LogUtil.i(TAG, new String[] {"update Capability, post device info change: " + CommonUtils.toSecureStringDeviceID(oldDevice.getDeviceId())});
                postDeviceInfoChanged(oldDevice.getDeviceId(), 2);
                oldDevice.clearCapabilities();
                oldDevice.orCapabilities(newDevice.getCapability());
            }
            LogUtil.i(TAG, new String[] {"update Capability, dst: " + oldDevice.getCapability() + ", src: " + newDevice.getCapability() + "devid: " + CommonUtils.toSecureStringDeviceID(oldDevice.getDeviceId())});
        }
    }

    /**
     * Registration, the active-flag update and the replay of online devices all happen under the
     * list's monitor, so a broadcast on this list cannot start between registration and replay.
     * The replay reaches only the new listener, on the caller's thread, and covers the set
     * returned by getRemoteDevices.
     */
    void addDeviceChangeListener(IDeviceListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (this.allDeviceChangeListenerSets) {
            boolean result = this.allDeviceChangeListenerSets.register(listener);
            this.isHaveActiveListenerV1 = (this.allDeviceChangeListenerSets.getRegisteredCallbackCount() != 0);
            LogUtil.i(TAG, new String[] {"addDeviceChangeListener " + (result ? "success" : "fail")});
            postOnline(listener);
        }
    }

    /**
     * Same as addDeviceChangeListener, but the active flag is untouched, so passive listeners do
     * not make haveActiveListener true.
     */
    void addDeviceChangeListenerPassive(IDeviceListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (this.allDeviceChangeListenerPassiveSets) {
            boolean result = this.allDeviceChangeListenerPassiveSets.register(listener);
            LogUtil.i(TAG, new String[] {"addDeviceChangeListenerPassive " + (result ? "success" : "fail")});
            postOnline(listener);
        }
    }

    /**
     * v0 registration updates isHaveActiveListenerV0 and replays only devices with wifi discovery
     * and group type 1 trust, matching what v0 broadcasts would have delivered.
     */
    void addOnDeviceChangeListener(IDeviceChangeListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (this.deviceChangeListenerSets) {
            boolean result = this.deviceChangeListenerSets.register(listener);
            this.isHaveActiveListenerV0 = (this.deviceChangeListenerSets.getRegisteredCallbackCount() != 0);
            LogUtil.i(TAG, new String[] {"addOnDeviceChangeListener " + (result ? "success" : "fail")});
            postOnline(listener);
        }
    }

    /**
     * Passive v0 registration receives the same filtered replay but does not count as an active
     * listener.
     */
    void addOnDeviceChangeListenerPassive(IDeviceChangeListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (this.deviceChangeListenerPassiveSets) {
            boolean result = this.deviceChangeListenerPassiveSets.register(listener);
            LogUtil.i(TAG, new String[] {"addOnDeviceChangeListenerPassive " + (result ? "success" : "fail")});
            postOnline(listener);
        }
    }

    /**
     * Merges a discovery report into the map and decides which events to post. isOffline starts
     * true, meaning "treat as newly online". It stays true when the network id changed, and in the
     * wifi-to-wifi branch when the ip or port moved. In the BLE/BR branch, the original value is
     * copied into isNeedPostInfoChange and then cleared. The result is that gaining a new link on an
     * already-online device posts an info change of type 2 rather than an online event. The map
     * lock is released before the second overload runs, because that overload posts callbacks and
     * queries group state.
     */
    void addOnlineDevice(DeviceInfo newInfo) {
        boolean isOffline = true;
        LogUtil.d(TAG, new String[] {"addOnlineDevice, uuid :" + CommonUtils.toSecureStringDeviceID(newInfo.getDeviceId()) + "ip: " + DeviceInfoUtils.toBehindHalfStrForPrint(newInfo.getDeviceIp()) + ", networkid: " + CommonUtils.toSecureStringDeviceID(newInfo.getNetworkId())});
        boolean isNeedPostInfoChange = false;
        boolean newWifi = newInfo.hasDiscoveryType(1);
        boolean newBr = (newInfo.hasDiscoveryType(2) | newInfo.hasDiscoveryType(3));
        // Recorded before the map lock is taken, whether or not the device is already known. The
        // report's sequence number becomes the code for link type 3.
        if (newInfo.hasDiscoveryType(3))
            this.connectionCode.addConnectionCode(newInfo.getDeviceId(), 3, newInfo.getSeqNum());
        boolean oldWifi;
        synchronized (this.deviceInfoMap) {
            DeviceInfo oldInfo = this.deviceInfoMap.get(newInfo.getDeviceId()).orElse(null);
            if (oldInfo != null && oldInfo.isDeviceOnline()) {
                LogUtil.i(TAG, new String[] {"addOnlineDevice find online device"});
                // Broadcast key and sequence are refreshed for any online match before the
                // link-type branches. Some of those branches later replace the stored object with
                // newInfo, which already carries both values.
                oldInfo.setBroadcastKey(newInfo.getBroadcastKey());
                oldInfo.setLastBroadcastSeq(newInfo.getLastBroadcastSeq());
                if (!oldInfo.getDeviceName().equals(newInfo.getDeviceName())) {
                    oldInfo.setDeviceName(newInfo.getDeviceName());
                    postNameChanged(newInfo.getDeviceId(), newInfo.getDeviceName());
                    postDeviceInfoChanged(newInfo.getDeviceId(), 1);
                }
                if (newInfo.isSelfFinding())
                    oldInfo.setSelfFinding(true);
                // recordDiscoveryType only logs the flags; it changes nothing.
                recordDiscoveryType(oldInfo, newInfo);
                oldWifi = oldInfo.hasDiscoveryType(1);
                // Types 2 and 3 are grouped together here, matching how newBr groups them for the
                // report.
                boolean oldBle = (oldInfo.hasDiscoveryType(2) | oldInfo.hasDiscoveryType(3));
                if (isNetworkIdChanged(oldInfo, newInfo)) {
                    onlineDeviceChange(oldInfo, newInfo);
                } else if (oldWifi && newWifi) {
                    // A result of 1 means the ip and port are unchanged but the account-group
                    // trust flag flipped. In that case only the group info is refreshed, and no
                    // online or offline event is posted. A result of 2 means the ip or port moved,
                    // and isOffline stays true so the device is announced online again.
                    int needPostOnLine = bothWifiDiscovered(oldInfo, newInfo);
                    if (needPostOnLine == 1) {
                        updateAuthDevice(oldInfo);
                        return;
                    }
                    if (needPostOnLine != 2) {
                        isOffline = false;
                    }
                } else {
                    // isOffline is cleared only when the report brings no type the record lacked.
                    // Old {2} with new {2,3} leaves it true, so an info change of type 2 follows.
                    // Old {2,3} with new {3} clears it, so nothing is posted.
                    if (oldBle && newBr) {
                        boolean isOldBr = oldInfo.hasDiscoveryType(3);
                        boolean isOldBle = oldInfo.hasDiscoveryType(2);
                        if ((isOldBr || !newInfo.hasDiscoveryType(3)) && (isOldBle || !newInfo.hasDiscoveryType(2))) {
                            isOffline = false;
                        }
                        bothBleDiscovered(oldInfo, newInfo);
                    } else if (oldWifi && newBr) {
                        newBleDiscovered(oldInfo, newInfo);
                    } else {
                        // The remaining cases, such as a stored ble-only record meeting a wifi
                        // report, replace the stored object with newInfo through
                        // newWifiDiscovered.
                        newWifiDiscovered(oldInfo, newInfo);
                    }
                    isNeedPostInfoChange = isOffline;
                    isOffline = false;
                }
            } else {
                // Unknown and offline records are both stored as new. oldWifi is false, so wifi in
                // the report counts as a fresh wifi discovery.
                newDeviceDiscovered(newInfo);
                oldWifi = false;
            }
        }
        // The second overload re-reads the record by id, so it sees whichever object the branches
        // above left in the map.
        addOnlineDevice(newInfo.getDeviceId(), isOffline, oldWifi, newWifi);
        if (isNeedPostInfoChange) {
            postDeviceInfoChanged(newInfo.getDeviceId(), 2);
        }
    }

    /**
     * Peripherals are grouped by the id of the device they belong to.
     */
    public void addPeripheral(Peripheral peripheral) {
        // Logged at error level even though this is a normal add. A device id not yet present gets
        // a new set. A peripheral equal to one already held is not added again, because the
        // per-device set is a HashSet.
        LogUtil.e(TAG, "addPeripheral: id: " + DeviceInfoUtils.toFrontHalfStrForPrint(peripheral.getId()) + " name: " +
                        DeviceInfoUtils.toFrontHalfStrForPrint(peripheral.getName()) +
                " type: " + DeviceInfoUtils.toFrontHalfStrForPrint(peripheral.getType()) + " devId: " +
                DeviceInfoUtils.toFrontHalfStrForPrint(peripheral.getDeviceId()));
        synchronized (this.peripheralMap) {
            String devId = peripheral.getDeviceId();
            Set<Peripheral> peripheralSet;
            if (this.peripheralMap.containsKey(devId)) {
                peripheralSet = this.peripheralMap.get(devId);
            } else {
                peripheralSet = new HashSet<>();
            }
            if (peripheralSet != null) {
                peripheralSet.add(peripheral);
                this.peripheralMap.put(devId, peripheralSet);
            }
            return;
        }
    }

    /**
     * Merges into the stored record instead of replacing it. Bits are ORed, the macs, heartbeat
     * and account id are overwritten, and the same object is put again. addOnlineDevice calls this
     * while holding the map lock.
     */
    void bothBleDiscovered(DeviceInfo oldInfo, DeviceInfo newInfo) {
        LogUtil.i(TAG, new String[] {"bothBleDiscovered"});
        oldInfo.orDiscoveryTypeBitSet(newInfo.getDiscoveryTypeBitSet());
        oldInfo.setBtMac(newInfo.getBrMac());
        oldInfo.setP2pMac(newInfo.getP2pMac());
        oldInfo.setHeartbeatTimestamp(newInfo.getHeartbeatTimestamp());
        oldInfo.setAccountId(newInfo.getAccountId());
        this.deviceInfoMap.put(oldInfo);
        updateLocalCapability(oldInfo, newInfo);
    }

    /**
     * Returns 1 only when the ip and port are unchanged but the account-group trust differs
     * between the stored and new info, and 0 when the trust is unchanged too. When the ip or port
     * moved, the old wifi link is torn down, a v0 offline is posted, and a v1 offline is also
     * posted if the peer is old-version with no links left. The new info is then merged in, and 2
     * is returned so the caller treats the device as re-discovered.
     */
    int bothWifiDiscovered(DeviceInfo oldWifiInfo, DeviceInfo newWifiInfo) {
        LogUtil.i(TAG, new String[] {"bothWifiDiscovered"});
        // With the same ip and port, the stored record is kept and only its account id is
        // refreshed. Trust false before and true in the report returns 1; equal trust returns 0.
        if (oldWifiInfo.getDeviceIp().equals(newWifiInfo.getDeviceIp()) && oldWifiInfo
                .getDevicePort() == newWifiInfo.getDevicePort()) {
            boolean old = oldWifiInfo.isGroupTypeTrusted(1);
            boolean current = newWifiInfo.isGroupTypeTrusted(1);
            oldWifiInfo.setAccountId(newWifiInfo.getAccountId());
            LogUtil.i(TAG, new String[] {"skip online the same device again, isAccountCredibleOld: " + old + ", isAccountCredibleNew: " + current});
            return (old != current) ? 1 : 0;
        }
        LogUtil.i(TAG, new String[] { "clear wifi discovery type" });
        // The wifi bit is cleared before hasAnyDiscoveryType is checked, so isP2pOffline is true
        // only for an older-version peer with no other link left.
        clearDiscoveryTypeAndNotifyLinkDown(oldWifiInfo, 1);
        postDeviceInfoChanged(oldWifiInfo.getDeviceId(), 2);
        boolean isP2pOffline = (isOnlyWlanNetworkListenerVersion(oldWifiInfo) && !oldWifiInfo.hasAnyDiscoveryType());
        postOfflineForWifi(oldWifiInfo.getDeviceIp(), true, isP2pOffline, false, 0L);
        newWifiDiscovered(oldWifiInfo, newWifiInfo);
        return 2;
    }

    /**
     * shutdownNow interrupts a running battery registration, whose sleep then breaks out. Setting
     * the pool to null makes later addBatteryListenerCallBack calls log and return. Records and
     * listeners are left in place.
     */
    void clear() {
        this.deviceInfoSync.freeHandler();
        if (this.threadPool != null) {
            LogUtil.i(TAG, new String[] { "threadPool shutdown" });
            this.threadPool.shutdownNow();
            this.threadPool = null;
        }
    }

    /**
     * Strips wifi, ble and br links from every online record as the flags ask, notifying link down
     * and posting info change type 2 for each. Dropping wifi always posts a v0 offline, and a v1
     * offline only when no link remains. Online flags are not cleared here.
     */
    void clearDeviceInfoBitType(boolean postWifiOffline, boolean postBleOffline) {
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo info = deviceInfoEntry.getValue();
                if (info.isDeviceOnline()) {
                    // Built before any bit is cleared. It holds only id, name, type and ip, so the
                    // clearing does not change it.
                    DeviceInfoExternal onlineInfo = toDeviceInfoExternal(info);
                    if (postWifiOffline && info.hasDiscoveryType(1)) {
                        clearDiscoveryTypeAndNotifyLinkDown(info, 1);
                        postDeviceInfoChanged(info.getDeviceId(), 2);
                        postOffline(onlineInfo, info.getNodeBasicInfo(), LISTENER_VERSION_0, info.getDeviceUdid());
                        if (!info.hasAnyDiscoveryType()) {
                            LogUtil.i(TAG, new String[] {"clearDeviceInfoBitType, clear wifi type, postOffline, id: " + DeviceInfoUtils.toFrontHalfStrForPrint(info.getDeviceId())});
                            postOffline(onlineInfo, info.getNodeBasicInfo(), LISTENER_VERSION_1, info.getDeviceUdid());
                        } else {
                            LogUtil.i(TAG, new String[] {"clearDeviceInfoBitType, clear wifi type, no need to postOffline, id: " + DeviceInfoUtils.toFrontHalfStrForPrint(info.getDeviceId())});
                        }
                    }
                    // Types 2 and 3 are cleared together. Each is passed through
                    // clearDiscoveryTypeAndNotifyLinkDown, so only the types actually present
                    // produce a link-down notice.
                    if (postBleOffline && (info.hasDiscoveryType(2) || info
                            .hasDiscoveryType(3))) {
                        clearDiscoveryTypeAndNotifyLinkDown(info, 2);
                        clearDiscoveryTypeAndNotifyLinkDown(info, 3);
                        postDeviceInfoChanged(info.getDeviceId(), 2);
                        if (!info.hasAnyDiscoveryType()) {
                            // Older-version peers found only over ble or br were put in the
                            // profile but never announced to v1 in addOnlineDevice. Their profile
                            // entry is removed without a v1 offline.
                            if (isOnlyWlanNetworkListenerVersion(info)) {
                                LogUtil.i(TAG, new String[] {"clearDeviceInfoBitType, clear ble/br type, no need to postOffline, id: " + DeviceInfoUtils.toFrontHalfStrForPrint(info.getDeviceId())});
                                deleteFromProfile(info);
                                continue;
                            }
                            LogUtil.i(TAG, new String[] {"clearDeviceInfoBitType, clear ble/br type, postOffline, id: " + DeviceInfoUtils.toFrontHalfStrForPrint(info.getDeviceId())});
                            postOffline(onlineInfo, info.getNodeBasicInfo(), LISTENER_VERSION_1, info.getDeviceUdid());
                            continue;
                        }
                        LogUtil.i(TAG, new String[] {"clearDeviceInfoBitType, clear ble/br type, still has other type, id: " + DeviceInfoUtils.toFrontHalfStrForPrint(info.getDeviceId())});
                    }
                }
            }
            return;
        }
    }

    /**
     * AuthManager is told only about links that were present, but the bit is cleared either way.
     * Calling this for an absent type is a logged no-op apart from the clear.
     */
    public void clearDiscoveryTypeAndNotifyLinkDown(DeviceInfo deviceInfo, int currentlyDeletingDiscoveryType) {
        if (deviceInfo.hasDiscoveryType(currentlyDeletingDiscoveryType)) {
            AuthManager.notifyLinkDown(deviceInfo, currentlyDeletingDiscoveryType);
        } else {
            LogUtil.i(TAG, new String[] {
                    "clearDiscoveryTypeAndNotifyLinkDown, has no type, id: " +
                            CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceId()
                            ) + ", type: " + currentlyDeletingDiscoveryType});
        }
        deviceInfo.setDiscoveryType(currentlyDeletingDiscoveryType, false);
    }

    /**
     * Posted so the removal runs after profile writes already queued. A null record or Handler is
     * logged and the call returns.
     */
    public void deleteFromProfile(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            LogUtil.e(TAG, "deleteFromProfile info null");
            return;
        }
        if (this.handler == null) {
            LogUtil.e(TAG, "deleteFromProfile handler null");
            return;
        }
        this.handler.post(() -> doDeleteFromProfile(deviceInfo));
    }

    /**
     * Unlike onTriggerQuitNetworking, the caller supplies the connection code. An empty id, a
     * missing local record and the local device's own id all end at the same "invalid devId" log.
     */
    void disconnectByInforming(final String devId, final int linkType, final short reason) {
        if (!TextUtils.isEmpty(devId)) {
            DeviceInfo localDeviceInfo = this.localDeviceInfo;
            if (localDeviceInfo != null && !devId.equals(localDeviceInfo.getDeviceId())) {
                LogUtil.i(TAG, new String[] {MessageJoiner.builderWithInt("disconnectByInforming: on linkType: ", linkType, ", with device: ")
                        .append(DeviceInfoUtils.toFrontHalfStrForPrint(devId)).append(", connection code: ").append(reason).toString()});
                try {
                    this.handler.post(() -> AuthManager.getInstance().onDisconnected(devId, linkType, reason));
                } catch (IllegalStateException e) {
                }
                return;
            }
        }
        LogUtil.e(TAG, "invalid devId");
    }

    /**
     * Counts online records for which isAccountTrusted holds. Only records with a udid are
     * visited, since entrySet walks the udid index.
     */
    int getAccountTrustedOnlineDeviceCount() {
        int count = 0;
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo info = deviceInfoEntry.getValue();
                if (info != null && info.isDeviceOnline() && info.isAccountTrusted())
                    count++;
            }
        }
        LogUtil.d(TAG, MessageJoiner.concatInt("getSelfFindingOnlineDeviceCount is called, and return count: ", count));
        return count;
    }

    /**
     * Returns the stored records themselves, not clones, for online devices that carry the given
     * discovery type.
     */
    List<DeviceInfo> getAllDeviceIdByType(int type) {
        List<DeviceInfo> deviceInfoList = new ArrayList<>();
        LogUtil.i(TAG, new String[] {MessageJoiner.concatInt("call getAllDeviceIdByType, type is ", type)});
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo deviceInfo = deviceInfoEntry.getValue();
                if (deviceInfo.isDeviceOnline() && deviceInfo.hasDiscoveryType(type))
                    deviceInfoList.add(deviceInfo);
            }
        }
        LogUtil.d(TAG, "getAllDevicesID is called, and return number of deviceId: " + deviceInfoList.size());
        return deviceInfoList;
    }

    /**
     * Clones every record, offline ones included. The null check covers a clone() that returns
     * null.
     */
    public List<DeviceInfo> getAllDeviceInfo() {
        List<DeviceInfo> deviceInfoList = new ArrayList<>();
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo deviceInfo = deviceInfoEntry.getValue().clone();
                if (deviceInfo != null)
                    deviceInfoList.add(deviceInfo);
            }
        }
        LogUtil.d(TAG, "getAllDeviceInfo is called, and return number of devices: " + deviceInfoList.size());
        return deviceInfoList;
    }

    /**
     * External views of online records only; offline records are logged and skipped.
     */
    List<DeviceInfoExternal> getAllDevices() {
        List<DeviceInfoExternal> deviceInfoList = new ArrayList<>();
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo deviceInfo = deviceInfoEntry.getValue();
                if (deviceInfo.isDeviceOnline()) {
                    deviceInfoList.add(toDeviceInfoExternal(deviceInfo));
                    continue;
                }
                LogUtil.i(TAG, new String[] { "Device is offline: " +
                        CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceId()) });
            }
        }
        LogUtil.d(TAG, "getAllDevices is called, and return number of devices: " + deviceInfoList.size());
        return deviceInfoList;
    }

    /**
     * Prints every record under the map lock, offline ones included, using the record's toString.
     */
    void getAllDevicesDump(PrintWriter writer) {
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo deviceInfo = deviceInfoEntry.getValue();
                writer.println(deviceInfo);
            }
        }
    }

    /**
     * Returns the udids of online records.
     */
    List<String> getAllDevicesID() {
        List<String> deviceIdList = new ArrayList<>();
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo deviceInfo = deviceInfoEntry.getValue();
                if (deviceInfo.isDeviceOnline())
                    deviceIdList.add(deviceInfo.getDeviceUdid());
            }
        }
        LogUtil.d(TAG, "getAllDevicesID is called, and return number of deviceId: " + deviceIdList.size());
        return deviceIdList;
    }

    /**
     * idType picks the field: 3 gives the udid, 1 gives the network id, and any other value gives
     * the uuid. These codes are not the ones DoubleHashMap.get(String,int) uses.
     */
    List<String> getAllDevicesIDByIdType(int idType) {
        List<String> deviceIdList = new ArrayList<>();
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo deviceInfo = deviceInfoEntry.getValue();
                if (deviceInfo.isDeviceOnline())
                    if (idType == 3) {
                        deviceIdList.add(deviceInfo.getDeviceUdid());
                    } else if (idType == 1) {
                        deviceIdList.add(deviceInfo
                                .getNetworkId());
                    } else {
                        deviceIdList.add(deviceInfo
                                .getDeviceId());
                    }
            }
        }
        LogUtil.d(TAG, "getAllDevicesIDByIdType is called, and return number of deviceId: " + deviceIdList
                .size() + ", type: " + idType);
        return deviceIdList;
    }

    /**
     * Keeps online records with wifi discovery and group type 1 trust, the same filter as
     * getAllWifiDevices.
     */
    List<BasicInfo> getAllNodeBasicInfo() {
        List<BasicInfo> nodeBasicInfoList = new ArrayList<>();
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo deviceInfo = deviceInfoEntry.getValue();
                if (deviceInfo.isDeviceOnline() && deviceInfo.hasDiscoveryType(1) && deviceInfo
                        .isGroupTypeTrusted(1))
                    nodeBasicInfoList.add(deviceInfo.getBasicInfo());
            }
        }
        LogUtil.i(TAG, new String[] { "getAllNodeBasicInfo is called, and return number of nodes: " + nodeBasicInfoList.size() });
        return nodeBasicInfoList;
    }

    /**
     * With isGetOnline false, every record is returned, offline ones included. With true, only
     * online records are returned.
     */
    List<NodeBasicInfo> getAllNodeBasicInfoWithStatus(boolean isGetOnline) {
        List<NodeBasicInfo> nodeBasicInfoList = new ArrayList<>();
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo deviceInfo = deviceInfoEntry.getValue();
                if (isGetOnline) {
                    if (deviceInfo.isDeviceOnline())
                        nodeBasicInfoList.add(deviceInfo.getNodeBasicInfo());
                    continue;
                }
                nodeBasicInfoList.add(deviceInfo.getNodeBasicInfo());
            }
        }
        LogUtil.i(TAG, new String[] {"getMlinkAllNodeBasicInfo is called, isGetOnline:" + isGetOnline + ", and return number of nodes: " + nodeBasicInfoList.size()});
        return nodeBasicInfoList;
    }

    /**
     * Returns external views under the same online, wifi and type 1 trust filter as
     * getAllNodeBasicInfo.
     */
    List<DeviceInfoExternal> getAllWifiDevices() {
        List<DeviceInfoExternal> deviceInfoList = new ArrayList<>();
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo deviceInfo = deviceInfoEntry.getValue();
                if (deviceInfo.isDeviceOnline() && deviceInfo.hasDiscoveryType(1) && deviceInfo
                        .isGroupTypeTrusted(1))
                    deviceInfoList.add(toDeviceInfoExternal(deviceInfo));
            }
        }
        LogUtil.d(TAG, "getAllWifiDevices is called, and return number of devices: " + deviceInfoList.size());
        return deviceInfoList;
    }

    /**
     * Packs level and charging into one int, with charging adding bit 8 (256). Level 80 while
     * charging gives 336, and 80 while not charging gives 80. An unknown device gives 0, the same
     * value as level 0 not charging. Remote records are read whether online or not.
     */
    int getBatteryInfo(String devId) {
        int state = 0;
        DeviceInfo info;
        if (devId.equals(this.localDeviceInfo.getDeviceId())) {
            info = this.localDeviceInfo;
        } else {
            info = this.deviceInfoMap.get(devId).orElse(null);
            if (info == null) {
                return 0;
            }
        }
        if (info.getIsCharging()) {
            state = 256;
        }
        return info.getBatteryLevel() | state;
    }

    /**
     * The lookup runs under the lock and the clone is made after it, so callers can modify the
     * result without affecting the registry. A missing device is logged and returns an empty
     * Optional.
     */
    public Optional<DeviceInfo> getDeviceInfo(String deviceId) {
        Optional<DeviceInfo> deviceInfo;
        synchronized (this.deviceInfoMap) {
            deviceInfo = this.deviceInfoMap.get(deviceId);
        }
        if (!deviceInfo.isPresent()) {
            LogUtil.e(TAG, ExceptionFormatter.appendToBuilder(deviceId, new StringBuilder("device info is null, key=")));
            return deviceInfo;
        }
        return Optional.of(deviceInfo.get().clone());
    }

    /**
     * Scans the udid-indexed records for an exact br mac match and returns the stored object
     * itself, not a copy. mac must be non-null, because equals is called on it.
     */
    public Optional<DeviceInfo> getDeviceInfoByMac(String mac) {
        synchronized (this.deviceInfoMap) {
            DeviceInfo info;
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                info = deviceInfoEntry.getValue();
                if (mac.equals(info.getBrMac()))
                    return Optional.ofNullable(info);
            }
            LogUtil.i(TAG, new String[] {"return null"});
            return Optional.empty();
        }
    }

    IDeviceInfoOperation getDeviceInfoOperation() {
        return this.deviceInfoOperation;
    }

    /**
     * Returns the udids of records that are non-account trusted, online or not.
     */
    HashSet<String> getDifferentAccountDeviceId() {
        HashSet<String> differentAccountDeviceId = new HashSet<>();
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo info = deviceInfoEntry.getValue();
                if (info.isNonAccountTrusted()) {
                    differentAccountDeviceId.add(info.getDeviceUdid());
                }
            }
            return differentAccountDeviceId;
        }
    }

    /**
     * Same filter as getAllNodeBasicInfo, but for any group type.
     */
    List<BasicInfo> getGroupNodeBasicInfo(int groupType) {
        List<BasicInfo> nodeBasicInfoList = new ArrayList<>();
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo info = deviceInfoEntry.getValue();
                if (info.isDeviceOnline() && info.hasDiscoveryType(1) && info
                        .isGroupTypeTrusted(groupType))
                    nodeBasicInfoList.add(info.getBasicInfo());
            }
        }
        LogUtil.d(TAG, "getGroupNodeBasicInfo is called, and return number of devices: " + nodeBasicInfoList.size());
        return nodeBasicInfoList;
    }

    /**
     * Builds a fresh external view of the local record under lockLocal.
     */
    DeviceInfoExternal getLocalDevice() {
        synchronized (this.lockLocal) {
            return toDeviceInfoExternal(this.localDeviceInfo);
        }
    }

    void getLocalDeviceDump(PrintWriter writer) {
        synchronized (this.lockLocal) {
            writer.println(this.localDeviceInfo);
        }
    }

    /**
     * Returns the live local record, not a copy.
     */
    DeviceInfo getLocalDeviceInfo() {
        return this.localDeviceInfo;
    }

    List<NodeBasicInfo> getMlinkAllNodeBasicInfo() {
        List<NodeBasicInfo> nodeBasicInfoList = new ArrayList<>();
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo info = deviceInfoEntry.getValue();
                if (info.isDeviceOnline())
                    nodeBasicInfoList.add(info.getNodeBasicInfo());
            }
        }
        LogUtil.i(TAG, new String[] { "getMlinkAllNodeBasicInfo is called, and return number of nodes: " + nodeBasicInfoList.size() });
        return nodeBasicInfoList;
    }

    /**
     * Resolves the id against the local instance's network id and node id first, then against the
     * registry through any index, as a clone. A null id or an unknown device gives "". reqCapType
     * is the request JSON handed to getExtInfo.
     */
    String getNodeInfo(String deviceId, String reqCapType) {
        DeviceInfo deviceInfo;
        DeviceInfo localInfo = DeviceInfo.getLocalInstance(this.context);
        if (deviceId == null) {
            LogUtil.e(TAG, "getNodeInfo, nodeId is null");
            return "";
        }
        if (deviceId.equals(localInfo.getNetworkId()) || deviceId.equals(localInfo.getNodeId())) {
            deviceInfo = localInfo;
        } else {
            deviceInfo = getDeviceInfo(deviceId).orElse(null);
        }
        if (deviceInfo == null) {
            LogUtil.w(TAG, MessageJoiner.appendAndBuild(deviceId, new StringBuilder("Error: cannot find device info:")));
            return "";
        }
        return getExtInfo(deviceInfo, reqCapType);
    }

    /**
     * Counts online records; records without a udid are not visited.
     */
    int getOnlineDeviceCount() {
        int count = 0;
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo info = deviceInfoEntry.getValue();
                if (info != null && info.isDeviceOnline())
                    count++;
            }
        }
        LogUtil.d(TAG, MessageJoiner.concatInt("getOnlineDeviceCount is called, and return count: ", count));
        return count;
    }

    /**
     * Returns clones, so callers cannot alter the stored peripherals. An unknown device id gives
     * an empty list.
     */
    List<Peripheral> getPeripherals(String devId) {
        List<Peripheral> peripherals = new ArrayList<>();
        synchronized (this.peripheralMap) {
            Set<Peripheral> peripheralSet = this.peripheralMap.get(devId);
            if (peripheralSet == null)
                return peripherals;
            for (Peripheral p : peripheralSet)
                peripherals.add(p.clone());
            return peripherals;
        }
    }

    /**
     * Returns online records except older-version peers lacking wifi discovery. The same set is
     * replayed to each newly registered v1 listener.
     */
    List<NodeBasicInfo> getRemoteDevices() {
        List<NodeBasicInfo> deviceInfoList = new ArrayList<>();
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo deviceInfo = deviceInfoEntry.getValue();
                if (deviceInfo.isDeviceOnline())
                    if (isOnlyWlanNetworkListenerVersion(deviceInfo) && !deviceInfo.hasDiscoveryType(1)) {
                        LogUtil.i(TAG, new String[] {
                                "getRemoteDevices, v0 and no wifi type, id: " +
                                        CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceId()
                                        )});
                    } else {
                        NodeBasicInfo nodeBasicInfo = deviceInfo.getNodeBasicInfo();
                        LogUtil.i(TAG, new String[] {
                                "getRemoteDevices, id: " +
                                        CommonUtils.toSecureStringDeviceID(nodeBasicInfo.getNodeId())});
                        deviceInfoList.add(nodeBasicInfo);
                    }
            }
        }
        LogUtil.d(TAG, "getRemoteDevices is called, and return number of devices: " + deviceInfoList.size());
        return deviceInfoList;
    }

    /**
     * The registry is checked first, and the local record is a fallback only when the id is absent
     * from it. Any other unknown id gives null.
     */
    String getVersionType(String devId) {
        DeviceInfo remoteInfo;
        synchronized (this.deviceInfoMap) {
            remoteInfo = this.deviceInfoMap.get(devId).orElse(null);
        }
        if (remoteInfo == null) {
            if (devId.equals(this.localDeviceInfo.getDeviceId())) {
                return this.localDeviceInfo.getVersionType();
            }
            return null;
        }
        return remoteInfo.getVersionType();
    }

    boolean hasConnectionCode(String devId, int linkType, short reason) {
        return this.connectionCode.hasConnectionCode(devId, linkType, reason);
    }

    /**
     * Takes each list's monitor in turn, never both at once. Passive lists do not count.
     */
    boolean haveActiveListener() {
        boolean needInform;
        synchronized (this.deviceChangeListenerSets) {
            needInform = this.isHaveActiveListenerV0;
        }
        synchronized (this.allDeviceChangeListenerSets) {
            needInform |= this.isHaveActiveListenerV1;
        }
        return needInform;
    }

    /**
     * Posted so the insert is ordered with other profile writes. A null record or Handler is
     * logged and the call returns.
     */
    public void insertToProfile(DeviceInfo info) {
        if (info == null) {
            LogUtil.e(TAG, "insertToProfile info null");
            return;
        }
        if (this.handler == null) {
            LogUtil.e(TAG, "insertToProfile handler null");
            return;
        }
        this.handler.post(() -> doInsertToProfile(info));
    }

    /**
     * True if any record, online or offline, still has discovery type 2.
     */
    boolean isDeviceInfoBleTypeOn() {
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                if (deviceInfoEntry.getValue()
                        .hasDiscoveryType(2))
                    return true;
            }
            return false;
        }
    }

    /**
     * Rejects stale offline messages. With a stored sequence of 10, a message with 9 is ignored
     * and one with 10 or 11 proceeds. Null records and records already offline are rejected as
     * well.
     */
    boolean isDeviceInfoValid(DeviceInfo deviceInfo, long seqNum) {
        if (deviceInfo == null) {
            LogUtil.e(TAG, "device info is null");
            return false;
        }
        if (!deviceInfo.isDeviceOnline()) {
            LogUtil.e(TAG, "device is already offline");
            return false;
        }
        if (deviceInfo.getSeqNum() > seqNum) {
            LogUtil.d(TAG, MessageJoiner.concatLong("ignore expired offline msg, seqNum: ", seqNum));
            return false;
        }
        return true;
    }

    boolean isDeviceInfoWifiTypeOn() {
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                if (deviceInfoEntry.getValue()
                        .hasDiscoveryType(1))
                    return true;
            }
            return false;
        }
    }

    /**
     * Newer-version peers always owe a v1 offline. Older-version peers owe one only while they
     * have wifi discovery, matching when addOnlineDevice sent them a v1 online.
     */
    boolean isNeedPostOfflineForV1(DeviceInfo deviceInfo) {
        if (!isOnlyWlanNetworkListenerVersion(deviceInfo))
            return true;
        if (deviceInfo.hasDiscoveryType(1))
            return true;
        return false;
    }

    /**
     * Null-aware comparison. Both null counts as unchanged, old null with a new value counts as
     * changed, and old "A" with new null also counts as changed.
     */
    boolean isNetworkIdChanged(DeviceInfo curInfo, DeviceInfo newInfo) {
        if (curInfo.getNetworkId() == null) {
            if (newInfo.getNetworkId() == null) {
                return false;
            }
            LogUtil.i(TAG, new String[] { "network id changed, old null, new: " +
                    CommonUtils.toSecureStringDeviceID(newInfo.getNetworkId()) });
            return true;
        }
        if (!curInfo.getNetworkId().equals(newInfo.getNetworkId())) {
            LogUtil.i(TAG, new String[] { "network id changed, old: " +
                    CommonUtils.toSecureStringDeviceID(curInfo.getNetworkId()) + ", new: " +
                    CommonUtils.toSecureStringDeviceID(newInfo.getNetworkId()) });
            return true;
        }
        return false;
    }

    /**
     * Adds database records whose udid the registry lacks. Records already present win, so stored
     * data never overwrites live state. A loaded record with an empty udid is indexed under its
     * other ids but is skipped by every entrySet walk.
     */
    public void loadDifferentAccountDevice() {
        List<DeviceInfo> deviceInfoList = (new DbOpenHelper(
                CommonUtils.getCredentialEncryptedContext(this.context))).queryAllDeviceId();
        synchronized (this.deviceInfoMap) {
            for (DeviceInfo deviceInfo : deviceInfoList) {
                if (this.deviceInfoMap.udidMap.containsKey(deviceInfo.getDeviceUdid()))
                    continue;
                this.deviceInfoMap.put(deviceInfo);
                LogUtil.i(TAG, new String[] {"load from db " + deviceInfo.toSecureString()});
            }
        }
    }

    /**
     * Merges the report into the stored record. For an older-version peer whose uuid equals its
     * udid, the record is re-keyed with the report's udid and the profile is written again,
     * because the profile is keyed by udid.
     */
    void newBleDiscovered(DeviceInfo oldInfo, DeviceInfo newInfo) {
        boolean isNeedNotifyProfile = false;
        LogUtil.i(TAG, new String[] { "newBleDiscovered, isNeedNotifyProfile: false" });
        recordDiscoveryType(oldInfo, newInfo);
        oldInfo.orDiscoveryTypeBitSet(newInfo.getDiscoveryTypeBitSet());
        recordDiscoveryType(oldInfo, newInfo);
        oldInfo.setBtMac(newInfo.getBrMac());
        oldInfo.setP2pMac(newInfo.getP2pMac());
        oldInfo.setHeartbeatTimestamp(newInfo.getHeartbeatTimestamp());
        oldInfo.setAccountId(newInfo.getAccountId());
        if ("".equals(oldInfo.getSoftbusVersion()) && oldInfo.getDeviceId() != null && oldInfo.getDeviceId().equals(oldInfo.getDeviceUdid())) {
            LogUtil.i(TAG, new String[] { "newBleDiscovered, old version, oldInfo udid is: " +
                    CommonUtils.toSecureStringDeviceID(oldInfo.getDeviceUdid()) + ", use newInfo udid: " +
                    CommonUtils.toSecureStringDeviceID(newInfo.getDeviceUdid()) });
            // The removal has to come before setDeviceUdid, because DoubleHashMap.remove finds the
            // entry by its current key. The put below then indexes the record under the new udid.
            this.deviceInfoMap.remove(oldInfo.getDeviceId());
            oldInfo.setDeviceUdid(newInfo.getDeviceUdid());
            isNeedNotifyProfile = true;
        }
        this.deviceInfoMap.put(oldInfo);
        updateLocalCapability(oldInfo, newInfo);
        if (isNeedNotifyProfile)
            insertToProfile(oldInfo);
    }

    /**
     * Stores the report as received. put first drops any record under the same udid, which is how
     * an offline record is replaced.
     */
    void newDeviceDiscovered(DeviceInfo newInfo) {
        LogUtil.i(TAG, new String[] { "newDeviceDiscovered" });
        recordDiscoveryType(null, newInfo);
        updateLocalCapability(newInfo, null);
        this.deviceInfoMap.put(newInfo);
    }

    /**
     * The report replaces the stored record. It inherits the stored discovery bits, and also the
     * stored br mac when its own is empty.
     */
    void newWifiDiscovered(DeviceInfo oldInfo, DeviceInfo newInfo) {
        LogUtil.i(TAG, new String[] { "newWifiDiscovered" });
        recordDiscoveryType(oldInfo, newInfo);
        newInfo.orDiscoveryTypeBitSet(oldInfo.getDiscoveryTypeBitSet());
        if (TextUtils.isEmpty(newInfo.getBrMac())) {
            newInfo.setBtMac(oldInfo.getBrMac());
            LogUtil.i(TAG, new String[] {
                    "newWifiDiscovered, new info brmac null, use old info mac: " + CommonUtils.toSecureStringMAC(oldInfo.getBrMac())});
        } else {
            LogUtil.i(TAG, new String[] {"newWifiDiscovered, new info brmac: " + CommonUtils.toSecureStringMAC(newInfo.getBrMac())});
        }
        // For an older-version stored peer whose report has uuid equal to udid, the stored udid is
        // kept and the old entry is removed first. Otherwise put removes only by the report's
        // udid.
        if ("".equals(oldInfo.getSoftbusVersion()) && newInfo.getDeviceId() != null && newInfo
                .getDeviceId().equals(newInfo.getDeviceUdid())) {
            LogUtil.i(TAG, new String[] { "newWifiDiscovered, old version, newInfo udid is: " +
                    CommonUtils.toSecureStringDeviceID(newInfo.getDeviceUdid()) + ", but use oldInfo udid: " +
                    CommonUtils.toSecureStringDeviceID(oldInfo.getDeviceUdid()) });
            synchronized (this.deviceInfoMap) {
                this.deviceInfoMap.remove(oldInfo.getDeviceId());
            }
            newInfo.setDeviceUdid(oldInfo.getDeviceUdid());
        }
        recordDiscoveryType(oldInfo, newInfo);
        this.deviceInfoMap.put(newInfo);
    }

    /**
     * Sends the type as msg.what to the deviceInfoSync Handler. The battery listener uses 2 for
     * name, 3 for battery and 4 for screen.
     */
    void notifyDeviceInfoChange(int type) {
        Handler handler = this.deviceInfoSync.getHandler();
        Message msg = this.handler.obtainMessage();
        msg.what = type;
        handler.sendMessage(msg);
    }

    /**
     * Synchronous counterpart of postDeviceInfoChanged. All four lists are called on the caller's
     * thread, and v1 lists get deviceId unchanged with the type converted by
     * DeviceInfoType.fromInt. There is no online check and no profile update.
     */
    public void notifyDeviceInfoChanged(String deviceId, int type) {
        LogUtil.e(TAG, MessageJoiner.concatInt("notifyDeviceInfoChanged type ", type));
        handleDeviceInfoChangedCallbackList(this.deviceChangeListenerSets, deviceId, type);
        handleDeviceInfoChangedCallbackList(this.deviceChangeListenerPassiveSets, deviceId, type);
        handleDeviceInfoChangedCallbackList(this.allDeviceChangeListenerSets, deviceId, DeviceInfoType.fromInt(type));
        handleDeviceInfoChangedCallbackList(this.allDeviceChangeListenerPassiveSets, deviceId, DeviceInfoType.fromInt(type));
    }

    /**
     * Sends link down for each present type: 1 wifi, 2 ble, 3 br. The bits are not cleared here.
     */
    void notifyLinkDownByDeviceInfo(DeviceInfo deviceInfo) {
        if (deviceInfo.hasDiscoveryType(1)) {
            LogUtil.i(TAG, new String[] { "notifyLinkDownByDeviceInfo, wifi, id: " +
                    CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceId()
                    ) });
            AuthManager.notifyLinkDown(deviceInfo, 1);
        }
        if (deviceInfo.hasDiscoveryType(2)) {
            LogUtil.i(TAG, new String[] { "notifyLinkDownByDeviceInfo, ble, id: " +
                    CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceId()
                    ) });
            AuthManager.notifyLinkDown(deviceInfo, 2);
        }
        if (deviceInfo.hasDiscoveryType(3)) {
            LogUtil.i(TAG, new String[] { "notifyLinkDownByDeviceInfo, br, id: " +
                    CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceId()
                    ) });
            AuthManager.notifyLinkDown(deviceInfo, 3);
        }
    }

    /**
     * Posts info change type 1 under the local uuid. A null or empty id is skipped.
     */
    public void onNodeIdChanged() {
        LogUtil.i(TAG, new String[] { "local node id is changed" });
        String localnodeId = this.localDeviceInfo.getDeviceId();
        if (localnodeId != null && !localnodeId.isEmpty())
            postDeviceInfoChanged(localnodeId, 1);
    }

    /**
     * Handles a known online peer that reappears with a new network id. Its br auth connection is
     * dropped with code 0, link down goes out for each present type, and v0 and v1 offline are
     * posted for the old identity. The new record then replaces it, with merged bits and the
     * stored br mac kept when the report has none.
     */
    void onlineDeviceChange(DeviceInfo curInfo, DeviceInfo info) {
        DeviceInfoExternal deviceInfo = toDeviceInfoExternal(curInfo);
        String curDeviceId = curInfo.getDeviceId();
        LogUtil.i(TAG, new String[] { "networkid changed, remove br commonAuthConn" });
        AuthManager.getInstance().onDisconnected(curDeviceId, 3, 0L);
        notifyLinkDownByDeviceInfo(curInfo);
        postOffline(deviceInfo, curInfo.getNodeBasicInfo(), LISTENER_VERSION_0, curInfo.getDeviceUdid());
        postOffline(deviceInfo, curInfo
                .getNodeBasicInfo(), 1, curInfo
                .getDeviceUdid());
        info.orDiscoveryTypeBitSet(curInfo.getDiscoveryTypeBitSet());
        if (TextUtils.isEmpty(info.getBrMac())) {
            info.setBtMac(curInfo.getBrMac());
            LogUtil.i(TAG, new String[] {
                    "onlineDeviceChange, new info brmac null, use old info mac: " + CommonUtils.toSecureStringMAC(curInfo.getBrMac())});
        } else {
            LogUtil.i(TAG, new String[] {"onlineDeviceChange, new info brmac: " + CommonUtils.toSecureStringMAC(info.getBrMac())});
        }
        if ("".equals(curInfo.getSoftbusVersion()) && info.getDeviceId() != null && info.getDeviceId()
                .equals(info.getDeviceUdid())) {
            LogUtil.i(TAG, new String[] { "onlineDeviceChange, old version, newInfo udid is: " +
                    CommonUtils.toSecureStringDeviceID(info.getDeviceUdid()) + ", but use oldInfo udid: " +
                    CommonUtils.toSecureStringDeviceID(curInfo.getDeviceUdid()) });
            this.deviceInfoMap.remove(curInfo.getDeviceId());
            info.setDeviceUdid(curInfo.getDeviceUdid());
        }
        this.deviceInfoMap.put(info);
    }

    /**
     * Works on snapshots: getAllDevices lists online devices, and each is re-read as a clone. It
     * depends on records still holding their bits and online state, which is why removeAllDevice
     * calls it before setAllDeviceOffline.
     */
    void postAllDeviceOffline() {
        List<DeviceInfoExternal> allDeviceList = getAllDevices();
        if (allDeviceList == null)
            return;
        for (DeviceInfoExternal deviceInfo : allDeviceList) {
            LogUtil.i(TAG, new String[] { "postAllDeviceOffline: " + deviceInfo.getDeviceId() });
            DeviceInfo storedInfo = getDeviceInfo(deviceInfo.getDeviceId()).orElse(null);
            if (storedInfo == null)
                continue;
            if (isNeedPostOfflineForV0(storedInfo))
                postOffline(deviceInfo, storedInfo
                        .getNodeBasicInfo(), LISTENER_VERSION_0, storedInfo
                        .getDeviceUdid());
            if (isNeedPostOfflineForV1(storedInfo))
                postOffline(deviceInfo, storedInfo
                        .getNodeBasicInfo(), LISTENER_VERSION_1, storedInfo
                        .getDeviceUdid());
        }
    }

    /**
     * Resolved on the Handler at run time. A remote rename posting type 1 refreshes the profile,
     * v0 lists get (id, 1), and v1 lists get the peer's network id with DeviceInfoType.fromInt(1).
     * An unknown or offline remote record drops the event.
     */
    void postDeviceInfoChanged(final String devId, final int type) {
        LogUtil.i(TAG, new String[] {
                "postDeviceInfoChanged, devId: " +
                        CommonUtils.toSecureStringDeviceID(devId) + ", type: " + type});
        try {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceInfo localDevice = DeviceInfo.getLocalInstance(DeviceRepository.this.context);
                    String networkId;
                    if (localDevice.getNodeId().equals(devId) || localDevice
                            .getDeviceIp().equals(devId)) {
                        networkId = localDevice.getNetworkId();
                        LogUtil.i(TAG, new String[] {
                                "postDeviceInfoChanged, local device, type: " + type + ", networkId: " +
                                        CommonUtils.toSecureStringDeviceID(networkId)});
                    } else {
                        DeviceInfo it = DeviceRepository.this.deviceInfoMap.get(devId).orElse(null);
                        if (it == null || !it.isDeviceOnline()) {
                            LogUtil.i(TAG, new String[] {
                                    "postDeviceInfoChanged, device is not online: " +
                                            CommonUtils.toSecureStringDeviceID(devId) + ", type: " +
                                            type});
                            return;
                        }
                        // The profile is refreshed only for types 1 and 2, which callers use for
                        // name and link or capability changes. Type 3 group changes leave it
                        // alone.
                        if (type == 2 || type == 1)
                            DeviceRepository.this.mProfile.updateProfile(it);
                        networkId = it.getNetworkId();
                        LogUtil.i(TAG, new String[] {
                                "postDeviceInfoChanged, networkId: " +
                                        CommonUtils.toSecureStringDeviceID(networkId) + ", type: " +
                                        type});
                    }
                    DeviceRepository.this.handleDeviceInfoChangedCallbackList(DeviceRepository.this.deviceChangeListenerSets, devId, type);
                    DeviceRepository.this.handleDeviceInfoChangedCallbackList(DeviceRepository.this.deviceChangeListenerPassiveSets, devId, type);
                    DeviceRepository.this.handleDeviceInfoChangedCallbackList(DeviceRepository.this.allDeviceChangeListenerSets, networkId, DeviceInfoType.fromInt(type));
                    DeviceRepository.this.handleDeviceInfoChangedCallbackList(DeviceRepository.this.allDeviceChangeListenerPassiveSets, networkId, DeviceInfoType.fromInt(type));
                }
            });
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "postDeviceInfoChanged error post " + e.getLocalizedMessage());
        }
    }

    /**
     * Sends a v0 offline without the trust check postOffline makes. clearAuthType calls this
     * before unsetting trust, and a run-time trust check would already see the trust gone. With
     * ifDisconnectBus set, it first reports the type 1 link as down to BusManager.
     */
    void postOfflineEnforcedForV0(final DeviceInfo devInfo, final boolean ifDisconnectBus) {
        final DeviceInfoExternal deviceInfo = toDeviceInfoExternal(devInfo);
        try {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.i(TAG, new String[] {"postOffline enforcibly for v0, uuid: " + CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceId()) + "busFlag:" + ifDisconnectBus});
                    if (ifDisconnectBus)
                        BusManager.onLinkChanged(devInfo.getNetworkId(), deviceInfo
                                .getDeviceId(), devInfo.getDeviceUdid(), 1, false);
                    handleRemoteCallbackList(deviceInfo, deviceChangeListenerSets, false);
                    handleRemoteCallbackList(deviceInfo, deviceChangeListenerPassiveSets, false);
                    TrustedDeviceChangeHandler.getInstance().informDeviceOffline(context, deviceInfo
                            .getDeviceId());
                }
            });
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "postOffline enforcibly for v0 error post " + e.getLocalizedMessage());
        }
    }

    /**
     * devIp is resolved through every index, with ip second in the lookup order. With isSeqLow
     * set, a message older than the stored sequence is ignored, so stored 12 against message 11
     * skips it. Only posts are made; the online state and bits stay unchanged.
     */
    void postOfflineForWifi(String devIp, boolean isNeedFixOfflineForV0, boolean isNeedFixOfflineForV1, boolean isSeqLow, long seqNum) {
        DeviceInfoExternal deviceInfo;
        NodeBasicInfo nodeInfo;
        String udid;
        synchronized (this.deviceInfoMap) {
            DeviceInfo info = this.deviceInfoMap.get(devIp).orElse(null);
            if (info == null || !info.isDeviceOnline())
                return;
            if (isSeqLow && info.getSeqNum() > seqNum) {
                LogUtil.d(TAG, "postOfflineForWifi, received expired offline msg, ignore");
                return;
            }
            deviceInfo = toDeviceInfoExternal(info);
            nodeInfo = info.getNodeBasicInfo();
            udid = info.getDeviceUdid();
        }
        LogUtil.i(TAG, new String[] {
                "postOfflineForWifi, postOffline, " +
                        (isSeqLow ? MessageJoiner.concatLong("seqNum:", seqNum) : "") + ", flagV0: " +
                        isNeedFixOfflineForV0 + ", flagV1: " +
                        isNeedFixOfflineForV1 + ", id:" +
                        CommonUtils.toSecureStringDeviceID(devIp)});
        if (isNeedFixOfflineForV0)
            postOffline(deviceInfo, nodeInfo, LISTENER_VERSION_0, udid);
        if (isNeedFixOfflineForV1)
            postOffline(deviceInfo, nodeInfo, LISTENER_VERSION_1, udid);
    }

    /**
     * Acts only for link type 3. The stored connection code is sent to deviceInfoSync as the
     * sequence value, with message kind 5.
     */
    void postQuitNetworkingInform(String deviceId, int type) {
        if (type != 3) {
            LogUtil.i(TAG, new String[] {"wifi and BLE networking have no a long connection by conforming disconnection"});
            return;
        }
        long seqNum = this.connectionCode.getConnectionCode(deviceId, type);
        this.deviceInfoSync.sendDirectDeviceInfo(deviceId, type, 5, seqNum);
    }

    /**
     * Diagnostic only: it logs the wifi, ble and br flags of both records, treating a null record
     * as all false, and changes nothing.
     */
    void recordDiscoveryType(DeviceInfo oldInfo, DeviceInfo newInfo) {
        boolean oldWifiFlag, oldBleFlag, oldBrFlag, newWifiFlag, newBleFlag, newBrFlag;
        if (oldInfo != null) {
            oldWifiFlag = oldInfo.hasDiscoveryType(1);
            oldBleFlag = oldInfo.hasDiscoveryType(2);
            oldBrFlag = oldInfo.hasDiscoveryType(3);
        } else {
            LogUtil.i(TAG, new String[] { "recordDiscoveryType, oldInfo is null" });
            oldWifiFlag = oldBleFlag = oldBrFlag = false;
        }
        if (newInfo != null) {
            newWifiFlag = newInfo.hasDiscoveryType(1);
            newBleFlag = newInfo.hasDiscoveryType(2);
            newBrFlag = newInfo.hasDiscoveryType(3);
        } else {
            LogUtil.i(TAG, new String[] { "recordDiscoveryType, newInfo is null" });
            newWifiFlag = newBleFlag = newBrFlag = false;
        }
        LogUtil.i(TAG, new String[] { "recordDiscoveryType, oldWifiFlag: " + oldWifiFlag + ", oldBleFlag: " + oldBleFlag + ", oldBrFlag: " + oldBrFlag + ", newWifiFlag: " + newWifiFlag + ", newBleFlag: " + newBleFlag + ", newBrFlag: " + newBrFlag });
    }

    /**
     * Registers the same battery listener with the local monitor. Its callbacks then take the
     * local-id branches when devId matches localDeviceInfo.
     */
    boolean regLocalDeviceInfoChangedCallBack() {
        boolean ret = BatteryChangedMonitor.addCallback(this.batteryListener);
        LogUtil.i(TAG, new String[] {((ret) ? "Success" : "Fail") + "to add local battery listener"});
        return ret;
    }

    /**
     * The order matters. Offline posts must be built while records are still online and carry
     * their bits, and only then are the flags and peripherals cleared.
     */
    void removeAllDevice() {
        postAllDeviceOffline();
        setAllDeviceOffline();
        removePeripheralMap();
    }

    /**
     * DoubleHashMap.remove looks the key up in the udid index and then the uuid index, so this
     * accepts a udid or a uuid but not a network id or ip.
     */
    void removeDevice(String deviceId) {
        LogUtil.i(TAG, new String[] {ExceptionFormatter.appendToBuilder(deviceId, new StringBuilder("removeDevice "))});
        synchronized (this.deviceInfoMap) {
            this.deviceInfoMap.remove(deviceId);
        }
    }

    /**
     * The active flag is recomputed from the registered count, so removing an unknown listener
     * leaves it correct.
     */
    void removeDeviceChangeListener(IDeviceListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (this.allDeviceChangeListenerSets) {
            boolean result = this.allDeviceChangeListenerSets.unregister(listener);
            this.isHaveActiveListenerV1 = (this.allDeviceChangeListenerSets.getRegisteredCallbackCount() != 0);
            LogUtil.i(TAG, new String[] {"removeDeviceChangeListener " + (result ? "success" : "fail")});
        }
    }

    void removeDeviceChangeListenerPassive(IDeviceListener listener) {
        if (listener == null)
            return;
        synchronized (this.allDeviceChangeListenerPassiveSets) {
            boolean result = this.allDeviceChangeListenerPassiveSets.unregister(listener);
            LogUtil.i(TAG, new String[] {"removeDeviceChangeListenerPassive " + (result ? "success" : "fail")});
        }
    }

    void removeOnDeviceChangeListener(IDeviceChangeListener listener) {
        if (listener == null)
            return;
        synchronized (this.deviceChangeListenerSets) {
            boolean result = this.deviceChangeListenerSets.unregister(listener);
            this.isHaveActiveListenerV0 = (this.deviceChangeListenerSets.getRegisteredCallbackCount() != 0);
            LogUtil.i(TAG, new String[] {"removeOnDeviceChangeListener " + (result ? "success" : "fail")});
        }
    }

    void removeOnDeviceChangeListenerPassive(IDeviceChangeListener listener) {
        if (listener == null)
            return;
        synchronized (this.deviceChangeListenerPassiveSets) {
            boolean result = this.deviceChangeListenerPassiveSets.unregister(listener);
            LogUtil.i(TAG, new String[] {"removeOnDeviceChangeListenerPassive " + (result ? "success" : "fail")});
        }
    }

    /**
     * An emptied per-device set stays in the map. An unknown device id or peripheral is ignored.
     */
    public void removePeripheral(Peripheral peripheral) {
        synchronized (this.peripheralMap) {
            String devId = peripheral.getDeviceId();
            if (this.peripheralMap.containsKey(devId)) {
                Set<Peripheral> peripheralSet = this.peripheralMap.get(devId);
                if (peripheralSet == null)
                    return;
                peripheralSet.remove(peripheral);
            }
            return;
        }
    }

    void removePeripheralMap() {
        synchronized (this.peripheralMap) {
            this.peripheralMap.clear();
        }
    }

    /**
     * Devices whose bits are all outside types 1 to 3 are taken offline silently. No listener is
     * told; only the control bus is cleared.
     */
    void removeSpecificDevice() {
        List<String> readyToOffLineList = getReadyToOffLineDevices();
        if (readyToOffLineList == null)
            return;
        for (String deviceId : readyToOffLineList) {
            LogUtil.i(TAG, new String[] { ExceptionFormatter.appendToBuilder(deviceId, new StringBuilder("remove device: ")) });
            setDeviceOffline(deviceId);
        }
    }

    /**
     * Removal by partner id runs over all seven indexes under the map lock.
     */
    void removeThirdDevice(String partnerId) {
        LogUtil.i(TAG, new String[] { MessageJoiner.concatString("removeThirdDevice partnerId:", partnerId) });
        synchronized (this.deviceInfoMap) {
            this.deviceInfoMap.removeWithPartnerId(partnerId);
        }
    }

    /**
     * Removes one connection type from every online record. Records left with no type go offline
     * using their own sequence number, so the staleness check passes, and only v1 listeners are
     * told.
     */
    public void setAllDevOffline(int connectType) {
        LogUtil.i(TAG, new String[] {MessageJoiner.concatInt("setAllDevOffline connectType:", connectType)});
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo deviceInfo = deviceInfoEntry.getValue();
                if (deviceInfo == null || !deviceInfo.isDeviceOnline()) {
                    LogUtil.e(TAG, "device info is null or device is offline");
                    continue;
                }
                // Type 7 on a record with a session port above 0 also clears type 14.
                // setDeviceOffline below takes the map lock again, which is reentrant for this
                // thread.
                deviceInfo.setDiscoveryType(connectType, false);
                if (connectType == 7 && deviceInfo
                        .getSessionPort() > 0)
                    deviceInfo.setDiscoveryType(14, false);
                if (deviceInfo.hasAnyDiscoveryType()) {
                    LogUtil.d(TAG, "there is other connection, no need to offline");
                    continue;
                }
                long seqNum = deviceInfo.getSeqNum();
                setDeviceOffline(deviceInfo
                        .getDeviceUdid(), seqNum, false, true);
            }
        }
    }

    /**
     * Marks every record offline and clears the listed discovery types, but keeps the records in
     * the map. Nothing is posted, so callers announce offline first.
     */
    void setAllDeviceOffline() {
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo deviceInfo = deviceInfoEntry.getValue();
                LogUtil.i(TAG, new String[] { "SetAllDeviceOffline: setDeviceOnline:false" +
                        CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceId()) });
                deviceInfo.setDeviceOnline(false);
                deviceInfo.setDiscoveryType(1, false);
                deviceInfo.setDiscoveryType(2, false);
                deviceInfo.setDiscoveryType(3, false);
                deviceInfo.setDiscoveryType(6, false);
                deviceInfo.setDiscoveryType(7, false);
                deviceInfo.setDiscoveryType(8, false);
                deviceInfo.setDiscoveryType(9, false);
                deviceInfo.setDiscoveryType(14, false);
            }
        }
    }

    /**
     * Applied only to a known online record. Unknown and offline records are logged at warning
     * level.
     */
    void setBatteryInfo(String deviceId, int level, boolean isCharging) {
        LogUtil.i(TAG, new String[] {
                "RemoteBattery: " + CommonUtils.toSecureStringDeviceID(deviceId) + " level: " + level + ", isCharging: " +
                        isCharging});
        synchronized (this.deviceInfoMap) {
            DeviceInfo deviceInfo = this.deviceInfoMap.get(deviceId).orElse(null);
            if (deviceInfo == null) {
                LogUtil.w(TAG, "device info null " + CommonUtils.toSecureStringDeviceID(deviceId));
            } else if (!deviceInfo.isDeviceOnline()) {
                LogUtil.w(TAG, "device offline " + CommonUtils.toSecureStringDeviceID(deviceId));
            } else {
                deviceInfo.setBatteryInfo(level, isCharging);
            }
        }
    }

    /**
     * Looks the device up by any id, clears one connection type and posts info change type 2
     * before checking for remaining links. For an offline record the post is dropped at run time,
     * and setDeviceOffline rejects it.
     */
    public void setDevOffline(String deviceId, int connType) {
        DeviceInfo deviceInfo;
        synchronized (this.deviceInfoMap) {
            deviceInfo = this.deviceInfoMap.get(deviceId).orElse(null);
        }
        if (deviceInfo == null) {
            LogUtil.e(TAG, "setDevOffline, device is null");
            return;
        }
        deviceInfo.setDiscoveryType(connType, false);
        if (connType == 7 &&
                deviceInfo.getSessionPort() > 0)
            deviceInfo.setDiscoveryType(14, false);
        postDeviceInfoChanged(deviceInfo.getDeviceId(), 2);
        if (deviceInfo.hasAnyDiscoveryType()) {
            LogUtil.d(TAG, "there is other connection, no need to offline");
            return;
        }
        setDeviceOffline(deviceId, deviceInfo.getSeqNum(), false, true);
    }

    /**
     * Updated whether the device is online or not. An unknown id is a no-op.
     */
    void setDeviceHeartbeat(String deviceId, long heartbeatTimestamp) {
        synchronized (this.deviceInfoMap) {
            (this.deviceInfoMap.get(deviceId)).ifPresent(deviceInfo -> deviceInfo.setHeartbeatTimestamp(heartbeatTimestamp));
        }
    }

    /**
     * Name comparison is case-sensitive. deviceName must be non-null, because equals is called on
     * it.
     */
    boolean setDeviceName(String devId, String deviceName) {
        synchronized (this.deviceInfoMap) {
            DeviceInfo deviceInfo = this.deviceInfoMap.get(devId).orElse(null);
            if (deviceInfo == null) {
                LogUtil.i(TAG, new String[] {"Device name get info null, devId: " + DeviceInfoUtils.toFrontHalfStrForPrint(devId)});
                return false;
            }
            if (!deviceInfo.isDeviceOnline()) {
                LogUtil.i(TAG, new String[] {"Device name info ignored, name: " + deviceName + " devId: " +
                        DeviceInfoUtils.toFrontHalfStrForPrint(devId)});
                return false;
            }
            if (deviceName.equals(deviceInfo.getDeviceName())) {
                LogUtil.i(TAG, new String[] {
                        "remote device name has no change."});
            } else {
                deviceInfo.setDeviceName(deviceName);
                postNameChanged(devId, deviceName);
                postDeviceInfoChanged(devId, 1);
                LogUtil.i(TAG, new String[] {
                        "remote device id: " + DeviceInfoUtils.toFrontHalfStrForPrint(devId) +
                                " name: " + deviceName});
            }
            return true;
        }
    }

    /**
     * The record is updated and the values for posting are captured under the lock. The
     * control-bus clear and the posts happen after the lock is released.
     */
    void setDeviceOffline(String deviceId, long seqNum, boolean isNeedPostOfflineForV0, boolean isNeedPostOfflineForV1) {
        DeviceInfoExternal deviceInfo;
        String udid;
        NodeBasicInfo nodeInfo;
        String id;
        synchronized (this.deviceInfoMap) {
            DeviceInfo info = this.deviceInfoMap.get(deviceId).orElse(null);
            if (!isDeviceInfoValid(info, seqNum)) {
                LogUtil.e(TAG, "seqnum is not match to device info");
                return;
            }
            LogUtil.i(TAG, new String[] { "setDeviceOffline4Para: setDeviceOnline:false" +
                    CommonUtils.toSecureStringDeviceID(deviceId) });
            info.setDeviceOnline(false);
            info.setSelfFinding(false);
            info.clearOfflineCode();
            deviceInfo = toDeviceInfoExternal(info);
            udid = info.getDeviceUdid();
            nodeInfo = info.getNodeBasicInfo();
            id = info.getDeviceId();
        }
        // Called outside the map lock, using the uuid captured inside it.
        RObject.clearCtrlBusByDeviceId(id);
        LogUtil.i(TAG, new String[] { "set device offline, seq: " + seqNum + ", flagV0: " +
                isNeedPostOfflineForV0 + ", flagV1: " +
                isNeedPostOfflineForV1 + ", id:" +
                CommonUtils.toSecureStringDeviceID(deviceId) });
        if (isNeedPostOfflineForV0)
            postOffline(deviceInfo, nodeInfo, LISTENER_VERSION_0, udid);
        if (isNeedPostOfflineForV1)
            postOffline(deviceInfo, nodeInfo, LISTENER_VERSION_1, udid);
    }

    /**
     * No sequence check and no posts. Only an online record changes, and its control bus is
     * cleared afterwards.
     */
    void setDeviceOffline(String deviceId) {
        String id;
        synchronized (this.deviceInfoMap) {
            DeviceInfo deviceInfo = this.deviceInfoMap.get(deviceId).orElse(null);
            if (deviceInfo == null || !deviceInfo.isDeviceOnline())
                return;
            LogUtil.i(TAG, new String[] { "setDeviceOffline: setDeviceOnline:false" +
                    CommonUtils.toSecureStringDeviceID(deviceId) });
            deviceInfo.setDeviceOnline(false);
            deviceInfo.clearOfflineCode();
            id = deviceInfo.getDeviceId();
        }
        RObject.clearCtrlBusByDeviceId(id);
    }

    /**
     * Snapshots the record, then delegates the state change to the one-argument overload before
     * posting. There is no sequence check.
     */
    void setDeviceOffline(String deviceId, boolean isNeedPostOfflineForV0, boolean isNeedPostOfflineForV1) {
        DeviceInfoExternal deviceInfo;
        NodeBasicInfo nodeInfo;
        String udid;
        synchronized (this.deviceInfoMap) {
            DeviceInfo info = this.deviceInfoMap.get(deviceId).orElse(null);
            if (info == null || !info.isDeviceOnline()) {
                LogUtil.e(TAG, "setDeviceOffline: info is null or offline, id:" + CommonUtils.toSecureStringDeviceID(deviceId));
                return;
            }
            LogUtil.i(TAG, new String[] { "set device offline" });
            deviceInfo = toDeviceInfoExternal(info);
            nodeInfo = info.getNodeBasicInfo();
            udid = info.getDeviceUdid();
        }
        LogUtil.i(TAG, new String[] { ExceptionFormatter.appendToBuilder(deviceId,
                new StringBuilder("set device offline, , flagV0: ").append(isNeedPostOfflineForV0)
                        .append(", flagV1: ").append(isNeedPostOfflineForV1).append(", id:")) });
        setDeviceOffline(deviceId);
        if (isNeedPostOfflineForV0)
            postOffline(deviceInfo, nodeInfo, LISTENER_VERSION_0, udid);
        if (isNeedPostOfflineForV1)
            postOffline(deviceInfo, nodeInfo, LISTENER_VERSION_1, udid);
    }

    /**
     * Applied only to a known online record, and no event is raised.
     */
    boolean setDeviceScreenOn(String deviceId, boolean isOn) {
        LogUtil.i(TAG, new String[] {
                "RemoteBattery: " + CommonUtils.toSecureStringDeviceID(deviceId) + " screen on: " +
                        isOn});
        synchronized (this.deviceInfoMap) {
            DeviceInfo deviceInfo = this.deviceInfoMap.get(deviceId).orElse(null);
            if (deviceInfo == null) {
                LogUtil.w(TAG, "device info null " + CommonUtils.toSecureStringDeviceID(deviceId));
                return false;
            }
            if (!deviceInfo.isDeviceOnline()) {
                LogUtil.w(TAG, "device offline " + CommonUtils.toSecureStringDeviceID(deviceId));
                return false;
            }
            deviceInfo.setScreenOn(isOn);
        }
        return true;
    }

    /**
     * Only a known online record takes the p2p bytes. Others are logged and ignored.
     */
    void setP2pInfo(String deviceId, byte[] p2pInfo) {
        LogUtil.i(TAG, new String[] {ExceptionFormatter.appendToBuilder(deviceId, new StringBuilder("setP2pInfo: "))});
        synchronized (this.deviceInfoMap) {
            DeviceInfo deviceInfo = this.deviceInfoMap.get(deviceId).orElse(null);
            if (deviceInfo == null) {
                LogUtil.w(TAG, "device info null " + CommonUtils.toSecureStringDeviceID(deviceId));
            } else if (!deviceInfo.isDeviceOnline()) {
                LogUtil.w(TAG, "device offline " + CommonUtils.toSecureStringDeviceID(deviceId));
            } else {
                deviceInfo.setP2pInfoByMsg(p2pInfo);
            }
        }
    }

    /**
     * clearAuthType runs only for an online record, under the map lock.
     */
    void updateAuthType(String deviceId, int groupType) {
        LogUtil.d(TAG, "updateAuthType: info:" +
                DeviceInfoUtils.toFrontHalfStrForPrint(deviceId) + " groupType: " + groupType);
        synchronized (this.deviceInfoMap) {
            DeviceInfo deviceInfo = this.deviceInfoMap.get(deviceId).orElse(null);
            if (deviceInfo != null) {
                if (deviceInfo.isDeviceOnline()) {
                    clearAuthType(deviceInfo, groupType);
                } else {
                    LogUtil.w(TAG, "old device is offline");
                }
            } else {
                LogUtil.w(TAG, "device info from map is null");
            }
        }
    }

    /**
     * put replaces any record with the same udid. The lock is taken here, unlike the discovery
     * helpers, which rely on their caller's lock.
     */
    void updateDeviceInfo(DeviceInfo deviceInfo) {
        LogUtil.i(TAG, new String[] {"updateDeviceInfo udid:" + CommonUtils.toSecureStringDeviceID(deviceInfo
                .getDeviceUdid())});
        synchronized (this.deviceInfoMap) {
            this.deviceInfoMap.put(deviceInfo);
        }
    }

    /**
     * Applied only to a known online record.
     */
    void updateLastBroadcastSeq(String devId, byte lastBroadcastSeq) {
        synchronized (this.deviceInfoMap) {
            DeviceInfo deviceInfo = this.deviceInfoMap.get(devId).orElse(null);
            if (deviceInfo == null) {
                LogUtil.i(TAG, new String[] {"Device id get info null, devId: " + DeviceInfoUtils.toFrontHalfStrForPrint(devId)});
                return;
            }
            if (!deviceInfo.isDeviceOnline()) {
                LogUtil.i(TAG, new String[] {"Device id info ignored devId: " +
                        DeviceInfoUtils.toFrontHalfStrForPrint(devId)});
                return;
            }
            deviceInfo.setLastBroadcastSeq(lastBroadcastSeq);
            LogUtil.i(TAG, new String[] {
                    "remote device id: " + DeviceInfoUtils.toFrontHalfStrForPrint(devId) +
                            " lastBroadcastSeq: " + deviceInfo.getLastBroadcastSeq()});
        }
    }

    /**
     * Ids are collected during the walk and handled afterwards. removeDevice modifies the udid
     * index that entrySet iterates, which would break the loop if done inside it.
     */
    public void updatePCWhenAccountLogout() {
        LogUtil.i(TAG, new String[] { "updatePCWhenAccountLogout: " });
        List<String> deviceIds = new ArrayList<>();
        synchronized (this.deviceInfoMap) {
            for (Map.Entry<String, DeviceInfo> deviceInfoEntry : this.deviceInfoMap.entrySet()) {
                DeviceInfo deviceInfo = deviceInfoEntry.getValue();
                if (!"PC".equals(deviceInfo.getDeviceType()))
                    continue;
                LogUtil.i(TAG, new String[] { "updatePCWhenAccountLogout: " + deviceInfo.toSecureString() });
                String deviceId = deviceInfo.getDeviceId();
                updateAuthType(deviceId, 1);
                DeviceInfo deviceInfoAuth = this.deviceInfoMap.get(deviceId).orElse(null);
                if (deviceInfoAuth == null || !deviceInfoAuth.isNonTrusted()) {
                    LogUtil.i(TAG, new String[] { "updatePCWhenAccountLogout: inNonTrusted: false" });
                    continue;
                }
                LogUtil.i(TAG, new String[] { "updatePCWhenAccountLogout: setDeviceOffline" });
                deviceIds.add(deviceInfo.getDeviceId());
            }
        }
        // Each PC that became non-trusted gets a v1 offline and is then removed, so it no longer
        // appears in lookups.
        for (String deviceId : deviceIds) {
            setDeviceOffline(deviceId, false, true);
            removeDevice(deviceId);
        }
    }

    /**
     * Replay for a new v0 listener on the caller's thread. Only devices with wifi discovery and
     * group type 1 trust are sent, and a RemoteException ends the replay.
     */
    private void postOnline(IDeviceChangeListener listener) {
        List<DeviceInfoExternal> deviceInfoList = getAllDevices();
        try {
            for (DeviceInfoExternal deviceInfo : deviceInfoList) {
                DeviceInfo device = getDeviceInfo(deviceInfo.getDeviceId()).orElse(null);
                if (device == null || !device.hasDiscoveryType(1) || !device.isGroupTypeTrusted(1)) {
                    LogUtil.i(TAG, new String[] {"postOnline at register v0, neither wifi discovery type nor account group, uuid: " + CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceId())});
                    continue;
                }
                LogUtil.i(TAG, new String[] {"postOnline at register v0, wifi discovery type && account group, uuid: " + CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceId())});
                listener.onDeviceOnline(deviceInfo);
            }
        } catch (RemoteException e) {
            LogUtil.e(TAG, CommonHelpers.appendRemoteError(e, new StringBuilder("RemoteException: ")));
        }
    }

    /**
     * Removal from the plain set under its monitor; an unknown listener just logs "fail".
     */
    void removeOnDeviceChangeListener(IDeviceChangeListenerLocal listener) {
        if (listener == null) {
            return;
        }
        synchronized (this.deviceChangeListenerSetLocals) {
            boolean result = this.deviceChangeListenerSetLocals.remove(listener);
            LogUtil.i(TAG, new String[] {"removeOnDeviceChangeListener local " + (result ? "success" : "fail")});
        }
    }

    /**
     * A listener already present returns early without a second replay. The replay of all online
     * devices runs while the set's monitor is held.
     */
    void addOnDeviceChangeListener(IDeviceChangeListenerLocal listener) {
        if (listener == null) {
            return;
        }
        synchronized (this.deviceChangeListenerSetLocals) {
            if (this.deviceChangeListenerSetLocals.contains(listener))
                return;
            boolean result = this.deviceChangeListenerSetLocals.add(listener);
            LogUtil.i(TAG, new String[] {"addOnDeviceChangeListener local " + (result ? "success" : "fail")});
            postOnline(listener);
        }
    }

    /**
     * The v1 info-change broadcast, with the same single-broadcast locking as the v0 overload. A
     * RemoteException ends the loop.
     */
    private void handleDeviceInfoChangedCallbackList(RemoteCallbackList<IDeviceListener> deviceChangeListenerSets, String deviceId, DeviceInfoType type) {
        synchronized (deviceChangeListenerSets) {
            int N = deviceChangeListenerSets.beginBroadcast();
            try {
                LogUtil.i(TAG, new String[] {
                        "num = " + N + " onDeviceInfoChanged v1, devId: " +
                                CommonUtils.toSecureStringDeviceID(deviceId) + " type: " + type});
                for (int i = 0; i < N; i++)
                    deviceChangeListenerSets
                            .getBroadcastItem(i).onDeviceInfoChanged(deviceId, type);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "RemoteException: " + e.getMessage());
            }
            deviceChangeListenerSets.finishBroadcast();
        }
    }

    /**
     * Per-listener try, as in the v0 overload, so a failing v1 listener does not stop the others.
     */
    private void handleRemoteCallbackList(NodeBasicInfo deviceInfo, RemoteCallbackList<IDeviceListener> deviceChangeListenerSets, boolean isPostOnline) {
        synchronized (deviceChangeListenerSets) {
            int N = deviceChangeListenerSets.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    IDeviceListener listener = deviceChangeListenerSets.getBroadcastItem(i);
                    if (isPostOnline) {
                        listener.onDeviceOnline(deviceInfo);
                        LogUtil.i(TAG, new String[] { "postOnline for v1" });
                        continue;
                    }
                    listener.onDeviceOffline(deviceInfo);
                    LogUtil.i(TAG, new String[] { "postOffline for v1" });
                } catch (RemoteException e) {
                    LogUtil.e(TAG, "RemoteException: " + e.getMessage());
                }
            }
            deviceChangeListenerSets.finishBroadcast();
        }
    }

    /**
     * Replays getRemoteDevices to the new v1 listener. A RemoteException ends the replay.
     */
    private void postOnline(IDeviceListener listener) {
        List<NodeBasicInfo> devices = getRemoteDevices();
        try {
            for (NodeBasicInfo device : devices) {
                LogUtil.i(TAG, new String[] { "postonline at register v1, networkid: " +
                        CommonUtils.toSecureStringDeviceID(device.getNodeId()) });
                listener.onDeviceOnline(device);
            }
        } catch (RemoteException e) {
            LogUtil.e(TAG, CommonHelpers.appendRemoteError(e, new StringBuilder("RemoteException: ")));
        }
    }

    /**
     * Local listeners get every online device, without the wifi or trust filters applied to v0.
     */
    private void postOnline(IDeviceChangeListenerLocal listener) {
        for (DeviceInfoExternal deviceInfo : getAllDevices()) {
            LogUtil.i(TAG, new String[] { "postOnline at register local, uuid:" +
                    CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceId()) });
            listener.onDeviceOnline(deviceInfo);
        }
    }

    /**
     * Re-reads the record by id and gives up if it is gone or offline. A newer-version peer first
     * found over wifi gets a v0 online, battery registration and then a v1 online. An
     * older-version peer found only over ble gets no post, just a profile insert.
     */
    void addOnlineDevice(String deviceId, boolean isOffline, boolean oldWifiFlag, boolean newWifiFlag) {
        LogUtil.i(TAG, new String[] { "oldWifiFlag: " + oldWifiFlag + ", newWifiFlag: " + newWifiFlag + ", isOffline: " + isOffline });
        DeviceInfo curInfo;
        synchronized (this.deviceInfoMap) {
            curInfo = this.deviceInfoMap.get(deviceId).orElse(null);
            if (curInfo == null || !curInfo.isDeviceOnline()) {
                LogUtil.e(TAG, "curInfo " + (curInfo == null ? "is null"
                        : CommonUtils.toSecureStringDeviceID(curInfo.getDeviceId()) + " is not online"));
                return;
            }
        }
        // Trust is refreshed before any post, so the run-time v0 filter in postOnline sees the
        // current group state.
        updateAuthDevice(curInfo);
        String safeUuid = CommonUtils.toSecureStringDeviceID(curInfo.getDeviceId());
        String safeUdid = CommonUtils.toSecureStringDeviceID(curInfo.getDeviceUdid());
        String safeNetworkId = CommonUtils.toSecureStringDeviceID(curInfo.getNetworkId());
        LogUtil.i(TAG, new String[] { MessageJoiner.builderOf("addOnlineDevice, uuid: ", safeUuid, ", udid: ", safeUdid, ", networkid: ")
                .append(safeNetworkId).append(", softbusver: ").append(curInfo.getSoftbusVersion())
                .append(", discovery type: ").append(curInfo.getDiscoveryTypeBitSet()).toString() });
        DeviceInfoExternal deviceInfo = toDeviceInfoExternal(curInfo);
        if (newWifiFlag) {
            // Wifi was already present and nothing went offline. v0 online is sent again only when
            // group type 1 trust holds.
            if (!isOffline && oldWifiFlag) {
                if (oldWifiFlag && curInfo.isGroupTypeTrusted(1)) {
                    LogUtil.i(TAG, new String[] { MessageJoiner.concatString("postOnline for v0 as new account group joined:", safeUuid) });
                    postOnline(deviceInfo, curInfo, LISTENER_VERSION_0);
                } else {
                    LogUtil.i(TAG, new String[] { MessageJoiner.concatString("no need to postOnline for wifi discovered device:", safeUuid) });
                }
            } else {
                LogUtil.i(TAG, new String[] { MessageJoiner.concatString("postOnline for v0 as device offlined or new wifi discovered:", safeUuid) });
                postOnline(deviceInfo, curInfo, LISTENER_VERSION_0);
                if (isOnlyWlanNetworkListenerVersion(curInfo)) {
                    LogUtil.i(TAG, new String[] { MessageJoiner.concatString("postOnline for v1 of old version:", safeUuid) });
                    postOnline(deviceInfo, curInfo, LISTENER_VERSION_1);
                }
                addBatteryListenerCallBack(curInfo.getDeviceId());
            }
        }
        if (isOffline) {
            // Newer-version peers get v1 online directly. Older-version peers get a profile insert
            // when br or ble is present, and a v1 online only when one of types 6, 7, 8, 9 or 16
            // is present.
            if (!isOnlyWlanNetworkListenerVersion(curInfo)) {
                LogUtil.i(TAG, new String[] { MessageJoiner.concatString("postOnline for v1 as not wlan listener:", safeUuid) });
                postOnline(deviceInfo, curInfo, LISTENER_VERSION_1);
            } else if (curInfo.hasDiscoveryType(3)) {
                LogUtil.i(TAG, new String[] { MessageJoiner.concatString("insertToProfile for v0 and br:", safeUuid) });
                insertToProfile(curInfo);
            } else if (curInfo.hasDiscoveryType(2) && isOnlyWlanNetworkListenerVersion(curInfo)) {
                LogUtil.i(TAG, new String[] { MessageJoiner.concatString("insertToProfile for old device and ble:", safeUuid) });
                insertToProfile(curInfo);
            } else if (!curInfo.hasDiscoveryType(6) && !curInfo.hasDiscoveryType(8) && !curInfo.hasDiscoveryType(7)
                    && !curInfo.hasDiscoveryType(9) && !curInfo.hasDiscoveryType(16)) {
                LogUtil.i(TAG, new String[] { MessageJoiner.concatString("no need to postOnline for v0/v1:", safeUuid) });
            } else {
                postOnline(deviceInfo, curInfo, LISTENER_VERSION_1);
            }
        }
        LogUtil.i(TAG, new String[] { ExceptionFormatter.builderOf("addOnlineDevice ", safeUuid, " Capability: ")
                .append(curInfo.getCapability()).toString() });
    }

    /**
     * Indexes each record under up to seven keys, with the same object in every index. A field
     * change is therefore seen through all indexes, but a changed key needs remove and then put.
     * The class has no locking; callers hold the outer deviceInfoMap monitor.
     */
    private class DoubleHashMap {
        private HashMap<String, DeviceInfo> uuidMap = new HashMap<>();

        private HashMap<String, DeviceInfo> ipMap = new HashMap<>();

        private HashMap<String, DeviceInfo> udidMap = new HashMap<>();

        private HashMap<String, DeviceInfo> networkIdMap = new HashMap<>();

        private HashMap<String, DeviceInfo> macMap = new HashMap<>();

        private HashMap<String, DeviceInfo> cloudDevMap = new HashMap<>();

        private HashMap<String, DeviceInfo> bleMacMap = new HashMap<>();

        /**
         * Removing through a values() iterator deletes the whole map entry, so matching records
         * drop out of that index.
         */
        private void removeWithPartnerId(Iterator<DeviceInfo> iterator, String partnerId) {
            while (iterator.hasNext()) {
                if (partnerId.equals(iterator.next().getPartnerId()))
                    iterator.remove();
            }
        }

        void clear() {
            this.uuidMap.clear();
            this.ipMap.clear();
            this.udidMap.clear();
            this.macMap.clear();
            this.networkIdMap.clear();
            this.cloudDevMap.clear();
            this.bleMacMap.clear();
        }

        /**
         * Walks only udidMap, so each iteration in the repository sees each record once and skips
         * records without a udid.
         */
        Set<Map.Entry<String, DeviceInfo>> entrySet() {
            return this.udidMap.entrySet();
        }

        /**
         * Looks up a single index chosen by type and logs at warning level on every call.
         */
        DeviceInfo get(String devId, int type) {
            LogUtil.w(TAG, MessageJoiner.concatInt("get deviceinfo by type:", type));
            switch (type) {
                case 1:
                    return this.networkIdMap.get(devId);
                case 2:
                    return this.uuidMap.get(devId);
                case 3:
                    return this.udidMap.get(devId);
                case 4:
                    return this.ipMap.get(devId);
                case 5:
                    return this.macMap.get(devId);
                case 6:
                    return this.cloudDevMap.get(devId);
                case 7:
                    return this.bleMacMap.get(devId);
            }
            LogUtil.w(TAG, MessageJoiner.concatInt("unhandled device id type ", type));
            return null;
        }

        /**
         * First drops the record stored under this udid, or under a uuid equal to it, from all
         * indexes, then adds each non-empty key. The removal uses the fields of the object
         * currently stored under that key.
         */
        void put(DeviceInfo info) {
            remove(info.getDeviceUdid());
            if (!TextUtils.isEmpty(info.getDeviceId())) {
                this.uuidMap.put(info.getDeviceId(), info);
                LogUtil.w(TAG, "put uuid: " + CommonUtils.toSecureStringDeviceID(info.getDeviceId()));
            }
            if (!TextUtils.isEmpty(info.getDeviceUdid())) {
                this.udidMap.put(info.getDeviceUdid(), info);
                LogUtil.w(TAG, "put udid: " + CommonUtils.toSecureStringDeviceID(info.getDeviceUdid()));
            }
            if (!TextUtils.isEmpty(info.getNetworkId())) {
                this.networkIdMap.put(info.getNetworkId(), info);
                LogUtil.w(TAG, "put networkid: " + CommonUtils.toSecureStringDeviceID(info.getNetworkId()));
            }
            if (!TextUtils.isEmpty(info.getBrMac())) {
                this.macMap.put(info.getBrMac(), info);
                LogUtil.w(TAG, "put brmac: " + CommonUtils.toSecureStringMAC(info.getBrMac()));
            }
            if (!TextUtils.isEmpty(info.getCloudDevId())) {
                this.cloudDevMap.put(info.getCloudDevId(), info);
                LogUtil.w(TAG, "put CloudDevId: " + CommonUtils.toSecureStringDeviceID(info.getCloudDevId()));
            }
            if (!TextUtils.isEmpty(info.getDeviceMac())) {
                this.bleMacMap.put(info.getDeviceMac(), info);
                LogUtil.w(TAG, "put blemac: " + CommonUtils.toSecureStringMAC(info.getDeviceMac()));
            }
            // The local device's ip is never indexed, so ip lookups cannot return a record for it.
            if (!info.isLocalDeviceIp()) {
                this.ipMap.put(info.getDeviceIp(), info);
            }
        }

        /**
         * Accepts a udid or a uuid: the udid index is tried first, then the uuid index. An empty
         * key or an unknown record is logged and ignored.
         */
        void remove(String udid) {
            if (TextUtils.isEmpty(udid)) {
                LogUtil.e(TAG, "remove deviceId null");
                return;
            }
            DeviceInfo deviceInfo = this.udidMap.get(udid);
            if (deviceInfo == null && (deviceInfo = this.uuidMap.get(udid)) == null) {
                LogUtil.w(TAG, ExceptionFormatter.appendToBuilder(udid, new StringBuilder("remove but null ")));
                return;
            }
            if (!TextUtils.isEmpty(deviceInfo.getNetworkId())) {
                this.networkIdMap.remove(deviceInfo.getNetworkId());
                LogUtil.w(TAG, "remove networkid: " + CommonUtils.toSecureStringDeviceID(deviceInfo.getNetworkId()));
            }
            this.uuidMap.remove(udid);
            LogUtil.w(TAG, ExceptionFormatter.appendToBuilder(udid, new StringBuilder("remove uuid: ")));
            if (!TextUtils.isEmpty(deviceInfo.getDeviceUdid())) {
                this.udidMap.remove(deviceInfo.getDeviceUdid());
                LogUtil.w(TAG, "remove udid: " + CommonUtils.toSecureStringDeviceID(deviceInfo.getDeviceUdid()));
            }
            if (!TextUtils.isEmpty(deviceInfo.getBrMac())) {
                this.macMap.remove(deviceInfo.getBrMac());
                LogUtil.w(TAG, "remove brmac: " + CommonUtils.toSecureStringMAC(deviceInfo.getBrMac()));
            }
            if (!TextUtils.isEmpty(deviceInfo.getCloudDevId())) {
                this.cloudDevMap.remove(deviceInfo.getCloudDevId());
                LogUtil.w(TAG, "remove CloudDevId: " + CommonUtils.toSecureStringDeviceID(deviceInfo.getCloudDevId()));
            }
            if (!TextUtils.isEmpty(deviceInfo.getDeviceMac())) {
                this.bleMacMap.remove(deviceInfo.getDeviceMac());
                LogUtil.w(TAG, "remove bleMac: " + CommonUtils.toSecureStringMAC(deviceInfo.getDeviceMac()));
            }
            // The ip entry is removed only if it still points to a record whose uuid equals the
            // key. An ip since taken over by another device keeps that device's entry.
            if (!deviceInfo.isLocalDeviceIp()) {
                String ip = deviceInfo.getDeviceIp();
                DeviceInfo info = this.ipMap.get(ip);
                if (info != null && udid.equals(info.getDeviceId())) {
                    this.ipMap.remove(ip);
                }
            }
        }

        /**
         * Scans all seven indexes, so a record is dropped from each index that holds it. An empty
         * partner id does nothing.
         */
        void removeWithPartnerId(String partnerId) {
            if (TextUtils.isEmpty(partnerId)) {
                LogUtil.e(TAG, "removeWithPartnerId partnerId null");
                return;
            }
            removeWithPartnerId(this.uuidMap.values().iterator(), partnerId);
            removeWithPartnerId(this.ipMap.values().iterator(), partnerId);
            removeWithPartnerId(this.udidMap.values().iterator(), partnerId);
            removeWithPartnerId(this.networkIdMap.values().iterator(), partnerId);
            removeWithPartnerId(this.macMap.values().iterator(), partnerId);
            removeWithPartnerId(this.cloudDevMap.values().iterator(), partnerId);
            removeWithPartnerId(this.bleMacMap.values().iterator(), partnerId);
        }

        /**
         * The first index that contains the key wins, in this order: network id, ip, cloud id,
         * udid, uuid, then upper-case and lower-case udid and uuid, then br and ble mac. "ab12"
         * can thus find a udid stored as "AB12". deviceId must be non-null, since the case
         * conversions would throw.
         */
        Optional<DeviceInfo> get(String deviceId) {
            DeviceInfo info;
            if (this.networkIdMap.containsKey(deviceId)) {
                info = this.networkIdMap.get(deviceId);
            } else if (this.ipMap.containsKey(deviceId)) {
                info = this.ipMap.get(deviceId);
            } else if (this.cloudDevMap.containsKey(deviceId)) {
                info = this.cloudDevMap.get(deviceId);
            } else if (this.udidMap.containsKey(deviceId)) {
                info = this.udidMap.get(deviceId);
            } else if (this.uuidMap.containsKey(deviceId)) {
                info = this.uuidMap.get(deviceId);
            } else if (this.udidMap.containsKey(deviceId.toUpperCase(Locale.ROOT))) {
                info = this.udidMap.get(deviceId.toUpperCase(Locale.ROOT));
            } else if (this.uuidMap.containsKey(deviceId.toUpperCase(Locale.ROOT))) {
                info = this.uuidMap.get(deviceId.toUpperCase(Locale.ROOT));
            } else if (this.udidMap.containsKey(deviceId.toLowerCase(Locale.ROOT))) {
                info = this.udidMap.get(deviceId.toLowerCase(Locale.ROOT));
            } else if (this.uuidMap.containsKey(deviceId.toLowerCase(Locale.ROOT))) {
                info = this.uuidMap.get(deviceId.toLowerCase(Locale.ROOT));
            } else if (this.macMap.containsKey(deviceId)) {
                info = this.macMap.get(deviceId);
            } else {
                info = this.bleMacMap.getOrDefault(deviceId, null);
            }
            return Optional.ofNullable(info);
        }
    }
}
