/*
 * Keeps the list of known BLE peers behind a read-write lock and answers lookups by
 * BluetoothDevice, by peer device id or by MAC. add, remove and clear take the write lock. Lookups
 * take the read lock and return the first match in insertion order. getAllDevices returns a copy,
 * so callers can iterate without holding the lock.
 */
package com.hihonor.hwddmp.connection.bluetooth.ble;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.hihonor.hwddmp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class BleDeviceManager {
    private static final String TAG = "bleconn";

    private List<BleDevice> devices = new ArrayList<>();

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Does not check for an existing entry, so the same BluetoothDevice can be added twice; remove
     * then drops all such entries.
     */
    void add(BleDevice bleDevice) {
        lock.writeLock().lock();
        try {
            devices.add(bleDevice);
            Log.i(TAG, "added " + Utils.toSecureString(bleDevice));
        } finally {
            lock.writeLock().unlock();
        }
    }

    void clear() {
        lock.writeLock().lock();
        try {
            devices.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    BleDevice findByDevice(BluetoothDevice device) {
        if (device == null) {
            Log.w(TAG, "bluetoothDevice is null");
            return null;
        }
        lock.readLock().lock();
        try {
            for (BleDevice bleDevice : devices) {
                // Matching uses the BluetoothDevice's own equals, so an entry whose
                // BluetoothDevice is null never matches.
                if (device.equals(bleDevice.getBluetoothDevice())) {
                    return bleDevice;
                }
            }
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    BleDevice findByDeviceId(String deviceID) {
        if (deviceID == null) {
            Log.w(TAG, "deviceId is null");
            return null;
        }

        lock.readLock().lock();
        try {
            for (BleDevice bleDevice : devices) {
                // Entries flagged by setIsDuplicated are skipped, so a lookup by id never returns
                // them; the id comparison itself is left to CommonUtils.isSameDevice.
                if (!bleDevice.getIsDuplicated() && CommonUtils.isSameDevice(deviceID, bleDevice.getPeerDeviceID())) {
                    return bleDevice;
                }
            }
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    BleDevice findByMac(String mac) {
        if (mac == null) {
            Log.w(TAG, "mac is null");
            return null;
        }
        lock.readLock().lock();
        try {
            for (BleDevice bleDevice : devices) {
                BluetoothDevice device = bleDevice.getBluetoothDevice();
                // The address string is compared exactly, so the case of mac must match what
                // getAddress returns.
                if (device != null && mac.equals(device.getAddress())) {
                    return bleDevice;
                }
            }
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Looks for a different link to the same peer: an entry whose BluetoothDevice is not target,
     * that is not flagged duplicated, is not disconnecting, and whose peer id matches deviceID. A
     * null target passes the not-target test for every entry with a non-null BluetoothDevice.
     */
    BleDevice findSameDevice(BluetoothDevice target, String deviceID) {
        lock.readLock().lock();
        try {
            for (BleDevice bleDevice : devices) {
                if (bleDevice.getBluetoothDevice() != null
                        && !bleDevice.getBluetoothDevice().equals(target)
                        && !bleDevice.getIsDuplicated()
                        && bleDevice.getState() != BleDevice.STATE_GATT_DISCONNECTING
                        && CommonUtils.isSameDevice(deviceID, bleDevice.getPeerDeviceID())) {
                    Log.w(TAG, "same device " + Utils.toSecureString(bleDevice) +
                            " with " + Utils.toSecureString(target));
                    return bleDevice;
                }
            }
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    List<BleDevice> getAllDevices() {
        lock.readLock().lock();
        try {
            // The copy is taken under the read lock, so later adds and removes do not affect the
            // list already returned.
            return new ArrayList<>(devices);
        } finally {
            lock.readLock().unlock();
        }
    }

    void remove(BluetoothDevice device) {
        if (device == null) {
            Log.w(TAG, "bluetoothDevice is null");
            return;
        }
        lock.writeLock().lock();
        try {
            // An explicit iterator lets entries be removed during the loop, and every entry
            // matching the device is removed, not just the first.
            Iterator<BleDevice> iter = devices.iterator();
            while (iter.hasNext()) {
                BleDevice bleDevice = iter.next();
                if (device.equals(bleDevice.getBluetoothDevice())) {
                    iter.remove();
                    Log.i(TAG, "removed " + Utils.toSecureString(bleDevice));
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
}
