/*
 * Turns the add, remove and public-key records into UTF-8 JSON byte arrays, one overload per
 * record type. Byte-array fields are written as lowercase hex through CommonUtils.toHexString, so
 * {0x0A, 0xFF} becomes "0aff", and key names come from GlobalConstants. A null record gives an
 * empty array instead of JSON.
 */
package com.hihonor.deviceauthengine.utils;

import com.hihonor.deviceauthengine.constants.GlobalConstants;
import com.hihonor.deviceauthengine.structs.AddInfo;
import com.hihonor.deviceauthengine.structs.PublicKeyInfo;
import com.hihonor.deviceauthengine.structs.RemoveInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * serializer
 *
 */
public class Serializer {
    private Serializer() {
    }

    /**
     * serialize to bytes
     *
     * @param addInfo add info
     * @return bytes value
     * @throws JSONException json exception
     */
    public static byte[] serializeToBytes(AddInfo addInfo) throws JSONException {
        if (addInfo == null) {
            return new byte[0];
        }
        JSONObject addJson = new JSONObject();
        addJson.put(GlobalConstants.KEY_ADD_TYPE, addInfo.getAddType());
        // A null id gives a null hex string, and org.json's put with a null value removes the key,
        // so the field is left out of the JSON rather than written as null.
        addJson.put(GlobalConstants.KEY_ADD_ID, CommonUtils.toHexString(addInfo.getAddId()));
        addJson.put(GlobalConstants.KEY_ADD_KEY, CommonUtils.toHexString(addInfo.getAddPublickey()));
        addJson.put(GlobalConstants.KEY_PERMISSION, addInfo.getPermission());
        return CommonUtils.stringToBytes(addJson.toString());
    }

    /**
     * serialize to bytes
     *
     * @param removeInfo remove info
     * @return bytes value
     * @throws JSONException json exception
     */
    public static byte[] serializeToBytes(RemoveInfo removeInfo) throws JSONException {
        if (removeInfo == null) {
            return new byte[0];
        }
        JSONObject addJson = new JSONObject();
        addJson.put(GlobalConstants.KEY_RMV_TYPE, removeInfo.getRemoveType());
        addJson.put(GlobalConstants.KEY_RMV_ID, CommonUtils.toHexString(removeInfo.getRemoveId()));
        return CommonUtils.stringToBytes(addJson.toString());
    }

    /**
     * serialize to bytes
     *
     * @param publicKeyInfo public key info
     * @return bytes value
     * @throws JSONException json exception
     */
    public static byte[] serializeToBytes(PublicKeyInfo publicKeyInfo) throws JSONException {
        if (publicKeyInfo == null) {
            return new byte[0];
        }
        JSONObject addJson = new JSONObject();
        // Both fields are hex-encoded, so CommonUtils.toBytesFromHex on the parsed values gives
        // back the original bytes.
        addJson.put(GlobalConstants.KEY_AUTH_ID, CommonUtils.toHexString(publicKeyInfo.getAuthId()));
        addJson.put(GlobalConstants.KEY_AUTH_PK, CommonUtils.toHexString(publicKeyInfo.getPublicKey()));
        return CommonUtils.stringToBytes(addJson.toString());
    }
}
