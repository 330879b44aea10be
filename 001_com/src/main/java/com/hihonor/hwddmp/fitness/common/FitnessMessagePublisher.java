/*
 * Passes device data events and connection status events to callbacks registered under string
 * keys. The two kinds live in separate concurrent maps, so data and connect listeners are added
 * and removed independently. Registering with a key that is already present replaces the earlier
 * callback, and cleanCallback empties both maps at once.
 */
package com.hihonor.hwddmp.fitness.common;

import android.os.Bundle;

import com.hihonor.hwddmp.fitness.callback.ConnectCallback;
import com.hihonor.hwddmp.fitness.callback.DataCallback;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

public class FitnessMessagePublisher {
    private static final String TAG = "FitnessMessagePublisher";

    private final ConcurrentHashMap<String, DataCallback> mDataCallbackMap
            = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, ConnectCallback> mConnectCallbackMap
            = new ConcurrentHashMap<>();

    public final void cleanCallback() {
        LogUtil.i(TAG, new String[] {"clean all callback"});
        mDataCallbackMap.clear();
        mConnectCallbackMap.clear();
    }

    public void onDataChanged(String deviceId, String type, Bundle data) {
        if (!mDataCallbackMap.isEmpty()) {
            // Iterating a ConcurrentHashMap is weakly consistent, so a callback added or removed
            // during delivery may or may not be called, and no ConcurrentModificationException is
            // thrown. An exception from one callback stops delivery to the rest.
            for (DataCallback dataCallback : mDataCallbackMap.values()) {
                dataCallback.onDataChanged(deviceId, type, data);
            }
        }
    }

    public void onStatusChanged(int status) {
        if (!mConnectCallbackMap.isEmpty()) {
            LogUtil.i(TAG, new String[] {"onStatusChanged, status: " + status});
            for (ConnectCallback connectCallback : mConnectCallbackMap.values()) {
                connectCallback.onStatusChanged(status);
            }
        }
    }

    public final void registerConnectCallBack(String key, ConnectCallback connectCallback) {
        LogUtil.i(TAG, new String[] {"register connect callback, key: " + key});
        // ConcurrentHashMap rejects null keys and values, so a null key or callback throws
        // NullPointerException here.
        mConnectCallbackMap.put(key, connectCallback);
    }

    public final void registerDataCallBack(String key, DataCallback dataCallback) {
        LogUtil.i(TAG, new String[] {"register data callback, key: " + key});
        mDataCallbackMap.put(key, dataCallback);
    }

    public void unregisterConnectCallBack(String key) {
        LogUtil.i(TAG, new String[] {"unregister connect callBack, key: " + key});
        // The isEmpty guard skips remove on an empty map, so a null key throws
        // NullPointerException only when something is registered.
        if (!mConnectCallbackMap.isEmpty()) {
            mConnectCallbackMap.remove(key);
        }
    }

    public void unregisterDataCallBack(String key) {
        LogUtil.i(TAG, new String[] {"unregister data callback, key: " + key});

        if (!mDataCallbackMap.isEmpty()) {
            mDataCallbackMap.remove(key);
        }
    }
}
