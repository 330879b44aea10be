/*
 * Matches Bluetooth LE devices against configured products and reports each match to every
 * name-match subscription whose product id is empty or equal to the device's. Devices come either
 * from scan results or from bonded devices that are currently connected, and both are handled on a
 * worker pool rather than on the caller's thread. processScanResult tries the Midea-family path,
 * then the HIS- path, and runs the common name lookup only if neither claims the device. Product
 * ids come from getProductId, which special-cases one scale name and otherwise asks
 * ConfigJsonManager with lookup type 1. Two createDeviceInfo overloads build the report: a
 * sport-health device with a conditional network capability, or a MAGIC_LINK_DEV with that
 * capability always set.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager.matcher;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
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
import com.hihonor.hwddmp.discover.UniBleUtils;
import com.hihonor.hwddmp.discover.protocolshelfmanager.midea.BleAdvInfo;
import com.hihonor.hwddmp.discover.protocolshelfmanager.midea.MideaBleAdvProtocal;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.NameMatchSubscriptionsManager;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.Subscription;
import com.hihonor.hwddmp.resourceenv.ResourceEnvConfig;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 广播设备匹配处理类
 *
 */
public class BleDeviceMatcher {
    private static final String MODULE = "Discovery";

    private static final String SUB_MODULE = "ProtocolShelf";

    private static final String CLASS = "BleDeviceMatcher";

    /**
     * Log prefix built once, giving "[Discovery][ProtocolShelf][BleDeviceMatcher]".
     */
    private static final String LOG_TITLE = String.format(Locale.ROOT,
        "[%s][%s][%s]", MODULE, SUB_MODULE, CLASS);

    private static final String MIDEA_NAME = "midea";

    /**
     * Name prefix that selects the HIS path; it is also joined with "AC" or "RF" to form the
     * lookup name, such as "HIS-AC".
     */
    private static final String HIS_PATTERN = "HIS-";

    private static final String GREE_PATTERN = "GR-AC_11002_.*_SC";

    /**
     * Substring that getProductId checks through checkIsBonedScale3 before doing any config
     * lookup.
     */
    private static final String BONDED_SCALE_NAME_PATTERN = "Bonded Honor Scale 3";

    /**
     * Returned for the scale when the cloud environment value is 1 or 2; TEST_SCALE_PRODUCT_ID is
     * returned for any other value.
     */
    private static final String SCALE_PRODUCT_ID = "IEP8";

    private static final String TEST_SCALE_PRODUCT_ID = "SZT9";


    /**
     * Name prefixes for the Midea path; entries must stay lowercase because isMideaDevice compares
     * them to the lowercased name.
     */
    private static final String[] MIDWA_DEVCIE = new String[] {
        MIDEA_NAME,
        "toshaba",
        "bugu",
        "colmo",
    };

    private static final String TAG = "MagicLink";

    /**
     * No core threads and an unbounded queue, so ThreadPoolExecutor queues each task and starts a
     * single worker when none is alive; tasks run one after another, and the worker exits after 60
     * s idle.
     */
    private final ExecutorService exec = new ThreadPoolExecutor(0, 10,
        60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * Source of the subscriptions; reportDevice reads it afresh on each report, so subscriptions
     * added later are seen.
     */
    private NameMatchSubscriptionsManager mSubscriptionsManager;

    public BleDeviceMatcher(final NameMatchSubscriptionsManager matcher) {
        mSubscriptionsManager = matcher;
    }

    /**
     * 广播设备匹配
     *
     */
    @SuppressLint("MissingPermission")
    public void matchDevice(@NonNull final ScanResult result) {
        // The ScanResult is held by the task until the worker reaches it; all matching and
        // reporting happen on the pool thread.
        exec.execute(() -> processScanResult(result));
    }

    /**
     * 绑定设备匹配
     *
     */
    @SuppressLint("MissingPermission")
    public void reportBoundDevice() {
        // The adapter and bonded-device checks run on the caller's thread; it returns silently
        // when there is no adapter, Bluetooth is off or the bonded set is null.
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
     * Runs the bonded-device processing synchronously on the caller's thread with the given set,
     * bypassing the adapter checks and the pool.
     */
    public static void invokeReportBoundDevice(BleDeviceMatcher matcher, Set<BluetoothDevice> deviceSet) {
        matcher.processBoundDevices(deviceSet);
    }

    private void processBoundDevices(Set<BluetoothDevice> deviceSet) {
        for (final BluetoothDevice bondedDevice : deviceSet) {
            if (bondedDevice == null) {
                continue;
            }
            final String deviceName = bondedDevice.getName();
            final int bleType = bondedDevice.getType();
            // Only named LE or dual-mode devices that UniBleUtils reports as connected are
            // considered; a device with no product id is skipped without a log.
            if (!TextUtils.isEmpty(deviceName)
                && (bleType == BluetoothDevice.DEVICE_TYPE_LE
                || bleType == BluetoothDevice.DEVICE_TYPE_DUAL)
                && UniBleUtils.isConnected(bondedDevice)) {
                final String productId = getProductId(deviceName);
                if (!TextUtils.isEmpty(productId)) {
                    reportDevice(createDeviceInfo(bondedDevice.getAddress(),
                        productId, deviceName));
                }
            }
        }
    }

    /**
     * The device id hash is the MAC without colons, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
     * The partner id is "" when it is not configured. CONFIG_NETWORK is added only when the
     * communication entry for this product, with type 1, says it needs network configuration.
     */
    @NonNull
    private DeviceInfo createDeviceInfo(final String address,
                                        @NonNull final String productId,
                                        final String deviceName) {
        final ArrayList<ConnectAddr> list = new ArrayList<>();
        list.add(new ConnectAddr(ConnectType.TRANSPARENT_BLE, address));
        final String deviceIdHash = createDeviceIdFromMac(address);
        final String partnerId = getPartnerIdByProductId(productId);
        final DeviceInfo.Builder builder = new DeviceInfo.Builder();
        builder.setDeviceName(deviceName).setDeviceIdHash(deviceIdHash)
            .setPartnerId(partnerId).setDeviceType(DeviceType.SPORT_HEALTH)
            .setConnectAddrs(list).setProductId(productId);
        Communication communication = ConfigJsonManager.getInstance(SystemUtils.getMyContext())
                .getCommunication(productId, 1);
        if (communication != null && communication.needConfigNetwork()) {
            builder.addCapability(Capability.CONFIG_NETWORK);
        }
        return builder.build();
    }

    /**
     * 正向扫描设备处理
     *
     */
    private void processScanResult(ScanResult result) {
        final BluetoothDevice device = result.getDevice();
        final String deviceName = device.getName();
        final String a2dpAddr = device.getAddress();
        // A device without a name cannot be mapped to a product, so it is dropped here.
        if (TextUtils.isEmpty(deviceName)) {
            LogUtil.w(TAG, "matchDevice -> deviceName is empty");
            return;
        }
        // The order matters: a true from the Midea check or the HIS check ends processing, so the
        // common path never runs for that device.
        if (checkIsMideaDevice(result, deviceName, a2dpAddr)) {
            LogUtil.i(TAG, "matchDevice -> isMideaDevice");
            return;
        }
        if (checkIsHisenDevice(result, deviceName, a2dpAddr)) {
            LogUtil.i(TAG, "matchDevice -> isHisenDevice");
            return;
        }
        checkIsNeedCommonPath(result, deviceName, a2dpAddr);
    }

    /**
     * Returns false in every non-reporting case, so a HIS- device that fails here still reaches
     * the common path. Byte 5 of the raw record selects the product: for example, a value of 2
     * gives the lookup name "HIS-RF". The device is reported only if that product id exists and
     * the advertisement data matches its configuration.
     */
    private boolean checkIsHisenDevice(final ScanResult result,
                                       final String deviceName,
                                       final String a2dpAddr) {
        if (isHisenDevice(deviceName)) {
            final ScanRecord record = result.getScanRecord();
            if (record == null) {
                return false;
            }
            final byte[] rawData = record.getBytes();
            // Index 5 is read below, so at least 6 bytes are required.
            if (rawData.length < 6) {
                LogUtil.i(TAG, "checkIsHisenDevice: wrong length.");
                return false;
            }
            // The byte is sign-extended, but only the values 1 and 2 are accepted, so negative
            // values fall to the else branch.
            final int productTypeId = rawData[5];
            final String productName;
            if (productTypeId == 1 /* 0x01 */) {
                productName = "AC";
            } else if (productTypeId == 2 /* 0x02 */) {
                productName = "RF";
            } else {
                return false;
            }
            final String productId = getProductId(HIS_PATTERN + productName);
            if (TextUtils.isEmpty(productId)) {
                return false;
            }
            LogUtil.i(TAG, "HisenDevice productId " + productId + "productType " + productName);
            CommonAdvData advData = new CommonAdvData(result.getScanRecord()).parseFromBytes();
            if (ConfigJsonManager.getInstance(SystemUtils.getMyContext()).isAdvMatch(productId, advData)) {
                reportDevice(createDeviceInfo(a2dpAddr, productId, deviceName));
                LogUtil.i(TAG, "matchDevice: " + productId);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true both when the device is reported and when it is suppressed for weak signal;
     * either way the later paths are skipped. The parsed advertisement must carry a non-empty
     * product type and the nearby flag. The lookup name always uses the "midea" prefix, even for
     * the other family prefixes; a name starting with "colmo" and product type X still looks up
     * "midea" + X.
     */
    private boolean checkIsMideaDevice(final ScanResult result,
                                       final String deviceName,
                                       final String a2dpAddr) {
        if (isMideaDevice(deviceName)) {
            CommonAdvData advData = new CommonAdvData(result.getScanRecord()).parseFromBytes();
            BleAdvInfo info = MideaBleAdvProtocal.parseBleBroadcast(advData);
            if (info == null) {
                return false;
            }
            LogUtil.i(TAG, "ProductType:" + info.getProductType() + "Midea isNearby:" + info.isNearby());

            if (!TextUtils.isEmpty(info.getProductType()) && info.isNearby()) {
                final String productId = getProductId(MIDEA_NAME + info.getProductType());
                final int referRssi = getRssiReference(productId);
                // A reference of 0 disables the filter. For example, with a reference of -60 and
                // an RSSI of -75 the device is ignored but still counted as handled.
                if (referRssi != 0 && referRssi > result.getRssi()) {
                    LogUtil.i(CLASS, "midea ac but low rssi:" + result.getRssi());
                    return true;
                }
                boolean isMatched = ConfigJsonManager.getInstance(SystemUtils.getMyContext())
                        .isAdvMatch(productId, advData);
                LogUtil.d(CLASS, "isMatched:" + isMatched);

                if (isMatched) {
                    // Uses the four-argument overload, so the report is a MAGIC_LINK_DEV with
                    // CONFIG_NETWORK always set.
                    DeviceInfo deviceInfo = createDeviceInfo(a2dpAddr, productId, deviceName, getPartnerIdByProductId(productId));
                    LogUtil.d(TAG, "MideaDevice：" + "matchDevice: device info: ", deviceInfo.toString());
                    reportDevice(deviceInfo);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isMideaDevice(final String deviceName) {
        if (deviceName == null) {
            return false;
        }
        // toLowerCase() uses the default locale, so the prefix comparison is case-insensitive.
        final String nameLower = deviceName
            .toLowerCase();
        for (String midwaDevice : MIDWA_DEVCIE) {
            if (nameLower.startsWith(midwaDevice)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Returns true only when the raw record has more than 8 bytes and byte 8 is zero; a null
     * record or a shorter one gives false.
     */
    private boolean isGreeNearBy(final ScanRecord record) {
        if (record == null) {
            return false;
        }
        final byte[] rawData = record.getBytes();
        if (rawData.length > 8 && rawData[8] == 0x00) {
            LogUtil.i(TAG, "GreeDevice:no config network");
            return true;
        } else {
            LogUtil.i(TAG, "GreeDevice:had config network");
            return false;
        }
    }

    private boolean isHisenDevice(final String deviceName) {
        return deviceName != null
            && deviceName.startsWith(HIS_PATTERN);
    }

    /**
     * Reads DEVICE_RSSI_REFERENCE for the product; the caller treats the value 0 as "no
     * threshold".
     */
    private int getRssiReference(@NonNull final String productId) {
        final ConfigJsonManager confJsonMgr = ConfigJsonManager
            .getInstance(SystemUtils.getMyContext());
        return confJsonMgr.getInteger(
            ConfigKeyType.DEVICE_RSSI_REFERENCE, productId);
    }

    /**
     * True only if all four checks pass: the name is non-empty, it contains the scale name, the
     * calling package is non-empty, and that package contains the health app package name.
     */
    private boolean checkIsBonedScale3(final String deviceName) {
        if (TextUtils.isEmpty(deviceName)) {
            LogUtil.w(TAG, "checkIsBonedScale3 -> empty device name");
            return false;
        }
        if (!deviceName.contains(BONDED_SCALE_NAME_PATTERN)) {
            LogUtil.w(TAG, "checkIsBonedScale3 -> not boned scale 3");
            return false;
        }
        final String testPackage = CommonUtils.getCallingPackageName(SystemUtils.getMyContext());
        if (TextUtils.isEmpty(testPackage)) {
            LogUtil.w(TAG, "checkIsBonedScale3 -> calling Package is empty");
            return false;
        }
        if (!testPackage.contains("com.hihonor.health")) {
            LogUtil.w(TAG, "checkIsBonedScale3 -> not health app");
            return false;
        }
        return true;
    }

    /**
     * Returns "" and never null, so callers test it with TextUtils.isEmpty. Lookup type 1 is used
     * here, while the classic matcher uses 2.
     */
    @NonNull
    private String getProductId(@NonNull final String deviceName) {
        if (checkIsBonedScale3(deviceName)) {
            final int cloudEnv = ResourceEnvConfig.getInstance().getCloudEnvValue();
            LogUtil.i(TAG, "BonedScale3 use productID from: " + cloudEnv);
            if (cloudEnv == 1 || cloudEnv == 2) {
                return SCALE_PRODUCT_ID;
            }
            return TEST_SCALE_PRODUCT_ID;
        }
        final String productId = ConfigJsonManager
            .getInstance(SystemUtils.getMyContext())
            .getProductIdByName(1, deviceName);
        if (TextUtils.isEmpty(productId)) {
            return "";
        }
        LogUtil.i(TAG, "get product id: " + productId);
        return productId;
    }

    /**
     * A subscription with an empty product id receives every device; any other subscription
     * receives only an exact product id match. Callbacks run one by one on the worker thread, so a
     * slow callback delays the rest.
     */
    private void reportDevice(@NonNull final DeviceInfo deviceInfo) {
        final Iterator<Subscription> iterator = mSubscriptionsManager
            .getAllSubscriptions().iterator();
        while (iterator.hasNext()) {
            final Subscription subscription = iterator.next();
            final String confProductId = subscription.getSubscribeInfo().getProductId();
            LogUtil.d(TAG, String.format("%s matchDevice: subscribe product id %s", LOG_TITLE, confProductId));
            final String deviceProductId = deviceInfo.getProductId();
            LogUtil.d(TAG, String.format("%s matchDevice: device product id: %s", LOG_TITLE, deviceProductId));
            if (TextUtils.isEmpty(confProductId)) {
                LogUtil.d(TAG, String.format("%s matchDevice: app need all product", LOG_TITLE));
                subscription.getCallback().onDeviceFound(deviceInfo);
            } else if (confProductId.equals(deviceProductId)) {
                subscription.getCallback().onDeviceFound(deviceInfo);
            }
        }
    }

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
            LogUtil.i(TAG, String.format("%s get partner id null", LOG_TITLE));
            partnerId = "";
        }
        return partnerId;
    }

    /**
     * Fallback path: the name maps to a product id, and the parsed advertisement must pass
     * isAdvMatch before a sport-health DeviceInfo is reported.
     */
    private void checkIsNeedCommonPath(final ScanResult result,
                                       final String deviceName,
                                       final String a2dpAddr) {
        final String productId = getProductId(deviceName);
        if (TextUtils.isEmpty(productId)) {
            LogUtil.w(TAG, "checkIsNeedCommonPath -> prdId is empty");
            return;
        }
        final CommonAdvData advData = new CommonAdvData(result.getScanRecord())
                .parseFromBytes();
        if (ConfigJsonManager.getInstance(SystemUtils.getMyContext())
                .isAdvMatch(productId, advData)) {
            reportDevice(createDeviceInfo(a2dpAddr, productId, deviceName));
            LogUtil.i(TAG, "matchDevice: " + productId);
        }
    }


    /**
     * Differs from the three-argument overload: the caller supplies the partner id, the type is
     * MAGIC_LINK_DEV, and CONFIG_NETWORK is added without consulting the communication config.
     */
    @NonNull
    private DeviceInfo createDeviceInfo(String a2dpAddr, @NonNull String productId,
        String deviceName, String partnerId) {
        final ArrayList<ConnectAddr> list = new ArrayList<>();
        list.add(new ConnectAddr(ConnectType.TRANSPARENT_BLE, a2dpAddr));
        final String deviceIdHash = createDeviceIdFromMac(a2dpAddr);
        final DeviceInfo.Builder builder = new DeviceInfo.Builder();
        builder.setDeviceName(deviceName).setDeviceIdHash(deviceIdHash)
            .setDeviceType(DeviceType.MAGIC_LINK_DEV)
            .setConnectAddrs(list).setProductId(productId).setPartnerId(partnerId);
        builder.addCapability(Capability.CONFIG_NETWORK);
        return builder.build();
    }
}
