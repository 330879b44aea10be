/*
 * Keeps discovered devices in one shared store keyed by device id hash, reached through a lazily
 * created singleton. put stores a newly built DeviceInfo and replaces any entry with that hash.
 * update either builds from the new device or merges its connect addresses into the stored one,
 * atomically for that key. get, getByType, remove and removeByType read or drop entries. The
 * backing ConcurrentHashMap lets these be called from several threads without an outer lock.
 * getByType and removeByType iterate a weakly consistent view of the values, so entries changed
 * during the scan may or may not be seen.
 */
package com.hihonor.hwddmp.discover;

import android.util.Log;

import androidx.annotation.NonNull;

import com.hihonor.hwddmp.utils.CommonUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * *Discoverd Device Storage*<br>
 *
 */
public class DiscoveredDeviceStorage {
    private static final String MODULE = "[Discover][ProtocolShelf][DiscoveredDeviceStorage]";
    private static final String TAG = "ProtocolShelf";
    private final Map<String, DeviceInfo> deviceInfoMap;

    /**
     * volatile makes threads that read instance outside the synchronized block see a fully
     * constructed object; without it, double-checked locking could publish a partly built
     * instance.
     */
    private static volatile DiscoveredDeviceStorage instance = null;

    public static DiscoveredDeviceStorage getInstance() {
        // double check is used
        if (instance == null) {
            synchronized (DiscoveredDeviceStorage.class) {
                // Two threads can both pass the first null check, so this second check under the
                // class lock lets only the first one create the instance.
                if (instance == null) {
                    instance = new DiscoveredDeviceStorage();
                }
            }
        }
        return instance;
    }

    private DiscoveredDeviceStorage() {
        // ConcurrentHashMap rejects null keys and values, which is why put, update and remove
        // return null on a null hash before reaching the map.
        this.deviceInfoMap = new ConcurrentHashMap<>();
    }

    public DeviceInfo get(String deviceIdHash) {
        Log.i(TAG,MODULE + "device get: " + CommonUtils.toSecureStringDeviceID(deviceIdHash));
        return deviceInfoMap.get(deviceIdHash);
    }

    /**
     * Builds a new HashSet on each call, so changing the result does not change the store; a type
     * with no matching devices gives an empty set.
     */
    public Set<DeviceInfo> getByType(DeviceType deviceType) {
        Log.i(TAG,MODULE + "device get by type: " + deviceType);
        Collection<DeviceInfo> devices = deviceInfoMap.values();
        Set<DeviceInfo> deviceSet = new HashSet<>();
        for (DeviceInfo info : devices) {
            if (info.getDeviceType() == deviceType) {
                deviceSet.add(info);
            }
        }
        return deviceSet;
    }

    /*
     * Stores a copy of the given device, keyed by its device id hash.
     */
    public DeviceInfo put(@NonNull DeviceInfo newDeviceInfo) {
        String deviceIdHash = newDeviceInfo.getDevIdHash();
        if (deviceIdHash == null) {
            return null;
        }
        // The map holds, and the method returns, the newly built object rather than the argument
        // itself.
        DeviceInfo deviceInfo = new DeviceInfo.Builder().fromDeviceInfo(newDeviceInfo).build();
        deviceInfoMap.put(deviceIdHash, deviceInfo);
        Log.i(TAG,MODULE + "device put: " + CommonUtils.toSecureStringDeviceID(deviceIdHash));
        return deviceInfo;
    }

    public DeviceInfo remove(String deviceIdHash) {
        Log.i(TAG,MODULE + "device removed: " + CommonUtils.toSecureStringDeviceID(deviceIdHash));
        if (deviceIdHash == null) {
            return null;
        }
        return deviceInfoMap.remove(deviceIdHash);
    }

    public Set<DeviceInfo> removeByType(DeviceType deviceType) {
        Log.i(TAG,MODULE + "device get by type: " + deviceType);
        Collection<DeviceInfo> devices = deviceInfoMap.values();
        Set<DeviceInfo> deviceSet = new HashSet<>();
        for (DeviceInfo info : devices) {
            if (info.getDeviceType() == deviceType) {
                // ConcurrentHashMap allows removal while its values view is being iterated. If
                // another thread removed the entry first, remove returns null, and that null is
                // not added to the result.
                DeviceInfo deviceInfo = deviceInfoMap.remove(info.getDevIdHash());
                if (deviceInfo != null) {
                    deviceSet.add(deviceInfo);
                }
            }
        }
        return deviceSet;
    }

    /*
     * Stores the device, merging its connect addresses into an already stored entry.
     */
    public DeviceInfo update(@NonNull DeviceInfo newDeviceInfo) {
        String deviceIdHash = newDeviceInfo.getDevIdHash();
        if (deviceIdHash == null) {
            return null;
        }
        // compute runs the remapping for this key atomically, so two concurrent updates of the
        // same device cannot overwrite each other's merge. When an entry exists, the result keeps
        // the stored device's fields and passes the new device only to combineConnectAddrs, so
        // other fields of newDeviceInfo reach the result only through that call.
        DeviceInfo deviceInfo = deviceInfoMap.compute(deviceIdHash, (key, existing) -> {
            DeviceInfo.Builder infoBuilder = new DeviceInfo.Builder();
            if (existing == null) {
                infoBuilder.fromDeviceInfo(newDeviceInfo);
            } else {
                infoBuilder.fromDeviceInfo(existing);
                infoBuilder.combineConnectAddrs(newDeviceInfo);
            }
            return infoBuilder.build();
        });
        Log.i(TAG,MODULE + "device update: " + CommonUtils.toSecureStringDeviceID(deviceIdHash));
        return deviceInfo;
    }

}
