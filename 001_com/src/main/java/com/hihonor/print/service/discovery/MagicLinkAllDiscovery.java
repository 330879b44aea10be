/*
 * Subscribes over the MAGICLINK_ALL medium and reports devices of type MAGIC_LINK_PRINTER_SDK as
 * discovered printers of type 5. onStart first requires Bluetooth scan permission and then a
 * successful cloud config update before it subscribes. Found devices are reposted to the base
 * handler and filtered there. onStop cancels the subscription using the same module name and
 * subscribe id.
 */
package com.hihonor.print.service.discovery;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.hihonor.hwddmp.discover.Capability;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.DeviceType;
import com.hihonor.hwddmp.discover.ExchangeMedium;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.print.service.HnPrintServiceAdapter;
import com.hihonor.print.service.wrapper.NearbyCloudDeviceWrapper;
import com.hihonor.print.service.wrapper.NearbyDiscoveryWrapper;
import com.hihonor.print.util.HnPrintSdkLog;

/**
 * MagicLinkAllDiscovery
 */

public class MagicLinkAllDiscovery extends Discovery
    implements NearbyDiscoveryWrapper.DiscoveryCallback {
    private static final String TAG = "MagicLinkAllDiscovery";

    private static final String MODULE_NAME = "HONOR_PRINT_ASSISTANT_LINK_ALL";

    /**
     * Together with MODULE_NAME, this identifies the subscription, so start and stop must pass the
     * same pair.
     */
    private static final int SUBSCRIBE_ID_LINK = 4;

    private NearbyDiscoveryWrapper mNearbyDiscoveryWrapper;
    private NearbyCloudDeviceWrapper mCloudDeviceWrapper;


    /**
     * MagicLinkAllDiscovery
     *
     * @param hnPrintServiceAdapter hnPrintServiceAdapter
     */
    public MagicLinkAllDiscovery(HnPrintServiceAdapter hnPrintServiceAdapter) {
        super(hnPrintServiceAdapter);
        mNearbyDiscoveryWrapper = hnPrintServiceAdapter.getNearbyDiscoveryWrapper();
        mCloudDeviceWrapper = hnPrintServiceAdapter.getNearbyCloudDeviceWrapper();
    }


    /**
     * checkBlueScanPermission
     *
     * @param context context
     * @return  boolean
     */
    private boolean checkBlueScanPermission(Context context) {
        // A null context counts as no permission.
        if (context == null) {
            HnPrintSdkLog.i(TAG, "checkBlueScanPermission context null.");
            return false;
        }
        // Only the first entry of the array is checked.
        String[] permissions = new String[] {Manifest.permission.BLUETOOTH_SCAN};
        int result = context.checkSelfPermission(permissions[0]);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void handleOnDeviceFound(DeviceInfo deviceInfo) {
        HnPrintSdkLog.i(TAG,
            "handleOnDeviceFound, deviceName: " + deviceInfo.getDeviceName() + ", productId: "
                + deviceInfo.getProductId() + ", devIdHash: " + deviceInfo.getDevIdHash() + ", devType: "
                + deviceInfo.getDeviceType());
        // Checked again because discovery may stop between posting and running.
        if (!isStarted()) {
            HnPrintSdkLog.i(TAG, "handleOnDeviceFound, !isStarted return");
            return;
        }
        // Other device types are ignored without logging.
        if (deviceInfo.getDeviceType() == DeviceType.MAGIC_LINK_PRINTER_SDK) {
            printerFound(new DiscoveredPrinter(deviceInfo, 5));
        }
    }

    /**
     * Calls handleOnDeviceFound directly on the caller's thread, without posting to the handler.
     */
    public static void dispatchDeviceFound(MagicLinkAllDiscovery discovery, DeviceInfo deviceInfo) {
        discovery.handleOnDeviceFound(deviceInfo);
    }

    private void startPrinterDiscovery() {
        // Checked again because this runs from the asynchronous config callback, possibly after a
        // stop.
        if (isStarted()) {
            SubscribeInfo.Builder builder = new SubscribeInfo.Builder();
            builder.setSubscribeId(SUBSCRIBE_ID_LINK).setExchangeMedium(ExchangeMedium.MAGICLINK_ALL)
                .setCapability(Capability.MAGICHOME);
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
        // Filtering and reporting run later on the base class handler.
        getHandler().post(() -> handleOnDeviceFound(deviceInfo));
    }

    @Override
    void onStart() {
        // Without the permission, nothing subscribes and no retry happens here.
        if (!checkBlueScanPermission(getPrintServiceAdapter().getHnPrintService())) {
            HnPrintSdkLog.i(TAG, "NO BLUETOOTH SCAN PERMISSION.");
            return;
        }
        HnPrintSdkLog.i(TAG, "onStart isStart " + isStarted());
        if (isStarted()) {
            // A null or false result leaves the subscription unstarted.
            mCloudDeviceWrapper.ensureUpdateConfig(success -> {
                if (success != null && success) {
                    HnPrintSdkLog.i(TAG, "startPrinterDiscovery has update config.");
                    startPrinterDiscovery();
                }
            });
        }
    }

    @Override
    void onStop() {
        HnPrintSdkLog.i(TAG, "onStop() ");
        // Called even when onStart skipped subscribing.
        mNearbyDiscoveryWrapper.stopPrinterDiscovery(MODULE_NAME, SUBSCRIBE_ID_LINK);
    }
}
