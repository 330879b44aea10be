/*
 * Keeps a map from device id to an integer auth type, where update stores a value and get reads it
 * back. The static LOCK is shared by every instance, so all maps serialize against each other, not
 * just each one against itself.
 */
package com.hihonor.hwddmp.authmanager;

import com.hihonor.hwddmp.utils.CommonUtils;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.HashMap;

class AuthTypeMap {
    private static final String TAG = "AuthTypeMap";
    private static final Object LOCK = new Object();
    private HashMap<String, Integer> mHashMap = new HashMap<String, Integer>();

    AuthTypeMap() {
    }

    /**
     * Returns -1 both for a null id and for an id never passed to update, so a caller cannot tell
     * the two cases apart.
     */
    int get(final String deviceId) {
        if (deviceId == null) {
            LogUtil.e("AuthTypeMap", "get:input param is null");
            return -1;
        }
        synchronized (AuthTypeMap.LOCK) {
            final Integer type = this.mHashMap.get(deviceId);
            if (type == null) {
                return -1;
            }
            LogUtil.i("AuthTypeMap", new String[]{"get : type is " + type});
            return type;
        }
    }

    void update(final String deviceId, final int type) {
        if (deviceId == null) {
            LogUtil.e("AuthTypeMap", "update:input param is null");
            return;
        }
        LogUtil.i("AuthTypeMap", new String[]{"update " + CommonUtils.toSecureStringDeviceID(deviceId) + ", type " + type});
        synchronized (AuthTypeMap.LOCK) {
            this.mHashMap.put(deviceId, type);
        }
    }
}
