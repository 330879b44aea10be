/*
 * Drives CloudLoginService only through raw binder transactions while a LoopbackCloud dispatcher
 * plays the cloud: register paths go to register, the device list answers with one device, dev-42,
 * delete requests are queued and answered according to their auth headers, and any other path gets
 * 404. Each test builds a Parcel with the service's interface token, passes a callback Stub, and
 * waits on a blocking queue for the answer, which arrives on another thread. The register flow
 * shares sn1 and brokerPort between the test thread and the dispatcher.
 */
package com.hihonor.clouddevicemanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import com.hihonor.clouddevicemanager.LoopbackCloud;
import com.hihonor.hwddmp.configmanage.ConfigJsonManager;
import com.hihonor.hwddmp.configmanage.ConfigResourceManager;
import com.hihonor.hwddmp.resourceenv.ResourceEnvConfig;
import com.hihonor.hwddmp.utils.SharedPrefUtils;
import com.hihonor.securityengine.keymanager.sdk.FakeAndroidKeyStore;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import unnamed.CloudHttpsConfig;

/**
 * A signed-in caller binds CloudLoginService, hands over its account and deletes a device from
 * the account; the cloud sees the account's token and the device. The app, an out device, registers
 * itself with its OAuth pair: the cloud checks the signature and the device secret key it carries,
 * and the app connects to the cloud's MQTT broker with the devId it got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudLoginServiceTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, queues and RSA
     * key.
     */
    private final LoopbackCloud cloud = new LoopbackCloud();
    /**
     * Capacity is 4; a fifth delete in one test would make add throw IllegalStateException in the
     * dispatcher.
     */
    private final BlockingQueue<RecordedRequest> deletes = new ArrayBlockingQueue<>(4);
    private final Server broker = new Server();
    private final KeyPair cloudKey;
    /**
     * Set by the challenge step and read by the final register step; a register that comes before
     * any challenge joins "null" into the signed text, so the sign check fails.
     */
    private String sn1;
    /**
     * Chosen in the broker test before binding; in the other tests it stays 0 and appears only in
     * the apply answer.
     */
    private int brokerPort;

    public CloudLoginServiceTest() throws Exception {
        cloudKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    @Before
    public void startCloud() throws Exception {
        cloud.start(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The prefix match sends apply, challenge and the final register step to register.
                if (request.getPath().startsWith("/device/mgmt/v1/register/")) {
                    return new MockResponse().setBody(register(request));
                }
                if ("/device/mgmt/v1/device/list".equals(request.getPath())) {
                    return new MockResponse().setBody("{\"errorCode\":\"0\",\"data\":{\"devList\":[{\"devId\":\"dev-42\"}]}}");
                }
                if (!"/device/mgmt/v1/delete".equals(request.getPath())) {
                    return new MockResponse().setResponseCode(404);
                }
                // The request is queued before the header check, so the test sees it even when it
                // is unauthorised.
                deletes.add(request);
                // Both headers must match the account that bindSignedIn handed over: access token
                // at-1 as a Bearer token, and uid uid-1.
                boolean signedIn = "Bearer at-1".equals(request.getHeader("authorization"))
                        && "uid-1".equals(request.getHeader("uid"));
                // An unauthorised delete still gets HTTP 200; the failure shows only as errorCode
                // 401.
                return new MockResponse().setBody(signedIn ? "{\"errorCode\":\"0\"}"
                        : "{\"errorCode\":\"401\",\"errorDesc\":\"not signed in\"}");
            }
        });
    }

    @After
    public void stopCloud() throws Exception {
        cloud.stop();
        broker.stopServer();
    }

    /** The cloud's register steps: apply, challenge (its RSA key), then register, checked with the OAuth secret. */
    private String register(RecordedRequest request) {
        try {
            // A body that is not JSON, or that lacks any field read below, ends in the catch with
            // errorCode 500.
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            switch (request.getPath()) {
                case "/device/mgmt/v1/register/apply":
                    return "{\"errorCode\":\"0\",\"data\":{\"regId\":\"reg-1\",\"verifyCode\":\"vc-1\","
                            + "\"urls\":[\"" + LoopbackCloud.BASE_URL + "\",\"ssl://127.0.0.1:" + brokerPort + "\"]}}";
                case "/device/mgmt/v1/register/challenge":
                    sn1 = body.getString("sn1");
                    return "{\"errorCode\":\"0\",\"data\":{\"sn2\":\"sn-2\",\"pubKey\":\"" + publicKey() + "\"}}";
                // Any other register path is treated as the final register step.
                default:
                    Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                    rsa.init(Cipher.DECRYPT_MODE, cloudKey.getPrivate());
                    // The device secret key arrives Base64 encoded and RSA-OAEP encrypted with the
                    // public key from the challenge answer; the matching private key restores it.
                    String devSecretKey = new String(rsa.doFinal(Base64.getDecoder().decode(
                            body.getString("devSecretKey"))), StandardCharsets.UTF_8);
                    // Eleven parts are joined by colons in this order: with sn1 "s1" and regId
                    // "reg-1", the text starts "s1:sn-2:reg-1:" and ends with the secret key and
                    // the Base64 public key.
                    String source = String.join(":", sn1, "sn-2", body.getString("regId"), body.getString("prdId"),
                            body.getString("udid"), body.getString("sn"), body.getString("verifyCode"),
                            body.getString("authCodeId"), body.getString("authcode"), devSecretKey, publicKey());
                    Mac mac = Mac.getInstance("HmacSHA256");
                    // The key is the oauthSecret the broker test passes in transaction 1, so a
                    // sign made with any other secret never matches.
                    mac.init(new SecretKeySpec("oauth-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                    String sign = Base64.getEncoder().encodeToString(
                            mac.doFinal(source.getBytes(StandardCharsets.UTF_8)));
                    // authKey, regId and the recomputed sign must all match; only then does the
                    // answer carry devId dev-new, the one username the broker accepts.
                    boolean signed = "oauth-key".equals(body.getString("authKey"))
                            && "reg-1".equals(body.getString("regId")) && sign.equals(body.getString("sign"));
                    return signed ? "{\"errorCode\":\"0\",\"data\":{\"devId\":\"dev-new\",\"secret\":\"secret-1\"}}"
                            : "{\"errorCode\":\"401\",\"errorDesc\":\"bad sign\"}";
            }
        } catch (Exception e) {
            return "{\"errorCode\":\"500\",\"errorDesc\":\"bad request\"}";
        }
    }

    private String publicKey() {
        // This is the Base64 of the public key's X.509 encoding; the same string goes into the
        // challenge answer and into the signed text, so both sides must build it identically.
        return Base64.getEncoder().encodeToString(cloudKey.getPublic().getEncoded());
    }

    @Test
    public void signedInCallerDeletesDeviceInCloud() throws Exception {
        // Load strategy 0, with the account uid-1/at-1 that the delete dispatcher checks.
        IBinder binder = LoopbackCloud.bindSignedIn(0, "uid-1", "at-1");

        BlockingQueue<String> results = new ArrayBlockingQueue<>(1);
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.hihonor.clouddevicemanager.service.ICloudLoginService");
        data.writeString("dev-42");
        data.writeString("home-7");
        data.writeStrongBinder(callback(results).asBinder());
        // Transaction 5: deleteDevice.
        assertTrue(binder.transact(5, data, Parcel.obtain(), 0));

        // The callback runs off the test thread; a null after 30 seconds means no answer came.
        String result = results.poll(30, TimeUnit.SECONDS);
        assertNotNull(result);
        // "0" shows the delete carried the signed-in headers; an unauthorised delete answers
        // "401".
        assertEquals("0", new JSONObject(result).getString("errorCode"));
        RecordedRequest request = deletes.poll(1, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("POST", request.getMethod());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("dev-42", body.getString("devId"));
        assertEquals("home-7", body.getString("homeId"));
    }

    @Test
    public void signedInCallerHearsRefreshedDeviceInfo() throws Exception {
        IBinder binder = LoopbackCloud.bindSignedIn(0, "uid-1", "at-1");
        // The account reaches the cloud settings on the service's handler; the refresh runs on a thread of its own.
        for (int i = 0; i < 200 && CloudHttpsConfig.getInstance(RuntimeEnvironment.getApplication())
                .getApiService() == null; i++) {
            Thread.sleep(50);
        }

        BlockingQueue<List<String>> lists = new ArrayBlockingQueue<>(1);
        // The caller's own Stub, as a client in another process implements it.
        GetListCallback callback = new GetListCallback.Stub() {
            @Override
            public void onListReceived(List<String> list) {
                lists.add(list);
            }

            // Errors are dropped, so a failing refresh shows only as a null from the poll.
            @Override
            public void onError(String reason) {
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.hihonor.clouddevicemanager.service.ICloudLoginService");
        data.writeString("dev-42");
        data.writeInt(1);
        data.writeStrongBinder(callback.asBinder());
        // Transaction 17: refreshCloudDeviceInfo.
        assertTrue(binder.transact(17, data, Parcel.obtain(), 0));

        List<String> list = lists.poll(30, TimeUnit.SECONDS);
        assertNotNull(list);
        // The entry is the one device the dispatcher's device list returns.
        assertEquals("dev-42", new JSONObject(list.get(0)).getString("devId"));
    }

    @Test
    public void outDeviceRegistersWithOAuthAndConnects() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed right away so the broker
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            brokerPort = socket.getLocalPort();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/cloudlink/broker.p12")) {
            keyStore.load(in, "testpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "testpass".toCharArray());
        SslContext brokerSsl = SslContextBuilder.forServer(kmf).build();
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        // "disabled" turns off the plain MQTT port, so only the TLS port on brokerPort listens.
        props.setProperty("port", "disabled");
        props.setProperty("ssl_port", String.valueOf(brokerPort));
        props.setProperty("allow_anonymous", "false");
        props.setProperty("persistence_enabled", "false");
        // The broker lets in only the device the cloud registered.
        broker.startServer(new MemoryConfig(props), null, () -> brokerSsl,
                (clientId, username, password) -> "dev-new".equals(username), null);
        FakeAndroidKeyStore.install();
        // The phone's Android id, from which the app derives the udid it registers with.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "5f1c2a9e7b3d4c60");
        IBinder binder = LoopbackCloud.bindSignedIn(0, "uid-1", "at-1");
        // The device's link to the app's cloud link service is made on the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        BlockingQueue<String> results = new ArrayBlockingQueue<>(1);
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.hihonor.clouddevicemanager.service.ICloudLoginService");
        data.writeInt(1);
        data.writeStrongBinder(callback(results).asBinder());
        // The OAuth pair must be oauth-key and oauth-secret, the values register checks.
        data.writeString("{\"homeId\":\"home-7\",\"oauthKey\":\"oauth-key\",\"oauthSecret\":\"oauth-secret\"}");
        // Transaction 1: magicDevSelfRegister, as the master device.
        assertTrue(binder.transact(1, data, Parcel.obtain(), 0));

        // The register answer reaches the caller once the device is connected to the broker.
        String result = results.poll(30, TimeUnit.SECONDS);
        assertNotNull(result);
        // devId is read from the data object of the register answer; it is dev-new only when the
        // sign check passed.
        assertEquals("dev-new", new JSONObject(result).getJSONObject("data").getString("devId"));
    }

    /**
     * The sign-in check without an account (what the service's isLoggedIn runs): the content platform
     * config that the app downloaded within the day is loaded in a fresh process.
     */
    @Test
    public void storedContentPlatformConfigLoadsWithinADay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the app's config files, and the content platform strategy as CloudLoginService's start sets it
        ConfigResourceManager.getInstance(app);
        // Strategy 4 is set directly, without starting the service.
        ResourceEnvConfig.getInstance().setLoadStrategy(4);
        JSONObject product = new JSONObject().put("product_id", "T001").put("shelf_type", "print");
        JSONObject resource = new JSONObject().put("product_id", "T001").put("resource_id", "r1").put("version_id", "v1");
        // The config is keyed by product id, and each entry holds a checked object with the
        // index_all product and its resource.
        JSONObject config = new JSONObject().put("T001", new JSONObject()
                .put("checked", new JSONObject().put("index_all", product).put("resource", resource)));
        File file = new File(app.getFilesDir(), "json/cp/config_info_cloud.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        // Stamped with the current time, the stored file counts as downloaded within the day.
        SharedPrefUtils.setCpCfgUpdateTimeStamp(app, System.currentTimeMillis());

        // true means the account-free update loaded the stored file; exists then finds product
        // T001 in what was loaded.
        assertTrue(ConfigJsonManager.getInstance(app).updateConfigWithoutAccount());
        assertTrue(ConfigJsonManager.getInstance(app).exists("T001"));
    }

    static IRequestCallback callback(BlockingQueue<String> results) {
        // Each result is added to the caller's queue; with capacity 1, a second result in the same
        // test would make add throw IllegalStateException.
        return new IRequestCallback.Stub() {
            @Override
            public void onRequestResult(String requestResult) {
                results.add(requestResult);
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
    }
}
