package com.hihonor.hwddmp.devicemonitor;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.text.TextUtils;

import com.hihonor.hwddmp.deviceinfo.DeviceInfo;
import com.hihonor.hwddmp.service.DeviceRepository;
import com.hihonor.hwddmp.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compat discovery for close-range adverts that carry no heartbeat (older peers and laptops): an
 * advert from a device the repository knows by its BLE address counts as a heartbeat of that
 * device, under the name the advert carries. It also tells whether a device has a BLE (GATT) link
 * to this phone, and closes the GATT client links it holds.
 */
public class HiPlayMonitor {
    private static final String TAG = "HiPlayMonitor";

    private final Context context;

    private final HiPlayDeviceListener listener;

    private final Map<String, BluetoothGatt> gattClients = new HashMap<>();

    private volatile DeviceRepository deviceRepository;

    /**
     * Hears the devices compat discovery finds.
     */
    public interface HiPlayDeviceListener {
        void onDeviceFound(DeviceInfo deviceInfo);
    }

    public HiPlayMonitor(Context context, HiPlayDeviceListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setDeviceRepository(DeviceRepository deviceRepository) {
        this.deviceRepository = deviceRepository;
    }

    public void onScanResult(int callbackType, ScanResult result) {
        DeviceRepository repository = deviceRepository;
        BluetoothDevice device = result == null ? null : result.getDevice();
        if (repository == null || device == null || listener == null) {
            return;
        }
        DeviceInfo record = repository.getDeviceInfoByMac(device.getAddress()).orElse(null);
        if (record == null) {
            LogUtil.d(TAG, "onScanResult: unknown device, callbackType " + callbackType);
            return;
        }
        ScanRecord scanRecord = result.getScanRecord();
        String name = scanRecord == null ? null : scanRecord.getDeviceName();
        DeviceInfo found = new DeviceInfo(record.getDeviceId(), record.getDeviceUdid(),
            TextUtils.isEmpty(name) ? record.getDeviceName() : name, record.getDeviceType(), record.getVersionType());
        found.setHeartbeatTimestamp(System.nanoTime());
        listener.onDeviceFound(found);
    }

    /**
     * Whether the device with this udid has a GATT link to this phone.
     */
    public boolean isBleConnected(String udid) {
        DeviceRepository repository = deviceRepository;
        if (repository == null || TextUtils.isEmpty(udid)) {
            return false;
        }
        String mac = null;
        for (DeviceInfo info : repository.getAllDeviceInfo()) {
            if (udid.equals(info.getDeviceUdid())) {
                mac = info.getDeviceMac();
                break;
            }
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (TextUtils.isEmpty(mac) || manager == null) {
            return false;
        }
        try {
            List<BluetoothDevice> connected = manager.getConnectedDevices(BluetoothProfile.GATT);
            for (BluetoothDevice device : connected) {
                if (mac.equalsIgnoreCase(device.getAddress())) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            LogUtil.e(TAG, "isBleConnected: " + e.getMessage());
        }
        return false;
    }

    /**
     * Closes every GATT client link this monitor holds.
     */
    public void disconnectAllClients() {
        synchronized (gattClients) {
            for (BluetoothGatt gatt : gattClients.values()) {
                try {
                    gatt.disconnect();
                    gatt.close();
                } catch (SecurityException e) {
                    LogUtil.e(TAG, "disconnectAllClients: " + e.getMessage());
                }
            }
            gattClients.clear();
        }
    }
}
