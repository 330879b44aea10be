package com.hihonor.hwddmp.msgservice;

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
import com.hihonor.hwddmp.servicebus.DataBusService;

import org.json.JSONArray;
import org.json.JSONException;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An app binds MsgService and sends a remote call (a content provider call) to a device
 * verified over BR; the message middleware carries it over a bus session, the peer's middleware
 * checks and runs it and the result comes back to the app's callback. The peer is this device's own
 * BR listener over Robolectric's RFCOMM sockets wired crosswise (one JVM holds both ends).
 */
@RunWith(RobolectricTestRunner.class)
public class MsgServiceJobTest {
    private static final String PEER_MAC = "00:11:22:33:44:55";

    /** The peer's udid: both ends are this device, whose Android id gives it. */
    private static final String PEER_UDID = "0123456789abcdef";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearSetting() {
        System.clearProperty("nearby.permission.config");
    }

    @Test
    public void remoteCallReachesThePeerAndItsResultComesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // A phone has an Android id; the device's ids derive from it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, PEER_UDID);
        // The system image's session permission config, here in a file the setting points at: the
        // message middleware addresses devices by uuid.
        File config = tmp.newFile("permission.json");
        JSONObject middleware = new JSONObject().put("SESSION_NAME", "com.hihonor.nearby.MsgMiddleware")
                .put("SEC_LEVEL", "public").put("DEVID", "UUID").put("APP_INFO", new JSONArray().put(
                        new JSONObject().put("TYPE", "self_app").put("PKG_NAME", pkg).put("ACTIONS", "create,open")));
        Files.write(config.toPath(), new JSONArray().put(middleware).toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("nearby.permission.config", config.getPath());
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

        IMsgService msg = IMsgService.Stub.asInterface(Robolectric.buildService(MsgService.class).create().get()
                .onBind(new Intent("com.hihonor.hwddmp.msgservice.MsgService")));
        BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
        IMsgCallBack callback = new IMsgCallBack.Stub() {
            @Override
            public void onMsgCallBack(String reply) {
                try {
                    replies.add(new JSONObject(reply));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // A call to a provider of the calling app runs on the peer: result 0.
        String call = new JSONObject().put("msgCmd", 1).put("uri", pkg + ".linkconfig").put("method", "get")
                .put("msg", "x").put("msgID", "m1").toString();
        assertEquals(0, msg.sendMsg(PEER_UDID, call, callback));
        JSONObject reply = replies.poll(15, TimeUnit.SECONDS);
        assertNotNull(reply);
        assertEquals("m1", reply.getString("msgID"));
        assertEquals(0, reply.getInt("result"));
        // A provider that the peer does not have fails there: result 2.
        String foreign = new JSONObject().put("uri", "com.example.other.provider").put("method", "get")
                .put("msgID", "m2").toString();
        assertEquals(0, msg.sendMsg(PEER_UDID, foreign, callback));
        reply = replies.poll(15, TimeUnit.SECONDS);
        assertNotNull(reply);
        assertEquals("m2", reply.getString("msgID"));
        assertEquals(2, reply.getInt("result"));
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
}
