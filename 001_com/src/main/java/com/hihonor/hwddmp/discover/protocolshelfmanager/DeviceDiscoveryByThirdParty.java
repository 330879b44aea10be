/*
 * Runs discovery through a third-party SDK chosen per product from configuration. startDiscovery
 * registers a per-module subscription and looks up the ALL_PROTOCOL_SHELF_TYPE entry for the
 * subscribed product id. It then asks ProtocolShelfManager to start discovery with a
 * ThirdPartyDiscoveryCallback that wraps the manager and the caller's callback; any failure after
 * registration removes the subscription again. stopDiscovery removes the subscription first and
 * then stops SDK discovery for the product recorded in it. Results are 2 for a started discovery,
 * 0 for a stop or nothing to stop, -1 for configuration or SDK failures, and 3190xxxx codes for
 * argument and subscription errors.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.discover.InnerDiscoveryCallback;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.hwddmp.discover.protocolshelfmanager.interfacecaller.ThirdPartySdkCaller;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.Subscription;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.ThirdPartySubscriptionsManager;
import com.hihonor.hwddmp.protocolshelf.ProtocolShelfManager;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

/**
 * DeviceDiscoveryByThreeParty基于三方プロトコルで発見機能を実現する類
 */
public class DeviceDiscoveryByThirdParty {
    private static final String TAG = "MagicLink";

    private static final String MODULE = "Discovery";

    private static final String SUB_MODULE = "ProtocolShelf";

    private static final String CLASS = "DeviceDiscoveryByThreeParty";

    private static final String LOG_TITLE =
        String.format("[%s][%s][%s]",
            MODULE, SUB_MODULE, CLASS);

    // log的模板，格式为固定日志标识+%s(方法名)+%s(日志信息)+%s(错误码)
    private static final String TEMPLATE =
        String.format("%s %s", LOG_TITLE, "%s: %s, ERRNO=%s");

    private final ThirdPartySubscriptionsManager mSubscriptionsManager;

    private final ThirdPartySdkCaller mThirdPartySdkCaller;

    /**
     * The default constructor takes the shared instance from getInstance with the app context; the
     * second constructor lets the caller supply it.
     */
    private final ProtocolShelfManager mProtocolShelfManager;

    /**
     * DeviceDiscoveryByThreeParty デフォルト無参コンストラクター
     */
    public DeviceDiscoveryByThirdParty() {
        mSubscriptionsManager = new ThirdPartySubscriptionsManager();
        mThirdPartySdkCaller = new ThirdPartySdkCaller();
        mProtocolShelfManager = ProtocolShelfManager.getInstance(SystemUtils.getMyContext());
    }

    /**
     * 指定された発見ユーザーが発見中かどうかのステータス
     *
     * @param moduleName 発見モジュール
     * @param subscribeId 発見ID
     *
     * @return true 発見中 false 発見中ではない
     */
    public boolean isDiscovering(@NonNull String moduleName, int subscribeId) {
        // One subscription per module name; true only when its stored id matches the one asked
        // about.
        Subscription subscription = mSubscriptionsManager.getSubscription(moduleName);
        if (subscription == null) {
            return false;
        } else {
            if (subscription.getSubscribeId() == subscribeId) {
                return true;
            }
            return false;
        }
    }

    /**
     * モジュール発見を開始する
     *
     * @param moduleName 発見モジュール
     * @param subscribeInfo 指定された発見条件
     * @param callback 発見コールバック
     *
     * @return 状态码 StatusCode.int型的状态码
     */
    public int startDiscovery(
        String moduleName, SubscribeInfo subscribeInfo, InnerDiscoveryCallback callback) {
        // Invalid arguments throw IllegalArgumentException after logging 31900001, and no
        // subscription is created.
        if (TextUtils.isEmpty(moduleName) || subscribeInfo == null || callback == null) {
            LogUtil.e(TAG, String.format(
                TEMPLATE, "startDiscovery",
                "Illegal Parameters", 31900001));
            throw new IllegalArgumentException(
                "DeviceDiscoveryByThreeParty: startDiscovery: Illegal parameters exception");
        }
        if (!mSubscriptionsManager.addSubscription(moduleName, subscribeInfo, callback)) {
            LogUtil.e(TAG, String.format(
                TEMPLATE, "startDiscovery",
                "cannot add subscription", 31901002));
            return 31901002;
        }
        Context context = SystemUtils.getMyContext();
        // The shelf type configured for the product names the SDK to use. An empty entry means no
        // third-party discovery for the product, so the subscription just added is removed and -1
        // is returned.
        String thirdSdkId =
            ConfigJsonManager.getInstance(context).getString(
                ConfigKeyType.ALL_PROTOCOL_SHELF_TYPE, subscribeInfo.getProductId());
        if (TextUtils.isEmpty(thirdSdkId)) {
            removeAddedSubscription(moduleName);
            return -1;
        } else {
            int result =
                mProtocolShelfManager.startDiscovery(
                    thirdSdkId,
                    subscribeInfo,
                    new ThirdPartyDiscoveryCallback(mSubscriptionsManager, callback));
            // A non-zero SDK result also removes the subscription; success returns 2, not 0.
            if (result != 0) {
                LogUtil.e(TAG, String.format(
                    TEMPLATE, "startDiscovery",
                    "startDiscovery not success", -1));
                removeAddedSubscription(moduleName);
                return -1;
            }
            LogUtil.i(TAG,
                String.format(
                    "%s startDiscovery: module: %s, id: %s, third party SDK discovery success",
                    LOG_TITLE,
                    moduleName,
                    subscribeInfo.getProductId()));
            return 2;
        }
    }

    /**
     * モジュール発見を停止する
     *
     * @param moduleName 発見モジュール
     * @param subscribeId 発見ID
     *
     * @return 状态码 StatusCode.int型的状态码
     */
    public int stopDiscovery(String moduleName, int subscribeId) {
        if (TextUtils.isEmpty(moduleName)) {
            LogUtil.e(TAG, String.format(
                TEMPLATE, "stopDiscovery",
                "Illegal Parameters", 31900001));
            throw new IllegalArgumentException(
                "DeviceDiscoveryByThreeParty: stopDiscovery: Illegal parameters exception");
        }
        // No subscription for the module counts as already stopped and returns 0 without calling
        // the SDK.
        Subscription subscription = mSubscriptionsManager.getSubscription(moduleName);
        if (subscription == null) {
            return 0;
        }
        // The subscription is removed before the SDK is stopped, so a later -1 from a missing
        // SubscribeInfo, an empty shelf type or a failing SDK stop still leaves it removed.
        if (!mSubscriptionsManager.removeSubscription(moduleName, subscribeId)) {
            LogUtil.e(TAG, String.format(
                TEMPLATE, "stopDiscovery",
                "cannot remove subscription", 31901003));
            return 31901003;
        }
        // The stop uses the SubscribeInfo stored with the subscription, so the SDK stop targets
        // the product that was started.
        SubscribeInfo stopSubscribeInfo = subscription.getSubscribeInfo();
        if (stopSubscribeInfo == null) {
            return -1;
        }
        Context context = SystemUtils.getMyContext();
        String thirdSdkId =
            ConfigJsonManager.getInstance(context).getString(
                ConfigKeyType.ALL_PROTOCOL_SHELF_TYPE, stopSubscribeInfo.getProductId());
        if (TextUtils.isEmpty(thirdSdkId)) {
            return -1;
        }
        int result = mProtocolShelfManager.stopDiscovery(thirdSdkId, stopSubscribeInfo);
        if (result != 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Removes the module's current subscription by its own id; does nothing when none is stored.
     */
    private void removeAddedSubscription(String moduleName) {
        Subscription added = mSubscriptionsManager.getSubscription(moduleName);
        if (added != null) {
            mSubscriptionsManager.removeSubscription(moduleName, added.getSubscribeId());
        }
    }

    /**
     * 使用指定依赖的构造函数
     *
     * @param subscriptionManager 第三方订阅管理类对象
     * @param callerManager 提供第三方SDK调用接口
     * @param shelfManager 协议架构对外接口
     */
    public DeviceDiscoveryByThirdParty(
        @NonNull ThirdPartySubscriptionsManager subscriptionManager,
        @NonNull ThirdPartySdkCaller callerManager,
        @NonNull ProtocolShelfManager shelfManager) {
        // Stores the given dependencies as they are; unlike the default constructor, nothing is
        // created or looked up.
        mSubscriptionsManager = subscriptionManager;
        mThirdPartySdkCaller = callerManager;
        mProtocolShelfManager = shelfManager;
    }
}
