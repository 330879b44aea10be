/*
 * Builds outgoing frames as a byte stream of service id, command id and TLVs, handed to
 * MLinkCommand.encode. Incoming payloads are turned to hex, split by MbbCommand.builderTlvMap into
 * a tag-to-hex map, and converted to ints, bytes, text or JSON. Every resolver goes through tlvs,
 * so a null command, an unparsable payload or an error tag all end as the resolver's failure value
 * (null or -1). The class holds no state.
 */
package com.hihonor.hwddmp.connection.bluetooth.protocol;

import com.hihonor.hwddmp.connection.bluetooth.data.DeviceLinkParam;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MLinkCommand;
import com.hihonor.hwddmp.connection.bluetooth.mbb.MbbCommand;
import com.hihonor.hwddmp.utils.HexUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Packs and reads the commands of service 1 of the MagicLink business layer:
 * 1 link parameters, 2 authentication, 3 device configuration (register state), 4 challenge,
 * 5 register, 6 delete. Numbers are big-endian TLV values; the device-configuration commands carry
 * one JSON text in TLV 1. Tag 127 in an answer is the peer's error.
 */
public final class BusinessLayerProtolImpl {
    private static final String TAG = "BusinessLayerProtolImpl";

    private static final int SERVICE_ID = 1;

    private static final int CMD_LINK_PARAM = 1;

    private static final int CMD_AUTH = 2;

    private static final int CMD_CONFIG_DEVICE = 3;

    private static final int CMD_CHALLENGE = 4;

    private static final int CMD_REGISTER = 5;

    private static final int CMD_DELETE_DEVICE = 6;

    private static final int TAG_ERROR = 127;

    private BusinessLayerProtolImpl() {
    }

    /**
     * Collects one frame. ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the
     * service id, the command id and each tag take one byte each, and any of them above 255 would
     * be cut.
     */
    private static final class Builder {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Builder(int commandId) {
            out.write(SERVICE_ID);
            out.write(commandId);
        }

        Builder tlv(int tag, byte[] value) {
            out.write(tag);
            byte[] len = MbbCommand.calLength(value);
            out.write(len, 0, len.length);
            out.write(value, 0, value.length);
            return this;
        }

        /**
         * Sends the number as a single byte. 1 stays 0x01, but 300 would go out as 0x2C, so only
         * values 0 to 255 survive.
         */
        Builder tlv(int tag, int value) {
            return tlv(tag, new byte[] {(byte) value});
        }

        Builder json(JSONObject json) {
            return tlv(1, json.toString().getBytes(StandardCharsets.UTF_8));
        }

        MLinkCommand build() {
            return MLinkCommand.encode(out.toByteArray());
        }
    }

    /**
     * Map values are still hex strings keyed by tag, and callers convert them. A map holding tag
     * 127 is dropped whole, even if it also carries data.
     */
    private static Map<Integer, String> tlvs(MLinkCommand command) {
        if (command == null) {
            return null;
        }
        try {
            Map<Integer, String> map = MbbCommand.builderTlvMap(HexUtils.byteToHex(command.getPayload()));
            if (map.containsKey(TAG_ERROR)) {
                LogUtil.e(TAG, "peer answered with an error, command " + command.getCommandId());
                return null;
            }
            return map;
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "tlv resolve exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * A missing or empty tag reads as 0, and "01f4" gives 500. Parsing goes through long, so only
     * the low 32 bits of a longer value are kept. Bad hex throws NumberFormatException, which the
     * callers catch.
     */
    private static int toInt(String hex) {
        return hex == null || hex.isEmpty() ? 0 : (int) Long.parseLong(hex, 16);
    }

    private static String toText(String hex) {
        return hex == null ? null : new String(HexUtils.hexToBytes(hex), StandardCharsets.UTF_8);
    }

    private static JSONObject resolveJson(MLinkCommand command, int commandId) {
        Map<Integer, String> map = tlvs(command);
        // tlvs has already returned null for a null command, so getCommandId is reached only on a
        // real command. An answer for another command id is rejected.
        if (map == null || command.getCommandId() != commandId || !map.containsKey(1)) {
            return null;
        }
        try {
            return new JSONObject(toText(map.get(1)));
        } catch (JSONException e) {
            LogUtil.e(TAG, "resolveJson: " + e.getMessage());
            return null;
        }
    }

    private static MLinkCommand packJson(int commandId, String... keyValues) {
        JSONObject json = new JSONObject();
        try {
            // Takes the arguments as key/value pairs, and a trailing key without a value is
            // ignored. If put fails, the pairs added so far are still sent.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                json.put(keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "packJson: " + e.getMessage());
        }
        return new Builder(commandId).json(json).build();
    }

    /**
     * @param connectType 1 bind, 2 connect
     */
    public static MLinkCommand packLinkParameterRequest(int connectType) {
        return new Builder(CMD_LINK_PARAM).tlv(1, connectType).build();
    }

    /**
     * TLVs: 1 protocol version, 2 max frame size, 3 MTU, 4 interval, 5 auth type, 6 random,
     * 7 udid, 8 auth code id.
     *
     * @return the parameters, or null on an error answer or a malformed one
     */
    public static DeviceLinkParam resolveLinkParameterResponse(MLinkCommand command) {
        Map<Integer, String> map = tlvs(command);
        if (map == null) {
            return null;
        }
        DeviceLinkParam param = new DeviceLinkParam();
        try {
            param.setLinkProtoVer(toInt(map.get(1)));
            param.setMaxFrameSize(toInt(map.get(2)));
            param.setMtu(toInt(map.get(3)));
            param.setInterval(toInt(map.get(4)));
            // Tags 1 to 5 missing from the answer become 0 rather than a failure. Only hex that
            // does not parse makes the whole result null.
            param.setAuthType(toInt(map.get(5)));
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "resolveLinkParameterResponse: " + e.getMessage());
            return null;
        }
        // Random, udid and auth code id stay null when their tags are missing.
        if (map.containsKey(6)) {
            param.setRandom(HexUtils.hexToBytes(map.get(6)));
        }
        param.setUdid(toText(map.get(7)));
        param.setAuthCodeId(toText(map.get(8)));
        return param;
    }

    public static MLinkCommand packAuthenticRequest(byte[] authCode, byte[] random) {
        // Both values are required. authCode goes in tag 1 and random in tag 2, in that order.
        if (authCode == null || random == null) {
            return null;
        }
        return new Builder(CMD_AUTH).tlv(1, authCode).tlv(2, random).build();
    }

    /**
     * @return the peer's auth code, or null
     */
    public static byte[] resolveAuthenticResponse(MLinkCommand command) {
        // The command id is not checked here, so any non-error answer with tag 1 is taken.
        Map<Integer, String> map = tlvs(command);
        if (map == null || !map.containsKey(1)) {
            return null;
        }
        return HexUtils.hexToBytes(map.get(1));
    }

    public static MLinkCommand packConfigDevice(String regId, String verifyCode) {
        return packJson(CMD_CONFIG_DEVICE, "regId", regId, "verifyCode", verifyCode);
    }

    /**
     * @return the device's register state (1 stored), or -1
     */
    public static int resolveRegisterState(MLinkCommand command) {
        Map<Integer, String> map = tlvs(command);
        if (map == null || !map.containsKey(1)) {
            return -1;
        }
        try {
            // An empty tag 1 value reads as 0, not -1.
            return toInt(map.get(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static JSONObject resolveChallengeRequest(MLinkCommand command) {
        return resolveJson(command, CMD_CHALLENGE);
    }

    /**
     * Answers with the challenge's own command id 4, carrying the JSON text {"sn2": ...} in TLV 1.
     */
    public static MLinkCommand packChallengeResult(String sn2) {
        return packJson(CMD_CHALLENGE, "sn2", sn2);
    }

    public static JSONObject resolveRegisterRequest(MLinkCommand command) {
        return resolveJson(command, CMD_REGISTER);
    }

    public static MLinkCommand packRegisterResult(int result) {
        // The result goes out as one byte in tag 1, so it must fit in 0 to 255.
        return new Builder(CMD_REGISTER).tlv(1, result).build();
    }

    public static MLinkCommand packDeleteDevice() {
        // The frame is just the service and command id bytes, with no TLV.
        return new Builder(CMD_DELETE_DEVICE).build();
    }
}
