/*
 * Drives a BrConnection over a Robolectric shadow RFCOMM socket, with the test acting as the peer.
 * Bytes written to the shadow's input feeder are what the connection reads, and bytes the
 * connection writes are read back from the shadow's output sink. Listener callbacks go into a
 * blocking queue and a latch, so each test waits with a timeout for work that may finish on other
 * threads. The tests cover reassembly of an inbound frame that arrives split, framing and
 * confirmation of outbound bytes, the release notice sent on close, and teardown after a bad
 * header or a failed write.
 */
package com.hihonor.hwddmp.connection.bluetooth.br;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.hihonor.hwddmp.connection.IConnection;
import com.hihonor.hwddmp.connection.IConnectionListener;
import com.hihonor.hwddmp.connection.util.DataHeader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The BR link of connections and sessions: messages framed by the 24-byte header in both directions, and the
 * reference count that keeps the link up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrConnectionTest {
    private static final String PEER_MAC = "00:11:22:33:44:55";

    /**
     * Each onDataReceived call adds one {module, seq, data} triple. A blocking queue lets a test
     * wait with poll for a delivery that arrives off the test thread.
     */
    private final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();

    /**
     * Opened by the first onConnectionDisabled call; later calls leave the count at zero.
     */
    private final CountDownLatch disabled = new CountDownLatch(1);

    /**
     * Listener handed to the connection under test. Enabling is ignored; only disablement and
     * received data are recorded.
     */
    private final IConnectionListener listener = new IConnectionListener() {
        @Override
        public void onConnectionEnabled(IConnection connection) {
        }

        @Override
        public void onConnectionDisabled(IConnection connection) {
            disabled.countDown();
        }

        @Override
        public void onDataReceived(IConnection connection, int module, long seq, byte[] data) {
            received.add(new Object[] {module, seq, data});
        }
    };

    private BluetoothSocket socket;

    /**
     * Feeder of the shadow socket's input stream: whatever the test writes here is what the
     * connection reads as the peer's bytes.
     */
    private OutputStream peerWrites;

    /**
     * Reads what the connection writes to the socket. DataInputStream is used so that readFully
     * can wait for a whole header or body.
     */
    private DataInputStream peerReads;

    private BrConnection connection;

    /**
     * Builds a fresh connected socket and connection for each test. The connection is created
     * last, after the socket is connected and its streams are taken.
     */
    @Before
    public void setUp() throws IOException {
        BluetoothDevice peer = ShadowBluetoothDevice.newInstance(PEER_MAC);
        socket = peer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The shadow's socket knows no remote device; a real RFCOMM socket does.
        ReflectionHelpers.setField(socket, "mDevice", peer);
        socket.connect();
        peerWrites = shadowOf(socket).getInputStreamFeeder();
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        peerReads = new DataInputStream(sink);
        connection = new BrConnection(socket, listener);
    }

    @After
    public void tearDown() {
        // closeNow ends each connection, so no link from one test lives on into the next.
        connection.closeNow();
    }

    /**
     * Reads one outgoing frame: exactly 24 header bytes, then as many body bytes as the parsed
     * header's dataLen. Module and sequence number come back through the one-element arrays.
     * readFully blocks until the bytes arrive and throws EOFException if the stream ends first.
     */
    private byte[] readFrame(int[] module, long[] seq) throws IOException {
        byte[] header = new byte[24];
        peerReads.readFully(header);
        DataHeader parsed = new DataHeader(header);
        assertTrue(parsed.isValid);
        module[0] = parsed.module;
        seq[0] = parsed.seqNum;
        byte[] body = new byte[parsed.dataLen];
        peerReads.readFully(body);
        return body;
    }

    @Test
    public void frameArrivingInPiecesIsDeliveredWhole() throws Exception {
        byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
        // The frame is 24 header bytes plus the 5-byte body, 29 bytes in all.
        byte[] frame = new byte[24 + body.length];
        System.arraycopy(DataHeader.formHeader(13, 7L, 0, body.length), 0, frame, 0, 24);
        System.arraycopy(body, 0, frame, 24, body.length);

        // The frame is split at 10 and 27. The first piece is part of the header, the second ends
        // the header and carries 3 body bytes, and the third carries the last 2. The listener must
        // still see one message.
        peerWrites.write(Arrays.copyOfRange(frame, 0, 10));
        peerWrites.flush();
        peerWrites.write(Arrays.copyOfRange(frame, 10, 27));
        peerWrites.flush();
        peerWrites.write(Arrays.copyOfRange(frame, 27, frame.length));
        peerWrites.flush();

        // Waits up to 5 seconds. A null here means nothing was delivered, and the index below then
        // fails.
        Object[] data = received.poll(5, TimeUnit.SECONDS);
        assertEquals(13, data[0]);
        assertEquals(7L, data[1]);
        assertArrayEquals(body, (byte[]) data[2]);
    }

    @Test
    public void postedBytesGoOutFramedAndAreConfirmed() throws Exception {
        // Starts at Integer.MIN_VALUE so that a callback that never runs cannot pass as the 0 that
        // success reports.
        AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
        CountDownLatch sent = new CountDownLatch(1);
        byte[] raw = {1, 2, 3};

        connection.postBytes(13, 42L, 0, raw, (seq, ret) -> {
            result.set(ret);
            sent.countDown();
        });

        int[] module = new int[1];
        long[] seq = new long[1];
        assertArrayEquals(raw, readFrame(module, seq));
        assertEquals(13, module[0]);
        assertEquals(42L, seq[0]);
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        assertEquals(0, result.get());
    }

    @Test
    public void lastReleaseTellsThePeerAndRefusesFurtherData() throws Exception {
        // The peer must receive a JSON notice on module 11 with delta -1 and reference count 0, so
        // this single close took the count from 1 to 0.
        connection.close();

        int[] module = new int[1];
        long[] seq = new long[1];
        JSONObject notify = new JSONObject(new String(readFrame(module, seq), StandardCharsets.UTF_8));
        assertEquals(11, module[0]);
        assertEquals(-1, notify.getInt("KEY_DELTA"));
        assertEquals(0, notify.getInt("KEY_REFERENCE_NUM"));

        AtomicInteger result = new AtomicInteger();
        // The result is read straight after postBytes returns, so the refusal with -8 must be
        // reported on the calling thread before the call returns.
        connection.postBytes(13, 1L, 0, new byte[] {9}, (s, ret) -> result.set(ret));
        assertEquals(-8, result.get());
        // After the last release, open() also returns false.
        assertFalse(connection.open());
    }

    @Test
    public void headerWithNegativeLengthClosesTheLink() throws Exception {
        // A bare header declaring length -1, which DataHeader itself parses as invalid. The
        // connection must drop the link rather than wait for a body.
        peerWrites.write(DataHeader.formHeader(13, 1L, 0, -1));
        peerWrites.flush();

        assertTrue(disabled.await(5, TimeUnit.SECONDS));
        assertFalse(connection.isAvailable());
    }

    @Test
    public void failedWriteClosesTheLinkAndItsSocket() throws Exception {
        // Closing the sink makes the connection's next socket write fail.
        peerReads.close();
        connection.postBytes(13, 1L, 0, new byte[] {9}, (s, ret) -> { });

        assertTrue(disabled.await(5, TimeUnit.SECONDS));
        // The socket is closed asynchronously, so it is polled up to 100 times at 50 ms intervals,
        // about 5 seconds.
        for (int i = 0; i < 100 && socket.isConnected(); i++) {
            Thread.sleep(50);
        }
        assertFalse(socket.isConnected());
    }
}
