package com.hihonor.hwddmp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Network;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.hihonor.hwddmp.cloudlink.CloudLinkService;
import com.hihonor.hwddmp.connection.bluetooth.br.BrManager;
import com.hihonor.hwddmp.deviceinfo.BasicInfo;
import com.hihonor.hwddmp.deviceinfo.ConnectResult;
import com.hihonor.hwddmp.deviceinfo.DeviceConnectInfo;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoExternal;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoExternalList;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoForWakeUp;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoST;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoType;
import com.hihonor.hwddmp.deviceinfo.IWakeUpCallback;
import com.hihonor.hwddmp.deviceinfo.NodeBasicInfo;
import com.hihonor.hwddmp.deviceinfo.Peripheral;
import com.hihonor.hwddmp.deviceinfo.VerifyCallback;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.ConnectInfo;
import com.hihonor.hwddmp.discover.ConnectType;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.spe.ServiceProcessEngine;
import com.hihonor.hwddmp.superbroadcast.ISuperBroadcastListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Device monitoring through DeviceMonitorService's binder (IDeviceMonitorService), as a client binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceMonitorServiceJobTest {

    private IDeviceMonitorService monitor;

    private DeviceMonitorService service;

    @Before
    public void startServiceAndBind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // A phone has an Android id; the device's ids derive from it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The service binds the data bus and the nearby service of its own package on create.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.hihonor.hwddmp.servicebus.DataBusService").setPackage(pkg),
                new ComponentName(pkg, "com.hihonor.hwddmp.servicebus.DataBusService"), new Binder());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.hihonor.nearby.NEARBY_SERVICE").setPackage(pkg),
                new ComponentName(pkg, "com.hihonor.nearby.NearbyService"), new Binder());
        // ... and, through CloudLink, the app's own cloud link service.
        Intent cloudIntent = new Intent("com.hihonor.hwddmp.cloudlink.CloudLinkService").setPackage(pkg);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cloudIntent,
                new ComponentName(pkg, CloudLinkService.class.getName()),
                Robolectric.buildService(CloudLinkService.class).create().get().onBind(cloudIntent));
        service = Robolectric.buildService(DeviceMonitorService.class).create().get();
        IBinder binder = service.onBind(new Intent());
        assertNotNull(binder);
        monitor = IDeviceMonitorService.Stub.asInterface(binder);
    }

    /**
     * A client registers a device listener and queries the devices.
     */
    @Test
    public void clientRegistersListenerAndQueriesDevicesThroughBinder() throws Exception {
        final int[] onlineCount = new int[1];
        IDeviceListener listener = new IDeviceListener.Stub() {
            @Override
            public void onDeviceOnline(NodeBasicInfo deviceInfo) {
                onlineCount[0]++;
            }

            @Override
            public void onDeviceOffline(NodeBasicInfo deviceInfo) {
            }

            @Override
            public void onDeviceInfoChanged(String networkId, DeviceInfoType type) {
            }
        };
        assertTrue(monitor.addDeviceChangeListener(listener));

        // No remote device has come online: the listener hears nothing and the list is empty.
        assertEquals(0, onlineCount[0]);
        DeviceInfoExternalList devices = monitor.getAllDevices();
        assertNotNull(devices);
        assertTrue(devices.getList().isEmpty());
        DeviceInfoExternal local = monitor.getLocalDevice();
        assertNotNull(local);
        // The local device is reported under the phone's model name.
        assertEquals(Build.MODEL, local.getDeviceName());
        monitor.removeDeviceChangeListener(listener);
    }

    /** A peripheral the engine reports for a device is listed for that device. */
    @Test
    public void peripheralReportedForADeviceIsListed() throws Exception {
        ServiceProcessEngine.PeripheralListener engine = ReflectionHelpers.getField(service, "peripheralListener");
        engine.onPeripheralOnline(new Peripheral("pen-1", "Pen", "stylus", "dev-1"));

        List<Peripheral> listed = monitor.getPeripherals("dev-1").getList();
        assertEquals(1, listed.size());
        assertEquals("pen-1", listed.get(0).getId());
    }

    /**
     * A BR connect request opens an RFCOMM link to the peer's address (Robolectric's
     * Bluetooth) and reports it by request id; disconnect releases it.
     */
    @Test
    public void connectsAndDisconnectsBrDevice() throws Exception {
        String peerMac = "00:11:22:33:44:55";
        wireBrPeer(peerMac);
        DeviceInfo peer = new DeviceInfo.Builder().setDeviceIdHash("peer-node")
                .addConnectAddr(new ConnectAddr(ConnectType.BR, peerMac)).build();
        RecordingConnectCallback cb = new RecordingConnectCallback();
        monitor.connectDevice("com.example.client", 7, peer, cb);
        assertTrue(cb.done.await(5, TimeUnit.SECONDS));
        assertEquals(7, cb.requestId);
        assertNull(cb.failure);
        assertEquals(ConnectType.BR, cb.connected.getType());
        assertEquals(peerMac, cb.connected.getConnectId());
        assertTrue(BrManager.getInstance().isConnected(peerMac));

        monitor.disconnectDevice("com.example.client", cb.connected);
        for (int i = 0; i < 50 && BrManager.getInstance().isConnected(peerMac); i++) {
            Thread.sleep(100);
        }
        assertFalse(BrManager.getInstance().isConnected(peerMac));
    }

    /**
     * The account's device list is handed to the service; it keeps the devices in its
     * repository, tells refresh listeners and answers the newest udid list.
     */
    @Test
    public void keepsAccountDeviceListInSync() throws Exception {
        CountDownLatch refreshed = new CountDownLatch(1);
        monitor.addDeviceRefreshListener(new IDeviceRefreshListener.Stub() {
            @Override
            public void onDeviceInfoRefreshFinish() {
                refreshed.countDown();
            }
        });
        String device = new JSONObject().put("devId", "cloud-1").put("udid", "udid-1")
                .put("deviceName", "Tablet").put("online", "Y").put("status", 1).toString();
        monitor.initCloudeDevList("com.example.client", Collections.singletonList(device), false);

        assertTrue(refreshed.await(5, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList("udid-1"), monitor.requestNewestDevUdidList());
        assertEquals("udid-1", monitor.getNodeIdBydeviceId("udid-1"));
    }

    /**
     * A later account list replaces the former one; a device no longer listed leaves the
     * repository.
     */
    @Test
    public void laterAccountListDropsUnlistedDevice() throws Exception {
        String first = new JSONObject().put("devId", "cloud-a").put("udid", "udid-a").toString();
        String second = new JSONObject().put("devId", "cloud-b").put("udid", "udid-b").toString();
        monitor.initCloudeDevList("com.example.client", Arrays.asList(first, second), false);
        assertEquals("udid-a", monitor.getNodeIdBydeviceId("udid-a"));

        monitor.initCloudeDevList("com.example.client", Collections.singletonList(second), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("udid-b"), monitor.requestNewestDevUdidList());
        assertNull(monitor.getNodeIdBydeviceId("udid-a"));
        assertEquals("udid-b", monitor.getNodeIdBydeviceId("udid-b"));
    }

    /**
     * Waking a peer needs the phone's account (trust circle); this program runs out of
     * the phone's system, has none, and each requested device is reported as failed.
     */
    @Test
    public void wakeUpFailsPerDeviceWithoutAccount() throws Exception {
        List<String> failed = new ArrayList<>();
        IWakeUpCallback callback = new IWakeUpCallback.Stub() {
            @Override
            public void onWakeUp(String did, int scanSource, String udidHash) {
            }

            @Override
            public void onWakeUpFailed(String did, int scanSource, String udidHash) {
                failed.add(did + "/" + udidHash);
            }
        };
        List<DeviceInfoForWakeUp> devices = Collections.singletonList(
                new DeviceInfoForWakeUp("udid-9", "127.0.0.1", null));
        assertEquals(-1, monitor.wakeUpDevices("", 1, devices, callback));
        assertEquals(0, monitor.wakeUpDevices("module", 1, devices, callback));
        assertEquals(Collections.singletonList("module/udid-9"), failed);
    }

    /**
     * A small broadcast message is refused when it is too long, and, with a channel
     * (Bluetooth) on, for want of the phone's account, which this program never has.
     */
    @Test
    public void broadcastMessageNeedsAccount() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        ISuperBroadcastListener listener = new ISuperBroadcastListener.Stub() {
            @Override
            public void onDataReceived(byte[] vCard) {
            }

            @Override
            public void onEnable() {
            }
        };
        assertEquals(0, monitor.setBroadcastListener("com.example.client", listener));
        assertEquals(-1, monitor.sendBroadcastMsg("com.example.client", new byte[27]));
        assertEquals(-7, monitor.sendBroadcastMsg("com.example.client", new byte[] {1, 2, 3}));
        assertEquals(0, monitor.removeBroadcastListener("com.example.client"));
    }

    /**
     * A multi-device connect: every set link bit of a device is one attempt, and the request is
     * answered once, with all attempts' results; a device without any link bit refuses the request.
     */
    @Test
    public void connectDevicesAnswersOnceWithEveryAttempt() throws Exception {
        RecordingConnectCallback refused = new RecordingConnectCallback();
        monitor.connectDevices("com.example.client", 1, Arrays.asList(new DeviceInfoST("node-a", 2),
                new DeviceInfoST("node-b", 0)), refused);
        assertEquals("empty linkType", refused.failure);

        RecordingConnectCallback cb = new RecordingConnectCallback();
        // BR (2) to a node the repository does not know, and a link bit (4) nothing handles.
        monitor.connectDevices("com.example.client", 2,
                Collections.singletonList(new DeviceInfoST("node-a", 2 | 4)), cb);
        assertTrue(cb.done.await(5, TimeUnit.SECONDS));
        assertEquals(2, cb.requestId);
        assertEquals(1, cb.results.size());
        List<DeviceConnectInfo> attempts = cb.results.get(0).getConnectInfos();
        assertEquals(2, attempts.size());
        List<String> reasons = new ArrayList<>();
        for (DeviceConnectInfo attempt : attempts) {
            assertEquals(DeviceConnectInfo.CONNECT_FAIL, attempt.getConnectResult());
            reasons.add(attempt.getReason());
        }
        assertTrue(reasons.containsAll(Arrays.asList("empty remotedevInfo", "unhandled linkType")));
    }

    /**
     * A device found on BR is verified: the auth manager opens the link, both ends swap
     * device ids and run the device-level auth through the device-auth service, the client hears the
     * verified device and the device listeners hear it online.
     */
    @Test
    public void verifiesDeviceOverBr() throws Exception {
        String peerMac = "00:11:22:33:44:55";
        wireBrPeer(peerMac);
        DeviceInfo peer = new DeviceInfo.Builder().setDeviceIdHash("peer-node")
                .addConnectAddr(new ConnectAddr(ConnectType.BR, peerMac)).build();
        CountDownLatch online = new CountDownLatch(1);
        monitor.addDeviceChangeListener(new IDeviceListener.Stub() {
            @Override
            public void onDeviceOnline(NodeBasicInfo deviceInfo) {
                online.countDown();
            }

            @Override
            public void onDeviceOffline(NodeBasicInfo deviceInfo) {
            }

            @Override
            public void onDeviceInfoChanged(String networkId, DeviceInfoType type) {
            }
        });
        CountDownLatch done = new CountDownLatch(1);
        BasicInfo[] verified = new BasicInfo[1];
        monitor.verifyDevice("com.example.client", peer, new VerifyCallback.Stub() {
            @Override
            public void onDeviceVerifyPass(BasicInfo basicInfo) {
                verified[0] = basicInfo;
                done.countDown();
            }

            @Override
            public void onDeviceVerifyFail(String reason) {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertNotNull(verified[0]);
        // The verified peer is known under the network id it announced.
        assertEquals(verified[0].getNodeId(), monitor.getNodeBasicInfo(verified[0].getNodeId()).getNodeId());
        // ... and device listeners hear it come online.
        assertTrue(online.await(5, TimeUnit.SECONDS));
    }

    /**
     * An old-version peer online over Wi-Fi is found again at another address: the listeners hear
     * it go offline at the old address and come online again.
     */
    @Test
    public void wifiPeerAtNewAddressIsAnnouncedAgain() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        monitor.addDeviceChangeListener(new IDeviceListener.Stub() {
            @Override
            public void onDeviceOnline(NodeBasicInfo deviceInfo) {
                events.add("online " + deviceInfo.getNodeId());
            }

            @Override
            public void onDeviceOffline(NodeBasicInfo deviceInfo) {
                events.add("offline " + deviceInfo.getNodeId());
            }

            @Override
            public void onDeviceInfoChanged(String networkId, DeviceInfoType type) {
            }
        });
        DeviceRepository repo = ReflectionHelpers.getField(service, "deviceRepo");
        repo.addOnlineDevice(wifiPeer("192.168.3.20"));
        assertEquals("online net-w", events.poll(5, TimeUnit.SECONDS));

        repo.addOnlineDevice(wifiPeer("192.168.3.21"));
        assertEquals("offline net-w", events.poll(5, TimeUnit.SECONDS));
        assertEquals("online net-w", events.poll(5, TimeUnit.SECONDS));
    }

    private static com.hihonor.hwddmp.deviceinfo.DeviceInfo wifiPeer(String ip) {
        com.hihonor.hwddmp.deviceinfo.DeviceInfo info = new com.hihonor.hwddmp.deviceinfo.DeviceInfo(
                "uuid-w", "udid-w", "Tablet", "PAD", "");
        info.setDeviceIp(ip);
        info.setDevicePort(5684);
        info.setNetworkId("net-w");
        info.setSoftbusVersion("");
        info.setDiscoveryType(1, true);
        info.setDeviceOnline(true);
        return info;
    }

    /**
     * A device without any address is refused through the client's callback.
     */
    @Test
    public void verifyWithoutAddressFails() throws Exception {
        BlockingQueue<String> failures = new LinkedBlockingQueue<>();
        monitor.verifyDevice("com.example.client", new DeviceInfo.Builder().setDeviceIdHash("peer-node").build(),
                new VerifyCallback.Stub() {
                    @Override
                    public void onDeviceVerifyPass(BasicInfo basicInfo) {
                    }

                    @Override
                    public void onDeviceVerifyFail(String reason) {
                        failures.add(reason);
                    }
                });
        assertEquals("error connectAddr", failures.poll(5, TimeUnit.SECONDS));
    }

    /**
     * The peer end of a BR link: the RFCOMM socket that a connect to peerMac gets is wired crosswise
     * to one that the service's own BR listener accepts, so this JVM answers as the peer. Both ends
     * share this process's identity: the peer's own BR address is peerMac.
     */
    private static void wireBrPeer(String peerMac) throws Exception {
        BluetoothSocket client = ShadowBluetoothDevice.newInstance(peerMac)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The shadow's socket knows no remote device; a real RFCOMM socket does.
        ReflectionHelpers.setField(client, "mDevice", ShadowBluetoothDevice.newInstance(peerMac));
        BluetoothServerSocket server = ReflectionHelpers.getField(BrManager.getInstance(), "serverSocket");
        BluetoothSocket accepted = shadowOf(server).deviceConnected(
                ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB"));
        shadowOf(client).setOutputStream(shadowOf(accepted).getInputStreamFeeder());
        shadowOf(accepted).setOutputStream(shadowOf(client).getInputStreamFeeder());
        com.hihonor.hwddmp.deviceinfo.DeviceInfo.getLocalInstance(RuntimeEnvironment.getApplication())
                .setBtMac(peerMac);
    }

    private static final class RecordingConnectCallback extends IConnectCallback.Stub {
        final CountDownLatch done = new CountDownLatch(1);
        volatile int requestId = -1;
        volatile ConnectInfo connected;
        volatile String failure;
        volatile List<ConnectResult> results;

        @Override
        public void onConnected(int requestId, ConnectInfo connectInfo) {
            this.requestId = requestId;
            connected = connectInfo;
            done.countDown();
        }

        @Override
        public void onConnectFailed(int requestId, String reason) {
            this.requestId = requestId;
            failure = reason;
            done.countDown();
        }

        @Override
        public void onConnectResults(int requestId, List<ConnectResult> results) {
            this.requestId = requestId;
            this.results = results;
            done.countDown();
        }

        @Override
        public void onDisconnected(int requestId, String reason) {
        }

        @Override
        public void onNetworkBinded(Network network) {
        }
    }
}
