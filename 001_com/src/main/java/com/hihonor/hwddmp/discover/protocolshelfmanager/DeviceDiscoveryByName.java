/*
 * Runs name-based Bluetooth discovery by tying a scan API caller, a subscription manager and a
 * BluetoothDeviceMatcher together. startDiscovery registers a per-module subscription and then
 * starts a scan. Every scan result the caller delivers goes through the matcher, which reports
 * matches to the subscriptions held by the same manager. A failed scan start rolls the
 * subscription back; stopDiscovery only removes the subscription, and stopScan is a separate entry
 * point. Both constructors share one manager between this class and the matcher and attach a
 * NameMatchSubscriptionUpdateCallback built on this instance.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager;

import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.hihonor.hwddmp.discover.InnerDiscoveryCallback;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.hwddmp.discover.protocolshelfmanager.interfacecaller.BluetoothApiCaller;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.NameMatchSubscriptionsManager;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.Subscription;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.IOException;

/**
 * DeviceDiscoveryByName类，实现基于设备名的设备发现逻辑，管理订阅和设备名白名单，协调蓝牙广播的回调过程。
 */
public class DeviceDiscoveryByName {
    private static final String TAG = "MagicLink";

    private static final String MODULE = "Discovery";

    private static final String SUB_MODULE = "ProtocolShelf";

    private static final String CLASS = "DeviceDiscoveryByName";

    private static final String LOG_TITLE =
        String.format("[%s][%s][%s]",
            MODULE, SUB_MODULE, CLASS);

    // log的模板，格式为日志标识+%s(方法名)+%s(日志信息)+%s(错误码)
    private static final String TEMPLATE =
        String.format("%s %s", LOG_TITLE, "%s: %s, ERRNO=%s");

    /**
     * The scan callback reads this field at call time rather than capturing a value, so a null
     * field at that moment would throw.
     */
    private BluetoothDeviceMatcher mBluetoothDeviceMatcher;

    private BluetoothApiCaller mBluetoothApiCaller;

    private NameMatchSubscriptionsManager mSubscriptionsManager;

    /**
     * Built around this instance and handed to the subscription manager, in the constructor or
     * through setSubscriptionUpdateCallback.
     */
    private NameMatchSubscriptionsManager.ISubscriptionUpdateCallback mSubscriptionUpdateCallback;

    /**
     * 构造函数
     */
    public DeviceDiscoveryByName() {
        // 初始化回调接口
        BluetoothApiCaller.IBluetoothScanCallback scanCallback =
            new BluetoothApiCaller.IBluetoothScanCallback() {
                @Override
                public void onDeviceFound(@NonNull ScanResult scanResult) {
                    // Results without a device are logged with code 31900001 and dropped rather
                    // than queued on the matcher, whose processing calls getDevice.
                    if (scanResult != null && scanResult.getDevice() != null) {
                        mBluetoothDeviceMatcher.matchDevice(scanResult);
                    } else {
                        LogUtil.e(TAG, String.format(
                            TEMPLATE, "onDeviceFound",
                            "Illegal Parameters", 31900001));
                    }
                }
            };
        // The callback above reaches the matcher through the field assigned last, and the matcher
        // receives the same manager that startDiscovery fills.
        mBluetoothApiCaller = new BluetoothApiCaller(scanCallback);
        mSubscriptionUpdateCallback = new NameMatchSubscriptionUpdateCallback(this);
        mSubscriptionsManager = new NameMatchSubscriptionsManager(mSubscriptionUpdateCallback);
        mBluetoothDeviceMatcher = new BluetoothDeviceMatcher(mSubscriptionsManager);
    }

    /**
     * 查询当前订阅ID是否在发现设备，只能用作内部接口
     *
     * @param moduleName 模块名
     * @param subscribeId 订阅ID
     *
     * @return true 在发现设备 false 不在发现设备
     */
    public boolean isDiscovering(@NonNull String moduleName, int subscribeId) {
        // The manager keeps subscriptions by module name, so a stale or different id for the same
        // module reads as not discovering.
        Subscription subscription = mSubscriptionsManager.getSubscription(moduleName);
        if (subscription == null) {
            return false;
        } else {
            if (subscription.getSubscribeId() == subscribeId) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 启动基于设备名发现设备流程
     *
     * @param moduleName 模块名
     * @param subscribeInfo 订阅信息
     * @param callback 发现设备回调接口
     *
     * @return StatusCode.int型的状态码
     */
    public int startDiscovery(
        @NonNull String moduleName, @NonNull SubscribeInfo subscribeInfo,
        @NonNull InnerDiscoveryCallback callback) throws IllegalArgumentException {
        // Despite the annotations, null and empty arguments are checked here and rejected with an
        // exception rather than a status code.
        if (TextUtils.isEmpty(moduleName) || subscribeInfo == null || callback == null) {
            LogUtil.e(TAG, String.format(
                TEMPLATE, "startDiscovery",
                "Illegal Parameters", 31900001));
            throw new IllegalArgumentException(
                "DeviceDiscoveryByName: startDiscovery: Illegal parameters exception");
        }
        // The subscription is added before the scan starts, so results from the new scan can be
        // routed to it. A refused add returns 31901002 without touching the scanner.
        if (!mSubscriptionsManager.addSubscription(moduleName, subscribeInfo, callback)) {
            LogUtil.e(TAG, String.format(
                TEMPLATE, "startDiscovery",
                "cannot add subscription", 31901002));
            return 31901002;
        }
        try {
            int result = mBluetoothApiCaller.startBluetoothScan();
            // A non-zero scan result and an IOException both undo the subscription and return
            // 31901004, so a failed start leaves no subscription behind for this module.
            if (result != 0) {
                LogUtil.e(TAG, String.format(
                    TEMPLATE, "startDiscovery",
                    "cannot start bluetooth scan", 31901004));
                rollbackSubscription(moduleName);
                return 31901004;
            } else {
                return 0;
            }
        } catch (IOException e) {
            LogUtil.e(TAG, String.format(
                TEMPLATE, "startDiscovery",
                "catch IO Exception, reason: " + e.toString(),
                31901004));
            rollbackSubscription(moduleName);
            return 31901004;
        }
    }

    /**
     * Removes whatever subscription is currently stored for the module, using that subscription's
     * own id; nothing happens when none is stored.
     */
    private void rollbackSubscription(String moduleName) {
        Subscription subscription = mSubscriptionsManager.getSubscription(moduleName);
        if (subscription != null) {
            mSubscriptionsManager.removeSubscription(moduleName, subscription.getSubscribeId());
        }
    }

    /**
     * 停止基于设备名发现设备流程
     *
     * @param moduleName 模块名
     * @param subscribeId 订阅ID
     *
     * @return StatusCode.int型的状态码
     */
    public int stopDiscovery(
        @NonNull String moduleName, int subscribeId) throws IllegalArgumentException {
        if (TextUtils.isEmpty(moduleName)) {
            LogUtil.e(TAG, String.format(
                TEMPLATE, "stopDiscovery",
                "Illegal Parameters", 31900001));
            throw new IllegalArgumentException(
                "DeviceDiscoveryByName: stopDiscovery: Illegal parameters exception");
        }
        // Only the subscription is removed here; the scanner is not touched. A removal the manager
        // refuses returns 31901003.
        if (!mSubscriptionsManager.removeSubscription(moduleName, subscribeId)) {
            LogUtil.e(TAG, String.format(
                TEMPLATE, "stopDiscovery",
                "cannot remove subscription", 31901003));
            return 31901003;
        } else {
            return 0;
        }
    }

    /**
     * 停止扫描设备方法
     */
    protected void stopScan() {
        // Failures, whether a non-zero code or an IOException, are only logged at info level; the
        // caller gets no result.
        try {
            int result = mBluetoothApiCaller.stopBluetoothScan();
            if (result != 0) {
                LogUtil.i(TAG, String.format(
                    TEMPLATE, "stopScan",
                    "cannot stop bluetooth scan", 31901005));
            }
        } catch (IOException e) {
            LogUtil.i(TAG, String.format(
                TEMPLATE, "stopScan",
                "catch IO Exception, reason: " + e.toString(),
                31901005));
        }
    }

    /**
     * 使用指定依赖的构造函数
     *
     * @param subscriptionsManager 内部订阅管理类对象
     * @param apiCaller 调用API的类对象
     * @param matcher 扫描结果匹配器对象对象
     *
     * @throws IllegalArgumentException 初始化失败时抛出错误
     */
    @VisibleForTesting
    protected DeviceDiscoveryByName(
        @NonNull NameMatchSubscriptionsManager subscriptionsManager,
        @NonNull BluetoothApiCaller apiCaller, BluetoothDeviceMatcher matcher)
        throws IllegalArgumentException {
        // The matcher must have been created with a null manager, because setSubscriptionsManager
        // throws otherwise. Any IllegalStateException from either setter is rethrown as
        // IllegalArgumentException.
        mSubscriptionsManager = subscriptionsManager;
        mBluetoothApiCaller = apiCaller;
        mSubscriptionUpdateCallback = new NameMatchSubscriptionUpdateCallback(this);
        mBluetoothDeviceMatcher = matcher;
        try {
            mSubscriptionsManager.setSubscriptionUpdateCallback(mSubscriptionUpdateCallback);
            mBluetoothDeviceMatcher.setSubscriptionsManager(mSubscriptionsManager);
        } catch (IllegalStateException e) {
            LogUtil.e(TAG,"Construct failure, reason: %s", e.toString());
            throw new IllegalArgumentException(
                "DeviceDiscoveryByName cannot be initialized");
        }
    }
}
