/*
 * Turns a subscription into a list of numeric discovery modes and starts the matching discoverers
 * for each mode in turn, then stops whichever discoverers report an active session for a module
 * and subscription id. The mode list depends on the exchange medium, on whether a QR code is
 * present and, for name matching, on per-product configuration read through ProductsConfiguration.
 * startDiscovery returns 0 or -1 from its own checks, or passes through a discoverer's code or a
 * fixed error code unchanged.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.discover.ExchangeMedium;
import com.hihonor.hwddmp.discover.InnerDiscoveryCallback;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.hwddmp.discover.protocolshelfmanager.discoverer.BleDeviceDiscoveryByName;
import com.hihonor.hwddmp.discover.protocolshelfmanager.discoverer.BrDeviceDiscoveryByName;
import com.hihonor.hwddmp.discover.protocolshelfmanager.discoverer.DeviceDiscoveryByThirdParty;
import com.hihonor.hwddmp.discover.protocolshelfmanager.discoverer.MatterDeviceDiscovery;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryBusinessProcessor {
    private static final String TAG = "DiscoveryBusinessProcessor";

    /**
     * Building this field starts the background load of product configurations in the
     * ProductsConfiguration constructor.
     */
    private final ProductsConfiguration mProductsConfiguration = new ProductsConfiguration();

    private final BleDeviceDiscoveryByName mBleDeviceDiscoveryByName = new BleDeviceDiscoveryByName();

    private final DeviceDiscoveryByThirdParty mDeviceDiscoveryByThirdParty =
            new DeviceDiscoveryByThirdParty();

    private final MatterDeviceDiscovery mMatterDeviceDiscovery = new MatterDeviceDiscovery();

    private final BrDeviceDiscoveryByName mBrDeviceDiscoveryByName = new BrDeviceDiscoveryByName();

    private List<Integer> getDiscoveryModeList(SubscribeInfo subscribeInfo) {
        List<Integer> discoveryModeList = new ArrayList<>();
        // A QR code takes priority over the product id, giving only the Matter mode.
        if (subscribeInfo.getExchangeMedium() == ExchangeMedium.MAGICLINK_ALL) {
            if (!TextUtils.isEmpty(subscribeInfo.getQrcode())) {
                // Matter 设备探测
                discoveryModeList.add(Integer.valueOf(4));
            } else {
                // A blank product id yields [1], a null list from configuration yields [-1], and
                // each known type adds one mode, so a product configured with types [1, 2] yields
                // [2, 5]; unknown types are dropped, so this list can be empty.
                discoveryModeList =
                        mProductsConfiguration.getDiscoveryModeList(subscribeInfo.getProductId());
            }
        } else if (subscribeInfo.getExchangeMedium() == ExchangeMedium.THIRD_PARTY_SDK) {
            // 第三方 SDK 探测
            discoveryModeList.add(Integer.valueOf(3));
        } else {
            // 未知探测方式
            discoveryModeList.add(Integer.valueOf(-1));
            LogUtil.e(TAG, "startDiscovery: unknown discovery mode");
        }
        return discoveryModeList;
    }

    public int startDiscovery(@NonNull String module, @NonNull SubscribeInfo subscribeInfo,
            @NonNull InnerDiscoveryCallback discoveryCallback) {
        // startDiscovery接口
        LogUtil.i(TAG, "startDiscovery: module: " + module + ", id: "
                + subscribeInfo.getSubscribeId());
        // 获取探测方式列表
        List<Integer> discoveryModeList = getDiscoveryModeList(subscribeInfo);
        // 结果取决于最后一个探测方式是否成功
        boolean isSuccess = false;
        // An empty mode list skips the loop, and the method returns -1.
        for (int discoveryMode : discoveryModeList) {
            LogUtil.i(TAG, "startDiscovery: prodid: "
                    + subscribeInfo.getProductId() + ", discoveryMode: " + discoveryMode);
            int result;
            switch (discoveryMode) {
                // The results of the BLE, BR and, when included, Matter discoverers are summed,
                // and the mode counts as successful only when that sum is 0.
                case 1: // 按名称匹配全部产品
                    result = mBleDeviceDiscoveryByName.startDiscovery(module, subscribeInfo, discoveryCallback);
                    result += mBrDeviceDiscoveryByName.startDiscovery(module, subscribeInfo, discoveryCallback);
                    // Matter discovery joins this mode only when the running app's package name
                    // equals this literal.
                    if ("com.hihonor.magichome".equals(SystemUtils.getMyContext().getPackageName())) {
                        result += mMatterDeviceDiscovery.startDiscovery(module,
                                subscribeInfo, discoveryCallback);
                    }
                    isSuccess = result == 0;
                    break;
                case 2: // 按名称匹配指定产品（BLE）
                    result = mBleDeviceDiscoveryByName.startDiscovery(module, subscribeInfo, discoveryCallback);
                    isSuccess = result == 0;
                    break;
                case 5: // 按名称匹配指定产品（BR）
                    result = mBrDeviceDiscoveryByName.startDiscovery(module, subscribeInfo, discoveryCallback);
                    isSuccess = result == 0;
                    break;
                case 3: // 第三方 SDK
                    result = mDeviceDiscoveryByThirdParty.startDiscovery(module,
                            subscribeInfo, discoveryCallback);
                    // Only when third-party discovery is the sole mode is its own result code
                    // returned; otherwise it is reduced to success or failure like the other
                    // modes, and a later mode can overwrite it.
                    if (discoveryModeList.size() == 1) {
                        LogUtil.i(TAG, "startDiscovery: only third party sdk mode");
                        return result;
                    } else {
                        isSuccess = result == 0;
                    }
                    break;
                case 4: // Matter 设备
                    // Returns the Matter result at once; getDiscoveryModeList puts mode 4 only in
                    // a one-element list, so no other mode is skipped.
                    return mMatterDeviceDiscovery.startDiscovery(module,
                            subscribeInfo, discoveryCallback);
                default:
                    // Reached for -1 or any unlisted mode, and it ends the loop even if an earlier
                    // mode in the list already started discovery.
                    return 31901001;
            }
        }
        return isSuccess ? 0 : -1;
    }

    public int stopDiscovery(@NonNull String module, int subscribeId) {
        // stopDiscovery接口
        LogUtil.i(TAG, "stopDiscovery: module: " + module + ", id: " + subscribeId);
        // Each discoverer is only asked to stop if it reports this module and id as active, so
        // with none active the result stays 0. The BLE, BR and Matter results are added, while the
        // third-party result is assigned and replaces the total gathered so far.
        int result = 0;
        if (mBleDeviceDiscoveryByName.isDiscovering(module, subscribeId)) {
            LogUtil.i(TAG, "stopDiscovery: bluetooth ble name match");
            result = mBleDeviceDiscoveryByName.stopDiscovery(module, subscribeId);
        }
        if (mBrDeviceDiscoveryByName.isDiscovering(module, subscribeId)) {
            LogUtil.i(TAG, "stopDiscovery: bluetooth br name match");
            result += mBrDeviceDiscoveryByName.stopDiscovery(module, subscribeId);
        }
        if (mDeviceDiscoveryByThirdParty.isDiscovering(module, subscribeId)) {
            LogUtil.i(TAG, "stopDiscovery: third party SDK match");
            result = mDeviceDiscoveryByThirdParty.stopDiscovery(module, subscribeId);
        }
        if (mMatterDeviceDiscovery.isDiscovering(module, subscribeId)) {
            LogUtil.i(TAG, "stopDiscovery: matter device");
            result += mMatterDeviceDiscovery.stopDiscovery(module, subscribeId);
        }
        return result;
    }
}
