/*
 * Searches the MAGICLINK_AP medium for MLINK_BIND devices once dex resources have loaded. It
 * reports only devices whose product id equals the adapter's product id. A device that lists
 * CONFIG_NETWORK becomes type 3; any other matching device becomes type 2. Found devices are
 * reposted to the base handler, and onStop cancels the subscription with the same module name and
 * subscribe id.
 */
package com.hihonor.print.service.discovery;

import com.hihonor.hwddmp.discover.Capability;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.ExchangeMedium;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.print.service.HnPrintServiceAdapter;
import com.hihonor.print.service.wrapper.NearbyDiscoveryWrapper;
import com.hihonor.print.util.CommonUtils;
import com.hihonor.print.util.HnPrintSdkLog;

/**
 * UnconfiguredDiscovery
 */
public class UnconfiguredDiscovery extends Discovery implements NearbyDiscoveryWrapper.DiscoveryCallback {
    private static final String TAG = "UnconfiguredDiscovery";

    private static final String MODULE_NAME = "HONOR_PRINT_ASSISTANT_CANON_AP";

    private static final int SUBSCRIBE_ID_UNCONFIG = 2;

    private NearbyDiscoveryWrapper mNearbyDiscoveryWrapper;

    /**
     * UnconfiguredDiscovery
     *
     * @param hnPrintServiceAdapter hnPrintServiceAdapter
     */
    public UnconfiguredDiscovery(HnPrintServiceAdapter hnPrintServiceAdapter) {
        super(hnPrintServiceAdapter);
        mNearbyDiscoveryWrapper = hnPrintServiceAdapter.getNearbyDiscoveryWrapper();
    }

    private void handleOnDeviceFound(DeviceInfo deviceInfo) {
        HnPrintSdkLog.i(TAG,
            "handleOnDeviceFound, deviceName: " + deviceInfo.getDeviceName() + ", productId: "
                + deviceInfo.getProductId() + ", devIdHash: "
                + CommonUtils.getSecureDeviceID(deviceInfo.getDevIdHash()));
        if (!isStarted()) {
            HnPrintSdkLog.i(TAG, "handleOnDeviceFound, !isStarted return");
            return;
        }
        String productId = getPrintServiceAdapter().getProductId();
        // Exact string match against the adapter's product id; devices of other products are
        // dropped silently.
        if (deviceInfo.getProductId().equals(productId)) {
            DiscoveredPrinter printer;
            // The capability list decides the type, and the manager in this package reports type 3
            // without requesting capabilities.
            if (deviceInfo.getCapabilityList().contains(Capability.CONFIG_NETWORK)) {
                printer = new DiscoveredPrinter(deviceInfo, 3);
            } else {
                printer = new DiscoveredPrinter(deviceInfo, 2);
            }
            printerFound(printer);
        }
    }

    private void startPrinterDiscovery() {
        // Checked again because this runs from the dex load callback, possibly after a stop.
        if (isStarted()) {
            SubscribeInfo.Builder builder = new SubscribeInfo.Builder();
            builder.setSubscribeId(SUBSCRIBE_ID_UNCONFIG).setExchangeMedium(ExchangeMedium.MAGICLINK_AP)
                .setCapability(Capability.MLINK_BIND);
            mNearbyDiscoveryWrapper.startPrinterDiscovery(MODULE_NAME, builder.build(), this);
        }
    }

    @Override
    public void onDeviceFound(DeviceInfo deviceInfo) {
        HnPrintSdkLog.i(TAG, "onDeviceFound, deviceName: " + deviceInfo.getDeviceName());
        if (!isStarted()) {
            HnPrintSdkLog.i(TAG, "onDeviceFound, !isStarted return");
            return;
        }
        // The product filter runs later on the base class handler.
        getHandler().post(() -> handleOnDeviceFound(deviceInfo));
    }

    @Override
    void onStart() {
        HnPrintSdkLog.i(TAG, "onStart()");
        if (isStarted()) {
            getPrintServiceAdapter().getDexResourceLoadManager().loadDexResource(
                (optSuccess) -> {
                    // Only a result of 0 starts the subscription; any other value leaves discovery
                    // without a subscription and without a retry.
                    if (optSuccess == 0) {
                        startPrinterDiscovery();
                    }
                });
        }
    }

    @Override
    void onStop() {
        HnPrintSdkLog.i(TAG, "onStop() ");
        // Called even if the dex load failed and no subscription was made.
        mNearbyDiscoveryWrapper.stopPrinterDiscovery(MODULE_NAME, SUBSCRIBE_ID_UNCONFIG);
    }
}
