/*
 * Keeps a live set of saved wearable devices that currently have an ACL link, fed by system
 * Bluetooth broadcasts. The constructor registers the receiver at once. On a connect event, the
 * device's MAC is looked up in the WearDeviceSp list and the matching DeviceInfo is stored under
 * that MAC. A disconnect removes the entry, and the adapter switching off empties the map.
 * isTheDeviceConnected answers from the map alone. clear() unregisters the receiver and empties
 * the map, after which the instance stops updating.
 */
package com.hihonor.hwddmp.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.deviceinfo.WearDeviceSp;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.concurrent.ConcurrentHashMap;

public class BtConnectionManager {
    private static final String TAG = "BtConnectionManager";

    private Context mContext;

    /**
     * Keys are the exact strings from BluetoothDevice.getAddress(). Only devices found in the
     * saved list are ever added, and lookups are case-sensitive.
     */
    private final ConcurrentHashMap<String, DeviceInfo> connectedDevices = new ConcurrentHashMap<>();

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                LogUtil.e(TAG, "intent is null");
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                LogUtil.e(TAG, "action is null");
                return;
            }
            LogUtil.d(TAG, "onReceive: " + intent.getAction());

            // Read once before the switch. ACTION_STATE_CHANGED carries no device, so null is
            // expected for that action and is only checked in the ACL branches.
            BluetoothDevice device =
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            switch (action) {
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    if (device == null) {
                        LogUtil.e(TAG, "device is null");
                        break;
                    }

                    // Only the first saved entry with a matching MAC is stored. An ACL link to a
                    // device not in the saved list leaves the map unchanged, so
                    // isTheDeviceConnected stays false for it.
                    for (DeviceInfo info : WearDeviceSp.getInstance(context).getDeviceList()) {
                        if (info == null) {
                            continue;
                        }
                        // TextUtils.equals tolerates a null stored MAC without throwing.
                        if (TextUtils.equals(info.getDeviceMac(), device.getAddress())) {
                            LogUtil.i(TAG, new String[] {"acl connected,put into the connectedDevices."});
                            connectedDevices.put(device.getAddress(), info);
                            break;
                        }
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    if (device == null) {
                        LogUtil.e(TAG, "device is null");
                        break;
                    }

                    // Removal is unconditional; removing an address that was never added does
                    // nothing.
                    connectedDevices.remove(device.getAddress());
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The Integer.MIN_VALUE default keeps a missing extra from matching STATE_OFF.
                    // Intermediate states do not clear the map; only the final off state does.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        connectedDevices.clear();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 构造函数
     */
    public BtConnectionManager(Context context) {
        LogUtil.d(TAG, "BtConnectionManager：");
        mContext = context;
        // Broadcasts start arriving as soon as the object exists, so every instance needs a
        // matching clear() to release the receiver.
        mContext.registerReceiver(mBroadcastReceiver, getFilter());
    }

    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    /**
     * 反注册
     */
    public void clear() {
        LogUtil.i(TAG, new String[] {"BleBroadcastReceiver clear"});
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example when clear() is called twice. That case is logged, not
            // rethrown.
            mContext.unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "unregisterReceiver :" + e);
        }
        connectedDevices.clear();
    }

    /**
     * 判断对端设备是否已ACL连接上
     *
     * @param deviceMac MAC
     * @return boolean 对端设备是否已ACL连接上
     */
    public boolean isTheDeviceConnected(String deviceMac) {
        // ConcurrentHashMap rejects null keys, so a null MAC throws NullPointerException here
        // instead of returning false.
        boolean contains = connectedDevices.containsKey(deviceMac);

        LogUtil.i(TAG, new String[] {" tell if The Device ACL-Connected : " + contains});
        return contains;
    }
}
