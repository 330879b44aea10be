/*
 * Runs HealthService end to end against LoopbackCloud, whose requests are answered by the
 * Dispatcher given to start. Before each test the cloud serves a shelf with two products, H001 and
 * H002. Both list the same kit size and digest, but H002 downloads a copy with one byte changed.
 * bindWithAccountMonitor signs in, waits for the access token, loads the account device list and
 * binds HealthService. The first test drives connect, measurement, history and user management
 * through the binder, with the monitor's side played by Robolectric's GATT shadows; the second
 * checks that a digest mismatch stops connect before any GATT client opens.
 */
package com.hihonor.hwddmp.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.provider.Settings;

import com.hihonor.clouddevicemanager.LoopbackCloud;
import com.hihonor.hwddmp.health.callback.HealthConnectCallback;
import com.hihonor.hwddmp.health.callback.HealthDataCallback;
import com.hihonor.hwddmp.health.callback.HealthHistoryDataCallback;
import com.hihonor.hwddmp.health.callback.HealthInfoManageCallback;
import com.hihonor.hwddmp.health.data.DeviceParameter;
import com.hihonor.hwddmp.health.data.HealthData;
import com.hihonor.hwddmp.health.data.UserInfo;
import com.hihonor.hwddmp.resourceenv.ResourceEnvConfig;
import com.hihonor.hwddmp.service.DeviceMonitorService;
import com.hihonor.hwddmp.service.IDeviceMonitorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A blood-pressure monitor of the account (its product's kit on the cloud) is connected through
 * HealthService's binder; the service gets the product's kit through the app's download code, loads
 * it and runs the device through it: connect over GATT, a measurement from the monitor's Blood
 * Pressure Measurement value, the history and the device's users.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthServiceTest {
    private static final String PRODUCT = "H001";

    /**
     * NODE and MAC are the same six bytes; the account entry uses NODE and the GATT lookup uses
     * MAC.
     */
    private static final String NODE = "A1B2C3D4E5F6";

    private static final String MAC = "A1:B2:C3:D4:E5:F6";

    /** A product whose kit file comes with one byte changed on the way: same size, other digest. */
    private static final String TAMPERED = "H002";

    /**
     * Bluetooth 16-bit UUIDs 0x1810 (Blood Pressure service) and 0x2A35 (Blood Pressure
     * Measurement), each written on the base UUID.
     */
    private static final UUID BP_SERVICE = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");

    private static final UUID BP_MEASUREMENT = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb");

    private final LoopbackCloud cloud = new LoopbackCloud();

    /**
     * All callbacks queue their events here in order. add throws IllegalStateException once 8 are
     * waiting, but each test polls after every step, so the queue stays short.
     */
    private final BlockingQueue<Object> events = new ArrayBlockingQueue<>(8);

    @Before
    public void startCloud() throws Exception {
        // Compiled once per JVM and shared by every test.
        byte[] kit = HealthKitFile.bytes();
        byte[] tampered = kit.clone();
        // Flips the lowest bit of the middle byte, for example byte 500 of a 1000-byte kit. The
        // size does not change, so only the digest can tell the two files apart.
        tampered[tampered.length / 2] ^= 1;
        // MD5 of the unchanged kit as 32 lowercase hex digits; %032x keeps the leading zeros that
        // BigInteger would drop. Both products list this digest.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(kit)));
        JSONArray protocols = new JSONArray();
        // The two shelf entries differ only in product id, so any difference in outcome comes from
        // the downloaded bytes.
        for (String productId : new String[] {PRODUCT, TAMPERED}) {
            // The match pattern BPM is the same name used by the account entry and by every call
            // on the service.
            JSONObject product = new JSONObject().put("product_id", productId).put("shelf_type", "health")
                    .put("business_type", 1).put("register_type", 0).put("communication", new JSONArray()
                            .put(new JSONObject().put("discovery_type", 1).put("match_type", 0).put("bind_type", 3)
                                    .put("match_pattern", new JSONArray().put("BPM")).put("match_rule", "name")));
            // resource_size is the unchanged kit's length, which the altered copy shares.
            JSONObject resource = new JSONObject().put("product_id", productId).put("resource_id", "r-" + productId)
                    .put("resource_name", productId + ".zip").put("resource_size", kit.length).put("version", "1.0")
                    .put("version_id", "v1").put("digest", md5)
                    .put("entry_class", "com.hihonor.hwddmp.health.MeasureKit");
            // The shelf content is itself JSON carried as a string inside protocolContent, so it
            // is serialized here and then again inside the outer list.
            String content = new JSONObject()
                    .put("checked", new JSONObject().put("index_all", product).put("resource", resource)).toString();
            protocols.put(new JSONObject().put("prdId", productId).put("protocolType", "shelf").put("timestamp", 1)
                    .put("protocolContent", content));
        }
        String shelf = new JSONObject().put("errorCode", "0")
                .put("data", new JSONObject().put("protocolList", protocols)).toString();
        cloud.start(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    // Routes by request path. Any other path gets 404, and an exception while
                    // building a reply gets 500.
                    switch (request.getPath()) {
                        case "/device/mgmt/v1/queryProtocolInfo":
                            return new MockResponse().setBody(shelf);
                        case "/api/plugin/plugin-version-service/v1/getPluginByVersionInfo":
                            // Reads pluginNO from the first entry of the request's
                            // pluginVersionInfoList; removing ProtocolShelfKit turns a number such
                            // as ProtocolShelfKitH001 into H001.
                            String pluginNo = new JSONObject(request.getBody().readUtf8())
                                    .getJSONArray("pluginVersionInfoList").getJSONObject(0).getString("pluginNO");
                            return new MockResponse().setBody(pluginInfo(pluginNo.replace("ProtocolShelfKit", "")));
                        case "/files/" + PRODUCT + ".zip":
                            // The kit goes into an okio Buffer so the body is sent as raw bytes
                            // and not as text.
                            return new MockResponse().setBody(new Buffer().write(kit));
                        case "/files/" + TAMPERED + ".zip":
                            return new MockResponse().setBody(new Buffer().write(tampered));
                        default:
                            return new MockResponse().setResponseCode(404);
                    }
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
    }

    /**
     * Builds a version reply whose download URL points to files/<productId>.zip under the cloud's
     * base URL, the same paths the dispatcher serves; for example, H002 gives files/H002.zip.
     */
    private static String pluginInfo(String productId) throws Exception {
        return new JSONObject().put("code", 0).put("data", new JSONArray().put(new JSONObject()
                .put("resultCode", 20).put("updatePluginVersionInfo", new JSONObject()
                        .put("latestPluginVersionNO", "v1").put("fullPluginVersionInfo", new JSONObject()
                                .put("downloadUrl", LoopbackCloud.BASE_URL + "files/" + productId + ".zip")))))
                .toString();
    }

    @After
    public void stopCloud() throws Exception {
        // Paired with startCloud, so each test gets a server of its own.
        cloud.stop();
    }

    /**
     * Signs in, and the account's device list (kept by DeviceMonitorService) holds the monitor; then
     * binds HealthService as a client does.
     */
    private IHealthService bindWithAccountMonitor(String node, String productId) throws Exception {
        // After sign-in the access token reaches ResourceEnvConfig some time later, so the loop
        // polls up to 100 rounds of 50 ms until it reads at-h.
        LoopbackCloud.bindSignedIn(3, "uid-h", "at-h");
        for (int i = 0; i < 100 && !"at-h".equals(ResourceEnvConfig.getInstance().getAT()); i++) {
            Thread.sleep(50);
        }
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // Only the bus and nearby bindings are answered, each with an empty Binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.hihonor.hwddmp.servicebus.DataBusService").setPackage(pkg),
                new ComponentName(pkg, "com.hihonor.hwddmp.servicebus.DataBusService"), new Binder());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.hihonor.nearby.NEARBY_SERVICE").setPackage(pkg),
                new ComponentName(pkg, "com.hihonor.nearby.NearbyService"), new Binder());
        IDeviceMonitorService monitor = IDeviceMonitorService.Stub.asInterface(
                Robolectric.buildService(DeviceMonitorService.class).create().get().onBind(new Intent()));
        // The account entry ties the node to productId, which picks the shelf product and so the
        // kit file.
        String device = new JSONObject().put("devId", "cloud-" + node).put("udid", node).put("prdId", productId)
                .put("deviceName", "BPM").toString();
        monitor.initCloudeDevList(pkg, Collections.singletonList(device), false);
        Intent intent = new Intent("com.hihonor.hwddmp.health.HealthService");
        // The service is built with the HealthService action intent and bound with that same
        // intent.
        return IHealthService.Stub.asInterface(
                Robolectric.buildService(HealthService.class, intent).create().get().onBind(intent));
    }

    @Test
    public void connectsMeasuresAndKeepsHistoryAndUsers() throws Exception {
        IHealthService health = bindWithAccountMonitor(NODE, PRODUCT);
        // The test expects 0 for an accepted request; success comes later through onSuccess, after
        // the link comes up.
        assertEquals(0, health.connect(NODE, "BPM", new HealthConnectCallback.Stub() {
            @Override
            public void onSuccess() {
                events.add("connected");
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                events.add("connect failed " + errorCode);
            }
        }));
        // The monitor: a GATT server with the Blood Pressure service; the link comes up.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // There is no wait here, so connect must already have opened a GATT client to the monitor
        // when it returns.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(BP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(BP_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        service.addCharacteristic(measurement);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(measurement);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals("connected", events.poll(5, TimeUnit.SECONDS));

        assertEquals(0, health.startMeasure(NODE, "BPM", new HealthDataCallback.Stub() {
            @Override
            public void onDataChanged(String uniqueID, HealthData healthData) {
                events.add(healthData);
            }

            @Override
            public void onProgressChanged(String uniqueID, HealthData healthData) {
            }

            @Override
            public void onFailed(String uniqueID, int errorCode, String errorMsg) {
                events.add("measure failed " + errorCode);
            }
        }));
        // Flags: time stamp, pulse rate, measurement status; systolic 1210e-1, diastolic 81, MAP 94
        // mmHg; 2026-12-17 08:30:00; pulse 72; status: irregular pulse.
        byte[] value = {0x16, (byte) 0xBA, (byte) 0xF4, 81, 0, 94, 0, (byte) 0xEA, 0x07, 12, 17, 8, 30, 0, 72, 0, 4, 0};
        // Uses the three-argument onCharacteristicChanged, which passes the value separately
        // instead of through the characteristic.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
        // If a failure string arrives instead of data, this cast throws ClassCastException and the
        // test fails.
        HealthData measured = (HealthData) events.poll(5, TimeUnit.SECONDS);
        assertNotNull(measured);
        assertEquals("BLOOD_PRESSURE", measured.getCategory());
        // getInt's second argument is the default, so a missing key reads as -1 and fails the
        // check.
        assertEquals(121, measured.getInt("systolic", -1));
        assertEquals(81, measured.getInt("diastolic", -1));
        assertEquals(72, measured.getInt("pulse", -1));
        assertTrue(measured.getBoolean("pulseIrregular", false));

        // History is requested after one measurement and must hold exactly that record.
        assertEquals(0, health.getHistoryData(NODE, "BPM", new HealthHistoryDataCallback.Stub() {
            @Override
            public void onHistoryData(String channelKey, List<HealthData> historyData) {
                events.add(historyData);
            }

            @Override
            public void onFailed(String channelKey, int errorCode, String extensionInfo) {
                events.add("history failed " + errorCode);
            }
        }));
        List<?> history = (List<?>) events.poll(5, TimeUnit.SECONDS);
        assertEquals(1, history.size());
        assertEquals(121, ((HealthData) history.get(0)).getInt("systolic", -1));

        UserInfo user = new UserInfo(1, true, 178.0, "1980-05-01", 0.5, false, "");
        // Adding a user must return the device's user list through onUserInfoSuccess, holding only
        // the new user.
        assertEquals(0, health.manageUser("add", NODE, "BPM", user, new HealthInfoManageCallback.Stub() {
            @Override
            public void onUserInfoSuccess(String channelKey, List<UserInfo> userList) {
                events.add(userList);
            }

            @Override
            public void onParaInfoSuccess(String channelKey, DeviceParameter deviceParameter) {
            }

            @Override
            public void onFailed(String channelKey, int errorCode, String extensionInfo) {
                events.add("user failed " + errorCode);
            }
        }));
        List<?> users = (List<?>) events.poll(5, TimeUnit.SECONDS);
        assertEquals(1, users.size());
        // A delta of 0.0 requires the height to come back exactly.
        assertEquals(178.0, ((UserInfo) users.get(0)).getHeight(), 0.0);
    }

    /** A kit file changed on the way is not kept, so no vendor code runs and the device is not connected. */
    @Test
    public void kitWithWrongDigestIsNotLoaded() throws Exception {
        // A separate node and MAC keep this test's device apart from the first test's device.
        String node = "A1B2C3D4E5F7";
        IHealthService health = bindWithAccountMonitor(node, TAMPERED);
        // The test expects -1 from connect and does not wait for any callback.
        assertEquals(-1, health.connect(node, "BPM", new HealthConnectCallback.Stub() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
            }
        }));
        // No BluetoothGatt was recorded for this device, which shows that connect never reached
        // Bluetooth.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A1:B2:C3:D4:E5:F7"))
                .getBluetoothGatts().isEmpty());
    }
}
