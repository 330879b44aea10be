/*
 * Two Robolectric tests drive DataBusService through the IDataBus interface its onBind returns,
 * each on a freshly built service instance. One exchanges auth messages over a BR link that loops
 * back through the BrManager singleton's server socket. The other registers a listener whose
 * binder fails linkToDeath with DeadObjectException, then checks that a second registration under
 * the same bus name still returns 0.
 */
package com.hihonor.hwddmp.servicebus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;

import com.hihonor.hwddmp.connection.bluetooth.br.BrManager;
import com.hihonor.hwddmp.discover.ConnectAddr;
import com.hihonor.hwddmp.discover.ConnectType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An app registers an auth channel listener with DataBusService and opens an auth channel to
 * a device by its Bluetooth address; the channel opens on both ends and the app's auth messages
 * cross it both ways. The peer end is this device's own BR listener, reached over Robolectric's
 * RFCOMM sockets wired crosswise (one JVM holds both ends, with the same bus name). Closing one
 * end closes the other.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthChannelJobTest {
    /**
     * Both channel ends register under this one name, so a single listener hears both, told apart
     * only by isServerSide.
     */
    private static final String BUS_NAME = "com.example.pair";

    @Test
    public void authMessagesCrossTheChannelBothWays() throws Exception {
        IDataBus bus = IDataBus.Stub.asInterface(Robolectric.buildService(DataBusService.class).create().get()
                .onBind(new Intent("com.hihonor.hwddmp.servicebus.DataBusService")));
        String peerMac = "00:11:22:33:44:55";
        // The outgoing end: a socket to peerMac, which the service's BR connect to that address is
        // meant to get.
        BluetoothSocket client = ShadowBluetoothDevice.newInstance(peerMac)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The shadow's socket knows no remote device; a real RFCOMM socket does.
        ReflectionHelpers.setField(client, "mDevice", ShadowBluetoothDevice.newInstance(peerMac));
        // Fetched by reflection from the singleton; deviceConnected queues an accepted socket
        // whose remote address (66:77:...) differs from peerMac.
        BluetoothServerSocket server = ReflectionHelpers.getField(BrManager.getInstance(), "serverSocket");
        BluetoothSocket accepted = shadowOf(server).deviceConnected(
                ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB"));
        // Crosswise wiring: what one socket writes is fed to the other's input stream, in both
        // directions.
        shadowOf(client).setOutputStream(shadowOf(accepted).getInputStreamFeeder());
        shadowOf(accepted).setOutputStream(shadowOf(client).getInputStreamFeeder());

        // Keyed by isServerSide, so it holds at most two entries: false for the opening end, true
        // for the accepting end.
        Map<Boolean, Long> opened = new ConcurrentHashMap<>();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        BlockingQueue<Long> closed = new LinkedBlockingQueue<>();
        assertEquals(0, bus.addAuthChannelListener(BUS_NAME, new IAuthChannelListener.Stub() {
            @Override
            public void onChannelOpened(long channelId, String requestId, String peerDeviceId, boolean isServerSide) {
                opened.put(isServerSide, channelId);
            }

            @Override
            public void onChannelClosed(long channelId, String requestId) {
                closed.add(channelId);
            }

            @Override
            public void onMsgReceived(long channelId, byte[] data) {
                received.add(channelId + ":" + new String(data, StandardCharsets.UTF_8));
            }
        }));
        // A return of -1 would mean the open failed; any other value is the client end's channel
        // id.
        long clientId = bus.openAuthChannelEx(BUS_NAME, new ConnectAddr(ConnectType.BR, peerMac), "req-1", "");
        assertNotEquals(-1L, clientId);
        // Waits up to 100 rounds of 50 ms (about 5 s) for both ends to open, idling the main
        // looper each round so work posted there can run.
        for (int i = 0; i < 100 && opened.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The opening end reports the same id that openAuthChannelEx returned.
        assertEquals(Long.valueOf(clientId), opened.get(false));
        Long serverId = opened.get(true);
        assertNotNull(serverId);

        // Sent on the client id, the message arrives at the other end, so it is recorded as
        // "serverId:pin?".
        assertEquals(0, bus.sendAuthMsg(BUS_NAME, clientId, "pin?".getBytes(StandardCharsets.UTF_8)));
        assertEquals(serverId + ":pin?", received.poll(5, TimeUnit.SECONDS));
        assertEquals(0, bus.sendAuthMsg(BUS_NAME, serverId, "1234".getBytes(StandardCharsets.UTF_8)));
        assertEquals(clientId + ":1234", received.poll(5, TimeUnit.SECONDS));

        // Closing one end closes the other.
        assertEquals(0, bus.closeAuthChannel(BUS_NAME, clientId));
        // The first close event polled carries the server end's id, showing that closing the
        // client end closed its peer.
        assertEquals(serverId, closed.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void busNameOfAClientThatDiedWhileRegisteringCanBeRegisteredAgain() throws Exception {
        IDataBus bus = IDataBus.Stub.asInterface(Robolectric.buildService(DataBusService.class).create().get()
                .onBind(new Intent("com.hihonor.hwddmp.servicebus.DataBusService")));
        String busName = "com.example.watch";
        // The client process dies while it registers, so its binder can no longer be watched.
        IBinder dead = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(),
                new Class<?>[] {IBinder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("linkToDeath")) {
                        throw new DeadObjectException();
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
        // The result of this registration is not checked; only the later re-registration under the
        // same name matters.
        bus.addAuthChannelListener(busName, new AuthListener() {
            @Override
            public IBinder asBinder() {
                return dead;
            }
        });
        // The restarted client registers the same name.
        assertEquals(0, bus.addAuthChannelListener(busName, new AuthListener()));
    }

    /**
     * A listener that ignores every event; the dead-client case subclasses it to replace asBinder.
     */
    private static class AuthListener extends IAuthChannelListener.Stub {
        @Override
        public void onChannelOpened(long channelId, String requestId, String peerDeviceId, boolean isServerSide) {
        }

        @Override
        public void onChannelClosed(long channelId, String requestId) {
        }

        @Override
        public void onMsgReceived(long channelId, byte[] data) {
        }
    }
}
