package com.hihonor.clouddevicemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.IBinder;
import android.os.Parcel;

import com.hihonor.clouddevicemanager.service.CloudLoginService;
import com.hihonor.hwddmp.cloudlink.CloudLinkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The cloud for the cloud jobs' tests: an HTTPS mockwebserver at the address of the app's route
 * settings (assets/grs_routes.json), its certificate installed in the platform's trust store (the one
 * the app's SslContextProvider trusts), a validated network, and CloudLoginService bound the way a
 * signed-in caller binds it.
 */
public final class LoopbackCloud {
    /** The port of assets/grs_routes.json. */
    public static final int PORT = 8443;

    /**
     * CloudLoginServiceTest also returns this URL as the HTTPS address in its register apply
     * answer.
     */
    public static final String BASE_URL = "https://127.0.0.1:" + PORT + "/";

    private final MockWebServer server = new MockWebServer();

    private SSLContext previousDefault;

    public void start(Dispatcher dispatcher) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The same PKCS12 file, alias "broker" and password serve as this server's key and as the
        // MQTT broker's key in the tests.
        try (InputStream in = LoopbackCloud.class.getResourceAsStream("/cloudlink/broker.p12")) {
            keyStore.load(in, "testpass".toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store, so the store holds only the broker certificate,
        // under the alias "cloud".
        trust.load(null, null);
        trust.setCertificateEntry("cloud", keyStore.getCertificate("broker"));
        File trustFile = File.createTempFile("trust", ".p12");
        trustFile.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, "testpass".toCharArray());
        }
        // The default trust manager factory, initialised with a null KeyStore, reads these
        // properties; that is how SslContextProvider comes to trust the test certificate.
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "testpass");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext clientDefault = SSLContext.getInstance("TLS");
        clientDefault.init(null, tmf.getTrustManagers(), null);
        // Saved so stop can put it back; calling stop without an earlier start passes null to
        // setDefault, which throws NullPointerException.
        previousDefault = SSLContext.getDefault();
        SSLContext.setDefault(clientDefault);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "testpass".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        // false means the server answers HTTPS directly and does not act as a tunnelling proxy.
        server.useHttps(serverContext.getSocketFactory(), false);
        server.setDispatcher(dispatcher);
        // Binding the fixed PORT fails if another process already holds it.
        server.start(InetAddress.getByName("127.0.0.1"), PORT);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // A fresh capabilities object gets only VALIDATED and is set for the current active
        // network.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    public void stop() throws Exception {
        server.shutdown();
        SSLContext.setDefault(previousDefault);
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /** Binds CloudLoginService for the cloud env 1 in China with the load strategy, and hands over the account. */
    public static IBinder bindSignedIn(int loadStrategy, String uid, String accessToken) throws Exception {
        // The service binds the app's own cloud link service for its notifications.
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the intent to this app, so the shadow registration below matches it.
        Intent linkIntent = new Intent("com.hihonor.hwddmp.cloudlink.CloudLinkService").setPackage(app.getPackageName());
        // Robolectric then answers bindService for that intent with the binder of a created
        // CloudLinkService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(linkIntent,
                new ComponentName(app, CloudLinkService.class),
                Robolectric.buildService(CloudLinkService.class).create().get().onBind(linkIntent));
        Intent intent = new Intent("com.hihonor.iconnect.CloudLoginService")
                .putExtra("envValue", 1).putExtra("countryCode", "CN").putExtra("loadStrategy", loadStrategy);
        // create() runs onCreate with this intent attached, and onBind below gets the same intent
        // with its env, country and strategy extras.
        CloudLoginService service = Robolectric.buildService(CloudLoginService.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        // The token must equal the service's AIDL descriptor, or the Stub rejects the call; uid is
        // written first, then the access token.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.hihonor.clouddevicemanager.service.ICloudLoginService");
        data.writeString(uid);
        data.writeString(accessToken);
        // Transaction 8: setAccountInfo.
        binder.transact(8, data, Parcel.obtain(), 0);
        // Callers keep this binder to send the service's other transactions as the signed-in
        // account.
        return binder;
    }
}
