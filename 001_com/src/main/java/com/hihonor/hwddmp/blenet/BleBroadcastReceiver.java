/*
 * Listens for Bluetooth adapter and ACL broadcasts and ties the BleNetManager lifecycle to the
 * adapter state. The receiver registers itself when constructed and is unregistered through clear.
 * ACL connect and disconnect events are only logged. Adapter STATE_ON calls
 * BleNetManager.getInstance, while STATE_TURNING_OFF and STATE_OFF call BleNetManager.clear.
 */
package com.hihonor.hwddmp.blenet;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

class BleBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "blenet";

    private Context context;

    /**
     * Registration happens in the constructor, so creating an instance is enough to start
     * receiving. The context is kept so that clear can unregister against the same one.
     */
    BleBroadcastReceiver(Context context) {
        Log.v(TAG, "BleBroadcastReceiver init");
        this.context = context;
        context.registerReceiver(this, getFilter());
    }

    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when this receiver is not registered, so
     * a repeated clear only logs a warning.
     */
    void clear() {
        Log.v(TAG, "BleBroadcastReceiver clear");
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "unregisterReceiver :" + e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.e(TAG, "intent is null");
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            Log.w(TAG, "action is null");
            return;
        }
        switch (action) {
        case BluetoothDevice.ACTION_ACL_CONNECTED:
            Log.v(TAG, "ACTION_ACL_CONNECTED");
            break;
        case BluetoothDevice.ACTION_ACL_DISCONNECTED:
            Log.v(TAG, "ACTION_ACL_DISCONNECTED");
            break;
        case BluetoothAdapter.ACTION_STATE_CHANGED:
            // ERROR is the fallback when the extra is missing; it matches no case and lands in the
            // default branch, which does nothing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            Log.v(TAG, "ACTION_STATE_CHANGED " + state);
            switch (state) {
            case BluetoothAdapter.STATE_ON:
                Log.i(TAG, "BT STATE_ON");
                BleNetManager.getInstance(context);
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                Log.i(TAG, "STATE_TURNING_OFF");
                // falls through: turning off is handled like off
            case BluetoothAdapter.STATE_OFF:
                Log.i(TAG, "BT STATE_OFF");
                BleNetManager.clear();
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

}
