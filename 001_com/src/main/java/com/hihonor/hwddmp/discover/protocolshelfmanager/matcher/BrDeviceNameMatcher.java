/*
 * Maps classic Bluetooth devices to product ids by name, using config lookup type 2, and passes
 * the resulting DeviceInfo to the single DeviceMatchCallback. Scanned devices from matchDevice and
 * connected bonded devices from matchBoundDevice are both processed on a worker pool. Products
 * whose protocol shelf type is "print" become printer-SDK devices; on the scan path they are also
 * put into DiscoveredDeviceStorage before the callback runs.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager.matcher;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.ConnectType;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.DeviceType;
import com.hihonor.hwddmp.discover.DiscoveredDeviceStorage;
import com.hihonor.hwddmp.discover.UniBleUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 经典蓝牙设备名称匹配处理类
 *
 */
public class BrDeviceNameMatcher {
    private static final String TAG = "BrDeviceMatcher";

    private final DeviceMatchCallback mDeviceMatchCallback;

    /**
     * Same pool settings as the LE matcher: an unbounded queue with no core threads, so tasks run
     * one at a time on a single worker.
     */
    private final ExecutorService exec = new ThreadPoolExecutor(0, 10,
        60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());


    public BrDeviceNameMatcher(final DeviceMatchCallback deviceMatchCallback) {
        mDeviceMatchCallback = deviceMatchCallback;
    }

    /**
     * 设备匹配
     *
     */
    @SuppressLint("MissingPermission")
    public void matchDevice(@NonNull final BluetoothDevice device) {
        exec.execute(() -> doMatch(device));
    }

    /**
     * 绑定设备匹配
     *
     */
    @SuppressLint("MissingPermission")
    public void matchBoundDevice() {
        // Runs on the caller's thread; it returns silently when there is no adapter, Bluetooth is
        // off or the bonded set is null.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }
        final Set<BluetoothDevice> deviceSet = bluetoothAdapter.getBondedDevices();
        if (deviceSet == null) {
            return;
        }
        exec.execute(() -> processBoundDevices(deviceSet));
    }

    /**
     * Runs synchronously on the caller's thread with the given set, with no adapter checks and no
     * pool.
     */
    public static void invokeMatchBoundDevice(BrDeviceNameMatcher matcher, Set<BluetoothDevice> deviceSet) {
        matcher.processBoundDevices(deviceSet);
    }

    private void processBoundDevices(Set<BluetoothDevice> deviceSet) {
        for (final BluetoothDevice bondedDevice : deviceSet) {
            if (bondedDevice == null) {
                continue;
            }
            final String deviceName = bondedDevice.getName();
            final int bleType = bondedDevice.getType();
            // Accepts classic or dual-mode devices that are named and connected. Bonded printers
            // are sent to the callback but are not stored in DiscoveredDeviceStorage.
            if (!TextUtils.isEmpty(deviceName)
                && (bleType == BluetoothDevice.DEVICE_TYPE_CLASSIC
                || bleType == BluetoothDevice.DEVICE_TYPE_DUAL)
                && UniBleUtils.isConnected(bondedDevice)) {
                final String productId = getProductId(deviceName);
                if (!TextUtils.isEmpty(productId)) {
                    mDeviceMatchCallback.onDeviceMatched(createDeviceInfo(bondedDevice.getAddress(),
                        productId, deviceName));
                }
            }
        }
    }

    /**
     * The address is registered as TRANSPARENT_BR. The device type is set only for "print"
     * products, which also get printer protocol support 2; otherwise the builder's default type is
     * kept.
     */
    @NonNull
    private DeviceInfo createDeviceInfo(final String a2dpAddr,
                                        @NonNull final String productId,
                                        final String deviceName) {
        final ArrayList<ConnectAddr> list = new ArrayList<>();
        list.add(new ConnectAddr(ConnectType.TRANSPARENT_BR, a2dpAddr));
        final String deviceIdHash = createDeviceIdFromMac(a2dpAddr);
        final String partnerId = getPartnerIdByProductId(productId);
        final DeviceInfo.Builder builder = new DeviceInfo.Builder();
        builder.setDeviceName(deviceName).setDeviceIdHash(deviceIdHash)
            .setPartnerId(partnerId)
            .setConnectAddrs(list).setProductId(productId);
        if ("print".equals(ConfigJsonManager.getInstance(SystemUtils.getMyContext())
                .getString(ConfigKeyType.ALL_PROTOCOL_SHELF_TYPE, productId))) {
            builder.setDeviceType(DeviceType.MAGIC_LINK_PRINTER_SDK);
            builder.setSupportPrinterProtocols(2);
        }
        return builder.build();
    }

    /**
     * Unlike the LE path, there is no advertisement check: a name that maps to a product id is
     * enough for a match.
     */
    private void doMatch(BluetoothDevice device) {
        final String deviceName = device.getName();
        final String a2dpAddr = device.getAddress();
        if (TextUtils.isEmpty(deviceName)) {
            LogUtil.w(TAG, "matchDevice -> deviceName is empty");
            return;
        }


        final String productId = getProductId(deviceName);
        if (TextUtils.isEmpty(productId)) {
            LogUtil.w(TAG, "checkIsNeedCommonPath -> prdId is empty");
            return;
        }
        final DeviceInfo deviceInfo = createDeviceInfo(a2dpAddr, productId, deviceName);
        // Printer devices are stored before the callback is invoked.
        if (deviceInfo.getDeviceType() == DeviceType.MAGIC_LINK_PRINTER_SDK) {
            DiscoveredDeviceStorage.getInstance().put(deviceInfo);
        }
        mDeviceMatchCallback.onDeviceMatched(deviceInfo);
        LogUtil.i(TAG, "matchDevice: " + productId);
    }

    /**
     * Returns "" instead of null so callers can rely on TextUtils.isEmpty.
     */
    @NonNull
    private String getProductId(@NonNull final String deviceName) {
        final String productId = ConfigJsonManager
                .getInstance(SystemUtils.getMyContext())
                .getProductIdByName(2, deviceName);
        if (TextUtils.isEmpty(productId)) {
            return "";
        }
        return productId;
    }

    /**
     * Strips colons from the MAC, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
     */
    @NonNull
    private String createDeviceIdFromMac(@NonNull final String address) {
        return address.replace(":", "");
    }

    @NonNull
    private String getPartnerIdByProductId(@NonNull final String productId) {
        final ConfigJsonManager confMgr = ConfigJsonManager
                .getInstance(SystemUtils.getMyContext());
        String partnerId = confMgr.getString(
                ConfigKeyType.ALL_PARTNER_ID, productId);
        if (TextUtils.isEmpty(partnerId)) {
            LogUtil.i(TAG, "get partner id null");
            partnerId = "";
        }
        return partnerId;
    }
}
