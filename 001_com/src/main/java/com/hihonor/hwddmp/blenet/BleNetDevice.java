/*
 * Holds what is known about one BLE peer: identity fields exchanged as JSON, the IConnection
 * carrying its traffic, a connection state, an error code and the IBleConnectCallback.
 * getDeviceInfoBytes serializes the identity fields for sending, and updateDeviceInfo replaces
 * them from the peer's bytes. getBundle exposes the same fields plus the device id. state is
 * atomic, while the other fields are plain.
 */
package com.hihonor.hwddmp.blenet;

import android.os.Bundle;

import com.hihonor.hwddmp.connection.IConnection;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonHelpers;
import unnamed.ExceptionFormatter;

class BleNetDevice {

    private static final String TAG = "blenet";

    /**
     * State values run 0, 6, 7, 8 with gaps; getStateString names only the last three.
     */
    static final int STATE_INIT = 0;
    static final int STATE_BASIC_INFO_EXCHANGED = 6;
    static final int STATE_DEVICE_VERIFIED = 7;
    static final int STATE_DEVICE_INFO_EXCHANGED = 8;

    private String deviceId;

    private String deviceName;
    private String deviceType;
    private String deviceUuid;
    private String p2pMac;
    private String btMac;
    private long accountId;

    private AtomicInteger state = new AtomicInteger(STATE_INIT);
    private IConnection connection;
    /**
     * Error value reported by getError until setError is called.
     */
    private int connError = 6;
    private IBleConnectCallback callback;

    /**
     * Starts with a placeholder identity of "unknown" strings and accountId -1 until
     * updateDeviceInfo fills it in.
     */
    BleNetDevice(String deviceId, IBleConnectCallback callback) {
        this("unknown", "unknown", "unknown", deviceId,
             "unknown", "unknown", -1L, callback);
    }

    BleNetDevice(String name, String type, String uuid, String deviceId,
                String bt, String p2p, long accountId, IBleConnectCallback callback) {
        this.deviceId = deviceId;
        this.callback = callback;

        deviceName = name;
        deviceType = type;
        deviceUuid = uuid;
        p2pMac = p2p;
        btMac = bt;
        this.accountId = accountId;
    }

    Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("devName", deviceName);
        bundle.putString("devType", deviceType);
        bundle.putString("devUuid", deviceUuid);
        bundle.putString("devid", deviceId);
        bundle.putString("p2pmac", p2pMac);
        bundle.putString("btmac", btMac);
        bundle.putLong("accountId", accountId);

        return bundle;
    }

    IConnection getConnection() {
        return connection;
    }

    public void setConnection(IConnection connection) {
        this.connection = connection;
    }

    /**
     * Returns an empty string, not null, when no connection is set.
     */
    String getBleMac() {
        String bleMac = "";
        if (connection != null) {
            bleMac = connection.getPeerMac();
        }

        return bleMac;
    }

    void setCallback(IBleConnectCallback callback) {
        this.callback = callback;
    }

    IBleConnectCallback getCallback() {
        return callback;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    String getDeviceId() {
        return deviceId;
    }

    void setState(int state) {
        this.state.set(state);
        ExceptionFormatter.logBuilderString(new StringBuilder("device ")
            .append(Utils.toSecureString(this))
            .append(" set to state "), getStateString(state), TAG);
    }

    int getState() {
        return this.state.get();
    }

    void setError(int error) {
        this.connError = error;
    }

    int getError() {
        return this.connError;
    }

    /**
     * Both STATE_INIT and any unlisted value give "unknown state".
     */
    static String getStateString(int state) {
        switch (state) {
        case STATE_BASIC_INFO_EXCHANGED:
            return "STATE_BASIC_INFO_EXCHANGED";
        case STATE_DEVICE_VERIFIED:
            return "STATE_DEVICE_VERIFIED";
        case STATE_DEVICE_INFO_EXCHANGED:
            return "STATE_DEVICE_INFO_EXCHANGED";
        default:
            return "unknown state";
        }
    }

    /**
     * Unlike getBundle, the JSON leaves out devid. A JSONException yields an empty array.
     */
    byte[] getDeviceInfoBytes() {
        try {
            JSONObject object = new JSONObject();
            object.put("devName", deviceName);
            object.put("devType", deviceType);
            object.put("devUuid", deviceUuid);
            object.put("p2pmac", p2pMac);
            object.put("btmac", btMac);
            object.put("accountId", accountId);

            return object.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            CommonHelpers.logJsonError(e, new StringBuilder("JSONException "), TAG);
            return new byte[0];
        }
    }

    /**
     * Invalid JSON returns false, and all six keys must be present with compatible types. Fields
     * are assigned in order, so a missing or bad key returns false after the earlier fields have
     * already been replaced.
     */
    boolean updateDeviceInfo(byte[] input) {
        try {
            JSONObject object = new JSONObject(new String(input, StandardCharsets.UTF_8));
            deviceName = object.getString("devName");
            deviceType = object.getString("devType");
            deviceUuid = object.getString("devUuid");
            p2pMac = object.getString("p2pmac");
            btMac = object.getString("btmac");
            accountId = object.getLong("accountId");

            return true;
        } catch (JSONException e) {
            CommonHelpers.logJsonError(e, new StringBuilder("JSONException "), TAG);
            return false;
        }
    }
}
