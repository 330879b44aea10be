/*
 * Discovers Matter devices over BLE and mDNS at the same time, turns each advertisement into a
 * DeviceInfo using the product table from ConfigJsonManager, and hands it to every subscription
 * that matches. startDiscovery validates the request, registers a subscription keyed by
 * serviceType, clears that key's reported set and starts both scans. stopDiscovery stops both
 * scans, drops the stored mDNS listener and removes the subscription. BLE results arrive through
 * the ScanCallback installed in init, mDNS results through a per-subscription NsdManager listener,
 * and both paths end in reportDevice. mReportedDevices keeps, per module, the device hashes
 * already delivered, so a subscriber hears of a device at most once until its set is cleared.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.ParcelUuid;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.MatterProductInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.discover.Capability;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.ConnectType;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.discover.DeviceType;
import com.hihonor.hwddmp.discover.InnerDiscoveryCallback;
import com.hihonor.hwddmp.discover.MLinkMdnsDiscovery;
import com.hihonor.hwddmp.discover.SubscribeInfo;
import com.hihonor.hwddmp.discover.protocolshelfmanager.interfacecaller.BluetoothApiCaller;
import com.hihonor.hwddmp.discover.protocolshelfmanager.matter.MatterSetupPayload;
import com.hihonor.hwddmp.discover.protocolshelfmanager.matter.ParseMatterCodeUtil;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.MatterSubscriptionsManager;
import com.hihonor.hwddmp.discover.protocolshelfmanager.subscriptionsmanager.Subscription;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SystemUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MatterDeviceDiscovery {
    private static final String TAG = "MatterDeviceDiscovery";

    /**
     * Service-data key of a Matter BLE advertisement; advertisements whose service data lacks this
     * key are ignored.
     */
    private static final String MATTER_CHIP_UUID_STRING = "0000FFF6-0000-1000-8000-00805F9B34FB";

    private static final UUID MATTER_CHIP_UUID = UUID.fromString(MATTER_CHIP_UUID_STRING);

    /**
     * ScanRecord.getServiceData is keyed by ParcelUuid, so the lookup needs the UUID wrapped this
     * way.
     */
    private static final ParcelUuid MATTER_CHIP_UUID_PARCEL = new ParcelUuid(MATTER_CHIP_UUID);

    /**
     * mDNS service type actually queried, whatever serviceType the subscriber passed in.
     */
    private static final String MATTERC_UDP_PROTOCOL = "_matterc._udp";

    /**
     * Service data shorter than this is rejected before bytes 0 to 6 are indexed.
     */
    private static final int DATA_ARRAY_LEN = 8;

    /**
     * Shift used to build 16-bit little-endian fields from two bytes, and in reportDevice to
     * compare against the upper bits of a discriminator.
     */
    private static final int BIT_RIGHT_MOVE = 8;

    /**
     * Strips the sign extension that Java's signed byte would otherwise carry into the combined
     * int.
     */
    private static final int LOW_8_BITMASK = 0xff;

    /**
     * Shared mDNS engine; listeners passed to it are also stored in mMatterSubscriptionsManager so
     * they can be found again when stopping.
     */
    private final MLinkMdnsDiscovery mMLinkMdnsDiscovery;

    private final MatterSubscriptionsManager mMatterSubscriptionsManager;

    // <appName, <deviceIdHash>>
    private final ConcurrentHashMap<String, Set<String>> mReportedDevices = new ConcurrentHashMap<>();

    /**
     * Owns the BLE scan; its ScanCallback is replaced once in init and feeds every result into
     * parseBleScanResult.
     */
    private final BluetoothApiCaller mBluetoothApiCaller;

    /**
     * Must run from every constructor, because without it BLE results never reach
     * parseBleScanResult. Scan failures only reach the base class and are not passed on to any
     * subscriber.
     */
    private void init() {
        mBluetoothApiCaller.setScanCallback(new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (result == null) {
                    return;
                }
                parseBleScanResult(result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }
        });
    }

    /**
     * Decodes the Matter service data of one BLE result, checks the vendor and product pair
     * against the product table, and reports a DeviceInfo. Any failed check returns quietly, so a
     * bad advertisement never reaches a subscriber.
     */
    private void parseBleScanResult(ScanResult result) {
        LogUtil.d(TAG, "parseBleScanResult start");
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) {
            LogUtil.d(TAG, "scanRecord is null");
            return;
        }
        Map<ParcelUuid, byte[]> serviceData = scanRecord.getServiceData();
        if (serviceData == null || serviceData.isEmpty()
            || !serviceData.containsKey(MATTER_CHIP_UUID_PARCEL)) {
            LogUtil.d(TAG, "serviceData is null or empty or not a matter serviceData");
            return;
        }
        byte[] scanResult = serviceData.get(MATTER_CHIP_UUID_PARCEL);
        if (scanResult == null || scanResult.length < DATA_ARRAY_LEN) {
            LogUtil.e(TAG, "matter ble advertising invalid");
            return;
        }
        // Byte 0 keeps its sign; only the exact value 0 matters below.
        int capabilities = scanResult[0];
        // Little-endian: with byte 1 = 0x34 and byte 2 = 0x0F the result is 0x0F34 = 3892.
        int discriminator = ((scanResult[2] & LOW_8_BITMASK) << BIT_RIGHT_MOVE)
            | (scanResult[1] & LOW_8_BITMASK);
        int vendorId = ((scanResult[4] & LOW_8_BITMASK) << BIT_RIGHT_MOVE)
            | (scanResult[3] & LOW_8_BITMASK);
        int productId = ((scanResult[6] & LOW_8_BITMASK) << BIT_RIGHT_MOVE)
            | (scanResult[5] & LOW_8_BITMASK);
        LogUtil.d(TAG, "vendorId: " + vendorId + " productId: " + productId + " discriminator: "
            + DeviceInfoUtils.toBehindHalfStrForPrint(String.valueOf(discriminator)));

        // A zero vendor or product id cannot be looked up, so the advertisement is dropped.
        if (vendorId == 0 || productId == 0) {
            LogUtil.e(TAG, "invalid vendorId or productId");
            return;
        }

        // matterProductId = vendorId_productId
        String matterProductId = vendorId + "_" + productId;

        // deviceId = vendorId + productId + discriminator
        String deviceId = vendorId + "" + productId + discriminator;
        LogUtil.d(TAG, "matterProductId: " + matterProductId);
        // Looked up by the decimal text of each id. For vendorId 65521, productId 32768 and
        // discriminator 3840, deviceId above is "65521327683840".
        MatterProductInfo matterProductInfo = ConfigJsonManager
            .getInstance(SystemUtils.getMyContext())
            .getMatterModel(String.valueOf(vendorId), String.valueOf(productId));
        LogUtil.d(TAG, "matterProductInfo: " + matterProductInfo);
        if (matterProductInfo == null) {
            LogUtil.e(TAG, "get matter product info fail");
            return;
        }
        if (!matterProductInfo.isSupportMatter()) {
            LogUtil.i(TAG, "not support this matter device");
            return;
        }
        if (TextUtils.isEmpty(matterProductInfo.getProductId())) {
            LogUtil.d(TAG, "proId is null");
            return;
        }

        // The BLE MAC address becomes the connect address; deviceId serves as the hash that
        // reportDevice uses to suppress duplicates.
        DeviceInfo.Builder matterDevice = new DeviceInfo.Builder()
            .addConnectAddr(
                new ConnectAddr(ConnectType.MATTER_BLE, result.getDevice().getAddress()))
            .setDiscriminator(discriminator).setDeviceIdHash(deviceId)
            .setMatterModel(matterProductInfo.getMatterModelJson())
            .setProductId(matterProductInfo.getProductId())
            .setDeviceType(DeviceType.MATTER);
        // Only a capabilities byte of exactly 0 marks the device as open to network configuration.
        if (capabilities == 0) {
            matterDevice.addCapability(Capability.CONFIG_NETWORK);
        }
        reportDevice(matterDevice.build());
        LogUtil.d(TAG, "parseBleScanResult end");
    }

    // parse the service info and convert META info to MAP info
    private DeviceInfo parseMDNSDiscoverResult(NsdServiceInfo serviceInfo) {
        // Reads the TXT record into a string map, takes vendor and product from "VP" and the
        // discriminator from "D", and returns null on any malformed or unsupported record, which
        // onServiceFound then ignores.
        LogUtil.d(TAG, "mdns start handle service info");
        Map<String, String> attribute = new HashMap<>();
        InetAddress inetAddress = serviceInfo.getHost();
        int port = serviceInfo.getPort();
        // TXT values are decoded with the platform default charset; keys without a value are left
        // out of the map.
        for (String key : serviceInfo.getAttributes().keySet()) {
            if (serviceInfo.getAttributes().get(key) != null) {
                attribute.put(key, new String(serviceInfo.getAttributes().get(key)));
            }
        }
        LogUtil.d(TAG, "attribute: " + attribute);
        String vipAndPid = attribute.get("VP");
        String discriminator = attribute.get("D");

        // "VP" must hold a '+' separator and "D" must be present, otherwise the record cannot be
        // split or matched.
        if (TextUtils.isEmpty(vipAndPid) || !vipAndPid.contains("+") || TextUtils.isEmpty(
            discriminator)) {
            LogUtil.e(TAG, "matter mdns packet data invalid");
            return null;
        }
        int discriminatorValue;
        try {
            discriminatorValue = Integer.parseInt(discriminator);
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "matter mdns packet data invalid");
            return null;
        }
        // "65521+32768" becomes "65521_32768", giving vendorId "65521" and productId "32768". With
        // extra separators, as in "1+2+3", vendorId is "1" and productId is "2_3".
        vipAndPid = vipAndPid.replace("+", "_");
        String vendorId = vipAndPid.substring(0, vipAndPid.indexOf("_"));
        String productId = vipAndPid.substring(vipAndPid.indexOf("_") + 1);
        // Built by the same concatenation as the BLE path, but from the discriminator text exactly
        // as received.
        String deviceId = vendorId + productId + discriminator;
        LogUtil.d(TAG, "vip and pid:" + vipAndPid);
        MatterProductInfo matterProductInfo = ConfigJsonManager
            .getInstance(SystemUtils.getMyContext()).getMatterModel(vendorId, productId);
        if (matterProductInfo == null) {
            LogUtil.e(TAG, "get matter product info fail");
            return null;
        }
        if (!matterProductInfo.isSupportMatter()) {
            LogUtil.i(TAG, "not support this matter device");
            return null;
        }
        if (TextUtils.isEmpty(matterProductInfo.getProductId())) {
            LogUtil.d(TAG, "proId is null");
            return null;
        }

        // Optional attribute; the builder is given null when it is absent.
        String mdnsDeviceName = attribute.get("DN");
        LogUtil.d(TAG, "device name:" + mdnsDeviceName);

        // Address and port come from the resolved NsdServiceInfo, and the whole TXT map travels
        // along as extra info.
        DeviceInfo.Builder deviceInfoBuilder = new DeviceInfo.Builder().addConnectAddr(
                new ConnectAddr(ConnectType.MATTER_MDNS, inetAddress.getHostAddress(), port))
            .setDeviceIdHash(deviceId).setDiscriminator(discriminatorValue)
            .setMatterModel(matterProductInfo.getMatterModelJson())
            .setDeviceName(mdnsDeviceName)
            .setProductId(matterProductInfo.getProductId())
            .setDeviceType(DeviceType.MATTER).addExtraInfo(attribute);
        return deviceInfoBuilder.build();
    }

    /**
     * Offers one device to every subscription and skips modules that already received its hash. A
     * subscription with neither product id nor QR code takes any Matter device. A product id must
     * equal the device's. Otherwise the QR code's discriminator, vendor and product are compared
     * with the device. Only a delivered device is recorded, so a later advertisement can still
     * match a subscription that rejected an earlier one.
     */
    private void reportDevice(@NonNull DeviceInfo deviceInfo) {
        for (Subscription subscription : mMatterSubscriptionsManager.getAllSubscriptions()) {
            SubscribeInfo subscribeInfo = subscription.getSubscribeInfo();
            // The per-module set is created on first use and emptied again by startDiscovery and
            // stopDiscovery.
            Set<String> reportedDevices = mReportedDevices
                .computeIfAbsent(subscription.getModuleName(), MatterDeviceDiscovery::createEmptySet);
            if (reportedDevices.contains(deviceInfo.getDevIdHash())) {
                LogUtil.i(TAG, "device has reported");
                continue;
            }
            String subscribeProductId = subscribeInfo.getProductId();
            LogUtil.d(TAG, "subscribe id is " + subscribeProductId);
            String foundProductId = deviceInfo.getProductId();
            LogUtil.d(TAG, "found matter id is " + foundProductId);
            // No filter at all: every supported Matter device is delivered.
            if (TextUtils.isEmpty(subscribeProductId)
                && TextUtils.isEmpty(subscribeInfo.getQrcode())) {
                LogUtil.d(TAG, "matchDevice: app need matter device");
                subscription.getCallback().onDeviceFound(deviceInfo);
                reportedDevices.add(deviceInfo.getDevIdHash());
                continue;
            }
            if (TextUtils.equals(foundProductId, subscribeProductId)) {
                LogUtil.i(TAG, "honor prdId match");
                subscription.getCallback().onDeviceFound(deviceInfo);
                reportedDevices.add(deviceInfo.getDevIdHash());
                continue;
            }

            // A product id that did not match rules the device out; the QR code is only consulted
            // when no product id was given.
            if (!TextUtils.isEmpty(subscribeProductId)) {
                LogUtil.i(TAG, "honor prdId not match");
                continue;
            }
            // startDiscovery has already rejected codes that parse to null, so this branch only
            // meets codes that parsed then.
            MatterSetupPayload parsedMatterCodeResult = ParseMatterCodeUtil.parseCode(
                subscribeInfo.getQrcode());
            if (parsedMatterCodeResult == null) {
                continue;
            }
            LogUtil.i(TAG, "parse matter code result: " + parsedMatterCodeResult);
            int subDiscriminator = Integer.parseInt(parsedMatterCodeResult.getDiscriminator());
            LogUtil.d(TAG,
                "subscribe matter device: vendorId=" + parsedMatterCodeResult.getVendorId()
                    + " productId=" + parsedMatterCodeResult.getProductId() + " discriminator="
                    + subDiscriminator);
            int discovDiscriminator = deviceInfo.getDiscriminator();
            // Vendor and product for the comparison come from the stored model JSON, not from the
            // advertisement, so a device without one cannot match by QR code.
            String matterModelJson = deviceInfo.getMatterModel();
            if (TextUtils.isEmpty(matterModelJson)) {
                continue;
            }
            String vendorId;
            String productId;
            try {
                JSONObject jsonObject = new JSONObject(matterModelJson);
                vendorId = jsonObject.optString("vid", "");
                productId = jsonObject.optString("pid", "");
            } catch (JSONException e) {
                LogUtil.e(TAG, "json parse exception");
                continue;
            }
            LogUtil.d(TAG,
                "found matter device: vendorId=" + vendorId + " productId=" + productId
                    + " discriminator="
                    + discovDiscriminator);
            // Accepts either an exact match or a match against the discovered value shifted right
            // by 8. For a device discriminator of 3840, a code value of 3840 or 15 (3840 >> 8)
            // passes.
            if (subDiscriminator != discovDiscriminator && subDiscriminator != (
                discovDiscriminator >> BIT_RIGHT_MOVE)) {
                continue;
            }
            // A code without vendor and product matches on discriminator alone; otherwise both
            // must equal the "vid" and "pid" strings exactly.
            if ((TextUtils.isEmpty(parsedMatterCodeResult.getVendorId())
                && TextUtils.isEmpty(parsedMatterCodeResult.getProductId()))
                || (TextUtils.equals(parsedMatterCodeResult.getVendorId(), vendorId)
                && TextUtils.equals(parsedMatterCodeResult.getProductId(), productId))) {
                LogUtil.i(TAG, "matter message match");
                reportedDevices.add(deviceInfo.getDevIdHash());
                subscription.getCallback().onDeviceFound(deviceInfo);
                continue;
            }
            LogUtil.i(TAG, "matter message not match");
        }
    }

    /**
     * Returns whatever the scanner returns, or -1 when starting throws IOException.
     */
    private int startBleDiscovery() {
        LogUtil.i(TAG, "start matter ble discovery");
        try {
            return mBluetoothApiCaller.startBluetoothScan();
        } catch (IOException e) {
            LogUtil.e(TAG, "start ble scan fail");
            return -1;
        }
    }

    /**
     * Creates a listener bound to this subscription: start success and failure go to callback with
     * its subscribe id, and each found service goes through parseMDNSDiscoverResult into
     * reportDevice. Service loss and stop events are only logged.
     */
    private int startMdnsDiscovery(String serviceType, SubscribeInfo subscribeInfo,
        InnerDiscoveryCallback callback) {
        if (TextUtils.isEmpty(serviceType) || callback == null) {
            LogUtil.e(TAG, "startMdnsDiscovery: Illegal parameters");
            return -1;
        }
        LogUtil.i(TAG, "start matter mdns discovery");
        NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                callback.onDiscoverFailed(subscribeInfo.getSubscribeId(),
                    "start mdns discover failed, serviceType: " + serviceType
                        + " errorCode: " + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                LogUtil.i(TAG, "stop mdns discovery failed, serviceType: " + serviceType
                    + " errorCode: " + errorCode);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                callback.onDiscoverySuccess(subscribeInfo.getSubscribeId());
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                LogUtil.i(TAG, "mdns discovery stopped, serviceType: " + serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                LogUtil.i(TAG, "mdns onServiceFound");
                DeviceInfo deviceInfo = parseMDNSDiscoverResult(serviceInfo);
                if (deviceInfo != null) {
                    reportDevice(deviceInfo);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                LogUtil.i(TAG,
                    "mdns onServiceLost, serviceType: " + serviceInfo.getServiceType());
            }
        };
        // Stored before the start request so that stopMdnsDiscovery can find this same listener
        // for serviceType.
        mMatterSubscriptionsManager.addMdnsCallback(serviceType, discoveryListener);
        return mMLinkMdnsDiscovery.startDiscovery(MATTERC_UDP_PROTOCOL, discoveryListener);
    }

    /**
     * Stays at -1 when stopping throws IOException.
     */
    private int stopBleDiscovery() {
        int stopBleScanResult = -1;
        try {
            stopBleScanResult = mBluetoothApiCaller.stopBluetoothScan();
        } catch (IOException e) {
            LogUtil.e(TAG, "stopScan: catch IO Exception, reason: " + e.getMessage());
        }
        return stopBleScanResult;
    }

    /**
     * Returns 0 whenever serviceType is non-empty; the outcome of the stop request is not checked.
     */
    private int stopMdnsDiscovery(String serviceType) {
        if (TextUtils.isEmpty(serviceType)) {
            LogUtil.e(TAG, "stopMdnsDiscovery: invalid params");
            return -1;
        }
        NsdManager.DiscoveryListener mdnsCallback = mMatterSubscriptionsManager
            .getMdnsCallback(serviceType);
        mMLinkMdnsDiscovery.stopDiscovery(MATTERC_UDP_PROTOCOL, mdnsCallback);
        return 0;
    }

    /**
     * True only when a subscription for serviceType exists and carries this subscribeId.
     */
    public boolean isDiscovering(@NonNull String serviceType, int subscribeId) {
        Subscription subscription = mMatterSubscriptionsManager.getSubscription(serviceType);
        if (subscription == null) {
            return false;
        }
        return subscription.getSubscribeId() == subscribeId;
    }

    /**
     * Rejects missing arguments by throwing IllegalArgumentException, returns 31901007 for an
     * unparseable QR code and 31901002 when the subscription cannot be added; otherwise starts
     * both scans.
     */
    public int startDiscovery(String serviceType, SubscribeInfo subscribeInfo,
        InnerDiscoveryCallback callback) {
        LogUtil.i(TAG, "startDiscovery: callback is " + callback);
        if (TextUtils.isEmpty(serviceType) || subscribeInfo == null || callback == null) {
            LogUtil.e(TAG, "startDiscovery: Illegal Parameters");
            throw new IllegalArgumentException(
                "DeviceDiscoveryByName: startDiscovery: Illegal parameters exception");
        }
        // Checking the code here means a bad code fails the request at once instead of being
        // skipped silently in reportDevice.
        if (!TextUtils.isEmpty(subscribeInfo.getQrcode())) {
            if (ParseMatterCodeUtil.parseCode(subscribeInfo.getQrcode()) == null) {
                LogUtil.e(TAG, "startDiscovery: matter code invalid, errCode: 31901007");
                return 31901007;
            }
        }

        NsdManager.DiscoveryListener callbackMdns = mMatterSubscriptionsManager.getMdnsCallback(
            serviceType);
        // A listener left from an earlier start for this serviceType is stopped before a new one
        // replaces it in the manager.
        if (callbackMdns != null) {
            stopMdnsDiscovery(serviceType);
        }
        if (!mMatterSubscriptionsManager.addSubscription(serviceType, subscribeInfo, callback)) {
            LogUtil.e(TAG, "addSubscription fail");
            return 31901002;
        }
        // Clearing the set lets devices already reported to this key be reported again under the
        // new subscription.
        mReportedDevices.remove(serviceType);

        int bleStartResult = startBleDiscovery();
        int mdnsStartResult = startMdnsDiscovery(serviceType, subscribeInfo, callback);
        // Sum of the two start codes; a BLE start that throws (-1) with an mDNS start returning 0
        // yields -1.
        return 0 + bleStartResult + mdnsStartResult;
    }

    /**
     * Throws IllegalArgumentException for an empty serviceType. Returns 31901003 when no
     * subscription with this id could be removed, -1 when the stop codes do not sum to 0, and 0
     * otherwise.
     */
    public int stopDiscovery(@NonNull String serviceType, int subscribeId) {
        LogUtil.d(TAG, "stop matter discovery");
        if (TextUtils.isEmpty(serviceType)) {
            LogUtil.e(TAG, "stopDiscovery: Illegal parameters");
            throw new IllegalArgumentException(
                "DeviceDiscoveryByName: stopDiscovery: Illegal parameters exception");
        }
        mReportedDevices.remove(serviceType);
        // Stop mDNS before removeMdnsCallback below; in the other order the stored listener would
        // already be gone.
        int mdnsStopResult = stopMdnsDiscovery(serviceType);
        int bleStopResult = stopBleDiscovery();
        mMatterSubscriptionsManager.removeMdnsCallback(serviceType);
        // By this point both scans have been stopped, even when removal fails.
        if (!mMatterSubscriptionsManager.removeSubscription(serviceType, subscribeId)) {
            LogUtil.e(TAG, "stopDiscovery: remove Subscription fail");
            return 31901003;
        }

        if (mdnsStopResult + bleStopResult != 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Takes its collaborators from the caller; the subscriptions manager is not marked non-null
     * and is used unchecked.
     */
    public MatterDeviceDiscovery(@NonNull BluetoothApiCaller bluetoothApiCaller,
        @NonNull MLinkMdnsDiscovery mLinkMdnsDiscovery,
        MatterSubscriptionsManager matterSubscriptionsManager) {
        mBluetoothApiCaller = bluetoothApiCaller;
        mMLinkMdnsDiscovery = mLinkMdnsDiscovery;
        mMatterSubscriptionsManager = matterSubscriptionsManager;
        init();
    }

    /**
     * Builds default collaborators. The BluetoothApiCaller is handed a consumer that discards
     * results; scan results are handled by the ScanCallback that init installs.
     */
    public MatterDeviceDiscovery() {
        mBluetoothApiCaller = new BluetoothApiCaller(MatterDeviceDiscovery::ignoreScanResult);
        mMLinkMdnsDiscovery = MLinkMdnsDiscovery.getInstance(SystemUtils.getMyContext());
        mMatterSubscriptionsManager = new MatterSubscriptionsManager();
        init();
    }

    private static void ignoreScanResult(ScanResult result) {
    }

    /**
     * Factory for computeIfAbsent; the key is unused and each module gets its own new set.
     */
    private static Set<String> createEmptySet(String appName) {
        return new HashSet<>();
    }
}
