package com.hihonor.hwddmp.authmanager;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide message sequence numbers for auth connections. The side that opened a connection
 * (the client) uses even numbers and the server side odd ones, so the two ends never hand out the
 * same number (AuthConn.isInitiator reads the side from the lowest bit).
 */
public final class GlobalSeq {
    private static final AtomicLong COUNTER = new AtomicLong();

    private GlobalSeq() {
    }

    /**
     * Starts the numbers at a point taken from the local device id, so that two devices do not
     * start from the same number.
     */
    public static void init(String deviceId) {
        long start = deviceId == null ? 0L : (deviceId.hashCode() & 0xFFFFL) << 16;
        COUNTER.set(start);
    }

    /**
     * The next number: odd for the server side, even for the client side.
     */
    public static long getSeq(boolean isServerSide) {
        long value = COUNTER.getAndAdd(2) & ~1L;
        return isServerSide ? value | 1L : value;
    }
}
