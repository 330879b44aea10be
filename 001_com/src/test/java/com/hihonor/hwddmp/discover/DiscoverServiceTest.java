/*
 * Runs DiscoverService in Robolectric and talks to it only through its binder interface. bind
 * enables the default adapter, creates the service and wraps the binder returned for the service
 * action; every test destroys the service afterwards. Classic discovery is fed by broadcasting
 * ACTION_FOUND for shadow devices until the client callback hears one. BLE discovery is fed with
 * the advertisement from the service's own publication: it is turned into raw advertising bytes
 * and passed as a scan result to the callbacks registered with the shadow scanner. Reflection
 * reaches the service's managers where a test must run their thread or inspect their advertiser or
 * advertising set.
 */
package com.hihonor.hwddmp.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A client binds DiscoverService by its action, starts a Bluetooth discovery and receives the
 * classic device that the adapter finds; over BLE it finds a published device once the app holds
 * the permissions its manifest declares, and is refused without them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiscoverServiceTest {
    /**
     * Kept so that destroyService can end the service bind created; null when a test never bound.
     */
    private ServiceController<DiscoverService> controller;

    /** Starts DiscoverService with Bluetooth on and binds it by its action, as a client does. */
    private IDiscoverService bind() {
        // Enables the default adapter before the service is created.
        BluetoothAdapter.getDefaultAdapter().enable();
        controller = Robolectric.buildService(DiscoverService.class).create();
        // The service action goes in the bind intent, as it would in a client's intent.
        return IDiscoverService.Stub.asInterface(
            controller.get().onBind(new Intent("com.hihonor.hwddmp.DiscoverService")));
    }

    /** Its managers live as long as the process: each test ends the service, as the system does. */
    @After
    public void destroyService() {
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void classicDeviceFoundByTheAdapterReachesTheClient() throws Exception {
        IDiscoverService discover = bind();
        BlockingQueue<DeviceInfo> found = new LinkedBlockingQueue<>();
        // Classic Bluetooth subscription: id 1, active mode, low frequency, CAST_PLUS capability.
        SubscribeInfo info = new SubscribeInfo.Builder().setSubscribeId(1)
            .setDiscoverMode(DiscoverMode.ACTIVE).setExchangeMedium(ExchangeMedium.BT)
            .setExchangeFreq(ExchangeFreq.LOW).setCapability(Capability.CAST_PLUS).build();

        // This callback's failure queue is never read in this test.
        discover.startDiscovery("test", info, callback(found, new LinkedBlockingQueue<>()));
        DeviceInfo heard = hearClassicDevice("11:22:33:44:55:66", found);

        assertNotNull(heard);
        assertEquals("Speaker", heard.getDeviceName());
        // The found device's first connect address must be of type BR.
        assertEquals(ConnectType.BR, heard.getConnectAddrs().get(0).getConnectType());
    }

    @Test
    public void classicDeviceStillReachesAClientAfterAnotherClientStops() throws Exception {
        IDiscoverService discover = bind();
        BlockingQueue<DeviceInfo> found = new LinkedBlockingQueue<>();
        // One builder serves both subscriptions; calling setSubscribeId before each build gives
        // ids 1 and 2.
        SubscribeInfo.Builder bt = new SubscribeInfo.Builder().setDiscoverMode(DiscoverMode.ACTIVE)
            .setExchangeMedium(ExchangeMedium.BT).setExchangeFreq(ExchangeFreq.LOW).setCapability(Capability.CAST_PLUS);
        discover.startDiscovery("test", bt.setSubscribeId(1).build(), callback(found, new LinkedBlockingQueue<>()));
        discover.startDiscovery("other", bt.setSubscribeId(2).build(),
            callback(new LinkedBlockingQueue<>(), new LinkedBlockingQueue<>()));
        // Stops only the other client's subscription (id 2); the first client's discovery must
        // keep receiving devices.
        discover.stopDiscovery("other", 2);
        // The BR manager starts and stops the scan on its own thread: that thread handles all three first.
        HandlerThread brThread = ReflectionHelpers.getField(
            ReflectionHelpers.getField(controller.get(), "mUniBrManager"), "mUniBrThread");
        // idle runs every message queued on that thread's looper, so the stop is handled before
        // the device is broadcast.
        shadowOf(brThread.getLooper()).idle();
        DeviceInfo heard = hearClassicDevice("11:22:33:44:55:77", found);

        assertNotNull(heard);
        assertEquals("Speaker", heard.getDeviceName());
    }

    /** A client stops the router discovery it started: the stop succeeds. */
    @Test
    public void routerDiscoveryStops() throws Exception {
        IDiscoverService discover = bind();
        SubscribeInfo info = new SubscribeInfo.Builder().setSubscribeId(4).setDiscoverMode(DiscoverMode.ACTIVE)
            .setExchangeMedium(ExchangeMedium.THIRD_PARTY_ROUTER).setExchangeFreq(ExchangeFreq.LOW)
            .setCapability(Capability.CAST_PLUS).build();
        // startDiscovery returns 0 for a router subscription, and stopDiscovery with the same
        // package name and id also returns 0.
        assertEquals(0, discover.startDiscovery("router", info,
            callback(new LinkedBlockingQueue<>(), new LinkedBlockingQueue<>())));

        assertEquals(0, discover.stopDiscovery("router", 4));
    }

    /** The BR scan starts on the manager's own thread: the adapter reports the device until it is heard. */
    private static DeviceInfo hearClassicDevice(String mac, BlockingQueue<DeviceInfo> found) throws Exception {
        // A shadow classic-type device named Speaker, the name the tests then check.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName("Speaker");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        DeviceInfo heard = null;
        // Up to 50 rounds of broadcast, main-looper idle and 100 ms poll, about 5 seconds in all.
        // Stops at the first device heard, and returns null if none arrives.
        for (int i = 0; i < 50 && heard == null; i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            // Robolectric runs broadcast receivers on the main looper, so it is idled to deliver
            // ACTION_FOUND.
            shadowOf(Looper.getMainLooper()).idle();
            heard = found.poll(100, TimeUnit.MILLISECONDS);
        }
        return heard;
    }

    /** Grants what a user grants the app: every permission its manifest declares. */
    private static void grantDeclaredPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // requestedPermissions lists the permissions the manifest declares.
        String[] declared = app.getPackageManager()
            .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(declared);
    }

    /** Found devices and discovery failures ("id:reason") of a discovery through the binder. */
    private static IDiscoveryCallback callback(BlockingQueue<DeviceInfo> found, BlockingQueue<String> failed) {
        // Each found device and each failure goes into its queue; success reports are ignored.
        return new IDiscoveryCallback.Stub() {
            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                found.add(deviceInfo);
            }

            @Override
            public void onDiscoverFailed(int subscribeId, String failReason) {
                // Formats a failure as the subscribe id, a colon and the reason, as in
                // 2:ERR_NO_PERMISSION.
                failed.add(subscribeId + ":" + failReason);
            }

            @Override
            public void onDiscoverySuccess(int subscribeId) {
            }
        };
    }

    /**
     * BLE subscription with id 2, the id that failure strings in the refusal test start with.
     */
    private static SubscribeInfo bleSubscription() {
        return new SubscribeInfo.Builder().setSubscribeId(2).setDiscoverMode(DiscoverMode.ACTIVE)
            .setExchangeMedium(ExchangeMedium.BLE).setExchangeFreq(ExchangeFreq.LOW)
            .setCapability(Capability.CAST_PLUS).build();
    }

    @Test
    public void bleDiscoveryFindsAPublishedDevice() throws Exception {
        // Permissions are granted before the service is bound and before anything is published.
        grantDeclaredPermissions();
        IDiscoverService discover = bind();

        // A device publishes its capability over BLE; its advertisement is what the radio sends.
        BlockingQueue<Integer> published = new LinkedBlockingQueue<>();
        assertEquals(0, discover.publishService("peer", new PublishInfo.Builder().setPublishId(1)
            .setDiscoverMode(DiscoverMode.ACTIVE).setExchangeMedium(ExchangeMedium.BLE)
            .setExchangeFreq(ExchangeFreq.LOW).setCapability(Capability.CAST_PLUS).build(),
            new IPublishCallback.Stub() {
                @Override
                public void onPublishFail(int publishId, String reason) {
                    // A failed publication adds the negated id, so the poll below gets -1 instead
                    // of waiting out the timeout.
                    published.add(-publishId);
                }

                @Override
                public void onPublishSuccess(int publishId) {
                    published.add(publishId);
                }
            }));
        // Waits up to 10 seconds for the publication result.
        assertEquals(Integer.valueOf(1), published.poll(10, TimeUnit.SECONDS));
        // The advertiser that the app's BLE layer holds for the whole process.
        BluetoothLeAdvertiser advertiser =
            ReflectionHelpers.getField(UniBleApi.getInstance(), "mBluetoothLeAdvertiser");
        // The last advertisement given to this advertiser is the one the publication just started.
        AdvertiseData advertised = shadowOf(advertiser).getLastAdvertisingData();
        assertNotNull(advertised);

        BlockingQueue<DeviceInfo> found = new LinkedBlockingQueue<>();
        BlockingQueue<String> failed = new LinkedBlockingQueue<>();
        assertEquals(0, discover.startDiscovery("finder", bleSubscription(), callback(found, failed)));
        // The scanner's shadow records the callbacks registered with it.
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // The scan may start after startDiscovery returns, so this waits up to 100 × 100 ms, 10
        // seconds, for a callback to be registered.
        for (int i = 0; i < 100 && shadowOf(scanner).getScanCallbacks().isEmpty(); i++) {
            Thread.sleep(100);
        }
        // The scanner hears the advertisement from another BLE address.
        BluetoothDevice peer = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
        // Scan result with RSSI -50 and timestamp 0, parsed from the advertised fields written out
        // as raw bytes.
        ScanResult heard = new ScanResult(peer, ScanRecord.parseFromBytes(bytes(advertised)), -50, 0L);
        // Delivers the result to every registered callback, as the radio would.
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, heard);
        }

        DeviceInfo device = found.poll(10, TimeUnit.SECONDS);
        // The message includes the first queued failure, if any, so a failed discovery shows its
        // reason.
        assertNotNull("discovery failed: " + failed.peek(), device);
        assertTrue(device.getCapabilityList().contains(Capability.CAST_PLUS));
        assertEquals(ConnectType.BLE, device.getConnectAddrs().get(0).getConnectType());
        // The connect address must be the scanned peer's address, the one the scan result came
        // from.
        assertEquals("AA:BB:CC:DD:EE:01", device.getConnectAddrs().get(0).getAddress());
    }

    @Test
    public void bleDiscoveryIsRefusedWithoutTheScanPermission() throws Exception {
        // No permissions are granted here, unlike in the BLE discovery test.
        IDiscoverService discover = bind();
        BlockingQueue<DeviceInfo> found = new LinkedBlockingQueue<>();
        BlockingQueue<String> failed = new LinkedBlockingQueue<>();

        // startDiscovery still returns 0; the refusal arrives afterwards through onDiscoverFailed.
        assertEquals(0, discover.startDiscovery("finder", bleSubscription(), callback(found, failed)));

        // Subscription id 2 from bleSubscription, then the reason.
        assertEquals("2:ERR_NO_PERMISSION", failed.poll(10, TimeUnit.SECONDS));
        assertTrue(found.isEmpty());
    }

    /** A second MagicLink publication updates the running advertisement: its scan response keeps the start's id. */
    @Test
    public void magicLinkAdvertisementUpdateKeepsTheScanResponseId() throws Exception {
        grantDeclaredPermissions();
        IDiscoverService discover = bind();
        // Sets common device info with MagicLink, BtMac and ProductID entries before publishing.
        discover.setCommonDeviceInfo(Arrays.asList(new CommonDeviceInfo("MagicLink", "1"),
            new CommonDeviceInfo("BtMac", "11:22:33:44:55:66"), new CommonDeviceInfo("ProductID", "PRODUCT-0123456789")));
        BlockingQueue<Integer> published = new LinkedBlockingQueue<>();
        IPublishCallback callback = new IPublishCallback.Stub() {
            @Override
            public void onPublishFail(int publishId, String reason) {
                published.add(-publishId);
            }

            @Override
            public void onPublishSuccess(int publishId) {
                published.add(publishId);
            }
        };
        // The first MagicLink publication, id 1, starts the advertisement.
        discover.publishService("ml", magicLinkPublication(1), callback);
        assertEquals(Integer.valueOf(1), published.poll(10, TimeUnit.SECONDS));
        // Runs the tasks queued on the main looper before the advertising set is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The started set hands later scan responses to the Bluetooth stack: record them there.
        AdvertiseData[] response = new AdvertiseData[1];
        // Reads the started AdvertisingSet from the service's MagicLink manager, through its
        // advertiser field.
        AdvertisingSet set = ReflectionHelpers.getField(ReflectionHelpers.getField(
            ReflectionHelpers.getField(controller.get(), "mMLinkBleManager"), "mMLinkNonAdvertiser"), "mAdvertisingSet");
        Class<?> gatt = Class.forName("android.bluetooth.IBluetoothGatt");
        // Replaces the set's mGatt with a dynamic proxy of IBluetoothGatt. A setScanResponseData
        // call stores its second argument as the new scan response; any other call returns null.
        ReflectionHelpers.setField(set, "mGatt", Proxy.newProxyInstance(gatt.getClassLoader(), new Class<?>[] {gatt},
            (proxy, method, args) -> method.getName().equals("setScanResponseData") ? response[0] = (AdvertiseData) args[1] : null));

        // The second publication, id 2, must reach the set as a scan-response update that the
        // proxy records.
        discover.publishService("ml", magicLinkPublication(2), callback);

        assertEquals(Integer.valueOf(2), published.poll(10, TimeUnit.SECONDS));
        // If the update never called setScanResponseData, response[0] is still null and this line
        // throws.
        assertNotNull("the start used id 2502", response[0].getManufacturerSpecificData().get(2502));
    }

    private static PublishInfo magicLinkPublication(int id) {
        // MagicLink BLE publication with MLINK_BIND capability; only the id differs between calls.
        return new PublishInfo.Builder().setPublishId(id).setDiscoverMode(DiscoverMode.ACTIVE)
            .setExchangeMedium(ExchangeMedium.MAGICLINK_BLE).setExchangeFreq(ExchangeFreq.LOW)
            .setCapability(Capability.MLINK_BIND).build();
    }

    /** The advertising data as it goes on air: length, type 0x16 (16-bit UUID service data), UUID, payload. */
    private static byte[] bytes(AdvertiseData data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only service-data entries are written; the other fields of the AdvertiseData are left
        // out.
        for (Map.Entry<ParcelUuid, byte[]> entry : data.getServiceData().entrySet()) {
            // A 16-bit service UUID sits in bits 32 to 47 of the Bluetooth base UUID's most
            // significant half, so it is shifted down 32 and masked to 16 bits.
            int uuid = (int) (entry.getKey().getUuid().getMostSignificantBits() >>> 32) & 0xFFFF;
            // The length byte counts the type byte, the two UUID bytes and the payload: a 5-byte
            // payload gives 8.
            out.write(3 + entry.getValue().length);
            out.write(0x16);
            // Little-endian, as on air: write keeps only the low 8 bits, so 0x1234 goes out as
            // 0x34 then 0x12.
            out.write(uuid);
            out.write(uuid >>> 8);
            out.write(entry.getValue(), 0, entry.getValue().length);
        }
        return out.toByteArray();
    }
}
