/*
 * Runs BLE scans on behalf of per-module subscriptions and routes each scan result to a matcher
 * that works on the same subscriptions. Scan results arrive through the callback field and go to
 * the BleDeviceMatcher, which reads the NameMatchSubscriptionsManager that startDiscovery and
 * stopDiscovery fill and empty. The subscriptions manager is given stopScan as a method reference,
 * so it holds the way to stop the scan. A caller must start a module's discovery before
 * isDiscovering or stopDiscovery can find it.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager.discoverer;

import android.bluetooth.le.ScanResult;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.discover.InnerDiscoveryCallback;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.hwddmp.discover.protocolshelfmanager.interfacecaller.BluetoothApiCaller;
import com.hihonor.hwddmp.discover.protocolshelfmanager.matcher.BleDeviceMatcher;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.NameMatchSubscriptionsManager;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.Subscription;
import com.hihonor.hwddmp.utils.LogUtil;

/**
 * BleDeviceDiscoveryByName
 */
public class BleDeviceDiscoveryByName {
    private static final String TAG = "BleDeviceDiscoveryByName";

    private final BluetoothApiCaller.IBluetoothScanCallback mBluetoothScanCallback =
            new BluetoothApiCaller.IBluetoothScanCallback() {
                @Override
                public void onBleScanFound(@NonNull ScanResult scanResult) {
                    LogUtil.i(TAG, "onDeviceFound");
                    // A result with no device is logged and dropped, so the matcher only ever
                    // receives results that carry a device.
                    if (scanResult == null || scanResult.getDevice() == null) {
                        LogUtil.e(TAG, "onDeviceFound, Illegal Parameters");
                        return;
                    }
                    // The anonymous class reads mBleDeviceMatcher when a result is delivered, not
                    // when the callback is built. This works even though that field is declared
                    // further down, as long as no result arrives during construction.
                    mBleDeviceMatcher.matchDevice(scanResult);
                }
            };

    private final BluetoothApiCaller mBluetoothApiCaller = new BluetoothApiCaller(mBluetoothScanCallback);
    private final NameMatchSubscriptionsManager mSubscriptionsManager = new NameMatchSubscriptionsManager(this :: stopScan);
    /**
     * The matcher shares the same subscriptions manager instance, so devices it matches are
     * checked against the subscriptions added in startDiscovery.
     */
    private final BleDeviceMatcher mBleDeviceMatcher = new BleDeviceMatcher(mSubscriptionsManager);

    /**
     * isDiscovering
     *
     * @param module module
     * @param subscribeId subscribeId
     * @return isDiscovering
     */
    public boolean isDiscovering(@NonNull String module, int subscribeId) {
        // The manager is looked up by module alone. The subscribe id then has to match, so a stale
        // id for an active module gives false.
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
        // The subscription is registered before the scan starts. If it is refused, no scan is
        // started and 31901002 is returned.
        if (!mSubscriptionsManager.addSubscription(module, subscribeInfo, callback)) {
            LogUtil.e(TAG, "startDiscovery, cannot add subscription");
            return 31901002;
        }

        // The scan status is kept but checked only after the bound-device report. Bound devices
        // are therefore still reported when the scan fails, and the subscription stays registered
        // in that case.
        int scanResult = mBluetoothApiCaller.startBleScan();
        if (subscribeInfo.isNeedReportConnectedDevices()) {
            LogUtil.i(TAG, "needReportConnectedDevices");
            mBleDeviceMatcher.reportBoundDevice();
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
        // Only the subscription is removed here. This method never calls stopBleScan itself;
        // stopping the scan is left to the stopScan reference held by the manager.
        if (!mSubscriptionsManager.removeSubscription(module, subscribeId)) {
            LogUtil.e(TAG, "stopDiscovery", "cannot remove subscription");
            return 31901003;
        }

        return 0;
    }

    protected void stopScan() {
        mBluetoothApiCaller.stopBleScan();
    }
}
