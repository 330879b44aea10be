package com.hihonor.print.service.discovery;

import com.hihonor.hwddmp.discover.Capability;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.ExchangeMedium;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.print.service.HnPrintServiceAdapter;
import com.hihonor.print.service.wrapper.NearbyDiscoveryWrapper;
import com.hihonor.print.service.wrapper.NearbyWrapper;
import com.hihonor.print.util.HnPrintSdkLog;

/**
 * Discovers the printers of the printer plug-in (third-party printer SDK) and reports them as
 * type 1.
 */
public class CanonDiscovery extends Discovery implements NearbyDiscoveryWrapper.DiscoveryCallback {
    private static final String TAG = "CanonDiscovery";

    private static final String MODULE_NAME = NearbyWrapper.MODULE_NAME_HONOR_PRINT_CANON_SDK;

    private static final int SUBSCRIBE_ID_SDK = 3;

    private final NearbyDiscoveryWrapper mNearbyDiscoveryWrapper;

    public CanonDiscovery(HnPrintServiceAdapter hnPrintServiceAdapter) {
        super(hnPrintServiceAdapter);
        mNearbyDiscoveryWrapper = hnPrintServiceAdapter.getNearbyDiscoveryWrapper();
    }

    /**
     * Reports a found device on the discovery handler while the discovery runs.
     *
     * @param discovery the discovery
     * @param deviceInfo the device found
     */
    public static void handleDeviceInfo(CanonDiscovery discovery, DeviceInfo deviceInfo) {
        if (!discovery.isStarted()) {
            return;
        }
        discovery.printerFound(new DiscoveredPrinter(deviceInfo, 1));
    }

    @Override
    public void onDeviceFound(DeviceInfo deviceInfo) {
        HnPrintSdkLog.i(TAG, "onDeviceFound, deviceName: " + deviceInfo.getDeviceName());
        if (!isStarted()) {
            return;
        }
        getHandler().post(() -> handleDeviceInfo(this, deviceInfo));
    }

    @Override
    void onStart() {
        HnPrintSdkLog.i(TAG, "onStart()");
        SubscribeInfo.Builder builder = new SubscribeInfo.Builder();
        // the plug-in's printers are those of the engine's product: its protocol shelf finds them
        builder.setSubscribeId(SUBSCRIBE_ID_SDK).setExchangeMedium(ExchangeMedium.THIRD_PARTY_SDK)
            .setCapability(Capability.MAGICHOME).setProductId(getPrintServiceAdapter().getProductId());
        mNearbyDiscoveryWrapper.startPrinterDiscovery(MODULE_NAME, builder.build(), this);
    }

    @Override
    void onStop() {
        HnPrintSdkLog.i(TAG, "onStop() ");
        mNearbyDiscoveryWrapper.stopPrinterDiscovery(MODULE_NAME, SUBSCRIBE_ID_SDK);
    }
}
