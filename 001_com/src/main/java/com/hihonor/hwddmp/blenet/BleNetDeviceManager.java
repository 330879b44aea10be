/*
 * Keeps the list of known BLE peers behind a read-write lock. Add, remove and clear take the write
 * lock, while lookups and snapshots take the read lock, so many readers can search at once and a
 * change waits for them.
 */
package com.hihonor.hwddmp.blenet;

import android.util.Log;

import com.hihonor.hwddmp.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class BleNetDeviceManager {
    private static final String TAG = "blenet";
    private List<BleNetDevice> devices = new ArrayList<>();
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Appends without checking for an existing entry. The callers in this package first look the
     * id up with findByDeviceId, so keeping one entry per id depends on them.
     */
    void add(BleNetDevice device) {
        lock.writeLock().lock();
        try {
            devices.add(device);
            Log.i(TAG, "added " + Utils.toSecureString(device));
        } finally {
            lock.writeLock().unlock();
        }
    }

    void remove(BleNetDevice device) {
        lock.writeLock().lock();
        try {
            devices.remove(device);
            Log.i(TAG, "removed " + Utils.toSecureString(device));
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

    /**
     * Returns the first entry that CommonUtils.isSameDevice matches against the given id.
     * Otherwise it logs the masked id and returns null.
     */
    BleNetDevice findByDeviceId(String deviceId) {
        lock.readLock().lock();
        try {
            for (BleNetDevice device : devices) {
                if (CommonUtils.isSameDevice(device.getDeviceId(), deviceId)) {
                    return device;
                }
            }
            Log.v(TAG, "not exist " + CommonUtils.toSecureStringDeviceID(deviceId));
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns a copy, so a caller can iterate it and then call add or remove without holding the
     * lock.
     */
    List<BleNetDevice> getAllDevices() {
        lock.readLock().lock();
        try {
            return new ArrayList<>(devices);
        } finally {
            lock.readLock().unlock();
        }
    }
}
