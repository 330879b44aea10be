package com.hihonor.hwddmp.authmanager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The awaited reply to one request of a module: the sender waits in getData until the reply is set
 * or the time runs out. setData(null) releases the waiter with no reply.
 */
public class FuturePacket {
    private final int module;

    private final long seq;

    private final CountDownLatch done = new CountDownLatch(1);

    private volatile byte[] data;

    public FuturePacket(int module, long seq) {
        this.module = module;
        this.seq = seq;
    }

    public int getModule() {
        return module;
    }

    public void setData(byte[] data) {
        this.data = data;
        done.countDown();
    }

    /**
     * Waits up to timeoutMs for the reply; null when none came in time or the wait was released
     * with no reply.
     */
    public byte[] getData(int timeoutMs) {
        try {
            if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                return null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return data;
    }

    @Override
    public String toString() {
        return "FuturePacket(module=" + module + ", seq=" + seq + ")";
    }
}
