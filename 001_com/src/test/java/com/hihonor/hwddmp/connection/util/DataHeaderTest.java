/*
 * Checks DataHeader's 24-byte form. A header made by formHeader parses back to the same module,
 * 64-bit sequence number and length. A flipped bit in byte 0, a 23-byte array or a negative length
 * each yields an invalid header.
 */
package com.hihonor.hwddmp.connection.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import android.app.Application;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataHeaderTest {
    @Test
    public void formedHeaderParsesBackToItsFields() {
        // The sequence number has bits set in both 32-bit halves, so a header that dropped either
        // half would fail.
        byte[] header = DataHeader.formHeader(14, 0x2233445500000005L, 2, 300);
        assertEquals(24, header.length);

        DataHeader parsed = new DataHeader(header);
        assertTrue(parsed.isValid);
        assertEquals(14, parsed.module);
        assertEquals(0x2233445500000005L, parsed.seqNum);
        assertEquals(300, parsed.dataLen);
    }

    @Test
    public void corruptOrShortHeaderIsInvalid() {
        byte[] header = DataHeader.formHeader(13, 1L, 0, 10);
        // Flipping bit 0 of byte 0 is enough to make the header invalid and its dataLen negative.
        header[0] ^= 0x01;
        DataHeader badMagic = new DataHeader(header);
        assertFalse(badMagic.isValid);
        assertTrue(badMagic.dataLen < 0);

        assertFalse(new DataHeader(Arrays.copyOf(DataHeader.formHeader(13, 1L, 0, 10), 23)).isValid);
        assertFalse(new DataHeader(DataHeader.formHeader(13, 1L, 0, -5)).isValid);
    }
}
