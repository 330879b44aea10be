/*
 * Encodes and decodes the BLE advertisement payloads used for device discovery. There are two main
 * layouts: a distributed one, with a fixed header holding an account hash and capability bytes
 * followed by TLV entries (4-bit type, 4-bit length), and a magic-link one, with capability,
 * packet-type and bond bytes before the TLVs; there is also a near-discovery field list. The
 * assemble methods each append one TLV to a byte array that the caller passes from call to call,
 * and the filter methods build data and mask byte arrays for scanning. On receive, the distributed
 * and magic-link paths join a ScanRecord's service data with its manufacturer data and decode the
 * header; a loop then hands a cursor to a per-entry parser, which fills a DeviceInfo.Builder and
 * returns the next offset. The match and filterCustData methods compare a decoded DeviceInfo with
 * publish or subscribe requests, and the only shared state is the static error reporter.
 */
package com.hihonor.hwddmp.discover;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.hwddmp.ble.BleApi;
import com.hihonor.hwddmp.ddmpdfx.ReportConstructErrorType;
import com.hihonor.hwddmp.ddmpdfx.ReportEvent;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoUtils;
import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import unnamed.CommonHelpers;
import unnamed.TextBuilders;

/**
 * Holds only static members, so it is never instantiated; the class and most members are
 * package-private.
 */
class UniBleProtocol {

    private static final String TAG = "UniBleProtocol";
    static final int BUSSINESS_BASE_POS = 0;
    static final int BUSSINESS_EXTENSION_POS = 1;
    static final int BUSINESS_POS = 1;

    static final int LEN_USER_ID_HASH = 2;

    static final int LEN_CAPABLITY = 2;
    static final int LEN_VERSION = 1;
    /**
     * getFilterData writes the business byte at 1 and its extension at 2, the two-byte short user
     * id hash at POS_USER_ID_HASH and two capability bytes at POS_CAPABLITY; the receive decoder
     * reads the hash and capabilities at the same offsets.
     */
    static final int POS_USER_ID_HASH = 3;
    static final int POS_CAPABLITY = 5;
    static final int POS_CAPABLITY_EXTENSION = 6;

    /**
     * A payload shorter than POS_TLV has no room for the full header and is rejected by
     * getDeviceInfoFromReceiveData.
     */
    static final int POS_TLV = 7;
    static final int NEAR_DISCOVERY_BUSINESS = 1;
    static final int NEAR_DISCOVERY_LEN_FILTER = 2;


    /**
     * Bit 7 of the business-extension byte; isCon reads the same bit by shifting right by
     * BIT_CON_POS.
     */
    static final byte BIT_CON = (byte) 0x80;

    /**
     * Byte range of old-style sub product ids, which parseRecvData decodes as one UTF-8 character.
     */
    static final byte oldSubIdLower = (byte) 0x30;

    static final byte oldSubIdUpper = (byte) 0x39;

    /**
     * Byte range of new-style sub product ids, which parseRecvData decodes as decimal text; it
     * repeats these bounds as literals.
     */
    static final byte newSubIdLower = (byte) 0x0;

    static final byte newSubIdUpper = (byte) 0x23;

    static final int LEN_DEVICE_TYPE = 1;

    static final int DISTRIBUTED_BUSINESS = 5;

    static final String DEFAULT_SUBID = "0";

    /**
     * Fetched once at class load and may be null, so every report call checks it first.
     */
    private static ReportConstructErrorType mReportConstructErrorType = DeviceInfoUtils.getReportElements();

    static final int VERSION_POS = 0;

    /**
     * Magic-link TLV entries start one byte before this, at offset 6, after the capability,
     * packet-type and bond bytes.
     */
    static final int DISTUIBUTED_LEN_FILTER = 7;

    static final int POS_VERSION = 0;

    /**
     * Values found at MLINK_POS_ADV_TYPE; getMLinkFilterData requires the publish value.
     */
    static final byte MLINK_ADV_TYPE_DISCOVERY = (byte) 0x80;
    static final byte MLINK_ADV_TYPE_PUBLISH = (byte) 0x81;

    static final int POS_BUSSINESS = 1;
    static final int POS_BUSSINESS_EXTENSION = 2;
    static final int EXTEND_BUSINESS_POS = 2;
    static final int MLINK_POS_TLV = 6;
    /**
     * Shift that brings BIT_CON down to bit 0 in isCon.
     */
    static final byte BIT_CON_POS = (byte) 0x07;
    static final byte BIT_WAKE_UP = (byte) 0x01;
    static final byte BIT_CUST_DATA_TYPE = (byte) 0x10;
    static final int LEN_BUSSINESS = 2;
    static final String MLINK_BOND_HEADER = "FF";
    /**
     * Smallest magic-link payload the decoder accepts. With exactly five bytes, the bond byte at
     * offset 5 lies past the end, and Arrays.copyOfRange pads it as 0.
     */
    static final int MAGIC_LINK_LEN_FILTER = 5;
    static final int MLINK_POS_ADV_TYPE = 1;
    static final byte MLINK_NET = (byte) 0x01;
    static final byte MLINK_BIND = (byte) 0x00;
    static final byte MLINK_ERROR_CAPABILITY = (byte) 0xFF;
    static final byte MLINK_PROTOCOL_LIGHT = (byte) 0x11;
    static final byte MLINK_PROTOCOL_PROXY = (byte) 0x21;
    static final int MLINK_POS_HEADER = 0;
    static final byte MLINK_HEADER = (byte) 0;

    static final int MLINK_SIGN = 0;
    static final byte MLINK_NEAR_HEADER = (byte) 1;
    static final byte MLINK_NEAR_ADV_TYPE_PUBLISH = (byte) 0x01;
    /**
     * Returns true only when the decoded device state is the hex string "FF". A device with
     * neither state nor identity, or with any other state, gives false.
     */
    static boolean IsNeedReport(DeviceInfo deviceInfo) {
        LogUtil.d(TAG, "getDeviceState: state" + deviceInfo.getDeviceState());
        if (deviceInfo.getDeviceState() == null && deviceInfo.getDeviceIdentity() == null) {
            LogUtil.d(TAG, "no extend info, default need report");
            return false;
        }
        return TextUtils.equals(deviceInfo.getDeviceState(), MLINK_BOND_HEADER);
    }

    // assemble extend functions

    static byte[] assembleBrMac(byte[] src, String brMac) {
        // A null or empty MAC leaves src unchanged. Otherwise the bytes from
        // UniBleUtils.getMacBytes are appended as one BR_MAC TLV, which parseRecvData turns back
        // into a connect address.
        if (brMac == null || brMac.isEmpty()) {
            return src;
        }
        byte[] brMacBytes = UniBleUtils.getMacBytes(brMac);
        return UniBleUtils.jointByteArrays(src, assembleTLVData(UniBleDataType.BR_MAC, brMacBytes));
    }

    static byte[] assembleDeviceType(byte[] src, DeviceType deviceType) {
        if (deviceType == null) {
            return src;
        }
        // The device type is sent as a single byte, so the TLV header carries length 1.
        byte[] deviceTypeBytes = new byte[]{deviceType.toByte()};
        return UniBleUtils.jointByteArrays(src, assembleTLVData(UniBleDataType.DEVICE_TYPE, deviceTypeBytes));
    }

    static byte[] assembleDeviceIdHash(byte[] src, String deviceIdHash) {
        if (deviceIdHash == null || deviceIdHash.isEmpty()) {
            return src;
        }
        // The hash arrives as a hex string and is sent as the bytes from
        // UniBleUtils.hexStringToByteArray. The distributed decoder turns these back into hex,
        // while the magic-link decoder reads them as UTF-8 text.
        byte[] deviceIdHashBytes = UniBleUtils.hexStringToByteArray(deviceIdHash);
        return UniBleUtils.jointByteArrays(src, assembleTLVData(UniBleDataType.DEVICE_ID_HASH, deviceIdHashBytes));
    }

    static byte[] assembleProductInfo(byte[] src, String productid, String subId) {
        if (productid == null || productid.isEmpty()) {
            return src;
        }

        // The joined id from CommonHelpers.concat is what gets encoded. The magic-link decoder
        // splits a 5-byte PRODUCT_ID value into a 4-byte product id and a 1-byte sub id.
        String productIdjointed = CommonHelpers.concat(productid, subId);
        byte[] productIdBytes;
        try {
            // Sets the value budget: 51 minus the bytes already in src, minus one for the TLV
            // header byte, and one less again when the text exceeds 15 bytes, because a 0
            // terminator is then appended. Example: a 20-byte src and a 30-byte id give len 51 -
            // 20 - 1 - 1 = 29.
            int len = 51 - src.length - 1;
            if (productIdjointed.getBytes(StandardCharsets.UTF_8).length > 15) {
                len -= 1;
            }
            productIdBytes = UniBleUtils.getStringMaxLenBytes(len, productIdjointed);
        } catch (UnsupportedEncodingException e) {
            // Fallback value if the encoding helper throws; the catch compiles only because
            // UniBleUtils.getStringMaxLenBytes declares UnsupportedEncodingException.
            productIdBytes = "unknow".getBytes(StandardCharsets.UTF_8);
        }

        byte[] productIdBytesTLV = assembleTLVData(UniBleDataType.PRODUCT_ID, productIdBytes);
        // assembleTerminator adds the 0 byte only when the TLV exceeds 16 bytes, which happens
        // when the value is over 15 bytes and its length cannot fit the 4-bit field.
        byte[] productIdBytesTerminator = assembleTerminator(productIdBytesTLV);

        return UniBleUtils.jointByteArrays(src, productIdBytesTerminator);
    }

    static byte[] assemblePublishName(byte[] src, String deviceName) {
        if (deviceName == null || deviceName.isEmpty()) {
            return src;
        }

        byte[] deviceNameBytes;
        try {
            // Uses the same budget as assembleProductInfo, so src, the header, the name and any
            // terminator share 51 bytes.
            int len = 51 - src.length - 1;
            if (deviceName.getBytes(StandardCharsets.UTF_8).length > 15) {
                len -= 1;
            }
            deviceNameBytes = UniBleUtils.getStringMaxLenBytes(len, deviceName);
        } catch (UnsupportedEncodingException e) {
            deviceNameBytes = "unknow".getBytes(StandardCharsets.UTF_8);
        }

        // For names over 15 bytes, assembleTLVData writes length 0, and the trailing 0 from
        // assembleTerminator lets getDeviceNameLength find the end when decoding. Example: a
        // 20-byte name becomes a header with length nibble 0, 20 name bytes and a 0, which is 22
        // bytes in all.
        byte[] deviceNameBytesTLV = assembleTLVData(UniBleDataType.DEVICE_NAME, deviceNameBytes);
        byte[] deviceNameBytesTerminator = assembleTerminator(deviceNameBytesTLV);

        return UniBleUtils.jointByteArrays(src, deviceNameBytesTerminator);
    }

    static byte[] assemblePublishName(byte[] src, String deviceName, boolean isMagicLink) {
        // Non-magic-link callers get the long-name encoding, while the magic-link form below caps
        // the name at six bytes.
        if (!isMagicLink) {
            Log.i(TAG, "assemblePublishName: not magiclink");
            return assemblePublishName(src, deviceName);
        }
        if (deviceName == null || deviceName.isEmpty()) {
            return src;
        }

        byte[] deviceNameBytes;
        try {
            int len = 51 - src.length - 1;
            if (deviceName.getBytes(StandardCharsets.UTF_8).length > 15) {
                len -= 1;
            }
            deviceNameBytes = UniBleUtils.getStringMaxLenBytes(len, deviceName);
        } catch (UnsupportedEncodingException e) {
            deviceNameBytes = "unknow".getBytes(StandardCharsets.UTF_8);
        }

        // names longer than 6 bytes are cut to 5 bytes plus a 0 marker
        byte[] shortNameBytes;
        // Pairs with the magic-link decoder, which shows a 6-byte value ending in 0 as its first
        // five bytes plus "...". Example: a 10-byte name "LivingRoom" is sent as "Livin" followed
        // by 0, and is read back as "Livin...".
        if (deviceNameBytes.length > 6) {
            shortNameBytes = new byte[6];
            System.arraycopy(deviceNameBytes, 0, shortNameBytes, 0, 5);
            shortNameBytes[5] = 0;
        } else {
            shortNameBytes = new byte[deviceNameBytes.length];
            System.arraycopy(deviceNameBytes, 0, shortNameBytes, 0, deviceNameBytes.length);
        }

        byte[] deviceNameBytesTLV = assembleTLVData(UniBleDataType.DEVICE_NAME, shortNameBytes);
        // The TLV here is at most 7 bytes, so assembleTerminator returns it unchanged and no
        // terminator is added.
        byte[] deviceNameBytesTerminator = assembleTerminator(deviceNameBytesTLV);

        return UniBleUtils.jointByteArrays(src, deviceNameBytesTerminator);
    }

    /**
     * Writes one header byte followed by the value: the high nibble is the type ordinal and the
     * low nibble is the value length. Example: ordinal 3 with a 2-byte value gives header 0x32. A
     * null or empty value yields an empty array, so callers append nothing.
     */
    static byte[] assembleTLVData(UniBleDataType type, byte[] value) {
        if (value == null || value.length == 0) {
            return new byte[0];
        }
        int typeValue = type.ordinal();
        int length = value.length;
        byte[] dataBytes = new byte[value.length + 1];

        if (type == UniBleDataType.DEVICE_NAME) {
            // A length above 15 does not fit the nibble. For names it is set to 0, which
            // parseRecvData takes as the cue to search for a terminator.
            if (length > 15) {
                Log.i(TAG, "name length is oversize, set length value to 0 and use terminator");
                length = 0;
            }
        }

        byte typeFlag = 0;
        typeFlag |= length & 0x0f;
        typeFlag |= (typeValue << 4) & 0xf0;
        dataBytes[0] = typeFlag;
        System.arraycopy(value, 0, dataBytes, 1, value.length);

        return dataBytes;
    }

    /**
     * Appends one 0 byte to a TLV longer than 16 bytes. A shorter TLV, whose length fits the
     * header nibble, is returned as is, and a null or empty input yields an empty array.
     */
    private static byte[] assembleTerminator(byte[] src){
        if (src == null || src.length == 0) {
            return new byte[0];
        }
        if (src.length <= 16) {
            Log.e(TAG, "name length is not oversize, do not add terminator");
            return src;
        }

        byte[] dataBytes = new byte[src.length + 1];
        byte[] terminatorBytes = new byte[] {0};
        System.arraycopy(src, 0, dataBytes, 0, src.length);
        System.arraycopy(terminatorBytes, 0, dataBytes, src.length, 1);
        Log.i(TAG, "name data len before=" + src.length + ", after=" + dataBytes.length);
        return dataBytes;
    }
    // assemble extend functions end

    // check functions

    static boolean checkPublishInfo(PublishInfo publishInfo) {
        // A request is accepted only when it is non-null and has both an exchange medium and a
        // capability.
        if (publishInfo == null) {
            return false;
        }
        if (publishInfo.getExchangeMedium() == null || !(publishInfo.getCapability() != null)) {
            return false;
        }
        return true;
    }

    static boolean checkSubscribeInfo(SubscribeInfo subscribeInfo) {
        if (subscribeInfo == null) {
            return false;
        }
        if (subscribeInfo.getExchangeMedium() == null || !(subscribeInfo.getCapability() != null)) {
            return false;
        }
        return true;
    }
    // check functions end

    // filter functions

    static DeviceInfo filterCustData(DeviceInfo deviceInfoSource, List<SubscribeInfo> matchSubInfos) {
        // Works on a clone, so the source DeviceInfo keeps its full custom-data map; a null source
        // map leaves the clone as cloned.
        DeviceInfo info = deviceInfoSource.clone();
        if (deviceInfoSource.getCustDataMap() == null) {
            return info;
        }

        // The set collapses subscriptions that share a capability, so each capability is looked up
        // once.
        Set<Capability> capabilities = new HashSet<>();
        for (SubscribeInfo subinfo : matchSubInfos) {
            capabilities.add(subinfo.getCapability());
        }

        Map<Capability, byte[]> custDataMap = new HashMap<>();
        for (Capability capability : capabilities) {
            if (deviceInfoSource.getCustDataMap().containsKey(capability)) {
                custDataMap.put(capability, deviceInfoSource.getCustDataMap().get(capability));
            }
        }
        // The clone keeps only the entries for capabilities that some matching subscription asks
        // for; with no matching subscriptions it gets an empty map.
        info.setCustDataMap(custDataMap);
        return info;
    }

    static boolean isCon(ScanRecord scanRecord) {
        // Reads the business-extension byte at offset 2 of the standard-UUID service data; missing
        // data or data under three bytes gives false.
        byte[] serviceData = scanRecord.getServiceData(UniBleConstants.PARCEL_UUID_CLOSERANGE);
        if (serviceData == null || serviceData.length < POS_BUSSINESS_EXTENSION + 1) {
            return false;
        }

        byte businessExtension = serviceData[POS_BUSSINESS_EXTENSION];
        // The byte is sign-extended before >>>, so 0x80 becomes 0xFFFFFF80 and shifts to
        // 0x01FFFFFF, which is odd. Any byte with bit 7 clear is non-negative and shifts to 0. The
        // result is therefore true exactly when BIT_CON is set.
        return (businessExtension >>> BIT_CON_POS) % 2 == 1;
    }

    static boolean matchSubcribeInfo(DeviceInfo deviceInfo, SubscribeInfo subscribeInfo) {
        Log.d(TAG, "matchSubcribeInfo: ");
        if (deviceInfo == null || subscribeInfo == null) {
            Log.e(TAG, "matchSubcribeInfo: input has null");
            return false;
        }
        // A subscription for MLINK_ALL_STATUS passes this test even when the device lists no
        // capabilities or lacks it; any other capability must appear in the device's list.
        if (deviceInfo.getCapabilityList() == null
                || !deviceInfo.getCapabilityList().contains(subscribeInfo.getCapability())) {
            if (subscribeInfo.getCapability() != Capability.MLINK_ALL_STATUS) {
                Log.i(TAG, "not match capability");
                return false;
            } else {
                Log.i(TAG, "magiclink all status");
            }
        }
        // Same-account subscriptions also require the advertised account hash to equal the local
        // short user id hash from UniBleUtils.
        if (subscribeInfo.isSameAccount()) {
            if (!deviceInfo.getHwAccountHash().equals(UniBleUtils.getShortUserIdHash())) {
                Log.d(TAG, "not match account");
                return false;
            }
        }
        return true;
    }

    static boolean matchPublishInfo(DeviceInfo deviceInfo, PublishInfo publishInfo) {
        Log.d(TAG, "matchPublishInfo: ");
        if (deviceInfo == null || publishInfo == null) {
            Log.e(TAG, "matchPublishInfo: input has null");
            return false;
        }
        if (!deviceInfo.getCapabilityList().contains(publishInfo.getCapability())) {
            Log.d(TAG, "not match capability");
            return false;
        }
        // An advertised account hash of "0000" matches any local account; any other value must
        // equal the local short hash.
        if (!"0000".equals(deviceInfo.getHwAccountHash())) {
            if (!deviceInfo.getHwAccountHash().equals(UniBleUtils.getShortUserIdHash())) {
                Log.d(TAG, "not match account");
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a hex string from the standard-UUID service data followed by the manufacturer data,
     * so two scan records with the same payload bytes give the same key.
     */
    static String generateRecvMessageKey(ScanRecord scanRecord) {
        byte[] bleAdv = scanRecord.getServiceData(UniBleConstants.PARCEL_UUID_CLOSERANGE);
        byte[] bleMsd = getManufacturerData(scanRecord);
        return UniBleUtils.bytesToHexString(UniBleUtils.jointByteArrays(bleAdv, bleMsd));
    }

    /**
     * Each capability sets the bit at its ordinal in the first byte, and the second byte is always
     * 0. The compound |= narrows to byte, so ordinals 8 to 31 leave no bit. Example: ordinals 1
     * and 3 give {0x0A, 0x00}.
     */
    static byte[] getCapabilityFromList(List<Capability> capabilities) {
        byte bussiness = 0;
        for (Capability capability : capabilities) {
            Log.d(TAG, "getCapabilityFromList: " + capability.name());
            bussiness |= 0x01 << capability.ordinal();
        }
        return new byte[] {bussiness, 0};
    }

    /**
     * The business byte is always 5, and the extension starts at 0x10 (BIT_CUST_DATA_TYPE).
     * novaShare adds BIT_CON, and only novaShare together with con adds BIT_WAKE_UP. Example:
     * novaShare and con give {0x05, 0x91}, while con alone gives {0x05, 0x10}.
     */
    static byte[] getBussinessBytes(boolean novaShare, boolean con) {
        byte base = 5;
        byte extension = 16;
        if (novaShare) {
            extension |= BIT_CON;
            if (con) {
                extension |= BIT_WAKE_UP;
            }
        }
        return new byte[] {base, extension};
    }

    static List<Capability> getCapabilityFromBytes(byte[] bytes) {
        Log.d(TAG, "getCapabilityFromBytes: " + UniBleUtils.bytesToHexString(bytes));
        List<Capability> capabilities = new ArrayList<>();
        // Only bytes[0] is read, with bit i giving Capability.values()[i]; the second capability
        // byte is ignored. Example: 0x0A yields ordinals 1 and 3.
        for (int i = 0; i < 8; i++) {
            if (i < Capability.values().length) {
                // The byte is masked to its unsigned value, so the result is non-negative and
                // % 2 yields bit i even when bit 7 is set. Only the first eight ordinals can be
                // decoded.
                if (((bytes[0] & 0xff) >>> i) % 2 == 1) {
                    capabilities.add(Capability.values()[i]);
                }
            }
        }

        // An empty result, such as from a zero first byte, is reported as a business-name error
        // when a reporter exists, and the empty list is still returned.
        if (capabilities.isEmpty()) {
            if (mReportConstructErrorType != null) {
                mReportConstructErrorType.reportBleBroadcastFailed(
                    ReportEvent.BleBroadcastFailed.ERROR_BUSSINESS_NAME.getErrorCode(), TAG);
            }
        }
        return capabilities;
    }

    /**
     * Magic-link decoding: bit 0 of the first byte clear gives MLINK_BIND and set gives MLINK_NET.
     * This mirrors getCapabilityFromList(capabilities, true), which writes 0x00 for bind and 0x01
     * for net.
     */
    static List<Capability> getCapabilityFromBytes(byte[] bytes, boolean isMagicLink) {
        if (!isMagicLink) {
            Log.i(TAG, "getCapabilityFromBytes: not magiclink");
            return getCapabilityFromBytes(bytes);
        }
        Log.d(TAG, "getCapabilityFromBytes: " + UniBleUtils.bytesToHexString(bytes));
        List<Capability> capabilities = new ArrayList<>();
        if ((bytes[0] & 0x01) == 0) {
            capabilities.add(Capability.MLINK_BIND);
        } else {
            capabilities.add(Capability.MLINK_NET);
        }

        if (capabilities.isEmpty()) {
            if (mReportConstructErrorType != null) {
                mReportConstructErrorType.reportBleBroadcastFailed(
                    ReportEvent.BleBroadcastFailed.ERROR_BUSSINESS_NAME.getErrorCode(), TAG);
            }
        }
        return capabilities;
    }

    static Optional<DeviceInfo> getDistributedDeviceInfo(ScanRecord scanRecord) {
        // Joins the standard-UUID service data with the first non-empty manufacturer data and
        // decodes the result in the distributed layout.
        byte[] serviceData = scanRecord.getServiceData(UniBleConstants.PARCEL_UUID_CLOSERANGE);
        byte[] msd = getManufacturerData(scanRecord);
        byte[] data = UniBleUtils.jointByteArrays(serviceData, msd);
        return getDeviceInfoFromReceiveData(data);
    }

    static Optional<DeviceInfo> getMagicLinkDeviceInfo(ScanRecord scanRecord) {
        // Same join as getDistributedDeviceInfo, but using the Honor-UUID service data and the
        // magic-link decoder.
        byte[] serviceData = scanRecord.getServiceData(UniBleConstants.HONOR_PARCEL_UUID_CLOSERANGE);
        byte[] msd = getManufacturerData(scanRecord);
        byte[] data = UniBleUtils.jointByteArrays(serviceData, msd);
        return getDeviceInfoFromReceiveData(data, true);
    }

    static Optional<DeviceInfo> getMagicLinkNearDeviceInfo(ScanRecord scanRecord, BluetoothDevice bluetoothDevice) {
        byte[] serviceData = scanRecord.getServiceData(UniBleConstants.HONOR_PARCEL_UUID_CLOSERANGE);
        // Needs at least three bytes. Bytes from offset 3 onward are parsed as near-discovery
        // fields, and the device's Bluetooth address becomes a MAGICLINK_BLE connect address.
        if (serviceData == null || serviceData.length < NEAR_DISCOVERY_LEN_FILTER + 1) {
            Log.e(TAG, "getMagicLinkNearDeviceInfo: service data is too short");
            return Optional.empty();
        }
        DeviceInfo.Builder builder = new DeviceInfo.Builder();
        builder.addConnectAddr(new ConnectAddr(ConnectType.MAGICLINK_BLE, bluetoothDevice.getAddress()));
        return getDeviceInfoFromBleExtendValue(
                Arrays.copyOfRange(serviceData, NEAR_DISCOVERY_LEN_FILTER + 1, serviceData.length), builder);
    }

    static byte getMsgType(ScanRecord scanRecord) {
        byte[] serviceData = scanRecord.getServiceData(UniBleConstants.HONOR_PARCEL_UUID_CLOSERANGE);

        // Returns byte 1 of the Honor-UUID service data, the same slot getMLinkFilterData fills
        // with the advertisement type; missing data or data under three bytes gives -1.
        if (serviceData == null || serviceData.length < 3) {
            return -1;
        }

        return serviceData[MLINK_POS_ADV_TYPE];
    }

    static Optional<DeviceInfo> getNearDiscoveryDeviceInfo(ScanRecord scanRecord,
                                                           BluetoothDevice bluetoothDevice) {

        // Any service data under the Alipay UUID short-circuits decoding: only the name, the
        // Bluetooth type and UniBleUtils.shaEncrypt of the address are filled in, and the result
        // is never empty.
        if (scanRecord.getServiceData(UniBleConstants.ALI_PAY_PARCEL_UUID_CLOSERANGE) != null) {
            Log.e(TAG, "getNearDiscoveryDeviceInfo: is alipay uuid ");
           DeviceInfo.Builder builder = new DeviceInfo.Builder();
           builder.setDeviceName(bluetoothDevice.getName());
 
           builder.setNearDiscoveryDeviceType(bluetoothDevice.getType());
           builder.setDeviceIdHash(UniBleUtils.shaEncrypt(bluetoothDevice.getAddress()));
           return Optional.of(builder.build());
        }

        byte[] serviceData = scanRecord.getServiceData(UniBleConstants.PARCEL_UUID_CLOSERANGE);
        // Otherwise this needs at least three bytes of standard-UUID service data; the first three
        // are header bytes and the rest goes to parseExtendValue.
        if (serviceData == null || serviceData.length < NEAR_DISCOVERY_LEN_FILTER + 1) {
            Log.e(TAG, "getNearDiscoveryDeviceInfo: service data is too short");
            return Optional.empty();
        }
        Log.e(TAG, "getNearDiscoveryDeviceInfo: serviceData is " +  UniBleUtils.bytesToHexString(serviceData));
        byte version = serviceData[VERSION_POS];
        byte business = serviceData[POS_BUSSINESS];
        byte business_extension = serviceData[POS_BUSSINESS_EXTENSION];

        DeviceInfo.Builder builder = new DeviceInfo.Builder();
        builder.setDeviceName(bluetoothDevice.getName());

        builder.setNearDiscoveryDeviceType(bluetoothDevice.getType());
        builder.setDeviceIdHash(UniBleUtils.shaEncrypt(bluetoothDevice.getAddress()));
        // Extend fields start at offset 3, after the version, business and business-extension
        // bytes.
        byte[] extendValue = Arrays.copyOfRange(serviceData, NEAR_DISCOVERY_LEN_FILTER + 1, serviceData.length);

        Log.e(TAG, "getNearDiscoveryDeviceInfo: extendData is " +  UniBleUtils.bytesToHexString(extendValue));
        return getDeviceInfoFromExtendValue(extendValue, builder);
    }

    /**
     * Magic-link encoding yields one byte: 0x00 when MLINK_BIND is present (it wins if both are),
     * 0x01 for MLINK_NET, and otherwise 0xFF, which getCapabilityFromBytes(bytes, true) reads back
     * as MLINK_NET because bit 0 is set.
     */
    static byte[] getCapabilityFromList(List<Capability> capabilities, boolean isMagicLink) {
        if (!isMagicLink) {
            Log.i(TAG, "getCapabilityFromList: not magiclink");
            return getCapabilityFromList(capabilities);
        }

        if (capabilities.contains(Capability.MLINK_BIND)) {
            return new byte[] {MLINK_BIND};
        } else if (capabilities.contains(Capability.MLINK_NET)) {
            return new byte[] {MLINK_NET};
        } else {
            return new byte[] {MLINK_ERROR_CAPABILITY};
        }
    }

    /**
     * capabilityBytes carries the service bits and bondBytes the bond byte. Bit 0 of the bond byte set gives
     * MLINK_BIND, clear gives MLINK_NET, so one of them is always added.
     */
    static List<Capability> getCapabilityFromBytes(byte[] capabilityBytes, byte[] bondBytes) {
        Log.d(TAG, "getCapabilityFromBytes: " + UniBleUtils.bytesToHexString(capabilityBytes));
        List<Capability> capabilities = new ArrayList<>();

        // Only the first capability byte is scanned: bit 1 gives CAST_PLUS, bit 2 DVKIT and bit 3
        // PC_COLLABORATION, and every other bit is ignored. Example: 0x0A with bond byte 0x01
        // gives CAST_PLUS, PC_COLLABORATION and MLINK_BIND.
        for (int i = 0; i < 8; i++) {
            if ((capabilityBytes[POS_VERSION] & (1 << i)) != 0) {
                switch (i) {
                    case 1:
                        capabilities.add(Capability.CAST_PLUS);
                        break;
                    case 2:
                        capabilities.add(Capability.DVKIT);
                        break;
                    case 3:
                        capabilities.add(Capability.PC_COLLABORATION);
                        break;
                    default:
                        break;
                }
            }
        }

        // processing capability bytes
        if ((bondBytes[0] & 0x01) == 1) {
            capabilities.add(Capability.MLINK_BIND);
        } else if ((bondBytes[0] & 0x01) == 0) {
            capabilities.add(Capability.MLINK_NET);
        }

        if (capabilities.isEmpty()) {
            if (mReportConstructErrorType != null) {
                mReportConstructErrorType.reportBleBroadcastFailed(
                    ReportEvent.BleBroadcastFailed.ERROR_BUSSINESS_NAME.getErrorCode(), TAG);
            }
        }
        return capabilities;
    }

    /**
     * Returns {0x00, 0x81}, a header of 0 followed by the publish advertisement type.
     */
    static byte[] getMLinkFilterData() {
        byte[] bytes = new byte[2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = 0;
        }
        bytes[MLINK_SIGN] = MLINK_HEADER;
        bytes[MLINK_POS_ADV_TYPE] = MLINK_ADV_TYPE_PUBLISH;

        return bytes;
    }

    /**
     * Returns {0x01, 0x01}, the near header followed by the near publish advertisement type.
     */
    static byte[] getMLinkNearFilterData() {
        byte[] bytes = new byte[2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = 0;
        }
        bytes[MLINK_SIGN] = MLINK_NEAR_HEADER;
        bytes[MLINK_POS_ADV_TYPE] = MLINK_NEAR_ADV_TYPE_PUBLISH;

        return bytes;
    }

    /**
     * Returns {0x1E, 0xFF}: the header byte is compared only on bits 1 to 4, and the
     * advertisement-type byte on all bits.
     */
    static byte[] getMLinkFilterMask(boolean novaShare, int conn, boolean sameAccount, Capability capability) {
        byte[] bytes = new byte[2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = 0;
        }
        bytes[MLINK_SIGN] = (byte) 0x1E;
        bytes[MLINK_POS_ADV_TYPE] = (byte) 0xFF;

        return bytes;
    }

    /**
     * Near-discovery filter data is {0x00, 0x01}. getNDFilterMask marks byte 1 for comparison only
     * when withCrc is true; otherwise its mask has no bits set.
     */
    static byte[] getNDFilterData() {
        Log.e(TAG, "getNDFilterData");
        byte[] bytes = new byte[2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = 0;
        }
        bytes[1] = 1;
        return bytes;
    }

    static byte[] getNDFilterMask(boolean withCrc) {
        Log.d(TAG, "getNDFilterMask ");
        byte[] bytes = new byte[2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = 0;
        }
        if (withCrc) {
            bytes[1] = (byte) 0xFF;
        }
        return  bytes;
    }
    /**
     * Builds seven bytes of filter data in the distributed layout. Business is 5, and the
     * extension is 0x11, or 0x91 with BIT_CON when conn is non-zero. The local short user id hash
     * goes at bytes 3 and 4 when UniBleUtils.checkBytes accepts it, and those bytes stay zero
     * otherwise. Both capability bytes are 0xFF.
     */
    static byte[] getFilterData(int conn) {
        byte[] bytes = new byte[7];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = 0;
        }
        bytes[POS_BUSSINESS] = 5;
        byte base = 17;
        if (conn != 0) {
            base |= BIT_CON;
        }
        bytes[POS_BUSSINESS_EXTENSION] = base;
        byte[] userIdHashBytes = UniBleUtils.getShortUserIdHashBytes();
        if (UniBleUtils.checkBytes(userIdHashBytes)) {
            System.arraycopy(userIdHashBytes, 0, bytes, POS_USER_ID_HASH, LEN_USER_ID_HASH);
        }

        bytes[POS_CAPABLITY] = (byte) 0xFF;
        bytes[POS_CAPABLITY + 1] = (byte) 0xFF;
        return bytes;
    }

    /**
     * Mask for getFilterData. Byte 1 is compared fully. Byte 2 always compares 0x10, adds bit 0
     * when novashare is false and adds bit 7 when con is not -1. The hash bytes are compared only
     * for sameAccount. Byte 5 compares just the bit of the wanted capability, which the 0xFF data
     * byte always has set. Example: novashare false, con 0, sameAccount true and ordinal 2 give
     * {0, 0xFF, 0x91, 0xFF, 0xFF, 0x04, 0}.
     */
    static byte[] getFilterMask(boolean novashare, int con,
        boolean sameAccount, Capability capability) {
        byte[] bytes = new byte[7];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = 0;
        }
        bytes[POS_BUSSINESS] = (byte) 0xFF;
        byte base = 16;
        if (!novashare) {
            base |= BIT_WAKE_UP;
        }
        if (con != -1) {
            base |= BIT_CON;
        }
        bytes[POS_BUSSINESS_EXTENSION] = base;
        if (sameAccount) {
            byte[] fullByte = {(byte) 0xFF, (byte) 0xFF};
            System.arraycopy(fullByte, 0, bytes, POS_USER_ID_HASH, LEN_USER_ID_HASH);
        }
        // 1 << ordinal is narrowed to byte, so ordinals 8 to 31 give a zero mask byte.
        bytes[POS_CAPABLITY] = (byte) (1 << capability.ordinal());
        return bytes;
    }

    /**
     * Tries each id in BleApi.VALID_ID_SET in the set's iteration order and returns the first
     * non-empty data. If none has data, the result is whatever the last lookup returned, null or
     * empty, and a null scan record gives null.
     */
    private static byte[] getManufacturerData(ScanRecord scanRecord) {
        byte[] result = null;
        if (scanRecord == null) {
            return result;
        }
        for (Integer i : BleApi.VALID_ID_SET) {
            result = scanRecord.getManufacturerSpecificData(i.intValue());
            if (result != null && result.length > 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Hands the cursor to parseBleNearExtendValue until it passes the end; a -1 discards
     * everything parsed so far and yields empty.
     */
    static Optional<DeviceInfo> getDeviceInfoFromBleExtendValue(byte[] bleExtendValue, DeviceInfo.Builder builder) {
        int pos = 0;
        while (pos < bleExtendValue.length) {
            pos = parseBleNearExtendValue(pos, bleExtendValue, builder);
            if (pos == -1) {
                Log.e(TAG, "parseBleNearExtendValue error return null");
                return Optional.empty();
            }
        }
        return Optional.of(builder.build());
    }

    /**
     * Same loop as getDeviceInfoFromBleExtendValue, but using parseExtendValue.
     */
    static Optional<DeviceInfo> getDeviceInfoFromExtendValue(byte[] bleExtendValue, DeviceInfo.Builder builder) {
        int pos = 0;
        while (pos < bleExtendValue.length) {
            pos = parseExtendValue(pos, bleExtendValue, builder);
            if (pos == -1) {
                Log.e(TAG, "parseExtendValue error return null");
                return Optional.empty();
            }
        }
        return Optional.of(builder.build());
    }

    /**
     * Reads one field at pos: a type byte, then a value sized by BleNearDiscoveryField.getLength.
     * It returns the offset of the next field, or -1 on an IllegalArgumentException or an
     * out-of-range index. Field types without a case count as a bare type byte and advance one
     * byte.
     */
    private static int parseBleNearExtendValue(int pos, byte[] data, DeviceInfo.Builder builder) {
        int skipCount = 0;
        try {
            BleNearDiscoveryField type = BleNearDiscoveryField.getTypeByByte(data[pos]);
            switch (type) {
                case SUB_MODEL_ID:
                    skipCount = type.getLength();
                    // Stored as the signed decimal text of one byte, so 0x12 gives "18" and 0x90
                    // gives "-112".
                    byte[] value = {data[pos + 1]};

                    builder.setSubProductId(String.valueOf(value[0]));
                    LogUtil.d(TAG, "getNearDiscoveryDeviceInfo: subProductId： " + String.valueOf(value[0]));
                    break;
                case NEW_MODEL_ID:
                    skipCount = type.getLength();
                    // Arrays.copyOfRange pads with zero bytes instead of throwing when the field
                    // runs past the end of data, so a short value decodes with trailing NUL
                    // characters.
                    byte[] valueBytes = Arrays.copyOfRange(data, pos + 1, pos + skipCount + 1);
                    builder.setProductId(new String(valueBytes, StandardCharsets.UTF_8));
                    LogUtil.d(TAG, "getNearDiscoveryDeviceInfo: ProductId： " + new String(valueBytes,
                            StandardCharsets.UTF_8));
                    break;
                case MACRO_ADV_POWER:
                    LogUtil.d(TAG, "getNearDiscoveryDeviceInfo: type： " + type);
                    skipCount = type.getLength();
                    byte advPower = data[pos + 1];
                    builder.setMacroAdvPower(advPower);
                    break;
                case CUST_DATA:
                    LogUtil.d(TAG, "getNearDiscoveryDeviceInfo: type： " + type);
                    // Custom data takes every remaining byte, so the returned offset is
                    // data.length and the caller's loop stops after this field. Inside it, each
                    // entry is a type byte, a length byte and that many value bytes.
                    byte[] valueDatas = Arrays.copyOfRange(data, pos + 1, data.length);
                    skipCount = valueDatas.length;
                    int index = 0;
                    while (index < valueDatas.length) {
                        UniBleDataType currentType = UniBleDataType.fromByte(valueDatas[index]);
                        byte currentLen;
                        switch (currentType) {
                            case DEVICE_STATE: {
                                currentLen = valueDatas[index + 1];
                                byte[] deviceStateBytes = Arrays.copyOfRange(valueDatas, index + 2, currentLen + 2 + index);
                                builder.setDeviceSate(UniBleUtils.bytesToHexString(deviceStateBytes));
                                LogUtil.d(TAG, "getNearDiscoveryDeviceInfo: DEVICE_STATE" +  String.valueOf(deviceStateBytes[0]));
                                break;
                            }
                            case DEVICE_IDENTITY: {
                                currentLen = valueDatas[index + 1];
                                byte[] subBytes = Arrays.copyOfRange(valueDatas, index + 2, currentLen + 2 + index);
                                builder.setDeviceIdentity(UniBleUtils.bytesToHexString(subBytes));
                                LogUtil.d(TAG, "getNearDiscoveryDeviceInfo: DEVICE_IDENTITY " +  UniBleUtils.bytesToHexString(subBytes));
                                break;
                            }
                            default:
                                currentLen = 0;
                                break;
                        }
                        // Moves past the type byte, the length byte and the value; a DEVICE_STATE
                        // entry of length 1 advances three bytes. Other types set currentLen to 0
                        // and advance only two bytes.
                        index += currentLen + 1 + 1;
                    }
                    break;
                default:
                    break;
            }
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            Log.e(TAG, "parseExtendValue index is  " +
                    pos + " exception is " + e.getLocalizedMessage());
            return -1;
        }
        // The offset moves one byte for the type plus skipCount for the value.
        return pos + skipCount + 1;
    }

    /**
     * Works like parseBleNearExtendValue, but every field has the size from getLength. One-byte
     * fields are read into value, leaving valueBytes null; longer ones are copied into valueBytes,
     * leaving value at -1. Example: a 3-byte field at pos 4 takes bytes 5 to 7 and returns 8.
     */
    private static int parseExtendValue(int pos, byte[] data, DeviceInfo.Builder builder) {
        try {
            BleNearDiscoveryField type = BleNearDiscoveryField.getTypeByByte(data[pos]);
            int valueLength = type.getLength();
            byte value = -1;
            byte[] valueBytes = null;

            if (valueLength == 1) {
                value = data[pos + 1];
            } else {
                valueBytes = Arrays.copyOfRange(data, pos + 1, pos + valueLength + 1);
            }
            switch (type) {
                case MODEL_ID:
                    builder.setModelId(valueBytes);
                    break;
                case NEW_MODEL_ID:
                    builder.setNewModelId(valueBytes);
                    break;
                case DEVICE_ICON:
                    builder.setDeviceIcon(valueBytes);
                    break;
                case SUB_MODEL_ID:
                    builder.setSubModeId(value);
                    break;
                case CUST_DATA:
                    builder.setmCustData(valueBytes);
                    break;
                case PAIRED_DEVICE_ID:
                    builder.setPairedDeviceId(valueBytes);
                    break;
                case PAIRED_DEVICE_NUM:
                    builder.setPairedDeviceNum(value);
                    break;
                case CONNECTED_DEVICE_NUM:
                    builder.setConnectedDeviceNum(value);
                    break;
                case MAX_CONNECT_NUM:
                    builder.setMaxConnectNum(value);
                    break;
                case MAX_PAIRED_NUM:
                    builder.setMaxPairedNum(value);
                    break;
                case DUAL_MODE_DEVICE_CODE:
                    builder.setDualModeDeviceCode(valueBytes);
                    break;
                case TOTAL_BATTERY:
                    builder.setTotalBattery(value);
                    break;
                case LEFT_EAR_BATTERY:
                    builder.setLeftEarBattery(value);
                    break;
                case RIGHT_EAR_BATTERY:
                    builder.setRightEarBattery(value);
                    break;
                case CHARGING_BOX_POWER:
                    builder.setChargingBoxPower(value);
                    break;
                case BLUETOOTH_BASIC_FEATURES:
                    builder.setBthBasicFeatures(value);
                    break;
                case BROADCAST_SEQUENCE_NUM:
                    builder.setBroadCastSeqNum(value);
                    break;
                case I_CONNECT:
                    builder.setIconnect(value);
                    break;
                case RSSI:
                    builder.setRssi(value);
                    break;
                case MACRO_ADV_POWER:
                    builder.setMacroAdvPower(value);
                    break;
                // Types without a case are still skipped by their declared length, so later fields
                // stay aligned.
                default:
                    break;
            }
            return pos + valueLength + 1;
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            Log.e(TAG, "parseExtendValue index is  " +
                pos + " exception is " + e.getLocalizedMessage());
            return -1;
        }
    }

    /**
     * Distributed layout: the account hash comes from bytes 3 and 4 as hex, the capabilities from
     * bytes 5 and 6, then TLVs run from POS_TLV to the end. Payloads under seven bytes give empty,
     * and bytes 0 to 2 are not read here.
     */
    private static Optional<DeviceInfo> getDeviceInfoFromReceiveData(byte[] data) {
        if (data.length < POS_TLV) {
            return Optional.empty();
        }

        byte[] hashBytes = Arrays.copyOfRange(data, POS_USER_ID_HASH, POS_CAPABLITY);
        byte[] capabilityBytes = Arrays.copyOfRange(data, POS_CAPABLITY, POS_CAPABLITY + LEN_CAPABLITY);

        DeviceInfo.Builder builder = new DeviceInfo.Builder();
        builder.setHwAccountHash(UniBleUtils.bytesToHexString(hashBytes));
        builder.setCapabilityList(getCapabilityFromBytes(capabilityBytes));
        int pos = POS_TLV;
        // Each step moves at least two bytes (a header plus a value of length 1 to 15) or jumps to
        // data.length, so the loop always ends.
        while (pos < data.length) {
            pos = parseRecvData(data, pos, builder);
        }
        return Optional.of(builder.build());
    }

    /**
     * Magic-link layout: capability bytes at 2 and 3, the packet type at 4, the bond byte at 5,
     * and TLVs from offset 6.
     */
    private static Optional<DeviceInfo> getDeviceInfoFromReceiveData(byte[] data, boolean isMagicLink) {
        if (!isMagicLink) {
            Log.i(TAG, "getDeviceInfoFromReceiveData: not magiclink");
            return getDeviceInfoFromReceiveData(data);
        }

        if (data.length < MAGIC_LINK_LEN_FILTER) {
            return Optional.empty();
        }

        byte[] capabilityBytes = Arrays.copyOfRange(data, POS_USER_ID_HASH - LEN_DEVICE_TYPE,
                POS_CAPABLITY - LEN_DEVICE_TYPE);
        byte[] pktType = Arrays.copyOfRange(data, POS_CAPABLITY - LEN_DEVICE_TYPE, POS_CAPABLITY);
        byte pktTypeByte = pktType[0];
        byte[] bondBytes = Arrays.copyOfRange(data, POS_CAPABLITY, POS_CAPABLITY_EXTENSION);
        DeviceInfo.Builder builder = new DeviceInfo.Builder();
        builder.setCapabilityList(getCapabilityFromBytes(capabilityBytes, bondBytes));
        builder.setDeviceType(DeviceType.MAGIC_LINK_DEV);
        // The packet type is also passed to every TLV step, where it chooses the connect-address
        // kind for BR_MAC.
        builder.setNetProtocolType(pktTypeByte);
        int pos = DISTUIBUTED_LEN_FILTER - 1;
        while (pos < data.length) {
            pos = parseRecvData(data, pos, builder, true, pktTypeByte);
        }
        return Optional.of(builder.build());
    }

    /**
     * Decodes one TLV at index into builder and returns the next header offset, or data.length to
     * stop. Example: header 0x32 at index 7 gives type UniBleDataType.fromByte(3) with value bytes
     * 8 and 9, and returns 10.
     */
    private static int parseRecvData(byte[] data, int index, DeviceInfo.Builder builder) {
        UniBleDataType currentType = UniBleDataType.fromByte((byte) ((data[index] & 0xf0) >>> 4));
        int currentLen = (byte) (data[index] & 0x0f);
        // A name with length 0 runs until the next 0 byte.
        if (currentType == UniBleDataType.DEVICE_NAME && currentLen == 0) {
            currentLen = getDeviceNameLength(data, index);
        }

        // a zero length (no terminator found) or a value past the end stops parsing
        if (currentLen == 0 || (currentLen > data.length - index - 1)) {
            return data.length;
        }

        byte[] currentValueBytes = new byte[currentLen];
        System.arraycopy(data, index + 1, currentValueBytes, 0, currentLen);
        Log.d(TAG, "length: " + currentLen + " type: " + currentType.name() + " "
                + UniBleUtils.bytesToHexString(currentValueBytes));
        switch (currentType) {
            case DEVICE_ID_HASH:
                builder.setDeviceIdHash(UniBleUtils.bytesToHexString(currentValueBytes));
                break;
            case DEVICE_TYPE:
                builder.setDeviceType(DeviceType.fromByte(currentValueBytes[0]));
                break;
            case DEVICE_NAME:
                builder.setDeviceName(new String(currentValueBytes, StandardCharsets.UTF_8));
                break;
            case BR_MAC:
                // An empty string from bytesToMac adds no connect address.
                String brMac = UniBleUtils.bytesToMac(currentValueBytes);
                if (!brMac.isEmpty()) {
                    builder.addConnectAddr(new ConnectAddr(ConnectType.BR, brMac));
                }
                break;
            case CUST:
                // The first value byte names the capability by ordinal and the rest is its custom
                // data; for example, {2, 0xAA, 0xBB} stores {0xAA, 0xBB} under
                // Capability.values()[2]. Out-of-range ordinals, including negative bytes, are
                // dropped, but the cursor still advances.
                if (currentValueBytes[0] >= 0 && currentValueBytes[0] < Capability.values().length) {
                    builder.addCustData(Capability.values()[currentValueBytes[0]],
                        Arrays.copyOfRange(currentValueBytes, 1, currentLen));
                }
                break;
            default:
                break;
        }

        index += 1 + currentLen;
        return index;
    }

    private static int parseRecvData(byte[] data, int index, DeviceInfo.Builder builder,
                                     boolean isMagicLink, byte pktType) {
        if (!isMagicLink) {
            Log.i(TAG, "parseRecvData: not magiclink");
            return parseRecvData(data, index, builder);
        }

        UniBleDataType currentType = UniBleDataType.fromByte((byte) ((data[index] & 0xf0) >>> 4));
        int currentLen = (byte) (data[index] & 0x0f);
        if (currentType == UniBleDataType.DEVICE_NAME && currentLen == 0) {
            currentLen = getDeviceNameLength(data, index);
        }

        // a zero length (no terminator found) or a value past the end stops parsing
        if (currentLen == 0 || (currentLen > data.length - index - 1)) {
            return data.length;
        }

        byte[] currentValueBytes = new byte[currentLen];
        System.arraycopy(data, index + 1, currentValueBytes, 0, currentLen);
        // BR_MAC is logged further down through CommonUtils.toSecureStringMAC rather than as raw
        // hex.
        if (currentType != UniBleDataType.BR_MAC) {
            Log.d(TAG, "length: " + currentLen + " type: " + currentType.name() + " "
                    + UniBleUtils.bytesToHexString(currentValueBytes));
        }
        switch (currentType) {
            case DEVICE_ID_HASH:
                // Here the hash bytes are taken as UTF-8 text, whereas the distributed decoder
                // stores them as hex.
                builder.setDeviceIdHash(new String(currentValueBytes, StandardCharsets.UTF_8));
                break;
            case DEVICE_TYPE:
                builder.setDeviceType(DeviceType.fromByte(currentValueBytes[0]));
                break;
            case DEVICE_NAME:
                String deviceName;
                // Names over six bytes are dropped, but the cursor still moves past them. A 6-byte
                // value ending in 0 is the shortened form written by assemblePublishName(...,
                // true), and its first five bytes get "..." appended.
                if (currentLen > 6) {
                    Log.e(TAG, "device name too long");
                    break;
                } else if (currentLen == 6
                        && currentValueBytes[6 - 1] == (byte) 0x00) {
                    byte[] deviceNameBytes = new byte[6 - 1];
                    System.arraycopy(currentValueBytes, 0, deviceNameBytes, 0, 6 - 1);
                    deviceName = new String(deviceNameBytes, StandardCharsets.UTF_8) + "...";
                } else {
                    deviceName = new String(currentValueBytes, StandardCharsets.UTF_8);
                }
                builder.setDeviceName(deviceName);
                break;
            case BR_MAC:
                String brMac = UniBleUtils.bytesToMac(currentValueBytes);
                Log.d(TAG, "length: " + currentLen + " type: " + currentType.name() + " "
                        + CommonUtils.toSecureStringMAC(brMac));
                // MLINK_PROTOCOL_PROXY gives a MAGICLINK_BLE_PROXY address and
                // MLINK_PROTOCOL_LIGHT gives MAGICLINK_BLE; any other packet type stores no
                // address.
                if (pktType == MLINK_PROTOCOL_PROXY && !brMac.isEmpty()) {
                    builder.addConnectAddr(new ConnectAddr(ConnectType.MAGICLINK_BLE_PROXY, brMac));
                }
                if (pktType == MLINK_PROTOCOL_LIGHT && !brMac.isEmpty()) {
                    builder.addConnectAddr(new ConnectAddr(ConnectType.MAGICLINK_BLE, brMac));
                }
                break;
            case CUST:
                if (currentValueBytes[0] >= 0 && currentValueBytes[0] < Capability.values().length) {
                    builder.addCustData(Capability.values()[currentValueBytes[0]],
                            Arrays.copyOfRange(currentValueBytes, 1, currentLen));
                }
                break;
            case PRODUCT_ID:
                // Under five bytes, the value is the whole product id with no sub id. Exactly five
                // splits into a 4-byte id and a 1-byte sub id. Longer values set nothing.
                if (currentLen < 5) {
                    builder.setProductId(new String(currentValueBytes, StandardCharsets.UTF_8));
                    break;
                } else if (currentLen == 5) {
                    byte[] productId = new byte[4];
                    byte[] productSubId = new byte[1];

                    System.arraycopy(currentValueBytes, 0, productId, 0, 4);
                    System.arraycopy(currentValueBytes, 4, productSubId, 0, 1);

                    builder.setProductId(new String(productId, StandardCharsets.UTF_8));
                    // Example: sub id 0x12 gives "18", 0x35 gives "5", and 0x50, which is in
                    // neither range, gives DEFAULT_SUBID.
                    if (productSubId[0] >= (byte) 0x0 && productSubId[0] <= (byte) 0x23) {
                        builder.setSubProductId(String.valueOf(productSubId[0]));
                    } else if (oldSubIdLower <= productSubId[0] && productSubId[0] <= oldSubIdUpper) {
                        builder.setSubProductId(new String(productSubId, StandardCharsets.UTF_8));
                    } else {
                        builder.setSubProductId(DEFAULT_SUBID);
                    }
                }
                break;
            case USER_ID:
                // The account hash must be exactly LEN_USER_ID_HASH bytes; other lengths are
                // logged and skipped, leaving any hash already set.
                if (currentLen != LEN_USER_ID_HASH) {
                    String testUserId = CommonHelpers.joinWithInt("length: ", currentLen, " error");
                    LogUtil.e(TAG, testUserId);
                    break;
                }
                byte[] hashBytes = new byte[currentLen];
                System.arraycopy(currentValueBytes, 0, hashBytes, 0, currentLen);
                builder.setHwAccountHash(UniBleUtils.bytesToHexString(hashBytes));
                break;
            default:
                break;
        }

        index += 1 + currentLen;
        return index;
    }

    /**
     * Counts the bytes between the header at index and the first 0 byte after it; for example, a
     * header at 10 and a 0 at 15 give 4. It returns 0 when there is no 0 byte or when one directly
     * follows the header, which makes the caller stop parsing. UTF-8 text contains a 0 byte only
     * for a NUL character, so the marker does not occur inside an ordinary name.
     */
    private static int getDeviceNameLength(byte[] data, int index) {
        for (int terminateIndex = index + 1; terminateIndex < data.length; terminateIndex++) {
            if (data[terminateIndex] == 0) {
                int len = terminateIndex - index - 1;
                TextBuilders.logInt("terminator exited, length=", len, TAG);
                return len;
            }
        }
        Log.e(TAG, "set length value is 0, but no terminator");
        return 0;
    }
}
