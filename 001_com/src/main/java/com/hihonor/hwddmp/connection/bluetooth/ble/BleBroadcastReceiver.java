/*
 * Listens for ACL connect and disconnect broadcasts and for adapter state broadcasts, and ties the
 * adapter's power state to the BLE manager. The manager is cleared when Bluetooth goes off and is
 * obtained again when it comes back on. The constructor registers the receiver at once, so each
 * instance is live as soon as it exists, and clear must be called to unregister it.
 */
package com.hihonor.hwddmp.connection.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

class BleBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "bleconn";

    private Context context;

    BleBroadcastReceiver(Context context) {
        Log.v(TAG,"BleConnectionBroadcastReceiver init");
        this.context = context;
        // Registration happens inside the constructor, so constructing a second instance adds a
        // second live receiver that reacts to the same broadcasts.
        context.registerReceiver(this, getFilter());
    }

    private IntentFilter getFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }
    void clear(){
        Log.v(TAG,"BleBroadcastReceiver clear");
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "unregisterReceiver :" + e);
        }
    }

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
            // ACL events are only logged; nothing changes on them.
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                Log.v(TAG, "ACTION_ACL_CONNECTED");
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                Log.v(TAG, "ACTION_ACL_DISCONNECTED");
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // A missing state extra yields BluetoothAdapter.ERROR, which reaches the default
                // branch and does nothing.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                Log.v(TAG,"ACTION_STATE_CHANGED " + state);
                switch (state) {
                    // There is no break here, so TURNING_OFF falls through into the OFF case: the
                    // manager is cleared while the adapter is still shutting down, and again when
                    // it reports OFF.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i(TAG,"STATE_TURNING_OFF");
                    case BluetoothAdapter.STATE_OFF:
                        Log.i(TAG,"BT STATE_OFF");
                        BleManager.clear();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i(TAG,"BT STATE_ON");
                        // Brings the manager back using this receiver's context and a null second
                        // argument; how that argument is used is up to BleManager.
                        BleManager.getInstance(context,null);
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
