package com.hihonor.hwddmp.servicebus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.hihonor.hwddmp.cloudlink.CloudLinkService;
import com.hihonor.hwddmp.connection.bluetooth.br.BrManager;
import com.hihonor.hwddmp.deviceinfo.BasicInfo;
import com.hihonor.hwddmp.deviceinfo.VerifyCallback;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.ConnectType;
import com.hihonor.hwddmp.discover.DeviceInfo;
import com.hihonor.hwddmp.service.DeviceMonitorService;
import com.hihonor.hwddmp.service.IDeviceMonitorService;
import com.hihonor.hwddmp.sessionservice.ISessionListener;
import com.hihonor.hwddmp.sessionservice.Session;
import com.hihonor.hwddmp.sessionservice.SessionService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An app registered in the session permission config with a service is bound by the data bus
 * when a device opens a session to it. The device, verified over BR, is this device's own BR
 * listener over Robolectric's RFCOMM sockets wired crosswise (one JVM holds both ends).
 */
@RunWith(RobolectricTestRunner.class)
public class SuperAppBindJobTest {
    private static final String PEER_MAC = "00:11:22:33:44:55";

    private static final String SESSION_NAME = "com.example.chat";

    private static final String SERVICE_ACTION = "com.example.chat.START";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearSetting() {
        System.clearProperty("nearby.permission.config");
    }

    @Test
    public void sessionFromThePeerBindsTheRegisteredAppService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // A phone has an Android id; the device's ids derive from it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The system image's session permission config, here in a file the setting points at: the
        // app of the chat session is registered with the service that the bus binds for it.
        File config = tmp.newFile("permission.json");
        JSONObject chat = new JSONObject().put("SESSION_NAME", SESSION_NAME).put("SEC_LEVEL", "public")
                .put("APP_INFO", new JSONArray().put(new JSONObject().put("TYPE", "self_app").put("PKG_NAME", pkg)
                        .put("ACTIONS", "create,open").put("SEQ", 7).put("SERVICE_NAME", SERVICE_ACTION)));
        Files.write(config.toPath(), new JSONArray().put(chat).toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("nearby.permission.config", config.getPath());
        // The registered service of the app, bound by its action in the app's package.
        AppService appService = new AppService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SERVICE_ACTION).setPackage(pkg), new ComponentName(pkg, "com.example.chat.ChatService"),
                appService);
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
        IDeviceMonitorService monitor = IDeviceMonitorService.Stub.asInterface(
                Robolectric.buildService(DeviceMonitorService.class).create().get().onBind(new Intent()));

        // The device is verified over BR first; the verifying link closes afterwards.
        wireBrPeer();
        CountDownLatch done = new CountDownLatch(1);
        BasicInfo[] verified = new BasicInfo[1];
        monitor.verifyDevice("com.example.client", new DeviceInfo.Builder().setDeviceIdHash("peer-node")
                .addConnectAddr(new ConnectAddr(ConnectType.BR, PEER_MAC)).build(), new VerifyCallback.Stub() {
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
        for (int i = 0; i < 100 && BrManager.getInstance().isConnected(PEER_MAC); i++) {
            Thread.sleep(50);
        }
        assertFalse(BrManager.getInstance().isConnected(PEER_MAC));
        wireBrPeer();
        // Session names without a permission entry address devices by network id.
        String peerId = monitor.getNodeIdBydeviceId(verified[0].getNodeId());

        // The app on the peer opens a session to the app here: the bus binds the app's registered
        // service before it hands over the channel.
        assertEquals(0, SessionService.createSessionServer(pkg, SESSION_NAME, new Listener()));
        assertNotNull(SessionService.openSession(SESSION_NAME, SESSION_NAME, peerId, "", 1));
        for (int i = 0; i < 100 && appService.watchers == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, appService.watchers);
    }

    /**
     * The binder of the app's service; the bus watches it for death once bound.
     */
    private static final class AppService extends Binder {
        volatile int watchers;

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            watchers++;
        }
    }

    /**
     * The peer end of a BR link: the RFCOMM socket that a connect to PEER_MAC gets is wired
     * crosswise to one that the service's own BR listener accepts, so this JVM answers as the peer,
     * which calls itself PEER_MAC.
     */
    private static void wireBrPeer() throws Exception {
        BluetoothSocket client = ShadowBluetoothDevice.newInstance(PEER_MAC)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The shadow's socket knows no remote device; a real RFCOMM socket does.
        ReflectionHelpers.setField(client, "mDevice", ShadowBluetoothDevice.newInstance(PEER_MAC));
        BluetoothServerSocket server = ReflectionHelpers.getField(BrManager.getInstance(), "serverSocket");
        BluetoothSocket accepted = shadowOf(server).deviceConnected(
                ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB"));
        shadowOf(client).setOutputStream(shadowOf(accepted).getInputStreamFeeder());
        shadowOf(accepted).setOutputStream(shadowOf(client).getInputStreamFeeder());
        com.hihonor.hwddmp.deviceinfo.DeviceInfo.getLocalInstance(RuntimeEnvironment.getApplication())
                .setBtMac(PEER_MAC);
    }

    private static final class Listener implements ISessionListener {
        @Override
        public void onSessionClosed(Session session) {
        }

        @Override
        public void onMessageReceived(Session session, byte[] data) {
        }

        @Override
        public void onBytesReceived(Session session, byte[] data) {
        }

        @Override
        public boolean onDataAvailable(Session session, int length) {
            return false;
        }

        @Override
        public int onSessionOpened(Session session) {
            return 0;
        }
    }
}
