/*
 * Filters Bluetooth LE scan results against product configuration and delivers matching devices to
 * name-match subscriptions. matchDevice queues each result on a cached thread pool, where
 * processScanResult runs checkIsNeedCommonPath. A true result ends processing, either because the
 * device was rejected or because the vendor-specific branch has already reported it. On false, the
 * device name is mapped to a product id, a DeviceInfo is built, and reportDevice hands it to every
 * subscription whose product id is empty or equal. Product ids, partner ids, RSSI references and
 * advertisement rules all come from ConfigJsonManager.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.configmanage.Communication;
import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigKeyType;
import com.hihonor.hwddmp.discover.Capability;
import com.hihonor.hwddmp.discover.CommonAdvData;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.ConnectType;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.DeviceType;
import com.hihonor.hwddmp.discover.protocolshelfmanager.midea.BleAdvInfo;
import com.hihonor.hwddmp.discover.protocolshelfmanager.midea.MideaBleAdvProtocal;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.NameMatchSubscriptionsManager;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.Subscription;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.IntLogMessageHelper;

/**
 * Matcher各种Bluetooth设备的类
 */
public class BluetoothDeviceMatcher {
    private static final String TAG = "MagicLink";

    private static final String MODULE = "Discovery";

    private static final String SUB_MODULE = "ProtocolShelf";

    private static final String CLASS = "BluetoothDeviceMatcher";

    private static final String LOG_TITLE =
        String.format("[%s][%s][%s]", MODULE, SUB_MODULE, CLASS);

    private static final String GREE_PATTERN = "GR-AC_11002_.*_SC";

    private static final String MIDEA_NAME = "midea";

    /**
     * Name prefixes that isMideaDevice checks with case-sensitive startsWith, so a name such as
     * "colmo-ac" qualifies but "Midea" does not.
     */
    private static final String[] MIDWA_DEVCIE = {"midea", "toshaba", "bugu", "colmo"};

    /**
     * Each matchDevice call submits one task, so scan results are processed on pool threads,
     * possibly in parallel and not in arrival order, and subscription callbacks fire on those same
     * threads.
     */
    private final ExecutorService exec = Executors.newCachedThreadPool();

    private final ProductsConfiguration mProductsConfiguration = new ProductsConfiguration();

    /**
     * Read by reportDevice on pool threads. It stays null only when the constructor received null,
     * which is the one case where setSubscriptionsManager accepts a value.
     */
    private NameMatchSubscriptionsManager mSubscriptionsManager;

    /**
     * 构造函数
     *
     * @param subscriptionsManager 设备订阅管理类对象
     */
    public BluetoothDeviceMatcher(NameMatchSubscriptionsManager subscriptionsManager) {
        mSubscriptionsManager = subscriptionsManager;
    }

    /**
     * Returns true when processScanResult should stop. It returns false only when the result
     * passed the configured advertisement check for a product id taken from its name. The vendor
     * branch may report the device itself and then return true, so the generic path does not
     * report it a second time.
     */
    private boolean checkIsNeedCommonPath(ScanResult scanResult) {
        BluetoothDevice bluetoothDevice = scanResult.getDevice();
        String deviceName = bluetoothDevice.getName();
        // 1.判断是不是指定厂商设备的广播
        if (isMideaDevice(deviceName)) {
            CommonAdvData commonAdvData =
                new CommonAdvData(scanResult.getScanRecord()).parseFromBytes();
            BleAdvInfo bleAdvInfo = MideaBleAdvProtocal.parseBleBroadcast(commonAdvData);
            // No vendor payload could be parsed, so the decision rests on the name alone; the
            // result returned here is final and the generic checks below are not reached.
            if (bleAdvInfo == null) {
                String nameProductId = getProductId(deviceName);
                return TextUtils.isEmpty(nameProductId)
                    || !ConfigJsonManager.getInstance(SystemUtils.getMyContext()).isAdvMatch(
                        nameProductId, commonAdvData);
            }
            LogUtil.i(TAG, "ProductType:" + bleAdvInfo.getProductType()
                + "Midea isNearby:" + bleAdvInfo.isNearby());
            // A payload with an empty product type, or one not flagged nearby, skips the vendor
            // report and falls through to the generic name checks below.
            if (!TextUtils.isEmpty(bleAdvInfo.getProductType()) && bleAdvInfo.isNearby()) {
                // The product id comes from the fixed prefix plus the advertised type, e.g. type
                // "AC1" looks up the name "mideaAC1", so the device's own name plays no part in
                // this lookup.
                String productId = getProductId(MIDEA_NAME + bleAdvInfo.getProductType());
                int referenceRssi = getRssiReference(productId);
                // A reference of 0 disables the threshold. With a reference of -70, an RSSI of -80
                // is too weak and the result is dropped, while -60 proceeds to the advertisement
                // match.
                if (referenceRssi != 0 && referenceRssi > scanResult.getRssi()) {
                    LogUtil.i(CLASS, "midea ac but low rssi:" + scanResult.getRssi());
                    return true;
                } else {
                    Context context = SystemUtils.getMyContext();
                    boolean isMatched =
                        ConfigJsonManager.getInstance(context)
                            .isAdvMatch(productId, commonAdvData);
                    LogUtil.d(CLASS, IntLogMessageHelper.concat("isMatched:", isMatched));
                    // On a match the device is reported with the three-argument builder, and true
                    // keeps processScanResult from reporting it again. An unmatched payload falls
                    // through to the generic checks.
                    if (isMatched) {
                        DeviceInfo deviceInfo =
                            createDeviceInfo(
                                bluetoothDevice, productId, getPartnerIdByProductId(productId));
                        LogUtil.d(TAG, "MideaDevice：matchDevice: device info: ", deviceInfo.toString());
                        reportDevice(deviceInfo);
                        return true;
                    }
                }
            }
        }
        if (TextUtils.isEmpty(deviceName)) {
            return true;
        }
        String productId = getProductId(deviceName);
        if (TextUtils.isEmpty(productId)) {
            return true;
        }
        CommonAdvData commonAdvData =
            new CommonAdvData(scanResult.getScanRecord()).parseFromBytes();
        boolean isMatched =
            ConfigJsonManager.getInstance(SystemUtils.getMyContext()).isAdvMatch(
                productId, commonAdvData);
        LogUtil.d(CLASS, "isMatched:" + isMatched + ";prdId:" + productId);
        // True here means reject. False is returned only for a product id found by name whose
        // advertisement data also matches.
        if (!isMatched) {
            return true;
        }
        return false;
    }

    @NonNull
    private String createDeviceIdFromMac(@NonNull String mac) {
        // Strips colons, e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF"; both builders use the
        // result as the device id hash.
        return mac.replace(":", "");
    }

    /**
     * Builds the generic-path DeviceInfo with device type SPORT_HEALTH and a single
     * TRANSPARENT_BLE address. CONFIG_NETWORK is added only when the product's Communication entry
     * for type 1 says network configuration is needed; a null Communication leaves the capability
     * off.
     */
    @NonNull
    private DeviceInfo createDeviceInfo(@NonNull BluetoothDevice device,
        @NonNull String productId) {
        String deviceName = device.getName();
        String deviceAddr = device.getAddress();
        ArrayList<ConnectAddr> connectAddrs = new ArrayList<>();
        ConnectAddr addr =
            new ConnectAddr(ConnectType.TRANSPARENT_BLE, deviceAddr);
        // 连接信息只有蓝牙地址无IP地址
        connectAddrs.add(addr);
        String deviceIdHash = createDeviceIdFromMac(deviceAddr);
        String partnerId = getPartnerIdByProductId(productId);
        // CONFIG_NETWORK根据配置项获取
        DeviceInfo.Builder deviceInfoBuilder = new DeviceInfo.Builder();
        deviceInfoBuilder.setDeviceName(deviceName)
            .setDeviceIdHash(deviceIdHash)
            .setPartnerId(partnerId)
            .setDeviceType(DeviceType.SPORT_HEALTH)
            .setConnectAddrs(connectAddrs)
            .setProductId(productId);
        Communication communication =
            ConfigJsonManager.getInstance(SystemUtils.getMyContext()).getCommunication(
                productId, 1);
        if (communication != null && communication.needConfigNetwork()) {
            deviceInfoBuilder.addCapability(Capability.CONFIG_NETWORK);
        }
        return deviceInfoBuilder.build();

    }

    /**
     * Never returns null: a missing or empty ALL_PARTNER_ID entry is logged and replaced by an
     * empty string.
     */
    @NonNull
    private String getPartnerIdByProductId(@NonNull String productId) {
        Context context = SystemUtils.getMyContext();
        String partnerId =
            ConfigJsonManager.getInstance(context).getString(
                ConfigKeyType.ALL_PARTNER_ID, productId);
        if (TextUtils.isEmpty(partnerId)) {
            LogUtil.i(TAG, String.format("%s get partner id null", LOG_TITLE));
            partnerId = "";
        }

        return partnerId;
    }

    /**
     * Maps a device name to a product id through the config with type 1. An empty result means the
     * name is not in the product whitelist, and callers treat that as a reject.
     */
    @NonNull
    private String getProductId(@NonNull String deviceName) {
        Context context = SystemUtils.getMyContext();
        String productId =
            ConfigJsonManager.getInstance(context).getProductIdByName(1, deviceName);
        if (TextUtils.isEmpty(productId)) {
            LogUtil.i(TAG, String.format("%s get product id null", LOG_TITLE));
            productId = "";
        }
        return productId;
    }

    /**
     * Returns the configured DEVICE_RSSI_REFERENCE for the product; checkIsNeedCommonPath treats 0
     * as no threshold.
     */
    @NonNull
    private int getRssiReference(@NonNull String productId) {
        Context context = SystemUtils.getMyContext();
        return ConfigJsonManager.getInstance(context).getInteger(
            ConfigKeyType.DEVICE_RSSI_REFERENCE, productId);
    }

    private boolean isGreeNearBy(ScanRecord mScanRecord) {
        if (mScanRecord == null) {
            return false;
        }
        byte[] scanRecord = mScanRecord.getBytes();
        if (scanRecord.length > 8 && scanRecord[8] == 0x00) {
            LogUtil.i(TAG, "GreeDevice:no config network");
            return true;
        } else {
            LogUtil.i(TAG, "GreeDevice:had config network");
            return false;
        }
    }

    /**
     * Null names are rejected here, before startsWith is called.
     */
    private boolean isMideaDevice(String deviceName) {
        if (deviceName == null) {
            return false;
        }
        for (String midea : MIDWA_DEVCIE) {
            if (deviceName.startsWith(midea)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on an executor thread. An empty name is dropped before any config lookup, and then
     * checkIsNeedCommonPath decides whether the generic report below happens.
     */
    private void processScanResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String deviceName = device.getName();
        if (TextUtils.isEmpty(deviceName)) {
            return;
        }
        if (checkIsNeedCommonPath(result)) {
            return;
        }
        LogUtil.d(TAG, String.format("%s matchDevice: find device: %s", LOG_TITLE,
            deviceName));

        // Looked up again here. When checkIsNeedCommonPath returned false, it had already found a
        // non-empty id for this same name.
        String productId = getProductId(deviceName);
        if (TextUtils.isEmpty(productId)) {
            // 产品白名单无对应产品，不上报
            return;
        }
        DeviceInfo deviceInfo = createDeviceInfo(device, productId);
        LogUtil.d(TAG,
            String.format(
                "%s matchDevice: device info: %s",
                LOG_TITLE,
                deviceInfo.toString()));
        reportDevice(deviceInfo);
    }

    /**
     * A subscription with an empty product id receives every device; otherwise it receives only an
     * exact product id match. A device can therefore reach several subscriptions, or none when the
     * list is empty.
     */
    private void reportDevice(@NonNull DeviceInfo deviceInfo) {
        for (Subscription subscription : mSubscriptionsManager.getAllSubscriptions()) {
            String subscribeProductId = subscription.getSubscribeInfo().getProductId();
            LogUtil.d(
                TAG,
                String.format(
                    "%s matchDevice: subscribe product id %s",
                    LOG_TITLE,
                    subscribeProductId));
            String deviceProductId = deviceInfo.getProductId();
            LogUtil.d(
                TAG,
                String.format(
                    "%s matchDevice: device product id: %s",
                    LOG_TITLE,
                    deviceProductId));
            if (TextUtils.isEmpty(subscribeProductId)) {
                LogUtil.d(
                    TAG, String.format("%s matchDevice: app need all product", LOG_TITLE));
                subscription.getCallback().onDeviceFound(deviceInfo);
            } else if (subscribeProductId.equals(deviceProductId)) {
                subscription.getCallback().onDeviceFound(deviceInfo);
            }
        }
    }

    /**
     * 尝试对扫描到的设备进行正则检查
     *
     * @param scanResult API层获取到的ScanResult结果
     */
    @SuppressLint("MissingPermission")
    public void matchDevice(@NonNull ScanResult scanResult) {
        // API层返回的ScanResult结果已经检查过不为空
        exec.execute(() -> processScanResult(scanResult));
    }

    /**
     * 设置设备订阅管理对象，单元测试接口专用!
     *
     * @param subscriptionsManager 设备订阅管理对象
     *
     * @throws IllegalStateException 该类对象构造后不可重新设置，如果重新设置抛出该异常
     */
    public void setSubscriptionsManager(
        NameMatchSubscriptionsManager subscriptionsManager) throws IllegalStateException {
        // Rejects any second assignment, so this only works on an instance constructed with a null
        // manager; the test constructor of DeviceDiscoveryByName relies on that.
        if (mSubscriptionsManager != null) {
            throw new IllegalStateException(
                "BluetoothDeviceMatcher: The object has been initialized");
        }
        mSubscriptionsManager = subscriptionsManager;
    }

    /**
     * Builds the vendor-path DeviceInfo with device type MAGIC_LINK_DEV and CONFIG_NETWORK always
     * added. The partner id is passed in rather than looked up.
     */
    @NonNull
    private DeviceInfo createDeviceInfo(
        @NonNull BluetoothDevice device, @NonNull String productId, String partnerId) {
        String deviceName = device.getName();
        String deviceAddr = device.getAddress();
        ArrayList<ConnectAddr> connectAddrs = new ArrayList<>();
        ConnectAddr addr = new ConnectAddr(ConnectType.TRANSPARENT_BLE, deviceAddr);
        // 连接信息只有蓝牙地址无IP地址
        connectAddrs.add(addr);
        String deviceIdHash = createDeviceIdFromMac(deviceAddr);
        return new DeviceInfo.Builder()
            .setDeviceName(deviceName)
            .setDeviceIdHash(deviceIdHash)
            .setDeviceType(DeviceType.MAGIC_LINK_DEV)
            .setConnectAddrs(connectAddrs)
            .setProductId(productId)
            .setPartnerId(partnerId)
            .addCapability(Capability.CONFIG_NETWORK)
            .build();
    }
}
