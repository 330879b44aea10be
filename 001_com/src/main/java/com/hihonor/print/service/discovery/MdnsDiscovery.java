/*
 * Subscribes over the MDNS medium with MAGICHOME capability and reports each found device as a
 * discovered printer of type 0, without filtering by device type. Found devices are reposted to
 * the base handler. onStop cancels the subscription with the same module name and subscribe id.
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
 * MDnsDiscovery
 */
public class MdnsDiscovery extends Discovery implements NearbyDiscoveryWrapper.DiscoveryCallback {
    private static final String TAG = "MdnsDiscovery";

    private static final String MODULE_NAME = "HONOR_PRINT_ASSISTANT_MDNS";

    private static final int SUBSCRIBE_ID_MDNS = 1;

    private NearbyDiscoveryWrapper mNearbyDiscoveryWrapper;

    /**
     * MDnsDiscovery
     *
     * @param hnPrintServiceAdapter hnPrintServiceAdapter
     */
    public MdnsDiscovery(HnPrintServiceAdapter hnPrintServiceAdapter) {
        super(hnPrintServiceAdapter);
        mNearbyDiscoveryWrapper = hnPrintServiceAdapter.getNearbyDiscoveryWrapper();
    }

    private void handleOnDeviceFound(DeviceInfo deviceInfo) {
        // Evaluated when the posted task runs, so devices that arrive after a stop are dropped.
        if (!isStarted()) {
            return;
        }
        HnPrintSdkLog.i(TAG, "handleOnDeviceFound");
        if (!isStarted()) {
            return;
        }
        // No product or device type filtering; every device seen while started is reported.
        printerFound(new DiscoveredPrinter(deviceInfo, 0));
    }

    @Override
    public void onDeviceFound(DeviceInfo deviceInfo) {
        HnPrintSdkLog.i(TAG, "onDeviceFound, deviceName: " + deviceInfo.getDeviceName()
            + ", devIdHash: " + CommonUtils.getSecureDeviceID(deviceInfo.getDevIdHash()) + ", productId: "
            + deviceInfo.getProductId());
        if (!isStarted()) {
            return;
        }
        // Reporting happens on the base class handler, not on the callback thread.
        getHandler().post(() -> handleOnDeviceFound(deviceInfo));
    }

    @Override
    void onStart() {
        HnPrintSdkLog.i(TAG, "onStart()");
        // Unlike the other discoveries, this subscribes immediately, with no permission, config or
        // started precondition.
        SubscribeInfo.Builder builder = new SubscribeInfo.Builder();
        builder.setSubscribeId(SUBSCRIBE_ID_MDNS).setExchangeMedium(ExchangeMedium.MDNS)
            .setCapability(Capability.MAGICHOME);
        mNearbyDiscoveryWrapper.startPrinterDiscovery(MODULE_NAME, builder.build(), this);
    }

    @Override
    void onStop() {
        HnPrintSdkLog.i(TAG, "onStop() ");
        mNearbyDiscoveryWrapper.stopPrinterDiscovery(MODULE_NAME, SUBSCRIBE_ID_MDNS);
    }
}
