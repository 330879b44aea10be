/*
 * Checks EqualChanceQueue's ordering. Items from several senders are interleaved by each sender's
 * weight, while each sender's own items leave in the order they were put. A wait on an empty queue
 * ends with null when the thread is interrupted.
 */
package com.hihonor.hwddmp.connection.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import android.app.Application;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EqualChanceQueueTest {
    private static SendItem item(long seq) {
        return new SendItem(seq, new byte[] {1}, null);
    }

    @Test
    public void sendersTakeTurnsByWeightAndKeepTheirOrder() {
        EqualChanceQueue queue = new EqualChanceQueue();
        queue.putItem(100, 1, item(1));
        queue.putItem(100, 1, item(2));
        queue.putItem(100, 1, item(3));
        queue.putItem(200, 2, item(11));
        queue.putItem(200, 2, item(12));
        queue.putItem(200, 2, item(13));

        // Sender 100 has weight 1 and sender 200 has weight 2. Expected order: one item from 100,
        // then two from 200; then one from each as 200 runs out; then 3 last.
        long[] expected = {1, 11, 12, 2, 13, 3};
        for (long seq : expected) {
            assertEquals(seq, queue.getItem().getSeq());
        }
    }

    @Test
    public void interruptedWaitReturnsNull() {
        EqualChanceQueue queue = new EqualChanceQueue();
        // The interrupt flag is set before the wait on the empty queue. Thread.interrupted
        // afterwards clears it, so later tests run on this thread are unaffected.
        Thread.currentThread().interrupt();
        assertNull(queue.getItem());
        Thread.interrupted();
    }
}
