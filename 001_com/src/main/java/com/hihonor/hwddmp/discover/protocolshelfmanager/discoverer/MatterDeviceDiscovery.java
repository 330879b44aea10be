/*
 * Discovers Matter devices by BLE scanning and by mDNS browsing of "_matterc._udp", turns each
 * advertisement into a DeviceInfo and reports it to the subscriptions held by
 * MatterSubscriptionsManager. BLE results flow from mBluetoothScanCallback into
 * parseBleScanResult, and mDNS results flow from a per-module NsdManager listener into
 * parseMDNSDiscoverResult. Both paths end in reportDevice, which filters by product id or by a
 * parsed Matter setup code. It records the hashes of reported devices per module in
 * mReportedDevices so that no device is reported twice. startDiscovery registers the subscription
 * before starting the scans, and stopDiscovery clears the module's records, stops both scans, and
 * then removes the listener and the subscription.
 */
package com.hihonor.hwddmp.discover.protocolshelfmanager.discoverer;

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

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ExceptionFormatter;
import unnamed.TextBuilders;

/**
 * start and stop Matter device discovery and Parse the device information found
 */
public class MatterDeviceDiscovery {
    private static final String TAG = "MatterDeviceDiscovery";

    private static final UUID MATTER_CHIP_UUID =
            UUID.fromString("0000FFF6-0000-1000-8000-00805F9B34FB");

    private static final String MATTER_CHIP_UUID_STRING = "0000FFF6-0000-1000-8000-00805F9B34FB";

    private static final ParcelUuid MATTER_CHIP_UUID_PARCEL = new ParcelUuid(MATTER_CHIP_UUID);

    private static final String MATTERC_UDP_PROTOCOL = "_matterc._udp";

    private static final int LOW_8_BITMASK = 0xff;

    private static final int BIT_RIGHT_MOVE = 8;

    private static final int DATA_ARRAY_LEN = 8;

    /**
     * Maps a module name to the device id hashes already reported to that module's subscription;
     * startDiscovery and stopDiscovery both remove the module's entry, so a restarted discovery
     * reports every device again.
     */
    private final ConcurrentHashMap<String, Set<String>> mReportedDevices = new ConcurrentHashMap<>();

    /**
     * Scan callback handed to BluetoothApiCaller at construction; it drops null results and sends
     * every other result through parseBleScanResult, which reports through reportDevice.
     */
    private final BluetoothApiCaller.IBluetoothScanCallback mBluetoothScanCallback =
            new BluetoothApiCaller.IBluetoothScanCallback() {
        @Override
        public void onBleScanFound(@NonNull ScanResult result) {
            if (result == null) {
                return;
            }
            parseBleScanResult(result);
        }
    };

    private final BluetoothApiCaller mBluetoothApiCaller = new BluetoothApiCaller(mBluetoothScanCallback);

    private final MLinkMdnsDiscovery mMLinkMdnsDiscovery = MLinkMdnsDiscovery.getInstance(SystemUtils.getMyContext());

    private final MatterSubscriptionsManager mMatterSubscriptionsManager = new MatterSubscriptionsManager();

    /**
     * Reads the service data stored under MATTER_CHIP_UUID_PARCEL, needs at least DATA_ARRAY_LEN
     * (8) bytes, and decodes three 16-bit little-endian fields; it returns early without reporting
     * when the record is missing, too short, has a zero id, or the config lookup rejects the
     * device.
     */
    private void parseBleScanResult(ScanResult result) {
        LogUtil.d(TAG, "parseBleScanResult start");
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) {
            LogUtil.d(TAG, "scanRecord is null");
            return;
        }

        Map<ParcelUuid, byte[]> serviceData = scanRecord.getServiceData();
        if (serviceData == null || serviceData.isEmpty() || !serviceData.containsKey(MATTER_CHIP_UUID_PARCEL)) {
            LogUtil.d(TAG, "serviceData is null or empty or not a matter serviceData");
            return;
        }

        byte[] advertisingData = serviceData.get(MATTER_CHIP_UUID_PARCEL);
        if (advertisingData == null || advertisingData.length < DATA_ARRAY_LEN) {
            LogUtil.e(TAG, "matter ble advertising invalid");
            return;
        }

        byte blePairingState = advertisingData[0];
        // Byte 2 is the high byte and byte 1 the low byte, so bytes 0x34, 0x0F give (0x0F << 8) +
        // 0x34 = 3892; the 0xff mask stops sign extension, so byte 0x80 counts as 128 and not
        // -128. Vendor and product ids use bytes 3–4 and 5–6 in the same way.
        int discriminator   = (((advertisingData[2] & LOW_8_BITMASK) << BIT_RIGHT_MOVE)) + (advertisingData[1] & LOW_8_BITMASK);
        int vendorId        = (((advertisingData[4] & LOW_8_BITMASK) << BIT_RIGHT_MOVE)) + (advertisingData[3] & LOW_8_BITMASK);
        int productId       = (((advertisingData[6] & LOW_8_BITMASK) << BIT_RIGHT_MOVE)) + (advertisingData[5] & LOW_8_BITMASK);
        LogUtil.d(TAG, "vendorId: " + vendorId + " productId: " + productId + " discriminator: " +
                DeviceInfoUtils.toBehindHalfStrForPrint(String.valueOf(discriminator)));

        // A zero vendor or product id is rejected before any config lookup.
        if (vendorId == 0 || productId == 0) {
            LogUtil.e(TAG, "invalid vendorId or productId");
            return;
        }
        // matterProductId is only logged; deviceIdForHash joins the decimal digits with no
        // separator (vendor 4660, product 1, discriminator 3892 give "466013892") and is the key
        // reportDevice uses to skip repeats.
        String matterProductId = vendorId + "_" + productId;
        String deviceIdForHash = vendorId + "" + productId + discriminator;

        LogUtil.d(TAG, TextBuilders.concatString("matterProductId: ", matterProductId));

        // The lookup takes decimal strings; the device goes on only if the info exists, supports
        // Matter and has a non-empty product id, and that product id is what reportDevice compares
        // with a subscription's product id.
        MatterProductInfo matterProductInfo = ConfigJsonManager.getInstance(SystemUtils.getMyContext())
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

        // The connect address is the MAC address of the advertising BLE device.
        DeviceInfo.Builder deviceInfoBuilder = new DeviceInfo.Builder()
                .addConnectAddr(new ConnectAddr(ConnectType.MATTER_BLE, result.getDevice().getAddress()))
                .setDiscriminator(discriminator)
                .setDeviceIdHash(deviceIdForHash)
                .setMatterModel(matterProductInfo.getMatterModelJson())
                .setProductId(matterProductInfo.getProductId())
                .setDeviceType(DeviceType.MATTER);

        // A pairing-state byte of zero is the only case that adds the CONFIG_NETWORK capability.
        if (blePairingState == 0) {
            deviceInfoBuilder.addCapability(Capability.CONFIG_NETWORK);
        }
        DeviceInfo bleMatterDeviceScanResult = deviceInfoBuilder.build();
        reportDevice(bleMatterDeviceScanResult);
        LogUtil.d(TAG, "parseBleScanResult end");
    }

    /**
     * Copies the TXT attributes into a String map, skipping null values, and needs a "VP" value
     * containing "+" and a non-empty "D" value; it returns null on every failure, and
     * onServiceFound then reports nothing.
     */
    private DeviceInfo parseMDNSDiscoverResult(NsdServiceInfo nsdServiceInfo) {
        LogUtil.d(TAG, "mdns start handle service info");
        Map<String, String> attributionMap = new HashMap<>();
        InetAddress inetAddress = nsdServiceInfo.getHost();
        int servicePort = nsdServiceInfo.getPort();

        for (String key : nsdServiceInfo.getAttributes().keySet()) {
            if (nsdServiceInfo.getAttributes().get(key) != null) {
                // new String(byte[]) decodes with the platform default charset.
                attributionMap.put(key, new String((nsdServiceInfo.getAttributes().get(key))));
            }
        }
        LogUtil.d(TAG, "attribute: " + attributionMap);

        String vpValue = attributionMap.get("VP");
        String discriminatorStr = attributionMap.get("D");
        if (TextUtils.isEmpty(vpValue) || !vpValue.contains("+")
                || TextUtils.isEmpty(discriminatorStr)) {
            LogUtil.e(TAG, "matter mdns packet data invalid");
            return null;
        }
        // "4660+1" becomes "4660_1" and splits at the first "_" into vendor "4660" and product
        // "1"; because every "+" is replaced, "4660+1+2" gives product "1_2".
        vpValue = vpValue.replace("+", "_");
        String vendorId = vpValue.substring(0, vpValue.indexOf("_"));
        String productId = vpValue.substring(vpValue.indexOf("_") + 1);

        String devIdForHash = ExceptionFormatter.concat(vendorId, productId, discriminatorStr);
        LogUtil.d(TAG, "vip and pid:".concat(vpValue));
        // The vendor and product strings go to the lookup exactly as the TXT record gives them,
        // and pass the same three checks as the BLE path.
        MatterProductInfo matterProductInfo = ConfigJsonManager.getInstance(SystemUtils.getMyContext())
                .getMatterModel(vendorId, productId);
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

        int discriminator;
        try {
            // The discriminator must be a decimal int; it is parsed only after the config checks
            // pass, and a non-numeric value gives null.
            discriminator = Integer.parseInt(discriminatorStr);
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "matter mdns discriminator invalid");
            return null;
        }
        String deviceName = attributionMap.get("DN");
        LogUtil.d(TAG, TextBuilders.concatString("device name:", deviceName));
        // The address is the host address plus the service port, and the whole attribute map is
        // attached as extra info; "DN" may be absent, which leaves the device name null.
        return new DeviceInfo.Builder()
                .addConnectAddr(new ConnectAddr(ConnectType.MATTER_MDNS, inetAddress.getHostAddress(), servicePort))
                .setDeviceIdHash(devIdForHash)
                .setDiscriminator(discriminator)
                .setMatterModel(matterProductInfo.getMatterModelJson())
                .setDeviceName(deviceName)
                .setProductId(matterProductInfo.getProductId())
                .setDeviceType(DeviceType.MATTER)
                .addExtraInfo(attributionMap)
                .build();
    }

    /**
     * Call back {@link DeviceInfo} discovered by the discovery handler to the matching subscriptions.
     *
     * @param deviceInfoFromHandler device info found by handle
     */
    private void reportDevice(@NonNull DeviceInfo deviceInfoFromHandler) {
        // Each subscription is checked on its own: a device whose hash is already in the module's
        // set is skipped. A subscription with neither product id nor code gets every device, and
        // one with a product id gets only an exact match. Only the remaining case, an empty
        // product id with a non-empty code, reaches the code comparison below.
        for (Subscription subscription : mMatterSubscriptionsManager.getAllSubscriptions()) {
            SubscribeInfo subscribeInfo = subscription.getSubscribeInfo();
            Set<String> reportedDevicesInSingleSubscription =
                    mReportedDevices.computeIfAbsent(subscription.getModuleName(), moduleName -> new HashSet<>());
            if (reportedDevicesInSingleSubscription.contains(deviceInfoFromHandler.getDevIdHash())) {
                LogUtil.i(TAG, "device has reported");
                continue;
            }

            String honorProductId = subscribeInfo.getProductId();
            LogUtil.d(TAG, TextBuilders.concatString("subscribe id is ", honorProductId));
            String matterProductId = deviceInfoFromHandler.getProductId();
            LogUtil.d(TAG, TextBuilders.concatString("found matter id is ", matterProductId));
            if (TextUtils.isEmpty(honorProductId) && TextUtils.isEmpty(subscribeInfo.getQrcode())) {
                LogUtil.d(TAG, "matchDevice: app need matter device");
                subscription.getCallback().onDeviceFound(deviceInfoFromHandler);
                reportedDevicesInSingleSubscription.add(deviceInfoFromHandler.getDevIdHash());
                continue;
            } else if (TextUtils.equals(matterProductId, honorProductId)) {
                LogUtil.i(TAG, "honor prdId match");
                subscription.getCallback().onDeviceFound(deviceInfoFromHandler);
                reportedDevicesInSingleSubscription.add(deviceInfoFromHandler.getDevIdHash());
                continue;
            } else if (!TextUtils.isEmpty(honorProductId)) {
                LogUtil.i(TAG, "honor prdId not match");
                continue;
            }

            MatterSetupPayload payload = ParseMatterCodeUtil.parseCode(subscribeInfo.getQrcode());
            if (payload == null) {
                continue;
            }
            LogUtil.i(TAG, "parse matter code result: " + payload);
            // The payload discriminator is read as a decimal int.
            int discriminatorFromMatterCode = Integer.parseInt(payload.getDiscriminator());
            LogUtil.d(TAG, "subscribe matter device: vendorId=" + payload.getVendorId()
                    + " productId=" + payload.getProductId() + " discriminator=" + discriminatorFromMatterCode);

            int discriminatorFromDiscoveryInfo = deviceInfoFromHandler.getDiscriminator();
            // Vendor and product ids for the code comparison come from the "vid" and "pid" keys of
            // the matter model JSON and default to ""; a device without model JSON, or with JSON
            // that fails to parse, is skipped for this subscription.
            String matterProductJson = deviceInfoFromHandler.getMatterModel();
            if (TextUtils.isEmpty(matterProductJson)) {
                continue;
            }
            String vendorIdFromDiscoveryInfo;
            String productIdFromDiscoveryInfo;
            try {
                JSONObject matterModelJson = new JSONObject(matterProductJson);
                vendorIdFromDiscoveryInfo = matterModelJson.optString("vid", "");
                productIdFromDiscoveryInfo = matterModelJson.optString("pid", "");
            } catch (JSONException e) {
                LogUtil.e(TAG, "json parse exception");
                continue;
            }
            LogUtil.d(TAG, TextBuilders.newBuilderStrings("found matter device: vendorId=", vendorIdFromDiscoveryInfo,
                    " productId=", productIdFromDiscoveryInfo, " discriminator=")
                    .append(discriminatorFromDiscoveryInfo).toString());

            // the code may carry the full discriminator or only its upper bits
            if (discriminatorFromMatterCode != discriminatorFromDiscoveryInfo
                    && discriminatorFromMatterCode != discriminatorFromDiscoveryInfo >> BIT_RIGHT_MOVE) {
                // If the device advertised 3840, a code carrying 3840 matches directly and a code
                // carrying 15 matches because 3840 >> 8 = 15; a code carrying 14 skips the device.
                continue;
            }

            // A match needs either a code with neither vendor nor product id, or both ids equal to
            // the JSON strings; the comparison is exact on text.
            if ((TextUtils.isEmpty(payload.getVendorId()) && TextUtils.isEmpty(payload.getProductId()))
                    || (TextUtils.equals(payload.getVendorId(), vendorIdFromDiscoveryInfo)
                    && TextUtils.equals(payload.getProductId(), productIdFromDiscoveryInfo))) {
                LogUtil.i(TAG, "matter message match");
                reportedDevicesInSingleSubscription.add(deviceInfoFromHandler.getDevIdHash());
                subscription.getCallback().onDeviceFound(deviceInfoFromHandler);
            }
            LogUtil.i(TAG, "matter message not match");
        }
    }

    /**
     * Returns the code from BluetoothApiCaller.startBleScan, which startDiscovery adds to the mDNS
     * code.
     */
    private int startBleDiscovery() {
        LogUtil.i(TAG, "start matter ble discovery");
        return mBluetoothApiCaller.startBleScan();
    }

    /**
     * Returns -1 for an empty module name or null callback; otherwise it builds a listener for
     * this module, and only onServiceFound does work beyond logging, parsing the service and
     * reporting any non-null result.
     */
    private int startMdnsDiscovery(String moduleName, SubscribeInfo subscribeInfo, InnerDiscoveryCallback callback) {
        if (TextUtils.isEmpty(moduleName) || callback == null) {
            LogUtil.e(TAG, "startMdnsDiscovery: Illegal parameters");
            return -1;
        }
        LogUtil.i(TAG, "start matter mdns discovery");
        NsdManager.DiscoveryListener matterMdnsListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String serviceType) {
                LogUtil.i(TAG, TextBuilders.concatString("onDiscoverySuccess: ", serviceType));
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                LogUtil.i(TAG, TextBuilders.concatString("mdns discovery stopped, serviceType: ", serviceType));
            }

            @Override
            public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
                LogUtil.i(TAG, "mdns onServiceFound");
                DeviceInfo matterDeviceScanResult = parseMDNSDiscoverResult(nsdServiceInfo);
                if (matterDeviceScanResult != null) {
                    reportDevice(matterDeviceScanResult);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo nsdServiceInfo) {
                LogUtil.i(TAG, "mdns onServiceLost, serviceType: " + nsdServiceInfo.getServiceType());
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                LogUtil.i(TAG, ExceptionFormatter.concatWithCode("onStartDiscoveryFailed: ", serviceType, " errorCode: ", errorCode));
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                LogUtil.i(TAG, ExceptionFormatter.concatWithCode("stop mdns discovery failed, serviceType: ", serviceType, " errorCode: ", errorCode));
            }
        };
        // The listener is stored under the module name before discovery starts, so
        // stopMdnsDiscovery can look up this same instance.
        mMatterSubscriptionsManager.addMdnsCallback(moduleName, matterMdnsListener);
        return mMLinkMdnsDiscovery.startDiscovery(MATTERC_UDP_PROTOCOL, matterMdnsListener);
    }

    private int stopBleDiscovery() {
        return mBluetoothApiCaller.stopBleScan();
    }

    /**
     * Returns -1 only for an empty module name and 0 otherwise, whatever the stop call does; the
     * listener it looks up is passed on even when none is stored.
     */
    private int stopMdnsDiscovery(String moduleName) {
        if (TextUtils.isEmpty(moduleName)) {
            LogUtil.e(TAG, "stopMdnsDiscovery: invalid params");
            return -1;
        }
        NsdManager.DiscoveryListener mdnsCallback = mMatterSubscriptionsManager.getMdnsCallback(moduleName);
        mMLinkMdnsDiscovery.stopDiscovery(MATTERC_UDP_PROTOCOL, mdnsCallback);
        return 0;
    }

    /**
     * check whether the app is in discovering
     * according to module name and subscription id
     * @param moduleName name of the app
     * @param subscribeId app subscribe Id of a set of parameters
     * @return is is certain app in searching according to subscribe id
     */
    public boolean isDiscovering(@NonNull String moduleName, int subscribeId) {
        // True only when the module has a subscription and its id equals subscribeId.
        Subscription subscription = mMatterSubscriptionsManager.getSubscription(moduleName);
        if (subscription == null) {
            return false;
        } else {
            return subscription.getSubscribeId() == subscribeId;
        }
    }

    /**
     * start discovery according to the subscribe info from app
     * @param moduleName app module name
     * @param subscribeInfo subscribe info from app
     * @param callback callback related to the app
     * @return success code
     */
    public int startDiscovery(String moduleName, SubscribeInfo subscribeInfo, InnerDiscoveryCallback callback) {
        LogUtil.i(TAG, "startDiscovery: callback is " + callback);
        // Throws for a missing module name, info or callback; it returns 31901007 for a non-empty
        // code that parseCode cannot read and 31901002 when the subscription cannot be added. In
        // all other cases it returns the sum of the BLE and mDNS start codes, so BLE 0 with mDNS
        // -1 gives -1.
        if (TextUtils.isEmpty(moduleName) || subscribeInfo == null || callback == null) {
            LogUtil.e(TAG, "startDiscovery: Illegal Parameters");
            throw new IllegalArgumentException("DeviceDiscoveryByName: startDiscovery: Illegal parameters exception");
        }

        if (!TextUtils.isEmpty(subscribeInfo.getQrcode())
                && ParseMatterCodeUtil.parseCode(subscribeInfo.getQrcode()) == null) {
            LogUtil.e(TAG, "startDiscovery: matter code invalid, errCode: 31901007");
            return 31901007;
        }

        // stop the earlier mdns discovery of this module, if there is one
        NsdManager.DiscoveryListener mdnsCallback = mMatterSubscriptionsManager.getMdnsCallback(moduleName);
        // stopMdnsDiscovery stops whichever listener is stored for the module, so the earlier one
        // is stopped before startMdnsDiscovery stores the new one.
        if (mdnsCallback != null) {
            stopMdnsDiscovery(moduleName);
        }

        boolean addResult = mMatterSubscriptionsManager.addSubscription(moduleName, subscribeInfo, callback);
        if (!addResult) {
            LogUtil.e(TAG, "addSubscription fail");
            return 31901002;
        }
        // The module's record set is cleared after the subscription is added, so devices reported
        // under an earlier subscription are reported again.
        mReportedDevices.remove(moduleName);

        int result = 0;
        // The BLE scan is started on every call; its results go to all subscriptions through
        // reportDevice.
        result += startBleDiscovery();
        result += startMdnsDiscovery(moduleName, subscribeInfo, callback);
        return result;
    }

    /**
     * stop discovery of the specified app
     * @param moduleName app module name to indicate the app
     * @param subscribeId app subscribe Id of a set of parameters
     * @return 0: success, others: failed
     */
    public int stopDiscovery(@NonNull String moduleName, int subscribeId) {
        LogUtil.d(TAG, "stop matter discovery");
        // Throws for an empty module name; the steps run in the order records, mDNS, BLE,
        // listener, subscription.
        if (TextUtils.isEmpty(moduleName)) {
            LogUtil.e(TAG, "stopDiscovery: Illegal parameters");
            throw new IllegalArgumentException("DeviceDiscoveryByName: stopDiscovery: Illegal parameters exception");
        }
        mReportedDevices.remove(moduleName);

        int result = 0;
        result += stopMdnsDiscovery(moduleName);
        result += stopBleDiscovery();

        // The listener is removed only after stopMdnsDiscovery, which looks it up from the
        // manager.
        mMatterSubscriptionsManager.removeMdnsCallback(moduleName);
        boolean removeResult = mMatterSubscriptionsManager.removeSubscription(moduleName, subscribeId);
        // A failed removal returns 31901003 even when both stops succeeded; otherwise any non-zero
        // sum of stop codes becomes -1.
        if (!removeResult) {
            LogUtil.e(TAG, "stopDiscovery: remove Subscription fail");
            return 31901003;
        }
        return result == 0 ? 0 : -1;
    }
}
