/*
 * Runs the AP discovery path inside Robolectric. The test puts two set-up-mode hotspots into the
 * shadow WifiManager, creates DiscoverService and binds it through its AIDL stub in the same
 * process, then subscribes with the AP exchange medium and the MLINK_BIND capability. Found
 * devices come back through onDeviceFound, so the test keeps running the main looper until one
 * arrives. Every reported device must be the camera hotspot, so the lamp hotspot, whose info field
 * differs, must not be reported for this capability.
 */
package com.hihonor.hwddmp.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An IoT product in set-up mode shows as a Wi-Fi hotspot named "RY-manu-name-info"; an AP
 * subscription to DiscoverService finds it from the scan results, with the bind capability that
 * its info field carries, and a product of another capability is not reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IotProductDiscoveryJobTest {
    @Test
    public void hotspotOfAProductInSetUpModeIsFoundWithItsCapability() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = context.getSystemService(WifiManager.class);
        List<ScanResult> results = new ArrayList<>();
        // Two hotspots whose info fields differ; the loop at the end requires that only the first
        // is reported.
        Collections.addAll(results, hotspot("RY-0001-Cam-0001A003ABCD", "02:00:00:00:00:01"),
            hotspot("RY-0002-Lamp-0002A002EFGH", "02:00:00:00:00:02"));
        // Scan results are set before the service is created and the subscription starts, so any
        // scan the service reads already holds both hotspots.
        shadowOf(wifi).setScanResults(results);
        DiscoverService service = Robolectric.buildService(DiscoverService.class).create().get();
        // asInterface on a binder from the same process returns the local object, so calls on
        // discover run directly with no marshalling.
        IDiscoverService discover = IDiscoverService.Stub.asInterface(
            service.onBind(new Intent("com.hihonor.hwddmp.DiscoverService")));
        // Callbacks may run on another thread while the test thread reads the list, so a
        // thread-safe list is used.
        List<DeviceInfo> found = new CopyOnWriteArrayList<>();
        SubscribeInfo info = new SubscribeInfo.Builder().setSubscribeId(3)
            .setDiscoverMode(DiscoverMode.ACTIVE).setExchangeMedium(ExchangeMedium.MAGICLINK_AP)
            .setExchangeFreq(ExchangeFreq.LOW).setCapability(Capability.MLINK_BIND).build();

        // The test expects 0 for an accepted subscription; devices are reported later through
        // onDeviceFound.
        assertEquals(0, discover.startDiscovery("iot", info, new IDiscoveryCallback.Stub() {
            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                found.add(deviceInfo);
            }

            // Failure and success notices are ignored; the test judges only by the devices found.
            @Override
            public void onDiscoverFailed(int subscribeId, String failReason) {
            }

            @Override
            public void onDiscoverySuccess(int subscribeId) {
            }
        }));
        // Up to 40 rounds of 50 ms, about 2 s, each running the main looper's queued work; it
        // stops as soon as one device arrives.
        for (int i = 0; i < 40 && found.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertTrue(!found.isEmpty());
        // Checks every device found, not just the first, so a report of the lamp hotspot fails the
        // test.
        for (DeviceInfo device : found) {
            assertEquals("ABCD", device.getDevIdHash());
            assertTrue(device.getCapabilityList().contains(Capability.MLINK_BIND));
            // The first connect address must have the type that matches the subscription's
            // exchange medium.
            assertEquals(ConnectType.MAGICLINK_AP, device.getConnectAddrs().get(0).getConnectType());
        }
    }

    /**
     * Only SSID and BSSID are set; every other ScanResult field keeps its default.
     */
    private static ScanResult hotspot(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        return result;
    }
}
