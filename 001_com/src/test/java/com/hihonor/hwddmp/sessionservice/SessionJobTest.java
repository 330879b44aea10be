package com.hihonor.hwddmp.sessionservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import com.hihonor.hwddmp.servicebus.SessionAttribute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An app creates a session server through the session SDK (SessionService, which reaches
 * DataBusService through its binder), opens a session to a device verified over BR, and messages
 * cross the session both ways; closing it closes the peer's end. The peer is this device's own BR
 * listener over Robolectric's RFCOMM sockets wired crosswise (one JVM holds both ends: the same app,
 * under the same session name, answers as the peer). Files need a file channel, which only a Wi-Fi
 * link gives; that link is not reached here.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobTest {
    private static final String PEER_MAC = "00:11:22:33:44:55";

    private static final String SESSION_NAME = "com.example.chat";

    @Test
    public void messagesCrossASessionToAVerifiedDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // A phone has an Android id; the device's ids derive from it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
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

        Recorder recorder = new Recorder();
        assertEquals(0, SessionService.createSessionServer(pkg, SESSION_NAME, recorder));
        Session session = SessionService.openSession(SESSION_NAME, SESSION_NAME, peerId, "", 1);
        assertNotNull(session);
        Session peerEnd = recorder.opened.poll(5, TimeUnit.SECONDS);
        assertNotNull(peerEnd);
        assertTrue(peerEnd.isServerSide());

        assertEquals(0, session.sendMessage("hello".getBytes(StandardCharsets.UTF_8)));
        assertEquals("server:hello", recorder.messages.poll(5, TimeUnit.SECONDS));
        assertEquals(0, peerEnd.sendMessage("hi".getBytes(StandardCharsets.UTF_8)));
        assertEquals("client:hi", recorder.messages.poll(5, TimeUnit.SECONDS));

        assertEquals(0, SessionService.closeSession(session));
        assertEquals(peerEnd.getChannelId(), recorder.closed.poll(5, TimeUnit.SECONDS).longValue());
    }

    /**
     * An open without session attributes is refused as an invalid parameter, as the other open does.
     */
    @Test
    public void openWithoutAttributeIsRefused() {
        assertNull(SessionService.openSession(SESSION_NAME, SESSION_NAME, "peer-node", (SessionAttribute) null));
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

    private static final class Recorder implements ISessionListener {
        final BlockingQueue<Session> opened = new LinkedBlockingQueue<>();

        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        final BlockingQueue<Long> closed = new LinkedBlockingQueue<>();

        @Override
        public void onSessionClosed(Session session) {
            closed.add(session.getChannelId());
        }

        @Override
        public void onMessageReceived(Session session, byte[] data) {
        }

        @Override
        public void onBytesReceived(Session session, byte[] data) {
            messages.add((session.isServerSide() ? "server:" : "client:") + new String(data, StandardCharsets.UTF_8));
        }

        @Override
        public boolean onDataAvailable(Session session, int length) {
            return false;
        }

        @Override
        public int onSessionOpened(Session session) {
            opened.add(session);
            return 0;
        }
    }
}
