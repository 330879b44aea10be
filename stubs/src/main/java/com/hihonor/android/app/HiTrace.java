/*
 * Stand-in for the vendor framework's HiTrace: begin makes a new trace id (8 random chain bytes and
 * the flags), setId makes it the thread's current one, trace points are printed to the log.
 */
package com.hihonor.android.app;

import android.util.Log;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

public class HiTrace {
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final ThreadLocal<HiTraceId> CURRENT = new ThreadLocal<>();

    private HiTrace() {
    }

    public static HiTraceId begin(String name, int flags) {
        HiTraceId id = new HiTraceId(ByteBuffer.allocate(12).putLong(RANDOM.nextLong()).putInt(flags).array());
        CURRENT.set(id);
        Log.i("HiTrace", "begin " + name + " " + id);
        return id;
    }

    public static void setId(HiTraceId id) {
        CURRENT.set(id);
    }

    public static void tracePoint(int type, HiTraceId id, String msg) {
        Log.i("HiTrace", "point " + type + " " + id + " " + msg);
    }
}
