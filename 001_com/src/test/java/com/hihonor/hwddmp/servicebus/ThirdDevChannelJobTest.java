/*
 * Drives the third-device channel end to end in one JVM, and separately checks that a full send
 * queue reports failure. The first test sets things up in order: an embedded TLS broker, the cloud
 * link service connected to it, the data bus, then the device monitor. Each step waits for the one
 * before it, using latches or polling loops that idle the main looper. One plain MQTT client
 * publishes the cloud's notice and the device's answers, and reads what the phone sends.
 * Cloud-side messages are signed by signed() with SECRET, the same value the cloud link service is
 * given.
 */
package com.hihonor.hwddmp.servicebus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.hihonor.hwddmp.cloudlink.ActionCallback;
import com.hihonor.hwddmp.cloudlink.CloudLink;
import com.hihonor.hwddmp.cloudlink.CloudLinkService;
import com.hihonor.hwddmp.cloudlink.ICloudLinkService;
import com.hihonor.hwddmp.connection.mqtt.thirddev.ThirdDevConnection;
import com.hihonor.hwddmp.ddmpdfx.WifiDateReport;
import com.hihonor.hwddmp.deviceinfo.DeviceInfoType;
import com.hihonor.hwddmp.deviceinfo.NodeBasicInfo;
import com.hihonor.hwddmp.service.DeviceMonitorService;
import com.hihonor.hwddmp.service.IDeviceListener;
import com.hihonor.hwddmp.service.IDeviceMonitorService;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A third-party MQTT device: the cloud registers a third-party device with the phone (the
 * device monitor puts it in the device repository), then an app binds DataBusService, opens a
 * channel to it on the MQTT third-device link, sends a command that arrives on the device's "up"
 * topic and receives the device's answer from the "down" topic. The cloud link runs through the
 * app's own CloudLinkService, connected by a client as the cloud account app connects it, to a TLS
 * broker on loopback; a plain MQTT client of that broker plays the cloud side and the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdDevChannelJobTest {
    /**
     * Channel topics are this prefix, then a 44-character device id, then a direction suffix: the
     * phone publishes to the peer's "/up" topic and reads its own "/down" topic.
     */
    private static final String TOPIC = "/magiclink/thirddev/channel/";

    /** Cloud device ids are 44 characters. */
    private static final String LOCAL_ID = "LOCALCLOUDDEVICE000000000000000000000000000A";

    /**
     * Cloud id of the registered third-party device; it is both the channel's peer and the first
     * field of each answer on the down topic.
     */
    private static final String PEER_ID = "THIRDPARTYDEVICE000000000000000000000000000B";

    /**
     * Given to the cloud link service through setDevSecret and used as the HMAC key in signed(),
     * so the phone's signatures and the test's come from this same value.
     */
    private static final String SECRET = "device-secret";

    /**
     * Used as both the local and the peer session name when opening channels.
     */
    private static final String BUS_NAME = "com.example.lamp";

    /**
     * Holds the generated keystore and the broker's data folder; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void messageGoesToTheDeviceAndItsAnswerComesBack() throws Exception {
        // Two ports: the plain one serves the test's own MQTT client, and the TLS one serves the
        // phone's cloud link.
        int port = freePort();
        int sslPort = freePort();
        Server broker = startTlsBroker(port, sslPort);
        // One client stands in for both the cloud and the device; it connects only after the
        // phone's cloud link is up.
        MqttClient device = new MqttClient("tcp://127.0.0.1:" + port, "thirdparty", new MemoryPersistence());
        try {
            Application app = RuntimeEnvironment.getApplication();
            String pkg = app.getPackageName();
            Intent cloudIntent = new Intent("com.hihonor.hwddmp.cloudlink.CloudLinkService").setPackage(pkg);
            // The service is built and bound directly; registering its binder below lets the app's
            // own bindService by this intent reach the same instance.
            IBinder cloudBinder = Robolectric.buildService(CloudLinkService.class).create().get().onBind(cloudIntent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cloudIntent,
                    new ComponentName(pkg, CloudLinkService.class.getName()), cloudBinder);
            ICloudLinkService cloud = ICloudLinkService.Stub.asInterface(cloudBinder);
            // setServerUri must accept the address; the ssl scheme points the cloud link at the
            // broker's TLS port.
            assertTrue(cloud.setServerUri("ssl://127.0.0.1:" + sslPort));
            cloud.setDevSecret(SECRET);
            CountDownLatch connected = new CountDownLatch(1);
            // A failure is not recorded, so it shows only as the latch timing out and the
            // assertion failing after ten seconds.
            cloud.connect("account", LOCAL_ID, "secret", new ActionCallback.Stub() {
                @Override
                public void onActionSuccess() {
                    connected.countDown();
                }

                @Override
                public void onActionFailure(String message, int reasonCode) {
                }
            });
            assertTrue(connected.await(10, TimeUnit.SECONDS));

            Intent busIntent = new Intent("com.hihonor.hwddmp.servicebus.DataBusService").setPackage(pkg);
            IBinder busBinder = Robolectric.buildService(DataBusService.class).create().get().onBind(busIntent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(busIntent,
                    new ComponentName(pkg, DataBusService.class.getName()), busBinder);
            IDataBus bus = IDataBus.Stub.asInterface(busBinder);
            // Binds to a nearby service by this intent now resolve, and an empty Binder is what
            // they get back.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.hihonor.nearby.NEARBY_SERVICE").setPackage(pkg),
                    new ComponentName(pkg, "com.hihonor.nearby.NearbyService"), new Binder());

            // The device is registered with the account in the cloud: the cloud notifies the phone.
            BlockingQueue<byte[]> atDevice = new LinkedBlockingQueue<>();
            // Subscribing before any channel exists means the later command on the up topic cannot
            // arrive unseen.
            device.connect();
            device.subscribe(TOPIC + PEER_ID + "/up", (topic, msg) -> atDevice.add(msg.getPayload()));
            JSONObject entry = new JSONObject().put("devId", PEER_ID).put("prdId", "L001")
                    .put("partnerId", "partner").put("thirdDevId", "lamp-1").put("devName", "Lamp")
                    .put("onlineStatus", 1);
            JSONObject notify = new JSONObject().put("msgId", "1").put("notifyType", "1")
                    .put("notifyId", "THIRD_DEV_REG")
                    .put("payload", new JSONObject().put("devList", new JSONArray().put(entry)).toString());
            // Published with QoS 1 and retained, so the notice still reaches the phone if its
            // subscription comes after this publish. The empty separator puts the 64 hex
            // characters directly before the JSON, and the signature covers the whole notice.
            device.publish("/magiclink/dev/notify/" + LOCAL_ID, signed("", notify.toString()), 1, true);

            DeviceMonitorService monitorService = Robolectric.buildService(DeviceMonitorService.class).create().get();
            IDeviceMonitorService monitor = IDeviceMonitorService.Stub.asInterface(monitorService.onBind(new Intent()));
            BlockingQueue<String> online = new LinkedBlockingQueue<>();
            monitor.addDeviceChangeListener(new IDeviceListener.Stub() {
                @Override
                public void onDeviceOnline(NodeBasicInfo deviceInfo) {
                }

                @Override
                public void onDeviceOffline(NodeBasicInfo deviceInfo) {
                }

                @Override
                public void onDeviceInfoChanged(String networkId, DeviceInfoType type) {
                    // Only info-change reports are recorded; the registered device is expected to
                    // show up here with its cloud id as network id.
                    online.add(networkId);
                }
            });
            String found = null;
            // Up to 200 rounds of 50 ms, about 10 seconds; each round idles the main looper so
            // work posted to the main thread runs before polling.
            for (int i = 0; i < 200 && found == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                found = online.poll(50, TimeUnit.MILLISECONDS);
            }
            assertEquals(PEER_ID, found);

            BlockingQueue<Long> opened = new LinkedBlockingQueue<>();
            BlockingQueue<byte[]> atApp = new LinkedBlockingQueue<>();
            // 0 means the listener was accepted; it is registered before the open, whose outcome
            // it reports.
            assertEquals(0, bus.addChannelListener(pkg, BUS_NAME, new ChannelListener(opened, atApp)));
            SessionAttribute attr = new SessionAttribute(1);
            // The preferred link list holds only the MQTT third-device link.
            attr.setAttribute(SessionAttribute.KEY_PREFERRED_LINK_LIST,
                    new int[] {SessionAttribute.LINK_TYPE_MQTT_THRID_DEV});
            // -1 means the open was refused; otherwise the id must match the one later reported to
            // the listener.
            long channelId = bus.openChannelEx(BUS_NAME, BUS_NAME, PEER_ID, "", attr);
            assertNotEquals(-1L, channelId);
            Long openedId = null;
            // Same polling as above, up to about 5 seconds.
            for (int i = 0; i < 100 && openedId == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                openedId = opened.poll(50, TimeUnit.MILLISECONDS);
            }
            assertEquals(Long.valueOf(channelId), openedId);

            String command = "{\"switch\":\"on\"}";
            // 0 means the send was accepted; the device's subscription then has up to 10 seconds
            // to receive it.
            assertEquals(0, bus.sendThirdDevMessage(channelId, command.getBytes(StandardCharsets.UTF_8), PEER_ID));
            byte[] received = atDevice.poll(10, TimeUnit.SECONDS);
            assertNotNull(received);
            String atDeviceText = new String(received, StandardCharsets.UTF_8);
            // The received text is 64 hex characters, the HMAC-SHA256 of the command (32 bytes,
            // two hex digits each), with the command right after. Rebuilding it from the first 64
            // characters and comparing it with signed("", command) checks that prefix.
            assertTrue(atDeviceText.endsWith(command));
            // The phone signs what it sends with its device secret.
            assertArrayEquals(signed("", command),
                    (atDeviceText.substring(0, 64) + command).getBytes(StandardCharsets.UTF_8));

            String state = "{\"switch\":\"is on\"}";
            // Answers use a space separator and the form "<peer id>&thirddev<JSON>", and signed()
            // hashes only the JSON, here the state object. The app must receive the state alone,
            // without signature, id or marker.
            device.publish(TOPIC + LOCAL_ID + "/down", signed(" ", PEER_ID + "&thirddev" + state), 0, false);
            assertArrayEquals(state.getBytes(StandardCharsets.UTF_8), atApp.poll(10, TimeUnit.SECONDS));

            // A second device speaks first: the phone takes up a connection for it, which closes by
            // the device's id.
            String secondPeer = "THIRDPARTYDEVICE000000000000000000000000000C";
            // No channel was opened to this id, so only this incoming message can set up its
            // connection.
            device.publish(TOPIC + LOCAL_ID + "/down", signed(" ", secondPeer + "&thirddev" + state), 0, false);
            int closed = -1;
            // That connection is taken up asynchronously, so close is retried every 50 ms for up
            // to 5 seconds until it returns 0.
            for (int i = 0; i < 100 && closed != 0; i++) {
                Thread.sleep(50);
                closed = bus.closeThirdDevChannel(secondPeer);
            }
            assertEquals(0, closed);

            // Closed channels give their ids back: a long-running phone opens far more channels than
            // are ever open at once, and the open's report gets a track id each time.
            assertEquals(0, bus.closeThirdDevChannel(PEER_ID));
            // Each of the 2048 rounds opens and closes one channel, so at most one is open at a
            // time, and every open must still get an id.
            for (int i = 0; i < 2048; i++) {
                assertNotEquals(-1L, bus.openChannelEx(BUS_NAME, BUS_NAME, PEER_ID, "", attr));
                assertEquals(0, bus.closeThirdDevChannel(PEER_ID));
            }
            // After all those opens, generating a report track id must still succeed.
            assertNotEquals(-1L, WifiDateReport.getInstance().generateTackedId());
        } finally {
            // The client may never have connected if an earlier step failed, so it disconnects
            // only then; the broker is stopped in every case.
            if (device.isConnected()) {
                device.disconnect();
            }
            broker.stopServer();
        }
    }

    @Test
    public void sendThatFindsTheQueueFullHearsOfItsFailure() {
        // The sending thread is not taking items (it is not started), so the queue of 50 fills up.
        ThirdDevConnection connection = new ThirdDevConnection(null);
        connection.setThirdDevConnection(new CloudLink(RuntimeEnvironment.getApplication(), "test", null));
        int[] result = {0};
        // i runs from 0 to 50, so 51 posts go in, one more than the queue holds. The callback
        // stores each reported result, and a nonzero value shows the overflowing post was reported
        // as failed.
        for (int i = 0; i <= 50; i++) {
            connection.postBytes(0, i, 0, new byte[1], (seq, res) -> result[0] = res);
        }
        assertNotEquals(0, result[0]);
    }

    /**
     * The cloud signs what it sends to the phone: the HMAC-SHA256 of the JSON part with the phone's
     * device secret, in lower-case hex, then the separator, then the message.
     */
    private static byte[] signed(String separator, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The hashed text runs from the first '{' to the last '}', so for "id&thirddev{...}" only
        // the JSON is signed, while the whole message follows the hex.
        String json = message.substring(message.indexOf('{'), message.lastIndexOf('}') + 1);
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(json.getBytes(StandardCharsets.UTF_8))) {
            // "%02x" keeps leading zeros, e.g. byte 0x0a gives "0a", so the 32-byte MAC always
            // gives 64 characters.
            hex.append(String.format("%02x", b));
        }
        return (hex + separator + message).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Generates a fresh RSA key pair with the JDK's keytool into a temporary JKS, then uses that
     * one file both as the broker's keystore and as the client trust store.
     */
    private Server startTlsBroker(int port, int sslPort) throws Exception {
        File jks = new File(tmp.getRoot(), "broker.jks");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "broker", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "JKS",
                "-keystore", jks.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        // A nonzero exit means no keystore was written, so the test fails here rather than at
        // broker start.
        assertEquals(0, keytool.waitFor());
        // This machine trusts the broker's certificate, as a phone trusts the cloud's.
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(jks)) {
            store.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        // Replaces the JVM-wide default TLS context, so it applies to every later client in this
        // JVM that uses the default.
        SSLContext.setDefault(tls);

        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", String.valueOf(port));
        props.setProperty("ssl_port", String.valueOf(sslPort));
        props.setProperty("jks_path", jks.getPath());
        props.setProperty("key_store_password", "changeit");
        props.setProperty("key_manager_password", "changeit");
        // Anonymous access is allowed and persistence is off, so each run starts with an empty
        // broker.
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("data_path", tmp.newFolder("broker").getPath());
        Server broker = new Server();
        broker.startServer(new MemoryConfig(props));
        return broker;
    }

    /**
     * Port 0 lets the OS pick a free port. The socket is closed before returning, so the port is
     * only very likely still free when the broker binds it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Records only opened channel ids and received data into the test's queues; every other
     * callback returns 0 or does nothing.
     */
    private static final class ChannelListener extends IChannelListener.Stub {
        private final BlockingQueue<Long> opened;

        private final BlockingQueue<byte[]> received;

        ChannelListener(BlockingQueue<Long> opened, BlockingQueue<byte[]> received) {
            this.opened = opened;
            this.received = received;
        }

        @Override
        public int onProxyChannelOpened(long channelId, StubChannel channel) {
            opened.add(channelId);
            return 0;
        }

        @Override
        public int onMessageReceived(long channelId, byte[] data) {
            received.add(data);
            return 0;
        }

        @Override
        public int onChannelEvent(String event, String info) {
            return 0;
        }

        @Override
        public int onDirectChannelOpened(long channelId, DirectChannel channel) {
            return 0;
        }

        @Override
        public int onDirectChannelClosed(long channelId) {
            return 0;
        }

        @Override
        public int onFileChannelOpened(long channelId, FileChannel channel) {
            return 0;
        }

        @Override
        public int onFileChannelClosed(long channelId) {
            return 0;
        }

        @Override
        public int onNstackxChannelOpened(long channelId, NstackxStubChannel channel) {
            return 0;
        }

        @Override
        public int onNstackxChannelClosed(long channelId) {
            return 0;
        }

        @Override
        public int onNstackxChannelMsgRecvResult(long channelId, int errCode, byte[] data) {
            return 0;
        }

        @Override
        public int onNstackxChannelMsgSendResult(long channelId, long transId, int errCode) {
            return 0;
        }

        @Override
        public int onProxyChannelClosed(long channelId) {
            return 0;
        }

        @Override
        public void onSendMsgStatusResultCallback(long channelId, long msgId, int result) {
        }

        @Override
        public int onSheerChannelOpened(long channelId, SheerChannel channel) {
            return 0;
        }

        @Override
        public int onSheerChannelClosed(long channelId) {
            return 0;
        }

        @Override
        public void onSheerDataReceived(long channelId, byte[] data) {
        }

        @Override
        public void onSheerDataReceivedExMLink(long channelId, MLCharacteristic characteristic, byte[] data) {
        }

        @Override
        public void onGroupOffline(String groupDevId) {
        }

        @Override
        public void onLinkShutdown(String busName, int netId) {
        }
    }
}
