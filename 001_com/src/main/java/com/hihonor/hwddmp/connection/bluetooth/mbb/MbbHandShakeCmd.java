/*
 * Builds and parses the payloads of the Bluetooth handshake messages: link parameters,
 * authentication, available status, bonding, bond status, HiChain transport and auth type. Each
 * pack method joins hex TLV strings (tag, length in bytes, value) and passes the bytes to
 * MbbCommand.encode. Each resolve method turns a command's payload into hex, splits it with
 * MbbCommand.builderTlvMap and copies known tags into a result. In several resolvers, tag 127
 * marks a device error and gives null or a negative code. Bond and bond-status requests share a
 * per-peer bond id kept in shared preferences, so the id created for the first request is sent
 * again later.
 */
package com.hihonor.hwddmp.connection.bluetooth.mbb;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.hihonor.hwddmp.utils.HexUtils;
import com.hihonor.hwddmp.utils.LogUtil;
import com.hihonor.hwddmp.utils.SafetyUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import unnamed.DevicePredicate;
import unnamed.LoadedPrinterInfoConsumer;
import unnamed.TaskConsumer;

public class MbbHandShakeCmd {
    /**
     * Appended after all TLVs at the end of the authentication request and bond status request
     * payloads.
     */
    private static final String HONOR_HEALTH_APPID = "";

    private static final String TAG = "MbbHandShakeCmd";

    /**
     * Returned by getBluetoothAddressSDK23 when there is no default adapter or no address can be
     * read.
     */
    private static final String ERR_MAC_ADDRESS = "";

    /**
     * The link parameter query has an empty payload, so only the MbbCommand framing is sent.
     */
    public static MbbCommand packLinkParameterRequest() {
        return MbbCommand.encode(new byte[]{});
    }

    /**
     * Returns null for a null command, a TLV payload that cannot be parsed, or a response that
     * holds tag 127. Values are parsed outside the try, so a non-hex value in a numeric tag throws
     * NumberFormatException to the caller.
     */
    public static MbbDeviceLinkParam resolveLinkParameterResponse(MbbCommand command) {
        if (command == null) {
            LogUtil.e(TAG, "resolveLinkParameterResponse with parameter is not correct.");
            return null;
        }
        MbbDeviceLinkParam deviceLinkParams = new MbbDeviceLinkParam();
        String tlvOfHex = HexUtils.byteToHex(command.getPayload());
        Map<Integer, String> linkParameterMap;
        try {
            linkParameterMap = MbbCommand.builderTlvMap(tlvOfHex);
        } catch (Exception e) {
            LogUtil.e(TAG, "resolveLinkParameterResponse tlv resolve exception.");
            return null;
        }
        boolean returnErr = false;

        // Only entries accepted by DevicePredicate(4) are applied. Each tag sets its own field, so
        // the set's iteration order does not change the result.
        Set<Map.Entry<Integer, String>> returnSet = (Set<Map.Entry<Integer, String>>) linkParameterMap.entrySet().stream()
                .filter(new DevicePredicate(4))
                .collect(Collectors.toSet());
        for (Map.Entry<Integer, String> entry : returnSet) {
            switch (entry.getKey()) {
                case 1:
                    deviceLinkParams.setLinkProtoVer(Integer.parseInt(entry.getValue(), 16));
                    break;
                case 2:
                    deviceLinkParams.setMaxFrameSize(Integer.parseInt(entry.getValue(), 16));
                    break;
                case 3:
                    deviceLinkParams.setMtu(Integer.parseInt(entry.getValue(), 16));
                    break;
                case 4:
                    deviceLinkParams.setInterval(Integer.parseInt(entry.getValue(), 16));
                    break;
                case 5:
                    String linkProArgv = entry.getValue();
                    // Tag 5 must be exactly 36 hex chars. The first 4 (two bytes) are the auth
                    // version and the remaining 32 (16 bytes) are randA. For example, "0002" plus
                    // 32 random hex chars gives authVer 2. Any other length leaves both fields
                    // unset.
                    if (36 == linkProArgv.length()) {
                        deviceLinkParams.setAuthVer(Integer.parseInt(linkProArgv.substring(0, 4), 16));
                        deviceLinkParams.setRandA(linkProArgv.substring(4));
                    } else {
                        LogUtil.e(TAG, "resolveLinkParameterResponse error with 0x05.");
                    }
                    break;
                case 7:
                    // Only a value that parses to 1 marks HiChain as supported.
                    boolean supportHiChain = Integer.parseInt(entry.getValue()) == 1;
                    deviceLinkParams.setSupportHiChain(supportHiChain);
                    break;
                case 127:
                    // The flag is checked only after the loop, so fields set by other tags are
                    // dropped together with the object.
                    returnErr = true;
                    LogUtil.e(TAG, "resolveLinkParameterResponse device tell error code.");
                    break;
                default:
                    break;
            }
        }
        LogUtil.e(TAG, "resolveLinkParameterResponse Leave()");
        if (returnErr) {
            return null;
        }
        return deviceLinkParams;
    }

    /**
     * Returns tag 1 as a hex integer, or 0 when the payload cannot be parsed or tag 1 is absent.
     * The command must be non-null because its payload is read before any check.
     */
    public static int resolveLinkParameterReport(MbbCommand command) {
        String tlvOfHex = HexUtils.byteToHex(command.getPayload());
        Map<Integer, String> linkParameterMap = null;
        try {
            linkParameterMap = MbbCommand.builderTlvMap(tlvOfHex);
        } catch (Exception e) {
            LogUtil.e(TAG, "resolveLinkParameterReport tlv resolve exception.");
            return 0;
        }
        if (linkParameterMap.containsKey(1)) {
            return Integer.parseInt(linkParameterMap.get(1), 16);
        }
        return 0;
    }

    /**
     * Returns the tag 1 value still as a hex string. It returns an empty string for a null
     * command, a parse failure or a missing tag.
     */
    public static String resolveAuthenticResponse(MbbCommand command) {
        if (command == null) {
            LogUtil.e(TAG, "resolveAuthenticResponse with parameter is not correct.");
            return "";
        }
        Map<Integer, String> map = null;
        String tlvOfHex = HexUtils.byteToHex(command.getPayload());

        try {
            map = MbbCommand.builderTlvMap(tlvOfHex);
        } catch (Exception e) {
            LogUtil.e(TAG, "resolveAuthenticResponse tlv resolve exception.");
            return "";
        }
        if (map.containsKey(1)) {
            return map.get(1);
        } else {
            return "";
        }
    }

    public static MbbCommand packAuthenticRequest(int authVer, String authKey, String randomData) {
        // The length is half the hex string length, so a 32-char authKey is declared as 16 bytes.
        String value0x01 = HexUtils.intToHex(0x01) + HexUtils.intToHex(authKey.length() / 2) + authKey;
        // Tag 2 puts the auth version, as a two-byte uint16, ahead of the random data, so its
        // length adds 2. For example, 32 hex chars of randomData give 16 + 2 = 18. This is the
        // same layout that resolveLinkParameterResponse reads from tag 5.
        String value0x02 = HexUtils.intToHex(0x02) + HexUtils.intToHex(randomData.length() / 2 + 2) + HexUtils.intToUint16Hex(authVer) + randomData;
        // The payload starts with "0113", the same number as MSG_AUTH_REQ, then tags 1 and 2, then
        // the app id.
        String result = "0113" + value0x01 + value0x02 + HONOR_HEALTH_APPID;
        return MbbCommand.encode(HexUtils.hexToBytes(result));
    }

    /**
     * Like the link parameter query, this request has an empty payload.
     */
    public static MbbCommand packAvailableStatusRequest() {
        return MbbCommand.encode(new byte[]{});
    }

    /**
     * Tag 1 gives the status as a hex integer, and tag 127 gives its error code negated, so "05"
     * yields -5. With neither tag, or with a null or unparsable command, the result stays -1. If
     * both tags appear, the one visited last in the map's iteration order wins.
     */
    public static int resolveAvailableStatusResponse(MbbCommand command) {
        int result = -1;
        if (command == null) {
            LogUtil.e(TAG, "resolveAvailableStatusResponse with parameter is not correct.");
            return result;
        }
        Map<Integer, String> map = null;
        String tlvOfHex = HexUtils.byteToHex(command.getPayload());
        try {
            map = MbbCommand.builderTlvMap(tlvOfHex);
        } catch (Exception e) {
            LogUtil.e(TAG, "resolveAvailableStatusResponse tlv resolve exception.");
            return result;
        }
        for (Integer keys : map.keySet()) {
            switch (keys) {
                case 1:
                    LogUtil.e(TAG, "resolveAvailableStatusResponse get connect status.");
                    result = Integer.parseInt(map.get(keys), 16);
                    break;
                case 127:
                    LogUtil.e(TAG, "resolveAvailableStatusResponse get error code.");
                    result = -Integer.parseInt(map.get(keys), 16);
                    break;
                default:
                    LogUtil.e(TAG, "resolveAvailableStatusResponse unsupport");
                    break;
            }
        }
        return result;
    }

    /**
     * @return the peer's answer to a bond request (1 bonds), the negated error code on an error
     *     answer, or -1 when there is none
     */
    public static int resolveBondResponse(MbbCommand command) {
        return resolveAvailableStatusResponse(command);
    }

    /**
     * Appends tags in order 1, 3, 5, 6, 7: an empty tag 1, tag 3 as the mode with one byte 0, tag
     * 5 as the bond id, and tags 6 and 7 as the key and IV derived from the peer's address. device
     * must be non-null, because getDeviceIdentity reads its address.
     */
    public static MbbCommand packBondRequest(Context context, BluetoothDevice device) {
        String outerLoopData = "";
        String value0x01 = HexUtils.intToHex(0x01) + HexUtils.intToHex(0x00);
        String mode = HexUtils.intToHex(0x03) + HexUtils.intToHex(0x01) + HexUtils.intToHex(0x00);
        String bondId = getDeviceIdentity(6, device, context);
        String bondIdHex = HexUtils.stringToHex(bondId);
        // The length is fixed at 6, matching the six characters requested from getDeviceIdentity.
        String value0x05 = HexUtils.intToHex(0x05) + HexUtils.intToHex(6) + bondIdHex;
        String deviceAddr = "";
        if (device == null) {
            deviceAddr = "";
        } else {
            deviceAddr = device.getAddress();
        }
        String inputData = deviceAddr;
        // A fresh 16-byte IV is requested for key derivation. When it is null, the key is derived
        // without one and no tag 7 is sent.
        byte[] randIV = getV2RandIV();
        String key;
        String value0x06 = "";

        String value0x07 = "";
        if (randIV != null) {
            key = SafetyUtils.createKey(context, inputData, randIV);
            LogUtil.d(TAG, "packBondRequest Encrypt Key created.");
            // The key must be longer than 64 chars before it is split. A 96-char key yields tag 6
            // of 32 bytes and tag 7 of 16 bytes. A null or shorter key leaves both tags out.
            if (null != key && key.length() > 64) {
                LogUtil.i(TAG, "packBondRequest Start to construct key info.");
                // key string: the first 32 hex chars are the IV, the rest is the key
                String innerLoopKey = key.substring(32, key.length());
                value0x06 = HexUtils.intToHex(0x06) + HexUtils.intToHex(innerLoopKey.length() / 2) + innerLoopKey;
                LogUtil.i(TAG, "packBondRequest Start to construct iv info.");
                String innerLoopIV = key.substring(0, 32);
                value0x07 = HexUtils.intToHex(0x07) + HexUtils.intToHex(innerLoopIV.length() / 2) + innerLoopIV;
            } else {
                LogUtil.e(TAG, "packBondRequest key = null.");
            }
        } else {
            LogUtil.e(TAG, "packBondRequest Do not get randIV.");
            // Without an IV, the whole key string goes into tag 6 and tag 7 stays empty.
            key = SafetyUtils.createKey(context, inputData, null);
            value0x06 = HexUtils.intToHex(0x06) + HexUtils.intToHex(key.length() / 2) + key;
        }
        // Tags are appended in ascending order, and an empty value string leaves its tag out of
        // the payload.
        String result = new StringBuilder().append(value0x01).append(mode).append(value0x05).append(value0x06).append(value0x07).append(outerLoopData).toString();
        return MbbCommand.encode(HexUtils.hexToBytes(result));
    }

    /**
     * Returns 16 random bytes, or null when the algorithm is unavailable or the call yields
     * nothing. On null, packBondRequest takes its no-IV path.
     */
    private static byte[] getV2RandIV() {
        byte[] iv;
        try {
            iv = SafetyUtils.generateRandomBytes(16);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.i(TAG, new String[] {"getV2RandIV generateRandomBytes exception with info = " + e.getMessage()});
            return null;
        }
        if (iv == null) {
            LogUtil.i(TAG, new String[] {"getV2RandIV generateRandomBytes fail."});
            return null;
        }
        return iv;
    }

    /**
     * Returns the bond id stored for this peer under its MAC address plus "bondId". Only when that
     * value is null or empty does it draw length chars from an uppercase hex alphabet with
     * SecureRandom and store them. Because the id is stored, packBondRequest and
     * packBondStatusRequest send the same id across calls.
     */
    private static String getDeviceIdentity(int length, BluetoothDevice device, Context context) {
        LogUtil.d(TAG, "getDeviceIdentity, in");
        String macAddress = device.getAddress();
        String bondIdKey = macAddress + "bondId";
        String bondIdValue = SafetyUtils.getBondIdKeyFromSharedpreferences(bondIdKey, context);
        if (bondIdValue == null || bondIdValue.equals("")) {
            LogUtil.e(TAG, "bondId is null");
        } else {
            return bondIdValue;
        }
        Random random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        String hexChars = "ABCDEF1234567890";
        for (int i = 0; i < length; i++) {
            sb.append(hexChars.charAt(random.nextInt(hexChars.length())));
        }
        String localDeviceIdentity = sb.toString();
        SafetyUtils.setBondIdKeyToSharedpreferences(bondIdKey, localDeviceIdentity, context);
        return localDeviceIdentity;
    }

    private static String getLocalDeviceIdentity(int length) {
        String deviceAddress = getBluetoothAddressSDK23();
        String macAddress = deviceAddress.replaceAll(":", "");
        int macLength = macAddress.length();
        return macAddress.substring(macLength - length, macLength);
    }

    /**
     * Reads the local adapter address by reflection, calling IBluetooth.getAddress on the object
     * in the adapter's mService field. Any reflection failure falls back to the public
     * BluetoothAdapter.getAddress. A missing adapter or a null address yields ERR_MAC_ADDRESS.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static String getBluetoothAddressSDK23() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            LogUtil.e(TAG, "getBluetoothAddressSDK23 adapter is null, use err_mac!");
            return ERR_MAC_ADDRESS;
        }
        Class<? extends BluetoothAdapter> btAdapterClass = bluetoothAdapter.getClass();
        String address = "";
        try {
            Class<?> iBluetoothClass = Class.forName("android.bluetooth.IBluetooth");
            Field mService = btAdapterClass.getDeclaredField("mService");
            mService.setAccessible(true);
            Method getAddress = iBluetoothClass.getMethod("getAddress");
            getAddress.setAccessible(true);
            address = (String) getAddress.invoke(mService.get(bluetoothAdapter));
        } catch (Exception e) {
            LogUtil.e(TAG, " error : " + e.toString());
            address = bluetoothAdapter.getAddress();
        }
        if (address == null) {
            LogUtil.e(TAG, "getBluetoothAddressSDK23 getAddress error, use err_mac!");
        }
        return address == null ? ERR_MAC_ADDRESS : address;
    }

    /**
     * Appends an empty tag 1, tag 3 with the same stored bond id as the bond request, tag 4 with
     * one byte 2, an empty tag 5, and tag 7 with the local adapter address as hex. Tag 9 is added
     * only when envBindStatus is 2, and the app id comes last.
     */
    public static MbbCommand packBondStatusRequest(Context context, int envBindStatus, BluetoothDevice device) {
        String value0x01 = HexUtils.intToHex(0x01) + HexUtils.intToHex(0x00);
        String bondId = getDeviceIdentity(6, device, context);
        String value0x03 = HexUtils.intToHex(0x03) + HexUtils.intToHex(6) + HexUtils.stringToHex(bondId);
        String value0x04 = HexUtils.intToHex(0x04) + HexUtils.intToHex(0x01) + HexUtils.intToHex(0x02);
        String value0x05 = HexUtils.intToHex(0x05) + HexUtils.intToHex(0x00);
        String deviceIdentity = getBluetoothAddressSDK23();
        String deviceIdentityHex = HexUtils.stringToHex(deviceIdentity);
        // The length is half the hex length, so a 34-char hex address is declared as 17 bytes.
        String value0x07 = HexUtils.intToHex(0x07) + HexUtils.intToHex(deviceIdentityHex.length() / 2) + deviceIdentityHex;
        String value0x09 = "";
        if (envBindStatus == 2) {
            value0x09 = HexUtils.intToHex(0x09) + HexUtils.intToHex(0x00);
        }

        String result = new StringBuilder().append(value0x01).append(value0x03).append(value0x04).append(value0x05).append(value0x07).append(value0x09).append(HONOR_HEALTH_APPID).toString();
        return MbbCommand.encode(HexUtils.hexToBytes(result));
    }

    /**
     * Returns null for a null command, an unparsable payload or any tag 127. Otherwise it fills
     * the bind fields from tags 1, 2, 4, 5 and 9, and fields for absent tags stay unset.
     */
    public static MbbBindStateResp resolveBondStatusResponse(MbbCommand command) {
        if (command == null) {
            LogUtil.e(TAG, "resolveBondStatusResponse with parameter is not correct.");
            return null;
        }
        MbbBindStateResp bindState = new MbbBindStateResp();
        Map<Integer, String> map = null;
        String tlvOfHex = HexUtils.byteToHex(command.getPayload());

        try {
            map = MbbCommand.builderTlvMap(tlvOfHex);
        } catch (Exception e) {
            LogUtil.e(TAG, "resolveBondStatusResponse tlv resolve exception.");
            return null;
        }

        boolean doError = false;
        for (Integer keys : map.keySet()) {
            switch (keys) {
                case 1:
                    bindState.setBindStatus(Integer.parseInt(map.get(keys), 16));
                    break;
                case 2:
                    bindState.setBindStatusInfo(Integer.parseInt(map.get(keys), 16));
                    break;
                case 4:
                    bindState.setBindVersion(Integer.parseInt(map.get(keys), 16));
                    break;
                case 5:
                    bindState.setMtu(Integer.parseInt(map.get(keys), 16));
                    break;
                case 9:
                    // The base counter is parsed as a long so it can exceed int range. For
                    // example, "FFFFFFFF" is 4294967295, which Integer.parseInt would reject.
                    bindState.setBaseCounter(Long.parseLong(map.get(keys), 16));
                    break;
                case 127:
                    doError = true;
                    LogUtil.e(TAG, "resolveBondStatusResponse device return error code.");
                    break;
                default:

                    break;
            }
        }

        if (doError) {
            return null;
        }

        return bindState;
    }

    /**
     * The payload starts with "0128", the same number as MSG_HI_CHAIN_TRANSPORT. Tag 1 holds
     * dataType under a one-byte length, and tag 2 holds the raw data under a length field built by
     * MbbCommand.calLength.
     */
    public static MbbCommand packHiChainData(int dataType, byte[] sendData) {
        String data0x01 = HexUtils.intToHex(0x01) + HexUtils.intToHex(0x01) + HexUtils.intToHex(dataType);
        String data0x02 = HexUtils.intToHex(0x02) + HexUtils.byteToHex(MbbCommand.calLength(sendData)) + HexUtils.byteToHex(sendData);
        String result = "0128" + data0x01 + data0x02;
        return MbbCommand.encode(HexUtils.hexToBytes(result));
    }

    /**
     * Unlike the earlier resolvers, a null command or a TLV parse failure throws IOException
     * instead of returning null. Entries accepted by DevicePredicate(3) go to
     * LoadedPrinterInfoConsumer together with the response. The response is returned even when no
     * entry set a field.
     */
    public static MbbHiChainResponse resolveAuthData(MbbCommand command) throws IOException {
        if (command == null) {
            LogUtil.e(TAG, "resolveAuthData with param is not correct.");
            throw new IOException("illegal param");
        }
        Map<Integer, String> map = null;
        MbbHiChainResponse response = null;
        String tlvOfHex = HexUtils.byteToHex(command.getPayload());
        try {
            map = MbbCommand.builderTlvMap(tlvOfHex);
        } catch (Exception e) {
            LogUtil.e(TAG, "resolveAuthData: build tlv map error: " + e.getLocalizedMessage());
            throw new IOException("build tlv map failed");
        }

        response = new MbbHiChainResponse();
        map.entrySet().stream()
                .filter(new DevicePredicate(3))
                .forEach(new LoadedPrinterInfoConsumer(1
                , response));
        return response;
    }

    /**
     * Tag 1 sets the data type from hex, and tag 2 turns the hex value back into raw bytes. Other
     * tags are ignored.
     */
    private static void applyAuthDataEntry(MbbHiChainResponse response, Map.Entry<Integer, String> entry) {
        switch (entry.getKey()) {
            case 1:
                response.setDataType(Integer.parseInt(entry.getValue(), 16));
                break;
            case 2:
                response.setData(HexUtils.hexToBytes(entry.getValue()));
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same error handling as resolveAuthData. Each non-null entry is passed to
     * TaskConsumer together with the response.
     */
    public static MbbAuthTypeResponse resolveAuthTypeResponse(MbbCommand command) throws IOException {
        if (command == null) {
            LogUtil.e(TAG, "resolveAuthData with param is not correct.");
            throw new IOException("illegal param");
        }
        Map<Integer, String> map = null;
        MbbAuthTypeResponse response = null;
        String tlvOfHex = HexUtils.byteToHex(command.getPayload());
        try {
            map = MbbCommand.builderTlvMap(tlvOfHex);
        } catch (Exception e) {
            LogUtil.e(TAG, "resolveAuthData: build tlv map error: " + e.getLocalizedMessage());
            throw new IOException("build tlv map failed");
        }
        response = new MbbAuthTypeResponse();
        map.entrySet().stream()
                .filter(Objects::nonNull)
                .forEach(new TaskConsumer(2, response));
        return response;
    }

    /**
     * Public entry point that applies one TLV entry to an auth type response by calling
     * applyAuthTypeEntry.
     */
    public static void fillAuthTypeResponse(MbbAuthTypeResponse response,
                                            Map.Entry<Integer, String> entry) {
        applyAuthTypeEntry(response, entry);
    }

    /**
     * Reads the tags that packAuthTypeRequest writes: tag 1 as the auth type and tag 2 as the pair
     * type, both hex integers, and tag 3 as the peer auth id in raw bytes. Other tags are ignored.
     */
    private static void applyAuthTypeEntry(MbbAuthTypeResponse response, Map.Entry<Integer, String> entry) {
        switch (entry.getKey()) {
            case 1:
                response.setAuthType(Integer.parseInt(entry.getValue(), 16));
                break;
            case 2:
                response.setPairType(Integer.parseInt(entry.getValue(), 16));
                break;
            case 3:
                response.setPeerAuthId(HexUtils.hexToBytes(entry.getValue()));
                break;
            default:
                break;
        }
    }

    /**
     * Public entry point that applies one TLV entry to a HiChain response by calling
     * applyAuthDataEntry.
     */
    public static void fillAuthDataResponse(MbbHiChainResponse response,
                                            Map.Entry<Integer, String> entry) {
        applyAuthDataEntry(response, entry);
    }

    private static String getRandomNum(int length) {
        char[] chars = "ABCDEF1234567890".toCharArray();
        byte[] bytes;
        Random random;
        random = new SecureRandom();
        bytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            bytes[i] = (byte) chars[random.nextInt(chars.length)];
        }
        return HexUtils.byteToHex(bytes);
    }

    /**
     * The payload starts with "0133", the same number as MSG_AUTH_TYPE. authType and pairType each
     * go under a one-byte length, and authId goes under a length from MbbCommand.calLength.
     */
    public static MbbCommand packAuthTypeRequest(int authType, int pairType, byte[] authId) {
        String data0x01 = HexUtils.intToHex(0x01) + HexUtils.intToHex(0x01) + HexUtils.intToHex(authType);
        String data0x02 = HexUtils.intToHex(0x02) + HexUtils.intToHex(0x01) + HexUtils.intToHex(pairType);
        String data0x03 = HexUtils.intToHex(0x03) + HexUtils.byteToHex(MbbCommand.calLength(authId)) + HexUtils.byteToHex(authId);
        String result = "0133" + data0x01 + data0x02 + data0x03;
        return MbbCommand.encode(HexUtils.hexToBytes(result));
    }
}
