/*
 * Routes health-device requests from the protocol-shelf layer to a per-product
 * HealthDeviceController that the shared MeasureHelper resolves. Most public methods follow one
 * path: they reject null required inputs with -1, look up the stored HealthDeviceInfo by device
 * hash, resolve the controller from that info's product id plus a model key, and return the
 * controller's result. Device verification also loads the product's measure kit, watches Bluetooth
 * bond changes and reports failures to BigDataReporter. Calls share two pieces of state: the last
 * discovery callback, which stopDiscovery needs, and a per-device map of state listeners that a
 * Bluetooth-off broadcast notifies.
 */
package com.hihonor.hwddmp.health;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.hihonor.hwddmp.ddmpdfx.BigDataErrorCodeMapper;
import com.hihonor.hwddmp.ddmpdfx.BigDataReporter;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.hwddmp.health.api.HealthDeviceController;
import com.hihonor.hwddmp.health.callback.ClearCallback;
import com.hihonor.hwddmp.health.callback.ConnectCallback;
import com.hihonor.hwddmp.health.callback.ControlCmdCallback;
import com.hihonor.hwddmp.health.callback.DataCallback;
import com.hihonor.hwddmp.health.callback.DeviceCapacityCallback;
import com.hihonor.hwddmp.health.callback.DeviceStateListener;
import com.hihonor.hwddmp.health.callback.EquipmentInfoCallback;
import com.hihonor.hwddmp.health.callback.ExtendCmdCallback;
import com.hihonor.hwddmp.health.callback.HealthVerifyCallback;
import com.hihonor.hwddmp.health.callback.HistoryDataCallback;
import com.hihonor.hwddmp.health.callback.InfoManageCallback;
import com.hihonor.hwddmp.health.callback.UserManageCallback;
import com.hihonor.hwddmp.health.data.DeviceParameter;
import com.hihonor.hwddmp.health.data.ExtUserInfo;
import com.hihonor.hwddmp.health.data.HealthDeviceInfo;
import com.hihonor.hwddmp.health.data.HealthDiscoverInfo;
import com.hihonor.hwddmp.health.data.UserInfo;
import com.hihonor.hwddmp.protocolshelf.ShelfDiscoveryCallback;
import com.hihonor.hwddmp.protocolshelf.ShelfOperationCallback;
import com.hihonor.hwddmp.protocolshelf.ShelfRequestCallback;
import com.hihonor.hwddmp.protocolshelf.ShelfVerifyCallback;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton whose public methods are mostly thin adapters. Calls are forwarded
 * directly, so every result code other than the local -1 and 0 early returns comes from the
 * resolved controller.
 */
public class HealthDeviceManager {
    private static final String TAG = "HealthDeviceManager";

    /**
     * Volatile is what makes the double-checked locking in getInstance work: without it, another
     * thread could see a non-null reference to an object that is not yet fully constructed.
     */
    private static volatile HealthDeviceManager instance;

    /**
     * Holds the context passed on the first getInstance call only. It is used to register and
     * unregister broadcast receivers and as the reporting context for verification failures.
     */
    private Context context;

    /**
     * Shared helper that supplies kits, device models, controllers, stored device info and wrapped
     * discovery callbacks. It is fetched once here, so every method in this class uses the same
     * instance.
     */
    private MeasureHelper measureHelper;

    /**
     * Keyed by devIdHash, so a second successful registration for the same device replaces the
     * earlier listener. A concurrent map lets the Bluetooth receiver iterate over the values while
     * registrations add or remove entries.
     */
    private Map<String, DeviceStateListener> listenerMap = new ConcurrentHashMap<>();

    /**
     * Set by startDiscovery before the controller lookup and never cleared. stopDiscovery treats
     * any non-null value as "discovery has started", and it reports stop failures to this
     * callback.
     */
    private ShelfDiscoveryCallback discoveryCallback = null;

    private HealthDeviceManager(Context context) {
        this.context = context;
        this.measureHelper = MeasureHelper.getInstance(context);
        // Registered once per process, because the constructor only runs when the singleton is
        // first created. The receiver is not kept in a field, so nothing here can unregister it
        // later.
        registerBluetoothReceiver();
    }

    /**
     * get healthDeviceManager instance
     *
     * @param context context
     * @return HealthDeviceManager instance
     */
    public static HealthDeviceManager getInstance(Context context) {
        // Double-checked locking: the unsynchronized check keeps later calls lock-free, and the
        // second check inside the lock stops two racing first callers from each building an
        // instance.
        if (instance == null) {
            synchronized (HealthDeviceManager.class) {
                if (instance == null) {
                    // The context of whichever caller wins the race is kept; contexts passed on
                    // later calls are ignored.
                    instance = new HealthDeviceManager((context));
                }
            }
        }
        return instance;
    }

    /**
     * Listens only for adapter state changes and acts on the fully-off state, turning it into a
     * state-change notification for every registered device listener.
     */
    private void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // Defaults to 0 if the extra is missing, which can never equal STATE_OFF (10),
                    // so such an intent is ignored.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    if (blueState == BluetoothAdapter.STATE_OFF) {
                        LogUtil.e(TAG, "bluetooth off");
                        for (DeviceStateListener listener : listenerMap.values()) {
                            // Every listener gets the same code and message, whatever device it
                            // was registered for, because the adapter going off affects all of
                            // them at once.
                            listener.onStateChange(6, "bluetooth off");
                        }
                    }
                }
            }
        };
        context.registerReceiver(receiver, filter);
    }

    /**
     * 设备验证
     *
     * @param deviceInfo   设备信息
     * @param productJson  产品信息
     * @param shelfVerifyCallback 回调
     */
    public void verifyDevice(DeviceInfo deviceInfo, String productJson, ShelfVerifyCallback shelfVerifyCallback) {
        LogUtil.i(TAG, "verifyDevice");
        // The first connect address must exist and be non-empty, since it is used both as the MAC
        // and as the discovery address below. On any of these failures the callback is not
        // invoked, even when it is non-null; only code 600001 is reported, through the overload
        // that needs no device info, because deviceInfo itself may be null.
        if (deviceInfo == null || deviceInfo.getConnectAddrs() == null || deviceInfo.getConnectAddrs().size() == 0
                || TextUtils.isEmpty(deviceInfo.getConnectAddrs().get(0).getAddress()) || shelfVerifyCallback == null) {
            reportProtocolShelfVerifyFailed(600001);
            LogUtil.w(TAG, "verifyDevice fail for input null");
            return;
        }
        // 加载kit
        String productId = deviceInfo.getProductId();
        // Runs before getDevModel and getDeviceController below, which take the same productId.
        measureHelper.loadMeasureKit(productId);
        LogUtil.i(TAG, new StringBuilder().append("verifyDevice, productId: ").append(productId).toString());
        String udid = deviceInfo.getDevIdHash();
        // Fully qualified because the imported DeviceInfo is the discovery type. The devIdHash
        // fills both of the first two constructor arguments, and this object is what
        // onDeviceVerifyPass hands back to the shelf callback.
        final com.hihonor.hwddmp.deviceinfo.DeviceInfo ddmpDeviceInfo = new com.hihonor.hwddmp.deviceinfo.DeviceInfo(udid, udid,
                deviceInfo.getDeviceName(), "SHELF_DEV", "");
        ddmpDeviceInfo.setDeviceMac(deviceInfo.getConnectAddrs().get(0).getAddress());
        ddmpDeviceInfo.setCapability(13, true);
        ddmpDeviceInfo.setProductId(deviceInfo.getProductId());
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice throws IllegalArgumentException for a malformed MAC. This is the same
        // first-address string that was checked for emptiness above.
        final BluetoothDevice remoteDevice = adapter.getRemoteDevice(deviceInfo.getConnectAddrs().get(0).getAddress());
        // A one-element array lets the anonymous HealthVerifyCallback read a receiver that is only
        // assigned in the else branch. It stays null when the device is already bonded, and
        // unregisterBondReceiver then does nothing.
        final BroadcastReceiver[] bondReceiverHolder = new BroadcastReceiver[1];
        // An already-bonded device is reported at once as prefixed "BOND_BONDED" JSON through
        // onDeviceVerifyFail. Control still continues to the controller verification below, so the
        // shelf callback can receive more results afterwards.
        if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            LogUtil.i(TAG, "device is bonded");
            shelfVerifyCallback.onDeviceVerifyFail(generateVerifyJson("BOND_BONDED", ""));
        } else {
            // 如果未绑定，则注册广播接收器，监听绑定状态的变化
            final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                        // This checks the captured remoteDevice rather than the device extra of
                        // the intent, so a bond change for any device triggers the check. The
                        // receiver stays registered until this device reaches the bonded state or
                        // a failure path removes it.
                        if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                            LogUtil.i(TAG, "device bond state changed, bonded");
                            shelfVerifyCallback.onDeviceVerifyFail(generateVerifyJson("BOND_BONDED", ""));
                            // 取消注册广播接收器
                            context.unregisterReceiver(this);
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            LogUtil.i(TAG, "register receiver");
            context.registerReceiver(bondReceiver, filter);
            // Publishes the receiver to the holder so that the fail paths can unregister it. The
            // receiver may also remove itself on bonding, which is why unregisterBondReceiver
            // tolerates a second unregister.
            bondReceiverHolder[0] = bondReceiver;
        }
        // Adapts the controller's verification results to the shelf callback. Only a genuine
        // failure also unregisters the bond receiver and reports an error.
        HealthVerifyCallback healthVerifyCallback = new HealthVerifyCallback() {
            @Override
            public void onDeviceVerifyPass() {
                LogUtil.i(TAG, "verifyDevice onDeviceVerifyPass");
                // The pass path leaves the bond receiver registered, so a later bonding can still
                // produce a "BOND_BONDED" message.
                shelfVerifyCallback.onDeviceVerifyPass(ddmpDeviceInfo);
            }

            @Override
            public void onDeviceVerifyFail(String failReason) {
                LogUtil.w(TAG, new StringBuilder().append("verifyDevice onDeviceVerifyFail, failReason: ").append(failReason).toString());
                // Unregistering before the report and the callback means that a bond broadcast
                // arriving after failure cannot send a second message.
                unregisterBondReceiver(bondReceiverHolder[0]);
                reportProtocolShelfVerifyFailed(deviceInfo, 600006);
                shelfVerifyCallback.onDeviceVerifyFail(failReason);
            }

            @Override
            public void onDeviceVerifyProcess(String code, String msg) {
                LogUtil.i(TAG, new StringBuilder().append("verifyDevice onDeviceVerifyProcess, code: ").append(code).append(", msg: ").append(msg).toString());
                // Progress codes reach the shelf through its fail callback in the same
                // "ProtocolShelf:" JSON form as the bonded notice. The shelf side has to tell them
                // apart from real failures, which arrive as unprefixed reasons in
                // onDeviceVerifyFail.
                shelfVerifyCallback.onDeviceVerifyFail(generateVerifyJson(code, msg));
            }
        };
        // The device name serves both as the discovered name and as the spec group that
        // getDevModel uses to pick the model.
        String deviceSpecGroup = deviceInfo.getDeviceName();
        HealthDiscoverInfo healthDiscoverInfo = new HealthDiscoverInfo();
        healthDiscoverInfo.setDeviceName(deviceSpecGroup);
        healthDiscoverInfo.setDevIdHash(udid);
        healthDiscoverInfo.setAddress(deviceInfo.getConnectAddrs().get(0).getAddress());
        String healthDeviceModel = measureHelper.getDevModel(productId, deviceSpecGroup);
        // The model key is derived from the product and the name rather than passed in, unlike the
        // other methods, which take the key from the caller.
        HealthDeviceController deviceController = measureHelper.getDeviceController(productId, healthDeviceModel);
        // The failure is reported as 600003 and a plain, unprefixed reason is sent to the
        // callback. A bond receiver registered above is unregistered on this path.
        if (deviceController == null) {
            unregisterBondReceiver(bondReceiverHolder[0]);
            LogUtil.w(TAG, new StringBuilder().append("verifyDevice inner error, productId: ").append(productId).toString());
            reportProtocolShelfVerifyFailed(deviceInfo, 600003);
            shelfVerifyCallback.onDeviceVerifyFail("healthDeviceController is null");
            return;
        }
        // Verification completes asynchronously through healthVerifyCallback; this method returns
        // nothing, so callers learn every outcome only from shelfVerifyCallback.
        deviceController.verifyDevice(healthDiscoverInfo, productJson, healthVerifyCallback);
    }

    /**
     * Null-safe so that callers can pass the holder's content unconditionally.
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, which happens when the bond receiver has already removed itself.
     */
    private void unregisterBondReceiver(BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "bond receiver already unregistered");
        }
    }

    /**
     * 生成验证结果的json串
     *
     * @param code 结果码
     * @param msg 结果信息
     * @return 带前缀的json串，生成失败时为null
     */
    private String generateVerifyJson(String code, String msg) {
        // Both keys are always written, and an empty msg still appears as an empty string.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("msg", msg);
        } catch (JSONException e) {
            LogUtil.e(TAG, new StringBuilder().append("generate json fail: ").append(e.getMessage()).toString());
            // On failure the null is passed on unchanged to the shelf callback by every caller in
            // this class.
            return null;
        }
        // Example: generateVerifyJson("BOND_BONDED", "") yields "ProtocolShelf:" followed by a
        // JSON object with code BOND_BONDED and an empty msg. This prefix is what distinguishes
        // these messages from the plain failure reasons.
        return "ProtocolShelf:" + jsonObject;
    }

    /**
     * 删除设备
     *
     * @param devIdHash       devIdHash
     * @param bluetoothConfigureCallback 方法执行结果回调
     */
    public void deleteDevice(String devIdHash, ShelfRequestCallback bluetoothConfigureCallback) {
        // Performs no device or controller work. With both arguments non-null it reports "success"
        // synchronously; with either one null it returns without invoking anything.
        LogUtil.i(TAG, "deleteDevice");
        if (devIdHash == null || bluetoothConfigureCallback == null) {
            LogUtil.w(TAG, "deleteDevice fail for input null");
            return;
        }
        bluetoothConfigureCallback.onRequestResult("success");
    }

    /**
     * 开始发现设备
     *
     * @param subscribeInfo                          订阅信息
     * @param discoverCallback 发现结果回调
     * @return 设备发现结果
     */
    public int startDiscovery(SubscribeInfo subscribeInfo, ShelfDiscoveryCallback discoverCallback) {
        // -1 is returned only for null input here; a failed controller lookup returns 0 after
        // notifying the callback.
        if (subscribeInfo == null || discoverCallback == null) {
            LogUtil.w(TAG, "startDiscovery fail for input null");
            return -1;
        }
        String appProductId = subscribeInfo.getProductId();
        String device = subscribeInfo.getDeviceModel();
        int subscribeId = subscribeInfo.getSubscribeId();
        LogUtil.i(TAG, new StringBuilder().append("startDiscovery, productId: ")
                .append(appProductId).append(", subscribeId: ").append(subscribeId).toString());
        // Stored before the lookup, so even a failed start makes stopDiscovery accept later calls.
        // A second start overwrites the callback of the first.
        this.discoveryCallback = discoverCallback;
        HealthDeviceController deviceController = measureHelper.getDeviceController(appProductId, device);
        if (deviceController == null) {
            LogUtil.w(TAG, new StringBuilder().append("startDiscovery inner error, subscribeId: ")
                    .append(subscribeId).append(", productId: ").append(appProductId).toString());
            discoverCallback.onDiscoverFailed(subscribeId, "startDiscovery inner error");
            // The failure reaches the caller only through onDiscoverFailed; the 0 return value
            // does not distinguish it from a controller result of 0.
            return 0;
        }
        // MeasureHelper wraps the shelf callback with the subscribeId and productId, so discovery
        // results from the controller can be attributed to this subscription.
        return deviceController.startDiscovery(device, measureHelper.getHealthDiscoveryCallback(discoverCallback, subscribeId, appProductId));
    }

    /**
     * 停止发现 设备
     *
     * @param subscribeInfo 订阅信息
     * @return stopDiscovery 停止发现结果
     */
    public int stopDiscovery(SubscribeInfo subscribeInfo) {
        if (subscribeInfo == null) {
            LogUtil.w(TAG, "stopDiscovery fail for input null");
            return -1;
        }
        // Guards only against stopDiscovery being called before any startDiscovery. Because the
        // field is never reset, every call after the first start passes this check.
        if (discoveryCallback == null) {
            LogUtil.w(TAG, "discovery has not started yet");
            return -1;
        }
        String appProductId = subscribeInfo.getProductId();
        String device = subscribeInfo.getDeviceModel();
        LogUtil.i(TAG, new StringBuilder().append("stopDiscovery, productId: ").append(appProductId)
                .append(", subscribeId: ").append(subscribeInfo.getSubscribeId()).toString());
        HealthDeviceController deviceController = measureHelper.getDeviceController(appProductId, device);
        if (deviceController == null) {
            LogUtil.w(TAG, new StringBuilder().append("stopDiscovery inner error, subscribeId: ")
                    .append(subscribeInfo.getSubscribeId()).append(", productId: ").append(appProductId).toString());
            // Reports to the last stored start callback, which may belong to a different
            // subscription than subscribeInfo if several starts happened.
            discoveryCallback.onDiscoverFailed(subscribeInfo.getSubscribeId(), "stop discovery inner error");
            return 0;
        }
        // The controller's stopDiscovery takes no subscription argument, so the stop applies to
        // whatever discovery that controller is running.
        return deviceController.stopDiscovery();
    }

    /**
     * 连接设备
     *
     * @param deviceId        设备唯一标识
     * @param token           设备型号标识
     * @param connectCallback 方法执行结果回调
     * @return connect 连接结果
     */
    public int connect(String deviceId, String token, ConnectCallback connectCallback) {
        LogUtil.i(TAG, "connect");
        if (deviceId == null || connectCallback == null) {
            LogUtil.w(TAG, "connect fail for input null");
            return -1;
        }
        // The device must already be known to MeasureHelper under this id; its product id together
        // with the caller's token selects the controller.
        HealthDeviceInfo healthDeviceInfo = measureHelper.getHealthDeviceInfo(deviceId);
        // token is used as the model key for the controller lookup, the same role productModelKey
        // and mesProjections play in the methods below.
        HealthDeviceController deviceController = measureHelper.getDeviceController(healthDeviceInfo.getProductId(), token);
        if (deviceController == null) {
            LogUtil.w(TAG, "connect inner error");
            return -1;
        }
        // The looked-up HealthDeviceInfo, not the raw id, is what reaches the controller.
        return deviceController.connect(healthDeviceInfo, connectCallback);
    }

    /**
     * 断开连接
     *
     * @param devIdHash         设备唯一标识
     * @param token             设备型号标识
     * @param disConnectCallback 方法执行结果回调
     * @return disConnect 断开连接结果
     */
    public int disConnect(String devIdHash, String token, ConnectCallback disConnectCallback) {
        LogUtil.i(TAG, "disConnect");
        if (devIdHash == null || disConnectCallback == null) {
            LogUtil.w(TAG, "disConnect fail for input null");
            return -1;
        }
        HealthDeviceInfo healthDeviceInfo = measureHelper.getHealthDeviceInfo(devIdHash);
        HealthDeviceController deviceController = measureHelper.getDeviceController(healthDeviceInfo.getProductId(), token);
        if (deviceController == null) {
            LogUtil.w(TAG, "disConnect inner error");
            return -1;
        }
        // Uses the same lookup as connect, so the same token must be supplied to reach the same
        // controller.
        return deviceController.disConnect(healthDeviceInfo, disConnectCallback);
    }

    /**
     * 传输用户信息
     *
     * @param userInfoTypeId     用户信息类型
     * @param devIdHash          设备唯一标识
     * @param token              设备型号标识
     * @param userInfo           用户信息
     * @param userInfoCallback 方法执行结果回调
     * @return manageUser 发送结果
     */
    public int manageUser(String userInfoTypeId, String devIdHash, String token, UserInfo userInfo,
                          InfoManageCallback userInfoCallback) {
        LogUtil.i(TAG, "manageUser");
        // userInfo is not checked, so a null value is forwarded to the controller as is.
        if (userInfoTypeId == null || devIdHash == null || userInfoCallback == null) {
            LogUtil.w(TAG, "manageUser fail for input null");
            return -1;
        }
        HealthDeviceInfo healthDeviceInfo = measureHelper.getHealthDeviceInfo(devIdHash);
        HealthDeviceController deviceController = measureHelper.getDeviceController(healthDeviceInfo.getProductId(), token);
        if (deviceController == null) {
            LogUtil.w(TAG, "manageUser inner error");
            return -1;
        }
        // The type id is forwarded unvalidated; interpreting it is left to the controller.
        return deviceController.manageUser(userInfoTypeId, healthDeviceInfo, userInfo, userInfoCallback);
    }

    /**
     * 传输用户列表信息
     *
     * @param userListTypeId    用户列表类型
     * @param devIdHash         设备唯一标识
     * @param token             设备型号标识
     * @param userInfoList      用户信息
     * @param userListCallback 方法执行结果回调
     * @return manageUserList 发送结果
     */
    public int manageUserList(String userListTypeId, String devIdHash, String token, List<ExtUserInfo> userInfoList,
                              UserManageCallback userListCallback) {
        LogUtil.i(TAG, "manageUserList");
        // userInfoList is not checked, so a null or empty list is forwarded as is.
        if (userListTypeId == null || devIdHash == null || userListCallback == null) {
            LogUtil.w(TAG, "manageUserList fail for input null");
            return -1;
        }
        HealthDeviceInfo healthDeviceInfo = measureHelper.getHealthDeviceInfo(devIdHash);
        HealthDeviceController deviceController = measureHelper.getDeviceController(healthDeviceInfo.getProductId(), token);
        if (deviceController == null) {
            LogUtil.w(TAG, "manageUserList inner error");
            return -1;
        }
        return deviceController.manageUserList(userListTypeId, healthDeviceInfo, userInfoList, userListCallback);
    }

    /**
     * 传输用户配置信息
     *
     * @param userProfileTypeId   用户配置信息类型
     * @param devIdHash           设备唯一标识
     * @param token               设备型号标识
     * @param deviceParams        设备信息
     * @param userProfileCallback 方法执行结果回调
     * @return manageParameter 发送结果
     */
    public int manageParameter(String userProfileTypeId, String devIdHash, String token,
                               DeviceParameter deviceParams, InfoManageCallback userProfileCallback) {
        LogUtil.i(TAG, "manageParameter");
        // deviceParams is not checked and may reach the controller as null.
        if (userProfileTypeId == null || devIdHash == null || userProfileCallback == null) {
            LogUtil.w(TAG, "manageParameter fail for input null");
            return -1;
        }
        HealthDeviceInfo healthDeviceInfo = measureHelper.getHealthDeviceInfo(devIdHash);
        HealthDeviceController deviceController = measureHelper.getDeviceController(healthDeviceInfo.getProductId(), token);
        if (deviceController == null) {
            LogUtil.w(TAG, "manageParameter inner error");
            return -1;
        }
        return deviceController.manageParameter(userProfileTypeId, healthDeviceInfo, deviceParams, userProfileCallback);
    }

    /**
     * 向主机下发控制命令
     *
     * @param controlParam      控制参数
     * @param devIdHash         设备唯一标识
     * @param controlParamType  设备型号标识
     * @param controlParamValue 部分控制参数有值，没值传null
     * @param controlCallback   方法执行结果回调
     * @return controlCmd 处理结果
     */
    public int controlCmd(String controlParam, String devIdHash, String controlParamType, String controlParamValue,
                          ControlCmdCallback controlCallback) {
        LogUtil.i(TAG, "controlCmd");
        // Unlike the other commands, the model key (controlParamType) is required here;
        // controlParamValue may be null, as the parameter doc allows.
        if (controlParam == null || devIdHash == null || controlParamType == null || controlCallback == null) {
            LogUtil.w(TAG, "controlCmd fail for input null");
            return -1;
        }
        HealthDeviceInfo healthDeviceInfo = measureHelper.getHealthDeviceInfo(devIdHash);
        // The parameter named controlParamType is the model key for the lookup, not a value sent
        // to the device.
        HealthDeviceController deviceController = measureHelper.getDeviceController(healthDeviceInfo.getProductId(), controlParamType);
        if (deviceController == null) {
            LogUtil.w(TAG, "controlCmd inner error");
            return -1;
        }
        return deviceController.controlCmd(controlParam, healthDeviceInfo, controlParamValue, controlCallback);
    }

    /**
     * 查询设备支持的能力信息
     *
     * @param productId       产品id
     * @param productModelKey 查询能力参数
     * @param callback        方法执行结果回调
     * @return deviceCapability 方法执行结果回调
     */
    public int getDeviceCapacity(String productId, String productModelKey, DeviceCapacityCallback callback) {
        LogUtil.i(TAG, new StringBuilder().append("getDeviceCapacity, productId: ").append(productId).toString());
        // This is the only device query that needs no device lookup: the controller is resolved
        // straight from the caller's product id and model key.
        if (productId == null || productModelKey == null || callback == null) {
            LogUtil.w(TAG, "getDeviceCapacity fail for input null");
            return -1;
        }
        HealthDeviceController deviceController = measureHelper.getDeviceController(productId, productModelKey);
        if (deviceController == null) {
            LogUtil.w(TAG, new StringBuilder().append("getDeviceCapacity inner error, productId: ").append(productId).toString());
            return -1;
        }
        return deviceController.getDeviceCapacity(callback);
    }

    /**
     * 查询设备信息
     *
     * @param deviceId        设备唯一识别id
     * @param productModelKey 查询能力参数
     * @param callback        方法执行结果回调
     * @return deviceInfo 方法执行结果回调
     */
    public int getEquipmentInfo(String deviceId, String productModelKey, EquipmentInfoCallback callback) {
        LogUtil.i(TAG, "getEquipmentInfo");
        // productModelKey is not checked here, so a null key goes to getDeviceCapacity's
        // controller lookup unchanged.
        if (deviceId == null || callback == null) {
            LogUtil.w(TAG, "getEquipmentInfo fail for input null");
            return -1;
        }
        HealthDeviceInfo healthDeviceInfo = measureHelper.getHealthDeviceInfo(deviceId);
        HealthDeviceController deviceController = measureHelper.getDeviceController(healthDeviceInfo.getProductId(), productModelKey);
        if (deviceController == null) {
            LogUtil.w(TAG, "getEquipmentInfo failed");
            return -1;
        }
        // The device info is used only to pick the controller; the query itself receives nothing
        // but the callback.
        return deviceController.getEquipmentInfo(callback);
    }

    /**
     * 向主机下发扩展控制命令
     *
     * @param extendFunction  扩展控制参数
     * @param devIdHash       设备唯一标识
     * @param productModelKey 设备型号标识
     * @param value           下发数据
     * @param callback        方法执行结果回调
     * @return extendCmd 执行结果
     */
    public int extendCmd(String extendFunction, String devIdHash, String productModelKey, String value,
                         ExtendCmdCallback callback) {
        LogUtil.i(TAG, "extendCmd");
        // productModelKey and value are not checked, so either may reach the lookup or the
        // controller as null.
        if (extendFunction == null || devIdHash == null || callback == null) {
            LogUtil.w(TAG, "extendCmd fail for input null");
            return -1;
        }
        HealthDeviceInfo healthDeviceInfo = measureHelper.getHealthDeviceInfo(devIdHash);
        HealthDeviceController deviceController = measureHelper.getDeviceController(healthDeviceInfo.getProductId(), productModelKey);
        if (deviceController == null) {
            LogUtil.w(TAG, "extendCmd inner error");
            return -1;
        }
        // As with getEquipmentInfo, the device info serves only to select the controller; the
        // command carries just the function and the value.
        return deviceController.extendCmd(extendFunction, value, callback);
    }

    /**
     * 注册状态变化监听器
     *
     * @param devIdHash                 设备唯一标识
     * @param extendFunction            扩展控制参数
     * @param deviceStateChangeCallback 方法执行结果回调
     * @return DeviceStateChangeCallback 注册结果
     */
    public int registerDeviceStateListener(String devIdHash, String extendFunction,
                                           DeviceStateListener deviceStateChangeCallback) {
        LogUtil.i(TAG, "registerDeviceStateListener");
        if (devIdHash == null || deviceStateChangeCallback == null) {
            LogUtil.w(TAG, "registerDeviceStateListener fail for input null");
            return -1;
        }
        HealthDeviceInfo healthDeviceInfo = measureHelper.getHealthDeviceInfo(devIdHash);
        // extendFunction acts as the model key here, even though the other methods name that
        // argument differently.
        HealthDeviceController deviceController = measureHelper.getDeviceController(healthDeviceInfo.getProductId(), extendFunction);
        LogUtil.w(TAG, "healthDeviceController end");
        if (deviceController == null) {
            LogUtil.w(TAG, "registerDeviceStateListener failed");
            return -1;
        }
        int result = deviceController.registerDeviceStateListener(deviceStateChangeCallback);
        // The listener is kept in listenerMap only after the controller accepts it (result 0), so
        // Bluetooth-off notifications reach just the listeners that were successfully registered.
        if (result == 0) {
            this.listenerMap.put(devIdHash, deviceStateChangeCallback);
        }
        return result;
    }

    /**
     * 注销状态变化监听器
     *
     * @param devIdHash      设备唯一标识
     * @param extendFunction 扩展控制参数
     * @return DeviceStateChangeCallback 注销结果
     */
    public int unregisterDeviceStateListener(String devIdHash, String extendFunction) {
        LogUtil.i(TAG, "unregisterDeviceStateListener");
        if (devIdHash == null) {
            LogUtil.w(TAG, "unregisterDeviceStateListener fail for input null");
            return -1;
        }
        HealthDeviceInfo healthDeviceInfo = measureHelper.getHealthDeviceInfo(devIdHash);
        HealthDeviceController deviceController = measureHelper.getDeviceController(healthDeviceInfo.getProductId(), extendFunction);
        if (deviceController == null) {
            LogUtil.w(TAG, "unregisterDeviceStateListener failed");
            return -1;
        }
        // The controller call takes no listener argument, so it removes whatever listener that
        // controller holds.
        int result = deviceController.unregisterDeviceStateListener();
        if (result == 0) {
            // The map entry is dropped only on success; if the controller fails, the device still
            // receives Bluetooth-off notifications.
            this.listenerMap.remove(devIdHash);
        }
        return result;
    }

    /**
     * 开始测量
     *
     * @param devIdHash         设备唯一标识
     * @param mesProjections    测量项标识
     * @param measurementResult 方法执行结果回调
     * @return startMeasure 方法执行结果
     */
    public int startMeasure(String devIdHash, String mesProjections, DataCallback measurementResult) {
        LogUtil.i(TAG, "startMeasure");
        if (devIdHash == null || measurementResult == null) {
            LogUtil.w(TAG, "startMeasure fail for input null");
            return -1;
        }
        HealthDeviceInfo healthDeviceInfo = measureHelper.getHealthDeviceInfo(devIdHash);
        // mesProjections is passed as the model key for the controller lookup, not as a separate
        // measurement selector.
        HealthDeviceController deviceController = measureHelper.getDeviceController(healthDeviceInfo.getProductId(), mesProjections);
        if (deviceController == null) {
            LogUtil.w(TAG, "startMeasure inner error");
            return -1;
        }
        return deviceController.startMeasure(healthDeviceInfo, measurementResult);
    }

    /**
     * 停止测量
     *
     * @param devIdHash         设备唯一标识
     * @param mesProjections    测量项标识
     * @param measurementResult 方法执行结果回调
     * @return stopMeasure 方法执行结果
     */
    public int stopMeasure(String devIdHash, String mesProjections, DataCallback measurementResult) {
        LogUtil.i(TAG, "stopMeasure");
        if (devIdHash == null || measurementResult == null) {
            LogUtil.w(TAG, "stopMeasure fail for input null");
            return -1;
        }
        HealthDeviceInfo healthDeviceInfo = measureHelper.getHealthDeviceInfo(devIdHash);
        // The same lookup as in startMeasure, so the same mesProjections value must be supplied to
        // reach the same controller.
        HealthDeviceController deviceController = measureHelper.getDeviceController(healthDeviceInfo.getProductId(), mesProjections);
        if (deviceController == null) {
            LogUtil.w(TAG, "stopMeasure inner error");
            return -1;
        }
        return deviceController.stopMeasure(healthDeviceInfo, measurementResult);
    }

    /**
     * 获取历史数据
     *
     * @param devIdHash       设备唯一标识
     * @param mesProjections 测量项标识
     * @param historyCallback 方法执行结果回调
     * @return getHistoryData 方法执行结果
     */
    public int getHistoryData(String devIdHash, String mesProjections, HistoryDataCallback historyCallback) {
        LogUtil.i(TAG, "getHistoryData");
        if (devIdHash == null || historyCallback == null) {
            LogUtil.w(TAG, "getHistoryData fail for input null");
            return -1;
        }
        HealthDeviceInfo healthDeviceInfo = measureHelper.getHealthDeviceInfo(devIdHash);
        HealthDeviceController deviceController = measureHelper.getDeviceController(healthDeviceInfo.getProductId(), mesProjections);
        if (deviceController == null) {
            LogUtil.w(TAG, "getHistoryData inner error");
            return -1;
        }
        // Results arrive through historyCallback; the return value is only the controller's
        // immediate result.
        return deviceController.getHistoryData(healthDeviceInfo, historyCallback);
    }

    /**
     * 获取重载历史数据
     *
     * @param deviceId        设备唯一标识
     * @param mesProjections  测量项标识
     * @param historyCallback 方法执行结果回调
     * @param condition       获取历史数据条件，json格式
     * @return getHistoryDataWithCondition 方法执行结果
     */
    public int getHistoryDataWithCondition(String deviceId, String mesProjections, HistoryDataCallback historyCallback, String condition) {
        LogUtil.i(TAG, "getHistoryDataWithCondition");
        if (deviceId == null || historyCallback == null) {
            LogUtil.w(TAG, "getHistoryDataWithCondition fail for input null");
            return -1;
        }
        HealthDeviceInfo healthDeviceInfo = measureHelper.getHealthDeviceInfo(deviceId);
        // condition is neither null-checked nor parsed here; the JSON string goes to the
        // controller exactly as received.
        HealthDeviceController deviceController = measureHelper.getDeviceController(healthDeviceInfo.getProductId(), mesProjections);
        if (deviceController == null) {
            LogUtil.w(TAG, "getHistoryDataWithCondition inner error");
            return -1;
        }
        return deviceController.getHistoryDataWithCondition(healthDeviceInfo, historyCallback, condition);
    }

    /**
     * 清除历史数据
     *
     * @param devIdHash          设备唯一标识
     * @param mesProjections     测量项标识
     * @param clearHistoryResult 方法执行结果回调
     * @return clearHistoryData 方法执行结果
     */
    public int clearHistoryData(String devIdHash, String mesProjections, ClearCallback clearHistoryResult) {
        LogUtil.i(TAG, "clearHistoryData");
        if (devIdHash == null || clearHistoryResult == null) {
            LogUtil.w(TAG, "clearHistoryData fail for input null");
            return -1;
        }
        HealthDeviceInfo healthDeviceInfo = measureHelper.getHealthDeviceInfo(devIdHash);
        HealthDeviceController deviceController = measureHelper.getDeviceController(healthDeviceInfo.getProductId(), mesProjections);
        if (deviceController == null) {
            LogUtil.w(TAG, "clearHistoryData inner error");
            return -1;
        }
        // Shares the lookup with getHistoryData, so a matching mesProjections is needed to clear
        // the data of the same controller.
        return deviceController.clearHistoryData(healthDeviceInfo, clearHistoryResult);
    }

    /**
     * 清除重载历史数据
     *
     * @param devIdHash      设备唯一标识
     * @param mesProjections 测量项标识
     * @param clearCallback  方法执行结果回调
     * @param condition      删除历史数据条件，json格式
     * @return clearHistoryDataWithCondition 方法执行结果
     */
    public int clearHistoryDataWithCondition(String devIdHash, String mesProjections, ClearCallback clearCallback, String condition) {
        LogUtil.i(TAG, "clearHistoryDataWithCondition");
        if (devIdHash == null || clearCallback == null) {
            LogUtil.w(TAG, "clearHistoryDataWithCondition fail for input null");
            return -1;
        }
        HealthDeviceInfo healthDeviceInfo = measureHelper.getHealthDeviceInfo(devIdHash);
        HealthDeviceController deviceController = measureHelper.getDeviceController(healthDeviceInfo.getProductId(), mesProjections);
        if (deviceController == null) {
            LogUtil.w(TAG, "clearHistoryDataWithCondition inner error");
            return -1;
        }
        // condition is passed through unvalidated, as in getHistoryDataWithCondition.
        return deviceController.clearHistoryDataWithCondition(healthDeviceInfo, clearCallback, condition);
    }

    /**
     * 配置设备，参数有效时直接回调成功
     *
     * @param credentials 配置信息
     * @param healthKitId 未使用
     * @param callback 方法执行结果回调
     */
    public void configDevice(String credentials, String healthKitId, ShelfOperationCallback callback) {
        LogUtil.i(TAG, "configDevice");
        // No configuration is applied: with non-null credentials and callback, success is reported
        // synchronously, and with either one null the method returns without calling back.
        if (credentials == null || callback == null) {
            LogUtil.w(TAG, "configDevice fail for input null");
            return;
        }
        callback.onSuccess();
    }

    /**
     * 报告设备验证失败
     *
     * @param errorCode 错误码
     */
    private void reportProtocolShelfVerifyFailed(int errorCode) {
        // This overload is used only when input validation fails and no usable device info is
        // guaranteed, so it records the connect type instead of the verify type, product id and
        // udid that the other overload adds.
        LinkedHashMap<String, String> reportMapFail = new BigDataReporter.ReportMapBuilder()
                .setModule("p_shelf")
                .setFuncResult(BigDataErrorCodeMapper.getErrorCode("p_shelf", errorCode))
                .setConnectType("shelf_3rd")
                .setErrorCode(String.valueOf(errorCode))
                .build();
        BigDataReporter.reportVerifyFailed(context, reportMapFail);
    }

    private void reportProtocolShelfVerifyFailed(DeviceInfo deviceInfo, int errorCode) {
        // Used once deviceInfo has passed validation, so its product id and devIdHash can be
        // attached. setAndHideUdid is the only place the hash goes into the report.
        LinkedHashMap<String, String> reportMapFail = new BigDataReporter.ReportMapBuilder()
                .setModule("p_shelf")
                .setFuncResult(BigDataErrorCodeMapper.getErrorCode("p_shelf", errorCode))
                .setVerifyType("shelf_3rd")
                .setErrorCode(String.valueOf(errorCode))
                .setHonorPrdId(deviceInfo.getProductId())
                .setAndHideUdid(deviceInfo.getDevIdHash())
                .build();
        BigDataReporter.reportVerifyFailed(context, reportMapFail);
    }
}
