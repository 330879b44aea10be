/*
 * Starts an embedded Moquette MQTT broker on a free TLS port with anonymous access off, a password
 * check and a publish recorder. It also points the default SSL context at a trust store holding
 * the broker's certificate. connectAndSubscribe binds CloudLinkService, connects it with the
 * device id and secret, and subscribes it to the device topic. The tests then publish, inject
 * messages from the broker side with publishFromCloud, and compare what the broker recorded with
 * what the module's callback put in arrived. Result turns action callbacks into a latch; teardown
 * stops the broker and restores the previous default context.
 */
package com.hihonor.hwddmp.cloudlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.SslContextBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A module binds CloudLinkService, connects to the MQTT broker over TLS, subscribes to a topic and
 * publishes to it; the broker checks the hashed password and sees the signed payload, and the module
 * gets the message back without its signature.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudLinkServiceTest {
    private static final String DEV_ID = "dev-1";
    /**
     * Plain user secret, which the broker only sees hashed; see checkPassword.
     */
    private static final String SECRET = "user-secret";
    /**
     * Key of the HMAC-SHA256 signature that is put in front of each payload; see sign.
     */
    private static final String DEV_SECRET = "device-secret";
    private static final String TOPIC = "/magiclink/test/" + DEV_ID;

    private final Server broker = new Server();
    /**
     * Raw payloads of every publish the broker sees, as they were on the wire, in arrival order.
     */
    private final List<byte[]> published = new CopyOnWriteArrayList<>();
    /**
     * Restored after each test, since the trust setup replaces the process-wide default.
     */
    private SSLContext previousDefault;
    private int port;

    @Before
    public void startBroker() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/cloudlink/broker.p12")) {
            keyStore.load(in, "testpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "testpass".toCharArray());
        // The client trusts the broker's certificate through the default SSL context it uses.
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty store to which the broker's certificate is added.
        trust.load(null, null);
        trust.setCertificateEntry("broker", keyStore.getCertificate("broker"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers: the client presents no certificate and only needs to trust the broker.
        context.init(null, tmf.getTrustManagers(), null);
        previousDefault = SSLContext.getDefault();
        SSLContext.setDefault(context);

        // Binding port 0 picks a free port; the socket closes at once so the broker can bind that
        // port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        // Plain MQTT is off, so only the TLS port listens.
        props.setProperty("port", "disabled");
        props.setProperty("ssl_port", String.valueOf(port));
        // Every connection must pass checkPassword.
        props.setProperty("allow_anonymous", "false");
        props.setProperty("persistence_enabled", "false");
        IAuthenticator authenticator = CloudLinkServiceTest::checkPassword;
        AbstractInterceptHandler recorder = new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "recorder";
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                published.add(ByteBufUtil.getBytes(msg.getPayload()));
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        };
        // The broker's TLS context uses the broker key from the PKCS12 resource.
        io.netty.handler.ssl.SslContext serverSsl = SslContextBuilder.forServer(kmf).build();
        broker.startServer(new MemoryConfig(props), Collections.singletonList(recorder),
                () -> serverSsl, authenticator, null);
    }

    /** The broker's check of the password: base64(hex(sha256(hex(sha256(secret)) + salt)) + salt). */
    private static boolean checkPassword(String clientId, String username, byte[] password) {
        try {
            // The first 64 characters are the hex of a SHA-256 digest and the rest is the salt;
            // e.g. a decoded string of 70 characters gives a six-character salt, the only length
            // accepted.
            String decoded = new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8);
            String salt = decoded.substring(64);
            String hashed = hex(MessageDigest.getInstance("SHA-256").digest(SECRET.getBytes(StandardCharsets.UTF_8)));
            String expected = hex(MessageDigest.getInstance("SHA-256")
                    .digest((hashed + salt).getBytes(StandardCharsets.UTF_8)));
            // The decoded string is the 64-character digest followed by the salt, so with the salt
            // fixed at six characters, startsWith plus the length check pin down the whole string.
            return DEV_ID.equals(username) && salt.length() == 6 && decoded.startsWith(expected);
        } catch (Exception e) {
            // Bad base64, a decoded string shorter than 64 characters or any digest failure
            // rejects the login.
            return false;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase hex digits per byte; %02x on a negative byte prints its low 8 bits,
            // e.g. -1 gives ff.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @After
    public void stopBroker() {
        broker.stopServer();
        SSLContext.setDefault(previousDefault);
    }

    /**
     * Payloads the module's callback receives, in order; four is more than any test here receives.
     */
    private final BlockingQueue<byte[]> arrived = new ArrayBlockingQueue<>(4);

    /** Binds the service as a module, connects it to the broker and subscribes it to its topic. */
    private ICloudLinkService connectAndSubscribe() throws Exception {
        CloudLinkService service = Robolectric.buildService(CloudLinkService.class).create().get();
        ICloudLinkService link = ICloudLinkService.Stub.asInterface(
                service.onBind(new Intent("com.hihonor.hwddmp.cloudlink.CloudLinkService")));
        // Registers the callback under the module name test, the same name later passed to
        // connect, subscribe and disconnect.
        link.addCallback("test", new CloudLinkCallback.Stub() {
            @Override
            public void connectComplete(boolean reconnect) {
            }

            @Override
            public void connectionLost(String reason, int reasonCode) {
            }

            @Override
            public void messageArrived(String topic, byte[] payload) {
                arrived.add(payload);
            }

            @Override
            public void onServiceConnected() {
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
        // The ssl scheme makes the client connect over TLS to the broker's port.
        assertTrue(link.setServerUri("ssl://127.0.0.1:" + port));
        // The device secret keys the HMAC that, as the tests show, the service puts on outgoing
        // payloads and checks on incoming ones.
        link.setDevSecret(DEV_SECRET);

        Result connected = new Result(1);
        // The username is the device id and the password is derived from SECRET, which is what
        // checkPassword expects.
        link.connect("test", DEV_ID, SECRET, connected);
        assertTrue(connected.await());
        assertTrue(link.isConnected());

        // One success, when the broker acknowledges it.
        Result subscribed = new Result(1);
        link.subscribe("test", TOPIC, 1, subscribed);
        assertTrue(subscribed.await());
        return link;
    }

    /**
     * Expected signature: the lowercase hex HMAC-SHA256 of the message under DEV_SECRET, always 64
     * characters.
     */
    private static String sign(byte[] message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(DEV_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(message));
    }

    @Test
    public void connectsSubscribesAndReceivesOwnSignedMessage() throws Exception {
        ICloudLinkService link = connectAndSubscribe();

        byte[] message = "{\"cmd\":\"ping\"}".getBytes(StandardCharsets.UTF_8);
        Result sent = new Result(1);
        // The module passes the bare message, and the service adds the signature in front of it.
        link.publish(TOPIC, message, 1, sent);
        assertTrue(sent.await());
        byte[] received = arrived.poll(10, TimeUnit.SECONDS);

        // The broker saw the signature plus the message, while the subscriber got the message with
        // the 64-character prefix removed.
        assertEquals(sign(message) + new String(message, StandardCharsets.UTF_8),
                new String(published.get(0), StandardCharsets.UTF_8));
        assertArrayEquals(message, received);

        Result closed = new Result(1);
        link.disconnect("test", closed);
        assertTrue(closed.await());
    }

    @Test
    public void dropsMessageWithWrongSignature() throws Exception {
        ICloudLinkService link = connectAndSubscribe();
        byte[] forged = "{\"cmd\":\"forged\"}".getBytes(StandardCharsets.UTF_8);
        byte[] genuine = "{\"cmd\":\"genuine\"}".getBytes(StandardCharsets.UTF_8);
        // The signature of genuine is put in front of forged content, so the check over the
        // content fails.
        publishFromCloud((sign(genuine) + new String(forged, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        // Sent second: if the first message is dropped, this is the first payload to arrive.
        publishFromCloud((sign(genuine) + new String(genuine, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));

        // Only the message whose signature matches reaches the module.
        assertArrayEquals(genuine, arrived.poll(10, TimeUnit.SECONDS));
        assertNull(arrived.poll(1, TimeUnit.SECONDS));

        Result closed = new Result(1);
        link.disconnect("test", closed);
        assertTrue(closed.await());
    }

    @Test
    public void answersSubscribeOnce() throws Exception {
        ICloudLinkService link = connectAndSubscribe();
        // A count of two lets the latch show whether a second answer comes; a single success
        // leaves the count at one.
        Result subscribed = new Result(2);
        link.subscribe("test", TOPIC + "/status", 1, subscribed);

        // The broker's acknowledgement is the only answer: no second one follows it.
        subscribed.latch.await(2, TimeUnit.SECONDS);
        assertEquals(1, subscribed.latch.getCount());

        Result closed = new Result(1);
        link.disconnect("test", closed);
        assertTrue(closed.await());
    }

    private void publishFromCloud(byte[] payload) {
        // Publishes as the broker itself under client id cloud, at QoS 1 and not retained, so the
        // message is not kept for later subscribers.
        broker.internalPublish(MqttMessageBuilders.publish().topicName(TOPIC).retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(payload)).build(), "cloud");
    }

    private static final class Result extends ActionCallback.Stub {
        private final CountDownLatch latch;
        /**
         * Volatile because the failure callback may run on a thread other than the waiting one.
         */
        private volatile boolean failed;

        Result(int count) {
            latch = new CountDownLatch(count);
        }

        @Override
        public void onActionSuccess() {
            latch.countDown();
        }

        @Override
        public void onActionFailure(String message, int reasonCode) {
            failed = true;
            latch.countDown();
        }

        boolean await() throws InterruptedException {
            // False on timeout or after any failure callback; a failure still counts down, so the
            // wait ends early.
            return latch.await(10, TimeUnit.SECONDS) && !failed;
        }
    }
}
