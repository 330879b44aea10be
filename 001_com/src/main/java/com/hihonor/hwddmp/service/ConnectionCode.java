/*
 * Keeps one short code per device and connection type in a map keyed "deviceId-type". A caller
 * stores a code when a connection comes up, then can look it up, compare it with a received code,
 * or drop it. Only type 3 entries are ever stored. Every map access is synchronized on the map
 * itself, so the methods can be called from different threads.
 */
package com.hihonor.hwddmp.service;

import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Connection code class for manage the code
 */
public class ConnectionCode {

    /**
     * Default connection code
     */
    public static final int DEFAULT_CONNECTION_CODE_VALUE = 0;

    private static final String TAG = "ConnectionCode";

    private final Map<String, Short> connectionCodes = new HashMap<>();

    /**
     * Add the connection code
     */
    public void addConnectionCode(String deviceId, int type, long code) {
        LogUtil.i(TAG, new String[]{"update connection code" + " with deviceId: "
            + CommonUtils.toSecureStringDeviceID(deviceId) + ", type: " + type + ", code: " + code});
        // only BR connections (type 3) keep a code
        if (type != 3) {
            LogUtil.i(TAG, new String[]{"not BR connection and return"});
            return;
        }
        // For device "dev1" with type 3 the key is "dev1-3". Every method rebuilds the key in this
        // format, so lookups must pass the same type.
        String key = deviceId + "-" + type;
        // The long is narrowed to its low 16 bits, so 70000 is stored as 4464 and 65535 as -1.
        // Codes compared later must be narrowed the same way.
        short shortCode = (short) code;
        synchronized (this.connectionCodes) {
            if (connectionCodes.containsKey(key)) {
                // The stored Short is unboxed here, so this compares numeric values, not object
                // identity.
                if (connectionCodes.get(key) != shortCode) {
                    LogUtil.i(TAG, new String[]{"override the old connection code: " + this.connectionCodes.get(key)
                        + " with new code: " + shortCode});
                    this.connectionCodes.put(key, shortCode);
                } else {
                    LogUtil.i(TAG, new String[]{"add the same key and value, and do nothing in adding operation"});
                }
            } else {
                LogUtil.i(TAG, new String[]{"add new old connection code: " + this.connectionCodes.get(key)
                    + " with new short int code: " + shortCode});
                this.connectionCodes.put(key, shortCode);
            }
        }
    }

    /**
     * Get the short value connection code
     */
    public short getConnectionCode(String deviceId, int type) {
        String key = deviceId + "-" + type;
        synchronized (this.connectionCodes) {
            if (!connectionCodes.containsKey(key)) {
                // An absent key yields 0, which cannot be told apart from a stored code of 0;
                // hasConnectionCode checks presence as well.
                return DEFAULT_CONNECTION_CODE_VALUE;
            } else {
                return connectionCodes.get(key);
            }
        }
    }

    /**
     * Check the connection code is exist and the code is equal with the stored code
     */
    public boolean hasConnectionCode(String deviceId, int type, short code) {
        String key = deviceId + "-" + type;
        synchronized (this.connectionCodes) {
            // True only if the key exists and its stored value equals the given code; otherwise
            // the log says which of the two checks failed.
            if (!connectionCodes.containsKey(key) || connectionCodes.get(key) != code) {
                LogUtil.i(TAG, new String[]{(connectionCodes.containsKey(key) ? "" : "has no key")
                    + (connectionCodes.containsKey(key) && connectionCodes.get(key) != code
                    ? ", code is not equal" : "")});
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Remove the old connection code
     */
    public void removeConnectionCode(String deviceId, int type) {
        LogUtil.i(TAG, new String[]{"remove connection code" + " with deviceId: "
            + CommonUtils.toSecureStringDeviceID(deviceId) + ", type: " + type});
        String key = deviceId + "-" + type;
        synchronized (this.connectionCodes) {
            // Removing an absent key does nothing beyond logging.
            if (!connectionCodes.containsKey(key)) {
                LogUtil.i(TAG, new String[]{"no this key: " + CommonUtils.toSecureStringDeviceID(key)
                    + ", do nothing in removing operation"});
            } else {
                this.connectionCodes.remove(key);
            }
        }
    }
}
