/*
 * Stand-in for the vendor framework's BluetoothSocketCallback: state events of one Bluetooth socket.
 */
package com.hihonor.android.bluetooth.socket;

import android.bluetooth.BluetoothSocket;

public interface BluetoothSocketCallback {
    void onConnectionStateChanged(BluetoothSocket socket, int eventType, int reason);
}
