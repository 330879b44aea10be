/*
 * Tests HrpDeviceManager against Robolectric's Bluetooth shadows. Setup routes the bindings the
 * session SDK makes, loads two account devices into DeviceMonitorService, and registers a connect
 * callback that queues each state code. Each test calls connect on its own thread, waits until the
 * manager opens a GATT client to the device, gives the shadow GATT a service table and then raises
 * the link. A strap with the Heart Rate service must report states 1 then 2 and then deliver its
 * parsed measurement; a device without that service must report 1 then 5.
 */
package com.hihonor.hwddmp.fitness.hrp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import com.hihonor.hwddmp.cloudlink.CloudLinkService;
import com.hihonor.hwddmp.service.DeviceMonitorService;
import com.hihonor.hwddmp.service.IDeviceMonitorService;
import com.hihonor.hwddmp.servicebus.DataBusService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An in-process caller connects a heart-rate strap of the account through HrpDeviceManager; the
 * manager opens a BLE session to it through the session SDK (SessionService, DataBusService) and
 * reports the strap's Heart Rate Measurement notifications (GATT values) through its DataCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class HrpDeviceManagerTest {
    /**
     * NODE and MAC are the same six bytes, without and with colons; the account entry uses NODE
     * and the GATT lookup uses MAC.
     */
    private static final String NODE = "B1C2D3E4F5A6";

    private static final String MAC = "B1:C2:D3:E4:F5:A6";

    /**
     * These are the Bluetooth 16-bit UUIDs 0x180D (Heart Rate service), 0x2902 (Client
     * Characteristic Configuration descriptor) and 0x2A37 (Heart Rate Measurement), each written
     * on the base UUID.
     */
    private static final UUID HRP_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final UUID HEART_RATE = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    /** A device of the account that is no heart-rate sensor. */
    private static final String OTHER_NODE = "B1C2D3E4F5A7";

    /**
     * Connect states in the order they arrive; poll with a timeout returns null if none comes, and
     * intValue then fails the test.
     */
    private final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();

    /**
     * The manager comes from getInstance; setup registers the connect callback again before each
     * test.
     */
    private final HrpDeviceManager manager = HrpDeviceManager.getInstance();

    /** The app's bus and monitor services run; the account holds the straps. */
    @Before
    public void startServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // ANDROID_ID is set to a fixed value in the shadow settings before any service starts.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The user lets the app connect to Bluetooth devices.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Robolectric answers each bindService call for these intents with the given component and
        // binder: a real DataBusService for the bus, an empty Binder for nearby, and a real
        // CloudLinkService for cloud link.
        Intent busIntent = new Intent("com.hihonor.hwddmp.servicebus.DataBusService").setPackage(pkg);
        IBinder busBinder = Robolectric.buildService(DataBusService.class).create().get().onBind(busIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(busIntent,
                new ComponentName(pkg, DataBusService.class.getName()), busBinder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.hihonor.nearby.NEARBY_SERVICE").setPackage(pkg),
                new ComponentName(pkg, "com.hihonor.nearby.NearbyService"), new Binder());
        Intent cloudIntent = new Intent("com.hihonor.hwddmp.cloudlink.CloudLinkService").setPackage(pkg);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cloudIntent,
                new ComponentName(pkg, CloudLinkService.class.getName()),
                Robolectric.buildService(CloudLinkService.class).create().get().onBind(cloudIntent));
        // DeviceMonitorService is created directly and used through its stub. The account list is
        // loaded here so the node ids that the tests pass to connect are in it.
        IDeviceMonitorService monitor = IDeviceMonitorService.Stub.asInterface(
                Robolectric.buildService(DeviceMonitorService.class).create().get().onBind(new Intent()));
        // Both devices get the same product id, F001; only their node ids differ.
        monitor.initCloudeDevList(pkg, Arrays.asList(strap(NODE), strap(OTHER_NODE)), false);
        // "app" is the caller key, and the data callback in the first test is registered under the
        // same key.
        manager.setConnectCallback("app", states::add);
    }

    /**
     * Builds one account entry as a JSON string: the cloud id is cloud- plus the node, and the
     * udid is the node itself, so NODE gives udid B1C2D3E4F5A6.
     */
    private static String strap(String node) throws Exception {
        return new JSONObject().put("devId", "cloud-" + node).put("udid", node).put("prdId", "F001")
                .put("deviceName", "HR strap").toString();
    }

    @Test
    public void connectsStrapAndReportsHeartRate() throws Exception {
        BlockingQueue<Bundle> heartRates = new LinkedBlockingQueue<>();
        // Only 2a37 data from NODE is queued, so data of another type or from another device
        // cannot satisfy the poll.
        manager.setDataCallback("app", (deviceId, type, data) -> {
            if (NODE.equals(deviceId) && "2a37".equals(type)) {
                heartRates.add(data);
            }
        });
        // connect waits for the session while the strap's link comes up (below).
        new Thread(() -> manager.connect(NODE, "hrp")).start();

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // Waits up to 100 rounds of 50 ms, 5 s, until the shadow has recorded a BluetoothGatt for
        // the device, that is, until the manager has started a GATT connection.
        for (int i = 0; i < 100 && shadowOf(device).getBluetoothGatts().isEmpty(); i++) {
            Thread.sleep(50);
        }
        // The service table and the notification permission are set on the shadow before the link
        // comes up, so the Heart Rate characteristic is there when services are discovered.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(HRP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic heartRate = new BluetoothGattCharacteristic(HEART_RATE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The CCCD is the descriptor written to turn notifications on, and PERMISSION_WRITE allows
        // that write.
        heartRate.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(heartRate);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(heartRate);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // 1 comes first, right after the link comes up; the longer 10 s wait for 2 covers service
        // discovery and notification setup.
        assertEquals(1, states.poll(5, TimeUnit.SECONDS).intValue());
        assertEquals(2, states.poll(10, TimeUnit.SECONDS).intValue());

        // Heart Rate Measurement: uint8 rate 72, sensor contact detected, one RR interval (1024/1024 s).
        heartRate.setValue(new byte[] {0x16, 72, 0x00, 0x04});
        // Calls the manager's own GATT callback with the characteristic, which now holds the new
        // value, as the stack would do for a notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, heartRate);
        Bundle data = heartRates.poll(5, TimeUnit.SECONDS);
        assertNotNull(data);
        // Fields come as a serializable Map. assertEquals with int literals boxes them to Integer
        // and compares with equals, so the values must be Integers, not Longs.
        Map<?, ?> fields = (Map<?, ?>) data.getSerializable("com.hihonor.hwddmp.fitness.KEY_MESSAGE_FITNESS_DATA");
        assertEquals(72, fields.get("heartRate"));
        assertEquals(2, fields.get("sensorContact"));
        assertEquals(Collections.singletonList(1024), fields.get("rrInterval"));
    }

    /** A device without the Heart Rate service: the caller hears "connecting", then "connect failed". */
    @Test
    public void deviceWithoutHeartRateServiceIsReportedAsConnectFailure() throws Exception {
        // OTHER_NODE is also in the account list, so the failure comes from its GATT table and not
        // from an unknown device.
        new Thread(() -> manager.connect(OTHER_NODE, "hrp")).start();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("B1:C2:D3:E4:F5:A7");
        for (int i = 0; i < 100 && shadowOf(device).getBluetoothGatts().isEmpty(); i++) {
            Thread.sleep(50);
        }
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Battery service 0x180F with Battery Level 0x2A19 makes a valid GATT table that has no
        // Heart Rate service.
        BluetoothGattService battery = new BluetoothGattService(
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 0));
        shadowOf(gatt).addDiscoverableService(battery);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(1, states.poll(5, TimeUnit.SECONDS).intValue());
        // 5 follows 1 once service discovery finds no Heart Rate service; no data callback is
        // needed for this path.
        assertEquals(5, states.poll(10, TimeUnit.SECONDS).intValue());
    }
}
