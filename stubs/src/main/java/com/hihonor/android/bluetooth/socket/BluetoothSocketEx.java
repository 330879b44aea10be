/*
 * Stand-in for the vendor framework's BluetoothSocketEx: keeps the state callback registered for
 * each socket; the stand-in Bluetooth stack raises no socket events of its own.
 */
package com.hihonor.android.bluetooth.socket;

import android.bluetooth.BluetoothSocket;

import java.util.Map;
import java.util.WeakHashMap;

public class BluetoothSocketEx {
    private static final Map<BluetoothSocket, BluetoothSocketCallback> CALLBACKS = new WeakHashMap<>();

    private BluetoothSocketEx() {
    }

    public static void registerCallback(BluetoothSocket socket, BluetoothSocketCallback callback) {
        synchronized (CALLBACKS) {
            CALLBACKS.put(socket, callback);
        }
    }

    public static void unregisterCallback(BluetoothSocket socket) {
        synchronized (CALLBACKS) {
            CALLBACKS.remove(socket);
        }
    }
}
