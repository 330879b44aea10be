/*
 * Tests two helpers of the auth manager. GlobalSeq gives even sequence numbers for the client side
 * and odd ones for the server side, and they change between calls. FuturePacket hands data set on
 * one thread to a waiter, returns null after a timeout, and returns null when released with null.
 */
package com.hihonor.hwddmp.authmanager;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthSequenceTest {
    @Test
    public void clientSequencesAreEvenServerOddAndNeverRepeat() {
        GlobalSeq.init("0123456789ABCDEF");
        long client = GlobalSeq.getSeq(false);
        long server = GlobalSeq.getSeq(true);
        long nextClient = GlobalSeq.getSeq(false);
        assertEquals(0, client & 1);
        assertEquals(1, server & 1);
        assertEquals(0, nextClient & 1);
        assertNotEquals(client, nextClient);
    }

    @Test
    public void awaitedReplyIsHandedOverAndMissingReplyTimesOut() throws Exception {
        FuturePacket packet = new FuturePacket(5, 2L);
        Thread replier = new Thread(() -> packet.setData(new byte[] {7}));
        replier.start();
        assertEquals(7, packet.getData(2000)[0]);
        replier.join();

        // Nothing ever sets this packet, so the 50 ms wait ends with null.
        assertNull(new FuturePacket(5, 4L).getData(50));

        FuturePacket released = new FuturePacket(5, 6L);
        released.setData(null);
        assertNull(released.getData(2000));
    }
}
