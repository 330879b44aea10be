/*
 * Runs classic Bluetooth (BR) scans for per-module subscriptions and forwards each found device to
 * a name matcher. The matcher hands matched devices back through reportDevice, which fans them out
 * to every subscription whose product id filter fits. Unlike the BLE variant, the matcher is not
 * given the subscriptions manager; filtering by product id happens here in reportDevice. The
 * subscriptions manager holds stopScan as a method reference so it can end the BR scan.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager.discoverer;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.InnerDiscoveryCallback;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.hwddmp.discover.protocolshelfmanager.interfacecaller.BluetoothApiCaller;
import com.hihonor.hwddmp.discover.protocolshelfmanager.matcher.BrDeviceNameMatcher;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.NameMatchSubscriptionsManager;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.Subscription;
import com.hihonor.hwddmp.utils.LogUtil;

/**
 * BrDeviceDiscoveryByName
 */
public class BrDeviceDiscoveryByName {
    private static final String TAG = "BrDeviceDiscoveryByName";

    private final BluetoothApiCaller.IBluetoothScanCallback mBluetoothScanCallback =
            new BluetoothApiCaller.IBluetoothScanCallback() {
                @Override
                public void onBrScanFound(BluetoothDevice device) {
                    // A null device is dropped silently, so the matcher never sees null.
                    if (device == null) {
                        return;
                    }
                    mBrDeviceNameMatcher.matchDevice(device);
                }
            };

    private final BluetoothApiCaller mBluetoothApiCaller = new BluetoothApiCaller(mBluetoothScanCallback);
    private final NameMatchSubscriptionsManager mSubscriptionsManager = new NameMatchSubscriptionsManager(this :: stopScan);
    /**
     * The matcher reports through a method reference to the private reportDevice, which makes
     * reportDevice the single exit point for matched devices.
     */
    private final BrDeviceNameMatcher mBrDeviceNameMatcher = new BrDeviceNameMatcher(this :: reportDevice);

    /**
     * A static entry point that lets code outside this class push a device through the same
     * product id filtering as matched scan results.
     */
    public static void reportDeviceTo(BrDeviceDiscoveryByName discovery, DeviceInfo deviceInfo) {
        discovery.reportDevice(deviceInfo);
    }

    private void reportDevice(@NonNull DeviceInfo deviceInfo) {
        // Every subscription is checked, so one device can reach several callbacks, once per
        // matching subscription.
        for (Subscription subscription : mSubscriptionsManager.getAllSubscriptions()) {
            String subscribeProductId = subscription.getSubscribeInfo().getProductId();
            LogUtil.d(TAG, "reportDevice: subscribe product id "
                + subscribeProductId);
            String deviceProductId = deviceInfo.getProductId();
            LogUtil.d(TAG, "reportDevice: device product id: "
                + deviceProductId);
            // An empty subscribed product id means no filter: every device is reported. Otherwise
            // the ids must be equal. For example, subscribed "A1" with device "A1" is reported,
            // and with device "B2" it is not. A null device product id never equals a non-empty
            // subscribed id.
            if (TextUtils.isEmpty(subscribeProductId)) {
                subscription.getCallback().onDeviceFound(deviceInfo);
            } else if (subscribeProductId.equals(deviceProductId)) {
                subscription.getCallback().onDeviceFound(deviceInfo);
            }
        }
    }

    /**
     * isDiscovering
     *
     * @param module module
     * @param subscribeId subscribeId
     * @return isDiscovering
     */
    public boolean isDiscovering(@NonNull String module, int subscribeId) {
        // The lookup is by module only, so true requires that module's current subscription to
        // carry the same subscribe id.
        Subscription subscription = mSubscriptionsManager.getSubscription(module);
        if (subscription == null) {
            return false;
        }
        return subscription.getSubscribeId() == subscribeId;
    }

    /**
     * startDiscovery
     *
     * @param module subscribe module name
     * @param subscribeInfo subscribeInfo
     * @param callback discovery callback
     * @return ret
     */
    public int startDiscovery(@NonNull String module, @NonNull SubscribeInfo subscribeInfo,
            @NonNull InnerDiscoveryCallback callback) {
        // Registration comes first. A refused subscription returns 31901002 before any scan is
        // started.
        if (!mSubscriptionsManager.addSubscription(module, subscribeInfo, callback)) {
            LogUtil.e(TAG, "startDiscovery, cannot add subscription");
            return 31901002;
        }

        // The scan status is checked only after bound devices are matched, so bound devices are
        // reported even when the scan fails, and the subscription stays registered.
        int scanResult = mBluetoothApiCaller.startBrScan();
        if (subscribeInfo.isNeedReportConnectedDevices()) {
            LogUtil.i(TAG, "needReportConnectedDevices");
            mBrDeviceNameMatcher.matchBoundDevice();
        } else {
            LogUtil.i(TAG, "no need report connected devices");
        }

        if (scanResult != 0) {
            LogUtil.e(TAG, "startDiscovery, cannot start bluetooth scan");
            return 31901004;
        }

        return 0;
    }

    /**
     * stopDiscovery
     *
     * @param module subscribe module name
     * @param subscribeId subscribeId
     * @return ret
     */
    public int stopDiscovery(@NonNull String module, int subscribeId) {
        // Removing the subscription is all this method does; it does not call stopBrScan directly.
        if (!mSubscriptionsManager.removeSubscription(module, subscribeId)) {
            LogUtil.e(TAG, "stopDiscovery, cannot remove subscription");
            return 31901003;
        }

        return 0;
    }

    protected void stopScan() {
        mBluetoothApiCaller.stopBrScan();
    }
}
