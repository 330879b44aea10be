/*
 * Exercises two layers of the Bluetooth link code. LinkLayerProtoImpl slices a command into frames
 * no larger than the size given to init, then puts them back together from a byte stream cut at
 * arbitrary points. MbbCommand splits raw bytes into a two-byte op code and a TLV payload; with a
 * key stored per peer address, it encrypts or decrypts that payload in one of two modes. A BR MBB
 * connection that was never connected is checked to refuse posted bytes.
 */
package com.hihonor.hwddmp.connection.bluetooth.mbb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.hihonor.hwddmp.connection.ConnectionInfo;
import com.hihonor.hwddmp.connection.bluetooth.br.BrMbbConnection;
import com.hihonor.hwddmp.connection.bluetooth.magiclink.LinkLayerProtoImpl;
import com.hihonor.hwddmp.utils.HexUtils;
import com.hihonor.hwddmp.utils.SafetyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Framing of the MBB and MagicLink Bluetooth links: link frames (sliced to the frame size and put
 * back together) and commands (op code, TLVs, encrypted payload).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MbbFramingTest {
    /**
     * Peer address under which the encryption key is stored and looked up.
     */
    private static final String PEER = "00:11:22:33:44:55";

    @Test
    public void slicedFramesArrivingInChunksAreReassembled() {
        LinkLayerProtoImpl sender = new LinkLayerProtoImpl();
        // Both sides use frame size 20, so the 45-byte command has to be split across several
        // frames.
        sender.init(20);
        LinkLayerProtoImpl receiver = new LinkLayerProtoImpl();
        receiver.init(20);
        byte[] command = new byte[45];
        for (int i = 0; i < command.length; i++) {
            // A varied pattern (i*7, wrapping past 127), so that any reordered or dropped byte
            // changes the result.
            command[i] = (byte) (i * 7);
        }

        ArrayList<byte[]> frames = sender.wrapRequestPacket(command);
        assertTrue(frames.size() > 1);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            stream.write(frame, 0, frame.length);
        }
        byte[] all = stream.toByteArray();

        ArrayList<byte[]> got = new ArrayList<>();
        // Feeds the joined frames in 13-byte chunks, which do not line up with frame edges; the
        // last chunk is whatever remains.
        for (int pos = 0; pos < all.length; pos += 13) {
            // Returns null until a command is complete, then a list of the commands that this
            // chunk finished.
            ArrayList<byte[]> part = receiver.parseResponsePacket(Arrays.copyOfRange(all, pos, Math.min(all.length, pos + 13)));
            if (part != null) {
                got.addAll(part);
            }
        }
        assertEquals(1, got.size());
        assertArrayEquals(command, got.get(0));
    }

    /** Bytes posted on a BR MBB link that is not up are not sent, and the sender hears so. */
    @Test
    public void bytesPostedWithoutALinkReportFailure() {
        // Built on an empty ConnectionInfo with null for the other two arguments, and never
        // connected.
        BrMbbConnection link = new BrMbbConnection(RuntimeEnvironment.getApplication(), new ConnectionInfo(), null, null);
        AtomicInteger result = new AtomicInteger();
        link.postBytes(0, 3L, 0, new byte[] {1, 2, 3}, (seq, ret) -> result.set(ret));
        link.disconnect();
        // The result is read after disconnect(); by then the callback must have reported -1.
        assertEquals(-1, result.get());
    }

    @Test
    public void commandTlvsWithLongValuesParseBack() {
        byte[] value = new byte[300];
        Arrays.fill(value, (byte) 0x5A);
        // Op code 0x0128, then TLV type 1 with a one-byte length and value 1, then TLV type 2
        // whose length field is whatever calLength yields for 300 bytes.
        String hex = "0128" + "010101" + "02" + HexUtils.byteToHex(MbbCommand.calLength(value))
            + HexUtils.byteToHex(value);
        MbbCommand command = MbbCommand.decode(HexUtils.hexToBytes(hex));

        assertEquals(0x0128, command.getOpCode());
        // Parses the payload after the op code, as hex, into a map from each TLV type to its value
        // in hex.
        Map<Integer, String> tlvs = MbbCommand.builderTlvMap(HexUtils.byteToHex(command.getPayload()));
        assertEquals(1, Integer.parseInt(tlvs.get(1), 16));
        assertArrayEquals(value, HexUtils.hexToBytes(tlvs.get(2)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void truncatedTlvIsRejected() {
        // Type 01 declares 5 bytes of value, but only AABB follows.
        MbbCommand.builderTlvMap("0105AABB");
    }

    @Test
    public void encryptedCommandDecodesOnlyWithThePeersKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Stores a 16-byte key, hex encoded, in shared preferences under PEER; encode and decode
        // read it from there.
        SafetyUtils.setKeyToSharedpreferences(PEER, HexUtils.byteToHex(new byte[16]), context);
        // Op code 0x0501 followed by one TLV: type 01, length 03, value AABBCC.
        byte[] plain = HexUtils.hexToBytes("0501" + "0103AABBCC");

        // Mode 1 pairs with encode and mode 4 with encodeGcm. Decode must be given the same mode
        // the sender used.
        for (int mode : new int[] {1, 4}) {
            MbbCommand sent = mode == 4 ? MbbCommand.encodeGcm(plain, context, PEER, 9L)
                : MbbCommand.encode(plain, context, PEER, 9L);
            // The sent bytes must differ from the plain command, which shows the payload was
            // transformed.
            assertNotEquals(HexUtils.byteToHex(plain), HexUtils.byteToHex(sent.getMbbData()));

            MbbCommand received = MbbCommand.decode(sent.getMbbData(), context, PEER, mode);
            assertEquals(0x0501, received.getOpCode());
            // Decoding drops the two op-code bytes, leaving the TLV bytes as the payload.
            assertArrayEquals(Arrays.copyOfRange(plain, 2, plain.length), received.getPayload());
        }

        MbbCommand sent = MbbCommand.encodeGcm(plain, context, PEER, 10L);
        // Replaces the stored key after encrypting, so the decode below uses a different key from
        // the sender's.
        SafetyUtils.setKeyToSharedpreferences(PEER, HexUtils.byteToHex(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9,
            10, 11, 12, 13, 14, 15, 16}), context);
        // GCM decoding under the wrong key yields null rather than a payload or an exception.
        assertNull(MbbCommand.decode(sent.getMbbData(), context, PEER, 4));
    }
}
